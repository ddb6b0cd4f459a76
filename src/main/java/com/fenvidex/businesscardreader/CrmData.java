/*
 * Keeps the currently selected CRM connection record (a CrmLogInfo) in static state and answers
 * settings and credential queries against it. When no record is selected, it falls back to string
 * and bool resources or shared preferences. The constructor must run before anything else: it
 * stores the Context, the multi-mode flag and the cognito flag, and most getters call that context
 * without a null check. setCurrentCrm or setDfaultCurrentCrm replace the record, and the save and
 * set methods change its fields and persist them through CrmLogInfo.save. In multi mode, per-CRM
 * resource arrays are indexed by the record's crm_id, and logged-state checks run SQL on the log
 * and crm tables through DBManager.
 */
package com.fenvidex.businesscardreader;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.widget.Toast;

import java.util.ArrayList;

public class CrmData {
	
	private static final String LOG_TAG = "CrmData";
	
	/**
	 * The selected connection record, or null when none is selected or its construction failed;
	 * nearly every getter branches on this being null.
	 */
	private static CrmLogInfo curCrmLogInfo;
	/**
	 * Set by the first constructor call only, and used as the flag that blocks later constructions
	 * from overwriting the static fields.
	 */
	private static CrmData instance;
	
	/**
	 * Shared by all static methods; getters such as get_crm_type dereference it directly, so they
	 * throw NullPointerException until a CrmData has been constructed.
	 */
	private static Context context;
	
	
	/**
	 * Chooses between per-CRM resource arrays and database queries (true) and single-value
	 * resources (false).
	 */
	private static boolean isMultiMode;
	private static boolean isCognitoIgnore;
	/**
	 * Any exception from the CrmLogInfo constructor clears the current record, so later getters
	 * take their fallback paths, and false is returned.
	 */
	public static boolean setCurrentCrm(int position) {
		boolean res = false;
		try {
			curCrmLogInfo = new CrmLogInfo(position);
			res = true;
		} catch (Exception e) {
			Log.e(LOG_TAG, "setCurrentCrm ERROR position - " + position);
			curCrmLogInfo = null;
			res = false;
		}
		return res;
	}

	/**
	 * Same as setCurrentCrm but with the no-argument CrmLogInfo constructor; failure also leaves
	 * no record selected.
	 */
	public static boolean setDfaultCurrentCrm() {
		boolean res = false;
		try {
			curCrmLogInfo = new CrmLogInfo();
			res = true;
		} catch (Exception e) {
			Log.e(LOG_TAG, "setDfaultCurrentCrm E - " + e.getMessage() );
			curCrmLogInfo = null;
			res = false;
		}
		return res;
	}
	/**
	 * Returns false before the constructor has stored a context.
	 */
	public static boolean isDebugMode() {
		return context != null ? Utils.isDebugMode(context) : false;
	}

	public static boolean isCorpUser() {
		return context != null ? Crm.isCorporateUser(context) : false;
	}
	
	public static boolean isMultiMode() {
		return isMultiMode;
	}
	
	public static boolean isCognitoIgnore() {
		return isCognitoIgnore;
	}
	
	/**
	 * Stores the key as the record's secret and persists with save(false); with no record nothing
	 * is stored and a toast is shown using the context parameter, which shadows the static field.
	 */
	public static void saveCrmSecurityKey(Context context, String key, boolean isFatUrl) {
		Log.d(LOG_TAG, "saveCrmSecurityKey ...");
		if(curCrmLogInfo != null ) {
			curCrmLogInfo.secret = key;
			curCrmLogInfo.save(false);
		} else {
			Log.e(LOG_TAG, "saveCrmSecurityKey error save key!!! (curCrmLogInfo - empty!)");
			Toast.makeText(context, context.getString(R.string.error_save_sets), Toast.LENGTH_LONG).show();
		}
		
	}
	/**
	 * Same pattern as saveCrmSecurityKey, writing the password field.
	 */
	public static void saveCrmPsw(Context context, String psw, boolean userPassword) {
		Log.d(LOG_TAG, "saveCrmPsw ...");
		if(curCrmLogInfo != null ) {
			curCrmLogInfo.psw = psw;
			curCrmLogInfo.save(false);
		} else {
			Log.e(LOG_TAG, "saveCrmKey error save psw!!! (curCrmLogInfo - empty!)");
			Toast.makeText(context, context.getString(R.string.error_save_sets), Toast.LENGTH_LONG).show();
		}
	} 
	/**
	 * Same pattern, writing the url field.
	 */
	public static void saveCrmUrl(Context context, String url, boolean userUrl) {
		Log.d(LOG_TAG, "saveCrmUrl ...");
		if(curCrmLogInfo != null ) {
			curCrmLogInfo.url = url;
			curCrmLogInfo.save(false);
		} else {
			Log.e(LOG_TAG, "saveCrmKey error save url!!! (curCrmLogInfo - empty!)");
			Toast.makeText(context, context.getString(R.string.error_save_sets), Toast.LENGTH_LONG).show();
		}
	} 


