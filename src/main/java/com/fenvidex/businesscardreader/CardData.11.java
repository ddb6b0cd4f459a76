/*
 * Builds one contact record from the scanned card fields and posts it as JSON to one of several
 * CRM web APIs. Failures are recorded through ErrorLog. Every send method walks the shared
 * bcrFieldsForStandartCrm table, reads each value with getField(name, 0), and maps it by index
 * onto its own parallel array of target field names. The resulting JSON is sent through a request
 * helper that returns a two-element array of status code and body, or null when no answer came
 * back. Each send method returns true only on the service's success status, and false for every
 * other outcome.
 */
package com.fenvidex.businesscardreader;

import android.content.Context;
import android.text.TextUtils;
import java.io.UnsupportedEncodingException;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CardData {

    /**
     * Public and static, so it is shared by all instances. Only sendToAmoCrm changes it here,
     * clearing it when every name part is empty; nothing in this class sets it back to true.
     */
    public static boolean NEED_SEND_ERROR = true;
    /**
     * Index order is the contract for every send method: each local customFields array must keep
     * the same length and position, because entry i of that array names where card field i goes.
     * Description must stay last, because sendToAmoCrm reads it through length - 1.
     */
    private static final String[] bcrFieldsForStandartCrm =new String[]
    {           //#   Standard Fields
                ("MiddleName"),         //0
                ("FirstName"),          //1
                ("LastName"),           //2
                ("Work"),               //3
                ("Mobile"),             //4
                ("Fax"),                //5
                ("JobDepartment"),      //6
                ("JobPosition"),        //7
                ("Company"),            //8
                ("Web"),                //9
                ("Email"),              //10
                ("StreetAddress"),      //11
                ("City"),               //12
                ("Region"),             //13
                ("ZipCode"),            //14
                ("Country"),            //15
                ("skype"),              //16
                ("twitter"),            //17
                ("facebook"),           //18
                ("linkedin"),           //19
                ("Description")         //20
    };

    /**
     * Returns true only when the contacts/set call answers with code 200. A failed login, an empty
     * name, a transport failure, an error status or any exception gives false. Except for the
     * failed login, each of these either records a reason in ErrorLog or logs the exception.
     */
    private boolean sendToAmoCrm(Context context, String userName, String password, String url) throws Exception {
        try {
            // The session id from this login is used only to look up the note custom field.
            // requestToAmoCrm gets its own session from CrmData.getCrmKey.
            String sessionId = Crm.amoCrmLogin(context, userName, password, url);
            if (TextUtils.isEmpty(sessionId)) {
                return false;
            }
            String amoCrmCode = "contacts";
            String customField = "";
            // The note field is looked up only when the cr_custom_fld preference is exactly 1.
            // When customField stays empty, web, address and description are not sent at all (see
            // below).
            int isEnabledCustomField = Crm.getIntPrefsByKey(context, "cr_custom_fld");
            if (isEnabledCustomField == 1) {
                customField = getAmoCustomField(context, sessionId);
            }
            Crm.isLeadNeedSave(context);
            String amoCrmSetUrl = url;
            // With amoCrmCode "contacts", the final url is the trimmed account url followed by
            // /private/api/v2/json/contacts/set.
            amoCrmSetUrl = Utils.trimEndingW(amoCrmSetUrl) + String.format("/private/api/v2/json/%s/set", amoCrmCode);
            Log.d("CardData", "amoCrmLogin; Url: " + amoCrmSetUrl, 5);

            // Parallel to bcrFieldsForStandartCrm. The word after the space in "Phone …" and "im
            // …" entries becomes the enum tag sent with the value, so "Phone MOB" sends its value
            // tagged MOB.
            String customFields[] = new String[]
                    {           //#   AmoCRM Custom Fields
                            ("nameC"),                         //0
                            ("firstName"),                     //1
                            ("name"),                          //2
                            ("Phone WORK"),                    //3
                            ("Phone MOB"),                     //4
                            ("Phone FAX"),                     //5
                            ("department"),                    //6
                            ("custom POSITION"),               //7
                            ("company_name"),                  //8
                            ("Web"),                           //9
                            ("email"),                         //10
                            ("adr line"),                      //11
                            ("adr city"),                      //12
                            ("adr state"),                     //13
                            ("adr postalCode"),                //14
                            ("adr country"),                   //15
                            ("im SKYPE"),                      //16
                            ("im OTHER"),                      //17
                            ("im OTHER"),                      //18
                            ("im OTHER"),                      //19
                            ("descr")                          //20
                    };
            String position = "";
            JSONObject contactJson = new JSONObject();
            JSONArray jarrayCustomFields = new JSONArray();
            JSONArray jarrayPhone = new JSONArray();
            JSONArray jarrayEmail = new JSONArray();
            JSONArray jarrayIM = new JSONArray();
            String web = "";
            String AddressString = "";
            boolean flagIMCustomField = false;
            boolean flagEmailCustomField = false;
            boolean flagPhoneCustomField = false;
            String name = "";
            // MiddleName comes first so it is already held in name when FirstName and LastName are
            // reached. Example: MiddleName "J", FirstName "Ann", LastName "Smith" give name "Ann
            // J" and then contact name "Smith Ann J".
            for (int i = 0; i < bcrFieldsForStandartCrm.length; i++) {
                String value = getField(bcrFieldsForStandartCrm[i], 0).trim();
                if (bcrFieldsForStandartCrm[i].equalsIgnoreCase("MiddleName")) {
                    if (!TextUtils.isEmpty(value)) {
                        name = value;
                    }
                    continue;
                }
                if (bcrFieldsForStandartCrm[i].equalsIgnoreCase("FirstName")) {
                    name = String.format("%s %s", value, name).trim();
                } else if (bcrFieldsForStandartCrm[i].equalsIgnoreCase("LastName")) {
                    value = String.format("%s %s", value, name).trim();
                    // An all-empty name aborts the send before any request is made.
                    // NEED_SEND_ERROR is cleared and an empty-LastName error is logged with the
                    // show flag set.
                    if (TextUtils.isEmpty(value.trim())) {
                        CardData.NEED_SEND_ERROR = false;
                        ErrorLog.set(0, String.format(
                                context.getString(R.string.field_empty), context.getString(R.string.LastName)),
                                "", true, ErrorLog.TypeTask.SAVE);
                        return false;
                    }
                    contactJson.put("name", value);
                } else if (bcrFieldsForStandartCrm[i].equalsIgnoreCase("company")) {
                    if (!TextUtils.isEmpty(value)) {
                        contactJson.put(customFields[i], value);
                    }
                } else if (bcrFieldsForStandartCrm[i].equalsIgnoreCase("JobDepartment")) {
                    if (!TextUtils.isEmpty(value)) {
                        position = value;
                    }
                    continue;
                } else if (bcrFieldsForStandartCrm[i].equalsIgnoreCase("JobPosition")) {
                    position = String.format("%s %s", value, position).trim();
                } else if (!TextUtils.isEmpty(value)) {
                    if (customFields[i].equalsIgnoreCase("web")) {
                        web = value;
                    } else if (customFields[i].contains("Phone")) {
                        jarrayPhone.put(getAmoCrmFieldItem(value, customFields[i].split(" ")[1]));
                        flagPhoneCustomField = true;
                    } else if (customFields[i].contains("adr")) {
                        if (TextUtils.isEmpty(AddressString)) {
                            AddressString = value;
                        } else {
                            AddressString = AddressString + ", " + value;
                        }
                    } else if (customFields[i].contains("im")) {
                        jarrayIM.put(getAmoCrmFieldItem(value, customFields[i].split(" ")[1]));
                        flagIMCustomField = true;
                    } else if (customFields[i].equalsIgnoreCase("email")) {
                        if (Utils.isEmailValid(value)) {
                            jarrayEmail.put(getAmoCrmFieldItem(value, "WORK"));
                        } else {
                            boolean flagWork = false;
                            if (value.contains(" ")) {
                                String[] values = value.split(" ");
                                for (String email : values) {
                                    if (Utils.isEmailValid(email)) {
                                        if (flagWork) {
                                            jarrayEmail.put(getAmoCrmFieldItem(email, "OTHER"));
                                            flagEmailCustomField = true;
                                            break;
                                        }
                                        jarrayEmail.put(getAmoCrmFieldItem(email, "WORK"));
                                        flagWork = true;
                                        flagEmailCustomField = true;
                                    }
                                }
                            }
                            if (!flagEmailCustomField) {
                                jarrayEmail.put(getAmoCrmFieldItem(value.replace(" ", ""), "WORK"));
                            }
                        }
                        // Set after every non-empty email, so the EMAIL block is emitted even when
                        // only the space-stripped fallback was added.
                        flagEmailCustomField = true;
                    }
                }
            }
            // Each group is added to custom_fields only when at least one value was collected, so
            // empty groups never appear in the request.
            if (!TextUtils.isEmpty(position)) {
                JSONObject posotionJson = new JSONObject();
                posotionJson.put("name", "Position");
                posotionJson.put("code", "POSITION");
                JSONArray positionArrayJson = new JSONArray();
                positionArrayJson.put(new JSONObject().put("value", position));
                posotionJson.put("values", positionArrayJson);
                jarrayCustomFields.put(posotionJson);
            }
            if (flagEmailCustomField) {
                JSONObject emailJson = new JSONObject();
                emailJson.put("name", "Email");
                emailJson.put("code", "EMAIL");
                emailJson.put("values", jarrayEmail);
                jarrayCustomFields.put(emailJson);
            }
            if (flagPhoneCustomField) {
                JSONObject posotionJson = new JSONObject();
                posotionJson.put("name", "Phone");
                posotionJson.put("code", "PHONE");
                posotionJson.put("values", jarrayPhone);
                jarrayCustomFields.put(posotionJson);
            }
            if (flagIMCustomField) {
                JSONObject imJson = new JSONObject();
                imJson.put("name", "IM");
                imJson.put("code", "IM");
                imJson.put("values", jarrayIM);
                jarrayCustomFields.put(imJson);
            }
            // Web is prepended first and the address line second, so the note reads the address
            // line, then "web: …", then the card description, each separated by CRLF. The address
            // label comes from R.string.Address.
            if (!TextUtils.isEmpty(customField)) {
                String descr = getField(bcrFieldsForStandartCrm[bcrFieldsForStandartCrm.length - 1], 0).trim();
                if (!TextUtils.isEmpty(web)) {
                    descr = String.format("web: %s\r\n%s", web, descr);
                }
                if (!TextUtils.isEmpty(AddressString)) {
                    descr = String.format("%s: %s\r\n%s", context.getString(R.string.Address), AddressString, descr);
                }
                JSONObject posotionJson = new JSONObject();
                posotionJson.put("id", customField);
                posotionJson.put("name", "BCR Note");
                JSONArray positionArrayJson = new JSONArray();
                positionArrayJson.put(new JSONObject().put("value", descr));
                posotionJson.put("values", positionArrayJson);
                jarrayCustomFields.put(posotionJson);
            }
            contactJson.put("custom_fields", jarrayCustomFields);
            JSONArray jArrayContacts = new JSONArray();
            jArrayContacts.put(contactJson);
            // The request is wrapped as {"request":{"contacts":{"add":[contact]}}}, holding a
            // single contact.
            JSONObject json = new JSONObject().put("request", new JSONObject().put("contacts",
                    new JSONObject().put("add", jArrayContacts)));
            Log.d("CardData", "sendToAmoCrm; json " + json.toString(), 5);
            // Method 3 makes requestToAmoCrm send this string as a JSON body. Passing true allows
            // one retry after a 401.
            String[] response = requestToAmoCrm(context, amoCrmSetUrl, 3, json.toString(), true);
            // A null response means no answer at all. The generic connection error is logged only
            // when ErrorLog does not already hold an error, so a more specific earlier error is
            // kept.
            if (response == null) {
                if (!ErrorLog.isError()) {
                    ErrorLog.set(0, context.getString(R.string.er_connect), "", false, ErrorLog.TypeTask.SAVE);
                }
                return false;
            }
            // A non-numeric code becomes 0 and is reported as an error below.
            int error = Utils.strToInt(response[0], 0);
            if (error == 200) {
                Log.d("CardData", "amoCrmSave; save - ok " + response[1], 10);
                return true;
            }
            boolean showFlag = true;
            // The body must be JSON holding a "response" object, or the parse throws and the catch
            // below logs it, with no ErrorLog entry. An empty error text falls back to the
            // connection message with the show flag off.
            String errorMessage = new JSONObject(response[1]).getJSONObject("response").optString("error");
            if (TextUtils.isEmpty(errorMessage)) {
                showFlag = false;
                errorMessage = context.getString(R.string.er_connect);
            }
            ErrorLog.set(error, errorMessage, "", showFlag, ErrorLog.TypeTask.SAVE);

        } catch (Exception e) {
            Log.e("CardData", "sendToAmoCrm; E1:" + e.getMessage());
        }
        return false;
    }

    /**
     * Returns {code as text, body}. It returns null when no session can be obtained, when execute
     * throws, or on any other exception. Only method 3 attaches a body, sent as application/json.
     * The session id is sent as the session_id cookie.
     */
    private String[] requestToAmoCrm(Context context, String url, int method, String params, boolean isReLogin) throws UnsupportedEncodingException, JSONException {
        String[] response = null;
        try {
            String session_id = CrmData.getCrmKey(context);
            // A stored key is reused as is; a login with the stored credentials happens only when
            // that key is empty.
            if (TextUtils.isEmpty(session_id)) {
                Log.d("CardData", "requestToAmoCrm; session_id is empty;", 8);
                session_id = Crm.amoCrmLogin(context, CrmData.getCrmUserName(context),
                        CrmData.getCrmPassword(context), CrmData.getCrmUrl(context));
                Log.d("CardData", "requestToAmoCrm; session_id after query: "
                        + (TextUtils.isEmpty(session_id) ? "empty" : "received"), 8);
                if (TextUtils.isEmpty(session_id)) {
                    Log.e("CardData", "requestToAmoCrm; session_id is empty!");
                    return null;
                }
            }
            Log.d("CardData", "requestToAmoCrm; url = " + url + ";\nparams = " + params + ";", 5);
            RestClient client = new RestClient(url);
            client.addCookies("session_id", session_id);
            // method 3 sends the params as a JSON body
            if (method == 3) {
                client.addHeader("Content-Type", "application/json");
                client.setJSON(params);
            }

            client.setUsedSelfSignedCertificat(false);
            try {
                client.execute(method);
            } catch (Exception e) {
                Log.e("CardData", "requestToAmoCrm; E: " + e.getMessage());
                return null;
            }
            String responseStr = client.getResponse();
            int code = client.getResponseCode();
            // On 401 it logs in again with the stored credentials. With isReLogin true, the whole
            // request is repeated once with isReLogin false, so a second 401 is returned to the
            // caller as {"401", body} and does not loop.
            if (code == 401) {
                //reLogin
                session_id = Crm.amoCrmLogin(context, CrmData.getCrmUserName(context),
                        CrmData.getCrmPassword(context), CrmData.getCrmUrl(context));
                if (TextUtils.isEmpty(session_id)) {
                    Log.e("CardData", "requestToAmoCrm; session_id is empty!");
                    return null;
                } else if (isReLogin) {
                    return requestToAmoCrm(context, url, method, params, false);
                }
            }
            Log.d("CardData", "requestToAmoCrm;  code: " + code + ";  response = " + responseStr, 5);
            response = new String[]{"" + code, responseStr};
        } catch (Exception e) {
            Log.e("CardData", "requestToAmoCrm; Ex: " + e.getMessage());
        }
        return response;
    }

    /**
     * Sends a lead or a contact, decided by Crm.isLeadNeedSave, and returns true only on status
     * 201. A failure while building the JSON, or a null JSON, returns false before any request is
     * made.
     */
    private boolean sendToOroCrm(Context context, String url, String login, String password) throws Exception {
        String entitysName;
        JSONObject jsonObject;
        try {
            boolean LeadNeedSave = Crm.isLeadNeedSave(context);
            Log.d("CardData", "sendToOroCrm; send to crm ", 1);
            if (LeadNeedSave) {
                jsonObject = getLeadJsonForOroCrm();
                entitysName = "lead";
            } else {
                jsonObject = getContactJsonForOroCrm();
                entitysName = "contact";
            }
        } catch (Exception e) {
            Log.e("CardData", "sendToOroCrm; E1:" + e.getMessage());
            return false;
        }

        if (jsonObject == null) {
            return false;
        }
        try {
            String[] response = null;
            String tmpUrl;
            int attempt = 0;
            // Makes up to three attempts, each after a half-second pause. Only a 401 leads to
            // another attempt. A null response, 404, 405, 400 or any other code ends the method
            // with false at once.
            while (attempt < 3) {
                attempt++;
                Log.d("CardData", "sendToOroCrm; attempt log : " + attempt, 1);
                Thread.sleep(500, 1);
                tmpUrl = "";
                response = Crm.requestToOroCrm(context, url, login, password,
                        3, entitysName, tmpUrl, jsonObject);
                if (response == null) {
                    return false;
                }
                if ("201".equalsIgnoreCase(response[0])) {
                    Log.d("CardData", "sendToOroCrm; SUCC: " + response[1], 1);
                    return true;
                } else if ("401".equalsIgnoreCase(response[0])) {
                    continue;
                } else if ("404".equalsIgnoreCase(response[0]) || "405".equalsIgnoreCase(response[0])) {
                    // getSmartDescriptionError returns message, details and a show flag. The flag
                    // is true only when its third entry is the text "true".
                    String errorsJson[] = Utils.getSmartDescriptionError(context,
                            "orocrm", Integer.parseInt(response[0]), "", "");
                    ErrorLog.set(Integer.parseInt(response[0]), errorsJson[0],
                            errorsJson[1], errorsJson[2].equalsIgnoreCase("true"), ErrorLog.TypeTask.SAVE);
                } else if ("400".equalsIgnoreCase(response[0])) {
                    // A 400 with a body is parsed for an "errors" object, which is passed to
                    // obtainErrorOraCrm. False is returned whether or not that call handled it.
                    if (!TextUtils.isEmpty(response[1])) {
                        JSONObject errorJsonObject = new JSONObject(response[1]).optJSONObject("errors");
                        if (errorJsonObject != null && obtainErrorOraCrm(errorJsonObject.toString())) {
                            return false;
                        }
                    }
                }
                return false;
            }
            // every attempt was answered with 401
            String errorsJson[] = Utils.getSmartDescriptionError(context,
                    "orocrm", Integer.parseInt(response[0]), "", "");
            ErrorLog.set(Integer.parseInt(response[0]), errorsJson[0],
                    errorsJson[1], errorsJson[2].equalsIgnoreCase("true"), ErrorLog.TypeTask.SAVE);
        } catch (Exception e) {
            Log.e("CardData", "sendToOroCrm; E: " + e.getMessage());
            ErrorLog.set(0, "", e.getMessage(), false, ErrorLog.TypeTask.SAVE);
        }
        return false;
    }

    /**
     * Walks an error JSON recursively and records the first plain message found at depth 0 in an
     * object that has exactly one key. Returns true once a message is recorded. Empty or
     * unparsable text, or finding nothing, gives false. Example: {"error":"Bad"} records "Bad".
     * {"a":{"b":"x"}} records nothing, because "x" sits at depth 1.
     */
    private boolean obtainErrorCloseioCrm(String text, int deep) {
        Log.d("CardData", "obtainErrorCloseioCrm; body: " + text + " deep: " + deep, 1);
        if (TextUtils.isEmpty(text)) {
            return false;
        }
        try {
            JSONObject json = new JSONObject(text);
            Log.d("CardData", "obtainErrorCloseioCrm; jo len : " + json.length(), 1);
            int mainLength = json.length();
            for (Iterator iterator = json.keys(); iterator.hasNext(); ) {
                String key = (String) iterator.next();
                JSONObject jsonObject = json.optJSONObject(key);
                // A plain value is taken only when its object has a single key. Multi-key objects
                // are searched only through their nested objects.
                if (mainLength == 1 && jsonObject == null) {
                    //getting message error
                    String error = json.optString(key);
                    if (!TextUtils.isEmpty(error)) {
                        if (deep == 0) {
                            Log.d("CardData", "obtainErrorCloseioCrm; SUCC : " + error, 1);
                            ErrorLog.set(0, error, "", false, ErrorLog.TypeTask.SAVE);
                            return true;
                        }
                    }
                }
                if (jsonObject != null) {
                    // Resetting deep to -1 makes the nested call run at depth 0, so
                    // {"field-errors":{"email":"Invalid"}} records "Invalid". The reset is kept
                    // for the keys that follow in this loop.
                    if (key.equalsIgnoreCase("field-errors")) {
                        deep = -1;
                    }
                    if (obtainErrorCloseioCrm(jsonObject.toString(), deep + 1)) {
                        return true;
                    }
                }

            }
        } catch (Exception e) {
            Log.e("CardData", "obtainErrorCloseioCrm; E: " + e.getMessage());
        }
        return false;
    }

    /**
     * Posts a contact to the "contacts" path with method 3 and returns true only on status 201.
     * Any other status is logged with the response body as its message. A null response, or an
     * exception, also gives false.
     */
    private boolean sendToActCrm(Context context, String url) throws Exception {
        // Parallel to bcrFieldsForStandartCrm. "soc …" entries are collected into one text, "adr
        // …" entries become keys of businessAddress, and all others are top-level keys. Fax is
        // sent as customField1 and the description as customField3.
        String customFields[] = new String[]
                {           //#   Act CRM Fields
                        ("nameC"),               //0
                        ("firstName"),           //1
                        ("lastName"),            //2
                        ("businessPhone"),       //3
                        ("mobilePhone"),         //4
                        ("customField1"),             //5
                        ("department"),     //6
                        ("jobTitle"),    //7
                        ("company"),             //8
                        ("website"),             //9
                        ("emailAddress"),        //10
                        ("adr line1"),           //11
                        ("adr city"),            //12
                        ("adr state"),           //13
                        ("adr postalCode"),      //14
                        ("adr country"),         //15
                        ("soc skype"),           //16
                        ("soc twitter"),         //17
                        ("soc facebook"),        //18
                        ("linkedinUrl"),         //19
                        ("customField3")            //20
                };
        String position = "";
        JSONObject addressJsonObject = new JSONObject();
        JSONObject contactJson = new JSONObject();
        String middleName = "";
        String descr = "";
        boolean isEmail = false;
        boolean isAddress = false;
        for (int i = 0; i < bcrFieldsForStandartCrm.length; i++) {
            String value = getField(bcrFieldsForStandartCrm[i], 0).trim();
            // MiddleName and JobDepartment are held and skipped, then appended to FirstName and
            // JobPosition. Middle "J" and first "Ann" send firstName "Ann J". Department "Sales"
            // and title "Manager" send jobTitle "Manager Sales".
            if (bcrFieldsForStandartCrm[i].equalsIgnoreCase("MiddleName")) {
                if (!TextUtils.isEmpty(value)) {
                    middleName = value;
                }
                continue;
            } else if (bcrFieldsForStandartCrm[i].equalsIgnoreCase("JobDepartment")) {
                if (!TextUtils.isEmpty(value)) {
                    position = value;
                }
                continue;
            } else if (bcrFieldsForStandartCrm[i].equalsIgnoreCase("JobPosition") && !TextUtils.isEmpty(position)) {
                value = String.format("%s %s", value, position).trim();
            }
            if (bcrFieldsForStandartCrm[i].equalsIgnoreCase("FirstName") && !TextUtils.isEmpty(middleName)) {
                value = String.format("%s %s", value, middleName).trim();
            }
            // Fax has no field of its own here, so it is labelled before going into customField1,
            // for example "Fax: 555 1234".
            if (bcrFieldsForStandartCrm[i].equalsIgnoreCase("Fax") && !TextUtils.isEmpty(value)) {
                value = String.format("Fax: %s", value).trim();
            }
            // When the whole value fails Utils.isEmailValid, the first valid space-separated token
            // becomes emailAddress and the second becomes altEmailAddress, then the scan stops. If
            // none is valid, the value is sent with its spaces removed.
            if (bcrFieldsForStandartCrm[i].equalsIgnoreCase("email") && !TextUtils.isEmpty(value)) {
                if (!Utils.isEmailValid(value)) {
                    boolean isWorkEmail = false;
                    if (value.contains(" ")) {
                        String[] valuesEmail = value.split(" ");
                        for (String email : valuesEmail) {
                            if (Utils.isEmailValid(email)) {
                                if (isWorkEmail) {
                                    contactJson.put("altEmailAddress", email);
                                    isEmail = true;
                                    break;
                                }
                                value = email;
                                isWorkEmail = true;
                                isEmail = true;
                            }
                        }
                    }
                    if (!isEmail) {
                        value = value.replace(" ", "");
                    }
                }
            }
            // Social entries build a single text, for example " skype:ann.s; twitter:@ann;".
            // LinkedIn uses "linkedinUrl", which has no "soc " prefix, so it is sent as its own
            // key.
            if (customFields[i].contains("soc ") && !TextUtils.isEmpty(value)) {
                descr = String.format("%s %s:%s;", descr, customFields[i].split(" ")[1], value);
            } else if (customFields[i].contains("adr ") && !TextUtils.isEmpty(value)) {
                addressJsonObject.put(customFields[i].split(" ")[1], value);
                isAddress = true;
            } else {
                // Social fields come before Description in the table, so descr is complete when
                // Description is reached. It is then stored trimmed in customField2.
                if (bcrFieldsForStandartCrm[i].equalsIgnoreCase("Description") && !TextUtils.isEmpty(descr)) {
                    contactJson.put("customField2", descr.trim());
                }
                if (!TextUtils.isEmpty(value)) {
                    contactJson.put(customFields[i], value);
                }
            }
        }
        // businessAddress is added only when at least one address part was non-empty. Its keys are
        // the words after "adr ", such as line1 and city.
        if (isAddress) {
            contactJson.put("businessAddress", addressJsonObject);
        }
        String tmpUrl = "contacts";
        Log.d("CardData", "sendToActCrm; send to crm: " + contactJson.toString(), 1);
        try {
            String response[] = Crm.requestToActCrm(context, url, 3,
                    tmpUrl,
                    "", contactJson);
            if (response == null) {
                return false;
            } else if ("201".equalsIgnoreCase(response[0])) {
                Log.d("CardData", "sendToActCrm; SUCC", 1);
                return true;
            } else {
                // Integer.parseInt on a non-numeric status throws here, and the catch only logs
                // it.
                ErrorLog.set(Integer.parseInt(response[0]), response[1],
                        "", false, ErrorLog.TypeTask.SAVE);
            }
        } catch (Exception e) {
            Log.e("CardData", "sendToActCrm; response E: " + e.getMessage());
        }
        return false;
    }

    /**
     * Posts to "api/contacts" with method 3 and returns true only on status 201. Unlike
     * sendToActCrm, middle name, department and fax are sent as their own keys. The social and
     * description text goes to Crm.requestToActPremCrm as a separate argument, not inside the
     * JSON.
     */
    private boolean sendToActPremCrm(Context context, String url, String login, String password, String key) throws Exception {
        String customFields[] = new String[]
                {           //#   Act CRM Fields
                        ("middleName"),          //0
                        ("firstName"),           //1
                        ("lastName"),            //2
                        ("businessPhone"),       //3
                        ("mobilePhone"),         //4
                        ("faxPhone"),            //5
                        ("department"),          //6
                        ("jobTitle"),            //7
                        ("company"),             //8
                        ("website"),             //9
                        ("emailAddress"),        //10
                        ("adr line1"),           //11
                        ("adr city"),            //12
                        ("adr state"),           //13
                        ("adr postalCode"),      //14
                        ("adr country"),         //15
                        ("soc skype"),           //16
                        ("soc twitter"),         //17
                        ("soc facebook"),        //18
                        ("soc linkedin"),        //19
                        ("customFields")         //20
                };
        boolean flagEmail = false;
        JSONObject addressObjectJson = new JSONObject();
        JSONObject json = new JSONObject();
        boolean isCustomField = false;
        String descr = "";
        for (int i = 0; i < bcrFieldsForStandartCrm.length; i++) {
            String value = getField(bcrFieldsForStandartCrm[i], 0).trim();
            // Same email split as sendToActCrm: the first valid token becomes emailAddress and the
            // second becomes altEmailAddress. With no valid token, the value has its spaces
            // removed.
            if (bcrFieldsForStandartCrm[i].equalsIgnoreCase("email") && !TextUtils.isEmpty(value)) {
                if (!Utils.isEmailValid(value)) {
                    boolean flagEmailEmail = false;
                    if (value.contains(" ")) {
                        String[] valuesEmail = value.split(" ");
                        for (String email : valuesEmail) {
                            if (Utils.isEmailValid(email)) {
                                if (flagEmailEmail) {
                                    json.put("altEmailAddress", email);
                                    flagEmail = true;
                                    break;
                                }
                                value = email;
                                flagEmailEmail = true;
                                flagEmail = true;
                            }
                        }
                    }
                    if (!flagEmail) {
                        value = value.replace(" ", "");
                    }
                }
            }
            if (customFields[i].contains("soc ") && !TextUtils.isEmpty(value)) {
                descr = String.format("%s %s:%s;", descr, customFields[i].split(" ")[1], value);
            } else if (customFields[i].contains("adr ") && !TextUtils.isEmpty(value)) {
                addressObjectJson.put(customFields[i].split(" ")[1], value);
                isCustomField = true;
            } else if (bcrFieldsForStandartCrm[i].equalsIgnoreCase("Description")) {
                descr = value + descr.trim();
            } else if (!TextUtils.isEmpty(value)) {
                json.put(customFields[i], value);
            }
        }
        // Despite its name, isCustomField marks only that an address part was found, and it
        // controls whether businessAddress is sent.
        if (isCustomField) {
            json.put("businessAddress", addressObjectJson);
        }
        String tmpUrl = "api/contacts";
        Log.d("CardData", "sendToActPremCrm; send to crm: json.toString()", 1);
        try {
            String response[] = Crm.requestToActPremCrm(context, url, login, password, key, 3,
                    tmpUrl,
                    descr, json, false);
            if (response == null) {
                return false;
            } else if ("201".equalsIgnoreCase(response[0])) {
                Log.d("CardData", "sendToActPremCrm; SUCC", 1);
                return true;
            } else {
                // A failing status is mapped through getSmartDescriptionError for "actpremcrm". It
                // is recorded only when the message or the details text is non-empty, and false is
                // returned either way.
                String errorsJson[] = Utils.getSmartDescriptionError(context,
                        "actpremcrm", Integer.parseInt(response[0]), "", "");
                if (!TextUtils.isEmpty(errorsJson[0]) || !TextUtils.isEmpty(errorsJson[1])) {
                    ErrorLog.set(Integer.parseInt(response[0]), errorsJson[0],
                            errorsJson[1], errorsJson[2].equalsIgnoreCase("true"), ErrorLog.TypeTask.SAVE);
                }
                return false;
            }
        } catch (Exception e) {
            Log.e("CardData", "sendToActPremCrm; response E: " + e.getMessage());
        }
        return false;
    }

}
