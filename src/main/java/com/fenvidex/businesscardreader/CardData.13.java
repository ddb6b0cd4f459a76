/*
 * Turns the fields of a scanned business card, read through getField, into the JSON payloads of
 * three CRM services and sends each one with a single request. Each sender walks a pair of
 * parallel arrays: the card field name at index i and the CRM key, or a tagged key, at the same
 * index. The sender folds the values into names, addresses, phones, emails and job data, then
 * sends once at the end. The Apptivo sender then uploads the card's attached files through
 * apptivoAttachFile, using the record id from the save response. A failed send returns false, and
 * the SalesforceIQ and Solve senders also record a described error in ErrorLog.
 */
package com.fenvidex.businesscardreader;

import android.content.Context;
import android.text.TextUtils;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;

public class CardData {

    // Card fields and the Solve CRM fields they map to, index by index
    private final static String[] bcrFieldsForSolveCrm = {"MiddleName", "FirstName", "LastName", "Work", "Mobile", "Fax", "JobDepartment", "JobPosition", "Company", "Web", "Email", "StreetAddress", "City", "Region", "ZipCode", "Country", "skype", "twitter", "facebook", "linkedin", "Description"};
    /**
     * Card fields that share the CRM key "address" are merged into businessaddress. MiddleName and
     * JobDepartment are folded into FirstName and JobPosition, and the social fields into
     * Description, so their keys here are never sent directly.
     */
    private final static String[] crmFieldsForSolveCrm = {"MiddleName", "firstname", "lastname", "businessphonemain", "cellularphone", "businessfax", "JobDepartment", "jobtitle", "company_name", "website", "businessemail", "address", "address", "address", "address", "address", "skype", "twitter", "facebook", "linked", "background"};

