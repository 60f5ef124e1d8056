/*
 * Supplies the shared playlist screen in Audio611797 with everything particular to this screen:
 * which playlist manager it talks to, the intent that loads a playlist file, the manager's status
 * and current playlist, the title and the four track resource arrays, and the track-info
 * callbacks. Each override only forwards to a static call on Audio611807_PlaylistManager or
 * returns a constant. Pointing this screen at other tracks or another manager therefore means
 * changing these values and nothing else.
 */
package com.mivorio.dev890831.app1053869;

import android.content.Intent;

/**
 * The playlist screen of Audio611807's own tracks, through Audio611807_PlaylistManager, with its own
 * track-info callbacks.
 */
public class Audio611807 extends Audio611797 {

	@Override
	protected Class<?> getPlaylistManagerClass() {
		return Audio611807_PlaylistManager.class;
	}

	@Override
	protected String getPlaylistManagerPrefix() {
		return Audio611807_PlaylistManager.getActionPrefix();
	}

	/**
	 * The manager builds the load intent itself, with this activity as its context and the
	 * playlist file name it is given.
	 */
	@Override
	protected Intent createPlaylistLoadIntent(String filename) {
		return Audio611807_PlaylistManager.createLoadIntent(this, filename);
	}

	@Override
	protected PlaylistState readPlaylistStatus() {
		return Audio611807_PlaylistManager.readStatus(this);
	}

	@Override
	protected Playlist getManagerPlaylist() {
		return Audio611807_PlaylistManager.getLoadedPlaylist();
	}

	@Override
	protected void setManagerPlaylist(Playlist playlist) {
		Audio611807_PlaylistManager.setLoadedPlaylist(playlist);
	}

	@Override
	protected boolean isPlaylistLoadingOrExpanding() {
		return Audio611807_PlaylistManager.isLoading(this);
	}

	@Override
	protected boolean isPlaylistExpanding() {
		return Audio611807_PlaylistManager.isExpanding(this);
	}

	@Override
	protected boolean isPlaylistSavingOrExpanding() {
		return Audio611807_PlaylistManager.isSaving(this);
	}

	@Override
	protected String getScreenName() {
		return "Audio611807";
	}

	@Override
	protected int getTitleId() {
		return R.string.Audio611807_activity_title;
	}

	/**
	 * The four ids below are resource arrays. The tracks they describe are read from them by the
	 * base class.
	 */
	@Override
	protected int getTrackFilesId() {
		return R.array.Audio611807_track_files;
	}

	@Override
	protected int getTrackTitlesId() {
		return R.array.Audio611807_track_titles;
	}

	@Override
	protected int getTrackDescriptionsId() {
		return R.array.Audio611807_track_descriptions;
	}

	@Override
	protected int getTrackTypesId() {
		return R.array.Audio611807_track_types;
	}

	@Override
	protected boolean fetchTrackInfo(AudioItem item) {
		// Always answers true, whatever the lookup does. lookUpTrackInfo receives the item, three
		// objects built with this screen and the item, and a fourth built with the screen alone.
		lookUpTrackInfo(item, new Audio611807$16(this, item), new Audio611807$17(this, item), new Audio611807$18(this, item),
				new Audio611807$19(this));
		return true;
	}
}
