/*
 * Stand-in for Microsoft Dynamics CRM: the Azure AD token endpoint
 * (login.microsoftonline.com/common/oauth2/token, grant_type password for the organisation as
 * resource) and the organisation's OData 2011 endpoint (msdynamics.standin.test,
 * /XRMServices/2011/OrganizationData.svc, paths case-insensitive as on IIS): create in LeadSet,
 * ContactSet, AccountSet and AnnotationSet, and AccountSet queries by Name. It takes the access
 * tokens it issued and refuses others and expired ones with 401, as the organisation does; a
 * record missing a required attribute, or linked to a record that does not exist, gets the
 * OData error {"error":{"code","message":{"lang","value"}}}.
 */
package standin.crm;

import org.json.JSONArray;
import org.json.JSONObject;

import standin.Http;

import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MsDynamicsApi implements CrmStandIn.Api {
    static final String CRM = "msdynamics";
    static final String ORG = "https://msdynamics.standin.test";
    private static final String SVC = "/xrmservices/2011/organizationdata.svc/";
    /** Entity sets: the set, the entity, and its required attributes. */
    private static final String[][] SETS = {
            {"LeadSet", "Lead", "LastName", "Subject"},
            {"ContactSet", "Contact", "LastName"},
            {"AccountSet", "Account", "Name"},
            {"AnnotationSet", "Annotation", "ObjectId"},
    };
    /** Access tokens issued, with the time they expire. */
    private final Map<String, Long> tokens = new ConcurrentHashMap<>();

    @Override
    public String[] hosts() {
        return new String[]{"msdynamics.standin.test", "login.microsoftonline.com"};
    }

    /** An access token that Azure AD issued and that has expired (tests start with one). */
    public String expiredToken() {
        String token = "eyJ0eXAi." + UUID.randomUUID();
        tokens.put(token, System.currentTimeMillis() - 1000);
        return token;
    }

    @Override
    public Http.Response handle(Http.Request r, CrmStandIn s) throws Exception {
        if (r.host.equals("login.microsoftonline.com")) {
            if (r.method.equals("POST") && r.path.equals("/common/oauth2/token")) return token(r, s);
            return Http.text(404, "Not Found");
        }
        String bearer = r.bearer();
        Long exp = bearer == null ? null : tokens.get(bearer);
        if (exp == null || exp < System.currentTimeMillis()) {
            return Http.text(401, "HTTP Error 401 - Unauthorized: Access is denied")
                    .header("WWW-Authenticate", "Bearer authorization_uri=https://login.microsoftonline.com/common/oauth2/authorize, resource_id=" + ORG + "/");
        }
        String path = r.path.toLowerCase(Locale.ROOT);
        if (!path.startsWith(SVC)) return error(404, "Resource not found for the segment '" + r.path + "'.");
        String[] set = set(path.substring(SVC.length()));
        if (set == null) return error(404, "Resource not found for the segment '" + r.path.substring(SVC.length()) + "'.");
        if (r.method.equals("GET")) return query(set, r, s);
        if (!r.method.equals("POST")) return error(405, "The HTTP method is not allowed.");
        JSONObject body;
        try {
            body = new JSONObject(r.text());
        } catch (Exception e) {
            return error(400, "Error processing request stream. The request should be a valid top-level resource object.");
        }
        for (int i = 2; i < set.length; i++) {
            if (!body.has(set[i]) || String.valueOf(body.get(set[i])).trim().isEmpty()) {
                return error(400, "Attribute " + set[i].toLowerCase(Locale.ROOT) + " cannot be empty: it is required for " + set[1].toLowerCase(Locale.ROOT));
            }
        }
        for (String ref : new String[]{"ParentCustomerId", "ObjectId"}) {
            JSONObject link = body.optJSONObject(ref);
            if (link == null) continue;
            String[] target = set(link.optString("LogicalName") + "Set");
            if (target == null || s.store.byId(CRM, target[0], link.optString("Id")) == null) {
                return error(400, link.optString("LogicalName") + " With Id = " + link.optString("Id") + " Does Not Exist");
            }
        }
        String id = UUID.randomUUID().toString();
        body.put("id", id).put(set[1] + "Id", id);
        s.store.add(CRM, set[0], body);
        return Http.json(201, new JSONObject().put("d", entity(set, body)));
    }

    /** A record as OData answers it: __metadata first, then its attributes. */
    private static JSONObject entity(String[] set, JSONObject rec) throws Exception {
        JSONObject out = new JSONObject().put("__metadata", metadata(set, rec.getString("id")));
        for (java.util.Iterator<String> it = rec.keys(); it.hasNext(); ) {
            String k = it.next();
            if (!k.equals("id")) out.put(k, rec.get(k));
        }
        return out;
    }

    private static JSONObject metadata(String[] set, String id) throws Exception {
        return new JSONObject().put("uri", ORG + "/XRMServices/2011/OrganizationData.svc/" + set[0] + "(guid'" + id + "')")
                .put("type", "Microsoft.Crm.Sdk.Data.Services." + set[1]);
    }

    private static String[] set(String name) {
        for (String[] s : SETS) if (s[0].equalsIgnoreCase(name)) return s;
        return null;
    }

    /** $filter "Name eq '...'" ('' for a quote), $select and $top. */
    private Http.Response query(String[] set, Http.Request r, CrmStandIn s) throws Exception {
        String filter = r.query.getOrDefault("$filter", "");
        Matcher m = Pattern.compile("(\\w+) eq '((?:[^']|'')*)'").matcher(filter.trim());
        if (!filter.isEmpty() && !m.matches()) return error(400, "The query parameter $filter is not supported here: " + filter);
        int top = Integer.parseInt(r.query.getOrDefault("$top", "5000"));
        String[] select = r.query.getOrDefault("$select", "").isEmpty() ? null : r.query.get("$select").split(",");
        JSONArray results = new JSONArray();
        for (JSONObject rec : s.records(CRM, set[0])) {
            if (results.length() >= top) break;
            if (!filter.isEmpty() && !m.group(2).replace("''", "'").equalsIgnoreCase(rec.optString(m.group(1)))) continue;
            if (select == null) {
                results.put(entity(set, rec));
            } else {
                JSONObject out = new JSONObject().put("__metadata", metadata(set, rec.getString("id")));
                for (String f : select) out.put(f.trim(), rec.opt(f.trim()) == null ? JSONObject.NULL : rec.opt(f.trim()));
                results.put(out);
            }
        }
        return Http.json(200, new JSONObject().put("d", new JSONObject().put("results", results)));
    }

    private Http.Response token(Http.Request r, CrmStandIn s) throws Exception {
        Map<String, String> f = r.form();
        if (!"password".equals(f.get("grant_type"))) {
            return tokenError("unsupported_grant_type", "AADSTS70003: The app requested an unsupported grant type.", 70003);
        }
        if (!s.account("msdynamics.client_id").equals(f.get("client_id"))) {
            return tokenError("unauthorized_client", "AADSTS700016: Application with identifier '" + f.get("client_id") + "' was not found in the directory.", 700016);
        }
        if (!ORG.equalsIgnoreCase(String.valueOf(f.get("resource")).replaceAll("/+$", ""))) {
            return tokenError("invalid_resource", "AADSTS500011: The resource principal named " + f.get("resource") + " was not found in the tenant.", 500011);
        }
        if (!s.account("msdynamics.user").equalsIgnoreCase(f.get("username")) || !s.account("msdynamics.password").equals(f.get("password"))) {
            return tokenError("invalid_grant", "AADSTS50126: Error validating credentials due to invalid username or password.", 50126);
        }
        String token = "eyJ0eXAi." + UUID.randomUUID();
        tokens.put(token, System.currentTimeMillis() + 3600_000L);
        long now = System.currentTimeMillis() / 1000;
        return Http.json(200, new JSONObject().put("token_type", "Bearer").put("scope", "user_impersonation")
                .put("expires_in", "3599").put("expires_on", String.valueOf(now + 3599)).put("not_before", String.valueOf(now))
                .put("resource", f.get("resource")).put("access_token", token).put("refresh_token", UUID.randomUUID().toString()));
    }

    private static Http.Response tokenError(String error, String description, int code) throws Exception {
        return Http.json(400, new JSONObject().put("error", error).put("error_description", description)
                .put("error_codes", new JSONArray().put(code)).put("timestamp", java.time.Instant.now().toString()));
    }

    private static Http.Response error(int status, String message) throws Exception {
        return Http.json(status, new JSONObject().put("error", new JSONObject().put("code", "")
                .put("message", new JSONObject().put("lang", "en-US").put("value", message))));
    }
}
