/*
 * Stand-in for Firebase Cloud Messaging (not served here): the push host is played by whoever
 * builds a RemoteMessage and hands it to the service.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
    public void onMessageReceived(RemoteMessage message) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
