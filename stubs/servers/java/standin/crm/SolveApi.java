/*
 * Stand-in for Solve360's API (secure.solve360.com): companies and contacts, created with JSON
 * and linked through relateditems, and the contact list the login test reads. It takes HTTP
 * Basic with the account's e-mail and API token and refuses others as Solve360 does (401).
 */
package standin.crm;

import org.json.JSONArray;
import org.json.JSONObject;

import standin.Http;

public class SolveApi implements CrmStandIn.Api {
    static final String CRM = "solve";

    @Override
    public String[] hosts() {
        return new String[]{"secure.solve360.com"};
    }

    @Override
    public Http.Response handle(Http.Request r, CrmStandIn s) throws Exception {
        String[] basic = ActApi.basic(r);
        if (basic == null || !basic[0].equalsIgnoreCase(s.account("solve.user")) || !basic[1].equals(s.account("solve.token"))) {
            return errors(401, "authentication", "Authentication failed: invalid e-mail or API token");
        }
        String path = r.path.replaceAll("/+$", "");
        if (r.method.equals("GET") && path.equals("/contacts")) {
            int limit = Integer.parseInt(r.query.getOrDefault("limit", "100"));
            JSONObject answer = new JSONObject().put("status", "success").put("count", s.records(CRM, "contacts").size());
            for (JSONObject c : s.records(CRM, "contacts")) {
                if (limit-- <= 0) break;
                answer.put(String.valueOf(c.get("id")), new JSONObject().put("id", c.get("id")).put("name", c.optString("name")));
            }
            return Http.json(200, answer);
        }
        if (r.method.equals("POST") && path.equals("/companies")) {
            JSONObject body = new JSONObject(r.text());
            String name = body.optString("name").trim();
            if (name.isEmpty()) return errors(400, "name", "Company name is required");
            JSONObject company = s.store.add(CRM, "companies", body);
            return Http.json(201, new JSONObject().put("status", "success")
                    .put("item", new JSONObject().put("id", company.get("id")).put("name", name)));
        }
        if (r.method.equals("POST") && path.equals("/contacts")) {
            JSONObject body = new JSONObject(r.text());
            String name = (body.optString("firstname") + " " + body.optString("lastname")).trim();
            if (name.isEmpty()) return errors(400, "lastname", "Contact name is required");
            String email = body.optString("businessemail");
            if (!email.isEmpty() && !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
                return errors(400, "businessemail", "Business email is not a valid e-mail address");
            }
            JSONArray related = new JSONArray();
            JSONObject add = body.optJSONObject("relateditems") == null ? null : body.getJSONObject("relateditems").optJSONObject("add");
            if (add != null) {
                Object id = add.getJSONObject("relatedto").get("id");
                JSONObject company = s.store.byId(CRM, "companies", id);
                if (company == null) return errors(400, "relateditems", "Related item " + id + " does not exist");
                related.put(company.get("id"));
            }
            body.remove("relateditems");
            body.put("name", name).put("related", related);
            JSONObject contact = s.store.add(CRM, "contacts", body);
            return Http.json(201, new JSONObject().put("status", "success")
                    .put("item", new JSONObject().put("id", contact.get("id")).put("name", name)));
        }
        // There is no route for reading, updating or deleting a single company or contact, which
        // Solve360's API offers.
        return errors(404, "request", "No such resource " + r.method + " " + r.path);
    }

    private static Http.Response errors(int status, String field, String message) throws Exception {
        return Http.json(status, new JSONObject().put("status", "failed").put("errors", new JSONObject().put(field, message)));
    }
}
