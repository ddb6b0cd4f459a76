/*
 * Sets up an account of type "megaplancrm" holding expired keys, then checks that sending a card
 * renews the key and creates a company with a linked person, and that testConnect returns 1 for
 * the saved login and 0 once the password is changed to a wrong one.
 */
package com.fenvidex.businesscardreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import standin.crm.MegaplanApi;

import java.util.List;

public class MegaplanCrmTest extends CrmTestBase {

    static final String DOMAIN = "megaplan.standin.test";

    /** An account whose keys have expired, so that its first request logs in again. */
    private String expiredAccount() {
        String[] expired = standIn.api(MegaplanApi.class).expiredKeys();
        account("megaplancrm", DOMAIN, standIn.account("megaplan.login"), standIn.account("megaplan.password"), expired[0], expired[1]);
        return expired[0];
    }

    @Test
    public void logsInAgainAndSendsTheContactWithItsCompany() throws Exception {
        // The returned value is expired[0], the same value handed to account, so the later
        // inequality shows that Crm.getCrmKey was replaced.
        String expired = expiredAccount();
        assertTrue(card().sendToCrm(ctx));
        assertNotEquals(expired, Crm.getCrmKey(ctx));
        List<JSONObject> contractors = standIn.records("megaplan", "contractors");
        assertEquals(2, contractors.size());
        JSONObject company = contractors.get(0);
        JSONObject human = contractors.get(1);
        assertEquals("company", company.getString("TypePerson"));
        assertEquals("human", human.getString("TypePerson"));
        // Record order is relied on: the company is at index 0 and the person at 1, and they are
        // linked through ParentCompany holding the company's id.
        assertEquals(company.getString("id"), human.getString("ParentCompany"));
        // The company name and both phones are copied onto the person, Phones[0] as Work and
        // Phones[1] as Mobile, so that assertCard can check flat keys.
        human.put("Company", company.getString("CompanyName"));
        human.put("Work", human.getJSONArray("Phones").get(0));
        human.put("Mobile", human.getJSONArray("Phones").get(1));
        assertCard(human, "FirstName", "LastName", "Company", "Email", "Work", "Mobile");
    }

    @Test
    public void testConnectReportsGoodAndRefusedLogins() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        expiredAccount();
        assertEquals(1, testConnect(activity));
        CrmData.saveCrmPsw(ctx, "wrong-password", true);
        assertEquals(0, testConnect(activity));
    }
}
