package simply.made.simpletimer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;

@SuppressLint("WorldWriteableFiles")
public class AlarmDialogActivity extends Activity {
	// media player
	MediaPlayer myPlayer;
	// access to db
	AlarmsDBHelper alarmsDBHelper;
	// alarmObject
	AlarmObject myAlarm;
	// my runnable
	AlarmDialogRunnable alarmRunnable;
	// alarm alert text
	TextView alarmAlert;
	// ringtone path
	Uri ringTonePath;
	KeyguardManager.KeyguardLock lock;

	/**
	 * Shows the alert for the stored alarm whose id matches the "id" extra. If none matches, only
	 * the layout is shown and alarmRunnable stays null.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The wake lock and keyguard are taken before the layout is set. finish and onPause
		// release both, and onResume takes them again.
		WakeLocker.acquire(this);
		// On a cold start no MainTimerUI has run yet, so AlarmSetAndCancel schedules through
		// the application until it does.
		if (MainTimerUI.getAppContext() == null) {
			MainTimerUI.myContext = getApplicationContext();
		}
		
		Intent newIntent = new Intent();
		newIntent.setClassName("simply.made.simpletimer", "simply.made.simpletimer.MainTimerUI");
		newIntent.putExtra("startup", true);
		startActivity(newIntent);
		
		KeyguardManager km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
		lock = km.newKeyguardLock(KEYGUARD_SERVICE);
		lock.disableKeyguard();

		// setup
		setContentView(R.layout.alarm_alert_dialog);
		loadPreferences();

		Bundle myBundle = this.getIntent().getExtras();

		// alarm alert
		alarmAlert = (TextView) this.findViewById(R.id.alarm_alert_dialog_text);

		// db helper
		alarmsDBHelper = new AlarmsDBHelper(this);

		// Get the alarm
		ArrayList<AlarmObject> alarms = alarmsDBHelper.loadAlarms();
		// A missing "id" extra reads as 0.
		long myAlarmID = myBundle.getLong("id");
		myAlarm = null;
		for (int i = 0; i < alarms.size(); i++) {
			if (alarms.get(i).id == myAlarmID) {
				myAlarm = alarms.get(i);
				break;
			}
		}

		if (myAlarm != null) {
			String title = myAlarm.title;
			String days = myAlarm.days;
			String time = myAlarm.time;
			ringtoneUri = myAlarm.ringtoneUri;
			snoozeTime = myAlarm.snooze;
			increase = myAlarm.increase;
			increaseSnooze = myAlarm.increaseSnooze;
			// Each showing raises the stored snooze volume by 10 and the close button resets it to
			// 0, so repeated snoozes ring louder: 0, then 10, then 20.
			snoozeVolume = myAlarm.snoozeVolume + 10;

			if (ringtoneUri != null) {
				ringTonePath = Uri.parse(ringtoneUri);
			}

			// reset alarm, disabled unless it repeats on some day
			if (days == null || days.equals("Never")) {
				myAlarm = new AlarmObject(title, time, days, ringtoneUri, 0,
						myAlarmID, snoozeTime, increase, increaseSnooze, snoozeVolume);
			} else {
				myAlarm = new AlarmObject(title, time, days, ringtoneUri, 1,
						myAlarmID, snoozeTime, increase, increaseSnooze, snoozeVolume);
			}
			// Saved before the alert starts, so the new enabled flag and snooze volume persist
			// however the dialog is dismissed.
			alarmsDBHelper.updateAlarm(myAlarm.id, myAlarm);

			// Set up the alert
			if (title == null || title.length() == 0) {
				title = "Alarm Finished!";
			}
			alarmAlert.setText(title);

			// Load alarm
			AlarmSetAndCancel.loadAlarm(myAlarm);

			// get buttons
			close = (Button) this.findViewById(R.id.alarm_alert_dialog_close);
			snooze = (Button) this.findViewById(R.id.alarm_alert_dialog_snooze);
			LinearLayout layout = (LinearLayout) this
					.findViewById(R.id.alarm_alert_background);

			// set button
			int mainColor = 0xFFB0B0B0;
			layout.setBackgroundColor(Color.BLACK);
			close.getBackground().setColorFilter(mainColor,
					PorterDuff.Mode.MULTIPLY);
			close.setTextColor(Color.WHITE);
			
			// A snooze time of 0 or less hides the button, and the starting volume below reads
			// that visibility.
			if (snoozeTime>0){
				snooze.getBackground().setColorFilter(mainColor,
						PorterDuff.Mode.MULTIPLY);
				snooze.setTextColor(Color.WHITE);
			}
			else{
				snooze.setVisibility(View.GONE);
			}

			myPlayer = new MediaPlayer();
			alarmRunnable = new AlarmDialogRunnable();
			// Starts at 10 when ramping is on and either the snooze ramp is off or snooze is
			// available. Otherwise it starts at the preference volume. With the snooze ramp on,
			// the first tick replaces this value with snoozeVolume.
			if ((increase > 0
					&& increaseSnooze <1)||(increase > 0
							&& increaseSnooze >0 && this.snooze.getVisibility()==View.VISIBLE)) {
				alarmRunnable.myVolume = 10;
			} else {
				alarmRunnable.myVolume = alarmVolume;
			}
			AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			// Read here as well as when ringing starts. The stop branch restores the music stream
			// to this value.
			alarmRunnable.currentVolume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
			// The first tick runs inline, and each tick then reposts itself every 1000 ms on the
			// main thread.
			alarmRunnable.run();
		}
	}

	
	/**
	 * Any key stops the alarm but leaves snoozeVolume as it is, unlike the close button. With no
	 * matching alarm there is nothing to stop, and the screen only closes.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent evt){
		if (alarmRunnable != null) alarmRunnable.keepRunning = false;
		finish();
		return true;
	}
	@Override
	public void finish(){
		super.finish();
		lock.reenableKeyguard();
		WakeLocker.release();
	}
	@Override
	public void onPause() {
		super.onPause();
		lock.reenableKeyguard();
		WakeLocker.release();
	}

	@Override
	public void onResume() {
		super.onResume();
		WakeLocker.acquire(this);
		lock.disableKeyguard();
	}	
	/**
	 * After keepRunning turns false, the tick already posted takes the else branch, stops
	 * playback, restores the music volume, releases the player and posts nothing more.
	 */
	protected class AlarmDialogRunnable implements Runnable {
		private Handler myHandler = new Handler();
		public boolean keepRunning = true;
		public boolean hasVibrated = false;
		public boolean hasRang = false;
		long currentTime = 0;
		long updateTime = 0;
		int currentVolume;
		int myVolume;
		AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		AudioManager audio;

