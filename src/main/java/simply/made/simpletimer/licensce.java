package simply.made.simpletimer;

import android.app.Activity;
import android.os.Bundle;

/**
 * Shows the licensce layout and keeps no state.
 */
public class licensce extends Activity {
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.licensce);
    }
}
