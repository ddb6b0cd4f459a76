/*
 * Stand-in for the maker's recognition and account server: the raw TCP protocol that
 * SocketClientTask speaks, on loopback (address from the system property standin.ip, default
 * 127.0.0.1; port from standin.socket.port, default 7070). Each message is one writeUTF text: a
 * 3-character code, then a payload hidden by the protocol's own encoding (es/ds below, a copy of
 * Utils.es/ds with the same key).
 *
 * - "012" (S_HI, recognition): 012+enc("<rnd> <serverId>") is answered by the client with
 *   020+enc("<serverId><rnd*3> <language>"); then the account is checked and 020 starts the
 *   upload: 030<size> and the raw image bytes. The server sends 033, 040<n> while tesseract reads
 *   the image (CardOcr), then 071+enc(text) with the card as "Tag: value" lines, and waits for
 *   075Ok; a confirmed recognition counts as used.
 * - "brq" (every other request): brq+enc("<rnd> <serverId>"), the client's bwr+enc("<rnd*3>
 *   <serverId>"), the server's bwr; then <code>+enc(k=v lines), answered <code>+enc(k=v lines):
 *   "122" (used, total, key, billing), "anu" (registers the account: billing, used, total, email),
 *   "pup" (a purchase: adds the bought credits), "usc" (promo=T|F<promo>, a Twitter or Facebook
 *   share of a sharing offer: adds the offer's credits once per account, promo and network; the
 *   answer as pup's). "tec" ends after the handshake.
 * - Refusals are 000<sub>: 012 no credits, 019 unknown account, 014 no e-mail, 020 unknown key,
 *   022 bad image, 016 purchase reported twice, 021 bad parameters, 031 unknown promo, 032 offer
 *   already used, 005 unknown request; a wrong handshake gets wwr.
 *
 * Accounts are kept by e-mail in memory. A new account has used=0 and total=0, i.e. no credits;
 * only test code (setCredits), a reported purchase or a sharing offer gives credits. The offers
 * are the one the app's settings announce (pref_nw_offer_c, the promo code, and pref_nw_offer_cnt,
 * the credits, in src/main/assets/remote_settings.json; none while the code is empty or the count
 * 0) and those test code adds (addOffer).
 *
 * Start: mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=standin.socket.SocketStandIn
 */
