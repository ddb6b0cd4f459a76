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
     * Keeps the tokens of an OAuth token answer: the access token as the security key, a new
     * refresh token as the password. The answer, or null when the CRM refused (logged as name).
     */
    private static JSONObject keepOAuthTokens(Context context, String[] r, String name) {
        try {
            JSONObject jo = isOk(r) ? new JSONObject(r[1]) : null;
            if (jo == null || TextUtils.isEmpty(jo.optString("access_token"))) {
                Log.e(LOG_TAG, name + " " + (r == null ? "no answer" : r[0] + " " + r[1]));
                return null;
            }
            CrmData.saveCrmSecurityKey(context, jo.getString("access_token"), true);
            if (!TextUtils.isEmpty(jo.optString("refresh_token"))) CrmData.saveCrmPsw(context, jo.getString("refresh_token"), true);
            return jo;
        } catch (Exception e) {
            Log.e(LOG_TAG, name + " E " + e.getMessage());
            return null;
        }
    }

    /** A request with HTTP basic authentication and a JSON body (or none): {status, body} or null. */
    private static String[] basicAuthRequest(String url, String user, String password, int method, String param, Object body) {
        RestClient client = new RestClient(url);
        client.addBaseAuthorization(user, password);
        client.addHeader("Accept", "application/json");
        addParamLines(client, param);
        if (body != null) client.setJSON(body.toString());
        return execute(client, method);
    }

    /** Adds the "name:value" lines of param (the form the senders pass) as request parameters. */
    private static void addParamLines(RestClient client, String param) {
        if (TextUtils.isEmpty(param)) return;
        for (String line : param.split("\n")) {
            String[] nv = line.split(":", 2);
            if (nv.length == 2) client.addParam(nv[0], nv[1]);
        }
    }

    /**
     * The login test of the CRM type (TestConnectCrm): a non-empty answer (a session, a token or
     * an owner id) when the CRM accepts the credentials, "" when it refuses them.
     */
    public static String crmLogin(Context context, String crmType, String user, String pass, String url, String secKey, int attempt, boolean test) {
        try {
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
                case "solvecrm": {
                    String[] r = requestToSolveCrm(context, user, pass, RestClient.GET_METHOD, "contacts/", "limit:1", null);
                    return r != null && "200".equals(r[0]) ? user : "";
                }
                case "pipelinedealscrm": {
                    String[] r = requestToPipelineDealsCrm(context, pass, RestClient.GET_METHOD, "people.json", "per_page:1", null);
                    return r != null && "200".equals(r[0]) ? pass : "";
                }
                case "prosperworkscrm":
                    return prosperworksCrmLogin(context, user, pass);
                case "actcrm": {
                    String[] r = requestToActCrm(context, pass, RestClient.GET_METHOD, "contacts", "$top:1", null);
                    return r != null && "200".equals(r[0]) ? pass : "";
                }
                case "actpremcrm":
                    return actPremCrmLogin(context, user, pass, url, secKey);
                case "suitecrm":
                case "sugarcrm":
                case "fibrecrm":
                    return suiteLoginCrm(context, user, pass, url, true);
                case "vtigercrm":
                    return vtigerCrmLogin(user, pass, url, true);
                case "salesforcecrm":
                    return Utils.isSalesForceNewAuthorize(context) ? salesForceCrmGetTokenNew(context, secKey) : salesForceCrmGetToken(context, user, pass, secKey);
                case "msdynamicscrm":
                    return getMsdynamicsCrmConstantBaseUrl(context, url, user, pass, false);
                case "bitrix24":
                    return bitrixGetUserIdByProfile(pass);
                case "amocrm":
                    return amoCrmLogin(context, user, pass, url);
                case "zurmocrm":
                    return zurmoCrmLogin(context, url, user, pass);
                case "orocrm": {
                    String[] r = requestToOroCrm(context, user, pass, url, RestClient.GET_METHOD, "contact", "", null);
                    return r != null && "200".equals(r[0]) ? user : "";
                }
                case "highrisecrm":
                    return highriseCrmLogin(context, user, pass, url, true);
                case "basecrm":
                    return baseCrmLogin(context, user, pass, true);
                case "capsulecrm":
                    return capsuleCrmLogin(context);
                case "bpmonline":
                    return bpmOnlineCrmLogin(context, user, pass, url);
                case "megaplancrm":
                    return megaplanCrmLogin(context, user, pass, url);
                case "googlesheet":
                    return googlesheetCrmLogin(context, url);
                case "workbookscrm":
                    return workbooksCrmLogin(context, user, pass, "");
                case "infusioncrm": {
                    // The sender's own refresh gets the access token and keeps both tokens.
                    String[] token = new CardData().refreshInfusionsoftToken(context);
                    return token == null ? "" : token[1];
                }
                case "nimblecrm":
                    return nimbleCrmLogin(context, pass, secKey, true);
                case "apptivocrm":
                    // The access key is the login, the API key the password.
                    return isOk(requestToApptivoCrm(context, user, pass, RestClient.GET_METHOD, "contacts", "a:getConfigData", null, null)) ? user : "";
                case "salesforceiqcrm":
                    // The API key is the login, the API secret the password.
                    return isOk(requestToSalesforceIQCrm(context, user, pass, RestClient.GET_METHOD, "contacts", "_limit:1", null)) ? user : "";
                case "freshsalescrm":
                    return freshsalesCrmLogin(context, user, pass);
                default:
                    Log.e(LOG_TAG, "crmLogin: unknown type " + crmType);
                    return "";
            }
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
        JSONObject jo = keepOAuthTokens(context, execute(client, RestClient.POST_METHOD), "refreshHubspotToken");
        if (jo == null) return false;
        savePrefsByKey(context, "hs_token", jo.optString("access_token"));
        savePrefsByKey(context, "hs_token_exp", System.currentTimeMillis() + jo.optLong("expires_in", 21600) * 1000L);
        return true;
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
        JSONObject jo = keepOAuthTokens(context, execute(client, RestClient.POST_METHOD), "refreshZohoToken");
        return jo == null ? "" : jo.optString("access_token");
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
        else addParamLines(client, fileOrParam);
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
        JSONObject jo = keepOAuthTokens(context, execute(client, RestClient.POST_METHOD), "refreshPipedriveToken");
        return jo == null ? "" : jo.optString("access_token");
    }

    /** A Pipedrive API request (param "name:value" goes to the query); a refused token is refreshed once when retry is set. */
    public static String[] requestToPipedriveCrm(Context context, int method, String path, String param, JSONObject body, boolean retry) {
        if (TextUtils.isEmpty(getCrmSecurityKey(context))) refreshPipedriveToken(context, getCrmPassword(context));
        RestClient client = new RestClient(PIPEDRIVE_API + path);
        client.addHeader("Authorization", "Bearer " + getCrmSecurityKey(context));
        addParamLines(client, param);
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
        return basicAuthRequest(INSIGHTLY_API + path, apiKey, "", method, param, method != RestClient.GET_METHOD ? body : null);
    }

    // ---- Close.io (https://app.close.io/api/v1): the password is the API key (basic auth).

    public static final String CLOSEIO_API = "https://app.close.io/api/v1/";

    public static String[] requestToCloseioCrm(Context context, String key, int method, String path, String param, JSONObject body) {
        return basicAuthRequest(CLOSEIO_API + path, key, "", method, param, body);
    }

    // ---- OnePage CRM (https://app.onepagecrm.com/api/v3): the login is the user id, the
    // password the API key (basic auth).

    public static final String ONEPAGE_API = "https://app.onepagecrm.com/api/v3/";

    public static String[] requestToOnePageCrm(Context context, String key, String secret, int method, String path, String param, JSONObject body) {
        return basicAuthRequest(ONEPAGE_API + path, key, secret, method, param, body);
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
        addParamLines(client, param);
        if (body != null) client.setJSON(body);
        return execute(client, method);
    }



    // ---- Solve360 (https://secure.solve360.com): HTTP Basic with the user's e-mail (the login)
    // and API token (the password); JSON both ways.

    public static final String SOLVE_API = "https://secure.solve360.com/";

    public static String[] requestToSolveCrm(Context context, String key, String secret, int method, String path, String param, JSONObject body) {
        return basicAuthRequest(SOLVE_API + path, key, secret, method, param, body);
    }

    // ---- PipelineDeals (https://api.pipelinedeals.com/api/v3): the API key (the password; the
    // sender passes it in its url slot) as the api_key parameter.

    public static final String PIPELINEDEALS_API = "https://api.pipelinedeals.com/api/v3/";

    public static String[] requestToPipelineDealsCrm(Context context, String apiKey, int method, String path, String param, JSONObject body) {
        RestClient client = new RestClient(PIPELINEDEALS_API + path);
        client.addParam("api_key", apiKey);
        addParamLines(client, param);
        client.addHeader("Accept", "application/json");
        if (body != null) {
            client.addHeader("Content-Type", "application/json");
            client.setJSON(body);
        }
        return execute(client, method);
    }

    // ---- ProsperWorks (https://api.prosperworks.com/developer_api/v1): the sender calls it
    // itself; the login test reads the account with the user's e-mail and API token.

    public static final String PROSPERWORKS_API = "https://api.prosperworks.com/developer_api/v1/";

    /** The id of the ProsperWorks account, "" when the e-mail and token are refused. */
    public static String prosperworksCrmLogin(Context context, String email, String token) {
        RestClient client = new RestClient(PROSPERWORKS_API + "account");
        client.addHeader("X-PW-AccessToken", token);
        client.addHeader("X-PW-Application", "developer_api");
        client.addHeader("X-PW-UserEmail", email);
        client.addHeader("Content-Type", "application/json");
        String[] r = execute(client, RestClient.GET_METHOD);
        if (r == null || !"200".equals(r[0])) return "";
        try {
            return new JSONObject(r[1]).optString("id");
        } catch (Exception e) {
            Log.e(LOG_TAG, "prosperworksCrmLogin E " + e.getMessage());
            return "";
        }
    }

    // ---- Act! Essentials (https://mycloud.act.com/act/api): HTTP Basic with the user's API key
    // (the password; the sender passes it in its url slot) and the app's developer key.

    public static final String ACT_API = "https://mycloud.act.com/act/api/";
    static final String ACT_DEVELOPER_KEY = "bcr-act-developer-key";

    public static String[] requestToActCrm(Context context, String apiKey, int method, String path, String param, JSONObject body) {
        return basicAuthRequest(ACT_API + path, apiKey, ACT_DEVELOPER_KEY, method, param, body);
    }

    // ---- Act! Premium (the Act! Web API of the user's server, <url>/act.web.api): GET authorize
    // with HTTP Basic (login, password) and the database name (the security key) gives a bearer
    // token, kept as the account's key.

    /** The Web API's base: the URL itself when it names act.web.api, else <url>/act.web.api/. */
    static String getActPremApiUrl(String url) {
        String base = Utils.trimEndingW(url);
        return base.toLowerCase(java.util.Locale.US).endsWith("/act.web.api") ? base + "/" : base + "/act.web.api/";
    }

    /** Asks for a token; keeps it as the account's key when given. The answer of authorize. */
    private static String[] actPremAuthorize(Context context, String user, String pass, String url, String dbName) {
        RestClient client = new RestClient(getActPremApiUrl(url) + "authorize");
        client.addBaseAuthorization(user, pass);
        client.addHeader("Act-Database-Name", dbName);
        String[] r = execute(client, RestClient.GET_METHOD);
        if (r != null && "200".equals(r[0]) && !TextUtils.isEmpty(r[1])) CrmData.saveCrmKey(context, r[1], false);
        return r;
    }

    /** The bearer token for the account, "" when Act! refuses the login. */
    public static String actPremCrmLogin(Context context, String user, String pass, String url, String dbName) {
        String[] r = actPremAuthorize(context, user, pass, url, dbName);
        return r != null && "200".equals(r[0]) ? r[1] : "";
    }

    /**
     * A request to the Act! Web API with the kept token (a new one when there is none, and once
     * more when Act! refuses it: retry tells that the request is that repeat). The sender passes
     * (login, password, url, database name) in its (url, login, pass, key) order. A description
     * goes into a note on the contact that the request created.
     */
    public static String[] requestToActPremCrm(Context context, String user, String pass, String url, String dbName, int method, String path, String descr, JSONObject body, boolean retry) {
        String token = getCrmKey(context);
        if (TextUtils.isEmpty(token)) {
            String[] auth = actPremAuthorize(context, user, pass, url, dbName);
            if (auth == null || !"200".equals(auth[0])) return auth;
            token = auth[1];
        }
        RestClient client = new RestClient(getActPremApiUrl(url) + path);
        client.addHeader("Authorization", "Bearer " + token);
        client.addHeader("Accept", "application/json");
        if (body != null) {
            client.addHeader("Content-Type", "application/json");
            client.setJSON(body);
        }
        String[] r = execute(client, method);
        if (r != null && "401".equals(r[0]) && !retry) {
            CrmData.saveCrmKey(context, "", false);
            return requestToActPremCrm(context, user, pass, url, dbName, method, path, descr, body, true);
        }
        if (r != null && "201".equals(r[0]) && !TextUtils.isEmpty(descr)) {
            try {
                JSONObject note = new JSONObject().put("noteText", descr)
                        .put("contacts", new JSONArray().put(new JSONObject().put("id", new JSONObject(r[1]).getString("id"))));
                RestClient noteClient = new RestClient(getActPremApiUrl(url) + "api/notes");
                noteClient.addHeader("Authorization", "Bearer " + token);
                noteClient.addHeader("Accept", "application/json");
                noteClient.addHeader("Content-Type", "application/json");
                noteClient.setJSON(note);
                String[] n = execute(noteClient, RestClient.POST_JSON_METHOD);
                if (n == null || !"201".equals(n[0])) Log.e(LOG_TAG, "requestToActPremCrm: note " + (n == null ? "no answer" : n[0] + " " + n[1]));
            } catch (Exception e) {
                Log.e(LOG_TAG, "requestToActPremCrm: note E " + e.getMessage());
            }
        }
        return r;
    }



    /** The MD5 of the text as 32 lower-case hex digits (SugarCRM passwords, vtiger access keys). */
    private static String md5HexOfText(String text) {
        try {
            byte[] digest = java.security.MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) sb.append(String.format("%02x", b & 0xff));
            return sb.toString();
        } catch (Exception e) {
            Log.e(LOG_TAG, "md5HexOfText E " + e.getMessage());
            return "";
        }
    }

    private static String urlEncodeUtf8(String text) {
        try {
            return java.net.URLEncoder.encode(text, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    // ---- SuiteCRM, SugarCRM and FibreCRM: SugarCRM's REST API v4_1 (<url>/service/v4_1/rest.php),
    // form posts of method, input_type, response_type and rest_data (JSON). The login (user name,
    // password sent as its MD5) gives a session id that each call carries in rest_data; the
    // senders log in for each card. The account's security key is the id of the CRM user that
    // new records are assigned to.

    /** The REST endpoint of the CRM whose address the user gave. */
    public static String getSuiteCrmApiUrl(String url) {
        String base = Utils.trimEndingW(url == null ? "" : url.trim());
        if (base.toLowerCase(java.util.Locale.US).endsWith("/rest.php")) return base;
        return base + "/service/v4_1/rest.php";
    }

    /** A session id, "" when the CRM refuses the login (its message goes to ErrorLog). Every caller passes test true: the session is not kept. */
    public static String suiteLoginCrm(Context context, String user, String pass, String url, boolean test) {
        try {
            JSONObject userAuth = new JSONObject().put("user_name", user).put("password", md5HexOfText(pass));
            JSONObject restData = new JSONObject().put("user_auth", userAuth).put("application_name", "Business Card Reader")
                    .put("name_value_list", new JSONArray());
            String[] r = suiteRequest(context, RestClient.POST_JSON_METHOD, getSuiteCrmApiUrl(url), "",
                    "method=login&input_type=JSON&response_type=JSON&rest_data=" + urlEncodeUtf8(restData.toString()));
            if (!isOk(r)) {
                Log.e(LOG_TAG, "suiteLoginCrm " + (r == null ? "no answer" : r[0]));
                return "";
            }
            JSONObject jo = new JSONObject(r[1]);
            String session = jo.optString("id");
            if (TextUtils.isEmpty(session)) {
                ErrorLog.set(Utils.strToInt(r[0], 0), jo.optString("name"), jo.optString("description"), false, ErrorLog.TypeTask.LOGIN);
                return "";
            }
            return session;
        } catch (Exception e) {
            Log.e(LOG_TAG, "suiteLoginCrm E " + e.getMessage());
            return "";
        }
    }

    /**
     * One call of the REST API: method 1 GETs the URL (its query holds the call), method 3 POSTs
     * the url-encoded form body. params, when given, is added to the URL's query.
     */
    public static String[] suiteRequest(Context context, int method, String url, String params, String body) {
        String full = TextUtils.isEmpty(params) ? url : url + (url.contains("?") ? "&" : "?") + params;
        RestClient client = new RestClient(full);
        if (method == RestClient.GET_METHOD) return execute(client, RestClient.GET_METHOD);
        client.addHeader("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
        client.setJSON(body == null ? "" : body);
        return execute(client, RestClient.POST_JSON_METHOD);
    }

    // ---- Vtiger (webservice API, <url>/webservice.php): getchallenge gives a token, login sends
    // the MD5 of token + access key (the account's password) and gives a session name and the
    // user's id; the sender logs in for each card.

    public static String getVtigerCrmApiUrl(String url) {
        String base = Utils.trimEndingW(url == null ? "" : url.trim());
        if (base.toLowerCase(java.util.Locale.US).endsWith("/webservice.php")) return base;
        return base + "/webservice.php";
    }

    /** The session name (sessionOnly) or "session userId"; "" when vtiger refuses the login (its message goes to ErrorLog). */
    public static String vtigerCrmLogin(String user, String accessKey, String url, boolean sessionOnly) {
        try {
            String api = getVtigerCrmApiUrl(url);
            RestClient challenge = new RestClient(api);
            challenge.addParam("operation", "getchallenge");
            challenge.addParam("username", user == null ? "" : user);
            JSONObject result = vtigerResult(execute(challenge, RestClient.GET_METHOD));
            if (result == null) return "";

            RestClient login = new RestClient(api);
            login.addHeader("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
            login.addParam("operation", "login");
            login.addParam("username", user == null ? "" : user);
            login.addParam("accessKey", md5HexOfText(result.optString("token") + accessKey));
            result = vtigerResult(execute(login, RestClient.POST_METHOD));
            if (result == null) return "";
            String session = result.optString("sessionName");
            if (TextUtils.isEmpty(session)) return "";
            return sessionOnly ? session : session + " " + result.optString("userId");
        } catch (Exception e) {
            Log.e(LOG_TAG, "vtigerCrmLogin E " + e.getMessage());
            return "";
        }
    }

    /** The result of a vtiger answer, null when it failed (the error goes to ErrorLog). */
    private static JSONObject vtigerResult(String[] r) throws Exception {
        if (r == null) return null;
        JSONObject jo;
        try {
            jo = new JSONObject(r[1].replaceFirst("\uFEFF", ""));
        } catch (Exception e) {
            ErrorLog.set(Utils.strToInt(r[0], 0), "", Utils.subStr(r[1], 200, true), false, ErrorLog.TypeTask.LOGIN);
            return null;
        }
        if (jo.optBoolean("success")) return jo.optJSONObject("result");
        JSONObject error = jo.optJSONObject("error");
        ErrorLog.set(Utils.strToInt(r[0], 0), error == null ? "" : error.optString("code"), error == null ? "" : error.optString("message"), false, ErrorLog.TypeTask.LOGIN);
        return null;
    }

    // ---- Salesforce (REST API of the instance, OAuth 2 tokens of login.salesforce.com). Two
    // kinds of account: with a password, the username-password flow (login, password + security
    // token, which is the account's security key) gives an access token for each send; without
    // one (Utils.isSalesForceNewAuthorize), the security key is the refresh token and the key the
    // access token. Either flow keeps the instance URL that Salesforce answers as the account's
    // URL, which the senders prefix to their API paths.

    public static final String SALESFORCE_LOGIN_URL = "https://login.salesforce.com";
    static final String SALESFORCE_CLIENT_ID = "bcr-salesforce-client";
    static final String SALESFORCE_CLIENT_SECRET = "bcr-salesforce-secret";

    /** An access token by the username-password flow; "" when Salesforce refuses it (its message goes to ErrorLog). */
    public static String salesForceCrmGetToken(Context context, String login, String pass, String secKey) {
        RestClient client = new RestClient(SALESFORCE_LOGIN_URL + "/services/oauth2/token");
        client.addHeader("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
        client.addParam("grant_type", "password");
        client.addParam("client_id", SALESFORCE_CLIENT_ID);
        client.addParam("client_secret", SALESFORCE_CLIENT_SECRET);
        client.addParam("username", login == null ? "" : login);
        client.addParam("password", (pass == null ? "" : pass) + (secKey == null ? "" : secKey));
        return salesforceToken(context, execute(client, RestClient.POST_METHOD), false);
    }

    /** A new access token by the refresh token (secKey), kept as the account's key; "" when Salesforce refuses it. */
    public static String salesForceCrmGetTokenNew(Context context, String secKey) {
        RestClient client = new RestClient(SALESFORCE_LOGIN_URL + "/services/oauth2/token");
        client.addHeader("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
        client.addParam("grant_type", "refresh_token");
        client.addParam("client_id", SALESFORCE_CLIENT_ID);
        client.addParam("client_secret", SALESFORCE_CLIENT_SECRET);
        client.addParam("refresh_token", secKey == null ? "" : secKey);
        return salesforceToken(context, execute(client, RestClient.POST_METHOD), true);
    }

    private static String salesforceToken(Context context, String[] r, boolean keepToken) {
        try {
            if (r == null) return "";
            JSONObject jo = new JSONObject(r[1]);
            String token = jo.optString("access_token");
            if (!"200".equals(r[0]) || TextUtils.isEmpty(token)) {
                ErrorLog.set(Utils.strToInt(r[0], 0), jo.optString("error"), jo.optString("error_description"), false, ErrorLog.TypeTask.LOGIN);
                return "";
            }
            String instance = jo.optString("instance_url");
            if (!TextUtils.isEmpty(instance) && !instance.equals(getCrmUrl(context))) CrmData.saveCrmUrl(context, instance, false);
            if (keepToken) CrmData.saveCrmKey(context, token, false);
            return token;
        } catch (Exception e) {
            Log.e(LOG_TAG, "salesforceToken E " + e.getMessage());
            return "";
        }
    }

    /**
     * A call of the REST API with the access token: method 1 GETs, its body being
     * {"isParam":true,"params":[{"key","value"}]} of query parameters; other methods send the
     * body as JSON. With retry, a token refused on an OAuth account is refreshed (and kept) and
     * the call made once more with the new one.
     */
    public static String[] salesforceRequest(Context context, String token, String url, int method, String body, boolean retry) {
        RestClient client = new RestClient(url);
        client.addHeader("Authorization", "Bearer " + token);
        client.addHeader("Accept", "application/json");
        try {
            if (method == RestClient.GET_METHOD) {
                if (!TextUtils.isEmpty(body)) {
                    JSONObject jo = new JSONObject(body);
                    JSONArray params = jo.optBoolean("isParam") ? jo.optJSONArray("params") : null;
                    for (int i = 0; params != null && i < params.length(); i++) {
                        client.addParam(params.getJSONObject(i).getString("key"), params.getJSONObject(i).optString("value"));
                    }
                }
            } else {
                client.addHeader("Content-Type", "application/json");
                client.setJSON(body == null ? "" : body);
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "salesforceRequest E " + e.getMessage());
            return null;
        }
        String[] r = execute(client, method);
        if (retry && r != null && "401".equals(r[0]) && Utils.isSalesForceNewAuthorize(context)) {
            String newToken = salesForceCrmGetTokenNew(context, getCrmSecurityKey(context));
            if (!TextUtils.isEmpty(newToken)) return salesforceRequest(context, newToken, url, method, body, false);
        }
        return r;
    }

    /** The instance URL and an API path joined by one "/". */
    public static String getSalesForceCrmApiSaveUrl(String instanceUrl, String path) {
        return Utils.trimEndingW(instanceUrl == null ? "" : instanceUrl.trim()) + "/" + (path == null ? "" : path.replaceFirst("^/+", ""));
    }

    // ---- MS Dynamics CRM (the organisation's address is the account's URL; OData 2011 and Web
    // API): OAuth 2 access tokens of Azure AD (login.microsoftonline.com) by the account's login
    // and password, for the organisation as resource, kept as the account's security key.

    static final String MSDYNAMICS_TOKEN_URL = "https://login.microsoftonline.com/common/oauth2/token";
    static final String MSDYNAMICS_CLIENT_ID = "bcr-msdynamics-client";

    /**
     * A new access token for the organisation at url; with save it becomes the account's
     * security key (a refused login clears that key). "" when Azure AD refuses the login (its
     * message goes to ErrorLog), never null.
     */
    public static String getMsdynamicsCrmConstantBaseUrl(Context context, String url, String user, String pass, boolean save) {
        RestClient client = new RestClient(MSDYNAMICS_TOKEN_URL);
        client.addHeader("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
        client.addParam("grant_type", "password");
        client.addParam("client_id", MSDYNAMICS_CLIENT_ID);
        client.addParam("resource", Utils.trimEndingW(url == null ? "" : url.trim()));
        client.addParam("username", user == null ? "" : user);
        client.addParam("password", pass == null ? "" : pass);
        String[] r = execute(client, RestClient.POST_METHOD);
        String token = "";
        try {
            if (r != null) {
                JSONObject jo = new JSONObject(r[1]);
                token = "200".equals(r[0]) ? jo.optString("access_token") : "";
                if (TextUtils.isEmpty(token)) ErrorLog.set(Utils.strToInt(r[0], 0), jo.optString("error"), jo.optString("error_description"), false, ErrorLog.TypeTask.LOGIN);
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "getMsdynamicsCrmConstantBaseUrl E " + e.getMessage());
        }
        if (save && (!TextUtils.isEmpty(token) || !TextUtils.isEmpty(getCrmSecurityKey(context)))) CrmData.saveCrmSecurityKey(context, token, true);
        return token;
    }

    /**
     * A call of the organisation's API (url is the full address): method 1 GETs, others send
     * body as JSON. Without a token the account logs in first; with retry, a refused token is
     * replaced by a new one and the call made once more. null when no token can be had.
     */
    public static String[] msDynamicsRequest(Context context, String url, int method, String param, String body, boolean retry) {
        String token = getCrmSecurityKey(context);
        if (TextUtils.isEmpty(token)) {
            token = getMsdynamicsCrmConstantBaseUrl(context, getCrmUrl(context), getCrmUserName(context), getCrmPassword(context), true);
            if (TextUtils.isEmpty(token)) return null;
        }
        RestClient client = new RestClient(TextUtils.isEmpty(param) ? url : url + (url.contains("?") ? "&" : "?") + param);
        client.addHeader("Authorization", "Bearer " + token);
        client.addHeader("Accept", "application/json");
        if (method != RestClient.GET_METHOD) {
            client.addHeader("Content-Type", "application/json; charset=utf-8");
            client.setJSON(body == null ? "" : body);
        }
        String[] r = execute(client, method);
        if (retry && r != null && "401".equals(r[0])) {
            String newToken = getMsdynamicsCrmConstantBaseUrl(context, getCrmUrl(context), getCrmUserName(context), getCrmPassword(context), true);
            if (!TextUtils.isEmpty(newToken) && !newToken.equals(token)) return msDynamicsRequest(context, url, method, param, body, false);
        }
        return r;
    }

    // ---- Bitrix24: an inbound webhook (the account's password), https://<portal>/rest/<user id>/<secret>/,
    // to which the senders append the REST method.

    private static final java.util.regex.Pattern BITRIX_WEBHOOK = java.util.regex.Pattern.compile("^(?:(https?)://)?([^/\\s]+)/rest/(\\d+)/([^/\\s]+)");

    /** The webhook's REST base, https://<portal>/rest/<user>/<secret> without a trailing "/"; the secret masked for logs; "" when it is no webhook. */
    public static String bitrixGetUrlWithWebhook(String webhook, boolean maskForLog) {
        if (TextUtils.isEmpty(webhook)) return "";
        java.util.regex.Matcher m = BITRIX_WEBHOOK.matcher(webhook.trim());
        if (!m.find()) return "";
        String scheme = m.group(1) == null ? "https" : m.group(1).toLowerCase(java.util.Locale.US);
        return scheme + "://" + m.group(2) + "/rest/" + m.group(3) + "/" + (maskForLog ? "***" : m.group(4));
    }

    /** The id of the webhook's user, "" when it is no webhook. */
    public static String bitrixGetUserIdFromWebhook(String webhook) {
        if (TextUtils.isEmpty(webhook)) return "";
        java.util.regex.Matcher m = BITRIX_WEBHOOK.matcher(webhook.trim());
        return m.find() ? m.group(3) : "";
    }

    /** The login test: the id of the webhook's user as profile answers it, "" when Bitrix24 refuses the webhook. */
    private static String bitrixGetUserIdByProfile(String webhook) {
        String base = bitrixGetUrlWithWebhook(webhook, false);
        if (TextUtils.isEmpty(base)) return "";
        String[] r = execute(new RestClient(base + "/profile"), RestClient.GET_METHOD);
        try {
            if (r == null) return "";
            JSONObject jo = new JSONObject(r[1]);
            if ("200".equals(r[0]) && jo.optJSONObject("result") != null) return jo.getJSONObject("result").optString("ID");
            ErrorLog.set(Utils.strToInt(r[0], 0), jo.optString("error"), jo.optString("error_description"), false, ErrorLog.TypeTask.LOGIN);
        } catch (Exception e) {
            Log.e(LOG_TAG, "bitrixGetUserIdByProfile E " + e.getMessage());
        }
        return "";
    }

    // ---- amoCRM (API v2 of the account's address, <url>/private/api/...): the login (e-mail and
    // API key, the account's login and password) answers a session cookie, session_id, kept as
    // the account's key, which the sender sends with its requests.

    /** The session id of a new login, kept as the account's key; "" when amoCRM refuses it (its message goes to ErrorLog). */
    public static String amoCrmLogin(Context context, String user, String pass, String url) {
        RestClient client = new RestClient(Utils.trimEndingW(url == null ? "" : url.trim()) + "/private/api/auth.php?type=json");
        client.addHeader("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
        client.addParam("USER_LOGIN", user == null ? "" : user);
        client.addParam("USER_HASH", pass == null ? "" : pass);
        String[] r = execute(client, RestClient.POST_METHOD);
        try {
            if (r == null) return "";
            JSONObject response = new JSONObject(r[1]).optJSONObject("response");
            String cookie = client.getCookies("session_id=");
            if ("200".equals(r[0]) && response != null && response.optBoolean("auth") && cookie.startsWith("session_id=")) {
                String session = cookie.substring("session_id=".length());
                CrmData.saveCrmKey(context, session, false);
                return session;
            }
            ErrorLog.set(Utils.strToInt(r[0], 0), response == null ? "" : response.optString("error"), "", false, ErrorLog.TypeTask.LOGIN);
        } catch (Exception e) {
            Log.e(LOG_TAG, "amoCrmLogin E " + e.getMessage());
        }
        return "";
    }



    // ---- Zurmo (the user's server, REST API under index.php): a login gives a session id and a
    // token, kept as the security key "<sessionId> <token>"; CardData sends the records itself.

    /** Logs in with the account's user and password and keeps the session as the security key; "" when refused. */
    public static String zurmoCrmLogin(Context context, String url, String user, String pass) {
        RestClient client = new RestClient(Utils.trimEndingW(url) + "/index.php/zurmo/api/login");
        client.addHeader("Accept", "application/json");
        client.addHeader("ZURMO_AUTH_USERNAME", user);
        client.addHeader("ZURMO_AUTH_PASSWORD", pass);
        client.addHeader("ZURMO_API_REQUEST_TYPE", "REST");
        String[] r = execute(client, RestClient.POST_METHOD);
        if (r == null) return "";
        try {
            JSONObject jo = new JSONObject(r[1]);
            if (!"SUCCESS".equalsIgnoreCase(jo.optString("status"))) {
                Log.e(LOG_TAG, "zurmoCrmLogin " + r[0] + " " + jo.optString("message"));
                return "";
            }
            JSONObject data = jo.getJSONObject("data");
            String session = data.getString("sessionId") + " " + data.getString("token");
            CrmData.saveCrmSecurityKey(context, session, false);
            return session;
        } catch (Exception e) {
            Log.e(LOG_TAG, "zurmoCrmLogin E " + e.getMessage());
            return "";
        }
    }

    // ---- OroCRM (the user's server, REST API /api/rest/latest): WSSE authentication with the
    // user's name and the API key of the user's profile (the account's login and password).

    /**
     * A request for the entity ("contact" gives /api/rest/latest/contacts) plus extraPath.
     * CardData's sendToOroCrm hands its arguments on in the order its caller gives them, which is
     * the account's login, API key and URL; this member takes them in that order.
     */
    public static String[] requestToOroCrm(Context context, String user, String apiKey, String url, int method, String entity, String extraPath, JSONObject body) {
        RestClient client = new RestClient(Utils.trimEndingW(url) + "/api/rest/latest/" + entity + "s" + extraPath);
        try {
            client.addHeader("Authorization", "WSSE profile=\"UsernameToken\"");
            client.addHeader("X-WSSE", oroWsseToken(user, apiKey));
        } catch (Exception e) {
            Log.e(LOG_TAG, "requestToOroCrm E " + e.getMessage());
            return null;
        }
        client.addHeader("Accept", "application/json");
        if (body != null) client.setJSON(body);
        return execute(client, method);
    }

    /** The WSSE UsernameToken of one request: a new nonce and time, and the SHA-1 digest of both with the API key. */
    private static String oroWsseToken(String user, String apiKey) throws Exception {
        byte[] nonce = new byte[16];
        new java.security.SecureRandom().nextBytes(nonce);
        java.text.SimpleDateFormat format = new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'+00:00'", java.util.Locale.US);
        format.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
        String created = format.format(new java.util.Date());
        java.security.MessageDigest sha1 = java.security.MessageDigest.getInstance("SHA-1");
        sha1.update(nonce);
        sha1.update((created + apiKey).getBytes("UTF-8"));
        String digest = android.util.Base64.encodeToString(sha1.digest(), android.util.Base64.NO_WRAP);
        return String.format("UsernameToken Username=\"%s\", PasswordDigest=\"%s\", Nonce=\"%s\", Created=\"%s\"",
                user, digest, android.util.Base64.encodeToString(nonce, android.util.Base64.NO_WRAP), created);
    }

    // ---- Highrise (the account's URL, https://<account>.highrisehq.com): the user's API token,
    // read from me.xml with the user's name and password, is the basic-auth user of the requests.

    /** The user's API token; "" when Highrise refuses the name and password. */
    public static String highriseCrmLogin(Context context, String user, String pass, String url, boolean test) {
        RestClient client = new RestClient(getHighriseCrmApiUrl(url, "me.xml"));
        client.addBaseAuthorization(user, pass);
        String[] r = execute(client, RestClient.GET_METHOD);
        if (r == null || !"200".equals(r[0])) {
            Log.e(LOG_TAG, "highriseCrmLogin " + (r == null ? "no answer" : r[0] + " " + r[1]));
            return "";
        }
        java.util.regex.Matcher token = java.util.regex.Pattern.compile("<token>\\s*([^<\\s]+)\\s*</token>").matcher(r[1]);
        return token.find() ? token.group(1) : "";
    }

    /** The URL of a resource of the account, e.g. "people.xml". */
    public static String getHighriseCrmApiUrl(String url, String resource) {
        return Utils.trimEndingW(url) + "/" + resource;
    }

    // ---- Base (https://api.getbase.com): an OAuth access token for the account's user and
    // password (the password grant of the app's OAuth client), kept as the account's key, which
    // CardData's requests send as the bearer token.

    public static final String BASE_API = "https://api.getbase.com";
    static final String BASE_CLIENT_ID = "bcr-base-client";
    static final String BASE_CLIENT_SECRET = "bcr-base-secret";

    /** A new access token, kept as the account's key unless test; "" when Base refuses the credentials. */
    public static String baseCrmLogin(Context context, String user, String pass, boolean test) {
        RestClient client = new RestClient(BASE_API + "/oauth2/token");
        client.addBaseAuthorization(BASE_CLIENT_ID, BASE_CLIENT_SECRET);
        client.addHeader("Content-Type", "application/x-www-form-urlencoded");
        client.addHeader("Accept", "application/json");
        client.addParam("grant_type", "password");
        client.addParam("username", user);
        client.addParam("password", pass);
        client.addParam("scope", "read write");
        String[] r = execute(client, RestClient.POST_METHOD);
        if (!isOk(r)) {
            Log.e(LOG_TAG, "baseCrmLogin " + (r == null ? "no answer" : r[0] + " " + r[1]));
            return "";
        }
        try {
            String token = new JSONObject(r[1]).getString("access_token");
            if (!test) CrmData.saveCrmKey(context, token, false);
            return token;
        } catch (Exception e) {
            Log.e(LOG_TAG, "baseCrmLogin E " + e.getMessage());
            return "";
        }
    }

    // ---- Capsule (https://api.capsulecrm.com, API v2): OAuth; the security key is the access
    // token, the password the refresh token.

    public static final String CAPSULE_API = "https://api.capsulecrm.com";
    static final String CAPSULE_CLIENT_ID = "bcr-capsule-client";
    static final String CAPSULE_CLIENT_SECRET = "bcr-capsule-secret";

    /** Gets a new access token with the refresh token and keeps both; "" when Capsule refuses. */
    public static String capsuleCrmLogin(Context context) {
        RestClient client = new RestClient(CAPSULE_API + "/oauth/token");
        client.addHeader("Content-Type", "application/x-www-form-urlencoded");
        client.addHeader("Accept", "application/json");
        client.addParam("grant_type", "refresh_token");
        client.addParam("refresh_token", getCrmPassword(context));
        client.addParam("client_id", CAPSULE_CLIENT_ID);
        client.addParam("client_secret", CAPSULE_CLIENT_SECRET);
        JSONObject jo = keepOAuthTokens(context, execute(client, RestClient.POST_METHOD), "capsuleCrmLogin");
        return jo == null ? "" : jo.optString("access_token");
    }


    // (Infusionsoft's sender makes its own requests and token refreshes in CardData.)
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



    // ---- Nimble (https://api.nimble.com): OAuth 2 with bearer tokens; the security key is the
    // access token, the password the refresh token. CardData posts the contacts itself and asks
    // nimbleRefresh for a new token when Nimble refuses the access token.

    public static final String NIMBLE_API = "https://api.nimble.com";
    static final String NIMBLE_CLIENT_ID = "bcr-nimble-client";
    static final String NIMBLE_CLIENT_SECRET = "bcr-nimble-secret";

    /**
     * Nimble's login test: the e-mail of the user of the access token (secKey), "" when Nimble
     * refuses it. A token that Nimble refuses is first refreshed with the refresh token (psw).
     */
    public static String nimbleCrmLogin(Context context, String psw, String secKey, boolean test) {
        String[] r = nimbleMyself(secKey);
        if (r != null && "401".equals(r[0]) && !TextUtils.isEmpty(psw) && nimbleRefresh(context, psw)) {
            r = nimbleMyself(getCrmSecurityKey(context));
        }
        if (r == null || !"200".equals(r[0])) {
            Log.e(LOG_TAG, "nimbleCrmLogin " + (r == null ? "no answer" : r[0] + " " + r[1]));
            return "";
        }
        try {
            String email = new JSONObject(r[1]).optString("email");
            return TextUtils.isEmpty(email) ? r[1] : email;
        } catch (Exception e) {
            Log.e(LOG_TAG, "nimbleCrmLogin E " + e.getMessage());
            return "";
        }
    }

    private static String[] nimbleMyself(String token) {
        RestClient client = new RestClient(NIMBLE_API + "/api/v1/myself");
        client.addHeader("Authorization", "Bearer " + token);
        client.addHeader("Accept", "application/json");
        return execute(client, RestClient.GET_METHOD);
    }

    /** Gets a new access token with the refresh token (the password) and keeps both. */
    public static boolean nimbleRefresh(Context context) {
        return nimbleRefresh(context, getCrmPassword(context));
    }

    private static boolean nimbleRefresh(Context context, String refreshToken) {
        RestClient client = new RestClient(NIMBLE_API + "/oauth/token");
        client.addHeader("Content-Type", "application/x-www-form-urlencoded;charset=utf-8");
        client.addParam("grant_type", "refresh_token");
        client.addParam("client_id", NIMBLE_CLIENT_ID);
        client.addParam("client_secret", NIMBLE_CLIENT_SECRET);
        client.addParam("refresh_token", refreshToken);
        return keepOAuthTokens(context, execute(client, RestClient.POST_METHOD), "nimbleRefresh") != null;
    }

    // ---- Apptivo (https://api.apptivo.com/app/dao/v6/): every request carries the API key
    // (the password) and the access key (the login) as parameters.

    public static final String APPTIVO_API = "https://api.apptivo.com/app/dao/v6/";

    /**
     * A request to the Apptivo object API: entity "leads"|"contacts", action "name:value" (e.g.
     * "a:save"), and the object as the JSON parameter dataParamName ("leadData"...); key is the
     * access key, secret the API key.
     */
    public static String[] requestToApptivoCrm(Context context, String key, String secret, int method, String entity, String action, String dataParamName, JSONObject data) {
        RestClient client = new RestClient(APPTIVO_API + entity);
        addParamLines(client, action);
        if (data != null) client.addParam(dataParamName, data.toString());
        client.addParam("apiKey", secret);
        client.addParam("accessKey", key);
        return execute(client, method);
    }

    // ---- SalesforceIQ (https://api.salesforceiq.com/v2/): HTTP basic authentication with the
    // API key (the login) and the API secret (the password).

    public static final String SALESFORCEIQ_API = "https://api.salesforceiq.com/v2/";

    /** A request to SalesforceIQ: path "contacts"..., param "name:value" or "", a JSON body or null. */
    public static String[] requestToSalesforceIQCrm(Context context, String key, String secret, int method, String path, String param, JSONObject body) {
        return basicAuthRequest(SALESFORCEIQ_API + path, key, secret, method, param, body);
    }

    // ---- Freshsales (https://<domain>, the account's URL): the API key of the user is the
    // account's key (sent as "Token token=<key>"); the login is the user's e-mail and the
    // security key the id of the owner of new records.

    /** The base URL of the account's Freshsales domain (https, no trailing slash) followed by path. */
    public static String freshsalesGetUrl(Context context, String path) {
        String domain = Utils.trimEndingW(getCrmUrl(context).trim()).replaceFirst("(?i)^https?://", "");
        return "https://" + domain + path;
    }

    /** A request to the account's Freshsales API: path "/api/contacts"..., a JSON body or null. */
    public static String[] requestToFreshsalesCrm(Context context, int method, String path, String params, JSONObject body) {
        return freshsalesRequest(context, getCrmKey(context), method, path, params, body);
    }

    private static String[] freshsalesRequest(Context context, String apiKey, int method, String path, String params, JSONObject body) {
        RestClient client = new RestClient(freshsalesGetUrl(context, path));
        client.addHeader("Authorization", "Token token=" + apiKey);
        client.addHeader("Accept", "application/json");
        addParamLines(client, params);
        if (body != null) {
            client.addHeader("Content-Type", "application/json");
            client.setJSON(body);
        }
        return execute(client, method);
    }

    /**
     * The id of the Freshsales user who owns new records: the owner whose e-mail is userName,
     * else the first owner; "" when Freshsales does not answer them. It becomes the security key.
     */
    public static String freshsalesGetOwnerId(Context context, String userName) {
        String ownerId = freshsalesOwnerId(context, getCrmKey(context), userName);
        if (!TextUtils.isEmpty(ownerId)) CrmData.saveCrmSecurityKey(context, ownerId, false);
        return ownerId;
    }

    private static String freshsalesOwnerId(Context context, String apiKey, String userName) {
        String[] r = freshsalesRequest(context, apiKey, RestClient.GET_METHOD, "/api/selector/owners", "", null);
        if (r == null || !"200".equals(r[0])) {
            Log.e(LOG_TAG, "freshsalesOwnerId " + (r == null ? "no answer" : r[0] + " " + r[1]));
            return "";
        }
        try {
            JSONArray users = new JSONObject(r[1]).getJSONArray("users");
            if (users.length() == 0) return "";
            String ownerId = users.getJSONObject(0).optString("id");
            for (int i = 0; i < users.length(); i++) {
                if (users.getJSONObject(i).optString("email").equalsIgnoreCase(userName)) ownerId = users.getJSONObject(i).optString("id");
            }
            return ownerId;
        } catch (Exception e) {
            Log.e(LOG_TAG, "freshsalesOwnerId E " + e.getMessage());
            return "";
        }
    }

    /**
     * Freshsales' login test with the API key the user gave as the password: the owner id, ""
     * when Freshsales refuses the key. An accepted key becomes the account's key.
     */
    private static String freshsalesCrmLogin(Context context, String user, String pass) {
        String ownerId = freshsalesOwnerId(context, pass, user);
        if (!TextUtils.isEmpty(ownerId)) CrmData.saveCrmKey(context, pass, false);
        return ownerId;
    }

    // ======== settings screen ========

    /** The CRM types whose senders attach the card image and the voice note to the new record. */
    private static final String ATTACH_CRM_TYPES = ",zohocrm,msdynamicscrm,apptivocrm,pipedrivecrm,hubspotcrm,insightlycrm,freshsalescrm,basecrm,salesforcecrm,bpmonline,";

    public static boolean canAttachFileIntoCRM(String crmType) {
        return !TextUtils.isEmpty(crmType) && ATTACH_CRM_TYPES.contains("," + crmType.toLowerCase() + ",");
    }

    /** The build saves to a CRM (every type but "personal"), so it has CRM settings. */
    public static boolean isSupprtCrm(Context context) {
        return !"personal".equalsIgnoreCase(CrmData.get_crm_type());
    }
}
