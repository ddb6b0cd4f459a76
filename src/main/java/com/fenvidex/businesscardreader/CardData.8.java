/*
 * Sends the card's fields to a remote service in one of two ways: creating a Workbooks person or
 * sales lead, or appending a row to a Google spreadsheet. The Workbooks path builds form-encoded
 * requests whose credentials come from a stored JSON key, looks up or creates the employer
 * organisation, then attaches a text note and optional link notes to the new record. After a
 * rejected request it logs in again once and repeats itself with the retry flag off. Failures are
 * reported through the shared static ErrorLog, which each send method clears first, and the
 * methods return false on error.
 */
package com.fenvidex.businesscardreader;

import android.content.Context;
import android.text.TextUtils;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;

public class CardData {
    /**
     * Public static flag; the only write in this code sets it to false, when the card has no name
     * to send, and nothing here sets it back to true.
     */
    public static boolean NEED_SEND_ERROR = true;
    /**
     * Index order matters: this array is read in parallel with bcrWorkbooksPeopleFields,
     * bcrWorkbooksObjectType and the spreadsheet label array toStr, so an entry added or moved
     * here must be added or moved at the same index in each of them.
     */
    private static final String[] bcrFieldsForStandartCrm = new String[]{"MiddleName", "FirstName", "LastName", "Work",
            "Mobile", "Fax", "JobDepartment", "JobPosition", "Company", "Web", "Email",
            "StreetAddress", "City", "Region", "ZipCode", "Country", "skype", "twitter", "facebook", "linkedin", "Description"
    };
    /**
     * Sent as link notes after the record is created, and only when non-empty; text before the
     * first ": " is treated as a label and dropped.
     */
    private String VoiceNote = "";
    private String ImgNote = "";

