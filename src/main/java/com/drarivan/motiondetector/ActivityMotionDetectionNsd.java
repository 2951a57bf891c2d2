/*
 * Extends the motion-detection screen to publish detection state over the local network through
 * NSD service discovery and a socket client. onStart builds both, onResume starts discovery,
 * advertises the socket's port when publishing is on and registers for connectivity changes, and
 * onPause and onStop undo this, with onStop sending code 7 before tearing down. States become
 * one-byte codes via stateToNsdCode, sent on each state entry and repeated every 10 seconds once
 * STATE_NULL is exited. Motion above the threshold sends code 5 at most once per 2 seconds.
 * Incoming bytes reach onWifiNsdMessage through a Handler.
 */
package com.drarivan.motiondetector;

import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.nsd.NsdServiceInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Toast;

import com.drarivan.motiondetector.core.App;
import com.drarivan.motiondetector.state.StateMachine.DetectionState;
import com.drarivan.motiondetector.wifi.WifiMessage;
import com.drarivan.motiondetector.wifi.nsd.WifiNsdManager;
import com.drarivan.motiondetector.wifi.nsd.WifiSocketClient;

import java.util.Date;

public class ActivityMotionDetectionNsd extends ActivityMotionDetection implements NetworkStateReceiver.NetworkStateListener
{
	/**
	 * Created in onStart and set to null in onStop, so they exist only between those callbacks;
	 * onPause and onResume check nsdManager for null first.
	 */
	protected WifiNsdManager nsdManager;
	protected WifiSocketClient socketClient;
	private Handler wifiMessageHandler;
	private NetworkStateReceiver networkReceiver;
	/**
	 * Time in milliseconds of the last motion message; starting at 0 lets the first qualifying
	 * motion be sent at once.
	 */
	private long lastMotionSentTime;

	// ACTIVITY LIFECYCLE AND NECESSARY OVERRIDES
	// ///////////////////////////////////

	/**
	 * Create the handler for incoming wifi messages and the network state receiver.
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Logger.debug("ActivityMotionDetectionNsd", "Creating chat activity");
		// Created in onCreate on the UI thread, so handleMessage runs there; the socket client is
		// given this handler for incoming bytes. A message with no "msg" byte yields 0.
		wifiMessageHandler = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				byte msgCode = msg.getData().getByte("msg");
				onWifiNsdMessage(msgCode);
			}
		};
		
		this.networkReceiver = new NetworkStateReceiver();
		this.networkReceiver.addListener(this);
	}

	/** Start service advertisement */
	public void clickAdvertise(View v)
	{
		// Register service
		if (socketClient.getLocalPort() > -1)
		{
			// Advertises only once the socket is bound, i.e. its local port is not -1; the View
			// argument is ignored, which is why onResume can pass null.
			nsdManager.registerService(socketClient.getLocalPort());
		} else
		{
			Logger.debug("ActivityMotionDetectionNsd", "ServerSocket isn't bound.");
		}
	}

	public void onClickedDiscover(View v)
	{
		nsdManager.discoverServices();
	}

	/**
	 * Call this method to Connect to the service we want with our socketClient
	 */
	public void clickConnect(View v)
	{
		NsdServiceInfo service = nsdManager.getChosenServiceInfo();
		if (service != null)
		{
			Logger.debug("ActivityMotionDetectionNsd", "Connecting.");
			// Connects to whichever service the NSD manager has chosen; nothing is attempted while
			// none has been picked.
			socketClient.connectToServer(service.getHost(), service.getPort());
		} else
		{
			Logger.debug("ActivityMotionDetectionNsd", "No service to connect to!");
		}
	}

	/** Initialize the NSD and Socket components for future use. */
	@Override
	protected void onStart()
	{
		Logger.debug("ActivityMotionDetectionNsd", "Starting.");
		// Created before super.onStart so they exist when onResume later starts discovery and
		// advertises.
		socketClient = new WifiSocketClient(wifiMessageHandler);
		nsdManager = new WifiNsdManager(this);
		nsdManager.initializeNsd();
		
		super.onStart();
	}

	/** Stop the wifi message sender and the NSD discovery. */
	@Override
	protected void onPause()
	{
		Logger.debug("ActivityMotionDetectionNsd", "Pausing.");
		if (App.getInstance().getDeviceSettings().isPublishWifiMessages())
		{
			this.stopMessageSender();
			
			if (iconBlinker != null)
			{
				iconBlinker.stopBlinking(wifiView);
			}
		}
		if (nsdManager != null)
		{
			nsdManager.stopDiscovery();
		}
		// Pairs with registerReceiver in onResume, so the receiver is registered only while
		// resumed.
		this.unregisterReceiver(networkReceiver);
		
		super.onPause();
	}

