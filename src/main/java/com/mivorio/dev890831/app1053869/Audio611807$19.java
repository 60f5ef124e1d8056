/*
 * Closes the progress dialog and shows a long toast saying track info could not be obtained,
 * changing no dialog fields.
 */
package com.mivorio.dev890831.app1053869;

import android.widget.Toast;

final class Audio611807$19 implements Runnable {
    final Audio611807 audio;

    Audio611807$19(Audio611807 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(Audio611797.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
