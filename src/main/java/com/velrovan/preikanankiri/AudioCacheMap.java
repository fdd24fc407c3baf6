/*
 * Keeps per-track download state in memory and serializes it for the cache map file. Setters
 * create the entry on first use and update it under the map's lock, then notify statusListener
 * after releasing that lock. Readers get copies or single values, so no CacheItem escapes the
 * lock.
 */
package com.velrovan.preikanankiri;

import android.net.Uri;
import android.os.Environment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * The cache map of one cache map file: a CacheItem per track key (the track's uri). It is used from
 * the main thread, from the screens' background tasks and from the helper services, so every access
 * is synchronized. The status listener is told of every change, outside the lock.
 */
public class AudioCacheMap {
	/**
	 * Told of the outcome of a deletion of a cached file.
	 */
	public interface DeleteListener {
		void onDeleted(String key, String path, boolean success);
	}

	public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

	// Folder of the downloaded files, inside the app's own folder on the external storage
	private static final String CACHE_FOLDER = "Android/data/com.velrovan.preikanankiri/files/audio_cache";

	/**
	 * Volatile because these are read without the lock in changed and may be set from other
	 * threads.
	 */
	volatile AudioCacheApi.StatusListener statusListener;
	volatile DeleteListener deleteListener;

	private final Map<String, CacheItem> items = new HashMap<String, CacheItem>();

	public AudioCacheMap(DeleteListener listener) {
		deleteListener = listener;
	}

	/**
	 * Caller must hold the lock; an unknown key gets a fresh CacheItem, so every setter also
	 * creates the entry.
	 */
	private CacheItem entry(String key) {
		CacheItem item = items.get(key);
		if (item == null) {
			item = new CacheItem();
			items.put(key, item);
		}
		return item;
	}

	private void changed(String key, CacheItem.CacheState state) {
		// Read once into a local so that a listener cleared on another thread cannot cause a
		// NullPointerException after the check.
		AudioCacheApi.StatusListener listener = statusListener;
		if (listener != null) {
			listener.onStatusChanged(key, state);
		}
	}

	public synchronized boolean hasEntry(String key) {
		return items.containsKey(key);
	}

	// True when the entry's file was downloaded completely
	public synchronized boolean isInCache(String key) {
		CacheItem item = items.get(key);
		return item != null && item.completed;
	}

	public synchronized CacheItem getCacheItem(String key) {
		CacheItem item = items.get(key);
		// A copy, so callers cannot change the entry without the lock and without the listener
		// being notified.
		return item != null ? item.copy() : CacheItem.empty();
	}

	public synchronized CacheItem.CacheState getStatus(String key) {
		CacheItem item = items.get(key);
		return item != null ? item.state : CacheItem.CacheState.NONE;
	}

	/**
	 * The entry's file path for a key. A stored path (CacheItem.fileName) that is no key gives
	 * itself; anything else gives "".
	 */
	public synchronized String getFilePath(String key) {
		// A known key gives its stored fileName, without checking the file; an unknown key that is
		// an absolute path such as /sdcard/a.mp3 is returned as is; anything else gives "".
		CacheItem item = items.get(key);
		if (item != null) {
			return item.fileName;
		}
		if (key != null && new File(key).isAbsolute()) {
			return key;
		}
		return "";
	}

	public void setStatus(String key, CacheItem.CacheState status) {
		synchronized (this) {
			entry(key).state = status;
		}
		changed(key, status);
	}

	public void setCompleted(String key, boolean completed) {
		CacheItem.CacheState state;
		synchronized (this) {
			CacheItem item = entry(key);
			item.completed = completed;
			state = item.state;
		}
		changed(key, state);
	}

	public void setPath(String key, String path) {
		CacheItem.CacheState state;
		synchronized (this) {
			CacheItem item = entry(key);
			item.fileName = path;
			state = item.state;
		}
		changed(key, state);
	}

	public void setProgress(String key, int progress) {
		CacheItem.CacheState state;
		synchronized (this) {
			CacheItem item = entry(key);
			item.progress = progress;
			state = item.state;
		}
		changed(key, state);
	}

	public String getDirectory() {
		return new File(Environment.getExternalStorageDirectory(), CACHE_FOLDER).getAbsolutePath();
	}

	/**
	 * The path a key's file is downloaded to: the last segment of the uri, made unique by the hash
	 * of the whole uri.
	 */
	public String makePath(String key) {
		String name = Uri.parse(key).getLastPathSegment();
		if (name == null) {
			name = "";
		}
		// Any character outside letters, digits, dot, underscore and dash becomes an underscore,
		// e.g. "my song.mp3" becomes "my_song.mp3".
		name = name.replaceAll("[^A-Za-z0-9._-]", "_");
		// The hex hash of the whole uri keeps files apart when two uris share a last segment; a
		// negative hash such as -1 prints as ffffffff.
		return new File(getDirectory(), Integer.toHexString(key.hashCode()) + "_" + name).getAbsolutePath();
	}

	/**
	 * Copies the entries of another map into this one; where both have a key, the other map's entry
	 * wins. Listeners are not copied.
	 */
	public void mergeFrom(AudioCacheMap other) {
		// Copies are taken under the other map's lock and stored under this one's, never holding
		// both locks, so two maps merging into each other cannot deadlock. No listener is told of
		// merged entries.
		Map<String, CacheItem> copies = new HashMap<String, CacheItem>();
		synchronized (other) {
			for (Map.Entry<String, CacheItem> e : other.items.entrySet()) {
				copies.put(e.getKey(), e.getValue().copy());
			}
		}
		synchronized (this) {
			items.putAll(copies);
		}
	}

	/**
	 * Writes the entries as a count followed by key, path, state, completed flag and position of
	 * each entry. readFrom reads this format.
	 */
	public synchronized void writeTo(OutputStream stream) throws IOException {
		DataOutputStream out = new DataOutputStream(stream);
		out.writeInt(items.size());
		for (Map.Entry<String, CacheItem> e : items.entrySet()) {
			CacheItem item = e.getValue();
			out.writeUTF(e.getKey());
			// A null path is written as the empty string, so after readFrom it comes back as ""
			// rather than null.
			out.writeUTF(item.fileName != null ? item.fileName : "");
			out.writeUTF(item.state.name());
			out.writeBoolean(item.completed);
			out.writeInt(item.progress);
		}
		out.flush();
	}

	public synchronized void readFrom(InputStream stream) throws IOException {
		DataInputStream in = new DataInputStream(stream);
		// Entries are added to those already present, a repeated key replaces the earlier entry,
		// and no listener is notified.
		int count = in.readInt();
		for (int i = 0; i < count; i++) {
			CacheItem item = new CacheItem();
			String key = in.readUTF();
			item.fileName = in.readUTF();
			try {
				item.state = CacheItem.CacheState.valueOf(in.readUTF());
			} catch (IllegalArgumentException e) {
				// An unknown state name ends the read as an IOException; entries read before it
				// stay in this map.
				throw new IOException("Unknown cache state", e);
			}
			item.completed = in.readBoolean();
			item.progress = in.readInt();
			items.put(key, item);
		}
	}
}
