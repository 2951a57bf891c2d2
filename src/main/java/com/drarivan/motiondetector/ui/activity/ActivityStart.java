/*
 * Hosts the app's drawer and navigation graph and starts the motion detector preview. It also
 * relays billing, network and fragment callbacks into view models and toasts. Drawer items,
 * overflow items, the floating button and the camera callbacks all reach the preview through
 * startMotionDetector, which chooses the navigation arguments from the purchase flags in
 * purchaseManager and the Wi-Fi publisher preference. A destination listener records the previous
 * destination so that leaving the preview can trigger a review prompt or an interstitial ad;
 * onPause clears that record. Fields are wired in onCreate, and purchaseManager, billingClient and
 * the view models must exist before any billing or UI callback runs. The connectivity receiver is
 * registered in onResume and unregistered in onPause.
 */
package com.drarivan.motiondetector.ui.activity;

import app.motion.ToastFactory;
import app.motion.Logger;
import app.motion.NetworkChangeReceiver;
import billing.BillingClientWrapper;
import purchase.BillingCallback;
import purchase.PurchaseActionListener;
import app.listener.MessageListener;
import product.ProductDetailsViewModel;
import theme.ThemeHelper;
import app.permission.ActivityPermissionHandler;
import app.permission.PermissionHandler;
import ads.AdsHelper;
import viewmodel.NavigationViewModel;
import app.billing.PurchaseViewModel;
import app.analytics.AnalyticsHelper;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;
import androidx.navigation.NavController;
import androidx.navigation.NavDestination;
import androidx.navigation.Navigation;
import androidx.navigation.fragment.NavHostFragment;
import androidx.navigation.ui.AppBarConfiguration;
import androidx.navigation.ui.NavigationUI;
import androidx.preference.PreferenceManager;

import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.drarivan.motiondetector.R;
import com.drarivan.motiondetector.ui.activity.service.ServiceStarterActivity;
import com.drarivan.motiondetector.ui.home.HomeFragment;
import com.drarivan.motiondetector.ui.settings.DevicePrefFragment;

import org.opencv.android.OpenCVLoader;

import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Implements the navigation, network, billing, purchase and fragment listener interfaces so that
 * one activity instance is the callback target for each of them.
 */
