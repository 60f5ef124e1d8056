package com.mivorio.dev890831.app1053869;

import android.widget.Toast;

final class Audio611807$19 implements Runnable {
    final Audio611807 audio;

    Audio611807$19(Audio611807 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
    }
}
