/*
 * The CRM stand-in: one program serving, on loopback, the CRM web APIs that the app calls
 * (HTTPS on 443 and HTTP on 80). The JVM reaches the fixed CRM hosts through the hosts file
 * target/standin/hosts and trusts the stand-in's certificate (both made by
 * stubs/crm/make-cert.sh); CRMs whose URL the user sets point at a *.standin.test host. Each
 * CRM's API is a class of this package; it keeps what it receives in the store and answers
 * from it, and refuses credentials other than those of stubs/crm/accounts.properties. Its
 * "other services" block serves the other web services the app calls: ABBYY's OCR, the data
 * enrichment providers (FullContact, Daaata, TrueCaller) and the maker's banner downloads.
 *
 * Start: mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=standin.crm.CrmStandIn
 */
package standin.crm;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONObject;

import standin.Http;
import standin.Store;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class CrmStandIn {

    /** One CRM's API: the hosts it answers for and its requests. */
    public interface Api {
        String[] hosts();

        Http.Response handle(Http.Request request, CrmStandIn standIn) throws Exception;
    }

    private static CrmStandIn instance;

    public final Store store = new Store();
    private final Properties accounts = new Properties();
    private final Map<String, Api> byHost = new HashMap<>();
    private final Map<Class<?>, Api> byClass = new HashMap<>();

    private CrmStandIn() throws Exception {
        try (InputStream in = new FileInputStream(System.getProperty("standin.accounts", "stubs/crm/accounts.properties"))) {
            accounts.load(in);
        }
        for (Api api : new Api[]{
                // the CRMs
                new HubSpotApi(),
                new ZohoApi(),
                new PipedriveApi(),
                new InsightlyApi(),
                new CloseioApi(),
                new OnePageApi(),
                new SalesflareApi(),
                new SolveApi(),
                new PipelineDealsApi(),
                new ProsperWorksApi(),
                new ActApi(),
                new ActPremApi(),
                new SuiteCrmApi(),
                new VtigerApi(),
                new SalesforceApi(),
                new MsDynamicsApi(),
                new Bitrix24Api(),
                new AmoCrmApi(),
                new ZurmoApi(),
                new OroCrmApi(),
                new HighriseApi(),
                new BaseCrmApi(),
                new CapsuleApi(),
                new BpmOnlineApi(),
                new MegaplanApi(),
                new InfusionsoftApi(),
                new GoogleSheetsApi(),
                new WorkbooksApi(),
                new NimbleApi(),
                new ApptivoApi(),
                new SalesforceIQApi(),
                new FreshsalesApi(),
                // the other services
                new AbbyyCloudApi(),
                new GeocodeApi(),
                new FullContactApi(),
                new DaaataApi(),
                new TrueCallerApi(),
                new BannerDownloadApi(),
        }) {
            for (String host : api.hosts()) byHost.put(host, api);
            byClass.put(api.getClass(), api);
        }
    }

    /** The running stand-in; the first call starts it. */
    public static synchronized CrmStandIn get() throws Exception {
        if (instance == null) {
            CrmStandIn s = new CrmStandIn();
            s.listen();
            instance = s;
        }
        return instance;
    }

    /** A credential or setting of the stand-in's accounts (stubs/crm/accounts.properties). */
    public String account(String key) {
        return accounts.getProperty(key, "");
    }

    /** Changes a credential, as the CRM's owner would (tests expire tokens this way). */
    public void setAccount(String key, String value) {
        accounts.setProperty(key, value);
    }

    /** The API of one CRM, as the stand-in runs it. */
    @SuppressWarnings("unchecked")
    public <T extends Api> T api(Class<T> cls) {
        return (T) byClass.get(cls);
    }

    /** The records a CRM holds in one of its collections. */
    public List<JSONObject> records(String crm, String collection) {
        return store.all(crm, collection);
    }

    private void listen() throws Exception {
        String ip = System.getProperty("standin.ip", "127.0.0.1");
        KeyStore ks = KeyStore.getInstance("PKCS12");
        char[] pass = "changeit".toCharArray();
        try (InputStream in = new FileInputStream(System.getProperty("standin.keystore", "target/standin/standin.p12"))) {
            ks.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        HttpsServer https = HttpsServer.create(new InetSocketAddress(ip, 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        HttpServer http = HttpServer.create(new InetSocketAddress(ip, 80), 0);
        for (HttpServer server : new HttpServer[]{https, http}) {
            server.createContext("/", ex -> Http.serve(ex, this::dispatch));
            server.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "crm-standin");
                t.setDaemon(true);
                return t;
            }));
            server.start();
        }
    }

    private Http.Response dispatch(Http.Request request) throws Exception {
        Api api = byHost.get(request.host);
        if (api == null) return Http.json(404, new JSONObject().put("message", "unknown host " + request.host));
        return api.handle(request, this);
    }

    public static void main(String[] args) throws Exception {
        get();
        System.out.println("CRM stand-in listening on " + System.getProperty("standin.ip", "127.0.0.1") + ":443 and :80");
        Thread.currentThread().join();
    }
}
