/*
 * Runs on the IntentService worker thread, one intent at a time. onHandleIntent validates the item
 * and picks a public folder by ringtone type. It copies the source there through openSource and
 * copy, then registers the file with the media store and sets it as the default. fileNameOf and
 * mimeTypeOf derive the file name and MIME type from the item's URL. Every path past a null intent
 * ends in one local broadcast, either RINGTONE_SET or ERROR.
 */
package com.dravabex.rayvannymusic;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Locale;

/**
 * Makes a track the default ringtone, notification sound or alarm sound: the asset or file is
 * copied to the matching shared folder, entered in the media store with the matching flag and set
 * as the default. Broadcasts RINGTONE_SET when done, ERROR otherwise.
 */
public class SetRingtoneService extends IntentService {

    static final String EXTRA_AUDIO_ITEM = "com.dravabex.rayvannymusic.SetRingtoneService.AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER = "com.dravabex.rayvannymusic.SetRingtoneService.AUDIO_FOLDER";
    static final String EXTRA_RINGTONE_TYPE = "com.dravabex.rayvannymusic.SetRingtoneService.RINGTONE_TYPE";

    static final String ACTION_RINGTONE_SET = "com.dravabex.rayvannymusic.SetRingtoneService.RINGTONE_SET";
    static final String ACTION_ERROR = "com.dravabex.rayvannymusic.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent == null)
            return;
        final AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        final String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // A missing type defaults to the ringtone, and the same value later chooses both the
        // folder and the default being changed.
        final int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        try {
            // Checked inside the try, so a bad item is still reported to listeners as ERROR.
            if (item == null || item.url == null || item.url.length() == 0) {
                broadcast(ACTION_ERROR);
                return;
            }
            final String directoryName;
            if (type == RingtoneManager.TYPE_NOTIFICATION) {
                directoryName = Environment.DIRECTORY_NOTIFICATIONS;
            } else if (type == RingtoneManager.TYPE_ALARM) {
                directoryName = Environment.DIRECTORY_ALARMS;
            } else {
                directoryName = Environment.DIRECTORY_RINGTONES;
            }
            final File directory = Environment.getExternalStoragePublicDirectory(directoryName);
            // The mkdirs result is ignored; if the folder cannot be made, opening the output in
            // copy fails and the IOException becomes an ERROR broadcast.
            directory.mkdirs();
            // Two tracks whose URLs end in the same file name share one target, so the later copy
            // overwrites the earlier file.
            final String name = fileNameOf(item.url);
            final File target = new File(directory, name);
            // copy closes the source stream in all cases, so no stream opened by openSource is
            // left open here.
            copy(openSource(item, folder), target);

            final String path = target.getAbsolutePath();
            final ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, path);
            // An empty or missing title falls back to the file name, e.g. "bell.mp3".
            values.put(MediaStore.MediaColumns.TITLE, item.title != null && item.title.length() > 0 ? item.title : name);
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeTypeOf(name));
            // Read after the copy, so the size is that of the finished file.
            values.put(MediaStore.MediaColumns.SIZE, target.length());
            // For the three known types exactly one of these flags is true, and the row is marked
            // as not music.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

            // A row left from an earlier copy to the same path is replaced.
            final Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
            getContentResolver().delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[] { path });
            // A null Uri means the provider did not add the row; this is reported as ERROR without
            // changing any default.
            final Uri uri = getContentResolver().insert(contentUri, values);
            if (uri == null) {
                broadcast(ACTION_ERROR);
                return;
            }
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            broadcast(ACTION_RINGTONE_SET);
        }
        catch (IOException | RuntimeException ex) {
            // RuntimeException is caught too, so failures from the content resolver or
            // RingtoneManager also end in an ERROR broadcast.
            ex.printStackTrace();
            broadcast(ACTION_ERROR);
        }
    }

    /**
     * An asset is looked up under the playlist folder, like the player does. Anything else is an
     * absolute file path or a URL.
     */
    private InputStream openSource(final AudioItem item, final String folder) throws IOException {
        // Example: folder "pop" and url "a.mp3" open "pop/a.mp3"; a null or empty folder opens
        // "a.mp3" at the asset root.
        if (item.isAsset()) {
            return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.url : item.url);
        }
        // Absolute paths and content URIs are tried before the URL fallback, because new URL would
        // throw MalformedURLException for a bare path.
        if (item.url.startsWith("/")) {
            return new FileInputStream(item.url);
        }
        if (item.url.startsWith("content:")) {
            // openInputStream may return null; that is turned into an IOException so the caller's
            // single catch handles it.
            final InputStream in = getContentResolver().openInputStream(Uri.parse(item.url));
            if (in == null)
                throw new IOException("Unable to open " + item.url);
            return in;
        }
        return new URL(item.url).openStream();
    }

    /**
     * complete becomes true only after the output closes without error, so a partly written file
     * is deleted and never registered.
     */
    private static void copy(final InputStream in, final File target) throws IOException {
        boolean complete = false;
        OutputStream out = null;
        try {
            out = new FileOutputStream(target);
            final byte[] buffer = new byte[16 * 1024];
            int n;
            // Reads up to 16 KiB per pass until end of stream (-1) and writes only the n bytes
            // read.
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            // Closed inside the try, so a failing close throws and leaves complete false.
            out.close();
            // Set to null so the finally block does not close it a second time.
            out = null;
            complete = true;
        }
        finally {
            // copy owns the source from the call on and closes it whether or not copying
            // succeeded.
            in.close();
            if (out != null) {
                // An error from this second close is dropped, so the exception that caused it
                // keeps propagating.
                try {
                    out.close();
                }
                catch (IOException ex) {
                }
            }
            if (!complete) {
                target.delete();
            }
        }
    }

    /**
     * The last path segment of url, without query or fragment.
     */
    private static String fileNameOf(final String url) {
        String name = url;
        int pos = name.indexOf('?');
        if (pos >= 0)
            name = name.substring(0, pos);
        pos = name.indexOf('#');
        if (pos >= 0)
            name = name.substring(0, pos);
        pos = name.lastIndexOf('/');
        if (pos >= 0)
            name = name.substring(pos + 1);
        return name.length() > 0 ? name : "sound";
    }

    private static String mimeTypeOf(final String name) {
        final int dot = name.lastIndexOf('.');
        if (dot >= 0) {
            final String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(dot + 1).toLowerCase(Locale.US));
            if (mimeType != null)
                return mimeType;
        }
        return "audio/*";
    }

    private void broadcast(final String action) {
        final Intent intent = new Intent(action);
        // Every category on an intent must be listed in a receiver's filter, so listeners have to
        // accept CATEGORY_DEFAULT.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
