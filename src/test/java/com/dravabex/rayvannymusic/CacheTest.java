/*
 * Checks the download of url tracks into the audio cache through the screen's row context menu,
 * against a local HTTP server. serve() fills a 3000-byte body and registers three paths: an audio
 * body, the same body labelled as an HTML page, and an audio body that stalls halfway until the
 * test releases it. open() opens the screen from the dashboard and rewrites its first playlist
 * items as URL tracks of that server. stop() releases any stalled response, stops the server and
 * clears the registered cache map and the cache service, so the next test starts with no map in
 * memory.
 */
package com.dravabex.rayvannymusic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The row menu of Audio548189 downloads a url track into the cache, keeps it across a restart,
 * plays it, deletes it, cancels a download and refuses a web page.
 */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {

	/**
	 * The bytes run 0 to 255 over and over, so a cached file can be compared byte for byte with
	 * the body.
	 */
	private static final byte[] BODY = new byte[3000];
	private HttpServer server;
	private String base;
	/**
	 * midBody opens once the stalling response has sent its first half; release lets that response
	 * send the rest.
	 */
	private final CountDownLatch midBody = new CountDownLatch(1);
	private final CountDownLatch release = new CountDownLatch(1);

	@Before
	public void serve() throws IOException {
		for (int i = 0; i < BODY.length; i++) BODY[i] = (byte) i;
		// Port 0 lets the system choose a free port, and base is built from the port actually
		// bound.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/track.wav", exchange -> send(exchange, "audio/wav", false));
		server.createContext("/page.wav", exchange -> send(exchange, "text/html; charset=utf-8", false));
		server.createContext("/slow.wav", exchange -> send(exchange, "audio/wav", true));
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	private void send(HttpExchange exchange, String type, boolean stall) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		// The full 3000-byte length is declared in advance, so a stalled response looks like an
		// unfinished body and not like a short file.
		exchange.sendResponseHeaders(200, BODY.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(BODY, 0, BODY.length / 2);
			out.flush();
			if (stall) {
				midBody.countDown();
				// Waits up to ten seconds. After a release or a timeout the second half is written
				// anyway.
				release.await(10, TimeUnit.SECONDS);
			}
			out.write(BODY, BODY.length / 2, BODY.length - BODY.length / 2);
		} catch (InterruptedException e) {
			throw new IOException(e);
		}
	}

	@After
	public void stop() {
		release.countDown();
		server.stop(0);
		// Unregistering the map makes the next service read the index from disk instead of reusing
		// this map.
		AudioCacheService.registerCacheMap("audio_cache.dat", null);
		ScreenRun.service(AudioCacheService.class).onDestroy();
	}

	/** Opens the screen with its first rows turned into url tracks of the local server. */
	private ScreenRun open(String... paths) throws Exception {
		ScreenRun run = ScreenRun.openFromDashboard(1);
		// Reads the screen's private playlist by reflection so its first items can point at the
		// local server.
		Playlist playlist = ReflectionHelpers.getField(run.screen, "playlist");
		for (int i = 0; i < paths.length; i++) {
			playlist.getItem(i).url = base + paths[i];
			playlist.getItem(i).type = AudioItem.Type.URL;
		}
		return run;
	}

	private static void select(ScreenRun run, int group, int row) {
		// The menu item's id is the row and its group picks the action. The screen must report the
		// selection as handled.
		RoboMenuItem item = new RoboMenuItem(row);
		item.setGroupId(group);
		assertTrue(run.screen.onContextItemSelected(item));
	}

	@Test
	public void downloadIsKeptAcrossARestartDeletedThenDownloadedAndPlayed() throws Exception {
		ScreenRun run = open("/track.wav");
		String url = base + "/track.wav";
		AudioCacheService cache = (AudioCacheService) ScreenRun.service(AudioCacheService.class);

		select(run, 12, 0);
		ScreenRun.settle();
		CacheItem item = cache.getCacheItem(url);
		assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
		assertTrue(item.downloaded);
		assertArrayEquals(BODY, Files.readAllBytes(new File(item.path).toPath()));
		// The index file on disk already marks the url as cached, not just the map in memory.
		assertTrue(AudioCacheMap.readFrom(run.screen.getFileStreamPath("audio_cache.dat")).isCached(url));

		// A new process: no maps in memory, so the new service loads the saved index.
		run.controller.pause().stop().destroy();
		cache.onDestroy();
		AudioCacheService.registerCacheMap("audio_cache.dat", null);
		run = open("/track.wav");
		cache = (AudioCacheService) ScreenRun.service(AudioCacheService.class);
		assertTrue(cache.isCached(url));
		assertEquals(item.path, cache.getCachePath(url));

		// After this selection the cached file is gone and the url is no longer cached.
		select(run, 19, 0);
		ScreenRun.settle();
		assertFalse(new File(item.path).exists());
		assertFalse(cache.isCached(url));

		AudioService player = (AudioService) ScreenRun.service(AudioService.class);
		assertTrue(player.isStopped());
		// This selection downloads the track again, to the same path, and starts playback. The
		// player's data source is the cached file, not the url.
		select(run, 11, 0);
		ScreenRun.settle();
		assertTrue(cache.isCached(url));
		assertTrue(new File(item.path).exists());
		assertTrue(player.isPlaying());
		assertEquals(url, player.getCurrentItem().url);
		MediaPlayer media = ReflectionHelpers.getField(player, "player");
		assertEquals(DataSource.toDataSource(cache.getCachePath(url)), shadowOf(media).getDataSource());
	}

	@Test
	public void aRefusedPageAndACancelledDownloadLeaveNoFile() throws Exception {
		ScreenRun run = open("/page.wav", "/slow.wav");
		AudioCacheService cache = (AudioCacheService) ScreenRun.service(AudioCacheService.class);
		Application app = RuntimeEnvironment.getApplication();
		final List<String> errors = new ArrayList<>();
		BroadcastReceiver receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				errors.add(intent.getStringExtra("com.dravabex.rayvannymusic.extra.FILE"));
			}
		};
		IntentFilter filter = new IntentFilter("com.dravabex.rayvannymusic.AudioCache.broadcast.ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);

		String page = base + "/page.wav";
		select(run, 12, 0);
		ScreenRun.settle();
		// The HTML content type is refused: the item ends in ERROR, is not cached, has no file at
		// its path, and a single ERROR broadcast names the url.
		assertEquals(CacheItem.CacheState.ERROR, cache.getCacheItem(page).state);
		assertFalse(cache.isCached(page));
		assertFalse(new File(cache.getCacheItem(page).path).exists());
		assertEquals(Collections.singletonList(page), errors);

		// The download runs on its own thread, as in the IntentService; the cancel reaches the
		// downloader on the main thread while the server holds back the second half of the body.
		String slow = base + "/slow.wav";
		select(run, 12, 1);
		// The selection only starts FileDownloader. The test takes that intent and runs
		// onHandleIntent itself on a worker thread.
		Intent download = shadowOf(app).getNextStartedService();
		assertEquals(FileDownloader.class.getName(), download.getComponent().getClassName());
		FileDownloader downloader = (FileDownloader) ScreenRun.service(FileDownloader.class);
		Thread worker = new Thread(() -> ReflectionHelpers.callInstanceMethod(IntentService.class, downloader,
				"onHandleIntent", ReflectionHelpers.ClassParameter.from(Intent.class, download)));
		worker.start();
		// Waits until the server has sent half the body, so the cancel arrives in the middle of
		// the download.
		assertTrue(midBody.await(10, TimeUnit.SECONDS));
		select(run, 13, 1);
		Intent cancel = shadowOf(app).getNextStartedService();
		assertEquals(FileDownloader.ACTION_CANCEL, cancel.getAction());
		// Delivers the cancel through onStartCommand, then idles the downloader's service looper
		// so the cancel is handled before the server releases the rest of the body.
		downloader.onStartCommand(cancel, 0, 2);
		shadowOf((Looper) ReflectionHelpers.getField(downloader, "mServiceLooper")).idle();
		release.countDown();
		worker.join(10000);
		ScreenRun.settle();
		// The cancelled download ends in CANCELLED with no file, and no error broadcast is added.
		assertEquals(CacheItem.CacheState.CANCELLED, cache.getCacheItem(slow).state);
		assertFalse(cache.isCached(slow));
		assertFalse(new File(cache.getCacheItem(slow).path).exists());
		assertEquals(Collections.singletonList(page), errors);
		// A cancel with no extras cancels whatever runs.
		downloader.onStartCommand(new Intent(FileDownloader.ACTION_CANCEL, null, app, FileDownloader.class), 0, 3);
		LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
	}

	@Test
	public void aDownloadBeforeTheCacheFileIsChosenIsKeptAndACachedOneLeavesNoNotification() throws Exception {
		ScreenRun.hostServices();
		AudioCacheService cache = (AudioCacheService) ScreenRun.service(AudioCacheService.class);
		String url = base + "/track.wav";
		// The download starts before switchFile chooses the cache file, and it still counts as
		// cached once the file is chosen.
		assertTrue(cache.startDownload(url));
		cache.switchFile("audio_cache.dat");
		ScreenRun.settle();
		assertTrue(cache.isCached(url));
		// When the download has finished the service is out of the foreground. A second
		// startDownload for the cached url returns true without bringing the service back into the
		// foreground.
		assertTrue(shadowOf(cache).isForegroundStopped());
		assertTrue(cache.startDownload(url));
		assertTrue(shadowOf(cache).isForegroundStopped());
	}
}
