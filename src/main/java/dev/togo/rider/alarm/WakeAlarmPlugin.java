/*
 * Exposes alarm controls to the JavaScript side of a Capacitor app: linking alarms to an account
 * and a binding, syncing up to two scheduled jobs, silencing a ring, cancelling, reporting
 * permission state and scheduling a one-off test ring. Each method reads or writes the preferences
 * returned by WakeStore.prefs and leaves scheduling to WakeStore, while ringing itself happens in
 * WakeService. bindAccount and sync both call WakeStore.cancel before storing a changed account or
 * binding.
 */
package dev.togo.rider.alarm;

import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import org.json.JSONObject;

@CapacitorPlugin(name = "WakeAlarm")
public class WakeAlarmPlugin extends Plugin {

    @PluginMethod public void bindAccount(PluginCall call) {
        String account = call.getString("account", "");
        // A changed account cancels existing alarms and drops the stored binding, so the next sync
        // sees a binding mismatch and schedules every job again; an unchanged account changes
        // nothing.
        if (!account.equals(WakeStore.prefs(getContext()).getString("account", ""))) {
            WakeStore.cancel(getContext());
            WakeStore.prefs(getContext()).edit().putString("account", account).remove("binding").commit();
        }
        call.resolve();
    }

    @PluginMethod public void status(PluginCall call) {
        call.resolve(new JSObject()
            .put("exact", WakeStore.exact(getContext()))
            .put("notifications", getContext().getSystemService(NotificationManager.class).areNotificationsEnabled())
            .put("lastError", WakeStore.prefs(getContext()).getString("lastError", "")));
    }

    @PluginMethod public void settings(PluginCall call) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !WakeStore.exact(getContext())) {
                // Only API 31 and later have this per-app exact-alarm screen, and it opens only
                // while exact alarms are not yet allowed; otherwise the call simply resolves.
                getActivity().startActivity(new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, Uri.parse("package:" + getContext().getPackageName())));
            }
            call.resolve();
        }
        catch (Exception error) { call.reject("settings-unavailable", error); }
    }

    @PluginMethod public void silence(PluginCall call) {
        // Stopping WakeService runs its onDestroy, which moves a daily job that has already fired
        // to its next occurrence before sound and vibration are released.
        getContext().stopService(new Intent(getContext(), WakeService.class));
        call.resolve();
    }

    @PluginMethod public void cancel(PluginCall call) {
        WakeStore.cancel(getContext());
        WakeStore.prefs(getContext()).edit().remove("binding").commit();
        call.resolve();
    }

    @PluginMethod public void sync(PluginCall call) {
        try {
            String account = call.getString("account", "");
            if (account.isEmpty()) { call.reject("account-required"); return; }
            JSArray jobs = call.getArray("jobs");
            if (jobs == null) { call.reject("jobs-required"); return; }
            String binding = call.getString("binding", "");
            if (binding.isEmpty()) { call.reject("binding-required"); return; }
            // A new binding cancels existing alarms and is saved at once, before the count and
            // permission checks below, which do not undo it.
            if (!binding.equals(WakeStore.prefs(getContext()).getString("binding", ""))) {
                WakeStore.cancel(getContext());
                WakeStore.prefs(getContext()).edit().putString("binding", binding).commit();
            }
            if (jobs.length() > 2) { call.reject("too-many-alarms"); return; }
            if (!WakeStore.exact(getContext())) { call.reject("exact-alarm-permission-required"); return; }
            long now = System.currentTimeMillis();
            for (int index = 0; index < jobs.length(); index++) {
                JSONObject job = jobs.getJSONObject(index);
                int id = job.getInt("id");
                long at = job.getLong("at");
                long expires = job.getLong("expires");
                // Each job must use id 9001 or 9002, ring in the future but at most 49 hours
                // ahead, and expire after its ring time by at most one hour; e.g. at = now + 10
                // min with expires = at + 30 min passes, while expires = at + 2 h throws and the
                // call rejects with alarm-sync-failed, with earlier jobs in the array possibly
                // already scheduled.
                if ((id != 9001 && id != 9002) || at <= now || at > now + 176_400_000L || expires <= at || expires > at + 3_600_000L) throw new Exception("invalid-alarm");
                job.put("key", binding + "/" + id);
                JSONObject existing = WakeStore.job(getContext(), id);
                // A stored job is stale when not stopped, ringing earlier than the new time, and
                // either its baseAt is still ahead or its window has ended; e.g. stored at 08:00,
                // expires 08:30, now 09:00, new at 10:00 gives stale, so it is scheduled again
                // even with the same key.
                boolean stale = !existing.optBoolean("stopped") && existing.optLong("at") < at
                    && (existing.optLong("baseAt") > now || existing.optLong("expires") <= now);
                // The key is binding/id, so resending the same binding leaves a live, non-stale
                // job untouched instead of scheduling it again.
                if (!existing.optString("key").equals(job.getString("key")) || stale) WakeStore.schedule(getContext(), id, job);
            }
            // lastError is cleared only after every job has passed validation.
            WakeStore.prefs(getContext()).edit().remove("lastError").apply();
            call.resolve(new JSObject().put("scheduled", true));
        }
        catch (Exception error) { call.reject("alarm-sync-failed", error); }
    }

    @PluginMethod public void test(PluginCall call) {
        try {
            if (!WakeStore.exact(getContext())) { call.reject("exact-alarm-permission-required"); return; }
            long now = System.currentTimeMillis();
            for (int id : WakeStore.IDS) {
                JSONObject existing = WakeStore.job(getContext(), id);
                // A test is refused while any real alarm that is not stopped rings before now + 11
                // min, the end of the test window; the at > 0 check skips ids with no stored job.
                if (existing.optLong("at", 0) > 0 && !existing.optBoolean("stopped") && existing.optLong("at") <= now + 660_000L) {
                    call.reject("real-alarm-in-window");
                    return;
                }
            }
            // The test rings one minute from now and expires ten minutes after that, under id 9099
            // and a test/ key, apart from the real ids checked above.
            long at = now + 60_000L;
            JSONObject test = new JSONObject()
                .put("key", "test/" + now)
                .put("at", at)
                .put("expires", now + 660_000L)
                .put("title", "تجربة المنبّه الحقيقي")
                .put("body", "اختبار الرنين المستمر: جرّب الإيقاف والغفوة. لا يؤثر على أي منبّه حقيقي.")
                .put("daily", false)
                .put("stopped", false);
            WakeStore.schedule(getContext(), 9099, test);
            call.resolve(new JSObject().put("at", at));
        }
        catch (Exception error) { call.reject("alarm-test-failed", error); }
    }
}
