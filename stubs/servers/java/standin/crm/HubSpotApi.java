/*
 * Stand-in for HubSpot's API (api.hubapi.com): OAuth token refresh, owners, the contact
 * properties (v1), contacts (create, update of the profile), the file manager and engagements. It takes the API key (hapikey) or
 * the bearer tokens it issued, and refuses others as HubSpot does (401, "is expired" for an
 * expired token).
 */
package standin.crm;

import org.json.JSONArray;
import org.json.JSONObject;

import standin.Http;

import java.util.Base64;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HubSpotApi implements CrmStandIn.Api {
    static final String CRM = "hubspot";
    /**
     * The portal's contact properties: name, label, type, fieldType, read-only, options
     * (value=label pairs, "|"-separated; "owners" for the owners). badge_title and bcr_interest
     * are the portal's own (custom) properties.
     */
    private static final String[][] PROPERTIES = {
            {"firstname", "First Name", "string", "text", "", ""},
            {"lastname", "Last Name", "string", "text", "", ""},
            {"email", "Email", "string", "text", "", ""},
            {"phone", "Phone Number", "string", "text", "", ""},
            {"mobilephone", "Mobile Phone Number", "string", "text", "", ""},
            {"fax", "Fax Number", "string", "text", "", ""},
            {"jobtitle", "Job Title", "string", "text", "", ""},
            {"company", "Company Name", "string", "text", "", ""},
            {"website", "Website URL", "string", "text", "", ""},
            {"address", "Street Address", "string", "text", "", ""},
            {"city", "City", "string", "text", "", ""},
            {"state", "State/Region", "string", "text", "", ""},
            {"zip", "Postal Code", "string", "text", "", ""},
            {"country", "Country/Region", "string", "text", "", ""},
            {"twitterhandle", "Twitter Username", "string", "text", "", ""},
            {"message", "Message", "string", "textarea", "", ""},
            {"hubspot_owner_id", "Contact owner", "enumeration", "select", "", "owners"},
            {"hs_lead_status", "Lead Status", "enumeration", "radio", "", "NEW=New|OPEN=Open|IN_PROGRESS=In Progress|UNQUALIFIED=Unqualified"},
            {"hs_persona", "Persona", "enumeration", "select", "", "persona_1=Buyer"},
            {"createdate", "Create Date", "datetime", "date", "", ""},
            {"hs_object_id", "Record ID", "number", "number", "readonly", ""},
            {"badge_title", "Badge title", "string", "text", "", ""},
            {"bcr_interest", "Interest", "enumeration", "radio", "", "cards=Business cards|crm=CRM|events=Events"},
    };
    /** Access tokens issued, with the time they expire. */
    private final Map<String, Long> tokens = new ConcurrentHashMap<>();

    @Override
    public String[] hosts() {
        return new String[]{"api.hubapi.com"};
    }

    /** A token that HubSpot issued and that has expired (tests start with one). */
    public String expiredToken() {
        String token = "hs-expired-" + UUID.randomUUID();
        tokens.put(token, System.currentTimeMillis() - 1000);
        return token;
    }

    @Override
    public Http.Response handle(Http.Request r, CrmStandIn s) throws Exception {
        if (r.path.equals("/oauth/v1/token")) return token(r, s);
        Http.Response refused = auth(r, s);
        if (refused != null) return refused;

        if (r.method.equals("GET") && r.path.equals("/owners/v2/owners")) {
            return Http.json(200, new JSONArray().put(new JSONObject().put("ownerId", 101).put("type", "PERSON")
                    .put("email", s.account("hubspot.owner_email")).put("firstName", "Owner")));
        }
        if (r.method.equals("GET") && r.path.equals("/properties/v1/contacts/properties")) return properties(s);
        if (r.method.equals("POST") && r.path.equals("/contacts/v1/contact")) return createContact(r, s);
        Matcher profile = Pattern.compile("/contacts/v1/contact/vid/(\\d+)/profile").matcher(r.path);
        if (r.method.equals("POST") && profile.matches()) {
            JSONObject contact = s.store.find(CRM, "contacts", c -> c.optString("vid").equals(profile.group(1)));
            if (contact == null) return error(404, "contact does not exist");
            JSONArray props = new JSONObject(r.text()).getJSONArray("properties");
            for (int i = 0; i < props.length(); i++) {
                // Any property name is stored here, both in this profile update and in
                // createContact, while HubSpot refuses a property the portal does not define with
                // PROPERTY_DOESNT_EXIST.
                contact.getJSONObject("properties").put(props.getJSONObject(i).getString("property"), props.getJSONObject(i).opt("value"));
            }
            return new Http.Response(204, null, null);
        }
        if (r.method.equals("POST") && r.path.equals("/filemanager/api/v2/files")) {
            JSONArray objects = new JSONArray();
            for (Http.Part part : r.parts()) {
                if (part.filename == null) continue;
                JSONObject file = s.store.add(CRM, "files", new JSONObject().put("name", part.name)
                        .put("filename", part.filename).put("size", part.data.length)
                        .put("data", Base64.getEncoder().encodeToString(part.data)));
                file.put("friendly_url", "https://files.hubspot.standin.test/" + file.get("id") + "/" + part.filename);
                objects.put(new JSONObject().put("id", file.get("id")).put("name", part.name).put("friendly_url", file.get("friendly_url")));
            }
            if (objects.length() == 0) return error(400, "no file");
            return Http.json(200, new JSONObject().put("objects", objects));
        }
        if (r.method.equals("POST") && r.path.equals("/engagements/v1/engagements")) {
            JSONObject e = new JSONObject(r.text());
            JSONObject stored = s.store.add(CRM, "engagements", e);
            // Only the id is added to the echoed body, while HubSpot's reply also fills in fields
            // such as portalId and createdAt.
            e.getJSONObject("engagement").put("id", stored.get("id"));
            return Http.json(200, e);
        }
        return error(404, "no such endpoint " + r.method + " " + r.path);
    }

    /** The contact properties as v1 lists them; the owner property's options are the owners. */
    private Http.Response properties(CrmStandIn s) throws Exception {
        JSONArray out = new JSONArray();
        for (String[] p : PROPERTIES) {
            JSONArray options = new JSONArray();
            if (p[5].equals("owners")) {
                options.put(new JSONObject().put("label", "Owner (" + s.account("hubspot.owner_email") + ")").put("value", "101").put("displayOrder", 0));
            } else if (!p[5].isEmpty()) {
                for (String o : p[5].split("\\|")) {
                    String[] vl = o.split("=", 2);
                    options.put(new JSONObject().put("label", vl[1]).put("value", vl[0]).put("displayOrder", options.length()).put("hidden", false));
                }
            }
            // Every property gets groupName contactinformation, while HubSpot places its contact
            // properties in several groups.
            out.put(new JSONObject().put("name", p[0]).put("label", p[1]).put("type", p[2]).put("fieldType", p[3])
                    .put("groupName", "contactinformation").put("readOnlyValue", p[4].equals("readonly"))
                    .put("hubspotDefined", !p[0].equals("badge_title") && !p[0].equals("bcr_interest")).put("options", options));
        }
        return Http.json(200, out);
    }

    private Http.Response token(Http.Request r, CrmStandIn s) throws Exception {
        Map<String, String> f = r.form();
        if (!"refresh_token".equals(f.get("grant_type")) || !s.account("hubspot.client_id").equals(f.get("client_id"))
                || !s.account("hubspot.client_secret").equals(f.get("client_secret"))
                || !s.account("hubspot.refresh_token").equals(f.get("refresh_token"))) {
            return Http.json(400, new JSONObject().put("status", "BAD_REFRESH_TOKEN").put("message", "missing or unknown refresh token"));
        }
        String token = "hs-" + UUID.randomUUID();
        tokens.put(token, System.currentTimeMillis() + 21600_000L);
        return Http.json(200, new JSONObject().put("access_token", token).put("refresh_token", f.get("refresh_token")).put("expires_in", 21600));
    }

    private Http.Response auth(Http.Request r, CrmStandIn s) throws Exception {
        String bearer = r.bearer();
        if (bearer != null) {
            Long exp = tokens.get(bearer);
            if (exp == null) return error(401, "Authentication credentials not found.");
            if (exp < System.currentTimeMillis()) return error(401, "This oauth-token (" + bearer + ") is expired! expiresAt: " + exp);
            return null;
        }
        String key = r.query.get("hapikey");
        if (key != null && key.equals(s.account("hubspot.api_key"))) return null;
        return error(401, "The API key provided is invalid. View or manage your API key here: https://app.hubspot.com/keys/get");
    }

    private Http.Response createContact(Http.Request r, CrmStandIn s) throws Exception {
        JSONArray props = new JSONObject(r.text()).getJSONArray("properties");
        JSONObject values = new JSONObject();
        for (int i = 0; i < props.length(); i++) {
            values.put(props.getJSONObject(i).getString("property"), props.getJSONObject(i).opt("value"));
        }
        String email = values.optString("email");
        if (!email.isEmpty() && !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            return Http.json(400, new JSONObject().put("status", "error").put("message", "Property values were not valid")
                    .put("validationResults", new JSONArray().put(new JSONObject().put("isValid", false)
                            .put("message", "Email address " + email + " is invalid").put("error", "INVALID_EMAIL").put("name", "email"))));
        }
        if (!email.isEmpty() && s.store.find(CRM, "contacts", c -> email.equalsIgnoreCase(c.optJSONObject("properties").optString("email"))) != null) {
            return Http.json(409, new JSONObject().put("status", "error").put("message", "Contact already exists").put("error", "CONTACT_EXISTS"));
        }
        JSONObject contact = s.store.add(CRM, "contacts", new JSONObject().put("properties", values));
        contact.put("vid", contact.get("id"));
        return Http.json(200, new JSONObject().put("vid", contact.get("id")).put("properties", values));
    }

    private static Http.Response error(int status, String message) throws Exception {
        return Http.json(status, new JSONObject().put("status", "error").put("message", message)
                .put("correlationId", UUID.randomUUID().toString()));
    }
}
