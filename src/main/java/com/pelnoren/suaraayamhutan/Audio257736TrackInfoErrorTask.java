/*
 * Runnable that closes dialog 3 on the owner and shows a long toast saying the track info could
 * not be fetched.
 */
package com.pelnoren.suaraayamhutan;

import android.widget.Toast;

final class Audio257736TrackInfoErrorTask implements Runnable {

    final Audio257736 owner;


    Audio257736TrackInfoErrorTask(Audio257736 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        // Inform.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
