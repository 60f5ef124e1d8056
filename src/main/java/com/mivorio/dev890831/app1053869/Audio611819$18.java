/*
 * Runnable that shows the track-info dialog for one item without fetched details: it closes the
 * progress dialog and info stream, takes title and description from the item and blanks the other
 * fields.
 */
package com.mivorio.dev890831.app1053869;

final class Audio611819$18 implements Runnable {
    final Audio611819 audio;
    final AudioItem item;
    
    Audio611819$18(final Audio611819 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(Audio611797.DIALOG_GETTING_TRACK_INFO);
        this.audio.closeTrackInfoStream();
        this.audio.restorePlaybackAfterPrompt();
        this.audio.trackInfoTitle = this.item.title;
        // Artist, album, year and Shoutcast are emptied so none of the previous track's values
        // carry over.
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.populateStreamHistory();
        // Set before the track-info dialog is shown, in the same order as the track-info callback.
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(Audio611797.DIALOG_TRACK_INFO);
    }
}
