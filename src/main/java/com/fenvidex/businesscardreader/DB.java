/*
 * Builds and migrates the app's SQLite schema: contact rows with child tables keyed by contact_id,
 * a crm catalogue, a log of stored connections and a baner table. onCreate runs the same helpers
 * that onUpgrade applies step by step, where the switch on the old version falls through so every
 * later step also runs, in order. crm rows come from the string array resource crm_set_array, each
 * element spliced into an insert as a values list. fillLogedData then reads crm back and, from
 * shared preferences, writes a log row for each connection whose credentials qualify. Several
 * helpers do nothing unless CrmData.isMultiMode() returns true.
 */
package com.fenvidex.businesscardreader;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

public class DB extends SQLiteOpenHelper {
	private static final String LOG_TAG = "DB";
	/**
	 * Raising this makes Android call onUpgrade with the old value; the switch handles old
	 * versions 1 through 12, so a version 14 would need a case 13 for its steps.
	 */
	private static final int DATABASE_VERSION = 13;
	public static final String DATABASE_NAME = "BCR_DB_003.db";
	/**
	 * Kept for resource lookups and shared preferences in the helpers, which all run inside
	 * onCreate or onUpgrade.
	 */
	private Context context;

	public DB(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		this.context = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// All creation steps share one try, so an exception is only logged and every statement
		// after the failing one is skipped.
		try {
			Log.d(LOG_TAG, "--- onCreate database ---", 3);
			// Child tables point at contact only through contact_id; no REFERENCES clause is
			// declared, so SQLite does not check or cascade these links.
			db.execSQL("CREATE TABLE contact ("
					+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
					+ "date_time INTEGER NOT NULL,"

					+ "first_name TEXT,"
					+ "last_name TEXT,"
					+ "middle_name TEXT,"
					+ "extra_name TEXT,"
					+ "suffix_name TEXT,"
					+ "prefix_name TEXT,"

					+ "company TEXT,"
					+ "job_position TEXT,"
					+ "job_department TEXT,"
					+ "note TEXT,"
					+ "source TEXT,"

					+ "sycn_enrichment INTEGER,"
					+ "sycn_crm INTEGER"
					+ ");");

			db.execSQL("CREATE TABLE phone (" + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
					+ "contact_id INTEGER NOT NULL," + "number TEXT NOT NULL," + "type INTEGER);");

			// address, country, region and city have no declared type, so SQLite gives them no
			// affinity and stores values exactly as bound.
			db.execSQL("CREATE TABLE address (" + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
					+ "contact_id INTEGER NOT NULL," + "type INTEGER NOT NULL," + "address," + "country,"
					+ "region," + "city," + "zip_code \t    INTEGER );");
			db.execSQL("CREATE TABLE email (" + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
					+ "contact_id INTEGER NOT NULL," + "email TEXT NOT NULL," + "type INTEGER);");

			db.execSQL("CREATE TABLE web (" + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
					+ "contact_id INTEGER NOT NULL," + "url TEXT NOT NULL," + "type INTEGER);");

			db.execSQL("CREATE TABLE messenger (" + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
					+ "contact_id INTEGER NOT NULL," + "user_name TEXT NOT NULL," + "type INTEGER);");

			db.execSQL("CREATE TABLE social_network (" + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
					+ "contact_id INTEGER NOT NULL," + "user_name TEXT NOT NULL," + "type INTEGER);");

			db.execSQL("CREATE TABLE enrichment (" + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
					+ "contact_id INTEGER NOT NULL," + "all_data TEXT NOT NULL," + "type INTEGER);");
			db.execSQL("CREATE TABLE location (" + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
					   + "contact_id INTEGER NOT NULL,"
					   +"date_time  INTEGER NOT NULL,"
					   + "provider  \tINTEGER,"
					   + "latitude  \tREAL,"
					   + "longitude \tREAL,"
					   + "altitude  \tREAL,"
					   + "accuracy  \tREAL"
					   + " );");
			
			// Order matters: crTableV3 creates and fills crm, and updTableV5 edits rows 1 and 16
			// of it, so it must come after.
			crTableUrls(db);
			crTableV3(db);
			updTableV5(db);

			addBanerTable(db);

		} catch (Exception e) {
			Log.e(LOG_TAG, "onCreate; E: " + e.getMessage());
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.d(LOG_TAG, String.format("--- onUpgrade database %d to %d ---", oldVersion, newVersion),
				5);
		// each step falls through to the next one
		switch (oldVersion) {
		case 1:
			crTableUrls(db);
		case 2:
			crTableV3(db);
		case 3:
			corectProvider(db);
			addGooglesheet(db);
		case 4:
		case 5:
			updTableV5(db);
		case 6:
			addNewCrmIntoPro(db, 26);
		case 7:
			addBanerTable(db);
		// Worked example from version 8: row 26 is updated, then array entries 27, 28, 29 and 30
		// are inserted, the two log columns added, then 31 and 32.
		case 8:
			db.execSQL("update crm set mlt=1,lead=0 where _id = 26;");
			addNewCrmIntoPro(db, 27);
		case 9:
			addNewCrmIntoPro(db, 28);
			addNewCrmIntoPro(db, 29);
		case 10:
			addNewCrmIntoPro(db, 30);
		case 11:
			// These columns are added only on upgrade, and only to a log table from version 3 on:
			// below that, crTableV3 above has just built log with them.
			if (oldVersion > 2) {
				db.execSQL("ALTER TABLE log ADD COLUMN custom_field Text default '';");
				db.execSQL("ALTER TABLE log ADD COLUMN pred_custom_value Text default '';");
			}
		case 12:
			addNewCrmIntoPro(db, 31);	
			addNewCrmIntoPro(db, 32);	
		}
	}

	// provider = bcr2crm
	public void corectProvider(SQLiteDatabase db) {		
		Log.d(LOG_TAG, "corectProvider;", 5);
		try {
			// Sets provider to bcr2crm, the crm column default, on rows matched by their tp value;
			// a failure is logged and the upgrade continues.
			db.execSQL("update crm set provider = 'bcr2crm' where tp='msdynamicscrm';");		
		} catch (Exception e) {	
			Log.e(LOG_TAG, "corectProvider;E " + e.getMessage());					
		}
		
	}// corectProvider
	
    public void crTableUrls(SQLiteDatabase db) {
    	// IF NOT EXISTS lets this run from both onCreate and upgrade case 1 without error.
    	db.execSQL("CREATE TABLE IF NOT EXISTS urls ("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "contact_id INTEGER NOT NULL,"
				+ "img  \tTEXT,"
				+ "audio\tTEXT,"
				+ "s3_img \tTEXT,"
				+ "s3_audio TEXT"    			
				+ ");");
}//crTableUrls    

	public void crTableV3(SQLiteDatabase db) {
		Log.d(LOG_TAG, "--- crTableV3 ---", 3);
		//crm table
		db.execSQL("drop TABLE if exists crm;");
		db.execSQL("CREATE TABLE crm ("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "name  TEXT not null default '',"
				+ "def_url  TEXT not null default '',"
				+ "tp TEXT not null default '',"
				+ "provider TEXT not null default 'bcr2crm',"
				+ "psw_url TEXT not null default '',"
				+ "show_login integer not null default 1,"
				+ "custom_url integer not null default 1,"
				+ "mlt integer not null default 1,"
				+ "lead integer not null default 1," 
				+ "arr INTEGER NOT NULL default 0,"
				+ "active INTEGER NOT NULL Default 0" 
				+");");
		
		//log table
		db.execSQL("CREATE TABLE IF NOT EXISTS log ("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "crm_id INTEGER NOT NULL,"
				+ "nameConn TEXT,"
				+ "key TEXT default '',"
				+ "url  TEXT not null default 'http://',"
				+ "login  TEXT default '',"
				+ "psw  TEXT default '',"
				+ "sec_key  TEXT default '',"
				+ "is_lead  INTEGER not null default 0,"
				+ "logged INTEGER NOT NULL default 0,"
				+ "tmp1  INTEGER default 0," 
				+ "tmp2\tTEXT Default '',"
				+ "custom_field Text default '',"
				+ "pred_custom_value Text default ''"
				+ ");");
		
		// Each element must be nine SQL literals, comma separated, in the insert's column order,
		// because it is pasted in through String.format.
		String[]  crm_setting_list = context.getResources().getStringArray(R.array.crm_set_array);
		try {
			for (int i = 0; i < crm_setting_list.length; i++) {				
				db.execSQL(String.format("insert into crm (_id,name,def_url,tp,psw_url,show_login,custom_url,mlt,lead) values (%s);",crm_setting_list[i]));
			}
			// Must follow the inserts because it reads crm; a failed insert skips the remaining
			// inserts and this call, since they share one try.
			fillLogedData(db,  CrmData.isMultiMode());
		} catch (Exception e) {
		    Log.e(LOG_TAG, "--- crTableV3 ---E " +e.getMessage());
		}
		
	}//crTableV3

    public void updTableV5(SQLiteDatabase db) {
		Log.d(LOG_TAG, "--- updTableV5 ---", 3);       
		db.execSQL("update crm set show_login=0, mlt=1, custom_url=0, def_url='http://',psw_url='https://app.example/files/images/bitrix_get_webhook_url_example.jpg' where _id = 1;");
		db.execSQL("update crm set mlt = 1 where _id = 16;");
	}//updTableV5
	
	/**
	 * Needs crm already filled; item_index counts only inserted log rows, starting at 1, so saved
	 * indexes are positions among inserted rows, not crm _id values.
	 */
	public void fillLogedData(SQLiteDatabase db, boolean is_multi) {

		Log.d(LOG_TAG, "--- fillLogedData ---", 3);

		try {
			String multiLastSel = Crm.getPrefsByKey(context, "multi_last_sel");
			boolean need_progress = !TextUtils.isEmpty(multiLastSel);
			String idxLastSel = "";
			// The leading comma plus the comma after each index gives a stored list such as
			// ",1,3,".
			if (is_multi && need_progress)
				idxLastSel += ",";

			int item_index = 1;
			Cursor cursor = db.rawQuery(String.format("select _id,name,tp,provider,lead,show_login from crm"),
					null);
			// An empty crm table returns here, leaving multi_last_sel untouched.
			if (cursor == null || !cursor.moveToFirst()) {
				Log.e(LOG_TAG, "fillLogedData cursor error ");
				return;
			}

			do {
				String nameConn = cursor.getString(cursor.getColumnIndex("name"));

				String typeConn = cursor.getString(cursor.getColumnIndex("tp"));
				// In single mode these two tp values are kept only when the actcrmtype preference
				// equals tp ignoring case; continue jumps to moveToNext, so no row is inserted and
				// item_index is unchanged.
				if (!is_multi && (typeConn.equalsIgnoreCase("actcrm") || typeConn.equalsIgnoreCase("actpremcrm"))) {
					String actcrmtype = Crm.getPrefsByKey(context, "actcrmtype");
					if (TextUtils.isEmpty(actcrmtype) || !actcrmtype.equalsIgnoreCase(typeConn)) {
						// skip unverifyed
						continue;
					}
				}

				int crm_id = cursor.getInt(cursor.getColumnIndex("_id"));
				int def_need_lead = cursor.getInt(cursor.getColumnIndex("lead"));

				String uniq = "";
				if (is_multi) {
					// Example: name "Example CRM" lowercases to "example crm", loses every "crm"
					// to give "example ", trims to "example", so uniq is "_example" and keys read
					// as crmKey_example.
					uniq = "_" + nameConn.toLowerCase().replaceAll("crm", "").trim();
				}

				int provider = 0;
				String schema = "";
				// For this provider the Prefs value data2crmkey plus uniq becomes the key column
				// of the inserted log row instead of crmKey.
				if (cursor.getString(cursor.getColumnIndex("provider")).equalsIgnoreCase("data2crm")) {
					provider = 1;
					SharedPreferences prefs = context.getSharedPreferences("Prefs", Context.MODE_PRIVATE);
					schema = prefs.getString("data2crmkey" + uniq, "");

				}

				String key = Crm.getPrefsByKey(context, "crmKey" + uniq);
				String login = Crm.getPrefsByKey(context, "crmUserName" + uniq);
				String psw = Crm.getPrefsByKey(context, "crmPwd" + uniq);
				String sec_key = Crm.getPrefsByKey(context, "crmSecureKey" + uniq);
				String url = Crm.getPrefsByKey(context, "crmUrl" + uniq);

				// Starts from crm.lead and is replaced by the need_lead preference when one is
				// stored.
				boolean need_lead = def_need_lead == 1;
				need_lead = context.getSharedPreferences("Prefs", Context.MODE_PRIVATE).getBoolean(
						"need_lead" + uniq, need_lead);
				
								
				// First matching branch wins: a schema is present; then the one named row with a
				// login or secure key; then a non-empty password together with a login or
				// show_login other than 1. Rows matching none get no log row.
				if (provider == 1 && !TextUtils.isEmpty(schema)) {
					addLogAcc(db, crm_id, nameConn, schema, url, login, psw, sec_key,
							need_lead ? 1 : 0);
					// contains is a substring test on the saved text, so a name inside a longer
					// name also matches.
					if (is_multi && need_progress && multiLastSel.contains(nameConn)) {
						idxLastSel = String.format("%s%d,", idxLastSel, item_index);
					}
					++item_index;
				}
				
		        else if (nameConn.equalsIgnoreCase("Salesforce CRM") && (!TextUtils.isEmpty(login) || !TextUtils.isEmpty(sec_key))){
					//log salesForce 
					addLogAcc(db, crm_id, nameConn, key, url, login, psw, sec_key, need_lead ? 1 : 0);
					if (is_multi && need_progress && multiLastSel.contains(nameConn)) {
						idxLastSel = String.format("%s%d,", idxLastSel, item_index);
					}
					++item_index;
				}
				else if ((!TextUtils.isEmpty(login) || cursor.getInt(cursor
						.getColumnIndex("show_login")) != 1)//
						&& !TextUtils.isEmpty(psw)//
				) {
					
					//COMMON CRM NEED LOGIN PSW
					
					addLogAcc(db, crm_id, nameConn, key, url, login, psw, sec_key, need_lead ? 1 : 0);
					if (is_multi && need_progress && multiLastSel.contains(nameConn)) {
						idxLastSel = String.format("%s%d,", idxLastSel, item_index);
					}
					++item_index;
				}
			} while (cursor.moveToNext());

			cursor.close();

			// Runs only in multi mode with a non-empty previous value; if that text held the names
			// of the first and third inserted connections, it becomes ",1,3,".
			if (is_multi && need_progress) {
				Crm.savePrefsByKey(context, "multi_last_sel", idxLastSel);
			}
			
		} catch (Exception e) {
			Log.e(LOG_TAG, "fillLogedData E  " + e.getMessage());							
		}
	
	}// fillLogedData

	/**
	 * Values are bound, not spliced; String.valueOf turns a null argument into the text "null",
	 * not SQL NULL, and logged is always written as 1.
	 */
	private void addLogAcc(SQLiteDatabase db, int crmId, String nameConn, String key, String url, String login,
			String psw, String sec_key, int is_lead) {
		String sql = "insert into log (crm_id,nameConn,key,url,login,psw,sec_key,is_lead,logged) values (?,?,?,?,?,?,?,?,1);";
		try {			
			 db.execSQL(sql, new Object[] { crmId, String.valueOf(nameConn), String.valueOf(key),
					 String.valueOf(url), String.valueOf(login), String.valueOf(psw), String.valueOf(sec_key),
					 is_lead });						
			} catch (Exception e) {					
				Log.e(LOG_TAG, "addLogAcc E  " + e.getMessage());														
				}
		
		// Logs the statement with its placeholders, not the bound values.
		if(Utils.isDebugMode(context))
			Log.d(LOG_TAG,sql);
		
	}// addLogAcc
	
	/**
	 * Static and without context; IF NOT EXISTS lets both onCreate and upgrade case 7 call it.
	 */
	public static void addBanerTable(SQLiteDatabase db) {	
		db.execSQL("CREATE TABLE IF NOT EXISTS baner ("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "baner_id TEXT default '',"
				+ "filename TEXT default '',"
				+ "ver INTEGER default 0,"
				+ "rezerv INTEGER default 0,"
				+ "tmp\tTEXT Default ''"				
				+ ");");
	}//addBanerTable
	
	private void addGooglesheet(SQLiteDatabase db){
		// Outside multi mode returns with no change; otherwise inserts only array element 25, and
		// a failure such as a duplicate _id is logged.
		if(!CrmData.isMultiMode()) return;
		
		try {
			Log.d(LOG_TAG, "addGooglesheet", 5);
			String[] crm_setting_list = context.getResources().getStringArray(R.array.crm_set_array);				
			db.execSQL(String.format("insert into crm (_id,name,def_url,tp,psw_url,show_login,custom_url,mlt,lead) values (%s);"
					, crm_setting_list[25]));

		} catch (Exception e) {
			Log.e(LOG_TAG, "addGooglesheet E  " + e.getMessage());
		}
		
		// In debug mode logs the crm rows whose _id is above 23.
		if(Utils.isDebugMode(context))
			Log.d(LOG_TAG,DBManager.testDB("select * from crm where _id > 23"));
		
	}//addGooglesheet
	
	/**
	 * number indexes crm_set_array; insert errors, such as a duplicate _id, are caught and logged
	 * so the upgrade goes on, and the debug query lists rows with _id above number minus 1.
	 */
	private void addNewCrmIntoPro(SQLiteDatabase db, int number) {
		if(!CrmData.isMultiMode()) return;
		
		try {
			Log.d(LOG_TAG, "addNewCrmIntoPro", 5);
			String[] crm_setting_list = context.getResources().getStringArray(R.array.crm_set_array);				
			db.execSQL(String.format("insert into crm (_id,name,def_url,tp,psw_url,show_login,custom_url,mlt,lead) values (%s);"
					, crm_setting_list[number]));

		} catch (Exception e) {
			Log.e(LOG_TAG, "addNewCrmIntoPro E  " + e.getMessage());
		}
		
		if(Utils.isDebugMode(context))
			Log.d(LOG_TAG,DBManager.testDB("select * from crm where _id > " + (number-1) ));
		
	}//addNewCrmIntoPro
	
	/**
	 * Runs the same insert as addNewCrmIntoPro, not an update, but with no try, so an SQL error
	 * propagates to the caller.
	 */
	private void updCrmIntoPro(SQLiteDatabase db, int number) {
		if(!CrmData.isMultiMode()) return;
		
		Log.d(LOG_TAG, "updCrmIntoPro", 5);
		String[] crm_setting_list = context.getResources().getStringArray(R.array.crm_set_array);				
		db.execSQL(String.format("insert into crm (_id,name,def_url,tp,psw_url,show_login,custom_url,mlt,lead) values (%s);"
				, crm_setting_list[number]));
				
		if(Utils.isDebugMode(context))
			Log.d(LOG_TAG,DBManager.testDB("select * from crm where _id > " + (number-1) ));
		
	}//updCrmIntoPro
	
}//DB
