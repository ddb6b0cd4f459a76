/*
 * Builds, fetches and filters the JSON configurations that bind 21 business-card fields to the
 * fields of several CRM services. Public dispatchers map a crmType key to one of five per-CRM
 * paths. The getFields methods request a CRM's field metadata and normalise each field to
 * crm_field, crm_label, crm_type, type, fieldType, options and mandatory, tagging lead and contact
 * entries where a CRM has both. The getDefault methods edit the rows of createDefaultJSONConfig by
 * index, group them with defaultArrayToResultJson and wrap them as {default, data}; the
 * getListAccessFields methods then offer fields that are unused or type-compatible.
 */
package com.fenvidex.businesscardreader;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds only static members. The tables below are shared by every method, and no method here
 * writes to them, so the field order they define is the contract that every per-CRM table in the
 * builders must follow.
 */
public class CustomFields {
    static final String CAMPAIGN = "Campaign";
    /**
     * Field names used by the dynamics defaults: the contact module binds its Company row to
     * ParentCustomerId, and the lead module gets a campaign row bound to CampaignId.
     */
    static final String DYNAMICS_ACCOUNT_ID_FIELD = "ParentCustomerId";
    static final String DYNAMICS_CAMPAIGN_ID_FIELD = "CampaignId";
    /**
     * STRING and ENUMERATION are the two values the convert methods write to the type key; VARCHAR
     * and TEXT are compared with raw crm_type values in the suite OCR filter and written as the
     * type of the suite assigned-user and campaign rows.
     */
    static final String ENUM = "enum";
    static final String ENUMERATION = "enumeration";
    static final String PHONE = "phone";
    static final String STRING = "string";
    static final String TEXT = "text";
    static final String TEXTAREA = "textarea";
    static final String VARCHAR = "varchar";

    /**
     * Keys of the OCR fields; each becomes the field value of one row in createDefaultJSONConfig
     * and is matched by the switch statements of the default builders.
     */
    public static final String OCR_FIRST_NAME   = "FirstName";
    public static final String OCR_MIDDLE_NAME  = "MiddleName";
    public static final String OCR_LAST_NAME    = "LastName";
    public static final String OCR_TITLE        = "JobPosition";
    public static final String OCR_COMPANY      = "Company";
    public static final String OCR_NOTE         = "Description";
    public static final String OCR_EMAIL        = "Email";
    public static final String OCR_MOBILE       = "Mobile";
    public static final String OCR_WORK         = "Work";
    public static final String OCR_FAX          = "Fax";
    public static final String OCR_WEB          = "Web";
    public static final String OCR_DEPARTMENT   = "JobDepartment";

    public static final String OCR_STREET       = "StreetAddress";
    public static final String OCR_CITY         = "City";
    public static final String OCR_REGION       = "Region";
    public static final String OCR_ZIP          = "ZipCode";
    public static final String OCR_COUNTRY      = "Country";
    public static final String OCR_FB           = "Facebook";
    public static final String OCR_TWITTER      = "Twitter";
    public static final String OCR_LINKEDIN     = "Linkedin";

    /**
     * Lower case, unlike its neighbours; createDefaultJSONConfig compares it case-sensitively with
     * "Skype" in localizeResource, so the skype row also gets a localizeResName entry.
     */
    public static final String OCR_SKYPE        = "skype";

    /**
     * Written as crm_type of the campaign rows that the suite, salesforce and dynamics defaults
     * append, and also as crm_field of the salesforce campaign row.
     */
    public static final String CAMPAIGN_TYPE    = "tp_campaign";

    /**
     * JSON keys of one configuration row: fixed, visible and ignore are flags; field is the OCR
     * key and ocrLabel its localised label; crm_field, crm_label and crm_type describe the bound
     * CRM field; type is string or enumeration, and fieldType is text, textarea, radio, checkbox
     * or select; options holds {name, value} pairs.
     */
    public static final String PR_FIX = "fixed";
    public static final String PR_VISIBLE = "visible";
    public static final String PR_IGNORE = "ignore";
    public static final String PR_FIELD = "field";
    public static final String PR_OCR_LABEL = "ocrLabel";
    public static final String PR_CRM_FIELD = "crm_field";
    public static final String PR_CRM_TYPE = "crm_type";
    public static final String PR_CRM_LABEL = "crm_label";
    public static final String PR_TYPE = "type";
    public static final String PR_ENABLE = "enable";
    public static final String PR_MANDATORY = "mandatory";
    public static final String PR_LOCALIZE_LABEL = "localizeLabel";
    public static final String PR_LOCALIZE_RES_NAME = "localizeResName";
    public static final String PR_FIELD_TYPE = "fieldType";
    public static final String PR_FIELD_OPTIONS = "options";
    /**
     * Module tag key: 0 marks a lead field and 1 a contact field. The filters read it with
     * optInt(key, onlyModule), so an untagged entry passes for either module.
     */
    public static final String PR_FIELD_SPECYFIC_FOR_JSON = "only_arrs_item";
    /**
     * Extra property of pipedrive phone rows, holding work, mobile or other.
     */
    public static final String PR_FIELD_ADDITION_PROP = "field_ext_set";


    private static final String TAG = "CustomFields";

    /**
     * Master order of the 21 OCR fields. Every per-CRM table in the default builders has 21
     * entries in this same order, and the builders reach the rows of createDefaultJSONConfig by
     * this position.
     */
    private static String[] fieldsCRM = {
            OCR_FIRST_NAME, OCR_MIDDLE_NAME, OCR_LAST_NAME, OCR_WORK, OCR_MOBILE, OCR_FAX,
            OCR_DEPARTMENT, OCR_TITLE, OCR_COMPANY, OCR_WEB, OCR_EMAIL, OCR_STREET, OCR_CITY,
            OCR_REGION, OCR_ZIP,    OCR_COUNTRY, OCR_SKYPE, OCR_TWITTER, OCR_FB, OCR_LINKEDIN,
            OCR_NOTE};

    /**
     * String resource names, indexed like fieldsCRM. Where a name differs from its fieldsCRM key
     * (street, state, Skype, Note), the row also stores it as localizeResName.
     */
    private static String[] localizeResource = {
            "FirstName", "MiddleName", "LastName", "Work", "Mobile", "Fax",
            "JobDepartment", "JobPosition", "Company", "Web", "Email", "street", "City",
            "state",    "ZipCode",    "Country", "Skype", "Twitter", "Facebook", "Linkedin",
            "Note"};

    /**
     * Seven group keys. defaultArrayToResultJson stores the key as group_name and uses the
     * localised name from the parallel localizeGroupResource as the map key.
     */
    private static String[] groups = {
            "name",     "phones",       "company",  "email",    "address",      "web...",   "other"};

    /**
     * Resource names of the group display strings, indexed like groups.
     */
    private static String[] localizeGroupResource = {
             "nameGr", "phoneGr", "companyGr", "emailGr", "addressGr", "webGr", "otherGr"};
    /**
     * Group index for each fieldsCRM position. Traced: positions 0-2 (names) go to group 0, 3-5
     * (phones) to 1, 6-8 (department, title, company) to 2, 9 (web) to 5, 10 (email) to 3, 11-15
     * (address parts) to 4, 16-19 (skype and social) to 5, and 20 (note) to 6.
     */
    private static int[] fieldToGroup = {
             0, 0, 0, 1, 1, 1, 2, 2, 2, 5, 3, 4, 4, 4, 4, 4, 5, 5, 5, 5, 6};

    //////////////////////////////////////////////////////////////////////////////////////////
    public static JSONObject getDefaultCRMJsonConfig(Context cont, String crmType, JSONArray lAccessFields)
    {
        // Maps the crmType key to an index and then to a builder; sugarcrm, suitecrm and fibrecrm
        // all share the suite builder. An unknown key leaves type at -1, is logged and yields
        // null. A null crmType makes the string switch throw, and the catch turns that into null
        // too. lAccessFields is passed on unchanged, and each builder treats null as having no
        // fetched field list.
        try {
            int type = -1;

            switch (crmType) {
                case "sugarcrm":        type = 0; break;
                case "suitecrm":        type = 1; break;
                case "fibrecrm":        type = 2; break;
                case "hubspotcrm":      type = 3; break;
                case "pipedrivecrm":    type = 4; break;
                case "salesforcecrm":   type = 5; break;
                case "msdynamicscrm":   type = 6; break;
            }

            switch (type)
            {
                case 5: return getDefaultSalesforce(cont, lAccessFields);
                case 0:
                case 1:
                case 2: return getDefaultSuite(cont, lAccessFields);
                case 4: return getDefaultPipedrive(cont, lAccessFields);
                case 3: return getDefaultHubspot(cont, lAccessFields);
                case 6: return getDefaultDynamics(cont, lAccessFields);
                // Reached for any crmType outside the list above; the comparison is
                // case-sensitive, so "SugarCRM" counts as unknown as well.
                default: Log.e(TAG, "getDefaultCRMJsonConfig UNKN CRM TYPE " + crmType); break;
            }
            return null;
        } catch (Exception e) {
            Log.e(TAG, "getDefaultCRMJsonConfig E: " + e.getMessage());
        }
        return null;
    }

    public static JSONArray getListAccessFields(String crmType, JSONObject jsonArr, JSONArray customFieldsArray, int accountCampaignType)
    {
        // Uses the same crmType dispatch; jsonArr is the current grouped configuration, whose used
        // crm_field names are excluded. accountCampaignType reaches only the suite, salesforce and
        // dynamics filters, where it selects lead (0) or contact (1) entries; the hubspot and
        // pipedrive paths apply no module filter.
        try {
            int type = -1;
            switch (crmType) {
                case "sugarcrm":        type = 0; break;
                case "suitecrm":        type = 1; break;
                case "fibrecrm":        type = 2; break;
                case "hubspotcrm":      type = 3; break;
                case "pipedrivecrm":    type = 4; break;
                case "salesforcecrm":   type = 5; break;
                case "msdynamicscrm":   type = 6; break;
            }

            switch (type)
            {
                case 5: return getListAccessFieldsSalesforce(jsonArr, customFieldsArray, accountCampaignType);
                case 0:
                case 1:
                case 2: return getListAccessFieldsSuite(jsonArr, customFieldsArray, accountCampaignType);
                case 3: return getListAccessFieldsHubspot(jsonArr, customFieldsArray);
                case 4: return getListAccessFieldsPipedrive(jsonArr, customFieldsArray) ;
                case 6: return getListAccessFieldsDynamics(jsonArr, customFieldsArray,  accountCampaignType);
                default: Log.e(TAG, "getListAccessFields UNKN CRM TYPE " + crmType); break;
            }
            return null;
        } catch (Exception e) {
            Log.e(TAG, "getListAccessFields E: " + e.getMessage());
        }
        return null;
    }

    public static JSONArray getListAccessFieldsForOcr(String crmType, String currentFieldName, String crmFieldType, JSONArray customFieldsArray, int accountCampaignType)
    {
        // Dispatches to the per-CRM filter that lists candidate CRM fields for one OCR field,
        // given the CRM type of the field it is bound to now. Returns null for an unknown or null
        // crmType, or when the filter throws.
        try {
            int type = -1;
            switch (crmType) {
                case "sugarcrm":        type = 0; break;
                case "suitecrm":        type = 1; break;
                case "fibrecrm":        type = 2; break;
                case "hubspotcrm":      type = 3; break;
                case "pipedrivecrm":    type = 4; break;
                case "salesforcecrm":   type = 5; break;
                case "msdynamicscrm":   type = 6; break;
            }

            switch (type)
            {
                case 5: return getListAccessFieldsForOcrSalesforce(currentFieldName, crmFieldType, customFieldsArray, accountCampaignType);
                case 0:
                case 1:
                case 2: return getListAccessFieldsForOcrSuite(currentFieldName, crmFieldType, customFieldsArray, accountCampaignType);
                case 3: return getListAccessFieldsForOcrHubspot(currentFieldName, crmFieldType, customFieldsArray);
                case 4: return getListAccessFieldsForOcrPipedrive(currentFieldName, crmFieldType, customFieldsArray);
                case 6: return getListAccessFieldsForOcrDynamics(currentFieldName, crmFieldType, customFieldsArray, accountCampaignType);
                default: Log.e(TAG, "getListAccessFieldsForOcr UNKN CRM TYPE " + crmType); break;
            }
            return null;
        } catch (Exception e) {
            Log.e(TAG, "getListAccessFieldsForOcr E: " + e.getMessage());
        }
        return null;
    }

    /////////////////////////////////////////////////////////////////////////////////////////
    public static JSONArray createDefaultJSONConfig(Context context)
    {
        JSONArray jsonArr = null;
        // Builds one row per fieldsCRM entry, in that order, each marked localizeLabel, fixed,
        // visible and not ignored. Every default builder calls this first and then edits rows in
        // place by index, so the 21-row order must not change.
        try {
            JSONObject model;
            jsonArr = new JSONArray();

            Resources res = context.getResources();
            for (int i = 0; i < fieldsCRM.length; ++i) {
                model = new JSONObject();
                model.put(CustomFields.PR_FIELD, fieldsCRM[i]);

                model.put(CustomFields.PR_LOCALIZE_LABEL, true);
                if ( !localizeResource[i].contentEquals(fieldsCRM[i])) {
                    model.put(CustomFields.PR_LOCALIZE_RES_NAME, localizeResource[i]);
                }

                // getIdentifier returns 0 when no string resource has that name, and getString(0)
                // then throws Resources.NotFoundException. The catch logs it, and the whole method
                // returns null, not a partial array.
                int resId = res.getIdentifier(localizeResource[i], "string", context.getPackageName());
                String fName = res.getString(resId);
                model.put(CustomFields.PR_OCR_LABEL, fName);
                model.put(CustomFields.PR_FIX, true);
                model.put(CustomFields.PR_IGNORE, false);
                model.put(CustomFields.PR_VISIBLE, true);
                // put at index length() appends, so row i always describes fieldsCRM[i].
                jsonArr.put(jsonArr.length(), model);
            }
        } catch (Exception e) {
            Log.e(TAG, "createDefaultJSONConfig E: " + e.getMessage());
            return null;
        }
        return jsonArr;
    }

    /////////////////////////////////////////////////////////////////////////////////////////
    private static JSONObject getDefaultResulJsonFromDefArrays(JSONArray defArray, int defItem)
    {
        // Wraps a list of alternative field sets as {"default": index, "data": list}. The
        // salesforce, dynamics and suite builders pass [lead set, contact set]; hubspot and
        // pipedrive pass a single set. A null list becomes an empty one.
        try {
            JSONObject result = new JSONObject();
            if (defArray == null)
                defArray = new JSONArray();

            // An index at or past the end falls back to 0. For example, defItem 2 with two sets
            // gives default 0, and an empty list still reports default 0.
            if (defItem >= defArray.length()) {
                Log.e(TAG, "getDefaultResulJsonFromDefArrays invalid defItem " + defItem);
                defItem = 0;
            }

            result.put("default", defItem);
            result.put("data", defArray);

            return result;
        } catch (Exception e) {
            Log.e(TAG, "getDefaultResulJsonFromDefArrays E: " + e.getMessage());
            return null;
        }
   }

