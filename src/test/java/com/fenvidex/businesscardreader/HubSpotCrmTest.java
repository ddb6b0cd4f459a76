package com.fenvidex.businesscardreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;

import java.util.List;

public class HubSpotCrmTest extends CrmTestBase {

    @Test
    public void sendsTheCard() throws Exception {
        account("hubspotcrm", "", "", standIn.account("hubspot.api_key"), "", "");
        assertTrue(card().sendToCrm(ctx));
        List<JSONObject> contacts = standIn.records("hubspot", "contacts");
        assertEquals(1, contacts.size());
        assertCard(contacts.get(0).getJSONObject("properties"), "firstname", "lastname", "company", "email", "phone", "mobilephone");
        assertEquals("101", Crm.getCrmKey(ctx));
    }

    @Test
    public void refusedKeyFailsWithTheCrmMessage() throws Exception {
        account("hubspotcrm", "", "", "wrong-key", "", "");
        assertFalse(card().sendToCrm(ctx));
        assertTrue(ErrorLog.isError());
        assertTrue(ErrorLog.getMessage(), ErrorLog.getMessage().contains("The API key provided is invalid"));
        assertTrue(standIn.records("hubspot", "contacts").isEmpty());
    }
}
