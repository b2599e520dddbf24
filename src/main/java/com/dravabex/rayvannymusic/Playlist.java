/*
 * Holds an ordered track list with a current index and moves through it under shuffle and repeat
 * modes, alongside the metadata and parallel source arrays it was built from. PlaylistExpander
 * gathers those arrays, either from resources or by downloading podcast RSS feeds on a worker
 * thread. It turns each entry into an AudioItem and copies everything into a new Playlist in
 * build(). PlaylistLoader writes a Playlist as one JSON object to an app-private file and reads it
 * back: load() parses the file and getPlaylist() builds the object, so load() must succeed first.
 * Both helpers keep volatile progress flags so another thread can cancel them and poll their
 * state.
 */
package com.dravabex.rayvannymusic;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A list of tracks with a current track, the modes it is played in and the metadata and source
 * arrays it was built from. Built by a PlaylistExpander, saved and loaded by a PlaylistLoader.
 */
public class Playlist {

    public enum PlaylistMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum PlaylistSource { AUTOMATIC }

    /** Why the playlist moves to the next track: the user asked, or the current track ended. */
    public enum TrackAdvance { MANUAL, AUTOMATIC }

    // Owner activity's class name.
    public String id;
    // Storage key, "AudioNNNNNN/playlist_...".
    public String name;
    // Assets sub-folder of the asset tracks; null or "" for none.
    public String folder;
    public PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
    public PlaylistSource source = PlaylistSource.AUTOMATIC;

    // Metadata.
    public String title;
    public String description;
    public String category;
    public String author;
    public String imageUrl;
    public String version;
    public String link;

    // The parallel arrays the tracks were built from.
    public String[] files;
    public String[] titles;
    public String[] descriptions;
    public String[] trackTypes;

    public String basePath;
    public String fileSuffix;
    public String titlePrefix;
    public String defaultTrackType;

    // Index of the current track, -1 for none.
    public int currentIndex = -1;
    // Playback position in the current track, in milliseconds.
    public int position;

    /**
     * The tracks in play order; only PlaylistExpander.build and PlaylistLoader.getPlaylist fill
     * it, and only shuffle reorders it.
     */
    private final List<AudioItem> items = new ArrayList<>();

    /**
     * Does nothing; called before a playlist is handed to AudioService.
     */
    public static void sync() {
    }

    /**
     * True if any track type is "podcast", i.e. the playlist must be expanded over the network.
     * @param context context, e.g., this.
     * @param typesArrayRes id of the track types array.
     * @param filesArrayRes id of the track files array.
     */
    public static boolean isExpandable(Context context, int typesArrayRes, int filesArrayRes) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(typesArrayRes);
        String[] files = res.getStringArray(filesArrayRes);
        // The loop stops at the shorter array, so a type with no matching file is ignored; a
        // missing or empty type goes to fromString as is, without the defaultTrackType fallback
        // that createItem applies.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.Type.fromString(types[i]) == AudioItem.Type.PODCAST) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    /**
     * @return the item at index, or null if index is not valid.
     */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public boolean isCurrentIndex(int index) {
        // The validity check means -1 is never reported as current, even when currentIndex is -1.
        return index == currentIndex && isValidIndex(index);
    }

    /**
     * Same logical playlist, i.e. the same id.
     */
    public boolean isSamePlaylist(Playlist other) {
        // Two playlists with null ids are never the same playlist.
        return other != null && id != null && id.equals(other.id);
    }

    /**
     * Same instance.
     */
    public boolean matches(Object other) {
        return this == other;
    }

    /**
     * Same tracks in the same order.
     */
    public boolean hasSameOrder(Playlist other) {
        // Sizes are compared first so the loop can index other.items without going out of range.
        if (other == null || other.size() != size()) return false;
        for (int i = 0; i < items.size(); i++) {
            if (!AudioItem.areSame(items.get(i), other.items.get(i))) return false;
        }
        return true;
    }

