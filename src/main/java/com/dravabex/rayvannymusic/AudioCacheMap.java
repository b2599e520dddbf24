/*
 * Keeps per-track cache entries (downloaded flag, file path, state, playback progress) in
 * insertion order, with each access under the map's own lock. Setters create an entry on first use
 * through entry(); getters never create one and fall back to defaults for unknown keys. writeTo
 * and readFrom turn the map into a versioned binary file and back, both under one static lock.
 * merge folds a newer map in and deletes files that lose out. Listeners are always called after
 * the map's lock is released.
 */
package com.dravabex.rayvannymusic;

import android.os.Environment;
import android.webkit.URLUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The index of cached tracks, keyed by track url. It is read and written as a cache file (".dat")
 * in the app's private files by AudioCacheLoader, AudioCacheSaver and AudioCacheUpdater, and may
 * be used from more than one thread.
 */
public class AudioCacheMap {

    /**
     * Told after merge tried to delete a losing entry's file; success is the result of the delete.
     */
    public interface CacheMapListener {
        void onFileDeleted(String key, String path, boolean success);
    }

    /**
     * A shared placeholder that is never mutated.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * Written first in each file; readFrom rejects any other value with an IOException.
     */
    private static final int FORMAT_VERSION = 1;
    /**
     * Serialises reads and writes of cache files across the services.
     */
    private static final Object FILE_LOCK = new Object();

