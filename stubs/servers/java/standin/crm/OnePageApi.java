/*
 * Stand-in for OnePage CRM's API v3 (app.onepagecrm.com/api/v3): the bootstrap of the current
 * user and contacts. It takes the account's user id and API key in basic auth and refuses others
 * (401 authorization_data_invalid), as OnePage does; a contact needs a last name or a company
 * name (400 invalid_request_data).
 */
package standin.crm;

import org.json.JSONObject;

import standin.Http;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class OnePageApi implements CrmStandIn.Api {
    static final String CRM = "onepage";

    @Override
    public String[] hosts() {
        return new String[]{"app.onepagecrm.com"};
    }

    @Override
    public Http.Response handle(Http.Request r, CrmStandIn s) throws Exception {
        String expected = "Basic " + Base64.getEncoder().encodeToString(
                (s.account("onepage.user_id") + ":" + s.account("onepage.api_key")).getBytes(StandardCharsets.UTF_8));
        if (!expected.equals(r.header("Authorization"))) {
            return error(401, "authorization_data_invalid", "Authorization data is invalid", new JSONObject());
        }
        if (r.method.equals("GET") && r.path.equals("/api/v3/bootstrap.json")) {
            // Only the user's id and e-mail come back here. OnePage's bootstrap also carries the
            // account's settings and other data.
            return Http.json(200, answer(0, "OK", new JSONObject().put("user", new JSONObject()
                    .put("id", s.account("onepage.user_id")).put("email", s.account("onepage.user_email")))));
        }
        if (r.method.equals("POST") && r.path.equals("/api/v3/contacts.json")) {
            JSONObject c = new JSONObject(r.text());
            if (c.optString("last_name").trim().isEmpty() && c.optString("company_name").trim().isEmpty()) {
                return error(400, "invalid_request_data", "Invalid request data",
                        new JSONObject().put("last_name", "Last name or company name is required"));
            }
            JSONObject stored = s.store.add(CRM, "contacts", c);
            // The store's numeric id is written as 24 zero-padded hex digits, the form OnePage ids
            // take, so id 26 becomes 22 zeros then 1a.
            stored.put("id", String.format("%024x", ((Number) stored.get("id")).longValue()));
            return Http.json(201, answer(0, "Created", new JSONObject().put("contact", stored)));
        }
        return error(404, "resource_not_found", "Resource not found", new JSONObject());
    }

    private static JSONObject answer(int status, String message, JSONObject data) throws Exception {
        return new JSONObject().put("status", status).put("message", message).put("timestamp", System.currentTimeMillis() / 1000).put("data", data);
    }

    private static Http.Response error(int status, String name, String message, JSONObject errors) throws Exception {
        return Http.json(status, new JSONObject().put("status", status).put("message", message).put("error_name", name)
                .put("error_message", message).put("errors", errors));
    }
}
