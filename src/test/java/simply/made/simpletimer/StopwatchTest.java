/*
 * Drives the stopwatch tab: start, pause and resume, laps and clearing, laps restored from the
 * "lapTimes" preference, the option dialog on a lap row, the vibrate, ring and notification
 * signals, and the time strings. Each test opens the stopwatch first. Starting joins
 * main.stopWatchTimer so its first pass is done before anything is read. The tests sleep in real
 * time and then call idle so that updates posted by the timer reach the views, which is why
 * timings are checked as ranges rather than exact values.
 */
package simply.made.simpletimer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Vibrator;
import android.view.View;
import android.widget.ListView;

import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPowerManager;

public class StopwatchTest extends AppRun {
	/**
	 * Two saved laps, each written as "lap time - running total"; the second total is 5.3 s + 2.1
	 * s = 7.4 s.
	 */
	private static final String LAPS = "00:05.3 - 00:05.3, 00:02.1 - 00:07.4";

	private void openStopwatch() {
		launch();
		click(R.id.stopwatch_tab_layout);
	}

	private void startStopwatch() throws InterruptedException {
		click(R.id.stopwatch_start);
		// The join waits for the stopwatch thread's pass, and idle(0) then runs what that pass
		// posted, so the display reads 00:00.0 straight away.
		main.stopWatchTimer.join();
		idle(0);
	}

	private long shownTime() {
		// Reads the display back in milliseconds; for example "01:07.4" gives 67400.
		return main.parseStopWatchTime(text(R.id.stopwatch_timer));
	}

	private ListView laps() {
		return (ListView) main.findViewById(R.id.stopwatch_lap_listview);
	}

	private void tapLap(int row) {
		// Both the position and the id are the row index, and no view is passed.
		laps().performItemClick(null, row, row);
	}

	/**
	 * The lap adapter always keeps one row ahead of the laps. The first lap is therefore item 1,
	 * and a cleared list still counts 1.
	 */
	@Test
	public void runsPausesResumesLapsAndClears() throws Exception {
		openStopwatch();
		startStopwatch();
		assertEquals("Stop", text(R.id.stopwatch_start));
		assertEquals("00:00.0", text(R.id.stopwatch_timer));
		Thread.sleep(350);
		idle(100);
		long running = shownTime();
		// After about 350 ms of running, the display must show at least 300 ms.
		assertTrue(running >= 300);

		click(R.id.stopwatch_start);
		assertEquals("Start", text(R.id.stopwatch_start));
		Thread.sleep(300);
		idle(100);
		// While paused, the display must not move even though 300 ms pass.
		assertEquals(running, shownTime());
		click(R.id.stopwatch_start);
		idle(100);
		assertTrue(shownTime() >= running);
		// Resuming continues from the paused value; with only idle(100) in between, it must still
		// be less than 250 ms past that value.
		assertTrue(shownTime() < running + 250);

		click(R.id.stopwatch_lap);
		String row = text(R.id.stopwatch_timer) + " - " + text(R.id.stopwatch_timer_total);
		assertEquals(2, laps().getAdapter().getCount());
		assertEquals(row, laps().getAdapter().getItem(1));
		// With a single lap, the saved "lapTimes" string is exactly that one row.
		assertEquals(row, prefs().getString("lapTimes", null));

		click(R.id.stopwatch_clear);
		assertEquals("--:--:--", text(R.id.stopwatch_timer));
		assertEquals("--:--:--", text(R.id.stopwatch_timer_total));
		assertEquals("Start", text(R.id.stopwatch_start));
		assertEquals(1, laps().getAdapter().getCount());
		assertEquals("", prefs().getString("lapTimes", null));
		// A lap pressed after clearing, while stopped, adds no row.
		click(R.id.stopwatch_lap);
		assertEquals(1, laps().getAdapter().getCount());
	}

	/**
	 * The timer runs about 400 ms, stops, sits stopped for 400 ms, laps, and then runs about 200
	 * ms more. The total must lie between run + 100 and run + 400. For example, with run = 400 the
	 * total is 500 to 799, so the stopped gap is not counted.
	 */
	@Test
	public void lapWhileStoppedCountsOnlyTheTimeRun() throws Exception {
		openStopwatch();
		startStopwatch();
		Thread.sleep(400);
		idle(100);
		click(R.id.stopwatch_start);
		long run = shownTime();
		Thread.sleep(400);
		click(R.id.stopwatch_lap);
		click(R.id.stopwatch_start);
		Thread.sleep(200);
		idle(100);
		long total = main.parseStopWatchTime(text(R.id.stopwatch_timer_total));
		assertTrue(total >= run + 100 && total < run + 400);
	}

	/**
	 * The restored list has the leading row plus two laps. The current lap starts at 00:00.0 and
	 * the total resumes from the last saved total, 7400 ms.
	 */
	@Test
	public void savedLapsAreRestoredAtLaunch() throws Exception {
		prefs().edit().putString("lapTimes", LAPS).commit();
		openStopwatch();
		assertEquals(3, laps().getAdapter().getCount());
		assertEquals("00:02.1 - 00:07.4", laps().getAdapter().getItem(2));
		assertEquals("00:00.0", text(R.id.stopwatch_timer));
		assertEquals("00:07.4", text(R.id.stopwatch_timer_total));
		startStopwatch();
		assertTrue(main.parseStopWatchTime(text(R.id.stopwatch_timer_total)) >= 7400);
	}

