/*
 * Schedules and cancels one-shot wake-up alarms that open AlarmDialogActivity for a stored alarm.
 * loadAlarm turns the alarm's stored time and repeat-day string into the next firing moment and
 * hands it to setAlarm. To do so it uses setDays to read the day string into Monday-first flags
 * and findNextWantedDay to find the next flagged weekday. setAlarm and cancelAlarm build matching
 * PendingIntents keyed by the alarm id, so an alarm scheduled by one can be removed by the other.
 */
package simply.made.simpletimer;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;
import java.util.Date;

public class AlarmSetAndCancel {
    /**
     * Added to the alarm id to form the PendingIntent request code, so each alarm id gets its own
     * code; setAlarm and cancelAlarm must use the same sum.
     */
    private static final int ALARM_PENDING_INTENT_BASE = 100;

    /**
     * Does nothing for a disabled alarm. Otherwise it fires today if the time is still ahead and
     * today is a chosen weekday or no day is chosen, else on the next chosen weekday, or tomorrow
     * when no day is chosen.
     */
    public static void loadAlarm(AlarmObject alarm) {
        if(alarm.enabled != 0) {
            String time = alarm.time;
            // Stored times put the two-letter am/pm suffix first; this moves it back to the end,
            // e.g. "pm07:30" becomes "07:30pm".
            time = time.substring(2) + time.substring(0,2);
            int colon = time.indexOf(':');
            int hour = Integer.parseInt(time.substring(0, colon));
            // Converts the 12-hour hour to 0-23: "07:30pm" gives 19, "12:15am" gives 0 and
            // "12:15pm" stays 12.
            if(time.contains("p") && hour != 12) {
                hour += 12;
            } else if(!time.contains("p") && hour == 12) {
                hour -= 12;
            }
            int minutes = Integer.parseInt(time.substring(colon + 1, colon + 3));

            Calendar c = Calendar.getInstance();
            // Milliseconds that passed between reading the Calendar and this line, added to each
            // computed firing time below.
            long offset = System.currentTimeMillis() - c.getTimeInMillis();
            int dayOfTheWeek = c.get(Calendar.DAY_OF_WEEK);
            // Today counts only when it is a chosen day (Monday-first flags), or when none is.
            int alarmDay = setDays(alarm.days)[(dayOfTheWeek + 5) % 7] || findNextWantedDay(alarm.days) == -1 ? dayOfTheWeek : -1;
            Date alarmTime = c.getTime(); alarmTime.setHours(hour); alarmTime.setMinutes(minutes); alarmTime.setSeconds(0);
            Date nowTime = new Date(System.currentTimeMillis()); nowTime.setSeconds(0);
            if(alarmDay == dayOfTheWeek && nowTime.getTime() < alarmTime.getTime()){
                Date date = c.getTime();
                date.setHours(hour);
                date.setMinutes(minutes);
                date.setSeconds(0);

                long next = date.getTime() + offset;
                setAlarm(alarm, next);
            } else {
                int nextDay = findNextWantedDay(alarm.days);
                //no repeat day chosen, use tomorrow
                if(nextDay == -1){
                    // Tomorrow in Calendar numbering: Saturday (7) wraps through 8 % 8 = 0 to
                    // Sunday (1), and other days just add one.
                    nextDay = (dayOfTheWeek + 1) % 8;
                    if(nextDay == 0) {
                        nextDay = 1;
                    }
                }

                //calculate the number of days until the next wanted day of the week in the future
                int nextInTheFuture = ((7 - dayOfTheWeek + nextDay) % 7);
                // The mod also accepts 8 for Sunday from findNextWantedDay, since 8 and 1 are
                // equal mod 7; e.g. today Wednesday (4) and next Monday (2) give (7 - 4 + 2) % 7 =
                // 5 days. A result of 0 means today's weekday, whose time has passed, so it moves
                // a full week ahead.
                if(nextInTheFuture == 0){
                    nextInTheFuture += 7;
                }
                c.add(Calendar.DAY_OF_YEAR, nextInTheFuture);
                Date nextTime = c.getTime();
                nextTime.setHours(hour);
                nextTime.setMinutes(minutes);
                nextTime.setSeconds(0);

                long next = nextTime.getTime() + offset;
                setAlarm(alarm, next);
            }
        }
    }

    /**
     * Reads a day string such as "Mon Wed Sun" into seven Monday-first flags by substring search;
     * "Thur" must be spelled in full, and null or "Never" gives all false.
     */
    public static boolean[] setDays(String alarmDayString) {
        boolean[] days = new boolean[7];
        for(int i = 0; i < 7; i++){
            days[i] = false;
        }

        if(alarmDayString != null) {
            if (alarmDayString.contains("Mon")) {
                days[0] = true;
            }
            if (alarmDayString.contains("Tue")) {
                days[1] = true;
            }
            if (alarmDayString.contains("Wed")) {
                days[2] = true;
            }
            if (alarmDayString.contains("Thur")) {
                days[3] = true;
            }
            if (alarmDayString.contains("Fri")) {
                days[4] = true;
            }
            if (alarmDayString.contains("Sat")) {
                days[5] = true;
            }
            if (alarmDayString.contains("Sun")) {
                days[6] = true;
            }
        }

        return days;
    }


    /**
     * Searches from tomorrow onward and returns the first flagged day with Monday as 2 and Sunday
     * as 8, or -1 when no day is flagged; today is checked last, as a week ahead.
     */
    public static int findNextWantedDay(String alarmDayString){
        Calendar c = Calendar.getInstance();
        int dayOfTheWeek = c.get(Calendar.DAY_OF_WEEK);
        int check = dayOfTheWeek + 1;
        boolean[] days = setDays(alarmDayString);

        int numDays = 0;
        while(numDays < 9){
            // Wraps from the Sunday slot (8) back to Monday (2), keeping check - 2 inside the 0-6
            // flag range.
            if(check == 9){
                check = 2;
            }

            if(days[check - 2]){
                return check;
            }

            check++;
            numDays++;
        }
        return -1;
    }

    public static void setAlarm(AlarmObject alarm, long millis){
        AlarmManager am = (AlarmManager) MainTimerUI.getAppContext().getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent();
        intent.setClassName("simply.made.simpletimer", "simply.made.simpletimer.AlarmDialogActivity");
        intent.putExtra("id", alarm.id);
        PendingIntent pi = PendingIntent.getActivity(MainTimerUI.getAppContext(), (int)(ALARM_PENDING_INTENT_BASE + alarm.id), intent, PendingIntent.FLAG_ONE_SHOT);

        am.set(AlarmManager.RTC_WAKEUP, millis, pi);
    }

    public static void cancelAlarm(long id) {
        AlarmManager am = (AlarmManager) MainTimerUI.getAppContext().getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent();
        intent.setClassName("simply.made.simpletimer", "simply.made.simpletimer.AlarmDialogActivity");
        intent.putExtra("id", id);
        // Same target class and request code as in setAlarm, so AlarmManager.cancel matches the
        // PendingIntent that was scheduled.
        PendingIntent pi = PendingIntent.getActivity(MainTimerUI.getAppContext(), (int) (ALARM_PENDING_INTENT_BASE + id), intent, PendingIntent.FLAG_ONE_SHOT);

        am.cancel(pi);
    }



}
