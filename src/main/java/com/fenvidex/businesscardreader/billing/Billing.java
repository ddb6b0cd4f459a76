/*
 * Tracks a recognition-credit balance (total and used) and reconciles it with a remote Cognito
 * dataset, folding in changes kept locally until a sync succeeds: purchases, per-account
 * recognition increments and in-memory adjustments. A sync starts with sync(), which runs
 * doSync("1S") through GoogleHelper with SyncCallBack. The phase-1 onSuccess reads the remote
 * counts, builds a flag string of pending changes, applies it, and relaunches as phase "2" with
 * the same flags; phase 2 clears the local stores those flags name, then stores the counts and
 * reports through viewResult. Bought records purchases and queues a log file that
 * anazonTransferPurchaseFile uploads. The static context, totalCount and usedCount are shared by
 * all methods, so the constructor must run before any static accessor.
 */
package com.fenvidex.businesscardreader.billing;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.widget.Toast;

import com.amazonaws.mobileconnectors.cognito.CognitoSyncManager;
import com.amazonaws.mobileconnectors.cognito.Dataset;
import com.amazonaws.mobileconnectors.cognito.Record;
import com.amazonaws.mobileconnectors.cognito.SyncConflict;
import com.amazonaws.mobileconnectors.cognito.exceptions.DataStorageException;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.appcoins.billing.AppcoinsBilling;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.PurchaseEvent;
import com.fenvidex.businesscardreader.AmazonUtil;
import com.fenvidex.businesscardreader.BaseBusinessCardReaderApplication;
import com.fenvidex.businesscardreader.BillingActivity;
import com.fenvidex.businesscardreader.Constants;
import com.fenvidex.businesscardreader.Crm;
import com.fenvidex.businesscardreader.CrmData;
import com.fenvidex.businesscardreader.GlobalVariables;
import com.fenvidex.businesscardreader.GoogleHelper;
import com.fenvidex.businesscardreader.Log;
import com.fenvidex.businesscardreader.R;
import com.fenvidex.businesscardreader.Utils;
import com.fenvidex.businesscardreader.ZeroActivity;
import com.fenvidex.businesscardreader.billing.utils.SkuDetails;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Currency;
import java.util.List;
import java.util.Locale;


@SuppressWarnings("deprecation")
public class Billing {
    private static final String LOG_TAG = "Billing";

    /**
     * Product ids for the regular plans, matched by index with skusValues; the constructor swaps
     * in skusMultiMode when CRM multi-mode is on.
     */
    public static String[] skusBiz = {"100bizcards.10usd", "200bizcards.18usd", "500bizcards.35usd", "1000bizcards.99usd", "5bizcards.test"};
    public static String[] skusMultiMode = {"100bizcards", "200bizcards", "500bizcards", "1000bizcards", "5bizcards.test"};
    /**
     * Credits granted per plan, e.g. a match on index 2 ("500bizcards...") adds 500.
     */
    public static final int[] skusValues = {100, 200, 500, 1000, 5};
    /**
     * Loop bound used by Bought; it must not exceed the length of skusBiz or skusValues.
     */
    public static final int skuCount = 5;
    /**
     * Price details used by Bought for the analytics event; when null the event is logged without
     * price or currency.
     */
    public static SkuDetails skuDetails = null;

    /**
     * Corporate plans, matched by index with skusCorpValues and looped up to skuCorpCount.
     */
    public static String[] skusCorp = {"1000corpcards", "2500corpcards", "5000corpcards", "8000corpcards"};
    public static final int[] skusCorpValues = {1000, 2500, 5000, 8000};
    public static final int skuCorpCount = 4;

    /**
     * Whether the user chose "ask later" on the rating dialog; loaded by Load and persisted by
     * Save under "rateLater".
     */
    boolean rateLatter = false;
    AppcoinsBilling mService;

    /**
     * -1 until a sync stores real values; getTotalCount, getUsedCount and isCanRecognize treat a
     * negative value as not yet known.
     */
    private static int totalCount = -1;
    private static int usedCount = -1;

    /**
     * Holds the first Billing built; later instances do not replace it.
     */
    private static Billing billingPtr = null;
    private static Context context = null;

    /**
     * Credits added in memory by the "add one" dialog button; added to the total by getTotalCount
     * and sent as the "C" flag on the next sync. It is held only in this instance, not in
     * preferences.
     */
    private int countChangeDifference;

    private UploadAmazonListener uploadAmazonListener;

