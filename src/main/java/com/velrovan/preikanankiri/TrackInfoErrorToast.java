package com.velrovan.preikanankiri;

import android.widget.Toast;

final class TrackInfoErrorToast
  implements Runnable
{
  final Audio356271 activity;

  TrackInfoErrorToast(Audio356271 paramAudio356271)
  {
    this.activity = paramAudio356271;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    // A duration of 1 equals Toast.LENGTH_LONG.
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
  }
}
