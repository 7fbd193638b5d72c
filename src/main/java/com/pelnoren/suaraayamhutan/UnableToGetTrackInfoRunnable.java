/*
 * A Runnable that removes dialog 3 from the activity and shows the unable_to_get_track_info string
 * as a long toast.
 */
package com.pelnoren.suaraayamhutan;

import android.widget.Toast;

final class UnableToGetTrackInfoRunnable implements Runnable
{
  final Audio257732 audio;
    
  UnableToGetTrackInfoRunnable(Audio257732 audio) {
    this.audio = audio;
  }

  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
