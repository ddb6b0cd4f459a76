package com.fenvidex.businesscardreader;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

/**
 * One CRM account: its row of the log table joined with the row of its CRM in the crm table.
 * The selected account is kept in the pref "last_log_id", so that the next start selects it again.
 */
public class CrmLogInfo {

    private static final String LOG_TAG = "CrmLogInfo";
    static final String LAST_LOG_ID = "last_log_id";

    /** log._id */
    public int id;
    // log columns
    public int crm_id;
    public String crmName = "";
    public String key = "";
    public String url = "";
    public String login = "";
    public String psw = "";
    public String secret = "";
    public int is_lead;
    public int logged;
    public String tmp2 = "";
    public String custom_field = "";
    public String pred_custom_value = "";
    // crm columns
    public String type = "";
    public String provider = "";
    public String def_url = "";
    public String paw_url = "";
    public int show_login;
    public int custom_url;
    public int multi_save;
    public int lead;

    private static final String SELECT = "select l._id, l.crm_id, l.nameConn, l.key, l.url, l.login, l.psw, l.sec_key, l.is_lead, l.logged, "
            + "l.tmp2, l.custom_field, l.pred_custom_value, c.tp, c.provider, c.def_url, c.psw_url, c.show_login, c.custom_url, c.mlt, c.lead "
            + "from log l, crm c where c._id = l.crm_id ";

    /** The account whose log row has this _id. */
    public CrmLogInfo(int position) throws Exception {
        if (!load(SELECT + "and l._id = ?", new String[]{String.valueOf(position)})) {
            throw new Exception("no account " + position);
        }
        Crm.savePrefsByKey(BaseBusinessCardReaderApplication.getAppContext(), LAST_LOG_ID, id);
    }

    /**
     * The account selected last, else the first logged one; in single mode the build's CRM,
     * whose account is made when it has none.
     */
    public CrmLogInfo() throws Exception {
        int last = Crm.getIntPrefsByKey(BaseBusinessCardReaderApplication.getAppContext(), LAST_LOG_ID);
        if (last > 0 && load(SELECT + "and l._id = ?", new String[]{String.valueOf(last)})) return;
        if (load(SELECT + "and l.logged = 1 order by l._id", null)) return;
        if (!CrmData.isMultiMode()) {
            String type = BaseBusinessCardReaderApplication.getAppContext().getString(R.string.crm_type);
            String[] crm = DBManager.getSingleRow(null, "select _id, name from crm where tp = ?", new String[]{type}, 2);
            if (crm != null) {
                int newId = create(Integer.parseInt(crm[0]), crm[1]);
                if (load(SELECT + "and l._id = ?", new String[]{String.valueOf(newId)})) return;
            }
        }
        throw new Exception("no account");
    }

    /** Adds an account, not yet logged, for the CRM crm._id = crmId; returns its log._id. */
    public static int create(int crmId, String nameConn) {
        SQLiteDatabase db = DBManager.getInstance().openDatabase();
        try {
            ContentValues cv = new ContentValues();
            cv.put("crm_id", crmId);
            cv.put("nameConn", nameConn);
            return (int) db.insert("log", null, cv);
        } finally {
            DBManager.getInstance().closeDatabase();
        }
    }

    private boolean load(String sql, String[] args) {
        SQLiteDatabase db = DBManager.getInstance().openDatabase();
        try (Cursor c = db.rawQuery(sql, args)) {
            if (!c.moveToFirst()) return false;
            id = c.getInt(0);
            crm_id = c.getInt(1);
            crmName = str(c, 2);
            key = str(c, 3);
            url = str(c, 4);
            login = str(c, 5);
            psw = str(c, 6);
            secret = str(c, 7);
            is_lead = c.getInt(8);
            logged = c.getInt(9);
            tmp2 = str(c, 10);
            custom_field = str(c, 11);
            pred_custom_value = str(c, 12);
            type = str(c, 13);
            provider = str(c, 14);
            def_url = str(c, 15);
            paw_url = str(c, 16);
            show_login = c.getInt(17);
            custom_url = c.getInt(18);
            multi_save = c.getInt(19);
            lead = c.getInt(20);
            return true;
        } finally {
            DBManager.getInstance().closeDatabase();
        }
    }

    private static String str(Cursor c, int i) {
        String s = c.getString(i);
        return s == null ? "" : s;
    }

    /**
     * Writes the account back to its log row. A change of the credentials (keepLogged false)
     * decides again whether the account is logged in; other changes keep that state.
     */
    public void save(boolean keepLogged) {
        if (!keepLogged) {
            logged = CrmData.isLoggedCrm(this) ? 1 : 0;
        }
        ContentValues cv = new ContentValues();
        cv.put("key", key);
        cv.put("url", TextUtils.isEmpty(url) ? "" : url);
        cv.put("login", login);
        cv.put("psw", psw);
        cv.put("sec_key", secret);
        cv.put("is_lead", is_lead);
        cv.put("logged", logged);
        cv.put("tmp2", tmp2);
        cv.put("custom_field", custom_field);
        cv.put("pred_custom_value", pred_custom_value);
        SQLiteDatabase db = DBManager.getInstance().openDatabase();
        try {
            db.update("log", cv, "_id = ?", new String[]{String.valueOf(id)});
        } catch (Exception e) {
            Log.e(LOG_TAG, "save E " + e.getMessage());
        } finally {
            DBManager.getInstance().closeDatabase();
        }
    }
}
