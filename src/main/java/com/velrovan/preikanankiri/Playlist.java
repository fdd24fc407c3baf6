/*
 * Keeps an ordered list of AudioItems with a current index and derives a play order from it. In
 * SEQUENTIAL mode a position and a track index are the same. In SHUFFLE mode the order array maps
 * positions to track indexes and is rebuilt whenever its length no longer matches the list.
 * advance and previous walk that order and use the repeat mode at the ends. PlaylistExpander
 * gathers tracks from resource arrays or fetched m3u, pls and RSS files and builds the playlist.
 * PlaylistLoader writes it to, and reads it back from, a JSON file through toJson and fromJson.
 */
package com.velrovan.preikanankiri;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;

/**
 * A list of tracks with a current index, a repeat mode and a shuffle mode (with its own play
 * order). Playlists are made by a {@link PlaylistExpander} and saved and loaded as JSON by a
 * {@link PlaylistLoader}.
 */
public class Playlist
{
	/**
	 * At the ends of the list, advance and previous stop with OFF and wrap with ALL_TRACKS.
	 * ONE_TRACK replays the current track when it completes.
	 */
	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	/** Why the player moves on: a user's request, or the end of the current track. */
	public enum AdvanceReason { MANUAL, COMPLETED }

	public enum PlaylistSource { AUTOMATIC }

	/** Same id = same logical playlist (the owner activity's class name). */
	public final String id;
	public final String title;
	/** Asset folder of the asset tracks, e.g. "Audio356226/playlist_825754_495624_356226". */
	public String folder;
	public String description;
	public String author;
	public String info;
	public String image;
	public PlaylistSource source = PlaylistSource.AUTOMATIC;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	/**
	 * Not written by toJson, so a loaded playlist starts as Stopped.
	 */
	public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

	/**
	 * Filled only by PlaylistExpander.build and fromJson; no method here adds or removes tracks.
	 */
	private final List<AudioItem> items = new ArrayList<AudioItem>();
	/**
	 * -1 means no current track. setCurrentIndex stores any value, and getItem and position treat
	 * an out-of-range one as no track.
	 */
	private int currentIndex = -1;
	// Play order in SHUFFLE mode (track indexes); null until shuffled
	private int[] order;

	Playlist(String id, String title)
	{
		this.id = id;
		this.title = title;
	}

	public int size()
	{
		return this.items.size();
	}

	/** @return the track at index, or null for an index out of range */
	public AudioItem getItem(int index)
	{
		return this.isValidIndex(index) ? this.items.get(index) : null;
	}

	public AudioItem getCurrentItem()
	{
		return this.getItem(this.currentIndex);
	}

	/** @return the uri of the track at index (its cache key), or null for a bad index */
	public String getUri(int index)
	{
		final AudioItem item = this.getItem(index);
		return item == null ? null : item.uri;
	}

	public int getCurrentIndex()
	{
		return this.currentIndex;
	}

	public void setCurrentIndex(int index)
	{
		this.currentIndex = index;
	}

	public boolean isValidIndex(int index)
	{
		return index >= 0 && index < this.items.size();
	}

	public boolean isCurrentIndex(int index)
	{
		// -1 never counts as current, even when currentIndex is -1.
		return index != -1 && index == this.currentIndex;
	}

	public int indexOf(AudioItem item)
	{
		for (int i = 0; i < this.items.size(); i++)
		{
			// Matches by AudioItem.isSameAs rather than by reference, and the first match wins.
			if (this.items.get(i).isSameAs(item))
			{
				return i;
			}
		}
		return -1;
	}

	public int indexOfUri(String uri)
	{
		// A null uri matches nothing, not even a track whose uri is null.
		if (uri != null)
		{
			for (int i = 0; i < this.items.size(); i++)
			{
				if (uri.equals(this.items.get(i).uri))
				{
					return i;
				}
			}
		}
		return -1;
	}

	/** Same logical playlist (same id), possibly another copy or version; false for null. */
	public boolean isSamePlaylist(Playlist other)
	{
		// Two null ids count as the same playlist.
		return other != null && (this.id == null ? other.id == null : this.id.equals(other.id));
	}

