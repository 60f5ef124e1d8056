package com.mivorio.dev890831.app1053869;

final class Audio611817$17 implements InfoCallback
{
    final Audio611817 audio;
    final AudioItem item;

    Audio611817$17(Audio611817 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    /**
     * Replaces the progress dialog with the track-info dialog, filled from the item and any info
     * that was found.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        this.audio.removeDialog(Audio611797.DIALOG_GETTING_TRACK_INFO);
        this.audio.closeTrackInfoStream();
        this.audio.trackInfoTitle = this.item.title;
        // Without track info, album, artist and year are shown blank. Title and description
        // always come from the item, and the comment is always cleared.
        if (trackInfo != null)
        {
            this.audio.trackInfoAlbum = trackInfo.album;
            this.audio.trackInfoArtist = trackInfo.artist;
            this.audio.trackInfoYear = trackInfo.year;
        }
        else
        {
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoYear = "";
        }
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.populateStreamHistory();
        this.audio.showingTrackInfo = true;
        this.audio.restorePlaybackAfterPrompt();
        this.audio.showDialog(Audio611797.DIALOG_TRACK_INFO);
    }
}
