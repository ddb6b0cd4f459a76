/*
 * Turns Firebase Cloud Messaging pushes into local notifications or actions. Messages with a data
 * payload go to handleData, which switches on the "id" key: "1" opens SocNetworkOfferActivity, "2"
 * opens a URL read from the JSON in "gg", "0" with body "send" uploads logs without showing
 * anything, and other ids are dropped. Messages without data fall back to their notification body,
 * which sendNotif shows on channel "sh_id". New registration tokens are saved in preferences under
 * "notif_1d". Every path catches and logs its own exceptions, so a malformed push never escapes
 * the service.
 */
package com.fenvidex.businesscardreader.receivers;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.fenvidex.businesscardreader.BaseBusinessCardReaderApplication;
import com.fenvidex.businesscardreader.Crm;
import com.fenvidex.businesscardreader.Log;
import com.fenvidex.businesscardreader.MainBaseCrmActivity;
import com.fenvidex.businesscardreader.R;
import com.fenvidex.businesscardreader.SocNetworkOfferActivity;
import com.fenvidex.businesscardreader.Utils;

import java.util.Map;

import org.json.JSONObject;

public class  FirebaseMessagService extends FirebaseMessagingService {
	private static final String TAG = "FCM Service";

	 @Override
	public void onMessageReceived(RemoteMessage remoteMessage) {
        try {
            // The data payload takes priority: a message that carries both data and a notification
            // part is handled only by handleData, and its notification text is ignored.
            if (remoteMessage.getData().size() > 0) {
                Log.d(TAG, "Message data payload:  data > 0" ,5);
                handleData(remoteMessage.getData());
                return;
            }

            String messageBody = "";
            String notifTitle = "";

            // getNotification() returns null when the message has no notification part; the
            // NullPointerException is caught here, the body stays "" and no notification is
            // posted.
            try {
                messageBody = remoteMessage.getNotification().getBody();
                notifTitle = remoteMessage.getNotification().getTitle();
            } catch (Exception e) {
				Log.e(TAG, "onMessageReceived getbody E: "+ e.getMessage());
            }
            Log.d(TAG, "onMessageReceived Body: " + messageBody);
            if(!TextUtils.isEmpty(messageBody)) sendNotif(notifTitle, messageBody);
        }catch (Exception th){
			Log.e(TAG, "onMessageReceived E0: "+ th.getMessage());
    	}
    }

