/*
 * Sends cards to Base CRM with a username and password and checks the stored contacts. Companies
 * and people share one collection, told apart by is_organization. A send must log in and save a
 * key, create the company once and link each person to it through contact_id. A later card must
 * find the company again, even when its name contains an equals sign.
 */
package com.fenvidex.businesscardreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;

import java.util.List;

public class BaseCrmTest extends CrmTestBase {

    private void baseAccount() {
        account("basecrm", "", standIn.account("base.username"), standIn.account("base.password"), "", "");
    }

    private List<JSONObject> contacts(boolean organizations) throws Exception {
        List<JSONObject> list = standIn.records("base", "contacts");
        // Keeps only companies or only people; a record without the flag counts as a person.
        list.removeIf(c -> c.optBoolean("is_organization") != organizations);
        return list;
    }

    @Test
    public void logsInAndSendsTheCard() throws Exception {
        baseAccount();
        assertTrue(card().sendToCrm(ctx));
        assertFalse(Crm.getCrmKey(ctx).isEmpty());
        List<JSONObject> orgs = contacts(true);
        List<JSONObject> people = contacts(false);
        assertEquals(1, orgs.size());
        assertEquals(1, people.size());
        JSONObject p = people.get(0);
        assertEquals(orgs.get(0).getInt("id"), p.getInt("contact_id"));
        // The person record holds only the company id, so the company name is copied in before the
        // comparison with the card.
        p.put("company", orgs.get(0).get("name"));
        assertCard(p, "first_name", "last_name", "company", "email", "phone", "mobile");
    }

    @Test
    public void secondCardFindsTheCompany() throws Exception {
        baseAccount();
        assertTrue(card().sendToCrm(ctx));
        assertTrue(card("FirstName: Bob\nLastName: Ray\nCompany: Acme Ltd\nEmail: bob.ray@acme.example\n").sendToCrm(ctx));
        List<JSONObject> orgs = contacts(true);
        List<JSONObject> people = contacts(false);
        assertEquals(1, orgs.size());
        assertEquals(2, people.size());
        assertEquals(orgs.get(0).getInt("id"), people.get(0).getInt("contact_id"));
        assertEquals(orgs.get(0).getInt("id"), people.get(1).getInt("contact_id"));
    }

    @Test
    public void aCompanyWithAnEqualsSignIsFoundAgain() throws Exception {
        baseAccount();
        // The second card below must find this company by name, equals sign and all, instead of
        // creating a second one.
        assertTrue(card(CARD_TEXT.replace("Acme Ltd", "E=MC2 Labs")).sendToCrm(ctx));
        assertTrue(card("FirstName: Bob\nLastName: Ray\nCompany: E=MC2 Labs\nEmail: bob.ray@acme.example\n").sendToCrm(ctx));
        assertEquals(1, contacts(true).size());
    }
}
