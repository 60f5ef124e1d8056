package com.mivorio.dev890831.app1053869;

/**
 * A stream server's status: the fields of its /7.html line, or a track's embedded title as the
 * song title.
 */
public class DownloadResult {
	private static final DownloadResult NONE = new DownloadResult("");

	public int currentListeners;
	public int status;
	public int peakListeners;
	public int maxListeners;
	public int uniqueListeners;
	public int bitrate;
	private final String songTitle;

	DownloadResult(String songTitle) {
		this.songTitle = songTitle;
	}

	/** The marker for "nothing fetched", compared by identity. */
	public static DownloadResult none() {
		return NONE;
	}

	public String getSongTitle() {
		return songTitle;
	}

	/**
	 * Reads a status page, one line "currentlisteners,status,peaklisteners,maxlisteners,
	 * uniquelisteners,bitrate,songtitle" (servers wrap it in html tags). The song title is the
	 * rest of the line, commas included. Null when the page is not a status page.
	 */
	static DownloadResult fromStatusPage(String page) {
		if (page == null) {
			return null;
		}
		String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
		if (fields.length < 7) {
			return null;
		}
		try {
			DownloadResult result = new DownloadResult(fields[6].trim());
			result.currentListeners = Integer.parseInt(fields[0].trim());
			result.status = Integer.parseInt(fields[1].trim());
			result.peakListeners = Integer.parseInt(fields[2].trim());
			result.maxListeners = Integer.parseInt(fields[3].trim());
			result.uniqueListeners = Integer.parseInt(fields[4].trim());
			result.bitrate = Integer.parseInt(fields[5].trim());
			return result;
		}
		catch (NumberFormatException e) {
			return null;
		}
	}
}
