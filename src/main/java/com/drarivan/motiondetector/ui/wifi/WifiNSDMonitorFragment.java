/*
 * Connects to a publisher found by network service discovery through SocketClient, switching
 * between a connected and a disconnected layout as the service resolves, is lost or closes. Each
 * single-byte message from the publisher goes to the MessageBoardFragment child, starts the blink
 * indicator, and starts or pauses a looping alert sound. One Handler runs three self-managed
 * tasks: blinkTask toggles the indicator, keepAliveTask pings the publisher with 0x06, and
 * retryTask restarts discovery after a loss. The lifecycle sets the call order: onAttach stores
 * the activity, onViewCreated binds views, onStart loads the player and initializes the client,
 * onResume registers receivers and starts discovery, onPause cancels tasks and unregisters, and
 * onStop sends 0x08 and closes the socket.
 */
package com.drarivan.motiondetector.ui.wifi;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import app.motion.Logger;
import app.motion.NetworkChangeReceiver;
import app.motion.ToastFactory;
import app.settings.AlarmSettings;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.drarivan.motiondetector.R;
import com.drarivan.motiondetector.wifi.MessageBoardFragment;

import java.lang.ref.WeakReference;

import message.PublisherMessage;

import nsd.NetworkMonitor;
import nsd.SocketClient;

/**
 * Besides the SocketClient callbacks defined inline, this fragment receives onServiceResolved from
 * the NetworkMonitor and onConnected/onDisconnected from NetworkChangeReceiver.
 */
public class WifiNSDMonitorFragment extends Fragment implements NetworkMonitor.ServiceListener, NetworkChangeReceiver.NetworkListener
{
	private static final String TAG = "WifiNSDMonitorFragment";

	private boolean running = false;
	private boolean sending = false;
	/**
	 * Set true in onStop and false in onStart; the background alert loader reads it to decide
	 * whether to keep the player it built or release it.
	 */
	public volatile boolean stopped;

	private AudioManager audioManager = null;
	private MediaPlayer alertPlayer = null;
	private BroadcastReceiver ringerReceiver;
	private View connectedView;
	private View disconnectedView;
	private ImageView blinkImage;
	private TextView blinkLabel;
	private int blinkCount;
	/**
	 * Changed only by the alert checkbox and false at start, so no alert plays until the user
	 * checks it.
	 */
	private boolean alertEnabled;
	private boolean publisherActive;
	/**
	 * Updated only by ringerReceiver, so it stays false until the first ringer-mode broadcast
	 * arrives.
	 */
	private boolean phoneSilent;