    /////////////////////////////////////////////////////////////////////////////////////////
    private static JSONObject defaultArrayToResultJson(Context context, JSONArray fieldsConfig)
    {
        // Needs at least seven rows (groups.length); null or fewer returns null at once. The
        // grouping loop reads fieldsConfig.getJSONObject(k) for every k below 21, so a shorter
        // array throws there, and the catch returns null.
        if (fieldsConfig == null || groups.length > fieldsConfig.length() ) {
            Log.e (TAG, "defaultArraysToResultJson start error "  + fieldsConfig);
            return null;
        }
        try {
            Resources res = context.getResources();
            JSONObject result = new JSONObject();

            // The result maps each group's display name to {group_name, data, order}. For example,
            // rows 11 to 15 land in one group with order 4, keyed by the addressGr string if that
            // resource exists, else by "address".
            for (int i = 0; i < groups.length; ++i)
            {
                JSONObject model = new JSONObject();
                String gName = groups[i];

                // A missing resource gives id 0, so gName keeps the raw key and nothing throws
                // here, unlike in createDefaultJSONConfig.
                int resId = res.getIdentifier(localizeGroupResource[i], "string", context.getPackageName());
                if (resId != 0)
                    gName = res.getString(resId);
                // group_name always holds the unlocalised key, while the map key may be the
                // localised name.
                model.put("group_name", groups[i]);

                JSONArray dList = new JSONArray();
                for (int k = 0; k < fieldToGroup.length; ++k)
                {
                    // Rows are added in fieldsCRM order within a group, so group 5 lists web (row
                    // 9) before skype and social (rows 16-19).
                    if (i == fieldToGroup[k])
                        dList.put(dList.length(), fieldsConfig.getJSONObject(k));
                }

                // extra fields beyond the default set go to the last group
                if ( fieldsConfig.length() > fieldToGroup.length && i == (groups.length-1))
                {
                    for (int k = fieldToGroup.length; k < fieldsConfig.length(); ++k)
                    {
                        dList.put(dList.length(), fieldsConfig.getJSONObject(k));
                    }
                }
                if (dList.length() == 0)
                    continue;
                model.put("data", dList);
                model.put("order", i);
                result.put(gName, model);
            }
            return result;
        } catch (Exception e) {
            Log.e (TAG, "defaultArraysToResultJson E: " + e.getMessage());
            return null;
        }
    }

    /////////////////////////////////////////////////////////////////////////////////////////
    private static String getUsedCrmFieldToStr( JSONObject currentSet)
    {
        // Collects every non-empty crm_field of a grouped set into one string delimited by '*',
        // starting with '*'. For example, rows firstname, lastname, firstname give
        // "*firstname*lastname*", with the duplicate skipped. Callers test membership with "*" +
        // name + "*", so "name" does not match inside "*firstname*". Matching is case-sensitive.
        // The result is never empty; null comes only from an exception, such as a null currentSet.
        try {
            String usedFields = "*";
            JSONObject model, fList;
            JSONArray dList;

            for (int i = 0; i < currentSet.length(); ++i) {
                // Each top-level value is expected to be a group object from
                // defaultArrayToResultJson; a value of any other kind, or a group without a
                // non-empty data array, is skipped.
                String gName = currentSet.names().getString(i);
                fList = currentSet.optJSONObject(gName);
                if (fList == null) continue;

                dList = fList.optJSONArray("data");

                if (dList == null || dList.length() == 0) continue;

                for (int k = 0; k < dList.length(); ++k) {
                    model = dList.optJSONObject(k);
                    if (model == null) continue;

                    String crmField = model.optString(CustomFields.PR_CRM_FIELD);
                    if (TextUtils.isEmpty(crmField) || usedFields.contains("*" + crmField + "*"))
                        continue;

                    usedFields += crmField + "*";
                }
            }
            return usedFields;
        } catch (Exception e) {
            Log.e(TAG, "getUsedFieldToStr; E: " + e.getMessage());
            return null;
        }
    }


    /////////////////////////////////////////////////////////////////////////////////////////
    private static JSONObject hubspotSetField(JSONObject model, JSONArray accessFields)
    {
        // Fills the label, type and fieldType of a row. With a null list it uses the field name as
        // the label, type string and fieldType text (textarea for message). Otherwise it copies
        // from the entry whose crm_field matches case-insensitively. Returns the same row object,
        // or null when nothing matches or the matched entry lacks crm_label, type, crm_type or
        // fieldType, because getString throws on a missing key.
        try {
            String fieldname = model.getString(CustomFields.PR_CRM_FIELD);
            if (accessFields == null) {
                String fieldType = "text";
                if ("message".equalsIgnoreCase(fieldname))
                    fieldType = "textarea";
                // The owner row gets a readable label in place of its property name.
                if ("hubspot_owner_id".equalsIgnoreCase(fieldname)) {
                    fieldname = "HubSpot Owner";
                    fieldType = "text";
                }

                model.put(CustomFields.PR_CRM_LABEL, fieldname);
                model.put(CustomFields.PR_TYPE, CustomFields.STRING);
                model.put(CustomFields.PR_FIELD_TYPE, fieldType);
                return model;
            }

            // The first match wins; its options are attached only when the array is non-empty.
            for (int i = 0; i < accessFields.length(); ++i) {
                JSONObject an =  accessFields.getJSONObject(i);

                if (fieldname.equalsIgnoreCase(an.getString(CustomFields.PR_CRM_FIELD)))
                {
                    model.put(CustomFields.PR_CRM_LABEL, an.getString(CustomFields.PR_CRM_LABEL));
                    model.put(CustomFields.PR_TYPE,      an.getString(CustomFields.PR_TYPE));
                    model.put(CustomFields.PR_CRM_TYPE,      an.getString(CustomFields.PR_CRM_TYPE));
                    model.put(CustomFields.PR_FIELD_TYPE,an.getString(CustomFields.PR_FIELD_TYPE));

                    JSONArray optArr = an.optJSONArray(CustomFields.PR_FIELD_OPTIONS);
                    if (optArr != null && optArr.length() > 0) {
                        model.put ( CustomFields.PR_FIELD_OPTIONS, optArr);
                    }
                    return model;
                }
            }
            Log.e(TAG, "hubspotSetField dont seek field " + fieldname);
            return null;
        } catch (Exception e) {
            Log.e (TAG, "hubspotSetField E: " + e.getMessage());
            return null;
        }
    }

    public static JSONObject getDefaultHubspot(Context context, JSONArray accessFields)
    {
        // Indexed like fieldsCRM: MiddleName reuses firstname; Department, skype, Facebook,
        // LinkedIn and Note all map to message; Twitter maps to twitterhandle. The rows whose
        // fixes value is false (MiddleName, Department, skype, Facebook, LinkedIn) get
        // fixed=false.
        String[] fields = {
                "firstname", "firstname", "lastname",
                "phone", "mobilephone", "fax", "message", "jobtitle", "company",
                "website", "email", "address", "city", "state", "zip", "country",
                "message", "twitterhandle", "message", "message", "message",
        };
        boolean[] fixes = {
                true, false, true,
                true, true, true, false, true, true,
                true, true, true, true, true, true, true,
                false, true, false, false, true
        };

        JSONArray jsonArr = null;
        // If createDefaultJSONConfig returns null, getJSONObject below throws and the catch
        // returns null.
        try {
            jsonArr = createDefaultJSONConfig(context);
            context.getResources();

            //////////////////////////////////////////////////////////////////////////////////
            JSONObject model;
            for (int i = 0; i < fieldsCRM.length; ++i) {
                model = jsonArr.getJSONObject(i);
                if (!fixes[i]) model.put(CustomFields.PR_FIX, false);

                model.put(CustomFields.PR_CRM_FIELD, fields[i]);
                // The return value is ignored because the row is edited in place; a row whose
                // field is absent from accessFields keeps its crm_field with no label or type.
                hubspotSetField(model, accessFields);
            }

            // A hidden owner row is appended after the 21 fixed rows; as index 21 it lands in the
            // last ("other") group during grouping. It is filled with the null-list defaults, so
            // its label is "HubSpot Owner" whatever accessFields holds.
            model = new JSONObject();
            model.put(CustomFields.PR_CRM_FIELD, "hubspot_owner_id");
            model.put(CustomFields.PR_FIX, true);
            model.put(CustomFields.PR_IGNORE, false);
            model.put(CustomFields.PR_VISIBLE, false);
            model.put(CustomFields.PR_CRM_TYPE, "owner");
            model.put("defaultValue", " ");
            model.put(CustomFields.PR_OCR_LABEL, "Owner");
            model.put(CustomFields.PR_ENABLE, false);

            model = hubspotSetField(model, null);

            jsonArr.put(jsonArr.length(), model);
            //////////////////////////////////////////////////////////////////////////////////

            JSONObject jsObj = defaultArrayToResultJson(context, jsonArr);

            // A null grouping result makes toString throw here, so the method returns null rather
            // than a wrapper around null.
            Log.d(TAG, "getDefaultHubspot res " + jsObj.toString(), 5);

            JSONArray arr = new JSONArray();
            arr.put(jsObj);

            // Hubspot has a single field set, wrapped as the only alternative with default 0.
            return getDefaultResulJsonFromDefArrays(arr, 0);
        } catch (Exception e) {
            Log.e(TAG, "getDefaultHubspot E: " + e.getMessage());
            return null;
        }
    }

    public static JSONArray getFieldsHubspot(Context context)
    {
        // Reads two stored credentials. When the security key is non-empty it is sent as the
        // bearer value; if isHubspotTokenValid reports false, refreshHubspotToken is called first
        // and the key is read again. Otherwise the password value is sent. The request lists
        // contact properties, and any status other than 200 gives null.
        String crmKey = Crm.getCrmPassword(context);
        String refreshToken = Crm.getCrmSecurityKey(context);

        try {
            if (!TextUtils.isEmpty(refreshToken))
            {
                if ( !Crm.isHubspotTokenValid(context) ) {
                    Crm.refreshHubspotToken(context);
                    crmKey = Crm.getCrmSecurityKey(context);
                }
                else
                    crmKey = refreshToken;
            }

            String url = "https://api.hubapi.com/properties/v1/contacts/properties";
            RestClient client = new RestClient(url);
            // The chosen key goes in a standard Authorization bearer header.
            client.addHeader("Content-Type", "application/json");
            client.addHeader("Authorization", "Bearer " + crmKey);

            JSONArray leadArray = new JSONArray();

            client.execute(RestClient.GET_METHOD);
            String response = client.getResponse();
            int responseCode = client.getResponseCode();
            Log.d(TAG, String.format("getFieldsHubspot; code - %d  responce - %s ", responseCode, response), 5);

            if (responseCode != 200)
                    return null;

            Log.d(TAG, "getFieldsHubspot; SUCC", 5);
            try {
                String[] crmFi = {"name", "label", "type", "type", "fieldType"};
                String[] crmJs = {CustomFields.PR_CRM_FIELD, CustomFields.PR_CRM_LABEL,
                        CustomFields.PR_CRM_TYPE, CustomFields.PR_TYPE, CustomFields.PR_FIELD_TYPE};

                JSONObject jObj, mod, optObj, obj;

                // The body is a JSON array of property objects; each property that is kept becomes
                // one normalised entry, in response order.
                JSONArray arr = new JSONArray(response);
                for (int i = 0; i < arr.length(); ++i) {
                    jObj = arr.getJSONObject(i);

                    // A property without readOnlyValue counts as read-only and is skipped, as are
                    // datetime properties and hs_persona.
                    if (jObj.optBoolean("readOnlyValue", true))
                        continue;

                    String type = jObj.optString("type", "");
                    if ("datetime".equalsIgnoreCase(type))
                        continue;

                    if ("hs_persona".equalsIgnoreCase(jObj.optString("name", "")))
                        continue;

                    mod = new JSONObject();
                    // Copies name, label, type (into both crm_type and type) and fieldType; a
                    // select fieldType is stored as radio.
                    for (int k = 0; k < crmFi.length; ++k) {
                        String s = jObj.optString(crmFi[k], "");

                        if (CustomFields.PR_FIELD_TYPE.equalsIgnoreCase(crmFi[k]) &&
                                "select".equalsIgnoreCase(s)) {
                            s = "radio";
                        }
                        mod.put(crmJs[k], s);
                    }

                    // Options become {name: label, value: value}; a text field that has options is
                    // shown as radio.
                    JSONArray opts = jObj.optJSONArray("options");
                    if (opts != null && opts.length() > 0)
                    {
                        JSONArray optArray = new JSONArray();
                        for (int t=0; t<opts.length(); ++t ) {
                            optObj = opts.getJSONObject(t);
                            obj = new JSONObject();
                            obj.put("name", optObj.optString("label", ""));
                            obj.put("value", optObj.optString("value", ""));
                            optArray.put(optArray.length(), obj);
                        }

                        if (optArray.length() > 0) {
                            mod.put(CustomFields.PR_FIELD_OPTIONS, optArray);
                            if ("text".equalsIgnoreCase(mod.optString(CustomFields.PR_FIELD_TYPE)))
                                mod.put(CustomFields.PR_FIELD_TYPE, "radio");
                        }
                    }
                    leadArray.put(leadArray.length(), mod);
                }
                Log.d(TAG, "getFieldsHubspot; res arr len:" + leadArray.length(), 5);
                return leadArray;
            } catch (Exception e) {
                Log.e(TAG, "getFieldsHubspot; E1: " + e.getMessage());
                return null;
            }
        } catch (Exception e) {
            Log.e(TAG, "getFieldsHubspot; E: " + e.getMessage() );
            return null;
        }
    }

    public static JSONArray getListAccessFieldsForOcrHubspot(String ocrFieldName, String crmFieldType, JSONArray customFieldsArray)
    {
        // An empty field name or a null list returns null; ocrFieldName is not used beyond this
        // check.
        if (TextUtils.isEmpty(ocrFieldName)) {
            Log.e(TAG, "getListAccessFieldsForOcrHubspot; fieldName - empty");
            return null;
        }
        if (customFieldsArray == null) {
            Log.e(TAG, "getListAccessFieldsForOcrHubspot; customFieldsArray - empty");
            return null;
        }
        try {
            // A deep copy made through toString, so the returned entries can be changed without
            // touching customFieldsArray.
            JSONArray cField = new JSONArray(customFieldsArray.toString());
            JSONArray arr = new JSONArray();

            JSONObject jsObj;
            for (int i = 0; i < cField.length(); ++i)
            {
                jsObj = cField.getJSONObject(i);
                String type = jsObj.optString(CustomFields.PR_TYPE, "");
                // Keeps string and enumeration entries; the owner enumeration (crm_field
                // hubspot_owner_id) is left out.
                boolean isOwner = ("enumeration".equalsIgnoreCase(type) && "hubspot_owner_id".equalsIgnoreCase(jsObj.optString(CustomFields.PR_CRM_FIELD, "")));
                if (!isOwner && (CustomFields.STRING.equalsIgnoreCase(type) || "enumeration".equalsIgnoreCase(type)))
                {
                    arr.put(arr.length(), jsObj);
                }
            }
            return arr;
        } catch (Exception e) {
            Log.e(TAG, "getListAccessFieldsForOcrHubspot; E: " + e.getMessage());
            return null;
        }
    }

