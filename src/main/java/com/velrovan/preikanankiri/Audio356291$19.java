package com.velrovan.preikanankiri;

import android.widget.Toast;

final class Audio356291$19 implements Runnable {
  final Audio356291 this$0;

  Audio356291$19(final Audio356291 audio) {
    this$0 = audio;
  }
  
  @Override
  public final void run() {
    this$0.removeDialog(3);
    // Duration 1 is Toast.LENGTH_LONG. Dialog 3 is removed first.
    Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
