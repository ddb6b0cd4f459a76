/*
 * Checks the app's foundations under Robolectric: the SQLite tables and their crm seed rows, the
 * upgrade from a version-2 database, storing and reloading the current CRM account, and the
 * billing gate that refuses recognition once the credits are used. The database tests go through
 * DBManager's shared instance and close it in a finally block, so a failed assertion doesn't leave
 * it open. setStatic clears cached static state to act like a new start of the app.
 */
package com.fenvidex.businesscardreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.fenvidex.businesscardreader.billing.Billing;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class FoundationTest extends AppTestBase {

    @Test
    public void databaseHasEveryTableAndOneCrmRowPerArrayItem() {
        Context ctx = RuntimeEnvironment.getApplication();
        SQLiteDatabase db = DBManager.getInstance().openDatabase();
        try {
            Set<String> tables = new HashSet<>();
            // sqlite_master lists every schema object, and the filter on type 'table' leaves out
            // indexes and views, so only table names are collected.
            try (Cursor c = db.rawQuery("select name from sqlite_master where type = 'table'", null)) {
                while (c.moveToNext()) tables.add(c.getString(0));
            }
            // containsAll allows extra tables, so the check fails only when one of the listed
            // tables is missing.
            assertTrue(tables.containsAll(Arrays.asList("contact", "phone", "address", "email", "web", "messenger",
                    "social_network", "enrichment", "location", "urls", "crm", "log", "baner")));
            // The crm table must hold one row per entry of crm_set_array, with the row's _id used
            // as the array index and its tp quoted inside that entry's text.
            String[] items = ctx.getResources().getStringArray(R.array.crm_set_array);
            try (Cursor c = db.rawQuery("select _id, tp from crm order by _id", null)) {
                assertEquals(items.length, c.getCount());
                while (c.moveToNext()) {
                    // A row with _id 2 passes only if items[2] contains its tp in single quotes,
                    // such as 'zohocrm'; an _id past the end of the array throws instead of
                    // failing.
                    assertTrue(items[c.getInt(0)].contains("'" + c.getString(1) + "'"));
                }
            }
        } finally {
            DBManager.getInstance().closeDatabase();
        }
    }

    @Test
    public void databaseOfVersion2IsUpgradedAndOpens() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        // Starts with no database, so the hand-made version-2 file below is the one DBManager
        // finds.
        ctx.deleteDatabase(DB.DATABASE_NAME);
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(ctx.getDatabasePath(DB.DATABASE_NAME), null);
        // Only the urls table exists in this version-2 file, so the upgrade has to add the log
        // columns and crm rows checked below.
        old.execSQL("CREATE TABLE urls (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER NOT NULL, img TEXT, audio TEXT, s3_img TEXT, s3_audio TEXT);");
        old.setVersion(2);
        old.close();
        // Clearing the singleton makes initializeInstance build a new helper, so the next open
        // goes through the upgrade from version 2.
        setStatic(DBManager.class, "instance", null);
        DBManager.initializeInstance(ctx);

        SQLiteDatabase db = DBManager.getInstance().openDatabase();
        try {
            // The upgrade must leave the file at version 13.
            assertEquals(13, db.getVersion());
            try (Cursor c = db.rawQuery("select custom_field, pred_custom_value from log", null)) {
                // The select throws if the upgrade didn't add the two columns, so reaching the
                // count already shows that they exist.
                assertEquals(2, c.getColumnCount());
            }
            try (Cursor c = db.rawQuery("select _id from crm", null)) {
                assertEquals(ctx.getResources().getStringArray(R.array.crm_set_array).length, c.getCount());
            }
        } finally {
            DBManager.getInstance().closeDatabase();
        }
    }

    @Test
    public void accountSavedThroughCrmDataIsTheCurrentCrm() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        // The last argument matches the number of selected columns, and the row comes back as
        // strings: crm[0] is the id and crm[1] the name.
        String[] crm = DBManager.getSingleRow(null, "select _id, name from crm where tp = 'zohocrm'", 2);
        int id = CrmLogInfo.create(Integer.parseInt(crm[0]), crm[1]);
        assertTrue(CrmData.setCurrentCrm(id));
        CrmData.saveCrmAccountInfo(ctx, "https://crm.example", "ann", "secret", "key1", "sec2", false);

        // a new start selects the account again
        setStatic(CrmData.class, "curCrmLogInfo", null);
        assertTrue(CrmData.setDfaultCurrentCrm());
        assertEquals("zohocrm", Crm.getTypeCrmFromSet(ctx));
        assertEquals("ann", Crm.getCrmUserName(ctx));
        assertEquals("secret", Crm.getCrmPassword(ctx));
        assertEquals("https://crm.example", Crm.getCrmUrl(ctx));
        assertEquals("key1", Crm.getCrmKey(ctx));
        assertEquals("sec2", Crm.getCrmSecurityKey(ctx));
        assertTrue(CrmData.isLoggedCurrentCrm());
        // The logged flag is read straight from the log row whose id create returned, so the
        // stored value is checked and not only the in-memory state.
        assertEquals("1", DBManager.getSingleRow(null, "select logged from log where _id = " + id, 1)[0]);
    }

    @Test
    public void isCanRecognizeRefusesWhenCreditsAreUsedAndShowsTheBuyDialog() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // With 25 credits in total and 25 used, none remain, so isCanRecognize must refuse and
        // offer the buy dialog; lowering the used count to 24 leaves one credit, and then it
        // allows recognition.
        Billing.setTotalCount(25);
        Billing.setUsedCount(25);
        assertFalse(Billing.getBillingPtr().isCanRecognize(activity));
        // ShadowAlertDialog keeps the last dialog shown, so this is the offer that isCanRecognize
        // opened on the activity.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.billing_buy_plan_btn),
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());

        Billing.setUsedCount(24);
        assertTrue(Billing.getBillingPtr().isCanRecognize(activity));
    }
}