    public static JSONArray getListAccessFieldsHubspot(JSONObject currentSet, JSONArray customFieldsArray)
    {
        // Returns the entries of customFieldsArray whose crm_field is not yet used in currentSet,
        // in list order. These are the caller's own objects, not copies. A null currentSet makes
        // usedFields null, and a null customFieldsArray throws; both give null.
        try {
            JSONObject mod;

            String usedFields = getUsedCrmFieldToStr(currentSet);
            if (TextUtils.isEmpty(usedFields))
            {
                Log.e(TAG, "getListAccessFieldsHubspot; empty usedfield str");
                return null;
            }
            JSONArray arr = new JSONArray();

            for (int i = 0; i < customFieldsArray.length(); ++i) {
                mod = customFieldsArray.getJSONObject(i);

                String fName = mod.optString(CustomFields.PR_CRM_FIELD);
                if (TextUtils.isEmpty(fName) || usedFields.contains("*" + fName + "*")) {
                    continue;
                }
                // the field must have a label
                mod.getString(CustomFields.PR_CRM_LABEL);

                // A single entry without crm_label makes the getString call above throw, so the
                // whole result becomes null rather than that entry being skipped.
                mod.put(CustomFields.PR_CRM_FIELD, fName);
                arr.put(arr.length(), mod);
            }
            return arr;
        } catch (Exception e) {
            Log.e(TAG, "getListAccessFieldsHubspot; E: " + e.getMessage());
            return null;
        }
    }

    public static JSONArray getListAccessFieldsPipedrive(JSONObject currentSet, JSONArray customFieldsArray)
    {
        // Works like the hubspot variant, but each unused field is rebuilt as a new object through
        // pipedriveConvertJsonToUniversal, which also writes type and fieldType back into the
        // source entry.
        try {
            JSONObject mod;

            String usedFields = getUsedCrmFieldToStr(currentSet);
            if (TextUtils.isEmpty(usedFields))
            {
                Log.e(TAG, "getListAccessFieldsPipedrive; empty usedfield str");
                return null;
            }

            JSONArray arr = new JSONArray();
            JSONObject src;
            for (int i = 0; i < customFieldsArray.length(); ++i) {
                src = customFieldsArray.getJSONObject(i);

                String fName = src.optString(CustomFields.PR_CRM_FIELD);
                if (TextUtils.isEmpty(fName) || usedFields.contains("*" + fName + "*")) {
                    continue;
                }
                mod = new JSONObject();
                mod.put(CustomFields.PR_CRM_FIELD, fName);
                pipedriveConvertJsonToUniversal(src, mod);
                arr.put(arr.length(), mod);
            }
            return arr;
        } catch (Exception e) {
            Log.e(TAG, "getListAccessFieldsPipedrive; E: " + e.getMessage());
            return null;
        }
    }

    public static JSONObject getDefaultPipedrive(Context context, JSONArray customFieldsArray)
    {
        boolean notFoundCF = (customFieldsArray == null);
        String noteStr = "BCR Note"; String address_fName = noteStr; String address_fType = "text";

        JSONObject source = null, mod = null;
        JSONArray jsonArr = null;

        JSONObject noteItem = null;
        JSONObject adrItem = null;

        try {
            if (!notFoundCF) {
                // first field labelled as the note
                for (int i = 0; i < customFieldsArray.length(); ++i) {
                    source = customFieldsArray.getJSONObject(i);
                    if (noteStr.equalsIgnoreCase(source.optString("crm_label"))) {
                        noteItem = source;
                        break;
                    }
                }
                // Without a field of that label, a synthetic text-type note is used; it has no
                // crm_field, so the rows bound to it keep "BCR Note" as crm_field.
                if (noteItem == null) {
                    noteItem = new JSONObject();

                    noteItem.put("crm_label", noteStr);
                    noteItem.put("crm_type", "text");
                }

                // first address field; address parts are stored in it
                for (int i = 0; i < customFieldsArray.length(); ++i) {
                    source = customFieldsArray.getJSONObject(i);
                    if ("address".equalsIgnoreCase(source.optString("crm_type"))) {
                        adrItem = source;
                        address_fType = "address";
                        String fName = source.optString("crm_field");
                        if (!TextUtils.isEmpty(fName))
                            address_fName = fName;
                        break;
                    }
                }
                // Without an address field, address rows fall back to the note item. address_fName
                // stays "BCR Note" and address_fType stays "text", so those rows take the note
                // branch below.
                if (adrItem == null)
                    adrItem = noteItem;
            } else {
                noteItem = new JSONObject();

                noteItem.put("crm_label", noteStr);
                noteItem.put("crm_type", "text");
            }

            // Indexed like fieldsCRM, giving the pipedrive key each row binds to. fF marks only
            // the email row (10) as fixed; fT gives the type used for lookups and synthetic
            // entries; flLabels gives the synthetic labels.
            String[] fValue = {"name", "name", "name", "phone", "phone", "phone",
                    noteStr, noteStr, "org_id", noteStr, "email", address_fName, address_fName,
                    address_fName, address_fName, address_fName,
                    noteStr, noteStr, noteStr, noteStr, noteStr
            };
            boolean[] fF = {false, false, false, false, false, false, false, false,
                    false, false, true, false, false, false, false, false, false, false, false, false, false
            };
            String[] fT = {"varchar", "varchar", "varchar", "phone", "phone", "phone",
                    "", "", "org", "", "varchar", address_fType, address_fType,
                    address_fType, address_fType, address_fType, "phone", "", "", "", ""
            };
            String[] flLabels = {"name", "name", "name", "phone", "phone", "phone",
                    noteStr, noteStr, "company", noteStr, "email", address_fName, address_fName,
                    address_fName, address_fName, address_fName, noteStr, noteStr,
                    noteStr, noteStr, noteStr
            };

            jsonArr = createDefaultJSONConfig(context);
            context.getResources();

            String setField = "";
            for (int i = 0; i < fieldsCRM.length; ++i) {
                mod = jsonArr.getJSONObject(i);
                if (!fF[i]) mod.put(CustomFields.PR_FIX, false);

                mod.put(CustomFields.PR_CRM_FIELD, fValue[i]);

                // Phone rows record which kind of phone they are: Work gives "work", Mobile gives
                // "mobile", and Fax gives "other".
                if ("phone".equalsIgnoreCase(fValue[i])) {
                    if ("fax".equalsIgnoreCase(mod.getString(CustomFields.PR_FIELD)))
                        mod.put(CustomFields.PR_FIELD_ADDITION_PROP, "other");
                    else
                        mod.put(CustomFields.PR_FIELD_ADDITION_PROP, mod.getString(CustomFields.PR_FIELD).toLowerCase());
                }

                // Branch order matters: note rows use noteItem, address rows use adrItem, and a
                // row whose key equals the last match reuses that source. So rows 1-2 (name) reuse
                // the lookup of row 0, and rows 4-5 (phone) reuse that of row 3.
                if (noteStr.equalsIgnoreCase(fValue[i])) {
                    source = noteItem;
                    pipedriveConvertJsonToUniversal(source, mod);
                } else if ("address".equalsIgnoreCase(fT[i])) {
                    source = adrItem;
                    pipedriveConvertJsonToUniversal(source, mod);
                } else if (fValue[i].equalsIgnoreCase(setField)) {
                    pipedriveConvertJsonToUniversal(source, mod);
                } else {
                    setField = "";
                    if (notFoundCF) {
                        source = new JSONObject();
                        source.put("crm_label", flLabels[i]);
                        String fT1 = fT[i];
                        if (TextUtils.isEmpty(fT1))
                            fT1 = "text";
                        source.put("crm_type", fT1);
                        pipedriveConvertJsonToUniversal(source, mod);
                    } else {
                        for (int k = 0; k < customFieldsArray.length(); ++k) {
                            source = customFieldsArray.getJSONObject(k);

                            // The first entry with that key is used. If none matches, the row is
                            // logged and keeps only its crm_field, with no label, type or options.
                            if (fValue[i].equalsIgnoreCase(source.optString("crm_field"))) {
                                setField = fValue[i];
                                break;
                            }
                            source = null;
                        }
                        if (TextUtils.isEmpty(setField)) {
                            Log.e(TAG, "getDefaultPipedrive dont find field: " + fieldsCRM[i]);
                        } else
                            pipedriveConvertJsonToUniversal(source, mod);
                    }
                }
            }
            Log.d(TAG, "getDefaultPipedrive arr " + jsonArr.toString(), 5);

            JSONObject noteJS = defaultArrayToResultJson(context, jsonArr);

            JSONArray arr = new JSONArray();
            arr.put(noteJS);

            return getDefaultResulJsonFromDefArrays(arr, 0);
        } catch (Exception e) {
            Log.e(TAG, "getDefaultPipedrive E: " + e.getMessage());
            return null;
        }
    }

    private static void pipedriveConvertJsonToUniversal( JSONObject source, JSONObject mod)
    {
        // Copies one field description onto a configuration row. Raw crm_type maps as follows:
        // enum gives enumeration/radio, set gives enumeration/checkbox, text gives
        // string/textarea, and anything else string/text. The pair is first written into source;
        // then crm_type, crm_label, type and fieldType are copied only when non-empty, so a value
        // already in mod is not cleared.
        try {
            String value =  mod.optString(CustomFields.PR_CRM_FIELD);
            if ("BCR Note".equalsIgnoreCase(value)) {
                value = source.optString(CustomFields.PR_CRM_FIELD);
                if (!TextUtils.isEmpty(value) && !"BCR Note".equalsIgnoreCase((value)))
                    mod.put(CustomFields.PR_CRM_FIELD, value);
            }

            value =  source.optString(CustomFields.PR_CRM_TYPE);
            String type = CustomFields.STRING;
            String fType = "text";

            if ("enum".equalsIgnoreCase(value))
            {
                type = CustomFields.ENUMERATION;
                fType = "radio";
            }
            else if ("set".equalsIgnoreCase(value))
            {
                type = CustomFields.ENUMERATION;
                fType = "checkbox";
            }
            else if ("text".equalsIgnoreCase(value)) {
                fType = "textarea";
            }

            source.put(CustomFields.PR_TYPE, type);
            source.put(CustomFields.PR_FIELD_TYPE, fType);

            String[] fValue = {CustomFields.PR_CRM_TYPE, CustomFields.PR_CRM_LABEL,
                    CustomFields.PR_TYPE, CustomFields.PR_FIELD_TYPE};
            for (int i = 0; i < fValue.length; ++i) {
                String sValue = source.optString(fValue[i]);
                if (TextUtils.isEmpty(sValue))
                    continue;
                mod.put(fValue[i], sValue);
            }

            // Options are rebuilt as {name: label, value: id as a string}; an option without an id
            // gets the value "0".
            JSONArray arr = source.optJSONArray(CustomFields.PR_FIELD_OPTIONS);

            if (arr != null) {
                JSONArray optArr = new JSONArray();

                for (int i = 0; i < arr.length(); ++i) {
                    JSONObject op = arr.optJSONObject(i);
                    if (op == null)
                        continue;

                    long id =   op.optLong("id");
                    String label = op.optString("label", "");

                    JSONObject opt = new JSONObject();
                    opt.put("name", label);
                    opt.put("value", id + "");
                    optArr.put(optArr.length(), opt);
                }

                mod.put(CustomFields.PR_FIELD_OPTIONS, optArr);
            }
            // mandatory defaults to false when the source lacks it.
            mod.put(CustomFields.PR_MANDATORY, source.optBoolean("mandatory", false));
        } catch (Exception e) {
            Log.e(TAG, "pipedriveConvertJsonToUniversal E: " + e.getMessage());
        }
    }

    public static JSONArray getListAccessFieldsForOcrPipedrive(String ocrFieldName, String crmType, JSONArray customFieldsArray)
    {
        // Lists fields that could hold an OCR field bound now to crmType. For a text-like type
        // (varchar, text or phone, with null treated as text) it returns only text-like fields.
        // For any other type it returns fields of that exact type followed by the text-like ones;
        // for example, crmType "enum" with fields [A varchar, B enum, C set] gives [B, A].
        if (CrmData.isDebugMode())
            Log.d(TAG, String.format("getListAccessFieldsForOcrPipedrive ocrFld: %s, crmType: %s, custArr: %s ", ocrFieldName, crmType,  String.valueOf(customFieldsArray)));

        if (TextUtils.isEmpty(ocrFieldName)) {
            Log.e(TAG, "getListAccessFieldsForOcrPipedrive; fieldName - empty");
            return null;
        }
        if (customFieldsArray == null) {
            Log.e(TAG, "getListAccessFieldsForOcrPipedrive; customFieldsArray - empty");
            return null;
        }
        try {
            if (crmType == null)
                crmType = "text";

            // A deep copy, so the conversions below write into the copy and not into the caller's
            // entries.
            JSONArray cField = new JSONArray(customFieldsArray.toString());
            JSONArray typeArr = null, arr = new JSONArray();
            boolean textMode = false;
            if ( CustomFields.VARCHAR.equalsIgnoreCase(crmType) || "text".equalsIgnoreCase(crmType) || "phone".equalsIgnoreCase(crmType))
                textMode = true;
            else
                typeArr = new JSONArray();

            JSONObject jsObj, model;
            for (int i = 0; i < cField.length(); ++i)
            {
                jsObj = cField.getJSONObject(i);

                model = new JSONObject();
                String fName = jsObj.optString(CustomFields.PR_CRM_FIELD);
                model.put(CustomFields.PR_CRM_FIELD, fName);

                String crmT = jsObj.optString(CustomFields.PR_CRM_TYPE, "");

                if ( CustomFields.VARCHAR.equalsIgnoreCase(crmT) || "text".equalsIgnoreCase(crmT) || "phone".equalsIgnoreCase(crmT))
                {
                    pipedriveConvertJsonToUniversal(jsObj, model);
                    arr.put(arr.length(), model); continue;
                }

                if ( textMode )
                    continue;

                if (crmType.equalsIgnoreCase(crmT)) {
                    pipedriveConvertJsonToUniversal(jsObj, model);
                    typeArr.put(typeArr.length(), model);
                }
            }

            if (textMode) {
                return arr;
            }

            // fields of the requested type first, then the text fields
            if (arr.length() > 0) {
                for (int i = 0; i<arr.length(); ++i )
                    typeArr.put(typeArr.length(), arr.getJSONObject(i));
            }

            return typeArr;
        } catch (Exception e) {
            Log.e(TAG, "getListAccessFieldsForOcrPipedrive; E: " + e.getMessage());
            return null;
        }
    }