public class ActivityStart extends AppCompatActivity
    implements NavigationView.OnNavigationItemSelectedListener,
    NetworkChangeReceiver.NetworkListener, BillingCallback,
    MainViewController.MainViewCallbacks, PurchaseActionListener,
    HomeFragment.NavigationListener {
  private static final String TAG = "ActivityStart";

  /**
   * Set only in the static initializer, and only after OpenCV has loaded and the native library
   * load has not thrown. Being static, it holds for the whole process, and startMotionDetector
   * refuses to open the preview while it is false.
   */
  private static boolean jniLoaded = false;

  /**
   * True once one of the two OpenCVLoader.initDebug attempts in the static initializer succeeds.
   * When it is false, onCreate, onResume and startMotionDetector only show a toast.
   */
  private static boolean openCvLoaded = false;
  private AppBarConfiguration appBarConfiguration;
  private NavigationViewModel navigationViewModel;
  private NetworkChangeReceiver connectivityReceiver;
  /**
   * Set when the user accepts opening Wi-Fi settings from the no-internet dialog during a detector
   * start. onConnected clears it and restarts the detector.
   */
  private boolean connectRequested;
  /**
   * Camera choice remembered together with connectRequested, so that resumePendingAction reopens
   * the preview with the same camera API.
   */
  private boolean pendingCamera1;
  /**
   * Created in onCreate. The purchase launchers run only when its connection state is above -1,
   * and onResume reconnects only when the state is exactly 0.
   */
  private BillingClientWrapper billingClient;
  /**
   * Set in onCreate to the nav host container view; openGallery anchors its permission snackbar
   * here.
   */
  private View snackbarAnchor;

  private PermissionHandler permissionManager;
  private FirebaseAnalytics firebaseAnalytics;
  /**
   * Holds the purchase flags (donation, coffee, wifi_nsd, weekly and monthly subscriptions) that
   * refreshUi copies into the view models and that isDetectorAvailable reads.
   */
  private MainViewController purchaseManager;
  /**
   * Obtained from ViewModelProviders in onCreate, so the same instance survives configuration
   * changes; each billing callback writes to it on the UI thread.
   */
  private PurchaseViewModel uiStateModel;
  private ProductDetailsViewModel productViewModel;

  /**
   * Closes the drawer first. Selecting the current destination returns true and does nothing.
   * Otherwise the back stack is popped down to home, which stays, so each drawer action starts
   * from home. Known ids run their own action and unknown ids go to NavigationUI. Returning true
   * marks the item as handled.
   */
  @SuppressLint("NonConstantResourceId")
  @Override
  public boolean onNavigationItemSelected(@NonNull MenuItem item) {
    Log.d("ActivityStart", "onNavigationItemSelected" + " item: " + item);

    DrawerLayout drawer = findViewById(R.id.drawer_layout);
    drawer.closeDrawer(GravityCompat.START);

    NavController navController = Navigation.findNavController(this, R.id.nav_host_fragment);

    // Either check matches when the selected id equals the current destination, for example
    // picking the preview item while the preview is showing, and both stop without navigating.
    if (navController.getCurrentDestination().getId() == R.id.preview_fragment &&
        item.getItemId() == R.id.preview_fragment) {
      Logger.debug(TAG, "we do not want motion detector repeats");
      return true;
    } else if (navController.getCurrentDestination().getId() == item.getItemId()) {
      Logger.debug(TAG, "we do not want fragment repeats");
      return true;
    }
    // With inclusive set to false, everything above homeFragment is removed and home stays on the
    // stack.
    navController.popBackStack(R.id.homeFragment, false);

    if (item.getItemId() == R.id.nav_gallery) {
      Logger.warn(TAG, "R.id.nav_gallery");
      openGallery();
    } else if (item.getItemId() == R.id.nav_rate_app) {
      onClickedRateApp(null);
    } else if (item.getItemId() == R.id.nav_share_app) {
      onClickedShareApplication(null);
    } else if (item.getItemId() == R.id.nav_send) {
      onClickedVisitMTATUrl(null);
    } else if (item.getItemId() == R.id.nav_visit_blog) {
      onClickedVisitFBPage(null);
    } else if (item.getItemId() == R.id.nav_about) {
      onClickedAboutMonitorWifiNSD(null);
    } else if (item.getItemId() == R.id.preview_fragment) {
      // The preview goes through startMotionDetector rather than navigate, so the library checks,
      // the Wi-Fi checks and the bundle arguments apply here too.
      this.startMotionDetector(false);
    } else if (item.getItemId() == R.id.motion_history_fragment) {
      Logger.debug(TAG, "onClickedMotionHistory");
      navController.navigate(item.getItemId());
    } else if (item.getItemId() == R.id.nav_service) {
      startActivity(new Intent(this, ServiceStarterActivity.class));
    } else {
      // Any id not listed above is left to NavigationUI, and its return value (true only if it
      // navigated) becomes this method's result.
      return NavigationUI.onNavDestinationSelected(item, navController);
    }

    return true;
  }

  /**
   * Passed to ActivityPermissionHandler in onCreate. Both callbacks drop the toast once the
   * activity is finishing.
   */
  private MessageListener messageListener = new MessageListener() {
    @Override
    public void onMessage(String message) {
      if (!isFinishing()) {
        ToastFactory.createSafeToast(ActivityStart.this,
            message, Toast.LENGTH_SHORT
        ).show();
      }
    }

    @Override
    public void onMessageResId(int messageId) {
      if (!isFinishing()) {
        ToastFactory.createToast(ActivityStart.this,
            messageId, Toast.LENGTH_SHORT
        ).show();
      }
    }
  };

  /**
   * Registered as a field initializer, which runs during construction and so meets the rule that
   * registerForActivityResult is called before the activity starts. The permission-to-granted map
   * is logged entry by entry and then handed to permissionManager.
   */
  ActivityResultLauncher<String[]> permissionLauncher = registerForActivityResult(
      new ActivityResultContracts.RequestMultiplePermissions(),
      new ActivityResultCallback<Map<String, Boolean>>() {
        @Override
        public void onActivityResult(Map<String, Boolean> result) {
          Logger.debug(TAG, "onActivityResult, multiplePermissionLauncher, result " + result);
          for (Map.Entry<String, Boolean> entry : result.entrySet()) {
            Logger.debug(TAG, "permissionGranted for " + entry.getKey() + ": " + entry.getValue());
          }
          permissionManager.onPermissionsResult(result);
        }
      });

  /**
   * On API levels above P (29 and up) the storage permission is not checked. On older levels the
   * media images URI opens only with READ_EXTERNAL_STORAGE granted. Without it, a snackbar offers
   * a grant action that requests the permission through permissionLauncher, whose result goes to
   * permissionManager.
   */
  private void openGallery() {
    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P ||
        permissionManager.checkPermission(Manifest.permission.READ_EXTERNAL_STORAGE)) {
      Intent intent = new Intent(Intent.ACTION_VIEW,
          Uri.parse("content://media/internal/images/media"));
      startActivity(intent);
    } else {
      Logger.warn("ActivityStart", "read permission denied");

      Snackbar.make(snackbarAnchor,
              getString(R.string.read_permission_description), Snackbar.LENGTH_LONG
          )
          .setAction(R.string.grant, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
              permissionManager.requestPermission(
                  Manifest.permission.READ_EXTERNAL_STORAGE,
                  permissionLauncher,
                  null
              );
            }
          })
          .show();
    }
  }

  static {
    // Runs once, when the class is initialized. OpenCV gets a second initDebug attempt if the
    // first fails, and the native library is loaded only after OpenCV succeeds, so jniLoaded can
    // be true only when openCvLoaded is. Load failures are caught, logged and reported to
    // Crashlytics instead of crashing class initialization.
    boolean res = OpenCVLoader.initDebug();
    if (!res) {
      Log.e(TAG, "  OpenCVLoader.initDebug(), " + "not working for the first trial.");
      res = OpenCVLoader.initDebug();
    }

    if (res) {
      openCvLoaded = true;
      Log.d(TAG, "  OpenCVLoader.initDebug(), " + "working.");
      try {
        System.loadLibrary("hello-jni");
        Log.d(TAG, "  System.loadLibrary, working.");
        jniLoaded = true;
      } catch (UnsatisfiedLinkError | SecurityException | NullPointerException e) {
        e.printStackTrace();
        FirebaseCrashlytics.getInstance().log("isJNILibraryLoaded : " + jniLoaded);
        Log.e(TAG, "  System.loadLibrary, not working: ");
      }
    } else {
      Log.e(TAG, "  OpenCVLoader.initDebug(), " + "not working.");
    }
  }

  /**
   * Opens the preview destination, passing CAMERA_API=1 only when useCamera1 is true and always
   * passing let_user_start_detector=true. A missing native library stops here with a toast. When
   * the detector is available and the publisher preference is on, Wi-Fi is required. For example,
   * if a purchase exists, the preference is true and Wi-Fi is off, a dialog appears. Yes navigates
   * without the publisher flag. Cancel leads to the no-internet dialog, and accepting it stores
   * the camera choice for onConnected.
   */
  private void startMotionDetector(boolean useCamera1) {
    if (!jniLoaded) {
      FirebaseCrashlytics.getInstance().log("isJNILibraryLoaded : " + false);
      ToastFactory.createSafeToast(ActivityStart.this,
          "Error. Library loading issue in your device",
          Toast.LENGTH_SHORT
      ).show();
      Logger.error("ActivityStart", "JNI library loading issue occurred in your device");
      return;
    }

    if (!openCvLoaded) {
      FirebaseCrashlytics.getInstance().log("isOpenCVLibraryLoaded : " + openCvLoaded);
      ToastFactory.createSafeToast(ActivityStart.this,
          "Error. Library loading issue in your device",
          Toast.LENGTH_SHORT
      ).show();

      Logger.error("ActivityStart", "OpenCV Library loading issue occurred in your device");
    }

    if (isDetectorAvailable()) {
      // Read from default shared preferences under the key held in a string resource, defaulting
      // to false when never set.
      boolean isWifiNSDPublisher = PreferenceManager
          .getDefaultSharedPreferences(this)
          .getBoolean(getString(R.string.is_wifi_nsd_publisher), false);

      Logger.warn("ActivityStart", "isWifiNSDPublisher: " + isWifiNSDPublisher);

      if (isWifiNSDPublisher) {
        if (!NetworkChangeReceiver.isWifiConnected(this)) {
          new AlertDialog.Builder(this, R.style.AlertDialogTheme)
              .setTitle(R.string.application_info_title)
              .setMessage(
                  String.format(getString(R.string.wifi_good), getString(R.string.wifi_nsd)))
              .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                  // This path navigates without is_wifi_nsd_publisher, so the preview opens in its
                  // non-publisher mode even though the preference is on.
                  NavController navController = Navigation.findNavController(ActivityStart.this, R.id.nav_host_fragment);
                  Bundle bundle = new Bundle();
                  if (useCamera1) {
                    bundle.putInt("CAMERA_API", 1);
                  }
                  bundle.putBoolean("let_user_start_detector", true);
                  navController.navigate(R.id.preview_fragment, bundle);
                }
              })
              .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                  // Accepting here does not navigate. It only records the request, and the preview
                  // opens later, when onConnected sees a Wi-Fi connection.
                  showNoInternetDialog(ActivityStart.this, new ConnectCallback() {
                    @Override
                    public void onConnectAccepted() {
                      Logger.warn("ActivityStart", "userWantsToConnect");
                      connectRequested = true;
                      pendingCamera1 = useCamera1;
                    }
                  });
                }
              }).show();
        } else {
          // Wi-Fi is connected, so this is the only path that passes is_wifi_nsd_publisher=true to
          // the preview.
          NavController navController = Navigation.findNavController(this, R.id.nav_host_fragment);
          Bundle bundle = new Bundle();
          if (useCamera1) {
            bundle.putInt("CAMERA_API", 1);
          }
          bundle.putBoolean("is_wifi_nsd_publisher", true);
          bundle.putBoolean("let_user_start_detector", true);
          navController.navigate(R.id.preview_fragment, bundle);
        }
      } else {
        NavController navController = Navigation.findNavController(this, R.id.nav_host_fragment);
        Bundle bundle = new Bundle();
        if (useCamera1) {
          bundle.putInt("CAMERA_API", 1);
        }
        bundle.putBoolean("let_user_start_detector", true);
        navController.navigate(R.id.preview_fragment, bundle);
      }
    } else {
      // Without a donation or wifi_nsd purchase, the publisher preference is never read and the
      // preview opens with the plain arguments.
      NavController navController = Navigation.findNavController(this, R.id.nav_host_fragment);
      Bundle bundle = new Bundle();
      if (useCamera1) {
        bundle.putInt("CAMERA_API", 1);
      }
      bundle.putBoolean("let_user_start_detector", true);
      navController.navigate(R.id.preview_fragment, bundle);

    }
  }

  /**
   * Static, and built from the given context rather than this activity. setCancelable(false) means
   * only the buttons close it. Yes starts the Wi-Fi settings screen and then calls the callback
   * straight away, without waiting for any connection. Cancel just dismisses it.
   */
  public static void showNoInternetDialog(Context context, ConnectCallback connectCallback) {
    AlertDialog.Builder builder = new AlertDialog.Builder(context,
        R.style.AlertDialogTheme);

    builder.setMessage("You are not connected to internet, do you want to connect ?")
        .setCancelable(false)
        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int id) {
            context.startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
            connectCallback.onConnectAccepted();
          }
        })
        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int id) {
            dialog.cancel();
          }
        });
    AlertDialog alert = builder.create();
    alert.show();
  }

  /**
   * Launches the in-app purchase flow for wifi_nsd when it has not been bought yet, and toasts
   * when it already has. Nothing happens while billingClient is null or its connection state is -1
   * or lower.
   */
  @Override
  public void onWifiNsdConsumeRequested() {
    if (billingClient != null && billingClient.getConnectionState() > -1) {
      if (!purchaseManager.getWifiNsdPurchased()) {
        billingClient.launchPurchase("wifi_nsd", "inapp");
      } else {
        if (!isFinishing()) {
          ToastFactory.createSafeToast(ActivityStart.this,
              "WifiNsd is available, please consume first", Toast.LENGTH_SHORT
          ).show();
        }
      }
    }
  }

  /**
   * Same gating as the wifi_nsd request, using the weekly subscription product of type subs.
   */
  @Override
  public void onWeeklySubscribeRequested() {
    if (billingClient != null && billingClient.getConnectionState() > -1) {
      Logger.debug(TAG, "1439");
      if (!purchaseManager.getWeeklySubscribed()) {
        Logger.debug(TAG, "1441");
        billingClient.launchPurchase("test_subs_weekly", "subs");
      } else {
        if (!isFinishing()) {
          ToastFactory.createSafeToast(ActivityStart.this,
              "Subscription weekly is available, please consume first", Toast.LENGTH_SHORT
          ).show();
        }
      }
    }
  }

  /**
   * Same gating as the weekly request, for the monthly subscription product.
   */
  @Override
  public void onMonthlySubscribeRequested() {
    if (billingClient != null && billingClient.getConnectionState() > -1) {
      if (!purchaseManager.getMonthlySubscribed()) {
        billingClient.launchPurchase("test_subs_monthly", "subs");
      } else {
        if (!isFinishing()) {
          ToastFactory.createSafeToast(ActivityStart.this,
              "Subscription monthly is available, please consume first", Toast.LENGTH_SHORT
          ).show();
        }

      }
    }
  }

  /**
   * May return null if called before onCreate has created the wrapper.
   */
  @Override
  public BillingClientWrapper getBillingManager() {
    return billingClient;
  }

  // connection to internet restored
  @Override
  public void onConnected() {
    // Resumes only when the active connection is Wi-Fi and a connect was requested. The flag is
    // cleared before resuming, so a second connectivity broadcast does not start the detector
    // twice.
    Logger.debug(TAG, "I'm in, baby!");

    if (NetworkChangeReceiver.isWifiConnected(this) && connectRequested) {
      connectRequested = false;
      resumePendingAction();
    }
  }

  // connection to internet lost
  @Override
  public void onDisconnected() {
    Logger.debug(TAG, "in networkUnavailable, I'm dancing with myself");
  }

  private void resumePendingAction() {
    // Calls startMotionDetector again, so the purchase and Wi-Fi checks are re-evaluated rather
    // than skipped.
    startMotionDetector(pendingCamera1);
  }

  @Override
  public void onWifiNsdChanged(final boolean wifiNsdAvailable) {
    // The view model write runs inside runOnUiThread. refreshUi then reloads the wifi_nsd flag
    // from purchaseManager, so the model ends up matching purchaseManager.
    Logger.warn(TAG, "onWifiNsdAvailable(): " + wifiNsdAvailable);

    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        uiStateModel.setWifiNsdAvailable(wifiNsdAvailable);
        refreshUi();
      }
    });
  }

  @Override
  public void onFragmentAttached(Fragment fragment) {
    // Only logs; no branch changes any state.
    Logger.warn(TAG, "onAttached: " + fragment);
    Logger.warn(TAG, "fragment.isVisible(): " + fragment.isVisible());

    if (fragment instanceof HomeFragment) {
      Logger.warn(TAG, "this is home fragment, fragment.isVisible(): " + fragment.isVisible());
    } else if (fragment instanceof DevicePrefFragment) {
    }
  }

  @Override
  public void onBillingReady() {
    // Reported through showError, which drops the message if the activity is finishing and shows
    // it on the UI thread.
    showError(R.string.billing_unavailable, null);
  }

  /**
   * Uses the active NetworkInfo and counts connecting as available. Returns false when the
   * connectivity service is missing. The visit-page dialogs use this check.
   */
  private boolean isNetworkAvailable() {
    ConnectivityManager connectivityManager
        = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
    if (connectivityManager != null) {
      NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
      return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
    }
    return false;
  }

  /**
   * True when there is any donation or a wifi_nsd purchase. startMotionDetector uses it to pick
   * the Wi-Fi publisher path, and refreshUi uses it for the drawer's authorization flag.
   */
  boolean isDetectorAvailable() {
    return purchaseManager.getAnyDonation() || purchaseManager.getWifiNsdPurchased();
  }

  @Override
  public void onSubsProductDetailsAvailable(List<ProductDetails> productDetailsList) {
    Logger.debug(TAG, "in onSubsProductDetailsAvailable: " + productDetailsList);
    if (productDetailsList == null) return;
    for (ProductDetails productDetails : productDetailsList) {
      Logger.debug(TAG, "productDetails: " + productDetails);
    }

    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        productViewModel.getSubsProductDetails().setValue(productDetailsList);
      }
    });
  }

  @Override
  public void onProductDetailsAvailable(List<ProductDetails> productDetailsList) {
    Logger.debug(TAG, "in onProductDetailsAvailable: " + productDetailsList);

    if (productDetailsList == null) return;

    for (ProductDetails productDetails : productDetailsList) {
      Logger.debug(TAG, "productDetails: " + productDetails);
    }

    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        productViewModel.setProductDetails(productDetailsList);
      }
    });
  }

  @Override
  public void onSubscriptionChanged(final boolean isSubscribed) {
    Logger.warn(TAG, "onSubscriptionAvailable(): " + isSubscribed);

    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        uiStateModel.setWeeklySubscribed(purchaseManager.getWeeklySubscribed());
        uiStateModel.setMonthlySubscribed(purchaseManager.getMonthlySubscribed());
        refreshUi();
      }
    });
  }

  /**
   * The seven format arguments fill the placeholders of thermo_app_info_content in order, so
   * reordering them or the resource string changes the text. The scrolling movement method lets
   * long content scroll inside the dialog.
   */
  public void onClickedAboutMonitorWifiNSD(View v) {
    Dialog dialog = new Dialog(this);
    dialog.setContentView(R.layout.dialog_app_info);
    dialog.setTitle(R.string.application_info_title);

    dialog.setCancelable(true);

    TextView thermoAppInfoContentView = dialog.findViewById(R.id.thermoAppInfoContentTextView);

    thermoAppInfoContentView.setText(
        String.format(
            getString(R.string.thermo_app_info_content),
            getString(R.string.monitor_wifi_nsd),
            getString(R.string.application_name),
            getString(R.string.feature1),
            getString(R.string.thermo_app_info_list_title),
            getString(R.string.app_need),
            getString(R.string.wifi_nsd),
            getString(R.string.monitor_connected_devices)
        ));

    thermoAppInfoContentView.setMovementMethod(new ScrollingMovementMethod());
    dialog.show();
  }

  @Override
  public void onConsumeCoffeeRequested() {
    Logger.debug(TAG, "consumeCoffee");

    if (purchaseManager.getCoffeePurchased()) {
      Logger.debug(TAG, "1353");
      boolean coffereeConsuming = billingClient.consumeCoffee();
      if (!coffereeConsuming) {
        ToastFactory.createSafeToast(ActivityStart.this,
            getString(R.string.billing_unavailable), Toast.LENGTH_SHORT
        ).show();
      }
    } else {
      if (!isFinishing()) {
        ToastFactory.createSafeToast(ActivityStart.this,
            "No coffee purchase to consume", Toast.LENGTH_SHORT
        ).show();
      }

    }
  }

  @Override
  public void onRefreshBilling() {
    billingClient.connect();
  }

  @Override
  public void onRefreshRequested() {
    purchaseManager.buyDonation();
  }

  @Override
  public void onConsumePurchaseRequested() {
    if (purchaseManager.getWifiNsdPurchased()) {
      billingClient.consumePurchase();
    } else {
      if (!isFinishing()) {
        ToastFactory.createSafeToast(ActivityStart.this,
            "No purchase to consume", Toast.LENGTH_SHORT
        ).show();
      }

    }
  }

  @Override
  public void onConsumeDonationRequested() {
    if (purchaseManager.getDonationQuantity() > 0) {
      boolean success = billingClient.consumeDonation();
      if (!success) {
        ToastFactory.createSafeToast(ActivityStart.this,
            getString(R.string.billing_unavailable), Toast.LENGTH_SHORT
        ).show();
      }
    } else {
      if (!isFinishing()) {
        ToastFactory.createSafeToast(ActivityStart.this,
            "No purchase to consume", Toast.LENGTH_SHORT
        ).show();
      }
    }
  }

  @Override
  public void onPurchaseReset() {
    purchaseManager.setAnyDonation(false);
  }

  @Override
  public void onPurchaseRequested() {
    purchaseManager.buyCoffee();
  }

  @Override
  public void onPurchaseUnavailable() {
    showError(R.string.billing_unavailable, null);
  }

  @Override
  public void onPurchasesLoaded(List<Purchase> list) {
    Logger.debug(TAG, "onPurchasesLoaded: " + list);
  }

  @Override
  public void onSubscriptionsLoaded(List<Purchase> list) {
    Logger.debug(TAG, "onSubscriptionsLoaded: " + list);
  }

  @Override
  public void registerListener(Fragment fragment) {
    onFragmentAttached(fragment);
  }

  @Override
  public void onFragmentResumed(Fragment fragment) {
    Logger.warn(TAG, "onResumed: " + fragment);

    if (fragment instanceof HomeFragment) {
      Logger.warn(TAG, "this is home fragment, fragment.isVisible(): " + fragment.isVisible());
      Logger.warn(TAG, "prevDestId: " + previousDestinationId);
      if (cameFromMotionDetector) {
        ((HomeFragment)fragment).allowInterstitialAd();
      }
    }
  }

  /**
   * Static so the lambda in initMobileAds needs no activity state to log the status.
   */
  private static void logAdsInitStatus(InitializationStatus initializationStatus) {
    Log.d(TAG, "Google Mobile Ads SDK initializationStatus: " + initializationStatus);
  }

  private void initMobileAds() {
    // Called from the background thread started at the end of onCreate.
    MobileAds.initialize(this, status -> logAdsInitStatus(status));
  }

  /**
   * Requests Play in-app review info. On success the review flow is launched with an empty
   * completion listener. On failure the app's own rate dialog is used.
   */
  private void manageReviewDialogs() {
    Logger.debug(TAG, "in manageReviewDialogs");
    ReviewManager reviewManager = ReviewManagerFactory.create(this);
    reviewManager.requestReviewFlow().addOnCompleteListener(new OnCompleteListener<ReviewInfo>() {
      @Override
      public void onComplete(@NonNull Task<ReviewInfo> task) {
        if (task.isSuccessful()) {
          Logger.debug(TAG, "in manageReviewDialogs::A");
          ReviewInfo reviewInfo = task.getResult();
          reviewManager.launchReviewFlow(ActivityStart.this, reviewInfo)
              .addOnCompleteListener(new OnCompleteListener<Void>() {
                @Override
                public void onComplete(@NonNull Task<Void> flowTask) {
                }
              });
        } else {
          Logger.debug(TAG, "in manageReviewDialogs::B");
          // in-app review unavailable, fall back to the app's own rating dialog
          AppRater.showRateDialogIfNeeded(ActivityStart.this);
        }
      }
    });
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // The order matters here: the theme is applied before setContentView inflates the layout, and
    // the view models, purchaseManager and billingClient are created before any callback can reach
    // refreshUi or the purchase handlers.
    super.onCreate(savedInstanceState);

    Logger.warn(TAG, "onCreate()");

    ThemeHelper.apply(this);

    setContentView(R.layout.activity_home);

    Logger.warn(TAG, "******** Welcome to the release build. LogHelper will be disabled now ********");
    // From here on, Logger calls are silenced for the rest of this method and afterwards; the
    // later Log calls use android.util.Log and still print.
    Logger.setEnabled(false);
    AnalyticsHelper.setCollectionEnabled(false);
    AdsHelper.initialize(getApplicationContext());

    Toolbar toolbar = findViewById(R.id.toolbar);
    toolbar.setVisibility(View.GONE);

    FloatingActionButton fab = findViewById(R.id.fab);
    // Starts the detector with CameraX unless the preview is already showing; the listener below
    // hides this button on the preview and on home.
    fab.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        NavController navController = Navigation.findNavController(ActivityStart.this, R.id.nav_host_fragment);
        if (navController.getCurrentDestination().getId() != R.id.preview_fragment) {
          startMotionDetector(false);
        }
      }
    });
    DrawerLayout drawer = findViewById(R.id.drawer_layout);
    NavigationView navigationView = findViewById(R.id.nav_view);
    // Passing each menu ID as a set of Ids because each
    // menu should be considered as top level destinations.
    appBarConfiguration = new AppBarConfiguration.Builder(
        R.id.homeFragment,
        R.id.preview_fragment
    )
        .setOpenableLayout(drawer)
        .build();

    NavController navController =
        Navigation.findNavController(this, R.id.nav_host_fragment);

    NavigationUI.setupActionBarWithNavController(this, navController, appBarConfiguration);
    NavigationUI.setupWithNavController(navigationView, navController);

    navigationView.bringToFront();

    // Fires on every destination change, and once right away for the current destination, while
    // previousDestinationId is still 0. The order is fixed: the review check and
    // cameFromMotionDetector read the old previousDestinationId before it is overwritten.
    navController.addOnDestinationChangedListener(new NavController.OnDestinationChangedListener() {
      @Override
      public void onDestinationChanged(@NonNull NavController controller,
                                       @NonNull NavDestination destination,
                                       @Nullable Bundle arguments) {
        Logger.debug(TAG, "onDestinationChanged" + ", destination id: " + destination.getId() +
            ", label: " + destination.getLabel() +
            ", arguments: " + arguments);

        if (destination.getId() == R.id.homeFragment) {
          Logger.debug(TAG, "yay destination is home fragment");
          Logger.debug(TAG, "fragment ?: " + getSupportFragmentManager().findFragmentById(R.id.homeFragment));
          Logger.debug(TAG, "prevDestId ?: " + previousDestinationId);

          if (previousDestinationId != 0) {
            Logger.debug(TAG, "yay coming from the any other fragment");
          } else {
            Logger.debug(TAG, "yay NOT coming from the any other fragment");
          }
        }

        if (previousDestinationId == R.id.preview_fragment) {
          Logger.debug(TAG, "yay coming from the motion detector: ");
          Logger.debug(TAG, "AppRunningDurationKeeper.getTotalDuration(): " + UseDurationKeeper.getTotalUseDuration());
          // The launch count must be a positive multiple of 8 (8, 16, 24 and so on) and the stored
          // use duration must exceed 10*60*5*100 = 300000. For example, count 16 with 400000
          // prompts; count 12 or 300000 does not.
          if (AppRater.getLaunchCount() >= 8 && AppRater.getLaunchCount() % 8 == 0 &&
              UseDurationKeeper.getTotalUseDuration() > 10 * 60 * 5 * 100) {
            manageReviewDialogs();
          }
        }
        // Must be computed before the next line replaces previousDestinationId; otherwise it would
        // compare the new destination with itself.
        cameFromMotionDetector = previousDestinationId == R.id.preview_fragment;

        previousDestinationId = destination.getId();
        // The floating button shows on every destination except the preview and home, which start
        // the detector another way.
        if (destination.getId() != R.id.preview_fragment &&
            destination.getId() != R.id.homeFragment) {
          ((FloatingActionButton) findViewById(R.id.fab)).show();
        } else {
          ((FloatingActionButton) findViewById(R.id.fab)).hide();
        }
      }
    });

    navigationView.setNavigationItemSelectedListener(this);
    navigationView.setItemIconTintList(null);

    if (!openCvLoaded) {
      FirebaseCrashlytics.getInstance().log("isOpenCVLibraryLoaded : " + openCvLoaded);
      ToastFactory.createSafeToast(ActivityStart.this,
          "Error. Library loading issue in your device", Toast.LENGTH_SHORT
      ).show();
      Logger.error("ActivityStart", "Library loading issue occurred in your device");
    }

    // The activity subscribes as a listener here; the receiver is registered with the system only
    // in onResume.
    connectivityReceiver = new NetworkChangeReceiver();
    connectivityReceiver.addListener(this);

    FirstLaunchKeeper.recordFirstLaunch(this);

    // Loaded here so that the destination listener's review check sees the stored duration when
    // the user leaves the preview.
    UseDurationKeeper.loadTotalUseDuration(this);

    // Incremented before it is read. The rate item appears only from the ninth launch on (count >
    // 8), for example hidden at 8 and shown at 9.
    AppRater.incrementLaunchCount(this);
    Logger.warn(TAG, "AppRater.getLaunchCount(): " + AppRater.getLaunchCount());

    MenuItem rateAppItem = navigationView.getMenu().findItem(R.id.nav_rate_app);
    if (AppRater.getLaunchCount() > 8) {
      rateAppItem.setVisible(true);
    } else {
      rateAppItem.setVisible(false);
    }

    Logger.warn(TAG, "NOT BuildConfig.DEBUG");
    connectivityReceiver = new NetworkChangeReceiver();
    connectivityReceiver.addListener(this);

    uiStateModel = ViewModelProviders.of(this)
        .get(PurchaseViewModel.class);
    productViewModel = ViewModelProviders.of(this)
        .get(ProductDetailsViewModel.class);
    navigationViewModel = ViewModelProviders.of(this)
        .get(NavigationViewModel.class);

    // Must come before the wrapper on the next line, which takes purchaseManager's purchase update
    // handler.
    purchaseManager = new MainViewController(this, this);

    billingClient = new BillingClientWrapper(this, purchaseManager.getPurchaseUpdateHandler());
    // Shows "v" plus the installed versionName in the drawer header. A lookup failure for the
    // app's own package is only printed, and a missing header or text view is skipped.
    View headerView = navigationView.getHeaderView(0);
    if (headerView != null) {
      try {
        PackageManager manager = getPackageManager();
        PackageInfo info = manager.getPackageInfo(this.getPackageName(), 0);
        String version = info.versionName;
        TextView versionTextView = headerView.findViewById(R.id.nav_header_version_textview);
        if (versionTextView != null) {
          versionTextView.setText("v" + version);
        }
      } catch (PackageManager.NameNotFoundException e) {
        e.printStackTrace();
      }
    }

    // Receives messageListener, so permission messages become toasts that are suppressed while
    // finishing.
    permissionManager = new ActivityPermissionHandler(messageListener, this);

    firebaseAnalytics = FirebaseAnalytics.getInstance(this);
    firebaseAnalytics.setAnalyticsCollectionEnabled(true);

    snackbarAnchor = findViewById(R.id.navHostFragmentContainerView);

    Log.d(TAG, "Google Mobile Ads SDK Version: " + MobileAds.getVersion());
    MobileAds.initialize(this, new OnInitializationCompleteListener() {
      @Override
      public void onInitializationComplete(InitializationStatus initializationStatus) {
        Log.d(TAG, "Google Mobile Ads SDK initializationStatus: " + initializationStatus);
      }
    });

    // setCustomKey with the same key overwrites it on each pass, so the crash report keeps the
    // last entry of SUPPORTED_ABIS while logcat lists them all.
    for (String supportedABI : Build.SUPPORTED_ABIS) {
      FirebaseCrashlytics.getInstance().setCustomKey("abi", supportedABI);
      Log.i("ActivityStart", "abi: " + supportedABI);
    }

    final String osArch = System.getProperty("os.arch");
    Log.i("ActivityStart", "System.getProperty(\"os.arch\"):" + " " + osArch);
    FirebaseCrashlytics.getInstance().log("System.getProperty(\"os.arch\"): " + osArch);

    Logger.warn(TAG, "the current language : " + Locale.getDefault().getLanguage());
    FirebaseCrashlytics.getInstance().log("the current language : " +
        Locale.getDefault().getLanguage());

    // Ads SDK initialization also runs on a separate thread, so onCreate does not wait for it.
    new Thread(() -> initMobileAds()).start();
  }

  @Override
  public void showError(int messageId, final Object arg) {
    if (isFinishing()) return;

    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        String errorMessage = (arg == null) ? getResources().getString(messageId) :
            getResources().getString(messageId, arg);
        ToastFactory.createSafeToast(ActivityStart.this,
            errorMessage, Toast.LENGTH_SHORT
        ).show();
      }
    });
  }

  @Override
  public void updateDonationState(final boolean anyDonation, final int quantity) {
    Logger.debug(TAG, "onDonationAvailable: " + anyDonation);

    FirebaseCrashlytics.getInstance().setCustomKey("donated", anyDonation);

    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        uiStateModel.setDonationIAP(quantity);
        refreshUi();
      }
    });
  }

  @Override
  public void refreshUi() {
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        uiStateModel.setDonation(purchaseManager.getAnyDonation());
        uiStateModel.setDonationIAP(purchaseManager.getDonationQuantity());
        uiStateModel.setCoffeeIAPAvailable(purchaseManager.getCoffeePurchased());
        uiStateModel.setCoffeeHot(purchaseManager.isWithinGracePeriod());
        uiStateModel.setWifiNsdAvailable(purchaseManager.getWifiNsdPurchased());
        uiStateModel.setWeeklySubscribed(purchaseManager.getWeeklySubscribed());
        uiStateModel.setMonthlySubscribed(purchaseManager.getMonthlySubscribed());
        navigationViewModel.setWifiNsdAuthorization(isDetectorAvailable());
      }
    });
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);

    Logger.debug(TAG, "onActivityResult");

    // The result is forwarded only while home is the current destination, to the home fragment that
    // the nav host's child manager holds.
    NavController navController = Navigation.findNavController(this, R.id.nav_host_fragment);
    if (navController.getCurrentDestination() != null &&
        navController.getCurrentDestination().getId() == R.id.homeFragment) {
      Logger.debug(TAG, "fragment ?: " + getSupportFragmentManager().getFragments().get(0));
      Logger.debug(TAG, "fragment ?: " + getSupportFragmentManager().findFragmentById(R.id.homeFragment));
      // The primary navigation fragment of the nav host's child manager is the fragment of the
      // current destination; when there is none, the result is dropped.
      Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment)
          .getChildFragmentManager().getPrimaryNavigationFragment();
      if (fragment != null) {
        fragment.onActivityResult(requestCode, resultCode, data);
      }
    }
  }

  @Override
  protected void onDestroy() {
    Logger.warn(TAG, "onDestroy()");

    // The wrapper is disconnected before super.onDestroy. The null check covers an onCreate that
    // did not get as far as creating it.
    if (billingClient != null) {
      billingClient.disconnect();
    }

    super.onDestroy();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    Log.d("NavTrace", "onOptionsItemSelected" + " item: " + item);

    NavController navController = Navigation.findNavController(this, R.id.nav_host_fragment);

    if (item.getItemId() == R.id.preview_fragment) {
      Log.d("NavTrace", "this is preview");
    }

    if (item.getItemId() == R.id.action_settings) {
      NavHostFragment navHostFragment =
          (NavHostFragment) getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment);

      Log.d("NavTrace", "navHostFragment.getChildFragmentManager().getFragments().size(): " +
          navHostFragment.getChildFragmentManager().getFragments().size());

      if (navController.getCurrentDestination().getId() == R.id.preview_fragment) {
        Log.d("NavTrace", "getCurrentDestination is preview");
      }
      Log.d("NavTrace", "getCurrentDestination is preview");
      Log.d("NavTrace", "navController.getCurrentDestination().getId(): " + navController.getCurrentDestination().getId());
      Log.d("NavTrace", "navController.getCurrentDestination().getLabel(): " + navController.getCurrentDestination().getLabel());
      Log.d("NavTrace", "fragmentSize: " + getSupportFragmentManager().getFragments().size());
      Log.d("NavTrace", "fragment ?: " + getSupportFragmentManager().getFragments().get(0));
      Log.d("NavTrace", "fragment: ?" + navHostFragment.getChildFragmentManager().findFragmentByTag("FragmentThermogram"));
      navController.navigate(R.id.nav_settings);
      return true;
    }
    // The drawer menu's items, which onCreateOptionsMenu puts in the overflow, do what the drawer
    // does; any other item is left to default handling.
    NavigationView navigationView = findViewById(R.id.nav_view);
    return navigationView.getMenu().findItem(item.getItemId()) != null && onNavigationItemSelected(item);
  }

  @Override
  public boolean onSupportNavigateUp() {
    Log.d("NavTrace", "onSupportNavigateUp");

    NavController navController =
        Navigation.findNavController(this, R.id.nav_host_fragment);

    boolean handledBySafeNav = NavigationUI.navigateUp(navController, appBarConfiguration);

    if (handledBySafeNav) {
      return true;
    }

    // Fallback to default navigation behavior
    return super.onSupportNavigateUp();
  }

  @Override
  protected void onPause() {
    Logger.warn(TAG, "onPause()");
    // Matches the registerReceiver call in onResume; each pause unregisters what the previous
    // resume registered.
    unregisterReceiver(connectivityReceiver);
    // Reset so the next destination event after a resume is not treated as coming from the
    // preview, which keeps review prompts and interstitials tied to real navigation.
    previousDestinationId = 0;
    cameFromMotionDetector = false;
    super.onPause();
  }

  /**
   * Id of the last destination seen by the listener, 0 before any event or after a pause.
   */
  private int previousDestinationId;
  /**
   * True only for the destination event that directly follows the preview. onFragmentResumed reads
   * it to allow the interstitial.
   */
  private boolean cameFromMotionDetector;

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Inflate the menu; this adds items to the action bar if it is present.
    getMenuInflater().inflate(R.menu.activity_home_drawer, menu);
    return true;
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    // Runs each time the options menu is prepared, hiding the visibleGroup items of the inflated
    // drawer menu from the overflow.
    menu.setGroupVisible(R.id.visibleGroup, false);
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  protected void onResume() {
    Logger.warn(TAG, "onResume()");
    super.onResume();

    // Listens for the CONNECTIVITY_ACTION broadcast while the activity is in the foreground, which
    // is how onConnected can resume a pending detector start.
    registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

    // Reconnects only when the wrapper reports state 0; any other state is left as it is.
    if (billingClient != null && billingClient.getConnectionState() == 0) {
      billingClient.connect();
    }
    if (!openCvLoaded) {
      ToastFactory.createSafeToast(ActivityStart.this,
          "Error in loading required library", Toast.LENGTH_SHORT
      ).show();
    }
  }

  @Override
  protected void onStop() {
    super.onStop();

    Logger.warn(TAG, "onStop()");
  }

  /**
   * Shows AppRater's dialog directly, without the launch-count gate used by the review flow.
   */
  public void onClickedRateApp(View v) {
    AppRater.showRateDialog(this);
  }

  /**
   * Builds a plain-text share with the app name as subject. The text is a blank line, the
   * description, a blank line, the store link built from the package name, and a blank line. Any
   * exception, such as having no activity to handle the chooser, is swallowed.
   */
  public void onClickedShareApplication(View v) {
    try {
      Intent sendIntent = new Intent();
      sendIntent.setAction(Intent.ACTION_SEND);
      sendIntent.setType("text/plain");
      sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.application_name));

      StringBuilder sendMessageBuilder = new StringBuilder();
      sendMessageBuilder.append("\n");
      sendMessageBuilder.append(getString(R.string.share_view_description));
      sendMessageBuilder.append("\n\n");
      Uri marketUri = Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName());
      sendMessageBuilder.append(marketUri);
      sendMessageBuilder.append("\n\n");

      sendIntent.putExtra(Intent.EXTRA_TEXT, sendMessageBuilder.toString());

      Intent share = Intent.createChooser(sendIntent,
          getString(R.string.tools));
      startActivity(share);
    } catch (Exception e) {
      // squelch
    }
  }

  @Override
  public void openCamera1() {
    NavController navController = Navigation.findNavController(this, R.id.nav_host_fragment);
    if (navController.getCurrentDestination().getId() != R.id.preview_fragment) {
      startMotionDetector(true);
    }
  }

  @Override
  public void openCameraX() {
    NavController navController = Navigation.findNavController(this, R.id.nav_host_fragment);
    if (navController.getCurrentDestination().getId() != R.id.preview_fragment) {
      startMotionDetector(false);
    }
  }

  /**
   * Asks for confirmation before leaving the app. Offline, it shows a toast and the no-internet
   * dialog, whose callback only logs, so the page is not opened after reconnecting.
   */
  public void onClickedVisitFBPage(View v) {
    final AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogTheme);

    builder
        .setIcon(R.mipmap.ic_launcher)
        .setTitle(R.string.visit_page)
        .setMessage(R.string.continue_to_facebook)
        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int id) {
            if (isNetworkAvailable()) {
              openFacebookPage();
            } else {
              if (!isFinishing()) {
                ToastFactory.createToast(ActivityStart.this,
                    R.string.not_connected_to_internet, Toast.LENGTH_LONG
                ).show();
              }
              showNoInternetDialog(ActivityStart.this, new ConnectCallback() {
                @Override
                public void onConnectAccepted() {
                  Logger.warn(TAG, "userWantsToConnect");
                }
              });
            }
          }
        })
        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int id) {
            dialog.cancel();
          }
        });

    final AlertDialog alertDialog = builder.create();
    alertDialog.show();
  }

  /**
   * Same flow as the visit-page dialog, with the branches reversed. When offline it also sets a
   * Crashlytics custom key before the toast, and the negative button does nothing beyond the
   * default dismissal.
   */
  public void onClickedVisitMTATUrl(View v) {
    final AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogTheme);

    builder
        .setIcon(R.mipmap.ic_launcher)
        .setTitle(R.string.visit_page)
        .setMessage(R.string.continue_to_developer_page)
        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int id) {
            if (!isNetworkAvailable()) {
              FirebaseCrashlytics.getInstance().setCustomKey("bad_token_exception_key", 25);
              if (!isFinishing()) {
                ToastFactory.createToast(ActivityStart.this,
                    R.string.not_connected_to_internet, Toast.LENGTH_LONG
                ).show();
              }
              showNoInternetDialog(ActivityStart.this, new ConnectCallback() {
                @Override
                public void onConnectAccepted() {
                  Logger.warn(TAG, "userWantsToConnect");
                }
              });
            } else {
              openPublisherPage();
            }
          }
        })
        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int id) {
          }
        });

    final AlertDialog alertDialog = builder.create();
    alertDialog.show();
  }

  /**
   * Checks first that at least one activity resolves the intent. It returns false when none does
   * or when the start still throws ActivityNotFoundException. The lookup uses this activity's
   * package manager, and the start uses the given context.
   */
  private boolean startActivitySafely(Context context, Intent intent) {
    if (getPackageManager().queryIntentActivities(intent, 0).size() > 0) {
      try {
        context.startActivity(intent);
        return true;
      } catch (ActivityNotFoundException e) {
        return false;
      }
    }
    return false;
  }

  /**
   * Returns at once if the activity is finishing. Any exception while starting the intent shows
   * the no-app toast.
   */
  private void openFacebookPage() {
    if (isFinishing()) return;

    Intent facebookIntent = createFacebookIntent(this);
    if (facebookIntent != null) {
      try {
        this.startActivity(facebookIntent);
      } catch (Exception e) {
        e.printStackTrace();
        if (!isFinishing()) {
          ToastFactory.createToast(ActivityStart.this,
              R.string.no_available_facebook_app, Toast.LENGTH_SHORT
          ).show();
        }
      }
    }

    if (isFinishing()) {
      ToastFactory.createToast(ActivityStart.this,
          R.string.no_available_facebook_app, Toast.LENGTH_SHORT
      ).show();
    }
  }

  /**
   * Tries the Play Store app's market search URI first, then the web developer page on the same
   * intent object, and shows a toast only when neither resolves or starts.
   */
  private void openPublisherPage() {
    Intent playStoreIntent = new Intent(Intent.ACTION_VIEW);
    playStoreIntent
        .setData(Uri.parse("market://search?q=pub:Example%20App%20Studio&hl=en"));
    if (!startActivitySafely(this, playStoreIntent)) {
      playStoreIntent
          .setData(
              Uri.parse(
                  "https://play.google.com/store/apps/developer?id=Example%20App%20Studio&hl=en"));
      if (!startActivitySafely(this, playStoreIntent)) {
        if (!isFinishing()) {
          ToastFactory.createToast(ActivityStart.this,
              R.string.no_available_gplay_app, Toast.LENGTH_SHORT
          ).show();
        }
      }
    }
  }

  /**
   * Create an intent which can be used to open the facebook page.
   *
   * @param context context where the intent startActivity will be called
   * @return intent for the facebook application if installed, otherwise for the web page
   */
  public Intent createFacebookIntent(Context context) {
    // The package lookup throws when the app is not installed, and the catch takes any Exception,
    // so this method always returns an intent.
    try {
      // is the facebook application installed
      context.getPackageManager().getPackageInfo("com.facebook.katana", 0);

      // if it is installed, we can open page in application instead of web
      return new Intent(Intent.ACTION_VIEW, Uri.parse("fb://page/100000000000000"));
    } catch (Exception e) {
      // no installed app, we use any browser
      return new Intent(Intent.ACTION_VIEW, Uri.parse(
          "https://www.facebook.com/<user_name_here>"));
    }
  }

  /**
   * An inner, non-static abstract class, so each anonymous subclass keeps a reference to this
   * activity. showNoInternetDialog calls its single method right after starting Wi-Fi settings.
   */
  public abstract class ConnectCallback {
    public abstract void onConnectAccepted();
  }
}
