/*
 * Covers two recognition paths that both end in EditActivity's fields. In the first, the main
 * screen starts the camera, the image is written where the photo is expected, the server whose
 * address is saved under loc_ip0 recognises it, and the EditActivity start is caught; exactly one
 * credit must be used. In the second, RecognitionService is started directly with an image and a
 * PendingIntent, and its XML answer is fed to EditActivity. drawCard, editorValues and
 * assertCardFields are static and package-private.
 */
package com.fenvidex.businesscardreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Environment;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.fenvidex.businesscardreader.abbyy.ocr4.RecognitionService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

import standin.crm.CrmStandIn;
import standin.socket.SocketStandIn;

/** A card's photo recognised on the maker's server (or ABBYY's) opens the edit screen with its fields. */
public class RecognitionTest extends AppTestBase {

    /** A card image: a name, a company, a phone and an e-mail. */
    static void drawCard(File file) throws Exception {
        // The canvas is 1400 by 800, white, with black 64 px text; the four lines start at x 80
        // and y 160, 310, 460 and 610, each 150 below the last.
        Bitmap bmp = Bitmap.createBitmap(1400, 800, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        canvas.drawColor(Color.WHITE);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);
        paint.setTextSize(64);
        String[] lines = {"Ann Lee", "Acme Ltd", "Tel +1 212 555 0100", "ann.lee@acme.example"};
        for (int i = 0; i < lines.length; i++) canvas.drawText(lines[i], 80, 160 + i * 150, paint);
        // Parent folders are created first, because the Pictures/BCR folder used for the photo may
        // not exist yet.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bmp.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
    }

    /** The edit screen's field values by field name. */
    static Map<String, String> editorValues(EditActivity edit) {
        Map<String, String> values = new HashMap<>();
        // Each child of R.id.fields must be an EditText tagged with its field name; any other kind
        // of child makes the cast fail.
        LinearLayout fields = edit.findViewById(R.id.fields);
        for (int i = 0; i < fields.getChildCount(); i++) {
            EditText e = (EditText) fields.getChildAt(i);
            values.put((String) e.getTag(), e.getText().toString());
        }
        return values;
    }

    static void assertCardFields(Map<String, String> values) {
        assertEquals("Ann", values.get("FirstName"));
        assertEquals("Lee", values.get("LastName"));
        assertEquals("Acme Ltd", values.get("Company"));
        assertEquals("ann.lee@acme.example", values.get("Email"));
        // Only the digits of the work phone are compared, so spaces or a plus sign do not matter:
        // "+1 212 555 0100" gives 12125550100.
        assertEquals("12125550100", values.get("Work").replaceAll("\\D", ""));
    }

    @Test
    public void photoOfAPaidAccountIsRecognisedIntoTheEditScreen() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        SocketStandIn server = SocketStandIn.get();
        Crm.savePrefsByKey(ctx, "loc_ip0", server.address());
        // The e-mail includes nanoTime, so each run gets its own server account and credit count.
        String email = "paid." + System.nanoTime() + "@example.com";
        // The account starts with 10 credits, and the final check expects exactly one to be used.
        server.setCredits(email, 10);
        GoogleHelper.getInstance().initialGoogleHelper(email);
        // Granted up front, so that taking a photo does not stop at a permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        MainBaseCrmActivity main = Robolectric.buildActivity(MainBaseCrmActivity.class).setup().get();
        main.findViewById(R.id.takePhotoButton).performClick();
        ShadowActivity shadow = shadowOf(main);
        // The camera start is awaited by polling with MainScreenTest.waitFor rather than being
        // expected at once.
        MainScreenTest.waitFor(() -> shadow.peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult camera = shadow.getNextStartedActivityForResult();
        assertEquals("android.media.action.IMAGE_CAPTURE", camera.intent.getAction());
        // The photo file is written at Pictures/BCR/image.jpg before RESULT_OK is delivered, so it
        // exists when the result is handled.
        drawCard(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "BCR/image.jpg"));
        shadow.receiveResult(camera.intent, Activity.RESULT_OK, null);

        // A one-element array lets the lambda keep the intent; each poll drains every started
        // activity and keeps only an EditActivity start, skipping any other screens started in the
        // meantime.
        Intent[] edit = {null};
        MainScreenTest.waitFor(() -> {
            for (Intent i = shadow.getNextStartedActivity(); i != null; i = shadow.getNextStartedActivity()) {
                if (i.getComponent() != null && i.getComponent().getClassName().equals(EditActivity.class.getName())) edit[0] = i;
            }
            return edit[0] != null;
        });
        Intent editIntent = edit[0];
        assertCardFields(editorValues(Robolectric.buildActivity(EditActivity.class, editIntent).setup().get()));
        // Exactly one of the 10 credits is charged for the recognition.
        assertEquals(1, server.account(email).used);
    }

    @Test
    public void abbyyRecognitionAnswersBusinessCardXmlForTheEditScreen() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        CrmStandIn.get();
        File image = new File(ctx.getCacheDir(), "card.jpg");
        drawCard(image);
        final Intent[] answer = {null};
        // The receiver captures the broadcast that the service sends through the PendingIntent
        // below.
        ctx.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                answer[0] = intent;
            }
        }, new IntentFilter("test.RECOGNITION_FINISHED"));
        // FLAG_MUTABLE lets the service fill in its result extra when it sends the PendingIntent.
        PendingIntent result = PendingIntent.getBroadcast(ctx, 0, new Intent("test.RECOGNITION_FINISHED"), PendingIntent.FLAG_MUTABLE);
        Intent start = new Intent(ctx, RecognitionService.class)
                .putExtra("com.fenvidex.businesscardreader.abbyy.ocr4.IMAGE", Uri.fromFile(image))
                .putExtra("com.fenvidex.businesscardreader.abbyy.ocr4.PENDING_RESULT", result);
        // startCommand(0, 1) delivers the start intent with flags 0 and start id 1; the answer
        // arrives later, so the next step waits for it.
        Robolectric.buildService(RecognitionService.class, start).create().startCommand(0, 1);
        MainScreenTest.waitFor(() -> answer[0] != null);
        String xml = answer[0].getStringExtra(RecognitionService.EXTRA_RESULT);
        assertNotNull(xml);

        // The XML is trimmed and marked with result type XML before EditActivity is built from it.
        Intent editIntent = new Intent(ctx, EditActivity.class).putExtra(EditActivity.EXTRA_RESULT, xml.trim())
                .putExtra(EditActivity.EXTRA_RESULT_TYPE, "XML");
        assertCardFields(editorValues(Robolectric.buildActivity(EditActivity.class, editIntent).setup().get()));
        // Recognition must also leave GlobalVariables.lastAbbyApp non-empty.
        assertTrue(GlobalVariables.lastAbbyApp.length() > 0);
    }
}
