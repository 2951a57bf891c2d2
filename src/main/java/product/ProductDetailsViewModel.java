/*
 * Keeps two lists of store product details as LiveData, so observers get the latest list. In-app
 * products are read through a read-only getter and set through setProductDetails. Subscriptions
 * are read through a getter that returns the mutable holder itself, so callers set that list
 * directly.
 */
package product;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.android.billingclient.api.ProductDetails;

import java.util.List;

/**
 * The store's details of the in-app products and of the subscriptions, as billing reports them.
 */
public class ProductDetailsViewModel extends ViewModel {
    private final MutableLiveData<List<ProductDetails>> productDetails = new MutableLiveData<>();
    private final MutableLiveData<List<ProductDetails>> subsProductDetails = new MutableLiveData<>();

    public LiveData<List<ProductDetails>> getProductDetails() {
        return productDetails;
    }

    public void setProductDetails(List<ProductDetails> list) {
        // LiveData.setValue must be called on the main thread; from any other thread it throws.
        productDetails.setValue(list);
    }

    public MutableLiveData<List<ProductDetails>> getSubsProductDetails() {
        return subsProductDetails;
    }
}
