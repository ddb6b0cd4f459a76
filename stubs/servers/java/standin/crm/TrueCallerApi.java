/*
 * Stand-in for TrueCaller's number search as the app calls it (www.truecaller.com, HTTPS):
 * GET /api/search?type=4&countryCode=<ISO 3166 code>&q=<national number> with the header
 * "Authorization: Bearer <token>". It reads the number in that country (libphonenumber) and
 * answers the people it holds with that number as
 * {"data":[{id, name, score, access, phones[{e164Format, nationalFormat, dialingCode, countryCode,
 * numberType, type}], addresses[{countryCode, type}]}], "provider"}, {"data":[]} when it holds
 * none. Refusals: 401 for a token other than truecaller.token of stubs/crm/accounts.properties,
 * 400 for a search without a number, a country or type 4.
 *
 * What it holds: people {name, phones[] (international form)} that test code adds (addPerson) or
 * that the "truecaller" part of stubs/crm/enrichment-data.json lists.
 */
package standin.crm;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import org.json.JSONArray;
import org.json.JSONObject;

import standin.Http;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class TrueCallerApi implements CrmStandIn.Api {

    private final List<JSONObject> people = new CopyOnWriteArrayList<>();
    private final PhoneNumberUtil phones = PhoneNumberUtil.getInstance();

    public TrueCallerApi() {
        FullContactApi.held("truecaller", "people", people);
    }

    public void addPerson(JSONObject person) {
        people.add(person);
    }

    @Override
    public String[] hosts() {
        return new String[]{"www.truecaller.com"};
    }

    @Override
    public Http.Response handle(Http.Request r, CrmStandIn s) throws Exception {
        if (!r.method.equals("GET") || !r.path.equals("/api/search")) return error(404, 40400, "Not found");
        if (!("Bearer " + s.account("truecaller.token")).equals(r.header("Authorization"))) return error(401, 40101, "Unauthorized");
        String country = r.query.get("countryCode"), q = r.query.get("q");
        if (!"4".equals(r.query.get("type")) || country == null || q == null || q.isEmpty()) return error(400, 40000, "Bad request");
        Phonenumber.PhoneNumber wanted;
        try {
            wanted = phones.parse(q, country.toUpperCase());
        } catch (Exception e) {
            return error(400, 40001, "Invalid number");
        }
        JSONArray data = new JSONArray();
        for (JSONObject p : people) {
            JSONArray held = p.optJSONArray("phones");
            for (int i = 0; held != null && i < held.length(); i++) {
                Phonenumber.PhoneNumber n;
                try {
                    n = phones.parse(held.getString(i), country.toUpperCase());
                } catch (Exception e) {
                    continue;
                }
                if (phones.isNumberMatch(n, wanted) != PhoneNumberUtil.MatchType.EXACT_MATCH) continue;
                String region = phones.getRegionCodeForNumber(n);
                JSONObject phone = new JSONObject()
                        .put("e164Format", phones.format(n, PhoneNumberUtil.PhoneNumberFormat.E164))
                        .put("nationalFormat", phones.format(n, PhoneNumberUtil.PhoneNumberFormat.NATIONAL))
                        .put("dialingCode", n.getCountryCode())
                        .put("countryCode", region)
                        .put("numberType", phones.getNumberType(n).name())
                        .put("type", "openPhone");
                data.put(new JSONObject()
                        .put("id", Integer.toHexString(p.optString("name").hashCode()))
                        .put("name", p.optString("name"))
                        .put("score", 0.9)
                        .put("access", "PUBLIC")
                        .put("phones", new JSONArray().put(phone))
                        .put("addresses", new JSONArray().put(new JSONObject().put("countryCode", region).put("type", "address"))));
                break;
            }
        }
        return Http.json(200, new JSONObject().put("data", data).put("provider", "standin"));
    }

    private static Http.Response error(int status, int code, String message) throws Exception {
        return Http.json(status, new JSONObject().put("status", code).put("message", message));
    }
}
