/*
 * Sets up CRM accounts the way a user does, then saves a card from the edit screen. addAccount
 * opens the account list, picks the CRM by its shown name in the add dialog and builds the account
 * screen from the intent the list started. check and save press the screen's buttons and wait for
 * the success toast or for the screen to finish. Each test then counts the records the CRM
 * received, both with and without a check before saving.
 */
package com.fenvidex.businesscardreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;

import com.google.android.gms.auth.GoogleAuthUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.crm.GoogleSheetsApi;

/** CRM accounts set up as the user does: Settings → CRM accounts → "Add an account", the shown fields, then a card saved on the edit screen. */
public class CrmAccountScreenTest extends CrmTestBase {

    /** "Add an account" with the CRM of this name; its account screen, the password field typed in. */
    private CrmPreferencesActivity addAccount(String crm, String password) {
        MultiLogActivity list = Robolectric.buildActivity(MultiLogActivity.class,
                new Intent(ctx, MultiLogActivity.class).putExtra("Prefs", true)).setup().get();
        list.addAccountClick(null);
        AlertDialog crms = ShadowAlertDialog.getLatestAlertDialog();
        for (int i = 0; i < crms.getListView().getCount(); i++) {
            // Items are matched by their shown text, so the name must be spelled exactly as the
            // dialog lists it.
            if (crm.equals(crms.getListView().getItemAtPosition(i))) shadowOf(crms).clickOnItem(i);
        }
        // The account screen is built from the intent the list started, so it carries the chosen
        // CRM.
        CrmPreferencesActivity screen = Robolectric.buildActivity(CrmPreferencesActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
        ((EditText) screen.findViewById(R.id.crm_psw)).setText(password);
        return screen;
    }

    private void check(CrmPreferencesActivity screen) throws Exception {
        screen.checkClick(null);
        // The check runs in the background, and the wait ends only when the login-ok toast
        // appears.
        MainScreenTest.waitFor(() -> ctx.getString(R.string.crm_login_ok).equals(ShadowToast.getTextOfLatestToast()));
    }

    private void save(CrmPreferencesActivity screen) throws Exception {
        screen.saveClick(null);
        // The screen finishing is the signal that saving is done.
        MainScreenTest.waitFor(screen::isFinishing);
    }

    @Test
    public void capsuleKeepsTheAccessTokenOfTheCheckOnSave() throws Exception {
        CrmPreferencesActivity screen = addAccount("Capsule CRM", standIn.account("capsule.refresh_token"));
        check(screen);
        // After the check alone, a non-empty access token is already stored.
        String token = Crm.getCrmSecurityKey(ctx);
        assertFalse(token.isEmpty());
        save(screen);
        // Saving must keep the token the check got, not clear it or replace it.
        assertEquals(token, Crm.getCrmSecurityKey(ctx));
        saveOnEditScreen();
        assertEquals(2, standIn.records("capsule", "parties").size()); // the person and the organisation
    }

    @Test
    public void capsuleSavedWithoutTheCheckSends() throws Exception {
        // Without a check first, the card must still reach Capsule and create both parties.
        save(addAccount("Capsule CRM", standIn.account("capsule.refresh_token")));
        saveOnEditScreen();
        assertEquals(2, standIn.records("capsule", "parties").size());
    }

    @Test
    public void freshsalesSavedWithoutTheCheckSends() throws Exception {
        CrmPreferencesActivity screen = addAccount("Freshsales CRM", standIn.account("freshsales.api_key"));
        ((EditText) screen.findViewById(R.id.crm_url)).setText(FreshsalesCrmTest.URL);
        ((EditText) screen.findViewById(R.id.crm_login)).setText(standIn.account("freshsales.user_email"));
        // Freshsales also needs the site address and the user email to be typed before saving.
        save(screen);
        saveOnEditScreen();
        assertEquals(1, standIn.records("freshsales", "contacts").size());
    }

    @Test
    public void infusionsoftCheckedAndSavedWithItsRefreshTokenSends() throws Exception {
        CrmPreferencesActivity screen = addAccount("Infusionsoft CRM", standIn.account("infusion.refresh_token"));
        check(screen);
        save(screen);
        saveOnEditScreen();
        assertEquals(1, standIn.records("infusionsoft", "Contact").size());
    }

    @Test
    public void googleSheetSavedWithItsUrlGetsTheRow() throws Exception {
        GoogleSheetsApi sheets = standIn.api(GoogleSheetsApi.class);
        String google = standIn.account("googlesheet.account");
        // The Google account gets a token and is saved as g_acc before the helper is built, so the
        // sheet can be reached.
        GoogleAuthUtil.signIn(google, sheets.issueToken(google));
        Crm.savePrefsByKey(ctx, "g_acc", google);
        new GoogleHelper(ctx);
        String id = sheets.createSpreadsheet(google, "Leads");
        CrmPreferencesActivity screen = addAccount("Google Sheets", "");
        ((EditText) screen.findViewById(R.id.crm_url)).setText("https://docs.google.com/spreadsheets/d/" + id + "/edit");
        save(screen);
        saveOnEditScreen();
        assertEquals(2, sheets.rows(id, "BCR").length()); // the header and the card
    }

    @Test
    public void nimbleCheckIsAccepted() throws Exception {
        // Nimble is only checked here; the wait in check fails unless the login-ok toast appears.
        check(addAccount("Nimble CRM", standIn.account("nimble.refresh_token")));
    }
}
