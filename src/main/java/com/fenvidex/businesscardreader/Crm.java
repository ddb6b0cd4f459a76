package com.fenvidex.businesscardreader;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import org.json.JSONObject;

/**
 * The app's settings store (SharedPreferences "Prefs", shared with the maker's server settings),
 * the corporate key, and the current CRM account as CrmData selects it.
 */
public class Crm {

    private static final String LOG_TAG = "Crm";
    public static final String PREFS_NAME = "Prefs";
    private static final String CORPORATE_KEY = "corp_key";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static String getPrefsByKey(Context context, String key) {
        return prefs(context).getString(key, "");
    }

    public static int getIntPrefsByKey(Context context, String key) {
        return prefs(context).getInt(key, 0);
    }

    public static long getLongPrefsByKey(Context context, String key) {
        return prefs(context).getLong(key, 0L);
    }

    public static boolean getBoolPrefsByKey(Context context, String key) {
        return prefs(context).getBoolean(key, false);
    }

    public static void savePrefsByKey(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).apply();
    }

    public static void savePrefsByKey(Context context, String key, int value) {
        prefs(context).edit().putInt(key, value).apply();
    }

    public static void savePrefsByKey(Context context, String key, long value) {
        prefs(context).edit().putLong(key, value).apply();
    }

    public static void savePrefsByKey(Context context, String key, boolean value) {
        prefs(context).edit().putBoolean(key, value).apply();
    }

    // ---- corporate licence ----

    public static String getCorporateKey(Context context) {
        return getPrefsByKey(context, CORPORATE_KEY);
    }

    public static void saveCorporateKey(Context context, String key) {
        savePrefsByKey(context, CORPORATE_KEY, key);
    }

    public static boolean isCorporateUser(Context context) {
        return !TextUtils.isEmpty(getCorporateKey(context));
    }

    /** Corporate users buy from the corporate price list. */
    public static boolean isBillingCorpPricePage(Context context) {
        return isCorporateUser(context);
    }

    // ---- the current CRM account ----

    /** The type key of the current CRM, e.g. "zohocrm" (CrmData's crm.tp). */
    public static String getTypeCrmFromSet(Context context) {
        return CrmData.get_crm_type();
    }

    public static String getTypeOfCrm(Context context) {
        return CrmData.get_crm_type();
    }

    /** "data2crm" or "bcr2crm", the provider column of the current CRM. */
    public static String getCrmProvider(Context context) {
        String provider = CrmData.get_crm_provider();
        return TextUtils.isEmpty(provider) ? "bcr2crm" : provider;
    }

    public static String getCrmKey(Context context) {
        return CrmData.getCrmKey(context);
    }

    public static String getCrmUrl(Context context) {
        return CrmData.getCrmUrl(context);
    }

    public static String getCrmUserName(Context context) {
        return CrmData.getCrmUserName(context);
    }

    public static String getCrmPassword(Context context) {
        return CrmData.getCrmPassword(context);
    }

    public static String getCrmSecurityKey(Context context) {
        return CrmData.getCrmSecurityKey(context);
    }

    public static boolean isLeadNeedSave(Context context) {
        return CrmData.isLeadNeedSave(context);
    }

    public static void saveCrmAccountInfo(Context context, String url, String userName, String psw, String key, String secret, boolean saveEmptyValue) {
        CrmData.saveCrmAccountInfo(context, url, userName, psw, key, secret, saveEmptyValue);
    }

    /** A value of the account's tmp2 JSON (campaign_id, lead_source, lead_status), "" when absent. */
    public static String getTmp2Value(Context context, String key) {
        String tmp2 = CrmData.getTmp2Field();
        if (TextUtils.isEmpty(tmp2)) return "";
        try {
            return new JSONObject(tmp2).optString(key, "");
        } catch (Exception e) {
            Log.e(LOG_TAG, "getTmp2Value E " + e.getMessage());
            return "";
        }
    }

    /** The lead source that leads of the current account carry. */
    public static String getLeadSource() {
        String source = getTmp2Value(BaseBusinessCardReaderApplication.getAppContext(), "lead_source");
        return TextUtils.isEmpty(source) ? "Business Card Reader" : source;
    }

    /** The status that new leads of the current account get. */
    public static String getLeadStatus() {
        String status = getTmp2Value(BaseBusinessCardReaderApplication.getAppContext(), "lead_status");
        return TextUtils.isEmpty(status) ? "New" : status;
    }
}
