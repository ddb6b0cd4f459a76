/*
 * Stand-in for Firebase Cloud Messaging's service (firebase-messaging is served only as an AAR,
 * and FCM needs Google's servers): the app's service gets its messages and new tokens through
 * these callbacks, which the host (or a test) calls.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
