/*
 * Checks that a card reaches amoCRM even when the stored session key has expired. The send must
 * succeed and create exactly one contact with the card's name, company, typed phones, email and
 * position. It must also leave a new, non-empty key in place of the expired one.
 */
package com.fenvidex.businesscardreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import standin.crm.AmoCrmApi;

import java.util.List;

/** amoCRM through its API v2 (login session in the key). */
public class AmoCrmTest extends CrmTestBase {

    @Test
    public void logsInAgainAndSendsTheCard() throws Exception {
        String expired = standIn.api(AmoCrmApi.class).expiredSession();
        // The expired session goes in the key slot, so the last assertion can show that the send
        // replaced it instead of reusing it.
        account("amocrm", "https://amocrm.standin.test", standIn.account("amocrm.login"), standIn.account("amocrm.api_key"), expired, "");
        assertTrue(card().sendToCrm(ctx));
        List<JSONObject> contacts = standIn.records("amocrm", "contacts");
        assertEquals(1, contacts.size());
        JSONObject c = contacts.get(0);
        assertEquals("Lee Ann", c.getString("name"));
        assertEquals("Acme Ltd", c.getString("company_name"));
        // Phones come back in the card's order, work first and then mobile, and each is tagged
        // with its own enum value.
        JSONArray phones = AmoCrmApi.values(c, "PHONE");
        assertEquals("12125550100", digits(phones.getJSONObject(0).get("value")));
        assertEquals("WORK", phones.getJSONObject(0).get("enum"));
        assertEquals("19175550199", digits(phones.getJSONObject(1).get("value")));
        assertEquals("MOB", phones.getJSONObject(1).get("enum"));
        assertEquals("ann.lee@acme.example", AmoCrmApi.values(c, "EMAIL").getJSONObject(0).get("value"));
        assertEquals("Buyer", AmoCrmApi.values(c, "POSITION").getJSONObject(0).get("value"));
        assertTrue(!expired.equals(Crm.getCrmKey(ctx)) && !Crm.getCrmKey(ctx).isEmpty());
    }
}
