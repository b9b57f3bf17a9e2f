/*
 * Drives the WakeAlarm and WakePush plugin methods through App and uses Robolectric's shadow
 * AlarmManager, MediaPlayer and service controllers to check that synced jobs become exact
 * alarm-clock alarms that ring, stop, snooze, re-arm after system broadcasts and follow remote
 * wake pushes. Tests build payloads with job and sync, then look up alarms by PendingIntent
 * request code with alarm. fire and ring carry a due alarm through WakeReceiver into a started
 * WakeService. assertRinging and press read that service's last foreground notification, so press
 * must follow a ring of the same controller. setUp resets the static shadow settings and the
 * captured player before each test.
 */
package dev.togo.rider.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.provider.Settings;

import dev.togo.rider.App;

import java.util.Calendar;
import java.util.TimeZone;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Jobs 15-22: wake alarms, the ring with stop and snooze, re-arming, remote wake pushes. */
@RunWith(RobolectricTestRunner.class)
public class WakeAlarmTest {
    /**
     * Harness for the plugins: ok returns a method's resolved JSON, and rejected returns its
     * rejection text for comparison with the expected reason.
     */
    private App app;
    private Context context;
    private AlarmManager alarms;
    /**
     * Wall-clock time read once in setUp; every job time in the tests is an offset from it.
     */
    private long now;
    /**
     * Last MediaPlayer that Robolectric created, captured by the create listener in setUp so
     * assertRinging can inspect the ring's player.
     */
    private MediaPlayer player;

    @Before public void setUp() {
        // These shadow settings are static and carry across tests, so each test starts with exact
        // alarms allowed even after a test turned them off.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        // Every media source reports a 60 000 ms duration with no preparation delay, so the ring's
        // player can reach STARTED at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60_000, 0));
        ShadowMediaPlayer.setCreateListener((created, shadow) -> player = created);
        app = new App();
        context = app.activity.getApplication();
        alarms = context.getSystemService(AlarmManager.class);
        now = System.currentTimeMillis();
    }

    /**
     * One job's JSON: at and expires are epoch milliseconds, and daily marks a job that stop moves
     * on by a day, as the ring test expects.
     */
    private static String job(int id, long at, long expires, boolean daily) {
        return "{\"id\":" + id + ",\"at\":" + at + ",\"expires\":" + expires + ",\"daily\":" + daily + ",\"title\":\"shift\"}";
    }

    /**
     * Wraps jobs in the sync payload for account a1; an empty jobs list is still a valid sync,
     * which the b2 sync uses to clear everything.
     */
    private String sync(String binding, String... jobs) { return "{\"account\":\"a1\",\"binding\":\"" + binding + "\",\"jobs\":[" + String.join(",", jobs) + "]}"; }

