package com.mivorio.dev890831.app1053869;

final class Audio611819$16 implements HtmlFetchTask.Listener {
    final Audio611819 audio;
    final AudioItem item;
    
    Audio611819$16(final Audio611819 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResolved(final DownloadResult track) {
        this.audio.showTrackInfo(this.item, track);
    }

    @Override
    public final void onStatus(final String uri, final int code) {
        // Only codes -3 and -1 are stored in lastBadHtml; any other code leaves the previous
        // uri in place.
        if (code == -3 || code == -1) {
            this.audio.lastBadHtml = uri;
        }
    }
}
