/*
 * Stand-in for Capsule's API v2 (api.capsulecrm.com): the OAuth token endpoint (refresh grant of
 * the app's client) and, for the access tokens it issued and that have not expired, parties: a
 * person is created with its organisation, which is found by name or made when there is none.
 * Refusals are Capsule's: 401 with the reason in "message" and the WWW-Authenticate header, 400
 * invalid_grant for an unknown refresh token, 422 with "errors" for a party it will not take.
 */
package standin.crm;

import org.json.JSONArray;
import org.json.JSONObject;

import standin.Http;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class CapsuleApi implements CrmStandIn.Api {
    static final String CRM = "capsule";
    /** Access tokens issued, with the time they expire. */
    private final Map<String, Long> tokens = new ConcurrentHashMap<>();

    @Override
    public String[] hosts() {
        return new String[]{"api.capsulecrm.com"};
    }

    /** A token that Capsule issued and that has expired (tests start with one). */
    public String expiredToken() {
        String token = "cap-expired-" + UUID.randomUUID();
        tokens.put(token, System.currentTimeMillis() - 1000);
        return token;
    }

    @Override
    public Http.Response handle(Http.Request r, CrmStandIn s) throws Exception {
        if (r.method.equals("POST") && r.path.equals("/oauth/token")) return token(r, s);
        String bearer = r.bearer();
        Long exp = bearer == null ? null : tokens.get(bearer);
        if (exp == null || exp < System.currentTimeMillis()) {
            String reason = exp == null ? "The access token is invalid" : "The access token expired";
            return Http.json(401, new JSONObject().put("message", reason))
                    .header("WWW-Authenticate", "Bearer realm=\"capsulecrm\", error=\"invalid_token\", error_description=\"" + reason + "\"");
        }
        if (r.method.equals("POST") && r.path.equals("/api/v2/parties")) {
            JSONObject party = new JSONObject(r.text()).optJSONObject("party");
            if (party == null) return invalid("party", "party is required");
            if (party.optString("type").equals("person")) {
                if (party.optString("firstName").isEmpty() && party.optString("lastName").isEmpty()) {
                    return invalid("firstName", "firstName or lastName is required");
                }
                JSONObject org = party.optJSONObject("organisation");
                if (org != null) {
                    String name = org.optString("name");
                    JSONObject found = s.store.find(CRM, "parties", p -> "organisation".equals(p.optString("type")) && p.optString("name").equalsIgnoreCase(name));
                    if (found == null && name.isEmpty()) return invalid("organisation", "organisation is not found");
                    if (found == null) found = s.store.add(CRM, "parties", new JSONObject().put("type", "organisation").put("name", name));
                    party.put("organisation", new JSONObject().put("id", found.get("id")).put("name", found.get("name")));
                }
            } else if (party.optString("type").equals("organisation")) {
                if (party.optString("name").isEmpty()) return invalid("name", "name is required");
            } else {
                return invalid("type", "type must be person or organisation");
            }
            s.store.add(CRM, "parties", party);
            return Http.json(201, new JSONObject().put("party", party));
        }
        return Http.json(404, new JSONObject().put("message", "Could not find resource"));
    }

    private Http.Response token(Http.Request r, CrmStandIn s) throws Exception {
        Map<String, String> f = r.form();
        if (!s.account("capsule.client_id").equals(f.get("client_id")) || !s.account("capsule.client_secret").equals(f.get("client_secret"))) {
            return Http.json(401, new JSONObject().put("error", "invalid_client").put("error_description", "Client authentication failed"));
        }
        if (!"refresh_token".equals(f.get("grant_type")) || !s.account("capsule.refresh_token").equals(f.get("refresh_token"))) {
            return Http.json(400, new JSONObject().put("error", "invalid_grant").put("error_description", "The refresh token is invalid"));
        }
        String token = "cap-" + UUID.randomUUID();
        tokens.put(token, System.currentTimeMillis() + 604_800_000L);
        return Http.json(200, new JSONObject().put("access_token", token).put("token_type", "bearer").put("expires_in", 604800)
                .put("refresh_token", f.get("refresh_token")).put("scope", "read write").put("subdomain", s.account("capsule.subdomain")));
    }

    private static Http.Response invalid(String field, String message) throws Exception {
        return Http.json(422, new JSONObject().put("message", "Validation failed")
                .put("errors", new JSONArray().put(new JSONObject().put("message", message).put("resource", "party").put("field", field))));
    }
}
