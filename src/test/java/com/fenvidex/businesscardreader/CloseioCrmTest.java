/*
 * Sends a card to Close with an API key and checks that it becomes one lead named after the
 * company. The lead must hold a contact with the card's name, email and office and mobile phones.
 */
package com.fenvidex.businesscardreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;

import java.util.List;

public class CloseioCrmTest extends CrmTestBase {

    @Test
    public void sendsTheCardAsALeadWithItsContact() throws Exception {
        account("closeiocrm", "", "", standIn.account("closeio.api_key"), "", "");
        assertTrue(card().sendToCrm(ctx));
        List<JSONObject> leads = standIn.records("closeio", "leads");
        assertEquals(1, leads.size());
        JSONObject contact = leads.get(0).getJSONArray("contacts").getJSONObject(0);
        // The contact stores a single full name, which is split at the space into first and last;
        // this expects exactly two words.
        String[] name = contact.getString("name").trim().split(" ");
        assertCard(new JSONObject().put("first", name[0]).put("last", name[1]).put("company", leads.get(0).get("name"))
                        .put("email", contact.getJSONArray("emails").getJSONObject(0).get("email"))
                        .put("office", contact.getJSONArray("phones").getJSONObject(0).get("phone"))
                        .put("mobile", contact.getJSONArray("phones").getJSONObject(1).get("phone")),
                "first", "last", "company", "email", "office", "mobile");
    }
}