    /////////////////////////////////////////////////////////////////////////////////////////
    public static JSONArray getFieldsPipedrive(Context context)
    {
        // Requests the person field list; response[0] is compared as the status text and
        // response[1] is parsed as the JSON body. Success also needs "success": true in the body.
        // Fields without bulk editing, without an id, or of a skipped type (dates, times, users,
        // people, money, pictures, visibility, varchar_auto) are left out.
        try {
            String response[] =  Crm.requestToPipedriveCrm(context, RestClient.GET_METHOD, "personFields", "", null, true);
            if (response == null)
                return null;
            if ("200".equalsIgnoreCase(response[0]))
            {
                Log.d(TAG, "getFieldsPipedrive; SUCC", 5);

                String[] crmFi = {"name", "key", "field_type"};
                String[] crmJs = {CustomFields.PR_CRM_LABEL, CustomFields.PR_CRM_FIELD, CustomFields.PR_CRM_TYPE};

                JSONObject resObj = new JSONObject(response[1]);
                if (!resObj.optBoolean("success", false))
                    return null;
                JSONArray rsArr = resObj.getJSONArray("data");
                JSONArray arr = new JSONArray();

                JSONObject obj, mod;
                JSONObject jObj;
                for (int i = 0; i < rsArr.length(); ++i)
                {
                    obj = rsArr.getJSONObject(i);

                    if (!obj.optBoolean("bulk_edit_allowed", true))
                        continue;
                    long id = obj.optLong("id", -1);
                    if (id == -1)
                        continue;

                    String type = obj.optString("field_type", "");
                    if ("visible_to".equalsIgnoreCase(type) || "date".equalsIgnoreCase(type) || "user".equalsIgnoreCase(type)
                            || "daterange".equalsIgnoreCase(type) || "timerange".equalsIgnoreCase(type) || "time".equalsIgnoreCase(type) || "people".equalsIgnoreCase(type)
                            || "monetary".equalsIgnoreCase(type) || "varchar_auto".equalsIgnoreCase(type) || "picture".equalsIgnoreCase(type))
                        continue;

                    mod = new JSONObject();
                    for (int k = 0; k < crmFi.length; ++k) {
                        String s = obj.optString(crmFi[k], "");
                        mod.put(crmJs[k], s);
                    }

                    JSONArray optArr = obj.optJSONArray("options");
                    if (optArr != null)
                        mod.put(CustomFields.PR_FIELD_OPTIONS, optArr);

                    // Each kept field becomes a row with key, type and label;
                    // pipedriveConvertJsonToUniversal then reads the raw entry and adds its
                    // options, converted from {id, label} pairs, and its mandatory flag.
                    jObj = new JSONObject();

                    jObj.put(CustomFields.PR_CRM_FIELD, mod.getString(CustomFields.PR_CRM_FIELD));
                    jObj.put(CustomFields.PR_CRM_TYPE, mod.getString(CustomFields.PR_CRM_TYPE));
                    jObj.put(CustomFields.PR_CRM_LABEL, mod.getString(CustomFields.PR_CRM_LABEL));

                    pipedriveConvertJsonToUniversal(obj, jObj);
                    arr.put(arr.length(), jObj);
                }
                Log.d(TAG, "getFieldsPipedrive; res arr len:" + arr.length(), 5);
                return arr;
            }
            // On a non-200 status, the body's error text and the numeric status go through
            // Utils.getSmartDescriptionError into a login ErrorLog entry; a non-numeric status
            // makes parseInt throw. The method returns null either way.
            String error = new JSONObject(response[1]).optString("error");
            if ( !TextUtils.isEmpty(error))
            {
                String[] values = Utils.getSmartDescriptionError( context, "pipedrivecrm", Integer.parseInt(response[0]), "", error);

                ErrorLog.set( Integer.parseInt(response[0]), values[0], values[1], values[2].equalsIgnoreCase("true"), ErrorLog.TypeTask.LOGIN);
            }
        } catch (Exception e) {
            Log.e(TAG, "getFieldsPipedrive; E56: " + e.getMessage());
            return null;
        }
        return null;
    }

    /////////////////////////////////////////////////////////////////////////////////////////
    public static JSONArray getFieldsSalesforce(Context context)
    {
        // Gets an access key by one of two routes, chosen by Utils.isSalesForceNewAuthorize. An
        // exception or an empty key ends with null before any describe request.
        String key = "";
        try {
            if (Utils.isSalesForceNewAuthorize(context))
                key = Crm.getCrmKey(context);
            else
                key = Crm.salesForceCrmGetToken(context, Crm.getCrmUserName(context),
                        Crm.getCrmPassword(context), Crm.getCrmSecurityKey(context));
        } catch (Exception e) {
            Log.e(TAG, "getFieldsSalesforce; E0: " + e.getMessage());
        }
        if (TextUtils.isEmpty(key))
            return null;

        String url = Crm.getCrmUrl(context);
        String[] modules = {"lead", "contact"};

        JSONArray[] jsonM = new JSONArray[2];

        // Describes the lead and contact objects in turn; under the new-authorisation route the
        // key is read again before each request. A null response or a non-200 status leaves that
        // module null.
        for (int m = 0; m < modules.length; ++m) {
            try {
                if (Utils.isSalesForceNewAuthorize(context))
                    key = Crm.getCrmKey(context);

                // Builds a path of the form .../sobjects/lead/describe, which
                // Crm.getSalesForceCrmApiSaveUrl combines with the stored URL.
                String salesforceReq = String.format("%ssobjects/%s/describe", "services/data/v20.0/", modules[m]);

                String postUrl = Crm.getSalesForceCrmApiSaveUrl(url, salesforceReq);
                Log.d(TAG, "getFieldsSalesforce; url = " + postUrl + "; ", 5);

                String body = "";
                ErrorLog.Clear();
                String[] response = Crm.salesforceRequest(context, key, postUrl, RestClient.GET_METHOD, body, true);
                if (response == null) {
                    jsonM[m] = null;
                    continue;
                }
                Log.d(TAG, "getFieldsSalesforce; result = " + response[0], 5);

                if ("200".equalsIgnoreCase(response[0])) {
                    JSONArray jsArr = new JSONObject(response[1]).optJSONArray("fields");
                    // A body without a fields array also gives a null module, handled like a
                    // failed request.
                    jsonM[m] = (jsArr != null) ? salesforceGetModuleArray(jsArr) : null;
                    continue;
                }
                Log.e(TAG, "getFieldsSalesforce; req error = " + response[1], 5);
                jsonM[m] = null;
            } catch (Exception e) {
                Log.e(TAG, "getFieldsSalesforce; req E: " + e.getMessage());
                jsonM[m] = null;
            }
        }
        // compareModuleArray tags every lead entry 0 ("lead" contains "ead") and every contact
        // entry 1; joinModuleArray then appends all contact entries to the lead array. For
        // example, lead [FirstName, Company] and contact [FirstName, AccountId] give [FirstName/0,
        // Company/0, FirstName/1, AccountId/1]. When one module is null, joinModuleArray alone
        // tags the other.
        compareModuleArray(jsonM[0], jsonM[1], modules[0]);
        compareModuleArray(jsonM[1], jsonM[0], modules[1]);
        return joinModuleArray(jsonM[0], jsonM[1]);
    }

    /////////////////////////////////////////////////////////////////////////////////////////
    public static JSONArray getFieldsDynamics(Context context)
    {
        // For each of Lead and Contact, three GET requests are chained: find the entity by
        // SchemaName and take its MetadataId, read its attributes, then read its picklist
        // attributes with their option sets. A null response, a status other than 200, an empty
        // value list or a missing MetadataId drops that module (null), and the loop moves on to
        // the next.
        try {
            String[] modules = {"Lead", "Contact"};

            JSONArray[] jsonM = new JSONArray[2];

            for (int i = 0; i < modules.length; ++i) {
                try {
                    // The $filter expression, for example SchemaName eq 'Lead', is URL-encoded so
                    // its quotes and spaces are valid in the query string.
                    String subUrl = "/api/data/v8.1/EntityDefinitions?$expand=Attributes&$filter=" + URLEncoder.encode(String.format("SchemaName eq '%s'", modules[i]), "UTF-8");
                    Log.d(TAG, "getFieldsDynamics  subUrl - " + subUrl, 5);

                    String url = String.format("%s%s",  Utils.trimEndingW(Crm.getCrmUrl(context)), subUrl);
                    String resp[] = Crm.msDynamicsRequest(context, url, RestClient.GET_METHOD, "", "", true);
                    if (resp == null) {
                        jsonM[i] = null;
                        continue;
                    }
                    Log.d(TAG, String.format("getFieldsDynamics get metadata: %s code - %s;  response - %s ", modules[i], resp[0], Utils.subStr(resp[1], 250, true)));

                    if (Utils.strToInt(resp[0], 0) != 200) {
                        Log.e(TAG, String.format("getFieldsDynamics code <> 200 "));

                        jsonM[i] = null;
                        continue;
                    }

                    JSONObject jObj = new JSONObject(resp[1]);
                    // getJSONArray throws when value is missing, and the inner catch turns that
                    // into a null module.
                    JSONArray arr = jObj.getJSONArray("value");
                    if (arr.length() <= 0) {
                        jsonM[i] = null;
                        continue;
                    }

                    // Only the first matching entity is used.
                    jObj = arr.getJSONObject(0);
                    String moduleId = jObj.optString("MetadataId", "");
                    if (TextUtils.isEmpty(moduleId)) {
                        jsonM[i] = null;
                        continue;
                    }

                    String params = "?$select=LogicalName,SchemaName&$expand=Attributes";
                    // The second request uses the entity's MetadataId and selects only the names
                    // plus the expanded attribute list.
                    String url2 = String.format("EntityDefinitions(%s)" + params, moduleId);
                    url2 = "/api/data/v8.1/" + url2;

                    resp = Crm.msDynamicsRequest(context, String.format("%s%s", Utils.trimEndingW(Crm.getCrmUrl(context)), url2), RestClient.GET_METHOD, "", "", true);
                    if (resp == null) {
                        jsonM[i] = null;
                        continue;
                    }
                    Log.d(TAG, String.format("getFieldsDynamics get field: code - %s;  response - %s ", resp[0], Utils.subStr(resp[1], 250, true)));

                    if (Utils.strToInt(resp[0], 0) != 200) {
                        Log.e(TAG, String.format("getFieldsDynamics !! code <> 200 "));
                        jsonM[i] = null;
                        continue;
                    }

                    JSONObject oSet = new JSONObject(resp[1]);

                    params = "?$select=LogicalName&$expand=OptionSet,GlobalOptionSet";
                    // The third request narrows the attributes to picklist metadata with local and
                    // global option sets expanded; only its value array is read later.
                    url2 = String.format("EntityDefinitions(%s)/Attributes/Microsoft.Dynamics.CRM.PicklistAttributeMetadata" + params, moduleId);
                    url2 = "/api/data/v8.1/" + url2;

                    resp = Crm.msDynamicsRequest(context, String.format("%s%s", Utils.trimEndingW(Crm.getCrmUrl(context)), url2), RestClient.GET_METHOD, "", "", true);
                    if (resp == null) {
                        jsonM[i] = null;
                        continue;
                    }
                    Log.d(TAG, String.format("getFieldsDynamics get options: code - %s;  response - %s ", resp[0], Utils.subStr(resp[1], 250, true)));

                    if (Utils.strToInt(resp[0], 0) != 200) {
                        Log.e(TAG, String.format("getFieldsDynamics  code <> 200 "));
                        jsonM[i] = null;
                        continue;
                    }
                    // Attributes and picklist options are merged into one normalised list for the
                    // module.
                    jsonM[i] = dynamicsGetModuleArray(oSet, new JSONObject(resp[1]));
                } catch (Exception e) {
                    Log.e(TAG, "msDynamicsGetAccountId; E0: " + e.getMessage());
                    jsonM[i] = null;
                }
            }
            // Lead entries are tagged 0 and Contact entries 1, then both lists are joined as in
            // getFieldsSalesforce.
            compareModuleArray(jsonM[0], jsonM[1], modules[0]);
            compareModuleArray(jsonM[1], jsonM[0], modules[1]);
            return joinModuleArray(jsonM[0], jsonM[1]);
        } catch (Exception e) {
            Log.e(TAG, "msDynamicsGetAccountId; E: " + e.getMessage());
        }
        return null;
    }

    /////////////////////////////////////////////////////////////////////////////////////////
    public static JSONArray getFieldsSuite(Context context)
    {
        // Logs in once to get a session id; an exception or an empty id returns null. The same
        // session serves both module requests.
        String sessionId = "";
        try {
            sessionId = Crm.suiteLoginCrm(context, Crm.getCrmUserName(context),
                    Crm.getCrmPassword(context), Crm.getCrmUrl(context),
                    true);
        } catch (Exception e) {
            Log.e(TAG, "getFieldsSuite; E: " + e.getMessage());
            return null;
        }
        if (TextUtils.isEmpty(sessionId)) {
            Log.d(TAG,  "getFieldsSuite; sessionid NULL", 5);
            return null;
        }
        Log.d(TAG, "getFieldsSuite; sessionid received", 5);
        String url = Crm.getSuiteCrmApiUrl(Crm.getCrmUrl(context));

        String[] modules = {"Leads", "Contacts"};
        JSONArray[] jsonM = new JSONArray[2];
        JSONArray fields;
        for (int i=0; i<modules.length; ++i) {
            try {
                fields = new JSONArray();
                // get_module_fields is called with an empty fields list; the JSON request travels
                // URL-encoded as rest_data in a form-style body.
                JSONObject requestWebb = new JSONObject();
                requestWebb.put("session", sessionId);
                requestWebb.put("module", modules[i]);
                requestWebb.put("fields", fields);
                String params = requestWebb.toString();
                Log.d(TAG, "sendToSuiteCrm; module = " + modules[i], 5);
                String body = "method=get_module_fields&input_type=json&response_type=json&rest_data=" +
                        URLEncoder.encode(params, "UTF-8");

                String response[] =  Crm.suiteRequest(context, RestClient.POST_JSON_METHOD, url, "", body);
                JSONObject resp = null;
                // A failed or non-200 response leaves resp null, which suiteGetModuleArray turns
                // into a null module; an exception leaves jsonM[i] at its initial null.
                if (response != null && "200".equalsIgnoreCase(response[0])) {
                    resp = new JSONObject(response[1]).optJSONObject("module_fields");
                }
                fields = suiteGetModuleArray(resp);
                jsonM[i] = (fields == null) ? null : new JSONArray(fields.toString());
            }
            catch (Exception e) {
                Log.e(TAG, "getFieldsSuite; E: " + e.getMessage());
            }
        }
        // Leads is tagged 0 (it contains "ead") and Contacts 1 before the lists are joined.
        compareModuleArray(jsonM[0], jsonM[1], modules[0]);
        compareModuleArray(jsonM[1], jsonM[0], modules[1]);
        return joinModuleArray(jsonM[0], jsonM[1]);
    }

