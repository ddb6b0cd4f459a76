/*
 * Stand-in for Zoho CRM's REST API v2 (www.zohoapis.com/crm/v2) and its OAuth server
 * (accounts.zoho.com): access tokens from the refresh token of the account, the current user,
 * records of Leads and Contacts, campaign membership, notes and files attached to notes. It takes
 * the "Zoho-oauthtoken" tokens it issued and refuses others (401 INVALID_TOKEN), as Zoho does.
 */
package standin.crm;

import org.json.JSONArray;
import org.json.JSONObject;

import standin.Http;

import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ZohoApi implements CrmStandIn.Api {
    static final String CRM = "zoho";
    /** Access tokens issued, with the time they expire. */
    private final Map<String, Long> tokens = new ConcurrentHashMap<>();

    @Override
    public String[] hosts() {
        return new String[]{"www.zohoapis.com", "accounts.zoho.com"};
    }

    @Override
    public Http.Response handle(Http.Request r, CrmStandIn s) throws Exception {
        if (r.host.equals("accounts.zoho.com")) {
            if (r.method.equals("POST") && r.path.equals("/oauth/v2/token")) return token(r, s);
            return error(404, "INVALID_URL_PATTERN", "Please check if the URL trying to access is a correct one");
        }
        String auth = r.header("Authorization");
        String token = auth != null && auth.startsWith("Zoho-oauthtoken ") ? auth.substring(16).trim() : "";
        Long exp = tokens.get(token);
        if (exp == null || exp < System.currentTimeMillis()) return error(401, "INVALID_TOKEN", "invalid oauth token");

        String path = r.path.replaceFirst("^/crm/v2/", "");
        if (r.method.equals("GET") && path.equals("users") && "CurrentUser".equals(r.query.get("type"))) {
            // The user's full_name is fixed as "Zoho User" here, and only id and email come from
            // the account, whereas Zoho returns the user's own name along with many more fields.
            return Http.json(200, new JSONObject().put("users", new JSONArray().put(new JSONObject()
                    .put("id", s.account("zoho.user_id")).put("email", s.account("zoho.user_email")).put("full_name", "Zoho User"))));
        }
        if (r.method.equals("POST") && (path.equals("Leads") || path.equals("Contacts") || path.equals("Notes"))) {
            return insert(path, new JSONObject(r.text()), s);
        }
        Matcher camp = Pattern.compile("(Leads|Contacts)/(\\d+)/Campaigns/(\\w+)").matcher(path);
        if (r.method.equals("PUT") && camp.matches()) {
            JSONObject rec = s.store.byId(CRM, camp.group(1), camp.group(2));
            if (rec == null) return error(400, "INVALID_DATA", "the related id given seems to be invalid");
            JSONObject member = new JSONObject(r.text()).getJSONArray("data").getJSONObject(0);
            if (rec.optJSONObject("Campaigns") == null) rec.put("Campaigns", new JSONObject());
            rec.getJSONObject("Campaigns").put(camp.group(3), member.optString("Member_Status"));
            return Http.json(200, success("relation updated", camp.group(3)));
        }
        Matcher att = Pattern.compile("Notes/(\\d+)/Attachments").matcher(path);
        if (r.method.equals("POST") && att.matches()) {
            if (s.store.byId(CRM, "Notes", att.group(1)) == null) return error(400, "INVALID_DATA", "the related id given seems to be invalid");
            for (Http.Part part : r.parts()) {
                if (!"file".equals(part.name) || part.filename == null) continue;
                JSONObject file = s.store.add(CRM, "Attachments", new JSONObject().put("Parent_Id", att.group(1))
                        .put("File_Name", part.filename).put("Size", part.data.length)
                        .put("data", Base64.getEncoder().encodeToString(part.data)));
                return Http.json(200, success("attachment uploaded successfully", file.get("id")));
            }
            return error(400, "REQUIRED_PARAM_MISSING", "One of the expected parameter is missing");
        }
        return error(404, "INVALID_URL_PATTERN", "Please check if the URL trying to access is a correct one");
    }

    private Http.Response token(Http.Request r, CrmStandIn s) throws Exception {
        Map<String, String> p = new HashMap<>(r.query);
        p.putAll(r.form());
        if (!"refresh_token".equals(p.get("grant_type")) || !s.account("zoho.client_id").equals(p.get("client_id"))
                || !s.account("zoho.client_secret").equals(p.get("client_secret"))) {
            return Http.json(200, new JSONObject().put("error", "invalid_client"));
        }
        if (!s.account("zoho.refresh_token").equals(p.get("refresh_token"))) {
            return Http.json(200, new JSONObject().put("error", "invalid_code"));
        }
        String token = "1000." + UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, System.currentTimeMillis() + 3600_000L);
        return Http.json(200, new JSONObject().put("access_token", token).put("api_domain", "https://www.zohoapis.com")
                .put("token_type", "Bearer").put("expires_in", 3600));
    }

    /** Records of one module ({"data":[record]}); a note needs an existing parent record. */
    private Http.Response insert(String module, JSONObject body, CrmStandIn s) throws Exception {
        JSONArray data = body.optJSONArray("data");
        if (data == null || data.length() == 0) return error(400, "INVALID_DATA", "invalid data");
        JSONArray answers = new JSONArray();
        for (int i = 0; i < data.length(); i++) {
            JSONObject rec = data.getJSONObject(i);
            // A batch stops at its first bad record with a 400, after the earlier records of that
            // batch are already stored; Zoho instead answers each record with its own success or
            // error entry.
            if (module.equals("Notes")) {
                if (s.store.byId(CRM, rec.optString("se_module"), rec.optString("Parent_Id")) == null) {
                    return error(400, "INVALID_DATA", "the related id given seems to be invalid");
                }
            } else if (rec.optString("Last_Name").isEmpty()) {
                return Http.json(400, new JSONObject().put("data", new JSONArray().put(new JSONObject().put("code", "MANDATORY_NOT_FOUND")
                        .put("details", new JSONObject().put("api_name", "Last_Name")).put("message", "required field not found").put("status", "error"))));
            }
            s.store.add(CRM, module, rec);
            answers.put(success("record added", rec.get("id")).getJSONArray("data").get(0));
        }
        return Http.json(201, new JSONObject().put("data", answers));
    }

    private static JSONObject success(String message, Object id) throws Exception {
        // The details hold only id and Created_Time, where Zoho also gives Modified_Time,
        // Created_By and Modified_By; OffsetDateTime.toString may add a fraction of a second,
        // which Zoho's times do not carry.
        return new JSONObject().put("data", new JSONArray().put(new JSONObject().put("code", "SUCCESS")
                .put("details", new JSONObject().put("id", String.valueOf(id)).put("Created_Time", java.time.OffsetDateTime.now().toString()))
                .put("message", message).put("status", "success")));
    }

    private static Http.Response error(int status, String code, String message) throws Exception {
        return Http.json(status, new JSONObject().put("code", code).put("details", new JSONObject())
                .put("message", message).put("status", "error"));
    }
}
