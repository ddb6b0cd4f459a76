/*
 * Turns the values of one scanned card into a lead or contact and posts it to a CRM web API,
 * reporting failures through ErrorLog and returning true only when the record is created. Card
 * values are read with getField by card field name, and parallel arrays map each card field to the
 * API field at the same index, so the arrays must keep the same order and length. The Freshsales
 * flow creates the record, then sends a note and any file attachments for the returned id. The
 * Base flow builds one nested JSON body. The Suite helpers find an account id by searching first
 * and creating only when nothing matches.
 */
package com.fenvidex.businesscardreader;

import android.content.Context;
import android.text.TextUtils;

import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;

public class CardData {
    /**
     * Set to false just before an invalid-email error is logged in either send flow; nothing in
     * this class sets it back to true.
     */
    public static boolean NEED_SEND_ERROR = true;

    /**
     * Card field names read in order by the Freshsales flow; entry i pairs with entry i of that
     * method's local API field array, and both have 21 entries.
     */
    private static final String[] bcrFieldsForStandartCrm = { "MiddleName", "FirstName", "LastName", "Work", "Mobile", "Fax",
            "JobDepartment", "JobPosition", "Company", "Web", "Email", "StreetAddress", "City", "Region", "ZipCode", "Country", "skype", "twitter",
            "facebook", "linkedin", "Description" };
    /**
     * Card field names for the Base flow; entry i maps to entry i of crmFieldsForBaseCrm, and
     * sendToBaseCrm refuses to run if the two lengths differ.
     */
    private static final String[] bcrFieldsForBaseCrm = { "MiddleName", "FirstName", "LastName", "Work", "Mobile", "Fax",
            "Company", "JobPosition", "Web", "Email", "StreetAddress", "City", "Region", "ZipCode", "Country", "skype",
            "twitter", "facebook", "linkedin", "Description" };
    /**
     * Base API field names, index-aligned with bcrFieldsForBaseCrm; line1, city, state,
     * postal_code and country are grouped into a nested address object.
     */
    private static final String[] crmFieldsForBaseCrm = { "MiddleName", "first_name", "last_name", "phone", "mobile",
            "fax", "organization_name", "title", "website", "email", "line1", "city", "state", "postal_code", "country",
            "skype", "twitter", "facebook", "linkedin", "description" };