    private static JSONArray dynamicsGetModuleArray(JSONObject fields, JSONObject options)
    {
        // Turns the attribute list of one entity into normalised entries; only String, Memo,
        // Boolean and Picklist attributes are kept. Boolean gets fixed No/Yes options; Picklist
        // options come from the matching global option set. A null fields object gives null. Any
        // exception, such as an attribute without DisplayName, makes the whole module null.
        if (fields == null)
            return null;

        try {
            JSONArray picklists = options.optJSONArray("value");
            JSONArray arr = new JSONArray();
            JSONArray attributes = fields.getJSONArray("Attributes");

            for (int i=0; i<attributes.length(); ++i) {
                JSONObject attr = attributes.optJSONObject(i);
                if (attr ==  null)
                    continue;

                // проверяем ключи и значения полей объекта, чтобы убедиться что поле редактируемое
                if (!"null".equalsIgnoreCase( attr.optString("AttributeOf")))
                    continue;
                // Together with the check above: optString gives "null" for a JSON null value but
                // "" for a missing key, so only attributes whose AttributeOf is explicitly null
                // pass. An attribute without IsValidForUpdate also passes.
                if (!attr.optBoolean("IsValidForUpdate", true) )
                    continue;

                String type = attr.optString("AttributeType");
                String schemaName = attr.optString("SchemaName", "");

                JSONObject model = new JSONObject();
                JSONArray opt ;

                switch (type) {
                    case "String":
                    case "Memo":

                        break;
                    case "Boolean":
                        opt = new JSONArray();

                        JSONObject optItem = new JSONObject();
                        optItem.put("name", "No");
                        optItem.put("value", "No");
                        opt.put(opt.length(), optItem);

                        optItem = new JSONObject();
                        optItem.put("name", "Yes");
                        optItem.put("value", "Yes");
                        opt.put(opt.length(), optItem);

                        model.put(CustomFields.PR_FIELD_OPTIONS, opt);
                        break;
                    case "Picklist":
                        // Without picklist data, every Picklist attribute is skipped.
                        if (picklists == null)
                            continue;
                        opt = new JSONArray();

                        boolean fieldFound = false;
                        for (int s=0; s< picklists.length(); ++s)
                        {
                            JSONObject ob = picklists.optJSONObject(s);

                            if ( !schemaName.equalsIgnoreCase(ob.optString("LogicalName")))
                                continue;
                            // only the first matching attribute is used
                            ob = ob.optJSONObject("GlobalOptionSet");
                            if (ob == null)
                                break;

                            // The global option set must hold at least two options. Each kept
                            // option needs Value >= 0 and a non-empty localised label; for
                            // example, values 1, 2 and -1 yield entries with values "1" and "2".
                            JSONArray opt2 = ob.optJSONArray("Options");
                            if (opt2 == null) {
                                Log.e(TAG, String.format("dynamicsGetModuleArray opt arr null!! field %s", schemaName));
                                break;
                            }
                            if (opt2.length() >=2) {
                                for (int k = 0; k < opt2.length(); ++k) {
                                    ob = opt2.optJSONObject(k);
                                    if (ob ==  null)
                                        continue;

                                    int val = ob.optInt("Value", -1);
                                    if (val < 0)
                                        continue;

                                    ob = ob.optJSONObject("Label");
                                    if (ob ==  null)
                                        continue;

                                    String fValue = dynamicsGetLocalLabel(ob, "Label");
                                    if (TextUtils.isEmpty(fValue))
                                        continue;

                                    JSONObject opt3 = new JSONObject();
                                    opt3.put("name", fValue);
                                    opt3.put("value", val + "");

                                    opt.put(opt.length(), opt3);
                                }

                                // Fewer than two options, or none surviving the checks, leaves
                                // fieldFound false, so the field is skipped.
                                fieldFound = (opt.length() != 0);
                            }
                            break;
                        }

                        if (!fieldFound) {
                            Log.e(TAG, String.format("dynamicsGetModuleArray opt dont found field %s", schemaName));
                            continue;
                        }
                        model.put(CustomFields.PR_FIELD_OPTIONS, opt);
                        break;
                    default: continue;
                }

                model.put(CustomFields.PR_CRM_FIELD, schemaName);
                model.put(CustomFields.PR_CRM_TYPE, type);

                // максимальная длина поля, 0 если не задана
                model.put("length", attr.optInt("MaxLength", 0));

                // The label comes from DisplayName and falls back to the schema name when no
                // localised label is found.
                String label = dynamicsGetLocalLabel( attr.getJSONObject("DisplayName"), "Label");
                model.put(CustomFields.PR_CRM_LABEL, (TextUtils.isEmpty(label)) ? schemaName : label);

                // The conversion writes type and fieldType into model and copies them, with
                // crm_type, crm_label, length and options, onto the clone obj, which is the entry
                // stored.
                JSONObject obj = new JSONObject(model.toString());
                dynamicsConvertJsonToUniversal(model, obj);
                arr.put(arr.length(), obj);
            }
            Log.d(TAG, String.format("dynamicsGetModuleArray module res %s", arr.toString()));
            return arr;
        } catch (Exception e) {
            Log.e(TAG, "dynamicsGetModuleArray; E1: " + e.getMessage());
            return null;
        }
    }

    private static String dynamicsGetLocalLabel(JSONObject jObj, String fName)
    {
        // Reads fName from UserLocalizedLabel first. If that is missing or empty, it reads from
        // LocalizedLabels as an object, or else from the first element of LocalizedLabels as an
        // array. Returns "" when none yields a value; a missing or empty array is absorbed by the
        // catch.
        String value = "";
        JSONObject localObj = jObj.optJSONObject("UserLocalizedLabel");
        if (localObj != null) {
            value = localObj.optString(fName);
        }

        if (TextUtils.isEmpty(value)) {
            localObj = jObj.optJSONObject("LocalizedLabels");
            if (localObj == null) {
                // LocalizedLabels is usually an array: take its first label
                try {
                    localObj = jObj.optJSONArray("LocalizedLabels").getJSONObject(0);
                } catch (Exception e2) {
                    localObj = null;
                }
            }
            if (localObj != null) {
                value = localObj.optString(fName);
            }
        }
        return value;
    }

    private static JSONArray salesforceGetModuleArray(JSONArray fields)
    {
        // Normalises a describe fields array. Non-createable fields (a missing createable flag
        // counts as createable), the types id, date, datetime, double, reference, int and
        // currency, and non-custom booleans are skipped. Each kept field keeps its name, type,
        // length (0 if missing) and label.
        if (fields == null)
            return null;

        try {
            JSONObject obj, mod;
            JSONObject obj2;
            JSONArray opt, opt2;

            JSONArray arr = new JSONArray();
            for (int i=0; i<fields.length(); ++i) {
                obj = fields.optJSONObject(i);

                if (obj ==  null)
                    continue;

                if ( !obj.optBoolean("createable", true))
                    continue;

                String type = obj.optString("type");

                ////////////////////////////////////////////////////////////////////////
                switch (type) {
                    case "id":
                    case "date":
                    case "datetime":
                    case "double":
                    case "reference":
                    case "int":
                    case "currency":
                        continue;

                    case "boolean":
                        if ( !obj.optBoolean("custom", false))
                            continue;
                        break;
                    default: break;
                }
                ////////////////////////////////////////////////////////////////////////

                mod = new JSONObject();
                mod.put(CustomFields.PR_CRM_FIELD, obj.getString("name") );
                mod.put(CustomFields.PR_CRM_TYPE, type );

                mod.put("length", obj.optInt("length", 0));
                String label = obj.optString("label");
                if ( !TextUtils.isEmpty(label))
                    mod.put(CustomFields.PR_CRM_LABEL, label);

                // Picklist values become {name: label, value}; a boolean without picklist values
                // gets fixed No and Yes options.
                opt2 = obj.optJSONArray("picklistValues");
                if (opt2 != null && opt2.length() > 0)
                {
                    opt = new JSONArray();
                    for (int k = 0; k < opt2.length(); ++k) {
                        obj2 = opt2.optJSONObject(k);
                        if (obj2 != null) {
                            label = obj2.optString("label");
                            String value = obj2.optString("value");

                            JSONObject opt3 = new JSONObject();
                            opt3.put("name", label);
                            opt3.put("value", value);
                            opt.put(opt.length(), opt3);
                        }
                    }
                    if (opt.length() > 0)
                        mod.put(CustomFields.PR_FIELD_OPTIONS, opt);
                }
                else if ("boolean".equalsIgnoreCase(type) ) {
                    opt = new JSONArray();

                    obj2 = new JSONObject();
                    obj2.put("name", "No");
                    obj2.put("value", "No");
                    opt.put(opt.length(), obj2);

                    obj2 = new JSONObject();
                    obj2.put("name", "Yes");
                    obj2.put("value", "Yes");
                    opt.put(opt.length(), obj2);

                    mod.put(CustomFields.PR_FIELD_OPTIONS, opt);
                }

                // Converted onto a clone, and the clone is stored; the converted length is a
                // string, so 255 becomes "255".
                JSONObject obj3 = new JSONObject(mod.toString());
                salesforceConvertJsonToUniversal(mod, obj3);
                arr.put(arr.length(), obj3);
            }
            return arr;
        } catch (Exception e) {
            Log.e(TAG, "salesforceGetModuleArray; E1: " + e.getMessage());
            return null;
        }
    }

    private static JSONArray suiteGetModuleArray(JSONObject fields)
    {
        // Normalises the module_fields object, which is keyed by field name. A field is kept only
        // when its calculated flag is present and false. The types id, name, email, image,
        // assigned_user_name, fullname, relate, float, datetime and date are skipped. Types and
        // options stay raw here and are converted when rows are built.
        if (fields == null)
            return null;

        try {
            JSONArray names = fields.names();
            JSONArray arr = new JSONArray();
            JSONObject obj, mod;
            for (int i=0; i<names.length(); ++i) {
                obj = fields.optJSONObject(names.getString(i));
                if (obj != null) {
                    if( obj.optBoolean("calculated", true) )
                        continue;
                    String type = obj.optString("type", "");

                    switch (type) {
                        case "id":              break;
                        case "name":            break;
                        case "email":           break;
                        case "image":           break;

                        case "assigned_user_name":  break;
                        case "fullname":break;
                        case "relate":break;
                        case "float":break;

                        case "datetime":break;
                        case "date":            break;
                        default:
                            mod = new JSONObject();
                            mod.put(CustomFields.PR_CRM_FIELD, obj.getString("name"));
                            mod.put(CustomFields.PR_CRM_TYPE, type);
                            String value = obj.optString("label");
                            if (!TextUtils.isEmpty(value))
                                mod.put(CustomFields.PR_CRM_LABEL, value);

                            // Options given as a non-empty array are stored as they are.
                            JSONArray jsArr = obj.optJSONArray("options");
                            if (jsArr != null) {
                                if (jsArr.length() > 0)
                                    mod.put(CustomFields.PR_FIELD_OPTIONS, jsArr);
                            } else {
                                // options given as an object: collect its values
                                JSONObject opt = obj.optJSONObject("options");
                                if (opt != null) {
                                    jsArr = new JSONArray();
                                    JSONArray optNames = opt.names();
                                    // Values follow the order of names(), and values that are not
                                    // objects are dropped.
                                    if (optNames != null && optNames.length() > 0) {
                                        for (int t = 0; t < optNames.length(); ++t) {
                                            JSONObject optItem = opt.optJSONObject(optNames.optString(t));
                                            if (optItem != null)
                                                jsArr.put(jsArr.length(), optItem);
                                        }
                                    }
                                    if (jsArr.length() > 0)
                                        mod.put(CustomFields.PR_FIELD_OPTIONS, jsArr);
                                }
                            }
                            arr.put(arr.length(), mod);
                            break;
                    }
                }
            }
            return arr;
        } catch (Exception e) {
            Log.e(TAG, "suiteGetModuleArray; E1: " + e.getMessage());
            return null;
        }
    }

    private static JSONArray compareModuleArray(JSONArray mod1, JSONArray mod2, String moduleName)
    {
        // Tags each entry of mod1 in place with only_arrs_item: 0 when moduleName contains "ead"
        // (Lead, Leads, lead) and 1 otherwise (Contact, Contacts, contact). Entries that are not
        // objects or lack crm_field stay untagged. A null mod1 gives null; a null mod2 returns
        // mod1 untagged.
        if (mod1 == null) {
            Log.e(TAG, String.format("compareModuleArray; %s array NULL", moduleName));
            return null;
        }
        if (mod2 == null) {
            Log.e(TAG, String.format("compareModuleArray; CONTRA module %s array NULL", moduleName));
            return mod1;
        }

        try {
            // The tag depends only on the module name passed in, not on the entries themselves.
            int fieldProp = (moduleName.contains("ead")) ? 0 : 1;

            for (int i=0; i<mod1.length(); ++i) {
                JSONObject obj = mod1.optJSONObject(i);
                if (obj ==  null)
                    continue;
                String name = obj.optString("crm_field");
                if (TextUtils.isEmpty(name))
                    continue;
                for (int t=0; t<mod2.length(); ++t)
                {
                    JSONObject obj2 = mod2.optJSONObject(t);
                    if (obj2 ==  null)
                        continue;
                    String name2 = obj2.optString("crm_field");
                    if (TextUtils.isEmpty(name2))
                        continue;
                    if (name.equalsIgnoreCase(name2))
                       break;
                }
                obj.put(CustomFields.PR_FIELD_SPECYFIC_FOR_JSON, fieldProp);
            }
            return mod1;
        }
        catch (Exception e) {
            Log.e(TAG, "compareModuleArray; E1: " + e.getMessage());
            return mod1;
        }
    }

    private static JSONArray addPropertyOnlyModuleItem(JSONArray mod, int itemMode)
    {
        // Tags every object entry of mod with itemMode in place; joinModuleArray uses it when only
        // one module list exists.
        if (mod == null)
            return null;

        try {
            for (int i=0; i<mod.length(); ++i) {
                JSONObject obj = mod.optJSONObject(i);
                if (obj ==  null)
                    continue;

                obj.put(CustomFields.PR_FIELD_SPECYFIC_FOR_JSON, itemMode);
            }
        }
        catch (Exception e) {
            Log.e(TAG, "joinModuleArray; E1: " + e.getMessage());
        }
        return mod;
    }

    private static JSONArray joinModuleArray(JSONArray modLead, JSONArray modContact)
    {
        // Merges into the lead array in place. With both lists present, contact entries tagged 1
        // are appended after the lead entries. With one list missing, the other is tagged (lead 0,
        // contact 1) and returned alone; with both missing, the result is null.
        if (modLead == null) {
            Log.e(TAG, String.format("joinModuleArray; lead array NULL"));
            if (modContact == null) {
                Log.e(TAG, String.format("joinModuleArray; contact array NULL"));
                return null;
            }

            return addPropertyOnlyModuleItem(modContact, 1);
        }
        if (modContact == null) {
            return addPropertyOnlyModuleItem(modLead, 0);
        }
        try {
            for (int i=0; i<modContact.length(); ++i) {
                JSONObject obj = modContact.optJSONObject(i);
                if (obj ==  null)
                    continue;
                // Contact entries without tag 1 are not appended.
                if (obj.optInt(CustomFields.PR_FIELD_SPECYFIC_FOR_JSON, -1) == 1)
                    modLead.put(modLead.length(), obj);
            }
        }
        catch (Exception e) {
            Log.e(TAG, "joinModuleArray; E1: " + e.getMessage());
        }
        return modLead;
    }