    /**
     * The job id doubles as the PendingIntent request code, so this returns the alarm for a job or
     * null when none is scheduled.
     */
    private ShadowAlarmManager.ScheduledAlarm alarm(int id) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms())
            if (shadowOf(alarm.operation).getRequestCode() == id) return alarm;
        return null;
    }

    /** Fires the alarm as Android does; returns the ring service start that WakeReceiver asks for. */
    private Intent fire(int id) throws Exception {
        // The saved intent is taken while the alarm is still scheduled, and app.broadcast then
        // hands it to WakeReceiver as the fired alarm would.
        Intent fired = shadowOf(alarm(id).operation).getSavedIntent();
        shadowOf(alarms).fireAlarm(alarm(id));
        app.broadcast(fired);
        // getNextStartedService consumes the start it returns, so a later call sees only newer
        // starts; the null check in the snooze test relies on this.
        Intent started = shadowOf(app.activity.getApplication()).getNextStartedService();
        assertEquals(WakeService.class.getName(), started.getComponent().getClassName());
        return started;
    }

    private ServiceController<WakeService> ring(int id) throws Exception {
        // Builds the service from the started intent and runs onCreate, then onStartCommand with
        // start id 1; press sends its action as start id 2.
        return Robolectric.buildService(WakeService.class, fire(id)).create().startCommand(0, 1);
    }

    /** Rings in the foreground with stop and snooze, playing togo_alarm as an alarm. */
    private void assertRinging(ServiceController<WakeService> service) {
        Notification shown = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals(WakeService.NOTIFY, shadowOf(service.get()).getLastForegroundNotificationId());
        // Action 0 is stop and action 1 is snooze, the indexes press is given in the ring test.
        assertEquals(2, shown.actions.length);
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).getState());
        assertEquals(AudioAttributes.USAGE_ALARM, shadowOf(player).getAudioAttributes().getUsage());
        assertEquals("android.resource://dev.togo.rider/" + dev.togo.rider.R.raw.togo_alarm, shadowOf(player).getSourceUri().toString());
    }

    private void press(ServiceController<WakeService> service, int action) {
        Notification shown = shadowOf(service.get()).getLastForegroundNotification();
        // The action's saved intent goes back to the same service as a second start; it must then
        // stop itself, and destroy ends its lifecycle before the next ring.
        service.withIntent(shadowOf(shown.actions[action].actionIntent).getSavedIntent()).startCommand(0, 2);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
    }

    @Test public void syncSchedulesBothExactAlarmsByTheRules() throws Exception {
        String first = job(9001, now + 3_600_000, now + 3_900_000, true), second = job(9002, now + 7_200_000, now + 7_500_000, false);
        // A payload missing account, jobs or binding is each refused with its own reason.
        assertEquals("account-required", app.rejected("WakeAlarm", "sync", "{\"binding\":\"b1\",\"jobs\":[]}"));
        assertEquals("jobs-required", app.rejected("WakeAlarm", "sync", "{\"account\":\"a1\",\"binding\":\"b1\"}"));
        assertEquals("binding-required", app.rejected("WakeAlarm", "sync", "{\"account\":\"a1\",\"jobs\":[]}"));
        // A job only 60 000 ms ahead and one whose at is already past both fail the whole sync.
        assertEquals("alarm-sync-failed", app.rejected("WakeAlarm", "sync", sync("b1", job(9003, now + 60_000, now + 120_000, false))));
        assertEquals("alarm-sync-failed", app.rejected("WakeAlarm", "sync", sync("b1", job(9001, now - 1, now + 120_000, false))));
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        assertEquals("exact-alarm-permission-required", app.rejected("WakeAlarm", "sync", sync("b1", first)));
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        // Both jobs of a valid sync are scheduled, and the alarm-clock trigger equals the job's
        // at.
        assertTrue(app.ok("WakeAlarm", "sync", sync("b1", first, second)).getBoolean("scheduled"));
        assertEquals(now + 3_600_000, alarm(9001).getAlarmClockInfo().getTriggerTime());
        assertNotNull(alarm(9002));
        // Re-syncing 9001 with at 60 000 ms later is expected to leave the stored at at now + 3
        // 600 000.
        app.ok("WakeAlarm", "sync", sync("b1", job(9001, now + 3_660_000, now + 3_900_000, true), second));
        assertEquals(now + 3_600_000, WakeStore.job(context, 9001).getLong("at"));
        // A sync under another binding with no jobs leaves no alarm scheduled.
        app.ok("WakeAlarm", "sync", sync("b2"));
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
    }

    @Test public void theAlarmRingsAndStopOrSnoozeMovesItsJobOn() throws Exception {
        // The ring is driven straight away with fire, so the one-second lead needs no wait.
        long at = now + 1_000;
        app.ok("WakeAlarm", "sync", sync("b1", job(9001, at, at + 600_000, true), job(9002, at, at + 1_800_000, false)));
        ServiceController<WakeService> service = ring(9001);
        assertRinging(service);
        press(service, 0);
        // Stop on daily job 9001 re-arms it one day on: at + 86 400 000.
        assertEquals(at + 86_400_000, alarm(9001).getAlarmClockInfo().getTriggerTime());
        service = ring(9002);
        assertRinging(service);
        press(service, 1);
        // Snooze on one-off job 9002 moves it to about 300 000 ms from now, within a 5 000 ms
        // tolerance.
        assertEquals(System.currentTimeMillis() + 300_000, WakeStore.job(context, 9002).getLong("at"), 5_000);
        // A fire broadcast with key b0/9002, from a binding other than b1, is expected to start no
        // service even with the job's current id and at.
        app.broadcast(new Intent(context, WakeReceiver.class).putExtra("id", 9002).putExtra("key", "b0/9002").putExtra("at", WakeStore.job(context, 9002).getLong("at")));
        assertNull(shadowOf(app.activity.getApplication()).getNextStartedService());
    }

    @Test public void aDailyRepeatingJobRepeatsOnItsNextDayThoughARemoteRingReplacesIt() throws Exception {
        // A day is subtracted on a Cairo calendar, so yesterday is the same wall-clock time one
        // calendar day before today = now + 1 500.
        Calendar day = Calendar.getInstance(TimeZone.getTimeZone("Africa/Cairo"));
        day.setTimeInMillis(now + 1_500);
        long today = day.getTimeInMillis();
        day.add(Calendar.DAY_OF_YEAR, -1);
        long yesterday = day.getTimeInMillis();
        // A past daily job saved straight into the store, which boot must carry forward to today's
        // time.
        WakeStore.save(context, 9001, new JSONObject(job(9001, yesterday, yesterday + 600_000, true)).put("repeat", true).put("baseAt", yesterday).put("key", "b1/9001"));
        app.broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(today, alarm(9001).getAlarmClockInfo().getTriggerTime());
        while (System.currentTimeMillis() <= today) Thread.sleep(10);
        ServiceController<WakeService> service = ring(9001);
        app.ok("WakePush", "bindRemote", "{\"account\":\"a1\",\"backend\":\"https://backend.test\",\"installationId\":\"i1\",\"riderId\":\"r1\"}");
        app.push(remote("00000000-0000-0000-0000-000000000006", now + 60_000, "r1"));
        // The remote push for rider r1 arms job 9003, and its fired start reaches the service that
        // is already ringing 9001.
        service.withIntent(fire(9003)).startCommand(0, 2);
        // Expected result: 9001 moves to today + 300 000, five minutes after the time it was
        // ringing for.
        assertEquals(today + 300_000, alarm(9001).getAlarmClockInfo().getTriggerTime());
    }

    @Test public void aTestAlarmIsSetAMinuteAheadUnlessARealOneIsNear() throws Exception {
        // The test alarm is set about 60 000 ms ahead under id 9099.
        assertEquals(now + 60_000, app.ok("WakeAlarm", "test", "{}").getLong("at"), 5_000);
        assertNotNull(alarm(9099));
        app.ok("WakeAlarm", "sync", sync("b1", job(9001, now + 300_000, now + 600_000, false)));
        // A real job 300 000 ms ahead counts as near, so the test alarm is refused.
        assertEquals("real-alarm-in-window", app.rejected("WakeAlarm", "test", "{}"));
    }

    @Test public void bootReArmsAFutureJobAndMovesAPastDailyOneOn() throws Exception {
        app.ok("WakeAlarm", "sync", sync("b1", job(9001, now + 3_600_000, now + 3_900_000, false)));
        // Cancelling only the AlarmManager entry leaves the job in the store, as after a reboot.
        alarms.cancel(alarm(9001).operation);
        WakeStore.save(context, 9002, new JSONObject(job(9002, now - 3_600_000, now - 3_000_000, true)).put("key", "b1/9002"));
        app.broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(now + 3_600_000, alarm(9001).getAlarmClockInfo().getTriggerTime());
        // The past daily job is moved by exactly one day: now − 3 600 000 + 86 400 000.
        assertEquals(now - 3_600_000 + 86_400_000, alarm(9002).getAlarmClockInfo().getTriggerTime());
        // Each of these system broadcasts must also re-arm a job whose alarm was cancelled.
        for (String action : new String[] {Intent.ACTION_MY_PACKAGE_REPLACED, Intent.ACTION_TIME_CHANGED, Intent.ACTION_TIMEZONE_CHANGED, AlarmManager.ACTION_SCHEDULE_EXACT_ALARM_PERMISSION_STATE_CHANGED}) {
            alarms.cancel(alarm(9001).operation);
            app.broadcast(new Intent(action));
            assertNotNull(action, alarm(9001));
        }
    }

    @Test public void accountStatusCancelAndSilence() throws Exception {
        app.ok("WakeAlarm", "bindAccount", "{\"account\":\"a1\"}");
        app.ok("WakeAlarm", "sync", sync("b1", job(9001, now + 3_600_000, now + 3_900_000, false)));
        // Binding a different account removes the alarm synced under a1.
        app.ok("WakeAlarm", "bindAccount", "{\"account\":\"a2\"}");
        assertNull(alarm(9001));
        app.ok("WakeAlarm", "sync", sync("b1", job(9001, now + 3_600_000, now + 3_900_000, false)));
        app.ok("WakeAlarm", "cancel", "{}");
        assertNull(alarm(9001));
        // After cancel, 9001 still has a stored record, but it holds no at.
        assertFalse(WakeStore.job(context, 9001).has("at"));
        JSONObject status = app.ok("WakeAlarm", "status", "{}");
        assertTrue(status.getBoolean("exact"));
        assertEquals("", status.getString("lastError"));
        assertTrue(status.has("notifications"));
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        app.ok("WakeAlarm", "settings", "{}");
        // With exact alarms denied, settings opens the system screen that asks for that
        // permission.
        assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, shadowOf(app.activity).getNextStartedActivity().getAction());
        app.ok("WakeAlarm", "silence", "{}");
        // silence is expected to stop WakeService.
        assertEquals(WakeService.class.getName(), shadowOf(app.activity.getApplication()).getNextStoppedService().getComponent().getClassName());
    }

    /**
     * Data of a remote_wake_v1 push as alternating key and value strings; issuedAt is now, while
     * the request id, expiry and rider vary.
     */
    private String[] remote(String requestId, long expiresAt, String rider) {
        return new String[] {"kind", "remote_wake_v1", "account", "a1", "backend", "https://backend.test", "installationId", "i1", "riderId", rider,
            "requestId", requestId, "issuedAt", String.valueOf(now), "expiresAt", String.valueOf(expiresAt)};
    }

    @Test public void theBoundRidersRemotePushRingsAndNothingElseDoes() throws Exception {
        String token = app.ok("WakePush", "getToken", "{}").getString("token");
        assertEquals(token, WakePushService.prefs(context).getString("token", ""));
        assertTrue(app.ok("WakePush", "remoteStatus", "{}").getBoolean("tokenSaved"));
        // A NEW_TOKEN start carrying t2 replaces the saved token.
        Robolectric.buildService(WakePushService.class, new Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", "t2")).create().startCommand(0, 1);
        assertEquals("t2", WakePushService.prefs(context).getString("token", ""));
        // A remote binding with no riderId is refused.
        assertEquals("binding-required", app.rejected("WakePush", "bindRemote", "{\"account\":\"a1\",\"backend\":\"https://backend.test\",\"installationId\":\"i1\"}"));
        app.ok("WakePush", "bindRemote", "{\"account\":\"a1\",\"backend\":\"https://backend.test\",\"installationId\":\"i1\",\"riderId\":\"r1\"}");
        assertTrue(app.ok("WakePush", "remoteStatus", "{}").getBoolean("bound"));
        String id = "00000000-0000-0000-0000-000000000001";
        app.push(remote(id, now + 60_000, "r1"));
        // The push is stored as job 9003 with the key remote/ followed by the request id.
        assertEquals("remote/" + id, WakeStore.job(context, 9003).getString("key"));
        assertRinging(ring(9003));
        // After stopRemote, a repeated request id, an expired push and a push for rider r2 must
        // all leave 9003 unscheduled.
        WakeStore.stopRemote(context);
        app.push(remote(id, now + 60_000, "r1"));
        app.push(remote("00000000-0000-0000-0000-000000000002", now - 1, "r1"));
        app.push(remote("00000000-0000-0000-0000-000000000003", now + 60_000, "r2"));
        assertNull(alarm(9003));
        // A fresh request id for the bound rider arms 9003 again.
        app.push(remote("00000000-0000-0000-0000-000000000004", now + 60_000, "r1"));
        assertNotNull(alarm(9003));
        // Unbinding clears the remote alarm, and later pushes arm nothing.
        app.ok("WakePush", "unbindRemote", "{}");
        assertNull(alarm(9003));
        app.push(remote("00000000-0000-0000-0000-000000000005", now + 60_000, "r1"));
        assertNull(alarm(9003));
    }
}