	/** The very same instance. */
	public boolean matches(Object other)
	{
		return this == other;
	}

	/**
	 * Called before matches() and isSamePlaylist(). Both compare only the id and the instance,
	 * which need no preparing, so there is nothing to do.
	 */
	public static void prepareComparison()
	{
	}

	/** New random play order for SHUFFLE mode; the current track comes first. */
	public void shuffle()
	{
		final List<Integer> indexes = new ArrayList<Integer>();
		for (int i = 0; i < this.items.size(); i++)
		{
			indexes.add(i);
		}
		// Shuffles every index, then moves the current one to the front. With 4 tracks and current
		// 2, [3,2,0,1] becomes [2,3,0,1].
		Collections.shuffle(indexes);
		if (this.isValidIndex(this.currentIndex))
		{
			// Integer.valueOf makes remove drop that value rather than the element at that
			// position.
			indexes.remove(Integer.valueOf(this.currentIndex));
			indexes.add(0, this.currentIndex);
		}
		this.order = new int[indexes.size()];
		for (int i = 0; i < this.order.length; i++)
		{
			this.order[i] = indexes.get(i);
		}
	}

	/** true if both have the same shuffle order (so one of them need not be shuffled again) */
	public boolean hasSameOrder(Playlist other)
	{
		// Arrays.equals treats two null orders as equal, so two lists that were never shuffled
		// match.
		return other != null && java.util.Arrays.equals(this.order, other.order);
	}

	/**
	 * Moves to the next track in play order. On COMPLETED with ONE_TRACK the current track stays;
	 * past the end the list wraps with ALL_TRACKS and stops otherwise.
	 *
	 * @return false if there is no next track (the index is unchanged)
	 */
	public boolean advance(AdvanceReason reason)
	{
		final int count = this.items.size();
		if (count == 0)
		{
			return false;
		}
		// Repeat-one applies only on completion, so a MANUAL skip still moves on.
		if (reason == AdvanceReason.COMPLETED && this.repeatMode == RepeatMode.ONE_TRACK
			&& this.isValidIndex(this.currentIndex))
		{
			return true;
		}
		// position() is -1 when there is no current track, so the move goes to position 0.
		int position = this.position() + 1;
		// With 5 tracks at position 4 this gives 5, which wraps to 0 under ALL_TRACKS and
		// otherwise returns false.
		if (position >= count)
		{
			if (this.repeatMode != RepeatMode.ALL_TRACKS)
			{
				return false;
			}
			position = 0;
		}
		// Maps the play-order position back to a track index, through the shuffle order when there
		// is one.
		this.currentIndex = this.trackAt(position);
		return true;
	}

	/**
	 * Moves to the previous track in play order; from the first it wraps with ALL_TRACKS.
	 *
	 * @return false if there is no previous track (the index is unchanged)
	 */
	public boolean previous()
	{
		final int count = this.items.size();
		if (count == 0)
		{
			return false;
		}
		int position = this.position();
		// With no current track, the first track in play order is chosen.
		if (position == -1)
		{
			position = 0;
		}
		else if (position > 0)
		{
			position--;
		}
		else if (this.repeatMode == RepeatMode.ALL_TRACKS)
		{
			position = count - 1;
		}
		else
		{
			return false;
		}
		this.currentIndex = this.trackAt(position);
		return true;
	}

	// position of the current track in play order, -1 if none
	private int position()
	{
		if (!this.isValidIndex(this.currentIndex))
		{
			return -1;
		}
		if (this.shuffleMode != ShuffleMode.SHUFFLE)
		{
			return this.currentIndex;
		}
		// The order may be rebuilt here if the track count changed. Since shuffle puts the current
		// track first, the result is then 0.
		this.ensureOrder();
		for (int i = 0; i < this.order.length; i++)
		{
			if (this.order[i] == this.currentIndex)
			{
				return i;
			}
		}
		// Reached only when order does not contain the current index.
		return -1;
	}

	private int trackAt(int position)
	{
		if (this.shuffleMode != ShuffleMode.SHUFFLE)
		{
			return position;
		}
		this.ensureOrder();
		// position must be below order.length. Callers pass 0 to count-1, and ensureOrder makes
		// the two lengths equal.
		return this.order[position];
	}

