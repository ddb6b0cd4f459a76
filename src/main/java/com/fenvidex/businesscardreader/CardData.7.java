/*
 * Turns the fields of a scanned business card, read one at a time with getField(name, 0), into
 * JSON bodies for OroCRM and MS Dynamics, and reads an OroCRM reply for errors. Each builder walks
 * a card field name array alongside a CRM field name array of the same length, so index i in one
 * names the target of index i in the other. Values with no dedicated target, such as extra phones,
 * social handles, web, fax, department or company, are folded into the job title or the
 * description. The OroCRM builders wrap their object under "contact" or "lead", while the MS
 * Dynamics builders return a flat object. The Dynamics contact builder also calls
 * msDynamicsGetAccountId, which makes requests to find or create the parent account.
 */
package com.fenvidex.businesscardreader;

import android.content.Context;
import android.text.TextUtils;

import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every shown member is private, and the builders depend on the static arrays keeping their order.
 * Fields that others are merged into, such as JobDepartment before JobPosition, Company and Web
 * before Description, and the social fields before Description, must stay earlier in the arrays
 * than the field they feed.
 */
public class CardData {
    // Card fields, index-aligned with the OroCRM lead and contact field arrays below
    private static final String[] bcrFieldsForOroCrm = {"MiddleName", "FirstName", "LastName", "Work",
            "Mobile", "Fax", "JobDepartment",  "JobPosition", "Company", "Web", "Email", "StreetAddress",
            "City", "Region", "ZipCode",  "skype", "twitter", "facebook", "linkedin", "Description"};

    /**
     * Lead targets: Work, Mobile and Fax all map to phoneNumber, and the four social fields map to
     * the marker "soc", which is never sent as a key. An "address X" entry means key X inside the
     * address object.
     */
    private static final String[] crmFieldsForLeadOroCrm = {"middleName", "firstName", "lastName",
            "phoneNumber", "phoneNumber", "phoneNumber", "JobDepartment",  "jobTitle",
            "companyName", "website", "email", "address street", "address city",
            "address region", "address postalCode",  "soc","soc","soc","soc", "notes"};

    /**
     * Contact targets: Work and Mobile map to phoneNumber and become entries of a phones array,
     * while Fax maps to a plain "fax" key. The "address X" entries supply the sub-key after the
     * space.
     */
    private static final String[] crmFieldsForContactOroCrm = {"middleName", "firstName", "lastName",
            "phoneNumber", "phoneNumber", "fax", "JobDepartment",  "jobTitle",
            "companyName", "website", "email", "address street", "address city",
            "address region", "address postalCode",  "skype","twitter","facebook","linkedIn", "description"};

    /**
     * Unlike the OroCRM list, this one includes Country, giving 21 entries. The local crm_fields
     * arrays in the MS Dynamics builders must match it by index.
     */
    private static final String[] bcrFieldsForStandartCrm = {"MiddleName", "FirstName", "LastName", "Work",
            "Mobile", "Fax", "JobDepartment", "JobPosition", "Company", "Web", "Email", "StreetAddress",
            "City", "Region", "ZipCode", "Country", "skype", "twitter", "facebook", "linkedin", "Description"};