    /**
     * Returns true once the person or lead record is created, even if the notes attached
     * afterwards fail. When isFirstAttempt is true, a rejection or a 401 triggers one login and a
     * recursive call with false, so there is at most one retry.
     */
    private boolean sendToWorkbooks(Context context, boolean isFirstAttempt)
    {
        Log.d("CardData", "sendToWorkbooks;", 3);
        // Clearing first means any ErrorLog entry seen after the call was set by this attempt; the
        // recursive retry clears it again.
        ErrorLog.Clear();
        // Names containing a space ("a Skype", "Description") are never sent as request fields:
        // the word after the space becomes a label in the note text built below.
        String[] bcrWorkbooksPeopleFields = new String[]{"person_middle_name","person_first_name","person_last_name","main_location[telephone]",
                "main_location[mobile]","main_location[fax]","JobDepartment","person_job_title","employer_name","website","main_location[email]",
                "main_location[street_address]","main_location[town]","main_location[county_province_state]","main_location[postcode]","main_location[country]",
                "a Skype","a Twitter", "a Facebook","a Linkedin","Description"
        };
        String workbooksUrl = "https://secure.workbooks.com/crm/people.api";
        // True sends a sales lead instead of a person; this changes the endpoint, every field name
        // (see workbooksAddParams), the assigned user and the note resource type.
        boolean leadNeedSave = Crm.isLeadNeedSave(context);
        // "p" and "o" pick the person_ or org_ prefix in lead mode; any other value gives an empty
        // prefix, and in person mode the type is ignored.
        String[] bcrWorkbooksObjectType = new String[]{"p","p","p","o","o","o","JobDepartment","p",
                "o","o","o","o","o","o","o","o","a Skype","a Twitter", "a Facebook",
                "a Linkedin","Description"
        };
        try
        {
            String url = workbooksUrl;
            if(leadNeedSave) {
                url = "https://secure.workbooks.com/crm/sales_leads.api";
            }
            RestClient rc = new RestClient(url);
            rc.addParam("client","api");
            rc.addParam("api_version","1");
            // Id 0 with lock version 0 asks for a new record rather than an update.
            rc.addParam("lock_version","0");
            rc.addParam("id","0");
            rc.addParam("__method","POST");
            // On failure workbooksSetCredential has already recorded an error, so none is added
            // here.
            if(!workbooksSetCredential(context, rc, leadNeedSave)) return false;
            // Each join is trimmed so missing parts leave no extra spaces, e.g. FirstName "Ann",
            // MiddleName "", LastName "Lee" gives "Ann " trimmed to "Ann", then "Ann Lee".
            String fullName = String.format("%s %s", String.format("%s %s",this.getField("FirstName", 0), this.getField("MiddleName", 0)).trim(),this.getField("LastName", 0)).trim();
            if(TextUtils.isEmpty(fullName))
            {
                // No request is made for a nameless card; the error names the last-name field as
                // the one to fill.
                NEED_SEND_ERROR = false;
                ErrorLog.set(0,String.format(context.getString(R.string.prefs_crm_not_filled_msg),context.getString(R.string.LastName)),"", true, ErrorLog.TypeTask.SAVE);
                return false;
            }
            // In lead mode this becomes person_lead_party[name]; in person mode it is sent as
            // "name".
            workbooksAddParams(rc, leadNeedSave, "p", "name", fullName);
            String descr= "";
            for(int i=0; i< CardData.bcrFieldsForStandartCrm.length; i++)
            {
                String val = this.getField(CardData.bcrFieldsForStandartCrm[i], 0).trim();
                if(CardData.bcrFieldsForStandartCrm[i].equalsIgnoreCase("Description"))
                {
                    // This check comes before the empty check, so it runs even when the
                    // description is empty. As Description is the last entry, descr already holds
                    // the social lines, and the description text is placed in front of them, e.g.
                    // "Met at fair Skype: ann.lee;\r".
                    descr = String.format("%s %s",this.getField("DescrWithoutUrls", 0).trim(), descr);
                }
                else if(TextUtils.isEmpty(val))
                {
                    continue;
                }
                else if(bcrWorkbooksPeopleFields[i].contains(" "))
                {
                    // Example: "a Skype" with value "ann.lee" appends " Skype: ann.lee;\r" to
                    // descr.
                    descr = String.format("%s %s: %s;\r",descr, bcrWorkbooksPeopleFields[i].split(" ")[1], val);
                }
                else if(CardData.bcrFieldsForStandartCrm[i].equalsIgnoreCase("Company"))
                {
                    // A lead stores the company name directly as org_lead_party[name]; a person
                    // gets an organisation id, found or created by name, and the link is left out
                    // when no id comes back.
                    if(leadNeedSave) {
                        workbooksAddParams(rc, leadNeedSave, bcrWorkbooksObjectType[i], "name", val);
                    }
                    else
                    {
                        String org_id = this.getWorkbooksOrganisationId(context, val.trim(), true, leadNeedSave);
                        if(!TextUtils.isEmpty(org_id))
                        {
                            rc.addParam("employer_link", org_id);
                        }
                    }
                }
                else
                {
                    // JobDepartment takes this path: with type "JobDepartment" it becomes
                    // "_lead_party[JobDepartment]" in lead mode and plain "JobDepartment" for a
                    // person.
                    workbooksAddParams(rc, leadNeedSave, bcrWorkbooksObjectType[i], bcrWorkbooksPeopleFields[i], val);
                }
            }
            String campaignId = Crm.getTmp2Value(context, "campaign_id");
            if(!TextUtils.isEmpty(campaignId))
            {
                rc.addParam("marketing_campaign_id", campaignId);
            }
            String js = "";
            // Builds a query string for the debug log only; the token value is masked, and since
            // every rendered pair is longer than one character the "&" is added only from the
            // second pair on.
            for(NameValuePair param : rc.getParams())
            {
                // the authenticity token is kept out of the log
                String par = "_authenticity_token".equals(param.getName()) ? param.getName() + "=***"
                        : param.getName() + "=" + URLEncoder.encode(param.getValue(), "UTF-8");
                if(js.length()> 1) {js += "&" + par;}
                else{ js += par;}
            }
            Log.d("CardData", "sendToWorkbooks ;params: " + js, 5);
            rc.addHeader("Content-Type","application/x-www-form-urlencoded");
            try
            {
                // A transport failure returns false without an ErrorLog entry and without the
                // login retry.
                rc.execute(6);
            }
            catch (Exception e) {
                Log.e("CardData", "sendToWorkbooks; E0: " + e.getMessage());
                return false;
            }

            int code = rc.getResponseCode();
            String resp = rc.getResponse();
            Log.d("CardData", String.format("sendToWorkbooks; 1st attempt(%s) code - %d  response - %s", isFirstAttempt, code,  Utils.subStr(resp,10000, true)), 5);
            if(code == 200)
            {
                JSONObject jo = new JSONObject(resp);
                if (jo.optBoolean("success", false))
                {
                    // The created record's id is read from the first affected object; if the array
                    // is absent nothing more is sent, and the send still counts as a success.
                    JSONArray jr = jo.optJSONArray("affected_objects");
                    if(jr!=null)
                    {
                        JSONObject ljo = jr.optJSONObject(0);
                        Log.d("CardData", String.format("sendToWorkbooks; JSON person info - %s", Utils.subStr(ljo.toString(), 10000, true)), 5);
                        int personId = ljo.optInt("id");
                        if(personId > 0)
                        {
                            RestClient rc_note = new RestClient("https://secure.workbooks.com/notes.api");
                            rc_note.addParam("client","api");
                            rc_note.addParam("api_version","1");
                            rc_note.addParam("lock_version","0");
                            rc_note.addParam("id","0");
                            rc_note.addParam("__method","POST");
                            // The note resource type must match the record kind created above,
                            // otherwise the note would point at the wrong type of record.
                            rc_note.addParam("resource_type", "Private::Crm::" + (leadNeedSave ? "SalesLead": "Person"));
                            rc_note.addParam("resource_id", "" + personId);
                            rc_note.addParam("subject", "Business Card Reader Info");
                            // The note text is the descr string built in the field loop:
                            // description text followed by the social lines.
                            rc_note.addParam("text", descr);
                            // If the credentials cannot be added, the text note and the link notes
                            // are all skipped, yet true is still returned below.
                            if(workbooksSetCredential(context, rc_note, leadNeedSave)) {

                                js = "";
                                for (NameValuePair param : rc_note.getParams()) {
                                    String par = "_authenticity_token".equals(param.getName()) ? param.getName() + "=***"
                                            : param.getName() + "=" + URLEncoder.encode(param.getValue(), "UTF-8");
                                    if (js.length() > 1) {
                                        js += "&" + par;
                                    } else {
                                        js += par;
                                    }
                                }
                                Log.d("CardData", "sendToWorkbooks ;notes params: " + js, 5);
                                rc_note.addHeader("Content-Type", "application/x-www-form-urlencoded");
                                try {
                                    // A failure here is only logged, so a missing note never turns
                                    // a created record into a failed send.
                                    rc_note.execute(6);

                                    Log.d("CardData", String.format("sendToWorkbooks; note code - %d  response - %s", rc_note.getResponseCode(), Utils.subStr(rc_note.getResponse(), 10000, true)), 5);
                                } catch (Exception e) {
                                    Log.e("CardData", "sendToWorkbooks; add note E10: " + e.getMessage());
                                    Log.d("CardData", String.format("sendToWorkbooks; add note result: code - %d  response - %s", rc_note.getResponseCode(), rc_note.getResponse()), 5);
                                }
                                // The result of each link-note call is not checked.
                                if(!TextUtils.isEmpty(this.ImgNote))
                                {
                                    workbooksAddNoteUrl(context, personId, context.getString(R.string.BCR_photo), this.ImgNote, leadNeedSave);
                                }
                                if(!TextUtils.isEmpty(this.VoiceNote))
                                {
                                    workbooksAddNoteUrl(context, personId, context.getString(R.string.BCR_voice), this.VoiceNote, leadNeedSave);
                                }
                            }
                        }
                    }
                    return true;
                }
                else
                {
                    // A response with success false on the first attempt triggers a fresh login
                    // with an empty database argument and one recursive call; if that login
                    // returns nothing, or this is already the retry, the error text is extracted
                    // below.
                    if(isFirstAttempt)
                    {
                        String capid = Crm.getCrmUserName(context);
                        String pass = Crm.getCrmPassword(context);
                        if(!TextUtils.isEmpty(Crm.workbooksCrmLogin(context, capid, pass, "")))
                        {
                            return this.sendToWorkbooks(context, false);
                        }
                    }
                    // Only the first message is kept, found two levels down, e.g.
                    // {"errors":{"x":{"name":"is blank"}}} gives "name : is blank".
                    String errorTx="";
                    JSONObject jerrors = jo.optJSONObject("errors");
                    if(jerrors != null)
                    {
                        Log.e("CardData", String.format("sendToWorkbooks; error response - %s", jerrors.toString()));
                        JSONArray jnames = jerrors.names();
                        if(jnames != null)
                        {
                            String fistItem = jnames.optString(0);
                            if(!TextUtils.isEmpty(fistItem))
                            {
                                JSONObject jitem = jerrors.optJSONObject(fistItem);
                                if(jitem != null)
                                {
                                    JSONArray jnames2 = jitem.names();
                                    if(jnames2 != null)
                                    {
                                        String fistItem2 = jnames2.optString(0);
                                        if(!TextUtils.isEmpty(fistItem2))
                                        {
                                            errorTx = jitem.optString(fistItem2);
                                            if(!TextUtils.isEmpty(errorTx))
                                            {
                                                errorTx = fistItem2 + " : " + errorTx;
                                            }
                                        }

                                    }
                                }
                            }

                        }
                    }
                    if(!TextUtils.isEmpty(errorTx))
                    {
                        // When no message could be extracted, false is returned with nothing
                        // recorded here.
                        ErrorLog.set(0, errorTx, "", true, ErrorLog.TypeTask.SAVE);
                    }
                    return false;
                }
            }
            else if(code == 401)
            {
                // On 401 the login is repeated with the db_id from the stored key; a key without
                // db_id throws, the outer catch logs it, and false is returned.
                if(isFirstAttempt)
                {
                    JSONObject reqInfo = new JSONObject(CrmData.getCrmKey(context));
                    int db_id = reqInfo.getInt("db_id");
                    String capid = Crm.getCrmUserName(context);
                    String pass = Crm.getCrmPassword(context);
                    if(!TextUtils.isEmpty(Crm.workbooksCrmLogin(context, capid, pass, "" + db_id)))
                    {
                        return this.sendToWorkbooks(context, false);
                    }
                }
            }
        }
        catch(Exception ex)
        {
            // JSON parsing errors and encoding errors also end here and return false with only a
            // log entry.
            Log.e("CardData", "sendToWorkbooks; E: " + ex.getMessage());
        }
        return false;
    }

