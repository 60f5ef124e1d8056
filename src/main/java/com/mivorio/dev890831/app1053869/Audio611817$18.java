package com.mivorio.dev890831.app1053869;

final class Audio611817$18 implements Runnable
{
    final Audio611817 outer;
    final AudioItem item;

    Audio611817$18(Audio611817 paramAudio611817, AudioItem paramAudioItem)
    {
        this.outer = paramAudio611817;
        this.item = paramAudioItem;
    }

    @Override
    public final void run()
    {
        this.outer.removeDialog(3);
        Audio611817.access$5300(this.outer);
        Audio611817.access$5500(this.outer);
        this.outer.infoTitle = this.item.title;
        this.outer.infoAlbum = "";
        this.outer.infoArtist = "";
        this.outer.infoGenre = "";
        this.outer.infoComment = "";
        this.outer.infoDescription = this.item.description;
        Audio611817.access$5100(this.outer);
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
