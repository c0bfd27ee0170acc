/*
 * Binds alarm records to list rows and schedules them with AlarmManager. getView shows each
 * alarm's time, days, name and on/off state, and tags the row and its checkbox with a letter and
 * position that onClick decodes. A row tap opens AlarmSettingsUI with the alarm's fields for
 * editing. A checkbox tap sets enabled, schedules or cancels the alarm, and saves it through
 * AlarmsDBHelper. loadAlarm turns the stored time and day names into the next trigger instant
 * using setDays and findNextWantedDay, and setAlarm and cancelAlarm build the same intent and
 * request code so that a cancel matches the earlier set.
 */
package simply.made.simpletimer;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class AlarmListViewAdapter extends ArrayAdapter implements View.OnClickListener {
	Activity context;
	int rowLayoutId;
	ArrayList<AlarmObject> alarms;
	/**
	 * Added to an alarm's id to form its PendingIntent request code, so each id gets its own
	 * scheduled entry.
	 */
	private final int ALARM_PENDING_INTENT_BASE = 100;
	

	public AlarmListViewAdapter(Activity myContext, int rowLayoutId,
			ArrayList<AlarmObject> myAlarms) {
		super(myContext, rowLayoutId, myAlarms);
		this.rowLayoutId = rowLayoutId;
		this.context = myContext;
		alarms = myAlarms;
	}
	
	/**
	 * Swaps the list that getView and onClick index into.
	 */
	public void refresh(ArrayList<AlarmObject> myAlarms){
		alarms = myAlarms;
	}

	public View getView(int pos, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View row = inflater.inflate(rowLayoutId, null);
		String myTime = alarms.get(pos).time;
		// Moves the first two characters to the end, so a stored value such as "pm07:30" reads
		// "07:30pm"; one leading zero is then dropped, giving "7:30pm".
		myTime = myTime.substring(2) + myTime.substring(0,2);
		if (myTime.charAt(0) == '0') {
			myTime = myTime.substring(1);
		}
		String myDays = alarms.get(pos).days;
		String myName = alarms.get(pos).title;
		boolean alarmEnabled = (alarms.get(pos).enabled == 1);

		((TextView) (row.findViewById(R.id.alarm_entry_time))).setText(myTime);
		// A null days string is shown as "Never", the same word AlarmDialogActivity treats as no
		// repeat.
		if (myDays != null) {
			((TextView) (row.findViewById(R.id.alarm_entry_day)))
					.setText(myDays);
		} else {
			((TextView) (row.findViewById(R.id.alarm_entry_day)))
					.setText("Never");
		}
		if (myName != null) {
			((TextView) (row.findViewById(R.id.alarm_entry_name)))
					.setText(myName);
		}
		((CheckBox) (row.findViewById(R.id.alarm_entry_on)))
				.setChecked(alarmEnabled);
		((CheckBox) (row.findViewById(R.id.alarm_entry_on))).setTag("r" + pos);
		// setup onclick for checkbox
		((CheckBox) (row.findViewById(R.id.alarm_entry_on)))
				.setOnClickListener(this);

		// setup onclick for whole
		row.setOnClickListener(this);
		// The tag letter tells onClick which view was hit: "l" for the row, "r" for its checkbox;
		// the digits after it are the list position.
		row.setTag("l" + pos);
		return row;
	}

	public void onClick(View v) {
		String tag = (String) v.getTag();
		// Every tag has a one-letter prefix, so the position starts at index 1; for example "r3"
		// gives row 3.
		int rowNum = Integer.parseInt(tag.substring(1));
		AlarmsDBHelper alarmsDBHelper = new AlarmsDBHelper(context);
		if (tag.charAt(0) == 'l') {
			// do full screen stuff in here to edit
			Intent i = new Intent();
			i.setClassName("simply.made.simpletimer", "simply.made.simpletimer.AlarmSettingsUI");
			AlarmObject tempAlarm = alarms.get(rowNum);
			i.putExtra("title", tempAlarm.title);
			i.putExtra("time", tempAlarm.time);
			i.putExtra("days", tempAlarm.days);
			i.putExtra("id", tempAlarm.id);
			i.putExtra("ringtoneUri", tempAlarm.ringtoneUri);
			i.putExtra("snooze", tempAlarm.snooze);
			i.putExtra("increase", tempAlarm.increase);
			i.putExtra("increaseOnSnooze", tempAlarm.increaseSnooze);
			// Request code 234234 is the same one AlarmOnClickListener uses when adding a new
			// alarm.
			context.startActivityForResult(i, 234234);
		} else if (tag.charAt(0) == 'r') {
			// The checkbox has already toggled when the click arrives, so isChecked is the new
			// state.
			if (((CheckBox) v).isChecked()) {
				alarms.get(rowNum).enabled = 1;
				// enabled must be set first, because loadAlarm does nothing while it is 0.
				loadAlarm(alarms.get(rowNum));

				alarmsDBHelper.updateAlarm(alarms.get(rowNum).id,
						alarms.get(rowNum));
			} else {
				// Cancelling needs only the alarm's id to rebuild the matching PendingIntent; the
				// alarm is then stored as disabled.
				cancelAlarm(alarms.get(rowNum));
				alarms.get(rowNum).enabled = 0;

				alarmsDBHelper.updateAlarm(alarms.get(rowNum).id,
						alarms.get(rowNum));
			}
		}
	}

	/**
	 * Does nothing for a disabled alarm. After the same rotation as getView, the hour is parsed
	 * before ':' and the minute from the two digits after it. A "p" adds 12 to hours below 12,
	 * so 7 becomes 19, and 12 am becomes 0.
	 */
	public void loadAlarm(AlarmObject myAlarm) {
		if (myAlarm.enabled != 0) {
			String myTime = myAlarm.time;
			myTime = myTime.substring(2) + myTime.substring(0,2);
			int myHour, myMinute;

			String hourMinute;
			int posOfColon = myTime.indexOf(':');
			hourMinute = myTime.substring(0, posOfColon);
			myHour = Integer.parseInt(hourMinute);

			// need to do 24 hour time
			if (myTime.contains("p") && myHour != 12) {
				// do 24 hour
				myHour += 12;
			} else if (!myTime.contains("p") && myHour == 12) {
				myHour = 0;
			}
			// do minute
			hourMinute = myTime.substring(posOfColon + 1, posOfColon + 3);
			myMinute = Integer.parseInt(hourMinute);

			Calendar myCal = Calendar.getInstance();
			// Milliseconds that passed between creating the calendar and this line, added back
			// onto the trigger time.
			long systemAdvance = (System.currentTimeMillis() - myCal
					.getTimeInMillis());
			// Calendar numbers Sunday 1 through Saturday 7; (day + 5) % 7 maps Monday 2 to index 0
			// and Sunday 1 to index 6 of the setDays flags.
			int currentDayOfWeek = myCal.get(Calendar.DAY_OF_WEEK);
			// Today counts only when it is a chosen day (Monday-first flags), or when none is.
			int wantedDay = setDays(myAlarm.days)[(currentDayOfWeek + 5) % 7]
					|| findNextWantedDay(myAlarm.days) == -1 ? currentDayOfWeek : -1;

			Date alarmTime = myCal.getTime();
			alarmTime.setHours(myHour);
			alarmTime.setMinutes(myMinute);
			alarmTime.setSeconds(0);
			Date now = new Date(System.currentTimeMillis());
			now.setSeconds(0);
			// This branch means later today. Seconds are zeroed, so an alarm set for the current
			// minute counts as passed.
			if ((wantedDay == currentDayOfWeek)
					&& (now.getTime() < alarmTime.getTime())) {
				// if same day just use current calendar
				Date activateTime = myCal.getTime();
				activateTime.setHours(myHour);
				activateTime.setMinutes(myMinute);
				activateTime.setSeconds(0);
				setAlarm(myAlarm, activateTime.getTime() + systemAdvance);
			} else {
				// if different day, move the calendar to that day
				wantedDay = findNextWantedDay(myAlarm.days);
				if (wantedDay == -1) {
					// With no chosen day the alarm goes to tomorrow: Saturday 7 becomes 8 % 8 = 0,
					// which is moved up to Sunday 1.
					wantedDay = (currentDayOfWeek + 1) % 8;
					if (wantedDay == 0) {
						wantedDay++;
					}
				}
				// Equals (wantedDay - currentDayOfWeek) mod 7, with Sunday as 8 or 1 both working;
				// for example Monday 2 to Thursday 5 gives (7 - 2 + 5) % 7 = 3.
				int daysToAdd = (Calendar.SATURDAY - currentDayOfWeek
						+ (wantedDay - Calendar.SATURDAY + 7) % 7) % 7;
				// Zero means the target weekday is today, whose time has already passed, so the
				// alarm moves a full week ahead.
				if (daysToAdd == 0) {
					daysToAdd += 7;
				}
				myCal.add(Calendar.DAY_OF_YEAR, daysToAdd);
				Date activateTime = myCal.getTime();
				activateTime.setHours(myHour);
				activateTime.setMinutes(myMinute);
				activateTime.setSeconds(0);
				setAlarm(myAlarm, activateTime.getTime() + systemAdvance);
			}
		}

	}

	/**
	 * Flags come out in Monday-first order by substring match on the days text, so "Mon, Thur"
	 * sets indexes 0 and 3. Thursday needs "Thur", and null leaves all seven false.
	 */
	public boolean[] setDays(String days) {
		boolean[] daysArray = new boolean[7];

		for (int i = 0; i < 7; i++) {
			daysArray[i] = false;
		}

		if (days != null) {
			if (days.contains("Mon")) {
				daysArray[0] = true;
			}
			if (days.contains("Tue")) {
				daysArray[1] = true;
			}
			if (days.contains("Wed")) {
				daysArray[2] = true;
			}
			if (days.contains("Thur")) {
				daysArray[3] = true;
			}
			if (days.contains("Fri")) {
				daysArray[4] = true;
			}
			if (days.contains("Sat")) {
				daysArray[5] = true;
			}
			if (days.contains("Sun")) {
				daysArray[6] = true;
			}
		}
		return daysArray;

	}

	/**
	 * Looks forward from tomorrow and returns a day number where Monday is 2 and Sunday is 8
	 * rather than 1, so today is checked last; it returns -1 when no day is chosen. For example,
	 * on Friday (6) with "Mon" it checks 7 and 8, wraps 9 to 2, and returns 2.
	 */
	public int findNextWantedDay(String myDays) {
		int wantedDay = -1;

		Calendar myCal = Calendar.getInstance();
		int currentDayOfWeek = myCal.get(Calendar.DAY_OF_WEEK);
		currentDayOfWeek += 1;
		boolean[] daysArray = setDays(myDays);

		for (int i = 0; i < 9; i++) {
			if (currentDayOfWeek == 9) {
				currentDayOfWeek = 2;
			}
			if (daysArray[currentDayOfWeek - 2]) {
				return currentDayOfWeek;
			}
			currentDayOfWeek += 1;
		}
		return wantedDay;
	}

	/**
	 * Schedules AlarmDialogActivity to open at myTime, in wall-clock milliseconds, waking the
	 * device; that screen finds the alarm by the "id" extra.
	 */
	public void setAlarm(AlarmObject myAlarm, long myTime) {
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Intent i = new Intent();
		i.setClassName("simply.made.simpletimer", "simply.made.simpletimer.AlarmDialogActivity");
		i.putExtra("title", myAlarm.title);
		i.putExtra("days", myAlarm.days);
		i.putExtra("ringtoneUri", myAlarm.ringtoneUri);
		i.putExtra("time", myAlarm.time);
		i.putExtra("id", myAlarm.id);

		// An equal intent with the same request code yields the same PendingIntent, so
		// AlarmManager replaces any earlier alarm for this id instead of adding one.
		PendingIntent operation = PendingIntent.getActivity(context,
				(int) (ALARM_PENDING_INTENT_BASE + myAlarm.id), i,
				PendingIntent.FLAG_ONE_SHOT);
		am.set(AlarmManager.RTC_WAKEUP, myTime, operation);
	}

	public void cancelAlarm(AlarmObject myAlarm) {
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Intent i = new Intent();
		i.setClassName("simply.made.simpletimer", "simply.made.simpletimer.AlarmDialogActivity");
		i.putExtra("title", myAlarm.title);
		i.putExtra("days", myAlarm.days);
		i.putExtra("ringtoneUri", myAlarm.ringtoneUri);
		i.putExtra("time", myAlarm.time);
		i.putExtra("id", myAlarm.id);
		// Built exactly as in setAlarm, because cancel only finds the scheduled alarm when the
		// intent and request code match.
		PendingIntent operation = PendingIntent.getActivity(context,
				(int) (ALARM_PENDING_INTENT_BASE + myAlarm.id), i,
				PendingIntent.FLAG_ONE_SHOT);
		am.cancel(operation);
	}
}
