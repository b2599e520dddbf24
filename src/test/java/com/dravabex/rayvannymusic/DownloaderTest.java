/*
 * Calls Downloader.download directly against a local HTTP server whose answer depends on the path:
 * "/small" sends 1000 bytes, "/page" is labelled HTML, "/missing" answers 404, and any other path
 * sends the full 200000-byte audio body. The Listener records each progress report and the
 * announced total, asks for 50000-byte buffers, and can ask for the download to stop at a chosen
 * report. The tests check the Accept header, the progress reports and the written bytes, and that
 * a failure or a stop leaves no target file.
 */
package com.dravabex.rayvannymusic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DownloaderTest {

	private static final byte[] BODY = new byte[200000];
	private HttpServer server;
	private String base;
	/**
	 * Set on the server's thread and read on the test thread.
	 */
	private volatile String accept;
	private File target;

	/** Records what the downloader reports; stops at the given report (0 = never). */
	private static final class Listener implements Downloader.DownloadListener {
		final List<Long> progress = new ArrayList<>();
		long total;
		private final int stopAt;

		Listener(int stopAt) {
			this.stopAt = stopAt;
		}

		@Override
		public int getBufferSize() {
			return 50000;
		}

		@Override
		public boolean onProgress(long bytesSoFar) {
			progress.add(bytesSoFar);
			// Returns true only at report number stopAt. With 0 it never stops, because the list
			// holds at least one entry after the add.
			return progress.size() == stopAt;
		}

		@Override
		public void setTotalBytes(long total) {
			this.total = total;
		}
	}

	@Before
	public void serve() throws IOException {
		for (int i = 0; i < BODY.length; i++) BODY[i] = (byte) (i * 7);
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			accept = exchange.getRequestHeaders().getFirst("Accept");
			String path = exchange.getRequestURI().getPath();
			int length = path.startsWith("/small") ? 1000 : BODY.length;
			// The refusal test sends this mixed-case type with a charset parameter against a
			// refused "text/html", so the check must ignore case and the parameter.
			exchange.getResponseHeaders().set("Content-Type", path.startsWith("/page") ? "Text/HTML; charset=utf-8" : "audio/mpeg");
			exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(BODY, 0, length);
			}
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		target = new File(RuntimeEnvironment.getApplication().getCacheDir(), "track.mp3");
	}

	@After
	public void stop() {
		server.stop(0);
	}

	@Test
	public void sendsAcceptAndReportsTheTotalAndProgressToTheEnd() throws IOException {
		Listener listener = new Listener(0);
		// On success, download returns the same target File it was given.
		assertSame(target, Downloader.download(base + "/track.mp3", target, "audio/*", Collections.singletonList("text/html"), listener));
		assertEquals("audio/*", accept);
		assertEquals(BODY.length, listener.total);
		assertEquals(Long.valueOf(BODY.length), listener.progress.get(listener.progress.size() - 1));
		for (int i = 1; i < listener.progress.size(); i++) {
			// Each report is at least 50000 bytes past the one before it, except the last, which
			// can be closer.
			assertTrue(listener.progress.get(i) - listener.progress.get(i - 1) >= 50000 || i == listener.progress.size() - 1);
		}
		assertArrayEquals(BODY, Files.readAllBytes(target.toPath()));
	}

	@Test
	public void refusedTypeAndErrorStatusThrowAndLeaveNoFile() {
		for (String path : new String[] {"/page.mp3", "/missing.mp3"}) {
			try {
				Downloader.download(base + path, target, "audio/*", Collections.singletonList("text/html"), new Listener(0));
				fail(path);
			} catch (IOException expected) {
			}
			assertFalse(path, target.exists());
		}
	}

	@Test
	public void stopOnRequestLeavesNoFile() throws IOException {
		// Stopped at a report in the body, and at the last report once the body is whole.
		for (String path : new String[] {"/track.mp3", "/small.mp3"}) {
			Listener listener = new Listener(1);
			// A stop returns null. For the 1000-byte body the only report comes once the whole
			// body has arrived.
			assertNull(path, Downloader.download(base + path, target, null, null, listener));
			assertEquals(path, 1, listener.progress.size());
			assertFalse(path, target.exists());
		}
	}
}
