/*
 * On each broadcast it receives, opens the main timer screen with a startup extra, unless the
 * stored "startup" preference (which defaults to true) has been turned off.
 */
package simply.made.simpletimer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

@SuppressLint("WorldWriteableFiles") public class SetAlarmsAtBoot extends BroadcastReceiver {
	@Override
    public void onReceive(Context context, Intent intent) {   
		SharedPreferences mySharedPreferences = context.getSharedPreferences("preferences", Activity.MODE_PRIVATE);   
		
    	boolean startupPref = mySharedPreferences.getBoolean("startup", true);
    	
    	if (startupPref) {
            Intent i = new Intent();
			i.setClassName("simply.made.simpletimer", "simply.made.simpletimer.MainTimerUI");
			i.putExtra("startup", true);
			// A receiver's context is not an activity, so the new-task flag is needed to start one
			// from here.
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(i);
    	}
    }
}
