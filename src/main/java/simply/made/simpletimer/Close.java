/*
 * Finishes as soon as it is created without showing anything, handing its launching intent back as
 * the result under code 13255.
 */
package simply.made.simpletimer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class Close extends Activity {
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent myIntent = getIntent();
        setResult(13255, myIntent);
        finish();
    }
}
