/*
 * Stand-in servers' HTTP plumbing: a request read whole (query, form, JSON, multipart, cookies)
 * and the answer to write. Used by the CRM stand-in and the other HTTP stand-ins.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class Http {

    /** One request as the stand-in received it. */
    public static final class Request {
        public final String method;
        public final String host;
        public final String path;
        public final String rawQuery;
        public final Map<String, String> query;
        public final Map<String, List<String>> headers;
        public final byte[] body;

        Request(HttpExchange ex) throws IOException {
            method = ex.getRequestMethod();
            String h = ex.getRequestHeaders().getFirst("Host");
            host = h == null ? "" : h.replaceFirst(":\\d+$", "").toLowerCase();
            path = ex.getRequestURI().getRawPath();
            rawQuery = ex.getRequestURI().getRawQuery();
            query = parseForm(rawQuery);
            headers = new LinkedHashMap<>();
            for (Map.Entry<String, List<String>> e : ex.getRequestHeaders().entrySet()) {
                headers.put(e.getKey().toLowerCase(), e.getValue());
            }
            body = ex.getRequestBody().readAllBytes();
        }

        public String header(String name) {
            List<String> v = headers.get(name.toLowerCase());
            return v == null || v.isEmpty() ? null : v.get(0);
        }

        public String text() {
            return new String(body, StandardCharsets.UTF_8);
        }

        /** The url-encoded form of the body. */
        public Map<String, String> form() {
            return parseForm(text());
        }

        /** A cookie of the Cookie header ("a=1;b=2"), or null. */
        public String cookie(String name) {
            String c = header("Cookie");
            if (c == null) return null;
            for (String part : c.split(";")) {
                String[] kv = part.trim().split("=", 2);
                if (kv.length == 2 && kv[0].equals(name)) return kv[1];
            }
            return null;
        }

        /** The bearer token of the Authorization header, or null. */
        public String bearer() {
            String a = header("Authorization");
            return a != null && a.startsWith("Bearer ") ? a.substring(7).trim() : null;
        }

        /** The parts of a multipart/form-data body: name, filename (or null) and bytes. */
        public List<Part> parts() {
            List<Part> parts = new ArrayList<>();
            String ct = header("Content-Type");
            if (ct == null || !ct.contains("boundary=")) return parts;
            String boundary = "--" + ct.substring(ct.indexOf("boundary=") + 9).trim();
            String all = new String(body, StandardCharsets.ISO_8859_1);
            for (String chunk : all.split(java.util.regex.Pattern.quote(boundary))) {
                int sep = chunk.indexOf("\r\n\r\n");
                if (sep < 0) continue;
                String head = chunk.substring(0, sep);
                String data = chunk.substring(sep + 4);
                if (data.endsWith("\r\n")) data = data.substring(0, data.length() - 2);
                java.util.regex.Matcher n = java.util.regex.Pattern.compile("name=\"([^\"]*)\"").matcher(head);
                java.util.regex.Matcher f = java.util.regex.Pattern.compile("filename=\"([^\"]*)\"").matcher(head);
                if (!n.find()) continue;
                parts.add(new Part(n.group(1), f.find() ? f.group(1) : null, data.getBytes(StandardCharsets.ISO_8859_1)));
            }
            return parts;
        }
    }

    public static final class Part {
        public final String name;
        public final String filename;
        public final byte[] data;

        Part(String name, String filename, byte[] data) {
            this.name = name;
            this.filename = filename;
            this.data = data;
        }

        public String text() {
            return new String(data, StandardCharsets.UTF_8);
        }
    }

    /** An answer: status, body and content type. */
    public static final class Response {
        public final int status;
        public final byte[] body;
        public final String contentType;
        public final Map<String, String> headers = new LinkedHashMap<>();

        public Response(int status, String body, String contentType) {
            this(body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8), status, contentType);
        }

        private Response(byte[] body, int status, String contentType) {
            this.status = status;
            this.body = body;
            this.contentType = contentType;
        }

        public Response header(String name, String value) {
            headers.put(name, value);
            return this;
        }
    }

    public static Response json(int status, Object json) {
        return new Response(status, String.valueOf(json), "application/json; charset=utf-8");
    }

    /** A binary answer, such as a file. */
    public static Response bytes(int status, byte[] body, String contentType) {
        return new Response(body, status, contentType);
    }

    public static Response text(int status, String text) {
        return new Response(status, text, "text/plain; charset=utf-8");
    }

    public static Response xml(int status, String xml) {
        return new Response(status, xml, "application/xml; charset=utf-8");
    }

    public static Map<String, String> parseForm(String s) {
        Map<String, String> map = new LinkedHashMap<>();
        if (s == null || s.isEmpty()) return map;
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            String[] kv = pair.split("=", 2);
            map.put(decode(kv[0]), kv.length > 1 ? decode(kv[1]) : "");
        }
        return map;
    }

    public static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    public interface Handler {
        Response handle(Request request) throws Exception;
    }

    /** Reads the exchange, lets the handler answer, writes the answer (500 with the error text on a failure). */
    public static void serve(HttpExchange ex, Handler handler) throws IOException {
        Response r;
        try {
            r = handler.handle(new Request(ex));
        } catch (Exception e) {
            ByteArrayOutputStream trace = new ByteArrayOutputStream();
            e.printStackTrace(new java.io.PrintStream(trace));
            r = text(500, trace.toString());
        }
        if (r.contentType != null) ex.getResponseHeaders().set("Content-Type", r.contentType);
        for (Map.Entry<String, String> h : r.headers.entrySet()) ex.getResponseHeaders().add(h.getKey(), h.getValue());
        boolean noBody = r.status == 204 || r.body.length == 0;
        ex.sendResponseHeaders(r.status, noBody ? -1 : r.body.length);
        if (!noBody) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(r.body);
            }
        }
        ex.close();
    }

    private Http() {
    }
}
