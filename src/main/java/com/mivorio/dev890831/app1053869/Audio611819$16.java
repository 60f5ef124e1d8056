package com.mivorio.dev890831.app1053869;

final class Audio611819$16 implements HtmlFetchTask.Listener {
    final Audio611819 this$0;
    final AudioItem val$item;
    
    Audio611819$16(final Audio611819 audio, final AudioItem item) {
        this.this$0 = audio;
        this.val$item = item;
    }

    @Override
    public final void onResolved(final DownloadResult track) {
        this.this$0.showTrackInfo(this.val$item, track);
    }

    @Override
    public final void onStatus(final String message, final int code) {
        // Only codes -3 and -1 are stored in lastBadHtml; any other code leaves the previous
        // message in place.
        if (code == -3 || code == -1) {
            this.this$0.lastBadHtml = message;
        }
    }
}
