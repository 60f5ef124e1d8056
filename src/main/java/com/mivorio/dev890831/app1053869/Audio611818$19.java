package com.mivorio.dev890831.app1053869;

import android.widget.Toast;

final class Audio611818$19
        implements Runnable
{
    final Audio611818 this$0;

    // Couldn't get any track info.
    @Override
    public final void run()
    {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }

    Audio611818$19(Audio611818 this$0)
    {
        this.this$0 = this$0;
    }
}
