package simply.made.simpletimer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

public class StopWatchBroadcastReceiver extends BroadcastReceiver {

	int finished;

	@Override
	public void onReceive(Context context, Intent intent) {
		WakeLocker.acquire(context);

		new Runnable() {
			private Handler myHandler = new Handler();
			long currentTime = System.currentTimeMillis();
			public void run() {
				// Reposts itself every second until two seconds have passed since creation, then
				// gives back the wake lock. The first call runs synchronously inside onReceive.
				if (!((System.currentTimeMillis() - currentTime) >= 2000)) {
					myHandler.postDelayed(this, 1000);
				} else {
					WakeLocker.release();
				}
			}
		}.run();

	}
}
