package simply.made.simpletimer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

@SuppressLint("WorldWriteableFiles")
public class Settings extends Activity implements CompoundButton.OnCheckedChangeListener, AdapterView.OnItemClickListener, SeekBar.OnSeekBarChangeListener {
	
	/**
	 * Only the ringtone picker is started for a result here. onActivityResult does not check the
	 * request code and treats any RESULT_OK as a ringtone pick.
	 */
	private final int SET_RINGTONE = 2304234;
		
	//Variables
	Context context;
  	Dialog timePickDialog; //reference to the dialog with standard times
  	Dialog colorPickDialog; //reference to the dialog to choose led color
  	Dialog notificationColorPickDialog; //reference to the dialog to choose notification color;
  	Dialog stopwatchRingDialog; //reference to the dialog to choose a ringing time on the stopwatch
  	Dialog dialogShowing; //reference to the last dialog that was shown
  	String []ledColorNames; //The color names of the led colors available
  	
	//UI Elements
	CheckBox lightBox;
	CheckBox ringBox;
	CheckBox alarmBox;
	CheckBox vibrateBox;
	CheckBox ledBox;
	CheckBox notificationBox;
	CheckBox enableRingBox;
	CheckBox enableVibrateBox;
	CheckBox customNotificationBox;
	CheckBox stopwatchRingBox;
	CheckBox stopwatchVibBox;
	CheckBox stopwatchNotificationBox;
	CheckBox startupBox;
	
	//save the uri of the selected song
	Uri selectedSong;
	