    /**
     * Returns true once the lead or contact is created, even if the note or attachments later
     * fail; a false return has usually logged its reason through ErrorLog.
     */
    private boolean sendToFreshsalesCrm(Context context) {

        // The owner id comes from the stored security key, or else from a lookup by the CRM user
        // name; it is parsed as a long later, so a non-numeric value makes the whole save return
        // false through the outer catch.
        String owner_id = Crm.getCrmSecurityKey(context);
        if (TextUtils.isEmpty(owner_id))
            owner_id = Crm.freshsalesGetOwnerId(context, Crm.getCrmUserName(context));
        // Hides the class field of the same name; entries written as "d Name" are not sent as
        // fields but appended to the note as "Name:value".
        final String[] crmFieldsForBaseCrm = { "MiddleName", "first_name", "last_name", "work_number", "mobile_number", "d Fax",
                "department", "job_title", "company", "d Web", "email", "address", "city", "state",
                "zipcode", "country", "d Skype", "twitter", "facebook", "linkedin","recent_note" };
        // The same choice sets both the JSON root key and the endpoint: "lead" posts to
        // /api/leads, "contact" to /api/contacts.
        boolean isLeadType = Crm.isLeadNeedSave(context);
        String crm_module = "lead";
        if (!isLeadType)
            crm_module = "contact";

        try {
            String field = "", _middleName = "", _description = "";
            JSONObject main = new JSONObject();
            JSONObject data = new JSONObject();

            // MiddleName sits before FirstName in the arrays, so it is captured first and then
            // merged into the first name.
            for (int i = 0; i < crmFieldsForBaseCrm.length; i++) {
                field = getField(bcrFieldsForStandartCrm[i], 0);
                if (bcrFieldsForStandartCrm[i].equalsIgnoreCase("MiddleName")) {
                    _middleName = field;
                    continue;
                }
                // Example: FirstName "Ann" and MiddleName "Marie" give first_name "Ann Marie";
                // with no middle name the first name is sent unchanged.
                if (bcrFieldsForStandartCrm[i].equalsIgnoreCase("FirstName")) {
                    if (!TextUtils.isEmpty(_middleName))
                        field = String.format("%s %s", field, _middleName).trim();
                }
                // A missing last name stops the save before any request is made.
                if (bcrFieldsForStandartCrm[i].equalsIgnoreCase("LastName")) {
                    if (TextUtils.isEmpty(field)) {
                        String str = context.getString(R.string.fill_mandatory_field_msg) + " " + "LastName";
                        ErrorLog.set(0, str, "", true, ErrorLog.TypeTask.SAVE);
                        return false;
                    }
                }
                // Description is the last entry, so every custom "d" field has already been
                // collected; the description text without URLs is put in front of them, e.g. "Met
                // at expo Fax:123 Web:x.com". This runs even when the card has no Description
                // value.
                if (bcrFieldsForStandartCrm[i].equalsIgnoreCase("Description")) {
                    _description = String.format("%s %s", getField("DescrWithoutUrls", 0).trim(), _description).trim();
                    continue;
                }
                // Empty values are skipped, so an absent email is never validated or sent.
                if (TextUtils.isEmpty(field))
                    continue;

                // Example: "d Fax" splits to "Fax", so a fax of 555 adds "Fax:555" to the note
                // text.
                if (crmFieldsForBaseCrm[i].contains(" ")) { // custom field, goes to the note
                    String custom_field_name = crmFieldsForBaseCrm[i].split(" ")[1];
                    _description = String.format("%s %s:%s", _description, custom_field_name, field).trim();
                } else {
                    // A lead carries the company inline as {"name": ...}; a contact needs an
                    // account id, found by search or else created, and the company is left out if
                    // both fail.
                    if (bcrFieldsForStandartCrm[i].equalsIgnoreCase("Company")) {
                        if (isLeadType){
                            JSONObject company = new JSONObject().put("name",field);
                            data.put("company", company);
                        }
                        else {
                            String id_company = freshsalesSearchCompany(context, field);
                            if (TextUtils.isEmpty(id_company))
                                id_company = freshsalesAddCompany(context, field);
                            if (!TextUtils.isEmpty(id_company))
                                data.put("sales_account_id", Long.parseLong(id_company));
                        }
                    } else {
                        if (bcrFieldsForStandartCrm[i].equalsIgnoreCase("Email")) {
                            if (field.contains(" ")) {
                                boolean is_valid = false;
                                for (String s : field.split(" ")) {
                                    if (Utils.isEmailValid(s)) {
                                        is_valid = true;
                                        field = s;
                                        break;
                                    }
                                }
                                if (!is_valid) {
                                    String str = context.getString(R.string.invalid_email_address) + " - " + field;
                                    NEED_SEND_ERROR = false;
                                    ErrorLog.set(0, str, "", true, ErrorLog.TypeTask.SAVE);
                                    return false;
                                }
                            } else {
                                if (!Utils.isEmailValid(field)) {
                                    String str = context.getString(R.string.invalid_email_address) + " - " + field;
                                    NEED_SEND_ERROR = false;
                                    ErrorLog.set(0, str, "", true, ErrorLog.TypeTask.SAVE);
                                    return false;
                                }
                            }
                        }
                        data.put(crmFieldsForBaseCrm[i], field);
                    }
                }

            }

            // An owner id of zero is treated as no owner and not sent.
            if (!TextUtils.isEmpty(owner_id)) // Add owner_id
                if (Long.parseLong(owner_id)!=0)
                    data.put("owner_id",Long.parseLong(owner_id));

            main.put(crm_module,data);

            // rs holds the status code as text at index 0 and the response body at index 1; a null
            // rs means the request itself failed.
            String[] rs = Crm.requestToFreshsalesCrm(context, 3, String.format("/api/%ss", crm_module),
                    "", main);
            if (rs==null) return false;
            Log.d("CardData", "sendToFreshsalesCrm; response() " + rs[1]+"; code - "+rs[0],1);
            String resp_value = rs[1];
            // Only a 200 status counts as success; the new record's id is read from
            // body[crm_module].id and targets the note and attachments.
            if ("200".equalsIgnoreCase(rs[0])) {
                if (resp_value == null) {
                    ErrorLog.set(200, "", "", false, ErrorLog.TypeTask.SAVE);
                    return false;
                }
                long _id =  new JSONObject(rs[1]).getJSONObject(crm_module).getLong("id");
                // attach note
                if (!TextUtils.isEmpty(_description)){
                    JSONObject note = new JSONObject();
                    note.put("description",_description);
                    String _crm_module = crm_module.substring(0,1).toUpperCase() + crm_module.substring(1);
                    note.put("targetable_type",_crm_module);
                    note.put("targetable_id",_id);
                    JSONObject body = new JSONObject();
                    body.put("note",note);
                    Crm.requestToFreshsalesCrm(context, 3, "/api/notes",
                            "", body );
                }
                // attach files
                String _fileJson = getField("Attach", 0);
                // The Attach value is a JSON array of objects holding filePath and cardNote; each
                // file is uploaded separately.
                if (!TextUtils.isEmpty(_fileJson)){
                    try {
                        JSONArray attach = new JSONArray(_fileJson);
                        if (attach.length() > 0) {
                            for (int i = 0; i < attach.length(); i++) {
                                JSONObject jo = attach.getJSONObject(i);
                                if (jo==null){
                                    Log.e("CardData", "sendToFreshsalesCrm; attach file null json: item " + i);
                                    continue;
                                }
                                String filePath = jo.optString("filePath");
                                // Example: cardNote "front" at index 0 gives the file name
                                // "front_0.".
                                String fileName = String.format("%s_%d.", jo.optString("cardNote"), i);
                                boolean rs_afa = freshsalesAttachFiles(context, fileName, filePath, _id, isLeadType);
                                // A failed upload only shows a toast and the loop goes on; a parse
                                // error stops the remaining uploads, but the save still returns
                                // true.
                                if (!rs_afa)
                                    showToastAttachError(context);
                            }
                        }
                    }
                    catch (Exception e){
                        Log.e("CardData", "sendToFreshsalesCrm; E56: " + e.getMessage());
                    }
                }

                return true;
            } else {
                // On a non-200 reply the first entry of errors.message, if present, is logged with
                // the numeric status, and the method falls through to return false.
                if (resp_value == null)
                    return false;

                JSONObject json_r = new JSONObject(resp_value);
                JSONObject errors = json_r.optJSONObject("errors");
                if (errors!=null){
                    JSONArray jMessage = errors.optJSONArray("message");
                    if (jMessage!=null && jMessage.length()>0){
                        String str = jMessage.getString(0);
                        if (!TextUtils.isEmpty(str))
                            ErrorLog.set(Utils.strToInt(rs[0],0), "", str, false, ErrorLog.TypeTask.SAVE);
                    }
                }

            }

        } catch (Exception e) {
            // Any exception, including JSON parse errors in the success branch, ends here and the
            // method returns false.
            if (!TextUtils.isEmpty(e.getMessage()))
                Log.e("CardData", "sendToBaseCrm; error  " + e.getMessage());
        }

        return false;
    }

