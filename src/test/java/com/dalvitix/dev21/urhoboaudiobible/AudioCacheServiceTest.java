/*
 * Drives AudioCacheService through the intents a screen would send and checks its state, files and
 * broadcasts under Robolectric. A local HttpServer plays the remote host: one path sends a whole
 * body, the other sends 1000 bytes and then blocks on a latch the test controls. The cache service
 * only records start requests for FileDownloader, AudioCacheLoader and AudioCacheSaver, so each
 * test pulls those intents from the shadow application and runs them by hand. It then idles the
 * main looper so the results reach the cache before any assertion.
 */
package com.dalvitix.dev21.urhoboaudiobible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	/**
	 * Package prefix that every action, broadcast and extra name below is built on by appending.
	 */
	private static final String P = "com.dalvitix.dev21.urhoboaudiobible.";
	/**
	 * 20000 zero bytes; only the length is checked, and the slow handler splits it at byte 1000.
	 */
	private static final byte[] BODY = new byte[20000];

	private HttpServer server;
	/**
	 * Counted down by the slow handler once its first 1000 bytes are flushed, so the test knows a
	 * download is under way.
	 */
	private final CountDownLatch firstChunkSent = new CountDownLatch(1);
	/**
	 * The slow handler waits on this for up to 10 seconds before sending the rest; the test or
	 * tearDown opens it.
	 */
	private final CountDownLatch release = new CountDownLatch(1);
	private Application app;
	private AudioCacheService cache;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// Port 0 lets the system pick a free port; url() reads the real one back from the server
		// address.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/track.mp3", exchange -> {
			exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
			exchange.sendResponseHeaders(200, BODY.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(BODY);
			}
		});
		// Sends a first part, then waits until the test lets it go on.
		server.createContext("/slow.mp3", exchange -> {
			exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
			exchange.sendResponseHeaders(200, BODY.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(BODY, 0, 1000);
				out.flush();
				firstChunkSent.countDown();
				// If nobody releases the latch, await gives up after 10 seconds and the handler
				// still sends the remaining 19000 bytes.
				release.await(10, TimeUnit.SECONDS);
				out.write(BODY, 1000, BODY.length - 1000);
			} catch (Exception e) {
				// the client went away
			}
		});
		server.start();
		// The service is only created, not started; tests feed it intents by calling
		// onStartCommand themselves.
		cache = Robolectric.buildService(AudioCacheService.class).create().get();
	}

	@After
	public void tearDown() {
		// Opens the latch before stopping so a slow handler still waiting can finish instead of
		// holding its thread.
		release.countDown();
		server.stop(0);
	}

	private String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	/**
	 * Builds a cache action such as DOWNLOAD or DELETE with the track URL in the FROM_URI extra.
	 */
	private static Intent action(String name, String uri) {
		return new Intent(P + "AudioCache.action." + name).putExtra(P + "extra.FROM_URI", uri);
	}

	/**
	 * Takes the next startService intent the shadow recorded (each call consumes one) and fails
	 * unless it targets the given class.
	 */
	private Intent nextStarted(Class<?> service) {
		Intent intent = shadowOf(app).getNextStartedService();
		assertNotNull(intent);
		assertEquals(service.getName(), intent.getComponent().getClassName());
		return intent;
	}

	/**
	 * Walks the recorded broadcasts from newest to oldest, so the latest match wins; null when
	 * none was sent.
	 */
	private Intent lastBroadcast(String action) {
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		for (int i = sent.size() - 1; i >= 0; i--) {
			if (action.equals(sent.get(i).getAction()))
				return sent.get(i);
		}
		return null;
	}

	/**
	 * Runs what is queued on the main looper so work posted by the helper services has reached the
	 * cache before the test checks it.
	 */
	private static void idleMain() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the download the service handed to FileDownloader, as the system would. */
	private void runDownload() {
		Intent request = nextStarted(FileDownloader.class);
		// Calls onHandleIntent on the test thread, so the whole 20000-byte download is done when
		// this returns.
		Robolectric.buildIntentService(FileDownloader.class, request).get().onHandleIntent(request);
		idleMain();
	}

	@Test
	public void downloadSavesFileThenAnswersAlreadyInCache() {
		String url = url("/track.mp3");
		cache.onStartCommand(action("DOWNLOAD", url), 0, 1);
		runDownload();

		Intent downloaded = lastBroadcast(P + "AudioCache.broadcast.DOWNLOADED");
		assertNotNull(downloaded);
		String path = downloaded.getStringExtra(P + "extra.TO_PATH");
		assertEquals(BODY.length, new File(path).length());
		// After one download the cache knows the saved path, marks the item loaded and reports
		// DOWNLOADED.
		assertEquals(path, cache.getFilePath(url));
		assertTrue(cache.getItem(url).isLoaded());
		assertEquals(CacheStatus.DOWNLOADED, cache.getStatus(url));

		// A second DOWNLOAD of the same URL is answered from the cache: ALREADY_IN_CACHE with the
		// same path, status READY, and no new FileDownloader start.
		cache.onStartCommand(action("DOWNLOAD", url), 0, 2);
		Intent already = lastBroadcast(P + "AudioCache.broadcast.ALREADY_IN_CACHE");
		assertNotNull(already);
		assertEquals(path, already.getStringExtra(P + "extra.TO_PATH"));
		assertEquals(CacheStatus.READY, cache.getStatus(url));
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void downloadRefusedOffline() {
		ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Makes the shadow connectivity manager report a disconnected Wi-Fi network.
		shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
		String url = url("/track.mp3");

		// Offline, download returns false, starts no downloader and creates no cache item for the
		// URL.
		assertFalse(cache.download(url, false, false));
		assertNull(shadowOf(app).getNextStartedService());
		assertFalse(cache.hasItem(url));
	}

	@Test
	public void cancelStopsRunningDownload() throws Exception {
		String url = url("/slow.mp3");
		cache.onStartCommand(action("DOWNLOAD", url), 0, 1);
		Intent request = nextStarted(FileDownloader.class);
		// Unlike runDownload, the downloader gets real start commands here, so IntentService runs
		// the request on its own worker thread and the test can act meanwhile.
		IntentServiceController<FileDownloader> downloader = Robolectric.buildIntentService(FileDownloader.class, request).create();
		downloader.get().onStartCommand(request, 0, 1);
		assertTrue(firstChunkSent.await(10, TimeUnit.SECONDS));
		// The downloader has read the first part when it reports progress; it then waits for the rest.
		for (int i = 0; i < 500 && lastBroadcast(P + "FileDownloader.broadcast.PROGRESS") == null; i++)
			Thread.sleep(10);
		// Idling hands the progress to the cache, which is then expected to report DOWNLOADING.
		idleMain();
		assertEquals(CacheStatus.DOWNLOADING, cache.getStatus(url));
		// A second download waits in the downloader's queue.
		String queued = url("/track.mp3");
		cache.onStartCommand(action("DOWNLOAD", queued), 0, 2);
		// This second request goes in as start id 2 and waits behind the blocked download.
		downloader.get().onStartCommand(nextStarted(FileDownloader.class), 0, 2);

		// Cancelling makes the cache start FileDownloader with a cancel intent, delivered here as
		// start id 3 while the first download is still blocked.
		cache.cancelDownload(url);
		Intent cancel = nextStarted(FileDownloader.class);
		downloader.get().onStartCommand(cancel, 0, 3);
		// The downloader goes on with its queue.
		assertFalse(shadowOf(downloader.get()).isStoppedBySelf());
		// Releasing the server lets the cancelled response end, after which the worker goes on to
		// the queued download.
		release.countDown();
		for (int i = 0; i < 500 && lastBroadcast(P + "FileDownloader.broadcast.DOWNLOADED") == null; i++)
			Thread.sleep(10);
		idleMain();

		// The run is expected to produce exactly two CANCELLED broadcasts in total.
		assertEquals(2, lastCancelledCount());
		assertEquals(CacheStatus.CANCELLED, cache.getStatus(url));
		assertFalse(cache.isCached(url));
		// The partly written file of the cancelled download is gone from disk.
		assertFalse(new File(cache.getFilePath(url)).exists());
		// The last DOWNLOADED broadcast belongs to the queued URL, which ends as DOWNLOADED in the
		// cache.
		assertEquals(queued, lastBroadcast(P + "FileDownloader.broadcast.DOWNLOADED").getStringExtra(FileDownloader.EXTRA_FROM_URI));
		assertEquals(CacheStatus.DOWNLOADED, cache.getStatus(queued));
	}

	@Test
	public void aCancelLeftInTheQueueIsNoDownloadError() {
		// Explicit cancel intent sent straight to FileDownloader for a URL that is not being
		// downloaded.
		Intent cancel = new Intent(P + "FileDownloader.action.CANCEL", null, app, FileDownloader.class);
		cancel.putExtra(FileDownloader.EXTRA_FROM_URI, url("/track.mp3"));
		// A cancel that names no running download is queued like a request and reaches the worker.
		Robolectric.buildIntentService(FileDownloader.class, cancel).create().get().onHandleIntent(cancel);
		// Handling that cancel on the worker must not be reported as a download error.
		assertNull(lastBroadcast(P + "FileDownloader.broadcast.ERROR"));
	}

	/**
	 * Counts every CANCELLED broadcast sent so far, not only the last one.
	 */
	private int lastCancelledCount() {
		int count = 0;
		for (Intent sent : shadowOf(app).getBroadcastIntents()) {
			if ((P + "FileDownloader.broadcast.CANCELLED").equals(sent.getAction()))
				count++;
		}
		return count;
	}

	@Test
	public void deleteRemovesFileAndMarksNotLoaded() throws Exception {
		String url = url("/track.mp3");
		cache.onStartCommand(action("DOWNLOAD", url), 0, 1);
		runDownload();
		File file = new File(cache.getFilePath(url));
		assertTrue(file.exists());

		cache.onStartCommand(action("DELETE", url), 0, 2);
		// Polls for up to 5 seconds for DELETED, idling the main looper on each pass so work
		// posted there can run while waiting.
		for (int i = 0; i < 500 && lastBroadcast(P + "AudioCache.broadcast.DELETED") == null; i++) {
			Thread.sleep(10);
			idleMain();
		}

		assertFalse(file.exists());
		assertFalse(cache.isCached(url));
		// After deletion the item is still known but back to READY, and DELETED carries the
		// removed file's path.
		assertEquals(CacheStatus.READY, cache.getStatus(url));
		assertEquals(file.getPath(), lastBroadcast(P + "AudioCache.broadcast.DELETED").getStringExtra(P + "extra.TO_PATH"));
	}

	@Test
	public void savedCacheLoadsIntoNewService() {
		String url = url("/track.mp3");
		// Loads the cache file first, as a screen would, by running AudioCacheLoader by hand.
		cache.onStartCommand(new Intent(P + "AudioCache.action.LOAD_CACHE").putExtra(P + "extra.FILENAME", "Audio41193_cache.dat"), 0, 1);
		Intent load = nextStarted(AudioCacheLoader.class);
		Robolectric.buildIntentService(AudioCacheLoader.class, load).get().onHandleIntent(load);
		idleMain();
		cache.onStartCommand(action("DOWNLOAD", url), 0, 2);
		runDownload();
		// A progress of 4000 is set so the reload below can show that progress survives saving.
		cache.setProgress(url, 4000);

		// SAVE_CACHE starts AudioCacheSaver with the same file name; once it runs, SAVED is
		// broadcast.
		cache.onStartCommand(new Intent(P + "AudioCache.action.SAVE_CACHE").putExtra(P + "extra.FILENAME", "Audio41193_cache.dat"), 0, 3);
		Intent save = nextStarted(AudioCacheSaver.class);
		Robolectric.buildIntentService(AudioCacheSaver.class, save).get().onHandleIntent(save);
		idleMain();
		assertNotNull(lastBroadcast(P + "AudioCache.broadcast.SAVED"));

		// A fresh service loading the same file must report the same path, DOWNLOADED status and
		// progress 4000.
		AudioCacheService second = Robolectric.buildService(AudioCacheService.class).create().get();
		second.onStartCommand(new Intent(P + "AudioCache.action.LOAD_CACHE").putExtra(P + "extra.FILENAME", "Audio41193_cache.dat"), 0, 1);
		Intent reload = nextStarted(AudioCacheLoader.class);
		Robolectric.buildIntentService(AudioCacheLoader.class, reload).get().onHandleIntent(reload);
		idleMain();

		assertTrue(second.isCached(url));
		assertEquals(cache.getFilePath(url), second.getFilePath(url));
		assertEquals(CacheStatus.DOWNLOADED, second.getStatus(url));
		assertEquals(4000, second.getItem(url).progress);
	}
}
