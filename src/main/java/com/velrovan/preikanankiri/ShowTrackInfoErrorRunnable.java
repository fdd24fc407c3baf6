/*
 * Runnable that removes dialog 3 from the given Audio356240 and shows a long toast saying track
 * info could not be obtained.
 */
package com.velrovan.preikanankiri;

import android.widget.Toast;

	final class ShowTrackInfoErrorRunnable implements Runnable {

		final Audio356240 audio;

		ShowTrackInfoErrorRunnable (final Audio356240 audio) {
			this.audio = audio;
		}

        @Override
		public final void run () {
			audio.removeDialog(3);
			Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
