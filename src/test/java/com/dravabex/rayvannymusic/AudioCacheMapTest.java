/*
 * Round-trips an AudioCacheMap through its saved index file, merges two maps, and checks getPath
 * lookups. Each test first builds maps in memory with setPath, setCached, setStatus and
 * setProgress. It then drives writeTo and readFrom, merge, or getPath, and asserts the resulting
 * entries. The merge test runs background work inline by swapping the AsyncTask executor and
 * idling the main looper, so file deletions and listener callbacks have already happened when its
 * assertions run.
 */
package com.dravabex.rayvannymusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {

	/**
	 * Files go in the Robolectric application's files directory, so they can be created and
	 * checked on the real file system.
	 */
	private final File dir = RuntimeEnvironment.getApplication().getFilesDir();

	private File file(String name) throws IOException {
		File file = new File(dir, name);
		// Creates an empty file so that exists() is true before the merge decides which file to
		// delete.
		new FileOutputStream(file).close();
		return file;
	}

	@Test
	public void savedMapLoadsBackWithARunningDownloadQueuedAgain() throws IOException {
		// With a null listener, this map reports no deletions.
		AudioCacheMap map = new AudioCacheMap(null);
		map.setPath("http://a/1.mp3", "/cache/1.mp3");
		map.setCached("http://a/1.mp3", true);
		map.setStatus("http://a/1.mp3", CacheItem.CacheState.DOWNLOADED);
		map.setProgress("http://a/1.mp3", 1234);
		// This entry has only a status and no path. After loading it must come back QUEUED, with
		// no path and not downloaded, because a download running at save time had not finished.
		map.setStatus("http://a/2.mp3", CacheItem.CacheState.DOWNLOADING);
		File index = new File(dir, "audio_cache.dat");
		map.writeTo(index);

		AudioCacheMap loaded = AudioCacheMap.readFrom(index);
		CacheItem one = loaded.getItem("http://a/1.mp3");
		assertTrue(one.downloaded);
		assertEquals("/cache/1.mp3", one.path);
		assertEquals(CacheItem.CacheState.DOWNLOADED, one.state);
		assertEquals(1234, one.progress);
		CacheItem two = loaded.getItem("http://a/2.mp3");
		assertFalse(two.downloaded);
		assertNull(two.path);
		assertEquals(CacheItem.CacheState.QUEUED, two.state);
		// Once the index is written, writeTo must leave no file under the temporary ".tmp" name.
		assertFalse(new File(dir, "audio_cache.dat.tmp").exists());

		// A file of another format is refused.
		try (DataOutputStream out = new DataOutputStream(new FileOutputStream(index))) {
			// Writes a leading int 2 and then an int 0. readFrom must throw IOException here; if
			// it returns a map instead, the AssertionError fails the test.
			out.writeInt(2);
			out.writeInt(0);
		}
		try {
			AudioCacheMap.readFrom(index);
			throw new AssertionError("version 2 read");
		} catch (IOException expected) {
		}
	}

	@Test
	public void mergeKeepsTheKeptFileAndDeletesTheOtherOne() throws IOException {
		// AsyncTask work runs on the calling thread, so the stale file is deleted during merge.
		// The later looper idle delivers any callbacks posted to the main thread.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		final List<String> deleted = new ArrayList<>();
		AudioCacheMap older = new AudioCacheMap(new AudioCacheMap.CacheMapListener() {
			@Override
			public void onFileDeleted(String key, String path, boolean success) {
				deleted.add(key + " " + path + " " + success);
			}
		});
		AudioCacheMap newer = new AudioCacheMap(null);
		File kept = file("kept.mp3");
		File stale = file("stale.mp3");
		File fresh = file("fresh.mp3");
		// Only the older map keeps a file of "kept": the older entry stays.
		older.setPath("kept", kept.getPath());
		older.setCached("kept", true);
		// The newer entry has a path but is not cached, so the older cached entry wins for "kept".
		newer.setPath("kept", "/elsewhere.mp3");
		newer.setStatus("kept", CacheItem.CacheState.QUEUED);
		// Both keep a file of "both": the newer entry wins and the older file goes.
		older.setPath("both", stale.getPath());
		older.setCached("both", true);
		newer.setPath("both", fresh.getPath());
		newer.setCached("both", true);
		newer.setStatus("only", CacheItem.CacheState.READY);

		older.merge(newer);
		shadowOf(Looper.getMainLooper()).idle();

		assertTrue(older.isCached("kept"));
		assertEquals(kept.getPath(), older.getPath("kept"));
		assertTrue(kept.exists());
		assertEquals(fresh.getPath(), older.getPath("both"));
		assertTrue(fresh.exists());
		assertFalse(stale.exists());
		assertEquals(CacheItem.CacheState.READY, older.getStatus("only"));
		// Exactly one deletion is reported: the stale file of "both", with success true. The newer
		// map's uncached "/elsewhere.mp3" path produces no report.
		assertEquals(1, deleted.size());
		assertEquals("both " + stale.getPath() + " true", deleted.get(0));
	}

	@Test
	public void getPathTakesAKeyOrAStoredPath() {
		AudioCacheMap map = new AudioCacheMap(null);
		map.setPath("http://a/1.mp3", "/cache/1.mp3");
		map.setStatus("http://a/2.mp3", CacheItem.CacheState.QUEUED);
		assertEquals("/cache/1.mp3", map.getPath("http://a/1.mp3"));
		// Passing a stored path instead of a key returns that same path.
		assertEquals("/cache/1.mp3", map.getPath("/cache/1.mp3"));
		// An entry with no path gives an empty string, not null.
		assertEquals("", map.getPath("http://a/2.mp3"));
	}
}
