package com.velrovan.preikanankiri;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class Audio356271Test extends SectionScreenTest {
    public Audio356271Test() {
        super(Audio356271.class);
    }

    @Test
    public void downloadAndPlayThroughTheContextMenu() throws Exception {
        AudioCacheService cache = (AudioCacheService) this.host.service(AppHost.PKG + "AudioCacheService");
        String uri = this.item(2).uri = this.serve("/track.mp3");
        assertTrue(this.context(2, 11));
        this.host.pumpUntil(() -> cache.isInCache(uri) && AudioItem.areSame(this.item(2), this.host.audio().getCurrentItem()));
        assertEquals(AudioService.PlaybackState.Playing, this.state());
    }

    // The section has no live stream: its remote row made one takes the screen's stream path.
    @Test
    public void trackInfoOfAStreamRow() throws Exception {
        this.item(2).type = AudioItem.TrackType.LIVE_STREAM;
        this.trackInfoOfALiveStream();
    }
}
