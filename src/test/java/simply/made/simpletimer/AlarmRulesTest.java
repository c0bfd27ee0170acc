/*
 * Checks how alarms become alarm-manager trigger times, how day strings are parsed and rebuilt,
 * and how the alarm store saves, sorts, updates, deletes and upgrades rows. Expected times come
 * from next, and each actual time is read back from the shadow alarm manager through scheduledAt.
 * Every scheduling helper reuses one id, so each load must replace the previous schedule rather
 * than add another one.
 */
package simply.made.simpletimer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Calendar;

import org.junit.Test;
import org.robolectric.Robolectric;

public class AlarmRulesTest extends AppRun {
	/**
	 * Indexed by Calendar.DAY_OF_WEEK minus one, so Sunday comes first; the spellings, Thur
	 * included, match the day strings the app stores.
	 */
	private static final String[] NAMES = {"Sun", "Mon", "Tue", "Wed", "Thur", "Fri", "Sat"};

	private static String dayName(int daysFromToday) {
		Calendar day = Calendar.getInstance();
		day.add(Calendar.DAY_OF_YEAR, daysFromToday);
		return NAMES[day.get(Calendar.DAY_OF_WEEK) - 1];
	}

	/** The next time the clock reads hour:minute, daysLater days on. */
	private static long next(int hour, int minute, int daysLater) {
		Calendar now = Calendar.getInstance();
		Calendar at = (Calendar) now.clone();
		at.set(Calendar.HOUR_OF_DAY, hour);
		at.set(Calendar.MINUTE, minute);
		// Milliseconds stay as now's, so results can differ from the app's by under a second;
		// callers therefore compare with a 1000 ms tolerance.
		at.set(Calendar.SECOND, 0);
		// A time equal to or before now rolls to tomorrow: at 14:20:30, next(14, 20, 0) gives
		// 14:20:00 tomorrow, so the current minute counts as passed.
		if (!at.after(now)) {
			at.add(Calendar.DAY_OF_YEAR, 1);
		}
		at.add(Calendar.DAY_OF_YEAR, daysLater);
		return at.getTimeInMillis();
	}

	private long scheduledAt() {
		// Exactly one alarm must be scheduled, which fails if a load added a second schedule
		// instead of replacing the first.
		assertEquals(1, alarmManager().getScheduledAlarms().size());
		return alarmManager().getScheduledAlarms().get(0).triggerAtTime;
	}

	private long fireTime(String time, String days) {
		AlarmSetAndCancel.loadAlarm(new AlarmObject("", time, days, null, 1, 42, 0, 0, 0));
		return scheduledAt();
	}

	/**
	 * Same check through the list adapter's own load and cancel, under a different id; cancelling
	 * afterwards means the next call again finds exactly one alarm.
	 */
	private long listFireTime(String time, String days) {
		AlarmListViewAdapter adapter = new AlarmListViewAdapter(main, R.layout.alarm_entry_dark, new ArrayList<AlarmObject>());
		adapter.loadAlarm(new AlarmObject("", time, days, null, 1, 43, 0, 0, 0));
		long at = scheduledAt();
		adapter.cancelAlarm(new AlarmObject("", time, days, null, 1, 43, 0, 0, 0));
		return at;
	}

