package com.fenvidex.dataenrichment;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.fenvidex.businesscardreader.Crm;
import com.fenvidex.businesscardreader.DBManager;
import com.fenvidex.businesscardreader.Log;
import com.fenvidex.businesscardreader.Utils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Enriches the cards kept in the local database. Each contact whose sycn_enrichment flag is 0 is
 * looked up, by its e-mails, phones, Twitter name and web domain, with every provider whose key
 * the maker's server settings give ("de_key_fullcontact", "de_key_daaata", "de_key_truecaller").
 * Each provider's result is kept in the enrichment table (type: 1 FullContact, 2 Daaata,
 * 3 TrueCaller) and fills the contact's empty fields; once every provider has answered, the
 * flag becomes 1.
 */
public class DataEnrichment {

    private static final String TAG = "DataEnrichment";
    static final String[] PROVIDERS = {
            DataProvider.PROVIDER_FULLCONTACT, DataProvider.PROVIDER_DAAATA, DataProvider.PROVIDER_TRUECALLER
    };
    /** The contacts whose lookups are under way (touched on the main thread only). */
    private static final Set<Long> running = new HashSet<>();

    /** Starts the lookups of the contacts not enriched yet; the results arrive on the main thread. */
    public static void start(Context context) {
        final Context app = context.getApplicationContext();
        final List<Integer> types = new ArrayList<>();
        final List<String> params = new ArrayList<>();
        for (int i = 0; i < PROVIDERS.length; i++) {
            String key = Crm.getPrefsByKey(app, "de_key_" + PROVIDERS[i]);
            if (TextUtils.isEmpty(key)) continue;
            try {
                params.add(DataProvider.PROVIDER_TRUECALLER.equals(PROVIDERS[i]) ? new JSONObject().put("auth", key).toString() : key);
                types.add(i + 1);
            } catch (Exception e) {
                Log.e(TAG, "start E " + e.getMessage());
            }
        }
        if (types.isEmpty()) return;

        for (final long contactId : pendingContacts()) {
            if (!running.add(contactId)) continue;
            String data = lookupData(contactId);
            final int[] left = {types.size()};
            for (int i = 0; i < types.size(); i++) {
                final int type = types.get(i);
                new DataProvider(app, PROVIDERS[type - 1], params.get(i)).run((int) contactId, data, new IDataEnrichmentResult() {
                    @Override
                    public void onResult(int id, String json) {
                        keep(contactId, type, json);
                        answered();
                    }

                    @Override
                    public void onDontFind(int id) {
                        answered();
                    }

                    @Override
                    public void onError(int id, String json) {
                        Log.e(TAG, "contact " + contactId + ": " + json);
                        answered();
                    }

                    private void answered() {
                        if (--left[0] > 0) return;
                        execSql("update contact set sycn_enrichment = 1 where _id = ?", contactId);
                        running.remove(contactId);
                    }
                });
            }
        }
    }

    private static List<Long> pendingContacts() {
        List<Long> ids = new ArrayList<>();
        SQLiteDatabase db = DBManager.getInstance().openDatabase();
        try (Cursor c = db.rawQuery("select _id from contact where sycn_enrichment = ?", new String[]{"0"})) {
            while (c.moveToNext()) ids.add(c.getLong(0));
        } finally {
            DBManager.getInstance().closeDatabase();
        }
        return ids;
    }

    /** DataProvider's input: the contact's e-mails, phones, Twitter names and web domains. */
    private static String lookupData(long contactId) {
        String id = String.valueOf(contactId);
        JSONObject data = new JSONObject();
        SQLiteDatabase db = DBManager.getInstance().openDatabase();
        try {
            data.put("email", column(db, "select email from email where contact_id = ?", id));
            data.put("phone", column(db, "select number from phone where contact_id = ?", id));
            data.put("twitter", column(db, "select user_name from social_network where contact_id = ? and type = 2", id));
            JSONArray domains = new JSONArray();
            JSONArray webs = column(db, "select url from web where contact_id = ?", id);
            for (int i = 0; i < webs.length(); i++) {
                String domain = Utils.corectWithClearHttp(webs.getString(i)).replaceFirst("/.*", "").replaceFirst("(?i)^www\\.", "");
                if (!TextUtils.isEmpty(domain)) domains.put(domain);
            }
            data.put("company", domains);
        } catch (Exception e) {
            Log.e(TAG, "lookupData E " + e.getMessage());
        } finally {
            DBManager.getInstance().closeDatabase();
        }
        return data.toString();
    }

