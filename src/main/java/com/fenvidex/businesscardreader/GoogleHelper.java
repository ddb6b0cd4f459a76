package com.fenvidex.businesscardreader;

import android.content.Context;
import android.text.TextUtils;

import com.amazonaws.mobileconnectors.cognito.Dataset;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * The user's Google account (its e-mail names the user to the maker's server) and the maker's
 * AWS storage that goes with it: the Cognito dataset of the credits and the S3 transfers.
 */
public class GoogleHelper {

    private static final String LOG_TAG = "GoogleHelper";
    private static GoogleHelper instance;
    private static String emailAccount = "";

    public enum statusOperation { OK, ERROR }

    public interface GoogleHelperCallbackListener {
        void callback(String res, GoogleHelper.statusOperation status);
    }

    private Context context;
    /** The token and e-mail of the account as the maker's server registered it. */
    public String token = "";
    public String tokenMail = "";
    private long expirationToken;

    // values of a credit sync, staged for its write phase
    public String tmpTypeUser = "";
    public boolean isNewUser;
    public int tmpBuyCount;
    public int tmpAllBuyCount;
    public int tmpBuyCorpCount;
    public int tmpAllBuyCorpCount;
    private final Map<String, String> pendingSync = new HashMap<>();

    public GoogleHelper(Context context) {
        this.context = context;
        instance = this;
        emailAccount = Crm.getPrefsByKey(context, "g_acc");
        token = Crm.getPrefsByKey(context, "g_token");
        tokenMail = Crm.getPrefsByKey(context, "g_token_mail");
    }

    public static GoogleHelper getInstance() {
        return instance;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public static boolean isEmailInitial() {
        return !TextUtils.isEmpty(emailAccount);
    }

    /** The chosen account's e-mail, "" before one is chosen. */
    public static String getEmailAccount() {
        return emailAccount;
    }

    public String getTokenMail() {
        return tokenMail;
    }

    public void tokenDataToShPref() {
        Crm.savePrefsByKey(context, "g_token", token);
        Crm.savePrefsByKey(context, "g_token_mail", tokenMail);
    }

    public void setExpirationToken(long expiration) {
        expirationToken = expiration;
    }

    // ---- the Cognito dataset of the credits (named by the CRM type)

    private Dataset dataset() {
        return AmazonUtil.getSyncManag(context).openOrCreateDataset(Crm.getTypeCrmFromSet(context));
    }

    /** A value of the credits dataset, "" when absent. */
    public String getDataFromCognitoDB(String key) {
        String value = dataset().get(key);
        return value == null ? "" : value;
    }

    /** Stages the counts that the write phase ("2...") of the next doSync stores. */
    public void prepareChCountRecgn(int count, int used) {
        pendingSync.put("total", String.valueOf(count));
        pendingSync.put("used", String.valueOf(used));
        pendingSync.put("total_buy", String.valueOf(tmpAllBuyCount + tmpBuyCount));
        pendingSync.put("total_buy_corp", String.valueOf(tmpAllBuyCorpCount + tmpBuyCorpCount));
        if (!TextUtils.isEmpty(tmpTypeUser)) pendingSync.put("type_user", tmpTypeUser);
    }

    /**
     * Synchronises the credits dataset; op's first char is the phase, "1" read and "2" write of
     * the staged values. Errors before the sync starts go to listener.
     */
    public void doSync(String op, Dataset.SyncCallback callback, GoogleHelperCallbackListener listener) {
        try {
            Dataset ds = dataset();
            if (op.startsWith("2") && !pendingSync.isEmpty()) {
                ds.putAll(pendingSync);
                pendingSync.clear();
            }
            ds.synchronize(callback);
        } catch (Exception e) {
            Log.e(LOG_TAG, "doSync E " + e.getMessage());
            if (listener != null) listener.callback(e.getMessage(), statusOperation.ERROR);
        }
    }

    /** Uploads a file to the maker's bucket; text is "<folder> <file path>". */
    public void doTransfer(String text, TransferListener transferListener, GoogleHelperCallbackListener listener) {
        String[] parts = text.split(" ", 2);
        File file = new File(parts[1]);
        new TransferUtility(context).upload(Constants.BUCKET_NAME, parts[0] + "/" + file.getName(), file)
                .setTransferListener(transferListener);
    }
}
