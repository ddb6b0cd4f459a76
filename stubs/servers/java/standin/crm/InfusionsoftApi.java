/*
 * Stand-in for Infusionsoft's (Keap's) API (api.infusionsoft.com): the OAuth token endpoint
 * (/token, refresh_token grant with the app's client id and secret in Basic auth; it answers a new
 * access token and a new refresh token) and the XML-RPC endpoint /crm/xmlrpc/v1?access_token=...,
 * with DataService.add (Contact, Company), DataService.query and DataService.getAppSetting. The
 * access token of the query decides (the key parameter of the calls is not used under OAuth); an
 * unknown or expired one is refused with 401 and the gateway's fault JSON. Call errors come back
 * as XML-RPC faults.
 */
package standin.crm;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

import standin.Http;

import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.parsers.DocumentBuilderFactory;

public class InfusionsoftApi implements CrmStandIn.Api {
    static final String CRM = "infusionsoft";

    private static final Set<String> CONTACT_FIELDS = new HashSet<>(Arrays.asList("FirstName", "MiddleName", "LastName",
            "Phone1", "Phone1Type", "Phone2", "Phone2Type", "Fax1", "Fax1Type", "CompanyID", "Company", "JobTitle",
            "Website", "Email", "StreetAddress1", "City", "State", "PostalCode", "Country", "ContactNotes"));
    private static final Set<String> COMPANY_FIELDS = new HashSet<>(Arrays.asList("Company", "Phone1", "Email", "Website",
            "StreetAddress1", "City", "State", "PostalCode", "Country"));

    /** Access tokens issued, with the time they expire. */
    private final Map<String, Long> tokens = new ConcurrentHashMap<>();
    /** Refresh tokens issued by refreshes. */
    private final Set<String> refreshTokens = ConcurrentHashMap.newKeySet();

    @Override
    public String[] hosts() {
        return new String[]{"api.infusionsoft.com"};
    }

