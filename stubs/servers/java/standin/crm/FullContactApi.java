/*
 * Stand-in for FullContact's API v2 (api.fullcontact.com, HTTPS), the two lookups of the app's
 * data enrichment:
 * - GET /v2/person.json?email=|phone=|twitter=<value>&apiKey=<key>: the person it holds with that
 *   e-mail, phone (compared by its digits) or Twitter name, in FullContact's person shape:
 *   contactInfo{givenName, familyName, fullName, websites[{url}], chats[{client, handle}]},
 *   organizations[{name, title, current, isPrimary}], demographics.locationDeduced{city, state,
 *   country, postalCode: {name}}, socialProfiles[{type, typeId, typeName, url, username}];
 * - GET /v2/company/lookup.json?domain=<domain>&apiKey=<key>: the company of that domain, in the
 *   company shape: website, organization{name, overview, approxEmployees, contactInfo{
 *   emailAddresses[{value, label}], phoneNumbers[{number, label}], addresses[{addressLine1,
 *   addressLine2, postalCode, locality, region{name}, country{name}}]}}, socialProfiles[...].
 * It answers 404 (status and message as FullContact words them) when it holds no match, 400 for a
 * lookup without a value, and 403 "Api key is invalid." for a key other than <service>.api_key of
 * stubs/crm/accounts.properties (the key also comes as the X-FullContact-APIKey header).
 *
 * What it holds: people and companies that test code adds (addPerson, addCompany) or that the
 * data file stubs/crm/enrichment-data.json lists under the service's name, in a plain form:
 * person {givenName, familyName, emails[], phones[], twitter, skype, organization, title, city,
 * state, country, postalCode, websites[], facebook, linkedin}; company {domain, name, overview,
 * approxEmployees, website, email, phone, address{addressLine1, addressLine2, postalCode,
 * locality, region, country}, twitter, facebook, linkedin}.
 */
package standin.crm;

import org.json.JSONArray;
import org.json.JSONObject;

