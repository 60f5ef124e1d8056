package com.mivorio.dev890831.app1053869;

import android.widget.Toast;

final class Audio611817$19 implements Runnable
{
    final Audio611817 outer;

    Audio611817$19(Audio611817 paramAudio611817)
    {
        this.outer = paramAudio611817;
    }

    @Override
    public final void run()
    {
        this.outer.removeDialog(3);
        // The 1 here is Toast.LENGTH_LONG. Dialog 3 is closed before the toast appears.
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
    }
}
