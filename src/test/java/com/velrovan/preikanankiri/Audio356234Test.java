package com.velrovan.preikanankiri;

import org.junit.Test;

/**
 * The jobs through Audio356234. Its section holds no live stream, so the stream's track info
 * runs on row 0 turned into one.
 */
public class Audio356234Test extends SectionScreenTest {
    public Audio356234Test() {
        super(Audio356234.class);
    }

    @Override
    @Test
    public void trackInfoOfALiveStream() throws Exception {
        this.item(0).type = AudioItem.TrackType.LIVE_STREAM;
        super.trackInfoOfALiveStream();
    }
}
