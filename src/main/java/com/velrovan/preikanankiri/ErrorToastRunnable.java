/*
 * Runnable that removes the owner's dialog with id 3 and shows a long toast with the
 * unable_to_get_track_info message.
 */
package com.velrovan.preikanankiri;

import android.widget.Toast;

final class ErrorToastRunnable implements Runnable {
	ErrorToastRunnable(Audio356244 audio) {
		owner = audio;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	final private Audio356244 owner;
}
