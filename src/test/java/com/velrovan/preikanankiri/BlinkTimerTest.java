package com.velrovan.preikanankiri;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BlinkTimerTest {

    @Test
    public void ticksEveryHalfSecondWhileStartedOnce() {
        final int[] ticks = {0};
        BlinkTimer timer = new BlinkTimer(new Runnable() {
            @Override
            public void run() {
                ticks[0]++;
            }
        });
        timer.start();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ticks[0]);
        timer.start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(3, ticks[0]);
        timer.stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals(3, ticks[0]);
    }
}