    private JSONObject getContactJsonForOroCrm() {

        // The loop indexes both arrays with the same i, so a length mismatch returns null here
        // instead of reading past the end of the shorter array.
        if (bcrFieldsForOroCrm.length != crmFieldsForContactOroCrm.length) {
            Log.e("CardData","getContactJsonForOroCrm; bcrFieldsForOroCrm.length != crmFieldsForContactOroCrm.length");
            return null;
        }

        JSONArray jsonArrayEmails = new JSONArray();
        JSONArray jsonArrayPhones = new JSONArray();

        // These flags record whether at least one email, phone or address was added, which
        // controls both the primary marking and whether the collection is emitted at all.
        boolean fEmail = false;
        boolean fPhone = false;
        boolean fAddress = false;
        // JobDepartment, Web and Company are held back rather than sent, then merged into
        // JobPosition and Description later in the same loop.
        String jobDepartment = "";
        String web = "";
        String company = "";

        JSONObject jo = null;

        try {
            jo = new JSONObject();
            JSONObject joAddress = null;
            String val;

            for (int i=0;i<bcrFieldsForOroCrm.length;i++) {
                val = getField(bcrFieldsForOroCrm[i], 0).trim();

                // Department is only remembered here, because JobPosition comes right after it in
                // the array and appends it.
                if (bcrFieldsForOroCrm[i].equalsIgnoreCase("JobDepartment")) {
                    jobDepartment = val;
                }
                else if (bcrFieldsForOroCrm[i].equalsIgnoreCase("Web")
                        && !TextUtils.isEmpty(val)) {
                    web = val;
                }
                else if (bcrFieldsForOroCrm[i].equalsIgnoreCase("Company")) {
                    // Company is never written under companyName; it only reaches the description.
                    company = val.trim();
                }
                else if (bcrFieldsForOroCrm[i].equalsIgnoreCase("Email")) {

                    if (!TextUtils.isEmpty(val)) {

                        if (!Utils.isEmailValid(val)) {
                            // Several addresses separated by spaces: the first valid one is primary
                            if (val.contains(" "))
                            {
                                String[] strArr = val.split(" ");
                                for (String _s : strArr){
                                    if (Utils.isEmailValid(_s)) {
                                        boolean isPrimary = false;
                                        if (!fEmail) {
                                            isPrimary = true;
                                            fEmail = true;
                                        }
                                        jsonArrayEmails.put(getSubJsonForOroCrm("email", _s, isPrimary));
                                    }
                                }
                                if (!fEmail) {
                                    val = val.replace(" ", "");
                                }
                            }
                        }
                        else {
                            jsonArrayEmails.put(getSubJsonForOroCrm("email", val, true));
                            fEmail = true;
                        }

                        // This also covers a value without spaces that fails validation, which is
                        // stored as it is and marked primary, so a non-empty email always yields
                        // one entry.
                        if (!fEmail) {
                            jsonArrayEmails.put(getSubJsonForOroCrm("email", val, true));
                            fEmail = true;
                        }
                    }
                }
                else if (crmFieldsForContactOroCrm[i].equalsIgnoreCase("phoneNumber") && !TextUtils.isEmpty(val)) {
                    jsonArrayPhones.put(getSubJsonForOroCrm("phone", val, !fPhone));
                    if (!fPhone) {
                        fPhone = true;
                    }
                }
                else if (crmFieldsForContactOroCrm[i].contains("address") && !TextUtils.isEmpty(val)) {
                    if (!fAddress) {
                        joAddress = new JSONObject();
                        fAddress = true;
                    }
                    String[] sArrFields = crmFieldsForContactOroCrm[i].split(" ");
                    joAddress.put(sArrFields[1], val);
                }
                else
                {
                    // With notes "Met at fair", company "Acme" and web "acme.com", this gives "Met
                    // at fair;\r Acme;\r acme.com". Empty notes leave a leading ";" because trim
                    // removes only whitespace.
                    if (bcrFieldsForOroCrm[i].equalsIgnoreCase("Description")) {
                        if (!TextUtils.isEmpty(company)) {
                            val = String.format("%s;\r %s", val, company).trim();
                        }

                        if (!TextUtils.isEmpty(web)) {
                            val = String.format("%s;\r %s", val, web).trim();
                        }
                    }

                    // For example, "Manager" plus department "Sales" becomes "Manager Sales". An
                    // empty position becomes just "Sales" after trim.
                    if (bcrFieldsForOroCrm[i].equalsIgnoreCase("JobPosition") && !TextUtils.isEmpty(jobDepartment)) {
                        val = String.format("%s %s",val, jobDepartment).trim();
                    }

                    if (!TextUtils.isEmpty(val)) {
                        jo.put(crmFieldsForContactOroCrm[i], val);
                    }
                }
            }

            // The contact format takes a list of addresses, so the single collected address is
            // wrapped in a one-element array.
            if (fAddress) {
                JSONArray joAddresses = new JSONArray();
                joAddresses.put(joAddress);
                jo.put("addresses", joAddresses);
            }

            if (fPhone) {
                jo.put("phones", jsonArrayPhones);
            }

            if (fEmail) {
                jo.put("emails", jsonArrayEmails);
            }

            JSONObject joMain = new JSONObject();
            joMain.put("contact", jo);
            return joMain;
        }
        catch (Exception e) {
            Log.e("CardData","getContactJsonForOroCrm; E:"+e.getMessage());
            return null;
        }

    }

