/*
 * Builds a three-tab settings screen whose tabs host the motion detection, alarm and device
 * settings activities, each started from its own Intent. The "isPurchasedWifiNsd" flag from the
 * starting Intent, false when absent, is passed on only to the device tab.
 */
package com.drarivan.motiondetector;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TabHost;

public class ActivitySettings extends TabActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if(android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.HONEYCOMB)
		{
			// The Holo theme applies only above Honeycomb and is set before setContentView so the
			// inflated views use it.
			setTheme(android.R.style.Theme_Holo);
		}
		setContentView(R.layout.activity_settings);
		
		// get the TabHost that will contain the Tabs
		TabHost tabHost = getTabHost();
		
		TabHost.TabSpec tabMD = tabHost.newTabSpec("md_tag");  
		TabHost.TabSpec tabAlarm = tabHost.newTabSpec("alarm_tag");
	
		tabMD.setIndicator(getString(R.string.motion_detection));  
		tabMD.setContent(new Intent(this, ActivitySettingsMoDe.class));
	 
		tabAlarm.setIndicator(getString(R.string.alarm));  
		tabAlarm.setContent(new Intent(this, ActivitySettingsAlarm.class));
		
		Logger.info("ActivitySettings", "extra: " + getIntent().getBooleanExtra("isPurchasedWifiNsd", false));
		// device tab
		TabHost.TabSpec tabDevice = tabHost.newTabSpec("device_tag");
		tabDevice.setIndicator(getString(R.string.device)); 
		Intent intent = new Intent(this, ActivitySettingsDevice.class);
		intent.putExtra("isPurchasedWifiNsd", getIntent().getBooleanExtra("isPurchasedWifiNsd", false));
		tabDevice.setContent(intent);
		
		tabHost.addTab(tabMD);
		tabHost.addTab(tabAlarm);
		tabHost.addTab(tabDevice);
	}
}