    /**
     * Creates an account with the given name and returns its id as text; it returns "" when there
     * is no reply or no body, and null on another status or an exception, both of which the caller
     * treats as empty.
     */
    private String freshsalesAddCompany(final Context context, final String company_name){
        String rez = "";

        try {
            JSONObject company = new JSONObject().put("name",company_name);
            JSONObject main = new JSONObject().put("sales_account",company);

            String[] rs = Crm.requestToFreshsalesCrm(context, 3, String.format("/api/%ss", "sales_account"),
                    "", main);
            if (rs==null) return rez;
            Log.d("CardData", "freshsalesAddCompany; response() " + rs[1]+"; code - "+rs[0],5);
            String resp_value = rs[1];
            if ("200".equalsIgnoreCase(rs[0])){
                if (resp_value==null){
                    Log.e("CardData", "freshsalesAddCompany; NULL Response");
                    return rez;
                }
                // The id is read from body.sales_account.id and turned into text.
                return ""+ new JSONObject(rs[1]).getJSONObject("sales_account").getLong("id");
            }
        }
        catch (Exception e){
            Log.e("CardData", "freshsalesAddCompany; E: "+e.getMessage());
        }

        return null;
    }

    /**
     * Looks up accounts by name and returns the first match's id as text; "" when the request
     * fails or the body is null, null when there is no match, another status or an exception.
     */
    private String freshsalesSearchCompany(final Context context, final String company_name){
        String rez = "";

        try {
            // The name is URL-encoded so spaces and symbols survive in the query string.
            String seek_request = URLEncoder.encode(company_name,"UTF-8");
            String[] rs = Crm.requestToFreshsalesCrm(context, 1,
                    String.format("/api/lookup?q=%s&f=name&entities=sales_account",seek_request),"",null);
            if (rs==null) return rez;
            Log.d("CardData", "freshsalesSearchCompany; response " + rs[1]+"; code - "+rs[0],5);
            String resp_value = rs[1];
            if ("200".equalsIgnoreCase(rs[0])){
                if (resp_value==null){
                    Log.e("CardData", "freshsalesSearchCompany; NULL Response");
                    return rez;
                }
                JSONObject json = new JSONObject(rs[1]);
                // The reply nests the result array under sales_accounts.sales_accounts; only the
                // first hit is used, so with duplicate names the first one returned wins.
                JSONArray ids = json.getJSONObject("sales_accounts").getJSONArray("sales_accounts");
                if (ids!=null && ids.length()>0){
                    long id_company = ids.getJSONObject(0).getLong("id");
                    Log.d("CardData", "freshsalesSearchCompany; SUCC "+id_company,5);
                    return "" + id_company;
                }
            }
        }
        catch (Exception e){
            Log.e("CardData", "freshsalesSearchCompany; E: "+e.getMessage());
        }

        return null;
    }

