package com.fenvidex.businesscardreader;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.provider.Settings;
import android.text.TextUtils;

import com.amazonaws.mobileconnectors.cognito.Dataset;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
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
    private static String selectedAccount = "";
    private static final String ACCOUNT_TYPE = "com.google";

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

    // ---- the device's Google accounts and the one chosen

    /** The names (e-mails) of the device's Google accounts. */
    public static String[] getAllAccounts(Activity activity) {
        Account[] accounts = AccountManager.get(activity).getAccountsByType(ACCOUNT_TYPE);
        String[] names = new String[accounts.length];
        for (int i = 0; i < accounts.length; i++) names[i] = accounts[i].name;
        return names;
    }

    /**
     * The account dialog: the device's accounts to check one of, with "Select" (neutral), "Add
     * account" (positive) and "Cancel" (negative) handled by listener.
     */
    public static void dlgSelectGoogleAcc(Activity activity, DialogInterface.OnClickListener listener) {
        final String[] accounts = getAllAccounts(activity);
        selectedAccount = accounts.length > 0 ? accounts[0] : "";
        GlobalVariables.bGoogleAccSelectShow = true;
        new AlertDialog.Builder(activity)
                .setTitle(R.string.google_acc_select_title)
                .setCancelable(false)
                .setSingleChoiceItems(accounts, accounts.length > 0 ? 0 : -1, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        selectedAccount = accounts[which];
                    }
                })
                .setNeutralButton(R.string.google_acc_select, listener)
                .setPositiveButton(R.string.google_acc_add, listener)
                .setNegativeButton(R.string.cancel, listener)
                .show();
    }

    /** The account checked in the account dialog, "" when none. */
    public static String loadSelectedItemGoogleAccDlg(Activity activity) {
        return selectedAccount;
    }

    /** Opens the system screen that adds a Google account. */
    public static void startAddGoogleAccActivity(Activity activity) {
        Intent intent = new Intent(Settings.ACTION_ADD_ACCOUNT);
        intent.putExtra(Settings.EXTRA_ACCOUNT_TYPES, new String[]{ACCOUNT_TYPE});
        activity.startActivity(intent);
    }

    /** Makes the account the user's and keeps it. */
    public void initialGoogleHelper(String email) {
        emailAccount = email == null ? "" : email;
        Crm.savePrefsByKey(context, "g_acc", emailAccount);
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

    // ---- the banner files of the main screen (recorded in the baner table once here)

    /** Downloads a banner over HTTP(S) into localPath, in the background. */
    public void downloadBaner(final String url, final String localPath, final int ver, final String bannerId) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                File tmp = new File(localPath + ".part");
                try {
                    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                    try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(tmp)) {
                        byte[] buf = new byte[8192];
                        int n;
                        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
                    }
                    if (conn.getResponseCode() == 200 && tmp.renameTo(new File(localPath))) {
                        saveBaner(bannerId, localPath, ver);
                    }
                } catch (Exception e) {
                    Log.e(LOG_TAG, "downloadBaner E " + e.getMessage());
                    tmp.delete();
                }
            }
        }).start();
    }

    /** Downloads a banner from the maker's bucket (bucket, then key) into localPath. */
    public void loadReklamaFromAmazon(String bucket, String key, final String localPath, final int ver, final String bannerId) {
        new TransferUtility(context).download(bucket, key, new File(localPath)).setTransferListener(new TransferListener() {
            @Override
            public void onStateChanged(int id, TransferState state) {
                if (state == TransferState.COMPLETED) saveBaner(bannerId, localPath, ver);
            }

            @Override
            public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
            }

            @Override
            public void onError(int id, Exception ex) {
                Log.e(LOG_TAG, "loadReklamaFromAmazon E " + ex.getMessage());
                new File(localPath).delete();
            }
        });
    }

    private static void saveBaner(String bannerId, String localPath, int ver) {
        SQLiteDatabase db = DBManager.getInstance().openDatabase();
        try {
            db.delete("baner", "baner_id = ?", new String[]{bannerId});
            ContentValues cv = new ContentValues();
            cv.put("baner_id", bannerId);
            cv.put("filename", localPath);
            cv.put("ver", ver);
            db.insert("baner", null, cv);
        } finally {
            DBManager.getInstance().closeDatabase();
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
