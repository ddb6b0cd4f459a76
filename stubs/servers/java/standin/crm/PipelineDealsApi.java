/*
 * Stand-in for PipelineDeals' API v3 (api.pipelinedeals.com/api/v3): people, created from
 * {"person":{...}} and listed with paging. It takes the account's API key (api_key) and refuses
 * others (401); validation errors come as [{"msg":...}] with 422, as PipelineDeals sends them.
 */
package standin.crm;

import org.json.JSONArray;
import org.json.JSONObject;

import standin.Http;

import java.util.List;

public class PipelineDealsApi implements CrmStandIn.Api {
    static final String CRM = "pipelinedeals";

    @Override
    public String[] hosts() {
        return new String[]{"api.pipelinedeals.com"};
    }

    @Override
    public Http.Response handle(Http.Request r, CrmStandIn s) throws Exception {
        if (!s.account("pipelinedeals.api_key").equals(r.query.get("api_key"))) {
            return Http.json(401, new JSONArray().put(new JSONObject().put("msg", "Invalid API key")));
        }
        if (r.method.equals("GET") && r.path.equals("/api/v3/people.json")) {
            List<JSONObject> people = s.records(CRM, "people");
            // The page parameter is ignored: entries always start at the first person and
            // pagination.page is always 1, whereas PipelineDeals returns the page that was asked
            // for.
            int perPage = Integer.parseInt(r.query.getOrDefault("per_page", "200"));
            JSONArray entries = new JSONArray();
            for (int i = 0; i < people.size() && i < perPage; i++) entries.put(people.get(i));
            return Http.json(200, new JSONObject().put("entries", entries).put("pagination",
                    new JSONObject().put("page", 1).put("per_page", perPage).put("total", people.size())
                            .put("pages", Math.max(1, (people.size() + perPage - 1) / perPage))));
        }
        if (r.method.equals("POST") && r.path.equals("/api/v3/people.json")) {
            JSONObject person = new JSONObject(r.text()).optJSONObject("person");
            if (person == null) return invalid("person is missing");
            if (person.optString("first_name").isEmpty() && person.optString("last_name").isEmpty()) {
                return invalid("Name can't be blank");
            }
            String email = person.optString("email");
            if (!email.isEmpty() && !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return invalid("Email is invalid");
            String type = person.optString("type", "Contact");
            if (!type.equals("Lead") && !type.equals("Contact")) return invalid("Type is not included in the list");
            person.put("type", type).put("full_name", (person.optString("first_name") + " " + person.optString("last_name")).trim());
            return Http.json(200, s.store.add(CRM, "people", person));
        }
        return Http.json(404, new JSONArray().put(new JSONObject().put("msg", "Not found: " + r.method + " " + r.path)));
    }

    private static Http.Response invalid(String msg) throws Exception {
        return Http.json(422, new JSONArray().put(new JSONObject().put("msg", msg)));
    }
}