	/**
	 * Same pattern, writing the key field.
	 */
	public static void saveCrmKey(Context context, String key, boolean userKey) {
		Log.d(LOG_TAG, "saveCrmKey ...", 1);
		if(curCrmLogInfo != null ) {
			curCrmLogInfo.key = key;
			curCrmLogInfo.save(false);
		} else {
			Log.e(LOG_TAG, "saveCrmKey error save key!!! (curCrmLogInfo - empty!)");
			Toast.makeText(context, context.getString(R.string.error_save_sets), Toast.LENGTH_LONG).show();
		}
	} 

	/**
	 * Returns paw_url from the record, or an empty string when none is selected.
	 */
	public static String get_prefs_crm_password_additional_info_url() {
		String result = "";
		if(curCrmLogInfo != null) {
			result = curCrmLogInfo.paw_url;
		} else {
			Log.e(LOG_TAG, "get_prefs_crm_password_add_info_url - unkn currPos");
		}
		return result; 
	}

	/**
	 * In multi mode the text comes from a resource array indexed by crm_id, so crm_id must lie
	 * within that array; in single mode the "actpremcrm" type selects the database-name note
	 * instead of the generic text.
	 */
	public static String get_prefs_crm_password_add_info() {
		String result = "";
		if(isMultiMode) {
			if(curCrmLogInfo != null) {
				result = context.getResources().getStringArray(R.array.prefs_crm_password_add_info_array)[curCrmLogInfo.crm_id];
			} else {
				Log.e(LOG_TAG, "prefs_crm_password_add_info - unkn currPos");
			}
		} else {
			if(curCrmLogInfo != null && curCrmLogInfo.type.equalsIgnoreCase("actpremcrm")) {
				result = context.getString(R.string.act_db_name_note);
			} else {
				result = context.getString(R.string.prefs_crm_password_add_info);
			}
		}
		return result; 
	} 

	/**
	 * Only the "salesforcecrm" type gets text; every other type, or no record, yields an empty
	 * string.
	 */
	public static String get_prefs_crm_add_info() {
		String result = "";
		if(curCrmLogInfo != null && curCrmLogInfo.type.equalsIgnoreCase("salesforcecrm")) {
			result = context.getString(R.string.prefs_crm_add_info);
		}
		return result; 
	} 
	/**
	 * Salesforce gets the security-key title and "actpremcrm" the database-name title; other types
	 * or no record return an empty string.
	 */
	public static String get_prefs_crm_secret_key_title() {
		String result = "";
		if(curCrmLogInfo != null) {
			 if(curCrmLogInfo.type.equalsIgnoreCase("salesforcecrm")) {
				 result = context.getString(R.string.prefs_crm_security_key_title);
			 } else if (curCrmLogInfo.type.equalsIgnoreCase("actpremcrm")) {
				 result = context.getString(R.string.act_db_name_title);
			 } 
		}
		return result; 
	} 

	/**
	 * The "vtigercrm" type forces "yes"; otherwise the resource value decides.
	 */
	public static String get_crm_show_custom_fields() {
		String result = "";
		if(curCrmLogInfo != null && curCrmLogInfo.type.equalsIgnoreCase("vtigercrm")) {
			result = "yes";
		} else {
			result = context.getString(R.string.crm_show_custom_fields);
		}
		return result;
	}

	/**
	 * Salesforce and "actpremcrm" force "yes"; any other type, or no record, uses the resource
	 * value.
	 */
	public static String get_crm_use_additionla_security_key() {
		String result = "";
		if(curCrmLogInfo != null && 
				(curCrmLogInfo.type.equalsIgnoreCase("salesforcecrm") ||
				curCrmLogInfo.type.equalsIgnoreCase("actpremcrm")
				)
			) {
			result = "yes";
		} else {
			result = context.getString(R.string.crm_use_additionla_security_key);
		}
		return result;
	} 

