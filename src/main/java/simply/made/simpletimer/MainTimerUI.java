/*
 * Runs a three-tab clock screen: a countdown timer typed on a digit keypad, a lap stopwatch, and a
 * list of alarms read through AlarmsDBHelper. onCreate collects the views, restores saved laps,
 * loads alarms and preferences, and then applies the theme. All persisted state shares one
 * SharedPreferences file. The countdown is a ClockRunnable that reposts itself on a Handler and
 * redraws the display and notification; an AlarmManager entry that opens TimerDialogActivity at
 * the finish backs it. StopWatchTimer ticks the same way every 100 ms and schedules repeating
 * broadcasts for its vibrate and ring intervals. Returning from Settings reloads preferences and
 * re-themes.
 */
package simply.made.simpletimer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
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
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;

@SuppressLint("WorldWriteableFiles")
public class MainTimerUI extends Activity implements OnItemClickListener {
	
	/**
	 * Holds the activity set by onCreate or by the onActivityResult runnable. getAppContext hands
	 * it out statically and returns null until onCreate has run.
	 */
	static Context myContext;
	public static Context getAppContext() {
        return myContext;
    }

	/* Timer Code */
	/* ********************************************************************************************************** */
	ClockRunnable clockRunnable = null;
	/**
	 * Built in onCreate. The finished dialog and a NOTIFICATION_FINISH_ACTIVITY result clear its
	 * keepRunning flag, so its next pass restores the music volume and ends instead of reposting.
	 */
	AlarmRunnable alarmRunnable = null;
	TextView timerView;
	/**
	 * Reassigned in onCreate. The inner timer classes use it to reach runOnUiThread and to create
	 * their MediaPlayers.
	 */
	Activity act = this;
	/**
	 * Set to this activity at the end of loadStopWatch and null before that call. The lap option
	 * dialogs and the fallback ringtone in AlarmRunnable read it.
	 */
	Context context;
	/**
	 * Mirrors the last keypad text written by setClickedText, in the hyphen-padded form such as
	 * "--:-1:23".
	 */
	String timeString;
	Button addAlarmButton;
	
	/**
	 * Slots 0 to 9 are the digit keys in order, 10 is Start, 11 Recent and 12 Delete.
	 * gatherButtons fills every slot, and the theme and setButtonSet loops dereference each one,
	 * so every id must exist in the layout.
	 */
	Button[] startSet = new Button[13];
	Button[] stopSet = new Button[2];
	Button[] stopWatchSet = new Button[3];
	
	/**
	 * Looping player of R.raw.silence that plays while the timer or stopwatch is timing. Both
	 * thread classes release and recreate it in start() and pause it when idle, so it must exist
	 * before either can start.
	 */
	MediaPlayer silence;
	
	/**
	 * Notification ids for the ongoing countdown, the finished alert that replaces it, and the
	 * stopwatch. cancelNotification compares its argument against these.
	 */
	private final int TIMER_NOTIFICATION_ID = 123123;
	private final int FINISHED_NOTIFICATION_ID = 898732;
	private final int STOPWATCH_NOTIFICATION_ID = 31472;
	/**
	 * Request codes for startActivityForResult and for the timer's PendingIntent. When
	 * cancelAlarmManager gets TIMER_CODE, it also cancels the activity-launching alarm.
	 */
	private final int SETTINGS_CODE = 2304234;
	private final int TIMER_CODE = 2304234;
	
	/**
	 * These keep the vibrate and ring repeating broadcasts apart. Both target the same receiver
	 * class, so only the request code makes their PendingIntents distinct.
	 */
	private final int STOPWATCH_VIB = 987987;
	private final int STOPWATCH_RING = 546456;
	
	/**
	 * Request code used when the Close activity is started at the timer's finish. onActivityResult
	 * checks for it to silence alarmRunnable.
	 */
	private final int NOTIFICATION_CLOSE_ACTIVITY = 919230;
	private final int NOTIFICATION_FINISH_ACTIVITY = 981298;
	
	/**
	 * The open Standard or Recent list dialog. standardMenu records which of the two it shows, so
	 * onItemClick reads the matching preference keys.
	 */
	private Dialog timePickDialog;
	private boolean standardMenu;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WakeLocker.release();
		act = this;
		
		setContentView(R.layout.activity_main_timer_ui);
		
		// Created here so that the first ClockRunnable or StopWatchTimer start has a player to
		// release.
		silence = MediaPlayer.create(act, R.raw.silence);
        silence.setLooping(true);
        
        myContext = act;
        
		timerView = (TextView) findViewById(R.id.timer);
		// Order matters. gatherButtons, loadStopWatch and alarmOnCreate fill startSet, the
		// stopwatch texts, lapTimeStrings, addAlarmButton and alarmsDBHelper, and loadPreferences
		// sets lightMode; swapTheme reads all of them.
		gatherButtons();
		loadStopWatch();
		alarmOnCreate();
		loadPreferences();
		swapTheme(lightMode);
		
		alarmRunnable = new AlarmRunnable();
		selectedTabText = (TextView) findViewById(R.id.timer_tab_text);
		
		// Only AlarmRunnable reads this, to check whether the ringer is in normal mode.
		am = (AudioManager) getSystemService(AUDIO_SERVICE);
		
		timerTab = (TextView) findViewById(R.id.timer_tab_text);
		stopWatchTab = (TextView) findViewById(R.id.stopwatch_tab_text);
		
		// Selecting the timer tab also needs unselectedTabColorId, which swapTheme has just set.
		timerTab.setTextColor(Color.WHITE);
		layoutSwitcherOnClick(findViewById(R.id.timer_tab_layout));
		
