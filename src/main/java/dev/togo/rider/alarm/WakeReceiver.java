/*
 * Handles two kinds of broadcast: system events after which stored alarms are registered again,
 * and alarm firings that it hands to WakeService. A firing starts the service only after
 * WakeStore.valid accepts the intent.
 */
package dev.togo.rider.alarm;

import android.app.AlarmManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.PowerManager;

import org.json.JSONObject;

public class WakeReceiver extends BroadcastReceiver {

    @Override public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (Intent.ACTION_BOOT_COMPLETED.equals(action) || Intent.ACTION_MY_PACKAGE_REPLACED.equals(action) || Intent.ACTION_TIME_CHANGED.equals(action) || Intent.ACTION_TIMEZONE_CHANGED.equals(action) || AlarmManager.ACTION_SCHEDULE_EXACT_ALARM_PERMISSION_STATE_CHANGED.equals(action)) {
            // Restore pending alarms, or move daily ones to their next occurrence.
            for (int id : WakeStore.IDS) {
                JSONObject job = WakeStore.job(context, id);
                try {
                    // A future, unstopped job is registered again as is; a past or stopped job is
                    // moved on only when daily, and a past one-off job is left alone.
                    if (job.optLong("at") > System.currentTimeMillis() && !job.optBoolean("stopped")) WakeStore.schedule(context, id, job);
                    else if (job.optBoolean("daily")) WakeStore.future(context, id, job);
                }
                catch (Exception error) {
                    // A failure on one id is recorded and the loop goes on with the rest.
                    WakeStore.prefs(context).edit().putString("lastError", "restore-failed").apply();
                }
            }
            return;
        }
        if (!WakeStore.valid(context, intent)) return;
        PowerManager manager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock lock = manager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ToGo:WakeHandoff");
        // The 15-second partial wake lock keeps the CPU awake while the service starts, and is
        // released once the start call returns or fails.
        lock.acquire(15_000L);
        try {
            // The alarm intent's extras, including id and key, are copied so the service can
            // validate and identify the ring.
            Intent service = new Intent(context, WakeService.class).setAction("ring").putExtras(intent);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) context.startForegroundService(service);
            else context.startService(service);
        } catch (Exception error) {
            WakeStore.prefs(context).edit().putString("lastError", "ring-service-blocked").apply();
        } finally { if (lock.isHeld()) lock.release(); }
    }
}
