package com.fenvidex.businesscardreader;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

/**
 * Owns the app's database (DB, BCR_DB_003.db). Every openDatabase() is paired with a
 * closeDatabase(); the connection closes when the last user closes it.
 */
public class DBManager {

    private static final String LOG_TAG = "DBManager";
    private static DBManager instance;

    private final DB dbHelper;
    private int openCounter;
    private SQLiteDatabase database;

    private DBManager(Context context) {
        dbHelper = new DB(context.getApplicationContext());
    }

    public static synchronized void initializeInstance(Context context) {
        if (instance == null) {
            instance = new DBManager(context);
        }
    }

    public static synchronized DBManager getInstance() {
        if (instance == null) {
            throw new IllegalStateException("DBManager is not initialized, call initializeInstance(..) first");
        }
        return instance;
    }

    public synchronized SQLiteDatabase openDatabase() {
        openCounter++;
        if (openCounter == 1) {
            database = dbHelper.getWritableDatabase();
        }
        return database;
    }

    public synchronized void closeDatabase() {
        if (openCounter <= 0) return;
        openCounter--;
        if (openCounter == 0) {
            database.close();
        }
    }

    /**
     * The first row of the query, its first cols columns as strings, or null when there is no
     * row. With db null the database is opened and closed here.
     */
    public static String[] getSingleRow(SQLiteDatabase db, String sql, int cols) {
        return getSingleRow(db, sql, null, cols);
    }

    public static String[] getSingleRow(SQLiteDatabase db, String sql, String[] args, int cols) {
        boolean own = db == null;
        String[] result = null;
        try {
            if (own) db = getInstance().openDatabase();
            try (Cursor cur = db.rawQuery(sql, args)) {
                if (cur.moveToFirst()) {
                    result = new String[cols];
                    for (int i = 0; i < cols; i++) {
                        result[i] = cur.getString(i);
                    }
                }
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "getSingleRow E " + e.getMessage() + "; sql - " + sql);
        } finally {
            if (own) getInstance().closeDatabase();
        }
        return result;
    }

    /** The names of the logged accounts, or null when there is none. */
    public static String[] getLoggedArray(boolean full) {
        ArrayList<String> names = new ArrayList<>();
        try {
            SQLiteDatabase db = getInstance().openDatabase();
            try (Cursor cur = db.rawQuery("select nameConn from log where logged = 1 order by _id", null)) {
                while (cur.moveToNext()) {
                    names.add(cur.getString(0));
                }
            } finally {
                getInstance().closeDatabase();
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "getLoggedArray E " + e.getMessage());
        }
        return names.isEmpty() ? null : names.toArray(new String[0]);
    }

    /** The rows of a query as text, one line per row, for the debug log. */
    public static String testDB(String sql) {
        StringBuilder sb = new StringBuilder();
        try {
            SQLiteDatabase db = getInstance().openDatabase();
            try (Cursor cur = db.rawQuery(sql, null)) {
                while (cur.moveToNext()) {
                    for (int i = 0; i < cur.getColumnCount(); i++) {
                        sb.append(cur.getColumnName(i)).append('=').append(cur.getString(i)).append(i + 1 < cur.getColumnCount() ? "; " : "\n");
                    }
                }
            } finally {
                getInstance().closeDatabase();
            }
        } catch (Exception e) {
            sb.append("testDB E ").append(e.getMessage());
        }
        return sb.toString();
    }
}
