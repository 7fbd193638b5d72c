/*
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched; Toast needs a
 * thread with a Looper, normally the UI thread.
 */
package com.pelnoren.suaraayamhutan;

import android.widget.Toast;

final class TrackInfoErrorNotifier
    implements Runnable
{
    final Audio257733 audio;

    TrackInfoErrorNotifier(Audio257733 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