    /**
     * Maps a field to the lead-party naming in lead mode and passes it through unchanged
     * otherwise. Examples: ("p","name") gives person_lead_party[name]; ("o","website") gives
     * org_lead_party[website].
     */
    private void workbooksAddParams(RestClient rc, boolean leadNeedSave, String objType, String objField, String val)
    {
        if(leadNeedSave)
        {
            String partOfObject ="";
            switch(objType)
            {
                case "o":
                    partOfObject = "org";
                    break;
                case "p":
                    partOfObject = "person";
                    break;
            }
            // A bracketed name keeps its subscript outside the wrapper, e.g.
            // "main_location[email]" with type "o" gives org_lead_party[main_location][email].
            if(objField.contains("["))
            {
                int sind = objField.indexOf("[");
                rc.addParam(String.format("%s_lead_party[%s]%s",partOfObject, objField.substring(0, sind), objField.substring(sind,objField.length())), val);
            }
            else
            {
                rc.addParam(String.format("%s_lead_party[%s]",partOfObject, objField), val);
            }
        }
        else
        {
            rc.addParam(objField, val);
        }
    }

    /**
     * Creates a link note on the record given by recordId and resource type. The caller in
     * sendToWorkbooks ignores the result.
     */
    private boolean workbooksAddNoteUrl(Context context, int recordId, String title, String val, boolean leadNeedSave)
    {
        try
        {
            // Keeps only the text after the first ": ", e.g. "Photo: X" gives "X"; a value without
            // the separator is sent whole.
            int sprt = val.indexOf(": ");
            String url = sprt > -1 ? val.substring(sprt+": ".length()): val;
            RestClient rc_url = new RestClient("https://secure.workbooks.com/external_link_notes.api");
            rc_url.addParam("client","api");
            rc_url.addParam("lock_version","0");
            rc_url.addParam("__method","POST");
            rc_url.addParam("resource_type", "Private::Crm::" + (leadNeedSave ? "SalesLead": "Person"));
            rc_url.addParam("resource_id", "" + recordId);
            rc_url.addParam("subject", title);
            rc_url.addParam("external_href", url);
            // The credentials are added last; without them nothing is sent.
            if(!workbooksSetCredential(context, rc_url, leadNeedSave)) return false;

            String js = "";
            for(NameValuePair param : rc_url.getParams())
            {
                String par = "_authenticity_token".equals(param.getName()) ? param.getName() + "=***"
                        : param.getName() + "=" + URLEncoder.encode(param.getValue(), "UTF-8");
                if(js.length()> 1) {js += "&" + par;}
                else{ js += par;}
            }
            Log.d("CardData", "workbooksAddNoteUrl ;params: " + js, 5);
            rc_url.addHeader("Content-Type","application/x-www-form-urlencoded");
            try
            {
                rc_url.execute(6);

                Log.d("CardData", String.format("workbooksAddNoteUrl;code - %d  response - %s", rc_url.getResponseCode(), Utils.subStr(rc_url.getResponse(),10000, true)), 5);
            }
            catch (Exception e) {
                // A failed request is only logged, and the outer catch swallows any other
                // exception without logging.
                Log.e("CardData", "workbooksAddNoteUrl; add url E10: " + e.getMessage());
                Log.d("CardData", String.format("workbooksAddNoteUrl; add url result: code - %d  response - %s", rc_url.getResponseCode(), rc_url.getResponse()), 5);
            }
        }
        catch (Exception ex)
        {

        }
        return false;
    }

