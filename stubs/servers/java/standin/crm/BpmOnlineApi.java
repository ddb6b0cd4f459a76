/*
 * Stand-in for a bpm'online (Creatio) site (bpmonline.standin.test, the URL the user sets):
 * forms authentication through ServiceModel/AuthService.svc/Login (the .ASPXAUTH, BPMCSRF,
 * BPMLOADER and UserName cookies), and the OData v2 service 0/ServiceModel/EntityDataService.svc
 * in its verbose JSON: the contacts, leads, accounts, city/region/country lookups and the file
 * records of contacts and leads with their data. Requests need a live .ASPXAUTH session (401
 * otherwise) and changes also the session's BPMCSRF header, as a site with CSRF protection does.
 * The file data PUT is read as the file's bytes; when the request names a multipart boundary the
 * bytes are those before the closing delimiter.
 */
package standin.crm;

import org.json.JSONArray;
import org.json.JSONObject;

import standin.Http;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BpmOnlineApi implements CrmStandIn.Api {
    static final String CRM = "bpmonline";
    static final String HOST = "bpmonline.standin.test";
    private static final String ODATA = "/0/ServiceModel/EntityDataService.svc/";

    /** The columns of each collection that the stand-in knows (others are refused as OData refuses them). */
    private static final Map<String, Set<String>> COLUMNS = new HashMap<>();

    static {
        columns("Contact", "Name", "GivenName", "Surname", "MiddleName", "Phone", "MobilePhone", "JobTitle", "Email",
                "Address", "CityId", "RegionId", "Zip", "CountryId", "Skype", "Twitter", "Facebook", "LinkedIn", "Notes",
                "AccountId", "OwnerId");
        columns("Lead", "LeadName", "Contact", "BusinesPhone", "MobilePhone", "Fax", "FullJobTitle", "Website", "Email",
                "Address", "CityId", "RegionId", "Zip", "CountryId", "QualifiedAccountId", "Account", "Notes", "LeadTypeId",
                "OwnerId");
        columns("Account", "Name");
        columns("City", "Name");
        columns("Region", "Name");
        columns("Country", "Name");
        columns("ContactFile", "Name", "Notes", "TypeId", "Version", "ContactId");
        columns("FileLead", "Name", "Notes", "TypeId", "Version", "LeadId");
    }

    private static void columns(String entity, String... names) {
        COLUMNS.put(entity, new HashSet<>(Arrays.asList(names)));
    }

    /** Sessions: .ASPXAUTH value -> {csrf, expires}. */
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();

    private static final class Session {
        final String csrf;
        final long expires;

        Session(String csrf, long expires) {
            this.csrf = csrf;
            this.expires = expires;
        }
    }

    @Override
    public String[] hosts() {
        return new String[]{HOST};
    }

    /** A session that the site opened and that has expired: {.ASPXAUTH, BPMCSRF} (tests start with one). */
    public String[] expiredSession() {
        String auth = token();
        String csrf = token();
        sessions.put(auth, new Session(csrf, System.currentTimeMillis() - 1000));
        return new String[]{auth, csrf};
    }

    @Override
    public Http.Response handle(Http.Request r, CrmStandIn s) throws Exception {
        if (r.method.equals("POST") && r.path.equals("/ServiceModel/AuthService.svc/Login")) return login(r, s);
        if (!r.path.startsWith(ODATA)) return Http.text(404, "Not found: " + r.path);

        Session session = r.cookie(".ASPXAUTH") == null ? null : sessions.get(r.cookie(".ASPXAUTH"));
        if (session == null || session.expires < System.currentTimeMillis()) {
            return Http.json(401, new JSONObject().put("Message", "Authentication failed.").put("StackTrace", JSONObject.NULL)
                    .put("ExceptionType", "System.Security.Authentication.AuthenticationException"));
        }
        if (!r.method.equals("GET") && !session.csrf.equals(r.header("BPMCSRF"))) {
            return Http.json(401, new JSONObject().put("Message", "Invalid BPMCSRF token.").put("StackTrace", JSONObject.NULL)
                    .put("ExceptionType", "System.Security.Authentication.AuthenticationException"));
        }

        String rest = r.path.substring(ODATA.length());
        Matcher data = Pattern.compile("(\\w+)Collection\\(guid'([0-9a-f-]+)'\\)/Data").matcher(rest);
        if (r.method.equals("PUT") && data.matches()) return putData(r, s, data.group(1), data.group(2));
        Matcher collection = Pattern.compile("(\\w+)Collection/?").matcher(rest);
        if (!collection.matches() || !COLUMNS.containsKey(collection.group(1))) {
            return odataError(404, "Resource not found for the segment '" + rest + "'.");
        }
        String entity = collection.group(1);
        if (r.method.equals("GET")) return query(r, s, entity);
        if (r.method.equals("POST")) return create(r, s, entity);
        return odataError(405, "The HTTP method '" + r.method + "' is not allowed here.");
    }

    private Http.Response login(Http.Request r, CrmStandIn s) throws Exception {
        JSONObject body = new JSONObject(r.text());
        JSONObject answer = new JSONObject().put("Exception", JSONObject.NULL).put("PasswordChangeUrl", JSONObject.NULL)
                .put("RedirectUrl", JSONObject.NULL);
        if (!s.account("bpmonline.user").equals(body.optString("UserName"))
                || !s.account("bpmonline.password").equals(body.optString("UserPassword"))) {
            return Http.json(200, answer.put("Code", 1).put("Message", "Either username or password is incorrect"));
        }
        String auth = token();
        String csrf = token();
        sessions.put(auth, new Session(csrf, System.currentTimeMillis() + 3600_000L));
        Http.Response response = Http.json(200, answer.put("Code", 0).put("Message", ""));
        setCookies(response, ".ASPXAUTH=" + auth + "; path=/; HttpOnly", "BPMCSRF=" + csrf + "; path=/",
                "BPMLOADER=" + token() + "; path=/; HttpOnly", "UserName=" + body.optString("UserName") + "; path=/; HttpOnly");
        return response;
    }

    /** GET of a collection: $filter substringof('v', Col) or Col eq 'v', and $select. */
    private Http.Response query(Http.Request r, CrmStandIn s, String entity) throws Exception {
        String filter = r.query.get("$filter");
        Matcher contains = Pattern.compile("\\s*substringof\\('((?:[^']|'')*)',\\s*(\\w+)\\)\\s*").matcher(filter == null ? "" : filter);
        Matcher equals = Pattern.compile("\\s*(\\w+) eq '((?:[^']|'')*)'\\s*").matcher(filter == null ? "" : filter);
        JSONArray results = new JSONArray();
        // $top, $skip, $orderby and $expand are ignored and every matching record is returned,
        // whereas the OData service applies them.
        for (JSONObject rec : s.records(CRM, entity)) {
            boolean match = true;
            if (contains.matches()) {
                match = rec.optString(contains.group(2)).toLowerCase().contains(contains.group(1).replace("''", "'").toLowerCase());
            } else if (equals.matches()) {
                match = rec.optString(equals.group(1)).equalsIgnoreCase(equals.group(2).replace("''", "'"));
            } else if (filter != null) {
                // Any other $filter, such as two conditions joined by and, or a startswith call,
                // is refused here, while OData v2 accepts them.
                return odataError(400, "Syntax error in '$filter': " + filter);
            }
            if (match) results.put(view(rec, entity, r.query.get("$select")));
        }
        return Http.json(200, new JSONObject().put("d", new JSONObject().put("results", results)));
    }

    private Http.Response create(Http.Request r, CrmStandIn s, String entity) throws Exception {
        JSONObject body = new JSONObject(r.text());
        JSONObject rec = new JSONObject();
        for (Iterator<String> it = body.keys(); it.hasNext(); ) {
            String k = it.next();
            if (!COLUMNS.get(entity).contains(k)) {
                return odataError(400, "The property '" + k + "' does not exist on type 'Terrasoft.Configuration." + entity + "'.");
            }
            rec.put(k, body.get(k));
        }
        for (String ref : new String[]{"ContactId", "LeadId", "QualifiedAccountId", "CityId", "RegionId", "CountryId"}) {
            if (!rec.has(ref)) continue;
            String target = ref.equals("QualifiedAccountId") ? "Account" : ref.substring(0, ref.length() - 2);
            if (s.store.byId(CRM, target, rec.getString(ref)) == null) {
                return odataError(400, "The " + target + " with Id " + rec.get(ref) + " does not exist.");
            }
        }
        if (entity.equals("Contact") && !rec.has("Name")) {
            rec.put("Name", (rec.optString("GivenName") + " " + rec.optString("MiddleName") + " " + rec.optString("Surname")).trim().replaceAll("\\s+", " "));
        }
        rec.put("id", UUID.randomUUID().toString());
        s.store.add(CRM, entity, rec);
        return Http.json(201, new JSONObject().put("d", view(rec, entity, null)));
    }

    private Http.Response putData(Http.Request r, CrmStandIn s, String entity, String id) throws Exception {
        JSONObject rec = s.store.byId(CRM, entity, id);
        if (rec == null || !(entity.equals("ContactFile") || entity.equals("FileLead"))) {
            return odataError(404, "Resource not found for the segment '" + entity + "Collection'.");
        }
        byte[] bytes = r.body;
        String ct = r.header("Content-Type");
        if (ct != null && ct.contains("boundary=")) {
            String close = "\r\n--" + ct.substring(ct.indexOf("boundary=") + 9).trim() + "--";
            int end = new String(bytes, StandardCharsets.ISO_8859_1).lastIndexOf(close);
            if (end >= 0) bytes = Arrays.copyOf(bytes, end);
        }
        rec.put("Data", Base64.getEncoder().encodeToString(bytes)).put("Size", bytes.length);
        return new Http.Response(204, null, null);
    }

    /** A record as OData shows it: Id and the selected (or all) columns, with its metadata. */
    private static JSONObject view(JSONObject rec, String entity, String select) throws Exception {
        JSONObject v = new JSONObject();
        String id = rec.getString("id");
        v.put("__metadata", new JSONObject().put("id", "https://" + HOST + ODATA + entity + "Collection(guid'" + id + "')")
                .put("uri", "https://" + HOST + ODATA + entity + "Collection(guid'" + id + "')")
                .put("type", "Terrasoft.Configuration." + entity));
        v.put("Id", id);
        List<String> columns = select == null ? null : Arrays.asList(select.replace(" ", "").split(","));
        for (String c : COLUMNS.get(entity)) {
            // A $select name that the collection does not have is silently left out here. The
            // OData service answers such a name with an error.
            if (columns == null || columns.contains(c)) v.put(c, rec.has(c) ? rec.get(c) : JSONObject.NULL);
        }
        return v;
    }

    private static Http.Response odataError(int status, String message) throws Exception {
        return Http.json(status, new JSONObject().put("error", new JSONObject().put("code", "")
                .put("message", new JSONObject().put("lang", "en-US").put("value", message))));
    }

    /**
     * Sets each cookie in a Set-Cookie header of its own: the answer keeps one value per header
     * name, and the HTTP server joins names that differ only in case, so each gets its own casing.
     */
    static void setCookies(Http.Response response, String... cookies) {
        String name = "set-cookie";
        for (int i = 0; i < cookies.length; i++) {
            char[] c = name.toCharArray();
            for (int b = 0; b < c.length; b++) {
                if ((i >> b & 1) == 1) c[b] = Character.toUpperCase(c[b]);
            }
            response.header(new String(c), cookies[i]);
        }
    }

    private static String token() {
        return UUID.randomUUID().toString().replace("-", "").toUpperCase();
    }
}
