package com.velrovan.preikanankiri;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The section screen jobs through Audio356235, and its download-and-play entry, whose deferred
 * PLAY intent names this screen's playlist.
 */
public class Audio356235Test extends SectionScreenTest {
    public Audio356235Test() {
        super(Audio356235.class);
    }

    @Test
    public void downloadAndPlayThroughTheContextMenu() throws Exception {
        int row = this.find(AudioItem::isDownloadable);
        AudioItem track = this.item(row);
        track.uri = this.serve("/track.mp3");
        assertTrue(this.context(row, 11));
        this.host.pumpUntil(() -> AudioItem.areSame(track, this.host.audio().getCurrentItem()));
        assertEquals(AudioService.PlaybackState.Playing, this.state());
    }
}
