package com.mivorio.dev890831.app1053869;

final class Audio611819$17 implements InfoCallback {
    final Audio611819 this$0;
    final AudioItem val$item;
    
    Audio611819$17(final Audio611819 audio, final AudioItem item) {
        this.this$0 = audio;
        this.val$item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.this$0.removeDialog(3);
        Audio611819.access$5300(this.this$0);
        this.this$0.infoTitle = this.val$item.title;
        // With no track info, artist, album and genre are blanked so they cannot keep the previous
        // track's values.
        if (trackInfo != null) {
            this.this$0.infoArtist = trackInfo.artist;
            this.this$0.infoAlbum = trackInfo.album;
            this.this$0.infoGenre = trackInfo.genre;
        }
        else {
            this.this$0.infoArtist = "";
            this.this$0.infoAlbum = "";
            this.this$0.infoGenre = "";
        }
        // The title and description always come from the item, and the comment is always cleared,
        // whatever the lookup returned.
        this.this$0.infoComment = "";
        this.this$0.infoDescription = this.val$item.description;
        Audio611819.access$5100(this.this$0);
        // Set before showDialog(2) so the flag is already true when the dialog is shown.
        this.this$0.trackInfoShown = true;
        Audio611819.access$5500(this.this$0);
        this.this$0.showDialog(2);
    }
}
