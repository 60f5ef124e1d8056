/*
 * Shows the track-info dialog without lookup data: it closes the progress dialog and stream, takes
 * title and description from the item, and blanks artist, album, year and shoutcast.
 */
package com.mivorio.dev890831.app1053869;

final class Audio611807$18 implements Runnable {
    final Audio611807 audio;

    final AudioItem item;

    Audio611807$18(Audio611807 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(Audio611797.DIALOG_GETTING_TRACK_INFO);
        audio.closeTrackInfoStream();
        audio.restorePlaybackAfterPrompt();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.populateStreamHistory();
        audio.showingTrackInfo = true;
        audio.showDialog(Audio611797.DIALOG_TRACK_INFO);
    }
}
