/*
 * Stores up to three wake-alarm jobs as JSON strings in private preferences, keyed by "job" plus
 * the alarm ID, and schedules them as exact alarm-clock alarms that deliver a broadcast to
 * WakeReceiver. schedule both arms the alarm and persists the job, and valid later checks an
 * incoming broadcast against that stored copy. future runs after an alarm fires and computes the
 * next time for repeating or daily jobs, or marks the job stopped. cancel and stopRemote clear the
 * alarm and its stored job together, so the two stay in step.
 */
package dev.togo.rider.alarm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;

import java.util.Calendar;
import java.util.TimeZone;

import org.json.JSONObject;

final class WakeStore {
    static final String PREF = "togo_wake_v1";
    static final int[] IDS = {9001, 9002, 9003};

    static SharedPreferences prefs(Context c) { return c.getSharedPreferences(PREF, Context.MODE_PRIVATE); }
    static AlarmManager am(Context c) { return (AlarmManager) c.getSystemService(Context.ALARM_SERVICE); }

    /**
     * The action and data URI carry the ID, so each alarm gets its own PendingIntent identity.
     * PendingIntent matching ignores extras, which is why cancel can rebuild it with an empty key
     * and zero time and still match the scheduled alarm.
     */
    static PendingIntent pending(Context c, int id, String key, long at) {
        Intent intent = new Intent(c, WakeReceiver.class)
                .setAction("dev.togo.rider.WAKE." + id)
                .setData(Uri.parse("togo-wake://alarm/" + id))
                .putExtra("id", id).putExtra("key", key).putExtra("at", at);
        return PendingIntent.getBroadcast(c, id, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    static JSONObject job(Context c, int id) {
        // A missing entry or unparsable JSON yields an empty object, so callers read defaults
        // through opt methods instead of failing.
        try { return new JSONObject(prefs(c).getString("job" + id, "{}")); } catch (Exception e) { return new JSONObject(); }
    }

    static void save(Context c, int id, JSONObject job) {
        prefs(c).edit().putString("job" + id, job.toString()).commit();
    }

    static boolean exact(Context c) {
        // Before Android 12 exact alarms need no runtime grant, so only newer versions ask
        // AlarmManager.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.S || am(c).canScheduleExactAlarms();
    }

    static void schedule(Context c, int id, JSONObject job) throws Exception {
        long at = job.getLong("at");
        // The same exception covers a time that is not in the future as well as a missing
        // exact-alarm permission; in both cases nothing is scheduled or saved.
        if (at <= System.currentTimeMillis() || !exact(c)) throw new SecurityException(
                "exact-alarm-permission-required");
        PendingIntent show = PendingIntent.getActivity(c, 0,
                c.getPackageManager().getLaunchIntentForPackage(c.getPackageName()),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        am(c).setAlarmClock(new AlarmManager.AlarmClockInfo(at, show), pending(
                c, id, job.getString("key"), at));
        // The job is saved only after setAlarmClock returns, so a failed schedule leaves the old
        // stored job in place.
        save(c, id, job);
    }

    static void stopRemote(Context c) {
        am(c).cancel(pending(c, 9003, "", 0));
        prefs(c).edit().remove("job9003").commit();
    }

    static void cancel(Context c) {
        for (int id : IDS) {
            am(c).cancel(pending(c, id, "", 0));
            prefs(c).edit().remove("job" + id).commit();
        }
        c.stopService(new Intent(c, WakeService.class));
    }

    static void scheduleRemote(Context c, int id, String command, long expires,
            String text) throws Exception {
        long now = System.currentTimeMillis();
        // The alarm fires 1.5 s from now, and expiry is kept at least 2.5 s from now, so a past or
        // too-early expires still leaves a window after firing.
        schedule(c, id, new JSONObject().put("id", id).put("at", now + 1500)
                .put("expires", Math.max(now + 2500, expires)).put("key", "remote/" + command)
                .put("title", text).put("stopped", false));
    }

    static boolean valid(Context c, Intent in) {
        JSONObject job = job(c, in.getIntExtra("id", 0));
        long now = System.currentTimeMillis();
        // A broadcast is accepted only if its key and time equal the stored job's, the job is not
        // stopped, and now lies in [at − 2 s, expires).
        return job.optString("key").equals(in.getStringExtra("key")) &&
                job.optLong("at") == in.getLongExtra("at", -1) && !job.optBoolean(
                "stopped") && now >= job.optLong("at") - 2000 && now < job.optLong(
                "expires");
    }

    static void future(Context c, int id, JSONObject job) {
        try {
            if (job.optBoolean("repeat")) {
                long base = job.optLong("baseAt", job.optLong("at"));
                // Slots fall every 5 minutes from base, strictly after max(now, at); e.g. base=0,
                // now=420000 gives 420000/300000=1, so next=600000.
                long next = base + ((Math.max(System.currentTimeMillis(), job.optLong(
                        "at")) - base) / 300000 + 1) * 300000;
                // Repeats end 30 minutes after base. Each slot expires 4.5 minutes after it
                // starts, but never later than that end.
                long stop = base + 1800000;
                if (next < stop) {
                    schedule(c, id, job.put("at", next).put("expires",
                            Math.min(next + 270000, stop)).put("stopped", false));
                    return;
                }
                // A finished repeat is saved as stopped, then still falls through to the daily
                // check below.
                job.put("stopped", true);
                save(c, id, job);
            }
            if (job.optBoolean("daily")) {
                // Whole days are added from baseAt in Cairo time, which keeps the same wall-clock
                // hour across DST. baseAt moves to the new day, where the repeat window starts.
                Calendar cal = Calendar.getInstance(TimeZone
                        .getTimeZone("Africa/Cairo"));
                cal.setTimeInMillis(job.optLong("baseAt", job.getLong("at")));
                do {
                    cal.add(Calendar.DAY_OF_YEAR, 1);
                } while (cal.getTimeInMillis() <= System.currentTimeMillis());
                long next = cal.getTimeInMillis();
                // Each daily alarm stays valid for one hour.
                schedule(c, id, job.put("at", next).put("baseAt", next).put("expires", next + 3600000)
                        .put("stopped", false));
                return;
            }
            job.put("stopped", true);
            save(c, id, job);
        } catch (Exception e) {
            // Any failure, including a SecurityException from schedule, leaves the job as it was
            // and only records a fixed error marker.
            prefs(c).edit().putString("lastError", "reschedule-failed").apply();
        }
    }
}
