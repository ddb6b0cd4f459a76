/*
 * Stand-in for Google's Sheets API v4 (sheets.googleapis.com) and the tokeninfo endpoint of
 * Google's OAuth2 (oauth2.googleapis.com): spreadsheets with their sheets and rows, read
 * (GET spreadsheets/{id}), a sheet added (spreadsheets/{id}:batchUpdate, addSheet) and rows
 * appended (spreadsheets/{id}/values/{range}:append). It takes the bearer access tokens it issued
 * for a Google account and refuses others as Google does (401 UNAUTHENTICATED, or 403 for a
 * spreadsheet the account may not edit, 404 for an unknown one). Google sign-in is not rebuilt:
 * tests take tokens from here and sign the account in on the device's GoogleAuthUtil stand-in.
 */
package standin.crm;

import org.json.JSONArray;
import org.json.JSONObject;

import standin.Http;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GoogleSheetsApi implements CrmStandIn.Api {
    static final String CRM = "googlesheets";
    static final String SCOPE = "https://www.googleapis.com/auth/spreadsheets";

    /** Access tokens issued: token -> {account e-mail, expiry millis}. */
    private final Map<String, String[]> tokens = new ConcurrentHashMap<>();

    @Override
    public String[] hosts() {
        return new String[]{"sheets.googleapis.com", "oauth2.googleapis.com"};
    }

    /** An access token of the spreadsheets scope that Google issued for the account, valid for an hour. */
    public String issueToken(String account) {
        return token(account, System.currentTimeMillis() + 3600_000L);
    }

    /** A token that Google issued for the account and that has expired. */
    public String expiredToken(String account) {
        return token(account, System.currentTimeMillis() - 1000);
    }

    private String token(String account, long expires) {
        String token = "ya29." + UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, new String[]{account, String.valueOf(expires)});
        return token;
    }

    /** A new spreadsheet of the owner with one sheet "Sheet1"; its id. */
    public String createSpreadsheet(String owner, String title) throws Exception {
        String id = ("1" + UUID.randomUUID() + UUID.randomUUID()).replace("-", "").substring(0, 44);
        JSONObject sheet = new JSONObject().put("properties", sheetProperties(0, "Sheet1", 0, 1000, 26)).put("rows", new JSONArray());
        CrmStandIn.get().store.add(CRM, "spreadsheets", new JSONObject().put("id", id).put("owner", owner)
                .put("title", title).put("sheets", new JSONArray().put(sheet)));
        return id;
    }

    /** The rows of a sheet of the spreadsheet (each a JSONArray of strings), or null when there is no such sheet. */
    public JSONArray rows(String spreadsheetId, String sheetTitle) throws Exception {
        JSONObject sheet = sheet(CrmStandIn.get().store.byId(CRM, "spreadsheets", spreadsheetId), sheetTitle);
        return sheet == null ? null : sheet.getJSONArray("rows");
    }

    @Override
    public Http.Response handle(Http.Request r, CrmStandIn s) throws Exception {
        if (r.host.equals("oauth2.googleapis.com")) return tokenInfo(r);

        String bearer = r.bearer();
        String[] t = bearer == null ? null : tokens.get(bearer);
        if (t == null || Long.parseLong(t[1]) < System.currentTimeMillis()) {
            return error(401, "Request had invalid authentication credentials. Expected OAuth 2 access token, login cookie or "
                    + "other valid authentication credential. See https://developers.google.com/identity/sign-in/web/devconsole-project.",
                    "UNAUTHENTICATED");
        }
        Matcher m = Pattern.compile("/v4/spreadsheets/([A-Za-z0-9_-]+)(:batchUpdate|/values/([^/]+):append)?").matcher(r.path);
        if (!m.matches()) return error(404, "Requested entity was not found.", "NOT_FOUND");
        JSONObject book = s.store.byId(CRM, "spreadsheets", m.group(1));
        if (book == null) return error(404, "Requested entity was not found.", "NOT_FOUND");
        // Only the owner may use a spreadsheet here, while Sheets also lets accounts the file is
        // shared with read or edit it.
        if (!book.getString("owner").equalsIgnoreCase(t[0])) return error(403, "The caller does not have permission", "PERMISSION_DENIED");

        if (m.group(2) == null && r.method.equals("GET")) {
            JSONArray sheets = new JSONArray();
            JSONArray all = book.getJSONArray("sheets");
            for (int i = 0; i < all.length(); i++) sheets.put(new JSONObject().put("properties", all.getJSONObject(i).getJSONObject("properties")));
            return Http.json(200, new JSONObject().put("spreadsheetId", book.getString("id"))
                    .put("properties", new JSONObject().put("title", book.getString("title"))).put("sheets", sheets));
        }
        if (":batchUpdate".equals(m.group(2)) && r.method.equals("POST")) return batchUpdate(r, book);
        if (m.group(3) != null && r.method.equals("POST")) return append(r, book, Http.decode(m.group(3)));
        return error(404, "Requested entity was not found.", "NOT_FOUND");
    }

    private Http.Response tokenInfo(Http.Request r) throws Exception {
        String token = r.query.get("access_token");
        String[] t = token == null || !r.path.equals("/tokeninfo") ? null : tokens.get(token);
        if (t == null || Long.parseLong(t[1]) < System.currentTimeMillis()) {
            return Http.json(400, new JSONObject().put("error", "invalid_token").put("error_description", "Invalid Value"));
        }
        long left = (Long.parseLong(t[1]) - System.currentTimeMillis()) / 1000;
        return Http.json(200, new JSONObject().put("azp", "bcr-android.apps.googleusercontent.com")
                .put("aud", "bcr-android.apps.googleusercontent.com").put("scope", SCOPE)
                .put("exp", String.valueOf(Long.parseLong(t[1]) / 1000)).put("expires_in", String.valueOf(left))
                .put("email", t[0]).put("email_verified", "true").put("access_type", "online"));
    }

    private Http.Response batchUpdate(Http.Request r, JSONObject book) throws Exception {
        JSONArray requests = new JSONObject(r.text()).getJSONArray("requests");
        JSONArray replies = new JSONArray();
        JSONArray sheets = book.getJSONArray("sheets");
        for (int i = 0; i < requests.length(); i++) {
            JSONObject add = requests.getJSONObject(i).optJSONObject("addSheet");
            if (add == null) return error(400, "Invalid requests[" + i + "]: only addSheet is supported here", "INVALID_ARGUMENT");
            JSONObject p = add.getJSONObject("properties");
            String title = p.getString("title");
            if (sheet(book, title) != null) {
                // Sheets added by earlier requests of the batch stay when a later one is refused,
                // whereas Sheets applies a batchUpdate all or nothing.
                return error(400, "Invalid requests[" + i + "].addSheet: A sheet with the name \"" + title
                        + "\" already exists. Please enter another name.", "INVALID_ARGUMENT");
            }
            JSONObject grid = p.optJSONObject("gridProperties");
            // Unlike Sheets, the sheetId comes from the count of sheets rather than being chosen
            // at random, and the index values of the other sheets are not shifted when one is
            // inserted.
            JSONObject props = sheetProperties(sheets.length() * 1000 + 7, title, p.optInt("index", sheets.length()),
                    grid == null ? 1000 : grid.optInt("rowCount", 1000), grid == null ? 26 : grid.optInt("columnCount", 26));
            sheets.put(new JSONObject().put("properties", props).put("rows", new JSONArray()));
            replies.put(new JSONObject().put("addSheet", new JSONObject().put("properties", props)));
        }
        return Http.json(200, new JSONObject().put("spreadsheetId", book.getString("id")).put("replies", replies));
    }

    private Http.Response append(Http.Request r, JSONObject book, String range) throws Exception {
        Matcher m = Pattern.compile("([^!]+)!([A-Z]+)(\\d*)(:[A-Z]+\\d*)?").matcher(range);
        // The column and row of the range are ignored: rows always go after the sheet's last row,
        // starting at column A, while Sheets appends after the table it finds in the range.
        JSONObject sheet = m.matches() ? sheet(book, m.group(1)) : null;
        if (sheet == null) return error(400, "Unable to parse range: " + range, "INVALID_ARGUMENT");
        String input = r.query.get("valueInputOption");
        if (!"RAW".equals(input) && !"USER_ENTERED".equals(input)) {
            return error(400, "'valueInputOption' is required but not specified", "INVALID_ARGUMENT");
        }
        JSONArray values = new JSONObject(r.text()).getJSONArray("values");
        JSONArray rows = sheet.getJSONArray("rows");
        int before = rows.length();
        int width = 0;
        for (int i = 0; i < values.length(); i++) {
            JSONArray row = new JSONArray();
            JSONArray v = values.getJSONArray(i);
            // RAW and USER_ENTERED are treated alike and every value is kept as its string, so no
            // formula or number is parsed as Sheets does for USER_ENTERED.
            for (int j = 0; j < v.length(); j++) row.put(String.valueOf(v.get(j)));
            width = Math.max(width, row.length());
            rows.put(row);
        }
        String title = m.group(1);
        String updated = title + "!A" + (before + 1) + ":" + column(width) + rows.length();
        JSONObject answer = new JSONObject();
        if (before > 0) answer.put("tableRange", title + "!A1:" + column(width) + before);
        // The updates object lacks updatedColumns and updatedCells, which Sheets reports, and
        // fields is honoured only when it is exactly tableRange.
        if (!"tableRange".equals(r.query.get("fields"))) {
            answer.put("spreadsheetId", book.getString("id")).put("updates", new JSONObject().put("spreadsheetId", book.getString("id"))
                    .put("updatedRange", updated).put("updatedRows", values.length()));
        }
        return Http.json(200, answer);
    }

    private static JSONObject sheet(JSONObject book, String title) throws Exception {
        if (book == null) return null;
        JSONArray sheets = book.getJSONArray("sheets");
        for (int i = 0; i < sheets.length(); i++) {
            if (sheets.getJSONObject(i).getJSONObject("properties").getString("title").equalsIgnoreCase(title)) return sheets.getJSONObject(i);
        }
        return null;
    }

    private static JSONObject sheetProperties(int id, String title, int index, int rowCount, int columnCount) throws Exception {
        return new JSONObject().put("sheetId", id).put("title", title).put("index", index).put("sheetType", "GRID")
                .put("gridProperties", new JSONObject().put("rowCount", rowCount).put("columnCount", columnCount));
    }

    private static String column(int n) {
        String c = "";
        for (int i = Math.max(n, 1); i > 0; i = (i - 1) / 26) c = (char) ('A' + (i - 1) % 26) + c;
        return c;
    }

    private static Http.Response error(int code, String message, String status) throws Exception {
        return Http.json(code, new JSONObject().put("error", new JSONObject().put("code", code).put("message", message).put("status", status)));
    }
}
