package com.fenvidex.businesscardreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.List;

public class SalesforceIQCrmTest extends CrmTestBase {

    private void salesforceIQAccount() {
        account("salesforceiqcrm", "", standIn.account("salesforceiq.api_key"), standIn.account("salesforceiq.api_secret"), "", "");
    }

    @Test
    public void sendsTheCard() throws Exception {
        salesforceIQAccount();
        assertTrue(card().sendToCrm(ctx));
        List<JSONObject> contacts = standIn.records("salesforceiq", "contacts");
        assertEquals(1, contacts.size());
        JSONObject p = contacts.get(0).getJSONObject("properties");
        assertEquals("Ann Lee", p.getJSONArray("name").getJSONObject(0).getString("value"));
        // Contact properties are arrays of objects with values and metadata, so the needed ones
        // are copied into flat keys that assertCard can compare with the card.
        JSONObject flat = new JSONObject().put("first", "Ann").put("last", "Lee")
                .put("company", p.getJSONArray("experience").getJSONObject(0).getJSONObject("metadata").getString("company_name"))
                .put("email", p.getJSONArray("email").getJSONObject(0).getString("value"));
        JSONArray phones = p.getJSONArray("phone");
        for (int i = 0; i < phones.length(); i++) {
            // Each phone is keyed by its metadata stype, which yields the work and mobile keys
            // checked below.
            flat.put(phones.getJSONObject(i).getJSONObject("metadata").getString("stype"), phones.getJSONObject(i).getString("value"));
        }
        assertCard(flat, "first", "last", "company", "email", "work", "mobile");
    }

    @Test
    public void testConnectReportsGoodAndRefusedLogins() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        salesforceIQAccount();
        assertEquals(1, testConnect(activity));
        // Replacing the stored secret makes the same account's login fail, so testConnect gives 0.
        CrmData.saveCrmPsw(ctx, "wrong-secret", true);
        assertEquals(0, testConnect(activity));
    }
}
