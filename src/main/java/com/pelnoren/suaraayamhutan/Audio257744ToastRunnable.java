/*
 * Closes dialog 3 on the given activity and shows a long toast saying the track info could not be
 * got.
 */
package com.pelnoren.suaraayamhutan;

import android.widget.Toast;

final class Audio257744ToastRunnable
        implements Runnable
{
    final Audio257744 activity;

    Audio257744ToastRunnable(Audio257744 activity)
    {
        this.activity = activity;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        // 1 is the value of Toast.LENGTH_LONG.
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
