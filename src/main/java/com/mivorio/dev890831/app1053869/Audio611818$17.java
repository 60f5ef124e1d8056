/*
 * Callback that turns a track-info lookup for the captured AudioItem into shown details. It
 * dismisses the progress dialog and closes the info stream, fills the owner's trackInfo fields
 * from the result or with blanks, then refreshes stream history and opens the track info dialog.
 */
package com.mivorio.dev890831.app1053869;

final class Audio611818$17
        implements InfoCallback
{
    final Audio611818 audio;
    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        this.audio.removeDialog(Audio611797.DIALOG_GETTING_TRACK_INFO);
        this.audio.closeTrackInfoStream();
        if (info != null)
        {
            // Title and description come from the item in both branches, not from the lookup
            // result; only year, artist and album are taken from info.
            this.audio.trackInfoTitle = this.item.title;
            this.audio.trackInfoYear = info.year;
            this.audio.trackInfoArtist = info.artist;
            this.audio.trackInfoAlbum = info.album;
            this.audio.trackInfoShoutcast = "";
            this.audio.trackInfoDescription = this.item.description;
        }
        else
        {
            // Completely blank data since we couldn't get any.
            this.audio.trackInfoTitle = this.item.title;
            this.audio.trackInfoYear = "";
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoShoutcast = "";
            this.audio.trackInfoDescription = this.item.description;
        }
        this.audio.populateStreamHistory();
        this.audio.showingTrackInfo = true;
        this.audio.restorePlaybackAfterPrompt();
        this.audio.showDialog(Audio611797.DIALOG_TRACK_INFO);
    }

    Audio611818$17(Audio611818 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }
}
