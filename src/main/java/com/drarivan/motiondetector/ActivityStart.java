/*
 * Runs the app's home screen: its click handlers lead to motion detection, settings, the gallery,
 * history, sharing, rating and store pages, and it tracks two in-app purchases, a repeatable
 * donation and a Wi-Fi NSD unlock, through IABManager and the iabListener callbacks. Starting
 * detection walks a chain of runtime permission requests: camera first, then call phone, SMS and
 * storage when the matching settings need them. Each request continues in
 * onRequestPermissionsResult and the chain ends in startMotionDetection, which picks the plain or
 * the NSD detection activity. The interstitial is set up only while no donation is known, and it
 * may be queued when a detection session returns. Actions refused for lack of a connection set
 * pending flags that onNetworkConnected replays when NetworkStateReceiver reports a connection.
 */
package com.drarivan.motiondetector;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.drarivan.android.billing.util.Purchase;
import com.drarivan.motiondetector.core.AlarmPlayer;
import com.drarivan.motiondetector.core.App;
import com.raldetia.ActivityRaldetia;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Implements NetworkListener so the receiver can report connectivity changes. Click handlers are
 * public methods taking a View, and onNetworkConnected also calls several of them with null.
 */
public class ActivityStart extends Activity implements NetworkStateReceiver.NetworkListener {

    /**
     * Banner from the layout; it starts hidden and becomes visible only from its listener
     * callback, and onPause, onResume and onDestroy each pass a lifecycle call on to it.
     */
    private AdView adView;
    /**
     * Only loadInterstitialAd creates this, and only while donatePurchase is null; loadAdRequest
     * sets it back to null when a load request throws, which is why onResume checks it for null.
     */
    private InterstitialAd interstitialAd;
    /**
     * Request to show the interstitial once it is available. onActivityResult sets it from
     * AppRater.shouldShowAd when no donation is held, and a new donation clears it. It is also
     * cleared right before interstitialAd.b() is called, so each request triggers that call at
     * most once.
     */
    private boolean showInterstitialWhenReady = false;

    /**
     * Each flag marks an action deferred until a connection arrives. onNetworkConnected clears the
     * flag and reruns the action, and it replays the two NSD flags only when the connection is
     * Wi-Fi.
     */
    private boolean pendingDonate;
    private boolean pendingMtatVisit;
    boolean pendingRateApp;
    private boolean pendingFacebookVisit;
    private boolean pendingNsdDetection;
    boolean pendingNsdMonitor;

    /**
     * Tells apart the two ways a donation is consumed. When true, the consume came from the
     * dev-only button, and onPurchaseConsumed just resets the flag instead of buying the donation
     * again.
     */
    private boolean donateConsumeInProgress;

    /**
     * Donation known from the inventory or from a completed purchase; null means no donation,
     * which keeps the interstitial enabled. onPurchaseConsumed matches it by reference.
     */
    Purchase donatePurchase = null;
    /**
     * Wi-Fi NSD unlock purchase; together with donatePurchase it decides hasAnyPurchase.
     */
    Purchase wifiNsdPurchase = null;

    /**
     * Live scanner connection for the media-scan gallery route; the client callback uses it for
     * each scan and sets it to null after the last file.
     */
    private MediaScannerConnection mediaScanner;

    /**
     * Created in onCreate with iabListener and disposed in onDestroy. Purchases use request code
     * 10002 for the donation and 10003 for Wi-Fi NSD, and onActivityResult forwards every code
     * other than 1001 to it.
     */
    IABManager iabManager;

    /**
     * Created in onCreate only for non-debug builds; it is registered in onResume and unregistered
     * in onPause, and it drives onNetworkConnected and onNetworkDisconnected.
     */
    private NetworkStateReceiver networkReceiver;

