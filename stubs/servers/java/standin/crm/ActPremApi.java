/*
 * Stand-in for the Act! Web API of an Act! Premium server (actprem.standin.test/act.web.api):
 * GET authorize (HTTP Basic and the Act-Database-Name header) issues a bearer token valid for an
 * hour; contacts and notes on them are created with it. Wrong credentials or database, and
 * unknown or expired tokens, are refused with 401 as Act! does.
 */
package standin.crm;

import org.json.JSONArray;
import org.json.JSONObject;

import standin.Http;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class ActPremApi implements CrmStandIn.Api {
    static final String CRM = "actprem";
    private static final String BASE = "/act.web.api/";
    /** Tokens issued, with the time they expire. */
    private final Map<String, Long> tokens = new ConcurrentHashMap<>();

    @Override
    public String[] hosts() {
        return new String[]{"actprem.standin.test"};
    }

    /** A token that this server issued and that has expired (tests start with one). */
    public String expiredToken() {
        String token = "eyJ.expired." + UUID.randomUUID();
        tokens.put(token, System.currentTimeMillis() - 1000);
        return token;
    }

    @Override
    public Http.Response handle(Http.Request r, CrmStandIn s) throws Exception {
        String path = r.path.toLowerCase();
        if (!path.startsWith(BASE)) return Http.text(404, "Not Found");
        path = path.substring(BASE.length()).replaceAll("/+$", "");
        if (r.method.equals("GET") && path.equals("authorize")) {
            String[] basic = ActApi.basic(r);
            if (basic == null || !basic[0].equalsIgnoreCase(s.account("actprem.user")) || !basic[1].equals(s.account("actprem.password"))
                    || !s.account("actprem.database").equalsIgnoreCase(String.valueOf(r.header("Act-Database-Name")))) {
                return Http.text(401, "Unauthorized");
            }
            String token = "eyJ." + UUID.randomUUID();
            tokens.put(token, System.currentTimeMillis() + 3600_000L);
            return Http.text(200, token);
        }
        Long exp = r.bearer() == null ? null : tokens.get(r.bearer());
        if (exp == null || exp < System.currentTimeMillis()) return Http.text(401, "Unauthorized");

        if (r.method.equals("POST") && path.equals("api/contacts")) {
            JSONObject contact = new JSONObject(r.text());
            if (contact.optString("firstName").isEmpty() && contact.optString("lastName").isEmpty() && contact.optString("company").isEmpty()) {
                return Http.json(400, new JSONObject().put("message", "A contact needs a name or a company."));
            }
            contact.put("id", UUID.randomUUID().toString());
            contact.put("fullName", (contact.optString("firstName") + " " + contact.optString("lastName")).trim());
            return Http.json(201, s.store.add(CRM, "contacts", contact));
        }
        if (r.method.equals("POST") && path.equals("api/notes")) {
            JSONObject note = new JSONObject(r.text());
            JSONArray contacts = note.optJSONArray("contacts");
            if (note.optString("noteText").isEmpty() || contacts == null || contacts.length() == 0) {
                return Http.json(400, new JSONObject().put("message", "A note needs text and a contact."));
            }
            for (int i = 0; i < contacts.length(); i++) {
                if (s.store.byId(CRM, "contacts", contacts.getJSONObject(i).optString("id")) == null) {
                    return Http.json(404, new JSONObject().put("message", "Contact " + contacts.getJSONObject(i).optString("id") + " not found."));
                }
            }
            note.put("id", UUID.randomUUID().toString()).put("noteTypeID", note.optInt("noteTypeID", 100));
            return Http.json(201, s.store.add(CRM, "notes", note));
        }
        return Http.text(404, "Not Found");
    }
}
