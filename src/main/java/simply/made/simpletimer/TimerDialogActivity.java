/*
 * Shows the full-screen alert when a timer fires and keeps sounding it until it is dismissed.
 * onCreate takes a wake lock, disables the keyguard, loads the alert preferences into fields and
 * starts TimerDialogRunnable. The runnable ticks every two seconds on the main thread, starting
 * the ringtone and vibrating as the preferences allow. Any key press or onClick clears
 * keepRunning; on its next tick the runnable stops reposting, restores the music volume and
 * releases the player. finish and onPause both re-enable the keyguard and release the wake lock
 * taken in onCreate.
 */
package simply.made.simpletimer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnPreparedListener;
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

@SuppressLint("WorldWriteableFiles") 
public class TimerDialogActivity extends Activity {
	
	int alarmVolume;
	boolean VibrateMode;
	boolean lightMode;
	boolean enableRing;
	boolean enableVibrate;
	boolean useLed;
	int ledColor;
	boolean alarmMode;
	boolean ringMode;
	boolean vibrateMode;
	boolean notification;
	boolean customNotification;
	String ringtoneUri;
	Uri ringTonePath;
	TimerDialogRunnable alarmRunnable;
	TextView alarmAlert;
	MediaPlayer myPlayer;
	Button close;
	Button snooze;
	Context context;
	
	/**
	 * Disabled in onCreate so the alert shows over the lock screen; finish and onPause re-enable
	 * it.
	 */
	KeyguardManager.KeyguardLock lock;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		
		WakeLocker.acquire(this);		
		KeyguardManager km = (KeyguardManager) getSystemService(Activity.KEYGUARD_SERVICE);  
		lock = km.newKeyguardLock("keyguard");  
		lock.disableKeyguard();  
		
		setContentView(R.layout.alarm_alert_dialog);
		loadPreferences();
		
		alarmAlert = (TextView) findViewById(R.id.alarm_alert_dialog_text);
		close = (Button) findViewById(R.id.alarm_alert_dialog_close);
		snooze = (Button) findViewById(R.id.alarm_alert_dialog_snooze);
		LinearLayout layout = (LinearLayout) findViewById(R.id.alarm_alert_background);
		
		layout.setBackgroundColor(Color.BLACK);
		
		close.getBackground().setColorFilter(0xFFB0B0B0, PorterDuff.Mode.MULTIPLY);
		close.setTextColor(Color.WHITE);
		snooze.getBackground().setColorFilter(0xFFB0B0B0, PorterDuff.Mode.MULTIPLY);
		snooze.setTextColor(Color.WHITE);
		snooze.setVisibility(View.GONE);
		
		// Creating the player here makes myPlayer non-null on every tick, so the ring condition
		// always goes through its isPlaying and hasRang test rather than the null branch.
		myPlayer = new MediaPlayer();
		
