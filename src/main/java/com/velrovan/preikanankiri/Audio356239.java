/*
 * An Android screen that lists a playlist of audio tracks and controls a playback service bound to
 * it, telling it what to do through start-service intents and following its state through local
 * broadcasts. onCreate either builds the playlist from resource arrays or asks a playlist manager
 * service to load or expand it. The answer arrives in PlaylistManagerReceiver and replaces the
 * playlist field. onStart binds the playback and cache services and registers three receivers, and
 * onStop undoes each of these. UI updates that depend on playback happen only while
 * isPlaylistActive shows that the service holds this screen's playlist. The context menu adds
 * per-track info dialogs, downloads, and ringtone setting behind a permission flow.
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
import android.support.v4.content.LocalBroadcastManager;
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

@SuppressWarnings("unused")
public class Audio356239 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * Shared by every instance of this screen; only isParentReachable uses it.
	 */
	private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
	private static boolean enabled = true;
	int appNameId = -1;

	private int toolbarColor;
	protected RecyclerView playlistView;
	protected LinearLayoutManager layoutManager;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private Playlist playlist;

	private SeekBar seekBar;
	private TextView trackTitleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private String statusText;

	/**
	 * The ringtone action and track index waiting on a permission answer. The action type also
	 * serves as the runtime permission request code. Every outcome resets the pair to INVALID and
	 * -1.
	 */
	private int pendingPermissionType = AudioContextMenuType.INVALID;
	private int pendingTrackIndex = -1;
	/**
	 * Re-read from PodcastPreferences on each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * One Toast is reused by showToast, so quick repeated toggles replace the visible text instead
	 * of queueing several toasts.
	 */
	private Toast toast = null;
	private MenuItem refreshMenuItem;
	/**
	 * Set when a refresh spinner is requested before the menu item exists. onCreateOptionsMenu
	 * then starts the spinner, and both values are kept across recreation.
	 */
	private boolean refreshSpinning;
	private boolean refreshNeeded;
	/**
	 * Both colours are overwritten by applyToolbarTheme, which onCreate calls with -1 and
	 * onToolbarSwatchReady calls again later.
	 */
	private int activeColor = -536870913;
	private int inactiveColor = -536870913;
	private View trackInfoView;
	/**
	 * The fields from here to trackInfoDescription hold the track-info dialog's content, so
	 * onSaveInstanceState can store it and onCreate can restore it after recreation.
	 */
	boolean showingTrackInfo;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The track whose info is being fetched. It is non-null from the menu choice until the fetch
	 * ends or is cancelled.
	 */
	AudioItem pendingTrackInfoItem;
	TrackInfoTask trackInfoTask;
	/**
	 * The URL of the last live stream whose metadata fetch failed, so isDifferentFromLastHtml can
	 * skip fetching it again. The volatile modifier makes a write from one thread visible to
	 * others.
	 */
	volatile String lastBadHtml;
	private boolean playlistExpandable;
	private AudioService audioService;
	/**
	 * audioServiceBound turns true only in onServiceConnected. bindRequested turns true as soon as
	 * bindService is called, which stops onStart from binding twice and lets onStop unbind a
	 * connection that has not arrived yet.
	 */
	private boolean audioServiceBound = false;
	private boolean bindRequested = false;

	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;
	/**
	 * A request to play the first track, made on a fresh launch. It is consumed once, by either
	 * refreshPlaylistAdapter or onServiceConnected, whichever first sees both a playlist and the
	 * service.
	 */
	private boolean autoPlayPending;
	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	/**
	 * Set when the instance is retained across a configuration change, and cleared again on every
	 * onPause.
	 */
	private boolean instanceRetained;

	//
	// Caching and download support
	//

	private CacheSyncTask cacheSyncTask;
	private AudioCacheService audioCacheService;
	private boolean cacheServiceBound;
	/**
	 * Cleared when the cache service disconnects.
	 */
	private CacheMonitor cacheMonitor;
	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * Always returns "audio_event". Every call in this class ignores the result.
	 */
	private static String getAnalyticsEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Dispatches the control bar buttons by view id. Play, pause and stop do nothing until the
	 * service is connected. Prev and next move the service's playback when it plays this playlist,
	 * and otherwise only move the local cursor and redraw the list.
	 */
	@Override
	public void onClick(View v) {
		if (v == null) {
			return;
		}
		int id = v.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				// Giving the service the local playlist before sending play makes the play action
				// start from this screen's list, not from whatever playlist the service held. If
				// there is no local playlist, track index 0 is sent.
				audioService.setPlaylist(playlist);
				audioService.retryCount = 0;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.velrovan.preikanankiri.extra.TRACK_INDEX",
						playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.velrovan.preikanankiri.extra.PLAYER_TYPE", 0);
				startService(intent);

				getAnalyticsEventName();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.prev) {
			if (isPlaylistActive()) {
				Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.next) {
			if (isPlaylistActive()) {
				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.advance(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle) {
			// Any mode other than SEQUENTIAL switches back to SEQUENTIAL, so the button flips
			// between two states.
			Playlist.ShuffleMode mode = getShuffleMode();
			if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			// The button cycles through the repeat modes: OFF to ONE_TRACK, ONE_TRACK to
			// ALL_TRACKS, and ALL_TRACKS back to OFF.
			Playlist.RepeatMode mode = getRepeatMode();
			switch (mode) {
				case OFF: {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
				}
				break;

				case ONE_TRACK: {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
				}
				break;

				case ALL_TRACKS: {
					setRepeatMode(Playlist.RepeatMode.OFF,
							getString(R.string.repeat_is_off));
				}
				break;
			}
		}
	}

	@Override
	public void onItemClick(int index) {
		// Negative indexes, such as the position of a row no longer bound, are ignored.
		if (index < 0) return;
		playTrack(index);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Moves the local cursor to index, then plays it only if the adapter has an item there and the
	 * service is connected. Auto-play is turned off and the play intent carries the index, so the
	 * service starts exactly this track.
	 */
	private void playTrack(int index) {
		Playlist playlistToUse = playlist;
		if (playlistToUse != null) {
			playlistToUse.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
		AudioItem track = adapter != null ? (AudioItem) adapter.getItem(index) : null;
		if (track != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.retryCount = 0;
			audioService.setAutoPlay(false);

			Intent intent = new Intent(audioService.getPlayAction(), null,
					this, audioService.getClass());
			intent.putExtra("com.velrovan.preikanankiri.extra.TRACK_INDEX", index);

			startService(intent);

			// Clearing the cached title view makes the next setupSeekBar call look the view up
			// again and fill it with the service's now-playing text (it does that only while the
			// field is null).
			trackTitleView = null;

			// With no binding yet, it binds using the same play intent. setupSeekBar then runs
			// from onServiceConnected, not here.
			if (!audioServiceBound) {
				bindRequested = true;
				bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
			} else {
				setupSeekBar();
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

		// From here on, onStart has to pair with onStop, which unbinds and unregisters everything
		// set up below, so that each started period holds exactly one binding and one receiver of
		// each kind.
		playerType = PodcastPreferences.getPlayerType(this);

		if (!audioServiceBound && !bindRequested) {
			bindRequested = true;
			// The first binding uses a plain start action. Playback itself starts only from the
			// play paths, such as playTrack or the autoplay checks.
			Intent intent = new Intent("com.velrovan.preikanankiri.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.velrovan.preikanankiri.extra.PLAYER_TYPE", 0);
			bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service is bound beside the audio service and unbound in onStop.
		if (!cacheServiceBound) {
			// The result of bindService is stored directly. If the bind fails, the flag stays
			// false, nothing is unbound in onStop, and the next onStart tries again.
			cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection,
					Context.BIND_AUTO_CREATE);
		}

		// Each receiver is created only when its field is null. onStop nulls the field after
		// unregistering it, so a start/stop cycle never registers the same receiver twice.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.velrovan.preikanankiri.broadcast.STATE_CHANGED");
			filter.addAction("com.velrovan.preikanankiri.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.velrovan.preikanankiri.broadcast.POSITION_CHANGED");
			filter.addAction("com.velrovan.preikanankiri.broadcast.TRACK_CHANGED");
			filter.addAction("com.velrovan.preikanankiri.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (setRingtoneReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.velrovan.preikanankiri.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.velrovan.preikanankiri.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.velrovan.preikanankiri.Audio356239.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.velrovan.preikanankiri.Audio356239.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.velrovan.preikanankiri.Audio356239.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.velrovan.preikanankiri.Audio356239.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.velrovan.preikanankiri.Audio356239.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Fills the seek bar from the service if it is already connected. Otherwise the bar stays
		// disabled until onServiceConnected calls this again.
		setupSeekBar();
	}

	/**
	 * Turns playback broadcasts into UI changes. Every broadcast is dropped while the service
	 * plays another playlist, so this screen never shows the progress of someone else's list.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!isPlaylistActive()) {
				return;
			}

			if ("com.velrovan.preikanankiri.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.velrovan.preikanankiri.extra.STATE");
				intent.getIntExtra("com.velrovan.preikanankiri.extra.PLAYER_TYPE", 0);

				// Enum valueOf throws if the state extra is missing or holds a name PlaybackState
				// does not define.
				AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(stateName);
				switch (newState) {
					// A new track is being prepared. Showing its title, zeroing progress and
					// stopping the blink gives a clean start before the Playing broadcast arrives.
					case Preparing: {
						if (audioService != null) {
							String trackTitle = audioService.getNowPlayingText();
							setTrackTitle(trackTitle);
						}
						updatePlayPauseButtons(true);
						if (blinkTimer != null && currentTimeView != null) {
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
					}
					break;

					case Playing: {
						setupSeekBar();
						updatePlayPauseButtons(true);
						if (blinkTimer != null && currentTimeView != null) {
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
					}
					break;

					// Paused only starts the blinking of the elapsed time. Playing, Preparing and
					// Stopped stop it and make the label visible again.
					case Paused: {
						updatePlayPauseButtons(false);
						if (blinkTimer != null) {
							blinkTimer.start();
						}
					}
					break;

					case Stopped: {
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						if (blinkTimer != null && currentTimeView != null) {
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						// The title is blanked unless it already shows the no_track text, so that
						// placeholder survives a stop.
						if (statusText != null &&
								!statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
					}
					break;
				}

				// The list is redrawn after every state change so each row's play or pause
				// indicator follows the service.
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.velrovan.preikanankiri.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The position uses the same units as the seek bar maximum, which setupSeekBar
					// takes from the service's duration.
					int seekPosition = intent.getIntExtra("com.velrovan.preikanankiri.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
			} else if ("com.velrovan.preikanankiri.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.velrovan.preikanankiri.extra.NOW_PLAYING_TEXT");
				// An empty or missing text shows the no_track placeholder. A real title that
				// arrives while the service is stopped is blanked, unless the title already shows
				// no_track.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else if (audioService != null &&
						audioService.getState() == AudioService.PlaybackState.Stopped &&
							statusText != null && !statusText.equals(getString(R.string.no_track))) {
					nowPlayingText = "";
				}
				setTrackTitle(nowPlayingText);
			} else if ("com.velrovan.preikanankiri.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.velrovan.preikanankiri.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.velrovan.preikanankiri.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * Exactly one of play and pause is visible. Pause shows only while the service is playing this
	 * screen's playlist, so a different list playing elsewhere still shows play here.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean playing = isPlaying && isPlaylistActive();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.velrovan.preikanankiri.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.velrovan.preikanankiri.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Takes the playlist manager's results. LOADED and EXPANDED both adopt the manager's current
	 * playlist, keep the user's repeat and shuffle choices, sync it into the service and redraw.
	 * LOADED also saves the playlist, NOT_LOADED falls back to expanding from resources, and an
	 * expansion error only stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.velrovan.preikanankiri.Audio356239.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Must be computed before the playlist field is replaced, because isSamePlaylist
				// compares against the playlist this screen showed until now. A service with no playlist
				// counts as already playing, so it receives the new one as well.
				boolean alreadyPlaying =
						audioService != null &&
								(audioService.getPlaylist() == null ||
										audioService.getPlaylist().isSamePlaylist(playlist));
				// Repeat and shuffle are read before the playlist is replaced, so the new list
				// inherits the current modes. The modes come from preferences first, which makes
				// them the stored user choice.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio356239_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistAdapter();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					// A loaded playlist is written back at once, so the stored copy matches the
					// modes just applied.
					savePlaylist();
					if (alreadyPlaying) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}

					// The seek bar is rebuilt because the playlist identity may have changed,
					// which changes whether isPlaylistActive allows it to be enabled.
					setupSeekBar();

					if (audioService != null && isPlaylistActive()) {
						if (audioService.getState() == AudioService.PlaybackState.Paused) {
							if (blinkTimer != null) {
								blinkTimer.start();
							}
						}
					}
				}
			} else if ("com.velrovan.preikanankiri.Audio356239.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No stored playlist could be loaded, so it is rebuilt from the resource arrays.
				// The resulting EXPANDED broadcast comes back into this receiver.
				expandPlaylist();
			} else if ("com.velrovan.preikanankiri.Audio356239.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same adoption steps as LOADED, except that no save happens here: expandPlaylist
				// asks the manager to save after expanding.
				boolean alreadyPlaying =
						audioService != null &&
								(audioService.getPlaylist() == null ||
										audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio356239_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistAdapter();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					if (alreadyPlaying) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
				}
				stopRefreshing();
			} else if ("com.velrovan.preikanankiri.Audio356239.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.velrovan.preikanankiri.Audio356239.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status extra names a PlaylistStatus constant. Only ERROR_EXPANDING has an
				// effect, which is stopping the spinner that expandPlaylist started.
				String errorStatus = intent.getStringExtra("com.velrovan.preikanankiri.PlaylistManager.extra.STATUS");
				if (errorStatus != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(errorStatus);
					switch (status) {
						case ERROR_EXPANDING: {
							stopRefreshing();
						}
						break;

						case ERROR_LOADING: {
						}
						break;

						case ERROR_SAVING: {
						}
						break;
					}
				}
			}
		}
	}

	/**
	 * Hands a freshly loaded playlist to the service while keeping the track it is playing. If the
	 * service holds an unrelated playlist, the method returns without replacing it. If the service
	 * holds an equivalent list whose content differs, the current index is found again in the new
	 * list.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepareComparison();
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// The service's index is kept if the item at that index is still the one the
					// service plays. Otherwise the played item is searched for in the new list by
					// item, then by URI. Example: the index is 3 but item 3 is not the playing
					// item; indexOf finds it at 5, so the new list's cursor becomes 5. If both
					// searches give -1, the new list's cursor is left unchanged.
					int currentTrack = servicePlaylist.getCurrentIndex();
					if (currentTrack == -1 || !AudioItem.areSame(
							servicePlaylist.getItem(currentTrack),
							audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							currentTrack = newPlaylist.indexOf(item);
							if (currentTrack == -1) {
								currentTrack = newPlaylist.indexOfUri(item.uri);
							}
						} else {
							currentTrack = -1;
						}
					}
					if (newPlaylist.isValidIndex(currentTrack)) {
						newPlaylist.setCurrentIndex(currentTrack);
					}
				}
				// The service's playback state is copied into the new playlist, and
				// savePreferencesState later stores it.
				newPlaylist.playerState = audioService.getState();
			}
			// Reached when the service had no playlist, when the playlists match, or when the
			// cursor was re-synced above. The retry count is reset because the service now holds a
			// new list.
			audioService.setPlaylist(newPlaylist);
			audioService.retryCount = 0;
		}
	}

	/**
	 * False when the cache service is not connected or the name is null or empty. Otherwise the
	 * cache service maps the entry's file name to a path, and the file's existence on disk
	 * decides.
	 */
	private boolean isCachedFilePresent(String path) {
		return audioCacheService != null && path != null && path.length() > 0
				&& new File(audioCacheService.getFilePath(path)).exists();
	}

	/**
	 * The stored preference wins. When the key is absent, the stored default is the name of OFF,
	 * so the fallbacks below run only if there are no preferences at all. valueOf throws if the
	 * stored string is not a RepeatMode name.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		SharedPreferences prefs = getPlayerPreferences();
		Playlist.RepeatMode repeatMode =
				prefs != null ?
						Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
								Playlist.RepeatMode.OFF.name())) : null;
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * Same lookup as getRepeatMode for the PLAYLIST_MODE key, with SEQUENTIAL as the stored
	 * default.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		SharedPreferences prefs = getPlayerPreferences();
		Playlist.ShuffleMode shuffleMode =
				prefs != null ?
						Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
								Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * The local playlist is reshuffled on every switch to SHUFFLE. The service's playlist is
	 * reshuffled only when its shuffle order differs from the local one, or when there is none.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				// Reshuffling the service copy only when its order differs from the local one
				// keeps the service's order unchanged when both already agree. With no local
				// playlist, the service copy is always reshuffled.
				if (playlist != null
						? !servicePlaylist.hasSameOrder(playlist)
						: true) {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIcon(shuffleMode);
		SharedPreferences prefs = getPlayerPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// commit writes synchronously. getShuffleMode reads this key back, so later reads
				// and the icon agree with this choice.
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				//noinspection deprecation
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Applies the mode to the service first, then to the local playlist, the icon and the stored
	 * preference. A null or empty message skips the toast, which the menu path uses.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIcon(repeatMode);
		SharedPreferences prefs = getPlayerPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				//noinspection deprecation
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * The same click listener serves both buttons and tells them apart by the button id it
	 * receives. Dismissing the dialog without a button goes to cancelListener.
	 */
	private void showConfirmDialog(String text, DialogInterface.OnClickListener clickListener,
								   DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).
				setMessage(text).
				setPositiveButton(android.R.string.ok, clickListener).
				setNegativeButton(android.R.string.cancel, clickListener).
				setOnCancelListener(cancelListener).
				create().
				show();
	}

	/**
	 * Asks the manager to load the stored playlist file. The result comes back as a
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast. Callers pass 86400000 ms, which is 24
	 * hours, or 0.
	 */
	private void loadPlaylist(long maxAgeMilliseconds) {
		Intent intent = new Intent("com.velrovan.preikanankiri.Audio356239.PlaylistManager.action.LOAD", null, this,
				Audio356239_PlaylistManager.class);
		intent.putExtra("com.velrovan.preikanankiri.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.velrovan.preikanankiri.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
		startService(intent);
	}

	/**
	 * False for a null URL or for the URL of the last failed fetch, so a failing stream is not
	 * queried again.
	 */
	private boolean isDifferentFromLastHtml(String html) {
		return html != null && !html.equals(lastBadHtml);
	}

	/**
	 * statusText is stored even when the view is missing. onSaveInstanceState keeps it, and the
	 * receivers compare it with the no_track text.
	 */
	private void setTrackTitle(String statusText) {
		this.statusText = statusText;

		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(statusText);
		}
	}

	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private void setTotalTime(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * Looks the bar up again on every call, because onStop nulls the field. The bar is enabled
	 * only while the service plays this playlist. Its maximum becomes the service's duration, and
	 * a position of -1 shows as 0 and "0:00". While playing, a one-second progress loop starts.
	 */
	private void setupSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlaylistActive()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					int position;
					int duration = audioService.getDuration();
					seekBar.setMax(duration);
					// The title is filled from the service only when the view has not been found
					// yet, for example just after playTrack cleared it.
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					duration = audioService.getDuration();
					// A duration of -1 shows as "0:00".
					setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only changes made by the user's drag seek the service, and only for the
						// active playlist. Programmatic setProgress calls from the broadcasts and
						// the timer have fromUser false, so they do not seek.
						if (fromUser && audioService != null) {
							if (isPlaylistActive()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * Polls the service's position once a second and reposts itself only while the service is
	 * playing. After a pause or stop the loop ends, and setupSeekBar or onServiceConnected starts
	 * it again.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			if (audioService == null) {
				return;
			}
			if (seekBar != null) {
				int seekPosition = audioService.getPosition();
				if (seekPosition != -1) {
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				} else {
					seekBar.setProgress(seekPosition);
					setCurrentTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressRunnable, 1000);
				}
			}
		}
	};

	/**
	 * Builds the share text for an item. The title comes first, then whichever of artist, album
	 * and year exist, in brackets and separated by commas, then the URI. Example: title "Song",
	 * artist "A", no album, year "1999" and a URI gives "Song (A, 1999) uri". An item with no
	 * title uses only its URI. Either way the result is wrapped in the listening_to string.
	 */
	private String formatTrackText(AudioItem audioItem) {
		String trackText = "";
		String trackTitle;
		if (audioItem != null && (trackTitle = audioItem.title) != null && trackTitle.length() > 0)  {
			String artist = audioItem.artist;
			String album = audioItem.album;
			String year = audioItem.year;
			boolean hasArtist = artist != null && artist.length() > 0;
			boolean hasAlbum = album != null && album.length() > 0;
			boolean hasYear = year != null && year.length() > 0;
			if (hasArtist || hasAlbum || hasYear) {
				String extra = " (";
				if (hasArtist) {
					extra += artist;
					if (hasAlbum) {
						extra += ", " + album;
					}
					if (hasYear) {
						extra += ", " + year;
					}
				} else if (hasAlbum) {
					extra += album;
					if (hasYear) {
						extra += ", " + year;
					}
				} else if (hasYear) {
					extra += year;
				}
				extra += ")";
				trackTitle += extra;
			}
			if (audioItem.hasUri()) {
				if (trackTitle.length() > 0) {
					trackTitle += " ";
				}
				trackTitle += audioItem.uri;
			}
			trackText = trackTitle;
		} else {
			String uri = audioItem != null ? audioItem.uri : null;
			if (uri != null && uri.length() > 0) {
				trackText = audioItem.uri;
			}
		}
		return getString(R.string.listening_to, trackText);
	}

	/**
	 * Attaches the current playlist to the list: an adapter is created the first time and
	 * re-pointed after that. It then starts a cache sync, restores the scroll position saved by
	 * savePreferencesState, and may consume a pending autoplay request.
	 */
	private void refreshPlaylistAdapter() {
		if (playlistView == null) {
			return;
		}
		if (playlistView.getAdapter() == null) {
			playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
					R.layout.audio_list_row_audio356239));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		startCacheSync();
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int listPosition = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listPosition);
			}
		}
		if (playlist != null && audioService != null) {
			boolean waitingToPlay = false;
			boolean streaming;
			// A track index from the launching intent takes priority over the plain
			// autoplay-first-track request. Both are consumed here once a playlist and the service
			// are present. Playback is started only while the service is stopped, or paused on a
			// different playlist.
			if (autoPlayTrack >= 0) {
				streaming = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() ||
						(audioService.isPaused() && !streaming)) {
					playTrack(autoPlayTrack);
				}
				// Both requests are cleared even when playback was not started, so a later refresh
				// or reconnect never replays them.
				autoPlayTrack = -1;
				waitingToPlay = true;
			} else if (autoPlayPending) {
				streaming = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() ||
						(audioService.isPaused() && !streaming)) {
					playTrack(0);
				}
				waitingToPlay = true;
			}
			if (waitingToPlay) {
				autoPlayPending = false;
			}
		}
	}

	/**
	 * Once the cache service is bound and a playlist is there, the list gets the cache service for
	 * its rows' cache states, and a new CacheSyncTask reconciles the cache entries with the files
	 * on disk and with the playback.
	 */
	private void startCacheSync() {
		PlaylistAdapter adapter = playlistView != null ? (PlaylistAdapter) playlistView.getAdapter() : null;
		if (audioCacheService != null && cacheServiceBound && playlist != null && adapter != null) {
			adapter.setCacheService(audioCacheService);
			// cancel(true) only flags the old task. Its loop checks isCancelled and stops early,
			// and its onPostExecute skips the redraw.
			if (cacheSyncTask != null) {
				cacheSyncTask.cancel(true);
			}
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = this;
			cacheSyncTask.execute();
		}
	}

	/**
	 * True only when the service is connected, a local playlist exists, and the service's playlist
	 * counts as the same list. Most playback UI updates depend on this check.
	 */
	private boolean isPlaylistActive() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Publishes a playlist built from the screen's path, the current modes, and an id taken from
	 * the class name as the manager's current playlist. Then it asks the manager to expand it from
	 * the four resource arrays and save it to PLAYLIST_FILENAME. The answer arrives as
	 * PLAYLIST_EXPANDED or ERROR. The spinner runs until then.
	 */
	private void expandPlaylist() {
		Intent expandIntent = new Intent("com.velrovan.preikanankiri.Audio356239.PlaylistManager.action.EXPAND", null,
				this.getApplicationContext(), Audio356239_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Audio356239/playlist_825754_495624_356239";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.id = getClass().getName();
		Audio356239_PlaylistManager.setCurrentPlaylist(expander.build());
		expandIntent.putExtra("com.velrovan.preikanankiri.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio356239_track_files);
		expandIntent.putExtra("com.velrovan.preikanankiri.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio356239_track_titles);
		expandIntent.putExtra("com.velrovan.preikanankiri.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio356239_track_descriptions);
		expandIntent.putExtra("com.velrovan.preikanankiri.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio356239_track_types);
		expandIntent.putExtra("com.velrovan.preikanankiri.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		expandIntent.putExtra("com.velrovan.preikanankiri.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
		startRefreshing();
	}

	private void savePlaylist() {
		Intent saveIntent = new Intent("com.velrovan.preikanankiri.Audio356239.PlaylistManager.action.SAVE", null,
				this, Audio356239_PlaylistManager.class);
		saveIntent.putExtra("com.velrovan.preikanankiri.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		// The manager saves whatever is published as its current playlist, so publishing has to
		// happen before the save intent is sent.
		Audio356239_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	/**
	 * A background colour of -1 leaves the control bar colour unchanged. The text colour is passed
	 * on, and -1 there means it is taken from the toolbar theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
		if (backgroundColor != -1) {
			toolbarColor = backgroundColor;

			LinearLayout controlsView = (LinearLayout) findViewById(R.id.music_controls);
			if (controlsView != null) {
				controlsView.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarTheme(textColor);
	}

	/**
	 * activeColor tints the transport buttons and time labels. inactiveColor is a secondary colour
	 * derived from it for the shuffle and repeat indicators, and updateShuffleIcon and
	 * updateRepeatIcon switch those indicators between the two.
	 */
	private void applyToolbarTheme(int defaultColor) {
		if (defaultColor == -1) {
			int toolbarThemeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (toolbarThemeResId != 0) {
				this.activeColor = ThemeUtils.getTextColor(
						ThemeUtils.getThemedContext(this, toolbarThemeResId));
			}
		} else {
			activeColor = defaultColor;
		}
		inactiveColor = activeColor;
		int toolbarThemeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (toolbarThemeResId != 0) {
			inactiveColor = ThemeUtils.getSecondaryColor(
					ThemeUtils.getThemedContext(this, toolbarThemeResId), activeColor);
		}
		ImageView playView = (ImageView) findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseView = (ImageView) findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackView = (TextView) findViewById(R.id.track_title);
		if (trackView != null) {
			trackView.setTextColor(activeColor);
		}
		TextView currentView = (TextView) findViewById(R.id.time_current);
		if (currentView != null) {
			currentView.setTextColor(activeColor);
		}
		ImageView prevView = (ImageView) findViewById(R.id.prev);
		if (prevView != null) {
			prevView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextView = (ImageView) findViewById(R.id.next);
		if (nextView != null) {
			nextView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleView != null) {
			shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatView != null) {
			repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalView = (TextView) findViewById(R.id.time_total);
		if (totalView != null) {
			totalView.setTextColor(activeColor);
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Stores the scroll position and playback cursor each time the screen leaves the
		// foreground.
		savePreferencesState();
		instanceRetained = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only playlists filled by expansion are refreshed on restart. If the manager's last
		// recorded status is EXPANDED, it expands again. If it is SAVED, the stored file is
		// reloaded, with 24 hours as the maximum age.
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio356239_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		instanceRetained = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// The playlist is saved on stop unless the manager is still saving or expanding.
		if (playlistExpandable && !Audio356239_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// It unbinds even if only a bind was requested, since bindService registered the
		// connection as soon as it was called. Both flags are reset so the next onStart binds
		// again.
		if (audioServiceBound || bindRequested) {
			unbindService(playbackConnection);
			audioServiceBound = false;
			bindRequested = false;
		}
		if (cacheServiceBound) {
			unbindService(cacheConnection);
			cacheServiceBound = false;
		}
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// Cached views are dropped so the next start finds them again in the current layout.
		trackTitleView = null;
		seekBar = null;

		stopRefreshing();
	}

	@Override
	protected void onDestroy() {
		// A running info fetch is cancelled so its callback does not post work to a destroyed
		// screen.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// The scroll offset is read from the live dialog only while it is showing. Otherwise
		// onCreate falls back to 0. The keys here are the ones onCreate reads back.
		if (pendingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollViewContainer = trackInfoView.findViewById(R.id.scrollview);
			if (scrollViewContainer != null) {
				trackInfoScrollY = scrollViewContainer.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
										   int[] grantResults) {
		// The request code is the AudioContextMenuType that setRingtoneWithPermission passed. It
		// is mapped to the matching RingtoneManager type. The pending index is used before the
		// reset below clears it whatever the answer was.
		switch (requestCode) {
			case AudioContextMenuType.RINGTONE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case AudioContextMenuType.NOTIFICATION_SOUND:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case AudioContextMenuType.ALARM_SOUND:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingPermissionType = AudioContextMenuType.INVALID;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Returning from the system write-settings screen. If the permission is now granted, the
		// flow continues with the storage-permission step for the remembered action. Otherwise the
		// pending action is dropped.
		if (requestCode == PERMISSION_REQUEST_WRITE_SETTINGS) {
			if (canWriteSettings())	 {
				if (pendingPermissionType != AudioContextMenuType.INVALID &&
						pendingTrackIndex != -1) {
					setRingtoneWithPermission(pendingPermissionType, pendingTrackIndex);
				}
			} else {
				pendingPermissionType = AudioContextMenuType.INVALID;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The broadcast manager has to exist before onStart, which registers the receivers on it.
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio356239_activity_title);

		// The control bar is inflated into the stub. The inflated view takes no id, so lookups
		// reach its children (play, pause, seekbar) directly.
		ViewStub layoutStub = (ViewStub) findViewById(R.id.music_controls);
		if (layoutStub != null) {
			layoutStub.setLayoutResource(R.layout.music_controls);
			layoutStub.setInflatedId(View.NO_ID);
			View inflated = layoutStub.inflate();
			if (inflated == null) {
				layoutStub.setVisibility(View.GONE);
			}
		}
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}
		playlistView = (RecyclerView) findViewById(R.id.recycler);
		playlistView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		playlistView.setLayoutManager(layoutManager);
		if (appNameId == -1) {
			appNameId = AppSettings.getAppNameId(this);
		}
		boolean fromNotification = false;
		boolean gettingTrackInfo = false;
		// Restores the track-info dialog state and flags. If the dialog was showing or a fetch was
		// pending, gettingTrackInfo later makes the playlist load use a maximum age of 0.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			gettingTrackInfo = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackInfoItem != null) {
				gettingTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		Intent intent = getIntent();
		if (intent != null) {
			// An AutoPlayTrack extra picks a specific track to start, and -1 means none.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		// Don't autoplay if returning to activity
		autoPlayPending = savedInstanceState == null && !fromNotification;

		// If the manager is already loading or expanding, the playlist arrives later through
		// PlaylistManagerReceiver, so nothing is requested here. Only the expandable flags are
		// computed, and only on a fresh launch, since a restored state already holds them.
		boolean loadingPlaylist =
				Audio356239_PlaylistManager.isLoadingOrExpanding(this);
		if (loadingPlaylist) {
			if (savedInstanceState == null) {
				// Chained assignment: both fields get the same isExpandable result.
				playlistExpandable =
						refreshNeeded =
								Playlist.isExpandable(this, R.array.Audio356239_track_types,
										R.array.Audio356239_track_files);
			}
			boolean expanding = Audio356239_PlaylistManager.isExpanding(this);
			if (expanding) {
				startRefreshing();
			}
		} else {
			playlistExpandable =
					Playlist.isExpandable(this, R.array.Audio356239_track_types,
							R.array.Audio356239_track_files);
			if (playlistExpandable) {
				refreshNeeded = true;
				// Expandable playlists are loaded from the stored file through the manager. The
				// maximum age is 24 hours, or 0 when track info is being shown or fetched after
				// recreation.
				loadPlaylist(!showingTrackInfo && !gettingTrackInfo ?
						86400000L : 0L);
			} else {
				// A playlist that cannot be expanded is built directly from the resource arrays
				// with the current modes, and refreshPlaylistAdapter attaches it right away.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Audio356239/playlist_825754_495624_356239";
				expander = expander.loadFromResources(this, R.array.Audio356239_track_files,
						R.array.Audio356239_track_titles,
						R.array.Audio356239_track_descriptions,
						R.array.Audio356239_track_types);
				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.id = getClass().getName();
				playlist = expander.build();
				refreshPlaylistAdapter();
			}
		}
		// The hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}
		applyToolbarTheme(-1);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Runs once the playback service is connected. It refreshes the seek bar, starts the blink if
	 * the service is paused, reconciles playlists, consumes any pending autoplay request and
	 * updates the mode icons.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			audioServiceBound = true;
			setupSeekBar();
			if (audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinkTimer != null) {
					blinkTimer.start();
				}
			}
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// The service gets this screen's playlist only when it holds none or an empty one.
				// A different non-empty playlist in the service is left in place.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					audioService.setAutoPlay(false);
				} else {
					if (playlist.isSamePlaylist(servicePlaylist)) {
						// When both count as the same playlist, this screen adopts the service's
						// instance. Both sides then share one object, so cursor moves made by the
						// service show in the list.
						playlist = servicePlaylist;
						audioService.retryCount = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				// Pending autoplay is consumed here if refreshPlaylistAdapter has not already
				// consumed it. Each request plays at most once, and as there only while the service
				// is stopped, or paused on a different playlist.
				boolean mayPlay = audioService.isStopped() ||
						(audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
				// An explicit track takes priority over playing the first track. Both flags are
				// cleared whether or not the service was free to play.
				if (autoPlayTrack >= 0) {
					if (mayPlay) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					if (mayPlay) {
						playTrack(0);
					}
					autoPlayPending = false;
				}
			}
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			audioServiceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The shared cache file is selected, and then the entries kept in this screen's own
			// cache file are merged in, before a sync reads the states.
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheServiceBound = true;
			audioCacheService.setCurrentFile(AUDIO_CACHE_FILE);
			audioCacheService.loadAndMerge(Audio356239_CACHE_FILE);
			startCacheSync();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheServiceBound = false;
			// Only the flag and monitor are cleared. audioCacheService still refers to the old
			// instance.
			cacheMonitor = null;
		}
	};

	/**
	 * Reconciles the cache service's entries with the files on disk and with playback, in the
	 * background. An entry marked complete whose file is gone, or whose caching is disabled, is
	 * marked incomplete. A DOWNLOADED entry becomes complete or NONE depending on its file. A
	 * queued download starts when downloads are allowed. PLAYING and STREAMING stay only on the
	 * item the service is playing.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio356239 activity;

		@Override
		protected final Object doInBackground(Object[] args) {
			boolean changed = false;

			if (activity.playlist == null || activity.audioCacheService == null) {
				return new Boolean(changed);
			}
			// When caching is disabled, keepCache makes fileExists false below, so every completed
			// entry is marked incomplete.
			boolean keepCache = NetworkUtils.isCacheEnabled();
			boolean autoDownload = NetworkUtils.isDownloadAllowed();
			if (activity.audioService != null) {
				// When the service plays another playlist, no item in this list counts as current,
				// so every PLAYING or STREAMING row is set to STOPPED.
				boolean isPlayingPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
				// When the service plays another playlist, matching is done against
				// AudioItem.empty() instead of the service's item.
				AudioItem currentItem = isPlayingPlaylist ?
						activity.audioService.getCurrentItem() : AudioItem.empty();
				int count = activity.playlist.size();
				for (int i = 0; i < count; ++i) {
					if (isCancelled()) {
						break;
					}
					AudioItem item = activity.playlist.getItem(i);
					if (item == null) {
						continue;
					}
					String uri = item.uri;
					boolean isCurrentItem = item.isSameAs(currentItem);
					if (activity.audioCacheService.hasEntry(uri)) {
						CacheItem entry = activity.audioCacheService.getCacheItem(uri);
						if (entry.completed) {
							boolean fileExists =
									keepCache && activity.isCachedFilePresent(entry.fileName);
							if (!fileExists) {
								activity.audioCacheService.setCompleted(uri, false);
								changed = true;
							}
						} else if (entry.state == CacheItem.CacheState.DOWNLOADED) {
							boolean fileExists =
									keepCache && activity.isCachedFilePresent(entry.fileName);
							if (fileExists) {
								activity.audioCacheService.setCompleted(uri, true);
							} else {
								activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
							}
							changed = true;
						}
						CacheItem.CacheState state = entry.state;
						// Queued items are downloaded only when downloads are allowed, the item is
						// downloadable, and it is not a live stream.
						if (autoDownload && state == CacheItem.CacheState.QUEUED) {
							if (item.isDownloadable() &&
									!item.type.isLiveStream()) {
								activity.audioCacheService.download(item.uri);
							}
						} else if (state == CacheItem.CacheState.PLAYING ||
								state == CacheItem.CacheState.STREAMING) {
							if (!isPlayingPlaylist || !isCurrentItem) {
								activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
								changed = true;
							}
						}
					}
					// The current item's status follows the service: STREAMING or PLAYING while it
					// plays, PAUSED while it is paused, unchanged otherwise.
					if (isPlayingPlaylist && isCurrentItem) {
						CacheItem.CacheState state = null;
						if (activity.audioService.isPlaying()) {
							if (activity.audioService.isStreaming()) {
								state = CacheItem.CacheState.STREAMING;
							} else {
								state = CacheItem.CacheState.PLAYING;
							}
						} else if (activity.audioService.isPaused()) {
							state = CacheItem.CacheState.PAUSED;
						}
						if (state != null) {
							activity.audioCacheService.setStatus(uri, state);
							changed = true;
						}
					}
				}
			} else {
				// With no playback service, only the file reconciliation runs. Play states are
				// left untouched.
				int count = activity.playlist.size();
				for (int i = 0; i < count; ++i) {
					if (isCancelled()) {
						break;
					}
					AudioItem item = activity.playlist.getItem(i);
					if (item == null) {
						continue;
					}
					String uri = item.uri;
					if (activity.audioCacheService.hasEntry(uri)) {
						CacheItem entry = activity.audioCacheService.getCacheItem(uri);
						if (entry.completed) {
							boolean fileExists =
									keepCache && activity.isCachedFilePresent(entry.fileName);
							if (!fileExists) {
								activity.audioCacheService.setCompleted(uri, false);
								changed = true;
							}
						} else if (entry.state == CacheItem.CacheState.DOWNLOADED) {
							boolean fileExists =
									keepCache && activity.isCachedFilePresent(entry.fileName);
							if (fileExists) {
								activity.audioCacheService.setCompleted(uri, true);
							} else {
								activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
							}
							changed = true;
						}
					}
				}
			}
			return new Boolean(changed);
		}

		@Override
		protected final void onPostExecute(Object result) {
			// The list is redrawn only if something changed and the task was not cancelled in the
			// meantime.
			boolean changed = ((Boolean) result).booleanValue();
			if (!isCancelled() && changed) {
				if (activity.playlistView != null) {
					RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override
		protected final void onCancelled() {
		}
	}

	@Override
	protected Dialog onCreateDialog(int dialogId) {
		switch (dialogId) {
			// The info view is kept in trackInfoView so onPrepareDialog can fill it each time the
			// dialog is shown. OK and cancel both clear showingTrackInfo, so a later recreation
			// does not reopen it.
			case DIALOG_TRACK_INFO: {
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				return new android.support.v7.app.AlertDialog.Builder(this).
						setView(trackInfoView).
						setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}
						}).
						setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						}).
						create();
			}

			case DIALOG_GETTING_TRACK_INFO: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the progress dialog aborts the running fetch and forgets the pending
				// item. removeDialog then makes the next request build a fresh dialog.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				return progressDialog;
			}
		}
		return super.onCreateDialog(dialogId);
	}

	@Override
	protected void onPrepareDialog(int dialogId, final Dialog dialog) {
		super.onPrepareDialog(dialogId, dialog);
		switch (dialogId) {
			// Fills the title and then the artist, album, year, stream and description sections. A
			// section with no text has its heading, line and text hidden together. A blank title
			// shows the track_has_no_title string.
			case DIALOG_TRACK_INFO: {
				if (showingTrackInfo && trackInfoView != null) {
					TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (titleView != null) {
						String title = trackInfoTitle != null && trackInfoTitle.length() > 0 ?
								trackInfoTitle : getString(R.string.track_has_no_title);
						titleView.setText(title);
					}
					View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
					View artistLineView = trackInfoView.findViewById(R.id.artist_line);
					TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (artistHeadingView != null) {
							artistHeadingView.setVisibility(View.VISIBLE);
						}
						if (artistLineView != null) {
							artistLineView.setVisibility(View.VISIBLE);
						}
						if (artistView != null) {
							artistView.setText(trackInfoArtist);
							artistView.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistHeadingView != null) {
							artistHeadingView.setVisibility(View.GONE);
						}
						if (artistLineView != null) {
							artistLineView.setVisibility(View.GONE);
						}
						if (artistView != null) {
							artistView.setVisibility(View.GONE);
						}
					}
					View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
					View albumLineView = trackInfoView.findViewById(R.id.album_line);
					TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (albumHeadingView != null) {
							albumHeadingView.setVisibility(View.VISIBLE);
						}
						if (albumLineView != null) {
							albumLineView.setVisibility(View.VISIBLE);
						}
						if (albumView != null) {
							albumView.setText(trackInfoAlbum);
							albumView.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumHeadingView != null) {
							albumHeadingView.setVisibility(View.GONE);
						}
						if (albumLineView != null) {
							albumLineView.setVisibility(View.GONE);
						}
						if (albumView != null) {
							albumView.setVisibility(View.GONE);
						}
					}
					View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
					View yearLineView = trackInfoView.findViewById(R.id.year_line);
					TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (yearHeadingView != null) {
							yearHeadingView.setVisibility(View.VISIBLE);
						}
						if (yearLineView != null) {
							yearLineView.setVisibility(View.VISIBLE);
						}
						if (yearView != null) {
							yearView.setText(trackInfoYear);
							yearView.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearHeadingView != null) {
							yearHeadingView.setVisibility(View.GONE);
						}
						if (yearLineView != null) {
							yearLineView.setVisibility(View.GONE);
						}
						if (yearView != null) {
							yearView.setVisibility(View.GONE);
						}
					}
					View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (shoutcastHeadingView != null) {
							shoutcastHeadingView.setVisibility(View.VISIBLE);
						}
						if (shoutcastLineView != null) {
							shoutcastLineView.setVisibility(View.VISIBLE);
						}
						if (shoutcastView != null) {
							shoutcastView.setText(trackInfoShoutcast);
							shoutcastView.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastHeadingView != null) {
							shoutcastHeadingView.setVisibility(View.GONE);
						}
						if (shoutcastLineView != null) {
							shoutcastLineView.setVisibility(View.GONE);
						}
						if (shoutcastView != null) {
							shoutcastView.setVisibility(View.GONE);
						}
					}
					View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (descriptionHeadingView != null) {
							descriptionHeadingView.setVisibility(View.VISIBLE);
						}
						if (descriptionLineView != null) {
							descriptionLineView.setVisibility(View.VISIBLE);
						}
						if (descriptionView != null) {
							descriptionView.setText(trackInfoDescription);
							descriptionView.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// The scroll is posted so it runs after layout, when the restored
								// description height is known. A scroll made before layout would
								// be clamped.
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (descriptionHeadingView != null) {
							descriptionHeadingView.setVisibility(View.GONE);
						}
						if (descriptionLineView != null) {
							descriptionLineView.setVisibility(View.GONE);
						}
						if (descriptionView != null) {
							descriptionView.setVisibility(View.GONE);
						}
					}
				}
			}
			break;

			// Preparing the progress dialog starts the fetch. Live streams use StreamInfoTask
			// unless their URL failed last time, assets use AssetInfoTask, and other items use
			// FileInfoTask. Each result ends in the track-info dialog.
			case DIALOG_GETTING_TRACK_INFO: {
				final AudioItem item = pendingTrackInfoItem;
				if (item != null) {
					if (item.type.isLiveStream()) {
						if (isDifferentFromLastHtml(item.uri)) {
							pendingTrackInfoItem = item;
							StreamInfoTask.Callback listener = new StreamInfoTask.Callback() {
								@Override
								public void onMetadata(StreamMetadata metadata) {
									showTrackInfo(item, metadata);
								}

								@Override
								public void failed(String url) {
									lastBadHtml = url;
									showTrackInfo(item, StreamMetadata.empty());
								}
							};
							StreamInfoTask streamTask = new StreamInfoTask(listener);
							trackInfoTask = streamTask;
							streamTask.execute(new String[]{item.uri});
						} else {
							// A stream that failed before skips the network and shows only the
							// item's own title and description.
							showTrackInfo(item, StreamMetadata.empty());
						}
					} else {
						pendingTrackInfoItem = item;
						InfoCallback listener = new InfoCallback() {
							@Override
							public void onTrackInfo(final TrackInfo metaData) {
								trackInfoTask = null;
								pendingTrackInfoItem = null;
								if (mainHandler != null) {
									mainHandler.post(new Runnable() {
										@Override
										public void run() {
											removeDialog(DIALOG_GETTING_TRACK_INFO);
											// The metadata title is used only when present and
											// non-empty. Otherwise the playlist item's title is
											// shown. Missing metadata gives empty artist, album
											// and year.
											trackInfoTitle = metaData != null && metaData.title != null
													&& metaData.title.length() > 0 ? metaData.title : item.title;
											trackInfoArtist = metaData != null ? metaData.artist : "";
											trackInfoAlbum = metaData != null ? metaData.album : "";
											trackInfoYear = metaData != null ? metaData.year : "";
											trackInfoShoutcast = "";
											trackInfoDescription = item.description;
											trackInfoScrollY = 0;
											showingTrackInfo = true;
											showDialog(DIALOG_TRACK_INFO);
										}
									});
								}
							}
						};
						if (item.isAsset()) {
							AssetInfoTask assetTask = new AssetInfoTask(listener);
							trackInfoTask = assetTask;
							try {
								String path = item.uri;
								String folder = playlist != null ? playlist.folder : null;
								// Assets live under the playlist's folder when it has one.
								// Example: folder "music" and URI "a.mp3" open "music/a.mp3".
								if (folder != null && !"".equals(folder)) {
									path = folder + "/" + path;
								}
								// If openFd fails, the dialog is still replaced: showTrackInfo
								// runs with null metadata, so the user sees the item's own fields.
								assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
							} catch (IOException ioe) {
								ioe.printStackTrace();
								trackInfoTask = null;
								pendingTrackInfoItem = null;
								if (mainHandler != null) {
									mainHandler.post(new Runnable() {
										@Override
										public void run() {
											showTrackInfo(item, null);
										}
									});
								}
							}
						} else {
							FileInfoTask fileTask = new FileInfoTask(listener);
							trackInfoTask = fileTask;
							fileTask.execute(new String[]{item.uri});
						}
					}
				} else {
					// With no pending item, for example after a cancel, the progress dialog is
					// removed instead of waiting forever.
					if (mainHandler != null) {
						mainHandler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(DIALOG_GETTING_TRACK_INFO);
							}
						});
					}
				}
			}
			break;
		}
	}

	private int lastRotation = -1;
	/**
	 * -1 means no autoplay track was requested.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Ends a fetch and shows the info dialog on the main thread. Real stream metadata puts the
	 * current song under the station title after a blank line and fills the stream section with
	 * status, listener counts and bitrate. Any other call shows only the item's fields.
	 */
	private void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		if (mainHandler != null) {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					String liveInfo;
					// The empty sentinel is compared by identity, so only the shared instance that
					// StreamMetadata.empty returns counts as "no metadata".
					if (metadata != null && metadata != StreamMetadata.empty()) {
						String newLine = System.getProperty("line.separator");
						if (metadata.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + newLine + newLine + metadata.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}
						liveInfo = getString(metadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
								newLine + getString(R.string.metadata_current_listeners,
								metadata.currentListeners, metadata.uniqueListeners) + newLine +
								getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newLine +
								getString(R.string.metadata_max_listeners, metadata.maxListeners) + newLine +
								getString(R.string.metadata_bitrate, metadata.bitrate);
					} else {
						trackInfoTitle = item.title;
						liveInfo = "";
					}
					trackInfoShoutcast = liveInfo;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isDifferentFromLastHtml(item.uri);
				}
			});
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id carries the track index and the group id carries the action, as
		// onCreateContextMenu set them. An id of -1 goes to the superclass.
		int index = item.getItemId();
		if (index == -1) {
			return super.onContextItemSelected(item);
		}
		switch (item.getGroupId()) {
			case AudioContextMenuType.TRACK_INFO: {
				Playlist playlist = this.playlist;
				if (playlist != null) {
					AudioItem track = playlist.getItem(index);
					if (track != null) {
						track.type.isLiveStream();
						pendingTrackInfoItem = track;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
			}
			break;

			case AudioContextMenuType.RINGTONE: {
				if (ringtoneMenuEnabled) {
					// Ringtone-type actions first need permission to write system settings, then
					// storage permission. Without the first, the system settings page is offered
					// and onActivityResult resumes the flow.
					if (canWriteSettings()) {
						setRingtoneWithPermission(AudioContextMenuType.RINGTONE, index);
					} else {
						showWriteSettingsDialog(AudioContextMenuType.RINGTONE, index);
					}
				}
			}
			break;

			case AudioContextMenuType.NOTIFICATION_SOUND: {
				if (notificationMenuEnabled) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(AudioContextMenuType.NOTIFICATION_SOUND, index);
					} else {
						showWriteSettingsDialog(AudioContextMenuType.NOTIFICATION_SOUND, index);
					}
				}
			}
			break;

			case AudioContextMenuType.ALARM_SOUND: {
				if (alarmMenuEnabled) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(AudioContextMenuType.ALARM_SOUND, index);
					} else {
						showWriteSettingsDialog(AudioContextMenuType.ALARM_SOUND, index);
					}
				}
			}
			break;

			case AudioContextMenuType.SHARE: {
				if (shareMenuEnabled) {
					Intent intent = null;
					Playlist playlist = this.playlist;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							String extra = formatTrackText(audioItem);
							if (extra.length() == 0) {
								extra = getString(R.string.listening_to, AppSettings.getAppName(this, appNameId));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, extra);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
			}
			break;

			case AudioContextMenuType.DOWNLOAD_AND_PLAY: {
				Playlist playlist = this.playlist;
				if (playlist != null) {
					AudioItem track = playlist.getItem(index);
					if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
						// Each PendingIntent gets a fresh request code, so PendingIntents built
						// from otherwise equal intents stay separate and do not overwrite one
						// another.
						int requestCode = IdGenerator.next();
						String title = track.title;
						Intent playIntent = new Intent("com.velrovan.preikanankiri.audio.action.PLAY",
								null, this, AudioService.class);
						playIntent.putExtra("com.velrovan.preikanankiri.extra.TRACK_INDEX", index);
						playIntent.putExtra("com.velrovan.preikanankiri.extra.PLAYER_TYPE", 0);
						if (playlist != null) {
							playIntent.putExtra("com.velrovan.preikanankiri.extra.PLAYLIST_ID", playlist.id);
						}
						playIntent.putExtra("com.velrovan.preikanankiri.extra.PLAYLIST_MANAGER_PREFIX",
								Audio356239_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.velrovan.preikanankiri.extra.TITLE", title);
						}
						// The play intent carries a PendingIntent that reloads this playlist,
						// along with the playlist id and the manager prefix, so playback can start
						// after the download even when this screen is gone.
						Intent loadIntent = Audio356239_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
						playIntent.putExtra("com.velrovan.preikanankiri.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
						PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (autoplayIntent != null) {
							if (audioCacheService != null) {
								// When the cache service is connected it is called directly.
								// Otherwise a DOWNLOAD intent with the same URI and autoplay
								// PendingIntent starts it.
								audioCacheService.startDownload(track.uri, false, true, autoplayIntent);
							} else {
								Intent downloadIntent = new Intent("com.velrovan.preikanankiri.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.velrovan.preikanankiri.extra.FROM_URI", track.uri);
								downloadIntent.putExtra("com.velrovan.preikanankiri.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.velrovan.preikanankiri.extra.AUTOPLAY_INTENT", autoplayIntent);
								startService(downloadIntent);
							}
							getAnalyticsEventName();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
						}
					}
				}
			}
			break;

			case AudioContextMenuType.DOWNLOAD: {
				Playlist playlist = this.playlist;
				if (playlist != null) {
					AudioItem track = playlist.getItem(index);
					if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.download(track.uri);
						} else {
							Intent intent = new Intent("com.velrovan.preikanankiri.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.velrovan.preikanankiri.extra.FROM_URI", track.uri);
							intent.putExtra("com.velrovan.preikanankiri.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
			}
			break;

			case AudioContextMenuType.CANCEL_DOWNLOAD: {
				Playlist playlist = this.playlist;
				if (playlist != null && audioCacheService != null) {
					AudioItem track = playlist.getItem(index);
					if (track != null) {
						audioCacheService.cancelDownload(track.uri);
					}
				}
			}
			break;

			case AudioContextMenuType.PLAY:
			case AudioContextMenuType.RESUME: {
				playTrack(index);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
			}
			break;

			case AudioContextMenuType.PAUSE: {
				Playlist playlist = this.playlist;
				// Pause and stop act only when the row is the current track of the playlist the
				// service is playing. A menu opened on any other row does nothing.
				if (audioService != null && playlist != null &&
						playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
					audioService.retryCount = 0;
					audioService.setAutoPlay(false);
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			break;

			case AudioContextMenuType.STOP: {
				Playlist playlist = this.playlist;
				if (audioService != null && playlist != null &&
						playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
					audioService.retryCount = 0;
					audioService.setAutoPlay(false);
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			break;

			case AudioContextMenuType.RESET_PROGRESS: {
				if (audioService != null && this.playlist != null) {
					boolean changed = false;
					// The current track of the active playlist is also rewound in the service. Any
					// other row only has its stored progress reset, and only when the cache
					// service is connected.
					boolean playable = this.playlist.isSamePlaylist(audioService.getPlaylist()) && this.playlist.isCurrentIndex(index);
					if (playable) {
						audioService.retryCount = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(index), 0);
						}
						changed = true;
					} else if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getUri(index), 0);
						changed = true;
					}
					if (changed) {
						RecyclerView.Adapter adapter = playlistView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
			break;

			case AudioContextMenuType.DELETE_DOWNLOAD: {
				Playlist playlist = this.playlist;
				if (playlist != null) {
					AudioItem track = playlist.getItem(index);
					if (track != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCached(track.uri);
						} else {
							Intent intent = new Intent("com.velrovan.preikanankiri.AudioCache.action.DELETE", null,
									this.getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.velrovan.preikanankiri.extra.FROM_URI", track.uri);
							startService(intent);
						}
					}
				}
			}
			break;

			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, int index) {
		Playlist playlist = this.playlist;
		if (playlist != null) {
			if (playlist.isValidIndex(index)) {
				AudioItem audioItem = playlist.getItem(index);
				if (audioItem != null) {
					menu.setHeaderTitle(audioItem.title);
					menu.add(AudioContextMenuType.TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
				} else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}
				if (ringtoneMenuEnabled && this.hasTelephony()) {
					menu.add(AudioContextMenuType.RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
				}
				if (notificationMenuEnabled) {
					menu.add(AudioContextMenuType.NOTIFICATION_SOUND, index, 0, R.string.audio_context_menu_notification_sound);
				}
				if (alarmMenuEnabled) {
					menu.add(AudioContextMenuType.ALARM_SOUND, index, 0, R.string.audio_context_menu_alarm_sound);
				}
				if (shareMenuEnabled) {
					menu.add(AudioContextMenuType.SHARE, index, 0, R.string.audio_context_menu_share);
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu shuffleSubMenu = shuffleItem.getSubMenu();
			if (shuffleSubMenu != null) {
				// Checks the radio entry that matches the mode stored in preferences, so the menu
				// follows changes made with the toolbar buttons.
				int id = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
						R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem menuItem = shuffleSubMenu.findItem(id);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu repeatSubMenu = repeatItem.getSubMenu();
			if (repeatSubMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int id;
				switch (repeatMode) {
					case OFF:
					default:
						id = R.id.repeat_mode_off;
						break;

					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;

					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
				}
				MenuItem menuItem = repeatSubMenu.findItem(id);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		final int menuId = item.getItemId();

		switch (menuId) {
			// Every menu action that is handled here returns true. The shuffle entries set handled
			// to false, so the superclass also sees them.
			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			}
			break;

			case R.id.refresh: {
				savePreferencesState();
				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
			}
			break;

			case R.id.repeat_mode_off: {
				if (playlist != null) {
					// Repeat entries act only once a playlist exists. Otherwise the superclass
					// handles the selection.
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				} else {
					handled = false;
				}
			}
			break;

			case R.id.repeat_mode_single: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				} else {
					handled = false;
				}
			}
			break;

			case R.id.repeat_mode_all: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				} else {
					handled = false;
				}
			}
			break;

			case R.id.shuffle_mode_off: {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
			}
			break;

			case R.id.shuffle_mode_on: {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
			}
			break;

			case R.id.stop: {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			break;

			case R.id.share: {
				// Sharing prefers the service's now-playing text plus the current item's URI. The
				// no_track placeholder is left out. Without a track it uses the local current
				// item, and if everything is empty it shares the app name.
				String nowPlaying = "";
				if (audioService != null && audioService.hasTrack()) {
					String audioInfo = audioService.getNowPlayingText();
					if (audioInfo != null && audioInfo.length() > 0 &&
							!audioInfo.equals(getString(R.string.no_track))) {
						nowPlaying = getString(R.string.listening_to, audioInfo);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.hasUri()) {
						if (nowPlaying.length() > 0) {
							nowPlaying += " ";
						}
						nowPlaying += currentItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					AudioItem currentTrack = playlist.getCurrentItem();
					nowPlaying = formatTrackText(currentTrack);
				}
				if (nowPlaying.length() == 0) {
					nowPlaying = getString(R.string.listening_to, AppSettings.getAppName(this, appNameId));
				}
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
				startActivity(shareIntent);
			}
			break;

			default: {
				handled = false;
			}
			break;
		}
		return handled ? handled : super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		// Share is shown as an action button when enabled and removed otherwise.
		if (shareActionEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// The refresh item stays only for playlists that need it. A spinner requested before the
		// menu existed is started now.
		if (refreshNeeded) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshSpinning) {
				startRefreshing();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	/**
	 * The storage-permission step of setting a ringtone. The action and index are recorded first,
	 * because the answer may arrive later in onRequestPermissionsResult, which uses type as the
	 * request code. If permission is already granted, the ringtone is set now and the pending pair
	 * is cleared.
	 */
	void setRingtoneWithPermission(int type, int trackIndex) {
		this.pendingPermissionType = type;
		this.pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
				PackageManager.PERMISSION_GRANTED) {
			String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
			// When Android asks for a rationale, the request is made only after the user confirms
			// the explanation dialog. Any other answer clears the pending action.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					permission)) {
				String message = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener onClickListener =
						new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_NEGATIVE: {
								pendingPermissionType = AudioContextMenuType.INVALID;
								pendingTrackIndex = -1;
							}
							break;

							case DialogInterface.BUTTON_POSITIVE: {
								ActivityCompat.requestPermissions(Audio356239.this,
										new String[]{
												Manifest.permission.WRITE_EXTERNAL_STORAGE
										},
										pendingPermissionType);
							}
							break;

							default: {
								pendingPermissionType = AudioContextMenuType.INVALID;
								pendingTrackIndex = -1;
							}
							break;
						}
					}
				};
				DialogInterface.OnCancelListener onCancelListener =
						new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionType = AudioContextMenuType.INVALID;
						pendingTrackIndex = -1;
					}
				};
				showConfirmDialog(message, onClickListener, onCancelListener);
			} else {
				ActivityCompat.requestPermissions(this,
						new String[] {
								Manifest.permission.WRITE_EXTERNAL_STORAGE
						},
						type);
			}
		} else {
			switch (type) {
				case AudioContextMenuType.RINGTONE: {
					startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;

				case AudioContextMenuType.NOTIFICATION_SOUND: {
					startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

				case AudioContextMenuType.ALARM_SOUND: {
					startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			pendingPermissionType = AudioContextMenuType.INVALID;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Maps a RingtoneManager type to its label. Any other value throws, so callers must pass one
	 * of the three types.
	 */
	private String getTypeLabel(int type) {
		String result;
		switch (type) {
			case RingtoneManager.TYPE_ALARM:
				result = getString(R.string.alarm_sound);
				break;

			case RingtoneManager.TYPE_RINGTONE:
				result = getString(R.string.ringtone);
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				result = getString(R.string.notification_sound);
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return result;
	}

	/**
	 * Sets the track as ringtone, notification or alarm sound through SetRingtoneService, passing
	 * the item, the playlist folder and the type. It needs mounted external storage and a valid
	 * index. Live streams are refused, and so is a ringtone on a device without telephony. Each
	 * refusal shows a toast.
	 */
	void startSetRingtone(int index, int type) {
		String storageState = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(storageState)) {
			Playlist playlist = this.playlist;
			AudioItem item = null;
			if (playlist != null) {
				if (playlist.isValidIndex(index)) {
					item = playlist.getItem(index);
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				return;
			}
			if (item != null) {
				if (item.type.isLiveStream()) {
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(type)),
							Toast.LENGTH_LONG).show();
				} else {
					if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.velrovan.preikanankiri.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.velrovan.preikanankiri.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.velrovan.preikanankiri.SetRingtoneService.RINGTONE_TYPE", type);

						startService(intent);
					}
				}
			} else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)),
					Toast.LENGTH_LONG).show();
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio356239_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// Delegates to the shared helper, asking about the "material" parent.
		return activityHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Stores the first fully visible row (-1 becomes 0), plus the player state and cursor.
	 * refreshPlaylistAdapter scrolls back to that row.
	 */
	void savePreferencesState() {
		if (layoutManager == null) {
			return;
		}
		int firstVisibleTrackIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (firstVisibleTrackIndex == -1) {
			firstVisibleTrackIndex = 0;
		}
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putInt("listIndex", firstVisibleTrackIndex);
				if (playlist != null) {
					editor.putString("playerState", playlist.playerState.name());
					int trackNumber = playlist.getCurrentIndex();
					editor.putInt("currentTrack", trackNumber);
				}
				//noinspection deprecation
				editor.commit();
			}
		}
	}

	/**
	 * Dialog ids for showDialog, onCreateDialog and onPrepareDialog.
	 */
	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Stored playlist file for the manager, plus the two cache files: the one the cache service
	 * uses, and this screen's own file merged into it.
	 */
	static final String PLAYLIST_FILENAME = "Audio356239_playlist.json";
	static final String AUDIO_CACHE_FILE = "audio_cache.dat";
	static final String Audio356239_CACHE_FILE = "Audio356239_cache.dat";

	/**
	 * Request code for the system write-settings screen. It differs from every
	 * AudioContextMenuType value used as a permission request code.
	 */
	static final int PERMISSION_REQUEST_WRITE_SETTINGS = 50;

	/**
	 * Serves both as context-menu group ids and as runtime permission request codes. INVALID marks
	 * that no permission request is pending.
	 */
	static class AudioContextMenuType {
		static final int INVALID = -1;
		static final int RINGTONE = 1;
		static final int NOTIFICATION_SOUND = 2;
		static final int ALARM_SOUND = 3;
		static final int SHARE = 4;
		static final int TRACK_INFO = 6;
		static final int DOWNLOAD_AND_PLAY = 11;
		static final int DOWNLOAD = 12;
		static final int CANCEL_DOWNLOAD = 13;
		static final int PLAY = 14;
		static final int RESUME = 15;
		static final int PAUSE = 16;
		static final int STOP = 17;
		static final int RESET_PROGRESS = 18;
		static final int DELETE_DOWNLOAD = 19;
	}

	/**
	 * Records the pending action, then offers the system page for this package's write-settings
	 * permission. The answer returns through onActivityResult with
	 * PERMISSION_REQUEST_WRITE_SETTINGS. Declining or cancelling clears the pending action.
	 */
	void showWriteSettingsDialog(int type, int trackIndex) {
		this.pendingPermissionType = type;
		this.pendingTrackIndex = trackIndex;
		String title = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener onClickListener =
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_NEGATIVE: {
						pendingPermissionType = AudioContextMenuType.INVALID;
						pendingTrackIndex = -1;
					}
					break;

					case DialogInterface.BUTTON_POSITIVE: {
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.velrovan.preikanankiri"));
						startActivityForResult(intent, PERMISSION_REQUEST_WRITE_SETTINGS);
					}
					break;

					default: {
						pendingPermissionType = AudioContextMenuType.INVALID;
						pendingTrackIndex = -1;
					}
					break;
				}
			}
		};
		DialogInterface.OnCancelListener onCancelListener =
				new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingPermissionType = AudioContextMenuType.INVALID;
				pendingTrackIndex = -1;
			}
		};
		showConfirmDialog(title, onClickListener, onCancelListener);
	}

	private boolean hasTelephony() {
		TelephonyManager telMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having telephony. Only a phone type of NONE counts
		// as a device without calling.
		return telMgr == null || telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private boolean canWriteSettings() {
		// The write-settings permission became a user-granted setting from API 23 (M). Older
		// versions need no check and return true.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

	/**
	 * If the refresh item does not exist yet, the request is remembered in refreshSpinning.
	 * onCreateOptionsMenu replays it once the item exists.
	 */
	private void startRefreshing() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			refreshSpinning = false;
		} else {
			refreshSpinning = true;
		}
	}

	private void stopRefreshing() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshSpinning = false;
	}

	private SharedPreferences getPlayerPreferences() {
		// A named preferences file holds REPEAT_MODE and PLAYLIST_MODE, so the modes are shared by
		// anything that opens this name, unlike the per-activity getPreferences used for the
		// scroll position.
		return getSharedPreferences("com.velrovan.preikanankiri.AudioActivity", MODE_PRIVATE);
	}

	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			// SHUFFLE only switches the tint to activeColor and keeps the current drawable.
			// SEQUENTIAL and unknown modes reset the drawable and use inactiveColor.
			switch (shuffleMode) {
				case SEQUENTIAL:
					shuffleButton.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;

				case SHUFFLE:
					shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					shuffleButton.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			// Only ONE_TRACK uses the repeat-one drawable. ALL_TRACKS uses the plain repeat
			// drawable with the active tint, and OFF uses it with the inactive tint.
			switch (repeatMode) {
				case OFF:
					repeatButton.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;

				case ONE_TRACK:
					repeatButton.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;

				case ALL_TRACKS:
					repeatButton.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					repeatButton.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	// Toggles the elapsed-time label while playback is paused
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			// Each tick flips timeBlinkOn, so the elapsed time alternates between visible and
			// invisible. Stopping the timer leaves whichever state was last shown, which is why
			// the receivers set the label back to VISIBLE.
			if (currentTimeView != null) {
				currentTimeView.setVisibility(timeBlinkOn ? View.VISIBLE : View.INVISIBLE);
				timeBlinkOn = !timeBlinkOn;
			}
		}
	});
	/**
	 * Created as the activity is constructed, so it uses the main thread's looper, and the fetch
	 * callbacks post their dialog changes through it.
	 */
	private final Handler mainHandler = new Handler();

	private boolean timeBlinkOn = false;
}