    /**
     * May be null; merge reads it only when each delete completes.
     */
    CacheMapListener cacheMapListener;
    CacheSession.StatusListener statusListener;
    /**
     * Insertion order is written out by writeTo and read back in the same order by readFrom, so a
     * file round trip keeps the order of entries.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();

    public AudioCacheMap(final CacheMapListener listener) {
        cacheMapListener = listener;
    }

    /**
     * Returns the entry for key, creating it if needed. EMPTY hands out a throw-away entry.
     */
    private CacheItem entry(final String key) {
        // Callers must hold this map's lock; every caller here does, either as a synchronized
        // method or inside synchronized (this).
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            if (this != EMPTY) {
                items.put(key, item);
            }
        }
        return item;
    }

    /**
     * Takes over the entries of other, which is the newer map. Where both track a key, the entry
     * whose file is kept wins, and on a tie the one from other. A kept file of the losing entry
     * that is not the winner's file is deleted, and cacheMapListener hears of it.
     */
    void merge(final AudioCacheMap other) {
        if (other == null || other == this || this == EMPTY)
            return;
        final Map<String, CacheItem> theirs = new LinkedHashMap<String, CacheItem>();
        // The entries of other are copied under its lock, and that lock is released before this
        // map's lock is taken, so the two are never held together and this map never shares
        // CacheItem objects with other.
        synchronized (other) {
            for (Map.Entry<String, CacheItem> e : other.items.entrySet()) {
                theirs.put(e.getKey(), new CacheItem(e.getValue()));
            }
        }
        final List<String[]> stale = new ArrayList<String[]>();
        synchronized (this) {
            for (Map.Entry<String, CacheItem> e : theirs.entrySet()) {
                final String key = e.getKey();
                final CacheItem their = e.getValue();
                final CacheItem mine = items.get(key);
                if (mine == null) {
                    items.put(key, their);
                    continue;
                }
                // Example: mine downloaded at A and theirs not downloaded gives false || !true =
                // false, so mine stays. Both downloaded, at A and B, gives true: theirs replaces
                // mine and A is queued for deletion.
                final boolean takeTheirs = their.downloaded || !mine.downloaded;
                final CacheItem dropped = takeTheirs ? mine : their;
                final CacheItem kept = takeTheirs ? their : mine;
                // Nothing is deleted when the losing entry never downloaded, has no path, or
                // shares the winner's path.
                if (dropped.downloaded && dropped.path != null && dropped.path.length() > 0 && !dropped.path.equals(kept.path)) {
                    stale.add(new String[] { key, dropped.path });
                }
                if (takeTheirs) {
                    items.put(key, their);
                }
            }
        }
        // Deletes start after the lock is released; a path whose file is already gone is skipped,
        // and the listener then hears nothing about it.
        for (final String[] s : stale) {
            if (new File(s[1]).exists()) {
                new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                    @Override
                    public void onComplete(boolean deleted) {
                        // Read when the delete completes, so a listener set or cleared in the
                        // meantime is the one used.
                        final CacheMapListener listener = cacheMapListener;
                        if (listener != null) {
                            listener.onFileDeleted(s[0], s[1], deleted);
                        }
                    }
                }).execute(s[1]);
            }
        }
    }

    synchronized boolean contains(final String key) {
        // A null key is never tracked.
        return key != null && items.containsKey(key);
    }

    /**
     * Notifies statusListener when the state of key changes.
     */
    void setStatus(final String key, final CacheItem.CacheState state) {
        if (key == null)
            return;
        boolean changed;
        synchronized (this) {
            final CacheItem item = entry(key);
            // The listener is told only of an actual change, and only after the lock is released;
            // the field is read once so the null check and the call see the same listener.
            changed = item.state != state;
            item.state = state;
        }
        final CacheSession.StatusListener listener = statusListener;
        if (changed && listener != null) {
            listener.onStatusChanged(key, state);
        }
    }

    synchronized CacheItem.CacheState getStatus(final String key) {
        final CacheItem item = key != null ? items.get(key) : null;
        // No entry, or an entry whose state was never set, reads as NONE.
        return item != null && item.state != null ? item.state : CacheItem.CacheState.NONE;
    }

    /**
     * A null key is ignored; otherwise the entry is created if absent, as in setProgress and
     * setPath.
     */
    synchronized void setCached(final String key, final boolean cached) {
        if (key != null)
            entry(key).downloaded = cached;
    }

    synchronized boolean isCached(final String key) {
        final CacheItem item = key != null ? items.get(key) : null;
        return item != null && item.downloaded;
    }

    /**
     * Stores the playback position of key; 0 resets it.
     */
    synchronized void setProgress(final String key, final int progress) {
        if (key != null)
            entry(key).progress = progress;
    }

    /**
     * The stored path for a key. Anything that is not a key is taken as a stored path already and
     * returned as it is.
     */
    synchronized String getPath(final String keyOrPath) {
        if (keyOrPath == null)
            return "";
        // Example: a tracked key whose path is null gives "", while a string such as "x.mp3" that
        // is not a key comes back unchanged.
        final CacheItem item = items.get(keyOrPath);
        if (item == null)
            return keyOrPath;
        return item.path != null ? item.path : "";
    }

    synchronized void setPath(final String key, final String path) {
        if (key != null)
            entry(key).path = path;
    }

    /**
     * The directory downloads are stored in: the app's own directory on external storage, which
     * needs no permission from Android 4.4 on.
     */
    String getDirectory() {
        // The package directory is written into the path rather than taken from a Context.
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.dravabex.rayvannymusic/files/audio_cache").getPath();
    }

    /**
     * A path in getDirectory() for key, always the same for the same key: a hash of the url keeps
     * tracks with the same file name apart.
     */
    String generatePath(final String key) {
        // key must not be null. URLUtil guesses the file name from the url.
        final String name = URLUtil.guessFileName(key, null, null);
        // Example: a key whose hashCode is -1 gives the prefix "ffffffff", since toHexString
        // prints negative values as unsigned.
        return new File(getDirectory(), Integer.toHexString(key.hashCode()) + "_" + name).getPath();
    }

    /**
     * A copy of the entry for key, or an empty item when key is not tracked.
     */
    synchronized CacheItem getItem(final String key) {
        final CacheItem item = key != null ? items.get(key) : null;
        // The caller gets a copy, so changing it does not change the map.
        return item != null ? new CacheItem(item) : CacheItem.empty();
    }

    /**
     * Writes the map to file, through a temporary file so a failed write keeps the old contents.
     */
    void writeTo(final File file) throws IOException {
        // The snapshot is taken under this map's lock and the file is written without it, so other
        // threads can keep using the map during the write.
        final Map<String, CacheItem> snapshot = new LinkedHashMap<String, CacheItem>();
        synchronized (this) {
            for (Map.Entry<String, CacheItem> e : items.entrySet()) {
                snapshot.put(e.getKey(), new CacheItem(e.getValue()));
            }
        }
        synchronized (FILE_LOCK) {
            // The temporary file sits beside the target, with a .tmp suffix.
            final File tmp = new File(file.getPath() + ".tmp");
            final DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(tmp)));
            try {
                // Layout: version, entry count, then for each entry its key, downloaded flag, path
                // ("" for null), state name (NONE for null) and progress.
                out.writeInt(FORMAT_VERSION);
                out.writeInt(snapshot.size());
                for (Map.Entry<String, CacheItem> e : snapshot.entrySet()) {
                    final CacheItem item = e.getValue();
                    // writeUTF throws UTFDataFormatException, an IOException, for a string over
                    // 65535 encoded bytes.
                    out.writeUTF(e.getKey());
                    out.writeBoolean(item.downloaded);
                    out.writeUTF(item.path != null ? item.path : "");
                    out.writeUTF(item.state != null ? item.state.name() : CacheItem.CacheState.NONE.name());
                    out.writeInt(item.progress);
                }
            }
            finally {
                out.close();
            }
            // When the rename fails, the target keeps its old contents and the temporary file is
            // removed.
            if (!tmp.renameTo(file)) {
                tmp.delete();
                throw new IOException("Unable to write " + file.getPath());
            }
        }
    }

    /**
     * Reads a map written by writeTo. It has no listeners.
     */
    static AudioCacheMap readFrom(final File file) throws IOException {
        final AudioCacheMap map = new AudioCacheMap(null);
        synchronized (FILE_LOCK) {
            // A missing file makes FileInputStream throw FileNotFoundException, and a truncated
            // one ends in EOFException; both are IOExceptions.
            final DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
            try {
                final int version = in.readInt();
                if (version != FORMAT_VERSION)
                    throw new IOException("Unknown cache file version " + version);
                final int count = in.readInt();
                for (int i = 0; i < count; i++) {
                    final String key = in.readUTF();
                    final CacheItem item = new CacheItem();
                    item.downloaded = in.readBoolean();
                    final String path = in.readUTF();
                    // Turns the "" that writeTo stores for a null path back into null.
                    item.path = path.length() > 0 ? path : null;
                    try {
                        item.state = CacheItem.CacheState.valueOf(in.readUTF());
                    }
                    catch (IllegalArgumentException ex) {
                        // An unknown state name reads as NONE instead of failing the whole file.
                        item.state = CacheItem.CacheState.NONE;
                    }
                    // A download that was running when the file was saved did not survive: it is
                    // queued again.
                    if (item.state == CacheItem.CacheState.DOWNLOADING)
                        item.state = CacheItem.CacheState.QUEUED;
                    item.progress = in.readInt();
                    // A key that appears twice keeps its later entry, at the position of the
                    // first.
                    map.items.put(key, item);
                }
            }
            finally {
                in.close();
            }
        }
        return map;
    }
}
