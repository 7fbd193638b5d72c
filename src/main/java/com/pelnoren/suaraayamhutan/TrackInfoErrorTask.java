/*
 * Runnable that closes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.pelnoren.suaraayamhutan;

import android.widget.Toast;

final class TrackInfoErrorTask
        implements Runnable {


    final Audio257735 audio;


    TrackInfoErrorTask(Audio257735 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast toast = Toast.makeText(audio,
                R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
        toast.show();
    }

}
