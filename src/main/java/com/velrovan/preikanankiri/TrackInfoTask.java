/*
 * Base of the lookups. Its static helpers let each subclass read the four tags from a
 * MediaMetadataRetriever and release the retriever without handling its checked exception.
 */
package com.velrovan.preikanankiri;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * A track info lookup. The screens keep the running one (whatever its kind) to cancel it when the
 * progress dialog is cancelled or the screen is destroyed. Results are delivered on the UI thread;
 * a cancelled lookup delivers nothing.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result>
{
	/** Reads the tags of a track through a retriever whose data source is set; a missing tag is "". */
	static TrackInfo readTags(MediaMetadataRetriever retriever)
	{
		// Reads title, artist, album and year, each through tag, so none of them is null.
		return new TrackInfo(tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE),
			tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST),
			tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM),
			tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR));
	}

	static void release(MediaMetadataRetriever retriever)
	{
		try
		{
			// release is declared to throw IOException; it is logged and dropped so callers can
			// release in a finally block without their own handling.
			retriever.release();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	private static String tag(MediaMetadataRetriever retriever, int key)
	{
		final String value = retriever.extractMetadata(key);
		return value == null ? "" : value;
	}
}
