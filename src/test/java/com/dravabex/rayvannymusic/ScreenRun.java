/*
 * Drives one app screen inside a Robolectric test. It installs fake media info, hosts the app's
 * services in this process, and opens an activity either from a dashboard tile or from an intent.
 * It then alternately drains the main looper and the queue of started services until neither has
 * work left. The static service map is shared by every ScreenRun and reset only by hostServices,
 * so giveMedia and hostServices must run before open (openFromDashboard does both). Any action
 * that posts work or starts a service needs a settle before its effects can be asserted.
 */
package com.dravabex.rayvannymusic;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Test helper: opens a screen the way the app does (a tap on its dashboard tile), runs the
 * services the screen starts or binds in this process, and gives every track 10 s of media.
 */
final class ScreenRun {

	/**
	 * Duration in ms that giveMedia reports for every data source, so the positions tests use,
	 * such as 3000 or 6000, fall inside each track.
	 */
	static final int TRACK_MILLIS = 10000;

	final Activity screen;
	final ActivityController<? extends Activity> controller;
	/**
	 * One instance per service class, used both by the binders registered in hostServices and by
	 * the started intents in runStartedServices. Only hostServices clears it, so within a test
	 * every screen and call reaches the same service objects.
	 */
	private static final Map<Class<?>, Service> services = new HashMap<>();

	private ScreenRun(ActivityController<? extends Activity> controller) {
		this.controller = controller;
		this.screen = controller.get();
	}

