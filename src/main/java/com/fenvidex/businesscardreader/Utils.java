package com.fenvidex.businesscardreader;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Patterns;
import android.widget.Toast;

import com.fenvidex.businesscardreader.billing.Billing;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

/** General helpers of the app: strings, URLs, files and images, dialogs, and small stores in "Prefs". */
public class Utils {

    private static final String LOG_TAG = "Utils";

    // ---------------------------------------------------------------- strings

    public static int strToInt(String s, int def) {
        try {
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return def;
        }
    }

    /** At most max characters of s, with "..." when cut and ellipsis is asked for. */
    public static String subStr(String s, int max, boolean ellipsis) {
        if (s == null) return "";
        if (s.length() <= max) return s;
        return s.substring(0, max) + (ellipsis ? "..." : "");
    }

    /** Trims all whitespace at both ends, Unicode spaces (such as no-break spaces) included. */
    public static String trimAllW(String s) {
        if (s == null) return "";
        return s.replaceAll("^[\\s\\u00A0\\u2000-\\u200B\\u202F\\u205F\\u3000\\uFEFF]+|[\\s\\u00A0\\u2000-\\u200B\\u202F\\u205F\\u3000\\uFEFF]+$", "");
    }

    /** Cuts trailing whitespace and slashes, so that a path can be appended to a base URL. */
    public static String trimEndingW(String s) {
        if (s == null) return "";
        return s.replaceAll("[\\s/]+$", "");
    }

    /**
     * Keeps group + 1 of the first match of regex and puts repl in place of the text from group
     * to it; "" when the text does not match. For example "1.2.3.4:5000" with
     * "([^\\:]+)\\:(\\d+)", 1, "Server 1  port: " gives "Server 1  port: 5000".
     */
    public static String hidePartStr(String src, String regex, int group, String repl) {
        if (src == null) return "";
        Matcher m = Pattern.compile(regex).matcher(src);
        if (!m.find()) return "";
        return src.substring(0, m.start(group)) + repl + m.group(group + 1);
    }

    // ---------------------------------------------------------------- URLs and e-mail

    public static boolean isUrlValid(String url) {
        return !TextUtils.isEmpty(url) && Patterns.WEB_URL.matcher(url.trim()).matches();
    }

    /** A URL without blanks, with "http://" when it has no scheme; "" when it is no URL. */
    public static String validAndFixURL(String url) {
        if (url == null) return "";
        String u = url.replaceAll("\\s+", "");
        if (!isUrlValid(u)) return "";
        if (!u.matches("(?i)^[a-z][a-z0-9+.-]*://.*")) u = "http://" + u;
        return u;
    }

    /** A URL for display: without its http(s):// scheme and trailing slash. */
    public static String corectWithClearHttp(String url) {
        if (TextUtils.isEmpty(url)) return "";
        return trimEndingW(url.trim().replaceFirst("(?i)^https?://", ""));
    }

    /** The URL on https: "http://x" and "x" become "https://x". */
    public static String changeUrlToPrefixHttps(String url) {
        if (url == null) return "";
        return "https://" + url.trim().replaceFirst("(?i)^https?://", "");
    }