    /**
     * Puts the tracks in random order; the current track stays current.
     */
    public void shuffle() {
        // The current item is taken before shuffling and looked up afterwards so currentIndex
        // follows it; with no valid current track currentIndex is left as it was, e.g. -1 stays
        // -1.
        AudioItem current = getCurrentItem();
        Collections.shuffle(items);
        if (current != null) {
            currentIndex = items.indexOf(current);
        }
    }

    /**
     * Moves to the previous track; before the first track it goes to the last one when repeating
     * all tracks, otherwise it stays on the first.
     */
    public void previous() {
        if (items.isEmpty()) {
            currentIndex = -1;
        } else if (currentIndex > 0 && currentIndex <= items.size()) {
            currentIndex--;
        } else {
            // Reached when currentIndex is 0, negative or beyond size: with 5 tracks and
            // ALL_TRACKS it becomes 4, otherwise 0.
            currentIndex = (repeatMode == RepeatMode.ALL_TRACKS) ? items.size() - 1 : 0;
        }
    }

    /**
     * Moves to the next track. A track that ended is repeated with ONE_TRACK. After the last track
     * it goes back to the first when repeating all tracks or when the user asked, otherwise there
     * is no current track.
     */
    public void next(TrackAdvance advance) {
        if (items.isEmpty()) {
            currentIndex = -1;
            return;
        }
        // Only an automatic advance repeats a single track; a manual skip under ONE_TRACK still
        // moves on.
        if (advance == TrackAdvance.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return;
        }
        int index = currentIndex + 1;
        // With 3 tracks and currentIndex 2, index 3 becomes 0 under ALL_TRACKS or a manual
        // advance, and -1 for an automatic advance with repeat OFF; a currentIndex of -1 gives
        // index 0, the first track.
        if (index < 0 || index >= items.size()) {
            index = (repeatMode == RepeatMode.ALL_TRACKS || advance == TrackAdvance.MANUAL) ? 0 : -1;
        }
        currentIndex = index;
    }

    /**
     * @return index of this very item, or -1.
     */
    public int indexOf(AudioItem item) {
        return items.indexOf(item);
    }

    /**
     * @return index of the first item with this url, or -1.
     */
    public int indexOfUrl(String url) {
        // A null url matches nothing and gives -1.
        if (url != null) {
            for (int i = 0; i < items.size(); i++) {
                if (url.equals(items.get(i).url)) return i;
            }
        }
        return -1;
    }

    /**
     * @return the url of item index (its key in the audio cache), or null.
     */
    public String getTrackKey(int index) {
        AudioItem item = getItem(index);
        return (item != null) ? item.url : null;
    }

    /**
     * Builds playlists from the four parallel track arrays. Podcast entries are replaced by the
     * episodes of their RSS feed when expanding.
     */
    public static class PlaylistExpander {

        public String id;
        public String name;
        public PlaylistSource source = PlaylistSource.AUTOMATIC;
        public PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String title;
        public String description;
        public String category;
        public String author;
        public String imageUrl;
        public String version;
        public String link;
        /**
         * Entry i of titles, descriptions and trackTypes belongs to files[i]; those arrays can be
         * shorter or longer than files, which createItem allows for.
         */
        public String[] files;
        public String[] titles;
        public String[] descriptions;
        public String[] trackTypes;
        public String basePath;
        public String fileSuffix;
        public String titlePrefix;
        public String defaultTrackType;
        /**
         * Copied into the built playlist only when it is a valid index there.
         */
        public int currentIndex = -1;
        public int position;

        /**
         * Rebuilt from all the arrays by fromResources and expand; build copies it.
         */
        private final List<AudioItem> items = new ArrayList<>();
        // Set from the main thread, polled by expand on the worker thread.
        private volatile boolean cancelled;
        private volatile boolean running;
        /**
         * Stays true once expand has returned, so isPending is false from then on.
         */
        private volatile boolean finished;
        // A feed could not be read, so the expanded playlist would be incomplete.
        private volatile boolean failed;

