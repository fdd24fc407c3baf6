package com.velrovan.preikanankiri;

import android.widget.Toast;

final class Audio356234$19
    implements Runnable
{
    final Audio356234 outer;


    Audio356234$19(Audio356234 outer1)
    {
        outer = outer1;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        // Dialog 3 is closed before the toast appears; duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }
}
