// Stand-in for Firebase Messaging's RemoteMessage (see FirebaseMessagingService): the push's
// string data.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public final class RemoteMessage {
    private final Map<String, String> data = new HashMap<>();

    public RemoteMessage(Bundle extras) {
        if (extras != null) for (String key : extras.keySet())
            if (extras.get(key) instanceof String) data.put(key, (String) extras.get(key));
    }

    public Map<String, String> getData() { return data; }
}
