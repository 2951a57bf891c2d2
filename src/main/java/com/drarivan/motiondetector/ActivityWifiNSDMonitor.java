/*
 * Runs the monitoring side of the Wi-Fi NSD link. Each one-byte message type from the connection
 * is added to the message board and drives an optional looping lullaby. The first message starts a
 * blinking icon and a type 6 message repeated every 20 seconds. Pause, network loss and a type 7
 * message stop both and clear publisherSeen, so the next message starts them again. A sound player
 * is loaded off the main thread in onStart and released in onStop, and the volatile stopped flag
 * decides whether a player that finishes loading late is kept.
 */
package com.drarivan.motiondetector;

import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.drarivan.motiondetector.settings.App;
import com.drarivan.motiondetector.wifi.MessageBoardFragment;
import com.drarivan.motiondetector.wifi.WifiMessage;
import com.drarivan.motiondetector.wifi.nsd.NsdConnection;
import com.drarivan.motiondetector.wifi.nsd.ServiceBoundActivity;

public class ActivityWifiNSDMonitor extends ServiceBoundActivity implements NetworkStateReceiver.NetworkListener, 
																NsdConnection.ServiceListener 
{

	/**
	 * Cleared in onStart, set in onStop, and read in playSiren's onPostExecute.
	 */
	public volatile boolean stopped;

	private NetworkStateReceiver networkReceiver;
	/**
	 * True while blinking and polling run; every place that stops them resets it.
	 */
	private boolean publisherSeen;
	private ImageView wifiDirectImage;
	private TextView listeningText;
	/**
	 * Copied from the checkbox on each click; onMessageReceived starts or pauses the player only
	 * while it is true.
	 */
	private boolean lullabyEnabled;
	
	private AdView adView;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_monitor_wifi);
		wifiDirectImage = (ImageView) findViewById(R.id.imageViewWifiDirect);
		if (wifiDirectImage != null) wifiDirectImage.setVisibility(View.INVISIBLE);
		
		listeningText = (TextView) findViewById(R.id.textViewListening);
		if (listeningText != null) listeningText.setVisibility(View.INVISIBLE);
		
		final CheckBox lullabyCheckBox = (CheckBox) findViewById(R.id.checkBoxLullaby);
		if (lullabyCheckBox != null ) {
			lullabyCheckBox.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
			    	lullabyEnabled = lullabyCheckBox.isChecked();
			    	// in case the media player is running we switch it off if the user doesn't want to play lullaby
			    	if (false == lullabyCheckBox.isChecked() && 
			    			mediaPlayer != null && mediaPlayer.isPlaying()
			    		) {
			    		mediaPlayer.pause();
			    	};
			    	// The icon follows the box; checking starts nothing, and playback waits for
			    	// the next type 1 message.
			    	if(lullabyCheckBox.isChecked()) {
			    		lullabyCheckBox.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_lock_silent_mode_off, 0, 0, 0);
			    	} else {
			    		lullabyCheckBox.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_lock_silent_mode, 0, 0, 0);
			    	} 
				}
			});
		}

		ImageButton trash = (ImageButton) findViewById(R.id.imageButtonTrash);
		if (trash != null) {
			trash.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					MessageBoardFragment board = (MessageBoardFragment) getFragmentManager().findFragmentById(R.id.fragmentMessageBoard);
					if (board != null) {
						board.clearMessages();
					}
				}
			});
		}
		
		// Created once here but registered only between onResume and onPause; this activity
		// receives its network callbacks.
		networkReceiver = new NetworkStateReceiver();
		networkReceiver.setListener(this);
		
		// the ad view stays hidden until an ad has been loaded
		adView = (AdView) findViewById(R.id.adView);
		if (adView != null) {
			adView.setVisibility(View.GONE);
			adView.loadAd(new AdRequest.Builder().build());
			adView.setAdListener(new AdListener() {
				@Override
				public void a() {
					super.a();
					adView.setVisibility(View.VISIBLE);
				}
			});		
		}
	}	
	@Override
	protected void onDestroy() {
		Logger.debug("ActivityWifiNSDMonitor","onDestroy()");
		if (adView != null) {
			adView.c();
		}
		super.onDestroy();
	}

	@Override
	public void onStart() {
	    // The activity is about to become visible.
		stopped = false;
		// stopped is cleared before playSiren so that the player loaded in the background is kept
		// when it arrives.
		playSiren();
		super.onStart();
		if (connection != null) {
			// When a connection already exists, this activity registers as its listener.
			connection.setListener(this);	
		}
	}	
	
	@Override
    protected void onStop() {
        // Nulling the player makes onMessageReceived skip playback; stopped is set afterwards so
        // that a playSiren task still loading releases its own player.
        if (mediaPlayer != null) {
        	if (mediaPlayer.isPlaying())  {
        		mediaPlayer.stop();
        	}
        	mediaPlayer.release();
        	mediaPlayer = null;
        }
        // Sends type 8 before stopped is set and before super.onStop().
        sendMessage((byte) 8);
        stopped = true;
        super.onStop();
    }
	
	@Override  
	public void onResume() {
		clickConnect(null);
		// Paired with unregisterReceiver in onPause; unregistering a receiver that is not
		// registered throws IllegalArgumentException.
		registerReceiver(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		if (adView != null) {
			adView.a();
		}
		super.onResume();  
		
	}
	@Override
	public void onPause() {
		// Blinking and payload polling both stop on pause. The next received message starts them
		// again, see onMessageReceived.
		stopBlink();
		handler.removeCallbacks(requestPayloadRunnable);
		publisherSeen = false;
		unregisterReceiver(networkReceiver);
		if (adView != null) {
			adView.b();
		}
		super.onPause();
	}
				

	private boolean ready = false;
	private boolean running = false;
	
    private MediaPlayer mediaPlayer = null;

	/**
	 * Counts 300 ms ticks; every 8th tick toggles the icon, so it flips every 2.4 seconds.
	 */
	private int blinkCounter;
    
	private Runnable blinkRunnable = new Runnable() {

		@Override
		public void run() {
			blinkCounter++;
			if (blinkCounter % 8 == 0) toggleBlink();
			// Reposts itself until stopBlink removes it. In this class startBlink runs only when
			// publisherSeen was false, and each reset of publisherSeen also removes this runnable,
			// so one chain runs at a time.
			handler.postDelayed(blinkRunnable , 300);
		}
	};
	
	
	void startBlink() {
		Logger.debug("ActivityWifiNSDMonitor","start");
		handler.postDelayed(blinkRunnable , 300);
	}
	void stopBlink() {
		Logger.debug("ActivityWifiNSDMonitor","stopBlink");
		handler.removeCallbacks(blinkRunnable);
		if (wifiDirectImage != null) {
			wifiDirectImage.setVisibility(View.INVISIBLE);
			if (listeningText != null) listeningText.setVisibility(View.INVISIBLE);
		}
		
	}
	private void toggleBlink() {
		if (wifiDirectImage != null) {
			wifiDirectImage.setVisibility(wifiDirectImage.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.VISIBLE);
			// The text follows the icon's new visibility. After the first message shows the icon,
			// the toggle at 2.4 s hides both and the toggle at 4.8 s shows both, so the text first
			// appears at 4.8 s.
			if (listeningText != null) listeningText.setVisibility(wifiDirectImage.getVisibility() == View.VISIBLE ? View.VISIBLE : View.INVISIBLE);
		}
	}

	private Runnable requestPayloadRunnable = new Runnable() {
		
		@Override
		public void run() {
			sendMessage((byte) 6);
			// Reposts every 20 000 ms until onPause, a type 7 message or network loss removes it.
			handler.postDelayed(requestPayloadRunnable , 20000);
		}
	};
	
	/**
	 * Built with the activity on the main thread, so the blink and polling runnables run there;
	 * handleMessage only logs.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Logger.debug("ActivityWifiNSDMonitor","handleMessage"+msg); 
		}
	};
	
	@Override
	public void onMessageReceived(byte messageType) {
		WifiMessage wMessage = new WifiMessage(messageType);
		Logger.debug("ActivityWifiNSDMonitor","messageReceived Payload: " + messageType);
		
		final MessageBoardFragment messageBoard = (MessageBoardFragment) getFragmentManager().findFragmentById(R.id.fragmentMessageBoard);
		if (messageBoard != null) {
			messageBoard.addMessage(wMessage);
		} 
		// With lullaby on, a type 1 message starts the looping player and any other type pauses
		// it. For the sequence 1, 1, 3 this gives start, no change, pause. A null player skips
		// both.
		if (lullabyEnabled && messageType == 1 && mediaPlayer != null && !mediaPlayer.isPlaying() ) {
			mediaPlayer.start();
		}
		if (lullabyEnabled && messageType != 1 && mediaPlayer != null && mediaPlayer.isPlaying() ) {
			mediaPlayer.pause();
		}
			
		// publisherSeen turns false again wherever polling is removed (pause, type 7, network loss),
		// so the next message runs this block again. The first payload request goes out after 300 ms.
		if (!publisherSeen)  {
			publisherSeen = true;
			if (findViewById(R.id.imageViewWifiDirect) !=null) 
					findViewById(R.id.imageViewWifiDirect).setVisibility(View.VISIBLE);
			startBlink();
			handler.postDelayed(requestPayloadRunnable, 300);
		}
		
		// Type 7 undoes the block above, so a type 7 arriving first starts blinking and polling
		// and stops them at once.
		if (wMessage.type == 7)  {
			stopBlink();
			handler.removeCallbacks(requestPayloadRunnable);
			publisherSeen = false;
			Toast.makeText(this, "Wifi publisher is disconnected", Toast.LENGTH_SHORT).show();
		}
	}
	
	public void onClickedConnect(View view) {
		clickConnect(view);
	}

	@Override
	public void onServiceResolved() {
		Logger.info("ActivityWifiNSDMonitor", "callback onServiceResolved");
		clickConnect(null);
	}
	@Override
	public void onNetworkAvailable() {
		Logger.debug("ActivityWifiNSDMonitor", "networkAvailable");
	}
	
	@Override
	public void onNetworkUnavailable() {
		Logger.debug("ActivityWifiNSDMonitor", "networkUnavailable");
		// Same stop sequence as onPause; onNetworkAvailable only logs, so the next received
		// message restarts them.
		stopBlink();
		handler.removeCallbacks(requestPayloadRunnable);
		publisherSeen = false;
		Toast.makeText(this, "internet connection is lost", Toast.LENGTH_SHORT).show();
	}

	private void playSiren() {
		new AsyncTask<Void, Void, Void>() {
			private MediaPlayer player;

			@Override
	        protected Void doInBackground(Void... params) {
				// The default sound uses the bundled siren resource, otherwise the chosen URI;
				// with neither, player stays null and no lullaby can play.
				if( App.getInstance().getSoundSettings().isDefaultSound()) {
		 			player = MediaPlayer.create(
		 					ActivityWifiNSDMonitor.this, 
		 					R.raw.siren
		 				);
		 		} else if (App.getInstance().getSoundSettings().getSoundUri() != null) {
		 			player = MediaPlayer.create(
		 	    			ActivityWifiNSDMonitor.this, 
		 	    			App.getInstance().getSoundSettings().getSoundUri()
		 				);
		 		} 
		 		return null;
		 	}
			@Override
	        protected void onPostExecute(final Void unused) {
				if( player != null ) {
		 			// onPostExecute runs on the main thread. If onStop came first, the new player
		 			// is released, not kept.
		 			if (!stopped) {
		 				mediaPlayer = player;
		 				// Looping keeps the sound going until a message of another type, or
		 				// unchecking the lullaby, pauses it.
		 				mediaPlayer.setLooping(true);
		 			} else {
		 				Logger.warn("ActivityWifiNSDMonitor","MediaPlayer was stopped while preparing");
		 				player.release();
		 			}
		 		}
		    }
		}.execute();
	}
	

}
