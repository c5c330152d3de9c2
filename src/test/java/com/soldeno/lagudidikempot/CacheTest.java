/*
 * Robolectric tests of the audio cache services, run against a local HTTP server that picks its
 * answer from the path's ending: random audio bytes, a 404, an HTML page, or a slow stream. Starts
 * made through app.startService reach the services through Host, and each test watches the outcome
 * in two ways: the local broadcasts that the receiver collects into got, and the state of the
 * items in AudioCacheService. setUp must start the server before it reads its port into base.
 * tearDown destroys the cache service before it unregisters the receiver and stops the server, so
 * that late broadcasts and requests have nowhere to go.
 */
package com.soldeno.lagudidikempot;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.LockSupport;

@RunWith(RobolectricTestRunner.class)
public class CacheTest {
	/**
	 * Every action and extra name used below is this package name followed by a short name.
	 */
	private static final String P = "com.soldeno.lagudidikempot.";
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Keeps every matching broadcast in arrival order; received() returns the first match. A
	 * copy-on-write list can be read while another thread adds to it.
	 */
	private final List<Intent> got = new CopyOnWriteArrayList<>();
	/**
	 * Filled from Random(1), so every run serves the same 20000 bytes, and a downloaded file can
	 * be compared byte for byte.
	 */
	private final byte[] body = new byte[20000];
	/**
	 * A cached pool lets the slow answer take its own thread without holding up other requests;
	 * tearDown shuts it down.
	 */
	private final ExecutorService executor = Executors.newCachedThreadPool();
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			got.add(intent);
		}
	};
	private HttpServer server;
	private String base;

	@Before
	public void setUp() throws IOException {
		new Random(1).nextBytes(body);
		// Port 0 lets the system choose a free port; base reads the chosen one back after start().
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.setExecutor(executor);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			boolean slow = path.endsWith("slow.mp3");
			try (OutputStream out = exchange.getResponseBody()) {
				if (path.endsWith("missing.mp3"))
					exchange.sendResponseHeaders(404, -1);
				else if (path.endsWith("page.mp3")) {
					exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
					// A 200 answer with an HTML type and a 6-byte body; the tests expect it to end
					// in ERROR, just as the 404 does.
					exchange.sendResponseHeaders(200, 6);
					out.write("<html>".getBytes());
				} else {
					exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
					// The slow answer declares 100 × 20000 = 2,000,000 bytes and pauses 200 ms
					// after each chunk, so it would take about 20 s, longer than waitFor's 10 s
					// limit. A cancel therefore always finds it still running.
					exchange.sendResponseHeaders(200, slow ? 100 * body.length : body.length);
					for (int i = 0; i < (slow ? 100 : 1); i++) {
						out.write(body);
						out.flush();
						if (slow)
							LockSupport.parkNanos(200_000_000L);
					}
				}
			}
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";

		IntentFilter filter = new IntentFilter();
		// Each action that a test awaits or checks has to be listed here, or its broadcast never
		// reaches got.
		for (String action : new String[] {"AudioCache.broadcast.DOWNLOADED", "AudioCache.broadcast.ALREADY_IN_CACHE",
				"AudioCache.broadcast.ERROR", "AudioCache.broadcast.DELETED", "AudioCache.broadcast.SAVED",
				"FileDownloader.broadcast.CANCELLED", "AudioCacheLoader.broadcast.LOADED",
				"AudioCacheLoader.broadcast.FILE_NOT_FOUND", "AudioCacheUpdater.broadcast.SAVED"})
			filter.addAction(P + action);
		// A filter must contain every category the intent carries, so this lets broadcasts that
		// carry the default category match.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
	}

	@After
	public void tearDown() {
		// Ends the cache service's work before the server goes away. Host would destroy it anyway
		// on the next test's first service use.
		Host.service(AudioCacheService.class).onDestroy();
		LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
		server.stop(0);
		executor.shutdownNow();
	}

	private Intent received(String action) {
		for (Intent intent : got)
			if (intent.getAction().equals(P + action))
				return intent;
		return null;
	}

	private Intent await(String action) {
		// waitFor idles the main looper between checks, which is where the local broadcasts are
		// delivered. It throws after 10 s.
		Host.waitFor(() -> received(action) != null);
		return received(action);
	}

	private Intent cacheAction(String action, String uri) {
		// An explicit intent for AudioCacheService with the source URI in the FROM_URI extra.
		return new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class)
				.putExtra(P + "extra.FROM_URI", uri);
	}

	/** Whether a start of that service was recorded since the last call. */
	private boolean started(Class<?> service) {
		boolean found = false;
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; )
			found |= intent.getComponent() != null && intent.getComponent().getClassName().equals(service.getName());
		return found;
	}

	@Test
	public void downloadFillsCacheAndPlaysThenAnswersFromCache() throws IOException {
		AudioCacheService cache = Host.service(AudioCacheService.class);
		String uri = base + "song.mp3";
		Intent play = new Intent(P + "audio.action.PLAY", null, app, AudioService.class);
		app.startService(cacheAction("DOWNLOAD", uri).putExtra(P + "extra.AUTOPLAY", true)
				.putExtra(P + "extra.AUTOPLAY_INTENT", PendingIntent.getService(app, 1, play, 0)));

		Intent done = await("AudioCache.broadcast.DOWNLOADED");
		CacheItem item = cache.getItem(uri);
		assertTrue(item.downloaded);
		assertEquals(CacheItem.Status.DOWNLOADED, item.status);
		assertEquals(done.getStringExtra(P + "extra.TO_PATH"), item.path);
		assertEquals(cache.getCacheDirectory(), new File(item.path).getParent());
		assertArrayEquals(body, Files.readAllBytes(new File(item.path).toPath()));
		assertTrue(started(AudioService.class));

		// A second DOWNLOAD of a URI that is already complete must be answered from the map,
		// without starting FileDownloader, and must leave the foreground.
		app.startService(cacheAction("DOWNLOAD", uri));
		assertEquals(item.path, await("AudioCache.broadcast.ALREADY_IN_CACHE").getStringExtra(P + "extra.TO_PATH"));
		assertFalse(started(FileDownloader.class));
		assertTrue(shadowOf(cache).isForegroundStopped());
	}

	@Test
	public void badAnswersEndInErrorAndOfflineQueuesNothing() {
		AudioCacheService cache = Host.service(AudioCacheService.class);
		String missing = base + "missing.mp3", page = base + "page.mp3", offline = base + "offline.mp3";
		app.startService(cacheAction("DOWNLOAD", missing));
		app.startService(cacheAction("DOWNLOAD", page));
		Host.waitFor(() -> cache.getItem(missing).status == CacheItem.Status.ERROR
				&& cache.getItem(page).status == CacheItem.Status.ERROR);
		assertFalse(new File(cache.getItemPath(page)).exists());
		assertFalse(cache.getItem(page).downloaded);
		assertTrue(received("AudioCache.broadcast.ERROR").getStringExtra(P + "extra.FILE").length() > 0);

		started(FileDownloader.class);
		// Makes the active network report DISCONNECTED, so a DOWNLOAD is expected to queue
		// nothing.
		shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
		app.startService(cacheAction("DOWNLOAD", offline));
		// A condition that is already true runs the main looper exactly once, which delivers the
		// start.
		Host.waitFor(() -> true);
		assertFalse(cache.hasItem(offline));
		assertFalse(started(FileDownloader.class));
		assertTrue(shadowOf(cache).isForegroundStopped());
	}

	@Test
	public void cancelStopsRunningDownload() {
		AudioCacheService cache = Host.service(AudioCacheService.class);
		String uri = base + "slow.mp3";
		app.startService(cacheAction("DOWNLOAD", uri));
		// Waits until the .part file holds data, so the cancel arrives in the middle of the
		// download.
		Host.waitFor(() -> new File(cache.getItemPath(uri) + ".part").length() > 0);

		app.startService(new Intent(P + "FileDownloader.action.CANCEL", null, app, FileDownloader.class)
				.putExtra(P + "extra.FROM_URI", uri));
		await("FileDownloader.broadcast.CANCELLED");
		assertEquals(CacheItem.Status.CANCELLED, cache.getItem(uri).status);
		assertFalse(new File(cache.getItemPath(uri)).exists());
		assertFalse(new File(cache.getItemPath(uri) + ".part").exists());
		assertNull(received("AudioCache.broadcast.DOWNLOADED"));
	}

	@Test
	public void deleteRemovesFileAndResetsItem() throws IOException {
		AudioCacheService cache = Host.service(AudioCacheService.class);
		String uri = base + "old.mp3";
		// Places a complete file where the map would store it, and records it as downloaded
		// without any network access.
		File file = new File(cache.cacheMap.generatePath(uri));
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), body);
		cache.cacheMap.setPath(uri, file.getPath());
		cache.updateItem(uri, 1, CacheItem.Status.DOWNLOADED);

		app.startService(cacheAction("DELETE", uri));
		assertEquals(file.getPath(), await("AudioCache.broadcast.DELETED").getStringExtra(P + "extra.TO_PATH"));
		assertFalse(file.exists());
		assertFalse(cache.getItem(uri).downloaded);
		assertEquals(CacheItem.Status.READY, cache.getItem(uri).status);
	}

	@Test
	public void savedCacheLoadsBackInNewServiceAndMissingFileIsReported() {
		AudioCacheService cache = Host.service(AudioCacheService.class);
		String uri = base + "kept.mp3";
		// Switching to a file that doesn't exist yet yields FILE_NOT_FOUND followed by an ERROR
		// broadcast. Both are awaited so that the load finishes before the items are set.
		cache.setCurrentFile("saved.dat", false);
		await("AudioCacheLoader.broadcast.FILE_NOT_FOUND");
		await("AudioCache.broadcast.ERROR");
		cache.cacheMap.setPath(uri, "/somewhere/kept.mp3");
		cache.updateItem(uri, 1, CacheItem.Status.DOWNLOADED);
		cache.setItemProgress(uri, 1234);
		app.startService(new Intent(P + "AudioCache.action.SAVE_CACHE", null, app, AudioCacheService.class));
		assertEquals("saved.dat", await("AudioCache.broadcast.SAVED").getStringExtra(P + "extra.FILENAME"));

		cache.onDestroy();
		AudioCacheService.registerCache("saved.dat", null);
		// Host.reset forgets the old instance, so Host.service creates a new AudioCacheService
		// that has to read everything back from saved.dat.
		Host.reset();
		AudioCacheService fresh = Host.service(AudioCacheService.class);
		app.startService(new Intent(P + "AudioCache.action.LOAD_CACHE", null, app, AudioCacheService.class)
				.putExtra(P + "extra.FILENAME", "saved.dat"));
		await("AudioCacheLoader.broadcast.LOADED");
		fresh.setCurrentFile("saved.dat", false);
		CacheItem item = fresh.getItem(uri);
		assertEquals("/somewhere/kept.mp3", item.path);
		assertTrue(item.downloaded);
		assertEquals(CacheItem.Status.DOWNLOADED, item.status);
		assertEquals(1234, item.progress);
	}

	@Test
	public void screenMergesItsOwnCacheFileOnce() throws IOException {
		String uri = base + "merged.mp3";
		// Writes the screen's own cache file; on launch the screen is expected to merge it into
		// audio_cache.dat and delete it.
		AudioCacheMap own = new AudioCacheMap(8, null);
		own.setPath(uri, "/somewhere/merged.mp3");
		own.update(uri, 1, CacheItem.Status.DOWNLOADED);
		own.save(app, "Audio574089_cache.dat");
		File file = app.getFileStreamPath("Audio574089_cache.dat");

		Robolectric.buildActivity(Audio574089.class).setup();
		AudioCacheService cache = Host.service(AudioCacheService.class);
		Host.waitFor(() -> cache.hasItem(uri) && !file.exists());
		assertEquals("audio_cache.dat", cache.currentFilename);
		assertEquals("/somewhere/merged.mp3", cache.getItemPath(uri));
		assertTrue(AudioCacheService.isMarkedNotFound(cache, "Audio574089_cache.dat"));

		// The file is written again, but because the merge was marked as done, the second launch
		// must start no AudioCacheLoader and must leave the file in place.
		own.save(app, "Audio574089_cache.dat");
		started(AudioCacheLoader.class);
		Robolectric.buildActivity(Audio574089.class).setup();
		Host.waitFor(() -> true);
		assertFalse(started(AudioCacheLoader.class));
		assertTrue(file.exists());
	}

	@Test
	public void downloadForFormerCacheFileIsRecordedThere() throws IOException {
		AudioCacheService cache = Host.service(AudioCacheService.class);
		String uri = base + "late.mp3";
		cache.setCurrentFile("former.dat", false);
		await("AudioCacheLoader.broadcast.FILE_NOT_FOUND");
		app.startService(cacheAction("DOWNLOAD", uri));
		// Delivers the DOWNLOAD start while former.dat is still current. The switch that follows
		// must not move the result: it is saved into former.dat and stays out of the current map.
		shadowOf(Looper.getMainLooper()).runOneTask();
		cache.setCurrentFile("other.dat", false);

		String path = await("AudioCacheUpdater.broadcast.SAVED").getStringExtra(P + "extra.PATH");
		assertEquals(path, await("AudioCache.broadcast.DOWNLOADED").getStringExtra(P + "extra.TO_PATH"));
		assertArrayEquals(body, Files.readAllBytes(new File(path).toPath()));
		CacheItem item = AudioCacheMap.load(app, "former.dat").getItem(uri);
		assertTrue(item.downloaded);
		assertEquals(path, item.path);
		assertFalse(cache.hasItem(uri));
	}
}
