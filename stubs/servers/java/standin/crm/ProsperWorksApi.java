/*
 * Stand-in for ProsperWorks' developer API (api.prosperworks.com/developer_api/v1): the account,
 * company search and creation, people and leads. It takes the X-PW-AccessToken, X-PW-Application
 * and X-PW-UserEmail headers of the account and refuses others (401); a person whose e-mail
 * another person has is refused with 422 "Person email address conflict", as ProsperWorks does.
 */
package standin.crm;

import org.json.JSONArray;
import org.json.JSONObject;

import standin.Http;

public class ProsperWorksApi implements CrmStandIn.Api {
    static final String CRM = "prosperworks";
    private static final String BASE = "/developer_api/v1/";

    @Override
    public String[] hosts() {
        return new String[]{"api.prosperworks.com"};
    }

    @Override
    public Http.Response handle(Http.Request r, CrmStandIn s) throws Exception {
        if (!"developer_api".equals(r.header("X-PW-Application")) || !s.account("prosperworks.token").equals(r.header("X-PW-AccessToken"))
                || !s.account("prosperworks.email").equalsIgnoreCase(String.valueOf(r.header("X-PW-UserEmail")))) {
            return error(401, "Invalid credentials");
        }
        if (!r.path.startsWith(BASE)) return error(404, "Resource not found");
        String path = r.path.substring(BASE.length()).replaceAll("/+$", "");
        if (r.method.equals("GET") && path.equals("account")) {
            // The account name is fixed here, whereas ProsperWorks returns the account's own name.
            return Http.json(200, new JSONObject().put("id", Long.parseLong(s.account("prosperworks.account_id"))).put("name", "Stand-in Co"));
        }
        // Only POST routes follow, so fetching, updating or deleting a single record by id, which
        // ProsperWorks offers, gets 404 here.
        if (!r.method.equals("POST")) return error(404, "Resource not found");
        JSONObject body = new JSONObject(r.text());
        switch (path) {
            case "companies/search": {
                String name = body.optString("name").toLowerCase();
                JSONArray found = new JSONArray();
                for (JSONObject c : s.records(CRM, "companies")) {
                    if (c.optString("name").toLowerCase().contains(name)) found.put(c);
                }
                return Http.json(200, found);
            }
            case "companies":
                if (body.optString("name").trim().isEmpty()) return error(422, "Validation error: Name can't be blank");
                return Http.json(200, s.store.add(CRM, "companies", body));
            case "people":
            case "leads": {
                if (body.optString("name").trim().isEmpty()) return error(422, "Validation error: Name can't be blank");
                if (path.equals("people")) {
                    JSONArray emails = body.optJSONArray("emails");
                    for (int i = 0; emails != null && i < emails.length(); i++) {
                        String email = emails.getJSONObject(i).optString("email");
                        if (s.store.find(CRM, "people", p -> hasEmail(p, email)) != null) {
                            return error(422, "Validation error: Person email address conflict");
                        }
                    }
                    if (body.has("company_id")) {
                        JSONObject company = s.store.byId(CRM, "companies", body.get("company_id"));
                        if (company == null) return error(422, "Validation error: Company not found");
                        body.put("company_name", company.optString("name"));
                    }
                }
                return Http.json(200, s.store.add(CRM, path, body));
            }
            default:
                return error(404, "Resource not found");
        }
    }

    private static boolean hasEmail(JSONObject person, String email) {
        JSONArray emails = person.optJSONArray("emails");
        for (int i = 0; emails != null && i < emails.length(); i++) {
            JSONObject e = emails.optJSONObject(i);
            if (e != null && e.optString("email").equalsIgnoreCase(email)) return true;
        }
        return false;
    }

    private static Http.Response error(int status, String message) throws Exception {
        return Http.json(status, new JSONObject().put("success", false).put("status", status).put("message", message));
    }
}
