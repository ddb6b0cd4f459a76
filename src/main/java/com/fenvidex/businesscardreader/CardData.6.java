/*
 * Turns one scanned card's fields into CRM records and sends them over the network, either to Zoho
 * (as a lead or contact, plus notes, attachments and an optional campaign link) or to Insightly
 * (as a contact or lead, plus a looked-up or newly created organisation). Each builder reads the
 * card with getField(name, 0) in the fixed order of a source-name array and writes the value under
 * the CRM name at the same index. Merged values such as middle name, overflow text and extra
 * emails rely on earlier fields being read before later ones. Validation failures clear
 * NEED_SEND_ERROR, record an ErrorLog entry and return null so the caller stops.
 */
package com.fenvidex.businesscardreader;

import android.content.Context;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CardData
{
    /**
     * Shared static flag; the shown code only ever sets it to false, right before it records its
     * own user-facing ErrorLog entry and aborts a send.
     */
    public static boolean NEED_SEND_ERROR = true;
    /**
     * Card field names for Zoho, index-aligned with crmFieldNamesForZoho (21 entries each);
     * MiddleName precedes LastName and Description is last, so values merged into later fields are
     * ready when those fields are read.
     */
    private static final String[] bcrFieldsForStandartCrm = {"MiddleName", "FirstName", "LastName",
            "Work", "Mobile", "Fax", "JobDepartment", "JobPosition", "Company", "Web", "Email",
            "StreetAddress", "City", "Region", "ZipCode", "Country", "skype", "twitter", "facebook", "linkedin",
            "Description"};
    /**
     * Card field names for both Insightly builders, index-aligned with their name arrays, whose
     * lengths are checked at runtime; Company precedes JobDepartment and DescrWithoutUrls is last,
     * so collected extras are ready for the description.
     */
    private static final String[] bcrFieldsForInsightlyCrm = {"MiddleName", "FirstName", "LastName",
            "Work", "Mobile", "Fax", "Company", "JobDepartment", "JobPosition", "Web", "Email",
            "StreetAddress", "City", "Region", "ZipCode", "Country", "skype", "twitter", "facebook", "linkedin",
            "DescrWithoutUrls"};

    /**
     * Builds the Zoho lead object, or returns null on an invalid email or any exception.
     */
    private JSONObject getZohoLeadJson(Context context)
    {
        // A name containing a space means Zoho has no field for it; such values are gathered into
        // allOther and appended to Description instead of being sent.
        final String[] crmFieldNamesForZoho= {"MiddleName", "First_Name", "Last_Name",
                "Phone", "Mobile", "Fax", "d Department", "Designation", "Company", "Website", "Email",
                "Street", "City", "State", "Zip_Code", "Country", "Skype_ID", "Twitter",
                "d fb", "d link", "Description"};
        JSONObject information = new JSONObject();
        try{
            // most holds the middle name until Last_Name is reached; allOther holds the overflow
            // text until Description is reached.
            String most = "", allOther = "";
            for(int i = 0; i<bcrFieldsForStandartCrm.length; i++){
                String fieldInfo = CardData.this.getField(bcrFieldsForStandartCrm[i], 0).trim();
                // Description takes the URL-free description plus the overflow, e.g. "Met at expo"
                // and "Sales; fb.com/x" give "Met at expo Sales; fb.com/x".
                if(bcrFieldsForStandartCrm[i].equalsIgnoreCase("Description")) {
                    fieldInfo = CardData.this.getField("DescrWithoutUrls", 0).trim();
                    if(TextUtils.isEmpty(fieldInfo))
                        fieldInfo = "";
                    if(!TextUtils.isEmpty(allOther))
                        fieldInfo = String.format("%s %s", fieldInfo, allOther).trim();
                }
                // With middle name "J" and last name "Smith" this yields "J Smith".
                if(crmFieldNamesForZoho[i].equalsIgnoreCase("Last_Name")){
                    if(TextUtils.isEmpty(fieldInfo))
                        fieldInfo = "";
                    //middle name goes in front of the last name
                    if(!TextUtils.isEmpty(most))
                        fieldInfo = String.format("%s %s", most, fieldInfo).trim();
                }
                // Empty values are skipped, so absent card fields never appear as empty keys in
                // the JSON.
                if(TextUtils.isEmpty(fieldInfo)) continue;
                if(bcrFieldsForStandartCrm[i].equalsIgnoreCase("MiddleName")) {
                    most = fieldInfo;
                } else if(crmFieldNamesForZoho[i].contains(" ")) {
                    //fields without own Zoho field are collected for the description
                    if(TextUtils.isEmpty(allOther)) {
                        allOther = fieldInfo;
                    } else {
                        // Overflow values are joined with "; ", e.g. department "Sales" then
                        // facebook "fb.com/x" give "Sales; fb.com/x".
                        allOther = String.format("%s; %s", allOther, fieldInfo);
                    }
                } else {//correct email if it bad
                	if(bcrFieldsForStandartCrm[i].equalsIgnoreCase("Email") && !Utils.isEmailValid(fieldInfo)){
                		boolean isValidEmail=false;
                		if(fieldInfo.contains(" ")){
                			for(String val: fieldInfo.split(" ")){
                				if(Utils.isEmailValid(val)){
                					fieldInfo = val;
                					isValidEmail=true;
                					break;
                				}
                			}
                		}
                    	// No usable email aborts the whole lead; the error entry shows the text as
                    	// read.
                    	if(!isValidEmail){
                            NEED_SEND_ERROR = false;
                    		ErrorLog.set(0, context.getString(R.string.invalid_email_address)+" - "+fieldInfo,
                    				"", true, ErrorLog.TypeTask.SAVE);
                    		return null;
                    	}
                    }
                    information.put(crmFieldNamesForZoho[i], fieldInfo);
                }
            }
            // Every lead is tagged with the same fixed source value.
            information.put("Lead_Source", "BCR");
            // A single space is stored when no last name was found, so Last_Name is always present
            // in the payload.
            if(TextUtils.isEmpty(information.optString("Last_Name")))
                information.put("Last_Name", " ");
            return information;
        } catch (Exception e){
            Log.e("CardData", "getZohoLeadJson; E:" + e.getMessage());
            return null;
        }
    }

    /**
     * Sends the card to Zoho and returns true only when the record is created (status "201"); the
     * follow-up campaign, note and attachment requests do not affect the result.
     */
    private boolean sendToZohoCrm(Context context) throws Exception{
        Log.d("CardData", "sendToZohoCrm", 5);
        String urlBranch="Leads";
        JSONObject sendedData;
        // Crm.isLeadNeedSave decides the module; the chosen branch name is reused for the record
        // URL, the campaign URL and the notes' se_module.
        if(!Crm.isLeadNeedSave(context)){
            sendedData = getZohoContactJson(context);
            urlBranch="Contacts";
        } else {
            sendedData = getZohoLeadJson(context);
        }
        // A null body means validation already failed and was logged by the builder.
        if(sendedData==null) return false;

        try {
            JSONArray arr=new JSONArray();
            arr.put(arr.length(), sendedData);
            // Zoho takes records wrapped as {"data":[record]}.
            JSONObject rest = new JSONObject().put("data", arr);

            Log.d("CardData", "sendToZohoCrm; send to "+urlBranch, 5);
            String[] response = Crm.requestToZoho(context, 3,
                    urlBranch, "", rest, true);
            if(response==null) return false;
            if("201".equalsIgnoreCase(response[0])){
                Log.d("CardData", "sendToZohoCrm; SUCC", 5);
                // The new record's id is read from data[0].details.id in the response body; a
                // missing key throws and is caught below, giving false.
                final String leadId=new JSONObject(response[1]).getJSONArray("data").getJSONObject(0).getJSONObject(
                        "details").getString("id");

                // When campaigns are enabled, the record is linked as an active member of the
                // campaign whose id is stored under "campaign_id".
                if(Utils.isCampaign(context)){
                    Log.d("CardData", "sendToZohoCrm; id:" + leadId, 5);
                    String campId = Crm.getTmp2Value(context, "campaign_id");
                    Log.d("CardData", "sendToZohoCrm; campid:" + campId, 5);
                    JSONObject campJson = new JSONObject("{\"data\":[{\"Member_Status\":\"active\"}]}");
                    Crm.requestToZoho(context, 8, String.format("%s/%s/Campaigns/%s",
                            urlBranch, leadId, campId), "", campJson, true);
                }

                // "Attach" holds a JSON array of objects with cardNote and filePath; each entry
                // becomes a note on the new record with its file attached to that note.
                String attList = CardData.this.getField("Attach", 0);
                if(!TextUtils.isEmpty(attList)){
                    String noteId;
                    try {
                        JSONArray vals = new JSONArray(attList);
                        if(vals.length()>0){
                            for(int i=0;i<vals.length();i++){
                                JSONObject val = vals.getJSONObject(i);
                                if(val==null) {
                                    Log.e("CardData", "sendToZohoCrm; attach file null json: item "+i);
                                    continue;
                                }
                                // Note text gets the index appended after the first entry, so
                                // three entries titled "Card" give "Card", "Card 1" and "Card 2".
                                noteId=CardData.this.zohoCreateNote(context,
                                        String.format("%s%s", val.optString("cardNote"), (i>0?" "+i:"")),
                                        leadId, urlBranch);
                                CardData.this.zohoAttachFile(context, val.optString("filePath"), noteId);
                            }
                        }
                    } catch (Exception e) {
                        Log.e("CardData", "sendToZohoCrm; E56: "+e.getMessage());
                    }
                }
                return true;
            } else {
                // On any other status the body's message and details are logged against the
                // numeric status (0 if it does not parse), but only when at least one of them is
                // non-empty.
                JSONObject errorObj=new JSONObject(response[1]);
                String msg=errorObj.optString("message","");
                String details=errorObj.optString("details","");
                if(!TextUtils.isEmpty(msg) || !TextUtils.isEmpty(details))
                    ErrorLog.set(Utils.strToInt(response[0], 0), msg, details, false,
                            ErrorLog.TypeTask.SAVE);
            }
        } catch (Exception ex) {
            Log.e("CardData", "sendToZohoCrm;E: "+ex.getMessage());
        }
        return false;
    }

    /**
     * Uploads a file to an existing note and returns the attachment id, or "" on any failure.
     */
    private String zohoAttachFile(Context context, String fileNameStr, String uploadedId) throws Exception{
        // An empty note id, as zohoCreateNote returns on failure, skips the upload entirely.
        if(TextUtils.isEmpty(uploadedId)) return "";
        String url=String.format("Notes/"+uploadedId+"/Attachments");
        Log.d("CardData", "zohoAttachFile; url = "+url, 5);
        try {
            String[] response = Crm.requestToZoho(context, 7, url, fileNameStr, null, true);
            if(response==null) return "";
            JSONObject resObj = new JSONObject(response[1]);
            // Success needs both HTTP "200" and the item code "SUCCESS"; anything else falls
            // through to "".
            if("200".equals(response[0])){
                JSONObject dts = resObj.getJSONArray("data").getJSONObject(0);
                if(dts.getString("code").equalsIgnoreCase("SUCCESS")){
                    return dts.getJSONObject("details").getString("id");
                }
            }
        }
        catch(Exception ex) {
            Log.e("CardData", "zohoAttachFile; E:"+ex.getMessage());
        }
        return "";
    }

    /**
     * Creates a note under record id in the urlBranch module and returns the note id, or "" on
     * failure.
     */
    private String zohoCreateNote(Context context, String noteText, String id, String urlBranch) throws Exception{
        JSONObject restData;
        try {
            restData = new JSONObject();
            restData.put("Note_Title", "");
            restData.put("Note_Content", noteText);
            restData.put("Parent_Id", id);
            restData.put("se_module", urlBranch);
            JSONArray arr=new JSONArray();
            arr.put(arr.length(), restData);
            JSONObject container = new JSONObject();
            container.put("data", arr);
            Log.d("CardData", " zohoCreateNote restData = "+ container.toString(), 4);

            String[] response = Crm.requestToZoho(context, 3, "Notes", null, container, true);
            if(response==null) return "";

            String responseData=response[1];
            JSONObject jsonAnswer = new JSONObject(responseData);
            // Creation needs both status "201" and item code "SUCCESS" before the id is read from
            // details.id.
            if("201".equalsIgnoreCase(response[0])){
            	JSONObject dts = jsonAnswer.getJSONArray("data").getJSONObject(0);
                if(dts!=null) {
                    try {
                        if(dts.getString("code").equals("SUCCESS")){
                            return dts.getJSONObject("details").getString("id");
                        }
                    } catch (JSONException e) {
                        Log.e("CardData", "zohoCreateNote E1: " + e.getMessage());
                    }
                }
            }
        } catch(Exception ex){
            Log.e("CardData", "zohoCreateNote E0: " + ex.getMessage());
        }
        return "";
    }

    /**
     * Returns the Insightly organisation id for company, reusing an exact case-insensitive name
     * match from the search and creating the organisation otherwise; returns "" on request failure
     * or a non-200 status.
     */
    private String addCompanyIfNeedToInsightly(Context context, String apiKey, String company) {
        Log.d("CardData", "addCompanyIfNeedToInsightly; url: "+"organisations/"+"Search/", 5);
        String response[] = Crm.requestToInsightly(context, apiKey, 1, "organisations/"+"Search/",
                "organisation_name:"+company.trim(), "");
        if(response==null) return "";
        if("200".equalsIgnoreCase(response[0])){
            try {
                JSONArray array=null;
                // A body shorter than 10 characters is treated as an empty result (such as "[]"),
                // so the company is created without parsing.
                if(response[1].length()<10) return addInsightlyCompany(context, company, apiKey);
                array=new JSONArray(response[1]);
                for(int i=0; i<array.length(); i++) {
                    JSONObject tmp=array.optJSONObject(i);
                    String orgName=tmp.optString("ORGANISATION_NAME");
                    if(!TextUtils.isEmpty(orgName)) {
                        // Search hits are compared on the trimmed name, ignoring case, so "ACME"
                        // matches a stored "Acme".
                        if(orgName.equalsIgnoreCase(company.trim())) {
                            return tmp.optString("ORGANISATION_ID");
                        }
                    }
                }
                //if here >> not found company with same name
                return addInsightlyCompany(context, company, apiKey);
            } catch (Exception e) {
                Log.e("CardData", "addCompanyIfNeedToInsightly; E: "+e.getMessage());
            }
        }
        return "";
    }

    /**
     * Creates an organisation named by the trimmed company and returns its ORGANISATION_ID; empty
     * or blank names return "" with no request.
     */
    private String addInsightlyCompany(Context context, String company, String apiKey) {
        if(TextUtils.isEmpty(company)) return "";
        String cName=company.trim();
        if(TextUtils.isEmpty(cName)) return "";
        try {
            JSONObject container = new JSONObject().put("ORGANISATION_NAME", company.trim());
            String dataToSend = container.toString();
            Log.d("CardData", "addCompanyIfNeedToInsightly; try add company"+cName, 5);
            String response[] = Crm.requestToInsightly(context, apiKey, 3, "organisations/", "", dataToSend);
            if(response==null) return "";
            if("201".equalsIgnoreCase(response[0])){
                JSONObject jsonAnswer = new JSONObject(response[1]);
                return jsonAnswer.getString("ORGANISATION_ID");
            }
        } catch(Exception e) {
            Log.e("CardData", "addInsightlyCompany; E: " + e.getMessage());
        }
        return "";
    }

    /**
     * Builds and posts an Insightly contact and returns the raw response (status at index 0, body
     * at index 1), or null on an array mismatch or missing last name.
     */
    private String[] addContactToInsightlyCrm(Context context, String apiKey,
                                              boolean crmSupportzCountryFields) throws Exception{
        // Names with a space carry a routing prefix: "ph" entries go to CONTACTINFOS as phones,
        // "email" to CONTACTINFOS as emails and "adr" to the single address; the part after the
        // space becomes the label or address key.
        final String[] crmFieldNamesForInsightly = {"MiddleName", "FIRST_NAME", "LAST_NAME",
                "ph WORK", "ph MOBILE", "ph FAX", "company", "department",
                "TITLE", "web", "email EMAIL", "adr STREET", "adr CITY", "adr STATE",
                "adr POSTCODE", "adr COUNTRY", "SKYPE", "SOCIAL_TWITTER", "SOCIAL_FACEBOOK", "SOCIAL_LINKEDIN", "BACKGROUND"};
        boolean haveAddress=false;
        boolean haveContactInfo=false;
        String email = "", skype = "", website = "";
        String most = "", companyId="", role="";

        // The loop indexes both arrays by the same i, so a length mismatch is refused before any
        // request is sent.
        if(bcrFieldsForInsightlyCrm.length != crmFieldNamesForInsightly.length){
            Log.e("CardData", "addContactToInsightlyCrm; crmFieldsForInsightlyContactCrm.length != bcrFieldsForInsightlyCrm.length");
            return null;
        }
        JSONArray continfos=new JSONArray();
        JSONObject address=new JSONObject();
        JSONObject rest = new JSONObject();
        for(int i=0; i<bcrFieldsForInsightlyCrm.length; i++){
            String fieldInfo = CardData.this.getField(bcrFieldsForInsightlyCrm[i], 0).trim();
            if(bcrFieldsForInsightlyCrm[i].equalsIgnoreCase("MiddleName")) {
                most = fieldInfo;
            } else if(bcrFieldsForInsightlyCrm[i].equalsIgnoreCase("Company") && !TextUtils.isEmpty(fieldInfo)) {
                // The organisation lookup or creation happens here during the loop, before the
                // last-name check below.
                companyId = addCompanyIfNeedToInsightly(context, apiKey, fieldInfo);
            } else if(bcrFieldsForInsightlyCrm[i].equalsIgnoreCase("JobDepartment")) {
                // Department and position are joined into the link role, e.g. "Sales" and
                // "Manager" give "Sales Manager".
                role = fieldInfo;
            } else if(bcrFieldsForInsightlyCrm[i].equalsIgnoreCase("JobPosition")) {
                role += " "+fieldInfo;
            } else if(bcrFieldsForInsightlyCrm[i].equalsIgnoreCase("Web") && !TextUtils.isEmpty(fieldInfo)) {
                website+=fieldInfo;
            } else if(bcrFieldsForInsightlyCrm[i].equalsIgnoreCase("Skype") && !TextUtils.isEmpty(fieldInfo)) {
                skype+=fieldInfo;
            } else {
                // Extra emails, website and Skype were collected earlier in the loop and are
                // appended here, each on its own line after ";\r\n".
                if(bcrFieldsForInsightlyCrm[i].equalsIgnoreCase("DescrWithoutUrls")){
                    if(!TextUtils.isEmpty(email))
                        fieldInfo = String.format("%s;\r\nEmail: %s", fieldInfo, email);
                    if(!TextUtils.isEmpty(website))
                        fieldInfo = String.format("%s;\r\nWebsite: %s", fieldInfo, website);
                    if(!TextUtils.isEmpty(skype))
                        fieldInfo = String.format("%s;\r\nSkype: %s", fieldInfo, skype);
                }
                // The middle name is appended after the first name, e.g. "John" and "J" give "John
                // J".
                if(bcrFieldsForInsightlyCrm[i].equalsIgnoreCase("FirstName") && !TextUtils.isEmpty(most))
                    fieldInfo = String.format("%s %s", fieldInfo, most).trim();
                if(bcrFieldsForInsightlyCrm[i].equalsIgnoreCase("Country")){
                    // Country is dropped entirely when the account does not support country
                    // fields.
                    if(!crmSupportzCountryFields) continue;
                }
                if(crmFieldNamesForInsightly[i].contains(" ") && !TextUtils.isEmpty(fieldInfo)) {
                    String tmp=crmFieldNamesForInsightly[i].split(" ")[0].toLowerCase();
                    switch(tmp) {
                        case "ph":
                            continfos.put(getContJson("PHONE", crmFieldNamesForInsightly[i].split(" ")[1], fieldInfo));
                            haveContactInfo=true;
                            break;
                        case "email":
                        	if(fieldInfo.contains(" ")){
                        		boolean workEmailFound=false;
                        		for(String val: fieldInfo.split(" ")){
                        			if(Utils.isEmailValid(val)){
                        				if(workEmailFound) //not support second work email
                        					email+=val+";";
                                        else {
                                            continfos.put(getContJson("EMAIL", "WORK", val));
                                            workEmailFound=true;
                                            haveContactInfo=true;
                                        }
                                    }
                        		}
                        		if(!workEmailFound){
                        			String val2=fieldInfo.replace(" ", "");
                    				if(Utils.isEmailValid(val2)){
                						continfos.put(getContJson("EMAIL", "WORK", val2));
                						haveContactInfo=true;
                                    }
                        		}
                            } else {
                                if(Utils.isEmailValid(fieldInfo)) {
                                    continfos.put(getContJson("EMAIL", "WORK", fieldInfo));
                                    haveContactInfo = true;
                                }
                            }
                            break;
                        case "adr":
                            haveAddress=true;
                            address.put(crmFieldNamesForInsightly[i].split(" ")[1], fieldInfo);
                            break;
                        default:
                            break;
                    }
                } else if(!TextUtils.isEmpty(fieldInfo)){
                    rest.put(crmFieldNamesForInsightly[i], fieldInfo);
                }
            }
        }
        // The raw LastName field is checked after the loop; without one a localized "not filled"
        // message is logged and no contact is sent.
        if(TextUtils.isEmpty(CardData.this.getField("LastName", 0))) {
            Log.e("CardData", "Err - empty LastName");
            String errMessage = String.format(context.getString(R.string.prefs_crm_not_filled_msg),
                    context.getString(R.string.LastName));
            CardData.NEED_SEND_ERROR = false;
            ErrorLog.set(0, errMessage, "", true, ErrorLog.TypeTask.SAVE);
            return null;
        }

        // Address parts are sent as a single WORK address, and only if at least one part was
        // non-empty.
        if(haveAddress) {
            address.put("ADDRESS_TYPE", "WORK");
            JSONArray tmp=new JSONArray(); tmp.put(address);
            rest.put("ADDRESSES", tmp);
        }
        if(haveContactInfo) rest.put("CONTACTINFOS", continfos);
        // The organisation link is added only when a company id was resolved, carrying the
        // combined role.
        if(!TextUtils.isEmpty(companyId)) {
            JSONObject aggrJson=new JSONObject();
            aggrJson.put("ORGANISATION_ID", companyId);
            aggrJson.put("ROLE", role);
            JSONArray arrLinks=new JSONArray(); arrLinks.put(aggrJson);
            rest.put("LINKS", arrLinks);
        }
        Log.d("CardData", "json - "+rest.toString());
        //----json construct end----
        return Crm.requestToInsightly(context, apiKey, 3, "Contacts/", "", rest.toString());
    }

    /**
     * Builds one CONTACTINFOS entry such as {"TYPE":"PHONE","LABEL":"MOBILE","DETAIL":"555"};
     * returns null if the JSON cannot be built.
     */
    private JSONObject getContJson(String type, String label, String detail) {
        try {
            JSONObject value = new JSONObject();
            value.put("TYPE", type);
            value.put("LABEL", label);
            value.put("DETAIL", detail);
            return value;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Builds and posts a flat Insightly lead and returns the raw response, or null on an array
     * mismatch or missing last name.
     */
    private String[] addLeadToInsightlyCrm(Context context, String apiKey,
                                           boolean crmSupportzCountryFields) throws Exception{
        // The four "soc" entries (skype, twitter, facebook, linkedin) have no lead field; their
        // values are gathered into the description instead.
        final String[] crmFieldNamesForInsightly = {"MiddleName", "FIRST_NAME", "LAST_NAME",
                "PHONE_NUMBER", "MOBILE_PHONE_NUMBER", "FAX_NUMBER", "ORGANIZATION_NAME", "department",
                "TITLE", "WEBSITE_URL", "EMAIL_ADDRESS", "ADDRESS_STREET", "ADDRESS_CITY",
                "ADDRESS_STATE", "ADDRESS_POSTCODE", "ADDRESS_COUNTRY", "soc", "soc", "soc", "soc", "LEAD_DESCRIPTION"};
        String most = "", social = "", department = "";

        if(bcrFieldsForInsightlyCrm.length != crmFieldNamesForInsightly.length){
            Log.e("CardData", "addLeadToInsightlyCrm; crmFieldsForInsightlyLeadCrm.length != bcrFieldsForInsightlyCrm.length");
            return null;
        }

        JSONObject rest = new JSONObject();
        for(int i=0;i<bcrFieldsForInsightlyCrm.length;i++){
        	String fieldInfo = CardData.this.getField(bcrFieldsForInsightlyCrm[i], 0).trim();
            if(bcrFieldsForInsightlyCrm[i].equalsIgnoreCase("MiddleName")) {
                most = fieldInfo;
            } else if(crmFieldNamesForInsightly[i].equalsIgnoreCase("soc") && !TextUtils.isEmpty(fieldInfo)) {
                // Each social value is labeled with its card name, e.g. "twitter: @jo; \r".
                social += bcrFieldsForInsightlyCrm[i]+": "+fieldInfo+"; \r";
            } else if(bcrFieldsForInsightlyCrm[i].equalsIgnoreCase("JobDepartment")) {
                department = fieldInfo;
            } else {
                if(bcrFieldsForInsightlyCrm[i].equalsIgnoreCase("FirstName") && !TextUtils.isEmpty(most))
                    fieldInfo = String.format("%s %s", fieldInfo, most).trim();
                // Department is appended after the position, e.g. "Manager" and "Sales" give
                // "Manager Sales", because the department index has no lead field of its own.
                if(bcrFieldsForInsightlyCrm[i].equalsIgnoreCase("JobPosition") && !TextUtils.isEmpty(department))
                    fieldInfo = String.format("%s %s", fieldInfo, department).trim();
                // The collected social text is appended to the URL-free description and the result
                // is trimmed.
                if(bcrFieldsForInsightlyCrm[i].equalsIgnoreCase("DescrWithoutUrls") && !TextUtils.isEmpty(social))
                    fieldInfo = String.format("%s %s", fieldInfo, social).trim();
                if(bcrFieldsForInsightlyCrm[i].equalsIgnoreCase("Country")){
                    if(!crmSupportzCountryFields) continue;
                }
                if (!TextUtils.isEmpty(fieldInfo)) {
                    rest.put(crmFieldNamesForInsightly[i], fieldInfo);
                }
            }
        }
        // Same last-name rule as for contacts: log a localized message and return null without
        // sending.
        if(TextUtils.isEmpty(CardData.this.getField("LastName", 0))) {
            Log.e("CardData", "Err - empty LastName");
            String errMessage = String.format(context.getString(R.string.prefs_crm_not_filled_msg),
                    context.getString(R.string.LastName));
            CardData.NEED_SEND_ERROR = false;
            ErrorLog.set(0, errMessage, "", true, ErrorLog.TypeTask.SAVE);
            return null;
        }
        Log.d("CardData", "json - "+rest.toString());
        //----json construct end----
        return Crm.requestToInsightly(context, apiKey, 3, "leads/", "", rest.toString());
    }

    /**
     * Builds {key: value, "primary": priFlag}, or returns null if JSON construction throws.
     */
    private JSONObject getSubJsonForOroCrm(String key, String value, boolean priFlag) {
        try {
            JSONObject value2 = new JSONObject();
            value2.put(key, value);
            value2.put("primary", priFlag);
            return value2;
        } catch (Exception e) {
            Log.e("CardData", "getSubJsonForOroCrm; E:" + e.getMessage());
            return null;
        }
    }
}
