/*
 * Sends the shared card under account type "orocrm" to a given server address and checks the one
 * contact created, flattening its email and phone arrays for assertCard.
 */
package com.fenvidex.businesscardreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;

import java.util.List;

public class OroCrmTest extends CrmTestBase {

    @Test
    public void sendsTheCard() throws Exception {
        account("orocrm", "https://orocrm.standin.test", standIn.account("orocrm.username"), standIn.account("orocrm.api_key"), "", "");
        assertTrue(card().sendToCrm(ctx));
        List<JSONObject> contacts = standIn.records("orocrm", "contacts");
        assertEquals(1, contacts.size());
        JSONObject c = contacts.get(0);
        // an Oro contact has no company field: the sender puts the company into the description
        assertTrue(c.getString("description").contains("Acme Ltd"));
        // The company is put back by hand after the description check because assertCard needs a
        // company key; phones[0] is taken as work and phones[1] as mobile.
        c.put("company", "Acme Ltd");
        c.put("email", c.getJSONArray("emails").getJSONObject(0).get("email"));
        c.put("work", c.getJSONArray("phones").getJSONObject(0).get("phone"));
        c.put("mobile", c.getJSONArray("phones").getJSONObject(1).get("phone"));
        assertCard(c, "firstName", "lastName", "company", "email", "work", "mobile");
    }
}
