/*
 * Tests the CRM field-mapping screen through Robolectric. screen() opens CustomFieldsActivity from
 * the account screen, waits until the CRM's fields have been read, and each row's layout tag, a
 * JSON string with keys such as field, crm_field, crm_label and defaultValue, is read to check the
 * default mapping for each CRM type. The other tests change a mapping through the screen's list
 * dialogs, keep it with saveClick, then save the test card with saveOnEditScreen and check what
 * the standIn store received. account(...) must come before screen(), because the account screen
 * works on the currently selected account.
 */
package com.fenvidex.businesscardreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;

import com.fenvidex.businesscardreader.recycleswipendrag.SettingItemView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * The CRM field mapping: the screen reads the CRM's fields and shows the default mapping; a
 * mapping kept in the account changes what the edit screen's save sends.
 */
public class CustomFieldsTest extends CrmTestBase {

    /** The account's mapping screen, opened from the account screen, once it has read the fields. */
    private CustomFieldsActivity screen() throws Exception {
        // Builds the account screen for the account that account(...) selected.
        CrmPreferencesActivity account = Robolectric.buildActivity(CrmPreferencesActivity.class).setup().get();
        View open = account.findViewById(R.id.crm_custom_fields);
        // The mapping entry must be shown for this account type before it can be clicked.
        assertEquals(View.VISIBLE, open.getVisibility());
        open.performClick();
        // Robolectric records the started intent instead of launching the activity, so the test
        // builds the mapping screen from that intent itself.
        Intent intent = shadowOf(account).getNextStartedActivity();
        assertEquals(CustomFieldsActivity.class.getName(), intent.getComponent().getClassName());
        CustomFieldsActivity screen = Robolectric.buildActivity(CustomFieldsActivity.class, intent).setup().get();
        LinearLayout rows = (LinearLayout) screen.findViewById(R.id.cf_rows);
        // The fields arrive asynchronously; waitFor polls until at least one row has been added.
        MainScreenTest.waitFor(() -> rows.getChildCount() > 0);
        // The status view is hidden once reading has succeeded, so a failed read fails here with
        // the given message.
        assertEquals("the CRM's fields were read", View.GONE, screen.findViewById(R.id.cf_status).getVisibility());
        return screen;
    }

