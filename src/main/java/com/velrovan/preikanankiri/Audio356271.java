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
 * The activity is its own click listener for the control buttons and, through refreshList, both
 * the item-click and the context-menu listener of the PlaylistAdapter, which reports rows by their
 * index in the playlist.
 */
public class Audio356271 extends AndromoActivity implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener
{
    /**
     * Tint for active controls and for shuffle or repeat when switched on; it keeps this start
     * value until applyToolbarColors replaces it, which onCreate already does.
     */
    private int onColor = -536870913;
    int appNameId = -1;
    /**
     * Tint for shuffle and repeat indicators when switched off; applyToolbarColors sets it to
     * onColor, or to a secondary colour derived from onColor when the toolbar theme attribute
     * resolves.
     */
    private int offColor = -536870913;
    /**
     * Pending ringtone request kind: 1 ringtone, 2 notification sound, 3 alarm sound, matching the
     * context-menu group IDs; -1 means nothing is pending. It survives the rationale dialog and
     * the system settings screen and is reset to -1 once the request ends in any way.
     */
    private int permissionRequestCode = -1;
    /**
     * Playlist index of the track the pending ringtone request is for, or -1;
     * onRequestPermissionsResult passes it to setRingtone.
     */
    private int permissionTrackType = -1;
    /**
     * Last toolbar background colour given by onToolbarSwatchReady, also painted onto the music
     * controls.
     */
    private int toolbarColor;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The activity's playlist; onServiceConnected may swap it for the service's own instance when
     * both are the same playlist, after which edits here also change the playlist the service
     * plays.
     */
    private Playlist playlist;
    private boolean retainingConfig;
    /**
     * When true, onCreateOptionsMenu keeps the refresh item; set for expandable playlists and kept
     * across recreation through the saved state.
     */
    private boolean needRefreshAction;
    /**
     * Set when a refresh spinner was asked for before the options menu existed, so
     * onCreateOptionsMenu can start it once refreshItem is found.
     */
    private boolean startProgressWhenReady;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Player service obtained from the binder in onServiceConnected; null before the first
     * connection and again after onDestroy, so every use checks for null.
     */
    private AudioService audioService;
    /**
     * Preferred player type, read from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One Toast is made lazily and then reused by showToast, its text replaced on each call.
     */
    private Toast toast = null;

    /**
     * Cache service obtained from cacheConnection; many context-menu actions fall back to starting
     * AudioCacheService with an intent when this is null.
     */
    private AudioCacheService cacheService;
    private AudioCacheApi cacheApi;

    // UI controls
    private ImageButton playButton;
    /**
     * The control views are looked up lazily and cached; onStop clears trackTitleView and seekBar
     * so they are found again on the next start.
     */
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Set to null by playTrackAt and onStop so that the next bindPlaybackControls reloads the
     * title from the service's now-playing text.
     */
    private TextView trackTitleView;

    /**
     * The three receivers are non-null exactly while registered with localBroadcastManager:
     * created and registered in onStart, unregistered and cleared in onStop.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Set from the bindService result in onStart and again on connection; cleared on disconnect
     * and in onStop, which unbinds only when it is true.
     */
    private boolean cacheServiceBound;

    /**
     * Visibility the blink timer gives the current-time view on its next tick; each tick flips it.
     */
    private boolean titleVisible = false;

    /**
     * True once playerConnection has connected; together with serviceBinding it keeps onStart from
     * binding twice and tells onStop whether to unbind.
     */
    private boolean serviceBound = false;
    /**
     * True from the moment bindService is called for the player service until onStop unbinds, so a
     * bind still in progress also counts as bound for those checks.
     */
    private boolean serviceBinding = false;

    /**
     * These flags gate the ringtone, notification, alarm and share context-menu entries and the
     * share option item; all start true.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareOptionEnabled = true;
    /**
     * Refresh menu item used for the spinner; null when the menu is not yet created or the refresh
     * item was removed.
     */
    private MenuItem refreshItem;
    /**
     * True when the resource track list needs expanding by the playlist manager; decides between
     * loading or expanding through the manager and building the playlist directly.
     */
    private boolean playlistExpandable;

    /**
     * Display rotation captured in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launch intent's AutoPlayTrack extra, or -1; consumed once by
     * refreshList or onServiceConnected, whichever finds both playlist and service first.
     */
    private int autoPlayTrack = -1;
    /**
     * True on a fresh launch that did not come from a notification; asks for track 0 to start when
     * no explicit auto-play track was given.
     */
    private boolean autoPlayPending;

    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing so it can be
     * saved and restored.
     */
    private String statusText;
    private static boolean ready = true;
    /**
     * Shared helper consulted by isParentReachable.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

    /**
     * True while the track info dialog is meant to be shown; cleared by its OK button or cancel,
     * saved and restored with the instance state.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * URI of the last live stream whose metadata fetch failed; isNewHtml compares against it so
     * that stream is not queried again, and a successful fetch clears it.
     */
    volatile String lastBadHtml;
    /**
     * Scroll offset of the track info text, read from the dialog in onSaveInstanceState and
     * applied again in onPrepareDialog.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched behind GET_TRACK_INFO_DIALOG; cleared when the info is
     * shown, the fetch fails, or the progress dialog is cancelled.
     */
    AudioItem trackInfoItem;
    /**
     * Running info task, kept so cancelling the progress dialog or destroying the activity can
     * cancel it.
     */
    TrackInfoTask trackInfoTask;

    /**
     * Created with the activity on the main thread, so runnables posted here touch the dialogs and
     * views on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Current cache reconciliation task; startCacheUpdate cancels the previous one before starting
     * another, and onStop cancels it.
     */
    private CacheUpdateTask cacheUpdateTask;
    /**
     * Name of the private preferences file holding PLAYLIST_MODE and REPEAT_MODE; list position
     * and player state go to getPreferences instead.
     */
    private static final String PREFS_NAME = "com.velrovan.preikanankiri.AudioActivity";

    /**
     * Builds share text as title, then a bracket of album, artist and year with empty parts left
     * out, then the URI. Example: title Song, album empty, artist Band, year 1999, with a URI u
     * gives Song (Band, 1999) u; with no title the URI alone is used.
     */
    private String nowPlaying(AudioItem item) {
        String st="";
        if(item!=null){
            String txt = item.title;

            if(txt!=null && txt.length()>0)
            {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album!=null && album.length()>0;
                boolean hasArtist = artist!=null && artist.length()>0;
                boolean hasYear = year!=null && year.length()>0;
                // Exactly the present parts are joined with commas; the else-if chain avoids a
                // leading comma when album or artist is missing.
                if(hasAlbum || hasArtist || hasYear)
                {
                    txt += " (";
                    if(hasAlbum)
                    {
                        txt += album;
                        if(hasArtist)
                        {
                            txt += ", " + artist;
                        }
                        if(hasYear)
                        {
                            txt += ", " + year;
                        }
                    }
                    else if(hasArtist)
                    {
                        txt += artist;
                        if(hasYear)
                        {
                            txt += ", " + year;
                        }
                    }
                    else
                    {
                        txt += year;
                    }
                    txt += ")";
                }

                // The URI is appended after a space; txt is never empty here because the title was
                // non-empty.
                if(item.hasUri())
                {
                    if(txt.length()>0)
                    {
                        txt += " ";
                    }
                    txt += item.uri;
                }

                st = txt;
            }
            else
            {
                txt = item.uri;
                if(txt!=null && txt.length()>0)
                {
                    st = item.uri;
                }
            }
        }
        // The result is always wrapped in the listening_to format, so even a null item or an item
        // with neither title nor URI gives a non-empty string.
        return getString(R.string.listening_to, st);
    }