    /** An access token that Infusionsoft issued and that has expired (tests start with one). */
    public String expiredToken() {
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, System.currentTimeMillis() - 1000);
        return token;
    }

    /** Whether the access token is one the API takes now. */
    public boolean isValid(String token) {
        Long exp = tokens.get(token);
        return exp != null && exp > System.currentTimeMillis();
    }

    @Override
    public Http.Response handle(Http.Request r, CrmStandIn s) throws Exception {
        if (r.method.equals("POST") && r.path.equals("/token")) return token(r, s);
        if (r.method.equals("POST") && r.path.equals("/crm/xmlrpc/v1")) {
            String token = r.query.get("access_token");
            Long exp = token == null ? null : tokens.get(token);
            if (exp == null) return gatewayFault("Invalid Access Token", "keymanagement.service.invalid_access_token");
            if (exp < System.currentTimeMillis()) return gatewayFault("Access Token expired", "keymanagement.service.access_token_expired");
            return xmlRpc(r, s);
        }
        return Http.json(404, new JSONObject().put("message", "Not Found"));
    }

    private Http.Response token(Http.Request r, CrmStandIn s) throws Exception {
        String basic = "Basic " + Base64.getEncoder().encodeToString((s.account("infusion.client_id") + ":"
                + s.account("infusion.client_secret")).getBytes(StandardCharsets.UTF_8));
        if (!basic.equals(r.header("Authorization"))) {
            return Http.json(401, new JSONObject().put("error", "invalid_client").put("error_description", "Invalid client credentials"));
        }
        Map<String, String> f = r.form();
        String refresh = f.get("refresh_token");
        boolean known = refresh != null && (refresh.equals(s.account("infusion.refresh_token")) || refreshTokens.contains(refresh));
        if (!"refresh_token".equals(f.get("grant_type")) || !known) {
            return Http.json(400, new JSONObject().put("error", "invalid_grant").put("error_description", "Invalid refresh token"));
        }
        String access = UUID.randomUUID().toString().replace("-", "");
        String next = UUID.randomUUID().toString().replace("-", "");
        tokens.put(access, System.currentTimeMillis() + 86400_000L);
        refreshTokens.add(next);
        return Http.json(200, new JSONObject().put("access_token", access).put("token_type", "bearer").put("expires_in", 86400)
                .put("refresh_token", next).put("scope", "full|ab123.infusionsoft.com"));
    }

    private Http.Response xmlRpc(Http.Request r, CrmStandIn s) throws Exception {
        Element call;
        try {
            call = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new InputSource(new StringReader(r.text()))).getDocumentElement();
        } catch (Exception e) {
            return fault(-1, "Failed to parse XML-RPC request: " + e.getMessage());
        }
        String method = text(child(call, "methodName"));
        List<Object> params = new ArrayList<>();
        Element ps = child(call, "params");
        if (ps != null) {
            for (Element p : children(ps, "param")) params.add(value(child(p, "value")));
        }
        switch (method) {
            case "DataService.add":
                return add(s, params);
            case "DataService.query":
                return query(s, params);
            case "DataService.getAppSetting":
                if (params.size() < 3) return fault(-1, "[InvalidParameter]getAppSetting needs module and setting");
                // The same comma-separated list comes back whatever module and setting the call
                // names, whereas Infusionsoft's getAppSetting answers the value of the setting
                // that was asked for.
                return result("<string>Work,Home,Mobile,Other</string>");
            default:
                return fault(-1, "No such handler: " + method);
        }
    }

    private Http.Response add(CrmStandIn s, List<Object> params) throws Exception {
        if (params.size() != 3 || !(params.get(2) instanceof JSONObject)) {
            return fault(-1, "[InvalidParameter]DataService.add takes key, table and values");
        }
        String table = String.valueOf(params.get(1));
        Set<String> fields = table.equals("Contact") ? CONTACT_FIELDS : table.equals("Company") ? COMPANY_FIELDS : null;
        if (fields == null) return fault(-1, "[InvalidParameter]Invalid table name: " + table);
        JSONObject values = (JSONObject) params.get(2);
        JSONObject rec = new JSONObject();
        for (Iterator<String> it = values.keys(); it.hasNext(); ) {
            String k = it.next();
            if (!fields.contains(k)) return fault(-1, "[InvalidParameter]No such field: " + k);
            rec.put(k, values.get(k));
        }
        if (rec.has("CompanyID")) {
            JSONObject company = s.store.byId(CRM, "Company", rec.get("CompanyID"));
            if (company == null) return fault(-1, "[RecordNotFound]Company " + rec.get("CompanyID") + " not found");
            rec.put("Company", company.getString("Company"));
        }
        rec = s.store.add(CRM, table, rec);
        return result("<i4>" + rec.get("id") + "</i4>");
    }

    /** DataService.query(key, table, limit, page, query struct, selected fields): exact matches. */
    private Http.Response query(CrmStandIn s, List<Object> params) throws Exception {
        if (params.size() != 6 || !(params.get(4) instanceof JSONObject) || !(params.get(5) instanceof JSONArray)) {
            return fault(-1, "[InvalidParameter]DataService.query takes key, table, limit, page, query and fields");
        }
        JSONObject q = (JSONObject) params.get(4);
        JSONArray select = (JSONArray) params.get(5);
        // The page argument (params index 3) is never read, so every call answers the first limit
        // matches, whereas Infusionsoft's query uses the page to skip earlier results.
        int limit = Integer.parseInt(String.valueOf(params.get(2)));
        StringBuilder data = new StringBuilder();
        int n = 0;
        for (JSONObject rec : s.records(CRM, String.valueOf(params.get(1)))) {
            boolean match = true;
            for (Iterator<String> it = q.keys(); it.hasNext(); ) {
                String k = it.next();
                if (!q.getString(k).equalsIgnoreCase(rec.optString(k.equals("Id") ? "id" : k))) match = false;
            }
            if (!match || n++ >= limit) continue;
            data.append("<value><struct>");
            for (int i = 0; i < select.length(); i++) {
                String f = select.getString(i);
                Object v = rec.opt(f.equals("Id") ? "id" : f);
                if (v == null) continue;
                data.append("<member><name>").append(f).append("</name><value>")
                        .append(v instanceof Integer ? "<i4>" + v + "</i4>" : escape(String.valueOf(v))).append("</value></member>");
            }
            data.append("</struct></value>");
        }
        return result(data.length() == 0 ? "<array><data/></array>" : "<array><data>" + data + "</data></array>");
    }

    /** An XML-RPC value: string (also untyped), int/i4, boolean, struct or array. */
    private static Object value(Element v) throws Exception {
        Element typed = null;
        for (Node n = v.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE) typed = (Element) n;
        }
        if (typed == null) return v.getTextContent();
        switch (typed.getTagName()) {
            case "struct":
                JSONObject o = new JSONObject();
                for (Element m : children(typed, "member")) o.put(text(child(m, "name")), value(child(m, "value")));
                return o;
            case "array":
                JSONArray a = new JSONArray();
                Element data = child(typed, "data");
                if (data != null) for (Element e : children(data, "value")) a.put(value(e));
                return a;
            default:
                return typed.getTextContent();
        }
    }

    private static Element child(Element e, String tag) {
        List<Element> c = children(e, tag);
        return c.isEmpty() ? null : c.get(0);
    }

    private static List<Element> children(Element e, String tag) {
        List<Element> list = new ArrayList<>();
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE && ((Element) n).getTagName().equals(tag)) list.add((Element) n);
        }
        return list;
    }

    private static String text(Element e) {
        return e == null ? "" : e.getTextContent().trim();
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static Http.Response result(String value) {
        return Http.xml(200, "<?xml version=\"1.0\" encoding=\"UTF-8\"?><methodResponse><params><param><value>" + value
                + "</value></param></params></methodResponse>");
    }

    private static Http.Response fault(int code, String message) {
        return Http.xml(200, "<?xml version=\"1.0\" encoding=\"UTF-8\"?><methodResponse><fault><value><struct>"
                + "<member><name>faultCode</name><value><i4>" + code + "</i4></value></member>"
                + "<member><name>faultString</name><value>" + escape(message) + "</value></member>"
                + "</struct></value></fault></methodResponse>");
    }

    private static Http.Response gatewayFault(String message, String errorCode) throws Exception {
        return Http.json(401, new JSONObject().put("fault", new JSONObject().put("faultstring", message)
                .put("detail", new JSONObject().put("errorcode", errorCode))));
    }
}
