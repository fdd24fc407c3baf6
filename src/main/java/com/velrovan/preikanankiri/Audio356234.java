/*
 * Runs an audio playlist screen. It shows the tracks in a RecyclerView, drives playback through a
 * bound AudioService, and keeps each row's download state in step through a bound
 * AudioCacheService. The track list either comes straight from resource arrays or is loaded,
 * expanded and saved by Audio356234_PlaylistManager, which answers through local broadcasts that
 * PlaylistManagerReceiver turns into a new playlist field, a synced service list and a refreshed
 * adapter. onStart binds both services and registers the receivers, and onStop saves, unbinds and
 * unregisters, so every service call guards against a null service. The playlist field is shared
 * state: after binding it may be the very instance the service plays, and isPlayingCurrentPlaylist
 * gates most control and broadcast handling, while shuffle and repeat modes live in
 * SharedPreferences and track details are fetched by background tasks into a dialog.
 */
package com.velrovan.preikanankiri;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own listener for the control buttons (onClick), row taps (onItemClick) and
 * row long-presses (onCreateContextMenu), so all three input paths end in methods of this class
 * that talk to the services.
 */
public class Audio356234 extends AndromoActivity implements
		View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
		private static boolean logEnabled = true;

	/**
	 * Reads the activity_000_classes string array on each call; nothing here caches it.
	 */
	public String[] getParentClassNamesArray()
	{
		Resources resources = getResources();

		return resources.getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Screen rotation read once at the end of onCreate; it stays -1 when no default display is
	 * returned.
	 */
	private int displayRotation = -1;

	/**
	 * Static, so one helper serves every instance of this activity; isParentReachable asks it with
	 * the string "material".
	 */
	private static AndromoActivity.ActivityHelper helper = new AndromoActivity.ActivityHelper();

	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}	

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio356234_activity_title);
	}

	/**
	 * True between onRetainCustomNonConfigurationInstance and the next onPause, which resets it.
	 */
	private boolean retained;

	private int toolbarColor;

	/**
	 * Holds the track rows. Its adapter is a PlaylistAdapter created on the first refreshAdapter
	 * call; other methods either cast getAdapter() to that type or only call notifyDataSetChanged
	 * on it, and all of them expect onCreate to have set this field.
	 */
	protected RecyclerView songList;

	protected LinearLayoutManager layoutManager;

	/**
	 * The refresh menu item whose action view is expanded while the manager expands the list; null
	 * until onCreateOptionsMenu runs, and also when that method removes the item.
	 */
	private MenuItem refreshItem;

	/**
	 * Remembers a showRefreshItem call made before the menu existed, so onCreateOptionsMenu can
	 * replay it; saved across recreation as StartProgressWhenActionReady.
	 */
	private boolean progressStarted;

	/**
	 * Decides in onCreateOptionsMenu whether the refresh item is kept; it is only set true for
	 * expandable lists.
	 */
	private boolean needRefreshAction;

	/**
	 * True from the moment track info is ready to show until the dialog's OK button or cancel.
	 * onPrepareDialog fills the info dialog only while it is set, and the flag survives recreation
	 * through the saved state.
	 */
	boolean showingTrackInfo;

	/**
	 * The list this screen shows. After onServiceConnected it can be the same object the service
	 * plays, so changes to its index or modes then reach the service too.
	 */
	private Playlist playlist;
	private AudioCacheApi trackLoader;

	private View trackInfoView;

	/**
	 * App name id looked up once in onCreate; both share paths fall back to a listening_to text
	 * built with this app name.
	 */
	int sourceId = -1;

	/**
	 * Pending sound request across the permission dialogs: permissionRequest is 1, 2 or 3 for
	 * ringtone, notification or alarm, and permissionOption is the playlist position. -1 in both
	 * means nothing is pending; each refusal, cancel or completed result clears them.
	 */
	private int permissionRequest = -1;
	private int permissionOption = -1;

	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType streamMode = PlayerType.STREAM;

	private Toast toast = null;

	/**
	 * Ids for the managed dialogs: DIALOG_GETTING_TRACK_INFO shows progress and starts the fetch
	 * from onPrepareDialog, DIALOG_TRACK_INFO shows the result.
	 */
	protected static final int DIALOG_TRACK_INFO = 2;
	protected static final int DIALOG_GETTING_TRACK_INFO = 3;

	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	/**
	 * Icon and text tints. applyColors replaces both from the theme or the toolbar swatch, and the
	 * shuffle and repeat indicators switch between them to show their on or off state.
	 */
	private int normalColor = -536870913;
	private int accentColor = -536870913;

	/**
	 * serviceStarting is set once bindService has been asked for and is cleared only by onStop.
	 * Together with serviceBound it keeps onStart from binding twice, and it tells onStop an
	 * unbind is due even before the connection callback has arrived.
	 */
	private boolean serviceBound = false;
	private boolean serviceStarting = false;

	/**
	 * Feature switches read by onCreateContextMenu and onContextItemSelected; shareMenuEnabled
	 * controls the toolbar share item instead.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;

	private SeekBar seekBar;
	/**
	 * Visibility to apply on the next blink tick; the runnable flips it after each use.
	 */
	private boolean textBlinking = false;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;

	private ImageButton playButton;
	private ImageButton pauseButton;

	private AudioService audioService;

	/**
	 * cacheBound is set from the bindService return value, before onServiceConnected fills
	 * cacheService, so code that needs the service checks cacheService as well as the flag.
	 */
	private AudioCacheService cacheService;
	private boolean cacheBound;
	/**
	 * The CacheSyncTask most recently started; startCacheSync cancels it before starting another
	 * one, and onStop cancels it.
	 */
	private CacheSyncTask infoTask;

	private AudioServiceReceiver audioServiceReceiver;

	private SetRingtoneReceiver ringtoneReceiver;

	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * Created on the thread that constructs the activity, the main thread, so Runnables posted
	 * from task callbacks touch dialogs and views there.
	 */
	private final Handler handler = new Handler();

	/**
	 * True when the track resources need the manager to expand them; the list is then loaded,
	 * saved and refreshed through the manager instead of being built directly in onCreate.
	 */
	private boolean playlistExpandable;

	/**
	 * Set on a fresh launch that did not come from a notification; the first of onServiceConnected
	 * and refreshAdapter to find both a playlist and a service consumes it.
	 */
	private boolean autoPlayOnStart;

	/**
	 * Track index from the AutoPlayTrack intent extra; it takes priority over autoPlayOnStart and
	 * is reset to -1 once used.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Always returns "audio_event", because the lower-cased type is a fixed string.
	 */
	private static String getEventName()
	{
		final String activityType = "Audio";

		return activityType.toLowerCase() + "_event";
	}

	/**
	 * Maps a RingtoneManager type to its localized name for the error toasts in setRingtone. Any
	 * other type throws IllegalArgumentException, so only the three types setRingtone is called
	 * with may be passed.
	 */
	private String getRingtoneTypeName(int type)
	{
		int nameId;

		switch (type)
		{
			case RingtoneManager.TYPE_NOTIFICATION:
				nameId = R.string.notification_sound;
				break;

			case RingtoneManager.TYPE_RINGTONE:
				nameId = R.string.ringtone;
				break;

			case RingtoneManager.TYPE_ALARM:
				nameId = R.string.alarm_sound;
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}

		return getString(nameId);
	}

	/**
	 * Connection to AudioService. On connect it takes the service instance from the binder,
	 * reconciles the two playlists and runs any pending auto-play; on disconnect it only clears
	 * serviceBound and keeps the service reference.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceDisconnected(ComponentName componentName)
		{
			serviceBound = false;
		}

		@SuppressWarnings("ConstantConditions")
		@Override
		public void onServiceConnected(ComponentName componentName,
				IBinder iBinder)
		{
			ServiceBinder binder = (ServiceBinder) iBinder;
			audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;
			// updateSeekBar runs before the list reconciliation below, so right after binding the
			// bar is enabled only if the service already played this list; the Playing broadcast
			// calls it again later.
			updateSeekBar();
			
			// A paused service shows its time label blinking, the same way the Paused broadcast
			// does.
			if (audioService.getState() == AudioService.PlaybackState.Paused)
			{
				if (blinkTimer != null)
				{
					blinkTimer.start();
				}
			}

			if ((playlist != null) && (audioService != null))
			{
				Playlist audioServiceList = audioService.getPlaylist();

				// Three cases: the service holds this same list, which is then adopted; it holds
				// some other non-empty list, which is left playing untouched; or it has no tracks,
				// and then it receives this one.
				if ((audioServiceList != null) && (audioServiceList.size() != 0))
				{
					if (playlist.isSamePlaylist(audioServiceList))
					{
						// The service already holds this list; share its instance.
						playlist = audioServiceList;
						audioService.retryCount = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter playlistAdapter = (PlaylistAdapter)songList.getAdapter();
						if (playlistAdapter != null)
						{
							playlistAdapter.setPlaylist(audioServiceList);
						}
					}
				}
				else
				{
					// Handing over the list does not start playback; autoplay is switched off and
					// only the auto-play code below may call playTrack.
					audioService.setPlaylist(playlist);

					audioService.retryCount = 0;
					audioService.setAutoPlay(false);
				}

				// Auto-play fires at most once. An explicit track from the launching intent wins
				// over starting at track 0. Both requests are cleared here so refreshAdapter does
				// not repeat them. As there, playback starts only while the service is stopped, or
				// paused on some other list.
				boolean playIt = audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
				if (autoPlayTrack >= 0)
				{
					if (playIt)
					{
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayOnStart = false;
				}
				else if (autoPlayOnStart)
				{
					if (playIt)
					{
						playTrack(0);
					}
					autoPlayOnStart = false;
				}
			}

			// The indicators follow the stored modes rather than the service's, since both getters
			// read the preferences first.
			final Playlist.ShuffleMode shuffleMode = getShuffleMode();

			updateShuffleIndicator(shuffleMode);

			final Playlist.RepeatMode repeatMode = getRepeatMode();

			updateRepeatIndicator(repeatMode);
		}
	};

	/**
	 * Connection to AudioCacheService. Disconnecting clears cacheBound and trackLoader; each new
	 * connection stores the service and starts a cache sync.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceDisconnected(ComponentName componentName)
		{
			cacheBound = false;
			trackLoader = null;
		}

		@SuppressWarnings("ConstantConditions")
		@Override
		public void onServiceConnected(ComponentName componentName,
				IBinder iBinder)
		{
			ServiceBinder binder = (ServiceBinder) iBinder;
			cacheService = (AudioCacheService) binder.serviceRef.get();
			cacheBound = true;

			// Both file calls run before startCacheSync, so the sync task reads the records after
			// loadAndMerge has finished. audio_cache.dat is a fixed name, while the merged name is
			// built from this activity's class name.
			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.loadAndMerge("Audio356234" + "_cache.dat");

			startCacheSync();
		}
	};

	/**
	 * Each tick flips the current-time label between visible and invisible. Every code path that
	 * stops the timer sets the label visible afterwards, so the label never stays hidden.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(textBlinking ? View.VISIBLE
						: View.INVISIBLE);
				textBlinking = !textBlinking;
			}
		}
	});

	/**
	 * Polls the service position once a second. It reposts itself only while the service is
	 * playing, so the loop ends on its own after a pause or stop.
	 */
	private Runnable progressRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService == null)
			{
				return;
			}

			if (seekBar == null)
			{
				return;
			}

			int progress = audioService.getPosition();

			if (progress != -1)
			{
				seekBar.setProgress(progress);

				String time = TimeFormatter.format(progress);

				setCurrentTime(time);
			}
			else
			{
				// A position of -1 means there is none; the bar is reset and the label shows 0:00.
				seekBar.setProgress(progress);
				setCurrentTime("0:00");
			}

			if (audioService.isPlaying())
			{
				seekBar.postDelayed(progressRunnable, 1000);
			}
		}
	};

	/**
	 * Builds the share text for an item. With a title it is the title, then the non-empty artist,
	 * album and year in brackets joined by ", ", then the uri; e.g. title Song, artist A, year
	 * 1999, no album and uri s.mp3 give "Song (A, 1999) s.mp3". Without a title only the uri is
	 * used, and a null item gives empty text. Every path wraps the text in the listening_to
	 * format.
	 */
	private String nowPlayingText(AudioItem item)
	{
		String text = "";

		if (item != null)
		{
			if ((item.title != null) && (item.title.length() > 0))
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;

				boolean hasArtist = (artist != null) && (artist.length() > 0);
				boolean hasAlbum = (album != null) && (album.length() > 0);
				boolean hasYear = (year != null) && (year.length() > 0);

				text = item.title;

				// Brackets are added only when at least one of artist, album or year is present,
				// so a bare title never gets an empty pair.
				if (hasArtist || hasAlbum || hasYear)
				{
					text += " (";

					if (hasArtist)
					{
						text += artist;

						if (hasAlbum)
						{
							text += ", " + album;
						}

						if (hasYear)
						{
							text += ", " + year;
						}
					}
					else if (hasAlbum)
					{
						text += album;

						if (hasYear)
						{
							text += ", " + year;
						}
					}
					else if (hasYear)
					{
						text += year;
					}

					text += ")";
				}

				if (item.hasUri())
				{
					if (text.length() > 0)
					{
						text += " ";
					}

					text += item.uri;
				}
			}
			else
			{
				String uri = item.uri;

				if ((uri != null) && (uri.length() > 0))
				{
					text = item.uri;
				}
			}
		}

		return getString(R.string.listening_to, text);
	}

	/**
	 * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. If
	 * the grant now exists and a request is pending, it resumes with the storage permission step;
	 * without the grant the pending request is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// 50: returning from the system "modify system settings" screen.
		if (requestCode == 50)
		{
			if (canWriteSettings())
			{
				if ((this.permissionRequest != -1)
						&& (this.permissionOption != -1))
				{
					checkPermissionAndSet(this.permissionRequest,
							this.permissionOption);
				}
			}
			else
			{
				this.permissionRequest = -1;
				this.permissionOption = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Second step of setting a sound, after the write-settings grant. The pending request is
	 * stored first because a storage permission result arrives later in
	 * onRequestPermissionsResult, which reads permissionOption. The request type doubles as the
	 * permission request code, 1 to 3. When the permission is already granted, the sound is set at
	 * once.
	 */
	private void checkPermissionAndSet(final int requestType, final int option)
	{
		this.permissionRequest = requestType;
		this.permissionOption = option;

		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// When Android asks for a rationale, a confirm dialog explains first; OK then makes
			// the real request, while Cancel, back or any other button clears the pending request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				String message = getString(R.string.file_save_permission_request);

				DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener()
				{
					@SuppressWarnings("ConstantConditions")
					@Override
					public void onClick(DialogInterface dialogInterface, int i)
					{
						switch (i)
						{
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(
									Audio356234.this,
									new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
									permissionRequest);
							break;

						case DialogInterface.BUTTON_NEGATIVE:
						default:
							permissionRequest = -1;
							permissionOption = -1;
							break;
						}
					}
				};

				DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialogInterface)
					{
						permissionRequest = -1;
						permissionOption = -1;
					}
				};

				showConfirmDialog(message, onClick, onCancel);
			}
			else
			{
				ActivityCompat
						.requestPermissions(
								this,
								new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
								requestType);
			}
		}
		else
		{
			// Only types 1, 2 and 3 do anything; any other value just clears the pending request
			// below.
			switch (requestType)
			{
			case 1:
				setRingtone(option, RingtoneManager.TYPE_RINGTONE);
				break;

			case 2:
				setRingtone(option, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case 3:
				setRingtone(option, RingtoneManager.TYPE_ALARM);
				break;

			}

			permissionRequest = -1;
			permissionOption = -1;
		}
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	/**
	 * Asks the manager service to load the saved playlist file if it is no older than maxAge
	 * milliseconds. The answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to
	 * PlaylistManagerReceiver, and the latter falls back to expandPlaylist. onCreate passes 0 when
	 * track info is being restored.
	 */
	private void loadPlaylist(long maxAge)
	{
		Intent loadIntent = new Intent(
				"com.velrovan.preikanankiri.Audio356234.PlaylistManager.action.LOAD", null,
				this, Audio356234_PlaylistManager.class);

		loadIntent.putExtra("com.velrovan.preikanankiri.PlaylistManager.extra.FILENAME", "Audio356234_playlist.json");

		loadIntent.putExtra("com.velrovan.preikanankiri.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

		startService(loadIntent);
	}

	/**
	 * URL of the last stream whose metadata fetch failed. isNewHtml compares against it so the
	 * same failing stream is not fetched again, and it survives recreation under the LastBad7Html
	 * key.
	 */
	volatile String lastBadHtml;
	/**
	 * Item whose details are being fetched. onPrepareDialog reads it to start the fetch and the
	 * callbacks clear it when done; it is saved so a recreated activity showing the progress
	 * dialog fetches again.
	 */
	AudioItem trackInfoItem;

	/**
	 * Texts shown by onPrepareDialog for DIALOG_TRACK_INFO. A null or empty value hides that
	 * section, except the title, which then shows track_has_no_title.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * Scroll offset of the track-info text, saved in onSaveInstanceState and reapplied after
	 * layout in onPrepareDialog; every new result resets it to 0.
	 */
	int trackInfoScrollY;

	/**
	 * Last text given to setTrackTitle. It is saved and restored, and compared with no_track to
	 * decide whether a stopped player blanks the title.
	 */
	private String statusText;

	/**
	 * The running info task; cancelled when the progress dialog is cancelled and in onDestroy, and
	 * cleared once its results arrive.
	 */
	TrackInfoTask trackInfoTask;

	/**
	 * Shows stream details. The work is posted to handler so it runs on the main thread whatever
	 * thread the callback came from. Clearing trackInfoTask and trackInfoItem first marks the
	 * fetch as finished, so a later cancel finds no task. With metadata, the title becomes the
	 * item title, two line separators and the current song, e.g. "Radio" and "Tune" stack on
	 * separate lines, and the listener figures fill the shoutcast section.
	 */
	private void showTrackInfo(final AudioItem item,
			final StreamMetadata metadata)
	{
		trackInfoTask = null;
		trackInfoItem = null;

		final Handler handler = this.handler;

		if (handler != null)
		{
			final Runnable showInfo = new Runnable()
			{
				@SuppressWarnings("ConstantConditions")
				@Override
				public void run()
				{
					// removeDialog destroys the progress dialog, so the next showDialog for it
					// builds it again through onCreateDialog.
					removeDialog(DIALOG_GETTING_TRACK_INFO);

					String shoutcastText;

					if ((metadata != null)
							&& (metadata != StreamMetadata.empty()))
					{
						String newline = System.getProperty("line.separator");

						String trackInfoText;

						if (metadata.getSongTitle().length() > 0)
						{
							trackInfoText = item.title + newline
									+ newline + metadata.getSongTitle();
						}
						else
						{
							trackInfoText = item.title;
						}

						trackInfoTitle = trackInfoText;

						// metadata.online picks the online or offline line; any non-zero value
						// counts as online.
						shoutcastText = getString(metadata.online != 0 ? R.string.metadata_status_online
								: R.string.metadata_status_offline);

						shoutcastText += newline;

						shoutcastText += getString(
								R.string.metadata_current_listeners,
								metadata.currentListeners, metadata.uniqueListeners);

						shoutcastText += newline;

						shoutcastText += getString(
								R.string.metadata_peak_listeners,
								metadata.peakListeners);

						shoutcastText += newline;

						shoutcastText += getString(
								R.string.metadata_max_listeners,
								metadata.maxListeners);

						shoutcastText += newline;

						shoutcastText += getString(
								R.string.metadata_bitrate, metadata.bitrate);
					}
					else
					{
						trackInfoTitle = item.title;

						shoutcastText = "";
					}

					trackInfoShoutcast = shoutcastText;
					// Streams supply no artist, album or year here, so those sections are hidden.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;

					showDialog(DIALOG_TRACK_INFO);

					isNewHtml(item.uri);
				}
			};

			handler.post(showInfo);
		}
	}

	/**
	 * OK and Cancel share one click listener, which tells them apart by the button constant;
	 * dismissing by back or touching outside goes to onCancel instead.
	 */
	private void showConfirmDialog(final String message,
			final DialogInterface.OnClickListener onClick,
			final DialogInterface.OnCancelListener onCancel)
	{
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClick).setNegativeButton(android.R.string.cancel, onClick)
				.setOnCancelListener(onCancel).create().show();
	}

	/**
	 * Draws the shuffle button: SEQUENTIAL sets the shuffle icon in the accent tint, SHUFFLE keeps
	 * the current drawable in the normal tint, so the button's colour carries the on or off state.
	 */
	private void updateShuffleIndicator(final Playlist.ShuffleMode shuffleMode)
	{
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null)
		{
			int tintColor;

			switch (shuffleMode)
			{
			case SEQUENTIAL:
				shuffleIndicator
						.setImageDrawable(getResources()
								.getDrawable(
										R.drawable.ic_shuffle_black_24dp));
				tintColor = accentColor;
				break;

			case SHUFFLE:
				tintColor = normalColor;
				break;

			default:
				shuffleIndicator
						.setImageDrawable(getResources()
								.getDrawable(
										R.drawable.ic_shuffle_black_24dp));
				shuffleIndicator.setColorFilter(accentColor,
						PorterDuff.Mode.SRC_IN);
				return;
			}

			shuffleIndicator
					.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies a shuffle mode to this screen's list and to the service's list, redraws the
	 * indicator, stores the mode and optionally shows a toast. Both lists are shuffled when
	 * shuffle is chosen, except that the service list is left as it is when hasSameOrder reports
	 * it already matches this screen's list.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode playlistMode,
			final String notificationMessage)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = playlistMode;

			if (playlistMode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}

		Playlist audioServiceList = null;

		if (audioService != null)
		{
			audioServiceList = audioService.getPlaylist();
		}

		if (audioServiceList != null)
		{
			audioServiceList.shuffleMode = playlistMode;

			if (playlistMode == Playlist.ShuffleMode.SHUFFLE)
			{
				if ((playlist == null) || !audioServiceList.hasSameOrder(playlist))
				{
					audioServiceList.shuffle();
				}
			}
		}

		updateShuffleIndicator(playlistMode);

		// The mode is stored in the file getShuffleMode reads, so the menu checks, later indicator
		// updates and lists built afterwards all pick it up; commit writes synchronously.
		SharedPreferences prefs = getPrefs();

		if (prefs != null)
		{
			SharedPreferences.Editor prefsEditor = prefs.edit();

			if (prefsEditor != null)
			{
				prefsEditor.putString(PREF_PLAYLIST_MODE, playlistMode.name());

				prefsEditor.commit();
			}
		}

		if ((notificationMessage != null) && (notificationMessage.length() > 0))
		{
			showToast(notificationMessage);
		}
	}

	/**
	 * Draws the repeat button: ONE_TRACK uses the repeat-one icon, the others the plain repeat
	 * icon. ONE_TRACK and ALL_TRACKS end in the normal tint and OFF in the accent tint, because
	 * the colorPrimary filter set for ALL_TRACKS is replaced by the SRC_IN filter at the end.
	 */
	private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode)
	{
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null)
		{
			int tintColor;

			switch (repeatMode)
			{
			case ONE_TRACK:
				repeatIndicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_one_black_24dp));
				tintColor = normalColor;
				break;

			case ALL_TRACKS:
				repeatIndicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));

				tintColor = ThemeUtils.getAttrColor(this, R.attr.colorPrimary);
				repeatIndicator.setColorFilter(tintColor);
				tintColor = normalColor;
				break;

			case OFF:
				repeatIndicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				tintColor = accentColor;
				break;

			default:
				repeatIndicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(accentColor,
						PorterDuff.Mode.SRC_IN);
				return;
			}

			repeatIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Same pattern as setPlaylistMode for repeat: the service and this screen's list receive the
	 * mode, then come the indicator, the stored preference and the optional toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode,
			final String notificationMessage)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIndicator(repeatMode);

		SharedPreferences prefs = getPrefs();

		if (prefs != null)
		{
			SharedPreferences.Editor prefsEditor = prefs.edit();

			if (prefsEditor != null)
			{
				prefsEditor.putString(PREF_REPEAT_MODE, repeatMode.name());

				prefsEditor.commit();
			}
		}

		if ((notificationMessage != null) && (notificationMessage.length() > 0))
		{
			showToast(notificationMessage);
		}
	}

	/**
	 * Shows pause while active and play otherwise, never both. A true argument only counts while
	 * the service is playing this screen's list, so playback of another list leaves the play
	 * button showing. The buttons are looked up on first use if onCreate did not find them.
	 */
	private void updatePlayPauseButtons(boolean active)
	{
		if (active)
		{
			active = isPlayingCurrentPlaylist();
		}

		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null)
		{
			playButton.setVisibility(active ? View.GONE : View.VISIBLE);
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null)
		{
			pauseButton.setVisibility(active ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * True for a non-null URL that differs from the last failed one; a null URL is never treated
	 * as new.
	 */
	@SuppressWarnings("SameParameterValue")
	private boolean isNewHtml(String html)
	{
		return (html != null) && (!html.equals(lastBadHtml));
	}

	/**
	 * Asks the cache service for the full path of a cached file name and checks that the file
	 * exists; false when the cache service is not bound or the name is null or empty.
	 */
	private boolean isCachedFilePresent(String path)
	{
		return (cacheService != null) && (path != null) && (path.length() > 0)
				&& new File(cacheService.getFilePath(path)).exists();
	}

	/**
	 * Once the cache service is bound and a playlist is there, the list gets the cache service for
	 * its rows' cache states, and CacheSyncTask brings the cache records in line with the files
	 * and the player.
	 */
	private void startCacheSync()
	{
		// songList is set in onCreate, so this must not run before it.
		PlaylistAdapter adapter = (PlaylistAdapter) songList.getAdapter();

		if ((cacheService != null) && cacheBound && (playlist != null) && (adapter != null))
		{
			adapter.setCacheService(cacheService);

			// Cancelling the previous run keeps two sync tasks from writing cache states at the
			// same time; cancel(true) may interrupt it mid-loop.
			if (infoTask != null)
			{
				infoTask.cancel(true);
			}

			infoTask = new CacheSyncTask();
			infoTask.execute();
		}
	}

	/**
	 * Binds the current playlist to the list view, creating the adapter on the first call and
	 * swapping the list into it later, then starts a cache sync and scrolls back to the row saved
	 * by savePlaybackPosition. That row index lives in getPreferences, the activity's own file,
	 * not in the getPrefs file.
	 */
	private void refreshAdapter()
	{
		if (songList == null)
		{
			return;
		}

		if (songList.getAdapter() == null)
		{
			PlaylistAdapter adapter = new PlaylistAdapter(
					this,
					this,
					this,
					playlist,
					R.layout.audio_list_row_audio356234);

			songList.setAdapter(adapter);
		}
		else
		{
			PlaylistAdapter songListAdapter = ((PlaylistAdapter) songList.getAdapter());
			if (songListAdapter != null)
			{
				songListAdapter.setPlaylist(playlist);
			}
		}

		startCacheSync();

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);

		if (prefs != null)
		{
			int listIndex = prefs.getInt(PREF_LIST_INDEX, 0);

			if (layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
		}

		// Auto-play needs both a playlist and a bound service, so it is attempted here and in
		// onServiceConnected; whichever call first has both performs it and clears the request. An
		// explicit track wins over track 0.
		if ((playlist != null) && (audioService != null))
		{
			if (autoPlayTrack >= 0)
			{
				boolean playing = playlist.isSamePlaylist(audioService.getPlaylist());
				boolean playIt = audioService.isStopped() || (audioService.isPaused() && !playing);
				if (playIt)
				{
					playTrack(autoPlayTrack);
				}

				autoPlayTrack = -1;
			}
			else if (autoPlayOnStart)
			{
				boolean playing = playlist.isSamePlaylist(audioService.getPlaylist());
				boolean playIt = audioService.isStopped() || (audioService.isPaused() && !playing);
				if (playIt)
				{
					playTrack(0);
				}
			}
			else
			{
				// Nothing is pending; autoPlayOnStart is already false, so skipping the clear
				// below changes nothing.
				return;
			}

			autoPlayOnStart = false;
		}
	}

	// Hands the new playlist to the service, keeping the service's current track selected.
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		if ((audioService == null) || (newPlaylist == null))
		{
			return;
		}

		Playlist currentList = audioService.getPlaylist();

		if (currentList != null)
		{
			Playlist.prepareComparison();

			if (!currentList.matches(playlist))
			{
				if (!currentList.isSamePlaylist(newPlaylist))
				{
					return;
				}

				int index = currentList.getCurrentIndex();

				if ((index == -1) || !AudioItem.areSame(currentList.getItem(index), audioService.getCurrentItem()))
				{
					AudioItem item = audioService.getCurrentItem();

					if (item != null)
					{
						index = newPlaylist.indexOf(item);

						if (index == -1)
						{
							index = newPlaylist.indexOfUri(item.uri);
						}
					}
					else
					{
						index = -1;
					}
				}

				if (newPlaylist.isValidIndex(index))
				{
					newPlaylist.setCurrentIndex(index);
				}
			}

			// The new list carries the service's playback state, which savePlaybackPosition later
			// stores under PREF_PLAYING.
			newPlaylist.playerState = audioService.getState();
		}

		// Also reached when the service had no list, which then simply receives this one.
		audioService.setPlaylist(newPlaylist);
		audioService.retryCount = 0;
	}

	/**
	 * Turns the manager's broadcasts into playlist updates. LOADED and EXPANDED install the
	 * manager's current playlist with the stored modes, sync it into the service and refresh the
	 * UI; NOT_LOADED falls back to expanding from resources; an expand error stops the refresh
	 * progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
				@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.velrovan.preikanankiri.Audio356234.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Worked out before the field is replaced, so it compares the service's list with
				// the old playlist: if the service had none or was on this list, the new list is
				// pushed to it unconditionally further down.
				boolean forceItemChange = (audioService != null)
						&& ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));

				Playlist.RepeatMode repeatMode = getRepeatMode();

				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist pl = Audio356234_PlaylistManager.getCurrentPlaylist();

				if (pl != null)
				{
					playlist = pl;

					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshAdapter();

					// The getters read the stored preferences, so the indicators show the modes
					// just assigned to the list.
					final Playlist.ShuffleMode assignedShuffleMode = getShuffleMode();
					updateShuffleIndicator(assignedShuffleMode);

					final Playlist.RepeatMode assignedRepeatMode = getRepeatMode();
					updateRepeatIndicator(assignedRepeatMode);

					// Writes the list back through the manager, now carrying the stored modes.
					savePlaylist();

					if (forceItemChange)
					{
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}

					updateSeekBar();

					if (audioService != null)
					{
						if (isPlayingCurrentPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused))
						{
							if (blinkTimer != null)
							{
								blinkTimer.start();
							}
						}
					}
				}
			}
			else if ("com.velrovan.preikanankiri.Audio356234.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No usable saved list: rebuild it from the resource arrays; the manager's answer
				// comes back to this receiver.
				expandPlaylist();
			}
			else if ("com.velrovan.preikanankiri.Audio356234.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same handling as LOADED, without the save, since the expand request already
				// asked the manager to save, and without the seek bar refresh. The refresh
				// progress is collapsed even when no list came back.
				boolean forceItemChange = (audioService != null)
						&& ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist pl = Audio356234_PlaylistManager.getCurrentPlaylist();
				if (pl != null)
				{
					playlist = pl;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshAdapter();
					final Playlist.ShuffleMode assignedShuffleMode = getShuffleMode();
					updateShuffleIndicator(assignedShuffleMode);
					final Playlist.RepeatMode assignedRepeatMode = getRepeatMode();
					updateRepeatIndicator(assignedRepeatMode);
					if (forceItemChange)
					{
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
				}
				hideRefreshItem();
			}
			else if ("com.velrovan.preikanankiri.Audio356234.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.velrovan.preikanankiri.Audio356234.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusString = intent.getStringExtra("com.velrovan.preikanankiri.PlaylistManager.extra.STATUS");
				if (statusString != null)
				{
					// The status string is converted with valueOf; only ERROR_EXPANDING needs UI
					// work, to stop the refresh progress started by expandPlaylist.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status)
					{
					default:
						break;

					case ERROR_SAVING:
						break;

					case ERROR_LOADING:
						break;

					case ERROR_EXPANDING:
						hideRefreshItem();
						break;
					}
				}
			}
		}
	}

	/**
	 * The manager receives the list through the static setCurrentPlaylist, not through the intent,
	 * so it must be set before the SAVE request starts.
	 */
	private void savePlaylist()
	{
		Intent saveIntent = new Intent(
				"com.velrovan.preikanankiri.Audio356234.PlaylistManager.action.SAVE", null,
				this, Audio356234_PlaylistManager.class);

		saveIntent.putExtra("com.velrovan.preikanankiri.PlaylistManager.extra.FILENAME", "Audio356234_playlist.json");

		Audio356234_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
				@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (!"com.velrovan.preikanankiri.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				"com.velrovan.preikanankiri.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Reacts to the playback service's local broadcasts. Every broadcast is ignored unless the
	 * service is playing this screen's list, so playback started from another list does not drive
	 * these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@SuppressWarnings("ConstantConditions")
		@Override
		public void onReceive(Context context, Intent intent)
		{

			String action = intent.getAction();

			if (!isPlayingCurrentPlaylist())
			{
				return;
			}

			if ("com.velrovan.preikanankiri.broadcast.STATE_CHANGED".equals(action))
			{
				String stateName = intent.getStringExtra("com.velrovan.preikanankiri.extra.STATE");

				intent.getIntExtra("com.velrovan.preikanankiri.extra.PLAYER_TYPE", 0);

				// The state arrives as an enum name and is converted with valueOf.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

				switch (state)
				{
				// Playing refreshes length and position, shows pause and stops the blink with the
				// label visible.
				case Playing:
				{
					updateSeekBar();
					updatePlayPauseButtons(true);

					if ((blinkTimer != null) && (currentTimeView != null))
					{
						blinkTimer.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}
					break;
				}

				// Preparing a new track: the title comes from the service, and progress and time
				// restart at zero.
				case Preparing:
				{
					if (audioService != null)
					{
						String nowPlayingText = audioService.getNowPlayingText();
						setTrackTitle(nowPlayingText);
					}

					updatePlayPauseButtons(true);

					if ((blinkTimer != null) && (currentTimeView != null))
					{
						blinkTimer.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}

					if (seekBar != null)
					{
						seekBar.setProgress(0);
					}

					setCurrentTime("0:00");
					break;
				}

				// onStop clears the cached seek bar, so it is looked up again before resetting.
				case Stopped:
				{
					if (seekBar == null)
					{
						seekBar = (SeekBar) findViewById(R.id.seekbar);
					}

					if (seekBar != null)
					{
						seekBar.setProgress(0);
					}

					setCurrentTime("0:00");
					updatePlayPauseButtons(false);

					if ((blinkTimer != null) && (currentTimeView != null))
					{
						blinkTimer.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}

					// After a stop the title is blanked unless it already shows the no_track
					// message.
					if ((statusText != null)
							&& !statusText.equals(getString(R.string.no_track)))
					{
						setTrackTitle("");
					}
					break;
				}

				case Paused:
				{
					updatePlayPauseButtons(false);

					if (blinkTimer != null)
					{
						blinkTimer.start();
					}
					break;
				}
				default:
					break;
				}

				// Rows are redrawn after every state change so their play state follows the
				// service.
				RecyclerView.Adapter adapter = songList.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.velrovan.preikanankiri.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					// The position extra defaults to 0 and drives both the bar and the label.
					int position = intent.getIntExtra(
							"com.velrovan.preikanankiri.extra.SEEK_POSITION", 0);

					seekBar.setProgress(position);

					String time = TimeFormatter.format(position);
					setCurrentTime(time);
				}
			}
			else if ("com.velrovan.preikanankiri.broadcast.NOW_PLAYING_TEXT_CHANGED"
					.equals(action))
			{
				String text = intent
						.getStringExtra("com.velrovan.preikanankiri.extra.NOW_PLAYING_TEXT");

				// An empty text shows no_track. A non-empty one is blanked while stopped unless
				// the title already reads no_track, matching the Stopped case above.
				if ((text == null) || (text.length() == 0))
				{
					text = getString(R.string.no_track);
				}
				else
				{
					if (audioService != null)
					{
						AudioService.PlaybackState state = audioService
								.getState();

						if (state == AudioService.PlaybackState.Stopped)
						{
							if ((statusText != null)
									&& !statusText.equals(getString(R.string.no_track)))
							{
								text = "";
							}
						}
					}
				}

				setTrackTitle(text);
			}
			else if ("com.velrovan.preikanankiri.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.velrovan.preikanankiri.broadcast.ERROR".equals(action))
			{
				String error = intent.getStringExtra("com.velrovan.preikanankiri.extra.ERROR_MESSAGE");

				if (error != null)
				{
					setTrackTitle(error);
				}
			}
		}
	}

	/**
	 * The time, current-time and title views are looked up on first use and then cached; onStop
	 * clears titleView and seekBar so they are found again after a restart.
	 */
	private void setTotalTime(String time)
	{
		if (totalTimeView == null)
		{
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}

		if (totalTimeView != null)
		{
			totalTimeView.setText(time);
		}
	}

	private void setCurrentTime(String time)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}

		if (currentTimeView != null)
		{
			currentTimeView.setText(time);
		}
	}

	/**
	 * Also records the text in statusText, which the stop handling and onSaveInstanceState read.
	 */
	private void setTrackTitle(String title)
	{
		statusText = title;

		if (titleView == null)
		{
			titleView = (TextView) findViewById(R.id.track_title);
		}

		if (titleView != null)
		{
			titleView.setText(title);
		}
	}

	/**
	 * Re-finds the seek bar and syncs it with the service; it stays disabled unless the service
	 * plays this list. With a track, the maximum and total come from the duration and the progress
	 * from getPosition, and a value of -1 from either shows 0:00. The title is taken from the
	 * service only when titleView is null, which playTrack forces. Position polling starts while
	 * playing.
	 */
	private void updateSeekBar()
	{
		seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (seekBar != null)
		{
			if ((audioService == null) || !isPlayingCurrentPlaylist())
			{
				seekBar.setEnabled(false);
				return;
			}

			seekBar.setEnabled(true);

			if (audioService.hasTrack())
			{
				int length = audioService.getDuration();

				seekBar.setMax(length);

				if (titleView == null)
				{
					String title = audioService.getNowPlayingText();

					setTrackTitle(title);
				}

				int progress = audioService.getPosition();

				String time;

				if (progress != -1)
				{
					seekBar.setProgress(progress);

					time = TimeFormatter.format(progress);
				}
				else
				{
					seekBar.setProgress(0);

					time = "0:00";
				}

				setCurrentTime(time);

				int total = audioService.getDuration();

				time = (total != -1) ? TimeFormatter.format(total) : "0:00";

				setTotalTime(time);

				if (audioService.isPlaying())
				{
					seekBar.postDelayed(progressRunnable, 1000);
				}
			}
			else
			{
				seekBar.setProgress(0);
			}

			SeekBar.OnSeekBarChangeListener listener = new SeekBar.OnSeekBarChangeListener()
			{
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress,
						boolean fromUser)
				{
					// Only user drags seek, and only while this list is playing; the time label
					// follows the thumb either way.
					if (fromUser && (audioService != null))
					{
						if (isPlayingCurrentPlaylist())
						{
							audioService.seekTo(progress);
						}

						setCurrentTime(TimeFormatter.format(progress));
					}
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar)
				{
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar)
				{
				}
			};

			seekBar.setOnSeekBarChangeListener(listener);

			// Reached only with a non-null service, since the null case returned earlier.
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * Rebuilds the list from resource arrays through the manager. An expander first builds a list
	 * carrying the path, the stored modes and this class name as id, published via
	 * setCurrentPlaylist; the EXPAND intent then passes the resource ids of the file, title,
	 * description and type arrays and asks for a save afterwards. Refresh progress shows until
	 * PLAYLIST_EXPANDED or ERROR_EXPANDING arrives.
	 */
	private void expandPlaylist()
	{
		Intent expandIntent = new Intent(
				"com.velrovan.preikanankiri.Audio356234.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio356234_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(
				this);

		expander.path = "Audio356234/playlist_825754_495624_356234";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.id = getClass().getName();

		Audio356234_PlaylistManager.setCurrentPlaylist(expander.build());

		int filesId = R.array.Audio356234_track_files;

		expandIntent.putExtra("com.velrovan.preikanankiri.PlaylistManager.extra.FILES_RES_ID", filesId);

		int titlesId = R.array.Audio356234_track_titles;

		expandIntent.putExtra("com.velrovan.preikanankiri.PlaylistManager.extra.TITLES_RES_ID", titlesId);

		int descriptionsId = R.array.Audio356234_track_descriptions;

		expandIntent.putExtra("com.velrovan.preikanankiri.PlaylistManager.extra.DESCRIPTIONS_RES_ID", descriptionsId);

		int typesId = R.array.Audio356234_track_types;

		expandIntent.putExtra("com.velrovan.preikanankiri.PlaylistManager.extra.TRACK_TYPES_RES_ID", typesId);

		expandIntent.putExtra("com.velrovan.preikanankiri.PlaylistManager.extra.FILENAME", "Audio356234_playlist.json");

		expandIntent.putExtra("com.velrovan.preikanankiri.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(expandIntent);

		showRefreshItem();
	}

	/**
	 * The file name is fixed rather than derived from this class, so any code opening the same
	 * name shares the stored shuffle and repeat modes.
	 */
	private SharedPreferences getPrefs()
	{
		final String prefsName = "com.velrovan.preikanankiri.AudioActivity";

		return getSharedPreferences(prefsName, Context.MODE_PRIVATE);
	}

	/**
	 * PREF_LIST_INDEX, PREF_CURRENT_PLAYLIST and PREF_PLAYING go to the activity's own
	 * getPreferences file; the two mode keys go to the getPrefs file.
	 */
	private static final String PREF_LIST_INDEX = "listIndex";
	private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
	private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";

	/**
	 * Holds the playlist's current index, written by savePlaybackPosition.
	 */
	private static final String PREF_CURRENT_PLAYLIST = "currentTrack";

	private static final String PREF_PLAYING = "playerState";

	/**
	 * The preference is read first, defaulting to OFF when nothing is stored; the playlist,
	 * service and OFF fallbacks below apply only when no preference file is returned.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		SharedPreferences prefs = getPrefs();

		Playlist.RepeatMode repeatMode = null;

		if (prefs != null)
		{
			String repeatModeName = prefs.getString(PREF_REPEAT_MODE,
					Playlist.RepeatMode.OFF.name());

			repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
		}

		if (repeatMode == null)
		{
			if (playlist != null)
			{
				repeatMode = playlist.repeatMode;
			}
			else if (audioService != null)
			{
				repeatMode = audioService.getRepeatMode();
			}
			else
			{
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}

		return repeatMode;
	}

	/**
	 * The preference is read first, defaulting to SEQUENTIAL when nothing is stored; the playlist,
	 * service and SEQUENTIAL fallbacks apply only when no preference file is returned.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		SharedPreferences prefs = getPrefs();

		Playlist.ShuffleMode playlistMode = null;

		if (prefs != null)
		{
			String playlistModeName = prefs.getString(PREF_PLAYLIST_MODE,
					Playlist.ShuffleMode.SEQUENTIAL.name());

			playlistMode = Playlist.ShuffleMode.valueOf(playlistModeName);
		}

		if (playlistMode == null)
		{
			if (playlist != null)
			{
				playlistMode = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				playlistMode = audioService.getShuffleMode();
			}
			else
			{
				playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return playlistMode;
	}

	/**
	 * Stores the first fully visible row, or 0 when none is, for refreshAdapter to scroll back to,
	 * plus the playlist's player state and current index. Called from onPause and before a
	 * refresh.
	 */
	private void savePlaybackPosition()
	{
		if (layoutManager == null)
		{
			return;
		}

		int index = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (index == -1)
			index = 0;

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null)
			{
				prefsEditor.putInt(PREF_LIST_INDEX, index);

				if (playlist != null)
				{
					prefsEditor.putString(PREF_PLAYING, playlist.playerState.name());
					prefsEditor.putInt(PREF_CURRENT_PLAYLIST,
							playlist.getCurrentIndex());
				}

				prefsEditor.commit();
			}
		}
	}

	/**
	 * The gate for most control and broadcast handling: true only while a service is known and its
	 * list is the same playlist as this screen's.
	 */
	private boolean isPlayingCurrentPlaylist()
	{
		return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * One Toast is reused and its text replaced, so quick repeated taps update one message instead
	 * of queueing several; null or empty text shows nothing.
	 */
	private void showToast(String message)
	{
		if ((message != null) && (message.length() > 0))
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Tints the controls. A swatchTextColor of -1 means no swatch text colour: the toolbar theme's
	 * text colour is used when the theme attribute resolves, otherwise normalColor keeps its
	 * value. The accent starts equal to normalColor and becomes the theme's secondary colour when
	 * the attribute resolves; the two indicators get the accent and everything else normalColor.
	 */
	private void applyColors(int swatchTextColor)
	{
		if (swatchTextColor == (-1))
		{
			int toolbarTheme = ThemeUtils.getAttrResourceId(this,
					R.attr.toolbar_theme);

			if (toolbarTheme != 0)
			{
				swatchTextColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));

				normalColor = swatchTextColor;
			}
		}
		else
		{
			normalColor = swatchTextColor;
		}

		accentColor = normalColor;

		int accentTheme = ThemeUtils.getAttrResourceId(this,
				R.attr.toolbar_theme);

		if (accentTheme != 0)
		{
			accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, accentTheme), normalColor);
		}

		ImageView playIndicator = (ImageView) findViewById(R.id.play);
		if (playIndicator != null)
		{
			playIndicator.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseIndicator = (ImageView) findViewById(R.id.pause);
		if (pauseIndicator != null)
		{
			pauseIndicator.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		}

		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null)
		{
			trackTitle.setTextColor(normalColor);
		}

		TextView timeTextView = (TextView) findViewById(R.id.time_current);
		if (timeTextView != null)
		{
			timeTextView.setTextColor(normalColor);
		}

		ImageView prevIndicator = (ImageView) findViewById(R.id.prev);
		if (prevIndicator != null)
		{
			prevIndicator.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView nextIndicator = (ImageView) findViewById(R.id.next);
		if (nextIndicator != null)
		{
			nextIndicator.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null)
		{
			shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null)
		{
			repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		TextView totalTextView = (TextView) findViewById(R.id.time_total);
		if (totalTextView != null)
		{
			totalTextView.setTextColor(normalColor);
		}
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int swatchTextColor)
	{
		// A swatch colour of -1 leaves the control bar background unchanged; the text colour is
		// applied either way.
		if (swatchColor != -1)
		{
			toolbarColor = swatchColor;

			LinearLayout controlView = (LinearLayout) findViewById(R.id.music_controls);
			if (controlView != null)
			{
				controlView.setBackgroundColor(toolbarColor);
			}
		}
		
		applyColors(swatchTextColor);
	}

	/**
	 * From API 23 writing system settings needs a separate user grant, checked with
	 * Settings.System.canWrite; older versions need none.
	 */
	private boolean canWriteSettings()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			return Settings.System.canWrite(this);
		}

		return true;
	}

	/**
	 * First step when that grant is missing: a confirm dialog, then the system write-settings
	 * screen for this package with request code 50. onActivityResult resumes with
	 * checkPermissionAndSet if the user granted it.
	 */
	private void requestWriteSettingsPermission(final int requestType,
			final int option)
	{
		this.permissionRequest = requestType;
		this.permissionOption = option;

		String message = getString(R.string.write_settings_permission_request);

		DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener()
		{
			@SuppressWarnings("ConstantConditions")
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(
							Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.velrovan.preikanankiri"));
					startActivityForResult(intent, 50);
					break;

				case DialogInterface.BUTTON_NEGATIVE:
				default:
					permissionRequest = -1;
					permissionOption = -1;
					break;
				}
			}
		};

		DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialogInterface)
			{
				permissionRequest = -1;
				permissionOption = -1;
			}
		};

		showConfirmDialog(message, onClick, onCancel);
	}

	/**
	 * A device without a TelephonyManager counts as having telephony; PHONE_TYPE_NONE means it has
	 * none, and then the ringtone option is hidden and refused.
	 */
	private boolean hasTelephony()
	{
		TelephonyManager tm = (TelephonyManager) this
				.getSystemService(Context.TELEPHONY_SERVICE);
		if (tm == null)
		{
			return true;
		}

		return tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Last step of setting a sound: it refuses with a long toast when external storage is not
	 * mounted, there is no playlist, the position gives no item, the track is a live stream, or a
	 * ringtone is asked for without telephony. Otherwise SetRingtoneService receives the item, the
	 * playlist folder and the RingtoneManager type.
	 */
	private void setRingtone(int position, int type)
	{
		String state = Environment.getExternalStorageState();

		if (!Environment.MEDIA_MOUNTED.equals(state))
		{
			Toast.makeText(
					this,
					getString(R.string.unable_to_set_no_external_storage,
							getRingtoneTypeName(type)), Toast.LENGTH_LONG)
					.show();
		}
		else
		{
			if (playlist != null)
			{
				AudioItem item = null;

				if (playlist.isValidIndex(position))
				{
					item = playlist.getItem(position);
				}

				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						Toast.makeText(
										this,
										getString(R.string.unable_to_set_live_stream,
												getRingtoneTypeName(type)),
										Toast.LENGTH_LONG).show();
					}
					else if (!hasTelephony()
							&& (type == RingtoneManager.TYPE_RINGTONE))
					{
						Toast.makeText(this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					}
					else
					{
						Intent service = new Intent(this,
								SetRingtoneService.class);

						service.putExtra("com.velrovan.preikanankiri.SetRingtoneService.AUDIO_ITEM",
								item);

						service.putExtra("com.velrovan.preikanankiri.SetRingtoneService.AUDIO_FOLDER",
								playlist.folder);

						service.putExtra("com.velrovan.preikanankiri.SetRingtoneService.RINGTONE_TYPE",
								type);

						startService(service);
					}
				}
				else
				{
					Toast.makeText(this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Starts the refresh progress by expanding the action view, or defers it through
	 * progressStarted while the menu is not built.
	 */
	private void showRefreshItem()
	{
		if (refreshItem != null)
		{
			MenuItemCompat.expandActionView(refreshItem);
			progressStarted = false;
		}
		else
		{
			// Menu not ready yet; apply once it is created.
			progressStarted = true;
		}
	}

	/**
	 * Collapses the progress and drops any deferred request.
	 */
	private void hideRefreshItem()
	{
		if (refreshItem != null)
		{
			MenuItemCompat.collapseActionView(refreshItem);
		}

		progressStarted = false;
	}

	/**
	 * Builds the controls and the list, restores saved state, decides on auto-play, then either
	 * builds the playlist from resources at once or asks the manager for it. Binding the services
	 * waits for onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		broadcastManager = android.support.v4.content.LocalBroadcastManager
				.getInstance(this);

		setToolbarTitle(R.string.Audio356234_activity_title);

		ViewStub controlStub = (ViewStub) findViewById(R.id.music_controls);
		if (controlStub != null)
		{
			controlStub.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated view keeps the id from its own layout.
			controlStub.setInflatedId(View.NO_ID);
			View controlView = controlStub.inflate();

			if (controlView == null)
			{
				controlStub.setVisibility(View.GONE);
			}
		}

		// Every control button routes to onClick; views the layout lacks are skipped.
		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null)
		{
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null)
		{
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null)
		{
			shuffleIndicator.setOnClickListener(this);
		}

		ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null)
		{
			repeatIndicator.setOnClickListener(this);
		}

		songList = (RecyclerView) findViewById(R.id.recycler);

		// The recycler view must exist in audio_main; it is used here without a null check.
		this.songList.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);

		songList.setLayoutManager(layoutManager);

		if (this.sourceId == -1)
		{
			this.sourceId = AppSettings.getAppNameId(this);
		}

		// The keys mirror onSaveInstanceState, and a restored statusText is shown again at once.
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState
					.getBoolean("ShowingTrackInfo");

			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			trackInfoItem = (AudioItem) savedInstanceState
					.getParcelable("GettingTrackInfo");

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState
					.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState
					.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt(
					"TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");

			if (statusText != null)
			{
				setTrackTitle(statusText);
			}

			progressStarted = savedInstanceState
					.getBoolean("StartProgressWhenActionReady");

			needRefreshAction = savedInstanceState
					.getBoolean("NeedRefreshAction");

			playlistExpandable = savedInstanceState
					.getBoolean("PlaylistIsExpandable");
		}
		else
		{
			showingTrackInfo = false;
		}

		boolean fromNotification = false;

		Intent intent = getIntent();
		if (intent != null)
		{
			int autoPlay = intent.getIntExtra("AutoPlayTrack", -1);

			fromNotification = intent.getBooleanExtra("fromNotification",
					false);

			if (autoPlay != -1)
			{
				autoPlayTrack = autoPlay;
			}
		}

		// Auto-play is for a fresh launch only: not after recreation and not when opened from the
		// notification.
		autoPlayOnStart = ((savedInstanceState == null) && !fromNotification);

		// If the manager is already loading or expanding, no new request is made and its broadcast
		// delivers the list. On a fresh start the expandable flags are worked out again, and the
		// progress is shown when an expand is running.
		boolean tracksLoading = Audio356234_PlaylistManager.isLoadingOrExpanding(this);

		if (!tracksLoading)
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio356234_track_types, R.array.Audio356234_track_files);

			if (playlistExpandable)
			{
				needRefreshAction = true;

				// A saved playlist up to a day old is reused unless track info is being restored.
				long maxAge;

				if (!showingTrackInfo && (trackInfoItem == null))
				{
					maxAge = 86400000L;
				}
				else
				{
					// With track info to restore, a maxAge of 0 is passed instead.
					maxAge = 0;
				}

				loadPlaylist(maxAge);
			}
			else
			{
				// Lists that need no expanding are built synchronously from the four resource
				// arrays.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Audio356234/playlist_825754_495624_356234";
				expander = expander.loadFromResources(this, R.array.Audio356234_track_files,
						R.array.Audio356234_track_titles,
						R.array.Audio356234_track_descriptions,
						R.array.Audio356234_track_types);

				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.id = getClass().getName();

				playlist = expander.build();

				refreshAdapter();
			}
		}
		else
		{
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio356234_track_types, R.array.Audio356234_track_files);
				needRefreshAction = playlistExpandable;
			}

			if (Audio356234_PlaylistManager.isExpanding(this))
			{
				showRefreshItem();
			}
		}

		// Hardware volume keys then adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);

		AdManager.loadContentAd(this, contentAdLayout);

		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE))
				.getDefaultDisplay();

		if (display != null)
			displayRotation = display.getRotation();

		// -1 makes applyColors start from the theme; onToolbarSwatchReady applies the swatch
		// later.
		applyColors(-1);
	}

	protected boolean isDetailActivity()
	{
		return false;
	}

	protected boolean isParentReachable()
	{
		return helper.isReachable(this, "material");
	}

	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * Request codes 1 to 3 come from checkPermissionAndSet and map to ringtone, notification and
	 * alarm; on a grant the stored position is set. Other codes go to the base class. The pending
	 * request is cleared after every result.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
		case 1:
			if ((grantResults.length > 0)
					&& (grantResults[0] == PackageManager.PERMISSION_GRANTED))
			{
				setRingtone(this.permissionOption, RingtoneManager.TYPE_RINGTONE);
			}
			break;

		case 2:
			if ((grantResults.length > 0)
					&& (grantResults[0] == PackageManager.PERMISSION_GRANTED))
			{
				setRingtone(this.permissionOption, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;

		case 3:
			if ((grantResults.length > 0)
					&& (grantResults[0] == PackageManager.PERMISSION_GRANTED))
			{
				setRingtone(this.permissionOption, RingtoneManager.TYPE_ALARM);
			}
			break;

		default:
			super.onRequestPermissionsResult(requestCode, permissions,
					grantResults);
			break;
		}

		this.permissionRequest = -1;
		this.permissionOption = -1;
	}

	/**
	 * Each time the menu opens, the radio items are checked from the stored modes; any repeat mode
	 * other than ONE_TRACK or ALL_TRACKS checks repeat off.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null)
		{
			SubMenu shuffleSubMenu = shuffleItem.getSubMenu();
			if (shuffleSubMenu != null)
			{
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				int shuffleOption = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on;

				MenuItem shuffleOptionItem = shuffleSubMenu
						.findItem(shuffleOption);
				if (shuffleOptionItem != null)
				{
					shuffleOptionItem.setChecked(true);
				}
			}
		}

		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null)
		{
			SubMenu repeatSubMenu = repeatItem.getSubMenu();
			if (repeatSubMenu != null)
			{
				Playlist.RepeatMode repeatMode = getRepeatMode();

				int repeatOption;

				switch (repeatMode)
				{
				case ONE_TRACK:
					repeatOption = R.id.repeat_mode_single;
					break;

				case ALL_TRACKS:
					repeatOption = R.id.repeat_mode_all;
					break;

				case OFF:
				default:
					repeatOption = R.id.repeat_mode_off;
					break;
				}

				MenuItem repeatOptionItem = repeatSubMenu
						.findItem(repeatOption);
				if (repeatOptionItem != null)
				{
					repeatOptionItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The share item is pinned to the toolbar with its icon when enabled and removed otherwise.
	 * The refresh item is kept only when needRefreshAction is set, and a deferred progress request
	 * is replayed now that the item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = this.getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareMenuEnabled)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (shareItem != null)
				{
					shareItem
							.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction)
		{
			this.refreshItem = menu.findItem(R.id.refresh);
			if (progressStarted)
			{
				showRefreshItem();
			}
		}
		else
		{
			this.refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);

		AdManager.loadContentAd(this, contentAdLayout);
	}

	/**
	 * Cancels any info fetch and drops the pending item and the service reference before the base
	 * teardown.
	 */
	@Override
	protected void onDestroy()
	{
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);

			trackInfoTask = null;
		}

		trackInfoItem = null;

		audioService = null;

		super.onDestroy();
	}

	/**
	 * Saves the scroll position and current track in the activity's own preferences every time the
	 * screen loses focus.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();

		savePlaybackPosition();

		retained = false;
	}

	/**
	 * Coming back to a stopped screen with an expandable list: the ad refreshes and, by manager
	 * status, the list is expanded again (EXPANDED) or reloaded from a save up to a day old
	 * (SAVED); other statuses leave it.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (playlistExpandable)
		{
			AdManager.refresh();
			PlaylistStatus status = Audio356234_PlaylistManager
					.getStatus(this);

			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retained = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The scroll offset is written only while the info dialog shows; otherwise the key is absent
	 * and onCreate reads 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if (trackInfoItem != null)
		{
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}

		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		if (showingTrackInfo && (trackInfoView != null))
		{
			View trackInfoScrollView = trackInfoView
					.findViewById(R.id.scrollview);

			if (trackInfoScrollView != null)
			{
				trackInfoScrollY = trackInfoScrollView.getScrollY();

				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", progressStarted);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	/**
	 * Re-reads the player type, binds the playback and cache services and registers the three
	 * local receivers. Each step is guarded by its flag or null field, so a second onStart without
	 * onStop does not repeat any of them. bindService does not deliver the START action to
	 * onStartCommand; playback begins only through startService intents.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		this.streamMode = PodcastPreferences.getPlayerType(this);

		if (!this.serviceBound)
		{
			if (!this.serviceStarting)
			{
				this.serviceStarting = true;

				Intent intent = new Intent("com.velrovan.preikanankiri.audio.action.START",
						null, this, AudioService.class);

				intent.putExtra("com.velrovan.preikanankiri.extra.PLAYER_TYPE", 0);

				bindService(intent, this.serviceConnection,
						Context.BIND_AUTO_CREATE);
			}
		}

		if (!this.cacheBound)
		{
			this.cacheBound = bindService(new Intent(this, AudioCacheService.class),
					this.cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}

		if (this.audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter(
					"com.velrovan.preikanankiri.broadcast.STATE_CHANGED");

			filter.addAction("com.velrovan.preikanankiri.broadcast.NOW_PLAYING_TEXT_CHANGED");

			filter.addAction("com.velrovan.preikanankiri.broadcast.POSITION_CHANGED");

			filter.addAction("com.velrovan.preikanankiri.broadcast.TRACK_CHANGED");

			filter.addAction("com.velrovan.preikanankiri.broadcast.ERROR");

			filter.addCategory(Intent.CATEGORY_DEFAULT);

			this.audioServiceReceiver = new AudioServiceReceiver();

			if (this.audioServiceReceiver != null)
			{
				// LocalBroadcastManager delivers only broadcasts sent inside this app's process.
				this.broadcastManager.registerReceiver(this.audioServiceReceiver,
						filter);
			}
		}

		if (this.ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter(
					"com.velrovan.preikanankiri.SetRingtoneService.RINGTONE_SET");

			filter.addAction("com.velrovan.preikanankiri.SetRingtoneService.ERROR");

			filter.addCategory(Intent.CATEGORY_DEFAULT);

			this.ringtoneReceiver = new SetRingtoneReceiver();

			if (this.ringtoneReceiver != null)
			{
				this.broadcastManager.registerReceiver(this.ringtoneReceiver,
						filter);
			}
		}

		if (this.playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter(
					"com.velrovan.preikanankiri.Audio356234.PlaylistManager.broadcast.PLAYLIST_LOADED");

			filter.addAction("com.velrovan.preikanankiri.Audio356234.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");

			filter.addAction("com.velrovan.preikanankiri.Audio356234.PlaylistManager.broadcast.PLAYLIST_SAVED");

			filter.addAction("com.velrovan.preikanankiri.Audio356234.PlaylistManager.broadcast.PLAYLIST_EXPANDED");

			filter.addAction("com.velrovan.preikanankiri.Audio356234.PlaylistManager.broadcast.ERROR");

			filter.addCategory(Intent.CATEGORY_DEFAULT);

			this.playlistReceiver = new PlaylistManagerReceiver();
			
			if (this.playlistReceiver != null)
			{
				this.broadcastManager.registerReceiver(this.playlistReceiver,
						filter);
			}
		}

		// Until the service connects this leaves the seek bar disabled.
		updateSeekBar();
	}

	/**
	 * Saves an expandable list unless the manager is busy, cancels the cache sync, unbinds both
	 * services, unregisters the receivers and forgets the cached views, so onStart can redo each
	 * step.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();
		
		if ((playlistExpandable)
				&& !Audio356234_PlaylistManager
				.isSavingOrExpanding(this))
		{
			savePlaylist();
		}

		if (this.infoTask != null)
		{
			this.infoTask.cancel(true);

			this.infoTask = null;
		}

		if (this.serviceBound || this.serviceStarting)
		{
			unbindService(this.serviceConnection);
			this.serviceBound = false;
			this.serviceStarting = false;
		}

		if (this.cacheBound)
		{
			unbindService(this.cacheServiceConnection);
			this.cacheBound = false;
		}

		if (this.audioServiceReceiver != null)
		{
			this.broadcastManager
					.unregisterReceiver(this.audioServiceReceiver);

			this.audioServiceReceiver = null;
		}

		if (this.ringtoneReceiver != null)
		{
			this.broadcastManager
					.unregisterReceiver(this.ringtoneReceiver);

			this.ringtoneReceiver = null;
		}

		if (this.playlistReceiver != null)
		{
			this.broadcastManager
					.unregisterReceiver(this.playlistReceiver);

			this.playlistReceiver = null;
		}

		this.titleView = null;
		this.seekBar = null;

		hideRefreshItem();
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * Makes position current in this list and plays it through the service. The adapter must
	 * return an item for the position, otherwise nothing plays, though the index has already
	 * moved. titleView is nulled so updateSeekBar takes the title from the service; if the
	 * connection is gone the intent is bound again and onServiceConnected takes over.
	 */
	private void playTrack(int position)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(position);
		}

		AudioItem item = null;

		PlaylistAdapter adapter = (PlaylistAdapter) songList.getAdapter();
		if (adapter != null)
		{
			item = (AudioItem) adapter.getItem(position);
		}

		if (item == null)
		{
			return;
		}

		if (audioService != null)
		{
			audioService.setPlaylist(playlist);

			audioService.retryCount = 0;

			audioService.setAutoPlay(false);

			Intent intent = new Intent(audioService.getPlayAction(),
					null, this, audioService.getClass());

			intent.putExtra("com.velrovan.preikanankiri.extra.TRACK_INDEX", position);
			startService(intent);

			titleView = null;

			if (!serviceBound)
			{
				serviceStarting = true;
				bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				updateSeekBar();
			}
		}
	}

	/**
	 * Context items carry the playlist position as item id and the action as group id: 1 to 3 set
	 * a sound, 4 shares, 6 shows track info, 11 downloads and plays, 12 downloads, 13 cancels a
	 * download, 14 and 15 play, 16 pauses, 17 stops, 18 resets progress and 19 deletes the cached
	 * file. Handled groups return true even when a guard skipped the action.
	 */
	@SuppressWarnings({ "ConstantConditions", "ConstantIfStatement" })
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int index = item.getItemId();

		if (index == -1)
		{
			return super.onContextItemSelected(item);
		}

		switch (item.getGroupId())
		{
		case 1:
			if (!ringtoneEnabled)
				break;
			// Sounds need write-settings first and then the storage permission; both steps
			// remember the group and position.
			if (canWriteSettings())
				checkPermissionAndSet(1, index);
			else
				requestWriteSettingsPermission(1, index);
			break;

		case 2:
			if (!notificationEnabled)
				break;
			if (canWriteSettings())
				checkPermissionAndSet(2, index);
			else
				requestWriteSettingsPermission(2, index);
			break;

		case 3:
			if (!alarmEnabled)
				break;
			if (canWriteSettings())
				checkPermissionAndSet(3, index);
			else
				requestWriteSettingsPermission(3, index);
			break;

		case 4:
			if (!shareEnabled)
				break;

			Intent shareIntent = null;

			if (playlist != null)
			{
				AudioItem audioItem = playlist.getItem(index);

				if (audioItem != null)
				{
					String nowPlaying = nowPlayingText(audioItem);

					if (nowPlaying.length() == 0)
					{
						nowPlaying = this.getString(R.string.listening_to,
								AppSettings.getAppName(this, this.sourceId));
					}

					shareIntent = new Intent();
					shareIntent.setAction(Intent.ACTION_SEND);
					shareIntent.setType("text/plain");
					shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
				}
				else
				{
					Toast.makeText(this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}

			if (shareIntent != null)
			{
				startActivity(shareIntent);

				return true;
			}

			break;

		case 6:
			if (playlist != null)
			{
				AudioItem audioItem = playlist.getItem(index);

				if (audioItem != null)
				{
					audioItem.type.isLiveStream();
					trackInfoItem = audioItem;
					// Showing the progress dialog makes onPrepareDialog start the fetch for
					// trackInfoItem.
					showDialog(Audio356234.DIALOG_GETTING_TRACK_INFO);
				}
			}

			break;

		case 11:
			if (playlist != null)
			{
				AudioItem audioItem = playlist.getItem(index);

				if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
				{
					// Each PendingIntent gets a fresh request code from IdGenerator; with flags 0,
					// Android would otherwise return an existing PendingIntent for an equal intent
					// and keep its old extras, since extras are not part of that match.
					int completionId = IdGenerator.next();

					Playlist currentPlaylist = playlist;
					String prefix = audioItem.title;
					
					Intent playIntent = new Intent("com.velrovan.preikanankiri.audio.action.PLAY",
							null, Audio356234.this, AudioService.class);

					playIntent.putExtra("com.velrovan.preikanankiri.extra.TRACK_INDEX", index);
					
					playIntent.putExtra("com.velrovan.preikanankiri.extra.PLAYER_TYPE", 0);

					if (currentPlaylist != null)
					{
						playIntent.putExtra("com.velrovan.preikanankiri.extra.PLAYLIST_ID", currentPlaylist.id);
					}
					
					playIntent.putExtra("com.velrovan.preikanankiri.extra.PLAYLIST_MANAGER_PREFIX", Audio356234_PlaylistManager.getPrefix());
					
					if ((prefix != null) && !prefix.isEmpty())
					{
						playIntent.putExtra("com.velrovan.preikanankiri.extra.TITLE", prefix);
					}

					// The play request also carries a PendingIntent that reloads this playlist
					// file, with its own request code.
					Intent playlistLoadIntent = Audio356234_PlaylistManager.createLoadIntent(this, "Audio356234_playlist.json");
					
					PendingIntent playlistLoadPendingIntent = PendingIntent.getService(this, IdGenerator.next(), playlistLoadIntent, 0);
					
					playIntent.putExtra("com.velrovan.preikanankiri.extra.PLAYLIST_LOAD_INTENT", playlistLoadPendingIntent);
					
					PendingIntent playPendingIntent = PendingIntent.getService(this, completionId, playIntent, 0);
					
					if (playPendingIntent != null)
					{
						// With a bound cache service it is called directly; otherwise a DOWNLOAD
						// intent carries the same uri and play request with autoplay set.
						if (cacheService != null)
						{
							cacheService.startDownload(audioItem.uri, false, true, playPendingIntent);
						}
						else
						{
							Intent downloadIntent = new Intent(
									"com.velrovan.preikanankiri.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(),
									AudioCacheService.class);

							downloadIntent.putExtra(
									"com.velrovan.preikanankiri.extra.FROM_URI",
									audioItem.uri);

							downloadIntent.putExtra(
									"com.velrovan.preikanankiri.extra.AUTOPLAY", true);

							downloadIntent.putExtra(
									"com.velrovan.preikanankiri.extra.AUTOPLAY_INTENT",
									playPendingIntent);

							startService(downloadIntent);
						}

						getEventName();
						getActivityTitleForAnalytics();
					}
					else
					{
						Toast.makeText(
								this,
								R.string.error_unable_to_start_audio_service,
								Toast.LENGTH_LONG).show();
					}
				}
			}

			break;

		case 12:
			if (playlist != null)
			{
				AudioItem audioItem = playlist.getItem(index);

				if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
				{
					if (cacheService != null)
					{
						cacheService.download(audioItem.uri);
					}
					else
					{
						Intent downloadIntent = new Intent(
								"com.velrovan.preikanankiri.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(),
								AudioCacheService.class);

						downloadIntent.putExtra(
								"com.velrovan.preikanankiri.extra.FROM_URI",
								audioItem.uri);

						downloadIntent.putExtra(
								"com.velrovan.preikanankiri.extra.AUTOPLAY", false);

						startService(downloadIntent);
					}
				}
			}

			break;

		case 13:
			if ((playlist != null) && (cacheService != null))
			{
				AudioItem audioItem = playlist.getItem(index);

				if (audioItem != null)
				{
					cacheService.cancelDownload(audioItem.uri);
				}
			}

			break;

		case 14:
		case 15:
			playTrack(index);
			getEventName();
			getActivityTitleForAnalytics();
			break;

		case 16:
			// Pause and stop act only on the track the service is currently playing from this
			// list.
			if ((audioService != null) && (playlist != null)
					&& playlist.isSamePlaylist(audioService.getPlaylist())
					&& playlist.isCurrentIndex(index))
			{
				audioService.retryCount = 0;
				audioService.setAutoPlay(false);

				Intent intent = new Intent(audioService.getPauseAction(),
						null, Audio356234.this, audioService.getClass());

				startService(intent);
			}

			break;

		case 17:
			if ((audioService != null) && (playlist != null)
					&& (playlist.isSamePlaylist(audioService.getPlaylist()) && (playlist
							.isCurrentIndex(index))))
			{
				audioService.retryCount = 0;
				audioService.setAutoPlay(false);

				Intent intent = new Intent(
						audioService.getStopAction(), null,
						Audio356234.this, audioService.getClass());

				startService(intent);
			}

			break;

		case 18:
			if ((audioService != null) && (playlist != null))
			{
				// For the current track the player also seeks to 0; for other tracks only the
				// stored progress is reset, which needs the cache service. Rows are redrawn only
				// when something was reset.
				boolean reset = false;

				if (playlist.isSamePlaylist(audioService.getPlaylist())
						&& playlist.isCurrentIndex(index))
				{
					audioService.retryCount = 0;
					audioService.setAutoPlay(false);
					audioService.seekTo(0);
					reset = true;

					if (cacheService != null)
					{
						cacheService.setProgress(playlist.getUri(index), 0);
					}
				}
				else
				{
					if (cacheService != null)
					{
						cacheService.setProgress(playlist.getUri(index), 0);
						reset = true;
					}
				}

				if (reset)
				{
					RecyclerView.Adapter adapter = songList.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();

						return true;
					}
				}
			}

			break;

		case 19:
			if (playlist != null)
			{
				AudioItem audioItem = playlist.getItem(index);

				if (audioItem != null)
				{
					if (cacheService != null)
					{
						cacheService.deleteCached(audioItem.uri);
					}
					else
					{
						Intent downloadIntent = new Intent(
								"com.velrovan.preikanankiri.AudioCache.action.DELETE", null,
								getApplicationContext(),
								AudioCacheService.class);

						downloadIntent.putExtra(
								"com.velrovan.preikanankiri.extra.FROM_URI",
								audioItem.uri);

						startService(downloadIntent);
					}
				}
			}

			break;

		default:
			return super.onContextItemSelected(item);
		}

		return true;
	}

	/**
	 * TRACK_INFO inflates a new view kept in trackInfoView, which onPrepareDialog fills and
	 * onSaveInstanceState reads for the scroll offset; OK and cancel clear showingTrackInfo.
	 * GETTING_TRACK_INFO is an indeterminate progress dialog whose cancel stops the fetch.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id)
		{
		case DIALOG_TRACK_INFO:
			LayoutInflater inflater = LayoutInflater.from(this);
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

			AlertDialog.Builder builder = new AlertDialog.Builder(this);

			return builder
					.setView(trackInfoView)

					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialogInterface,
								int i)
						{
							showingTrackInfo = false;
						}
					})

					.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialogInterface)
						{

							showingTrackInfo = false;
						}
					})

					.create();

		case DIALOG_GETTING_TRACK_INFO:
			ProgressDialog dialog = new ProgressDialog(this);
			dialog.setMessage(getString(R.string.getting_track_info));
			dialog.setIndeterminate(true);

			dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialogInterface)
				{
					if (trackInfoTask != null)
					{
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						trackInfoItem = null;
						removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
			});

			return dialog;

		default:
			return super.onCreateDialog(id);
		}
	}

	/**
	 * For the progress dialog this starts the fetch that suits the item; for the info dialog it
	 * fills each section from the trackInfo fields.
	 */
	@SuppressWarnings("ConstantConditions")
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		switch (id)
		{
		case DIALOG_GETTING_TRACK_INFO:
			final AudioItem item = this.trackInfoItem;

			if (item != null)
			{
				// Live streams fetch stream metadata; a failure remembers the URL and shows the
				// dialog without metadata, and a URL that already failed skips the fetch.
				if (item.type.isLiveStream())
				{
					StreamInfoTask.Callback callback = new StreamInfoTask.Callback()
					{
						@Override
						public void onMetadata(StreamMetadata metadata)
						{
							showTrackInfo(item, metadata);
						}

						@Override
						public void failed(String url)
						{
							lastBadHtml = url;

							showTrackInfo(item, StreamMetadata.empty());
						}
					};

					if (isNewHtml(item.uri))
					{
						trackInfoItem = item;
						StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
						trackInfoTask = streamInfoTask;
						streamInfoTask.execute(item.uri);
					}
					else
					{
						showTrackInfo(item, StreamMetadata.empty());
					}
				}
				else
				{
					// Other tracks read their tags. The callback clears the task, builds the texts
					// and posts a remove-then-show, so DIALOG_TRACK_INFO is rebuilt with a new
					// view before onPrepareDialog fills it.
					trackInfoItem = item;

					final InfoCallback callback = new InfoCallback()
					{
						@Override
						public void onTrackInfo(TrackInfo info)
						{
							trackInfoTask = null;
							trackInfoItem = null;

							if (handler != null)
							{
								String title;
								String album = "";
								String artist = "";
								String year = "";
								String description = "";

								if (info != null)
								{
									artist = info.artist;

									// A tag reading "<unknown>" is treated as missing, which hides
									// its section.
									if (artist.equals("<unknown>"))
									{
										artist = "";
									}

									title = info.title;

									if (title.length() == 0)
									{
										title = item.title;
									}

									album = info.album;

									if (album.equals("<unknown>"))
									{
										album = "";
									}

									year = info.year;

									// A year is wrapped in the metadata_year format; an empty one
									// stays empty and hidden.
									if (year.length() > 0)
									{
										year = getString(R.string.metadata_year,
														year);
									}

									// The tags carry no description; the item's own one is shown.
									if (item.description != null)
									{
										description = new String(
												item.description);

										// Drop the title when the description repeats it.
										if (description
												.startsWith(info.title)
												&& (description.length() > info.title
														.length()))
										{
											// e.g. title Song and description "Song - live" leave
											// "- live" once the title and the leading whitespace
											// are removed; a description equal to the title is not
											// longer than it and stays whole.
											description = description
													.substring(info.title
															.length());

											while (Character
													.isWhitespace(description
															.charAt(0)))
											{
												description = description
														.substring(1);

												if (description.length() == 0)
												{
													break;
												}
											}
										}
									}
								}
								else
								{
									title = item.title;
									description = item.description;
								}

								trackInfoTitle = title;
								trackInfoAlbum = album;
								trackInfoArtist = artist;
								trackInfoYear = year;
								trackInfoShoutcast = null;
								trackInfoDescription = description;
								trackInfoScrollY = 0;

								if (handler != null)
								{
									showingTrackInfo = true;
									handler.post(new Runnable()
									{
										@SuppressWarnings("ConstantConditions")
										@Override
										public void run()
										{
											removeDialog(DIALOG_GETTING_TRACK_INFO);
											removeDialog(DIALOG_TRACK_INFO);
											showDialog(DIALOG_TRACK_INFO);
										}
									});
								}
							}
						}
					};

					// Assets are opened as file descriptors under the playlist folder, e.g. folder
					// sounds and uri a.mp3 open sounds/a.mp3; other uris go to FileInfoTask
					// unchanged.
					if (item.isAsset())
					{
						AssetInfoTask infoTask = new AssetInfoTask(
								callback);
						trackInfoTask = infoTask;

						try
						{
							String location = item.uri;

							String folder = playlist != null ? playlist.folder : null;
							
							if ((folder != null) && !"".equals(folder))
							{
								location = folder + "/" + location;
							}

							AssetFileDescriptor afd = getAssets().openFd(
									location);
							
							infoTask.execute(afd);
						}
						catch (IOException exception)
						{
							// If the asset cannot be opened the dialog still appears, with the uri
							// as title and the item's description; an empty uri shows nothing.
							exception.printStackTrace();

							trackInfoTask = null;

							trackInfoItem = null;

							if (handler != null)
							{
								handler.post(new Runnable()
								{
									@Override
									public void run()
									{
										removeDialog(DIALOG_GETTING_TRACK_INFO);

										if (item.uri != null)
										{
											if (item.uri.length() != 0)
											{
												trackInfoTitle = item.uri;
												trackInfoAlbum = "";
												trackInfoArtist = "";
												trackInfoYear = "";
												trackInfoShoutcast = "";
												trackInfoDescription = item.description;
												trackInfoScrollY = 0;

												showingTrackInfo = true;
												showDialog(DIALOG_TRACK_INFO);
											}
										}
									}
								});
							}
						}
					}
					else
					{
						FileInfoTask infoTask = new FileInfoTask(callback);
						trackInfoTask = infoTask;

						String path;

						path = item.uri;

						infoTask.execute(path);
					}
				}
			}
			else if (handler != null)
			{
				// No pending item: the progress dialog is just removed.
				handler.post(new Runnable()
				{
					@Override
					public void run()
					{

						removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				});
			}
			break;

		case DIALOG_TRACK_INFO:
			// Every section follows one rule: heading, line and text are shown together when the
			// text is non-empty and hidden together otherwise.
			if (showingTrackInfo)
			{
				if (trackInfoView != null)
				{
					TextView titleText = (TextView) trackInfoView
							.findViewById(R.id.title_text);

					if (titleText != null)
					{
						String text;

						if ((trackInfoTitle != null)
								&& (trackInfoTitle.length() > 0))
						{
							text = trackInfoTitle;
						}
						else
						{
							text = getString(R.string.track_has_no_title);
						}

						titleText.setText(text);
					}

					View artistHeading = trackInfoView
							.findViewById(R.id.artist_heading);

					View artistLine = trackInfoView
							.findViewById(R.id.artist_line);

					TextView artistText = (TextView) trackInfoView
							.findViewById(R.id.artist_text);

					if ((trackInfoArtist != null)
							&& (trackInfoArtist.length() > 0))
					{
						if (artistHeading != null)
						{
							artistHeading.setVisibility(View.VISIBLE);
						}

						if (artistLine != null)
						{
							artistLine.setVisibility(View.VISIBLE);
						}

						if (artistText != null)
						{
							artistText.setText(trackInfoArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (artistHeading != null)
						{
							artistHeading.setVisibility(View.GONE);
						}

						if (artistLine != null)
						{
							artistLine.setVisibility(View.GONE);
						}

						if (artistText != null)
						{
							artistText.setVisibility(View.GONE);
						}
					}

					View albumHeading = trackInfoView
							.findViewById(R.id.album_heading);
					View albumLine = trackInfoView
							.findViewById(R.id.album_line);
					TextView albumText = (TextView) trackInfoView
							.findViewById(R.id.album_text);

					if ((trackInfoAlbum != null)
							&& (trackInfoAlbum.length() > 0))
					{
						if (albumHeading != null)
						{
							albumHeading.setVisibility(View.VISIBLE);
						}

						if (albumLine != null)
						{
							albumLine.setVisibility(View.VISIBLE);
						}

						if (albumText != null)
						{
							albumText.setText(trackInfoAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (albumHeading != null)
						{
							albumHeading.setVisibility(View.GONE);
						}

						if (albumLine != null)
						{
							albumLine.setVisibility(View.GONE);
						}

						if (albumText != null)
						{
							albumText.setVisibility(View.GONE);
						}
					}

					View yearHeading = trackInfoView
							.findViewById(R.id.year_heading);
					View yearLine = trackInfoView
							.findViewById(R.id.year_line);
					TextView yearText = (TextView) trackInfoView
							.findViewById(R.id.year_text);

					if ((trackInfoYear != null)
							&& (trackInfoYear.length() > 0))
					{
						if (yearHeading != null)
						{
							yearHeading.setVisibility(View.VISIBLE);
						}

						if (yearLine != null)
						{
							yearLine.setVisibility(View.VISIBLE);
						}

						if (yearText != null)
						{
							yearText.setText(trackInfoYear);
							yearText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (yearHeading != null)
						{
							yearHeading.setVisibility(View.GONE);
						}

						if (yearLine != null)
						{
							yearLine.setVisibility(View.GONE);
						}

						if (yearText != null)
						{
							yearText.setVisibility(View.GONE);
						}
					}

					View shoutcastHeading = trackInfoView
							.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView
							.findViewById(R.id.shoutcast_line);
					TextView shoutcastText = (TextView) trackInfoView
							.findViewById(R.id.shoutcast_text);

					if ((trackInfoShoutcast != null)
							&& (trackInfoShoutcast.length() > 0))
					{
						if (shoutcastHeading != null)
						{
							shoutcastHeading.setVisibility(View.VISIBLE);
						}

						if (shoutcastLine != null)
						{
							shoutcastLine.setVisibility(View.VISIBLE);
						}

						if (shoutcastText != null)
						{
							shoutcastText.setText(trackInfoShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (shoutcastHeading != null)
						{
							shoutcastHeading.setVisibility(View.GONE);
						}

						if (shoutcastLine != null)
						{
							shoutcastLine.setVisibility(View.GONE);
						}

						if (shoutcastText != null)
						{
							shoutcastText.setVisibility(View.GONE);
						}
					}

					View descriptionHeading = trackInfoView
							.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView
							.findViewById(R.id.description_line);
					TextView descriptionText = (TextView) trackInfoView
							.findViewById(R.id.description_text);

					if ((trackInfoDescription != null)
							&& (trackInfoDescription.length() > 0))
					{
						if (descriptionHeading != null)
						{
							descriptionHeading.setVisibility(View.VISIBLE);
						}

						if (descriptionLine != null)
						{
							descriptionLine.setVisibility(View.VISIBLE);
						}

						if (descriptionText != null)
						{
							descriptionText
									.setText(trackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);

							final ScrollView scrollView = (ScrollView) trackInfoView
									.findViewById(R.id.scrollview);
							if (scrollView != null)
							{
								// Restore the scroll position once layout has run.
								final Runnable scroller = new Runnable()
								{
									@Override
									public void run()
									{

										scrollView.scrollTo(0,
												trackInfoScrollY);
									}
								};

								scrollView.post(scroller);
							}
						}
					}
					else
					{
						if (descriptionHeading != null)
						{
							descriptionHeading.setVisibility(View.GONE);
						}

						if (descriptionLine != null)
						{
							descriptionLine.setVisibility(View.GONE);
						}

						if (descriptionText != null)
						{
							descriptionText.setVisibility(View.GONE);
						}
					}
				}
			}

			break;
		}
	}

	/**
	 * Repeat choices need a playlist or fall through to the base class; shuffle choices apply and
	 * then fall through. Share builds text from the service's track, else from the list's current
	 * item, else from the app name. Refresh saves the scroll position and expands again.
	 */
	@SuppressWarnings("ConstantConditions")
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = true;

		switch (item.getItemId())
		{
		case R.id.repeat_mode_all:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
			}
			else
			{
				handled = false;
			}
			break;

		case R.id.repeat_mode_single:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
			}
			else
			{
				handled = false;
			}
			break;

		case R.id.repeat_mode_off:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.OFF, null);
			}
			else
			{
				handled = false;
			}
			break;

		case R.id.shuffle_mode_on:
			setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
			// The base class also gets to see the shuffle items.
			handled = false;
			break;

		case R.id.shuffle_mode_off:
			setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			handled = false;
			break;

		case R.id.share:
			String nowPlaying = "";

			if ((audioService != null) && audioService.hasTrack())
			{
				String t = audioService.getNowPlayingText();

				// The no_track placeholder is never shared as a title.
				if ((t != null)
						&& (t.length() > 0)
						&& !t.equals(getString(R.string.no_track)))
				{
					nowPlaying = getString(R.string.listening_to, t);
				}

				AudioItem playingItem = audioService.getCurrentItem();

				if ((playingItem != null) && playingItem.hasUri())
				{
					if (nowPlaying.length() > 0)
					{
						nowPlaying += " ";
					}

					nowPlaying += playingItem.uri;
				}
			}
			else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
			{
				AudioItem playlistItem = playlist.getCurrentItem();

				nowPlaying = nowPlayingText(playlistItem);
			}

			if (nowPlaying.length() == 0)
			{
				nowPlaying = this.getString(R.string.listening_to,
						AppSettings.getAppName(this, this.sourceId));
			}

			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
			startActivity(intent);

			break;

		case R.id.refresh:
			savePlaybackPosition();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			
			break;

		case R.id.stop:
			if (audioService != null)
			{
				Intent stopIntent = new Intent(audioService.getStopAction(),
						null, this, audioService.getClass());

				startService(stopIntent);
			}

			break;

		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
					.show();
			break;

		default:
			handled = false;
			break;
		}

		if (handled || super.onOptionsItemSelected(item))
		{
			return true;
		}

		return false;
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Control bar buttons. Play hands this list to the service and plays its current index; prev
	 * and next go through the service only while it plays this list, and otherwise just move the
	 * selection in the list; shuffle toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and
	 * back to OFF.
	 */
	public void onClick(View view)
	{
		if (view == null)
		{
			return;
		}

		switch (view.getId())
		{
		case R.id.play:
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.retryCount = 0;

				Intent intent = new Intent(audioService.getPlayAction(),
						null, this, audioService.getClass());

				int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;

				intent.putExtra("com.velrovan.preikanankiri.extra.TRACK_INDEX", trackIndex);

				intent.putExtra("com.velrovan.preikanankiri.extra.PLAYER_TYPE", 0);

				startService(intent);

				getEventName();
				getActivityTitleForAnalytics();
			}
			break;

		case R.id.pause:
			if (audioService != null)
			{
				Intent pauseIntent = new Intent(audioService.getPauseAction(),
						null, this, audioService.getClass());

				startService(pauseIntent);
			}

			break;

		case R.id.stop:
			if (audioService != null)
			{
				Intent stopIntent = new Intent(audioService.getStopAction(),
						null, this, audioService.getClass());

				startService(stopIntent);
			}

			break;

		case R.id.prev:
			if (isPlayingCurrentPlaylist())
			{
				Intent previousIntent = new Intent(audioService.getPreviousAction(),
						null, this, audioService.getClass());

				startService(previousIntent);
			}
			else
			{
				if (playlist != null)
				{
					playlist.previous();

					RecyclerView.Adapter adapter = songList.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			}

			break;

		case R.id.next:
			if (isPlayingCurrentPlaylist())
			{
				Intent nextIntent = new Intent(audioService.getNextAction(),
						null, this, audioService.getClass());
				startService(nextIntent);
			}
			else
			{
				if (playlist != null)
				{
					playlist
							.advance(Playlist.AdvanceReason.MANUAL);

					RecyclerView.Adapter adapter = songList.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			}

			break;

		case R.id.indicator_shuffle:
		{
			Playlist.ShuffleMode playlistMode = getShuffleMode();

			if (playlistMode == Playlist.ShuffleMode.SEQUENTIAL)
			{
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else
			{
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
			
			break;

		case R.id.indicator_repeat:
		{
			Playlist.RepeatMode repeatMode = getRepeatMode();

			switch (repeatMode)
			{
			case OFF:
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
				break;

			case ONE_TRACK:
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
				break;

			case ALL_TRACKS:
				setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
				break;
			}
		}
			
			break;
		}
	}

	/**
	 * Entries use the action as group id and the position as item id, decoded by
	 * onContextItemSelected. Track info is offered only when the item exists, the ringtone only on
	 * devices with telephony.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, int position)
	{
		if (playlist != null)
		{
			if (playlist.isValidIndex(position))
			{
				AudioItem item = playlist.getItem(position);
				if (item != null)
				{
					menu.setHeaderTitle(item.title);

					menu.add(6, position, 0,
							R.string.audio_context_menu_track_info);
				}
				else
				{
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}

				if (ringtoneEnabled && hasTelephony())
				{
					menu.add(1, position, 0,
							R.string.audio_context_menu_ringtone);
				}

				if (notificationEnabled)
				{
					menu.add(2, position, 0,
							R.string.audio_context_menu_notification_sound);
				}

				if (alarmEnabled)
				{
					menu.add(3, position, 0,
							R.string.audio_context_menu_alarm_sound);
				}

				if (shareEnabled)
				{
					menu.add(4, position, 0,
							R.string.audio_context_menu_share);
				}
			}
		}
	}

	/**
	 * Negative positions are ignored; any other tap plays that row.
	 */
	@Override
	public void onItemClick(int position)
	{
		if (position < 0)
		{
			return;
		}

		playTrack(position);

		getEventName();
		getActivityTitleForAnalytics();
	}

	// Brings the cache service's per-track states in line with the files on disk and the player.
	final class CacheSyncTask extends AsyncTask<Object, Void, Boolean>
	{
		/**
		 * Runs on a background thread. For each track with a cache entry it checks the record
		 * against disk: a completed entry whose file is gone, or with storage unreadable, is
		 * marked incomplete; a DOWNLOADED one becomes completed if the file is there, else NONE.
		 * Queued downloadable non-live tracks are downloaded again when storage is writable, and
		 * PLAYING or STREAMING rows that are not current become STOPPED. The current track then
		 * gets STREAMING, PLAYING or PAUSED. Cancellation is checked per track.
		 */
		@Override
		protected final Boolean doInBackground(Object... params)
		{
			boolean changed = false;

			if ((playlist != null) && (cacheService != null))
			{
				boolean storageReadable = StorageUtils.isExternalStorageReadable();
				boolean storageWritable = StorageUtils.isExternalStorageWritable();

				if (audioService != null)
				{
					boolean playingThisList = playlist.isSamePlaylist(audioService.getPlaylist());
					// When another list plays, AudioItem.empty() is compared instead of the
					// service's item; isCurrent is only acted on together with playingThisList.
					AudioItem currentItem = playingThisList ? audioService.getCurrentItem() : AudioItem.empty();
					int count = playlist.size();

					for (int i = 0; (i < count) && !isCancelled(); i++)
					{
						AudioItem audioItem = playlist.getItem(i);

						if (audioItem != null)
						{
							String uri = audioItem.uri;
							boolean isCurrent = audioItem.isSameAs(currentItem);

							if (cacheService.hasEntry(uri))
							{
								CacheItem cacheItem = cacheService.getCacheItem(uri);

								if (cacheItem.completed)
								{
									if (!(storageReadable && isCachedFilePresent(cacheItem.fileName)))
									{
										cacheService.setCompleted(uri, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									if (storageReadable && isCachedFilePresent(cacheItem.fileName))
									{
										cacheService.setCompleted(uri, true);
									}
									else
									{
										cacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}

									changed = true;
								}

								CacheItem.CacheState status = cacheItem.state;

								if (storageWritable && (status == CacheItem.CacheState.QUEUED))
								{
									if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
									{
										cacheService.download(audioItem.uri);
									}
								}
								else if (((status == CacheItem.CacheState.PLAYING) || (status == CacheItem.CacheState.STREAMING))
										&& (!playingThisList || !isCurrent))
								{
									cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}

							if (playingThisList && isCurrent)
							{
								if (audioService.isPlaying())
								{
									if (audioService.isStreaming())
									{
										cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
									}
									else
									{
										cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
									}

									changed = true;
								}
								else if (audioService.isPaused())
								{
									cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				else
				{
					// Without a bound player only the file checks run, and playback-related states
					// are left as they are.
					int count = playlist.size();

					for (int i = 0; (i < count) && !isCancelled(); i++)
					{
						AudioItem audioItem = playlist.getItem(i);

						if (audioItem != null)
						{
							String uri = audioItem.uri;

							if (cacheService.hasEntry(uri))
							{
								CacheItem cacheItem = cacheService.getCacheItem(uri);

								if (cacheItem.completed)
								{
									if (storageReadable && isCachedFilePresent(cacheItem.fileName))
									{
										continue;
									}

									cacheService.setCompleted(uri, false);
								}
								else
								{
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
									{
										continue;
									}

									if (storageReadable && isCachedFilePresent(cacheItem.fileName))
									{
										cacheService.setCompleted(uri, true);
									}
									else
									{
										cacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
								}

								changed = true;
							}
						}
					}
				}
			}

			return changed;
		}

		@Override
		protected final void onCancelled()
		{
		}

		/**
		 * Runs on the main thread; rows are redrawn only when the sync changed something and was
		 * not cancelled.
		 */
		@Override
		protected final void onPostExecute(Boolean changed)
		{
			if (!isCancelled() && changed && (songList != null))
			{
				RecyclerView.Adapter adapter = songList.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
