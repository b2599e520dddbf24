/*
 * Tests the context-menu entries of the screen on dashboard tile 1 that make a track the ringtone,
 * notification sound or alarm. A MediaProvider registered under the MediaStore authority serves as
 * the media store: it keeps inserted rows in memory and opens their DATA files, so defaultOf can
 * turn RingtoneManager's default URI back into a row. The tests switch the write-settings app op
 * and the storage permission to cover the fully granted path, the dialog and system requests with
 * their answers, and the refusal of live streams.
 */
package com.dravabex.rayvannymusic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.MenuItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Map;
import java.util.TreeMap;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {

	/** The host's media store: keeps the inserted rows and serves their files. */
	public static class MediaProvider extends ContentProvider {
		/**
		 * Rows are keyed by the id returned from insert; each insert stores a copy of the values,
		 * so later changes by the caller do not reach the stored row.
		 */
		final Map<Long, ContentValues> rows = new TreeMap<>();
		/**
		 * Ids start at 1 and only grow, so an id is never reused after a delete.
		 */
		private long nextId = 1;

		@Override public boolean onCreate() { return true; }

		@Override public Uri insert(Uri uri, ContentValues values) {
			rows.put(nextId, new ContentValues(values));
			return ContentUris.withAppendedId(uri, nextId++);
		}

		/**
		 * Ignores the uri and the selection and removes every row whose DATA equals the first
		 * argument, which is how a second ringtone for the same file path replaces its row.
		 */
		@Override public int delete(Uri uri, String selection, String[] args) {
			int count = 0;
			// The keys are copied first, so rows can be removed while the loop still runs.
			for (Long id : rows.keySet().toArray(new Long[0])) {
				if (args[0].equals(rows.get(id).getAsString(MediaStore.MediaColumns.DATA))) {
					rows.remove(id);
					count++;
				}
			}
			return count;
		}

		@Override public String getType(Uri uri) {
			// An id with no row gives a null type rather than an error.
			ContentValues row = rows.get(ContentUris.parseId(uri));
			return row == null ? null : row.getAsString(MediaStore.MediaColumns.MIME_TYPE);
		}

		@Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
			ContentValues row = rows.get(ContentUris.parseId(uri));
			// An id with no row gives FileNotFoundException, the failure openFile declares.
			if (row == null) throw new FileNotFoundException(uri.toString());
			return ParcelFileDescriptor.open(new File(row.getAsString(MediaStore.MediaColumns.DATA)), ParcelFileDescriptor.MODE_READ_ONLY);
		}

		@Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) { return null; }

		@Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	private MediaProvider media;

	@Before
	public void hostMedia() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Mounted external storage is set before the provider is registered, since the copies go
		// to the public directories the tests later check.
		media = Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
	}

	/** Settings.System.canWrite answers from the write-settings app op. */
	private static void canWriteSettings(boolean allowed) {
		Application app = RuntimeEnvironment.getApplication();
		// A refusal uses MODE_ERRORED; MODE_ALLOWED is the only mode that grants.
		shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
				Process.myUid(), app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
	}

	/** The user's answer to the storage request, delivered as the system delivers it. */
	private static void answer(ShadowActivity screen, Intent ask, int result) {
		// The answer is a RESULT_OK result for the permission request, with the granted or denied
		// code in the results extra beside the permission name.
		screen.receiveResult(ask, Activity.RESULT_OK, new Intent()
				.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE})
				.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] {result}));
		ScreenRun.settle();
	}

	private static MenuItem menuItem(int group, int row) {
		// The group id selects the type and the item id the row: groups 1 to 3 are ringtone,
		// notification and alarm, as the entries table below pairs them.
		RoboMenuItem item = new RoboMenuItem(row);
		item.setGroupId(group);
		return item;
	}

	/** The media store row that is now the default of type, with its flags and file. */
	private ContentValues defaultOf(int type) {
		// A null default URI gives null; otherwise the URI's id finds the row in the provider.
		Uri uri = RingtoneManager.getActualDefaultRingtoneUri(RuntimeEnvironment.getApplication(), type);
		return uri == null ? null : media.rows.get(ContentUris.parseId(uri));
	}

	@Test
	public void eachMenuEntryMakesTheTrackTheDefaultOfItsType() throws Exception {
		canWriteSettings(true);
		shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		ScreenRun run = ScreenRun.openFromDashboard(1);
		// Each entry holds the menu group, the RingtoneManager type, the public directory for the
		// copy, and the flag column that must be true.
		Object[][] entries = {
				{1, RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES, MediaStore.Audio.AudioColumns.IS_RINGTONE},
				{2, RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS, MediaStore.Audio.AudioColumns.IS_NOTIFICATION},
				{3, RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS, MediaStore.Audio.AudioColumns.IS_ALARM}};
		for (Object[] entry : entries) {
			assertTrue(run.screen.onContextItemSelected(menuItem((Integer) entry[0], 1)));
			ScreenRun.settle();
			ContentValues row = defaultOf((Integer) entry[1]);
			File copy = new File(Environment.getExternalStoragePublicDirectory((String) entry[2]), "track2.wav");
			assertEquals(copy.getAbsolutePath(), row.getAsString(MediaStore.MediaColumns.DATA));
			// The copy's length must equal the fixed size checked here, so a partial copy fails.
			assertEquals(8044, copy.length());
			assertEquals("Track 2", row.getAsString(MediaStore.MediaColumns.TITLE));
			assertEquals(Boolean.TRUE, row.getAsBoolean((String) entry[3]));
			assertEquals(Boolean.FALSE, row.getAsBoolean(MediaStore.Audio.AudioColumns.IS_MUSIC));
		}
		// Each type kept its own row; setting the ringtone again replaces its earlier row.
		assertEquals(3, media.rows.size());
		// Setting the ringtone again leaves the count at 3, so the earlier ringtone row for that
		// file path was removed before the new insert.
		run.screen.onContextItemSelected(menuItem(1, 1));
		ScreenRun.settle();
		assertEquals(3, media.rows.size());
		assertEquals(Boolean.TRUE, defaultOf(RingtoneManager.TYPE_RINGTONE).getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE));
	}

	@Test
	public void withoutPermissionsTheScreenAsksAndGoesOnAfterTheGrant() throws Exception {
		ScreenRun run = ScreenRun.openFromDashboard(1);
		ShadowActivity screen = shadowOf(run.screen);
		// Settings are refused only after the screen is open, so the next context-menu selection
		// meets the missing permission.
		canWriteSettings(false);

		// Write settings first: a dialog, then the system screen for result 50.
		run.screen.onContextItemSelected(menuItem(3, 0));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Only after the dialog's positive button is the system write-settings screen started.
		ScreenRun.settle();
		Intent settings = screen.getNextStartedActivity();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
		// The intent's data names the screen's own package, so the system screen opens for this
		// app.
		assertEquals("package:" + run.screen.getPackageName(), settings.getDataString());
		canWriteSettings(true);
		// The app op is granted before the result arrives, so the screen's check after the result
		// passes and it goes on to storage.
		screen.receiveResult(settings, Activity.RESULT_OK, null);

		// Then storage, asked with the alarm's request code; a denial sets nothing.
		Intent ask = screen.getNextStartedActivity();
		ShadowActivity.PermissionsRequest asked = screen.getLastRequestedPermission();
		assertEquals(3, asked.requestCode);
		assertArrayEquals(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, asked.requestedPermissions);
		answer(screen, ask, PackageManager.PERMISSION_DENIED);
		// A denial leaves the alarm default unset.
		assertNull(defaultOf(RingtoneManager.TYPE_ALARM));

		// Asked again, now with a word on why first; the grant completes the job for that row.
		shadowOf(run.screen.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
		// With the rationale flag set, selecting the entry starts nothing until the dialog's
		// positive button is pressed.
		run.screen.onContextItemSelected(menuItem(3, 0));
		assertNull(screen.getNextStartedActivity());
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ScreenRun.settle();
		ask = screen.getNextStartedActivity();
		assertEquals(3, screen.getLastRequestedPermission().requestCode);
		shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		answer(screen, ask, PackageManager.PERMISSION_GRANTED);
		// The grant completes the alarm job for row 0, track1.wav, while the ringtone default
		// stays unset.
		assertEquals(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS), "track1.wav").getAbsolutePath(),
				defaultOf(RingtoneManager.TYPE_ALARM).getAsString(MediaStore.MediaColumns.DATA));
		assertNull(defaultOf(RingtoneManager.TYPE_RINGTONE));
	}

	@Test
	public void aLiveStreamIsRefused() throws Exception {
		canWriteSettings(true);
		shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		ScreenRun run = ScreenRun.openFromDashboard(1);
		// The screen's playlist field is read through reflection so that row 0 can be turned into
		// a STREAM item before it is selected.
		Playlist playlist = ReflectionHelpers.getField(run.screen, "playlist");
		playlist.getItem(0).type = AudioItem.Type.STREAM;
		run.screen.onContextItemSelected(menuItem(2, 0));
		ScreenRun.settle();
		// The refusal text is the format string filled with the notification sound's name, and the
		// provider receives no row.
		assertEquals(run.screen.getString(R.string.unable_to_set_live_stream, run.screen.getString(R.string.notification_sound)),
				ShadowToast.getTextOfLatestToast());
		assertNull(defaultOf(RingtoneManager.TYPE_NOTIFICATION));
		assertTrue(media.rows.isEmpty());
	}
}
