package com.fenvidex.businesscardreader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.nio.file.Files;
import java.util.Base64;
import java.util.List;

/** SuiteCRM (and SugarCRM, FibreCRM: one sender) through its REST API v4_1. */
public class SuiteCrmTest extends CrmTestBase {

    static final String URL = "http://suitecrm.standin.test";

    private void suiteAccount() {
        // The sixth argument carries the user id here, where Salesforce passes its security token.
        account("suitecrm", URL, standIn.account("suitecrm.user"), standIn.account("suitecrm.password"), "", standIn.account("suitecrm.user_id"));
    }

    @Test
    public void sendsTheCardAsLead() throws Exception {
        suiteAccount();
        CrmData.saveIsLeadNeedSave(ctx, true);
        assertTrue(card().sendToCrm(ctx));
        List<JSONObject> leads = standIn.records("suitecrm", "Leads");
        assertEquals(1, leads.size());
        assertCard(leads.get(0), "first_name", "last_name", "account_name", "email1", "phone_work", "phone_mobile");
        assertEquals("1", leads.get(0).getString("assigned_user_id"));
    }

    @Test
    public void contactsOfOneCompanyShareItsAccount() throws Exception {
        suiteAccount();
        assertTrue(card().sendToCrm(ctx));
        // Bob of the same company must reuse Acme Ltd's Account rather than add a second one.
        assertTrue(card(CARD_TEXT.replace("Ann", "Bob").replace("ann.lee", "bob.lee")).sendToCrm(ctx));
        List<JSONObject> accounts = standIn.records("suitecrm", "Accounts");
        assertEquals(1, accounts.size());
        assertEquals("Acme Ltd", accounts.get(0).getString("name"));
        List<JSONObject> contacts = standIn.records("suitecrm", "Contacts");
        assertEquals(2, contacts.size());
        assertEquals("Ann", contacts.get(0).getString("first_name"));
        assertEquals("Bob", contacts.get(1).getString("first_name"));
        for (JSONObject c : contacts) assertEquals(accounts.get(0).getString("id"), c.getString("account_id"));
    }

    @Test
    public void attachedFileArrivesAsNoteOfTheContact() throws Exception {
        // No lead flag is set here, so the card is sent as a Contact and the file is noted on it.
        suiteAccount();
        File file = new File(ctx.getFilesDir(), "card.jpg");
        byte[] bytes = {(byte) 0xFF, (byte) 0xD8, 1, 2, 3, 4};
        Files.write(file.toPath(), bytes);
        CardData card = card();
        card.setField("Attach", "[{\"filePath\":\"" + file + "\",\"cardNote\":\"Card\"}]", 0);
        assertTrue(card.sendToCrm(ctx));
        JSONObject contact = standIn.records("suitecrm", "Contacts").get(0);
        List<JSONObject> notes = standIn.records("suitecrm", "Notes");
        assertEquals(1, notes.size());
        assertEquals(contact.getString("id"), notes.get(0).getString("contact_id"));
        // The file name is file, an underscore, index 0 and the .jpg ending; unlike Salesforce,
        // the cardNote does not name it.
        assertEquals("file_0.jpg", notes.get(0).getString("filename"));
        assertArrayEquals(bytes, Base64.getDecoder().decode(notes.get(0).getString("file")));
    }

    @Test
    public void testConnectReportsGoodAndRefusedLogins() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        suiteAccount();
        assertEquals(1, testConnect(activity));
        // Saving a wrong password for the same account must make testConnect give 0.
        CrmData.saveCrmPsw(ctx, "wrong-pass", true);
        assertEquals(0, testConnect(activity));
    }
}
