/*
 * Logs into Highrise with a username and a password and checks the person record that the card
 * produced. The nested contact-data is flattened into email, work and mobile keys, so assertCard
 * can compare a single flat object.
 */
package com.fenvidex.businesscardreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.util.List;

public class HighriseCrmTest extends CrmTestBase {

    @Test
    public void logsInAndSendsTheCard() throws Exception {
        account("highrisecrm", "https://highrise.standin.test", standIn.account("highrise.username"), standIn.account("highrise.password"), "", "");
        assertTrue(card().sendToCrm(ctx));
        List<JSONObject> people = standIn.records("highrise", "people");
        assertEquals(1, people.size());
        JSONObject p = people.get(0);
        JSONObject data = p.getJSONObject("contact-data");
        JSONArray phones = data.getJSONArray("phone-numbers");
        // The first email address is used, and the phones are read in order: index 0 is the work
        // number and index 1 the mobile.
        p.put("email", data.getJSONArray("email-addresses").getJSONObject(0).get("address"));
        p.put("work", phones.getJSONObject(0).get("number"));
        p.put("mobile", phones.getJSONObject(1).get("number"));
        assertCard(p, "first-name", "last-name", "company-name", "email", "work", "mobile");
    }
}
