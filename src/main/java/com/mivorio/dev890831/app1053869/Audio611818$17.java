package com.mivorio.dev890831.app1053869;

final class Audio611818$17
        implements TrackInfoListener
{
    final Audio611818 this$0;
    final AudioItem val$item;

    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        this.this$0.removeDialog(3);
        Audio611818.access$5300(this.this$0);
        // Both branches set the same fields, so nothing from an earlier track remains. The title
        // and description always come from the item, and the comment is always empty.
        if (info != null)
        {
            this.this$0.audioTitle = this.val$item.title;
            this.this$0.trackTitle = info.title;
            this.this$0.trackArtist = info.artist;
            this.this$0.trackAlbum = info.album;
            this.this$0.trackComment = "";
            this.this$0.audioDescription = this.val$item.description;
        }
        else
        {
            // Completely blank data since we couldn't get any.
            this.this$0.audioTitle = this.val$item.title;
            this.this$0.trackTitle = "";
            this.this$0.trackArtist = "";
            this.this$0.trackAlbum = "";
            this.this$0.trackComment = "";
            this.this$0.audioDescription = this.val$item.description;
        }
        Audio611818.access$5100(this.this$0);
        // The ready flag is set before the following call, and the dialog is shown last.
        this.this$0.trackInfoReady = true;
        Audio611818.access$5500(this.this$0);
        this.this$0.showDialog(2);
    }

    Audio611818$17(Audio611818 this$0, AudioItem audioItem)
    {
        this.this$0 = this$0;
        this.val$item = audioItem;
    }
}
