/*
 * Runnable that, when run against its owning Audio356231, removes dialog 3 and tells the user with
 * a long toast that track info could not be fetched.
 */
package com.velrovan.preikanankiri;

import android.widget.Toast;

final class Audio356231_ShowTrackInfoErrorRunnable implements Runnable {
    final Audio356231 owner;

    Audio356231_ShowTrackInfoErrorRunnable(Audio356231 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        // Dialog 3 is dismissed and a long toast is shown instead of the track info.
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
