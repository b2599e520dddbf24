/*
 * Runs under Robolectric with native graphics on a fixed 360x640 dp xxhdpi screen. It finds the
 * launcher activity by querying the package manager instead of naming a class, then drives it
 * through its lifecycle until visible. The window decor is then laid out at 1080x1920 pixels,
 * which is 360x640 dp at the xxhdpi factor of 3. The console lines and the PNG are its only
 * output, since it asserts nothing.
 */
package com.dravabex.rayvannymusic;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The app's start in its host (README): resolves the manifest's launcher activity, starts it,
 * prints the toolbar title and each visible tile's title, and writes the screen to
 * target/start.png. Not a test of its own (surefire's default pattern leaves it out).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class AppStart {

	@Test
	public void start() throws Exception {
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		// get(0) takes the first launcher match; with none it throws and the run fails.
		ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0).get(0);
		Class<? extends Activity> main = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
		// setup() runs create, start, post-create, resume and post-resume, and visible() attaches
		// the window so that views can be measured and drawn.
		Activity activity = Robolectric.buildActivity(main, launcher).setup().visible().get();
		View screen = activity.getWindow().getDecorView();
		// Measured and laid out by hand so the decor view has its full pixel size before children
		// are read and drawn.
		screen.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
		screen.layout(0, 0, 1080, 1920);
		System.out.println("Title: " + activity.getTitle());
		RecyclerView grid = (RecyclerView) activity.findViewById(R.id.recycler);
		// Only tiles the RecyclerView has laid out are children, so tiles below the 1920-pixel
		// height are not printed.
		for (int i = 0; i < grid.getChildCount(); i++) {
			System.out.println("Tile: " + ((TextView) grid.getChildAt(i).findViewById(R.id.item_title)).getText());
		}
		Bitmap picture = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(picture));
		// The target folder must already exist; try-with-resources closes the file even if
		// compress throws.
		try (FileOutputStream out = new FileOutputStream("target/start.png")) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen: target/start.png");
	}
}
