package com.velrovan.preikanankiri;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final AudioActivity activity;

    TrackInfoErrorRunnable(AudioActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG. Dialog 3 is removed before the message appears.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
    }
}
