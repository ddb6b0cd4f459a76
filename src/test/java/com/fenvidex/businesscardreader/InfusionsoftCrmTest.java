/*
 * Checks Infusionsoft sends with an account whose access token has expired. The first send must
 * refresh the token, create the contact and link it to a company, and a second card from the same
 * company must reuse that company.
 */
package com.fenvidex.businesscardreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;

import standin.crm.InfusionsoftApi;

import java.util.List;

public class InfusionsoftCrmTest extends CrmTestBase {

    /** An account whose access token has expired, so that its first request refreshes it. */
    private void expiredAccount() {
        account("infusioncrm", "", "", standIn.account("infusion.refresh_token"), "", standIn.api(InfusionsoftApi.class).expiredToken());
    }

    @Test
    public void refreshesTheTokenAndSendsTheContact() throws Exception {
        expiredAccount();
        assertTrue(card().sendToCrm(ctx));
        // The security key now holds a token the API accepts, so the refreshed token was saved
        // over the expired one.
        assertTrue(standIn.api(InfusionsoftApi.class).isValid(Crm.getCrmSecurityKey(ctx)));
        List<JSONObject> contacts = standIn.records("infusionsoft", "Contact");
        assertEquals(1, contacts.size());
        JSONObject c = contacts.get(0);
        // CompanyID is compared as a string with the company record's id.
        assertEquals(standIn.records("infusionsoft", "Company").get(0).getString("id"), c.getString("CompanyID"));
        assertCard(c, "FirstName", "LastName", "Company", "Email", "Phone1", "Phone2");
    }

    @Test
    public void theSecondCardFindsTheCompany() throws Exception {
        expiredAccount();
        assertTrue(card().sendToCrm(ctx));
        // A card given as plain text lines, with the same Company as the first card but a
        // different person.
        assertTrue(card("FirstName: Bob\nLastName: Stone\nCompany: Acme Ltd\nEmail: bob.stone@acme.example\n").sendToCrm(ctx));
        List<JSONObject> companies = standIn.records("infusionsoft", "Company");
        assertEquals(1, companies.size());
        List<JSONObject> contacts = standIn.records("infusionsoft", "Contact");
        assertEquals(2, contacts.size());
        // Every contact must point at the single company.
        for (JSONObject c : contacts) assertEquals(companies.get(0).getString("id"), c.getString("CompanyID"));
    }
}
