package com.mivorio.dev890831.app1053869;

final class Audio611819$18 implements Runnable {
    final Audio611819 this$0;
    final AudioItem val$item;
    
    Audio611819$18(final Audio611819 audio, final AudioItem val$item) {
        this.this$0 = audio;
        this.val$item = val$item;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.closeTrackInfoStream();
        this.this$0.restorePlaybackAfterPrompt();
        // Only the item's own title and description are shown; every other info field is blanked.
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.populateStreamHistory();
        // Set before showDialog(2), in the same order as the track-info callback.
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