    private JSONObject getLeadJsonForOroCrm()
    {
        // Same guard as in the contact builder: both arrays are read with one index.
        if (bcrFieldsForOroCrm.length != crmFieldsForLeadOroCrm.length) {
            Log.e("CardData", "getLeadJsonForOroCrm; bcrFieldsForOroCrm.length != crmFieldsForLeadOroCrm.length");
            return null;
        }

        String jobDepartment = "";
        // socIMs and extPhones collect "Name:value;\r" pieces that end up in the notes, since the
        // lead format here gets one phoneNumber and no social keys.
        String socIMs = "";
        String extPhones = "";
        boolean fAddress = false;
        boolean fExtPhones = false;
        JSONObject jo = null;

        try {
            jo = new JSONObject();
            JSONObject joAddress = null;
            String val;

            for (int i = 0; i < bcrFieldsForOroCrm.length; i++) {
                val = getField(bcrFieldsForOroCrm[i], 0).trim();

                if (bcrFieldsForOroCrm[i].equalsIgnoreCase("JobDepartment")) {
                    jobDepartment = val;
                } else if (crmFieldsForLeadOroCrm[i].equalsIgnoreCase("soc") && !TextUtils.isEmpty(val)) {
                    // For example, Skype "john" adds "skype:john;\r". The social fields precede
                    // Description, so the text is complete when notes are built.
                    socIMs += String.format("%s:%s;\r", bcrFieldsForOroCrm[i], val);
                } else {
                    // Only the first phone goes to phoneNumber; the others are appended to the notes
                    if (crmFieldsForLeadOroCrm[i].equalsIgnoreCase("phoneNumber") && !TextUtils.isEmpty(val)) {
                        // The first non-empty phone falls through and is written under
                        // phoneNumber. Each later one, for example Mobile "555", adds
                        // "Mobile:555;\r" and is skipped by continue.
                        if(fExtPhones) {
                            extPhones += String.format("%s:%s;\r", bcrFieldsForOroCrm[i], val);
                            continue;
                        }
                        fExtPhones = true;
                    }

                    if (crmFieldsForLeadOroCrm[i].contains("address") && !TextUtils.isEmpty(val) ) {
                        if (!fAddress) {
                            joAddress = new JSONObject();
                            fAddress = true;
                        }
                        String[] sArrFields = crmFieldsForLeadOroCrm[i].split(" ");
                        // The lead takes a single address object, sent as "address" rather than as
                        // an array.
                        joAddress.put(sArrFields[1], val);
                    }
                    else {
                        // Extra phones are appended before the social handles, giving notes such
                        // as "Met at fair Mobile:555;\r skype:john;".
                        if (bcrFieldsForOroCrm[i].equalsIgnoreCase("Description") && !TextUtils.isEmpty(extPhones)) {
                            val = String.format("%s %s",val, extPhones).trim();
                        }

                        if (bcrFieldsForOroCrm[i].equalsIgnoreCase("Description") && !TextUtils.isEmpty(socIMs)) {
                            val = String.format("%s %s",val, socIMs).trim();
                        }

                        if (bcrFieldsForOroCrm[i].equalsIgnoreCase("JobPosition") && !TextUtils.isEmpty(jobDepartment)) {
                            val = String.format("%s %s",val, jobDepartment).trim();
                        }

                        if (!TextUtils.isEmpty(val)) {
                            jo.put(crmFieldsForLeadOroCrm[i], val);
                        }
                    }
                }
            }

            // The lead name prefers the company. Without one it is "First Last", which is a single
            // space when both names are empty.
            if (!TextUtils.isEmpty(getField("Company", 0))) {
                jo.put("name", getField("Company", 0));
            }
            else {
                jo.put("name", getField("FirstName", 0) + " " + getField("LastName", 0));
            }

            jo.put("dataChannel", 1);

            if (fAddress) {
                jo.put("address", joAddress);
            }

            JSONObject joMain = new JSONObject();
            joMain.put("lead", jo);
            return joMain;
        }
        catch (Exception e) {
            Log.e("CardData","getLeadJsonForOroCrm; E:"+e.getMessage());
            return null;
        }
    }