	/**
	 * Only a show_login of exactly 1 maps to "yes" (2 gives "no"); with no record the answer
	 * defaults to "yes".
	 */
	public static String get_crm_show_login_field() {
		String result = "";
		if(curCrmLogInfo != null) {
			result = curCrmLogInfo.show_login == 1 ? "yes" : "no";  
		} else {
			Log.e(LOG_TAG, "get_crm_show_login_field_array - unkn currPos");
			result = "yes";
		}
		return result;
	} 

	/**
	 * Always the resource value; the current record is not consulted.
	 */
	public static String get_crm_show_password_field() {
		String result = "";
		result = context.getString(R.string.crm_show_password_field);
		return result;
	} 

	/**
	 * Same mapping as get_crm_show_login_field, applied to custom_url.
	 */
	public static String get_crm_custom_url_support() {
		String result = "";
		if(curCrmLogInfo != null) {
			result = curCrmLogInfo.custom_url == 1 ? "yes" : "no";;  
		} else {
			Log.e(LOG_TAG, "crm_custom_url_support_array - unkn currPos");
			result = "yes";
		}
		return result;
	} 


	public static String get_crm_provider() {
		String result = "";
		if(curCrmLogInfo != null) {
			result = curCrmLogInfo.provider;
		} else {
			Log.e(LOG_TAG, "crmProviderArray - unkn currPos");
		}
		return result;

	}

	/**
	 * When the resource type is "actselcrm", a non-empty saved "actcrmtype" preference overrides
	 * it, and the record is ignored; otherwise the record's type overrides. Example: resource
	 * "actselcrm" with preference "actpremcrm" gives "actpremcrm", with an empty preference it
	 * gives "actselcrm".
	 */
	public static String get_crm_type() {
		final String defType = context.getString(R.string.crm_type);
		String result = defType;

		if(defType.equalsIgnoreCase("actselcrm")) {
			String actCrmTypePrefs = Crm.getPrefsByKey(context, "actcrmtype");
			if(!TextUtils.isEmpty(actCrmTypePrefs)) {
				result = actCrmTypePrefs;
			}
		} else {
			if(curCrmLogInfo != null) {
				result = curCrmLogInfo.type;
			}
		}
		return result;
	}
	
	/**
	 * The record's def_url wins; the resource default is used only when no record is selected.
	 */
	public static String get_crm_default_url() {
		String result = "";
		if(curCrmLogInfo != null) {
			result = curCrmLogInfo.def_url;
		} else {
			result = context.getString(R.string.crm_default_url);
		}
		return result;
	}

	/**
	 * Unlike the user name and password debug getters, a multi-mode call with no record falls back
	 * to the single resource instead of returning an empty string.
	 */
	public static String get_crmUrlDebug() {
		String result = "";
		if(isMultiMode) {
			if(curCrmLogInfo != null) {
				result = context.getResources().getStringArray(R.array.crmUrlDebug_array)[curCrmLogInfo.crm_id]; 
			} else {
				result = context.getString(R.string.crmUrlDebug);
			}
		} else {
			result = context.getString(R.string.crmUrlDebug);
		}
		
		return result;
	} 

	/**
	 * In multi mode with no record this returns an empty string, not the single resource value.
	 */
	public static String get_crmUserNameDebug() {
		String result = "";
		if(isMultiMode) {
			if(curCrmLogInfo != null) {
				result = context.getResources().getStringArray(R.array.crmUserNameDebug_array)[curCrmLogInfo.crm_id];
			} else {
				Log.e(LOG_TAG, "get_crmUserNameDebug - unkn currPos");
			}
		} else {
			result = context.getString(R.string.crmUserNameDebug);
		}
		return result;
	} 

	public static String get_crmPasswordDebug() {
		String result = "";
		if(isMultiMode) {
			if(curCrmLogInfo != null) {
				result = context.getResources().getStringArray(R.array.crmPasswordDebug_array)[curCrmLogInfo.crm_id];
			} else {
				Log.e(LOG_TAG, "get_crmPasswordDebug - unkn currPos");
			}
		} else {
			result = context.getString(R.string.crmPasswordDebug);
		}
		
		return result;
	}

