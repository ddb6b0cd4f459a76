/*
 * Drives FirebaseMessagService directly with hand-built RemoteMessage objects and inspects what
 * the notification manager then holds: which notification appears under which id, and what screen
 * or link it opens. It also checks side effects: a saved corporate key suppresses offers, a send
 * command uploads the log, and a new token is stored. service, data, shown and opens are the
 * helpers each test chains together.
 */
package com.fenvidex.businesscardreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.fenvidex.businesscardreader.receivers.FirebaseMessagService;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Push messages reach the manifest's messaging service, which shows them or acts on them. */
public class PushMessagesTest extends AppTestBase {

    private final Context ctx = RuntimeEnvironment.getApplication();
    /**
     * The Robolectric shadow of this manager records posted notifications, which shown and opens
     * read back.
     */
    private final NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);

    /** The service FCM delivers to: the manifest's MESSAGING_EVENT service, created. */
    private FirebaseMessagService service() {
        // The service is looked up through the manifest's intent filter before a fresh instance is
        // built, so found.get(0) throws if nothing answers this action in the package.
        List<ResolveInfo> found = ctx.getPackageManager().queryIntentServices(
                new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(ctx.getPackageName()), 0);
        assertEquals(FirebaseMessagService.class.getName(), found.get(0).serviceInfo.name);
        return Robolectric.buildService(FirebaseMessagService.class).create().get();
    }

    private static RemoteMessage data(String... keyValues) {
        Map<String, String> data = new HashMap<>();
        // Arguments are read as key, value pairs: an odd count throws on the last key, and a
        // repeated key keeps its later value.
        for (int i = 0; i < keyValues.length; i += 2) data.put(keyValues[i], keyValues[i + 1]);
        // The notification part is null, so these messages carry data only.
        return new RemoteMessage(data, null);
    }

    /** The notification shown under id, on a channel that exists. */
    private Notification shown(int id) {
        Notification n = shadowOf(nm).getNotification(id);
        assertNotNull(n);
        // Checking that the channel exists catches a notification posted to a channel that was
        // never created.
        assertNotNull(nm.getNotificationChannel(n.getChannelId()));
        return n;
    }

    private static Intent opens(Notification n) {
        // Returns the Intent saved inside the content PendingIntent, which shows what a tap on the
        // notification opens.
        return shadowOf(n.contentIntent).getSavedIntent();
    }

    @Test
    public void offerMessageOpensTheOfferScreenButNotForCorporateUsers() {
        service().onMessageReceived(data("id", "1", "title", "Free credits", "body", "Share and get 5 credits"));
        Notification n = shown(0);
        assertEquals("Share and get 5 credits", shadowOf(n).getContentText().toString());
        assertEquals(SocNetworkOfferActivity.class.getName(), opens(n).getComponent().getClassName());

        // Cleared so that the repeat can show nothing new is posted under id 0.
        nm.cancelAll();
        // Once a corporate key is saved, the same offer message must post nothing.
        Crm.saveCorporateKey(ctx, "ACME-CORP-0001");
        service().onMessageReceived(data("id", "1", "title", "Free credits", "body", "Share and get 5 credits"));
        assertNull(shadowOf(nm).getNotification(0));
    }

    @Test
    public void linkMessageOpensItsUrl() {
        // The gg value is a JSON object whose url1 becomes the data of an ACTION_VIEW intent.
        service().onMessageReceived(data("id", "2", "title", "New", "body", "What's new", "gg", "{\"url1\":\"https://vendor.example/news\"}"));
        Intent intent = opens(shown(0));
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://vendor.example/news", intent.getDataString());
    }

    @Test
    public void sendMessageUploadsTheLogToTheMakersBucket() throws Exception {
        Log.d("PushMessagesTest", "a line of the log");
        // With id 0 and body send, the service uploads the log instead of notifying, so the line
        // written just before must appear in what LogsTest.uploaded reads back and no notification
        // may be posted.
        service().onMessageReceived(data("id", "0", "body", "send"));
        assertTrue(LogsTest.uploaded(ctx, "n").contains("a line of the log"));
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
    }

    @Test
    public void notificationOnlyMessageShowsAPlainNotification() {
        // Here the data map is null and only the notification part is set; the notification is
        // shown under id 4 and opens MainBaseCrmActivity.
        service().onMessageReceived(new RemoteMessage(null, new RemoteMessage.Notification("Hello", "Cards wait for you")));
        Notification n = shown(4);
        assertEquals("Hello", shadowOf(n).getContentTitle().toString());
        assertEquals(MainBaseCrmActivity.class.getName(), opens(n).getComponent().getClassName());
    }

    @Test
    public void newTokenIsKept() {
        service().onNewToken("token-42");
        // The token is kept in preferences under the key notif_1d.
        assertEquals("token-42", Crm.getPrefsByKey(ctx, "notif_1d"));
    }
}
