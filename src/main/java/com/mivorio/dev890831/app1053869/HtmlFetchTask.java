package com.mivorio.dev890831.app1053869;

/**
 * StreamMetadataTask for the other screens: reports why a status page failed (onStatus, on the
 * background thread) before handing over the result or null (onResolved).
 */
public class HtmlFetchTask extends StreamMetadataTask {
	public interface Listener {
		void onResolved(DownloadResult result);

		void onStatus(String uri, int code);
	}

	private final Listener listener;

	public HtmlFetchTask(final Listener listener) {
		super(new MetadataTask.Listener() {
			@Override
			public void onMetadataReady(DownloadResult result) {
				listener.onResolved(result);
			}
		});
		this.listener = listener;
	}

	@Override
	protected void onStatus(String uri, int code) {
		listener.onStatus(uri, code);
	}
}
