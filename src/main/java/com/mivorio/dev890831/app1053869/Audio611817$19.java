/*
 * Runnable for a failed track-info lookup: it closes the getting-track-info progress dialog and
 * shows a long toast with the unable_to_get_track_info message.
 */
package com.mivorio.dev890831.app1053869;

import android.widget.Toast;

final class Audio611817$19 implements Runnable
{
    final Audio611817 audio;

    Audio611817$19(Audio611817 audio)
    {
        this.audio = audio;
    }

    @Override
    public final void run()
    {
        this.audio.removeDialog(Audio611797.DIALOG_GETTING_TRACK_INFO);
        // The progress dialog is closed before the toast appears.
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
