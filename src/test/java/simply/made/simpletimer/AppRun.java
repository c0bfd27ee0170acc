/*
 * Base for the app's tests: each test gets the application, a media info provider so players can
 * prepare, and helpers to launch the main screen, click views, read text, advance the main looper,
 * reach the shadow alarm manager and start the screens an activity asks for. launch records both
 * the controller and the main activity, which click(int) and text(int) then act on, so a test must
 * launch before using those.
 */
package simply.made.simpletimer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Starts the app as a device does (the manifest's launcher intent, with the device's media known)
 * and drives its screens the way a user does.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppRun {
	Application app;
	ActivityController<MainTimerUI> controller;
	MainTimerUI main;

	@Before
	public void knowMedia() {
		app = RuntimeEnvironment.getApplication();
		// Every data source reports 1000 ms of media and no preparation delay, so any ringtone can
		// be prepared and ends after one second of looper time.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
	}

	MainTimerUI launch(Bundle extras) {
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		if (extras != null) {
			intent.putExtras(extras);
		}
		// setup runs create, start and resume, so the screen is live when returned.
		controller = Robolectric.buildActivity(MainTimerUI.class, intent).setup();
		return main = controller.get();
	}

	MainTimerUI launch() {
		return launch(null);
	}

	static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
	}

	void click(int id) {
		click(main, id);
	}

	static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	static String text(Activity activity, int id) {
		// Searches through the decor view, so any view in the activity's window can be found.
		return text(activity.getWindow().getDecorView(), id);
	}

	String text(int id) {
		return text(main, id);
	}

	SharedPreferences prefs() {
		return app.getSharedPreferences("preferences", Context.MODE_PRIVATE);
	}

	/**
	 * Runs main-looper work that falls due within the given time, advancing its clock; idle(0)
	 * runs only what is already due.
	 */
	static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** The list of the dialog showing last. */
	static ListView dialogList() {
		return (ListView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
	}

	/** Taps a row of the dialog showing last. */
	static void pick(int position) {
		dialogList().performItemClick(null, position, position);
	}

	ShadowAlarmManager alarmManager() {
		return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
	}

	/** Starts the activity that the given one asked for last, as the device would. */
	static <T extends Activity> ActivityController<T> follow(Activity from, Class<T> type) {
		ShadowActivity.IntentForResult next = shadowOf(from).getNextStartedActivityForResult();
		// Consumes and drops every earlier started-for-result intent of another class, so a later
		// call sees only intents after the one returned.
		while (!next.intent.getComponent().getClassName().equals(type.getName())) {
			next = shadowOf(from).getNextStartedActivityForResult();
		}
		return Robolectric.buildActivity(type, next.intent).setup();
	}
}
