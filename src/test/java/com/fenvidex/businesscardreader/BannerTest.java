/*
 * Drives the main screen's advertising banner through cycles of pausing and resuming the activity.
 * The banner settings are saved to preferences as JSON. Each entry names either an HTTP folder to
 * download from or, with an empty download field, a file in the local S3 bucket directory.
 * Downloads run in the background and add a row to the baner table, which the tests poll for
 * before each resume. Later resumes show the stored banners in turn and show nothing for an image
 * that is too tall. The show-banner preference hides the button altogether.
 */
package com.fenvidex.businesscardreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageButton;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;

import javax.imageio.ImageIO;

import standin.crm.BannerDownloadApi;
import standin.crm.CrmStandIn;

/** The main screen's banner, as the maker's server settings describe it. */
public class BannerTest extends AppTestBase {

    private final Context ctx = RuntimeEnvironment.getApplication();

    /**
     * Builds a blank RGB PNG of the given size; only its proportions matter, since they decide
     * whether the banner fits.
     */
    private static byte[] png(int width, int height) throws Exception {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    /**
     * One banner entry: url is what a click opens, file is the image name, and download is the
     * folder it is fetched from.
     */
    private static JSONObject banner(String id, String download) throws Exception {
        return new JSONObject().put("url", "https://vendor.example/" + id).put("file", id + ".png")
                .put("ver", 1).put("id", id).put("download", download);
    }

    /** The id of the banner the screen shows, null when it shows none. */
    private static String shown(Activity main) {
        // A banner counts as shown only when the button is visible and holds an image; the
        // button's tag carries the banner id.
        ImageButton banner = main.findViewById(R.id.advertising);
        return banner.getVisibility() == View.VISIBLE && banner.getDrawable() != null ? (String) banner.getTag() : null;
    }

    private static void resumeWhenKept(ActivityController<?> main, String id) throws Exception {
        // Each resume lets the screen move on to the next banner, and the wait ends once this id's
        // file name is stored in the baner table.
        main.pause().resume();
        MainScreenTest.waitFor(() -> DBManager.getSingleRow(null, "select filename from baner where baner_id = ?", new String[]{id}, 1) != null);
    }

    @Test
    public void withoutABannerTheButtonStaysHidden() throws Exception {
        GoogleHelper.getInstance().initialGoogleHelper("ann.lee@example.com");
        ActivityController<MainBaseCrmActivity> main = Robolectric.buildActivity(MainBaseCrmActivity.class).setup();
        main.pause().resume();
        // With no banner settings saved, the button is GONE, not merely invisible.
        assertEquals(View.GONE, main.get().findViewById(R.id.advertising).getVisibility());
    }

    @Test
    public void bannersAreDownloadedShownInTurnWhenTheyFitAndOpenTheirUrl() throws Exception {
        BannerDownloadApi server = CrmStandIn.get().api(BannerDownloadApi.class);
        // Banners one and three are served over HTTP, while two exists only in the bucket
        // directory, matching its empty download field.
        server.put("/main/one.png", png(300, 40));
        server.put("/main/three.png", png(300, 60));
        File bucketFile = new File(new TransferUtility(ctx).getBucketDir("bcr-banners"), "main/two.png");
        bucketFile.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(bucketFile)) {
            out.write(png(300, 50));
        }
        Crm.savePrefsByKey(ctx, "reklama_en", true);
        Crm.savePrefsByKey(ctx, "reklama_back", "bcr-banners");
        Crm.savePrefsByKey(ctx, "reklama_amazon_sub", "main/");
        Crm.savePrefsByKey(ctx, "reklama_file_name", new JSONObject().put("banners", new JSONArray()
                .put(banner("one", "http://banners.standin.test/main/")).put(banner("two", ""))
                .put(banner("three", "http://banners.standin.test/main/"))).toString());
        GoogleHelper.getInstance().initialGoogleHelper("ann.lee@example.com");

        ActivityController<MainBaseCrmActivity> main = Robolectric.buildActivity(MainBaseCrmActivity.class).setup();
        // Setup starts the first download in the background, yet nothing is shown until a later
        // resume.
        MainScreenTest.waitFor(() -> DBManager.getSingleRow(null, "select filename from baner where baner_id = ?", new String[]{"one"}, 1) != null);
        assertNull(shown(main.get()));
        resumeWhenKept(main, "two");
        resumeWhenKept(main, "three");

        // Once all three banners are stored, each resume shows the next one, starting with one.
        main.pause().resume();
        assertEquals("one", shown(main.get()));
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        // The queue of started activities was just cleared, so the intent read below can only come
        // from this click.
        main.get().findViewById(R.id.advertising).performClick();
        Intent opened = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://vendor.example/one", opened.getDataString());
        main.pause().resume();
        assertEquals("two", shown(main.get()));
        // The turn now reaches three at 300 by 60, while one at 300 by 40 and two at 300 by 50
        // were shown.
        main.pause().resume();
        assertNull(shown(main.get()));  // 5:1 is too tall for a banner

        // Turning the show-banner preference off hides the button on the next resume, even though
        // banners are still stored.
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putBoolean(ctx.getString(R.string.prefs_show_baner_key), false).apply();
        main.pause().resume();
        assertNull(shown(main.get()));
    }
}