    /**
     * Uploads one file as a multipart form linked to the lead or contact with the given id;
     * success means status 201, and any other status or an exception gives false.
     */
    private boolean freshsalesAttachFiles(final Context context, String fileName, String filePath, long targetId, boolean is_lead) throws Exception {
        String target_Type = "Lead";
        if (!is_lead)
            target_Type = "Contact";
        String rez = "";
        // The base URL comes from Crm.freshsalesGetUrl, and this call runs outside the try block.
        String url = String.format("%s/api/documents", Crm.freshsalesGetUrl(context, ""));
        Log.d("CardData", "freshsalesAttachFiles; url = " + url, 5);
        try {
            RestClient client = new RestClient(url);
            client.addHeader("Content-Type", "multipart/form-data");
            client.addHeader("Authorization", "Token token=" + Crm.getCrmKey(context));
            // The file is read from filePath; the name the CRM shows comes from file_name, not
            // from the path.
            client.addMultipartFilePart("file",filePath);
            client.addMultipleParam("file_name",fileName);
            client.addMultipleParam("targetable_id",""+targetId);
            client.addMultipleParam("targetable_type",target_Type);

            client.execute(7);
            rez = client.getResponse();
            int responseCode = client.getResponseCode();
            Log.d("CardData", "freshsalesAttachFiles; response = " + rez+" code = "+responseCode, 5);
            if (responseCode!=201){
                return false;
            }
        } catch (Exception e) {
            Log.e("CardData", "freshsalesAttachFiles; E: "+e.getMessage());
            return false;
        }

        return true;
    }