import standin.Http;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class FullContactApi implements CrmStandIn.Api {

    private final String service;
    private final String host;
    private final List<JSONObject> people = new CopyOnWriteArrayList<>();
    private final List<JSONObject> companies = new CopyOnWriteArrayList<>();

    public FullContactApi() {
        this("fullcontact", "api.fullcontact.com");
    }

    protected FullContactApi(String service, String host) {
        this.service = service;
        this.host = host;
        held(service, "people", people);
        held(service, "companies", companies);
    }

    /** Adds the records the data file (stubs/crm/enrichment-data.json) lists for the service. */
    static void held(String service, String kind, List<JSONObject> into) {
        File f = new File(System.getProperty("standin.accounts", "stubs/crm"), "enrichment-data.json");
        try {
            if (!f.exists()) return;
            JSONObject data = new JSONObject(new String(Files.readAllBytes(f.toPath()), "UTF-8")).optJSONObject(service);
            JSONArray records = data == null ? null : data.optJSONArray(kind);
            for (int i = 0; records != null && i < records.length(); i++) into.add(records.getJSONObject(i));
        } catch (Exception e) {
            throw new IllegalStateException("bad " + f + ": " + e.getMessage(), e);
        }
    }

    public void addPerson(JSONObject person) {
        people.add(person);
    }

    public void addCompany(JSONObject company) {
        companies.add(company);
    }

    @Override
    public String[] hosts() {
        return new String[]{host};
    }

    @Override
    public Http.Response handle(Http.Request r, CrmStandIn s) throws Exception {
        if (!r.method.equals("GET")) return status(405, "Method not allowed.");
        String key = r.query.containsKey("apiKey") ? r.query.get("apiKey") : r.header("X-FullContact-APIKey");
        if (key == null || !key.equals(s.account(service + ".api_key"))) return status(403, "Api key is invalid.");
        if (r.path.equals("/v2/person.json")) return person(r);
        if (r.path.equals("/v2/company/lookup.json")) return company(r);
        return status(404, "Not found.");
    }

    private Http.Response person(Http.Request r) throws Exception {
        String email = r.query.get("email"), phone = r.query.get("phone"), twitter = r.query.get("twitter");
        if (empty(email) && empty(phone) && empty(twitter)) return status(400, "Missing query parameter: email, phone or twitter.");
        for (JSONObject p : people) {
            boolean match = !empty(email) && contains(p.optJSONArray("emails"), email, false)
                    || !empty(phone) && !digits(phone).isEmpty() && contains(p.optJSONArray("phones"), phone, true)
                    || !empty(twitter) && twitter.replaceFirst("^@", "").equalsIgnoreCase(p.optString("twitter"));
            if (match) return Http.json(200, personShape(p));
        }
        return notFound();
    }

    private Http.Response company(Http.Request r) throws Exception {
        String domain = r.query.get("domain");
        if (empty(domain)) return status(400, "Missing query parameter: domain.");
        for (JSONObject c : companies) {
            if (domain.trim().equalsIgnoreCase(c.optString("domain"))) return Http.json(200, companyShape(c));
        }
        return notFound();
    }

    private static JSONObject personShape(JSONObject p) throws Exception {
        JSONObject contactInfo = new JSONObject()
                .put("givenName", p.optString("givenName"))
                .put("familyName", p.optString("familyName"))
                .put("fullName", (p.optString("givenName") + " " + p.optString("familyName")).trim());
        JSONArray websites = new JSONArray();
        JSONArray held = p.optJSONArray("websites");
        for (int i = 0; held != null && i < held.length(); i++) websites.put(new JSONObject().put("url", held.getString(i)));
        contactInfo.put("websites", websites);
        if (!empty(p.optString("skype"))) {
            contactInfo.put("chats", new JSONArray().put(new JSONObject().put("client", "skype").put("handle", p.optString("skype"))));
        }
        JSONObject answer = new JSONObject()
                .put("status", 200)
                .put("requestId", UUID.randomUUID().toString())
                .put("likelihood", 0.95)
                .put("contactInfo", contactInfo);
        if (!empty(p.optString("organization"))) {
            answer.put("organizations", new JSONArray().put(new JSONObject().put("name", p.optString("organization"))
                    .put("title", p.optString("title")).put("current", true).put("isPrimary", true)));
        }
        JSONObject location = new JSONObject();
        for (String part : new String[]{"city", "state", "country", "postalCode"}) {
            if (!empty(p.optString(part))) location.put(part, new JSONObject().put("name", p.optString(part)));
        }
        if (location.length() > 0) {
            location.put("normalizedLocation", String.join(", ", p.optString("city"), p.optString("state"), p.optString("country")));
            answer.put("demographics", new JSONObject().put("locationDeduced", location));
        }
        answer.put("socialProfiles", socialProfiles(p));
        return answer;
    }

    private static JSONObject companyShape(JSONObject c) throws Exception {
        JSONObject contactInfo = new JSONObject();
        if (!empty(c.optString("email"))) {
            contactInfo.put("emailAddresses", new JSONArray().put(new JSONObject().put("value", c.optString("email")).put("label", "other")));
        }
        if (!empty(c.optString("phone"))) {
            contactInfo.put("phoneNumbers", new JSONArray().put(new JSONObject().put("number", c.optString("phone")).put("label", "other")));
        }
        JSONObject a = c.optJSONObject("address");
        if (a != null) {
            JSONObject address = new JSONObject()
                    .put("addressLine1", a.optString("addressLine1"))
                    .put("addressLine2", a.optString("addressLine2"))
                    .put("postalCode", a.optString("postalCode"))
                    .put("locality", a.optString("locality"))
                    .put("region", new JSONObject().put("name", a.optString("region")))
                    .put("country", new JSONObject().put("name", a.optString("country")));
            contactInfo.put("addresses", new JSONArray().put(address));
        }
        JSONObject organization = new JSONObject()
                .put("name", c.optString("name"))
                .put("overview", c.optString("overview"))
                .put("approxEmployees", c.optInt("approxEmployees", 0))
                .put("contactInfo", contactInfo);
        return new JSONObject()
                .put("status", 200)
                .put("requestId", UUID.randomUUID().toString())
                .put("website", c.optString("website"))
                .put("organization", organization)
                .put("socialProfiles", socialProfiles(c));
    }

    /** The held usernames as FullContact's social profiles. */
    private static JSONArray socialProfiles(JSONObject held) throws Exception {
        String[][] networks = {{"twitter", "Twitter", "https://twitter.com/"},
                {"facebook", "Facebook", "https://www.facebook.com/"}, {"linkedin", "LinkedIn", "https://www.linkedin.com/in/"}};
        JSONArray profiles = new JSONArray();
        for (String[] n : networks) {
            String user = held.optString(n[0]);
            if (empty(user)) continue;
            profiles.put(new JSONObject().put("type", n[0]).put("typeId", n[0]).put("typeName", n[1])
                    .put("url", n[2] + user).put("username", user));
        }
        return profiles;
    }

    private static boolean contains(JSONArray values, String wanted, boolean byDigits) {
        for (int i = 0; values != null && i < values.length(); i++) {
            String v = values.optString(i);
            if (byDigits ? digits(v).equals(digits(wanted)) : v.trim().equalsIgnoreCase(wanted.trim())) return true;
        }
        return false;
    }

    private static String digits(String s) {
        return s.replaceAll("\\D", "");
    }

    private static boolean empty(String s) {
        return s == null || s.trim().isEmpty();
    }

    private static Http.Response notFound() throws Exception {
        return status(404, "Searched within the past 24 hours. No results found for this Id.");
    }

    private static Http.Response status(int code, String message) throws Exception {
        return Http.json(code, new JSONObject().put("status", code).put("message", message)
                .put("requestId", UUID.randomUUID().toString()));
    }
}
