/*
 * Stand-in for the Act! Essentials API (mycloud.act.com/act/api): contacts, created with JSON
 * and listed with $top. It takes HTTP Basic with a user's API key and the app's developer key,
 * and refuses others as Act! does (401 "Authorization has been denied for this request.").
 */
package standin.crm;

import org.json.JSONArray;
import org.json.JSONObject;

import standin.Http;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.UUID;

public class ActApi implements CrmStandIn.Api {
    static final String CRM = "act";

    @Override
    public String[] hosts() {
        return new String[]{"mycloud.act.com"};
    }

    /** The user and password of an HTTP Basic Authorization header, or null. */
    static String[] basic(Http.Request r) {
        String a = r.header("Authorization");
        if (a == null || !a.startsWith("Basic ")) return null;
        String[] up = new String(Base64.getDecoder().decode(a.substring(6).trim()), StandardCharsets.UTF_8).split(":", 2);
        return up.length == 2 ? up : null;
    }

    @Override
    public Http.Response handle(Http.Request r, CrmStandIn s) throws Exception {
        String[] basic = basic(r);
        if (basic == null || !basic[0].equals(s.account("act.api_key")) || !basic[1].equals(s.account("act.developer_key"))) {
            return Http.json(401, new JSONObject().put("Message", "Authorization has been denied for this request."));
        }
        String path = r.path.toLowerCase().replaceAll("/+$", "");
        if (r.method.equals("GET") && path.equals("/act/api/contacts")) {
            List<JSONObject> contacts = s.records(CRM, "contacts");
            int top = Integer.parseInt(r.query.getOrDefault("$top", "100"));
            JSONArray answer = new JSONArray();
            for (int i = 0; i < contacts.size() && i < top; i++) answer.put(contacts.get(i));
            return Http.json(200, answer);
        }
        if (r.method.equals("POST") && path.equals("/act/api/contacts")) {
            JSONObject contact = new JSONObject(r.text());
            if (contact.optString("firstName").isEmpty() && contact.optString("lastName").isEmpty() && contact.optString("company").isEmpty()) {
                return Http.json(400, new JSONObject().put("Message", "The request is invalid.")
                        .put("ModelState", new JSONObject().put("contact.lastName", new JSONArray().put("A contact needs a name or a company."))));
            }
            contact.put("id", UUID.randomUUID().toString().replace("-", "").substring(0, 24));
            contact.put("fullName", (contact.optString("firstName") + " " + contact.optString("lastName")).trim());
            return Http.json(201, s.store.add(CRM, "contacts", contact));
        }
        return Http.json(404, new JSONObject().put("Message", "No HTTP resource was found that matches the request URI '" + r.path + "'."));
    }
}