        public PlaylistExpander(Context context) {
            // The id is the runtime class name of the context given, so a null context gives a
            // null id; the name is always null here.
            this(context != null ? context.getClass().getName() : null, null);
        }

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * Adds the tracks of the four arrays, without downloading: podcast entries are left out.
         * @return this.
         */
        public PlaylistExpander fromResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources res = context.getResources();
            addArrays(res.getStringArray(filesRes), res.getStringArray(titlesRes),
                    res.getStringArray(descriptionsRes), res.getStringArray(typesRes));
            // The arrays were appended to any the expander already held, but the list is rebuilt
            // from all of them, so a second call gives the earlier tracks plus the new ones; no
            // network code runs and failed is never set.
            items.clear();
            for (int i = 0; i < files.length; i++) {
                AudioItem item = createItem(i);
                // Podcast entries stay in the arrays, and so in the built playlist's files, but
                // get no track.
                if (item.type != AudioItem.Type.PODCAST) items.add(item);
            }
            return this;
        }

        /**
         * Adds the tracks of the four arrays to the expander's arrays and builds the track list,
         * replacing each podcast entry by one url track per feed item with an enclosure. Runs on
         * a worker thread; cancel() stops it between feeds and feed items.
         * @return this.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // running is set before any work so a poller sees the job as started; the finally
            // block clears it and sets finished even on cancel or an unchecked exception.
            running = true;
            try {
                addArrays(files, titles, descriptions, trackTypes);
                items.clear();
                // Cancellation is checked before each entry; a cancelled expansion keeps the
                // tracks added so far, and build still returns them unless a feed failed.
                for (int i = 0; i < this.files.length && !cancelled; i++) {
                    AudioItem item = createItem(i);
                    if (item.type == AudioItem.Type.PODCAST) {
                        try {
                            // readFeed appends the episodes to items directly, so they take the
                            // podcast entry's place in the order.
                            readFeed(item.url);
                        } catch (IOException | XmlPullParserException e) {
                            e.printStackTrace();
                            // One unreadable feed does not stop the loop: later entries are still
                            // read, but build will return null.
                            failed = true;
                        }
                    } else {
                        items.add(item);
                    }
                }
            } finally {
                running = false;
                finished = true;
            }
            return this;
        }

        /**
         * @return a new playlist with this expander's settings and tracks, or null when a feed
         * could not be read while expanding.
         */
        public Playlist build() {
            // failed is never cleared, so after one feed failure this expander can no longer build
            // a playlist.
            if (failed) return null;
            Playlist pl = new Playlist();
            pl.id = id;
            pl.name = name;
            pl.folder = name;
            pl.source = source;
            pl.playlistMode = playlistMode;
            pl.repeatMode = repeatMode;
            pl.title = title;
            pl.description = description;
            pl.category = category;
            pl.author = author;
            pl.imageUrl = imageUrl;
            pl.version = version;
            pl.link = link;
            // The arrays are shared, not copied; a later addArrays gives the expander new arrays,
            // so the built playlist keeps the ones it got.
            pl.files = files;
            pl.titles = titles;
            pl.descriptions = descriptions;
            pl.trackTypes = trackTypes;
            pl.basePath = basePath;
            pl.fileSuffix = fileSuffix;
            pl.titlePrefix = titlePrefix;
            pl.defaultTrackType = defaultTrackType;
            // The list is copied, but the AudioItem objects are shared with the expander.
            pl.items.addAll(items);
            // An out-of-range currentIndex becomes 0, or -1 with no tracks; e.g. the default -1
            // with 4 tracks starts at track 0.
            pl.currentIndex = pl.isValidIndex(currentIndex) ? currentIndex : (pl.items.isEmpty() ? -1 : 0);
            pl.position = position;
            return pl;
        }

