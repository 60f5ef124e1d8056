/*
 * Runnable that gives up on track info: it dismisses the progress dialog and shows a long toast
 * instead of opening any dialog.
 */
package com.mivorio.dev890831.app1053869;

import android.widget.Toast;

final class Audio611818$19
        implements Runnable
{
    final Audio611818 audio;

    // Couldn't get any track info.
    @Override
    public final void run()
    {
        this.audio.removeDialog(Audio611797.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audio611818$19(Audio611818 audio)
    {
        this.audio = audio;
    }
}