    private static JSONObject salesforceGetDescriptionFieldName(JSONArray fields, int itemMode)
    {
        // Picks the note field that salesforceGetDefaultModule uses for one module. Among entries
        // of that module (untagged ones count for any) with crm_type string or textarea, a field
        // named Description wins at once; otherwise the longest wins, compared strictly from 0, so
        // a length-0 field is never chosen. For example, [Notes__c string 255, Comments__c
        // textarea 32000] gives Comments__c. A null list throws inside the try and gives null.
        JSONObject obj, result = null;
        int maxLen = 0;
        try {
            for (int i=0; i<fields.length(); ++i) {
                obj = fields.getJSONObject(i);
                String type = obj.optString(CustomFields.PR_CRM_TYPE, "");
                int len = obj.optInt("length", 0);
                String name = obj.optString(CustomFields.PR_CRM_FIELD, "");

                if (obj.optInt(CustomFields.PR_FIELD_SPECYFIC_FOR_JSON, itemMode) != itemMode)
                    continue;

                if ( !(CustomFields.STRING.equalsIgnoreCase(type) || "textarea".equalsIgnoreCase(type)) )
                    continue;

                // "Description" wins, otherwise the longest text field
                if ("Description".equalsIgnoreCase(name)) {
                    result = obj; break;
                }
                else if ( len > maxLen) {
                    result = obj; maxLen = len;
                }
            }
            return (result);
        }
        catch (Exception e) {
            Log.e(TAG, "salesforceGetDescriptionFieldName E: " + e.getMessage());
            return result;
        }
    }

    private static JSONObject dynamicsGetDescriptionFieldName(JSONArray fields)
    {
        // Returns the first entry whose crm_field is Description, ignoring case, with no module or
        // type check; gives null when there is none or when fields is null.
        JSONObject obj, result = null;
        try {
            for (int i=0; i<fields.length(); ++i) {
                obj = fields.getJSONObject(i);

                if ("Description".equalsIgnoreCase(obj.optString(CustomFields.PR_CRM_FIELD, ""))) {
                    result = obj; break;
                }
            }
            return (result);
        }
        catch (Exception e) {
            Log.e(TAG, "dynamicsGetDescriptionFieldName E: " + e.getMessage());
            return result;
        }
    }

    public static JSONObject getDefaultDynamics(Context context, JSONArray accessFields)
    {
        // Builds the lead set (module 0) and the contact set (module 1) separately and groups
        // each; data holds [lead, contact] with default 0. A module that yields no rows is
        // replaced by a marker object, {"leadSet": "null"} or {"contactSet": "null"}, so the two
        // positions stay fixed.
        try {
            JSONObject leadSet, contactSet;

            JSONArray jsonArr = dynamicsGetDefaultModule(context, accessFields, 0);
            leadSet = (jsonArr != null) ? defaultArrayToResultJson(context, jsonArr) : null;

            jsonArr = dynamicsGetDefaultModule(context, accessFields, 1);
            contactSet= (jsonArr != null) ? defaultArrayToResultJson(context, jsonArr) : null;
            // Обьект Lead  ( список) ИЛИ Contact ( список)

            JSONArray arr = new JSONArray();
            // arr is new, so this put lands at index 0; the contact entry follows at index 1.
            arr.put( (leadSet != null) ? leadSet : new JSONObject().put("leadSet", "null"));
            arr.put(arr.length(), (contactSet != null) ? contactSet : new JSONObject().put("contactSet", "null"));
            return getDefaultResulJsonFromDefArrays(arr, 0);
        }
        catch (Exception e) {
            Log.e(TAG, "dynamicsGetDefaultModule E: " + e.getMessage());
            return null;
        }
    }

    public static JSONObject getDefaultSalesforce(Context context, JSONArray accessFields)
    {
        // Same shape as getDefaultDynamics, using salesforceGetDefaultModule for each module.
        try {
            JSONObject leadSet, contactSet;

            JSONArray jsonArr = salesforceGetDefaultModule(context, accessFields, 0);
            leadSet = (jsonArr != null) ? defaultArrayToResultJson(context, jsonArr) : null;

            jsonArr = salesforceGetDefaultModule(context, accessFields, 1);
            contactSet= (jsonArr != null) ? defaultArrayToResultJson(context, jsonArr) : null;
            // Обьект Lead  ( список) ИЛИ Contact ( список)

            JSONArray arr = new JSONArray();
            arr.put( (leadSet != null) ? leadSet : new JSONObject().put("leadSet", "null"));
            arr.put(arr.length(), (contactSet != null) ? contactSet : new JSONObject().put("contactSet", "null"));
            return getDefaultResulJsonFromDefArrays(arr, 0);
        }
        catch (Exception e) {
            Log.e(TAG, "getDefaultSalesforce E: " + e.getMessage());
            return null;
        }
    }

    private static JSONArray salesforceGetDefaultModule(Context context, JSONArray accessFields, int onlyModule)
    {
        // Chooses the note field for this module first. With no access list the lookup throws
        // inside salesforceGetDescriptionFieldName and yields null, so noteName stays empty and
        // the rows bound to it are skipped below.
        JSONObject noteItem = salesforceGetDescriptionFieldName(accessFields, onlyModule);

        String noteName = "";
        if (noteItem != null) {
            noteName = noteItem.optString(CustomFields.PR_CRM_FIELD, "");
        }

        // Indexed like fieldsCRM; rows 16-20 (skype, social, note) bind to the note field. Only
        // the FirstName, LastName, Work phone and Email rows are fixed.
        String[] fields = { "FirstName", "FirstName", "LastName",
                "Phone", "MobilePhone", "Fax", "Department", "Title", "Company",
                "Website", "Email", "Street", "City", "State", "PostalCode", "Country",
                noteName, noteName, noteName, noteName, noteName
        };
        boolean[] fixes = {
                true, false, true,
                true, false, false, false, false, false,
                false, true, false, false, false, false, false,
                false, false, false, false, false
        };
        String[] crmT = {
                CustomFields.STRING, "string", "string",
                "phone", "phone", "phone",
                CustomFields.STRING, "string", "string",
                "url", "email", "text", "string", "string", "string", "string", "text",
                "text", "text", "text", "text"
        };
        String[] fldsLabels = {
                "First Name", "Middle Name", "Last Name",
                "Office Phone", "Mobile", "Fax",
                "Department", "Title", "Account Name",
                "Website", "Email Address", "Address Street", "Address City", "Address State",
                "Address Postalcode", "Address Country",
                "Skype", "Twitter", "Facebook", "LinkedIn", "Description"
        };

        JSONObject jObject, mod = null;
        JSONArray jsArr = null;

        try {
            // True when there is no fetched list: rows are then built from the name, label and
            // type tables instead of looked up.
            boolean customFields = (accessFields == null);
            jsArr = createDefaultJSONConfig(context);
            context.getResources();

            int validField = 0;
            for (int i = 0; i < fieldsCRM.length; ++i) {
                JSONObject mod2;
                mod = jsArr.getJSONObject(i);
                if (!fixes[i]) mod.put(CustomFields.PR_FIX, false);

                String fName = fields[i];
                // Module-specific names: for leads, Department binds to Title, so both the
                // Department and Title rows use Title. For contacts, Company binds to AccountId,
                // Web binds to the note field, and address parts get the Mailing prefix, so City
                // becomes MailingCity.
                switch (fieldsCRM[i])
                {
                    case OCR_DEPARTMENT: if (onlyModule == 0) fName = "Title"; break;
                    case OCR_COMPANY:    if (onlyModule > 0) fName = "AccountId"; break;
                    case OCR_WEB:        if (onlyModule > 0) fName = noteName; break;

                    case OCR_STREET:
                    case OCR_CITY:
                    case OCR_REGION:
                    case OCR_ZIP:
                    case OCR_COUNTRY:
                        if (onlyModule > 0) fName = "Mailing" + fName; break;
                }
                // An empty name skips the row, leaving it in the array with no crm_field. This
                // happens to the note rows, and to the contact Web row, when no note field was
                // found.
                if (TextUtils.isEmpty(fName))
                    continue;

                mod.put(CustomFields.PR_CRM_FIELD, fName );

                if ( !customFields ) {
                    mod2 = null;
                    for (int k = 0; k < accessFields.length(); ++k) {
                        jObject = accessFields.getJSONObject(k);
                        // Only entries of this module, or untagged ones, are searched; the first
                        // case-insensitive name match wins.
                        if (jObject.optInt(CustomFields.PR_FIELD_SPECYFIC_FOR_JSON, onlyModule) != onlyModule)
                            continue;

                        if (fName.equalsIgnoreCase(jObject.optString(CustomFields.PR_CRM_FIELD))) {
                            mod2 = jObject;
                            break;
                        }
                    }

                    // A contact list without an AccountId entry gets a synthetic id field, so the
                    // Company row still binds.
                    if (mod2 == null) {
                        if (onlyModule > 0 && "AccountId".equalsIgnoreCase(fName)) {
                            mod2 = new JSONObject();
                            mod2.put(CustomFields.PR_CRM_FIELD, "AccountId");
                            mod2.put(CustomFields.PR_CRM_LABEL, "Account ID");
                            mod2.put(CustomFields.PR_CRM_TYPE, "id");
                            mod2.put("length", 20);
                        }

                        // Otherwise the row is redirected to the note field. Without one it is
                        // skipped, keeping its crm_field but no label or type, and it does not
                        // count as valid.
                        if (mod2 == null) {
                            Log.e(TAG, "getDefaultSF dont find field: " + fieldsCRM[i]);
                            if (noteItem == null)
                                continue;
                            mod.put(CustomFields.PR_CRM_FIELD, noteName);
                            mod2 = noteItem;
                        }
                    }
                } else {
                    mod2 = new JSONObject();
                    mod2.put(CustomFields.PR_CRM_FIELD, fName);
                    mod2.put(CustomFields.PR_CRM_LABEL, fldsLabels[i]);
                    mod2.put(CustomFields.PR_CRM_TYPE, crmT[i]);
                }

                // validField counts the rows actually bound; a module with none returns null,
                // which getDefaultSalesforce replaces with its marker.
                ++validField;
                salesforceConvertJsonToUniversal(mod2, mod);

                if (onlyModule != 0)
                    continue;

                // Only lead rows reach here: the Department row, bound to Title, gets length 128,
                // replacing the length copied during conversion.
                switch (fieldsCRM[i])
                {
                    case OCR_DEPARTMENT: mod.put("length", 128); break;
                }
            }

            if ( validField == 0)
                return null;

            // A campaign row is appended as index 21, so grouping puts it in the last group;
            // crm_field and crm_type are both tp_campaign, and enable is false.
            mod = new JSONObject();
            mod.put(CustomFields.PR_CRM_FIELD, CustomFields.CAMPAIGN_TYPE);
            mod.put(CustomFields.PR_FIX, true);
            mod.put(CustomFields.PR_IGNORE, false);
            mod.put(CustomFields.PR_VISIBLE, true);
            mod.put(CustomFields.PR_CRM_TYPE, CustomFields.CAMPAIGN_TYPE);

            mod.put(CustomFields.PR_ENABLE, false);
            String fValue = "Campaign";
            mod.put(CustomFields.PR_OCR_LABEL,  fValue);
            mod.put(CustomFields.PR_CRM_LABEL,  fValue);
            mod.put(CustomFields.PR_TYPE, CustomFields.STRING);
            mod.put(CustomFields.PR_FIELD_TYPE, "select");
            jsArr.put(jsArr.length(), mod);

            return jsArr;
        } catch (Exception e) {
            Log.e(TAG, "salesforceGetDefaultModule E: " + e.getMessage());
            return null;
        }
    }

    private static JSONArray dynamicsGetDefaultModule(Context context, JSONArray accessFields, int onlyModule)
    {
        // Indexed like fieldsCRM; rows 16-20 bind to Description. As in the salesforce builder,
        // only the FirstName, LastName, Work phone and Email rows are fixed; all raw types are
        // string except text for rows 16-20.
        String[] fields = { "FirstName", "FirstName", "LastName",
                "Telephone1", "MobilePhone", "Fax", "Department", "JobTitle", "CompanyName",
                "WebSiteUrl", "EMailAddress1", "Address1_Line1", "Address1_City", "Address1_StateOrProvince",
                "Address1_PostalCode", "Address1_Country",
                "Description", "Description", "Description", "Description", "Description"
        };
        boolean[] fixes = {
                true, false, true,
                true, false, false, false, false, false,
                false, true, false, false, false, false, false,
                false, false, false, false, false
        };
        String[] crmT = {
                CustomFields.STRING, "string", "string",
                "string", "string", "string", "string", "string", "string",
                "string", "string", "string", "string", "string", "string", "string",
                "text", "text", "text", "text", "text"
        };
        String[] fldsLabels = {
                "First Name", "Middle Name", "Last Name",
                "Office Phone", "Mobile", "Fax",
                "Department", "Title", "Account Name",
                "Website", "Email Address", "Address Street", "Address City", "Address State",
                "Address Postalcode", "Address Country",
                "Skype", "Twitter", "Facebook", "LinkedIn", "Description"
        };

        JSONObject jObject, mod = null;
        JSONArray jsArr = null;

        try {
            // With a null access list this lookup throws inside dynamicsGetDescriptionFieldName
            // and returns null; the note item is only read when a list is given.
            JSONObject noteItem = dynamicsGetDescriptionFieldName(accessFields);

            boolean customFields = (accessFields == null);
            jsArr = createDefaultJSONConfig(context);
            context.getResources();

            int validField = 0;
            for (int i = 0; i < fieldsCRM.length; ++i) {
                JSONObject mod2;
                mod = jsArr.getJSONObject(i);
                if (!fixes[i]) mod.put(CustomFields.PR_FIX, false);

                String fName = fields[i];
                // Leads bind Department to JobTitle and contacts bind Company to ParentCustomerId;
                // every other name is shared by both modules.
                switch (fieldsCRM[i])
                {
                    case OCR_DEPARTMENT: if (onlyModule == 0) fName = "JobTitle"; break;
                    case OCR_COMPANY:    if (onlyModule > 0) fName = DYNAMICS_ACCOUNT_ID_FIELD; break;

                }
                if (TextUtils.isEmpty(fName))
                    continue;

                mod.put(CustomFields.PR_CRM_FIELD, fName );

                if ( !customFields ) {
                    mod2 = null;
                    for (int k = 0; k < accessFields.length(); ++k) {
                        jObject = accessFields.getJSONObject(k);
                        if (jObject.optInt(CustomFields.PR_FIELD_SPECYFIC_FOR_JSON, onlyModule) != onlyModule)
                            continue;

                        if (fName.equalsIgnoreCase(jObject.optString(CustomFields.PR_CRM_FIELD))) {
                            mod2 = jObject;
                            break;
                        }
                    }

                    // A contact list without ParentCustomerId gets a synthetic id entry. Any other
                    // missing field falls back to the Description entry, with crm_field set to
                    // Description, or is skipped when there is none.
                    if (mod2 == null) {
                        if (onlyModule > 0 &&
                                DYNAMICS_ACCOUNT_ID_FIELD.equalsIgnoreCase(fName)) {
                            mod2 = new JSONObject();
                            mod2.put(CustomFields.PR_CRM_FIELD, DYNAMICS_ACCOUNT_ID_FIELD);
                            mod2.put(CustomFields.PR_CRM_LABEL, "Account ID");
                            mod2.put(CustomFields.PR_CRM_TYPE, "id");
                            mod2.put("length", 20);
                        }

                        if (mod2 == null) {
                            Log.e(TAG, "dynamicsGetDefaultModule dont find field: " + fieldsCRM[i]);
                            if (noteItem == null)
                                continue;
                            mod.put(CustomFields.PR_CRM_FIELD, "Description");
                            mod2 = noteItem;
                        }
                    }
                } else {
                    mod2 = new JSONObject();
                    mod2.put(CustomFields.PR_CRM_FIELD, fName);
                    mod2.put(CustomFields.PR_CRM_LABEL, fldsLabels[i]);
                    mod2.put(CustomFields.PR_CRM_TYPE, crmT[i]);
                }

                ++validField;
                dynamicsConvertJsonToUniversal(mod2, mod);
            }

            if ( validField == 0)
                return null;

            // the campaign field belongs to the lead module only
            if (onlyModule != 0)
                return jsArr;

            // Bound to CampaignId with crm_type tp_campaign; as index 21 it falls into the last
            // group.
            mod = new JSONObject();
            mod.put(CustomFields.PR_CRM_FIELD, DYNAMICS_CAMPAIGN_ID_FIELD);
            mod.put(CustomFields.PR_FIX, true);
            mod.put(CustomFields.PR_IGNORE, false);
            mod.put(CustomFields.PR_VISIBLE, true);
            mod.put(CustomFields.PR_CRM_TYPE, CustomFields.CAMPAIGN_TYPE);

            mod.put(CustomFields.PR_ENABLE, false);
            String fValue = "Campaign";
            mod.put(CustomFields.PR_OCR_LABEL,  fValue);
            mod.put(CustomFields.PR_CRM_LABEL,  fValue);
            mod.put(CustomFields.PR_TYPE, CustomFields.STRING);
            mod.put(CustomFields.PR_FIELD_TYPE, "select");
            jsArr.put(jsArr.length(), mod);

            return jsArr;
        } catch (Exception e) {
            Log.e(TAG, "dynamicsGetDefaultModule E: " + e.getMessage());
            return null;
        }
    }