    /**
     * Builds a SalesforceIQ contact in which every property is an array of value items made by
     * getJsonItemForSalesforceIQCrm, wraps it as {"properties": ...} and posts it. Returns true
     * only for a "200" response code. Exceptions while building the JSON reach the caller; only
     * the request and its error handling are caught here.
     */
    private boolean sendToSalesforceIQCrm(Context context, String key, String secretKey) throws Exception {

        String[] bcrFieldsForSalesforceIQ = {"FirstName", "MiddleName", "LastName", "Work", "Mobile", "Fax", "JobDepartment", "JobPosition", "Company", "Web", "Email", "StreetAddress", "City", "Region", "ZipCode", "Country", "skype", "twitter", "facebook", "linkedin", "Description"};
        // Tags steer the loop: "name" and "adr" entries are merged into one string each, and "ph
        // <type>" becomes a phone item of that type. "ign ..." entries are dropped when they have
        // a value, and any other key is sent as it is. FirstName comes before MiddleName here, so
        // names come out as first, middle, last.
        String[] crmFieldsForSalesforceIQ = {"name", "name", "name", "ph work", "ph mobile", "ph fax", "department", "title", "company", "ign web", "email", "adr", "adr", "adr", "adr", "adr", "ign skype", "twhan", "ign facebook", "liurl", "ign descr"};

        JSONObject jsonForCrm;
        JSONArray arrayPhones = new JSONArray();
        JSONArray arrayEmails = new JSONArray();
        JSONObject jsonExp = new JSONObject();
        JSONObject contObject = new JSONObject();
        // expFlag marks that a job title or company was found, so the experience block gets added;
        // the other two flags record whether phones or emails were collected.
        boolean expFlag = false;
        boolean constFlagPhone = false;
        boolean constFlagEmail = false;

        String jobPosition = "";
        String dep = "";
        String company = "";
        String fullName = "";
        String address = "";

        String typePhone;
        String value;

        for (int i = 0; i < bcrFieldsForSalesforceIQ.length; i++) {

            value = getField(bcrFieldsForSalesforceIQ[i], 0).trim();

            if (crmFieldsForSalesforceIQ[i].equalsIgnoreCase("name") && !TextUtils.isEmpty(value)) {
                // Each name part gets a trailing space, e.g. "Ann", "" and "Lee" give "Ann Lee ",
                // and the trailing space is trimmed when the name is added after the loop.
                fullName += value + " ";
            } else if (crmFieldsForSalesforceIQ[i].equalsIgnoreCase("adr") && !TextUtils.isEmpty(value)) {
                // Parts are joined with ", " and empty ones are skipped, e.g. street "1 Main St"
                // and city "Springfield" give "1 Main St, Springfield".
                address += (TextUtils.isEmpty(address) ? "" : ", ") + value;
            } else if (crmFieldsForSalesforceIQ[i].contains("ph ") && !TextUtils.isEmpty(value)) {
                // The type is the word after "ph ", so "ph mobile" gives a phone item of type
                // "mobile".
                typePhone = crmFieldsForSalesforceIQ[i].split(" ")[1];
                jsonForCrm = getJsonItemForSalesforceIQCrm(value, typePhone);
                arrayPhones.put(jsonForCrm);
                constFlagPhone = true;
            } else if (!crmFieldsForSalesforceIQ[i].contains("ign ") || TextUtils.isEmpty(value)) {
                if (bcrFieldsForSalesforceIQ[i].equalsIgnoreCase("JobDepartment") && !TextUtils.isEmpty(value)) {
                    // JobDepartment comes before JobPosition in the arrays, so dep is already set
                    // when the position is built.
                    dep = value;
                } else if (bcrFieldsForSalesforceIQ[i].equalsIgnoreCase("JobPosition")) {
                    // Position and department are joined, e.g. "Manager" and "Sales" give "Manager
                    // Sales". When both are empty the field is skipped and expFlag is left as it
                    // was.
                    if (TextUtils.isEmpty((jobPosition = String.format("%s %s", value, dep).trim()).trim())) {
                        continue;
                    }
                    expFlag = true;
                } else if (bcrFieldsForSalesforceIQ[i].equalsIgnoreCase("Company") && !TextUtils.isEmpty(value)) {
                    company = value;
                    expFlag = true;
                } else if (bcrFieldsForSalesforceIQ[i].equalsIgnoreCase("email") && !TextUtils.isEmpty(value)) {
                    // An invalid value that holds spaces is split, and each valid piece becomes an
                    // item, with only the first typed "work". When no piece is valid, the whole
                    // value with its spaces removed is sent untyped.
                    if (!Utils.isEmailValid(value)) {
                        if (value.contains(" ")) {
                            for (String email : value.split(" ")) {
                                if (Utils.isEmailValid(email)) {
                                    if (!constFlagEmail) {
                                        typePhone = "work";
                                    } else {
                                        typePhone = "";
                                    }
                                    jsonForCrm = getJsonItemForSalesforceIQCrm(email, typePhone);
                                    arrayEmails.put(jsonForCrm);
                                    constFlagEmail = true;
                                }
                            }
                        }
                        if (!constFlagEmail) {
                            jsonForCrm = getJsonItemForSalesforceIQCrm(value.replace(" ", ""), "");
                            arrayEmails.put(jsonForCrm);
                            constFlagEmail = true;
                        }
                    } else {
                        jsonForCrm = getJsonItemForSalesforceIQCrm(value, "work");
                        arrayEmails.put(jsonForCrm);
                    }
                    // The email array is stored under "email", the key at this index, and continue
                    // keeps the generic branch from adding the field again.
                    contObject.put(crmFieldsForSalesforceIQ[i], arrayEmails);
                    continue;
                } else {
                    // Any other key, such as "twhan" or "liurl", is sent as a one-item array
                    // holding an untyped value.
                    if (!TextUtils.isEmpty(value)) {
                        JSONArray tmpArr = new JSONArray();
                        tmpArr.put(getJsonItemForSalesforceIQCrm(value, ""));
                        contObject.put(crmFieldsForSalesforceIQ[i], tmpArr);
                    }
                    continue;
                }
            }
        }

        if (!TextUtils.isEmpty(address)) {
            value = address.trim();
            jsonForCrm = getJsonItemForSalesforceIQCrm(value, "");
            JSONArray arrPerms = new JSONArray();
            arrPerms.put(jsonForCrm);
            contObject.put("address", arrPerms);
        }

        if (!TextUtils.isEmpty(fullName)) {
            value = fullName.trim();
            jsonForCrm = getJsonItemForSalesforceIQCrm(value, "");
            JSONArray arrPerms = new JSONArray();
            arrPerms.put(jsonForCrm);
            contObject.put("name", arrPerms);
        }
        // The experience entry wraps a metadata object that holds job_title and company_name, each
        // only when non-empty, in a one-element array.
        if (expFlag) {
            jsonForCrm = new JSONObject();
            if (!TextUtils.isEmpty(jobPosition)) {
                jsonForCrm.put("job_title", jobPosition);
            }
            if (!TextUtils.isEmpty(company)) {
                jsonForCrm.put("company_name", company);
            }

            JSONObject jsonItemExp = new JSONObject();
            jsonItemExp.put("metadata", jsonForCrm);
            JSONArray arrayExp = new JSONArray();
            arrayExp.put(jsonItemExp);
            contObject.put("experience", arrayExp);
        }

        if (constFlagPhone) {
            contObject.put("phone", arrayPhones);
        }

        jsonExp.put("properties", contObject);

        Log.d("CardData", "sendToSalesforceIQCrm; send to crm: " + jsonExp.toString(), 1);

        try {

            // A null response counts as failure and adds no ErrorLog entry.
            String[] response = Crm.requestToSalesforceIQCrm(context, key, secretKey, 3, "contacts", "", jsonExp);
            if (response == null) {
                return false;
            }
            if ("200".equalsIgnoreCase(response[0])) {
                Log.d("CardData", "sendToSalesforceIQCrm; SUCC", 1);
                return true;
            }

            // The body is read as JSON for errorMessage and userMessage. If it does not parse,
            // both stay empty and the error is still logged from the response code alone.
            String errorMessage = "";
            String userMessage;
            try {
                JSONObject resp = new JSONObject(response[1]);
                errorMessage = resp.optString("errorMessage");
                userMessage = resp.optString("userMessage");
            } catch (Exception e) {
                userMessage = "";
            }

            // Utils.getSmartDescriptionError returns three strings, and the third, compared with
            // "true", becomes the boolean passed to ErrorLog.set. A non-numeric response code
            // makes parseInt throw, which the outer catch logs before returning false.
            String[] errorArr = Utils.getSmartDescriptionError(context, "salesforceiqcrm", Integer.parseInt(response[0]), errorMessage, userMessage);
            ErrorLog.set(Integer.parseInt(response[0]), errorArr[0], errorArr[1], (errorArr[2].equalsIgnoreCase("true")), ErrorLog.TypeTask.SAVE);

        } catch (Exception e) {
            Log.e("CardData", "sendToSalesforceIQCrm; response E: " + e.getMessage());
        }

        return false;
    }

