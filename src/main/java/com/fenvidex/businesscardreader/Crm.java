package com.fenvidex.businesscardreader;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import org.json.JSONArray;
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


    // ======== requests to the CRMs ========

    /** Runs a prepared request: {HTTP status, body}, or null when no answer came. */
    static String[] execute(RestClient client, int method) {
        try {
            client.execute(method);
        } catch (Exception e) {
            Log.e(LOG_TAG, "execute E " + e.getMessage());
            return null;
        }
        if (client.getResponseCode() <= 0) return null;
        String body = client.getResponse();
        return new String[]{String.valueOf(client.getResponseCode()), body == null ? "" : body.trim()};
    }

    private static boolean isOk(String[] response) {
        return response != null && response[0].startsWith("2");
    }

    /**
     * The login test of the CRM type (TestConnectCrm): a non-empty answer (a session, a token or
     * an owner id) when the CRM accepts the credentials, "" when it refuses them.
     */
    public static String crmLogin(Context context, String crmType, String user, String pass, String url, String secKey, int attempt, boolean test) {
        try {
            String res;
            if ((res = loginGroup1(context, crmType, user, pass, url, secKey)) != null) return res;
            if ((res = loginGroup2(context, crmType, user, pass, url, secKey)) != null) return res;
            if ((res = loginGroup3(context, crmType, user, pass, url, secKey)) != null) return res;
            if ((res = loginGroup4(context, crmType, user, pass, url, secKey)) != null) return res;
            if ((res = loginGroup5(context, crmType, user, pass, url, secKey)) != null) return res;
            if ((res = loginGroup6(context, crmType, user, pass, url, secKey)) != null) return res;
            Log.e(LOG_TAG, "crmLogin: unknown type " + crmType);
            return "";
        } catch (Exception e) {
            Log.e(LOG_TAG, "crmLogin " + crmType + " E " + e.getMessage());
            return "";
        }
    }

    // ---- HubSpot (https://api.hubapi.com): an API key (the password, sent as hapikey) or OAuth
    // (the security key is the access token, the password the refresh token); the account's key
    // is the id of the HubSpot owner of the new contacts.

    public static final String HUBSPOT_API = "https://api.hubapi.com";
    static final String HUBSPOT_CLIENT_ID = "bcr-hubspot-client";
    static final String HUBSPOT_CLIENT_SECRET = "bcr-hubspot-secret";

    /** The access token is valid unless it is known to have expired (a token refreshed here is known). */
    public static boolean isHubspotTokenValid(Context context) {
        String token = getCrmSecurityKey(context);
        if (!token.equals(getPrefsByKey(context, "hs_token"))) return true;
        return System.currentTimeMillis() < getLongPrefsByKey(context, "hs_token_exp");
    }

    /** Gets a new access token with the refresh token (the password) and keeps both. */
    public static boolean refreshHubspotToken(Context context) {
        RestClient client = new RestClient(HUBSPOT_API + "/oauth/v1/token");
        client.addHeader("Content-Type", "application/x-www-form-urlencoded;charset=utf-8");
        client.addParam("grant_type", "refresh_token");
        client.addParam("client_id", HUBSPOT_CLIENT_ID);
        client.addParam("client_secret", HUBSPOT_CLIENT_SECRET);
        client.addParam("refresh_token", getCrmPassword(context));
        String[] r = execute(client, RestClient.POST_METHOD);
        if (!isOk(r)) {
            Log.e(LOG_TAG, "refreshHubspotToken " + (r == null ? "no answer" : r[0] + " " + r[1]));
            return false;
        }
        try {
            JSONObject jo = new JSONObject(r[1]);
            String token = jo.getString("access_token");
            CrmData.saveCrmSecurityKey(context, token, true);
            if (!TextUtils.isEmpty(jo.optString("refresh_token"))) CrmData.saveCrmPsw(context, jo.getString("refresh_token"), true);
            savePrefsByKey(context, "hs_token", token);
            savePrefsByKey(context, "hs_token_exp", System.currentTimeMillis() + jo.optLong("expires_in", 21600) * 1000L);
            return true;
        } catch (Exception e) {
            Log.e(LOG_TAG, "refreshHubspotToken E " + e.getMessage());
            return false;
        }
    }

    /**
     * The id of the HubSpot owner for new contacts: the owner whose e-mail is the account's
     * login, else the first owner; "" when HubSpot refuses the credentials. With saveOwner it
     * becomes the account's key.
     */
    public static String hubspotCrmLogin(Context context, String psw, String key, boolean saveOwner) {
        RestClient client = new RestClient(HUBSPOT_API + "/owners/v2/owners");
        if (TextUtils.isEmpty(key)) client.addParam("hapikey", psw);
        else client.addHeader("Authorization", "Bearer " + key);
        String[] r = execute(client, RestClient.GET_METHOD);
        if (r == null || !"200".equals(r[0])) return "";
        try {
            JSONArray owners = new JSONArray(r[1]);
            if (owners.length() == 0) return "";
            String ownerId = owners.getJSONObject(0).optString("ownerId");
            String login = getCrmUserName(context);
            for (int i = 0; i < owners.length(); i++) {
                if (owners.getJSONObject(i).optString("email").equalsIgnoreCase(login)) ownerId = owners.getJSONObject(i).optString("ownerId");
            }
            if (saveOwner) CrmData.saveCrmKey(context, ownerId, false);
            return ownerId;
        } catch (Exception e) {
            Log.e(LOG_TAG, "hubspotCrmLogin E " + e.getMessage());
            return "";
        }
    }


    // ======== group 1: Zoho, Pipedrive, Insightly, Close.io, OnePage, Salesflare (and HubSpot above) ========
    // ======== (group 1 start) ========

    /** The login test of this group's types (zohocrm pipedrivecrm insightlycrm closeiocrm onepagecrm salesflarecrm); null for other types. */
    private static String loginGroup1(Context context, String crmType, String user, String pass, String url, String secKey) {
        switch (crmType) {
            case "hubspotcrm":
                if (!TextUtils.isEmpty(secKey) && !isHubspotTokenValid(context)) refreshHubspotToken(context);
                return hubspotCrmLogin(context, pass, Crm.getCrmSecurityKey(context), false);
            case "zohocrm": {
                if (TextUtils.isEmpty(refreshZohoToken(context, pass))) return "";
                String[] r = requestToZoho(context, RestClient.GET_METHOD, "users", "type:CurrentUser", null, false);
                return idFromAnswer(r, "users", "id");
            }
            case "pipedrivecrm": {
                if (TextUtils.isEmpty(refreshPipedriveToken(context, pass))) return "";
                String[] r = requestToPipedriveCrm(context, RestClient.GET_METHOD, "users/me", "", null, false);
                return idFromAnswer(r, "data", "id");
            }
            case "insightlycrm":
                return idFromAnswer(requestToInsightly(context, pass, RestClient.GET_METHOD, "Users/Me", "", ""), null, "USER_ID");
            case "closeiocrm":
                return idFromAnswer(requestToCloseioCrm(context, pass, RestClient.GET_METHOD, "me/", "", null), null, "id");
            case "onepagecrm":
                return idFromAnswer(requestToOnePageCrm(context, user, pass, RestClient.GET_METHOD, "bootstrap.json", "", null), "data", "user");
            case "salesflarecrm":
                return idFromAnswer(salesflareRequest(pass, RestClient.GET_METHOD, "me", "", null), null, "id");
            default:
                return null;
        }
    }

    /**
     * The value of key in a 2xx JSON answer, inside its member holder (an object, or an array
     * whose first object is taken) when holder is given; "" for anything else.
     */
    private static String idFromAnswer(String[] r, String holder, String key) {
        if (!isOk(r)) {
            Log.e(LOG_TAG, "login " + (r == null ? "no answer" : r[0] + " " + r[1]));
            return "";
        }
        try {
            JSONObject jo = new JSONObject(r[1]);
            if (holder != null) {
                Object h = jo.get(holder);
                jo = h instanceof JSONArray ? ((JSONArray) h).getJSONObject(0) : (JSONObject) h;
            }
            Object id = jo.get(key);
            return id instanceof JSONObject ? ((JSONObject) id).optString("id") : String.valueOf(id);
        } catch (Exception e) {
            Log.e(LOG_TAG, "login E " + e.getMessage());
            return "";
        }
    }

    /** A "name:value" parameter of the senders (e.g. "term:Acme") as a query parameter. */
    private static void addColonParam(RestClient client, String param) {
        if (TextUtils.isEmpty(param)) return;
        int colon = param.indexOf(':');
        if (colon > 0) client.addParam(param.substring(0, colon), param.substring(colon + 1));
    }

    // ---- Zoho CRM (https://www.zohoapis.com/crm/v2, OAuth): the password is the refresh token,
    // the security key the access token, got from accounts.zoho.com when absent or refused.

    public static final String ZOHO_API = "https://www.zohoapis.com/crm/v2/";
    public static final String ZOHO_ACCOUNTS = "https://accounts.zoho.com";
    static final String ZOHO_CLIENT_ID = "bcr-zoho-client";
    static final String ZOHO_CLIENT_SECRET = "bcr-zoho-secret";

    /** Gets an access token with the refresh token and keeps it as the security key; "" when Zoho refuses. */
    static String refreshZohoToken(Context context, String refreshToken) {
        RestClient client = new RestClient(ZOHO_ACCOUNTS + "/oauth/v2/token");
        client.addParam("refresh_token", refreshToken);
        client.addParam("client_id", ZOHO_CLIENT_ID);
        client.addParam("client_secret", ZOHO_CLIENT_SECRET);
        client.addParam("grant_type", "refresh_token");
        String[] r = execute(client, RestClient.POST_METHOD);
        try {
            String token = isOk(r) ? new JSONObject(r[1]).optString("access_token") : "";
            if (TextUtils.isEmpty(token)) {
                Log.e(LOG_TAG, "refreshZohoToken " + (r == null ? "no answer" : r[0] + " " + r[1]));
                return "";
            }
            CrmData.saveCrmSecurityKey(context, token, true);
            return token;
        } catch (Exception e) {
            Log.e(LOG_TAG, "refreshZohoToken E " + e.getMessage());
            return "";
        }
    }

    /**
     * A Zoho API request: path under crm/v2; for the multipart method (7) fileOrParam is the file
     * to upload, otherwise a "name:value" query parameter. A refused token is refreshed once when
     * retry is set.
     */
    public static String[] requestToZoho(Context context, int method, String path, String fileOrParam, JSONObject body, boolean retry) {
        if (TextUtils.isEmpty(getCrmSecurityKey(context))) refreshZohoToken(context, getCrmPassword(context));
        RestClient client = new RestClient(ZOHO_API + path);
        client.addHeader("Authorization", "Zoho-oauthtoken " + getCrmSecurityKey(context));
        if (method == RestClient.POST_MULTIPART_METHOD) client.addMultipartFilePart("file", fileOrParam);
        else addColonParam(client, fileOrParam);
        if (body != null) client.setJSON(body);
        String[] r = execute(client, method);
        if (retry && r != null && "401".equals(r[0]) && !TextUtils.isEmpty(refreshZohoToken(context, getCrmPassword(context)))) {
            return requestToZoho(context, method, path, fileOrParam, body, false);
        }
        return r;
    }

    // ---- Pipedrive (https://api-proxy.pipedrive.com, OAuth): the password is the refresh token,
    // the security key the access token (the file upload in CardData reads it there).

    public static final String PIPEDRIVE_API = "https://api-proxy.pipedrive.com/";
    public static final String PIPEDRIVE_OAUTH = "https://oauth.pipedrive.com/oauth/token";
    static final String PIPEDRIVE_CLIENT_ID = "bcr-pipedrive-client";
    static final String PIPEDRIVE_CLIENT_SECRET = "bcr-pipedrive-secret";

    /** Gets an access token with the refresh token and keeps both; "" when Pipedrive refuses. */
    static String refreshPipedriveToken(Context context, String refreshToken) {
        RestClient client = new RestClient(PIPEDRIVE_OAUTH);
        client.addBaseAuthorization(PIPEDRIVE_CLIENT_ID, PIPEDRIVE_CLIENT_SECRET);
        client.addParam("grant_type", "refresh_token");
        client.addParam("refresh_token", refreshToken);
        String[] r = execute(client, RestClient.POST_METHOD);
        try {
            String token = isOk(r) ? new JSONObject(r[1]).optString("access_token") : "";
            if (TextUtils.isEmpty(token)) {
                Log.e(LOG_TAG, "refreshPipedriveToken " + (r == null ? "no answer" : r[0] + " " + r[1]));
                return "";
            }
            CrmData.saveCrmSecurityKey(context, token, true);
            String refresh = new JSONObject(r[1]).optString("refresh_token");
            if (!TextUtils.isEmpty(refresh)) CrmData.saveCrmPsw(context, refresh, true);
            return token;
        } catch (Exception e) {
            Log.e(LOG_TAG, "refreshPipedriveToken E " + e.getMessage());
            return "";
        }
    }

    /** A Pipedrive API request (param "name:value" goes to the query); a refused token is refreshed once when retry is set. */
    public static String[] requestToPipedriveCrm(Context context, int method, String path, String param, JSONObject body, boolean retry) {
        if (TextUtils.isEmpty(getCrmSecurityKey(context))) refreshPipedriveToken(context, getCrmPassword(context));
        RestClient client = new RestClient(PIPEDRIVE_API + path);
        client.addHeader("Authorization", "Bearer " + getCrmSecurityKey(context));
        addColonParam(client, param);
        if (body != null) client.setJSON(body);
        String[] r = execute(client, method);
        if (retry && r != null && "401".equals(r[0]) && !TextUtils.isEmpty(refreshPipedriveToken(context, getCrmPassword(context)))) {
            return requestToPipedriveCrm(context, method, path, param, body, false);
        }
        return r;
    }

    // ---- Insightly (https://api.insight.ly/v2.2): the password is the API key (basic auth).

    public static final String INSIGHTLY_API = "https://api.insight.ly/v2.2/";

    public static String[] requestToInsightly(Context context, String apiKey, int method, String path, String param, String body) {
        RestClient client = new RestClient(INSIGHTLY_API + path);
        client.addBaseAuthorization(apiKey, "");
        addColonParam(client, param);
        if (method != RestClient.GET_METHOD) client.setJSON(body);
        return execute(client, method);
    }

    // ---- Close.io (https://app.close.io/api/v1): the password is the API key (basic auth).

    public static final String CLOSEIO_API = "https://app.close.io/api/v1/";

    public static String[] requestToCloseioCrm(Context context, String key, int method, String path, String param, JSONObject body) {
        RestClient client = new RestClient(CLOSEIO_API + path);
        client.addBaseAuthorization(key, "");
        addColonParam(client, param);
        if (body != null) client.setJSON(body);
        return execute(client, method);
    }

    // ---- OnePage CRM (https://app.onepagecrm.com/api/v3): the login is the user id, the
    // password the API key (basic auth).

    public static final String ONEPAGE_API = "https://app.onepagecrm.com/api/v3/";

    public static String[] requestToOnePageCrm(Context context, String key, String secret, int method, String path, String param, JSONObject body) {
        RestClient client = new RestClient(ONEPAGE_API + path);
        client.addBaseAuthorization(key, secret);
        addColonParam(client, param);
        if (body != null) client.setJSON(body);
        return execute(client, method);
    }

    // ---- Salesflare (https://api.salesflare.com): the password is the API key (bearer); the
    // security key, when set, is the id of the owner of new contacts.

    public static final String SALESFLARE_API = "https://api.salesflare.com/";

    /**
     * A Salesflare request with the account's API key; the body is JSON text (the contacts
     * array). Salesflare takes every field of a contact in the body, so isExtraField changes nothing.
     */
    public static String[] requestToSalesflareCrm(Context context, int method, String path, String param, String body, boolean isExtraField) {
        return salesflareRequest(getCrmPassword(context), method, path, param, body);
    }

    private static String[] salesflareRequest(String apiKey, int method, String path, String param, String body) {
        RestClient client = new RestClient(SALESFLARE_API + path);
        client.addHeader("Authorization", "Bearer " + apiKey);
        addColonParam(client, param);
        if (body != null) client.setJSON(body);
        return execute(client, method);
    }

    // ======== (group 1 end) ========


    // ======== group 2: Solve, PipelineDeals, ProsperWorks, Act!, Act! Premium ========
    // ======== (group 2 start) ========

    /** The login test of this group's types (solvecrm pipelinedealscrm prosperworkscrm actcrm actpremcrm); null for other types. */
    private static String loginGroup2(Context context, String crmType, String user, String pass, String url, String secKey) {
        return null; // TODO
    }

    public static String[] requestToSolveCrm(Context context, String key, String secret, int method, String path, String param, JSONObject body) {
        throw new UnsupportedOperationException("TODO");
    }

    public static String[] requestToPipelineDealsCrm(Context context, String apiKey, int method, String path, String param, JSONObject body) {
        throw new UnsupportedOperationException("TODO");
    }

    public static String[] requestToActCrm(Context context, String apiKey, int method, String path, String param, JSONObject body) {
        throw new UnsupportedOperationException("TODO");
    }

    public static String[] requestToActPremCrm(Context context, String url, String login, String pass, String key, int method, String path, String descr, JSONObject body, boolean retry) {
        throw new UnsupportedOperationException("TODO");
    }

    // ======== (group 2 end) ========


    // ======== group 3: SuiteCRM/SugarCRM/FibreCRM, Vtiger, Salesforce, MS Dynamics, Bitrix24, amoCRM ========
    // ======== (group 3 start) ========

    /** The login test of this group's types (suitecrm sugarcrm fibrecrm vtigercrm salesforcecrm msdynamicscrm bitrix24 amocrm); null for other types. */
    private static String loginGroup3(Context context, String crmType, String user, String pass, String url, String secKey) {
        return null; // TODO
    }

    public static String getSuiteCrmApiUrl(String url) {
        throw new UnsupportedOperationException("TODO");
    }

    public static String suiteLoginCrm(Context context, String user, String pass, String url, boolean test) {
        throw new UnsupportedOperationException("TODO");
    }

    public static String[] suiteRequest(Context context, int method, String url, String params, String body) {
        throw new UnsupportedOperationException("TODO");
    }

    public static String getVtigerCrmApiUrl(String url) {
        throw new UnsupportedOperationException("TODO");
    }

    public static String vtigerCrmLogin(String user, String accessKey, String url, boolean sessionOnly) {
        throw new UnsupportedOperationException("TODO");
    }

    public static String salesForceCrmGetToken(Context context, String login, String pass, String secKey) {
        throw new UnsupportedOperationException("TODO");
    }

    public static String salesForceCrmGetTokenNew(Context context, String secKey) {
        throw new UnsupportedOperationException("TODO");
    }

    public static String[] salesforceRequest(Context context, String token, String url, int method, String body, boolean retry) {
        throw new UnsupportedOperationException("TODO");
    }

    public static String getSalesForceCrmApiSaveUrl(String instanceUrl, String path) {
        throw new UnsupportedOperationException("TODO");
    }

    public static String[] msDynamicsRequest(Context context, String url, int method, String param, String body, boolean retry) {
        throw new UnsupportedOperationException("TODO");
    }

    public static String getMsdynamicsCrmConstantBaseUrl(Context context, String url, String user, String pass, boolean save) {
        throw new UnsupportedOperationException("TODO");
    }

    public static String bitrixGetUrlWithWebhook(String webhook, boolean maskForLog) {
        throw new UnsupportedOperationException("TODO");
    }

    public static String bitrixGetUserIdFromWebhook(String webhook) {
        throw new UnsupportedOperationException("TODO");
    }

    public static String amoCrmLogin(Context context, String user, String pass, String url) {
        throw new UnsupportedOperationException("TODO");
    }

    // ======== (group 3 end) ========


    // ======== group 4: Zurmo, OroCRM, Highrise, Base, Capsule ========
    // ======== (group 4 start) ========

    /** The login test of this group's types (zurmocrm orocrm highrisecrm basecrm capsulecrm); null for other types. */
    private static String loginGroup4(Context context, String crmType, String user, String pass, String url, String secKey) {
        return null; // TODO
    }

    public static String zurmoCrmLogin(Context context, String url, String user, String pass) {
        throw new UnsupportedOperationException("TODO");
    }

    public static String[] requestToOroCrm(Context context, String url, String login, String pass, int method, String entity, String extraPath, JSONObject body) {
        throw new UnsupportedOperationException("TODO");
    }

    public static String highriseCrmLogin(Context context, String user, String pass, String url, boolean test) {
        throw new UnsupportedOperationException("TODO");
    }

    public static String getHighriseCrmApiUrl(String url, String resource) {
        throw new UnsupportedOperationException("TODO");
    }

    public static String baseCrmLogin(Context context, String user, String pass, boolean test) {
        throw new UnsupportedOperationException("TODO");
    }

    public static String capsuleCrmLogin(Context context) {
        throw new UnsupportedOperationException("TODO");
    }

    // ======== (group 4 end) ========


    // ======== group 5: bpm'online, Megaplan, Infusionsoft, Google Sheets, Workbooks ========
    // ======== (group 5 start) ========

    /** The login test of this group's types (bpmonline megaplancrm infusioncrm googlesheet workbookscrm); null for other types. */
    private static String loginGroup5(Context context, String crmType, String user, String pass, String url, String secKey) {
        return null; // TODO
    }

    public static String bpmOnlineCrmLogin(Context context, String user, String pass, String url) {
        throw new UnsupportedOperationException("TODO");
    }

    public static String getBpmOnlineCrmApiServiceUrl(String crmUrl) {
        throw new UnsupportedOperationException("TODO");
    }

    public static String getIdByNameForCollectionInBpmOnlineCrm(String login, String pass, String url, String collection, String field, String value) {
        throw new UnsupportedOperationException("TODO");
    }

    public static String createIdByNameForCollectionInBpmOnlineCrm(String login, String pass, String url, String collection, String field, String value) {
        throw new UnsupportedOperationException("TODO");
    }

    public static String[] requestToMegaplanCrm(Context context, String login, String pass, String domain, String fullUrl, int method, String body) {
        throw new UnsupportedOperationException("TODO");
    }

    public static String googlesheetCrmLogin(Context context, String url) {
        throw new UnsupportedOperationException("TODO");
    }

    public static String getGooglesheetIdFromUrl(String url) {
        throw new UnsupportedOperationException("TODO");
    }

    public static String getGoogleSheetToken(Context context, boolean forceRefresh) {
        throw new UnsupportedOperationException("TODO");
    }

    public static String[] getGoogleSheetProperty(String spreadsheetId, String token) {
        throw new UnsupportedOperationException("TODO");
    }

    public static String[] getGoogleSheetResponse(String url, int method, String token, String param, String body) {
        throw new UnsupportedOperationException("TODO");
    }

    public static boolean tryProcessErrorGoogleSheet(String[] response, ErrorLog.TypeTask type) {
        throw new UnsupportedOperationException("TODO");
    }

    public static String workbooksCrmLogin(Context context, String user, String pass, String dbId) {
        throw new UnsupportedOperationException("TODO");
    }

    // ======== (group 5 end) ========


    // ======== group 6: Nimble, Apptivo, SalesforceIQ, Freshsales ========
    // ======== (group 6 start) ========

    /** The login test of this group's types (nimblecrm apptivocrm salesforceiqcrm freshsalescrm); null for other types. */
    private static String loginGroup6(Context context, String crmType, String user, String pass, String url, String secKey) {
        return null; // TODO
    }

    public static String nimbleCrmLogin(Context context, String psw, String secKey, boolean test) {
        throw new UnsupportedOperationException("TODO");
    }

    public static boolean nimbleRefresh(Context context) {
        throw new UnsupportedOperationException("TODO");
    }

    public static String[] requestToApptivoCrm(Context context, String key, String secret, int method, String entity, String action, String dataParamName, JSONObject data) {
        throw new UnsupportedOperationException("TODO");
    }

    public static String[] requestToSalesforceIQCrm(Context context, String key, String secret, int method, String path, String param, JSONObject body) {
        throw new UnsupportedOperationException("TODO");
    }

    public static String freshsalesGetOwnerId(Context context, String userName) {
        throw new UnsupportedOperationException("TODO");
    }

    public static String freshsalesGetUrl(Context context, String path) {
        throw new UnsupportedOperationException("TODO");
    }

    public static String[] requestToFreshsalesCrm(Context context, int method, String path, String params, JSONObject body) {
        throw new UnsupportedOperationException("TODO");
    }

    // ======== (group 6 end) ========
}
