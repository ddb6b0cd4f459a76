/*
 * Sends one card to a Salesforce-style REST API as a lead or a contact, then optionally adds a
 * reminder task, a campaign membership and file attachments. sendToSalesForceCrm builds the JSON
 * body in one of two ways: from the custom field entries in cstmItemsList, or through
 * getSalesForceDataJson. It posts the body to the sobjects endpoint and reads back a pair of
 * status code and body. Errors go to ErrorLog. The method calls itself again after a token refresh
 * on a 401 session error, or after adding a rejected field to arrExcludeSalesForceFld, which keeps
 * its entries across those retries.
 */
package com.fenvidex.businesscardreader;

import android.content.Context;
import android.text.TextUtils;
import com.fenvidex.businesscardreader.recycleswipendrag.SettingItemView;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CardData {
	/**
	 * When non-null, the custom field path is used. Only entries that are SettingItemView
	 * instances are read; any other object in the list is passed over.
	 */
	private List<Object> cstmItemsList = null;
	/**
	 * On the custom field path, zero saves a lead and any other value saves a contact, overriding
	 * Crm.isLeadNeedSave.
	 */
	private int cstmFieldItem = 0;

    /**
     * Static, so it is shared by all instances. The shown code sets it to false only when no
     * usable email can be found, and never sets it back to true.
     */
    public static boolean NEED_SEND_ERROR = true;

    /**
     * Parallel to crmFieldsForSalesForceCrm: index i here pairs with index i there, e.g. "Work"
     * with "Phone" and "ZipCode" with "PostalCode". Both arrays must keep the same length.
     */
    private static final String[] bcrFieldsForSalesForceCrm = {"MiddleName", "FirstName", "LastName", "Company", "Work", "Mobile", "Fax", "JobDepartment", "JobPosition", "Web", "Email", "StreetAddress", "City", "Region", "ZipCode", "Country", "DescrWithoutUrls", "LeadStatus", "Latitude", "Longitude"};
    private static final String[] crmFieldsForSalesForceCrm = {"MiddleName", "FirstName", "LastName", "Company", "Phone", "MobilePhone", "Fax", "Department", "Title", "Website", "Email", "Street", "City", "State", "PostalCode", "Country", "Description", "Status", "Latitude", "Longitude"};
    /**
     * Field names the server rejected with INVALID_FIELD. It stays null until the first rejection
     * and then grows by one per retry. The shown code reads it only for logging after a successful
     * save.
     */
    private String[] arrExcludeSalesForceFld = null;

    private boolean sendToSalesForceCrm(Context context, String crmLogin, String crmPassword, String crmRedirectURI) throws Exception {

        boolean isSalesForceInpersonal = Utils.isSalesForceNewAuthorize(context);

        // With the new authorization flow the stored key is reused; otherwise a token is requested
        // with the login, password and redirect URI. An empty token ends the send with false.
        String token = ((isSalesForceInpersonal)? Crm.getCrmKey(context) : Crm.salesForceCrmGetToken(context, crmLogin, crmPassword, crmRedirectURI));
        if(TextUtils.isEmpty(token))
            return false;

        Log.d("CardData", "sendToSalesForceCrm; token received", 5);

        boolean bIsLeadNeedSave = Crm.isLeadNeedSave(context);

        JSONObject jsonData;
		String descriptionValue;
		String descriptionField;

		// Cstm Fields

		if(cstmItemsList != null){
			// bIsLeadNeedSave is recomputed here, so on this path the preference read above has no
			// effect.
			bIsLeadNeedSave = cstmFieldItem == 0;

			descriptionField = getDescriptionFieldName();

			// The value stored under "DescrWithoutUrls" is split on ';' by getMapFieldValue into a
			// JSON object, which is later looked up by each entry's crm_field.
			String mulitFieldsList = getField("DescrWithoutUrls", 0 );
			JSONObject item = getMapFieldValue( context, mulitFieldsList, ";" );
			// The mandatory field test runs before the null check below, so it may receive a null
			// item.
			if( !testCstmMandatoryField( context, item, null ) ){
				return false;
			}

			if( item == null ) {
				ErrorLog.set( 0, "", context.getString( R.string.err_handle_cstm_field_value ), true, ErrorLog.TypeTask.SAVE );
				return false;
			}

			Log.d( "CardData", "sendToSalesForceCrm; getMapFieldValue = " + item.toString(), 5 );

			jsonData = new JSONObject();
			descriptionValue = "";
			String additionalEmails = "";
			for( int x = 0; x < cstmItemsList.size(); x++ ) {
				if (cstmItemsList.get(x) instanceof SettingItemView) {
					SettingItemView item_view = (SettingItemView) cstmItemsList.get(x);

					JSONObject field_set = item_view.succGetFieldSet();
					if (field_set == null) {
						Log.e("CardData", "sendToSalesForceCrm; set error skip!!! ");
						continue;
					}

					// Entries flagged "ignore" and entries of crm_type "tp_campaign" are never
					// sent as record fields.
					if (field_set.optBoolean("ignore", false))
						continue;

					String crm_type = field_set.optString("crm_type", "");
					if ("tp_campaign".equalsIgnoreCase(crm_type))
						continue;

					String crmFld = field_set.optString("crm_field", "");
					if (TextUtils.isEmpty(crmFld)) {
						Log.e("CardData", "sendToSalesForceCrm; crmFld empty!!! ");
						continue;
					}

					// A field with no mapped value becomes "", and empty values are never put into
					// jsonData.
					String value = item.optString(crmFld, "");

					if(value.contains("!#!"))
						value = value.replaceAll("!#!", " ");

					// A non-empty description is removed from item and held back. It is written
					// once after the loop so that extra emails can be appended to it.
					if(crmFld.equalsIgnoreCase(descriptionField) && !TextUtils.isEmpty(value)){
						item.remove(crmFld);
						descriptionValue = value;
						continue;
					}

					switch(crmFld){
						case "Email":
							if (!Utils.isEmailValid(value)) {
								String[] emails = Utils.getEmailsArrFromLine(value);
								if (emails != null) {
									value = emails[0];
									if (emails.length > 1) {
										additionalEmails = context.getString(R.string.additional_email) + " ";
										for( int y = 1; y < emails.length; y++)
											additionalEmails += emails[y] + "; ";
									}
								}else{
									NEED_SEND_ERROR = false;
									ErrorLog.set(0, context.getString(R.string.invalid_email_address) + " - " + value, "", true, ErrorLog.TypeTask.SAVE);
									return false;
								}
							}
							break;
						case "AccountId":
							// The listed punctuation is stripped before the name is resolved to an
							// account id. If resolution returns empty, the field is left out. If
							// the value was already empty after stripping, it falls through and is
							// skipped by the emptiness check.
							value = value.replaceAll("[!{}():%^-]", "").trim();
							if(!TextUtils.isEmpty(value)) {
								value = getSalesForceAccountId(context, value, token);
								if(TextUtils.isEmpty(value))
									continue;
							}
							break;
					}

					if (!TextUtils.isEmpty(value)) {
						JSONObject objFldItem = null;
						// When several metadata entries exist, the one whose "field" equals crmFld
						// wins. Otherwise the entry with the greatest "length" is used, and with
						// ">=" the later entry wins a tie. For example, lengths 40 and 80 with no
						// name match select the 80 entry.
						JSONArray arrFlds = item.optJSONArray( crmFld + "_serv\u0456ce");
						if(arrFlds != null) {
							if (arrFlds.length() > 1) {
								// prefer the entry for this field, otherwise the longest one
								int maxFldLenght = 0;
								JSONObject maxFldItem = null;
								for (int g = 0; g < arrFlds.length(); g++) {
									JSONObject iFld = arrFlds.optJSONObject(g);
									if (iFld != null) {
										String fld = iFld.optString("field");
										int iFldLen = iFld.optInt("length", 0);
										if (iFldLen >= maxFldLenght) {
											maxFldLenght = iFldLen;
											maxFldItem = iFld;
										}
										if (crmFld.equalsIgnoreCase(fld)) {
											objFldItem = iFld;
											break;
										}
									}
								}
								if (objFldItem == null)
									objFldItem = maxFldItem;
							} else
								objFldItem = arrFlds.optJSONObject(0);
						}

						if( objFldItem != null ){
							int MaxSize = objFldItem.optInt("length", 0);
							// A limit of 0 means no cut. Otherwise an over-long value is cut to
							// MaxSize - 1 characters, so an 80-character value with a limit of 40
							// keeps 39.
							if(MaxSize > 0 && value.length() > MaxSize){
								Log.e("CardData", "sendToSalesForceCrm; Warning: cut field: " + crmFld, 5);
								value = value.substring(0, MaxSize - 1);
							}

							String fieldType = objFldItem.optString("crm_type");
							// For boolean fields, only "Yes" in any case becomes true; any other
							// text is sent as false. The value is stored as a JSON boolean rather
							// than a string.
							if("boolean".equalsIgnoreCase( fieldType )){
								value = value.equalsIgnoreCase("Yes")? "true" : "false";
                                jsonData.put(crmFld, value.equalsIgnoreCase("true"));
								continue;
							}
						}

						jsonData.put(crmFld, value);
					}
				}
			}

			// additionalEmails is appended after the held description, then the result is trimmed.
			// If both are empty, the description field is not sent.
			descriptionValue += " " + additionalEmails;
			descriptionValue = descriptionValue.trim();
			if(!TextUtils.isEmpty(descriptionValue))
				jsonData.put(descriptionField, descriptionValue);
		} else {

		// Default Fields

			if (bcrFieldsForSalesForceCrm.length != crmFieldsForSalesForceCrm.length) {
				// The two mapping arrays are paired by index, so a length mismatch stops the send
				// before any request is made.
				Log.e("CardData", "sendToSalesForceCrm; bcrFieldsForSalesForceCrm.length != crmFieldsForSalesForceCrm.length");
				return false;
			}

            ErrorLog.Clear();
            jsonData = getSalesForceDataJson(context, bIsLeadNeedSave, token);
            if (jsonData == null)
                return false;

            // Stops without sending while the authorization launch flag is set.
            if (Utils.isLaunchAuthorize(context)) {
                // show auth
                return false;
            }

            if (!bIsLeadNeedSave) {
                // For contacts the token is obtained again after building the data.
                // getSalesForceDataJson received the earlier token.
                token = ((Utils.isSalesForceNewAuthorize(context)) ? Crm.getCrmKey(context) : Crm.salesForceCrmGetToken(context, crmLogin, crmPassword,
                        crmRedirectURI));

                if (TextUtils.isEmpty(token))
                    return false;
            }

            // The description is kept so that the attachment update below can write the old text
            // followed by the attachment links.
            descriptionValue = jsonData.optString("Description");
            descriptionField = "Description";
        }

        String urlApi = "services/data/v20.0/";
        // Example endpoint path: "services/data/v20.0/sobjects/lead/" for a lead, "…/contact/" for
        // a contact.
        urlApi += String.format("sobjects/%s/", ((bIsLeadNeedSave) ? "lead" : "contact"));

        String urlApiSave = Crm.getSalesForceCrmApiSaveUrl(Crm.getCrmUrl(context), urlApi);

        Log.d("CardData", "sendToSalesForceCrm; url = " + urlApiSave + "; jsonData = " + jsonData.toString(), 5);

        ErrorLog.Clear();
        // response[0] holds the status code as text and response[1] the body. A null result ends
        // the send with false.
        String[] response = Crm.salesforceRequest(context, token, urlApiSave, 3, jsonData.toString(), true);
        if (response == null)
            return false;

        int responseCode = Utils.strToInt(response[0], 0);
        String responseJsonStr = response[1];

        // 201 is the only code treated as created. Its body is read for "success" and "id".
        if (responseCode == 201) {
            if (TextUtils.isEmpty(responseJsonStr))
                return false;

            JSONObject responseJson = new JSONObject(responseJsonStr);
            if (responseJson.getBoolean("success")) {
                if (arrExcludeSalesForceFld != null)
                    Log.d("CardData", "sendToSalesForceCrm; with exclude fields ", 5);

                String crmId = responseJson.optString("id");
                if (crmId == null)
                    return false;

                // The reminder, campaign and attachment steps only log their own failures; the
                // method still returns true.
                if (Utils.isRemainder(context))
                    remindSalesForceCreate(context, token, crmId);

                if (Utils.isCampaign(context))
                    addContactToCampaign(context, token, crmId, bIsLeadNeedSave);

                // "Attach" holds a JSON array of objects with "filePath" and "cardNote". Item x is
                // uploaded under the name "<cardNote>_<x>." followed by what getFileExt returns.
                String attachFld = getField("Attach", 0);
                if (!TextUtils.isEmpty(attachFld)) {
                    try {
                        JSONArray arrAttch = new JSONArray(attachFld);
                        boolean needUpdateAttachInDescription = false;
                        JSONObject item;
                        for (int x = 0; x < arrAttch.length(); x++) {
                            item = arrAttch.getJSONObject(x);
                            if (item != null) {
                                String attachUrl = salesForceAttachFiles(context, token, item.optString("filePath"), String.format("%s_%d.", item.optString("cardNote"), x), crmId, bIsLeadNeedSave);
                                if (TextUtils.isEmpty(attachUrl)) {
                                    Log.e("CardData", "sendToSalesForceCrm; attach file Error item " + x);
                                    // An empty crm_path marks a failed upload, so
                                    // getPartDescrAboutAttach leaves that item out.
                                    item.put("crm_path", "");
                                    showToastAttachError(context);
                                    continue;
                                }

                                item.put("crm_path", attachUrl);
                                needUpdateAttachInDescription = true;
                            } else
                                Log.e("CardData", "sendToSalesForceCrm; attach file null json: item " + x);
                        }

                        // The description is patched only if at least one upload produced a URL.
                        if (needUpdateAttachInDescription && !salesforceUpdateDescription(context, token, descriptionField, crmId, getPartDescrAboutAttach(arrAttch), bIsLeadNeedSave, descriptionValue))
                            Log.e("CardData", "sendToSalesForceCrm attach descr update Er");
                    } catch (Exception e) {
                        // Any failure while parsing or uploading attachments is logged, and the
                        // save still counts as done.
                        Log.e("CardData", "sendToSalesForceCrm; E56: " + e.getMessage());
                    }
                }

                return true;
            }

            // A 201 with "success" false is read as an error object with "message" and "code".
            JSONObject jsonError = responseJson.getJSONObject("error");
            String errmes = jsonError.optString("message");
            String erCode = jsonError.optString("code");

            ErrorLog.set(responseCode, erCode, errmes, false, ErrorLog.TypeTask.SAVE);

            Log.e("CardData", "sendToSalesForceCrm; Error code: " + erCode + "; message: " + errmes, 5);
        } else if (Utils.isSalesForceNewAuthorize(context) && (responseCode == 401) && (responseJsonStr.contains("INVALID_SESSION_ID") || responseJsonStr.contains("INVALID_HEADER_TYPE"))) {
            // Only on the new authorization flow, and only for these two 401 session errors.
            // newToken itself is not passed; the repeated call obtains its token again at the top.
            String newToken = Crm.salesForceCrmGetTokenNew(context, crmRedirectURI);

            if (TextUtils.isEmpty(newToken))
                return false;

            return sendToSalesForceCrm(context, crmLogin, crmPassword, crmRedirectURI);
        } else {
            try {
                // Any other status is expected to carry an array whose first object has
                // "errorCode" and "message". A missing part throws, and the exception message is
                // then recorded instead.
                JSONArray jsonResponse = new JSONArray(responseJsonStr);
                JSONObject item = jsonResponse.getJSONObject(0);

                if (item == null)
                    throw new Exception("Error read JObject!");

                String erCode = item.optString("errorCode", "");
                if (TextUtils.isEmpty(erCode))
                    throw new Exception("Error read errorCode");

                String erMessage = item.optString("message", "");
                if (TextUtils.isEmpty(erMessage))
                    throw new Exception("Error read message");

                if (responseCode == 400) {
                    if ("INVALID_FIELD".equalsIgnoreCase(erCode)) {
                        // The name derived from the message with this pattern is added to the
                        // exclusion list. If it was newly added, the whole send is repeated;
                        // otherwise the error is recorded and false is returned.
                        String invalidField = Utils.hidePartStr(erMessage, "(.*\\')(\\w+)\\'.*$", 1, "").trim();
                        if (!TextUtils.isEmpty(invalidField)) {
                            // addFieldToExcludeArrSalesForce refuses duplicates and stops adding
                            // once the list holds 11 names, which limits how many times this path
                            // can repeat the send.
                            if (addFieldToExcludeArrSalesForce(invalidField))
                                return sendToSalesForceCrm(context, crmLogin, crmPassword, crmRedirectURI);

                            ErrorLog.set(responseCode, erCode, erMessage, true, ErrorLog.TypeTask.SAVE);
                            return false;
                        }
                    } else if ("FIELD_INTEGRITY_EXCEPTION".equalsIgnoreCase(erCode) && !CrmData.isMultiMode()) {
                        // Outside multi mode, an integrity error is prefixed with the custom
                        // fields setting title, separated by a blank line.
                        erMessage = String.format("%s\n\n%s", context.getString(R.string.setting_cust_fields), erMessage);
                    }
                }

                String[] msg_details = Utils.getSmartDescriptionError(context, "salesforcecrm", responseCode, erCode, erMessage);

                // The third element is compared as the text "true" to get the flag passed to
                // ErrorLog.
                ErrorLog.set(responseCode, msg_details[0], msg_details[1], msg_details[2].equalsIgnoreCase("true"), ErrorLog.TypeTask.SAVE);
            } catch (Exception e) {
                ErrorLog.set(responseCode, "", e.getMessage(), false, ErrorLog.TypeTask.SAVE);

                Log.e("CardData", String.format("sendToSalesForceCrm; Error code: %d; message: %s", responseCode, e.getMessage()));
            }
        }

        return false;
    }

	/**
	 * Groups the uploaded links by consecutive cardNote, compared case-insensitively. For notes A,
	 * A, B with links u1, u2, u3 it returns "A: u1, u2;\rB: u3". A note that repeats after a
	 * different one starts a new group, and any exception yields "".
	 */
	private String getPartDescrAboutAttach(JSONArray arrAttch) {
		String part = "";
		try{
			String lastCardNote = "";
			for (int x = 0; x < arrAttch.length(); x++) {
				JSONObject item = arrAttch.getJSONObject(x);
				if(item != null){
					String crm_path = item.optString("crm_path");
					if(!TextUtils.isEmpty(crm_path)){
						String cardNote = item.optString("cardNote");
						if(cardNote.equalsIgnoreCase(lastCardNote)){
							part = String.format("%s, %s", part, crm_path);
						}else{
							lastCardNote = cardNote;
							String separator = (TextUtils.isEmpty(part)) ? "" : ";\r";
							part = String.format("%s%s%s: %s", part, separator, cardNote, crm_path);
						}
					}
				}
			}
		}catch (Exception e){
			Log.e("CardData", String.format("getPartDescrAboutAttach; E: %s", e.getMessage()));
			part = "";
		}

		return part;
	}

    /**
     * Returns a URL built from the CRM base URL and the new attachment id, or "" when there is no
     * token, the file gives no Base64 text, the status is not 201, or anything throws.
     */
    private String salesForceAttachFiles(Context context, String token, String filePath, String fileName, String CrmId, boolean isLead){
		if(TextUtils.isEmpty(token))
			return "";

		String fileBas64 = Utils.fileToBase64(filePath);
		if(TextUtils.isEmpty(fileBas64))
			return "";

		// The attachment is linked to the saved record through its ParentId.
		String data = "ParentId";

		JSONObject obj = new JSONObject();
		try {
			obj.put(data, CrmId);
			obj.put("Name", fileName + Utils.getFileExt(filePath));
			obj.put("body", fileBas64);

			String urlCreateAttach = Crm.getSalesForceCrmApiSaveUrl(CrmData.getCrmUrl(context), String.format("%s%s/", "services/data/v20.0/sobjects/", "Attachment"));
			Log.d("CardData", "addFileToContactInSalesForceCrm; url = " + urlCreateAttach, 5);

			String[] response = Crm.salesforceRequest(context, token, urlCreateAttach, 3, obj.toString(), true);
			if(response == null)
				return "";

			int responseCode = Utils.strToInt(response[0], 0);
			String responseJson = response[1];
			if( responseCode == 201) {
				JSONObject json = new JSONObject(responseJson);
				if (json.getBoolean("success")) {
					String Id = json.getString("id");
					urlCreateAttach = Crm.getSalesForceCrmApiSaveUrl(CrmData.getCrmUrl(context), Id);
					Log.d("CardData", "addFileToContactInSalesForceCrm; attachment url = " + urlCreateAttach, 2);

					return urlCreateAttach;
				}
			}
		}catch (Exception e){
			Log.e("CardData", String.format("addFileToContactInSalesForceCrm; E: %s", e.getMessage()));
		}

		return "";
    }

	/**
	 * Replaces the description with oldDescr, a carriage return, and addDescr. The update is sent
	 * with an _HttpMethod parameter of PATCH, and only a 204 response counts as success. The
	 * declared JSONException can come from building the body.
	 */
	public boolean salesforceUpdateDescription(Context context, String token, String descriptionField, String ContactId, String addDescr, boolean isLead, String oldDescr) throws JSONException {
		if(TextUtils.isEmpty(token))
			return false;

		String urlApiSave = Crm.getSalesForceCrmApiSaveUrl(CrmData.getCrmUrl(context), String.format("%s%s/", "services/data/v20.0/sobjects/", ((isLead) ? "lead" : "contact") + "/" + ContactId));

		JSONObject obj = new JSONObject();
		obj.put(descriptionField, oldDescr + "\r" + addDescr);

		Log.d("CardData", "salesforceUpdateDescription; url = " + urlApiSave, 5);
		Log.d("CardData", "salesforceUpdateDescription; new path = " + addDescr, 5);

		RestClient client = new RestClient(urlApiSave);
		client.setEnableTLS_1_1(true);
		client.addHeader("Content-Type", "application/json");
		client.addHeader("Authorization", "Bearer " + token);
		client.addParam("_HttpMethod", "PATCH");
		client.setJSON(obj);
		try {
			client.execute(3);
		} catch (Exception e) {
			Log.e("CardData", "salesforceUpdateDescription; E: " + e.getMessage());
			return false;
		}
		Log.d("CardData", "salesforceUpdateDescription; code - " + client.getResponseCode(), 5);

		if (client.getResponseCode() == 204)
			return true;

		return false;
	}

	/**
	 * Creates a task linked to the saved record through WhoId, due remind_task_value minutes from
	 * now; a negative setting counts as 0. All errors are only logged.
	 */
	private void remindSalesForceCreate(Context context, String token, String CrmContactId){
		JSONObject jsonRequest;

		try {
			jsonRequest = new JSONObject();
			jsonRequest.put("Priority", "Normal");
			jsonRequest.put("Status", "Not started");

			String descrOfRemind = Crm.getPrefsByKey(context, "remind_descr");
			if(!TextUtils.isEmpty(descrOfRemind))
				jsonRequest.put("Description", descrOfRemind);

			jsonRequest.put("WhoId", CrmContactId);
			jsonRequest.put("Subject", context.getString(R.string.remind_subj));

			Calendar currentDT = Calendar.getInstance();

			int remindTaskValue = Crm.getIntPrefsByKey(context, "remind_task_value");
			remindTaskValue = (remindTaskValue < 0) ? 0 : remindTaskValue;
			// The 60L makes the product long, so a large minute count cannot overflow int
			// arithmetic.
			long remindDateTime = currentDT.getTimeInMillis() + remindTaskValue * 60L * 1000L;  // in ms

			jsonRequest.put("IsReminderSet", true);
			SimpleDateFormat gmtFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			gmtFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
			// The UTC time "yyyy-MM-dd HH:mm:ss" has its single space replaced with 'T' for
			// ReminderDateTime. For ActivityDate the time part is dropped, keeping only the date.
			// For example, 90 minutes after 10:00 UTC gives a ReminderDateTime ending in
			// "T11:30:00".
			jsonRequest.put("ReminderDateTime", gmtFormat.format(new Date(remindDateTime)).replaceAll("[\\s]", "T"));
			jsonRequest.put("ActivityDate", gmtFormat.format(new Date(remindDateTime)).replaceAll("(\\s\\S+)$", ""));

			String urlCreateContactSave = Crm.getSalesForceCrmApiSaveUrl(Crm.getCrmUrl(context), String.format("%ssobjects/%s/", "services/data/v20.0/", "task"));
			Log.d("CardData", "remindSalesForceCreate; url = " + urlCreateContactSave + "; jsonData = " + jsonRequest.toString(), 5);

			Crm.salesforceRequest(context, token, urlCreateContactSave, 3, jsonRequest.toString(), true);
		}catch (Exception e){
			Log.e("CardData", String.format("remindSalesForceCreate; E %s", e.getMessage()));
		}
	}
	
	/**
	 * Adds the saved record to the campaign stored under "campaign_id", linked as LeadId or
	 * ContactId with status "Sent". It does nothing without a token or a campaign id.
	 */
	private void addContactToCampaign(Context context, String token, String CrmContactId, boolean isLead){
		if(TextUtils.isEmpty(token))
			return;

		String CampainId = Crm.getTmp2Value(context, "campaign_id");
		if(TextUtils.isEmpty(CampainId))
			return;
		
		JSONObject jsonRequest = new JSONObject();
		try{
			jsonRequest.put("CampaignId", CampainId);
			if(isLead)
				jsonRequest.put("LeadId", CrmContactId);
			else
				jsonRequest.put("ContactId", CrmContactId);
			jsonRequest.put("Status", "Sent");

			String urlCreateContactSave = Crm.getSalesForceCrmApiSaveUrl(CrmData.getCrmUrl(context), String.format("%s%s/", "services/data/v20.0/sobjects/", "CampaignMember"));
			Log.d("CardData", "addContactToCampaign; url = " + urlCreateContactSave + "; jsonData = " + jsonRequest.toString(), 5);

			Crm.salesforceRequest(context, token, urlCreateContactSave, 3, jsonRequest.toString(), true);
		}catch (Exception e){
			Log.e("CardData", String.format("addContactToCampaign; E %s", e.getMessage()));
		}
	}
		
	/**
	 * Returns true only when the name is newly stored. It returns false for an empty name, a
	 * case-insensitive duplicate, or when the list already holds more than 10 names. Each addition
	 * copies into a one-longer array.
	 */
	private boolean addFieldToExcludeArrSalesForce(String field){
		if(TextUtils.isEmpty(field))
			return false;

		if(arrExcludeSalesForceFld == null){
			arrExcludeSalesForceFld = new String[1];
			arrExcludeSalesForceFld[0] = field;
			return true;
		}

		if(arrExcludeSalesForceFld.length > 10)
			return false;

		for( int x = 0; x < arrExcludeSalesForceFld.length; x++)
			if(field.equalsIgnoreCase(arrExcludeSalesForceFld[x]))
				return false;

		int old_len = arrExcludeSalesForceFld.length;
		String[] tmp = new String[ old_len + 1];
		System.arraycopy(arrExcludeSalesForceFld, 0, tmp, 0, old_len);
		tmp[old_len] = field;

		int new_len = old_len + 1;
		arrExcludeSalesForceFld = new String[new_len];
		System.arraycopy(tmp, 0, arrExcludeSalesForceFld, 0, new_len);
		return true;
	}

	/**
	 * Puts a backslash before every listed character, e.g. "a-b(c)" becomes "a\-b\(c\)". The
	 * backslash is handled first, so the backslashes added for later characters are not escaped a
	 * second time. Null or empty input is returned unchanged.
	 */
	private String corectionStringForSearch(String sInput) {
		char[] specialSymbols = {'\\', '?', '&', '|', '!', '{', '}', '[', ']', '(', ')', '^', '~', '*', ':', '"', '\'', '+', '-'};

		if (TextUtils.isEmpty(sInput))
			return sInput;

		for (char specialSymbol : specialSymbols)
			sInput = corectionStrOnChar(sInput, specialSymbol);

		return sInput;
	}

	private String corectionStrOnChar(String str, char ckar) {
		int pos = str.indexOf(ckar);
		if (pos < 0)
			return str;

		// Escapes the first occurrence and recurses on the rest of the string, so every occurrence
		// is escaped and the recursion depth equals the number of occurrences.
		return String.format("%s\\%s%s", str.substring(0, pos), ckar, corectionStrOnChar(str.substring(pos + 1, str.length()), ckar));
	}
}