		alarmRunnable = new TimerDialogRunnable();
		// The first tick runs synchronously inside onCreate; later ticks come from the handler's
		// delayed posts.
		alarmRunnable.run();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Every key is consumed, and returning true keeps it from reaching other handlers; the
		// player and the volume are cleaned up on the runnable's next tick, not here.
		alarmRunnable.keepRunning = false;
		finish();
		return true;
	}
	
	private void loadPreferences(){
		context = this;
		
		SharedPreferences mySharedPreferences = getSharedPreferences("preferences", Activity.MODE_PRIVATE);
		lightMode = mySharedPreferences.getBoolean("lightMode", false);
		notification = mySharedPreferences.getBoolean("notification", true);
		customNotification = mySharedPreferences.getBoolean("customNotification", true);
		ringMode = mySharedPreferences.getBoolean("ringMode", true);
		alarmMode = mySharedPreferences.getBoolean("alarmMode", true);
		enableRing = mySharedPreferences.getBoolean("ring", true);
		useLed = mySharedPreferences.getBoolean("useLed", true);
		ledColor = mySharedPreferences.getInt("ledColor", 0);
		alarmVolume = mySharedPreferences.getInt("volume", 100);
		vibrateMode = mySharedPreferences.getBoolean("vibrateMode", false);
		enableVibrate = mySharedPreferences.getBoolean("vibrate", true);

		// With no stored ringtone, the system default ringtone URI is used as a string and then
		// parsed back into ringTonePath.
		ringtoneUri = mySharedPreferences.getString("ringtone", RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE).toString());
        ringTonePath = Uri.parse(ringtoneUri);
	}
	
	public void onClick(View v) {
		alarmRunnable.keepRunning = false;
		finish();
	}
	
	@Override
	public void finish() {
		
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
	
	
	protected class TimerDialogRunnable implements Runnable {
		AudioManager audio;
		
		private Handler myHandler = new Handler();
		/**
		 * Read on every tick; once it is false, the runnable stops reposting itself, so the loop
		 * ends within one two-second delay.
		 */
		public boolean keepRunning = true;
		public boolean hasVibrated = false;
		
		int currentVolume;
		AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		public boolean hasRang = false;
		
		@Override
		public void run() {
            if (keepRunning) {
    			// Starts a new player only when ringing is enabled and the current player is idle.
    			// ringMode must ask for repeats or nothing has rung yet. Either alarmMode is on or
    			// the phone's ringer is in normal mode. For example, with ringMode off the first
    			// tick rings once and later ticks skip this block; with it on the tone loops, and
    			// if playback stops, a later tick restarts it.
    			if (enableRing && (myPlayer == null || (!myPlayer.isPlaying() && (ringMode || !hasRang)) && ringTonePath != null) && (alarmMode || (am != null && am.getRingerMode() == AudioManager.RINGER_MODE_NORMAL))){
    				// The player it replaces is done with.
    				if (myPlayer != null) myPlayer.release();
    				myPlayer = new MediaPlayer();
    				try {
    					myPlayer.setDataSource("" + ringTonePath);
    					myPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
    					myPlayer.setLooping(false);
    					audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
    		            // The music stream's level is saved in currentVolume and muted while the
    		            // alarm plays on the alarm stream; the stop branch writes the saved level
    		            // back.
    		            currentVolume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
    					audio.setStreamVolume(AudioManager.STREAM_MUSIC, 0, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);	
    					// Player volume is the percentage preference as a 0-to-1 fraction, e.g. 75
    					// becomes 0.75 on both channels.
    					myPlayer.setVolume((float) alarmVolume / 100, (float) alarmVolume / 100);
    					myPlayer.setLooping(ringMode);
    					myPlayer.prepare();
    					myPlayer.setOnPreparedListener(new OnPreparedListener() {          
    	                    @Override
    	                    public void onPrepared(MediaPlayer mp) {
    	                    	mp.start();
    	                    }
    	            	});
    				} catch (IOException e) {
    					// If the chosen ringtone cannot be read, retries with the default
    					// ringtone, then the bundled sound, then the default notification sound. A
    					// failed prepare leaves the player in its error state, so it is reset first.
    					try {
    						myPlayer.reset();

    						Uri defUri= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
    						Uri ringtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
    						// Bundled raw sound resource as a fallback
    						Uri backupUri = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.beep);
    						if (ringtoneUri != null) myPlayer.setDataSource(context, ringtoneUri );
    						else if (backupUri != null) myPlayer.setDataSource(context, backupUri);
    						else myPlayer.setDataSource(context, defUri );
    						myPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
    						myPlayer.setLooping(false);
    						audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
    			            currentVolume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
    						audio.setStreamVolume(AudioManager.STREAM_MUSIC, 0, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);	
    						myPlayer.setVolume((float) alarmVolume / 100, (float) alarmVolume / 100);
    						myPlayer.setLooping(ringMode);
    						myPlayer.prepare();
    						myPlayer.setOnPreparedListener(new OnPreparedListener() {          
    		                    @Override
    		                    public void onPrepared(MediaPlayer mp) {
    		                    	mp.start();
    		                    }
    		            	});
    					} catch (IOException e2) {
    						// If the fallback also fails, this tick stays silent; hasRang is still
    						// set below, so ringing is tried again only when ringMode is on.
    						e2.printStackTrace();
    					}
    				}
    				hasRang = true;
    			}
    			// With vibrateMode on, every two-second tick gives a one-second pulse; otherwise
    			// only the first tick vibrates.
    			if (enableVibrate && (vibrateMode || !hasVibrated)){
    				Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
    				vibrator.vibrate(1000);
    				hasVibrated = true;
    				
    			}
    			
    			// Reposting is what keeps the loop alive; postDelayed returns false when the
    			// handler's looper is quitting, and then no further tick runs.
    			if (!myHandler.postDelayed(this, 2000)) {
    				Log.e("ERROR", "Cannot postDelayed");
    			}
				}
		    else {
		    	// Music volume is restored whenever ringing started, as audio is set only then,
		    	// even if the tone has already finished.
		    	if (audio != null) {
		    		audio.setStreamVolume(AudioManager.STREAM_MUSIC, currentVolume, AudioManager.FLAG_PLAY_SOUND);
		            audio.setStreamVolume(AudioManager.STREAM_MUSIC, currentVolume, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
		    	}
		    	if (myPlayer != null) {
		    		if (myPlayer.isPlaying()) {
		    			myPlayer.stop();
		    		}
		    		myPlayer.release();
		    	}
		    	
		    	
		    }

		}
	}
}
