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
        this.this$0.closeTrackInfoStream();
        this.this$0.restorePlaybackAfterPrompt();
        // Completely blank data since we couldn't get any.
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.populateStreamHistory();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }

    Audio611818$18(Audio611818 this$0, AudioItem audioItem)
    {
        this.this$0 = this$0;
        this.val$item = audioItem;
    }
}
