/*
 * Sends a card to a Google Sheets spreadsheet and tests the connection, with the device's Google
 * account signed in and its cached token already expired. signedInWithSpreadsheet sets up the
 * account, the saved g_acc pref, a GoogleHelper and a spreadsheet named Leads, and returns the
 * spreadsheet's id; both tests start from it.
 */
package com.fenvidex.businesscardreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.google.android.gms.auth.GoogleAuthUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import standin.crm.GoogleSheetsApi;

public class GoogleSheetCrmTest extends CrmTestBase {

    /** The account signed in on the device, its cached token expired; a spreadsheet of its own. */
    private String signedInWithSpreadsheet() throws Exception {
        GoogleSheetsApi sheets = standIn.api(GoogleSheetsApi.class);
        String google = standIn.account("googlesheet.account");
        // The account gets an expired token and a fresh one, so the first use must renew the token
        // before it succeeds.
        GoogleAuthUtil.signIn(google, sheets.expiredToken(google), sheets.issueToken(google));
        Crm.savePrefsByKey(ctx, "g_acc", google);
        new GoogleHelper(ctx);
        String id = sheets.createSpreadsheet(google, "Leads");
        // The spreadsheet is identified only by the id inside its edit URL; the user, password and
        // keys stay empty.
        account("googlesheet", "https://docs.google.com/spreadsheets/d/" + id + "/edit#gid=0", "", "", "", "");
        return id;
    }

    @Test
    public void renewsTheTokenAndAppendsTheCard() throws Exception {
        String id = signedInWithSpreadsheet();
        assertTrue(card().sendToCrm(ctx));
        // Row 0 is the header on the BCR sheet and row 1 is the card, so exactly two rows mean one
        // header and one card.
        JSONArray rows = standIn.api(GoogleSheetsApi.class).rows(id, "BCR");
        assertEquals(2, rows.length());
        JSONObject row = new JSONObject();
        // Pairs each header cell with the cell below it, such as "Company" with the card's
        // company, so assertCard can look values up by column name.
        for (int i = 0; i < rows.getJSONArray(0).length(); i++) row.put(rows.getJSONArray(0).getString(i), rows.getJSONArray(1).get(i));
        assertCard(row, "First name", "Last name", "Company", "E-mail", "Work phone", "Mobile phone");
    }

    @Test
    public void testConnectReportsGoodAndRefusedSpreadsheets() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        signedInWithSpreadsheet();
        assertEquals(1, testConnect(activity));
        // This spreadsheet belongs to another account, so pointing the URL at it must make the
        // check return 0.
        String other = standIn.api(GoogleSheetsApi.class).createSpreadsheet("someone.else@gmail.com", "Theirs");
        CrmData.saveCrmUrl(ctx, "https://docs.google.com/spreadsheets/d/" + other + "/edit", true);
        assertEquals(0, testConnect(activity));
    }
}
