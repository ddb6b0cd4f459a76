/*
 * Stand-in for the ABBYY Cloud OCR SDK's REST API (cloud.ocrsdk.com, API v1), as far as the
 * business-card recognition goes:
 * - POST /processBusinessCard?language=..&exportFormat=xml with the image as the body (raw, or a
 *   multipart file part), basic authentication with the application id and password of
 *   stubs/crm/accounts.properties; it answers <response><task id=".." status="Queued" ../></response>
 *   and recognises the image in the background with tesseract (standin.socket.CardOcr);
 * - GET /getTaskStatus?taskId=..: the task, status Queued, InProgress, Completed (with resultUrl)
 *   or ProcessingFailed (with error);
 * - GET on the resultUrl (https://cloud.ocrsdk.com/files/<task id>.xml, no authentication, as the
 *   real result links need none): the business-card XML in ABBYY's format, UTF-8 with a BOM.
 * Refusals as ABBYY answers them: 401 for other credentials, 450 for wrong parameters (no image,
 * an export format other than xml, an unknown task), each with <error><message>..</message></error>.
 */
package standin.crm;

import standin.Http;
import standin.socket.CardOcr;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AbbyyCloudApi implements CrmStandIn.Api {

    /** One processing task. */
    public static final class Task {
        public final String id = UUID.randomUUID().toString();
        public final String registrationTime = now();
        public final String description;
        public volatile String statusChangeTime = registrationTime;
        public volatile String status = "Queued";
        public volatile String error = "";
        public volatile String result = "";

        Task(String description) {
            this.description = description;
        }

        void set(String status) {
            this.status = status;
            this.statusChangeTime = now();
        }
    }

    private final Map<String, Task> tasks = new ConcurrentHashMap<>();

    @Override
    public String[] hosts() {
        return new String[]{"cloud.ocrsdk.com"};
    }

    /** A task by its id, or null. */
    public Task task(String id) {
        return tasks.get(id);
    }

    @Override
    public Http.Response handle(Http.Request r, CrmStandIn s) throws Exception {
        Matcher file = Pattern.compile("/files/([0-9a-f-]+)\\.xml").matcher(r.path);
        if (r.method.equals("GET") && file.matches()) {
            Task t = tasks.get(file.group(1));
            if (t == null || !t.status.equals("Completed")) return error(404, "The specified resource does not exist.");
            return Http.xml(200, "\uFEFF" + t.result);
        }
        if (!authorized(r, s)) {
            return error(401, "Unauthorized").header("WWW-Authenticate", "Basic realm=\"Cloud OCR SDK\"");
        }
        if (r.path.equals("/processBusinessCard")) {
            if (!r.method.equals("POST")) return error(405, "Use POST for processBusinessCard");
            return processBusinessCard(r);
        }
        if (r.path.equals("/getTaskStatus")) {
            Task t = tasks.get(r.query.getOrDefault("taskId", ""));
            if (t == null) return error(450, "Invalid task id");
            return Http.xml(200, response(t));
        }
        return error(404, "No such method " + r.path);
    }

    private boolean authorized(Http.Request r, CrmStandIn s) {
        String a = r.header("Authorization");
        if (a == null || !a.startsWith("Basic ")) return false;
        String pair;
        try {
            pair = new String(Base64.getDecoder().decode(a.substring(6).trim()), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return false;
        }
        String id = s.account("abbyy.application_id");
        return !id.isEmpty() && pair.equals(id + ":" + s.account("abbyy.password"));
    }

    private Http.Response processBusinessCard(Http.Request r) {
        String format = r.query.getOrDefault("exportFormat", "vCard");
        if (!format.equalsIgnoreCase("xml")) return error(450, "Incorrect export format has been specified: only xml is served");
        byte[] image = r.body;
        String ct = r.header("Content-Type");
        if (ct != null && ct.startsWith("multipart/")) {
            image = null;
            for (Http.Part part : r.parts()) {
                if (image == null || part.filename != null) image = part.data;
                if (part.filename != null) break;
            }
        }
        if (image == null || image.length == 0) return error(450, "Image file has not been specified");
        Task t = new Task(r.query.getOrDefault("description", ""));
        tasks.put(t.id, t);
        byte[] bytes = image;
        Thread worker = new Thread(() -> {
            t.set("InProgress");
            try {
                t.result = xml(CardOcr.read(bytes));
                t.set("Completed");
            } catch (Exception e) {
                t.error = "The format of the image file is not supported: " + e.getMessage();
                t.set("ProcessingFailed");
            }
        }, "abbyy-standin-task");
        worker.setDaemon(true);
        worker.start();
        return Http.xml(200, response(t));
    }

    private static String response(Task t) {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<response>\n  <task id=\"")
                .append(t.id).append("\" registrationTime=\"").append(t.registrationTime)
                .append("\" statusChangeTime=\"").append(t.statusChangeTime).append("\" status=\"").append(t.status)
                .append("\" filesCount=\"1\" credits=\"").append(t.status.equals("Completed") ? 1 : 0)
                .append("\" estimatedProcessingTime=\"5\"");
        if (!t.description.isEmpty()) sb.append(" description=\"").append(esc(t.description)).append('"');
        if (t.status.equals("Completed")) sb.append(" resultUrl=\"https://cloud.ocrsdk.com/files/").append(t.id).append(".xml\"");
        if (t.status.equals("ProcessingFailed")) sb.append(" error=\"").append(esc(t.error)).append('"');
        return sb.append(" />\n</response>\n").toString();
    }

    /**
     * The card in the business-card XML of ABBYY's processBusinessCard (exportFormat=xml):
     * <document><businessCard><field type="Phone|Mobile|Fax|Email|Web|Address|Name|Company|Job|Text">
     * <value>..</value>, with fieldComponent children for Name (FirstName, MiddleName, LastName),
     * Address (StreetAddress, City, ZipCode, Country) and Job (JobPosition, JobDepartment).
     */
    public static String xml(CardOcr.Card c) {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\" standalone=\"yes\"?>\n")
                .append("<document xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" ")
                .append("xsi:schemaLocation=\"http://ocrsdk.com/schema/recognizedBusinessCard-1.0.xsd http://ocrsdk.com/schema/recognizedBusinessCard-1.0.xsd\" ")
                .append("xmlns=\"http://ocrsdk.com/schema/recognizedBusinessCard-1.0.xsd\">\n")
                .append("  <businessCard imageRotation=\"noRotation\">\n");
        for (String v : c.phones) field(sb, "Phone", v);
        for (String v : c.mobiles) field(sb, "Mobile", v);
        for (String v : c.faxes) field(sb, "Fax", v);
        for (String v : c.emails) field(sb, "Email", v);
        for (String v : c.webs) field(sb, "Web", v);
        field(sb, "Address", c.address, "StreetAddress", c.street, "City", c.city, "ZipCode", c.zip, "Country", c.country);
        field(sb, "Name", c.name, "FirstName", c.firstName, "MiddleName", c.middleName, "LastName", c.lastName);
        field(sb, "Company", c.company);
        field(sb, "Job", c.job(), "JobPosition", c.jobPosition, "JobDepartment", c.jobDepartment);
        field(sb, "Text", c.text);
        return sb.append("  </businessCard>\n</document>\n").toString();
    }

    /** A field and its components (type, value pairs); nothing when the value is empty. */
    private static void field(StringBuilder sb, String type, String value, String... components) {
        if (value == null || value.isEmpty()) return;
        sb.append("    <field type=\"").append(type).append("\">\n      <value>").append(esc(value)).append("</value>\n");
        for (int i = 0; i + 1 < components.length; i += 2) {
            if (components[i + 1].isEmpty()) continue;
            sb.append("      <fieldComponent type=\"").append(components[i]).append("\">\n        <value>")
                    .append(esc(components[i + 1])).append("</value>\n      </fieldComponent>\n");
        }
        sb.append("    </field>\n");
    }

    private static Http.Response error(int status, String message) {
        return Http.xml(status, "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<error>\n  <message language=\"english\">"
                + esc(message) + "</message>\n</error>\n");
    }

    private static String esc(String s) {
        return s.replaceAll("[\\x00-\\x08\\x0B\\x0C\\x0E-\\x1F]", "").replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String now() {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date());
    }
}
