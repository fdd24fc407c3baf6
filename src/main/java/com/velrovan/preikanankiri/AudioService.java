/*
 * Drives one MediaPlayer over one Playlist as a state machine. startTrack sets Preparing and calls
 * prepareAsync, and onPrepared moves to Playing. onCompletion then advances or stops, and onError
 * retries a network track or stops. Every state change goes through setState, which copies the
 * state into the playlist, broadcasts it and switches the foreground notification. Playlist
 * managers reach the service through the static running field. Their handOver posts to the main
 * thread, where adopt either swaps in a fresh copy of the playlist or starts a track that a PLAY
 * intent was waiting for.
 */
package com.velrovan.preikanankiri;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of a playlist with a MediaPlayer. A screen binds it (START) to hand it its
 * playlist and to query it, and commands it with started intents (PLAY, PAUSE, STOP, PREVIOUS,
 * NEXT), so playback goes on after the screen unbinds. The service reports by local broadcasts
 * and shows a foreground notification while playing.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
	MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener
{
	/**
	 * Preparing lasts from startTrack until onPrepared. Stopped is both the initial value and the
	 * value after stop or a final failure.
	 */
	public enum PlaybackState { Preparing, Playing, Paused, Stopped }

	/**
	 * The notification buttons send these same actions through command().
	 */
	static final String ACTION_PLAY = "com.velrovan.preikanankiri.audio.action.PLAY";
	static final String ACTION_PAUSE = "com.velrovan.preikanankiri.audio.action.PAUSE";
	static final String ACTION_STOP = "com.velrovan.preikanankiri.audio.action.STOP";
	static final String ACTION_PREVIOUS = "com.velrovan.preikanankiri.audio.action.PREVIOUS";
	static final String ACTION_NEXT = "com.velrovan.preikanankiri.audio.action.NEXT";

	/**
	 * play reads -1 when the extra is missing, and playTrack then falls back to the current track
	 * or the first.
	 */
	static final String EXTRA_TRACK_INDEX = "com.velrovan.preikanankiri.extra.TRACK_INDEX";
	static final String EXTRA_PLAYER_TYPE = "com.velrovan.preikanankiri.extra.PLAYER_TYPE";
	static final String EXTRA_PLAYLIST_ID = "com.velrovan.preikanankiri.extra.PLAYLIST_ID";
	static final String EXTRA_TITLE = "com.velrovan.preikanankiri.extra.TITLE";
	/**
	 * A PendingIntent that play sends when the named playlist is not the one held. The loaded
	 * playlist comes back through onPlaylistLoaded.
	 */
	static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.velrovan.preikanankiri.extra.PLAYLIST_LOAD_INTENT";
	static final String EXTRA_STATE = "com.velrovan.preikanankiri.extra.STATE";
	static final String EXTRA_NOW_PLAYING_TEXT = "com.velrovan.preikanankiri.extra.NOW_PLAYING_TEXT";
	static final String EXTRA_SEEK_POSITION = "com.velrovan.preikanankiri.extra.SEEK_POSITION";
	static final String EXTRA_ERROR_MESSAGE = "com.velrovan.preikanankiri.extra.ERROR_MESSAGE";

	static final String BROADCAST_STATE_CHANGED = "com.velrovan.preikanankiri.broadcast.STATE_CHANGED";
	static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.velrovan.preikanankiri.broadcast.NOW_PLAYING_TEXT_CHANGED";
	static final String BROADCAST_POSITION_CHANGED = "com.velrovan.preikanankiri.broadcast.POSITION_CHANGED";
	static final String BROADCAST_TRACK_CHANGED = "com.velrovan.preikanankiri.broadcast.TRACK_CHANGED";
	static final String BROADCAST_ERROR = "com.velrovan.preikanankiri.broadcast.ERROR";

	/** Extra of the screen opened by the notification: playback is already running. */
	static final String EXTRA_FROM_NOTIFICATION = "fromNotification";

	// A network track that fails is prepared again this many times before the error is reported
	static final int MAX_RETRIES = 2;

	private static final String NOTIFICATION_CHANNEL_ID = "audio_playback";
	/**
	 * startForeground and notify share this id, so the paused notification replaces the playing
	 * one.
	 */
	private static final int NOTIFICATION_ID = 1;

	/** The created service, for the playlist managers' static hooks; null when there is none. */
	private static volatile AudioService running;

	/**
	 * How many times the current network track has been prepared again after a player error. It
	 * starts at 0 with each track and after each successful prepare; callers reset it with each
	 * playlist handoff.
	 */
	public int retryCount;

	// A download-then-play intent whose playlist had to be loaded first: that track starts when
	// its manager hands the playlist over
	private boolean autoPlay;
	/**
	 * These three fields are read only in adopt, and only while autoPlay is true.
	 */
	private String pendingPlaylistId;
	private int pendingTrackIndex;
	private String pendingTitle;

	/**
	 * Null until a screen calls setPlaylist or a handOver delivers one. Every command checks for
	 * null before using it.
	 */
	private Playlist playlist;
	private AudioItem currentItem;
	private MediaPlayer player;
	/**
	 * These three fields are volatile, so a read from another thread sees the latest write.
	 */
	private volatile PlaybackState state = PlaybackState.Stopped;
	/**
	 * True only between onPrepared and the next prepare or stop. It gates getPosition, getDuration
	 * and seekTo, which a MediaPlayer does not accept before it is prepared.
	 */
	private volatile boolean prepared;
	private volatile boolean streaming;
	private String nowPlayingText = "";
	/**
	 * Kept between intents because getIntExtra falls back to the current value. Every state
	 * broadcast carries it.
	 */
	private int playerType;
	private LocalBroadcastManager broadcaster;

	@Override
	public void onCreate()
	{
		super.onCreate();
		this.broadcaster = LocalBroadcastManager.getInstance(this);
		// Notification channels exist only from Android O. On earlier versions NotificationCompat
		// ignores the channel id.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			final NotificationManager notificationManager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
			notificationManager.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL_ID,
				this.getString(R.string.audio_playback_notification_channel), NotificationManager.IMPORTANCE_LOW));
		}
		// Set last, once broadcaster exists, because the runnables posted by handOver call into
		// this instance.
		running = this;
	}

	/** Screens bind with the START action; a PLAY intent may bind as well. */
	@Override
	public IBinder onBind(Intent intent)
	{
		this.playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, this.playerType);
		return new ServiceBinder<AudioService>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// With START_NOT_STICKY the system never restarts the service with a null intent, so
		// intent is not checked.
		final String action = intent.getAction();
		this.playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, this.playerType);
		if (ACTION_PLAY.equals(action))
		{
			this.play(intent);
		}
		else if (ACTION_PAUSE.equals(action))
		{
			this.pause();
		}
		else if (ACTION_STOP.equals(action))
		{
			this.stop();
		}
		else if (ACTION_PREVIOUS.equals(action))
		{
			// The new current track is started only when the playlist reports a move. Otherwise
			// the track that is playing goes on.
			if (this.playlist != null && this.playlist.previous())
			{
				this.startTrack();
			}
		}
		else if (ACTION_NEXT.equals(action))
		{
			if (this.playlist != null && this.playlist.advance(Playlist.AdvanceReason.MANUAL))
			{
				this.startTrack();
			}
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy()
	{
		// A newer instance may already have replaced running. It is cleared only if it still
		// points to this one.
		if (running == this)
		{
			running = null;
		}
		if (this.player != null)
		{
			// The player's native resources are freed, and the field is cleared so that prepare
			// would build a new player.
			this.player.release();
			this.player = null;
		}
		this.stopForeground(true);
		super.onDestroy();
	}

	//
	// The playlist managers' hooks; they are called on their worker threads
	//

	/** A playlist was freshly loaded from its file. */
	public static void onPlaylistLoaded(Playlist playlist)
	{
		handOver(playlist);
	}

	/** A playlist was expanded; the argument is the expanded one. */
	public static void onPlaylistExpanded(Playlist playlist)
	{
		handOver(playlist);
	}

	private static void handOver(final Playlist playlist)
	{
		// The hooks arrive on worker threads, and adopt changes the playlist and player, so the
		// work is moved to the main thread.
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			@Override
			public void run()
			{
				// running is read when the runnable executes, not when it was posted. If the
				// service was destroyed in between, the playlist is dropped.
				final AudioService service = running;
				if (service != null)
				{
					service.adopt(playlist);
				}
			}
		});
	}

	// Takes a fresh copy of the playlist being played, keeping its place in it, or starts the
	// track a download-then-play intent is waiting for
	private void adopt(Playlist fresh)
	{
		if (this.autoPlay && fresh.id != null && fresh.id.equals(this.pendingPlaylistId))
		{
			this.autoPlay = false;
			this.playlist = fresh;
			// The track is found again with findTrack, because the freshly loaded list may differ
			// from the one the intent was built against.
			this.playTrack(findTrack(fresh, this.pendingTrackIndex, this.pendingTitle));
		}
		else if (this.playlist != null && this.playlist != fresh && this.playlist.isSamePlaylist(fresh))
		{
			// The same place is kept in the new copy. For example, if a track was inserted at 0,
			// the old index 3 is found at 4. The match is by identity first, then by uri, and with
			// neither the fresh copy keeps its own current index.
			if (this.currentItem != null)
			{
				int index = fresh.indexOf(this.currentItem);
				if (index == -1)
				{
					index = fresh.indexOfUri(this.currentItem.uri);
				}
				if (fresh.isValidIndex(index))
				{
					fresh.setCurrentIndex(index);
				}
			}
			// The state is copied so that screens reading playerState from the new instance see
			// what the player is doing.
			fresh.playerState = this.state;
			this.playlist = fresh;
		}
	}

	//
	// Commands
	//

	private void play(Intent intent)
	{
		final int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
		final String title = intent.getStringExtra(EXTRA_TITLE);
		final String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
		// The download-then-play intent names its playlist. One the service does not hold is
		// loaded through the intent's load request, and the track starts when it arrives.
		if (playlistId != null && (this.playlist == null || !playlistId.equals(this.playlist.id)))
		{
			this.pendingPlaylistId = playlistId;
			this.pendingTrackIndex = index;
			this.pendingTitle = title;
			this.autoPlay = true;
			final PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
			if (loadIntent != null)
			{
				try
				{
					// The track starts later, when the loaded playlist reaches adopt.
					loadIntent.send();
				}
				catch (PendingIntent.CanceledException e)
				{
					// A cancelled intent means no playlist will arrive, so the pending start is
					// dropped without any broadcast.
					this.autoPlay = false;
				}
			}
			// Nothing starts now, even when another playlist is held.
			return;
		}
		this.playTrack(findTrack(this.playlist, index, title));
	}

	// The track at index, or else the first one with the title the intent names: the list may
	// have changed since the intent was made
	private static int findTrack(Playlist playlist, int index, String title)
	{
		if (playlist != null && title != null)
		{
			final AudioItem item = playlist.getItem(index);
			// Example: the intent names index 2 with title "C", but the item at 2 is titled "B".
			// The scan returns the first index titled "C". With no such title the original index
			// is returned, and playTrack validates it.
			if (item == null || !title.equals(item.title))
			{
				for (int i = 0; i < playlist.size(); i++)
				{
					if (title.equals(playlist.getItem(i).title))
					{
						return i;
					}
				}
			}
		}
		return index;
	}

	// Plays the track at index; without a valid index the current track, else the first one. The
	// track already loaded goes on: a paused one resumes, one playing or preparing is left alone.
	private void playTrack(int index)
	{
		final Playlist playlist = this.playlist;
		if (playlist == null || playlist.size() == 0)
		{
			return;
		}
		if (!playlist.isValidIndex(index))
		{
			// Example: index -1 becomes the current index if that is valid, else 0.
			index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
		}
		playlist.setCurrentIndex(index);
		// If the state is not Stopped and the same track is requested, the player already holds
		// it, so it is not loaded again.
		if (this.state != PlaybackState.Stopped && AudioItem.areSame(playlist.getItem(index), this.currentItem))
		{
			if (this.state == PlaybackState.Paused)
			{
				// A player exists here because Paused is reached only from Playing, and Playing
				// only after prepare created a player.
				this.player.start();
				this.setState(PlaybackState.Playing);
			}
			return;
		}
		this.startTrack();
	}

	private void pause()
	{
		if (this.state == PlaybackState.Playing)
		{
			this.player.pause();
			this.setState(PlaybackState.Paused);
		}
	}

	private void stop()
	{
		if (this.player != null)
		{
			// reset keeps the player for reuse. stopSelf ends the service only once no screen is
			// bound.
			this.player.reset();
		}
		// prepared is cleared before the Stopped broadcast, so listeners already see no track.
		this.prepared = false;
		this.nowPlayingText = "";
		this.setState(PlaybackState.Stopped);
		this.stopSelf();
	}

	// Loads the playlist's current track and plays it from its beginning. The now-playing text is
	// set before Preparing goes out, since screens read it on that broadcast.
	private void startTrack()
	{
		// Callers guarantee a non-null playlist with a valid current index before calling this.
		this.currentItem = this.playlist.getCurrentItem();
		// Each track gets a fresh retry budget.
		this.retryCount = 0;
		this.nowPlayingText = this.currentItem.title != null ? this.currentItem.title : "";
		this.broadcaster.sendBroadcast(new Intent(BROADCAST_TRACK_CHANGED));
		this.broadcaster.sendBroadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED)
			.putExtra(EXTRA_NOW_PLAYING_TEXT, this.nowPlayingText));
		this.setState(PlaybackState.Preparing);
		this.prepare();
	}

	private void prepare()
	{
		// Cleared during preparation, so position and duration queries return -1 meanwhile.
		this.prepared = false;
		if (this.player == null)
		{
			// Created once and reused, so the listeners are attached only once.
			this.player = new MediaPlayer();
			// Keeps the CPU awake while playing, which needs the WAKE_LOCK permission.
			this.player.setWakeMode(this, PowerManager.PARTIAL_WAKE_LOCK);
			this.player.setOnPreparedListener(this);
			this.player.setOnCompletionListener(this);
			this.player.setOnErrorListener(this);
			this.player.setOnSeekCompleteListener(this);
		}
		// reset returns the player to its idle state, so setDataSource is allowed whatever the
		// previous state was.
		this.player.reset();
		final AudioItem item = this.currentItem;
		try
		{
			if (item.isAsset())
			{
				// Asset tracks live under the playlist folder when one is set
				final String folder = this.playlist.folder;
				final AssetFileDescriptor descriptor = this.getAssets().openFd(
					folder == null || folder.length() == 0 ? item.uri : folder + "/" + item.uri);
				this.player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
				descriptor.close();
				this.streaming = false;
			}
			else
			{
				// A copy that AudioCacheService has downloaded comes first; else local files, remote files and live streams by their uri
				final AudioCacheMap cache = AudioCacheService.getCacheMap("audio_cache.dat");
				// Only the map registered under "audio_cache.dat" is consulted, and it is keyed by
				// the track's uri.
				final boolean cached = cache != null && cache.isInCache(item.uri);
				this.player.setDataSource(cached ? cache.getFilePath(item.uri) : item.uri);
				// A remote track that is cached counts as a local file, not as a stream.
				this.streaming = !cached && item.hasUri();
			}
			// prepareAsync returns at once, and onPrepared or onError follows on the player's
			// listeners.
			this.player.prepareAsync();
		}
		catch (IOException | IllegalArgumentException | IllegalStateException | SecurityException e)
		{
			e.printStackTrace();
			// A failure to set up the source goes through the same retry path as a player error.
			this.fail();
		}
	}

	// A network track is prepared again (a stream may drop); other failures, and a network track
	// that keeps failing, stop playback with an ERROR broadcast
	private void fail()
	{
		final AudioItem item = this.currentItem;
		// Example: with MAX_RETRIES 2, a failing stream is prepared three times in all before the
		// error goes out. onPrepared resets the count, so a later drop gets two retries again.
		if (item.hasUri() && this.retryCount < MAX_RETRIES)
		{
			this.retryCount++;
			this.prepare();
			return;
		}
		// Falls back to the uri when the title is null or empty.
		final String name = item.title != null && item.title.length() > 0 ? item.title : item.uri;
		// stop runs first, so a receiver of ERROR already sees Stopped.
		this.stop();
		this.broadcaster.sendBroadcast(new Intent(BROADCAST_ERROR)
			.putExtra(EXTRA_ERROR_MESSAGE, this.getString(R.string.error_playing_track, name)));
	}

	private void setState(PlaybackState state)
	{
		// The field is set before the broadcast, so a listener calling getState gets the new
		// value.
		this.state = state;
		if (this.playlist != null)
		{
			this.playlist.playerState = state;
		}
		this.broadcaster.sendBroadcast(new Intent(BROADCAST_STATE_CHANGED)
			.putExtra(EXTRA_STATE, state.name())
			.putExtra(EXTRA_PLAYER_TYPE, this.playerType));
		if (state == PlaybackState.Preparing || state == PlaybackState.Playing)
		{
			// Calling this on each change rebuilds the notification with the current text and the
			// Pause button.
			this.startForeground(NOTIFICATION_ID, this.buildNotification());
		}
		else if (state == PlaybackState.Paused)
		{
			// The notification stays, with its play control, but may be dismissed
			this.stopForeground(false);
			NotificationManagerCompat.from(this).notify(NOTIFICATION_ID, this.buildNotification());
		}
		else
		{
			this.stopForeground(true);
		}
	}

	private Notification buildNotification()
	{
		final NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
			.setSmallIcon(R.drawable.ic_audio_notification)
			.setContentTitle(this.getString(R.string.app_name))
			.setContentText(this.nowPlayingText)
			.setOngoing(this.state != PlaybackState.Paused)
			.setShowWhen(false);
		if (this.playlist != null)
		{
			// The playlist's id is its screen's class name
			final Intent screen = new Intent().setClassName(this, this.playlist.id)
				.putExtra(EXTRA_FROM_NOTIFICATION, true);
			// Request code 0 with FLAG_UPDATE_CURRENT reuses a single PendingIntent and refreshes
			// its extras.
			builder.setContentIntent(PendingIntent.getActivity(this, 0, screen, pendingIntentFlags()));
		}
		if (this.state == PlaybackState.Paused)
		{
			builder.addAction(0, this.getString(R.string.audio_play), this.command(ACTION_PLAY));
		}
		else
		{
			builder.addAction(0, this.getString(R.string.audio_pause), this.command(ACTION_PAUSE));
		}
		builder.addAction(0, this.getString(R.string.audio_stop), this.command(ACTION_STOP));
		return builder.build();
	}

	private PendingIntent command(String action)
	{
		// Each command has its own action, so the same request code still yields a distinct
		// PendingIntent per button.
		return PendingIntent.getService(this, 0, new Intent(action, null, this, AudioService.class), pendingIntentFlags());
	}

	private static int pendingIntentFlags()
	{
		return PendingIntent.FLAG_UPDATE_CURRENT
			| (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
	}

	//
	// MediaPlayer callbacks
	//

	@Override
	public void onPrepared(MediaPlayer mediaPlayer)
	{
		this.prepared = true;
		// A successful prepare restores the retry budget.
		this.retryCount = 0;
		mediaPlayer.start();
		this.setState(PlaybackState.Playing);
	}

	/** The next track by the playlist's repeat and shuffle rules, or a stop at the end. */
	@Override
	public void onCompletion(MediaPlayer mediaPlayer)
	{
		// A false return from advance stops playback, and with no bound screen this ends the
		// service.
		if (this.playlist != null && this.playlist.advance(Playlist.AdvanceReason.COMPLETED))
		{
			this.startTrack();
		}
		else
		{
			this.stop();
		}
	}

	@Override
	public boolean onError(MediaPlayer mediaPlayer, int what, int extra)
	{
		this.fail();
		// Returning true marks the error as handled, so the player does not call onCompletion
		// afterwards.
		return true;
	}

	@Override
	public void onSeekComplete(MediaPlayer mediaPlayer)
	{
		this.broadcaster.sendBroadcast(new Intent(BROADCAST_POSITION_CHANGED)
			.putExtra(EXTRA_SEEK_POSITION, mediaPlayer.getCurrentPosition()));
	}

	//
	// What the screens call on the bound service
	//

	public String getPlayAction()
	{
		return ACTION_PLAY;
	}

	public String getPauseAction()
	{
		return ACTION_PAUSE;
	}

	public String getStopAction()
	{
		return ACTION_STOP;
	}

	public String getPreviousAction()
	{
		return ACTION_PREVIOUS;
	}

	public String getNextAction()
	{
		return ACTION_NEXT;
	}

	public Playlist getPlaylist()
	{
		return this.playlist;
	}

	/** The service keeps this very instance; nothing starts playing. */
	public void setPlaylist(Playlist playlist)
	{
		// Neither currentItem nor the playerState of the given playlist is touched here.
		this.playlist = playlist;
	}

	/** false cancels the start a download-then-play intent is waiting for. */
	public void setAutoPlay(boolean autoPlay)
	{
		this.autoPlay = autoPlay;
	}

	/** @return the track loaded or last loaded, or null */
	public AudioItem getCurrentItem()
	{
		return this.currentItem;
	}

	public PlaybackState getState()
	{
		return this.state;
	}

	public boolean isPlaying()
	{
		return this.state == PlaybackState.Playing;
	}

	public boolean isPaused()
	{
		return this.state == PlaybackState.Paused;
	}

	public boolean isStopped()
	{
		return this.state == PlaybackState.Stopped;
	}

	/** true while a track is prepared, so its position, duration and text can be read */
	public boolean hasTrack()
	{
		return this.prepared;
	}

	/** true when the track plays from the network rather than from a file or asset */
	public boolean isStreaming()
	{
		return this.streaming;
	}

	/** @return the current track's title; empty when there is none */
	public String getNowPlayingText()
	{
		return this.nowPlayingText;
	}

	/** @return the position in ms, or -1 when no track is prepared */
	public int getPosition()
	{
		// The prepared test keeps the player from being queried before it is ready.
		return this.prepared ? this.player.getCurrentPosition() : -1;
	}

	/** @return the duration in ms, or -1 when unknown (no track prepared, or a live stream) */
	public int getDuration()
	{
		return this.prepared ? this.player.getDuration() : -1;
	}

	/** Moves within the prepared track; POSITION_CHANGED tells the new position. */
	public void seekTo(int milliseconds)
	{
		if (this.prepared)
		{
			this.player.seekTo(milliseconds);
		}
	}

	public void setRepeatMode(Playlist.RepeatMode repeatMode)
	{
		if (this.playlist != null)
		{
			this.playlist.repeatMode = repeatMode;
		}
	}

	public Playlist.RepeatMode getRepeatMode()
	{
		// Defaults apply while no playlist is held.
		return this.playlist != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public Playlist.ShuffleMode getShuffleMode()
	{
		return this.playlist != null ? this.playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}
}
