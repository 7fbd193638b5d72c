/*
 * Failure step that Audio257740 hands out from createNoItemStep: it drops dialog 3 and shows a
 * long toast, and no track info dialog opens.
 */
package com.pelnoren.suaraayamhutan;

import android.widget.Toast;

final class Audio257740ToastRunnable
  implements Runnable
{
  final Audio257740 activity;

  Audio257740ToastRunnable(Audio257740 activity)
  {
    this.activity = activity;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    // Removes dialog 3 first. Duration 1 equals Toast.LENGTH_LONG.
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
