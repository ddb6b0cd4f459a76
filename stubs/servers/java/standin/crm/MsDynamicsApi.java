/*
 * Stand-in for Microsoft Dynamics CRM: the Azure AD token endpoint
 * (login.microsoftonline.com/common/oauth2/token, grant_type password for the organisation as
 * resource) and the organisation's OData 2011 endpoint (msdynamics.standin.test,
 * /XRMServices/2011/OrganizationData.svc, paths case-insensitive as on IIS): create in LeadSet,
 * ContactSet, AccountSet and AnnotationSet, and AccountSet queries by Name; and the Web API's
 * metadata of leads and contacts (/api/data/v8.1/EntityDefinitions: the entity by SchemaName,
 * its attributes, its picklist attributes with their option sets). It takes the access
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
    private static final String WEB_API = "/api/data/v8.1/";
    /**
     * The organisation's lead and contact attributes: SchemaName, AttributeType, display name,
     * MaxLength, flags (u IsValidForUpdate), AttributeOf, the global option set of a picklist.
     */
    private static final String[][] LEAD_ATTRIBUTES = {
            {"LeadId", "Uniqueidentifier", "Lead", "", "", "", ""},
            {"FirstName", "String", "First Name", "50", "u", "", ""},
            {"LastName", "String", "Last Name", "50", "u", "", ""},
            {"MiddleName", "String", "Middle Name", "50", "u", "", ""},
            {"FullName", "String", "Name", "160", "", "", ""},
            {"Subject", "String", "Topic", "300", "u", "", ""},
            {"JobTitle", "String", "Job Title", "100", "u", "", ""},
            {"CompanyName", "String", "Company Name", "100", "u", "", ""},
            {"Telephone1", "String", "Business Phone", "50", "u", "", ""},
            {"MobilePhone", "String", "Mobile Phone", "20", "u", "", ""},
            {"Fax", "String", "Fax", "50", "u", "", ""},
            {"WebSiteUrl", "String", "Website", "200", "u", "", ""},
            {"EMailAddress1", "String", "Email", "100", "u", "", ""},
            {"Address1_Line1", "String", "Street 1", "250", "u", "", ""},
            {"Address1_City", "String", "City", "80", "u", "", ""},
            {"Address1_StateOrProvince", "String", "State/Province", "50", "u", "", ""},
            {"Address1_PostalCode", "String", "ZIP/Postal Code", "20", "u", "", ""},
            {"Address1_Country", "String", "Country/Region", "80", "u", "", ""},
            {"Description", "Memo", "Description", "2000", "u", "", ""},
            {"DoNotEMail", "Boolean", "Do not allow Emails", "", "u", "", ""},
            {"new_Interest", "Picklist", "Interest", "", "u", "", "new_interest"},
            {"ParentAccountId", "Lookup", "Parent Account for lead", "", "u", "", ""},
            {"CreatedOn", "DateTime", "Created On", "", "", "", ""},
            {"OwnerId", "Owner", "Owner", "", "u", "", ""},
            {"OwnerIdName", "String", "", "100", "", "ownerid", ""},
    };
    private static final String[][] CONTACT_ATTRIBUTES = {
            {"ContactId", "Uniqueidentifier", "Contact", "", "", "", ""},
            {"FirstName", "String", "First Name", "50", "u", "", ""},
            {"LastName", "String", "Last Name", "50", "u", "", ""},
            {"MiddleName", "String", "Middle Name", "50", "u", "", ""},
            {"FullName", "String", "Full Name", "160", "", "", ""},
            {"JobTitle", "String", "Job Title", "100", "u", "", ""},
            {"Department", "String", "Department", "100", "u", "", ""},
            {"Telephone1", "String", "Business Phone", "50", "u", "", ""},
            {"MobilePhone", "String", "Mobile Phone", "50", "u", "", ""},
            {"Fax", "String", "Fax", "50", "u", "", ""},
            {"WebSiteUrl", "String", "Website", "200", "u", "", ""},
            {"EMailAddress1", "String", "Email", "100", "u", "", ""},
            {"Address1_Line1", "String", "Address 1: Street 1", "250", "u", "", ""},
            {"Address1_City", "String", "Address 1: City", "80", "u", "", ""},
            {"Address1_StateOrProvince", "String", "Address 1: State/Province", "50", "u", "", ""},
            {"Address1_PostalCode", "String", "Address 1: ZIP/Postal Code", "20", "u", "", ""},
            {"Address1_Country", "String", "Address 1: Country/Region", "80", "u", "", ""},
            {"Description", "Memo", "Description", "2000", "u", "", ""},
            {"DoNotEMail", "Boolean", "Do not allow Emails", "", "u", "", ""},
            {"new_Interest", "Picklist", "Interest", "", "u", "", "new_interest"},
            {"ParentCustomerId", "Customer", "Company Name", "", "u", "", ""},
            {"BirthDate", "DateTime", "Birthday", "", "u", "", ""},
            {"OwnerId", "Owner", "Owner", "", "u", "", ""},
            {"OwnerIdName", "String", "", "100", "", "ownerid", ""},
    };
    /** The organisation's global option sets: name, then value=label pairs. */
    private static final String[][] OPTION_SETS = {
            {"new_interest", "100000000=Business cards", "100000001=CRM", "100000002=Events"},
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
        if (r.path.startsWith(WEB_API) && r.method.equals("GET")) return metadata(r.path.substring(WEB_API.length()), r);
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

    /**
     * The Web API's entity metadata: EntityDefinitions by $filter "SchemaName eq '...'", one
     * EntityDefinitions(MetadataId) with its Attributes, and its picklist attributes with their
     * option sets.
     */
    private static Http.Response metadata(String path, Http.Request r) throws Exception {
        String context = ORG + WEB_API + "$metadata#EntityDefinitions";
        if (path.equals("EntityDefinitions")) {
            Matcher m = Pattern.compile("SchemaName eq '(\\w+)'").matcher(r.query.getOrDefault("$filter", "").trim());
            if (!m.matches()) return webApiError(400, "0x80060888", "The query parameter $filter is not supported here");
            JSONArray value = new JSONArray();
            // Only the Lead and Contact definitions exist here, so a filter naming any other
            // entity gives an empty value, whereas an organisation answers the definition of any
            // entity it has.
            for (String entity : new String[]{"Lead", "Contact"}) {
                if (!entity.equals(m.group(1))) continue;
                JSONObject def = entityDefinition(entity);
                if (r.query.getOrDefault("$expand", "").contains("Attributes")) def.put("Attributes", attributes(entity));
                value.put(def);
            }
            return Http.json(200, new JSONObject().put("@odata.context", context).put("value", value));
        }
        Matcher m = Pattern.compile("EntityDefinitions\\(([0-9a-f-]+)\\)(/Attributes/Microsoft\\.Dynamics\\.CRM\\.PicklistAttributeMetadata)?").matcher(path);
        String entity = null;
        if (m.matches()) {
            for (String e : new String[]{"Lead", "Contact"}) if (metadataId(e).equals(m.group(1))) entity = e;
        }
        if (entity == null) return webApiError(404, "0x80060888", "Resource not found for the segment '" + path + "'.");
        if (m.group(2) == null) {
            JSONObject def = entityDefinition(entity);
            if (r.query.getOrDefault("$expand", "").contains("Attributes")) def.put("Attributes", attributes(entity));
            return Http.json(200, def.put("@odata.context", context + "(LogicalName,SchemaName,Attributes())/$entity"));
        }
        JSONArray value = new JSONArray();
        for (String[] a : entity.equals("Lead") ? LEAD_ATTRIBUTES : CONTACT_ATTRIBUTES) {
            if (!a[1].equals("Picklist")) continue;
            JSONObject set = null;
            for (String[] os : OPTION_SETS) {
                if (!os[0].equals(a[6])) continue;
                JSONArray options = new JSONArray();
                for (int i = 1; i < os.length; i++) {
                    String[] vl = os[i].split("=", 2);
                    options.put(new JSONObject().put("Value", Integer.parseInt(vl[0])).put("Label", label(vl[1])));
                }
                set = new JSONObject().put("Name", os[0]).put("IsGlobal", true).put("OptionSetType", "Picklist").put("Options", options);
            }
            value.put(new JSONObject().put("LogicalName", a[0].toLowerCase(Locale.ROOT)).put("MetadataId", UUID.nameUUIDFromBytes((entity + a[0]).getBytes()).toString())
                    .put("OptionSet", JSONObject.NULL).put("GlobalOptionSet", set == null ? JSONObject.NULL : set));
        }
        return Http.json(200, new JSONObject().put("@odata.context", context + "/Attributes/Microsoft.Dynamics.CRM.PicklistAttributeMetadata").put("value", value));
    }

    private static String metadataId(String entity) {
        return UUID.nameUUIDFromBytes(("entity " + entity).getBytes()).toString();
    }

    private static JSONObject entityDefinition(String entity) throws Exception {
        return new JSONObject().put("MetadataId", metadataId(entity)).put("LogicalName", entity.toLowerCase(Locale.ROOT)).put("SchemaName", entity);
    }

    private static JSONArray attributes(String entity) throws Exception {
        JSONArray out = new JSONArray();
        for (String[] a : entity.equals("Lead") ? LEAD_ATTRIBUTES : CONTACT_ATTRIBUTES) {
            JSONObject attr = new JSONObject().put("@odata.type", "#Microsoft.Dynamics.CRM." + a[1] + "AttributeMetadata")
                    .put("MetadataId", UUID.nameUUIDFromBytes((entity + a[0]).getBytes()).toString())
                    .put("LogicalName", a[0].toLowerCase(Locale.ROOT)).put("SchemaName", a[0]).put("AttributeType", a[1])
                    .put("AttributeOf", a[5].isEmpty() ? JSONObject.NULL : a[5]).put("IsValidForUpdate", a[4].contains("u"))
                    .put("DisplayName", a[2].isEmpty() ? new JSONObject().put("LocalizedLabels", new JSONArray()).put("UserLocalizedLabel", JSONObject.NULL) : label(a[2]));
            if (!a[3].isEmpty()) attr.put("MaxLength", Integer.parseInt(a[3]));
            out.put(attr);
        }
        return out;
    }

    /** A label as the metadata gives it, in English (1033). */
    private static JSONObject label(String text) throws Exception {
        JSONObject l = new JSONObject().put("Label", text).put("LanguageCode", 1033).put("IsManaged", true);
        return new JSONObject().put("LocalizedLabels", new JSONArray().put(l)).put("UserLocalizedLabel", l);
    }

    private static Http.Response webApiError(int status, String code, String message) throws Exception {
        return Http.json(status, new JSONObject().put("error", new JSONObject().put("code", code).put("message", message)));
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
        // Only $filter, $top and $select are read, and $filter takes one "eq" test, so $orderby,
        // $skip, and/or and other operators that the OData endpoint supports are ignored or
        // refused here.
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
        // Only the password grant is taken, so the refresh token this endpoint hands out can never
        // be redeemed here, unlike Azure AD, which also takes refresh_token and other grants.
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
