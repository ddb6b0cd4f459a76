/*
 * Stand-in for Close.io's API v1 (app.close.io/api/v1): the current user and leads, each a
 * company holding its contacts. It takes the account's API key in basic auth (as user name, empty
 * password) and refuses others (401), as Close.io does; a lead with a malformed e-mail address
 * is refused with its "field-errors".
 */
package standin.crm;

import org.json.JSONArray;
import org.json.JSONObject;

import standin.Http;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Close.io checks the basic-auth header, answers /me/ and stores a lead with ids. This stub's /me/
 * returns only id and email, where Close.io returns a fuller user record.
 */
public class CloseioApi implements CrmStandIn.Api {
    static final String CRM = "closeio";

    @Override
    public String[] hosts() {
        return new String[]{"app.close.io"};
    }

    @Override
    public Http.Response handle(Http.Request r, CrmStandIn s) throws Exception {
        String expected = "Basic " + Base64.getEncoder().encodeToString((s.account("closeio.api_key") + ":").getBytes(StandardCharsets.UTF_8));
        if (!expected.equals(r.header("Authorization"))) {
            return Http.json(401, new JSONObject().put("error", "The API key provided is invalid."));
        }
        if (r.method.equals("GET") && r.path.equals("/api/v1/me/")) {
            return Http.json(200, new JSONObject().put("id", s.account("closeio.user_id")).put("email", s.account("closeio.user_email")));
        }
        if (r.method.equals("POST") && r.path.equals("/api/v1/lead/")) {
            JSONObject lead = new JSONObject(r.text());
            JSONArray contacts = lead.optJSONArray("contacts");
            for (int i = 0; contacts != null && i < contacts.length(); i++) {
                JSONArray emails = contacts.getJSONObject(i).optJSONArray("emails");
                for (int j = 0; emails != null && j < emails.length(); j++) {
                    String email = emails.getJSONObject(j).optString("email");
                    if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
                        return Http.json(400, new JSONObject().put("errors", new JSONArray()).put("field-errors", new JSONObject()
                                .put("contacts", new JSONObject().put("emails", "Invalid email address: " + email))));
                    }
                }
            }
            JSONObject stored = s.store.add(CRM, "leads", lead);
            stored.put("id", "lead_" + stored.get("id"));
            for (int i = 0; contacts != null && i < contacts.length(); i++) {
                contacts.getJSONObject(i).put("id", "cont_" + stored.get("id") + "_" + i).put("lead_id", stored.get("id"));
            }
            stored.put("display_name", lead.optString("name", contacts != null && contacts.length() > 0 ? contacts.getJSONObject(0).optString("name") : ""));
            return Http.json(200, stored);
        }
        return Http.json(404, new JSONObject().put("error", "Not found"));
    }
}
