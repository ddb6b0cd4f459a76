/*
 * Sends cards to bpm'online starting from an expired session, so each test's first request needs a
 * fresh login. A contact must keep its company in its notes, and leads of one company must share a
 * single account. An attachment must become a ContactFile record. A city the site cannot look up
 * goes to the notes, and a country name with an ampersand must still be found. The connection test
 * returns 1 for the saved password and 0 after the password is replaced.
 */
package com.fenvidex.businesscardreader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import standin.crm.BpmOnlineApi;

import java.io.File;
import java.nio.file.Files;
import java.util.Base64;
import java.util.List;
import java.util.UUID;

public class BpmOnlineCrmTest extends CrmTestBase {

    /**
     * The site address that is saved as the account's URL.
     */
    static final String SITE = "https://bpmonline.standin.test";

    /** An account whose session has expired, so that its first request logs in again. */
    private String expiredAccount() {
        // expiredSession returns two parts: the first goes in the security key and the second in
        // CrmData's tmp2 field.
        String[] expired = standIn.api(BpmOnlineApi.class).expiredSession();
        account("bpmonline", SITE, standIn.account("bpmonline.user"), standIn.account("bpmonline.password"), "", expired[0]);
        // Both parts are in place before any send, so the first request carries the stale session.
        CrmData.setTmp2Field(expired[1], true);
        return expired[0];
    }

    @Test
    public void logsInAgainAndSendsTheContact() throws Exception {
        String expired = expiredAccount();
        assertTrue(card().sendToCrm(ctx));
        // A changed security key shows that the send logged in again instead of failing on the
        // stale session.
        assertNotEquals(expired, Crm.getCrmSecurityKey(ctx));
        List<JSONObject> contacts = standIn.records("bpmonline", "Contact");
        assertEquals(1, contacts.size());
        JSONObject c = contacts.get(0);
        // a contact keeps the company in its notes
        assertTrue(c.getString("Notes"), c.getString("Notes").contains("Company: Acme Ltd"));
        // Company is added only so that assertCard can compare it; the record itself keeps the
        // company in Notes.
        c.put("Company", "Acme Ltd");
        assertCard(c, "GivenName", "Surname", "Company", "Email", "Phone", "MobilePhone");
    }

    @Test
    public void theSecondLeadFindsTheCompany() throws Exception {
        expiredAccount();
        // With the lead setting on, each card becomes a Lead linked to an Account found or created
        // by the company name.
        CrmData.saveIsLeadNeedSave(ctx, true);
        assertTrue(card().sendToCrm(ctx));
        assertTrue(card("FirstName: Bob\nLastName: Stone\nCompany: Acme Ltd\nEmail: bob.stone@acme.example\n").sendToCrm(ctx));
        List<JSONObject> accounts = standIn.records("bpmonline", "Account");
        assertEquals(1, accounts.size());
        assertEquals("Acme Ltd", accounts.get(0).getString("Name"));
        List<JSONObject> leads = standIn.records("bpmonline", "Lead");
        assertEquals(2, leads.size());
        for (JSONObject lead : leads) assertEquals(accounts.get(0).getString("id"), lead.getString("QualifiedAccountId"));
        assertEquals("Ann Lee", leads.get(0).getString("Contact"));
        assertEquals("ann.lee@acme.example", leads.get(0).getString("Email"));
        // Phones are compared by their digits alone, so any formatting is ignored.
        assertEquals("19175550199", digits(leads.get(0).get("MobilePhone")));
    }

    @Test
    public void uploadsTheCardsFiles() throws Exception {
        expiredAccount();
        File file = new File(ctx.getCacheDir(), "card.jpg");
        // The content mixes CR, LF and zero bytes with text, and after Base64 decoding it must
        // come back byte for byte.
        byte[] bytes = {(byte) 0xFF, (byte) 0xD8, 'b', 'c', 'r', '\r', '\n', 0, 1, 2};
        Files.write(file.toPath(), bytes);
        CardData card = card();
        card.setField("Attach", "[{\"filePath\":\"" + file + "\",\"cardNote\":\"Card\"}]", 0);
        assertTrue(card.sendToCrm(ctx));
        List<JSONObject> files = standIn.records("bpmonline", "ContactFile");
        assertEquals(1, files.size());
        // The stored name combines the attachment note Card, index 0 and the local file's
        // extension.
        assertEquals("Card_0.jpg", files.get(0).getString("Name"));
        assertEquals(standIn.records("bpmonline", "Contact").get(0).getString("id"), files.get(0).getString("ContactId"));
        assertArrayEquals(bytes, Base64.getDecoder().decode(files.get(0).optString("Data")));
    }

    @Test
    public void aCityThatCannotBeLookedUpGoesToTheNotes() throws Exception {
        expiredAccount();
        // the site has no such city
        assertTrue(card(CARD_TEXT + "City: Brighton & Hove\n").sendToCrm(ctx));
        // The contact must still be created, with the unknown city kept as text in its notes.
        List<JSONObject> contacts = standIn.records("bpmonline", "Contact");
        assertEquals(1, contacts.size());
        assertTrue(contacts.get(0).getString("Notes").contains("City: Brighton & Hove"));
    }

    @Test
    public void aCountryWithAnAmpersandIsLookedUp() throws Exception {
        expiredAccount();
        String id = UUID.randomUUID().toString();
        // Adds the country straight to the server's store, so the lookup has a record whose name
        // contains an ampersand.
        standIn.store.add("bpmonline", "Country", new JSONObject().put("id", id).put("Name", "Trinidad & Tobago"));
        assertTrue(card(CARD_TEXT + "Country: Trinidad & Tobago\n").sendToCrm(ctx));
        // CountryId must be the id of the added record, which shows that the ampersand survived
        // the lookup.
        assertEquals(id, standIn.records("bpmonline", "Contact").get(0).getString("CountryId"));
    }

    @Test
    public void testConnectReportsGoodAndRefusedLogins() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        expiredAccount();
        assertEquals(1, testConnect(activity));
        // Only the password changes, so a result of 0 shows that the server refused it.
        CrmData.saveCrmPsw(ctx, "wrong-password", true);
        assertEquals(0, testConnect(activity));
    }
}