    public static JSONObject getDefaultSalesforce_OLD(Context context, JSONArray accessFields)
    {
        // Builds lead and contact rows in one pass from the same lookups. Each lead row is edited
        // in place, and a copy taken before the lead-only edits becomes the contact row. Module
        // tags are not used to filter, and no campaign row is added.
        try {
            String[] fields = { "FirstName", "FirstName", "LastName",
                    "Phone", "MobilePhone", "Fax", "Department", "Title", "Company",
                    "Website", "Email", "Street", "City", "State", "PostalCode", "Country",
                    "Description", "Description", "Description", "Description", "Description"
            };
            boolean[] fixes = {
                    true, false, true,
                    true, false, false, false, false, true,
                    false, true, false, false, false, false, false,
                    false, false, false, false, false
            };
            String[] crmT = {
                    CustomFields.STRING, "string", "string",
                    "phone", "phone", "phone", "string", "string", "string",
                    "url", "email", "text", "string", "string", "string", "string",
                    "text", "text", "text", "text", "text"
            };
            String[] fldsLabels = {
                    "First Name", "First Name", "Last Name",
                    "Office Phone", "Mobile", "Fax",
                    "Department", "Title", "Account Name",
                    "Website", "Email Address", "Address Street", "Address City", "Address State",
                    "Address Postalcode", "Address Country",
                    "Skype", "Twitter", "Facebook", "LinkedIn", "Description"
            };

            JSONObject jObject, mod = null;
            JSONObject leadSet, contactSet;
            JSONArray arr = new JSONArray();
            JSONArray jsArr = null;

            boolean customFields = (accessFields == null);
            jsArr = createDefaultJSONConfig(context);
            context.getResources();

            for (int i = 0; i < fieldsCRM.length; ++i) {
                mod = jsArr.getJSONObject(i);
                if (!fixes[i]) mod.put(CustomFields.PR_FIX, false);
                mod.put(CustomFields.PR_CRM_FIELD, fields[i] );

                JSONObject mod2;
                if ( !customFields ) {
                    mod2 = null;
                    for (int k = 0; k < accessFields.length(); ++k) {
                        jObject = accessFields.getJSONObject(k);
                        jObject.optInt(CustomFields.PR_FIELD_SPECYFIC_FOR_JSON, -1);

                        if (fields[i].equalsIgnoreCase(jObject.optString(CustomFields.PR_CRM_FIELD))) {
                            mod2 = jObject;
                            break;
                        }
                    }
                    if (mod2 == null) {
                        Log.e(TAG, "getDefaultSuite dont find field: " + fieldsCRM[i]);
                        // For a missing field, an unconverted copy goes to the contact list, and
                        // the lead row keeps only its crm_field.
                        arr.put(arr.length(), new JSONObject(mod.toString()));
                        continue;
                    }
                } else {
                    mod2 = new JSONObject();
                    mod2.put(CustomFields.PR_CRM_FIELD, fields[i]);
                    mod2.put(CustomFields.PR_CRM_LABEL, fldsLabels[i]);
                    mod2.put(CustomFields.PR_CRM_TYPE, crmT[i]);
                }

                salesforceConvertJsonToUniversal(mod2, mod);

                String copyString = mod.toString();

                // lead set keeps mod, contact set gets the adjusted copy
                JSONObject mod3 = new JSONObject(copyString);
                // The copy is taken before the switch, so the lead-only Department change (Title,
                // length 128) does not reach the contact row. Company, Web and address changes
                // apply only to the contact copy; for example, City becomes MailingCity and Web
                // becomes a 32000-character Description textarea.
                switch (fieldsCRM[i])
                {
                    case OCR_DEPARTMENT:
                        mod.put(CustomFields.PR_CRM_FIELD, "Title");
                        mod.put(CustomFields.PR_CRM_TYPE, "string");
                        mod.put(CustomFields.PR_CRM_LABEL, "Title");
                        mod.put("length", 128);
                        break;
                    case OCR_COMPANY:
                        mod3.put(CustomFields.PR_CRM_FIELD, "AccountId");
                        mod3.put(CustomFields.PR_CRM_LABEL, "Account ID");
                        break;
                    case OCR_WEB:
                        mod3.put(CustomFields.PR_CRM_FIELD, "Description");
                        mod3.put(CustomFields.PR_CRM_TYPE, "textarea");
                        mod3.put(CustomFields.PR_CRM_LABEL, "Description");
                        mod3.put("length", 32000);
                        break;
                    case OCR_STREET:
                    case OCR_CITY:
                    case OCR_REGION:
                    case OCR_ZIP:
                    case OCR_COUNTRY:
                        mod3.put(CustomFields.PR_CRM_FIELD, "Mailing" + fields[i]);
                        break;
                }

                arr.put(arr.length(), mod3);
            }

            // Both lists are grouped and returned as [lead, contact] with default 0.
            leadSet = defaultArrayToResultJson(context, jsArr);
            contactSet= defaultArrayToResultJson(context, arr);

            arr = new JSONArray();
            arr.put(leadSet);
            arr.put(arr.length(), contactSet);

            return getDefaultResulJsonFromDefArrays(arr, 0);
        }
        catch (Exception e) {
            Log.e(TAG, "getDefaultSalesforce E: " + e.getMessage());
            return null;
        }
    }

    /////////////////////////////////////////////////////////////////////////////////////////
    public static JSONObject getDefaultSuite(Context context, JSONArray accessFields) {
        // Indexed like fieldsCRM with suite field names; rows 16-20 all bind to description. Rows
        // 1 (middle name), 6 (department), 8 (company) and 16-19 (skype, social) are not fixed.
        String[] fields = {"first_name", "first_name", "last_name", "phone_work", "phone_mobile", "phone_fax", "department",
                "title", "account_name", "website", "email1", "primary_address_street", "primary_address_city", "primary_address_state",
                "primary_address_postalcode", "primary_address_country", "description", "description", "description", "description", "description"
        };
        boolean[] fixes = {true, false, true, true, true, true, false, true, false, true, true, true, true, true,
                true, true, false, false, false, false, true
        };
        String[] crmT = {"varchar", "varchar", "varchar", "phone", "phone", "phone", "varchar",
                "varchar", "varchar", "url", "varchar", "varchar", "varchar", "varchar",
                "varchar", "varchar", "text", "text", "text", "text", "text",
        };
        String[] fldsLabels = {
                "First Name", "Middle Name", "Last Name", "Office Phone", "Mobile", "Fax",
                "Department", "Title", "Account Name", "Website", "Email Address", "Address Street", "Address City", "Address State",
                "Address Postalcode", "Address Country", "Skype", "Twitter", "Facebook", "LinkedIn", "Description"
        };

        JSONObject jObject, mod = null, mod3 = null;
        JSONArray arr = new JSONArray();
        JSONArray jsArr = null;

        // Null accessFields means synthetic entries from the tables; otherwise each row is matched
        // by name in the fetched list, ignoring module tags.
        boolean customFields = (accessFields == null);
        try {
            jsArr = createDefaultJSONConfig(context);
            context.getResources();

            for (int i = 0; i < fieldsCRM.length; ++i) {
                mod = jsArr.getJSONObject(i);
                if (!fixes[i]) mod.put(CustomFields.PR_FIX, false);

                mod.put(CustomFields.PR_CRM_FIELD, fields[i]);

                JSONObject mod2;
                if ( !customFields ) {
                    mod2 = null;
                    for (int k = 0; k < accessFields.length(); ++k) {

                        jObject = accessFields.getJSONObject(k);
                        if (fields[i].equalsIgnoreCase(jObject.optString(CustomFields.PR_CRM_FIELD)))
                        {
                            mod2 = jObject;
                            break;
                        }
                    }
                    // A field missing from the list keeps its row, with its crm_field but no
                    // type, label or options, in both the lead and the contact list.
                    if (mod2 == null) {
                        Log.e(TAG, "getDefaultSuite dont find field: " + fieldsCRM[i]);
                        arr.put(arr.length(), new JSONObject(mod.toString()));
                        continue;
                    }
                } else {
                    mod2 = new JSONObject();
                    mod2.put(CustomFields.PR_CRM_FIELD, fields[i]);
                    mod2.put(CustomFields.PR_CRM_LABEL, fldsLabels[i]);
                    mod2.put(CustomFields.PR_CRM_TYPE, crmT[i]);
                }

                // The converted row is copied for the contact list before the contact-only change
                // below, so the lead list keeps account_name.
                suiteConvertJsonToUniversal(mod2, mod);

                String copyString = mod.toString();
                mod3 = new JSONObject(copyString);
                switch (fieldsCRM[i])
                {
                    // Contacts bind the Company row to account_id, a relate field shown as select.
                    case OCR_COMPANY:
                        mod3.put(CustomFields.PR_CRM_FIELD, "account_id");
                        mod3.put(CustomFields.PR_CRM_LABEL, "Account ID");
                        mod3.put(CustomFields.PR_CRM_TYPE, "relate");
                        mod3.put(CustomFields.PR_FIELD_TYPE, "select");

                        break;
                }

                arr.put(arr.length(), mod3);
            }
            // A hidden assigned-user row (relate, select) is appended to both lists as index 21,
            // then a visible campaign row as index 22; grouping places both in the last group.
            mod = new JSONObject();
            mod.put(CustomFields.PR_CRM_FIELD, "assigned_user_id");
            mod.put(CustomFields.PR_FIX, true);
            mod.put(CustomFields.PR_IGNORE, false);
            mod.put(CustomFields.PR_VISIBLE, false);
            mod.put(CustomFields.PR_CRM_TYPE, "relate");
            mod.put(CustomFields.PR_ENABLE, false);
            String fValue = "Assigned User";
            mod.put(CustomFields.PR_OCR_LABEL, fValue);
            mod.put(CustomFields.PR_CRM_LABEL, fValue);
            mod.put(CustomFields.PR_TYPE, CustomFields.VARCHAR);
            mod.put(CustomFields.PR_FIELD_TYPE, "select");

            jsArr.put(jsArr.length(), mod);
            String copyString = mod.toString();
            mod3 = new JSONObject(copyString);
            arr.put(arr.length(), mod3);

            mod = new JSONObject();
            mod.put(CustomFields.PR_CRM_FIELD, "campaign_id");
            mod.put(CustomFields.PR_FIX, true);
            mod.put(CustomFields.PR_IGNORE, false);
            mod.put(CustomFields.PR_VISIBLE, true);
            mod.put(CustomFields.PR_CRM_TYPE, CustomFields.CAMPAIGN_TYPE);
            mod.put(CustomFields.PR_ENABLE, false);
            fValue = "Campaign";
            mod.put(CustomFields.PR_OCR_LABEL, fValue);
            mod.put(CustomFields.PR_CRM_LABEL, fValue);
            mod.put(CustomFields.PR_TYPE, CustomFields.VARCHAR);
            mod.put(CustomFields.PR_FIELD_TYPE, "select");

            jsArr.put(jsArr.length(), mod);
            copyString = mod.toString();
            mod3 = new JSONObject(copyString);
            arr.put(arr.length(), mod3);

            // The result's data is [lead set, contact set] with default 0.
            JSONObject leadSet = defaultArrayToResultJson(context, jsArr);
            JSONObject contactSet= defaultArrayToResultJson(context, arr);

            arr = new JSONArray();
            arr.put(leadSet);
            arr.put(arr.length(), contactSet);

            return getDefaultResulJsonFromDefArrays(arr, 0);

        } catch (Exception e) {
            Log.e(TAG, "getDefaultSuite E: " + e.getMessage());
            return null;
        }
    }

