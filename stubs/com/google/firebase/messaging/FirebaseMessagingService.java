// Stand-in for Firebase Cloud Messaging's FirebaseMessagingService: the service that the manifest registers
// for com.google.firebase.MESSAGING_EVENT. Firebase's servers can't be reached from here, so the host (the
// start, or a test) hands messages and new tokens to onMessageReceived and onNewToken.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class FirebaseMessagingService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    public void onNewToken(String token) {
    }
}
