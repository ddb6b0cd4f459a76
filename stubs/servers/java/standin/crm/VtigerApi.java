/*
 * Stand-in for the vtiger CRM webservice API (<url>/webservice.php on the host
 * vtiger.standin.test): getchallenge, login (the MD5 of the challenge token and the user's access
 * key) and create of Leads and Contacts. POST parameters are read from a url-encoded form body,
 * as the PHP server reads them. Answers are {"success":true,"result":...} or
 * {"success":false,"error":{"code","message"}} with HTTP 200, as vtiger answers.
 */
package standin.crm;

import org.json.JSONObject;

import standin.Http;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class VtigerApi implements CrmStandIn.Api {
    static final String CRM = "vtiger";
    /** Challenge tokens issued, with their user name. */
    private final Map<String, String> challenges = new ConcurrentHashMap<>();
    /** Sessions issued, with their user id. */
    private final Map<String, String> sessions = new ConcurrentHashMap<>();

    @Override
    public String[] hosts() {
        return new String[]{"vtiger.standin.test"};
    }

    @Override
    public Http.Response handle(Http.Request r, CrmStandIn s) throws Exception {
        if (!r.path.equals("/webservice.php")) return Http.text(404, "Not Found");
        Map<String, String> in = new java.util.LinkedHashMap<>(r.query);
        String ct = r.header("Content-Type");
        if (r.method.equals("POST") && ct != null && ct.toLowerCase(Locale.US).startsWith("application/x-www-form-urlencoded")) in.putAll(r.form());
        String operation = in.getOrDefault("operation", "");
        switch (operation) {
            case "getchallenge": {
                String token = UUID.randomUUID().toString().replace("-", "").substring(0, 13);
                challenges.put(token, in.getOrDefault("username", ""));
                long now = System.currentTimeMillis() / 1000;
                return ok(new JSONObject().put("token", token).put("serverTime", now).put("expireTime", now + 300));
            }
            case "login": {
                if (!r.method.equals("POST")) return error("AUTHENTICATION_REQUIRED", "Permission to perform the operation is denied for name");
                String user = in.getOrDefault("username", "");
                String key = in.getOrDefault("accessKey", "");
                // Challenge tokens stay valid here until a login uses them, because expireTime is
                // never checked. vtiger refuses a token that is past its expiry.
                for (Map.Entry<String, String> c : challenges.entrySet()) {
                    if (c.getValue().equals(user) && user.equals(s.account("vtiger.user"))
                            && key.equalsIgnoreCase(md5(c.getKey() + s.account("vtiger.access_key")))) {
                        challenges.remove(c.getKey());
                        String session = UUID.randomUUID().toString().replace("-", "").substring(0, 21);
                        sessions.put(session, s.account("vtiger.user_id"));
                        // The version and vtigerVersion values are fixed here, while a real server
                        // reports its own.
                        return ok(new JSONObject().put("sessionName", session).put("userId", s.account("vtiger.user_id"))
                                .put("version", "0.22").put("vtigerVersion", "7.1.0"));
                    }
                }
                return error("INVALID_USER_CREDENTIALS", "Invalid username or password");
            }
            case "create":
                return create(r, in, s);
            default:
                return error("UNKNOWN_OPERATION", "Unknown operation requested");
        }
    }

    private Http.Response create(Http.Request r, Map<String, String> in, CrmStandIn s) throws Exception {
        if (!r.method.equals("POST")) return error("AUTHENTICATION_REQUIRED", "Permission to perform the operation is denied for name");
        if (!sessions.containsKey(in.getOrDefault("sessionName", ""))) return error("INVALID_SESSIONID", "Session Identifier provided is Invalid");
        String type = in.getOrDefault("elementType", "");
        // These id prefixes are fixed here. In vtiger the part before the "x" is the module's
        // webservice entity id, which depends on the installation.
        String prefix = type.equals("Leads") ? "10x" : type.equals("Contacts") ? "12x" : null;
        if (prefix == null) return error("ACCESS_DENIED", "Permission to perform the operation is denied for name");
        JSONObject element;
        try {
            element = new JSONObject(in.getOrDefault("element", ""));
        } catch (Exception e) {
            return error("INVALID_PARAMETER", "element is not valid JSON");
        }
        if (element.optString("lastname").isEmpty()) return error("MANDATORY_FIELDS_MISSING", "lastname does not have a value");
        JSONObject stored = s.store.add(CRM, type, element);
        stored.put("id", prefix + stored.get("id"));
        return ok(stored);
    }

    private static String md5(String text) throws Exception {
        byte[] d = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
        return String.format("%032x", new BigInteger(1, d));
    }

    private static Http.Response ok(JSONObject result) throws Exception {
        return Http.json(200, new JSONObject().put("success", true).put("result", result));
    }

    private static Http.Response error(String code, String message) throws Exception {
        return Http.json(200, new JSONObject().put("success", false).put("error", new JSONObject().put("code", code).put("message", message)));
    }
}
