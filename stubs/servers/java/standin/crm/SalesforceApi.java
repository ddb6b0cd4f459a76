/*
 * Stand-in for Salesforce: the OAuth 2 token endpoint of login.salesforce.com (username-password
 * flow, the password followed by the user's security token; refresh-token flow) and the REST API
 * (v20.0) of the org's instance, standin.my.salesforce.com: sObject create (lead, contact,
 * account, Attachment, task, CampaignMember), update through POST ?_HttpMethod=PATCH, SOSL
 * search of accounts and the describe of leads and contacts (their fields). It takes the access
 * tokens it issued and refuses others and expired ones with 401 INVALID_SESSION_ID; field
 * names are case-insensitive as in Salesforce, and records missing a required field are refused
 * with 400 REQUIRED_FIELD_MISSING.
 */
package standin.crm;

import org.json.JSONArray;
import org.json.JSONObject;

import standin.Http;

import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SalesforceApi implements CrmStandIn.Api {
    static final String CRM = "salesforce";
    static final String INSTANCE = "https://standin.my.salesforce.com";
    private static final String API = "/services/data/v20.0/";
    /** sObject types: the collection name, the id prefix and the required fields. */
    private static final String[][] TYPES = {
            {"Lead", "00Q", "LastName", "Company"},
            {"Contact", "003", "LastName"},
            {"Account", "001", "Name"},
            {"Attachment", "00P", "ParentId", "Name", "Body"},
            {"Task", "00T"},
            {"CampaignMember", "00v", "CampaignId"},
    };
    /**
     * The org's lead and contact fields, as describe lists them: name, type, label, length,
     * flags (c createable, u custom), picklist values ("|"-separated value=label pairs).
     */
    private static final String[][] LEAD_FIELDS = {
            {"Id", "id", "Lead ID", "18", "", ""},
            {"LastName", "string", "Last Name", "80", "c", ""},
            {"FirstName", "string", "First Name", "40", "c", ""},
            {"Salutation", "picklist", "Salutation", "40", "c", "Mr.=Mr.|Ms.=Ms."},
            {"Title", "string", "Title", "128", "c", ""},
            {"Company", "string", "Company", "255", "c", ""},
            {"Street", "textarea", "Street", "255", "c", ""},
            {"City", "string", "City", "40", "c", ""},
            {"State", "string", "State/Province", "80", "c", ""},
            {"PostalCode", "string", "Zip/Postal Code", "20", "c", ""},
            {"Country", "string", "Country", "80", "c", ""},
            {"Phone", "phone", "Phone", "40", "c", ""},
            {"MobilePhone", "phone", "Mobile Phone", "40", "c", ""},
            {"Fax", "phone", "Fax", "40", "c", ""},
            {"Email", "email", "Email", "80", "c", ""},
            {"Website", "url", "Website", "255", "c", ""},
            {"Description", "textarea", "Description", "32000", "c", ""},
            {"LeadSource", "picklist", "Lead Source", "40", "c", "Web=Web|Phone Inquiry=Phone Inquiry|Trade Show=Trade Show"},
            {"Status", "picklist", "Lead Status", "40", "c", "Open - Not Contacted=Open - Not Contacted|Working - Contacted=Working - Contacted"},
            {"Rating", "picklist", "Rating", "40", "c", "Hot=Hot|Warm=Warm|Cold=Cold"},
            {"NumberOfEmployees", "int", "No. of Employees", "0", "c", ""},
            {"OwnerId", "reference", "Owner ID", "18", "c", ""},
            {"CreatedDate", "datetime", "Created Date", "0", "", ""},
            {"Badge_Title__c", "string", "Badge Title", "100", "cu", ""},
    };
    private static final String[][] CONTACT_FIELDS = {
            {"Id", "id", "Contact ID", "18", "", ""},
            {"LastName", "string", "Last Name", "80", "c", ""},
            {"FirstName", "string", "First Name", "40", "c", ""},
            {"Salutation", "picklist", "Salutation", "40", "c", "Mr.=Mr.|Ms.=Ms."},
            {"AccountId", "reference", "Account ID", "18", "c", ""},
            {"Title", "string", "Title", "128", "c", ""},
            {"Department", "string", "Department", "80", "c", ""},
            {"MailingStreet", "textarea", "Mailing Street", "255", "c", ""},
            {"MailingCity", "string", "Mailing City", "40", "c", ""},
            {"MailingState", "string", "Mailing State/Province", "80", "c", ""},
            {"MailingPostalCode", "string", "Mailing Zip/Postal Code", "20", "c", ""},
            {"MailingCountry", "string", "Mailing Country", "80", "c", ""},
            {"Phone", "phone", "Business Phone", "40", "c", ""},
            {"MobilePhone", "phone", "Mobile Phone", "40", "c", ""},
            {"Fax", "phone", "Business Fax", "40", "c", ""},
            {"Email", "email", "Email", "80", "c", ""},
            {"Description", "textarea", "Contact Description", "32000", "c", ""},
            {"LeadSource", "picklist", "Lead Source", "40", "c", "Web=Web|Phone Inquiry=Phone Inquiry|Trade Show=Trade Show"},
            {"Birthdate", "date", "Birthdate", "0", "c", ""},
            {"OwnerId", "reference", "Owner ID", "18", "c", ""},
            {"Badge_Title__c", "string", "Badge Title", "100", "cu", ""},
    };
    /** Access tokens issued, with the time they expire. */
    private final Map<String, Long> tokens = new ConcurrentHashMap<>();

    @Override
    public String[] hosts() {
        return new String[]{"login.salesforce.com", "standin.my.salesforce.com"};
    }

    /** An access token that Salesforce issued and that has expired (tests start with one). */
    public String expiredToken() {
        String token = "00Dstandin!" + UUID.randomUUID();
        tokens.put(token, System.currentTimeMillis() - 1000);
        return token;
    }

    @Override
    public Http.Response handle(Http.Request r, CrmStandIn s) throws Exception {
        if (r.host.equals("login.salesforce.com")) {
            if (r.method.equals("POST") && r.path.equals("/services/oauth2/token")) return token(r, s);
            return Http.text(404, "Not Found");
        }
        String bearer = r.bearer();
        Long exp = bearer == null ? null : tokens.get(bearer);
        if (exp == null || exp < System.currentTimeMillis()) return error(401, "INVALID_SESSION_ID", "Session expired or invalid");
        if (!r.path.startsWith(API)) return error(404, "NOT_FOUND", "The requested resource does not exist");
        String path = r.path.substring(API.length()).replaceAll("/+$", "");

        if (r.method.equals("GET") && path.equals("search")) return search(r.query.getOrDefault("q", ""), s);
        Matcher describe = Pattern.compile("sobjects/(\\w+)/describe").matcher(path);
        if (r.method.equals("GET") && describe.matches()) return describe(describe.group(1));
        Matcher m = Pattern.compile("sobjects/(\\w+)(?:/(\\w+))?").matcher(path);
        if (!r.method.equals("POST") || !m.matches()) return error(404, "NOT_FOUND", "The requested resource does not exist");
        // Only the six types in TYPES are known, so any other sObject, which Salesforce would
        // accept, gets 404 NOT_FOUND here.
        String[] type = type(m.group(1));
        if (type == null) return error(404, "NOT_FOUND", "The requested resource does not exist");
        JSONObject body;
        try {
            body = new JSONObject(r.text());
        } catch (Exception e) {
            return error(400, "JSON_PARSER_ERROR", "The request body is not valid JSON");
        }
        if (m.group(2) != null) {
            if (!"PATCH".equals(r.query.get("_HttpMethod"))) return error(405, "METHOD_NOT_ALLOWED", "HTTP Method 'POST' not allowed. Allowed are GET,PATCH,DELETE");
            JSONObject rec = s.store.byId(CRM, type[0], m.group(2));
            if (rec == null) return error(404, "NOT_FOUND", "Provided external ID field does not exist or is not accessible: " + m.group(2));
            // Keys are written as sent, with no check that the field exists or can be updated,
            // whereas Salesforce refuses unknown fields with INVALID_FIELD.
            for (Iterator<String> it = body.keys(); it.hasNext(); ) {
                String k = it.next();
                rec.put(name(rec, k), body.get(k));
            }
            return new Http.Response(204, null, null);
        }
        for (int i = 2; i < type.length; i++) {
            if (body.optString(name(body, type[i])).trim().isEmpty()) {
                return Http.json(400, new JSONArray().put(new JSONObject().put("message", "Required fields are missing: [" + type[i] + "]")
                        .put("errorCode", "REQUIRED_FIELD_MISSING").put("fields", new JSONArray().put(type[i]))));
            }
        }
        // An id here is the 3-character prefix plus a 12-digit counter, 15 characters in all: with
        // four Leads stored, the next is 00Q000000000005. Salesforce's create returns an
        // 18-character id.
        String id = String.format("%s%012d", type[1], s.store.all(CRM, type[0]).size() + 1);
        body.put("id", id);
        // Any field in the body is stored, whereas Salesforce refuses fields the object lacks with
        // INVALID_FIELD.
        s.store.add(CRM, type[0], body);
        return Http.json(201, new JSONObject().put("id", id).put("success", true).put("errors", new JSONArray()));
    }

    /** The value of a field, looked up ignoring case. */
    public static Object field(JSONObject rec, String field) {
        return rec.opt(name(rec, field));
    }

    private static String name(JSONObject rec, String field) {
        for (Iterator<String> it = rec.keys(); it.hasNext(); ) {
            String k = it.next();
            if (k.equalsIgnoreCase(field)) return k;
        }
        return field;
    }

    private static String[] type(String name) {
        for (String[] t : TYPES) if (t[0].equalsIgnoreCase(name)) return t;
        return null;
    }

    /** The describe of an sObject type: its name and its fields. */
    private static Http.Response describe(String sobject) throws Exception {
        // Only Lead and Contact can be described, from the fixed tables above, whereas Salesforce
        // describes any sObject and gives many more properties for each field.
        String[][] fields = sobject.equalsIgnoreCase("Lead") ? LEAD_FIELDS : sobject.equalsIgnoreCase("Contact") ? CONTACT_FIELDS : null;
        if (fields == null) return error(404, "NOT_FOUND", "The requested resource does not exist");
        JSONArray out = new JSONArray();
        for (String[] f : fields) {
            JSONArray picklist = new JSONArray();
            if (!f[5].isEmpty()) {
                for (String o : f[5].split("\\|")) {
                    String[] vl = o.split("=", 2);
                    picklist.put(new JSONObject().put("active", true).put("defaultValue", false).put("label", vl[1]).put("value", vl[0]));
                }
            }
            out.put(new JSONObject().put("name", f[0]).put("type", f[1]).put("label", f[2]).put("length", Integer.parseInt(f[3]))
                    .put("createable", f[4].contains("c")).put("custom", f[4].contains("u")).put("updateable", f[4].contains("c"))
                    .put("picklistValues", picklist));
        }
        String name = fields == LEAD_FIELDS ? "Lead" : "Contact";
        return Http.json(200, new JSONObject().put("name", name).put("label", name).put("createable", true).put("fields", out));
    }

    /** SOSL "FIND {text} IN Name Fields RETURNING account(id,Name)": the accounts whose Name holds the text. */
    private Http.Response search(String q, CrmStandIn s) throws Exception {
        // The field list after RETURNING is matched but never used: each hit always carries only
        // Id and Name, whereas Salesforce returns the fields listed. Only accounts can be
        // searched.
        Matcher m = Pattern.compile("(?is)FIND\\s+\\{((?:\\\\.|[^}\\\\])*)\\}\\s+IN\\s+NAME\\s+FIELDS\\s+RETURNING\\s+account\\s*\\(([^)]*)\\)").matcher(q.trim());
        if (!m.matches()) return error(400, "MALFORMED_SEARCH", "No search term found. The search term must be enclosed in braces.");
        String text = m.group(1).replaceAll("\\\\(.)", "$1").toLowerCase(Locale.ROOT);
        JSONArray found = new JSONArray();
        for (JSONObject acc : s.records(CRM, "Account")) {
            String name = String.valueOf(field(acc, "Name"));
            if (!name.toLowerCase(Locale.ROOT).contains(text)) continue;
            found.put(new JSONObject().put("attributes", new JSONObject().put("type", "Account").put("url", API + "sobjects/Account/" + acc.get("id")))
                    .put("Id", acc.get("id")).put("Name", name));
        }
        return Http.json(200, found);
    }

    private Http.Response token(Http.Request r, CrmStandIn s) throws Exception {
        Map<String, String> f = r.form();
        if (!s.account("salesforce.client_id").equals(f.get("client_id"))) {
            return Http.json(400, new JSONObject().put("error", "invalid_client_id").put("error_description", "client identifier invalid"));
        }
        if (!s.account("salesforce.client_secret").equals(f.get("client_secret"))) {
            return Http.json(400, new JSONObject().put("error", "invalid_client").put("error_description", "invalid client credentials"));
        }
        String grant = f.getOrDefault("grant_type", "");
        if (grant.equals("password")) {
            if (!s.account("salesforce.user").equals(f.get("username"))
                    || !(s.account("salesforce.password") + s.account("salesforce.security_token")).equals(f.get("password"))) {
                return Http.json(400, new JSONObject().put("error", "invalid_grant").put("error_description", "authentication failure"));
            }
        } else if (grant.equals("refresh_token")) {
            if (!s.account("salesforce.refresh_token").equals(f.get("refresh_token"))) {
                return Http.json(400, new JSONObject().put("error", "invalid_grant").put("error_description", "expired access/refresh token"));
            }
        } else {
            return Http.json(400, new JSONObject().put("error", "unsupported_grant_type").put("error_description", "grant type not supported"));
        }
        String token = "00Dstandin!" + UUID.randomUUID();
        // Tokens last a fixed two hours from issue here, whereas a Salesforce session ends after
        // the org's configured inactivity timeout.
        tokens.put(token, System.currentTimeMillis() + 7200_000L);
        return Http.json(200, new JSONObject().put("access_token", token).put("instance_url", INSTANCE)
                .put("id", "https://login.salesforce.com/id/00Dstandin/005standin").put("token_type", "Bearer")
                .put("issued_at", String.valueOf(System.currentTimeMillis())).put("signature", UUID.randomUUID().toString()));
    }

    private static Http.Response error(int status, String code, String message) throws Exception {
        return Http.json(status, new JSONArray().put(new JSONObject().put("message", message).put("errorCode", code)));
    }
}
