/*
 * Hands the shared playlist screen in Audio611797 the pieces unique to this screen. These are its
 * manager class and action prefix, the intent that loads a playlist file, the manager's status and
 * loaded playlist, its title, the four resource arrays describing its tracks, and the track-info
 * callbacks. Every override is a single forward to a static call on Audio611819_PlaylistManager or
 * a constant return. Changing this screen's tracks or manager therefore means editing these values
 * only.
 */
package com.mivorio.dev890831.app1053869;

import android.content.Intent;

/**
 * The playlist screen of Audio611819's own tracks, through Audio611819_PlaylistManager, with its own
 * track-info callbacks.
 */
public class Audio611819 extends Audio611797 {

	@Override
	protected Class<?> getPlaylistManagerClass() {
		return Audio611819_PlaylistManager.class;
	}

	@Override
	protected String getPlaylistManagerPrefix() {
		return Audio611819_PlaylistManager.getActionPrefix();
	}

	/**
	 * The manager creates this intent, using this activity as context and the playlist file name
	 * supplied.
	 */
	@Override
	protected Intent createPlaylistLoadIntent(String filename) {
		return Audio611819_PlaylistManager.createLoadIntent(this, filename);
	}

	@Override
	protected PlaylistState readPlaylistStatus() {
		return Audio611819_PlaylistManager.readStatus(this);
	}

	@Override
	protected Playlist getManagerPlaylist() {
		return Audio611819_PlaylistManager.getLoadedPlaylist();
	}

	@Override
	protected void setManagerPlaylist(Playlist playlist) {
		Audio611819_PlaylistManager.setLoadedPlaylist(playlist);
	}

	@Override
	protected boolean isPlaylistLoadingOrExpanding() {
		return Audio611819_PlaylistManager.isLoadingOrExpanding(this);
	}

	@Override
	protected boolean isPlaylistExpanding() {
		return Audio611819_PlaylistManager.isExpanding(this);
	}

	@Override
	protected boolean isPlaylistSavingOrExpanding() {
		return Audio611819_PlaylistManager.isSavingOrExpanding(this);
	}

	@Override
	protected String getScreenName() {
		return "Audio611819";
	}

	@Override
	protected int getTitleId() {
		return R.string.Audio611819_activity_title;
	}

	/**
	 * This returns a resource array id, as do the three getters that follow. The base class takes
	 * the screen's tracks from those arrays.
	 */
	@Override
	protected int getTrackFilesId() {
		return R.array.Audio611819_track_files;
	}

	@Override
	protected int getTrackTitlesId() {
		return R.array.Audio611819_track_titles;
	}

	@Override
	protected int getTrackDescriptionsId() {
		return R.array.Audio611819_track_descriptions;
	}

	@Override
	protected int getTrackTypesId() {
		return R.array.Audio611819_track_types;
	}

	@Override
	protected boolean fetchTrackInfo(AudioItem item) {
		// The result is true every time. Before returning, it passes lookUpTrackInfo the item,
		// three objects built from this screen and the item, and a fourth built from the screen
		// only.
		lookUpTrackInfo(item, new Audio611819$16(this, item), new Audio611819$17(this, item), new Audio611819$18(this, item),
				new Audio611819$19(this));
		return true;
	}
}
