/*
 * Shows one section's audio playlist in a RecyclerView with player controls, and keeps that list,
 * the AudioService player and the AudioCacheService download records in step. onStart binds both
 * services and registers local receivers. The playlist is built straight from string array
 * resources, or requested from Audio356240_PlaylistManager, whose PLAYLIST_LOADED,
 * PLAYLIST_NOT_LOADED and PLAYLIST_EXPANDED broadcasts hand it back through the manager's static
 * current playlist. Controls act on the service only while it plays this playlist, and otherwise
 * only on the local list. Context menus apply tracks as system sounds through a permission chain,
 * share them, fetch track info into managed dialogs and start downloads; shuffle and repeat modes
 * are kept in shared preferences.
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
 * Playlist screen for one audio section. It binds to AudioService for playback and to
 * AudioCacheService for downloads, and mirrors the player only while the service plays this
 * activity's playlist. Audio356240_PlaylistManager loads, expands and saves the playlist and
 * reports back through local broadcasts.
 */
public class Audio356240 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean sEnabled = true;
    /**
     * Shared by all instances of this screen; isParentReachable passes it this activity and a
     * style name to decide whether the parent screen is reachable.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
    private final Handler handler;
    /**
     * Display rotation recorded near the end of onCreate; stays -1 when no display is returned.
     */
    private int lastScreenRotation;
    /**
     * Filled from the AutoPlayTrack extra in onCreate and used by whichever of onServiceConnected
     * and updatePlaylistView first finds both the playlist and the service present.
     */
    private int lastAutoPlayTrack;
    /**
     * Assigned in onServiceConnected and cleared only in onDestroy, not when onStop unbinds.
     * serviceBound tells whether the binding is live, while most code here only tests this
     * reference for null.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * serviceBound turns true in onServiceConnected and false on disconnect or in onStop.
     * serviceBinding marks a bindService call whose connection has not arrived yet; onStart and
     * playTrackAt set it, and only onStop resets it.
     */
    private boolean serviceBound;
    private boolean serviceBinding;
    private AudioCacheService cacheService;
    /**
     * Set from bindService's return value in onStart, so it can be true while the connection is
     * still pending and cacheService is still null; code that needs the service also checks
     * cacheService.
     */
    private boolean cacheBound;
    private boolean showTime;
    /**
     * Used by both bind calls, in onStart and in playTrackAt, so a connection made by either one
     * arrives at these callbacks.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // Binding completes asynchronously, so the playlist may have arrived before or after
            // this point. Everything below must cope with either order.
            Audio356240.this.audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            Audio356240.this.serviceBound = true;
            // Syncs the seek bar, times and buttons now that the service can be queried; until
            // this point updateSeekBar only disabled the bar.
            Audio356240.this.updateSeekBar();
            // A track that was already paused when the activity attached gets the blinking time
            // display straight away, because no Paused broadcast arrives for it now.
            if (Audio356240.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                if (Audio356240.this.blinkTimer != null) {
                    Audio356240.this.blinkTimer.start();
                }
            }
            // Without an activity playlist there is nothing to reconcile. The auto-play flags then
            // wait for updatePlaylistView, which checks them again once the playlist exists.
            if (Audio356240.this.playlist != null && Audio356240.this.audioService != null) {
                // The service's playlist may belong to another screen, or be empty when nothing
                // has been handed to the service yet.
                Playlist primaryPlaylist = Audio356240.this.audioService.getPlaylist();
                // An empty or absent service playlist is replaced by ours. A non-empty service
                // playlist that is not this one stays with the service, and the activity keeps its
                // own list.
                if (primaryPlaylist != null && primaryPlaylist.size() != 0) {
                    // When the service already plays this playlist, the activity adopts the
                    // service's instance so the list shows the service's current index and state.
                    // From here on both references can point at one object.
                    if (Audio356240.this.playlist.isSamePlaylist(primaryPlaylist)) {
                        Audio356240.this.playlist = primaryPlaylist;
                        // The retry count and auto-play are cleared together every time the
                        // playlist is handed over or adopted; keep them paired with setPlaylist.
                        Audio356240.this.audioService.retryCount = 0;
                        Audio356240.this.audioService.setAutoPlay(false);
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) Audio356240.this.recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(primaryPlaylist);
                        }
                    }
                } else {
                    Audio356240.this.audioService.setPlaylist(Audio356240.this.playlist);
                    Audio356240.this.audioService.retryCount = 0;
                    Audio356240.this.audioService.setAutoPlay(false);
                }
                // An explicit track from the launching intent wins over plain first-track
                // auto-play. Both flags are cleared once used, so a later updatePlaylistView does
                // not start playback again. As in updatePlaylistView, playback starts only when
                // the service is stopped, or paused on some other playlist.
                boolean mayPlay = Audio356240.this.audioService.isStopped() || Audio356240.this.audioService.isPaused() && !Audio356240.this.playlist.isSamePlaylist(Audio356240.this.audioService.getPlaylist());
                if (Audio356240.this.lastAutoPlayTrack >= 0) {
                    if (mayPlay) {
                        Audio356240.this.playTrackAt(Audio356240.this.lastAutoPlayTrack);
                    }
                    Audio356240.this.lastAutoPlayTrack = -1;
                    Audio356240.this.autoPlay = false;
                } else if (Audio356240.this.autoPlay) {
                    if (mayPlay) {
                        Audio356240.this.playTrackAt(0);
                    }
                    Audio356240.this.autoPlay = false;
                }
            }
            // The indicators follow the modes persisted in preferences, not the playlist's own
            // fields.
            Audio356240.this.updateShuffleIndicator(Audio356240.this.getShuffleMode());
            Audio356240.this.updateRepeatIndicator(Audio356240.this.getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared here; the audioService reference itself is dropped in
            // onDestroy.
            Audio356240.this.serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // Each activity using the cache service names two files: the shared one and one named
            // after this activity.
            Audio356240.this.cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            Audio356240.this.cacheBound = true;
            // The shared file is selected before this screen's own file is loaded and merged, in
            // that order on every connection.
            Audio356240.this.cacheService.setCurrentFile("audio_cache.dat");
            Audio356240.this.cacheService.loadAndMerge("Audio356240_cache.dat");
            // The sync is tried here as well as in updatePlaylistView, so it runs once both the
            // cache service and the playlist exist, whichever arrives last.
            Audio356240.this.startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; cacheService keeps its old reference.
            Audio356240.this.cacheBound = false;
            // The cache handle belongs to this connection and is dropped with it.
            Audio356240.this.cacheHandle = null;
        }
    };
    /**
     * Set when a configuration-change instance is retained and cleared again in every onPause.
     */
    private boolean configurationRetained;
    private BlinkTimer blinkTimer;
    /**
     * Last primary swatch color from onToolbarSwatchReady, painted as the music controls
     * background.
     */
    private int toolbarColor;
    /**
     * Inflated in onCreateDialog for id 2. onPrepareDialog fills its sections, and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Mirrors the last title given to setTrackTitle. It is saved across recreation and compared
     * with no_track when playback stops or the now-playing text changes.
     */
    private String statusText;
    /**
     * True only on a first launch that did not come from the notification. It is cleared once a
     * playlist and the service have both been seen, whether or not playback started.
     */
    private boolean autoPlay;
    /**
     * Created in onCreate. saveListPosition reads the first fully visible row from it, and
     * updatePlaylistView scrolls back to the saved row.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * Found in onCreateOptionsMenu. It is null before the menu exists and whenever
     * needRefreshAction is false; the spinner calls then only update showProgressAction.
     */
    private MenuItem refreshMenuItem;
    private boolean showProgressAction;
    /**
     * Whether the options menu keeps the refresh entry. It follows playlistExpandable on a fresh
     * start and is restored from saved state after a recreation.
     */
    private boolean needRefreshAction;
    /**
     * True when the resource tracks can be expanded through the manager. It selects the
     * load-and-expand path in onCreate, enables the save in onStop, and enables the reload or
     * re-expansion in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Resource id of the app name, looked up once in onCreate and used as the fallback for share
     * text.
     */
    int appNameId;
    /**
     * The trackInfo fields hold the sections of the info dialog. showTrackInfo and the info
     * callbacks fill them, onPrepareDialog shows each non-empty one, and onSaveInstanceState
     * carries them across recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Non-null while a track info fetch is pending. onSaveInstanceState stores it, and onCreate
     * restores it and treats the fetch as one to repeat.
     */
    AudioItem trackInfoItem;
    /**
     * The background info lookup now running. It is cancelled when the progress dialog is
     * cancelled and in onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Written from the stream info callback and read on the UI thread; volatile makes the write
     * visible across threads.
     */
    volatile String lastBadHtml;
    /**
     * True while the info dialog is showing. Its OK button and cancel listener clear it, and it is
     * saved across recreation so the dialog's contents come back.
     */
    boolean showingTrackInfo;
    /**
     * The playlist shown in the list. Once onServiceConnected adopts the service's instance, or a
     * handoff through setPlaylist passes this one, it is the very object the service uses, so
     * changes here reach the service too.
     */
    private Playlist playlist;
    private AudioCacheApi cacheHandle;
    /**
     * Obtained at the start of onCreate; every receiver of this class is registered and
     * unregistered through it.
     */
    private android.support.v4.content.LocalBroadcastManager localBroadcastManager;
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Set before any prompt, so the later permission and settings results know which sound and
     * track to apply. The type is the menu group 1 to 3, not a RingtoneManager constant.
     */
    private int pendingRingtoneType;
    private int pendingTrackIndex;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * The sync task now running, if any. startCacheSync cancels it before starting another, and
     * onStop cancels it and drops it.
     */
    private Audio356240.CacheSyncTask cacheSyncTask;
    /**
     * Looked up again by updateSeekBar and by the receiver's Stopped branch. onStop sets it to
     * null, which also ends the progress loop.
     */
    private SeekBar seekBar;
    /**
     * These views are looked up on first use and then cached; trackTitleView is reset to null to
     * force a fresh lookup and title.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * Found in onCreate or on first use by updatePlayPauseButtons; exactly one of the two is
     * visible after each update.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Starts as STREAM and is replaced on every onStart by the stored player type.
     */
    private PlayerType streamType;
    /**
     * Created lazily by showToast and reused for every later message.
     */
    private Toast toast;
    /**
     * Controls use primaryColor, and the shuffle and repeat indicators use secondaryColor;
     * applyThemeColors recomputes both.
     */
    private int primaryColor;
    private int secondaryColor;
    /**
     * Gates for the context menu entries and their handlers. The constructor sets them all true,
     * and nothing else in this class changes them.
     */
    private boolean ringtoneEnabled;
    private boolean notificationEnabled;
    private boolean alarmEnabled;
    private boolean shareEnabled;
    /**
     * Whether onCreateOptionsMenu keeps the share action, pinned to the toolbar with its icon, or
     * removes it.
     */
    private boolean shareMenuEnabled;
    /**
     * Found in onCreate and used without null checks; updatePlaylistView creates its adapter.
     */
    protected RecyclerView recyclerView;

    /**
     * Sentinels: -1 in lastAutoPlayTrack, pendingRingtoneType and pendingTrackIndex means nothing
     * is pending. -1 in appNameId means onCreate has not filled it yet. The Handler binds
     * to the looper of the thread constructing the activity, and runnables posted to it later run
     * there.
     */
    public Audio356240() {
        this.lastAutoPlayTrack = -1;
        this.autoPlay = false;
        // Blinks the current time while playback is paused
        this.blinkTimer = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                // Each tick applies the current showTime and then flips it, so starting from false
                // the time alternates hidden, shown, hidden. A stop can leave the view hidden,
                // which is why every stop of the timer is followed by making the view visible.
                if (Audio356240.this.currentTimeView != null) {
                    if (Audio356240.this.showTime) {
                        Audio356240.this.currentTimeView.setVisibility(View.VISIBLE);
                    } else {
                        Audio356240.this.currentTimeView.setVisibility(View.INVISIBLE);
                    }
                    Audio356240.this.showTime = !Audio356240.this.showTime;
                }
            }
        });
        this.appNameId = -1;
        this.pendingRingtoneType = -1;
        this.pendingTrackIndex = -1;
        // Replaced on every onStart by the stored player type.
        this.streamType = PlayerType.STREAM;
        this.toast = null;
        // applyThemeColors replaces both tints at the end of onCreate, so only code that runs
        // before then sees these values.
        this.primaryColor = -536870913;
        this.secondaryColor = -536870913;
        this.serviceBound = false;
        this.serviceBinding = false;
        this.ringtoneEnabled = true;
        this.notificationEnabled = true;
        this.alarmEnabled = true;
        this.shareEnabled = true;
        this.shareMenuEnabled = true;
        this.showTime = false;
        this.handler = new Handler();
        this.lastScreenRotation = -1;
    }

    /**
     * Builds the share line for a track. Example: title "Intro", artist "Band", year "1999" and no
     * album give "Intro (Band, 1999)"; a remote item then gets a space and its uri appended.
     * Without a title only the uri is used, even for a remote item. A null track, or one with
     * neither title nor uri, formats an empty string into listening_to.
     */
    private String buildNowPlayingText(AudioItem track) {
        String nowPlayingText = "";
        if (track != null) {
            String title = track.title;
            if (title != null && title.length() > 0) {
                String artist = track.artist;
                String album = track.album;
                String year = track.year;
                // A field counts as present only when it is non-null and non-empty, so an empty
                // artist is treated like a missing one.
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Parentheses are added only if at least one of artist, album or year is present.
                // The first present field is written without a leading comma.
                if (hasArtist || hasAlbum || hasYear) {
                    // Example without an artist: album "Best" and year "2001" give "Intro (Best,
                    // 2001)", and a year alone gives "Intro (2001)".
                    String text = title + " (";
                    if (hasArtist) {
                        text = text + artist;
                        if (hasAlbum) {
                            text = text + ", " + album;
                        }
                        if (hasYear) {
                            text = text + ", " + year;
                        }
                    } else if (hasAlbum) {
                        text = text + album;
                        if (hasYear) {
                            text = text + ", " + year;
                        }
                    } else if (hasYear) {
                        text = text + year;
                    }

                    title = text + ")";
                }

                // An item without a uri keeps the formatted title alone.
                if (track.hasUri()) {
                    if (title.length() > 0) {
                        title = title + " ";
                    }

                    title = title + track.uri;
                }

                nowPlayingText = title;
            } else {
                String uri = track.uri;
                if (uri != null && uri.length() > 0) {
                    nowPlayingText = track.uri;
                }
            }
        }

        // The result always passes through listening_to, even when nowPlayingText stayed empty.
        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Entry point for applying a track as ringtone (1), notification sound (2) or alarm sound (3)
     * once write-settings access is settled. The type and index are stored first because the
     * storage permission result arrives later in onRequestPermissionsResult, which reads them
     * back. The type also serves as the permission request code.
     */
    private void applyRingtoneWithPermission(int ringtoneType, int trackIndex) {
        this.pendingRingtoneType = ringtoneType;
        this.pendingTrackIndex = trackIndex;
        // Checked on every call, including the retry from onActivityResult, so once storage access
        // is granted the direct branch below applies the sound at once.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // True after the user has denied the permission without choosing not to be asked
            // again; the explanation dialog is then shown before the system prompt.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showPermissionDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Any answer other than positive drops the pending request.
                        switch(which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                Audio356240.this.pendingRingtoneType = -1;
                                Audio356240.this.pendingTrackIndex = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the stored type as the request code; it still equals
                                // ringtoneType unless another request replaced it while the dialog
                                // was open.
                                ActivityCompat.requestPermissions(Audio356240.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio356240.this.pendingRingtoneType);
                                return;
                            default:
                                Audio356240.this.pendingRingtoneType = -1;
                                Audio356240.this.pendingTrackIndex = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio356240.this.pendingRingtoneType = -1;
                        Audio356240.this.pendingTrackIndex = -1;
                    }
                });
            } else {
                // No rationale is needed, so the system prompt is shown directly. The pending
                // fields stay set until its result comes back.
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, ringtoneType);
            }

        } else {
            // Menu type 3 is passed on as 4, the value setTrackAsSound and getSoundTypeName use
            // for alarms.
            switch(ringtoneType) {
                case 1:
                    this.setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    this.setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    this.setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
            }

            // Cleared here only after a direct apply; the permission paths clear them in their own
            // callbacks.
            this.pendingRingtoneType = -1;
            this.pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist. The age limit is in
     * milliseconds; callers pass 86400000 (24 hours) or 0. The answer arrives as a PLAYLIST_LOADED
     * or PLAYLIST_NOT_LOADED broadcast, and the latter triggers expandPlaylist.
     */
    private void loadPlaylist(long maxDownloadAgeMilliseconds) {
        // The file name is the same one savePlaylist and expandPlaylist pass, so loading, saving
        // and expanding all work on one saved file.
        Intent loadIntent = new Intent("com.velrovan.preikanankiri.Audio356240.PlaylistManager.action.LOAD", null, this, Audio356240_PlaylistManager.class);
        loadIntent.putExtra("com.velrovan.preikanankiri.PlaylistManager.extra.FILENAME", "Audio356240_playlist.json");
        loadIntent.putExtra("com.velrovan.preikanankiri.PlaylistManager.extra.MAX_AGE_MILLISECS", maxDownloadAgeMilliseconds);
        // startService returns at once; the answer arrives at PlaylistManagerReceiver, which
        // onStart registers.
        this.startService(loadIntent);
    }

    /**
     * Called from the stream info callback, possibly off the UI thread, so all dialog work is
     * posted to the handler. The task and item are cleared first, so onSaveInstanceState stops
     * saving the item and a recreation does not fetch again.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        this.trackInfoTask = null;
        this.trackInfoItem = null;
        if (this.handler != null) {
            // The handler was created with the activity on the UI thread, so the dialog work below
            // runs there.
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog (id 3) is removed before the info dialog (id 2) is
                    // shown, so the two never show together.
                    Audio356240.this.removeDialog(3);
                    String lineSeparator;
                    // empty() is compared by reference, so only that exact object means no
                    // metadata.
                    if (metadata != null && metadata != StreamMetadata.empty()) {
                        lineSeparator = System.getProperty("line.separator");
                        if (metadata.getSongTitle().length() > 0) {
                            // Example: item title "Radio" with song title "Live Set" becomes
                            // "Radio", two line separators, then "Live Set".
                            Audio356240.this.trackInfoTitle = item.title + lineSeparator + lineSeparator + metadata.getSongTitle();
                        } else {
                            Audio356240.this.trackInfoTitle = item.title;
                        }

                        // A status of 0 reads as offline and any other value as online. Listener
                        // counts, peak, maximum and bitrate each get one line.
                        String status = Audio356240.this.getString(metadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                + lineSeparator + Audio356240.this.getString(R.string.metadata_current_listeners, new Object[]{metadata.currentListeners, metadata.uniqueListeners})
                                + lineSeparator + Audio356240.this.getString(R.string.metadata_peak_listeners, new Object[]{metadata.peakListeners})
                                + lineSeparator + Audio356240.this.getString(R.string.metadata_max_listeners, new Object[]{metadata.maxListeners})
                                + lineSeparator + Audio356240.this.getString(R.string.metadata_bitrate, new Object[]{metadata.bitrate});
                        Audio356240.this.trackInfoShoutcast = status;
                    } else {
                        Audio356240.this.trackInfoTitle = item.title;
                        Audio356240.this.trackInfoShoutcast = "";
                    }

                    // Stream metadata has no artist, album or year, so those sections are blanked
                    // and onPrepareDialog hides them.
                    Audio356240.this.trackInfoArtist = "";
                    Audio356240.this.trackInfoAlbum = "";
                    Audio356240.this.trackInfoYear = "";
                    Audio356240.this.trackInfoDescription = item.description;
                    Audio356240.this.trackInfoScrollY = 0;
                    // Must be set before showDialog, because onPrepareDialog fills the info view
                    // only while showingTrackInfo is true.
                    Audio356240.this.showingTrackInfo = true;
                    Audio356240.this.showDialog(2);
                    Audio356240.this.isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Ends a track-info lookup (TrackInfoCallback, ShowTrackInfoRunnable): the task and the pending
     * item are cleared, so onSaveInstanceState stops saving the item and a recreation does not
     * fetch again.
     */
    void resetTrackInfo() {
        this.trackInfoTask = null;
        this.trackInfoItem = null;
    }

    /**
     * New track info is shown from its top, not at the offset of the info shown before.
     */
    void refreshTrackInfoText() {
        this.trackInfoScrollY = 0;
    }

    /**
     * Drops the info dialog shown before, so onCreateDialog builds it anew for the new info.
     */
    void prepareTrackInfoDialog() {
        this.removeDialog(2);
    }

    /**
     * SEQUENTIAL resets the icon and uses the secondary tint. SHUFFLE keeps the current icon and
     * uses the primary tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        int tintColor;
        // Looked up on each call; a layout without the indicator leaves the method doing nothing.
        ImageButton shuffleButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch(shuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    tintColor = this.secondaryColor;
                    break;
                case SHUFFLE:
                    tintColor = this.primaryColor;
                    break;
                // Any other mode gets the SEQUENTIAL look and returns without the shared tint step
                // below.
                default:
                    shuffleButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
             }

            shuffleButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the shuffle mode to the activity's playlist and to the service's playlist, updates
     * the indicator, persists the mode, and shows info when it is given.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String info) {
        if (this.playlist != null) {
            // The local list is updated first, so hasSameOrder below compares the service's list
            // against the local order after it has been shuffled.
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // For SEQUENTIAL only the mode field changes here; this method does no reordering.
                this.playlist.shuffle();
            }
        }

        Playlist primaryPlaylist = null;
        if (this.audioService != null) {
            primaryPlaylist = this.audioService.getPlaylist();
        }

        if (primaryPlaylist != null) {
            primaryPlaylist.shuffleMode = shuffleMode;
            // The two references can be one object, since onServiceConnected adopts the service's
            // instance. Shuffling the service's list only when its order differs keeps a shared
            // instance from being shuffled twice.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (this.playlist != null) {
                    if (!primaryPlaylist.hasSameOrder(this.playlist)) {
                        primaryPlaylist.shuffle();
                    }
                } else {
                    primaryPlaylist.shuffle();
                }
            }
        }

        this.updateShuffleIndicator(shuffleMode);
        // Persisted in the named file that getShuffleMode reads first, so the choice outlives this
        // activity and goes into the next playlist built for this screen.
        SharedPreferences sp = this.getActivityPreferences();
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously on the calling thread.
                editor.commit();
            }
        }

        // Menu entries pass null and get no toast; the indicator button passes a label.
        if (info != null && info.length() > 0) {
            this.showToast(info);
        }

    }

    /**
     * OFF and ALL_TRACKS use the plain repeat icon and ONE_TRACK the repeat-one icon; only OFF
     * uses the secondary tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        // ImageView is enough here, since only the drawable and tint are set.
        ImageView repeatButton = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            int tintColor;
            switch(repeatMode) {
                case OFF:
                    repeatButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    tintColor = this.secondaryColor;
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    tintColor = this.primaryColor;
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    tintColor = this.primaryColor;
                    break;
                default:
                    repeatButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            repeatButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The repeat mode goes to the service as well as to the playlist, then to the indicator and
     * preferences. It works with neither present, so the choice is persisted even before a
     * playlist loads.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String info) {
        if (this.audioService != null) {
            // The service receives the mode even while it plays another playlist, so the repeat
            // choice here affects whatever the service is playing.
            this.audioService.setRepeatMode(repeatMode);
        }

        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }

        this.updateRepeatIndicator(repeatMode);
        SharedPreferences sp = this.getActivityPreferences();
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (info != null && info.length() > 0) {
            this.showToast(info);
        }

    }

    /**
     * One listener serves both buttons, so each caller's listener switches on which. Dismissing
     * with back or an outside touch reaches the cancel listener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Exactly one of play and pause is visible. A playing service counts only when it plays this
     * playlist, so playback from another playlist shows the play button here.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean isPlayingCurrent = playing && this.isPlayingCurrentPlaylist();
        if (this.playButton == null) {
            // Cached after the first lookup, like the pause button below.
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            if (isPlayingCurrent) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            if (isPlayingCurrent) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }

    }

    /**
     * False when the cache service is unbound or the name is empty; otherwise checks for the file
     * at the path the cache service reports.
     */
    private boolean cachedFileExists(String fileName) {
        return this.cacheService != null && fileName != null && fileName.length() > 0 && new File(this.cacheService.getFilePath(fileName)).exists();
    }

    /**
     * False for null and for a string equal to lastBadHtml, which the stream info callback
     * records. onPrepareDialog then skips the network fetch and shows empty metadata.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(this.lastBadHtml);
    }

    /**
     * One Toast is reused, so a new message replaces the one on screen instead of queueing behind
     * it.
     */
    private void showToast(String info) {
        if (info != null && info.length() > 0) {
            if (this.toast == null) {
                // Created with empty text once; setText then replaces the message on each later
                // call.
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (this.toast != null) {
                this.toast.setText(info);
                this.toast.show();
            }
        }

    }

    /**
     * Used when Settings.System.canWrite is false. Only a positive answer opens the system screen.
     * Its result returns to onActivityResult under request code 50, which retries
     * applyRingtoneWithPermission with the stored type and index.
     */
    private void requestWriteSettingsAndSet(int ringtoneType, int trackIndex) {
        // Stored before the dialog, so onActivityResult can resume with the same type and track
        // after the settings screen closes.
        this.pendingRingtoneType = ringtoneType;
        this.pendingTrackIndex = trackIndex;
        this.showPermissionDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch(which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Audio356240.this.pendingRingtoneType = -1;
                        Audio356240.this.pendingTrackIndex = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE:
                        // This is the Settings.ACTION_MANAGE_WRITE_SETTINGS action from API 23.
                        // canWriteSettings returns true before that level, so this dialog appears
                        // only on API 23 and later.
                        Intent writeSettingsIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        // The data uri names this app's package, which selects the app the
                        // settings screen shows.
                        writeSettingsIntent.setData(Uri.parse("package:com.velrovan.preikanankiri"));
                        // Request code 50 is the one onActivityResult matches.
                        Audio356240.this.startActivityForResult(writeSettingsIntent, 50);
                        return;
                    default:
                        Audio356240.this.pendingRingtoneType = -1;
                        Audio356240.this.pendingTrackIndex = -1;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio356240.this.pendingRingtoneType = -1;
                Audio356240.this.pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Hands a freshly loaded or expanded playlist to the audio service while keeping the service's
     * place in it. Nothing happens when the service is unbound or the new playlist is null. Both
     * callers assign this.playlist to the new playlist before calling, so the matches() test below
     * compares the service's playlist against the new one.
     */
    private void mergePlaylist(Playlist newPlaylist) {
        if (this.audioService != null) {
            if (newPlaylist != null) {
                // The service's playlist may belong to another screen. The matches and
                // isSamePlaylist tests below separate that case from another copy of this one.
                Playlist currentPlaylist = this.audioService.getPlaylist();
                if (currentPlaylist != null) {
                    // Runs before every matches() and isSamePlaylist() comparison in this method;
                    // keep it ahead of them if the comparisons move.
                    Playlist.prepareComparison();
                    AudioItem currentTrack;
                    int currentTrackIndex;
                    // When the service's playlist does not match, there are two cases. If it is a
                    // different playlist altogether, the service keeps it and the method returns.
                    // If it is another copy of this one, its current track is carried over into
                    // the new list.
                    if (!currentPlaylist.matches(this.playlist)) {
                        if (!currentPlaylist.isSamePlaylist(newPlaylist)) {
                            return;
                        }

                        // The service playlist's own index is kept only while it still points at
                        // the item the service is actually playing. Otherwise the item is looked
                        // up in the new playlist, first as the same item and then by uri alone.
                        currentTrackIndex = currentPlaylist.getCurrentIndex();
                        // Example: the service's list has index 2, but the service now plays the
                        // item at 5. That item is looked up in the new list, say at 4, and 4
                        // becomes the new index.
                        if (currentTrackIndex == -1 || !AudioItem.areSame(currentPlaylist.getItem(currentTrackIndex), this.audioService.getCurrentItem())) {
                            currentTrack = this.audioService.getCurrentItem();
                            if (currentTrack != null) {
                                // indexOf matches the whole item; indexOfUri retries with the uri
                                // alone when indexOf finds nothing.
                                currentTrackIndex = newPlaylist.indexOf(currentTrack);
                                if (currentTrackIndex == -1) {
                                    currentTrackIndex = newPlaylist.indexOfUri(currentTrack.uri);
                                }
                            } else {
                                currentTrackIndex = -1;
                            }
                        }

                        // A failed lookup leaves -1 here, and the new playlist then keeps whatever
                        // current index it was built with.
                        if (newPlaylist.isValidIndex(currentTrackIndex)) {
                            newPlaylist.setCurrentIndex(currentTrackIndex);
                        }
                    }

                    // The player state is copied only when the service already had a playlist;
                    // with none, the new playlist goes to the service unchanged.
                    newPlaylist.playerState = this.audioService.getState();
                }

                // Reached on every path except the early return above. The retry count is reset
                // with each playlist handoff, as everywhere else setPlaylist is called.
                this.audioService.setPlaylist(newPlaylist);
                this.audioService.retryCount = 0;
            }
        }
    }

    /**
     * -1 means derive the primary color from the toolbar theme. If that theme attribute is absent,
     * primaryColor keeps its previous value, initially the one set in the constructor. Secondary
     * defaults to primary and is refined from the toolbar theme when it exists. Controls get the
     * primary color; the shuffle and repeat indicators get the secondary one.
     */
    private void applyThemeColors(int primaryColor) {
        if (primaryColor == -1) {
            int toolbarThemeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeResId != 0) {
                this.primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeResId));
            }
        } else {
            this.primaryColor = primaryColor;
        }

        this.secondaryColor = this.primaryColor;
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), this.primaryColor);
        }

        // Each control is optional; views missing from the layout are skipped.
        ImageView playIcon = (ImageView)this.findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseIcon = (ImageView)this.findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitleView = (TextView)this.findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(this.primaryColor);
        }

        TextView currentTimeView = (TextView)this.findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(this.primaryColor);
        }

        ImageView prevIcon = (ImageView)this.findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextIcon = (ImageView)this.findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        // Indicators take the secondary tint here. updateShuffleIndicator and
        // updateRepeatIndicator switch them to primary when a mode is on.
        ImageView shuffleIndicator = (ImageView)this.findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIndicator = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeView = (TextView)this.findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(this.primaryColor);
        }

    }

    /**
     * Asks SetRingtoneService to apply one playlist item as a system sound. ringtoneType must be
     * 1, 2 or 4, because the failure paths call getSoundTypeName, which throws for anything else.
     * Every refusal shows a long toast instead: no mounted external storage, a live stream, no
     * playlist, a bad index, or a ringtone request on a device without telephony.
     */
    private void setTrackAsSound(int trackIndex, int ringtoneType) {
        // Storage is checked before the playlist and the index, so with no mounted storage even a
        // bad index gets the storage message.
        boolean storageMounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        if (!storageMounted) {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, new Object[]{this.getSoundTypeName(ringtoneType)}), Toast.LENGTH_LONG).show();
        } else if (this.playlist != null) {
            AudioItem item = null;
            // An out-of-range index leaves item null and ends in the could-not-get-item toast.
            if (this.playlist.isValidIndex(trackIndex)) {
                item = this.playlist.getItem(trackIndex);
            }

            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, new Object[]{this.getSoundTypeName(ringtoneType)}), Toast.LENGTH_LONG).show();
                } else if (this.hasPhoneService() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                    // The item, its playlist folder and the type travel as extras; the outcome
                    // comes back as SetRingtoneReceiver broadcasts.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.velrovan.preikanankiri.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.velrovan.preikanankiri.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.velrovan.preikanankiri.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    this.startService(intent);
                } else {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }

    }

    private void setTotalTimeText(String timeText) {
        // Cached after the first lookup; onStop does not clear this field.
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
        }

        if (this.totalTimeView != null) {
            this.totalTimeView.setText(timeText);
        }

    }

    /**
     * The playlist's index is set even without a service, so the list reflects the choice. The
     * item is read through the adapter, which must already be attached to recyclerView; a null
     * item sends nothing to the service.
     */
    private void playTrackAt(int trackIndex) {
        if (this.playlist != null) {
            // Set before the item lookup, so the local current row changes even when no service is
            // there to play it.
            this.playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        AudioItem item = null;
        if (playlistAdapter != null) {
            // The item comes from the adapter, which holds the playlist updatePlaylistView gave
            // it.
            item = (AudioItem)playlistAdapter.getItem(trackIndex);
        }

        if (item != null) {
            if (this.audioService != null) {
                // The whole local playlist goes to the service before the PLAY intent, so
                // TRACK_INDEX refers to this list.
                this.audioService.setPlaylist(this.playlist);
                this.audioService.retryCount = 0;
                this.audioService.setAutoPlay(false);
                Intent startIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                startIntent.putExtra("com.velrovan.preikanankiri.extra.TRACK_INDEX", trackIndex);
                this.startService(startIntent);
                // Clearing the cached title view makes updateSeekBar fetch the new now-playing
                // text.
                this.trackTitleView = null;
                if (!this.serviceBound) {
                    this.serviceBinding = true;
                    // serviceBinding stops onStart from binding a
                    // second time while this bind is pending.
                    this.bindService(startIntent, this.audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    // Already bound, so the controls are refreshed at once instead of waiting for
                    // onServiceConnected.
                    this.updateSeekBar();
                }
            }
        }

    }

    private void setCurrentTimeText(String timeText) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
        }

        if (this.currentTimeView != null) {
            this.currentTimeView.setText(timeText);
        }

    }

    private static String getEventName() {
        // Lower-cases the activity type to build the event name audio_event.
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Accepts 1, 2 and 4 only. 3 and every other value throw IllegalArgumentException, so alarm
     * requests must already be converted from 3 to 4.
     */
    private String getSoundTypeName(int ringtoneType) {
        String soundTypeName = null;
        switch(ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                soundTypeName = this.getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                soundTypeName = this.getString(R.string.notification_sound);
                break;
            case 3:
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            case RingtoneManager.TYPE_ALARM:
                soundTypeName = this.getString(R.string.alarm_sound);
        }

        return soundTypeName;
    }

    private void setTrackTitle(String title) {
        // statusText is updated even when the view is missing, so onSaveInstanceState still saves
        // the latest title.
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
        }

        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }

    }

    /**
     * Rebuilds the playlist from the track resource arrays in the manager service. The playlist
     * built here is stored with the manager's static setCurrentPlaylist before the intent is sent; the
     * intent itself carries only resource ids, the file name and the save flag. The refresh
     * spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.velrovan.preikanankiri.Audio356240.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio356240_PlaylistManager.class);
        // Unlike the non-expandable path in onCreate, loadFromResources is not called here; the
        // track arrays reach the manager only as resource ids.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio356240/playlist_825754_495624_356240";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = this.getShuffleMode();
        expander.repeatMode = this.getRepeatMode();
        // The same id onCreate gives the resource-built playlist, so every playlist built for this
        // screen carries one id.
        expander.id = this.getClass().getName();
        Audio356240_PlaylistManager.setCurrentPlaylist(expander.build());
        expandIntent.putExtra("com.velrovan.preikanankiri.PlaylistManager.extra.FILES_RES_ID", R.array.Audio356240_track_files);
        expandIntent.putExtra("com.velrovan.preikanankiri.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio356240_track_titles);
        expandIntent.putExtra("com.velrovan.preikanankiri.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio356240_track_descriptions);
        expandIntent.putExtra("com.velrovan.preikanankiri.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio356240_track_types);
        expandIntent.putExtra("com.velrovan.preikanankiri.PlaylistManager.extra.FILENAME", "Audio356240_playlist.json");
        // Asks the manager to write the expanded result to the file loadPlaylist reads.
        expandIntent.putExtra("com.velrovan.preikanankiri.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(expandIntent);
        this.startRefreshSpinner();
    }

    /**
     * Once the cache service is bound and a playlist is there, the list gets
     * the cache service for its rows' cache states, and CacheSyncTask reconciles the cache records
     * with the files on disk and with the player.
     */
    private void startCacheSync() {
        // The adapter can still be missing here; updatePlaylistView calls this again right after
        // creating it.
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if (this.cacheService != null && this.cacheBound && this.playlist != null && playlistAdapter != null) {
            playlistAdapter.setCacheService(this.cacheService);
            if (this.cacheSyncTask != null) {
                // Only one sync runs at a time; cancel(true) also interrupts the thread of the
                // task being replaced.
                this.cacheSyncTask.cancel(true);
            }
            this.cacheSyncTask = new CacheSyncTask();
            // The task reaches the playlist and both services through this back reference.
            this.cacheSyncTask.activity = this;
            this.cacheSyncTask.execute();
        }
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps its playlist, then restores
     * the saved scroll position. Auto-play runs only when both the playlist and the service are
     * present; otherwise the flags survive for onServiceConnected.
     */
    private void updatePlaylistView() {
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                // This activity is passed as both the item click listener and the context menu
                // listener.
                PlaylistAdapter playlistAdapter = new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio356240);
                this.recyclerView.setAdapter(playlistAdapter);
            } else {
                PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();
                if (playlistAdapter != null) {
                    playlistAdapter.setPlaylist(this.playlist);
                }
            }

            this.startCacheSync();

            // listIndex is read from the same per-activity preferences that saveListPosition
            // writes; 0 is used when nothing was saved.
            SharedPreferences sp = this.getPreferences(MODE_PRIVATE);
            if (sp != null) {
                int listIndex = sp.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(listIndex);
                }
            }

            if (this.playlist != null && this.audioService != null) {
                boolean autoPlayPrimaryPlaylist;
                Playlist primaryPlaylist;
                // Playback starts only when the service is stopped, or paused on some other
                // playlist. A track of this playlist that is playing or paused is left alone. The
                // pending track is consumed either way.
                if (this.lastAutoPlayTrack >= 0) {
                    primaryPlaylist = this.audioService.getPlaylist();
                    autoPlayPrimaryPlaylist = this.playlist.isSamePlaylist(primaryPlaylist);
                    if (this.audioService.isStopped() || this.audioService.isPaused() && !autoPlayPrimaryPlaylist) {
                        this.playTrackAt(this.lastAutoPlayTrack);
                    }

                    this.lastAutoPlayTrack = -1;
                } else if (this.autoPlay) {
                    primaryPlaylist = this.audioService.getPlaylist();
                    autoPlayPrimaryPlaylist = this.playlist.isSamePlaylist(primaryPlaylist);
                    if (this.audioService.isStopped() || this.audioService.isPaused() && !autoPlayPrimaryPlaylist) {
                        this.playTrackAt(0);
                    }
                }

                // autoPlay is cleared even when playback was not started, so it is tried only once
                // per launch.
                this.autoPlay = false;
            }
        }

    }

    /**
     * Shuffle and repeat modes live in this named file. List position and player state use
     * getPreferences(MODE_PRIVATE), which is private to this activity class.
     */
    private SharedPreferences getActivityPreferences() {
        return this.getSharedPreferences("com.velrovan.preikanankiri.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Preferences win. Enum.valueOf never returns null and throws on a stored name that is not a
     * RepeatMode, so the playlist and service fallbacks are reached only when the preferences
     * object is null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences sp = this.getActivityPreferences();
        if (sp != null) {
            repeatMode = Playlist.RepeatMode.valueOf(sp.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Same rule as getRepeatMode: the fallbacks apply only when the preferences object is null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences sp = this.getActivityPreferences();
        if (sp != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(sp.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible, together with the
     * playlist's player state and current index. Nothing is saved before onCreate sets the layout
     * manager.
     */
    private void saveListPosition() {
        if (this.layoutManager != null) {
            int index = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, as with an empty list, and is stored as 0.
            if (index == -1) {
                index = 0;
            }

            SharedPreferences sp = this.getPreferences(MODE_PRIVATE);
            if (sp != null) {
                SharedPreferences.Editor editor = sp.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    // commit writes synchronously, so the values are stored before onPause
                    // returns.
                    editor.commit();
                }
            }
        }

    }

    /**
     * True only when both exist and isSamePlaylist matches. The controls use this to decide
     * whether to act on the service or only on the local playlist.
     */
    private boolean isPlayingCurrentPlaylist() {
        boolean isPlayingCurrent = false;
        if (this.audioService != null && this.playlist != null) {
            isPlayingCurrent = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
        }

        return isPlayingCurrent;
    }

    /**
     * Before API 23 there is no runtime write-settings grant, so access counts as available.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    /**
     * Without a TelephonyManager the device is assumed to have telephony.
     */
    private boolean hasPhoneService() {
        boolean hasService = true;
        // "phone" is the Context.TELEPHONY_SERVICE name.
        TelephonyManager tm = (TelephonyManager) this.getSystemService("phone");
        if (tm != null) {
            hasService = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }

        return hasService;
    }

    /**
     * If the menu item does not exist yet, the request is kept in showProgressAction, which
     * onCreateOptionsMenu honours and onSaveInstanceState keeps across recreation.
     */
    private void startRefreshSpinner() {
        boolean startProgressOnActionReady = false;
        if (this.refreshMenuItem != null) {
            // The refresh item's action view is expanded here, and stopRefreshSpinner collapses it
            // again.
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
        } else {
            // The menu item does not exist yet; start once the menu is created
            startProgressOnActionReady = true;
        }

        this.showProgressAction = startProgressOnActionReady;
    }

    /**
     * Also clears the deferred request, so a later menu creation does not restart the spinner.
     */
    private void stopRefreshSpinner() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }

        this.showProgressAction = false;
    }

    /**
     * Refreshes the seek bar, the times and the play/pause buttons from the service. The bar is
     * looked up again on each call because onStop clears the field. It is enabled only while the
     * service plays this activity's playlist; otherwise it is disabled and left as it is.
     */
    private void updateSeekBar() {
        this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && this.isPlayingCurrentPlaylist()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.hasTrack()) {
                    int duration;
                    String timeText;
                    // The bar's maximum is the duration, so progress and the service position
                    // share one unit.
                    this.seekBar.setMax(this.audioService.getDuration());
                    if (this.trackTitleView == null) {
                        // The title is fetched from the service only when the cached view is null,
                        // which playTrackAt and onStop arrange.
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }

                    String time = "0:00";
                    int currentPosition = this.audioService.getPosition();
                    // -1 means the service has no position yet, and the bar and time then show the
                    // start.
                    if (currentPosition != -1) {
                        this.seekBar.setProgress(currentPosition);
                        time = TimeFormatter.format(currentPosition);
                    } else {
                        this.seekBar.setProgress(0);
                    }

                    this.setCurrentTimeText(time);
                    timeText = "0:00";
                    duration = this.audioService.getDuration();
                    // -1 means no known duration, and the total then shows 0:00.
                    if (duration != -1) {
                        timeText = TimeFormatter.format(duration);
                    }

                    this.setTotalTimeText(timeText);
                    // Starts the one-second progress loop only while playing; progressRunnable
                    // reschedules itself from there.
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressRunnable, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }

                // The listener is replaced on each call. User drags seek the service only when it
                // plays this playlist, but the time label follows the thumb either way.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && Audio356240.this.audioService != null) {
                            if (Audio356240.this.isPlayingCurrentPlaylist()) {
                                Audio356240.this.audioService.seekTo(progress);
                            }

                            Audio356240.this.setCurrentTimeText(TimeFormatter.format(progress));
                        }

                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                // Only this branch updates the buttons; while another playlist plays, they keep
                // their last state.
                this.updatePlayPauseButtons(this.audioService.isPlaying());
            } else {
                this.seekBar.setEnabled(false);
            }
        }

    }

    /**
     * Asks the manager to save this screen's playlist to the shared file. The intent carries only
     * the file name, so the playlist itself is handed over through the static setter before the
     * intent is sent.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.velrovan.preikanankiri.Audio356240.PlaylistManager.action.SAVE", null, this, Audio356240_PlaylistManager.class);
        saveIntent.putExtra("com.velrovan.preikanankiri.PlaylistManager.extra.FILENAME", "Audio356240_playlist.json");
        Audio356240_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(saveIntent);
    }

    /**
     * Updates the position once per second while the service is playing. The loop ends when
     * playback stops or when seekBar is null, which happens once onStop clears the field.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (Audio356240.this.audioService != null) {
                if (Audio356240.this.seekBar != null) {
                    int position = Audio356240.this.audioService.getPosition();
                    if (position != -1) {
                        Audio356240.this.seekBar.setProgress(position);
                        Audio356240.this.setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        // A -1 position sets progress -1, which SeekBar clamps to 0, and the time
                        // shows 0:00.
                        Audio356240.this.seekBar.setProgress(position);
                        Audio356240.this.setCurrentTimeText("0:00");
                    }

                    if (Audio356240.this.audioService.isPlaying()) {
                        // The loop reposts itself only while playing; a later Playing broadcast
                        // restarts it through updateSeekBar.
                        Audio356240.this.seekBar.postDelayed(Audio356240.this.progressRunnable, 1000L);
                    }

                }
            }
        }
    };

    @Override
    public void onItemClick(int index) {
        // Negative indexes are ignored.
        if (index >= 0) {
            this.playTrackAt(index);
            getEventName();
            this.getActivityTitleForAnalytics();
        }

    }

    /**
     * Menu item ids carry the track index, and group ids the action: 1 ringtone, 2 notification, 3
     * alarm, 4 share, 6 track info. The ringtone entry needs telephony as well as the enabled
     * flag. Track info is offered only for a non-null item.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int itemIndex) {
        if (this.playlist != null) {
            // An out-of-range index adds no entries.
            if (this.playlist.isValidIndex(itemIndex)) {
                AudioItem item = this.playlist.getItem(itemIndex);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    // Each entry's id is the track index, which onContextItemSelected reads back.
                    menu.add(6, itemIndex, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                // Ringtone needs both the flag and telephony, the same pair setTrackAsSound
                // checks.
                if (this.ringtoneEnabled && this.hasPhoneService()) {
                    menu.add(1, itemIndex, 0, R.string.audio_context_menu_ringtone);
                }

                if (this.notificationEnabled) {
                    menu.add(2, itemIndex, 0, R.string.audio_context_menu_notification_sound);
                }

                if (this.alarmEnabled) {
                    menu.add(3, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
                }

                if (this.shareEnabled) {
                    menu.add(4, itemIndex, 0, R.string.audio_context_menu_share);
                }
            }

        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio356240_activity_title);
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
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 50 is the write-settings screen opened by requestWriteSettingsAndSet. The result
        // code is not used: access is checked again with canWriteSettings, and the request resumes
        // only if a type and index are still pending.
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingRingtoneType != -1 && this.pendingTrackIndex != -1) {
                    this.applyRingtoneWithPermission(this.pendingRingtoneType, this.pendingTrackIndex);
                }
            } else {
                this.pendingRingtoneType = -1;
                this.pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            String label;
            if (id == R.id.play) {
                if (this.audioService != null) {
                    // Play hands this playlist to the service first, so it always plays this
                    // screen's list, even when the service held another.
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.retryCount = 0;
                    Intent startIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    // Plays from the playlist's current index, or index 0 when there is no
                    // playlist. Player type 0 is the same value onStart binds with.
                    startIntent.putExtra("com.velrovan.preikanankiri.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    startIntent.putExtra("com.velrovan.preikanankiri.extra.PLAYER_TYPE", 0);
                    this.startService(startIntent);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                // Pause and stop reach the service whatever playlist it is playing.
                if (this.audioService != null) {
                    AudioService service = this.audioService;
                    Intent startIntent = new Intent(service.getPauseAction(), null, this, service.getClass());
                    this.startService(startIntent);
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    AudioService service = this.audioService;
                    Intent startIntent = new Intent(service.getStopAction(), null, this, service.getClass());
                    this.startService(startIntent);
                }
            } else if (id == R.id.prev) {
                // When the service plays another playlist, prev and next only move this playlist's
                // cursor and redraw the list; nothing starts playing.
                if (this.isPlayingCurrentPlaylist()) {
                    AudioService service = this.audioService;
                    Intent startIntent = new Intent(service.getPreviousAction(), null, this, service.getClass());
                    this.startService(startIntent);
                } else if (this.playlist != null) {
                    // previous and advance move only the local cursor; the redraw shows the new
                    // current row.
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (this.isPlayingCurrentPlaylist()) {
                    AudioService service = this.audioService;
                    Intent startIntent = new Intent(service.getNextAction(), null, this, service.getClass());
                    this.startService(startIntent);
                } else if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else {
                label = "";
                if (id == R.id.indicator_shuffle) {
                    // Toggles between SEQUENTIAL and SHUFFLE, starting from the persisted mode.
                    Playlist.ShuffleMode shuffleMode = getShuffleMode();
                    if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                        shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                        label = this.getString(R.string.audio_shuffle_is_on);
                    } else {
                        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                        label = this.getString(R.string.audio_shuffle_is_off);
                    }

                    this.setPlaylistMode(shuffleMode, label);
                } else if (id == R.id.indicator_repeat) {
                    Playlist.RepeatMode repeatMode = this.getRepeatMode();
                    // Cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
                    switch(repeatMode) {
                        case OFF:
                            repeatMode = Playlist.RepeatMode.ONE_TRACK;
                            label = this.getString(R.string.repeating_current_song);
                            break;
                        case ONE_TRACK:
                            repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                            label = this.getString(R.string.repeating_all_songs);
                            break;
                        case ALL_TRACKS:
                            repeatMode = Playlist.RepeatMode.OFF;
                            label = this.getString(R.string.repeat_is_off);
                            break;
                        // An unknown mode changes nothing and shows no toast.
                        default:
                            return;
                    }

                    this.setRepeatMode(repeatMode, label);
                }
            }

        }
    }

    /**
     * Reads the group as the action and the item id as the track index. An item id of -1 and
     * unknown groups go to super. Every handled group returns true, even when the action did
     * nothing.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        } else {
            switch(item.getGroupId()) {
                case 1:
                    // Without write-settings access the user is sent to the system screen first;
                    // the storage permission is checked after that.
                    if (this.ringtoneEnabled) {
                        if (this.canWriteSettings()) {
                            this.applyRingtoneWithPermission(1, trackIndex);
                        } else {
                            this.requestWriteSettingsAndSet(1, trackIndex);
                        }
                    }
                    break;
                case 2:
                    if (this.notificationEnabled) {
                        if (this.canWriteSettings()) {
                            this.applyRingtoneWithPermission(2, trackIndex);
                        } else {
                            this.requestWriteSettingsAndSet(2, trackIndex);
                        }
                    }
                    break;
                case 3:
                    if (this.alarmEnabled) {
                        if (this.canWriteSettings()) {
                            this.applyRingtoneWithPermission(3, trackIndex);
                        } else {
                            this.requestWriteSettingsAndSet(3, trackIndex);
                        }
                    }
                    break;
                case 4:
                    if (this.shareEnabled) {
                        Intent intent = null;
                        if (this.playlist != null) {
                            AudioItem audioItem = this.playlist.getItem(trackIndex);
                            if (audioItem != null) {
                                // The text describes the chosen row, not what the service is
                                // playing.
                                String shareText = this.buildNowPlayingText(audioItem);
                                if (shareText.length() == 0) {
                                    shareText = this.getString(R.string.listening_to, AppSettings.getAppName(this, this.appNameId));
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
                            this.startActivity(intent);
                        }
                    }
                    break;
                // Group 6 and groups 11 to 19 are handled here: 11 downloads and then plays, 12
                // downloads, 13 cancels a download, 14 and 15 play, 16 pauses, 17 stops, 18
                // restarts, 19 deletes the cached file.
                default:
                    Intent serviceIntent;
                    switch(item.getGroupId()) {
                        case 6:
                            if (this.playlist != null) {
                                AudioItem audioItem = this.playlist.getItem(trackIndex);
                                if (audioItem != null) {
                                    audioItem.type.isLiveStream();
                                    // Stores the item and shows the progress dialog;
                                    // onPrepareDialog for id 3 starts the actual fetch.
                                    this.trackInfoItem = audioItem;
                                    this.showDialog(3);
                                }
                            }
                            break;
                        case 11:
                            if (this.playlist != null) {
                                AudioItem audioItem = this.playlist.getItem(trackIndex);
                                if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                    // Each PendingIntent gets its own request code from
                                    // IdGenerator, since PendingIntents that differ only in extras
                                    // are treated as the same one.
                                    int requestCode = IdGenerator.next();
                                    Playlist playlist = this.playlist;
                                    String title = audioItem.title;
                                    // The play intent carries the track index, player type,
                                    // playlist id, manager prefix, optional title and a pending
                                    // LOAD intent for the saved playlist file.
                                    Intent playIntent = new Intent("com.velrovan.preikanankiri.audio.action.PLAY", null, this, AudioService.class);
                                    playIntent.putExtra("com.velrovan.preikanankiri.extra.TRACK_INDEX", trackIndex);
                                    playIntent.putExtra("com.velrovan.preikanankiri.extra.PLAYER_TYPE", 0);
                                    if (playlist != null) {
                                        playIntent.putExtra("com.velrovan.preikanankiri.extra.PLAYLIST_ID", playlist.id);
                                    }

                                    playIntent.putExtra("com.velrovan.preikanankiri.extra.PLAYLIST_MANAGER_PREFIX", Audio356240_PlaylistManager.getActionPrefix());
                                    if (title != null && !title.isEmpty()) {
                                        playIntent.putExtra("com.velrovan.preikanankiri.extra.TITLE", title);
                                    }

                                    Intent loadIntent = Audio356240_PlaylistManager.createLoadIntent(this, "Audio356240_playlist.json");
                                    playIntent.putExtra("com.velrovan.preikanankiri.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                                    PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                                    if (playPendingIntent != null) {
                                        // With the cache service bound, the download starts
                                        // directly. Otherwise the service is started with a
                                        // DOWNLOAD intent carrying the same play intent for
                                        // autoplay.
                                        if (this.cacheService != null) {
                                            this.cacheService.startDownload(audioItem.uri, false, true, playPendingIntent);
                                        } else {
                                            Intent downloadIntent = new Intent("com.velrovan.preikanankiri.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                            downloadIntent.putExtra("com.velrovan.preikanankiri.extra.FROM_URI", audioItem.uri);
                                            downloadIntent.putExtra("com.velrovan.preikanankiri.extra.AUTOPLAY", true);
                                            downloadIntent.putExtra("com.velrovan.preikanankiri.extra.AUTOPLAY_INTENT", playPendingIntent);
                                            this.startService(downloadIntent);
                                        }

                                        getEventName();
                                        this.getActivityTitleForAnalytics();
                                    } else {
                                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                            break;
                        case 12:
                            if (this.playlist != null) {
                                AudioItem audioItem = this.playlist.getItem(trackIndex);
                                if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                    if (this.cacheService != null) {
                                        // Queues the download without autoplay, with the same
                                        // fallback to a DOWNLOAD intent when the cache service is
                                        // unbound.
                                        this.cacheService.download(audioItem.uri);
                                    } else {
                                        serviceIntent = new Intent("com.velrovan.preikanankiri.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                        serviceIntent.putExtra("com.velrovan.preikanankiri.extra.FROM_URI", audioItem.uri);
                                        serviceIntent.putExtra("com.velrovan.preikanankiri.extra.AUTOPLAY", false);
                                        this.startService(serviceIntent);
                                    }
                                }
                            }
                            break;
                        case 13:
                            if (this.playlist != null && this.cacheService != null) {
                                AudioItem audioItem = this.playlist.getItem(trackIndex);
                                if (audioItem != null) {
                                    this.cacheService.cancelDownload(audioItem.uri);
                                }
                            }
                            break;
                        case 14:
                        case 15:
                            // Both groups simply play the row.
                            this.playTrackAt(trackIndex);
                            getEventName();
                            this.getActivityTitleForAnalytics();
                            break;
                        case 16:
                            // Pause and stop act only on the track the service is playing from
                            // this playlist; other rows are ignored.
                            if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex)) {
                                this.audioService.retryCount = 0;
                                this.audioService.setAutoPlay(false);
                                serviceIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                                this.startService(serviceIntent);
                            }
                            break;
                        case 17:
                            if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex)) {
                                this.audioService.retryCount = 0;
                                this.audioService.setAutoPlay(false);
                                serviceIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                                this.startService(serviceIntent);
                            }
                            break;
                        case 18:
                            if (this.audioService != null && this.playlist != null) {
                                boolean updated = false;
                                // Restarting the current track seeks the service to 0. Any track's
                                // stored cache position is reset to 0 when the cache service is
                                // bound. The list redraws only if something changed.
                                if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex)) {
                                    this.audioService.retryCount = 0;
                                    this.audioService.setAutoPlay(false);
                                    this.audioService.seekTo(0);
                                    if (this.cacheService != null) {
                                        this.cacheService.setProgress(this.playlist.getUri(trackIndex), 0);
                                    }

                                    updated = true;
                                } else if (this.cacheService != null) {
                                    this.cacheService.setProgress(this.playlist.getUri(trackIndex), 0);
                                    updated = true;
                                }

                                if (updated) {
                                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                    if (adapter != null) {
                                        adapter.notifyDataSetChanged();
                                    }
                                }
                            }
                            break;
                        case 19:
                            if (this.playlist != null) {
                                AudioItem audioItem = this.playlist.getItem(trackIndex);
                                if (audioItem != null) {
                                    if (this.cacheService != null) {
                                        // With the cache service bound, the cached file is deleted
                                        // directly; otherwise a DELETE intent starts the service
                                        // to do it.
                                        this.cacheService.deleteCached(audioItem.uri);
                                    } else {
                                        serviceIntent = new Intent("com.velrovan.preikanankiri.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                        serviceIntent.putExtra("com.velrovan.preikanankiri.extra.FROM_URI", audioItem.uri);
                                        this.startService(serviceIntent);
                                    }
                                }
                            }
                            break;
                        default:
                            // Unknown groups go to super, as does an item id of -1 above.
                            return super.onContextItemSelected(item);
                    }
            }

            return true;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Obtained before onStart registers any receiver through it.
        this.localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio356240_activity_title);
        // The music controls are inflated before any button lookup, because play, pause and the
        // other controls are found by id afterwards. -1 as the inflated id is View.NO_ID, which
        // keeps the ids from the inflated layout.
        ViewStub stub = (ViewStub) this.findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View view = stub.inflate();
            if (view == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            // Every control reports to onClick, which switches on the view id.
            this.playButton.setOnClickListener(this);
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton)this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton)this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton)this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // recyclerView is used without a null check here, in playTrackAt and in the receivers, so
        // the audio_main layout must contain R.id.recycler.
        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        // setHasFixedSize tells RecyclerView that changes to the adapter's contents do not change
        // its own size.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.appNameId == -1) {
            // Looked up only while the field still holds the constructor's -1.
            this.appNameId = AppSettings.getAppNameId(this);
        }

        boolean shouldGetTrackInfo = false;
        // State restored from a recreation; the keys must match onSaveInstanceState. A saved
        // track-info item means a fetch was in progress, and it is repeated.
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.trackInfoItem != null) {
                shouldGetTrackInfo = true;
            }

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                // The restored title is shown before any service broadcast arrives.
                this.setTrackTitle(this.statusText);
            }

            this.showProgressAction = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        Intent intent = this.getIntent();
        if (intent != null) {
            // AutoPlayTrack selects a track to start once both the playlist and the service are
            // ready; -1 means none.
            this.lastAutoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            // fromNotification suppresses only plain auto-play; an explicit AutoPlayTrack still
            // plays.
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Plain auto-play happens only on a first launch that did not come from the notification.
        this.autoPlay = savedInstanceState == null && !fromNotification;
        // If the manager is idle, the playlist is either loaded from its saved file (expandable)
        // or built straight from resources. If the manager is busy, this activity waits for its
        // broadcasts, with the spinner showing while it expands.
        if (!Audio356240_PlaylistManager.isLoading(this)) {
            // isExpandable decides from the track types and track files arrays.
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio356240_track_types, R.array.Audio356240_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // 86400000 ms is 24 hours; 0 is passed while track info is showing or being
                // fetched.
                long maxDownloadAgeMilliseconds = 86400000L;
                if (this.showingTrackInfo || shouldGetTrackInfo) {
                    maxDownloadAgeMilliseconds = 0L;
                }

                this.loadPlaylist(maxDownloadAgeMilliseconds);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio356240/playlist_825754_495624_356240";
                // loadFromResources reads the arrays here on the UI thread, and the playlist is
                // shown at once with no manager round trip.
                expander = expander.loadFromResources(this, R.array.Audio356240_track_files, R.array.Audio356240_track_titles, R.array.Audio356240_track_descriptions, R.array.Audio356240_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = this.getShuffleMode();
                expander.repeatMode = this.getRepeatMode();
                expander.id = this.getClass().getName();
                // Built with the same path, source, id and stored modes as expandPlaylist uses.
                this.playlist = expander.build();
                this.updatePlaylistView();
            }
        } else {
            // After a recreation these flags come from the saved state; only a fresh start
            // recomputes them.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio356240_track_types, R.array.Audio356240_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }

            // Only an expansion shows the spinner; a load in progress waits for its broadcast
            // without one.
            if (Audio356240_PlaylistManager.isExpanding(this)) {
                this.startRefreshSpinner();
            }
        }

        // Volume keys control the music stream
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        // "window" is the Context.WINDOW_SERVICE name.
        Display display = ((WindowManager)this.getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            this.lastScreenRotation = display.getRotation();
        }

        // -1 asks applyThemeColors to derive the color from the toolbar theme until
        // onToolbarSwatchReady supplies one.
        this.applyThemeColors(-1);
    }

    /**
     * Id 2 is the track info dialog and id 3 the progress dialog shown while info is fetched. Both
     * are managed dialogs, so onPrepareDialog fills them each time they are shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch(id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                // Kept in a field so onPrepareDialog and onSaveInstanceState can reach its
                // children.
                this.trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                // Closing the info dialog either way clears showingTrackInfo, so
                // onSaveInstanceState no longer records it as showing.
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        Audio356240.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio356240.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                ProgressDialog pDialog = new ProgressDialog(this);
                pDialog.setMessage(this.getString(R.string.getting_track_info));
                // The fetch reports no progress, so the dialog spins without a fixed end.
                pDialog.setIndeterminate(true);
                pDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog cancels the fetch and removes the dialog.
                        if (Audio356240.this.trackInfoTask != null) {
                            Audio356240.this.trackInfoTask.cancel(true);
                            Audio356240.this.trackInfoTask = null;
                            Audio356240.this.trackInfoItem = null;
                            // Removing the dialog rather than dismissing it makes the next
                            // showDialog(3) build a new one.
                            Audio356240.this.removeDialog(3);
                        }

                    }
                });
                dialog = pDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * The refresh item is kept only when
     * needRefreshAction is set, and a spinner requested before the menu existed is started here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        MenuItem shareMenuItem;
        if (this.shareMenuEnabled) {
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

        if (this.needRefreshAction) {
            // Kept so the spinner methods can expand and collapse it later.
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.showProgressAction) {
                this.startRefreshSpinner();
            }
        } else {
            this.refreshMenuItem = null;
            // Without a refresh action the entry is removed and the field cleared, so the spinner
            // calls only update showProgressAction.
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running info fetch and drops the service reference; unbinding is done in onStop.
     */
    @Override
    protected void onDestroy() {
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }

        this.trackInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        boolean consumed = true;
        switch(itemId) {
            case R.id.goto_current_track:
                // This entry only shows the no_current_track message.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
                // The list position is saved before expanding, so the rebuilt list scrolls back to
                // the same row.
                this.saveListPosition();
                this.expandPlaylist();
                getEventName();
                this.getActivityTitleForAnalytics();
                break;
            case R.id.repeat_mode_all:
                // Without a playlist, the repeat choice is passed to super instead.
                if (this.playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    this.setRepeatMode(repeatMode, null);
                } else {
                    consumed = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    this.setRepeatMode(repeatMode, null);
                } else {
                    consumed = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    this.setRepeatMode(repeatMode, null);
                } else {
                    consumed = false;
                }
                break;
            case R.id.share:
                String shareText = "";
                // A prepared service's now-playing text is used unless it is the no_track text,
                // and a remote item adds its uri. Otherwise the playlist's current item is
                // described, and an empty result falls back to the app name.
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String text = this.audioService.getNowPlayingText();
                    if (text != null && text.length() > 0 && !text.equals(this.getString(R.string.no_track))) {
                        shareText = this.getString(R.string.listening_to, text);
                    }

                    AudioItem audioItem = this.audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasUri()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }

                        shareText = shareText + audioItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = this.playlist.getCurrentItem();
                    shareText = this.buildNowPlayingText(audioItem);
                }

                if (shareText.length() == 0) {
                    shareText = this.getString(R.string.listening_to, AppSettings.getAppName(this, this.appNameId));
                }

                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(intent);
                break;
            case R.id.shuffle_mode_off:
                // consumed stays false for both shuffle entries, so super.onOptionsItemSelected
                // also receives them after the mode is applied.
                consumed = false;
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                this.setPlaylistMode(shuffleMode, null);
                break;
            case R.id.shuffle_mode_on:
                consumed = false;
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                this.setPlaylistMode(shuffleMode, null);
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(stopIntent);
                }
                break;
            default:
                consumed = false;
        }

        if (!consumed) {
            // Unconsumed items go to super; false is returned only when super also declines.
            if (!super.onOptionsItemSelected(item)) {
                return false;
            }
        }

        return true;
    }

    /**
     * List position, player state and current track are saved on every pause.
     */
    @Override
    protected void onPause() {
        super.onPause();
        // Saved on every pause, so a refresh or recreation can scroll back to the same row.
        this.saveListPosition();
        this.configurationRetained = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Each section (artist, album, year, stream status, description) shows its heading and
            // rule only when its text is non-empty, and is hidden otherwise.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    String title = this.getString(R.string.track_has_no_title);
                    // A null or empty title falls back to track_has_no_title.
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        title = this.trackInfoTitle;
                    }

                    titleView.setText(title);
                }

                View artistHeadingView = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistRuleView = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }

                    if (artistRuleView != null) {
                        artistRuleView.setVisibility(View.VISIBLE);
                    }

                    if (artistTextView != null) {
                        artistTextView.setText(this.trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.GONE);
                    }

                    if (artistRuleView != null) {
                        artistRuleView.setVisibility(View.GONE);
                    }

                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }

                View albumHeadingView = this.trackInfoView.findViewById(R.id.album_heading);
                View albumRuleView = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.VISIBLE);
                    }

                    if (albumRuleView != null) {
                        albumRuleView.setVisibility(View.VISIBLE);
                    }

                    if (albumTextView != null) {
                        albumTextView.setText(this.trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.GONE);
                    }

                    if (albumRuleView != null) {
                        albumRuleView.setVisibility(View.GONE);
                    }

                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }

                View yearHeadingView = this.trackInfoView.findViewById(R.id.year_heading);
                View yearRuleView = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.VISIBLE);
                    }

                    if (yearRuleView != null) {
                        yearRuleView.setVisibility(View.VISIBLE);
                    }

                    if (yearTextView != null) {
                        yearTextView.setText(this.trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.GONE);
                    }

                    if (yearRuleView != null) {
                        yearRuleView.setVisibility(View.GONE);
                    }

                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeadingView = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastRuleView = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastRuleView != null) {
                        shoutcastRuleView.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(this.trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.GONE);
                    }

                    if (shoutcastRuleView != null) {
                        shoutcastRuleView.setVisibility(View.GONE);
                    }

                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeadingView = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionRuleView = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    }

                    if (descriptionRuleView != null) {
                        descriptionRuleView.setVisibility(View.VISIBLE);
                    }

                    if (descriptionTextView != null) {
                        descriptionTextView.setText(this.trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Scrolling is posted because the new text is not laid out yet.
                            // trackInfoScrollY is 0 for fresh info and holds the saved offset
                            // after a recreation.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio356240.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.GONE);
                    }

                    if (descriptionRuleView != null) {
                        descriptionRuleView.setVisibility(View.GONE);
                    }

                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // The fetch starts each time the progress dialog is shown, including when a recreated
            // activity shows it again with the restored item.
            final AudioItem item = this.trackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A live stream queries stream metadata unless isNewHtml rejects the uri. The
                    // failure callback (TrackPickerListener) records the stream's uri in lastBadHtml.
                    if (this.isNewHtml(item.uri)) {
                        this.trackInfoItem = item;
                        StreamInfoTask.Callback callback = new TrackPickerListener(this, item);
                        StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
                        this.trackInfoTask = streamInfoTask;
                        // The stream lookup runs in the background, and TrackPickerListener
                        // receives its result.
                        streamInfoTask.execute(new String[]{item.uri});
                    } else {
                        this.showTrackInfo(item, StreamMetadata.empty());
                    }
                } else {
                    this.trackInfoItem = item;
                    // Items that are not live streams share TrackInfoCallback, whichever task
                    // reads them.
                    InfoCallback callback = new TrackInfoCallback(this, item);
                    if (item.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                        this.trackInfoTask = assetInfoTask;

                        try {
                            String filename = item.uri;
                            String folder = this.playlist != null ? this.playlist.folder : null;
                            // Asset tracks live under the playlist folder when one is set: folder
                            // "music" and uri "a.mp3" open "music/a.mp3".
                            if (folder != null && !"".equals(folder)) {
                                filename = folder + "/" + filename;
                            }

                            // openFd works only for uncompressed assets; an IOException, including
                            // a missing file, falls back to ShowTrackInfoRunnable.
                            assetInfoTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(filename)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            this.trackInfoTask = null;
                            this.trackInfoItem = null;
                            if (this.handler != null) {
                                this.handler.post(new ShowTrackInfoRunnable(this, item));
                            }
                        }
                    } else {
                        FileInfoTask fileInfoTask = new FileInfoTask(callback);
                        this.trackInfoTask = fileInfoTask;
                        // Other items are read from their uri with FileInfoTask.
                        fileInfoTask.execute(new String[]{item.uri});
                    }
                }
            } else if (this.handler != null) {
                // With no pending item, the error runnable is posted instead of a fetch.
                this.handler.post(new ShowTrackInfoErrorRunnable(this));
            }
        }

    }

    /**
     * Checks the submenu entry matching the persisted shuffle and repeat modes each time the menu
     * opens; repeat defaults to the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu subMenu = shuffleMenuItem.getSubMenu();
            if (subMenu != null) {
                // Read from preferences each time, so the menu follows changes made through the
                // indicator buttons.
                Playlist.ShuffleMode shuffleMode = this.getShuffleMode();
                MenuItem subMenuItem = null;
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    subMenuItem = subMenu.findItem(R.id.shuffle_mode_off);
                } else {
                    subMenuItem = subMenu.findItem(R.id.shuffle_mode_on);
                }

                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }

        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu repeatSubMenu = repeatMenuItem.getSubMenu();
            if (repeatSubMenu != null) {
                Playlist.RepeatMode repeatMode = this.getRepeatMode();
                // Starts at the off entry, so any mode other than ONE_TRACK and ALL_TRACKS checks
                // off.
                int repeatModeId = R.id.repeat_mode_off;
                switch(repeatMode) {
                    case ONE_TRACK:
                        repeatModeId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatModeId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                MenuItem repeatSubMenuItem = repeatSubMenu.findItem(repeatModeId);
                if (repeatSubMenuItem != null) {
                    repeatSubMenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes are the ringtone types passed by applyRingtoneWithPermission, with 3
        // mapped to sound type 4 for alarms. A grant is grantResults[0] == PERMISSION_GRANTED;
        // an empty result array counts as denial.
        switch(requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // pendingTrackIndex still holds the track chosen before the prompt.
                    this.setTrackAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setTrackAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setTrackAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // Pending fields are cleared on every result, including codes this class did not request,
        // so a later settings round trip cannot replay an old request.
        this.pendingRingtoneType = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Runs only for expandable playlists. An EXPANDED status triggers another expansion and a
     * SAVED one reloads with the 24-hour limit; other statuses leave the current list.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            // Ads are refreshed only on this expandable path.
            AdManager.refresh();
            PlaylistStatus status = Audio356240_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxDownloadAgeMilliseconds = 86400000L;
                this.loadPlaylist(maxDownloadAgeMilliseconds);
            }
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
        // Stays set until the next onPause clears it.
        this.configurationRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keys must match the reads in onCreate. The info item is saved only while a fetch is in
     * progress. The scroll offset is written only while the info dialog shows; otherwise onCreate
     * falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", this.trackInfoItem);
        }

        // Saved so a recreated activity still skips a stream whose info lookup failed.
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View trackInfoScrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (trackInfoScrollView != null) {
                // The offset is read from the view at save time, so the dialog reopens where the
                // user left it.
                this.trackInfoScrollY = trackInfoScrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.showProgressAction);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Binds to the audio service once; serviceBinding guards against a second bind while the first
     * is still pending.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.streamType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            Intent startIntent = new Intent("com.velrovan.preikanankiri.audio.action.START", null, this, AudioService.class);
            // Player type 0, the same value the play button sends.
            startIntent.putExtra("com.velrovan.preikanankiri.extra.PLAYER_TYPE", 0);
            this.bindService(startIntent, this.audioConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is bound beside the audio service.
        if (!this.cacheBound) {
            // cacheBound takes bindService's result, so a failed bind leaves it false and the next
            // onStart tries again.
            this.cacheBound = this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }

        IntentFilter intentFilter;
        // Receivers are registered with LocalBroadcastManager, so only broadcasts sent inside this
        // process arrive. Each is registered once and cleared in onStop, so the next onStart
        // registers a fresh one.
        if (this.audioServiceReceiver == null) {
            intentFilter = new IntentFilter("com.velrovan.preikanankiri.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.velrovan.preikanankiri.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.velrovan.preikanankiri.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.velrovan.preikanankiri.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.velrovan.preikanankiri.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }

        if (this.setRingtoneReceiver == null) {
            intentFilter = new IntentFilter("com.velrovan.preikanankiri.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.velrovan.preikanankiri.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, intentFilter);
            }
        }

        if (this.playlistManagerReceiver == null) {
            // Every action carries this screen's prefix, so another section's manager results are
            // not received here.
            intentFilter = new IntentFilter("com.velrovan.preikanankiri.Audio356240.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.velrovan.preikanankiri.Audio356240.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.velrovan.preikanankiri.Audio356240.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.velrovan.preikanankiri.Audio356240.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.velrovan.preikanankiri.Audio356240.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, intentFilter);
            }
        }

        // Syncs the controls right away in case the service is already bound.
        this.updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is saved here unless the manager is saving or expanding it.
        if (this.playlistExpandable && !Audio356240_PlaylistManager.isSaving(this)) {
            this.savePlaylist();
        }

        if (this.cacheSyncTask != null) {
            // Cancelled so its onPostExecute skips the redraw of a stopped list.
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        // Unbinding, also of a binding still connecting, resets both flags so the next onStart
        // binds again.
        if (this.serviceBound || this.serviceBinding) {
            this.unbindService(this.audioConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }

        if (this.cacheBound) {
            this.unbindService(this.cacheConnection);
            this.cacheBound = false;
        }

        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.setRingtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }

        if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        // Clearing seekBar ends the progress loop, and clearing the title view makes the next
        // update look the title up again.
        this.trackTitleView = null;
        this.seekBar = null;
        this.stopRefreshSpinner();
    }

    /**
     * -1 means there is no primary swatch, and the controls background is left as it is. The
     * accent color goes to applyThemeColors, where -1 falls back to the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int accentColor) {
        if (primaryColor != -1) {
            this.toolbarColor = primaryColor;
            LinearLayout musicControls = (LinearLayout)this.findViewById(R.id.music_controls);
            if (musicControls != null) {
                // The controls background takes the primary swatch, and the controls on it take
                // the accent color below.
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }

        this.applyThemeColors(accentColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Reconciles the cache service's records with the files on disk and with what the audio
     * service is playing, off the UI thread. doInBackground returns whether any record changed.
     * onPostExecute redraws the list only then, and only if the task was not cancelled. onStop
     * cancels it, and the loops check isCancelled between items.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set before execute; the task reads every field through this reference.
         */
        Audio356240 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = this.activity.playlist;
            boolean cacheUpdated = false;
            if (playlist != null && this.activity.cacheService != null) {
                // Both flags are read from NetworkUtils once per run. A cached record stays cached
                // only when isCacheEnabled is true and its file exists.
                boolean downloadOnCellular = NetworkUtils.isCacheEnabled();
                boolean downloadOnBackground = NetworkUtils.isDownloadAllowed();
                AudioItem item;
                String uri;
                boolean itemCurrent;
                CacheItem.CacheState state;
                if (this.activity.audioService != null) {
                    // Decided once per run.
                    boolean samePlaylist = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    AudioItem currentTrack = null;
                    if (samePlaylist) {
                        currentTrack = this.activity.audioService.getCurrentItem();
                    } else {
                        // When another playlist is playing, rows are compared against
                        // AudioItem.empty() instead of the service's current item.
                        currentTrack = AudioItem.empty();
                    }

                    int count = this.activity.playlist.size();

                    for(int i = 0; i < count && !this.isCancelled(); ++i) {
                        item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            uri = item.uri;
                            itemCurrent = item.isSameAs(currentTrack);
                            if (this.activity.cacheService.hasEntry(uri)) {
                                CacheItem cacheItem = this.activity.cacheService.getCacheItem(uri);
                                // Example: a completed record whose file was deleted is marked not
                                // completed, and the list is redrawn.
                                if (cacheItem.completed) {
                                    if (!(downloadOnCellular && this.activity.cachedFileExists(cacheItem.fileName))) {
                                        this.activity.cacheService.setCompleted(uri, false);
                                        cacheUpdated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (downloadOnCellular && this.activity.cachedFileExists(cacheItem.fileName)) {
                                        this.activity.cacheService.setCompleted(uri, true);
                                    } else {
                                        this.activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }

                                    cacheUpdated = true;
                                }

                                state = cacheItem.state;
                                // QUEUED items are queued again when isDownloadAllowed is true,
                                // skipping live streams and non-downloadable items. A PLAYING or
                                // STREAMING record is reset to STOPPED unless it is the service's
                                // current track in this playlist.
                                if (downloadOnBackground && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        this.activity.cacheService.download(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!samePlaylist || !itemCurrent)) {
                                    this.activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    cacheUpdated = true;
                                }
                            }

                            // The current track's record follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused.
                            if (samePlaylist) {
                                if (itemCurrent) {
                                    if (this.activity.audioService.isPlaying()) {
                                        if (this.activity.audioService.isStreaming()) {
                                            this.activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        } else {
                                            this.activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        }

                                        // Every status write for the current track counts as a
                                        // change, even when the record already held that state.
                                        cacheUpdated = true;
                                    } else if (this.activity.audioService.isPaused()) {
                                        this.activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                        cacheUpdated = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run, and playback states are left
                    // untouched.
                    int count = this.activity.playlist.size();

                    for(int i = 0; i < count && !this.isCancelled(); ++i) {
                        item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            uri = item.uri;
                            if (this.activity.cacheService.hasEntry(uri)) {
                                CacheItem cacheItem = this.activity.cacheService.getCacheItem(uri);
                                if (cacheItem.completed) {
                                    if (!(downloadOnCellular && this.activity.cachedFileExists(cacheItem.fileName))) {
                                        this.activity.cacheService.setCompleted(uri, false);
                                        cacheUpdated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (downloadOnCellular && this.activity.cachedFileExists(cacheItem.fileName)) {
                                        this.activity.cacheService.setCompleted(uri, true);
                                    } else {
                                        this.activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }

                                    cacheUpdated = true;
                                }
                            }
                        }
                    }
                }
            } else if (this.activity.playlist != null) {
                AudioCacheService service = this.activity.cacheService;
            }

            // Boxed so onPostExecute can cast the Object result back to Boolean.
            return new Boolean(cacheUpdated);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean dataChanged = (Boolean)result;
            // A cancelled task never redraws, even when it changed records.
            if (!this.isCancelled()) {
                if (dataChanged) {
                    if (this.activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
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
            } else {
                if ("com.velrovan.preikanankiri.SetRingtoneService.ERROR".equals(action)) {
                }
            }

        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.velrovan.preikanankiri.Audio356240.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before this.playlist is replaced. It is true only when the service
                // exists and either has no playlist or plays the old activity playlist. Checking
                // after the replacement would compare against the new list instead.
                boolean isPlayingPrimaryPlaylist = true;
                if (Audio356240.this.audioService == null || Audio356240.this.audioService.getPlaylist() != null && !Audio356240.this.audioService.getPlaylist().isSamePlaylist(Audio356240.this.playlist)) {
                    isPlayingPrimaryPlaylist = false;
                }

                // Shuffle and repeat come from preferences and override whatever the loaded file
                // stored.
                Playlist.RepeatMode repeatMode = Audio356240.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio356240.this.getShuffleMode();
                Playlist loadedPlaylist = Audio356240_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    // The manager's static playlist object becomes this screen's playlist itself,
                    // so changes made here are also seen through the manager.
                    Audio356240.this.playlist = loadedPlaylist;
                    Audio356240.this.playlist.repeatMode = repeatMode;
                    Audio356240.this.playlist.shuffleMode = shuffleMode;
                    // mergePlaylist may already hand the list to the service; the
                    // isPlayingPrimaryPlaylist step below sets it again.
                    Audio356240.this.mergePlaylist(Audio356240.this.playlist);
                    Audio356240.this.updatePlaylistView();
                    Audio356240.this.updateShuffleIndicator(Audio356240.this.getShuffleMode());
                    Audio356240.this.updateRepeatIndicator(Audio356240.this.getRepeatMode());
                    // A loaded playlist is written back at once. expandPlaylist instead asks the
                    // manager to save through SAVE_AFTER_EXPANDING.
                    Audio356240.this.savePlaylist();
                    // The service gets the new list only if it was on the old one or had none;
                    // otherwise its own playlist stays.
                    if (isPlayingPrimaryPlaylist) {
                        // audioService is non-null here, because isPlayingPrimaryPlaylist is false
                        // without it.
                        Audio356240.this.audioService.setPlaylist(Audio356240.this.playlist);
                        Audio356240.this.audioService.retryCount = 0;
                    }

                    // Resyncs the controls against the newly handed-over list.
                    Audio356240.this.updateSeekBar();
                    // Restores the paused blink after the list is replaced, matching what
                    // onServiceConnected does.
                    if (Audio356240.this.audioService != null && Audio356240.this.isPlayingCurrentPlaylist() && Audio356240.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (Audio356240.this.blinkTimer != null) {
                            Audio356240.this.blinkTimer.start();
                        }
                    }
                }
            } else if ("com.velrovan.preikanankiri.Audio356240.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // There is no saved playlist, so it is rebuilt from the resource arrays.
                Audio356240.this.expandPlaylist();
            } else {
                if ("com.velrovan.preikanankiri.Audio356240.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                    boolean isPlayingPrimaryPlaylist = true;
                    if (Audio356240.this.audioService == null || Audio356240.this.audioService.getPlaylist() != null && !Audio356240.this.audioService.getPlaylist().isSamePlaylist(Audio356240.this.playlist)) {
                        isPlayingPrimaryPlaylist = false;
                    }

                    Playlist.RepeatMode repeatMode = Audio356240.this.getRepeatMode();
                    Playlist.ShuffleMode shuffleMode = Audio356240.this.getShuffleMode();
                    Playlist loadedPlaylist = Audio356240_PlaylistManager.getCurrentPlaylist();
                    if (loadedPlaylist != null) {
                        Audio356240.this.playlist = loadedPlaylist;
                        Audio356240.this.playlist.repeatMode = repeatMode;
                        Audio356240.this.playlist.shuffleMode = shuffleMode;
                        Audio356240.this.mergePlaylist(Audio356240.this.playlist);
                        Audio356240.this.updatePlaylistView();
                        Audio356240.this.updateShuffleIndicator(Audio356240.this.getShuffleMode());
                        Audio356240.this.updateRepeatIndicator(Audio356240.this.getRepeatMode());
                        if (isPlayingPrimaryPlaylist) {
                            Audio356240.this.audioService.setPlaylist(Audio356240.this.playlist);
                            Audio356240.this.audioService.retryCount = 0;
                        }
                    }

                    // The spinner stops even when no playlist came back.
                    Audio356240.this.stopRefreshSpinner();
                } else {
                    if ("com.velrovan.preikanankiri.Audio356240.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                    } else {
                        if ("com.velrovan.preikanankiri.Audio356240.PlaylistManager.broadcast.ERROR".equals(action)) {
                            PlaylistStatus status = null;
                            String statusName = intent.getStringExtra("com.velrovan.preikanankiri.PlaylistManager.extra.STATUS");
                            if (statusName != null) {
                                // valueOf throws on a status name that is not a PlaylistStatus.
                                // Only ERROR_EXPANDING has a visible effect: the refresh spinner
                                // stops.
                                status = PlaylistStatus.valueOf(statusName);
                                switch(status) {
                                    case ERROR_SAVING:
                                    case ERROR_LOADING:
                                        break;
                                    case ERROR_EXPANDING:
                                        Audio356240.this.stopRefreshSpinner();
                                        break;
                                    default:
                                        break;
                                }
                            }
                        }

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
        /**
         * Reacts to the service's local broadcasts. All of them are ignored unless the service is
         * playing this activity's playlist, so another playlist's state never reaches these
         * controls.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Audio356240.this.isPlayingCurrentPlaylist()) {
                String text;
                if ("com.velrovan.preikanankiri.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.velrovan.preikanankiri.extra.STATE");
                    intent.getIntExtra("com.velrovan.preikanankiri.extra.PLAYER_TYPE", 0);
                    // valueOf throws when the STATE extra is absent or is not a PlaybackState
                    // name.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                    switch(state) {
                        case Preparing:
                            if (Audio356240.this.audioService != null) {
                                // At the start of preparing, the title is taken from the service
                                // rather than from the broadcast.
                                Audio356240.this.setTrackTitle(Audio356240.this.audioService.getNowPlayingText());
                            }

                            // Preparing already counts as playing for the buttons, so pause shows
                            // while the track loads.
                            Audio356240.this.updatePlayPauseButtons(true);
                            if (Audio356240.this.blinkTimer != null) {
                                // The blink timer is stopped and the time forced visible, since a
                                // stop can land on the hidden phase.
                                if (Audio356240.this.currentTimeView != null) {
                                    Audio356240.this.blinkTimer.stop();
                                    Audio356240.this.currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }

                            if (Audio356240.this.seekBar != null) {
                                // seekBar may be null after onStop, and Preparing then leaves the
                                // bar alone.
                                Audio356240.this.seekBar.setProgress(0);
                            }

                            Audio356240.this.setCurrentTimeText("0:00");
                            break;
                        case Stopped:
                            if (Audio356240.this.seekBar == null) {
                                // Unlike Preparing, Stopped looks the bar up again when the field
                                // is null.
                                Audio356240.this.seekBar = (SeekBar)Audio356240.this.findViewById(R.id.seekbar);
                            }

                            if (Audio356240.this.seekBar != null) {
                                Audio356240.this.seekBar.setProgress(0);
                            }

                            Audio356240.this.setCurrentTimeText("0:00");
                            Audio356240.this.updatePlayPauseButtons(false);
                            if (Audio356240.this.blinkTimer != null) {
                                if (Audio356240.this.currentTimeView != null) {
                                    Audio356240.this.blinkTimer.stop();
                                    Audio356240.this.currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }

                            // After a stop the title is blanked unless it already shows the
                            // no_track text.
                            if (Audio356240.this.statusText != null) {
                                text = Audio356240.this.getString(R.string.no_track);
                                if (!Audio356240.this.statusText.equals(text)) {
                                    Audio356240.this.setTrackTitle("");
                                }
                            }
                            break;
                        case Playing:
                            // updateSeekBar restarts the progress loop for the new playing state.
                            Audio356240.this.updateSeekBar();
                            Audio356240.this.updatePlayPauseButtons(true);
                            if (Audio356240.this.blinkTimer != null) {
                                if (Audio356240.this.currentTimeView != null) {
                                    Audio356240.this.blinkTimer.stop();
                                    Audio356240.this.currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            break;
                        case Paused:
                            Audio356240.this.updatePlayPauseButtons(false);
                            if (Audio356240.this.blinkTimer != null) {
                                // Paused starts the blink; Preparing, Stopped and Playing stop it
                                // and force the time visible.
                                Audio356240.this.blinkTimer.start();
                            }
                            break;
                        default:
                            break;
                    }

                    // Every state change redraws the list so the row indicators follow the
                    // service.
                    RecyclerView.Adapter adapter = Audio356240.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    if ("com.velrovan.preikanankiri.broadcast.POSITION_CHANGED".equals(action)) {
                        if (Audio356240.this.seekBar != null) {
                            int position = intent.getIntExtra("com.velrovan.preikanankiri.extra.SEEK_POSITION", 0);
                            // A missing position extra defaults to 0 and resets the bar to the
                            // start.
                            Audio356240.this.seekBar.setProgress(position);
                            text = TimeFormatter.format(position);
                            Audio356240.this.setCurrentTimeText(text);
                        }
                    } else {
                        // An empty text becomes no_track. While the service is stopped, a new text
                        // is blanked unless the current title is no_track.
                        if ("com.velrovan.preikanankiri.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                            text = intent.getStringExtra("com.velrovan.preikanankiri.extra.NOW_PLAYING_TEXT");
                            if (text != null && text.length() != 0) {
                                if (Audio356240.this.audioService != null && Audio356240.this.audioService.getState() == AudioService.PlaybackState.Stopped && Audio356240.this.statusText != null) {
                                    String noTrack = Audio356240.this.getString(R.string.no_track);
                                    if (!Audio356240.this.statusText.equals(noTrack)) {
                                        text = "";
                                    }
                                }
                            } else {
                                text = Audio356240.this.getString(R.string.no_track);
                            }

                            Audio356240.this.setTrackTitle(text);
                        } else if ("com.velrovan.preikanankiri.broadcast.ERROR".equals(action)) {
                            // A null message leaves the current title unchanged.
                            String errorMessage = intent.getStringExtra("com.velrovan.preikanankiri.extra.ERROR_MESSAGE");
                            if (errorMessage != null) {
                                Audio356240.this.setTrackTitle(errorMessage);
                            }
                        }
                    }
                }

            }
        }
    }
}
