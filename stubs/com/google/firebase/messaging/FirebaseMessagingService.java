// Stand-in for Firebase Messaging's service: the real one is fed by Google's push servers, which
// these machines cannot reach. Android delivers a push here as an Intent with action
// com.google.firebase.MESSAGING_EVENT and string extras, and a new token with action
// com.google.firebase.messaging.NEW_TOKEN and the extra "token".
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
    @Override public IBinder onBind(Intent intent) { return null; }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent == null ? null : intent.getAction();
        if ("com.google.firebase.MESSAGING_EVENT".equals(action)) onMessageReceived(new RemoteMessage(intent.getExtras()));
        else if ("com.google.firebase.messaging.NEW_TOKEN".equals(action)) onNewToken(intent.getStringExtra("token"));
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    public void onMessageReceived(RemoteMessage message) {}
    public void onNewToken(String token) {}
}