    /**
     * Sends the card to Base CRM as a lead or a contact.
     */
    private boolean sendToBaseCrm(Context context, String _username, String _password)
            throws Exception {
        // The loop indexes both arrays with the same i, so differing lengths would map fields to
        // the wrong keys.
        if (bcrFieldsForBaseCrm.length != crmFieldsForBaseCrm.length) {
            Log.e("CardData", "sendToBaseCrm; bcrFieldsForBaseCrm.length != crmFieldsForBaseCrm.length");
            return false;
        }

        // A failed login ends the save before any field is read.
        String applicationToken = Crm.baseCrmLogin(context, _username, _password, false);
        if (TextUtils.isEmpty(applicationToken)) {
            return false;
        }

        boolean is_lead = Crm.isLeadNeedSave(context);
        String crm_module = "leads";
        if (!is_lead) {
            crm_module = "contacts";
        }

        boolean need_to_save_address = false;
        JSONObject main = new JSONObject();
        JSONObject address = new JSONObject();
        String field = "", _middleName = "";
        for (int i = 0; i < bcrFieldsForBaseCrm.length; i++) {
            field = getField(bcrFieldsForBaseCrm[i], 0);
            if (bcrFieldsForBaseCrm[i].equalsIgnoreCase("MiddleName")) {
                _middleName = field;
                continue;
            }

            // For a contact the company becomes a separate organization whose id is sent as
            // contact_id; for a lead it is kept and sent as organization_name.
            if (bcrFieldsForBaseCrm[i].equalsIgnoreCase("Company")) {
                if (!is_lead) {
                    if (!TextUtils.isEmpty(field)) {
                        int _company_id = baseAddCompany(context, field);
                        if (_company_id != -1)
                            main.put("contact_id", _company_id);
                    }
                    continue;
                }
            }
            if (bcrFieldsForBaseCrm[i].equalsIgnoreCase("FirstName")) {
                if (!TextUtils.isEmpty(_middleName))
                    field = String.format("%s %s", field, _middleName).trim();
            }
            // Example: JobPosition "Manager" and JobDepartment "Sales" give title "Manager Sales";
            // Base has no separate department field here.
            if (bcrFieldsForBaseCrm[i].equalsIgnoreCase("JobPosition")) {
                if (!TextUtils.isEmpty(getField("JobDepartment", 0)))
                    field = String.format("%s %s", field, getField("JobDepartment", 0)).trim();
            }
            // Email is checked only when present; with spaces the first valid token is kept, and
            // an invalid value stops the save.
            if (bcrFieldsForBaseCrm[i].equalsIgnoreCase("Email")) {
                if (!TextUtils.isEmpty(field)) {
                    if (field.contains(" ")) {
                        boolean is_valid = false;
                        for (String s : field.split(" ")) {
                            if (Utils.isEmailValid(s)) {
                                is_valid = true;
                                field = s;
                                break;
                            }
                        }
                        if (!is_valid) {
                            String str = context.getString(R.string.invalid_email_address) + " - " + field;
                            NEED_SEND_ERROR = false;
                            ErrorLog.set(0, str, "", true, ErrorLog.TypeTask.SAVE);
                            return false;
                        }
                    } else {
                        if (!Utils.isEmailValid(field)) {
                            String str = context.getString(R.string.invalid_email_address) + " - " + field;
                            NEED_SEND_ERROR = false;
                            ErrorLog.set(0, str, "", true, ErrorLog.TypeTask.SAVE);
                            return false;
                        }
                    }
                }

            }

            // Empty values are dropped, so the body holds only fields the card has.
            if (TextUtils.isEmpty(field))
                continue;

            // Address parts are gathered into one object, and need_to_save_address marks that at
            // least one of them had a value.
            if (crmFieldsForBaseCrm[i].equalsIgnoreCase("line1") ||
                    crmFieldsForBaseCrm[i].equalsIgnoreCase("city") ||
                    crmFieldsForBaseCrm[i].equalsIgnoreCase("postal_code") ||
                    crmFieldsForBaseCrm[i].equalsIgnoreCase("state") ||
                    crmFieldsForBaseCrm[i].equalsIgnoreCase("country")) {
                address.put(crmFieldsForBaseCrm[i], field);
                need_to_save_address = true;
            } else
                main.put(crmFieldsForBaseCrm[i], field);
        }

        // With no address value, no empty address object is sent.
        if (need_to_save_address) {
            main.put("address", address);
        }

        // The API expects the record wrapped as {"data": {...}}.
        JSONObject jsonData = new JSONObject();
        jsonData.put("data", main);

        Log.d("CardData", "jsonData = " + jsonData.toString());

        String[] rs = baseRequest(context, 3, crm_module, "",
                jsonData.toString());
        if (rs == null)
            return false;

        Log.d("CardData",
                "sendToBaseCrm; client.getResponse() " + rs[1] + "; code - " + rs[0],
                1);

        String resp_value = rs[1];
        // Only status 200 with a body counts as success; 200 with no body is logged and fails.
        if ("200".equalsIgnoreCase(rs[0])) {
            if (resp_value == null) {
                ErrorLog.set(200, "", "", false, ErrorLog.TypeTask.SAVE);
                return false;
            }
            Log.d("CardData", "sendToBaseCrm; response = " + resp_value, 5);
            return true;
        } else {
            if (resp_value == null) {
                ErrorLog.set(Utils.strToInt(rs[0], 0), "", "", false, ErrorLog.TypeTask.SAVE);
                return false;
            }

            // Error details come from the last entry of the errors array; if the reply cannot be
            // parsed, both strings stay empty and only the status code is logged.
            String errorMessage = "", errorDetails = "";
            try {
                JSONObject json_r = new JSONObject(resp_value);
                JSONArray errors = json_r.optJSONArray("errors");
                if (errors == null)
                    throw new Exception("");

                JSONObject error = errors.optJSONObject(errors.length() - 1).optJSONObject("error");
                errorDetails = error.optString("details");
                errorMessage = error.optString("message");

            } catch (Exception e) {
                if (!TextUtils.isEmpty(e.getMessage()))
                    Log.e("CardData", "sendToBaseCrm; error  " + e.getMessage());
            }

            // The text status becomes an int through Utils.strToInt, with 0 as the fallback.
            ErrorLog.set(Utils.strToInt(rs[0], 0), errorMessage, errorDetails, false, ErrorLog.TypeTask.SAVE);
            Log.e("CardData", "sendToBaseCrm; Error code: " + errorMessage + "; message: " + errorDetails);
        }
        return false;
    }

