/*
 * Displays the motion history layout and adds no behavior of its own.
 */
package com.drarivan.motiondetector;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

public class ActivityMotionHistory extends FragmentActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_motion_history);
	}
}
