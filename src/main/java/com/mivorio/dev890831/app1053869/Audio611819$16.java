package com.mivorio.dev890831.app1053869;

final class Audio611819$16 implements HtmlFetchTask.Listener {
    final Audio611819 this$0;
    final AudioItem val$item;
    
    Audio611819$16(final Audio611819 audio, final AudioItem item) {
        this.this$0 = audio;
        this.val$item = item;
    }

    @Override
    public final void onResolved(final ResolvedTrack track) {
        Audio611819.access$3300(this.this$0, this.val$item, track);
    }

    @Override
    public final void onMessage(final String message, final int code) {
        // Only codes -3 and -1 are stored in lastFetchMessage; any other code leaves the previous
        // message in place.
        if (code == -3 || code == -1) {
            this.this$0.lastFetchMessage = message;
        }
    }
}