    /**
     * Saves the card as an Apptivo lead or contact, chosen by Crm.isLeadNeedSave, then uploads
     * attachments once the save succeeds. Returns true for a "200" response with a non-empty body
     * even when some uploads fail; those failures only call showToastAttachError.
     */
    private boolean sendToApptivoCrm(Context context, String key, String secretKey) throws Exception {

        final String[] bcrFieldsForApptivoCrm = {"MiddleName", "FirstName", "LastName", "Work", "Mobile", "Fax", "JobDepartment", "JobPosition", "Company", "Web", "Email",
                "StreetAddress", "City", "Region", "ZipCode", "Country", "skype", "twitter", "facebook", "linkedin", "DescrWithoutUrls"};
        // Tags: "adr <key>" goes into a single address object under that key, and "ph
        // <code>><label>" becomes a phone entry with that type code and label. Other keys go
        // straight onto the record. The description is read from the card field DescrWithoutUrls.
        final String[] crmFieldsForApptivoCrm = {"MiddleName", "firstName", "lastName", "ph PHONE_BUSINESS>Business", "ph PHONE_MOBILE>Mobile", "ph FAX>Fax", "JobDepartment", "jobTitle", "companyName", "website", "email",
                "adr addressLine1", "adr city", "adr state", "adr zipCode", "adr countryName", "skypeName", "twitterURL", "faceBookURL", "linkedInURL", "description"};

        // The loop indexes both arrays with the same i, so arrays of different lengths are
        // rejected before any field is read.
        if (bcrFieldsForApptivoCrm.length != crmFieldsForApptivoCrm.length) {
            Log.e("CardData", "sendToApptivoCrm; bcrFieldsForApptivoCrm.length != crmFieldsForApptivoCrm.length");
            return false;
        }

        JSONObject jsonForCrm = new JSONObject();
        JSONObject jsonApp = new JSONObject();
        JSONArray arrayPhones = new JSONArray();
        JSONArray arrayEmails = new JSONArray();

        boolean leadNeedSave = Crm.isLeadNeedSave(context);

        String middleName = "";
        String dep = "";
        String value;
        boolean constFlagAddress = false;
        boolean constFlagPhone = false;
        boolean constFlagEmail = false;
        for (int i = 0; i < bcrFieldsForApptivoCrm.length; i++) {

            value = getField(bcrFieldsForApptivoCrm[i], 0).trim();

            if (bcrFieldsForApptivoCrm[i].equalsIgnoreCase("MiddleName")) {
                // MiddleName and JobDepartment are only stored here; FirstName and JobPosition,
                // which come later in the arrays, absorb them, e.g. "Ann" and "Q" become "Ann Q".
                middleName = value.trim();
            } else if (bcrFieldsForApptivoCrm[i].equalsIgnoreCase("JobDepartment")) {
                dep = value;
            } else {
                if (bcrFieldsForApptivoCrm[i].equalsIgnoreCase("FirstName") && !TextUtils.isEmpty(middleName)) {
                    value = String.format("%s %s", value, middleName).trim();
                }
                if (bcrFieldsForApptivoCrm[i].equalsIgnoreCase("JobPosition") && !TextUtils.isEmpty(dep)) {
                    value = String.format("%s %s", value, dep).trim();
                }

                if (bcrFieldsForApptivoCrm[i].equalsIgnoreCase("email") && !TextUtils.isEmpty(value)) {
                    String type, subtype;

                    // If any space-separated piece is valid, the first becomes the Business email
                    // and the rest become Home/OTHER ones, and the raw value is not added.
                    // Otherwise the value is added as a Business email, with its spaces removed
                    // when it is invalid.
                    if (!Utils.isEmailValid(value)) {
                        if (value.contains(" ")) {
                            for (String email : value.split(" ")) {
                                if (Utils.isEmailValid(email)) {
                                    if (!constFlagEmail) {
                                        type = "Business";
                                        subtype = "BUSINESS";
                                        constFlagEmail = true;
                                    } else {
                                        type = "Home";
                                        subtype = "OTHER";
                                    }

                                    arrayEmails.put(new JSONObject().put("emailAddress", email).put("emailTypeCode", subtype).put("emailType", type).put("id", "cont_email_input"));
                                }
                            }
                        }
                        if (constFlagEmail) {
                            continue;
                        }
                        value = value.replace(" ", "");
                    }

                    type = "Business";
                    subtype = "BUSINESS";
                    constFlagEmail = true;
                    arrayEmails.put(new JSONObject().put("emailAddress", value).put("emailTypeCode", subtype).put("emailType", type).put("id", "cont_email_input"));
                    continue;
                }

                if (crmFieldsForApptivoCrm[i].contains("adr ") && !TextUtils.isEmpty(value)) {
                    if (!constFlagAddress) {
                        constFlagAddress = true;
                    }
                    // The tag is cut off, e.g. "adr city" becomes "city". The element is
                    // overwritten in place, which stays within this call because the array is
                    // created anew on each call.
                    crmFieldsForApptivoCrm[i] = crmFieldsForApptivoCrm[i].split(" ")[1];
                    jsonForCrm.put(crmFieldsForApptivoCrm[i], value);
                } else if (crmFieldsForApptivoCrm[i].contains("ph ") && !TextUtils.isEmpty(value)) {
                    if (!constFlagPhone) {
                        constFlagPhone = true;
                    }

                    // "ph PHONE_MOBILE>Mobile" splits into the type code "PHONE_MOBILE" and the
                    // label "Mobile". The id prefix follows the lead or contact choice.
                    String type = crmFieldsForApptivoCrm[i].split(" ")[1];
                    String[] split = type.split(">");
                    type = split[0];
                    String label = split[1];
                    String phoneSection = (leadNeedSave) ? "lead" : "contact";
                    arrayPhones.put(new JSONObject().put("phoneTypeCode", type).put("phoneType", label).put("phoneNumber", value).put("id", phoneSection + "_phone_input"));
                } else if (!TextUtils.isEmpty(value)) {
                    jsonApp.put(crmFieldsForApptivoCrm[i], value);
                }
            }
        }
        // The address object gets its attribute id and is sent as a one-element array. Phones and
        // emails are added only when at least one was collected.
        if (constFlagAddress) {
            jsonForCrm.put("addressAttributeId", "address_section_attr_id");
            JSONArray arrayAddress = new JSONArray();
            arrayAddress.put(jsonForCrm);
            jsonApp.put("addresses", arrayAddress);
        }
        if (constFlagPhone) {
            jsonApp.put("phoneNumbers", arrayPhones);
        }
        if (constFlagEmail) {
            jsonApp.put("emailAddresses", arrayEmails);
        }

        // Both the entity and the wrapper name follow leadNeedSave, so a lead is saved as
        // leads/leadData and a contact as contacts/contactData.
        String entity;
        String data;
        if (leadNeedSave) {
            entity = "leads";
            data = "leadData";
        } else {
            entity = "contacts";
            data = "contactData";
        }
        Log.d("CardData", "sendToApptivoCrm; send to crm: " + jsonApp.toString(), 1);
        try {
            String[] response = Crm.requestToApptivoCrm(context, key, secretKey, 1, entity, "a:save", data, jsonApp);
            if (response == null) {
                return false;
            }
            if ("200".equalsIgnoreCase(response[0])) {
                // A "200" with an empty body counts as failure; the body is parsed later for the
                // new record's id.
                if (TextUtils.isEmpty(response[1])) {
                    Log.d("CardData", "sendToApptivoCrm; FAIL", 5);
                    return false;
                }
                Log.d("CardData", "sendToApptivoCrm; SUCC", 5);

                String contactId;
                // The labeled block lets break skip all attachment work when the card has no
                // Attach value, and the method still returns true.
                errorLoop:
                {
                    String attach = getField("Attach", 0);
                    if (TextUtils.isEmpty(attach)) {
                        break errorLoop;
                    }

                    try {
                        JSONObject parseJson = new JSONObject(response[1]);
                        // A lead's id is read as the string "lead.id" and a contact's as the
                        // integer "contact.contactId". If either is absent, the catch shows one
                        // attach-error toast and no file is uploaded.
                        contactId = (leadNeedSave) ? parseJson.getJSONObject("lead").getString("id") : "" + parseJson.getJSONObject("contact").getInt("contactId");

                        String filePath;
                        // Attach holds a JSON array of objects with filePath and isImgFile, where
                        // isImgFile defaults to true. Each file is titled by kind and index, e.g.
                        // the first image "bcr_img_0.", and the extension is appended later.
                        JSONArray arrAttach = new JSONArray(attach);
                        if (arrAttach.length() > 0) {
                            for (int i = 0; i < arrAttach.length(); i++) {
                                JSONObject jsonItem = arrAttach.getJSONObject(i);
                                if (jsonItem == null) {
                                    Log.e("CardData", "sendToApptivoCrm; attach file null json: item " + i);
                                    continue;
                                }
                                filePath = jsonItem.optString("filePath");
                                // A failed upload shows a toast, and the loop moves on to the next
                                // file.
                                if (!apptivoAttachFile(context, key, secretKey, filePath, String.format("%s_%d.", (jsonItem.optBoolean("isImgFile", true)) ? "bcr_img" : "bcr_voice_note", i), contactId, leadNeedSave)) {
                                    showToastAttachError(context);
                                }
                            }
                        }
                    } catch (Exception e) {
                        Log.e("CardData", "sendToApptivoCrm; attach file E: " + e.getMessage());
                        showToastAttachError(context);
                    }
                }

                return true;
            }
        } catch (Exception e) {
            Log.e("CardData", "sendToApptivoCrm; E: " + e.getMessage());
        }
        return false;
    }

