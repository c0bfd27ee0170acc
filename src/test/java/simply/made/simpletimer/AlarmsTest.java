/*
 * Drives whole alarm flows the way a user and the device would: adding and editing alarms on the
 * settings screen, switching them from the list, and letting the shadow alarm manager fire them
 * into the alert screen. Scheduled alerts are told apart from other alarm-manager entries by the
 * activity their pending intent opens, and the store is checked through a fresh AlarmsDBHelper
 * after each step. The settings screen's result reaches the main screen only when back hands it
 * over, so that call must follow every save or delete before the list or the schedule is checked.
 */
package simply.made.simpletimer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.util.DataSource;

public class AlarmsTest extends AppRun {
	private static final String RINGTONE = "content://media/internal/audio/media/12";

	/** The alarm's time in the stored form, at the current minute, which counts as passed today. */
	static String thisMinute() {
		return storedTime(Calendar.getInstance());
	}

	/** A time in the stored form, such as "pm07:30". */
	static String storedTime(Calendar at) {
		// Calendar.HOUR runs from 0 to 11, so 0 is written as 12: 00:15 becomes am12:15 and 19:05
		// becomes pm07:05.
		int hour = at.get(Calendar.HOUR);
		return String.format("%s%02d:%02d", at.get(Calendar.AM_PM) == Calendar.PM ? "pm" : "am", hour == 0 ? 12 : hour, at.get(Calendar.MINUTE));
	}

	private AlarmsDBHelper store() {
		return new AlarmsDBHelper(app);
	}

	/**
	 * Keeps only entries whose pending intent opens AlarmDialogActivity, so other entries in the
	 * same manager do not count.
	 */
	private List<ScheduledAlarm> alarmAlerts() {
		List<ScheduledAlarm> found = new ArrayList<ScheduledAlarm>();
		for (ScheduledAlarm alarm : alarmManager().getScheduledAlarms()) {
			if (shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName().equals(AlarmDialogActivity.class.getName())) {
				found.add(alarm);
			}
		}
		return found;
	}

	private View row(int position) {
		ListView list = (ListView) main.findViewById(R.id.alarm_list_view);
		// Builds a fresh view for the position from the list's adapter rather than reading a
		// laid-out child.
		return list.getAdapter().getView(position, null, list);
	}

	private AlarmObject stored() {
		// Fails unless exactly one alarm is stored, then returns that alarm.
		assertEquals(1, store().loadAlarms().size());
		return store().loadAlarms().get(0);
	}