	@Test
	public void fireTimes() {
		launch();
		Calendar now = Calendar.getInstance();
		Calendar soon = (Calendar) now.clone();
		soon.add(Calendar.MINUTE, 1);
		String soonText = AlarmsTest.storedTime(soon);
		long soonAt = next(soon.get(Calendar.HOUR_OF_DAY), soon.get(Calendar.MINUTE), 0);
		String thisMinute = AlarmsTest.thisMinute();
		int hour = now.get(Calendar.HOUR_OF_DAY);
		int minute = now.get(Calendar.MINUTE);

		// A one-off alarm one minute ahead fires later today, or just after midnight if that
		// minute falls in tomorrow.
		assertEquals(soonAt, fireTime(soonText, "Never"), 1000);
		// Later today only when today is a chosen day, else on the next chosen day.
		String soonDay = NAMES[soon.get(Calendar.DAY_OF_WEEK) - 1];
		// Two days after soon's day: DAY_OF_WEEK is one above soon's own index, so adding one and
		// wrapping at 7 moves two places; Friday (6) gives index 0, Sunday.
		String twoDaysOn = NAMES[(soon.get(Calendar.DAY_OF_WEEK) + 1) % 7];
		long twoDaysOnAt = next(soon.get(Calendar.HOUR_OF_DAY), soon.get(Calendar.MINUTE), 2);
		assertEquals(soonAt, fireTime(soonText, soonDay + " " + twoDaysOn), 1000);
		assertEquals(twoDaysOnAt, fireTime(soonText, twoDaysOn), 1000);
		// The current minute has passed, so a one-off alarm for it moves to tomorrow.
		assertEquals(next(hour, minute, 0), fireTime(thisMinute, "Never"), 1000);
		// next rolls the passed minute to tomorrow and daysLater adds one more, landing on the day
		// after tomorrow, the only chosen day.
		assertEquals(next(hour, minute, 1), fireTime(thisMinute, dayName(2)), 1000);
		// A null day string behaves like Never; am12 is hour 0 and pm12 is hour 12.
		assertEquals(next(0, 15, 0), fireTime("am12:15", null), 1000);
		assertEquals(next(12, 30, 0), fireTime("pm12:30", "Never"), 1000);
		assertEquals(next(19, 5, 0), fireTime("pm07:05", "Never"), 1000);
		// Cancelling by the shared id removes the one remaining schedule.
		AlarmSetAndCancel.cancelAlarm(42);
		assertTrue(alarmManager().getScheduledAlarms().isEmpty());

		assertEquals(next(0, 15, 0), listFireTime("am12:15", "Never"), 1000);
		assertEquals(next(12, 30, 0), listFireTime("pm12:30", "Never"), 1000);
		assertEquals(next(hour, minute, 1), listFireTime(thisMinute, dayName(2)), 1000);
		assertEquals(twoDaysOnAt, listFireTime(soonText, twoDaysOn), 1000);
	}

	@Test
	public void daysAndNextWantedDay() {
		// setDays returns Monday-first flags, so Mon, Thur and Sun set indexes 0, 3 and 6.
		boolean[] monThurSun = {true, false, false, true, false, false, true};
		assertArrayEquals(monThurSun, AlarmSetAndCancel.setDays("Mon Thur Sun"));
		assertArrayEquals(new boolean[7], AlarmSetAndCancel.setDays("Never"));
		assertArrayEquals(new boolean[7], AlarmSetAndCancel.setDays(null));
		int today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
		assertEquals(-1, AlarmSetAndCancel.findNextWantedDay("Never"));
		// findNextWantedDay answers in Calendar day numbers, with -1 for no day; when the next
		// wanted day is Sunday after a Saturday, the expected value is 8 rather than 1.
		assertEquals(today == Calendar.SATURDAY ? 8 : today + 1, AlarmSetAndCancel.findNextWantedDay(dayName(1) + " " + dayName(3)));
		// A day string holding only today yields today, except on Sunday, where 8 is expected
		// instead of 1.
		assertEquals(today == Calendar.SUNDAY ? 8 : today, AlarmSetAndCancel.findNextWantedDay(dayName(0)));

		AlarmSettingsUI settings = Robolectric.buildActivity(AlarmSettingsUI.class).setup().get();
		assertEquals("Never", settings.buildDaysString());
		// buildDaysString orders the chosen days Monday first, and gives Never when none are set.
		settings.setDays("Sun Mon Thur");
		assertEquals("Mon Thur Sun", settings.buildDaysString());
		// onTimeSet shows a 12-hour clock with a leading zero, mapping hour 0 to 12am and hour 12
		// to 12pm.
		settings.onTimeSet(null, 13, 5);
		assertEquals("01:05pm", text(settings, R.id.alarm_settings_time_desc));
		settings.onTimeSet(null, 12, 30);
		assertEquals("12:30pm", text(settings, R.id.alarm_settings_time_desc));
		settings.onTimeSet(null, 0, 7);
		assertEquals("12:07am", text(settings, R.id.alarm_settings_time_desc));
		settings.onTimeSet(null, 9, 45);
		assertEquals("09:45am", text(settings, R.id.alarm_settings_time_desc));
	}