package standin.socket;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public final class SocketStandIn {

    /** The key of the protocol's encoding (SocketClientTask's). */
    public static final String KEY = "gdCXVNCf0Z1o0LaXQhMTRPjfsT54JN9G0jF9C4YtCs0b3Q";
    /** The id this server gives itself in the handshakes. */
    public static final String SERVER_ID = "bcr-standin";
    private static final String CR = "\n";
    private static final int MAX_IMAGE = 30 * 1024 * 1024;
    private static final SecureRandom RANDOM = new SecureRandom();

    /** One user of the maker's service. */
    public static final class Account {
        public final String email;
        public String name = "";
        public int used;
        public int total;
        /** Order ids of the purchases reported. */
        public final Set<String> orders = new HashSet<>();
        /** The offer uses credited (network letter and promo code). */
        public final Set<String> offersUsed = new HashSet<>();

        Account(String email) {
            this.email = email;
        }
    }

    private static SocketStandIn instance;

    private final Map<String, Account> accounts = new ConcurrentHashMap<>();
    /** Sharing offers: promo code to credits. */
    private final Map<String, Integer> offers = new ConcurrentHashMap<>();
    private final String ip;
    private final int port;
    private volatile String lastResult = "";

    private SocketStandIn(String ip, int port) throws IOException {
        this.ip = ip;
        this.port = port;
        try {
            JSONObject settings = new JSONObject(new String(Files.readAllBytes(
                    Paths.get("src/main/assets/remote_settings.json")), StandardCharsets.UTF_8));
            String promo = settings.optString("pref_nw_offer_c");
            int credits = settings.optInt("pref_nw_offer_cnt");
            if (!promo.isEmpty() && credits > 0) addOffer(promo, credits);
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    /** The running stand-in; the first call starts it. */
    public static synchronized SocketStandIn get() throws IOException {
        if (instance == null) {
            SocketStandIn s = new SocketStandIn(System.getProperty("standin.ip", "127.0.0.1"),
                    Integer.parseInt(System.getProperty("standin.socket.port", "7070")));
            s.listen();
            instance = s;
        }
        return instance;
    }

    /** "address:port", as the app's server setting loc_ip0 holds it. */
    public String address() {
        return ip + ":" + port;
    }

    // ---- accounts, for test code

    /** Sets the account's credits (total), making the account if it has none. */
    public Account setCredits(String email, int total) {
        Account a = accounts.computeIfAbsent(key(email), k -> new Account(email));
        synchronized (a) {
            a.total = total;
        }
        return a;
    }

    /** Sets how many credits the account has used, making the account if it has none. */
    public Account setUsed(String email, int used) {
        Account a = accounts.computeIfAbsent(key(email), k -> new Account(email));
        synchronized (a) {
            a.used = used;
        }
        return a;
    }

    /** Announces a sharing offer: each network's use of promo gives an account these credits once. */
    public void addOffer(String promo, int credits) {
        offers.put(promo, credits);
    }

    /** The account of this e-mail, or null. */
    public Account account(String email) {
        return accounts.get(key(email));
    }

    /** Forgets every account. */
    public void reset() {
        accounts.clear();
        lastResult = "";
    }

    /** The text of the last recognition answered ("" before any). */
    public String lastResult() {
        return lastResult;
    }

    private static String key(String email) {
        return email == null ? "" : email.trim().toLowerCase(Locale.ROOT);
    }

    // ---- the server

    private void listen() throws IOException {
        ServerSocket server = new ServerSocket(port, 50, InetAddress.getByName(ip));
        Thread accept = new Thread(() -> {
            while (true) {
                try {
                    Socket s = server.accept();
                    Thread t = new Thread(() -> serve(s), "socket-standin");
                    t.setDaemon(true);
                    t.start();
                } catch (IOException e) {
                    return;
                }
            }
        }, "socket-standin-accept");
        accept.setDaemon(true);
        accept.start();
    }

    private void serve(Socket socket) {
        try (Socket s = socket) {
            s.setSoTimeout(120_000);
            DataInputStream in = new DataInputStream(s.getInputStream());
            DataOutputStream out = new DataOutputStream(s.getOutputStream());
            String first = in.readUTF().trim();
            String code = first.length() >= 3 ? first.substring(0, 3) : first;
            if (code.equals("012")) recognition(first.substring(3), in, out);
            else if (code.equals("brq")) request(first.substring(3), in, out);
            else out.writeUTF("wwr");
        } catch (IOException e) {
            // the client went away
        }
    }

    /** S_HI: handshake, account check, upload, recognition, result, confirmation. */
    private void recognition(String hi, DataInputStream in, DataOutputStream out) throws IOException {
        Map<String, String> user = params(ds(hi, KEY));
        if (user.isEmpty()) {
            out.writeUTF("wwr");
            return;
        }
        long rnd = 1_000_000L + (long) (RANDOM.nextDouble() * 1_000_000_000_000L);
        out.writeUTF("012" + es(rnd + " " + SERVER_ID, KEY));
        String answer = in.readUTF().trim();
        String expected = SERVER_ID + (rnd * 3) + " ";
        String reply = answer.startsWith("020") ? ds(answer.substring(3), KEY) : "";
        if (!reply.startsWith(expected)) {
            out.writeUTF("wwr");
            return;
        }

        String email = user.getOrDefault("email", "");
        String userKey = user.getOrDefault("user_key", "");
        if (email.isEmpty()) {
            out.writeUTF("000014");
            return;
        }
        if (!userKey.equals("universal_key")) {
            out.writeUTF("000020");
            return;
        }
        Account account = account(email);
        if (account == null) {
            out.writeUTF("000019");
            return;
        }
        synchronized (account) {
            if (account.used >= account.total) {
                out.writeUTF("000012");
                return;
            }
        }
        out.writeUTF("020");

        String file = in.readUTF().trim();
        long size;
        try {
            size = file.startsWith("030") ? Long.parseLong(file.substring(3).trim()) : -1;
        } catch (NumberFormatException e) {
            size = -1;
        }
        if (size <= 0 || size > MAX_IMAGE) {
            out.writeUTF("000022");
            return;
        }
        byte[] image = new byte[(int) size];
        in.readFully(image);
        out.writeUTF("033");

        CardOcr.Card[] card = {null};
        Thread ocr = new Thread(() -> {
            try {
                card[0] = CardOcr.read(image);
            } catch (IOException e) {
                card[0] = null;
            }
        }, "socket-standin-ocr");
        ocr.setDaemon(true);
        ocr.start();
        int percent = 0;
        try {
            while (true) {
                ocr.join(300);
                if (!ocr.isAlive()) break;
                if (percent < 90) percent += 5;
                out.writeUTF("040" + percent);
            }
        } catch (InterruptedException e) {
            return;
        }
        if (card[0] == null || card[0].text.replaceAll("[^\\p{L}\\d]", "").length() < 3) {
            out.writeUTF("000022");
            return;
        }
        out.writeUTF("040100");
        String result = taggedText(card[0]);
        String enc = es(result, KEY);
        while (enc.length() > 65000) {
            result = result.substring(0, result.length() - 1000);
            enc = es(result, KEY);
        }
        lastResult = result;
        out.writeUTF("071" + enc);

        String confirm;
        try {
            confirm = in.readUTF().trim();
        } catch (EOFException e) {
            return;
        }
        if (confirm.startsWith("075")) {
            synchronized (account) {
                account.used++;
            }
        }
    }

    /** brq/bwr handshake, then one request. */
    private void request(String brq, DataInputStream in, DataOutputStream out) throws IOException {
        if (!ds(brq, KEY).equals("004")) {
            out.writeUTF("wwr");
            return;
        }
        long rnd = 1_000_000L + (long) (RANDOM.nextDouble() * 1_000_000_000_000L);
        out.writeUTF("brq" + es(rnd + " " + SERVER_ID, KEY));
        String answer = in.readUTF().trim();
        if (!answer.startsWith("bwr") || !ds(answer.substring(3), KEY).equals((rnd * 3) + " " + SERVER_ID)) {
            out.writeUTF("wwr");
            return;
        }
        out.writeUTF("bwr");

        String msg;
        try {
            msg = in.readUTF().trim();
        } catch (EOFException e) {
            return; // "tec": the handshake was the test
        }
        if (msg.length() < 3) return;
        String code = msg.substring(0, 3);
        Map<String, String> p = params(ds(msg.substring(3), KEY));
        String email = p.getOrDefault("email", "");
        String userKey = p.getOrDefault("key", "universal_key");
        switch (code) {
            case "anu": {
                if (email.isEmpty()) {
                    out.writeUTF("000014");
                    return;
                }
                Account a = accounts.computeIfAbsent(key(email), k -> new Account(email));
                synchronized (a) {
                    if (a.name.isEmpty()) a.name = p.getOrDefault("name", "");
                    out.writeUTF("anu" + es("billing=1" + CR + "used=" + a.used + CR + "total=" + a.total + CR
                            + "email=" + a.email + CR, KEY));
                }
                return;
            }
            case "122": {
                Account a = known(email, userKey, out);
                if (a == null) return;
                synchronized (a) {
                    out.writeUTF("122" + es("used=" + a.used + CR + "total=" + a.total + CR + "key=0" + CR
                            + "billing=1" + CR, KEY));
                }
                return;
            }
            case "pup": {
                Account a = known(email, userKey, out);
                if (a == null) return;
                int bought = leadingInt(p.getOrDefault("buy", ""));
                if (bought <= 0) bought = leadingInt(p.getOrDefault("sku", ""));
                if (bought <= 0) {
                    out.writeUTF("000021");
                    return;
                }
                String order = p.getOrDefault("order", "");
                synchronized (a) {
                    if (!order.isEmpty() && !a.orders.add(order)) {
                        out.writeUTF("000016");
                        return;
                    }
                    a.total += bought;
                    out.writeUTF(code + balance(a));
                }
                return;
            }
            case "gck":
            case "sck":
                out.writeUTF("000020"); // no corporate keys exist here
                return;
            case "usc": {
                Account a = known(email, userKey, out);
                if (a == null) return;
                String use = p.getOrDefault("promo", "");
                Integer credits = use.length() > 1 && "TF".indexOf(use.charAt(0)) >= 0 ? offers.get(use.substring(1)) : null;
                if (credits == null) {
                    out.writeUTF("000031");
                    return;
                }
                synchronized (a) {
                    if (!a.offersUsed.add(use)) {
                        out.writeUTF("000032");
                        return;
                    }
                    a.total += credits;
                    out.writeUTF(code + balance(a));
                }
                return;
            }
            default:
                out.writeUTF("000005");
        }
    }

    /** The account of a request, or null after writing the refusal. */
    private Account known(String email, String userKey, DataOutputStream out) throws IOException {
        if (email.isEmpty()) {
            out.writeUTF("000014");
            return null;
        }
        if (!userKey.isEmpty() && !userKey.equals("universal_key")) {
            out.writeUTF("000020");
            return null;
        }
        Account a = account(email);
        if (a == null) out.writeUTF("000019");
        return a;
    }

    /** The answer of a credit (pup, usc): the account's balance. */
    private static String balance(Account a) {
        return es("used=" + a.used + CR + "total=" + a.total + CR + "billing=1" + CR + "email=" + a.email + CR, KEY);
    }

    private static int leadingInt(String s) {
        int i = 0;
        while (i < s.length() && i < 9 && Character.isDigit(s.charAt(i))) i++;
        return i == 0 ? 0 : Integer.parseInt(s.substring(0, i));
    }

    /** "k=v" lines into a map (first "=" splits). */
    private static Map<String, String> params(String text) {
        Map<String, String> map = new LinkedHashMap<>();
        for (String line : text.split("\\r?\\n")) {
            int eq = line.indexOf('=');
            if (eq > 0) map.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
        }
        return map;
    }

    // ---- the answer's text

    /** The setData keys; a raw text line that begins with one of them and a colon would be read as that field. */
    private static final Set<String> TAGS = new HashSet<>(java.util.Arrays.asList(
            "name", "firstname", "first_name", "lastname", "last_name", "middlename", "middle_name", "extraname",
            "extra_name", "attach", "work", "home", "phone", "mobile", "fax", "company", "job", "jobposition",
            "job_position", "jobdepartment", "job_department", "address", "zipcode", "zip_code", "region", "country",
            "city", "streetaddress", "street_address", "email", "web", "note", "voicenote", "aboutcompany", "imgnote",
            "text", "skype", "facebook", "twitter", "linkedin", "facebook.com", "twitter.com", "linkedin.com"));

    /**
     * The card as the "Tag: value" lines that CardData.setDataFromText reads: Name, FirstName,
     * MiddleName, LastName, Company, JobPosition, JobDepartment, Phone (each number), Mobile, Fax,
     * Email, Web, Address, StreetAddress, City, Region, ZipCode, Country, only those read, then
     * "Text:" and the recognised lines. In the text, a line that starts with such a tag and a colon
     * ("Fax: ...") has that colon written as "꞉" (U+A789), so that it is not read as a second field.
     */
    public static String taggedText(CardOcr.Card c) {
        StringBuilder sb = new StringBuilder();
        tag(sb, "Name", c.name);
        tag(sb, "FirstName", c.firstName);
        tag(sb, "MiddleName", c.middleName);
        tag(sb, "LastName", c.lastName);
        tag(sb, "Company", c.company);
        tag(sb, "JobPosition", c.jobPosition);
        tag(sb, "JobDepartment", c.jobDepartment);
        for (String v : c.phones) tag(sb, "Phone", v);
        for (String v : c.mobiles) tag(sb, "Mobile", v);
        for (String v : c.faxes) tag(sb, "Fax", v);
        for (String v : c.emails) tag(sb, "Email", v);
        for (String v : c.webs) tag(sb, "Web", v);
        tag(sb, "Address", c.address);
        tag(sb, "StreetAddress", c.street);
        tag(sb, "City", c.city);
        tag(sb, "Region", c.region);
        tag(sb, "ZipCode", c.zip);
        tag(sb, "Country", c.country);
        sb.append("Text: ");
        boolean first = true;
        for (String line : c.text.split("\n")) {
            int colon = line.indexOf(':');
            if (colon > 0 && TAGS.contains(line.substring(0, colon).trim().toLowerCase(Locale.ROOT))) {
                line = line.substring(0, colon) + "\uA789" + line.substring(colon + 1);
            }
            if (!first) sb.append(CR);
            sb.append(line);
            first = false;
        }
        return sb.append(CR).toString();
    }

    private static void tag(StringBuilder sb, String tag, String value) {
        if (value == null || value.trim().isEmpty()) return;
        sb.append(tag).append(": ").append(value.replaceAll("\\s+", " ").trim()).append(CR);
    }

    // ---- the protocol's encoding: a copy of Utils.es/ds

    /** Hides plain under key: URL-safe base64 (no padding) of a 4-byte nonce and the text XORed with SHA-256(key, nonce, block). */
    public static String es(String plain, String key) {
        byte[] nonce = new byte[4];
        RANDOM.nextBytes(nonce);
        byte[] data = xorStream(plain.getBytes(StandardCharsets.UTF_8), key, nonce);
        byte[] out = new byte[4 + data.length];
        System.arraycopy(nonce, 0, out, 0, 4);
        System.arraycopy(data, 0, out, 4, data.length);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(out);
    }

    /** The text es hid; "" for anything that is not such a text. */
    public static String ds(String enc, String key) {
        try {
            byte[] in = Base64.getUrlDecoder().decode(enc.trim());
            if (in.length < 4) return "";
            byte[] nonce = new byte[4];
            System.arraycopy(in, 0, nonce, 0, 4);
            byte[] data = new byte[in.length - 4];
            System.arraycopy(in, 4, data, 0, data.length);
            return new String(xorStream(data, key, nonce), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return "";
        }
    }

    private static byte[] xorStream(byte[] data, String key, byte[] nonce) {
        try {
            byte[] out = new byte[data.length];
            MessageDigest sha = MessageDigest.getInstance("SHA-256");
            byte[] block = new byte[0];
            for (int i = 0; i < data.length; i++) {
                if (i % 32 == 0) {
                    sha.reset();
                    sha.update(key.getBytes(StandardCharsets.UTF_8));
                    sha.update(nonce);
                    sha.update(Integer.toString(i / 32).getBytes(StandardCharsets.UTF_8));
                    block = sha.digest();
                }
                out[i] = (byte) (data[i] ^ block[i % 32]);
            }
            return out;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static void main(String[] args) throws Exception {
        SocketStandIn s = get();
        System.out.println("Socket stand-in listening on " + s.address());
        Thread.currentThread().join();
    }
}
