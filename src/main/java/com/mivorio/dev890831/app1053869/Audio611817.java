/*
 * Gives the common playlist screen in Audio611797 the parts that belong to this screen. These are
 * its manager class and action prefix, the load intent for a playlist file, the manager's status
 * and current playlist, its title, its four track resource arrays and its track-info callbacks.
 * Every method is a one-line forward to a static call on Audio611817_PlaylistManager or a
 * constant. To change this screen's tracks or manager, only these values need editing.
 */
package com.mivorio.dev890831.app1053869;

import android.content.Intent;

/**
 * The playlist screen of Audio611817's own tracks, through Audio611817_PlaylistManager, with its own
 * track-info callbacks.
 */
public class Audio611817 extends Audio611797 {

	@Override
	protected Class<?> getPlaylistManagerClass() {
		return Audio611817_PlaylistManager.class;
	}

	@Override
	protected String getPlaylistManagerPrefix() {
		return Audio611817_PlaylistManager.getActionPrefix();
	}

	/**
	 * The intent comes from the manager, built with this activity as context and the given
	 * playlist file name.
	 */
	@Override
	protected Intent createPlaylistLoadIntent(String filename) {
		return Audio611817_PlaylistManager.createLoadIntent(this, filename);
	}

	@Override
	protected PlaylistState readPlaylistStatus() {
		return Audio611817_PlaylistManager.getStatus(this);
	}

	@Override
	protected Playlist getManagerPlaylist() {
		return Audio611817_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	protected void setManagerPlaylist(Playlist playlist) {
		Audio611817_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	protected boolean isPlaylistLoadingOrExpanding() {
		return Audio611817_PlaylistManager.isLoading(this);
	}

	@Override
	protected boolean isPlaylistExpanding() {
		return Audio611817_PlaylistManager.isExpanding(this);
	}

	@Override
	protected boolean isPlaylistSavingOrExpanding() {
		return Audio611817_PlaylistManager.isSaving(this);
	}

	@Override
	protected String getScreenName() {
		return "Audio611817";
	}

	@Override
	protected int getTitleId() {
		return R.string.Audio611817_activity_title;
	}

	/**
	 * Like the three getters after it, this returns a resource array id that the base class reads
	 * its tracks from.
	 */
	@Override
	protected int getTrackFilesId() {
		return R.array.Audio611817_track_files;
	}

	@Override
	protected int getTrackTitlesId() {
		return R.array.Audio611817_track_titles;
	}

	@Override
	protected int getTrackDescriptionsId() {
		return R.array.Audio611817_track_descriptions;
	}

	@Override
	protected int getTrackTypesId() {
		return R.array.Audio611817_track_types;
	}

	@Override
	protected boolean fetchTrackInfo(AudioItem item) {
		// Returns true in every case, after handing lookUpTrackInfo the item, three objects
		// created from this screen and the item, and a fourth created from the screen only.
		lookUpTrackInfo(item, new Audio611817$16(this, item), new Audio611817$17(this, item), new Audio611817$18(this, item),
				new Audio611817$19(this));
		return true;
	}
}
