/*
 * Converts between AlarmObject instances and rows of the alarms table. Each public method builds
 * its own AlarmsDB from the stored context, which opens the database, and then hands one query or
 * write to it. loadAlarms turns the time-sorted cursor into a list. addAlarm and updateAlarm copy
 * the nine non-key fields into ContentValues, and deleteEntry removes a row by id.
 */
package simply.made.simpletimer;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;

public class AlarmsDBHelper {
	
	Context context;
	
	AlarmsDBHelper(Context context) {
		this.context = context;
	}
	
	public ArrayList<AlarmObject> loadAlarms() {
		AlarmsDB alarmsDB = new AlarmsDB(context);
		long id;
    	String time;
		String days;
		String title;
		String ringtoneUri;
    	int    enabled;
    	int snooze;
    	int volume;
    	int increase;
    	int increaseSnooze;
    	
    	
		ArrayList<AlarmObject> alarms = new ArrayList<AlarmObject>();
		
    	Cursor alarmCursor = alarmsDB.fetchAllEntries();
    	// Column indices are looked up once, before the loop; fetchAllEntries selects exactly
    	// these ten names, so each lookup finds its column.
    	int idColumn = alarmCursor.getColumnIndex("_id");
    	int timeColumn = alarmCursor.getColumnIndex("time");
    	int daysColumn = alarmCursor.getColumnIndex("days");
    	int titleColumn = alarmCursor.getColumnIndex("title");
    	int enabledColumn = alarmCursor.getColumnIndex("enabled");
    	int ringtoneColumn = alarmCursor.getColumnIndex("ringtoneUri");
    	int snoozeColumn = alarmCursor.getColumnIndex("snooze");
    	int increaseColumn = alarmCursor.getColumnIndex("increase");
    	int increaseSnoozeColumn = alarmCursor.getColumnIndex("increase_snooze");
    	int snoozeVolumeColumn = alarmCursor.getColumnIndex("snooze_volume");
        // An empty table leaves moveToFirst false, so an empty list is returned rather than null.
        if (alarmCursor.moveToFirst()) {
            do {     
            	id = alarmCursor.getLong(idColumn);
            	time = alarmCursor.getString(timeColumn);
        		days = alarmCursor.getString(daysColumn);
        		title = alarmCursor.getString(titleColumn);
        		enabled = alarmCursor.getInt(enabledColumn);
        		ringtoneUri = alarmCursor.getString(ringtoneColumn);  
        		snooze = alarmCursor.getInt(snoozeColumn);
        		increase = alarmCursor.getInt(increaseColumn);
        		increaseSnooze = alarmCursor.getInt(increaseSnoozeColumn);
        		volume = alarmCursor.getInt(snoozeVolumeColumn);
        		
        		// Arguments follow the constructor's own order (title, time, days, ringtone,
        		// enabled, id, then the four snooze fields), which differs from the cursor's
        		// column order; keep the two aligned when adding a field.
        		alarms.add(new AlarmObject(title, time, days, ringtoneUri, enabled, id, snooze, increase, increaseSnooze, volume));
            } while (alarmCursor.moveToNext());
        }
        alarmCursor.close();
		
		return alarms;
	}
	
	public boolean addAlarm(AlarmObject alarm) {
		AlarmsDB alarmsDB = new AlarmsDB(context);
    	ContentValues alarmEntry = new ContentValues();
    	// No _id is put, so the table's AUTOINCREMENT key assigns the new row's id; the result is
    	// true when insert reports a row id.
    	alarmEntry.put("title", alarm.title);
    	alarmEntry.put("time", alarm.time);
    	alarmEntry.put("days", alarm.days);
    	alarmEntry.put("enabled", alarm.enabled);
    	alarmEntry.put("ringtoneUri", alarm.ringtoneUri);
    	alarmEntry.put("snooze", alarm.snooze);
    	alarmEntry.put("increase", alarm.increase);
    	alarmEntry.put("increase_snooze", alarm.increaseSnooze);
    	alarmEntry.put("snooze_volume", alarm.snoozeVolume);
    	return alarmsDB.addEntry(alarmEntry);
	}
	
	public boolean updateAlarm(long id, AlarmObject alarm) {
		AlarmsDB alarmsDB = new AlarmsDB(context);
		ContentValues alarmEntry = new ContentValues();
    	// All nine non-key columns are overwritten from the object, so every field is written with
    	// whatever value the object currently holds.
    	alarmEntry.put("title", alarm.title);
    	alarmEntry.put("time", alarm.time);
    	alarmEntry.put("enabled", alarm.enabled);
    	alarmEntry.put("days", alarm.days);
    	alarmEntry.put("ringtoneUri", alarm.ringtoneUri);
    	alarmEntry.put("snooze", alarm.snooze);
    	alarmEntry.put("increase", alarm.increase);
    	alarmEntry.put("increase_snooze", alarm.increaseSnooze);
    	alarmEntry.put("snooze_volume", alarm.snoozeVolume);
    	
    	return alarmsDB.updateEntry(id, alarmEntry);
	}
	
	public boolean deleteEntry(long myID) {
		AlarmsDB alarmsDB = new AlarmsDB(context);
    	return alarmsDB.deleteEntry(myID);
	}

	
}
