/*
 * Pushes a scanned business card's fields into one of two web CRMs and creates or looks up the
 * related company records there. For the bpm side, bpmSearchOrCreateContragent finds an account by
 * name or falls back to bpmCreateContragent. sendToBpmOnlineCrmOld maps card fields and resolved
 * lookup ids into one JSON contact post. For the Bitrix side, sendToBitrix24 builds form
 * parameters for a lead or contact and may call bitrixGetCompanyId. After the record is created it
 * uploads attachments through bitrixAttachFile and then rewrites the record's comments. Failures
 * are reported through ErrorLog, and the shared NEED_SEND_ERROR flag is cleared whenever a
 * user-facing message has already been written.
 */
package com.fenvidex.businesscardreader;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;

public class CardData {

    /**
     * Static and shared by every instance; each send path below sets it to false after writing an
     * ErrorLog entry that explains the cause, such as a bad webhook or an invalid email. Nothing
     * in this class sets it back to true.
     */
    public static boolean NEED_SEND_ERROR = true;

    /**
     * Returns an existing account Id whose Name contains the title, otherwise whatever
     * bpmCreateContragent returns. Returns null for an empty title, or when the search request
     * itself yields null.
     */
    private String bpmSearchOrCreateContragent(Context context, String title) throws Exception {
        if(title.isEmpty()) {
            Log.e("CardData", "bpmSearchOrCreateContragent; title is empty");
            return null;
        }
        String id = "";
        String[] result = null;
        // Single quotes are doubled so the title stays inside the OData string literal, so O'Neil
        // becomes substringof('O''Neil', Name).
        String urlParam = "$select=Id&$filter=substringof('"+ title.replace("'", "''") + "', Name)";
        try {
            result = requestToBpmCrm(context, "AccountCollection", 1,
                    urlParam, true);
            if(result == null) {
                return null;
            }
            // requestToBpmCrm returns a pair: index 0 holds the status code as text and index 1
            // holds the body.
            String strResult = result[1];
            if("200".equalsIgnoreCase(result[0])) {
                JSONObject obj = new JSONObject(strResult);
                // Verbose OData wraps the rows as d.results; only the first match is used, even
                // when several accounts contain the title.
                JSONArray jsonArray = obj.optJSONObject("d").optJSONArray("results");
                if(jsonArray.length() > 0) {
                    obj = jsonArray.getJSONObject(0);
                    id = obj.getString("Id");
                    if(!TextUtils.isEmpty("id")) {
                        return id;
                    }
                }
            }
            // A non-200 status, an empty result list and a parse exception all fall through to the
            // create call below.
            Log.d("CardData", "bpmSearchOrCreateContragent; Contragent doesn't found. Creating new one.", 5);
        } catch (Exception e) {
            Log.e("CardData", "bpmSearchOrCreateContragent; E: " + e.getMessage());
        }
        return bpmCreateContragent(context, title);
    }

    /**
     * Creates an account named after the title and returns its new Id. Returns null for an empty
     * title and an empty string when the request gives no result, the status is not 200/201, the
     * body is missing, or an exception is caught.
     */
    private String bpmCreateContragent(Context context, String title) throws Exception {

        try {
            if (title.isEmpty()) {
                Log.e("CardData", "bpmCreateContragent; title is empty");
                return null;
            }
            String id = "";
            // Request body is a single-key object, e.g. {"Name":"Acme"}.
            String parameters = new JSONObject().put("Name", title).toString();
            String[] result = requestToBpmCrm(context, "AccountCollection", 3,
                    parameters, true);
            boolean codeOK = false;

            if(result == null) {
                return id;
            }
            // The status code is accepted as 201 or 200; any other code leaves id empty.
            if("201".equalsIgnoreCase(result[0]) || "200".equalsIgnoreCase(result[0])) codeOK = true;
            String strResult = result[1];
            if(codeOK) {
                if(strResult == null) {
                    return id;
                }
                JSONObject obj = new JSONObject(strResult);
                JSONObject dObj = obj.optJSONObject("d");
                // optString yields an empty string when d carries no Id, so callers must treat ""
                // as a failure.
                id = dObj.optString("Id");
            }
            return id;

        } catch (Exception e) {
            Log.e("CardData", "bpmCreateContragent; E: " + e.getMessage());
        }
        return "";
    }

