package com.velrovan.preikanankiri;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The jobs of section 356291 through its own screen, and its download-and-play entry. */
public class Audio356291Test extends SectionScreenTest {
    public Audio356291Test() {
        super(Audio356291.class);
    }

    @Test
    public void downloadAndPlayThroughTheContextMenu() throws Exception {
        int row = this.find(item -> item.isDownloadable());
        AudioCacheService cache = (AudioCacheService) this.host.service(AppHost.PKG + "AudioCacheService");
        String uri = this.item(row).uri = this.serve("/episode.mp3");
        assertTrue(this.context(row, 11));
        this.host.pumpUntil(() -> AudioItem.areSame(this.item(row), this.host.audio().getCurrentItem()));
        assertTrue(cache.isInCache(uri));
        assertEquals(AudioService.PlaybackState.Playing, this.state());
        assertEquals(this.item(row).title, this.text(R.id.track_title));
    }
}
