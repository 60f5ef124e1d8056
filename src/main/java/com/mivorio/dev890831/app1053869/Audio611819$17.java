package com.mivorio.dev890831.app1053869;

final class Audio611819$17 implements InfoCallback {
    final Audio611819 audio;
    final AudioItem item;
    
    Audio611819$17(final Audio611819 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.audio.removeDialog(Audio611797.DIALOG_GETTING_TRACK_INFO);
        this.audio.closeTrackInfoStream();
        this.audio.trackInfoTitle = this.item.title;
        // With no track info, artist, album and year are blanked so they cannot keep the previous
        // track's values.
        if (trackInfo != null) {
            this.audio.trackInfoArtist = trackInfo.artist;
            this.audio.trackInfoAlbum = trackInfo.album;
            this.audio.trackInfoYear = trackInfo.year;
        }
        else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        // The title and description always come from the item, and the comment is always cleared,
        // whatever the lookup returned.
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.populateStreamHistory();
        // Set before the track-info dialog opens, so the flag is already true when it is shown.
        this.audio.showingTrackInfo = true;
        this.audio.restorePlaybackAfterPrompt();
        this.audio.showDialog(Audio611797.DIALOG_TRACK_INFO);
    }
}
