/*
 * A started service that decides whether to post the gift notification. onStartCommand skips when
 * the preference is off, when Utils.showNotificationToday is true, or when Utils.isHalyavaOver is
 * true. Otherwise it reads the total and used counts from Billing, with fallbacks when the total
 * is negative, and posts only when fewer than 5 remain. Utils.procesingPresent(this, false) runs
 * both on the skip path and after the count check. sendNotif picks a title from a '#'-separated
 * string resource, posts on channel "halyava_id" and records the show day and count.
 */
package com.fenvidex.businesscardreader.receivers;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.fenvidex.businesscardreader.CrmData;
import com.fenvidex.businesscardreader.GoogleHelper;
import com.fenvidex.businesscardreader.Log;
import com.fenvidex.businesscardreader.MainBaseCrmActivity;
import com.fenvidex.businesscardreader.PreferenceUtils;
import com.fenvidex.businesscardreader.R;
import com.fenvidex.businesscardreader.Utils;
import com.fenvidex.businesscardreader.billing.Billing;

import java.util.Calendar;
import java.util.Random;

public class NotificationService extends Service {
	private static final String TAG = "NotificationService";
	/**
	 * Fixed id, so a new gift notification replaces the one already shown.
	 */
	private static final int NOTIF_ID = 5;
	NotificationManager nm;

	@Override
	public void onCreate() {
		super.onCreate();
		Log.d(TAG, "onCreate", 10);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		try {
			// The flag defaults to true, so notifications are on until the user turns them off.
			boolean isSendNot = PreferenceUtils.getBooleanFlag(this, getString(R.string.prefs_get_gift_notif_key), true);
			if (!isSendNot || Utils.showNotificationToday(this) || Utils.isHalyavaOver(this)) {
				Log.d(TAG, "onStartCommand dont send notif",5);
				Utils.procesingPresent(this, false);
				return super.onStartCommand(intent, flags, startId);
			}

			try {
				long totalCount = Billing.getBillingPtr().getTotalCount();
				long usedCount = Billing.getBillingPtr().getUsedCount();

				Log.d(TAG, String.format("onStartCommand : total - %d; used  - %d", totalCount, usedCount),5);

				//fall back to the last known counts
				if (totalCount < 0) {
					String billingFlag = CrmData.getBillingType();
					if ("1".equalsIgnoreCase(billingFlag)) {
						totalCount = Billing.getBillingPtr().getLastTotalCountForBilling_1();
						usedCount = Billing.getBillingPtr().getLastUsedCountForBilling_1();
					} else if (GoogleHelper.getInstance() != null) {
						String totl = GoogleHelper.getInstance().getDataFromCognitoDB("total");
						String used = GoogleHelper.getInstance().getDataFromCognitoDB("used");
						totalCount = Utils.strToInt(totl, -1);
						usedCount = Utils.strToInt(used, -1);
					}
					Log.d(TAG, String.format("onStartCommand data from bill: %s; total - %d; used  - %d",
							billingFlag, totalCount, usedCount),5);
				}

				// Example: total 20 and used 17 leave 3, which is below 5, so the notification is
				// sent; total 20 and used 10 leave 10, so it is not. A total that is still
				// negative after the fallback never notifies.
				if (totalCount >= 0 && totalCount - usedCount < 5) {
					Log.d(TAG, String.format("onStartCommand send notif: total - %d; used  - %d", totalCount, usedCount),5);
					sendNotif();
				}
			} catch (Exception ex) {
				Log.e(TAG, "onStartCommand E0: " + ex.getMessage());
			}


			Utils.procesingPresent(this, false);
		} catch (Exception e) {
			Log.e(TAG, "onStartCommand E " + e.getMessage());
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}


	/**
	 * Any exception thrown here, including from Integer.parseInt at the end, reaches the catch in
	 * onStartCommand after the notification may already have been posted.
	 */
	void sendNotif(){//notification that a gift can be taken
		Log.d(TAG, "sendNotif", 10);

		String title = "";
		try {
			// For example "A#B#C" gives three variants; a string without '#' gives one, which is
			// used directly.
			String[] variantArr = getString(R.string.notification_halyava_title).split("#");
			if(variantArr.length == 1){
				title = variantArr[0];
			}else {
				long ms = Calendar.getInstance().getTimeInMillis();
				// The seed is the current milliseconds modulo 1000, so it ranges over 0 to 999.
				Random rand = new Random(ms % 1000);
				int randNumber = rand.nextInt(variantArr.length);
				if(randNumber < variantArr.length)
					title = variantArr[randNumber];
			}
		}catch (Exception e){
			Log.e(TAG, "sendNotif E " + e.getMessage());
		}

		// An empty title, whether from the resource or from a failed split, means no notification.
		if(TextUtils.isEmpty(title)){
			Log.e(TAG, "sendNotif ERROR Empty title");
			return;
		}

		NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "halyava_id");
		notificationBuilder.setSmallIcon(R.drawable.ic_stat_notify);
		notificationBuilder.setWhen(System.currentTimeMillis());
		notificationBuilder.setContentTitle(title);
		// The text resource is a format string, filled with Utils.getHalyavaParam(this, 2).
		notificationBuilder.setContentText(String.format(getString(R.string.notification_halyava_text), Utils.getHalyavaParam(this, 2)));
		Intent resultIntent = new Intent(this, MainBaseCrmActivity.class);
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, resultIntent, PendingIntent.FLAG_CANCEL_CURRENT );
		notificationBuilder.setContentIntent(pendingIntent);
		Notification notification = notificationBuilder.build();
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) nm.createNotificationChannel(new NotificationChannel("halyava_id", "Gifts", NotificationManager.IMPORTANCE_DEFAULT));
        nm.notify(NOTIF_ID, notification);

        Log.d(TAG, "sendNotif sh pr");
        // Records the day and the count only after nm.notify has returned.
        Utils.saveHalyavaShowDay(this);
        Utils.saveHalyavaCount(this, Integer.parseInt(Utils.getHalyavaParam(this, 2)));
	}


}
