/*
 * Stand-in for Insightly's API v2.2 (api.insight.ly/v2.2): the current user, organisations
 * (search by name, add), contacts (linked to organisations), leads and file attachments of
 * contacts and leads. It takes the account's API key in basic auth (as user name, with or without
 * the colon) and refuses others (401), as Insightly does; paths are case-insensitive, as there.
 */
package standin.crm;

import org.json.JSONArray;
import org.json.JSONObject;

import standin.Http;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class InsightlyApi implements CrmStandIn.Api {
    static final String CRM = "insightly";

    @Override
    public String[] hosts() {
        return new String[]{"api.insight.ly"};
    }

    @Override
    public Http.Response handle(Http.Request r, CrmStandIn s) throws Exception {
        if (!s.account("insightly.api_key").equals(apiKey(r))) {
            return Http.json(401, new JSONObject().put("Message", "Authorization has been denied for this request."));
        }
        String path = r.path.toLowerCase(Locale.ROOT).replaceFirst("^/v2\\.2/", "/").replaceFirst("/+$", "");
        String m = r.method;
        if (m.equals("GET") && path.equals("/users/me")) {
            return Http.json(200, new JSONObject().put("USER_ID", Long.parseLong(s.account("insightly.user_id")))
                    .put("EMAIL_ADDRESS", s.account("insightly.user_email")));
        }
        if (m.equals("GET") && path.equals("/organisations/search")) {
            String name = r.query.getOrDefault("organisation_name", "");
            JSONArray found = new JSONArray();
            for (JSONObject o : s.store.all(CRM, "organisations")) {
                if (o.getString("ORGANISATION_NAME").equalsIgnoreCase(name.trim())) found.put(o);
            }
            return Http.json(200, found);
        }
        if (m.equals("POST") && path.equals("/organisations")) {
            JSONObject o = new JSONObject(r.text());
            if (o.optString("ORGANISATION_NAME").trim().isEmpty()) return invalid("ORGANISATION_NAME", "is required");
            return created(s, "organisations", "ORGANISATION_ID", o);
        }
        if (m.equals("POST") && path.equals("/contacts")) {
            JSONObject c = new JSONObject(r.text());
            JSONArray links = c.optJSONArray("LINKS");
            for (int i = 0; links != null && i < links.length(); i++) {
                Object org = links.getJSONObject(i).opt("ORGANISATION_ID");
                if (org != null && s.store.find(CRM, "organisations", o -> String.valueOf(o.opt("ORGANISATION_ID")).equals(String.valueOf(org))) == null) {
                    return invalid("LINKS", "ORGANISATION_ID " + org + " does not exist");
                }
            }
            JSONArray addresses = c.optJSONArray("ADDRESSES");
            for (int i = 0; addresses != null && i < addresses.length(); i++) {
                if (!isCountry(addresses.getJSONObject(i).optString("COUNTRY"))) return invalid("COUNTRY", "contains an invalid country");
            }
            return created(s, "contacts", "CONTACT_ID", c);
        }
        if (m.equals("POST") && path.equals("/leads")) {
            JSONObject l = new JSONObject(r.text());
            if (l.optString("LAST_NAME").trim().isEmpty()) return invalid("LAST_NAME", "is required");
            if (!isCountry(l.optString("ADDRESS_COUNTRY"))) return invalid("COUNTRY", "contains an invalid country");
            return created(s, "leads", "LEAD_ID", l);
        }
        Matcher att = Pattern.compile("/(contacts|leads)/(\\d+)/fileattachments").matcher(path);
        if (m.equals("POST") && att.matches()) {
            String idKey = att.group(1).equals("leads") ? "LEAD_ID" : "CONTACT_ID";
            if (s.store.find(CRM, att.group(1), o -> String.valueOf(o.opt(idKey)).equals(att.group(2))) == null) {
                return Http.json(404, new JSONObject().put("Message", "Not Found"));
            }
            for (Http.Part part : r.parts()) {
                if (part.filename == null) continue;
                JSONObject f = new JSONObject().put(idKey, Long.parseLong(att.group(2))).put("FILE_NAME", part.filename)
                        .put("FILE_SIZE", part.data.length).put("data", Base64.getEncoder().encodeToString(part.data));
                return created(s, "files", "FILE_ID", f);
            }
            return invalid("file", "no file in the request");
        }
        // Any other route, such as reading a contact or lead back by its id, ends here with 404,
        // though Insightly's API answers such requests.
        return Http.json(404, new JSONObject().put("Message", "No HTTP resource was found that matches the request URI."));
    }

    /** The API key of the basic auth header: base64 of the key, or of "key:". */
    private static String apiKey(Http.Request r) {
        String a = r.header("Authorization");
        if (a == null || !a.startsWith("Basic ")) return null;
        try {
            return new String(Base64.getDecoder().decode(a.substring(6).trim()), StandardCharsets.UTF_8).replaceFirst(":$", "");
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** An empty country, or one the world knows by its English name or ISO code. */
    private static boolean isCountry(String name) {
        if (name.trim().isEmpty()) return true;
        for (String iso : Locale.getISOCountries()) {
            if (iso.equalsIgnoreCase(name.trim()) || new Locale("", iso).getDisplayCountry(Locale.ENGLISH).equalsIgnoreCase(name.trim())) return true;
        }
        return false;
    }

    private static Http.Response created(CrmStandIn s, String collection, String idKey, JSONObject record) throws Exception {
        JSONObject stored = s.store.add(CRM, collection, record);
        stored.put(idKey, ((Number) stored.get("id")).longValue());
        stored.put("DATE_CREATED_UTC", java.time.LocalDateTime.now().withNano(0).toString().replace('T', ' '));
        return Http.json(201, stored);
    }

    private static Http.Response invalid(String field, String message) throws Exception {
        return Http.json(400, new JSONObject().put("Message", "The field '" + field + "' " + message)
                .put("ModelState", new JSONObject().put(field, new JSONArray().put(message))));
    }
}
