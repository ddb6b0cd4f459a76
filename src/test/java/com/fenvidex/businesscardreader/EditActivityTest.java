package com.fenvidex.businesscardreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.Code128Writer;
import com.google.zxing.qrcode.QRCodeWriter;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import standin.crm.GeocodeApi;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/** QR codes and shared cards open the edit screen; saving writes the contact, the database and the CRM. */
public class EditActivityTest extends CrmTestBase {

    private static final String VCARD = "BEGIN:VCARD\r\nVERSION:3.0\r\nN:Lee;Ann;;;\r\nFN:Ann Lee\r\nORG:Acme Ltd\r\n"
            + "TEL;TYPE=WORK:+1 212 555 0100\r\nEMAIL;TYPE=WORK:ann.lee@acme.example\r\nEND:VCARD\r\n";
    private static final String MECARD = "MECARD:N:Lee,Ann;ORG:Acme Ltd;TEL:+12125550100;EMAIL:ann.lee@acme.example;;";

    /** Scans a picture of the code with the main screen's QR button; the activity it then starts. */
    private Intent scan(BitMatrix code) throws Exception {
        Bitmap bmp = Bitmap.createBitmap(code.getWidth(), code.getHeight(), Bitmap.Config.ARGB_8888);
        for (int x = 0; x < code.getWidth(); x++) {
            for (int y = 0; y < code.getHeight(); y++) bmp.setPixel(x, y, code.get(x, y) ? 0xFF000000 : 0xFFFFFFFF);
        }
        File picture = new File(ctx.getCacheDir(), "qr.jpg");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        GoogleHelper.getInstance().initialGoogleHelper("ann.lee@example.com");
        Crm.savePrefsByKey(ctx, "free_qr_scan", 1);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainBaseCrmActivity main = Robolectric.buildActivity(MainBaseCrmActivity.class).setup().get();
        main.findViewById(R.id.qrScanBtn).performClick();
        ShadowActivity.IntentForResult scannerStart = shadowOf(main).getNextStartedActivityForResult();
        ScannerActivity scanner = Robolectric.buildActivity(ScannerActivity.class, scannerStart.intent).setup().get();
        ShadowActivity.IntentForResult camera = shadowOf(scanner).getNextStartedActivityForResult();
        shadowOf(scanner).receiveResult(camera.intent, Activity.RESULT_OK, null);
        assertTrue(scanner.isFinishing());
        shadowOf(main).receiveResult(scannerStart.intent, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        for (Intent i = shadowOf(main).getNextStartedActivity(); i != null; i = shadowOf(main).getNextStartedActivity()) {
            if (i.getComponent() != null && EditActivity.class.getName().equals(i.getComponent().getClassName())) return i;
        }
        return null;
    }

    @Test
    public void qrCodesWithAVCardOrAMeCardOpenTheEditScreenWithTheirFields() throws Exception {
        for (String content : new String[]{VCARD, MECARD}) {
            Intent edit = scan(new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, 600, 600));
            RecognitionTest.assertCardFields(RecognitionTest.editorValues(Robolectric.buildActivity(EditActivity.class, edit).setup().get()));
        }
    }

    @Test
    public void aCodeThatIsNotQrIsRefused() throws Exception {
        assertEquals(null, scan(new Code128Writer().encode("ANN-LEE-0100", BarcodeFormat.CODE_128, 800, 200)));
        assertEquals(ctx.getString(R.string.dont_qr_format), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void savingWritesTheContactTheDatabaseAndTheCrm() throws Exception {
        Robolectric.setupContentProvider(FakeContactsProvider.class, ContactsContract.AUTHORITY);
        standIn.api(GeocodeApi.class).addPlace(40.7128, -74.0060, "City Hall, New York, NY 10007, USA");
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(40.7129);
        fix.setLongitude(-74.0061);
        fix.setTime(System.currentTimeMillis());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf((LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putBoolean(ctx.getString(R.string.prefs_detect_country_key), true).commit();
        account("hubspotcrm", "", "", standIn.account("hubspot.api_key"), "", "");
        Intent intent = new Intent(ctx, EditActivity.class).putExtra(EditActivity.EXTRA_RESULT, CARD_TEXT)
                .putExtra(EditActivity.EXTRA_RESULT_TYPE, "TEXT");
        EditActivity edit = Robolectric.buildActivity(EditActivity.class, intent).setup().get();
        for (int i = 0; i < 40; i++) { // the location's address arrives from a background lookup
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        edit.findViewById(R.id.saveBtn).performClick();
        MainScreenTest.waitFor(edit::isFinishing);

        List<android.content.ContentValues> names = FakeContactsProvider.data(ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
        assertEquals("Ann", names.get(0).getAsString(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME));
        assertEquals("Acme Ltd", FakeContactsProvider.data(ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE)
                .get(0).getAsString(ContactsContract.CommonDataKinds.Organization.COMPANY));
        String[] row = DBManager.getSingleRow(null, "select first_name, last_name, company from contact", 3);
        assertEquals("Ann Lee Acme Ltd", row[0] + " " + row[1] + " " + row[2]);
        JSONObject sent = standIn.records("hubspot", "contacts").get(0).getJSONObject("properties");
        assertEquals("ann.lee@acme.example", sent.getString("email"));
        assertTrue(sent.getString("message"), sent.getString("message").contains("Location: City Hall, New York"));
        assertEquals(1, Crm.getIntPrefsByKey(ctx, "countsuccsaved"));
    }
}
