/*
 * Stand-in for Pipedrive's API as OAuth apps reach it (api-proxy.pipedrive.com) and its OAuth
 * server (oauth.pipedrive.com): access tokens from the refresh token of the account, the current
 * user, person fields (custom ones added), organizations (find by term, add), persons and files
 * (upload to a person, rename). It takes the bearer tokens it issued and refuses others (401
 * "unauthorized access"), as Pipedrive does.
 */
package standin.crm;

import org.json.JSONArray;
import org.json.JSONObject;

import standin.Http;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PipedriveApi implements CrmStandIn.Api {
    static final String CRM = "pipedrive";
    /** Pipedrive's own person fields: key, name, type. */
    private static final String[][] PERSON_FIELDS = {
            {"name", "Name", "varchar"}, {"first_name", "First name", "varchar"}, {"last_name", "Last name", "varchar"},
            {"phone", "Phone", "phone"}, {"email", "Email", "varchar"}, {"org_id", "Organization", "org"},
            {"owner_id", "Owner", "user"}, {"visible_to", "Visible to", "visible_to"}};
    /** Access tokens issued, with the time they expire. */
    private final Map<String, Long> tokens = new ConcurrentHashMap<>();

    @Override
    public String[] hosts() {
        return new String[]{"api-proxy.pipedrive.com", "oauth.pipedrive.com"};
    }

    @Override
    public Http.Response handle(Http.Request r, CrmStandIn s) throws Exception {
        if (r.host.equals("oauth.pipedrive.com")) {
            if (r.method.equals("POST") && r.path.equals("/oauth/token")) return token(r, s);
            return error(404, "Not found");
        }
        Long exp = r.bearer() == null ? null : tokens.get(r.bearer());
        if (exp == null || exp < System.currentTimeMillis()) {
            return Http.json(401, new JSONObject().put("success", false).put("error", "unauthorized access")
                    .put("errorCode", 401).put("error_info", "Please check developers.pipedrive.com"));
        }
        String path = r.path.replaceFirst("/+$", "");
        String m = r.method;
        if (m.equals("GET") && path.equals("/users/me")) {
            return ok(200, new JSONObject().put("id", Integer.parseInt(s.account("pipedrive.user_id"))).put("email", s.account("pipedrive.user_email")));
        }
        if (m.equals("GET") && path.equals("/personFields")) {
            JSONArray fields = new JSONArray();
            for (int i = 0; i < PERSON_FIELDS.length; i++) {
                // Only these eight built-in fields are listed, while Pipedrive lists many more,
                // such as labels and add time. Custom fields from the store follow them.
                fields.put(new JSONObject().put("id", 9000 + i).put("key", PERSON_FIELDS[i][0]).put("name", PERSON_FIELDS[i][1])
                        .put("field_type", PERSON_FIELDS[i][2]).put("bulk_edit_allowed", !PERSON_FIELDS[i][0].equals("name")));
            }
            for (JSONObject f : s.store.all(CRM, "personFields")) fields.put(f);
            return ok(200, fields);
        }
        if (m.equals("POST") && path.equals("/personFields")) {
            JSONObject in = new JSONObject(r.text());
            if (in.optString("name").isEmpty()) return error(400, "Field name must be given.");
            if (in.optString("field_type").isEmpty()) return error(400, "Field type must be given.");
            JSONObject f = s.store.add(CRM, "personFields", new JSONObject().put("name", in.getString("name"))
                    .put("field_type", in.getString("field_type")).put("key", hash(in.getString("name") + UUID.randomUUID()))
                    .put("bulk_edit_allowed", true));
            return ok(201, f);
        }
        if (m.equals("GET") && path.equals("/organizations/find")) {
            String term = r.query.getOrDefault("term", "");
            if (term.length() < 2) return error(400, "Search term must be at least 2 characters long.");
            JSONArray found = new JSONArray();
            for (JSONObject o : s.store.all(CRM, "organizations")) {
                if (o.getString("name").toLowerCase().contains(term.toLowerCase())) found.put(new JSONObject().put("id", o.get("id")).put("name", o.get("name")));
            }
            return ok(200, found.length() == 0 ? JSONObject.NULL : found);
        }
        if (m.equals("POST") && path.equals("/organizations")) {
            JSONObject in = new JSONObject(r.text());
            if (in.optString("name").trim().isEmpty()) return error(400, "Name must be given.");
            return ok(201, s.store.add(CRM, "organizations", new JSONObject().put("name", in.getString("name"))));
        }
        if (m.equals("POST") && path.equals("/persons")) return addPerson(new JSONObject(r.text()), s);
        if (m.equals("POST") && path.equals("/files")) {
            String personId = null;
            Http.Part file = null;
            for (Http.Part part : r.parts()) {
                if (part.name.equals("person_id")) personId = part.text().trim();
                if (part.name.equals("file") && part.filename != null) file = part;
            }
            if (file == null) return error(400, "No files were provided with the request.");
            if (personId != null && s.store.byId(CRM, "persons", personId) == null) return error(400, "Person not found.");
            // The uploaded bytes are kept and sent back in base64 under data. Pipedrive's answer
            // for a file carries its metadata and a download URL, not its content.
            return ok(201, s.store.add(CRM, "files", new JSONObject().put("person_id", personId == null ? JSONObject.NULL : Integer.valueOf(personId))
                    .put("name", file.filename).put("file_name", file.filename).put("file_size", file.data.length)
                    .put("data", Base64.getEncoder().encodeToString(file.data))));
        }
        Matcher fileId = Pattern.compile("/files/(\\d+)").matcher(path);
        if (m.equals("PUT") && fileId.matches()) {
            JSONObject f = s.store.byId(CRM, "files", fileId.group(1));
            if (f == null) return error(404, "File not found.");
            JSONObject in = new JSONObject(r.text());
            if (in.has("name")) f.put("name", in.getString("name"));
            if (in.has("description")) f.put("description", in.getString("description"));
            return ok(200, f);
        }
        return error(404, "Unknown method .");
    }

    private Http.Response token(Http.Request r, CrmStandIn s) throws Exception {
        String expected = "Basic " + Base64.getEncoder().encodeToString(
                (s.account("pipedrive.client_id") + ":" + s.account("pipedrive.client_secret")).getBytes(StandardCharsets.UTF_8));
        if (!expected.equals(r.header("Authorization"))) {
            return Http.json(401, new JSONObject().put("success", false).put("message", "Invalid client credentials"));
        }
        Map<String, String> f = r.form();
        if (!"refresh_token".equals(f.get("grant_type")) || !s.account("pipedrive.refresh_token").equals(f.get("refresh_token"))) {
            return Http.json(400, new JSONObject().put("success", false).put("error", "invalid_grant").put("message", "Invalid grant: refresh token is invalid"));
        }
        String token = "v1u:" + UUID.randomUUID();
        tokens.put(token, System.currentTimeMillis() + 3599_000L);
        // api_domain is one fixed value here, whereas Pipedrive gives the base URL of the
        // company's own domain.
        return Http.json(200, new JSONObject().put("access_token", token).put("token_type", "Bearer").put("expires_in", 3599)
                .put("refresh_token", f.get("refresh_token")).put("scope", "base,contacts:full").put("api_domain", "https://standin.pipedrive.com"));
    }

    /** A person: name given, first and last name made from it, phones and e-mails as labelled lists, the organization by id. */
    private Http.Response addPerson(JSONObject in, CrmStandIn s) throws Exception {
        String name = in.optString("name").trim();
        if (name.isEmpty()) return error(400, "Name must be given.");
        JSONObject p = new JSONObject(in.toString());
        int sp = name.lastIndexOf(' ');
        p.put("first_name", sp < 0 ? name : name.substring(0, sp)).put("last_name", sp < 0 ? JSONObject.NULL : name.substring(sp + 1));
        for (String list : new String[]{"phone", "email"}) {
            Object v = in.opt(list);
            JSONArray items = v instanceof JSONArray ? (JSONArray) v : new JSONArray();
            if (v instanceof String) items.put(new JSONObject().put("value", v).put("primary", true));
            p.put(list, items);
        }
        if (in.has("org_id")) {
            JSONObject org = s.store.byId(CRM, "organizations", in.get("org_id"));
            if (org == null) return error(400, "Organization not found.");
            p.put("org_name", org.get("name"));
        }
        for (java.util.Iterator<String> keys = in.keys(); keys.hasNext(); ) {
            String key = keys.next();
            if (key.length() == 40 && s.store.find(CRM, "personFields", f -> key.equals(f.optString("key"))) == null) {
                return error(400, "Custom field " + key + " not found.");
            }
        }
        return ok(201, s.store.add(CRM, "persons", p));
    }

    private static String hash(String s) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-1").digest(s.getBytes(StandardCharsets.UTF_8))) sb.append(String.format("%02x", b));
        return sb.toString();
    }

    private static Http.Response ok(int status, Object data) throws Exception {
        return Http.json(status, new JSONObject().put("success", true).put("data", data));
    }

    private static Http.Response error(int status, String message) throws Exception {
        return Http.json(status, new JSONObject().put("success", false).put("error", message).put("errorCode", status));
    }
}
