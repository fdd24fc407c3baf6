/*
 * Unit tests of Playlist on the JVM. They cover navigation under each repeat mode, shuffle order,
 * a JSON round trip through PlaylistLoader, and expansion of remote m3u playlists and RSS feeds. A
 * local HttpServer serves those remote files. playlist(count) builds the asset-only fixture that
 * most tests share.
 */
package com.velrovan.preikanankiri;

import static org.junit.Assert.*;

import android.content.Context;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest
{
	private static Playlist playlist(int count)
	{
		// Tracks t0.mp3, t1.mp3 … with titles "Track 0" …; the titles also serve as descriptions.
		String[] files = new String[count], titles = new String[count], types = new String[count];
		for (int i = 0; i < count; i++)
		{
			files[i] = "t" + i + ".mp3";
			titles[i] = "Track " + i;
			types[i] = "asset";
		}
		return new Playlist.PlaylistExpander("Owner", "Audio1/list").addTracks(files, titles, titles, types).build();
	}

	@Test
	public void advanceAndPreviousFollowTheRepeatMode()
	{
		Playlist p = playlist(3);
		p.setCurrentIndex(2);
		assertFalse(p.advance(Playlist.AdvanceReason.MANUAL)); // OFF stops at the end
		assertEquals(2, p.getCurrentIndex());
		p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		// ALL_TRACKS wraps from the last index, 2, to 0, and previous from 0 wraps back to 2.
		assertTrue(p.advance(Playlist.AdvanceReason.COMPLETED));
		assertEquals(0, p.getCurrentIndex());
		assertTrue(p.previous());
		assertEquals(2, p.getCurrentIndex());
		p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		// ONE_TRACK repeats the track on COMPLETED, while a MANUAL advance from 1 still moves on
		// to 2.
		assertTrue(p.advance(Playlist.AdvanceReason.COMPLETED));
		assertEquals(2, p.getCurrentIndex());
		p.setCurrentIndex(1);
		assertTrue(p.advance(Playlist.AdvanceReason.MANUAL));
		assertEquals(2, p.getCurrentIndex());
		p.setCurrentIndex(0);
		p.repeatMode = Playlist.RepeatMode.OFF;
		// With repeat OFF, previous at index 0 has nowhere to go.
		assertFalse(p.previous());
		// An index past the end gives null rather than an exception.
		assertNull(p.getItem(3));
		assertEquals(1, p.indexOfUri("t1.mp3"));
	}

	@Test
	public void shuffleStartsAtTheCurrentTrackAndVisitsEachOnce()
	{
		Playlist p = playlist(20);
		// Same tracks in their first order, so shuffle must change p's order but not its identity;
		// the test expects matches to be false for the pair.
		Playlist copy = playlist(20);
		p.setCurrentIndex(7);
		p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		p.shuffle();
		assertTrue(p.hasSameOrder(p));
		assertFalse(p.hasSameOrder(copy));
		assertTrue(p.isSamePlaylist(copy));
		assertFalse(p.matches(copy));
		Set<Integer> seen = new HashSet<>();
		seen.add(p.getCurrentIndex());
		// With repeat OFF the walk ends after the last shuffled track, so 20 distinct indices mean
		// every track once, starting at 7.
		while (p.advance(Playlist.AdvanceReason.MANUAL))
		{
			assertTrue(seen.add(p.getCurrentIndex()));
		}
		assertEquals(20, seen.size());
	}

	@Test
	public void loaderSavesAndLoadsThePlaylistAsJson() throws Exception
	{
		Context context = RuntimeEnvironment.getApplication();
		Playlist p = playlist(3);
		p.author = "Author";
		p.setCurrentIndex(1);
		p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		new Playlist.PlaylistLoader(p).save(context, "list.json");
		File file = new File(context.getFilesDir(), "list.json");
		// A fixed modification time, so the loader's timestamp can be checked against it.
		file.setLastModified(1000000000000L);

		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		// An absolute path works here, as does a bare name relative to the files directory at 370.
		loader.load(context, file.getAbsolutePath());
		Playlist loaded = loader.getPlaylist(context);
		assertFalse(loader.hasFailed());
		assertEquals(1000000000000L, loader.timestamp);
		assertTrue(loaded.isSamePlaylist(p));
		assertEquals("Author", loaded.author);
		assertEquals("Audio1/list", loaded.folder);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
		assertEquals(1, loaded.getCurrentIndex());
		assertTrue(loaded.getItem(2).isSameAs(p.getItem(2)));
		assertTrue(loaded.getItem(2).isAsset());

		try (OutputStream out = new FileOutputStream(file))
		{
			out.write("not json".getBytes());
		}
		loader = new Playlist.PlaylistLoader();
		loader.load(context, "list.json");
		// Content that is no JSON marks the loader failed without throwing, while a missing file
		// throws FileNotFoundException.
		assertTrue(loader.hasFailed());
		try
		{
			new Playlist.PlaylistLoader().load(context, "missing.json");
			fail();
		}
		catch (FileNotFoundException expected)
		{
		}
	}

	@Test
	public void expanderFetchesRemotePlaylistsAndFeeds() throws Exception
	{
		// Port 0 lets the system pick a free port, read back at 392.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// One live entry (duration -1) and one relative file, which expansion resolves against the
		// playlist's URL.
		serve(server, "/radio.m3u", "#EXTM3U\n#EXTINF:-1,Radio One\nhttp://127.0.0.1/live\n#EXTINF:120,Song\nsong.mp3\n");
		serve(server, "/feed.xml", "<rss><channel><title>Show</title><item><title>Episode 1</title>"
			+ "<enclosure url=\"ep1.mp3\" type=\"audio/mpeg\"/></item><item><title>No audio</title></item></channel></rss>");
		server.start();
		try
		{
			String base = "http://127.0.0.1:" + server.getAddress().getPort();
			// The four rows give exactly four items: a.mp3, Radio One, song.mp3 and Episode 1. The
			// missing gone.pls and the feed item without an enclosure add nothing.
			Playlist p = new Playlist.PlaylistExpander("Owner", "Audio1/list").addTracks(
				new String[] {"a.mp3", base + "/radio.m3u", base + "/feed.xml", base + "/gone.pls"},
				new String[] {"A", "R", "F", "G"}, new String[] {"", "", "", ""},
				new String[] {"asset", "remote_playlist", "podcast", "remote_playlist"}).build();
			assertEquals(4, p.size());
			assertTrue(p.getItem(1).type.isLiveStream());
			assertEquals("Radio One", p.getItem(1).title);
			assertEquals(base + "/song.mp3", p.getItem(2).uri);
			assertTrue(p.getItem(2).isDownloadable());
			assertEquals("Episode 1", p.getItem(3).title);
			assertEquals(base + "/ep1.mp3", p.getItem(3).uri);
		}
		finally
		{
			server.stop(0);
		}
	}

	private static void serve(HttpServer server, String path, String body)
	{
		server.createContext(path, exchange -> {
			// The exact byte length is sent, so the client reads a complete body.
			byte[] data = body.getBytes("UTF-8");
			exchange.sendResponseHeaders(HttpURLConnection.HTTP_OK, data.length);
			exchange.getResponseBody().write(data);
			exchange.close();
		});
	}
}
