/*
 * Sends the shared card under account type "onepagecrm", with a user id and an API key as
 * credentials, and checks the single contact that is created.
 */
package com.fenvidex.businesscardreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;

import java.util.List;

public class OnePageCrmTest extends CrmTestBase {

    @Test
    public void sendsTheCard() throws Exception {
        account("onepagecrm", "", standIn.account("onepage.user_id"), standIn.account("onepage.api_key"), "", "");
        assertTrue(card().sendToCrm(ctx));
        List<JSONObject> contacts = standIn.records("onepage", "contacts");
        assertEquals(1, contacts.size());
        JSONObject c = contacts.get(0);
        // The email is taken from emails[0], and work and mobile from phones[0] and phones[1], so
        // that assertCard can compare flat keys.
        c.put("email", c.getJSONArray("emails").getJSONObject(0).get("value"))
                .put("work", c.getJSONArray("phones").getJSONObject(0).get("value"))
                .put("mobile", c.getJSONArray("phones").getJSONObject(1).get("value"));
        assertCard(c, "first_name", "last_name", "company_name", "email", "work", "mobile");
    }
}
