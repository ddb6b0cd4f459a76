/*
 * Builds a contact record from the card's fields and posts it to one of two CRMs. It also finds or
 * creates a "BCR Note" custom field and a company id for those records. sendToPipelineDealsCrm and
 * sendToPipedriveCrm walk parallel arrays of card field names and CRM keys by index, read each
 * value through getField, reshape it into JSON and send it through Crm request helpers whose
 * result holds a status code at index 0 and a body at index 1. Failures are reported through the
 * static ErrorLog. The static NEED_SEND_ERROR flag is cleared when a validation message has
 * already been logged. The amo custom field id is cached in GlobalVariables, so later calls skip
 * the network lookup.
 */
package com.fenvidex.businesscardreader;

import android.content.Context;
import android.text.TextUtils;

import com.fenvidex.businesscardreader.recycleswipendrag.SettingItemView;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CardData {

    /**
     * Static, so it is shared by every instance; this file only ever sets it to false, on
     * validation failures that have already written their own ErrorLog message.
     */
    public static boolean NEED_SEND_ERROR = true;

    /**
     * When null, sendToPipedriveCrm uses its fixed field arrays; when set, each SettingItemView
     * entry supplies its own CRM mapping and all other entries are skipped.
     */
    private List<Object> cstmItemsList = null;

    /**
     * Paired by index with crmFieldsForPipelineDealsCrm, e.g. index 3 "Work" is sent as "phone".
     * MiddleName must come before FirstName and JobDepartment before JobPosition, because their
     * values are held and appended to the later field rather than sent under their own keys.
     */
    private final static String[] bcrFieldsForPipelineDealsCrm = {
            "MiddleName",   "FirstName",    "LastName",
            "Work",         "Mobile",       "Fax",
            "JobDepartment","JobPosition",  "Company",
            "Web",          "Email",        "StreetAddress",
            "City",         "Region",       "ZipCode",
            "Country",      "skype",        "twitter",
            "facebook",     "linkedin",     "Description"
    };
    private final static String[] crmFieldsForPipelineDealsCrm = {
            "MiddleName",           "first_name",    "last_name",
            "phone",                "mobile",        "fax",
            "JobDepartment",        "position",      "company_name",
            "website",              "email",         "work_address_1",
            "work_city",            "work_state",    "work_postal_code",
            "work_country",         "instant_message","twitter",
            "facebook_url",         "linked_in_url", "summary"
    };

    /**
     * Returns true only when the CRM answers with status "200"; every other outcome logs to
     * ErrorLog and returns false.
     */
    private boolean sendToPipelineDealsCrm(Context aC, String aCrmFullUrl) throws Exception {

        // The loop below indexes both arrays with the same i, so a length mismatch would send
        // values under the wrong keys or overrun the shorter array.
        if(bcrFieldsForPipelineDealsCrm.length != crmFieldsForPipelineDealsCrm.length) {
            Log.e("CardData", "sendToPipelineDealsCrm; bcrFieldsForPipelineDealsCrm.length != crmFieldsForPipelineDealsCrm.length");
            return false;
        }

        // The record type comes from a Crm preference and is added to the person object after the
        // loop.
        String bType = Crm.isLeadNeedSave(aC)? "Lead" : "Contact";
        String bName = "";
        String bNick = "";
        String bDep = "";
        String tmpStr;

        JSONObject json =  new JSONObject();

        for(int i = 0; i < bcrFieldsForPipelineDealsCrm.length; i++) {
            bName = getField(bcrFieldsForPipelineDealsCrm[i], 0).trim();
            // The middle name is only remembered here; its CRM key "MiddleName" is never sent.
            if (bcrFieldsForPipelineDealsCrm[i].equalsIgnoreCase("MiddleName")) {
                bNick = bName.trim();
            } else {
                if (bcrFieldsForPipelineDealsCrm[i].equalsIgnoreCase("JobDepartment")) {
                    bDep = bName;
                } else {
                    // Example: FirstName "Ann" with MiddleName "Lee" is sent as first_name "Ann
                    // Lee".
                    if (bcrFieldsForPipelineDealsCrm[i].equalsIgnoreCase("FirstName") && !TextUtils.isEmpty(bNick))
                        bName = String.format("%s %s", bName, bNick).trim();
                    // Example: JobPosition "Manager" with JobDepartment "Sales" is sent as
                    // position "Manager Sales".
                    if (bcrFieldsForPipelineDealsCrm[i].equalsIgnoreCase("JobPosition") && !TextUtils.isEmpty(bDep))
                        bName = String.format("%s %s", bName, bDep).trim();
                    if (bcrFieldsForPipelineDealsCrm[i].equalsIgnoreCase("email")) {
                        // A blank email is simply omitted, not treated as an error.
                        if (TextUtils.isEmpty(bName))
                            continue;
                        if (!Utils.isEmailValid(bName))
                        {
                            // A single invalid token aborts the whole send; a space-separated list
                            // is reduced to its first token that passes isEmailValid. For example,
                            // with three tokens where only the second is valid, only the second is
                            // sent.
                            if(!bName.contains(" ")) {
                                NEED_SEND_ERROR = false;
                                ErrorLog.set(0, aC.getString(R.string.invalid_email_address) + " - " + bName
                                        , "", true, ErrorLog.TypeTask.SAVE);
                                return false;
                            } else {
                                String[] emails = bName.split(" ");
                                tmpStr = "";
                                for (String e : emails)
                                    if (Utils.isEmailValid(e)) {
                                        tmpStr = e;
                                        break;
                                    }
                                if (TextUtils.isEmpty(tmpStr)) {
                                    NEED_SEND_ERROR = false;
                                    ErrorLog.set(0, aC.getString(R.string.invalid_email_address) + " - " + bName, "", true, ErrorLog.TypeTask.SAVE);
                                    return false;
                                }
                                bName = tmpStr;
                            }
                        }
                    }
                    // Empty values are left out of the JSON entirely rather than sent as empty
                    // strings.
                    if (!TextUtils.isEmpty(bName))
                        json.put(crmFieldsForPipelineDealsCrm[i], bName);
                }
            }
        }
        json.put("type", bType);
        JSONObject jsonM = new JSONObject();
        // The CRM expects the fields wrapped under a "person" key.
        jsonM.put("person", json);

        Log.d("CardData", "sendToPipelineDealsCrm; send to crm", 5);
        String[] resCrm = Crm.requestToPipelineDealsCrm(aC, aCrmFullUrl, 3,
                "people.json", "", jsonM);
        // A null result means the request produced no response, and nothing is logged here.
        if (resCrm == null)   return false;

        // Comparing against the literal keeps this safe if resCrm[0] is null.
        if("200".equalsIgnoreCase(resCrm[0]))
        {
            Log.d("CardData", "sendToPipelineDealsCrm; SUCC", 5);
            return true;
        }

        // The numeric status is used as the error code in the ErrorLog entries below.
        int httpResp = Utils.strToInt(resCrm[0], 0);
        try{
            // The error body is expected to be a JSON array whose first element carries "msg". A
            // parse failure or a blank msg (through the explicit throw) both end in the catch,
            // leaving the fallback below to log.
            JSONArray errors = new JSONArray(resCrm[1]);
            tmpStr = "";
            JSONObject ojError = errors.getJSONObject(0);
            if (ojError != null)
                tmpStr = ojError.optString("msg");
            if(!TextUtils.isEmpty(tmpStr))
            {
                String[] sErr = Utils.getSmartDescriptionError(aC, "pipelinedealscrm", httpResp, "", tmpStr);
                ErrorLog.set(httpResp, sErr[0], sErr[1], sErr[2].equalsIgnoreCase("true"), ErrorLog.TypeTask.SAVE);
            }
            else
                throw new Exception("");
        }catch(Exception e) {
            Log.e("CardData", "sendToPipelineDealsCrm; E: " + e.getMessage());
        }

        // Fallback: if nothing was logged above, the raw response body becomes the error text.
        if (!TextUtils.isEmpty(resCrm[1]) && !ErrorLog.isError())
            ErrorLog.set(httpResp, resCrm[1], "", false, ErrorLog.TypeTask.SAVE);

        return false;
    }

    /**
     * Returns "userId;fieldId" from the account JSON, for example current_user 7 and a contact
     * field "BCR Note" (case-insensitive) with id 42 give "7;42". It returns "userId; " when no
     * such field exists, and null on any parse error.
     */
    private String getIdAmoCustomField(String aJsonStr)
    {
        int idCurrentUser = 0;
        String idCrmCstmField = "";
        String cstmName = "", cstmId="";

        try {
            JSONObject jAC = new JSONObject(aJsonStr);
            JSONObject resp = jAC.getJSONObject("response");
            JSONObject accObj = resp.getJSONObject("account");
            idCurrentUser = accObj.getInt("current_user");
            JSONObject contactsArr = accObj.getJSONObject("custom_fields");
            JSONArray customFieldsArr = contactsArr.getJSONArray("contacts");
            for(int n = 0; n < customFieldsArr.length(); n++)
            {
                JSONObject object = customFieldsArr.getJSONObject(n);
                cstmName = object.optString("name");
                if(!TextUtils.isEmpty(cstmName) && cstmName.equalsIgnoreCase("BCR Note")) {
                    cstmId = object.optString("id");
                    idCrmCstmField = idCurrentUser + ";" + cstmId;
                    break;
                }
            }
            if(TextUtils.isEmpty(idCrmCstmField)) {
                // The trailing space matters: String.split drops trailing empty strings, so "7;"
                // would split into one element, while "7; " gives two, and the caller reads ar[1].
                idCrmCstmField = idCurrentUser + "; ";
            }
            return idCrmCstmField;
        }catch(Exception e) {
            Log.e("CardData", "getIdAmoCustomField E " + e.getMessage());
        }
        return null;
    }

    /**
     * Returns the amo custom field id: from the cache, else by looking it up in the current
     * account, else by creating the field. Any failure yields "".
     */
    private String getAmoCustomField(Context aC, String aCrmFullUrl)
    {
        String amoCustField = "";

        Log.d("CardData", "getAmoCustomField", 5);
        // Once cached in GlobalVariables, no request is made for the rest of the process.
        if(!TextUtils.isEmpty(GlobalVariables.amoCrmCustomField)) {
            amoCustField = GlobalVariables.amoCrmCustomField;
            return amoCustField;
        }

        try {
            String httpUrl = String.format("%s/private/api/v2/json/accounts/current",
                    Utils.trimEndingW(Crm.getCrmUrl(aC)));

            String[] resCrm = requestToAmoCrm(aC, httpUrl, 1, "", true);
            if(resCrm == null)   return "";

            String response = resCrm[1];

            String idAmoCstmField = getIdAmoCustomField(response);
            // Covers both the null from a parse error and an empty result.
            if(TextUtils.isEmpty(idAmoCstmField)) {
                return "";
            }

            // ar[0] is the current user id and ar[1] is the field id or a single space when the
            // field is missing.
            String[] ar = idAmoCstmField.split(";");
            if(!TextUtils.isEmpty(ar[1].trim())) {
                GlobalVariables.amoCrmCustomField = ar[1].trim();
                amoCustField = ar[1].trim();
            }
            else
            {
                httpUrl = String.format("%s/private/api/v2/json/fields/set",
                        Utils.trimEndingW(Crm.getCrmUrl(aC)) );

                String fildType = "1"; String fildName = "BCR Note";
                // Creates a field named "BCR Note" of type 1, with the user id from ar[0] as its
                // origin.
                String sjson = String.format("{\"request\":{\"fields\":{\"add\":[{\"name\": \"%s\",\"type\":%s,\"disabled\":0,\"element_type\":1,\"origin\":\"%s\"}]}}}"
                        , fildName, fildType, ar[0]);
                Log.d("CardData", "getAmoCustomField create field " + sjson);

                resCrm = requestToAmoCrm(aC, httpUrl, 3, sjson, true);
                if(resCrm == null)
                    return "";
                response = resCrm[1];

                // Only a "200" reply is parsed; the new id is read from response.fields.add[0].id
                // and cached, so the next call returns it directly.
                if("200".equalsIgnoreCase(resCrm[0]))
                {
                  JSONObject js2 = new JSONObject(response);
                  response = js2.getJSONObject("response").getJSONObject("fields").getJSONArray("add").
                          getJSONObject(0).optString("id");
                  GlobalVariables.amoCrmCustomField = response;
                  amoCustField = GlobalVariables.amoCrmCustomField;
                    Log.d("CardData", "getAmoCustomField create field id:" + amoCustField);
                }
                else
                {
                    Log.e("CardData", "getAmoCustomField failed req:" + response);
                    amoCustField = "";
                }
            }

            return amoCustField;
        }catch(Exception e) {
            Log.e("CardData", "getAmoCustomField E:" + e.getMessage());
        }

        return "";
    }

    /**
     * Returns the key of the person field named "BCR Note", creating a text field with that name
     * when none exists. It returns "" on a failed request and whatever was found so far on an
     * exception.
     */
    private String getPipedriveCustomField(Context aC)
    {
        String crmField = "";
        String tmp1 = "";
        String tmp2 = "";

        Log.d("CardData", "getPipedriveCustomField", 5);
        try{

            String[] resCrm = Crm.requestToPipedriveCrm(aC, 1, "personFields",
                    "", null, true);
            if (resCrm == null)   return "";

            if(!"200".equalsIgnoreCase(resCrm[0]))
            {
                Log.e("CardData", "getPipedriveCustomField; FAIL; code - " + resCrm[0]);
                return "";
            }

            String sResp = resCrm[1];
            JSONObject allPers = new JSONObject(sResp);

            JSONArray json = allPers.optJSONArray("data");
            if(json != null) {
                // Scans from the last entry backwards, so if several fields share the name, the
                // one listed last wins.
                for (int i = json.length() - 1; i > -1; i--)
                {
                    JSONObject obj = (JSONObject) json.get(i); if(obj == null) return "";
                    tmp1 = obj.optString("key");
                    tmp2 = obj.optString("name");
                    if (tmp2.equalsIgnoreCase("BCR Note"))
                    {
                        crmField = tmp1;
                        Log.d("CardData", "getPipedriveCustomField Seek! key ; " + tmp1 + "  name : " + tmp2, 1);
                        break;
                    }
                }

                // The create step runs only when the list reply contained a "data" array.
                if(TextUtils.isEmpty(crmField)) // Create
                {
                    JSONObject body = new JSONObject();
                    String typeFld = "text"; tmp1 = "BCR Note";
                    body.put("name", tmp1);
                    body.put("field_type", typeFld);

                    resCrm = Crm.requestToPipedriveCrm(aC, 3, "personFields", "", body, true);
                    if (resCrm == null)   return "";

                    // Creation is judged by "201", unlike the "200" expected for the list request
                    // above.
                    if("201".equalsIgnoreCase(resCrm[0]))
                    {
                        sResp = resCrm[1];
                        JSONObject obj = new JSONObject(sResp);
                        obj = obj.getJSONObject("data");

                        tmp2 = obj.optString("name");
                        tmp1 = obj.optString("key");
                        Log.d("CardData", "getPipedriveCustomField Create! key ; " + tmp1 + "  name : " + tmp2, 5);
                        crmField = tmp1;
                    }
                    else
                    {
                        Log.e("CardData", "getPipedriveCustomField; CREATE FAIL; code - " + resCrm[0]);
                        return "";
                    }
                }
            }
        }
        catch(Exception e)
        {
            Log.e("CardData", "getPipedriveCustomField; response E: " + e.getMessage());
        }

        return crmField;
    }

    /**
     * Renames the sender map's "BCR Note" entry to the CRM field key and returns that key. For
     * example, {"BCR Note":"x"} with key "abc" becomes {"abc":"x"}. If there is no such entry or
     * the lookup fails, the map is left unchanged and "" is returned.
     */
    private String pipedriveCustFieldCheckExistsBCRNote(Context aC, JSONObject aJSON)
    {
        String fld = "BCR Note";
        String key = "";

        try {
            // org.json returns null from names() for an empty object, which ends in the catch and
            // yields "".
            for (int i = 0; i < aJSON.names().length(); i++) {
                String k = aJSON.names().getString(i);
                // The name match is case-insensitive; only the first matching name is handled
                // because of the break below.
                if (fld.equalsIgnoreCase(k)) {
                    key = getPipedriveCustomField(aC);
                    if (!TextUtils.isEmpty(key)) {
                        String val = aJSON.getString(k);
                        aJSON.remove(k);
                        aJSON.put(key, val);
                        // The companion entry (the name plus the suffix) moves with the note,
                        // stored under the new key as the array's string form.
                        JSONArray tmpVal2 = aJSON.getJSONArray(k + "_serv\u0456ce");
                        if (tmpVal2 != null) {
                            String tmpos = tmpVal2.toString();
                            aJSON.remove(k + "_serv\u0456ce");
                            aJSON.put(key + "_serv\u0456ce", tmpos);
                        }
                    }
                    break;
                }
            }
        }catch(Exception e)
        {
            key="";
            Log.e("CardData", "pipedriveCustFieldCheckExistsBCRNote; response E: " + e.getMessage());
        }
        return key;
    }

    /**
     * Pairs each value in aStrValue with the object at the same index of aTypePhone and uses its
     * "field_ext_set" as the phone type. isFirst applies only to the first appended entry. If
     * aTypePhone is shorter or null, the exception stops the loop and the entries already appended
     * stay.
     */
    private void pipedriveCustFieldParsePhone(Context aC, final String[] aStrValue, JSONArray aTypePhone
            , JSONArray aReturnJArr, boolean isFirst)
    {
        JSONObject oIt;
        String type;
        try {
            for (int i = 0; i < aStrValue.length; i++) {
                oIt = aTypePhone.getJSONObject(i);
                type = oIt.optString("field_ext_set", "");
                // Putting at length() appends to the end of the caller's array.
                aReturnJArr.put(aReturnJArr.length()
                        , getPipedriveTmpJson(type, aStrValue[i], isFirst));
                isFirst = false;
            }

        } catch (Exception e) {
        Log.e("CardData", "pipedriveCustFieldParsePhone; response E: " + e.getMessage());
        }
    }

    /**
     * Finds a company by name with a term search and returns its id. When the reply has no "data",
     * the company is added; otherwise the list is searched for an exact match or the company is
     * added. Any failure returns -1.
     */
    private int pipedriveGetCompanyId(Context aC, String aCompanyName) {
        try{

            String fltrUrl = String.format("term:%s", aCompanyName);
            String[] resCrm = Crm.requestToPipedriveCrm(aC, 1, "organizations/find",
                    fltrUrl, null, true);
            if (resCrm == null)   return -1;

            if (!"200".equalsIgnoreCase(resCrm[0]))
                return -1;
            String sResp = resCrm[1];
            JSONObject jsonA = new JSONObject(sResp);

            boolean success = jsonA.optBoolean("success");
            if (!success) return -1;

            JSONArray companies = jsonA.optJSONArray("data");
            int company_id;
            if (companies == null) {
                Log.d("CardData", "pipedriveGetCompanyId; company = null; " + aCompanyName, 5);
                company_id = addCompanyToPipedriveCrm(aC, aCompanyName);
            } else
                company_id = serchOrAddCompanyToPipedriveCrm(aC, aCompanyName, companies);

            return company_id;
        }catch(Exception e)
        {
            Log.e("CardData", "pipedriveGetCompanyId; response E: " + e.getMessage());
        }
        return -1;
    }

    /**
     * Creates a person either from cstmItemsList mappings or from the fixed arrays below, then
     * uploads any attachments. It returns true on a "201" reply even if later attachment uploads
     * fail.
     */
    private boolean sendToPipedriveCrm(Context aC) throws Exception {
        // Paired by index with crmFieldsForPipedriCrm. Card fields containing "Name" are joined
        // into one name. "phone X" keys become phones of type X, and "email" keys become emails.
        // Keys starting with ':' go only into the BCR Note text, Company is turned into org_id,
        // and anything else is sent as is.
        String[] bcrFieldsForPipedriCrm = {
                "FirstName",    "MiddleName",   "LastName",
                "Work",         "Mobile",       "Fax",
                "Company",      "Email",        "JobDepartment",
                "JobPosition",  "Web",          "StreetAddress",
                "City",         "Region",       "ZipCode",
                "Country",      "twitter",      "skype",
                "facebook",     "linkedin",     "DescrWithoutUrls"
        };
        String[] crmFieldsForPipedriCrm = {
                "first_name",   "MiddleName",   "last_name",
                "phone work",   "phone mobile", "phone other",
                "org_id",       "email",        ":department",
                ":title",       ":website",     ":address",
                ":city",        ":state",       ":zip",
                ":country",     ":twitter",     ":skype",
                ":facebook",    ":linkedin",    ":note"
        };

        // Both arrays are indexed with the same i below.
        if(bcrFieldsForPipedriCrm.length != crmFieldsForPipedriCrm.length) {
            Log.e("CardData", "sendToPipedriveCrm; bcrFieldsForPipedriveCrm.length != bcrFieldsForPipedriveCrm.length");
            return false;
        }

        String bName = "";
        String fullName = "";
        String sBCRNote = "";
        String cstmCrmFld = "";
        String tmpStr, tCrm, tmpV;
        JSONObject oit;
        JSONArray jArr;
        JSONArray jEmail = new JSONArray();
        JSONArray jPhone = new JSONArray();

        JSONObject personJSON = new JSONObject();

        // Clearing first makes the later ErrorLog.isError checks reflect only this send.
        ErrorLog.Clear();
        boolean needSendBCRNote = false;

        // FOR CUSTOM FIELDS
        if(cstmItemsList != null)
        {   Log.d("CardData", "sendToPipedriveCrm; pd with custom fields", 5);
            // The description field is turned into a map of CRM key to value; a null map aborts
            // the send with a generic custom-field error unless a more specific one was already
            // logged.
            JSONObject jcstmofSender = getMapFieldValue(aC, getField("DescrWithoutUrls", 0), ",");

            if(jcstmofSender == null)
            {
                if (!ErrorLog.isError())
                    ErrorLog.set(0, "", aC.getString(R.string.err_handle_cstm_field_value)
                            , true, ErrorLog.TypeTask.SAVE);
                return false;
            }   Log.d("CardData", "sendToPipedriveCrm; getMapFieldValue = " + jcstmofSender.toString(), 5);

            if(!testCstmMandatoryField(aC, jcstmofSender, null))
               return false;

            boolean isFrstPh = true;
            // Renames the map's BCR Note entry to the CRM key at this point, so the lookups below
            // must translate "BCR Note" to the same key.
            cstmCrmFld = pipedriveCustFieldCheckExistsBCRNote(aC, jcstmofSender);

            for(int i=0; i < cstmItemsList.size(); i++) {
                if (!(cstmItemsList.get(i) instanceof SettingItemView)) continue;
                SettingItemView aView = (SettingItemView)cstmItemsList.get(i);
                oit = aView.succGetFieldSet();
                if(oit == null) { Log.e("CardData", "sendToPipedriveCrm; set error skip!!! "); continue; }
                if(oit.optBoolean("ignore", false)) continue;
                // crm_field & crm_type
                tmpStr = oit.optString("crm_field", ""); tCrm = oit.optString("crm_type", "");
                if(TextUtils.isEmpty(tmpStr)) { Log.e("CardData", "sendToPipedriveCrm; crmFld empty!!! "); continue; }

                if("BCR Note".equalsIgnoreCase(tmpStr) && !TextUtils.isEmpty(cstmCrmFld))
                    tmpStr = cstmCrmFld;         // CRM key of the BCR Note custom field

                // Values are read by CRM key, so the map entry must already be under that key,
                // which is why the BCR Note rename above must come first.
                tmpV = jcstmofSender.optString(tmpStr, "");
                if(!TextUtils.isEmpty(tmpV)) {
                    if ("phone".equalsIgnoreCase(tmpStr)) {
                        // Several phones arrive joined by "!#!", with their types in the companion
                        // array at matching indexes.
                        String tmp1[] = tmpV.split("!#!");
                        JSONArray jPhServ = jcstmofSender.optJSONArray(tmpStr + "_serv\u0456ce");
                        jArr =  new JSONArray();
                        pipedriveCustFieldParsePhone(aC, tmp1, jPhServ, jArr, isFrstPh);
                        personJSON.put(tmpStr , jArr);

                        // Removing the value makes any later item mapped to "phone" find nothing
                        // and skip, so the array built here is not overwritten.
                        jcstmofSender.remove(tmpStr);
                        isFrstPh=false;
                    } else {
                        // For non-phone fields, multiple values are flattened into one
                        // space-separated string.
                        if(tmpV.contains("!#!"))
                            tmpV = tmpV.replaceAll("!#!", " ");
                        // A company name is replaced by its id; when it can't be resolved, the
                        // field is dropped rather than the send failing.
                        if("org_id".equalsIgnoreCase(tmpStr)) {
                            int comp_id = pipedriveGetCompanyId(aC, tmpV);
                            if(comp_id == -1) continue;
                            tmpV = "" + comp_id;
                        }
                        personJSON.put(tmpStr, tmpV);
                    }
                }
            }
        }
        else {  // NORMAL-------------
            Log.d("CardData", "sendToPipedriveCrm; pd without custom fields", 5); cstmCrmFld = ""; sBCRNote="";
            // The note field is fetched only when the "cr_custom_fld" preference is 1; otherwise
            // ':' fields are dropped.
            if(Crm.getIntPrefsByKey(aC, "cr_custom_fld") == 1){
                cstmCrmFld = getPipedriveCustomField(aC); if(!TextUtils.isEmpty(cstmCrmFld)) needSendBCRNote=true;}
            // Both flags stay true until the first phone or email is added: they mark that entry
            // as the first one, and at the end false means the array is non-empty.
            boolean atLeastOneEmail = true, atLeastOnePhone = true;

            for(int i = 0; i < bcrFieldsForPipedriCrm.length; i++) {
                bName = getField(bcrFieldsForPipedriCrm[i], 0).trim();
                // FirstName, MiddleName and LastName are joined in array order, and trimming
                // absorbs blank parts: "Ann", "" and "Smith" give "Ann Smith".
                if (bcrFieldsForPipedriCrm[i].contains("Name")) {
                    fullName = (fullName + " " + bName).trim();
                } else {
                    if(TextUtils.isEmpty(bName)) continue;
                    else {
                        if (crmFieldsForPipedriCrm[i].contains("phone")) {
                            // The second word is the phone type, e.g. "phone mobile" gives
                            // "mobile".
                            tmpStr = crmFieldsForPipedriCrm[i].split(" ")[1];
                            JSONObject aTmpJ2 = getPipedriveTmpJson(tmpStr, bName, atLeastOnePhone);
                            jPhone.put(aTmpJ2);
                            atLeastOnePhone = false;
                        } else if (crmFieldsForPipedriCrm[i].contains("email")) {
                            JSONObject aTmpJ2;
                            // In a space-separated list, the first valid address is typed "work"
                            // and the rest "other", and invalid tokens are dropped. A single value
                            // is sent without validation.
                            if(bName.contains(" ")) {
                                String[] mails = bName.split(" ");
                                for(int h = 0; h < mails.length; h++) {
                                    if (Utils.isEmailValid(mails[h])) {
                                        String emType = "other";
                                        if (atLeastOneEmail) emType = "work";
                                        aTmpJ2 = getPipedriveTmpJson(emType, mails[h], atLeastOneEmail);

                                        jEmail.put(aTmpJ2) ;
                                        atLeastOneEmail = false;
                                    }
                                }
                            } else {
                                aTmpJ2 = getPipedriveTmpJson("work", bName, atLeastOneEmail);
                                jEmail.put(aTmpJ2);
                                atLeastOneEmail = false;
                            }
                        } else {
                            // Example: key ":city" with value "Paris" adds "city : Paris;\r" to
                            // the note text.
                            if (crmFieldsForPipedriCrm[i].contains(":")) {
                                if (needSendBCRNote) {
                                    int ibr = crmFieldsForPipedriCrm[i].indexOf(":");
                                    tmpStr = crmFieldsForPipedriCrm[i].substring(ibr + 1, crmFieldsForPipedriCrm[i].length());
                                    sBCRNote = sBCRNote + String.format("%s : %s;\r", tmpStr, bName);
                                }
                            } else if (bcrFieldsForPipedriCrm[i].equalsIgnoreCase("Company")) {
                                int comp_id = pipedriveGetCompanyId(aC, bName);
                                if (comp_id != -1) {
                                    personJSON.put(crmFieldsForPipedriCrm[i], comp_id);
                                }
                            } else
                                personJSON.put(crmFieldsForPipedriCrm[i], bName);
                        }
                    }
                }
            }

            // A name is mandatory in this branch; without one, the send stops with a "not filled"
            // message.
            if(!TextUtils.isEmpty(fullName))
                personJSON.put("name", fullName);
            else{
                Log.e("CardData", "Err - empty Name");
                tmpStr = String.format(aC.getString(R.string.prefs_crm_not_filled_msg), "Name");
                NEED_SEND_ERROR = false;
                ErrorLog.set(0, tmpStr, "", true, ErrorLog.TypeTask.SAVE);
                return false;
            }
            if(!atLeastOnePhone)   personJSON.put("phone", jPhone);

            if(!atLeastOneEmail)   personJSON.put("email", jEmail);
        }

        // Add bcr_note
        if(!TextUtils.isEmpty(sBCRNote) && needSendBCRNote)
        {
            personJSON.put(cstmCrmFld, sBCRNote);
        }
        Log.d("CardData", "sendToPipedriveCrm; send to crm BCR Note - " + needSendBCRNote, 5);
        Log.d("CardData", "sendToPipedriveCrm; send to crm JSON - " + personJSON.toString(), 5);

        // The reply is [status, body]; null means no response was obtained.
        String[] resCrm = Crm.requestToPipedriveCrm(aC, 3, "persons", "", personJSON, true);
        if (resCrm == null)   return false;

        if("201".equalsIgnoreCase(resCrm[0]))
        {
            Log.d("CardData", "sendToPipedriveCrm; SUCC", 5);
            try
            {
                JSONObject oUlt = new JSONObject(resCrm[1]);

                boolean success = oUlt.optBoolean("success", false);
                // The person already exists at this point, so a missing success flag or id still
                // counts as a successful send and only skips attachments.
                if(!success) return true;

                oUlt = oUlt.getJSONObject("data");

                String pers_id = oUlt.optString("id");
                if(TextUtils.isEmpty(pers_id))
                    return true;

                // The Attach field holds a JSON array of objects carrying "filePath" and
                // "cardNote".
                jArr = null; tmpStr = getField("Attach", 0);

                if(!TextUtils.isEmpty(tmpStr))
                {
                    jArr = new JSONArray(tmpStr);
                    if(jArr.length() > 0)
                    {
                        tCrm = "";
                        for( int i=0; i < jArr.length(); i++ )
                        {
                            oit = jArr.getJSONObject(i);
                            if(oit == null) {
                                Log.e("CardData", "sendToPipedriveCrm; attach file null json: item " + i);
                                continue;
                            }

                            tmpStr = oit.optString("filePath");
                            // The upload name is the card note plus a 1-based index and a dot,
                            // e.g. note "scan" at i 0 gives "scan_1.".
                            tCrm = String.format("%s_%d.", oit.optString("cardNote"), i+1);
                            boolean succ = pipedriveAttachFiles(aC, tmpStr, tCrm, pers_id);
                            // A failed upload only shows a toast; the loop continues and the
                            // method still returns true.
                            if(!succ)
                            {   showToastAttachError(aC);   }
                        }
                    }
                }

            }catch(Exception e)
            {
                Log.e("CardData", "sendToPipedriveCrm; E56: " + e.getMessage());
            }
            return true;
        }
        else
        {
            try
            {
                // A non-numeric status makes parseInt throw, which skips the error lookup and only
                // logs.
                int httpResp = Integer.parseInt(resCrm[0]);
                String sResp = resCrm[1];
                JSONObject oUlt = new JSONObject(sResp);
                // Only a reply with a non-empty "error" field gets an ErrorLog entry; otherwise
                // the method returns false without one.
                tmpStr = oUlt.optString("error");
                if (!TextUtils.isEmpty(tmpStr)) {
                    String[] sErr = Utils.getSmartDescriptionError(aC, "pipedrivecrm", httpResp, tmpStr, "");
                    ErrorLog.set(httpResp, sErr[0], sErr[1], sErr[2].equalsIgnoreCase("true"), ErrorLog.TypeTask.SAVE);
                }

            }catch (Exception e2)
            {
                Log.e("CardData", "sendToPipedriveCrm; response E: " + e2.getMessage());
            }
        }
        return false;
    }

    /**
     * Returns the id of the first company whose name matches aCompanyName case-insensitively; if
     * none matches or the list can't be read, it adds the company and returns that result, or -1
     * if adding throws.
     */
    private int serchOrAddCompanyToPipedriveCrm(Context aC, String aCompanyName, JSONArray aComp)
    {
        int id = -1;
        String tmpName = "";
        JSONObject company;
       try{
           for( int i=0; i < aComp.length(); i++)
           {
               company = (JSONObject)aComp.get(i);
                tmpName = company.optString("name");
                if(TextUtils.isEmpty(tmpName)) continue;

               // Test name
               if(aCompanyName.equalsIgnoreCase(tmpName))
               {
                   // optInt gives 0 when the entry has no usable id.
                   id = company.optInt("id");
                   Log.d("CardData", "serchOrAddCompanyToPipedriveCrm; id = " + id, 5);
                   return id;
               }
           }
       }catch(Exception e)
       {   /* unreadable list: fall through and add the company */    }

       try{
           id = addCompanyToPipedriveCrm(aC, aCompanyName);
       }catch(Exception e)
       {   /* company could not be added, -1 is returned */    }
       return id;
    }

}