    /**
     * Searches depth first through object values and through objects inside arrays. It stops at
     * the first "errors" array, records it and returns true; an empty, unparsable or error-free
     * reply returns false.
     */
    private boolean obtainErrorOraCrm(final String strFromServer) {

        if (TextUtils.isEmpty(strFromServer)) { return false; }

        try {
            JSONObject jsonObj = new JSONObject(strFromServer);
            String key;
            Iterator<?> keys = jsonObj.keys();

            // Searches the response recursively for the first "errors" array
            while (keys.hasNext()) {
                // The key is cast to String because org.json object keys are strings, while the
                // iterator here is untyped.
                key = (String) keys.next();
                JSONObject jo = jsonObj.optJSONObject(key);

                if (jo != null) {
                    // For example, {"contact":{"errors":["Name required"]}} records "CONTACT -
                    // Name required". Only the first error in the array is used.
                    JSONArray joErr = jo.optJSONArray("errors");
                    if (joErr != null) {
                        ErrorLog.set(0, key.toUpperCase() + " - " + joErr.get(0),
                                "", false, ErrorLog.TypeTask.SAVE);
                        return true;
                    }
                    else {
                        // A nested object without "errors" is searched again through its JSON
                        // text, so the recorded key is the one directly holding the array.
                        if (obtainErrorOraCrm(jo.toString()))
                            return true;
                    }
                }
                else {
                    // A value that is neither an object nor an array gives a null array here, so
                    // the loop runs zero times and the search moves to the next key.
                    JSONArray jsonArr = jsonObj.optJSONArray(key);
                    for (int i = 0; i < (jsonArr != null ? jsonArr.length() : 0); i++) {
                        JSONObject joArr = jsonArr.getJSONObject(i);
                        if (joArr != null) {
                            if (obtainErrorOraCrm(joArr.toString()))
                                return true;
                        }
                    }
                }
            }
            return false;
        }
        catch (Exception e) {
            Log.e("CardData","obtainErrorOraCrm; E: "+e.getMessage());
            return false;
        }
    }


    /**
     * Builds a {"value": ..., "enum": ...} pair and returns null if building it throws.
     */
    private JSONObject getAmoCrmFieldItem(String value, String contactTypeName) {
        try {
        JSONObject jsonFields = new JSONObject();
        jsonFields.put("value", value);
        jsonFields.put("enum", contactTypeName);
        return jsonFields;
        }
        catch (Exception ignore) {  }
        return null;
    }

