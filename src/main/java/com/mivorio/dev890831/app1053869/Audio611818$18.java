/*
 * Runnable fallback that dismisses the progress dialog, closes the info stream and restores
 * playback. It then opens the track info dialog with only the captured item's title and
 * description.
 */
package com.mivorio.dev890831.app1053869;

final class Audio611818$18
        implements Runnable
{
    final Audio611818 audio;
    final AudioItem item;

    @Override
    public final void run()
    {
        this.audio.removeDialog(Audio611797.DIALOG_GETTING_TRACK_INFO);
        this.audio.closeTrackInfoStream();
        // Unlike the InfoCallback path, playback is restored before the fields are filled rather
        // than just before the dialog opens.
        this.audio.restorePlaybackAfterPrompt();
        // Completely blank data since we couldn't get any.
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoYear = "";
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.populateStreamHistory();
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(Audio611797.DIALOG_TRACK_INFO);
    }

    Audio611818$18(Audio611818 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }
}
