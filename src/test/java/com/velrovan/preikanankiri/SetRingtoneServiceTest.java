/*
 * Runs SetRingtoneService under Robolectric and checks its two visible effects. The first is the
 * local broadcasts it sends (RINGTONE_SET or ERROR), which a receiver registered before each test
 * records in order. The second is the system default sound for the ringtone type, read back
 * through the content resolver to check the MediaStore folder and the first bytes. set builds the
 * intent with the extra keys written out as strings, calls onHandleIntent directly, then runs the
 * main looper so queued broadcasts arrive before any assertion. The tests cover a local file for
 * each of the three types, a download over HTTP and a missing asset.
 */
package com.velrovan.preikanankiri;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest
{
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Broadcast actions in the order they arrived. JUnit makes a new instance for each test, so
	 * index 0 is always the first broadcast of the current test.
	 */
	private final List<String> answers = new ArrayList<String>();

	@Before
	public void listen()
	{
		// The service sees mounted external storage whatever the shadow's default state is.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		IntentFilter filter = new IntentFilter(SetRingtoneService.RINGTONE_SET);
		filter.addAction(SetRingtoneService.ERROR);
		// Intents that carry CATEGORY_DEFAULT match too. An intent with no categories matches
		// either way.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// Only LocalBroadcastManager broadcasts reach this receiver, not global ones, and they are
		// delivered through the main looper.
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				answers.add(intent.getAction());
			}
		}, filter);
	}

	private void set(AudioItem item, String folder, int type)
	{
		// the extras as the screens put them
		Intent intent = new Intent(app, SetRingtoneService.class);
		// The keys are full literal strings, so these tests fail if the key strings the service
		// reads change.
		intent.putExtra("com.velrovan.preikanankiri.SetRingtoneService.AUDIO_ITEM", item);
		intent.putExtra("com.velrovan.preikanankiri.SetRingtoneService.AUDIO_FOLDER", folder);
		intent.putExtra("com.velrovan.preikanankiri.SetRingtoneService.RINGTONE_TYPE", type);
		// create() runs onCreate first. Calling onHandleIntent directly does all the work on the
		// test thread before set returns, including any download.
		Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
		// Delivers the local broadcasts the service queued on the main looper; without this,
		// answers would still be empty.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Maps a RingtoneManager type to its Settings.System key. Any type other than ringtone or
	 * notification falls through to ALARM_ALERT.
	 */
	private static String setting(int type)
	{
		return type == RingtoneManager.TYPE_RINGTONE ? Settings.System.RINGTONE
			: type == RingtoneManager.TYPE_NOTIFICATION ? Settings.System.NOTIFICATION_SOUND
			: Settings.System.ALARM_ALERT;
	}

	/** @return the bytes of the default sound of the type; asserts it sits in the folder */
	private byte[] defaultSound(int type, String folder) throws Exception
	{
		// If the setting was never written, getString gives null and Uri.parse throws, so the test
		// fails here.
		Uri uri = Uri.parse(Settings.System.getString(app.getContentResolver(), setting(type)));
		try (Cursor c = app.getContentResolver().query(uri,
			new String[]{MediaStore.MediaColumns.RELATIVE_PATH}, null, null, null))
		{
			assertTrue(c.moveToFirst());
			// RELATIVE_PATH carries a trailing slash, for example "Ringtones/". Removing it leaves
			// "Ringtones", which equals Environment.DIRECTORY_RINGTONES.
			assertEquals(folder, c.getString(0).replaceAll("/$", ""));
		}
		try (InputStream in = app.getContentResolver().openInputStream(uri))
		{
			byte[] data = new byte[16];
			// Makes a single read of at most 16 bytes. The 3-byte test file gives read = 3 and
			// returns {1, 2, 3}. An empty stream gives -1, which max turns into an empty array.
			return Arrays.copyOf(data, Math.max(0, in.read(data)));
		}
	}

	@Test
	public void eachTypeIsCopiedToItsFolderAndMadeTheDefault() throws Exception
	{
		File track = new File(app.getCacheDir(), "bell.ogg");
		Files.write(track.toPath(), new byte[]{1, 2, 3});
		String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS,
			Environment.DIRECTORY_ALARMS};
		int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
		// All three types are set in one test, so answers.get(i) is the broadcast of the i-th set
		// and each check reads only its own type's setting.
		for (int i = 0; i < 3; i++)
		{
			set(new AudioItem("Bell", null, track.getPath(), AudioItem.TrackType.FILE), null, types[i]);
			assertEquals(SetRingtoneService.RINGTONE_SET, answers.get(i));
			assertArrayEquals(new byte[]{1, 2, 3}, defaultSound(types[i], folders[i]));
		}
	}

	@Test
	public void remoteFileIsDownloaded() throws Exception
	{
		// Port 0 makes the system pick a free port. Backlog 0 means the system default.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/pod/ep1.mp3", exchange -> {
			// The declared length of 4 matches the four bytes written below.
			exchange.sendResponseHeaders(HttpURLConnection.HTTP_OK, 4);
			exchange.getResponseBody().write(new byte[]{9, 8, 7, 6});
			exchange.close();
		});
		server.start();
		try
		{
			String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/pod/ep1.mp3";
			set(new AudioItem("Episode", null, url, AudioItem.TrackType.REMOTE_FILE), null,
				RingtoneManager.TYPE_NOTIFICATION);
		}
		finally
		{
			// Stopping the server here is fine: set has already finished the download, because
			// onHandleIntent ran synchronously.
			server.stop(0);
		}
		assertEquals(SetRingtoneService.RINGTONE_SET, answers.get(0));
		assertArrayEquals(new byte[]{9, 8, 7, 6},
			defaultSound(RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS));
	}

	@Test
	public void missingAssetSendsError()
	{
		set(new AudioItem("Gone", null, "gone.mp3", AudioItem.TrackType.ASSET), "Audio1/list",
			RingtoneManager.TYPE_ALARM);
		assertEquals(SetRingtoneService.ERROR, answers.get(0));
		// After ERROR, the alarm setting stays unset.
		assertNull(Settings.System.getString(app.getContentResolver(), Settings.System.ALARM_ALERT));
	}
}
