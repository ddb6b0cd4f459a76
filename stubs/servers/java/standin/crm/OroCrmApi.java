/*
 * Stand-in for OroCRM's REST API (a self-hosted server; here orocrm.standin.test): contacts and
 * leads under /api/rest/latest, listed and created, behind WSSE authentication (the UsernameToken
 * of the X-WSSE header: the SHA-1 digest of nonce, time and the user's API key, each nonce used
 * once, the time within five minutes). A refused token gets 401; a record that Oro's form refuses
 * gets 400 with the form's errors.
 */
package standin.crm;

import org.json.JSONArray;
import org.json.JSONObject;

import standin.Http;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.OffsetDateTime;
import java.util.Base64;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class OroCrmApi implements CrmStandIn.Api {
    static final String CRM = "orocrm";
    private final Set<String> usedNonces = ConcurrentHashMap.newKeySet();

    @Override
    public String[] hosts() {
        return new String[]{"orocrm.standin.test"};
    }

    @Override
    public Http.Response handle(Http.Request r, CrmStandIn s) throws Exception {
        if (!authenticated(r, s)) {
            return Http.json(401, new JSONObject().put("code", 401).put("message", "WSSE authentication failed"))
                    .header("WWW-Authenticate", "WSSE realm=\"Secured API\", profile=\"UsernameToken\"");
        }
        Matcher m = Pattern.compile("/api/rest/latest/(contacts|leads)").matcher(r.path);
        if (!m.matches()) return Http.json(404, new JSONObject().put("code", 404).put("message", "No route found for \"" + r.method + " " + r.path + "\""));
        String collection = m.group(1);
        // Every stored record comes back in one list, and any page or limit query parameters are
        // ignored, unlike Oro's REST API, which pages its lists.
        if (r.method.equals("GET")) return Http.json(200, new JSONArray(s.records(CRM, collection)));
        if (!r.method.equals("POST")) return Http.json(405, new JSONObject().put("code", 405).put("message", "Method Not Allowed"));

        JSONObject body = new JSONObject(r.text());
        String entity = collection.equals("leads") ? "lead" : "contact";
        JSONObject record = body.has(entity) ? body.getJSONObject(entity) : body;
        JSONObject errors = new JSONObject();
        if (entity.equals("lead") && record.optString("name").trim().isEmpty()) {
            errors.put("children", new JSONObject().put("name", new JSONObject().put("errors", new JSONArray().put("This value should not be blank."))));
        }
        if (entity.equals("contact") && record.optString("firstName").isEmpty() && record.optString("lastName").isEmpty()
                && record.optJSONArray("emails") == null && record.optJSONArray("phones") == null) {
            errors.put("errors", new JSONArray().put("At least one of the fields First name, Last name, Emails or Phones must be defined."));
        }
        if (errors.length() > 0) {
            return Http.json(400, new JSONObject().put("code", 400).put("message", "Validation Failed").put("errors", errors));
        }
        s.store.add(CRM, collection, record);
        return Http.json(201, new JSONObject().put("id", record.get("id")));
    }

    private boolean authenticated(Http.Request r, CrmStandIn s) throws Exception {
        String wsse = r.header("X-WSSE");
        if (wsse == null) return false;
        Map<String, String> token = new java.util.HashMap<>();
        Matcher kv = Pattern.compile("(\\w+)=\"([^\"]*)\"").matcher(wsse);
        while (kv.find()) token.put(kv.group(1), kv.group(2));
        String user = token.get("Username"), digest = token.get("PasswordDigest"), nonce = token.get("Nonce"), created = token.get("Created");
        if (user == null || digest == null || nonce == null || created == null || !user.equals(s.account("orocrm.username"))) return false;
        long age = System.currentTimeMillis() - OffsetDateTime.parse(created).toInstant().toEpochMilli();
        if (age > 300_000 || age < -300_000) return false;
        MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
        sha1.update(Base64.getDecoder().decode(nonce));
        sha1.update((created + s.account("orocrm.api_key")).getBytes(StandardCharsets.UTF_8));
        if (!Base64.getEncoder().encodeToString(sha1.digest()).equals(digest)) return false;
        return usedNonces.add(nonce);
    }
}
