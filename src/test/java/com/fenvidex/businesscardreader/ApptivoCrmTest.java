/*
 * Sends cards to Apptivo with an access key and an API key, then checks what the server recorded.
 * A card must give one contact whose fields match the card. Each attached file must give one
 * uploaded document tied to that contact. The connection test must report 1 for a working key and
 * 0 once the saved key is replaced by a wrong one.
 */
package com.fenvidex.businesscardreader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.List;

public class ApptivoCrmTest extends CrmTestBase {

    private void apptivoAccount() {
        account("apptivocrm", "", standIn.account("apptivo.access_key"), standIn.account("apptivo.api_key"), "", "");
    }

    @Test
    public void sendsTheCard() throws Exception {
        apptivoAccount();
        assertTrue(card().sendToCrm(ctx));
        List<JSONObject> contacts = standIn.records("apptivo", "contacts");
        assertEquals(1, contacts.size());
        JSONObject c = contacts.get(0);
        // Apptivo nests emails and phones in arrays, so the contact is flattened into plain keys
        // that assertCard can compare.
        JSONObject flat = new JSONObject().put("first", c.getString("firstName")).put("last", c.getString("lastName"))
                .put("company", c.getString("companyName"))
                .put("email", c.getJSONArray("emailAddresses").getJSONObject(0).getString("emailAddress"));
        JSONArray phones = c.getJSONArray("phoneNumbers");
        // Each phone is keyed by its own type code, so the work and mobile numbers land under
        // PHONE_BUSINESS and PHONE_MOBILE whatever their order in the array.
        for (int i = 0; i < phones.length(); i++) {
            flat.put(phones.getJSONObject(i).getString("phoneTypeCode"), phones.getJSONObject(i).getString("phoneNumber"));
        }
        assertCard(flat, "first", "last", "company", "email", "PHONE_BUSINESS", "PHONE_MOBILE");
    }

    @Test
    public void uploadsTheCardFiles() throws Exception {
        apptivoAccount();
        File file = new File(ctx.getFilesDir(), "card.jpg");
        Files.write(file.toPath(), "card image".getBytes(StandardCharsets.UTF_8));
        CardData card = card();
        // Attach holds a JSON array of file entries, and the file must exist on disk for its bytes
        // to be uploaded.
        card.setField("Attach", "[{\"filePath\":\"" + file + "\",\"cardNote\":\"Card\"}]", 0);
        assertTrue(card.sendToCrm(ctx));
        List<JSONObject> docs = standIn.records("apptivo", "documents");
        assertEquals(1, docs.size());
        // The stored name does not keep the local name card.jpg: attachment index 0 gives
        // bcr_img_0.jpg.
        assertEquals("bcr_img_0.jpg", docs.get(0).getString("docName"));
        assertEquals(2, docs.get(0).getInt("objectId"));
        assertEquals(standIn.records("apptivo", "contacts").get(0).getString("id"), docs.get(0).getString("objectRefId"));
        assertArrayEquals("card image".getBytes(StandardCharsets.UTF_8), Base64.getDecoder().decode(docs.get(0).getString("data")));
    }

    @Test
    public void testConnectReportsGoodAndRefusedLogins() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        apptivoAccount();
        assertEquals(1, testConnect(activity));
        // Only the saved password changes, so a result of 0 shows that the check asks the server
        // again instead of keeping the earlier success.
        CrmData.saveCrmPsw(ctx, "wrong-key", true);
        assertEquals(0, testConnect(activity));
    }
}