	/**
	 * Falls back to the generic password title when the array entry is empty or no record is
	 * selected; in single mode both type branches give the same title.
	 */
	public static String get_prefs_crm_psw_title() {
		String result = "";
		if(isMultiMode) {
			if(curCrmLogInfo != null) {
				result = context.getResources().getStringArray(R.array.prefs_crm_psw_title_array)[curCrmLogInfo.crm_id]; 
				if(TextUtils.isEmpty(result)) {
					result = context.getString(R.string.prefs_crm_password_title);
				}
			} else {
				result = context.getString(R.string.prefs_crm_password_title);	
			}
		} else {
			if(curCrmLogInfo != null && curCrmLogInfo.type.equalsIgnoreCase("actpremcrm")) {
				result = context.getString(R.string.prefs_crm_password_title);
			} else {
				result = context.getString(R.string.prefs_crm_password_title);
			} 
		}
		
		return result;
	}

	/**
	 * Same selection as get_crmUserNameDebug, using the security-key debug resources.
	 */
	public static String get_crmSecurityKeyDebug() {
		String result = "";
		if(isMultiMode) {
			if(curCrmLogInfo != null) {
				result =  context.getResources().getStringArray(R.array.crmSecurityKeyDebug_array)[curCrmLogInfo.crm_id];
			} else {
				Log.e(LOG_TAG, "get_crmSecurityKeyDebug - unkn currPos");
			}
		} else {
			result = context.getString(R.string.crmSecurityKeyDebug);
		}
		
		return result;
	}

	/**
	 * Returns tmp2 from the record, or an empty string with no record.
	 */
	public static String getTmp2Field() {
		String result = "";
		if(curCrmLogInfo != null) {
			result = curCrmLogInfo.tmp2;
		} else {
			Log.e(LOG_TAG, "getTmp2Field - unkn currPos");
		}
		return result; 
	}

	/**
	 * The value is always set in memory on the record but persisted only when saveToDB is true,
	 * and then with save(true), unlike the credential savers, which use save(false).
	 */
	public static void setTmp2Field(String tmp2, boolean saveToDB) {
		if(curCrmLogInfo != null) {
			curCrmLogInfo.tmp2= tmp2;
			if(saveToDB) {
				curCrmLogInfo.save(true);
			}
		} else {
			Log.e(LOG_TAG, "setTmp2Field - unkn curCrmLogInfo");
		}
	}


	/**
	 * Returns pred_custom_value from the record, or an empty string with no record.
	 */
	public static String getPredCustomValueField() {
		String result = "";
		if(curCrmLogInfo != null) {
			result = curCrmLogInfo.pred_custom_value;
		} else {
			Log.e(LOG_TAG, "getPredCustomValueField - unkn currPos");
		}
		return result; 
	}

	/**
	 * Same in-memory update and optional save(true) as setTmp2Field.
	 */
	public static void setPredCustomValueField(String pred_custom_value, boolean saveToDB) {
		if(curCrmLogInfo != null) {
			curCrmLogInfo.pred_custom_value = pred_custom_value;
			if(saveToDB) {
				curCrmLogInfo.save(true);
			}
		} else {
			Log.e(LOG_TAG, "setPredCustomValueField - unkn curCrmLogInfo");
		}
	}

	/**
	 * Returns custom_field from the record, or an empty string with no record.
	 */
	public static String getCustomFieldDataField() {
		String result = "";
		if(curCrmLogInfo != null) {
			result = curCrmLogInfo.custom_field;
		} else {
			Log.e(LOG_TAG, "getCustomFieldDataField - unkn currPos");
		}
		return result; 
	}

	/**
	 * Same in-memory update and optional save(true) as setTmp2Field.
	 */
	public static void setCustomFieldField(String custom_field, boolean saveToDB) {
		if(curCrmLogInfo != null) {
			curCrmLogInfo.custom_field = custom_field;
			if(saveToDB) {
				curCrmLogInfo.save(true);
			}
		} else {
			Log.e(LOG_TAG, "setCustomFieldField - unkn curCrmLogInfo");
		}
	}





	/**
	 * Only in multi mode, true when any logged log row joins a crm row whose name or tp equals the
	 * argument; in single mode it is always false.
	 */
	public static boolean isLoggedSaved(String name_type) {
		boolean res = false;
		if(isMultiMode) {
			String escaped = escapeSqlLiteral(name_type);
			String sql = String.format("select c._id from log l, crm c where c._id = l.crm_id and (c.name = '%s' or c.tp = '%s') and logged = 1", escaped, escaped);
			if(DBManager.getSingleRow(null, sql, 1) != null) {
				res = true;
			}
		} else {
			res = false;
		} 
		
		return res;
	}

