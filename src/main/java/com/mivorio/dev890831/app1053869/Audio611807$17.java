/*
 * Fills the activity's track-info fields for one AudioItem from the looked-up TrackInfo and opens
 * the track-info dialog, after dismissing the progress dialog and closing the lookup stream. Title
 * and description always come from the item; artist, album and year come from the lookup, or are
 * blank when it returns null.
 */
package com.mivorio.dev890831.app1053869;

final class Audio611807$17 implements InfoCallback {
    final Audio611807 audio;

    final AudioItem item;

    Audio611807$17(Audio611807 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        audio.removeDialog(Audio611797.DIALOG_GETTING_TRACK_INFO);
        audio.closeTrackInfoStream();
        audio.trackInfoTitle = item.title;
        if (trackInfo != null) {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        // Cleared so a value left from an earlier item does not show in this dialog.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.populateStreamHistory();
        audio.showingTrackInfo = true;
        audio.restorePlaybackAfterPrompt();
        // All trackInfo fields are set before the track-info dialog opens so it reads this item's
        // values.
        audio.showDialog(Audio611797.DIALOG_TRACK_INFO);
    }
}
