/*
 * Runnable that closes dialog 3 on the outer activity and shows a long toast saying track info
 * could not be fetched.
 */
package com.pelnoren.suaraayamhutan;

import android.widget.Toast;

final class Audio257745ToastRunnable implements Runnable {

    final Audio257745 outer;

    Audio257745ToastRunnable(Audio257745 outer) {

        this.outer = outer;
    }

    @Override
    public final void run() {

        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
