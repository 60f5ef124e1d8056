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
        Audio611817.access$5300(this.outer);
        this.outer.infoTitle = this.item.title;
        // Without track info, album, artist and genre are shown blank. Title and description
        // always come from the item, and the comment is always cleared.
        if (paramTrackInfo != null)
        {
            this.outer.infoAlbum = paramTrackInfo.album;
            this.outer.infoArtist = paramTrackInfo.artist;
            this.outer.infoGenre = paramTrackInfo.genre;
        }
        else
        {
            this.outer.infoAlbum = "";
            this.outer.infoArtist = "";
            this.outer.infoGenre = "";
        }
        this.outer.infoComment = "";
        this.outer.infoDescription = this.item.description;
        Audio611817.access$5100(this.outer);
        this.outer.showingTrackInfo = true;
        Audio611817.access$5500(this.outer);
        this.outer.showDialog(2);
    }
}