    /**
     * Adds the assigned user, the form token and the session cookie from the stored JSON key, and
     * must be called before each request runs. Returns false and records an error when the key
     * does not parse or lacks a required entry.
     */
    private boolean workbooksSetCredential(Context context, RestClient rc, boolean leadNeedSave)
    {
        try
        {
            JSONObject reqInfo = new JSONObject(CrmData.getCrmKey(context));
            // fails when the stored key has no database id
            reqInfo.getInt("db_id");
            // Both id and token are required; getInt and getString throw when either is missing,
            // and the catch below handles it.
            int id = reqInfo.getInt("id");
            // Falls back to the user id when the key has no lead_id, so a key with only "id":7
            // assigns leads to 7 as well.
            int lead_id = reqInfo.optInt("lead_id", id);
            rc.addParam("assigned_to","" + (leadNeedSave? lead_id: id));
            rc.addParam("_authenticity_token",reqInfo.getString("token"));
            rc.addCookies("Workbooks-Session", reqInfo.getString("session_id"));
        }
        catch (Exception ex)
        {
            // Every failure, including a stored key that does not parse, is reported as the same
            // single message.
            ErrorLog.set (0,context.getString(R.string.smartErrDescrActPrem401),"", true, ErrorLog.TypeTask.SAVE);
            return false;
        }
        return true;
    }

