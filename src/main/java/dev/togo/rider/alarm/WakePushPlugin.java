/*
 * Lets the JavaScript side fetch the Firebase messaging token, record or clear the remote wake
 * binding, and read remote status. The binding saved here is the one WakePushService compares
 * against each incoming remote_wake_v1 push, and the token lives in the same preference that
 * onNewToken updates.
 */
package dev.togo.rider.alarm;

import android.content.Context;
import android.content.SharedPreferences;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.google.firebase.messaging.FirebaseMessaging;

import org.json.JSONObject;

@CapacitorPlugin(name = "WakePush")
public final class WakePushPlugin extends Plugin {

    @PluginMethod public void getToken(PluginCall call) {
        // The cached token is read before the async request so a failed fetch can still resolve
        // with the last known token; only when none is cached does the call reject.
        String fallback = WakePushService.prefs(getContext()).getString("token", "");
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
            if (!task.isSuccessful() || task.getResult() == null) {
                if (!fallback.isEmpty()) call.resolve(new JSObject().put("token", fallback));
                else call.reject("token-unavailable", task.getException());
                return;
            }
            String token = task.getResult();
            WakePushService.prefs(getContext()).edit().putString("token", token).apply();
            call.resolve(new JSObject().put("token", token));
        });
    }

    @PluginMethod public void bindRemote(PluginCall call) {
        String account = call.getString("account", "");
        String backend = call.getString("backend", "");
        String installationId = call.getString("installationId", "");
        String riderId = call.getString("riderId", "");
        // All four fields are required because the push service matches each of them against the
        // message data.
        if (account.isEmpty() || backend.isEmpty() || installationId.isEmpty() || riderId.isEmpty()) {
            call.reject("binding-required");
            return;
        }
        try {
            JSONObject binding = new JSONObject()
                .put("account", account)
                .put("backend", backend)
                .put("installationId", installationId)
                .put("riderId", riderId);
            // commit writes synchronously, so the binding is stored before JavaScript hears the
            // call succeeded.
            WakePushService.prefs(getContext()).edit().putString("binding", binding.toString()).commit();
            call.resolve();
        }
        catch (Exception error) {
            call.reject("binding-invalid", error);
        }
    }

    @PluginMethod public void unbindRemote(PluginCall call) {
        Context context = getContext();
        // The binding is removed first, so later pushes are dropped even if stopping the remote
        // ring fails; that failure is only recorded in lastError and the call still resolves.
        WakePushService.prefs(context).edit().remove("binding").commit();
        try { WakeStore.stopRemote(context); }
        catch (Exception error) {
            WakePushService.prefs(context).edit().putString("lastError", "unbind-stop-remote:" + error.getClass().getSimpleName()).apply();
        }
        call.resolve();
    }

    @PluginMethod public void remoteStatus(PluginCall call) {
        SharedPreferences preferences = WakePushService.prefs(getContext());
        // Only presence flags are returned; the token and binding contents stay in preferences.
        call.resolve(new JSObject()
            .put("tokenSaved", !preferences.getString("token", "").isEmpty())
            .put("bound", !preferences.getString("binding", "").isEmpty())
            .put("lastError", preferences.getString("lastError", "")));
    }
}