    /**
     * Returns the rows in display order; a child that is not a SettingItemView would throw
     * ClassCastException.
     */
    private static List<SettingItemView> rows(CustomFieldsActivity screen) {
        LinearLayout rows = (LinearLayout) screen.findViewById(R.id.cf_rows);
        List<SettingItemView> list = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++) list.add((SettingItemView) rows.getChildAt(i));
        return list;
    }

    /** The row of a card field. */
    private static SettingItemView row(CustomFieldsActivity screen, String field) throws Exception {
        for (SettingItemView row : rows(screen)) {
            // optString gives "" for a tag without "field", so such rows never match a card field
            // name.
            if (field.equals(new JSONObject(row.getLayoutTag()).optString("field"))) return row;
        }
        // No row carries that card field, for example when the screen left it out.
        throw new AssertionError("no row for " + field);
    }

    /** The card field's row maps it to the CRM field, labelled as the CRM lists it. */
    private static void assertMapped(CustomFieldsActivity screen, String field, String crmField, String crmLabel) throws Exception {
        // The row's tag holds the current mapping as JSON text, parsed anew for each check.
        JSONObject entry = new JSONObject(row(screen, field).getLayoutTag());
        assertEquals(crmField, entry.getString("crm_field"));
        assertEquals(crmLabel, entry.getString("crm_label"));
    }

    /** Picks an item of the list dialog that the screen shows. */
    private static void pick(String label, String... absent) {
        // Works on the most recently shown dialog, so it must run right after the click that
        // opened the list.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        List<String> items = new ArrayList<>();
        for (CharSequence item : shadowOf(dialog).getItems()) items.add(item.toString());
        // Each label in absent must be missing from the list, for example "Contact owner" in the
        // HubSpot test.
        for (String a : absent) assertFalse(a + " offered", items.contains(a));
        assertTrue(label + " not offered: " + items, items.contains(label));
        // Clicks the matching index, then idles the main looper so that the work the click posted
        // runs before the next step.
        shadowOf(dialog).clickOnItem(items.indexOf(label));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void hubspotAccount() {
        account("hubspotcrm", "", "", standIn.account("hubspot.refresh_token"), "", "");
        // The refresh token is saved in the psw slot, and the token refresh must succeed before
        // the screen can read HubSpot's fields.
        assertTrue(Crm.refreshHubspotToken(ctx));
    }

    private void dynamicsAccount() {
        // The organisation URL is taken from MsDynamicsCrmTest so that both tests address the same
        // Dynamics organisation.
        account("msdynamicscrm", MsDynamicsCrmTest.ORG, standIn.account("msdynamics.user"), standIn.account("msdynamics.password"),
                "", "");
    }

    @Test
    public void hubspotFieldsAndDefaultMapping() throws Exception {
        hubspotAccount();
        CustomFieldsActivity screen = screen();
        assertMapped(screen, "JobPosition", "jobtitle", "Job Title");
        assertMapped(screen, "Mobile", "mobilephone", "Mobile Phone Number");
    }

    @Test
    public void pipedriveFieldsAndDefaultMapping() throws Exception {
        account("pipedrivecrm", "", "", standIn.account("pipedrive.refresh_token"), "", "");
        CustomFieldsActivity screen = screen();
        assertMapped(screen, "Company", "org_id", "Organization");
        assertMapped(screen, "Email", "email", "Email");
    }

    @Test
    public void salesforceFieldsAndDefaultLeadMapping() throws Exception {
        account("salesforcecrm", "https://login.salesforce.com", standIn.account("salesforce.user"), standIn.account("salesforce.password"),
                "", standIn.account("salesforce.security_token"));
        // Choosing leads changes the defaults; here Company maps to the lead's own Company field.
        CrmData.saveIsLeadNeedSave(ctx, true);
        CustomFieldsActivity screen = screen();
        assertMapped(screen, "Company", "Company", "Company");
        assertMapped(screen, "JobDepartment", "Title", "Title");
    }

    @Test
    public void dynamicsFieldsAndDefaultContactMapping() throws Exception {
        dynamicsAccount();
        // Choosing contacts gives the contact defaults, such as Work mapped to Telephone1.
        CrmData.saveIsLeadNeedSave(ctx, false);
        CustomFieldsActivity screen = screen();
        assertMapped(screen, "Work", "Telephone1", "Business Phone");
        assertMapped(screen, "JobDepartment", "Department", "Department");
    }

    @Test
    public void suiteFieldsAndDefaultLeadMapping() throws Exception {
        account("suitecrm", SuiteCrmTest.URL, standIn.account("suitecrm.user"), standIn.account("suitecrm.password"), "",
                standIn.account("suitecrm.user_id"));
        CrmData.saveIsLeadNeedSave(ctx, true);
        CustomFieldsActivity screen = screen();
        assertMapped(screen, "Company", "account_name", "Account Name:");
        assertMapped(screen, "Work", "phone_work", "Office Phone:");
    }

    @Test
    public void suiteWithoutADefaultFieldKeepsTheContactRowsInTheirGroups() throws Exception {
        // The SuiteCRM account is set to lack "department"; the finally block clears the setting
        // again so later tests see the full field list.
        standIn.setAccount("suitecrm.absent_fields", "department");
        try {
            account("suitecrm", SuiteCrmTest.URL, standIn.account("suitecrm.user"), standIn.account("suitecrm.password"), "",
                    standIn.account("suitecrm.user_id"));
            CrmData.saveIsLeadNeedSave(ctx, false);
            List<String> fields = new ArrayList<>();
            for (SettingItemView row : rows(screen())) fields.add(new JSONObject(row.getLayoutTag()).optString("field"));
            // JobDepartment keeps its place in the contact group even though its default CRM field
            // is absent; trim removes the spaces that rows without a field would leave at the
            // ends.
            assertEquals("FirstName MiddleName LastName Work Mobile Fax JobDepartment JobPosition Company Email StreetAddress City "
                    + "Region ZipCode Country Web skype Twitter Facebook Linkedin Description", String.join(" ", fields).trim());
        } finally {
            standIn.setAccount("suitecrm.absent_fields", "");
        }
    }

    @Test
    public void cardFieldMappedToACustomCrmFieldArrivesUnderIt() throws Exception {
        hubspotAccount();
        CustomFieldsActivity screen = screen();
        // Clicking a row opens the list of CRM fields it can be mapped to.
        row(screen, "JobPosition").performClick();
        pick("Badge title", "Contact owner");
        // saveClick keeps the new mapping in the account; without it, the edit screen's save would
        // still send the defaults.
        screen.saveClick(null);

        saveOnEditScreen();
        assertEquals(1, standIn.records("hubspot", "contacts").size());
        JSONObject sent = standIn.records("hubspot", "contacts").get(0).getJSONObject("properties");
        // The job position "Buyer" arrives under the custom property, and jobtitle is no longer
        // sent; fields that were not remapped, such as lastname, still use their defaults.
        assertEquals("Buyer", sent.getString("badge_title"));
        assertFalse(sent.has("jobtitle"));
        assertEquals("Lee", sent.getString("lastname"));
    }

    @Test
    public void enumerationValueChosenInTheDialogIsSent() throws Exception {
        dynamicsAccount();
        CrmData.saveIsLeadNeedSave(ctx, false);
        CustomFieldsActivity screen = screen();
        // The add button offers CRM fields to map, and picking "Interest" appends its row at the
        // end of the list.
        screen.addFieldClick(null);
        pick("Interest");
        List<SettingItemView> rows = rows(screen);
        // The enumeration view of the new row opens a dialog of the field's options; item 1 is
        // chosen and confirmed with OK.
        rows.get(rows.size() - 1).getEnumView().performClick();
        AlertDialog values = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(values).clickOnItem(1);
        values.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        screen.saveClick(null);

        saveOnEditScreen();
        assertEquals(1, standIn.records("msdynamics", "ContactSet").size());
        JSONObject contact = standIn.records("msdynamics", "ContactSet").get(0);
        // The chosen option is sent as an option-set value object under the field's schema name.
        assertEquals(100000001, contact.getJSONObject("new_Interest").getInt("Value"));
        assertEquals("Lee", contact.getString("LastName"));
    }

    @Test
    public void okOnAnEnumerationWithoutOptionsClosesItsDialog() throws Exception {
        // Adds a Pipedrive person field of type enum with an empty options array before the
        // account is set up, so the screen reads it with the other fields.
        standIn.store.add("pipedrive", "personFields", new JSONObject().put("name", "Region").put("key", "a1b2c3")
                .put("field_type", "enum").put("options", new JSONArray()).put("bulk_edit_allowed", true));
        account("pipedrivecrm", "", "", standIn.account("pipedrive.refresh_token"), "", "");
        CustomFieldsActivity screen = screen();
        screen.addFieldClick(null);
        pick("Region");
        List<SettingItemView> rows = rows(screen);
        SettingItemView region = rows.get(rows.size() - 1);
        region.getEnumView().performClick();
        AlertDialog values = ShadowAlertDialog.getLatestAlertDialog();
        values.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // With no options there is nothing to choose, yet OK must still close the dialog and must
        // not store a defaultValue on the row.
        assertFalse(values.isShowing());
        assertFalse(new JSONObject(region.getLayoutTag()).has("defaultValue"));
    }
}