        public void cancel() {
            // Only sets the flag; expand and readFeed notice it at their next check, so a network
            // read already blocked still waits for data or its timeout.
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isRunning() {
            return running;
        }

        public boolean isPending() {
            // True until expand is first called; fromResources does not change it.
            return !running && !finished;
        }

        // Appends the given arrays to the expander's own (null counts as empty).
        private void addArrays(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // count is the current number of files; every other array is cut or padded to it
            // before its new entries go on, keeping entry i of each array with files[i].
            int count = this.files != null ? this.files.length : 0;
            this.files = append(this.files, files, count);
            this.titles = append(this.titles, titles, count);
            this.descriptions = append(this.descriptions, descriptions, count);
            this.trackTypes = append(this.trackTypes, trackTypes, count);
        }

        // head, cut or padded with nulls to headLength, followed by tail.
        private static String[] append(String[] head, String[] tail, int headLength) {
            // Example: a head of length 2 with headLength 4 and a tail of length 3 gives [h0, h1,
            // null, null, t0, t1, t2]; a head of length 6 with headLength 4 loses its last two
            // entries.
            int tailLength = tail != null ? tail.length : 0;
            String[] result = new String[headLength + tailLength];
            if (head != null) System.arraycopy(head, 0, result, 0, Math.min(head.length, headLength));
            if (tail != null) System.arraycopy(tail, 0, result, headLength, tailLength);
            return result;
        }

        private AudioItem createItem(int i) {
            // A null or empty type falls back to defaultTrackType; files[i] is read without a
            // bounds check because every caller loops over files.length.
            String type = (i < trackTypes.length && trackTypes[i] != null && !"".equals(trackTypes[i]))
                    ? trackTypes[i] : defaultTrackType;
            return new AudioItem(files[i], i < titles.length ? titles[i] : null,
                    i < descriptions.length ? descriptions[i] : null, AudioItem.Type.fromString(type));
        }

        // Downloads an RSS feed and adds one url track per <item> that has an <enclosure url=...>.
        private void readFeed(String feedUrl) throws IOException, XmlPullParserException {
            HttpURLConnection connection = (HttpURLConnection) new URL(feedUrl).openConnection();
            // Both timeouts are 15 seconds, so an unresponsive host fails this feed instead of
            // stalling the worker indefinitely.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            try {
                // Any status other than 200 is thrown as an IOException, which expand records as a
                // failed feed.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + feedUrl);
                }
                InputStream in = connection.getInputStream();
                XmlPullParser parser = Xml.newPullParser();
                // A null encoding lets the parser work out the encoding from the document itself.
                parser.setInput(in, null);
                AudioItem episode = null;
                // The loop ends at the end of the document or on cancel; episodes completed before
                // a cancel stay in items.
                for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !cancelled; event = parser.next()) {
                    if (event == XmlPullParser.START_TAG) {
                        String tag = parser.getName();
                        // Title, description and enclosure count only between <item> and </item>,
                        // so the channel's own title and description are ignored.
                        if ("item".equals(tag)) {
                            episode = new AudioItem(null, null, null, AudioItem.Type.URL);
                        } else if (episode != null && "title".equals(tag)) {
                            // nextText reads the element's text and moves to its end tag, so the
                            // loop's next() continues after it.
                            episode.title = parser.nextText();
                        } else if (episode != null && "description".equals(tag)) {
                            episode.description = parser.nextText();
                        } else if (episode != null && "enclosure".equals(tag)) {
                            // With several enclosures in one item, the last one's url is kept.
                            episode.url = parser.getAttributeValue(null, "url");
                        }
                    } else if (event == XmlPullParser.END_TAG && "item".equals(parser.getName())) {
                        // An item with no enclosure url, or an empty one, is dropped.
                        if (episode != null && episode.url != null && !"".equals(episode.url)) {
                            items.add(episode);
                        }
                        episode = null;
                    }
                }
            } finally {
                connection.disconnect();
            }
        }
    }

    /**
     * Saves a playlist to, or loads one from, a JSON file in the app's private files, together
     * with the time it was saved.
     */
    public static class PlaylistLoader {

        public enum LoaderState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        // Set to CANCELLED from the main thread to cancel.
        public volatile LoaderState state = LoaderState.PENDING;
        // When the loaded file was saved, in milliseconds since the epoch.
        public long timestamp;

        /**
         * Set only by the one-argument constructor and read only by save; getPlaylist builds a
         * separate Playlist.
         */
        private Playlist playlist;
        /**
         * Set by load once the file text parses; getPlaylist reads it.
         */
        private JSONObject json;

        public PlaylistLoader() {
        }

        /**
         * @param toSave the playlist that save() writes.
         */
        public PlaylistLoader(Playlist toSave) {
            playlist = toSave;
        }

        /**
         * Reads a playlist file.
         * @throws java.io.FileNotFoundException if there is no such file.
         */
        public void load(Context context, String file) throws IOException {
            // A loader cancelled before it started reads nothing.
            if (state == LoaderState.CANCELLED) return;
            state = LoaderState.RUNNING;
            try {
                FileInputStream in = context.openFileInput(file);
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                try {
                    byte[] buffer = new byte[8192];
                    int count;
                    // Cancellation is checked between 8 KB reads, so a cancel stops the copy
                    // before any parsing.
                    while ((count = in.read(buffer)) != -1 && state != LoaderState.CANCELLED) {
                        out.write(buffer, 0, count);
                    }
                } finally {
                    in.close();
                }
                // A cancelled load returns normally with state CANCELLED and json and timestamp
                // left as they were.
                if (state == LoaderState.CANCELLED) return;
                // Decoded as UTF-8, the encoding save writes.
                json = new JSONObject(out.toString("UTF-8"));
                // A file without a timestamp key throws JSONException and so fails as a bad file.
                timestamp = json.getLong("timestamp");
            } catch (IOException e) {
                // A cancel that raced the failure wins, so state reads CANCELLED rather than
                // FAILED; the exception is rethrown either way.
                if (state != LoaderState.CANCELLED) state = LoaderState.FAILED;
                throw e;
            } catch (JSONException e) {
                if (state != LoaderState.CANCELLED) state = LoaderState.FAILED;
                throw new IOException("Bad playlist file " + file, e);
            }
            // Only RUNNING moves to FINISHED, so a cancel set during parsing is not overwritten.
            if (state == LoaderState.RUNNING) state = LoaderState.FINISHED;
        }

        /**
         * @return the playlist read by load(), or null if none was read.
         */
        public Playlist getPlaylist(Context context) throws IOException {
            // Building from the kept json, not in load, lets each call return a fresh Playlist
            // from the same file contents.
            if (json == null) return null;
            try {
                Playlist pl = new Playlist();
                pl.id = getString(json, "id");
                pl.name = getString(json, "name");
                pl.folder = getString(json, "folder");
                // The enum fields, currentIndex, position and items are required: a missing key
                // throws JSONException and an unknown enum name IllegalArgumentException, both
                // rethrown below as IOException.
                pl.source = PlaylistSource.valueOf(json.getString("source"));
                pl.playlistMode = PlaylistMode.valueOf(json.getString("playlistMode"));
                pl.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                pl.playerState = AudioService.PlaybackState.valueOf(json.getString("playerState"));
                pl.title = getString(json, "title");
                pl.description = getString(json, "description");
                pl.category = getString(json, "category");
                pl.author = getString(json, "author");
                pl.imageUrl = getString(json, "imageUrl");
                pl.version = getString(json, "version");
                pl.link = getString(json, "link");
                pl.files = getArray(json, "files");
                pl.titles = getArray(json, "titles");
                pl.descriptions = getArray(json, "descriptions");
                pl.trackTypes = getArray(json, "trackTypes");
                pl.currentIndex = json.getInt("currentIndex");
                pl.position = json.getInt("position");
                JSONArray items = json.getJSONArray("items");
                for (int i = 0; i < items.length(); i++) {
                    JSONObject o = items.getJSONObject(i);
                    AudioItem item = new AudioItem(getString(o, "url"), getString(o, "title"),
                            getString(o, "description"), AudioItem.Type.valueOf(o.getString("type")));
                    item.artist = getString(o, "artist");
                    item.album = getString(o, "album");
                    item.year = getString(o, "year");
                    pl.items.add(item);
                }
                // A stale saved index is clamped as in build: 0 for a non-empty list, -1 for an
                // empty one.
                if (!pl.isValidIndex(pl.currentIndex)) pl.currentIndex = pl.items.isEmpty() ? -1 : 0;
                return pl;
            } catch (JSONException | IllegalArgumentException e) {
                throw new IOException("Bad playlist file", e);
            }
        }

        /**
         * Writes the playlist given to the constructor, with the current time.
         */
        public void save(Context context, String file) throws IOException {
            // save does not check for a cancel; it starts by setting RUNNING whatever the state
            // was.
            state = LoaderState.RUNNING;
            try {
                // The same time is kept in the field and written to the file.
                timestamp = System.currentTimeMillis();
                JSONObject o = new JSONObject();
                o.put("timestamp", timestamp);
                o.put("id", playlist.id);
                o.put("name", playlist.name);
                o.put("folder", playlist.folder);
                o.put("source", playlist.source.name());
                o.put("playlistMode", playlist.playlistMode.name());
                o.put("repeatMode", playlist.repeatMode.name());
                o.put("playerState", playlist.playerState.name());
                o.put("title", playlist.title);
                o.put("description", playlist.description);
                o.put("category", playlist.category);
                o.put("author", playlist.author);
                o.put("imageUrl", playlist.imageUrl);
                o.put("version", playlist.version);
                o.put("link", playlist.link);
                // basePath, fileSuffix, titlePrefix and defaultTrackType are not written, so a
                // loaded playlist has them null.
                o.put("files", toJson(playlist.files));
                o.put("titles", toJson(playlist.titles));
                o.put("descriptions", toJson(playlist.descriptions));
                o.put("trackTypes", toJson(playlist.trackTypes));
                o.put("currentIndex", playlist.currentIndex);
                o.put("position", playlist.position);
                JSONArray items = new JSONArray();
                for (AudioItem item : playlist.items) {
                    JSONObject i = new JSONObject();
                    i.put("url", item.url);
                    i.put("title", item.title);
                    i.put("description", item.description);
                    i.put("artist", item.artist);
                    i.put("album", item.album);
                    i.put("year", item.year);
                    // The enum name is stored so getPlaylist can restore it with valueOf.
                    i.put("type", item.type.name());
                    items.put(i);
                }
                o.put("items", items);
                // MODE_PRIVATE replaces any earlier file of the same name instead of appending to
                // it.
                FileOutputStream out = context.openFileOutput(file, Context.MODE_PRIVATE);
                try {
                    out.write(o.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
            } catch (IOException e) {
                // The state is set to FAILED before the error is rethrown, so a poller sees the
                // failure.
                state = LoaderState.FAILED;
                throw e;
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException("Cannot write playlist file " + file, e);
            }
            state = LoaderState.FINISHED;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        // Null for a missing key (JSONObject.put drops null values).
        private static String getString(JSONObject o, String key) throws JSONException {
            return o.isNull(key) ? null : o.getString(key);
        }

        private static String[] getArray(JSONObject o, String key) throws JSONException {
            // A missing key or JSON null gives null, matching a null array, which toJson turns
            // into null and put then drops.
            if (o.isNull(key)) return null;
            JSONArray a = o.getJSONArray(key);
            String[] result = new String[a.length()];
            for (int i = 0; i < a.length(); i++) {
                // JSON null entries come back as null, so each index keeps its place next to the
                // other arrays.
                result[i] = a.isNull(i) ? null : a.getString(i);
            }
            return result;
        }

        private static JSONArray toJson(String[] array) {
            if (array == null) return null;
            JSONArray a = new JSONArray();
            for (String s : array) {
                // Null entries are written as JSONObject.NULL so the array keeps its length and
                // each entry its index.
                a.put(s != null ? s : JSONObject.NULL);
            }
            return a;
        }
    }
}
