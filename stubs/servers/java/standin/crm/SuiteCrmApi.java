/*
 * Stand-in for the REST API v4_1 of SugarCRM, which SuiteCRM and FibreCRM share
 * (<url>/service/v4_1/rest.php on the host suitecrm.standin.test): login, search_by_module,
 * set_entry, set_note_attachment and get_module_fields (of leads and contacts). As the PHP server does, it reads method, input_type,
 * response_type and rest_data from the query and from a url-encoded form body, and hands the
 * values of rest_data to the method in their order (the key names do not matter). Sessions are
 * those it issued at login; a password is checked as its MD5. Errors are answered as SugarCRM
 * answers them: HTTP 200 with {"name","number","description"}.
 */
package standin.crm;

import org.json.JSONArray;
import org.json.JSONObject;

import standin.Http;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class SuiteCrmApi implements CrmStandIn.Api {
    static final String CRM = "suitecrm";
    /**
     * The fields of leads and contacts as get_module_fields lists them: name, type, label, len,
     * required, options ("|"-separated key=label pairs). badge_title_c is the instance's own.
     */
    private static final String[][] LEAD_FIELDS = {
            {"id", "id", "ID:", "36", "1", ""},
            {"name", "name", "Name:", "", "0", ""},
            {"salutation", "enum", "Salutation:", "255", "0", "Mr.=Mr.|Ms.=Ms."},
            {"first_name", "varchar", "First Name:", "100", "0", ""},
            {"last_name", "varchar", "Last Name:", "100", "1", ""},
            {"title", "varchar", "Title:", "100", "0", ""},
            {"department", "varchar", "Department:", "100", "0", ""},
            {"account_name", "varchar", "Account Name:", "255", "0", ""},
            {"phone_work", "phone", "Office Phone:", "100", "0", ""},
            {"phone_mobile", "phone", "Mobile:", "100", "0", ""},
            {"phone_fax", "phone", "Fax:", "100", "0", ""},
            {"website", "url", "Website:", "255", "0", ""},
            {"email1", "varchar", "Email Address:", "", "0", ""},
            {"primary_address_street", "varchar", "Primary Address Street:", "150", "0", ""},
            {"primary_address_city", "varchar", "Primary Address City:", "100", "0", ""},
            {"primary_address_state", "varchar", "Primary Address State:", "100", "0", ""},
            {"primary_address_postalcode", "varchar", "Primary Address Postal Code:", "20", "0", ""},
            {"primary_address_country", "varchar", "Primary Address Country:", "255", "0", ""},
            {"description", "text", "Description:", "", "0", ""},
            {"lead_source", "enum", "Lead Source:", "100", "0", "Cold Call=Cold Call|Trade Show=Trade Show|Web Site=Web Site"},
            {"status", "enum", "Status:", "100", "0", "New=New|Assigned=Assigned|In Process=In Process"},
            {"do_not_call", "bool", "Do Not Call:", "", "0", ""},
            {"assigned_user_name", "relate", "Assigned to", "", "0", ""},
            {"campaign_name", "relate", "Campaign:", "", "0", ""},
            {"date_entered", "datetime", "Date Created:", "", "0", ""},
            {"birthdate", "date", "Birthdate:", "", "0", ""},
            {"badge_title_c", "varchar", "Badge title", "100", "0", ""},
    };
    private static final String[][] CONTACT_FIELDS = {
            {"id", "id", "ID:", "36", "1", ""},
            {"name", "name", "Name:", "", "0", ""},
            {"salutation", "enum", "Salutation:", "255", "0", "Mr.=Mr.|Ms.=Ms."},
            {"first_name", "varchar", "First Name:", "100", "0", ""},
            {"last_name", "varchar", "Last Name:", "100", "1", ""},
            {"title", "varchar", "Title:", "100", "0", ""},
            {"department", "varchar", "Department:", "255", "0", ""},
            {"account_name", "relate", "Account Name:", "", "0", ""},
            {"phone_work", "phone", "Office Phone:", "100", "0", ""},
            {"phone_mobile", "phone", "Mobile:", "100", "0", ""},
            {"phone_fax", "phone", "Fax:", "100", "0", ""},
            {"email1", "varchar", "Email Address:", "", "0", ""},
            {"primary_address_street", "varchar", "Primary Address Street:", "150", "0", ""},
            {"primary_address_city", "varchar", "Primary Address City:", "100", "0", ""},
            {"primary_address_state", "varchar", "Primary Address State:", "100", "0", ""},
            {"primary_address_postalcode", "varchar", "Primary Address Postal Code:", "20", "0", ""},
            {"primary_address_country", "varchar", "Primary Address Country:", "255", "0", ""},
            {"description", "text", "Description:", "", "0", ""},
            {"assistant", "varchar", "Assistant:", "75", "0", ""},
            {"lead_source", "enum", "Lead Source:", "255", "0", "Cold Call=Cold Call|Trade Show=Trade Show|Web Site=Web Site"},
            {"do_not_call", "bool", "Do Not Call:", "", "0", ""},
            {"assigned_user_name", "relate", "Assigned to", "", "0", ""},
            {"birthdate", "date", "Birthdate:", "", "0", ""},
            {"badge_title_c", "varchar", "Badge title", "100", "0", ""},
    };
    /** Sessions issued, with the id of their user. */
    private final Map<String, String> sessions = new ConcurrentHashMap<>();

    @Override
    public String[] hosts() {
        return new String[]{"suitecrm.standin.test"};
    }

    @Override
    public Http.Response handle(Http.Request r, CrmStandIn s) throws Exception {
        if (!r.path.equals("/service/v4_1/rest.php")) return Http.text(404, "Not Found");
        Map<String, String> in = new java.util.LinkedHashMap<>(r.query);
        String ct = r.header("Content-Type");
        if (r.method.equals("POST") && ct != null && ct.toLowerCase(Locale.US).startsWith("application/x-www-form-urlencoded")) in.putAll(r.form());
        String method = in.getOrDefault("method", "");
        List<Object> args = new ArrayList<>();
        try {
            JSONObject restData = new JSONObject(in.getOrDefault("rest_data", "{}"));
            for (Iterator<String> it = restData.keys(); it.hasNext(); ) args.add(restData.get(it.next()));
        } catch (Exception e) {
            return error("Invalid Data Format", 1004, "The data passed in was not valid.");
        }
        switch (method) {
            case "login":
                return login(args, s);
            case "search_by_module":
            case "set_entry":
            case "set_note_attachment":
            case "get_module_fields":
                if (args.isEmpty() || !sessions.containsKey(String.valueOf(args.get(0)))) {
                    return error("Invalid Session ID", 11, "The session ID is invalid");
                }
                if (method.equals("search_by_module")) return search(args, s);
                if (method.equals("set_entry")) return setEntry(args, s);
                if (method.equals("get_module_fields")) return moduleFields(args, s);
                return setNoteAttachment(args, s);
            default:
                return error("Invalid Call", 1000, "The method '" + method + "' is not supported");
        }
    }

    private Http.Response login(List<Object> args, CrmStandIn s) throws Exception {
        JSONObject auth = args.isEmpty() || !(args.get(0) instanceof JSONObject) ? new JSONObject() : (JSONObject) args.get(0);
        if (!auth.optString("user_name").equals(s.account("suitecrm.user"))
                || !auth.optString("password").equalsIgnoreCase(md5(s.account("suitecrm.password")))) {
            return error("Invalid Login", 10, "Login attempt failed please check the username and password");
        }
        String session = UUID.randomUUID().toString().replace("-", "").substring(0, 26);
        String userId = s.account("suitecrm.user_id");
        sessions.put(session, userId);
        JSONObject nvl = new JSONObject()
                .put("user_id", new JSONObject().put("name", "user_id").put("value", userId))
                .put("user_name", new JSONObject().put("name", "user_name").put("value", auth.optString("user_name")));
        // The name_value_list here holds only user_id and user_name, while SugarCRM's login also
        // lists more of the user's settings, such as language and currency.
        return Http.json(200, new JSONObject().put("id", session).put("module_name", "Users").put("name_value_list", nvl));
    }

    /** search_by_module(session, search_string, modules, offset, max_results, ...): records whose name starts with the text. */
    private Http.Response search(List<Object> args, CrmStandIn s) throws Exception {
        String text = args.size() > 1 ? String.valueOf(args.get(1)).toLowerCase(Locale.ROOT) : "";
        JSONArray modules = args.size() > 2 && args.get(2) instanceof JSONArray ? (JSONArray) args.get(2) : new JSONArray();
        // Only the search text, the modules and max_results are read here. The offset in the
        // fourth value is ignored, so every call starts at the first record, unlike SugarCRM,
        // which skips that many.
        int max = args.size() > 4 ? Integer.parseInt(String.valueOf(args.get(4))) : 20;
        JSONArray entries = new JSONArray();
        for (int i = 0; i < modules.length(); i++) {
            JSONArray records = new JSONArray();
            for (JSONObject rec : s.records(CRM, modules.getString(i))) {
                if (records.length() >= max) break;
                if (!rec.optString("name").toLowerCase(Locale.ROOT).startsWith(text)) continue;
                records.put(new JSONObject()
                        .put("id", new JSONObject().put("name", "id").put("value", rec.getString("id")))
                        .put("name", new JSONObject().put("name", "name").put("value", rec.optString("name"))));
            }
            entries.put(new JSONObject().put("name", modules.getString(i)).put("records", records));
        }
        return Http.json(200, new JSONObject().put("entry_list", entries));
    }

    /** set_entry(session, module_name, name_value_list): a new record; the list is {name: value} or [{name, value}]. */
    private Http.Response setEntry(List<Object> args, CrmStandIn s) throws Exception {
        String module = args.size() > 1 ? String.valueOf(args.get(1)) : "";
        if (!module.matches("Leads|Contacts|Accounts|Notes")) return error("Module Does Not Exist", 20, "This module is not available on this server");
        JSONObject values = new JSONObject();
        Object nvl = args.size() > 2 ? args.get(2) : null;
        if (nvl instanceof JSONObject) {
            JSONObject o = (JSONObject) nvl;
            for (Iterator<String> it = o.keys(); it.hasNext(); ) {
                String k = it.next();
                Object v = o.get(k);
                values.put(k, v instanceof JSONObject ? ((JSONObject) v).opt("value") : v);
            }
        } else if (nvl instanceof JSONArray) {
            JSONArray a = (JSONArray) nvl;
            for (int i = 0; i < a.length(); i++) values.put(a.getJSONObject(i).getString("name"), a.getJSONObject(i).opt("value"));
        }
        if (values.has("account_id") && s.store.byId(CRM, "Accounts", values.get("account_id")) == null) {
            return error("Invalid Data Format", 1004, "The account " + values.get("account_id") + " does not exist");
        }
        // Any id given in the name_value_list is replaced, so set_entry always adds a new record
        // here. SugarCRM instead updates the existing record when the list carries its id.
        values.put("id", UUID.randomUUID().toString());
        s.store.add(CRM, module, values);
        JSONObject entryList = new JSONObject();
        for (Iterator<String> it = values.keys(); it.hasNext(); ) {
            String k = it.next();
            entryList.put(k, new JSONObject().put("name", k).put("value", values.get(k)));
        }
        return Http.json(200, new JSONObject().put("id", values.get("id")).put("entry_list", entryList));
    }

    /**
     * get_module_fields(session, module_name, fields): the module's fields (all of them when none are named), less
     * those this instance does not have (suitecrm.absent_fields, ","-separated).
     */
    private Http.Response moduleFields(List<Object> args, CrmStandIn s) throws Exception {
        String module = args.size() > 1 ? String.valueOf(args.get(1)) : "";
        // Only Leads and Contacts have field lists here, and they are fixed tables. SugarCRM
        // answers for any module the user may see, from that module's field definitions.
        String[][] fields = module.equals("Leads") ? LEAD_FIELDS : module.equals("Contacts") ? CONTACT_FIELDS : null;
        if (fields == null) return error("Module Does Not Exist", 20, "This module is not available on this server");
        JSONArray wanted = args.size() > 2 && args.get(2) instanceof JSONArray ? (JSONArray) args.get(2) : new JSONArray();
        JSONObject out = new JSONObject();
        for (String[] f : fields) {
            if (wanted.length() > 0 && !wanted.toString().contains("\"" + f[0] + "\"")) continue;
            if (Arrays.asList(s.account("suitecrm.absent_fields").split(",")).contains(f[0])) continue;
            JSONObject options = new JSONObject();
            if (!f[5].isEmpty()) {
                for (String o : f[5].split("\\|")) {
                    String[] kl = o.split("=", 2);
                    options.put(kl[0], new JSONObject().put("name", kl[0]).put("value", kl[1]));
                }
            }
            out.put(f[0], new JSONObject().put("name", f[0]).put("type", f[1]).put("group", "").put("id_name", "").put("label", f[2])
                    .put("required", Integer.parseInt(f[4])).put("options", options.length() == 0 ? (Object) new JSONArray() : options)
                    .put("related_module", "").put("calculated", false).put("len", f[3]));
        }
        return Http.json(200, new JSONObject().put("module_name", module).put("table_name", module.toLowerCase(Locale.ROOT))
                .put("module_fields", out).put("link_fields", new JSONArray()));
    }

    /** set_note_attachment(session, note {id, filename, file}): the file (Base64) becomes the note's. */
    private Http.Response setNoteAttachment(List<Object> args, CrmStandIn s) throws Exception {
        JSONObject note = args.size() > 1 && args.get(1) instanceof JSONObject ? (JSONObject) args.get(1) : new JSONObject();
        JSONObject stored = s.store.byId(CRM, "Notes", note.optString("id"));
        if (stored == null) return error("Invalid Data Format", 1004, "The note " + note.optString("id") + " does not exist");
        // The Base64 text is kept as it came, on the note record itself. SugarCRM decodes it and
        // writes the file to its upload storage.
        stored.put("filename", note.optString("filename")).put("file", note.optString("file"));
        return Http.json(200, new JSONObject().put("id", stored.get("id")));
    }

    private static String md5(String text) throws Exception {
        byte[] d = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
        return String.format("%032x", new BigInteger(1, d));
    }

    private static Http.Response error(String name, int number, String description) throws Exception {
        return Http.json(200, new JSONObject().put("name", name).put("number", number).put("description", description));
    }
}
