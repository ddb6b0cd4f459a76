/*
 * Stand-in for a Bitrix24 portal's REST API reached by an inbound webhook
 * (https://bitrix24.standin.test/rest/<user id>/<secret>/<method>): profile, crm.lead.add,
 * crm.contact.add, crm.lead.update, crm.contact.update, crm.company.list, crm.company.add,
 * disk.storage.getlist, disk.folder.getchildren, disk.folder.addsubfolder and
 * disk.folder.uploadfile. As the PHP server does, it reads parameters from the query and from a
 * url-encoded (or multipart) body only; keys such as fields[PHONE][0][VALUE] become nested
 * values. A webhook other than the account's is refused with 401 INVALID_CREDENTIALS; answers
 * are {"result":...,"total"?,"time":{...}} or {"error","error_description"}.
 */
package standin.crm;

import org.json.JSONArray;
import org.json.JSONObject;

import standin.Http;

import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Bitrix24Api implements CrmStandIn.Api {
    static final String CRM = "bitrix24";
    static final String PORTAL = "https://bitrix24.standin.test";

    @Override
    public String[] hosts() {
        return new String[]{"bitrix24.standin.test"};
    }

    @Override
    public Http.Response handle(Http.Request r, CrmStandIn s) throws Exception {
        Matcher m = Pattern.compile("/rest/(\\d+)/([^/]+)/([\\w.]+?)(?:\\.json)?/?").matcher(r.path);
        if (!m.matches()) return Http.text(404, "Not Found");
        if (!m.group(1).equals(s.account("bitrix24.user_id")) || !m.group(2).equals(s.account("bitrix24.webhook_secret"))) {
            return error(401, "INVALID_CREDENTIALS", "Invalid request credentials");
        }
        Map<String, String> in = new LinkedHashMap<>(r.query);
        String ct = r.header("Content-Type");
        ct = ct == null ? "" : ct.toLowerCase(Locale.US);
        if (r.method.equals("POST") && ct.startsWith("application/x-www-form-urlencoded")) in.putAll(r.form());
        if (r.method.equals("POST") && ct.startsWith("multipart/form-data")) {
            for (Http.Part p : r.parts()) if (p.filename == null) in.put(p.name, p.text());
        }
        JSONObject p = nest(in);
        String method = m.group(3).toLowerCase(Locale.ROOT);
        switch (method) {
            case "profile":
                return ok(new JSONObject().put("ID", s.account("bitrix24.user_id")).put("ADMIN", true).put("NAME", "Owner")
                        .put("LAST_NAME", "Standin").put("TIME_ZONE", ""));
            case "crm.lead.add":
            case "crm.contact.add":
            case "crm.company.add": {
                JSONObject fields = p.optJSONObject("fields");
                if (fields == null || fields.length() == 0) return error(400, "", "Parameter 'fields' must be array.");
                if (fields.has("COMPANY_ID") && s.store.byId(CRM, "companies", fields.get("COMPANY_ID")) == null) {
                    return error(400, "", "Company with ID " + fields.get("COMPANY_ID") + " is not found");
                }
                String collection = method.equals("crm.lead.add") ? "leads" : method.equals("crm.contact.add") ? "contacts" : "companies";
                JSONObject rec = s.store.add(CRM, collection, fields);
                return ok(rec.getInt("id"));
            }
            case "crm.lead.update":
            case "crm.contact.update": {
                JSONObject rec = s.store.byId(CRM, method.equals("crm.lead.update") ? "leads" : "contacts", p.optString("id"));
                if (rec == null) return error(400, "", "Not found");
                JSONObject fields = p.optJSONObject("fields");
                for (java.util.Iterator<String> it = fields == null ? java.util.Collections.<String>emptyIterator() : fields.keys(); it.hasNext(); ) {
                    String k = it.next();
                    rec.put(k, fields.get(k));
                }
                return ok(true);
            }
            case "crm.company.list": {
                JSONObject filter = p.optJSONObject("filter");
                String like = filter == null ? null : filter.optString("%TITLE", null);
                JSONArray result = new JSONArray();
                // Every matching company comes back in one answer with no next field. Bitrix24's
                // list methods return at most 50 records per call and page through the rest with
                // start and next.
                for (JSONObject c : s.records(CRM, "companies")) {
                    if (like != null && !c.optString("TITLE").toLowerCase(Locale.ROOT).contains(like.toLowerCase(Locale.ROOT))) continue;
                    result.put(new JSONObject().put("ID", String.valueOf(c.get("id"))).put("TITLE", c.optString("TITLE")));
                }
                return Http.json(200, new JSONObject().put("result", result).put("total", result.length()).put("time", time()));
            }
            case "disk.storage.getlist": {
                JSONArray result = new JSONArray()
                        .put(storage("1", "common", "shared_files_s1", rootFolder(s, "shared_files_s1")))
                        .put(storage("3", "user", s.account("bitrix24.user_id"), rootFolder(s, "user" + s.account("bitrix24.user_id"))));
                return Http.json(200, new JSONObject().put("result", result).put("total", result.length()).put("time", time()));
            }
            case "disk.folder.getchildren": {
                JSONObject folder = folder(s, p.optString("id"));
                if (folder == null) return error(400, "ERROR_NOT_FOUND", "Could not find entity with id '" + p.optString("id") + "'");
                JSONObject filter = p.optJSONObject("filter");
                JSONArray result = new JSONArray();
                for (JSONObject o : s.records(CRM, "disk")) {
                    if (!String.valueOf(folder.get("id")).equals(o.optString("PARENT_ID"))) continue;
                    if (filter != null && filter.has("TYPE") && !filter.getString("TYPE").equalsIgnoreCase(o.optString("TYPE"))) continue;
                    if (filter != null && filter.has("NAME") && !filter.getString("NAME").equals(o.optString("NAME"))) continue;
                    result.put(diskObject(o));
                }
                // Children are likewise returned all at once, where Bitrix24 pages them by 50.
                return Http.json(200, new JSONObject().put("result", result).put("total", result.length()).put("time", time()));
            }
            case "disk.folder.addsubfolder": {
                JSONObject folder = folder(s, p.optString("id"));
                if (folder == null) return error(400, "ERROR_NOT_FOUND", "Could not find entity with id '" + p.optString("id") + "'");
                JSONObject data = p.optJSONObject("data");
                if (data == null || data.optString("NAME").isEmpty()) return error(400, "ERROR_ARGUMENT", "Invalid value of parameter {data[NAME]}");
                JSONObject sub = s.store.add(CRM, "disk", new JSONObject().put("NAME", data.getString("NAME")).put("TYPE", "folder")
                        .put("PARENT_ID", String.valueOf(folder.get("id"))));
                return ok(diskObject(sub));
            }
            case "disk.folder.uploadfile": {
                if (!p.has("id")) return error(400, "ERROR_ARGUMENT", "Invalid value of parameter { Parameter #0 (id) for method disk.folder.uploadfile }");
                JSONObject folder = folder(s, p.optString("id"));
                if (folder == null) return error(400, "ERROR_NOT_FOUND", "Could not find entity with id '" + p.optString("id") + "'");
                JSONArray content = p.optJSONArray("fileContent");
                JSONObject data = p.optJSONObject("data");
                if (content == null || content.length() < 2 || data == null || data.optString("NAME").isEmpty()) {
                    return error(400, "ERROR_ARGUMENT", "Invalid value of parameter {fileContent} or {data[NAME]}");
                }
                byte[] bytes;
                try {
                    bytes = Base64.getDecoder().decode(content.getString(1));
                } catch (Exception e) {
                    return error(400, "ERROR_ARGUMENT", "Invalid value of parameter {fileContent}");
                }
                // A name already used in the folder is stored again here as a second file.
                // Bitrix24 refuses such an upload unless generateUniqueName asks it to pick a new
                // name.
                JSONObject file = s.store.add(CRM, "disk", new JSONObject().put("NAME", data.getString("NAME")).put("TYPE", "file")
                        .put("PARENT_ID", String.valueOf(folder.get("id"))).put("SIZE", bytes.length)
                        .put("data", Base64.getEncoder().encodeToString(bytes)));
                return ok(diskObject(file));
            }
            default:
                return error(404, "ERROR_METHOD_NOT_FOUND", "Method not found!");
        }
    }

    /** The root folder of a storage, made when first asked for. */
    private static String rootFolder(CrmStandIn s, String storage) throws Exception {
        JSONObject root = s.store.find(CRM, "disk", o -> storage.equals(o.optString("STORAGE")));
        if (root == null) root = s.store.add(CRM, "disk", new JSONObject().put("NAME", storage).put("TYPE", "folder").put("STORAGE", storage));
        return String.valueOf(root.get("id"));
    }

    private static JSONObject folder(CrmStandIn s, String id) {
        JSONObject o = s.store.byId(CRM, "disk", id);
        return o != null && "folder".equals(o.optString("TYPE")) ? o : null;
    }

    private static JSONObject storage(String id, String entityType, String entityId, String rootId) throws Exception {
        return new JSONObject().put("ID", id).put("NAME", entityId).put("CODE", JSONObject.NULL).put("MODULE_ID", "disk")
                .put("ENTITY_TYPE", entityType).put("ENTITY_ID", entityId).put("ROOT_OBJECT_ID", rootId);
    }

    private static JSONObject diskObject(JSONObject o) throws Exception {
        String id = String.valueOf(o.get("id"));
        JSONObject out = new JSONObject().put("ID", id).put("NAME", o.optString("NAME")).put("TYPE", o.optString("TYPE"))
                .put("PARENT_ID", o.optString("PARENT_ID"));
        if ("file".equals(o.optString("TYPE"))) {
            out.put("SIZE", String.valueOf(o.optInt("SIZE"))).put("DETAIL_URL", PORTAL + "/docs/file/" + id + "/" + o.optString("NAME"));
        } else {
            out.put("DETAIL_URL", PORTAL + "/docs/path/" + o.optString("NAME"));
        }
        return out;
    }

    /** PHP's reading of a[b][0][c]=v keys: nested objects, and arrays where all keys are 0, 1, ... in order. */
    static JSONObject nest(Map<String, String> in) throws Exception {
        JSONObject root = new JSONObject();
        for (Map.Entry<String, String> e : in.entrySet()) {
            // Top-level names are kept as they stand, while PHP turns dots and spaces in them into
            // underscores, so a.b=1 stays a.b here but is a_b to PHP.
            Matcher m = Pattern.compile("^([^\\[]+)((?:\\[[^\\]]*\\])*)$").matcher(e.getKey());
            if (!m.matches()) continue;
            java.util.List<String> keys = new java.util.ArrayList<>();
            keys.add(m.group(1));
            // Empty brackets become a key with an empty name, so a[]=1&a[]=2 leaves
            // {"a":{"":"2"}}, the second value overwriting the first. PHP appends each such value
            // and gives a list of both.
            Matcher k = Pattern.compile("\\[([^\\]]*)\\]").matcher(m.group(2));
            while (k.find()) keys.add(k.group(1));
            JSONObject node = root;
            for (int i = 0; i < keys.size() - 1; i++) {
                JSONObject next = node.optJSONObject(keys.get(i));
                if (next == null) {
                    next = new JSONObject();
                    node.put(keys.get(i), next);
                }
                node = next;
            }
            node.put(keys.get(keys.size() - 1), e.getValue());
        }
        return (JSONObject) arrays(root);
    }

    private static Object arrays(Object o) throws Exception {
        if (!(o instanceof JSONObject)) return o;
        JSONObject obj = (JSONObject) o;
        java.util.List<String> keys = new java.util.ArrayList<>();
        for (java.util.Iterator<String> it = obj.keys(); it.hasNext(); ) keys.add(it.next());
        boolean list = !keys.isEmpty();
        for (int i = 0; i < keys.size(); i++) list &= keys.get(i).equals(String.valueOf(i));
        if (list) {
            JSONArray a = new JSONArray();
            for (String key : keys) a.put(arrays(obj.get(key)));
            return a;
        }
        for (String key : keys) obj.put(key, arrays(obj.get(key)));
        return obj;
    }

    private static JSONObject time() throws Exception {
        // Here start equals finish and duration is fixed at 0.01. Bitrix24 measures each call and
        // also reports processing, date_start and date_finish.
        double now = System.currentTimeMillis() / 1000.0;
        return new JSONObject().put("start", now).put("finish", now).put("duration", 0.01);
    }

    private static Http.Response ok(Object result) throws Exception {
        return Http.json(200, new JSONObject().put("result", result).put("time", time()));
    }

    private static Http.Response error(int status, String error, String description) throws Exception {
        return Http.json(status, new JSONObject().put("error", error).put("error_description", description));
    }
}
