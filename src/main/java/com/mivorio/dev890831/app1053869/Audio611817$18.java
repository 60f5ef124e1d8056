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
        this.outer.closeTrackInfoStream();
        this.outer.restorePlaybackAfterPrompt();
        this.outer.trackInfoTitle = this.item.title;
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.populateStreamHistory();
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
