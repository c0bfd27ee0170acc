/*
 * Checks the main screen: its tabs and pages, the startup extra and back key that move the task
 * behind others, the light theme applied on return from settings and reaching alarm settings and
 * list rows, the pager adapter, and what destroying the activity stops. Colours are read from the
 * views' drawables and text colours. The settings screen's result is delivered by hand, so its
 * effect shows only after receiveResult.
 */
package simply.made.simpletimer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class MainScreenTest extends AppRun {
	/**
	 * Text colour of the selected tab and of some light-theme text; unselected tabs are light
	 * grey.
	 */
	private static final int HOLO_BLUE = 0xFF33B5E5;

	private int visibility(int id) {
		return main.findViewById(id).getVisibility();
	}

	private int background(int id) {
		// The cast fails unless the view's background is a plain colour drawable.
		return ((ColorDrawable) main.findViewById(id).getBackground()).getColor();
	}

	private int textColor(int id) {
		return ((TextView) main.findViewById(id)).getCurrentTextColor();
	}

	@Test
	public void launchShowsTabsAndTheTimerPage() {
		launch();
		assertEquals("Timer", text(R.id.timer_tab_text));
		assertEquals("Stopwatch", text(R.id.stopwatch_tab_text));
		assertEquals("Alarms", text(R.id.alarm_tab_text));
		assertEquals("--:--:--", text(R.id.timer));
		assertEquals("7", text(R.id.seven));
		// Only the timer page is shown at launch.
		assertEquals(View.VISIBLE, visibility(R.id.timer_background_layout));
		assertEquals(View.GONE, visibility(R.id.stopwatch_background));
		// A plain launch keeps the task in front.
		assertFalse(shadowOf(main).isTaskMovedToBack());
	}

	@Test
	public void startupExtraMovesTheTaskBack() {
		Bundle extras = new Bundle();
		extras.putBoolean("startup", true);
		launch(extras);
		assertTrue(shadowOf(main).isTaskMovedToBack());
	}

	@Test
	public void tabsShowOnlyTheirPage() {
		launch();
		click(R.id.stopwatch_tab_layout);
		assertEquals(View.VISIBLE, visibility(R.id.stopwatch_background));
		assertEquals(View.GONE, visibility(R.id.timer_background_layout));
		assertEquals(View.GONE, visibility(R.id.alarm_background));
		assertEquals(HOLO_BLUE, textColor(R.id.stopwatch_tab_text));
		assertEquals(Color.LTGRAY, textColor(R.id.timer_tab_text));
		click(R.id.alarm_tab_layout);
		assertEquals(View.VISIBLE, visibility(R.id.alarm_background));
		assertEquals(View.GONE, visibility(R.id.stopwatch_background));
		assertEquals(HOLO_BLUE, textColor(R.id.alarm_tab_text));
		assertEquals(Color.LTGRAY, textColor(R.id.stopwatch_tab_text));
	}

	@Test
	public void menuOpensSettingsAndTheReturnAppliesTheLightTheme() {
		launch();
		// The default dark theme hides the light images and uses a black background.
		assertEquals(View.INVISIBLE, visibility(R.id.light_image_1));
		assertEquals(Color.BLACK, background(R.id.timer_background_layout));
		assertTrue(shadowOf(main).clickMenuItem(R.id.menu_settings));
		ActivityController<Settings> settings = follow(main, Settings.class);
		click(settings.get(), R.id.light_mode_layout);
		click(settings.get(), R.id.save);
		assertTrue(settings.get().isFinishing());
		// Result code 0 still makes the main screen apply the saved theme.
		shadowOf(main).receiveResult(shadowOf(main).peekNextStartedActivity(), 0, null);
		// All 21 light images, found through their generated ids, turn visible.
		for (int i = 1; i <= 21; i++) {
			assertEquals(View.VISIBLE, visibility(main.getResources().getIdentifier("light_image_" + i, "id", main.getPackageName())));
		}
		assertEquals(Color.WHITE, background(R.id.timer_background_layout));
		assertEquals(Color.WHITE, background(R.id.tab_layout));
		assertEquals(HOLO_BLUE, textColor(R.id.seven));
	}

	@Test
	public void lightThemeReachesAlarmSettingsAndListRows() {
		// Light mode and a stored lap string are set before launch, so both lists are built in the
		// light theme; the lap list must have at least two rows, since the second is read.
		prefs().edit().putBoolean("lightMode", true).putString("lapTimes", "00:05.3 - 00:05.3").commit();
		new AlarmsDBHelper(app).addAlarm(new AlarmObject("Gym", "am06:15", "Never", null, 1, -1, 5, 0, 0));
		launch();
		ListView alarms = (ListView) main.findViewById(R.id.alarm_list_view);
		View row = alarms.getAdapter().getView(0, null, alarms);
		assertEquals(Color.BLACK, ((TextView) row.findViewById(R.id.alarm_entry_time)).getCurrentTextColor());
		ListView laps = (ListView) main.findViewById(R.id.stopwatch_lap_listview);
		assertEquals(Color.BLACK, ((TextView) laps.getAdapter().getView(1, null, laps)).getCurrentTextColor());

		main.findViewById(R.id.add_alarm).performClick();
		AlarmSettingsUI settings = follow(main, AlarmSettingsUI.class).get();
		assertEquals(View.VISIBLE, settings.findViewById(R.id.alarm_settings_light_image_1).getVisibility());
		assertEquals(Color.WHITE, ((ColorDrawable) settings.findViewById(R.id.alarm_settings_background).getBackground()).getColor());
		assertTrue(shadowOf(settings).clickMenuItem(R.id.menu_settings));
		// Light mode is already on, so toggling it in settings opened from alarm settings turns it
		// off, and the result switches that screen back to dark.
		click(follow(settings, Settings.class).get(), R.id.light_mode_layout);
		shadowOf(settings).receiveResult(shadowOf(settings).peekNextStartedActivity(), 0, null);
		assertEquals(View.INVISIBLE, settings.findViewById(R.id.alarm_settings_light_image_1).getVisibility());
		assertEquals(Color.BLACK, ((ColorDrawable) settings.findViewById(R.id.alarm_settings_background).getBackground()).getColor());
	}

	@Test
	public void pagerAdapterGivesTheThreePages() {
		launch();
		// A pager for the adapter to add pages to; page order is timer, stopwatch, alarms.
		ViewPager pager = new ViewPager(main);
		MyPagerAdapter adapter = new MyPagerAdapter(main);
		assertEquals(3, adapter.getCount());
		int[] roots = {R.id.timer_background_layout, R.id.stopwatch_background, R.id.alarm_background};
		View[] pages = new View[3];
		for (int i = 0; i < 3; i++) {
			pages[i] = (View) adapter.instantiateItem(pager, i);
			assertEquals(roots[i], pages[i].getId());
			assertTrue(adapter.isViewFromObject(pages[i], pages[i]));
		}
		assertEquals(3, pager.getChildCount());
		// destroyItem removes the page view from the pager.
		adapter.destroyItem(pager, 0, pages[0]);
		assertEquals(2, pager.getChildCount());
	}

	@Test
	public void backMovesTheTaskBackAndDestroyCancelsTheAlarms() throws Exception {
		// With stopwatch vibration on, a running stopwatch schedules its own alarm, so with the
		// timer two are expected.
		prefs().edit().putBoolean("stopwatchVib", true).commit();
		launch();
		// Back is consumed and moves the task behind others instead of closing it.
		assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertTrue(shadowOf(main).isTaskMovedToBack());
		click(R.id.five);
		click(R.id.start);
		// The timer and stopwatch threads are joined before the scheduled alarms are counted.
		main.clockRunnable.join();
		click(R.id.stopwatch_start);
		main.stopWatchTimer.join();
		assertEquals(2, alarmManager().getScheduledAlarms().size());
		// Work already posted runs before the activity is torn down.
		idle(0);
		controller.pause().stop().destroy();
		// Destroying cancels both alarms.
		assertEquals(0, alarmManager().getScheduledAlarms().size());
		((TextView) main.findViewById(R.id.stopwatch_timer)).setText("gone");
		// Text set after destroy survives half a second of looper time, so the stopwatch has
		// stopped updating, and destroy has shown its toast.
		idle(500);
		assertEquals("gone", text(R.id.stopwatch_timer));
		assertEquals("Forced out of memory", ShadowToast.getTextOfLatestToast());
	}
}
