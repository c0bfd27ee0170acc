package simply.made.simpletimer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Turns an alarm broadcast into the full-screen alert, holding a wake lock and passing every extra
 * through unchanged.
 */
public class AlarmActivityReceiver extends BroadcastReceiver {
	int finished;
	@Override
	public void onReceive(Context context, Intent intent) {
		
		Intent alarmDialog = new Intent();
		WakeLocker.acquire(context);		
		alarmDialog.putExtras(intent.getExtras());
		alarmDialog.setClassName("simply.made.simpletimer", "simply.made.simpletimer.AlarmDialogActivity");
		// need the new task flag for launching an activity outside of an activity context
		alarmDialog.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(alarmDialog);
		
		
	}



}
