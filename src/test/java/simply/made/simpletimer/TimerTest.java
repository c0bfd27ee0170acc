/*
 * Tests the countdown timer: keypad entry, start, pause, resume and stop, and the notification and
 * finish alarm that go with them. It also covers the TimerDialogActivity alert with its ringtone,
 * volume, vibration, keyguard and wake lock, the alarm and ring mode preferences, the standard and
 * recent time lists, notification icons, Close's result, and time parsing. Starting always joins
 * main.clockRunnable and then idles, so the first countdown pass and its screen updates are done
 * before any check. finishAlarm both fetches the next alarm and asserts that it opens
 * TimerDialogActivity.
 */
package simply.made.simpletimer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.PowerManager;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.widget.Button;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

public class TimerTest extends AppRun {
	/**
	 * The id under which the countdown notification is posted; the icon test also passes it to
	 * createNotification directly.
	 */
	private static final int TIMER_NOTIFICATION_ID = 123123;

	/**
	 * Clicks each key id in order, like pressing the keypad buttons one after another.
	 */
	private void type(int... keys) {
		for (int key : keys) {
			click(key);
		}
	}

	private Notification timerNotification() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(TIMER_NOTIFICATION_ID);
	}

	/**
	 * Fails with a NullPointerException if the notification has no EXTRA_TEXT.
	 */
	private static String content(Notification notification) {
		return notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
	}

	/** Start, then the timer thread's first pass and what it posted to the screen. */
	private void start() throws InterruptedException {
		// The clickable keypad is the same button that pauses, so calling this while the timer
		// runs would pause it instead of starting it.
		click(R.id.start);
		main.clockRunnable.join();
		idle(0);
	}

	private ScheduledAlarm finishAlarm() {
		ScheduledAlarm alarm = alarmManager().peekNextScheduledAlarm();
		// A missing alarm makes the next line fail, so every caller also checks that a finish
		// alarm is scheduled.
		assertEquals(TimerDialogActivity.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
		return alarm;
	}

	@Test
	public void keypadFillsFromTheRight() {
		launch();
		// A leading zero is ignored, so the display stays all dashes.
		type(R.id.zero);
		assertEquals("--:--:--", text(R.id.timer));
		type(R.id.one, R.id.three, R.id.zero);
		// Digits fill from the right, and dashes mark places not yet typed: 1, 3, 0 shows
		// "--:-1:30".
		assertEquals("--:-1:30", text(R.id.timer));
		type(R.id.delete);
		// Delete removes the last digit typed, so 130 becomes 13.
		assertEquals("--:--:13", text(R.id.timer));
		type(R.id.four, R.id.five, R.id.six, R.id.seven, R.id.eight);
		// The hours field takes up to three digits, so seven digits make "134:56:78". An eighth
		// digit is refused with a toast.
		assertEquals("134:56:78", text(R.id.timer));
		type(R.id.nine);
		assertEquals("134:56:78", text(R.id.timer));
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Times over 999:99:99"));
	}

	@Test
	public void timerCountsDownPausesResumesAndStops() throws Exception {
		launch();
		type(R.id.five);
		long before = System.currentTimeMillis();
		start();
		assertEquals("Pause", text(R.id.start));
		int shown = main.parseTime(text(R.id.timer));
		// The value is 4 or 5 depending on whether the first pass had already ticked.
		assertTrue(shown == 4 || shown == 5);
		assertEquals("00:00:0" + shown, content(timerNotification()));
		long at = finishAlarm().triggerAtTime - before;
		// before is taken ahead of the click, so the 5 s finish alarm must fall 5000 to 5999 ms
		// after it.
		assertTrue(at >= 5000 && at < 6000);
		// The keypad is disabled while the timer runs.
		assertFalse(main.findViewById(R.id.one).isClickable());

		Thread.sleep(1100);
		idle(500);
		int later = main.parseTime(text(R.id.timer));
		assertTrue(later < shown);

		click(R.id.start);
		assertEquals("Start", text(R.id.start));
		// Pausing changes the notification text, cancels the finish alarm and opens no alert.
		assertEquals("Timer Paused", content(timerNotification()));
		assertTrue(alarmManager().getScheduledAlarms().isEmpty());
		assertNull(shadowOf(main).getNextStartedActivity());

		click(R.id.start);
		// Resuming continues from the paused value and schedules a new finish alarm.
		assertEquals(later, main.clockRunnable.timeInSeconds);
		finishAlarm();

		click(R.id.stop);
		assertEquals("--:--:--", text(R.id.timer));
		assertEquals("Start", text(R.id.start));
		assertTrue(main.findViewById(R.id.one).isClickable());
		assertTrue(alarmManager().getScheduledAlarms().isEmpty());
	}

	@Test
	public void finishAlarmOpensTheAlertThatRingsVibratesAndCloses() throws Exception {
		// A volume of 40 shows up below as a player volume of 0.4, that is 40 / 100.
		prefs().edit().putString("ringtone", "content://media/internal/audio/media/7").putInt("volume", 40).commit();
		launch();
		type(R.id.three);
		start();
		finishAlarm().operation.send();
		// Sending the alarm's intent starts the alert from main, and follow builds that started
		// activity.
		ActivityController<TimerDialogActivity> alert = follow(main, TimerDialogActivity.class);
		TimerDialogActivity activity = alert.get();
		assertEquals("Timer Finished!", text(activity, R.id.alarm_alert_dialog_text));
		ShadowMediaPlayer player = shadowOf(activity.myPlayer);
		assertTrue(player.isPrepared());
		assertEquals(DataSource.toDataSource("content://media/internal/audio/media/7"), player.getDataSource());
		assertEquals(0.4f, player.getLeftVolume(), 0.001);
		assertTrue(activity.myPlayer.isLooping());
		assertEquals(1000, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
		// While the alert is shown, the keyguard lock is disabled and a wake lock is held.
		assertFalse(shadowOf(activity.lock).isEnabled());
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

		click(activity, R.id.alarm_alert_dialog_close);
		assertTrue(activity.isFinishing());
		// Closing stops the alarm loop, re-enables the keyguard and releases the wake lock.
		assertFalse(activity.alarmRunnable.keepRunning);
		assertTrue(shadowOf(activity.lock).isEnabled());
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());

		TimerDialogActivity keyed = Robolectric.buildActivity(TimerDialogActivity.class).setup().get();
		// The volume-down key is handled (returns true) and closes the alert in the same way.
		assertTrue(keyed.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, null));
		assertTrue(keyed.isFinishing());
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
	}

	@Test
	public void withoutAlarmModeTheAlertRingsOnlyInNormalRingerMode() {
		// With alarmMode off, the tone is prepared only when the ringer mode is normal.
		prefs().edit().putBoolean("alarmMode", false).commit();
		TimerDialogActivity normal = Robolectric.buildActivity(TimerDialogActivity.class).setup().get();
		assertTrue(shadowOf(normal.myPlayer).isPrepared());
		((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setRingerMode(AudioManager.RINGER_MODE_SILENT);
		TimerDialogActivity silent = Robolectric.buildActivity(TimerDialogActivity.class).setup().get();
		assertFalse(shadowOf(silent.myPlayer).isPrepared());
	}

	@Test
	public void closingAfterTheToneEndedRestoresMusicAndReleasesThePlayers() {
		List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
		// Records every MediaPlayer created from here on, so the test can check later that each
		// one was released.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
		prefs().edit().putBoolean("ringMode", false).commit();
		TimerDialogActivity alert = Robolectric.buildActivity(TimerDialogActivity.class).setup().get();
		// Music volume 7 drops to 0 while the alert is up.
		assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		idle(1500);
		// After 1.5 s of posted work the tone is no longer playing, even though the alert is still
		// open.
		assertFalse(alert.myPlayer.isPlaying());
		alert.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		idle(2000);
		assertEquals(7, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		// Closing brings music back to 7, and both players created along the way end in State.END.
		assertEquals(2, players.size());
		for (ShadowMediaPlayer player : players) {
			assertEquals(ShadowMediaPlayer.State.END, player.getState());
		}
	}

	@Test
	public void standardTimePickStartsTheTimer() throws Exception {
		// Overrides only the second standard time, which then shows as "--:-1:30"; the other four
		// entries keep their defaults.
		prefs().edit().putInt("standardTime2", 90).commit();
		launch();
		click(R.id.standard);
		assertEquals(5, dialogList().getAdapter().getCount());
		String[] shown = new String[5];
		for (int i = 0; i < 5; i++) {
			shown[i] = (String) dialogList().getAdapter().getItem(i);
		}
		assertEquals("--:--:30 --:-1:30 --:-5:00 --:15:00 -1:00:00", String.join(" ", shown));
		// Picking an entry starts the timer straight away, without pressing Start.
		pick(1);
		main.clockRunnable.join();
		assertEquals(90, main.clockRunnable.timeInSeconds);
		assertEquals("Pause", text(R.id.start));
		finishAlarm();
	}

	@Test
	public void recentTimesComeMostRecentFirstAndRetargetARunningTimer() throws Exception {
		launch();
		type(R.id.four, R.id.five);
		start();
		// Starting 45 s pushes it to the front of the recent list as recentTime1; the 30 that was
		// there moves to recentTime2.
		assertEquals(45, prefs().getInt("recentTime1", 0));
		assertEquals(30, prefs().getInt("recentTime2", 0));
		assertEquals(900, prefs().getInt("recentTime5", 0));

		click(R.id.recent);
		assertEquals("--:--:45", dialogList().getAdapter().getItem(0));
		long before = System.currentTimeMillis();
		// Before the pick the list is 45, 30, 60, 300, 900. Picking item 3 (300) moves it to the
		// front and shifts 45, 30 and 60 down one place, while 900 stays fifth.
		pick(3);
		assertEquals(300, main.clockRunnable.timeInSeconds);
		long at = finishAlarm().triggerAtTime - before;
		// The running timer is retargeted, so the finish alarm is due 300 s after the pick.
		assertTrue(at >= 300000 && at < 301000);
		assertEquals(300, prefs().getInt("recentTime1", 0));
		assertEquals(45, prefs().getInt("recentTime2", 0));
		assertEquals(60, prefs().getInt("recentTime4", 0));
		assertEquals(900, prefs().getInt("recentTime5", 0));

		click(R.id.stop);
		click(R.id.recent);
		// After the reorder, item 1 is 45.
		pick(1);
		main.clockRunnable.join();
		assertEquals(45, main.clockRunnable.timeInSeconds);
	}

	@Test
	public void notificationIconIsNamedForTheLargestUnitAndColour() throws Exception {
		prefs().edit().putString("notificationColor", "Black").commit();
		launch();
		type(R.id.five, R.id.three, R.id.zero);
		start();
		// 5, 3, 0 enters 5 min 30 s. The icon is named after the largest unit present, minutes
		// with value 5, and the chosen colour.
		assertEquals(R.drawable.minute5black, timerNotification().icon);

		prefs().edit().putBoolean("customNotification", false).commit();
		shadowOf(main).callOnActivityResult(0, Activity.RESULT_OK, null);
		main.createNotification(false, "--:--:09", TIMER_NOTIFICATION_ID);
		// The activity-result callback runs first; with customNotification off, createNotification
		// then uses the plain app icon.
		assertEquals(R.drawable.icon, timerNotification().icon);
	}

	@Test
	public void closeHandsBackItsResult() {
		Intent intent = new Intent().putExtra("x", 1);
		Close close = Robolectric.buildActivity(Close.class, intent).create().get();
		// Close sets its result code and finishes during create.
		assertEquals(13255, shadowOf(close).getResultCode());
		assertTrue(close.isFinishing());
	}

	@Test
	public void parseTimeAndGetTimerString() {
		launch();
		// Dashes count as zero.
		assertEquals(90, main.parseTime("--:-1:30"));
		assertEquals(3725, main.parseTime("-1:02:05"));
		// The seconds field may exceed 59: "--:-1:90" gives 60 + 90 = 150.
		assertEquals(150, main.parseTime("--:-1:90"));
		assertEquals(42, main.parseTime("42"));
		// A string of all dashes parses to -99.
		assertEquals(-99, main.parseTime("--:--:--"));
		assertEquals("--:-1:30", main.getTimerString(90));
		assertEquals("-1:02:05", main.getTimerString(3725));
		assertEquals("--:--:--", main.getTimerString(-1));
		// 360001 s is 100 h 0 min 1 s, and a three-digit hour is written out in full.
		assertEquals("100:00:01", main.getTimerString(360001));
	}
}
