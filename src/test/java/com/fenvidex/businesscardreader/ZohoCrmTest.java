package com.fenvidex.businesscardreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

public class ZohoCrmTest extends CrmTestBase {

    @Test
    public void sendsTheCardAsAContactWithItsFileOnANote() throws Exception {
        account("zohocrm", "", "", standIn.account("zoho.refresh_token"), "", "");
        File file = new File(ctx.getFilesDir(), "card.jpg");
        Files.write(file.toPath(), new byte[]{1, 2, 3, 4});
        CardData card = card();
        card.setField("Attach", "[{\"filePath\":\"" + file + "\",\"cardNote\":\"Card\"}]", 0);
        assertTrue(card.sendToCrm(ctx));
        List<JSONObject> contacts = standIn.records("zoho", "Contacts");
        assertEquals(1, contacts.size());
        JSONObject contact = contacts.get(0);
        // a Zoho contact keeps the company in its description
        assertCard(contact, "First_Name", "Last_Name", "Description", "Email", "Phone", "Mobile");
        assertEquals("Buyer", contact.getString("Title"));
        JSONObject note = standIn.records("zoho", "Notes").get(0);
        assertEquals(contact.getString("id"), note.getString("Parent_Id"));
        JSONObject attachment = standIn.records("zoho", "Attachments").get(0);
        assertEquals(note.getString("id"), attachment.getString("Parent_Id"));
        // AQIDBA== is the Base64 form of the bytes 1, 2, 3, 4 written to card.jpg.
        assertEquals("AQIDBA==", attachment.getString("data"));
    }
}