	private void ensureOrder()
	{
		// A missing order, or one sized for another track count, is replaced by a new shuffle. An
		// order of the right length is kept as is, even if mode changes.
		if (this.order == null || this.order.length != this.items.size())
		{
			this.shuffle();
		}
	}

	/**
	 * @return true if a track type of the resource arrays is a remote playlist or podcast, so
	 * the list must be expanded by a playlist manager
	 */
	public static boolean isExpandable(Context context, int typesResId, int filesResId)
	{
		final Resources resources = context.getResources();
		final String[] types = resources.getStringArray(typesResId);
		final String[] files = resources.getStringArray(filesResId);
		// Only indexes present in both arrays are checked; extra entries in the longer array are
		// ignored.
		for (int i = 0; i < files.length && i < types.length; i++)
		{
			if (AudioItem.TrackType.fromCode(types[i]).isExpandable())
			{
				return true;
			}
		}
		return false;
	}

	JSONObject toJson() throws JSONException
	{
		final JSONObject json = new JSONObject();
		json.put("id", this.id);
		json.put("title", this.title);
		json.put("folder", this.folder);
		json.put("description", this.description);
		json.put("author", this.author);
		json.put("info", this.info);
		json.put("image", this.image);
		// JSONObject.put with a null value removes the key, so null fields are left out of the
		// file and string() reads them back as null.
		json.put("source", this.source == null ? null : this.source.name());
		json.put("shuffleMode", this.shuffleMode.name());
		json.put("repeatMode", this.repeatMode.name());
		// currentIndex is saved as is, -1 included, while order is written only once it exists.
		json.put("currentIndex", this.currentIndex);
		if (this.order != null)
		{
			final JSONArray order = new JSONArray();
			for (int index : this.order)
			{
				order.put(index);
			}
			json.put("order", order);
		}
		final JSONArray items = new JSONArray();
		for (AudioItem item : this.items)
		{
			final JSONObject entry = new JSONObject();
			entry.put("title", item.title);
			entry.put("description", item.description);
			entry.put("artist", item.artist);
			entry.put("album", item.album);
			entry.put("year", item.year);
			entry.put("uri", item.uri);
			// The type is stored by its code and read back with TrackType.fromCode.
			entry.put("type", item.type.code);
			items.put(entry);
		}
		json.put("items", items);
		return json;
	}

	static Playlist fromJson(JSONObject json) throws JSONException
	{
		// Missing modes or items throw JSONException. An unknown enum name throws
		// IllegalArgumentException, and PlaylistLoader treats both as failure.
		final Playlist playlist = new Playlist(string(json, "id"), string(json, "title"));
		playlist.folder = string(json, "folder");
		playlist.description = string(json, "description");
		playlist.author = string(json, "author");
		playlist.info = string(json, "info");
		playlist.image = string(json, "image");
		final String source = string(json, "source");
		playlist.source = source == null ? null : PlaylistSource.valueOf(source);
		playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
		playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
		final JSONArray items = json.getJSONArray("items");
		for (int i = 0; i < items.length(); i++)
		{
			final JSONObject entry = items.getJSONObject(i);
			final AudioItem item = new AudioItem(string(entry, "title"), string(entry, "description"),
				string(entry, "uri"), AudioItem.TrackType.fromCode(entry.getString("type")));
			item.artist = string(entry, "artist");
			item.album = string(entry, "album");
			item.year = string(entry, "year");
			playlist.items.add(item);
		}
		// Restored without a range check; readers treat an invalid value as no current track.
		playlist.currentIndex = json.getInt("currentIndex");
		final JSONArray order = json.optJSONArray("order");
		// An order whose length differs from the track count is dropped, and ensureOrder makes a
		// new one when SHUFFLE needs it.
		if (order != null && order.length() == playlist.items.size())
		{
			playlist.order = new int[order.length()];
			for (int i = 0; i < order.length(); i++)
			{
				playlist.order[i] = order.getInt(i);
			}
		}
		return playlist;
	}

