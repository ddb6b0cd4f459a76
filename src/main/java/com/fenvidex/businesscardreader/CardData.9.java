/*
 * Sends one scanned business card to one of two CRM services as a new record and reports success
 * as a boolean. For Dynamics, the record body comes either from the user's custom mapping list,
 * where each SettingItemView names a CRM field, or from the default lead or contact JSON builders.
 * The body is posted to the Lead or Contact entity set. On HTTP 201 the new record id is cut from
 * the response so that attached files can be posted as annotations linked to it. For Nimble, the
 * fixed card field names are walked index by index against a parallel array of Nimble names,
 * grouped into phone, address, email and plain fields, wrapped as a person record and posted
 * through nimbleCrmRequest, which retries once after a token refresh. Failures are recorded
 * through ErrorLog or only logged, depending on where they happen.
 */
package com.fenvidex.businesscardreader;

import android.content.Context;
import android.text.TextUtils;
import com.fenvidex.businesscardreader.recycleswipendrag.SettingItemView;
import java.io.File;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CardData {

    /**
     * Set to false only where the Nimble send rejects a card that has no last name, just before
     * that error is logged; nothing in this class sets it back to true.
     */
    public static boolean NEED_SEND_ERROR = true;

    /**
     * Card field names read through getField, in this order. sendToNimbleCrm pairs each index with
     * the same index of its nimbleFields array, so both arrays must change together. MiddleName
     * must come before FirstName, and JobDepartment before JobPosition, because the earlier value
     * is held and merged into the later one.
     */
    private static final String[] bcrFieldsForStandartCrm = {
            "MiddleName", "FirstName", "LastName", "Work", "Mobile", "Fax", "JobDepartment", "JobPosition", "Company",
            "Web", "Email", "StreetAddress", "City", "Region", "ZipCode", "Country", "skype", "twitter",
            "facebook", "linkedin", "Description"
    };

    /**
     * When non-null, the Dynamics send uses the custom mapping path; only SettingItemView entries
     * are read and any other objects in the list are skipped.
     */
    private List<Object> cstmItemsList;
    /**
     * Zero makes the custom mapping create a lead; any other value creates a contact.
     */
    private int cstmFieldItem = 0;

    /**
     * Returns true only when the create request answers 201; attachment failures after that do not
     * change the result. On 401 the whole method may call itself once more with a freshly fetched
     * key; every other outcome returns false.
     */
    private boolean sendToMsDynamicsCrm(Context context) {
        // Cleared first, so that after a recursive retry only errors from the latest attempt
        // remain.
        ErrorLog.Clear();
        String entitySet, crmUrl, responceStr;
        JSONObject jo;
        boolean lead;
        String errMessage;
        try {
            if (cstmItemsList != null) {
                lead = cstmFieldItem == 0;
                // All mapped values come as one JSON object keyed by CRM field name, built from
                // the card's DescrWithoutUrls field.
                JSONObject fObj = getMapFieldValue(context, getField("DescrWithoutUrls", 0), ";");
                if (!testCstmMandatoryField(context, fObj, null)) {
                    return false;
                }
                if (fObj == null) {
                    ErrorLog.set(0, "", context.getString(R.string.err_handle_cstm_field_value), true, ErrorLog.TypeTask.SAVE);
                    return false;
                }
                Log.d("CardData", "sendToMsDynamicsCrm; getMapFieldValue = " + fObj.toString(), 5);
                jo = new JSONObject();
                // Collects text that could not be sent in its own field, such as an unmatched
                // company or extra emails. It is merged when the Description entry is reached, so
                // only entries listed before Description in cstmItemsList can feed it.
                String extraNotes = "";
                for (int i = 0; i < cstmItemsList.size(); i++) {
                    if (cstmItemsList.get(i) instanceof SettingItemView) {
                        JSONObject setObj = ((SettingItemView) cstmItemsList.get(i)).succGetFieldSet();
                        if (setObj == null) {
                            Log.e("CardData", "sendToMsDynamicsCrm; set error skip!!! ");
                            continue;
                        }
                        // check ignore mode
                        if (setObj.optBoolean("ignore", false)) {
                            continue;
                        }
                        String crmFld = setObj.optString("crm_field", "");
                        if (TextUtils.isEmpty(crmFld)) {
                            Log.e("CardData", "sendToMsDynamicsCrm; crmFld empty!!! ");
                            continue;
                        }
                        // A CRM field with no mapped value yields an empty string; the entry is
                        // then skipped below, unless this is Description and extraNotes is
                        // non-empty.
                        String value = fObj.optString(crmFld, "");
                        // check space replace mode
                        if (value.contains("!#!")) {
                            // The "!#!" marker stands for a space inside a mapped value and is
                            // turned back into one before sending.
                            value = value.replaceAll("!#!", " ");
                        }
                        // unhandled fields push to description
                        if ("Description".equalsIgnoreCase(crmFld) && !TextUtils.isEmpty(extraNotes)) {
                            // For example, value "met at fair" with extraNotes "B;" becomes "met
                            // at fair B;;\r", and trim removes the trailing \r, giving "met at
                            // fair B;;".
                            value = String.format("%s %s;\r", value, extraNotes).trim();
                        }
                        if (TextUtils.isEmpty(value)) {
                            continue;
                        }
                        switch (crmFld) {
                            case "ParentCustomerId":
                                // detect real company account
                                String accountCompId = msDynamicsGetAccountId(context, value.trim());
                                if (!TextUtils.isEmpty(accountCompId)) {
                                    jo.put(crmFld, new JSONObject(String.format("{ \"Id\": \"%s\",\"LogicalName\": \"account\"}", accountCompId)));
                                    continue;
                                }
                                extraNotes = String.format("%s %s;\r", extraNotes, value).trim();
                                continue;
                            case "EMailAddress1":
                                // check several emails in field
                                if (!Utils.isEmailValid(value) && value.contains(" ")) {
                                    String[] vArr = value.split(" ");
                                    if (Utils.isEmailValid(vArr[0])) {
                                        extraNotes = String.format("%s %s;\r", extraNotes, value.substring(vArr[0].length())).trim();
                                        value = vArr[0];
                                    }
                                }
                                break;
                            case "CampaignId":
                                // The mapped value is used directly as the campaign id inside the
                                // reference object.
                                jo.put(crmFld, new JSONObject(String.format("{ \"Id\": \"%s\",\"LogicalName\": \"campaign\"}", value)));
                                continue;

                        }
                        // cut string for special fields
                        JSONArray detailArr = fObj.optJSONArray(crmFld + "_serv\u0456ce");
                        if (detailArr != null) {
                            JSONObject propItemObj = null;
                            // With several entries, an entry whose "field" equals crmFld, ignoring
                            // case, wins at once. Otherwise the entry with the largest length
                            // wins, and on a tie the later entry is taken.
                            if (detailArr.length() > 1) {
                                int maxLength = 0;
                                for (int j = 0; j < detailArr.length(); j++) {
                                    JSONObject obj = detailArr.optJSONObject(j);
                                    if (obj != null) {
                                        String obFld = obj.optString("field");
                                        int length = obj.optInt("length", 0);
                                        if (length >= maxLength) {
                                            maxLength = length;
                                            propItemObj = obj;
                                        }
                                        if (crmFld.equalsIgnoreCase(obFld)) {
                                            propItemObj = obj;
                                            break;
                                        }
                                    }
                                }
                            } else {
                                propItemObj = detailArr.optJSONObject(0);
                            }
                            if (propItemObj != null) {
                                int length = propItemObj.optInt("length", 0);
                                // A missing or zero length means no limit; a longer value is
                                // truncated and the cut is logged.
                                if (length > 0 && value.length() > length) {
                                    Log.e("CardData", "sendToMSDynamCrm; Warning: cut field: " + crmFld, 5);
                                    value = value.substring(0, length - 1);
                                }
                                if ("Picklist".equalsIgnoreCase(propItemObj.optString("crm_type"))) {
                                    // check for Picklist
                                    jo.put(crmFld, new JSONObject(String.format("{\"Value\": %s}", value)));
                                    continue;
                                } else if ("boolean".equalsIgnoreCase(propItemObj.optString("crm_type"))) {
                                    // check for boolean
                                    jo.put(crmFld, "Yes".equalsIgnoreCase(value));
                                    continue;
                                }
                            }
                        }
                        jo.put(crmFld, value);
                    }
                }
            } else {
                // default model
                lead = Crm.isLeadNeedSave(context);
                Log.d("CardData", "sendToMsDynamicsCrm without Custom, lead - " + lead, 5);
                if (lead) {
                    jo = msDynamicsGetLeadJson(context);
                } else {
                    jo = msDynamicsGetContactJson(context);
                }
            }
            // The entity set chosen here must match the lead flag, because the attachments later
            // link to the same logical name.
            entitySet = String.format("/xrmservices/2011/organizationdata.svc/%sSet", lead ? "Lead" : "Contact");
            crmUrl = String.format("%s%s", Utils.trimEndingW(Crm.getCrmUrl(context)), entitySet);
            Log.d("CardData", "sendToCrm; Json: " + jo.toString(), 5);
            // The result holds the status code as text at index 0 and the body at index 1. A null
            // result returns false without adding an ErrorLog entry here.
            String[] rArr = Crm.msDynamicsRequest(context, crmUrl, 3, "", jo.toString(), true);
            if (rArr == null) {
                return false;
            }
            responceStr = rArr[1];
            // A non-numeric code becomes 0 and is handled by the default branch.
            int resCode = Utils.strToInt(rArr[0], 0);
            if (!TextUtils.isEmpty(responceStr)) {
                Log.d("CardData", "sendToCrm; response = " + responceStr.substring(0, Math.min(500, responceStr.length())), 5);
            }
            switch (resCode) {
                case 201:
                    // get responce ID
                    String responceId = responceStr.substring(responceStr.indexOf("guid'") + 5, responceStr.indexOf("')"));
                    Log.d("CardData", "sendToCrm; response id = " + responceId, 5);
                    // send attach files
                    try {
                        // The Attach field holds a JSON array of objects with filePath and
                        // cardNote. Each file is named by its index plus its extension, so the
                        // third item, a jpg, is sent as file_2.jpg. Per-file failures are ignored,
                        // and a parse failure is only logged.
                        String attaches = getField("Attach", 0);
                        if (!TextUtils.isEmpty(attaches)) {
                            JSONArray attArr = new JSONArray(attaches);
                            if (attArr.length() > 0) {
                                for (int i = 0; i < attArr.length(); i++) {
                                    JSONObject fItem = attArr.getJSONObject(i);
                                    if (fItem == null) {
                                        Log.e("CardData", "sendToCrm; attach file null json: item " + i);
                                        continue;
                                    }
                                    String filePath = fItem.optString("filePath");
                                    String note = fItem.optString("cardNote");
                                    // send attach
                                    msDynamicsAttachFile(context, filePath, String.format("file_%d.", i), responceId, note, lead);
                                }
                            }
                        }
                    } catch (Exception e) {
                        Log.e("CardData", "sendToMsDynamicsCrm; E125: " + e.getMessage());
                    }
                    return true;
                case 401:
                    // The stored key is compared with one fetched again from the saved URL and
                    // credentials. Only when they differ is the whole send retried. An unchanged
                    // key breaks out and returns false.
                    String resKey = Crm.getCrmSecurityKey(context);
                    String secKey = Crm.getMsdynamicsCrmConstantBaseUrl(context, Crm.getCrmUrl(context), Crm.getCrmUserName(context), Crm.getCrmPassword(context), true);
                    if (!secKey.equalsIgnoreCase(resKey)) {
                        Log.d("CardData", "sendToMsDynamicsCrm; try 2nd attempt", 5);
                        return sendToMsDynamicsCrm(context);
                    }
                    break;
                default:
                    // parse error message
                    errMessage = new JSONObject(responceStr).getJSONObject("error").getJSONObject("message").optString("value");
                    if (!TextUtils.isEmpty(errMessage)) {
                        ErrorLog.set(resCode, "", errMessage, false, ErrorLog.TypeTask.SAVE);
                        return false;
                    }
            }
        } catch (Exception e) {
            Log.e("CardData", "sendToMsDynamicsCrm; E: " + e.getMessage());
        }
        return false;
    }

    /**
     * Posts one file as an annotation whose ObjectId points at the new lead or contact. It returns
     * true only on 201. An empty path, a zero-length file or an empty Base64 result returns false
     * before any request is made.
     */
    private boolean msDynamicsAttachFile(Context context, String filePath, String prevfix, String contId, String note, boolean lead) {
        try {
            if (TextUtils.isEmpty(filePath)) {
                return false;
            }
            File f = new File(filePath);
            // File.length also returns 0 for a path that does not exist, so missing files stop
            // here.
            if (f.length() == 0) {
                return false;
            }
            String base64 = Utils.fileToBase64(filePath);
            if (TextUtils.isEmpty(base64)) {
                return false;
            }
            String crmUrl = String.format("%s%s", Utils.trimEndingW(Crm.getCrmUrl(context)),
                    "/xrmservices/2011/organizationdata.svc/AnnotationSet");
            JSONObject attache = new JSONObject();
            JSONObject rel = new JSONObject();
            // An empty card note falls back to the fixed text "Note".
            attache.put("NoteText", TextUtils.isEmpty(note) ? "Note" : note);
            rel.put("Id", contId);
            if (lead) {
                rel.put("LogicalName", "lead");
            } else {
                rel.put("LogicalName", "contact");
            }
            attache.put("ObjectId", rel);
            attache.put("DocumentBody", base64);
            attache.put("FileName", prevfix + Utils.getFileExt(filePath));
            try {
                String[] rArr = Crm.msDynamicsRequest(context, crmUrl, 3, "", attache.toString(), true);
                Log.d("CardData", String.format("msDynamicsAttachFile; send file;  code - %s response - %s ", rArr[0], Utils.subStr(rArr[1], 200, true)), 5);
                if ("201".equalsIgnoreCase(rArr[0])) {
                    return true;
                }
            } catch (Exception e) {
                Log.e("CardData", String.format("msDynamicsAttachFile; E23 %s", e.getMessage()));
            }
            return false;
        } catch (Exception e) {
            Log.e("CardData", "msDynamicsAttachFile; E: " + e.getMessage());
            return false;
        }
    }

    /**
     * Builds the value and modifier pair used for every Nimble field item, and returns null if the
     * JSON put throws.
     */
    private JSONObject crToNimbleFieldItem(String val, String mod) {
        try {
            return new JSONObject().put("value", val).put("modifier", mod);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns true only when Nimble answers 201. An empty last name aborts before any request; an
     * unknown field prefix or any caught exception also yields false.
     */
    private boolean sendToNimbleCrm(Context context) throws Exception {
        try {
            // Nimble field names, index-aligned with bcrFieldsForStandartCrm
            String[] nimbleFields = {"nameC", "first name", "last name", "ph_work", "ph_mobile",
                    "ph_work fax", "department", "title", "parent company", "URL_", "email_",
                    "adr_street", "adr_city", "adr_state", "adr_zip", "adr_country", "skype id", "twitter",
                    "facebook", "linkedin", "description_"};
            JSONObject fo = new JSONObject();
            JSONArray phArr = new JSONArray();
            JSONObject adrJo = new JSONObject();
            boolean addrFind = false, anyPhone = false;
            String[] vArr;
            String nn = "", jJos = "";
            String fName, fVal;
            for (int i = 0; i < bcrFieldsForStandartCrm.length; i++) {
                fName = bcrFieldsForStandartCrm[i];
                fVal = getField(fName, 0).trim();
                // A non-empty middle name is only held here and never sent on its own. An empty
                // one falls through and is skipped by the empty check below.
                if (fName.equalsIgnoreCase("MiddleName") && !TextUtils.isEmpty(fVal)) {
                    // store middle name
                    nn = fVal;
                } else {
                    if (fName.equalsIgnoreCase("FirstName")) {
                        // First name "Jo" with middle name "Lee" is sent as "Jo Lee"; with no
                        // first name only the middle name is sent.
                        fVal = String.format("%s %s", fVal, nn).trim();
                    } else if (fName.equalsIgnoreCase("LastName") && TextUtils.isEmpty(fVal)) {
                        // An empty last name stops the whole send; nothing has been sent yet,
                        // because the request is made only after the loop.
                        NEED_SEND_ERROR = false;
                        ErrorLog.set(0, String.format(context.getString(R.string.field_empty), "Name"), "", true, ErrorLog.TypeTask.SAVE);
                        return false;
                    } else {
                        if (fName.equalsIgnoreCase("JobDepartment")) {
                            // store job department name
                            jJos = fVal;
                            // The department has no Nimble field of its own; it is carried into
                            // the title, so "Manager" plus "Sales" gives "Manager Sales".
                            continue;
                        } else if (fName.equalsIgnoreCase("JobPosition")) {
                            // concat job department and job position name
                            fVal = String.format("%s %s", fVal, jJos).trim();
                        }
                    }
                    if (TextUtils.isEmpty(fVal)) {
                        continue;
                    }
                    // An underscore name is a prefix and a part. The prefix picks the grouping,
                    // and the part is the phone modifier or the address key: "adr_city" stores
                    // under "city", and "ph_work fax" uses the modifier "work fax". Names ending
                    // in "_" split to one element, and their cases never read vArr[1].
                    if (nimbleFields[i].contains("_")) {
                        // special field
                        vArr = nimbleFields[i].split("_");
                        switch (vArr[0]) {
                            case "adr":
                                adrJo.put(vArr[1], fVal);
                                addrFind = true;
                                break;
                            case "ph":
                                JSONObject phJo = crToNimbleFieldItem(fVal, vArr[1]);
                                // Phones are gathered across iterations and added once after the
                                // loop as a single phone array.
                                phArr.put(phArr.length(), phJo);
                                anyPhone = true;
                                break;
                            case "description":
                            case "URL":
                                JSONObject jItemObj = crToNimbleFieldItem(fVal, "other");
                                JSONArray jFieldArr = new JSONArray().put(jItemObj);
                                fo.put(vArr[0], jFieldArr);
                                break;
                            case "email":
                                JSONArray emArr = new JSONArray();
                                if (Utils.isEmailValid(fVal)) {
                                    // single simple email
                                    jItemObj = crToNimbleFieldItem(fVal, "work");
                                    emArr = new JSONArray().put(jItemObj);
                                } else {
                                    if (fVal.contains(" ")) {
                                        boolean fst = false;
                                        for (String em : fVal.split(" ")) {
                                            if (Utils.isEmailValid(em)) {
                                                if (fst) {
                                                    jItemObj = crToNimbleFieldItem(em, "other");
                                                    emArr.put(emArr.length(), jItemObj);
                                                } else {
                                                    jItemObj = crToNimbleFieldItem(em, "work");
                                                    emArr.put(emArr.length(), jItemObj);
                                                    fst = true;
                                                }
                                            }
                                        }
                                        if (emArr.length() == 0) {
                                            jItemObj = crToNimbleFieldItem(fVal, "work");
                                            emArr.put(emArr.length(), jItemObj);
                                        }
                                    } else {
                                        jItemObj = crToNimbleFieldItem(fVal, "work");
                                        emArr.put(emArr.length(), jItemObj);
                                    }

                                }
                                fo.put("email", emArr);
                                break;
                            default:
                                // Any new prefix added to nimbleFields needs its own case here, or
                                // every send stops at that field.
                                ErrorLog.set(0, "Unknown field: " + vArr[0], "", false, ErrorLog.TypeTask.SAVE);
                                return false;
                        }
                    } else {
                        JSONObject jItemObj = crToNimbleFieldItem(fVal, "");
                        JSONArray jFieldArr = new JSONArray().put(jItemObj);
                        fo.put(nimbleFields[i], jFieldArr);
                    }
                }
            }
            if (addrFind) {
                // The address parts are sent as one JSON string with the modifier work.
                JSONObject jItemObj = crToNimbleFieldItem(adrJo.toString(), "work");
                fo.put("address", new JSONArray().put(jItemObj));
            }
            if (anyPhone) {
                fo.put("phone", phArr);
            }
            // wrap fields into a person record
            JSONObject jo = new JSONObject().put("fields", fo).put("record_type", "person");
            Log.d("CardData", "sendToNimbleCrm jo: " + jo.toString(), 5);
            String[] rArr;
            try {
                // Posted to the contact method; passing true allows one token refresh and retry.
                rArr = nimbleCrmRequest(context, 3, "contact", null, jo, true);
                if (rArr == null) {
                    return false;
                }
                switch (rArr[0]) {
                    case "201":
                        return true;
                    default:
                        if (rArr == null) {
                            return false;
                        }
                        String errMess = rArr[1];
                        // A body without a message makes the raw body the detail and clears the
                        // second text. A non-JSON body throws instead, and the send returns false
                        // with only a log line.
                        String errDet = new JSONObject(errMess).optString("message");
                        if (TextUtils.isEmpty(errDet)) {
                            errDet = rArr[1];
                            rArr[1] = "";
                        }
                        ErrorLog.set(Integer.parseInt(rArr[0]), "", errDet, rArr[1], false, ErrorLog.TypeTask.LOGIN);
                }
            } catch (Exception e) {
                Log.e("CardData", "sendToNimbleCrm E1: " + e.getMessage());
            }
        } catch (Exception e) {
            Log.e("CardData", "sendToNimbleCrm; E: " + e.getMessage());
        }
        return false;
    }


    /**
     * Sends one request with the stored key as a bearer token. Each paramNames entry is written as
     * "name=value". It returns the status code as text and the body, or null when execution or the
     * 401 handling throws.
     */
    private String[] nimbleCrmRequest(Context context, int requestMode, String methodName, String[] paramNames, JSONObject jo, boolean secondAttempt) throws Exception {
        String methodUrl = "https://api.nimble.com/api/v1/" + methodName;
        Log.d("CardData", "nimbleCrmRequest; url: " + methodUrl);
        RestClient client = new RestClient(methodUrl);
        client.addHeader("Content-Type", "application/json;charset=UTF-8");
        client.addHeader("Authorization", "Bearer " + Crm.getCrmSecurityKey(context));
        client.addHeader("accept", "application/json;charset=UTF-8");
        client.addHeader("Accept-Encoding", "gzip, deflate, compress");

        if (paramNames != null) {
            for (int i = 0; i < paramNames.length; i++) {
                // An entry with no "=" throws here, outside the try, so the exception reaches the
                // caller. Only the first two pieces are used, so "a=b=c" adds the parameter a with
                // the value b.
                String[] valArr = paramNames[i].split("=");
                client.addParam(valArr[0], valArr[1]);
            }
        }
        if (jo != null) {
            client.setJSON(jo);
            Log.d("CardData", "nimbleCrmRequest; json = " + jo.toString());
        }
        try {
            client.execute(requestMode);
            String res = client.getResponse();
            int code = client.getResponseCode();
            Log.d("CardData", "nimbleCrmRequest;  code: " + code + ";  response = " + res, 5);
            // On a 401 that reports an invalid or expired token, the token is refreshed and the
            // request repeated once. The retry passes false, so it cannot refresh again. If the
            // refresh fails, the 401 code and body are returned as they are.
            if (client.getResponseCode() == 401) {
                JSONObject jsonResp = new JSONObject(res);
                String error = jsonResp.optString("error");
                String errorDescr = jsonResp.optString("error_description");
                //here accessToken is used. if it is expired then try to get a new one and save it
                if (error.equals("invalid_token") || errorDescr.contains("Access token expired")) {
                    if (secondAttempt) {
                        if (Crm.nimbleRefresh(context)) {
                            return nimbleCrmRequest(context, requestMode, methodName, paramNames, jo, false);
                        }
                    }
                }
            }
            // The status code is returned as a string so that callers can switch on it as text.
            return new String[]{"" + code, res};
        } catch (Exception e) {
            Log.e("CardData", "nimbleCrmRequest; E: " + e.getMessage());
            return null;
        }
    }

}
