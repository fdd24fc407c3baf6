/*
 * Runs each request on the IntentService worker thread. onHandleIntent reads the track, folder and
 * type extras, save opens the track's source and writes it into the media store, and the returned
 * entry becomes the default sound of that type. Any IOException or runtime failure along the way
 * leads to the ERROR broadcast instead of RINGTONE_SET, so a caller learns the outcome only from
 * the local broadcast.
 */
package com.velrovan.preikanankiri;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Locale;

/**
 * Makes a track the device's ringtone, notification sound or alarm sound: copies it to the
 * matching public folder (Ringtones, Notifications, Alarms), adds the copy to the media store and
 * sets it as the default of its type.
 * Answers with the local broadcast RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService
{
	/** the track (AudioItem) */
	public static final String AUDIO_ITEM = "com.velrovan.preikanankiri.SetRingtoneService.AUDIO_ITEM";
	/** the asset folder of the track's playlist (String, may be null) */
	public static final String AUDIO_FOLDER = "com.velrovan.preikanankiri.SetRingtoneService.AUDIO_FOLDER";
	/** RingtoneManager.TYPE_RINGTONE (1), TYPE_NOTIFICATION (2) or TYPE_ALARM (4) */
	public static final String RINGTONE_TYPE = "com.velrovan.preikanankiri.SetRingtoneService.RINGTONE_TYPE";

	public static final String RINGTONE_SET = "com.velrovan.preikanankiri.SetRingtoneService.RINGTONE_SET";
	public static final String ERROR = "com.velrovan.preikanankiri.SetRingtoneService.ERROR";

	public SetRingtoneService()
	{
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		// Starts as ERROR and turns into RINGTONE_SET only after the default is set, so every
		// failure path falls through to the error broadcast.
		String result = ERROR;
		try
		{
			final AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
			// A missing type gives 0, which folderOf rejects with IllegalArgumentException; the
			// catch below takes it as a RuntimeException.
			final int type = intent.getIntExtra(RINGTONE_TYPE, 0);
			RingtoneManager.setActualDefaultRingtoneUri(this, type,
				this.save(item, intent.getStringExtra(AUDIO_FOLDER), type));
			result = RINGTONE_SET;
		}
		catch (IOException | RuntimeException e)
		{
			// includes a SecurityException when the app may not write the system settings
			e.printStackTrace();
		}
		final Intent broadcast = new Intent(result);
		// Every category of an intent must be listed in a receiver's filter, so only receivers
		// whose filters also name the default category get this broadcast.
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}

	/**
	 * Maps a single RingtoneManager type to its public folder; any other value, including a sum of
	 * types such as 3, throws.
	 */
	private static String folderOf(int type)
	{
		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
				return Environment.DIRECTORY_RINGTONES;
			case RingtoneManager.TYPE_NOTIFICATION:
				return Environment.DIRECTORY_NOTIFICATIONS;
			case RingtoneManager.TYPE_ALARM:
				return Environment.DIRECTORY_ALARMS;
			default:
				throw new IllegalArgumentException("Unknown ringtone type: " + type);
		}
	}

	/**
	 * Copies the track, under its own file name, into the public folder of the type and adds it to
	 * the media store as a sound of that type.
	 *
	 * @return the track's media store entry
	 */
	private Uri save(AudioItem item, String assetFolder, int type) throws IOException
	{
		final String folder = folderOf(type);
		// The copy keeps the track's file name: a uri ending in /song.mp3 gives song.mp3, so
		// saving the same track again targets the same file.
		final String name = Uri.parse(item.uri).getLastPathSegment();
		final ContentValues values = new ContentValues();
		// Falls back to the file name when the track has no title.
		values.put(MediaStore.MediaColumns.TITLE, item.title != null ? item.title : name);
		// Takes the text after the last dot, lower-cased; with no dot, lastIndexOf gives -1, so
		// the whole name is used and the MIME lookup may then give null.
		final String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.US);
		values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension));
		values.put(MediaStore.Audio.AudioColumns.ARTIST, item.artist);
		// Exactly one of these three flags is true, the one that matches the type.
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
		final ContentResolver resolver = this.getContentResolver();
		final Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		// Opened before either branch so the finally below closes it whichever path the copy
		// takes.
		final InputStream in = this.open(item, assetFolder);
		try
		{
			// From Android 10 the public folders cannot be written by path, so the entry is
			// inserted first and the file is written through the uri it returns.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
			{
				// scoped storage: the media store makes the file, the app writes it
				values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, folder);
				final Uri uri = resolver.insert(table, values);
				if (uri == null)
				{
					throw new IOException("Media store did not add " + name);
				}
				try
				{
					// copy closes the output stream itself.
					copy(in, resolver.openOutputStream(uri));
				}
				catch (IOException e)
				{
					// Removes the half-written entry so that a failed copy leaves no broken sound
					// in the media store.
					resolver.delete(uri, null, null);
					throw e;
				}
				return uri;
			}
			final File directory = Environment.getExternalStoragePublicDirectory(folder);
			// mkdirs runs only if the folder is missing; a false result from both checks means the
			// copy has nowhere to go.
			if (!(directory.isDirectory() || directory.mkdirs()))
			{
				throw new IOException("No folder " + directory);
			}
			final File file = new File(directory, name);
			try
			{
				copy(in, new FileOutputStream(file));
			}
			catch (IOException e)
			{
				// Drops the partial file so that a failed copy is never added to the media store
				// below.
				file.delete();
				throw e;
			}
			final String path = file.getAbsolutePath();
			// On this path the media store finds the file by its path in DATA.
			values.put(MediaStore.MediaColumns.DATA, path);
			// an earlier copy of the same file is replaced, not listed twice
			resolver.delete(table, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
			final Uri uri = resolver.insert(table, values);
			if (uri == null)
			{
				throw new IOException("Media store did not add " + path);
			}
			return uri;
		}
		finally
		{
			in.close();
		}
	}

	private InputStream open(AudioItem item, String assetFolder) throws IOException
	{
		if (item.isAsset())
		{
			// asset tracks are relative to their playlist folder, as in the screens
			return this.getAssets().open(assetFolder != null && !"".equals(assetFolder)
				? assetFolder + "/" + item.uri : item.uri);
		}
		if (item.isDownloadable())
		{
			// A copy that AudioCacheService has downloaded comes before the download
			final AudioCacheMap cache = AudioCacheService.getCacheMap("audio_cache.dat");
			// getCacheMap may return null, and the track is then streamed from its URL as if it
			// were not cached.
			return cache != null && cache.isInCache(item.uri)
				? new FileInputStream(cache.getFilePath(item.uri)) : new URL(item.uri).openStream();
		}
		// Anything that is neither an asset nor downloadable is read as a local file path.
		return new FileInputStream(item.uri);
	}

	private static void copy(InputStream in, OutputStream out) throws IOException
	{
		try
		{
			// Moves 8192 chars at a time until read returns -1; the finally closes the output even
			// when a read or write fails, while the input is left for the caller to close.
			final byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) != -1)
			{
				out.write(buffer, 0, count);
			}
		}
		finally
		{
			out.close();
		}
	}
}