	private AdView adView;
	private Activity activity;
	/**
	 * Callbacks and tasks read the activity through this reference and return early when it is
	 * cleared or finishing.
	 */
	private WeakReference<Activity> activityRef;
	private SocketClient socketClient = new SocketClient()
	{
		@Override protected void onServiceRegistered()
		{
			Logger.error(TAG, "onServiceRegistered");
		}

		@Override protected void onServiceLost()
		{
			// After the layouts switch back to disconnected, retryTask is posted for 3000 ms
			// later, and it reruns restartDiscovery unless onPause has removed it.
			Activity activity = activityRef.get();
			if (activity == null || activity.isFinishing())
			{
				return;
			}

			Logger.error(TAG, "onServiceLost");

			activity.runOnUiThread(new Runnable()
			{
				@Override public void run()
				{
					ToastFactory.createSafeToast(activity, "service lost", Toast.LENGTH_SHORT).show();
					connectedView.setVisibility(View.GONE);
					disconnectedView.setVisibility(View.VISIBLE);
					stopBlink();
				}
			});

			handler.postDelayed(retryTask, 3000);
		}

		@Override protected void onSendMessageSuccess()
		{
			Logger.error(TAG, "onSendMessageSuccess");
		}

		@Override protected void onSocketClosed()
		{
			Activity activity = activityRef.get();
			if (activity == null || activity.isFinishing())
			{
				return;
			}

			Logger.error(TAG, "onSocketClosed");

			ToastFactory.createSafeToast(activity, "connection closed", Toast.LENGTH_SHORT).show();
			connectedView.setVisibility(View.GONE);
			disconnectedView.setVisibility(View.VISIBLE);
		}

		// message is the raw byte from the publisher. With alerts enabled, 0x01 starts the looping
		// sound and any other byte pauses it, so the sequence 0x01 then 0x02 starts the sound and
		// then stops it.
		@Override protected void onMessageReceived(byte message)
		{
			PublisherMessage publisherMessage = new PublisherMessage(message);
			Logger.warn(TAG, "messageReceived Payload: " + message);
			MessageBoardFragment messageBoard = (MessageBoardFragment) getChildFragmentManager().findFragmentById(R.id.wifiDirectMessageBoard);
			if (messageBoard != null)
			{
				messageBoard.addMessage(publisherMessage);
			}

			if (alertEnabled && !phoneSilent && message == 0x01 && alertPlayer != null)
			{
				// The isPlaying check keeps a run of 0x01 messages from restarting a sound that is
				// already playing.
				if (!alertPlayer.isPlaying())
				{
					alertPlayer.start();
					alertPlayer.setLooping(true);
				}
			}

			if (alertEnabled && message != 0x01 && alertPlayer != null)
			{
				if (alertPlayer.isPlaying())
				{
					alertPlayer.pause();
				}
			}

			// The message board and the alert are handled before this check, so they still run
			// when the activity is gone; blinking, toasts and the keep-alive chain do not.
			Activity activity = activityRef.get();
			if (activity == null || activity.isFinishing())
			{
				return;
			}

			startBlink();

			// Only the first message after publisherActive turns true starts the keep-alive chain,
			// so repeated messages do not stack extra 0x06 sends. Wherever the chain is removed,
			// publisherActive turns false again, so the next message starts it again.
			if (!publisherActive)
			{
				publisherActive = true;
				ToastFactory.createSafeToast(activity, "Wifi NSD publisher is active", Toast.LENGTH_SHORT).show();
				if (activity.findViewById(R.id.imageViewBlink) != null)
				{
					activity.findViewById(R.id.imageViewBlink).setVisibility(View.VISIBLE);
				}
				// The first ping goes out after 100 ms, then keepAliveTask reposts itself every
				// 5000 ms until it is removed on action 7, on network loss or in onPause.
				handler.postDelayed(keepAliveTask, 100);
			}

			// If action 7 arrives while publisherActive is false, the block above first posts
			// keepAliveTask and sets the flag, then this block removes the task and clears the
			// flag, so no ping goes out because its delay is 100 ms.
			if (publisherMessage.action == 7)
			{
				stopBlink();
				handler.removeCallbacks(keepAliveTask);
				publisherActive = false;
				ToastFactory.createSafeToast(activity, "Wifi NSD publisher is disconnected", Toast.LENGTH_SHORT).show();
			}
		}

		@Override protected void onDisconnected()
		{
			stopBlink();
		}
	};

	/**
	 * Toggles the indicator every 1000 ms by reposting itself, until stopBlink removes it.
	 */
	private Runnable blinkTask = new Runnable()
	{
		@Override public void run()
		{
			blinkCount++;
			toggleBlink();
			handler.postDelayed(blinkTask, 1000);
		}
	};

	/**
	 * All three runnables are posted to this handler, so removeCallbacks on it cancels their
	 * pending runs; handleMessage only logs.
	 */
	private Handler handler = new Handler()
	{
		@Override public void handleMessage(Message msg)
		{
			Logger.warn(TAG, "handleMessage" + msg);
		}
	};
	private NetworkChangeReceiver connectivityReceiver;

	private Runnable keepAliveTask = new Runnable()
	{
		@Override public void run()
		{
			socketClient.sendMessage((byte) 0x06); /* periodic ping to the publisher */
			handler.postDelayed(keepAliveTask, 5000);
		}
	};

	/**
	 * Removed in onPause, so a loss that happens just before pausing does not restart discovery
	 * while paused.
	 */
	private Runnable retryTask = new Runnable()
	{
		@Override public void run()
		{
			Activity activity = activityRef.get();
			if (activity == null || activity.isFinishing())
			{
				return;
			}

			restartDiscovery();
		}
	};

	/**
	 * activity and activityRef are set only when the context is an Activity; the lifecycle methods
	 * and callbacks below read them.
	 */
	@Override public void onAttach(Context context)
	{
		super.onAttach(context);
		if (context instanceof Activity)
		{
			activity = (Activity) context;
			activityRef = new WeakReference<>(activity);
		}
	}

