/*
 * Builds a scanned card's contact data and sends it to external CRMs over REST, then attaches the
 * card's files to the new record. sendToHubspotCrm is the main path. It collects values through a
 * user-defined field mapping (cstmItemsList) or through the fixed bcrFieldsForStandartCrm list,
 * posts one contact, then uploads each file from the "Attach" field and writes file links back
 * into the contact. The Pipedrive and BPM helpers each make two dependent requests, where the
 * second uses an id returned by the first. Failures are reported as a false result plus an
 * ErrorLog entry, and invalid emails also clear the shared static NEED_SEND_ERROR flag.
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
     * When non-null, sendToHubspotCrm maps fields through these items; when null, it uses the
     * standard field list. Only SettingItemView entries are read, and other objects in the list
     * are skipped.
     */
    private List<Object> cstmItemsList;

    /**
     * Shared, mutable static flag. sendToHubspotCrm sets it to false whenever it rejects a card
     * for an invalid email, and nothing in this class sets it back to true.
     */
    public static boolean NEED_SEND_ERROR = true;

    // Card fields sent to a CRM without custom field settings
    private static final String[] bcrFieldsForStandartCrm = {"MiddleName", "FirstName", "LastName", "Work", "Mobile",
            "Fax", "JobDepartment", "JobPosition", "Company", "Web", "Email", "StreetAddress", "City", "Region",
            "ZipCode", "Country", "skype", "twitter", "facebook", "linkedin", "Description"};

    /**
     * Posts an organization that carries only a name. The new id is returned only when the status
     * string is "201", the body has success true and a data object is present; every other case,
     * including a null result, returns -1. If data lacks "id", optInt yields 0 rather than -1.
     * JSON errors propagate to the caller.
     */
    private int addCompanyToPipedriveCrm(Context context, String company)
            throws Exception {
        JSONObject json = new JSONObject();
        json.put("name", company);
        String[] result = Crm.requestToPipedriveCrm(context, 3, "organizations/", "", json, true);
        int companyID = -1;
        if (result == null) return companyID;

        if ("201".equalsIgnoreCase(result[0])) {
            JSONObject jsob = new JSONObject(result[1]);
            boolean isSucc = jsob.optBoolean("success");
            if (isSucc){
                JSONObject dataJson = jsob.optJSONObject("data");
                if (dataJson == null) return companyID;

                companyID = dataJson.optInt("id");
                Log.d("CardData", String.format("addCompanyToPipedriveCrm; added company - %s; id - %d", company, companyID), 5);
            }
        }
        return companyID;
    }

    /**
     * Builds one {label, value, primary} entry. If building the object throws, it returns null
     * instead, so callers must check for null.
     */
    private JSONObject getPipedriveTmpJson(String label, String value, boolean primary){
        try{
            JSONObject jsonPhone = new JSONObject();
            jsonPhone.put("label", label);
            jsonPhone.put("value", value);
            jsonPhone.put("primary", primary);
            return jsonPhone;
        }catch (Exception e){
            return null;
        }
    }

    /**
     * Makes two requests. First it uploads the file as multipart with person_id, then it renames
     * the upload and sets its description using the returned file id. The result is true only if
     * the upload answers 201 with success true and the update answers 200. An empty path returns
     * false without any network call, and any exception is logged and returns false.
     */
    private boolean pipedriveAttachFiles(Context context, String filePath, String cardNote, String personID) {
        if (TextUtils.isEmpty(filePath)) return false;

        String urlPipedrivePerson2 = "https://api-proxy.pipedrive.com/files" ;
        String key = Crm.getCrmSecurityKey(context);
        try{

            RestClient restClient = new RestClient(urlPipedrivePerson2);
            restClient.addMultipartFilePart("file", filePath);
            restClient.addMultipleParam("person_id", personID);
            restClient.addHeader("Authorization", "Bearer " + key);

            restClient.execute(7);

            String responce = restClient.getResponse();
            int code = restClient.getResponseCode();
            Log.d("CardData", String.format("pipedriveAttachFiles; send file;  code - %d   responce - %s ", code, responce), 5);

            if (code == 201){
                Log.d("CardData", "pipedriveAttachFiles; SUCC", 5);
                JSONObject jsob = new JSONObject(responce);
                boolean isSucc = jsob.getBoolean("success");
                if (isSucc){
                    jsob = jsob.getJSONObject("data");
                    String fileID = jsob.getString("id");
                    jsob = new JSONObject();
                    // The name is cardNote plus the extension from Utils.getFileExt. The
                    // description drops every literal dot from cardNote, so "Card_0." becomes
                    // "Card_0".
                    jsob.put("name", cardNote+ Utils.getFileExt(filePath));
                    String des = cardNote.replace(".","");
                    jsob.put("description", des);

                    Log.d("CardData", "pipedriveAttachFiles; json: " + jsob.toString(), 5);

                    // update name and description of the uploaded file
                    urlPipedrivePerson2 = "https://api-proxy.pipedrive.com/files/" + fileID ;
                    RestClient restClient2 = new RestClient(urlPipedrivePerson2);
                    restClient2.addHeader("Authorization", "Bearer " + key);
                    restClient2.setJSON(jsob);
                    // The inner try keeps an update failure logged separately from an upload
                    // failure, but both cases end in false.
                    try{
                        restClient2.execute(8);

                        responce = restClient2.getResponse();
                        code = restClient2.getResponseCode();
                        Log.d("CardData", String.format("pipedriveAttachFiles; update file; code - %s   responce - %s ", code, responce), 5);

                        if (code == 200){
                            return true;
                        }else{
                            return false;
                        }
                    }
                    catch (Exception e) {
                        Log.e("CardData", String.format("pipedriveAttachFiles;  update file; E: %s", e.getMessage()));
                    }
                    return false;

                }else {
                    return false;
                }
            }
            else {
                return false;
            }
        }
        catch (Exception e) {
            Log.e("CardData", "pipedriveAttachFiles; E: " + e.getMessage());
        }
        return  false;
    }

    /**
     * Step one posts a JSON record to FileLeadCollection or ContactFileCollection, linked through
     * LeadId or ContactId according to isLead. Step two uploads the file bytes to that record's
     * Data, authenticated by an .ASPXAUTH cookie holding the stored security key. The result is
     * true only when step two answers 204.
     */
    private boolean bpmAttachFiles(Context context, String filePath, String cardNote, String contactID, boolean isLead){
        Log.d("CardData","bpmAttachFiles("+filePath+", "+cardNote+", "+contactID+")", 5);
        if (TextUtils.isEmpty(filePath)) return false;
        String bpmurl = Crm.getBpmOnlineCrmApiServiceUrl(CrmData.getCrmUrl(context));
        String method = "FileLeadCollection";
        if (isLead==false) method= "ContactFileCollection";
        String securityKey = CrmData.getCrmSecurityKey(context);

        JSONObject json = new JSONObject();
        try {
            json.put("Name", cardNote + Utils.getFileExt(filePath));
            json.put("Notes", "File added from BCR");
            json.put("TypeId", "529bc2f8-0ee0-df11-971b-001d60e938c6");
            json.put("Version", "1");
            if (isLead) json.put("LeadId", contactID);
            else  json.put("ContactId", contactID);
        }catch (Exception e){
            Log.e("CardData", "bpmAttachFiles; json; E: " + e.getMessage());
            return  false;
        }
        Log.d("CardData", "bpmAttachFiles; jo for request: " + json.toString(), 5);

        // step 1: create the file record, step 2: upload its data
        String[] result = requestToBpmCrm(context, method, 3, json.toString(), true);
        // Only a "201" status moves on to the upload. Any other code logs the code and body and
        // returns false.
        if ("201".equalsIgnoreCase(result[0])) {
            if (result[1].isEmpty()) {
                Log.e("CardData", "bpmAttachFiles (step1); response isEmpty.");
                return false;
            }

            String response = result[1];
            Log.d("CardData", "bpmAttachFiles (step1); response = " + response, 7);
            String fileID;
            try {
                JSONObject jsob = new JSONObject(response);
                // The new id sits inside the "d" object. If "d" is absent, optJSONObject returns
                // null and the chained call throws, which the catch turns into false.
                fileID = jsob.optJSONObject("d").optString("Id");
            } catch (Exception e) {
                Log.e("CardData", "bpmAttachFiles (step1); json; E: " + e.getMessage());
                return false;
            }

            if (fileID == null || fileID.isEmpty()) {
                Log.e("CardData","bpmAttachFiles (step2); fileID is empty or null.");
                return false;
            }

            // For example, method ContactFileCollection and fileID "abc" give bpmurl +
            // "ContactFileCollection(guid'abc')/Data".
            String url = bpmurl + method + "(guid'" +fileID + "')/" + "Data";
            try {
                RestClient restClient = new RestClient(url);
                restClient.addMultipartFilePart("FILES", filePath);
                restClient.addCookies(".ASPXAUTH", securityKey);
                restClient.execute(10);

                String responce = restClient.getResponse();
                int responceCode = restClient.getResponseCode();
                Log.d("CardData", String.format("bpmAttachFiles; send file (step2);  code - %d   response - %s ", responceCode, responce), 5);

                if (responceCode == 204) {
                    Log.d("CardData", "bpmAttachFiles; success", 5);
                    return true;
                } else {
                    return false;
                }

            } catch (Exception e) {
                Log.e("CardData", "bpmAttachFiles; E: " + e.getMessage());
            }

            return false;
        }else{
            Log.e("CardData", "bpmAttachFiles (step1); code: "+result[0]+"; response: "+result[1]);
        }
        return false;
    }

    /**
     * Looks up a contact profile by email, and a 200 answer means a contact with that email
     * exists. Any other code, and any exception, returns false, so false does not separate "not
     * found" from a network error. It uses a bearer token when a security key is stored, and
     * otherwise sends the password as hapikey.
     */
    private boolean hubspotSeekEmailDublicate1(Context context,String email) {
        if (TextUtils.isEmpty(email)) return false;

        String psw = Crm.getCrmPassword(context);
        String key = Crm.getCrmSecurityKey(context);
        String url = "https://api.hubapi.com/";
        try {
            url += String.format("contacts/v1/contact/email/%s/profile", email);
            Log.d("CardData", "hubspotSeekEmailDublicate; url: " + url, 5);

            // The hapikey is appended after the URL is logged, so the logged URL never contains
            // it.
            if (TextUtils.isEmpty(key)) url+= "?hapikey="+psw;
            RestClient restClient = new RestClient(url);

            if (!TextUtils.isEmpty(key)) restClient.addHeader("Authorization", "Bearer "+key);
            restClient.execute(1);

            String responce = restClient.getResponse();
            int code = restClient.getResponseCode();
            Log.d("CardData", String.format("hubspotSeekEmailDublicate; code - %d   responce - %s ", code, responce), 5);

            if (code == 200){
                return true;
            } else{
                return false;
            }
        }
        catch (Exception e) {
            Log.e("CardData", "hubspotSeekEmailDublicate; E: " + e.getMessage());
        }
        return  false;
    }

    /**
     * Creates one contact and returns true once that create answers 200, even if the attachment
     * steps fail afterwards. isRetry permits exactly one recursive call, made with false, after
     * refreshing an expired token on a 401.
     */
    private boolean sendToHubspotCrm(Context context, boolean isRetry) throws Exception {
        // HubSpot properties matching bcrFieldsForStandartCrm by index
        String[] hubField = { "MiddleName",
                "firstname", "lastname",
                "phone", "mobilephone", "fax", "department",  "jobtitle",
                "company",
                "website", "email",
                "address", "city", "state", "zip", "country",
                "soc skype", "twitterhandle", "soc facebook", "soc linkedin",
                "message"};

        String psw = Crm.getCrmPassword(context);
        String key = Crm.getCrmSecurityKey(context);
        // isPsw true means the password is sent as the hapikey parameter. A non-empty security key
        // switches to bearer auth, and the token is refreshed first if Crm.isHubspotTokenValid
        // reports it invalid.
        boolean isPsw=true;
        String url = "https://api.hubapi.com/contacts/v1/contact";
        if (!TextUtils.isEmpty(key)){
            isPsw=false;
            if (Crm.isHubspotTokenValid(context) == false){
                Crm.refreshHubspotToken(context);
                key = Crm.getCrmSecurityKey(context);
            }
        }

        // Fetches the owner id at most once per process while none is stored. The GlobalVariables
        // flag is set before the login call, so a failed lookup is not repeated.
        if (TextUtils.isEmpty(Crm.getCrmKey(context)) && !GlobalVariables.isHubspotOwnerIdRequest) {
            Log.d("CardData", String.format("sendToHubspotCrm; ownerId req "), 5);
            GlobalVariables.isHubspotOwnerIdRequest = true;
            Crm.hubspotCrmLogin(context, psw, key, true);
        }

        if (Utils.isDebugMode(context))
            Log.d("CardData",String.format("sendToHubspotCrm; password set: %b secret set: %b ", !TextUtils.isEmpty(psw), !TextUtils.isEmpty(key)), 5);


        String resField="",fieldName="";
        String description = "", selectedJobDepart = "", extraDescr = "", erMessage = "", middleName="";
        JSONArray jArray = new JSONArray();
        JSONObject json1 = new JSONObject(), fromMap = null;
        boolean isCstm = cstmItemsList != null ? true : false;
        String data="";
        if (isCstm) {
            Log.d("CardData","sendToHubspot; pd with custom fields", 5);
            // Custom field values are parsed from the DescrWithoutUrls field split on ";". A null
            // map aborts the send and logs an error only if none is already recorded.
            fromMap = getMapFieldValue(context, getField("DescrWithoutUrls", 0), ";");
            if (fromMap == null){
                if (ErrorLog.isError()==false) ErrorLog.set(0,"",context.getString(R.string.err_handle_cstm_field_value),true, ErrorLog.TypeTask.SAVE);
                return false;
            }
            Log.d("CardData", "sendToHubspot; getMapFieldValue = "+fromMap.toString(), 5);

            if (!testCstmMandatoryField(context, fromMap, new String[]{"hubspot_owner_id"})) return false;

            for (int i=0; i < cstmItemsList.size(); i++) {
                if (cstmItemsList.get(i) instanceof SettingItemView) {
                    SettingItemView lpv = (SettingItemView) cstmItemsList.get(i);
                    // Each item's field set supplies crm_field and an ignore flag. Items with no
                    // set, with ignore true or with an empty crm_field are skipped.
                    json1 = lpv.succGetFieldSet();
                    if (json1 == null) {
                        Log.e("CardData", "sendToHubspotCrm; set error skip!!! ");
                        continue;
                    }
                    if (json1.optBoolean("ignore", false)) continue;

                    resField = json1.optString("crm_field", "");
                    if (TextUtils.isEmpty(resField)) {
                        Log.e("CardData", "sendToHubspotCrm; crmFld empty!!! ");
                        continue;
                    }

                    data = fromMap.optString(resField, "");
                    // Each "!#!" becomes a space, so "Main!#!Street" is sent as "Main Street".
                    if (data.contains("!#!")) data = data.replaceAll("!#!", " ");
                    // Forcing "1" lets the owner field pass the empty check. The switch then
                    // replaces it with the stored key, and skips the field if no key is stored.
                    if ("hubspot_owner_id".equalsIgnoreCase(resField)) data = "1";
                    if (TextUtils.isEmpty(data)) continue;
                    switch (resField){
                        // The message is held back instead of being sent here, so it can be merged
                        // with any extra emails and sent once after the loop.
                        case "message":
                            fromMap.remove(resField);
                            erMessage = data;
                            data = "";
                            break;
                        case "email":
                            if (!Utils.isEmailValid(data)){
                                String nData="";
                                String aEmails[]=data.split(" ");
                                if (aEmails.length > 1) {
                                    if (Utils.isEmailValid(aEmails[0])){//two email , first is valid
                                        int pos = data.indexOf(" ");
                                        if (pos > -1)
                                            nData = data.substring(pos);
                                        data = aEmails[0];
                                        if (TextUtils.isEmpty(nData) == false)
                                            extraDescr = String.format("%sEmail:%s;\r", extraDescr, nData);
                                        break;
                                    }
                                    NEED_SEND_ERROR = false;
                                    ErrorLog.set(0, context.getString(R.string.invalid_email_address)+" - "+aEmails[0], "", true, ErrorLog.TypeTask.SAVE);
                                    return false;
                                }
                                NEED_SEND_ERROR = false;
                                ErrorLog.set(0,context.getString(R.string.invalid_email_address)+" - "+data,"",true, ErrorLog.TypeTask.SAVE);
                                return false;
                            }
                            break;
                        case "hubspot_owner_id":
                            data = Crm.getCrmKey(context);
                            if (TextUtils.isEmpty(data)) continue;
                            break;
                    }

                    if (TextUtils.isEmpty(data) == false) {
                        json1 = new JSONObject();
                        json1.put("property", resField);
                        json1.put("value", data);
                        jArray.put(json1);
                        fromMap.remove(resField);
                    }
                }
            }
            // The combined text is also saved in description so the attachment step can rebuild
            // the message later.
            if (TextUtils.isEmpty(extraDescr) == false) erMessage = erMessage+" "+extraDescr;
            description = erMessage;
            if (TextUtils.isEmpty(erMessage) == false) {
                json1 = new JSONObject();
                json1.put("property", "message");
                json1.put("value", erMessage);
                jArray.put(json1);
            }
        }else{
            // hubField is indexed in parallel with bcrFieldsForStandartCrm, so both arrays must
            // keep the same length and order.
            Log.d("CardData","sendToHubspot; pd WITHOUT custom fields", 5);
            for (int i=0; i < bcrFieldsForStandartCrm.length ; i++) {
                data = getField(bcrFieldsForStandartCrm[i], 0).trim();
                // The Description slot takes its value from DescrWithoutUrls instead of
                // Description.
                if (bcrFieldsForStandartCrm[i].equalsIgnoreCase("Description")) data = getField("DescrWithoutUrls", 0).trim();
                // This relies on order: MiddleName (index 0) comes before FirstName (index 1), so
                // "Ann" with middle name "Marie" is sent as firstname "Ann Marie". The MiddleName
                // slot itself is never sent.
                if (bcrFieldsForStandartCrm[i].equalsIgnoreCase("MiddleName")) {
                    middleName = data;
                }else
                if (hubField[i].contains("soc ") && TextUtils.isEmpty(data)==false){
                    // Social fields become description text rather than properties. For example,
                    // "soc skype" with "ann.s" appends "skype:ann.s; \r" to extraDescr.
                    extraDescr = String.format("%s%s:%s; \r", extraDescr, hubField[i].split(" ")[1], data);
                }else {
                    // Same email rule as the custom path: a valid first address is kept, the
                    // remaining addresses go to extraDescr, and otherwise the card is rejected.
                    if (bcrFieldsForStandartCrm[i].equalsIgnoreCase("Email") && TextUtils.isEmpty(data)==false && !Utils.isEmailValid(data)){
                        String nData="";
                        String aEmails[]=data.split(" ");
                        if (aEmails.length > 1){//two or more email
                            if (!Utils.isEmailValid(aEmails[0])){
                                NEED_SEND_ERROR = false;
                                ErrorLog.set(0,context.getString(R.string.invalid_email_address)+" - "+aEmails[0],"",true, ErrorLog.TypeTask.SAVE);
                                return false;
                            }
                            int pos = data.indexOf(" ");
                            if (pos > -1)
                                nData = data.substring(pos);
                            data = aEmails[0];
                            if (TextUtils.isEmpty(nData)==false)
                                extraDescr = String.format("%sEmail:%s;\r", extraDescr, nData);
                        }else{
                            NEED_SEND_ERROR = false;
                            ErrorLog.set(0,context.getString(R.string.invalid_email_address)+" - "+data,"",true, ErrorLog.TypeTask.SAVE);
                            return false;
                        }
                    }
                    // The department is not sent on its own. Because JobDepartment (index 6) comes
                    // before JobPosition (index 7), "Manager" plus "Sales" becomes jobtitle
                    // "Manager Sales".
                    if (bcrFieldsForStandartCrm[i].equalsIgnoreCase("JobDepartment")){
                        selectedJobDepart = data;
                        continue;
                    }
                    if (bcrFieldsForStandartCrm[i].equalsIgnoreCase("FirstName")){
                        if (TextUtils.isEmpty(middleName)==false)
                            data = String.format("%s %s", data, middleName).trim();
                    }
                    if (bcrFieldsForStandartCrm[i].equalsIgnoreCase("JobPosition")){
                        if (TextUtils.isEmpty(selectedJobDepart)==false)
                            data = String.format("%s %s", data, selectedJobDepart).trim();
                    }
                    // Description is the last entry in the list, so by this point extraDescr
                    // already holds every social and extra-email note.
                    if (bcrFieldsForStandartCrm[i].equalsIgnoreCase("Description")){
                        if (TextUtils.isEmpty(extraDescr)==false){
                            data = String.format("%s %s", data, extraDescr).trim();
                        }
                        description = data;
                    }
                    if (TextUtils.isEmpty(data) == false){
                        json1 = new JSONObject();
                        json1.put("property", hubField[i]);
                        json1.put("value", data);
                        jArray.put(json1);
                    }
                }
            }
            // Adds the owner as its own property whenever a stored key exists.
            data = Crm.getCrmKey(context);
            if(TextUtils.isEmpty(data)==false){
                json1 = new JSONObject();
                json1.put("property", "hubspot_owner_id");
                json1.put("value", data);
                jArray.put(json1);
            }
        }

        JSONObject json = new JSONObject();
        json.put("properties", jArray);

        Log.d("CardData", "sendToHubspotCrm; json: " + json.toString(), 5);

        RestClient restClient = new RestClient(url);
        restClient.addHeader("Content-Type", "application/json");
        if (isPsw==false){
            restClient.addHeader("Authorization", "Bearer "+key);
            Log.d("CardData", "sendToHubspotCrm; OAuth ", 5);
        }else{
            restClient.addParam("hapikey", psw);
        }

        restClient.setJSON(json);

        try {
            restClient.execute(3);

            String responce = restClient.getResponse();
            int code = restClient.getResponseCode();
            Log.d("CardData", String.format("sendToHubspotCrm; code - %d   responce - %s ", code, responce), 5);

            // Only 200 counts as created. Errors in the attachment stage are logged and do not
            // change the true result.
            if (code == 200){
                Log.d("CardData", "sendToHubspotCrm; SUCC", 5);
                data = getField("Attach", 0);
                if (TextUtils.isEmpty(data) == false) {
                    String pathS;
                    try{
                        JSONObject jsob = new JSONObject(responce);
                        int vid = jsob.getInt("vid");

                        // The Attach field holds a JSON array of objects with filePath and
                        // cardNote. The response's vid identifies the new contact for the note and
                        // update calls.
                        JSONArray attachArray = new JSONArray(data);
                        boolean isSuccAttach = false;

                        int acount = attachArray.length();
                        if (acount > 0) {
                            for (int i = 0; i < acount; i++) {
                                json1 = attachArray.getJSONObject(i);
                                if (json1 == null) {
                                    Log.e("CardData", "sendToHubspotCrm; attach file null json: item " + i);
                                    continue;
                                }
                                pathS = json1.optString("filePath");
                                // The upload name is cardNote, an underscore, the index and a dot;
                                // for example, "Card" at index 2 gives "Card_2.".
                                fieldName = String.format("%s_%d.", json1.optString("cardNote"), i);
                                // An empty result means the upload failed. On success, the first
                                // uploaded object's id and friendly_url are written back into this
                                // attach item as file_id and crm_path.
                                erMessage = hubspotAddFile(context, pathS, fieldName);
                                if (TextUtils.isEmpty(erMessage)==false){
                                    json1 = new JSONObject(erMessage);
                                    jArray = json1.getJSONArray("objects");
                                    long fileAddedId = jArray.getJSONObject(0).optLong("id", -1);
                                    String hpath = jArray.getJSONObject(0).optString("friendly_url");
                                    if (TextUtils.isEmpty(hpath)) {
                                        Log.e("CardData", "sendToHubspotCrm; attach file Error item " + i);
                                        showToastAttachError(context);
                                        continue;
                                    }

                                    json1 = attachArray.getJSONObject(i);
                                    json1.put("crm_path", hpath);
                                    json1.put("file_id", fileAddedId);
                                    isSuccAttach = true;
                                }else{
                                    showToastAttachError(context);
                                }
                            }
                        }
                        // Runs only if at least one file uploaded. It adds a note listing the
                        // files, then rewrites the message property as the saved description
                        // followed by the attachment text.
                        if (isSuccAttach){
                            if(hubspotAddNote(context, vid,attachArray)){
                                Log.d("CardData", "sendToHubspotCrm; Note added successfully", 5);
                            }
                            erMessage = getPartDescrAboutAttach(attachArray);

                            jArray = new JSONArray();
                            json1 = new JSONObject();
                            json1.put("property", "message");
                            json1.put("value", description+" \r "+erMessage);
                            jArray.put(json1);
                            json = new JSONObject();
                            json.put("properties", jArray);

                            if(!hubspotUpdadeDescr(context, vid,json)){
                                Log.e("CardData", "sendToHubspotCrm attach descr update Er");
                            }
                        }
                    } catch (Exception e) {
                        Log.e("CardData", "sendToHubspotCrm; E56: " + e.getMessage());
                    }
                }
                return true;
            }else{
                // A body that is not JSON is logged raw, and the method returns false.
                try {
                    json = new JSONObject(responce);
                }catch (Exception e) {
                    ErrorLog.set(code,"", "", responce, false, ErrorLog.TypeTask.SAVE);
                    return false;
                }
                // With bearer auth, isRetry true, a 401 and a body containing "is expired", the
                // token is refreshed and the send runs again with isRetry false, so a second
                // expiry cannot loop.
                if (isPsw == false && isRetry && code == 401){
                    if (responce.contains("is expired")){
                        boolean isOK = Crm.refreshHubspotToken(context);
                        if (isOK == false) return false;
                        return sendToHubspotCrm(context, false);
                    }
                }
                erMessage = json.optString("message");
                // A rejected refresh token clears the stored password and security key and asks
                // the user to log in again.
                if (code == 400 && "BAD_REFRESH_TOKEN".equalsIgnoreCase(json.optString("status"))){
                    String reloginMessage = context.getString(R.string.please_relogin);
                    CrmData.saveCrmPsw(context, "", false);
                    CrmData.saveCrmSecurityKey(context, "", true);
                    ErrorLog.set(code, reloginMessage, "", true, ErrorLog.TypeTask.SAVE);
                    return false;
                }
                // When the helper's third element is "true", its first two elements are recorded
                // as the error message and detail.
                String[] aTest = Utils.getSmartDescriptionError(context, "hubspotcrm", code, erMessage, responce);

                if ("true".equalsIgnoreCase(aTest[2])) {
                    ErrorLog.set(code,aTest[0],aTest[1],true, ErrorLog.TypeTask.SAVE);
                } else {
                    // Otherwise the first validationResults message is used, falling back to the
                    // whole array's text when that message is empty.
                    try {
                        data = "";
                        jArray = json.optJSONArray("validationResults");
                        if (jArray != null) {
                            json1 = jArray.getJSONObject(0);
                            if (json1 != null)
                                data = json1.optString("message");
                            if (TextUtils.isEmpty(data))
                                data = jArray.toString();
                        }
                    }catch (Exception e){
                        Log.e("CardData", "sendToHubspotCrm; E0: "+e.getMessage());
                    }
                    // With neither a validation message nor a top-level message, the raw response
                    // is recorded.
                    if (TextUtils.isEmpty(data) && TextUtils.isEmpty(erMessage)) {
                        ErrorLog.set(code,"",responce, false, ErrorLog.TypeTask.SAVE);
                    } else{
                        ErrorLog.set(code,erMessage,"",data, false, ErrorLog.TypeTask.SAVE);
                    }
                }
            }
        }
        catch (Exception e) {
            // Exceptions from the request itself are logged, and the method falls through to
            // false.
            Log.e("CardData", "sendToHubspotCrm; E: " + e.getMessage());
        }
        return  false;
    }

}
