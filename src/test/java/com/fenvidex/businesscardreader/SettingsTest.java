package com.fenvidex.businesscardreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.fenvidex.businesscardreader.billing.Billing;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.socket.SocketStandIn;

public class SettingsTest extends AppTestBase {

    /**
     * The application context, used to read strings and to write the same preferences the screens
     * read.
     */
    private final Context ctx = RuntimeEnvironment.getApplication();

    /**
     * Builds a fresh settings screen. Items that depend on preferences are decided when it is
     * built, so a test saves those preferences first.
     */
    private PreferencesActivity settings() {
        return Robolectric.buildActivity(PreferencesActivity.class).setup().get();
    }

    /** Clicks the settings item and returns the screen it started. */
    private static Intent click(PreferencesActivity activity, int keyRes) {
        Preference pref = activity.findPreference(activity.getString(keyRes));
        assertNotNull(pref);
        // Invokes the listener directly rather than clicking a view. If an item has no listener,
        // this throws a NullPointerException.
        pref.getOnPreferenceClickListener().onPreferenceClick(pref);
        return shadowOf(activity).getNextStartedActivity();
    }

    private static String target(Intent intent) {
        return intent.getComponent().getClassName();
    }

    @Test
    public void aboutItemOpensAboutWithVersionAndCrmPopup() {
        Intent intent = click(settings(), R.string.prefs_show_about_key);
        assertEquals(AboutActivity.class.getName(), target(intent));
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, intent).setup().get();
        // The text is fixed, so this assert must follow any change of the app's version name.
        assertEquals("Version 1.52", ((TextView) about.findViewById(R.id.vetsionTitle)).getText().toString());
        about.onLinkCrmClick(about.findViewById(R.id.crmZohoCrmUrl));
        assertEquals(View.VISIBLE, about.findViewById(R.id.lock_about).getVisibility());
    }

    @Test
    public void billingItemOpensBilling() {
        assertEquals(BillingActivity.class.getName(), target(click(settings(), R.string.prefs_show_billing_key)));
    }

    @Test
    public void testConnectItemOpensConnectionTest() {
        assertEquals(TestConnectActivity.class.getName(), target(click(settings(), R.string.prefs_show_test_connect_ocr_key)));
    }

    @Test
    public void crmItemOpensAccountList() {
        Intent intent = click(settings(), R.string.prefs_crm_preferences_key);
        assertEquals(MultiLogActivity.class.getName(), target(intent));
        assertTrue(intent.getBooleanExtra("Prefs", false));
    }

    @Test
    public void vcardItemOpensVcardData() {
        Intent intent = click(settings(), R.string.prefs_vcf_setting_key);
        assertEquals(VcardDataActivity.class.getName(), target(intent));
        assertTrue(intent.getBooleanExtra("Prefs", false));
    }

    @Test
    public void networkOfferItemOnlyWhileTheOfferHasCredits() {
        // With no offer credits saved the item is absent; five saved credits make a newly built
        // screen show it.
        assertNull(settings().findPreference(ctx.getString(R.string.prefs_show_network_offer_key)));
        Crm.savePrefsByKey(ctx, "pref_nw_offer_cnt", 5);
        assertEquals(SocNetworkOfferActivity.class.getName(), target(click(settings(), R.string.prefs_show_network_offer_key)));
    }

    @Test
    public void languagesAreOneToThreeAndKeptCommaSeparated() {
        // The tmp1 extra makes the screen open the language dialog straight away, which
        // getLatestAlertDialog then finds.
        Intent intent = new Intent(ctx, PreferencesActivity.class).putExtra("tmp1", true);
        PreferencesActivity activity = Robolectric.buildActivity(PreferencesActivity.class, intent).setup().get();
        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        // rows: English (ticked by default), German, French, Spanish
        dialog.clickOnItem(0);
        // English is the only ticked row, so unticking it would leave no language; the click is
        // refused with the minimum toast.
        assertEquals(ctx.getString(R.string.ocr_dlg_min_languages_count_reached), ShadowToast.getTextOfLatestToast());
        dialog.clickOnItem(1);
        dialog.clickOnItem(2);
        // German and French make three. Spanish would be a fourth, so it is refused with the
        // maximum toast and stays unticked, as the saved value confirms.
        dialog.clickOnItem(3);
        assertEquals(ctx.getString(R.string.ocr_dlg_max_languages_count_reached), ShadowToast.getTextOfLatestToast());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs whatever the OK button left queued on the main looper, before the saved value is
        // read.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("English,German,French", PreferenceUtils.getRecognitionLanguages(ctx, ctx.getString(R.string.key_recognition_languages_bcr)));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void accountAddedInAccountListBecomesTheCurrentCrm() {
        MultiLogActivity list = Robolectric.buildActivity(MultiLogActivity.class,
                new Intent(ctx, MultiLogActivity.class).putExtra("Prefs", true)).setup().get();
        list.addAccountClick(null);
        AlertDialog crms = ShadowAlertDialog.getLatestAlertDialog();
        int zoho = -1;
        // Finds Zoho CRM by its row text, so the test does not depend on the list's order.
        for (int i = 0; i < crms.getListView().getCount(); i++) {
            if ("Zoho CRM".equals(crms.getListView().getItemAtPosition(i))) zoho = i;
        }
        shadowOf(crms).clickOnItem(zoho);
        Intent edit = shadowOf(list).getNextStartedActivity();
        assertEquals(CrmPreferencesActivity.class.getName(), target(edit));

        CrmPreferencesActivity prefs = Robolectric.buildActivity(CrmPreferencesActivity.class, edit).setup().get();
        ((EditText) prefs.findViewById(R.id.crm_psw)).setText("zoho-token");
        prefs.saveClick(null);

        assertEquals("zohocrm", Crm.getTypeOfCrm(ctx));
        assertEquals("zoho-token", Crm.getCrmPassword(ctx));
        assertTrue(CrmData.isLoggedCurrentCrm());
    }

    @Test
    public void sharingOnFacebookMarksTheOfferUsed() {
        Crm.savePrefsByKey(ctx, "pref_nw_offer_cnt", 5);
        // Five credits and the offer code 7. The code ends up in the Facebook used mark,
        // pref_nw_offer_l_F7.
        Crm.savePrefsByKey(ctx, "pref_nw_offer_c", "7");
        SocNetworkOfferActivity offer = Robolectric.buildActivity(SocNetworkOfferActivity.class).setup().get();
        assertEquals(ctx.getString(R.string.offerCreditsMsg, 5), ((TextView) offer.findViewById(R.id.tvOfferMsg)).getText().toString());
        offer.shareFbClick(null);
        Intent intent = shadowOf(offer).getNextStartedActivity();
        assertEquals(FacebookActivity.class.getName(), target(intent));

        FacebookActivity fb = Robolectric.buildActivity(FacebookActivity.class, intent).setup().get();
        Intent chooser = shadowOf(fb).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // An OK result from the share chooser is what marks the Facebook part as used.
        shadowOf(fb).receiveResult(chooser, Activity.RESULT_OK, null);
        assertFalse(Crm.getPrefsByKey(ctx, "pref_nw_offer_l_F7").isEmpty());

        // back on the offer screen the Facebook part is used up
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        SocNetworkOfferActivity again = Robolectric.buildActivity(SocNetworkOfferActivity.class).setup().get();
        again.shareFbClick(null);
        // The queue of started intents was cleared first, so null here means this second screen
        // started no Facebook screen and only showed offer_used.
        assertNull(shadowOf(again).getNextStartedActivity());
        assertEquals(ctx.getString(R.string.offer_used), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sharingOnTwitterGivesTheOfferCreditsOnce() throws Exception {
        SocketStandIn server = SocketStandIn.get();
        Crm.savePrefsByKey(ctx, "loc_ip0", server.address());
        // nanoTime makes the email and promo code new on each run, so a server reused across tests
        // holds no earlier credits or uses for them.
        String email = "sharer." + System.nanoTime() + "@example.com", promo = "tw" + System.nanoTime();
        // Three credits held plus an offer worth four give an expected total of 3 + 4 = 7, both on
        // the server and in Billing.
        server.setCredits(email, 3);
        server.addOffer(promo, 4);
        Crm.savePrefsByKey(ctx, "pref_nw_offer_cnt", 4);
        Crm.savePrefsByKey(ctx, "pref_nw_offer_c", promo);
        GoogleHelper.getInstance().initialGoogleHelper(email);
        Billing.setTotalCount(3); // the app's last sync
        shareOnTwitter();
        // The credit request completes later, so the test polls Billing's total instead of
        // asserting at once.
        MainScreenTest.waitFor(() -> Billing.getBillingPtr().getTotalCount() == 7);
        assertEquals(7, server.account(email).total);

        // the same use again (its mark on the phone lost) is refused, and the total stays
        Crm.savePrefsByKey(ctx, "pref_nw_offer_l_T" + promo, "");
        // The Twitter used mark for this promo was just cleared, so the app asks the server again.
        // The refusal must therefore come from the server, and neither total may grow past 7.
        shareOnTwitter();
        MainScreenTest.waitFor(() -> ctx.getString(R.string.server_error_you_alredy_used_this_cupon).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(7, server.account(email).total);
        assertEquals(7, Billing.getBillingPtr().getTotalCount());
    }

    /** Offer screen → Twitter → back from the share chooser. */
    private void shareOnTwitter() {
        SocNetworkOfferActivity offer = Robolectric.buildActivity(SocNetworkOfferActivity.class).setup().get();
        offer.shareTwitterClick(null);
        Intent intent = shadowOf(offer).getNextStartedActivity();
        assertEquals(TwitterActivity.class.getName(), target(intent));
        TwitterActivity tw = Robolectric.buildActivity(TwitterActivity.class, intent).setup().get();
        // Answers the chooser that the Twitter screen started with RESULT_OK, as if the share went
        // through.
        shadowOf(tw).receiveResult(shadowOf(tw).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
    }

    @Test
    public void connectionTestPrintsAnOkLineForTheServer() throws Exception {
        SocketStandIn server = SocketStandIn.get();
        Crm.savePrefsByKey(ctx, "loc_ip0", server.address());
        GoogleHelper.getInstance().initialGoogleHelper("ann.lee@example.com");
        TestConnectActivity test = Robolectric.buildActivity(TestConnectActivity.class).setup().get();
        test.findViewById(R.id.mainBtn).performClick();
        TextView log = test.findViewById(R.id.logTextView);
        // The address is host:port, so the part after the colon is the port. For port 5000 the
        // expected line is "port: 5000", two spaces, a dash and the OK string.
        String ok = "port: " + server.address().split(":")[1] + "  - " + ctx.getString(R.string.ok);
        MainScreenTest.waitFor(() -> log.getText().toString().contains(ok));
        // Waits until no dialog is showing and the progress bar is hidden, so the run has ended
        // before the test does.
        MainScreenTest.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() == null
                && test.findViewById(R.id.waitProgressBar).getVisibility() != View.VISIBLE);
    }

    @Test
    public void mainScreenFlagsFollowTheChosenLanguages() {
        // commit writes at once, so the activity built next reads English,German.
        android.preference.PreferenceManager.getDefaultSharedPreferences(ctx).edit()
                .putString(ctx.getString(R.string.key_recognition_languages_bcr), "English,German").commit();
        GoogleHelper.getInstance().initialGoogleHelper("ann.lee@example.com");
        MainBaseCrmActivity main = Robolectric.buildActivity(MainBaseCrmActivity.class).setup().get();
        // With two languages the second flag shows German's picture and the third is hidden.
        assertEquals(View.VISIBLE, main.findViewById(R.id.flag2).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.flag3).getVisibility());
        assertEquals(R.drawable.german, shadowOf(((android.widget.ImageButton) main.findViewById(R.id.flag2)).getDrawable()).getCreatedFromResId());
    }
}