    /**
     * Posts a notification that opens MainBaseCrmActivity when tapped; returns at once on an empty
     * body.
     */
    void sendNotif(String notifTitle, String messageBody){
        Log.d(TAG, "sendNotif" ,5);
        if(TextUtils.isEmpty(messageBody)) return;
        try {
			NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "sh_id");
            notificationBuilder.setSmallIcon(R.drawable.ic_stat_notify);
            notificationBuilder.setWhen(System.currentTimeMillis());
            notificationBuilder.setContentTitle(notifTitle);
            notificationBuilder.setContentText(messageBody);
            Intent resultIntent = new Intent(this, MainBaseCrmActivity.class);
            // Request code 0 with FLAG_CANCEL_CURRENT cancels any earlier matching pending intent
            // and replaces it, so only the latest one stays valid.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, resultIntent, PendingIntent.FLAG_CANCEL_CURRENT);
            notificationBuilder.setContentIntent(pendingIntent);
            Notification notification = notificationBuilder.build();
            notification.flags |= Notification.FLAG_AUTO_CANCEL;
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // On API 26 and later, a notification needs an existing channel; calling this again
            // with the same id does not create a second channel.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) nm.createNotificationChannel(new NotificationChannel("sh_id", "Messages", NotificationManager.IMPORTANCE_DEFAULT));
            // Fixed id 4, so a new plain message replaces the previous one instead of stacking.
            nm.notify(4, notification);
        }catch (Exception e){
			Log.e(TAG, "sendNotif: E " + e.getMessage());
         }
    }

    /**
     * Reads the keys "id", "body", "title" and "gg"; only ids "1" and "2" reach the notification
     * code below, and "0" triggers a log upload.
     */
    void handleData(Map<String, String> data){
		 try {
			 String id = data.get("id");//id сообщения
			 String body = data.get("body");//text сообщения
			 String notifTitle = data.get("title");
			 String gg = data.get("gg");
			 // Without an id there is nothing to dispatch, so the message is ignored.
			 if (TextUtils.isEmpty(id)) return;


			 Intent resultIntent = null;
			 switch (id) {
				 case "1"://SocNetworkOfferActivity
					 if (TextUtils.isEmpty(body)) return;
					 // Corporate users never get the offer notification, even with a body present.
					 if (Crm.isCorporateUser(this))
						 return;//dont send offer for corporate
					 resultIntent = new Intent(this, SocNetworkOfferActivity.class);
					 break;
				 case "2"://gg open link
					 if (TextUtils.isEmpty(body)) return;
					 if (TextUtils.isEmpty(gg)) return;
					 try {
						 // "gg" must be a JSON object with a non-empty "url1" string; invalid
						 // JSON, a missing key (getString throws) or an empty value all end in the
						 // catch below, so no notification is shown.
						 JSONObject jsonGG = new JSONObject(gg);
						 String url1 = jsonGG.getString("url1");
						 if (TextUtils.isEmpty(url1))
							 throw new Exception("Push Notif: Empty URL");
						 resultIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url1));
						 Log.d(TAG, "Show url: " + url1);
					 } catch (Exception e) {
						 Log.e(TAG, "Show url E: " + e.getMessage());
						 return;
					 }
					 break;
				 case "0"://get service log
					 // The body is matched case-insensitively, so "SEND" also triggers the upload.
					 if (!"send".equalsIgnoreCase(body)) {
						 return;
					 }
					 Log.d(TAG, "sendNotif: service notif lg",5);
					 try {
						 Log.sendLogsToAmazon(FirebaseMessagService.this,"n");//send log
					 }catch (Exception ex){
						 Log.e(TAG, "handleData: E123 " + ex.getMessage());
					 }
					 // Returns here, so a log request never posts a notification or sends the
					 // statistic.
					 return;
				 default:
					 return;
			 }

			 NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

			 // Data notifications use a high-importance channel of their own, apart from the
			 // "sh_id" channel used by sendNotif.
			 String channelId = "channel_id_01";
			 if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				 String description = "Channel description";
				 int importance = NotificationManager.IMPORTANCE_HIGH;
				 String channelName = "My_Notifications";
				 NotificationChannel channel = new NotificationChannel(channelId, channelName, importance);
				 channel.setDescription(description);
				 channel.enableLights(true);
				 channel.setLightColor(Color.RED);
				 // The array is in milliseconds: no delay, vibrate 1000, pause 500, vibrate 1000.
				 channel.setVibrationPattern(new long[]{0, 1000, 500, 1000});
				 channel.enableVibration(true);
				 nm.createNotificationChannel(channel);
			 }

			 NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, channelId);// Create a notification and set the notification channel.
			 notificationBuilder.setSmallIcon(R.drawable.ic_stat_notify);
			 notificationBuilder.setWhen(System.currentTimeMillis());
			 notificationBuilder.setContentTitle(notifTitle);
			 notificationBuilder.setContentText(body);
			 // resultIntent is never null here, because only cases "1" and "2" fall through the
			 // switch and each one assigns it.
			 PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, resultIntent, PendingIntent.FLAG_CANCEL_CURRENT);
			 notificationBuilder.setContentIntent(pendingIntent);
			 Notification notification = notificationBuilder.build();
			 notification.flags |= Notification.FLAG_AUTO_CANCEL;
			 int NOTIF_ID = 0;
			 // Id 0 differs from the 4 used by sendNotif, so both kinds can be visible at once.
			 // After posting, a "Push Notification" statistic is sent, so it counts only data
			 // notifications that were actually shown.
			 nm.notify(NOTIF_ID, notification);

			 //send statistic
			 Utils.sendStatistic(((BaseBusinessCardReaderApplication)BaseBusinessCardReaderApplication.getAppContext()).getDefaultTracker(),"Push Notification","Recived",null, 1L);
        }catch (Exception e){
			Log.e(TAG, "handleData: E " + e.getMessage());
        }
    }

	/**
	 * Only stores the token; a failed save is logged and the token is lost until the next refresh.
	 */
	@Override
	public void onNewToken(String token) {
		super.onNewToken(token);
		Log.d(TAG, "onNewToken : " + token);
		try {
			Crm.savePrefsByKey(getApplication(), "notif_1d", token);
		} catch (Exception e) {
			Log.e(TAG, "onNewToken E:" + e.getMessage());
		}
	}
}