    private JSONObject msDynamicsGetLeadJson(Context context) {

        // Local target names, index-aligned with bcrFieldsForStandartCrm. "soc" marks social
        // fields that go to the description, and "email" is never used as a key because the Email
        // branch always continues.
        String[] crm_fields = {"MiddleName", "FirstName", "LastName", "Telephone1", "MobilePhone",
                "Fax", "Department", "JobTitle", "CompanyName", "WebSiteUrl", "email",
                "Address1_Line1", "Address1_City", "Address1_StateOrProvince", "Address1_PostalCode",
                "Address1_Country", "soc", "soc", "soc", "soc", "Description"
        };


        boolean isEmailFound = false;
        String jobDepartment = "";
        String middleName = "";
        String socIMs = "";

        // This is a localized label used to prefix the department when there is no job title.
        String jobDepartmentKey = context.getString(R.string.JobDepartment);

        JSONObject jo = null;

        try {
            jo = new JSONObject();

            for (int i = 0; i < bcrFieldsForStandartCrm.length; i++) {
                String val = getField(bcrFieldsForStandartCrm[i], 0).trim();

                // For Description, the card value is replaced by the DescrWithoutUrls field before
                // any merging.
                if ("Description".equalsIgnoreCase(bcrFieldsForStandartCrm[i])) {
                    val = getField("DescrWithoutUrls", 0).trim();
                }

                // MiddleName precedes FirstName, so it can be held here and merged: "John" and
                // "Paul" become "John Paul". An empty middle name falls through and is dropped as
                // empty.
                if (bcrFieldsForStandartCrm[i].equalsIgnoreCase("MiddleName") && !TextUtils.isEmpty(val)) {
                    middleName = val;
                    continue;
                }

                if (bcrFieldsForStandartCrm[i].equalsIgnoreCase("FirstName")) {
                    val = String.format("%s %s", val, middleName).trim();
                }

                // An empty department falls into the else branch, where it is discarded as an
                // empty value.
                if (bcrFieldsForStandartCrm[i].equalsIgnoreCase("JobDepartment") && !TextUtils.isEmpty(val)) {
                    jobDepartment = val;
                }
                else {
                    // For example, "Manager" with "Sales" gives "Manager (Sales)", and an empty
                    // title gives the label, then ": Sales".
                    if (bcrFieldsForStandartCrm[i].equalsIgnoreCase("JobPosition") && !TextUtils.isEmpty(jobDepartment)) {
                        if (TextUtils.isEmpty(val)) {
                            val = jobDepartmentKey + ": " + jobDepartment;
                        }
                        else {
                            val = String.format("%s (%s)",val, jobDepartment);
                        }
                    }

                    if (bcrFieldsForStandartCrm[i].equalsIgnoreCase("Email") && !TextUtils.isEmpty(val)) {
                        // At most two valid addresses are taken from a space-separated list
                        int x = 1;
                        boolean isEmailAdded = false;
                        if (!Utils.isEmailValid(val) && val.contains(" ")) {
                            String[] strArr = val.split(" ");
                            for (String _s : strArr) {
                                if (Utils.isEmailValid(_s)) {
                                    if (isEmailAdded) {
                                        jo.put("EMailAddress" + x, _s);
                                        x++;
                                        isEmailFound = true;
                                        break;
                                    }
                                    jo.put("EMailAddress" + x, _s);
                                    x++;
                                    val = _s;
                                    isEmailAdded = true;
                                    isEmailFound = true;
                                }
                            }
                        }

                        // Runs when nothing valid was split out. The spaces are removed and the
                        // result is stored under the current slot, which is EMailAddress1.
                        if (!isEmailFound) {
                            String _s = val.replace(" ", "");
                            jo.put("EMailAddress" + x, _s);
                            isEmailFound = true;
                        }
                        continue;
                    }

                    if (crm_fields[i].equalsIgnoreCase("soc") && !TextUtils.isEmpty(val)) {
                        // The trim also removes each trailing "\r", so two handles accumulate as
                        // "skype:john;twitter:jd;".
                        socIMs = String.format("%s%s:%s;\r", socIMs, bcrFieldsForStandartCrm[i], val).trim();
                        continue;
                    }

                    if (bcrFieldsForStandartCrm[i].equalsIgnoreCase("Description")) {
                        // The social handles come before the card description, separated by a
                        // space.
                        val = (socIMs + " " + val).trim();
                    }

                    if (!TextUtils.isEmpty(val)) {
                        // The job title is cut to its first 99 characters, so a merged "title
                        // (department)" stays within that length.
                        if (bcrFieldsForStandartCrm[i].equalsIgnoreCase("JobPosition") && val.length() > 99) {
                            val = val.substring(0, 99);
                        }
                        jo.put(crm_fields[i], val);
                    }
                }
            }

            // Every lead gets this fixed subject.
            jo.put("Subject", "Business Card Reader");

            if (Utils.isCampaign(context)) {
                String campaignId = Crm.getTmp2Value(context, "campaign_id");
                if (!TextUtils.isEmpty(campaignId)) {
                    // The campaign is sent as a reference object whose id is placed directly into
                    // the JSON text.
                    jo.put("CampaignId", new JSONObject(String.format("{ \"Id\": \"%s\"," +
                            "\"LogicalName\": \"campaign\"}", campaignId)));
                }
            }
            return jo;

        }
        catch (Exception e) {
            Log.e("CardData","msDynamicsGetLeadJson; E: "+e.getMessage());
            return null;
        }
    }

