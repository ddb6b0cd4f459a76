package com.fenvidex.businesscardreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;

import java.util.List;

/** vtiger CRM through its webservice API (challenge, login, create). */
public class VtigerCrmTest extends CrmTestBase {

    @Test
    public void logsInAndSendsTheCardAsLead() throws Exception {
        account("vtigercrm", "https://vtiger.standin.test", standIn.account("vtiger.user"), standIn.account("vtiger.access_key"), "", "");
        CrmData.saveIsLeadNeedSave(ctx, true);
        assertTrue(card().sendToCrm(ctx));
        List<JSONObject> leads = standIn.records("vtiger", "Leads");
        assertEquals(1, leads.size());
        assertCard(leads.get(0), "firstname", "lastname", "company", "email", "phone", "mobile");
        assertEquals(standIn.account("vtiger.user_id"), leads.get(0).getString("assigned_user_id"));
    }
}
