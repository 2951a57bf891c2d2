package com.drarivan.motiondetector;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Info page with an OK button that returns to {@link ActivityStart}
 */
public class ActivityInfo extends Activity {
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_info);

		// setAlpha needs API 11 or later, hence the version check.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) { 
			
			LinearLayout mainLayer = (LinearLayout)this.findViewById(R.id.LinearLayout2);
			mainLayer.setAlpha((float) 0.8);
		} 

		TextView tv = (TextView) findViewById(R.id.fullscreen_content);
		if(tv != null)
		{
			String helloMessage = getString(
					R.string.app_info, 
					getString(R.string.app_name),
					getString(R.string.publish_wifi_messages));
			
			tv.setText(helloMessage);
		}
	}

	private void returnToStart()
	{
		Intent intent = new Intent(this, ActivityStart.class);
		// CLEAR_TOP reuses an existing start screen and closes the activities above it, instead of
		// stacking a new copy.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}
	
	/**
	 * OK button has been pressed. Close the dialog return to start page.
	 * 
	 * @param v {@link View} elements of this activity.
	 */
	public void onOkPressed(View v) {
		this.returnToStart();
	}
}
