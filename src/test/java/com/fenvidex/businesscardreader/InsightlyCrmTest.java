/*
 * Checks Insightly sends: a contact with its organisation and an attached file, and a card with no
 * company. Insightly keeps the email and phones in a CONTACTINFOS list and the organisation as a
 * link, so the test flattens them into one object before calling assertCard.
 */
package com.fenvidex.businesscardreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

public class InsightlyCrmTest extends CrmTestBase {

    @Test
    public void sendsTheCardWithItsOrganisationAndFile() throws Exception {
        account("insightlycrm", "", "", standIn.account("insightly.api_key"), "", "");
        File file = new File(ctx.getFilesDir(), "card.jpg");
        Files.write(file.toPath(), new byte[]{1, 2, 3, 4});
        CardData card = card();
        card.setField("Attach", "[{\"filePath\":\"" + file + "\",\"cardNote\":\"Card\"}]", 0);
        assertTrue(card.sendToCrm(ctx));
        List<JSONObject> contacts = standIn.records("insightly", "contacts");
        assertEquals(1, contacts.size());
        JSONObject c = contacts.get(0);
        JSONObject flat = new JSONObject().put("FIRST_NAME", c.get("FIRST_NAME")).put("LAST_NAME", c.get("LAST_NAME"));
        JSONArray infos = c.getJSONArray("CONTACTINFOS");
        for (int i = 0; i < infos.length(); i++) {
            // Each key is TYPE and LABEL joined by a space, so an info of TYPE EMAIL and LABEL
            // WORK becomes "EMAIL WORK".
            flat.put(infos.getJSONObject(i).getString("TYPE") + " " + infos.getJSONObject(i).getString("LABEL"), infos.getJSONObject(i).get("DETAIL"));
        }
        // Only the first link is read, and its ORGANISATION_ID selects the organisation whose name
        // is compared as the company.
        long orgId = c.getJSONArray("LINKS").getJSONObject(0).getLong("ORGANISATION_ID");
        for (JSONObject o : standIn.records("insightly", "organisations")) {
            if (o.getLong("ORGANISATION_ID") == orgId) flat.put("ORGANISATION", o.get("ORGANISATION_NAME"));
        }
        assertCard(flat, "FIRST_NAME", "LAST_NAME", "ORGANISATION", "EMAIL WORK", "PHONE WORK", "PHONE MOBILE");
        JSONObject attached = standIn.records("insightly", "files").get(0);
        // The file must be attached to the contact the send just created.
        assertEquals(c.getLong("CONTACT_ID"), attached.getLong("CONTACT_ID"));
        assertEquals("AQIDBA==", attached.getString("data"));
    }

    @Test
    public void thePositionIsTheContactsTitleAlsoWithoutACompany() throws Exception {
        account("insightlycrm", "", "", standIn.account("insightly.api_key"), "", "");
        // Removing the Company line leaves no organisation, yet the position "Buyer" must still
        // reach the contact's TITLE.
        assertTrue(card(CARD_TEXT.replace("Company: Acme Ltd\n", "")).sendToCrm(ctx));
        assertEquals("Buyer", standIn.records("insightly", "contacts").get(0).getString("TITLE"));
    }
}