		@Override
		public void run() {
			if (keepRunning) {

				// A new player is made only when ringing is enabled and one of two things holds:
				// no player exists, or the player is stopped with looping on (or has not rung yet).
				// An alarm without a tone path rings the defaults below. On top of that, alarmMode
				// must be set or the ringer must be in normal mode.
				if ((enableRing && (myPlayer == null || (!myPlayer.isPlaying()
						&& (ringMode || !hasRang))) && (alarmMode
						|| am.getRingerMode() == AudioManager.RINGER_MODE_NORMAL))) {
					// mediaplayer not playing (or any ring at all), ringMode
					// RINGER_MODE_NORMAL mode

					// containers for ring tone; the player replaced is done with
					if (myPlayer != null) myPlayer.release();
					myPlayer = new MediaPlayer();

					// container variables
					Uri myDefaultSystemAlarmTone;
					Uri myDefaultRingtone;
					Uri myDefaultNotification;

					try {
						myDefaultRingtone = RingtoneManager
								.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
						myDefaultSystemAlarmTone = RingtoneManager
								.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
						// bundled raw sound resource
						myDefaultNotification = Uri
								.parse("android.resource://"
										+ AlarmDialogActivity.this
												.getPackageName()
										+ "/" + R.raw.beep);
						// the alarm's own ringtone, else the defaults
						if (ringTonePath != null) {
							myPlayer.setDataSource(
									AlarmDialogActivity.this.context,
									ringTonePath);
						} else if (myDefaultSystemAlarmTone != null) {
							myPlayer.setDataSource(
									AlarmDialogActivity.this.context,
									myDefaultSystemAlarmTone);
						} else if (myDefaultNotification != null) {
							myPlayer.setDataSource(
									AlarmDialogActivity.this.context,
									myDefaultNotification);
						} else {
							myPlayer.setDataSource(
									AlarmDialogActivity.this.context,
									myDefaultRingtone);
						}

						// set stream and looping, set vol
						myPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
						myPlayer.setLooping(false);
						audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
						currentVolume = audio
								.getStreamVolume(AudioManager.STREAM_MUSIC);
						// The music stream is muted while the tone plays on the alarm stream. The
						// value read just before is what the stop branch restores.
						audio.setStreamVolume(AudioManager.STREAM_MUSIC, 0,
								AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
						// The 0–100 preference is scaled to MediaPlayer's 0.0–1.0 range, so 70
						// becomes 0.7.
						myPlayer.setVolume(alarmVolume / 100f, alarmVolume / 100f);

						//set ringMode looping
						myPlayer.setLooping(AlarmDialogActivity.this.ringMode);
						myPlayer.prepare();
						myPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

							@Override
							public void onPrepared(MediaPlayer preparedPlayer) {
								preparedPlayer.start();
							}
						});

					} catch (IOException e) {
						e.printStackTrace();
					}
					// Set even when setting the source throws, so without ringMode no retry
					// follows.
					hasRang = true;
				}

				if (myPlayer != null) {
					// Applied every tick, replacing the alarmVolume level set when ringing
					// started.
					myPlayer.setVolume(myVolume / 100f, myVolume / 100f);
				}

				// With vibrateMode set it vibrates for 750 ms on every tick, otherwise only once.
				if (enableVibrate && (vibrateMode || !hasVibrated)) { // Vibrator
					Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
					v.vibrate(750);
					hasVibrated = true;
				}

				if (!myHandler.postDelayed(this, 1000)) {
					Log.e("ERROR", "Cannot postDelayed");
				}
				
				// Without the snooze ramp, volume rises 10 each time more than increase seconds
				// have passed, capped at alarmVolume. With increase 5 and a start of 10, it
				// reaches 100 after nine steps, about 45 s.
				if (increaseSnooze<1){
					if (currentTime == 0 || updateTime == 0) {
						updateTime = System.currentTimeMillis();
					}
					currentTime = System.currentTimeMillis();
					if (currentTime-updateTime > (increase*1000)) {
						myVolume += 10;
						updateTime = currentTime;
						if (myVolume > alarmVolume) {
							myVolume = alarmVolume;
						}
					}
				}
				else{
					if (increaseSnooze > 0){
						// With the snooze ramp, the stored count is used directly, capped at
						// alarmVolume.
						myVolume = snoozeVolume;
						if (myVolume > alarmVolume){
							myVolume = alarmVolume;
						}
					}
				}
				
			}// end runner
			else // stop music playing and volume set
			{
				// Volume is restored whenever ringing started, as audio is set only then, even
				// if the tone has already finished.
				if (audio != null) {
					// reset volume
					audio.setStreamVolume(AudioManager.STREAM_MUSIC,
							currentVolume, AudioManager.FLAG_PLAY_SOUND);
					audio.setStreamVolume(AudioManager.STREAM_MUSIC,
							currentVolume, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
				}
				if (myPlayer != null) {
					if (myPlayer.isPlaying()) {
						// stop
						myPlayer.stop();
					}
					myPlayer.release();
				}

			}
		}
	}