	@Test
	public void lapRowsOfferTheirOptions() throws Exception {
		prefs().edit().putString("lapTimes", LAPS).commit();
		openStopwatch();
		// Row 0 is not a lap, so tapping it opens no dialog.
		tapLap(0);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		tapLap(2);
		assertEquals(3, dialogList().getAdapter().getCount());
		assertEquals("Start timer from lap time", dialogList().getAdapter().getItem(0));
		pick(0);
		main.clockRunnable.join();
		// Option 0 starts the timer from the lap time 00:02.1, kept as whole seconds: 2.
		assertEquals(2, main.clockRunnable.timeInSeconds);
		assertEquals(View.VISIBLE, main.findViewById(R.id.timer_background_layout).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.stopwatch_background).getVisibility());
		click(R.id.stop);

		tapLap(2);
		pick(1);
		main.clockRunnable.join();
		// Option 1 gives 7 seconds, the row's total 00:07.4 with the tenths dropped.
		assertEquals(7, main.clockRunnable.timeInSeconds);
		click(R.id.stop);

		tapLap(1);
		AlertDialog options = ShadowAlertDialog.getLatestAlertDialog();
		// Option 2 deletes the tapped lap and closes the dialog, which moves the other lap up to
		// item 1.
		pick(2);
		assertTrue(shadowOf(options).hasBeenDismissed());
		assertEquals(2, laps().getAdapter().getCount());
		assertEquals("00:02.1 - 00:07.4", laps().getAdapter().getItem(1));
	}

	@Test
	public void lapOptionRestartsARunningTimer() throws Exception {
		prefs().edit().putString("lapTimes", LAPS).commit();
		launch();
		// Typing 1, 0, 0 enters one minute on the timer keypad, and that timer is already running
		// when the lap option is picked.
		click(R.id.one);
		click(R.id.zero);
		click(R.id.zero);
		click(R.id.start);
		main.clockRunnable.join();
		click(R.id.stopwatch_tab_layout);
		tapLap(1);
		pick(1);
		assertEquals("Pause", text(R.id.start));
		// Picking option 1 on the first lap keeps the timer running but sets it to 5 s, from
		// 00:05.3.
		assertEquals(5, main.clockRunnable.timeInSeconds);
		List<ScheduledAlarm> finish = alarmManager().getScheduledAlarms();
		// The old finish alarm is replaced rather than added to, so only one alarm is scheduled,
		// due 4 to 5 s from now.
		assertEquals(1, finish.size());
		long in = finish.get(0).triggerAtTime - System.currentTimeMillis();
		assertTrue(in > 4000 && in <= 5000);
	}

	@Test
	public void signalsFollowTheirPreferences() throws Exception {
		// Asks for a vibration every 1 s, a ring every 2 s and a notification.
		prefs().edit().putBoolean("stopwatchVib", true).putInt("stopwatchVibTime", 1)
				.putBoolean("stopwatchRing", true).putInt("stopwatchRingTime", 2)
				.putBoolean("stopwatchNotification", true).commit();
		openStopwatch();
		startStopwatch();
		List<ScheduledAlarm> alarms = alarmManager().getScheduledAlarms();
		// Two repeating alarms go to StopWatchBroadcastReceiver, one for each signal, with
		// intervals of 1000 and 2000 ms.
		assertEquals(2, alarms.size());
		for (ScheduledAlarm alarm : alarms) {
			assertEquals(StopWatchBroadcastReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
			assertTrue(alarm.interval == 1000 || alarm.interval == 2000);
		}
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertNotNull(shadowOf(notifications).getNotification(31472));

		Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
		long end = System.currentTimeMillis() + 3000;
		// Polls for at most 3 s, running posted work each time, until the vibrator starts.
		while (!shadowOf(vibrator).isVibrating() && System.currentTimeMillis() < end) {
			Thread.sleep(20);
			idle(100);
		}
		assertEquals(1000, shadowOf(vibrator).getMilliseconds());
		// The first vibration comes only after the stopwatch has counted a full second.
		assertTrue(main.stopWatchTimer.time >= 1000);

		click(R.id.stopwatch_start);
		// Stopping the stopwatch cancels both repeating alarms.
		assertTrue(alarmManager().getScheduledAlarms().isEmpty());

		// The saved PendingIntent is sent by hand after the stop. The receiver then takes a wake
		// lock that is released again within about two seconds.
		alarms.get(0).operation.send();
		idle(0);
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		Thread.sleep(2000);
		idle(1000);
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
	}

	@Test
	public void stopwatchStrings() {
		launch();
		// Under an hour the format is mm:ss.t, and an hour or more adds an hh field. The
		// notification string is always hh:mm:ss with no tenths; for example, 67400 ms gives
		// "00:01:07".
		assertEquals("01:07.4", main.getStopWatchTimerString(67400));
		assertEquals("01:02:05.4", main.getStopWatchTimerString(3725400));
		assertEquals(67400, main.parseStopWatchTime("01:07.4"));
		assertEquals(3725400, main.parseStopWatchTime("01:02:05.4"));
		assertEquals("00:01:07", main.getStopWatchNotificationTimeString(67400));
		assertEquals("01:02:05", main.getStopWatchNotificationTimeString(3725400));
	}
}