    /** Opens the URL in the browser; "http://" is added when it has no scheme. */
    public static void runUrl(Context context, String url) {
        if (TextUtils.isEmpty(url)) return;
        String u = url.trim();
        if (!u.matches("(?i)^[a-z][a-z0-9+.-]*:.*")) u = "http://" + u;
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(u));
            if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception e) {
            Log.e(LOG_TAG, "runUrl E " + e.getMessage());
        }
    }

    /** Opens the app's page of the store (the web page when no store app is there). */
    public static void RateApp(Activity activity, String packageName) {
        String pkg = TextUtils.isEmpty(packageName) ? activity.getPackageName() : packageName;
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pkg)));
        } catch (ActivityNotFoundException e) {
            runUrl(activity, "https://play.google.com/store/apps/details?id=" + pkg);
        }
    }

    public static boolean isEmailValid(String email) {
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches();
    }

    /** The valid e-mail addresses of a line, in their order; null when there is none. */
    public static String[] getEmailsArrFromLine(String line) {
        ArrayList<String> list = new ArrayList<>();
        if (line != null) {
            for (String s : line.split("[\\s,;]+")) {
                if (isEmailValid(s)) list.add(s.trim());
            }
        }
        return list.isEmpty() ? null : list.toArray(new String[0]);
    }

    // ---------------------------------------------------------------- XML

    public static Document getDocument(String xml) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        return factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
    }

    /** The text of the first tag element under e, "" when there is none. */
    public static String getXmlValue(Element e, String tag) {
        NodeList list = e.getElementsByTagName(tag);
        if (list.getLength() == 0) return "";
        String s = list.item(0).getTextContent();
        return s == null ? "" : s;
    }

    // ---------------------------------------------------------------- files and images

    /** The app's data folder (files/bcr), made when needed; no trailing slash. */
    public static String createDirectoriesIfNeeded() {
        File dir = new File(BaseBusinessCardReaderApplication.getAppContext().getFilesDir(), "bcr");
        dir.mkdirs();
        return dir.getAbsolutePath();
    }

    public static void deleteFile(String path) {
        if (path != null) new File(path).delete();
    }

    public static void copyFile(File src, File dst) throws IOException {
        try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dst)) {
            copyStream(in, out);
        }
    }

    private static void copyStream(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
    }

    /** The extension of a file name without its dot, e.g. "jpg"; "" when it has none. */
    public static String getFileExt(String path) {
        if (path == null) return "";
        String name = new File(path).getName();
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1);
    }

    /** The file's bytes in Base64 (one line), or null when it can't be read. */
    public static String fileToBase64(String path) {
        try (InputStream in = new FileInputStream(path)) {
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            copyStream(in, out);
            return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
        } catch (Exception e) {
            Log.e(LOG_TAG, "fileToBase64 E " + e.getMessage());
            return null;
        }
    }

    /**
     * The file path of an image URI: a file URI's path, a media row's file, else a copy of the
     * content in the cache folder. "" when it can't be had.
     */
    public static String uriImgToPath(Context context, Uri uri) {
        if (uri == null) return "";
        if ("file".equalsIgnoreCase(uri.getScheme())) return uri.getPath();
        if (!"content".equalsIgnoreCase(uri.getScheme())) return "";
        try (Cursor c = context.getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null)) {
            if (c != null && c.moveToFirst()) {
                String path = c.getString(0);
                if (!TextUtils.isEmpty(path) && new File(path).exists()) return path;
            }
        } catch (Exception e) {
            Log.d(LOG_TAG, "uriImgToPath no DATA: " + e.getMessage());
        }
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            if (in == null) return "";
            File file = new File(context.getCacheDir(), "picked_" + System.currentTimeMillis() + ".jpg");
            try (OutputStream out = new FileOutputStream(file)) {
                copyStream(in, out);
            }
            return file.getAbsolutePath();
        } catch (Exception e) {
            Log.e(LOG_TAG, "uriImgToPath E " + e.getMessage());
            return "";
        }
    }

    /** Writes src as a JPEG of at most maxW x maxH pixels at the given quality into dst. */
    public static boolean compressImage(String src, String dst, int maxW, int maxH, int quality) {
        try {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(src, bounds);
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return false;
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inSampleSize = 1;
            while (bounds.outWidth / (opts.inSampleSize * 2) >= maxW || bounds.outHeight / (opts.inSampleSize * 2) >= maxH) {
                opts.inSampleSize *= 2;
            }
            Bitmap bmp = BitmapFactory.decodeFile(src, opts);
            if (bmp == null) return false;
            float scale = Math.min(1f, Math.min((float) maxW / bmp.getWidth(), (float) maxH / bmp.getHeight()));
            if (scale < 1f) {
                bmp = Bitmap.createScaledBitmap(bmp, Math.round(bmp.getWidth() * scale), Math.round(bmp.getHeight() * scale), true);
            }
            try (OutputStream out = new FileOutputStream(dst)) {
                return bmp.compress(Bitmap.CompressFormat.JPEG, quality, out);
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "compressImage E " + e.getMessage());
            return false;
        }
    }

    public static boolean compressImage(String src, String dst) {
        return compressImage(src, dst, 1600, 1600, 80);
    }

    // ---------------------------------------------------------------- permissions, dialogs, toasts

    /**
     * True when every permission is granted; otherwise, with request set, asks for them (the
     * answer arrives in the activity's onRequestPermissionsResult with reqCode).
     */
    public static boolean checkPermission(Activity activity, String[] permissions, int reqCode, boolean request) {
        ArrayList<String> missing = new ArrayList<>();
        for (String p : permissions) {
            if (activity.checkSelfPermission(p) != PackageManager.PERMISSION_GRANTED) missing.add(p);
        }
        if (missing.isEmpty()) return true;
        if (request) {
            if (activity instanceof BaseActivity) ((BaseActivity) activity).processingRequestPermission = true;
            activity.requestPermissions(missing.toArray(new String[0]), reqCode);
        }
        return false;
    }

    public static void ShowInforamtionAlterDialog(Context context, int titleRes, int msgRes) {
        new AlertDialog.Builder(context)
                .setTitle(titleRes)
                .setMessage(msgRes)
                .setPositiveButton(R.string.ok, null)
                .show();
    }

    /** A toast from any thread. */
    public static void showToastOnUiThread(final Context context, final String msg) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
            }
        });
    }

    /** Logs the text; in debug mode it is shown as a toast too. */
    public static void showDebugInfo(Context context, String msg) {
        Log.d(LOG_TAG, "debugInfo: " + msg);
        if (isDebugMode(context)) Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    // ---------------------------------------------------------------- device and state

    public static boolean isOnline(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** The maker's recognition servers may be used: the settings allow it and name a server. */
    public static boolean isSocketRequestAccess(Context context) {
        return Crm.getBoolPrefsByKey(context, "avb_access") && !TextUtils.isEmpty(Crm.getPrefsByKey(context, "loc_ip0"));
    }

    /** The build's debug mode (R.bool.test_mode). */
    public static boolean isDebugMode(Context context) {
        return context != null && context.getResources().getBoolean(R.bool.test_mode);
    }

    /** The device owner's name from the profile, "" when unknown. */
    public static String getOwnerName(Context context) {
        try (Cursor c = context.getContentResolver().query(ContactsContract.Profile.CONTENT_URI,
                new String[]{ContactsContract.Profile.DISPLAY_NAME}, null, null, null)) {
            if (c != null && c.moveToFirst()) {
                String name = c.getString(0);
                return name == null ? "" : name;
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "getOwnerName E " + e.getMessage());
        }
        return "";
    }

    /** The first Google account of the device, "" when there is none. */
    public static String getFirstAccountName(Context context) {
        Account[] accounts = AccountManager.get(context).getAccountsByType("com.google");
        return accounts.length > 0 ? accounts[0].name : "";
    }

    /** The push-notification token the app keeps. */
    public static String getPushNotifId(Context context) {
        return Crm.getPrefsByKey(context, "notif_1d");
    }

    /** Sends an analytics event; a null tracker sends nothing. */
    public static void sendStatistic(Tracker tracker, String category, String action, String label, long value) {
        if (tracker == null) return;
        tracker.send(new HitBuilders.EventBuilder().setCategory(category).setAction(action).setLabel(label).setValue(value).build());
    }

    private static String today() {
        return new SimpleDateFormat("yyMMdd", Locale.US).format(new Date());
    }

    // ---- the day on which the maker's server last reported a positive balance

    public static boolean isPositiveBalansToday() {
        return today().equals(Crm.getPrefsByKey(BaseBusinessCardReaderApplication.getAppContext(), "pos_bal_day"));
    }

    public static void setPositiveBalansToday() {
        Crm.savePrefsByKey(BaseBusinessCardReaderApplication.getAppContext(), "pos_bal_day", today());
    }

    public static void clearPositiveBalansToday() {
        Crm.savePrefsByKey(BaseBusinessCardReaderApplication.getAppContext(), "pos_bal_day", "");
    }

    // ---- gift ("halyava") credits: the campaign comes from the maker's server settings as
    // "halyava_set" = "<campaign>;<last day yyMMdd>;<credits>"

    /** The idx-th part of the gift campaign setting, "" when it has none. */
    public static String getHalyavaParam(Context context, int idx) {
        String[] parts = Crm.getPrefsByKey(context, "halyava_set").split(";");
        return idx < parts.length ? parts[idx].trim() : "";
    }

    public static int getHalyavaCount(Context context) {
        return Crm.getIntPrefsByKey(context, "halyava_cnt");
    }

    public static void saveHalyavaCount(Context context, int count) {
        Crm.savePrefsByKey(context, "halyava_cnt", count);
    }

    /** True when the gift notification was shown today already. */
    public static boolean showNotificationToday(Context context) {
        return today().equals(Crm.getPrefsByKey(context, "halyava_day"));
    }

    public static void saveHalyavaShowDay(Context context) {
        Crm.savePrefsByKey(context, "halyava_day", today());
    }

    /** True when no gift campaign is set or its last day is past. */
    public static boolean isHalyavaOver(Context context) {
        String lastDay = getHalyavaParam(context, 1);
        return TextUtils.isEmpty(getHalyavaParam(context, 0))
                || (!TextUtils.isEmpty(lastDay) && today().compareTo(lastDay) > 0);
    }

    /**
     * Ends the gift when its day is over, when the campaign has ended, or when clear is set; true
     * while gift credits remain.
     */
    public static boolean procesingPresent(Context context, boolean clear) {
        if (clear || isHalyavaOver(context) || !showNotificationToday(context)) {
            saveHalyavaCount(context, 0);
        }
        return getHalyavaCount(context) > 0;
    }

    // ---------------------------------------------------------------- the socket protocol's encoding

    /**
     * Encodes text for the maker's socket protocol: a random 4-byte nonce, then the UTF-8 text
     * XORed with a SHA-256 key stream of key and nonce, all in URL-safe Base64 without padding
     * (one word, no whitespace). ds is its inverse.
     */
    public static String es(String plain, String key) {
        byte[] nonce = new byte[4];
        new SecureRandom().nextBytes(nonce);
        byte[] data = xorStream(plain.getBytes(StandardCharsets.UTF_8), key, nonce);
        byte[] out = new byte[4 + data.length];
        System.arraycopy(nonce, 0, out, 0, 4);
        System.arraycopy(data, 0, out, 4, data.length);
        return Base64.encodeToString(out, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }

    /** The text es encoded; "" for anything that is not such a text. */
    public static String ds(String enc, String key) {
        try {
            byte[] in = Base64.decode(enc.trim(), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
            if (in.length < 4) return "";
            byte[] nonce = new byte[4];
            System.arraycopy(in, 0, nonce, 0, 4);
            byte[] data = new byte[in.length - 4];
            System.arraycopy(in, 4, data, 0, data.length);
            return new String(xorStream(data, key, nonce), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return "";
        }
    }

    private static byte[] xorStream(byte[] data, String key, byte[] nonce) {
        try {
            byte[] out = new byte[data.length];
            MessageDigest sha = MessageDigest.getInstance("SHA-256");
            byte[] block = new byte[0];
            for (int i = 0; i < data.length; i++) {
                if (i % 32 == 0) {
                    sha.reset();
                    sha.update(key.getBytes(StandardCharsets.UTF_8));
                    sha.update(nonce);
                    sha.update(Integer.toString(i / 32).getBytes(StandardCharsets.UTF_8));
                    block = sha.digest();
                }
                out[i] = (byte) (data[i] ^ block[i % 32]);
            }
            return out;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- bought-credit counts as kept in "Prefs"

    private static final String BOUGHT_KEY = "bcr-bought";

    public static String getEncrStrBought(int count) {
        return es("bought=" + count, BOUGHT_KEY);
    }

    /** The count getEncrStrBought kept; a NumberFormatException for anything else. */
    public static int getDecrStrBought(String enc) {
        String s = ds(enc, BOUGHT_KEY);
        if (!s.startsWith("bought=")) throw new NumberFormatException("not a bought count");
        return Integer.parseInt(s.substring("bought=".length()));
    }

    /** A random text of len letters and digits. */
    public static String randomEncrypt(int len) {
        String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        SecureRandom rnd = new SecureRandom();
        StringBuilder sb = new StringBuilder(len);
        for (int i = 0; i < len; i++) sb.append(chars.charAt(rnd.nextInt(chars.length())));
        return sb.toString();
    }

    /**
     * Sends the log to the maker after an error (reason names it, e.g. "log_err_save_crm") and
     * keeps the day in "dt_send_fail_log", so that the same failure does not send it again.
     */
    public static void sendLogError(Context context, String reason) {
        Crm.savePrefsByKey(context, "dt_send_fail_log", today());
        Log.sendLogsToAmazon(context, reason);
    }

    /** Uploads the log when the maker's server asked for it (the setting "log_pref" names why). */
    public static class SendLogsTask extends AsyncTask<Void, Void, Void> {
        private final Context context;

        public SendLogsTask(Activity activity) {
            context = activity.getApplicationContext();
        }

        @Override
        protected Void doInBackground(Void... params) {
            String reason = Crm.getPrefsByKey(context, "log_pref");
            if (!TextUtils.isEmpty(reason)) {
                Crm.savePrefsByKey(context, "log_pref", "");
                Log.sendLogsToAmazon(context, reason);
            }
            return null;
        }
    }

    /** The partner (ABBYY) recognition is for corporate users and users who bought credits. */
    public static boolean isValidAbbyAccess(Context context) {
        return Crm.isCorporateUser(context) || Billing.getBuyCount() > 0;
    }

    /** Where the main screen keeps a banner file. */
    public static String getReklamaFilePath(String fileName) {
        File dir = new File(createDirectoriesIfNeeded(), "banners");
        dir.mkdirs();
        return new File(dir, fileName).getAbsolutePath();
    }

    // ---------------------------------------------------------------- CRM helpers

    /** GETs the URL and returns its body (the self-signed flag is RestClient's). */
    public static String httpGet(String url, boolean selfSigned) throws Exception {
        RestClient client = new RestClient(url);
        client.setUsedSelfSignedCertificat(selfSigned);
        client.execute(RestClient.GET_METHOD);
        return client.getResponse();
    }

    /** The formatted address of a geocoding answer (results[0]), "" when there is none. */
    public static String httpAddressLocation(String url) {
        try {
            org.json.JSONObject jo = new org.json.JSONObject(httpGet(url, false));
            if (!"OK".equals(jo.optString("status"))) return "";
            return jo.getJSONArray("results").getJSONObject(0).optString("formatted_address", "");
        } catch (Exception e) {
            Log.e(LOG_TAG, "httpAddressLocation E " + e.getMessage());
            return "";
        }
    }

    /** Campaign linking is on when the account names a campaign. */
    public static boolean isCampaign(Context context) {
        return !TextUtils.isEmpty(Crm.getTmp2Value(context, "campaign_id"));
    }

    /** A follow-up task is made for each new Salesforce record when the setting is on. */
    public static boolean isRemainder(Context context) {
        return Crm.getBoolPrefsByKey(context, "remind_task");
    }

    /** A Salesforce account authorised by OAuth (no password is kept: a refresh token is). */
    public static boolean isSalesForceNewAuthorize(Context context) {
        return TextUtils.isEmpty(Crm.getCrmPassword(context));
    }

    /** An OAuth Salesforce account that holds no token yet must be authorised first. */
    public static boolean isLaunchAuthorize(Context context) {
        return isSalesForceNewAuthorize(context) && TextUtils.isEmpty(Crm.getCrmKey(context))
                && TextUtils.isEmpty(Crm.getCrmSecurityKey(context));
    }

    /**
     * A CRM error for the user: {message, details, "true" when the message is meant for the
     * user}. Refused logins (401, 403) and unknown addresses (404, 405) get the app's own texts.
     */
    public static String[] getSmartDescriptionError(Context context, String crmType, int code, String message, String details) {
        switch (code) {
            case 401:
            case 403:
                return new String[]{context.getString("actpremcrm".equalsIgnoreCase(crmType)
                        ? R.string.smartErrDescrActPrem401 : R.string.smartErrDescAuthFailure), details, "true"};
            case 404:
            case 405:
                return new String[]{context.getString(R.string.http_error_404) + "(" + crmType + ")", details, "true"};
            default:
                return new String[]{TextUtils.isEmpty(message) ? "HTTP " + code : message, details, "false"};
        }
    }

    // ---------------------------------------------------------------- settings screen

    /** The package of the Pro (multi-CRM) app that the Pro offers open in the store. */
    public static final String PRO_PACKAGE = "com.fenvidex.businesscardreader.multicrm";

    /** EU and EEA countries and the United Kingdom (ISO 3166 codes). */
    private static final String GDPR_COUNTRIES = ",AT,BE,BG,HR,CY,CZ,DK,EE,FI,FR,DE,GR,HU,IE,IT,LV,LT,LU,MT,NL,PL,PT,RO,SK,SI,ES,SE,IS,LI,NO,GB,";

    /**
     * The names of the device's accounts; with addDefault the phone itself ("no account") comes
     * first, so the list is never empty.
     */
    public static CharSequence[] getAccountNames(Context context, boolean addDefault) {
        ArrayList<CharSequence> names = new ArrayList<>();
        if (addDefault) names.add(context.getString(R.string.prefs_contact_account_default));
        try {
            for (Account account : AccountManager.get(context).getAccounts()) {
                if (!names.contains(account.name)) names.add(account.name);
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "getAccountNames E " + e.getMessage());
        }
        return names.toArray(new CharSequence[0]);
    }

    /** The credits the network offer gives (the maker's server setting pref_nw_offer_cnt). */
    public static int getCountNetworkOfferCredits(Context context) {
        return Crm.getIntPrefsByKey(context, "pref_nw_offer_cnt");
    }

    /** The gift notifications can be had while a gift campaign is set. */
    public static boolean isGiftNotifAvailable(Context context) {
        return !TextUtils.isEmpty(getHalyavaParam(context, 0));
    }

    /** The device's country (SIM, else network, else locale) is in the EU/EEA or the UK. */
    public static boolean isGDPRCountry(Context context) {
        String country = "";
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null) {
                country = tm.getSimCountryIso();
                if (TextUtils.isEmpty(country)) country = tm.getNetworkCountryIso();
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "isGDPRCountry E " + e.getMessage());
        }
        if (TextUtils.isEmpty(country)) country = Locale.getDefault().getCountry();
        return !TextUtils.isEmpty(country) && GDPR_COUNTRIES.contains("," + country.toUpperCase(Locale.US) + ",");
    }

    /**
     * How the app handles personal data. Its OK is the answer ("gdprey" = 2), after which the main
     * screen no longer asks; on the first run the user may also leave it for later.
     */
    public static void showGDPRDlg(final Activity activity, boolean firstRun) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(R.string.gdpr_dlg_title)
                .setMessage(R.string.gdpr_dlg_msg)
                .setCancelable(!firstRun)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Crm.savePrefsByKey(activity, "gdprey", 2);
                    }
                });
        if (firstRun) builder.setNegativeButton(R.string.ask_later, null);
        builder.show();
    }

    /** A feature of the Pro app: the dialog offers the Pro app in the store. */
    public static void ShowInforamtionAndOffersBuyProAlterDlg(final Activity activity, int titleRes, int msgRes) {
        new AlertDialog.Builder(activity)
                .setTitle(titleRes)
                .setMessage(msgRes)
                .setPositiveButton(R.string.get_pro, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        RateApp(activity, PRO_PACKAGE);
                    }
                })
                .setNegativeButton(R.string.later, null)
                .show();
    }
}
