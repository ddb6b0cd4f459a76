/*
 * Stand-in for a Megaplan account's API v1 (megaplan.standin.test, the domain the user sets):
 * BumsCommonApiV01/User/authorize.api (login and the MD5 of the password give an AccessId and a
 * SecretKey) and BumsCrmApiV01/Contractor/save.api (a company or a human contractor, the human
 * linked to its company by ParentCompany). Every request but the login must carry the Date and
 * X-Authorization headers: AccessId and the Base64 of the hex HMAC-SHA1, with the SecretKey, of
 * "METHOD\nContent-MD5\nContent-Type\nDate\nhost/uri"; an unknown or expired AccessId or a
 * wrong signature is refused (401).
 */
package standin.crm;

import org.json.JSONArray;
import org.json.JSONObject;

import standin.Http;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class MegaplanApi implements CrmStandIn.Api {
    static final String CRM = "megaplan";
    static final String HOST = "megaplan.standin.test";

    /** AccessId -> {SecretKey, expires}. */
    private final Map<String, String[]> keys = new ConcurrentHashMap<>();

    @Override
    public String[] hosts() {
        return new String[]{HOST};
    }

    /** An AccessId and SecretKey that the account issued and that have expired (tests start with them). */
    public String[] expiredKeys() {
        String[] k = {hex(16), hex(20)};
        keys.put(k[0], new String[]{k[1], String.valueOf(System.currentTimeMillis() - 1000)});
        return k;
    }

    @Override
    public Http.Response handle(Http.Request r, CrmStandIn s) throws Exception {
        if (r.path.equals("/BumsCommonApiV01/User/authorize.api")) return authorize(r, s);
        Http.Response refused = checkSignature(r);
        if (refused != null) return refused;
        if (r.path.equals("/BumsCrmApiV01/Contractor/save.api")) return saveContractor(r, s);
        return status(404, "error", "Unknown method " + r.path);
    }

    private Http.Response authorize(Http.Request r, CrmStandIn s) throws Exception {
        Map<String, String> f = r.method.equals("GET") ? r.query : r.form();
        if (!s.account("megaplan.login").equals(f.get("Login")) || !md5(s.account("megaplan.password")).equals(f.get("Password"))) {
            return status(403, "error", "Wrong login or password");
        }
        String accessId = hex(16);
        String secret = hex(20);
        keys.put(accessId, new String[]{secret, String.valueOf(System.currentTimeMillis() + 3600_000L)});
        // UserId and EmployeeId are fixed here whatever login is used, whereas a real account
        // answers the ids of the user who logged in.
        return Http.json(200, new JSONObject().put("status", new JSONObject().put("code", "ok").put("message", JSONObject.NULL))
                .put("data", new JSONObject().put("UserId", 1000005).put("EmployeeId", 1000004).put("ContractorId", "")
                        .put("AccessId", accessId).put("SecretKey", secret)));
    }

    private Http.Response checkSignature(Http.Request r) throws Exception {
        String auth = r.header("X-Authorization");
        String date = r.header("Date");
        if (auth == null || date == null || !auth.contains(":")) return status(401, "error", "Authorization required");
        String accessId = auth.substring(0, auth.indexOf(':'));
        String[] key = keys.get(accessId);
        if (key == null || Long.parseLong(key[1]) < System.currentTimeMillis()) return status(401, "error", "Invalid AccessId");
        String toSign = r.method + "\n" + nz(r.header("Content-MD5")) + "\n" + nz(r.header("Content-Type")) + "\n" + date + "\n"
                + r.host + r.path + (r.rawQuery == null ? "" : "?" + r.rawQuery);
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(key[0].getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
        String hexSig = String.format("%040x", new BigInteger(1, mac.doFinal(toSign.getBytes(StandardCharsets.UTF_8))));
        String expected = Base64.getEncoder().encodeToString(hexSig.getBytes(StandardCharsets.UTF_8));
        if (!expected.equals(auth.substring(auth.indexOf(':') + 1))) return status(401, "error", "Invalid signature");
        return null;
    }

    /** Contractor/save.api: the Model[...] parameters of the query (GET) or the form (POST). */
    private Http.Response saveContractor(Http.Request r, CrmStandIn s) throws Exception {
        Map<String, String> params = r.method.equals("GET") ? Http.parseForm(r.rawQuery) : r.form();
        JSONObject c = new JSONObject();
        JSONArray phones = new JSONArray();
        for (Map.Entry<String, String> e : params.entrySet()) {
            String k = e.getKey();
            if (k.startsWith("Model[Phones][")) phones.put(e.getValue());
            else if (k.startsWith("Model[") && k.endsWith("]")) c.put(k.substring(6, k.length() - 1), e.getValue());
        }
        if (phones.length() > 0) c.put("Phones", phones);
        String type = c.optString("TypePerson");
        if (type.equals("company")) {
            if (c.optString("CompanyName").isEmpty()) return status(200, "error", "CompanyName is required");
        } else if (type.equals("human")) {
            if (c.optString("FirstName").isEmpty() && c.optString("LastName").isEmpty()) {
                return status(200, "error", "FirstName or LastName is required");
            }
            if (c.has("ParentCompany")) {
                JSONObject parent = s.store.byId(CRM, "contractors", c.get("ParentCompany"));
                if (parent == null || !parent.optString("TypePerson").equals("company")) {
                    return status(200, "error", "ParentCompany " + c.get("ParentCompany") + " is not a company");
                }
            }
        } else {
            return status(200, "error", "TypePerson must be human or company");
        }
        JSONObject rec = s.store.add(CRM, "contractors", c);
        String name = type.equals("company") ? c.optString("CompanyName") : (c.optString("FirstName") + " " + c.optString("LastName")).trim();
        return Http.json(200, new JSONObject().put("status", new JSONObject().put("code", "ok").put("message", JSONObject.NULL))
                .put("data", new JSONObject().put("contractor", new JSONObject().put("Id", rec.get("id")).put("Name", name))));
    }

    private static Http.Response status(int http, String code, String message) throws Exception {
        return Http.json(http, new JSONObject().put("status", new JSONObject().put("code", code).put("message", message)));
    }

    private static String nz(String s) {
        return s == null ? "" : s;
    }

    static String md5(String s) throws Exception {
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))));
    }

    private static String hex(int bytes) {
        return (UUID.randomUUID().toString() + UUID.randomUUID()).replace("-", "").substring(0, bytes * 2 > 64 ? 64 : bytes * 2);
    }
}
