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
        Audio611819.access$5300(this.this$0);
        Audio611819.access$5500(this.this$0);
        // Only the item's own title and description are shown; every other info field is blanked.
        this.this$0.infoTitle = this.val$item.title;
        this.this$0.infoArtist = "";
        this.this$0.infoAlbum = "";
        this.this$0.infoGenre = "";
        this.this$0.infoComment = "";
        this.this$0.infoDescription = this.val$item.description;
        Audio611819.access$5100(this.this$0);
        // Set before showDialog(2), in the same order as the track-info callback.
        this.this$0.trackInfoShown = true;
        this.this$0.showDialog(2);
    }
}
