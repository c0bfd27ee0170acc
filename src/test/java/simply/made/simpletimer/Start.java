/*
 * Starts the app the way a device does at launch and prints the text on its screen. launch()
 * builds a launcher intent limited to this app's package and lets the package manager pick the
 * activity. It turns the result into an explicit intent, sets the activity up under Robolectric
 * and hands its decor view to print. print walks the view tree depth first and writes each visible
 * piece of text.
 */
package simply.made.simpletimer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The start: does what a device does at launch (resolves the manifest's launcher intent and starts
 * that activity, with the device's media known) and prints what the screen shows.
 * Run it with: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void launch() throws Exception {
		// Every data source gets media info with a 1000 ms duration and no preparation delay, so
		// any player the activity prepares has info to report.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		// setPackage keeps resolution to this app's own activities, so only its manifest's
		// launcher entry can match.
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(launcher, 0);
		// setClassName makes the intent explicit, so buildActivity receives the same component the
		// package manager chose.
		Intent intent = launcher.setClassName(info.activityInfo.packageName, info.activityInfo.name);
		// asSubclass fails with a ClassCastException if the resolved class is not an Activity;
		// setup() takes the activity through create, start, resume and visible.
		Activity activity = Robolectric.buildActivity(Class.forName(info.activityInfo.name).asSubclass(Activity.class), intent)
				.setup().get();
		System.out.println("Started " + info.activityInfo.name);
		print(activity.getWindow().getDecorView(), "");
	}

	/**
	 * An invisible or gone view is skipped along with all its children. Indentation grows by two
	 * spaces only under containers that have an id, so layouts without an id add no depth.
	 */
	private static void print(View view, String indent) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(indent + "[" + view.getClass().getSimpleName() + "] " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i), indent + (view.getId() != View.NO_ID ? "  " : ""));
			}
		}
	}
}
