/*
 * Saves a card on the edit screen with saving to the phone's contacts switched off, then polls the
 * contact table until its sycn_enrichment flag is "1". The saved row's id comes from the
 * preference "loc_db_save_cont_id", and every check queries the database by that id. Providers are
 * set up through the standIn APIs, and each one's key is stored under a "de_key_" preference; the
 * data the providers return should fill only the card's empty fields, and raw results go to the
 * enrichment table.
 */
package com.fenvidex.businesscardreader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import standin.crm.CrmStandIn;
import standin.crm.DaaataApi;
import standin.crm.FullContactApi;
import standin.crm.TrueCallerApi;

/** A saved card is looked up with the enrichment providers whose keys the settings give. */
public class DataEnrichmentTest extends AppTestBase {

    private final Context ctx = RuntimeEnvironment.getApplication();

    /**
     * Every query passed here has exactly one "?" placeholder, which is bound to the contact id.
     */
    private static String[] row(String sql, int cols, String contactId) {
        return DBManager.getSingleRow(null, sql, new String[]{contactId}, cols);
    }

    /** The card saved on the edit screen (not to the phone's contacts); returns its id once its enrichment ran. */
    private String saveAndEnrich(String text) throws Exception {
        // apply updates the in-memory preferences at once, so the edit screen created next already
        // sees the setting.
        PreferenceManager.getDefaultSharedPreferences(ctx).edit()
                .putBoolean(ctx.getString(R.string.prefs_contact_save_to_contacts_key), false).apply();
        Intent intent = new Intent(ctx, EditActivity.class).putExtra(EditActivity.EXTRA_RESULT, text)
                .putExtra(EditActivity.EXTRA_RESULT_TYPE, "TEXT");
        // Calls saveClick directly instead of clicking the button, then relies on the polling
        // below for the background enrichment.
        Robolectric.buildActivity(EditActivity.class, intent).setup().get().saveClick(null);
        String id = String.valueOf(Crm.getLongPrefsByKey(ctx, "loc_db_save_cont_id"));
        // Blocks until enrichment has finished for this row, so the asserts that follow do not
        // race the background lookup.
        MainScreenTest.waitFor(() -> "1".equals(row("select sycn_enrichment from contact where _id = ?", 1, id)[0]));
        return id;
    }

    @Test
    public void savedCardGetsTheProvidersDataInItsEmptyFieldsAndTheEnrichmentTable() throws Exception {
        CrmStandIn standIn = CrmStandIn.get();
        // nanoTime makes the address different on every run.
        String email = "ann.lee." + System.nanoTime() + "@acme.example";
        standIn.api(FullContactApi.class).addPerson(new JSONObject().put("givenName", "Ann").put("familyName", "Lee")
                .put("phones", new JSONArray().put("+1 415 555 0100")).put("organization", "Acme Ltd").put("title", "Buyer")
                .put("city", "Boston").put("country", "United States").put("twitter", "annlee"));
        standIn.api(DaaataApi.class).addCompany(new JSONObject().put("domain", "acme.example").put("name", "Acme Ltd")
                .put("overview", "Makes anvils."));
        standIn.api(TrueCallerApi.class).addPerson(new JSONObject().put("name", "Ann Lee")
                .put("phones", new JSONArray().put("+1 415 555 0100")));
        Crm.savePrefsByKey(ctx, "de_key_fullcontact", standIn.account("fullcontact.api_key"));
        Crm.savePrefsByKey(ctx, "de_key_daaata", standIn.account("daaata.api_key"));
        // The TrueCaller key is stored with a "Bearer " prefix; the other two keys are stored as
        // given.
        Crm.savePrefsByKey(ctx, "de_key_truecaller", "Bearer " + standIn.account("truecaller.token"));

        // The card has only an e-mail, a mobile number and a web address; names, company, job,
        // city, country and Twitter must all come from the providers.
        String id = saveAndEnrich("Email: " + email + "\nMobile: +1 415 555 0100\nWeb: www.acme.example\n");

        assertArrayEquals(new String[]{"Ann", "Lee", "Acme Ltd", "Buyer"},
                row("select first_name, last_name, company, job_position from contact where _id = ?", 4, id));
        // City and country go to the address table under the contact's id, not to the contact row.
        assertArrayEquals(new String[]{"Boston", "United States"}, row("select city, country from address where contact_id = ?", 2, id));
        assertEquals("annlee", row("select user_name from social_network where contact_id = ? and type = 2", 1, id)[0]);
        // The type 2 enrichment row holds the company text, with the name as "Name : Acme Ltd".
        assertTrue(row("select all_data from enrichment where contact_id = ? and type = 2", 1, id)[0].contains("Name : Acme Ltd"));
        // The type 3 row holds JSON in which each field is an array of values.
        assertEquals("Lee", new JSONObject(row("select all_data from enrichment where contact_id = ? and type = 3", 1, id)[0])
                .getJSONArray("lastname").getString(0));
    }

    /** A Cyprus number is looked up at TrueCaller with its country, CY, and fills the name. */
    @Test
    public void cyprusNumberIsLookedUpAtTrueCallerWithItsCountry() throws Exception {
        CrmStandIn standIn = CrmStandIn.get();
        standIn.api(TrueCallerApi.class).addPerson(new JSONObject().put("name", "Eva Kyriakou")
                .put("phones", new JSONArray().put("+357 22 123456")));
        // Only the TrueCaller key is set, so the name can come from no other provider.
        Crm.savePrefsByKey(ctx, "de_key_truecaller", "Bearer " + standIn.account("truecaller.token"));

        String id = saveAndEnrich("Mobile: +357 22 123456\n");

        // The single name "Eva Kyriakou" is split into first and last name.
        assertArrayEquals(new String[]{"Eva", "Kyriakou"}, row("select first_name, last_name from contact where _id = ?", 2, id));
    }
}
