/*
 * Sends the install-referrer and package-replaced broadcasts to the app's own receivers and checks
 * what they leave behind. The referrer text is always stored, a CORPKEY# value yields a corporate
 * key only when its length is in range, and the upgrade is logged once per process.
 */
package com.fenvidex.businesscardreader;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.fenvidex.businesscardreader.receivers.UpgradeBroadcastReceiver;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** The manifest's install-referrer and upgrade receivers. */
public class InstallReceiversTest extends AppTestBase {

    private final Context ctx = RuntimeEnvironment.getApplication();

    private void broadcast(Intent intent) {
        // setPackage limits delivery to this app, and idling the main looper runs the receivers
        // before the assertions.
        ctx.sendBroadcast(intent.setPackage(ctx.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void referrer(String referrer) {
        broadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", referrer));
    }

    @Test
    public void referrerIsKeptAndACorporateKeyOf11To24CharactersSaved() {
        // The part after CORPKEY#, ACME-1234567, has 12 characters and is saved; the later
        // ACME-12345 has only 10, so the key stays empty.
        referrer("CORPKEY#ACME-1234567");
        assertEquals("CORPKEY#ACME-1234567", Crm.getPrefsByKey(ctx, "inst_res_ref"));
        assertEquals("ACME-1234567", Crm.getCorporateKey(ctx));

        // The key is cleared first, so an empty result below comes from refusing the short key.
        Crm.saveCorporateKey(ctx, "");
        referrer("CORPKEY#ACME-12345");
        assertEquals("CORPKEY#ACME-12345", Crm.getPrefsByKey(ctx, "inst_res_ref"));
        assertEquals("", Crm.getCorporateKey(ctx));
    }

    @Test
    public void upgradeIsReportedOncePerProcess() throws Exception {
        // Resets the static lunched flag, so the first broadcast finds it unset and the second
        // finds it set.
        setStatic(UpgradeBroadcastReceiver.class, "lunched", false);
        broadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        broadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        // Counts the GAv4 log lines that mention Update App; one hit means the second broadcast
        // was ignored.
        long hits = ShadowLog.getLogsForTag("GAv4").stream().filter(l -> l.msg.contains("Update App")).count();
        assertEquals(1, hits);
    }
}