	// Doubles single quotes so the value can be placed inside a quoted SQL literal
	private static String escapeSqlLiteral(String value) {
		// A null value passes through unchanged; "a'b" becomes "a''b", so the quote cannot close
		// the literal.
		return value == null ? null : value.replace("'", "''");
	}

	/**
	 * Only the first construction fills the static fields; a later one with another context or
	 * isMulti value changes nothing.
	 */
	public CrmData(Context context, boolean isMulti) {
		super();
		if(CrmData.instance == null) {
			CrmData.context = context;
			CrmData.isMultiMode = isMulti;
			CrmData.instance = this;
			CrmData.isCognitoIgnore = context.getResources().getBoolean(R.bool.cognito_ignore); 
			
		}
	}

	/**
	 * Lowercases before removing every "crm", so "Vtiger CRM" becomes "vtiger " and then "vtiger"
	 * after the trim; a null name throws.
	 */
	private static String getShortNameCrm (String name) {
		return name.toLowerCase().replaceAll("crm", "").trim();
	}
	
	
	/**
	 * Whatever is passed, the value written under "type_billing" is "1", and it is written only
	 * when getBillingType does not already report "1".
	 */
	public static void setBillingType(String data) {
		String oldData = CrmData.getBillingType();
		if(!oldData.equalsIgnoreCase("1")) {
			data = "1";
			Log.e(LOG_TAG, "setBillingType - new val: " + data);
			Crm.savePrefsByKey(context, "type_billing", data);
		} 
	}

	public static String getBillingType() {
		return "1";
	}
	
	
	
	/**
	 * Falls back to the intro CRM name resource when no record is selected.
	 */
	public static String getFullNameCurrentCrm() {
		String result;
		if(curCrmLogInfo != null) {
			result = curCrmLogInfo.crmName; 
		} else {
			result = context.getString(R.string.intro_crm_name);
		}
		return result;
	}
	
	/**
	 * A multi_save of exactly 1 means supported; with no record the resource bool decides.
	 */
	public static boolean  isMultitypeSaveSupport() {
		if(curCrmLogInfo != null) {
			return curCrmLogInfo.multi_save == 1;
		} else {
			return context.getResources().getBoolean(R.bool.crm_multitype_data_support);
		}
	}

	/**
	 * A lead value of exactly 1 means true; with no record the resource bool decides.
	 */
	public static boolean  isWillSaveLeadDefault() {
		if(curCrmLogInfo != null) {
			return curCrmLogInfo.lead == 1;
		} else {
			return context.getResources().getBoolean(R.bool.crm_lead_data_support);
		}
	}
	
	
	/**
	 * With no record, reads "need_lead" from the "Prefs" file, defaulting to
	 * isWillSaveLeadDefault, which then also reads its resource.
	 */
	public static boolean isLeadNeedSave(Context context) {
		if(curCrmLogInfo != null) {
			return curCrmLogInfo.is_lead == 1; 
		} else {
			return context.getSharedPreferences("Prefs", Context.MODE_PRIVATE).getBoolean("need_lead", isWillSaveLeadDefault());
		}
	}


	/**
	 * Writes to the record and persists it with save(true), or writes the "need_lead" preference
	 * when no record is selected.
	 */
	public static void saveIsLeadNeedSave(Context context, boolean is_lead) {
		if(curCrmLogInfo != null) {
			curCrmLogInfo.is_lead = is_lead ? 1 : 0;
			curCrmLogInfo.save(true);
		} else {
			Crm.savePrefsByKey(context, "need_lead", is_lead);
		}
	}

	/**
	 * Each field is overwritten only when the new value is non-empty or saveEmptyValue is true.
	 * For example, url "" with saveEmptyValue false keeps the stored url. All changes are then
	 * persisted in one save(false).
	 */
	public static void saveCrmAccountInfo(Context context, String url, String userName, String psw, String key, String secret, boolean saveEmptyValue) {
		if(curCrmLogInfo != null ) {
			if(!TextUtils.isEmpty(url) || saveEmptyValue) {
				curCrmLogInfo.url = url;
			}
			if(!TextUtils.isEmpty(userName) || saveEmptyValue) {
				curCrmLogInfo.login = userName;
			}
			if(!TextUtils.isEmpty(psw) || saveEmptyValue) {
				curCrmLogInfo.psw = psw;
			}
			if(!TextUtils.isEmpty(key) || saveEmptyValue) {
				curCrmLogInfo.key = key;
			}
			if(!TextUtils.isEmpty(secret) || saveEmptyValue) {
				curCrmLogInfo.secret = secret;
			}
			curCrmLogInfo.save(false);
		} else {
			Log.e(LOG_TAG, "saveIsLeadNeedSave error saveCrmAccountInfo!!! (curCrmLogInfo - empty!)");
			Toast.makeText(context, context.getString(R.string.error_save_sets), Toast.LENGTH_LONG).show();
		}
	}


	
	
