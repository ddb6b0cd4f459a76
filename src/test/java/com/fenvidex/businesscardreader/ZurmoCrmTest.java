package com.fenvidex.businesscardreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;

import java.util.List;

public class ZurmoCrmTest extends CrmTestBase {

    @Test
    public void logsInAndSendsTheCard() throws Exception {
        account("zurmocrm", "http://zurmo.standin.test", standIn.account("zurmo.username"), standIn.account("zurmo.password"), "", "");
        assertTrue(card().sendToCrm(ctx));
        assertEquals(2, Crm.getCrmSecurityKey(ctx).split(" ").length);
        List<JSONObject> contacts = standIn.records("zurmo", "contacts");
        assertEquals(1, contacts.size());
        JSONObject c = contacts.get(0);
        // The email sits in a nested primaryEmail object, so it is copied to a top-level email key
        // for assertCard.
        c.put("email", c.getJSONObject("primaryEmail").getString("emailAddress"));
        assertCard(c, "firstName", "lastName", "companyName", "email", "officePhone", "mobilePhone");
    }

    @Test
    public void valuesWithAnAmpersandOrAnEqualsSignArriveWhole() throws Exception {
        account("zurmocrm", "http://zurmo.standin.test", standIn.account("zurmo.username"), standIn.account("zurmo.password"), "", "");
        // An & or = inside a value would split it if the request carried unencoded form pairs. The
        // Note line must become the start of the description, followed by a semicolon.
        assertTrue(card(CARD_TEXT.replace("Acme Ltd", "Smith & Sons") + "Note: Stand B=12\n").sendToCrm(ctx));
        JSONObject c = standIn.records("zurmo", "contacts").get(0);
        assertEquals("Smith & Sons", c.getString("companyName"));
        assertTrue(c.getString("description"), c.getString("description").startsWith("Stand B=12;"));
    }
}
