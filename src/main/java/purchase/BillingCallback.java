package purchase;

import androidx.fragment.app.Fragment;

import com.android.billingclient.api.ProductDetails;

import java.util.List;

/**
 * Implemented by the activity that owns billing: fragments report themselves to it, and the billing
 * wrapper hands it the product details.
 */
public interface BillingCallback {
    void registerListener(Fragment fragment);

    void onFragmentAttached(Fragment fragment);

    void onFragmentResumed(Fragment fragment);

    void onProductDetailsAvailable(List<ProductDetails> productDetailsList);

    void onSubsProductDetailsAvailable(List<ProductDetails> productDetailsList);
}
