package com.mivorio.dev890831.app1053869;

final class Audio611818$18
        implements Runnable
{
    final Audio611818 this$0;
    final AudioItem val$item;

    @Override
    public final void run()
    {
        this.this$0.removeDialog(3);
        Audio611818.access$5300(this.this$0);
        Audio611818.access$5500(this.this$0);
        // Completely blank data since we couldn't get any.
        this.this$0.audioTitle = this.val$item.title;
        this.this$0.trackTitle = "";
        this.this$0.trackArtist = "";
        this.this$0.trackAlbum = "";
        this.this$0.trackComment = "";
        this.this$0.audioDescription = this.val$item.description;
        Audio611818.access$5100(this.this$0);
        this.this$0.trackInfoReady = true;
        this.this$0.showDialog(2);
    }

    Audio611818$18(Audio611818 this$0, AudioItem audioItem)
    {
        this.this$0 = this$0;
        this.val$item = audioItem;
    }
}
