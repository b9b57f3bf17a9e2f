/*
 * Plays one alarm at a time as a foreground service: a looping sound, a repeating vibration and an
 * ongoing notification whose stop and snooze buttons come back to this same service. The fields
 * describe the current ring, and currentId with currentKey decide whether a later stop, snooze or
 * replacement applies to it. Replacement calls cleanup directly, while button presses, the
 * auto-stop timer and failures call stopSelf and reach cleanup through onDestroy.
 */
package dev.togo.rider.alarm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.VibrationEffect;
import android.os.Vibrator;

import androidx.core.app.NotificationCompat;

import dev.togo.rider.R;

import java.util.Objects;

import org.json.JSONObject;

public class WakeService extends Service {

    static final String CHANNEL = "togo_wake_alarm_v1";
    static final int NOTIFY = 9300;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private PowerManager.WakeLock lock;
    private MediaPlayer player;
    private Vibrator vibrator;
    private AudioManager audio;
    private AudioFocusRequest focus;
    private int currentId;
    private String currentKey;
    private boolean ringing;

    @Override public IBinder onBind(Intent intent) { return null; }

    PendingIntent action(String type) {
        // Stop and snooze use distinct request codes so their PendingIntents do not overwrite each
        // other; FLAG_UPDATE_CURRENT refreshes the extras with the ring now playing.
        int code = type.equals("stop") ? 1 : 2;
        Intent intent = new Intent(this, WakeService.class).setAction(type).putExtra("id", currentId).putExtra("key", currentKey);
        return PendingIntent.getService(this, code, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    Notification notification(JSONObject job) {
        NotificationManager manager = getSystemService(NotificationManager.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL, "منبّه الشيفت", NotificationManager.IMPORTANCE_HIGH);
            channel.setDescription("رنين منبّه مستمر مع إيقاف وغفوة");
            // Sound and vibration are played by the service itself, not by the channel.
            channel.setSound(null, null);
            channel.enableVibration(false);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            manager.createNotificationChannel(channel);
        }
        // Tapping the notification opens the app's launch activity without stopping the ring.
        PendingIntent open = PendingIntent.getActivity(this, 3, getPackageManager().getLaunchIntentForPackage(getPackageName()), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        return new NotificationCompat.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_stat_notify)
            .setContentTitle(job.optString("title", "منبّه الشيفت"))
            .setContentText("افتح التطبيق لبدء الشغل. الإيقاف والغفوة لا يغيران حالة الشيفت.")
            .setCategory(NotificationCompat.CATEGORY_ALARM).setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setOngoing(true).setAutoCancel(false).setContentIntent(open)
            .addAction(0, "إيقاف", action("stop"))
            .addAction(0, "غفوة ٥ دقائق", action("snooze"))
            .build();
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null) { stopSelf(); return START_NOT_STICKY; }
        String type = intent.getAction();
        if ("stop".equals(type) || "snooze".equals(type)) {
            // A button from an older notification, whose id or key no longer matches the current
            // ring, is ignored.
            if (intent.getIntExtra("id", 0) != currentId || !Objects.equals(intent.getStringExtra("key"), currentKey)) return START_NOT_STICKY;
            JSONObject job = WakeStore.job(this, currentId);
            if ("snooze".equals(type)) {
                long snoozeAt = System.currentTimeMillis() + 300_000L;
                try {
                    // E.g. snooze at 08:00 with expires 08:30 moves at to 08:05; at 08:27 the
                    // snooze would pass 08:30, so the job goes to WakeStore.future instead.
                    if (snoozeAt < job.optLong("expires")) {
                        // Snooze moves the same occurrence later while it is still within its window.
                        job.put("at", snoozeAt);
                        WakeStore.schedule(this, currentId, job);
                    } else WakeStore.future(this, currentId, job);
                } catch (Exception error) {
                    WakeStore.prefs(this).edit().putString("lastError", "snooze-failed").apply();
                    // Even when rescheduling the snooze fails, the job is still moved on.
                    WakeStore.future(this, currentId, job);
                }
            } else {
                WakeStore.future(this, currentId, job);
            }
            stopSelf();
            return START_NOT_STICKY;
        }
        if (!WakeStore.valid(this, intent)) {
            // An invalid ring intent leaves a ring already playing alone; the service stops only
            // if idle.
            if (!ringing) stopSelf();
            return START_NOT_STICKY;
        }
        // A new ring replaces any current one: player, vibration, focus, lock and the pending
        // auto-stop timer. A ring of another id moves its job on, as that timer would have.
        if (ringing && intent.getIntExtra("id", 0) != currentId) {
            JSONObject replaced = WakeStore.job(this, currentId);
            // The replaced job is moved on only if it has fired and still carries the key that was
            // ringing, so a job resynced meanwhile is kept.
            if (replaced.optLong("at") <= System.currentTimeMillis() && Objects.equals(replaced.optString("key"), currentKey)) WakeStore.future(this, currentId, replaced);
        }
        cleanup();
        currentId = intent.getIntExtra("id", 0);
        currentKey = intent.getStringExtra("key");
        JSONObject job = WakeStore.job(this, currentId);
        try {
            // startForeground must follow startForegroundService promptly; API 29 and later also
            // take the media playback service type.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) startForeground(NOTIFY, notification(job), ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
            else startForeground(NOTIFY, notification(job));
            ringing = true;
            PowerManager power = (PowerManager) getSystemService(POWER_SERVICE);
            lock = power.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ToGo:WakeRing");
            // The 310-second lock outlasts the 300-second auto-stop cap below, so the CPU stays up
            // for the whole ring.
            lock.acquire(310_000L);
            AudioAttributes attributes = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build();
            audio = (AudioManager) getSystemService(AUDIO_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                focus = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                    .setAudioAttributes(attributes)
                    .setOnAudioFocusChangeListener(change -> {})
                    .build();
                audio.requestAudioFocus(focus);
            }
            player = new MediaPlayer();
            player.setAudioAttributes(attributes);
            player.setDataSource(this, Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.togo_alarm));
            player.setWakeMode(this, PowerManager.PARTIAL_WAKE_LOCK);
            // prepare blocks until the bundled raw resource is ready; a failure lands in the
            // catch, records lastError and stops the service.
            player.prepare();
            player.setLooping(true);
            player.start();
            vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
            if (vibrator != null && vibrator.hasVibrator()) {
                // Timings in ms: wait 0, buzz 700, pause 400, buzz 700, pause 1200; repeat index 0
                // loops the whole pattern.
                long[] pattern = new long[] { 0, 700, 400, 700, 1200 };
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) vibrator.vibrate(VibrationEffect.createWaveform(pattern, 0), attributes);
                else vibrator.vibrate(pattern, 0);
            }
            // The auto-stop delay is the time left until expires, clamped to 1-300 s: 120 s left
            // gives 120 s, a passed expiry gives 1 s, 20 min left gives 300 s. currentId is read
            // when the timer fires.
            handler.postDelayed(() -> { WakeStore.future(this, currentId, WakeStore.job(this, currentId)); stopSelf(); },
                Math.max(1_000L, Math.min(300_000L, job.optLong("expires") - System.currentTimeMillis())));
        }
        catch (Exception error) {
            WakeStore.prefs(this).edit().putString("lastError", "ring-playback-failed:" + error.getClass().getSimpleName()).apply();
            stopSelf();
        }
        return START_NOT_STICKY;
    }

    void cleanup() {
        // Removing every pending callback cancels the auto-stop timer of the ring being replaced
        // or ended.
        handler.removeCallbacksAndMessages(null);
        if (player != null) {
            try { player.stop(); } catch (Exception ignored) {}
            player.release(); player = null;
        }
        if (vibrator != null) { vibrator.cancel(); vibrator = null; }
        if (audio != null && focus != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { audio.abandonAudioFocusRequest(focus); focus = null; }
        // The lock may already have timed out, hence the isHeld check.
        if (lock != null && lock.isHeld()) lock.release();
        lock = null;
        ringing = false;
    }

    @Override public void onDestroy() {
        // ringing is read before cleanup resets it; only a daily job that has fired and still
        // carries the ringing key is moved on here.
        if (ringing) {
            JSONObject job = WakeStore.job(this, currentId);
            if (job.optBoolean("daily") && job.optLong("at") <= System.currentTimeMillis() && Objects.equals(job.optString("key"), currentKey)) WakeStore.future(this, currentId, job);
        }
        cleanup();
        // Passing true also removes the ongoing notification.
        stopForeground(true);
        super.onDestroy();
    }
}
