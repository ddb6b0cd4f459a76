/*
 * Sends scanned cards to Freshsales and checks the records that standIn holds afterwards: the
 * contact with its linked sales account, one sales account shared by two cards from the same
 * company, an attached card image, and the connection test. Every assertion reads the server's
 * records back rather than trusting the app's return value alone.
 */
package com.fenvidex.businesscardreader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.List;

public class FreshsalesCrmTest extends CrmTestBase {

    /**
     * Used as the CRM URL in every account this class sets up.
     */
    static final String URL = "https://freshsales.standin.test/";

    /** The account as the account screen leaves it after the login: the API key also as the key. */
    private void freshsalesAccount() {
        String apiKey = standIn.account("freshsales.api_key");
        // The security key starts empty; sendsTheCard expects it to hold the owner id 7001 after a
        // send.
        account("freshsalescrm", URL, standIn.account("freshsales.user_email"), apiKey, apiKey, "");
    }

    @Test
    public void sendsTheCard() throws Exception {
        freshsalesAccount();
        assertTrue(card().sendToCrm(ctx));
        List<JSONObject> contacts = standIn.records("freshsales", "contacts");
        assertEquals(1, contacts.size());
        // Works on a copy, so adding the company name for assertCard doesn't change the stored
        // record.
        JSONObject c = new JSONObject(contacts.get(0).toString());
        // The contact holds only sales_account_id, so the company name is looked up in the
        // sales_accounts records to compare it with the card.
        c.put("company", standIn.store.byId("freshsales", "sales_accounts", c.get("sales_account_id")).getString("name"));
        assertCard(c, "first_name", "last_name", "company", "email", "work_number", "mobile_number");
        assertEquals(7001, c.getLong("owner_id"));
        // The same owner id is kept as the CRM security key, as a string.
        assertEquals("7001", Crm.getCrmSecurityKey(ctx));
    }

    @Test
    public void secondCardFindsTheCompany() throws Exception {
        freshsalesAccount();
        assertTrue(card().sendToCrm(ctx));
        // Only the name and the email change, so the company stays the same and the second send
        // must reuse the first sales account instead of creating another one.
        assertTrue(card(CARD_TEXT.replace("Ann", "Bob").replace("ann.lee", "bob.lee")).sendToCrm(ctx));
        assertEquals(1, standIn.records("freshsales", "sales_accounts").size());
        List<JSONObject> contacts = standIn.records("freshsales", "contacts");
        assertEquals(2, contacts.size());
        assertEquals(contacts.get(0).getLong("sales_account_id"), contacts.get(1).getLong("sales_account_id"));
    }

    @Test
    public void uploadsTheCardFiles() throws Exception {
        freshsalesAccount();
        File file = new File(ctx.getFilesDir(), "card.jpg");
        // Known bytes are written, so the upload's Base64 data can be decoded and compared
        // exactly.
        Files.write(file.toPath(), "card image".getBytes(StandardCharsets.UTF_8));
        CardData card = card();
        // Attach takes a JSON array of file entries with filePath and cardNote; here it has one
        // entry pointing at the file written above.
        card.setField("Attach", "[{\"filePath\":\"" + file + "\",\"cardNote\":\"Card\"}]", 0);
        assertTrue(card.sendToCrm(ctx));
        List<JSONObject> docs = standIn.records("freshsales", "documents");
        assertEquals(1, docs.size());
        assertEquals("Contact", docs.get(0).getString("targetable_type"));
        // The document must target the contact created by the same send.
        assertEquals(standIn.records("freshsales", "contacts").get(0).getString("id"), docs.get(0).getString("targetable_id"));
        assertArrayEquals("card image".getBytes(StandardCharsets.UTF_8), Base64.getDecoder().decode(docs.get(0).getString("data")));
    }

    @Test
    public void testConnectReportsGoodAndRefusedLogins() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The key is left empty here; a successful testConnect must fill it with the API key.
        account("freshsalescrm", URL, standIn.account("freshsales.user_email"), standIn.account("freshsales.api_key"), "", "");
        assertEquals(1, testConnect(activity));
        assertEquals(standIn.account("freshsales.api_key"), Crm.getCrmKey(ctx));
        // Replacing the password with a wrong key makes the next check return 0.
        CrmData.saveCrmPsw(ctx, "wrong-key", true);
        assertEquals(0, testConnect(activity));
    }
}
