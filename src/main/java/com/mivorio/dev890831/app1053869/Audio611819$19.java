package com.mivorio.dev890831.app1053869;

import android.widget.Toast;

final class Audio611819$19 implements Runnable {
    final Audio611819 this$0;
    
    Audio611819$19(final Audio611819 audio) {
        this.this$0 = audio;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG; no info fields are changed here.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
