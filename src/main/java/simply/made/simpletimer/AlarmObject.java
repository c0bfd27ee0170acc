/*
 * Plain record for one alarm, as stored by AlarmsDBHelper and passed between the list, the
 * settings intents and the alert screen; enabled is 1 or 0 as the list adapter sets it, and id
 * also forms the PendingIntent request code.
 */
package simply.made.simpletimer;

public class AlarmObject {

	public String title;
	public String days;
	public String time;
	public String ringtoneUri;
	public int snooze;
	public int increase;
	public int increaseSnooze;
	public int snoozeVolume;
	public int enabled;
	public long id;

	AlarmObject(String title, String time, String days, String ringtoneUri,
			int enabled, long id, int snooze, int increase, int increaseSnooze) {
		this.title = title;
		this.days = days;
		this.time = time;
		this.enabled = enabled;
		this.id = id;
		this.ringtoneUri = ringtoneUri;
		this.snooze = snooze;
		this.increase = increase;
		this.increaseSnooze = increaseSnooze;
		// This constructor starts snoozeVolume at 0; the other one takes it as a value.
		this.snoozeVolume = 0;
	}
	
	AlarmObject(String title, String time, String days, String ringtoneUri,
			int enabled, long id, int snooze, int increase, int increaseSnooze, int snoozeVolume) {
		this.title = title;
		this.days = days;
		this.time = time;
		this.enabled = enabled;
		this.id = id;
		this.ringtoneUri = ringtoneUri;
		this.snooze = snooze;
		this.increase = increase;
		this.increaseSnooze = increaseSnooze;
		this.snoozeVolume = snoozeVolume;
	}

}