	/**
	 * With no record, reads "data2crmkey" from the "Prefs" file, defaulting to an empty string.
	 */
	public static String getData2CrmKey(Context context) {
		String result = "";
		if(curCrmLogInfo != null) {
			result = curCrmLogInfo.key;
		} else {
			result = context.getSharedPreferences("Prefs", Context.MODE_PRIVATE).getString("data2crmkey", ""); 
		}
		return result;
	}
	
	/**
	 * The provider comes from Crm.getCrmProvider, not from the record. Both branches return the
	 * record's key when one is selected and differ only in the preference used as fallback.
	 */
	public static String getCrmKey(Context context) {
		String type = Crm.getCrmProvider(context);
		if(type.equalsIgnoreCase("data2crm")) {
			return getData2CrmKey(context);
		} else {
			String result = "";
			if(curCrmLogInfo != null) {
				result = curCrmLogInfo.key;
			} else {
				result = Crm.getPrefsByKey(context, "crmKey");
			}
			return result;
		}
	}

	/**
	 * A null or empty url on the record, or no record, falls back to get_crm_default_url, so
	 * record url "" with def_url "x" gives "x".
	 */
	public static String getCrmUrl(Context context) {
		String result = "";
		if(curCrmLogInfo != null) {
			result = curCrmLogInfo.url;
		} 
		if(TextUtils.isEmpty(result)) {
			result = get_crm_default_url();
		}
		return result;
	}

	/**
	 * This and the next two getters read the record, or with no record the preferences
	 * "crmUserName", "crmPwd" and "crmSecureKey".
	 */
	public static String getCrmUserName(Context context) {
		String result = "";
		if(curCrmLogInfo != null) {
			result = curCrmLogInfo.login;
		} else {
			result = Crm.getPrefsByKey(context, "crmUserName");
		}
		return result;
	}

	public static String getCrmPassword(Context context) {
		String result = "";
		if(curCrmLogInfo != null) {
			result = curCrmLogInfo.psw;
		} else {
			result = Crm.getPrefsByKey(context, "crmPwd");
		}
		return result;
	}

	public static String getCrmSecurityKey(Context context) {
		String result = "";
		if(curCrmLogInfo != null) {
			result = curCrmLogInfo.secret;
		} else {
			result = Crm.getPrefsByKey(context, "crmSecureKey");
		}
		return result;
	}
	
	/**
	 * Passes DBManager's array through unchanged, null included.
	 */
	public static String[] getLoggedNameArray(boolean full) {
		String[] result = null;
		
		result = DBManager.getLoggedArray(full);
		
		if(result == null) {
			return null;
		} else {
			Log.d(LOG_TAG, "getLoggedNameArray = " + result.length, 5);
			return result;
		}
	}
	