    /**
     * Stores the used count and, for billing type "1", also persists it so
     * getLastUsedCountForBilling_1 can return it later; a failure, such as context still being
     * null, is ignored.
     */
    public static void setUsedCount(int usedCount) {
        Billing.usedCount = usedCount;
        if ("1".equalsIgnoreCase(CrmData.getBillingType())) {
            try {
                Crm.savePrefsByKey(context, "pref_lst_us", usedCount);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Same as setUsedCount but for the total, persisted under "pref_lst_tt".
     */
    public static void setTotalCount(int totalCount) {
        Billing.totalCount = totalCount;
        if ("1".equalsIgnoreCase(CrmData.getBillingType())) {
            try {
                Crm.savePrefsByKey(context, "pref_lst_tt", totalCount);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Stores the context statically, makes sure the GoogleHelper singleton exists and uses this
     * context, and registers this object as the shared instance if none exists yet.
     */
    public Billing(Context context) {
        Billing.context = context;

        Log.d(LOG_TAG, "Init", 3);
        // A new GoogleHelper is expected to register itself as the singleton, which is what the
        // debug line checks.
        if (GoogleHelper.getInstance() == null) {
            new GoogleHelper(context);
            Log.d(LOG_TAG, "googleHelper is null = " + (GoogleHelper.getInstance() == null), 3);
        } else {
            GoogleHelper.getInstance().setContext(context);
        }

        if (null == billingPtr) {
            billingPtr = this;
        } else {
            Log.e(LOG_TAG, "billingPtr() - billingPtr != null", 1);
        }


        // Routes results reported by GoogleHelper into viewResult, the same path a finished sync
        // uses.
        ghCallbackListener = new GoogleHelper.GoogleHelperCallbackListener() {
            @Override
            public void callback(String res, GoogleHelper.statusOperation status) {
                viewResult(res, status);
            }
        };

        // Multi-mode copies the five multi-mode ids into a fresh array, so Bought matches those
        // ids against the same skusValues amounts.
        if (CrmData.isMultiMode()) {
            skusBiz = null;
            skusBiz = new String[5];
            System.arraycopy(skusMultiMode, 0, skusBiz, 0, 5);
        }

        Load();
    }

    public void setCountChangeDifference(int countChangeDifference) {
        this.countChangeDifference = countChangeDifference;
    }

    public static Billing getBillingPtr() {
        return billingPtr;
    }

    /**
     * Puts both counts back to the unknown state, so getTotalCount returns -1 and isCanRecognize
     * allows recognition until the next sync.
     */
    public static void countsToMinusOne() {
        usedCount = -1;
        totalCount = -1;
    }

    public static Context getContext() {
        return context;
    }

    /**
     * Records a purchase of buy credits as a pending local value keyed by the account email, plus
     * a log line for upload. Nothing is written unless buy is nonzero and the account email is
     * initialised.
     */
    private void saveBoughtToShPref(int buy) {
        Log.d(LOG_TAG, "saveBoughtToShPref = " + buy, 1);
        boolean isCorp = Crm.isBillingCorpPricePage(context);

        int origBuy = 0;

        if (0 != buy && GoogleHelper.isEmailInitial() && null != GoogleHelper.getInstance()) {
            // Regular purchases add to any pending amount not yet synced, e.g. 100 pending plus a
            // new 200 stores 300; a corp purchase replaces the pending corp amount.
            if (!isCorp) {
                origBuy = getBuyCount();
            }

            String encBuy = Utils.getEncrStrBought(origBuy + buy);
            String crFile;
            String body = "";

            try {
                Calendar cal = Calendar.getInstance();
                SimpleDateFormat sdf = new SimpleDateFormat("yy.MM.dd HH:mm:ss", Locale.US);
                // Log line is "<yy.MM.dd HH:mm:ss> <buy> (152) <identity id>", appended to any
                // lines still waiting for upload.
                String line = String.format("%s %d (%s) %s",
                        sdf.format(cal.getTime()),
                        buy, "152",
                        AmazonUtil.getIdentityId(context));
                body = context.getSharedPreferences("Prefs", Context.MODE_PRIVATE).getString("purchase_file_data", "") + String.format("%s\n", line);

                crFile = String.format("%d_%s%s_%s.txt",
                        cal.getTimeInMillis(),
                        ((isCorp) ? "corp_" : ""),
                        Crm.getTypeCrmFromSet(context),
                        GoogleHelper.getInstance().getEmailAccount().toLowerCase().replaceAll("\\W", "_"));
            } catch (Exception e) {
                // An empty name makes anazonTransferPurchaseFile clear the queued data instead of
                // uploading it.
                crFile = "";
                Log.e(LOG_TAG, "saveBoughtToShPref error crFilePurchase", 1);
            }

            SharedPreferences.Editor saveValues = context.getSharedPreferences("Prefs", Context.MODE_PRIVATE).edit();
            saveValues.putString("purchase_file_data", body);
            saveValues.putString("purchase_file_name", crFile);

            // The corp "done" flag is reset to 0 here; the phase-1 sync includes a pending corp
            // amount only when this flag reads 1.
            if (isCorp) {
                saveValues.putString("recognizeCorpBuyCount" + GoogleHelper.getInstance().getEmailAccount().toLowerCase(), encBuy);
                saveValues.putInt("recognizeCorpBuyDone" + GoogleHelper.getInstance().getEmailAccount().toLowerCase(), 0);
            } else {
                saveValues.putString("recognizeBuyCount" + GoogleHelper.getInstance().getEmailAccount().toLowerCase(), encBuy);
            }
            saveValues.commit();
        } else {
            Log.e(LOG_TAG, String.format("saveBoughtToShPref %d %s",
                    buy, GoogleHelper.isEmailInitial()), 1);
        }
    }

    /**
     * Returns the total last persisted by setTotalCount for billing type "1", or -1 for other
     * types, when nothing is stored, or when reading fails.
     */
    public static int getLastTotalCountForBilling_1() {
        if ("1".equalsIgnoreCase(CrmData.getBillingType())) {
            try {
                return context.getSharedPreferences("Prefs", Context.MODE_PRIVATE).getInt("pref_lst_tt", -1);
            } catch (Exception e) {
            }
        }
        return -1;
    }

    /**
     * Counterpart of getLastTotalCountForBilling_1 for the used count.
     */
    public static int getLastUsedCountForBilling_1() {
        if ("1".equalsIgnoreCase(CrmData.getBillingType())) {
            try {
                return context.getSharedPreferences("Prefs", Context.MODE_PRIVATE).getInt("pref_lst_us", -1);
            } catch (Exception e) {
            }
        }
        return -1;
    }

    /**
     * Handles a completed purchase of sku: finds it in the active plan table, stores its credit
     * amount as pending, and logs an analytics purchase event. Returns false, and stores nothing,
     * when the sku is not in the table.
     */
    public boolean Bought(String sku) {
        Log.i(LOG_TAG, "Bought = " + sku, 1);

        boolean res = false;
        String[] curSkus;
        int[] curSkusValues;
        int skuCnt;

        // The corp price page decides which table is searched; the regular table also enables the
        // "canshowdlgltcr" preference.
        if (Crm.isBillingCorpPricePage(context)) {
            curSkus = skusCorp;
            curSkusValues = skusCorpValues;
            skuCnt = skuCorpCount;
        } else {
            curSkus = skusBiz;
            curSkusValues = skusValues;
            skuCnt = skuCount;
            Crm.savePrefsByKey(context, "canshowdlgltcr", true);
        }

        for (int i = 0; i < skuCnt; i++) {
            // Matching ignores case; only the first match is used because of the break below.
            if (sku.equalsIgnoreCase(curSkus[i])) {
                res = true;
                saveBoughtToShPref(curSkusValues[i]);
                if (null != skuDetails) {
                    try {
                        Log.d(LOG_TAG, String.format("(skuDetails  %s", skuDetails.toString()), 1);
                        // The price comes in micros, e.g. 10990000 moved six places left gives
                        // 10.990000.
                        BigDecimal bigDecimalValuePriceUse = BigDecimal.valueOf(skuDetails.getPriceAmountMicros()).movePointLeft(6);
                        Answers.getInstance().logPurchase(new PurchaseEvent()
                                .putItemPrice(bigDecimalValuePriceUse)
                                .putCurrency(Currency.getInstance(skuDetails.getPriceCurrencyCode()))
                                .putItemId(curSkus[i])
                                .putSuccess(true));
                    } catch (Exception e) {
                        Log.e(LOG_TAG, String.format("Bought Answers (%s) error = %s", skuDetails.toString(), e.getMessage()));
                    }
                } else {
                    Answers.getInstance().logPurchase(new PurchaseEvent()
                            .putItemId(curSkus[i])
                            .putSuccess(true));
                }
                break;
            }
        }

        return res;
    }

    /**
     * Writes the queued purchase log to a local file and starts its upload. Preferences are
     * cleared only when the upload completes, so after a failed upload the next phase-1 sync calls
     * this again.
     */
    public void anazonTransferPurchaseFile() {
        Log.d(LOG_TAG, "anazonTransferPurchaseFile", 1);

        String shortFileName = context.getSharedPreferences("Prefs", Context.MODE_PRIVATE).getString("purchase_file_name", ""),
                purchBody = context.getSharedPreferences("Prefs", Context.MODE_PRIVATE).getString("purchase_file_data", "");

        // Both the file name and the body must be present; if either is missing the queue is
        // cleared in the else branch.
        if (!TextUtils.isEmpty(shortFileName) && !TextUtils.isEmpty(purchBody)) {
            String fileCr = Utils.createDirectoriesIfNeeded() + "/" + shortFileName;
            File mFile;

            try {
                // Any existing file with this name is deleted and recreated, so the file holds
                // exactly the queued body.
                mFile = new File(fileCr);
                if (mFile.exists()) {
                    mFile.delete();
                }
                mFile.createNewFile();
                FileWriter mFileWriter = new FileWriter(mFile, true);
                mFileWriter.write(purchBody);
                mFileWriter.flush();
                mFileWriter.close();

            } catch (IOException e) {
                Log.e(LOG_TAG, "anazonTransferPurchaseFile error cr file " + e.getMessage());
                return;
            }
            // Transfer request is "<purchase sub dir> <absolute path>", separated by a space.
            String text = String.format("%s %s", Constants.BUCKET_SUB_DIR_PURCHASE, mFile.getAbsolutePath());

            try {
                Log.d(LOG_TAG, "file transfer = " + text, 1);
                if (null == uploadAmazonListener) {
                    uploadAmazonListener = new UploadAmazonListener();
                }
                // One listener is reused for every upload; its COMPLETED handler deletes the file
                // and clears the queue.
                GoogleHelper.getInstance().doTransfer(text, uploadAmazonListener, null);
                Log.sendLogsToAmazon(BaseBusinessCardReaderApplication.getAppContext(), "p");
                Log.d(LOG_TAG, "startAmazonTransfer beg succ!", 1);
            } catch (Exception e) {
                Log.e(LOG_TAG, "startAmazonTransfer error " + e.getMessage());
            }
        } else {
            Log.e(LOG_TAG, "anazonTransferPurchaseFile shortFileName = " + shortFileName, 1);
            Log.e(LOG_TAG, "anazonTransferPurchaseFile purchaseData = " + purchBody, 1);
            clearShPrefPurchaseFile();
        }
    }

    /**
     * For billing type "1" returns the stored used count as is; otherwise adds recognitions
     * counted locally since the last sync, e.g. 20 synced plus 3 local gives 23. A negative stored
     * count gives -1.
     */
    public long getUsedCount() {
        long res;
        if ("1".equalsIgnoreCase(CrmData.getBillingType())) {
            res = usedCount;
        } else {
            if (usedCount < 0) {
                res = -1;
            } else {
                res = usedCount + getIncRcgnFromShPref();
            }
        }
        return res;
    }

    /**
     * For billing type "1" adds extra credits granted by the dialog; otherwise adds pending
     * purchases and manual adjustments, e.g. 100 synced plus 200 bought plus 1 added gives 301. An
     * unsynced total of -1 is returned unchanged.
     */
    public long getTotalCount() {
        long res;
        if ("1".equalsIgnoreCase(CrmData.getBillingType())) {
            res = totalCount + extrCredit;
        } else {
            if (totalCount == -1) {
                res = totalCount;
            } else {
                res = totalCount + getBuyCount() + getChangeCount();
            }
        }
        return res;
    }

    /**
     * Temporary credits from the dialog for billing type "1"; set to used minus total plus 1, and
     * reset to 0 once recognition is allowed again.
     */
    private static int extrCredit = 0;

    /**
     * Receives the outcome of a sync started with sync(); needResync is not called in this class.
     */
    public interface GetResultSyncListener {
        void isSyncSucc(boolean isSucc);
        void needResync();
    }

    /**
     * Consecutive sync failures, shared by all instances; cleared only by a successful sync.
     */
    private static int failedSyncAtempt = 0;
    /**
     * The op string of the sync in flight; retries, conflict handling and merges rerun it, and
     * onSuccess reads its first character as the phase.
     */
    private String lastSyncOp = "";
    /**
     * Set when remote counts are missing or unreadable, forcing a phase-2 write even when nothing
     * else is pending.
     */
    private boolean isNeedChangeCount = false;
    private Dataset.SyncCallback syncCallback;
    private Dataset ourDataset;
    private GoogleHelper.GoogleHelperCallbackListener ghCallbackListener = null;
    private GetResultSyncListener getResultSyncListener = null;
    /**
     * Must be an Activity: every sync callback casts it to post work to the UI thread.
     */
    private Context ctx = null;
    /**
     * True from doSync until viewResult, so overlapping sync() calls are refused.
     */
    private boolean inProcceed = false;


    /**
     * Starts a read-phase sync and returns true, or returns false without doing anything when one
     * is already running. The listener is told the result through viewResult.
     */
    public boolean sync(Context context, GetResultSyncListener getResultSyncListener) {
        if (inProcceed) {
            return false;
        }
        this.ctx = context;
        this.getResultSyncListener = getResultSyncListener;
        String sequenceOperation = "1S";
        doSync(sequenceOperation);
        return true;
    }

    /**
     * Runs one sync pass through GoogleHelper with op as the phase and flags; the callback object
     * is built once and reused across passes.
     */
    public void doSync(String sequenceOperation) {
        Log.i(LOG_TAG, "doSync op = " + sequenceOperation);

        inProcceed = true;
        lastSyncOp = sequenceOperation;
        if (null == syncCallback) {
            syncCallback = new SyncCallBack();
        }

        GoogleHelper.getInstance().doSync(sequenceOperation, syncCallback, ghCallbackListener);
    }

    /**
     * Decides whether another recognition may run, showing a purchase dialog when credits are used
     * up. It returns false whenever the dialog is shown, so the caller must check again after the
     * user chooses.
     */
    public boolean isCanRecognize(Context activityContext) {
        boolean res = true;
        // Debug mode allows recognition without checking counts.
        if (Utils.isDebugMode(activityContext)) {
            return res;
        }

        long cTC = getTotalCount();
        long tU = getUsedCount();
        // Credits remain, e.g. used 5 of total 10, so any temporary extra credit is dropped.
        if (tU < cTC) {
            extrCredit = 0;
        } else {
            res = false;
            // A negative total means counts are not known yet, so recognition is allowed.
            if (cTC < 0) {
                res = true;
            } else {
                Log.d(LOG_TAG, String.format("isCR (%d) = (%d)", getUsedCount(), cTC), 5);
                AlertDialog.Builder alert;
                String nBtnStr = "";
                // At a total of 15 or less the dialog offers a neutral button for one more credit;
                // at exactly 0 that button is removed and a different message is shown.
                if (cTC <= 15) {
                    alert = new AlertDialog.Builder(activityContext);
                    alert.setTitle(context.getString(R.string.app_name));
                    if (cTC == 15) {
                        alert.setMessage(String.format(context.getString(R.string.billing_add_last_recognition_msg), 10, 15));
                        nBtnStr = context.getString(R.string.billing_add_last_recognition_btn);
                    } else {
                        alert.setMessage(String.format(context.getString(R.string.billing_add_one_recognition_msg),
                                10));
                        nBtnStr = context.getString(R.string.billing_add_one_recognition_btn);


                        if (cTC == 0) {
                            nBtnStr = "";
                            alert.setMessage(context.getResources().getString(R.string.billing_next_bye_credits_used_msg));
                        }
                    }

                    alert.setPositiveButton(context.getString(R.string.billing_buy_plan_btn), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            Intent showPlanPrices = new Intent(activityContext, BillingActivity.class);
                            activityContext.startActivity(showPlanPrices);
                        }
                    });
                    if (!TextUtils.isEmpty(nBtnStr)) {
                        alert.setNeutralButton(nBtnStr, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Grants one more credit: in memory through countChangeDifference,
                                // and for billing type "1" through extrCredit. Example: used 12 of
                                // total 12 sets extrCredit to 1, so the total reads 13. Zeroing
                                // the last sync time marks the counts as needing a sync.
                                countChangeDifference++;
                                GlobalVariables.lastTimeSyncSucc = 0;
                                try {
                                    Toast.makeText(activityContext, activityContext.getString(R.string.add_one_recogn), Toast.LENGTH_SHORT).show();
                                    extrCredit = (int) (tU - cTC) + 1;
                                } catch (Exception e) {
                                    Log.e(LOG_TAG, "isCanRecognize; E: " + e.getMessage());
                                }
                            }
                        });
                    }
                    alert.setNegativeButton(context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.cancel();
                        }
                    });
                    alert.show();
                } else if (cTC > 15) {
                    alert = new AlertDialog.Builder(activityContext);
                    alert.setTitle(context.getString(R.string.app_name));
                    String msg = String.format(context.getResources().getString(R.string.billing_recognition_credits_used_msg),
                            10, usedCount);
                    if (getTotalCount() > 30) {
                        msg = context.getResources().getString(R.string.billing_next_bye_credits_used_msg);
                    }
                    alert.setMessage(msg);
                    alert.setPositiveButton(context.getString(R.string.billing_buy_plan_btn), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            Intent showPlanPrices = new Intent(activityContext, BillingActivity.class);
                            activityContext.startActivity(showPlanPrices);
                        }
                    });
                    alert.setNegativeButton(context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.cancel();
                        }
                    });
                    alert.show();
                }
            }
        }
        return res;
    }

    /**
     * Adds one local recognition under the account key, folding in any count kept under the shared
     * key, e.g. shared 2 and account 3 becomes account 6 with shared reset to 0.
     */
    private void saveIncRcgnToShPref() {
        int incRec = context.getSharedPreferences("Prefs", Context.MODE_PRIVATE).getInt("recognizeIterationAdd", 0);
        incRec += context.getSharedPreferences("Prefs", Context.MODE_PRIVATE).getInt("recognizeIterationAdd" + GoogleHelper.getInstance().getEmailAccount().toLowerCase(), 0);
        incRec++;
        SharedPreferences.Editor saveValues = context.getSharedPreferences("Prefs", Context.MODE_PRIVATE).edit();
        saveValues.putInt("recognizeIterationAdd" + GoogleHelper.getInstance().getEmailAccount().toLowerCase(), incRec);
        if (0 != incRec) {
            saveValues.putInt("recognizeIterationAdd", 0);
        }
        saveValues.commit();
    }

    /**
     * Clears both local recognition counters after phase 2 has written them to the dataset.
     */
    private void zeroIncRcgnToShPref() {
        SharedPreferences.Editor saveValues = context.getSharedPreferences("Prefs", Context.MODE_PRIVATE).edit();
        saveValues.putInt("recognizeIterationAdd", 0);
        saveValues.putInt("recognizeIterationAdd" + GoogleHelper.getInstance().getEmailAccount().toLowerCase(), 0);
        saveValues.commit();
    }

    /**
     * Sum of the shared and account counters, i.e. recognitions not yet synced.
     */
    private int getIncRcgnFromShPref() {
        int incRec = context.getSharedPreferences("Prefs", Context.MODE_PRIVATE).getInt("recognizeIterationAdd", 0);
        incRec += context.getSharedPreferences("Prefs", Context.MODE_PRIVATE).getInt("recognizeIterationAdd" + GoogleHelper.getInstance().getEmailAccount().toLowerCase(), 0);
        return incRec;
    }

    public void increaseRecognizeIterration() {
        saveIncRcgnToShPref();
    }


    /**
     * Shows the rating dialog after the third saved card, or, once the user chose "ask later",
     * after 13, 23 and so on. Returns false when the dialog was shown and true otherwise.
     */
    public boolean chechRateRecognizeIterration(Activity activity) {
        boolean res = true;

        int succ = Crm.getIntPrefsByKey(activity, "countsuccsaved");
        if (3 == succ || (rateLatter && 3 == (succ % 10))) {
            try {
                AlertDialog.Builder alert = new AlertDialog.Builder(activity);
                alert.setTitle(context.getString(R.string.billing_rate_title));
                alert.setMessage(context.getString(R.string.billing_rate_msg));

                alert.setPositiveButton(context.getString(R.string.yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        Log.d(LOG_TAG, "Rate Business Card - Yes", 5);
                        Utils.RateApp(activity, "");
                        rateLatter = false;
                        Save();
                        rate_it_statistic(activity, "Yes Rate It");
                        dialog.cancel();
                    }
                });

                alert.setNeutralButton(context.getString(R.string.ask_later), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        Log.d(LOG_TAG, "Rate Business Card - Ask later", 5);
                        rateLatter = true;
                        Save();
                        rate_it_statistic(activity, "Ask Later Rate It");
                        dialog.cancel();
                    }
                });

                alert.setNegativeButton(context.getString(R.string.no), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        Log.d(LOG_TAG, "Rate Business Card - No", 5);
                        rateLatter = false;
                        Save();
                        rate_it_statistic(activity, "No Rate It");
                        dialog.cancel();
                    }
                });


                // Every button calls dialog.cancel(), which also runs this listener, so any choice
                // finishes the activity.
                alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        activity.finish();
                    }
                });

                alert.show();
            } catch (Exception e) {
                Log.e(LOG_TAG, "chechRateRecognizeIterration E:" + e.getMessage());
            }
            res = false;
        }
        return res;
    }

    /**
     * Sends a rating statistic through the activity's tracker; a context that is not a
     * ZeroActivity makes the cast fail and nothing is sent.
     */
    private void rate_it_statistic(Context context, String statistic_string) {
        try {
            Utils.sendStatistic(((ZeroActivity) context).mTracker, "Rate It Ask", statistic_string, null, 1L);
        } catch (Exception e) {

        }
    }

    private void Load() {
        rateLatter = context.getSharedPreferences("Prefs", Context.MODE_PRIVATE).getBoolean("rateLater", false);
    }

    private void Save() {
        SharedPreferences.Editor saveValues = context.getSharedPreferences("Prefs", Context.MODE_PRIVATE).edit();
        saveValues.putBoolean("rateLater", rateLatter);
        saveValues.commit();
    }

    /**
     * Tracks the purchase log upload; only COMPLETED has an effect.
     */
    private class UploadAmazonListener implements TransferListener {
        @Override
        public void onError(int id, Exception ex) {
            Log.e(LOG_TAG, "Error during upload purchase: " + id + " " + ex.getMessage(), 1);
        }

        @Override
        public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
            Log.d(LOG_TAG, "onProgressChanged upload (bytesCurrent) purchase: " + bytesCurrent + " (bytesTotal): " + bytesTotal, 1);
        }

        @Override
        public void onStateChanged(int id, TransferState newState) {
            Log.d(LOG_TAG, String.format("onStateChanged purchase %s", newState), 1);

            switch (newState) {
                case COMPLETED:
                    // The file name is read before the queue is cleared, so the local file can
                    // still be found and deleted.
                    String shortFileName = context.getSharedPreferences("Prefs", Context.MODE_PRIVATE).getString("purchase_file_name", "");
                    clearShPrefPurchaseFile();
                    try {
                        if (TextUtils.isEmpty(shortFileName)) {
                            Log.e(LOG_TAG, "anazonTransferPurchaseFile res=SUCC but shortFileName = " + shortFileName, 1);
                        } else {
                            String fileCr = Utils.createDirectoriesIfNeeded() + "/" + shortFileName;
                            File mFile = new File(fileCr);
                            if (mFile.exists()) {
                                mFile.delete();
                            }
                        }
                    } catch (Exception e) {
                        Log.e(LOG_TAG, "anazonTransferPurchaseFile res=SUCC Error = " + e.getMessage(), 1);
                    }
            }
        }
    }

    // Sync op string: first char is the phase ("1" read, "2" write), the rest are flags of pending changes
    private class SyncCallBack implements Dataset.SyncCallback {
        /**
         * Handles each finished pass. In phase 1 it merges remote counts with pending local
         * changes and either relaunches as phase 2 or finishes; in phase 2 it clears the stores
         * that were written. Example: remote 50/20, 100 bought, 1 added, 3 local recognitions
         * gives flags "BCR", total 151, used 23, next op "2BCR".
         */
        @Override
        public void onSuccess(final Dataset dataset, final List<Record> updatedRecords) {
            Log.d(LOG_TAG, "Synch onSuccess " + lastSyncOp);

            failedSyncAtempt = 0;
            int count, used, tmpCount, addCount;
            String syncOperation = "";

            // Any remote billing type other than "1" counts as "0", and the local type follows the
            // remote one.
            String billingType = dataset.get("type_billing");
            Log.d(LOG_TAG, "Synch onSuccess billing = " + billingType);
            if (!"1".equalsIgnoreCase(billingType)) {
                billingType = "0";
            }

            if (!billingType.equalsIgnoreCase(CrmData.getBillingType())) {
                CrmData.setBillingType(billingType);
            }

            String tmpStr = dataset.get("total");
            if (!TextUtils.isEmpty(tmpStr)) {
                try {
                    count = Integer.parseInt(tmpStr);
                    Log.d(LOG_TAG, "Synch onSuccess count = " + count);
                } catch (Exception e) {
                    Log.e(LOG_TAG, "Synch onSuccess error unkn data count = " + tmpStr);
                    // An unreadable remote total falls back to the cached total, or 0 while
                    // unknown.
                    count = (totalCount >= 0) ? totalCount : 0;
                    isNeedChangeCount = true;
                }

                tmpStr = dataset.get("used");
                if (!TextUtils.isEmpty(tmpStr)) {
                    try {
                        used = Integer.parseInt(tmpStr);
                        Log.d(LOG_TAG, "Synch onSuccess used = " + used);
                    } catch (Exception e) {
                        Log.e(LOG_TAG, "Synch onSuccess error unkn data used = " + tmpStr);
                        used = (usedCount >= 0) ? usedCount : 0;
                        isNeedChangeCount = true;
                    }
                } else {
                    used = (usedCount >= 0) ? usedCount : 0;
                    isNeedChangeCount = true;
                }
            } else {
                // No remote total marks a first sync for this dataset; the counts come from older
                // local preferences, the new-user gift of 10, or 31/31, which leaves no free
                // credits.
                Log.d(LOG_TAG, "Synch onSuccess first launch");
                tmpStr = "recognizeIterationTotal";
                if (context.getSharedPreferences("Prefs", Context.MODE_PRIVATE).contains(tmpStr)) {
                    Log.i(LOG_TAG, "Synch onSuccess old user without cognito");
                    count = (int) context.getSharedPreferences("Prefs", Context.MODE_PRIVATE).getLong(tmpStr, 0);
                    tmpStr = "recognizeIterationCount";
                    used = (int) context.getSharedPreferences("Prefs", Context.MODE_PRIVATE).getLong(tmpStr, 0);
                    GoogleHelper.getInstance().tmpTypeUser = "active";
                } else {
                    if (GoogleHelper.getInstance().isNewUser) {
                        Log.d(LOG_TAG, "Synch onSuccess new user (present free recgn)");
                        GoogleHelper.getInstance().tmpTypeUser = "new";
                        used = 0;
                        count = 10;
                    } else {
                        Log.d(LOG_TAG, "Synch onSuccess ch acc to sync");
                        count = 31;
                        used = 31;
                    }
                }
                // Flag "F" makes phase 2 zero the older preferences so they are not migrated
                // twice.
                isNeedChangeCount = true;
                syncOperation = "F";
            }

            // lastSyncOp is never empty here because doSync sets it before every pass.
            String curPrefSessionOp = lastSyncOp.substring(0, 1);

            if (curPrefSessionOp.equalsIgnoreCase("1")) {
                // A purchase log still queued from an earlier upload is retried on each read pass.
                if (!TextUtils.isEmpty(context.getSharedPreferences("Prefs", Context.MODE_PRIVATE).getString("purchase_file_name", ""))) {
                    anazonTransferPurchaseFile();
                }

                GoogleHelper.getInstance().tmpBuyCount = getBuyCount();
                if (GoogleHelper.getInstance().tmpBuyCount > 0) {
                    tmpStr = dataset.get("total_buy");
                    Log.d(LOG_TAG, "Synch onSuccess  tmpBuyCount " + GoogleHelper.getInstance().tmpBuyCount);
                    if (TextUtils.isEmpty(tmpStr)) {
                        GoogleHelper.getInstance().tmpAllBuyCount = 0;
                    } else {
                        try {
                            GoogleHelper.getInstance().tmpAllBuyCount = Integer.parseInt(tmpStr);
                        } catch (Exception e) {
                            GoogleHelper.getInstance().tmpAllBuyCount = 0;
                            Log.e(LOG_TAG, "Synch onSuccess PREF_DS_TOTAL_BUY = " + tmpStr);
                        }
                    }
                    syncOperation += "B";
                }

                // Corp purchases are flagged "O" only when their done flag reads 1; "O" and "F"
                // add nothing to the counts below.
                if (getBuyCorpCount() > 0 &&
                        1 ==
                                Crm.getIntPrefsByKey(context,
                                        "recognizeCorpBuyDone" + GoogleHelper.getInstance().getEmailAccount().toLowerCase())) {
                    GoogleHelper.getInstance().tmpBuyCorpCount = getBuyCorpCount();
                    if (GoogleHelper.getInstance().tmpBuyCorpCount > 0) {
                        tmpStr = dataset.get("total_buy_corp");
                        Log.d(LOG_TAG, "Synch onSuccess  tmpBuyCorpCount " + GoogleHelper.getInstance().tmpBuyCorpCount);
                        if (TextUtils.isEmpty(tmpStr)) {
                            GoogleHelper.getInstance().tmpAllBuyCorpCount = 0;
                        } else {
                            try {
                                GoogleHelper.getInstance().tmpAllBuyCorpCount = Integer.parseInt(tmpStr);
                            } catch (Exception e) {
                                GoogleHelper.getInstance().tmpAllBuyCorpCount = 0;
                                Log.e(LOG_TAG, "Synch onSuccess PREF_DS_TOTAL_BUY_CORP = " + tmpStr);
                            }
                        }
                        syncOperation += "O";
                    }
                }

                tmpCount = getChangeCount();
                if (0 != tmpCount) {
                    syncOperation += "C";
                }

                addCount = getIncRcgnFromShPref();
                if (0 < addCount) {
                    syncOperation += "R";
                }

                // Bad or missing remote counts still force a write, with "C" adding the current
                // adjustment (possibly 0).
                if (isNeedChangeCount && TextUtils.isEmpty(syncOperation)) {
                    syncOperation = "C";
                }

                if (!TextUtils.isEmpty(syncOperation)) {
                    char[] ras = syncOperation.toCharArray();
                    for (int i = 0, ras_length = ras.length; i < ras_length; i++) {
                        switch (ras[i]) {
                            case 'F':
                            case 'O':
                                break;

                            case 'B':
                                count += GoogleHelper.getInstance().tmpBuyCount;
                                break;

                            case 'C':
                                count += tmpCount;
                                break;

                            case 'R':
                                used += addCount;
                                break;
                        }
                    }
                }

                // Hands the merged counts to GoogleHelper and reruns as phase 2 with the same
                // flags; counts are stored only after that pass.
                if (!TextUtils.isEmpty(syncOperation)) {
                    GoogleHelper.getInstance().prepareChCountRecgn(count, used);

                    syncOperation = "2" + syncOperation;
                    launchNextTask(syncOperation);
                    return;
                }
            }

            if (curPrefSessionOp.equalsIgnoreCase("2")) {
                // Flags after the phase digit; each clears the local store it was built from, so
                // pending values are not added twice.
                String curPrefSessionOpSub = lastSyncOp.substring(1, lastSyncOp.length());
                char[] ras = curPrefSessionOpSub.toCharArray();

                for (int i = 0, ras_length = ras.length; i < ras_length; i++) {
                    switch (ras[i]) {

                        case 'F':
                            clearDataOnShPref();
                            break;

                        case 'O':
                            clearDataOnBuy(true);
                            break;

                        case 'B':
                            clearDataOnBuy(false);
                            break;

                        case 'C':
                            clearDataOnChangeCount();
                            break;

                        case 'R':
                            zeroIncRcgnToShPref();
                            break;

                    }
                }
            }

            // Counts are stored on the UI thread, together with the time of this success.
            final int tmpTotal = count;
            final int tmpUsed = used;
            ((Activity) ctx).runOnUiThread(new Runnable() {
                public void run() {
                    totalCount = tmpTotal;
                    usedCount = tmpUsed;
                    GlobalVariables.lastTimeSyncSucc = Calendar.getInstance().getTimeInMillis();
                    viewResult("succ", GoogleHelper.statusOperation.OK);
                };
            });
        }

        /**
         * Retries the same op; on the second failure the token expiry is reset to 0 before
         * retrying. The fourth consecutive failure reports an error with "attempts = 3". Because
         * the counter is cleared only on success, a later failure after that error reports at
         * once.
         */
        @Override
        public void onFailure(DataStorageException dse) {
            Log.e(LOG_TAG, "Synch onFailure " + dse.getMessage());
            ((Activity) ctx).runOnUiThread(new Runnable() {
                public void run() {
                    failedSyncAtempt++;
                    if (failedSyncAtempt == 2) {
                        GoogleHelper.getInstance().setExpirationToken(0L);
                    }
                    if (failedSyncAtempt > 3) {
                        viewResult(String.format("Failure (attempts = %d)", (failedSyncAtempt - 1)), GoogleHelper.statusOperation.ERROR);
                        return;
                    }

                    doSync(lastSyncOp);
                };
            });
        }

        @Override
        public boolean onConflict(final Dataset dataset, final List<SyncConflict> conflicts) {
            Log.e(LOG_TAG, "Synch onConflict");
            ((Activity) ctx).runOnUiThread(new Runnable() {
                public void run() {
                    List<Record> resolved = new ArrayList<Record>();
                    for (SyncConflict conflict : conflicts) {
                        Log.d(LOG_TAG, String.format("remote: %s; local: %s", conflict.getRemoteRecord(), conflict.getLocalRecord()));
                        // Every conflict takes the remote record, then the same op is run again.
                        resolved.add(conflict.resolveWithRemoteRecord());
                    }
                    dataset.resolve(resolved);
                    launchNextTask(lastSyncOp);
                }
            });
            return true;
        }

        /**
         * Reports a deleted dataset as an error and ends the sync.
         */
        @Override
        public boolean onDatasetDeleted(final Dataset dataset, final String datasetName) {
            Log.e(LOG_TAG, "Synch onDatasetDeleted");
            ((Activity) ctx).runOnUiThread(new Runnable() {
                public void run() {
                    viewResult("DatasetDeleted", GoogleHelper.statusOperation.ERROR);
                };
            });
            return true;
        }

        /**
         * Copies every merged dataset into this CRM type's dataset, deletes the merged one, and
         * reruns the current op once per merged dataset after its deletion syncs. Failures inside
         * the chain are only logged.
         */
        @Override
        public boolean onDatasetsMerged(Dataset dataset, final List<String> mergedDatasetNames) {
            Log.e(LOG_TAG, "onDatasetsMerged");
            CognitoSyncManager syncManagerMerged = AmazonUtil.getSyncManag(context);
            ourDataset = syncManagerMerged.openOrCreateDataset(Crm.getTypeCrmFromSet(context));

            for (final String name : mergedDatasetNames) {
                Log.e(LOG_TAG, "Merge syncing merged: " + name);
                Dataset otherDataset = syncManagerMerged.openOrCreateDataset(name);
                otherDataset.synchronize(new Dataset.SyncCallback() {
                    @Override
                    public void onSuccess(Dataset dataset, List<Record> newRecords) {
                        Log.e(LOG_TAG, "Merge joining records");
                        ourDataset.putAll(dataset.getAll());
                        Log.e(LOG_TAG, "Merge deleting merged: " + name);
                        dataset.delete();
                        dataset.synchronize(new Dataset.SyncCallback() {
                            @Override
                            public void onSuccess(Dataset dataset, List<Record> updatedRecords) {
                                Log.e(LOG_TAG, "Merged dataset deleted");
                                launchNextTask(lastSyncOp);
                            }

                            @Override
                            public void onFailure(DataStorageException dse) {
                                dse.printStackTrace();
                                Log.e(LOG_TAG, "Merge Exception 1");
                            }

                            @Override
                            public boolean onConflict(Dataset dataset, List<SyncConflict> conflicts) {
                                Log.e(LOG_TAG, "Merge Unhandled onConflict 1");
                                return false;
                            }

                            @Override
                            public boolean onDatasetDeleted(Dataset dataset, String datasetName) {
                                Log.e(LOG_TAG, "Merge Unhandled onDatasetDeleted 1");
                                return false;
                            }

                            @Override
                            public boolean onDatasetsMerged(Dataset dataset, List<String> datasetNames) {
                                Log.e(LOG_TAG, "Merge Unhandled onDatasetMerged 1");
                                return false;
                            }
                        });
                    }

                    @Override
                    public void onFailure(DataStorageException dse) {
                        dse.printStackTrace();
                        Log.e(LOG_TAG, "Merge Exception");
                    }

                    @Override
                    public boolean onConflict(Dataset dataset, List<SyncConflict> conflicts) {
                        Log.e(LOG_TAG, "Merge Unhandled onConflict");
                        return false;
                    }

                    @Override
                    public boolean onDatasetDeleted(Dataset dataset, String datasetName) {
                        Log.e(LOG_TAG, "Merge Unhandled onDatasetDeleted");
                        return false;
                    }

                    @Override
                    public boolean onDatasetsMerged(Dataset dataset, List<String> datasetNames) {
                        Log.e(LOG_TAG, "Merge Unhandled onDatasetMerged");
                        return false;
                    }
                });
            }
            return true;
        }
    }

    /**
     * Posts the next pass to the UI thread instead of running it inside the callback.
     */
    private void launchNextTask(final String task) {
        Log.i(LOG_TAG, "launchNextTask task: " + task);
        ((Activity) ctx).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                doSync(task);
            }
        });
    }

    /**
     * Decrypts the pending regular purchase amount for the current account; no value gives 0. If
     * reading or decrypting fails, the stored value is overwritten with a random encrypted string
     * and 0 is returned.
     */
    public static int getBuyCount() {
        int result = 0;
        String encBuy;
        try {
            encBuy = context.getSharedPreferences("Prefs", Context.MODE_PRIVATE).getString("recognizeBuyCount" + GoogleHelper.getInstance().getEmailAccount().toLowerCase(), "");

            if (TextUtils.isEmpty(encBuy)) {
                return result;
            }

            result = Utils.getDecrStrBought(encBuy);
        } catch (Exception e) {
            clearDataOnBuy(false);
            Log.e(LOG_TAG, "getBuyCount err = " + e.getMessage());
        }

        if (0 != result) {
            Log.i(LOG_TAG, "getBuyCount = " + result);
        }

        return result;
    }

    /**
     * Corp counterpart of getBuyCount, using the corp key.
     */
    public static int getBuyCorpCount() {
        String encBuy;
        int result = 0;
        try {
            encBuy = context.getSharedPreferences("Prefs", Context.MODE_PRIVATE).getString("recognizeCorpBuyCount" + GoogleHelper.getInstance().getEmailAccount().toLowerCase(), "");

            if (TextUtils.isEmpty(encBuy)) {
                return result;
            }

            result = Utils.getDecrStrBought(encBuy);
        } catch (Exception e) {
            clearDataOnBuy(true);
            Log.e(LOG_TAG, "getBuyCorpCount err = " + e.getMessage());
        }

        if (0 != result) {
            Log.i(LOG_TAG, "getBuyCorpCount = " + result);
        }

        return result;
    }

    /**
     * Clears a pending purchase by writing Utils.randomEncrypt(22) under the account key instead
     * of removing the key.
     */
    public static void clearDataOnBuy(boolean isCorp) {
        Log.i(LOG_TAG, "clearDataOnBuy");
        SharedPreferences.Editor saveValues = context.getSharedPreferences("Prefs", Context.MODE_PRIVATE).edit();
        if (isCorp) {
            saveValues.putString("recognizeCorpBuyCount" + GoogleHelper.getInstance().getEmailAccount().toLowerCase(), Utils.randomEncrypt(22));
        } else {
            saveValues.putString("recognizeBuyCount" + GoogleHelper.getInstance().getEmailAccount().toLowerCase(), Utils.randomEncrypt(22));
        }
        saveValues.commit();
    }

    /**
     * Zeroes the older local counters only where they exist, so no new keys are created.
     */
    private void clearDataOnShPref() {
        Log.i(LOG_TAG, "clearDataOnShPref");
        String tmpStr;
        SharedPreferences.Editor saveValues = context.getSharedPreferences("Prefs", Context.MODE_PRIVATE).edit();
        tmpStr = "recognizeIterationTotal";
        if (context.getSharedPreferences("Prefs", Context.MODE_PRIVATE).contains(tmpStr)) {
            saveValues.putLong(tmpStr, 0);
        }
        tmpStr = "recognizeIterationCount";
        if (context.getSharedPreferences("Prefs", Context.MODE_PRIVATE).contains(tmpStr)) {
            saveValues.putLong(tmpStr, 0);
        }
        saveValues.commit();
    }

    private int getChangeCount() {
        return countChangeDifference;
    }

    private void clearDataOnChangeCount() {
        countChangeDifference = 0;
    }

    /**
     * Empties the queued purchase log and its file name.
     */
    private void clearShPrefPurchaseFile() {
        SharedPreferences.Editor saveValues = context.getSharedPreferences("Prefs", Context.MODE_PRIVATE).edit();
        saveValues.putString("purchase_file_data", "");
        saveValues.putString("purchase_file_name", "");
        saveValues.commit();
    }

    /**
     * Ends a sync: for a failure, shows res as a toast only if the user tapped recognize within
     * the last 10000 ms, e.g. 8 s ago. It clears the in-progress flag before calling the listener;
     * an exception from the listener, including a null listener, is only logged.
     */
    public void viewResult(String res, GoogleHelper.statusOperation status) {
        Log.i(LOG_TAG, String.format("viewResult  res = %s   status = %s", res, status));
        if (status != GoogleHelper.statusOperation.OK) {
            long lstClickByRcgn = Crm.getLongPrefsByKey(context, "tm_last_rcgn_click");
            Calendar cal = Calendar.getInstance();
            if (cal.getTimeInMillis() - 10000L < lstClickByRcgn) {
                Toast.makeText(ctx, res, Toast.LENGTH_LONG).show();
            }

        }
        inProcceed = false;
        try {
            getResultSyncListener.isSyncSucc(status == GoogleHelper.statusOperation.OK);
        } catch (Exception e) {
            Log.e(LOG_TAG, String.format("Return value  Error = %s", e.getMessage()));
        }
    }
}