	/**
	 * Any pending blinkTask is removed before posting, so one chain runs however often this is
	 * called. Because each received message calls this, messages arriving every 500 ms keep
	 * pushing the first toggle back, and the indicator does not change until they slow down.
	 */
	public void startBlink()
	{
		Logger.warn(TAG, "start");
		handler.removeCallbacks(blinkTask);
		handler.postDelayed(blinkTask, 1000);
	}

	/**
	 * The label is hidden only when the image was found, matching toggleBlink, which also does
	 * nothing without the image.
	 */
	public void stopBlink()
	{
		Logger.warn(TAG, "stopBlink");
		handler.removeCallbacks(blinkTask);

		if (blinkImage != null)
		{
			blinkImage.setVisibility(View.INVISIBLE);
			if (blinkLabel != null)
				blinkLabel.setVisibility(View.INVISIBLE);
		}
	}

	@Override public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		connectivityReceiver = new NetworkChangeReceiver();
		connectivityReceiver.addListener(this);
	}

	@Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.fragment_wifi_publisher_nsd, container, false);
	}

	@Override public void onDestroy()
	{
		Logger.warn(TAG, "onDestroy()");

		if (adView != null)
		{
			adView.destroy();
		}

		super.onDestroy();
	}

	@Override public void onPause()
	{
		stopBlink();
		handler.removeCallbacks(keepAliveTask);
		publisherActive = false;
		handler.removeCallbacks(retryTask);
		// These unregister the receivers registered in onResume; each onResume builds a new ringerReceiver, so
		// the two calls must stay paired.
		getActivity().unregisterReceiver(connectivityReceiver);
		activity.unregisterReceiver(ringerReceiver);

		if (adView != null)
		{
			adView.pause();
		}

		socketClient.stopDiscovery();
		super.onPause();
	}

	/**
	 * Each resume starts from a disconnected socket, then registers the connectivity receiver and
	 * a new ringer receiver that onPause later unregisters.
	 */
	@Override public void onResume()
	{
		socketClient.disconnect(null);

		getActivity().registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

		ringerReceiver = new BroadcastReceiver()
		{
			@Override public void onReceive(Context context, Intent intent)
			{
				// When the mode turns silent or vibrate, the alert is paused; leaving silent does
				// not resume it, and the next 0x01 message starts it again.
				Logger.debug(TAG, "RINGER_MODE_CHANGED_ACTION, " + audioManager.getRingerMode());
				phoneSilent = isPhoneSilent();
				Logger.debug(TAG, "mIsPhoneSilent: " + phoneSilent);

				/* stop the alert */
				if (phoneSilent && alertPlayer != null)
				{
					if (alertPlayer.isPlaying())
					{
						alertPlayer.pause();
					}
				}
			}
		};

		IntentFilter intentFilter = new IntentFilter(AudioManager.RINGER_MODE_CHANGED_ACTION);
		activity.registerReceiver(ringerReceiver, intentFilter);

		if (adView != null)
		{
			adView.resume();
		}

		// Every onResume starts on the disconnected layout; onServiceResolved switches to the connected
		// one.
		connectedView.setVisibility(View.GONE);
		disconnectedView.setVisibility(View.VISIBLE);
		socketClient.discoverServices();

		super.onResume();
	}

	@Override public void onStart()
	{
		// The player loads in the background, so alertPlayer stays null until it finishes and 0x01
		// messages received before then play nothing. stopped is cleared first so a start after a
		// stop keeps its new player.
		stopped = false;
		startAlert();
		super.onStart();

		socketClient.initialize(getContext());
		if (socketClient.getNetworkMonitor() != null)
		{
			socketClient.getNetworkMonitor().setListener(this);
		}
	}

	/**
	 * Teardown order: release the player, send 0x08, wait 1000 ms on this thread, set stopped,
	 * then close the socket, so the close call comes at least one second after the send.
	 */
	@Override public void onStop()
	{
		// onStop releases the player and nulls it; every alert path checks for null before use.
		if (alertPlayer != null)
		{
			if (alertPlayer.isPlaying())
			{
				alertPlayer.stop();
			}
			alertPlayer.release();
			alertPlayer = null;
		}

		socketClient.sendMessage((byte) 0x08); /* notify the publisher before closing */

		try
		{
			Thread.sleep(1000);
		}
		catch (InterruptedException e)
		{
			e.printStackTrace();
		}

		stopped = true;
		socketClient.close();
		super.onStop();
	}

	/**
	 * The checkbox, the message button and the placeholder are looked up in the activity's layout,
	 * while the other views come from this fragment's view. Because this runs before onResume,
	 * connectedView and disconnectedView are set before onResume uses them.
	 */
	@Override public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);

		blinkImage = view.findViewById(R.id.imageViewBlink);
		if (blinkImage != null)
		{
			blinkImage.setVisibility(View.INVISIBLE);
		}

		blinkLabel = view.findViewById(R.id.textViewBlink);
		if (blinkLabel != null)
		{
			blinkLabel.setVisibility(View.INVISIBLE);
		}

		final CheckBox checkBox = getActivity().findViewById(R.id.alert_checkBox);
		if (checkBox != null)
		{
			checkBox.setOnClickListener(new View.OnClickListener()
			{
				@Override public void onClick(View view)
				{
					// alertEnabled follows the checkbox state on every click, and unchecking also
					// pauses a playing alert.
					alertEnabled = checkBox.isChecked();

					if (!checkBox.isChecked() && alertPlayer != null)
					{
						if (alertPlayer.isPlaying())
						{
							alertPlayer.pause();
						}
					}

					if (checkBox.isChecked())
					{
						checkBox.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_alert_on, 0, 0, 0);
					}
					else
					{
						checkBox.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_alert_off, 0, 0, 0);
						if (alertPlayer != null)
						{
							if (alertPlayer.isPlaying())
							{
								alertPlayer.pause();
							}
						}
					}
				}
			});
		}

		ImageButton messageButton = getActivity().findViewById(R.id.btnShowMessageBoard);
		if (messageButton != null)
		{
			messageButton.setOnClickListener(new View.OnClickListener()
			{
				@Override public void onClick(View view)
				{
					MessageBoardFragment messageBoard = (MessageBoardFragment) getChildFragmentManager().findFragmentById(R.id.wifiDirectMessageBoard);
					if (messageBoard != null)
					{
						messageBoard.toggleVisibility();
					}
				}
			});
		}

		// Needed by ringerReceiver and isPhoneSilent, both of which read the ringer mode.
		audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
		connectivityReceiver = new NetworkChangeReceiver();
		connectivityReceiver.addListener(this);

		/* hide the placeholder layout */
		View placeHolder = getActivity().findViewById(R.id.placeholder_layout);
		if (placeHolder != null)
		{
			placeHolder.setVisibility(View.GONE);
		}

		Button connectButton = view.findViewById(R.id.buttonConnect);
		connectButton.setOnClickListener(new View.OnClickListener()
		{
			@Override public void onClick(View v)
			{
				socketClient.connect(v);
			}
		});

		Button disconnectButton = view.findViewById(R.id.buttonDisconnect);
		disconnectButton.setOnClickListener(new View.OnClickListener()
		{
			@Override public void onClick(View v)
			{
				socketClient.disconnect(v);
			}
		});

		// The ad stays hidden until onAdLoaded reports a loaded ad.
		adView = getView().findViewById(R.id.publisherView);
		if (adView != null)
		{
			adView.setVisibility(View.GONE);
			adView.loadAd(new AdRequest.Builder().build());
			adView.setAdListener(new AdListener()
			{
				@Override public void onAdLoaded()
				{
					super.onAdLoaded();
					adView.setVisibility(View.VISIBLE);
				}
			});
		}

		connectedView = view.findViewById(R.id.connectedLayout);
		disconnectedView = view.findViewById(R.id.disconnectedLayout);

		Button startButton = view.findViewById(R.id.start);
		if (startButton != null)
		{
			startButton.setOnClickListener(new View.OnClickListener()
			{
				@Override public void onClick(View view)
				{
					restartDiscovery();
				}
			});
		}

		Button sendButton = view.findViewById(R.id.send);
		if (sendButton != null)
		{
			sendButton.setOnClickListener(new View.OnClickListener()
			{
				@Override public void onClick(View view)
				{
					socketClient.sendMessage((byte) 0x06);
				}
			});
		}
	}

	/**
	 * Picks the bundled alertsound unless the sound preference reads "custom", with "default" used
	 * when it is unset; then it uses the selected sound URI. With "custom" and an empty selected
	 * sound, alertUri is null, no player is built, and alertPlayer stays null, so no alert plays.
	 * The player is built in doInBackground and handed over in onPostExecute.
	 */
	private void startAlert()
	{
		String alertName = AlarmSettings.getInstance(activity).getSelectedSound();
		Uri alertUri = !alertName.isEmpty() ? Uri.parse(alertName) : null;

		boolean useCustomSound = (
				androidx.preference.PreferenceManager.getDefaultSharedPreferences(activity).getString(getString(R.string.pref_alert_sound), "default")
						.contentEquals("custom"));

		new AsyncTask<Void, Void, Void>()
		{
			MediaPlayer player;

			@Override protected Void doInBackground(Void... voids)
			{
				if (!useCustomSound)
				{
					player = MediaPlayer.create(activity, R.raw.alertsound);
				}
				else if (alertUri != null)
				{
					player = MediaPlayer.create(activity, alertUri);
				}

				return null;
			}

			@Override protected void onPostExecute(Void aVoid)
			{
				if (player != null)
				{
					// stopped is set in onStop, which may run while the player is still being created;
					// in that case the new player is released, not kept as alertPlayer.
					if (stopped)
					{
						Logger.warning(TAG, "MediaPlayer was stopped while preparing");
						player.release();
					}
					else
					{
						alertPlayer = player;
						alertPlayer.setLooping(true);
					}
				}
			}
		}.execute();
	}

	/**
	 * A resolved service first resets the socket with disconnect(null) and sends one 0x06, then
	 * the layouts switch to connected on the UI thread.
	 */
	@Override public void onServiceResolved()
	{
		Logger.debug("WifiNSDMonitorFragment", "callback onServiceResolved");
		Activity activity = activityRef.get();
		if (activity == null || activity.isFinishing())
		{
			return;
		}

		socketClient.disconnect(null);
		socketClient.sendMessage((byte) 0x06);

		activity.runOnUiThread(new Runnable()
		{
			@Override public void run()
			{
				connectedView.setVisibility(View.VISIBLE);
				disconnectedView.setVisibility(View.GONE);
			}
		});
	}

	@Override public void onConnected()
	{
		Logger.warn(TAG, "networkAvailable");
	}

	/**
	 * On network loss this performs the same cleanup as action 7 (blink stopped, keep-alive
	 * removed, publisherActive cleared) and shows a toast, but leaves the layouts as they are.
	 */
	@Override public void onDisconnected()
	{
		Logger.warn(TAG, "networkUnavailable");
		stopBlink();
		handler.removeCallbacks(keepAliveTask);
		publisherActive = false;

		if (activityRef.get() != null && !activityRef.get().isFinishing())
		{
			ToastFactory.createSafeToast(activityRef.get(), "internet connection is lost", Toast.LENGTH_SHORT)
					.show();
		}
	}

	/**
	 * Vibrate mode counts as silent as well, so the alert only plays in normal ringer mode.
	 */
	private boolean isPhoneSilent()
	{
		return audioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT
				|| audioManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE;
	}

	/**
	 * Full teardown and rebuild in this order: stop discovery, close the socket, initialize again,
	 * and discover again. It is used by the start button and by retryTask.
	 */
	private void restartDiscovery()
	{
		socketClient.stopDiscovery();
		socketClient.close();
		socketClient.initialize(getContext());
		socketClient.discoverServices();
		// The listener is set again after every initialize(), as in onStart, so resolve callbacks keep
		// reaching this fragment.
		if (socketClient.getNetworkMonitor() != null)
		{
			socketClient.getNetworkMonitor().setListener(this);
		}
	}

	/**
	 * The label copies the image's new visibility, so both blink together, with the image's
	 * current state deciding the next one.
	 */
	private void toggleBlink()
	{
		if (blinkImage == null)
		{
			return;
		}

		blinkImage.setVisibility(blinkImage.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.VISIBLE);
		if (blinkLabel != null)
		{
			blinkLabel.setVisibility(blinkImage.getVisibility() == View.VISIBLE ? View.VISIBLE : View.INVISIBLE);
		}
	}
}
