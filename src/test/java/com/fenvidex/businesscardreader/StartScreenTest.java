/*
 * Starts the main screen under Robolectric with a signed-in account and lays it out at 1080 by
 * 1920 pixels. It collects the texts of the visible views and checks the photo, gallery and QR
 * buttons and the first flag, then saves a PNG drawing of the screen. visibleTexts walks the view
 * tree depth first, adding a TextView's text or a leaf view's description.
 */
package com.fenvidex.businesscardreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The start of the app under Robolectric: the manifest's launcher through the Application. It
 * prints the main screen's visible texts and writes a picture of it to target/main-screen.png
 * (README: the start command).
 */
public class StartScreenTest extends AppTestBase {

    @Test
    public void launcherOpensTheMainScreenWithItsButtons() throws Exception {
        GoogleHelper.getInstance().initialGoogleHelper("ann.lee@example.com");
        MainBaseCrmActivity activity = Robolectric.buildActivity(MainBaseCrmActivity.class).setup().get();
        View root = activity.getWindow().getDecorView();
        // An exact measure and layout give every view a size before drawing; the bitmap below uses
        // the same 1080 by 1920.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);

        List<String> texts = new ArrayList<>();
        visibleTexts(root, texts);
        System.out.println("Main screen: " + texts);
        assertTrue(texts.containsAll(List.of(activity.getString(R.string.take_photo), activity.getString(R.string.gallery),
                activity.getString(R.string.qr_scan))));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.flag1).getVisibility());

        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/main-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality of 100 is ignored; the try block closes the stream.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Main screen picture: " + png.getAbsolutePath());
    }

    /** The texts of the visible views: a TextView's text, another view's description. */
    static void visibleTexts(View view, List<String> texts) {
        // An invisible view ends the walk for its whole subtree, so children of a hidden group are
        // skipped even when they are visible themselves.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        } else if (!(view instanceof ViewGroup) && view.getContentDescription() != null) {
            // A TextView with empty text also reaches this branch and adds its description; a
            // ViewGroup's own description is never added.
            texts.add(view.getContentDescription().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) visibleTexts(((ViewGroup) view).getChildAt(i), texts);
        }
    }
}