    /**
     * Builds one contact JSON from card fields, resolves City, Region, Country and owner to ids
     * (creating missing lookup rows), then posts it. Returns true only on HTTP 201. Every failure
     * is logged through ErrorLog before false is returned.
     */
    private boolean sendToBpmOnlineCrmOld(String login, String pass, String url) throws Exception {
        // fieldForSend and bpmMetadataNames are index-aligned: card field i is written under
        // remote name i, so both arrays must change together.
        String[] fieldForSend = new String[]  { "CompanyPlusFullName", "FullName", "Work", "Mobile",
                "Fax", "Company", "JobPosition", "Web", "Email", "StreetAddress", "ZipCode", "Description"};

        String[] bpmMetadataNames = new String[]  { "LeadName", "Contact", "BusinesPhone", "MobilePhone",
                "Fax", "Account", "FullJobTitle", "Website", "Email", "Address", "Zip", "Notes"};
        // These extra card fields have no column of their own and are appended as labelled text to
        // the Description value.
        String[] socialFields = {"skype", "twitter", "facebook", "linkedin", "JobDepartment", "Home", "LeadSource"};
        String[] socialFields_Names = {"Skype", "Twitter", "Facebook", "LinkedIn", "Department", "Home", "Lead Source"};

        String[] bpmlookupFields = {"City", "Region", "Country", "Login"};
        String[] lookupFields_IdCollection = {"CityId", "RegionId", "CountryId", "OwnerId"};
        String[] lookupFields_Collection = {"CityCollection", "RegionCollection", "CountryCollection", "EmployeeCollection"};

        JSONObject jsObj = new JSONObject();

        for (int i = 0; i < fieldForSend.length; i++) {
            String fieldValue = getField(fieldForSend[i], 0);
            // For example, with Description "Met at fair", skype "ann.k" and LeadSource "Expo",
            // the value becomes "Met at fairSkype: ann.k; \rLead Source: Expo; \r".
            if (fieldForSend[i].equalsIgnoreCase("Description")) {
                for (int j = 0; j < socialFields.length; j++) {
                    String socialField = getField(socialFields[j], 0);
                    if (!TextUtils.isEmpty(socialField)) {
                        fieldValue += socialFields_Names[j] + ": " + socialField + "; \r";
                    }
                }
            }

            // Empty values are left out of the JSON entirely rather than sent as blanks.
            if (!TextUtils.isEmpty(fieldValue)) {
                jsObj.put(bpmMetadataNames[i], fieldValue);
            }
        }

        // The three lookup arrays are index-aligned: card field, target id column and the
        // collection searched for it.
        for (int i = 0; i < bpmlookupFields.length; i++) {
            String valueText = getField(bpmlookupFields[i], 0);
            // The Login entry ignores the card and uses the account login, so OwnerId resolves to
            // the signed-in user's employee record.
            if(bpmlookupFields[i].equalsIgnoreCase("Login")) {
                valueText = login;
            }
            if (!TextUtils.isEmpty(valueText)) {
                try {
                    String city_IdDestination = Crm.getIdByNameForCollectionInBpmOnlineCrm(login, pass, url,
                            lookupFields_Collection[i], "Name", valueText);
                    // The lookup helper can return the literal text "null", so that is treated the
                    // same as an empty id.
                    if (TextUtils.isEmpty(city_IdDestination) || city_IdDestination.equalsIgnoreCase("null")) { //create id by name
                        city_IdDestination = Crm.createIdByNameForCollectionInBpmOnlineCrm(login, pass, url,
                                lookupFields_Collection[i], "Name", valueText);
                    }
                    if (!TextUtils.isEmpty(city_IdDestination) &&
                            !city_IdDestination.equalsIgnoreCase("null"))
                        jsObj.put(lookupFields_IdCollection[i], city_IdDestination);
                } catch (Exception e) {
                    // One failed lookup aborts the whole send before any contact is posted.
                    ErrorLog.set(0, "", e.getLocalizedMessage(), false, ErrorLog.TypeTask.SAVE);
                    Log.e("CardData", "sendToBpmOnlineCrm; E: " + e.getMessage());
                    return false;
                }
            }
        }

        String jsonData = jsObj.toString();
        String urlStr = Crm.getBpmOnlineCrmApiServiceUrl(url) + "ContactCollection";
        Log.d("CardData", "sendToBpmOnlineCrm; jsonData = " + jsonData, 5);
        Log.d("CardData", "sendToBpmOnlineCrm; url = " + urlStr, 5);
        RestClient restClient = new RestClient(urlStr);
        restClient.addHeader("Content-Type", "application/json;odata=verbose");
        restClient.addHeader("Accept", "application/json;odata=verbose");
        restClient.addBaseAuthorization(login, pass);
        restClient.setJSON(jsObj);
        try {
            restClient.execute(3);
        } catch (Exception e) {
            ErrorLog.set(0, "", e.getLocalizedMessage(), false, ErrorLog.TypeTask.SAVE);
            Log.e("CardData", "sendToBpmOnlineCrm; E: " + e.getMessage());
            return false;
        }

        // The first U+FEFF character is stripped so the JSON parser below can read the body.
        String response = restClient.getResponse().replaceFirst("\uFEFF", "");

        Log.i("CardData", "sendToBpmOnlineCrm; response = " + response, 5);

        // Only 201 counts as success here; a 200 or any other code is treated as an error.
        if (restClient.getResponseCode() == 201) {
            return true;
        }
        if (response == null) {
            return false;
        }

        // Each known error code has its own body shape; other codes, such as 400, return false
        // without writing an ErrorLog entry.
        try {
            if (restClient.getResponseCode() == 401) {
                JSONObject jObj = new JSONObject(response);
                String message = jObj.optString("Message");
                String stackTrace = jObj.optString("StackTrace");
                String exceptionType = jObj.optString("ExceptionType");
                ErrorLog.set(restClient.getResponseCode(), "ExceptionType: " + exceptionType + "; StackTrace: " + stackTrace,
                        message, true, ErrorLog.TypeTask.SAVE);
                Log.e("CardData", "sendToBpmOnlineCrm; Error message: " + message + "; StackTrace: " + stackTrace +
                        "; ExceptionType: " + exceptionType, 1);
            } else if (restClient.getResponseCode() == 403) {
                ErrorLog.set(restClient.getResponseCode(), "Access denied", response, true, ErrorLog.TypeTask.SAVE);
                Log.e("CardData", "sendToBpmOnlineCrm; Error Message" + response + "; Code: Access denied");
            } else if (restClient.getResponseCode() == 500) {
                // The 500 body is nested as error, then innererror, then internalexception; a
                // missing level throws and is caught below.
                JSONObject jObj = new JSONObject(response);
                JSONObject job = jObj.getJSONObject("error");
                String code = job.optString("code");
                jObj = job.getJSONObject("innererror");
                String message = jObj.optString("message");
                String stackTrace = jObj.optString("stacktrace");
                String exceptionType = jObj.optString("type");
                String internalexception = jObj.getJSONObject("internalexception").getString("message");
                ErrorLog.set(restClient.getResponseCode(), code, internalexception, true, ErrorLog.TypeTask.SAVE);
                Log.e("CardData", "sendToBpmOnlineCrm; Error Internalexception: " + internalexception + "; Message" +
                        message + "; StackTrace: " + stackTrace + "; ExceptionType: " + exceptionType);
            }
        } catch (Exception e) {
            // When the error body cannot be parsed, the parse message is logged with the status
            // code instead of the server's text.
            ErrorLog.set(restClient.getResponseCode(), e.getLocalizedMessage(), "",
                    false, ErrorLog.TypeTask.SAVE);
            Log.e("CardData", "sendToBpmOnlineCrm; E0:" + e.getLocalizedMessage());
        }

        return false;
    }

