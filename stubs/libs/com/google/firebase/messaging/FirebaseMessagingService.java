// Stand-in for Firebase Cloud Messaging (not served by any registry here): a plain Service whose
// onMessageReceived the app overrides. No push service is reached.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Nothing here ever calls this method. Firebase calls it for incoming messages.
     */
    public void onMessageReceived(RemoteMessage message) {
    }
}
