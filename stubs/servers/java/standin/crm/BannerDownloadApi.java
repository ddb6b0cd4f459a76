/*
 * Stand-in for the maker's banner file server: the main screen downloads each banner image from
 * the "download" address of its banner settings plus the file name. It answers GET
 * http(s)://banners.standin.test/<path> with the file test code put under that path (put), else
 * with <path> of the folder stubs/crm/banners (system property standin.banners), else 404.
 */
package standin.crm;

import standin.Http;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BannerDownloadApi implements CrmStandIn.Api {

    private final Map<String, byte[]> files = new ConcurrentHashMap<>();

    /** Serves data under the path, e.g. "/main/banner1.png". */
    public void put(String path, byte[] data) {
        files.put(path.startsWith("/") ? path : "/" + path, data);
    }

    @Override
    public String[] hosts() {
        return new String[]{"banners.standin.test"};
    }

    @Override
    public Http.Response handle(Http.Request r, CrmStandIn s) throws Exception {
        if (!r.method.equals("GET")) return Http.text(405, "Method not allowed");
        String path = Http.decode(r.path);
        byte[] data = files.get(path);
        if (data == null && !path.contains("..")) {
            File f = new File(System.getProperty("standin.banners", "stubs/crm/banners"), path);
            if (f.isFile()) data = Files.readAllBytes(f.toPath());
        }
        if (data == null) return Http.text(404, "Not found: " + path);
        String type = path.endsWith(".png") ? "image/png" : path.matches("(?i).*\\.jpe?g") ? "image/jpeg" : "application/octet-stream";
        return Http.bytes(200, data, type);
    }
}