	// close button
	Button close;
	Button snooze;
	
	boolean lightMode;
	boolean notification;
	boolean customNotification;
	boolean ringMode;
	boolean alarmMode;
	boolean enableRing;
	boolean useLed;
	int ledColor;
	int alarmVolume;
	boolean vibrateMode;
	boolean enableVibrate;
	boolean VibrateMode;
	String ringtoneUri;
	int snoozeTime;
	int increase;
	int increaseSnooze;
	int snoozeVolume;
	
	Context context;

	/**
	 * Also sets context, which setDataSource needs, so this must run before the runnable. Keys
	 * that are absent take the defaults shown, and volume defaults to 100.
	 */
	private void loadPreferences() {
		this.context = AlarmDialogActivity.this;
		SharedPreferences settings = getSharedPreferences("preferences",
				Context.MODE_PRIVATE);
		lightMode = settings.getBoolean("lightMode", false);
		notification = settings.getBoolean("notification", true);
		customNotification = settings.getBoolean("customNotification", true);
		ringMode = settings.getBoolean("ringMode", true);
		alarmMode = settings.getBoolean("alarmMode", true);
		enableRing = settings.getBoolean("ring", true);
		useLed = settings.getBoolean("useLed", true);
		ledColor = settings.getInt("ledColor", 0);
		alarmVolume = settings.getInt("volume", 100);
		vibrateMode = settings.getBoolean("vibrateMode", false);
		enableVibrate = settings.getBoolean("vibrate", true);
	}

	/**
	 * Stopping the runnable first lets its next tick silence the player. Snooze re-arms snoozeTime
	 * minutes ahead, so 5 gives 300000 ms. Close resets snoozeVolume to 0.
	 */
	public void onClick(View v) {
		// With no matching alarm, Close only closes the screen.
		if (alarmRunnable == null) {
			finish();
			return;
		}
		alarmRunnable.keepRunning = false;
		if (v.getId() == R.id.alarm_alert_dialog_snooze) {			
			// Snooze for x minutes
			AlarmSetAndCancel.cancelAlarm(myAlarm.id);
			AlarmSetAndCancel.setAlarm(myAlarm, System.currentTimeMillis() + (60000 * snoozeTime));
		} else {
			myAlarm.snoozeVolume = 0;
			alarmsDBHelper.updateAlarm(myAlarm.id, myAlarm);
		}

		finish();
	}

}
