/*
 * Checks the settings screen opened from the main menu: every preference box, the ringtone picker,
 * time, colour and volume entries, the licence screen, and the time text helpers. openSettings
 * keeps the request that opened settings, so a test can hand the result back to the main screen
 * and see it load the new values. Dialog entries go through enter or pick, which act on whichever
 * alert dialog showed last.
 */
package simply.made.simpletimer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class SettingsTest extends AppRun {
	/** Row (0 where the box has no row of its own), box, preference and its default. */
	private static final Object[][] BOXES = {
		{R.id.sound_layout, R.id.ring, "ring", true},
		{R.id.alarm_in_silent_mode_layout, R.id.alarm_in_silent_mode, "alarmMode", true},
		{R.id.ring_mode_layout, R.id.ring_mode, "ringMode", true},
		{R.id.vibrate_layout, R.id.vibrate, "vibrate", true},
		{R.id.vibrate_mode_layout, R.id.vibrate_mode, "vibrateMode", false},
		{R.id.notification_layout, R.id.notification, "notification", true},
		{R.id.custom_notification_layout, R.id.custom_notification, "customNotification", true},
		{R.id.led_layout, R.id.led, "useLed", true},
		{R.id.stopwatch_notification_layout, R.id.stopwatch_notification, "stopwatchNotification", false},
		{R.id.startup_layout, R.id.startup, "startup", true},
		{R.id.light_mode_layout, R.id.light_mode, "lightMode", false},
		{0, R.id.stopwatch_ring, "stopwatchRing", false},
		{0, R.id.stopwatch_vib, "stopwatchVib", false},
	};

	/**
	 * The request that opened the settings screen, kept for returning the result to main.
	 */
	private ShadowActivity.IntentForResult request;

	private Settings openSettings() {
		// Launches only on the first call, so reopening settings reuses the same main screen and
		// its stored preferences.
		if (main == null) {
			launch();
		}
		assertTrue(shadowOf(main).clickMenuItem(R.id.menu_settings));
		request = shadowOf(main).peekNextStartedActivityForResult();
		return follow(main, Settings.class).get();
	}

	private static void enter(String input) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText(input);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs work the confirm button posts, such as the toast for bad input.
		idle(0);
	}

	private static boolean checked(Activity activity, int id) {
		return ((CheckBox) activity.findViewById(id)).isChecked();
	}

	@Test
	public void everyBoxAndRowSavesItsPreference() {
		Settings settings = openSettings();
		for (Object[] box : BOXES) {
			assertEquals((String) box[2], box[3], checked(settings, (Integer) box[1]));
			// The row is clicked where it exists, else the box itself.
			click(settings, (Integer) box[0] != 0 ? (Integer) box[0] : (Integer) box[1]);
			// The fallback is the default, so this passes only if the click really wrote the
			// flipped value.
			assertEquals((String) box[2], !(Boolean) box[3], prefs().getBoolean((String) box[2], (Boolean) box[3]));
		}
		// lightMode was flipped on in the loop, so the screen turns light at once.
		assertEquals(Color.WHITE, ((ColorDrawable) settings.findViewById(R.id.settings_background).getBackground()).getColor());
		assertEquals(Color.BLACK, ((android.widget.TextView) settings.findViewById(R.id.ring_text)).getCurrentTextColor());
		click(settings, R.id.save);
		assertTrue(settings.isFinishing());

		settings = openSettings();
		for (Object[] box : BOXES) {
			assertEquals((String) box[2], !(Boolean) box[3], checked(settings, (Integer) box[1]));
			// The second pass clicks each box directly and must flip every value back; here the
			// fallback is the flipped value, for the same reason.
			click(settings, (Integer) box[1]);
			assertEquals((String) box[2], box[3], prefs().getBoolean((String) box[2], !(Boolean) box[3]));
		}
		// lightMode is off again, so the screen is dark.
		assertEquals(Color.BLACK, ((ColorDrawable) settings.findViewById(R.id.settings_background).getBackground()).getColor());
	}

	@Test
	public void pickedRingtoneIsSavedAndNamed() {
		Settings settings = openSettings();
		click(settings, R.id.select_ringtone);
		Intent picker = shadowOf(settings).peekNextStartedActivityForResult().intent;
		assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());
		Uri tone = Uri.parse("content://media/internal/audio/media/3");
		shadowOf(settings).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, tone));
		// The picked URI is stored as text, and the screen shows the ringtone's own title.
		assertEquals(tone.toString(), prefs().getString("ringtone", null));
		assertEquals(RingtoneManager.getRingtone(settings, tone).getTitle(settings), text(settings, R.id.ringtone_name));
	}

	@Test
	public void timesColoursAndVolumeAreSavedAndTakeEffect() {
		Settings settings = openSettings();
		click(settings, R.id.set_standard_times);
		// The third standard time, shown with dashes for leading zeros, is saved under
		// standardTime3.
		assertEquals("--:-5:00", dialogList().getAdapter().getItem(2));
		pick(2);
		// Empty input is rejected with a toast and stores nothing.
		enter("");
		assertEquals("Invalid input, use HHMMSS", ShadowToast.getTextOfLatestToast());
		assertFalse(prefs().contains("standardTime3"));
		click(settings, R.id.set_standard_times);
		pick(2);
		// Digits are read as HHMMSS from the right: 500 is 5 minutes 00 seconds, or 300 seconds.
		enter("500");
		assertEquals(300, prefs().getInt("standardTime3", 0));

		click(settings, R.id.stopwatch_ring_layout);
		// 130 is 1 minute 30 seconds, or 90 seconds; the label shows zeros right after entry,
		// while reopening shows dashes.
		enter("130");
		assertEquals(90, prefs().getInt("stopwatchRingTime", 0));
		assertEquals("00:01:30", text(settings, R.id.stopwatch_ring_desc));
		click(settings, R.id.stopwatch_vib_layout);
		// Seven digits exceed HHMMSS and are rejected.
		enter("1234567");
		assertEquals("Invalid input, use HHMMSS", ShadowToast.getTextOfLatestToast());
		click(settings, R.id.stopwatch_vib_layout);
		enter("45");
		assertEquals(45, prefs().getInt("stopwatchVibTime", 0));

		click(settings, R.id.led_color_layout);
		pick(3);
		// The LED colour is stored as the picked index, 3 for Purple, while the notification
		// colour below is stored by its name.
		assertEquals(3, prefs().getInt("ledColor", 0));
		assertEquals("Purple", text(settings, R.id.chosen_led_color));
		click(settings, R.id.notification_color_layout);
		pick(2);
		assertEquals("Blue", prefs().getString("notificationColor", null));
		assertEquals("Blue", text(settings, R.id.notification_color_text_desc));

		SeekBar volume = (SeekBar) settings.findViewById(R.id.volume_bar);
		assertEquals(100, volume.getProgress());
		volume.setProgress(40);
		// The volume is saved only when tracking stops, so that call is made by hand after
		// setProgress.
		settings.onStopTrackingTouch(volume);
		assertEquals(40, prefs().getInt("volume", 0));

		click(settings, R.id.save);
		// Handing the result back makes main load every changed value into its fields.
		shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, null);
		assertEquals(90, main.stopwatchRingTime);
		assertEquals(45, main.stopwatchVibTime);
		assertEquals(3, main.ledColor);
		assertEquals("Blue", main.notificationColor);
		assertEquals(40, main.alarmVolume);

		settings = openSettings();
		// Reopened, the ring time reads with dashes for leading zeros, and the other choices are
		// restored.
		assertEquals("--:-1:30", text(settings, R.id.stopwatch_ring_desc));
		assertEquals("Purple", text(settings, R.id.chosen_led_color));
		assertEquals(40, ((SeekBar) settings.findViewById(R.id.volume_bar)).getProgress());
	}

	@Test
	public void licenseOpensTheLicenceScreen() {
		Settings settings = openSettings();
		click(settings, R.id.license);
		licensce licence = follow(settings, licensce.class).get();
		android.view.ViewGroup content = licence.findViewById(android.R.id.content);
		android.widget.TextView body = (android.widget.TextView) ((android.view.ViewGroup) content.getChildAt(0)).getChildAt(0);
		String notice = body.getText().toString();
		assertTrue(notice.contains("Android Support Library") && notice.contains("The Android Open Source Project"));
		assertTrue(notice.contains("Apache License, Version 2.0") && notice.contains("http://www.apache.org/licenses/LICENSE-2.0"));
		// A short notice, not a copy of the licence's own text.
		assertTrue(notice.length() < 400);
	}

	@Test
	public void parseTimeAndGetTimerString() {
		Settings settings = openSettings();
		// Colon-separated fields count from the right as seconds, minutes and hours, with dashes
		// read as zero: -1:02:05 is 3600 + 120 + 5 = 3725.
		assertEquals(65, settings.parseTime("--:-1:05"));
		assertEquals(3725, settings.parseTime("-1:02:05"));
		// Fields are not bounded: 1:75 is 60 + 75 = 135 seconds.
		assertEquals(135, settings.parseTime("1:75"));
		assertEquals(42, settings.parseTime("42"));
		// More than three fields gives -99, while the all-dash text for no time throws
		// NumberFormatException instead of giving 0.
		assertEquals(-99, settings.parseTime("1:2:3:4"));
		try {
			settings.parseTime("--:--:--");
			fail();
		} catch (NumberFormatException expected) {
		}
		// getTimerString pads to HH:MM:SS with dashes for leading zeros: 3725 gives -1:02:05 and
		// 60 gives --:-1:00.
		assertEquals("-1:02:05", settings.getTimerString(3725));
		assertEquals("--:-1:00", settings.getTimerString(60));
		// Zero and negative values give all dashes, and hours are not limited to two digits:
		// 360000 seconds is 100 hours.
		assertEquals("--:--:--", settings.getTimerString(0));
		assertEquals("--:--:--", settings.getTimerString(-1));
		assertEquals("100:00:00", settings.getTimerString(360000));
	}
}