    /////////////////////////////////////////////////////////////////////////////////////////
    private static void salesforceConvertJsonToUniversal( JSONObject source, JSONObject mod)
    {
        // Maps a salesforce crm_type to the normalised kind: picklist and boolean give
        // enumeration/radio, multipicklist gives enumeration/checkbox, textarea gives
        // string/textarea, and anything else string/text. The pair is first written into source;
        // then crm_type, crm_label, type, fieldType and length are copied as strings when
        // non-empty. A missing one is logged and leaves mod's value unchanged.
        try {
            String value =  source.optString(CustomFields.PR_CRM_TYPE);
            String type = CustomFields.STRING;
            String fType = "text";

            if ("picklist".equalsIgnoreCase(value) || "boolean".equalsIgnoreCase(value))
            {
                type = CustomFields.ENUMERATION;
                fType = "radio";
            }
            else if ("multipicklist".equalsIgnoreCase(value))
            {
                type = CustomFields.ENUMERATION;
                fType = "checkbox";
            }
            else if ("textarea".equalsIgnoreCase(value)) {
                fType = "textarea";
            }

            source.put(CustomFields.PR_TYPE, type);
            source.put(CustomFields.PR_FIELD_TYPE, fType);

            String[] fValue = {CustomFields.PR_CRM_TYPE, CustomFields.PR_CRM_LABEL,
                    CustomFields.PR_TYPE, CustomFields.PR_FIELD_TYPE, "length"};
            for (int i = 0; i < fValue.length; ++i) {
                String sValue = source.optString(fValue[i]);
                if (TextUtils.isEmpty(sValue)) {
                    Log.e(TAG, "sfConvertJsonToUniversal dont SET " + fValue[i]);
                    continue;
                }
                mod.put(fValue[i], sValue);
            }

            // The options array is put as the same object, not a copy, and mandatory defaults to
            // false.
            JSONArray arr = source.optJSONArray(CustomFields.PR_FIELD_OPTIONS);
            if (arr != null) {
                mod.put(CustomFields.PR_FIELD_OPTIONS, arr);
            }
            mod.put(CustomFields.PR_MANDATORY, source.optBoolean("mandatory", false));
        } catch (Exception e) {
            Log.e(TAG, "sfConvertJsonToUniversal E: " + e.getMessage());
        }
    }

    /////////////////////////////////////////////////////////////////////////////////////////
    private static void dynamicsConvertJsonToUniversal( JSONObject source, JSONObject mod)
    {
        // Uses the same scheme for dynamics attribute types: Picklist and Boolean give
        // enumeration/radio, Memo gives string/textarea, and String or anything else gives
        // string/text.
        try {
            String value =  source.optString(CustomFields.PR_CRM_TYPE);
            String type = CustomFields.STRING;
            String fType = "text";

            if ("Picklist".equalsIgnoreCase(value) || "Boolean".equalsIgnoreCase(value))
            {
                type = CustomFields.ENUMERATION;
                fType = "radio";
            }
            else if ("Memo".equalsIgnoreCase(value)) {
                fType = "textarea";
            }

            source.put(CustomFields.PR_TYPE, type);
            source.put(CustomFields.PR_FIELD_TYPE, fType);

            String[] fValue = {CustomFields.PR_CRM_TYPE, CustomFields.PR_CRM_LABEL,
                    CustomFields.PR_TYPE, CustomFields.PR_FIELD_TYPE, "length"};
            for (int i = 0; i < fValue.length; ++i) {
                String sValue = source.optString(fValue[i]);
                if (TextUtils.isEmpty(sValue)) {
                    Log.e(TAG, "dynConvertJsonToUniversal dont SET " + fValue[i]);
                    continue;
                }
                mod.put(fValue[i], sValue);
            }

            JSONArray arr = source.optJSONArray(CustomFields.PR_FIELD_OPTIONS);
            if (arr != null) {
                mod.put(CustomFields.PR_FIELD_OPTIONS, arr);
            }
            mod.put(CustomFields.PR_MANDATORY, source.optBoolean("mandatory", false));
        } catch (Exception e) {
            Log.e(TAG, "dynConvertJsonToUniversal E: " + e.getMessage());
        }
    }

    /////////////////////////////////////////////////////////////////////////////////////////
    private static void suiteConvertJsonToUniversal( JSONObject source, JSONObject mod)
    {
        // Suite types: enum and bool give enumeration/radio, multienum gives enumeration/checkbox,
        // text gives string/textarea, and others string/text. Unlike the salesforce and dynamics
        // converters, length is not copied.
        try {
            String value =  source.optString(CustomFields.PR_CRM_TYPE);
            String type = CustomFields.STRING;
            String fType = "text";

            if ("enum".equalsIgnoreCase(value) || "bool".equalsIgnoreCase(value))
            {
                type = CustomFields.ENUMERATION;
                fType = "radio";
            }
            else if ("multienum".equalsIgnoreCase(value))
            {
                type = CustomFields.ENUMERATION;
                fType = "checkbox";
            }
            else if ("text".equalsIgnoreCase(value)) {
                fType = "textarea";
            }

            source.put(CustomFields.PR_TYPE, type);
            source.put(CustomFields.PR_FIELD_TYPE, fType);

            String[] fValue = {CustomFields.PR_CRM_TYPE, CustomFields.PR_CRM_LABEL,
                    CustomFields.PR_TYPE, CustomFields.PR_FIELD_TYPE};
            for (int i = 0; i < fValue.length; ++i) {
                String sValue = source.optString(fValue[i]);
                if (TextUtils.isEmpty(sValue)) {
                    Log.e(TAG, "suiteConvertJsonToUniversal dont SET " + fValue[i]);
                    continue;
                }
                mod.put(fValue[i], sValue);
            }

            JSONArray arr = source.optJSONArray(CustomFields.PR_FIELD_OPTIONS);
            if (arr != null) {
                // swap option name and value once; "changed" marks already swapped options
                for (int k = 0; k<arr.length(); ++k)
                {
                    // For example, {name: "hot", value: "Hot"} becomes {name: "Hot", value: "hot",
                    // changed: true}. The swap edits the source's own option objects, so a later
                    // conversion of the same source leaves them alone. An option without name or
                    // value throws, which stops the rest of the conversion, including mandatory.
                    JSONObject obj = arr.getJSONObject(k);
                    String optName = obj.getString("name");
                    String optValue = obj.getString("value");

                    if (optValue.equals(optName) || obj.optBoolean("changed", false))
                        continue;
                    obj.put("name", optValue);
                    obj.put("value", optName);
                    obj.put("changed", true);
                }
                mod.put(CustomFields.PR_FIELD_OPTIONS, arr);
            }
            mod.put(CustomFields.PR_MANDATORY, source.optBoolean("mandatory", false));
        } catch (Exception e) {
            Log.e(TAG, "suiteConvertJsonToUniversal E: " + e.getMessage());
        }
    }

    public static JSONArray getListAccessFieldsForOcrSuite(String ocrFieldName, String crmFieldType, JSONArray customFieldsArray, int onlyModule)
    {
        // Returns deep copies of this module's entries whose crm_type equals crmFieldType or is
        // varchar or text. Each copy is retyped as string, with fieldType textarea for text and
        // text otherwise. ocrFieldName is only checked for emptiness.
        if (TextUtils.isEmpty(ocrFieldName)) {
            Log.e(TAG, "getListAccessFieldsForOcrSuite; fieldName - empty");
            return null;
        }
        if (customFieldsArray == null) {
            Log.e(TAG, "getListAccessFieldsForOcrSuite; customFieldsArray - empty");
            return null;
        }
        try {
            JSONArray cField = new JSONArray(customFieldsArray.toString());
            JSONArray arr = new JSONArray();

            JSONObject jsObj;
            for (int i = 0; i < cField.length(); ++i)
            {
                jsObj = cField.getJSONObject(i);

                // Entries without a tag count for either module.
                if (jsObj.optInt(CustomFields.PR_FIELD_SPECYFIC_FOR_JSON, onlyModule) != onlyModule)
                    continue;

                String crmT = jsObj.optString(CustomFields.PR_CRM_TYPE, "");
                if (!crmT.equalsIgnoreCase(crmFieldType) &&
                        !crmT.equalsIgnoreCase(CustomFields.VARCHAR) &&
                        !crmT.equalsIgnoreCase(CustomFields.TEXT)) {
                    continue;
                }

                JSONObject copyObject = new JSONObject( jsObj.toString() );
                String fType = "text";
                if (crmT.equalsIgnoreCase(CustomFields.TEXT)) fType = "textarea";
                copyObject.put(CustomFields.PR_TYPE, CustomFields.STRING);
                copyObject.put(CustomFields.PR_FIELD_TYPE, fType);

                arr.put(arr.length(), copyObject);
            }
            return arr;
        } catch (Exception e) {
            Log.e(TAG, "getListAccessFieldsForOcrSuite; E: " + e.getMessage());
            return null;
        }
    }

    public static JSONArray getListAccessFieldsForOcrDynamics(String ocrFieldName, String crmFieldType, JSONArray customFieldsArray, int onlyModule)
    {
        // Applies the same filter for dynamics: crm_type equal to crmFieldType, String or Memo,
        // with Memo shown as textarea. A null list throws at toString, and the catch returns null.
        try {
            JSONArray cField = new JSONArray(customFieldsArray.toString());
            JSONArray arr = new JSONArray();

            JSONObject jsObj;
            for (int i = 0; i < cField.length(); ++i)
            {
                jsObj = cField.getJSONObject(i);

                if (jsObj.optInt(CustomFields.PR_FIELD_SPECYFIC_FOR_JSON, onlyModule) != onlyModule)
                    continue;

                String crmT = jsObj.optString(CustomFields.PR_CRM_TYPE, "");
                if (!crmT.equalsIgnoreCase(crmFieldType) && !crmT.equalsIgnoreCase(CustomFields.STRING) && !crmT.equalsIgnoreCase("Memo"))
                    continue;

                JSONObject copyObject = new JSONObject( jsObj.toString() );
                String fType = "text";
                if (crmT.equalsIgnoreCase("Memo")) fType = "textarea";
                copyObject.put(CustomFields.PR_TYPE, CustomFields.STRING);
                copyObject.put(CustomFields.PR_FIELD_TYPE, fType);

                arr.put(arr.length(), copyObject);
            }
            return arr;
        } catch (Exception e) {
            Log.e(TAG, "getListAccessFieldsForOcrDynamics; E: " + e.getMessage());
            return null;
        }
    }


    public static JSONArray getListAccessFieldsForOcrSalesforce(String ocrFieldName, String crmFieldType, JSONArray customFieldsArray, int onlyModule)
    {
        // Applies the same filter with string and textarea as the types always accepted; for
        // example, crmFieldType "url" keeps the module's url, string and textarea fields.
        try {
            JSONArray cField = new JSONArray(customFieldsArray.toString());
            JSONArray arr = new JSONArray();

            JSONObject jsObj;
            for (int i = 0; i < cField.length(); ++i)
            {
                jsObj = cField.getJSONObject(i);

                if (jsObj.optInt(CustomFields.PR_FIELD_SPECYFIC_FOR_JSON, onlyModule) != onlyModule)
                    continue;

                String crmT = jsObj.optString(CustomFields.PR_CRM_TYPE, "");
                if (!crmT.equalsIgnoreCase(crmFieldType) &&
                        !crmT.equalsIgnoreCase(CustomFields.STRING) &&
                        !crmT.equalsIgnoreCase("textarea")) {
                    continue;
                }

                JSONObject copyObject = new JSONObject( jsObj.toString() );
                String fType = "text";
                if (crmT.equalsIgnoreCase("textarea")) fType = "textarea";
                copyObject.put(CustomFields.PR_TYPE, CustomFields.STRING);
                copyObject.put(CustomFields.PR_FIELD_TYPE, fType);

                arr.put(arr.length(), copyObject);
            }
            return arr;
        } catch (Exception e) {
            Log.e(TAG, "getListAccessFieldsForOcrSalesforce; E: " + e.getMessage());
            return null;
        }
    }

    public static JSONArray getListAccessFieldsSuite(JSONObject currentSet, JSONArray customFieldsArray, int onlyModule)
    {
        // Lists this module's fields not yet used in currentSet. Each result is a copy of its
        // source converted by suiteConvertJsonToUniversal; the conversion also writes type and
        // fieldType into the caller's source entry and swaps its options.
        try {
            JSONObject mod;

            String usedFields = getUsedCrmFieldToStr(currentSet);
            if (TextUtils.isEmpty(usedFields))
            {
                Log.e(TAG, "getListAccessFieldsSuite; empty usedfield str");
                return null;
            }

            JSONArray arr = new JSONArray();

            JSONObject src;
            for (int i = 0; i < customFieldsArray.length(); ++i) {
                src = customFieldsArray.getJSONObject(i);

                if (src.optInt(CustomFields.PR_FIELD_SPECYFIC_FOR_JSON, onlyModule) != onlyModule)
                    continue;

                String fName = src.optString(CustomFields.PR_CRM_FIELD);
                if (TextUtils.isEmpty(fName) || usedFields.contains("*" + fName + "*")) {
                    continue;
                }

                mod = new JSONObject( src.toString() );
                suiteConvertJsonToUniversal(src, mod);

                arr.put(arr.length(), mod);
            }
            return arr;
        } catch (Exception e) {
            Log.e(TAG, "getListAccessFieldsSuite; E: " + e.getMessage());
            return null;
        }
    }

    public static JSONArray getListAccessFieldsDynamics(JSONObject currentSet, JSONArray customFieldsArray, int onlyModule)
    {
        // Works like getListAccessFieldsSuite but uses the dynamics conversion; the source entries
        // also gain type and fieldType.
        try {
            JSONObject mod;

            String usedFields = getUsedCrmFieldToStr(currentSet);
            if (TextUtils.isEmpty(usedFields))
            {
                Log.e(TAG, "getListAccessFieldsDynamics; empty usedfield str");
                return null;
            }

            JSONArray arr = new JSONArray();

            JSONObject src;
            for (int i = 0; i < customFieldsArray.length(); ++i) {
                src = customFieldsArray.getJSONObject(i);

                if (src.optInt(CustomFields.PR_FIELD_SPECYFIC_FOR_JSON, onlyModule) != onlyModule)
                    continue;

                String fName = src.optString(CustomFields.PR_CRM_FIELD);
                if (TextUtils.isEmpty(fName) || usedFields.contains("*" + fName + "*")) {
                    continue;
                }

                mod = new JSONObject( src.toString() );
                dynamicsConvertJsonToUniversal(src, mod);

                arr.put(arr.length(), mod);
            }
            return arr;
        } catch (Exception e) {
            Log.e(TAG, "getListAccessFieldsDynamics; E: " + e.getMessage());
            return null;
        }
    }

    public static JSONArray getListAccessFieldsSalesforce(JSONObject currentSet, JSONArray customFieldsArray, int onlyModule)
    {
        // Works like getListAccessFieldsSuite but uses the salesforce conversion; the source
        // entries also gain type and fieldType.
        try {
            JSONObject mod;

            String usedFields = getUsedCrmFieldToStr(currentSet);
            if (TextUtils.isEmpty(usedFields))
            {
                Log.e(TAG, "getListAccessFieldsSalesforce; empty usedfield str");
                return null;
            }

            JSONArray arr = new JSONArray();

            JSONObject src;
            for (int i = 0; i < customFieldsArray.length(); ++i) {
                src = customFieldsArray.getJSONObject(i);

                if (src.optInt(CustomFields.PR_FIELD_SPECYFIC_FOR_JSON, onlyModule) != onlyModule)
                    continue;

                String fName = src.optString(CustomFields.PR_CRM_FIELD);
                if (TextUtils.isEmpty(fName) || usedFields.contains("*" + fName + "*")) {
                    continue;
                }

                mod = new JSONObject( src.toString() );
                salesforceConvertJsonToUniversal(src, mod);

                arr.put(arr.length(), mod);
            }
            return arr;
        } catch (Exception e) {
            Log.e(TAG, "getListAccessFieldsSalesforce; E: " + e.getMessage());
            return null;
        }
    }
}
