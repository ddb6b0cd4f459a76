/*
 * Stand-in for Salesflare's API (api.salesflare.com): the current user and contacts (created from
 * a list). It takes the account's API key as bearer token and refuses others (401), as Salesflare
 * does; a contact needs an e-mail address or a name, and its owner must be a user of the team.
 */
package standin.crm;

import org.json.JSONArray;
import org.json.JSONObject;

import standin.Http;

public class SalesflareApi implements CrmStandIn.Api {
    static final String CRM = "salesflare";

    @Override
    public String[] hosts() {
        return new String[]{"api.salesflare.com"};
    }

    @Override
    public Http.Response handle(Http.Request r, CrmStandIn s) throws Exception {
        if (!s.account("salesflare.api_key").equals(r.bearer())) return error(401, "Unauthorized", "Bad token");
        if (r.method.equals("GET") && r.path.equals("/me")) {
            return Http.json(200, new JSONObject().put("id", Long.parseLong(s.account("salesflare.user_id")))
                    .put("email", s.account("salesflare.user_email")));
        }
        if (r.method.equals("POST") && r.path.equals("/contacts")) {
            String text = r.text().trim();
            JSONArray in = text.startsWith("[") ? new JSONArray(text) : new JSONArray().put(new JSONObject(text));
            for (int i = 0; i < in.length(); i++) {
                JSONObject c = in.getJSONObject(i);
                if ((c.optString("email") + c.optString("firstname") + c.optString("lastname") + c.optString("middle") + c.optString("name")).trim().isEmpty()) {
                    return error(400, "Bad Request", "An email address or a name is required");
                }
                if (c.has("owner") && !String.valueOf(c.get("owner")).equals(s.account("salesflare.user_id"))) {
                    return error(400, "Bad Request", "Owner " + c.get("owner") + " is not a user of your team");
                }
            }
            JSONArray ids = new JSONArray();
            for (int i = 0; i < in.length(); i++) ids.put(new JSONObject().put("id", s.store.add(CRM, "contacts", in.getJSONObject(i)).get("id")));
            return Http.json(200, ids);
        }
        return error(404, "Not Found", "Not Found");
    }

    private static Http.Response error(int status, String error, String message) throws Exception {
        return Http.json(status, new JSONObject().put("statusCode", status).put("error", error).put("message", message));
    }
}