    /**
     * Returns the id of an organisation whose name equals orgName, creating one when the search
     * finds none, or "" on any failure. The caller then sends the person without an employer link.
     */
    private String getWorkbooksOrganisationId(Context context, String orgName, boolean isFirstAttempt, boolean leadNeedSave)
    {
        Log.d("CardData", "getWorkbooksOrganisationId;", 5);
        if(TextUtils.isEmpty(orgName)) return "";
        try
        {
            RestClient rc = new RestClient("https://secure.workbooks.com/crm/organisations.api");
            rc.addParam("client","api");
            rc.addParam("api_version","1");
            // A one-term filter: field "name", operator "eq", value orgName, returning only the
            // name and id columns.
            rc.addParam("_ff[]","name");
            rc.addParam("_ft[]","eq");
            rc.addParam("_fc[]",orgName);
            rc.addParam("_select_columns[]","name");
            rc.addParam("_select_columns[]","id");
            workbooksSetCredential(context, rc, leadNeedSave);
            rc.execute(1);
            int code = rc.getResponseCode();
            String resp = rc.getResponse();
            Log.d("CardData", String.format("getWorkbooksOrganisationId get: 1st attempt(%s) code - %d  response - %s", isFirstAttempt, code,  Utils.subStr(resp,200, true)), 5);
            // A non-200 search response skips both the retry and the create step and returns "".
            if(code == 200)
            {
                JSONObject jo = new JSONObject(resp);
                if (jo.optBoolean("success", false))
                {
                    // With several matches the first returned entry is used.
                    if(jo.optInt("total",0)>0)
                    {
                        String orgId = jo.getJSONArray("data").getJSONObject(0).optString("id");
                        if(!TextUtils.isEmpty(orgId))
                        {
                            return orgId;
                        }
                    }
                }
                else if(isFirstAttempt)
                {
                    String capid = Crm.getCrmUserName(context);
                    String pass = Crm.getCrmPassword(context);
                    if(!TextUtils.isEmpty(Crm.workbooksCrmLogin(context, capid, pass, "")))
                    {
                        return this.getWorkbooksOrganisationId(context, orgName, false, leadNeedSave);
                    }
                }
                // organisation not found: create it
                RestClient rcAdd = new RestClient("https://secure.workbooks.com/crm/organisations.api");
                // Reached when the search succeeded with no usable id, or failed with no retry
                // possible; the organisation is created with orgName as its name.
                rcAdd.addParam("client","api");
                rcAdd.addParam("api_version","1");
                rcAdd.addParam("lock_version","0");
                rcAdd.addParam("id","0");
                rcAdd.addParam("name",orgName);
                workbooksSetCredential(context, rcAdd, leadNeedSave);
                rcAdd.addHeader("Content-Type","application/x-www-form-urlencoded");
                rcAdd.execute(2);
                int codeAdd = rcAdd.getResponseCode();
                String respAdd = rcAdd.getResponse();
                Log.d("CardData", String.format("getWorkbooksOrganisationId add: 1st attempt(%s) code - %d  response - %s", isFirstAttempt, codeAdd,  Utils.subStr(respAdd,200, true)), 5);
                if(codeAdd == 200)
                {
                    JSONObject joAdd = new JSONObject(respAdd);
                    if (joAdd.optBoolean("success", false))
                    {
                        // The create response holds the new record as a single object under
                        // "data", not as an array like the search response.
                        String orgId = joAdd.getJSONObject("data").optString("id");
                        if(!TextUtils.isEmpty(orgId))
                        {
                            return orgId;
                        }
                    }
                }
            }

        }
        catch (Exception e)
        {

            Log.e("CardData", "getWorkbooksOrganisationId; E: " + e.getMessage());
        }
        // "" is the only failure value, whatever the cause.
        return "";
    }

