package com.mivorio.dev890831.app1053869;

final class Audio611817$17 implements InfoCallback
{
    final Audio611817 outer;
    final AudioItem item;

    Audio611817$17(Audio611817 paramAudio611817, AudioItem paramAudioItem)
    {
        this.outer = paramAudio611817;
        this.item = paramAudioItem;
    }

    /**
     * Replaces dialog 3 with dialog 2, filled from the item and any info that was found.
     */
    @Override
    public final void onTrackInfo(TrackInfo paramTrackInfo)
    {
        this.outer.removeDialog(3);
        this.outer.closeTrackInfoStream();
        this.outer.trackInfoTitle = this.item.title;
        // Without track info, album, artist and year are shown blank. Title and description
        // always come from the item, and the comment is always cleared.
        if (paramTrackInfo != null)
        {
            this.outer.trackInfoAlbum = paramTrackInfo.album;
            this.outer.trackInfoArtist = paramTrackInfo.artist;
            this.outer.trackInfoYear = paramTrackInfo.year;
        }
        else
        {
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoYear = "";
        }
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.populateStreamHistory();
        this.outer.showingTrackInfo = true;
        this.outer.restorePlaybackAfterPrompt();
        this.outer.showDialog(2);
    }
}