    private JSONObject msDynamicsGetContactJson(Context context) {

        // This matches the lead list except that index 8 is "Company". The Company branch below
        // always continues, so that key is never written.
        String[] crm_fields = {"MiddleName", "FirstName", "LastName", "Telephone1", "MobilePhone",
                "Fax", "Department", "JobTitle", "Company", "WebSiteUrl", "email",
                "Address1_Line1", "Address1_City", "Address1_StateOrProvince", "Address1_PostalCode",
                "Address1_Country", "soc", "soc", "soc", "soc", "Description"
        };


        boolean isEmailFound = false;
        String middleName = "";
        String socIMs = "";

        // These are localized labels used when the company and the department are placed in the
        // description.
        String companyKey = context.getString(R.string.Company);
        String jobDepartmentKey = context.getString(R.string.JobDepartment);

        JSONObject jo = null;

        try {
            jo = new JSONObject();

            for (int i = 0; i < bcrFieldsForStandartCrm.length; i++) {
                String val = getField(bcrFieldsForStandartCrm[i], 0).trim();

                if ("Description".equalsIgnoreCase(bcrFieldsForStandartCrm[i])) {
                    val = getField("DescrWithoutUrls", 0).trim();
                }

                if (bcrFieldsForStandartCrm[i].equalsIgnoreCase("MiddleName") && !TextUtils.isEmpty(val)) {
                    middleName = val;
                    continue;
                }

                if (bcrFieldsForStandartCrm[i].equalsIgnoreCase("FirstName")) {
                    val = String.format("%s %s", val, middleName).trim();
                }

                // Web and fax go to the description
                if (bcrFieldsForStandartCrm[i].equalsIgnoreCase("Web") || bcrFieldsForStandartCrm[i].equalsIgnoreCase("Fax")) {
                    if (!TextUtils.isEmpty(val)) {
                        socIMs = String.format("%s %s: %s;\r", socIMs, bcrFieldsForStandartCrm[i], val).trim();
                    }
                    continue;
                }

                if (crm_fields[i].equalsIgnoreCase("soc") && !TextUtils.isEmpty(val)) {
                    socIMs = String.format("%s %s: %s;\r", socIMs, bcrFieldsForStandartCrm[i], val).trim();
                    continue;
                }

                // The company is linked as parent account; without an account id it goes to the description
                if (bcrFieldsForStandartCrm[i].equalsIgnoreCase("Company")) {
                    if (!TextUtils.isEmpty(val)) {
                        // This makes network requests for each card with a company. A found or
                        // created id links the contact to that account, and any failure puts
                        // "Company: Acme;" in the description instead.
                        String accountId = msDynamicsGetAccountId(context, val.trim());
                        if (!TextUtils.isEmpty(accountId)) {
                            jo.put("ParentCustomerId", new JSONObject(String.format("{ \"Id\": \"%s\"," +
                                    "\"LogicalName\": \"account\"}",accountId)));
                        }
                        else {
                            socIMs = String.format("%s %s: %s;\r", socIMs, companyKey, val).trim();
                        }
                    }
                    continue;
                }

                // Unlike the lead builder, the department is not appended to the job title; it
                // goes to the description with its label.
                if (bcrFieldsForStandartCrm[i].equalsIgnoreCase("JobDepartment") && !TextUtils.isEmpty(val)) {
                    socIMs = String.format("%s %s: %s;\r", socIMs, jobDepartmentKey, val).trim();
                }
                else {

                    if (bcrFieldsForStandartCrm[i].equalsIgnoreCase("Email") && !TextUtils.isEmpty(val)) {
                        // The email handling is the same as in the lead builder: at most two valid
                        // addresses, otherwise the value with its spaces removed in EMailAddress1.
                        int x = 1;
                        boolean isEmailAdded = false;
                        if (!Utils.isEmailValid(val) && val.contains(" ")) {
                            String[] strArr = val.split(" ");
                            for (String _s : strArr) {
                                if (Utils.isEmailValid(_s)) {
                                    if (isEmailAdded) {
                                        jo.put("EMailAddress" + x, _s);
                                        x++;
                                        isEmailFound = true;
                                        break;
                                    }
                                    jo.put("EMailAddress" + x, _s);
                                    x++;
                                    val = _s;
                                    isEmailAdded = true;
                                    isEmailFound = true;
                                }
                            }
                        }

                        if (!isEmailFound) {
                            String _s = val.replace(" ", "");
                            jo.put("EMailAddress" + x, _s);
                            isEmailFound = true;
                        }
                        continue;
                    }

                    if (bcrFieldsForStandartCrm[i].equalsIgnoreCase("Description")) {
                        val = (socIMs + " " + val).trim();
                    }

                    if (!TextUtils.isEmpty(val)) {
                        if (bcrFieldsForStandartCrm[i].equalsIgnoreCase("JobPosition") && val.length() > 99) {
                            val = val.substring(0, 99);
                        }
                        jo.put(crm_fields[i], val);
                    }
                }
            }
            return jo;
        }
        catch (Exception e) {
            Log.e("CardData","msDynamicsGetContactJson; E: "+e.getMessage());
            return null;
        }
    }

