/*
 * Shows a playlist of audio tracks with player controls, while playback itself runs in a bound
 * AudioService and downloads and cache states run in a bound AudioCacheService. The playlist is
 * either built at once from resource arrays, or loaded or expanded by the playlist manager
 * service. The manager then reports back through local broadcasts, and PlaylistManagerReceiver
 * adopts the new playlist, syncs it into the service and redraws the list. onStart binds both
 * services and registers the receivers, and onStop saves the playlist, unbinds and unregisters, so
 * the service fields are only usable between the two. Most controls act on the service only when
 * it is playing this activity's playlist; otherwise prev and next just move the local current
 * index. Context menu group ids pick an action: setting a track as a system sound through a
 * permission flow, sharing, showing track info through background tasks and dialogs, or managing
 * cached downloads.
 */
package com.velrovan.preikanankiri;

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

public class Audio356291 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean resumeAllowed = true;
    /**
     * Static helper shared by every instance; isParentReachable asks it whether the parent screen
     * can be reached, passing "material".
     */
    private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();
    /**
     * Holds the toolbar background colour once onToolbarSwatchReady reports one other than -1;
     * that colour is also painted behind the music controls.
     */
    private int toolbarColor;
    /**
     * Last text given to setTrackTitle. It is saved under "StatusText" and restored in onCreate,
     * and the Stopped state compares it with the no_track string to decide whether to clear the
     * title.
     */
    private String statusText;

    /**
     * Set only when playbackConnection connects and cleared in onDestroy. onServiceDisconnected
     * clears serviceBound but leaves this reference, so every user checks it for null rather than
     * relying on serviceBound.
     */
    private AudioService audioService;
    /**
     * Registered in onStart and unregistered and nulled in onStop; the null value is what tells
     * onStart to register a fresh receiver.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set both from the boolean that bindService returns in onStart and again in
     * onServiceConnected. onStop unbinds only while it is true, and startCacheSync requires it.
     */
    private boolean cacheBound;
    /**
     * Set when cacheConnection connects. While it is null, the download and delete actions fall
     * back to starting AudioCacheService with an intent.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Local broadcast manager taken in onCreate; all three receivers go through it, so they only
     * hear broadcasts sent inside this app process.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * At most one sync runs at a time: startCacheSync cancels the previous task before starting a
     * new one, and onStop cancels and drops it.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Root view of the track info dialog, inflated once in onCreateDialog(2). onPrepareDialog
     * fills it, and onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Content of the track info dialog, kept in fields so onSaveInstanceState can store it and
     * onCreate can restore it after rotation. The dialog is then refilled from these values by
     * onPrepareDialog rather than fetched again.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched. It is non-null while progress dialog 3 is up, and it is
     * saved as "GettingTrackInfo" so that after a rotation onPrepareDialog(3) starts the fetch
     * again for the same track.
     */
    AudioItem pendingTrackItem;
    /**
     * Running info task, kept so the progress dialog's cancel and onDestroy can cancel it. The
     * task's callbacks set it back to null when they finish.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Uri of the last stream whose metadata fetch failed; a request for the same uri then shows
     * empty metadata without going to the network. Declared volatile, so a write made on another
     * thread is visible to the thread that reads it.
     */
    volatile String lastBadHtml;
    /**
     * True when the playlist comes through the manager's load, expand and save cycle rather than
     * straight from resources. It decides whether onStop saves and onRestart reloads, and it is
     * kept across rotation.
     */
    private boolean playlistExpandable;
    /**
     * True only on a fresh launch that did not come from a notification. Whichever of
     * onServiceConnected or refreshList first sees both a playlist and a service clears it, so
     * auto-play happens at most once per launch.
     */
    private boolean autoPlayOnStart;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh menu item. It is null while no refresh is pending or before the menu exists, and
     * updateRefreshProgress uses that null to defer the progress animation.
     */
    private MenuItem refreshMenuItem;
    // knows if screen rotated with refresh in progress so it can start the progress again when tool bar is created
    private boolean refreshInProgress;
    // true if the refresh action should be shown
    private boolean refreshPending;
    /**
     * True while track info dialog 2 is meant to be visible. The dialog's OK and cancel listeners
     * reset it, and it is saved so the dialog is rebuilt after rotation.
     */
    boolean showingTrackInfo;
    /**
     * Playlist shown in the list. PlaylistManagerReceiver replaces it, and onServiceConnected
     * replaces it with the service's own instance when both are the same playlist, so the activity
     * and service then share one current index.
     */
    private Playlist playlist;
    private AudioCacheApi pendingBinding;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Resource id of the app name, loaded lazily in onCreate when still -1. It feeds the share
     * fallback text "listening to <app name>".
     */
    int appNameId = -1;
    /**
     * Both -1 when no request is pending. Codes 1, 2 and 3 stand for ringtone, notification and
     * alarm. They match the context menu group ids and are also used as the permission request
     * codes, so onRequestPermissionsResult can tell which sound to set.
     */
    private int permissionRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Read from PodcastPreferences each time the activity starts.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Both colours start equal and are replaced by applyThemeColors: active colours the play,
     * pause, prev and next controls and the text, while inactive colours the shuffle and repeat
     * indicators when they are off.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    /**
     * serviceBound is true between onServiceConnected and unbind or disconnect. serviceBinding is
     * set as soon as bindService is called and cleared only in onStop, so onStart and playTrack
     * never ask for a second binding while one is pending.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * These flags gate the ringtone, notification, alarm and share entries in the context menu and
     * their handlers; they are assigned nowhere except here.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Chooses between showing the share item always in the toolbar and removing it from the
     * options menu.
     */
    private boolean shareMenuEnabled = true;
    /**
     * Visibility that the next blink tick applies to the current time view; each tick flips it.
     */
    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed, so it posts to that thread's looper. Task
     * callbacks post their dialog changes through it.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index from the "AutoPlayTrack" launch extra, or -1 for none. When set, it takes
     * precedence over autoPlayOnStart and is cleared after its first chance to play.
     */
    private int autoPlayTrack = -1;

    /**
     * Connection for AudioService, used by the bind in onStart and by the bind in playTrack.
     * onStop unbinds it whenever serviceBound or serviceBinding is set.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        // Runs when the bind from onStart or playTrack completes. If the service already plays a
        // non-empty playlist that isSamePlaylist ours, the activity adopts the service's instance, so
        // the current index and order are shared. If the service's playlist is empty or null, ours
        // is handed to it. A different non-empty playlist is left playing.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is expected to be a ServiceBinder whose serviceRef gives the service
            // instance; any other binder type would fail this cast.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // update player controls
            refreshSeekBar();

            // A paused service makes the current time blink at once, even before any state
            // broadcast arrives.
            if (audioService.getState() == AudioService.PlaybackState.Paused)
                startBlinking();

            // Without a playlist yet, the playlist handover and auto-play here are skipped;
            // PlaylistManagerReceiver and refreshList do the same work once the playlist arrives.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Adopting the service's instance rather than pushing ours keeps the service's
                    // current track and shuffled order, which a freshly loaded copy would not
                    // have.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // Each handover clears the retry counter and switches service auto-play
                        // off, so playback starts only through explicit play intents from this
                        // activity.
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // An idle service with no playlist gets ours, so the play button can start at
                    // once.
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                }
                // Pending auto-play runs here only when the playlist was ready before the bind
                // finished. Otherwise refreshList runs it once the playlist arrives. A track from
                // the "AutoPlayTrack" extra takes precedence over playing from track 0. Both flags
                // are cleared so playback starts once per launch. As in refreshList, it starts only
                // while the service is stopped, or paused on another playlist.
                boolean mine = playlist.isSamePlaylist(audioService.getPlaylist());
                // && binds tighter than ||, so this reads: stopped, or (paused and on another
                // playlist). For example, a service paused on this very playlist gives false, and
                // the user's paused session is not restarted.
                boolean playPending = audioService.isStopped() || audioService.isPaused() && !mine;
                if (autoPlayTrack >= 0) {
                    if (playPending) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                } else if (autoPlayOnStart) {
                    if (playPending) {
                        playTrack(0);
                    }
                    autoPlayOnStart = false;
                }
            }

            // The indicators follow the saved preferences, not the modes held by the service's
            // playlist.
            updateShuffleIndicator(getSavedShuffleMode());
            updateRepeatIndicator(getSavedRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * Sets the shared cache file, then merges this activity's own cache file into it, and starts
     * the cache sync once a playlist is there.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The current file is set before merging this activity's own cache file into it, so
            // the merged entries land in the shared "audio_cache.dat".
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio356291_cache.dat");
            // If no playlist or adapter exists yet, this does nothing; refreshList calls
            // startCacheSync again once the playlist arrives.
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // A disconnect from the cache service also drops pendingBinding; nothing else is reset
            // here, and audioCacheService keeps its reference.
            pendingBinding = null;
        }
    };

    // toggles the current time display while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick shows or hides the time view and then flips the flag, so with blinkVisible
            // starting false the first tick hides the text. stopBlinking leaves the view VISIBLE
            // again.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Reschedules itself every 1000 ms only while the service reports playing, so the loop ends by
     * itself on pause or stop. refreshSeekBar starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    // continuously update the progress bar
                    int position = audioService.getPosition();
                    // A position of -1 means the service has none; the label then shows "0:00",
                    // while the raw -1 is still passed to the seek bar.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Builds "title (album, artist, year) uri", leaving out empty parts and their commas. For
     * example, title "Song", no album, artist "Band", year "1999" and uri "a.mp3" give "Song
     * (Band, 1999) a.mp3". Without a title only the uri is used. The result is always passed
     * through the listening_to format string.
     */
    private String getListeningText(AudioItem item) {

        // build the message
        String text = "";
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                text = item.title;
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // The parentheses are added only when at least one of album, artist or year is
                // non-empty, so a bare title never gets "()".
                if (hasAlbum || hasArtist || hasYear) {
                    text += " (";
                    if (hasAlbum) {
                        text += album;
                        if (hasArtist)
                            text += ", " + artist;
                        if (hasYear)
                            text += ", " + year;
                    } else if (hasArtist) {
                        text += artist;
                        if (hasYear)
                            text += ", " + year;
                    } else if (hasYear)
                        text += year;
                    text += ")";
                }

                // The uri is appended after the details, with a space only when text already
                // exists.
                if (item.hasUri()) {
                    if (text.length() > 0)
                        text += " ";
                    text += item.uri;
                }
            } else {
                // With no title, the uri alone is used; with neither, the text stays empty and
                // only the format string's own words remain.
                if (item.uri != null && item.uri.length() > 0)
                    text = item.uri;
            }
        }

        return getString(R.string.listening_to, text);
    }

    /**
     * Stores the request code and track index first, because the outcome may arrive later in
     * onRequestPermissionsResult or in a dialog callback that needs both. When storage write
     * permission is already granted, the sound is set at once and both values are cleared.
     */
    private void requestRingtonePermission(int permissionRequestCode, final int trackIndex) {

        this.permissionRequestCode = permissionRequestCode;
        this.pendingTrackIndex = trackIndex;
        int permissionCheck = android.support.v4.content.ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // True when the user refused before; a confirm dialog explains why, and only OK goes
            // on to the system request. Cancel or back clears the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio356291.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                Audio356291.this.permissionRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        Audio356291.this.permissionRequestCode = -1;
                                        Audio356291.this.pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                Audio356291.this.permissionRequestCode = -1;
                                Audio356291.this.pendingTrackIndex = -1;
                            }
                        });
            } else
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
        } else {
            // Code 1 sets a ringtone, 2 a notification sound and 3 an alarm sound; any other code
            // falls through and sets nothing.
            switch (permissionRequestCode) {
                case 1:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // Clearing here means a later permission callback cannot reuse a stale track index.
            this.permissionRequestCode = -1;
            this.pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file. The reply comes as a
     * local broadcast: PLAYLIST_LOADED adopts the playlist, and PLAYLIST_NOT_LOADED starts an
     * expansion. The age limit is passed to the manager as is.
     */
    private void loadPlaylist(long maxAgeMillisecs) {

        // The action is prefixed with this activity's name, matching the broadcast actions
        // PlaylistManagerReceiver listens for.
        Intent intent = new Intent("com.velrovan.preikanankiri.Audio356291.PlaylistManager.action.LOAD", null, this, Audio356291_PlaylistManager.class);
        intent.putExtra("com.velrovan.preikanankiri.PlaylistManager.extra.FILENAME", "Audio356291_playlist.json");
        intent.putExtra("com.velrovan.preikanankiri.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    /**
     * Fills the track info fields for a track and opens dialog 2 in place of progress dialog 3.
     * The task and pending item are cleared first, so a later save no longer asks for the fetch to
     * run again.
     */
    private void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {

        trackInfoTask = null;
        pendingTrackItem = null;

        // The dialog work is posted to the handler, so it runs on the handler's thread wherever
        // the task callback came from.
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String text = "";
                    String lineSeparator = System.getProperty("line.separator");
                    // Checked against StreamMetadata.empty() by reference; the failure paths pass
                    // exactly that value to get the title-only dialog.
                    if (metadata != null && metadata != StreamMetadata.empty()) {
                        String title = metadata.getSongTitle();
                        // With a song title, the item title and the song are shown two line breaks
                        // apart: item "Radio" and song "Band - Hit" give "Radio", a blank line,
                        // then "Band - Hit".
                        if (title.length() > 0)
                            title = item.title + lineSeparator + lineSeparator + metadata.getSongTitle();
                        else
                            title = item.title;
                        trackInfoTitle = title;
                        // A non-zero online value is reported as online.
                        if (metadata.online != 0) {
                            text = getString(R.string.metadata_status_online);
                        } else {
                            text = getString(R.string.metadata_status_offline);
                        }
                        text += lineSeparator;
                        // Each statistic goes on its own line through a format string, giving
                        // status, listeners, peak, maximum and bitrate in that order.
                        text += getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners);
                        text += lineSeparator;
                        text += getString(R.string.metadata_peak_listeners, metadata.peakListeners);
                        text += lineSeparator;
                        text += getString(R.string.metadata_max_listeners, metadata.maxListeners);
                        text += lineSeparator;
                        text += getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        text = "";
                        trackInfoTitle = item.title;
                    }
                    // Stream statistics go into the trackInfoShoutcast section; artist, album and
                    // year are blanked, so onPrepareDialog hides those sections for streams.
                    trackInfoShoutcast = text;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    Audio356291.this.isDifferentFromLastBad(item.uri);
                }
            });
        }

    }

    /**
     * Colours the shuffle indicator for a mode. SHUFFLE keeps the current icon and only switches
     * to the active colour; SEQUENTIAL resets the icon and uses the inactive colour.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {

        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            int color = inactiveColor;
            switch (mode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
                // Any other mode value resets to the plain inactive look and returns before the
                // shared filter call below.
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);

        }

    }

    /**
     * Applies a shuffle mode to the shown playlist and to the service's playlist, updates the
     * indicator, persists it as "PLAYLIST_MODE" and may show a toast. A null or empty message
     * gives no toast, which is how the options menu path stays silent.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {

        if (playlist != null) {
            // Turning shuffle on reorders the playlist at once; turning it off only changes the
            // mode field here.
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        // The service's playlist is shuffled only when its order differs from ours. When both are
        // the same object, as after onServiceConnected adopts the service's playlist, the shuffle
        // above already applied and a second one is skipped.
        Playlist playingPlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (playingPlaylist != null) {
            playingPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    if (!playingPlaylist.hasSameOrder(playlist))
                        playingPlaylist.shuffle();
                } else
                    playingPlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        // commit writes synchronously, so getSavedShuffleMode reads the new value straight after.
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Colours and picks the icon of the repeat indicator. ONE_TRACK switches to the repeat-one
     * icon, and ONE_TRACK and ALL_TRACKS use the active colour while OFF uses the inactive colour.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {

        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            int color = inactiveColor;
            switch (mode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }

    }

    /**
     * Applies a repeat mode to the service and the shown playlist, updates the indicator and
     * persists it as "REPEAT_MODE". The toast rule is the same as for shuffle.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {

        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;
        updateRepeatIndicator(mode);
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Both buttons share one click listener, which tells OK from Cancel by the `which` argument;
     * the cancel listener handles back presses and touches outside the dialog.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {

        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this).setMessage(message);
        builder.setPositiveButton(android.R.string.ok, clickListener);
        builder.setNegativeButton(android.R.string.cancel, clickListener);
        builder.setOnCancelListener(cancelListener);
        builder.create().show();
    }

    /**
     * Shows exactly one of the play and pause buttons. Pause shows only when the caller asks for
     * it and the service is playing this activity's playlist. When another playlist is playing,
     * play stays visible so the user can switch to this list.
     */
    private void updatePlayPauseButtons(boolean isShowingPause) {

        isShowingPause &= isPlayingCurrentPlaylist();
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (isShowingPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (isShowingPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }

    }

    /**
     * A null uri counts as not different, so onPrepareDialog shows empty metadata for it without
     * starting a stream query.
     */
    private boolean isDifferentFromLastBad(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * One Toast is reused, so a quick run of mode changes replaces the text instead of queueing
     * several toasts.
     */
    private void showToast(String message) {

        if (message != null && message.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }

    }

    /**
     * Settings.System writes need a special grant on newer systems, so this asks the user to open
     * the system screen for this package. Request code 50 brings the result back to
     * onActivityResult, which resumes the sound request.
     */
    private void requestWriteSettingsPermission(int permissionRequestCode, final int trackIndex) {

        this.permissionRequestCode = permissionRequestCode;
        this.pendingTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The package uri is built from the literal package name.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.velrovan.preikanankiri"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                Audio356291.this.permissionRequestCode = -1;
                                Audio356291.this.pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Audio356291.this.permissionRequestCode = -1;
                        Audio356291.this.pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * The view is looked up lazily and cached; onStop does not clear this cache, unlike the title
     * view and seek bar.
     */
    private void setCurrentTime(String string) {

        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(string);
    }

    private void setTotalTime(String string) {

        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(string);
    }

    /**
     * Derives the active and inactive control colours and applies them. onCreate passes -1, which
     * reads the text colour of the toolbar theme. onToolbarSwatchReady passes the swatch text
     * colour.
     */
    private void applyThemeColors(int swatchColor) {

        // -1 means no swatch color, so use the toolbar theme's color
        int themeResId;
        if (swatchColor == -1) {
            themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0)
                activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
        } else {
            activeColor = swatchColor;
        }
        // Inactive starts equal to active and becomes a secondary shade of it only when a toolbar
        // theme exists, so without a theme the indicators look active.
        inactiveColor = activeColor;
        themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0)
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeResId), activeColor);

        // Play, pause, prev, next, the title and both times get the active colour.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null)
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null)
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(activeColor);
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(activeColor);
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null)
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null)
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        // The indicators start inactive here; the next updateShuffleIndicator or
        // updateRepeatIndicator recolours them for their mode.
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null)
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null)
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null)
            textView.setTextColor(activeColor);

    }

    /**
     * Checks, in order, that external storage is mounted, that a playlist exists, that the index
     * is valid, that the track is not a live stream, and that a ringtone is not being set on a
     * device without telephony. Each failure shows its own toast. On success the work goes to
     * SetRingtoneService, and its result broadcasts reach SetRingtoneReceiver.
     */
    private void setTrackAsSound(int trackIndex, int type) {

        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {

            AudioItem item = null;
            if (playlist != null) {
                // An invalid index leaves item null, giving the could-not-get-item toast rather
                // than an exception.
                if (playlist.isValidIndex(trackIndex))
                    item = playlist.getItem(trackIndex);
                if (item != null) {
                    if (!item.type.isLiveStream()) {
                        // Only the ringtone type needs a phone; notification and alarm sounds can
                        // still be set on such devices.
                        if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            // launch an Intent to set the ringtone in the background
                            Intent intent = new Intent(Audio356291.this, SetRingtoneService.class);
                            intent.putExtra("com.velrovan.preikanankiri.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.velrovan.preikanankiri.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.velrovan.preikanankiri.SetRingtoneService.RINGTONE_TYPE", type);
                            Audio356291.this.startService(intent);
                        }
                    } else {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }

        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Makes the index current in the shown playlist and asks the service to play it. The item
     * comes from the adapter, so nothing plays before refreshList has created one, and nothing
     * plays while the service is unbound. The playlist is handed to the service before the play
     * intent starts.
     */
    private void playTrack(int index) {

        if (playlist != null)
            playlist.setCurrentIndex(index);
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                audioService.setAutoPlay(false);
                // ensure audioService is playing and send playTrack intent
                String action = audioService.getPlayAction();
                // An explicit intent to the service's own class with its play action; the track
                // index travels as the TRACK_INDEX extra.
                Intent intent = new Intent(action, null, this, audioService.getClass());
                intent.putExtra("com.velrovan.preikanankiri.extra.TRACK_INDEX", index);
                startService(intent);
                // refreshSeekBar sets the title only while this view reference is null, so
                // dropping it makes the next refresh show the new track's text.
                this.trackTitleView = null;
                // When playTrack runs before any binding, a bind is requested here as well;
                // otherwise the controls are refreshed now.
                if (!this.serviceBound) {
                    this.serviceBinding = true;
                    bindService(intent, this.playbackConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshSeekBar();
                }
            }
        }
    }

    /**
     * Returns "audio_event": the type name lower-cased with a suffix.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its label; the three types used here are the only valid
     * inputs and any other value throws.
     */
    private String getRingtoneTypeLabel(int type) {
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * Keeps statusText in step with the label so the title survives rotation through the saved
     * state.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    /**
     * Stops the timer and forces the label visible, because a tick may have left it hidden.
     */
    private void stopBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Starting is left to BlinkTimer; both the Paused broadcast and the bind to a paused service
     * call this.
     */
    private void startBlinking() {
        if (blinkTimer != null)
            blinkTimer.start();
    }

    // hands the loaded playlist to the service, keeping the service's current track if it plays the same playlist
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        // Hands the loaded playlist to the service. Callers assign the field first, so `playlist`
        // and `loadedPlaylist` are the same object here. If the service holds a different playlist
        // (not isSamePlaylist), this returns early and leaves the service's playlist alone. If the
        // service has no playlist, the loaded one is handed over as is.
        if (audioService != null && loadedPlaylist != null) {
            // Null here means the service holds no playlist, and the loaded one is then handed
            // over without any index matching.
            Playlist playingPlaylist = audioService.getPlaylist();
            // can be null if not playing
            if (playingPlaylist != null) {
                // Resets the shared comparison state before the matches and isSamePlaylist checks
                // below, so nothing left from an earlier comparison affects them.
                Playlist.prepareComparison();
                // When the two already match, the index mapping is skipped and only the player
                // state is copied.
                if (!playingPlaylist.matches(playlist)) {
                    if (!playingPlaylist.isSamePlaylist(loadedPlaylist))
                        return;
                    // Keeps the service's index if it still points at the item the service is
                    // playing. Otherwise the item is looked up in the new list, first as an item
                    // and then by uri. For example, if the playing track was index 3 and now sits
                    // at index 5, the loaded playlist gets current index 5.
                    int currentIndex = playingPlaylist.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.areSame(playingPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        // obtain the index of the current track in the new playlist
                        if (currentItem != null) {
                            currentIndex = loadedPlaylist.indexOf(currentItem);
                            // The uri fallback catches the same track when the item compare fails
                            // but the address is the same.
                            if (currentIndex == -1)
                                currentIndex = loadedPlaylist.indexOfUri(currentItem.uri);
                        } else
                            currentIndex = -1;
                    }
                    // set the current track in the loaded playlist
                    if (loadedPlaylist.isValidIndex(currentIndex))
                        loadedPlaylist.setCurrentIndex(currentIndex);
                }
                // The loaded playlist takes the service's playback state, so list rows and saved
                // state agree with what is actually playing.
                loadedPlaylist.playerState = audioService.getState();
            }
            // The handover also resets the retry counter, as every other handover in this class
            // does.
            audioService.setPlaylist(loadedPlaylist);
            audioService.retryCount = 0;
        }
    }

    @Override
    public void onItemClick(int index) {
        // Negative indexes, such as a click on a row without a position, are ignored.
        if (index >= 0) {
            playTrack(index);

            // track event
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Builds the track's long-press menu. The group id carries the action (1 ringtone, 2
     * notification, 3 alarm, 4 share, 6 info) and the item id carries the track index, as
     * onContextItemSelected expects. Nothing is added for an invalid index.
     */
    @Override
    public void onCreateContextMenu(ContextMenu contextMenu, int trackIndex) {

        if (playlist != null) {
            if (playlist.isValidIndex(trackIndex)) {
                AudioItem item = playlist.getItem(trackIndex);
                if (item != null)
                    contextMenu.setHeaderTitle(item.title);
                else
                    contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
                // The info entry needs an item to describe; the sound and share entries are added
                // by their flags alone.
                if (item != null)
                    contextMenu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
                // The ringtone entry also needs telephony, matching the check in setTrackAsSound.
                if (ringtoneEnabled && hasTelephony())
                    contextMenu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
                if (notificationEnabled)
                    contextMenu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
                if (alarmEnabled)
                    contextMenu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
                if (shareEnabled)
                    contextMenu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio356291_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Parent activity class names come from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        String[] classNames;

        Resources res = getResources();
        classNames = res.getStringArray(R.array.activity_000_classes);

        return classNames;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {

        return parentChecker.isReachable(this, "material");

    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request 50 is the write settings screen. If permission was granted and a request is still
     * stored, the flow goes on to the storage permission step; otherwise the stored request is
     * dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && pendingTrackIndex != -1)
                    requestRingtonePermission(permissionRequestCode, pendingTrackIndex);
            } else {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the player control buttons. Play, pause and stop are sent to the service as intents.
     * Prev and next go to the service only when it plays this playlist, and otherwise just move
     * the local current index.
     */
    @Override
    public void onClick(View v) {

        if (v == null)
            return;

        int viewId = v.getId();
        if (viewId == R.id.play) {
            if (audioService != null) {
                // The play button always hands the shown playlist over first, so it takes over a
                // service that was playing another playlist.
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                // Without a playlist, index 0 is requested.
                int index = playlist != null ? playlist.getCurrentIndex() : 0;
                String action = audioService.getPlayAction();
                Intent intent = new Intent(action, null, this, audioService.getClass());
                intent.putExtra("com.velrovan.preikanankiri.extra.TRACK_INDEX", index);
                // Player type 0 is sent with the play request, the same value onStart sends.
                intent.putExtra("com.velrovan.preikanankiri.extra.PLAYER_TYPE", 0);
                startService(intent);

                // track event
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                String action = audioService.getPauseAction();
                Intent intent = new Intent(action, null, this, audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                String action = audioService.getStopAction();
                Intent intent = new Intent(action, null, this, audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.prev) {
            // Not playing this playlist: the previous track is only selected locally and the list
            // redrawn, with no sound started.
            if (isPlayingCurrentPlaylist()) {
                String action = audioService.getPreviousAction();
                Intent intent = new Intent(action, null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
        } else if (viewId == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                String action;
                action = audioService.getNextAction();
                Intent intent = new Intent(action, null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                // MANUAL is passed as the advance reason for a user's next press.
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
        } else if (viewId == R.id.indicator_shuffle) {

            // The toggle reads the saved mode rather than the playlist's, so it matches the
            // indicator, which also shows the saved mode.
            if (getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewId == R.id.indicator_repeat) {

            // Each press cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
            // naming the new mode.
            Playlist.RepeatMode mode = getSavedRepeatMode();
            switch (mode) {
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

    }

    /**
     * The menu item id carries the track index and the group id selects the action, as set up in
     * onCreateContextMenu. Actions that are disabled, or find nothing to act on, still fall through
     * to the final return true and count as handled.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // An item id of -1 carries no track, so the item is not from this menu and goes to the
        // base class.
        int trackIndex = item.getItemId();
        if (trackIndex == -1)
            return super.onContextItemSelected(item);

        int groupId = item.getGroupId();
        switch (groupId) {
            case 1:     // ringtone
                // On newer systems two grants are needed: write settings first, and that screen's
                // result resumes with the storage permission; older systems go straight to the
                // storage step.
                if (ringtoneEnabled) {
                    if (canWriteSettings())
                        requestRingtonePermission(1, trackIndex);
                    else
                        requestWriteSettingsPermission(1, trackIndex);
                    return true;
                }
                break;
            case 2:     // notification sound
                if (notificationEnabled) {
                    if (canWriteSettings())
                        requestRingtonePermission(2, trackIndex);
                    else
                        requestWriteSettingsPermission(2, trackIndex);
                    return true;
                }
                break;
            case 3:     // alarm sound
                if (alarmEnabled) {
                    if (canWriteSettings())
                        requestRingtonePermission(3, trackIndex);
                    else
                        requestWriteSettingsPermission(3, trackIndex);
                    return true;
                }
                break;
            case 4:     // share
                if (shareEnabled) {
                    // Builds a plain-text share intent for the track. A missing playlist or item
                    // shows a toast instead, and that path reaches the final return true through
                    // the break.
                    Intent intent = null;
                    int resId = -1;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            String text = getListeningText(audioItem);
                            // Falls back to "listening to <app name>" when the text came out
                            // empty.
                            if (text.length() == 0)
                                text = getString(R.string.listening_to, AppSettings.getAppName(this, appNameId));

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else
                            resId = R.string.error_could_not_get_selected_item;
                    } else
                        resId = R.string.error_no_playlist;
                    if (resId != -1)
                        Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
                break;
            // Shows the progress dialog only. onPrepareDialog(3) starts the fetch, and the pending
            // item is what tells it which track to look up.
            case 6:     // track info
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        pendingTrackItem = audioItem;
                        showDialog(3);
                    }
                }
                return true;
            // Downloads the track and then plays it. The play request is wrapped in a
            // PendingIntent that the cache service fires when the download ends. It carries the
            // playlist id, the manager prefix and a PendingIntent that reloads the playlist file,
            // so the service can rebuild the playlist without this activity.
            case 11:    // add track to cache
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    // Live streams and tracks that are not downloadable are skipped silently.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // create intent for playing the track once downloaded
                        int requestCode = IdGenerator.next();
                        Playlist playlist = this.playlist;
                        String title = audioItem.title;
                        // Targets AudioService with the literal play action, so the deferred play
                        // does not depend on a bound instance.
                        Intent playIntent = new Intent("com.velrovan.preikanankiri.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.velrovan.preikanankiri.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.velrovan.preikanankiri.extra.PLAYER_TYPE", 0);
                        if (playlist != null)
                            playIntent.putExtra("com.velrovan.preikanankiri.extra.PLAYLIST_ID", playlist.id);
                        String managerPrefix = Audio356291_PlaylistManager.getActionPrefix();
                        playIntent.putExtra("com.velrovan.preikanankiri.extra.PLAYLIST_MANAGER_PREFIX", managerPrefix);
                        if (title != null && !title.isEmpty())
                            playIntent.putExtra("com.velrovan.preikanankiri.extra.TITLE", title);
                        Intent playlistLoadIntent = Audio356291_PlaylistManager.createLoadIntent(this, "Audio356291_playlist.json");
                        // Each PendingIntent gets a fresh request code from IdGenerator. With
                        // flags 0, an equal intent under the same code would return the existing
                        // PendingIntent with its old extras, so a second download could play the
                        // wrong track.
                        PendingIntent playlistLoadPendingIntent = PendingIntent.getService(this, IdGenerator.next(), playlistLoadIntent, 0);
                        playIntent.putExtra("com.velrovan.preikanankiri.extra.PLAYLIST_LOAD_INTENT", playlistLoadPendingIntent);
                        PendingIntent playDeferredIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playDeferredIntent != null) {
                            // A bound cache service is called directly; otherwise the same
                            // download and deferred play are sent as a DOWNLOAD intent with
                            // AUTOPLAY true.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.uri, false, true, playDeferredIntent);
                            } else {
                                Intent intent = new Intent("com.velrovan.preikanankiri.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.velrovan.preikanankiri.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.velrovan.preikanankiri.extra.AUTOPLAY", true);
                                intent.putExtra("com.velrovan.preikanankiri.extra.AUTOPLAY_INTENT", playDeferredIntent);
                                startService(intent);
                            }
                            // track event
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }
                }
                return true;
            // Same download as above but without the deferred play; the intent fallback sends
            // AUTOPLAY false.
            case 12:    // download the track, without playing it
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.velrovan.preikanankiri.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.velrovan.preikanankiri.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.velrovan.preikanankiri.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                return true;
            case 13:    // cancel the track's download
                // Cancelling needs a bound cache service; without one nothing happens, and the
                // item still counts as handled.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                return true;
            // Group 14 falls through to 15, so both start the track through playTrack.
            case 14:    // play track from stream (same as case 15)
            case 15:    // play track from stream
                playTrack(trackIndex);
                // track event
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            case 16:    // pause action for current track
                if (audioService != null && playlist != null) {
                    // Pause is sent only when this row is the current track of the playlist the
                    // service is playing; other rows do nothing.
                    boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean isCurrentTrack = isCurrentPlaylist && playlist.isCurrentIndex(trackIndex);
                    if (isCurrentTrack) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        String action = audioService.getPauseAction();
                        Intent intent = new Intent(action, null, this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                }
                return true;
            // Same guard as pause, but sending the stop action.
            case 17:    // stop player for current track (of any type)
                if (audioService != null && playlist != null) {
                    boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean isCurrentTrack = isCurrentPlaylist && playlist.isCurrentIndex(trackIndex);
                    if (isCurrentTrack) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        String action = audioService.getStopAction();
                        Intent intent = new Intent(action, null, this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                }
                return true;
            // Resets the track's stored cache position to 0. For the track that is playing now,
            // playback is also rewound to the start. The list is redrawn only when something changed.
            case 18:    // play the track from the beginning
                if (audioService != null && playlist != null) {
                    boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean isCurrentTrack = isCurrentPlaylist && playlist.isCurrentIndex(trackIndex);
                    boolean refreshList = false;
                    if (isCurrentTrack) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null)
                            audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                        refreshList = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                        refreshList = true;
                    }
                    if (refreshList) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                return true;
            // Deletes the cached copy, directly or by a DELETE intent when the cache service is
            // not bound.
            case 19:    // remove local copy
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCached(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.velrovan.preikanankiri.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.velrovan.preikanankiri.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                return true;
            // Unknown group ids go to the base class, unlike disabled sound or share entries,
            // which break out and return true.
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Sets up the controls and the list before any playlist work, because refreshList needs
     * recyclerView and layoutManager. It then restores saved state, decides on auto-play, and gets
     * the playlist: from the manager when expandable, straight from resources otherwise, or by
     * waiting for the manager's broadcast when a load is already running.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio356291_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            // The stub becomes the music controls layout. With NO_ID as the inflated id, the
            // inflated root keeps the id from its own layout file.
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Buttons are looked up once and this activity handles their clicks; a missing button is
        // simply left without a listener.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null)
            button.setOnClickListener(this);
        button = (ImageButton) findViewById(R.id.next);
        if (button != null)
            button.setOnClickListener(this);
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null)
            button.setOnClickListener(this);
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null)
            button.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Row size does not depend on content, so the view can skip a full layout pass when the
        // data changes.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // -1 means not yet loaded. The value is later passed to AppSettings.getAppName for the share
        // fallback text.
        if (appNameId == -1)
            appNameId = AppSettings.getAppNameId(this);

        boolean restoringTrackInfo = false;
        // Only a recreated activity has saved state; a fresh launch skips all of this and keeps
        // the field defaults.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            // The key "LastBad7Html" must stay the same as in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // use same variable for pendingTrackInfo and regenerating track item on rotate
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A pending fetch counts as restoring track info, which makes the playlist load below
            // use an age of 0.
            if (pendingTrackItem != null)
                restoringTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Puts the saved title back in the label before the service is bound.
            if (statusText != null)
                setTrackTitle(statusText);

            // restore refresh progress and progress bar active state
            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshPending = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            // Read on every create, including recreation after rotation, since the launch intent
            // is kept.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // For example, a first launch from the launcher gives true, while rotation (saved state
        // present) or a launch with "fromNotification" gives false, so playback is not restarted.
        autoPlayOnStart = savedInstanceState == null && !fromNotification;

        // While the manager is already loading, this activity waits for its broadcast rather than
        // starting a second load.
        if (!Audio356291_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio356291_track_types, R.array.Audio356291_track_files);
            if (playlistExpandable) {
                refreshPending = true;
                // 24 * 60 * 60 * 1000 is 86,400,000 ms. An age of 0 is passed instead when the
                // track info dialog is shown or being restored.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 24 * 60 * 60 * 1000L : 0L); // 24H
            } else {
                // Builds the playlist synchronously from the resource arrays. The class name
                // becomes the playlist id that isSamePlaylist comparisons and the deferred play intent
                // rely on.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio356291/playlist_825754_495624_356291";
                expander = expander.loadFromResources(this, R.array.Audio356291_track_files, R.array.Audio356291_track_titles, R.array.Audio356291_track_descriptions, R.array.Audio356291_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getSavedShuffleMode();
                expander.repeatMode = getSavedRepeatMode();
                expander.id = getClass().getName();
                // A playlist built from resources is ready at once, so the list is filled now and
                // refreshList may auto-play.
                playlist = expander.build();
                refreshList();
            }
        } else {
            // On recreation these flags came from the saved state; only a fresh launch works them
            // out again.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio356291_track_types, R.array.Audio356291_track_files);
                refreshPending = playlistExpandable;
            }
            // A running expansion restarts the refresh animation, or marks it to start once the
            // menu exists.
            if (Audio356291_PlaylistManager.isExpanding(this))
                updateRefreshProgress();
        }

        // Volume keys then change the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Loads the content ad into its layout; onDelayedAdLoad repeats the same call.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // get the current display rotation
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // Stored on create; rotation is read from the default display.
            displayRotation = display.getRotation();
        }

        // -1 uses the toolbar theme colour until onToolbarSwatchReady supplies a swatch.
        applyThemeColors(-1);

    }

    /**
     * Creates the managed dialogs: 2 is track info and 3 is the indeterminate progress shown while
     * fetching it. showDialog builds each once and onPrepareDialog refreshes it on every show;
     * removeDialog(3) throws the progress dialog away so it is built again next time.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2:
                // Inflated without a parent because the alert dialog hosts it; the field keeps it
                // for onPrepareDialog and for saving the scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both dismissal paths clear the flag, so a later rotation does
                                // not reopen the dialog.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3:
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Backing out of the progress dialog cancels the fetch and clears the
                        // pending item, so it is not saved and rerun after rotation.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Adds the options menu. Share becomes an always-visible toolbar icon or is removed. The
     * refresh item exists only while refreshPending is set, and a refresh marked in progress
     * before the menu existed starts its animation now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else
            menu.removeItem(R.id.share);

        if (refreshPending) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshInProgress)
                updateRefreshProgress();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Calls the base class's three-argument overload.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running info fetch, so its callback does not post dialog work after the activity
     * is gone.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Share builds its text from the service's now-playing text plus the track uri, or from the
     * local current item, or from the app name. The shuffle items return not consumed, so the base
     * class also sees them; the repeat items are consumed only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed;
        switch (item.getItemId()) {
            case R.id.share: {
                String listening = "";
                // The service's now-playing text is used only when a track is loaded and the text
                // is not the no_track placeholder.
                if (audioService != null && audioService.hasTrack()) {
                    String t = audioService.getNowPlayingText();
                    if (t != null && t.length() > 0 && !t.equals(getString(R.string.no_track))) {
                        listening = getString(R.string.listening_to, t);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasUri()) {
                        if (listening.length() > 0)
                            listening += " ";
                        listening += audioItem.uri;
                    }
                } else if (playlist != null) {
                    // A current index of -1 means nothing is selected, so the app name fallback is
                    // used.
                    if (playlist.getCurrentIndex() != -1) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        listening = getListeningText(audioItem);
                    }
                }
                if (listening.length() == 0)
                    listening = getString(R.string.listening_to, AppSettings.getAppName(this, appNameId));
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, listening);
                startActivity(intent);
                consumed = true;
                break;
            }
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                consumed = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                consumed = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    consumed = true;
                } else
                    consumed = false;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    consumed = true;
                } else
                    consumed = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    consumed = true;
                } else
                    consumed = false;
                break;
            // Saves the list position before expanding, so the rebuilt list can scroll back to it
            // in refreshList.
            case R.id.refresh:
                savePlaylistPosition();
                expandPlaylist();
                // track event
                getEventName();
                getActivityTitleForAnalytics();
                consumed = true;
                break;
            // Shows the no-current-track toast and does nothing else.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                consumed = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    String action = audioService.getStopAction();
                    Intent intent = new Intent(action, null, this, audioService.getClass());
                    startService(intent);
                }
                consumed = true;
                break;
            default:
                consumed = false;
                break;
        }

        if (!consumed) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            } else
                return false;
        } else
            return true;
    }

    /**
     * Saves the scroll position, player state and current track each time the screen leaves the
     * foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaylistPosition();

        retainingInstance = false;
    }

    /**
     * Dialog 2 is refilled from the track info fields, and every empty field hides its heading,
     * divider and text. Dialog 3 starts the fetch for pendingTrackItem, picking a stream, asset or
     * file task by the track.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2:
                // The fields are filled only while showingTrackInfo is set, so a dialog shown some
                // other way keeps its old contents.
                if (Audio356291.this.showingTrackInfo && trackInfoView != null) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null)
                        textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));

                    // Artist, album, year, stream statistics and description each follow the same
                    // pattern: visible with text when non-empty, otherwise all three views are
                    // GONE.
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    TextView text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackInfoArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (text != null) text.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    text = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackInfoAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (text != null) text.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    text = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackInfoYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (text != null) text.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackInfoShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (text != null) text.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    text = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackInfoDescription);
                            text.setVisibility(View.VISIBLE);
                            // The scroll position is restored in a post, so it is applied after
                            // the dialog has laid out its text; before that, scrollTo would have
                            // no content height to scroll in.
                            ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                final ScrollView finalScrollView = scrollView;
                                finalScrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        finalScrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (text != null) text.setVisibility(View.GONE);
                    }


                }
                break;
            case 3:
                // A null pending item means nothing to fetch, so only an error toast is posted,
                // and the progress dialog stays up until the user cancels it.
                if (pendingTrackItem != null) {
                    final AudioItem audioItem = pendingTrackItem;
                    boolean isLiveStream = audioItem.type.isLiveStream();

                    if (isLiveStream) {
                        // A stream that failed before is not queried again; it gets the title-only
                        // dialog at once.
                        if (isDifferentFromLastBad(audioItem.uri)) {
                            pendingTrackItem = audioItem;

                            StreamInfoTask.Callback streamCallback = new StreamInfoTask.Callback() {
                                @Override
                                public void onMetadata(StreamMetadata metadata) {
                                    showTrackInfo(audioItem, metadata);
                                }

                                @Override
                                public void failed(String url) {
                                    // The stream's uri is kept, so the next request for it skips
                                    // the network and shows empty metadata.
                                    lastBadHtml = url;
                                    showTrackInfo(audioItem, StreamMetadata.empty());
                                }
                            };

                            // Stored before execute, so cancelling the progress dialog can stop
                            // it.
                            StreamInfoTask streamTask = new StreamInfoTask(streamCallback);
                            trackInfoTask = streamTask;
                            streamTask.execute(new String[]{audioItem.uri});
                        } else
                            showTrackInfo(audioItem, StreamMetadata.empty());
                    } else {
                        pendingTrackItem = audioItem;

                        // Shared by the asset and file tasks: success fills artist, album and year
                        // from tags, and failure closes the progress dialog with a toast.
                        InfoCallback callback = new InfoCallback() {
                            @Override
                            public void onTrackInfo(TrackInfo info) {
                                // A null info means the tags could not be read.
                                if (info == null) {
                                    // Treated the same as a task failure.
                                    error();
                                    return;
                                }
                                // The dialog changes are posted to the handler.
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    // A track without a title tag keeps its playlist title.
                                    final String finalTitle = info.title.length() > 0 ? info.title : audioItem.title;
                                    final String finalArtist = info.artist;
                                    final String finalAlbum = info.album;
                                    final String finalYear = info.year;
                                    final String finalDescription = audioItem.description;

                                    // Runs in the same order as showTrackInfo: close the progress
                                    // dialog, fill the fields, then show dialog 2.
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            trackInfoTitle = finalTitle;
                                            trackInfoArtist = finalArtist;
                                            trackInfoAlbum = finalAlbum;
                                            trackInfoYear = finalYear;
                                            trackInfoDescription = finalDescription;
                                            trackInfoShoutcast = "";
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(2);
                                        }
                                    });
                                }
                            }

                            // Clears the task state before posting the toast, so a rotation does
                            // not start the failed fetch again.
                            private void error() {
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                // close progress dialog and report the error
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            Toast.makeText(Audio356291.this, R.string.error_unable_to_get_track_info, Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        };

                        // Asset tracks are read through a file descriptor, other tracks by uri in
                        // a FileInfoTask.
                        if (audioItem.isAsset()) {
                            final AudioItem finalAudioItem = audioItem;
                            AssetInfoTask task = new AssetInfoTask(callback);
                            trackInfoTask = task;
                            try {
                                String path = finalAudioItem.uri;
                                // asset paths are relative to the playlist folder
                                if (playlist != null && playlist.folder != null && !"".equals(playlist.folder))
                                    path = playlist.folder + "/" + path;
                                // For example, folder "music" and uri "a.mp3" open "music/a.mp3";
                                // with no folder, the uri is opened as is.
                                AssetFileDescriptor fd = getAssets().openFd(path);
                                task.execute(new AssetFileDescriptor[]{fd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            Toast.makeText(Audio356291.this, R.string.error_could_not_access_audio_file,
                                                    Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        } else {
                            FileInfoTask fileTask = new FileInfoTask(callback);
                            trackInfoTask = fileTask;
                            fileTask.execute(new String[]{audioItem.uri});
                        }
                    }
                } else {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(Audio356291.this, R.string.error_could_not_close_progress_dialog, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
                break;
        }
    }

    /**
     * Checks the submenu entries that match the saved shuffle and repeat modes each time the menu
     * is shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem group = menu.findItem(R.id.shuffle_mode);
        if (group != null) {
            SubMenu subMenu = group.getSubMenu();
            if (subMenu != null) {
                MenuItem item = subMenu.findItem(getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null)
                    item.setChecked(true);
            }
        }

        group = menu.findItem(R.id.repeat_mode);
        if (group != null) {
            SubMenu subMenu = group.getSubMenu();
            if (subMenu != null) {
                int itemId = R.id.repeat_mode_off;
                Playlist.RepeatMode mode;
                // Repeat mode off is the default check if the saved mode matches none of the
                // cases.
                switch (mode = getSavedRepeatMode()) {
                    case OFF:
                        itemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem item = subMenu.findItem(itemId);
                if (item != null)
                    item.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 come from requestRingtonePermission and reuse the stored track index. A
     * denial does nothing, and in every case the stored request is cleared afterwards.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * On return from the background, an expandable playlist is refreshed according to the
     * manager's stored status: EXPANDED is expanded again, SAVED is reloaded with the 24 hour age,
     * and other states change nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio356291_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                loadPlaylist(24 * 60 * 60 * 1000L); // 24H
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the pending fetch, the track info dialog contents, the refresh flags and the title
     * under the keys onCreate reads. Only the scroll position is skipped when the dialog is not
     * showing.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // keep track of which track's info is being obtained so the progress
        // dialog can be recreated and the task rerun
        if (this.pendingTrackItem != null)
            savedInstanceState.putParcelable("GettingTrackInfo", this.pendingTrackItem);

        // The same "LastBad7Html" key that onCreate reads.
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog is up; otherwise no
        // offset is saved, and onCreate's default of 0 applies.
        if (showingTrackInfo && trackInfoView != null) {
            // obtain scroll position
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        // save refresh progress and progress bar active state
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshPending);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Binds to the audio and cache services and registers the three local receivers. onStop
     * unbinds and unregisters them. The null checks keep repeated starts from registering twice.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // Read again on each start, so a preference change takes effect when the screen comes
        // back.
        playerType = PodcastPreferences.getPlayerType(Audio356291.this);

        // attach and start service
        if (!serviceBound && !serviceBinding) {
            this.serviceBinding = true;
            // START with player type 0 creates the service if needed; the connection callback then
            // links it to this playlist.
            Intent intent = new Intent("com.velrovan.preikanankiri.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.velrovan.preikanankiri.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // the cache service is bound beside the audio service
        if (!cacheBound)
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // create receiver and intent filter for local broadcasts from service so controls can be updated
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.velrovan.preikanankiri.broadcast.STATE_CHANGED");
            filter.addAction("com.velrovan.preikanankiri.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.velrovan.preikanankiri.broadcast.POSITION_CHANGED");
            filter.addAction("com.velrovan.preikanankiri.broadcast.TRACK_CHANGED");
            filter.addAction("com.velrovan.preikanankiri.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            // The receiver is stored in the field and in a local in one step; the field lets
            // onStop unregister it later.
            AudioServiceReceiver audioServiceReceiver = this.audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        // create receiver and intent filter for local broadcasts from SetRingtoneService
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.velrovan.preikanankiri.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.velrovan.preikanankiri.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            SetRingtoneReceiver setRingtoneReceiver = this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }

        // Receives the manager's load, save, expand and error results for this activity's playlist
        // actions only.
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.velrovan.preikanankiri.Audio356291.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.velrovan.preikanankiri.Audio356291.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.velrovan.preikanankiri.Audio356291.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.velrovan.preikanankiri.Audio356291.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.velrovan.preikanankiri.Audio356291.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            PlaylistManagerReceiver playlistManagerReceiver = this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        refreshSeekBar(); // also updates play buttons based on playlist being played

    }

    /**
     * Saves an expandable playlist unless the manager is saving or expanding it, cancels the
     * cache sync and releases the services and the receivers.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is saved on each stop unless the manager is already saving, so
        // two saves never overlap.
        if (playlistExpandable) {
            if (!Audio356291_PlaylistManager.isSaving(this))
                savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // unbindService if stopping
        if (serviceBound || serviceBinding) {
            // Unbinds whether the bind has finished or is still pending, then clears both flags so
            // the next onStart binds again.
            unbindService(playbackConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // unregister the receivers to avoid leaking this activity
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
        // The cached title and seek bar references are dropped, and the next lookup finds them
        // again.
        trackTitleView = null;
        seekBar = null;

        // Any refresh animation stops; refreshInProgress goes false here and is not restored on a
        // later start.
        stopRefreshProgress();

    }

    /**
     * -1 means no background colour, so the controls keep their background.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {

        // The controls background follows the toolbar swatch, and the text colour is always
        // applied through applyThemeColors.
        if (backgroundColor != -1) {
            this.toolbarColor = backgroundColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(textColor);

    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Before API level 23 there is no write settings grant, so the check passes.
     */
    private boolean canWriteSettings() {

        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

    /**
     * A device whose phone type is PHONE_TYPE_NONE, such as a device with no SIM radio, reports no
     * telephony. If the manager service is unavailable, telephony is assumed present.
     */
    private boolean hasTelephony() {

        boolean hasTelephony = false;
        TelephonyManager tm;
        tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null)
            hasTelephony = true;
        else
            hasTelephony = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        return hasTelephony;
    }

    /**
     * With the menu item present, its action view expands as a progress indicator. Without it,
     * refreshInProgress records the request so onCreateOptionsMenu can start it later.
     */
    private void updateRefreshProgress() {

        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        refreshInProgress = (refreshMenuItem == null);

    }

    /**
     * Collapses the progress view and clears the deferred flag.
     */
    private void stopRefreshProgress() {

        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        refreshInProgress = false;

    }

    /**
     * Looks up the seek bar again on each call and fills it only when the service is playing this
     * playlist; otherwise the bar is disabled. Max is the track duration and progress the
     * position; while playing, progressUpdater takes over once a second. It ends by syncing the
     * play and pause buttons.
     */
    private void refreshSeekBar() {

        seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                int position;
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // The bar works in the same units as getDuration and getPosition, so progress
                    // passes to seekTo unchanged.
                    seekBar.setMax(audioService.getDuration());
                    // The title is set only when the cached label is null, which playTrack and
                    // onStop arrange.
                    if (trackTitleView == null)
                        setTrackTitle(audioService.getNowPlayingText());
                    position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    setTotalTime(duration != -1 ?
                            TimeFormatter.format(duration) : "0:00");
                    // Each call posts one more progressUpdater run; that chain then goes on by
                    // itself.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                } else
                    seekBar.setProgress(0);
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only while this playlist is the one playing;
                        // progress set from code or from broadcasts does not seek.
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist())
                                audioService.seekTo(progress);
                            setCurrentTime(TimeFormatter.format(progress));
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
                // With another playlist playing, or no service, the bar is disabled and its
                // progress left as it is.
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * The common gate for controls: true only when the service's playlist isSamePlaylist the one shown
     * here.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Hands the playlist to the manager through its static setter before starting the SAVE action,
     * so the service finds it when the intent arrives.
     */
    private void savePlaylist() {

        Intent intent = new Intent("com.velrovan.preikanankiri.Audio356291.PlaylistManager.action.SAVE", null, this, Audio356291_PlaylistManager.class);
        intent.putExtra("com.velrovan.preikanankiri.PlaylistManager.extra.FILENAME", "Audio356291_playlist.json");
        Audio356291_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Preferences for the shuffle and repeat modes, under a fixed file name.
     */
    private SharedPreferences getPrefs() {

        return getSharedPreferences("com.velrovan.preikanankiri.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * valueOf never returns null and throws on an unknown stored name, so mode is null only when
     * the preferences are null. Then the playlist's mode, the service's mode or OFF is used, in
     * that order.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {

        Playlist.RepeatMode mode = null;
        SharedPreferences preferences = getPrefs();
        if (preferences != null)
            mode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else
                mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    /**
     * Same rules as getSavedRepeatMode, with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {

        Playlist.ShuffleMode mode = null;
        SharedPreferences preferences = getPrefs();
        if (preferences != null)
            mode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Saves the first fully visible row, or 0 when none is, into this activity's own preferences.
     * The player state and current track go along when a playlist exists. refreshList reads
     * "listIndex" back to scroll.
     */
    private void savePlaylistPosition() {

        if (layoutManager != null) {
            // NO_POSITION happens when the list is empty or no row is fully visible.
            int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (pos == RecyclerView.NO_POSITION)
                pos = 0;

            // store the current list position for use if the activity is reloaded
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", pos);
                    if (playlist != null) {
                        // The state is stored by enum name.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }

    }

    /**
     * Starts a rebuild of the playlist from the resource arrays in the manager service. The
     * manager gets a playlist already carrying this activity's path, id and saved modes, together
     * with the array resource ids. Saving after expanding is requested, and the reply comes as
     * PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {

        Intent intent = new Intent("com.velrovan.preikanankiri.Audio356291.PlaylistManager.action.EXPAND", null,
                this.getApplicationContext(), Audio356291_PlaylistManager.class);
        // Same path and id as the resource-built playlist in onCreate, so an expanded list stays
        // isSamePlaylist with it.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio356291/playlist_825754_495624_356291";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getSavedShuffleMode();
        expander.repeatMode = getSavedRepeatMode();
        expander.id = getClass().getName();
        // Must be set before startService so the manager finds the playlist when the intent
        // arrives.
        Audio356291_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.velrovan.preikanankiri.PlaylistManager.extra.FILES_RES_ID", R.array.Audio356291_track_files);
        intent.putExtra("com.velrovan.preikanankiri.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio356291_track_titles);
        intent.putExtra("com.velrovan.preikanankiri.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio356291_track_descriptions);
        intent.putExtra("com.velrovan.preikanankiri.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio356291_track_types);
        intent.putExtra("com.velrovan.preikanankiri.PlaylistManager.extra.FILENAME", "Audio356291_playlist.json");
        intent.putExtra("com.velrovan.preikanankiri.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Starts the refresh animation, or marks it for when the menu exists.
        updateRefreshProgress();

    }

    /**
     * Once the cache service is bound and a playlist is there, the list gets the cache service
     * for its rows' cache states, and CacheSyncTask reconciles the cache entries with the files
     * on disk and with the player.
     */
    private void startCacheSync() {

        PlaylistAdapter adapter = recyclerView != null ? (PlaylistAdapter) recyclerView.getAdapter() : null;
        if (audioCacheService != null && cacheBound && playlist != null && adapter != null) {
            adapter.setCacheService(audioCacheService);
            // Cancelling the old task first keeps just one sync writing cache states.
            if (cacheSyncTask != null)
                cacheSyncTask.cancel(true);
            cacheSyncTask = new CacheSyncTask();
            // The task reads the activity's playlist and services through this field.
            cacheSyncTask.activity = this;
            cacheSyncTask.execute();
        }
    }

    /**
     * Binds the playlist to the list, starts the cache sync, scrolls back to the saved row, and
     * runs any pending auto-play. It does nothing before onCreate has found the list view.
     */
    private void refreshList() {

        if (recyclerView == null) {
            return;
        }

        // The adapter is created once and later only given the new playlist, which keeps the
        // scroll and item views.
        if (recyclerView.getAdapter() == null)
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio356291));
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        startCacheSync();

        // restore the current list position in case the activity was reloaded
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            // The row index saved by savePlaylistPosition, or 0 on first use.
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }

        // Auto-play waits for both a playlist and a bound service; if the service is not yet
        // bound, onServiceConnected runs the same check later.
        if (playlist != null && audioService != null) {
            boolean playPending = false;
            boolean forcePlayPending = false;
            // The launch track wins over autoPlayOnStart and is cleared even when nothing was
            // started, so a later refresh does not replay it.
            if (autoPlayTrack >= 0) {
                boolean mine = playlist.isSamePlaylist(audioService.getPlaylist());
                forcePlayPending = audioService.isStopped();
                // Same rule as in onServiceConnected: play when stopped, or when paused on another
                // playlist. For example, a service paused on this playlist is left alone.
                playPending = forcePlayPending || audioService.isPaused() && !mine;
                if (playPending) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayOnStart) {
                boolean mine = playlist.isSamePlaylist(audioService.getPlaylist());
                forcePlayPending = audioService.isStopped();
                playPending = forcePlayPending || audioService.isPaused() && !mine;
                if (playPending) {
                    playTrack(0);
                }
            }
            // Cleared whenever playlist and service are both present, so auto-play is tried at
            // most once.
            autoPlayOnStart = false;
        }

    }

    /**
     * Background check of each track's cache entry. It keeps the completed flags in step with
     * files on disk, queues allowed downloads, and sets playing, streaming or paused states from
     * the service. It returns whether anything changed so the list is redrawn only then.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object>
    {
        /**
         * The owning activity, assigned before execute; the task reads its fields directly from
         * the background thread.
         */
        Audio356291         activity;

        @Override
        protected Object doInBackground(Object[] params)
        {
            boolean changed = false;
            // Without a playlist or cache service it returns false and changes nothing.
            if (activity.playlist != null && activity.audioCacheService != null) {
                // Both settings are read once per run; with the cache off no file is checked, so
                // completed entries become incomplete.
                boolean cacheEnabled = NetworkUtils.isCacheEnabled();
                boolean prefetchEnabled = NetworkUtils.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean mine = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // With the service on another playlist, the comparison item is
                    // AudioItem.empty(), so the per-item compare sees no current item.
                    AudioItem activeItem = mine ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int length = activity.playlist.size();
                    // The loop checks for cancellation before each item, so onStop or a newer sync
                    // can end it early.
                    for (int i = 0; i < length && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String from = audioItem.uri;
                            boolean isCurrentItem = audioItem.isSameAs(activeItem);
                            boolean isInCache = activity.audioCacheService.hasEntry(from);
                            if (isInCache) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(from);
                                // A completed entry whose file is missing, or whose file cannot be
                                // checked, is marked incomplete.
                                if (cacheItem.completed) {
                                    boolean fileExists = false;
                                    if (cacheEnabled && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        File file = new File(activity.audioCacheService.getFilePath(cacheItem.fileName));
                                        fileExists = file.exists();
                                    }
                                    if (!fileExists) {
                                        activity.audioCacheService.setCompleted(from, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A DOWNLOADED entry that is not yet marked complete becomes
                                    // complete if its file exists and is reset to NONE if not;
                                    // either way the list is redrawn.
                                    boolean fileExists = false;
                                    if (cacheEnabled && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        File file = new File(activity.audioCacheService.getFilePath(cacheItem.fileName));
                                        fileExists = file.exists();
                                    }
                                    if (fileExists)
                                        activity.audioCacheService.setCompleted(from, true);
                                    else
                                        activity.audioCacheService.setStatus(from, CacheItem.CacheState.NONE);
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued entries are fetched again only when downloading is allowed.
                                // Live streams and items that are not downloadable are never queued
                                // for download.
                                if (prefetchEnabled && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.download(audioItem.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    // A PLAYING or STREAMING entry that is not the service's
                                    // current item on this playlist is marked STOPPED.
                                    if (!mine || !isCurrentItem) {
                                        activity.audioCacheService.setStatus(from, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current item's entry takes the service state: STREAMING or
                            // PLAYING while playing, PAUSED when paused. Other states leave the
                            // entry as it is.
                            if (mine && isCurrentItem) {
                                CacheItem.CacheState state;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming())
                                        state = CacheItem.CacheState.STREAMING;
                                    else
                                        state = CacheItem.CacheState.PLAYING;
                                } else if (activity.audioService.isPaused())
                                    state = CacheItem.CacheState.PAUSED;
                                else
                                    state = null;
                                if (state != null) {
                                    activity.audioCacheService.setStatus(from, state);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound player only the file checks run; the playback states and
                    // queued downloads are left alone.
                    int length = activity.playlist.size();
                    for (int i = 0; i < length && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String from = audioItem.uri;
                            boolean isInCache = activity.audioCacheService.hasEntry(from);
                            if (isInCache) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(from);
                                if (cacheItem.completed) {
                                    boolean fileExists = false;
                                    if (cacheEnabled && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        File file = new File(activity.audioCacheService.getFilePath(cacheItem.fileName));
                                        fileExists = file.exists();
                                    }
                                    if (!fileExists) {
                                        activity.audioCacheService.setCompleted(from, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = false;
                                    if (cacheEnabled && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        File file = new File(activity.audioCacheService.getFilePath(cacheItem.fileName));
                                        fileExists = file.exists();
                                    }
                                    if (fileExists)
                                        activity.audioCacheService.setCompleted(from, true);
                                    else
                                        activity.audioCacheService.setStatus(from, CacheItem.CacheState.NONE);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }

            return new Boolean(changed);
        }

        @Override
        protected void onCancelled()
        {
        }

        /**
         * Redraws the list only when the run finished uncancelled and changed an entry.
         */
        @Override
        protected void onPostExecute(Object params)
        {
            Boolean changed = (Boolean)params;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Updates the controls from the service's local broadcasts: state changes, position,
     * now-playing text and errors. Broadcasts are ignored while the service plays another
     * playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            // The action is read first, but nothing is updated unless this playlist is the one
            // playing.
            String action = intent.getAction();
            // don't update controls if a different playlist is being played
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            // The state extra holds the enum name, which valueOf turns back into a PlaybackState.
            if ("com.velrovan.preikanankiri.broadcast.STATE_CHANGED".equals(action)) {
                // update the controls based on audioService state
                String stateString = intent.getStringExtra("com.velrovan.preikanankiri.extra.STATE");
                intent.getIntExtra("com.velrovan.preikanankiri.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(stateString)) {
                    // Preparing shows pause at once, resets the time to 0:00 and stops any
                    // blinking.
                    case Preparing: {
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;
                    }
                    // Paused brings back the play button and starts the blinking time.
                    case Paused: {
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    }
                    // Stopped resets the bar and the time, and clears the title unless it already
                    // shows the no_track text.
                    case Stopped: {
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // if showing a "track name" (now playing text), then clear it
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    }
                    // Playing reloads the bar, which restarts the once-a-second position updates.
                    case Playing: {
                        refreshSeekBar();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    }
                }
                // Every state change redraws the list, so row indicators follow playback.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.velrovan.preikanankiri.broadcast.POSITION_CHANGED".equals(action)) {
                // Positions pushed by the service update the bar and label without seeking.
                if (seekBar != null) {
                    int progress = intent.getIntExtra("com.velrovan.preikanankiri.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    setCurrentTime(TimeFormatter.format(progress));
                }
            } else if ("com.velrovan.preikanankiri.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // get the now playing text
                String nowPlaying = intent.getStringExtra("com.velrovan.preikanankiri.extra.NOW_PLAYING_TEXT");
                // An empty now-playing text shows the no_track placeholder. After a stop, any new
                // text is cleared unless the label already holds the placeholder.
                if (nowPlaying == null || nowPlaying.length() == 0)
                    nowPlaying = getString(R.string.no_track);
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
                    // keep the title cleared once playback has stopped
                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        nowPlaying = "";
                // update the track title for now playing
                setTrackTitle(nowPlaying);
            } else if ("com.velrovan.preikanankiri.broadcast.TRACK_CHANGED".equals(action)) {
                // nothing to update
            } else if ("com.velrovan.preikanankiri.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; a broadcast without a message changes
                // nothing.
                String message = intent.getStringExtra("com.velrovan.preikanankiri.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }

        }
    }

    /**
     * Handles the playlist manager's results. A loaded or expanded playlist replaces the shown
     * one, keeps the saved modes, is synced into the service and redrawn. A missing saved playlist
     * starts an expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.velrovan.preikanankiri.Audio356291.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the field is replaced: true when the service has no playlist
                // or is playing the old one, and only then does the service get the new instance.
                boolean playingMine = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(Audio356291.this.playlist));
                // The saved modes are read before the swap and applied to the new playlist, so a
                // reload never resets shuffle or repeat.
                Playlist.RepeatMode oldRepeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode oldShuffleMode = getSavedShuffleMode();
                Playlist playlist = Audio356291_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio356291.this.playlist = playlist;
                    Audio356291.this.playlist.repeatMode = oldRepeatMode;
                    Audio356291.this.playlist.shuffleMode = oldShuffleMode;
                    // syncServicePlaylist runs before refreshList, so the current track index is
                    // set before the rows are drawn.
                    syncServicePlaylist(Audio356291.this.playlist);
                    refreshList();
                    updateShuffleIndicator(getSavedShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());
                    // The loaded playlist is written back through the manager at once.
                    savePlaylist();
                    if (playingMine) {
                        audioService.setPlaylist(Audio356291.this.playlist);
                        audioService.retryCount = 0;
                    }
                    // Reloads the controls for the new playlist, and resumes blinking if the
                    // service is paused on it.
                    refreshSeekBar();
                    if (audioService != null &&
                            Audio356291.this.isPlayingCurrentPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.velrovan.preikanankiri.Audio356291.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist was found, so it is rebuilt from resources.
                expandPlaylist();
            } else if ("com.velrovan.preikanankiri.Audio356291.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption steps as for a load, without the save, which SAVE_AFTER_EXPANDING
                // already asked of the manager; the refresh progress then stops.
                boolean playingMine = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(Audio356291.this.playlist));
                Playlist.RepeatMode oldRepeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode oldShuffleMode = getSavedShuffleMode();
                Playlist playlist = Audio356291_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio356291.this.playlist = playlist;
                    Audio356291.this.playlist.repeatMode = oldRepeatMode;
                    Audio356291.this.playlist.shuffleMode = oldShuffleMode;
                    syncServicePlaylist(Audio356291.this.playlist);
                    refreshList();
                    updateShuffleIndicator(getSavedShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());
                    if (playingMine) {
                        audioService.setPlaylist(Audio356291.this.playlist);
                        audioService.retryCount = 0;
                    }
                }
                stopRefreshProgress();
            } else if ("com.velrovan.preikanankiri.Audio356291.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // do nothing
            } else if ("com.velrovan.preikanankiri.Audio356291.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra is a PlaylistStatus name. Only ERROR_EXPANDING has an effect
                // here: it stops the refresh animation.
                String statusString = intent.getStringExtra("com.velrovan.preikanankiri.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                    }
                }
            }

        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.velrovan.preikanankiri.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // nothing to show
            } else if ("com.velrovan.preikanankiri.SetRingtoneService.ERROR".equals(action)) {
                // nothing to show
            }
        }
    }

}
