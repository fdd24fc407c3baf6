/*
 * Tests AssetInfoTask and FileInfoTask with Robolectric's ShadowMediaMetadataRetriever, which
 * returns only the metadata registered for a DataSource matching the source the task sets. Each
 * test therefore registers tags, or an exception, for exactly that path or that descriptor, offset
 * and length. finish waits for the background work, runs the main looper so the InfoCallback
 * fires, and asserts it was called. This matters because info stays null both when the callback
 * never ran and when it was given null.
 */
package com.velrovan.preikanankiri;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TagInfoTaskTest
{
	private TrackInfo info;
	private boolean called;

	private final InfoCallback callback = new InfoCallback()
	{
		@Override
		public void onTrackInfo(TrackInfo i)
		{
			info = i;
			called = true;
		}
	};

	private static void addTags(DataSource source)
	{
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Song");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
	}

	private void finish(TrackInfoTask<?, ?> task) throws Exception
	{
		task.get(20, TimeUnit.SECONDS);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(called);
	}

	@Test
	public void assetTagsAreRead() throws Exception
	{
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "a.mp3");
		// The empty file exists only so ParcelFileDescriptor.open succeeds. The tags come from the
		// shadow, not from the file's contents.
		new FileOutputStream(file).close();
		AssetFileDescriptor afd = new AssetFileDescriptor(
			ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, 10);
		// Offset 0 and length 10 must match those of the AssetFileDescriptor, or the shadow finds
		// no tags for the source the task sets.
		addTags(DataSource.toDataSource(afd.getFileDescriptor(), 0, 10));
		AssetInfoTask task = new AssetInfoTask(callback);
		task.execute(afd);
		finish(task);
		assertEquals("Song", info.title);
		assertEquals("Band", info.artist);
		// No album was registered. The test expects the task to give an empty string for it rather
		// than null.
		assertEquals("", info.album); // missing tag
		assertEquals("1999", info.year);
	}

	@Test
	public void fileTagsAreRead() throws Exception
	{
		// The shadow never reads this path, so no file has to exist there.
		addTags(DataSource.toDataSource("/sdcard/Music/b.mp3"));
		FileInfoTask task = new FileInfoTask(callback);
		task.execute("/sdcard/Music/b.mp3");
		finish(task);
		assertEquals("Song", info.title);
		assertEquals("Band", info.artist);
	}

	@Test
	public void unreadableFileGivesNull() throws Exception
	{
		// Makes setting this source throw. The task must still call back, with null rather than a
		// TrackInfo.
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("/sdcard/bad.mp3"),
			new IllegalArgumentException("not audio"));
		FileInfoTask task = new FileInfoTask(callback);
		task.execute("/sdcard/bad.mp3");
		finish(task);
		assertNull(info);
	}
}
