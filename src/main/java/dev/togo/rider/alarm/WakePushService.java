/*
 * Receives Firebase messages, forwarding admin_break_end_v2 data to AdminBreakPushHook and turning
 * an accepted remote_wake_v1 push into a short ring through WakeStore.scheduleRemote. A remote
 * wake is accepted only when its four binding fields equal the binding stored by WakePushPlugin,
 * its timestamps fit a two-minute lifetime, and its request id has not been seen before. Any
 * exception, such as a non-numeric timestamp, is recorded in lastError instead of propagating.
 */
package dev.togo.rider.alarm;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Arrays;
import java.util.Map;

import org.json.JSONObject;

public final class WakePushService extends FirebaseMessagingService {

    static final String PREF = "togo_wake_push_v1";
    static final long TTL_MS = 120_000L;

    static SharedPreferences prefs(Context context) { return context.getSharedPreferences(PREF, MODE_PRIVATE); }

    @Override public void onNewToken(String token) {
        prefs(this).edit().putString("token", token).apply();
    }

    @Override public void onMessageReceived(RemoteMessage message) {
        try {
            Map<String, String> data = message.getData();
            if (data != null && "admin_break_end_v2".equals(data.get("kind"))) {
                AdminBreakPushHook.receive(this, data, System.currentTimeMillis());
                return;
            }
            if (data == null || !"remote_wake_v1".equals(data.get("kind"))) return;
            SharedPreferences preferences = prefs(this);
            JSONObject binding = new JSONObject(preferences.getString("binding", "{}"));
            // An empty object means no binding is stored, so every remote wake is ignored.
            if (binding.length() == 0) return;
            for (String key : new String[] { "account", "backend", "installationId", "riderId" }) {
                // A field missing from the stored binding becomes ~, which only a message carrying
                // ~ could match.
                if (!binding.optString(key, "~").equals(data.get(key))) return;
            }
            long now = System.currentTimeMillis();
            long issuedAt = Long.parseLong(data.containsKey("issuedAt") ? data.get("issuedAt") : "0");
            long expiresAt = Long.parseLong(data.containsKey("expiresAt") ? data.get("expiresAt") : "0");
            String requestId = data.get("requestId");
            // issuedAt may be up to five seconds ahead of the device clock; a message already
            // expired, or living longer than TTL_MS, is dropped, e.g. expiresAt - issuedAt = 180 s
            // exceeds 120 s.
            if (requestId == null || !requestId.matches("(?i)^[0-9a-f-]{36}$")
                || issuedAt <= 0
                || issuedAt > now + 5_000L
                || expiresAt <= now
                || expiresAt - issuedAt > TTL_MS) return;
            String seenValue = preferences.getString("seen", "");
            // Request ids are kept in a comma-separated list so a redelivered push rings only
            // once.
            if (Arrays.asList(seenValue.split(",")).contains(requestId)) return;
            String seen = seenValue.isEmpty() ? requestId : seenValue + "," + requestId;
            String[] items = seen.split(",");
            // Only the 50 newest ids are kept; with 51 entries the oldest is dropped.
            if (items.length > 50) {
                seen = TextUtils.join(",", Arrays.copyOfRange(items, items.length - 50, items.length));
            }
            preferences.edit().putString("seen", seen).apply();
            // The ring window ends at the message expiry but no later than two minutes from now;
            // e.g. expiresAt = now + 90 s gives now + 90 s.
            long windowEnd = Math.min(expiresAt, now + TTL_MS);
            WakeStore.scheduleRemote(this, 9003, requestId, windowEnd,
                data.containsKey("title") ? data.get("title") : "تنبيه من الإدارة");
        }
        catch (Exception error) {
            prefs(this).edit().putString("lastError", "remote-wake-failed:" + error.getClass().getSimpleName()).apply();
        }
    }
}
