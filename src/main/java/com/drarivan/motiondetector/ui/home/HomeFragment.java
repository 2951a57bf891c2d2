/*
 * Runs the home screen: the coffee purchase offer, buttons that open the two camera screens and
 * the gallery, and the decision whether to show an interstitial ad. onAttach keeps the host
 * activity, both directly and through a weak reference, and picks up its billing and navigation
 * callbacks. onCreateView binds the layout and observes view models scoped to the activity.
 * onViewCreated wires the buttons. Each onResume either shows an already loaded ad, if
 * isEligibleToShowInterstitialAd passes, or starts a load whose success runs the same check. The
 * ad reference, interstitialAllowed and purchaseRequested are shared between these lifecycle
 * callbacks, the ad callbacks and the view model observers.
 */
package com.drarivan.motiondetector.ui.home;

import app.motion.Logger;

import app.databinding.ResultsBinding;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;

import purchase.BillingCallback;
import purchase.PurchaseActionListener;

import com.android.billingclient.api.ProductDetails;
import com.drarivan.motiondetector.R;
import com.drarivan.motiondetector.ui.activity.FirstLaunchKeeper;

import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import product.ProductDetailsViewModel;

import ads.DisplayTimer;

import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.List;

import app.billing.PurchaseViewModel;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;

public class HomeFragment extends Fragment {

    /**
     * Implemented by the host activity; onAttach stores it only when the context implements it,
     * and both camera buttons skip the call when it is absent.
     */
    public interface NavigationListener {

        void openCameraX();

        void openCamera1();
    }

    private View rootView;
    private Activity activity;

    private PurchaseActionListener billingHandler;
    private NavigationListener navigationListener;
    private ResultsBinding binding;

    /**
     * Set when the purchase button asks the billing handler to buy, and cleared when coffee
     * availability later turns false, so onPurchaseUnavailable is sent at most once per request.
     */
    private boolean purchaseRequested;
    private PurchaseViewModel purchaseViewModel;

    /**
     * Weak reference to the same activity as the activity field; ad and navigation code reads it
     * and, in most places, checks for null or a finishing activity before using it.
     */
    private WeakReference activityRef;


    /**
     * Holds a loaded ad until it is dismissed or fails to show; null means the next onResume
     * starts a new load.
     */
    private InterstitialAd interstitialAd;
    /**
     * Only allowInterstitialAd sets this true, and onAdShowedFullScreenContent sets it back to
     * false, so each display needs a fresh allowInterstitialAd call.
     */
    private boolean interstitialAllowed;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Logger.warn("HomeFragment", "onActivityCreated ");
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        if (context instanceof Activity) {
            this.activity = (Activity) context;
            activityRef = new WeakReference(activity);

            // Any Activity host must implement BillingCallback; if it does not, the cast failure
            // is rethrown as a ClassCastException carrying the host's description.
            try {
                ((BillingCallback) context).registerListener(this);
            } catch (ClassCastException e) {
                throw new ClassCastException(context.toString()
                        + " must implement IFragmentListener");
            }
        }

        if (context instanceof PurchaseActionListener) {
            billingHandler = (PurchaseActionListener) context;
        }

