/*
 * Failure step for Audio257743: it dismisses dialog 3 and reports with a long toast that track
 * info could not be fetched, and no info dialog opens.
 */
package com.pelnoren.suaraayamhutan;

import android.widget.Toast;

final class Audio257743ToastRunnable
    implements Runnable
{

    final Audio257743 owner;

    Audio257743ToastRunnable(Audio257743 paramAudio)
    {
        owner = paramAudio;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