    private static JSONArray column(SQLiteDatabase db, String sql, String arg) {
        JSONArray values = new JSONArray();
        try (Cursor c = db.rawQuery(sql, new String[]{arg})) {
            while (c.moveToNext()) {
                if (!TextUtils.isEmpty(c.getString(0))) values.put(c.getString(0));
            }
        }
        return values;
    }

    /** Keeps a provider's result and fills the contact's empty fields from it. */
    private static void keep(long id, int type, String json) {
        SQLiteDatabase db = DBManager.getInstance().openDatabase();
        try {
            ContentValues row = new ContentValues();
            row.put("contact_id", id);
            row.put("all_data", json);
            row.put("type", type);
            db.insert("enrichment", null, row);

            JSONObject r = new JSONObject(json);
            fill(db, id, "contact", "_id", "first_name", first(r, DataProvider.J_FIRSTNAME));
            fill(db, id, "contact", "_id", "last_name", first(r, DataProvider.J_LASTNAME));
            fill(db, id, "contact", "_id", "company", first(r, DataProvider.J_COMPANY));
            fill(db, id, "contact", "_id", "job_position", first(r, DataProvider.J_TITLE));

            String[][] address = {{"address", first(r, DataProvider.J_STREET)}, {"city", first(r, DataProvider.J_CITY)},
                    {"region", first(r, DataProvider.J_STATE)}, {"country", first(r, DataProvider.J_COUNTRY)},
                    {"zip_code", first(r, DataProvider.J_POSTALCODE)}};
            for (String[] part : address) {
                if (TextUtils.isEmpty(part[1])) continue;
                // a contact without an address gets one (the card's type 2)
                execSql(db, "insert into address (contact_id, type) select ?, 2 where not exists (select 1 from address where contact_id = ?)", id, id);
                fill(db, id, "address", "contact_id", part[0], part[1]);
            }

            addIfNone(db, id, "messenger", "user_name", 1, first(r, DataProvider.J_SKYPE));
            addIfNone(db, id, "social_network", "user_name", 1, first(r, DataProvider.J_FB));
            addIfNone(db, id, "social_network", "user_name", 2, first(r, DataProvider.J_TWITTER));
            addIfNone(db, id, "social_network", "user_name", 3, first(r, DataProvider.J_LINKED));
            addIfNone(db, id, "web", "url", 5, first(r, DataProvider.JA_WEB));
        } catch (Exception e) {
            Log.e(TAG, "keep E " + e.getMessage());
        } finally {
            DBManager.getInstance().closeDatabase();
        }
    }

    private static String first(JSONObject result, String key) {
        JSONArray values = result.optJSONArray(key);
        return values == null ? "" : values.optString(0);
    }

    /** Sets the column of the contact's row of table where it is empty. */
    private static void fill(SQLiteDatabase db, long id, String table, String idColumn, String column, String value) {
        if (TextUtils.isEmpty(value)) return;
        execSql(db, "update " + table + " set " + column + " = ? where " + idColumn + " = ? and ifnull(" + column + ", '') = ''", value, id);
    }

    /** Adds a row of the type to table unless the contact has one. */
    private static void addIfNone(SQLiteDatabase db, long id, String table, String column, int type, String value) {
        if (TextUtils.isEmpty(value)) return;
        execSql(db, "insert into " + table + " (contact_id, " + column + ", type) select ?, ?, ? where not exists (select 1 from "
                + table + " where contact_id = ? and type = ?)", id, value, type, id, type);
    }

    private static void execSql(String sql, Object... args) {
        SQLiteDatabase db = DBManager.getInstance().openDatabase();
        try {
            execSql(db, sql, args);
        } finally {
            DBManager.getInstance().closeDatabase();
        }
    }

    private static void execSql(SQLiteDatabase db, String sql, Object... args) {
        try {
            db.execSQL(sql, args);
        } catch (Exception e) {
            Log.e(TAG, "execSql E " + e.getMessage());
        }
    }
}
