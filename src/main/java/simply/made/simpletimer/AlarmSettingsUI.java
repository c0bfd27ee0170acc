/*
 * Creates or edits one alarm. onCreate fills the views from the intent extras when editing, or
 * starts a new alarm with id -1 and the preferred ringtone. The time, repeat, volume-increase and
 * snooze pickers write their choices into the description TextViews and alarmDays. On save,
 * onClick parses those TextViews back into numbers and strings and adds or updates the row through
 * AlarmsDBHelper, while delete cancels the scheduled alarm and removes the row. setTheme colours
 * the screen from the lightMode preference, at start and whenever a started activity returns.
 */
package simply.made.simpletimer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.TimePicker;

/**
 * Acts as its own time-set and list-item listener, so the pickers report straight back into this
 * activity's fields.
 */
public class AlarmSettingsUI extends Activity implements TimePickerDialog.OnTimeSetListener, AdapterView.OnItemClickListener {

    private final int SETTINGS_CODE = 2304234;
    private final int SET_RINGTONE = 2304234;

    Button saveButton, cancelButton, deleteButton;
    CheckBox increaseVolumeBox, snoozeBox, increaseOnSnoozeBox;
    TextView timeTitle, timeDesc, repeatTitle, repeatDesc, ringtoneTitle,
            ringtoneDesc, increaseTitle, increaseDesc, snoozeTitle, enableSnoozeDesc,
            alarmSettingsTitle, increaseSnooze;
    ScrollView background;
    EditText alarmTitle;

    AlertDialog increaseDialog;
    AlertDialog snoozeDialog;