    /**
     * Returns the id of an organization with this name, searching first and creating only when
     * none is found; -1 means an empty name or a failure.
     */
    private int baseAddCompany(Context context, String company_name) {
        if (TextUtils.isEmpty(company_name))
            return -1;
        int rez = -1;

        try {
            // Search parameters use the "key=value" per-line form that baseRequest parses.
            String[] rs = baseRequest(context, 1, "contacts",
                    String.format("name=%s\nis_organization=true\n", company_name), "");
            if (rs != null && "200".equalsIgnoreCase(rs[0])) {
                try {
                    JSONArray companys = new JSONObject(rs[1]).getJSONArray("items");
                    if (companys.length() > 0) {
                        JSONObject data = companys.getJSONObject(0).getJSONObject("data");
                        rez = data.getInt("id");
                    }
                } catch (Exception e) {
                    Log.e("CardData", "baseAddCompany; E0: " + e.getMessage());
                }
            }
            // A found id is returned at once, so no duplicate organization is created.
            if (rez > -1) {
                return rez;
            }

            // Creates the organization with {"data": {"name": ..., "is_organization": true}} and
            // reads the new id from data.id.
            JSONObject main = new JSONObject();
            main.put("name", company_name);
            main.put("is_organization", true);

            JSONObject jo = new JSONObject().put("data", main);
            Log.d("CardData", "baseAddCompany; jo: " + jo.toString(), 5);

            rs = baseRequest(context, 3, "contacts", "", jo.toString());
            if (rs == null)
                return -1;
            if (!"200".equalsIgnoreCase(rs[0]))
                return -1;

            JSONObject json_r = new JSONObject(rs[1]);
            JSONObject data = json_r.getJSONObject("data");
            rez = data.getInt("id");

        } catch (Exception e) {
            Log.e("CardData", "baseAddCompany; E: " + e.getMessage());
            return rez;
        }

        return rez;
    }

    /**
     * Calls the Base API and returns {status code as text, response body}, or null when execution
     * throws; type is passed through to RestClient.execute.
     */
    private String[] baseRequest(Context context, int type, String functionName, String params, String body) {
        String url = "https://api.getbase.com/v2/" + functionName;
        Log.d("CardData", "baseRequest; url: " + url, 5);
        RestClient client = new RestClient(url);
        client.addHeader("Content-Type", "application/json; charset=utf-8");
        client.addHeader("Accept", "application/json");
        client.addHeader("Authorization", "Bearer " + CrmData.getCrmKey(context));
        // params are "key=value" rows separated by new lines
        if (!TextUtils.isEmpty(params)) {
            // Example: "name=Acme\nis_organization=true\n" splits into two rows, since trailing
            // empty strings are dropped, giving params name=Acme and is_organization=true.
            String[] rows = params.split("\n");
            if (rows != null && rows.length > 0) {
                for (int i = 0; i < rows.length; i++) {
                    // Each row is split at "="; only the first two pieces are used, so a value
                    // that itself contains "=" is cut short.
                    String[] kv = rows[i].split("=");
                    client.addParam(kv[0], kv[1]);
                }
            }
        }

        if (!TextUtils.isEmpty(body))
            client.setJSON(body);
        try {
            client.execute(type);
            String rez = client.getResponse();
            int response_code = client.getResponseCode();
            Log.d("CardData", "baseRequest;  code: " + response_code + ";  response = " + Utils.subStr(rez, 10000, true),
                    5);
            // The status is turned into text so callers can compare it with "200".
            return new String[] { "" + response_code, rez };
        } catch (Exception e) {
            Log.e("CardData", "baseRequest; E: " + e.getMessage());
            return null;
        }
    }

