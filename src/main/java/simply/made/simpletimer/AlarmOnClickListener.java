/*
 * Opens AlarmSettingsUI with no extras, for a new alarm, under the same request code the list
 * adapter uses when editing.
 */
package simply.made.simpletimer;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

public class AlarmOnClickListener implements View.OnClickListener {
	Activity context;
	AlarmOnClickListener(Activity myContext){
	     this.context = myContext;
	}

	@Override
	public void onClick(View v) {
		 Intent i = new Intent();		 
		 i.setClassName("simply.made.simpletimer", "simply.made.simpletimer.AlarmSettingsUI");
		 context.startActivityForResult(i,234234);
	}
}
