/*
 * Sends the shared card under account type "salesflarecrm" with only an API key and checks the
 * single contact created; the organisation, nested under position, is lifted to the top level so
 * assertCard can compare it with the other flat fields.
 */
package com.fenvidex.businesscardreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;

import java.util.List;

public class SalesflareCrmTest extends CrmTestBase {

    @Test
    public void sendsTheCard() throws Exception {
        account("salesflarecrm", "", "", standIn.account("salesflare.api_key"), "", "");
        assertTrue(card().sendToCrm(ctx));
        List<JSONObject> contacts = standIn.records("salesflare", "contacts");
        assertEquals(1, contacts.size());
        JSONObject c = contacts.get(0);
        c.put("organisation", c.getJSONObject("position").get("organisation"));
        assertCard(c, "firstname", "lastname", "organisation", "email", "phone_number", "mobile_phone_number");
    }
}
