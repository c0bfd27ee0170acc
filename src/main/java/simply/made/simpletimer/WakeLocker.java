/*
 * Shares one static wake lock among all callers: acquire asks the power service for a full lock
 * that also wakes the device, and release frees that lock and drops the reference.
 */
package simply.made.simpletimer;

import android.content.Context;
import android.os.PowerManager;

/**
 * Holds at most one wake lock that turns the screen on. A second acquire replaces the first, and
 * release is harmless when none is held.
 */
public abstract class WakeLocker {
	private static PowerManager.WakeLock wakeLock;

	@SuppressWarnings("deprecation")
	public static void acquire(Context context) {
		// Frees any earlier lock first, so a repeated acquire never leaves a lock held with no
		// reference left to release it.
		release();
		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "simpletimer:wakelock");
		wakeLock.acquire();
	}

	public static void release() {
		if (wakeLock != null && wakeLock.isHeld()) {
			wakeLock.release();
		}
		wakeLock = null;
	}
}