    /**
     * Billing callbacks that keep the two purchase fields and the purchase and consume buttons in
     * step with the store inventory; dev flavors also get toasts and the consume buttons.
     */
    IabListener iabListener = new IabListener()
    {
        @Override
        protected void onQueryInventoryFailure()
        {
            // Only the failure is reported; both purchase fields keep their current values.
            Toast.makeText(getBaseContext(), "onQueryInventoryFailure", Toast.LENGTH_SHORT).show();
            Logger.debug("ActivityStart", "onQueryInventoryFailure");
        }

        @Override
        protected void onSubscriptionIsInInventory(Purchase aPurchase)
        {
            Logger.debug("ActivityStart", "onSubscriptionIsInInventory: " + aPurchase);

            // Set before loadInterstitialAd, which checks this field, so when a donation is found
            // no interstitial is created.
            donatePurchase = aPurchase;
            loadInterstitialAd();
            if (BuildConfig.FLAVOR.contains("dev"))
                findViewById(R.id.buttonConsumeDonate).setVisibility(View.VISIBLE);
        }

        @Override
        protected void onSubscriptionIsNotInInventory()
        {
            Logger.debug("ActivityStart", "onSubscriptionIsNotInInventory");

            // Cleared first so that loadInterstitialAd creates the interstitial and requests its
            // first load.
            donatePurchase = null;
            loadInterstitialAd();
            findViewById(R.id.buttonConsumeDonate).setVisibility(View.GONE);
        }

        @Override
        void onSubscriptionPurchased(Purchase aPurchase)
        {
            Logger.info("ActivityStart", "onSubscriptionPurchased: " + aPurchase);

            Logger.info("ActivityStart", "aPurchase.getSku(): " + aPurchase.getSku());

            // SKU names must match the strings passed to iabManager.purchase, "donate" and
            // "wifi_nsd"; any other SKU changes nothing here.
            if (aPurchase.getSku().contentEquals("donate"))
            {
                Toast.makeText(getBaseContext(), "Thank you for your donation", Toast.LENGTH_SHORT).show();
                donatePurchase = aPurchase;
                // A new donation cancels any interstitial that onActivityResult queued.
                showInterstitialWhenReady = false;

                if (BuildConfig.FLAVOR.contains("dev"))
                    findViewById(R.id.buttonConsumeDonate).setVisibility(View.VISIBLE);
            }
            else if (aPurchase.getSku().contentEquals("wifi_nsd"))
            {
                Logger.info("ActivityStart", "aPurchase.getSku(): " + aPurchase.getSku());
                wifiNsdPurchase = aPurchase;
                // Stores the unlock in the Wi-Fi NSD settings as well as in the field, and hides
                // the buy button.
                App.getInstance().getWifiNsdSettings().setWifiNsdPurchased(true);
                Toast.makeText(getBaseContext(), "Thank you for your purchase", Toast.LENGTH_SHORT).show();
                findViewById(R.id.buttonPurchaseWifiNsd).setVisibility(View.GONE);

                if (BuildConfig.FLAVOR.contains("dev"))
                {
                    Toast.makeText(getBaseContext(), "onPurchaseIsInInventoryWifiNsd", Toast.LENGTH_SHORT).show();
                    findViewById(R.id.buttonConsumeWifiNsd).setVisibility(View.VISIBLE);
                }
            }
        }

        @Override
        public void onSubscriptionPurchaseFailed()
        {
            Logger.debug("ActivityStart", "onSubscriptionPurchaseFailed");
            Toast.makeText(getBaseContext(), "Purchase Failed", Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onPurchaseConsumed(Purchase aPurchase)
        {
            Logger.debug("ActivityStart", "onPurchaseConsumed:" + aPurchase);

            if (BuildConfig.FLAVOR.contains("dev"))
                Toast.makeText(getBaseContext(), "onPurchaseConsumed", Toast.LENGTH_SHORT).show();

            // Reference comparison: only the exact Purchase objects held in the two fields match,
            // so consuming any other object changes nothing here.
            if (aPurchase == donatePurchase)
            {
                donatePurchase = null;
                // Two consume paths meet here. From onClickedDonate with an existing donation the
                // flag is false, so the donation is bought again at once with code 10002, which
                // lets the user donate repeatedly. From onClickedConsumeDonate the flag is true,
                // so it is only reset and no purchase follows.
                if (!donateConsumeInProgress)
                {
                    if (iabManager != null)
                        iabManager.purchase("donate", 10002);
                } else
                    donateConsumeInProgress = false;
                findViewById(R.id.buttonConsumeDonate).setVisibility(View.GONE);
            }
            else if (aPurchase == wifiNsdPurchase)
            {
                wifiNsdPurchase = null;
                findViewById(R.id.buttonPurchaseWifiNsd).setVisibility(View.VISIBLE);
                findViewById(R.id.buttonConsumeWifiNsd).setVisibility(View.GONE);
            }
        }

        @Override
        public void onPurchaseIsInInventoryWifiNsd(Purchase aPurchase)
        {
            Logger.debug("ActivityStart", "onPurchaseIsInInventoryWifiNsd: ");

            // Restores an unlock found in the inventory, the same way onSubscriptionPurchased
            // records a new one.
            wifiNsdPurchase = aPurchase;

            App.getInstance().getWifiNsdSettings().setWifiNsdPurchased(true);

            findViewById(R.id.buttonPurchaseWifiNsd).setVisibility(View.GONE);

            if (BuildConfig.FLAVOR.contains("dev"))
            {
                findViewById(R.id.buttonConsumeWifiNsd).setVisibility(View.VISIBLE);
                Toast.makeText(getBaseContext(), "onPurchaseIsInInventoryWifiNsd", Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void onPurchaseIsNotInventoryWifiNsd()
        {
            Logger.debug("ActivityStart", "onPurchaseIsNotInventoryWifiNsd");
            // Not owned: the buy button is shown again, and the stored purchased setting is left
            // unchanged.
            findViewById(R.id.buttonPurchaseWifiNsd).setVisibility(View.VISIBLE);
            findViewById(R.id.buttonConsumeWifiNsd).setVisibility(View.GONE);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start);

        Logger.info("ActivityStart", "onCreate()");
        Logger.info("ActivityStart", "******** Welcome to the release build. LogHelper will be disabled now ********");
        // The two info lines above are written before Logger and DebugSettings are disabled.
        Logger.setEnabled(false);
        DebugSettings.setEnabled(false);

        // Points the alarm player at the bundled siren resource each time this screen is created.
        AlarmPlayer.getInstance().setAlarmSound(ActivitySettingsAlarm.getResourceUri(this, R.raw.siren));

        SettingsSaver.init(this);

        try
        {
            // Shows the version as "v" followed by versionName, for example "v1.2". A failed
            // lookup only prints the stack trace and leaves the text as the layout set it.
            String versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            TextView textView = (TextView) findViewById(R.id.fullscreen_content);
            textView.setText("v" + versionName);
        } catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }

        adView = (AdView) findViewById(R.id.adView);

        if (adView != null)
        {
            // The banner is hidden while its first request is made; only the listener callback
            // below makes it visible.
            adView.setVisibility(View.GONE);
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.a(adRequest);

            adView.setAdListener(new AdListener()
            {
                @Override
                public void a()
                {
                    super.a();
                    adView.setVisibility(View.VISIBLE);
                }
            });
        }

        if (iabListener == null)
        {
            Logger.error("ActivityStart", "mIABClient is NULL");
        }

        // Created after iabListener exists; its inventory callbacks later drive loadInterstitialAd
        // and the purchase buttons.
        iabManager = new IABManager(this, iabListener);

        // Launch counting is given the current connectivity. The rate button shows only when the
        // count is above 16, so a count of 16 keeps it hidden and 17 shows it.
        AppRater.onAppLaunched(this, isOnline());
        View rateButton = findViewById(R.id.buttonRate);
        Logger.info("ActivityStart", "AppRater.getLaunchCount(): " + AppRater.getLaunchCount());

        if (AppRater.getLaunchCount() > 16)
            rateButton.setVisibility(View.VISIBLE);
        else rateButton
                .setVisibility(View.GONE);

        // The receiver exists only in non-debug builds, so deferred actions are replayed only
        // there.
        if (!BuildConfig.DEBUG)
        {
            Logger.info("ActivityStart", "NOT BuildConfig.DEBUG");

            networkReceiver = new NetworkStateReceiver();
            networkReceiver.addListener(this);
        }

        Logger.info("ActivityStart", "BuildConfig.FLAVOR: " + BuildConfig.FLAVOR);

        // Production flavors hide both consume buttons when the screen starts.
        if (BuildConfig.FLAVOR.contains("prod"))
        {
            findViewById(R.id.buttonConsumeWifiNsd).setVisibility(View.GONE);
            findViewById(R.id.buttonConsumeDonate).setVisibility(View.GONE);
        }

        // Wi-Fi NSD needs API 16 (Jelly Bean), so its buy and consume buttons start hidden on
        // older devices.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
        {
            findViewById(R.id.buttonPurchaseWifiNsd).setVisibility(View.GONE);
            findViewById(R.id.buttonConsumeWifiNsd).setVisibility(View.GONE);
        }
    }

    /**
     * Creates a fresh interstitial and requests its first load, but only when no donation is held;
     * with a donation the current interstitialAd, if any, is left as it is. Both inventory
     * callbacks call it.
     */
    private void loadInterstitialAd()
    {
        if (donatePurchase == null)
        {
            interstitialAd = new InterstitialAd(this);
            // The ad unit id comes from a string resource and is set before the first load
            // request.
            interstitialAd.a(getString(R.string.ad_unit_id_interstitial));
            loadAdRequest();

            interstitialAd.a(new AdListener()
            {
                @Override
                public void a()
                {
                    super.a();
                    Logger.info("ActivityStart", "onAdLoaded()");
                    // A show request that arrived before the ad was ready is served here; the flag
                    // is cleared before interstitialAd.b(), so onResume cannot repeat it.
                    if (showInterstitialWhenReady)
                    {
                        if (interstitialAd.a())
                        {
                            showInterstitialWhenReady = false;
                            interstitialAd.b();
                        }
                    }
                }

                @Override
                public void c()
                {
                    // Requests another load on the same interstitial object, unless a donation has
                    // been recorded since it was created.
                    if (donatePurchase == null)
                        loadAdRequest();
                }

                @Override
                public void d()
                {
                }

                @Override
                public void a(int errorCode)
                {
                    super.a(errorCode);
                    Logger.error("ActivityStart", "onAdFailedToLoad() errorCode = " + errorCode);
                }
            });
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        Logger.info("ActivityStart", "onDestroy()");

        if (adView != null)
        {
            adView.c();
        }

        Logger.verbose("ActivityStart", "Destroying helper.");
        // Disposal here ends the billing session of this activity instance; a new instance builds
        // its own IABManager in onCreate.
        if (iabManager != null)
            iabManager.dispose();
    }

    @Override
    protected void onPause()
    {
        Logger.info("ActivityStart", "onPause()");
        if (adView != null)
        {
            adView.b();
        }

        // Pairs with registerReceiver in onResume, so connectivity callbacks arrive only between
        // onResume and onPause.
        if (networkReceiver != null)
            unregisterReceiver(networkReceiver);
        super.onPause();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        Logger.info("ActivityStart", "onStop()");
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        Logger.info("ActivityStart", "onResume()");
        if (adView != null)
        {
            adView.a();
        }

        // onActivityResult runs before onResume, so a request set when a detection session returns
        // is served here if interstitialAd.a() is true; otherwise the listener in
        // loadInterstitialAd checks the flag again.
        if (showInterstitialWhenReady)
        {
            if (interstitialAd != null)
            {
                if (interstitialAd.a())
                {
                    showInterstitialWhenReady = false;
                    interstitialAd.b();
                }
            }
        }

        // Listens for the platform's connectivity-change broadcast; this activity was added as a
        // listener of the receiver in onCreate.
        registerReceiver(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /**
     * Starts the permission chain. Each step either asks and waits for onRequestPermissionsResult,
     * or moves straight to the next step. Example: with the camera granted, phone calls off and
     * SMS on but not granted, this passes through requestCallPhonePermission and asks for SEND_SMS
     * with code 1004; the answer then resumes the chain in requestStoragePermission.
     */
    public void onClickedStart(View view)
    {
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
        {
            // When the user has declined before, a dialog explains first. Only its continue button
            // asks again, so closing it any other way ends the chain.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.CAMERA))
            {

                Logger.info("ActivityStart", "shouldShowRequestPermissionRationale");
                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.
                new AlertDialog.Builder(this)
                        .setMessage(R.string.permission_rationale_camera)
                        .setPositiveButton(R.string.mycontinue, new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int which)
                            {
                                ActivityCompat.requestPermissions(ActivityStart.this,
                                        new String[]{Manifest.permission.CAMERA},
                                        1002);
                            }
                        })
                        .show();
            } else
            {
                // No explanation needed, we can request the permission.
                Logger.info("ActivityStart", "requestPermissions");
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.CAMERA},
                        1002);
            }
        } else
        {
            requestCallPhonePermission();
        }
    }

    /**
     * Runs only after the camera is granted. It skips straight to the SMS step when phone calls
     * are disabled or already allowed; otherwise it asks with code 1003.
     */
    private void requestCallPhonePermission()
    {

        if (App.getInstance().isPhoneCallEnabled())
        {
            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED)
            {
                if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                        Manifest.permission.CALL_PHONE))
                {

                    Logger.info("ActivityStart", "shouldShowRequestPermissionRationale");
                    // Show an explanation to the user *asynchronously* -- don't block
                    // this thread waiting for the user's response! After the user
                    // sees the explanation, try again to request the permission.
                    new AlertDialog.Builder(this)
                            .setMessage(R.string.permission_rationale_call_phone)
                            .setPositiveButton(R.string.mycontinue, new DialogInterface.OnClickListener()
                            {
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    ActivityCompat.requestPermissions(ActivityStart.this,
                                            new String[]{Manifest.permission.CALL_PHONE},
                                            1003);
                                }
                            })
                            .show();
                } else
                {
                    // No explanation needed, we can request the permission.
                    Logger.info("ActivityStart", "requestPermissions");
                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.CALL_PHONE},
                            1003);
                }
            } else
            {
                requestSendSmsPermission();
            }
        }
        else
        {
            requestSendSmsPermission();
        }
    }

    /**
     * Same pattern for SEND_SMS with code 1004; a disabled or already allowed SMS goes straight to
     * the storage step.
     */
    private void requestSendSmsPermission()
    {
        if (App.getInstance().isSmsEnabled())
        {
            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED)
            {
                if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                        Manifest.permission.SEND_SMS))
                {

                    Logger.info("ActivityStart", "shouldShowRequestPermissionRationale");
                    // Show an explanation to the user *asynchronously* -- don't block
                    // this thread waiting for the user's response! After the user
                    // sees the explanation, try again to request the permission.
                    new AlertDialog.Builder(this)
                            .setMessage(R.string.permission_rationale_send_sms)
                            .setPositiveButton(R.string.mycontinue, new DialogInterface.OnClickListener()
                            {
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    ActivityCompat.requestPermissions(ActivityStart.this,
                                            new String[]{Manifest.permission.SEND_SMS},
                                            1004);
                                }
                            })
                            .show();
                } else
                {
                    // No explanation needed, we can request the permission.
                    Logger.info("ActivityStart", "requestPermissions");
                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.SEND_SMS},
                            1004);
                }
            } else
            {
                requestStoragePermission();
            }
        }
        else
        {
            requestStoragePermission();
        }
    }

    /**
     * Storage is needed when pictures are saved, or when recording is enabled and recordings are
     * stored; recording that is enabled but not stored needs none. The permission is requested
     * with code 1005, and otherwise detection starts at once.
     */
    private void requestStoragePermission()
    {
        if (App.getInstance().getPictureSettings().isSavePicturesEnabled() ||
                (App.getInstance().getRecordingSettings().isRecordingEnabled()
                        && App.getInstance().getRecordingSettings().isStoreRecordingsEnabled()))
        {
            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
            {
                if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE))
                {

                    Logger.info("ActivityStart", "shouldShowRequestPermissionRationale");
                    // Show an explanation to the user *asynchronously* -- don't block
                    // this thread waiting for the user's response! After the user
                    // sees the explanation, try again to request the permission.
                    new AlertDialog.Builder(this)
                            .setMessage(R.string.permission_rationale_storage)
                            .setPositiveButton(R.string.mycontinue, new DialogInterface.OnClickListener()
                            {
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    ActivityCompat.requestPermissions(ActivityStart.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            1005);
                                }
                            })
                            .show();
                } else
                {
                    // No explanation needed, we can request the permission.
                    Logger.info("ActivityStart", "requestPermissions");
                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            1005);
                }
            } else
            {
                startMotionDetection();
            }
        }
        else
        {
            startMotionDetection();
        }
    }

    /**
     * Only a camera refusal stops the chain, with a toast; an empty result array for the camera
     * counts as a refusal. For codes 1003, 1004 and 1005 the next step runs whatever the user
     * chose, so detection can start without phone, SMS or storage rights.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults)
    {
        Logger.info("ActivityStart", "onRequestPermissionsResult: " + requestCode);
        switch (requestCode)
        {
            case 1002:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    requestCallPhonePermission();
                } else
                {
                    Toast.makeText(ActivityStart.this, R.string.permission_denied_camera, Toast.LENGTH_SHORT).show();
                }
                return;
            }
            case 1003:
            {
                requestSendSmsPermission();
                return;
            }
            case 1004:
            {
                requestStoragePermission();
                return;
            }
            case 1005:
            {
                startMotionDetection();
                return;
            }
        }
    }

    /**
     * Passes hasAnyPurchase under the key isPurchasedWifiNsd, so a donation alone also sets it to
     * true.
     */
    public void onClickedSettings(View view)
    {
        Intent intentSettings = new Intent(this, ActivitySettings.class);
        intentSettings.putExtra("isPurchasedWifiNsd", hasAnyPurchase());
        startActivity(intentSettings);
    }

    /**
     * Asks the package manager for a matching activity before starting one. Returns true only when
     * an activity resolves and startActivity does not throw ActivityNotFoundException. The lookup
     * uses this activity's package manager, while the given context starts the activity.
     */
    private boolean tryStartActivity(Context context, Intent aIntent)
    {
        boolean result = false;

        PackageManager manager = getPackageManager();
        List<ResolveInfo> infos = manager.queryIntentActivities(aIntent, 0);
        if (infos.size() > 0)
        {
            //Then there is an Activity to handle this intent
            try
            {
                context.startActivity(aIntent);
                result = true;
            }
            catch (ActivityNotFoundException noFound) {}
        }

        return result;
    }

    /**
     * Dev-only consume: marks the consume as in progress so onPurchaseConsumed does not buy the
     * donation again. Does nothing without a manager or a donation.
     */
    public void onClickedConsumeDonate(View view)
    {
        if (iabManager != null && donatePurchase != null)
        {
            donateConsumeInProgress = true;
            iabManager.consume(donatePurchase);
        }
    }

    /**
     * Offline, a toast and the no-connection dialog appear, and accepting the dialog sets
     * pendingMtatVisit. Online, the store app's publisher search is tried first and the web page
     * second; a toast follows only when neither resolves to an activity.
     */
    public void onClickedVisitMTATUrl(View aView)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setIcon(R.drawable.ic_launcher)
                .setTitle(R.string.message)
                .setMessage(R.string.want_to_see_our_apps)
                .setNeutralButton(R.string.ok, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        if (!isOnline())
                        {
                            Toast.makeText(ActivityStart.this, R.string.internet_connection_nav, Toast.LENGTH_LONG).show();

                            showNoInternetDialog(ActivityStart.this, new ConnectCallback()
                            {
                                @Override
                                public void onConnectRequested()
                                {
                                    Logger.info("ActivityStart", "userWantsToConnect");
                                    pendingMtatVisit = true;
                                }
                            });
                        }
                        else
                        {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse("market://search?q=pub:Sample%20Publisher&hl=en"));
                            if (!tryStartActivity(ActivityStart.this, intent))
                            {
                                intent.setData(Uri.parse("https://play.google.com/store/apps/developer?id=Sample%20Publisher&hl=en"));
                                if (!tryStartActivity(ActivityStart.this, intent))
                                    Toast.makeText(ActivityStart.this, R.string.AppRater_12, Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                })
        ;

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * A network that is still connecting counts as online; no connectivity service or no active
     * network means offline.
     */
    private boolean isOnline()
    {
        boolean result = true;
        ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Activity.CONNECTIVITY_SERVICE);

        if (connMgr != null)
        {
            NetworkInfo activeNetwork = connMgr.getActiveNetworkInfo();
            result = (activeNetwork != null && activeNetwork.isConnectedOrConnecting());
        }
        else
        {
            result = false;
        }
        return result;
    }

    /**
     * Code 1001 is a returning detection session, plain or NSD. Without a donation,
     * AppRater.shouldShowAd decides whether the interstitial is queued for onResume; the total
     * motion time is only logged. Other codes go to the billing manager, but only while its helper
     * exists.
     */
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        Logger.info("ActivityStart", "onActivityResult requestCode" + requestCode);
        if (requestCode == 1001)
        {
            Logger.info("ActivityStart", "resultCode = " + resultCode);

            if (donatePurchase == null)
            {
                boolean showAd = AppRater.shouldShowAd();
                showInterstitialWhenReady = showAd;
            }

            long total_time = ActivityMotionDetection.getTotalMotionTime();
            Logger.info("ActivityStart", "total_display_time = " + total_time);
        } else
        {
            if (iabManager.getHelper() != null)
            {
                if (!iabManager.handleActivityResult(requestCode, resultCode, data))
                {
                    // Not an IAB result; do the non-IAB processing here.
                    super.onActivityResult(requestCode, resultCode, data);
                }
                else
                {
                    Logger.verbose("ActivityStart", "onActivityResult handled by IABUtil.");
                }
            }
        }
    }

    /**
     * Builds a new request on each call and needs a non-null interstitialAd. Any exception sets
     * the interstitial to null, and only loadInterstitialAd creates a new one.
     */
    private void loadAdRequest()
    {
        AdRequest adRequest = new AdRequest.Builder().build();
        try
        {
            interstitialAd.a(adRequest);
        } catch (Exception e)
        {
            interstitialAd = null;
            e.printStackTrace();
        }
    }

    /**
     * Shares a plain-text message with the app's store link, built from the package name; any
     * exception is swallowed.
     */
    public void onClickedShareApplication(View aView)
    {
        try
        {
            Intent sharingIntent = new Intent(Intent.ACTION_SEND);
            sharingIntent.setType("text/plain");

            sharingIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
            sharingIntent.putExtra(Intent.EXTRA_TEXT, "\n" +
                    getString(R.string.let_me_recommend_you_this_application) + "\n\n" +
                    Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName()) + "\n\n");

            startActivity(Intent.createChooser(sharingIntent, getString(R.string.choose_one)));
        }
        catch (Exception e) {}
    }

    /**
     * Without a donation, the OK button starts a donation purchase with code 10002. With one, it
     * consumes the donation first, and onPurchaseConsumed then buys it again, because
     * donateConsumeInProgress stays false on this path.
     */
    public void onClickedDonate(View aView)
    {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setIcon(R.drawable.ic_launcher)
                .setTitle(R.string.would_support_us)
                .setMessage(R.string.donation_message)
                .setNeutralButton(R.string.ok, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        if (iabManager != null)
                        {
                            if (donatePurchase == null)
                                iabManager.purchase("donate", 10002);
                            else
                                iabManager.consume(donatePurchase);
                        }
                    }
                })
        ;

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * API 10 (Gingerbread MR1) and above open ActivityRaldetia directly; older versions take the
     * media-scan route.
     */
    public void onClickedDisplayPictureGallery(View aView)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1)
        {
            Intent intent = new Intent(this, ActivityRaldetia.class);
            startActivity(intent);
        } else
        {
            onClickedDisplayPictureGalleryMediaScan(aView);
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();
    }

    public void onClickedInfo(View aView)
    {
        Intent myIntent = new Intent(this, ActivityInfo.class);
        startActivity(myIntent);
    }

    /**
     * Offline, accepting the no-connection dialog sets pendingRateApp. The replay calls this
     * method again, so connectivity is checked once more before AppRater.rateApp.
     */
    public void onClickedRateApp(View aView)
    {
        if (!isOnline())
        {
            Toast.makeText(this, R.string.internet_connection_nav, Toast.LENGTH_LONG).show();
            showNoInternetDialog(this, new ConnectCallback()
            {
                @Override
                public void onConnectRequested()
                {
                    Logger.info("ActivityStart", "userWantsToConnect");
                    pendingRateApp = true;
                }
            });
        }
        else
        {
            AppRater.rateApp(this);
        }
    }

    /**
     * Not cancelable, so only Yes or No closes it. Yes opens the Wi-Fi settings screen and then
     * runs the callback; No does nothing else. The method is static, but ConnectCallback is an
     * inner class, so each callback is created inside an ActivityStart instance.
     */
    public static void showNoInternetDialog(final Context context, final ActivityStart.ConnectCallback callback)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage("You are not connected to internet, do you want to connect ?")
                .setCancelable(false)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        context.startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                        callback.onConnectRequested();
                    }
                })
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        dialog.cancel();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    public void onClickedOpenFBPage(View aView)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setIcon(R.drawable.ic_launcher)
                .setTitle(R.string.message)
                .setMessage(R.string.want_to_visit_fb_page)
                .setNeutralButton(R.string.ok, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        if (isOnline())
                            openFacebookPage();
                        else
                        {
                            Toast.makeText(ActivityStart.this, R.string.internet_connection_nav, Toast.LENGTH_LONG).show();

                            showNoInternetDialog(ActivityStart.this, new ConnectCallback()
                            {
                                @Override
                                public void onConnectRequested()
                                {
                                    Logger.info("ActivityStart", "userWantsToConnect");
                                    pendingFacebookVisit = true;
                                }
                            });
                        }
                    }
                })
        ;

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * getPackageInfo throws when the Facebook app package is not installed, so the catch falls
     * back to the web URL; otherwise the app's page scheme is used. Both branches use the same
     * page id.
     */
    public Intent buildFacebookIntent(Context context)
    {
        Intent intent;
        try
        {
            context.getPackageManager().getPackageInfo("com.facebook.katana", 0);
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("fb://page/" + "000000000000000"));
        } catch (Exception e)
        {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/" + "000000000000000"));
        }

        return intent;
    }

    /**
     * A missing handler for the chosen intent is caught and reported with the fb_error toast.
     */
    private void openFacebookPage()
    {
        Intent intent = buildFacebookIntent(ActivityStart.this);
        if (intent != null)
        {
            try
            {
                startActivity(intent);
            }
            catch (ActivityNotFoundException e)
            {
                Toast.makeText(ActivityStart.this, R.string.fb_error, Toast.LENGTH_SHORT).show();

                e.printStackTrace();
            }
        }
        else
        {
            Toast.makeText(ActivityStart.this, R.string.fb_error, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Opens the history only when the event log holds at least one event; otherwise a toast
     * appears.
     */
    public void onClickedMotionHistory(View aView)
    {
        Logger.verbose("ActivityStart", "onClickedMotionHistory");
        if(EventLog.getInstance().getEvents().size() > 0)
        {
            Logger.verbose("ActivityStart", "intent");
            Intent intent = new Intent(this, ActivityMotionHistory.class);
            startActivity(intent);
        }
        else
        {
            Toast.makeText(this, R.string.no_motion_history_available, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Replays each deferred action once, clearing its flag first so a later connection does not
     * repeat it. One connection can serve several flags, in the order below. The NSD actions also
     * need Wi-Fi, so on mobile data their flags stay set for a later connection.
     */
    @Override
    public void onNetworkConnected()
    {
        Logger.verbose("ActivityStart", "I'm in, baby!");

        if (pendingDonate)
        {
            pendingDonate = false;
            onClickedDonate(null);
        }

        if (pendingMtatVisit)
        {
            pendingMtatVisit = false;
            onClickedVisitMTATUrl(null);
        }

        if (pendingRateApp)
        {
            pendingRateApp = false;
            onClickedRateApp(null);
        }

        if (pendingFacebookVisit)
        {
            pendingFacebookVisit = false;
            openFacebookPage();
        }

        if (isOnWifi() && pendingNsdDetection)
        {
            pendingNsdDetection = false;
            Intent intent = new Intent(this, ActivityMotionDetectionNsd.class);
            startActivityForResult(intent, 1001);
        }

        if (isOnWifi() && pendingNsdMonitor)
        {
            pendingNsdMonitor = false;
            Intent intent = new Intent(this, ActivityWifiNSDMonitor.class);
            startActivity(intent);
        }
    }

    @Override
    public void onNetworkDisconnected()
    {
        Logger.verbose("ActivityStart", "I'm dancing with myself");
    }

    /**
     * Needs API 16, and the toast puts the number 16 into the this_feature_needs text. Off Wi-Fi,
     * accepting the no-connection dialog sets pendingNsdMonitor.
     */
    public void onClickedMonitorWifiNSD(View aView)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
        {
            if (isOnWifi())
            {
                Intent intent = new Intent(this, ActivityWifiNSDMonitor.class);
                startActivity(intent);
            }
            else
            {
                showNoInternetDialog(this, new ConnectCallback()
                {
                    @Override
                    public void onConnectRequested()
                    {
                        Logger.info("ActivityStart", "userWantsToConnect");
                        pendingNsdMonitor = true;
                    }
                });
            }
        }
        else
        {
            Toast.makeText(this,
                    String.format(getString(R.string.this_feature_needs), 16),
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Same active-network test as isOnline, and the network type must also be Wi-Fi, so a
     * connection over mobile data gives false.
     */
    private boolean isOnWifi()
    {
        boolean result = false;

        ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Activity.CONNECTIVITY_SERVICE);
        if (connMgr != null)
        {
            NetworkInfo activeNetwork = connMgr.getActiveNetworkInfo();
            result = (activeNetwork != null && activeNetwork.isConnectedOrConnecting());
            if (result)
                result = activeNetwork.getType() == ConnectivityManager.TYPE_WIFI;
        }

        return result;
    }

    /**
     * True when either purchase is held, so a donation alone also opens the NSD detection path.
     */
    boolean hasAnyPurchase()
    {
        return donatePurchase != null || wifiNsdPurchase != null;
    }

    /**
     * End of the permission chain. The NSD activity is chosen only on API 16 and above, with any
     * purchase, with NSD enabled in the settings, and on Wi-Fi. Without Wi-Fi, a dialog offers
     * plain detection (Yes) or the no-connection dialog (No), whose acceptance sets
     * pendingNsdDetection. Every path uses code 1001, so onActivityResult handles the return.
     */
    private void startMotionDetection()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
        {
            if (hasAnyPurchase() &&
                    App.getInstance().getWifiNsdSettings().isWifiNsdEnabled())
            {
                if (isOnWifi())
                {
                    Intent intent = new Intent(this, ActivityMotionDetectionNsd.class);
                    startActivityForResult(intent, 1001);
                }
                else
                {
                    new AlertDialog.Builder(this)
                            .setTitle(R.string.information)
                            .setMessage(String.format(
                                    getString(R.string.wifinsd_selected_but_no_wifi_conn),
                                    getString(R.string.publish_wifi_messages)))
                            .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    startActivityForResult(new Intent(ActivityStart.this, ActivityMotionDetection.class),
                                            1001);
                                }
                            })
                            .setNegativeButton(R.string.no, new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    showNoInternetDialog(ActivityStart.this, new ConnectCallback()
                                    {
                                        @Override
                                        public void onConnectRequested()
                                        {
                                            Logger.info("ActivityStart", "userWantsToConnect");
                                            pendingNsdDetection = true;
                                        }
                                    });
                                }
                            })
                    .show();

                }
            }
            else
            {
                Intent intent = new Intent(this, ActivityMotionDetection.class);
                startActivityForResult(intent, 1001);
            }
        }
        else
        {
            Intent intent = new Intent(this, ActivityMotionDetection.class);
            startActivityForResult(intent, 1001);
        }
    }

    /**
     * Scans every entry of DCIM/motion-detector one at a time and then opens the last one scanned.
     * Example with three files: connecting scans index 0, each completion moves the index on, and
     * the completion at index 2 (size minus 1) disconnects and views that URI.
     */
    public void onClickedDisplayPictureGalleryMediaScan(View aView)
    {
        String mediaScanFolderFullPath = Environment.getExternalStoragePublicDirectory
                (Environment.DIRECTORY_DCIM).getPath() + File.separator + "motion-detector";

        Logger.info("ActivityStart", "folderPath: " + mediaScanFolderFullPath);

        File folder = new File(mediaScanFolderFullPath);
        // list() returns null when the folder is missing or unreadable; that case and an empty
        // folder both lead to the toast.
        final String[] all_files = folder.list();
        if (all_files != null && all_files.length > 0)
        {
            final List<String> filesToBeScanned = new ArrayList();
            for (String aFile : all_files)
            {
                // Full paths join the folder path, the separator and each entry name, in the same
                // order as all_files.
                filesToBeScanned.add(mediaScanFolderFullPath + File.separator + aFile);
            }

            // This loop only logs the pairs of names and paths; the same index addresses both
            // arrays.
            for (int ndxFile = 0; ndxFile < all_files.length; ndxFile++)
            {
                Logger.info("ActivityStart", "all_files " + ndxFile + " is: " + all_files[ndxFile]);

                final String sFile = filesToBeScanned.get(ndxFile);

                Logger.info("ActivityStart", "filesToBeScanned " + ndxFile + " is: " + sFile);
            }

            MediaScannerConnection.MediaScannerConnectionClient mediaScannerClient = new MediaScannerConnection.MediaScannerConnectionClient()
            {
                // Index into filesToBeScanned of the file being scanned; it is reset to 0 on
                // connect.
                int ndxScannedFile;

                @Override
                public void onMediaScannerConnected()
                {
                    Logger.info("ActivityStart", "onMediaScannerConnected()");

                    ndxScannedFile = 0;
                    // Every file is scanned with the JPEG MIME type.
                    mediaScanner.scanFile(filesToBeScanned.get(ndxScannedFile), "image/jpeg");

                    Toast.makeText(ActivityStart.this, R.string.performing_media_scan,
                            Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onScanCompleted(String path, Uri uri)
                {
                    Logger.info("ActivityStart", "onScanCompleted(*), path = " + path + ", uri = " + uri);
                    Logger.info("ActivityStart", "ndxScannedFile: " + ndxScannedFile + "/" + filesToBeScanned.size());

                    // After the last file the connection is closed and the field cleared; only
                    // that final file's URI, if not null, is opened.
                    if (ndxScannedFile == filesToBeScanned.size() - 1)
                    {
                        mediaScanner.disconnect();
                        mediaScanner = null;

                        if (uri != null)
                        {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(uri);
                            startActivity(intent);
                        }
                    } else
                    {
                        ndxScannedFile++;
                        mediaScanner.scanFile(filesToBeScanned.get(ndxScannedFile), "image/jpeg");
                    }
                }
            };

            mediaScanner = new MediaScannerConnection(this, mediaScannerClient);

            mediaScanner.connect();
        }
        else
        {
            Toast.makeText(getBaseContext(), R.string.no_pictures_available, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * OK starts the Wi-Fi NSD purchase with code 10003; a successful purchase comes back through
     * onSubscriptionPurchased with the "wifi_nsd" SKU.
     */
    public void onClickedPurchaseWifiNsd(View aView)
    {
        Logger.info("ActivityStart", "onClickedPurchaseWifiNsd");

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setIcon(R.drawable.ic_launcher)
                .setTitle(R.string.purchase_feature)
                .setMessage(R.string.purchase_message_wifi_nsd)
                .setNeutralButton(R.string.ok, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        if (iabManager != null)
                            iabManager.purchase("wifi_nsd", 10003);
                    }
                })
        ;

        AlertDialog alert = builder.create();
        alert.show();
    }

    public void onClickedAboutMonitorWifiNSD(View aView)
    {
        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.about_wifi_nsd);
        dialog.setTitle(R.string.information);
        dialog.setCancelable(true);

        TextView tvMessage = (TextView) dialog.findViewById(R.id.message);

        // The format string receives seven string resources as arguments, in this order.
        tvMessage.setText(String.format(getString(R.string.wifi_nsd_info_device_settings),
                getString(R.string.wifi_publishing),
                getString(R.string.app_name),
                getString(R.string.monitor_wifi),
                getString(R.string.settings),
                getString(R.string.device),
                getString(R.string.publish_wifi_messages),
                getString(R.string.purchase_wifi_nsd)));

        // Lets the long text scroll inside the dialog.
        tvMessage.setMovementMethod(new ScrollingMovementMethod());

        dialog.show();
    }

    /**
     * Dev-only consume of the Wi-Fi NSD purchase; onPurchaseConsumed then shows the buy button
     * again and hides this one.
     */
    public void onClickedConsumeWifiNsd(View view)
    {
        if (wifiNsdPurchase != null)
        {
            if (iabManager != null)
                if (wifiNsdPurchase != null)
                    iabManager.consume(wifiNsdPurchase);
        }
    }

    /**
     * Callback for showNoInternetDialog that runs after the Wi-Fi settings screen is launched. As
     * an inner class, each instance belongs to an ActivityStart, and the shown implementations set
     * pending flags.
     */
    public abstract class ConnectCallback
    {
        public abstract void onConnectRequested();
    }
}