	//TextView for the ringtone name
	TextView ringToneText;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings_ui);  
		
		// loadVariables must run first, because loadPreferences uses the fields it sets. The
		// listeners are attached before loading, so any setChecked that changes a box's state
		// fires onCheckedChanged and commits that same value again.
		loadVariables();
		loadPreferences();	
		// context stays null until this line. It is read only by the toasts in the input dialogs,
		// which run later.
		context = getApplicationContext();

	}
	
	/**
	 * Loads the variable for all the layout componets etc.
	 */
	public void loadVariables() {
		//layouts
		lightBox = (CheckBox) findViewById(R.id.light_mode);
		ringBox = (CheckBox) findViewById(R.id.ring_mode);
		vibrateBox = (CheckBox) findViewById(R.id.vibrate_mode);
		alarmBox = (CheckBox) findViewById(R.id.alarm_in_silent_mode);
		notificationBox = (CheckBox) findViewById(R.id.notification);
		enableRingBox = (CheckBox) findViewById(R.id.ring);
		enableVibrateBox = (CheckBox) findViewById(R.id.vibrate);
		customNotificationBox = (CheckBox) findViewById(R.id.custom_notification);
		stopwatchRingBox = (CheckBox) findViewById(R.id.stopwatch_ring);
		stopwatchNotificationBox = (CheckBox) findViewById(R.id.stopwatch_notification);
		stopwatchVibBox = (CheckBox) findViewById(R.id.stopwatch_vib);
		ledBox = (CheckBox) findViewById(R.id.led);
		startupBox = (CheckBox) findViewById(R.id.startup);
		
		ringToneText = (TextView) findViewById(R.id.ringtone_name);
		
		SeekBar volumeBar = (SeekBar) findViewById(R.id.volume_bar);
		
		//add linsteners
		volumeBar.setOnSeekBarChangeListener(this);	
		lightBox.setOnCheckedChangeListener(this);
		enableRingBox.setOnCheckedChangeListener(this);
		enableVibrateBox.setOnCheckedChangeListener(this);
		ringBox.setOnCheckedChangeListener(this);
		stopwatchNotificationBox.setOnCheckedChangeListener(this);
		vibrateBox.setOnCheckedChangeListener(this);
		alarmBox.setOnCheckedChangeListener(this);
		notificationBox.setOnCheckedChangeListener(this);
		customNotificationBox.setOnCheckedChangeListener(this);
		ledBox.setOnCheckedChangeListener(this);
		stopwatchRingBox.setOnCheckedChangeListener(this);
		startupBox.setOnCheckedChangeListener(this);
		stopwatchVibBox.setOnCheckedChangeListener(this);
		
		ledColorNames = getResources().getStringArray(R.array.color_names);
		
		
	}
	
	//Handles when check boxes are clicked.
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		//Alarm Mode
		if(buttonView.getId() == R.id.alarm_in_silent_mode)
			savePreferences("alarmMode", isChecked);
		else if(buttonView.getId() == R.id.light_mode) {
			savePreferences("lightMode", isChecked);
			// The theme changes at once, without reloading the screen.
			swapTheme(isChecked);
		} else if(buttonView.getId() == R.id.ring_mode) 
			savePreferences("ringMode", isChecked);
		else if(buttonView.getId() == R.id.vibrate_mode)
			savePreferences("vibrateMode", isChecked);
		else if(buttonView.getId() == R.id.vibrate)
			savePreferences("vibrate", isChecked);
		else if(buttonView.getId() == R.id.ring) 
			savePreferences("ring", isChecked);
		else if(buttonView.getId() == R.id.notification)
			savePreferences("notification", isChecked);
		else if(buttonView.getId() == R.id.custom_notification)
			savePreferences("customNotification", isChecked);
		else if(buttonView.getId() == R.id.led)
			savePreferences("useLed", isChecked);
		else if(buttonView.getId() == R.id.stopwatch_ring)
			savePreferences("stopwatchRing", isChecked);
		else if(buttonView.getId() == R.id.stopwatch_vib)
			savePreferences("stopwatchVib", isChecked);
		else if(buttonView.getId() == R.id.stopwatch_notification)
			savePreferences("stopwatchNotification", isChecked);
		else if(buttonView.getId() == R.id.startup)
			savePreferences("startup", isChecked);
		
	}
	
	
	/**
	 * Modifies the colors of the text and text boxes to match the colorings for the light theme.
	 * @param	 light 
	 * 			If true it sets the theme to the light theme, false sets it to the 
	 * 			normal theme
	 */
	private void swapTheme(boolean light) {
		if(light) {
			// Every label set in one branch must also be set in the other, or it keeps the old
			// colour after a toggle. The save button is tinted by multiplying its background with
			// grey.
			int lightText = getResources().getColor(R.color.black);
			((TextView)(findViewById(R.id.alarm_in_silent_mode_text))).setTextColor(lightText);
			((TextView)(findViewById(R.id.light_mode_text))).setTextColor(lightText);
			((TextView)(findViewById(R.id.ring_mode_text))).setTextColor(lightText);
			((TextView)(findViewById(R.id.ringtone_name_text))).setTextColor(lightText);
			((TextView)(findViewById(R.id.vibrate_text))).setTextColor(lightText);
			((TextView)(findViewById(R.id.ringtone_name))).setTextColor(lightText);
			((TextView)(findViewById(R.id.set_standard_times_text))).setTextColor(lightText);
			((TextView)(findViewById(R.id.custom_notification_text))).setTextColor(lightText);
			((TextView)(findViewById(R.id.notification_text))).setTextColor(lightText);
			
			((TextView)(findViewById(R.id.sound_title))).setTextColor(lightText);
			((TextView)(findViewById(R.id.vibrate_title))).setTextColor(lightText);
			((TextView)(findViewById(R.id.notification_title))).setTextColor(lightText);
			((TextView)(findViewById(R.id.led_color_text))).setTextColor(lightText);
			((TextView)(findViewById(R.id.chosen_led_color))).setTextColor(lightText);
			((TextView)(findViewById(R.id.misc_title))).setTextColor(lightText);
			
			((TextView)(findViewById(R.id.stopwatch_ring_desc))).setTextColor(lightText);
			((TextView)(findViewById(R.id.stopwatch_ring_text))).setTextColor(lightText);
			((TextView)(findViewById(R.id.stopwatch_vib_desc))).setTextColor(lightText);
			((TextView)(findViewById(R.id.stopwatch_vib_text))).setTextColor(lightText);
			((TextView)(findViewById(R.id.ring_text))).setTextColor(lightText);
			((TextView)(findViewById(R.id.led_text))).setTextColor(lightText);
			((TextView)(findViewById(R.id.stopwatch_notification_text))).setTextColor(lightText);
			((TextView)(findViewById(R.id.startup_text))).setTextColor(lightText);
			
			((TextView)(findViewById(R.id.startup_text_desc))).setTextColor(lightText);
			((TextView)(findViewById(R.id.stopwatch_notification_text_desc))).setTextColor(lightText);
			((TextView)(findViewById(R.id.led_text_desc))).setTextColor(lightText);
			((TextView)(findViewById(R.id.enable_vibrate_text))).setTextColor(lightText);
			((TextView)(findViewById(R.id.notification_color_text))).setTextColor(lightText);
			((TextView)(findViewById(R.id.notification_color_text_desc))).setTextColor(lightText);
			((TextView)(findViewById(R.id.alarm_in_silent_mode_desc))).setTextColor(lightText);
			((TextView)(findViewById(R.id.custom_notification_text_desc))).setTextColor(lightText);
			((TextView)(findViewById(R.id.misc_title))).setTextColor(lightText);
			((TextView)(findViewById(R.id.volume_text))).setTextColor(lightText);
			
			
			((Button) findViewById(R.id.save)).setTextColor(Color.BLACK);

		
			((ScrollView)(findViewById(R.id.settings_background))).setBackgroundColor(Color.WHITE);
			((Button) findViewById(R.id.save)).getBackground().setColorFilter(0xFFD6D6D6, PorterDuff.Mode.MULTIPLY);

			
		} else {
			
			((TextView)(findViewById(R.id.alarm_in_silent_mode_text))).setTextColor(Color.WHITE);
			((TextView)(findViewById(R.id.light_mode_text))).setTextColor(Color.WHITE);
			((TextView)(findViewById(R.id.ring_mode_text))).setTextColor(Color.WHITE);
			((TextView)(findViewById(R.id.ringtone_name_text))).setTextColor(Color.WHITE);
			((TextView)(findViewById(R.id.vibrate_text))).setTextColor(Color.WHITE);
			((TextView)(findViewById(R.id.stopwatch_notification_text))).setTextColor(Color.WHITE);
			((TextView)(findViewById(R.id.stopwatch_notification_text_desc))).setTextColor(Color.WHITE);
			
			((TextView)(findViewById(R.id.volume_text))).setTextColor(Color.WHITE);
			((TextView)(findViewById(R.id.ringtone_name))).setTextColor(Color.WHITE);
			((TextView)(findViewById(R.id.stopwatch_vib_desc))).setTextColor(Color.WHITE);
			((TextView)(findViewById(R.id.stopwatch_vib_text))).setTextColor(Color.WHITE);
			((TextView)(findViewById(R.id.led_text))).setTextColor(Color.WHITE);
			((TextView)(findViewById(R.id.led_color_text))).setTextColor(Color.WHITE);
			((TextView)(findViewById(R.id.chosen_led_color))).setTextColor(Color.WHITE);
			((TextView)(findViewById(R.id.led_text_desc))).setTextColor(Color.WHITE);
			((TextView)(findViewById(R.id.startup_text))).setTextColor(Color.WHITE);
			((TextView)(findViewById(R.id.startup_text_desc))).setTextColor(Color.WHITE);
			((TextView)(findViewById(R.id.set_standard_times_text))).setTextColor(Color.WHITE);
			((TextView)(findViewById(R.id.custom_notification_text))).setTextColor(Color.WHITE);
			((TextView)(findViewById(R.id.ring_text))).setTextColor(Color.WHITE);
			((TextView)(findViewById(R.id.stopwatch_ring_desc))).setTextColor(Color.WHITE);
			((TextView)(findViewById(R.id.stopwatch_ring_text))).setTextColor(Color.WHITE);
			((TextView)(findViewById(R.id.enable_vibrate_text))).setTextColor(Color.WHITE);
			
			((TextView)(findViewById(R.id.sound_title))).setTextColor(getResources().getColor(R.color.title_color));
			((TextView)(findViewById(R.id.vibrate_title))).setTextColor(getResources().getColor(R.color.title_color));
			((TextView)(findViewById(R.id.notification_title))).setTextColor(getResources().getColor(R.color.title_color));
			((TextView)(findViewById(R.id.misc_title))).setTextColor(getResources().getColor(R.color.title_color));
			((TextView)(findViewById(R.id.alarm_in_silent_mode_desc))).setTextColor(getResources().getColor(R.color.description_color));
			((TextView)(findViewById(R.id.custom_notification_text_desc))).setTextColor(getResources().getColor(R.color.description_color));

			((TextView)(findViewById(R.id.notification_text))).setTextColor(Color.WHITE);
			((TextView)(findViewById(R.id.notification_color_text))).setTextColor(Color.WHITE);
			((TextView)(findViewById(R.id.notification_color_text_desc))).setTextColor(Color.WHITE);
			
			((ScrollView)(findViewById(R.id.settings_background))).setBackgroundColor(Color.BLACK);
			((Button) findViewById(R.id.save)).getBackground().setColorFilter(0xFFB0B0B0, PorterDuff.Mode.MULTIPLY);
			((Button) findViewById(R.id.save)).setTextColor(Color.WHITE);
		}
	}
	
	/**
	 * Saves the passed in preference to the preferences file.
	 * @param key The string of the preference to save. Must be one of the keys in the system.
	 * @param value The value to save.
	 */
	private void savePreferences(String key, Boolean value) {
		//Get access to the file
		SharedPreferences sharedPreferences = getSharedPreferences("preferences", MODE_PRIVATE);
		// Each call makes its own editor, and commit writes to the file before it returns.
		SharedPreferences.Editor editor = sharedPreferences.edit();
			
		//Add the data
		editor.putBoolean(key, value);
			
		//Commit it to the file
		editor.commit();

	}
	
	/**
	 * Loads the preferences from the file for the check boxes, texts and seek bar
	 */
	private void loadPreferences() {
		//Create access to file
		SharedPreferences sharedPreferences = getSharedPreferences("preferences", MODE_PRIVATE);
		
		//get the light mode preferences
		boolean lightMode = sharedPreferences.getBoolean("lightMode", false);
		lightBox.setChecked(lightMode);
		// Called directly because setChecked fires the listener only when the state changes. This
		// way the dark colours are applied too when lightMode is false.
		swapTheme(lightMode);

		//get the other check box preferences
		boolean ringMode = sharedPreferences.getBoolean("ringMode", true);
		ringBox.setChecked(ringMode);
		
		boolean vibrateMode = sharedPreferences.getBoolean("vibrateMode", false);
		vibrateBox.setChecked(vibrateMode);
		
		boolean vibrate = sharedPreferences.getBoolean("vibrate", true);
		enableVibrateBox.setChecked(vibrate);
		
		boolean ring = sharedPreferences.getBoolean("ring", true);
		enableRingBox.setChecked(ring);
		
		boolean alarmMode = sharedPreferences.getBoolean("alarmMode", true);
		alarmBox.setChecked(alarmMode);
		
		boolean notification = sharedPreferences.getBoolean("notification", true);
		notificationBox.setChecked(notification);
		
		boolean customNotification = sharedPreferences.getBoolean("customNotification", true);
		customNotificationBox.setChecked(customNotification);
		
		boolean useLed = sharedPreferences.getBoolean("useLed", true);
		ledBox.setChecked(useLed);
		
		boolean startupPref = sharedPreferences.getBoolean("startup", true);
		startupBox.setChecked(startupPref);
		
		boolean stopwatchRing = sharedPreferences.getBoolean("stopwatchRing", false);
		stopwatchRingBox.setChecked(stopwatchRing);
		
		boolean stopwatchVib = sharedPreferences.getBoolean("stopwatchVib", false);
		stopwatchVibBox.setChecked(stopwatchVib);
		
		boolean stopwatchNotification = sharedPreferences.getBoolean("stopwatchNotification", false);
		stopwatchNotificationBox.setChecked(stopwatchNotification);
		
		// Stopwatch times are stored in seconds. The default 60 shows as "--:-1:00".
		int stopwatchRingTime = sharedPreferences.getInt("stopwatchRingTime", 60);
		((TextView)findViewById(R.id.stopwatch_ring_desc)).setText(getTimerString(stopwatchRingTime));
		
		int stopwatchVibTime = sharedPreferences.getInt("stopwatchVibTime", 60);
		((TextView)findViewById(R.id.stopwatch_vib_desc)).setText(getTimerString(stopwatchVibTime));
		
		//get the led value
		int ledColor = sharedPreferences.getInt("ledColor", 0);
		// An index outside the colour name array falls back to entry 0 instead of throwing
		// ArrayIndexOutOfBoundsException.
		if(ledColor < 0 || ledColor >= ledColorNames.length)
			ledColor = 0;
		((TextView)findViewById(R.id.chosen_led_color)).setText(ledColorNames[ledColor]);
		
		//get the notification color;
		String notificationColor = sharedPreferences.getString("notificationColor", "White");
		((TextView)findViewById(R.id.notification_color_text_desc)).setText(notificationColor);
		
		//get the volume
		int alarmVolume = sharedPreferences.getInt("volume", 100);
		((SeekBar) findViewById(R.id.volume_bar)).setProgress(alarmVolume);
		
		//Get the currently selected ringtone
		String ringtoneUri = sharedPreferences.getString("ringtone", RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE).toString());
		// Shown when RingtoneManager cannot resolve the stored URI to a Ringtone. The stored URI
		// defaults to the system default ringtone.
		String ringtoneName = "<Unknown>";
		Uri ringTonePath = Uri.parse(ringtoneUri);
		
		//Use it to get the name
		Ringtone ringtone = RingtoneManager.getRingtone(this, ringTonePath);
		if (ringtone != null)
			ringtoneName = ringtone.getTitle(this);
		ringToneText.setText(ringtoneName);
		
	}
	
	/**
	 * Listens for when a button is click.
	 */
	public void onClick(View view) {
		//Get access to the file
		SharedPreferences sharedPreferences = getSharedPreferences("preferences", MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		
		// A new EditText is made on every click, so each input dialog gets a view with no parent
		// yet. Only the two stopwatch branches use it.
		final EditText input = new EditText(this);

		//Find out which button they pressed
		if(view.getId() == R.id.select_ringtone) { //ring tone button pressed
			//create an intent to start the built in ringtone picker
			Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
			
			//set the ringtone type and a title for the dialog
			intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
			intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, "Select Tone");
			
			//preselect the default ringtone
			intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI , RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE));
			
			//do not show the silent option
			intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false);
			
			//Start the activity and listen for a results
			startActivityForResult(intent, SET_RINGTONE);	
			
		} else if(view.getId() == R.id.set_standard_times) { //choose set times button pressed

			//Get reference to the SharedPref
			sharedPreferences = getSharedPreferences("preferences", MODE_PRIVATE);
			
			// The defaults are 30 seconds, 1 minute, 5 minutes, 15 minutes and 1 hour. The keys
			// standardTime1 to standardTime5 line up with the list positions used in onItemClick.
			int standardTime[] = new int[5]; //Store the 5 standard times
			String[] standardTimeString = null; //Store the time as a string
			
			//Load standard times with defaults or whatever the user saved
			standardTime[0] = sharedPreferences.getInt("standardTime1", 30);
			standardTime[1] = sharedPreferences.getInt("standardTime2", 60);
			standardTime[2] = sharedPreferences.getInt("standardTime3", 300);
			standardTime[3] = sharedPreferences.getInt("standardTime4", 900);
			standardTime[4] = sharedPreferences.getInt("standardTime5", 3600);	
		
			//Create a string and put it on the view
			standardTimeString = new String[standardTime.length];
			
			//convert back to a time
			for(int i = 0; i < standardTime.length; i++) {
				standardTimeString[i] = getTimerString(standardTime[i]);
			}
			
	        //Create a dialog to choose the time
	        AlertDialog.Builder builder = new AlertDialog.Builder(this);
	  
	      
		    // set title
	        builder.setTitle("Choose a time"); 
	  	        
	        ListView modeList = new ListView(this);
	        
	        // The list order matches standardTime, so a clicked position picks the key to
	        // overwrite.
	        ArrayAdapter<String> standardAdapter = new ArrayAdapter<String>
	          (this, android.R.layout.simple_list_item_1, android.R.id.text1, standardTimeString);
		      
	        modeList.setAdapter(standardAdapter);
	    
	        builder.setView(modeList);
	        
	        //Create the dialog then show it
	        timePickDialog = builder.create();
	        // This activity handles item clicks for all three list dialogs. The dialog reference
	        // stored here is how onItemClick tells them apart.
	        modeList.setOnItemClickListener(this);
	        timePickDialog.show();
	        dialogShowing = timePickDialog;
	        
		} else if(view.getId() == R.id.stopwatch_ring_layout) { //choose stopwatch ring time
			AlertDialog.Builder builder = new AlertDialog.Builder(Settings.this);
	        // Set up the input
	        builder.setTitle("Enter a new time");
	        builder.setMessage("Enter a time ignoring colons. For example 500 for five minutes.");
	         
	        //set up the input field
	        input.setInputType(InputType.TYPE_CLASS_NUMBER);
	        builder.setView(input);
	        // Set up the buttons
	        builder.setPositiveButton("Add", new DialogInterface.OnClickListener() {
	            @Override
	            public void onClick(DialogInterface dialog, int which) {
	        	   String time = input.getText().toString();
	        	   // Seven characters can never pass the length-6 test below, so empty input ends
	        	   // in the "use HHMMSS" toast. Shorter input is left-padded with zeros to six
	        	   // digits: "500" becomes "000500", read as 00:05:00, which is 300 seconds. More
	        	   // than six digits is rejected.
	        	   if(time.length() == 0) time = "1234567";//enter in something that will trigger an error
	        	   while(time.length() < 6) time = "0" + time;
	        	   //reads a string of numbers into the proper time length
	        	   if(time.length() == 6) {
	        		   // Each two-digit part must parse, or the HH:MM:SS toast shows and nothing
	        		   // is saved. Parts may be 00 to 99, so "9999" becomes 00:99:99 and stores
	        		   // 6039 seconds.
	        		   try {
	        			   //make sure every part is a number
	        			   Integer.parseInt(time.substring(0, 2));
	        			   Integer.parseInt(time.substring(2, 4));
	        			   Integer.parseInt(time.substring(4));
	        			   String timeString = time.substring(0, 2) + ":" + time.substring(2, 4) + ":" + time.substring(4);
	        			   // Stored as seconds. The editor is the one made when this row was
	        			   // clicked, and commit writes it synchronously.
	        			   editor.putInt("stopwatchRingTime", parseTime(timeString));
	        			   editor.commit();
		        		   ((TextView)(findViewById(R.id.stopwatch_ring_desc))).setText(timeString);
	        		   } catch (NumberFormatException e) {
	        			   Toast.makeText(context , "Invalid input, use HH:MM:SS", Toast.LENGTH_SHORT).show();
	        		   }
	        	   } else {
	        		   Toast.makeText(context , "Invalid input, use HHMMSS", Toast.LENGTH_SHORT).show();
	        	   }
	        	   
	            }
	        });
	        builder.setNegativeButton("Cancel", null);
	    
	        builder.show();
	 
		} else if(view.getId() == R.id.stopwatch_vib_layout) { //choose stopwatch vib time
			AlertDialog.Builder builder = new AlertDialog.Builder(Settings.this);
	        // Set up the input
	        builder.setTitle("Enter a new time");
	        builder.setMessage("Enter a time ignoring colons. For example 500 for five minutes.");
	         
	        //set up the input field
	        input.setInputType(InputType.TYPE_CLASS_NUMBER);
	        builder.setView(input);
	        // Set up the buttons
	        builder.setPositiveButton("Add", new DialogInterface.OnClickListener() {
	            @Override
	            public void onClick(DialogInterface dialog, int which) {
	        	   String time = input.getText().toString();
	        	   // Same rules as the ring time dialog: empty input is forced to fail the length
	        	   // test, shorter input is zero-padded to six digits, and "500" stores 300
	        	   // seconds.
	        	   if(time.length() == 0) time = "1234567";//enter in something that will trigger an error
	        	   while(time.length() < 6) time = "0" + time;
	        	   //reads a string of numbers into the proper time length
	        	   if(time.length() == 6) {
	        		   try {
	        			   //make sure every part is a number
	        			   Integer.parseInt(time.substring(0, 2));
	        			   Integer.parseInt(time.substring(2, 4));
	        			   Integer.parseInt(time.substring(4));
	        			   String timeString = time.substring(0, 2) + ":" + time.substring(2, 4) + ":" + time.substring(4);
	        			   editor.putInt("stopwatchVibTime", parseTime(timeString));
	        			   editor.commit();
		        		   ((TextView)(findViewById(R.id.stopwatch_vib_desc))).setText(timeString);
	        		   } catch (NumberFormatException e) {
	        			   Toast.makeText(context , "Invalid input, use HH:MM:SS", Toast.LENGTH_SHORT).show();
	        		   }
	        	   } else {
	        		   Toast.makeText(context , "Invalid input, use HHMMSS", Toast.LENGTH_SHORT).show();
	        	   }
	        	   
	            }
	        });
	        builder.setNegativeButton("Cancel", null);
	        // Show the dialog
	        builder.show();

		} else if(view.getId() == R.id.save) { //user is done, hit done button	
			// Every setting is committed as it changes, so closing the screen needs no extra save.
			finish();
				
		} else if(view.getId() == R.id.license) { //go to license agreement
			
			Intent licIntent = new Intent();
			// Starts the activity by explicit package and class name, so this string must match
			// the declared activity exactly.
			licIntent.setClassName("simply.made.simpletimer","simply.made.simpletimer.licensce");
			startActivity(licIntent);

		} else if(view.getId() == R.id.led_color_layout) {//user choosing a led color
			
			 //Create a dialog to choose the led color
	        AlertDialog.Builder builder = new AlertDialog.Builder(this);
	  
	      
		    // set title
	        builder.setTitle("Choose a time"); 
	  	        
	        ListView modeList = new ListView(this);
	        
	        ArrayAdapter<String> standardAdapter = new ArrayAdapter<String>
	          (this, android.R.layout.simple_list_item_1, android.R.id.text1, ledColorNames);
		      
	        modeList.setAdapter(standardAdapter);
	    
	        builder.setView(modeList);
	        
	        //Create the dialog then show it
	        colorPickDialog = builder.create();
	        // Shares the item listener with the other lists; colorPickDialog being the one showing
	        // routes the click to the LED branch.
	        modeList.setOnItemClickListener(this);
	        colorPickDialog.show();
	        dialogShowing = colorPickDialog;
		} else if(view.getId() == R.id.notification_color_layout) { //user hit button to select a notification color
			 //Create a dialog to choose the notification color
	        AlertDialog.Builder builder = new AlertDialog.Builder(this);
	  
	      
		    // set title
	        builder.setTitle("Choose a color"); 
	  	        
	        ListView modeList = new ListView(this);
	        
	        String[] notificationColors = getResources().getStringArray(R.array.notification_colors);
	        
	        ArrayAdapter<String> standardAdapter = new ArrayAdapter<String>
	          (this, android.R.layout.simple_list_item_1, android.R.id.text1, notificationColors);
		      
	        modeList.setAdapter(standardAdapter);
	    
	        builder.setView(modeList);
	        
	        //Create the dialog then show it
	        notificationColorPickDialog = builder.create();
	        modeList.setOnItemClickListener(this);
	        notificationColorPickDialog.show();
	        dialogShowing = notificationColorPickDialog;
	        
		} else if(view.getId() == R.id.sound_layout) { //clicking a row toggles its check box
			// Toggling the box fires onCheckedChanged, which saves the new value, so a row click
			// and a box click persist in the same way.
			enableRingBox.setChecked(!enableRingBox.isChecked());
		} else if(view.getId() == R.id.alarm_in_silent_mode_layout) {
			alarmBox.setChecked(!alarmBox.isChecked());
		} else if(view.getId() == R.id.ring_mode_layout) {
			ringBox.setChecked(!ringBox.isChecked());
		} else if(view.getId() == R.id.vibrate_layout) {
			enableVibrateBox.setChecked(!enableVibrateBox.isChecked());
		} else if(view.getId() == R.id.vibrate_mode_layout) {
			vibrateBox.setChecked(!vibrateBox.isChecked());
		} else if(view.getId() == R.id.notification_layout) {
			notificationBox.setChecked(!notificationBox.isChecked());
		} else if(view.getId() == R.id.stopwatch_notification_layout) {
			stopwatchNotificationBox.setChecked(!stopwatchNotificationBox.isChecked());
		} else if(view.getId() == R.id.custom_notification_layout) {
			customNotificationBox.setChecked(!customNotificationBox.isChecked());
		} else if(view.getId() == R.id.startup_layout) {
			startupBox.setChecked(!startupBox.isChecked());
		} else if(view.getId() == R.id.led_layout) {
			ledBox.setChecked(!ledBox.isChecked());
		} else if(view.getId() == R.id.light_mode_layout) {
			lightBox.setChecked(!lightBox.isChecked());
		}
	}
	
		/**
		 * This is used to turn seconds into a time string
		 * @param timeInSeconds
		 * 	The time in seconds to output as a string.
		 * @return
		 * 	The time as a string in the format hh:mm:ss, with leading zeros replaced by dashes
		 */
	public String getTimerString(int timeInSeconds) {
			
		//Stores the string to be displayed
		String timerString = "";
			
		//Check to see if is -1
		if(timeInSeconds != -1) {
			//Calculate the min, hours and seconds
			int hour = timeInSeconds / 3600; timeInSeconds = timeInSeconds - (hour * 60 * 60);
			// Example: 3725 splits into 1 hour, 2 minutes and 5 seconds. Hours are not capped at
			// two digits, so 360000 seconds prints as "100:00:00".
			int min = timeInSeconds / 60; timeInSeconds = timeInSeconds - (min * 60);
			int sec = timeInSeconds;
			
			//Create the string
			if(hour < 10) timerString = "0"; timerString = timerString + hour + ":";
			if(min < 10) timerString = timerString + "0"; timerString = timerString + min + ":";
			if(sec < 10) timerString = timerString + "0"; timerString = timerString + sec;
			
			// Replaces leading zeros with dashes, passes over colons and dashes already made, and
			// stops at the first other digit. Example: 3725 seconds gives "01:02:05", then
			// "-1:02:05"; 60 gives "00:01:00", then "--:-1:00". Zero turns into "--:--:--", the
			// same text that -1 gives.
			for(int i = 0; i < timerString.length(); i++) {
				if(timerString.charAt(i) == '0') {
					timerString = timerString.substring(0,i) + "-" + timerString.substring(i+1);
				} else if (timerString.charAt(i) == '-' || timerString.charAt(i) == ':') {
					//do nothing
				} else {
					break;
				}
			}
		} else {
			// -1 means no time is set and prints all dashes.
			timerString = "--:--:--";
		}
		return timerString;
		
	}
	
	@Override
	/**
	 * Listener for the sub activities
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		//Get access to the file
		SharedPreferences sharedPreferences = getSharedPreferences("preferences", MODE_PRIVATE);
		// A cancelled picker returns something other than RESULT_OK and leaves the stored ringtone
		// as it is. A null picked URI is also ignored.
		SharedPreferences.Editor editor = sharedPreferences.edit();
		
		//Check to see what data has been send back
		if(resultCode == Activity.RESULT_OK) {
			//get the ringtone
			Uri ringtone = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
			
			//Check it
			if(ringtone != null) {				
				//Set the field
				selectedSong = ringtone;
				
				//Write it to the file
				editor.putString("ringtone", ringtone.toString());
				editor.commit();
					
				//Get the ringtone to display its name
				Ringtone pickedRingtone = RingtoneManager.getRingtone(this, ringtone);
				String ringtoneName = "<Unknown>";
				if (pickedRingtone != null)
					ringtoneName = pickedRingtone.getTitle(this);
				ringToneText.setText(ringtoneName);
					
				//Write it to a file
				editor.commit();
					
			}	
		}
	}
	
	/**
	 * Handles clicks in the standard time, led color and notification color dialogs
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, final int position,
			long id) {
		//Get access to the file
		SharedPreferences sharedPreferences = getSharedPreferences("preferences", MODE_PRIVATE);
		// The editor is captured by the add-time dialog below and committed when it is confirmed.
		// The branches that follow tell the three lists apart by which dialog is showing, and the
		// first match owns the click.
		SharedPreferences.Editor editor = sharedPreferences.edit();
				
		//check if it is the standard time dialog
		if(timePickDialog != null && timePickDialog.isShowing()) { //standard times
			
			//Close the dialog
			if(timePickDialog != null)
				timePickDialog.dismiss();
			else if(stopwatchRingDialog != null) {
				stopwatchRingDialog.dismiss();
			}
	        AlertDialog.Builder builder = new AlertDialog.Builder(this);
	  
	        // Set up the title
	        builder.setTitle("Enter a new time");
	        builder.setMessage("Enter a time ignoring colons. For example 500 for five minutes.");
	        
	        final EditText input = new EditText(this);
	        //set up the input field
	        input.setInputType(InputType.TYPE_CLASS_NUMBER);
	        builder.setView(input);
	        // Set up the buttons
	        builder.setPositiveButton("Add", new DialogInterface.OnClickListener() {
	            @Override
	            public void onClick(DialogInterface dialog, int which) {
	        	   String time = input.getText().toString();
	        	   // Same input rules as the stopwatch dialogs: empty fails the length test, and
	        	   // "500" is padded to 00:05:00, which is 300 seconds.
	        	   if(time.length() == 0) time = "1234567";//enter in something that will trigger an error
	        	   while(time.length() < 6) time = "0" + time;
	        	   //reads a string of numbers into the proper time length
	        	   if(time.length() == 6) {
	        		   try {
	        			   //make sure every part is a number
	        			   Integer.parseInt(time.substring(0, 2));
	        			   Integer.parseInt(time.substring(2, 4));
	        			   Integer.parseInt(time.substring(4));
	        			   String timeString = time.substring(0, 2) + ":" + time.substring(2, 4) + ":" + time.substring(4);
	        			   // Position 0 to 4 maps to the keys standardTime1 to standardTime5, the
	        			   // same order the list was built in.
	        			   editor.putInt("standardTime" + (position + 1), parseTime(timeString));
	        			   editor.commit();
	        			 
	        		   } catch (NumberFormatException e) {
	        			   Toast.makeText(context , "Invalid input, use HH:MM:SS", Toast.LENGTH_SHORT).show();
	        		   }
	        	   } else {
	        		   Toast.makeText(context , "Invalid input, use HHMMSS", Toast.LENGTH_SHORT).show();
	        	   }
	            }
	        });
	        builder.setNegativeButton("Cancel", null);
	        // Show the dialog
	        builder.show();
	  
       } else if(colorPickDialog != null && colorPickDialog.isShowing()) {//Check if it is the color dialog
    	   
    	   // Dismissed first, so isShowing turns false and later clicks are not routed here.
    	   colorPickDialog.dismiss();//Close the dialog
    	   
    	   //Change the text for the led color
    	   ((TextView)(findViewById(R.id.chosen_led_color))).setText(ledColorNames[position]);
    	   
    	   //Save the chosen led color
    	   editor.putInt("ledColor", position);
    	   // The index into ledColorNames is stored, so reordering the color_names array changes
    	   // which colour a saved index means.
    	   editor.commit();
       } else if(notificationColorPickDialog != null && notificationColorPickDialog.isShowing()) {
    	   notificationColorPickDialog.dismiss();

    	   
    	   // The same array the dialog's adapter was built from, so position picks the chosen
    	   // entry.
    	   String[] notificationColors = getResources().getStringArray(R.array.notification_colors);

    	   //Change the text for the notification color
    	   ((TextView)(findViewById(R.id.notification_color_text_desc))).setText(notificationColors[position]);
    	   
    	   //Save the chosen notification color
    	   editor.putString("notificationColor", notificationColors[position]);
    	   // The colour name itself is stored, not its index. loadPreferences shows it as text,
    	   // with "White" when nothing is saved.
    	   editor.commit();
       }
	}
	
	/**
	 * Parses a string and returns the time in seconds
	 * @param timeString The string of time
	 * @return The time in seconds, or -99 if the time could not be parsed.
	 */
	public int parseTime(String timeString) {
		int timeInSeconds;
		
		//skip leading dashes and colons
		int numLoc = 0;
		// Skips the dashes and colons that getTimerString puts in front, so its output parses
		// back. Example: "--:-1:05" drops four characters to "1:05", which has one colon and gives
		// 65 seconds; "-1:02:05" becomes "1:02:05" and gives 3725.
		while (numLoc < timeString.length() && (timeString.charAt(numLoc) == '-' || timeString.charAt(numLoc) == ':')) {
			numLoc++;
		}
		
		// A string made only of dashes and colons is kept whole, so "--:--:--" still has two
		// colons and its parseInt throws NumberFormatException to the caller.
		if(numLoc != timeString.length())
			timeString = timeString.substring(numLoc);
		
		if(timeString.contains(":")) {
			
			//count how many ":" at there, can't be more than 2
			int colonCount = 0;
			for(int i = 0; i < timeString.length(); i++) {
				if(timeString.charAt(i) == ':')
					colonCount++;
			}
			
			// The colon count left after trimming picks the layout: one means m:ss, two means
			// h:mm:ss, and more returns -99. Fields are not range checked, so "1:75" gives 135
			// seconds.
			switch (colonCount) {
				case 1: //minutes and seconds
					//find the first ":"
					int location = timeString.indexOf(':');
					
					// A non-digit field throws NumberFormatException here, and this method does
					// not catch it.
					int min = Integer.parseInt(timeString.substring(0, location));
					int sec = Integer.parseInt(timeString.substring(location + 1));

					//Convert to seconds
					timeInSeconds = (min * 60) + sec;
					
					//return it
					return timeInSeconds;
				case 2: //hours, minutes and seconds
					
					//find the first ":"
					location = timeString.indexOf(':');
					
					int hour = Integer.parseInt(timeString.substring(0, location));
					timeString = timeString.substring(location + 1);
					location = timeString.indexOf(':');
					
					min = Integer.parseInt(timeString.substring(0, location));
					sec = Integer.parseInt(timeString.substring(location + 1));
					
					//Convert to seconds
					timeInSeconds = (hour * 60 * 60) + (min * 60) + sec;
					//return it
					return timeInSeconds;
				default: //bad form return -99
					//return -99
					return -99;		
			}
		
		} else {
			
			//it is only in seconds
			timeInSeconds = Integer.parseInt(timeString);
			
			//return it
			return timeInSeconds;
		}
	}
	
	/**
	 * Does nothing, so setProgress during loading and moves in the middle of a drag write nothing.
	 * The volume is saved in onStopTrackingTouch.
	 */
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		
	}
	
	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		
	}
	
	/**
	 * Lets the program know the user is done adjusting the seek bar
	 */
	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		//get the ending volume
		int volume = seekBar.getProgress();
		
		//access the save file
		SharedPreferences sharedPreferences = getSharedPreferences("preferences", MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		
		//save the volume
		editor.putInt("volume", volume);
		editor.commit();

	}
	
}
