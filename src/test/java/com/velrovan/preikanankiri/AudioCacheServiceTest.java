/*
 * Tests AudioCacheService by sending it intents as Android would. The helper services it queues
 * (FileDownloader, AudioCacheLoader, AudioCacheSaver and AudioCacheUpdater) are taken by hand from
 * Robolectric's started-service queue and run. A local HTTP server serves a full track, a track
 * that never finishes, an HTML page, and 404 for anything else. Every cache broadcast is recorded
 * in arrival order for the assertions. tearDown destroys each controller, ends the slow response
 * and unregisters both map files, so no test sees another's state.
 */
package com.velrovan.preikanankiri;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * AudioCacheService and its helpers, driven by intents as Android delivers them: the services the
 * cache service starts are taken from the started-service queue and run. Tracks come from an HTTP
 * server on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	private static final String EXTRA = "com.velrovan.preikanankiri.extra.";
	/**
	 * Map file names. The tests switch the service between the two to check loading, saving and
	 * merging.
	 */
	private static final String SHARED = "audio_cache.dat";
	private static final String SECTION = "Audio356235_cache.dat";
	/**
	 * 20000 bytes, filled in setUp with the index cast to a byte: index 256 becomes 0 and index
	 * 200 becomes -56. A truncated or reordered download therefore fails the byte comparison.
	 */
	private static final byte[] AUDIO = new byte[20000];

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * In arrival order. broadcast() returns the first match, so tests clear the list before a
	 * phase whose events must be told apart.
	 */
	private final List<Intent> broadcasts = new ArrayList<Intent>();
	/**
	 * Every service controller built, destroyed in tearDown.
	 */
	private final List<ServiceController<?>> controllers = new ArrayList<ServiceController<?>>();
	/**
	 * Counted down in tearDown to end the slow track's write loop.
	 */
	private final CountDownLatch release = new CountDownLatch(1);
	private HttpServer server;
	/**
	 * A single cache service instance, reused by every startCache() until a test sets it to null
	 * to get a fresh one.
	 */
	private ServiceController<AudioCacheService> cacheController;

	private final BroadcastReceiver recorder = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			broadcasts.add(intent);
		}
	};

	@Before
	public void setUp() throws Exception {
		for (int i = 0; i < AUDIO.length; i++) {
			AUDIO[i] = (byte) i;
		}
		// Port 0 lets the system pick a free port, which url() reads back.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// The slow handler holds its thread until released, so other requests need threads of
		// their own.
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			if (path.equals("/a.mp3") || path.equals("/slow.mp3")) {
				exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
				// The slow track declares 500 × 20000 = 10,000,000 bytes but sends only 20000 at
				// first, so its download cannot finish on its own.
				exchange.sendResponseHeaders(HttpURLConnection.HTTP_OK, path.equals("/a.mp3") ? AUDIO.length : 500 * AUDIO.length);
				OutputStream out = exchange.getResponseBody();
				out.write(AUDIO);
				out.flush();
				// The slow track trickles until the test ends or the client goes
				try {
					// await returns true once tearDown releases the latch. Until then, 100 more
					// bytes go out every 20 ms. An IOException after the client closes also ends
					// the loop.
					while (path.equals("/slow.mp3") && !release.await(20, TimeUnit.MILLISECONDS)) {
						out.write(AUDIO, 0, 100);
						out.flush();
					}
				} catch (InterruptedException | IOException e) {
				}
			} else if (path.equals("/page.mp3")) {
				exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
				// The declared length 4 matches the four bytes of "<p/>".
				exchange.sendResponseHeaders(HttpURLConnection.HTTP_OK, 4);
				exchange.getResponseBody().write("<p/>".getBytes());
			} else {
				// A length of -1 sends the 404 with no body.
				exchange.sendResponseHeaders(HttpURLConnection.HTTP_NOT_FOUND, -1);
			}
			exchange.close();
		});
		server.start();
		IntentFilter filter = new IntentFilter();
		// One action per cache event. The default category is added so intents that carry it still
		// match the filter.
		for (String event : new String[] {"STATUS_CHANGE", "ALREADY_IN_CACHE", "DOWNLOADING", "DOWNLOADED",
				"DELETED", "LOADED", "SAVED", "CANCELLED", "ERROR"}) {
			filter.addAction("com.velrovan.preikanankiri.AudioCache.broadcast." + event);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
	}

	@After
	public void tearDown() {
		for (ServiceController<?> controller : controllers) {
			controller.destroy();
		}
		LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
		// Released before the server stops, so the slow handler's thread leaves its loop.
		release.countDown();
		server.stop(0);
		// Registering null under both names leaves the next test with nothing registered, which
		// the reload test relies on.
		AudioCacheService.registerCacheMap(SHARED, null);
		AudioCacheService.registerCacheMap(SECTION, null);
	}

	private String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	private static Intent cacheIntent(String action) {
		return new Intent("com.velrovan.preikanankiri.AudioCache.action." + action);
	}

	/**
	 * Creates the service with the first intent only. Every call, the first included, delivers its
	 * intent through onStartCommand, always with start id 1.
	 */
	private AudioCacheService startCache(Intent intent) {
		if (cacheController == null) {
			cacheController = Robolectric.buildService(AudioCacheService.class, intent).create();
			controllers.add(cacheController);
		}
		cacheController.withIntent(intent).startCommand(0, 1);
		return cacheController.get();
	}

	/**
	 * Pops the next started service and checks it is the expected class, naming that class when
	 * nothing was started.
	 */
	private Intent nextStarted(Class<?> service) {
		Intent intent = shadowOf(app).getNextStartedService();
		assertNotNull("nothing started, expected " + service.getSimpleName(), intent);
		assertEquals(service.getName(), intent.getComponent().getClassName());
		return intent;
	}

	/**
	 * Builds the downloader from the intent the cache service queued and starts it. Callers then
	 * poll with waitFor for the result.
	 */
	private ServiceController<FileDownloader> runDownloader() {
		ServiceController<FileDownloader> controller =
				Robolectric.buildService(FileDownloader.class, nextStarted(FileDownloader.class)).create().startCommand(0, 1);
		controllers.add(controller);
		return controller;
	}

	/**
	 * onHandleIntent runs on the test thread. The main looper is then idled so the local
	 * broadcasts it sent are delivered to the recorder.
	 */
	private void runLoader() {
		Intent intent = nextStarted(AudioCacheLoader.class);
		Robolectric.buildService(AudioCacheLoader.class, intent).create().get().onHandleIntent(intent);
		idle();
	}

	private void runSaver() {
		Intent intent = nextStarted(AudioCacheSaver.class);
		Robolectric.buildService(AudioCacheSaver.class, intent).create().get().onHandleIntent(intent);
		idle();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Polls up to 1000 times, 10 ms apart, about ten seconds in all. Each round idles the main
	 * looper so broadcasts sent from download threads reach the recorder. The final assert fails
	 * the test on timeout.
	 */
	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
			Thread.sleep(10);
			idle();
		}
		assertTrue(condition.getAsBoolean());
	}

	private Intent broadcast(String event) {
		for (Intent intent : broadcasts) {
			if (intent.getAction().equals("com.velrovan.preikanankiri.AudioCache.broadcast." + event)) {
				return intent;
			}
		}
		return null;
	}

	/**
	 * test.PLAY goes out as an app-wide broadcast through the PendingIntent, so it is looked for
	 * among the shadow application's broadcasts, not the local ones.
	 */
	private boolean playSent() {
		return shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "test.PLAY".equals(i.getAction()));
	}

	/**
	 * Returns on success or on error, so the failure tests do not run into the timeout.
	 */
	private AudioCacheService download(String key) throws InterruptedException {
		AudioCacheService cache = startCache(cacheIntent("DOWNLOAD").putExtra(EXTRA + "FROM_URI", key));
		runDownloader();
		waitFor(() -> broadcast("DOWNLOADED") != null || broadcast("ERROR") != null);
		return cache;
	}

	@Test
	public void downloadStoresTheFileAndStartsPlayback() throws Exception {
		String key = url("/a.mp3");
		// The PendingIntent the service is to fire once the track is stored.
		PendingIntent play = PendingIntent.getBroadcast(app, 1, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE);
		AudioCacheService cache = startCache(cacheIntent("DOWNLOAD").putExtra(EXTRA + "FROM_URI", key)
				.putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", play));
		// The item is QUEUED as soon as the request arrives, before any downloader runs.
		assertEquals(CacheItem.CacheState.QUEUED, cache.getCacheItem(key).state);
		runDownloader();
		waitFor(() -> broadcast("DOWNLOADED") != null);

		String path = cache.getFilePath(key);
		assertEquals(path, broadcast("DOWNLOADED").getStringExtra(EXTRA + "TO_PATH"));
		assertEquals(key, broadcast("DOWNLOADING").getStringExtra(EXTRA + "FROM_URI"));
		assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
		assertTrue(cache.isInCache(key));
		CacheItem item = cache.getCacheItem(key);
		assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
		assertTrue(item.completed);
		assertEquals(path, item.fileName);
		// A status-change broadcast also carries the status and the uri as FILE.
		assertTrue(broadcasts.stream().anyMatch(i -> "DOWNLOADED".equals(i.getStringExtra(EXTRA + "STATUS"))
				&& key.equals(i.getStringExtra(EXTRA + "FILE"))));
		assertTrue(playSent());

		// A second request finds the file in the cache and starts no download, nor stays foreground
		broadcasts.clear();
		startCache(cacheIntent("DOWNLOAD").putExtra(EXTRA + "FROM_URI", key));
		assertEquals(path, broadcast("ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
		assertNull(shadowOf(app).getNextStartedService());
		assertTrue(shadowOf(cache).isForegroundStopped());
	}

	@Test
	public void failedDownloadsAreReportedAsErrors() throws Exception {
		String missing = url("/missing.mp3");
		AudioCacheService cache = download(missing);
		assertEquals(CacheItem.CacheState.ERROR, cache.getCacheItem(missing).state);
		// The 404 status appears in the error text.
		assertTrue(broadcast("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE").contains("404"));
		assertEquals(missing, broadcast("ERROR").getStringExtra(EXTRA + "FILE"));
		assertFalse(new File(cache.getFilePath(missing)).exists());

		// A page where audio was expected is refused
		broadcasts.clear();
		String page = url("/page.mp3");
		download(page);
		assertEquals(CacheItem.CacheState.ERROR, cache.getCacheItem(page).state);
		// Refused by its content type although the body arrived in full.
		assertTrue(broadcast("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE").contains("text/html"));
		assertFalse(cache.isInCache(page));
		assertFalse(new File(cache.getFilePath(page)).exists());
	}

	@Test
	public void cancelStopsARunningDownload() throws Exception {
		String key = url("/slow.mp3");
		AudioCacheService cache = startCache(cacheIntent("DOWNLOAD").putExtra(EXTRA + "FROM_URI", key));
		ServiceController<FileDownloader> downloader = runDownloader();
		// The cancel must hit a transfer that is already running.
		waitFor(() -> cache.getCacheItem(key).state == CacheItem.CacheState.DOWNLOADING);

		cache.cancelDownload(key);
		// The cancel queues another FileDownloader start. It is delivered to the running
		// downloader with start id 2, as Android delivers a new command to a live service.
		downloader.withIntent(nextStarted(FileDownloader.class)).startCommand(0, 2);
		waitFor(() -> cache.getCacheItem(key).state == CacheItem.CacheState.CANCELLED);
		String path = cache.getFilePath(key);
		assertFalse(new File(path).exists());
		// Neither the target nor its .part file is left behind.
		assertFalse(new File(path + ".part").exists());
		assertNull(broadcast("DOWNLOADED"));
	}

	@Test
	public void deleteRemovesTheCachedFile() throws Exception {
		String key = url("/a.mp3");
		AudioCacheService cache = download(key);
		String path = cache.getFilePath(key);
		assertTrue(new File(path).exists());

		startCache(cacheIntent("DELETE").putExtra(EXTRA + "FROM_URI", key));
		waitFor(() -> broadcast("DELETED") != null);
		assertEquals(path, broadcast("DELETED").getStringExtra(EXTRA + "TO_PATH"));
		assertFalse(new File(path).exists());
		assertFalse(cache.isInCache(key));
		// The entry stays in the map, reset to READY.
		assertEquals(CacheItem.CacheState.READY, cache.getCacheItem(key).state);
	}

	@Test
	public void cacheMapIsSavedAndLoadedAgain() throws Exception {
		AudioCacheService cache = startCache(cacheIntent("START"));
		// Switching to a map file queues a loader for it.
		cache.setCurrentFile(SHARED);
		runLoader();
		// No file has been saved yet, so the load reports ERROR.
		assertNotNull(broadcast("ERROR"));    // no such file yet
		cache.setStatus("http://x/1.mp3", CacheItem.CacheState.QUEUED);
		cache.setCompleted("http://x/2.mp3", true);
		cache.setProgress("http://x/2.mp3", 42);

		// The map changed after loading, so a saver is still queued even with ONLY_IF_CHANGED set.
		startCache(cacheIntent("SAVE_CACHE").putExtra(EXTRA + "ONLY_IF_CHANGED", true));
		runSaver();
		assertEquals(SHARED, broadcast("SAVED").getStringExtra(EXTRA + "FILENAME"));

		// A new service instance, with nothing registered, reads the file back
		cacheController.destroy();
		// Dropped so startCache() builds a new instance.
		cacheController = null;
		// Stale starts are cleared from the queue so nextStarted() sees only the reload's.
		shadowOf(app).clearStartedServices();
		AudioCacheService.registerCacheMap(SHARED, null);
		broadcasts.clear();
		AudioCacheService reloaded = startCache(cacheIntent("START"));
		reloaded.setCurrentFile(SHARED);
		runLoader();
		assertEquals(SHARED, broadcast("LOADED").getStringExtra(EXTRA + "FILENAME"));
		assertEquals(CacheItem.CacheState.QUEUED, reloaded.getCacheItem("http://x/1.mp3").state);
		CacheItem item = reloaded.getCacheItem("http://x/2.mp3");
		assertTrue(item.completed);
		assertEquals(42, item.progress);
	}

	@Test
	public void sectionFileIsMergedThenDeleted() throws Exception {
		AudioCacheMap section = new AudioCacheMap(null);
		section.setPath("http://x/b.mp3", "/data/b.mp3");
		section.setCompleted("http://x/b.mp3", true);
		section.setStatus("http://x/b.mp3", CacheItem.CacheState.DOWNLOADED);
		section.setStatus("http://x/a.mp3", CacheItem.CacheState.ERROR);
		// Written straight to the section file, with no service involved.
		AudioCacheSaver.saveMap(app, SECTION, section);

		AudioCacheService cache = startCache(cacheIntent("START"));
		cache.setCurrentFile(SHARED);
		runLoader();
		// a.mp3 is now in both maps: ERROR in the file, QUEUED in memory.
		cache.setStatus("http://x/a.mp3", CacheItem.CacheState.QUEUED);
		// Queues a loader for the section file, which runLoader() then executes.
		cache.loadAndMerge(SECTION);
		runLoader();
		assertEquals(SECTION, broadcast("LOADED").getStringExtra(EXTRA + "FILENAME"));
		// The current map wins where both have a key
		assertEquals(CacheItem.CacheState.QUEUED, cache.getCacheItem("http://x/a.mp3").state);
		assertTrue(cache.isInCache("http://x/b.mp3"));
		assertEquals("/data/b.mp3", cache.getFilePath("http://x/b.mp3"));
		// The file is removed after the merge. waitFor allows for that happening later.
		waitFor(() -> !app.getFileStreamPath(SECTION).exists());

		// The merged file is not asked for again
		cache.loadAndMerge(SECTION);
		// Nothing is started for a file already merged.
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void downloadForAnEarlierFileIsRecordedInThatFile() throws Exception {
		String key = url("/a.mp3");
		PendingIntent play = PendingIntent.getBroadcast(app, 1, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE);
		AudioCacheService cache = startCache(cacheIntent("START"));
		cache.setCurrentFile(SECTION);
		runLoader();
		startCache(cacheIntent("DOWNLOAD").putExtra(EXTRA + "FROM_URI", key)
				.putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", play));
		// Held back so the current file can change before the download runs.
		Intent downloadRequest = nextStarted(FileDownloader.class);
		// The screen moves to another file while the download runs
		cache.setCurrentFile(SHARED);
		// Saving SECTION and loading SHARED are queued in this order, and nextStarted() checks
		// that order.
		runSaver();
		runLoader();
		broadcasts.clear();
		controllers.add(Robolectric.buildService(FileDownloader.class, downloadRequest).create().startCommand(0, 1));
		// Completion starts another service, the updater, once the download ends.
		waitFor(() -> shadowOf(app).peekNextStartedService() != null);

		Intent update = nextStarted(AudioCacheUpdater.class);
		Robolectric.buildService(AudioCacheUpdater.class, update).create().get().onHandleIntent(update);
		idle();
		assertEquals(key, broadcast("DOWNLOADED").getStringExtra(EXTRA + "FROM_URI"));
		assertTrue(playSent());
		// The entry went to the file that was current when the download was asked for, not to the
		// current map.
		assertFalse(cache.hasEntry(key));
		AudioCacheMap saved = AudioCacheLoader.loadMap(app, SECTION);
		assertTrue(saved.isInCache(key));
		assertEquals(CacheItem.CacheState.DOWNLOADED, saved.getStatus(key));
		assertTrue(new File(saved.getFilePath(key)).exists());
	}
}
