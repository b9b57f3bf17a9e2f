package dev.togo.rider;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import dev.togo.rider.alarm.WakePushService;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;

/**
 * Launches MainActivity as Android does and plays the web UI's part: a plugin method called by
 * name through the bridge, its answer awaited while the main looper runs. When Android asks the
 * user for permissions, the user answers permissionAnswer (none while it is null).
 */
public final class App {
    public final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    public Boolean permissionAnswer;
    private ShadowActivity.PermissionsRequest answered;

    public static final class Reply {
        public volatile boolean done, resolved;
        public volatile JSObject value;
        @Override public String toString() { return (resolved ? "resolved " : "rejected ") + value; }
    }

    public Reply send(String plugin, String method, String json) throws Exception {
        Reply reply = new Reply();
        activity.getBridge().callPluginMethod(plugin, method, new PluginCall(new JSObject(json), (resolved, value) -> { reply.resolved = resolved; reply.value = value; reply.done = true; }));
        for (long end = System.currentTimeMillis() + 10_000; !reply.done && System.currentTimeMillis() < end; Thread.sleep(2)) {
            ShadowLooper.idleMainLooper();
            ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
            if (asked != null && asked != answered && permissionAnswer != null) {
                answered = asked;
                if (permissionAnswer) shadowOf(activity.getApplication()).grantPermissions(asked.requestedPermissions);
                int[] results = new int[asked.requestedPermissions.length];
                Arrays.fill(results, permissionAnswer ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
                shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent()
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked.requestedPermissions).putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
            }
        }
        return reply;
    }

    /** Delivers a push with these key, value pairs to the app's push service, as Android does. */
    public void push(String... data) {
        Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT");
        for (int i = 0; i < data.length; i += 2) intent.putExtra(data[i], data[i + 1]);
        Robolectric.buildService(WakePushService.class, intent).create().startCommand(0, 1).destroy();
    }

    /** Delivers a broadcast to the receivers that the manifest declares for it, as Android does. */
    public void broadcast(Intent intent) throws Exception {
        for (ResolveInfo receiver : activity.getPackageManager().queryBroadcastReceivers(intent, 0))
            ((BroadcastReceiver) Class.forName(receiver.activityInfo.name).getDeclaredConstructor().newInstance()).onReceive(activity.getApplication(), intent);
    }

    /** The resolved value; fails on a rejection or no answer. */
    public JSObject ok(String plugin, String method, String json) throws Exception {
        Reply reply = send(plugin, method, json);
        if (!reply.done || !reply.resolved) throw new AssertionError(plugin + "." + method + " " + json + ": " + reply);
        return reply.value;
    }

    /** The rejection's code, or its message where it has none; fails when resolved. */
    public String rejected(String plugin, String method, String json) throws Exception {
        Reply reply = send(plugin, method, json);
        if (!reply.done || reply.resolved) throw new AssertionError(plugin + "." + method + " " + json + ": " + reply);
        return reply.value.optString("code", reply.value.optString("message"));
    }
}
