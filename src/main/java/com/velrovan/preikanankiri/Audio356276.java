/*
 * Runs an audio playlist screen: track list, transport buttons, seek bar, shuffle and repeat
 * indicators, a per-track context menu and a track info dialog. onStart binds AudioService and
 * AudioCacheService and registers three local broadcast receivers, and onStop unbinds and
 * unregisters them. The playlist is either built from resource arrays in onCreate or loaded and
 * expanded by Audio356276_PlaylistManager, whose broadcasts replace playlist and sync it into the
 * service. Shuffle and repeat modes persist in shared preferences. Ringtone requests carry a
 * request code and track index through permission steps to SetRingtoneService, and CacheSyncTask
 * reconciles cache entries in the background.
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

public class Audio356276 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    ///////////////////
    // Class members //
    ///////////////////

    private static boolean enabled = true;
    /**
     * Static, so every instance of the activity shares one helper; isParentReachable asks it with
     * the "material" key.
     */
    private static AndromoActivity.ActivityHelper appearanceHelper = new AndromoActivity.ActivityHelper();

    /**
     * Created while the activity is constructed, so it posts to the main thread; the track info
     * callbacks use it to remove and show dialogs from there.
     */
    private final Handler handler = new Handler();

    /**
     * Obtained in onCreate; every receiver registration in onStart and unregistration in onStop
     * goes through it, so the receivers only see broadcasts sent through the local manager.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Last toolbar background color reported by onToolbarSwatchReady; a reported -1 leaves it
     * unchanged.
     */
    private int toolbarColor;
    /**
     * -1 means not resolved yet; onCreate fills it from AppSettings, and both share actions pass
     * it to AppSettings.getAppName for their fallback text.
     */
    int appNameId = -1;

    /**
     * Set only by playerConnection.onServiceConnected and cleared in onDestroy;
     * onServiceDisconnected leaves it set and only clears serviceBound. Binding is asynchronous,
     * so code that runs before the connection arrives sees null here.
     */
    private AudioService audioService;

    /**
     * Each receiver field is null while unregistered. onStart creates and registers a receiver
     * only when its field is null, and onStop unregisters it and nulls the field, so a second
     * onStart does not register it twice.
     */
    private AudioServiceReceiver audioServiceReceiver;

    private SetRingtoneReceiver ringtoneReceiver;

    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Request code of a ringtone action waiting on a permission step: 1 ringtone, 2 notification,
     * 3 alarm, -1 none. It and pendingTrackIndex survive the confirm dialog, the write-settings
     * screen and the permission callback; the cancel, negative and result paths reset both to -1.
     */
    private int pendingRequestCode = -1;

    /**
     * Playlist index the pending request acts on; -1 when nothing is pending.
     */
    private int pendingTrackIndex = -1;

    /**
     * Found lazily by onCreate and updateControls; updateControls shows exactly one of the play
     * and pause buttons.
     */
    private ImageButton playButton;

    private ImageButton pauseButton;

    /**
     * At most one sync is kept: startCacheSync cancels the previous task before starting another,
     * and onStop cancels and drops it.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Set from the return value of bindService in onStart, before the connection arrives, and
     * again in onServiceConnected; onStop unbinds only when it is true.
     */
    private boolean cacheBound;
    /**
     * Service instance from the cache connection; onServiceDisconnected leaves it set, and
     * startCacheSync requires both this and cacheBound.
     */
    private AudioCacheService cacheService;
    private AudioCacheApi cacheConnectionHolder;

    /**
     * One Toast reused by showToast, so a new message replaces the text of the same toast instead
     * of creating another one.
     */
    private Toast toast = null;

    /**
     * Title, time and seek bar views are found lazily. trackTitleView and seekBar are nulled in
     * onStop, and trackTitleView also in playTrack, so the next updateSeekBar reloads the now
     * playing title from the service.
     */
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    /**
     * Last text passed to setTrackTitle, kept even when the view is missing; saved as StatusText
     * and compared with the no_track string to decide whether a stopped player blanks the title.
     */
    private String statusText;

    /**
     * Tint for the transport controls, title and times; applyThemeColor replaces this starting
     * value from the toolbar theme or the swatch body color.
     */
    private int activeColor = -536870913;
    /**
     * Tint for the shuffle and repeat indicators while their mode is off; applyThemeColor derives
     * it from activeColor.
     */
    private int inactiveColor = -536870913;

    /**
     * serviceBinding is set when bindService is called and serviceBound when the connection
     * arrives. onStart binds only when both are false, and onStop unbinds when either is true and
     * then clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * Each flag gates one context menu entry in onCreateContextMenu and its branch in
     * onContextItemSelected; showShareAction decides whether the options menu share item is shown
     * as an action or removed.
     */
    private boolean showRingtoneMenu = true;
    private boolean showNotificationMenu = true;
    private boolean showAlarmMenu = true;
    private boolean showShareMenu = true;
    private boolean showShareAction = true;

    /**
     * Visibility applied on the next blink tick; it is flipped after each tick, so the time label
     * alternates between shown and hidden.
     */
    private boolean blinkVisible = false;

    /**
     * Each run toggles the current time label, which makes the time blink while paused.
     * startTimeBlink starts it on Paused, and stopTimeBlink stops it and forces the label visible
     * on Preparing, Stopped and Playing.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (Audio356276.this.currentTimeView != null) {
                Audio356276.this.currentTimeView.setVisibility(Audio356276.this.blinkVisible ? View.VISIBLE : View.INVISIBLE);
                Audio356276.this.blinkVisible = !Audio356276.this.blinkVisible;
            }
        }
    });

    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            // Runs from the seek bar's message queue and returns quietly when the service or the
            // seek bar is gone, for instance after onStop nulled seekBar.
            if (audioService == null || seekBar == null) {
                return;
            }
            final int position = audioService.getPosition();
            // -1 means the service has no position and is shown as 0:00; any other value is
            // formatted by TimeFormatter for the current time label.
            if (position != -1) {
                seekBar.setProgress(position);
                setCurrentTime(TimeFormatter.format(position));
            } else {
                seekBar.setProgress(position);
                setCurrentTime("0:00");
            }
            // Reposts itself every 1000 ms only while the service is playing; once playback stops
            // the loop ends, and updateSeekBar starts it again.
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressRunnable, 1000);
            }
        }
    };

    private int lastDisplayRotation = -1;

    /**
     * Index requested by the AutoPlayTrack extra, -1 when none; consumed by whichever of
     * refreshList or onServiceConnected first sees both the playlist and the service.
     */
    private int autoPlayTrack = -1;
    /**
     * True only on a fresh launch that did not come from a notification; asks for track 0 once the
     * playlist and the service are both present, and is cleared once checked.
     */
    private boolean shouldAutoPlay;
    /**
     * True after onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean resumedFlag;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The refresh action item, or null while the options menu has not been created or when
     * needRefresh removed the item.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that the refresh spinner was requested while refreshMenuItem was null;
     * onCreateOptionsMenu starts the spinner when it sees this. Saved across recreation.
     */
    private boolean progressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; set for expandable playlists and saved
     * across recreation.
     */
    private boolean needRefresh;

    /**
     * Whether the track resource arrays describe a playlist that needs expanding; it decides
     * between loading and a direct resource build in onCreate, saving in onStop and reloading in
     * onRestart.
     */
    private boolean playlistExpandable;

    /**
     * Contents and scroll offset of the track info dialog (id 2), filled before showDialog(2) and
     * saved in onSaveInstanceState so the dialog can be refilled after recreation.
     */
    int trackInfoScrollY;
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched while the progress dialog (id 3) is up; onPrepareDialog(3)
     * reads it to start the fetch, and it is saved as GettingTrackInfo.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Running info task, cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Address of the last stream whose metadata fetch failed; differsFromLastBad uses it to skip
     * refetching that stream, and each successful fetch resets it to null. Saved under
     * LastBad7Html.
     */
    volatile String lastBadHtml;

    private Playlist playlist;
    /**
     * Replaced from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Inflated in onCreateDialog(2) and filled in onPrepareDialog(2); onSaveInstanceState reads
     * its scroll view.
     */
    private View trackInfoView;

    //////////////////////////////////
    // AudioService service manager //
    //////////////////////////////////

    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder binder) {
            // The binder carries a reference to the service; it is stored before any other step
            // because updateSeekBar and the playlist checks below read audioService.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            updateSeekBar();
            // A player that is already paused shows the blinking time at once.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                startTimeBlink();
            }
            // When the service already holds a non-empty copy of the same playlist, the activity
            // adopts the service's instance so both share one current index and mode set; a
            // different non-empty playlist is left untouched; an empty or missing one is replaced
            // by ours.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // Retry count and autoplay are reset whenever the service receives or
                        // confirms this playlist, as playTrack also does.
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                }
                // Deferred autoplay runs once, after binding. An explicit track from the
                // AutoPlayTrack extra wins over starting at track 0, and both requests are cleared
                // so a later reconnect does not restart playback. Playback starts only if the
                // service is stopped, or is paused on a different playlist.
                boolean thisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean mayPlay = audioService.isStopped() || (audioService.isPaused() && !thisPlaylist);
                if (autoPlayTrack >= 0) {
                    if (mayPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    shouldAutoPlay = false;
                } else if (shouldAutoPlay) {
                    if (mayPlay) {
                        playTrack(0);
                    }
                    shouldAutoPlay = false;
                }
            }
            // Runs whether or not a playlist is present, so the indicators always show the stored
            // modes after binding.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    ////////////////////////////////////////
    // AudioCacheService service manager //
    ////////////////////////////////////////

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder binder) {
            // The cache file is selected before Audio356276_cache.dat is merged in, and
            // startCacheSync runs last because it needs both cacheService and cacheBound set.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.loadAndMerge("Audio356276_cache.dat");
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            // After a disconnect startCacheSync no longer runs until the service connects again.
            cacheConnectionHolder = null;
        }
    };

    /////////////////////////////////
    // getActivityTitleForAnalytics action //
    /////////////////////////////////

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio356276_activity_title);
    }

    ////////////////////////////////
    // formatItemTitle action //
    ////////////////////////////////

    private String formatItemTitle(AudioItem audioItem) {
        // The result is always the listening_to string with the built text as its argument; a null
        // item or one with neither title nor uri passes an empty string.
        String itemTitle = "";
        if (audioItem != null) {
            String trackTitle = audioItem.title;
            // Without a title the uri alone is used, without the bracket part. A null item or uri
            // leaves an empty string, which is still wrapped by listening_to.
            if (trackTitle == null || trackTitle.length() <= 0) {
                String url = audioItem.uri;
                if (url != null && url.length() > 0) {
                    itemTitle = audioItem.uri;
                }
            } else {
                String trackArtist = audioItem.artist;
                String trackAlbum = audioItem.album;
                String trackYear = audioItem.year;
                boolean hasArtist = false;
                boolean hasAlbum = false;
                boolean hasYear = false;
                if (trackArtist != null) {
                    if (trackArtist.length() > 0) {
                        hasArtist = true;
                    }
                }
                if (trackAlbum != null) {
                    if (trackAlbum.length() > 0) {
                        hasAlbum = true;
                    }
                }
                if (trackYear != null) {
                    if (trackYear.length() > 0) {
                        hasYear = true;
                    }
                }
                // The bracket holds the non-empty fields in artist, album, year order, comma
                // separated. For title "Song" with an empty artist, album "Live" and year "2001"
                // the result is "Song (Live, 2001)"; with only a year it is "Song (2001)".
                if (hasArtist || hasAlbum || hasYear) {
                    trackTitle = trackTitle + " (";
                    if (hasArtist) {
                        trackTitle = trackTitle + trackArtist;
                        if (hasAlbum) {
                            trackTitle = trackTitle + ", " + trackAlbum;
                        }
                        if (hasYear) {
                            trackTitle = trackTitle + ", " + trackYear;
                        }
                    } else if (hasAlbum) {
                        trackTitle = trackTitle + trackAlbum;
                        if (hasYear) {
                            trackTitle = trackTitle + ", " + trackYear;
                        }
                    } else if (hasYear) {
                        trackTitle = trackTitle + trackYear;
                    }
                    trackTitle = trackTitle + ")";
                }
                // For remote items (hasUri) a space and the uri are appended, giving "Song (B, 1999) "
                // followed by the uri.
                if (audioItem.hasUri()) {
                    if (trackTitle.length() > 0) {
                        trackTitle = trackTitle + " ";
                    }
                    trackTitle = trackTitle + audioItem.uri;
                }
                itemTitle = trackTitle;
            }
        }
        return getString(R.string.listening_to, itemTitle);
    }

    /////////////////////////////////
    // requestStoragePermission action //
    /////////////////////////////////

    private void requestStoragePermission(final int requestCode, final int trackIndex) {
        // The pending code and index are stored first so that the rationale dialog, the permission
        // callback and onActivityResult all act on the same request.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        // Without the permission either a rationale dialog or the system request is shown, and the
        // ringtone is set later from onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(Audio356276.this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, final int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // The request code comes from the pending field, which still holds
                                // requestCode here, so onRequestPermissionsResult receives 1, 2 or
                                // 3.
                                ActivityCompat.requestPermissions(Audio356276.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio356276.this.pendingRequestCode);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                            default: {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
                return;
            }
            // ActivityCompat.requestPermissions answers asynchronously through
            // onRequestPermissionsResult, which maps the code back to a ringtone type.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            return;
        }
        // Permission already granted: 1 maps to TYPE_RINGTONE, 2 to TYPE_NOTIFICATION and 3 to
        // TYPE_ALARM; any other code does nothing before the pending state is cleared.
        switch (requestCode) {
            case 1: {
                setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case 2: {
                setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case 3: {
                setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            }
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /////////////////////////////////
    // startPlaylistLoad action //
    /////////////////////////////////

    private void startPlaylistLoad(final long maxAgeMillis) {
        // The manager answers with a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, handled by
        // PlaylistManagerReceiver, which starts an expansion on the latter. maxAgeMillis is passed
        // through unchanged.
        Intent intent = new Intent("com.velrovan.preikanankiri.Audio356276.PlaylistManager.action.LOAD", null, this, Audio356276_PlaylistManager.class);
        intent.putExtra("com.velrovan.preikanankiri.PlaylistManager.extra.FILENAME", "Audio356276_playlist.json");
        intent.putExtra("com.velrovan.preikanankiri.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /////////////////////////////////////////
    // showTrackInfoDialog action //
    /////////////////////////////////////////

    private void showTrackInfoDialog(final AudioItem audioItem, final StreamMetadata loadResult) {
        // Task and pending item are cleared first, so the progress dialog's cancel listener finds
        // no task left to cancel.
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            // Posted to the main-thread handler so the dialogs are swapped there, whatever thread
            // delivered the result.
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed before the info dialog is shown, so the two
                    // never stack.
                    removeDialog(3);
                    String shoutcastInfo = "";
                    // The != test is by reference, so only the instance returned by
                    // StreamMetadata.empty() counts as "no result". In that case just the item title
                    // is shown.
                    if (loadResult != null && loadResult != StreamMetadata.empty()) {
                        String newLine = System.getProperty("line.separator");
                        String songTitle = loadResult.getSongTitle();
                        // With a song title the item title comes first, then an empty line, then
                        // the song title, for example "Radio One", a blank line, "Some Song".
                        if (songTitle.length() > 0) {
                            songTitle = audioItem.title + newLine + newLine + songTitle;
                        } else {
                            songTitle = audioItem.title;
                        }
                        trackInfoTitle = songTitle;
                        // online is read as a flag: any non-zero value selects the online text.
                        // Each following line appends one listener or bitrate figure, separated by
                        // the platform line separator.
                        shoutcastInfo = getString(loadResult.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine;
                        shoutcastInfo = shoutcastInfo + getString(R.string.metadata_current_listeners, new Object[] {loadResult.currentListeners, loadResult.uniqueListeners}) + newLine;
                        shoutcastInfo = shoutcastInfo + getString(R.string.metadata_peak_listeners, new Object[] {loadResult.peakListeners}) + newLine;
                        shoutcastInfo = shoutcastInfo + getString(R.string.metadata_max_listeners, new Object[] {loadResult.maxListeners}) + newLine;
                        shoutcastInfo = shoutcastInfo + getString(R.string.metadata_bitrate, new Object[] {loadResult.bitrate});
                    } else {
                        trackInfoTitle = audioItem.title;
                    }
                    trackInfoShoutcast = shoutcastInfo;
                    // Stream metadata has no artist, album or year, so these are blanked and
                    // onPrepareDialog hides their groups.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    differsFromLastBad(audioItem.uri);
                }
            });
        }
    }

    ///////////////////////////
    // setPlaylistMode action //
    ///////////////////////////////////

    private void setPlaylistMode(final Playlist.ShuffleMode shuffleMode, final String toastString) {
        // The mode is applied both to the local playlist and to the service's copy. The service
        // copy is shuffled only when it does not already have our shuffle order, so a shared
        // instance is not shuffled twice.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist playerPlaylist = null;
        if (audioService != null) {
            playerPlaylist = audioService.getPlaylist();
        }
        if (playerPlaylist != null) {
            playerPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    if (!playerPlaylist.hasSameOrder(playlist)) {
                        playerPlaylist.shuffle();
                    }
                } else {
                    playerPlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getPrefs();
        SharedPreferences.Editor editor;
        if (prefs != null) {
            editor = prefs.edit();
            if (editor != null) {
                // Stored under PLAYLIST_MODE as the enum name, which getShuffleMode reads back
                // with valueOf; commit writes synchronously before the toast is shown.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (toastString != null && toastString.length() > 0) {
            showToast(toastString);
        }
    }

    ////////////////////////////////
    // updateShuffleIndicator action //
    ////////////////////////////////

    private void updateShuffleIndicator(final Playlist.ShuffleMode shuffleMode) {
        ImageButton imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (imageButton == null) {
            return;
        }
        // SHUFFLE keeps the current drawable and only switches to the active tint; SEQUENTIAL and
        // any other value reset the shuffle icon with the inactive tint.
        switch (shuffleMode) {
            default: {
                imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            }
            case SHUFFLE: {
                imageButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;
            }
            case SEQUENTIAL: {
                imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /////////////////////////////////
    // updateRepeatIndicator action //
    /////////////////////////////////

    private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView == null) {
            return;
        }
        // ONE_TRACK swaps in the repeat-one icon; ALL_TRACKS keeps the plain repeat icon with the
        // active tint; OFF and any other value use the plain icon with the inactive tint.
        switch (repeatMode) {
            default: {
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            }
            case ONE_TRACK: {
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;
            }
            case OFF: {
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            }
            case ALL_TRACKS: {
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    //////////////////////////
    // setRepeatMode action //
    //////////////////////////

    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String toastString) {
        SharedPreferences prefs;
        SharedPreferences.Editor editor;
        // The mode goes to the service through its setter and into the local playlist field, so
        // both copies agree even when they are different instances.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        prefs = getPrefs();
        if (prefs != null) {
            editor = prefs.edit();
            if (editor != null) {
                // Stored under REPEAT_MODE as the enum name, read back by getRepeatMode.
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastString != null && toastString.length() > 0) {
            showToast(toastString);
        }
    }

    /////////////////////////////////
    // showConfirmDialog action //
    /////////////////////////////////

    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
        // The same listener serves both buttons and tells them apart by its which argument
        // (BUTTON_POSITIVE or BUTTON_NEGATIVE); cancelling the dialog goes to onCancelListener
        // instead.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /////////////////////////
    // updateControls action //
    /////////////////////////

    private void updateControls(final boolean startedPlaying) {
        // Pause is shown only when the caller reports playback and the service holds this
        // playlist, so updateControls(true) for a service busy with another playlist still shows
        // play.
        final boolean playing = startedPlaying && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    //////////////////////
    // differsFromLastBad action //
    /////////////////////////////////

    // True unless the address equals the last one recorded as bad.
    private boolean differsFromLastBad(final String text) {
        // A null address also returns false, so onPrepareDialog shows the item without starting a
        // fetch.
        return text != null && !text.equals(lastBadHtml);
    }

    ////////////////////////////////////////
    // requestWriteSettingsPermission action //
    ////////////////////////////////////////

    private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, final int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        // Opens the system screen for this package's write-settings access; the
                        // result returns to onActivityResult as request 50, which continues with
                        // the storage permission step.
                        final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.velrovan.preikanankiri"));
                        Audio356276.this.startActivityForResult(intent, 50);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE: {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                    default: {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    //////////////////
    // showToast action //
    //////////////////

    private void showToast(final String text) {
        if (text != null) {
            if (text.length() > 0) {
                // The Toast is created on first use with empty text and then reused for every
                // message.
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(text);
                    toast.show();
                }
            }
        }
    }

    /////////////////////////
    // applyThemeColor action //
    /////////////////////////

    private void applyThemeColor(final int playlistActiveColor) {
        TextView trackTitleView;
        TextView currentTimeView;
        TextView totalTimeView;
        ImageView repeatModeIndicator;
        ImageView shuffleModeIndicator;
        // -1 asks for the toolbar theme's text color; any other value is used as given. If the
        // theme attribute resolves to 0 the previous activeColor stays.
        if (playlistActiveColor == -1) {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            this.activeColor = playlistActiveColor;
        }
        // inactiveColor starts equal to activeColor and is replaced by the theme's secondary color
        // for it when a toolbar theme exists.
        inactiveColor = activeColor;
        int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeId), activeColor);
        }
        ImageView playView = (ImageView)findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView)findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(activeColor);
        }
        currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(activeColor);
        }
        ImageView prevView = (ImageView)findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView)findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        // Both indicators start with the inactive tint; updateShuffleIndicator and
        // updateRepeatIndicator switch them to the active tint when a mode is on.
        shuffleModeIndicator = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleModeIndicator != null) {
            shuffleModeIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        repeatModeIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatModeIndicator != null) {
            repeatModeIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(activeColor);
        }
    }

    //////////////////////////////////
    // setRingtoneFromItem action //
    ////////////////////////////////

    private void setRingtoneFromItem(final int trackIndex, final int mode) {
        // "mounted" is the value of Environment.MEDIA_MOUNTED; without mounted external storage
        // the request ends with a toast naming the sound type.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            AudioItem audioItem = null;
            if (playlist == null) {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }
            // An invalid index leaves audioItem null, which ends in the could-not-get-item toast.
            if (playlist.isValidIndex(trackIndex)) {
                audioItem = playlist.getItem(trackIndex);
            }
            if (audioItem != null) {
                // Live streams are refused with a toast; only the ringtone type also needs
                // telephony, so notification and alarm sounds can be set without it.
                if (!audioItem.type.isLiveStream()) {
                    if (!hasTelephony()) {
                        if (mode == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                            return;
                        }
                    }
                    // The work goes to SetRingtoneService with the item, the playlist folder and
                    // the RingtoneManager type; its result comes back through SetRingtoneReceiver.
                    Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                    ringtoneIntent.putExtra("com.velrovan.preikanankiri.SetRingtoneService.AUDIO_ITEM", audioItem);
                    ringtoneIntent.putExtra("com.velrovan.preikanankiri.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    ringtoneIntent.putExtra("com.velrovan.preikanankiri.SetRingtoneService.RINGTONE_TYPE", mode);
                    startService(ringtoneIntent);
                    return;
                }
                Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[]{getTypeLabel(mode)}), Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[]{getTypeLabel(mode)}), Toast.LENGTH_LONG).show();
        }
    }

    //////////////////////
    // setTotalTime action //
    //////////////////////

    private void setTotalTime(final String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /////////////////////
    // playTrack action //
    /////////////////////

    private void playTrack(final int trackIndex) {
        AudioItem audioItem = null;
        Intent intent;
        if (playlist != null) {
            // The index is set on the playlist before it is handed to the service, so the
            // service's copy points at the chosen track.
            playlist.setCurrentIndex(trackIndex);
        }
        // The item is taken from the adapter; when the adapter returns none, or no service is
        // bound yet, nothing is played.
        PlaylistAdapter adapterList = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapterList != null) {
            audioItem = (AudioItem)adapterList.getItem(trackIndex);
        }
        if (audioItem == null) {
            return;
        }
        if (audioService == null) {
            return;
        }
        audioService.setPlaylist(playlist);
        audioService.retryCount = 0;
        audioService.setAutoPlay(false);
        // The play action string and class come from the bound service, and the track index
        // travels as an extra.
        intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.velrovan.preikanankiri.extra.TRACK_INDEX", trackIndex);
        startService(intent);
        trackTitleView = null;
        // If the service is not yet bound, it is bound here and onServiceConnected later updates
        // the seek bar; otherwise the bar is updated at once.
        if (!serviceBound) {
            serviceBinding = true;
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        } else {
            updateSeekBar();
        }
    }

    ////////////////////////
    // setCurrentTime action //
    ////////////////////////

    private void setCurrentTime(final String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    ///////////////////////
    // getEventName action //
    ///////////////////////

    private static String getEventName() {
        // Gives "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    ////////////////////
    // getTypeLabel action //
    ////////////////////

    private String getTypeLabel(int type) {
        int id;
        // Only the three RingtoneManager types used by setRingtoneFromItem have a label; any other
        // value throws IllegalArgumentException.
        switch (type) {
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
            case RingtoneManager.TYPE_RINGTONE: {
                id = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                id = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                id = R.string.alarm_sound;
                break;
            }
        }
        return getString(id);
    }

    ////////////////////////
    // setTrackTitle action //
    ////////////////////////

    private void setTrackTitle(String title) {
        // statusText is updated even when the view is missing, so the text still reaches
        // onSaveInstanceState.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    ///////////////////////////
    // expandPlaylist action //
    ///////////////////////////

    private void expandPlaylist() {
        // A playlist shell with path, source, the stored modes and this class's name as id is
        // registered with the manager before the service starts, and the four resource arrays say
        // where the tracks come from. The result arrives as PLAYLIST_EXPANDED or an ERROR
        // broadcast, both of which stop the spinner started here.
        Intent intent = new Intent("com.velrovan.preikanankiri.Audio356276.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio356276_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Audio356276/playlist_825754_495624_356276";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        Audio356276_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.velrovan.preikanankiri.PlaylistManager.extra.FILES_RES_ID", R.array.Audio356276_track_files);
        intent.putExtra("com.velrovan.preikanankiri.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio356276_track_titles);
        intent.putExtra("com.velrovan.preikanankiri.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio356276_track_descriptions);
        intent.putExtra("com.velrovan.preikanankiri.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio356276_track_types);
        intent.putExtra("com.velrovan.preikanankiri.PlaylistManager.extra.FILENAME", "Audio356276_playlist.json");
        intent.putExtra("com.velrovan.preikanankiri.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshSpin();
    }

    ////////////////////////////
    // startCacheSync action //
    ////////////////////////////

    private void startCacheSync() {
        // Once the cache service is bound and a playlist is there, the list gets
        // the cache service for its rows' cache states, and CacheSyncTask reconciles the cache
        // entries with the files on disk and with the player.
        PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (cacheService != null && cacheBound && playlist != null && playlistAdapter != null) {
            playlistAdapter.setCacheService(cacheService);
            // Only one sync task is kept; a running one is cancelled before its replacement
            // starts, and the new task reads the activity through owner.
            if (cacheSyncTask != null) {
                cacheSyncTask.cancel(true);
            }
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.owner = this;
            cacheSyncTask.execute();
        }
    }

    ////////////////////////
    // refreshList action //
    ////////////////////////

    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        RecyclerView.Adapter adpPlaylist = recyclerView.getAdapter();
        // The adapter is created once with this activity and the row layout; later calls only hand
        // it the current playlist.
        if (adpPlaylist == null) {
            adpPlaylist = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio356276);
            recyclerView.setAdapter(adpPlaylist);
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter)adpPlaylist;
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }
        startCacheSync();
        // The scroll position comes from getPreferences, the activity's private file written by
        // savePlaylistState, not from getPrefs; a missing value scrolls to row 0.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
        if (playlist == null || audioService == null) {
            return;
        }
        if (autoPlayTrack >= 0) {
            boolean thisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            // Autoplay starts only if the service is stopped, or is paused on a different
            // playlist. Anything already playing, including this playlist, is not interrupted. The
            // request is cleared either way, so it never fires later.
            if (audioService.isStopped() || (audioService.isPaused() && !thisPlaylist)) {
                playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
        } else if (shouldAutoPlay) {
            // Same guard as the explicit-track branch, but playback starts at track 0.
            boolean thisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !thisPlaylist)) {
                playTrack(0);
            }
        } else {
            // Neither request is pending, so nothing is cleared.
            return;
        }
        // Reached after either branch, so shouldAutoPlay is cleared even when an explicit track
        // was requested.
        shouldAutoPlay = false;
    }

    //////////////////
    // getPrefs action //
    //////////////////

    private SharedPreferences getPrefs() {
        // One named file holds REPEAT_MODE and PLAYLIST_MODE; the list position lives in the
        // separate getPreferences file.
        String prefsName = "com.velrovan.preikanankiri.AudioActivity";
        return getSharedPreferences(prefsName, MODE_PRIVATE);
    }

    ////////////////////////
    // getRepeatMode action //
    ////////////////////////

    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getPrefs();
        String text;
        Playlist.RepeatMode rm = null;
        if (prefs != null) {
            // Defaults to OFF when nothing is stored. valueOf throws IllegalArgumentException for
            // a stored name that is not a RepeatMode constant, and with prefs present rm is never
            // null, so the fallbacks below run only when getPrefs returns null.
            text = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            rm = Playlist.RepeatMode.valueOf(text);
        }
        if (rm == null) {
            if (playlist != null) {
                rm = playlist.repeatMode;
            } else if (audioService != null) {
                rm = audioService.getRepeatMode();
            } else {
                rm = Playlist.RepeatMode.OFF;
            }
        }
        return rm;
    }

    /////////////////////////
    // getShuffleMode action //
    /////////////////////////

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode sm = null;
        SharedPreferences prefs = getPrefs();
        String text;
        if (prefs != null) {
            // Same scheme as getRepeatMode, defaulting to SEQUENTIAL; the fallback chain runs only
            // when getPrefs returns null.
            text = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            sm = Playlist.ShuffleMode.valueOf(text);
        }
        if (sm == null) {
            if (playlist != null) {
                sm = playlist.shuffleMode;
            } else if (audioService != null) {
                sm = audioService.getShuffleMode();
            } else {
                sm = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return sm;
    }

    ///////////////////////////
    // savePlaylistState action //
    ///////////////////////////

    private void savePlaylistState() {
        if (layoutManager != null) {
            // -1 means no row is fully visible, which is stored as 0.
            int savedListIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (savedListIndex == -1) {
                savedListIndex = 0;
            }
            SharedPreferences prefs;
            SharedPreferences.Editor editor;
            prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", savedListIndex);
                    if (playlist != null) {
                        // Player state and current index are written only when a playlist exists,
                        // in the same commit as the list index.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    ////////////////////////////////////
    // isPlayingThisPlaylist action //
    ////////////////////////////////////

    // See if audioService is playing current playlist.
    private boolean isPlayingThisPlaylist() {
        // The playback state is not looked at; the result depends only on whether isSamePlaylist
        // accepts the service's playlist.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    ////////////////////////////////
    // isCachedFilePresent action //
    ////////////////////////////////

    private boolean isCachedFilePresent(String filePath) {
        // The cache entry's file name is turned into a path by the cache service and checked on
        // disk; a null service or an empty name counts as absent.
        return cacheService != null && filePath != null && filePath.length() > 0 && new File(cacheService.getFilePath(filePath)).exists();
    }

    ////////////////////////////////
    // syncServicePlaylist action //
    ////////////////////////////////

    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepareComparison();
                // When the service playlist matches the activity's playlist, the index is left
                // alone. Otherwise the service must hold the same playlist as newPlaylist, or the
                // method returns without handing anything over and the service keeps its other
                // playlist.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Update current index.
                    int index = servicePlaylist.getCurrentIndex();
                    // The service playlist's own index is trusted only when it points at the item
                    // the service is actually playing. Otherwise the current item is looked up in
                    // the new list, first as an item and then by uri. Nothing found leaves -1.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1, or one outside newPlaylist, leaves newPlaylist's own index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied so the new playlist's playerState matches
                // the player.
                newPlaylist.playerState = audioService.getState();
            }
            // Also reached when the service had no playlist, in which case newPlaylist is handed
            // over as it is.
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    ////////////////////////////////
    // Time blink helpers //
    ////////////////////////////////

    private void stopTimeBlink() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            // The label is forced visible because stopping mid-blink could leave it hidden.
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startTimeBlink() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Used on Stopped to put the seek bar at 0 and the time label at 0:00.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Redraws both indicators from the stored modes rather than from the playlist fields.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    ////////////////////////////////
    // canWriteSettings action //
    ////////////////////////////////

    /**
     * Returns whether the app may modify system settings; below API 23 this is always allowed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    //////////////////////////
    // hasTelephony action //
    //////////////////////////

    private boolean hasTelephony() {
        TelephonyManager telMgr = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as telephony present; only an explicit
        // PHONE_TYPE_NONE, as on a device without a radio, returns false.
        if (telMgr == null || telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            return true;
        }
        return false;
    }

    ///////////////////////////
    // startRefreshSpin action //
    ///////////////////////////

    private void startRefreshSpin() {
        boolean prog = true;
        // Before the options menu exists there is no item to expand, so progressWhenReady records
        // the request and onCreateOptionsMenu starts the spinner later.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            prog = false;
        }
        progressWhenReady = prog;
    }

    //////////////////////////
    // stopRefreshSpin action //
    //////////////////////////

    private void stopRefreshSpin() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // Clearing progressWhenReady keeps a later onCreateOptionsMenu from restarting the
        // spinner.
        progressWhenReady = false;
    }

    /////////////////////////
    // updateSeekBar action //
    /////////////////////////

    private void updateSeekBar() {
        int trackLength;
        int trackPosition;
        String timeTotal;
        String timeCurrent;
        // Looked up on every call because onStop nulls seekBar.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }
        // The bar is disabled when the service is missing or holds another playlist, so the user
        // cannot seek a track from a different list.
        if (audioService == null || !isPlayingThisPlaylist()) {
            seekBar.setEnabled(false);
            return;
        }
        seekBar.setEnabled(true);
        if (audioService.hasTrack()) {
            // The bar's range is the track duration, so progress values are positions in the units
            // the service reports.
            seekBar.setMax(audioService.getDuration());
            if (trackTitleView == null) {
                setTrackTitle(audioService.getNowPlayingText());
            }
            trackPosition = audioService.getPosition();
            if (trackPosition != -1) {
                seekBar.setProgress(trackPosition);
                timeCurrent = TimeFormatter.format(trackPosition);
            } else {
                seekBar.setProgress(0);
                timeCurrent = "0:00";
            }
            setCurrentTime(timeCurrent);
            trackLength = audioService.getDuration();
            // A duration of -1 is unknown and shows 0:00.
            if (trackLength != -1) {
                timeTotal = TimeFormatter.format(trackLength);
            } else {
                timeTotal = "0:00";
            }
            setTotalTime(timeTotal);
            // Starts the once-a-second progress loop, which ends by itself when playback stops.
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressRunnable, 1000);
            }
        } else {
            seekBar.setProgress(0);
        }
        // A new listener is set on each call. Only user drags seek, and only while the service
        // holds this playlist; setProgress calls from the poll loop pass fromUser false and are
        // ignored.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public final void onProgressChanged(SeekBar seekBar, final int progress, final boolean fromUser) {
                if (!fromUser || audioService == null) {
                    return;
                }
                if (isPlayingThisPlaylist()) {
                    audioService.seekTo(progress);
                }
                setCurrentTime(TimeFormatter.format(progress));
            }

            @Override
            public final void onStartTrackingTouch(SeekBar seekBar) {}

            @Override
            public final void onStopTrackingTouch(SeekBar seekBar) {}
        });
        // The play or pause button follows the service's current playing flag.
        updateControls(audioService.isPlaying());
    }

    /////////////////////////
    // savePlaylist action //
    /////////////////////////

    private void savePlaylist() {
        Intent intent = new Intent("com.velrovan.preikanankiri.Audio356276.PlaylistManager.action.SAVE", null, this, Audio356276_PlaylistManager.class);
        intent.putExtra("com.velrovan.preikanankiri.PlaylistManager.extra.FILENAME", "Audio356276_playlist.json");
        // The playlist to save is handed over through the manager's static slot before the service
        // starts; the reply comes as PLAYLIST_SAVED.
        Audio356276_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /////////////////////////////////
    // ItemClickListener callback //
    /////////////////////////////////

    @Override
    public final void onItemClick(final int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /////////////////////////////////////
    // ContextMenuListener callback //
    /////////////////////////////////////

    @Override
    public final void onCreateContextMenu(ContextMenu menu, final int position) {
        AudioItem context;
        // Entries are added only for a valid index. The group id selects the action in
        // onContextItemSelected and the item id carries the row position.
        if (playlist != null && playlist.isValidIndex(position)) {
            context = playlist.getItem(position);
            if (context != null) {
                menu.setHeaderTitle(context.title);
                // Track info (group 6) is offered only when the row has an item; the ringtone
                // entry also needs telephony.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (showRingtoneMenu) {
                if (hasTelephony()) {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
            }
            if (showNotificationMenu) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmMenu) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (showShareMenu) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    ///////////////////////////////
    // isParentReachable action //
    ///////////////////////////////

    @Override
    protected boolean isParentReachable() {
        return appearanceHelper.isReachable(this, "material");
    }

    //////////////////////////
    // getParentClassNamesArray action //
    //////////////////////////

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    ////////////////////////////////////
    // getActivityTypeForAnalytics action //
    ////////////////////////////////////

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    ///////////////////////////////
    // isDetailActivity action //
    ///////////////////////////////

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    //////////////////////////////////
    // isToolbarEnabled action //
    //////////////////////////////////

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    ///////////////////////////////////////
    // getHandleCustomWindowColor action //
    ///////////////////////////////////////

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    //////////////////////////////
    // onActivityResult action //
    //////////////////////////////

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // 50 is the request code used by requestWriteSettingsPermission. With the permission now
        // granted and a request pending, the flow continues with the storage step; without it the
        // pending request is dropped. super runs in every case.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestStoragePermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /////////////////////////////
    // onBackPressed action //
    /////////////////////////////

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    ////////////////////////////
    // onClick implementation //
    ////////////////////////////

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        final int id = view.getId();
        // Play hands the activity's playlist to the service and resumes at its current index, or 0
        // without a playlist; without a service reference it does nothing.
        if (id == R.id.play) {
            if (audioService == null) {
                return;
            }
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.velrovan.preikanankiri.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
            intent.putExtra("com.velrovan.preikanankiri.extra.PLAYER_TYPE", 0);
            startService(intent);
            getEventName();
            getActivityTitleForAnalytics();
        } else if (id == R.id.pause) {
            if (audioService == null) {
                return;
            }
            // Pause and stop are sent to the service whichever playlist it is playing.
            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        } else if (id == R.id.stop) {
            if (audioService == null) {
                return;
            }
            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        } else if (id == R.id.prev) {
            // Previous and next go through the service only when it holds this playlist; otherwise
            // only the local cursor moves and the list is redrawn, without starting playback.
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                return;
            }
            if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                return;
            }
            if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }
        } else if (id == R.id.indicator_shuffle) {
            // Toggle: SEQUENTIAL becomes SHUFFLE and anything else becomes SEQUENTIAL, each with
            // its own toast.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
            switch (getRepeatMode()) {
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

    ///////////////////////////////////
    // onContextItemSelected action //
    ///////////////////////////////////

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent = null;
        // onCreateContextMenu puts the row position in the item id, so -1 carries no position and
        // goes to the superclass.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        AudioItem audioItem;
        int groupId = item.getGroupId();
        // Group 6 remembers the item and shows the progress dialog; onPrepareDialog(3) then picks
        // the fetcher and starts it.
        if (groupId == 6) {
            if (playlist != null) {
                audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    audioItem.type.isLiveStream();
                    pendingTrackInfoItem = audioItem;
                    showDialog(3);
                }
            }
            return true;
        }
        switch (groupId) {
            // Groups 1 to 3 first need write-settings access; when it is already held the storage
            // permission step runs at once, otherwise the settings screen is requested and
            // onActivityResult resumes the flow.
            case 1: {
                if (showRingtoneMenu) {
                    if (canWriteSettings()) {
                        requestStoragePermission(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;
            }
            case 2: {
                if (showNotificationMenu) {
                    if (canWriteSettings()) {
                        requestStoragePermission(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;
            }
            case 3: {
                if (showAlarmMenu) {
                    if (canWriteSettings()) {
                        requestStoragePermission(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;
            }
            // Shares the formatted item line through an ACTION_SEND intent with plain text; an
            // empty line falls back to the app name text.
            case 4: {
                if (showShareMenu) {
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String shareText = formatItemTitle(audioItem);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, AppSettings.getAppName(this, appNameId));
                            }
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
                break;
            }
            case 11: {
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Fresh request codes from IdGenerator keep the PendingIntents distinct,
                        // since PendingIntents with equal intents and the same code are otherwise
                        // reused.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        // This intent is handed to the cache service as its autoplay intent and
                        // carries the index, player type, playlist id, the manager's action
                        // prefix, the title when present, and a nested PendingIntent that loads
                        // the saved playlist.
                        Intent playIntent = new Intent("com.velrovan.preikanankiri.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.velrovan.preikanankiri.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.velrovan.preikanankiri.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.velrovan.preikanankiri.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.velrovan.preikanankiri.extra.PLAYLIST_MANAGER_PREFIX", Audio356276_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.velrovan.preikanankiri.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio356276_PlaylistManager.createLoadIntent(this, "Audio356276_playlist.json");
                        playIntent.putExtra("com.velrovan.preikanankiri.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playPendingIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // A bound cache service is called directly; otherwise the same request is
                        // sent as a DOWNLOAD intent with autoplay set.
                        if (cacheService != null) {
                            cacheService.startDownload(audioItem.uri, false, true, playPendingIntent);
                        } else {
                            intent = new Intent("com.velrovan.preikanankiri.AudioCache.action.DOWNLOAD", null, Audio356276.this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.velrovan.preikanankiri.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.velrovan.preikanankiri.extra.AUTOPLAY", true);
                            intent.putExtra("com.velrovan.preikanankiri.extra.AUTOPLAY_INTENT", playPendingIntent);
                            startService(intent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                return true;
            }
            case 12: {
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Download without autoplay; as in group 11, live streams and items that
                        // are not downloadable are ignored.
                        if (cacheService != null) {
                            cacheService.download(audioItem.uri);
                            return true;
                        }
                        intent = new Intent("com.velrovan.preikanankiri.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.velrovan.preikanankiri.extra.FROM_URI", audioItem.uri);
                        intent.putExtra("com.velrovan.preikanankiri.extra.AUTOPLAY", false);
                        startService(intent);
                        return true;
                    }
                }
                return true;
            }
            case 13: {
                if (playlist != null && cacheService != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                return true;
            }
            case 14:
            case 15: {
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            }
            // Pause, and stop in group 17, act only when the row is the current track of the
            // playlist the service holds; other rows are ignored but still report handled.
            case 16: {
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                return true;
            }
            case 17: {
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                return true;
            }
            // Restart: on the current track of this playlist the player seeks to 0 and the saved
            // cache progress is reset; on any other row only the saved progress is reset, which
            // needs the cache service. The list is redrawn when either happened.
            case 18: {
                if (audioService != null && playlist != null) {
                    boolean done = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(position), 0);
                        }
                        done = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(position), 0);
                        done = true;
                    }
                    if (done) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                return true;
            }
            case 19: {
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        // Deletes the cached copy directly or, without a bound cache service,
                        // through a DELETE intent.
                        if (cacheService != null) {
                            cacheService.deleteCached(audioItem.uri);
                            return true;
                        }
                        intent = new Intent("com.velrovan.preikanankiri.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.velrovan.preikanankiri.extra.FROM_URI", audioItem.uri);
                        startService(intent);
                        return true;
                    }
                }
                return true;
            }
            default: {
                return super.onContextItemSelected(item);
            }
        }
        return true;
    }

    //////////////////////////
    // onCreate implementation //
    //////////////////////////

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Intent intent;
        boolean showingNowPlaying = false;
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        ViewStub stub;
        setToolbarTitle(R.string.Audio356276_activity_title);
        // The control bar layout is inflated into the stub; View.NO_ID keeps the inflated root's
        // own id.
        stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Listeners are attached only to the buttons the layout has; this activity's onClick
        // dispatches on the view id.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prev = (ImageButton)findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }
        ImageButton next = (ImageButton)findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }
        ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }
        ImageButton repeat = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }
        // The layout must contain R.id.recycler; unlike the buttons, it is used without a null
        // check.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appNameId == -1) {
            appNameId = AppSettings.getAppNameId(this);
        }
        // Restores dialog contents, the last failing stream, a pending info fetch, the title text
        // and the menu flags saved by onSaveInstanceState under the same keys.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch that was pending at recreation counts like an open dialog, so the playlist
            // load below uses a max age of 0.
            if (pendingTrackInfoItem != null) {
                showingNowPlaying = true;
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
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        boolean fromNotification = false;
        intent = getIntent();
        if (intent != null) {
            // -1 when the extra is missing.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // A recreated activity, with saved state present, never autoplays.
        shouldAutoPlay = savedInstanceState == null && !fromNotification;
        // When the manager is idle, an expandable playlist is loaded with max age 0 if a track
        // info dialog was open or pending and 24 hours otherwise; a plain one is built from the
        // resource arrays at once and shown through refreshList.
        if (!Audio356276_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio356276_track_types, R.array.Audio356276_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                startPlaylistLoad(showingTrackInfo || showingNowPlaying ? 0L : 86400000L); // 24 hours
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Audio356276/playlist_825754_495624_356276";
                builder = builder.loadFromResources(this, R.array.Audio356276_track_files, R.array.Audio356276_track_titles, R.array.Audio356276_track_descriptions, R.array.Audio356276_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.id = getClass().getName();
                playlist = builder.build();
                refreshList();
            }
        } else {
            // The manager is busy; on a fresh start the flags are recomputed, and during an
            // expansion the spinner is requested so it shows once the menu exists.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio356276_track_types, R.array.Audio356276_track_files);
                needRefresh = playlistExpandable;
            }
            if (Audio356276_PlaylistManager.isExpanding(this)) {
                startRefreshSpin();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // Rotation of the default display at creation, kept in lastDisplayRotation.
        Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastDisplayRotation = display.getRotation();
        }
        // -1 takes colors from the toolbar theme until onToolbarSwatchReady supplies a body text
        // color.
        applyThemeColor(-1);
    }

    //////////////////////////
    // onCreateDialog action //
    //////////////////////////

    @Override
    protected Dialog onCreateDialog(final int requestCode) {
        // Dialog 2 is the track info view and dialog 3 the progress dialog shown while info is
        // fetched. Each is created once until removeDialog discards it, and onPrepareDialog runs
        // before every show and fills its contents.
        switch (requestCode) {
            case 2: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        // Closing the dialog either way clears showingTrackInfo, so it is no
                        // longer saved as open.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
            }
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancelling stops the running fetch and removes the dialog so the next
                        // request builds a fresh one; with no task running, nothing happens.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
        }
        return super.onCreateDialog(requestCode);
    }

    /////////////////////////////
    // onCreateOptionsMenu action //
    /////////////////////////////

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        MenuItem shareMenuItem = null;
        // With showShareAction the share item is always shown as an action with the share icon;
        // otherwise it is removed.
        if (showShareAction) {
            shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only when needRefresh is set, and a spinner requested before
        // the menu existed starts now.
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshSpin();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /////////////////////////////
    // onDelayedAdLoad action //
    /////////////////////////////

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Reloads the content ad into contentAdLayout, as onCreate does.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    //////////////////////////
    // onDestroy implementation //
    //////////////////////////

    @Override
    protected void onDestroy() {
        // A running info task is cancelled and the service reference dropped as the activity ends.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    ///////////////////////////////////
    // onOptionsItemSelected action //
    ///////////////////////////////////

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        AudioItem audioItem;
        boolean handled;
        Intent intent;
        // Handle item selection
        handled = true;
        switch (item.getItemId()) {
            case R.id.refresh:
                // The list position is saved before expanding so refreshList can scroll back to it
                // after PLAYLIST_EXPANDED.
                savePlaylistState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.goto_current_track:
                // Only shows the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.repeat_mode_off:
                // Repeat entries need a playlist; without one handled becomes false and the
                // superclass gets the item.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    break;
                }
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                // The mode is applied, and handled stays false, so super.onOptionsItemSelected
                // also receives the item.
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.share:
                String shareText = "";
                // With a track in the service its now playing text is used; otherwise the
                // playlist's current item is formatted as in the context menu share. An empty
                // result falls back to the app name text.
                if (audioService != null && audioService.hasTrack()) {
                    String playerTitle = audioService.getNowPlayingText();
                    // The service title is used only when it is not the no_track placeholder. The
                    // uri of a remote current item (hasUri) is appended after a space.
                    if (playerTitle != null && playerTitle.length() > 0 && !playerTitle.equals(getString(R.string.no_track))) {
                        String message = getString(R.string.listening_to, playerTitle);
                        shareText = message;
                    }
                    audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasUri()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = formatItemTitle(playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppSettings.getAppName(this, appNameId));
                }
                intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(intent);
                break;
            case R.id.stop:
                if (audioService != null) {
                    // Stops the service whichever playlist it is playing.
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            default:
                handled = false;
                break;
        }
        if (!handled) {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /////////////////////////////
    // onPause implementation //
    /////////////////////////////

    @Override
    protected void onPause() {
        super.onPause();
        // The list position and playlist state are saved on every pause so refreshList can restore
        // the scroll position later.
        savePlaylistState();
        resumedFlag = false;
    }

    //////////////////////////////
    // onPrepareDialog action //
    //////////////////////////////

    @Override
    protected void onPrepareDialog(final int id, Dialog dialog) {
        boolean showGroup = false;
        super.onPrepareDialog(id, dialog);
        AudioItem audioItem;
        if (id == 2) {
            // Each group of heading, line and text views is shown only when its value is non-empty
            // and set to GONE otherwise; an empty title shows track_has_no_title.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    String title;
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        title = trackInfoTitle;
                    } else {
                        title = getString(R.string.track_has_no_title);
                    }
                    titleText.setText(title);
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                String artist = trackInfoArtist;
                if (artist != null) {
                    if (artist.length() > 0) {
                        showGroup = true;
                    }
                }
                if (showGroup) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(artist);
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
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                showGroup = false;
                String album = trackInfoAlbum;
                if (album != null) {
                    if (album.length() > 0) {
                        showGroup = true;
                    }
                }
                if (showGroup) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(album);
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
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                showGroup = false;
                String year = trackInfoYear;
                if (year != null) {
                    if (year.length() > 0) {
                        showGroup = true;
                    }
                }
                if (showGroup) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(year);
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
                TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                showGroup = false;
                String shoutcast = trackInfoShoutcast;
                if (shoutcast != null) {
                    if (shoutcast.length() > 0) {
                        showGroup = true;
                    }
                }
                if (showGroup) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(shoutcast);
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
                TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                showGroup = false;
                String description = trackInfoDescription;
                if (description != null) {
                    if (description.length() > 0) {
                        showGroup = true;
                    }
                }
                if (showGroup) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(description);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The saved scroll offset is applied in a posted runnable so it runs after
                        // the dialog has laid out the new description.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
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
        } else {
            // Dialog 3 starts the fetch for pendingTrackInfoItem: live streams use StreamInfoTask
            // unless their address last failed, assets use AssetInfoTask on an opened file
            // descriptor, and other items use FileInfoTask on the uri. Every path ends by removing
            // dialog 3 and showing dialog 2 or an error toast.
            if (id == 3) {
                audioItem = pendingTrackInfoItem;
                if (audioItem != null) {
                    final AudioItem trackItem = audioItem;
                    if (audioItem.type.isLiveStream()) {
                        // A stream that failed last time is not fetched again; its dialog shows
                        // only the item title and description.
                        if (differsFromLastBad(audioItem.uri)) {
                            pendingTrackInfoItem = audioItem;
                            StreamInfoTask.Callback onInfoListener = new StreamInfoTask.Callback() {
                                @Override
                                public final void onMetadata(final StreamMetadata loadResult) {
                                    lastBadHtml = null;
                                    showTrackInfoDialog(trackItem, loadResult);
                                }

                                @Override
                                public final void failed(final String url) {
                                    // The failing address is recorded, and the dialog still opens
                                    // with empty metadata.
                                    lastBadHtml = url;
                                    showTrackInfoDialog(trackItem, StreamMetadata.empty());
                                }
                            };
                            StreamInfoTask streamInfoTask = new StreamInfoTask(onInfoListener);
                            trackInfoTask = streamInfoTask;
                            streamInfoTask.execute(new String[] {audioItem.uri});
                            return;
                        }
                        showTrackInfoDialog(audioItem, StreamMetadata.empty());
                        return;
                    }
                    pendingTrackInfoItem = audioItem;
                    InfoCallback onMetadataListener = new InfoCallback() {
                        @Override
                        public final void onTrackInfo(final TrackInfo metaData) {
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        trackInfoTask = null;
                                        pendingTrackInfoItem = null;
                                        removeDialog(3);
                                        // A null result from the task shows an error toast instead
                                        // of the dialog.
                                        if (metaData == null) {
                                            Toast.makeText(Audio356276.this, R.string.error_unable_to_get_track_info, Toast.LENGTH_LONG).show();
                                            return;
                                        }
                                        lastBadHtml = null;
                                        trackInfoTitle = trackItem.title;
                                        trackInfoShoutcast = "";
                                        String artist = metaData.artist;
                                        trackInfoArtist = artist != null ? artist : "";
                                        String album = metaData.album;
                                        trackInfoAlbum = album != null ? album : "";
                                        String year = metaData.year;
                                        trackInfoYear = year != null ? year : "";
                                        trackInfoDescription = trackItem.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    };
                    // Asset paths are opened through AssetManager.openFd; if it throws IOException
                    // the dialog opens with the title and description only.
                    if (audioItem.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(onMetadataListener);
                        trackInfoTask = assetInfoTask;
                        try {
                            String fileUrl = audioItem.uri;
                            // A non-empty playlist folder is prefixed to the asset path, so folder
                            // "music" with uri "a.mp3" opens "music/a.mp3".
                            String folder = playlist != null ? playlist.folder : null;
                            if (!(folder == null || "".equals(folder))) {
                                fileUrl = folder + "/" + fileUrl;
                            }

                            AssetFileDescriptor afd = getAssets().openFd(fileUrl);
                            assetInfoTask.execute(new AssetFileDescriptor[] {afd});
                            return;
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(3);
                                        trackInfoScrollY = 0;
                                        trackInfoTitle = trackItem.title;
                                        trackInfoArtist = "";
                                        trackInfoAlbum = "";
                                        trackInfoYear = "";
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = trackItem.description;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                            return;
                        }
                    }
                    FileInfoTask fileInfoTask = new FileInfoTask(onMetadataListener);
                    trackInfoTask = fileInfoTask;
                    fileInfoTask.execute(new String[] {audioItem.uri});
                    return;
                }
                // No pending item: the progress dialog is removed and an error toast is shown.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(3);
                            Toast.makeText(Audio356276.this, R.string.error_unable_to_get_track_info, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }
    }

    ////////////////////////////////////
    // onPrepareOptionsMenu action //
    ////////////////////////////////////

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Report current settings.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        // Checks the shuffle and repeat submenu entries matching the stored modes, so the marks
        // follow getShuffleMode and getRepeatMode each time the menu opens.
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                item = subMenu
                        .findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                int resId = R.id.repeat_mode_off;
                switch (getRepeatMode()) {
                    case ONE_TRACK:
                        resId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        resId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                item = subMenu.findItem(resId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    //////////////////////////////////////
    // onRequestPermissionsResult action //
    //////////////////////////////////////

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // The pending index is used because the permission callback carries only the code;
                // a denied permission does nothing, and the pending state is cleared afterwards in
                // every case.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    //////////////////////////
    // onRestart implementation //
    //////////////////////////

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed on return: an EXPANDED status expands again, a
        // SAVED status reloads with the 24-hour max age, and any other status does nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio356276_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
            }
        }
    }

    //////////////////////////////////////
    // onRestoreInstanceState implementation //
    //////////////////////////////////////

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    ///////////////////////////
    // onResume implementation //
    ///////////////////////////

    @Override
    protected void onResume() {
        super.onResume();
    }

    /////////////////////////////////////////////
    // onRetainCustomNonConfigurationInstance action //
    /////////////////////////////////////////////

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set when the platform asks for non-configuration state; onPause clears it again.
        resumedFlag = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    //////////////////////////////////
    // onSaveInstanceState action //
    //////////////////////////////////

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The pending fetch item is saved only when present, so onCreate's null check tells
        // whether a fetch was interrupted.
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is saved only while the dialog is open; onCreate defaults it to 0.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    ///////////////////////
    // onStart implementation //
    ///////////////////////

    @Override
    protected void onStart() {
        super.onStart();
        // Player type is read again on each start.
        playerType = PodcastPreferences.getPlayerType(this);
        // Binds with the START action, and onServiceConnected completes the setup; serviceBinding
        // stops a second bind while the connection is still pending.
        if (!serviceBound && !serviceBinding) {
            Intent serviceIntent;
            serviceBinding = true;
            serviceIntent = new Intent("com.velrovan.preikanankiri.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.velrovan.preikanankiri.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound beside the audio service.
        if (!cacheBound) {
            // bindService's return value says whether the bind request succeeded, so cacheBound is
            // true from here even before onServiceConnected.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        IntentFilter filter;
        if (audioServiceReceiver == null) {
            // The player receiver listens for state, now playing text, position, track changes and
            // errors; AudioServiceReceiver then filters them to this playlist.
            filter = new IntentFilter("com.velrovan.preikanankiri.broadcast.STATE_CHANGED");
            filter.addAction("com.velrovan.preikanankiri.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.velrovan.preikanankiri.broadcast.POSITION_CHANGED");
            filter.addAction("com.velrovan.preikanankiri.broadcast.TRACK_CHANGED");
            filter.addAction("com.velrovan.preikanankiri.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            filter = new IntentFilter("com.velrovan.preikanankiri.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.velrovan.preikanankiri.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            filter = new IntentFilter("com.velrovan.preikanankiri.Audio356276.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.velrovan.preikanankiri.Audio356276.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.velrovan.preikanankiri.Audio356276.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.velrovan.preikanankiri.Audio356276.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.velrovan.preikanankiri.Audio356276.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // Refreshes the bar from the service if it is already bound; otherwise the bar stays
        // disabled until the connection calls updateSeekBar.
        updateSeekBar();
    }

    //////////////////////
    // onStop implementation //
    //////////////////////

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is saved when the activity stops, unless the manager is already
        // saving or expanding.
        if (playlistExpandable && !Audio356276_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // The sync task is cancelled before the cache service it reads from is unbound.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding happens once a bind was made, connected or not. serviceBinding is reset here
        // together with serviceBound.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Views are dropped so the next start looks them up again, and the spinner is stopped.
        trackTitleView = null;
        seekBar = null;
        stopRefreshSpin();
    }
    ////////////////////////////////
    // onToolbarSwatchReady action //
    ////////////////////////////////

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int bodyTextColor) {
        // -1 means no background color, leaving the control bar's background unchanged; the body
        // text color goes to applyThemeColor, where -1 falls back to the toolbar theme.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColor(bodyTextColor);
    }

    /////////////////////////////
    // onUserLeaveHint action //
    /////////////////////////////

    @Override
    protected void onUserLeaveHint()
    {
        // Intentionally does nothing.
    }
    ///////////////////////////
    // setContentView action //
    ///////////////////////////

    @Override
    protected void setContentView() {
        // Sets audio_main, the layout whose views onCreate looks up.
        setContentView(R.layout.audio_main);
    }

    ////////////////////////////////////////
    // PlaylistManagerReceiver class //
    ///////////////////////////////////////

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Handles the manager's results in the order loaded, not loaded, expanded, saved and
            // error.
            String action = intent.getAction();
            if ("com.velrovan.preikanankiri.Audio356276.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean isPlaying = true;
                // isPlaying is computed before playlist is replaced. It is false without a service
                // or when the service holds a different playlist, and true when the service holds
                // the old playlist or none, for example a freshly started service with a null
                // playlist.
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    isPlaying = false;
                }
                Playlist.RepeatMode rm = getRepeatMode();
                Playlist.ShuffleMode sm = getShuffleMode();
                Playlist loaded = Audio356276_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    // The stored repeat and shuffle modes override whatever the loaded playlist
                    // carried.
                    playlist.repeatMode = rm;
                    playlist.shuffleMode = sm;
                    // The service copy is reconciled before the list is rebuilt, so refreshList's
                    // autoplay check sees the updated service playlist; the merged playlist is
                    // then saved.
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIndicators();
                    savePlaylist();
                    // When the service was on the old playlist or had none, it gets the loaded
                    // instance directly.
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    updateSeekBar();
                    // A paused track of this playlist resumes the blinking time after the reload.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startTimeBlink();
                    }
                }
                return;
            }
            if ("com.velrovan.preikanankiri.Audio356276.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A not-loaded result starts an expansion instead; its outcome arrives as
                // PLAYLIST_EXPANDED or ERROR.
                expandPlaylist();
                return;
            }
            if ("com.velrovan.preikanankiri.Audio356276.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as a load, except that nothing is saved here, since expandPlaylist
                // asked the manager to save after expanding, and the spinner stops.
                boolean isPlaying = true;
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    isPlaying = false;
                }
                Playlist.RepeatMode rm = getRepeatMode();
                Playlist.ShuffleMode sm = getShuffleMode();
                Playlist expanded = Audio356276_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = rm;
                    playlist.shuffleMode = sm;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIndicators();
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                stopRefreshSpin();
                return;
            }
            if ("com.velrovan.preikanankiri.Audio356276.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                return;
            }
            if ("com.velrovan.preikanankiri.Audio356276.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.velrovan.preikanankiri.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // The status extra is an enum name; only ERROR_EXPANDING changes anything, by
                    // stopping the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshSpin();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    ///////////////////////////////////////
    // SetRingtoneReceiver class //
    //////////////////////////////////////

    public class SetRingtoneReceiver extends BroadcastReceiver {

        public SetRingtoneReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Neither result is reported to the user.
            if (!"com.velrovan.preikanankiri.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.velrovan.preikanankiri.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    ////////////////////////////////////////
    // AudioCacheServiceReceiver class //
    ///////////////////////////////////////

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    ////////////////////////////////////
    // AudioServiceReceiver class //
    ////////////////////////////////////

    public class AudioServiceReceiver extends BroadcastReceiver {

        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored unless the service holds this playlist, so another playlist's
            // playback never changes this screen.
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.velrovan.preikanankiri.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.velrovan.preikanankiri.extra.STATE");
                intent.getIntExtra("com.velrovan.preikanankiri.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(stateString)) {
                    // Preparing shows the new title and the pause button and resets the bar and
                    // time label to zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updateControls(true);
                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // Stopped resets progress and shows play; a real title is blanked, while a
                    // title that already reads no_track stays.
                    case Stopped:
                        resetProgress();
                        updateControls(false);
                        stopTimeBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Playing refreshes the whole bar, which also restarts the progress loop.
                    case Playing:
                        updateSeekBar();
                        updateControls(true);
                        stopTimeBlink();
                        break;
                    case Paused:
                        updateControls(false);
                        startTimeBlink();
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after every state change.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.velrovan.preikanankiri.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position extra defaults to 0.
                    int offset = intent.getIntExtra("com.velrovan.preikanankiri.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(offset);
                    setCurrentTime(TimeFormatter.format(offset));
                }
                return;
            }
            if ("com.velrovan.preikanankiri.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String message = intent.getStringExtra("com.velrovan.preikanankiri.extra.NOW_PLAYING_TEXT");
                // An empty or missing text shows no_track; a non-empty text while the service is
                // stopped and a real title is shown becomes empty, so a stopped player does not
                // bring a title back.
                if (message != null && message.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        message = "";
                    }
                } else {
                    message = getString(R.string.no_track);
                }
                setTrackTitle(message);
                return;
            }
            if ("com.velrovan.preikanankiri.broadcast.TRACK_CHANGED".equals(action)) {
                return;
            }
            if ("com.velrovan.preikanankiri.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.velrovan.preikanankiri.extra.ERROR_MESSAGE");
                if (message != null) {
                    // Errors are shown in the title line, and statusText keeps them for saving.
                    setTrackTitle(message);
                }
            }
        }
    }

    ///////////////////////////
    // CacheSyncTask class //
    ///////////////////////////

    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
        /**
         * Set before execute; the task reads the activity's playlist, services and list through
         * it.
         */
        Audio356276 owner;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            // The list is redrawn only when the task changed at least one entry and was not
            // cancelled.
            boolean syncing = ((Boolean)result).booleanValue();
            if (!isCancelled() && syncing && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            boolean wifi;
            int index;
            String url;
            CacheItem cacheItem;
            boolean syncing = false;
            if (owner.playlist == null || owner.cacheService == null) {
                if (owner.playlist != null) {
                    AudioCacheService audioCacheService = owner.cacheService;
                }
            } else {
                // wifi says whether the cache is enabled and online whether downloads are allowed;
                // both are read once for the whole pass.
                wifi = NetworkUtils.isCacheEnabled();
                boolean online = NetworkUtils.isDownloadAllowed();
                if (owner.audioService != null) {
                    boolean isSame = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    // When the service holds another playlist, AudioItem.empty() is used as the
                    // current item for the isSameAs checks.
                    AudioItem current = isSame ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int playlistSize = owner.playlist.size();
                    // isCancelled is checked for each item, so a cancel from onStop or
                    // startCacheSync ends the pass early.
                    for (index = 0; index < playlistSize && !isCancelled(); index++) {
                        AudioItem item = owner.playlist.getItem(index);
                        if (item != null) {
                            url = item.uri;
                            boolean isCurrent = item.isSameAs(current);
                            if (owner.cacheService.hasEntry(url)) {
                                cacheItem = owner.cacheService.getCacheItem(url);
                                if (cacheItem.completed) {
                                    // A completed entry is kept completed only while the cache
                                    // is enabled and its file exists. Otherwise it is marked
                                    // incomplete.
                                    if (!(wifi && owner.isCachedFilePresent(cacheItem.fileName))) {
                                        owner.cacheService.setCompleted(url, false);
                                        syncing = true;
                                    }
                                } else {
                                    // A DOWNLOADED entry that is not yet completed becomes
                                    // completed if the cache is enabled and its file exists. Otherwise it is
                                    // reset to NONE, and the list is redrawn in both cases.
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        if (wifi && owner.isCachedFilePresent(cacheItem.fileName)) {
                                            owner.cacheService.setCompleted(url, true);
                                        } else {
                                            owner.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                        }
                                        syncing = true;
                                    }
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // QUEUED entries resume downloading only when downloading is
                                // allowed. Live streams and items that are not downloadable are
                                // never downloaded.
                                if (online && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        owner.cacheService.download(item.uri);
                                    }
                                } else {
                                    // A row left in PLAYING or STREAMING that is not the current
                                    // track of this playlist is set back to STOPPED.
                                    if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                        if (!isSame || !isCurrent) {
                                            owner.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                            syncing = true;
                                        }
                                    }
                                }
                            }
                            // Sync playing states.
                            if (isCurrent) {
                                if (isSame) {
                                    boolean streaming = owner.audioService.isPlaying();
                                    if (streaming) {
                                        streaming = owner.audioService.isStreaming();
                                        if (streaming) {
                                            owner.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                            syncing = true;
                                        } else {
                                            owner.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                            syncing = true;
                                        }
                                    } else {
                                        boolean paused = owner.audioService.isPaused();
                                        if (paused) {
                                            owner.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                            syncing = true;
                                        }
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound audio service only completion is reconciled; queued
                    // downloads are not resumed and playing states are not touched.
                    int playlistSize = owner.playlist.size();
                    for (index = 0; index < playlistSize && !isCancelled(); index++) {
                        AudioItem item = owner.playlist.getItem(index);
                        if (item != null) {
                            url = item.uri;
                            if (owner.cacheService.hasEntry(url)) {
                                cacheItem = owner.cacheService.getCacheItem(url);
                                if (cacheItem.completed) {
                                    if (!(wifi && owner.isCachedFilePresent(cacheItem.fileName))) {
                                        owner.cacheService.setCompleted(url, false);
                                        syncing = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        if (wifi && owner.isCachedFilePresent(cacheItem.fileName)) {
                                            owner.cacheService.setCompleted(url, true);
                                        } else {
                                            owner.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                        }
                                        syncing = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // true tells onPostExecute that at least one entry changed.
            return new Boolean(syncing);
        }
    }
}
