package com.velrovan.preikanankiri;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/**
 * The section screen jobs through Audio356235; its download-and-play entry, whose deferred PLAY
 * intent names this screen's playlist; and track info of a remote file, read from its uri.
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

    @Test
    public void trackInfoOfARemoteFileShowsItsTags() {
        int row = this.find(AudioItem::isDownloadable);
        DataSource source = DataSource.toDataSource(this.item(row).uri);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tagged title");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tagged artist");
        assertTrue(this.context(row, 6));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Tagged title", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        assertEquals("Tagged artist", ((TextView) dialog.findViewById(R.id.artist_text)).getText().toString());
    }
}
