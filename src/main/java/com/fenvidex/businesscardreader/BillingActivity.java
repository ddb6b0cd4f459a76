/*
 * Shows the store's products as a list and buys the clicked one through the Amazon in-app
 * purchasing service. onResume asks the service for the user, for past purchase updates and for
 * the products of the corporate or business price list. The answers arrive in purchasingListener,
 * which fills the list, hands receipts to AmazonIapManager and passes purchase results on to it.
 * AmazonIapManager's callback brings a result to onPurchaseResult. A successful purchase is
 * recorded with Billing there and reported to the server with the receipt id kept from the
 * purchase answer.
 */
package com.fenvidex.businesscardreader;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserDataResponse;
import com.fenvidex.businesscardreader.billing.Billing;
import com.fenvidex.businesscardreader.billing.amazon.AmazonIapManager;
import com.fenvidex.businesscardreader.billing.utils.SkuDetails;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Currency;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

/**
 * The buy-credits screen: Billing's products with the store's prices; a click buys one through
 * the Amazon store, and a completed purchase is recorded by Billing.Bought and reported to the
 * maker's server ("pup"), which adds the credits to the account.
 */
public class BillingActivity extends ZeroActivity {

    private static final String LOG_TAG = "BillingActivity";

    private AmazonIapManager amazonIapManager;
    /**
     * Kept in step with the adapter: both are cleared and filled in the same loop, so a list
     * position indexes the product it shows.
     */
    private final List<SkuDetails> products = new ArrayList<>();
    private ArrayAdapter<String> adapter;
    /**
     * The user's marketplace country, from the user data answer; it picks the currency of the
     * prices, so a product answer that comes before it is priced in the currency of US.
     */
    private String marketplace = "US";
    private boolean isAmazonGetUser;
    private boolean isAmazonProductData;
    private boolean isAmazonUpdatesResponse;
    /**
     * The receipt id of the last successful purchase, sent as the order in reportPurchase; empty
     * until a purchase succeeds on this screen.
     */
    private String lastReceiptId = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ListView list = new ListView(this);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Clicks do nothing until both flags say the user and the product answers are in.
                if (isAmazonGetUser && isAmazonProductData) {
                    PurchasingService.purchase(products.get(position).getSku());
                }
            }
        });
        setContentView(list);

        amazonIapManager = new AmazonIapManager(this, new AmazonIapManager.AmazonIapManagerCallbackListener() {
            @Override
            public void callback(AmazonIapManager.PurchaseResult purchaseResult, String sku) {
                onPurchaseResult(purchaseResult, sku);
            }
        });
        PurchasingService.registerListener(this, purchasingListener);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The same rule as in onProductDataResponse, so the shown products come from the set asked
        // for here.
        String[] skus = Crm.isBillingCorpPricePage(this) ? Billing.skusCorp : Billing.skusBiz;
        PurchasingService.getUserData();
        PurchasingService.getPurchaseUpdates(false);
        PurchasingService.getProductData(new HashSet<>(Arrays.asList(skus)));
    }

    public void setIsAmazonUpdatesResponse(boolean isUpdatesResponse) {
        isAmazonUpdatesResponse = isUpdatesResponse;
    }

    public void setIsAmazonProductData(boolean isProductData) {
        isAmazonProductData = isProductData;
    }

    public void setIsAmazonGetUser(boolean isGetUser) {
        isAmazonGetUser = isGetUser;
    }

    private void onPurchaseResult(AmazonIapManager.PurchaseResult result, String sku) {
        Log.d(LOG_TAG, "onPurchaseResult " + result + " " + sku);
        if (result == AmazonIapManager.PurchaseResult.SUCCESSFUL) {
            for (SkuDetails details : products) {
                // Matching ignores case; when the sku is not in the list, Billing.skuDetails keeps
                // its previous value.
                if (details.getSku().equalsIgnoreCase(sku)) Billing.skuDetails = details;
            }
            // The server hears of the purchase only when Billing.Bought returns true; the success
            // toast shows in either case.
            if (Billing.getBillingPtr().Bought(sku)) reportPurchase(sku);
            Toast.makeText(this, getString(R.string.billing_purchase_done), Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(this, getString(R.string.billing_purchase_failed) + " (" + result + ")", Toast.LENGTH_LONG).show();
        }
    }

    /** Tells the maker's server of the purchase (request "pup"). */
    private void reportPurchase(String sku) {
        HashMap<String, String> params = new HashMap<>();
        params.put("code", "pup");
        params.put("timeout", "5");
        // Example: a corporate user sends four lines, email=, key= with the corporate key, sku=
        // and order= with lastReceiptId; any other user sends key=universal_key.
        params.put("param", String.format("email=%s\nkey=%s\nsku=%s\norder=%s\n", GoogleHelper.getEmailAccount(),
                Crm.isCorporateUser(this) ? Crm.getCorporateKey(this) : "universal_key", sku, lastReceiptId));
        new OCRServerManager(this, params, null, null).startSocketRequest();
    }

    private final PurchasingListener purchasingListener = new PurchasingListener() {
        @Override
        public void onUserDataResponse(UserDataResponse response) {
            // A failed answer clears the user in AmazonIapManager, and marketplace then keeps its
            // former value.
            boolean ok = response.getRequestStatus() == UserDataResponse.RequestStatus.SUCCESSFUL;
            if (ok) {
                marketplace = response.getUserData().getMarketplace();
                amazonIapManager.setAmazonUserId(response.getUserData().getUserId(), marketplace);
            } else {
                amazonIapManager.setAmazonUserId(null, null);
            }
            amazonIapManager.refreshUpdateUser(ok);
        }

        @Override
        public void onProductDataResponse(ProductDataResponse response) {
            boolean ok = response.getRequestStatus() == ProductDataResponse.RequestStatus.SUCCESSFUL;
            // Cleared before the status check, so a failed answer leaves the list empty.
            products.clear();
            adapter.clear();
            if (ok) {
                String[] skus = Crm.isBillingCorpPricePage(BillingActivity.this) ? Billing.skusCorp : Billing.skusBiz;
                // Walks the price list in its own order, so the list follows Billing's sku order
                // and skips skus the store did not return.
                for (String sku : skus) {
                    Product p = response.getProductData().get(sku);
                    if (p == null) continue;
                    // Micros from the shown price: "$1.99" keeps "1.99", and moving the point six
                    // places gives 1990000.
                    long micros = new BigDecimal(p.getPrice().replaceAll("[^0-9.]", "")).movePointRight(6).longValue();
                    String currency = Currency.getInstance(new Locale("", marketplace)).getCurrencyCode();
                    products.add(new SkuDetails(sku, p.getTitle(), p.getPrice(), micros, currency));
                    adapter.add(p.getTitle() + "  " + p.getPrice());
                }
            }
            amazonIapManager.refreshProductData(ok);
        }

        @Override
        public void onPurchaseResponse(PurchaseResponse response) {
            Receipt receipt = response.getReceipt();
            switch (response.getRequestStatus()) {
                case SUCCESSFUL:
                    // Kept before the result is passed on, so that reportPurchase can send this
                    // receipt's id as the order.
                    lastReceiptId = receipt.getReceiptId();
                    amazonIapManager.handleReceipt(receipt, response.getUserData());
                    amazonIapManager.purchaseResult(AmazonIapManager.PurchaseResult.SUCCESSFUL, receipt.getSku());
                    break;
                case ALREADY_PURCHASED:
                    // Results other than success carry no sku.
                    amazonIapManager.purchaseResult(AmazonIapManager.PurchaseResult.ALREADY_PURCHASED, null);
                    break;
                case INVALID_SKU:
                    amazonIapManager.purchaseResult(AmazonIapManager.PurchaseResult.INVALID_SKU, null);
                    break;
                case NOT_SUPPORTED:
                    amazonIapManager.purchaseResult(AmazonIapManager.PurchaseResult.NOT_SUPPORTED, null);
                    break;
                default:
                    amazonIapManager.purchaseResult(AmazonIapManager.PurchaseResult.FAILED, null);
            }
        }

        @Override
        public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response) {
            boolean ok = response.getRequestStatus() == PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL;
            if (ok) {
                // Each receipt of the answer goes to AmazonIapManager; a failed answer reaches it
                // only through refreshUpdatesResponse.
                for (Receipt receipt : response.getReceipts()) {
                    amazonIapManager.handleReceipt(receipt, response.getUserData());
                }
            }
            amazonIapManager.refreshUpdatesResponse(ok);
        }
    };
}
