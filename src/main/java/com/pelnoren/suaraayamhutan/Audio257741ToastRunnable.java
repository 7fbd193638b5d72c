/*
 * Runnable that closes dialog 3 on the activity and shows a long toast saying track info could not
 * be obtained.
 */
package com.pelnoren.suaraayamhutan;

import android.widget.Toast;

final class Audio257741ToastRunnable implements Runnable {
    final Audio257741 activity;

    Audio257741ToastRunnable(final Audio257741 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