    /**
     * Starts a ringtone request that needs external storage write permission. When already granted
     * it calls setRingtone at once; otherwise the request is asynchronous and continues in
     * onRequestPermissionsResult, with playerType 1, 2 or 3 as request code choosing ringtone,
     * notification or alarm.
     */
    private void requestWriteStoragePermission(int playerType, int trackType)
    {
        // Stored before any dialog so that the dialog listeners and onRequestPermissionsResult can
        // read them later; every exit path resets both to -1.
        permissionRequestCode = playerType;
        permissionTrackType = trackType;

        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if(permissionCheck != PackageManager.PERMISSION_GRANTED)
        {
            // The platform asks for a rationale when the user has denied the permission before;
            // the rationale goes in a dialog and the real request is made only from its OK button.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.
                String msg = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch(which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // permissionRequestCode equals playerType here, so the result
                                // switch picks the same ringtone kind.
                                ActivityCompat.requestPermissions(Audio356271.this,
                                        new String[]
                                            {
                                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                                            },
                                        permissionRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Cancel, or any other button, ends the request and clears the
                                // pending values.
                                permissionRequestCode = -1;
                                permissionTrackType = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Dismissing with back or outside the dialog is treated like Cancel.
                        permissionRequestCode = -1;
                        permissionTrackType = -1;
                    }
                };
                showConfirmDialog(msg, onClickListener, onCancelListener);
            }
            else
            {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]
                            {
                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                            },
                        playerType);
            }
        }
        else
        {
            // Permission already held: the kind maps to its RingtoneManager type. A playerType
            // outside 1 to 3 does nothing but still clears the pending values.
            switch(playerType)
            {
                case 1:
                    setRingtone(trackType, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(trackType, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(trackType, RingtoneManager.TYPE_ALARM);
            }
            permissionRequestCode = -1;
            permissionTrackType = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, giving maxAge in
     * milliseconds as the age limit. The answer arrives as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast, and the latter makes the receiver expand the playlist anew.
     */
    private void startPlaylistLoad(long maxAge)
    {
        Intent intent = new Intent("com.velrovan.preikanankiri.Audio356271.PlaylistManager.action.LOAD",
                null, this, Audio356271_PlaylistManager.class);
        intent.putExtra("com.velrovan.preikanankiri.PlaylistManager.extra.FILENAME", "Audio356271_playlist.json");
        intent.putExtra("com.velrovan.preikanankiri.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Managed dialog IDs: GET_TRACK_INFO_DIALOG is the progress dialog whose onPrepareDialog
     * starts the fetch, TRACK_INFO_DIALOG shows the result.
     */
    private static final int GET_TRACK_INFO_DIALOG = 3;
    /** Dialog ID to use with showDialog(). */
    private static final int TRACK_INFO_DIALOG = 2;
    /**
     * Called from the info task callbacks, so all dialog and field work is posted to the
     * main-thread handler. Task and item are cleared first, marking the fetch as finished; the
     * posted runnable removes the progress dialog, fills the trackInfo fields and shows the info
     * dialog, which onPrepareDialog fills from those fields.
     */
    private void showTrackInfo(final AudioItem item, final StreamMetadata metadata)
    {
        trackInfoTask = null;
        trackInfoItem = null;
        final Handler handler = this.handler;
        if(handler!=null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(GET_TRACK_INFO_DIALOG);
                    // Null or the shared empty instance, compared by identity, means no stream
                    // metadata: only the item title is shown and the stream section stays hidden.
                    if(metadata==null || metadata==StreamMetadata.empty())
                    {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    else
                    {
                        String separator = System.getProperty("line.separator");
                        // A current song title goes below the item title after a blank line;
                        // example: item title Radio One with song title Artist - Song gives Radio
                        // One, a blank line, then Artist - Song.
                        int x = metadata.getSongTitle().length();
                        if(x>0)
                            trackInfoTitle = item.title + separator + separator + metadata.getSongTitle();
                        else
                            trackInfoTitle = item.title;
                        // One line each for online status, current and unique listeners, peak
                        // listeners, max listeners and bitrate, joined by the platform line
                        // separator.
                        trackInfoShoutcast = getString(metadata.online!=0 ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline) + separator +
                                getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + separator +
                                getString(R.string.metadata_peak_listeners, metadata.peakListeners) + separator +
                                getString(R.string.metadata_max_listeners, metadata.maxListeners) + separator +
                                getString(R.string.metadata_bitrate, metadata.bitrate);
                    }
                    // Artist, album and year are blanked for every item, so onPrepareDialog hides
                    // those rows.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * SHUFFLE keeps the current icon and tints it onColor; SEQUENTIAL sets the plain shuffle icon
     * with offColor. The default case returns early after tinting, skipping the shared tint at the
     * end.
     */
    @SuppressWarnings("deprecation")
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton shuffleIndicator = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if(shuffleIndicator!=null)
        {
            int color = onColor;
            switch (shuffleMode)
            {
                case SHUFFLE:
                {
                    color = onColor;
                    break;
                }
                case SEQUENTIAL:
                {
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = offColor;
                    break;
                }
                default:
                {
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(offColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to both the activity's and the service's playlist, reshuffling each when
     * turning shuffle on, then updates the indicator, stores the mode and shows the message.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
    {
        if(playlist!=null)
        {
            playlist.shuffleMode = shuffleMode;
            if(shuffleMode== Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService!=null ? audioService.getPlaylist() : null;
        if(servicePlaylist!=null)
        {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service's playlist is reshuffled only when hasSameOrder says it differs from the
            // activity's playlist, so a single shared instance is not reshuffled a second time
            // after its first shuffle.
            if(shuffleMode==Playlist.ShuffleMode.SHUFFLE && (playlist==null || !servicePlaylist.hasSameOrder(playlist)))
            {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        // Save shuffle mode
        SharedPreferences prefs = this.getPrefs();
        if(prefs!=null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor!=null)
            {
                // Stored as the enum name; getShuffleMode reads it back with valueOf, so renaming
                // an enum constant breaks stored values. commit writes synchronously.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if(message!=null && message.length()>0)
        {
            showToast(message);
        }
    }

    /**
     * Sets the icon for the mode: the repeat-one icon for ONE_TRACK, the repeat icon otherwise.
     * ONE_TRACK and ALL_TRACKS end tinted onColor and OFF offColor through the shared tint at the
     * end; the default case tints offColor and returns.
     */
    @SuppressWarnings("deprecation")
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView repeatIndicator = (ImageView)this.findViewById(R.id.indicator_repeat);
        if(repeatIndicator!=null)
        {
            int color = onColor;
            switch(repeatMode)
            {
                case ONE_TRACK:
                {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    color = onColor;
                    break;
                }
                case ALL_TRACKS:
                {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this,
                            R.attr.colorPrimary));
                    color = onColor;
                    break;
                }
                case OFF:
                {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = offColor;
                    break;
                }
                default:
                {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(offColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Pushes the mode to the service and the playlist, updates the indicator, stores the mode
     * under REPEAT_MODE in the private preferences file, and shows the message when it is
     * non-empty.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        if(audioService!=null)
        {
            audioService.setRepeatMode(repeatMode);
        }
        if(playlist!=null)
        {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        // Save repeat mode
        SharedPreferences prefs = this.getPrefs();
        if(prefs!=null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor!=null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if(message!=null && message.length()>0)
        {
            showToast(message);
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument; back or
     * outside goes to the cancel listener.
     */
    private void showConfirmDialog(String message,
        DialogInterface.OnClickListener onClickListener,
        DialogInterface.OnCancelListener onCancelListener)
    {
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
        alertBuilder.setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener);
        AlertDialog dialog = alertBuilder.create();
        dialog.show();
    }

    /**
     * The pause button shows only when playing is true and the service is on this activity's
     * playlist; the play button shows otherwise, so when both views exist exactly one is visible.
     */
    @SuppressWarnings("deprecation")
    private void updatePlayPauseButtons(boolean playing)
    {
        boolean isPlaying = playing && this.isPlayingCurrentPlaylist();
        if(playButton==null)
            playButton = (ImageButton) findViewById(R.id.play);
        if(playButton!=null)
        {
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }
        if(pauseButton==null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if(pauseButton!=null)
        {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Test for new stream.
     * @param newHtml new stream URL
     * @return true if it is not the last stream that gave no info
     */
    private boolean isNewHtml(String newHtml)
    {
        // Null counts as not new, so a live stream without a URI never starts a metadata fetch.
        return newHtml != null && !newHtml.equals(lastBadHtml);
    }

    /**
     * False when the cache service is not connected or the name is null or empty; otherwise checks
     * whether the file exists at the path the cache service maps the name to.
     */
    private boolean hasCachedFile(String fileName)
    {
        return cacheService!=null && fileName!=null && fileName.length()>0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * Needed where writing system settings requires the user's grant in the system settings
     * screen. The dialog always shows; OK opens that screen for this package with request code 50,
     * and onActivityResult continues with the storage request when the grant was given.
     */
    private void requestWriteSettingsPermission(int playerType, int trackType)
    {
        permissionRequestCode = playerType;
        permissionTrackType = trackType;
        // Show an explanation to the user *asynchronously* -- don't block
        // this thread waiting for the user's response! After the user
        // sees the explanation, try again to request the permission.
        String msg = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch(which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // A package: URI limits the settings screen to this application's own
                        // entry.
                        intent.setData(Uri.parse("package:com.velrovan.preikanankiri"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        permissionRequestCode = -1;
                        permissionTrackType = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                permissionRequestCode = -1;
                permissionTrackType = -1;
            }
        };
        showConfirmDialog(msg, onClickListener, onCancelListener);
    }

    /**
     * Hands the new playlist to the service, keeping the service's current track if it
     * was playing an older version of the same playlist.
     */
    private void updateServicePlaylist(Playlist newPlaylist)
    {
        // Hands the new playlist to the service. When the service's playlist differs from the
        // activity's and is not the same playlist, the service keeps its own and nothing is handed
        // over; otherwise the service's current track is carried into the new playlist. Callers
        // have already assigned the new playlist to this.playlist.
        if(audioService!=null && newPlaylist!=null)
        {
            final Playlist oldPlaylist = audioService.getPlaylist();
            if(oldPlaylist!=null)
            {
                // Must run before matches and isSamePlaylist below, which rely on what it
                // prepares.
                Playlist.prepareComparison();
                if(!oldPlaylist.matches(this.playlist))
                {
                    if(!oldPlaylist.isSamePlaylist(newPlaylist))
                    {
                        return;
                    }
                    // Example: the service is at index 4 of the old list and item 4 is still its
                    // current item, so 4 is reused; if the service has moved to another track,
                    // that track is looked up in the new list by item and then by URI.
                    int oldIndex = oldPlaylist.getCurrentIndex();
                    if(oldIndex==-1 || !AudioItem.areSame(oldPlaylist.getItem(oldIndex), audioService.getCurrentItem()))
                    {
                        AudioItem oldServiceItem = audioService.getCurrentItem();
                        if(oldServiceItem != null)
                        {
                            oldIndex = newPlaylist.indexOf(oldServiceItem);
                            if(oldIndex==-1)
                            {
                                oldIndex = newPlaylist.indexOfUri(oldServiceItem.uri);
                            }
                        }
                        else
                        {
                            oldIndex = -1;
                        }
                    }
                    // The carried index is applied only if it falls inside the new playlist;
                    // otherwise the new playlist keeps its own current index.
                    if(newPlaylist.isValidIndex(oldIndex))
                    {
                        newPlaylist.setCurrentIndex(oldIndex);
                    }
                }
                // The service's playback state is copied into the new playlist so it matches what
                // the service is doing.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            // Every hand-over of a playlist to the service in this class also resets retryCount to
            // 0.
            audioService.retryCount = 0;
        }
    }

    /**
     * Null or empty messages are ignored; the shared toast shows each new message with the short
     * duration.
     */
    private void showToast(String message)
    {
        if(message!=null && message.length()>0)
        {
            if(toast==null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if(toast!=null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void setTotalTimeText(String value)
    {
        if(totalTimeView==null)
            totalTimeView = (TextView)findViewById(R.id.time_total);
        if(totalTimeView!=null)
        {
            totalTimeView.setText(value);
        }
    }

    /**
     * A swatchColor of -1 means no swatch colour, so onColor comes from the text colour of the
     * toolbar theme, when that attribute resolves; any other value becomes onColor directly.
     * offColor is then derived from onColor and both tint the music controls.
     */
    private void applyToolbarColors(int swatchColor)
    {
        int lightColor = -1;
        if(swatchColor == lightColor)
        {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if(toolbarTheme != 0)
            {
                onColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        }
        else
        {
            onColor = swatchColor;
        }
        // offColor starts equal to onColor so it has a value even when the toolbar theme attribute
        // resolves to 0.
        offColor = onColor;
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if(toolbarTheme != 0)
        {
            offColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), onColor);
        }

        ImageView playView = (ImageView) findViewById(R.id.play);
        if(playView!=null)
        {
            playView.setColorFilter(onColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pausedView = (ImageView) findViewById(R.id.pause);
        if(pausedView!=null)
        {
            pausedView.setColorFilter(onColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if(titleView!=null)
        {
            titleView.setTextColor(onColor);
        }
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if(timeView!=null)
        {
            timeView.setTextColor(onColor);
        }
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if(prevView!=null)
        {
            prevView.setColorFilter(onColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if(nextView!=null)
        {
            nextView.setColorFilter(onColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if(shuffleView!=null)
        {
            shuffleView.setColorFilter(offColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if(repeatView!=null)
        {
            repeatView.setColorFilter(offColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if(totalTimeView!=null)
        {
            totalTimeView.setTextColor(onColor);
        }
    }

    /**
     * Sends the chosen track to SetRingtoneService, which does the copying and setting; the
     * activity only checks preconditions and shows a long toast for each failure.
     */
    @SuppressWarnings("deprecation")
    private void setRingtone(int trackNumber, int ringtoneType)
    {
        String state = Environment.getExternalStorageState();
        // External storage must be mounted; getRingtoneTypeName throws for types other than the
        // three RingtoneManager types, which are the only ones passed here.
        if(!Environment.MEDIA_MOUNTED.equals(state))
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        if(playlist!=null)
        {
            AudioItem item = playlist.isValidIndex(trackNumber) ? playlist.getItem(trackNumber) : null;
            if(item!=null)
            {
                // Live streams cannot be stored as a sound, so they are refused before any service
                // call.
                if(item.type.isLiveStream())
                {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    return;
                }
                // Only the ringtone type is refused on a device without phone service;
                // notification and alarm sounds are still allowed.
                if(!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }
                // Item, playlist folder and type travel as extras; the service's RINGTONE_SET or
                // ERROR broadcast is delivered to SetRingtoneReceiver.
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.velrovan.preikanankiri.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.velrovan.preikanankiri.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.velrovan.preikanankiri.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(intent);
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
    }

    private void setCurrentTimeText(String value)
    {
        if(currentTimeView==null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if(currentTimeView!=null)
        {
            currentTimeView.setText(value);
        }
    }

    /**
     * Moves the playlist cursor and, when the adapter has an item at that position and the service
     * is connected, hands the playlist to the service and sends a play intent with TRACK_INDEX.
     * Without the service only the cursor moves.
     */
    private void playTrackAt(int position)
    {
        if(playlist!=null)
        {
            playlist.setCurrentIndex(position);
        }
        AudioItem selectedItem = null;
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if(adapter!=null)
        {
            selectedItem = (AudioItem)adapter.getItem(position);
        }
        if(selectedItem!=null && audioService!=null)
        {
            // The whole playlist is handed over on every play, with retries reset and auto-play
            // off, before the play intent starts the track.
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.velrovan.preikanankiri.extra.TRACK_INDEX", position);
            startService(intent);
            // Forces bindPlaybackControls to reload the title from the service's now-playing text.
            trackTitleView = null;
            // The play intent doubles as the bind intent when the service is not connected yet;
            // once bound, onServiceConnected refreshes the controls.
            if(!serviceBound)
            {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                bindPlaybackControls();
            }
        }
    }

    /**
     * Always returns audio_event.
     */
    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    private String getRingtoneTypeName(int ringtoneType)
    {
        int stringId = 0;
        switch(ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(stringId);
    }

    /**
     * statusText is updated even when the title view is missing, so the text survives saving and
     * restoring the instance state.
     */
    private void setTrackTitle(String text)
    {
        statusText = text;
        if(trackTitleView==null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if(trackTitleView!=null)
        {
            trackTitleView.setText(text);
        }
    }

    /**
     * Starts a fresh expansion of the resource track list. The manager first gets a playlist built
     * from the expander with the same path and id as the directly built one and the stored modes;
     * the EXPAND intent then carries the resource array IDs, the JSON file name and the save flag.
     * The spinner shows until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.velrovan.preikanankiri.Audio356271.PlaylistManager.action.EXPAND",
                null, this.getApplicationContext(), Audio356271_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        // Same path as the playlist built directly in onCreate.
        expander.path = "Audio356271/playlist_825754_495624_356271";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = this.getClass().getName();
        Audio356271_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.velrovan.preikanankiri.PlaylistManager.extra.FILES_RES_ID", R.array.Audio356271_track_files);
        intent.putExtra("com.velrovan.preikanankiri.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio356271_track_titles);
        intent.putExtra("com.velrovan.preikanankiri.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio356271_track_descriptions);
        intent.putExtra("com.velrovan.preikanankiri.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio356271_track_types);
        intent.putExtra("com.velrovan.preikanankiri.PlaylistManager.extra.FILENAME", "Audio356271_playlist.json");
        intent.putExtra("com.velrovan.preikanankiri.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshSpinner();
    }

    /**
     * Once the cache service is bound and a playlist is there, the list gets the cache service for
     * its rows' cache states, and CacheUpdateTask reconciles the cache entries with the files on
     * disk and the service state.
     */
    private void startCacheUpdate()
    {
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if(cacheService!=null && cacheServiceBound && playlist!=null && adapter!=null)
        {
            adapter.setCacheService(cacheService);
            // A running reconciliation is cancelled, allowing interruption, so only the newest
            // task updates the list.
            if(cacheUpdateTask!=null)
            {
                cacheUpdateTask.cancel(true);
            }
            cacheUpdateTask = new CacheUpdateTask();
            // The task reads its playlist and services through this field, so it must be set
            // before execute.
            cacheUpdateTask.activity = this;
            cacheUpdateTask.execute();
        }
    }

    /**
     * Binds the current playlist to the list, creating the adapter on first use, then starts cache
     * reconciliation, restores the scroll position and consumes any pending auto-play.
     */
    private void refreshList()
    {
        if(recyclerView==null)
            return;
        if(recyclerView.getAdapter()==null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio356271));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if(adapter!=null)
            {
                adapter.setPlaylist(playlist);
            }
        }
        startCacheUpdate();
        // The position was stored under listIndex by savePlaylistState in the activity's own
        // preferences, not in the PREFS_NAME file; 0 is used when nothing was stored.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if(prefs!=null)
        {
            int listIndex = prefs.getInt("listIndex", 0);
            if(layoutManager!=null)
                layoutManager.scrollToPosition(listIndex);
        }
        if(playlist!=null)
        {
            if(audioService!=null)
            {
                // Pending auto-play is consumed here or in onServiceConnected, whichever runs
                // first. Here it only starts when the service is stopped or is paused on another
                // playlist. The flags are cleared either way, so auto-play is tried at
                // most once.
                if(autoPlayTrack >= 0)
                {
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if(audioService.isStopped() ||
                            (audioService.isPaused() && !samePlaylist))
                    {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if(autoPlayPending)
                {
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if(audioService.isStopped() ||
                            (audioService.isPaused() && !samePlaylist))
                    {
                        playTrackAt(0);
                    }
                    autoPlayPending = false;
                }
            }
        }
    }

    /**
     * Defines callbacks for service connect and disconnect events
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className,
            IBinder binder)
        {
            //get service
            audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
            // serviceBinding stays set; onStop clears both flags when it unbinds.
            serviceBound = true;
            bindPlaybackControls();
            if(audioService.getState() == AudioService.PlaybackState.Paused)
            {
                if(blinkHelper!=null)
                    blinkHelper.start();
            }
            if(playlist!=null && audioService!=null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no playlist or an empty one gets this activity's playlist, with
                // retries reset and auto-play off.
                if(servicePlaylist==null || servicePlaylist.size()==0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                }
                else
                {
                    if(playlist.isSamePlaylist(servicePlaylist))
                    {
                        // Use the playlist being managed by the service.
                        playlist = servicePlaylist;
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if(adapter!=null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                }
                // As in refreshList, pending auto-play starts only while the service is stopped, or
                // paused on some other playlist.
                boolean mayPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
                if(autoPlayTrack >= 0)
                {
                    if(mayPlay)
                        playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if(autoPlayPending)
                {
                    if(mayPlay)
                        playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            // Only the bound flag is cleared; audioService keeps its last reference until
            // onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Cache service connection: on connect it selects the shared cache file, merges this
     * activity's cache file into it and reconciles the list. When the playlist has not arrived
     * yet, startCacheUpdate does nothing and refreshList reconciles later.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className,
            IBinder binder)
        {
            //get service
            cacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
            cacheServiceBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.loadAndMerge("Audio356271_cache.dat");
            startCacheUpdate();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            cacheServiceBound = false;
            // cacheService keeps its last reference; cacheServiceBound being false is what stops
            // startCacheUpdate.
            cacheApi = null;
        }
    };

    /**
     * Each tick flips the current time view between visible and invisible. The receiver starts it
     * for Paused and stops it for Stopped, Preparing and Playing.
     */
    private BlinkTimer blinkHelper = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            // With a tick before the view is found nothing happens and titleVisible is not
            // flipped.
            if(currentTimeView!=null)
            {
                currentTimeView.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
                titleVisible = !titleVisible;
            }
        }
    });

    /**
     * Polls the service once a second while it plays. It reposts itself only while isPlaying is
     * true, so after a pause or stop the loop ends until bindPlaybackControls posts it again.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if(audioService!=null)
            {
                if(seekBar!=null)
                {
                    int position = audioService.getPosition();
                    // A position of -1 means the service has none; the bar gets -1 and the time
                    // shows 0:00.
                    if(position!=-1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if(audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Registered for the RINGTONE_SET and ERROR actions from onStart to onStop; neither action
     * changes the activity.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if("com.velrovan.preikanankiri.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if("com.velrovan.preikanankiri.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Receives the playlist manager's results. Loaded and expanded playlists are taken from
     * Audio356271_PlaylistManager.getCurrentPlaylist, not from the intent, and replace the
     * activity's playlist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if("com.velrovan.preikanankiri.Audio356271.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // The service keeps this activity's playlist if it has none or the same one.
                boolean serviceUsingPlaylist = audioService!=null &&
                        (audioService.getPlaylist()==null || audioService.getPlaylist().isSamePlaylist(playlist));
                // The stored modes are applied to the loaded playlist, so the preferences win over
                // whatever the loaded playlist holds.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Create new playlist from saved playlist.
                Playlist loadedPlaylist = Audio356271_PlaylistManager.getCurrentPlaylist();
                if(loadedPlaylist!=null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updateServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Writes the loaded playlist back through the manager.
                    savePlaylist();
                    if(serviceUsingPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    bindPlaybackControls();
                    // A paused service shows a blinking time instead of a steady one.
                    if (audioService != null && isPlayingCurrentPlaylist())
                    {
                        if(audioService.getState() == AudioService.PlaybackState.Paused)
                        {
                            if(blinkHelper!=null)
                                blinkHelper.start();
                        }
                    }
                }
            }
            else if("com.velrovan.preikanankiri.Audio356271.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No saved playlist could be loaded, so the resource list is expanded anew.
                expandPlaylist();
            }
            else if("com.velrovan.preikanankiri.Audio356271.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same steps as a load except for the save, since the EXPAND intent already asked
                // the manager to save after expanding; the spinner is hidden even when no playlist
                // came back.
                boolean serviceUsingPlaylist = audioService!=null &&
                        (audioService.getPlaylist()==null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Copy current playlist from Manager.
                Playlist expandedPlaylist = Audio356271_PlaylistManager.getCurrentPlaylist();
                if(expandedPlaylist!=null)
                {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updateServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if(serviceUsingPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                hideRefreshSpinner();
            }
            else if("com.velrovan.preikanankiri.Audio356271.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if("com.velrovan.preikanankiri.Audio356271.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusValue = intent.getStringExtra("com.velrovan.preikanankiri.PlaylistManager.extra.STATUS");
                if(statusValue!=null)
                {
                    // valueOf throws for a status name not in PlaylistStatus; only ERROR_EXPANDING
                    // needs the spinner hidden.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusValue);
                    switch(status)
                    {
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshSpinner();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Mirrors the player service's broadcasts onto the controls; it returns at once unless the
     * service is on this activity's playlist, so playback of another playlist leaves this screen
     * unchanged.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if(!isPlayingCurrentPlaylist())
            {
                return;
            }
            if ("com.velrovan.preikanankiri.broadcast.STATE_CHANGED".equals(action))
            {
                String value = intent.getStringExtra("com.velrovan.preikanankiri.extra.STATE");
                intent.getIntExtra("com.velrovan.preikanankiri.extra.PLAYER_TYPE", 0);
                // valueOf throws when the STATE extra is missing or names no PlaybackState.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(value);
                switch(state)
                {
                    case Stopped:
                    {
                        // Stopped: bar and time reset, play button shown, blinking stopped with
                        // the time left visible, and the title cleared unless it already reads
                        // no_track.
                        if(seekBar==null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if(seekBar!=null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if(blinkHelper != null && currentTimeView != null) {
                            blinkHelper.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if(statusText!=null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;
                    }
                    // Preparing shows the pause button already and resets the time, so the
                    // controls look active while the track loads.
                    case Preparing:
                    {
                        if(audioService!=null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if(blinkHelper != null && currentTimeView != null) {
                            blinkHelper.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if(seekBar!=null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }
                    case Playing:
                    {
                        // Playing rebinds the controls so the bar gets the new duration and the
                        // once-a-second progress updates start.
                        bindPlaybackControls();

                        updatePlayPauseButtons(true);
                        if(blinkHelper != null && currentTimeView != null) {
                            blinkHelper.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    }
                    case Paused:
                    {
                        // Paused shows the play button and lets the time blink.
                        updatePlayPauseButtons(false);
                        if(blinkHelper != null) {
                            blinkHelper.start();
                        }
                        break;
                    }
                }
                // Rows are redrawn after every state change so each row shows the current track's
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if("com.velrovan.preikanankiri.broadcast.POSITION_CHANGED".equals(action))
            {
                // The bar is only moved when it has been found already; the broadcast does not
                // look it up.
                if(seekBar!=null) {
                    int position = intent.getIntExtra("com.velrovan.preikanankiri.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if("com.velrovan.preikanankiri.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // An empty text becomes no_track. When the service is stopped and the title shows
                // anything other than no_track, the new text is replaced by an empty string,
                // matching what the Stopped state does.
                String status = intent.getStringExtra("com.velrovan.preikanankiri.extra.NOW_PLAYING_TEXT");
                if(status==null || status.length()==0)
                {
                    status = getString(R.string.no_track);
                }
                else if(audioService!=null)
                {
                    if(audioService.getState() == AudioService.PlaybackState.Stopped)
                    {
                        if(statusText!=null && !statusText.equals(getString(R.string.no_track)))
                        {
                            status = "";
                        }
                    }
                }
                setTrackTitle(status);
            }
            else if("com.velrovan.preikanankiri.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if("com.velrovan.preikanankiri.broadcast.ERROR".equals(action))
            {
                // An error message replaces the title; a broadcast without a message changes
                // nothing.
                String errorMessage = intent.getStringExtra("com.velrovan.preikanankiri.extra.ERROR_MESSAGE");
                if(errorMessage!=null)
                {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Negative IDs are not rows and are ignored; other IDs are playlist positions.
     */
    @Override
    public void onItemClick(int itemId)
    {
        if(itemId < 0)
        {
            return;
        }
        playTrackAt(itemId);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Menu group IDs encode the action and item IDs carry the track index: 6 info, 1 ringtone, 2
     * notification sound, 3 alarm sound, 4 share. onContextItemSelected switches on the group.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int itemId)
    {
        if(playlist!=null && playlist.isValidIndex(itemId))
        {
            AudioItem item = playlist.getItem(itemId);
            if(item!=null)
            {
                menu.setHeaderTitle(item.title);
                // Track info is offered only when the item exists; the sound and share entries are
                // added either way.
                menu.add(6, itemId, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if(ringtoneMenuEnabled)
            {
                // The ringtone entry is left out on devices without phone service, matching the
                // check in setRingtone.
                if(hasPhoneService())
                    menu.add(1, itemId, 0, R.string.audio_context_menu_ringtone);
            }
            if(notificationMenuEnabled)
            {
                menu.add(2, itemId, 0, R.string.audio_context_menu_notification_sound);
            }
            if(alarmMenuEnabled)
            {
                menu.add(3, itemId, 0, R.string.audio_context_menu_alarm_sound);
            }
            if(shareMenuEnabled)
                menu.add(4, itemId, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio356271_activity_title);
    }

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
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Request code 50 comes from the write-settings screen opened by
     * requestWriteSettingsPermission. If the grant is now present the stored request continues
     * with the storage permission; otherwise the pending values are cleared. super always runs.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
        Intent data)
    {
        switch(requestCode)
        {
            case 50:
                if(canWriteSettings())
                {
                    if(permissionRequestCode!=-1 && permissionTrackType!=-1)
                        requestWriteStoragePermission(permissionRequestCode, permissionTrackType);
                }
                else
                {
                    permissionRequestCode = -1;
                    permissionTrackType = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Dispatches the control buttons by view ID; play, pause and stop go to the service as start
     * intents, while previous and next act on the service only when it plays this playlist.
     */
    @Override
    public void onClick(View view)
    {
        if(view!=null)
        {
            int id = view.getId();
            if(id==R.id.play)
            {
                if(audioService!=null)
                {
                    // The playlist is handed over before play, so the service always plays this
                    // activity's list from its current index; with no playlist the index sent is
                    // 0.
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.velrovan.preikanankiri.extra.TRACK_INDEX", playlist!=null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.velrovan.preikanankiri.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if(id==R.id.pause)
            {
                if(audioService!=null)
                {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if(id==R.id.stop)
            {
                if(audioService!=null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if(id==R.id.prev)
            {
                // When the service is on another playlist or missing, only the local cursor moves
                // and the rows are redrawn to show the new selection; nothing is played.
                if(isPlayingCurrentPlaylist())
                {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if(playlist!=null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter!=null)
                        adapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if(id==R.id.next)
            {
                if(isPlayingCurrentPlaylist())
                {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if(playlist!=null)
                {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter!=null)
                        adapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if(id==R.id.indicator_shuffle)
            {
                // The button toggles between the two shuffle modes, with a toast naming the new
                // mode.
                if(getShuffleMode()== Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if(id==R.id.indicator_repeat)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Each press cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
                switch(repeatMode)
                {
                    case OFF:
                    {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK:
                    {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS:
                    {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }
                }
            }
        }
    }

    /**
     * Handles the context-menu actions by group ID; item ID -1 carries no track and goes to the
     * superclass. Cases that return true skip the trailing analytics calls; those that break reach
     * them.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int itemId = item.getItemId();
        if(itemId==-1)
        {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        Intent service;
        switch(groupId)
        {
            case 6:
                // The info fetch itself starts in onPrepareDialog, which reads trackInfoItem when
                // the progress dialog is shown.
                if(playlist!=null)
                {
                    AudioItem trackItem = playlist.getItem(itemId);
                    if(trackItem!=null)
                    {
                        trackItem.type.isLiveStream();
                        trackInfoItem = trackItem;
                        showDialog(GET_TRACK_INFO_DIALOG);
                    }
                }
                return true;
            case 1:
                if(ringtoneMenuEnabled)
                {
                    // Setting a sound needs both grants: without the write-settings grant the
                    // settings dialog comes first, and onActivityResult then continues with the
                    // storage request.
                    if(canWriteSettings())
                    {
                        requestWriteStoragePermission(1, itemId);
                    }
                    else
                    {
                        requestWriteSettingsPermission(1, itemId);
                    }
                }
                return true;
            case 2:
                if(notificationMenuEnabled)
                {
                    if(canWriteSettings())
                    {
                        requestWriteStoragePermission(2, itemId);
                    }
                    else
                    {
                        requestWriteSettingsPermission(2, itemId);
                    }
                }
                return true;
            case 3:
                if(alarmMenuEnabled)
                {
                    if(canWriteSettings())
                    {
                        requestWriteStoragePermission(3, itemId);
                    }
                    else
                    {
                        requestWriteSettingsPermission(3, itemId);
                    }
                }
                return true;
            case 4:
                if(shareMenuEnabled)
                {
                    AudioItem trackItem = null;
                    if(playlist!=null)
                    {
                        trackItem = playlist.getItem(itemId);
                        if(trackItem!=null)
                        {
                            // The share text is built from the track itself; the app-name fallback
                            // applies only when that text is empty.
                            String shareText = nowPlaying(trackItem);
                            if(shareText.length() == 0)
                            {
                                shareText = getString(R.string.listening_to, AppSettings.getAppName(this, appNameId));
                            }
                            Intent intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                            startActivity(intent);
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
                }
                return true;
            // Download, then play: a play intent carrying track index, player type, playlist id,
            // manager action prefix and title is wrapped in a PendingIntent that the cache service
            // fires once the download ends. A second PendingIntent carries the manager's load
            // intent so the playlist can be loaded again when the play intent fires.
            case 11:
                if(playlist!=null)
                {
                    final AudioItem trackItem = playlist.getItem(itemId);
                    if(trackItem!=null && trackItem.isDownloadable() && !trackItem.type.isLiveStream())
                    {
                        // Each PendingIntent gets a new request code from IdGenerator, so
                        // PendingIntents made for different tracks are not merged into one.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = trackItem.title;
                        Intent playIntent = new Intent("com.velrovan.preikanankiri.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.velrovan.preikanankiri.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.velrovan.preikanankiri.extra.PLAYER_TYPE", 0);
                        if(currentPlaylist!=null)
                        {
                            playIntent.putExtra("com.velrovan.preikanankiri.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.velrovan.preikanankiri.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio356271_PlaylistManager.getActionPrefix());
                        if(title!=null && !title.isEmpty())
                        {
                            playIntent.putExtra("com.velrovan.preikanankiri.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio356271_PlaylistManager.createLoadIntent(this, "Audio356271_playlist.json");
                        playIntent.putExtra("com.velrovan.preikanankiri.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent pendingService = PendingIntent.getService(this, requestCode, playIntent, 0);
                        // Without a PendingIntent there is nothing to fire after the download, so
                        // the action stops with an error toast.
                        if(pendingService==null)
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // The bound cache service is called directly; otherwise AudioCacheService
                        // is started with a DOWNLOAD intent carrying the same URI and
                        // play-after-download extras.
                        if (cacheService != null)
                        {
                            cacheService.startDownload(trackItem.uri, false, true, pendingService);
                        }
                        else
                        {
                            service = new Intent("com.velrovan.preikanankiri.AudioCache.action.DOWNLOAD", null,
                                    this.getApplicationContext(), AudioCacheService.class);
                            service.putExtra("com.velrovan.preikanankiri.extra.FROM_URI", trackItem.uri);
                            service.putExtra("com.velrovan.preikanankiri.extra.AUTOPLAY", true);
                            service.putExtra("com.velrovan.preikanankiri.extra.AUTOPLAY_INTENT", pendingService);
                            startService(service);
                        }
                        break;
                    }
                }
                return true;
            case 12:
                if(playlist!=null)
                {
                    final AudioItem trackItem = playlist.getItem(itemId);
                    if(trackItem!=null)
                    {
                        // Plain download without playing; live streams and items that are not
                        // downloadable are skipped.
                        if(trackItem.isDownloadable() && !trackItem.type.isLiveStream())
                        {
                            if (cacheService != null)
                            {
                                cacheService.download(trackItem.uri);
                            }
                            else
                            {
                                service = new Intent("com.velrovan.preikanankiri.AudioCache.action.DOWNLOAD", null,
                                        this.getApplicationContext(), AudioCacheService.class);
                                service.putExtra("com.velrovan.preikanankiri.extra.FROM_URI", trackItem.uri);
                                service.putExtra("com.velrovan.preikanankiri.extra.AUTOPLAY", false);
                                startService(service);
                            }
                        }
                    }
                }
                return true;
            case 19:
                if(playlist!=null)
                {
                    final AudioItem trackItem = playlist.getItem(itemId);
                    if(trackItem!=null)
                    {
                        // Deletes the cached copy of the track, directly or through a DELETE
                        // intent when the cache service is not connected.
                        if (cacheService != null)
                        {
                            cacheService.deleteCached(trackItem.uri);
                        }
                        else
                        {
                            service = new Intent("com.velrovan.preikanankiri.AudioCache.action.DELETE", null,
                                    this.getApplicationContext(), AudioCacheService.class);
                            service.putExtra("com.velrovan.preikanankiri.extra.FROM_URI", trackItem.uri);
                            startService(service);
                        }
                    }
                }
                return true;
            case 13:
                // Cancelling needs the connected cache service; there is no intent fallback.
                if(playlist!=null && cacheService!=null)
                {
                    AudioItem trackItem = playlist.getItem(itemId);
                    if(trackItem!=null)
                    {
                        cacheService.cancelDownload(trackItem.uri);
                    }
                }
                return true;
            case 18:
                if(audioService!=null && playlist!=null)
                {
                    // The current track counts only when the service plays this playlist and the
                    // cursor is on that row. For it playback seeks to 0 as well; for other rows
                    // only the stored cache progress is reset, and only when the cache service is
                    // connected.
                    boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
                    boolean doNotify = false;
                    String uri;
                    if(isCurrentTrack)
                    {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if(cacheService!=null)
                        {
                            cacheService.setProgress(playlist.getUri(itemId), 0);
                        }
                        doNotify = true;
                    }
                    else if(cacheService!=null)
                    {
                        uri = playlist.getUri(itemId);
                        cacheService.setProgress(uri, 0);
                        doNotify = true;
                    }
                    if(doNotify)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if(adapter!=null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            case 16:
                if(audioService!=null && playlist!=null)
                {
                    // Pause, like stop below, applies only to the track the service is playing
                    // from this playlist; other rows are ignored.
                    boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
                    if(isCurrentTrack)
                    {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        service = new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass());
                        startService(service);
                    }
                }
                return true;
            case 17:
                if(audioService!=null && playlist!=null)
                {
                    boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
                    if(isCurrentTrack)
                    {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        service = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
                        startService(service);
                    }
                }
                return true;
            // Both play groups start the track at that row through playTrackAt.
            case 14: // fall through
            case 15:
                playTrackAt(itemId);
                break;
            default:
                return super.onContextItemSelected(item);
        }
        getEventName();
        getActivityTitleForAnalytics();
        return true;
    }

    /**
     * Inflates the controls, wires the buttons and list, restores dialog and status state, reads
     * the auto-play request, and picks how the playlist is obtained: loaded or expanded by the
     * manager, or built at once from the resource arrays.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio356271_activity_title);

        // Inflate music controls.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if(stub!=null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the id defined in the inflated layout on the new view instead of giving
            // it another one.
            stub.setInflatedId(View.NO_ID);
            View mainView = stub.inflate();
            if(mainView==null)
            {
                stub.setVisibility(View.GONE);
            }
        }
        if(playButton==null)
            playButton = (ImageButton) findViewById(R.id.play);
        if(playButton!=null)
            playButton.setOnClickListener(this);
        if(pauseButton==null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if(pauseButton!=null)
            pauseButton.setOnClickListener(this);
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if(prevButton!=null)
            prevButton.setOnClickListener(this);
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if(nextButton!=null)
            nextButton.setOnClickListener(this);

        ImageButton indicatorShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if(indicatorShuffle!=null)
        {
            indicatorShuffle.setOnClickListener(this);
        }
        ImageButton indicatorRepeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if(indicatorRepeat!=null)
        {
            indicatorRepeat.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if(this.appNameId == -1)
        {
            this.appNameId = AppSettings.getAppNameId(this);
        }

        // True when the restored state was showing or fetching track info.
        boolean trackInfoPending = false;
        // Keys here match those written in onSaveInstanceState; a pending info fetch counts like a
        // shown dialog when choosing the playlist age limit below.
        if(savedInstanceState!=null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoPending = showingTrackInfo;

            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null)
            {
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
            if(statusText!=null)
            {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = this.getIntent();
        boolean fromNotification = false;
        if(intent!=null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Auto-play of track 0 is wanted only on a fresh launch that did not come from a
        // notification; a restored activity or a notification tap leaves playback alone.
        autoPlayPending = savedInstanceState==null && !fromNotification;
        // When the manager is already busy, no new request is sent; the result arrives later by
        // broadcast to the receiver registered in onStart.
        if(!Audio356271_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio356271_track_types, R.array.Audio356271_track_files);
            if(playlistExpandable)
            {
                needRefreshAction = true;
                // Load previously expanded playlist.
                long maxAge = !showingTrackInfo && !trackInfoPending ? 86400000L : 0L;
                startPlaylistLoad(maxAge);
            }
            else
            {
                // Non-expandable lists are built here from the four resource arrays, with the same
                // path and id expandPlaylist uses, and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio356271/playlist_825754_495624_356271";
                expander = expander.loadFromResources(this,
                        R.array.Audio356271_track_files, R.array.Audio356271_track_titles,
                        R.array.Audio356271_track_descriptions,
                        R.array.Audio356271_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.id = this.getClass().getName();
                playlist = expander.build();
                refreshList();
            }
        }
        else
        {
            // On a fresh start the flags are still computed so the refresh item appears; a
            // restored start already has them from the bundle.
            if(savedInstanceState==null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio356271_track_types, R.array.Audio356271_track_files);
                needRefreshAction = playlistExpandable;
            }
            if(Audio356271_PlaylistManager.isExpanding(this))
            {
                showRefreshSpinner();
            }
        }

        // Volume keys on this screen adjust the music stream.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if(display!=null)
            displayRotation = display.getRotation();

        // -1 makes applyToolbarColors take colours from the toolbar theme until
        // onToolbarSwatchReady supplies a swatch colour.
        this.applyToolbarColors(-1);
    }

    /**
     * Creates the two managed dialogs; the platform caches them until removeDialog, and
     * onPrepareDialog fills them on each show.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            case TRACK_INFO_DIALOG:
                LayoutInflater factory = LayoutInflater.from(this);
                final View textEntryView = factory.inflate(R.layout.audio_track_info, null);
                // Kept so onPrepareDialog can fill the rows and onSaveInstanceState can read the
                // scroll offset.
                trackInfoView = textEntryView;
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                return builder.setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int whichButton)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        public void onCancel(DialogInterface dialog)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
            case GET_TRACK_INFO_DIALOG:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancelling stops the fetch, drops the pending item and removes the
                        // dialog so the next showDialog builds a new one.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(GET_TRACK_INFO_DIALOG);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * The share item is pinned to the action bar with its icon; the refresh item stays only when
     * needRefreshAction is set, and a spinner requested before the menu existed starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the options menu from XML
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareOptionEnabled)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if(shareItem!=null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(shareItem!=null)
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
        if(needRefreshAction)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if(startProgressWhenReady)
            {
                showRefreshSpinner();
            }
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Loads the content ad again into the same layout once the delayed ad load fires.
     */
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * A running info task is cancelled and the item and service references dropped before the
     * superclass tears down.
     */
    @Override
    protected void onDestroy()
    {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Share uses the service's now-playing text plus the track URI when the service has a track,
     * else the playlist's current item, else the app name. Example: now-playing Song with URI u
     * gives the listening_to text for Song, a space, then u.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        switch(item.getItemId())
        {
            case R.id.share:
            {
                String shareText = "";
                if(audioService!=null && audioService.hasTrack())
                {
                    String nowPlaying = audioService.getNowPlayingText();
                    if(nowPlaying!=null && nowPlaying.length()>0
                            && !nowPlaying.equals(getString(R.string.no_track)))
                    {
                        shareText = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasUri())
                    {
                        if (shareText.length() > 0)
                        {
                            shareText += " ";
                        }
                        shareText += audioItem.uri;
                    }
                }
                else if(playlist!=null && playlist.getCurrentIndex() != -1)
                {
                    shareText = nowPlaying(playlist.getCurrentItem());
                }
                if(shareText.length() == 0)
                {
                    shareText = getString(R.string.listening_to, AppSettings.getAppName(this, appNameId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.goto_current_track:
            {
                // This item always answers with the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }

            case R.id.stop: {
                if(audioService!=null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }

            case R.id.refresh:
            {
                // Save current playlist state.
                savePlaylistState();
                // Expand new version of playlist.
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
            {
                // The shuffle items are applied but left unhandled, so the superclass also
                // receives them.
                handled = false;
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on:
            {
                handled = false;
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.repeat_mode_off:
            {
                // Repeat items are applied only when a playlist exists; otherwise they fall
                // through to the superclass.
                if(playlist!=null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single:
            {
                if(playlist!=null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all:
            {
                if(playlist!=null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
        } // switch
        // Items not handled here go to the superclass, whose answer is returned.
        if(!handled)
        {
            if(!super.onOptionsItemSelected(item))
            {
                return false;
            }
            return true;
        }
        else
        {
            return true;
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Saves the scroll position and track state each time the activity leaves the foreground.
        savePlaylistState();
        retainingConfig = false;
    }

    /**
     * Prepare to restore data when dialog is opened. For track info dialog, set
     * title.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        // For the info dialog, each row group of heading, line and text is hidden when its field
        // is empty and shown with the text otherwise. For the progress dialog this is where the
        // fetch starts.
        super.onPrepareDialog(id, dialog);
        if(id == TRACK_INFO_DIALOG)
        {
            if(showingTrackInfo && trackInfoView != null)
            {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if(titleText != null) {
                    // An empty title shows the track_has_no_title text instead.
                    if(trackInfoTitle == null || trackInfoTitle.length() == 0) {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                    else {
                        titleText.setText(trackInfoTitle);
                    }

                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if(trackInfoArtist == null || trackInfoArtist.length() == 0) {
                    if(artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if(artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if(artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                else
                {
                    if(artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if(artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if(artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if(trackInfoAlbum == null || trackInfoAlbum.length() == 0) {
                    if(albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if(albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if(albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                else
                {
                    if(albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if(albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if(albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if(trackInfoYear == null || trackInfoYear.length() == 0)
                {
                    if(yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if(yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if(yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                else
                {
                    if(yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if(yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if(yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if(trackInfoShoutcast == null || trackInfoShoutcast.length() == 0)
                {
                    if(shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if(shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if(shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                else
                {
                    if(shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if(shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if(shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if(trackInfoDescription == null || trackInfoDescription.length() == 0)
                {
                    if(descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if(descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if(descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                    // Returns early when there is no description, because the scroll restore below
                    // applies only to the description.
                    return;
                }
                if(descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if(descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if(descriptionText != null) {
                    descriptionText.setText(trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if(scrollView != null) {
                        // Posted so the scroll runs after the new text has been laid out;
                        // scrolling at once would use the old height.
                        scrollView.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            }
        }
        else if(id == GET_TRACK_INFO_DIALOG)
        {
            // The fetch type follows the item: stream metadata for live streams, AssetInfoTask for
            // assets, FileInfoTask for other URIs. Every path ends in showTrackInfo, except an
            // asset that cannot be opened.
            final AudioItem item = trackInfoItem;
            if(item != null)
            {
                // Live streams are queried for their stream metadata.
                if (item.type.isLiveStream())
                {
                    // A stream that failed last time is not queried again; its info shows at once
                    // with empty metadata.
                    if(isNewHtml(item.uri))
                    {
                        trackInfoItem = item;
                        StreamInfoTask.Callback listener = new StreamInfoTask.Callback()
                        {
                            @Override
                            public void onMetadata(StreamMetadata metadata)
                            {
                                lastBadHtml = null;
                                showTrackInfo(item, metadata);
                            }

                            @Override
                            public void failed(String url)
                            {
                                // Remember a stream that gave no metadata, so it is not queried again.
                                lastBadHtml = url;
                                showTrackInfo(item, StreamMetadata.empty());
                            }
                        };
                        StreamInfoTask task = new StreamInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, StreamMetadata.empty());
                    return;
                }
                trackInfoItem = item;
                InfoCallback listener = new InfoCallback()
                {
                    @Override
                    public void onTrackInfo(TrackInfo info)
                    {
                        // showTrackInfo shows the item's own title and description; the tags
                        // are not shown.
                        showTrackInfo(item, null);
                    }
                };
                if (item.isAsset())
                {
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    trackInfoTask = assetTask;
                    try
                    {
                        // Assets are opened under the playlist folder when it is set; example:
                        // folder music and URI a.mp3 open music/a.mp3.
                        String title = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        if(folder!=null && !"".equals(folder))
                            title = folder + "/" + title;
                        AssetFileDescriptor afd = getAssets().openFd(title);
                        assetTask.execute(new AssetFileDescriptor[]{afd});
                    }
                    catch(IOException e)
                    {
                        // On failure the pending fetch is dropped and the dialog removal and toast
                        // are posted to the handler instead of being done during onPrepareDialog.
                        e.printStackTrace();
                        trackInfoTask = null;
                        trackInfoItem = null;
                        if(handler!=null)
                        {
                            handler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    removeDialog(GET_TRACK_INFO_DIALOG);
                                    Toast.makeText(Audio356271.this,
                                            getString(R.string.error_asset_not_found, item.uri, playlist != null ? playlist.folder : ""),
                                            Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                    }
                    return;
                }
                FileInfoTask task = new FileInfoTask(listener);
                trackInfoTask = task;
                task.execute(new String[]{item.uri});
                return;
            }
            // With no pending item there is nothing to fetch, so the progress dialog is removed
            // and an error toast shown.
            if(handler!=null)
            {
                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        removeDialog(GET_TRACK_INFO_DIALOG);
                        Toast.makeText(Audio356271.this,
                                getString(R.string.unable_to_get_info_audio_is_playing),
                                Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    /**
     * Marks the submenu items for the stored shuffle and repeat modes as checked each time the
     * menu is shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if(item!=null)
        {
            SubMenu submenu = item.getSubMenu();
            if(submenu!=null)
            {
                MenuItem menuItem = submenu.findItem(getShuffleMode()==Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off :
                        R.id.shuffle_mode_on);
                if(menuItem!=null)
                    menuItem.setChecked(true);
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if(item!=null)
        {
            SubMenu submenu = item.getSubMenu();
            if(submenu!=null)
            {
                Playlist.RepeatMode mode = getRepeatMode();
                int menuItemId = R.id.repeat_mode_off;
                switch(mode)
                {
                    case OFF:
                        menuItemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem menuItem = submenu.findItem(menuItemId);
                if(menuItem!=null)
                    menuItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the playerType used in requestWriteStoragePermission; an empty
     * result array means the request was cancelled. The pending values are cleared afterwards
     * whatever the code or result.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
        String permissions[], int[] grantResults)
    {
        switch(requestCode)
        {
            case 1:
            {
                // If request is cancelled, the result arrays are empty.
                if(grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(permissionTrackType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2:
            {
                // If request is cancelled, the result arrays are empty.
                if(grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(permissionTrackType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3:
            {
                // If request is cancelled, the result arrays are empty.
                if(grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(permissionTrackType, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
            {
                super.onRequestPermissionsResult(requestCode,
                        permissions, grantResults);
            }
        }
        permissionRequestCode = -1;
        permissionTrackType = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // Only expandable playlists are refreshed on restart: EXPANDED status expands again and
        // SAVED loads the saved file with a one-day age limit; other statuses do nothing.
        if(playlistExpandable)
        {
            AdManager.refresh();
            PlaylistStatus playlistStatus = Audio356271_PlaylistManager.readStatus(this);
            if(playlistStatus==PlaylistStatus.EXPANDED)
            {
                // Expand new version of playlist.
                expandPlaylist();
            }
            else if(playlistStatus==PlaylistStatus.SAVED)
            {
                startPlaylistLoad(86400000L);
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
        // Marks that the instance is being kept across a configuration change; onPause sets it
        // back to false.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        // The item is written only while a fetch is pending, so onCreate can tell a pending fetch
        // from none.
        if (trackInfoItem != null)
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog view only while the dialog shows;
        // otherwise the last stored value is not written at all.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if(scrollView!=null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Binds to the player service and registers the broadcast receivers.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this); // Get preferred player type

        // Binding is skipped while a bind is already done or in progress, so repeated starts do
        // not bind twice.
        if(serviceBound || serviceBinding)
        {
        }
        else
        {
            serviceBinding = true;
            // The bind intent carries the START action and player type 0; BIND_AUTO_CREATE creates
            // the service when needed.
            Intent intent = new Intent("com.velrovan.preikanankiri.audio.action.START", null,
                this, AudioService.class);
            intent.putExtra("com.velrovan.preikanankiri.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound beside the player service.
        if(!cacheServiceBound)
        {
            // The result is stored as the flag, so a failed bind leaves cacheServiceBound false
            // and onStop does not unbind.
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection,
                Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered at most once per start, with the actions its onReceive
        // handles.
        if(audioServiceReceiver==null)
        {
            // Filter Audio Service broadcasts
            IntentFilter filter = new IntentFilter("com.velrovan.preikanankiri.broadcast.STATE_CHANGED");
            filter.addAction("com.velrovan.preikanankiri.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.velrovan.preikanankiri.broadcast.POSITION_CHANGED");
            filter.addAction("com.velrovan.preikanankiri.broadcast.TRACK_CHANGED");
            filter.addAction("com.velrovan.preikanankiri.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            // Register the receiver, so that we can receive broadcasts from the service.
            if(audioServiceReceiver!=null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }
        if(setRingtoneReceiver==null)
        {
            // Filter SetRingtoneService broadcasts
            IntentFilter filter = new IntentFilter("com.velrovan.preikanankiri.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.velrovan.preikanankiri.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            // Register the receiver, so that we can receive broadcasts from the service.
            if(setRingtoneReceiver!=null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }
        if(playlistManagerReceiver==null)
        {
            // Filter playlist manager broadcasts
            IntentFilter filter = new IntentFilter("com.velrovan.preikanankiri.Audio356271.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.velrovan.preikanankiri.Audio356271.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.velrovan.preikanankiri.Audio356271.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.velrovan.preikanankiri.Audio356271.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.velrovan.preikanankiri.Audio356271.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            // Register the receiver, so that we can receive broadcasts from the service.
            if(playlistManagerReceiver!=null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }
        // Called even before the service connects; the bar is then disabled until
        // onServiceConnected binds the controls again.
        bindPlaybackControls();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // The playlist is saved only when expandable and the manager is not already saving or
        // expanding it.
        if(playlistExpandable && !Audio356271_PlaylistManager.isSavingOrExpanding(this))
        {
            // Save current playlist state.
            savePlaylist();
        }
        if(cacheUpdateTask!=null)
        {
            cacheUpdateTask.cancel(true);
            cacheUpdateTask = null;
        }
        // Unbinding covers both a finished and a pending bind, matching the flags set in onStart.
        if(serviceBound || serviceBinding)
        {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if(cacheServiceBound)
        {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }

        if(audioServiceReceiver!=null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if(setRingtoneReceiver!=null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if(playlistManagerReceiver!=null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Cached views are dropped so the next start looks them up again, and the spinner is
        // collapsed.
        trackTitleView = null;
        seekBar = null;
        hideRefreshSpinner();
    }

    /**
     * -1 as backgroundColor means no background colour, so the background of the controls is left unchanged.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor,
        int textColor)
    {
        // The background goes on the music controls, and textColor goes to applyToolbarColors,
        // which applies its own rule for -1.
        if(backgroundColor!=-1)
        {
            this.toolbarColor = backgroundColor;
            LinearLayout mainView = (LinearLayout)findViewById(R.id.music_controls);
            if(mainView!=null)
            {
                mainView.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(textColor);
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
     * Saves the first fully visible row under listIndex, using 0 when no row is fully visible,
     * plus the playlist's player state name and current index, in the activity's own preferences;
     * refreshList reads listIndex back.
     */
    private void savePlaylistState()
    {
        if(layoutManager!=null){
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if(index == RecyclerView.NO_POSITION)
                index = 0;
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if(preferences!=null)
            {
                SharedPreferences.Editor editor = preferences.edit();
                if(editor!=null)
                {
                    editor.putInt("listIndex", index);
                    if(playlist!=null)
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
     * The stored name wins; the default OFF applies when nothing is stored, and valueOf throws on
     * a stored name that is no longer a RepeatMode. The playlist, service and OFF fallbacks below
     * are reached only when getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if(prefs!=null)
        {
            String modeString = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeString);
        }
        if(mode==null)
        {
            if(playlist!=null)
            {
                mode = playlist.repeatMode;
            }
            else if(audioService!=null)
            {
                mode = audioService.getRepeatMode();
            }
            else
            {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same lookup as getRepeatMode for PLAYLIST_MODE, with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if(prefs!=null)
        {
            String modeString = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeString);
        }
        if(mode==null)
        {
            if(playlist!=null)
            {
                mode = playlist.shuffleMode;
            }
            else if(audioService!=null)
            {
                mode = audioService.getShuffleMode();
            }
            else
            {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private SharedPreferences getPrefs()
    {
        return getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * The manager reads the playlist from its static current playlist, so it is set before the
     * SAVE intent is sent.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.velrovan.preikanankiri.Audio356271.PlaylistManager.action.SAVE",
            null, this, Audio356271_PlaylistManager.class);
        intent.putExtra("com.velrovan.preikanankiri.PlaylistManager.extra.FILENAME", "Audio356271_playlist.json");
        Audio356271_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * True only when the service is connected, a playlist exists, and isSamePlaylist matches it
     * with the service's playlist; the controls and receivers act on the service only then.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        boolean isCurrentPlaylist = audioService!=null && playlist!=null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
        return isCurrentPlaylist;
    }

    /**
     * Before Android M no grant is needed to write system settings, so the answer is always true
     * there.
     */
    private boolean canWriteSettings()
    {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private boolean hasPhoneService()
    {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        boolean available;
        // A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE counts
        // as none.
        available = tm==null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        return available;
    }

    /**
     * Expands the refresh item's action view as a spinner when the item exists; otherwise records
     * the request so onCreateOptionsMenu starts it.
     */
    private void showRefreshSpinner()
    {
        boolean startLater = true;
        if(refreshItem!=null)
        {
            MenuItemCompat.expandActionView(refreshItem);
            startLater = false;
        }
        startProgressWhenReady = startLater;
    }

    /**
     * Also clears the deferred request, so a menu created later does not start a spinner.
     */
    private void hideRefreshSpinner()
    {
        if(refreshItem!=null)
        {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Gets pointers to controls, sets then up to show current status.
     */
    private void bindPlaybackControls()
    {
        // The bar is looked up on every call and enabled only when the service plays this
        // playlist; otherwise it is disabled and left untouched.
        seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if(seekBar!=null)
        {
            if(audioService!=null && isPlayingCurrentPlaylist())
            {
                seekBar.setEnabled(true);
                if(audioService.hasTrack())
                {
                    // The bar's range is the track duration, so positions from the service and
                    // from POSITION_CHANGED map straight onto it.
                    seekBar.setMax(audioService.getDuration());
                    if(trackTitleView==null)
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    if(position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int totalDuration = audioService.getDuration();
                    if(totalDuration != -1)
                    {
                        setTotalTimeText(TimeFormatter.format(totalDuration));
                    }
                    else
                    {
                        setTotalTimeText("0:00");
                    }
                    // The progress loop starts only while playing; progressUpdater stops reposting
                    // itself once playback ends.
                    if(audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int position, boolean fromUser)
                    {
                        // Only user drags seek, and only while the service plays this playlist;
                        // the time text follows the drag either way.
                        if(fromUser && audioService!=null)
                        {
                            if(isPlayingCurrentPlaylist())
                            {
                                audioService.seekTo(position);
                            }
                            setCurrentTimeText(TimeFormatter.format(position));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar arg0) { }

                    @Override
                    public void onStopTrackingTouch(SeekBar arg0) { }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Reconciles the cache entries of every playlist item in the background and, when anything
     * changed, redraws the list on the main thread; the activity field must be set before execute.
     */
    final class CacheUpdateTask extends AsyncTask<Void, Void, Boolean>
    {
        Audio356271 activity;

        @Override
        protected void onCancelled()
        {
        }

        @Override
        protected void onPostExecute(Boolean changed)
        {
            // A cancelled task leaves the list alone.
            if(isCancelled())
                return;
            if(changed)
            {
                if(activity.recyclerView!=null)
                {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if(adapter!=null)
                        adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected Boolean doInBackground(Void... params)
        {
            // For each item with a cache entry: a completed entry is marked incomplete when the
            // cache is not enabled or its file is missing; a DOWNLOADED entry becomes completed
            // when enabled and present, else NONE. With the service, queued downloads restart,
            // stale play states become STOPPED, and the current track gets the service's state.
            boolean changed = false;
            if(activity.playlist!=null && activity.cacheService!=null)
            {
                boolean isOnWifi = NetworkUtils.isCacheEnabled();
                boolean backgroundDownloadEnabled = NetworkUtils.isDownloadAllowed();

                if(activity.audioService!=null)
                {
                    boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist, items are compared with the empty
                    // item instead of the service's current track.
                    AudioItem serviceItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int numItems = activity.playlist.size();

                    // The loop checks cancellation before each item, so a cancelled task stops
                    // part way through.
                    for(int i = 0; i < numItems && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if(item != null)
                        {
                            String uri = item.uri;
                            boolean isCurrentTrack = item.isSameAs(serviceItem);
                            if(activity.cacheService.hasEntry(uri))
                            {
                                CacheItem cached = activity.cacheService.getCacheItem(uri);
                                // Completed entries are marked incomplete when the cache cannot be
                                // used or when the file is gone.
                                if(cached.completed)
                                {
                                    // Downloaded
                                    if(!isOnWifi || !activity.hasCachedFile(cached.fileName))
                                    {
                                        activity.cacheService.setCompleted(uri, false);
                                        changed = true;
                                    }
                                }
                                else if(cached.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // Cached
                                    if(isOnWifi && activity.hasCachedFile(cached.fileName))
                                    {
                                        activity.cacheService.setCompleted(uri, true);
                                    }
                                    else
                                    {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState cachedState = cached.state;
                                // Queued downloads restart only when downloading is allowed, and
                                // never for live or non-downloadable items.
                                if(backgroundDownloadEnabled && cachedState == CacheItem.CacheState.QUEUED)
                                {
                                    if(item.isDownloadable() && !item.type.isLiveStream())
                                    {
                                        // Restart download
                                        activity.cacheService.download(item.uri);
                                    }
                                }
                                else if(cachedState == CacheItem.CacheState.PLAYING ||
                                        cachedState == CacheItem.CacheState.STREAMING)
                                {
                                    // A PLAYING or STREAMING mark on any row other than the
                                    // service's current track of this playlist is reset to
                                    // STOPPED.
                                    if(!isCurrentPlaylist || !isCurrentTrack)
                                    {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current track gets STREAMING or PLAYING while playing and PAUSED
                            // while paused; a stopped service leaves its state unchanged.
                            if(isCurrentPlaylist && isCurrentTrack)
                            {
                                if(activity.audioService.isPlaying())
                                {
                                    if(activity.audioService.isStreaming())
                                    {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    }
                                    else
                                    {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                }
                                else if(activity.audioService.isPaused())
                                {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without the service only the file and cache checks run. No playback states
                    // are changed.
                    int numItems = activity.playlist.size();
                    for(int i = 0; i < numItems && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if(item != null)
                        {
                            String uri = item.uri;
                            if(activity.cacheService.hasEntry(uri))
                            {
                                CacheItem cached = activity.cacheService.getCacheItem(uri);
                                if(cached.completed)
                                {
                                    // Downloaded
                                    if(!isOnWifi || !activity.hasCachedFile(cached.fileName))
                                    {
                                        activity.cacheService.setCompleted(uri, false);
                                        changed = true;
                                    }
                                }
                                else if(cached.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // Cached
                                    if(isOnWifi && activity.hasCachedFile(cached.fileName))
                                    {
                                        activity.cacheService.setCompleted(uri, true);
                                    }
                                    else
                                    {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            else if(activity.playlist!=null)
            {
                AudioCacheService service = activity.cacheService;
            }
            // changed tells onPostExecute whether the rows need redrawing.
            return new Boolean(changed);
        }
    }
}
