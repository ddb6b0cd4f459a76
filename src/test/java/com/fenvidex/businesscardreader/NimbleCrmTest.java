/*
 * Checks that a card sent under account type "nimblecrm" becomes one person contact after an
 * expired token is renewed with the stored refresh token, and that testConnect gives 1 for good
 * credentials and 0 once both saved credentials are refused. values flattens the nested field
 * layout so that assertCard can compare plain keys.
 */
package com.fenvidex.businesscardreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import standin.crm.NimbleApi;

import java.util.List;

public class NimbleCrmTest extends CrmTestBase {

    /** The first value of each Nimble field ({"first name":[{value,modifier}]...}), phones by modifier. */
    private static JSONObject values(JSONObject fields) throws Exception {
        // Each listed field must be present with at least one entry, or getJSONArray or
        // getJSONObject(0) throws; only the first value is kept.
        JSONObject flat = new JSONObject();
        for (String name : new String[]{"first name", "last name", "parent company", "email"}) {
            flat.put(name, fields.getJSONArray(name).getJSONObject(0).getString("value"));
        }
        JSONArray phones = fields.getJSONArray("phone");
        for (int i = 0; i < phones.length(); i++) {
            // Phones become keys such as "phone work" and "phone mobile" from their modifier; if
            // two phones share a modifier, only the later one is kept.
            flat.put("phone " + phones.getJSONObject(i).getString("modifier"), phones.getJSONObject(i).getString("value"));
        }
        return flat;
    }

    @Test
    public void sendsTheCardAfterRefreshingTheExpiredToken() throws Exception {
        String expired = standIn.api(NimbleApi.class).expiredToken();
        account("nimblecrm", "", "", standIn.account("nimble.refresh_token"), "", expired);
        assertTrue(card().sendToCrm(ctx));
        List<JSONObject> contacts = standIn.records("nimble", "contacts");
        assertEquals(1, contacts.size());
        assertEquals("person", contacts.get(0).getString("record_type"));
        assertCard(values(contacts.get(0).getJSONObject("fields")), "first name", "last name", "parent company", "email", "phone work", "phone mobile");
        assertNotEquals(expired, Crm.getCrmSecurityKey(ctx));
    }

    @Test
    public void testConnectReportsGoodAndRefusedLogins() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        account("nimblecrm", "", "", standIn.account("nimble.refresh_token"), "", standIn.api(NimbleApi.class).expiredToken());
        assertEquals(1, testConnect(activity));
        // Both the saved token and the refresh token are replaced with values the server does not
        // accept, so the expected result is 0.
        CrmData.saveCrmSecurityKey(ctx, "unknown-token", true);
        CrmData.saveCrmPsw(ctx, "revoked-refresh-token", true);
        assertEquals(0, testConnect(activity));
    }
}
