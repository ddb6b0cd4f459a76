/*
 * Covers every way the app's log leaves the device. The settings and About screens mail it to
 * support through a chooser, with the file attached through the app's FileProvider. A server
 * request stored in log_pref uploads the log when the main screen opens, and a failed CRM send
 * after set counts of successes and failures uploads an error log. Uploads happen off the main
 * thread, so uploaded polls for them as files in a bucket folder under the app's files directory.
 */
package com.fenvidex.businesscardreader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.preference.Preference;
import android.provider.OpenableColumns;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** The app's log: mailed to support with the log attached, and uploaded to the maker's bucket. */
public class LogsTest extends CrmTestBase {

    /** The text of the log uploaded for the reason (the S3 stand-in's folder), waiting for the upload. */
    static String uploaded(Context ctx, String reason) throws Exception {
        // Uploaded logs are written under files/s3, in the folder named by the bucket and its logs
        // subdirectory.
        File logs = new File(ctx.getFilesDir(), "s3/" + Constants.BUCKET_NAME + "/" + Constants.BUCKET_SUB_DIR_LOGS);
        // Polls up to 200 times, each round sleeping 50 ms after the looper work, so it waits at
        // least about 10 seconds before failing.
        for (int i = 0; i < 200; i++) {
            String[] names = logs.list();
            if (names != null) {
                for (String name : names) {
                    // A file name containing _reason_ marks the upload for that reason, such as
                    // _srv_ for the log the server asked for.
                    if (name.contains("_" + reason + "_")) {
                        // The short pause lets a file that has just appeared finish being written
                        // before it is read.
                        Thread.sleep(100);
                        return new String(Files.readAllBytes(new File(logs, name).toPath()), StandardCharsets.UTF_8);
                    }
                }
            }
            // With a condition that is always true, waitFor only idles the main looper once, which
            // runs posted callbacks that may start the upload.
            MainScreenTest.waitFor(() -> true);
            Thread.sleep(50);
        }
        throw new AssertionError("no log uploaded for " + reason);
    }

    /** The mail the screen started through the chooser. */
    private static Intent mail() {
        // The screen must start a chooser that wraps the ACTION_SEND intent, so the mail is
        // unwrapped from EXTRA_INTENT.
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send;
    }

    /** The attachment is the log file, as the app's FileProvider serves it. */
    private void assertLogAttached(Intent send) {
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(Log.FILE_PROVIDER, uri.getAuthority());
        // The query goes through the FileProvider, which answers the OpenableColumns name and
        // size; a positive size shows the log isn't empty.
        try (Cursor c = ctx.getContentResolver().query(uri, null, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals(Log.LOG_FILE_NAME, c.getString(c.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertTrue(c.getLong(c.getColumnIndex(OpenableColumns.SIZE)) > 0);
        }
    }

    @Test
    public void settingsSendLogMailsSupportWithTheLogAttached() throws Exception {
        PreferencesActivity settings = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
        Preference item = settings.findPreference(settings.getString(R.string.prefs_log_send_email_key));
        // Calls the click listener directly instead of tapping the settings list.
        item.getOnPreferenceClickListener().onPreferenceClick(item);
        Intent send = mail();
        assertArrayEquals(new String[]{ctx.getString(R.string.about_contact_email)}, send.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertLogAttached(send);
    }

    @Test
    public void aboutContactMailsASuggestionWithTheLogAttached() throws Exception {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        about.onContactEmailClick(null);
        Intent send = mail();
        assertEquals(ctx.getString(R.string.about_suggestion_email_subj), send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(ctx.getString(R.string.about_suggestion_email_body), send.getStringExtra(Intent.EXTRA_TEXT));
        assertLogAttached(send);
    }

    @Test
    public void logAskedByTheServerIsUploadedWhenTheMainScreenResumes() throws Exception {
        // A line is written first, so the uploaded text can be checked for it.
        Log.d("LogsTest", "a line for the server");
        // log_pref set to srv asks for the upload, and the test expects it to be reset to an empty
        // string afterwards.
        Crm.savePrefsByKey(ctx, "log_pref", "srv");
        GoogleHelper.getInstance().initialGoogleHelper("ann.lee@example.com");
        Robolectric.buildActivity(MainBaseCrmActivity.class).setup();
        assertTrue(uploaded(ctx, "srv").contains("a line for the server"));
        assertEquals("", Crm.getPrefsByKey(ctx, "log_pref"));
    }

    @Test
    public void thirdFailedCrmSendAfterASuccessUploadsTheErrorLog() throws Exception {
        account("hubspotcrm", "", "", "wrong-key", "", "");
        // With one earlier success and two failures on record, this refused send is the third
        // failure and must trigger the error-log upload.
        Crm.savePrefsByKey(ctx, "succ_crm", 1);
        Crm.savePrefsByKey(ctx, "fail_crm", 2);
        assertFalse(card().sendToCrm(ctx));
        assertTrue(uploaded(ctx, "log_err_save_crm").contains("The API key provided is invalid"));
        // The upload must also leave dt_send_fail_log non-empty.
        assertFalse(Crm.getPrefsByKey(ctx, "dt_send_fail_log").isEmpty());
    }
}
