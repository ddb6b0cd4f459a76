/*
 * Drives QR scans and card saves through the real screens under Robolectric. scan() draws the
 * encoded bit matrix into a picture and clicks the main screen's QR button; it then runs
 * ScannerActivity, answers its camera request, hands the scanner's result back to the main screen
 * and collects every EditActivity intent that follows. The tests check that a vCard or MeCard QR
 * opens one edit screen with the card's fields and that other barcodes are refused with a toast.
 * They also check that saving writes the phone contact, the app database and the HubSpot record,
 * dated today and with the device's location and account.
 */
package com.fenvidex.businesscardreader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.widget.LinearLayout;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.Code128Writer;
import com.google.zxing.qrcode.QRCodeWriter;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import standin.crm.GeocodeApi;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** QR codes and shared cards open the edit screen; saving writes the contact, the database and the CRM. */
public class EditActivityTest extends CrmTestBase {

    /**
     * The same person is written in two formats, so one field assertion covers both.
     */
    private static final String VCARD = "BEGIN:VCARD\r\nVERSION:3.0\r\nN:Lee;Ann;;;\r\nFN:Ann Lee\r\nORG:Acme Ltd\r\n"
            + "TEL;TYPE=WORK:+1 212 555 0100\r\nEMAIL;TYPE=WORK:ann.lee@acme.example\r\nEND:VCARD\r\n";
    private static final String MECARD = "MECARD:N:Lee,Ann;ORG:Acme Ltd;TEL:+12125550100;EMAIL:ann.lee@acme.example;;";

