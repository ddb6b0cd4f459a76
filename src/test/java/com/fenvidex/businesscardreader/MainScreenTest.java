/*
 * Runs MainBaseCrmActivity under Robolectric to check first-run account setup and the gates before
 * a capture. In the account test the screen asks for WRITE_CONTACTS and shows an account dialog.
 * It then registers the chosen account with the socket server whose address is saved in loc_ip0,
 * and it syncs a balance of zero credits, so the capture button shows the credits-used message.
 * Other tests expect the upgrade dialog when the minimal-version pref is set, and the no-internet
 * dialog when there is no active network. waitFor covers replies that arrive on other threads by
 * idling the main looper until a condition holds.
 */
package com.fenvidex.businesscardreader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.TextView;

import com.fenvidex.businesscardreader.billing.Billing;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.function.BooleanSupplier;

import standin.socket.SocketStandIn;

/** The main screen's account, balance sync and gates (the version, the network, the credits). */
public class MainScreenTest extends AppTestBase {

    /** Runs the main looper until the condition holds (socket requests answer from other threads). */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Runs up to 300 rounds of idling plus a 50 ms sleep, about 15 seconds, and stops as soon
        // as the condition holds.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // One last idle runs callbacks posted after the final check; the assertion then fails the
        // test if the condition never became true.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void chosenAccountIsRegisteredAndTheBalanceSyncGatesTheUnpaidCapture() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        SocketStandIn server = SocketStandIn.get();
        Crm.savePrefsByKey(ctx, "loc_ip0", server.address());
        Crm.savePrefsByKey(ctx, "IntroViewShowed", true);
        // A unique email on each run, so the server can't already know the account from an earlier
        // test.
        String email = "new.user." + System.nanoTime() + "@example.com";
        // Adds the account to the device under type com.google, so the screen can offer it.
        shadowOf(AccountManager.get(ctx)).addAccount(new Account(email, "com.google"));
        // The other permissions are granted in advance, so the only request left is the
        // WRITE_CONTACTS one checked below.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS,
                Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        MainBaseCrmActivity activity = Robolectric.buildActivity(MainBaseCrmActivity.class).setup().get();
        // saving a card writes a contact: the permission is asked for with the account
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.WRITE_CONTACTS}, asked.requestedPermissions);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_CONTACTS);
        // The grant has to be delivered by hand because Robolectric records permission requests
        // but doesn't answer them; the account dialog shows after this.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        AlertDialog accounts = ShadowAlertDialog.getLatestAlertDialog();
        // Clicking the neutral button selects the account, and the server then receives the
        // registration.
        accounts.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        waitFor(() -> server.account(email) != null);
        assertEquals(email, GoogleHelper.getEmailAccount());

        activity.findViewById(R.id.takePhotoButton).performClick();
        // The capture first syncs the balance; a total of 0 and a new dialog mean the sync has
        // finished and the capture was refused.
        waitFor(() -> Billing.getBillingPtr().getTotalCount() == 0 && ShadowAlertDialog.getLatestAlertDialog() != accounts);
        // The refused capture spends no credit.
        assertEquals(0, Billing.getBillingPtr().getUsedCount());
        assertEquals(ctx.getString(R.string.billing_next_bye_credits_used_msg), message(ShadowAlertDialog.getLatestAlertDialog()));
    }

    private static String message(AlertDialog dialog) {
        // Reads the platform message view, which holds the text AlertDialog shows for setMessage.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void aNewerMinimalVersionAsksForTheUpgrade() {
        Context ctx = RuntimeEnvironment.getApplication();
        GoogleHelper.getInstance().initialGoogleHelper("ann.lee@example.com");
        // With this pref at 153, the screen must open the upgrade dialog as soon as it is built.
        Crm.savePrefsByKey(ctx, "minvaldvrs1", 153);
        MainBaseCrmActivity activity = Robolectric.buildActivity(MainBaseCrmActivity.class).setup().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertEquals(ctx.getString(R.string.need_upgrade_apk), message(dialog));
        // Accepting the dialog must finish the screen once the looper runs the click's effects.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void offlineCaptureShowsTheNoInternetDialog() {
        Context ctx = RuntimeEnvironment.getApplication();
        GoogleHelper.getInstance().initialGoogleHelper("ann.lee@example.com");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // With a null active network the app sees no connection.
        shadowOf((ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        MainBaseCrmActivity activity = Robolectric.buildActivity(MainBaseCrmActivity.class).setup().get();
        activity.findViewById(R.id.takePhotoButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertEquals(ctx.getString(R.string.no_internet), message(dialog));
        // The offline case only warns, so unlike the upgrade case the screen stays open.
        assertFalse(activity.isFinishing());
    }
}
