package com.fenvidex.businesscardreader.billing.amazon;

import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserData;
import com.fenvidex.businesscardreader.BillingActivity;
import com.fenvidex.businesscardreader.Log;

/**
 * Manage Amazon in-app purchases.
 */
public class AmazonIapManager {
    private static final String TAG = "AmazonIAPManager";
    private final BillingActivity activity;
    private UserIapData userIapData;
    private AmazonIapManagerCallbackListener amazonIapManagerCallbackListener;
    public enum PurchaseResult {
        SUCCESSFUL, ALREADY_PURCHASED, INVALID_SKU, FAILED, NOT_SUPPORTED, LEFT_EVENT
    }

    /**
     * AmazonIapManager constructor.
     */
    public AmazonIapManager(final BillingActivity activity,AmazonIapManagerCallbackListener amazonIapManagerCallbackListener ) {
        this.activity = activity;
        this.amazonIapManagerCallbackListener = amazonIapManagerCallbackListener;
    }

    /**
     * Sets user Id.
     *
     * @param amazonUserId amazon user id
     * @param amazonMarketplace current marketplace
     */
    public void setAmazonUserId(final String amazonUserId, final String amazonMarketplace) {
        Log.d(TAG,"setAmazonUserId");
        if (amazonUserId == null) {
            if (userIapData != null) {
                userIapData = null;
            }
        } else if ((userIapData == null) || !amazonUserId.equals(userIapData.getAmazonUserId())) {
            userIapData = new UserIapData(amazonUserId, amazonMarketplace);
        }
    }

    /*
     * Handle subscription purchases.
     *
     * @param receipt receipt for the purchase
     * @param userData userData for the purchase
     */
    public void handleSubscriptionPurchase(final Receipt receipt, final UserData userData) {
        Log.d(TAG,"handleSubscriptionPurchase");
        try {
            if (receipt.isCanceled()) {
                // Revoke subscription if subscription is canceled.
                revokeSubscription(receipt, userData.getUserId());
            } else {
                // Grant entitlement for subscription
                grantSubscriptionPurchase(receipt, userData);
            }
        }catch (Throwable th){
            Log.e(TAG,"handleSubscriptionPurchase E: " + th.getMessage(),3);
            amazonIapManagerCallbackListener.callback(PurchaseResult.LEFT_EVENT,"Purchase cannot be completed, please retry");
        }

    }

    void revokeConsumablePurchase(final Receipt receipt, final UserData userData) {
    }

    /**
     * Grant subscriptionPurchase.
     *
     * @param receipt   receipt to be granted
     * @param userData userdata
     */
    private void grantSubscriptionPurchase(final Receipt receipt, final UserData userData) {
        Log.d(TAG,"grantSubscriptionPurchase");
        try {
            PurchasingService.notifyFulfillment(receipt.getReceiptId(), FulfillmentResult.FULFILLED);
        }  catch (Throwable e) {
            Log.e(TAG,"Failed to grant entitlement purchase, with error " + e.getMessage());
            amazonIapManagerCallbackListener.callback(PurchaseResult.LEFT_EVENT,"Failed to grant entitlement purchase, with error " + e.getMessage());
        }
    }

    public void handleConsumablePurchase(final Receipt receipt, final UserData userData) {
    }

    public void handleReceipt(final Receipt receipt, final UserData userData) {
        switch (receipt.getProductType()) {
            case CONSUMABLE:
                break;
            case ENTITLED:
                break;
            case SUBSCRIPTION:
                break;
        }
    }

    private void revokeSubscription(final Receipt receipt, final String userId) {
        receipt.getReceiptId();
    }

    /**
     * purchase Result.
     * * Amazon purchase result callback
     *
     * @param purchaseResult of a purchase
     */
    public void purchaseResult(final PurchaseResult purchaseResult, final String sku) {
        Log.d(TAG,"purchaseResult " + purchaseResult);
        amazonIapManagerCallbackListener.callback(purchaseResult,sku);
    }

    /**
     * Gets user IAP data.
     *
     * @return User IAP data.
     */
    public UserIapData getUserIapData() {
        Log.d(TAG,"getUserIapData");
        return userIapData;
    }

    /**
     * refresh UpdatesResponse.
     *
     * @param isUpdatesResponse whether the updates response was received
     */
    public void refreshUpdatesResponse(final boolean isUpdatesResponse) {
        activity.setIsAmazonUpdatesResponse(isUpdatesResponse);
    }

    /**
     * refresh ProductData.
     *
     * @param isProductData whether the product data was received
     */
    public void refreshProductData(final boolean isProductData) {
        activity.setIsAmazonProductData(isProductData);
    }

    /**
     * refresh UpdateUser.
     *
     * @param isGetUser whether the user data was received
     */
    public void refreshUpdateUser(final boolean isGetUser) {
        activity.setIsAmazonGetUser(isGetUser);
    }
    public interface AmazonIapManagerCallbackListener{
        void callback(PurchaseResult purchaseResult, String sku);
    }
}
