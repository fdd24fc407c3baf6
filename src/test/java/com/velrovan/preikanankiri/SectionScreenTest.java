/*
 * An abstract base that runs every screen job against one section's activity, which each concrete
 * subclass supplies. Before each test, AppHost opens the screen. Every helper that acts the way a
 * user does (tap, click, menu, context) pumps AppHost afterwards, so the effects are settled
 * before any check. Results are read from the list adapter, AudioService, the views and the
 * AudioActivity preferences. For jobs that point a row at a URL, a local HttpServer is started on
 * first use, and close stops it after counting down release.
 */
package com.velrovan.preikanankiri;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;

/**
 * The jobs of a section screen, each through the screen as the home screen opens it, by the ids
 * every section shares (music controls, options menu, context-menu groups). A subclass names the
 * screen. Jobs that need a kind of track (asset, live stream, downloadable file) do their work on
 * the first such row of the section; every section holds one of each, and an expandable playlist.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SectionScreenTest {
    private final Class<? extends Activity> screenClass;
    protected AppHost host;
    /**
     * Replaced by restart; screen must then be read again from it.
     */
    protected ActivityController<? extends Activity> controller;
    protected Activity screen;
    private HttpServer server;
    /**
     * Counted down once in close; it ends the trickle loop of any slow.mp3 handler still running.
     */
    private final CountDownLatch release = new CountDownLatch(1);

    protected SectionScreenTest(Class<? extends Activity> screenClass) {
        this.screenClass = screenClass;
    }

    @Before
    public void openSection() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        this.host = new AppHost();
        // The section is opened as the home screen opens it.
        this.controller = this.host.open(this.screenClass);
        this.screen = this.controller.get();
    }

    @After
    public void close() {
        this.host.close();
        // Released before the server stops, so a slow download's handler leaves its loop.
        this.release.countDown();
        if (this.server != null) {
            this.server.stop(0);
        }
    }

    // --- the screen, as a user sees and works it ---

    protected RecyclerView.Adapter<?> list() {
        // Read fresh on each call, so it follows a restart or recreation.
        return ((RecyclerView) this.screen.findViewById(R.id.recycler)).getAdapter();
    }

    protected AudioItem item(int row) {
        // The adapter is cast to PlaylistAdapter to reach the row's AudioItem.
        return (AudioItem) ((PlaylistAdapter) this.list()).getItem(row);
    }

    /** The first row whose track fits, or -1. */
    protected int find(Predicate<AudioItem> fits) {
        // A screen with no adapter yet gives -1 instead of a NullPointerException.
        for (int row = 0; this.list() != null && row < this.list().getItemCount(); row++) {
            if (fits.test(this.item(row))) {
                return row;
            }
        }
        return -1;
    }

    protected void tap(int row) {
        AppHost.row(this.screen, row).performClick();
        this.host.pump();
    }

    protected void click(int id) {
        View view = this.screen.findViewById(id);
        // A hidden button fails the test here instead of being clicked unseen.
        assertEquals(View.VISIBLE, view.getVisibility());
        view.performClick();
        this.host.pump();
    }

    protected Menu optionsMenu() {
        Menu menu = ((Toolbar) this.screen.findViewById(R.id.toolbar)).getMenu();
        // Preparing the menu first makes check marks and visibility match the current state.
        this.screen.onPrepareOptionsMenu(menu);
        return menu;
    }

    protected void menu(int id) {
        this.screen.onOptionsItemSelected(this.optionsMenu().findItem(id));
        this.host.pump();
    }

    /** Long-presses the row and selects its context-menu entry of the group; false: none. */
    protected boolean context(int row, int group) {
        // A fresh menu for each call; the row fills it, and every entry's item id must equal the
        // row's position.
        ContextMenuBuilder menu = new ContextMenuBuilder(this.screen);
        AppHost.row(this.screen, row).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem entry = menu.getItem(i);
            if (entry.getGroupId() == group) {
                assertEquals(row, entry.getItemId());
                this.screen.onContextItemSelected(entry);
                this.host.pump();
                return true;
            }
        }
        return false;
    }

    protected String text(int id) {
        return ((TextView) this.screen.findViewById(id)).getText().toString();
    }

    protected boolean shown(int id) {
        return this.screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    protected AudioService.PlaybackState state() {
        return this.host.audio().getState();
    }

    protected SharedPreferences modes() {
        // One preferences file for every section, so modes set on one screen are what the next one
        // reads.
        return this.screen.getSharedPreferences("com.velrovan.preikanankiri.AudioActivity", Context.MODE_PRIVATE);
    }

    protected void restart() {
        // A full destroy and a new open, so anything shown afterwards must come from preferences,
        // not from saved instance state.
        this.controller.pause().stop().destroy();
        this.host.pump();
        this.controller = this.host.open(this.screenClass);
        this.screen = this.controller.get();
    }

    protected String sent() {
        // Takes the next started activity, which must be a share intent, and returns its text.
        Intent sent = shadowOf(this.screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        return sent.getStringExtra(Intent.EXTRA_TEXT);
    }

    /** A local server: 7.html is a SHOUTcast status page, slow.mp3 trickles, every other path is audio. */
    protected String serve(String path) throws Exception {
        // Created once per test and reused for every path it serves.
        if (this.server == null) {
            this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            this.server.createContext("/", exchange -> {
                String name = exchange.getRequestURI().getPath();
                // Every path other than 7.html gets 2048 zero bytes; the status page ends in
                // "Night Song" and holds 128, the two values the live-stream info test checks.
                byte[] body = name.endsWith("7.html") ? "<html><body>3,1,9,100,5,128,Night Song</body></html>".getBytes() : new byte[2048];
                // A length of 0 makes HttpServer send chunked data with no end given, so slow.mp3
                // keeps going until the latch is released.
                exchange.sendResponseHeaders(HttpURLConnection.HTTP_OK, name.endsWith("slow.mp3") ? 0 : body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                try {
                    // Writes 64 bytes every 20 ms; await returns true once close counts down, and
                    // an exception when the client disconnects also ends the loop.
                    while (name.endsWith("slow.mp3") && !this.release.await(20, java.util.concurrent.TimeUnit.MILLISECONDS)) {
                        out.write(body, 0, 64);
                        out.flush();
                    }
                } catch (Exception e) {
                    // the client went away
                }
                exchange.close();
            });
            // A thread per request, so a trickling slow.mp3 does not hold up other requests.
            this.server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
            this.server.start();
        }
        return "http://127.0.0.1:" + this.server.getAddress().getPort() + path;
    }

    // --- the jobs ---

    @Test
    public void opensTheSectionWithItsPlaylist() {
        assertTrue(this.list().getItemCount() > 0);
        View row = AppHost.row(this.screen, 0);
        assertEquals(this.item(0).title, ((TextView) row.findViewById(R.id.row_title)).getText().toString());
        assertEquals(this.item(0).description, ((TextView) row.findViewById(R.id.row_description)).getText().toString());
    }

    @Test
    public void upOpensTheHomeScreen() {
        assertTrue(this.screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        assertEquals(HomeActivity.class.getName(), shadowOf(this.screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void tapPlaysTheTrack() {
        // The last row, so playback does not just come from the first track by default.
        int row = this.list().getItemCount() - 1;
        this.tap(row);
        assertEquals(AudioService.PlaybackState.Playing, this.state());
        assertTrue(AudioItem.areSame(this.item(row), this.host.audio().getCurrentItem()));
        assertEquals(this.item(row).title, this.text(R.id.track_title));
        assertTrue(this.shown(R.id.pause));
        assertEquals(View.VISIBLE, AppHost.row(this.screen, row).findViewById(R.id.row_play_state).getVisibility());
    }

    @Test
    public void playButtonPausesAndResumes() {
        this.tap(0);
        this.click(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, this.state());
        assertFalse(this.shown(R.id.pause));
        this.click(R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, this.state());
        assertTrue(AudioItem.areSame(this.item(0), this.host.audio().getCurrentItem()));
    }

    @Test
    public void currentTimeBlinksOnlyWhilePaused() {
        this.tap(0);
        View time = this.screen.findViewById(R.id.time_current);
        this.click(R.id.pause);
        int shown = time.getVisibility();
        // While paused, half a second of looper time flips the time view; once playing again it
        // must be visible after 1.5 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertNotEquals(shown, time.getVisibility());
        this.click(R.id.play);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals(View.VISIBLE, time.getVisibility());
    }

    @Test
    public void stopFromTheMenuThenPlayButton() {
        this.tap(1);
        this.menu(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, this.state());
        // Stop resets the shown time, and play afterwards restarts row 1 rather than another
        // track.
        assertEquals("0:00", this.text(R.id.time_current));
        this.click(R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, this.state());
        assertTrue(AudioItem.areSame(this.item(1), this.host.audio().getCurrentItem()));
    }

    @Test
    public void nextAndPrevious() {
        this.tap(0);
        this.click(R.id.next);
        assertTrue(AudioItem.areSame(this.item(1), this.host.audio().getCurrentItem()));
        assertEquals(AudioService.PlaybackState.Playing, this.state());
        this.click(R.id.prev);
        assertTrue(AudioItem.areSame(this.item(0), this.host.audio().getCurrentItem()));
    }

    @Test
    public void seekBarSeeks() {
        this.tap(0);
        SeekBar bar = this.screen.findViewById(R.id.seekbar);
        // The bar counts milliseconds: a user move to 30000 must give a 30 s position and the text
        // 0:30.
        assertEquals(60000, bar.getMax());
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 30000, true);
        this.host.pump();
        assertEquals(30, this.host.audio().getPosition() / 1000);
        assertEquals("0:30", this.text(R.id.time_current));
    }

    @Test
    public void shuffleByIndicatorAndMenuIsKept() {
        this.click(R.id.indicator_shuffle);
        // The indicator writes SHUFFLE, the menu's off entry SEQUENTIAL, under PLAYLIST_MODE.
        assertEquals("SHUFFLE", this.modes().getString("PLAYLIST_MODE", null));
        this.menu(R.id.shuffle_mode_off);
        assertEquals("SEQUENTIAL", this.modes().getString("PLAYLIST_MODE", null));
        this.menu(R.id.shuffle_mode_on);
        // The last choice before restart is on, and it must still be checked afterwards.
        this.restart();
        assertTrue(this.optionsMenu().findItem(R.id.shuffle_mode_on).isChecked());
    }

    @Test
    public void repeatByIndicatorAndMenuIsKept() {
        this.click(R.id.indicator_repeat);
        // One click of the indicator gives ONE_TRACK in the player.
        assertEquals(Playlist.RepeatMode.ONE_TRACK, this.host.audio().getRepeatMode());
        this.menu(R.id.repeat_mode_all);
        assertEquals("ALL_TRACKS", this.modes().getString("REPEAT_MODE", null));
        this.menu(R.id.repeat_mode_single);
        this.restart();
        assertTrue(this.optionsMenu().findItem(R.id.repeat_mode_single).isChecked());
        ImageView indicator = this.screen.findViewById(R.id.indicator_repeat);
        // After restart the indicator's image must be the repeat-one drawable.
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(indicator.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void shareFromTheMenuAndTheContextMenu() {
        this.tap(0);
        this.menu(R.id.share);
        assertTrue(this.sent().contains(this.item(0).title));
        int row = this.list().getItemCount() - 1;
        // The row's group 4 entry is the one that sends a share intent for that row.
        assertTrue(this.context(row, 4));
        assertTrue(this.sent().contains(this.item(row).title));
    }

    @Test
    public void trackInfoOfAnAssetTrack() {
        int row = this.find(AudioItem::isAsset);
        // Group 6 opens the track info dialog, titled with the row's title.
        assertTrue(this.context(row, 6));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(this.item(row).title, ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
    }

    /** The section's live stream. */
    protected int liveRow() {
        int row = this.find(item -> item.type.isLiveStream());
        // Every section must hold a live stream; a section without one fails here.
        assertTrue(row >= 0);
        return row;
    }

    @Test
    public void trackInfoOfALiveStream() throws Exception {
        int row = this.liveRow();
        // Points the row at the local server, whose status page supplies the title ending and the
        // 128 in the info dialog.
        this.item(row).uri = this.serve("/stream");
        assertTrue(this.context(row, 6));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(((TextView) dialog.findViewById(R.id.title_text)).getText().toString().endsWith("Night Song"));
        assertTrue(((TextView) dialog.findViewById(R.id.shoutcast_text)).getText().toString().contains("128"));
    }

    /** A stream whose server has no status page: its info shows without stream details, and it is not asked again. */
    @Test
    public void aFailedStreamLookupIsNotRepeated() throws Exception {
        AtomicInteger lookups = new AtomicInteger();
        HttpServer none = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        none.createContext("/", exchange -> {
            lookups.incrementAndGet();
            // Every request gets 404, and each one is counted.
            exchange.sendResponseHeaders(HttpURLConnection.HTTP_NOT_FOUND, -1);
            exchange.close();
        });
        none.start();
        try {
            int row = this.liveRow();
            this.item(row).uri = "http://127.0.0.1:" + none.getAddress().getPort() + "/stream";
            // Info is opened twice; the first round's failed lookup must spare the second, so
            // exactly one request arrives.
            for (int i = 0; i < 2; i++) {
                assertTrue(this.context(row, 6));
                Dialog info = ShadowDialog.getLatestDialog();
                // The shown dialog is the info itself, not a progress dialog still waiting.
                assertTrue(!(info instanceof ProgressDialog) && info.isShowing());
                assertTrue(((TextView) info.findViewById(R.id.title_text)).getText().toString().startsWith(this.item(row).title));
                info.cancel();
                this.host.pump();
            }
            assertEquals(1, lookups.get());
        } finally {
            none.stop(0);
        }
    }

    @Test
    public void setsRingtoneNotificationAndAlarmSound() {
        // A file row, not a live stream.
        int row = this.find(item -> !item.type.isLiveStream());
        // Ringtone: the write-settings screen first, then the storage permission
        shadowOf((AppOpsManager) this.host.app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), this.host.app.getPackageName(), AppOpsManager.MODE_ERRORED);
        assertTrue(this.context(row, 1));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        this.host.pump();
        Intent settings = shadowOf(this.screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        shadowOf((AppOpsManager) this.host.app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), this.host.app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // Allowed before the result comes back, so the screen goes on to request storage
        // permission with request code 1.
        shadowOf(this.screen).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(1, shadowOf(this.screen).getLastRequestedPermission().requestCode);
        shadowOf(this.host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The permission result is passed to the screen by hand once the permission is granted.
        this.screen.onRequestPermissionsResult(1, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});
        // Notification and alarm straight away, now that both are granted
        assertTrue(this.context(row, 2));
        assertTrue(this.context(row, 3));
        this.host.pump();
        // All three default sounds must be set.
        for (int type : new int[] {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM}) {
            assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(this.host.app, type));
        }
    }

    @Test
    public void refreshExpandsThePlaylistWithItsSpinner() {
        MenuItem refresh = this.optionsMenu().findItem(R.id.refresh);
        assertTrue(refresh.isVisible());
        this.screen.onOptionsItemSelected(refresh);
        // The action view shows the spinner while the refresh is pending; pumping finishes it and
        // collapses the view.
        assertTrue(refresh.isActionViewExpanded());
        this.host.pump();
        assertFalse(refresh.isActionViewExpanded());
        assertTrue(this.list().getItemCount() > 0);
    }

    @Test
    public void downloadCancelAndDeleteThroughTheContextMenu() throws Exception {
        // A downloadable file row, not a live stream.
        int row = this.find(item -> item.isDownloadable() && !item.type.isLiveStream());
        AudioCacheService cache = (AudioCacheService) this.host.service(AppHost.PKG + "AudioCacheService");
        // The row's uri is swapped for the local server's, and the cache keys on that uri.
        String uri = this.item(row).uri = this.serve("/track.mp3");
        assertTrue(this.context(row, PlaylistAdapter.MENU_DOWNLOAD_AND_PLAY));
        // Download and play go on in the background, so the test pumps until both the cache and
        // the player report done.
        this.host.pumpUntil(() -> cache.isInCache(uri) && this.state() == AudioService.PlaybackState.Playing);
        assertTrue(AudioItem.areSame(this.item(row), this.host.audio().getCurrentItem()));
        File file = new File(cache.getFilePath(uri));
        assertTrue(file.exists());
        assertTrue(this.context(row, PlaylistAdapter.MENU_DELETE_DOWNLOAD));
        this.host.pumpUntil(() -> !file.exists());
        // slow.mp3 keeps the download in DOWNLOADING long enough for the cancel entry to catch it.
        String slow = this.item(row).uri = this.serve("/slow.mp3");
        assertTrue(this.context(row, PlaylistAdapter.MENU_DOWNLOAD));
        this.host.pumpUntil(() -> cache.getCacheItem(slow).state == CacheItem.CacheState.DOWNLOADING);
        assertTrue(this.context(row, PlaylistAdapter.MENU_CANCEL_DOWNLOAD));
        this.host.pumpUntil(() -> cache.getCacheItem(slow).state == CacheItem.CacheState.CANCELLED);
        // A cancelled download leaves nothing in the cache.
        assertFalse(cache.isInCache(slow));
    }

    /** The play entries the list adds to a row's context menu: play, pause, resume, play from the beginning, stop. */
    @Test
    public void playEntriesOfTheContextMenu() {
        assertTrue(this.context(1, PlaylistAdapter.MENU_PLAY));
        assertEquals(AudioService.PlaybackState.Playing, this.state());
        assertTrue(this.context(1, PlaylistAdapter.MENU_PAUSE));
        assertEquals(AudioService.PlaybackState.Paused, this.state());
        assertTrue(this.context(1, PlaylistAdapter.MENU_RESUME));
        assertEquals(AudioService.PlaybackState.Playing, this.state());
        // Seeking 30 s in first makes the later position under 1 s show a real restart.
        this.host.audio().seekTo(30000);
        this.host.pump();
        assertTrue(this.context(1, PlaylistAdapter.MENU_PLAY_FROM_BEGINNING));
        assertTrue(this.host.audio().getPosition() < 1000);
        assertTrue(this.context(1, PlaylistAdapter.MENU_STOP));
        assertEquals(AudioService.PlaybackState.Stopped, this.state());
    }

    @Test
    public void playingTrackIsKeptAcrossRecreation() {
        this.tap(0);
        this.controller.recreate();
        // recreate makes a new activity instance, so screen must be read again; the playing state
        // must survive from the service.
        this.screen = this.controller.get();
        this.host.pump();
        assertEquals(this.item(0).title, this.text(R.id.track_title));
        assertTrue(this.shown(R.id.pause));
        assertEquals(AudioService.PlaybackState.Playing, this.state());
    }
}