	/** Register the NSD service when our app comes to foreground. */
	@Override
	protected void onResume()
	{
		Logger.debug("ActivityMotionDetectionNsd", "Resuming.");
		if (nsdManager != null)
		{
			nsdManager.discoverServices();
		}
		if (App.getInstance().getDeviceSettings().isPublishWifiMessages())
		{
			this.clickAdvertise(null);
		}
		
		this.registerReceiver(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		
		super.onResume();
	}

	/**
	 * Tear down the NSD connection and notify nearby devices that we're closing
	 * up.
	 */
	@Override
	protected void onStop()
	{
		Logger.debug("ActivityMotionDetectionNsd", "Being stopped.");
		// Code 7 is sent before the socket client is torn down, since sendWifiNsdMessage drops
		// messages once socketClient is null.
		sendWifiNsdMessage((byte) 7);
		nsdManager.tearDown();
		socketClient.tearDown();
		nsdManager = null;
		socketClient = null;
		super.onStop();
	}

	void startMessageSender()
	{
		Logger.info("ActivityMotionDetectionNsd", "startMessageSenderWifiDirect");
		// The first periodic send comes 10 seconds after starting; messageSenderTask then reposts
		// itself at the same interval until stopMessageSender removes it.
		this.handler.postDelayed(this.messageSenderTask, 10000);
	}

	void stopMessageSender()
	{
		Logger.info("ActivityMotionDetectionNsd", "stopMessageSenderWifiDirect");
		this.handler.removeCallbacks(this.messageSenderTask);
	}

	protected void onWifiNsdMessage(byte msgCode)
	{
		Logger.info("ActivityMotionDetectionNsd", "wifi nsd message is received: " + msgCode);
		
		if (msgCode == 6)
		{
			Toast.makeText(this, "A Wifi client is listening", Toast.LENGTH_SHORT).show();
		}
		else if (msgCode == 8)
		{
			Toast.makeText(this, "A Wifi client is disconnected", Toast.LENGTH_SHORT).show();
		}
				
		// Checked independently of the 6 and 8 cases above.
		if (WifiMessage.isAnotherPublisher(msgCode))
		{
			Toast.makeText(this, R.string.there_is_another_pub, Toast.LENGTH_SHORT).show();
		}
	}

	/** Send a wifi message to registered clients */
	void sendWifiNsdMessage(byte message)
	{
		Logger.verbose("ActivityMotionDetectionNsd", "sendWifiNSDMessage: " + message);

		// Send the message through the socket client
		if(socketClient != null)
			socketClient.sendMessage(message);
	}

	@Override
	public void networkAvailable()
	{
		
	}

	@Override
	public void networkUnavailable() 
	{
		Logger.info("ActivityMotionDetectionNsd", "networkUnavailable");
		
		if (App.getInstance().getDeviceSettings().isPublishWifiMessages())
		{
			this.stopMessageSender();
			
			if (iconBlinker != null)
			{
				iconBlinker.stopBlinking(wifiView);
			}
			
			Toast.makeText(this, "internet connection is not available", Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onStateExited(DetectionState state)
	{
		if (state == DetectionState.STATE_NULL)
		{
			// Leaving STATE_NULL starts the periodic sender and the wifi icon blinking, but only
			// when publishing is on and the active network is Wi-Fi.
			if (App.getInstance().getDeviceSettings().isPublishWifiMessages() && this.isWifiConnected())
			{
				this.startMessageSender();
				
				iconBlinker.startBlinking(wifiView);
			}
		}
		
		super.onStateExited(state);
	}

	@Override
	public void onStateEntered(DetectionState state)
	{
		if (App.getInstance().getDeviceSettings().isPublishWifiMessages() && this.isWifiConnected())
		{
			// Each state entered is sent at once rather than waiting for the next periodic tick.
			this.sendWifiNsdMessage(stateToNsdCode(state));
		}
		
		if (state == DetectionState.STATE_NULL)
		{
			// Stops the blinking that was started when STATE_NULL was exited.
			iconBlinker.stopBlinking(wifiView);
		}
		
		super.onStateEntered(state);
	}

	@Override
	protected void hideIndicators()
	{
		iconBlinker.stopBlinking(wifiView);

		super.hideIndicators();
	}
	
	protected byte stateToNsdCode(DetectionState state)
	{
		// States not listed return 0; STATE_ALARM_CANDIDATE and STATE_SURVEILLANCE both map to 4.
		byte code = 0;
		
		switch (state)
		{
		case STATE_ALARM:			
			code = 1;
			break;
			
		case STATE_ALARM_CANDIDATE:				
			code = 4;
			break;
			
		case STATE_COUNTDOWN:			
			code = 2;
			break;
			
		case STATE_NULL:			
			code = 3;
			break;
			
		case STATE_SHAKING:			
			code = 10;
			break;
			
		case STATE_SURVEILLANCE:			
			code = 4;
			break;

		default:
			break;
		}
		
		return code;
	}
	
	boolean isWifiConnected() 
	{
		// True only when the active network is connected or connecting and is of type Wi-Fi; a
		// missing manager or no active network gives false.
		boolean enterState = false;
		boolean connectedState = false;
		boolean wifiPreferenceState = false;
		
		ConnectivityManager conMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		if (conMgr != null) 
		{
			NetworkInfo netInfo = conMgr.getActiveNetworkInfo();
			if (netInfo != null && netInfo.isConnectedOrConnecting())
			{
				connectedState = true;				
			}
			
			if (connectedState)
			{
				wifiPreferenceState = (netInfo.getType() == ConnectivityManager.TYPE_WIFI);
			}
		}
		
		if (connectedState)
		{
			if (wifiPreferenceState)
			{
				enterState = true;
			}
		}
		
		return enterState;
	}

	@Override
	public void onMotionDetected(float level, float[] rectangles)
	{
		// send motion events
		if (level * 100 >= App.getInstance().getMotionThresholdPercent())
		{
			// With level 0.4 and a 30 percent threshold, 40 >= 30 passes; a second detection 1500
			// ms later is skipped because the gap is not above 2000 ms.
			if ((new Date().getTime() - lastMotionSentTime) > 2000)
			{
				Logger.info("ActivityMotionDetectionNsd", "time to send motion message");
				this.sendWifiNsdMessage((byte) 5);
				lastMotionSentTime = new Date().getTime();
			}
		}
		
		super.onMotionDetected(level, rectangles);
	}

	private Runnable messageSenderTask = new Runnable()
	{		
		@Override
		public void run()
		{
			// Sends the current state's code on every tick, so a listener that joins late learns
			// the state within 10 seconds.
			sendWifiNsdMessage(stateToNsdCode(stateMachine.getState()));
			
			// 10 seconds
			handler.postDelayed(this, 10000);
		}
	};
}
