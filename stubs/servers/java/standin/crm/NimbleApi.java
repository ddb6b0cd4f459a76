/*
 * Stand-in for Nimble's API (api.nimble.com): the OAuth token refresh, the user of a token
 * (/api/v1/myself) and the creation of contacts (/api/v1/contact). It takes the bearer tokens it
 * issued and refuses others as Nimble does (401 invalid_token, "Access token expired" for an
 * expired one). The app asks for gzip; the answers here are plain, which HTTP allows.
 */
package standin.crm;

import org.json.JSONArray;
import org.json.JSONObject;

import standin.Http;

import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class NimbleApi implements CrmStandIn.Api {
    static final String CRM = "nimble";
    /** Access tokens issued, with the time they expire. */
    private final Map<String, Long> tokens = new ConcurrentHashMap<>();

    @Override
    public String[] hosts() {
        return new String[]{"api.nimble.com"};
    }

    /** A token that Nimble issued and that has expired (tests start with one). */
    public String expiredToken() {
        String token = "nb-expired-" + UUID.randomUUID();
        // No Nimble call reaches this. The token it stores expired a second before it is made, so
        // auth answers any request that carries it with 401 Access token expired.
        tokens.put(token, System.currentTimeMillis() - 1000);
        return token;
    }

    @Override
    public Http.Response handle(Http.Request r, CrmStandIn s) throws Exception {
        if (r.method.equals("POST") && r.path.equals("/oauth/token")) return token(r, s);
        Http.Response refused = auth(r);
        if (refused != null) return refused;

        if (r.method.equals("GET") && r.path.equals("/api/v1/myself")) {
            return Http.json(200, new JSONObject().put("user_id", "nb-user-1").put("email", s.account("nimble.user_email")));
        }
        if (r.method.equals("POST") && r.path.equals("/api/v1/contact")) return createContact(r, s);
        return Http.json(404, new JSONObject().put("message", "Resource not found"));
    }

    private Http.Response token(Http.Request r, CrmStandIn s) throws Exception {
        Map<String, String> f = r.form();
        if (!s.account("nimble.client_id").equals(f.get("client_id")) || !s.account("nimble.client_secret").equals(f.get("client_secret"))) {
            return Http.json(401, new JSONObject().put("error", "invalid_client").put("error_description", "Client authentication failed"));
        }
        if (!"refresh_token".equals(f.get("grant_type")) || !s.account("nimble.refresh_token").equals(f.get("refresh_token"))) {
            return Http.json(400, new JSONObject().put("error", "invalid_grant").put("error_description", "Invalid refresh token"));
        }
        String token = "nb-" + UUID.randomUUID();
        tokens.put(token, System.currentTimeMillis() + 3600_000L);
        return Http.json(200, new JSONObject().put("access_token", token).put("token_type", "bearer")
                .put("expires_in", 3600).put("refresh_token", f.get("refresh_token")));
    }

    private Http.Response auth(Http.Request r) throws Exception {
        String bearer = r.bearer();
        Long exp = bearer == null ? null : tokens.get(bearer);
        if (exp == null) {
            return Http.json(401, new JSONObject().put("error", "invalid_token").put("error_description", "Invalid access token"));
        }
        if (exp < System.currentTimeMillis()) {
            return Http.json(401, new JSONObject().put("error", "invalid_token").put("error_description", "Access token expired"));
        }
        return null;
    }

    /** A person or company: each field an array of {value, modifier}; an address value is a JSON text. */
    private Http.Response createContact(Http.Request r, CrmStandIn s) throws Exception {
        JSONObject body = new JSONObject(r.text());
        String type = body.optString("record_type");
        JSONObject fields = body.optJSONObject("fields");
        if (!type.equals("person") && !type.equals("company")) return error(409, "record_type must be person or company");
        if (fields == null || fields.length() == 0) return error(409, "fields are required");
        for (Iterator<String> it = fields.keys(); it.hasNext(); ) {
            String name = it.next();
            JSONArray values = fields.optJSONArray(name);
            if (values == null) return error(409, "field '" + name + "' must be a list of values");
            for (int i = 0; i < values.length(); i++) {
                JSONObject v = values.optJSONObject(i);
                if (v == null || !v.has("value")) return error(409, "field '" + name + "' has an item without a value");
                if (name.equals("address")) {
                    try {
                        new JSONObject(v.getString("value"));
                    } catch (Exception e) {
                        return error(409, "address value must be a JSON object");
                    }
                }
            }
        }
        if (type.equals("person") && !fields.has("first name") && !fields.has("last name")) return error(409, "a person needs a first or last name");
        JSONObject contact = s.store.add(CRM, "contacts", new JSONObject().put("record_type", type).put("fields", fields)
                .put("created", System.currentTimeMillis()));
        return Http.json(201, contact);
    }

    private static Http.Response error(int status, String message) throws Exception {
        return Http.json(status, new JSONObject().put("message", message).put("code", status));
    }
}
