package com.velrovan.preikanankiri;

import android.widget.Toast;

/**
 * Shows a message indicating that the track info could not be loaded,
 * if such is the case.
 */
final class Audio356276_ToastRunnable implements Runnable {
   final Audio356276 owner;
	Audio356276_ToastRunnable(Audio356276 owner) {
		this.owner = owner;
	}
   @Override
   public final void run() {
      this.owner.removeDialog(3);
      Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
