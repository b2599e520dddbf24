/*
 * Runs StreamStatusTask against a local HTTP server to fix how it reads a stream server's status
 * page. Given the stream url, the task fetches /7.html from the same host. It reads the body text
 * as six integers followed by a song title that may contain commas. A malformed page reports error
 * code -1 and then still delivers TrackResult.empty(). A server that cannot be reached reports -3,
 * followed by the same empty result.
 */
package com.dravabex.rayvannymusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StreamStatusTaskTest {

	/** Runs a StreamStatusTask for url; returns its callbacks in order, the results in results. */
	private static List<String> fetch(String url, List<TrackResult> results) {
		// Callbacks are recorded as strings so that the order of error and result can be asserted.
		List<String> calls = new ArrayList<>();
		// The task's background work runs inside execute(), and the idle below then delivers the
		// callbacks posted to the main looper.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		new StreamStatusTask(new StreamStatusTask.Callback() {
			@Override
			public void onResult(TrackResult r) {
				calls.add("result");
				results.add(r);
			}

			@Override
			public void onError(String errorUrl, int code) {
				calls.add("error " + errorUrl + " " + code);
			}
		}).execute(url);
		shadowOf(Looper.getMainLooper()).idle();
		return calls;
	}

	@Test
	public void statusPageRules() throws Exception {
		// A one-slot array so that the handler lambda serves whatever page the test sets next.
		String[] page = new String[1];
		List<String> paths = new ArrayList<>();
		// Port 0 lets the system pick a free port, which is read back to build the url.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			paths.add(exchange.getRequestURI().getPath());
			byte[] body = page[0].getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		// The path and its ";stream.mp3" suffix are not requested; the paths check below shows
		// that only /7.html is fetched.
		String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
		List<TrackResult> results = new ArrayList<>();
		try {
			// The markup around the fields, including a stray </head>, is ignored; only the body
			// text is parsed.
			page[0] = "<html><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>"
					+ "4,1,12,500,3,96,Band - Song (live, 1999)</body></html>";
			assertEquals(Arrays.asList("result"), fetch(url, results));
			TrackResult r = results.get(0);
			// Field order on the page: current listeners, status, peak, maximum, unique listeners,
			// bitrate.
			assertEquals(Arrays.asList(4, 1, 12, 500, 3, 96), Arrays.asList(r.currentListeners, r.status,
					r.peakListeners, r.maxListeners, r.uniqueListeners, r.bitrate));
			// The title keeps its own commas because nothing after the sixth field is split.
			assertEquals("Band - Song (live, 1999)", r.getSongTitle());
			assertEquals(Arrays.asList("/7.html"), paths);

			// Five fields, a non-numeric field, and text with no fields each count as a malformed
			// page.
			for (String bad : new String[] {"<html><body>4,1,12,500,3</body></html>",
					"<html><body>4,1,twelve,500,3,96,Song</body></html>", "Not found"}) {
				page[0] = bad;
				results.clear();
				// The error callback always comes before the empty result.
				assertEquals(bad, Arrays.asList("error " + url + " -1", "result"), fetch(url, results));
				assertSame(TrackResult.empty(), results.get(0));
			}
		} finally {
			server.stop(0);
		}

		results.clear();
		// With the server stopped, the connection to the same url fails, and the task reports -3
		// instead of -1.
		assertEquals(Arrays.asList("error " + url + " -3", "result"), fetch(url, results));
		assertSame(TrackResult.empty(), results.get(0));
	}
}