	/**
	 * Runs the app's services in this process as the system would: the bound ones answer binds
	 * with their own binder, and settle() hands each started intent to its service (an
	 * IntentService's work runs at once). AsyncTasks run when executed; their results are posted.
	 */
	static void hostServices() {
		// Emptied first so that service() below builds fresh instances, and the binders registered
		// next belong to them.
		services.clear();
		// Services of earlier tests in this JVM stay registered with the process-wide broadcast
		// manager and cache registry; each run starts with neither.
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
		AudioCacheService.registerCacheMap("audio_cache.dat", null);
		// The background work of each AsyncTask now runs on the calling thread during execute(),
		// while its result still goes through the main looper that settle drains.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		ShadowApplication app = shadowOf((Application) RuntimeEnvironment.getApplication());
		Service player = service(AudioService.class);
		// The player's binder is registered for three intents that differ only in action (none,
		// START, PLAY), so a bind with any of these actions gets the same cached instance.
		for (String action : new String[] {null, "com.dravabex.rayvannymusic.audio.action.START", "com.dravabex.rayvannymusic.audio.action.PLAY"}) {
			Intent bind = new Intent(action, null, player, AudioService.class);
			app.setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName(player, AudioService.class), player.onBind(bind));
		}
		// The cache service is registered only for an action-less intent, and runStartedServices
		// uses that same shape to pass over these binds.
		Service cache = service(AudioCacheService.class);
		Intent bind = new Intent(cache, AudioCacheService.class);
		app.setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName(cache, AudioCacheService.class), cache.onBind(bind));
	}

	/**
	 * Builds and creates a service the first time its class is asked for, then caches it. The
	 * controller only calls create(), so the service receives no start command until
	 * runStartedServices hands it one.
	 */
	static Service service(Class<? extends Service> type) {
		Service service = services.get(type);
		if (service == null) {
			service = Robolectric.buildService(type).create().get();
			services.put(type, service);
		}
		return service;
	}

	/** Hands the started service intents to their services; true if there were any. */
	static boolean runStartedServices() {
		ShadowApplication app = shadowOf((Application) RuntimeEnvironment.getApplication());
		boolean any = false;
		// The loop ends when the shadow's queue of started intents is empty. The update sets any
		// to true after every dequeued intent, including a skipped bind, so settle takes one more
		// looper pass even then.
		for (Intent intent; (intent = app.getNextStartedService()) != null; any = true) {
			// The host lists binds here too; the cache service is never started without an action.
			if (intent.getAction() == null && intent.getComponent().getClassName().equals(AudioCacheService.class.getName())) continue;
			try {
				// Only explicit intents work here: an intent without a component fails with a
				// NullPointerException.
				Service service = service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class));
				if (service instanceof IntentService) {
					// onHandleIntent is protected, so it is called reflectively and synchronously
					// on this thread; no IntentService worker thread or onStartCommand is
					// involved.
					ReflectionHelpers.callInstanceMethod(IntentService.class, service, "onHandleIntent", ReflectionHelpers.ClassParameter.from(Intent.class, intent));
				} else {
					// Every intent gets flags 0 and start id 1, so a service that compares start
					// ids always sees the same id.
					service.onStartCommand(intent, 0, 1);
				}
			} catch (ClassNotFoundException e) {
				// A component class that is not on the test classpath fails the test instead of
				// being skipped.
				throw new AssertionError(e);
			}
		}
		return any;
	}

	/** Media info for every data source: the host's part of decoding (BUILD.md). */
	static void giveMedia() {
		// Replaces the process-wide provider, so any data source (asset, file or URL) prepares as
		// a TRACK_MILLIS-long track with a preparation delay of 0.
		ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
			@Override
			public ShadowMediaPlayer.MediaInfo get(DataSource source) {
				return new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0);
			}
		});
	}

	/** Taps the dashboard tile at position and starts the activity that tap asks for. */
	static ScreenRun openFromDashboard(int position) throws Exception {
		giveMedia();
		hostServices();
		// setupActivity creates, starts and resumes the dashboard and makes it visible before its
		// grid is read.
		Dashboard_000 dashboard = Robolectric.setupActivity(Dashboard_000.class);
		RecyclerView grid = (RecyclerView) dashboard.findViewById(R.id.recycler);
		// The grid is measured and laid out by hand so that view holders exist. After
		// scrollToPosition the pass is repeated, because the scroll only takes effect on the next
		// layout. Without it, findViewHolderForAdapterPosition gives null for an off-screen tile.
		grid.measure(1080, 1920);
		grid.layout(0, 0, 1080, 1920);
		grid.scrollToPosition(position);
		grid.measure(1080, 1920);
		grid.layout(0, 0, 1080, 1920);
		grid.findViewHolderForAdapterPosition(position).itemView.performClick();
		// The tile's click only queues an intent on the dashboard's shadow; open then builds the
		// activity it names.
		return open(shadowOf(dashboard).getNextStartedActivity());
	}

	/** Starts the screen that intent names; the services must be hosted already. */
	static ScreenRun open(Intent intent) throws Exception {
		// The intent must name an explicit component, since the class to build is read from it.
		Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		// The intent is passed to the controller so that getIntent() in the screen sees its
		// extras, such as AutoPlayTrack.
		ScreenRun run = new ScreenRun(Robolectric.buildActivity(type, intent).setup().visible());
		// Drains work posted during creation, and the services it starts, before the caller
		// asserts anything.
		run.settle();
		return run;
	}

	/** Lets the main looper, the background tasks and the bound services catch up. */
	static void settle() {
		// Idling the looper can start services, and those services can post more work to the
		// looper, so the two alternate until a pass starts no service.
		do {
			shadowOf(Looper.getMainLooper()).idle();
		} while (runStartedServices());
	}

	/** Advances the clock (media positions and timers) by millis. */
	void advance(long millis) {
		// idleFor moves the paused looper's clock forward and runs the tasks due in that window.
		// For example, advancing 3000 ms moves a playing track's position forward by that span.
		shadowOf(Looper.getMainLooper()).idleFor(millis, TimeUnit.MILLISECONDS);
		settle();
	}

	RecyclerView list() {
		return (RecyclerView) screen.findViewById(R.id.recycler);
	}

	/**
	 * Lays out the list before the lookup so that holders exist. Rows are not scrolled to, so a
	 * row below the 1920 px height has no holder and itemView throws.
	 */
	View row(int position) {
		RecyclerView list = list();
		list.measure(1080, 1920);
		list.layout(0, 0, 1080, 1920);
		return list.findViewHolderForAdapterPosition(position).itemView;
	}

	/**
	 * Settles after the click so that player state and view updates caused by the tap are visible
	 * to the next assertion.
	 */
	void click(int viewId) {
		screen.findViewById(viewId).performClick();
		settle();
	}
}
