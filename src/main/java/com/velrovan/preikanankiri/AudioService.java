package com.velrovan.preikanankiri;

import android.content.Intent;
import android.os.IBinder;

public class AudioService extends android.app.Service { public enum PlaybackState { Preparing, Playing, Paused, Stopped } public IBinder onBind(Intent i){return null;}
	/** Placeholder: the full AudioService (merged later) does the real work of these two hooks. */
	public static void onPlaylistLoaded(Playlist playlist) {}
	public static void onPlaylistExpanded(Playlist playlist) {}
}
