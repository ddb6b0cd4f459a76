/*
 * Sends the shared card under account type "msdynamicscrm" and checks which records appear: a lead
 * when saveIsLeadNeedSave is on, otherwise one account shared by contacts of the same company,
 * plus an annotation on the lead for an attached file.
 */
package com.fenvidex.businesscardreader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;

import standin.crm.MsDynamicsApi;

import java.io.File;
import java.nio.file.Files;
import java.util.Base64;
import java.util.List;

/** MS Dynamics CRM: Azure AD tokens by login and password, the organisation's OData 2011 endpoint. */
public class MsDynamicsCrmTest extends CrmTestBase {

    static final String ORG = "https://msdynamics.standin.test";

    /**
     * The fifth argument is always empty and the sixth is the token; the tests pass either an
     * expired token or an empty one.
     */
    private void dynamicsAccount(String token) {
        account("msdynamicscrm", ORG, standIn.account("msdynamics.user"), standIn.account("msdynamics.password"), "", token);
    }

    @Test
    public void expiredTokenIsReplacedAndTheCardSentAsLead() throws Exception {
        dynamicsAccount(standIn.api(MsDynamicsApi.class).expiredToken());
        CrmData.saveIsLeadNeedSave(ctx, true);
        // Read before sending, so that the final assertion can tell the token was replaced rather
        // than kept.
        String expired = Crm.getCrmSecurityKey(ctx);
        assertTrue(card().sendToCrm(ctx));
        List<JSONObject> leads = standIn.records("msdynamics", "LeadSet");
        assertEquals(1, leads.size());
        assertCard(leads.get(0), "FirstName", "LastName", "CompanyName", "EMailAddress1", "Telephone1", "MobilePhone");
        // The new token must both differ from the old one and be non-empty, so an emptied key does
        // not count as a renewal.
        assertTrue(!expired.equals(Crm.getCrmSecurityKey(ctx)) && !Crm.getCrmSecurityKey(ctx).isEmpty());
    }

    @Test
    public void contactsOfOneCompanyShareItsAccount() throws Exception {
        dynamicsAccount("");
        assertTrue(card().sendToCrm(ctx));
        // The second card swaps only the name and e-mail in CARD_TEXT (Ann to Bob, ann.lee to
        // bob.lee) and keeps the company, so one account and two contacts are expected.
        assertTrue(card(CARD_TEXT.replace("Ann", "Bob").replace("ann.lee", "bob.lee")).sendToCrm(ctx));
        List<JSONObject> accounts = standIn.records("msdynamics", "AccountSet");
        assertEquals(1, accounts.size());
        assertEquals("Acme Ltd", accounts.get(0).getString("Name"));
        List<JSONObject> contacts = standIn.records("msdynamics", "ContactSet");
        assertEquals(2, contacts.size());
        assertEquals("Bob", contacts.get(1).getString("FirstName"));
        // Every contact must point at the single account through ParentCustomerId.Id.
        for (JSONObject c : contacts) assertEquals(accounts.get(0).getString("AccountId"), c.getJSONObject("ParentCustomerId").getString("Id"));
    }

    @Test
    public void attachedFileArrivesAsAnnotationOfTheLead() throws Exception {
        dynamicsAccount("");
        CrmData.saveIsLeadNeedSave(ctx, true);
        File file = new File(ctx.getFilesDir(), "card.jpg");
        byte[] bytes = {(byte) 0xFF, (byte) 0xD8, 8, 9};
        Files.write(file.toPath(), bytes);
        CardData card = card();
        // Attach is a JSON array of objects with filePath and cardNote; here it has one entry for
        // the file just written.
        card.setField("Attach", "[{\"filePath\":\"" + file + "\",\"cardNote\":\"Card\"}]", 0);
        assertTrue(card.sendToCrm(ctx));
        JSONObject lead = standIn.records("msdynamics", "LeadSet").get(0);
        List<JSONObject> notes = standIn.records("msdynamics", "AnnotationSet");
        assertEquals(1, notes.size());
        assertEquals(lead.getString("LeadId"), notes.get(0).getJSONObject("ObjectId").getString("Id"));
        // The sent name is file_0.jpg, not the card.jpg name the file has on disk.
        assertEquals("file_0.jpg", notes.get(0).getString("FileName"));
        // DocumentBody is Base64 text, and decoding it must give back exactly the bytes written to
        // the file.
        assertArrayEquals(bytes, Base64.getDecoder().decode(notes.get(0).getString("DocumentBody")));
    }
}
