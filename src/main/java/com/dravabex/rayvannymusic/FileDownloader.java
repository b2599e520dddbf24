/*
 * An IntentService that downloads one file per queued intent on its worker thread. It reports each
 * stage as a local broadcast: DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or ERROR. Each
 * broadcast carries the caller's extras plus the source URI. onCreate must run first, because
 * every broadcast uses broadcastManager. Cancel intents are acted on in onStartCommand on the main
 * thread. There they set the volatile cancelled flag and the current DownloadCallback's flag, and
 * the worker checks those flags in onProgress and after the download.
 */
package com.dravabex.rayvannymusic;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService
{
	/**
	 * One listener per download. It keeps the total size given by setTotalBytes and a cancel flag
	 * that the service sets from outside.
	 */
	private final class DownloadCallback implements Downloader.DownloadListener
	{
		boolean cancelled;
		private String fromUri;
		private long totalBytes;

		private Intent callerIntent;

		DownloadCallback(String _fromUri, Intent _callerIntent)
		{
			fromUri = _fromUri;
			callerIntent = _callerIntent;
		}

		@Override
		public final int getBufferSize()
		{
			// Example: a 100 MB file gives a 5 MB buffer, while a 10 MB file gives 0.5 MB and is
			// raised to 2 MB. Before setTotalBytes is called the total is 0, so the size is 2 MB.
			int size = (int) (0.05 * totalBytes);
			return Math.max(size, 2 * 1024 * 1024); // 5% of the total file size, but at least 2 MB
		}

		@Override
		public final boolean onProgress(long progressBytes)
		{
			// Once cancelled, no more progress broadcasts are sent; the flag is returned either
			// way.
			if (cancelled) return cancelled;

			broadcastProgress(fromUri, progressBytes, totalBytes, callerIntent);
			return cancelled;
		}

		@Override
		public final void setTotalBytes(long total)
		{
			totalBytes = total;
		}
	}

	private void broadcastCancelled(String fromUri, Intent callerIntent)
	{
		final Intent intent = new Intent();
		intent.setAction(ACTION_CANCELLED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The caller's extras are copied first, so the EXTRA_FROM_URI put next replaces any value
		// the caller supplied.
		if (callerIntent != null) intent.putExtras(callerIntent);
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastError(String fromUri, String errorMessage, Intent callerIntent)
	{
		final Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (callerIntent != null) intent.putExtras(callerIntent);
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
		broadcastManager.sendBroadcast(intent);
	}

	private final void broadcastProgress(String fromUri, long progressBytes, long totalBytes, Intent callerIntent)
	{
		final Intent intent = new Intent();
		intent.setAction(ACTION_PROGRESS);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (callerIntent != null) intent.putExtras(callerIntent);
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
		intent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
		broadcastManager.sendBroadcast(intent);
	}

	private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent callerIntent)
	{
		// With a null URI or path it returns null and broadcasts nothing.
		if (fromUri == null || toPath == null) return null;

		File file = new File(toPath);
		if (file.isDirectory())
		{
			// A directory target gets a file name guessed from the URI, and the file is created
			// inside that directory.
			String filename = URLUtil.guessFileName(fromUri, null, null);
			if (filename == null) throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
			file = new File(file, filename);
		}

		// Download unless the file exists and must not be overwritten
		if (overwrite || !file.exists())
		{
			// Lock wifi, if available
			WifiManager wm = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			WifiManager.WifiLock lock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, TAG);
			if (lock != null)
			{
				// Not reference counted, so a single release frees the lock however often it was
				// acquired. An acquire failure is only printed, and the download goes on without
				// the lock.
				lock.setReferenceCounted(false);
				try
				{
					lock.acquire();
				}
				catch (UnsupportedOperationException ex)
				{
					ex.printStackTrace();
				}
			}
			try
			{
				String toPathString = file.getAbsolutePath();
				// Send an intent to notify that we're starting
				final Intent intent = new Intent();
				intent.setAction(ACTION_DOWNLOADING);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				if (callerIntent != null) intent.putExtras(callerIntent);
				intent.putExtra(EXTRA_FROM_URI, fromUri);
				intent.putExtra(EXTRA_TO_PATH, toPathString);
				broadcastManager.sendBroadcast(intent);

				// Stored in a field so that onStartCommand and onDestroy can flag the download in
				// progress as cancelled.
				downloadCallback = new DownloadCallback(fromUri, new Intent(callerIntent));
				Downloader.download(fromUri, file, acceptHeader, unacceptableMimeTypes, downloadCallback);
			}
			catch (IOException ex)
			{
				ex.printStackTrace();
				// Returns null after the ERROR broadcast, so onHandleIntent sends DOWNLOADED only
				// if no IOException occurred.
				broadcastError(fromUri, ex.getMessage(), callerIntent);
				return null;
			}
			finally
			{
				// Runs on success, on IOException and on any other exception, so the lock is not
				// left held past the download.
				if (lock != null && lock.isHeld())
				{
					lock.release();
				}
			}
		}
		return file;
	}

	DownloadCallback downloadCallback;

	/**
	 * Volatile because onStartCommand and onDestroy write it on the main thread while
	 * onHandleIntent reads it on the worker thread.
	 */
	private volatile boolean cancelled;
	/**
	 * timestamp and fromUri describe the download in progress; onHandleIntent sets them and
	 * onStartCommand reads them to decide whether a cancel request applies.
	 */
	private volatile long timestamp;
	private volatile String fromUri;
	LocalBroadcastManager broadcastManager;

	final static String ACTION_CANCEL = "com.dravabex.rayvannymusic.FileDownloader.action.CANCEL";
	final static String ACTION_CANCELLED = "com.dravabex.rayvannymusic.FileDownloader.broadcast.CANCELLED";
	final static String ACTION_DOWNLOADING = "com.dravabex.rayvannymusic.FileDownloader.broadcast.DOWNLOADING";
	final static String ACTION_DOWNLOADED = "com.dravabex.rayvannymusic.FileDownloader.broadcast.DOWNLOADED";
	final static String ACTION_ERROR = "com.dravabex.rayvannymusic.FileDownloader.broadcast.ERROR";
	final static String ACTION_PROGRESS = "com.dravabex.rayvannymusic.FileDownloader.broadcast.PROGRESS";

	final static String EXTRA_ACCEPT_HEADER = "com.dravabex.rayvannymusic.extra.ACCEPT_HEADER";
	final static String EXTRA_ERROR_MESSAGE = "com.dravabex.rayvannymusic.extra.ERROR_MESSAGE";
	static final String EXTRA_FROM_URI = "com.dravabex.rayvannymusic.extra.FROM_URI";
	final static String EXTRA_OVERWRITE = "com.dravabex.rayvannymusic.extra.OVERWRITE";
	final static String EXTRA_PROGRESS_BYTES = "com.dravabex.rayvannymusic.extra.PROGRESS_BYTES";
	final static String EXTRA_TIMESTAMP = "com.dravabex.rayvannymusic.extra.TIMESTAMP";
	final static String EXTRA_TO_PATH = "com.dravabex.rayvannymusic.extra.TO_PATH";
	final static String EXTRA_TOTAL_BYTES = "com.dravabex.rayvannymusic.extra.TOTAL_BYTES";
	final static String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.dravabex.rayvannymusic.extra.UNACCEPTABLE_MIME_TYPES";

	private final static String TAG = "Andromo-FileDownloader";

	public FileDownloader()
	{
		super("FileDownloader");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		cancelled = true;
		if (downloadCallback != null) downloadCallback.cancelled = true;
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		// onStartCommand has handled a cancel request; it is no download.
		if (ACTION_CANCEL.equals(intent.getAction())) return;
		fromUri = intent.getStringExtra(EXTRA_FROM_URI);
		timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
		String toPath = intent.getStringExtra(EXTRA_TO_PATH);
		String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
		ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
		// Overwriting is the default when the extra is absent.
		boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

		if (fromUri != null && toPath != null)
		{
			File file = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
			// Cancellation is checked first, so a cancelled download is reported as CANCELLED even
			// when a file was returned.
			if (cancelled)
				broadcastCancelled(fromUri, intent);
			else if (file != null) broadcastDownloaded(fromUri, file.getAbsolutePath(), intent);
		}
		else
			broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		if (intent != null)
		{
			String action = intent.getAction();
			if (action != null && action.equals(ACTION_CANCEL)) 
			{
				String extraFromUri = intent.getStringExtra(EXTRA_FROM_URI);
				long extraTimestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
				boolean match = true;
				// A cancel is rejected only when both timestamps are set and the request is older.
				// Example: current 2000, request 1500 gives no match; a request of 0 always
				// matches.
				if (extraTimestamp != 0 && timestamp != 0 && (extraTimestamp < timestamp)) match = false;
				// A null URI cancels whatever is running, and an empty one never matches. Any
				// other URI must equal the current fromUri and pass the timestamp check.
				if (extraFromUri == null || (extraFromUri.length() > 0 && extraFromUri.equals(fromUri) && match))
				{
					cancelled = true;
					if (downloadCallback != null) downloadCallback.cancelled = true;
					broadcastCancelled(fromUri, intent);
					stopSelf();
				}
			}
		}
		// The cancel intent is still passed on here, so it is queued like any other intent.
		return super.onStartCommand(intent, flags, startId);
	}
	private void broadcastDownloaded(String fromUri, String toPath, Intent callerIntent) {
		final Intent intent = new Intent();
		intent.setAction(ACTION_DOWNLOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (callerIntent != null) intent.putExtras(callerIntent);
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_TO_PATH, toPath);
		broadcastManager.sendBroadcast(intent);
	}
}