	@Test
	public void storeAddsLoadsSortedUpdatesAndDeletes() {
		AlarmsDBHelper store = new AlarmsDBHelper(app);
		// The later alarm goes in first, so loadAlarms must sort by time of day to put am09:00
		// before pm01:00.
		assertTrue(store.addAlarm(new AlarmObject("late", "pm01:00", "Never", "x", 1, -1, 5, 15, 1)));
		assertTrue(store.addAlarm(new AlarmObject("early", "am09:00", "Mon", null, 0, -1, -3, 0, 0)));
		ArrayList<AlarmObject> alarms = store.loadAlarms();
		assertEquals("early", alarms.get(0).title);
		assertEquals("late", alarms.get(1).title);
		AlarmObject late = alarms.get(1);
		assertEquals(15, late.increase);
		assertEquals(-3, alarms.get(0).snooze);

		// The raw row shows the new columns are really stored; an id with no row gives null.
		ContentValues row = new AlarmsDB(app).getEntryById(late.id);
		assertEquals(Integer.valueOf(15), row.getAsInteger("increase"));
		assertEquals("pm01:00", row.getAsString("time"));
		assertNull(new AlarmsDB(app).getEntryById(999));

		late.title = "later";
		late.snoozeVolume = 30;
		assertTrue(store.updateAlarm(late.id, late));
		// An id with no row makes update report false.
		assertFalse(store.updateAlarm(999, late));
		assertEquals("later", store.loadAlarms().get(1).title);
		assertEquals(30, store.loadAlarms().get(1).snoozeVolume);

		assertTrue(store.deleteEntry(late.id));
		// A second delete of the same id finds no row and reports false.
		assertFalse(store.deleteEntry(late.id));
		assertEquals(1, store.loadAlarms().size());
	}

	@Test
	public void versionOneFileIsUpgraded() {
		// The database folder may not exist yet in a fresh run, and openOrCreateDatabase needs it.
		app.getDatabasePath(AlarmsDB.DATABASE_NAME).getParentFile().mkdirs();
		SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath(AlarmsDB.DATABASE_NAME), null);
		// A version 1 table without the snooze and increase columns; opening it through
		// AlarmsDBHelper must upgrade it in place, keep its row, read snooze as 0 and then store
		// the new columns.
		old.execSQL("CREATE TABLE ENTRY(_id INTEGER PRIMARY KEY AUTOINCREMENT, time TEXT NOT NULL, days TEXT, title TEXT, enabled INTEGER, ringtoneUri TEXT);");
		old.execSQL("INSERT INTO ENTRY(time, days, title, enabled) VALUES (?, ?, ?, ?)", new Object[] {"am06:30", "Mon", "old", 1});
		old.setVersion(1);
		old.close();

		AlarmsDBHelper store = new AlarmsDBHelper(app);
		AlarmObject alarm = store.loadAlarms().get(0);
		assertEquals("old", alarm.title);
		assertEquals(0, alarm.snooze);
		alarm.snooze = 10;
		alarm.increaseSnooze = 1;
		assertTrue(store.updateAlarm(alarm.id, alarm));
		assertEquals(10, store.loadAlarms().get(0).snooze);
		assertEquals(1, store.loadAlarms().get(0).increaseSnooze);
	}
}
