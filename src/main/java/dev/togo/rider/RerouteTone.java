/*
 * Plays a short tone from an app asset when the active route is replaced by a geometrically
 * different one, if a config flag allows it. mark stores the new route as pending with a
 * timestamp; a later tick plays the tone only if that same route object is still current within 5
 * s and the app is not visible, not muted and not speaking. stop and finish release the player and
 * give back audio focus. All state is static and shared, and every method that changes it is
 * synchronized on the class.
 */
package dev.togo.rider;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.SystemClock;

import org.json.JSONArray;
import org.json.JSONObject;

public final class RerouteTone {
    private static boolean enabled;
    private static long markedAt;
    private static Context ctx;
    private static MediaPlayer player;
    private static JSONObject pending;
    private static JSONObject playingRoute;
    private static AudioManager.OnAudioFocusChangeListener focusListener;
    /**
     * The listener is created once and reused, so the same instance is passed to requestAudioFocus
     * and abandonAudioFocus.
     */
    private static AudioManager.OnAudioFocusChangeListener focusListener() {
        if (focusListener == null) {
            focusListener = change -> {};
        }
        return focusListener;
    }
    public static void focusGain(Context context) {
        if (context == null) return;
        // Transient focus with ducking lets other audio keep playing at lower volume while the
        // tone sounds; failures are ignored.
        try { ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).requestAudioFocus(focusListener(), AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK); } catch (Exception ignored) {}
    }
    public static void focusLoss(Context context) {
        if (context == null) return;
        try {
            ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).abandonAudioFocus(focusListener());
        } catch (Exception ignored) {}
    }
    /**
     * Turning the feature off also drops any pending tone and stops a playing one.
     */
    public static synchronized void configure(JSONObject config) { enabled = config != null && config.optBoolean("rerouteToneEnabled", false); if (!enabled) { pending = null; stop(); } }
    // True when two routes of at least two points differ in length or in a coordinate at ~1 m precision.
    static boolean changed(JSONArray a, JSONArray b) {
        // Coordinates are compared after scaling by 1e5; for example 12.345671 and 12.345674 both
        // round to 1234567 and count as equal; a non-finite value or a parse error counts as
        // unchanged.
        try { if (a == null || b == null || a.length() < 2 || b.length() < 2) return false; if (a.length() != b.length()) return true; for (int i=0;i<a.length();i++) for (int k=0;k<2;k++) { double x=a.getJSONArray(i).getDouble(k), y=b.getJSONArray(i).getDouble(k); if (Double.isNaN(x)||Double.isInfinite(x)||Double.isNaN(y)||Double.isInfinite(y)) return false; if (Math.round(x*1e5)!=Math.round(y*1e5)) return true; } } catch(Exception ignored) { return false; } return false;
    }
    /**
     * pending is cleared first, so any rejected call also cancels an earlier mark; an old route
     * without "fb" defaults to true and never triggers a tone.
     */
    public static synchronized void mark(JSONObject old, JSONObject route) { pending=null; if(!enabled||old==null||route==null||old.optBoolean("fb",true)||old.optBoolean("arrived",false)||!changed(old.optJSONArray("C"),route.optJSONArray("C")))return; pending=route; markedAt=SystemClock.elapsedRealtime(); }
    /**
     * Routes are compared by reference, so tick must receive the same JSONObject that was passed
     * to mark; a pending mark older than 5000 ms, or one that meets a non-silent state, is dropped
     * without playing.
     */
    public static synchronized void tick(Context context, JSONObject route, boolean visible, boolean muted, boolean speaking) { ctx=context; boolean silent=enabled&&route!=null&&!visible&&!muted&&!speaking&&!route.optBoolean("fb",true)&&!route.optBoolean("arrived",false); if(player!=null&&(!silent||route!=playingRoute))stop(); if(pending==null)return; if(!silent||route!=pending||SystemClock.elapsedRealtime()-markedAt>5000){pending=null;return;} pending=null; try{ stop(); try(AssetFileDescriptor f=context.getAssets().openFd("v/reroute_kalimba.mp3")){ focusGain(ctx); player=new MediaPlayer(); playingRoute=route; player.setAudioStreamType(AudioManager.STREAM_MUSIC); player.setDataSource(f.getFileDescriptor(),f.getStartOffset(),f.getLength()); player.setOnCompletionListener(RerouteTone::finish); player.setOnErrorListener((p,w,x)->{finish(p);return true;}); player.prepare(); player.start(); } }catch(Exception lost){stop();} }
    /**
     * Fields are cleared only when target is still the current player, so a late callback from a
     * replaced player leaves the newer one in place.
     */
    private static synchronized void finish(MediaPlayer target) { focusLoss(ctx); if(player==target){player=null;playingRoute=null;} try{target.release();}catch(Exception ignored){} }
    /**
     * Unlike configure, this leaves the enabled flag unchanged.
     */
    public static synchronized void cancel() { pending=null; stop(); }
    /**
     * Fields are cleared before release so a failing release leaves no stale player. A stopped
     * player gives its audio focus back.
     */
    public static synchronized void stop() { MediaPlayer target=player; player=null; playingRoute=null; if(target!=null){focusLoss(ctx);try{target.release();}catch(Exception ignored){}} }
}