    /** Scans a picture of the code with the main screen's QR button; the edit screens it then starts. */
    private List<Intent> scan(BitMatrix code) throws Exception {
        // Each matrix module becomes one opaque black or white pixel.
        Bitmap bmp = Bitmap.createBitmap(code.getWidth(), code.getHeight(), Bitmap.Config.ARGB_8888);
        for (int x = 0; x < code.getWidth(); x++) {
            for (int y = 0; y < code.getHeight(); y++) bmp.setPixel(x, y, code.get(x, y) ? 0xFF000000 : 0xFFFFFFFF);
        }
        File picture = new File(ctx.getCacheDir(), "qr.jpg");
        // The bitmap is written at full quality into the cache directory, with the stream closed
        // by try-with-resources.
        try (FileOutputStream out = new FileOutputStream(picture)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        GoogleHelper.getInstance().initialGoogleHelper("ann.lee@example.com");
        Crm.savePrefsByKey(ctx, "free_qr_scan", 1);
        // Granting the camera and storage permissions lets the QR button go straight to the
        // scanner instead of asking first.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ActivityController<MainBaseCrmActivity> controller = Robolectric.buildActivity(MainBaseCrmActivity.class).setup();
        MainBaseCrmActivity main = controller.get();
        main.findViewById(R.id.qrScanBtn).performClick();
        // The main screen starts the scanner for a result; that request is needed later to deliver
        // the answer.
        ShadowActivity.IntentForResult scannerStart = shadowOf(main).getNextStartedActivityForResult();
        controller.pause().stop(); // the scanner covers the main screen, which comes back with the result
        ScannerActivity scanner = Robolectric.buildActivity(ScannerActivity.class, scannerStart.intent).setup().get();
        ShadowActivity.IntentForResult camera = shadowOf(scanner).getNextStartedActivityForResult();
        // Answers the scanner's camera request with RESULT_OK and no data, after which the scanner
        // must finish.
        shadowOf(scanner).receiveResult(camera.intent, Activity.RESULT_OK, null);
        assertTrue(scanner.isFinishing());
        controller.restart();
        // Delivers the scanner's own result code and intent to the main screen between restart and
        // resume, the order in which a returning activity sees it.
        shadowOf(main).receiveResult(scannerStart.intent, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        controller.resume();
        List<Intent> edits = new ArrayList<>();
        // Drains every started intent and keeps only those aimed at EditActivity, so the count
        // reflects edit screens alone.
        for (Intent i = shadowOf(main).getNextStartedActivity(); i != null; i = shadowOf(main).getNextStartedActivity()) {
            if (i.getComponent() != null && EditActivity.class.getName().equals(i.getComponent().getClassName())) edits.add(i);
        }
        return edits;
    }

    @Test
    public void qrCodesWithAVCardOrAMeCardOpenTheEditScreenWithTheirFields() throws Exception {
        for (String content : new String[]{VCARD, MECARD}) {
            // A 600 by 600 code, large enough to hold either format.
            List<Intent> edits = scan(new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, 600, 600));
            assertEquals(1, edits.size());
            EditActivity screen = Robolectric.buildActivity(EditActivity.class, edits.get(0)).setup().get();
            RecognitionTest.assertCardFields(RecognitionTest.editorValues(screen));
            LinearLayout fields = screen.findViewById(R.id.fields);
            for (int i = 0; i < fields.getChildCount(); i++) { // each field's hint is the label of its name
                String name = (String) fields.getChildAt(i).getTag();
                // getIdentifier returns 0 when no string resource has that name, and the field
                // name is the failure message.
                assertNotEquals(name, 0, ctx.getResources().getIdentifier(name, "string", ctx.getPackageName()));
            }
        }
    }

    @Test
    public void aCodeThatIsNotQrIsRefused() throws Exception {
        // A Code 128 barcode yields no edit screen and must show the "not a QR" toast instead.
        assertTrue(scan(new Code128Writer().encode("ANN-LEE-0100", BarcodeFormat.CODE_128, 800, 200)).isEmpty());
        assertEquals(ctx.getString(R.string.dont_qr_format), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void savingACardWritesTheContactTheDatabaseAndTheCrmDatedToday() throws Exception {
        // Registers the fake provider under the contacts authority, so the contact writes can be
        // read back from it.
        Robolectric.setupContentProvider(FakeContactsProvider.class, ContactsContract.AUTHORITY);
        // The place lies about 0.0001 degrees from the GPS fix, so the address lookup for the fix
        // finds it.
        standIn.api(GeocodeApi.class).addPlace(40.7128, -74.0060, "City Hall, New York, NY 10007, USA");
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(40.7129);
        fix.setLongitude(-74.0061);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        // Turning on country detection makes the edit screen ask for the location when it opens.
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putBoolean(ctx.getString(R.string.prefs_detect_country_key), true).commit();
        account("hubspotcrm", "", "", standIn.account("hubspot.api_key"), "", "");
        Intent intent = new Intent(ctx, EditActivity.class).putExtra(EditActivity.EXTRA_RESULT, VCARD)
                .putExtra(EditActivity.EXTRA_RESULT_TYPE, "VCARD");
        EditActivity edit = Robolectric.buildActivity(EditActivity.class, intent).setup().get();
        // the settings want the location: it is asked for, and once allowed it goes to the card
        ShadowActivity.PermissionsRequest asked = shadowOf(edit).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, asked.requestedPermissions);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        edit.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        // A fixed wait of 40 times 50 ms, about 2 seconds, in which the main looper is idled so
        // the address can arrive.
        for (int i = 0; i < 40; i++) { // the location's address arrives from a background lookup
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        edit.findViewById(R.id.saveBtn).performClick();
        // Saving runs in the background; the screen finishing marks its end.
        MainScreenTest.waitFor(edit::isFinishing);

        List<android.content.ContentValues> names = FakeContactsProvider.data(ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
        assertEquals("Ann", names.get(0).getAsString(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME));
        assertEquals("Acme Ltd", FakeContactsProvider.data(ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE)
                .get(0).getAsString(ContactsContract.CommonDataKinds.Organization.COMPANY));
        String today = android.text.format.DateFormat.getDateFormat(ctx).format(new Date());
        String note = FakeContactsProvider.data(ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE).get(0)
                .getAsString(ContactsContract.CommonDataKinds.Note.NOTE);
        // The note must begin with the timestamp label formatted with today's date in the device's
        // date format, followed by a space.
        assertTrue(note, note.startsWith(String.format(ctx.getString(R.string.contact_timestamp_label), today) + " "));
        String[] row = DBManager.getSingleRow(null, "select first_name, last_name, company, date_time from contact", 4);
        assertEquals("Ann Lee Acme Ltd", row[0] + " " + row[1] + " " + row[2]);
        // date_time is stored as epoch milliseconds, so it is parsed and formatted the same way
        // before comparing.
        assertEquals(today, android.text.format.DateFormat.getDateFormat(ctx).format(new Date(Long.parseLong(row[3]))));
        JSONObject sent = standIn.records("hubspot", "contacts").get(0).getJSONObject("properties");
        assertEquals("ann.lee@acme.example", sent.getString("email"));
        // The CRM description carries the address found for the location.
        assertTrue(sent.getString("message"), sent.getString("message").contains("Location: City Hall, New York"));
        // The success counter is 1 after this single successful send.
        assertEquals(1, Crm.getIntPrefsByKey(ctx, "countsuccsaved"));
    }

    @Test
    public void theDescriptionNamesTheDevicesAccount() throws Exception {
        // Adds a Google account to the device so the description can name it.
        shadowOf(AccountManager.get(ctx)).addAccount(new Account("owner@example.com", "com.google"));
        account("hubspotcrm", "", "", standIn.account("hubspot.api_key"), "", "");
        saveOnEditScreen();
        String message = standIn.records("hubspot", "contacts").get(0).getJSONObject("properties").getString("message");
        // The account appears in the description followed by a semicolon.
        assertTrue(message, message.contains("owner@example.com;"));
    }
}