	/**
	 * Returns 0 in single mode; a missing row or unparsable count throws inside the try block, and
	 * the exception is logged with 0 returned.
	 */
	public static int getCountLoggedCrm () {
		int result = 0;
		
		if(isMultiMode) {
			String sql = "select count(*) from log where logged = 1";
			String[] countStr = DBManager.getSingleRow(null, sql, 1); 
			try {
				result = Integer.parseInt(countStr[0]);
				Log.d(LOG_TAG, "getCountLoggedCrm = " + result, 5);
			} catch(Exception e) {
				Log.e(LOG_TAG, "getCountLoggedCrm E " + e.getMessage());
			}
		}
		
		return result;
	}
	
	
	/**
	 * A crmName of "Salesforce CRM" (any case) counts as logged with just a user name or security
	 * key. Any other CRM needs a non-empty password, plus a user name unless crmShowLogin is not
	 * "yes". Example: show "no", empty user and password "p" gives true; show "yes" with an empty
	 * user gives false. The provider and key are not consulted.
	 */
	public static boolean isLoggedCrm(String crmProvider, String crmkey, String crmName, String crmUserName,  String crmSecureKey, String crmPsw, 
			String crmShowLogin) {
		
		boolean result = false;
    	if(crmName.equalsIgnoreCase("Salesforce CRM") && (!TextUtils.isEmpty(crmUserName) || !TextUtils.isEmpty(crmSecureKey)) ) {
    		result = true;
    	} else {
    		// Secret values are masked as "***" in the debug log, and empty ones are left blank.
    		if (Utils.isDebugMode(context)) {
	    		String infoMsg = String.format ( "isLoggedCrm  crmName - %s; login - %s; secKey - %s; psw - %s; show_login - %s",
	    				crmName, crmUserName, TextUtils.isEmpty(crmSecureKey) ? "" : "***",
	    				TextUtils.isEmpty(crmPsw) ? "" : "***", crmShowLogin);
	    		Log.d(LOG_TAG, infoMsg, 5);
	    	}
    		
    		if(!TextUtils.isEmpty(crmUserName) || !"yes".equalsIgnoreCase(crmShowLogin)) {
        		if ( !TextUtils.isEmpty(crmPsw)) {
        			result = true;
        		} else {
        			result = false;
        		}
        	} else {
        		result = false;
        	} 
    	}
		return result;
	}
	
	/**
	 * Returns false when no record is selected.
	 */
	public static boolean isLoggedCurrentCrm() {
		boolean result = false;
		if(curCrmLogInfo != null) {
			String crm_show_login_field = curCrmLogInfo.show_login == 1 ? "yes" : "no";  
			result = isLoggedCrm(curCrmLogInfo.provider, curCrmLogInfo.key, curCrmLogInfo.crmName, 
					curCrmLogInfo.login, curCrmLogInfo.secret, curCrmLogInfo.psw, 
					crm_show_login_field) ;
		}
		return result;
	}
	
	/**
	 * crmLogInfo must be non-null.
	 */
	public static boolean isLoggedCrm(CrmLogInfo crmLogInfo) {
		String crm_show_login_field = crmLogInfo.show_login == 1 ? "yes" : "no";  
		return isLoggedCrm(crmLogInfo.provider, crmLogInfo.key, crmLogInfo.crmName, 
				crmLogInfo.login, crmLogInfo.secret, crmLogInfo.psw, 
				crm_show_login_field) ;
	}
		
	
	/**
	 * Appends to chmArr without clearing it. With fill_full_crm it reads _id, name and lead from
	 * crm sorted by name and ignores only_logged. Otherwise it reads _id, nameConn and logged from
	 * log, limited to logged rows when only_logged is true. Exceptions are logged and swallowed,
	 * so the list may be only partly filled.
	 */
	public static void fillArray(ArrayList<GlobalVariables.CrmInfo> chmArr, boolean only_logged, boolean fill_full_crm) {
		Log.d(LOG_TAG, String.format("fillArray arr (logged = %s) or data from crm (fromTablCrm = %s)", only_logged, fill_full_crm) , 5);
		try {
			
			StringBuilder sqlb =new StringBuilder();
			SQLiteDatabase database = DBManager.getInstance().openDatabase();
			
			
			sqlb.append("select _id,");
			if(fill_full_crm) {
				sqlb.append("name,lead from crm order by name");
			} else {
				sqlb.append("nameConn,logged from log");
			}
			String sql = sqlb.toString();
			if(!fill_full_crm && only_logged) {
				sql += " where logged = 1";
			}
			
			sql = String.format(sql);

	        Cursor cur = database.rawQuery(sql, null);
	    	if (cur != null) {
	    		cur.moveToFirst();    // делаем текущей первую строку в cursor.
	    		if (cur.moveToFirst()) {
	    			do {
	    				// The third column, lead or logged, is read as an int for CrmInfo.
	    				chmArr.add(new GlobalVariables.CrmInfo(cur.getInt(0),cur.getString(1), cur.getInt(2)));
	                } while (cur.moveToNext());
		    	}
	    		else {
	            	Log.e(LOG_TAG, "fillArray dont find ");
	            }
	    		cur.close();
	    	}
			DBManager.getInstance().closeDatabase();
			Log.d(LOG_TAG, "fillArray items - " +  chmArr.size(), 5);

		} catch(Exception e) {
			Log.e(LOG_TAG, "fillArray E " +  e.getMessage());
		}
	}
	


}
