package com.velrovan.preikanankiri;

import android.Manifest;
import android.app.Activity;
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

/**
 * One instance serves as the click listener for the control buttons and as the row click and row
 * context menu listener handed to PlaylistAdapter, so all user input lands in this class.
 */
public class Audio356235 extends AndromoActivity implements
    View.OnClickListener,
    PlaylistAdapter.ItemClickListener,
    PlaylistAdapter.ContextMenuListener {

  // context menu groups
  private static final int MENU_RINGTONE = 1;
  /**
   * Each constant is used as a context menu group id, while the item id carries the row position.
   * The ringtone, notification and alarm values also serve as permission request codes, so
   * requestStorageAndSet and onRequestPermissionsResult can tell which sound type to set.
   */
  private static final int MENU_NOTIFICATION = 2;
  private static final int MENU_ALARM = 3;
  private static final int MENU_SHARE = 4;
  private static final int MENU_TRACK_INFO = 6;
  private static final int MENU_DOWNLOAD_AND_PLAY = 11;
  private static final int MENU_DOWNLOAD = 12;
  private static final int MENU_CANCEL_DOWNLOAD = 13;
  private static final int MENU_PLAY_IMMEDIATELY = 14;
  private static final int MENU_PLAY_NEXT = 15;
  private static final int MENU_PAUSE_ON = 16;
  private static final int MENU_STOP = 17;
  private static final int MENU_PLAY_FROM_BEGINNING = 18;
  private static final int MENU_DELETE_DOWNLOAD = 19;

  // track info dialog
  private static final int TRACK_INFO_DIALOG_ID = 2;
  /**
   * Dialog shown while tags or stream metadata are fetched; onPrepareDialog for this id starts the
   * fetch, and the result replaces it with TRACK_INFO_DIALOG_ID.
   */
  private static final int TRACK_INFO_WAIT_DIALOG_ID = 3;

  private static boolean enabled = true;
  /**
   * Static, so every instance shares one helper; isParentReachable asks it whether the parent
   * screen can be reached.
   */
  private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();

  private int toolbarColor;
  private String statusText;
  private AudioService audioService;
  private AudioServiceReceiver audioServiceReceiver;
  private boolean cacheBound; // if the AudioCacheService is connected
  private AudioCacheService audioCacheService; // interface to access to MP3 download cache
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private LocalBroadcastManager broadcastManager;
  /**
   * At most one sync runs at a time: startCacheSync cancels any earlier task before starting a new
   * one, and onStop cancels and drops it.
   */
  private CacheSyncTask cacheTask;
  /**
   * Inflated in onCreateDialog; onPrepareDialog fills its fields and onSaveInstanceState reads its
   * scroll offset.
   */
  private View trackInfoView;

  /**
   * Contents of the track info dialog. They are kept in fields rather than only in the views so
   * onSaveInstanceState can store them and onCreate can restore them after recreation.
   */
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Item whose info is being fetched. It is non-null only while the wait dialog's fetch is
   * pending, and it is saved as a parcelable so a recreated activity knows a fetch was under way.
   */
  AudioItem trackInfoItem;

  /**
   * The running tag or metadata fetch; cancelled when the wait dialog is cancelled or the activity
   * is destroyed, and cleared when a result arrives.
   */
  TrackInfoTask infoTask;
  /**
   * URI of the last live stream whose metadata query failed; that stream is not queried again and
   * shows only the item's own data. It is written in the failure callback and saved with the
   * instance state.
   */
  volatile String lastBadHtml;

  private boolean playlistExpandable; // if playlist contains remote tracks and needs to be expanded
  private boolean autoPlayPending; // if app should auto-play the playlist as configured
  private boolean configChanging;

  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;

  private MenuItem refreshMenuItem;
  private boolean refreshSpinning; // if refresh action item should be spinning
  private boolean refreshNeeded; // if Options menu refresh item is needed because playlist has remote items

  /**
   * True while the info dialog is on screen or about to be; cleared by its OK button or by
   * cancelling, and saved so a recreated activity shows it again.
   */
  boolean showingTrackInfo;

  private Playlist playlist;

  private AudioCacheApi cacheBinding;

  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView titleView;
  private ImageButton playButton;
  private ImageButton pauseButton;

  /**
   * -1 until onCreate looks up the app name resource; the share actions use it for their fallback
   * text.
   */
  int appNameId = -1;

  /**
   * Action and row carried across the permission dialogs and the system settings screen so the
   * sound can be set once access arrives. -1 in both means nothing is pending; every refusal or
   * cancel path resets both.
   */
  private int pendingRequestCode = -1;
  private int pendingRequestTrack = -1;

  private PlayerType playerType = PlayerType.STREAM;

  /**
   * Reused by showToast so each message updates one Toast object rather than creating a new one
   * per message.
   */
  private Toast toast = null;

  /**
   * Both colors are replaced by applyThemeColors once the theme or the toolbar swatch is known.
   */
  private int activeColor = -536870913; // theme color to use as tint for active/playing/on
  private int inactiveColor = -536870913; // tint color to use for inactive/stopped/off

  /**
   * serviceBinding is set as soon as bindService is called and serviceBound once the connection
   * arrives. onStart binds only when both are false, and onStop unbinds when either is set, since
   * a bind still awaiting its callback already holds the connection.
   */
  private boolean serviceBound = false;
  private boolean serviceBinding = false;

  /**
   * Switches for the context menu entries; onCreateContextMenu adds an entry only while its switch
   * is on, and onContextItemSelected checks it again before acting.
   */
  private boolean ringtoneEnabled = true;
  private boolean notificationEnabled = true;
  private boolean alarmEnabled = true;
  private boolean shareEnabled = true;

  /**
   * When set, the options menu share item is pinned to the toolbar with its icon; otherwise the
   * item is removed from the menu.
   */
  private boolean shareAsAction = true;

  /**
   * Visibility the blinker applies on its next tick; it is flipped after each tick.
   */
  private boolean blinkVisible = false;

  private final Handler handler = new Handler(); // posts track info updates to the UI thread

  private int displayRotation = -1;
  /**
   * Row index from the launching intent's AutoPlayTrack extra, or -1 when absent. It is reset to
   * -1 after the first auto-play attempt so the track is started at most once.
   */
  private int autoPlayTrack = -1;

  /**
   * Bound in onStart and, when needed, in playTrackAt. On connect it adopts the service, refreshes
   * the controls and reconciles the service's playlist with the one loaded here.
   */
  private ServiceConnection playbackConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
      // The cast only succeeds for a binder object from this process; serviceRef yields the
      // service instance, whose methods and fields are then used directly.
      ServiceBinder binder = (ServiceBinder) service;
      audioService = (AudioService) binder.serviceRef.get();
      serviceBound = true;
      // Seek bar, time labels and buttons can only be filled once the service can be queried.
      updatePlaybackUi();
      // start blinking title
      if (audioService.getState() == AudioService.PlaybackState.Paused) {
        // A service found paused on connect starts the current-time blink, just as a Paused
        // broadcast would.
        if (blinker != null) {
          blinker.start();
        }
      }
      // If the service is not playing the selected playlist, ensure the
      // service is set to use the selected playlist but don't start
      // playback.
      if (playlist != null && audioService != null) {
        // Reconciles playlists only when this screen already has one; otherwise
        // PlaylistManagerReceiver does it when the list arrives.
        Playlist pl = audioService.getPlaylist();
        // An absent or empty service playlist is simply replaced by ours, with auto-play off so
        // binding never starts playback by itself.
        if (pl == null || pl.size() == 0) {
          audioService.setPlaylist(playlist);
          audioService.retryCount = 0;
          audioService.setAutoPlay(false);
        } else {
          // some other playlist is set in the service, ensure our local playlist is in sync
          if (playlist.isSamePlaylist(pl)) {
            // When the service holds the same list, its instance is adopted so the screen and the
            // service share one object, including the service's current index and player state; a
            // different list in the service is left alone.
            playlist = pl;
            audioService.retryCount = 0;
            audioService.setAutoPlay(false);

            // need to update existing recycler view adapter
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null) {
              adapter.setPlaylist(pl);
            }
          }
        }
        // A track asked for by the launching intent wins over the general auto-play. Both are
        // cleared here so auto-play happens at most once per launch. With no playlist loaded yet,
        // updateRecyclerView runs the same auto-play once the playlist arrives. As there, it
        // starts only while the service is stopped, or paused on some other playlist.
        boolean mayPlay = audioService.isStopped() || audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist());
        // Example: with autoPlayTrack 2 and the service paused on another playlist, mayPlay is
        // true and row 2 starts; with the service paused on this same playlist nothing starts, yet
        // both flags are cleared so no later call retries.
        if (autoPlayTrack >= 0) {
          if (mayPlay)
            playTrackAt(autoPlayTrack);
          autoPlayTrack = -1;
          autoPlayPending = false;
        } else if (autoPlayPending) {
          if (mayPlay)
            playTrackAt(0);
          autoPlayPending = false;
        }
      }
      // The indicators show the saved preferences, not whatever modes the service's playlist
      // carries.
      updateShuffleIndicator(getSavedShuffleMode());
      updateRepeatIndicator(getSavedRepeatMode());
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
      serviceBound = false;
    }
  };

  /**
   * Bound in onStart next to the playback service and unbound in onStop.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {

    @Override
    public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
      ServiceBinder binder = (ServiceBinder) iBinder;
      audioCacheService = (AudioCacheService) binder.serviceRef.get();
      cacheBound = true;

      // These two calls run before startCacheSync, so the sync reads the cache state they set up.
      audioCacheService.setCurrentFile("audio_cache.dat");
      audioCacheService.loadAndMerge("Audio356235_cache.dat");
      // Does nothing if the list adapter or playlist is not ready yet; updateRecyclerView calls it
      // again once they are.
      startCacheSync();
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {
      // onStop also clears cacheBound after unbinding; this path covers the service going away on
      // its own.
      cacheBound = false;
      cacheBinding = null;
    }
  };

  // animation for blinking the current time while paused
  private BlinkTimer blinker = new BlinkTimer(new Runnable() {

    @Override
    public void run() {
      // Each tick toggles the current time label, making it blink while playback is paused.
      // Starting from false, the first tick hides the label and the next shows it.
      if (Audio356235.this.currentTimeView != null) {
        if (Audio356235.this.blinkVisible) {
          Audio356235.this.currentTimeView.setVisibility(View.VISIBLE);
        } else {
          Audio356235.this.currentTimeView.setVisibility(View.INVISIBLE);
        }

        Audio356235.this.blinkVisible = !Audio356235.this.blinkVisible;
      }
    }
  });

  // runnable for updating playback progress UI
  private Runnable progressUpdater = new Runnable() {

    @Override
    public void run() {

      // Returns quietly when the service is gone or the seek bar reference was dropped in onStop,
      // which also ends the repeat chain.
      if (audioService == null) {
        return;
      }

      if (seekBar == null) {
        return;
      }

      // getPosition returns -1 when there is no position; the label then shows 0:00.
      int seekPosition = audioService.getPosition();
      String currentTime = null;

      if (seekPosition != -1) {
        seekBar.setProgress(seekPosition);
        currentTime = TimeFormatter.format(seekPosition);
      } else {
        seekBar.setProgress(seekPosition);
        currentTime = "0:00";
      }
      setCurrentTimeText(currentTime);

      // Reschedules itself every 1000 ms only while playing, so a pause or stop ends the loop
      // after one more tick; updatePlaybackUi starts it again.
      if (audioService.isPlaying()) {
        seekBar.postDelayed(progressUpdater, 1000);
      }
    }
  };

  /**
   * Builds the analytics event name from the activity type, giving audio_event.
   */
  private static String getEventName() {
    return "Audio".toLowerCase() + "_event";
  }

  /**
   * Builds the share text. The title gets whichever of artist, album and year are present in
   * parentheses, comma separated, and the URI follows after a space when the item has one.
   * Example: title Song, artist A, no album, year 1999 and no URI give listening_to filled with
   * Song (A, 1999). With no title the bare URI is used, and with neither an empty string is
   * formatted.
   */
  private String buildNowPlayingText(AudioItem item) {
    String text = "";

    if (item != null) {
      String title = item.title;
      if (title != null && title.length() > 0) {
        String artist = item.artist;
        String album = item.album;
        String year = item.year;
        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasYear = year != null && year.length() > 0;

        // The nested branches only decide where commas go: a comma precedes album or year only
        // when something was already written inside the parentheses.
        if (hasArtist || hasAlbum || hasYear) {
          String nowPlaying = title + " (";
          if (hasArtist) {
            nowPlaying += artist;
            if (hasAlbum) {
              nowPlaying += ", " + album;
            }
            if (hasYear) {
              nowPlaying += ", " + year;
            }
          } else {
            if (hasAlbum) {
              nowPlaying += album;
              if (hasYear) {
                nowPlaying += ", " + year;
              }
            } else {
              if (hasYear) {
                nowPlaying += year;
              }
            }
          }
          title = nowPlaying + ")";
        }

        // A space separates title and URI only when the title is non-empty, so an item with an
        // empty title never starts with a space.
        if (item.hasUri()) {
          text = ((title.length() > 0) ? title + " " : title) + item.uri;
        } else {
          text = title;
        }
      } else if (item.uri != null && item.uri.length() > 0) {
        text = item.uri;
      }
    }

    return getString(R.string.listening_to, text);
  }

  /**
   * Stores the request, then either asks for storage write access, showing the rationale dialog
   * first when the system suggests one, or sets the sound right away when access is already
   * granted. A request's answer arrives in onRequestPermissionsResult with requestCode as its
   * code, which is why the MENU_ sound constants are passed here.
   */
  private void requestStorageAndSet(int requestCode, final int index) {
    final Activity activity = this;

    this.pendingRequestCode = requestCode;
    this.pendingRequestTrack = index;

    int permissionCheck = ContextCompat.checkSelfPermission(
        this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

    // Not yet granted: the sound is set later from onRequestPermissionsResult, using
    // pendingRequestTrack.
    if (permissionCheck != PackageManager.PERMISSION_GRANTED) {

      // The rationale dialog forwards pendingRequestCode, equal to requestCode at this point;
      // declining or cancelling clears the pending state so a later grant sets nothing.
      if (ActivityCompat
          .shouldShowRequestPermissionRationale(this,
              Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

        String s = getString(
            R.string.file_save_permission_request);
        showConfirmDialog(s,
            new DialogInterface.OnClickListener() {

              @Override
              public void onClick(DialogInterface dialog,
                  int which) {
                switch (which) {
                  case DialogInterface.BUTTON_POSITIVE:
                    ActivityCompat
                        .requestPermissions(
                            activity,
                            new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                            pendingRequestCode);
                    break;

                  case DialogInterface.BUTTON_NEGATIVE:
                  default:
                    pendingRequestCode = -1;
                    pendingRequestTrack = -1;
                    break;
                }
              }
            }, new DialogInterface.OnCancelListener() {

              @Override
              public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingRequestTrack = -1;
              }
            });

      } else {

        ActivityCompat
            .requestPermissions(
                this,
                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                requestCode);

      }
    } else {

      // Already granted. Example: requestCode MENU_ALARM (3) sets the pending track as the alarm
      // sound; any other code sets nothing, but the pending state is still cleared below.
      switch (requestCode) {
        case MENU_RINGTONE:
          setItemAsSound(pendingRequestTrack,
              RingtoneManager.TYPE_RINGTONE);
          break;

        case MENU_NOTIFICATION:
          setItemAsSound(pendingRequestTrack,
              RingtoneManager.TYPE_NOTIFICATION);
          break;

        case MENU_ALARM:
          setItemAsSound(pendingRequestTrack,
              RingtoneManager.TYPE_ALARM);
          break;

        default:
          break;
      }

      pendingRequestCode = -1;
      pendingRequestTrack = -1;
    }
  }

  /**
   * Asks the playlist manager service to load the saved JSON playlist; the outcome returns as a
   * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver. The callers here
   * pass 86400000 ms (24 hours) or 0 as the maximum age.
   */
  private void loadPlaylistFile(long maxAgeMillis) {

    Intent playlistLoad = new Intent(
      "com.velrovan.preikanankiri.Audio356235.PlaylistManager.action.LOAD",
        null, this, Audio356235_PlaylistManager.class);
    String playlistName = "Audio356235_playlist.json";
    playlistLoad.putExtra("com.velrovan.preikanankiri.PlaylistManager.extra.FILENAME",
      playlistName);
    playlistLoad
        .putExtra(
      "com.velrovan.preikanankiri.PlaylistManager.extra.MAX_AGE_MILLISECS",
            maxAgeMillis);
    startService(playlistLoad);
  }

  // fill the track info fields from the item and optional stream metadata
  private void fillTrackInfo(AudioItem item, StreamMetadata metadata) {
    String shoutcast = "";

    if (metadata != null && metadata != StreamMetadata.empty()) {
      // Metadata is used only when present and not the shared empty() object, which is compared by
      // reference. With metadata, the title becomes the item title, a blank line, then the
      // stream's current song title when it has one.
      String line = System.getProperty("line.separator");

      if (metadata.getSongTitle().length() > 0) {
        trackInfoTitle = item.title + line + line + metadata.getSongTitle();
      } else {
        trackInfoTitle = item.title;
      }

      // One line each for online status, current and unique listeners, peak, maximum and bitrate.
      // Any non-zero online value counts as online.
      shoutcast = getString(metadata.online != 0
          ? R.string.metadata_status_online
              : R.string.metadata_status_offline) + line;
      shoutcast += getString(R.string.metadata_current_listeners,
          metadata.currentListeners, metadata.uniqueListeners) + line;
      shoutcast += getString(R.string.metadata_peak_listeners,
          metadata.peakListeners) + line;
      shoutcast += getString(R.string.metadata_max_listeners,
          metadata.maxListeners) + line;
      shoutcast += getString(R.string.metadata_bitrate, metadata.bitrate);
    } else {
      trackInfoTitle = item.title;
    }

    trackInfoShoutcast = shoutcast;
    // This path has no tag data, so artist, album and year are blanked, and onPrepareDialog hides
    // their rows.
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoDescription = item.description;
  }

  /**
   * Called from the stream info callbacks and the known-failure path. The pending fetch state is
   * cleared at once, while the dialog swap is posted through handler, created on the UI thread
   * with the activity, so dialog calls run there.
   */
  private void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
    infoTask = null;
    trackInfoItem = null;
    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          removeDialog(TRACK_INFO_WAIT_DIALOG_ID);
          fillTrackInfo(item, metadata);
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(TRACK_INFO_DIALOG_ID);

          isDifferentFromLastHtml(item.uri);
        }

      });
    }
  }

  /**
   * Tints the shuffle button with the active color in SHUFFLE mode and the inactive color
   * otherwise; only the non-shuffle branches reset the drawable.
   */
  private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
    ImageButton shuffleIndicatorButton = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (shuffleIndicatorButton != null) {
      switch (mode) {
        default:
          shuffleIndicatorButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          shuffleIndicatorButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          break;

        case SEQUENTIAL:
          shuffleIndicatorButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          shuffleIndicatorButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          break;

        case SHUFFLE:
          shuffleIndicatorButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  /**
   * Applies the mode to the local playlist and to the service's playlist, updates the button,
   * saves the mode as PLAYLIST_MODE and shows the toast when a message is given.
   */
  private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
    if (playlist != null) {
      playlist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }
    Playlist svcPlaylist = (audioService != null) ? audioService.getPlaylist() : null;
    if (svcPlaylist != null) {
      svcPlaylist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE) {
        // The service copy is reshuffled only when there is no local list or its order differs
        // from the freshly shuffled local one, so a service list that already matches, such as the
        // very same object, is not shuffled a second time.
        if (playlist != null ? svcPlaylist.hasSameOrder(playlist) == false : true) {
          svcPlaylist.shuffle();
        }
      }
    }
    updateShuffleIndicator(mode);
    SharedPreferences settings = getAppPreferences();
    if (settings != null) {
      SharedPreferences.Editor settingsEditor = settings.edit();
      if (settingsEditor != null) {
        settingsEditor.putString("PLAYLIST_MODE", mode.name());
        settingsEditor.commit();
      }
    }

    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  /**
   * OFF shows the plain icon in the inactive color, ALL_TRACKS the plain icon in the active color
   * and ONE_TRACK the repeat-one icon in the active color.
   */
  private void updateRepeatIndicator(Playlist.RepeatMode mode) {
    ImageView repeatIndicatorButton = (ImageView) findViewById(R.id.indicator_repeat);
    if (repeatIndicatorButton != null) {
      switch (mode) {
        case OFF:
          repeatIndicatorButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatIndicatorButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          break;

        case ALL_TRACKS:
          repeatIndicatorButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatIndicatorButton.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
          repeatIndicatorButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
          break;

        case ONE_TRACK:
          repeatIndicatorButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          repeatIndicatorButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
          break;

        default:
          repeatIndicatorButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatIndicatorButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  /**
   * Sets the mode on the service and the local playlist, saves it as REPEAT_MODE, updates the
   * indicator and shows the toast when a message is given.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String message) {
    if (audioService != null) {
      audioService.setRepeatMode(mode);
    }
    if (playlist != null) {
      playlist.repeatMode = mode;
    }
    updateRepeatIndicator(mode);
    SharedPreferences settings = getAppPreferences();
    if (settings != null) {
      SharedPreferences.Editor settingsEditor = settings.edit();
      if (settingsEditor != null) {
        settingsEditor.putString("REPEAT_MODE", mode.name());
        settingsEditor.commit();
      }
    }

    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  /**
   * OK and Cancel both go to the same click listener, which tells them apart through its which
   * argument; the cancel listener covers the back key and taps outside the dialog.
   */
  private void showConfirmDialog(String message,
      final DialogInterface.OnClickListener onClickListener,
      final DialogInterface.OnCancelListener onCancelListener) {
    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
    builder.setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener)
        .setOnCancelListener(onCancelListener).create().show();
  }

  /**
   * Pause shows only when the service is playing and holds this screen's playlist; play shows
   * otherwise, so exactly one of the pair is visible. The buttons are looked up on first use and
   * kept.
   */
  private void updatePlayPauseButtons(boolean isPlaying) {
    boolean playing = isPlaying && isCurrentPlaylistPlaying();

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

  private boolean isDifferentFromLastHtml(String html) {
    // return true if the given html is not null and not equal to lastBadHtml
    return (html != null && html.equals(lastBadHtml) == false);
  }

  // true if the cached file at the given path exists
  private boolean isCachedFileAvailable(String path) {
    // The stored file name is turned into a full path by the cache service and checked on disk; a
    // null or empty name counts as not available.
    return audioCacheService != null && path != null && path.length() > 0
        && new File(audioCacheService.getFilePath(path)).exists();
  }

  // hand the new playlist to the service, keeping the service's current track where possible
  private void syncServicePlaylist(Playlist newPlaylist) {
    // Runs on each newly loaded or expanded list; does nothing without a service or a new list.
    if (audioService != null && newPlaylist != null) {
      Playlist svcPlaylist = audioService.getPlaylist();
      if (svcPlaylist != null) {
        Playlist.prepareComparison();
        // When the service's list still matches the old local list, no index remapping is needed
        // and only the player state is copied before the service takes the new list.
        if (!svcPlaylist.matches(playlist)) {
          // A service busy with some other playlist is left untouched.
          if (!svcPlaylist.isSamePlaylist(newPlaylist)) {
            return;
          }
          // The service's index is trusted only when it points at the item actually playing;
          // otherwise the playing item is looked up in the new list, first as an item and then by
          // URI. Example: if the playing track now sits at row 4 and indexOf misses it, indexOfUri
          // finds 4, which becomes the new current index.
          int serviceIndex = svcPlaylist.getCurrentIndex();
          if (serviceIndex == -1
              || !AudioItem.areSame(svcPlaylist.getItem(serviceIndex), audioService.getCurrentItem())) {
            AudioItem serviceItem = audioService.getCurrentItem();
            if (serviceItem != null) {
              serviceIndex = newPlaylist.indexOf(serviceItem);
              if (serviceIndex == -1) {
                serviceIndex = newPlaylist.indexOfUri(serviceItem.uri);
              }
            } else {
              serviceIndex = -1;
            }
          }
          // An index of -1 or out of range keeps whatever current index the new list already had.
          if (newPlaylist.isValidIndex(serviceIndex)) {
            newPlaylist.setCurrentIndex(serviceIndex);
          }
        }
        newPlaylist.playerState = audioService.getState();
      }
      // Both remaining paths hand the new list to the service and reset its retry count.
      audioService.setPlaylist(newPlaylist);
      audioService.retryCount = 0;
    }
  }

  /**
   * Explains the need, then opens the system screen for changing system settings for this package
   * with request code 50. onActivityResult picks up the pending request from there and continues
   * with the storage permission step; declining or cancelling drops it.
   */
  private void requestWriteSettingsAndSet(int requestCode,
      final int index) {
    pendingRequestCode = requestCode;
    pendingRequestTrack = index;

    String s = getString(R.string.write_settings_permission_request);

    showConfirmDialog(s, new DialogInterface.OnClickListener() {

      @Override
      public void onClick(DialogInterface dialog, int which) {
        switch (which) {
          case DialogInterface.BUTTON_POSITIVE:
            Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
            intent.setData(Uri.parse("package:com.velrovan.preikanankiri"));
            startActivityForResult(intent, 50);
            break;

          case DialogInterface.BUTTON_NEGATIVE:
          default:
            pendingRequestCode = -1;
            pendingRequestTrack = -1;
            break;
        }
      }
    }, new DialogInterface.OnCancelListener() {

      @Override
      public void onCancel(DialogInterface dialog) {
        pendingRequestCode = -1;
        pendingRequestTrack = -1;
      }
    });
  }

  /**
   * Null or empty messages show nothing; otherwise the shared Toast gets the new text and is
   * shown.
   */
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
   * Sets activeColor from the given accent or from the toolbar theme's text color, derives
   * inactiveColor from it, and tints the transport buttons and the title and time labels. Shuffle
   * and repeat start in the inactive tint, and their indicator methods switch them to active when
   * a mode is on.
   */
  private void applyThemeColors(int accentColor) {
    // -1 means no accent color was supplied, so take it from the toolbar theme
    if (accentColor == 0xffffffff) {
      int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

      // With no accent and no toolbar theme, activeColor keeps its earlier value.
      if (toolbarThemeId != 0) {
        accentColor = ThemeUtils.getTextColor(
            ThemeUtils.getThemedContext(this, toolbarThemeId));
        activeColor = accentColor;
      }
    } else {
      activeColor = accentColor;
    }

    // inactiveColor equals activeColor unless a toolbar theme supplies a secondary shade of it.
    inactiveColor = activeColor;

    int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

    if (toolbarTheme != 0) {
      inactiveColor = ThemeUtils.getSecondaryColor(
          ThemeUtils.getThemedContext(this, toolbarTheme),
          activeColor);
    }

    int mediaControlColor = activeColor;
    ImageView imageView = (ImageView) findViewById(R.id.play);
    if (imageView != null) {
      imageView.setColorFilter(mediaControlColor, PorterDuff.Mode.SRC_IN);
    }

    imageView = (ImageView) findViewById(R.id.pause);
    if (imageView != null) {
      imageView.setColorFilter(mediaControlColor, PorterDuff.Mode.SRC_IN);
    }

    TextView textView = (TextView) findViewById(R.id.track_title);
    if (textView != null) {
      textView.setTextColor(mediaControlColor);
    }

    textView = (TextView) findViewById(R.id.time_current);
    if (textView != null) {
      textView.setTextColor(mediaControlColor);
    }

    imageView = (ImageView) findViewById(R.id.prev);
    if (imageView != null) {
      imageView.setColorFilter(mediaControlColor, PorterDuff.Mode.SRC_IN);
    }

    imageView = (ImageView) findViewById(R.id.next);
    if (imageView != null) {
      imageView.setColorFilter(mediaControlColor, PorterDuff.Mode.SRC_IN);
    }

    imageView = (ImageView) findViewById(R.id.indicator_shuffle);
    if (imageView != null) {
      imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    }

    imageView = (ImageView) findViewById(R.id.indicator_repeat);
    if (imageView != null) {
      imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    }

    textView = (TextView) findViewById(R.id.time_total);
    if (textView != null) {
      textView.setTextColor(mediaControlColor);
    }
  }

  /**
   * Checks storage, playlist, item, stream type and telephony before asking SetRingtoneService to
   * install the track; each failed check shows a long toast and returns. The item, the playlist
   * folder and the RingtoneManager sound type travel as extras.
   */
  private void setItemAsSound(final int index, final int soundType) {
    AudioItem item = null;

    String extStorageState = Environment.getExternalStorageState();

    if (!Environment.MEDIA_MOUNTED.equals(extStorageState)) {
      String message = getString(
          R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType));

      Toast.makeText(this, message, Toast.LENGTH_LONG).show();
      return;
    }

    // get item at index
    if (playlist != null) {
      // An out-of-range index gives a null item and the could-not-get-item toast below.
      item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
    } else {
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      return;
    }

    if (item == null) {
      Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
      return;
    }

    // Live streams cannot be set as a sound.
    if (item.type.isLiveStream()) {
      String message = getString(
          R.string.unable_to_set_live_stream, getSoundTypeName(soundType));

      Toast.makeText(this, message, Toast.LENGTH_LONG).show();
      return;
    }

    // Only the ringtone needs telephony; notification and alarm sounds are allowed on any device.
    if (isPhoneSupported() == false && soundType == RingtoneManager.TYPE_RINGTONE) {
      Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
      return;
    }

    // run the SetRingtone service to set the sound
    Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
    ringtoneIntent.putExtra("com.velrovan.preikanankiri.SetRingtoneService.AUDIO_ITEM", item);
    ringtoneIntent.putExtra("com.velrovan.preikanankiri.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
    ringtoneIntent.putExtra("com.velrovan.preikanankiri.SetRingtoneService.RINGTONE_TYPE", soundType);

    startService(ringtoneIntent);
  }

  private void setTotalTimeText(String duration) {
    if (totalTimeView == null) {
      totalTimeView = (TextView)findViewById(R.id.time_total);
    }
    if (totalTimeView != null) {
      totalTimeView.setText(duration);
    }
  }

  /**
   * Points the local playlist at index, gives it to the service and starts playback with a play
   * intent carrying the index. The item is read from the adapter, so nothing is sent when the
   * adapter returns no item or the service is not connected yet.
   */
  private void playTrackAt(int index) {
    if (playlist != null) {
      playlist.setCurrentIndex(index);
    }
    // get item at index
    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
    AudioItem item = adapter != null ? (AudioItem)adapter.getItem(index) : null;

    if (item != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.retryCount = 0;
      audioService.setAutoPlay(false);

      // start the playback service
      Intent playbackIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      playbackIntent.putExtra("com.velrovan.preikanankiri.extra.TRACK_INDEX", index);

      startService(playbackIntent);

      // Clearing the cached title view makes updatePlaybackUi look it up again and fill it from
      // the service's now-playing text.
      titleView = null;

      // Binds when not yet bound; the connection callback then refreshes the controls, otherwise
      // they are refreshed right away.
      if (serviceBound == false) {
        serviceBinding = true;
        bindService(playbackIntent, playbackConnection, Context.BIND_AUTO_CREATE);
      } else {
        updatePlaybackUi();
      }
    }
  }

  private void setCurrentTimeText(String time) {
    if (currentTimeView == null) {
      currentTimeView = (TextView)findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(time);
    }
  }

  /**
   * Maps a RingtoneManager type to its display name; any other value throws
   * IllegalArgumentException.
   */
  private String getSoundTypeName(int type) {
    String typeName = null;

    switch (type) {
      case RingtoneManager.TYPE_ALARM:
        typeName = getString(R.string.alarm_sound);
        break;

      case RingtoneManager.TYPE_NOTIFICATION:
        typeName = getString(R.string.notification_sound);
        break;

      case RingtoneManager.TYPE_RINGTONE:
        typeName = getString(R.string.ringtone);
        break;

      default:
        throw new IllegalArgumentException("Invalid type: " + type);
    }

    return typeName;
  }

  private void setTitleText(String title) {
    statusText = title; // save so configuration change can restore it
    if (titleView == null) {
      titleView = (TextView)findViewById(R.id.track_title);
    }
    if (titleView != null) {
      titleView.setText(title);
    }
  }

  /**
   * Builds a playlist carrying the path, saved modes and this class name as id, hands it to the
   * manager, and starts the EXPAND action with the resource arrays listing files, titles,
   * descriptions and types. The manager answers with PLAYLIST_EXPANDED or ERROR, both of which
   * stop the refresh spinner in PlaylistManagerReceiver.
   */
  private void expandPlaylist() {
    Intent intent = new Intent("com.velrovan.preikanankiri.Audio356235.PlaylistManager.action.EXPAND", null,
                               getApplicationContext(), Audio356235_PlaylistManager.class);
    // hand the new Playlist to the PlaylistManager
    Playlist.PlaylistExpander expanded = new Playlist.PlaylistExpander(this);
    expanded.path = "Audio356235/playlist_825754_495624_356235";
    expanded.source = Playlist.PlaylistSource.AUTOMATIC;
    expanded.shuffleMode = getSavedShuffleMode();
    expanded.repeatMode = getSavedRepeatMode();
    expanded.id = getClass().getName();

    // The manager receives this playlist through a static setter, set before the intent is sent.
    Audio356235_PlaylistManager.setPlaylist(expanded.build());

    intent.putExtra("com.velrovan.preikanankiri.PlaylistManager.extra.FILES_RES_ID",
            com.velrovan.preikanankiri.R.array.Audio356235_track_files);
    intent.putExtra("com.velrovan.preikanankiri.PlaylistManager.extra.TITLES_RES_ID",
            com.velrovan.preikanankiri.R.array.Audio356235_track_titles);
    intent.putExtra("com.velrovan.preikanankiri.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            com.velrovan.preikanankiri.R.array.Audio356235_track_descriptions);
    intent.putExtra("com.velrovan.preikanankiri.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            com.velrovan.preikanankiri.R.array.Audio356235_track_types);
    intent.putExtra("com.velrovan.preikanankiri.PlaylistManager.extra.FILENAME",
            "Audio356235_playlist.json");
    intent.putExtra("com.velrovan.preikanankiri.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    // start the refresh animation
    startRefreshAnimation();
  }

  /**
   * Once the cache service is bound and a playlist is there, the list gets the cache service for
   * its rows' cache states, and CacheSyncTask brings the cache state of the playlist items in line
   * with storage and playback.
   */
  private void startCacheSync() {
    // recyclerView is set in onCreate before any caller runs, so getAdapter can be called here.
    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    if (audioCacheService != null && cacheBound && playlist != null && adapter != null) {
      adapter.setCacheService(audioCacheService);
      // The previous task's loop checks isCancelled between items, so cancelling it stops it
      // before the new one starts its work.
      if (cacheTask != null) {
        cacheTask.cancel(true);
      }
      cacheTask = new CacheSyncTask();
      // owner is set before execute because doInBackground reads all screen state through it.
      cacheTask.owner = this;
      cacheTask.execute();
    }
  }

  /**
   * Installs or refreshes the adapter for the current playlist, restarts the cache sync, scrolls
   * back to the saved first row and then runs any pending auto-play. It mirrors the auto-play in
   * onServiceConnected for the case where the service connected before the playlist arrived.
   */
  private void updateRecyclerView() {
    if (recyclerView == null) {
      return;
    }
    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
              playlist, com.velrovan.preikanankiri.R.layout.audio_list_row_audio356235));
    } else {
      // update the adapter data for the recycler view
      PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }
    startCacheSync();
    SharedPreferences settings = getPreferences(MODE_PRIVATE);
    if (settings != null) {
      // listIndex is written by savePlaylistState in onPause and before a refresh; without a saved
      // value the list scrolls to row 0.
      final int listIndex = settings.getInt("listIndex", 0); // restore previous listIndex
      if (layoutManager != null) {
        layoutManager.scrollToPosition(listIndex);
      }
    }

    // handling autoplaying
    if (playlist != null && audioService != null) {
      // A requested track wins over general auto-play. Both flags end up false after either
      // branch, so auto-play is tried once; with neither flag set the method returns early.
      if (autoPlayTrack >= 0) {
        boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

        if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
          playTrackAt(autoPlayTrack);
        }
        autoPlayTrack = -1;
      } else {
        if (autoPlayPending == true) {
          boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

          if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
            playTrackAt(0);
          }
        } else {
          return;
        }
      }
      autoPlayPending = false;
    }
  }

  /**
   * A named preferences file holding shuffle and repeat modes, separate from the per-activity file
   * that getPreferences gives for listIndex.
   */
  private SharedPreferences getAppPreferences() {
    return getSharedPreferences("com.velrovan.preikanankiri.AudioActivity", Context.MODE_PRIVATE);
  }

  /**
   * Reads REPEAT_MODE, defaulting to OFF. valueOf throws for text that is not a RepeatMode name,
   * so only names written by setRepeatMode belong there. The fallback to the playlist or service
   * mode runs only when the preferences object is null.
   */
  private Playlist.RepeatMode getSavedRepeatMode() {
    Playlist.RepeatMode mode = null;
    SharedPreferences settings = getAppPreferences();
    if (settings != null) {
      String modeName = settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
      mode = Playlist.RepeatMode.valueOf(modeName);
    }

    if (mode == null) {
      if (playlist != null) {
        mode = playlist.repeatMode;
      } else if (audioService != null) {
        mode = audioService.getRepeatMode();
      } else {
        mode = Playlist.RepeatMode.OFF;
      }
    }

    return mode;
  }

  /**
   * Reads PLAYLIST_MODE, defaulting to SEQUENTIAL; as with repeat mode, valueOf throws on an
   * unknown name, and the playlist or service fallback applies only when preferences are missing.
   */
  private Playlist.ShuffleMode getSavedShuffleMode() {
    Playlist.ShuffleMode mode = null;
    SharedPreferences settings = getAppPreferences();
    if (settings != null) {
      String modeName = settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
      mode = Playlist.ShuffleMode.valueOf(modeName);
    }

    if (mode == null) {
      if (playlist != null) {
        mode = playlist.shuffleMode;
      } else if (audioService != null) {
        mode = audioService.getShuffleMode();
      } else {
        mode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }

    return mode;
  }

  // save listIndex in preferences
  private void savePlaylistState() {
    if (layoutManager != null) {
      // Stores the first fully visible row, or 0 when none is fully visible, together with the
      // playlist's player state and current index.
      int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (listIndex == RecyclerView.NO_POSITION) {
        listIndex = 0;
      }

      SharedPreferences settings = getPreferences(MODE_PRIVATE); // these preferences are only available by Activity.getPreferences
      if (settings != null) {
        SharedPreferences.Editor settingsEditor = settings.edit();
        if (settingsEditor != null) {
          settingsEditor.putInt("listIndex", listIndex);
          if (playlist != null) {
            settingsEditor.putString("playerState", playlist.playerState.name());
            settingsEditor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          settingsEditor.commit();
        }
      }
    }
  }

  /**
   * True whenever the service holds this screen's playlist, whatever its state; paused and stopped
   * count too.
   */
  private boolean isCurrentPlaylistPlaying() {
    return audioService != null && playlist != null &&
        playlist.isSamePlaylist(audioService.getPlaylist());
  }

  /**
   * Below Android 6.0 (API 23) there is no runtime check for writing system settings, so it is
   * treated as allowed.
   */
  private boolean canWriteSettings() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      return (Settings.System.canWrite(this));
    }

    return true;
  }

  /**
   * Only a device reporting PHONE_TYPE_NONE counts as unsupported; a missing TelephonyManager
   * counts as supported.
   */
  private boolean isPhoneSupported() {
    boolean isSupported = true;

    TelephonyManager telManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    if (telManager != null && telManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
      isSupported = false;
    }

    return isSupported;
  }

  /**
   * Spinning is shown by expanding the refresh item's action view. If the menu item does not exist
   * yet, the flag makes onCreateOptionsMenu start the spin once it does.
   */
  private void startRefreshAnimation() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
      refreshSpinning = false;
    } else {
      refreshSpinning = true; // start once the action item exists
    }
  }

  private void stopRefreshAnimation() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    refreshSpinning = false; // turn spinning flag off even if we don't currently have an action item
  }

  /**
   * Looks the seek bar up again on every call and disables it when the service is absent or holds
   * another playlist. Otherwise it sets the maximum, position and both time labels from the
   * service, installs the drag listener, syncs the play and pause buttons, and starts the
   * once-a-second progress loop while playing.
   */
  private void updatePlaybackUi() {
    // Set up the seek bar.
    seekBar = (SeekBar) findViewById(com.velrovan.preikanankiri.R.id.seekbar);
    if (seekBar == null) {
      return;
    }

    if (audioService == null || isCurrentPlaylistPlaying() == false) {
      seekBar.setEnabled(false);
      return;
    }

    seekBar.setEnabled(true);
    // Without a track the bar is zeroed and the time labels keep their text.
    final boolean enabled = audioService.hasTrack();
    if (enabled) {
      seekBar.setMax(audioService.getDuration());
      // The title is refreshed from the service only when titleView was cleared, as onStop and
      // playTrackAt do; otherwise the text already shown stays.
      if (titleView == null) {
        setTitleText(audioService.getNowPlayingText());
      }
      int position = audioService.getPosition();
      String currentTime;
      if (position != -1) {
        seekBar.setProgress(position);
        currentTime = TimeFormatter.format(position);
      } else {
        seekBar.setProgress(0);
        currentTime = "0:00";
      }
      setCurrentTimeText(currentTime);
      String totalTime;
      int duration = audioService.getDuration();
      if (duration != -1) {
        totalTime = TimeFormatter.format(duration);
      } else {
        totalTime = "0:00";
      }
      setTotalTimeText(totalTime);
      if (audioService.isPlaying()) {
        seekBar.postDelayed(progressUpdater, 1000);
      }
    } else {
      seekBar.setProgress(0);
    }

    // The listener is replaced on each call. Only user drags seek; progress set from code passes
    // fromUser false and is ignored.
    seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

      @Override
      public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (fromUser && audioService != null) {
          if (isCurrentPlaylistPlaying()) {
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
  }

  /**
   * Hands the current playlist to the manager and starts its SAVE action, which writes
   * Audio356235_playlist.json.
   */
  private void savePlaylist() {
    Intent intent = new Intent("com.velrovan.preikanankiri.Audio356235.PlaylistManager.action.SAVE", null,
                               this, Audio356235_PlaylistManager.class);
    String playlistName = "Audio356235_playlist.json";

    intent.putExtra("com.velrovan.preikanankiri.PlaylistManager.extra.FILENAME", playlistName);
    // set static field in PlaylistManager before starting it
    Audio356235_PlaylistManager.setPlaylist(playlist);
    startService(intent);
  }

  // implements ItemClickListener method to start playback of selected playable item
  @Override
  public void onItemClick(int position) {
    // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
    if (position < 0) {
      return;
    }
    playTrackAt(position);
    getEventName();
    getActivityTitleForAnalytics();
  }

  // implements ContextMenuListener method to show context menu for selected item
  @Override
  public void onCreateContextMenu(ContextMenu menu, int position) {
    // Each entry carries its action as group id and the row position as item id, which
    // onContextItemSelected reads back. Rows outside the playlist get no menu.
    if (playlist == null || playlist.isValidIndex(position) == false) {
      return;
    }

    AudioItem selectedItem = playlist.getItem(position);

    if (selectedItem != null) {
      menu.setHeaderTitle(selectedItem.title);
      menu.add(MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
    } else {
      menu.setHeaderTitle(R.string.audio_context_menu_title);
    }

    // The ringtone entry also needs a device with telephony, matching the check in setItemAsSound.
    if (ringtoneEnabled && isPhoneSupported()) {
      menu.add(MENU_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
    }

    if (notificationEnabled) {
      menu.add(MENU_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
    }

    if (alarmEnabled) {
      menu.add(MENU_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
    }

    if (shareEnabled) {
      menu.add(MENU_SHARE, position, 0, R.string.audio_context_menu_share);
    }
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(com.velrovan.preikanankiri.R.string.Audio356235_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(com.velrovan.preikanankiri.R.array.activity_000_classes);
  }

  @Override
  protected boolean isDetailActivity() {
      return false;
  }

  @Override
  protected boolean isParentReachable() {
    return Audio356235.parentChecker.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  /**
   * Request code 50 comes from the settings screen opened by requestWriteSettingsAndSet. The
   * result code is not used; the grant is checked again with canWriteSettings. When granted and a
   * request is pending, it continues with the storage step; otherwise the pending request is
   * dropped.
   */
  @Override
    protected void onActivityResult(int requestCode, int resultCode,
    Intent data) {

    switch (requestCode) {

      case 50:
        // See if we have been granted permission, then
        // continue with the pending file system request.
        if (canWriteSettings()) {
          if (pendingRequestCode != -1 && pendingRequestTrack != -1) {
            requestStorageAndSet(pendingRequestCode, pendingRequestTrack);
          }
        } else {
          pendingRequestCode = -1;
          pendingRequestTrack = -1;
        }
        break;

      default:
        break;
    }

    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  public void onClick(View view) {
    if (view == null) {
      return;
    }
    switch (view.getId()) {
      case R.id.play:
        // Play hands this screen's playlist to the service and starts from the playlist's current
        // index, or 0 without a playlist.
        if (audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.retryCount = 0;

          // start playback
          int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
          Intent playbackIntent = new Intent(audioService.getPlayAction(),
              null, this, audioService.getClass());
          playbackIntent.putExtra("com.velrovan.preikanankiri.extra.TRACK_INDEX", trackIndex);
          playbackIntent.putExtra("com.velrovan.preikanankiri.extra.PLAYER_TYPE", 0);
          startService(playbackIntent);
          getEventName();
          getActivityTitleForAnalytics();
        }
        break;

      case R.id.pause:
        if (audioService != null) {
          Intent pauseIntent = new Intent(audioService.getPauseAction(),
              null, this, audioService.getClass());
          startService(pauseIntent);
        }
        break;

      case R.id.stop:
        if (audioService != null) {
          // Stop the active player, but keep the playlist.
          Intent stopIntent = new Intent(audioService.getStopAction(),
              null, this, audioService.getClass());
          startService(stopIntent);
        }
        break;

      // When the service does not hold this playlist, previous and next only move the local
      // current index and redraw the list so the highlight moves; nothing starts playing.
      case R.id.prev:
        boolean current = isCurrentPlaylistPlaying();
        if (current) {
          Intent previousIntent = new Intent(audioService.getPreviousAction(),
              null, this, audioService.getClass());
          startService(previousIntent);
        } else {
          if (playlist != null) {
            playlist.previous();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }
        break;

      case R.id.next:
        current = isCurrentPlaylistPlaying();
        if (current) {
          Intent nextIntent = new Intent(audioService.getNextAction(),
              null, this, audioService.getClass());
          startService(nextIntent);
        } else {
          if (playlist != null) {
            playlist.advance(Playlist.AdvanceReason.MANUAL);
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }
        break;

      case R.id.indicator_shuffle:
        // Toggles between the two shuffle modes according to the saved value, not the playlist's
        // field.
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
        if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
          // shuffle the list
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        } else {
          // unshuffle the list
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
        break;

      case R.id.indicator_repeat:
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        // Each tap moves one step through OFF, ONE_TRACK, ALL_TRACKS and back to OFF, starting
        // from the saved value.
        switch (repeatMode) {
          case OFF:
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
            break;

          case ONE_TRACK:
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
            break;

          case ALL_TRACKS:
            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
            break;

          default:
            break;
        }
        break;

      default:
        break;
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    final int indexToSet = item.getItemId(); // position of the selected item
    AudioItem selectedItem = null;

    // An item id of -1 is not a row position from onCreateContextMenu, so the superclass handles
    // it.
    if (indexToSet == -1) {
      return super.onContextItemSelected(item);
    }

    int itemGroup = item.getGroupId();
    switch (itemGroup) {
      // Stores the item and shows the wait dialog; onPrepareDialog for that dialog starts the
      // actual fetch.
      case MENU_TRACK_INFO:
        if (playlist != null) {
          selectedItem = playlist.getItem(indexToSet);

          if (selectedItem != null) {
            selectedItem.type.isLiveStream();

            trackInfoItem = selectedItem;
            showDialog(TRACK_INFO_WAIT_DIALOG_ID);
          }
        }
        break;

      // Write-settings access is obtained first, then storage access, then the sound is set; each
      // step carries the pending request forward.
      case MENU_RINGTONE:
        if (ringtoneEnabled == true) {
          if (canWriteSettings()) {
            requestStorageAndSet(MENU_RINGTONE, indexToSet);
          } else {
            requestWriteSettingsAndSet(MENU_RINGTONE, indexToSet);
          }
        }
        break;

      case MENU_NOTIFICATION:
        if (notificationEnabled == true) {
          if (canWriteSettings()) {
            requestStorageAndSet(MENU_NOTIFICATION, indexToSet);
          } else {
            requestWriteSettingsAndSet(MENU_NOTIFICATION, indexToSet);
          }
        }
        break;

      case MENU_ALARM:
        if (alarmEnabled == true) {
          if (canWriteSettings()) {
            requestStorageAndSet(MENU_ALARM, indexToSet);
          } else {
            requestWriteSettingsAndSet(MENU_ALARM, indexToSet);
          }
        }
        break;

      case MENU_SHARE:
        if (shareEnabled == true) {
          String msg = "";
          Intent share = null;

          if (playlist != null) {
            selectedItem  = playlist.getItem(indexToSet);

            if (selectedItem != null) {
              msg = buildNowPlayingText(selectedItem);
              // fall back to the app name if there is no text
              if (msg.length() == 0) {
                String appName = AppSettings.getAppName(this, appNameId);

                msg = getString(R.string.listening_to, appName);
              }

              share = new Intent(android.content.Intent.ACTION_SEND);
              share.setType("text/plain");
              share.putExtra(Intent.EXTRA_TEXT, msg);
            } else {
              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }

          if (share != null) {
            this.startActivity(share);
          }
        }
        break;

      // Queues a download whose completion fires a PendingIntent starting AudioService with PLAY
      // for this row. That intent also carries the playlist id, the manager's action prefix, the
      // title and a second PendingIntent that reloads the saved playlist. Live streams and
      // non-downloadable items do nothing.
      case MENU_DOWNLOAD_AND_PLAY:
        if (playlist != null) {
          selectedItem = playlist.getItem(indexToSet);

          boolean isDownloadable = (selectedItem != null && selectedItem.isDownloadable());
          if (isDownloadable && selectedItem.type.isLiveStream() == false) {
            // Each PendingIntent gets its own request code from IdGenerator, so the two, and those
            // from earlier taps, stay distinct instead of replacing one another.
            int requestId = IdGenerator.next();
            Playlist pl = playlist;
            String title = selectedItem.title;

            Intent playbackIntent = new Intent("com.velrovan.preikanankiri.audio.action.PLAY",
                null, this, AudioService.class);

            playbackIntent.putExtra("com.velrovan.preikanankiri.extra.TRACK_INDEX", indexToSet);
            playbackIntent.putExtra("com.velrovan.preikanankiri.extra.PLAYER_TYPE", 0);
            if (pl != null) {
              String ownerClass = pl.id;
              playbackIntent.putExtra("com.velrovan.preikanankiri.extra.PLAYLIST_ID", ownerClass);
            }

            String providerPrefix = Audio356235_PlaylistManager.getActionPrefix();
            playbackIntent.putExtra("com.velrovan.preikanankiri.extra.PLAYLIST_MANAGER_PREFIX", providerPrefix);
            if (title != null && !title.isEmpty()) {
                playbackIntent.putExtra("com.velrovan.preikanankiri.extra.TITLE", title);
            }
            Intent playlistLoadIntent = Audio356235_PlaylistManager.buildLoadIntent(this,
            "Audio356235_playlist.json");
            PendingIntent loadIntent = PendingIntent.getService(this, IdGenerator.next(), playlistLoadIntent, 0);
            playbackIntent.putExtra("com.velrovan.preikanankiri.extra.PLAYLIST_LOAD_INTENT", loadIntent);

            PendingIntent playIntent = PendingIntent.getService(this, requestId, playbackIntent, 0);

            if (playIntent != null) {
              // enqueue download of the file
              if (audioCacheService != null) {
                // A bound cache service is called directly; otherwise the DOWNLOAD intent starts
                // the service with the URI and the play intent.
                audioCacheService.startDownload(selectedItem.uri, false, true, playIntent);
              } else {
                // if the service isn't already running, start it to queue this item
                Intent cacheIntent =
                    new Intent("com.velrovan.preikanankiri.AudioCache.action.DOWNLOAD",
                        null, getApplicationContext(), AudioCacheService.class);
                cacheIntent.putExtra("com.velrovan.preikanankiri.extra.FROM_URI", selectedItem.uri);
                cacheIntent.putExtra("com.velrovan.preikanankiri.extra.AUTOPLAY", true);
                cacheIntent.putExtra("com.velrovan.preikanankiri.extra.AUTOPLAY_INTENT", playIntent);
                startService(cacheIntent);
              }
              getEventName();
              getActivityTitleForAnalytics();
            } else {
              Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
            }
          }
        }
        break;

      case MENU_DOWNLOAD:
        if (playlist != null) {
          selectedItem = playlist.getItem(indexToSet);

          boolean isDownloadable = (selectedItem != null && selectedItem.isDownloadable());
          if (isDownloadable && selectedItem.type.isLiveStream() == false) {
            if (audioCacheService != null) {
              audioCacheService.download(selectedItem.uri);
            } else {
              // if the service isn't running, start it to queue this item
              Intent downloadIntent =
                  new Intent("com.velrovan.preikanankiri.AudioCache.action.DOWNLOAD",
                      null, getApplicationContext(), AudioCacheService.class);
              downloadIntent.putExtra("com.velrovan.preikanankiri.extra.FROM_URI", selectedItem.uri);
              downloadIntent.putExtra("com.velrovan.preikanankiri.extra.AUTOPLAY", false);
              startService(downloadIntent);
            }
          }
        }
        break;

      case MENU_CANCEL_DOWNLOAD:
        if (playlist != null && audioCacheService != null) {
          selectedItem = playlist.getItem(indexToSet);

          if (selectedItem != null) {
            audioCacheService.cancelDownload(selectedItem.uri);
          }
        }
        break;

      // Both entries start the chosen row immediately through playTrackAt.
      case MENU_PLAY_IMMEDIATELY:
      case MENU_PLAY_NEXT:
        playTrackAt(indexToSet);
        getEventName();
        getActivityTitleForAnalytics();
        break;

      // Pause and stop act only when the chosen row is the current track of this playlist inside
      // the service.
      case MENU_PAUSE_ON:
        if (audioService != null && playlist != null
            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(indexToSet)) {
          audioService.retryCount = 0;
          audioService.setAutoPlay(false);

          Intent pauseIntent = new Intent(audioService.getPauseAction(),
              null, this, audioService.getClass());
          startService(pauseIntent);
        }
        break;

      case MENU_STOP:
        if (audioService != null && playlist != null
            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(indexToSet)) {
          audioService.retryCount = 0;
          audioService.setAutoPlay(false);

          Intent stopIntent = new Intent(audioService.getStopAction(),
              null, this, audioService.getClass());
          startService(stopIntent);
        }
        break;

      // For the row being played the service seeks to 0 and its saved progress is reset; for any
      // other row only the cache's saved progress is reset. Without the cache service only the
      // first case does anything, and the list is redrawn only when something changed.
      case MENU_PLAY_FROM_BEGINNING:
        if (audioService != null && playlist != null) {
          boolean handled = false;

          if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(indexToSet)) {
            audioService.retryCount = 0;
            audioService.setAutoPlay(false);
            audioService.seekTo(0);

            if (audioCacheService != null) {
              audioCacheService.setProgress(
                  playlist.getUri(indexToSet), 0);
            }
            handled = true;
          } else if (audioCacheService != null) {
            // reset the progress in cache
            audioCacheService.setProgress(
                playlist.getUri(indexToSet), 0);
            handled = true;
          }

          if (handled) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
        break;

      case MENU_DELETE_DOWNLOAD:
        if (playlist != null) {
          selectedItem = playlist.getItem(indexToSet);

          if (selectedItem != null) {
            if (audioCacheService != null) {
              audioCacheService.deleteCached(selectedItem.uri);
            } else {
              Intent deleteIntent =
                  new Intent("com.velrovan.preikanankiri.AudioCache.action.DELETE",
                      null, getApplicationContext(), AudioCacheService.class);
              deleteIntent.putExtra("com.velrovan.preikanankiri.extra.FROM_URI", selectedItem.uri);
              startService(deleteIntent);
            }
          }
        }
        break;

      // Group ids not handled above go to the superclass; every handled group returns true.
      default:
        return super.onContextItemSelected(item);
    }

    return true;
  }

  /**
   * Sets up views and listeners, restores the dialog and refresh state from the bundle, decides on
   * auto-play, and either builds the playlist from resources or asks the manager for it. Services
   * are bound later, in onStart.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    broadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Audio356235_activity_title);

    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    // Inflates the music controls into the stub; with NO_ID as inflated id the inflated view keeps
    // the id from its own layout.
    if (stub != null) {
      stub.setLayoutResource(R.layout.music_controls);
      stub.setInflatedId(View.NO_ID);
      if (stub.inflate() == null) {
        stub.setVisibility(View.GONE);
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

    // The layout must contain R.id.recycler, since later methods call recyclerView.getAdapter()
    // without a null check.
    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    if (appNameId == -1) {
      appNameId = AppSettings.getAppNameId(this);
    }

    // true if the track info dialog was showing or being prepared
    boolean trackInfoPending;
    if (savedInstanceState != null) {
      trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
      showingTrackInfo = trackInfoPending;
      // Keys here must match those written in onSaveInstanceState, spelling included.
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
      // A fetch that was still pending when the state was saved also counts as track info pending,
      // which affects the playlist age limit below.
      if (trackInfoItem != null) {
        trackInfoPending = true;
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
        setTitleText(statusText);
      }
      refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    } else {
      trackInfoPending = false;
    }

    Intent intent = getIntent();
    boolean fromNotification;
    if (intent != null) {
      // AutoPlayTrack names a row to start. A launch from the notification never auto-plays, and
      // neither does a recreated activity, since savedInstanceState is then non-null.
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      fromNotification = intent.getBooleanExtra("fromNotification", false);
    } else {
      fromNotification = false;
    }
    autoPlayPending = savedInstanceState == null && !fromNotification;

    // If the manager is already loading or expanding, its broadcast will deliver the playlist, so
    // no new request is sent.
    if (!Audio356235_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio356235_track_types,
          R.array.Audio356235_track_files);
      if (playlistExpandable) {
        refreshNeeded = true;
        // A normal launch accepts a saved playlist up to 86400000 ms (24 hours) old; while track
        // info is showing or pending the age limit passed is 0.
        loadPlaylistFile(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
      } else {
        // A list with only local tracks is built straight from the resource arrays with the saved
        // modes, with no round trip through the manager.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Audio356235/playlist_825754_495624_356235";
        Playlist.PlaylistExpander tracks = builder.loadFromResources(this, R.array.Audio356235_track_files,
            R.array.Audio356235_track_titles,
            R.array.Audio356235_track_descriptions,
            R.array.Audio356235_track_types);
        tracks.source = Playlist.PlaylistSource.AUTOMATIC;
        tracks.shuffleMode = getSavedShuffleMode();
        tracks.repeatMode = getSavedRepeatMode();
        tracks.id = getClass().getName();
        playlist = tracks.build();
        updateRecyclerView();
      }
    } else {
      // Only a fresh launch recomputes these flags; a recreated activity keeps the values restored
      // from the bundle.
      if (savedInstanceState == null) {
        refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Audio356235_track_types,
            R.array.Audio356235_track_files);
      }
      if (Audio356235_PlaylistManager.isExpanding(this)) {
        startRefreshAnimation();
      }
    }

    // Hardware volume keys adjust the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

    Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      displayRotation = display.getRotation();
    }

    // -1 makes applyThemeColors take the accent from the toolbar theme until onToolbarSwatchReady
    // supplies one.
    applyThemeColors(-1);
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    switch (id) {
      case TRACK_INFO_DIALOG_ID:
        // The inflated view is kept in a field so onPrepareDialog and onSaveInstanceState can
        // reach its children.
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        return new android.support.v7.app.AlertDialog.Builder(this).setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                showingTrackInfo = false;
              }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                showingTrackInfo = false;
              }
            }).create();

      case TRACK_INFO_WAIT_DIALOG_ID:
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        // Cancelling the wait stops the fetch and removes the dialog; removeDialog makes the next
        // showDialog build it again through onCreateDialog.
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            if (infoTask != null) {
              infoTask.cancel(true);
              infoTask = null;
              trackInfoItem = null;
              removeDialog(TRACK_INFO_WAIT_DIALOG_ID);
            }
          }
        });
        return progressDialog;

      default:
        return super.onCreateDialog(id);
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(com.velrovan.preikanankiri.R.menu.audio_list_options_menu, menu);

    if (shareAsAction) {
      MenuItem share = menu.findItem(com.velrovan.preikanankiri.R.id.share);
      if (share != null) {
        share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (share != null) {
          share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          share.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      // remove the item if we've disabled sharing
      menu.removeItem(com.velrovan.preikanankiri.R.id.share);
    }

    // The refresh item exists only for playlists with remote tracks; a spin requested before the
    // menu existed starts now.
    if (refreshNeeded == true) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (refreshSpinning) {
        startRefreshAnimation();
      }
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  @Override
  protected void onDestroy() {
    if (infoTask != null) {
      infoTask.cancel(true);
      infoTask = null;
    }

    trackInfoItem = null;
    audioService = null;

    super.onDestroy();
  }

  /**
   * Menu items not marked handled fall through to the superclass; that includes the two shuffle
   * items, which change the mode but leave handled false.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int itemId = item.getItemId();
    boolean handled = false;

    switch (itemId) {
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;

      case R.id.stop:
        if (audioService != null) {
          // Stop the active player, but keep the playlist.
          Intent stopIntent = new Intent(audioService.getStopAction(),
              null, this, audioService.getClass());
          startService(stopIntent);
        }
        handled = true;
        break;

      case R.id.refresh:
        // call playlist manager to expand current items
        savePlaylistState();
        // The scroll position is saved first because the expanded list replaces the current one
        // and updateRecyclerView scrolls back to the saved row.
        expandPlaylist();
        getEventName();
        getActivityTitleForAnalytics();
        handled = true;
        break;

      // Prefers the service's now-playing text followed by the current item's URI; without a track
      // it builds text from the playlist's current item, and with no text at all it falls back to
      // the app name.
      case R.id.share:
        String msg = "";
        if (audioService != null && audioService.hasTrack()) {
          String title = audioService.getNowPlayingText();
          // A now-playing text equal to the no_track string is skipped, so the message never
          // claims to be listening to nothing.
          if (title != null && title.length() > 0 && title.equals(getString(R.string.no_track)) == false) {
            msg = getString(R.string.listening_to, title);
          }
          AudioItem currentItem = audioService.getCurrentItem();
          if (currentItem != null && currentItem.hasUri()) {
            if (msg.length() > 0) {
              msg += " ";
            }
            msg += currentItem.uri;
          }
        } else {
          if (playlist != null && playlist.getCurrentIndex() != -1) {
            msg = buildNowPlayingText(playlist.getCurrentItem());
          }
        }

        if (msg.length() == 0) {
          String appName = AppSettings.getAppName(this, appNameId);
          msg = getString(R.string.listening_to, appName);
        }

        Intent share = new Intent(android.content.Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_TEXT, msg);
        this.startActivity(share);
        handled = true;
        break;

      case R.id.shuffle_mode_on:
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        break;

      case R.id.shuffle_mode_off:
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        break;

      // Repeat items are consumed only when a playlist exists.
      case R.id.repeat_mode_off:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          handled = true;
        }
        break;

      case R.id.repeat_mode_all:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          handled = true;
        }
        break;

      case R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          handled = true;
        }
        break;

      default:
        break;
    }

    if (handled == false) {
      return super.onOptionsItemSelected(item);
    }

    return true;
  }

  @Override
  protected void onPause() {
    super.onPause();
    // save listIndex in preferences
    savePlaylistState();
    configChanging = false;
  }

  /**
   * Runs each time a managed dialog is shown. For the info dialog it fills five sections, hiding
   * heading, divider and text of each empty one; for the wait dialog it starts the fetch whose
   * result replaces it.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);

    if (id == TRACK_INFO_DIALOG_ID) {
      if (showingTrackInfo && trackInfoView != null) {
        TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
        if (titleText != null) {
          // An empty or missing title shows the track_has_no_title text.
          titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
              : getString(R.string.track_has_no_title));
        }

        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = trackInfoView.findViewById(R.id.artist_line);
        TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.VISIBLE);
          }
          if (artistLine != null) {
            artistLine.setVisibility(View.VISIBLE);
          }
          if (artistText != null) {
            artistText.setText(trackInfoArtist);
            artistText.setVisibility(View.VISIBLE);
          }
        } else {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.GONE);
          }
          if (artistLine != null) {
            artistLine.setVisibility(View.GONE);
          }
          if (artistText != null) {
            artistText.setVisibility(View.GONE);
          }
        }

        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
        View albumLine = trackInfoView.findViewById(R.id.album_line);
        TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
          if (albumHeading != null) {
            albumHeading.setVisibility(View.VISIBLE);
          }
          if (albumLine != null) {
            albumLine.setVisibility(View.VISIBLE);
          }
          if (albumText != null) {
            albumText.setText(trackInfoAlbum);
            albumText.setVisibility(View.VISIBLE);
          }
        } else {
          if (albumHeading != null) {
            albumHeading.setVisibility(View.GONE);
          }
          if (albumLine != null) {
            albumLine.setVisibility(View.GONE);
          }
          if (albumText != null) {
            albumText.setVisibility(View.GONE);
          }
        }

        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
        View yearLine = trackInfoView.findViewById(R.id.year_line);
        TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear != null && trackInfoYear.length() > 0) {
          if (yearHeading != null) {
            yearHeading.setVisibility(View.VISIBLE);
          }
          if (yearLine != null) {
            yearLine.setVisibility(View.VISIBLE);
          }
          if (yearText != null) {
            yearText.setText(trackInfoYear);
            yearText.setVisibility(View.VISIBLE);
          }
        } else {
          if (yearHeading != null) {
            yearHeading.setVisibility(View.GONE);
          }
          if (yearLine != null) {
            yearLine.setVisibility(View.GONE);
          }
          if (yearText != null) {
            yearText.setVisibility(View.GONE);
          }
        }

        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.VISIBLE);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.VISIBLE);
          }
          if (shoutcastText != null) {
            shoutcastText.setText(trackInfoShoutcast);
            shoutcastText.setVisibility(View.VISIBLE);
          }
        } else {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.GONE);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.GONE);
          }
          if (shoutcastText != null) {
            shoutcastText.setVisibility(View.GONE);
          }
        }

        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
        TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(View.VISIBLE);
          }
          if (descriptionLine != null) {
            descriptionLine.setVisibility(View.VISIBLE);
          }
          if (descriptionText != null) {
            descriptionText.setText(trackInfoDescription);
            descriptionText.setVisibility(View.VISIBLE);
            // restore the previous scroll position
            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
            // Posted so the scroll runs after layout has given the description its height; this
            // restores the offset saved across recreation.
            if (scrollView != null) {
              scrollView.post(new Runnable() {
                @Override
                public void run() {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }
              });
            }
          }
        } else {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(View.GONE);
          }
          if (descriptionLine != null) {
            descriptionLine.setVisibility(View.GONE);
          }
          if (descriptionText != null) {
            descriptionText.setVisibility(View.GONE);
          }
        }
      }
    } else if (id == TRACK_INFO_WAIT_DIALOG_ID) {
      // Live streams query stream metadata unless the same URI failed before; other items read
      // tags from the packaged asset or from the URI. Each path stores its task in infoTask so
      // cancelling the wait dialog can stop it.
      final AudioItem item = trackInfoItem;
      if (item != null) {
        if (item.type.isLiveStream()) {
          // A stream that failed last time skips the query and shows only the item's own data.
          if (isDifferentFromLastHtml(item.uri)) {
            trackInfoItem = item;
            StreamInfoTask.Callback streamListener = new StreamInfoTask.Callback() {
              @Override
              public void onMetadata(StreamMetadata metadata) {
                showTrackInfo(item, metadata);
              }

              @Override
              public void failed(String url) {
                // remember the stream so it isn't queried again
                lastBadHtml = item.uri;
                showTrackInfo(item, null);
              }
            };
            StreamInfoTask streamTask = new StreamInfoTask(streamListener);
            infoTask = streamTask;
            streamTask.execute(new String[] { item.uri });
            return;
          }
          showTrackInfo(item, StreamMetadata.empty());
          return;
        }

        trackInfoItem = item;
        InfoCallback tagListener = new InfoCallback() {
          @Override
          public void onTrackInfo(TrackInfo info) {
            // A track whose tags could not be read gives null: the item's own title is shown.
            final String title = info != null ? info.title : null;
            // Tag fields that are null or empty leave their dialog rows hidden, while the title
            // falls back to the item's own title.
            final String album = info != null ? info.album : null;
            final String artist = info != null ? info.artist : null;
            final String year = info != null ? info.year : null;
            // Cleared before posting so a state save from here on no longer records the item as
            // pending.
            infoTask = null;
            trackInfoItem = null;
            handler.post(new Runnable() {
              @Override
              public void run() {
                removeDialog(TRACK_INFO_WAIT_DIALOG_ID);
                trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                trackInfoAlbum = album;
                trackInfoArtist = artist;
                trackInfoYear = year;
                trackInfoShoutcast = "";
                trackInfoDescription = item.description;
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(TRACK_INFO_DIALOG_ID);
              }
            });
          }
        };

        // Packaged assets are opened by file descriptor; everything else goes through FileInfoTask
        // with the URI.
        if (item.isAsset()) {
          AssetInfoTask assetTask = new AssetInfoTask(tagListener);
          infoTask = assetTask;
          try {
            String uri = item.uri;
            String folder = playlist != null ? playlist.folder : null;
            // An empty folder counts as none. Example: folder music and uri a.mp3 open
            // music/a.mp3, while an empty folder opens a.mp3.
            String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
            // openFd throws IOException when the asset is missing or stored compressed, which
            // leads to the fallback below showing the item's own data.
            assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
            return;
          } catch (IOException e) {
            e.printStackTrace();
            infoTask = null;
            trackInfoItem = null;
            if (handler != null) {
              handler.post(new Runnable() {
                @Override
                public void run() {
                  // show what the item itself provides
                  removeDialog(TRACK_INFO_WAIT_DIALOG_ID);
                  fillTrackInfo(item, null);
                  trackInfoScrollY = 0;
                  showingTrackInfo = true;
                  showDialog(TRACK_INFO_DIALOG_ID);
                }
              });
            }
            return;
          }
        }

        FileInfoTask urlTask = new FileInfoTask(tagListener);
        infoTask = urlTask;
        urlTask.execute(new String[] { item.uri });
        return;
      }

      // With no pending item, as after a fetch that already finished, the wait dialog is only
      // removed, and that removal is posted rather than done inside its own prepare step.
      if (handler != null) {
        handler.post(new Runnable() {
          @Override
          public void run() {
            removeDialog(TRACK_INFO_WAIT_DIALOG_ID);
          }
        });
      }
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    // Checks the submenu entries that match the saved modes each time the menu opens.
    MenuItem item = menu.findItem(R.id.shuffle_mode);
    if (item != null) {
      SubMenu sub = item.getSubMenu();
      if (sub != null) {
        MenuItem selected = sub
            .findItem(getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                R.id.shuffle_mode_off :
                R.id.shuffle_mode_on);
        if (selected != null) {
          selected.setChecked(true);
        }
      }
    }

    item = menu.findItem(R.id.repeat_mode);
    if (item != null) {
      SubMenu sub = item.getSubMenu();
      if (sub != null) {
        Playlist.RepeatMode mode = getSavedRepeatMode();
        int resId = R.id.repeat_mode_off;

        switch (mode) {
          case ONE_TRACK:
            resId = R.id.repeat_mode_single;
            break;

          case ALL_TRACKS:
            resId = R.id.repeat_mode_all;
            break;

          default:
            break;
        }

        MenuItem selected = sub.findItem(resId);
        if (selected != null) {
          selected.setChecked(true);
        }
      }
    }

    return super.onPrepareOptionsMenu(menu);
  }

  // ActivityCompat.OnRequestPermissionsResultCallback method
  @Override
  public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
    // Codes are the MENU_ sound constants passed by requestStorageAndSet. A granted first result
    // sets the pending track as that sound type, and a denial does nothing more. The pending state
    // is cleared in every case, including codes passed on to the superclass.
    switch (requestCode) {

      case MENU_RINGTONE:
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setItemAsSound(pendingRequestTrack, RingtoneManager.TYPE_RINGTONE);
        }
        break;

      case MENU_NOTIFICATION:
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setItemAsSound(pendingRequestTrack, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;

      case MENU_ALARM:
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setItemAsSound(pendingRequestTrack, RingtoneManager.TYPE_ALARM);
        }
        break;

      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }

    pendingRequestCode = -1;
    pendingRequestTrack = -1;
  }

  @Override
  protected void onRestart() {
    super.onRestart();
    // Only playlists with remote tracks reload: an EXPANDED status runs the expansion again, and a
    // SAVED status reloads the file with the 24-hour limit; other states start nothing.
    if (playlistExpandable) {
      AdManager.refresh();

      PlaylistStatus plStatus = Audio356235_PlaylistManager.getStatus(this);

      if (plStatus == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else {
        if (plStatus == PlaylistStatus.SAVED) {
          loadPlaylistFile(86400000L);
        }
      }
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle bundle) {
    super.onRestoreInstanceState(bundle);
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    // Marks that the activity is being recreated for a configuration change; onPause clears the
    // flag again.
    this.configChanging = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    // The item is saved only while a fetch is pending; onCreate then treats track info as pending.
    if (trackInfoItem != null) {
      outState.putParcelable("GettingTrackInfo", trackInfoItem);
    }

    outState.putString("LastBad7Html", lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

    // The scroll offset is read only while the dialog shows; otherwise nothing is written and
    // onCreate restores 0.
    if (showingTrackInfo && trackInfoView != null) {
      View sv = trackInfoView.findViewById(R.id.scrollview);

      if (sv != null) {
        trackInfoScrollY = sv.getScrollY();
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
  protected void onStart() {
    super.onStart();

    this.playerType = PodcastPreferences.getPlayerType(this);

    // Binding with BIND_AUTO_CREATE creates the service when needed; the START action and player
    // type ride in the intent.
    if (serviceBound == false && serviceBinding == false) {
      serviceBinding = true;
      // bind to start the service and obtain a reference to it
      Intent serviceIntent = new Intent("com.velrovan.preikanankiri.audio.action.START", null, this, AudioService.class);
      serviceIntent.putExtra("com.velrovan.preikanankiri.extra.PLAYER_TYPE", 0);
      bindService(serviceIntent, playbackConnection, Context.BIND_AUTO_CREATE);
    }

    // bind the download cache service beside the audio service
    if (cacheBound == false) {
      // bindService returns whether binding began, so cacheBound is set before the connection
      // arrives and set again on connect; onStop then knows to unbind.
      cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }

    // Each receiver is created only when onStop has cleared it, so none is registered twice; all
    // three use the local broadcast manager.
    if (audioServiceReceiver == null) {
      IntentFilter intentFilter = new IntentFilter(
          AudioServiceReceiver.STATE_CHANGED_INTENT);

      intentFilter.addAction(AudioServiceReceiver.NOW_PLAYING_TEXT_CHANGED_INTENT);
      intentFilter.addAction(AudioServiceReceiver.POSITION_CHANGED_INTENT);
      intentFilter.addAction(AudioServiceReceiver.TRACK_CHANGED_INTENT);
      intentFilter.addAction(AudioServiceReceiver.ERROR_INTENT);

      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
      }
    }

    if (setRingtoneReceiver == null) {
      IntentFilter intentFilter = new IntentFilter(
          SetRingtoneReceiver.RINGTONE_SET_INTENT);

      intentFilter.addAction(SetRingtoneReceiver.ERROR_INTENT);

      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null) {
        broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
      }
    }

    if (playlistManagerReceiver == null) {
      IntentFilter intentFilter = new IntentFilter(
          PlaylistManagerReceiver.PLAYLIST_LOADED_INTENT);

      intentFilter.addAction(PlaylistManagerReceiver.PLAYLIST_NOT_LOADED_INTENT);
      intentFilter.addAction(PlaylistManagerReceiver.PLAYLIST_SAVED_INTENT);
      intentFilter.addAction(PlaylistManagerReceiver.PLAYLIST_EXPANDED_INTENT);
      intentFilter.addAction(PlaylistManagerReceiver.ERROR_INTENT);

      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null) {
        broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
      }
    }

    // this initializes or updates the UI
    updatePlaybackUi();
  }

  @Override
  protected void onStop() {
    // Undoes each step of onStart, after saving a remote playlist and cancelling the cache sync.
    super.onStop();

    // A remote playlist is saved on every stop unless the manager is already saving or expanding
    // it.
    if (playlistExpandable) {
      // save the playlist unless the manager is busy with it
      if (Audio356235_PlaylistManager.isSavingOrExpanding(this) == false) {
        savePlaylist();
      }
    }

    if (cacheTask != null) {
      cacheTask.cancel(true);
      cacheTask = null;
    }

    // Unbinds also while a bind is still awaiting its callback, because bindService already
    // registered the connection.
    if (serviceBound == true || serviceBinding == true) {
      unbindService(playbackConnection);
      serviceBound = false;
      serviceBinding = false;
    }

    if (cacheBound == true) {
      unbindService(cacheConnection);
      cacheBound = false;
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

    // Dropping the cached views makes the next updatePlaybackUi and setTitleText look them up
    // again; a running progress loop also stops at its next tick, since seekBar is now null.
    titleView = null;
    seekBar = null;

    stopRefreshAnimation();
  }

  @Override
  protected void onToolbarSwatchReady(int backgroundColor,
      int accentColor) {
    // 0xffffffff is the same -1 sentinel used for no color; only a real background color repaints
    // the music controls, while the accent is always passed on.
    if (backgroundColor != 0xffffffff) {
      toolbarColor = backgroundColor;

      LinearLayout musicControls =
          (LinearLayout)findViewById(R.id.music_controls);
      if (musicControls != null) {
        musicControls.setBackgroundColor(toolbarColor);
      }
    }

    applyThemeColors(accentColor);
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  protected void setContentView() {
    setContentView(com.velrovan.preikanankiri.R.layout.audio_main);
  }

  public class SetRingtoneReceiver extends BroadcastReceiver {

    public static final String RINGTONE_SET_INTENT =
        "com.velrovan.preikanankiri.SetRingtoneService.RINGTONE_SET";

    public static final String ERROR_INTENT =
        "com.velrovan.preikanankiri.SetRingtoneService.ERROR";

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if (!RINGTONE_SET_INTENT.equals(action)) {
        ERROR_INTENT.equals(action);
      }
    }
  }

  public class PlaylistManagerReceiver extends BroadcastReceiver {

    public static final String PLAYLIST_LOADED_INTENT =
        "com.velrovan.preikanankiri.Audio356235.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String PLAYLIST_NOT_LOADED_INTENT =
        "com.velrovan.preikanankiri.Audio356235.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String PLAYLIST_SAVED_INTENT =
        "com.velrovan.preikanankiri.Audio356235.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String PLAYLIST_EXPANDED_INTENT =
        "com.velrovan.preikanankiri.Audio356235.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String ERROR_INTENT =
        "com.velrovan.preikanankiri.Audio356235.PlaylistManager.broadcast.ERROR";

    /**
     * Loaded and expanded results both swap in the manager's playlist, reapply the saved modes,
     * sync the service and redraw; a not-loaded result triggers an expansion, and an expand error
     * stops the spinner.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if (PLAYLIST_LOADED_INTENT.equals(action)) {
        // true if the service is playing this list
        boolean currentIsCurrentPlaylist = true;

        // Worked out before the playlist field is replaced, because afterwards isSamePlaylist() would
        // compare against the new list. A null service also gives false, which keeps the
        // setPlaylist call further down from running without a service.
        if (audioService == null ||
            audioService.getPlaylist() != null &&
                !audioService.getPlaylist().isSamePlaylist(
                    playlist)) {
          // Worked out from the old list: with a service that held this list, or none at all, the
          // flag stays true and the new list is given to the service below.
          currentIsCurrentPlaylist = false;
        }

        // get the user settings for repeat and shuffle mode before swapping the playlist
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

        // The manager publishes its result through a static getter, not in the broadcast intent.
        Playlist pl = Audio356235_PlaylistManager.getPlaylist();

        if (pl != null) {

          playlist = pl;

          // restore the user prefs to the playlist
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          // Runs before the adapter update so the service's current index is mapped onto the new
          // list first.
          syncServicePlaylist(playlist);

          updateRecyclerView();

          updateShuffleIndicator(getSavedShuffleMode());
          updateRepeatIndicator(getSavedRepeatMode());

          savePlaylist();

          // A service whose list was this one, or empty, before the swap is pointed at the new
          // list.
          if (currentIsCurrentPlaylist) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
          }

          updatePlaybackUi();

          // start blinking if this list is paused
          if (audioService != null &&
              isCurrentPlaylistPlaying() &&
              audioService.getState() == AudioService.PlaybackState.Paused) {
            if (blinker != null) {
              blinker.start();
            }
          }
        }
      } else if (PLAYLIST_NOT_LOADED_INTENT.equals(action)) {
        // expand and reload the index
        expandPlaylist();
      } else if (PLAYLIST_EXPANDED_INTENT.equals(action)) {
        boolean currentIsCurrentPlaylist = true;

        if (audioService == null ||
            audioService.getPlaylist() != null &&
                !audioService.getPlaylist().isSamePlaylist(
                    playlist)) {
          currentIsCurrentPlaylist = false;
        }

        // get user settings for repeat and shuffle mode before swapping the playlist
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

        Playlist pl = Audio356235_PlaylistManager.getPlaylist();
        if (pl != null) {

          playlist = pl;

          // restore user preferences to the playlist
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          syncServicePlaylist(playlist);

          updateRecyclerView();

          updateShuffleIndicator(getSavedShuffleMode());
          updateRepeatIndicator(getSavedRepeatMode());

          if (currentIsCurrentPlaylist) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
          }
        }

        stopRefreshAnimation(); // turn spinning flag off even if we don't currently have an action item
      } else if (ERROR_INTENT.equals(action)) {
        // get status code from intent which will be one of LOAD/SAVE/EXPAND errors
        String statusString = intent.getStringExtra(
            "com.velrovan.preikanankiri.PlaylistManager.extra.STATUS");

        if (statusString != null) {
          // valueOf throws for a status name that is not a PlaylistStatus constant.
          PlaylistStatus status = PlaylistStatus.valueOf(statusString);

          // Load and save errors leave the screen as it is; only an expand error stops the
          // spinner.
          switch (status) {
            case ERROR_LOADING:
            case ERROR_SAVING:
              break;

            case ERROR_EXPANDING:
              // turn spinning flag off even if we don't currently have an action item
              stopRefreshAnimation();
              break;

            default:
              break;
          }
        }
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  public class AudioServiceReceiver extends BroadcastReceiver {
    public static final String NOW_PLAYING_TEXT_CHANGED_INTENT =
        "com.velrovan.preikanankiri.broadcast.NOW_PLAYING_TEXT_CHANGED";
    public static final String STATE_CHANGED_INTENT =
        "com.velrovan.preikanankiri.broadcast.STATE_CHANGED";
    public static final String POSITION_CHANGED_INTENT =
        "com.velrovan.preikanankiri.broadcast.POSITION_CHANGED";
    public static final String TRACK_CHANGED_INTENT =
        "com.velrovan.preikanankiri.broadcast.TRACK_CHANGED";
    public static final String ERROR_INTENT =
        "com.velrovan.preikanankiri.broadcast.ERROR";

    /**
     * Reacts only while the service holds this screen's playlist; state changes adjust the
     * buttons, time label and blink, position changes move the bar, and text or error broadcasts
     * replace the title.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      // broadcasts about other playlists are ignored
      if (!isCurrentPlaylistPlaying()) {
        return;
      }

      // After any state the list is redrawn so each row's displayed state follows the service.
      if (STATE_CHANGED_INTENT.equals(action)) {
        String stateString = intent.getStringExtra("com.velrovan.preikanankiri.extra.STATE");
        intent.getIntExtra("com.velrovan.preikanankiri.extra.PLAYER_TYPE", 0);

        // valueOf throws if the STATE extra is missing or not a PlaybackState name.
        switch (AudioService.PlaybackState.valueOf(stateString)) {

          case Preparing:
            // set track title for now playing text box
            if (audioService != null) {
              setTitleText(audioService.getNowPlayingText());
            }

            updatePlayPauseButtons(true);
            if (blinker != null) {
              if (currentTimeView != null) {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
              }
            }

            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTimeText("0:00");

            break;

          case Stopped:
            if (seekBar == null) {
              seekBar = (SeekBar) findViewById(R.id.seekbar);
            }

            // reset progress bar to 0
            if (seekBar != null) {
              seekBar.setProgress(0);
            }

            setCurrentTimeText("0:00");
            updatePlayPauseButtons(false);
            // stop blinking ui and restore appearance
            if (blinker != null) {
              if (currentTimeView != null) {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
              }
            }
            // When stopped, the title is blanked unless it already shows the no_track text.
            if (statusText != null &&
                statusText.equals(getString(R.string.no_track)) == false) {
              setTitleText("");
            }
            break;

          // updatePlaybackUi also restarts the once-a-second progress loop and refreshes the time
          // labels.
          case Playing:
            updatePlaybackUi();
            updatePlayPauseButtons(true);
            // stop blinking ui and restore appearance
            if (blinker != null) {
              if (currentTimeView != null) {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
              }
            }

            break;

          // While paused the current time blinks instead of advancing.
          case Paused:
            updatePlayPauseButtons(false);
            // start blinking ui
            if (blinker != null) {
              blinker.start();
            }

            break;

          default:
            break;
        }

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }

      } else if (POSITION_CHANGED_INTENT.equals(action)) {
        if (seekBar != null) {
          int seekPosition = intent.getIntExtra("com.velrovan.preikanankiri.extra.SEEK_POSITION", 0);
          seekBar.setProgress(seekPosition);
          setCurrentTimeText(TimeFormatter.format(seekPosition));
        }

      } else if (NOW_PLAYING_TEXT_CHANGED_INTENT.equals(action)) {
        String nowPlayingText =
            intent.getStringExtra("com.velrovan.preikanankiri.extra.NOW_PLAYING_TEXT");

        // An empty text becomes no_track. A non-empty text arriving while the service is stopped
        // blanks the title instead, unless the title currently reads no_track, in which case the
        // new text is shown.
        if (nowPlayingText == null || nowPlayingText.length() == 0) {
          nowPlayingText = getString(R.string.no_track);
        } else if (audioService != null &&
                   audioService.getState() ==
                       AudioService.PlaybackState.Stopped &&
                   statusText != null &&
                   statusText.equals(getString(R.string.no_track)) == false) {
          nowPlayingText = "";
        }
        setTitleText(nowPlayingText);

      } else if (ERROR_INTENT.equals(action)) {
        String error = intent.getStringExtra("com.velrovan.preikanankiri.extra.ERROR_MESSAGE");

        // An error message replaces the title; a broadcast without a message changes nothing.
        if (error != null) {
          setTitleText(error);
        }
      }
    }
  }

  // brings the cache state of the playlist items in line with storage and playback
  final class CacheSyncTask extends AsyncTask {
    /**
     * Set by startCacheSync before execute; all screen state is read through it.
     */
    Audio356235 owner;

    /**
     * Walks the playlist and, for each cached entry, corrects the completed flag against the file
     * on disk and the cache setting, starts queued downloads when downloads are allowed, and moves
     * stale PLAYING or STREAMING marks to STOPPED. The row the service is on then gets STREAMING,
     * PLAYING or PAUSED. Returns whether anything changed, so onPostExecute redraws only then.
     */
    @Override
    protected Object doInBackground(Object[] params) {
      boolean data = false;

      if (owner.playlist != null && owner.audioCacheService != null) {
        // With caching off, every completed entry is demoted, since keeping it requires both the
        // setting and the file.
        boolean download = NetworkUtils.isCacheEnabled();
        boolean manualDownload = NetworkUtils.isDownloadAllowed();

        if (owner.audioService != null) {
          // When another list is active, an empty item is compared, so no row counts as current.
          boolean isCurrentActive = owner.playlist.isSamePlaylist(
              owner.audioService.getPlaylist());
          // nothing in the Playlist can be the current item if it's not active
          AudioItem item = isCurrentActive ?
              owner.audioService.getCurrentItem() : AudioItem.empty();

          for (int i = 0, playlistSize = owner.playlist.size();
               i < playlistSize && !isCancelled(); i++) {
            AudioItem listItem = owner.playlist.getItem(i);
            if (listItem == null) {
              continue;
            }
            String uri = listItem.uri;
            boolean isCurrentItem = listItem.isSameAs(item);

            if (owner.audioCacheService.hasEntry(uri)) {
              // Example: a completed entry whose file was deleted becomes not completed and
              // triggers a redraw.
              CacheItem cacheItem = owner.audioCacheService.getCacheItem(uri);

              // a fully cached item is only valid while its file exists
              if (cacheItem.completed == true) {
                if (!(download && owner.isCachedFileAvailable(cacheItem.fileName))) {
                  owner.audioCacheService.setCompleted(uri, false);
                  data = true;
                }
              } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                // A DOWNLOADED entry becomes completed when caching is on and its file exists;
                // otherwise it is reset to NONE.
                if (download && owner.isCachedFileAvailable(cacheItem.fileName)) {
                  owner.audioCacheService.setCompleted(uri, true);
                } else {
                  owner.audioCacheService.setStatus(uri,
                      CacheItem.CacheState.NONE);
                }

                data = true;
              }

              CacheItem.CacheState state = cacheItem.state;
              // Queued entries start downloading only when downloads are allowed, and live streams
              // or non-downloadable items stay queued.
              if (manualDownload && state == CacheItem.CacheState.QUEUED) {
                if (listItem.isDownloadable() &&
                    listItem.type.isLiveStream() == false)
                {
                  owner.audioCacheService.download(listItem.uri);
                }
              } else if ((state == CacheItem.CacheState.PLAYING ||
                  state == CacheItem.CacheState.STREAMING) &&
                  (!isCurrentActive || !isCurrentItem))
              {
                owner.audioCacheService.setStatus(uri,
                    CacheItem.CacheState.STOPPED);
                data = true;
              }
            }

            // Only the row the service is on reaches the play status update below.
            if (!isCurrentActive || !isCurrentItem) {
              continue;
            }

            // A row that is current but neither playing nor paused keeps its status.
            if (owner.audioService.isPlaying()) {
              if (owner.audioService.isStreaming()) {
                owner.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
              } else {
                owner.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
              }

              data = true;

            } else if (owner.audioService.isPaused()) {
              // mark it as paused
              owner.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);

              data = true;
            }
          }
        } else {
          // Without the playback service only the completed and DOWNLOADED checks run; play states
          // are left as they are.
          for (int i = 0, playlistSize = owner.playlist.size();
               i < playlistSize && !isCancelled(); i++) {
            AudioItem listItem = owner.playlist.getItem(i);
            if (listItem == null) {
              continue;
            }
            String uri = listItem.uri;

            if (owner.audioCacheService.hasEntry(uri)) {
              CacheItem cacheItem = owner.audioCacheService.getCacheItem(uri);

              // A completed entry with caching on and its file present needs no change and does
              // not count as a change.
              if (cacheItem.completed == true) {
                if (download && owner.isCachedFileAvailable(cacheItem.fileName)) {
                  continue;
                }
                owner.audioCacheService.setCompleted(uri, false);
              } else {
                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                  continue;
                }
                if (download && owner.isCachedFileAvailable(cacheItem.fileName)) {
                  owner.audioCacheService.setCompleted(uri, true);
                } else {
                  owner.audioCacheService.setStatus(uri,
                      CacheItem.CacheState.NONE);
                }
              }

              data = true;
            }
          }
        }
      }

      return new Boolean(data);
    }

    @Override
    protected void onCancelled() {
    }

    @Override
    protected void onPostExecute(Object data) {
      // Redraws only when the task was not cancelled, something changed and the list view still
      // exists.
      if (!isCancelled() && ((Boolean)data).booleanValue() && owner.recyclerView != null) {
        RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }
}
