/*
 * Runnable that closes the track-info progress dialog and tells the user, with a long toast, that
 * track info could not be obtained.
 */
package com.mivorio.dev890831.app1053869;

import android.widget.Toast;

final class Audio611819$19 implements Runnable {
    final Audio611819 audio;
    
    Audio611819$19(final Audio611819 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(Audio611797.DIALOG_GETTING_TRACK_INFO);
        // No info fields are changed here.
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