        if (context instanceof NavigationListener) {
            navigationListener = (NavigationListener) context;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this the fragment would never receive onCreateOptionsMenu or
        // onOptionsItemSelected.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        Logger.warn("HomeFragment", "onCreateOptionsMenu");
        inflater.inflate(R.menu.menu_main, menu);

        super.onCreateOptionsMenu(menu, inflater);

        // The help action from the shared menu resource is hidden on this screen.
        MenuItem item = menu.findItem(R.id.action_help);
        if (item != null){
            item.setVisible(false);
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        Logger.debug("HomeFragment", "HomeFragment onCreateView()");

        binding = ResultsBinding.inflate(inflater, container, false);
        ConstraintLayout root = binding.getRoot();

        // Both view models come from the activity's provider, so this fragment reads the same
        // purchase and product state as the activity and any other fragment using that provider.
        purchaseViewModel = new ViewModelProvider(requireActivity()).get(PurchaseViewModel.class);

        final TextView skuText = binding.textView3;

        skuText.setText("");


        ProductDetailsViewModel skuViewModel = new ViewModelProvider(requireActivity()).get(ProductDetailsViewModel.class);

        // Observers are bound to the view lifecycle, so they stop when the view is destroyed,
        // matching the binding being cleared in onDestroyView.
        skuViewModel.getProductDetails().observe(getViewLifecycleOwner(), new Observer<List<ProductDetails>>() {
            @Override
            public void onChanged(@NonNull List<ProductDetails> skuDetailsList) {

                Logger.debug("HomeFragment", "in getSkuDetails onChanged: " + skuDetailsList);
                // textView2 is shown on every update and hidden only when a product id containing
                // "coffee" is found, so it stays visible for a list without one. If several ids
                // match, the last one's text remains.
                View view = binding.textView2;
                view.setVisibility(View.VISIBLE);

                for (ProductDetails skuDetails : skuDetailsList) {

                    Logger.debug("HomeFragment", "skuDetails: " + skuDetails);

                    // we only show information about the coffee
                    String sku = skuDetails.getProductId();
                    if (sku.contains("coffee")) {
                        // Embedded newlines are stripped so the text is exactly three lines:
                        // title, description, then the localized price label with the formatted
                        // one-time price.
                        String text = skuDetails.getTitle().replaceAll("\\n", "") + "\n"
                                + skuDetails.getDescription().replaceAll("\\n", "") + "\n"
                                + getString(R.string.price) + ": " + skuDetails.getOneTimePurchaseOfferDetails().getFormattedPrice();
                        Logger.debug("HomeFragment", "text: " + text);
                        skuText.setText(text);
                        view.setVisibility(View.GONE);
                    }
                }
            }
        });

        // observe coffee products status and show result to user
        purchaseViewModel.getCoffeeIAPAvailable().observe(getViewLifecycleOwner(),
                new Observer<Boolean>() {
                    @Override
                    public void onChanged(@Nullable Boolean coffeeIAPAvailable) {
                        Logger.debug("HomeFragment", "PurchaseViewModel getCoffeeIAPAvailable() onChanged(), value: " + coffeeIAPAvailable);
                        // layout3 depends on both flags, so it is recomputed whenever either one
                        // changes.
                        updateHotCoffeeVisibility();

                        // A pending purchase that finds the product unavailable is reported to the
                        // billing handler once and then forgotten.
                        if (!coffeeIAPAvailable) {
                            if (purchaseRequested) {
                                purchaseRequested = false;
                                billingHandler.onPurchaseUnavailable();
                            }
                        }
                    }
                });

        purchaseViewModel.getCoffeeHot().observe(getViewLifecycleOwner(),
                new Observer<Boolean>() {
                    @Override
                    public void onChanged(@Nullable Boolean coffeeHot) {
                        Logger.debug("HomeFragment", "PurchaseViewModel getCoffeeHot() onChanged(), value: " + coffeeHot);
                        updateHotCoffeeVisibility();
                    }
                });

        return root;
    }

    @Override
    public void onDestroy() {
        Logger.debug("HomeFragment", "HomeFragment onDestroy()");
        Logger.debug("HomeFragment", "Destroying helper.");
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Released with the view; later code reaching binding before a new onCreateView would see
        // null.
        binding = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Logger.warn("HomeFragment", "onOptionsItemSelected, item: " + item);

        // Any item other than help gets the default handling; help is consumed by returning true
        // even when the activity is gone and nothing navigates.
        if (item.getItemId() != R.id.action_help) {
            return super.onOptionsItemSelected(item);
        }

        if ((activityRef.get() != null)
                && !((Activity) activityRef.get()).isFinishing()) {
            Bundle bundle = new Bundle();
            // The help screen receives CAMERA_API set to 1 as its argument.
            bundle.putInt("CAMERA_API", 1);
            NavController navController = Navigation.findNavController((Activity) activityRef.get(),
                    R.id.nav_host_fragment);
            navController.navigate(R.id.action_nav_home_to_helpFragment, bundle);
        }

        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
        Logger.debug("jordan", "HomeFragment onPause()");
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.warn("HomeFragment", "onResume()");

        // Tells the host activity through the BillingCallback it registered with in onAttach.
        BillingCallback memberActivity = (BillingCallback) activity;
        if (memberActivity != null)
            memberActivity.onFragmentResumed(this);

        Logger.warn("HomeFragment", "morning mInterstitialAd: " + interstitialAd);
        // A loaded ad that fails the eligibility check is kept for a later resume; only a null ad
        // triggers a new load.
        if (interstitialAd != null) {
            if (isEligibleToShowInterstitialAd()) {
                showInterstitialAd(interstitialAd);
            }
        } else {
            loadInterstitialAd();
        }
    }

    /**
     * Returns true only when every gate passes, in this order: interstitialAllowed is set, none of
     * the four purchase indicators is set, at least 120000 ms have passed since the first launch,
     * the activity is alive, and at least 60000 ms have passed since DisplayTimer's last recorded
     * display. Example: first launch 180000 ms ago passes the first timing gate, then a last
     * display 45000 ms ago fails the second (45000 < 60000), while 70000 ms ago returns true.
     */
    private boolean isEligibleToShowInterstitialAd() {

        Logger.debug("HomeFragment", "in eligibleToShowInterstitialAd");

        Logger.debug("HomeFragment", "fatherPermission: " + interstitialAllowed);
        if (!interstitialAllowed) {
            Logger.warning("HomeFragment", "fatherPermission is false, not eligible");
            return false;
        }

        boolean hasDonation = purchaseViewModel.getDonation().getValue();
        // The donation IAP count counts as owned only when it is above zero.
        boolean hasCoffeeFree = (purchaseViewModel.getDonationIAP().getValue() > 0);
        boolean hasCoffeeIAP = purchaseViewModel.getCoffeeIAPAvailable().getValue();
        boolean hasHotCoffee = purchaseViewModel.getCoffeeHot().getValue();

        Logger.debug("HomeFragment", "hasDonation: " + hasDonation + ", hasDonationIAP: " + hasCoffeeFree + "" +
                ", hasCoffeeIAP: " + hasCoffeeIAP + ", hasHotCoffee: " + hasHotCoffee);

        if (hasDonation || hasCoffeeFree || hasCoffeeIAP || hasHotCoffee) {
            Logger.debug("HomeFragment", "user has some products, not eligible");
            Logger.debug("HomeFragment", "willShowInterstitialAd reason 4 false, not eligible");
            return false;
        } else {

            // at least two minutes since the first launch
            long timeFromFirstLaunch = new Date().getTime() - FirstLaunchKeeper.getFirstLaunchTime();
            if (timeFromFirstLaunch >= 120000L) {
                Logger.debug("HomeFragment", "499");

                Activity activity = (Activity) activityRef.get();
                if ((activity == null) || activity.isFinishing()) {
                    Logger.debug("HomeFragment", "503");
                    return false;
                }

                // at least one minute since the last ad display
                long timeSpentAfterLastDisplay = new Date().getTime() - DisplayTimer.getInstance(activity).getLastDisplayTime();

                if (timeSpentAfterLastDisplay >= 60000L) {
                    Logger.debug("HomeFragment", "willShowInterstitialAd reason 3");
                    return true;
                }
                Logger.debug("HomeFragment", "513, not eligible");
            } else {
                Logger.warning("HomeFragment", "due to getFirstLaunchTime, not eligible");
            }
        }

        Logger.debug("HomeFragment", "willShowInterstitialAd reason 4 false, not eligible");
        return false;
    }

    /**
     * Does nothing when the activity is gone or finishing. On failure it clears the ad and calls
     * itself again at once; on success it stores the ad, attaches the full-screen callbacks and
     * shows the ad only if the eligibility check passes.
     */
    private void loadInterstitialAd() {

        Activity activity = (Activity) activityRef.get();
        if (activity == null || activity.isFinishing()) {
            return;
        }

        AdRequest adRequest = new AdRequest.Builder().build();

        String adUnitId = activity.getString(R.string.real_interstitial_ad_unit_id);

        InterstitialAd.load(activity, adUnitId, adRequest,
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        Logger.debug("HomeFragment", loadAdError.toString());
                        interstitialAd = null;

                        loadInterstitialAd();
                    }

                    @Override
                    public void onAdLoaded(@NonNull InterstitialAd ad) {
                        interstitialAd = ad;
                        Logger.warn("HomeFragment", "mInterstitialAd is loaded");

                        // Attached before any show so that display, dismissal and failure reach
                        // the fields below.
                        setInterstitialCallbacks();

                        if (isEligibleToShowInterstitialAd()) {
                            showInterstitialAd(interstitialAd);
                        }
                    }
                });

    }

    private void setInterstitialCallbacks() {
        interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override
            public void onAdClicked() {
                // Called when a click is recorded for an ad.
                Logger.debug("HomeFragment", "Ad was clicked.");
            }

            @Override
            public void onAdDismissedFullScreenContent() {
                // Called when ad is dismissed.
                // Set the ad reference to null so you don't show the ad a second time.
                Logger.debug("HomeFragment", "Ad dismissed fullscreen content.");
                // With the reference cleared, the next onResume starts a new load.
                interstitialAd = null;
            }

            @Override
            public void onAdFailedToShowFullScreenContent(AdError adError) {
                // Called when ad fails to show.
                Logger.error("HomeFragment", "Ad failed to show fullscreen content.");
                // Same as dismissal: the next onResume loads a new ad.
                interstitialAd = null;
            }

            @Override
            public void onAdImpression() {
                // Called when an impression is recorded for an ad.
                Logger.debug("HomeFragment", "Ad recorded an impression.");
            }

            @Override
            public void onAdShowedFullScreenContent() {
                // Called when ad is shown.
                Logger.debug("HomeFragment", "Ad showed fullscreen content.");


                // Disable the permission to avoid a double display
                interstitialAllowed = false;
            }
        });
    }

    /**
     * Skips everything when the activity is gone or finishing, or the fragment is not added.
     * Otherwise it shows the ad and records the time in DisplayTimer, which sets the 60000 ms
     * spacing checked by isEligibleToShowInterstitialAd.
     */
    private void showInterstitialAd(InterstitialAd interstitialAd) {

        Activity activity = (Activity) activityRef.get();
        if (activity == null || activity.isFinishing() || !isAdded()) {
            return;
        }

        interstitialAd.show(activity);

        // the display time is recorded right after show()
        DisplayTimer.getInstance(activity).recordDisplay(activity);

        // Logs the time elapsed since the record just written, which should be close to zero.
        Logger.debug("HomeFragment", "timeFromLastDisplay just written: "
                + (new Date().getTime() - DisplayTimer.getInstance(activity).getLastDisplayTime()));
    }

    /**
     * layout3 is visible only when coffee IAP availability and coffee hot are both true; any other
     * combination hides it.
     */
    private void updateHotCoffeeVisibility() {
        boolean hasCoffee = purchaseViewModel.getCoffeeIAPAvailable().getValue();
        boolean hasHotCoffee = purchaseViewModel.getCoffeeHot().getValue();

        Logger.debug("HomeFragment", "hasHotCoffee: " + hasHotCoffee);

        if (hasCoffee && hasHotCoffee) {
            binding.layout3.setVisibility(View.VISIBLE);
        } else {
            binding.layout3.setVisibility(View.GONE);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Logger.warn("HomeFragment", "onViewCreated");

        rootView = view;

        TextView appVersionText = binding.textView5;
        appVersionText.setText("v14.1.0");

        binding.button1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Logger.warn("HomeFragment", "onClick(219)");

                if (purchaseViewModel.getCoffeeIAPAvailable().getValue()) {
                    Logger.warn("HomeFragment", "onClick(221)");
                    // Set before the request so the availability observer can report a later loss
                    // of the product.
                    purchaseRequested = true;
                    billingHandler.onPurchaseRequested();
                } else {
                    // No request is recorded here, so the observer has nothing pending to report
                    // later.
                    billingHandler.onPurchaseUnavailable();
                }
            }
        });

        Button button3 = binding.button3;
        // Both camera buttons share the motion_detection label with the API name appended, and
        // each calls the matching NavigationListener method.
        button3.setText(getString(R.string.motion_detection) + " (CameraX)");
        button3.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Logger.warn("HomeFragment", "onClick(2)");

                if (navigationListener != null) {
                    navigationListener.openCameraX();
                }
            }
        });

        final Button button4 = binding.button4;
        button4.setText(getString(R.string.motion_detection) + " (Camera1)");
        button4.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Logger.warn("HomeFragment", "in onClick()");

                if (navigationListener != null) {
                    navigationListener.openCamera1();
                }
            }
        });

        Button button2 = binding.button2;
        button2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Logger.warn("HomeFragment", "in onClick()");

                // Navigates from the activity's nav_host_fragment to the gallery destination
                // without arguments.
                NavController navController = Navigation.findNavController((Activity) activityRef.get(),
                        R.id.nav_host_fragment);
                navController.navigate(R.id.action_nav_home_to_nav_gallery);
            }
        });

    }

    /**
     * Enables the next interstitial display; the flag drops back to false once an ad has shown, so
     * this must be called again before any further display.
     */
    public void allowInterstitialAd(){
        interstitialAllowed = true;
    }
}
