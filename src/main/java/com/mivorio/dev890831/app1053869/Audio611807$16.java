package com.mivorio.dev890831.app1053869;

final class Audio611807$16 implements HtmlFetchTask.Listener {
    final Audio611807 audio;

    final AudioItem item;

    Audio611807$16(Audio611807 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResolved(DownloadResult track) {
        audio.showTrackInfo(item, track);
    }

    @Override
    public final void onStatus(String uri, int code) {
        // Only errors -3 and -1 keep the uri in lastBadHtml. Other failures leave it
        // unchanged.
        if (code == -3 || code == -1) {
            audio.lastBadHtml = uri;
        }
    }
}
