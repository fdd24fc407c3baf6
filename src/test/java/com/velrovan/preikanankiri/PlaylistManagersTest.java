/*
 * Runs each section's playlist manager service through one fixed script: LOAD of a fresh, a stale,
 * a missing and a broken file, then EXPAND with save, SAVE, and CANCEL. Action and broadcast names
 * are built from the section id, which jobs takes from the class name. Replies arrive as local
 * broadcasts that collect in received, and expect takes them off in order. handle runs each
 * request on the test thread and then idles the main looper, so every broadcast is waiting before
 * the next check. The last stored status is read back from the manager's shared preferences.
 */
package com.velrovan.preikanankiri;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The eleven playlist managers, each through its own LOAD, EXPAND, SAVE and CANCEL intents. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagersTest
{
	/**
	 * Extra keys are the same for every manager; only action and broadcast names carry the
	 * section.
	 */
	private static final String EXTRA = "com.velrovan.preikanankiri.PlaylistManager.extra.";
	private static final String[] SECTIONS = {"356226", "356231", "356234", "356235", "356237", "356239",
		"356240", "356244", "356271", "356276", "356291"};

	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * Broadcasts in arrival order; expect removes from the front, and the script must end with it
	 * empty.
	 */
	private final List<Intent> received = new ArrayList<>();
	private IntentService service;
	/**
	 * Set by jobs before any intent is built, e.g.
	 * "com.velrovan.preikanankiri.Audio356226.PlaylistManager."; intent, expect and status all
	 * depend on it.
	 */
	private String prefix;

	@Test public void manager356226() throws Exception { jobs(Audio356226_PlaylistManager.class); }
	@Test public void manager356231() throws Exception { jobs(Audio356231_PlaylistManager.class); }
	@Test public void manager356234() throws Exception { jobs(Audio356234_PlaylistManager.class); }
	@Test public void manager356235() throws Exception { jobs(Audio356235_PlaylistManager.class); }
	@Test public void manager356237() throws Exception { jobs(Audio356237_PlaylistManager.class); }
	@Test public void manager356239() throws Exception { jobs(Audio356239_PlaylistManager.class); }
	@Test public void manager356240() throws Exception { jobs(Audio356240_PlaylistManager.class); }
	@Test public void manager356244() throws Exception { jobs(Audio356244_PlaylistManager.class); }
	@Test public void manager356271() throws Exception { jobs(Audio356271_PlaylistManager.class); }
	@Test public void manager356276() throws Exception { jobs(Audio356276_PlaylistManager.class); }
	@Test public void manager356291() throws Exception { jobs(Audio356291_PlaylistManager.class); }

	private void jobs(Class<? extends IntentService> type) throws Exception
	{
		// Takes the six characters after "Audio", e.g. "Audio356226_PlaylistManager" gives
		// "356226"; a class name of another shape would build the wrong prefix.
		String section = type.getSimpleName().substring(5, 11);
		prefix = "com.velrovan.preikanankiri.Audio" + section + ".PlaylistManager.";
		IntentFilter filter = new IntentFilter();
		for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"})
		{
			filter.addAction(prefix + "broadcast." + name);
		}
		// A filter only matches if it holds every category the intent carries, so broadcasts that
		// carry the default category still get through.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context c, Intent intent)
			{
				received.add(intent);
			}
		}, filter);
		// Only create() is run; requests reach onHandleIntent through handle, never through a
		// worker thread.
		service = Robolectric.buildService(type).create().get();

		// LOAD of a fresh saved file (default maximum age 24 h)
		Playlist saved = new Playlist.PlaylistExpander("Owner" + section, "Audio" + section + "/list")
			.addTracks(new String[] {"a.wav"}, new String[] {"A"}, new String[] {""}, new String[] {"asset"}).build();
		saved.description = "Description";
		saved.author = "Author";
		saved.info = "Info";
		saved.image = "Image";
		new Playlist.PlaylistLoader(saved).save(context, "saved.json");
		handle("LOAD", "saved.json");
		expect("PLAYLIST_LOADED", null, "Owner" + section);

		// a stale file and a missing one are not loaded
		new File(context.getFilesDir(), "saved.json").setLastModified(System.currentTimeMillis() - 2 * DateUtils.DAY_IN_MILLIS);
		handle("LOAD", "saved.json");
		expect("PLAYLIST_NOT_LOADED", PlaylistStatus.STALE, null);
		handle("LOAD", "missing.json");
		expect("PLAYLIST_NOT_LOADED", PlaylistStatus.NOT_FOUND, null);
		// content that is no playlist is a load error
		new java.io.FileOutputStream(new File(context.getFilesDir(), "bad.json")).close();
		handle("LOAD", "bad.json");
		expect("PLAYLIST_NOT_LOADED", PlaylistStatus.ERROR_LOADING, null);

		// EXPAND the loaded playlist from resource arrays, then save it; the player holding the
		// loaded playlist takes the expanded one
		AudioService audio = Robolectric.buildService(AudioService.class).create().get();
		audio.setPlaylist(saved);
		// Every manager is given section 356234's arrays, so all eleven runs expect the same
		// expanded tracks.
		Intent expand = intent("EXPAND", "expanded.json").putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true)
			.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio356234_track_files)
			.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio356234_track_titles)
			.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio356234_track_descriptions)
			.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio356234_track_types);
		handle(expand);
		expect("PLAYLIST_EXPANDED", null, "Owner" + section);
		// SAVE_AFTER_EXPANDING adds a second broadcast after PLAYLIST_EXPANDED, and SAVED becomes
		// the stored status.
		expect("PLAYLIST_SAVED", null, null);
		assertEquals(PlaylistStatus.SAVED, status());
		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		loader.load(context, "expanded.json");
		Playlist expanded = loader.getPlaylist(context);
		// the arrays' own tracks in order; the m3u's row gives way to its entries, if its server is reachable
		String[] titles = array("356234", "titles");
		for (int i = 0; i < 4; i++)
		{
			assertEquals(titles[i], expanded.getItem(i).title);
		}
		assertEquals(-1, expanded.indexOfUri("http://localhost:8000/playlist.m3u"));
		assertEquals(titles[3], audio.getPlaylist().getItem(3).title);
		audio.onDestroy();
		// Expansion keeps the saved playlist's title and its four text fields unchanged.
		assertEquals("Audio" + section + "/list", expanded.title);
		assertEquals("Description Author Info Image", expanded.description + " " + expanded.author + " "
			+ expanded.info + " " + expanded.image);

		// SAVE the current (expanded) playlist
		handle("SAVE", "again.json");
		expect("PLAYLIST_SAVED", null, null);
		assertTrue(new File(context.getFilesDir(), "again.json").length() > 0);

		// CANCEL marks every later request of this instance cancelled
		service.onStartCommand(intent("CANCEL", null), 0, 1);
		handle("LOAD", "again.json");
		expect("ERROR", PlaylistStatus.CANCELLED_LOADING, null);
		handle(expand);
		expect("ERROR", PlaylistStatus.CANCELLED_EXPANDING, null);
		// Nothing beyond the expected broadcasts may be left over.
		assertTrue(received.isEmpty());
		assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());
	}

	@Test
	public void everySectionShipsParallelTrackArraysAndItsAssets() throws Exception
	{
		// Within a section, the four arrays run in parallel, one entry per track.
		for (String section : SECTIONS)
		{
			String[] files = array(section, "files"), types = array(section, "types");
			assertEquals(files.length, array(section, "titles").length);
			assertEquals(files.length, array(section, "descriptions").length);
			assertEquals(files.length, types.length);
			for (int i = 0; i < files.length; i++)
			{
				if ("asset".equals(types[i]))
				{
					AssetFileDescriptor fd = context.getAssets().openFd("Audio" + section
						+ "/playlist_825754_495624_" + section + "/" + files[i]);
					assertTrue(fd.getLength() > 0);
					fd.close();
				}
			}
			// The section is the failure message, so a failing run names its section.
			assertTrue(section, Playlist.isExpandable(context, id(section, "types"), id(section, "files")));
		}
	}

	private String[] array(String section, String name)
	{
		// Loads a section's string array through id.
		return context.getResources().getStringArray(id(section, name));
	}

	private int id(String section, String name)
	{
		// Resource name Audio<section>_track_<name>, e.g. ("356226", "files") gives
		// Audio356226_track_files; getIdentifier returns 0 when it is missing, and loading id 0
		// fails the test.
		return context.getResources().getIdentifier("Audio" + section + "_track_" + name, "array", context.getPackageName());
	}

	private Intent intent(String action, String filename)
	{
		// For CANCEL the filename extra is null.
		return new Intent(prefix + "action." + action).putExtra(EXTRA + "FILENAME", filename);
	}

	private void handle(String action, String filename) throws Exception
	{
		handle(intent(action, filename));
	}

	private void handle(Intent intent) throws Exception
	{
		// onHandleIntent is protected, so it is reached by reflection and runs synchronously on
		// the test thread.
		Method onHandleIntent = service.getClass().getDeclaredMethod("onHandleIntent", Intent.class);
		onHandleIntent.setAccessible(true);
		onHandleIntent.invoke(service, intent);
		// LocalBroadcastManager delivers through the main looper, so it must be idled before
		// received holds the replies.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The next broadcast has this name and, where given, this status and playlist id. */
	private void expect(String broadcast, PlaylistStatus status, String playlistId)
	{
		// Fails with the broadcast's name when no reply arrived at all.
		assertFalse("no " + broadcast, received.isEmpty());
		Intent intent = received.remove(0);
		assertEquals(prefix + "broadcast." + broadcast, intent.getAction());
		if (status != null)
		{
			assertEquals(status.name(), intent.getStringExtra(EXTRA + "STATUS"));
		}
		if (playlistId != null)
		{
			assertEquals(playlistId, intent.getStringExtra(EXTRA + "PLAYLIST_ID"));
		}
	}

	private PlaylistStatus status()
	{
		// The preferences file is the prefix without its trailing dot; a missing STATUS gives
		// valueOf(null), which throws.
		return PlaylistStatus.valueOf(context.getSharedPreferences(prefix.substring(0, prefix.length() - 1),
			Context.MODE_PRIVATE).getString("STATUS", null));
	}
}
