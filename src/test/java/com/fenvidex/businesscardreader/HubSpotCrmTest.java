/*
 * Checks HubSpot sends with an API key, the failure message when the key is refused, the
 * connection test, and a refresh token whose access token has expired. Failures are read from
 * ErrorLog, which must hold the CRM's own error text.
 */
package com.fenvidex.businesscardreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import standin.crm.HubSpotApi;

import java.util.List;

public class HubSpotCrmTest extends CrmTestBase {

    @Test
    public void sendsTheCard() throws Exception {
        account("hubspotcrm", "", "", standIn.account("hubspot.api_key"), "", "");
        assertTrue(card().sendToCrm(ctx));
        List<JSONObject> contacts = standIn.records("hubspot", "contacts");
        assertEquals(1, contacts.size());
        assertCard(contacts.get(0).getJSONObject("properties"), "firstname", "lastname", "company", "email", "phone", "mobilephone");
        // The key started empty; after the send it holds "101".
        assertEquals("101", Crm.getCrmKey(ctx));
    }

    @Test
    public void refusedKeyFailsWithTheCrmMessage() throws Exception {
        account("hubspotcrm", "", "", "wrong-key", "", "");
        assertFalse(card().sendToCrm(ctx));
        // A refused send must return false, record an error that carries the server's text, and
        // create no contact.
        assertTrue(ErrorLog.isError());
        assertTrue(ErrorLog.getMessage(), ErrorLog.getMessage().contains("The API key provided is invalid"));
        assertTrue(standIn.records("hubspot", "contacts").isEmpty());
    }

    @Test
    public void testConnectReportsGoodAndRefusedLogins() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        account("hubspotcrm", "", "", standIn.account("hubspot.api_key"), "", "");
        assertEquals(1, testConnect(activity));
        CrmData.saveCrmPsw(ctx, "wrong-key", true);
        assertEquals(0, testConnect(activity));
    }

    @Test
    public void expiredTokenIsRefreshedBeforeTheSend() throws Exception {
        // The refresh token goes in the password position and an expired access token in the
        // security key, so the send has to refresh the token first.
        account("hubspotcrm", "", "", standIn.account("hubspot.refresh_token"), "",
                standIn.api(HubSpotApi.class).expiredToken());
        assertTrue(card().sendToCrm(ctx));
        assertEquals(1, standIn.records("hubspot", "contacts").size());
        // A valid token afterwards shows that the renewed token was stored.
        assertTrue(Crm.isHubspotTokenValid(ctx));
    }
}
