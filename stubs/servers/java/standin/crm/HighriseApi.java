/*
 * Stand-in for Highrise's API (the account's URL, https://<account>.highrisehq.com; here
 * highrise.standin.test): me.xml, which shows the user and the user's API token to the user's
 * basic-auth name and password (or token), and people.xml, which creates a person from its XML
 * with the token as the basic-auth user. The person's company-name links it to the company of
 * that name, made when there is none. Refusals are Highrise's: 401 "HTTP Basic: Access denied."
 * and 422 with <errors>.
 */
package standin.crm;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import standin.Http;

import java.io.ByteArrayInputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

public class HighriseApi implements CrmStandIn.Api {
    static final String CRM = "highrise";

    @Override
    public String[] hosts() {
        return new String[]{"highrise.standin.test"};
    }

    @Override
    public Http.Response handle(Http.Request r, CrmStandIn s) throws Exception {
        String[] basic = basic(r);
        boolean byToken = basic != null && basic[0].equals(s.account("highrise.token"));
        boolean byPassword = basic != null && basic[0].equals(s.account("highrise.username")) && basic[1].equals(s.account("highrise.password"));
        if (!byToken && !byPassword) {
            return new Http.Response(401, "HTTP Basic: Access denied.\n", "text/plain; charset=utf-8")
                    .header("WWW-Authenticate", "Basic realm=\"Application\"");
        }
        if (r.method.equals("GET") && r.path.equals("/me.xml")) {
            return Http.xml(200, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<user>\n  <id type=\"integer\">1</id>\n"
                    + "  <email-address>" + s.account("highrise.username") + "</email-address>\n"
                    + "  <token>" + s.account("highrise.token") + "</token>\n</user>\n");
        }
        if (r.method.equals("POST") && r.path.equals("/people.xml")) {
            if (!byToken) return new Http.Response(401, "HTTP Basic: Access denied.\n", "text/plain; charset=utf-8");
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(r.body));
            Element root = doc.getDocumentElement();
            if (!root.getTagName().equals("person")) return errors("Unknown element " + root.getTagName());
            JSONObject person = (JSONObject) toJson(root);
            if (person.optString("first-name").trim().isEmpty()) return errors("First name can't be blank");
            String company = person.optString("company-name").trim();
            if (!company.isEmpty()) {
                JSONObject c = s.store.find(CRM, "companies", o -> o.optString("name").equalsIgnoreCase(company));
                if (c == null) c = s.store.add(CRM, "companies", new JSONObject().put("name", company));
                person.put("company-id", c.get("id"));
            }
            s.store.add(CRM, "people", person);
            return Http.xml(201, withIds(doc, person))
                    .header("Location", "https://" + r.host + "/people/" + person.get("id") + ".xml");
        }
        return Http.xml(404, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<errors>\n  <error>Not found</error>\n</errors>\n");
    }

    private static String[] basic(Http.Request r) {
        String a = r.header("Authorization");
        if (a == null || !a.startsWith("Basic ")) return null;
        String[] up = new String(Base64.getDecoder().decode(a.substring(6).trim()), StandardCharsets.UTF_8).split(":", 2);
        return up.length == 2 ? up : null;
    }

    /** An element as JSON: text for a leaf, an array for a list ("phone-numbers" of "phone-number"), else an object. */
    private static Object toJson(Element e) throws Exception {
        List<Element> kids = new ArrayList<>();
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) kids.add((Element) n);
        }
        if (kids.isEmpty()) return e.getTextContent();
        String item = kids.get(0).getTagName();
        if (e.getTagName().equals(item + "s") || e.getTagName().equals(item + "es")) {
            JSONArray list = new JSONArray();
            for (Element k : kids) list.put(toJson(k));
            return list;
        }
        JSONObject o = new JSONObject();
        for (Element k : kids) o.put(k.getTagName(), toJson(k));
        return o;
    }

    /** The person as Highrise shows it: the XML received, with its id and company id. */
    private static String withIds(Document doc, JSONObject person) throws Exception {
        Element root = doc.getDocumentElement();
        for (String k : new String[]{"id", "company-id"}) {
            if (!person.has(k)) continue;
            Element e = doc.createElement(k);
            e.setAttribute("type", "integer");
            e.setTextContent(String.valueOf(person.get(k)));
            root.insertBefore(e, root.getFirstChild());
        }
        StringWriter out = new StringWriter();
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(out));
        return out.toString();
    }

    private static Http.Response errors(String message) {
        return new Http.Response(422, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<errors>\n  <error>" + message + "</error>\n</errors>\n",
                "application/xml; charset=utf-8");
    }
}
