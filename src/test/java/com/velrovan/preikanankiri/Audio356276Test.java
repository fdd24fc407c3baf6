/*
 * Runs the inherited section-screen tests against Audio356276, with a saved playlist written
 * before every opening. Its own test removes that file and reopens the screen, so the playlist is
 * built from the section's arrays instead.
 */
package com.velrovan.preikanankiri;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/**
 * The jobs of section 356276's screen. Its list is expandable: opened as the home screen does, the
 * manager loads the saved playlist (here one with a track of every kind, on a local server), and
 * the refresh job expands it from the section's arrays.
 */
public class Audio356276Test extends SectionScreenTest {
    public Audio356276Test() {
        super(Audio356276.class);
    }

    @Before
    @Override
    public void openSection() {
        try {
            // The id is the screen's class name, matching the screen that loads it.
            Playlist.PlaylistExpander saved = new Playlist.PlaylistExpander(Audio356276.class.getName(), "Audio356276/playlist_825754_495624_356276");
            // The four arrays run in parallel, one entry per track. Their types cover the kinds
            // asset, remote_file and live_stream.
            saved.addTracks(new String[] {"tone_1.wav", "tone_2.wav", this.serve("/episode.mp3"), this.serve("/stream")},
                    new String[] {"Tone A", "Tone C sharp", "Episode", "Radio"}, new String[] {"a", "c#", "e", "r"},
                    new String[] {"asset", "asset", "remote_file", "live_stream"});
            // This is the file name the second test deletes. Writing it before super.openSection()
            // lets the screen find it on its first load.
            new Playlist.PlaylistLoader(saved.build()).save(RuntimeEnvironment.getApplication(), "Audio356276_playlist.json");
        } catch (Exception e) {
            // Setup failures surface as test errors, not as checked exceptions.
            throw new AssertionError(e);
        }
        super.openSection();
        // Four items, one per saved track, show the saved file was read.
        assertEquals(4, this.list().getItemCount());
    }

    @Test
    public void withoutASavedPlaylistTheManagerExpandsTheArrays() {
        File saved = new File(this.host.app.getFilesDir(), "Audio356276_playlist.json");
        // The screen is closed and its queued work pumped before the file goes. The reopened
        // screen then starts with no saved playlist.
        this.controller.pause().stop().destroy();
        this.host.pump();
        saved.delete();
        this.controller = this.host.open(Audio356276.class);
        this.screen = this.controller.get();
        assertEquals("Tone A", this.item(0).title);
        // "Episode 2" is not among the saved titles, so it must come from the section's arrays.
        assertEquals("Episode 2", this.item(2).title);
        // The playlist built from the arrays is written back to the same file.
        assertTrue(saved.exists());
    }
}
