/*
 * Sends the shared card with one attached file under account type "pipedrivecrm", authorised by a
 * refresh token, and checks both the person record and the uploaded file that refers back to it.
 */
package com.fenvidex.businesscardreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

public class PipedriveCrmTest extends CrmTestBase {

    @Test
    public void sendsTheCardWithItsFile() throws Exception {
        account("pipedrivecrm", "", "", standIn.account("pipedrive.refresh_token"), "", "");
        File file = new File(ctx.getFilesDir(), "card.jpg");
        Files.write(file.toPath(), new byte[]{1, 2, 3, 4});
        CardData card = card();
        card.setField("Attach", "[{\"filePath\":\"" + file + "\",\"cardNote\":\"Card\"}]", 0);
        assertTrue(card.sendToCrm(ctx));
        List<JSONObject> persons = standIn.records("pipedrive", "persons");
        assertEquals(1, persons.size());
        JSONObject p = persons.get(0);
        // The person's fields are copied into a fresh object under short keys: the email comes
        // from email[0], and work and mobile from phone[0] and phone[1].
        assertCard(new JSONObject().put("first", p.get("first_name")).put("last", p.get("last_name")).put("company", p.get("org_name"))
                        .put("email", p.getJSONArray("email").getJSONObject(0).get("value"))
                        .put("work", p.getJSONArray("phone").getJSONObject(0).get("value"))
                        .put("mobile", p.getJSONArray("phone").getJSONObject(1).get("value")),
                "first", "last", "company", "email", "work", "mobile");
        JSONObject uploaded = standIn.records("pipedrive", "files").get(0);
        // The upload must carry the id of the person created above.
        assertEquals(p.getInt("id"), uploaded.getInt("person_id"));
        assertEquals("AQIDBA==", uploaded.getString("data"));
        // The stored name begins with the cardNote text, Card, not with the file's name on disk.
        assertEquals("Card_1.jpg", uploaded.getString("name"));
    }
}