    /**
     * Monday-first repeat flags; the repeat dialog edits this array and buildDaysString turns it
     * back into text.
     */
    boolean[] alarmDays;
    AlarmsDBHelper alarmsDBHelper;
    /**
     * -1 marks a new alarm, so save adds a row instead of updating one.
     */
    long id = -1;
    /**
     * URI string of the chosen ringtone, saved with the alarm; it comes from the extras, the
     * ringtone preference or the ringtone picker.
     */
    String ringtoneUri = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.alarm_settings);
        // Keeps the keyboard hidden on open even though the label field is an EditText.
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        grabViews();
        alarmsDBHelper = new AlarmsDBHelper(this);
        alarmDays = new boolean[7];

        Bundle extras = getIntent().getExtras();
        if(extras!= null) {
            loadExtras(extras);
        } else {
            id = -1;
            SharedPreferences preferences = getSharedPreferences("preferences", MODE_PRIVATE);

            // A new alarm takes the ringtone preference, falling back to the system default
            // ringtone, and writes it back so the preference holds a value from then on.
            ringtoneUri = preferences.getString("ringtone", RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE).toString());
            preferences.edit().putString("ringtone", ringtoneUri).commit();
        }

        // Must run after grabViews, because it recolours the views that grabViews fetched.
        setTheme();
    }

    /**
     * Volume-increase seconds and snooze minutes carry their on/off state in their sign: a
     * positive value ticks the box, any other value leaves it clear and shows the magnitude, e.g.
     * snooze -5 gives a clear box and "5 minutes".
     */
    public void loadExtras(Bundle extras) {
        id = extras.getLong("id");
        String title = extras.getString("title");
        String days = extras.getString("days");
        String time = extras.getString("time");
        // Moves the stored leading am/pm to the end, e.g. "am07:30" becomes "07:30am", the form
        // that onTimeSet writes and onClick parses.
        time = time.substring(2) + time.substring(0,2);
        int snoozeTime = extras.getInt("snooze");
        int increaseSec = extras.getInt("increase");
        int increaseSnooze = extras.getInt("increaseOnSnooze");

        ringtoneUri = extras.getString("ringtoneUri");

        if(time != null){
            timeDesc.setText(time);
        }

        if (days != null) {
            repeatDesc.setText(days);
            // Also fills alarmDays, so the repeat dialog opens with these days ticked.
            setDays(days);
        } else {
            repeatDesc.setText("Never");
        }

        if (title != null){
            alarmTitle.setText(title);
        }

        if (ringtoneUri!=null){
            Ringtone rng = RingtoneManager.getRingtone(this,Uri.parse(ringtoneUri));
            // A ringtone that no longer resolves is shown as unknown, as onActivityResult does.
            ringtoneDesc.setText(rng != null ? rng.getTitle(this) : "<Unknown>");
        }

        // The descriptions written here must start with the number, because onClick reads it back
        // from their first two characters.
        if(increaseSec > 0){
            increaseVolumeBox.setChecked(true);
        }else
        {
            increaseSec *= -1;
        }
        // Values below 2 get the singular unit; the other two branches write the same text.
        if(increaseSec < 2){
            increaseDesc.setText(increaseSec + " second");
        }else if(increaseSec < 9){
            increaseDesc.setText(increaseSec + " seconds");
        }else{
            increaseDesc.setText(increaseSec + " seconds");
        }

        if(snoozeTime > 0){
            snoozeBox.setChecked(true);
        } else
            snoozeTime *= -1;

        if(snoozeTime > 1)
            enableSnoozeDesc.setText(""+snoozeTime+" minutes");
        else {
            enableSnoozeDesc.setText(""+snoozeTime+" minute");

        }

        // Any nonzero value counts as on; save writes 1 or 0.
        if(increaseSnooze != 0){
            increaseOnSnoozeBox.setChecked(true);
        }
    }

    public void grabViews() {
        alarmSettingsTitle = (TextView)findViewById(R.id.alarm_settings_title);
        timeTitle = (TextView)findViewById(R.id.alarm_settings_time_title);
        timeDesc = (TextView)findViewById(R.id.alarm_settings_time_desc);
        repeatTitle = (TextView)findViewById(R.id.alarm_settings_repeat_title);
        repeatDesc = (TextView)findViewById(R.id.alarm_settings_repeat_desc);
        ringtoneTitle = (TextView)findViewById(R.id.alarm_settings_ringtone_title);
        increaseTitle = (TextView)findViewById(R.id.alarm_settings_increase_title);
        increaseSnooze = (TextView)findViewById(R.id.alarm_settings_increase_snooze_title);
        snoozeTitle = (TextView)findViewById(R.id.alarm_settings_snooze_title);
        increaseDesc = (TextView)findViewById(R.id.alarm_settings_increase_desc);
        ringtoneDesc = (TextView)findViewById(R.id.alarm_settings_ringtone_desc);
        enableSnoozeDesc = (TextView)findViewById(R.id.alarm_settings_snooze_desc);
        alarmTitle = (EditText)findViewById(R.id.alarm_settings_label_title);
        background = (ScrollView)findViewById(R.id.alarm_settings_background);
        saveButton = (Button)findViewById(R.id.alarm_save);
        cancelButton = (Button)findViewById(R.id.alarm_cancel);
        deleteButton = (Button)findViewById(R.id.alarm_delete);
        increaseVolumeBox = (CheckBox)findViewById(R.id.alarm_increase_checkbox);
        snoozeBox = (CheckBox)findViewById(R.id.alarm_enable_snooze_checkbox);
        increaseOnSnoozeBox = (CheckBox)findViewById(R.id.alarm_increase_enable_snooze_checkbox);
    }

    @SuppressLint("WorldWriteableFiles")
    public void setTheme() {
        SharedPreferences sharedPrefs = this.getSharedPreferences("preferences", MODE_PRIVATE);
        boolean theme = sharedPrefs.getBoolean("lightMode", false);
        int color;
        if (theme){
            for(int i = 1; i < 7; i++){
                int light_image_id = getResources().getIdentifier("alarm_settings_light_image_" + i, "id", getPackageName());
                ImageView image = (ImageView)findViewById(light_image_id);
                image.setVisibility(View.VISIBLE);
            }
            ScrollView view = (ScrollView)findViewById(R.id.alarm_settings_background);
            view.setBackgroundColor(Color.WHITE);
            color = this.getResources().getColor(R.color.black);
            saveButton.getBackground().setColorFilter(0, PorterDuff.Mode.MULTIPLY);
            saveButton.setTextColor(getResources().getColor(R.color.holo_blue));
            cancelButton.getBackground().setColorFilter(0, PorterDuff.Mode.MULTIPLY);
            cancelButton.setTextColor(getResources().getColor(R.color.holo_blue));
            deleteButton.getBackground().setColorFilter(0, PorterDuff.Mode.MULTIPLY);
            deleteButton.setTextColor(getResources().getColor(R.color.holo_blue));
        } else {
            for(int i = 1; i < 7; i++){
                int light_image_id = getResources().getIdentifier("alarm_settings_light_image_" + i, "id", getPackageName());
                ImageView image = (ImageView)findViewById(light_image_id);
                image.setVisibility(View.INVISIBLE);
            }
            ScrollView view = (ScrollView)findViewById(R.id.alarm_settings_background);
            view.setBackgroundColor(Color.BLACK);
            color = this.getResources().getColor(R.color.white);
            saveButton.getBackground().setColorFilter(0xFFB0B0B0, PorterDuff.Mode.MULTIPLY);
            saveButton.setTextColor(Color.WHITE);
            cancelButton.getBackground().setColorFilter(0xFFB0B0B0, PorterDuff.Mode.MULTIPLY);
            cancelButton.setTextColor(Color.WHITE);
            deleteButton.getBackground().setColorFilter(0xFFB0B0B0, PorterDuff.Mode.MULTIPLY);
            deleteButton.setTextColor(Color.WHITE);
        }

        timeTitle.setTextColor(color);
        timeDesc.setTextColor(color);
        repeatTitle.setTextColor(color);
        repeatDesc.setTextColor(color);
        enableSnoozeDesc.setTextColor(color);
        ringtoneTitle.setTextColor(color);
        snoozeTitle.setTextColor(color);
        increaseTitle.setTextColor(color);
        increaseDesc.setTextColor(color);
        increaseSnooze.setTextColor(color);
        ringtoneDesc.setTextColor(color);
        ringtoneDesc.setTextColor(color);
        alarmTitle.setTextColor(color);
        alarmSettingsTitle.setTextColor(color);
    }


    // alarmDays[0] stores whether the alarm repeats on Monday,
    // alarmDays[1] on Tuesday, etc. up to alarmDays[6] for Sunday
    public void setDays(String alarmDayString) {
        // Same parsing as AlarmSetAndCancel.setDays but kept in the field; any text containing
        // "Mon" and so on sets that day, and "Never" sets none.
        alarmDays = new boolean[7];
        for(int i = 0; i < 7; i++){
            alarmDays[i] = false;
        }

        if(alarmDayString != null) {
            if (alarmDayString.contains("Mon")) {
                alarmDays[0] = true;
            }
            if (alarmDayString.contains("Tue")) {
                alarmDays[1] = true;
            }
            if (alarmDayString.contains("Wed")) {
                alarmDays[2] = true;
            }
            if (alarmDayString.contains("Thur")) {
                alarmDays[3] = true;
            }
            if (alarmDayString.contains("Fri")) {
                alarmDays[4] = true;
            }
            if (alarmDayString.contains("Sat")) {
                alarmDays[5] = true;
            }
            if (alarmDayString.contains("Sun")) {
                alarmDays[6] = true;
            }
        }
    }

    /**
     * Inverse of setDays, using the same spellings, including "Thur", so the string reads back to
     * the same flags; e.g. Monday and Friday give "Mon Fri", and no days give "Never".
     */
    public String buildDaysString() {
        String daysString = "";
        if(alarmDays[0]){
            daysString += "Mon ";
        }
        if(alarmDays[1]){
            daysString += "Tue ";
        }
        if(alarmDays[2]){
            daysString += "Wed ";
        }
        if(alarmDays[3]){
            daysString += "Thur ";
        }
        if(alarmDays[4]){
            daysString += "Fri ";
        }
        if(alarmDays[5]){
            daysString += "Sat ";
        }
        if(alarmDays[6]){
            daysString += "Sun ";
        }
        if(daysString.length() == 0) {
            daysString = "Never";
        } else {
            // Drops the space left after the last day.
            daysString = daysString.substring(0, daysString.length() - 1);
        }

        return daysString;
    }

    // shows the picked time in 12-hour form
    @Override
    public void onTimeSet(TimePicker view, int hour, int min){
        // The picker hands over a 0-23 hour: 13:05 becomes "01:05pm" and 09:07 becomes "09:07am",
        // and the cases below turn 12:30 into "12:30pm" and 0:30 into "12:30am".
        String amOrPm = "am";
        if(hour > 12){
            amOrPm = "pm";
            hour -= 12;
        }
        String time = "";
        if (hour < 10) {
            time += "0";
        }
        time += hour + ":";
        if(min < 10){
            time += "0";
        }
        // weird edge cases
        if(hour == 12){
            amOrPm = "pm";
        }
        // Midnight: the padded "00:" built above is replaced with "12:", and the minute padding is
        // added again because time was reset.
        if(hour == 0){
            time = "12:";
            if(min < 10){
                time += "0";
            }
        }

        time += min + amOrPm;
        timeDesc.setText(time);
    }

    public void onClick(View v){
        int vid = v.getId();

        // Read up front because both the save and the time-picker branches parse it.
        String time = timeDesc.getText().toString();
        if(vid == R.id.alarm_save){
            String title = alarmTitle.getText().toString();
            // Moves the two-letter am/pm suffix to the front, e.g. "07:30pm" becomes "pm07:30",
            // the stored form that loadExtras and AlarmSetAndCancel.loadAlarm rotate back.
            time = time.substring(time.length() - 2) + time.substring(0, time.length() - 2);
            String days = repeatDesc.getText().toString();
            String increaseTime = increaseDesc.getText().toString();
            // Takes the number from the first two characters, e.g. "5 seconds" gives "5 " and then
            // 5, while "30 seconds" gives 30, so the number must have one or two digits. An
            // unticked box stores the value negated, which loadExtras undoes.
            int increaseSeconds = Integer.parseInt(increaseTime.substring(0, 2).trim());
            if(!increaseVolumeBox.isChecked())
                increaseSeconds *= -1;
            String snoozeString = enableSnoozeDesc.getText().toString();
            int snoozeTime = Integer.parseInt(snoozeString.substring(0, 2).trim());
            if(!snoozeBox.isChecked())
                snoozeTime *= -1;
            int increaseOnSnooze = 0;
            if(increaseOnSnoozeBox.isChecked()){
                increaseOnSnooze = 1;
            }

            // saves the state of the alarm in the database
            if(id == -1) {
                // The alarm is always stored as enabled (1); id -1 means the screen opened without
                // extras, so a new row is added.
                alarmsDBHelper.addAlarm(new AlarmObject(title, time, days, ringtoneUri, 1, id, snoozeTime, increaseSeconds, increaseOnSnooze));
            } else {
                alarmsDBHelper.updateAlarm(id, new AlarmObject(title, time, days, ringtoneUri, 1, id, snoozeTime, increaseSeconds, increaseOnSnooze));
            }
            finish();
        } else if (vid == R.id.alarm_cancel){
            finish();
        } else if(vid == R.id.alarm_delete){
            // Cancels the pending system alarm before deleting the row, using the id that setAlarm
            // keyed it by.
            AlarmSetAndCancel.cancelAlarm(id);
            alarmsDBHelper.deleteEntry(id);
            finish();
        }
        // bring up a pop-up which allows users to set a time
        else if(vid == R.id.alarm_time_layout) {
            // Turns the shown 12-hour time back into 0-23 for the picker, e.g. "01:05pm" gives 13
            // and "12:10am" gives 0; the picked time comes back through onTimeSet.
            int colon = time.indexOf(':');
            int hour = Integer.parseInt(time.substring(0, colon));
            if(time.contains("p") && hour != 12){
                hour += 12;
            } else if(!time.contains("p") && hour == 12){
                hour = 0;
            }
            int min = Integer.parseInt(time.substring(colon + 1, colon + 3));
            // is24HourFormat only changes how the picker displays; onTimeSet still receives a 0-23
            // hour.
            TimePickerDialog mTimePickerDialog = new TimePickerDialog(this, this, hour, min, DateFormat.is24HourFormat(this));
            mTimePickerDialog.show();
        }
        // bring up a pop-up which allows users to set reccuring days
        else if(vid == R.id.alarm_repeat_layout) {
            AlertDialog.Builder build = new AlertDialog.Builder(this);
            build.setTitle("List selection");
            build.setCancelable(true);

            String[] items = getResources().getStringArray(R.array.days);
            DialogInterface.OnMultiChoiceClickListener onClick = new DialogInterface.OnMultiChoiceClickListener(){
                @Override public void onClick(
                        DialogInterface dialog, int which, boolean isChecked) {
                    // Rows are indexed in the order of R.array.days, which must list Monday first
                    // to line up with alarmDays; the description is rebuilt on every tick, so save
                    // reads the current choice.
                    alarmDays[which] = isChecked;
                    repeatDesc.setText(buildDaysString());
                }
            };

            build.setPositiveButton("Done", null);
            // alarmDays supplies the ticks the list opens with.
            build.setMultiChoiceItems(items, alarmDays, onClick);

            build.show();
        }
        // bring up a pop-up which allows users to set the ringtone
        else if(vid == R.id.alarm_ringtone_layout) {
            Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, "Select Tone");
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE));
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false);
            // The picked tone comes back in onActivityResult under SET_RINGTONE; the picker opens
            // with the system default ringtone marked, not ringtoneUri.
            startActivityForResult(intent, SET_RINGTONE);
        }
        // bring up a pop-up which allows users to set the time
        // which it increases the volume to maximum by
        else if (vid == R.id.alarm_increase_layout){
            String[] timeArray = getResources().getStringArray(R.array.increase_times);
            AlertDialog.Builder build = new AlertDialog.Builder(this);
            build.setTitle("Choose a time");

            ListView modeList = new ListView(this);
            ArrayAdapter<String> standardAdapter = new ArrayAdapter<String>(
                    this, android.R.layout.simple_list_item_1, android.R.id.text1 , timeArray);

            modeList.setAdapter(standardAdapter);
            build.setView(modeList);
            increaseDialog = build.create();
            // Both list dialogs share this activity as item listener; onItemClick tells them apart
            // by which dialog is showing.
            modeList.setOnItemClickListener(this);
            increaseDialog.show();
        }
        // bring up a pop-up which allows users to set the time for their
        // snooze
        else if(vid == R.id.alarm_snooze_layout){
            String[] timeArray = getResources().getStringArray(R.array.snooze_intervals);
            AlertDialog.Builder build = new AlertDialog.Builder(this);
            build.setTitle("Choose a time");

            ListView modeList = new ListView(this);
            ArrayAdapter<String> standardAdapter = new ArrayAdapter<String>(
                    this, android.R.layout.simple_list_item_1, android.R.id.text1 , timeArray);

            modeList.setAdapter(standardAdapter);
            build.setView(modeList);
            snoozeDialog = build.create();
            modeList.setOnItemClickListener(this);
            snoozeDialog.show();
        }
        // enables checkbox for increasing sound on snooze option
        else if(vid == R.id.alarm_increase_snooze_layout){
            // Tapping anywhere on the row flips the checkbox.
            increaseOnSnoozeBox.setChecked(!increaseOnSnoozeBox.isChecked());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_main_timer_ui, menu);
        return true;
    }

    // Opens the settings screen when its menu item is chosen
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        if (item.getItemId() == R.id.menu_settings) {
            Intent settings = new Intent();
            settings.setClassName("simply.made.simpletimer", "simply.made.simpletimer.Settings");
            startActivityForResult(settings, SETTINGS_CODE);
            handled = true;
        } else {
            // Menu items other than settings go to the default handling.
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Reapplies the theme whenever a started activity returns, so a lightMode change made in
        // Settings shows at once.
        setTheme();
        //Get the selected ringtone set it to the settings tab
        if(requestCode == SET_RINGTONE && resultCode == RESULT_OK){
            // Only an OK result with a picked URI changes the ringtone, so a cancelled picker
            // keeps the current one; the title falls back to "<Unknown>" when no Ringtone
            // resolves.
            Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
            if (uri != null) {
                Ringtone rng = RingtoneManager.getRingtone(this, uri);
                String ringtoneTitle = "<Unknown>";
                if (rng != null) {
                    ringtoneTitle = rng.getTitle(this);
                }
                //Set the ringtone title
                ringtoneDesc.setText(ringtoneTitle);
                ringtoneUri = uri.toString();
            }
        }
    }

    // Called when the user picks an entry from the volume increase
    // or snooze interval list
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int row, long id) {
        // Inside this method id is the list row id, which hides the alarm id field. The volume
        // dialog is checked first; whichever dialog is showing gets the text of the picked row,
        // read from the array it displayed, and is dismissed.
        if(increaseDialog != null && increaseDialog.isShowing()){
            String[] timeArray = getResources().getStringArray(R.array.increase_times);
            String val = timeArray[row];
            increaseDesc.setText(val);
            increaseDialog.dismiss();
        } else if(snoozeDialog != null && snoozeDialog.isShowing()){
            String[] timeArray = getResources().getStringArray(R.array.snooze_intervals);
            String val = timeArray[row];
            enableSnoozeDesc.setText(val);
            snoozeDialog.dismiss();
        }
    }

}