    // Looks up an account by name and creates it when none is found
    private String msDynamicsGetAccountId(Context context, String accountValue)
    {
        try {
            // The account set path is appended to the CRM base URL, whose trailing characters are
            // trimmed by Utils.trimEndingW before joining.
            String url1 = "/xrmservices/2011/organizationdata.svc/AccountSet";
            // Up to 20 matches are requested, but only the first one's AccountId is used.
            String param6 = "$select=Name,AccountId&$top=20";
            // Single quotes are doubled to escape them inside the OData string literal
            String filterStr = "$filter=" + URLEncoder.encode(String.format("Name eq '%s'",accountValue.replace("'", "''")),"UTF-8");

            // The returned array holds the status code text in [0] and the body in [1], as read
            // below. A null result ends the lookup with null.
            String sArr[] = Crm.msDynamicsRequest(context,String.format("%s%s",Utils.trimEndingW(Crm.getCrmUrl(context)), url1 + "?" + param6 + "&" + filterStr),
                                                      1, "", "", true);

            if (sArr == null) {
                return null;
            }

            Log.d("CardData",String.format("msDynamicsGetAccountId seek res: code - %s;  response - %s ", sArr[0],sArr[1]));

            // Parsing with default 0 means an unreadable status also fails this check and returns
            // null.
            if (Utils.strToInt(sArr[0],0) != HttpURLConnection.HTTP_OK) {
                Log.e("CardData",String.format("msDynamicsGetAccountId code <> 200 "));
                return null;
            }

            JSONObject jsonObj = new JSONObject(sArr[1]);

            // The reply is expected as {"d":{"results":[...]}}, and a missing key throws into the
            // catch, which returns null.
            JSONObject dObj = jsonObj.getJSONObject("d");
            JSONArray jsonArr = dObj.getJSONArray("results");

            if (jsonArr.length() > 0) {
                JSONObject jo = jsonArr.getJSONObject(0);
                // optString gives "" when AccountId is absent, which the caller treats like a
                // failed lookup.
                return jo.optString("AccountId");
            }

            // With no match, an account named after the card's company is created. Only status 201
            // with a {"d":{"AccountId":...}} body gives an id.
            JSONObject joEntity = new JSONObject().put("Name",accountValue);
            sArr = Crm.msDynamicsRequest(context, String.format("%s%s",Utils.trimEndingW(Crm.getCrmUrl(context)), url1),
                                         3, "", joEntity.toString(), true);

            if (sArr == null) {
                return null;
            }

            // Only the first 100 characters of the body are logged.
            Log.d("CardData",String.format("msDynamicsGetAccountId create acc res: code - %s;  response - %s ", sArr[0],
                    sArr[1].substring(0,Math.min(sArr[1].length(),100))));

            if (Utils.strToInt(sArr[0],0) != HttpURLConnection.HTTP_CREATED) {
                Log.e("CardData","msDynamicsGetAccountId code <> 201 ");
                return null;
            }

            jsonObj = new JSONObject(sArr[1]);
            jsonObj = jsonObj.getJSONObject("d");

            return jsonObj.optString("AccountId");

        }
        catch (Exception e) {
            Log.e("CardData","msDynamicsGetAccountId; E: "+e.getMessage());
            return null;
        }
    }

}