	/** Back on the main screen, as the device hands the result over. */
	private void back(ShadowActivity.IntentForResult request) {
		shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, null);
	}

	private ShadowActivity.IntentForResult openFromList(View view) {
		view.performClick();
		// Peeks without consuming, so follow can still take the same request from the queue and
		// start the screen it asks for.
		return shadowOf(main).peekNextStartedActivityForResult();
	}

	@Test
	public void addAlarmStoresListsAndSchedulesIt() {
		launch();
		click(R.id.alarm_tab_layout);
		ShadowActivity.IntentForResult request = openFromList(main.findViewById(R.id.add_alarm));
		// A new alarm opens with no extras, under request code 234234; back later hands this same
		// request over.
		assertNull(request.intent.getExtras());
		assertEquals(234234, request.requestCode);
		AlarmSettingsUI settings = follow(main, AlarmSettingsUI.class).get();

		click(settings, R.id.alarm_time_layout);
		TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
		// The time picker opens at 7 o'clock for a new alarm.
		assertEquals(7, shadowOf(picker).getHourOfDay());
		picker.updateTime(19, 30);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// This label keeps the leading zero, unlike the list row checked below.
		assertEquals("07:30pm", text(settings, R.id.alarm_settings_time_desc));

		click(settings, R.id.alarm_repeat_layout);
		ListView days = ShadowAlertDialog.getLatestAlertDialog().getListView();
		// Day items run Monday first, so positions 1 and 4 are Tuesday and Friday.
		days.performItemClick(null, 1, 1);
		days.performItemClick(null, 4, 4);
		assertEquals("Tue Fri", text(settings, R.id.alarm_settings_repeat_desc));

		click(settings, R.id.alarm_ringtone_layout);
		Intent pickerIntent = shadowOf(settings).peekNextStartedActivityForResult().intent;
		assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, pickerIntent.getAction());
		// The ringtone picker's answer arrives as a result, as the device would send it after the
		// user chooses.
		shadowOf(settings).receiveResult(pickerIntent, Activity.RESULT_OK,
				new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, Uri.parse(RINGTONE)));

		click(settings, R.id.alarm_increase_layout);
		// The third increase option is stored as 10 and, below, the second snooze option as 5;
		// each option's box is then ticked to turn it on.
		pick(2);
		click(settings, R.id.alarm_increase_checkbox);
		click(settings, R.id.alarm_snooze_layout);
		pick(1);
		click(settings, R.id.alarm_enable_snooze_checkbox);
		click(settings, R.id.alarm_increase_snooze_layout);
		((EditText) settings.findViewById(R.id.alarm_settings_label_title)).setText("Gym");
		click(settings, R.id.alarm_save);
		// Saving finishes the settings screen; the main screen learns of the new alarm only
		// through back.
		assertTrue(settings.isFinishing());
		back(request);

		AlarmObject alarm = stored();
		assertEquals("pm07:30", alarm.time);
		assertEquals("Tue Fri", alarm.days);
		assertEquals("Gym", alarm.title);
		assertEquals(RINGTONE, alarm.ringtoneUri);
		assertEquals(1, alarm.enabled);
		assertEquals(10, alarm.increase);
		assertEquals(5, alarm.snooze);
		assertEquals(1, alarm.increaseSnooze);

		View row = row(0);
		// The list row drops the hour's leading zero.
		assertEquals("7:30pm", text(row, R.id.alarm_entry_time));
		assertEquals("Tue Fri", text(row, R.id.alarm_entry_day));
		assertEquals("Gym", text(row, R.id.alarm_entry_name));
		assertTrue(((CheckBox) row.findViewById(R.id.alarm_entry_on)).isChecked());

		assertEquals(1, alarmAlerts().size());
		ScheduledAlarm scheduled = alarmAlerts().get(0);
		// The alert carries the stored row's id, which the alert screen later uses to find the
		// alarm.
		assertEquals(alarm.id, shadowOf(scheduled.operation).getSavedIntent().getLongExtra("id", -1));
		Calendar at = Calendar.getInstance();
		at.setTimeInMillis(scheduled.triggerAtTime);
		assertEquals(19, at.get(Calendar.HOUR_OF_DAY));
		assertEquals(30, at.get(Calendar.MINUTE));
		// 19:30 today or tomorrow, but always ahead of now.
		assertTrue(scheduled.triggerAtTime > System.currentTimeMillis());
	}

	@Test
	public void rowOpensTheAlarmToEditOrDelete() {
		// Stored before launch, so the list shows it as the first row.
		store().addAlarm(new AlarmObject("Gym", "pm07:30", "Tue Fri", RINGTONE, 1, -1, 5, 10, 1));
		launch();
		ShadowActivity.IntentForResult request = openFromList(row(0));
		AlarmSettingsUI settings = follow(main, AlarmSettingsUI.class).get();
		assertEquals("07:30pm", text(settings, R.id.alarm_settings_time_desc));
		assertEquals("Tue Fri", text(settings, R.id.alarm_settings_repeat_desc));
		assertEquals("Gym", text(settings, R.id.alarm_settings_label_title));
		assertEquals("10 seconds", text(settings, R.id.alarm_settings_increase_desc));
		assertEquals("5 minutes", text(settings, R.id.alarm_settings_snooze_desc));
		assertTrue(((CheckBox) settings.findViewById(R.id.alarm_increase_checkbox)).isChecked());
		assertTrue(((CheckBox) settings.findViewById(R.id.alarm_enable_snooze_checkbox)).isChecked());
		assertTrue(((CheckBox) settings.findViewById(R.id.alarm_increase_enable_snooze_checkbox)).isChecked());

		((EditText) settings.findViewById(R.id.alarm_settings_label_title)).setText("Swim");
		// Cancel discards the edited label and leaves the stored alarm unchanged.
		click(settings, R.id.alarm_cancel);
		assertTrue(settings.isFinishing());
		assertEquals("Gym", stored().title);

		request = openFromList(row(0));
		settings = follow(main, AlarmSettingsUI.class).get();
		((EditText) settings.findViewById(R.id.alarm_settings_label_title)).setText("Swim");
		click(settings, R.id.alarm_save);
		back(request);
		assertEquals("Swim", stored().title);
		assertEquals("Swim", text(row(0), R.id.alarm_entry_name));
		// Saving an edit reschedules under the same id, leaving one alert, not two.
		assertEquals(1, alarmAlerts().size());

		request = openFromList(row(0));
		settings = follow(main, AlarmSettingsUI.class).get();
		// Deleting removes the stored alarm, its scheduled alert and its list row.
		click(settings, R.id.alarm_delete);
		assertTrue(settings.isFinishing());
		back(request);
		assertTrue(store().loadAlarms().isEmpty());
		assertTrue(alarmAlerts().isEmpty());
		assertEquals(0, ((ListView) main.findViewById(R.id.alarm_list_view)).getAdapter().getCount());
	}

	@Test
	public void rowBoxSwitchesTheAlarmOnAndOff() {
		// Stored disabled, so launching must not schedule it.
		store().addAlarm(new AlarmObject("", "am06:15", "Never", RINGTONE, 0, -1, 5, 0, 0));
		launch();
		assertTrue(alarmAlerts().isEmpty());
		CheckBox box = (CheckBox) row(0).findViewById(R.id.alarm_entry_on);
		assertFalse(box.isChecked());
		// Ticking the box stores enabled as 1 and schedules the alert; unticking stores 0 and
		// cancels it.
		box.performClick();
		assertEquals(1, stored().enabled);
		assertEquals(1, alarmAlerts().size());
		box.performClick();
		assertEquals(0, stored().enabled);
		assertTrue(alarmAlerts().isEmpty());
	}

	private AlarmDialogActivity goOff() throws Exception {
		// Fires the first alarm alert and starts the alert screen it opened; follow skips any
		// earlier started screens.
		ScheduledAlarm alarm = alarmAlerts().get(0);
		alarmManager().fireAlarm(alarm);
		return follow(main, AlarmDialogActivity.class).get();
	}

	@Test
	public void oneOffAlarmGoesOffSnoozesAndIsDisabled() throws Exception {
		// A one-off alarm at the current minute, with increase 1 and snooze 5.
		store().addAlarm(new AlarmObject("Wake up", thisMinute(), "Never", RINGTONE, 1, -1, 5, 1, 0));
		launch();
		AlarmDialogActivity alert = goOff();
		assertEquals("Wake up", text(alert, R.id.alarm_alert_dialog_text));
		assertTrue(shadowOf(alert.myPlayer).isPrepared());
		// The tone starts at a tenth of full volume.
		assertEquals(0.1f, shadowOf(alert.myPlayer).getLeftVolume(), 0.001);
		// Both a real one-second wait and a second of looper time pass before the volume step is
		// checked.
		Thread.sleep(1100);
		idle(1000);
		assertEquals(20, alert.alarmRunnable.myVolume);
		// The snooze button shows because snooze is positive; once it rings, the one-off alarm is
		// disabled, its snoozeVolume rises to 10 and nothing stays scheduled.
		assertEquals(View.VISIBLE, alert.findViewById(R.id.alarm_alert_dialog_snooze).getVisibility());
		assertEquals(0, stored().enabled);
		assertEquals(10, stored().snoozeVolume);
		assertTrue(alarmAlerts().isEmpty());

		long before = System.currentTimeMillis();
		click(alert, R.id.alarm_alert_dialog_snooze);
		assertTrue(alert.isFinishing());
		long in = alarmAlerts().get(0).triggerAtTime - before;
		// Five minutes is 300000 ms; the extra second covers the time between reading the clock
		// and the click.
		assertTrue(in >= 300000 && in < 301000);

		alert = goOff();
		// A second ring raises snoozeVolume by another 10.
		assertEquals(20, stored().snoozeVolume);
		click(alert, R.id.alarm_alert_dialog_close);
		// Closing resets snoozeVolume to 0 and schedules nothing more.
		assertEquals(0, stored().snoozeVolume);
		assertTrue(alarmAlerts().isEmpty());
	}

	@Test
	public void repeatingAlarmGoesOffAndIsReArmedForItsNextDay() throws Exception {
		// Every day chosen, an empty title and a negative snooze.
		store().addAlarm(new AlarmObject("", thisMinute(), "Mon Tue Wed Thur Fri Sat Sun", RINGTONE, 1, -1, -5, 0, 0));
		launch();
		AlarmDialogActivity alert = goOff();
		// With no title the alert shows Alarm Finished!, and a negative snooze hides the snooze
		// button.
		assertEquals("Alarm Finished!", text(alert, R.id.alarm_alert_dialog_text));
		assertEquals(View.GONE, alert.findViewById(R.id.alarm_alert_dialog_snooze).getVisibility());
		assertEquals(1, stored().enabled);
		long in = alarmAlerts().get(0).triggerAtTime - System.currentTimeMillis();
		// A repeating alarm stays enabled and is re-armed for the same minute tomorrow, about 24
		// hours ahead; the window allows for a clock change in between.
		assertTrue(in > 23 * 3600000L && in <= 25 * 3600000L);
	}

	@Test
	public void alertPlaysTheAlarmsOwnRingtoneElseTheDefault() throws Exception {
		Uri own = Uri.parse("content://settings/system/alarm_alert");
		store().addAlarm(new AlarmObject("", thisMinute(), "Never", own.toString(), 1, -1, 5, 0, 0));
		launch();
		AlarmDialogActivity alert = goOff();
		// The player's data source must be the alarm's own URI.
		assertEquals(DataSource.toDataSource(alert, own), shadowOf(alert.myPlayer).getDataSource());

		store().addAlarm(new AlarmObject("", thisMinute(), "Never", null, 1, -1, 5, 0, 0));
		// The second alarm's alert is built straight from an intent carrying its id, as the alarm
		// broadcast would start it.
		Intent fired = new Intent().setClassName(app, AlarmDialogActivity.class.getName()).putExtra("id", store().loadAlarms().get(1).id);
		alert = Robolectric.buildActivity(AlarmDialogActivity.class, fired).setup().get();
		// With no ringtone stored, the default ringtone URI is played.
		Uri standard = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
		assertEquals(DataSource.toDataSource(alert, standard), shadowOf(alert.myPlayer).getDataSource());
	}

	@Test
	public void closingAfterTheToneEndedRestoresMusic() throws Exception {
		AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		// Music is at 7 and ringMode is off; the alert must mute the music stream and restore it
		// after closing.
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
		prefs().edit().putBoolean("ringMode", false).commit();
		store().addAlarm(new AlarmObject("", thisMinute(), "Never", RINGTONE, 1, -1, 5, 0, 0));
		launch();
		AlarmDialogActivity alert = goOff();
		assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		// AppRun reports every tone as 1000 ms long, so 1500 ms of looper time lets the tone end
		// before closing.
		idle(1500);
		assertFalse(alert.myPlayer.isPlaying());
		click(alert, R.id.alarm_alert_dialog_close);
		idle(1000);
		// The restore is checked after another second of looper time, so it may run as posted
		// work.
		assertEquals(7, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
	}

	@Test
	public void alertForAMissingAlarmOnlyCloses() {
		// No alarm with id 999 is stored.
		Intent fired = new Intent().setClassName(app, AlarmDialogActivity.class.getName()).putExtra("id", 999L);
		AlarmDialogActivity keyed = Robolectric.buildActivity(AlarmDialogActivity.class, fired).setup().get();
		// Volume down is consumed and finishes the screen; on a second instance, the close button
		// does the same.
		assertTrue(keyed.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, null));
		assertTrue(keyed.isFinishing());
		AlarmDialogActivity closed = Robolectric.buildActivity(AlarmDialogActivity.class, fired).setup().get();
		click(closed, R.id.alarm_alert_dialog_close);
		assertTrue(closed.isFinishing());
	}

	@Test
	public void alertOnAColdStartRingsAndReArmsTheNextDay() {
		// A fresh process: no MainTimerUI has run in it.
		MainTimerUI.myContext = null;
		store().addAlarm(new AlarmObject("Run", thisMinute(), "Mon Tue Wed Thur Fri Sat Sun", RINGTONE, 1, -1, 5, 0, 0));
		Intent fired = new Intent().setClassName(app, AlarmDialogActivity.class.getName()).putExtra("id", stored().id);
		// The alert must still find, play and re-arm the alarm without the main screen having set
		// myContext.
		AlarmDialogActivity alert = Robolectric.buildActivity(AlarmDialogActivity.class, fired).setup().get();
		assertEquals("Run", text(alert, R.id.alarm_alert_dialog_text));
		assertTrue(shadowOf(alert.myPlayer).isPrepared());
		long in = alarmAlerts().get(0).triggerAtTime - System.currentTimeMillis();
		assertTrue(in > 23 * 3600000L && in <= 25 * 3600000L);
	}

	@Test
	public void alarmBroadcastStartsTheAlertWithItsExtras() {
		// The receiver is addressed by class name, as the alarm manager's broadcast reaches it.
		Intent broadcast = new Intent().setClassName(app, AlarmActivityReceiver.class.getName()).putExtra("id", 7L).putExtra("title", "Tea");
		app.sendBroadcast(broadcast);
		idle(0);
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(AlarmDialogActivity.class.getName(), started.getComponent().getClassName());
		assertEquals(7L, started.getLongExtra("id", 0));
		assertEquals("Tea", started.getStringExtra("title"));
		// FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a receiver's context, which
		// is not an activity.
		assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
	}

	@Test
	public void bootStartsTheAppInTheBackgroundAndReArmsTheAlarms() {
		// An enabled alarm, with the startup preference left at its default, which starts the app
		// on boot.
		store().addAlarm(new AlarmObject("", "am06:15", "Never", RINGTONE, 1, -1, 5, 0, 0));
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		idle(0);
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(MainTimerUI.class.getName(), started.getComponent().getClassName());
		main = Robolectric.buildActivity(MainTimerUI.class, started).setup().get();
		// Started on boot, the main screen moves its task to the back and re-arms the stored
		// alarm.
		assertTrue(shadowOf(main).isTaskMovedToBack());
		assertEquals(1, alarmAlerts().size());

		// With startup off, boot starts nothing.
		prefs().edit().putBoolean("startup", false).commit();
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		idle(0);
		assertNull(shadowOf(app).getNextStartedActivity());
	}
}
