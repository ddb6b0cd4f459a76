package com.fenvidex.businesscardreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import standin.crm.WorkbooksApi;

import java.util.List;

public class WorkbooksCrmTest extends CrmTestBase {

    /** An account whose key holds a session that has ended, so that its first request logs in again. */
    private String expiredAccount() throws Exception {
        String[] session = standIn.api(WorkbooksApi.class).expiredSession();
        // session[0] is the session id and session[1] its token; the session id is returned so
        // tests can see it replaced.
        String key = new JSONObject().put("db_id", Integer.parseInt(standIn.account("workbooks.db_id")))
                .put("id", WorkbooksApi.PERSON_QUEUE).put("lead_id", WorkbooksApi.LEAD_QUEUE)
                .put("token", session[1]).put("session_id", session[0]).toString();
        account("workbookscrm", "", standIn.account("workbooks.user"), standIn.account("workbooks.password"), key, "");
        return session[0];
    }

    @Test
    public void logsInAgainAndSendsThePerson() throws Exception {
        String expired = expiredAccount();
        assertTrue(card().sendToCrm(ctx));
        assertNotEquals(expired, new JSONObject(Crm.getCrmKey(ctx)).getString("session_id"));
        List<JSONObject> people = standIn.records("workbooks", "people");
        assertEquals(1, people.size());
        assertCard(people.get(0), "person_first_name", "person_last_name", "employer_name", "main_location[email]",
                "main_location[telephone]", "main_location[mobile]");
        // The send also leaves one note.
        assertEquals(1, standIn.records("workbooks", "notes").size());
    }

    @Test
    public void theSecondCardFindsTheOrganisation() throws Exception {
        expiredAccount();
        assertTrue(card().sendToCrm(ctx));
        assertTrue(card("FirstName: Bob\nLastName: Stone\nCompany: Acme Ltd\nEmail: bob.stone@acme.example\n").sendToCrm(ctx));
        List<JSONObject> organisations = standIn.records("workbooks", "organisations");
        assertEquals(1, organisations.size());
        List<JSONObject> people = standIn.records("workbooks", "people");
        assertEquals(2, people.size());
        for (JSONObject p : people) assertEquals(organisations.get(0).getString("id"), p.getString("employer_link"));
    }

    @Test
    public void aNewAccountLogsInFromTheAccountScreen() throws Exception {
        account("workbookscrm", "", standIn.account("workbooks.user"), standIn.account("workbooks.password"), "", "");
        CrmPreferencesActivity screen = Robolectric.buildActivity(CrmPreferencesActivity.class).setup().get();
        // The login completes later, so the test waits for the success toast before reading the
        // key the login wrote.
        screen.checkClick(null);
        MainScreenTest.waitFor(() -> ctx.getString(R.string.crm_login_ok).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(Integer.parseInt(standIn.account("workbooks.db_id")), new JSONObject(Crm.getCrmKey(ctx)).getInt("db_id"));
        assertTrue(card().sendToCrm(ctx));
    }
}