    /**
     * Returns the ID of the company whose TITLE matches companyName ignoring case, creating the
     * company when none matches. Returns "" for an empty name, a missing webhook URL or any
     * failure.
     */
    private String bitrixGetCompanyId(Context context, String companyName) {
        if(TextUtils.isEmpty(companyName)) {
            return "";
        }
        try {
            RestClient restClient;
            // The stored CRM password value is the source for the webhook base URL.
            String urlStr = Crm.getCrmPassword(context);
            urlStr = Crm.bitrixGetUrlWithWebhook(urlStr, false);
            if(TextUtils.isEmpty(urlStr)) {
                return "";
            }
            restClient = new RestClient(urlStr + "/crm.company.list/");
            // The percent sign is sent URL-encoded as part of the filter key, and the list may
            // contain partial matches. The loop below therefore keeps only an exact title.
            restClient.addParam("filter[%25TITLE]", companyName);
            restClient.addParam("select[1]", "TITLE");
            restClient.addParam("select[2]", "ID");
            restClient.execute(1);
            if(restClient.getResponseCode() == 200) {
                JSONObject jsonObject;
                try {
                    jsonObject = new JSONObject(restClient.getResponse());
                    JSONArray jsonArray = jsonObject.getJSONArray("result");
                    if(jsonArray.length() > 0) {
                        String strTitle;
                        for(int pos = 0; pos < jsonArray.length(); pos++) {
                            jsonObject = jsonArray.getJSONObject(pos);
                            strTitle = jsonObject.optString("TITLE");
                            if(!TextUtils.isEmpty(strTitle) && strTitle.equalsIgnoreCase(companyName)) {
                                String comId = jsonObject.getString("ID");
                                Log.d("CardData", "bitrixGetCompanyId; find company: " + companyName);
                                return comId;
                            }
                        }
                    }
                } catch (Exception e) {
                    // A malformed list response is only logged; control still goes on to create
                    // the company.
                    Log.e("CardData", "bitrixGetCompanyId; E1: " + e.getMessage());
                }
            }
            //if company doesn't find - create new one
            restClient = new RestClient(urlStr + "/crm.company.add/");
            restClient.addParam("fields[" +
                    "TITLE]", companyName);
            restClient.addHeader("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
            Log.d("CardData", "bitrixGetCompanyId; try add company: " + companyName);
            restClient.execute(2);
            String response = restClient.getResponse();
            Log.d("CardData", "bitrixGetCompanyId; response = " + response, 5);
            if(restClient.getResponseCode() == 200) {
                JSONObject jsonObject = new JSONObject(response);
                // The add method returns the new numeric id in result, which is turned into a
                // string for the COMPANY_ID parameter.
                return "" + jsonObject.getInt("result");
            }
        } catch (Exception e) {
            Log.e("CardData", "bitrixGetCompanyId; E2: " + e.getMessage());
        }
        return "";
    }

    /**
     * Creates a lead or contact from the card, depending on Crm.isLeadNeedSave. It then uploads
     * any attached files and rewrites the record's comments to list them. Returns true when the
     * create call gives HTTP 200 with a positive result id. Returns false after logging the reason
     * otherwise.
     */
    private boolean sendToBitrix24(Context context, String urlStr, String appCode) throws Exception {
        // With a non-empty urlStr, the saved CRM account info is overwritten with a bare scheme
        // and empty values and a refresh message is logged. Outside multi mode the preferences
        // screen is opened, and nothing is sent.
        if(!TextUtils.isEmpty(urlStr)) {
            String text = context.getString(R.string.dlg_bitrix_refresh_connect);
            String webhook = "http://";
            //clean prefs
            Crm.saveCrmAccountInfo(context, webhook, "", "",
                    "", "", true);

            ErrorLog.set(0, text, "", false, ErrorLog.TypeTask.SAVE);
            if(!CrmData.isMultiMode()) {
                context.startActivity(new Intent(context, CrmPreferencesActivity.class));
            }
            return false;
        }

        // Index-aligned with bitrixMetadataNames. Several card fields share PHONE or WEB, and
        // those become numbered entries of one multi-value field.
        String[] fieldForSend = new String[]  { "FirstName", "LastName", "MiddleName",
                "Work", "Mobile", "Fax", "Company", "JobPosition", "Skype", "Web", "Twitter", "Facebook", "Linkedin",
                "Email", "StreetAddress", "City", "Region", "ZipCode", "Country", "DescrWithoutUrls"};

        String[] bitrixMetadataNames = new String[]  { "NAME", "LAST_NAME", "SECOND_NAME",
                "PHONE", "PHONE", "PHONE", "COMPANY_TITLE", "POST", "IM", "WEB", "WEB", "WEB", "LINKEDIN",
                "EMAIL", "ADDRESS", "ADDRESS_CITY", "ADDRESS_REGION", "ADDRESS_POSTAL_CODE",
                "ADDRESS_COUNTRY", "COMMENTS"};

        // The endpoint base is derived from appCode; the true flag is used only for the logged URL
        // on the next lines.
        urlStr = Crm.bitrixGetUrlWithWebhook(appCode, false);
        if(TextUtils.isEmpty(urlStr)) {
            NEED_SEND_ERROR = false;
            ErrorLog.set(0, context.getString(R.string.bitrix_webhook_error),
                    "", true, ErrorLog.TypeTask.SAVE);
            return false;
        }

        boolean isSaveAsLead = Crm.isLeadNeedSave(context);
        String addUrl = isSaveAsLead ? "/crm.lead.add/" : "/crm.contact.add/";
        urlStr += addUrl;
        RestClient restClient = new RestClient(urlStr);
        Log.d("CardData", "sendToBitrix24 url = " + Crm.bitrixGetUrlWithWebhook(appCode, true) + addUrl, 5);

        // numPhone and numWeb give each repeated PHONE or WEB entry its own index, so later values
        // do not overwrite earlier ones.
        int numPhone = 0;
        int numWeb = 0;
        String parameters = "";
        String descrWithoutUrls = "";

        for (int i = 0; i < fieldForSend.length; i++) {
            String fieldValue = getField(fieldForSend[i], 0);
            if (TextUtils.isEmpty(fieldValue)) {
                continue;
            }
            // For example, with Work and Mobile filled and Fax empty, this sends fields[PHONE][0]
            // with type Work and fields[PHONE][1] with type Mobile.
            if (bitrixMetadataNames[i].equalsIgnoreCase("phone")) {
                restClient.addParam(String.format("fields[%s][%d][%s]", bitrixMetadataNames[i], numPhone, "VALUE"), fieldValue);
                restClient.addParam(String.format("fields[%s][%d][%s]", bitrixMetadataNames[i], numPhone, "VALUE_TYPE"), fieldForSend[i]);
                numPhone++;
            } else if (bitrixMetadataNames[i].equalsIgnoreCase("web")) {
                restClient.addParam(String.format("fields[%s][%d][%s]", bitrixMetadataNames[i], numWeb, "VALUE"), fieldValue);
                if(!TextUtils.isEmpty(fieldForSend[i])) {
                    restClient.addParam(String.format("fields[%s][%d][%s]", bitrixMetadataNames[i], numWeb, "VALUE_TYPE"), fieldForSend[i]);
                }
                numWeb++;
            } else if (bitrixMetadataNames[i].equalsIgnoreCase("LINKEDIN")) {
                restClient.addParam(String.format("fields[WEB][%d][%s]", numWeb, "VALUE"), fieldValue);
                restClient.addParam(String.format("fields[WEB][%d][WEB]", numWeb, "VALUE_TYPE"), "WEB");
                numWeb++;
            } else if (bitrixMetadataNames[i].equalsIgnoreCase("im")) {
                restClient.addParam(String.format("fields[%s][%d][%s]", bitrixMetadataNames[i], 0, "VALUE"), fieldValue);
                restClient.addParam(String.format("fields[%s][%d][%s]", bitrixMetadataNames[i], 0, "VALUE_TYPE"), fieldForSend[i]);
            } else if (bitrixMetadataNames[i].equalsIgnoreCase("email")) {
                if (fieldValue.contains(" ")) {
                    String[] emails = fieldValue.split(" ");
                    boolean isEmailRight = false;
                    for (int ii = 0; ii < emails.length; ii++) {
                        if (Utils.isEmailValid(emails[ii])) {
                            restClient.addParam(String.format("fields[%s][%d][%s]", "EMAIL", ii, "VALUE"), emails[ii]);
                            isEmailRight = true;
                        }
                    }
                    if (!isEmailRight) {
                        NEED_SEND_ERROR = false;
                        ErrorLog.set(0, context.getString(R.string.invalid_email_address) + " - " + fieldValue,
                                "", true, ErrorLog.TypeTask.SAVE);
                        return false;
                    }
                } else {
                    if (Utils.isEmailValid(fieldValue)) {
                        restClient.addParam(String.format("fields[%s][%d][%s]", "EMAIL", 0, "VALUE"), fieldValue);
                    } else {
                        NEED_SEND_ERROR = false;
                        ErrorLog.set(0, context.getString(R.string.invalid_email_address) + " - " + fieldValue,
                                "", true, ErrorLog.TypeTask.SAVE);
                        return false;
                    }
                }
            } else if (!isSaveAsLead && fieldForSend[i].equalsIgnoreCase("company")) {
                String companyId = bitrixGetCompanyId(context, fieldValue.trim());
                if(!TextUtils.isEmpty(companyId)) {
                    restClient.addParam("fields[COMPANY_ID]", companyId);
                }
            } else {
                // The comment text is kept so the later update can rebuild COMMENTS with the
                // attachment part appended.
                if(fieldForSend[i].equalsIgnoreCase("DescrWithoutUrls")) {
                    descrWithoutUrls = fieldValue;
                }
                restClient.addParam(String.format("fields[%s]", bitrixMetadataNames[i]), fieldValue);
            }

        }

        // The title is "First Middle Last" with the gaps trimmed: first "Ann " trims to "Ann",
        // then adding Lee gives "Ann Lee".
        parameters = String.format("%s %s", getField("FirstName", 0), getField("MiddleName", 0)).trim();
        parameters = String.format("%s %s", parameters, getField("LastName", 0)).trim();
        restClient.addParam("fields[TITLE]", parameters);

        restClient.addParam("fields[STATUS_ID]", "NEW");
        // A stored campaign id becomes the source unless multi mode is on or none is stored, in
        // which case OTHER is used.
        String sourceId = Crm.getTmp2Value(context, "campaign_id");
        if(CrmData.isMultiMode() || TextUtils.isEmpty(sourceId)) {
            sourceId = "OTHER";
        }

        restClient.addParam("fields[SOURCE_ID]", sourceId);
        restClient.addParam("fields[OPENED]", "Y"); //make this unit public and available for all
        restClient.addParam("fields[SOURCE_DESCRIPTION]", "Business Card Reader"); //Source Description
        restClient.addHeader("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");

        // This encoded string is built only for the debug log; the request itself is sent from the
        // client's own parameter list.
        parameters = "";
        for (NameValuePair pair : restClient.getParams()) {
            String tmp = pair.getName() + "=" + URLEncoder.encode(pair.getValue(), "UTF-8");
            // The first pair is added without a leading ampersand; every later pair is joined with
            // one.
            if (parameters.length() > 1) {
                parameters = parameters + "&" + tmp;
            } else {
                parameters = parameters + tmp;
            }
        }

        Log.d("CardData", "sendToBitrix24 ;params: " + parameters, 5);

        try {
            restClient.execute(2);
        } catch (Exception e) {
            Log.e("CardData", "sendToBitrix24; E: " + e.getMessage());
            ErrorLog.set(0, e.getMessage(), "", false, ErrorLog.TypeTask.SAVE);
            return false;
        }

        String response = restClient.getResponse();
        Log.d("CardData", "sendToBitrix24; response = " + response, 5);

        if (restClient.getResponseCode() == 200) {
            try {
                JSONObject jsonObject = new JSONObject(response);
                // result holds the new record's id; a missing key throws and drops to the error
                // handling below.
                int result = jsonObject.getInt("result");
                //check for attached files
                String uri = getField("Attach", 0);
                if (TextUtils.isEmpty(uri)) {
                    return result > 0 ? true : false;
                }
                // A cached folder id is reused across sends; -1 means it is not yet known and must
                // be fetched.
                int folderId = GlobalVariables.bitrix24FolderIdNumber;
                if (folderId == -1) {
                    folderId = bitrixGetFolderIdForAttachFile(appCode);
                }
                // Without a folder the record is still reported as created; only a toast is shown
                // and one stored preference may be switched off.
                if (folderId == -1) {
                    showToastAttachError(context);
                    if(Crm.getBoolPrefsByKey(context, "btrnsdpaf")) {
                        Crm.savePrefsByKey(context, "btrnoaer", false);
                    }
                    return result > 0 ? true : false;
                }

                JSONArray jsArr = new JSONArray(uri);
                uri = "";
                boolean isAttachFiles = false;
                if (jsArr.length() > 0) {
                    for (int i = 0; i < jsArr.length(); i++) {
                        JSONObject obj = jsArr.getJSONObject(i);
                        if (obj == null) {
                            Log.e("CardData", "sendToBitrix24; attach file null json: item " + i);
                            continue;
                        }
                        uri = obj.optString("filePath");
                        // Each item's upload URL is stored back as crm_path (empty on failure),
                        // which getPartDescrAboutAttach then reads from the same array.
                        uri = bitrixAttachFile(context, appCode, uri, folderId);
                        if (TextUtils.isEmpty(uri)) {
                            Log.e("CardData", "sendToBitrix24; attach file Error item " + i);
                            obj.put("crm_path", "");
                            showToastAttachError(context);
                        } else {
                            obj.put("crm_path", uri);
                            isAttachFiles = true;
                        }
                    }
                }
                // When no file was uploaded, the cached folder id is reset so the next send looks
                // it up again.
                if (!isAttachFiles) { //if files not attached
                    GlobalVariables.bitrix24FolderIdNumber = -1;
                    return result > 0 ? true : false;
                }

                //update lead/contact
                String updMethod = isSaveAsLead ? "/crm.lead.update/" : "/crm.contact.update/";
                String partDescrAboutAttach = getPartDescrAboutAttach(jsArr);
                urlStr = Crm.bitrixGetUrlWithWebhook(appCode, false) + updMethod;
                restClient = new RestClient(urlStr);
                restClient.addHeader("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
                // The update targets the record just created, using the id from the create
                // response.
                restClient.addParam("id", "" + result);
                restClient.addParam("fields[COMMENTS]", (descrWithoutUrls + partDescrAboutAttach));

                // A failed comment update is only logged; the send still counts as successful
                // because the record already exists.
                try {
                    restClient.execute(1);
                    response = restClient.getResponse();
                    Log.d("CardData", String.format("sendToBitrix24; upd note code - %d response - %s ",
                            restClient.getResponseCode(), response), 5);
                } catch (Exception e) {
                    Log.e("CardData", "sendToBitrix24; E745: " + e.getMessage());
                }

                return result > 0 ? true : false;
            } catch (Exception e) {
                Log.e("CardData", "sendToBitrix24; E1: " + e.getMessage());
            }
        }

        String errorDescrFromServer = "";
        // 401 and 403 get resource messages, with appCode appended for 403, and clear
        // NEED_SEND_ERROR because the cause is already stated.
        if(restClient.getResponseCode() == 401) {
            errorDescrFromServer = context.getString(R.string.bitrix_webhook_error);
            NEED_SEND_ERROR = false;
        } else if(restClient.getResponseCode() == 403) {
            errorDescrFromServer = context.getString(R.string.http_error_404) + appCode;
            NEED_SEND_ERROR = false;
        }

        // For other codes, the server's error_description is used when the body is JSON and has
        // one.
        if(TextUtils.isEmpty(errorDescrFromServer)) {
            try {
                JSONObject job = new JSONObject(response);
                errorDescrFromServer = job.optString("error_description");
            } catch (Exception e) {
                Log.e("CardData", "sendToBitrix24; Er: " + e.getMessage());
            }
        }

        if(!TextUtils.isEmpty(errorDescrFromServer)) {
            ErrorLog.set(restClient.getResponseCode(), errorDescrFromServer,
                    "", true, ErrorLog.TypeTask.SAVE);
        } else {
            // When no description was found, the raw trimmed body is logged and marked differently
            // through the false flag.
            ErrorLog.set(restClient.getResponseCode(), response.trim(), "", false, ErrorLog.TypeTask.SAVE);
        }

        return false;
    }

    /**
     * Shows the attachment-failure toast; in multi mode the CRM type is inserted in parentheses so
     * the user can tell which CRM failed.
     */
    private void showToastAttachError(Context context) {
        String type = "";
        if(CrmData.isMultiMode()) {
            type = String.format("(%s)", Crm.getTypeOfCrm(context));
        }
        type = String.format(context.getString(R.string.toastErrorAttachFile), type);
        Utils.showToastOnUiThread(context, type);
    }

    /**
     * Uploads one local file as base64 into the given disk folder and returns its DETAIL_URL.
     * Returns "" when the file gives no content or the response has no URL, and null on a non-200
     * response or any exception. Callers check with TextUtils.isEmpty, so both count as failure.
     */
    private String bitrixAttachFile(Context context, String appCode, String pathFile, int folderId) {
        try {
            String folderId_param = "1";
            String base64ofFile;
            // A folderId of zero or below falls back to folder "1".
            if (folderId > 0) {
                folderId_param = "" + folderId;
            }
            base64ofFile = Utils.fileToBase64(pathFile);
            if (TextUtils.isEmpty(base64ofFile)) {
                return "";
            }
            Uri uri = Uri.parse(pathFile);
            // The stored file name is the last path segment, e.g. card_01.jpg from
            // /sdcard/bcr/card_01.jpg.
            String fileName = uri.getLastPathSegment();
            Log.d("CardData", "bitrixAttachFile; " + fileName);
            String urlStr = Crm.bitrixGetUrlWithWebhook(appCode, false) + "/disk.folder.uploadfile";
            RestClient restClient = new RestClient(urlStr);

            restClient.addParam("id", "" + folderId_param);
            // The upload sends the content as a two-element array, a fixed name at index 0 and the
            // base64 text at index 1, while data[NAME] sets the file's visible name.
            restClient.addParam("fileContent[0]", "BCR");
            restClient.addParam("fileContent[1]", base64ofFile);
            restClient.addParam("data[NAME]", fileName);

            restClient.execute(2);
            String response = restClient.getResponse();
            Log.d("CardData", String.format("bitrixAttachFile; code - %d response - %s ", restClient.getResponseCode(), response), 5);
            if (restClient.getResponseCode() == 200) {
                // A 200 response is expected to hold a result object; if result is missing,
                // getJSONObject throws and the method returns null.
                JSONObject jsonObject = new JSONObject(restClient.getResponse());
                jsonObject = jsonObject.getJSONObject("result");
                return jsonObject.optString("DETAIL_URL");
            }
        } catch (Exception e) {
            Log.e("CardData", "bitrixAttachFile; E: " + e.getMessage());
        }

        return null;
    }
}
