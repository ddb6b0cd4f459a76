/*
 * Builds a contact from this card's fields and sends it to a CRM over HTTP. Capsule CRM gets one
 * JSON party, Megaplan gets a query-string save request, and Infusionsoft calls go through an
 * XML-RPC helper. The Bitrix24 helpers find the user's disk storage through a webhook URL, then
 * find or create a "BCR" folder there and cache its id in GlobalVariables. Each sender reads card
 * values through getField(name, 0) and walks parallel arrays that map card field names to CRM
 * field names by index. Most failures are reported through ErrorLog and Log rather than thrown.
 */
package com.fenvidex.businesscardreader;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class CardData{

	/**
	 * Public and mutable. sendToCapsuleCrm sets it to false when it rejects an email address, and
	 * nothing here sets it back to true.
	 */
	public static boolean NEED_SEND_ERROR = true;
	
	/**
	 * Index-aligned with crmFieldsForMegaplanCrm, and the sender refuses to run if the lengths
	 * differ. Order matters: JobDepartment must come before JobPosition, and the address fields
	 * must come before Description.
	 */
	private static final String[] bcrFieldsForMegaplanCrm = {
		"FirstName", "LastName", "MiddleName", "Company", "JobDepartment",
		"JobPosition", "Work", "Mobile", "Fax",  "Email",
		"Skype", "Facebook", "Twitter", "Web", "StreetAddress",
		"City", "Region", "ZipCode", "Country", "Description"
	};
	/**
	 * Repeated names are never sent as separate model fields. Phones entries become indexed
	 * Model[Phones][n] parameters, and adr entries are only merged into the Description text.
	 */
	private static final String[] crmFieldsForMegaplanCrm = {
		"FirstName", "LastName", "MiddleName", "ParentCompany",
		"JobDepartment", "Position", "Phones", "Phones", "Phones", "Email",
		"Skype", "Facebook", "Twitter", "Site", "adr", "adr","adr","adr","adr", "Description"
	};
	
	 /**
	  * Pairs a one-letter tag with a JSON object. This lets sendToCapsuleCrm collect phones ("p")
	  * and websites ("w") in one list and later split them by tag, keeping card order.
	  */
	 private class ParaStringJsonClass {
		 String id;
		 JSONObject json;
		 
		 public ParaStringJsonClass(String ID, JSONObject JSON){
			 this.id = ID;
			 this.json = JSON;
		 }
		 public String getID(){
			 return id;
		 }
		  
		 public JSONObject getJson(){
			return json; 
		 }

	 }
	// Returns the root object id of the webhook user's storage, or "" if not found
	private String bitrixGetUserStorageId(String bitrix24Url){
		String _id = "";
		String _urlfolderquery = "";
		// Webhook base URL; each REST method name is appended to it to form the request URL.
		_urlfolderquery = Crm.bitrixGetUrlWithWebhook(bitrix24Url, false );
			
		try{
			String firstQuery = _urlfolderquery + "/disk.storage.getlist";
			RestClient _client = null;
			String _parthUrl = "/disk.storage.getlist";
			_client = new RestClient(firstQuery);
			Log.d("CardData", "bitrixGetUserStorageId; parthUrl  " +_parthUrl);
			_client.addHeader("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
			_client.execute(1);
			String _response = _client.getResponse();
			Log.d("CardData",String.format(
								"bitrixGetUserStorageId; code - %s response - %s ",
									_client.getResponseCode(),
									_response), 5);
			if (_client.getResponseCode() == 200) {
				JSONObject _jresponse = new JSONObject(_response);
				_id = "";
				// total, not the array length, bounds the loop below. A shorter result array makes
				// getJSONObject throw, and the catch then returns the empty id.
				int _total = _jresponse.optInt("total", 0);
				if (_total > 0) {
					JSONArray _jres = _jresponse.optJSONArray("result");
					if (_jres != null) {
						// Storages are matched by ENTITY_ID against the user id taken from the
						// webhook, ignoring case. The first match ends the loop even when its
						// ROOT_OBJECT_ID is empty.
						String _curentidfolder = Crm.bitrixGetUserIdFromWebhook(bitrix24Url);
						String _strfolder = "";
						for (int i = 0; i < _total; i++){
							JSONObject _jstr = _jres.getJSONObject(i);
							_strfolder = _jstr.getString("ENTITY_ID");
							if (_strfolder.equalsIgnoreCase(_curentidfolder)){
								_id = _jstr.optString("ROOT_OBJECT_ID");
								if (TextUtils.isEmpty(_id))
									_id = "";
								else
									Log.d("CardData", String.format( "bitrixGetUserStorageId;id -  %s ", _id), 5);
								break;
							}
						}
					}
				}
			}
		}catch (Exception ex){
			Log.e("CardData", "bitrixGetUserStorageId; E: " + ex.getMessage());
		}

		return _id;
	}
	// Finds the "BCR" folder in the user's storage, creating it if missing; -1 on failure
	private int bitrixGetFolderIdForAttachFile(String bitrix24Url) {
		int _idfolder = 0;
		String _id = "";
		String _urlfolderquery = "";
		String _urlbase = Crm.bitrixGetUrlWithWebhook(bitrix24Url, false);
		Crm.bitrixGetUserIdFromWebhook(bitrix24Url);
		try{
			RestClient _client = null;
			String _parthUrl = "";
			_id = "";
			if (TextUtils.isEmpty(_id)){
				_id = bitrixGetUserStorageId(bitrix24Url);
			}
			// Without a storage root id neither the lookup nor the create call can be made, so -1
			// is cached and returned.
			if (TextUtils.isEmpty(_id)){
				Log.e("CardData", "bitrixGetFolderIdForAttachFile; dont find user storage!");
				GlobalVariables.bitrix24FolderIdNumber = -1;
				return GlobalVariables.bitrix24FolderIdNumber;
			}
			_parthUrl = "/disk.folder.getchildren";
			_urlfolderquery = _urlbase + _parthUrl;
			_client = new RestClient(_urlfolderquery);
			Log.d("CardData", "bitrixGetFolderIdForAttachFile; url  " + _urlfolderquery);
			// Asks for children of the storage root that are folders named BCR; only the first
			// result is used.
			_client.addParam("id", _id);
			_client.addParam("filter[TYPE]", "folder");
			_client.addParam("filter[NAME]", "BCR");
			_client.execute(1);
			String _response = _client.getResponse();
			Log.d("CardData",String.format(
								"bitrixGetFolderIdForAttachFile; code - %d response - %s ",
									_client.getResponseCode(),
									_response), 5);
			if (_client.getResponseCode() == 200) {
				JSONObject _jresponse = new JSONObject(_response);
				int _total = _jresponse.optInt("total", 0);
				if (_total > 0) {
					JSONArray _jres = _jresponse.optJSONArray("result");
					if (_jres != null) {
						JSONObject _jstr = _jres.getJSONObject(0);
						String _folderId = _jstr.optString("ID");
						if (!TextUtils.isEmpty(_folderId)) {
							// An ID that strToInt cannot parse yields -1, which is cached and
							// returned like a failure.
							_idfolder = Utils.strToInt(_folderId, -1);
							GlobalVariables.bitrix24FolderIdNumber = _idfolder;
							return _idfolder;
						}
					}
				}
			}else if (_client.getResponseCode() == 401){
				// Rejected credentials end the method without trying to create the folder. Any
				// other non-200 reply, or a 200 with no match, falls through to creation.
				if (_response.contains("INVALID_CREDENTIALS")){
					GlobalVariables.bitrix24FolderIdNumber = -1;
					return -1;
				}
			}
			// Creates BCR under the storage root. On a 200 reply, result.ID becomes the cached
			// folder id, or 0 if ID is missing.
			_parthUrl = "/disk.folder.addsubfolder";
			_urlfolderquery = _urlbase + _parthUrl;
			_client = new RestClient(_urlfolderquery);
			Log.d("CardData", "bitrixGetFolderIdForAttachFile; url add  " + _urlfolderquery);
			_client.addParam("id", _id);
			_client.addParam("data[NAME]", "BCR");
			_client.execute(1);
			_response = _client.getResponse();
			Log.d("CardData",String.format(
								"bitrixGetFolderIdForAttachFile;code - %d resp - %s ",
									_client.getResponseCode(), _response),
									5);
			if (_client.getResponseCode() == 200) {
				JSONObject _jresponse = new JSONObject(_response);
				JSONObject _jobj = _jresponse.getJSONObject("result");
				_idfolder = _jobj.optInt("ID", 0);
				GlobalVariables.bitrix24FolderIdNumber = _idfolder;
				return _idfolder;
			}
		}catch (Exception ex){
			Log.e("CardData", "bitrixGetFolderIdForAttachFile; E: " + ex.getMessage());
		}
		// Reached on a non-200 create reply or any exception. Every exit path writes
		// GlobalVariables.bitrix24FolderIdNumber, so it always holds the last outcome.
		GlobalVariables.bitrix24FolderIdNumber = -1;
		return GlobalVariables.bitrix24FolderIdNumber;
	}

	/**
	 * first allows one retry. A 401 reply triggers Crm.capsuleCrmLogin and a recursive call with
	 * first=false, so a second 401 falls through to error reporting instead of recursing again.
	 */
	private boolean sendToCapsuleCrm(Context context, boolean first) throws Exception{
		
		// Card fields and the Capsule CRM fields they map to; "group key" entries
		// are collected into nested objects or arrays
		String[] bcrFldForcapsuleCrm = new String[]{
				"FirstName", "LastName","Company", "JobPosition",
				"Work", "Mobile", "Fax", "Web",
				"Email", "StreetAddress", "City", "Region",
				"ZipCode", "Country", "skype", "twitter",
				"facebook", "linkedin", "Description"
		};
		// For two-word names, the first word selects ph, email, address or website handling. The
		// second word becomes the phone type, email key, address key or website service.
		// Single-word names are set directly on the party object.
		String[] crmFldsForCapsuleCrm = new String[]{
				"firstName", "lastName","organisation", "jobTitle",
				"ph Work", "ph Mobile", "ph Fax","website URL",
				"email address","address street","address city","address state",
				"address zip","address country","website SKYPE","website TWITTER",
				"website FACEBOOK", "website LINKED_IN","about"
		};
		if (bcrFldForcapsuleCrm.length != crmFldsForCapsuleCrm.length){
			Log.e("CardData", "sendToCapsuleCrm; bcrFldForcapsuleCrm.length != crmFldsForcapsCrm.length");
			return false;
		}
		try {
			String accessToken = CrmData.getCrmSecurityKey(context);
			// With no token the user is told the CRM is not configured. Outside multi mode, the
			// preferences screen is also opened.
			if (TextUtils.isEmpty(accessToken)) {
				ErrorLog.set(0, context.getString(R.string.crm_not_configured), "", true, ErrorLog.TypeTask.SAVE);
				if (!CrmData.isMultiMode())
					context.startActivity(
						new Intent(context, com.fenvidex.businesscardreader.CrmPreferencesActivity.class));
				return false;
			}

			ArrayList<ParaStringJsonClass> paramsList = new ArrayList<ParaStringJsonClass>();
			String stringValue = "";
			JSONObject jsonObject = new JSONObject();
			JSONObject addressJSON = null;
			JSONObject phoneNumber = null;
			JSONObject webAddress = null;
			JSONObject emailAddress = null;
			boolean ph = false;
			boolean e_mail = false;
			boolean _web = false;
			boolean _addr = false;
			String _other = "";
			for (int i = 0; i < bcrFldForcapsuleCrm.length; i++) {
				

				// Empty card values are skipped. So a group whose fields are all empty leaves its
				// flag false and adds no array.
				stringValue = getField(bcrFldForcapsuleCrm[i], 0);
				

				if (TextUtils.isEmpty(stringValue))
					continue;

				String[] pairs = crmFldsForCapsuleCrm[i].split(" ");
				String str = "";

				if (pairs.length > 1) {
					if (pairs[0].equalsIgnoreCase("address")) {
						if (!_addr) {
							_addr = true;
							addressJSON = new JSONObject();
						}
						// All address parts go into one shared object, so the party gets at most
						// one address.
						addressJSON.put(pairs[1], stringValue);
					} else if (pairs[0].equalsIgnoreCase("email")) {
						str = stringValue;
						if (!Utils.isEmailValid(str)) {
							String[] _str = stringValue.split(" ");
							if (_str.length > 1) {
								if (!Utils.isEmailValid(_str[0])) {
									NEED_SEND_ERROR = false;
									ErrorLog.set(0, context.getString(R.string.invalid_email_address) + " - " + _str[0],
											"", true, ErrorLog.TypeTask.SAVE);
									return false;
								}
								str = _str[0];
								_other += String.format("Email:%s; \r", _str[1]);
							} else {
								NEED_SEND_ERROR = false;
								ErrorLog.set(0, context.getString(R.string.invalid_email_address) + " - " + str, "",
										true, ErrorLog.TypeTask.SAVE);
								return false;
							}
						}
						// There is only one Email card field, so the emailAddresses array holds at
						// most this one entry.
						emailAddress = new JSONObject().put(pairs[1], str);
						e_mail = true;
						
					} else if (pairs[0].equalsIgnoreCase("website")) {
						webAddress = new JSONObject();
						webAddress.put("service", pairs[1]);
						webAddress.put("address", stringValue);
						paramsList.add(new ParaStringJsonClass("w", webAddress));
						_web = true;
					} else if (pairs[0].equalsIgnoreCase("ph")) {
						phoneNumber = new JSONObject();
						phoneNumber.put("type", pairs[1]);
						phoneNumber.put("number", stringValue);
						paramsList.add(new ParaStringJsonClass("p", phoneNumber));
						ph = true;
					}
				} else {
					// _other is filled while handling Email, which comes earlier in the arrays. It
					// is prepended only when Description is non-empty, since empty values are
					// skipped before reaching here.
					if(crmFldsForCapsuleCrm[i].equalsIgnoreCase("about")){
						if(!TextUtils.isEmpty(_other))
							stringValue = _other + stringValue;

					}

					// organisation is sent as an object with type and name instead of a plain
					// string; phoneNumber is only reused as scratch here.
					if(crmFldsForCapsuleCrm[i].equalsIgnoreCase("organisation")){						
						phoneNumber = new JSONObject();
						phoneNumber.put("type", crmFldsForCapsuleCrm[i]);
						phoneNumber.put("name", stringValue);
						jsonObject.put(crmFldsForCapsuleCrm[i], phoneNumber);
					}else
						jsonObject.put(crmFldsForCapsuleCrm[i], stringValue);
				}
			}
			
			// Phones and websites are pulled out of paramsList by tag in card order, e.g. Work,
			// then Mobile, then Fax.
			if (ph) {
				JSONArray _phoneArr = new JSONArray();
				for (int i = 0; i < paramsList.size(); i++) {
					ParaStringJsonClass psjc = paramsList.get(i);
					if (psjc.getID().equalsIgnoreCase("p")) {
						_phoneArr.put(psjc.getJson());
					}
				}
				jsonObject.put("phoneNumbers", _phoneArr);
			}
		   if(_web){
			   JSONArray _webArr = new JSONArray();
			   for (int i = 0; i < paramsList.size(); i++) {
					 ParaStringJsonClass psjc = paramsList.get(i);
					    if (psjc.getID().equalsIgnoreCase("w")) {
					    	_webArr.put(psjc.getJson());
						}
			   }
			   jsonObject.put("websites", _webArr);
		   }
		   if(_addr){
			   JSONArray _addrArr = new JSONArray();
			   _addrArr.put(addressJSON);
			   jsonObject.put("addresses", _addrArr);
		   }
		   if(e_mail){
				JSONArray _emailArr = new JSONArray();
				_emailArr.put(emailAddress);
				jsonObject.put("emailAddresses", _emailArr);
		   }
		   jsonObject.put("type", "person");
		 
		   // The person object is wrapped as {"party": {...}} before sending.
		   JSONObject _newObj = new JSONObject();
		   
		   _newObj.put("party", jsonObject);
		   _newObj.toString();
		   
			Log.d("CardData", "sendToCapsuleCrm; jsonData = " + _newObj.toString(), 5);

			RestClient client = null;
			client = new RestClient(
					"https://api.capsulecrm.com/api/v2/parties");

			client.addHeader("Content-Type",
					"application/json");
			client.addHeader("accept",
					"application/json");
			client.addHeader("Authorization", "Bearer "
					+ accessToken);

			client.setJSON(_newObj);
			// A transport exception returns false directly, without the re-login attempt.
			try{
				client.execute(3);
			}catch (Exception ex2){
				Log.e("CardData", "sendToCapsuleCrm; E: " + ex2.getMessage() + "; code - " + client.getResponseCode(), 1);
				return false;
			}
			String response = client.getResponse();
			int _code = client.getResponseCode();
			Log.d("CardData", String.format("sendToCapsuleCrm; code = %d resp %s",
					client.getResponseCode(), response), 5);
			// Only 201 counts as success; any other code goes to the error branch.
			if (_code == 201) {
				return true;
			} else {
				if (first) {
					if (_code == 401) {
						String _str = Crm.capsuleCrmLogin(context);
						if (!TextUtils.isEmpty(_str))
							return sendToCapsuleCrm(context, false);
					}
				}
				// The error text is the top-level message, replaced by the first errors entry's
				// message when there is one. A non-JSON body throws here; the outer catch logs it
				// and nothing goes to ErrorLog.
				JSONObject _jsonMess = new JSONObject(response);
				String _err = _jsonMess.optString("message");
				JSONArray jErr = _jsonMess.optJSONArray("errors");
				if (jErr != null){
					if (jErr.length() > 0){
						JSONObject _jobj = jErr.optJSONObject(0);
						if (_jobj != null){
							String _errMess = _jobj.optString("message");
							if (!TextUtils.isEmpty(_errMess))
								_err = _errMess;
						}
					}
				}
				if (!TextUtils.isEmpty(_err))
					ErrorLog.set(0, "" + client.getResponseCode(), _err, false,
						ErrorLog.TypeTask.SAVE);
					
			}
			
		}catch (Exception ex0){
			Log.e("CardData", "sendToCapsuleCrm; E0: " + ex0.getMessage());
			
		}
		return false;
	}

	   
	/**
	 * Builds one save.api URL starting with Model[TypePerson]=human, adds each non-empty mapped
	 * field as a URL-encoded parameter, and sends it with Crm.requestToMegaplanCrm.
	 */
	private boolean sendToMegaplanCrm(Context context, String _login, String _pas, String _domain)throws Exception {
		if (bcrFieldsForMegaplanCrm.length != crmFieldsForMegaplanCrm.length){
			Log.e("CardData", "sendToMegaplanCrm; bcrFldForMegaplan.length != crmFldForMegaplan.length");
			return false;
		}
		StringBuilder sbAddUrl = new StringBuilder();
		String param = "";
		sbAddUrl.append(Utils.changeUrlToPrefixHttps(_domain) + "/BumsCrmApiV01/Contractor/save.api");
		sbAddUrl.append(String.format("?%s", "Model[TypePerson]=human"));
		String company = "";
		String address = "";
		String department = "";
		int phoneIndex = 0;
		
		for (int i = 0; i < bcrFieldsForMegaplanCrm.length; i++) {
			String stringValue = getField(bcrFieldsForMegaplanCrm[i], 0);
			
			// A non-empty company is first saved as its own contractor with TypePerson=company. If
			// the status is ok, its data.contractor.Id replaces the value, which is then sent as
			// Model[ParentCompany]. Any failure while creating it leaves the company out entirely.
			if (bcrFieldsForMegaplanCrm[i].equalsIgnoreCase("Company")){
				if (!TextUtils.isEmpty(stringValue)) {
					company = stringValue;
					StringBuilder sbCompaniesUrl = new StringBuilder();
					sbCompaniesUrl.append(Utils
							.changeUrlToPrefixHttps(_domain)
							+ "/BumsCrmApiV01/Contractor/save.api");
					sbCompaniesUrl.append(String.format("?%s",
							"Model[TypePerson]=company"));
					sbCompaniesUrl.append(String.format(
							"&Model[CompanyName]=%s",
							URLEncoder.encode(company, "UTF-8")));
					// the company field is sent only as the id of a created company
					boolean created = false;
					try {
						// create company
						String[] _createResult = Crm.requestToMegaplanCrm(context,
								_login,  _pas, _domain,
								sbCompaniesUrl.toString(), 1, "");

						if (_createResult != null) {
							if ("200".equalsIgnoreCase(_createResult[0])) {
								JSONObject _json = new JSONObject(
										_createResult[1]);
								JSONObject _status = _json
										.optJSONObject("status");
								if (_status != null) {
									String _code = _status.optString("code");
									if (!TextUtils.isEmpty(_code)) {
										if (_code.equalsIgnoreCase("ok")) {
											JSONObject _data = _json
													.optJSONObject("data");
											if (_data != null) {
												JSONObject _contr = _data.optJSONObject("contractor");
												if (_contr != null) {
													String _id = _contr.optString("Id");
													if (!TextUtils.isEmpty(_id)) {
														stringValue = _id;
														created = true;
													}
												}

											}
										}
									}
								}
							}
						}

					} catch (Exception ex0) {
						Log.e("CardData", "create company; E:" + ex0.getMessage());
					}
					if (!created)
						continue;
				}
			}
			// Address parts are joined with ", " in card order. For example, StreetAddress "1 Main
			// St" and City "Springfield" give "1 Main St, Springfield".
			if (crmFieldsForMegaplanCrm[i].equalsIgnoreCase("adr")){
				if (!TextUtils.isEmpty(stringValue)){
					if (!TextUtils.isEmpty(address))
						address += ", "+stringValue;
					else
						address = stringValue;
				}
			}else{
				if (bcrFieldsForMegaplanCrm[i]
						.equalsIgnoreCase("Description")) {
					// Description comes last, so the joined address is complete by now. It is
					// added after a carriage return under the localized Address label, even when
					// Description itself is empty.
					if (!TextUtils.isEmpty(address)) {
						stringValue = stringValue + "\r "
								+ context.getString(R.string.Address) + ": "
								+ address;
					}
				}
				if (bcrFieldsForMegaplanCrm[i]
						.equalsIgnoreCase("JobDepartment")) {
					// JobDepartment is never sent on its own; it is held for the JobPosition field
					// that follows.
					if (!TextUtils.isEmpty(stringValue))
						department = stringValue;
				} else {

					// Department "Sales" and position "Manager" are sent as "Sales Manager". trim
					// removes the leading space when there is no department.
					if (bcrFieldsForMegaplanCrm[i]
							.equalsIgnoreCase("JobPosition"))
						stringValue = String.format("%s %s", department,
								stringValue).trim();

					if (bcrFieldsForMegaplanCrm[i].equalsIgnoreCase("Work")
							|| bcrFieldsForMegaplanCrm[i]
									.equalsIgnoreCase("Mobile")
							|| bcrFieldsForMegaplanCrm[i]
									.equalsIgnoreCase("Fax")) {

						if (!TextUtils.isEmpty(stringValue)) {
							// Values that corectMegaplanPhone cannot normalise come back null and
							// are dropped.
							stringValue = corectMegaplanPhone(stringValue);
							if (stringValue != null) {
								// Work and Fax both get type ph_w, and Mobile gets ph_m. For
								// example, Mobile "+7 (495) 123-45-67" becomes
								// "ph_m+7-495-1234567\t", URL-encoded and sent as Model[Phones][0]
								// if it is the first phone kept.
								String _phType = "ph_w";
								if (bcrFieldsForMegaplanCrm[i]
										.equalsIgnoreCase("Mobile")) {
									_phType = "ph_m";
								}
								stringValue = String.format(
										"%s+%s\t", _phType,
										stringValue);
								param = URLEncoder.encode(stringValue,
										"UTF-8");
								sbAddUrl.append(String.format(
										"&Model[Phones][%d]=%s",
										phoneIndex, param));
								// Only kept phones advance the index, so the Phones indexes stay
								// contiguous from 0.
								phoneIndex++;
							}
						}
					} else {
						if (!TextUtils.isEmpty(stringValue)) {
							stringValue = URLEncoder.encode(stringValue,
									"UTF-8");
							sbAddUrl.append(String.format("&Model[%s]=%s",
									crmFieldsForMegaplanCrm[i], stringValue));
						}
					}
				}
			}	
		}

		try {
			String[] bcrResult = Crm.requestToMegaplanCrm(context, _login,  _pas, _domain, sbAddUrl.toString(), 1, "");
			if (bcrResult == null) {
				return false;
			}
			// Success needs both HTTP 200 and status.code "ok". A missing status or code returns
			// false without writing to ErrorLog, and a non-numeric code throws into the catch
			// below.
			int _code = Integer.parseInt(bcrResult[0]);
			JSONObject json_response = new JSONObject(bcrResult[1]);
			
			JSONObject json_status = json_response.optJSONObject("status");
			if (json_status == null) {
				return false;
			}
			String _codeResponse = json_status.optString("code");
			if (TextUtils.isEmpty(_codeResponse)) {
				return false;
			}
			if (_code == 200 && _codeResponse.equalsIgnoreCase("ok")) {
				Log.d("CardData", "sendToMegaplanCrm; SUCC", 1);
				return true;
			} else {
				// Falls back to the raw response body when status carries no message.
				String _errorMess = json_status.optString("message");
				if (TextUtils.isEmpty(_errorMess))
					_errorMess = bcrResult[1];
				
				Log.d("CardData", "sendToMegaplanCrm; FAIL", 1);
				ErrorLog.set(_code, _errorMess, "", false, ErrorLog.TypeTask.SAVE);				
			}
			
		} catch (Exception ex) {
			Log.e("CardData", "sendToMegaplanCrm; E:" + ex.getMessage());
		}
		return false;
	}
	/**
	 * Rewrites a phone as three digit groups joined by hyphens. It returns "" for blank input and
	 * null when no pattern fits. A value already shaped like "7-495-1234567" is returned
	 * unchanged. "+7 (495) 123-45-67" matches the second pattern as 7, 495 and 123-45-67, and the
	 * last group loses its non-digits, giving "7-495-1234567". "+7 4951234567" has only one
	 * separator, so the third pattern splits it into three digits, then at least four:
	 * "7-495-1234567".
	 */
	static String corectMegaplanPhone(String _phone)
	{
		String _phoneStr = _phone.trim();
		if (TextUtils.isEmpty(_phoneStr))
			return "";
		Pattern pattern = null;
		Matcher matcher = null;
		pattern = Pattern.compile("^\\d+\\-\\d+\\-\\d+$");	
		matcher = pattern.matcher(_phoneStr);    
		if (matcher.matches()) 
			return _phoneStr;
		pattern = Pattern.compile("^[\\+]?(\\d+)\\D+(\\d+)\\D+(\\d+.+)$");	
		matcher = pattern.matcher(_phoneStr);    
		if (matcher.matches()){
			String _code = matcher.group(1);
			String _tel = matcher.group(2);
			String _add = matcher.group(3);
			return _code+"-"+_tel+"-"+_add.replaceAll("\\D", "");
		}else{
			pattern = Pattern.compile("^[\\+]?(\\d+)\\D+(\\d{3})(\\d{4,})$");	
			matcher = pattern.matcher(_phoneStr);    
			if (matcher.matches()){
				String _code = matcher.group(1);
				String _tel = matcher.group(2);
				String _add = matcher.group(3);
				return _code+"-"+_tel+"-"+_add;
			}
		}	
		return null;
	}
	
	/**
	 * Posts an XML-RPC body to the Infusionsoft endpoint with the access token as a parameter and
	 * returns {status code, body}. It returns null when no security key is stored, when an
	 * exception occurs, or when a token refresh does not return "200" after a 401.
	 */
	private String[] infusionsoftXmlRequest(Context context,
			String accessToken, int flags, String infusionsoftDomen,
			String infusionsoftApp, String xml) {
		
		String[] retVal = null;
		if (TextUtils.isEmpty(CrmData.getCrmSecurityKey(context)))
			return retVal;
		
		// The value kept through CrmData.getCrmUrl serves as the session cookie; when it is empty,
		// getCookieInInfusionsoftCrm is called first.
		if (TextUtils.isEmpty(CrmData.getCrmUrl(context))) {
			Log.e("CardData", "infusionsoftRequest; Not cookie !!! ");
			getCookieInInfusionsoftCrm(context, accessToken, flags,
					infusionsoftDomen, infusionsoftApp, xml);
		}

		if (TextUtils.isEmpty(CrmData.getCrmUrl(context))) {
			Log.d("CardData", "infusionsoftRequest;  url + cookie");
			if (TextUtils.isEmpty(infusionsoftDomen)) {
				Log.d("CardData", "infusionsoftRequest;  url + cookie");
				getCookieInInfusionsoftCrm(context, accessToken, flags,
						infusionsoftDomen, infusionsoftApp, xml);
			}
		}

		String url = "https://api.infusionsoft.com/crm/xmlrpc/v1";
		Log.d("CardData",
				"infusionsoftRequest;  url: " + url);
		RestClient restClient = new RestClient(url);
		restClient.addParam("access_token", accessToken);
		restClient.addHeader("Content-Type", "text/xml");
		// Read again after the calls above, and sent as the Cookie header only if non-empty.
		String _cook = CrmData.getCrmUrl(context);
		if (!TextUtils.isEmpty(_cook))
			restClient.addHeader("Cookie", _cook);
		Log.d("CardData", "infusionsoftRequest;  xmlDate = " + xml);
		restClient.setXML(xml);
		try {
			restClient.execute(flags);
			String response = restClient.getResponse();
			int _curCode = restClient.getResponseCode();
			Log.d("CardData", "infusionsoftRequest;  code: " + _curCode
						+ ";  response = " + response);
			// On 401 the token is refreshed and the whole request repeated with the new token in
			// _token[1]. The retry's result, including null, becomes the return value.
			if (_curCode == 401) {
				// refresh the access token and retry
				String[] _token = refreshInfusionsoftToken(context);
				if (_token != null){
					if ("200".equalsIgnoreCase(_token[0])){
						retVal = infusionsoftXmlRequest(context,_token[1],
							flags, infusionsoftDomen,
							infusionsoftApp, xml);
					}
				}
			}else
				retVal = new String[] { "" + _curCode, response };

		} catch (Exception ex) {
			Log.e("CardData", "infusionsoftRequest; E: " + ex.getMessage());
		}
		return retVal;

	}
	
}
