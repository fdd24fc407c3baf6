/*
 * Runs one status lookup per execute. doInBackground keeps the stream URL, fetches the status page
 * from the same host and port, and parses it into a StreamMetadata, or null. onPostExecute then
 * hands the result, or the remembered URL, to the callback on the UI thread. A network failure and
 * a page that is not a status page both end in failed.
 */
package com.velrovan.preikanankiri;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Looks up a live stream's metadata on the SHOUTcast status page of its server,
 * http://host:port/7.html, whose body is "currentlisteners,streamstatus,peaklisteners,
 * maxlisteners,uniquelisteners,bitrate,songtitle" (the song title may hold commas).
 * Param: the stream URL.
 */
public class StreamInfoTask extends TrackInfoTask<String, StreamMetadata>
{
	public interface Callback
	{
		/** The status page was read. */
		void onMetadata(StreamMetadata metadata);

		/**
		 * The stream's server gave no usable status page (none, not one, or not reachable).
		 *
		 * @param url the stream URL that was looked up, for the screen to remember and not ask
		 *        again
		 */
		void failed(String url);
	}

	/**
	 * Takes the text between the body tags; DOTALL lets the match span lines, and the lazy group
	 * stops at the first closing tag.
	 */
	private static final Pattern BODY = Pattern.compile("<body[^>]*>(.*?)</body>",
		Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	// The page is a few dozen bytes; a server that sends more is sending something else (its
	// stream).
	private static final int MAX_PAGE_CHARS = 8192;
	private static final int TIMEOUT_MILLIS = 15000;

	private final Callback callback;
	/**
	 * Set in doInBackground and read in onPostExecute, so failed can report which stream was asked
	 * about.
	 */
	private String url;

	public StreamInfoTask(Callback callback)
	{
		this.callback = callback;
	}

	@Override
	protected StreamMetadata doInBackground(String... params)
	{
		this.url = params[0];
		try
		{
			return parse(read(new URL(new URL(this.url), "/7.html")));
		}
		catch (IOException e)
		{
			e.printStackTrace();
			return null;
		}
	}

	@Override
	protected void onPostExecute(StreamMetadata metadata)
	{
		if (metadata != null)
		{
			this.callback.onMetadata(metadata);
		}
		else
		{
			// Reached both when parse returns null and when the fetch threw an IOException.
			this.callback.failed(this.url);
		}
	}

	private static String read(URL address) throws IOException
	{
		final HttpURLConnection connection = (HttpURLConnection) address.openConnection();
		try
		{
			connection.setConnectTimeout(TIMEOUT_MILLIS);
			connection.setReadTimeout(TIMEOUT_MILLIS);
			// A SHOUTcast server gives its status pages to browsers only; other clients get the
			// stream.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			final Reader in = new InputStreamReader(connection.getInputStream(), "UTF-8");
			try
			{
				final StringBuilder page = new StringBuilder();
				final char[] buffer = new char[1024];
				int count;
				// The limit is checked before each read, so the page can run past MAX_PAGE_CHARS
				// by up to 1023 chars before reading stops.
				while (page.length() < MAX_PAGE_CHARS && (count = in.read(buffer)) != -1)
				{
					page.append(buffer, 0, count);
				}
				return page.toString();
			}
			finally
			{
				in.close();
			}
		}
		finally
		{
			// Runs after the reader is closed, and also when reading fails.
			connection.disconnect();
		}
	}

	/** @return the page's values, or null if the page is not a status page */
	private static StreamMetadata parse(String page)
	{
		final Matcher body = BODY.matcher(page);
		// Without a body tag the whole page is used; tags are then stripped, so
		// <body>1,1,3,100,2,128,Song</body> gives 1,1,3,100,2,128,Song.
		final String text = (body.find() ? body.group(1) : page).replaceAll("<[^>]*>", "").trim();
		// The limit of 7 keeps every comma after the sixth inside the title: 12,1,40,500,30,128,A,
		// B gives the title A, B.
		final String[] values = text.split(",", 7);
		if (values.length < 7)
		{
			return null;
		}
		try
		{
			// A value in any of the first six fields that is not a number makes the page count as
			// not a status page.
			return new StreamMetadata(Integer.parseInt(values[0].trim()), Integer.parseInt(values[1].trim()),
				Integer.parseInt(values[2].trim()), Integer.parseInt(values[3].trim()),
				Integer.parseInt(values[4].trim()), Integer.parseInt(values[5].trim()), values[6].trim());
		}
		catch (NumberFormatException e)
		{
			return null;
		}
	}
}