    /**
     * Uploads one file to the Apptivo document endpoint as a base64 form parameter linked to the
     * saved record. Returns true only for response code 200 with a non-null body. An empty path,
     * an empty or missing file, or an empty base64 string all return false before any request is
     * made.
     */
    private boolean apptivoAttachFile(Context context, String key, String secretKey, String filePath, String title, String idItem, boolean isLead) {
        if (TextUtils.isEmpty(filePath)) {
            return false;
        }
        try {
            // File.length returns 0 both for an empty file and for a file that does not exist, so
            // both cases stop here.
            long fileLength = new File(filePath).length();
            if (fileLength == 0) {
                return false;
            }
            String base64 = Utils.fileToBase64(filePath);

            if (TextUtils.isEmpty(base64)) {
                return false;
            }

            // The object id that is sent depends only on whether the record is a lead.
            int i = isLead ? 4 : 2;

            String url = "https://api.apptivo.com/app/dao/document";
            Log.d("CardData", "apptivoAttachFile; url: " + url, 5);

            RestClient restClient = new RestClient(url);
            restClient.addHeader("Content-Type", "application/x-www-form-urlencoded");

            // The title ends with a dot, so the extension from Utils.getFileExt is appended to it
            // to form the document name; the same extension is sent as the type.
            restClient.addParam("docName", title + Utils.getFileExt(filePath));
            restClient.addParam("docTitle", "doc title");
            restClient.addParam("docType", Utils.getFileExt(filePath));
            restClient.addParam("docSize", "" + fileLength);
            restClient.addParam("a", "uploadDoc");
            restClient.addParam("objectId", "" + i);
            restClient.addParam("objectRefId", idItem);
            restClient.addParam("apiKey", secretKey);
            restClient.addParam("accessKey", key);
            restClient.addParam("encodedDocStr", base64);

            try {
                restClient.execute(2);
                String response = restClient.getResponse();
                int responseCode = restClient.getResponseCode();
                Log.d("CardData", String.format("apptivoAttachFile; send file;  code - %d   response - %s ", responseCode, response), 5);

                return ((responseCode == 200) && (response != null));

            } catch (Exception e) {
                Log.e("CardData", String.format("apptivoAttachFile; E23 %s", e.getMessage()));
            }

        } catch (Exception e) {
            Log.e("CardData", "apptivoAttachFile; E: " + e.getMessage());
        }
        return false;
    }

