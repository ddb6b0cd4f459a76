/*
 * Stand-in for SalesforceIQ's API v2 (api.salesforceiq.com): creating and listing contacts
 * (/v2/contacts). Requests are authorised with HTTP basic authentication (API key and secret);
 * others are refused. Errors are {statusCode, userMessage, errorMessage}, as SalesforceIQ sends.
 */
package standin.crm;

import org.json.JSONArray;
import org.json.JSONObject;

import standin.Http;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Iterator;
import java.util.List;

public class SalesforceIQApi implements CrmStandIn.Api {
    static final String CRM = "salesforceiq";

    @Override
    public String[] hosts() {
        return new String[]{"api.salesforceiq.com"};
    }

    @Override
    public Http.Response handle(Http.Request r, CrmStandIn s) throws Exception {
        String auth = r.header("Authorization");
        String expected = "Basic " + Base64.getEncoder().encodeToString(
                (s.account("salesforceiq.api_key") + ":" + s.account("salesforceiq.api_secret")).getBytes(StandardCharsets.UTF_8));
        if (!expected.equals(auth)) return error(401, "Unauthorized", "Invalid API key or secret");

        if (r.path.equals("/v2/contacts") && r.method.equals("POST")) return createContact(r, s);
        if (r.path.equals("/v2/contacts") && r.method.equals("GET")) {
            List<JSONObject> all = s.records(CRM, "contacts");
            // Only _limit is read, so the listing always starts at the first contact, and a _start
            // offset, which SalesforceIQ uses for paging, is ignored.
            int limit = Math.min(all.size(), Integer.parseInt(r.query.getOrDefault("_limit", "50")));
            return Http.json(200, new JSONObject().put("objects", new JSONArray(all.subList(0, limit))));
        }
        return error(404, "Not Found", "No route " + r.method + " " + r.path);
    }

    /** {"properties":{name:[{value}], email:[{value, metadata:{stype}}], ...}}: every property a list of values. */
    private Http.Response createContact(Http.Request r, CrmStandIn s) throws Exception {
        JSONObject props;
        try {
            props = new JSONObject(r.text()).getJSONObject("properties");
        } catch (Exception e) {
            return error(400, "Bad Request", "A contact needs a properties object");
        }
        for (Iterator<String> it = props.keys(); it.hasNext(); ) {
            String name = it.next();
            JSONArray values = props.optJSONArray(name);
            if (values == null || values.length() == 0) return error(400, "Bad Request", "Property " + name + " must be a non-empty list");
            for (int i = 0; i < values.length(); i++) {
                JSONObject v = values.optJSONObject(i);
                if (v == null || (!v.has("value") && !v.has("metadata"))) return error(400, "Bad Request", "Property " + name + " has an item without a value");
            }
        }
        if (!props.has("name") && !props.has("email")) return error(400, "Bad Request", "A contact needs a name or an email");
        JSONObject contact = s.store.add(CRM, "contacts", new JSONObject().put("properties", props));
        contact.put("id", "c" + contact.get("id"));
        contact.put("modifiedDate", System.currentTimeMillis());
        return Http.json(200, contact);
    }

    private static Http.Response error(int status, String userMessage, String errorMessage) throws Exception {
        return Http.json(status, new JSONObject().put("statusCode", status).put("userMessage", userMessage).put("errorMessage", errorMessage));
    }
}
