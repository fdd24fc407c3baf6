package com.velrovan.preikanankiri;

/**
 * Forwards track load results to the outer activity for the captured item.
 */
final class Audio356234$16
    implements TrackLoader.Listener
{
    final Audio356234 outer;
    final AudioItem item;


    Audio356234$16(Audio356234 outer1, AudioItem audioitem)
    {
        outer = outer1;
        item = audioitem;
    }

    @Override
    public final void onResult(LoadResult loadresult)
    {
        outer.handleLoadResult(item, loadresult);
    }

    @Override
    public final void onStatus(String s, int i)
    {
        // Only status codes -3 and -1 update the outer status message; other codes are ignored.
        if (i == -3 || i == -1)
        {
            outer.statusMessage = s;
        }
    }
}
