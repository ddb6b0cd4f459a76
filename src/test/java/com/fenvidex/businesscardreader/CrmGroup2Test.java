/*
 * Sends the fixed test card through five CRM account types and checks the one record that the
 * standIn store then holds for each. Each test saves an account with the base class's
 * account(...), using credentials read from standIn.account. It then calls sendToCrm on the card
 * parsed from CARD_TEXT, reads back the single record with only, and compares its fields with
 * assertCard or with direct asserts. The base class clears standIn.store before every test, so the
 * single-record check holds within each test.
 */
package com.fenvidex.businesscardreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import standin.crm.ActPremApi;

import java.util.List;

/** Solve360, PipelineDeals, ProsperWorks, Act! Essentials and Act! Premium: the card reaches the CRM. */
public class CrmGroup2Test extends CrmTestBase {

    /**
     * Fails unless exactly one record exists, so a card sent twice, or not sent at all, shows up
     * as a count failure rather than as a field mismatch.
     */
    private JSONObject only(String crm, String collection) {
        List<JSONObject> records = standIn.records(crm, collection);
        assertEquals(1, records.size());
        return records.get(0);
    }

    @Test
    public void solveSendsTheCard() throws Exception {
        account("solvecrm", "", standIn.account("solve.user"), standIn.account("solve.token"), "", "");
        assertTrue(card().sendToCrm(ctx));
        // Parses a new object from the record's text, so putting "company" on it later does not
        // change the stored record.
        JSONObject contact = new JSONObject(only("solve", "contacts").toString());
        // The Solve contact does not hold the company name; its first "related" entry is an id
        // that is looked up in the companies collection.
        JSONObject company = standIn.store.byId("solve", "companies", contact.getJSONArray("related").get(0));
        // Puts the company's name under "company" so that assertCard can check it the same way as
        // for the other CRMs.
        contact.put("company", company.getString("name"));
        assertCard(contact, "firstname", "lastname", "company", "businessemail", "businessphonemain", "cellularphone");
    }

    @Test
    public void pipelineDealsSendsTheCard() throws Exception {
        // Only the psw slot is filled, with the API key; the login slot is empty.
        account("pipelinedealscrm", "", "", standIn.account("pipelinedeals.api_key"), "", "");
        assertTrue(card().sendToCrm(ctx));
        assertCard(only("pipelinedeals", "people"), "first_name", "last_name", "company_name", "email", "phone", "mobile");
    }

    @Test
    public void prosperWorksSendsTheCardWithItsCompany() throws Exception {
        account("prosperworkscrm", "", standIn.account("prosperworks.email"), standIn.account("prosperworks.token"), "", "7");
        assertTrue(card().sendToCrm(ctx));
        JSONObject person = only("prosperworks", "people");
        // ProsperWorks keeps the whole name in one field, so assertCard's separate first-name and
        // last-name keys do not apply here.
        assertEquals("Ann Lee", person.getString("name"));
        assertEquals("Acme Ltd", only("prosperworks", "companies").getString("name"));
        // The person is linked to the company through the company's own id, which proves that the
        // company was created first and then referenced.
        assertEquals(only("prosperworks", "companies").get("id"), person.get("company_id"));
        assertEquals("ann.lee@acme.example", person.getJSONArray("emails").getJSONObject(0).getString("email"));
        JSONArray phones = person.getJSONArray("phone_numbers");
        // digits strips everything but digits, so "+1 212 555 0100" becomes "12125550100" whatever
        // formatting the CRM applies; the work number comes first and the mobile number second.
        assertEquals("12125550100", digits(phones.getJSONObject(0).get("number")));
        assertEquals("19175550199", digits(phones.getJSONObject(1).get("number")));
    }

    @Test
    public void actSendsTheCard() throws Exception {
        account("actcrm", "", "", standIn.account("act.api_key"), "", "");
        assertTrue(card().sendToCrm(ctx));
        assertCard(only("act", "contacts"), "firstName", "lastName", "company", "emailAddress", "businessPhone", "mobilePhone");
    }

    @Test
    public void actPremiumLogsInAgainAndSendsTheCardWithItsNote() throws Exception {
        // The key slot holds a token that the standIn API reports as expired, so the sender must
        // log in again with the user and password before the contact can be stored.
        account("actpremcrm", "https://actprem.standin.test", standIn.account("actprem.user"), standIn.account("actprem.password"),
                standIn.api(ActPremApi.class).expiredToken(), standIn.account("actprem.database"));
        // Appends a "Note:" tagged line to the standard card text, which adds a note to the card.
        assertTrue(card(CARD_TEXT + "Note: Met at the fair\n").sendToCrm(ctx));
        JSONObject contact = only("actprem", "contacts");
        assertCard(contact, "firstName", "lastName", "company", "emailAddress", "businessPhone", "mobilePhone");
        JSONObject note = only("actprem", "notes");
        assertTrue(note.getString("noteText"), note.getString("noteText").contains("Met at the fair"));
        // The note must point at the created contact: its first linked contact's id equals the
        // contact record's id.
        assertEquals(contact.getString("id"), note.getJSONArray("contacts").getJSONObject(0).getString("id"));
    }
}
