/*
 * Stand-in for Zurmo's REST API (a self-hosted server; here zurmo.standin.test): login, which
 * issues a session id and token for the user and password of the account, and the create action
 * of the contacts and leads modules, which takes the record as a data[...] form. It answers as
 * Zurmo does, with {"status":"SUCCESS"|"FAILURE","data","message","errors"}, and "Sign in
 * required." for a request without a session it issued.
 */
package standin.crm;

import org.json.JSONArray;
import org.json.JSONObject;

import standin.Http;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ZurmoApi implements CrmStandIn.Api {
    static final String CRM = "zurmo";
    /** Sessions issued: session id to token. */
    private final Map<String, String> sessions = new ConcurrentHashMap<>();

    @Override
    public String[] hosts() {
        return new String[]{"zurmo.standin.test"};
    }

    @Override
    public Http.Response handle(Http.Request r, CrmStandIn s) throws Exception {
        if (!"REST".equals(r.header("ZURMO_API_REQUEST_TYPE"))) return answer(400, "FAILURE", null, "Invalid API request type.", null);
        if (r.method.equals("POST") && r.path.equals("/index.php/zurmo/api/login")) {
            if (!s.account("zurmo.username").equals(r.header("ZURMO_AUTH_USERNAME"))
                    || !s.account("zurmo.password").equals(r.header("ZURMO_AUTH_PASSWORD"))) {
                return answer(401, "FAILURE", null, "Invalid username or password.", null);
            }
            String session = UUID.randomUUID().toString().replace("-", "");
            String token = UUID.randomUUID().toString().replace("-", "");
            sessions.put(session, token);
            return answer(200, "SUCCESS", new JSONObject().put("sessionId", session).put("token", token), null, null);
        }
        String session = r.header("ZURMO_SESSION_ID");
        if (session == null || !sessions.containsKey(session) || !sessions.get(session).equals(r.header("ZURMO_TOKEN"))) {
            return answer(401, "FAILURE", null, "Sign in required.", null);
        }
        Matcher create = Pattern.compile("/index.php/(contacts|leads)/contact/api/create").matcher(r.path);
        if (r.method.equals("POST") && create.matches()) {
            JSONObject data = nested(r.form()).optJSONObject("data");
            if (data == null) data = new JSONObject();
            if (data.optString("lastName").trim().isEmpty()) {
                return answer(400, "FAILURE", null, "Model was not created.",
                        new JSONObject().put("lastName", new JSONArray().put("Last Name cannot be blank.")));
            }
            JSONObject record = s.store.add(CRM, create.group(1), data);
            return answer(200, "SUCCESS", record, null, null);
        }
        return answer(404, "FAILURE", null, "Page not found.", null);
    }

    /** The form as Zurmo reads it: "data[a][b]=v" gives {"data":{"a":{"b":"v"}}}. */
    private static JSONObject nested(Map<String, String> form) throws Exception {
        JSONObject root = new JSONObject();
        for (Map.Entry<String, String> e : form.entrySet()) {
            String[] keys = e.getKey().replace("]", "").split("\\[");
            JSONObject o = root;
            for (int i = 0; i < keys.length - 1; i++) {
                JSONObject next = o.optJSONObject(keys[i]);
                if (next == null) o.put(keys[i], next = new JSONObject());
                o = next;
            }
            o.put(keys[keys.length - 1], e.getValue());
        }
        return root;
    }

    private static Http.Response answer(int status, String result, Object data, String message, Object errors) throws Exception {
        return Http.json(status, new JSONObject().put("status", result).put("data", data == null ? JSONObject.NULL : data)
                .put("message", message == null ? JSONObject.NULL : message).put("errors", errors == null ? JSONObject.NULL : errors));
    }
}
