/*
 * Stand-in for Apptivo's API (api.apptivo.com): saving leads and contacts and their
 * configuration (/app/dao/v6/leads|contacts, a=save|getConfigData, the object as the JSON
 * parameter leadData|contactData), and document upload (/app/dao/document, a=uploadDoc, the file
 * in Base64). Every request carries apiKey and accessKey; others are refused.
 */
package standin.crm;

import org.json.JSONArray;
import org.json.JSONObject;

import standin.Http;

import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

public class ApptivoApi implements CrmStandIn.Api {
    static final String CRM = "apptivo";

    @Override
    public String[] hosts() {
        return new String[]{"api.apptivo.com"};
    }

    @Override
    public Http.Response handle(Http.Request r, CrmStandIn s) throws Exception {
        // Parameters come in the query (object API) or in a form body (documents).
        Map<String, String> p = new LinkedHashMap<>(r.query);
        if (r.method.equals("POST") && r.body.length > 0) p.putAll(r.form());
        if (!s.account("apptivo.api_key").equals(p.get("apiKey")) || !s.account("apptivo.access_key").equals(p.get("accessKey"))) {
            return error(401, "Invalid API key or access key");
        }
        String action = p.getOrDefault("a", "");
        switch (r.path) {
            case "/app/dao/v6/leads":
                if (action.equals("save")) return save(s, p.get("leadData"), "leads", "lead");
                if (action.equals("getConfigData")) return config();
                break;
            case "/app/dao/v6/contacts":
                if (action.equals("save")) return save(s, p.get("contactData"), "contacts", "contact");
                if (action.equals("getConfigData")) return config();
                break;
            case "/app/dao/document":
                if (action.equals("uploadDoc") && r.method.equals("POST")) return upload(s, p);
                break;
            default:
        }
        return error(404, "Unknown method " + r.method + " " + r.path + " a=" + action);
    }

    /** A new lead ({"lead":{"id":"n",...}}) or contact ({"contact":{"contactId":n,...}}). */
    private Http.Response save(CrmStandIn s, String data, String collection, String kind) throws Exception {
        JSONObject o;
        try {
            o = new JSONObject(data);
        } catch (Exception e) {
            return error(400, "Invalid " + kind + "Data");
        }
        if (o.optString("lastName").trim().isEmpty()) return error(400, "Last Name is mandatory");
        JSONArray emails = o.optJSONArray("emailAddresses");
        for (int i = 0; emails != null && i < emails.length(); i++) {
            if (!emails.getJSONObject(i).optString("emailAddress").matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return error(400, "Invalid email address");
        }
        JSONObject saved = s.store.add(CRM, collection, o);
        if (kind.equals("lead")) {
            saved.put("leadId", saved.getInt("id"));
            saved.put("id", String.valueOf(saved.get("id")));
        } else {
            saved.put("contactId", saved.getInt("id"));
        }
        return Http.json(200, new JSONObject().put(kind, saved));
    }

    private Http.Response config() throws Exception {
        JSONArray types = new JSONArray();
        for (String[] t : new String[][]{{"PHONE_BUSINESS", "Business"}, {"PHONE_MOBILE", "Mobile"}, {"FAX", "Fax"}}) {
            types.put(new JSONObject().put("code", t[0]).put("name", t[1]).put("isEnabled", "Y"));
        }
        return Http.json(200, new JSONObject().put("phoneTypes", types));
    }

    /** A document for a lead (objectId 4) or a contact (objectId 2) that the store holds. */
    private Http.Response upload(CrmStandIn s, Map<String, String> p) throws Exception {
        String objectId = p.getOrDefault("objectId", "");
        String collection = objectId.equals("4") ? "leads" : objectId.equals("2") ? "contacts" : null;
        if (collection == null || s.store.byId(CRM, collection, p.get("objectRefId")) == null) {
            return error(400, "Invalid objectId or objectRefId");
        }
        byte[] data;
        try {
            data = Base64.getDecoder().decode(p.getOrDefault("encodedDocStr", ""));
        } catch (Exception e) {
            return error(400, "Invalid encodedDocStr");
        }
        if (data.length == 0 || !String.valueOf(data.length).equals(p.get("docSize"))) return error(400, "Document size does not match docSize");
        JSONObject doc = s.store.add(CRM, "documents", new JSONObject().put("docName", p.get("docName")).put("docTitle", p.get("docTitle"))
                .put("docType", p.get("docType")).put("docSize", data.length).put("objectId", Integer.parseInt(objectId))
                .put("objectRefId", p.get("objectRefId")).put("data", Base64.getEncoder().encodeToString(data)));
        return Http.json(200, new JSONObject().put("documentId", doc.get("id")).put("docName", doc.get("docName")));
    }

    private static Http.Response error(int status, String message) throws Exception {
        return Http.json(status, new JSONObject().put("responseCode", status).put("responseMessage", message));
    }
}
