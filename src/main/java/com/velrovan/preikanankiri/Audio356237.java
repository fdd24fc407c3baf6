/*
 * Shows this activity's playlist in a RecyclerView with play, pause, previous, next, seek, shuffle
 * and repeat controls, and drives a bound AudioService mostly through start-service intents that
 * carry a track index. onStart binds the player and cache services and registers three local
 * broadcast receivers. onStop saves an expandable playlist, cancels the cache sync task, unbinds
 * both services and unregisters the receivers, so the two methods must stay paired. The playlist
 * is either built from resource arrays in onCreate or delivered later by
 * Audio356237_PlaylistManager broadcasts, which PlaylistManagerReceiver turns into adoptPlaylist
 * and refreshPlaylistAdapter calls. Shuffle, repeat and auto-play state is spread over the
 * playlist field, the service's playlist and SharedPreferences. A context menu adds track info,
 * sharing, cache commands and setting a track as a ringtone, notification or alarm sound after
 * permission checks.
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
 * Audio Activity. Displays a playlist of selectable tracks with music controls.
 */
public class Audio356237 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
    {
    private static boolean controlsEnabled = true;

    /**
     * Helper that checks whether the parent Activity can be reached
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

    /**
     * Toolbar background color
     */
    private int toolbarColor;

    /**
     * Current status (track title) text
     */
    private String statusText;

    /**
     * Set from the binder in playerConnection.onServiceConnected and cleared only in onDestroy;
     * onServiceDisconnected clears serviceBound but leaves this reference. Until the player
     * service first connects it is null, so the methods here test it directly or through
     * isPlayingCurrentPlaylist before calling into the service.
     */
    private AudioService audioService;

    /**
     * Track receiver
     */
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * True once a bind to the cache service has been requested and not yet undone. onStart stores
     * bindService's return value here before the connection callback runs, onServiceConnected sets
     * it again, and onStop and onServiceDisconnected clear it, so onStop unbinds only a live
     * binding.
     */
    private boolean cacheBound;
    /**
     * Service object taken from the cache binder. startCacheSync and CacheSyncTask need it,
     * isCacheFileAvailable resolves file paths through it, and the download and delete commands
     * call it directly when it is set, otherwise sending an AudioCacheService intent instead.
     */
    private AudioCacheService cacheService;

    /**
     * SetRingtoneReceiver
     */
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * PlaylistManagerReceiver
     */
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Local Broadcast Manager
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * CacheSync Task
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * TrackInfo dialog
     */
    private View trackInfoView;

    /**
     * TrackInfo ScrollView position
     */
    int trackInfoScrollY;

    /**
     * TrackInfo Title
     */
    String trackInfoTitle;

    /**
     * TrackInfo Album name
     */
    String trackInfoAlbum;

    /**
     * TrackInfo Artist name
     */
    String trackInfoArtist;

    /**
     * TrackInfo Year
     */
    String trackInfoYear;

    /**
     * TrackInfo Shoutcast info
     */
    String trackInfoShoutcast;

    /**
     * TrackInfo Description
     */
    String trackInfoDescription;

    /**
     * AudioItem for which we're getting Track Info
     */
    AudioItem trackInfoItem;

    /**
     * TrackInfo AsyncTask
     */
    TrackInfoTask trackInfoTask;

    /**
     * Stream location for which no stream info should be fetched again
     */
    volatile String lastBadHtml;

    /**
     * Is the Playlist expandable
     */
    private boolean playlistExpandable;

    /**
     * Whether the first track should be played automatically once the playlist is available
     */
    private boolean autoPlayOnStart;

    /**
     * Flag to keep track of whether Activity configuration is changing
     */
    private boolean configChanging;

    /**
     * Recycler list view
     */
    protected RecyclerView recyclerView;

    /**
     * LinearLayoutManager
     */
    protected LinearLayoutManager layoutManager;

    /**
     * Refresh MenuItem
     */
    private MenuItem refreshMenuItem;

    /**
     * Whether we need to start showing "loading" progress when the Refresh Item is available
     */
    private boolean showProgress;

    /**
     * Whether Activity needs to show Refresh action
     */
    private boolean needsRefresh;

    /**
     * Are we showing TrackInfo Dialog?
     */
    boolean showingTrackInfo;

    // Playlist
    private Playlist playlist;

    private AudioCacheApi pendingQuery;

    /**
     * Looked up lazily by resetSeekBar and updateSeekBarState and set back to null in onStop, so a
     * restarted activity finds the view again instead of keeping a stale reference.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Also acts as a flag for updateSeekBarState, which copies the service's now-playing text into
     * the title only while this field is null. playTrack and onStop set it to null for exactly
     * that reason, so the next seek bar update refreshes the title for the new track.
     */
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Resource id of the title used when sharing without a track
     */
    int fallbackTitle = -1;

    /**
     * Pending sound type to set
     */
    private int pendingSoundType = -1;

    /**
     * Pending track index to set as sound
     */
    private int pendingTrackIndex = -1;

    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One Toast shared by every showToast call; it is created on first use and later calls only
     * replace its text before showing it again.
     */
    private Toast toast = null;

    /**
     * Tint for the transport buttons, the time texts, the title and any active shuffle or repeat
     * indicator. applyColorTheme replaces the initial value with the toolbar theme's text color or
     * with the swatch's foreground color.
     */
    private int activeColor = 0xDFFFFFFF;
    /**
     * Tint for the shuffle and repeat indicators while their mode is off. applyColorTheme first
     * copies activeColor into it and then, when a toolbar theme exists, replaces it with the
     * theme's secondary color derived from activeColor.
     */
    private int inactiveColor = 0xDFFFFFFF;

    /**
     * serviceBound becomes true in onServiceConnected and false on disconnect or in onStop.
     * serviceBinding is set whenever bindService is called and cleared only in onStop, so onStart
     * does not start a second bind while one is pending or already done, and onStop knows to
     * unbind even before the connection arrived.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * Should Ringtone commands be enabled?
     */
    private boolean ringtoneEnabled = true;

    /**
     * Should Notification commands be enabled?
     */
    private boolean notificationEnabled = true;

    /**
     * Should Alarm commands be enabled?
     */
    private boolean alarmEnabled = true;

    /**
     * Should Share commands be enabled?
     */
    private boolean shareEnabled = true;

    /**
     * Should Share command appear on Action Bar?
     */
    private boolean showShareAction = true;

    /**
     * Is "blink" state on?
     */
    private boolean blinkOn = false;

    /**
     * The handler used to post UI updates
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation
     */
    private int displayRotation = -1;

    /**
     * Track to automatically play, if any
     */
    private int autoPlayTrack = -1;

    /**
     * Managed dialog ids for showDialog. onCreateDialog builds each dialog once, and
     * onPrepareDialog runs every time it is shown: for DIALOG_TRACKINFO it fills the rows from the
     * trackInfo fields, for DIALOG_TRACKINFO_PROGRESS it starts the lookup for trackInfoItem.
     */
    static final int DIALOG_TRACKINFO = 2;

    /**
     * Displays dialog to show "Getting Metadata" progress
     */
    static final int DIALOG_TRACKINFO_PROGRESS = 3;

    /**
     * Connection used by onStart and playTrack to bind AudioService and by onStop to unbind it.
     * Its connect callback is where the activity's playlist and the service's playlist are
     * reconciled and where auto-play can begin.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
        {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
            {
            // The binder must be a ServiceBinder whose serviceRef holds the AudioService instance;
            // any other binder type makes this cast throw ClassCastException.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            // Now that the service state can be read, the seek bar, time texts and play/pause
            // buttons are brought up to date; the bar stays disabled unless the service holds this
            // activity's playlist.
            updateSeekBarState();
            isProgressLoggingEnabled();

            // A service already paused on connect makes the elapsed time blink at once, matching
            // what AudioServiceReceiver does when a Paused broadcast arrives later.
            if (audioService.getState() == AudioService.PlaybackState.Paused)
                {
                startBlinking();
                }

            // Reconciling playlists needs both sides. When the playlist has not arrived yet,
            // PlaylistManagerReceiver hands it over later through adoptPlaylist, and
            // refreshPlaylistAdapter handles auto-play then.
            if ((playlist != null) && (audioService != null))
                {
                Playlist servicePlaylist = audioService.getPlaylist();
                // If the service already runs a non-empty playlist that isSamePlaylist accepts,
                // the activity takes over the service's object, so both share one instance with
                // whatever current index and order the service has reached. A non-empty service
                // playlist that is a different playlist is left untouched here, and this
                // activity's list is only given to it by a play command.
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0))
                    {
                    // If the service is running the same Playlist, use the one in the service
                    if (playlist.isSamePlaylist(servicePlaylist))
                        {
                        playlist = servicePlaylist;
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        isCacheSyncEnabled();

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            {
                            adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    }
                else
                    {
                    // An empty or missing service playlist is replaced with the activity's
                    // playlist, with the retry counter reset and auto-play switched off on the
                    // service side.
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                    }

                isCacheSyncEnabled();

                // Auto-play can start here or in refreshPlaylistAdapter, whichever of the service
                // connection and the Playlist arrives last. An explicit AutoPlayTrack wins over
                // playing the first track. Both flags are cleared so a later rebind does not start
                // playback again. As in refreshPlaylistAdapter, playback starts only while the
                // service is stopped, or paused on some other playlist.
                boolean mayPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
                if (autoPlayTrack >= 0)
                    {
                    // Need to play a specific track
                    if (mayPlay)
                        playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                    }
                else if (autoPlayOnStart)
                    {
                    // Need to auto-play the first track
                    if (mayPlay)
                        playTrack(0);
                    autoPlayOnStart = false;
                    }
                }

            // The shuffle and repeat indicators are repainted from the saved preferences even when
            // no playlist has been loaded yet.
            updateIndicators();
            }

        @Override
        public final void onServiceDisconnected(ComponentName name)
            {
            // Only the bound flag is cleared; audioService keeps pointing at the old instance
            // until onDestroy, and serviceBinding stays set, so onStart does not bind again until
            // onStop has reset it.
            serviceBound = false;
            }
        };

    /**
     * ServiceConnection for Audio Cache Service.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
        {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
            {
            // The cache binder follows the same ServiceBinder pattern as the player binder; a
            // different binder type makes the cast throw.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;

            // Load current cache data
            cacheService.setCurrentFile("audio_cache.dat");
            // The service's current cache file is chosen first and then the activity's own cache
            // file is loaded and merged into it, so CacheSyncTask compares the playlist against
            // the merged entries.
            cacheService.loadAndMerge("Audio356237_cache.dat");
            isCacheSyncEnabled();
            // startCacheSync also needs the playlist and the adapter; if the playlist has not
            // arrived, nothing starts here and refreshPlaylistAdapter starts the sync once the
            // list is shown.
            startCacheSync();
            }

        @Override
        public final void onServiceDisconnected(ComponentName name)
            {
            // With the flag cleared, startCacheSync does nothing and onStop skips unbindService
            // for this connection.
            cacheBound = false;
            pendingQuery = null;
            isCacheSyncEnabled();
            }
        };

    /**
     * Blink timer
     */
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable()
        {
        // Each tick flips the elapsed-time view between visible and invisible. startBlinking
        // starts the timer on pause, and stopBlinking stops it and leaves the view visible again.
        @Override
        public final void run()
            {
            if (currentTimeView != null)
                {
                // blinkOn starts false, so the first tick hides the text and the next shows it.
                // Nothing happens until currentTimeView has been looked up by a time update.
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
                }
            }
        });

    /**
     * Polls the service once a second while it plays. It reposts itself only while isPlaying is
     * true, so a pause or stop ends the loop, and updateSeekBarState starts a new one when
     * playback resumes.
     */
    private Runnable progressRunnable = new Runnable()
        {
        @Override
        public final void run()
            {
            if (audioService != null)
                {
                // Update progress bar
                if (seekBar != null)
                    {
                    int position = audioService.getPosition();
                    // getPosition returns -1 when there is no position; the text then reads 0:00
                    // instead of a formatted time.
                    if (position != -1)
                        {
                        seekBar.setProgress(position);
                        setCurrentTimeText(formatTime(position));
                        }
                    else
                        {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                        }

                    if (audioService.isPlaying())
                        {
                        // Repeat every second
                        seekBar.postDelayed(progressRunnable, 1000L);
                        }
                    return;
                    }
                isProgressLoggingEnabled();
                }
            }
        };

    /**
     * Format the "Now Playing" text used when sharing.
     */
    private String buildNowPlayingText(AudioItem audioItem)
        {
        // Example: title "Intro", no artist, album "Live" and year "2001" give "Intro (Live,
        // 2001)"; a network track then adds a space and its uri. With no title, the uri alone is
        // used. A null item, or one with neither title nor uri, passes an empty track into
        // listening_to.
        String track = "";
        if (audioItem != null)
            {
            if ((audioItem.title != null) && (audioItem.title.length() > 0))
                {
                track = audioItem.title;

                boolean hasArtist = ((audioItem.artist != null) && (audioItem.artist.length() > 0));
                boolean hasAlbum = ((audioItem.album != null) && (audioItem.album.length() > 0));
                boolean hasYear = ((audioItem.year != null) && (audioItem.year.length() > 0));

                // Only the parts that are present are joined with a comma and space, so artist
                // plus year with no album gives 'Intro (Artist, 2001)' without an empty slot, and
                // a title with none of the three gets no parentheses at all.
                if (hasArtist || hasAlbum || hasYear)
                    {
                    // Append ' (artist, album, year)' to the track title
                    track += " (";
                    if (hasArtist)
                        {
                        track += audioItem.artist;
                        if (hasAlbum)
                            track += ", " + audioItem.album;
                        if (hasYear)
                            track += ", " + audioItem.year;
                        }
                    else if (hasAlbum)
                        {
                        track += audioItem.album;
                        if (hasYear)
                            track += ", " + audioItem.year;
                        }
                    else if (hasYear)
                        {
                        track += audioItem.year;
                        }
                    track += ")";
                    }

                // If this is a network track, append its location
                if (audioItem.hasUri())
                    {
                    if (track.length() > 0) track += " ";
                    track += audioItem.uri;
                    }
                }
            else
                {
                // Track has no name
                if ((audioItem.uri != null) && (audioItem.uri.length() > 0))
                    track = audioItem.uri;
                }
            }

        // The composed text fills the listening_to format string, so even an empty track yields
        // that resource's surrounding wording rather than an empty result.
        return getString(R.string.listening_to, track);
        }

    /**
     * Sets the sound after making sure external storage may be written.
     * soundType is 1 (ringtone), 2 (notification) or 3 (alarm).
     */
    private void setSoundWithPermission(int soundType, int trackIndex)
        {
        // Kept in fields because onRequestPermissionsResult and onActivityResult only get a
        // request code back, not the track. The pending values are cleared on each path that ends
        // the request here, and left set on the paths that wait for a permission result.
        pendingSoundType = soundType;
        pendingTrackIndex = trackIndex;

        // Without write access to external storage the sound is not set now: either a rationale
        // dialog is shown first, or the system permission request is made directly, and the work
        // continues in onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)
            {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
                {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
                    {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                        {
                        switch (which)
                            {
                            case DialogInterface.BUTTON_NEGATIVE:
                                {
                                pendingSoundType = -1;
                                pendingTrackIndex = -1;
                                return;
                                }
                            case DialogInterface.BUTTON_POSITIVE:
                                {
                                // The sound type is reused as the permission request code, so
                                // onRequestPermissionsResult's cases 1, 2 and 3 map straight back
                                // to ringtone, notification and alarm.
                                ActivityCompat.requestPermissions(Audio356237.this,
                                        new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingSoundType);
                                return;
                                }
                            default:
                                {
                                pendingSoundType = -1;
                                pendingTrackIndex = -1;
                                return;
                                }
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener()
                        {
                        @Override
                        public final void onCancel(DialogInterface dialog)
                            {
                            // User hit the Back button
                            pendingSoundType = -1;
                            pendingTrackIndex = -1;
                            }
                        });
                return;
                }

            // Try requesting permission
            ActivityCompat.requestPermissions(this, new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"}, soundType);
            return;
            }

        // With permission already held, the sound type is mapped to the RingtoneManager constant:
        // 1 ringtone, 2 notification, 3 alarm; any other value sets nothing, and the pending
        // fields are cleared either way.
        switch (soundType)
            {
            case 1:
                startSetSoundService(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                startSetSoundService(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                startSetSoundService(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
            }

        // Clear pending members
        pendingSoundType = -1;
        pendingTrackIndex = -1;
        }

    /**
     * Sends a LOAD request for the playlist JSON file to Audio356237_PlaylistManager with the
     * given maximum age as an extra. PlaylistManagerReceiver is registered for the PLAYLIST_LOADED
     * and PLAYLIST_NOT_LOADED broadcasts, and the latter makes the activity expand the playlist
     * from resources instead.
     */
    private void loadPlaylistFromFile(long maxAgeMilliseconds)
        {
        Intent intent = new Intent("com.velrovan.preikanankiri.Audio356237.PlaylistManager.action.LOAD",
                null, this, Audio356237_PlaylistManager.class);
        intent.putExtra("com.velrovan.preikanankiri.PlaylistManager.extra.FILENAME", "Audio356237_playlist.json");
        intent.putExtra("com.velrovan.preikanankiri.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
        }

    /**
     * Fills the Track Info fields from the item and its stream metadata
     */
    private void fillTrackInfo(AudioItem audioItem, StreamMetadata metadata)
        {
        String shoutcastDisplayText;

        // If Metadata is a valid value, show it. If not, show the item info that we have
        if ((metadata != null) && (metadata != StreamMetadata.empty()))
            {
            // Metadata counts only when it is neither null nor the same object
            // StreamMetadata.empty() returns, compared by reference; the failure and non-stream
            // paths pass that object in. With a song title the dialog title becomes the item
            // title, a blank line and the song, so 'Radio' and 'Song' give 'Radio', an empty line,
            // then 'Song'.
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = ((metadata.getSongTitle().length() > 0) ? audioItem.title +
                    lineSeparator +
                    lineSeparator + metadata.getSongTitle() : audioItem.title);

            // Compose Shoutcast Metadata
            shoutcastDisplayText = new StringBuilder()
                    .append(getString((metadata.online != 0) ?
                            R.string.metadata_status_online :
                            R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(metadata.peakListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(metadata.maxListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate)))
                    .toString();
            }
        else
            {
            // Without usable metadata the dialog shows only the item title and description, and
            // the empty shoutcast text makes onPrepareDialog hide that section.
            trackInfoTitle = audioItem.title;
            shoutcastDisplayText = "";
            }
        trackInfoShoutcast = shoutcastDisplayText;
        // Artist, album and year are blanked on both paths, so onPrepareDialog hides their
        // heading, rule and text views for every lookup result.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
        }

    /**
     * Handles results of the Track Info tasks
     */
    private void onTrackInfoLoaded(final AudioItem audioItem, final StreamMetadata metadata)
        {
        // Discard trackInfoTask, as its AsyncTask has completed
        trackInfoTask = null;
        // Both fields are cleared before the UI work is posted, so a save of instance state from
        // now on no longer records an item whose lookup needs restarting.
        trackInfoItem = null;

        if (handler != null)
            {
            // The handler was created with the activity on the main thread, so posting here lets
            // the lookup callbacks call this method from any thread while the dialogs are changed
            // on the main thread.
            handler.post(new Runnable()
                {
                @Override
                public final void run()
                    {
                    // Dismiss "progress" dialog
                    removeDialog(DIALOG_TRACKINFO_PROGRESS);

                    fillTrackInfo(audioItem, metadata);
                    trackInfoScrollY = 0;

                    // Set this flag before calling showDialog() so it gets saved
                    showingTrackInfo = true;

                    showDialog(DIALOG_TRACKINFO);

                    isNewBadHtml(audioItem.uri);
                    }
                });
            }
        }

    /**
     * Shuffle mode indicator
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
        {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null)
            {
            int color;
            // SEQUENTIAL resets the plain shuffle icon and tints it inactiveColor; SHUFFLE keeps
            // the current drawable and tints it activeColor.
            switch (shuffleMode)
                {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
            }
        }

    /**
     * Sets the shuffle mode and stores it
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
        {
        // Turning shuffle on reshuffles the activity's playlist each time; turning it off only
        // changes the mode and leaves the present order as it is.
        if (playlist != null)
            {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                {
                playlist.shuffle();
                }
            }

        Playlist servicePlaylist;
        if (audioService != null)
            {
            servicePlaylist = audioService.getPlaylist();
            }
        else
            {
            servicePlaylist = null;
            }

        // The service's playlist gets the same mode. If it is the same object as playlist, as
        // after onServiceConnected, it was already shuffled above, and the hasSameOrder test
        // decides whether it is shuffled again; with no activity playlist it is shuffled
        // unconditionally.
        if (servicePlaylist != null)
            {
            servicePlaylist.shuffleMode = shuffleMode;
            if ((shuffleMode == Playlist.ShuffleMode.SHUFFLE) && ((playlist == null) || (!servicePlaylist.hasSameOrder(playlist))))
                {
                servicePlaylist.shuffle();
                }
            }

        updateShuffleIndicator(shuffleMode);

        // The mode is stored by enum name under PLAYLIST_MODE in the shared audio preferences,
        // where getSavedShuffleMode reads it back for the indicators, menu checks and new
        // playlists; commit writes it synchronously.
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null)
            {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
                {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
                }
            }

        // Options menu callers pass null to stay silent; the indicator button passes a message so
        // a tap confirms the new mode with a toast.
        if ((message != null) && (message.length() > 0))
            {
            showToast(message);
            }
        }

    /**
     * Repeat mode indicator
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
        {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null)
            {
            int color;
            // OFF shows the plain repeat icon in inactiveColor; ONE_TRACK switches to the
            // repeat-one icon and ALL_TRACKS back to the plain icon, both ending with activeColor
            // as the SRC_IN tint.
            switch (repeatMode)
                {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
            }
        }

    /**
     * Sets the repeat mode and stores it
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
        {
        // The new mode reaches the service through setRepeatMode and the activity's playlist
        // through its field; unlike setShuffleMode, the service's playlist object is not changed
        // here.
        if (audioService != null)
            {
            audioService.setRepeatMode(repeatMode);
            }
        if (playlist != null)
            {
            playlist.repeatMode = repeatMode;
            }

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null)
            {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
                {
                // Stored by enum name under REPEAT_MODE, which getSavedRepeatMode reads back; an
                // unrecognised stored name would make that valueOf call throw.
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
                }
            }

        if ((message != null) && (message.length() > 0))
            {
            showToast(message);
            }
        }

    /**
     * Show Permissions dialog
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener actionClickListener, DialogInterface.OnCancelListener cancelListener)
        {
        // Both buttons share one click listener, which tells them apart by the which argument,
        // BUTTON_POSITIVE or BUTTON_NEGATIVE; the cancel listener handles the dialog being
        // dismissed with Back.
        new AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, actionClickListener)
        .setNegativeButton(android.R.string.cancel, actionClickListener)
        .setOnCancelListener(cancelListener)
        .create()
        .show();
        }

    /**
     * Update the play and pause button visibility
     */
    private void updatePlayPauseButtons(boolean isPlaying)
        {
        // The pause button is shown only while the service plays and holds this activity's
        // playlist; when another playlist is playing, this screen keeps showing play.
        isPlaying = (isPlaying && (isPlayingCurrentPlaylist()));

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            {
            if (isPlaying)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
            }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            {
            // Once both views are found, exactly one of them is visible: pause while playing, play
            // otherwise.
            if (isPlaying)
                {
                pauseButton.setVisibility(View.VISIBLE);
                return;
                }
            pauseButton.setVisibility(View.GONE);
            }
        }

    private static boolean isSeekBarEnabled()
        {
        return true;
        }

    /**
     * Checks whether the given cache file exists
     */
    private boolean isCacheFileAvailable(String fileName)
        {
        // False without a cache service or with a null or empty name; otherwise the service turns
        // the name into a path and the file's existence on disk decides.
        return (cacheService != null) && (fileName != null) && (fileName.length() > 0)
                && new File(cacheService.getFilePath(fileName)).exists();
        }

    private boolean isNewBadHtml(String html)
        {
        // True for any non-null location other than lastBadHtml, the last stream whose info lookup
        // failed. Only one location is remembered, so a failure on a second stream makes the first
        // one eligible for a lookup again.
        return ((html != null) && (!html.equals(lastBadHtml)));
        }

    /**
     * Positions and durations here are in milliseconds; callers show the literal 0:00 themselves
     * when the service reports -1.
     */
    private static String formatTime(int milliseconds)
        {
        return TimeFormatter.format(milliseconds);
        }

    /**
     * Ask user's permission to modify system settings.
     */
    private void requestWriteSettingsPermission(int soundType, int trackIndex)
        {
        // The request is stored before the explanation is shown. OK opens the system screen for
        // this package's write-settings access; Cancel, Back or any other button drops the pending
        // request.
        pendingSoundType = soundType;
        pendingTrackIndex = trackIndex;

        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
            {
            @Override
            public final void onClick(DialogInterface dialog, int which)
                {
                switch (which)
                    {
                    case DialogInterface.BUTTON_NEGATIVE:
                        {
                        pendingSoundType = -1;
                        pendingTrackIndex = -1;
                        return;
                        }
                    case DialogInterface.BUTTON_POSITIVE:
                        {
                        // Launch the system settings screen
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package uri makes the settings screen open on this app's own entry.
                        intent.setData(Uri.parse("package:com.velrovan.preikanankiri"));
                        // onActivityResult watches for request code 50 and, if canWriteSettings
                        // now passes, continues with setSoundWithPermission, which may still ask
                        // for storage access.
                        startActivityForResult(intent, 50);
                        return;
                        }
                    default:
                        {
                        pendingSoundType = -1;
                        pendingTrackIndex = -1;
                        return;
                        }
                    }
                }
            },
            new DialogInterface.OnCancelListener()
                {
                @Override
                public final void onCancel(DialogInterface dialog)
                    {
                    // User hit the Back button
                    pendingSoundType = -1;
                    pendingTrackIndex = -1;
                    }
                });
        }

    /**
     * Hands a newly loaded Playlist to the audio service, keeping the current track where possible
     */
    private void adoptPlaylist(Playlist newPlaylist)
        {
        // Nothing happens without a connected service or a new playlist. A service with no
        // playlist yet receives the new one directly, with its retry counter reset.
        if ((audioService != null) && (newPlaylist != null))
            {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null)
                {
                // prepareComparison runs once before the matches, isSamePlaylist and areSame calls
                // below.
                Playlist.prepareComparison();
                // When the service's playlist matches the activity's playlist field, only the
                // player state is carried over. Otherwise a service playlist that isSamePlaylist
                // rejects stays in the service and the method returns without handing the new one
                // over.
                if (!oldPlaylist.matches(playlist))
                    {
                    if (!oldPlaylist.isSamePlaylist(newPlaylist))
                        {
                        return;
                        }

                    // Bring over the current playlist index
                    int currentTrack = oldPlaylist.getCurrentIndex();
                    // The old current index is trusted only while its item is still the service's
                    // current item; otherwise the playing item is searched in the new list, first
                    // with indexOf and then by uri. For example a track that moved from index 3 to
                    // 5 after a reload is found at 5.
                    if ((currentTrack == -1) || (!AudioItem.areSame(oldPlaylist.getItem(currentTrack), audioService.getCurrentItem())))
                        {
                        AudioItem playingItem = audioService.getCurrentItem();
                        if (playingItem != null)
                            {
                            // Is there a matching item in new Playlist?
                            currentTrack = newPlaylist.indexOf(playingItem);
                            if (currentTrack == -1)
                                {
                                currentTrack = newPlaylist.indexOfUri(playingItem.uri);
                                }
                            }
                        else
                            {
                            currentTrack = -1;
                            }
                        }

                    // An index of -1, or one outside the new list, leaves the new playlist's own
                    // current index unchanged.
                    if (newPlaylist.isValidIndex(currentTrack))
                        {
                        newPlaylist.setCurrentIndex(currentTrack);
                        }
                    }
                // The new playlist takes over the service's playback state, so savePlaybackState
                // records the player's real state.
                newPlaylist.playerState = audioService.getState();
                }
            // The service switches to the new object with its retry counter reset, as every
            // playlist handover in this class does.
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
            }
        }

    /**
     * Show a Toast message
     */
    private void showToast(final String toastMessage)
        {
        // Null or empty messages are ignored and no toast is created.
        if ((toastMessage == null) || (toastMessage.length() <= 0)) return;
        // Created once with empty text and then reused, so a quick series of toggles updates one
        // toast.
        if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        if (toast == null) return;
        toast.setText(toastMessage);
        toast.show();
        }

    private static boolean isProgressLoggingEnabled()
        {
        return false;
        }

    /**
     * Apply accent colors to the music control views.
     */
    private void applyColorTheme(int primaryColor)
        {
        // -1 means no color was supplied: the toolbar theme's text color becomes activeColor, or
        // activeColor keeps its value when the theme attribute is missing. onCreate passes -1 and
        // onToolbarSwatchReady passes the swatch's foreground color.
        if (primaryColor == (-1))
            {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
                {
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                activeColor = primaryColor;
                }
            }
        else
            {
            activeColor = primaryColor;
            }

        // inactiveColor starts as a copy of activeColor and is replaced by the toolbar theme's
        // secondary color, derived from activeColor, when that theme exists.
        inactiveColor = activeColor;

        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
            {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), activeColor);
            }

        ImageView imageView;

        // Play, pause, previous, next, the title and both time texts take activeColor; the shuffle
        // and repeat indicators start in inactiveColor until updateIndicators tints them by mode.
        imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null)
            {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
            }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null)
            {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
            }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null)
            {
            textView.setTextColor(activeColor);
            }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
            {
            textView.setTextColor(activeColor);
            }

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null)
            {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
            }

        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null)
            {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
            }

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null)
            {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
            }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null)
            {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
            }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null)
            {
            textView.setTextColor(activeColor);
            }
        }

    /**
     * Fire off an intent to set the ringtone
     */
    private void startSetSoundService(int trackIndex, int ringtoneType)
        {
        // Checks run in order: external storage mounted, a playlist loaded, a valid index, an item
        // that is not a live stream, and for ringtones a device with telephony. Each failure shows
        // a long toast and stops, and only when all pass is SetRingtoneService started.
        if ("mounted".equals(Environment.getExternalStorageState()))
            {
            if (playlist != null)
                {
                AudioItem audioItem;
                if (playlist.isValidIndex(trackIndex))
                    {
                    audioItem = playlist.getItem(trackIndex);
                    }
                else
                    {
                    audioItem = null;
                    }

                if (audioItem != null)
                    {
                    if (audioItem.type.isLiveStream())
                        {
                        // A live stream can't be set as a sound
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                        }

                    if (!hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE))
                        {
                        // Device cannot make calls, so a ringtone would never get used
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                        }

                    // Launch background service to set ringtone
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    // The item, the playlist folder and the RingtoneManager type travel as extras,
                    // so the service can work without reaching back into this activity.
                    intent.putExtra("com.velrovan.preikanankiri.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.velrovan.preikanankiri.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.velrovan.preikanankiri.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                    }

                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
                }

            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
            }

        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }

    /**
     * Sets the text for the "total playback time" view
     */
    private void setTotalTimeText(String timeText)
        {
        if (totalTimeView == null) totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            {
            totalTimeView.setText(timeText);
            }
        }

    private static boolean isNowPlayingEnabled()
        {
        return true;
        }

    /**
     * Plays the track in the specified list position
     */
    private void playTrack(int position)
        {
        // The current index is set even when nothing is played below, so a tap without a connected
        // service still moves the playlist's selection.
        if (playlist != null) playlist.setCurrentIndex(position);

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // Playback starts only when the adapter has an item at this position and a service object
        // exists. The whole playlist is handed to the service each time, with retries reset and
        // auto-play off.
        if (((adapter != null ? (AudioItem) adapter.getItem(position) : null) != null) && (audioService != null))
            {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoPlay(false);

            // The play command goes through startService with the track index, so the service is
            // started rather than only bound, and can keep playing after the activity unbinds in
            // onStop.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.velrovan.preikanankiri.extra.TRACK_INDEX", position);
            startService(intent);

            // Cleared so updateSeekBarState pulls the new now-playing text into the title.
            trackTitleView = null;

            // See if we are bound yet
            if (!serviceBound)
                {
                // When not bound, the same play intent is used to bind, serviceBinding keeps
                // onStart from binding again, and the seek bar refresh then happens in
                // onServiceConnected.
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
                }

            // Update seekbar and playback position
            updateSeekBarState();
            }
        }

    /**
     * Sets the text for the "current playback time" view
     */
    private void setCurrentTimeText(String timeText)
        {
        if (currentTimeView == null) currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            {
            currentTimeView.setText(timeText);
            }
        }

    private static boolean isCacheSyncEnabled()
        {
        return false;
        }

    /**
     * Returns the analytics event name
     */
    private static String getEventName()
        {
        // Lower-casing 'Audio' gives 'audio', so the name is 'audio_event'.
        return "Audio".toLowerCase() + "_event";
        }

    /**
     * Returns a localized sound type name
     */
    private String getSoundTypeName(int ringtoneType)
        {
        int stringResId;

        // Only the three RingtoneManager types used by this class are accepted; any other value
        // throws IllegalArgumentException, so callers must pass one of them.
        switch (ringtoneType)
            {
            case RingtoneManager.TYPE_RINGTONE: stringResId = R.string.ringtone; break;
            case RingtoneManager.TYPE_NOTIFICATION: stringResId = R.string.notification_sound; break;
            case RingtoneManager.TYPE_ALARM: stringResId = R.string.alarm_sound; break;
            default: throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }

        return getString(stringResId);
        }

    /**
     * Sets the text for the track title view
     */
    private void setTrackTitle(String trackTitle)
        {
        // statusText is stored even when the view is missing, so onSaveInstanceState can restore
        // the title and the Stopped and now-playing handlers can compare against it.
        statusText = trackTitle;
        if (trackTitleView == null) trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            {
            trackTitleView.setText(trackTitle);
            }
        }

    /**
     * Asks the PlaylistManager to expand the Playlist from the resources
     */
    private void expandPlaylistFromResources()
        {
        // Builds a playlist from an expander that has only the path, source, saved shuffle and
        // repeat modes and this class's name as id, publishes it through setCurrentPlaylist, then
        // asks the manager service to fill it from the four resource arrays and save it to the
        // JSON file. PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops the progress started
        // here.
        Intent intent = new Intent("com.velrovan.preikanankiri.Audio356237.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio356237_PlaylistManager.class);

        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.path = "Audio356237/playlist_825754_495624_356237";
        playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistExpander.shuffleMode = getSavedShuffleMode();
        playlistExpander.repeatMode = getSavedRepeatMode();
        // The class name as id marks the playlist as this activity's own; onCreate's resource path
        // uses the same id.
        playlistExpander.id = getClass().getName();
        Audio356237_PlaylistManager.setCurrentPlaylist(playlistExpander.build());

        intent.putExtra("com.velrovan.preikanankiri.PlaylistManager.extra.FILES_RES_ID", R.array.Audio356237_track_files);
        intent.putExtra("com.velrovan.preikanankiri.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio356237_track_titles);
        intent.putExtra("com.velrovan.preikanankiri.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio356237_track_descriptions);
        intent.putExtra("com.velrovan.preikanankiri.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio356237_track_types);
        intent.putExtra("com.velrovan.preikanankiri.PlaylistManager.extra.FILENAME", "Audio356237_playlist.json");
        intent.putExtra("com.velrovan.preikanankiri.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Progress shows on the Refresh action, or is remembered until onCreateOptionsMenu finds
        // that item.
        startRefreshProgress();
        }

    /**
     * Once the cache service is bound and a Playlist is shown, the list gets the cache service for
     * its rows' cache states, and CacheSyncTask brings the cache entries in sync with the files
     * and the player.
     */
    private void startCacheSync()
        {
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ((cacheService != null) && cacheBound && (playlist != null) && (adapter != null))
            {
            adapter.setCacheService(cacheService);
            // A running task is cancelled before a new one starts, so only the newest task's
            // onPostExecute repaints the list.
            if (cacheSyncTask != null) cacheSyncTask.cancel(true);
            cacheSyncTask = new CacheSyncTask();
            // The task reads the activity's playlist and services through this reference, so it
            // has to be set before execute.
            cacheSyncTask.activity = this;
            cacheSyncTask.execute();
            }
        }

    /**
     * Create or update the list adapter
     */
    private void refreshPlaylistAdapter()
        {
        // Runs from onCreate for a playlist built from resources and from PlaylistManagerReceiver
        // for loaded or expanded ones; it does nothing before the RecyclerView exists.
        if (recyclerView == null) return;

        // The adapter is created once with this activity as click and context menu listener; later
        // playlists go to the same adapter through setPlaylist.
        if (recyclerView.getAdapter() == null)
            {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio356237));
            }
        else
            {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
            }
        startCacheSync();

        // Restore the last known list position
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
            {
            // listIndex is the first fully visible row saved by savePlaybackState, or 0 when
            // nothing has been saved.
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) layoutManager.scrollToPosition(index);
            }

        // If we need to auto-play a track, do so
        if ((playlist != null) && (audioService != null))
            {
            // Whichever of the service connection and the playlist arrives last starts auto-play,
            // as in playerConnection. An explicit AutoPlayTrack is used once and then cleared
            // whether or not it played; it plays only while the service is stopped, or paused on a
            // different playlist.
            if (autoPlayTrack >= 0)
                {
                boolean currentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if ((audioService.isStopped()) || ((audioService.isPaused()) && (!currentPlaylist)))
                    {
                    playTrack(autoPlayTrack);
                    }
                autoPlayTrack = -1;
                }
            else
                {
                // With no auto-play pending the method returns before the reset below; otherwise
                // the first track may play and the flag is cleared so a later refresh does not
                // start it again.
                if (!autoPlayOnStart) return;

                boolean currentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if ((audioService.isStopped()) || ((audioService.isPaused()) && (!currentPlaylist)))
                    {
                    playTrack(0);
                    }
                }
            autoPlayOnStart = false;
            }
        }

    /**
     * Returns the Shared Preferences object used to store current audio settings
     */
    private SharedPreferences getAudioPreferences()
        {
        // One private preference file holds the shuffle and repeat modes; savePlaybackState uses
        // getPreferences instead, the activity's own file, for list position and player state.
        return getSharedPreferences("com.velrovan.preikanankiri.AudioActivity", MODE_PRIVATE);
        }

    /**
     * Returns the saved repeat mode.
     */
    private Playlist.RepeatMode getSavedRepeatMode()
        {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null)
            {
            // An unknown stored name makes valueOf throw IllegalArgumentException, and an absent
            // key yields OFF, so the fallbacks below run only when getAudioPreferences returns
            // null.
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
            }

        if (repeatMode == null)
            {
            if (playlist != null)
                {
                return playlist.repeatMode;
                }
            if (audioService != null)
                {
                return audioService.getRepeatMode();
                }
            repeatMode = Playlist.RepeatMode.OFF;
            }

        return repeatMode;
        }

    /**
     * Returns the saved shuffle mode.
     */
    private Playlist.ShuffleMode getSavedShuffleMode()
        {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null)
            {
            // As with repeat mode, an absent key yields SEQUENTIAL and an unknown stored name
            // makes valueOf throw.
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
            }

        if (shuffleMode == null)
            {
            if (playlist != null)
                {
                return playlist.shuffleMode;
                }
            if (audioService != null)
                {
                return audioService.getShuffleMode();
                }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }

        return shuffleMode;
        }

    /**
     * Save list position and playback state
     */
    private void savePlaybackState()
        {
        if (layoutManager != null)
            {
            // The first fully visible row is saved as listIndex; NO_POSITION, as with an empty or
            // unlaid list, is stored as 0.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) position = 0;

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
                {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                    {
                    editor.putInt("listIndex", position);

                    // Save Playlist state, including current track
                    if (playlist != null)
                        {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                        }
                    editor.commit();
                    }
                }
            }
        }

    /**
     * Whether the audio service is playing this Activity's Playlist
     */
    private boolean isPlayingCurrentPlaylist()
        {
        // Compares playlists only: true whenever the service holds a playlist that isSamePlaylist
        // accepts, whether it is playing, paused or stopped. AudioServiceReceiver drops broadcasts
        // while this is false.
        return ((audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())));
        }

    private void stopBlinking()
        {
        // Stops the timer and leaves the time visible; nothing happens until currentTimeView has
        // been looked up.
        if ((blinkTask != null) && (currentTimeView != null))
            {
            blinkTask.stop();
            currentTimeView.setVisibility(View.VISIBLE);
            }
        }

    /**
     * Test whether Settings may be written by this app
     */
    private boolean canWriteSettings()
        {
        // Settings.System.canWrite exists from API 23 (M); on earlier versions no runtime check is
        // made and true is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            {
            return Settings.System.canWrite(this);
            }
        return true;
        }

    /**
     * Test whether device has Telephony capabilities
     */
    private boolean hasTelephony()
        {
        // A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE counts as a
        // device that cannot make calls.
        TelephonyManager mgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (mgr == null) || (mgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }

    /**
     * Show the Refresh progress
     */
    private void startRefreshProgress()
        {
        // Expanding the Refresh item's action view shows the progress; before the menu exists,
        // showProgress records the request and onCreateOptionsMenu replays it.
        if (refreshMenuItem != null)
            {
            MenuItemCompat.expandActionView(refreshMenuItem);
            showProgress = false;
            }
        else
            {
            // Start it once the Refresh item is available
            showProgress = true;
            }
        }

    /**
     * Used when playback stops: the bar and elapsed-time text go back to zero, looking up the bar
     * first if onStop cleared it.
     */
    private void resetSeekBar()
        {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTimeText("0:00");
        }

    /**
     * Hide the Refresh progress
     */
    private void stopRefreshProgress()
        {
        if (refreshMenuItem != null)
            {
            MenuItemCompat.collapseActionView(refreshMenuItem);
            }
        showProgress = false;
        }

    /**
     * Update the state of the SeekBar
     */
    private void updateSeekBarState()
        {
        // The bar is looked up again on every call, since onStop sets the field to null.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
            {
            // The bar is enabled only while the service holds this activity's playlist; otherwise
            // it is just disabled and the listener and buttons are left as they are.
            if ((audioService != null) && (isPlayingCurrentPlaylist()))
                {
                seekBar.setEnabled(true);

                if (audioService.hasTrack())
                    {
                    // The maximum is the duration in the same milliseconds as getPosition, so
                    // progress maps straight to a seek position; a duration of 180000 with
                    // position 90000 puts the thumb in the middle.
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null)
                        setTrackTitle(audioService.getNowPlayingText());

                    int position = audioService.getPosition();
                    String currentTimeText;
                    if (position != -1)
                        {
                        seekBar.setProgress(position);
                        currentTimeText = TimeFormatter.format(position);
                        }
                    else
                        {
                        seekBar.setProgress(0);
                        currentTimeText = "0:00";
                        }
                    setCurrentTimeText(currentTimeText);

                    // Set the duration of the track
                    int duration = audioService.getDuration();
                    // A duration of -1 shows 0:00 as the total.
                    setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");

                    // The once-a-second progressRunnable loop starts only while the service is
                    // playing.
                    if (audioService.isPlaying())
                        {
                        seekBar.postDelayed(progressRunnable, 1000L);
                        }
                    }
                else
                    {
                    seekBar.setProgress(0);
                    }

                // Listen for changes on the seekbar
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                    {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
                        {
                        // Only user drags act; the setProgress calls from the poll and broadcasts
                        // also arrive here with fromUser false and are ignored. A drag seeks only
                        // while the service still holds this playlist, but the time text follows
                        // the thumb either way.
                        if (fromUser && (audioService != null))
                            {
                            // Seek only if we're playing the same playlist
                            if (isPlayingCurrentPlaylist())
                                audioService.seekTo(progress);

                            setCurrentTimeText(formatTime(progress));
                            }
                        }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar)
                        {
                        }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar)
                        {
                        }
                    });

                // Update Play and Pause buttons
                updatePlayPauseButtons(audioService.isPlaying());
                return;
                }

            seekBar.setEnabled(false);
            }
        }

    /**
     * Save Playlist to a file on local storage
     */
    private void savePlaylistToFile()
        {
        // The playlist is handed over through the static setCurrentPlaylist before the SAVE intent
        // is sent, since the intent itself carries only the file name. onStop calls this only when
        // the manager is not already saving or expanding.
        Intent intent = new Intent("com.velrovan.preikanankiri.Audio356237.PlaylistManager.action.SAVE",
                null, this, Audio356237_PlaylistManager.class);
        intent.putExtra("com.velrovan.preikanankiri.PlaylistManager.extra.FILENAME", "Audio356237_playlist.json");
        Audio356237_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
        }

    private void startBlinking()
        {
        if (blinkTask != null)
            blinkTask.start();
        }

    private void updateIndicators()
        {
        updateShuffleIndicator(getSavedShuffleMode());
        updateRepeatIndicator(getSavedRepeatMode());
        }

    @Override
    public final void onItemClick(int position)
        {
        // Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
        if (position < 0) return;
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
        }

    /**
     * Populate context menu popup
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position)
        {
        // Each entry's item id is the list position and its group id the command number
        // onContextItemSelected switches on: 6 track info, 1 ringtone, 2 notification, 3 alarm, 4
        // share.
        if ((playlist != null) && (playlist.isValidIndex(position)))
            {
            AudioItem audioItem = playlist.getItem(position);
            // Track info is offered only for an existing item; the sound and share entries are
            // added whenever their flags allow, with a generic header when the item is missing.
            if (audioItem != null)
                {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
                }
            else
                {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

            // Setting a ringtone is only offered on devices that can make calls
            if (ringtoneEnabled && hasTelephony())
                {
                menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
                }

            if (notificationEnabled)
                {
                menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
                }

            if (alarmEnabled)
                {
                menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
                }

            if (shareEnabled)
                {
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
                }
            }
        }

    /**
     * Return the title that is passed to analytics.
     */
    @Override
    protected String getActivityTitleForAnalytics()
        {
        return getString(R.string.Audio356237_activity_title);
        }

    /**
     * Return the type of activity that is passed to analytics.
     */
    @Override
    protected String getActivityTypeForAnalytics()
        {
        return "Audio";
        }

    @Override
    protected boolean getHandleCustomWindowColor()
        {
        return false;
        }

    @Override
    public String[] getParentClassNamesArray()
        {
        return getResources().getStringArray(R.array.activity_000_classes);
        }

    /**
     * Return true if this is an Activity that displays details, not a list.
     */
    @Override
    protected boolean isDetailActivity()
        {
        return false;
        }

    /**
     * @return false if Parent is not accessible (can't launch it)
     */
    @Override
    protected boolean isParentReachable()
        {
        return activityHelper.isReachable(this, "material");
        }

    /**
     * Returns true if the Activity supports Toolbar, false if it doesn't.
     */
    @Override
    protected boolean isToolbarEnabled()
        {
        return true;
        }

    /**
     * Handler for activity results from when Settings is called
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
        {
        // 50 is the request code requestWriteSettingsPermission uses for the system screen. The
        // result code is not read; canWriteSettings is asked again instead.
        if (requestCode == 50)
            {
            // Continue with the pending sound if we just got permission
            if (canWriteSettings())
                {
                // Both pending values must be set for the sound to resume; otherwise the result is
                // dropped.
                if ((pendingSoundType != -1) && (pendingTrackIndex != -1))
                    setSoundWithPermission(pendingSoundType, pendingTrackIndex);
                }
            else
                {
                pendingSoundType = -1;
                pendingTrackIndex = -1;
                }
            }

        super.onActivityResult(requestCode, resultCode, data);
        }

    @Override
    public void onBackPressed()
        {
        super.onBackPressed();
        }

    @Override
    public void onClick(View view)
        {
        if (view != null)
            {
            int id = view.getId();
            if (id == R.id.play)
                {
                // Play hands this activity's playlist to the service before each play command, so
                // pressing play moves the service onto this list at the playlist's current index,
                // or 0 without a playlist. Without a service object the tap does nothing.
                if (audioService != null)
                    {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.velrovan.preikanankiri.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.velrovan.preikanankiri.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                    return;
                    }
                }
            else if (id == R.id.pause)
                {
                if (audioService != null)
                    {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    return;
                    }
                }
            else if (id == R.id.stop)
                {
                if (audioService != null)
                    {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    return;
                    }
                }
            else if (id == R.id.prev)
                {
                // Previous and next drive the service only while it holds this playlist; otherwise
                // they just move the playlist's current index and repaint the list, without
                // starting playback.
                if (isPlayingCurrentPlaylist())
                    {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                    return;
                    }
                if (playlist != null)
                    {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                    return;
                    }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            else if (id == R.id.next)
                {
                if (isPlayingCurrentPlaylist())
                    {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                    return;
                    }
                if (playlist != null)
                    {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                    return;
                    }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            else if (id == R.id.indicator_shuffle)
                {
                // Toggle the current shuffle state
                if (getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    return;
                    }
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            else if (id == R.id.indicator_repeat)
                {
                // Off -> Repeat One -> Repeat All -> Off
                switch (getSavedRepeatMode())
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
                    default:
                        break;
                    }
                }
            }
        }

    /**
     * Handle the context menu item selection
     * @param item The selected item
     * @return true if item was handled, otherwise false
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
        {
        // Item ids are list positions and group ids are commands, as onCreateContextMenu assigns
        // them.
        int position = item.getItemId();
        // An item id of -1 carries no list position, so the base class handles the item.
        if (position == -1)
            {
            // List position is invalid
            return super.onContextItemSelected(item);
            }

        // A case that breaks out instead of returning still reaches the final return true, so
        // every group listed here counts as handled even when it did nothing.
        switch (item.getGroupId())
            {
            case 1:
                {
                if (ringtoneEnabled)
                    {
                    // Writing system settings is checked first; without it the settings screen is
                    // requested, and setSoundWithPermission later checks storage access.
                    if (canWriteSettings())
                        setSoundWithPermission(1, position);
                    else
                        requestWriteSettingsPermission(1, position);
                    return true;
                    }
                break;
                }

            case 2:
                {
                if (notificationEnabled)
                    {
                    if (canWriteSettings())
                        setSoundWithPermission(2, position);
                    else
                        requestWriteSettingsPermission(2, position);
                    return true;
                    }
                break;
                }

            case 3:
                {
                if (alarmEnabled)
                    {
                    if (canWriteSettings())
                        setSoundWithPermission(3, position);
                    else
                        requestWriteSettingsPermission(3, position);
                    return true;
                    }
                break;
                }

            case 4:
                {
                if (shareEnabled)
                    {
                    Intent intent = null;

                    if (playlist != null)
                        {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null)
                            {
                            // The text comes from buildNowPlayingText, which formats title,
                            // artist, album, year and the network uri into the listening_to
                            // string.
                            String message = buildNowPlayingText(audioItem);

                            // If there's no track name or stream, use the activity title
                            if (message.length() == 0)
                                {
                                message = getString(R.string.listening_to, AppSettings.getAppName(this, fallbackTitle));
                                }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, message);
                            }
                        else
                            {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                    else
                        {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                    if (intent != null)
                        {
                        startActivity(intent);
                        return true;
                        }
                    }
                break;
                }

            case 6:
                {
                if (playlist != null)
                    {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null)
                        {
                        audioItem.type.isLiveStream();
                        trackInfoItem = audioItem;
                        // Showing the progress dialog makes onPrepareDialog start the lookup for
                        // trackInfoItem; onTrackInfoLoaded then replaces it with DIALOG_TRACKINFO.
                        showDialog(DIALOG_TRACKINFO_PROGRESS);
                        }
                    }
                break;
                }

            case 11:
                {
                // Download the item and play it when downloaded
                if (playlist != null)
                    {
                    AudioItem audioItem = playlist.getItem(position);
                    if ((audioItem != null) && audioItem.isDownloadable() && (!audioItem.type.isLiveStream()))
                        {
                        // Separate ids from IdGenerator keep the play and load PendingIntents
                        // apart, since PendingIntent.getService returns an existing PendingIntent
                        // for an equal intent and the same request code, and extras do not count
                        // for that equality.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String itemTitle = audioItem.title;

                        Intent playIntent = new Intent("com.velrovan.preikanankiri.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.velrovan.preikanankiri.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.velrovan.preikanankiri.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null)
                            playIntent.putExtra("com.velrovan.preikanankiri.extra.PLAYLIST_ID", currentPlaylist.id);
                        playIntent.putExtra("com.velrovan.preikanankiri.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio356237_PlaylistManager.getPreferencePrefix());
                        if ((itemTitle != null) && (!itemTitle.isEmpty()))
                            playIntent.putExtra("com.velrovan.preikanankiri.extra.TITLE", itemTitle);
                        Intent loadPlaylistIntent = Audio356237_PlaylistManager.newLoadIntent(this, "Audio356237_playlist.json");
                        // The play request carries the track index, playlist id, manager
                        // preference prefix, optional title and a PendingIntent for loading this
                        // playlist's file; all of it travels inside the PendingIntent handed over
                        // with the download.
                        playIntent.putExtra("com.velrovan.preikanankiri.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                        if (pendingIntent != null)
                            {
                            // A bound cache service starts the download directly; otherwise the
                            // same request goes as a DOWNLOAD intent with AUTOPLAY true and the
                            // PendingIntent as AUTOPLAY_INTENT.
                            if (cacheService != null)
                                {
                                // Cache and play the item
                                cacheService.startDownload(audioItem.uri, false, true, pendingIntent);
                                }
                            else
                                {
                                Intent serviceIntent = new Intent("com.velrovan.preikanankiri.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.velrovan.preikanankiri.extra.FROM_URI", audioItem.uri);
                                serviceIntent.putExtra("com.velrovan.preikanankiri.extra.AUTOPLAY", true);
                                serviceIntent.putExtra("com.velrovan.preikanankiri.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(serviceIntent);
                                }
                            getEventName();
                            getActivityTitleForAnalytics();
                            return true;
                            }

                        // A null PendingIntent is reported with a toast, and the command still
                        // counts as handled.
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                        }
                    }
                break;
                }

            case 12:
                {
                // Download the item, but don't play it automatically
                if (playlist != null)
                    {
                    AudioItem audioItem = playlist.getItem(position);
                    if ((audioItem != null) && audioItem.isDownloadable() && (!audioItem.type.isLiveStream()))
                        {
                        // Same as group 11 without autoplay: a direct download through the bound
                        // service, or a DOWNLOAD intent with AUTOPLAY false when unbound.
                        if (cacheService != null)
                            {
                            cacheService.download(audioItem.uri);
                            return true;
                            }

                        Intent intent = new Intent("com.velrovan.preikanankiri.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.velrovan.preikanankiri.extra.FROM_URI", audioItem.uri);
                        intent.putExtra("com.velrovan.preikanankiri.extra.AUTOPLAY", false);
                        startService(intent);
                        return true;
                        }
                    }
                break;
                }

            case 13:
                {
                // Cancel a queued download
                if ((playlist != null) && (cacheService != null))
                    {
                    // Cancelling needs the bound cache service; unlike download and delete, there
                    // is no intent fallback.
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null)
                        {
                        cacheService.cancelDownload(audioItem.uri);
                        return true;
                        }
                    }
                break;
                }

            // Groups 14 and 15 both play the track at the position, as a tap on the row does.
            case 14:
            case 15:
                {
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
                }

            case 16:
                {
                // Pause playback, only if we are playing this item
                if ((audioService != null) && (playlist != null)
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                    {
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    return true;
                    }
                break;
                }

            case 17:
                {
                // Stop playback, only if we are playing this item
                if ((audioService != null) && (playlist != null)
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                    {
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    return true;
                    }
                break;
                }

            case 18:
                {
                // Play from the beginning: the stored cache position goes back to 0
                if ((audioService != null) && (playlist != null))
                    {
                    boolean changed = false;

                    // For the row being played the service seeks to 0 and the stored cache
                    // progress is reset; for any other row only the stored progress is reset,
                    // which needs the cache service. The list repaints when either happened.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                        {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null)
                            cacheService.setProgress(playlist.getUri(position), 0);
                        changed = true;
                        }
                    else if (cacheService != null)
                        {
                        cacheService.setProgress(playlist.getUri(position), 0);
                        changed = true;
                        }

                    if (changed)
                        {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            {
                            adapter.notifyDataSetChanged();
                            return true;
                            }
                        }
                    }
                break;
                }

            case 19:
                {
                // Delete the cached file
                if (playlist != null)
                    {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null)
                        {
                        // Deletion goes through the bound cache service, or a DELETE intent when
                        // it is not bound.
                        if (cacheService != null)
                            {
                            cacheService.deleteCached(audioItem.uri);
                            return true;
                            }

                        Intent intent = new Intent("com.velrovan.preikanankiri.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.velrovan.preikanankiri.extra.FROM_URI", audioItem.uri);
                        startService(intent);
                        return true;
                        }
                    }
                break;
                }

            default:
                return super.onContextItemSelected(item);
            }

        return true;
        }

    /**
     * Called when the Activity is being created
     */
    @Override
    public void onCreate(final Bundle savedInstanceState)
        {
        super.onCreate(savedInstanceState);

        // Local Broadcast Receiver Manager
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Set toolbar title
        setToolbarTitle(R.string.Audio356237_activity_title);

        // Get Music Control buttons
        ViewStub vsMusicControls = (ViewStub) findViewById(R.id.music_controls);
        if (vsMusicControls != null)
            {
            // The stub is inflated with the music_controls layout; NO_ID leaves the inflated root
            // with the id from that layout instead of giving it a new one.
            vsMusicControls.setLayoutResource(R.layout.music_controls);
            vsMusicControls.setInflatedId(View.NO_ID);

            // If the Music Controls can't be inflated, hide their placeholder
            if (vsMusicControls.inflate() == null) vsMusicControls.setVisibility(View.GONE);
            }

        // Play, pause, previous, next, shuffle and repeat all route to onClick, which switches on
        // the view id.
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);

        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);

        ImageButton imageButton;

        imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null) imageButton.setOnClickListener(this);

        imageButton = (ImageButton) findViewById(R.id.next);
        if (imageButton != null) imageButton.setOnClickListener(this);

        // Shuffle and Repeat onClick behavior: we toggle the current state
        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) imageButton.setOnClickListener(this);

        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton != null) imageButton.setOnClickListener(this);

        // Get the RecyclerView
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The content view must contain R.id.recycler, since it is used here without a null check.
        recyclerView.setHasFixedSize(true);

        // use a LinearLayoutManager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // fallbackTitle is the resource id whose app name fills the share message when there is no
        // track text.
        if (fallbackTitle == -1)
            {
            fallbackTitle = AppSettings.getAppNameId(this);
            }

        boolean trackInfoPending;

        // Restore UI state when Activity is recreating
        if (savedInstanceState != null)
            {
            // On recreation the dialog flags are restored; a saved GettingTrackInfo item means a
            // lookup was under way, which also counts as pending.
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;

            // The failed stream location is restored under the same LastBad7Html key
            // onSaveInstanceState writes.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // Audio item for which Track Info is being fetched
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) trackInfoPending = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // A restored title goes back through setTrackTitle so the view shows it again.
            if (statusText != null) setTrackTitle(statusText);

            showProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            }
        else
            {
            trackInfoPending = false;
            }

        Intent intent = getIntent();
        boolean fromNotification;
        if (intent != null)
            {
            // Check for an explicit track to start playing
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
            }
        else
            {
            fromNotification = false;
            }

        // Auto-play only for a fresh Activity that wasn't opened from a notification
        autoPlayOnStart = (savedInstanceState == null) && (!fromNotification);

        // When the manager is idle, an expandable playlist is loaded from its JSON file, while a
        // fixed one is built here from resources and shown at once. When it is busy, a later
        // broadcast delivers the playlist and only the flags and progress are set here.
        if (!Audio356237_PlaylistManager.isLoadingOrExpanding(this))
            {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio356237_track_types,
                    R.array.Audio356237_track_files);

            if (playlistExpandable)
                {
                needsRefresh = true;
                // The maximum age is 86400000 ms, which is 24 hours, or 0 while the track info
                // dialog is shown or its lookup is pending.
                loadPlaylistFromFile(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
                }
            else
                {
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.path = "Audio356237/playlist_825754_495624_356237";
                Playlist.PlaylistExpander resourceExpander = playlistExpander.loadFromResources(this,
                    R.array.Audio356237_track_files,
                    R.array.Audio356237_track_titles,
                    R.array.Audio356237_track_descriptions,
                    R.array.Audio356237_track_types);

                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getSavedShuffleMode();
                resourceExpander.repeatMode = getSavedRepeatMode();

                // Mark this playlist as belonging to this activity
                resourceExpander.id = getClass().getName();

                playlist = resourceExpander.build();

                // Show the list of tracks
                refreshPlaylistAdapter();
                }
            }
        else
            {
            // Only a fresh start recomputes the flags; a recreated activity keeps the values
            // restored from the bundle.
            if (savedInstanceState == null)
                needsRefresh = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio356237_track_types, R.array.Audio356237_track_files);

            // If PlaylistManager is currently expanding the Playlist, show progress
            if (Audio356237_PlaylistManager.isExpanding(this)) startRefreshProgress();
            }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) displayRotation = display.getRotation();

        // Apply color theme
        applyColorTheme(-1);
        }

    @Override
    protected Dialog onCreateDialog(int id)
        {
        switch (id)
            {
            case DIALOG_TRACKINFO:
                {
                // One inflated view is kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach its rows and scroll position. OK and cancel both
                // clear showingTrackInfo, so a later recreation does not fill the dialog again.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                        {
                        showingTrackInfo = false;
                        }
                    })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                        {
                        showingTrackInfo = false;
                        }
                    })
                        .create();
                }
            case DIALOG_TRACKINFO_PROGRESS:
                {
                // Cancelling the progress dialog cancels the lookup task and drops the pending
                // item; removeDialog makes the next showDialog build a fresh dialog.
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                        {
                        // Stop getting metadata
                        if (trackInfoTask != null)
                            {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_TRACKINFO_PROGRESS);
                            }
                        }
                    });
                return pd;
                }
            default:
                return super.onCreateDialog(id);
            }
        }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
        {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction)
            {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
                {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                    {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                    }
                }
            }
        else
            {
            menu.removeItem(R.id.share);
            }

        // refreshMenuItem is kept only when a Refresh action is needed; a progress request made
        // before the menu existed is replayed now.
        if (needsRefresh)
            {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (showProgress)
                {
                startRefreshProgress();
                }
            }
        else
            {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
            }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
        }

    @Override
    public void onDelayedAdLoad()
        {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        }

    /**
     * Special stuff to do when Activity is being destroyed
     */
    @Override
    protected void onDestroy()
        {
        // The running info task is cancelled and trackInfoItem cleared, so no pending lookup
        // outlives the activity.
        if (trackInfoTask != null)
            {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
            }
        trackInfoItem = null;

        // The service reference is dropped here; the binding itself was already undone in onStop.
        audioService = null;

        super.onDestroy();
        }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
        {
        boolean handled;
        switch (item.getItemId())
            {
            case R.id.goto_current_track:
                {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
                }
            case R.id.refresh:
                {
                // The list position is saved first, so refreshPlaylistAdapter can scroll back to
                // it when the expanded playlist arrives.
                savePlaybackState();

                // Refresh Playlist from the resources
                expandPlaylistFromResources();

                getEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;
                }
            case R.id.repeat_mode_all:
                {
                if (playlist != null)
                    {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                    }
                handled = false;
                break;
                }
            case R.id.repeat_mode_off:
                {
                if (playlist != null)
                    {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                    }
                handled = false;
                break;
                }
            case R.id.repeat_mode_single:
                {
                if (playlist != null)
                    {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                    }
                handled = false;
                break;
                }
            case R.id.share:
                {
                String message = "";

                // Try getting "Now Playing" text first
                if ((audioService != null) && (audioService.hasTrack()))
                    {
                    // The service's now-playing text is used unless it is empty or equals
                    // no_track, and the current item's uri is appended for network tracks. Without
                    // a service track, the playlist's current item is formatted instead.
                    String trackTitle = audioService.getNowPlayingText();
                    if ((trackTitle != null) && (trackTitle.length() > 0) && (!trackTitle.equals(getString(R.string.no_track))))
                        message = getString(R.string.listening_to, trackTitle);

                    AudioItem audioItem = audioService.getCurrentItem();
                    if ((audioItem != null) && (audioItem.hasUri()))
                        {
                        if (message.length() > 0) message += " ";
                        message += audioItem.uri;
                        }
                    }
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
                    {
                    message = buildNowPlayingText(playlist.getCurrentItem());
                    }

                // If there's no track name or stream, use the activity title
                if (message.length() == 0)
                    {
                    message = getString(R.string.listening_to, AppSettings.getAppName(this, fallbackTitle));
                    }

                // Launch share dialog
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(sendIntent);

                handled = true;
                break;
                }
            case R.id.shuffle_mode_off:
                {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
                }
            case R.id.shuffle_mode_on:
                {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
                }
            case R.id.stop:
                {
                // Stop Player
                if (audioService != null)
                    {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                handled = true;
                break;
                }
            default:
                {
                handled = false;
                break;
                }
            }

        // If we did not handle it, let base class handle it
        if (!handled)
            {
            return super.onOptionsItemSelected(item);
            }
        return true;
        }

    @Override
    protected void onPause()
        {
        super.onPause();

        // The list position and playlist state are saved on each pause, so a later
        // refreshPlaylistAdapter can restore the scroll.
        savePlaybackState();

        configChanging = false;
        }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
        {
        super.onPrepareDialog(id, dialog);

        switch (id)
            {
            case DIALOG_TRACKINFO:
                {
                // Nothing is filled unless the flag is set; after recreation it comes from the
                // bundle.
                if (!showingTrackInfo) break;
                if (trackInfoView == null) break;

                View headingView;
                View lineView;
                TextView textView;

                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null)
                    {
                    // An empty or missing title shows the track_has_no_title text.
                    titleView.setText((trackInfoTitle == null) || (trackInfoTitle.length() <= 0) ? getString(R.string.track_has_no_title) : trackInfoTitle);
                    }

                headingView = trackInfoView.findViewById(R.id.artist_heading);
                lineView = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each optional section hides its heading, rule and text when its value is empty
                // and shows them otherwise; the same pattern repeats for album, year, shoutcast
                // and description.
                if ((trackInfoArtist == null) || (trackInfoArtist.length() <= 0))
                    {
                    if (headingView != null) headingView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                    }
                else
                    {
                    if (headingView != null) headingView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (textView != null)
                        {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                        }
                    }

                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum == null) || (trackInfoAlbum.length() <= 0))
                    {
                    if (headingView != null) headingView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                    }
                else
                    {
                    if (headingView != null) headingView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (textView != null)
                        {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                        }
                    }

                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear == null) || (trackInfoYear.length() <= 0))
                    {
                    if (headingView != null) headingView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                    }
                else
                    {
                    if (headingView != null) headingView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (textView != null)
                        {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                        }
                    }

                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast == null) || (trackInfoShoutcast.length() <= 0))
                    {
                    if (headingView != null) headingView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                    }
                else
                    {
                    if (headingView != null) headingView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (textView != null)
                        {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                        }
                    }

                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription == null) || (trackInfoDescription.length() <= 0))
                    {
                    if (headingView != null) headingView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                    }
                else
                    {
                    if (headingView != null) headingView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (textView != null)
                        {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // Scroll to last viewed location
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        // The scroll is posted to the view's queue so it runs after the dialog has
                        // laid out its text. trackInfoScrollY is 0 for a fresh lookup and the
                        // saved value after recreation.
                        if (scrollView != null)
                            {
                            scrollView.post(new Runnable()
                                {
                                @Override
                                public final void run()
                                    {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                break;
                }
            case DIALOG_TRACKINFO_PROGRESS:
                {
                // Each showing of the progress dialog starts a lookup for trackInfoItem: live
                // streams use StreamInfoTask unless their location last failed, assets use
                // AssetInfoTask on the opened descriptor, and other items use FileInfoTask on
                // their uri.
                final AudioItem audioItem = trackInfoItem;
                if (audioItem != null)
                    {
                    if (audioItem.type.isLiveStream())
                        {
                        // A stream whose last lookup failed skips the network and shows the item
                        // info directly; the failed callback records the url for that check.
                        if (isNewBadHtml(audioItem.uri))
                            {
                            trackInfoItem = audioItem;

                            final Audio356237 activity = this;
                            StreamInfoTask.Callback callback = new StreamInfoTask.Callback()
                                {
                                @Override
                                public void failed(String url)
                                    {
                                    // Don't try this stream again
                                    lastBadHtml = url;
                                    activity.onTrackInfoLoaded(audioItem, StreamMetadata.empty());
                                    }

                                @Override
                                public void onMetadata(StreamMetadata metadata)
                                    {
                                    activity.onTrackInfoLoaded(audioItem, metadata);
                                    }
                                };

                            StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
                            trackInfoTask = streamInfoTask;
                            streamInfoTask.execute(new String[] {audioItem.uri});
                            return;
                            }

                        // Bypass loading metadata and show the item info we have
                        onTrackInfoLoaded(audioItem, StreamMetadata.empty());
                        return;
                        }

                    trackInfoItem = audioItem;

                    final Audio356237 activity = this;
                    InfoCallback callback = new InfoCallback()
                        {
                        @Override
                        public void onTrackInfo(TrackInfo info)
                            {
                            // Read or not, the item info is shown: tags are no stream metadata,
                            // and fillTrackInfo blanks the tag rows. A stopped lookup delivers
                            // nothing.
                            activity.onTrackInfoLoaded(audioItem, StreamMetadata.empty());
                            }
                        };

                    if (audioItem.isAsset())
                        {
                        // On-device asset file
                        AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                        trackInfoTask = assetInfoTask;
                        try
                            {
                            String fileName = audioItem.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // Assets live under the playlist folder when it is set, so folder
                            // 'music' and file 'a.mp3' open 'music/a.mp3'; without a folder the
                            // uri is opened as it is.
                            String path = ((folder != null) && (!"".equals(folder))) ? folder + "/" + fileName : fileName;
                            assetInfoTask.execute(new AssetFileDescriptor[] {getAssets().openFd(path)});
                            return;
                            }
                        catch (IOException e)
                            {
                            // When the asset cannot be opened, the task and item are cleared and
                            // the item info is shown without a lookup.
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null)
                                {
                                handler.post(new Runnable()
                                    {
                                    @Override
                                    public final void run()
                                        {
                                        onTrackInfoLoaded(audioItem, StreamMetadata.empty());
                                        }
                                    });
                                }
                            return;
                            }
                        }

                    FileInfoTask fileInfoTask = new FileInfoTask(callback);
                    trackInfoTask = fileInfoTask;
                    fileInfoTask.execute(new String[] {audioItem.uri});
                    return;
                    }

                // With no item to look up, the progress dialog is removed in a posted runnable
                // after the task fields are cleared.
                if (handler != null)
                    {
                    handler.post(new Runnable()
                        {
                        @Override
                        public final void run()
                            {
                            trackInfoItem = null;
                            trackInfoTask = null;

                            // Dismiss "progress" dialog
                            removeDialog(DIALOG_TRACKINFO_PROGRESS);
                            }
                        });
                    }
                break;
                }
            }
        }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
        {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null)
            {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null)
                {
                // The submenu entry matching the saved shuffle mode is checked; for repeat, OFF is
                // checked for any mode other than ONE_TRACK and ALL_TRACKS.
                MenuItem checkedItem = subMenu.findItem(getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null)
                    {
                    checkedItem.setChecked(true);
                    }
                }
            }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null)
            {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null)
                {
                int checkedId = R.id.repeat_mode_off;
                switch (getSavedRepeatMode())
                    {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                    }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null)
                    {
                    checkedItem.setChecked(true);
                    }
                }
            }

        return super.onPrepareOptionsMenu(menu);
        }

    /**
     * Handle permission request results
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
        {
        switch (requestCode)
            {
            // Request codes 1 to 3 are the sound types setSoundWithPermission passed; on grant the
            // pending track is set as that sound. The pending values are cleared afterwards for
            // every request code, granted or not.
            case 1:
                {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    {
                    startSetSoundService(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    }
                break;
                }
            case 2:
                {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    {
                    startSetSoundService(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    }
                break;
                }
            case 3:
                {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    {
                    startSetSoundService(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    }
                break;
                }
            default:
                {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
                }
            }

        // Clear pending members
        pendingSoundType = -1;
        pendingTrackIndex = -1;
        }

    /**
     * Reloads or re-expands an expandable Playlist when the Activity is restarted
     */
    @Override
    protected void onRestart()
        {
        super.onRestart();

        // For an expandable playlist, the manager's last status decides: EXPANDED re-expands from
        // resources, SAVED reloads the file with a maximum age of 86400000 ms, and other statuses
        // change nothing.
        if (playlistExpandable)
            {
            AdManager.refresh();
            PlaylistStatus playlistStatus = Audio356237_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED)
                {
                expandPlaylistFromResources();
                return;
                }
            if (playlistStatus == PlaylistStatus.SAVED)
                {
                loadPlaylistFromFile(86400000L);
                }
            }
        }

    @Override
    protected void onRestoreInstanceState(Bundle state)
        {
        super.onRestoreInstanceState(state);
        }

    @Override
    protected void onResume()
        {
        super.onResume();
        }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
        {
        // Activity is being re-created because of a configuration change
        configChanging = true;

        return super.onRetainCustomNonConfigurationInstance();
        }

    /**
     * Save UI state
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
        {
        super.onSaveInstanceState(outState);

        // Save Audio Item being fetched, if required
        if (trackInfoItem != null) outState.putParcelable("GettingTrackInfo", trackInfoItem);

        // Saved under the same LastBad7Html key onCreate reads.
        outState.putString("LastBad7Html", lastBadHtml);

        // Is track info dialog being shown?
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // Save where the user last scrolled to
        if ((showingTrackInfo) && (trackInfoView != null))
            {
            // The scroll position is read from the dialog only while it shows; otherwise no value
            // is written and onCreate restores 0.
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
                {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }

        // Save Track Info
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // Save progress / refresh action
        outState.putBoolean("StartProgressWhenActionReady", showProgress);
        outState.putBoolean("NeedRefreshAction", needsRefresh);

        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // Restored in onCreate and shown again through setTrackTitle.
        outState.putString("StatusText", statusText);
        }

    /**
     * Bind to the player service and register receivers
     */
    @Override
    protected void onStart()
        {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to Player Service
        if ((!serviceBound) && (!serviceBinding))
            {
            // Set before bindService, so onStart does not bind a second time while the connection
            // is still on its way.
            serviceBinding = true;

            // BIND_AUTO_CREATE creates the service if needed; the intent carries the START action
            // and the same PLAYER_TYPE extra as the play commands.
            Intent intent = new Intent("com.velrovan.preikanankiri.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.velrovan.preikanankiri.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }

        // Bind to the Audio Cache Service beside the player service; onStop unbinds it
        if (!cacheBound)
            {
            // bindService's result marks the bind as requested; false leaves the flag clear, so
            // the next onStart tries again.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
            }

        // Register Player Service Receiver, if not already there
        if (audioServiceReceiver == null)
            {
            // Five AudioService broadcasts go to AudioServiceReceiver through the local broadcast
            // manager, so only broadcasts sent in-process through LocalBroadcastManager reach it.
            IntentFilter intentFilter = new IntentFilter("com.velrovan.preikanankiri.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.velrovan.preikanankiri.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.velrovan.preikanankiri.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.velrovan.preikanankiri.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.velrovan.preikanankiri.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }

        // Register SetRingtoneService Receiver, if not already there
        if (ringtoneReceiver == null)
            {
            IntentFilter intentFilter = new IntentFilter("com.velrovan.preikanankiri.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.velrovan.preikanankiri.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }

        // Register Playlist Manager Receiver, if not already there
        if (playlistReceiver == null)
            {
            IntentFilter intentFilter = new IntentFilter("com.velrovan.preikanankiri.Audio356237.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.velrovan.preikanankiri.Audio356237.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.velrovan.preikanankiri.Audio356237.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.velrovan.preikanankiri.Audio356237.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.velrovan.preikanankiri.Audio356237.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }

        // The seek bar is refreshed here as well; while audioService is null this just disables it
        // until the service connects.
        updateSeekBarState();
        }

    /**
     * Save the playlist, unbind from the service and unregister receivers
     */
    @Override
    protected void onStop()
        {
        super.onStop();

        // Don't save the Playlist while it's being saved or expanded
        if (playlistExpandable && !Audio356237_PlaylistManager.isSavingOrExpanding(this))
            {
            // Saving before the activity leaves the screen writes the playlist's present order and
            // state to the JSON file.
            savePlaylistToFile();
            }

        // If CacheSyncTask is running, stop it
        if (cacheSyncTask != null)
            {
            // The sync task reads the activity's services, so it is cancelled before they are
            // unbound below.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
            }

        // A binding, completed or still connecting, is undone. Receivers are unregistered and their
        // fields cleared, so onStart registers them again.
        if (serviceBound || serviceBinding)
            {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
            }

        if (cacheBound)
            {
            unbindService(cacheConnection);
            cacheBound = false;
            }

        if (audioServiceReceiver != null)
            {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
            }

        if (ringtoneReceiver != null)
            {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
            }

        if (playlistReceiver != null)
            {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
            }

        // The cached views are dropped so the next seek bar and title updates look them up again.
        trackTitleView = null;
        seekBar = null;

        // Any refresh progress is collapsed. Playlist broadcasts no longer reach this activity
        // after the unregister above, so onRestart checks the manager's status instead.
        stopRefreshProgress();
        }

    /**
     * Applies the toolbar swatch colors to the music controls
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor)
        {
        // -1 means no background color, and the controls keep their background; the foreground
        // color is passed on either way, where -1 makes applyColorTheme use the toolbar theme.
        if (backgroundColor != (-1))
            {
            toolbarColor = backgroundColor;

            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null)
                {
                layout.setBackgroundColor(toolbarColor);
                }
            }

        // Apply color theme to icons and views
        applyColorTheme(foregroundColor);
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
     * BroadcastReceiver for events from SetRingtoneService
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
        {
        @Override
        public void onReceive(Context context, Intent intent)
            {
            String action = intent.getAction();

            if ("com.velrovan.preikanankiri.SetRingtoneService.RINGTONE_SET".equals(action))
                {
                }
            else if ("com.velrovan.preikanankiri.SetRingtoneService.ERROR".equals(action))
                {
                }
            }
        }

    /**
     * BroadcastReceiver for events from PlaylistManager
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
        {
        @Override
        public void onReceive(Context context, Intent intent)
            {
            String action = intent.getAction();

            if ("com.velrovan.preikanankiri.Audio356237.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
                {
                // The service is using our Playlist (or none)
                boolean sharedPlaylist = (audioService != null)
                        && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(playlist)));

                // The saved modes are read before the field is replaced and then stamped onto the
                // loaded playlist, so the stored preferences override whatever the file contained.
                Playlist.RepeatMode savedRepeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = getSavedShuffleMode();

                Playlist loadedPlaylist = Audio356237_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                    {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;

                    // Order matters: adoptPlaylist aligns the service's playlist first,
                    // refreshPlaylistAdapter then shows the list and may auto-play, and
                    // updateIndicators repaints the modes.
                    adoptPlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateIndicators();

                    // Resave Playlist so it picks up new state
                    savePlaylistToFile();

                    // When the service used the previous playlist or none, it is moved to the new
                    // object even if adoptPlaylist returned early.
                    if (sharedPlaylist)
                        {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                        }

                    isSeekBarEnabled();
                    updateSeekBarState();
                    isProgressLoggingEnabled();

                    // Blinking resumes for a paused service now that this playlist is known to be
                    // its own.
                    if ((audioService != null) && (isPlayingCurrentPlaylist())
                            && (audioService.getState() == AudioService.PlaybackState.Paused))
                        {
                        startBlinking();
                        }

                    isCacheSyncEnabled();
                    }
                return;
                }

            if ("com.velrovan.preikanankiri.Audio356237.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
                {
                // Create the Playlist from the resources
                expandPlaylistFromResources();
                return;
                }

            if ("com.velrovan.preikanankiri.Audio356237.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
                {
                // Same steps as PLAYLIST_LOADED, without resaving the file; the refresh progress
                // stops even when the manager returned no playlist.
                boolean sharedPlaylist = (audioService != null)
                        && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(playlist)));

                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

                Playlist expandedPlaylist = Audio356237_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null)
                    {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    adoptPlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateIndicators();

                    if (sharedPlaylist)
                        {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                        }

                    isCacheSyncEnabled();
                    }

                // Hide Refresh Progress indicator
                stopRefreshProgress();
                return;
                }

            // PLAYLIST_SAVED needs no action. For ERROR, only the ERROR_EXPANDING status stops the
            // refresh progress; an unknown status name makes valueOf throw.
            if (!"com.velrovan.preikanankiri.Audio356237.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.velrovan.preikanankiri.Audio356237.PlaylistManager.broadcast.ERROR".equals(action))
                {
                String statusString = intent.getStringExtra("com.velrovan.preikanankiri.PlaylistManager.extra.STATUS");
                if (statusString != null)
                    {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status)
                        {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            // Hide Refresh Progress indicator when failed to expand
                            stopRefreshProgress();
                            return;
                        default:
                            return;
                        }
                    }
                }
            }
        }

    /**
     * BroadcastReceiver for events from AudioCacheService
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
        {
        @Override
        public void onReceive(Context context, Intent intent)
            {
            isCacheSyncEnabled();
            }
        }

    /**
     * BroadcastReceiver for events from AudioService
     */
    public class AudioServiceReceiver extends BroadcastReceiver
        {
        @Override
        public void onReceive(Context context, Intent intent)
            {
            String action = intent.getAction();

            // Ignore action if we're not playing the current playlist
            if (!isPlayingCurrentPlaylist())
                {
                return;
                }

            if ("com.velrovan.preikanankiri.broadcast.STATE_CHANGED".equals(action))
                {
                // STATE must be a PlaybackState name; a missing or unknown value makes valueOf
                // throw.
                String stateString = intent.getStringExtra("com.velrovan.preikanankiri.extra.STATE");
                intent.getIntExtra("com.velrovan.preikanankiri.extra.PLAYER_TYPE", 0);

                switch (AudioService.PlaybackState.valueOf(stateString))
                    {
                    // Preparing shows pause and the new title and rewinds the bar; Stopped rewinds
                    // and clears the title; Playing refreshes the bar through updateSeekBarState,
                    // which also restarts the progress loop; Paused shows play and blinks the
                    // time.
                    case Preparing:
                        {
                        if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                        }
                    case Stopped:
                        {
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        // Clear Track Title
                        if ((statusText != null) && (!statusText.equals(getString(R.string.no_track))))
                            {
                            // The title is emptied unless it already shows no_track.
                            setTrackTitle("");
                            }
                        break;
                        }
                    case Playing:
                        {
                        isSeekBarEnabled();
                        updateSeekBarState();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                        }
                    case Paused:
                        {
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                        }
                    default:
                        break;
                    }

                // Repaint the list so track status icons are updated
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
                return;
                }

            if ("com.velrovan.preikanankiri.broadcast.POSITION_CHANGED".equals(action))
                {
                if (seekBar != null)
                    {
                    // SEEK_POSITION defaults to 0 when the extra is missing.
                    int position = intent.getIntExtra("com.velrovan.preikanankiri.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(formatTime(position));
                    return;
                    }
                isProgressLoggingEnabled();
                return;
                }

            if ("com.velrovan.preikanankiri.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                {
                isNowPlayingEnabled();
                String nowPlayingText = intent.getStringExtra("com.velrovan.preikanankiri.extra.NOW_PLAYING_TEXT");

                // Empty text becomes no_track. Non-empty text is blanked while the service is
                // stopped and the title holds something other than no_track, so a stopped player
                // with title 'Song' ends with an empty title.
                if ((nowPlayingText != null) && (nowPlayingText.length() != 0))
                    {
                    // Don't overwrite a status message while stopped
                    if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)
                            && (statusText != null) && (!statusText.equals(getString(R.string.no_track))))
                        {
                        nowPlayingText = "";
                        }
                    }
                else
                    {
                    nowPlayingText = getString(R.string.no_track);
                    }

                setTrackTitle(nowPlayingText);
                return;
                }

            if (!"com.velrovan.preikanankiri.broadcast.TRACK_CHANGED".equals(action)
                    && "com.velrovan.preikanankiri.broadcast.ERROR".equals(action))
                {
                // An ERROR broadcast shows its message, when present, as the track title.
                String message = intent.getStringExtra("com.velrovan.preikanankiri.extra.ERROR_MESSAGE");
                if (message != null) setTrackTitle(message);
                }
            }
        }

    /**
     * Brings the Playlist's cached states in sync with the cache directory and the player.
     */
    final class CacheSyncTask extends AsyncTask
        {
        /**
         * Set by startCacheSync before execute; doInBackground reads the activity's playlist and
         * services through it on a background thread.
         */
        Audio356237 activity;

        @Override
        protected final Object doInBackground(Object[] args)
            {
            Playlist currentPlaylist = activity.playlist;
            boolean persist = false;

            if ((currentPlaylist != null) && (activity.cacheService != null))
                {
                // Both network settings are read once per run and applied to every row.
                boolean cacheEnabled = NetworkUtils.isCacheEnabled();
                boolean allowDownload = NetworkUtils.isDownloadAllowed();

                // With a connected service, entries are also matched against what is playing.
                // Without one, only completed and downloaded entries are reconciled with the files
                // on disk.
                if (activity.audioService != null)
                    {
                    // When the service plays another playlist, playingItem is AudioItem.empty(),
                    // and the checks below also require playerRunning before treating any row as
                    // the playing one.
                    boolean playerRunning = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem playingItem = playerRunning ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    // The loop stops early once the task is cancelled, as startCacheSync and
                    // onStop do.
                    for (int i = 0, count = activity.playlist.size(); (i < count) && (!isCancelled()); ++i)
                        {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                            {
                            String assetPath = item.uri;

                            // Is this the current playing item?
                            boolean isNowPlaying = item.isSameAs(playingItem);

                            if (activity.cacheService.hasEntry(assetPath))
                                {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(assetPath);
                                // A completed entry loses its completed mark when its file is gone
                                // or caching is unavailable. A downloaded entry becomes completed
                                // when its file exists, and goes back to NONE otherwise.
                                if (cacheItem.completed)
                                    {
                                    // Mark as not available if its file is missing
                                    if (!(cacheEnabled && activity.isCacheFileAvailable(cacheItem.fileName)))
                                        {
                                        activity.cacheService.setCompleted(assetPath, false);
                                        persist = true;
                                        }
                                    }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                    {
                                    if (cacheEnabled && activity.isCacheFileAvailable(cacheItem.fileName))
                                        {
                                        activity.cacheService.setCompleted(assetPath, true);
                                        }
                                    else
                                        {
                                        activity.cacheService.setStatus(assetPath, CacheItem.CacheState.NONE);
                                        }
                                    persist = true;
                                    }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With downloads allowed, a QUEUED entry of a downloadable item
                                // that is not a live stream is downloaded; this does not set
                                // persist.
                                if (allowDownload && (cacheState == CacheItem.CacheState.QUEUED))
                                    {
                                    // Download queued items, but not live streams
                                    if (item.isDownloadable() && (!item.type.isLiveStream()))
                                        {
                                        activity.cacheService.download(item.uri);
                                        }
                                    }
                                else if (((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING))
                                        && (!playerRunning || (!isNowPlaying)))
                                    {
                                    // It's not playing anymore
                                    activity.cacheService.setStatus(assetPath, CacheItem.CacheState.STOPPED);
                                    persist = true;
                                    }
                                }

                            // Refresh Cache state of the playing item
                            if (playerRunning && isNowPlaying)
                                {
                                // The playing row gets STREAMING or PLAYING while the service
                                // plays and PAUSED while it is paused; a stopped player leaves the
                                // state set above.
                                if (activity.audioService.isPlaying())
                                    {
                                    if (activity.audioService.isStreaming())
                                        {
                                        activity.cacheService.setStatus(assetPath, CacheItem.CacheState.STREAMING);
                                        }
                                    else
                                        {
                                        activity.cacheService.setStatus(assetPath, CacheItem.CacheState.PLAYING);
                                        }
                                    persist = true;
                                    }
                                else if (activity.audioService.isPaused())
                                    {
                                    activity.cacheService.setStatus(assetPath, CacheItem.CacheState.PAUSED);
                                    persist = true;
                                    }
                                }
                            }
                        }
                    }
                else
                    {
                    // Without a service only completion is reconciled: a completed entry whose
                    // file exists is skipped, one whose file is gone loses its completed mark, a
                    // DOWNLOADED entry becomes completed or NONE, and other entries are left
                    // alone.
                    for (int i = 0, count = activity.playlist.size(); (i < count) && (!isCancelled()); ++i)
                        {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                            {
                            String assetPath = item.uri;

                            if (activity.cacheService.hasEntry(assetPath))
                                {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(assetPath);
                                if (cacheItem.completed)
                                    {
                                    if (cacheEnabled && activity.isCacheFileAvailable(cacheItem.fileName))
                                        {
                                        continue;
                                        }
                                    activity.cacheService.setCompleted(assetPath, false);
                                    }
                                else
                                    {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                        {
                                        continue;
                                        }
                                    if (cacheEnabled && activity.isCacheFileAvailable(cacheItem.fileName))
                                        {
                                        activity.cacheService.setCompleted(assetPath, true);
                                        }
                                    else
                                        {
                                        activity.cacheService.setStatus(assetPath, CacheItem.CacheState.NONE);
                                        }
                                    }
                                // persist is set for each entry changed in this branch.
                                persist = true;
                                }
                            }
                        }
                    }
                }
            else if (activity.playlist != null)
                {
                AudioCacheService cacheService = activity.cacheService;
                }

            // The boxed flag tells onPostExecute whether any entry changed.
            return new Boolean(persist);
            }

        @Override
        protected final void onCancelled()
            {
            }

        @Override
        protected final void onPostExecute(Object result)
            {
            // onPostExecute runs on the main thread, so the adapter can be repainted here; runs
            // that changed nothing skip the repaint.
            Boolean changed = (Boolean) result;

            // Update cache status icons if task wasn't cancelled and something changed
            if (!isCancelled() && changed && (activity.recyclerView != null))
                {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    {
                    adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
