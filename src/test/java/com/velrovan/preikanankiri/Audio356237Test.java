package com.velrovan.preikanankiri;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class Audio356237Test extends SectionScreenTest {
    public Audio356237Test() {
        super(Audio356237.class);
    }

    // The screen's own cache calls: download and play (group 11) ...
    @Test
    public void downloadAndPlayThroughTheContextMenu() throws Exception {
        AudioCacheService cache = (AudioCacheService) this.host.service(AppHost.PKG + "AudioCacheService");
        String uri = this.item(2).uri = this.serve("/track.mp3");
        assertTrue(this.context(2, 11));
        this.host.pumpUntil(() -> cache.isInCache(uri) && AudioItem.areSame(this.item(2), this.host.audio().getCurrentItem()));
        assertEquals(AudioService.PlaybackState.Playing, this.state());
    }

    // ... and play from the beginning (group 18), which also resets the stored cache position
    @Test
    public void playFromTheBeginningThroughTheContextMenu() {
        this.tap(0);
        this.host.audio().seekTo(30000);
        this.host.pump();
        assertTrue(this.context(0, 18));
        assertTrue(this.host.audio().getPosition() < 1000);
    }
}
