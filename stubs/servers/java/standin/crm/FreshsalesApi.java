/*
 * Stand-in for a Freshsales account's API (its domain is the account's URL; here
 * freshsales.standin.test): owners, leads, contacts, sales accounts (create and look up by
 * name), notes and documents. Requests carry "Authorization: Token token=<API key>"; others are
 * refused as Freshsales does (401, login failed).
 */
package standin.crm;

import org.json.JSONArray;
import org.json.JSONObject;

import standin.Http;

import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

/**
 * Checks the token header, then dispatches on method and path to handlers that validate the JSON
 * or multipart body and add it to the store. Notes and documents must point at a stored Lead or
 * Contact, and a sales account name is refused when one already exists, compared ignoring case.
 */
public class FreshsalesApi implements CrmStandIn.Api {
    static final String CRM = "freshsales";
    static final long OWNER_ID = 7001;

    @Override
    public String[] hosts() {
        return new String[]{"freshsales.standin.test"};
    }

    @Override
    public Http.Response handle(Http.Request r, CrmStandIn s) throws Exception {
        if (!("Token token=" + s.account("freshsales.api_key")).equals(r.header("Authorization"))) {
            return Http.json(401, new JSONObject().put("login", "failed").put("message", "Incorrect or expired API key"));
        }
        String key = r.method + " " + r.path;
        switch (key) {
            // The owners are fixed here at ids 7000 and 7001, and only these two pass the owner_id
            // check in create; a real Freshsales account lists its own users.
            case "GET /api/selector/owners":
                return Http.json(200, new JSONObject().put("users", new JSONArray()
                        .put(new JSONObject().put("id", OWNER_ID - 1).put("display_name", "Admin").put("email", "admin@freshsales.standin.test"))
                        .put(new JSONObject().put("id", OWNER_ID).put("display_name", "Owner").put("email", s.account("freshsales.user_email")))));
            case "POST /api/leads":
                return create(r, s, "lead");
            case "POST /api/contacts":
                return create(r, s, "contact");
            case "POST /api/sales_accounts":
                return createSalesAccount(r, s);
            case "GET /api/lookup":
                return lookup(r, s);
            case "POST /api/notes":
                return note(r, s);
            case "POST /api/documents":
                return document(r, s);
            default:
                return errors(404, "Route not found: " + key);
        }
    }

    private Http.Response create(Http.Request r, CrmStandIn s, String kind) throws Exception {
        JSONObject o = new JSONObject(r.text()).optJSONObject(kind);
        if (o == null) return errors(400, "Missing " + kind);
        if (o.optString("last_name").trim().isEmpty()) return errors(400, "Last name can't be blank");
        if (o.has("email") && !o.getString("email").matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return errors(400, "Email is invalid");
        if (o.has("owner_id") && o.getLong("owner_id") != OWNER_ID && o.getLong("owner_id") != OWNER_ID - 1) return errors(400, "Owner is invalid");
        if (o.has("sales_account_id") && s.store.byId(CRM, "sales_accounts", o.get("sales_account_id")) == null) {
            return errors(400, "Sales account does not exist");
        }
        JSONObject saved = s.store.add(CRM, kind + "s", o);
        return Http.json(200, new JSONObject().put(kind, saved));
    }

    private Http.Response createSalesAccount(Http.Request r, CrmStandIn s) throws Exception {
        JSONObject o = new JSONObject(r.text()).optJSONObject("sales_account");
        String name = o == null ? "" : o.optString("name").trim();
        if (name.isEmpty()) return errors(400, "Name can't be blank");
        if (findAccount(s, name) != null) return errors(400, "Name has already been taken");
        return Http.json(200, new JSONObject().put("sales_account", s.store.add(CRM, "sales_accounts", o)));
    }

    /** /api/lookup?q=<name>&f=name&entities=sales_account */
    private Http.Response lookup(Http.Request r, CrmStandIn s) throws Exception {
        // This stub serves only name lookups of sales accounts, while Freshsales also looks up
        // leads and contacts through this route.
        if (!"name".equals(r.query.get("f")) || !"sales_account".equals(r.query.get("entities"))) return errors(400, "Unsupported lookup");
        JSONArray found = new JSONArray();
        JSONObject account = findAccount(s, r.query.getOrDefault("q", ""));
        if (account != null) found.put(account);
        return Http.json(200, new JSONObject().put("sales_accounts", new JSONObject().put("sales_accounts", found)));
    }

    private static JSONObject findAccount(CrmStandIn s, String name) {
        return s.store.find(CRM, "sales_accounts", a -> a.optString("name").equalsIgnoreCase(name.trim()));
    }

    private Http.Response note(Http.Request r, CrmStandIn s) throws Exception {
        JSONObject o = new JSONObject(r.text()).optJSONObject("note");
        if (o == null || target(s, o.optString("targetable_type"), o.opt("targetable_id")) == null) return errors(400, "Invalid targetable");
        return Http.json(200, new JSONObject().put("note", s.store.add(CRM, "notes", o)));
    }

    /** Multipart: file, file_name, targetable_id, targetable_type. */
    private Http.Response document(Http.Request r, CrmStandIn s) throws Exception {
        Map<String, String> fields = new HashMap<>();
        Http.Part file = null;
        for (Http.Part part : r.parts()) {
            if (part.filename != null) file = part;
            else fields.put(part.name, part.text());
        }
        if (file == null || !"file".equals(file.name) || file.data.length == 0) return errors(400, "File can't be blank");
        if (target(s, fields.get("targetable_type"), fields.get("targetable_id")) == null) return errors(400, "Invalid targetable");
        JSONObject doc = s.store.add(CRM, "documents", new JSONObject().put("name", fields.getOrDefault("file_name", file.filename))
                .put("content_file_name", file.filename).put("content_file_size", file.data.length)
                .put("targetable_type", fields.get("targetable_type")).put("targetable_id", fields.get("targetable_id"))
                .put("data", Base64.getEncoder().encodeToString(file.data)));
        return Http.json(201, new JSONObject().put("document", doc));
    }

    private static JSONObject target(CrmStandIn s, String type, Object id) {
        if ("Lead".equals(type)) return s.store.byId(CRM, "leads", id);
        if ("Contact".equals(type)) return s.store.byId(CRM, "contacts", id);
        return null;
    }

    private static Http.Response errors(int status, String message) throws Exception {
        return Http.json(status, new JSONObject().put("errors", new JSONObject().put("code", status).put("message", new JSONArray().put(message))));
    }
}
