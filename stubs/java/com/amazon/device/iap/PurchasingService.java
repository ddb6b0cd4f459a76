/*
 * Stand-in for the Amazon Appstore SDK's PurchasingService (the store and its billing can't be
 * had). It answers on the main thread: the user is a local one, the products and prices come
 * from the app's catalogue asset amazon.sdktester.json (the Appstore tester's format), and it
 * answers unpaid: a purchase fails and there are no receipts to restore.
 */
package com.amazon.device.iap;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;

import org.json.JSONObject;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;

public final class PurchasingService {
    public static final String CATALOGUE = "amazon.sdktester.json";
    private static Context context;
    private static PurchasingListener listener;
    private static final UserData USER = new UserData("standin-user", "US");

    public static void registerListener(Context ctx, PurchasingListener purchasingListener) {
        context = ctx.getApplicationContext();
        listener = purchasingListener;
    }

    /** The registered listener. */
    public static PurchasingListener getListener() {
        return listener;
    }

    public static RequestId getUserData() {
        final RequestId id = new RequestId();
        post(new Runnable() {
            public void run() {
                listener.onUserDataResponse(new UserDataResponse(id, UserDataResponse.RequestStatus.SUCCESSFUL, USER));
            }
        });
        return id;
    }

    public static RequestId getProductData(final Set<String> skus) {
        final RequestId id = new RequestId();
        post(new Runnable() {
            public void run() {
                Map<String, Product> products = new HashMap<>();
                Set<String> unavailable = new HashSet<>();
                JSONObject catalogue = readCatalogue();
                for (String sku : skus) {
                    JSONObject item = catalogue == null ? null : catalogue.optJSONObject(sku);
                    if (item == null) {
                        unavailable.add(sku);
                    } else {
                        // Prices are the catalogue number formatted as US dollars, so 0.99 gives
                        // $0.99 whatever the user's marketplace; the Appstore SDK gives the
                        // store's localized price instead.
                        products.put(sku, new Product(sku, item.optString("title"),
                                String.format(java.util.Locale.US, "$%.2f", item.optDouble("price"))));
                    }
                }
                ProductDataResponse.RequestStatus status = catalogue == null ? ProductDataResponse.RequestStatus.FAILED
                        : ProductDataResponse.RequestStatus.SUCCESSFUL;
                listener.onProductDataResponse(new ProductDataResponse(id, status, products, unavailable));
            }
        });
        return id;
    }

    /** No purchase completes here: the answer is always FAILED. */
    public static RequestId purchase(String sku) {
        final RequestId id = new RequestId();
        post(new Runnable() {
            public void run() {
                listener.onPurchaseResponse(new PurchaseResponse(id, PurchaseResponse.RequestStatus.FAILED, USER, null));
            }
        });
        return id;
    }

    public static RequestId getPurchaseUpdates(boolean reset) {
        final RequestId id = new RequestId();
        post(new Runnable() {
            public void run() {
                listener.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse(id,
                        PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL, USER, new ArrayList<Receipt>(), false));
            }
        });
        return id;
    }

    public static void notifyFulfillment(String receiptId, FulfillmentResult result) {
        // This stub only logs; the Appstore SDK reports the fulfillment to the Appstore.
        android.util.Log.d("PurchasingService", "notifyFulfillment " + receiptId + " " + result);
    }

    private static void post(Runnable r) {
        if (listener != null) new Handler(Looper.getMainLooper()).post(r);
    }

    private static JSONObject readCatalogue() {
        try (InputStream in = context.getAssets().open(CATALOGUE); Scanner s = new Scanner(in, "UTF-8")) {
            return new JSONObject(s.useDelimiter("\\A").next());
        } catch (Exception e) {
            android.util.Log.e("PurchasingService", "catalogue: " + e.getMessage());
            return null;
        }
    }
}
