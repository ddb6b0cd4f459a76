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
            default:
                return null;
        }
    }

    public static String[] requestToZoho(Context context, int method, String path, String fileOrParam, JSONObject body, boolean retry) {
        throw new UnsupportedOperationException("TODO");
    }

    public static String[] requestToPipedriveCrm(Context context, int method, String path, String param, JSONObject body, boolean retry) {
        throw new UnsupportedOperationException("TODO");
    }

    public static String[] requestToInsightly(Context context, String apiKey, int method, String path, String param, String body) {
        throw new UnsupportedOperationException("TODO");
    }

    public static String[] requestToCloseioCrm(Context context, String key, int method, String path, String param, JSONObject body) {
        throw new UnsupportedOperationException("TODO");
    }

    public static String[] requestToOnePageCrm(Context context, String key, String secret, int method, String path, String param, JSONObject body) {
        throw new UnsupportedOperationException("TODO");
    }

    public static String[] requestToSalesflareCrm(Context context, int method, String path, String param, String body, boolean isExtraField) {
        throw new UnsupportedOperationException("TODO");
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
    // (Infusionsoft's sender makes its own requests and token refreshes in CardData.)
    // Classes outside java.lang are named in full here, to keep the file's imports as they are.

    /**
     * The login test of this group's types (bpmonline megaplancrm googlesheet workbookscrm;
     * infusioncrm has none); null for other types.
     */
    private static String loginGroup5(Context context, String crmType, String user, String pass, String url, String secKey) {
        switch (crmType) {
            case "bpmonline":
                return bpmOnlineCrmLogin(context, user, pass, url);
            case "megaplancrm":
                return megaplanCrmLogin(context, user, pass, url);
            case "googlesheet":
                return googlesheetCrmLogin(context, url);
            case "workbookscrm":
                return workbooksCrmLogin(context, user, pass, "");
            default:
                return null;
        }
    }

    /** The value of a cookie that the answer to the client's request set, "" when it set none. */
    private static String cookieValue(RestClient client, String name) {
        String cookie = client.getCookies(name + "=");
        return cookie.startsWith(name + "=") ? cookie.substring(name.length() + 1) : "";
    }

    // ---- bpm'online (Creatio; the site is the account's URL): forms authentication
    // (ServiceModel/AuthService.svc/Login) gives the .ASPXAUTH cookie, kept as the security key,
    // and the BPMCSRF token, kept in tmp2 as it is (requestToBpmCrm sends both); the data go
    // through the site's OData service.

    /** The site's root: the URL without trailing "/" and without the workspace "/0". */
    private static String bpmOnlineSiteUrl(String crmUrl) {
        return Utils.trimEndingW(crmUrl).replaceFirst("/0$", "");
    }

    /** Logs in and keeps the session; its .ASPXAUTH value, "" when the site refuses the login. */
    public static String bpmOnlineCrmLogin(Context context, String user, String pass, String url) {
        try {
            RestClient client = new RestClient(bpmOnlineSiteUrl(url) + "/ServiceModel/AuthService.svc/Login");
            client.addHeader("Content-Type", "application/json; charset=utf-8");
            client.addHeader("ForceUseSession", "true");
            client.setJSON(new JSONObject().put("UserName", user).put("UserPassword", pass));
            String[] r = execute(client, RestClient.POST_JSON_METHOD);
            // the site answers 200 also for a refused login, with a non-zero Code and its Message
            if (!isOk(r) || new JSONObject(r[1]).optInt("Code", -1) != 0) {
                Log.e(LOG_TAG, "bpmOnlineCrmLogin " + (r == null ? "no answer" : r[0] + " " + r[1]));
                return "";
            }
            String auth = cookieValue(client, ".ASPXAUTH");
            if (TextUtils.isEmpty(auth)) return "";
            CrmData.saveCrmSecurityKey(context, auth, true);
            CrmData.setTmp2Field(cookieValue(client, "BPMCSRF"), true);
            return auth;
        } catch (Exception e) {
            Log.e(LOG_TAG, "bpmOnlineCrmLogin E " + e.getMessage());
            return "";
        }
    }

    /** The OData service of the site, ending in "/" (a collection name is appended to it). */
    public static String getBpmOnlineCrmApiServiceUrl(String crmUrl) {
        return bpmOnlineSiteUrl(crmUrl) + "/0/ServiceModel/EntityDataService.svc/";
    }

    /** The Id of the first row of the collection whose field equals the value (basic auth); "" when none. */
    public static String getIdByNameForCollectionInBpmOnlineCrm(String login, String pass, String url, String collection, String field, String value) {
        try {
            RestClient client = new RestClient(getBpmOnlineCrmApiServiceUrl(url) + collection);
            client.addHeader("Accept", "application/json;odata=verbose");
            client.addBaseAuthorization(login, pass);
            client.addParam("$select", "Id");
            client.addParam("$filter", field + " eq '" + value.replace("'", "''") + "'");
            String[] r = execute(client, RestClient.GET_METHOD);
            if (!isOk(r)) return "";
            JSONArray rows = new JSONObject(r[1]).getJSONObject("d").getJSONArray("results");
            return rows.length() == 0 ? "" : rows.getJSONObject(0).optString("Id");
        } catch (Exception e) {
            Log.e(LOG_TAG, "getIdByNameForCollectionInBpmOnlineCrm E " + e.getMessage());
            return "";
        }
    }

    /** Adds a row with the field set to the value to the collection (basic auth); its Id, "" on failure. */
    public static String createIdByNameForCollectionInBpmOnlineCrm(String login, String pass, String url, String collection, String field, String value) {
        try {
            RestClient client = new RestClient(getBpmOnlineCrmApiServiceUrl(url) + collection);
            client.addHeader("Content-Type", "application/json;odata=verbose");
            client.addHeader("Accept", "application/json;odata=verbose");
            client.addBaseAuthorization(login, pass);
            client.setJSON(new JSONObject().put(field, value));
            String[] r = execute(client, RestClient.POST_JSON_METHOD);
            if (r == null || !"201".equals(r[0])) return "";
            return new JSONObject(r[1]).getJSONObject("d").optString("Id");
        } catch (Exception e) {
            Log.e(LOG_TAG, "createIdByNameForCollectionInBpmOnlineCrm E " + e.getMessage());
            return "";
        }
    }

    // ---- Megaplan (the account's URL is its domain, e.g. firm.megaplan.ru): the login and the
    // MD5 of the password get an AccessId and a SecretKey (BumsCommonApiV01/User/authorize.api),
    // kept as the account's key and security key; each request is signed with them.

    /** Logs in and keeps the AccessId and SecretKey; the AccessId, "" when Megaplan refuses the login. */
    static String megaplanCrmLogin(Context context, String login, String pass, String domain) {
        try {
            RestClient client = new RestClient(Utils.changeUrlToPrefixHttps(Utils.trimEndingW(domain)) + "/BumsCommonApiV01/User/authorize.api");
            client.addHeader("Content-Type", "application/x-www-form-urlencoded");
            client.addHeader("Accept", "application/json");
            client.addParam("Login", login);
            byte[] md5 = java.security.MessageDigest.getInstance("MD5").digest(pass.getBytes("UTF-8"));
            client.addParam("Password", String.format("%032x", new java.math.BigInteger(1, md5)));
            String[] r = execute(client, RestClient.POST_METHOD);
            JSONObject jo = r == null || !"200".equals(r[0]) ? null : new JSONObject(r[1]);
            if (jo == null || !"ok".equals(jo.getJSONObject("status").optString("code"))) {
                Log.e(LOG_TAG, "megaplanCrmLogin " + (r == null ? "no answer" : r[0] + " " + r[1]));
                return "";
            }
            JSONObject data = jo.getJSONObject("data");
            CrmData.saveCrmKey(context, data.getString("AccessId"), true);
            CrmData.saveCrmSecurityKey(context, data.getString("SecretKey"), true);
            return data.getString("AccessId");
        } catch (Exception e) {
            Log.e(LOG_TAG, "megaplanCrmLogin E " + e.getMessage());
            return "";
        }
    }

    /**
     * Sends a signed request to the full URL (GET: its query is the request; POST: body is the
     * url-encoded form); logs in first when no keys are kept, and once again when Megaplan refuses
     * the keys (401). {status, body}, or null.
     */
    public static String[] requestToMegaplanCrm(Context context, String login, String pass, String domain, String fullUrl, int method, String body) {
        if (TextUtils.isEmpty(getCrmKey(context)) || TextUtils.isEmpty(getCrmSecurityKey(context))) {
            if (TextUtils.isEmpty(megaplanCrmLogin(context, login, pass, domain))) return null;
        }
        String[] r = megaplanSignedRequest(getCrmKey(context), getCrmSecurityKey(context), fullUrl, method, body);
        if (r != null && "401".equals(r[0]) && !TextUtils.isEmpty(megaplanCrmLogin(context, login, pass, domain))) {
            r = megaplanSignedRequest(getCrmKey(context), getCrmSecurityKey(context), fullUrl, method, body);
        }
        return r;
    }

    /**
     * The request signed as Megaplan's API v1 asks: X-Authorization "AccessId:signature", the
     * signature the Base64 of the hex HMAC-SHA1 (with the SecretKey) of
     * "METHOD\n\nContent-Type\nDate\nhost/path?query".
     */
    private static String[] megaplanSignedRequest(String accessId, String secretKey, String fullUrl, int method, String body) {
        try {
            boolean get = method == RestClient.GET_METHOD;
            String contentType = get ? "" : "application/x-www-form-urlencoded";
            String date = new java.text.SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", java.util.Locale.US).format(new java.util.Date());
            String toSign = (get ? "GET" : "POST") + "\n\n" + contentType + "\n" + date + "\n" + fullUrl.replaceFirst("(?i)^https?://", "");
            javax.crypto.Mac mac = javax.crypto.Mac.getInstance("HmacSHA1");
            mac.init(new javax.crypto.spec.SecretKeySpec(secretKey.getBytes("UTF-8"), "HmacSHA1"));
            String hex = String.format("%040x", new java.math.BigInteger(1, mac.doFinal(toSign.getBytes("UTF-8"))));
            RestClient client = new RestClient(fullUrl);
            client.addHeader("Date", date);
            client.addHeader("Accept", "application/json");
            client.addHeader("X-Authorization", accessId + ":" + android.util.Base64.encodeToString(hex.getBytes("UTF-8"), android.util.Base64.NO_WRAP));
            if (!get) {
                client.addHeader("Content-Type", contentType);
                for (String pair : TextUtils.isEmpty(body) ? new String[0] : body.split("&")) {
                    String[] kv = pair.split("=", 2);
                    client.addParam(java.net.URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? java.net.URLDecoder.decode(kv[1], "UTF-8") : "");
                }
            }
            return execute(client, get ? RestClient.GET_METHOD : RestClient.POST_METHOD);
        } catch (Exception e) {
            Log.e(LOG_TAG, "megaplanSignedRequest E " + e.getMessage());
            return null;
        }
    }

    // ---- Google Sheets (the account's URL is the spreadsheet's): an OAuth2 token of the
    // spreadsheets scope for the Google account signed in on the device (Play services'
    // GoogleAuthUtil). A token is checked once with Google's tokeninfo and then taken as valid
    // until it expires (prefs gs_token, gs_token_exp); one Google refuses is dropped for a new one.

    static final String GOOGLE_SHEETS_SCOPE = "oauth2:https://www.googleapis.com/auth/spreadsheets";
    static final String GOOGLE_TOKENINFO = "https://oauth2.googleapis.com/tokeninfo";

    /** The spreadsheet's title when the signed-in account may use it, "" otherwise. */
    public static String googlesheetCrmLogin(Context context, String url) {
        String id = getGooglesheetIdFromUrl(url);
        if (TextUtils.isEmpty(id)) return "";
        String token = getGoogleSheetToken(context, false);
        if (TextUtils.isEmpty(token)) return "";
        String[] r = getGoogleSheetProperty(id, token);
        if (r == null || !"200".equals(r[0])) {
            tryProcessErrorGoogleSheet(r, ErrorLog.TypeTask.LOGIN);
            return "";
        }
        try {
            JSONObject props = new JSONObject(r[1]).optJSONObject("properties");
            return props == null || TextUtils.isEmpty(props.optString("title")) ? id : props.optString("title");
        } catch (Exception e) {
            return id;
        }
    }

    /** The id in a spreadsheet URL (https://docs.google.com/spreadsheets/d/<id>/edit...), "" when there is none. */
    public static String getGooglesheetIdFromUrl(String url) {
        if (TextUtils.isEmpty(url)) return "";
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("/spreadsheets/d/([a-zA-Z0-9_-]+)").matcher(url);
        return m.find() ? m.group(1) : "";
    }

    /** The signed-in account's token; with forceRefresh a new one in place of the current one. "" when there is none. */
    public static String getGoogleSheetToken(Context context, boolean forceRefresh) {
        String name = GoogleHelper.getEmailAccount();
        if (TextUtils.isEmpty(name)) {
            Log.e(LOG_TAG, "getGoogleSheetToken: no Google account");
            return "";
        }
        try {
            android.accounts.Account account = new android.accounts.Account(name, com.google.android.gms.auth.GoogleAuthUtil.GOOGLE_ACCOUNT_TYPE);
            String token = com.google.android.gms.auth.GoogleAuthUtil.getToken(context, account, GOOGLE_SHEETS_SCOPE);
            if (forceRefresh || !isGoogleTokenValid(context, token)) {
                com.google.android.gms.auth.GoogleAuthUtil.clearToken(context, token);
                token = com.google.android.gms.auth.GoogleAuthUtil.getToken(context, account, GOOGLE_SHEETS_SCOPE);
                if (!isGoogleTokenValid(context, token)) return "";
            }
            return token;
        } catch (Exception e) {
            Log.e(LOG_TAG, "getGoogleSheetToken E " + e.getMessage());
            return "";
        }
    }

    /** Whether Google takes the token: known to, until it expires, or as its tokeninfo answers. */
    private static boolean isGoogleTokenValid(Context context, String token) {
        if (token.equals(getPrefsByKey(context, "gs_token")) && System.currentTimeMillis() < getLongPrefsByKey(context, "gs_token_exp")) {
            return true;
        }
        RestClient client = new RestClient(GOOGLE_TOKENINFO);
        client.addParam("access_token", token);
        String[] r = execute(client, RestClient.GET_METHOD);
        if (!isOk(r)) return false;
        try {
            long expiresIn = new JSONObject(r[1]).optLong("expires_in", 0);
            if (expiresIn <= 0) return false;
            savePrefsByKey(context, "gs_token", token);
            savePrefsByKey(context, "gs_token_exp", System.currentTimeMillis() + expiresIn * 1000L);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** The spreadsheet's title and its sheets' properties: {status, body}, or null. */
    public static String[] getGoogleSheetProperty(String spreadsheetId, String token) {
        RestClient client = new RestClient("https://sheets.googleapis.com/v4/spreadsheets/" + spreadsheetId);
        client.addHeader("Authorization", "Bearer " + token);
        client.addParam("fields", "properties.title,sheets.properties");
        return execute(client, RestClient.GET_METHOD);
    }

    /** A Sheets API request to the full URL with the JSON body; param "a=1&b=2" adds query parameters. {status, body}, or null. */
    public static String[] getGoogleSheetResponse(String url, int method, String token, String param, String body) {
        RestClient client = new RestClient(url);
        client.addHeader("Authorization", "Bearer " + token);
        client.addHeader("Content-Type", "application/json; charset=utf-8");
        for (String pair : TextUtils.isEmpty(param) ? new String[0] : param.split("&")) {
            String[] kv = pair.split("=", 2);
            client.addParam(kv[0], kv.length > 1 ? kv[1] : "");
        }
        if (!TextUtils.isEmpty(body)) client.setJSON(body);
        return execute(client, method);
    }

    /** Logs Google's error of the answer ({"error":{code,message,status}}); false when it holds none. */
    public static boolean tryProcessErrorGoogleSheet(String[] response, ErrorLog.TypeTask type) {
        if (response == null || TextUtils.isEmpty(response[1])) return false;
        try {
            JSONObject error = new JSONObject(response[1]).getJSONObject("error");
            ErrorLog.set(error.optInt("code", Utils.strToInt(response[0], 0)), error.optString("message"), error.optString("status"), true, type);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    // ---- Workbooks (https://secure.workbooks.com): the login and password, with the account's
    // database, open a session. The account's key keeps it as the sender reads it:
    // {"db_id","id","lead_id","token","session_id"}: the database, the user's queues of people and
    // of sales leads (assigned_to), the session's authenticity token and its cookie.

    public static final String WORKBOOKS_API = "https://secure.workbooks.com";

    /**
     * Logs in to the database dbId ("": the key's database, else the user's default one) and
     * keeps the session in the key; the session id, "" when Workbooks refuses the login.
     */
    public static String workbooksCrmLogin(Context context, String user, String pass, String dbId) {
        try {
            JSONObject key;
            try {
                key = new JSONObject(CrmData.getCrmKey(context));
            } catch (Exception e) {
                key = new JSONObject();
            }
            if (TextUtils.isEmpty(dbId) && key.optInt("db_id") > 0) dbId = String.valueOf(key.optInt("db_id"));
            RestClient client = workbooksLoginClient(user, pass, dbId);
            String[] r = execute(client, RestClient.POST_METHOD);
            if (r != null && "403".equals(r[0]) && TextUtils.isEmpty(dbId)) {
                // the user has several databases and none was chosen: the default one
                dbId = new JSONObject(r[1]).optString("default_database_id");
                client = workbooksLoginClient(user, pass, dbId);
                r = execute(client, RestClient.POST_METHOD);
            }
            String session = cookieValue(client, "Workbooks-Session");
            if (r == null || !"200".equals(r[0]) || TextUtils.isEmpty(session)) {
                Log.e(LOG_TAG, "workbooksCrmLogin " + (r == null ? "no answer" : r[0] + " " + r[1]));
                return "";
            }
            JSONObject jo = new JSONObject(r[1]);
            JSONObject queues = jo.optJSONObject("my_queues");
            key.put("db_id", TextUtils.isEmpty(dbId) ? jo.optInt("database_id") : Integer.parseInt(dbId));
            if (queues != null && queues.has("Private::Crm::Person")) key.put("id", queues.getInt("Private::Crm::Person"));
            if (queues != null && queues.has("Private::Crm::SalesLead")) key.put("lead_id", queues.getInt("Private::Crm::SalesLead"));
            key.put("token", jo.getString("authenticity_token"));
            key.put("session_id", session);
            CrmData.saveCrmKey(context, key.toString(), true);
            return session;
        } catch (Exception e) {
            Log.e(LOG_TAG, "workbooksCrmLogin E " + e.getMessage());
            return "";
        }
    }

    private static RestClient workbooksLoginClient(String user, String pass, String dbId) {
        RestClient client = new RestClient(WORKBOOKS_API + "/login.api");
        client.addHeader("Content-Type", "application/x-www-form-urlencoded");
        client.addParam("client", "api");
        client.addParam("api_version", "1");
        client.addParam("json", "pretty");
        client.addParam("username", user);
        client.addParam("password", pass);
        if (!TextUtils.isEmpty(dbId)) client.addParam("logical_database_id", dbId);
        return client;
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
