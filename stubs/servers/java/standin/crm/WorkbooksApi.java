/*
 * Stand-in for Workbooks' API (secure.workbooks.com): login.api (user name and password, and the
 * logical database when the user has several: without one the answer is 403
 * no_database_selection_made with the databases and the default one) opens a session, given as
 * the Workbooks-Session cookie, with its authenticity token and the user's queues (my_queues).
 * crm/people.api, crm/sales_leads.api, notes.api and external_link_notes.api create records
 * (PUT with __method=POST), crm/organisations.api lists organisations by a filter (GET _ff[]/_ft[]/
 * _fc[]) and creates one (POST). Requests need a live session (401 otherwise), and changes its
 * authenticity token and one of the user's queues as assigned_to (success false otherwise).
 */
package standin.crm;

import org.json.JSONArray;
import org.json.JSONObject;

import standin.Http;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class WorkbooksApi implements CrmStandIn.Api {
    static final String CRM = "workbooks";
    /** The user's queues (records are assigned to queues), as login answers them in my_queues. */
    public static final int PERSON_QUEUE = 3001;
    public static final int ORGANISATION_QUEUE = 3002;
    public static final int LEAD_QUEUE = 3003;
    private static final Set<String> QUEUES = new HashSet<>(Arrays.asList(String.valueOf(PERSON_QUEUE),
            String.valueOf(ORGANISATION_QUEUE), String.valueOf(LEAD_QUEUE)));

    /** Parameters of the API itself, not fields of a record. */
    private static final Set<String> CONTROL = new HashSet<>(Arrays.asList("client", "api_version", "lock_version", "id",
            "__method", "__method[]", "_method", "_authenticity_token", "assigned_to", "json"));

    /** Sessions: Workbooks-Session -> {authenticity token, database id, expiry millis}. */
    private final Map<String, String[]> sessions = new ConcurrentHashMap<>();

    @Override
    public String[] hosts() {
        return new String[]{"secure.workbooks.com"};
    }

    /** A session of the user's default database that has ended: {session id, authenticity token} (tests start with one). */
    public String[] expiredSession() throws Exception {
        String[] sess = {UUID.randomUUID().toString().replace("-", ""), UUID.randomUUID().toString()};
        sessions.put(sess[0], new String[]{sess[1], CrmStandIn.get().account("workbooks.db_id"), String.valueOf(System.currentTimeMillis() - 1000)});
        return sess;
    }

    @Override
    public Http.Response handle(Http.Request r, CrmStandIn s) throws Exception {
        if (r.path.equals("/login.api")) return login(r, s);

        String sid = r.cookie("Workbooks-Session");
        String[] session = sid == null ? null : sessions.get(sid);
        if (session == null || Long.parseLong(session[2]) < System.currentTimeMillis()) {
            return Http.json(401, new JSONObject().put("success", false).put("failure_message", "Not logged in or the session has expired"));
        }
        String db = session[1];
        if (r.method.equals("GET") && r.path.equals("/crm/organisations.api")) return listOrganisations(r, s, db);

        Map<String, String> f = r.form();
        if (!session[0].equals(f.get("_authenticity_token"))) return failure("_authenticity_token", "is invalid or missing");
        String method = f.containsKey("__method") ? f.get("__method") : f.get("__method[]");
        boolean create = r.method.equals("POST") || (r.method.equals("PUT") && "POST".equals(method));
        // Only creation is handled here. Workbooks also updates and deletes records through these
        // same endpoints.
        if (!create) return failure("__method", "only creating records is supported here");
        switch (r.path) {
            case "/crm/organisations.api":
                return create(s, db, "organisations", f, false);
            case "/crm/people.api":
                return create(s, db, "people", f, true);
            case "/crm/sales_leads.api":
                return create(s, db, "sales_leads", f, true);
            case "/notes.api":
            case "/external_link_notes.api":
                return createNote(s, db, r.path.substring(1, r.path.indexOf('.')), f);
            default:
                return Http.json(404, new JSONObject().put("success", false).put("failure_message", "No such API: " + r.path));
        }
    }

    private Http.Response login(Http.Request r, CrmStandIn s) throws Exception {
        Map<String, String> f = r.form();
        if (!s.account("workbooks.user").equals(f.get("username")) || !s.account("workbooks.password").equals(f.get("password"))) {
            return Http.json(401, new JSONObject().put("success", false).put("failure_reason", "authentication_failed")
                    .put("failure_message", "The username or password you entered is incorrect"));
        }
        List<String> dbs = Arrays.asList(s.account("workbooks.db_id"), s.account("workbooks.other_db_id"));
        String db = f.get("logical_database_id");
        if (db == null || db.isEmpty()) {
            JSONArray list = new JSONArray();
            for (String d : dbs) list.put(new JSONObject().put("id", Integer.parseInt(d)).put("name", "Acme " + d));
            return Http.json(403, new JSONObject().put("success", false).put("failure_reason", "no_database_selection_made")
                    .put("failure_message", "Please select a database").put("databases", list)
                    .put("default_database_id", Integer.parseInt(dbs.get(0))));
        }
        if (!dbs.contains(db)) {
            return Http.json(403, new JSONObject().put("success", false).put("failure_reason", "database_not_available")
                    .put("failure_message", "The database " + db + " is not available to this user"));
        }
        String sid = UUID.randomUUID().toString().replace("-", "");
        String token = UUID.randomUUID().toString();
        sessions.put(sid, new String[]{token, db, String.valueOf(System.currentTimeMillis() + 3600_000L)});
        JSONObject answer = new JSONObject().put("authenticity_token", token).put("database_id", Integer.parseInt(db))
                .put("database_name", "Acme " + db).put("database_instance_id", 900 + Integer.parseInt(db))
                .put("login_name", f.get("username")).put("person_name", "Ann Admin")
                .put("my_queues", new JSONObject().put("Private::Crm::Person", PERSON_QUEUE)
                        .put("Private::Crm::Organisation", ORGANISATION_QUEUE).put("Private::Crm::SalesLead", LEAD_QUEUE));
        return Http.json(200, answer).header("Set-Cookie", "Workbooks-Session=" + sid + "; path=/; secure; HttpOnly");
    }

    /** GET with filters _ff[] (field) _ft[] (eq, ct) _fc[] (value), and _select_columns[]. */
    private Http.Response listOrganisations(Http.Request r, CrmStandIn s, String db) throws Exception {
        List<String> ff = new ArrayList<>(), ft = new ArrayList<>(), fc = new ArrayList<>();
        // Only the _ff[], _ft[] and _fc[] filters are read. _select_columns[] and paging
        // parameters are ignored, so every match comes back with just id, name and lock_version,
        // unlike Workbooks, which returns the requested columns a page at a time.
        for (String pair : (r.rawQuery == null ? "" : r.rawQuery).split("&")) {
            String[] kv = pair.split("=", 2);
            String v = kv.length > 1 ? Http.decode(kv[1]) : "";
            if (kv[0].equals("_ff[]") || kv[0].equals("_ff%5B%5D")) ff.add(v);
            if (kv[0].equals("_ft[]") || kv[0].equals("_ft%5B%5D")) ft.add(v);
            if (kv[0].equals("_fc[]") || kv[0].equals("_fc%5B%5D")) fc.add(v);
        }
        JSONArray data = new JSONArray();
        for (JSONObject o : s.records(CRM, "organisations")) {
            if (!o.getString("db").equals(db)) continue;
            boolean match = true;
            for (int i = 0; i < ff.size(); i++) {
                String have = o.optString(ff.get(i));
                String want = i < fc.size() ? fc.get(i) : "";
                String op = i < ft.size() ? ft.get(i) : "eq";
                // Any operator other than eq is treated as ct, a case-insensitive contains, while
                // Workbooks has further operators such as not-equal and begins-with.
                if (op.equals("eq") ? !have.equalsIgnoreCase(want) : !have.toLowerCase().contains(want.toLowerCase())) match = false;
            }
            if (match) data.put(new JSONObject().put("id", o.get("id")).put("name", o.optString("name")).put("lock_version", 1));
        }
        return Http.json(200, new JSONObject().put("success", true).put("total", data.length()).put("data", data));
    }

    private Http.Response create(CrmStandIn s, String db, String collection, Map<String, String> f, boolean affected) throws Exception {
        if (!QUEUES.contains(f.get("assigned_to"))) return failure("assigned_to", "is not one of your queues");
        JSONObject rec = new JSONObject().put("db", db).put("assigned_to", Integer.parseInt(f.get("assigned_to")));
        for (Map.Entry<String, String> e : f.entrySet()) {
            if (!CONTROL.contains(e.getKey())) rec.put(e.getKey(), e.getValue());
        }
        if (rec.optString("name").isEmpty() && rec.optString("person_lead_party[name]").isEmpty()) return failure("name", "can't be blank");
        if (rec.has("employer_link")) {
            JSONObject org = s.store.byId(CRM, "organisations", rec.getString("employer_link"));
            if (org == null || !org.getString("db").equals(db)) return failure("employer_link", "is not an organisation");
            rec.put("employer_name", org.getString("name"));
        }
        rec = s.store.add(CRM, collection, rec);
        JSONObject obj = new JSONObject().put("id", rec.get("id")).put("lock_version", 1).put("name", rec.optString("name"));
        JSONObject answer = new JSONObject().put("success", true);
        return Http.json(200, affected ? answer.put("affected_objects", new JSONArray().put(obj)) : answer.put("data", obj));
    }

    private Http.Response createNote(CrmStandIn s, String db, String collection, Map<String, String> f) throws Exception {
        String type = f.get("resource_type");
        String target = "Private::Crm::Person".equals(type) ? "people" : "Private::Crm::SalesLead".equals(type) ? "sales_leads" : null;
        JSONObject record = target == null ? null : s.store.byId(CRM, target, f.get("resource_id"));
        if (record == null || !record.getString("db").equals(db)) return failure("resource_id", "does not refer to a record");
        JSONObject note = new JSONObject().put("db", db);
        for (Map.Entry<String, String> e : f.entrySet()) {
            if (!CONTROL.contains(e.getKey())) note.put(e.getKey(), e.getValue());
        }
        note = s.store.add(CRM, collection, note);
        return Http.json(200, new JSONObject().put("success", true)
                .put("affected_objects", new JSONArray().put(new JSONObject().put("id", note.get("id")).put("lock_version", 1))));
    }

    private static Http.Response failure(String field, String message) throws Exception {
        return Http.json(200, new JSONObject().put("success", false)
                .put("errors", new JSONObject().put(field, new JSONObject().put(field, message))));
    }
}