    /**
     * Returns the id of an account whose name equals company_name ignoring case; "" when the
     * search finds no exact match, null when there is no session, the request fails or an
     * exception occurs.
     */
    private String suiteSeekCompanyId(Context context, String company_name, String session_id) {
        try {
            String rez = null;
            if (TextUtils.isEmpty(session_id))
                return rez;

            String sURL = Crm.getSuiteCrmApiUrl(CrmData.getCrmUrl(context)) + "?method=search_by_module&input_type=json&response_type=json&rest_data=";
            // JSONObject.quote adds the quotes and escapes the name, so quote marks in it cannot
            // break the JSON.
            String json = String.format("{\"session\":\"%s\",\"search_string\":%s,\"modules\":[\"Accounts\"],\"offset\":0,\"max_results\":100,\"id\":\"\",\"select_fields\":[\"id\",\"name\"],\"unified_search_only\":true,\"deleted\":\"FALSE\"}",
                    session_id, JSONObject.quote(company_name));
            // The whole JSON goes into the rest_data query value, so it is URL-encoded.
            sURL = sURL + URLEncoder.encode(json, "UTF-8");

            Log.d("CardData", "suiteSeekCompanyId; company = " + company_name, 5);
            Log.d("CardData", "suiteSeekCompanyId; url = " + sURL, 5);
            String[] result = Crm.suiteRequest(context, 1, sURL, "", "");
            if (result == null)
                return rez;
            if (!"200".equalsIgnoreCase(result[0]))
                return rez;
            // A 200 body shorter than 100 characters is treated as having no results and yields
            // null.
            if (result[1].length() < 100) {
                return rez;
            }

            JSONArray entry_list = new JSONObject(result[1]).getJSONArray("entry_list");
            for (int j = 0; j < entry_list.length(); j++) {
                JSONObject ajo = entry_list.getJSONObject(j);
                JSONArray records = ajo.getJSONArray("records");
                // Any module with an empty records list ends the search with "".
                if (records.length() == 0)
                    return "";
                for (int i = 0; i < records.length(); i++) {
                    JSONObject json_r = records.getJSONObject(i);
                    String found_company = suiteGetValueFromJson(json_r.optJSONObject("name"));
                    if (TextUtils.isEmpty(found_company))
                        continue;
                    // Only an exact case-insensitive name match is accepted; partial matches from
                    // the search are skipped.
                    if (found_company.equalsIgnoreCase(company_name))
                        return suiteGetValueFromJson(json_r.optJSONObject("id"));
                }
            }

            return "";
        } catch (Exception e) {
            Log.e("CardData", String.format("suiteSeekCompanyId; E - %s", e.getMessage()));
            return null;
        }
    }

    /**
     * Reads the "value" string of a name/value object; returns "" for a null object, a missing
     * value or an empty string.
     */
    private String suiteGetValueFromJson(JSONObject jo) {
        if (jo == null)
            return "";
        String str = "";
        try {
            str = jo.getString("value");
        } catch (Exception e) {
            return "";
        }
        try {
            if (!TextUtils.isEmpty(str))
                return str;
        } catch (Exception e) {
            return str;
        }
        return "";
    }

    /**
     * Returns an account id for the name, reusing a match when one exists; an empty name gives ""
     * without any request.
     */
    private String suiteGetCompanyId(Context context, String company_name, String session_id) {
        if (TextUtils.isEmpty(company_name))
            return "";

        try {
            String rez = suiteSeekCompanyId(context, company_name, session_id);
            if (!TextUtils.isEmpty(rez))
                return rez;
            // Both null and "" from the search lead here, so a failed search also tries to create
            // an account.
            return suiteCreateAccount(context, company_name, session_id);
        } catch (Exception e) {
            Log.e("CardData", "suiteGetCompanyId; E: "+e.getMessage());
        }

        return "";
    }
}
