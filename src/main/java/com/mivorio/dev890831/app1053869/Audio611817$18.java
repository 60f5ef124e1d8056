/*
 * Runnable that closes the getting-track-info progress dialog and opens the track-info dialog
 * using only the item's title and description. Album, artist, year and the shoutcast field are
 * cleared. Unlike the InfoCallback path, it restores playback before filling the fields.
 */
package com.mivorio.dev890831.app1053869;

final class Audio611817$18 implements Runnable
{
    final Audio611817 audio;
    final AudioItem item;

    Audio611817$18(Audio611817 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        this.audio.removeDialog(Audio611797.DIALOG_GETTING_TRACK_INFO);
        this.audio.closeTrackInfoStream();
        this.audio.restorePlaybackAfterPrompt();
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.populateStreamHistory();
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(Audio611797.DIALOG_TRACK_INFO);
    }
}
