/*
 * Drives the gift notification from start to end. Prefs set a campaign of three fields split by
 * semicolons (a label, a yyMMdd day and the gift count) along with the two credit prefs at 10 and
 * 8. The main screen then starts NotificationService, and one start command posts notification 5
 * and grants the gift. A second command on the same day posts nothing and grants nothing more, and
 * a campaign whose day was yesterday neither posts nor grants.
 */
package com.fenvidex.businesscardreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.fenvidex.businesscardreader.receivers.NotificationService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/** The gift notification: the main screen starts its check, which grants the gift when credits run low while the campaign runs. */
public class GiftNotificationTest extends AppTestBase {

    /**
     * The Robolectric application, shared by the prefs, the service and the notification manager
     * in each test.
     */
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Test
    public void lowCreditsDuringAGiftCampaignShowTheGiftOncePerDay() {
        // The third field, 3, is the count that both the notification text and getHalyavaCount
        // must report.
        Crm.savePrefsByKey(ctx, "halyava_set", "spring;" + day(0) + ";3");
        Crm.savePrefsByKey(ctx, "pref_lst_tt", 10);
        Crm.savePrefsByKey(ctx, "pref_lst_us", 8);
        // Gives the main screen a signed-in email before it is built.
        GoogleHelper.getInstance().initialGoogleHelper("ann.lee@example.com");
        MainBaseCrmActivity main = Robolectric.buildActivity(MainBaseCrmActivity.class).setup().get();
        // The intent the screen started is reused below, so the service receives exactly what the
        // screen sent.
        Intent started = shadowOf(main).getNextStartedService();
        assertEquals(NotificationService.class.getName(), started.getComponent().getClassName());

        // Building the service and calling startCommand runs its check right away, since
        // Robolectric doesn't start services by itself.
        Robolectric.buildService(NotificationService.class, started).create().startCommand(0, 1);
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is looked up by id 5, the id the service posts it under.
        Notification n = shadowOf(nm).getNotification(5);
        assertNotNull(n);
        // The channel must exist as well, because on Android 8 and later a notification on an
        // unregistered channel isn't shown.
        assertNotNull(nm.getNotificationChannel(n.getChannelId()));
        assertEquals(ctx.getString(R.string.notification_halyava_text, "3"), shadowOf(n).getContentText().toString());
        assertEquals(MainBaseCrmActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
        // The gift is granted together with the notice, so the count is already 3.
        assertEquals(3, Utils.getHalyavaCount(ctx));

        // Cancelling first means that any notification seen after the second command comes from
        // that command; none appears and the count stays 3, so the gift is shown and given once
        // per day.
        nm.cancelAll();
        Robolectric.buildService(NotificationService.class, started).create().startCommand(0, 2);
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
        assertEquals(3, Utils.getHalyavaCount(ctx));
    }

    @Test
    public void anEndedCampaignNeitherAnnouncesNorGivesTheGift() {
        // day(-1) is yesterday, so the campaign is already over when the service runs.
        Crm.savePrefsByKey(ctx, "halyava_set", "summer-gift;" + day(-1) + ";5");
        Crm.savePrefsByKey(ctx, "pref_lst_tt", 10);
        Crm.savePrefsByKey(ctx, "pref_lst_us", 8);
        // A plain intent is enough here, because the main screen isn't needed for this case.
        Robolectric.buildService(NotificationService.class, new Intent(ctx, NotificationService.class)).create().startCommand(0, 1);
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
        assertEquals(0, Utils.getHalyavaCount(ctx));
    }

    /**
     * Formats today moved by offset days as yyMMdd in the US locale, the form the campaign pref
     * uses; Calendar.add rolls over, so an offset of -1 on the first of a month gives the last day
     * of the month before.
     */
    private static String day(int offset) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, offset);
        return new SimpleDateFormat("yyMMdd", Locale.US).format(c.getTime());
    }
}