		// A launch carrying the boolean extra startup sends the task to the background right after
		// the UI is built, so the activity starts hidden.
		if (getIntent().getExtras() != null) {
			if (getIntent().getExtras().getBoolean("startup", false)) {
				super.moveTaskToBack(true);
			}
		}
	}
	
	/**
	 * Attaches the fade_out animation to the timer panel.
	 */
	public void transition() {
		 Animation fade = AnimationUtils.loadAnimation(this,R.anim.fade_out);
		 LinearLayout layout = (LinearLayout) findViewById(R.id.timer_background_layout);
		 layout.setAnimation(fade);
	}
	
	/**
	 * createNotification sets these when it posts each kind. cancelNotification does nothing
	 * unless one is true, so it never touches mNotificationManager before createNotification has
	 * assigned it.
	 */
	boolean timerNotificationShowing = false;
	boolean stopWatchNotificationShowing = false;
	TextView timerTab, stopWatchTab, selectedTabText;
	/**
	 * Hides all three panels and greys all three tabs, then shows the panel and colours the tab
	 * whose id matches v. An id that matches none leaves every panel hidden. selectedTabColorId is
	 * a color resource resolved through getColor, while unselectedTabColorId is already a color
	 * value.
	 */
	public void layoutSwitcherOnClick(View v) {
		TextView alarmTab = (TextView) findViewById(R.id.alarm_tab_text);
		((LinearLayout) findViewById(R.id.stopwatch_background)).setVisibility(View.GONE);
		((LinearLayout) findViewById(R.id.timer_background_layout)).setVisibility(View.GONE);
		((LinearLayout) findViewById(R.id.alarm_background)).setVisibility(View.GONE);
		
		timerTab.setTextColor(unselectedTabColorId);
		alarmTab.setTextColor(unselectedTabColorId);
		stopWatchTab.setTextColor(unselectedTabColorId);
		
		
		if (v.getId() == R.id.timer_tab_layout) {
			timerTab.setTextColor(getResources().getColor(selectedTabColorId));
			((LinearLayout) findViewById(R.id.timer_background_layout)).setVisibility(View.VISIBLE);
		} else if (v.getId() == R.id.stopwatch_tab_layout) {
			stopWatchTab.setTextColor(getResources().getColor(selectedTabColorId));
			((LinearLayout) findViewById(R.id.stopwatch_background)).setVisibility(View.VISIBLE);
		} else if (v.getId() == R.id.alarm_tab_layout) {
			alarmTab.setTextColor(getResources().getColor(selectedTabColorId));
			((LinearLayout) findViewById(R.id.alarm_background)).setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Schedules a one-shot RTC_WAKEUP alarm, time seconds from now, that starts
	 * TimerDialogActivity with the ringtone; for time 90 it fires 90,000 ms after the current
	 * clock. The PendingIntent uses TIMER_CODE whatever requestCode is passed, and
	 * cancelAlarmManager rebuilds the same intent to remove it.
	 */
	public void setAlarmManager(long time, int requestCode) {
		AlarmManager am = (AlarmManager) getSystemService( Activity.ALARM_SERVICE );
	    Intent i = new Intent();
	    i.setClassName("simply.made.simpletimer", "simply.made.simpletimer.TimerDialogActivity");
	    i.putExtra("title", "Timer Finished!");
	    i.putExtra("ringtoneUri", ringTonePath);

	    PendingIntent pi = PendingIntent.getActivity(this, TIMER_CODE, i, 0);                                    

	    am.set( AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 1000 * time, pi);
	}
	
	/**
	 * The first broadcast fires time seconds from now and then repeats every time seconds; with
	 * 60, both the delay and the interval are 60,000 ms. requestCode keeps the vibrate and ring
	 * schedules as separate PendingIntents.
	 */
	public void setRepeatingAlarmManager(long time, int requestCode) {
		AlarmManager am = (AlarmManager) getSystemService( Activity.ALARM_SERVICE );
	    Intent i = new Intent();
	    i.setClassName("simply.made.simpletimer", "simply.made.simpletimer.StopWatchBroadcastReceiver");

	    PendingIntent pi = PendingIntent.getBroadcast(this, requestCode, i, 0);                                    

	    am.setRepeating( AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + (time * 1000), time * 1000, pi);
	}
	
	/**
	 * AlarmManager.cancel matches an equal intent and request code, so each PendingIntent is
	 * rebuilt with the same target class and code it was set with. TIMER_CODE also cancels the
	 * activity alarm, and every call cancels any broadcast alarm with that code.
	 */
	public void cancelAlarmManager(int requestCode) {
		AlarmManager alarmManager = (AlarmManager) this.getSystemService(Context.ALARM_SERVICE);
		if (requestCode == TIMER_CODE) {
			Intent timerIntent = new Intent();
			timerIntent.setClassName("simply.made.simpletimer", "simply.made.simpletimer.TimerDialogActivity");
			timerIntent.putExtra("title", "Timer Finished!");
			timerIntent.putExtra("ringtoneUri", ringTonePath);
			PendingIntent timerSender = PendingIntent.getActivity(this, requestCode, timerIntent, 0);                                    
			
			alarmManager.cancel(timerSender);
		}

		Intent intent = new Intent();
		intent.setClassName("simply.made.simpletimer", "simply.made.simpletimer.StopWatchBroadcastReceiver");
		PendingIntent sender = PendingIntent.getBroadcast(this, requestCode, intent, 0);  

	    alarmManager.cancel(sender);
	}
	
	
	/**
	 * Both ways of dismissing do the same two steps: they stop alarmRunnable from ringing or
	 * vibrating again and remove the timer notification.
	 */
	public void showAlarmFinishedDialog() {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);

		alert.setTitle("Alarm");
		alert.setMessage("Timer Finished!");

		alert.setNegativeButton("Okay", new OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				alarmRunnable.keepRunning = false;
				cancelNotification(TIMER_NOTIFICATION_ID);
			}
		});
		alert.setOnCancelListener(new OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				alarmRunnable.keepRunning = false;
				cancelNotification(TIMER_NOTIFICATION_ID);
			}
		});
		alert.show();
	}
	
	/**
	 * The multiply filter with 0xffb0b0b0 darkens each button background; swapTheme later
	 * reapplies or replaces the same filter.
	 */
	public void gatherButtons(){
		startSet[0] = (Button) findViewById(R.id.zero);
		startSet[1] = (Button) findViewById(R.id.one);
		startSet[2] = (Button) findViewById(R.id.two);
		startSet[3] = (Button) findViewById(R.id.three);
		startSet[4] = (Button) findViewById(R.id.four);
		startSet[5] = (Button) findViewById(R.id.five);
		startSet[6] = (Button) findViewById(R.id.six);
		startSet[7] = (Button) findViewById(R.id.seven);
		startSet[8] = (Button) findViewById(R.id.eight);
		startSet[9] = (Button) findViewById(R.id.nine);

		startSet[10] = (Button) findViewById(R.id.start);
		startSet[11] = (Button) findViewById(R.id.recent);
		startSet[12] = (Button) findViewById(R.id.delete);

		stopSet[0] = (Button) findViewById(R.id.stop);
		stopSet[1] = (Button) findViewById(R.id.standard);

		stopWatchSet[0] = (Button) findViewById(R.id.stopwatch_start);
		stopWatchSet[1] = (Button) findViewById(R.id.stopwatch_lap);
		stopWatchSet[2] = (Button) findViewById(R.id.stopwatch_clear);
		
		int color = 0xffb0b0b0;
		
		for (int i = 0; i < startSet.length; i++) {
			Log.i("DBG", "i = " + i);
			startSet[i].getBackground().setColorFilter(color, PorterDuff.Mode.MULTIPLY);
		}
		for (int i = 0; i < stopSet.length; i++) {
			stopSet[i].getBackground().setColorFilter(color, PorterDuff.Mode.MULTIPLY);
		}
		for (int i = 0; i < stopWatchSet.length; i++) {
			stopWatchSet[i].getBackground().setColorFilter(color, PorterDuff.Mode.MULTIPLY);
		}
	}
	
	/**
	 * Light mode shows the overlay images light_image_1 to light_image_21 and uses blue text on
	 * white panels. Dark mode hides them and tints the buttons grey with white text on black. Both
	 * end by rebuilding the alarm and lap adapters, whose row layouts read the lightMode field,
	 * not this parameter, so the field must already hold the same value.
	 */
	public void swapTheme(boolean lightMode) {
		if (lightMode) {
			
			// Each image id is looked up by name; findViewById must find all 21, since the next
			// call dereferences the result.
			for (int i = 1; i < 22; i++) {
				int imageResource = getResources().getIdentifier("light_image_" + i, "id", getPackageName());
				ImageView im = (ImageView) findViewById(imageResource);
		    		im.setVisibility(View.VISIBLE);
			}
			
			selectedTabColorId = R.color.holo_blue;
			unselectedTabColorId = Color.LTGRAY;
			
			for (int i = 0; i < startSet.length; i++) {
				startSet[i].getBackground().setColorFilter(0, PorterDuff.Mode.MULTIPLY);
				startSet[i].setTextColor(getResources().getColor(R.color.holo_blue));
			}
			for (int i = 0; i < stopSet.length; i++) {
				stopSet[i].getBackground().setColorFilter(0, PorterDuff.Mode.MULTIPLY);
				stopSet[i].setTextColor(getResources().getColor(R.color.holo_blue));
			}
			for (int i = 0; i < stopWatchSet.length; i++) {
				stopWatchSet[i].getBackground().setColorFilter(0, PorterDuff.Mode.MULTIPLY);
				stopWatchSet[i].setTextColor(getResources().getColor(R.color.holo_blue));
			}
			addAlarmButton.getBackground().setColorFilter(0, PorterDuff.Mode.MULTIPLY);
			addAlarmButton.setTextColor(getResources().getColor(R.color.holo_blue));
			
			timerView.setTextColor(0xff33B5E5);
			stopWatchTimerText.setTextColor(0xff33B5E5);
			stopWatchTimerTotalText.setTextColor(Color.GRAY);
			((LinearLayout) findViewById(R.id.timer_background_layout)).setBackgroundColor(Color.WHITE);
			((LinearLayout) findViewById(R.id.stopwatch_background)).setBackgroundColor(Color.WHITE);
			((LinearLayout) findViewById(R.id.tab_layout)).setBackgroundColor(Color.WHITE);
			
			
			((LinearLayout) findViewById(R.id.alarm_background)).setBackgroundColor(Color.WHITE);
		} else {
			
			for (int i = 1; i < 22; i++) {
				int imageResource = getResources().getIdentifier("light_image_" + i, "id", getPackageName());
				ImageView im = (ImageView) findViewById(imageResource);
		    		im.setVisibility(View.INVISIBLE);
			}
			
			selectedTabColorId = R.color.holo_blue;
			unselectedTabColorId = Color.LTGRAY;
			
			int color = 0xffb0b0b0;
			
			for (int i = 0; i < startSet.length; i++) {
				startSet[i].getBackground().setColorFilter(color, PorterDuff.Mode.MULTIPLY);
				startSet[i].setTextColor(Color.WHITE);
			}
			for (int i = 0; i < stopSet.length; i++) {
				stopSet[i].getBackground().setColorFilter(color, PorterDuff.Mode.MULTIPLY);
				stopSet[i].setTextColor(Color.WHITE);
			}
			for (int i = 0; i < stopWatchSet.length; i++) {
				stopWatchSet[i].getBackground().setColorFilter(color, PorterDuff.Mode.MULTIPLY);
				stopWatchSet[i].setTextColor(Color.WHITE);
			}
			addAlarmButton.getBackground().setColorFilter(color, PorterDuff.Mode.MULTIPLY);
			addAlarmButton.setTextColor(Color.WHITE);
			
			timerView.setTextColor(0xff33B5E5);
			stopWatchTimerText.setTextColor(0xff33B5E5);
			stopWatchTimerTotalText.setTextColor(Color.WHITE);
			((LinearLayout) findViewById(R.id.timer_background_layout)).setBackgroundColor(Color.BLACK);
			((LinearLayout) findViewById(R.id.stopwatch_background)).setBackgroundColor(Color.BLACK);
			((LinearLayout) findViewById(R.id.tab_layout)).setBackgroundColor(Color.BLACK);
			((LinearLayout) findViewById(R.id.alarm_background)).setBackgroundColor(Color.BLACK);
		}
		refreshAlarms();
		loadLapsListView();
	}
	
	/**
	 * Only toggles clickability; the buttons keep their look.
	 */
	public void setButtonSet(Button[] buttonSet, boolean enable) {

		for (int i = 0; i < buttonSet.length; i++) {
			buttonSet[i].setClickable(enable);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_main_timer_ui, menu);
		return true;
	}
	@Override
	    public boolean onOptionsItemSelected(MenuItem item) {
	        // Handle presses on the action bar items
	        switch (item.getItemId()) {
	            // Settings is opened for a result so that onActivityResult can reload preferences
	            // and the theme on return.
	            case R.id.menu_settings:
	            	Intent settings = new Intent();
	            	settings.setClassName("simply.made.simpletimer", "simply.made.simpletimer.Settings");
            		startActivityForResult(settings,SETTINGS_CODE);
	                return true;
	            default:
	                return super.onOptionsItemSelected(item);
	        }
	    }
	
	@Override
	protected void onActivityResult( final int requestCode, final int resultCode,
	        final Intent data) {
		
		// Waits until the layout is available again before reloading the settings
		new Runnable() {
		    private Handler handler = new Handler();
		    // run() is called directly once. If alarm_list_view is not found yet, it reposts
		    // itself every 10 ms on its handler until the view exists, then reloads preferences,
		    // re-themes and refreshes the alarms.
		    public void run() {
		    	myContext = act;
		      View v = findViewById(R.id.alarm_list_view);
		      if (v == null) {
		          handler.postDelayed(this, 10);
		      } else {
		    	  loadPreferences();
		  		 swapTheme(lightMode);
		  		 // A return from the Close activity started at the finish stops the ringing and
		  		 // vibration loop.
		  		 if (requestCode == NOTIFICATION_FINISH_ACTIVITY && alarmRunnable != null) {
		  			 alarmRunnable.keepRunning = false;
		  		 }
		  		 refreshAlarms();
		      }
		    }
		  }.run();
		 
	}
	
	/**
	 * Drops leading hyphens and colons, then reads the rest as s, m:s or h:m:s. "--:-1:23" becomes
	 * "1:23" and gives 83, "01:02:03" gives 3723, and "45" gives 45. Text made only of hyphens and
	 * colons, such as "--:--:--", gives -99, as does text with three or more colons. Any other
	 * non-digit makes Integer.parseInt throw NumberFormatException.
	 */
	public int parseTime(String time) { //returns time in seconds
		int timeInSeconds = -99;
		
		if (time.replaceAll("-", "").replaceAll(":", "").length() == 0) { //If no numbers, return -99
			return timeInSeconds;
		}
		
		int numLocation = 0;
		while (numLocation < time.length() && (time.charAt(numLocation) == '-' || time.charAt(numLocation) == ':')) {
			numLocation++;
		}
		if (numLocation != time.length())
			time = time.substring(numLocation);
		
		if (time.contains(":")) {
			int colonCount = 0;
			int location;
			for (int pos = 0; pos < time.length(); pos++) {
				if (time.charAt(pos) == ':') colonCount++;
			}
			
			switch (colonCount) {
				case 1: {
					location = time.indexOf(':');
					int minutes = Integer.parseInt(time.substring(0,location));
					int seconds = Integer.parseInt(time.substring(location + 1));
					timeInSeconds = minutes * 60 + seconds;
					break;
				}
				case 2: {
					location = time.indexOf(':');
					int hours = Integer.parseInt(time.substring(0,location));
					time = time.substring(location + 1);
					location = time.indexOf(':');
					int minutes = Integer.parseInt(time.substring(0,location));
					int seconds = Integer.parseInt(time.substring(location + 1));
					timeInSeconds = hours * 60 * 60 + minutes * 60 + seconds;
					
					break;
				}
			}
		} else {
			timeInSeconds = Integer.parseInt(time);
		}
		return timeInSeconds;
	}
	
	/**
	 * Formats seconds as hh:mm:ss, then turns every leading zero before the first other digit into
	 * a hyphen. 90 becomes "00:01:30" and then "--:-1:30". 0 becomes "--:--:--", the same text as
	 * the -1 sentinel. Hours past 99 add a digit, so 360000 gives "100:00:00".
	 */
	public String getTimerString(int timeInSeconds) {
		String timerString = "";
		if (timeInSeconds == -1) 
			return "--:--:--";
		int hours = timeInSeconds / (60 * 60);
		timeInSeconds -= hours * 60 * 60;
		
		int minutes = timeInSeconds / 60;
		timeInSeconds -= minutes * 60;
		
		int seconds = timeInSeconds;
		
		if (hours < 10) {
			timerString = timerString + "0";
		}
		timerString = timerString + hours + ":";
		
		if (minutes < 10) {
			timerString = timerString + "0";
		}
		timerString = timerString + minutes + ":";
		
		if (seconds < 10) {
			timerString = timerString + "0";
		}
		timerString = timerString + seconds;
		
		// Leading zeros are shown as hyphens
		for (int pos = 0; pos < timerString.length(); pos++) {
			if (timerString.charAt(pos) != '0' && timerString.charAt(pos) != '-' && timerString.charAt(pos) != ':') {
				break;
			} else if (timerString.charAt(pos) == '0') {
				timerString = timerString.substring(0, pos) + "-" + timerString.substring(pos + 1); 
			}
		}
		return timerString;
	}
	
	/**
	 * Keeps five recent durations, most recent first, under recentTime1 to recentTime5. A value
	 * already in the list moves to the front; a new one pushes the rest down and drops the last.
	 * With the defaults [30, 60, 300, 900, 3600], 300 gives [300, 30, 60, 900, 3600] and 120 gives
	 * [120, 30, 60, 300, 900].
	 */
	@SuppressLint("WorldWriteableFiles")
	public void updateRecents(int timeInSeconds) {
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		int[] recentTimes = new int[5];
		recentTimes[0] = settings.getInt("recentTime1", 30);
		recentTimes[1] = settings.getInt("recentTime2", 60);
		recentTimes[2] = settings.getInt("recentTime3", (60 * 5));		 
		recentTimes[3] = settings.getInt("recentTime4", (60 * 15));
		recentTimes[4] = settings.getInt("recentTime5", (60 * 60));
		
		int i = 0; 
		while (i < recentTimes.length && recentTimes[i] != timeInSeconds) {
			i++;
		}
		// When the value is not found, this acts as if the last slot held it, so the shift
		// discards the oldest entry.
		if (i == recentTimes.length) i--;
		for (int j = i; j > 0; j--) {
			recentTimes[j] = recentTimes[j-1];
		}
		recentTimes[0] = timeInSeconds;
		
		SharedPreferences.Editor editor = settings.edit();
		for (i = 0; i < recentTimes.length; i++) {
			String temp = "recentTime" + (i+1);
			editor.putInt(temp, recentTimes[i]);
		}
		editor.commit();
	}
	
	/**
	 * Reads the duration back from the display, so a resume after a pause continues from the
	 * frozen remaining time. The first start builds a fresh ClockRunnable. A later call on a
	 * paused one sets its duration and calls start() again, which never starts the thread a second
	 * time.
	 */
	public void startTimer() {
		int timeInSeconds = parseTime(timerView.getText().toString());
		
		updateRecents(timeInSeconds);
		String timerString = getTimerString(timeInSeconds);
		timerView.setText(timerString);
		
		if (clockRunnable == null) {
			clockRunnable = new ClockRunnable();
			clockRunnable.timeInSeconds = timeInSeconds;
			clockRunnable.isRunning = true;
			clockRunnable.start();
		}
		
			// After the first branch, isRunning is already true, so this block only rewrites the
			// same duration.
			clockRunnable.timeInSeconds = timeInSeconds;
			if (!clockRunnable.isRunning) {
				clockRunnable.isRunning = true;
				clockRunnable.start();
			}
		
	}

	/**
	 * Assigned on each createNotification call that posts; cancelNotification depends on it.
	 */
	private NotificationManager mNotificationManager;
	
	/**
	 * Posts or updates the timer or stopwatch notification from a time string in hh:mm:ss form,
	 * possibly hyphen-padded. With notifications turned off, it only removes the timer one. At the
	 * finish, when a timer's time reads zero, it starts Close for a result, may flash the LED, and
	 * replaces the ongoing notification with the finished one.
	 */
	public void createNotification(boolean paused, String time, int notificationType) {
		if (notification) {
			
			if (notificationType == TIMER_NOTIFICATION_ID) timerNotificationShowing = true;
			else if (notificationType == STOPWATCH_NOTIFICATION_ID) stopWatchNotificationShowing = true;
			
			mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			int timerIcon = 0;
			
			Notification notifyDetails;
			// The plain app icon is used for a timer when custom icons are off and for any paused
			// notification. Otherwise the icon shows the largest nonzero unit of the time.
			if (!customNotification && notificationType != STOPWATCH_NOTIFICATION_ID)
				notifyDetails = new Notification(R.drawable.icon, "Timer Created", System.currentTimeMillis());
			else if (paused)
				notifyDetails = new Notification(R.drawable.icon, "Timer Created", System.currentTimeMillis());
			else {
				String notificationName = "";
				time = time.replaceAll("-", "0");
				// After the hyphens are swapped for zeros, only a three-digit hour such as
				// "100:00:00" exceeds 8 characters. It maps to the name hour10 with no color
				// suffix.
				if (time.length() > 8) {
					notificationName = "hour10";
				} else {
					int hours, minutes, seconds;
					// The fixed offsets assume hh:mm:ss. For example, "--:-1:30" becomes
					// "00:01:30", so hours is 0 and minutes is 1, and with the default color White
					// the name is minute1white.
					hours = Integer.parseInt(time.substring(0,2));
					minutes = Integer.parseInt(time.substring(3,5));
					seconds = Integer.parseInt(time.substring(6));

					if (hours > 0) {
						notificationName += "hour" + hours + notificationColor.toLowerCase();
					} else if (minutes > 0) {
						notificationName += "minute" + minutes + notificationColor.toLowerCase();
					} else {
						notificationName += "second" + seconds + notificationColor.toLowerCase();
					}
				}
				// getIdentifier returns 0 when no drawable has that name.
				timerIcon = getResources().getIdentifier("drawable/" + notificationName, null, getPackageName());
				notifyDetails = new Notification(timerIcon, "Timer Created", System.currentTimeMillis());
			}
			// The plain icon's branch keeps the hyphens, so a finished timer reads as zeros too.
			if (!paused && time.equals("--:--:--")) time = "00:00:00";
			
			// The ongoing flag keeps the running notification from being swiped away.
			notifyDetails.flags = Notification.FLAG_ONGOING_EVENT;
			
			Context context = getApplicationContext();
			CharSequence contentTitle = "Timer Set";
			CharSequence contentText = time;
			
			if (paused) contentText = "Timer Paused";
			// These "00:00:00" checks match the hyphen-free form of the finished time above.
			if (time.equals("00:00:00")) contentText = "Timer Finished";
			
			
			Intent notifyIntent = new Intent();
			notifyIntent.setClassName("simply.made.simpletimer", "simply.made.simpletimer.Close");
			// Only the finish starts Close for its result; each update of a running or paused
			// timer or stopwatch only posts the notification.
			if (time.equals("00:00:00") && notificationType == TIMER_NOTIFICATION_ID) {
				startActivityForResult(notifyIntent,NOTIFICATION_FINISH_ACTIVITY);
			}
			// This flag affects only the PendingIntent below; the startActivityForResult call
			// above has already used the intent.
			notifyIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			PendingIntent intent = PendingIntent.getActivity(this, 0, notifyIntent, PendingIntent.FLAG_CANCEL_CURRENT);
			notifyDetails.setLatestEventInfo(context, contentTitle, contentText, intent);
			
			// Assigning FLAG_SHOW_LIGHTS replaces the ongoing flag rather than adding to it, so
			// the finished notification is not ongoing. The LED blinks 100 ms on and 100 ms off.
			// ledColor 0 to 6 picks a fixed ARGB value, and any other value falls back to the one
			// for 0.
			if (time.equals("00:00:00") && useLed && notificationType == TIMER_NOTIFICATION_ID) {
				notifyDetails.flags = Notification.FLAG_SHOW_LIGHTS;
				notifyDetails.ledOnMS = 100;
				notifyDetails.ledOffMS = 100;
				switch (ledColor) {
				case 0:
					notifyDetails.ledARGB = 0xffff0000;
					break;
				case 1: 
					notifyDetails.ledARGB = 0xff00ff00;
					break;
				case 2:
					notifyDetails.ledARGB = 0xff0000ff; 
					break;
				case 3:
					notifyDetails.ledARGB = 0xff800080;
					break;
				case 4:
					notifyDetails.ledARGB = 0xffff6a00;
					break;
				case 5:
					notifyDetails.ledARGB = 0xffffff00;
					break;
				case 6:
					notifyDetails.ledARGB = 0xffffffff;
					break;
				default:
					notifyDetails.ledARGB = 0xffff0000;
				}
			}
			
			// Running and paused updates reuse their own id, so each replaces the previous one.
			// The timer's finish instead cancels the ongoing notification and posts under
			// FINISHED_NOTIFICATION_ID.
			if (!time.equals("00:00:00") || notificationType != TIMER_NOTIFICATION_ID) {
				if (notificationType == TIMER_NOTIFICATION_ID)
					mNotificationManager.notify(notificationType, notifyDetails);
				else if (notificationType == STOPWATCH_NOTIFICATION_ID)
					mNotificationManager.notify(notificationType, notifyDetails);
			} else {
				mNotificationManager.cancel(notificationType);
				mNotificationManager.notify(FINISHED_NOTIFICATION_ID, notifyDetails);
			}
		} else {
			cancelNotification(TIMER_NOTIFICATION_ID);
		}
	}
	
	/**
	 * Clearing the timer also removes the finished notification; clearing the stopwatch removes
	 * only its own id.
	 */
	public void cancelNotification(int notificationType) {
		if (timerNotificationShowing || stopWatchNotificationShowing) {
			if (notificationType == TIMER_NOTIFICATION_ID) {
				timerNotificationShowing = false;
				mNotificationManager.cancel(TIMER_NOTIFICATION_ID);
				mNotificationManager.cancel(FINISHED_NOTIFICATION_ID);
			} else if (notificationType == STOPWATCH_NOTIFICATION_ID) {
				stopWatchNotificationShowing = false;
				mNotificationManager.cancel(notificationType);
			}
		}
	}

	/**
	 * -1 clears the display, -2 deletes the last digit, and 0 to 9 append a digit. Digits pack
	 * right to left into hh:mm:ss, padded with hyphens to six places, so "123" becomes "--:-1:23"
	 * and a delete from there gives "--:--:12". Past six digits the hour field grows. Once the
	 * text is 9 characters, as in "123:45:67", more digits are refused with a toast while delete
	 * still works.
	 */
	public void setClickedText(int number){
		if (number == -1) {
			timerView.setText("--:--:--");
		} else {
			String current = timerView.getText().toString();
			
			if (current.length() == 9 && number != -2) {
				Toast.makeText(this, "Times over 999:99:99 aren't supported", Toast.LENGTH_SHORT).show();	
			} else {
				current = current.replaceAll(":", "").replaceAll("-", "").trim();
				
				if (number == -2) {
					if (current.length() > 0)
						current = current.substring(0, current.length() - 1);
				} else {
					current = current + number;
				}
				String temp = "";
				while (temp.length() + current.length() < 6) {
					temp+="-";
				}
				temp+=current;
				current = temp.substring(0,temp.length()-4) + ":" + temp.substring(temp.length()-4,temp.length()-2) + ":" + temp.substring(temp.length() - 2);
				
				timerView.setText(current);
				timeString = current;
			}
		}
	}

	@SuppressLint("WorldWriteableFiles")
	public void onClick(View v) {
		int[] times = new int[5];

		if (v.getId() == R.id.zero) {
			// Zero is ignored on an empty display, so a typed duration never begins with a zero
			// digit.
			if (!timerView.getText().toString().equals("--:--:--")) {
				setClickedText(0);
			}
		} else if (v.getId() == R.id.one) {
			setClickedText(1);
		} else if (v.getId() == R.id.two) {
			setClickedText(2);
		} else if (v.getId() == R.id.three) {
			setClickedText(3);
		} else if (v.getId() == R.id.four) {
			setClickedText(4);
		} else if (v.getId() == R.id.five) {
			setClickedText(5);
		} else if (v.getId() == R.id.six) {
			setClickedText(6);
		} else if (v.getId() == R.id.seven) {
			setClickedText(7);
		} else if (v.getId() == R.id.eight) {
			setClickedText(8);
		} else if (v.getId() == R.id.nine) {
			setClickedText(9);
		}

		else if (v.getId() == R.id.start) {
			// Start doubles as Pause. While the timer runs, this freezes the countdown, cancels
			// the finish alarm, makes Start, Recent and Stop clickable, and posts a paused
			// notification.
			if (clockRunnable != null && clockRunnable.isRunning) {

				((Button) v).setText("Start");
				clockRunnable.isRunning = false;
				cancelAlarmManager(TIMER_CODE);
				((Button) findViewById(R.id.start)).setClickable(true);
				((Button) findViewById(R.id.recent)).setClickable(true);
				((Button) findViewById(R.id.stop)).setClickable(true);

				createNotification(true, timerView.getText().toString(), TIMER_NOTIFICATION_ID);

			} else if (!timerView.getText().toString()
					.equals("--:--:--")) {
				((TextView) v).setText("Pause");
				// Starting needs a non-empty display. Every keypad button is then made unclickable
				// except Recent and this one, which now reads Pause.
				startTimer();
				setButtonSet(startSet, false);
				((Button) findViewById(R.id.recent)).setClickable(true);
				((Button) v).setClickable(true);
			}
		}

		else if (v.getId() == R.id.standard) {
			// Standard durations come from standardTime1 to standardTime5, with the same defaults
			// as the recents; onItemClick handles the pick.
			SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

				times[0] = settings.getInt("standardTime1", 30);
				times[1] = settings.getInt("standardTime2", 60);
				times[2] = settings.getInt("standardTime3", 60 * 5);
				times[3] = settings.getInt("standardTime4", 60 * 15);
				times[4] = settings.getInt("standardTime5", 60 * 60);
				
				String intArrayStrings[] = new String[times.length];
				for (int i = 0; i < times.length; i++) {
					intArrayStrings[i] = getTimerString(times[i]);
				}
			
		
						AlertDialog.Builder builder = new AlertDialog.Builder(this);
						builder.setTitle("Choose a time");
						ListView modeList = new ListView(this);
						ArrayAdapter<String> standardAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, android.R.id.text1, intArrayStrings);
						modeList.setAdapter(standardAdapter);
						builder.setView(modeList);
						timePickDialog = builder.create();
						
						
			    		modeList.setOnItemClickListener(this);
			    		standardMenu = true;
			    		timePickDialog.show();
			
		} else if (v.getId() == R.id.recent) {
			SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
				times[0] = settings.getInt("recentTime1", 30);
				times[1] = settings.getInt("recentTime2", 60);
				times[2] = settings.getInt("recentTime3", 60 * 5);
				times[3] = settings.getInt("recentTime4", 60 * 15);
				times[4] = settings.getInt("recentTime5", 60 * 60);
				
					String intArrayStrings[] = new String[times.length];
					for (int i = 0; i < times.length; i++) {
						intArrayStrings[i] = getTimerString(times[i]);
					}
				
						
							AlertDialog.Builder builder = new AlertDialog.Builder(this);
							builder.setTitle("Choose a time");
							ListView modeList = new ListView(this);
				    		ArrayAdapter<String> recentAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, android.R.id.text1, intArrayStrings);
				    		modeList.setAdapter(recentAdapter);
				    		builder.setView(modeList);
							timePickDialog = builder.create();
			    		modeList.setOnItemClickListener(this);
			    		standardMenu = false;
			    		timePickDialog.show();
			
		} else if (v.getId() == R.id.stop) {
			// Stop leaves clockRunnable in place with isRunning false, so its loop keeps polling
			// every second and the next Start reuses it.
			if (clockRunnable != null) {
				clockRunnable.isRunning = false;
				cancelAlarmManager(TIMER_CODE);
				cancelNotification(TIMER_NOTIFICATION_ID);
			}
			((Button) findViewById(R.id.start)).setText("Start");
			setButtonSet(startSet, true);
			setClickedText(-1);
		} else if (v.getId() == R.id.delete) {
			setClickedText(-2);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back sends the task to the background instead of finishing, so the timer and stopwatch
		// keep running. Other keys return false without calling the superclass handler.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			super.moveTaskToBack(true);
			return true;
		}
		return false;
	}
	
	/**
	 * Countdown loop. start() calls super.start() only once, so the first run() executes on that
	 * new thread. Every later pass is posted through myHandler, which was created on the UI thread
	 * where startTimer builds this object, so those passes run there.
	 */
	protected class ClockRunnable extends Thread {
		private Handler myHandler = new Handler();
		private boolean isRunning = false;
		String timeString = "";
		String lastTimeString = "";
		/**
		 * timeInSeconds is the duration counted from startTime, the wall-clock millisecond of the
		 * latest start or retarget. created records that the Thread has been started, since a
		 * Thread may be started only once.
		 */
		long timeInSeconds;
		long startTime;
		long currentTime;
		long timeLeft;
		LinearLayout stopWatchLayout;
		boolean created;

		@Override
		public void start() {
			// The looping silence player runs while the timer is timing and is paused by run()
			// once it stops or finishes. The one it replaces is released.
			silence.release();
			silence = MediaPlayer.create(act, R.raw.silence);
	        silence.setLooping(true);
	        silence.start();
	        // The finish alarm is re-armed for the current duration, so after a resume it fires
	        // when the remaining time runs out.
	        cancelAlarmManager(TIMER_CODE);
            setAlarmManager(timeInSeconds, TIMER_CODE);
	        stopWatchLayout = (LinearLayout) findViewById(R.id.stopwatch_background);

			isRunning = true;
			// Resetting startTime makes timeInSeconds count from now, which is why a resume passes
			// the remaining time instead of the original duration.
			startTime = System.currentTimeMillis();
			silence.start();
			if (!created) {
				isRunning = true;
				created = true;
				super.start();
				
			} else isRunning = true;
		}

		@Override
		public void run() {

			if (isRunning) {
				currentTime = System.currentTimeMillis();
				// A 90 s timer with 30,400 ms elapsed has 59,600 ms left, shown as 59 s,
				// "--:--:59". The display and notification change only when that string changes,
				// about once a second, though run() repeats every 500 ms.
				timeLeft = (timeInSeconds * 1000) - (currentTime - startTime);

				timeString = getTimerString((int) (timeLeft / 1000));
				if (!lastTimeString.equals(timeString)) {
					createNotification(false, timeString, TIMER_NOTIFICATION_ID);
					lastTimeString = timeString;
					act.runOnUiThread(new Runnable() {
	
						@Override
						public void run() {
							timerView.setText(timeString);
						}
	
					});
				}
				
				// Reposts while at least 0 ms remain. Once negative, a normal duration stops here,
				// and clockRunnable is nulled so the next Start builds a new thread. A duration of
				// -10 or less, such as the -99 from parseTime, takes the last branch and shows
				// zero instead.
				if (timeLeft > -1) {
					if (!myHandler.postDelayed(this, 500))
						Log.e("ERROR", "Cannot postDelayed");
				} else if (timeInSeconds > -10) {
					isRunning = false;
					silence.pause();
					clockRunnable = null;
					((Button) findViewById(R.id.start)).setText("Start");
					setButtonSet(startSet, true);
					cancelNotification(TIMER_NOTIFICATION_ID);
				} else {
					timerView.setText(getTimerString(0));
					setButtonSet(startSet, true);
					isRunning = false;
					((Button) findViewById(R.id.start)).setText("Start");
				}
			} else {
				
				// When paused or stopped, the loop keeps polling every second, so start() only has
				// to set isRunning again.
				silence.pause();
				if (!myHandler.postDelayed(this, 1000))
					Log.e("ERROR", "Cannot postDelayed");
			}
		}
	}

	/* ********************************************************************************************************** */

	/* Timer Preferences */
	boolean ringMode;
	/**
	 * Filled by loadPreferences. ringMode loops the ringtone, vibrateMode vibrates on every
	 * AlarmRunnable pass instead of once, and alarmMode plays even when the ringer is not in
	 * normal mode.
	 */
	boolean vibrateMode;
	boolean alarmMode;
	boolean lightMode;
	boolean notification;
	boolean customNotification;
	String notificationColor;
	boolean enableRing;
	boolean enableVibrate;
	/**
	 * A percentage from 0 to 100, scaled to 0.0 to 1.0 for MediaPlayer.setVolume. ledColor indexes
	 * the LED colours in createNotification.
	 */
	int alarmVolume;
	int ledColor;
	boolean useLed;
	
	boolean stopwatchVib;
	boolean stopwatchRing;
	/**
	 * Intervals in seconds between the stopwatch's ring and vibrate signals.
	 */
	int stopwatchRingTime;
	int stopwatchVibTime;
	
	/**
	 * selectedTabColorId holds a color resource id and unselectedTabColorId an actual color value;
	 * layoutSwitcherOnClick uses them differently.
	 */
	int selectedTabColorId, unselectedTabColorId;
	
	/**
	 * Ring-and-vibrate loop that reposts itself every 2 s while keepRunning stays true. hasRang
	 * and hasVibrated let it fire just once when ringMode or vibrateMode is off.
	 */
	protected class AlarmRunnable implements Runnable {
		private Handler myHandler = new Handler();
		public boolean keepRunning = true;
		public boolean hasVibrated = false;
		public boolean hasRang = false;

		@Override
		public void run() {

			if (keepRunning) {

				if (enableRing) {
					// A new player is made when there is none, or when the last one has stopped
					// and either repeating ring is on or nothing has rung yet.
					if (myPlayer == null || (!myPlayer.isPlaying() && (ringMode || !hasRang)
							&& ringTonePath != null)) {

						if (alarmMode || am.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
							myPlayer = new MediaPlayer();

							try {
								myPlayer.setDataSource(""
										+ ringTonePath);
								myPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
								myPlayer.setLooping(false);
								audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
								// The music stream is muted while the alarm plays. Its earlier
								// volume is kept in currentVolume and restored when the loop
								// stops.
								currentVolume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
								audio.setStreamVolume(AudioManager.STREAM_MUSIC, 0, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
								myPlayer.setVolume(alarmVolume/100f, alarmVolume/100f);
								myPlayer.setLooping(ringMode);
								myPlayer.prepare();
								myPlayer.setOnPreparedListener(new OnPreparedListener() {
									@Override
									public void onPrepared(MediaPlayer mp) {
										mp.start();

									}
								});
							} catch (IOException e) {
								// If the saved ringtone cannot be loaded, the default notification
								// sound is tried with the same setup. A second failure only prints
								// the trace, and hasRang is still set.
								try {
									myPlayer.setDataSource(context, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
									myPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
									myPlayer.setLooping(false);
									audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
									currentVolume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
									audio.setStreamVolume(AudioManager.STREAM_MUSIC, 0, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
									myPlayer.setVolume(alarmVolume/100f, alarmVolume/100f);
									myPlayer.setLooping(ringMode);
									myPlayer.prepare();
									myPlayer.setOnPreparedListener(new OnPreparedListener() {
										@Override
										public void onPrepared(MediaPlayer mp) {
											mp.start();
			
										}
									});
								} catch (IOException e1) {
									e1.printStackTrace();
								}
							}
							hasRang = true;
						}
					}
				}
				// Each vibration lasts 1000 ms within the 2 s pass.
				if (enableVibrate && (vibrateMode || !hasVibrated)) {
					((Vibrator) getSystemService(VIBRATOR_SERVICE)).vibrate(1000);
					hasVibrated = true;
				}
				if (!myHandler.postDelayed(this, 2000))
					Log.e("ERROR", "Cannot postDelayed");

			} else {
				// Stopping restores the saved music volume, but only while a player is still
				// playing. The loop then ends, because nothing reposts it.
				if (myPlayer != null && myPlayer.isPlaying()) {
					audio.setStreamVolume(AudioManager.STREAM_MUSIC,
			       				currentVolume,
			       		          AudioManager.FLAG_PLAY_SOUND);
					audio.setStreamVolume(AudioManager.STREAM_MUSIC,
		       				currentVolume,
		       		          AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
					myPlayer.stop();
				}
			}
		}
	}

	/**
	 * Name of the single SharedPreferences file shared by settings, recents, standard times and
	 * saved laps.
	 */
	private final String PREFS_NAME = "preferences";
	/**
	 * Parsed from the ringtone preference, which defaults to the system default ringtone URI. It
	 * is passed to TimerDialogActivity and played by AlarmRunnable.
	 */
	private Uri ringTonePath = null;
	
	/**
	 * Each key has a default that holds until Settings saves a value; for example, notifications
	 * start on and light mode starts off.
	 */
	private void loadPreferences() {
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		lightMode = settings.getBoolean("lightMode", false);
		notification = settings.getBoolean("notification", true);
		customNotification = settings.getBoolean("customNotification", true);
		ringMode = settings.getBoolean("ringMode", true);
		vibrateMode = settings.getBoolean("vibrateMode", false);
		alarmMode = settings.getBoolean("alarmMode", true);
		enableRing = settings.getBoolean("ring", true);
		stopwatchRing = settings.getBoolean("stopwatchRing", false);
		stopwatchVib = settings.getBoolean("stopwatchVib", false);
		stopwatchRingTime = settings.getInt("stopwatchRingTime", 60);
		stopwatchVibTime = settings.getInt("stopwatchVibTime", 60);
		enableVibrate = settings.getBoolean("vibrate", true);
		alarmVolume = settings.getInt("volume", 100);
		stopwatchNotification = settings.getBoolean("stopwatchNotification", false);
		useLed = settings.getBoolean("useLed", true);
		ledColor = settings.getInt("ledColor", 0);
		String ringtoneStringUri = settings.getString("ringtone", RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE).toString());
		ringTonePath = Uri.parse(ringtoneStringUri);
		notificationColor = settings.getString("notificationColor", "White");
		
	}

	AudioManager audio, am;
	private MediaPlayer myPlayer;
	private MediaPlayer stopWatchPlayer;
	int currentVolume;

	/**
	 * Handles a pick from the Standard or Recent dialog. An idle or paused timer gets the chosen
	 * duration on the display, and Start is pressed for it. A running timer is retargeted in
	 * place: its finish alarm is moved and startTime reset, so the new duration counts from the
	 * moment of the pick.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		int[] newTimes = new int[5];
		// standardMenu was set when the dialog opened.
		if (standardMenu) {
				newTimes[0] = settings.getInt("standardTime1", 30);
				newTimes[1] = settings.getInt("standardTime2", 60);
				newTimes[2] = settings.getInt("standardTime3", 60 * 5);
				newTimes[3] = settings.getInt("standardTime4", 60 * 15);
				newTimes[4] = settings.getInt("standardTime5", 60 * 60);
				
		} else {

				newTimes[0] = settings.getInt("recentTime1", 30);
				newTimes[1] = settings.getInt("recentTime2", 60);
				newTimes[2] = settings.getInt("recentTime3", 60 * 5);
				newTimes[3] = settings.getInt("recentTime4", 60 * 15);
				newTimes[4] = settings.getInt("recentTime5", 60 * 60);
				
		}
	
			String[]  intArrayStrings = new String[newTimes.length];
			
			for (int i = 0; i < newTimes.length; i++) {
				intArrayStrings[i] = getTimerString(newTimes[i]);
			}

			// The list is rebuilt from the same keys and defaults the dialog used, so position
			// indexes the same entry.
			timerView.setText(intArrayStrings[position]);
			timePickDialog.dismiss();
			
			// With no timer, or a paused one, pressing Start runs startTimer on the displayed
			// pick.
			if (clockRunnable == null || !clockRunnable.isRunning) {
				timerView.setText(intArrayStrings[position]);
				onClick(findViewById(R.id.start));
			} else {
				if (clockRunnable.isRunning) {
					// This replaces the running timer's finish alarm.
					cancelAlarmManager(TIMER_CODE);
					clockRunnable.timeInSeconds = newTimes[position];
					setAlarmManager(newTimes[position], TIMER_CODE);
					clockRunnable.startTime = System.currentTimeMillis();
					updateRecents(newTimes[position]);
				}
			}
	}

	/* ********************************************************************************************************** */

	int chosenRow;
	/**
	 * Built along with the activity on the UI thread, so its Handler posts there. It is never
	 * replaced, and onDestroy removes its callbacks.
	 */
	StopWatchTimer stopWatchTimer = new StopWatchTimer();
	//Stop Watch Views
	TextView stopWatchTimerText, stopWatchTimerTotalText;
	ListView lapTimesList;
	/**
	 * Row 0 is always the header "  Lap Time - Total Time"; each later row is "lap - total" as
	 * shown on screen.
	 */
	ArrayList<String> lapTimeStrings;
	ArrayAdapter<String> lapsAdapter;
	
	/**
	 * When true, the stopwatch posts a notification about once a second while running and once on
	 * pause.
	 */
	boolean stopwatchNotification;
	
	LapListListener lapListListener = new LapListListener();
	/**
	 * Row 0 is the header, so only later rows open the option list. chosenRow keeps the row for
	 * StopwatchOptionTimerListener.
	 */
	protected class LapListListener implements OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			if (position > 0) {
				chosenRow = position;
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setTitle("Choose an Option");
				ListView modeList = new ListView(context);
				String[] stringArray = getResources().getStringArray(R.array.lap_time_options);
				ArrayAdapter<String> standardAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, android.R.id.text1, stringArray);
				modeList.setAdapter(standardAdapter);
				builder.setView(modeList);
				optionPickDialog = builder.create();
				
				
				modeList.setOnItemClickListener(stopwatchOptionTimerListener);
				optionPickDialog.show();
				
		 
		}
		}

	}
	
	AlertDialog optionPickDialog;
	StopwatchOptionTimerListener stopwatchOptionTimerListener = new StopwatchOptionTimerListener();
	/**
	 * Options by position in R.array.lap_time_options: 0 starts a timer from the row's lap time, 1
	 * from its total time, and 2 removes the row from the list.
	 */
	protected class StopwatchOptionTimerListener implements OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			optionPickDialog.dismiss();
			
			switch (position) {
			
			case 0: {
				startTimerFromLapTime(lapTimeStrings.get(chosenRow), true);
				break;
			} case 1: {
				startTimerFromLapTime(lapTimeStrings.get(chosenRow), false);
				break;
			} case 2: {
				lapTimeStrings.remove(chosenRow);
				lapsAdapter.notifyDataSetChanged();
				break;
			}
			}
			
		}
	
	}
	
	/**
	 * Restores laps saved as one string of rows joined by ", ". Splitting on commas leaves a
	 * leading space on each row after the first, which substring(1) removes. With saved laps, the
	 * stopwatch starts paused, holding the last row's total as its single completed lap, so the
	 * total keeps growing from there on resume.
	 */
	public void loadStopWatch() {
		
		gatherStopWatchViews();
		lapTimeStrings = new ArrayList<String>();
		lapTimeStrings.add("  Lap Time - Total Time");
		
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		String laps = settings.getString("lapTimes", "");
		
		if (laps.length() > 0) {
			String[] lapsArr = laps.split(",");
			for (int i = 0;i < lapsArr.length; i++) {
				if (i == 0) {
					lapTimeStrings.add(lapsArr[i]);
				} else {
					
					lapTimeStrings.add(lapsArr[i].substring(1));
				}
			}
			stopWatchTimer.paused = true;
			stopWatchTimer.lapTimes = new ArrayList<Long>();
			// The text after "- " is the total: in "00:03.1 - 00:08.3" that is "00:08.3".
			String totalTime = lapTimeStrings.get(lapTimeStrings.size() - 1).substring(lapTimeStrings.get(lapTimeStrings.size()- 1).indexOf('-') + 2);
			stopWatchTimer.lapTimes.add(parseStopWatchTime(totalTime));
			stopWatchTimerText.setText("00:00.0");
			stopWatchTimerTotalText.setText(totalTime);
		}
		loadLapsListView();
		context = this;
	}
	
	/**
	 * Reads "mm:ss.t" or "hh:mm:ss.t" as milliseconds, taking the single digit after the dot as
	 * tenths. "01:05.3" gives 300 ms, and "01:05" is padded to "00:01:05" for parseTime, giving 65
	 * s, so the result is 65,300.
	 */
	public long parseStopWatchTime(String stopWatchTime) {
		int decimalPlace = stopWatchTime.indexOf('.');
		int milis = Integer.parseInt(stopWatchTime.substring(decimalPlace + 1)) * 100;
		String justTime = stopWatchTime.substring(0,stopWatchTime.length() - 2);
		if (justTime.length() == 5) {
			justTime = "00:" + justTime;
		}
		int seconds = parseTime(justTime);
		long milliSeconds = (seconds * 1000) + milis;
		return milliSeconds;
	}
	
	/**
	 * Creates a new adapter over the same lapTimeStrings list, with a row layout chosen by
	 * lightMode, and reattaches the click listener each time.
	 */
	public void loadLapsListView() {
		if (lightMode) {
			lapsAdapter = new ArrayAdapter<String>(this, R.layout.laps_time_textview_light, R.id.stopwatch_listview_text_item, lapTimeStrings);
			lapTimesList.setAdapter(lapsAdapter);
		} else {
			lapsAdapter = new ArrayAdapter<String>(this, R.layout.laps_time_textview_dark, R.id.stopwatch_listview_text_item, lapTimeStrings);
			lapTimesList.setAdapter(lapsAdapter);
		}
		lapTimesList.setOnItemClickListener(lapListListener);
	}
	
	/**
	 * Drops the tenths and, for a total, everything before "- ". A time under an hour such as
	 * "01:05" gets "--:" in front, so parseTime reads it as 65 s. Start is then pressed and the
	 * timer tab shown.
	 */
	public void startTimerFromLapTime(String time, boolean isLapTime) {	
		int index;	
		if (!isLapTime) {
				index = time.indexOf('-');
				time = time.substring(index + 2);
		}		
			index = time.indexOf('.');
			time = time.substring(0,index);
		
		
		if (time.length() == 5) {
			time = "--:" + time;
		}
		// A running timer gives way first, as Stop makes it, so Start below starts the new time.
		if (clockRunnable != null && clockRunnable.isRunning) {
			onClick(findViewById(R.id.stop));
		}
		timerView.setText(time);
		onClick(findViewById(R.id.start));
		layoutSwitcherOnClick(findViewById(R.id.timer_tab_layout));
	}
	
	public void gatherStopWatchViews() {
		stopWatchTimerText = (TextView) findViewById(R.id.stopwatch_timer);
		stopWatchTimerTotalText = (TextView) findViewById(R.id.stopwatch_timer_total);
		lapTimesList = (ListView) findViewById(R.id.stopwatch_lap_listview);
		
		Log.i("DBG", "lapTimesList == null?" + (lapTimesList == null));
	}
	
	/**
	 * The Start button's own text tracks the stopwatch state: "Start" starts or resumes, and any
	 * other text pauses.
	 */
	public void stopWatchOnClick(View v) {
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		if (v.getId() == R.id.stopwatch_start) {
			if (((Button) v).getText().toString().equals("Start")) {
				stopWatchTimer.start();	
				((Button) findViewById(R.id.stopwatch_start)).setText("Stop");
			} else {
				stopWatchTimer.pause();
				WakeLocker.release();
				((Button) findViewById(R.id.stopwatch_start)).setText("Start");
			}

		} else if (v.getId() == R.id.stopwatch_lap) {
			// A row is "lap - total" taken from the two displays; nothing is added while both
			// still read "--:--:--".
			String total = stopWatchTimerText.getText().toString() + " - " + stopWatchTimerTotalText.getText().toString(); 
			if (!total.equals("--:--:-- - --:--:--")) {
				lapTimeStrings.add(total);
				
				stopWatchTimer.lap();
				lapsAdapter.notifyDataSetChanged();
				// ArrayList.toString gives "[header, row1, row2]". Cutting from after the first ",
				// " to before the closing bracket keeps only the rows, which is the form
				// loadStopWatch splits.
				String lapsString = lapTimeStrings.toString();
				lapsString = lapsString.substring(lapsString.indexOf(',') + 2, lapsString.length() - 1);
				editor.putString("lapTimes", lapsString);
				editor.commit();
			}
		} else if (v.getId() == R.id.stopwatch_clear) {
			stopWatchTimer.stopTimer();
			((Button) findViewById(R.id.stopwatch_start)).setText("Start");
			// Removing the list from itself empties it; the header is then put back as row 0.
			lapTimeStrings.removeAll(lapTimeStrings);
			lapTimeStrings.add("  Lap Time - Total Time");
			lapsAdapter.notifyDataSetChanged();
			stopWatchTimerText.setText("--:--:--");
			stopWatchTimerTotalText.setText("--:--:--");
			
			editor.putString("lapTimes", "");
			editor.commit();
		}
	}
	
	/**
	 * Splits milliseconds into hours, minutes, seconds and tenths, showing hours only when
	 * nonzero. 3,725,400 gives "01:02:05.4" and 65,300 gives "01:05.3", the two forms
	 * parseStopWatchTime reads.
	 */
	public String getStopWatchTimerString(long timeInMiliseconds) {
		long hours = (long) ((timeInMiliseconds / 1000.0) / 60.0 / 60.0);
		long minutes = (long) ((timeInMiliseconds / 1000.0) / 60.0);
		long seconds = (long) (timeInMiliseconds / 1000.0);
		
		long miliseconds = (timeInMiliseconds - (seconds * 1000)) / 100;
		
		minutes -= (hours * 60);
		seconds -= ((hours * 60 * 60) + (minutes * 60));
		
		String timerString = "";
		
		if (hours > 0) {
			if (hours < 10)
				timerString += "0";
			timerString += hours + ":";
		}
		if (minutes < 10)
			timerString += "0";
		timerString += minutes + ":";
		if (seconds < 10)
			timerString += "0";
		timerString = timerString + seconds + ".";
		timerString = timerString + miliseconds;
		
		return timerString;
	}
	/**
	 * Uses the same split without tenths and always shows hours, so 65,300 gives "00:01:05", the
	 * hh:mm:ss shape that createNotification parses for its icon.
	 */
	public String getStopWatchNotificationTimeString(long timeInMiliseconds) {
		long hours = (long) ((timeInMiliseconds / 1000.0) / 60.0 / 60.0);
		long minutes = (long) ((timeInMiliseconds / 1000.0) / 60.0);
		long seconds = (long) (timeInMiliseconds / 1000.0);
		
		minutes -= (hours * 60);
		seconds -= ((hours * 60 * 60) + (minutes * 60));
		
		String timerString = "";
		
			if (hours < 10)
				timerString += "0";
			timerString += hours + ":";
	
			if (minutes < 10)
				timerString += "0";
			timerString += minutes + ":";
		
		if (seconds < 10)
			timerString += "0";
		timerString = timerString + seconds;
		
		return timerString;
	}
	
	/**
	 * Stopwatch loop that ticks every 100 ms through a Handler, as ClockRunnable does. time is the
	 * current lap: the run since startTime plus pausedTime carried over from earlier pauses.
	 * totalTime adds every completed lap in lapTimes.
	 */
	protected class StopWatchTimer extends Thread {
		boolean running = false;
		private Handler myHandler = new Handler();
		long startTime, currentTime, time, totalTime, lastTime;
		String timeString = "-----";
		String totalTimeString = "-----";
		String notificationString = "";
		boolean created;
		ArrayList<Long> lapTimes;
		boolean paused;
		long pausedTime;
		@SuppressLint("WorldWriteableFiles")
		@Override
		public void start() {
			// Each player replaced here is released first.
			if (stopWatchPlayer != null) stopWatchPlayer.release();
			stopWatchPlayer = MediaPlayer.create(act, R.raw.beep);
			silence.release();
			silence = MediaPlayer.create(act, R.raw.silence);
			silence.setLooping(true);
				
			silence.start();
			stopWatchPlayer.setLooping(false);
			// A fresh start happens only when the stopwatch is neither running nor paused, and it
			// clears the laps. A paused stopwatch resumes with its laps and pausedTime kept.
			// Either way the Thread is started at most once.
			if (!running && !paused) {
				running = true;
				silence.start();
				startTime = System.currentTimeMillis();
				lapTimes = new ArrayList<Long>();
				pausedTime = 0;
				if (!created) {
					created = true;
					super.start();
				} 
			}
			if (!running && paused) {
				startTime = System.currentTimeMillis();
				running = true;
				if (!created) {
					created = true;
					super.start();
				} 
			}
			// The repeating interval broadcasts are set on every start and cancelled on pause and
			// stop.
			if (stopwatchVib) {
				setRepeatingAlarmManager(stopwatchVibTime, STOPWATCH_VIB);
			}
			if (stopwatchRing) {
				setRepeatingAlarmManager(stopwatchRingTime, STOPWATCH_RING);	
			}
		}
		
		/**
		 * Resets the state so the next start() is a fresh one; start() then clears lapTimes.
		 */
		public void stopTimer() {
			running = false;
			paused = false;
			WakeLocker.release();
			pausedTime = 0;
			cancelAlarmManager(STOPWATCH_RING);
			cancelAlarmManager(STOPWATCH_VIB);
			cancelNotification(STOPWATCH_NOTIFICATION_ID);
		}
		
		/**
		 * The finished lap includes the portion it ran before any pause, and the next lap starts
		 * from zero. While stopped, pause() has already folded the run into pausedTime.
		 */
		public void lap() {
			currentTime = System.currentTimeMillis();
			time = (running ? currentTime - startTime : 0) + pausedTime;
			lapTimes.add(time);
			pausedTime = 0;
			startTime = System.currentTimeMillis();
		}
		
		/**
		 * Folds the run since startTime into pausedTime. A 4 s run and then a pause gives 4000;
		 * after a resume and 2 s more, the lap time reads 6000.
		 */
		public void pause() {
			running = false;
			currentTime = System.currentTimeMillis();
			pausedTime = (currentTime - startTime) + pausedTime;
			paused = true;
			
			cancelAlarmManager(STOPWATCH_RING);
			cancelAlarmManager(STOPWATCH_VIB);
			if (stopwatchNotification) {
				createNotification(true, timeString, STOPWATCH_NOTIFICATION_ID);
			}
		}
		
		@Override
		public void run() {

			if (running) {
				
				currentTime = System.currentTimeMillis();
				time = currentTime - startTime + pausedTime;
				totalTime = time;
				
				for (int i = 0; i < lapTimes.size(); i++) {
					totalTime += lapTimes.get(i);
				}

				timeString = getStopWatchTimerString(time);
				totalTimeString = getStopWatchTimerString(totalTime);
				
				act.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						stopWatchTimerText.setText(timeString);
						stopWatchTimerTotalText.setText(totalTimeString);
					}
				});
				
				// lastTime starts at 0, so the first tick posts at once; later notifications
				// follow at least 1 s apart.
				if (((currentTime - lastTime) > 1000) && stopwatchNotification) {
					createNotification(false, getStopWatchNotificationTimeString(time), STOPWATCH_NOTIFICATION_ID);
					lastTime = currentTime;
				}
				
				if (stopwatchVib) {
					// The vibration fires within the first 0.2 s after each multiple of
					// stopwatchVibTime. With 60, time 60,050 ms gives 0.05 and vibrates. The time
					// > 1000 test skips the very start.
					double checkVib = (time / 1000.0) % stopwatchVibTime;
					if (time > 1000 && checkVib > 0 && checkVib < .2) {
						((Vibrator) getSystemService(VIBRATOR_SERVICE)).vibrate(1000);
					}
				}
				
				if (stopwatchRing) {
					// Ringing uses a narrower 0.1 s window, about one 100 ms tick, and plays the
					// beep on the UI thread.
					double checkRing = (time / 1000.0) % stopwatchRingTime;
					if (time > 1000 && checkRing > 0 && checkRing < .1) {
						act.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								try {
									stopWatchPlayer.start();
									WakeLocker.release();
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						});
					}
				}
			} else {
				silence.pause();
			}
			if (!myHandler.postDelayed(this, 100))
				Log.e("ERROR", "Cannot postDelayed");
		}
	}
		
	/* ********************************************************************************************************** */

	/* Alarms */
	GestureDetector gestureDetector;
	View.OnTouchListener gestureListener;
	
	ListView alarmListView;
	AlarmListViewAdapter alarmListViewAdapter;
	ArrayList<AlarmObject> alarms;
	ViewPager myPager;
	AlarmsDBHelper alarmsDBHelper;
	
	/**
	 * The list view and database helper are set up first, because refreshAlarms uses both.
	 */
	public void alarmOnCreate(){
		alarmListView = (ListView) findViewById(R.id.alarm_list_view);
		addAlarmButton = (Button) findViewById(R.id.add_alarm);
		alarmsDBHelper = new AlarmsDBHelper(this);
		
		((Button) findViewById(R.id.add_alarm)).setOnClickListener(new AlarmOnClickListener(this));
		
		refreshAlarms();
		reloadAlarms();
	}

	/**
	 * Loads the alarms from the database, binds them to a list adapter whose row layout follows
	 * lightMode, and passes each one to AlarmSetAndCancel.loadAlarm.
	 */
	public void refreshAlarms() {
		cancelAlarms();
		alarms = alarmsDBHelper.loadAlarms();
		
		if (lightMode) {
			alarmListViewAdapter = new AlarmListViewAdapter(this, R.layout.alarm_entry_light, alarms);
			alarmListView.setAdapter(alarmListViewAdapter);
		} else {
			alarmListViewAdapter = new AlarmListViewAdapter(this, R.layout.alarm_entry_dark, alarms);
			alarmListView.setAdapter(alarmListViewAdapter);
		}
		reloadAlarms();
	}
	
	public void reloadAlarms() {
		for (int i = 0; i < alarms.size(); i++) {
			AlarmSetAndCancel.loadAlarm(alarms.get(i));
		}
	}
	
	/**
	 * Acts only while alarms is still null, which happens on the first refresh from onCreate. It
	 * then loads the saved alarms and passes each id to AlarmSetAndCancel.cancelAlarm. Later
	 * refreshes skip it.
	 */
	public void cancelAlarms(){
		if (alarms == null) {
			alarms = alarmsDBHelper.loadAlarms();
			if (alarms != null)
				for (int i = 0; i < alarms.size(); i++) {
					AlarmSetAndCancel.cancelAlarm(alarms.get(i).id);
				}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Removing the timer finish alarm and the stopwatch interval alarms keeps any of them from
		// firing after this activity is destroyed.
		cancelAlarmManager(TIMER_CODE);
		cancelAlarmManager(STOPWATCH_RING);
		cancelAlarmManager(STOPWATCH_VIB);
		// So do the timer and stopwatch loops, which would otherwise repost forever.
		if (clockRunnable != null) clockRunnable.myHandler.removeCallbacks(clockRunnable);
		stopWatchTimer.myHandler.removeCallbacks(stopWatchTimer);
		// A long toast is shown each time the activity is destroyed.
		Toast.makeText(this, "Forced out of memory", Toast.LENGTH_LONG).show();
		Log.i("DBG", "onDestroy");
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}
	
	@Override
	public void finish() {
		super.finish();
	}
}