	private static String string(JSONObject json, String key) throws JSONException
	{
		// An absent key and a JSON null both read as Java null.
		return json.isNull(key) ? null : json.getString(key);
	}

	private static String readText(InputStream in) throws IOException
	{
		try
		{
			final ByteArrayOutputStream out = new ByteArrayOutputStream();
			final byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) != -1)
			{
				out.write(buffer, 0, count);
			}
			// The bytes are collected first and decoded as UTF-8 in one piece, so a character
			// split across buffers is decoded correctly. The stream is closed even when a read
			// fails.
			return out.toString("UTF-8");
		}
		finally
		{
			in.close();
		}
	}

	/**
	 * Makes a playlist. In an activity: new PlaylistExpander(this), set path, source, modes and
	 * id, optionally loadFromResources(...), then build(). In a playlist manager (worker thread):
	 * new PlaylistExpander(id, title), copy the metadata, addTracks(...) fetches and expands the
	 * remote playlists and podcast feeds, then build(). cancel() may come from another thread.
	 */
	public static class PlaylistExpander
	{
		/** id of the playlist: the owner activity's class name */
		public String id;
		/** asset folder and title of the playlist */
		public String path;
		public PlaylistSource source = PlaylistSource.AUTOMATIC;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public String description;
		public String author;
		public String info;
		public String image;

		private final List<AudioItem> items = new ArrayList<AudioItem>();
		/**
		 * These are volatile because cancel() and the state queries may run on other threads while
		 * addTracks runs.
		 */
		private volatile boolean started;
		private volatile boolean running;
		private volatile boolean cancelled;
		private volatile boolean failed;
		private volatile HttpURLConnection connection;

		/** The id defaults to the context's class name. */
		public PlaylistExpander(Context context)
		{
			this.id = context.getClass().getName();
		}

		/** @param name the title of the playlist being expanded, which is also its path */
		public PlaylistExpander(String id, String name)
		{
			this.id = id;
			this.path = name;
		}

		/** Adds the tracks of the four parallel resource arrays as they are, without fetching. */
		public PlaylistExpander loadFromResources(Context context, int filesResId, int titlesResId,
			int descriptionsResId, int typesResId)
		{
			final Resources resources = context.getResources();
			final String[] files = resources.getStringArray(filesResId);
			final String[] titles = resources.getStringArray(titlesResId);
			final String[] descriptions = resources.getStringArray(descriptionsResId);
			final String[] types = resources.getStringArray(typesResId);
			// The arrays are parallel, index i of each describing track i, so titles, descriptions
			// and types need at least as many entries as files.
			for (int i = 0; i < files.length; i++)
			{
				this.items.add(new AudioItem(titles[i], descriptions[i], files[i],
					AudioItem.TrackType.fromCode(types[i])));
			}
			return this;
		}

		/**
		 * Adds the tracks of the four parallel arrays; a remote playlist (m3u/pls) or podcast
		 * feed (RSS) is fetched over HTTP and replaced by its entries. Blocking: call it on a
		 * worker thread. A feed that cannot be fetched is left out.
		 */
		public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions,
			String[] trackTypes)
		{
			this.started = true;
			this.running = true;
			try
			{
				// A cancel stops the loop before the next entry, and tracks already added stay.
				for (int i = 0; i < files.length && !this.cancelled; i++)
				{
					final AudioItem.TrackType type = AudioItem.TrackType.fromCode(trackTypes[i]);
					if (type.isExpandable())
					{
						// The entry is replaced by whatever tracks the fetched file yields,
						// possibly none.
						this.fetch(files[i], titles[i], descriptions[i]);
					}
					else
					{
						this.items.add(new AudioItem(titles[i], descriptions[i], files[i], type));
					}
				}
			}
			finally
			{
				// Cleared even if an entry throws, so isRunning cannot stay true.
				this.running = false;
			}
			return this;
		}

		/** @return the playlist, or null if feeds failed and no track is left */
		public Playlist build()
		{
			// A failed feed does not void the playlist while other tracks remain. An empty list
			// with no failure still builds an empty playlist.
			if (this.failed && this.items.isEmpty())
			{
				return null;
			}
			final Playlist playlist = new Playlist(this.id, this.path);
			// The path serves as both the title and the asset folder.
			playlist.folder = this.path;
			playlist.source = this.source;
			playlist.shuffleMode = this.shuffleMode;
			playlist.repeatMode = this.repeatMode;
			playlist.description = this.description;
			playlist.author = this.author;
			playlist.info = this.info;
			playlist.image = this.image;
			playlist.items.addAll(this.items);
			// The first track becomes current, or none when empty. shuffle then keeps index 0 at
			// the front of the order.
			playlist.currentIndex = this.items.isEmpty() ? -1 : 0;
			if (this.shuffleMode == ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
			return playlist;
		}

		public void cancel()
		{
			this.cancelled = true;
			// Read once into a local because fetch clears the field in its finally. The disconnect
			// ends a blocked read with an IOException, which fetch ignores because cancelled is
			// already set.
			final HttpURLConnection connection = this.connection;
			if (connection != null)
			{
				connection.disconnect();
			}
		}

		public boolean isCancelled()
		{
			return this.cancelled;
		}

		/** true while addTracks() runs */
		public boolean isRunning()
		{
			return this.running;
		}

		/** true until addTracks() starts (unless cancelled) */
		public boolean isPending()
		{
			return !this.started && !this.cancelled;
		}

		private void fetch(String url, String title, String description)
		{
			HttpURLConnection connection = null;
			try
			{
				connection = (HttpURLConnection) new URL(url).openConnection();
				// 15 s to connect and 30 s per read, so an unresponsive server only holds up
				// addTracks for a bounded time.
				connection.setConnectTimeout(15000);
				connection.setReadTimeout(30000);
				this.connection = connection;
				// Checked after the connection is published. A cancel that ran before the field
				// was set had nothing to disconnect, so it is caught here instead.
				if (this.cancelled)
				{
					return;
				}
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
				{
					// A non-200 status goes to the catch below and marks the expander as failed.
					throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
				}
				final String text = readText(connection.getInputStream());
				// Text that starts with '<' after trimming is parsed as an RSS feed; anything else
				// is treated as an m3u or pls list.
				if (text.trim().startsWith("<"))
				{
					this.addFeedEntries(text, url, title, description);
				}
				else
				{
					this.addPlaylistEntries(text, url, title, description);
				}
			}
			catch (IOException | XmlPullParserException e)
			{
				// Errors caused by a cancel's disconnect do not count as failures.
				if (!this.cancelled)
				{
					e.printStackTrace();
					this.failed = true;
				}
			}
			finally
			{
				// Cleared before disconnecting, so a later cancel() does not reach a finished
				// connection.
				this.connection = null;
				if (connection != null)
				{
					connection.disconnect();
				}
			}
		}

		// RSS: one track per <item> with an <enclosure url=...>
		private void addFeedEntries(String text, String base, String title, String description)
			throws XmlPullParserException, IOException
		{
			final XmlPullParser parser = Xml.newPullParser();
			parser.setInput(new StringReader(text));
			boolean inItem = false;
			String itemTitle = null;
			String itemDescription = null;
			String enclosure = null;
			// Title, description and enclosure are taken only inside an item, so the channel's own
			// title never ends up on a track.
			for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next())
			{
				if (event == XmlPullParser.START_TAG)
				{
					final String name = parser.getName();
					if ("item".equals(name))
					{
						inItem = true;
						itemTitle = null;
						itemDescription = null;
						enclosure = null;
					}
					else if (inItem && "enclosure".equals(name))
					{
						// A second enclosure in the same item replaces the first.
						enclosure = parser.getAttributeValue(null, "url");
					}
					else if (inItem && "title".equals(name))
					{
						// nextText reads the element's text and leaves the parser on its end tag.
						itemTitle = parser.nextText().trim();
					}
					else if (inItem && "description".equals(name))
					{
						itemDescription = parser.nextText().trim();
					}
				}
				else if (event == XmlPullParser.END_TAG && "item".equals(parser.getName()))
				{
					inItem = false;
					// Items without an enclosure url are skipped. A missing title or description
					// falls back to that of the entry being expanded.
					if (enclosure != null)
					{
						this.items.add(new AudioItem(itemTitle != null ? itemTitle : title,
							itemDescription != null ? itemDescription : description,
							resolve(base, enclosure), AudioItem.TrackType.REMOTE_FILE));
					}
				}
			}
		}

		// m3u (#EXTINF:length,title) or pls (FileN/TitleN/LengthN); length -1 marks a live stream
		private void addPlaylistEntries(String text, String base, String title, String description)
		{
			// Splits on LF, CRLF or a lone CR.
			final String[] lines = text.split("\r?\n|\r");
			// "[playlist]" anywhere in the text, in any letter case, selects pls parsing.
			if (text.toLowerCase(Locale.US).contains("[playlist]"))
			{
				// Keyed by entry number, so entries come out in numeric order whatever their order
				// in the file: File2 comes before File10.
				final TreeMap<Integer, String[]> entries = new TreeMap<Integer, String[]>();
				for (String line : lines)
				{
					final int equals = line.indexOf('=');
					if (equals < 0)
					{
						continue;
					}
					final String key = line.substring(0, equals).trim().toLowerCase(Locale.US);
					final String value = line.substring(equals + 1).trim();
					// File1= gives field 0, Title1= field 1 and Length1= field 2. Other keys, such
					// as NumberOfEntries or Version, are skipped.
					final int field = key.startsWith("file") ? 0 : key.startsWith("title") ? 1
						: key.startsWith("length") ? 2 : -1;
					if (field < 0)
					{
						continue;
					}
					final int number;
					try
					{
						// Parses the digits after the prefix, so "file12" gives 12. A key with no
						// digits or with other characters there throws and is skipped.
						number = Integer.parseInt(key.substring(field == 0 ? 4 : field == 1 ? 5 : 6));
					}
					catch (NumberFormatException e)
					{
						continue;
					}
					if (!entries.containsKey(number))
					{
						entries.put(number, new String[3]);
					}
					entries.get(number)[field] = value;
				}
				for (String[] entry : entries.values())
				{
					if (entry[0] != null)
					{
						// Entries without a File line are dropped, and only a length of exactly
						// "-1" marks a live stream.
						this.addEntry(base, entry[0], entry[1], "-1".equals(entry[2]), title, description);
					}
				}
			}
			else
			{
				String entryTitle = null;
				boolean live = false;
				for (String line : lines)
				{
					line = line.trim();
					if (line.startsWith("#EXTINF:"))
					{
						final String rest = line.substring(8);
						final int comma = rest.indexOf(',');
						// "#EXTINF:-1,Radio" gives live true and title "Radio"; a length of 120
						// gives live false.
						live = (comma < 0 ? rest : rest.substring(0, comma)).trim().startsWith("-1");
						entryTitle = comma < 0 ? null : rest.substring(comma + 1).trim();
					}
					else if (line.length() > 0 && !line.startsWith("#"))
					{
						// Any other non-empty, non-comment line is a location and takes the title
						// and live flag from the #EXTINF before it. Both are then reset so the
						// next location does not inherit them.
						this.addEntry(base, line, entryTitle, live, title, description);
						entryTitle = null;
						live = false;
					}
				}
			}
		}

		private void addEntry(String base, String location, String entryTitle, boolean live,
			String title, String description)
		{
			// An empty or missing entry title falls back to the expanded entry's title, and the
			// description is always the expanded entry's.
			this.items.add(new AudioItem(entryTitle != null && entryTitle.length() > 0 ? entryTitle : title,
				description, resolve(base, location),
				live ? AudioItem.TrackType.LIVE_STREAM : AudioItem.TrackType.REMOTE_FILE));
		}

		private static String resolve(String base, String location)
		{
			try
			{
				// Relative locations resolve against the list's URL: "b.mp3" in .../music/list.m3u
				// becomes .../music/b.mp3. Absolute ones stay as they are.
				return new URL(new URL(base), location).toString();
			}
			catch (MalformedURLException e)
			{
				// When base or location is not a valid URL, the location is kept unchanged.
				return location;
			}
		}
	}

	/**
	 * Loads (new PlaylistLoader()) or saves (new PlaylistLoader(playlist)) a playlist as a JSON
	 * file; a relative filename is in the app's files dir. Setting state to CANCELLED from
	 * another thread cancels a load.
	 */
	public static class PlaylistLoader
	{
		public enum LoaderState { PENDING, LOADING, SAVING, DONE, FAILED, CANCELLED }

		/**
		 * Read and written across threads. During load, begin and end never overwrite a CANCELLED
		 * that was set from outside.
		 */
		public volatile LoaderState state = LoaderState.PENDING;
		/** modification time of the file loaded or saved, in ms */
		public long timestamp;
		private Playlist playlist;

		public PlaylistLoader()
		{
		}

		public PlaylistLoader(Playlist playlist)
		{
			this.playlist = playlist;
		}

		/**
		 * Reads the playlist from the file. Content that is no playlist makes hasFailed() true.
		 *
		 * @throws java.io.FileNotFoundException if there is no such file
		 */
		public void load(Context context, String filename) throws IOException
		{
			// A loader cancelled before it starts reads nothing and leaves playlist as it was.
			if (!this.begin(LoaderState.LOADING))
			{
				return;
			}
			final File file = file(context, filename);
			final String text;
			try
			{
				text = readText(new FileInputStream(file));
			}
			catch (IOException e)
			{
				// A missing or unreadable file marks the loader as failed and passes the exception
				// on to the caller.
				this.end(LoaderState.FAILED);
				throw e;
			}
			this.timestamp = file.lastModified();
			// A cancel that came during the read discards the text: state stays CANCELLED and
			// playlist is unchanged.
			if (this.isCancelled())
			{
				return;
			}
			try
			{
				this.playlist = fromJson(new JSONObject(text));
				this.end(LoaderState.DONE);
			}
			catch (JSONException | IllegalArgumentException e)
			{
				e.printStackTrace();
				this.end(LoaderState.FAILED);
			}
		}

		public Playlist getPlaylist(Context context)
		{
			return this.playlist;
		}

		/** Writes the playlist to the file (a save is not cancelled). */
		public void save(Context context, String path) throws IOException
		{
			// Set directly rather than through begin, so a save runs even after a cancel and
			// overwrites CANCELLED.
			this.state = LoaderState.SAVING;
			final File file = file(context, path);
			final byte[] data;
			try
			{
				// The whole playlist is serialised before the file is opened, so a JSON error
				// leaves an existing file untouched.
				data = this.playlist.toJson().toString().getBytes("UTF-8");
			}
			catch (JSONException e)
			{
				this.state = LoaderState.FAILED;
				throw new IOException(e);
			}
			final OutputStream out = new FileOutputStream(file);
			try
			{
				out.write(data);
			}
			catch (IOException e)
			{
				this.state = LoaderState.FAILED;
				throw e;
			}
			finally
			{
				out.close();
			}
			// Taken after close, so it reflects the completed write.
			this.timestamp = file.lastModified();
			this.state = LoaderState.DONE;
		}

		public boolean isCancelled()
		{
			return this.state == LoaderState.CANCELLED;
		}

		public boolean hasFailed()
		{
			return this.state == LoaderState.FAILED;
		}

		public boolean isRunning()
		{
			final LoaderState state = this.state;
			// state is read once so both comparisons see the same value while another thread may
			// change it.
			return state == LoaderState.LOADING || state == LoaderState.SAVING;
		}

		public boolean isPending()
		{
			return this.state == LoaderState.PENDING;
		}

		private boolean begin(LoaderState state)
		{
			if (this.isCancelled())
			{
				return false;
			}
			this.state = state;
			return true;
		}

		// a cancel that came meanwhile stays
		private void end(LoaderState state)
		{
			if (!this.isCancelled())
			{
				this.state = state;
			}
		}

		private static File file(Context context, String filename)
		{
			final File file = new File(filename);
			// Absolute paths are used as given; "list.json" becomes list.json inside the app's
			// files dir.
			return file.isAbsolute() ? file : new File(context.getFilesDir(), filename);
		}
	}
}
