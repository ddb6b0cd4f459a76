package com.fenvidex.businesscardreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import org.json.JSONObject;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import standin.crm.CrmStandIn;

/** CRM senders against the CRM stand-in: an account as the account screen saves it, a card as the edit screen loads it. */
public abstract class CrmTestBase extends AppTestBase {

    static final String CARD_TEXT = "FirstName: Ann\nLastName: Lee\nCompany: Acme Ltd\nJobPosition: Buyer\n"
            + "Work: +1 212 555 0100\nMobile: +1 917 555 0199\nEmail: ann.lee@acme.example\n";

    protected Context ctx;
    protected CrmStandIn standIn;

    @Before
    public void startStandIn() throws Exception {
        ctx = RuntimeEnvironment.getApplication();
        standIn = CrmStandIn.get();
        standIn.store.clear();
    }

    /** Adds an account of the CRM type, selects it and saves its credentials, as CrmPreferencesActivity does. */
    protected void account(String type, String url, String login, String psw, String key, String secret) {
        String[] crm = DBManager.getSingleRow(null, "select _id, name from crm where tp = '" + type + "'", 2);
        int id = CrmLogInfo.create(Integer.parseInt(crm[0]), crm[1]);
        assertTrue(CrmData.setCurrentCrm(id));
        CrmData.saveCrmAccountInfo(ctx, url, login, psw, key, secret, true);
        assertEquals(type, Crm.getTypeOfCrm(ctx));
    }

    /** The card of the edit screen, read from tagged text. */
    protected CardData card(String text) {
        CardData card = new CardData();
        assertTrue(card.setDataFromText(text));
        return card;
    }

    protected CardData card() {
        return card(CARD_TEXT);
    }

    /** The test card saved on the edit screen (not to the phone's contacts), which sends it to the account. */
    protected void saveOnEditScreen() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(ctx).edit()
                .putBoolean(ctx.getString(R.string.prefs_contact_save_to_contacts_key), false).commit();
        Intent intent = new Intent(ctx, EditActivity.class).putExtra(EditActivity.EXTRA_RESULT, CARD_TEXT)
                .putExtra(EditActivity.EXTRA_RESULT_TYPE, "TEXT");
        View save = Robolectric.buildActivity(EditActivity.class, intent).setup().get().findViewById(R.id.saveBtn);
        save.performClick();
        MainScreenTest.waitFor(save::isEnabled);
    }

    /** TestConnectCrm's answer for the current account (1 accepted, 0 refused, -1 no credentials). */
    protected int testConnect(Activity activity) throws Exception {
        final int[] result = {Integer.MIN_VALUE};
        new TestConnectCrm(activity).testConnect(Crm.getTypeOfCrm(ctx), res -> result[0] = res);
        for (int i = 0; i < 200 && result[0] == Integer.MIN_VALUE; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return result[0];
    }

    protected static String digits(Object phone) {
        return String.valueOf(phone).replaceAll("\\D", "");
    }

    /** The record holds the test card's names, phones, e-mail and company under the given keys. */
    protected static void assertCard(JSONObject record, String first, String last, String company, String email, String... phones) throws Exception {
        assertEquals("Ann", record.getString(first));
        assertEquals("Lee", record.getString(last));
        assertEquals("Acme Ltd", record.getString(company));
        assertEquals("ann.lee@acme.example", record.getString(email));
        assertEquals("12125550100", digits(record.get(phones[0])));
        if (phones.length > 1) assertEquals("19175550199", digits(record.get(phones[1])));
    }
}
