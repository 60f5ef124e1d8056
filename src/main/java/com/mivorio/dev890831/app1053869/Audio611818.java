/*
 * Fills in the shared playlist screen of Audio611797 with what is specific to this one. That
 * covers the manager's class and action prefix, the intent that loads a playlist file, the
 * manager's status and loaded playlist, and the title. It also covers the four resource arrays
 * listing the tracks and the callbacks used for track info. Each method simply forwards to a
 * static call on Audio611818_PlaylistManager or returns a constant. Changing this screen's tracks
 * or manager is done through these values alone.
 */
package com.mivorio.dev890831.app1053869;

import android.content.Intent;

/**
 * The playlist screen of Audio611818's own tracks, through Audio611818_PlaylistManager, with its own
 * track-info callbacks.
 */
public class Audio611818 extends Audio611797 {

	@Override
	protected Class<?> getPlaylistManagerClass() {
		return Audio611818_PlaylistManager.class;
	}

	@Override
	protected String getPlaylistManagerPrefix() {
		return Audio611818_PlaylistManager.getActionPrefix();
	}

	/**
	 * Built by the manager from this activity and the playlist file name passed in.
	 */
	@Override
	protected Intent createPlaylistLoadIntent(String filename) {
		return Audio611818_PlaylistManager.createLoadIntent(this, filename);
	}

	@Override
	protected PlaylistState readPlaylistStatus() {
		return Audio611818_PlaylistManager.readStatus(this);
	}

	@Override
	protected Playlist getManagerPlaylist() {
		return Audio611818_PlaylistManager.getLoadedPlaylist();
	}

	@Override
	protected void setManagerPlaylist(Playlist playlist) {
		Audio611818_PlaylistManager.setLoadedPlaylist(playlist);
	}

	@Override
	protected boolean isPlaylistLoadingOrExpanding() {
		return Audio611818_PlaylistManager.isLoadingOrExpanding(this);
	}

	@Override
	protected boolean isPlaylistExpanding() {
		return Audio611818_PlaylistManager.isExpanding(this);
	}

	@Override
	protected boolean isPlaylistSavingOrExpanding() {
		return Audio611818_PlaylistManager.isSavingOrExpanding(this);
	}

	@Override
	protected String getScreenName() {
		return "Audio611818";
	}

	@Override
	protected int getTitleId() {
		return R.string.Audio611818_activity_title;
	}

	/**
	 * This and the next three getters each return a resource array id. The base class reads the
	 * screen's tracks from those arrays.
	 */
	@Override
	protected int getTrackFilesId() {
		return R.array.Audio611818_track_files;
	}

	@Override
	protected int getTrackTitlesId() {
		return R.array.Audio611818_track_titles;
	}

	@Override
	protected int getTrackDescriptionsId() {
		return R.array.Audio611818_track_descriptions;
	}

	@Override
	protected int getTrackTypesId() {
		return R.array.Audio611818_track_types;
	}

	@Override
	protected boolean fetchTrackInfo(AudioItem item) {
		// Answers true regardless of outcome. lookUpTrackInfo is given the item, three objects
		// made from this screen and the item, and a fourth made from the screen alone.
		lookUpTrackInfo(item, new Audio611818$16(this, item), new Audio611818$17(this, item), new Audio611818$18(this, item),
				new Audio611818$19(this));
		return true;
	}
}
