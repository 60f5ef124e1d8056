package com.mivorio.dev890831.app1053869;

final class Audio611818$17
        implements InfoCallback
{
    final Audio611818 this$0;
    final AudioItem val$item;

    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        this.this$0.removeDialog(3);
        this.this$0.closeTrackInfoStream();
        // Both branches set the same fields, so nothing from an earlier track remains. The title
        // and description always come from the item, and the comment is always empty.
        if (info != null)
        {
            this.this$0.trackInfoTitle = this.val$item.title;
            this.this$0.trackInfoYear = info.year;
            this.this$0.trackInfoArtist = info.artist;
            this.this$0.trackInfoAlbum = info.album;
            this.this$0.trackInfoShoutcast = "";
            this.this$0.trackInfoDescription = this.val$item.description;
        }
        else
        {
            // Completely blank data since we couldn't get any.
            this.this$0.trackInfoTitle = this.val$item.title;
            this.this$0.trackInfoYear = "";
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoShoutcast = "";
            this.this$0.trackInfoDescription = this.val$item.description;
        }
        this.this$0.populateStreamHistory();
        // The ready flag is set before the following call, and the dialog is shown last.
        this.this$0.showingTrackInfo = true;
        this.this$0.restorePlaybackAfterPrompt();
        this.this$0.showDialog(2);
    }

    Audio611818$17(Audio611818 this$0, AudioItem audioItem)
    {
        this.this$0 = this$0;
        this.val$item = audioItem;
    }
}
