/*
 * Starts Capsule with an expired access token and a valid refresh token. Sending a card must get a
 * new token and create one person. That person's organisation, email and work and mobile phones
 * must match the card.
 */
package com.fenvidex.businesscardreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;

import standin.crm.CapsuleApi;

import java.util.List;

public class CapsuleCrmTest extends CrmTestBase {

    @Test
    public void refreshesTheExpiredTokenAndSendsTheCard() throws Exception {
        String expired = standIn.api(CapsuleApi.class).expiredToken();
        account("capsulecrm", "", "", standIn.account("capsule.refresh_token"), "", expired);
        assertTrue(card().sendToCrm(ctx));
        assertNotEquals(expired, Crm.getCrmSecurityKey(ctx));
        List<JSONObject> parties = standIn.records("capsule", "parties");
        // Parties hold both people and organisations, so only people are kept for counting.
        parties.removeIf(p -> !"person".equals(p.optString("type")));
        assertEquals(1, parties.size());
        JSONObject p = parties.get(0);
        // Nested values are copied to top-level keys so that assertCard can compare them.
        p.put("company", p.getJSONObject("organisation").get("name"));
        p.put("email", p.getJSONArray("emailAddresses").getJSONObject(0).get("address"));
        p.put("work", p.getJSONArray("phoneNumbers").getJSONObject(0).get("number"));
        p.put("mobile", p.getJSONArray("phoneNumbers").getJSONObject(1).get("number"));
        assertCard(p, "firstName", "lastName", "company", "email", "work", "mobile");
    }
}
