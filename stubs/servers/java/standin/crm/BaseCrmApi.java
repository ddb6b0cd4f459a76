/*
 * Stand-in for Base's API (api.getbase.com, Zendesk Sell): the OAuth token endpoint (password
 * grant of the app's client), and, for the bearer tokens it issued, contacts (people and
 * organizations: created, and searched by name and is_organization) and leads. Refusals are
 * Base's: 401 for an unknown token or client, 400 invalid_grant for a wrong user or password,
 * 422 with {"errors":[{"error":{code,message,details}}]} for a record it will not take.
 */
package standin.crm;

import org.json.JSONArray;
import org.json.JSONObject;

import standin.Http;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class BaseCrmApi implements CrmStandIn.Api {
    static final String CRM = "base";
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();

    @Override
    public String[] hosts() {
        return new String[]{"api.getbase.com"};
    }

    @Override
    public Http.Response handle(Http.Request r, CrmStandIn s) throws Exception {
        if (r.method.equals("POST") && r.path.equals("/oauth2/token")) return token(r, s);
        String bearer = r.bearer();
        if (bearer == null || !tokens.contains(bearer)) return error(401, "unauthorized", "Unauthorized", "The access token is missing, invalid or expired.");

        if (r.path.equals("/v2/contacts") && r.method.equals("GET")) {
            String name = r.query.get("name");
            String org = r.query.get("is_organization");
            JSONArray items = new JSONArray();
            for (JSONObject c : s.records(CRM, "contacts")) {
                if (name != null && !name.equalsIgnoreCase(c.optString("name"))) continue;
                if (org != null && Boolean.parseBoolean(org) != c.optBoolean("is_organization")) continue;
                items.put(wrap(c, "contact"));
            }
            return Http.json(200, new JSONObject().put("items", items).put("meta", new JSONObject().put("type", "collection").put("count", items.length())));
        }
        if ((r.path.equals("/v2/contacts") || r.path.equals("/v2/leads")) && r.method.equals("POST")) {
            boolean lead = r.path.equals("/v2/leads");
            JSONObject data = new JSONObject(r.text()).optJSONObject("data");
            if (data == null) return error(422, "invalid", "body must contain data", "The request body must be {\"data\": {...}}.");
            if (lead) {
                if (data.optString("last_name").isEmpty() && data.optString("organization_name").isEmpty()) {
                    return error(422, "blank", "can't be blank", "last_name or organization_name must be present");
                }
            } else if (data.optBoolean("is_organization")) {
                if (data.optString("name").isEmpty()) return error(422, "blank", "can't be blank", "name must be present");
            } else {
                if (data.optString("last_name").isEmpty()) return error(422, "blank", "can't be blank", "last_name must be present");
                if (data.has("contact_id")) {
                    JSONObject org = s.store.byId(CRM, "contacts", data.get("contact_id"));
                    if (org == null || !org.optBoolean("is_organization")) {
                        return error(422, "invalid", "is invalid", "contact_id must refer to an organization");
                    }
                }
                data.put("is_organization", false);
                data.put("name", (data.optString("first_name") + " " + data.optString("last_name")).trim());
            }
            JSONObject record = s.store.add(CRM, lead ? "leads" : "contacts", data);
            return Http.json(200, wrap(record, lead ? "lead" : "contact"));
        }
        return error(404, "not_found", "Not Found", "No resource at " + r.method + " " + r.path);
    }

    private Http.Response token(Http.Request r, CrmStandIn s) throws Exception {
        String a = r.header("Authorization");
        String client = a != null && a.startsWith("Basic ") ? new String(Base64.getDecoder().decode(a.substring(6).trim()), StandardCharsets.UTF_8) : "";
        if (!client.equals(s.account("base.client_id") + ":" + s.account("base.client_secret"))) {
            return Http.json(401, new JSONObject().put("error", "invalid_client").put("error_description", "Client authentication failed."));
        }
        Map<String, String> f = r.form();
        if (!"password".equals(f.get("grant_type"))) {
            return Http.json(400, new JSONObject().put("error", "unsupported_grant_type").put("error_description", "The authorization grant type is not supported."));
        }
        if (!s.account("base.username").equals(f.get("username")) || !s.account("base.password").equals(f.get("password"))) {
            return Http.json(400, new JSONObject().put("error", "invalid_grant").put("error_description", "Invalid username or password."));
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.add(token);
        // The refresh token is not stored, and the endpoint takes only the password grant, so it
        // can never be exchanged for a new access token. Base's endpoint allows that through its
        // refresh_token grant.
        return Http.json(200, new JSONObject().put("access_token", token).put("token_type", "bearer")
                .put("expires_in", 7200).put("refresh_token", UUID.randomUUID().toString().replace("-", "")).put("scope", f.getOrDefault("scope", "read")));
    }

    private static JSONObject wrap(JSONObject record, String type) throws Exception {
        return new JSONObject().put("data", record).put("meta", new JSONObject().put("type", type));
    }

    private static Http.Response error(int status, String code, String message, String details) throws Exception {
        return Http.json(status, new JSONObject()
                .put("errors", new JSONArray().put(new JSONObject()
                        .put("error", new JSONObject().put("code", code).put("message", message).put("details", details))
                        .put("meta", new JSONObject().put("type", "error"))))
                .put("meta", new JSONObject().put("type", "errors").put("http_status", status + "").put("logref", UUID.randomUUID().toString())));
    }
}
