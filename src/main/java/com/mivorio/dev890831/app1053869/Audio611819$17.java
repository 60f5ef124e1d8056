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
        this.this$0.closeTrackInfoStream();
        this.this$0.trackInfoTitle = this.val$item.title;
        // With no track info, artist, album and year are blanked so they cannot keep the previous
        // track's values.
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        }
        else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        // The title and description always come from the item, and the comment is always cleared,
        // whatever the lookup returned.
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.populateStreamHistory();
        // Set before showDialog(2) so the flag is already true when the dialog is shown.
        this.this$0.showingTrackInfo = true;
        this.this$0.restorePlaybackAfterPrompt();
        this.this$0.showDialog(2);
    }
}
