/*
 * Reads a track's tags on a background thread with MediaMetadataRetriever and hands them, or null
 * on any runtime failure, to the callback on the main thread. The retriever is released in every
 * case.
 */
package com.velrovan.preikanankiri;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a track that is not an asset: a file on the device (its path) or a remote
 * file (its http or https URL).
 */
public class FileInfoTask extends TrackInfoTask<String, TrackInfo>
{
	private final InfoCallback callback;

	public FileInfoTask(InfoCallback callback)
	{
		this.callback = callback;
	}

	@Override
	protected TrackInfo doInBackground(String... params)
	{
		final String uri = params[0];
		final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try
		{
			// URLs use the overload that takes request headers, given an empty map here; any other
			// string is read as a file path.
			if (uri.startsWith("http://") || uri.startsWith("https://"))
			{
				retriever.setDataSource(uri, new HashMap<String, String>());
			}
			else
			{
				retriever.setDataSource(uri);
			}
			return readTags(retriever);
		}
		catch (RuntimeException e)
		{
			// missing, unreachable or not an audio file
			e.printStackTrace();
			return null;
		}
		finally
		{
			release(retriever);
		}
	}

	@Override
	protected void onPostExecute(TrackInfo info)
	{
		this.callback.onTrackInfo(info);
	}
}
