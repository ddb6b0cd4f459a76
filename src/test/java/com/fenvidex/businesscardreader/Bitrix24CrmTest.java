/*
 * Sends cards to Bitrix24 through a webhook address built from a user id and a secret and saved as
 * the password. With the lead setting on, a card must become one lead whose phones are typed. Two
 * contacts of one company must share a single company record. An attached file must be uploaded
 * into a BCR disk folder, and the lead's comments must link to it.
 */
package com.fenvidex.businesscardreader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.Base64;
import java.util.List;

/** Bitrix24 through an inbound webhook (the account's password). */
public class Bitrix24CrmTest extends CrmTestBase {

    private void bitrixAccount() {
        // Login and the other fields stay empty; the whole webhook address goes in the password
        // slot.
        account("bitrix24", "", "", "https://bitrix24.standin.test/rest/" + standIn.account("bitrix24.user_id") + "/"
                + standIn.account("bitrix24.webhook_secret") + "/", "", "");
    }

    /**
     * Flattens a record into plain keys for assertCard. It takes the first email and treats the
     * first phone as work and the second as mobile.
     */
    private static JSONObject flat(JSONObject rec) throws Exception {
        JSONArray phones = rec.getJSONArray("PHONE");
        return new JSONObject().put("NAME", rec.get("NAME")).put("LAST_NAME", rec.get("LAST_NAME"))
                .put("COMPANY", rec.opt("COMPANY_TITLE")).put("EMAIL", rec.getJSONArray("EMAIL").getJSONObject(0).get("VALUE"))
                .put("WORK", phones.getJSONObject(0).get("VALUE")).put("MOBILE", phones.getJSONObject(1).get("VALUE"));
    }

    @Test
    public void sendsTheCardAsLead() throws Exception {
        bitrixAccount();
        // Without this setting the card goes to contacts instead, as the company test below shows.
        CrmData.saveIsLeadNeedSave(ctx, true);
        assertTrue(card().sendToCrm(ctx));
        List<JSONObject> leads = standIn.records("bitrix24", "leads");
        assertEquals(1, leads.size());
        assertCard(flat(leads.get(0)), "NAME", "LAST_NAME", "COMPANY", "EMAIL", "WORK", "MOBILE");
        assertEquals("Work", leads.get(0).getJSONArray("PHONE").getJSONObject(0).get("VALUE_TYPE"));
    }

    @Test
    public void contactsOfOneCompanyShareIt() throws Exception {
        bitrixAccount();
        assertTrue(card().sendToCrm(ctx));
        // The second card differs only in first name and email, so the company of the first card
        // must be reused.
        assertTrue(card(CARD_TEXT.replace("Ann", "Bob").replace("ann.lee", "bob.lee")).sendToCrm(ctx));
        List<JSONObject> companies = standIn.records("bitrix24", "companies");
        assertEquals(1, companies.size());
        assertEquals("Acme Ltd", companies.get(0).getString("TITLE"));
        List<JSONObject> contacts = standIn.records("bitrix24", "contacts");
        assertEquals(2, contacts.size());
        assertEquals("Bob", contacts.get(1).getString("NAME"));
        // COMPANY_ID is compared as a string with the company id, whatever type the id was stored
        // as.
        for (JSONObject c : contacts) assertEquals(String.valueOf(companies.get(0).get("id")), c.getString("COMPANY_ID"));
    }

    @Test
    public void attachedFileArrivesInTheBcrFolderAndTheCommentsLinkIt() throws Exception {
        bitrixAccount();
        CrmData.saveIsLeadNeedSave(ctx, true);
        File file = new File(ctx.getFilesDir(), "card.jpg");
        byte[] bytes = {(byte) 0xFF, (byte) 0xD8, 10, 11};
        Files.write(file.toPath(), bytes);
        CardData card = card();
        card.setField("Attach", "[{\"filePath\":\"" + file + "\",\"cardNote\":\"Card\"}]", 0);
        assertTrue(card.sendToCrm(ctx));
        JSONObject folder = null, stored = null;
        for (JSONObject o : standIn.records("bitrix24", "disk")) {
            // Every disk object is scanned; the folder is found by its name and the upload by its
            // type.
            if ("BCR".equals(o.optString("NAME"))) folder = o;
            if ("file".equals(o.optString("TYPE"))) stored = o;
        }
        assertTrue(folder != null && stored != null);
        // The uploaded file must sit inside the BCR folder and keep its local name card.jpg.
        assertEquals(String.valueOf(folder.get("id")), stored.getString("PARENT_ID"));
        assertEquals("card.jpg", stored.getString("NAME"));
        assertArrayEquals(bytes, Base64.getDecoder().decode(stored.getString("data")));
        JSONObject lead = standIn.records("bitrix24", "leads").get(0);
        // The comments must pair the attachment note with the stored file's docs link.
        assertTrue(lead.getString("COMMENTS"), lead.getString("COMMENTS").contains("Card: https://bitrix24.standin.test/docs/file/" + stored.get("id")));
    }
}
