/*
 * Turns the scanned card fields returned by getField into a new record on one of two CRM back
 * ends. For Salesforce it builds a JSON object from two parallel name tables and, for contacts,
 * links the record to a company account that it finds or creates through the search and sobjects
 * REST calls. For the BPM service it builds a lead or a contact payload. City, region and country
 * names are resolved to record ids, and any text that has no field of its own is folded into
 * Notes. Every BPM call goes through requestToBpmCrm, which adds the auth cookie and CSRF token
 * and logs in again once on a 401.
 */
package com.fenvidex.businesscardreader;

import android.content.Context;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class CardData {
    /**
     * Shared across all instances; it is set to false just before ErrorLog.set records an
     * invalid-email or empty-last-name error, and the shown code never sets it back to true.
     */
    public static boolean NEED_SEND_ERROR = true;
    /**
     * Card field names for both BPM payloads; index i pairs with index i of the local lead or
     * contact table, so all three tables must stay the same length and in the same order.
     */
    private static final String[] bcrFieldsForBpmCrm = {"MiddleName", "FirstName", "LastName", "Work", "Mobile", "Fax",
            "Company", "JobDepartment", "JobPosition", "Web", "Email", "StreetAddress", "City", "Region", "ZipCode",
            "Country", "skype", "twitter", "facebook", "linkedin", "DescrWithoutUrls"};
    /**
     * Card field names for Salesforce, paired by index with crmFieldsForSalesForceCrm; MiddleName
     * comes before FirstName and JobDepartment before JobPosition, so the saved value is ready
     * when the later field is built.
     */
    private static final String[] bcrFieldsForSalesForceCrm = {"MiddleName", "FirstName", "LastName", "Company", "Work",
            "Mobile", "Fax", "JobDepartment", "JobPosition", "Web", "Email", "StreetAddress", "City", "Region",
            "ZipCode", "Country", "DescrWithoutUrls", "LeadStatus", "Latitude", "Longitude"};
    /**
     * Salesforce field names, one per entry of bcrFieldsForSalesForceCrm at the same index; both
     * tables hold 20 entries.
     */
    private static final String[] crmFieldsForSalesForceCrm = {"MiddleName", "FirstName", "LastName", "Company",
            "Phone", "MobilePhone", "Fax", "Department", "Title", "Website", "Email", "Street", "City", "State",
            "PostalCode", "Country", "Description", "Status", "Latitude", "Longitude"};
    /**
     * Salesforce field names that are written into Description as text instead of being sent as
     * fields; this class only reads it, and while it is null the exclusion step is skipped.
     */
    private String[] arrExcludeSalesForceFld = null;

    /**
     * Returns the Id of the account whose Name equals the company name, ignoring case; returns ""
     * when there is no response, no match or an empty result, and null on any exception or a
     * non-200 code.
     */
    private String searchSalesForceAccountId(Context ctx, String companyName, String accessToken) {

        try {
            // The cleaned name is used both in the FIND query and in the exact-name comparison
            // below.
            companyName = corectionStringForSearch(companyName);
            String query = "FIND {" + companyName + "} IN Name Fields RETURNING account(id,Name)";

            JSONArray paramArr = new JSONArray();
            JSONObject param = new JSONObject();
            param.put("value", query);
            param.put("key", "q");
            paramArr.put(0, param);
            JSONObject params = new JSONObject();
            params.put("isParam", true);
            params.put("params", paramArr);

            String crmUrl = Crm.getCrmUrl(ctx);
            String urlSearch = String.format("%ssearch/", "services/data/v20.0/");
            urlSearch = Crm.getSalesForceCrmApiSaveUrl(crmUrl, urlSearch);

            Log.d("CardData", "searchSalesForceAccountId; url " + urlSearch + ";  company - " + companyName);
            String response[] = Crm.salesforceRequest(ctx, accessToken, urlSearch, 1, params.toString(), true);
            // An absent response counts as "not found", which makes getSalesForceAccountId go on
            // to create the account.
            if (response == null) return "";

            if ("200".equalsIgnoreCase(response[0])) {
                JSONArray arrFound = new JSONArray(response[1]);
                if (arrFound.length() == 0) return "";

                for (int i = 0; i < arrFound.length(); i++) {
                    JSONObject value = (JSONObject) arrFound.get(i);
                    String companyNameFound = value.getString("Name");
                    // The search can return partial matches, so only an exact name match (ignoring
                    // case) is accepted; for "Acme", an account named "Acme Ltd" is skipped.
                    if (companyName.equalsIgnoreCase(companyNameFound)) {
                        return value.optString("Id");
                    }
                }
                return "";
            }
        } catch (Exception e) {
            Log.e("CardData", String.format("searchSalesForceAccountId; E %s", e.getMessage()));
            return null;
        }
        return null;
    }

    /**
     * Creates an account with the given name and returns its id; returns "" when there is no
     * response and null on a non-201 code, on success=false or on an exception.
     */
    private String addSalesForceAccount(Context ctx, String companyName, String accessToken) {

        try {
            String crmUrl = Crm.getCrmUrl(ctx);
            String urlSearch = String.format("%ssobjects/%s/", "services/data/v20.0/", "account");
            urlSearch = Crm.getSalesForceCrmApiSaveUrl(crmUrl, urlSearch);

            JSONObject params = new JSONObject().put("name", companyName);

            Log.d("CardData", "addSalesForceAccount; url = " + urlSearch + "; jsonData = " + params.toString(), 5);
            String response[] = Crm.salesforceRequest(ctx, accessToken, urlSearch, 3, params.toString(), true);
            if (response == null) return "";

            // Only a 201 reply whose body has success=true yields an id.
            if ("201".equalsIgnoreCase(response[0])) {
                JSONObject jsonRes = new JSONObject(response[1]);
                boolean isCreated = jsonRes.optBoolean("success");
                if (isCreated) {
                    return jsonRes.getString("id");
                }
            }
        } catch (Exception e) {
            Log.e("CardData", String.format("addSalesForceAccount; E %s", e.getMessage()));
            return null;
        }
        return null;
    }

    /**
     * Finds or creates the account: "" for a blank name, null when the search failed, otherwise
     * the found id or the result of addSalesForceAccount.
     */
    private String getSalesForceAccountId(Context ctx, String companyName, String accessToken) {

        if (TextUtils.isEmpty(companyName.trim())) {
            return "";
        }

        // A null result means the search itself failed, so no account is created in that case;
        // this avoids making a duplicate when the lookup could not run.
        String accountId = searchSalesForceAccountId(ctx, companyName, accessToken);
        if (accountId == null) {
            return null;
        }

        if (!TextUtils.isEmpty(accountId)) {
            Log.d("CardData", String.format("getSalesForceAccountId found Id - %s", accountId));
            return accountId;
        } else {
            accountId = addSalesForceAccount(ctx, companyName, accessToken);
        }
        return accountId;
    }

    /**
     * Builds the Salesforce payload by walking the two parallel field tables; returns null when an
     * exception occurs or when the email field holds no address at all, and isLeadSave chooses
     * between lead and contact field rules.
     */
    private JSONObject getSalesForceDataJson(Context ctx, boolean isLeadSave, String accessToken) {
        Log.d("CardData", "getSalesForceDataJson; ", 5);
        boolean isExcludeFld = arrExcludeSalesForceFld != null;
        String middleName = "";
        String jobTitle = "";
        String excludedStr = "";
        String addStr = "";
        String accountId = "";

        JSONObject jsonObject = new JSONObject();
        // fill json
        try {
            for (int i = 0; i < bcrFieldsForSalesForceCrm.length; i++) {
                String fld = getField(bcrFieldsForSalesForceCrm[i], 0);
                // MiddleName is held back and never sent on its own, and for leads JobDepartment
                // is held back too; both are merged into later fields.
                if (bcrFieldsForSalesForceCrm[i].equalsIgnoreCase("MiddleName")) {
                    middleName = fld;
                    continue;
                } else if (bcrFieldsForSalesForceCrm[i].equalsIgnoreCase("JobDepartment") && isLeadSave) {
                    jobTitle = fld;
                    continue;
                }

                // Example: FirstName "John" with MiddleName "Paul" is sent as "John Paul".
                if (bcrFieldsForSalesForceCrm[i].equalsIgnoreCase("FirstName") && !TextUtils.isEmpty(middleName)) {
                    fld = String.format("%s %s", fld, middleName).trim();
                }
                // Leads only: JobPosition "Manager" with JobDepartment "Sales" becomes "Manager
                // (Sales)"; for contacts the department keeps its own Department field.
                if (isLeadSave && bcrFieldsForSalesForceCrm[i].equalsIgnoreCase("JobPosition") && !TextUtils.isEmpty(jobTitle)) {
                    fld = String.format("%s (%s)", fld, jobTitle).trim();
                }

                String crmFld = crmFieldsForSalesForceCrm[i];
                if (!TextUtils.isEmpty(fld)) {
                    // Contact rules: Website, Latitude, Longitude and Status are dropped, Company
                    // becomes an account link, and address fields take the Mailing prefix.
                    if (!isLeadSave) {
                        if ((crmFld.equalsIgnoreCase("Website"))
                                || (crmFld.equalsIgnoreCase("Latitude"))
                                || (crmFld.equalsIgnoreCase("Longitude"))
                                || (crmFld.equalsIgnoreCase("Status"))) {
                            continue;
                        } else if (crmFld.equalsIgnoreCase("Company")) {
                            // These characters are removed from the name before it is used for the
                            // account search and creation.
                            String companyName = fld.replaceAll("[!{}():%^-]", "").trim();
                            if (TextUtils.isEmpty(companyName)) continue;

                            // The company text itself is never sent for contacts; only a non-empty
                            // account id is added, as accountid.
                            accountId = getSalesForceAccountId(ctx, companyName, accessToken);

                            if (!TextUtils.isEmpty(accountId)) {
                                jsonObject.put("accountid", accountId);
                            }
                            continue;
                        } else if ((crmFld.equalsIgnoreCase("Street"))
                                || (crmFld.equalsIgnoreCase("City"))
                                || (crmFld.equalsIgnoreCase("State"))
                                || (crmFld.equalsIgnoreCase("Country"))
                                || (crmFld.equalsIgnoreCase("PostalCode"))) {
                            // For example Street becomes MailingStreet; the exclusion check below
                            // compares this prefixed name.
                            crmFld = "Mailing" + crmFld;
                        }
                    }

                    // A value that fails the single-address check is split into addresses; with
                    // none found the whole save is cancelled by returning null.
                    if (crmFieldsForSalesForceCrm[i].equalsIgnoreCase("Email") && !Utils.isEmailValid(fld)) {
                        String[] arrEmails = Utils.getEmailsArrFromLine(fld);
                        if (arrEmails == null) {
                            NEED_SEND_ERROR = false;
                            ErrorLog.set(0, ctx.getString(R.string.invalid_email_address) + " - " + fld,
                                    "", true, ErrorLog.TypeTask.SAVE);
                            return null;

                        } else {
                            fld = arrEmails[0];
                            if (arrEmails.length > 1) {
                                addStr = ctx.getString(R.string.additional_email) + " ";
                                for (int k = 1; k < arrEmails.length; k++) {
                                    addStr = String.format("%s%s; ", addStr, arrEmails[k]);
                                }
                            }
                        }
                    }

                    // Titles longer than 127 characters are cut to their first 126.
                    if (crmFieldsForSalesForceCrm[i].equalsIgnoreCase("Title") && fld.length() > 127) {
                        fld = fld.substring(0, 126);
                    }

                    // Description comes after Email and after all address and job fields in the
                    // table, so addStr and most of excludedStr are complete here; excluded fields
                    // listed after Description never reach it.
                    if (crmFieldsForSalesForceCrm[i].equalsIgnoreCase("Description")) {
                        if (!TextUtils.isEmpty(addStr)) {
                            fld = String.format("%s\r%s", addStr, fld);
                        }
                        if (!TextUtils.isEmpty(excludedStr)) {
                            fld = String.format("%s\r%s", fld, excludedStr);
                        }
                    }

                    // excluded fields are collected as text instead of being sent as own fields
                    if (isExcludeFld) {
                        // Example: with City excluded on a lead, "City:Boston\r" is appended to
                        // excludedStr and the field is not sent.
                        if (foundFieldInExcludeSalesForce(crmFld)) {
                            excludedStr = String.format("%s%s:%s\r", excludedStr, crmFld, fld);
                            continue;
                        }
                    }
                    jsonObject.put(crmFld, fld);
                }
            }
        } catch (Exception e) {
            Log.e("CardData", "Create JSON  error " + e.getMessage());
            // Any JSON or lookup exception cancels the whole payload, not just the field that
            // failed.
            ErrorLog.set(0, "Create JSON  error " + e.getMessage(), "", false, ErrorLog.TypeTask.SAVE);
            return null;
        }
        return jsonObject;
    }

    /**
     * Case-insensitive linear search of the exclude list; callers must check first that the list
     * is not null.
     */
    private boolean foundFieldInExcludeSalesForce(String fld) {
        boolean bFound = false;
        for (int k = 0; k < arrExcludeSalesForceFld.length; k++) {
            if (fld.equalsIgnoreCase(arrExcludeSalesForceFld[k])) {
                Log.d("CardData", "Exclude field - " + fld, 5);
                bFound = true;
                break;
            }
        }
        return bFound;
    }

    /**
     * Creates a lead or a contact, depending on Crm.isLeadNeedSave, and uploads the card
     * attachments to it; returns true on a 201 reply, even when an attachment fails, and false
     * otherwise, with every exception caught and logged here.
     */
    private boolean sendToBpmOnlineCrm(Context ctx, String crmUrl, String params, String accessToken) throws Exception {
        String[] response = null;
        String contactId = "";

        try {
            boolean isLeadSave = Crm.isLeadNeedSave(ctx);
            Log.d("CardData", "sendToBpmOnlineCrm; isLeadSave: " + isLeadSave);
            // params is passed in the builders' second position; the payload is built from
            // getField, not from this string.
            response = (isLeadSave) ? bpmAddLead(ctx, params, true) : bpmAddContact(ctx, params, true);

            if (response == null) return false;

            if ("201".equalsIgnoreCase(response[0])) {
                JSONObject res = (new JSONObject(response[1]))
                        .optJSONObject("d");

                // The new record's Id sits under "d" in the reply; without it the save still
                // counts as done, but nothing can be attached.
                contactId = res.optString("Id");
                Log.d("CardData", "sendToBpmOnlineCrm; contactId: " + contactId);
                if (TextUtils.isEmpty(contactId)) return true;

                // Attach holds a JSON array of objects with filePath and cardNote.
                String attachFlds = getField("Attach", 0);
                if (!TextUtils.isEmpty(attachFlds)) {
                    JSONArray attachArr = new JSONArray(attachFlds);
                    if (attachArr.length() > 0) {
                        for (int l = 0; l < attachArr.length(); l++) {
                            JSONObject jsonObj = attachArr.getJSONObject(l);
                            if (jsonObj == null) {
                                Log.e("CardData", "sendToBpmOnlineCrm; attach file null json: item " + l);
                            } else {
                                // Each upload gets the name cardNote, underscore, index and a dot;
                                // for example cardNote "front" at index 0 gives "front_0.".
                                if (!bpmAttachFiles(ctx, jsonObj.optString("filePath"),
                                        String.format("%s_%d.", jsonObj.optString("cardNote"), l),
                                        contactId, isLeadSave)) {

                                    // A failed upload only shows a toast, and the loop moves on to
                                    // the next file.
                                    showToastAttachError(ctx);
                                }
                            }
                        }
                    }
                }

                return true;
            }
            // A non-numeric code makes parseInt throw, which the catch below logs before returning
            // false.
            ErrorLog.set(Integer.parseInt(response[0]), "", response[1], false, ErrorLog.TypeTask.SAVE);
        } catch (Exception e) {
            Log.e("CardData", "sendToBpmCrm; Error code: " + (response != null ? response[0] : null)
                    + "; message: " + (response != null ? response[1] : null));
        }
        return false;
    }

    /**
     * Builds and posts a lead; returns null when the table lengths differ or the card has no last
     * name, otherwise the {code, body} pair from requestToBpmCrm.
     */
    private String[] bpmAddLead(Context ctx, String accessToken, boolean isError) throws Exception {
        String skState = "soc";
        String strSkState = "";
        String salutation = "";
        String jobTitle = "";

        // Entries named "soc" have no lead field; their card values are gathered into the Notes
        // text, and "add Department" is never sent because JobDepartment is merged into the job
        // title.
        String crmFieldsForBpmLeadCrm[] = {
                "MiddleName",
                "GivenName",
                "Contact",
                "BusinesPhone",
                "MobilePhone",
                "Fax",
                "LeadName",
                "add Department",
                "FullJobTitle",
                "Website",
                "Email",
                "Address",
                "CityId",
                "RegionId",
                "Zip",
                "CountryId",
                "soc",
                "soc",
                "soc",
                "soc",
                "Notes"
        };

        // Both tables have 21 entries; a mismatch would pair card fields with the wrong CRM
        // fields.
        if (bcrFieldsForBpmCrm.length != crmFieldsForBpmLeadCrm.length) {
            Log.e("CardData", "bpmAddLead; crmFieldsForBpmLeadCrm.length != bcrFieldsForBpmCrm.length");
            return null;
        }

        JSONObject jsonObject = new JSONObject();
        // fill json
        for (int i = 0; i < bcrFieldsForBpmCrm.length; i++) {
            // getField is assumed non-null here, since trim is called on its result.
            String fld = getField(bcrFieldsForBpmCrm[i], 0).trim();

            // Names are merged in table order: the middle name is stored, the first name is put in
            // front of it, and the result is put in front of the last name.
            if (bcrFieldsForBpmCrm[i].equalsIgnoreCase("MiddleName") && !TextUtils.isEmpty(fld)) {
                salutation = fld;
                continue;
            } else if (bcrFieldsForBpmCrm[i].equalsIgnoreCase("FirstName")) {
                // GivenName is never sent because of this continue; the first name only reaches
                // the lead through the Contact value.
                salutation = String.format("%s %s", fld, salutation).trim();
                continue;
            } else if (bcrFieldsForBpmCrm[i].equalsIgnoreCase("LastName")) {
                // Example: Anna, K and Lee give Contact "Anna K Lee".
                fld = String.format("%s %s", salutation, fld).trim();
            }

            // Social values become lines such as "skype: anna.k; \r" in strSkState, which is later
            // added to Notes.
            if (crmFieldsForBpmLeadCrm[i].equalsIgnoreCase(skState) && !TextUtils.isEmpty(fld)) {
                strSkState += bcrFieldsForBpmCrm[i] + ": " + fld + "; \r";

            } else if (bcrFieldsForBpmCrm[i].equalsIgnoreCase("Country")
                    || bcrFieldsForBpmCrm[i].equalsIgnoreCase("Region")
                    || bcrFieldsForBpmCrm[i].equalsIgnoreCase("City")) {
                if (!TextUtils.isEmpty(fld)) {
                    // A name that matches no record is kept as text in Notes, so it is not lost.
                    String id = bpmGetIdFromTitle(ctx, bcrFieldsForBpmCrm[i], fld);
                    if (!TextUtils.isEmpty(id)) {
                        jsonObject.put(crmFieldsForBpmLeadCrm[i], id);
                    } else {
                        strSkState += bcrFieldsForBpmCrm[i] + ": " + fld + "; \r";
                    }
                }

            } else if (bcrFieldsForBpmCrm[i].equalsIgnoreCase("Company")) {
                // Account always gets the company text, even when it is empty; QualifiedAccountId
                // is set only when an id came back.
                String contragentId = bpmSearchOrCreateContragent(ctx, fld);
                if (!TextUtils.isEmpty(contragentId)) {
                    jsonObject.put("QualifiedAccountId", contragentId);
                }
                jsonObject.put("Account", fld);

            } else if (bcrFieldsForBpmCrm[i].equalsIgnoreCase("JobDepartment")) {
                // JobDepartment comes before JobPosition in the table, so jobTitle is complete
                // when the position is built.
                jobTitle += fld;
            } else {
                // Example: department "Sales" and position "Manager" give FullJobTitle "Sales
                // Manager".
                if (bcrFieldsForBpmCrm[i].equalsIgnoreCase("JobPosition") && !TextUtils.isEmpty(jobTitle)) {
                    fld = String.format("%s %s", jobTitle, fld);
                }

                // Street, zip, work phone and fax have no lead field used here and go into the
                // Notes text.
                if (!TextUtils.isEmpty(fld) && (bcrFieldsForBpmCrm[i].equalsIgnoreCase("StreetAddress")
                        || bcrFieldsForBpmCrm[i].equalsIgnoreCase("ZipCode")
                        || bcrFieldsForBpmCrm[i].equalsIgnoreCase("Work")
                        || bcrFieldsForBpmCrm[i].equalsIgnoreCase("Fax"))) {
                    strSkState += bcrFieldsForBpmCrm[i] + ": " + fld + "; \r";
                } else {
                    // DescrWithoutUrls is the last table entry, so strSkState already holds every
                    // collected line when it is appended here.
                    if (crmFieldsForBpmLeadCrm[i].equalsIgnoreCase("Notes")) {
                        fld = String.format("%s %s", fld, strSkState).trim();
                    }
                    if (!TextUtils.isEmpty(fld)) {
                        jsonObject.put(crmFieldsForBpmLeadCrm[i], fld);
                    }
                }
            }
        }
        // A fixed lead type id is sent with every lead.
        jsonObject.put("LeadTypeId", "ec4a62b5-9cf0-4e54-abd6-cf509001b2c5");
        // The last name is checked only after the loop, so city, region, country and company
        // lookups have already run when this rejects the card.
        if (TextUtils.isEmpty(getField("LastName", 0))) {
            Log.e("CardData", "Err - empty LastName");
            String strErr = String.format(ctx.getString(R.string.prefs_crm_not_filled_msg), ctx.getString(R.string.LastName));

            NEED_SEND_ERROR = false;
            ErrorLog.set(0, strErr, "", true, ErrorLog.TypeTask.SAVE);
            return null;
        }

        String strParamToCrm = jsonObject.toString();
        Log.d("CardData", "json - " + strParamToCrm);

        // Method 3 is one of the codes that requestToBpmCrm sends as a JSON body.
        return requestToBpmCrm(ctx, "LeadCollection/", 3, strParamToCrm, true);
    }

    /**
     * Returns the Id of the first City, Region or Country record whose Name contains the value, or
     * "" when the reply is not 200 or has no results.
     */
    private String bpmGetIdFromTitle(Context ctx, String title, String value) throws Exception {

        // Any title other than country or region, ignoring case, falls back to the city
        // collection.
        String url = "CityCollection";
        if (title.equalsIgnoreCase("country")) {
            url = "CountryCollection";
        } else if (title.equalsIgnoreCase("region")) {
            url = "RegionCollection";
        }

        // quotes are doubled so the value stays inside the OData string literal
        String params = "$select=Id, Name&$filter=substringof('" + value.replace("'", "''") + "', Name)";
        String[] response = requestToBpmCrm(ctx, url, 1, params, true);
        String id;
        String strRes = response[1];
        if ("200".equalsIgnoreCase(response[0])) {
            Log.d("CardData", "bpmGetIdFromTitle; response = " + strRes, 5);
            JSONObject jsonRes = new JSONObject(strRes);
            // The OData verbose reply nests its rows under d.results; only the first match is
            // used.
            JSONArray res = jsonRes.optJSONObject("d").optJSONArray("results");
            if (res.length() > 0) {
                id = res.getJSONObject(0).optString("Id");
                return id;
            }
        }
        return "";
    }

    /**
     * Builds and posts a contact; returns null on a table length mismatch, otherwise the {code,
     * body} pair from requestToBpmCrm.
     */
    private String[] bpmAddContact(Context ctx, String accessToken, boolean isError) throws Exception {
        String strCompany = "";
        String strFax = "";
        String strWeb = "";
        String jobTitle = "";
        String addr_info = "";
        JSONObject jsonObject = new JSONObject();

        // Entries starting with "add" are never sent as fields; their values go into Notes or, for
        // the department, into the job title.
        String crmFieldsForBpmContactCrm[] = {
                "MiddleName",
                "GivenName",
                "Surname",
                "Phone",
                "MobilePhone",
                "add Fax",
                "add Company",
                "add Department",
                "JobTitle",
                "add Web",
                "Email",
                "Address",
                "CityId",
                "RegionId",
                "Zip",
                "CountryId",
                "Skype",
                "Twitter",
                "Facebook",
                "LinkedIn",
                "Notes"
        };

        if (bcrFieldsForBpmCrm.length != crmFieldsForBpmContactCrm.length) {
            Log.e("CardData", "bpmAddContact; crmFieldsForBpmContactCrm.length != bcrFieldsForBpmCrm.length");
            return null;
        }

        // fill json
        for (int i = 0; i < bcrFieldsForBpmCrm.length; i++) {
            String fld = getField(bcrFieldsForBpmCrm[i], 0).trim();

            // Fax and company are held back and added to Notes as labelled lines.
            if (bcrFieldsForBpmCrm[i].equalsIgnoreCase("Fax") && !TextUtils.isEmpty(fld)) {
                strFax += fld;
                continue;
            } else if (bcrFieldsForBpmCrm[i].equalsIgnoreCase("Company") && !TextUtils.isEmpty(fld)) {
                strCompany += fld;
                continue;
            } else if (bcrFieldsForBpmCrm[i].equalsIgnoreCase("Country")
                    || bcrFieldsForBpmCrm[i].equalsIgnoreCase("Region")
                    || bcrFieldsForBpmCrm[i].equalsIgnoreCase("City")) {
                // Resolved ids are sent as CityId, RegionId or CountryId; unresolved names become
                // address lines in Notes.
                if (!TextUtils.isEmpty(fld)) {
                    String id = bpmGetIdFromTitle(ctx, bcrFieldsForBpmCrm[i], fld);
                    if (!TextUtils.isEmpty(id)) {
                        jsonObject.put(crmFieldsForBpmContactCrm[i], id);
                    } else {
                        addr_info += bcrFieldsForBpmCrm[i] + ": " + fld + "; \r";
                    }
                }
                // The continue also skips an empty value, so no empty id field is sent.
                continue;

            } else if (bcrFieldsForBpmCrm[i].equalsIgnoreCase("JobDepartment")) {
                jobTitle += fld;
                continue;
            } else if (bcrFieldsForBpmCrm[i].equalsIgnoreCase("JobPosition") && !jobTitle.isEmpty()) {
                // Example: department "Sales" and position "Manager" give JobTitle "Sales
                // Manager".
                fld = String.format("%s %s", jobTitle, fld);
            }

            // Web, street and zip are kept as Notes text rather than as contact fields.
            if (bcrFieldsForBpmCrm[i].equalsIgnoreCase("Web") && !TextUtils.isEmpty(fld)) {
                strWeb += fld;
            } else if ((bcrFieldsForBpmCrm[i].equalsIgnoreCase("StreetAddress")
                    || bcrFieldsForBpmCrm[i].equalsIgnoreCase("ZipCode")) && !TextUtils.isEmpty(fld)) {
                addr_info += bcrFieldsForBpmCrm[i] + ": " + fld + "; \r";
            } else {
                // DescrWithoutUrls is last in the table, so all held-back values are ready here.
                if (crmFieldsForBpmContactCrm[i].equalsIgnoreCase("Notes")) {
                    if (!TextUtils.isEmpty(strFax)) {
                        // Example: notes "Met at fair" with fax 123 become "Met at fair;\r\nFax:
                        // 123"; with empty notes the text starts with ";".
                        fld = String.format("%s;\r\nFax: %s", fld, strFax);
                    }
                    if (!TextUtils.isEmpty(strWeb)) {
                        fld = String.format("%s;\r\nWebsite: %s", fld, strWeb);
                    }
                    if (!TextUtils.isEmpty(strCompany)) {
                        fld = String.format("%s;\r\nCompany: %s", fld, strCompany);
                    }
                    if (!TextUtils.isEmpty(addr_info)) {
                        fld = String.format("%s;\r\n%s", fld, addr_info);
                    }
                }
                if (!TextUtils.isEmpty(fld)) {
                    jsonObject.put(crmFieldsForBpmContactCrm[i], fld);
                }
            }
        }
        String strParamToCrm = jsonObject.toString();
        Log.d("CardData", "json - " + strParamToCrm);

        // Unlike the lead path, the contact is posted without a last-name check.
        return requestToBpmCrm(ctx, "ContactCollection", 3, strParamToCrm, true);
    }
    
    /**
     * Sends one request to the BPM service and returns {code as text, body}; returns null when no
     * auth key can be got, when execute throws or on any other exception, and isError allows
     * exactly one re-login and retry.
     */
    private String[] requestToBpmCrm(Context ctx, String PART_URL, int method, String params, boolean isError) {
        String crmUrl = CrmData.getCrmUrl(ctx);
        crmUrl = Crm.getBpmOnlineCrmApiServiceUrl(crmUrl);
        try {
            // The stored auth key is sent as the .ASPXAUTH cookie; when it is empty, a login is
            // tried before the request is sent.
            String aspxAuth = CrmData.getCrmSecurityKey(ctx);
            String bpmcsrf = CrmData.getTmp2Field();
            if (TextUtils.isEmpty(aspxAuth)) {
                aspxAuth = Crm.bpmOnlineCrmLogin(ctx, CrmData.getCrmUserName(ctx), CrmData.getCrmPassword(ctx), CrmData.getCrmUrl(ctx));
                if (TextUtils.isEmpty(aspxAuth)) {
                    Log.e("CardData", "requestToBpmCrm; ASPXAUTH is empty!");
                    return null;
                }
            }
            Log.d("CardData", "requestToBpmCrm; url = " + crmUrl + PART_URL + ";\nparams = " + params, 5);

            RestClient rClient = new RestClient(crmUrl + PART_URL);
            // Both headers ask the service for the OData verbose JSON format that the parsers
            // above read.
            rClient.addHeader("Content-Type", "application/json;odata=verbose");
            rClient.addHeader("Accept", "application/json;odata=verbose");
            rClient.addCookies(".ASPXAUTH", aspxAuth);

            // When a CSRF token is stored it is sent as both a header and a cookie.
            if (!TextUtils.isEmpty(bpmcsrf)) {
                rClient.addHeader("BPMCSRF", bpmcsrf);
                rClient.addCookies("BPMCSRF", bpmcsrf);
            }

            // methods 3 and 9 send a JSON body, the others send query parameters
            if (method == 3 || method == 9) {
               rClient.setJSON(new JSONObject(params));
            }
            else {
                // Example: "$select=Id, Name&$filter=x" gives the parameters $select = "Id, Name"
                // and $filter = "x".
                if (params.contains("&")) {
                    String[] arr = params.split("&");
                    for (String str : arr) {
                        // Each piece must contain "="; one without it makes index 1 throw, and the
                        // outer catch then returns null.
                        rClient.addParam(str.split("=")[0], str.split("=")[1]);
                    }
                }
                else if (!TextUtils.isEmpty(params)) {
                    rClient.addParam(params.split("=")[0], params.split("=")[1]);
                }
            }

            try {
                // A transport failure is logged and reported as null, the same as a missing key.
                rClient.execute(method);
            } catch (Exception e) {
                Log.e("CardData", "requestToBpmCrm; E: " + e.getMessage(), 1);
                return null;
            }

            String response = rClient.getResponse();
            int responseCode = rClient.getResponseCode();
            Log.d("CardData", "requestToBpmCrm; " + " code: " + responseCode + ";  response = " + response);
            // on 401 log in again and retry once
            if (responseCode == 401 && isError) {
                // The retry call reads the key from CrmData again and passes isError=false, so a
                // second 401 is returned as is.
                aspxAuth = Crm.bpmOnlineCrmLogin(ctx, CrmData.getCrmUserName(ctx), CrmData.getCrmPassword(ctx), CrmData.getCrmUrl(ctx));
                if (!TextUtils.isEmpty(aspxAuth)) {
                    return requestToBpmCrm(ctx, PART_URL, method, params, false);
                }
            }
            // Any code other than a retried 401, including errors, is returned to the caller to
            // check.
            return new String[]{"" + responseCode, response};
        } catch (Exception e) {
            Log.e("CardData", "requestToBpmCrm; E: " + e.getMessage(), 1);
        }
        return null;
    }
}
