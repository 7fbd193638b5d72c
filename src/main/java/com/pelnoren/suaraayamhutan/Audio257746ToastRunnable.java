/*
 * Closes dialog 3 on the given Audio257746 and shows a long toast telling the user the track info
 * could not be fetched.
 */
package com.pelnoren.suaraayamhutan;

import android.widget.Toast;

final class Audio257746ToastRunnable implements Runnable
{
    Audio257746ToastRunnable(Audio257746 audio257746)
    {
        audio = audio257746;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG. Dialog 3 is removed first.
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio257746 audio;
}
