package com.velrovan.preikanankiri;

import android.widget.Toast;

final class Audio356235$19 implements Runnable {
	final Audio356235                                     this$0;

	Audio356235$19 (Audio356235 p1)                            {
		super();
		this$0 = p1;
	}

	@Override
	public final void run()                   {
		// Dialog 3 is removed, and a toast is shown in place of the track info.
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
