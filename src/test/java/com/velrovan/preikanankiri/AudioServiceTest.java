/*
 * Tests AudioService by delivering commands as intents, with Robolectric's ShadowMediaPlayer in
 * place of real playback. Each created player is recorded. Every source reports DURATION as its
 * length, so advancing the clock by that much finishes a track. setUp binds the service as a
 * screen does and hands it a three-track playlist. Each test then drives it through send() and
 * reads the local broadcasts the receiver collected.
 */
package com.velrovan.preikanankiri;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest
{
	/**
	 * Prefixes for command actions, extras and the service's broadcasts.
	 */
	private static final String ACTION = "com.velrovan.preikanankiri.audio.action.";
	private static final String EXTRA = "com.velrovan.preikanankiri.extra.";
	private static final String BROADCAST = "com.velrovan.preikanankiri.broadcast.";
	/**
	 * Its preparation delay is -1, so it never finishes preparing by itself. The test raises the
	 * error.
	 */
	private static final String FAILING = "/music/broken.mp3";
	/**
	 * Length of every track in ms. complete() advances the clock by exactly this.
	 */
	private static final int DURATION = 1000;
	// the playlist's id: the class name of the screen the notification opens
	private static final String SCREEN = "com.velrovan.preikanankiri.Audio1";

	private final Application app = RuntimeEnvironment.getApplication();
	private final List<Intent> broadcasts = new ArrayList<Intent>();
	/**
	 * In creation order. The assertions read only the first, so every track is expected to play on
	 * that one player.
	 */
	private final List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
	// the now-playing text when Preparing arrived
	private final List<String> textsOnPreparing = new ArrayList<String>();
	/**
	 * Captures the now-playing text at the moment Preparing is announced, showing it already names
	 * the new track.
	 */
	private final BroadcastReceiver receiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			broadcasts.add(intent);
			if ("Preparing".equals(intent.getStringExtra(EXTRA + "STATE")))
			{
				textsOnPreparing.add(service.getNowPlayingText());
			}
		}
	};
	private ServiceController<AudioService> controller;
	private AudioService service;
	private Playlist playlist;
	/**
	 * Raised on every command, so each one gets a new start id.
	 */
	private int startId;

	/**
	 * Titles are "Track 0", "Track 1" and so on, and also fill the third array. Uris starting with
	 * http become live_stream, all others file.
	 */
	private static Playlist playlist(String id, String... uris)
	{
		final String[] titles = new String[uris.length];
		final String[] types = new String[uris.length];
		for (int i = 0; i < uris.length; i++)
		{
			titles[i] = "Track " + i;
			types[i] = uris[i].startsWith("http") ? "live_stream" : "file";
		}
		return new Playlist.PlaylistExpander(id, "Audio1/list").addTracks(uris, titles, titles, types).build();
	}

	@Before
	public void setUp()
	{
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(DURATION,
			source.equals(DataSource.toDataSource(FAILING)) ? -1 : 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		final IntentFilter filter = new IntentFilter(BROADCAST + "STATE_CHANGED");
		for (String action : new String[] {"NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "ERROR"})
		{
			filter.addAction(BROADCAST + action);
		}
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
		// As a screen does: bind with START, then hand over the playlist
		final Intent start = new Intent(ACTION + "START", null, app, AudioService.class).putExtra(EXTRA + "PLAYER_TYPE", 0);
		controller = Robolectric.buildService(AudioService.class, start).create();
		// Reaches the service instance through the ServiceBinder returned on bind, so tests can
		// call it directly.
		service = (AudioService) ((ServiceBinder) controller.get().onBind(start)).serviceRef.get();
		playlist = playlist(SCREEN, "/music/a.mp3", "/music/b.mp3", "/music/c.mp3");
		service.setPlaylist(playlist);
	}

	@After
	public void tearDown()
	{
		LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
		controller.destroy();
	}

	private void send(String action, Intent extras)
	{
		final Intent intent = new Intent(ACTION + action, null, app, AudioService.class);
		if (extras != null)
		{
			intent.putExtras(extras);
		}
		controller.withIntent(intent).startCommand(0, ++startId);
		// Idling after every command delivers the posted broadcasts before the test asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void play(int index)
	{
		send("PLAY", new Intent().putExtra(EXTRA + "TRACK_INDEX", index));
	}

	/**
	 * The STATE values of all broadcasts, in order.
	 */
	private List<String> states()
	{
		final List<String> states = new ArrayList<String>();
		for (Intent intent : broadcasts)
		{
			if (intent.hasExtra(EXTRA + "STATE"))
			{
				states.add(intent.getStringExtra(EXTRA + "STATE"));
			}
		}
		return states;
	}

	private int count(String action)
	{
		int count = 0;
		for (Intent intent : broadcasts)
		{
			count += (BROADCAST + action).equals(intent.getAction()) ? 1 : 0;
		}
		return count;
	}

	private void assertPlays(String uri)
	{
		// Compares against DataSource.toDataSource(uri), the form the shadow player records.
		assertEquals(DataSource.toDataSource(uri), players.get(0).getDataSource());
		assertTrue(players.get(0).isReallyPlaying());
		assertEquals(AudioService.PlaybackState.Playing, service.getState());
	}

	private void complete()
	{
		// Advancing the clock by the full length makes the shadow player complete the track.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(DURATION));
	}

	@Test
	public void playStartsTheGivenTrackInTheForeground()
	{
		assertTrue(broadcasts.isEmpty()); // handing over the playlist starts nothing
		play(1);
		// Index 1 of a, b, c is b.
		assertPlays("/music/b.mp3");
		assertEquals(1, playlist.getCurrentIndex());
		assertEquals(java.util.Arrays.asList("Preparing", "Playing"), states());
		assertEquals(java.util.Arrays.asList("Track 1"), textsOnPreparing);
		// Exactly one track change for one play.
		assertEquals(1, count("TRACK_CHANGED"));
		assertEquals(DURATION, service.getDuration());
		final Notification notification = shadowOf(service).getLastForegroundNotification();
		// The notification reopens the screen the playlist id names and marks the launch as coming
		// from the notification.
		final Intent screen = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(SCREEN, screen.getComponent().getClassName());
		assertTrue(screen.getBooleanExtra("fromNotification", false));
	}

	@Test
	public void pauseAndPlayResumeTheSameTrack()
	{
		play(0);
		send("PAUSE", null);
		assertTrue(service.isPaused());
		assertFalse(players.get(0).isReallyPlaying());
		// Pausing also leaves the foreground.
		assertTrue(shadowOf(service).isForegroundStopped());
		play(playlist.getCurrentIndex()); // the Play button
		assertPlays("/music/a.mp3");
		assertEquals(java.util.Arrays.asList("Preparing", "Playing", "Paused", "Playing"), states());
	}

	@Test
	public void stopEndsPlaybackAndTheForeground()
	{
		play(0);
		send("STOP", null);
		assertTrue(service.isStopped());
		assertFalse(service.hasTrack());
		// After a stop, both position and duration read -1.
		assertEquals(-1, service.getPosition());
		assertEquals(-1, service.getDuration());
		assertFalse(players.get(0).isReallyPlaying());
		assertTrue(shadowOf(service).isForegroundStopped());
		assertTrue(shadowOf(service).isStoppedBySelf());
	}

	@Test
	public void nextAndPreviousFollowTheRepeatMode()
	{
		play(2);
		send("NEXT", null); // OFF: no track after the last
		// Still 1: the NEXT at the last track started nothing.
		assertEquals(1, count("TRACK_CHANGED"));
		send("PREVIOUS", null);
		assertPlays("/music/b.mp3");
		service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK); // a manual next still moves on
		send("NEXT", null);
		assertPlays("/music/c.mp3");
		// ALL_TRACKS wraps both ways: from c, next gives a, and from a, previous gives c.
		service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		send("NEXT", null);
		assertPlays("/music/a.mp3");
		send("PREVIOUS", null);
		assertPlays("/music/c.mp3");
	}

	@Test
	public void completionAdvancesByTheRepeatMode()
	{
		play(1);
		complete();
		// Under OFF, completion of b moves on to c.
		assertPlays("/music/c.mp3");
		service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
		complete();
		assertPlays("/music/c.mp3");
		// b, then c, then c again: replaying under ONE_TRACK counts as a track change too.
		assertEquals(3, count("TRACK_CHANGED"));
		service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		complete();
		assertPlays("/music/a.mp3");
		service.setRepeatMode(Playlist.RepeatMode.OFF);
		play(2);
		complete();
		// Under OFF, completing the last track stops the service.
		assertTrue(service.isStopped());
	}

	@Test
	public void aFileThatFailsToPrepareIsReportedAtOnce()
	{
		service.setPlaylist(playlist("other", FAILING));
		play(0);
		players.get(0).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(service.isStopped());
		assertEquals(1, count("ERROR"));
		// The last broadcast's error text names the track by its title.
		assertTrue(broadcasts.get(broadcasts.size() - 1).getStringExtra(EXTRA + "ERROR_MESSAGE").contains("Track 0"));
	}

	@Test
	public void aFailingStreamIsPreparedAgainBeforeTheError()
	{
		// No source ever finishes preparing, so each error starts a new preparation.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(DURATION, -1));
		service.setPlaylist(playlist("other", "http://localhost:8000/live"));
		play(0);
		// Each of the first MAX_RETRIES errors leaves the player preparing again and sends no
		// ERROR broadcast. Only the next error is reported.
		for (int i = 0; i < AudioService.MAX_RETRIES; i++)
		{
			players.get(0).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(ShadowMediaPlayer.State.PREPARING, players.get(0).getState());
		}
		assertEquals(0, count("ERROR"));
		players.get(0).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, count("ERROR"));
		assertTrue(service.isStopped());
	}

	@Test
	public void aDownloadedCopyIsPlayedInsteadOfTheRemoteFile()
	{
		final AudioCacheMap cache = new AudioCacheMap(null);
		cache.setPath("http://localhost:8000/a.mp3", "/cache/a.mp3");
		cache.setCompleted("http://localhost:8000/a.mp3", true);
		// A completed download of the remote uri, registered where the service looks it up.
		AudioCacheService.registerCacheMap("audio_cache.dat", cache);
		service.setPlaylist(playlist("other", "http://localhost:8000/a.mp3"));
		play(0);
		// Unregistered at once. The player already holds the local path, which assertPlays checks.
		AudioCacheService.registerCacheMap("audio_cache.dat", null);
		assertPlays("/cache/a.mp3");
		assertFalse(service.isStreaming());
	}

	@Test
	public void seekReportsTheNewPosition()
	{
		play(0);
		send("PAUSE", null); // a paused player keeps the exact position
		service.seekTo(400);
		shadowOf(Looper.getMainLooper()).idle();
		// The seek's result is the last broadcast.
		final Intent position = broadcasts.get(broadcasts.size() - 1);
		assertEquals(BROADCAST + "POSITION_CHANGED", position.getAction());
		assertEquals(400, position.getIntExtra(EXTRA + "SEEK_POSITION", 0));
		assertEquals(400, service.getPosition());
	}

	@Test
	public void downloadThenPlayLoadsAPlaylistTheServiceDoesNotHold()
	{
		service.setPlaylist(null);
		final Intent load = new Intent("com.velrovan.preikanankiri.Audio1.PlaylistManager.action.LOAD")
			.setClassName(app, "com.velrovan.preikanankiri.Audio1_PlaylistManager");
		// Index 2 would be c, but b plays, so a title match takes precedence over the index when
		// the playlist is loaded.
		send("PLAY", new Intent().putExtra(EXTRA + "TRACK_INDEX", 2)
			.putExtra(EXTRA + "PLAYLIST_ID", SCREEN)
			.putExtra(EXTRA + "PLAYLIST_MANAGER_PREFIX", "com.velrovan.preikanankiri.Audio1.PlaylistManager.")
			.putExtra(EXTRA + "TITLE", "Track 1") // the list changed: the track is found by its title
			.putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, load, PendingIntent.FLAG_IMMUTABLE)));
		// With no playlist held, PLAY fires the load PendingIntent and stays stopped until the
		// playlist arrives.
		assertEquals(load.getAction(), shadowOf(app).getNextStartedService().getAction());
		assertTrue(service.isStopped());
		AudioService.onPlaylistLoaded(playlist); // as the manager does once loaded
		shadowOf(Looper.getMainLooper()).idle();
		assertSame(playlist, service.getPlaylist());
		assertPlays("/music/b.mp3");
	}

	@Test
	public void aFreshCopyOfThePlayingPlaylistKeepsItsPlace()
	{
		play(1);
		// Same id as the playing list. b moves from index 1 to index 2.
		final Playlist copy = playlist(SCREEN, "/music/new.mp3", "/music/a.mp3", "/music/b.mp3");
		AudioService.onPlaylistLoaded(copy);
		// A playlist with another id is left aside, so copy stays the service's playlist.
		AudioService.onPlaylistExpanded(playlist("other", "/music/x.mp3"));
		shadowOf(Looper.getMainLooper()).idle();
		assertSame(copy, service.getPlaylist());
		// The current index follows the playing track, b, to its new place.
		assertEquals(2, copy.getCurrentIndex());
		assertPlays("/music/b.mp3");
	}

	@Test
	public void timeIsShownAsMinutesAndSeconds()
	{
		assertEquals("0:00", TimeFormatter.format(0));
		// 65999 ms is 65 s after truncation, 1 minute 5 seconds. The next line shows minutes go
		// past 60 instead of turning into hours.
		assertEquals("1:05", TimeFormatter.format(65999));
		assertEquals("61:00", TimeFormatter.format(3660000));
	}
}
