/*
 * Shows the next_steps layout on each start and swallows the Back key; the continue handler
 * finishes this activity and goes home.
 */
package fi.bralanor.android.activities;

import android.view.KeyEvent;
import android.view.View;

import fi.bralanor.android.R;
import fi.bralanor.android.utils.EyeFiAndroidUtils;

public class NextStepsActivity extends BaseHelpActivity {

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean consumed = false;

		if(keyCode == KeyEvent.KEYCODE_BACK) {
			consumed = true;
		} else {
			consumed = super.onKeyDown(keyCode, event);
		}

		return consumed;
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// Set in onStart, so the layout is rebuilt each time the activity becomes visible.
		setContentView(R.layout.next_steps);
		commonInitializeView();
	}

	public void continueClickHandler(View view) {
		finish();
		EyeFiAndroidUtils.goHome(this);
	}

}
