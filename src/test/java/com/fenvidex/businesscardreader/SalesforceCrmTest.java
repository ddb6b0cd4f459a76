package com.fenvidex.businesscardreader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;

import standin.crm.SalesforceApi;

import java.io.File;
import java.nio.file.Files;
import java.util.Base64;
import java.util.List;

/** Salesforce: the username-password flow and the OAuth (refresh token) accounts, REST API v20.0. */
public class SalesforceCrmTest extends CrmTestBase {

    static final String INSTANCE = "https://standin.my.salesforce.com";

    /** An account with a password, as the account screen saves it: the login URL, then the instance's after a login. */
    private void passwordAccount() {
        // The empty fifth argument is the key, so the account holds no session until the first
        // send logs in.
        account("salesforcecrm", "https://login.salesforce.com", standIn.account("salesforce.user"), standIn.account("salesforce.password"),
                "", standIn.account("salesforce.security_token"));
    }

    private static Object field(JSONObject rec, String name) {
        return SalesforceApi.field(rec, name);
    }

    @Test
    public void logsInAndSendsTheCardAsLead() throws Exception {
        passwordAccount();
        // Without this flag the card goes out as Contact and Account instead, as the company test
        // shows.
        CrmData.saveIsLeadNeedSave(ctx, true);
        assertTrue(card().sendToCrm(ctx));
        List<JSONObject> leads = standIn.records("salesforce", "Lead");
        assertEquals(1, leads.size());
        JSONObject lead = leads.get(0);
        assertEquals("Ann", field(lead, "FirstName"));
        assertEquals("Lee", field(lead, "LastName"));
        assertEquals("Acme Ltd", field(lead, "Company"));
        assertEquals("ann.lee@acme.example", field(lead, "Email"));
        assertEquals("12125550100", digits(field(lead, "Phone")));
        assertEquals("19175550199", digits(field(lead, "MobilePhone")));
        assertEquals(INSTANCE, Crm.getCrmUrl(ctx));
    }

    @Test
    public void expiredOAuthTokenIsRefreshedAndTheSendMade() throws Exception {
        account("salesforcecrm", INSTANCE, "", "", standIn.api(SalesforceApi.class).expiredToken(), standIn.account("salesforce.refresh_token"));
        CrmData.saveIsLeadNeedSave(ctx, true);
        // Read before the send, so the refreshed key can be told apart from it afterwards.
        String expired = Crm.getCrmKey(ctx);
        assertTrue(card().sendToCrm(ctx));
        assertEquals(1, standIn.records("salesforce", "Lead").size());
        assertTrue(!expired.equals(Crm.getCrmKey(ctx)) && !Crm.getCrmKey(ctx).isEmpty());
    }

    @Test
    public void contactsOfOneCompanyShareItsAccount() throws Exception {
        passwordAccount();
        assertTrue(card().sendToCrm(ctx));
        // This is the same company with another person, so the sender must find the existing
        // Account instead of creating a second one.
        assertTrue(card(CARD_TEXT.replace("Ann", "Bob").replace("ann.lee", "bob.lee")).sendToCrm(ctx));
        List<JSONObject> accounts = standIn.records("salesforce", "Account");
        assertEquals(1, accounts.size());
        assertEquals("Acme Ltd", field(accounts.get(0), "Name"));
        List<JSONObject> contacts = standIn.records("salesforce", "Contact");
        assertEquals(2, contacts.size());
        assertEquals("Bob", field(contacts.get(1), "FirstName"));
        for (JSONObject c : contacts) assertEquals(accounts.get(0).get("id"), field(c, "AccountId"));
    }

    @Test
    public void attachedFileArrivesAndTheDescriptionLinksIt() throws Exception {
        passwordAccount();
        CrmData.saveIsLeadNeedSave(ctx, true);
        File file = new File(ctx.getFilesDir(), "card.jpg");
        byte[] bytes = {(byte) 0xFF, (byte) 0xD8, 5, 6, 7};
        Files.write(file.toPath(), bytes);
        CardData card = card();
        card.setField("Attach", "[{\"filePath\":\"" + file + "\",\"cardNote\":\"Card\"}]", 0);
        assertTrue(card.sendToCrm(ctx));
        JSONObject lead = standIn.records("salesforce", "Lead").get(0);
        List<JSONObject> files = standIn.records("salesforce", "Attachment");
        assertEquals(1, files.size());
        assertEquals(lead.get("id"), field(files.get(0), "ParentId"));
        // The expected name is the cardNote, an underscore, the attachment's index 0 and the
        // file's .jpg ending, giving Card_0.jpg.
        assertEquals("Card_0.jpg", field(files.get(0), "Name"));
        assertArrayEquals(bytes, Base64.getDecoder().decode(String.valueOf(field(files.get(0), "Body"))));
        // The link is INSTANCE, a slash and the attachment's id, placed after the note text.
        assertTrue(String.valueOf(field(lead, "Description")).contains("Card: " + INSTANCE + "/" + files.get(0).get("id")));
    }
}
