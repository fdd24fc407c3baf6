package com.velrovan.preikanankiri;

import android.widget.Toast;

final class Audio356237$19 implements Runnable
{
  final Audio356237 this$0;

  Audio356237$19(Audio356237 paramAudio356237)
  {
    this$0 = paramAudio356237;
  }

  /**
   * Replaces dialog 3 with a long toast when track info is unavailable.
   */
  @Override
  public final void run()
  {
    this$0.removeDialog(3);
    Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
