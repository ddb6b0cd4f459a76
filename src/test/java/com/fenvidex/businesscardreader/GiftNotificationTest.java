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

/** The gift notification: the main screen starts its check, which grants the gift when credits run low. */
public class GiftNotificationTest extends AppTestBase {

    private final Context ctx = RuntimeEnvironment.getApplication();

    @Test
    public void lowCreditsDuringAGiftCampaignShowTheGiftOncePerDay() {
        Crm.savePrefsByKey(ctx, "halyava_set", "spring;991231;3");
        Crm.savePrefsByKey(ctx, "pref_lst_tt", 10);
        Crm.savePrefsByKey(ctx, "pref_lst_us", 8);
        GoogleHelper.getInstance().initialGoogleHelper("ann.lee@example.com");
        MainBaseCrmActivity main = Robolectric.buildActivity(MainBaseCrmActivity.class).setup().get();
        Intent started = shadowOf(main).getNextStartedService();
        assertEquals(NotificationService.class.getName(), started.getComponent().getClassName());

        Robolectric.buildService(NotificationService.class, started).create().startCommand(0, 1);
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getNotification(5);
        assertNotNull(n);
        assertNotNull(nm.getNotificationChannel(n.getChannelId()));
        assertEquals(ctx.getString(R.string.notification_halyava_text, "3"), shadowOf(n).getContentText().toString());
        assertEquals(MainBaseCrmActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
        assertEquals(3, Utils.getHalyavaCount(ctx));

        nm.cancelAll();
        Robolectric.buildService(NotificationService.class, started).create().startCommand(0, 2);
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
        assertEquals(3, Utils.getHalyavaCount(ctx));
    }
}
