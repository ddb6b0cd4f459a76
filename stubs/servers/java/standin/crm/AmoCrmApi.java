/*
 * Stand-in for amoCRM's API v2 of an account (amocrm.standin.test): the login
 * (POST /private/api/auth.php?type=json with USER_LOGIN and USER_HASH, answering the session in
 * the cookie session_id, valid 15 minutes) and POST /private/api/v2/json/contacts/set (add). It
 * takes the sessions it issued, refuses others and expired ones with 401 as amoCRM does, and
 * reads custom_fields by id or by the code of the account's fields (POSITION, PHONE, EMAIL, IM).
 */
package standin.crm;

import org.json.JSONArray;
import org.json.JSONObject;

import standin.Http;

import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class AmoCrmApi implements CrmStandIn.Api {
    static final String CRM = "amocrm";
    /** The account's contact fields: id, code. */
    private static final String[][] FIELDS = {{"1001", "POSITION"}, {"1002", "PHONE"}, {"1003", "EMAIL"}, {"1004", "IM"}};
    /** Sessions issued, with the time they expire. */
    private final Map<String, Long> sessions = new ConcurrentHashMap<>();

    @Override
    public String[] hosts() {
        return new String[]{"amocrm.standin.test"};
    }

    /** A session that amoCRM issued and that has expired (tests start with one). */
    public String expiredSession() {
        String session = UUID.randomUUID().toString().replace("-", "");
        sessions.put(session, System.currentTimeMillis() - 1000);
        return session;
    }

    @Override
    public Http.Response handle(Http.Request r, CrmStandIn s) throws Exception {
        long now = System.currentTimeMillis();
        if (r.path.equals("/private/api/auth.php")) {
            String ct = r.header("Content-Type");
            Map<String, String> f = r.method.equals("POST") && ct != null && ct.toLowerCase(Locale.US).startsWith("application/x-www-form-urlencoded")
                    ? r.form() : r.query;
            if (!s.account("amocrm.login").equals(f.get("USER_LOGIN")) || !s.account("amocrm.api_key").equals(f.get("USER_HASH"))) {
                return Http.json(401, new JSONObject().put("response", new JSONObject().put("error", "Incorrect login or password")
                        .put("error_code", "110").put("ip", "127.0.0.1").put("domain", "amocrm.standin.test").put("auth", false)
                        .put("server_time", now / 1000)));
            }
            String session = UUID.randomUUID().toString().replace("-", "");
            sessions.put(session, now + 15 * 60_000L);
            return Http.json(200, new JSONObject().put("response", new JSONObject().put("auth", true)
                    .put("accounts", new JSONArray().put(new JSONObject().put("id", 100).put("name", "Standin").put("subdomain", "amocrm")
                            .put("language", "en").put("timezone", "Europe/London")))
                    .put("user", new JSONObject().put("id", 200).put("language", "en")).put("server_time", now / 1000)))
                    .header("Set-Cookie", "session_id=" + session + "; path=/; domain=.amocrm.standin.test; secure; HttpOnly");
        }
        String session = r.cookie("session_id");
        Long exp = session == null ? null : sessions.get(session);
        if (exp == null || exp < now) {
            return Http.json(401, new JSONObject().put("response", new JSONObject().put("error", "Authorization failed")
                    .put("error_code", "101").put("server_time", now / 1000)));
        }
        if (r.method.equals("POST") && r.path.equals("/private/api/v2/json/contacts/set")) {
            JSONObject request;
            try {
                request = new JSONObject(r.text()).getJSONObject("request");
            } catch (Exception e) {
                return error(400, "Invalid request", "2");
            }
            JSONArray add = request.optJSONObject("contacts") == null ? null : request.getJSONObject("contacts").optJSONArray("add");
            if (add == null || add.length() == 0) return error(400, "Empty request", "244");
            JSONArray added = new JSONArray();
            for (int i = 0; i < add.length(); i++) {
                JSONObject contact = add.getJSONObject(i);
                if (contact.optString("name").trim().isEmpty()) return error(400, "Contact name is empty", "202");
                JSONArray custom = contact.optJSONArray("custom_fields");
                JSONArray kept = new JSONArray();
                for (int j = 0; custom != null && j < custom.length(); j++) {
                    JSONObject field = custom.getJSONObject(j);
                    for (String[] known : FIELDS) {
                        if (known[0].equals(field.optString("id")) || known[1].equals(field.optString("code"))) {
                            kept.put(new JSONObject().put("id", known[0]).put("code", known[1]).put("values", field.optJSONArray("values")));
                        }
                    }
                }
                JSONObject stored = s.store.add(CRM, "contacts", new JSONObject().put("name", contact.getString("name"))
                        .put("company_name", contact.optString("company_name")).put("custom_fields", kept));
                added.put(new JSONObject().put("id", stored.get("id")).put("request_id", i));
            }
            return Http.json(200, new JSONObject().put("response", new JSONObject().put("contacts", new JSONObject().put("add", added))
                    .put("server_time", now / 1000)));
        }
        return error(404, "Method not found", "404");
    }

    /** The values of a stored contact's custom field, by code. */
    public static JSONArray values(JSONObject contact, String code) {
        JSONArray fields = contact.optJSONArray("custom_fields");
        for (int i = 0; fields != null && i < fields.length(); i++) {
            JSONObject f = fields.optJSONObject(i);
            if (f != null && code.equals(f.optString("code"))) return f.optJSONArray("values");
        }
        return new JSONArray();
    }

    private static Http.Response error(int status, String message, String code) throws Exception {
        return Http.json(status, new JSONObject().put("response", new JSONObject().put("error", message).put("error_code", code)));
    }
}
