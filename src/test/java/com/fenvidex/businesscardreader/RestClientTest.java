/*
 * Before each test a JDK HttpServer is started on a free loopback port, and it records every
 * request it receives; the tests then check what RestClient sends for a GET, a JSON POST, form
 * POST and PUT, and a multipart POST. Every request gets the same 201 reply with a small JSON
 * body, so the client's response code and body can be checked as well. Tests read received by
 * index in the order of their execute calls.
 */
package com.fenvidex.businesscardreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** RestClient's requests as a loopback server receives them. */
@RunWith(RobolectricTestRunner.class)
public class RestClientTest {

    private HttpServer server;
    /**
     * Set once the server's port is known, always ending in /api.
     */
    private String base;
    private final List<String[]> received = new ArrayList<>(); // method, query, content type, auth, body

    @Before
    public void startServer() throws Exception {
        // Port 0 asks the system for any free port, and a backlog of 0 takes the default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The body is read in full before replying and decoded as ISO-8859-1, so each byte
            // maps to one char and binary parts can still be searched with contains.
            byte[] body = exchange.getRequestBody().readAllBytes();
            received.add(new String[]{exchange.getRequestMethod(), exchange.getRequestURI().getRawQuery(),
                    exchange.getRequestHeaders().getFirst("Content-Type"), exchange.getRequestHeaders().getFirst("Authorization"),
                    new String(body, StandardCharsets.ISO_8859_1)});
            byte[] answer = "{\"ok\":true}".getBytes(StandardCharsets.UTF_8);
            // A 201 rather than 200 shows that getResponseCode reports the real status; the exact
            // length is sent so the client knows where the body ends.
            exchange.sendResponseHeaders(201, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/api";
    }

    @After
    public void stopServer() {
        // Delay 0 stops the server at once, without waiting for open exchanges.
        server.stop(0);
    }

    @Test
    public void getSendsItsParamsAndHeaders() throws Exception {
        RestClient client = new RestClient(base);
        client.addParam("q", "a b");
        client.addHeader("Authorization", "Bearer t1");
        client.execute(RestClient.GET_METHOD);
        assertEquals(201, client.getResponseCode());
        assertEquals("{\"ok\":true}", client.getResponse().trim());
        String[] r = received.get(0);
        assertEquals("GET", r[0]);
        // The space in "a b" arrives as a plus in the raw query: q=a+b.
        assertEquals("q=a+b", r[1]);
        assertEquals("Bearer t1", r[3]);
    }

    @Test
    public void postJsonSendsTheJsonBody() throws Exception {
        RestClient client = new RestClient(base);
        client.setJSON(new JSONObject().put("name", "Ann"));
        client.execute(RestClient.POST_JSON_METHOD);
        String[] r = received.get(0);
        assertEquals("POST", r[0]);
        assertTrue(r[2].startsWith("application/json"));
        assertEquals("Ann", new JSONObject(r[4]).getString("name"));
    }

    @Test
    public void postAndPutSendTheirParamsAsAForm() throws Exception {
        // Both methods run with the same params, so received then holds two entries, POST first
        // and PUT second.
        for (int method : new int[]{RestClient.POST_METHOD, RestClient.PUT_METHOD}) {
            RestClient client = new RestClient(base);
            client.addParam("a", "1");
            client.addParam("b", "x y");
            client.execute(method);
        }
        for (String[] r : received) {
            // If this check fails, the message shows the method and the content type.
            assertTrue(r[0] + " " + r[2], r[2].startsWith("application/x-www-form-urlencoded"));
            // Params keep their insertion order and spaces become plus signs: a=1&b=x+y.
            assertEquals("a=1&b=x+y", r[4]);
        }
        assertEquals("PUT", received.get(1)[0]);
    }

    @Test
    public void multipartPostSendsFieldsAndTheFile() throws Exception {
        File file = File.createTempFile("card", ".jpg");
        try (OutputStream out = new FileOutputStream(file)) {
            // ASCII content lets the file bytes be found as text in the recorded body.
            out.write("JPEGDATA".getBytes(StandardCharsets.US_ASCII));
        }
        RestClient client = new RestClient(base);
        client.addMultipleParam("title", "Card");
        client.addMultipartFilePart("file", file.getAbsolutePath());
        client.execute(RestClient.POST_MULTIPART_METHOD);
        String[] r = received.get(0);
        assertEquals("POST", r[0]);
        // The boundary is chosen by the client, so only the prefix is checked.
        assertTrue(r[2].startsWith("multipart/form-data; boundary="));
        // In a multipart body, a blank CRLF line separates each part's headers from its value.
        assertTrue(r[4].contains("name=\"title\"\r\n\r\nCard"));
        assertTrue(r[4].contains("filename=\"" + file.getName() + "\""));
        assertTrue(r[4].contains("JPEGDATA"));
    }
}