    /**
     * Saves the card as a Solve contact; a company named on the card is first created as its own
     * item and then linked to the contact by id. Returns true only for a "201" response.
     */
    private boolean sendToSolveCrm(Context context, String key, String secretKey) throws Exception {
        if (bcrFieldsForSolveCrm.length != crmFieldsForSolveCrm.length) {
            Log.e("CardData", "sendToPipelineDealsCrm; bcrFieldsForSolveCrm.length != crmFieldsForSolveCrm.length");
            return false;
        }

        JSONObject jsonForCrm = new JSONObject();
        JSONObject jsonCompany;

        // addInfo collects social handles for the Description, and idCompany stays empty unless
        // the company request succeeds.
        String addInfo = "";
        String address = "";
        String idCompany = "";

        String middleName = "";
        String dep = "";
        String value;

        int len = bcrFieldsForSolveCrm.length;
        for (int i = 0; i < len; i++) {
            value = getField(bcrFieldsForSolveCrm[i], 0).trim();
            if (bcrFieldsForSolveCrm[i].equalsIgnoreCase("MiddleName")) {
                middleName = value.trim();
            } else if (bcrFieldsForSolveCrm[i].equalsIgnoreCase("JobDepartment")) {
                dep = value;
            } else if (bcrFieldsForSolveCrm[i].equalsIgnoreCase("skype") && !TextUtils.isEmpty(value)) {
                // skype, twitter, facebook and linkedin come before Description in the arrays, so
                // every handle found ends up in it, e.g. "skype:ann; \r".
                addInfo += "skype:" + value + "; \r";
            } else if (bcrFieldsForSolveCrm[i].equalsIgnoreCase("twitter") && !TextUtils.isEmpty(value)) {
                addInfo += "twitter:" + value + "; \r";
            } else if (bcrFieldsForSolveCrm[i].equalsIgnoreCase("facebook") && !TextUtils.isEmpty(value)) {
                addInfo += "facebook:" + value + "; \r";
            } else if (bcrFieldsForSolveCrm[i].equalsIgnoreCase("linkedin") && !TextUtils.isEmpty(value)) {
                addInfo += "linkedin:" + value + "; \r";
            } else if (bcrFieldsForSolveCrm[i].equalsIgnoreCase("Company")) {
//                save to crm company
                if (TextUtils.isEmpty(value)) {
                    continue;
                }
                // The company is created right away, partway through the loop. On a null response,
                // a non-201 code or an exception, the contact is still sent, just without the
                // link.
                try {

                    jsonCompany = new JSONObject().put("name", value);
                    String[] response = Crm.requestToSolveCrm(context, key, secretKey, 3, "companies", "", jsonCompany);

                    if (response == null) {
                        continue;
                    }

                    if ("201".equalsIgnoreCase(response[0])) {
                        jsonCompany = new JSONObject(response[1]);
                        jsonCompany = jsonCompany.optJSONObject("item");
                        // The id is read from the "item" object of the response; when that object
                        // is absent, idCompany keeps its earlier value.
                        idCompany = (jsonCompany != null) ? jsonCompany.optString("id") : idCompany;
                    } else {
                        Log.e("CardData", "sendToSolveCrm; create company Fail");
                    }

                } catch (Exception e) {
                    Log.e("CardData", "sendToSolveCrm; create company E: " + e.getMessage());
                }

                continue;
            } else {
                if (bcrFieldsForSolveCrm[i].equalsIgnoreCase("Description") && !TextUtils.isEmpty(addInfo)) {
                    value = String.format("%s %s", value, addInfo).trim();
                }
                if (bcrFieldsForSolveCrm[i].equalsIgnoreCase("FirstName") && !TextUtils.isEmpty(middleName)) {
                    value = String.format("%s %s", value, middleName).trim();
                }
                if (bcrFieldsForSolveCrm[i].equalsIgnoreCase("JobPosition") && !TextUtils.isEmpty(dep)) {
                    value = String.format("%s %s", value, dep).trim();
                }

                if (bcrFieldsForSolveCrm[i].equalsIgnoreCase("email")) {
                    if (!TextUtils.isEmpty(value)) {
                        // An invalid value that holds spaces is replaced by its first valid piece,
                        // or by an empty string when there is none, which the check below then
                        // skips. An invalid value without spaces is sent unchanged.
                        if (!Utils.isEmailValid(value)) {
                            if (value.contains(" ")) {
                                String[] split = value.split(" ");
                                value = "";
                                for (String email : split) {
                                    if (Utils.isEmailValid(email)) {
                                        value = email;
                                        break;
                                    }
                                }
                            }
                        }
                    } else {
                        continue;
                    }
                }

                if (TextUtils.isEmpty(value)) {
                    continue;
                }
                // StreetAddress, City, Region, ZipCode and Country all map to "address" and are
                // joined with ", " into businessaddress.
                if (crmFieldsForSolveCrm[i].equalsIgnoreCase("address")) {
                    address += (TextUtils.isEmpty(address) ? "" : ", ") + value;
                } else {
                    jsonForCrm.put(crmFieldsForSolveCrm[i], value);
                }
            }
        }

        if (!TextUtils.isEmpty(address)) {
            jsonForCrm.put("businessaddress", address);
        }
        if (!TextUtils.isEmpty(idCompany)) {
            // The link object is parsed from text with the company id inserted as the value of
            // "id" inside add.relatedto.
            jsonForCrm.put("relateditems", new JSONObject(String.format("{\"add\":{\"relatedto\":{\"id\":%s}}}", idCompany)));
        }
        Log.d("CardData", "sendToSolveCrm; send to crm", 1);
        try {
            String[] response = Crm.requestToSolveCrm(context, key, secretKey, 3, "contacts/", "", jsonForCrm);

            if (response == null) {
                return false;
            }

            if ("201".equalsIgnoreCase(response[0])) {
                Log.d("CardData", "sendToSolveCrm; SUCC", 1);
                return true;
            }

            String errorMessage = "";
            // On failure, the message under the first key of the "errors" object is used; nothing
            // goes to ErrorLog when no message is found.
            JSONObject errorJson = new JSONObject(response[1]).optJSONObject("errors");
            if (errorJson != null) {
                errorMessage = errorJson.optString((String) errorJson.keys().next());
            }

            if (!TextUtils.isEmpty(errorMessage)) {
                String[] errorArr = Utils.getSmartDescriptionError(context, "solvecrm", Integer.parseInt(response[0]), "", errorMessage);
                ErrorLog.set(Integer.parseInt(response[0]), errorArr[0], errorArr[1], (errorArr[2].equalsIgnoreCase("true")), ErrorLog.TypeTask.SAVE);
            }

        } catch (Exception e) {
            Log.e("CardData", "sendToSolveCrm; response E: " + e.getMessage());
        }

        return false;
    }
}
