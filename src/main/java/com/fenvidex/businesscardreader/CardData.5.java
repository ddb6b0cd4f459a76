package com.fenvidex.businesscardreader;

import android.content.Context;
import android.text.TextUtils;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CardData {

    private static final String[] bcrFieldsForStandartCrm = {
            "MiddleName",
            "FirstName",
            "LastName",
            "Work",
            "Mobile",
            "Fax",
            "JobDepartment",
            "JobPosition",
            "Company",
            "Web",
            "Email",
            "StreetAddress",
            "City",
            "Region",
            "ZipCode",
            "Country",
            "skype",
            "twitter",
            "facebook",
            "linkedin",
            "Description"
    };

    private static final String[] bcrFieldsForVtigerCrm = {
            "MiddleName",
            "FirstName",
            "LastName",
            "Work",
            "Mobile",
            "Fax",
            "Company",
            "JobPosition",
            "JobDepartment",
            "Web",
            "Email",
            "StreetAddress",
            "City",
            "Region",
            "ZipCode",
            "Country",
            "Description"
    };

    private static final String[] crmFieldsForVtigerCrm = {
            "MiddleName",
            "firstname",
            "lastname",
            "phone",
            "mobile",
            "fax",
            "company",
            "title",
            "department",
            "website",
            "email",
            "lane",
            "city",
            "state",
            "code",
            "country",
            "description"
    };

    public static boolean NEED_SEND_ERROR = true;


    // Sending data to Nimble
    private boolean sendToNimbleDirectly(Context context) {
        try {
            boolean result = sendToNimbleCrm(context);
            saveResSendToCrm(context, result);
            return result;
        } catch (Exception e) {
            Log.e("CardData", "sendToNimbleDirectly; E: " + e.getMessage());
        }
        return false;
    }

    // Sending data to Prosperworks
    private boolean sendToProsperworksDirectly(Context context) {
        try {
            boolean result = sendToProsperworksCrm(context);
            saveResSendToCrm(context, result);
            return result;
        } catch (Exception e) {
            Log.e("CardData", "sendToProsperworksDirectly; E: " + e.getMessage());
        }
        return false;
    }

    // Sending data to Zurmo
    private boolean sendToZurmoDirectly(Context context) {
        try {
            boolean result = sendToZurmoCrm(context);
            saveResSendToCrm(context, result);
            return result;
        } catch (Exception e) {
            Log.e("CardData", "sendToZurmoDirectly; E: " + e.getMessage());
        }
        return false;
    }

    // Sending data to AmoCRM
    private boolean sendToAmoCrmDirectly(Context context) {
        try {
            boolean result = sendToAmoCrm(context, Crm.getCrmUserName(context), Crm.getCrmPassword(context), Crm.getCrmUrl(context));
            saveResSendToCrm(context, result);
            return result;
        } catch (Exception e) {
            Log.e("CardData", "sendToAmoCrm; E: " + e.getMessage());
        }
        return false;
    }

    // Sending data to Salesforce Iq
    private boolean sendToSalesforceIQCrmDirectly(Context context) {
        try {
            boolean result = sendToSalesforceIQCrm(context, Crm.getCrmUserName(context), Crm.getCrmPassword(context));
            saveResSendToCrm(context, result);
            return result;
        } catch (Exception e) {
            Log.e("CardData", "sendToSalesForceIQCrmDirectly; E: " + e.getMessage());
        }
        return false;
    }

    // Sending data to Apptivo Crm
    private boolean sendToApptivoCrmDirectly(Context context) {
        try {
            boolean result = sendToApptivoCrm(context, Crm.getCrmUserName(context), Crm.getCrmPassword(context));
            saveResSendToCrm(context, result);
            return result;
        } catch (Exception e) {
            Log.e("CardData", "sendToApptivoCrmDirectly; E: " + e.getMessage());
        }
        return false;
    }

    // Sending data to Orocrm
    private boolean sendToOroCrmDirectly(Context context) {
        try {
            boolean result = sendToOroCrm(context, Crm.getCrmUserName(context), Crm.getCrmPassword(context), Crm.getCrmUrl(context));
            saveResSendToCrm(context, result);
            return result;
        } catch (Exception e) {
            Log.e("CardData", "sendToOroCrmDirectly; E: " + e.getMessage());
        }
        return false;
    }

    // Sending data to SolveCrm
    public boolean sendToSolveCrmDirectly(Context context) {
        try {
            boolean result = sendToSolveCrm(context, Crm.getCrmUserName(context), Crm.getCrmPassword(context));
            saveResSendToCrm(context, result);
            return result;
        } catch (Exception e) {
            Log.e("CardData", "sendToSolveCrmDirectly; E: " + e.getMessage());
        }
        return false;
    }

    // Sending data to Pipedrive
    private boolean sendToPipedriveCrmDirectly(Context context) {
        try {
            boolean result = sendToPipedriveCrm(context);
            saveResSendToCrm(context, result);
            return result;
        } catch (Exception e) {
            Log.e("CardData", "sendToPipedriveCrmDirectly; E: " + e.getMessage());
        }
        return false;
    }

    // Sending data to Pipelinedeals
    private boolean sendToPipelineDealsCrmDirectly(Context context) {
        try {
            boolean result = sendToPipelineDealsCrm(context, Crm.getCrmPassword(context));
            saveResSendToCrm(context, result);
            return result;
        } catch (Exception e) {
            Log.e("CardData", "sendToPipelineDealsCrmDirectly; E: " + e.getMessage());
        }
        return false;
    }

    // Sending data to Hubspot
    private boolean sendToHubspotCrmDirectly(Context context) {
        try {
            boolean result = sendToHubspotCrm(context, true);
            saveResSendToCrm(context, result);
            return result;
        } catch (Exception e) {
            Log.e("CardData", "sendToHubspotCrmDirectly; E: " + e.getMessage());
        }
        return false;
    }

    // Sending data to Highrise
    private boolean sendToHighriseCrmDirectly(Context context) {
        try {
            boolean result = sendToHighriseCrm(context, Crm.getCrmUserName(context), Crm.getCrmPassword(context), Crm.getCrmUrl(context));
            saveResSendToCrm(context, result);
            return result;
        } catch (Exception e) {
            Log.e("CardData", "sendToHighriseCrmDirectly; E: " + e.getMessage());
        }
        return false;
    }

    // Sending data to Base
    private boolean sendToBaseCrmDirectly(Context context) {
        try {
            boolean result = sendToBaseCrm(context, Crm.getCrmUserName(context), Crm.getCrmPassword(context));
            saveResSendToCrm(context, result);
            return result;
        } catch (Exception e) {
            Log.e("CardData", "sendToBaseCrmDirectly; E: " + e.getMessage());
        }
        return false;
    }

    // Sending data to Freshsales
    private boolean sendToFreshsalesDirectly(Context context) {
        try {
            boolean result = sendToFreshsalesCrm(context);
            saveResSendToCrm(context, result);
            return result;
        } catch (Exception e) {
            Log.e("CardData", "sendToFreshsalesCrmDirectly; E: " + e.getMessage());
        }
        return false;
    }

    // Sending data to suitecrm
    private boolean sendToSuitecrmCrmDirectly(Context context) {
        try {
            boolean result = sendToSuiteCrm(context, Crm.getCrmUserName(context), Crm.getCrmPassword(context), Crm.getCrmUrl(context), Crm.getCrmSecurityKey(context));
            saveResSendToCrm(context, result);
            return result;
        } catch (Exception e) {
            Log.e("CardData", "sendToSuitecrmCrmDirectly; E: " + e.getMessage());
        }
        return false;
    }

    private String[] arrExcludeSalesForceFld = null;

    // Sending data to Salesforce
    private boolean sendToSalesForceCrmDirectly(Context context) {
        try {
            arrExcludeSalesForceFld = null;
            boolean result = sendToSalesForceCrm(context, Crm.getCrmUserName(context), Crm.getCrmPassword(context), Crm.getCrmSecurityKey(context));
            saveResSendToCrm(context, result);
            return result;
        } catch (Exception e) {
            Log.e("CardData", "sendToSalesForceCrmDirectly; E: " + e.getMessage());
        }
        return false;
    }

    // Sending data to Megaplan
    private boolean sendToMegaplanCrmDirectly(Context context) {
        try {
            boolean result = sendToMegaplanCrm(context, Crm.getCrmUserName(context), Crm.getCrmPassword(context), Crm.getCrmUrl(context));
            return result;
        } catch (Exception e) {
            Log.e("CardData", "sendToMegaplanCrmDirectly; E: " + e.getMessage());
        }
        return false;
    }

    // Sending data to BpmOnline
    private boolean sendToBpmOnlineCrmDirectly(Context context) {
        try {
            boolean result = sendToBpmOnlineCrm(context, Crm.getCrmUserName(context), Crm.getCrmPassword(context), Crm.getCrmUrl(context));
            saveResSendToCrm(context, result);
            return result;
        } catch (Exception e) {
            Log.e("CardData", "sendToBpmOnlineCrmDirectly; E: " + e.getMessage());
        }
        return false;
    }

    // Sending data to Bitrix24
    private boolean sendToBitrix24Directly(Context context) {
        try {
            boolean result = sendToBitrix24(context, Crm.getCrmUserName(context), Crm.getCrmPassword(context));
            saveResSendToCrm(context, result);
            return result;
        } catch (Exception e) {
            Log.e("CardData", "sendToBitrix24Directly; E: " + e.getMessage());
        }
        return false;
    }

    // Sending data to CapsuleCRM
    private boolean sendToCapsuleCrmDirectly(Context context) {
        try {
            boolean result = sendToCapsuleCrm(context, true);
            saveResSendToCrm(context, result);
            return result;
        } catch (Exception e) {
            Log.e("CardData", "sendToCapsuleCrmDirectly; E: " + e.getMessage());
        }
        return false;
    }

    // Сохраненние значений в файл, полеченых от сервера VTiger и применяем настройки с этого файла
    private boolean getVtigerCustomFieldsFromCrm(Context context) {
        boolean result = false;
        String url = Crm.getCrmUrl(context);
        String vtigerApiUrl = Crm.getVtigerCrmApiUrl(url);
        String elementType = "Leads";
        try {
            String sessionid = Crm.vtigerCrmLogin(Crm.getCrmUserName(context), Crm.getCrmPassword(context), url, true);
            //запрос возможных полей для текущего пользователя
            if (TextUtils.isEmpty(sessionid)) {
                return false;
            } else {
                Log.d("CardData", "LoadVtigerCustomFields; sessionid = " + sessionid, 5);
                String params = "operation=describe&elementType=" + elementType + "&sessionName=" + URLEncoder.encode(sessionid, "UTF-8");
                String response = Utils.httpGet(vtigerApiUrl + '?' + params, true);
                Log.d("CardData", "LoadVtigerCustomFields; response = " + response, 5);
                JSONObject jsonObject = new JSONObject(response);
                if (jsonObject.getBoolean("success")) {
                    //удяаляет файл, если он существует
                    Utils.deleteFile(context.getFilesDir().toString() + "/fields.xml");
                    JSONObject jsonObjectRes = jsonObject.getJSONObject("result");
                    JSONArray fieldsArray = jsonObjectRes.getJSONArray("fields");
                    if (fieldsArray.length() > 0) {
                        result = saveCustomFieldsInfo(context, fieldsArray);
                        if (!result) {
                            Log.e("CardData", "LoadVtigerCustomFields; Error save into file");
                        }
                    } else {
                        Log.d("CardData", "LoadVtigerCustomFields; fieldsArray.length = 0", 5);
                    }
                } else {
                    JSONObject jsonObjectErr = jsonObject.getJSONObject("error");
                    String code = jsonObjectErr.optString("code");
                    String message = jsonObjectErr.optString("message");
                    ErrorLog.set(0, code, message, false, ErrorLog.TypeTask.SAVE);
                }
                result = true;
            }
        } catch (Exception e) {
            Log.e("CardData", "LoadVtigerCustomFields; E: " + e.getMessage());
        }
        return result;
    }

    // Сохранение в файл информации о полях созданных в CRM
    private boolean saveCustomFieldsInfo(Context context, JSONArray fieldsArray) {
        try {
            JSONArray saveArray = new JSONArray();
            for (int i = 0; i < fieldsArray.length(); i++) {
                JSONObject fldObj = fieldsArray.getJSONObject(i);
                String name = fldObj.getString("name");
                String label = fldObj.getString("label");
                boolean mandatory = fldObj.getBoolean("mandatory");
                String defVal = fldObj.getString("default");
                JSONObject typeObj = fldObj.getJSONObject("type");
                String type = typeObj.getString("name");
                if (name.indexOf("cf_") == 0) {
                    JSONObject jsonFld = new JSONObject();
                    jsonFld.put("name", name);
                    jsonFld.put("label", label);
                    jsonFld.put("mandatory", mandatory);
                    jsonFld.put("default", defVal);
                    jsonFld.put("type", type);
                    saveArray.put(jsonFld);
                }
            }
            Log.d("CardData", "StoageVtigerCustomFields; jsonArray = " + saveArray, 5);
            if (saveArray.length() > 0) {
                JSONObject jsonObjFld = new JSONObject();
                jsonObjFld.put("fields", saveArray);
                try {
                    FileOutputStream fos;
                    fos = new FileOutputStream(context.getFilesDir().toString() + "/fields.xml");
                    fos.write(jsonObjFld.toString().getBytes());
                    fos.close();
                    return true;
                } catch (IOException e1) {
                    Log.e("CardData", "StoageVtigerCustomFields; IOE: " + e1.getMessage());
                } catch (Exception e2) {
                    Log.e("CardData", "StoageVtigerCustomFields; E: " + e2.getMessage());
                }
            }
        } catch (JSONException e) {
            Log.e("CardData", "StoageCustomFields; E2: " + e.getMessage());
        }
        return false;
    }

    // Sending data to VtigerCrm
    private boolean sendToVtigerCrm(Context context, String userName, String password, String url) throws Exception {
        if (bcrFieldsForVtigerCrm.length != crmFieldsForVtigerCrm.length) {
            Log.e("CardData", "sendToVtigerCrm; bcrFieldsForVtigerCrm.length != crmFieldsForVtigerCrm.length");
            return false;
        }
        String response = Crm.vtigerCrmLogin(userName, password, url, false);
        //удаляем все пробельные символы и все, что после них
        String sessionId = response.replaceAll("\\s\\S+", "");
        //удаляем все, что до пробельного символа и его самого
        String userId = response.replaceAll("\\S+\\s", "");
        Log.d("CardData", String.format("sessionId - %s   UserId - %s", sessionId, userId), 5);
        if (TextUtils.isEmpty(sessionId)) {
            return false;
        }
        JSONObject jsonContact = new JSONObject();
        boolean isSaveLead = Crm.isLeadNeedSave(context);
        //для добавления к имени в поле firstname
        String middleName = "";
        String elementType = "Leads";
        if (!isSaveLead) {
            elementType = "Contacts";
        }
        for (int i = 0; i < bcrFieldsForVtigerCrm.length; i++) {
            Log.d("CardData", String.format("fld %s", bcrFieldsForVtigerCrm[i]), 5);
            String val = getField(bcrFieldsForVtigerCrm[i], 0);
            if (bcrFieldsForVtigerCrm[i].equalsIgnoreCase("MiddleName")) {
                middleName = val;
                continue;
            }
            if (isSaveLead && (bcrFieldsForVtigerCrm[i].equalsIgnoreCase("JobPosition") || bcrFieldsForVtigerCrm[i].equalsIgnoreCase("JobDepartment"))) {
                continue;
            }
            if (!isSaveLead && bcrFieldsForVtigerCrm[i].equalsIgnoreCase("Company")) {
                continue;
            }
            if (bcrFieldsForVtigerCrm[i].equalsIgnoreCase("FirstName") && !TextUtils.isEmpty(middleName)) {
                //Имя и отчество
                val = String.format("%s %s", val, middleName).trim();
            }
            if (!TextUtils.isEmpty(val)) {
                jsonContact.put(crmFieldsForVtigerCrm[i], val);
            }
        }
        addCustomFieldsToJson(jsonContact);
        //лишь бы обязательное поле lastname было заполнено
        if (TextUtils.isEmpty(getField("LastName", 0))) {
            jsonContact.put("lastname", " ");
        }
        jsonContact.put("leadstatus", "Attempted to Contact");
        jsonContact.put("leadsource", "Other");
        jsonContact.put("assigned_user_id", userId);
        jsonContact.put("contacttype", "Lead");
        String jsonString = jsonContact.toString();
        String contactUrl = Crm.getVtigerCrmApiUrl(url);
        Log.i("CardData", "sendToVtigerCrm; jsonData = " + jsonString, 5);
        Log.i("CardData", "sendToVtigerCrm; url = " + contactUrl, 5);
        RestClient client = new RestClient(contactUrl);
        client.addHeader("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
        client.addParam("operation", "create");
        client.addParam("sessionName", sessionId);
        client.addParam("element", jsonString);
        client.addParam("elementType", elementType);
        if (!url.toLowerCase().contains(".vtiger.com")) {
            if (url.toLowerCase().contains("https://")) {
                Log.d("CardData", "sendToVtigerCrm; allow SelfSignedCertificat", 5);
                client.setUsedSelfSignedCertificat(true);
            }
        }
        try {
            client.execute(2);
        } catch (Exception e) {
            Log.e("CardData", "sendToVtigerCrm; E: " + e.getMessage() + "; code - " + client.getResponseCode());
            return false;
        }
        String body = client.getResponse().replaceFirst("\uFEFF", "");
        Log.d("CardData", "sendToVtigerCrm; response = " + body, 5);
        if (body == null) {
            return false;
        }
        jsonContact = new JSONObject(body);
        if (!jsonContact.getBoolean("success")) {
            JSONObject jsonObjectErr = jsonContact.getJSONObject("error");
            String message = jsonObjectErr.optString("message");
            String code = jsonObjectErr.optString("code");
            ErrorLog.set(client.getResponseCode(), code, message, false, ErrorLog.TypeTask.SAVE);
            Log.e("CardData", "sendToVtigerCrm; Error code: " + code + "; message: " + message);
            return false;
        }
        return true;
    }

    private JSONObject getZohoContactJson(Context context) {
        boolean result;
        String middle_name = "";
        String errEmail = "";
        String desriptionStr = "";
        JSONObject jsonContact = new JSONObject();
        String[] crmFields = {"MiddleName",
                "First_Name",
                "Last_Name",
                "Phone",
                "Mobile",
                "Fax",
                "Title",
                "Department",
                "d Company",
                "d Web",
                "Email",
                "a Street",
                "a City",
                "a State",
                "a Zip",
                "a Country",
                "Skype_ID",
                "twitter",
                "d fb",
                "d link",
                "Description"
        };
        String val = "";
        try {
            for (int i = 0; i < bcrFieldsForStandartCrm.length; i++) {
                val = getField(bcrFieldsForStandartCrm[i], 0).trim();
                String namePar = crmFields[i];
                //if send without Urls
                if ("Description".equalsIgnoreCase(bcrFieldsForStandartCrm[i])) {
                    val = getField("DescrWithoutUrls", 0).trim();
                    if (TextUtils.isEmpty(val)) {
                        val = "";
                    }
                    if (!TextUtils.isEmpty(desriptionStr)) {
                        val = String.format("%s %s", val, desriptionStr).trim();
                    }
                }

                if ("Last_Name".equalsIgnoreCase(namePar)) {
                    if (TextUtils.isEmpty(val)) {
                        val = "";
                    }
                    if (!TextUtils.isEmpty(middle_name)) {
                        val = String.format("%s %s", middle_name, val).trim();
                    }
                }
                if (!TextUtils.isEmpty(val)) {
                    if ("MiddleName".equalsIgnoreCase(bcrFieldsForStandartCrm[i])) {
                        middle_name = val;
                    } else {
                        if (namePar.contains(" ")) {
                            String[] arrNames = namePar.split(" ");
                            //если с префиксом не a, значение идет в описание
                            if (!"a".equals(arrNames[0])) {
                                if (TextUtils.isEmpty(desriptionStr)) {
                                    desriptionStr = val;
                                } else {
                                    desriptionStr = desriptionStr + "; " + val;
                                }
                                continue;
                            }
                            namePar = String.format("Mailing_%s", arrNames[1]);
                        }
                        if (bcrFieldsForStandartCrm[i].equalsIgnoreCase("Email")) {
                            //if the value isn't a valid email, look for a valid one among its words
                            result = Utils.isEmailValid(val);
                            if (!result) {
                                errEmail = val;
                                if (val.contains(" ")) {
                                    String[] arrValEmails = val.split(" ");
                                    result = false;
                                    for (String sEmail : arrValEmails) {
                                        if (Utils.isEmailValid(sEmail)) {
                                            result = true;
                                            val = sEmail;
                                            break;
                                        }
                                    }
                                }
                                if (!result) {
                                    NEED_SEND_ERROR = false;
                                    ErrorLog.set(0, context.getString(R.string.invalid_email_address) + " - " + errEmail, "", true, ErrorLog.TypeTask.SAVE);
                                    return null;
                                }
                            }
                        }
                        jsonContact.put(namePar, val);
                    }
                }
            }
            jsonContact.put("Lead_Status", "Attempted to Contact");
            if (TextUtils.isEmpty(jsonContact.optString("Last_Name"))) {
                jsonContact.put("Last_Name", " ");
            }
        } catch (Exception e) {
            Log.e("CardData", "getZohoContactJson; E:" + e.getMessage());
            return null;
        }
        return jsonContact;
    }

}
