package com.pelnoren.suaraayamhutan;

import android.widget.Toast;

final class Audio257744$19
        implements Runnable
{
    final Audio257744 this$0;

    Audio257744$19(Audio257744 activity)
    {
        this$0 = activity;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        // 1 is the value of Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