    /**
     * Appends the card as one row to a sheet titled "BCR" in the spreadsheet named by the stored
     * CRM URL. Creates that sheet, with a header row, when it is missing. Returns true only on a
     * 200 response from the append.
     */
    private boolean sendToGoogleSheet(Context context)
    {
        Log.d("CardData", "sendToGoogleSheet;", 3);
        ErrorLog.Clear();
        try
        {
            // The spreadsheet id is taken from the CRM URL; an empty id means the URL could not be
            // used.
            String spreadsheetId = Crm.getGooglesheetIdFromUrl(Crm.getCrmUrl(context));
            Log.d("CardData", "sendToGoogleSheet; spreadsheetId: " + spreadsheetId, 5);
            if(TextUtils.isEmpty(spreadsheetId))
            {
                // An error already recorded by the helper calls is kept rather than replaced with
                // the generic message; the same rule applies to the token check below.
                if(!ErrorLog.isError())
                {
                    ErrorLog.set (0,context.getString(R.string.url_invalid),"", true, ErrorLog.TypeTask.SAVE);
                }
                return false;
            }
            String token = Crm.getGoogleSheetToken(context, false);
            Log.d("CardData", "sendToGoogleSheet; token received: " + !TextUtils.isEmpty(token), 5);
            if(TextUtils.isEmpty(token))
            {
                if(!ErrorLog.isError())
                {
                    ErrorLog.set (0,context.getString(R.string.g_sheet_auth_error),"", false, ErrorLog.TypeTask.SAVE);
                }
                return false;
            }
            // prop[0] is the HTTP status as a string and prop[1] the response body holding the
            // sheet list.
            String[] prop = Crm.getGoogleSheetProperty(spreadsheetId, token);
            if(prop != null)
            {

                Log.d("CardData", "sendToGoogleSheet; prorerty : " + prop[0] + "  " + prop[1], 5);

                if(!"200".equalsIgnoreCase(prop[0]))
                {
                    // Non-200 property responses are handed to the shared handler, which records
                    // its own error.
                    Crm.tryProcessErrorGoogleSheet(prop, ErrorLog.TypeTask.SAVE);
                    return false;
                }
                String bcrTitle = "BCR";
                // The existence check also decides whether a header row is written, so labels
                // appear only in a sheet created by this call.
                boolean sheetExists = this.isSheetByName(prop[1], bcrTitle);
                Log.d("CardData", String.format("sendToGoogleSheet; sheet %s exists - %s", bcrTitle, sheetExists), 5);
                if(!sheetExists)
                {
                    Log.d("CardData", "sendToGoogleSheet; try add Sheet : ", 5);
                    // Adds the sheet as the first tab with a 1000 by 26 grid; 26 columns cover the
                    // 21 fields sent.
                    String jsonPar =String.format("{\"requests\": [{\"addSheet\": {\"properties\": {\"title\": \"%s\",\"index\":0,\"sheetType\": \"GRID\",\"gridProperties\": {\"rowCount\": 1000,\"columnCount\": 26}}}}]}",bcrTitle);
                    String url = String.format("https://sheets.googleapis.com/v4/spreadsheets/%s:batchUpdate?fields=replies/addSheet",spreadsheetId);
                    String[] sa = Crm.getGoogleSheetResponse(url, 3, token, "", jsonPar);
                    if(sa== null)
                    {
                        ErrorLog.set (0,context.getString(R.string.g_sheet_add_sheet_error),"", true, ErrorLog.TypeTask.SAVE);
                        return false;
                    }
                    if(!"200".equalsIgnoreCase(sa[0]))
                    {
                        if(!Crm.tryProcessErrorGoogleSheet(sa, ErrorLog.TypeTask.SAVE))
                        {
                            ErrorLog.set (0,context.getString(R.string.g_sheet_add_sheet_error),"", true, ErrorLog.TypeTask.SAVE);
                        }
                        return false;
                    }
                }
                // Localised column labels, in the same index order as bcrFieldsForStandartCrm.
                String[] toStr = new String[]{context.getString(R.string.MiddleName), context.getString(R.string.FirstName), context.getString(R.string.LastName),
                        context.getString(R.string.Work),context.getString(R.string.Mobile), context.getString(R.string.Fax), context.getString(R.string.JobDepartment),
                        context.getString(R.string.JobPosition), context.getString(R.string.Company), context.getString(R.string.Web),
                        context.getString(R.string.Email),context.getString(R.string.street),
                        context.getString(R.string.City),context.getString(R.string.state), context.getString(R.string.ZipCode), context.getString(R.string.Country),
                        context.getString(R.string.Skype), context.getString(R.string.Twitter), context.getString(R.string.Facebook), context.getString(R.string.Linkedin), context.getString(R.string.Description)
                };
                JSONArray data = new JSONArray();
                JSONArray headers = null;
                if(!sheetExists)
                {
                    headers  = new JSONArray();
                }
                for(int i=0; i< CardData.bcrFieldsForStandartCrm.length; i++)
                {
                    switch(i)// FirstName goes in the first column, MiddleName in the second
                    {
                        // Indexes 0 and 1 swap sources, so column A holds FirstName and column B
                        // MiddleName; every other index maps straight across.
                        case 0:
                            data.put(i, this.getField(CardData.bcrFieldsForStandartCrm[1], 0).trim());
                            if(!sheetExists){headers.put(i, toStr[1]);}
                            break;
                        case 1:
                            data.put(i, this.getField(CardData.bcrFieldsForStandartCrm[0], 0).trim());
                            if(!sheetExists){headers.put(i, toStr[0]);}
                            break;
                        default:
                            data.put(i, this.getField(CardData.bcrFieldsForStandartCrm[i], 0).trim());
                            if(!sheetExists){headers.put(i, toStr[i]);}
                            break;
                    }

                }
                // The append call treats this range as a starting point, finds the table there and
                // inserts the values as new rows after it, so existing rows are not overwritten.
                String nrange = String.format("%s!A1:B", bcrTitle);
                String url = String.format("https://sheets.googleapis.com/v4/spreadsheets/%s/values/%s:append?insertDataOption=INSERT_ROWS&valueInputOption=RAW&fields=tableRange", spreadsheetId, nrange);
                JSONObject jdata = new JSONObject();
                jdata.put("majorDimension", "ROWS");
                jdata.put("range", nrange);
                JSONArray values = new JSONArray();
                // A newly created sheet gets two rows in one request, header then data; an
                // existing sheet gets only the data row.
                if(!sheetExists){values.put(headers);}
                values.put(data);
                jdata.put("values", values);
                Log.d("CardData", "add data js  "+ jdata.toString(), 5);
                String[] sa = Crm.getGoogleSheetResponse(url,3, token, "", jdata.toString());
                if(sa != null){
                    Log.d("CardData", "sendToGoogleSheet; sa : " + sa[0] + "  " + sa[1], 5);
                    if ("200".equalsIgnoreCase(sa[0]))
                    {
                        return true;
                    }
                }
                // When the shared handler does not record an error for the failed or missing
                // response, a generic add-data error is set.
                if(!Crm.tryProcessErrorGoogleSheet(sa, ErrorLog.TypeTask.SAVE))
                {
                    ErrorLog.set (0,context.getString(R.string.g_sheet_add_data_error),"", true, ErrorLog.TypeTask.SAVE);
                }
            }
            else{
                Log.e("CardData", "sendToGoogleSheet; prorerty : null");
            }
        }
        catch (Exception ex)
        {
            Log.e("CardData", "sendToGoogleSheet; E: " + ex.getMessage());
        }
        return false;
    }

    /**
     * Returns true when any sheet in the properties JSON has a title equal to sheetTitle, ignoring
     * case. An empty body or missing keys make it return false, which leads the caller to try to
     * add the sheet.
     */
    private boolean isSheetByName(String json, String sheetTitle) {
        if(TextUtils.isEmpty(json)) return false;
        try {
            JSONObject mainObject = new JSONObject(json);
            JSONArray sheetArray = mainObject.getJSONArray("sheets");
            for(int i=0; i < sheetArray.length(); i++)
            {
                // Each entry must have properties.title; one malformed entry ends the search with
                // false, even if a later entry would have matched.
                JSONObject sh = (JSONObject)sheetArray.get(i);
                String t = sh.getJSONObject("properties").getString("title");
                if(sheetTitle.equalsIgnoreCase(t))
                {
                    return true;
                }
            }
        }
        catch (Exception ex)
        {
            Log.e("CardData", "isSheetByName E: " + ex.getMessage());
        }
        return false;
    }
}
