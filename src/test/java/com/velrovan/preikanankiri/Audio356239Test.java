package com.velrovan.preikanankiri;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import org.junit.Test;

import java.time.Duration;

/**
 * The section screen jobs on Audio356239. It has no live stream, so stream info runs on a row
 * made one.
 */
public class Audio356239Test extends SectionScreenTest {
    public Audio356239Test() {
        super(Audio356239.class);
    }

    @Test
    public void trackInfoOfARadioStream() throws Exception {
        this.item(0).type = AudioItem.TrackType.LIVE_STREAM;
        this.trackInfoOfALiveStream();
    }

    @Test
    public void currentTimeBlinksOnlyWhilePaused() {
        this.tap(0);
        View time = this.screen.findViewById(R.id.time_current);
        this.click(R.id.pause);
        int shown = time.getVisibility();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertNotEquals(shown, time.getVisibility());
        this.click(R.id.play);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals(View.VISIBLE, time.getVisibility());
    }
}
