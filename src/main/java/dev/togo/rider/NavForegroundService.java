/*
 * Provides spoken turn-by-turn guidance from a foreground service while the app is not visible.
 * The route JSON and its revision, generation and approach state are static and shared under LOCK
 * between outside callers of update, clearRoute and snapshot, the main thread and the reroute
 * thread. GPS fixes arrive on the main looper and are projected onto the route line. The result
 * drives step prompts, distance-remaining phrases, the arrival call and, after repeated off-route
 * fixes, a background reroute. Audio clips from assets play one at a time, and every state change
 * ends playback through hush.
 */
package dev.togo.rider;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NavForegroundService extends Service implements LocationListener {
    /**
     * Set in onCreate and cleared in onDestroy. Static methods use it to post hush to the main
     * thread and to clear spoken ids, and do nothing to the service while it is null.
     */
    private static NavForegroundService instance;
    private static JSONObject route;
    /**
     * Rises with each accepted update or reroute. For the same destination key, update refuses a
     * lower revision, and a repeat of the current one only refreshes the mute, arrival and
     * approach state.
     */
    private static long revision;
    /**
     * Bumped whenever the route is replaced or cleared. A reroute compares it with the value it
     * started from so that a result computed for an older route is dropped.
     */
    private static long generation;
    private static long lastCalc;
    /**
     * Fingerprint of the last update that had no revision. An identical repeat keeps the current
     * revision instead of adding one.
     */
    private static String legacyFingerprint = "";
    /**
     * visible starts true, so nothing is spoken until setVisible(false). calculating blocks both
     * new reroutes and fix handling while a reroute is in flight.
     */
    private static volatile boolean visible = true, calculating, muted;
    private static ApproachPolicy approach = new ApproachPolicy();
    private static final Object LOCK = new Object();
    /**
     * Base address of the routing server that reroute asks; a setting that can be changed at
     * runtime.
     */
    public static volatile String routingServer = "https://router.project-osrm.org";
    private LocationManager locations; private PowerManager.WakeLock wake; private MediaPlayer audio;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Asset keys still to play, in order, for the current prompt.
     */
    private final ArrayDeque<String> clips = new ArrayDeque<>();
    /**
     * Ids of prompts already started, such as route:step:level, so each one plays at most once.
     * Cleared when the destination key changes or the route is cleared, also from the plugin's
     * thread, so the set is synchronized.
     */
    private final Set<String> spoken = Collections.synchronizedSet(new HashSet<>());
    /**
     * Id of the prompt being loaded. It moves into spoken only once its first clip actually
     * starts.
     */
    private String pendingInstruction, nextStep = "";
    private PromptPolicy.Prompt activePrompt;
    private ApproachPolicy.Offer activeQuarter;
    private boolean quarterCommitted;
    /**
     * Context captured when a progress phrase begins; promptValid later checks the live fix
     * against it.
     */
    private String quarterLeg = "", quarterRoute = "";
    private double quarterRemaining;
    private long quarterStarted;
    /**
     * fixAt is the fix's own elapsed-realtime time in ms and fixReceived is when the callback ran,
     * so their difference is the fix age. fixRoute is destinationKey:revision.
     */
    private double fixAccuracy; private long fixAt; private String fixRoute = ""; private double progress; private long fixReceived;
    private boolean onRoute;
    /**
     * Consecutive fixes judged off the route; three of them can trigger a reroute.
     */
    private int offCount;
    // Every 250 ms: drive the reroute tone and drop a prompt that is no longer valid.
    private final Runnable expireAudio = new Runnable() { @Override public void run() { checkRerouteTone(); if ((activePrompt != null || activeQuarter != null) && !promptValid()) hush(); main.postDelayed(this, 250L); } };
    /**
     * Cancels the tone at once, then stops speech on the main thread, where the audio fields are
     * owned.
     */
    public static void setVisible(boolean v) { RerouteTone.cancel(); synchronized (LOCK) { visible = v; } if (instance != null) instance.main.post(instance::hush); }
    /**
     * Resets every shared field to its starting state. The generation bump makes any reroute still
     * running discard its result.
     */
    public static void clearRoute() { RerouteTone.cancel(); synchronized (LOCK) { route = null; revision = 0; generation++; lastCalc = 0; legacyFingerprint = ""; visible = true; muted = false; calculating = false; approach = new ApproachPolicy(); if (instance != null) { instance.spoken.clear(); instance.main.post(instance::hush); } } }
    // Updates without a revision get one from a fingerprint of their content.
    public static boolean update(JSONObject received) { synchronized (LOCK) { try { RerouteTone.configure(received); String dest = destination(received); JSONObject incoming = received; if (!received.has("revision")) { incoming = new JSONObject(received.toString()); String fp = dest + ":" + incoming.optJSONArray("C") + ":" + incoming.optJSONArray("CD") + ":" + incoming.optJSONArray("steps") + ":" + incoming.optDouble("tot") + ":" + incoming.optBoolean("fb", false); boolean repeat = route != null && fp.equals(legacyFingerprint); legacyFingerprint = fp; incoming.put("revision", repeat ? revision : revision + 1); } else { legacyFingerprint = ""; } long newRevision = incoming.optLong("revision", -1); if (route != null && destination(route).equals(dest) && newRevision >= 0 && newRevision < revision) return false; if (route != null && destination(route).equals(dest) && newRevision == revision) { approach.restore(dest, incoming.optDouble("legInitialMeters", route.optDouble("tot")), incoming.optInt("quarterSpoken", 0)); muted = incoming.optBoolean("muted", false); route.put("muted", muted); if (incoming.has("arrived")) route.put("arrived", incoming.optBoolean("arrived")); if (instance != null && muted) instance.main.post(instance::hush); return true; } if (route != null && destination(route).equals(dest) && newRevision < 0) return false; if (route == null || !destination(route).equals(dest)) { if (instance != null) instance.spoken.clear(); } route = new JSONObject(incoming.toString()); revision = Math.max(revision + 1, newRevision); route.put("revision", revision); approach.restore(dest, route.optDouble("legInitialMeters", route.optDouble("tot")), route.optInt("quarterSpoken", 0)); generation++; calculating = false; muted = route.optBoolean("muted", false); if (instance != null) { instance.main.post(instance::hush); } return true; } catch (Exception ignored) { return false; } } }
    /**
     * Leg key, for example "L1:24.7,46.6". It throws when dest or its coordinates are missing,
     * which update catches and turns into false.
     */
    private static String destination(JSONObject r) throws JSONException { JSONObject d = r.getJSONObject("dest"); return r.optString("legID","") + ":" + d.getDouble("lat") + "," + d.getDouble("lng"); }
    /**
     * Returns a deep copy made through a string round trip, so callers read it outside LOCK. It
     * adds the revision, the approach state that update reads back, and the spoken ids. Returns
     * null when there is no route.
     */
    public static JSONObject snapshot() { synchronized (LOCK) { try { if (route == null) return null; JSONObject copy = new JSONObject(route.toString()); copy.put("revision", revision); copy.put("quarterSpoken", approach.spokenQuarter()); copy.put("legInitialMeters", approach.initialMeters()); try { JSONArray ids = new JSONArray(); NavForegroundService current = instance; if (current != null) { for (Object id : current.spoken.toArray()) ids.put(id); } copy.put("spoken", ids); } catch (Exception ignored) {} return copy; } catch (Exception ignored) { return null; } } }
    @Override public IBinder onBind(Intent i) { return null; }
    /**
     * Not restarted by the system if it is killed; a caller has to start it again.
     */
    @Override public int onStartCommand(Intent i, int f, int s) { return START_NOT_STICKY; }
    /**
     * Starts the 250 ms loop before anything else. The channel is created only on API 26 and
     * above, where the builder needs a channel id.
     */
    @Override public void onCreate() { super.onCreate(); instance=this; main.post(expireAudio); NotificationManager nm=(NotificationManager)getSystemService(NOTIFICATION_SERVICE); if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) nm.createNotificationChannel(new NotificationChannel("rider_guidance_validation","الملاحة",NotificationManager.IMPORTANCE_LOW));
        // An ongoing low-importance notification, passed to startForeground so the service can
        // keep running in the foreground.
        Notification n=(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O?new Notification.Builder(this,"rider_guidance_validation"):new Notification.Builder(this)).setSmallIcon(android.R.drawable.ic_menu_mylocation).setContentTitle("الملاحة تعمل").setContentText("التوجيه مستمر مع إغلاق الشاشة").setOngoing(true).build(); startForeground(4217,n);
        // The partial wake lock keeps the CPU awake with the screen off and lapses by itself after
        // 21,600,000 ms (6 hours). GPS is requested every 1000 ms with no minimum distance.
        // Without permission the SecurityException is swallowed and no fixes ever arrive.
        wake=((PowerManager)getSystemService(POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,"rider:guidance"); wake.acquire(21_600_000L); locations=(LocationManager)getSystemService(LOCATION_SERVICE); try { locations.requestLocationUpdates(LocationManager.GPS_PROVIDER,1000,0,this,Looper.getMainLooper()); } catch(SecurityException ignored){} }
    /**
     * Stops the loop and the location updates before hush, so no callback can start new audio
     * during teardown.
     */
    @Override public void onDestroy() { RerouteTone.cancel(); main.removeCallbacks(expireAudio); if (locations!=null) locations.removeUpdates(this); hush(); if(wake!=null&&wake.isHeld())wake.release(); instance=null; super.onDestroy(); }
    /**
     * Detaches the listeners before release, so a completion callback cannot chain into playNext
     * on a released player.
     */
    public void hush() { RerouteTone.focusLoss(this); RerouteTone.stop(); activeQuarter=null; activePrompt=null; pendingInstruction=null; clips.clear(); if(audio!=null){audio.setOnCompletionListener(null);audio.setOnErrorListener(null);audio.release();audio=null;} }
    /**
     * Skipped when muted, visible or already spoken. A step prompt replaces current audio only if
     * what is playing is no longer valid; otherwise it is dropped, not queued. An arrival call (p
     * null) always interrupts. Clip names are limited to lowercase letters, digits and underscore
     * because they become asset paths.
     */
    private void speak(String id, JSONArray c, PromptPolicy.Prompt p) { if (muted||visible||spoken.contains(id)) return; if (p != null && audio != null) { if (activePrompt == null || !promptValid()) hush(); else return; } else hush(); activePrompt=p; pendingInstruction=id; for (int i=0;i<c.length();i++){ String v=c.optString(i); if (v.matches("[a-z0-9_]+")) clips.add(v); } playNext(); }
    /**
     * Only plays when nothing else is playing or pending. ApproachPolicy decides whether a
     * progress phrase is due. Committing it is deferred until its first clip starts.
     */
    private void speakQuarter(String leg,double remaining){ if(visible||muted||audio!=null||activePrompt!=null) return; ApproachPolicy.Offer offer=approach.offer(leg,remaining,SystemClock.elapsedRealtime(),true,onRoute,false); ProgressVoice.Phrase ph=ProgressVoice.format(remaining); if(offer==null||ph==null) return; hush(); activeQuarter=offer; quarterLeg=leg; quarterRoute=fixRoute; quarterRemaining=remaining; quarterStarted=SystemClock.elapsedRealtime(); quarterCommitted=false; for(String k:ph.keys) clips.add(k); playNext(); }
    /**
     * Checks validity again before every clip, so a stale multi-clip prompt stops partway through.
     * A progress phrase is checked once more after prepare, because prepare takes time. The id is
     * recorded only after start, so a clip that fails to load can be retried. The commit needs a
     * fix no older than 5000 ms, and a refused commit silences the phrase.
     */
    private void playNext(){ RerouteTone.stop(); if(clips.isEmpty()){ activeQuarter=null; RerouteTone.focusLoss(this); return; } if(visible||muted||!promptValid()){hush();return;} String k=clips.removeFirst(); try{ AssetFileDescriptor fd=getAssets().openFd("v/"+k+".ogg"); audio=new MediaPlayer(); audio.setDataSource(fd.getFileDescriptor(),fd.getStartOffset(),fd.getLength()); fd.close(); audio.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ASSISTANCE_NAVIGATION_GUIDANCE).setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build()); audio.setOnCompletionListener(mp->{ mp.release(); audio=null; playNext(); }); audio.setOnErrorListener((mp,what,extra)->{ mp.release(); audio=null; hush(); return true; }); audio.prepare(); if(activeQuarter!=null&&!promptValid()){hush();return;} RerouteTone.focusGain(this); audio.start(); String spokenId=pendingInstruction; pendingInstruction=null; if(spokenId!=null) spoken.add(spokenId); if(activeQuarter!=null&&!quarterCommitted){ quarterCommitted=approach.commit(activeQuarter,quarterLeg,quarterRemaining,SystemClock.elapsedRealtime(),SystemClock.elapsedRealtime()-fixAt<=5000,onRoute,false); if(!quarterCommitted) hush(); } } catch(Exception e){Log.w("RiderAudio","clip playback failed: "+k,e); if(audio!=null){audio.release();audio=null;}hush();} }
    /**
     * Rejects fixes that have no accuracy, are worse than 50 m, are stamped in the future, or are
     * more than 5 s old. Such fixes reset offCount so they never count toward a reroute, and they
     * silence only idle state, leaving a clip already playing alone.
     */
    @Override public void onLocationChanged(Location l) { JSONObject r = snapshot(); if (r==null || visible || muted || calculating || r.optBoolean("fb",false)) { hush(); return; } if (!l.hasAccuracy() || l.getAccuracy()>50 || SystemClock.elapsedRealtimeNanos()-l.getElapsedRealtimeNanos()<0 || SystemClock.elapsedRealtimeNanos()-l.getElapsedRealtimeNanos()>5_000_000_000L) { offCount=0; if(audio==null) hush(); return; } try {
        // C points are [lng, lat] and are swapped to lat,lng; CD holds each point's distance along
        // the route. The off-route limit is 1.5 × accuracy, clamped to 35..80 m: 20 m gives 35 and
        // 40 m gives 60. A fix within 60 m of the end, with no speed, or slower than 1.5 m/s is
        // never counted as off route. A reroute needs three straight off-route fixes and 15 s
        // since the last one.
        JSONArray cs=r.getJSONArray("C"), cd=r.getJSONArray("CD"); double[][] c=new double[cs.length()][2]; double[] d=new double[cd.length()]; for(int i=0;i<cs.length();i++){c[i][0]=cs.getJSONArray(i).getDouble(1);c[i][1]=cs.getJSONArray(i).getDouble(0);d[i]=cd.getDouble(i);} RouteProjection.Fix fix=RouteProjection.project(l.getLatitude(),l.getLongitude(),c,d); if(fix==null) return; String legId=destination(r); double legMeters=r.optDouble("legInitialMeters",r.getDouble("tot")); approach.startLeg(legId,legMeters); double off=Math.max(35,Math.min(l.getAccuracy()*1.5,80)), left=r.getDouble("tot")-fix.routeMeters; quarterRemaining=left; fixRoute=destination(r)+":"+r.optLong("revision"); progress=fix.routeMeters; fixAccuracy=l.getAccuracy(); fixAt=l.getElapsedRealtimeNanos()/1_000_000L; fixReceived=SystemClock.elapsedRealtime(); onRoute=fix.offMeters<=off; boolean onContinuation=fix.offMeters<=off||left<=60||!l.hasSpeed()||l.getSpeed()<1.5; if(!onContinuation){ offCount++; if (offCount>=3 && SystemClock.elapsedRealtime()-lastCalc>15000) { offCount=0; reroute(l,r); return; } } else offCount=0;
        // The next step is the first whose sd is not behind the current progress. lead3 is speed ×
        // (nd + 1), clamped to 45..200 m: 10 m/s with nd 3.5 gives 55 m. A level is spoken only
        // above the step's lvl, using now, w200 or w500 for levels 3, 2 or others. Progress
        // phrases play only with no step within 520 m. Arrival fires at 35 m left while on route,
        // or from 120 m when within 30 m straight-line. It is marked on the live route only if
        // that route's revision still matches the snapshot's.
        JSONArray steps=r.optJSONArray("steps"); if(steps==null) return; JSONObject next=null; for(int i=0;i<steps.length();i++){JSONObject s=steps.getJSONObject(i); if(s.getDouble("sd")-progress>=0){next=s;break;}} nextStep=next==null?"":next.optString("id",String.valueOf(next.getDouble("sd"))); if (!promptValid()) hush(); if(next!=null){ double speed=l.getSpeed(); PromptPolicy.lead3=Math.min(Math.max(speed*(next.optDouble("nd",3.5)+1),45),200); PromptPolicy.Prompt p=PromptPolicy.offer(fixRoute,nextStep,next.getDouble("sd"),progress,fixReceived,fixReceived-fixAt,fixAccuracy,onRoute); if(p!=null&&next.optInt("lvl",0)<p.level){ JSONArray clips=next.optJSONArray(p.level==3?"now":p.level==2?"w200":"w500"); String key=fixRoute+":"+nextStep+":"+p.level; if(clips!=null&&clips.length()!=0) speak(key,clips,p); } } if(next==null||(next.getDouble("sd")-progress)>520) speakQuarter(legId,left); if(r.optBoolean("arrived",false)) return; if(left<=35&&onRoute) { hush(); speak(fixRoute+":arrived",new JSONArray().put("arrived"),null); synchronized(LOCK){ JSONObject live=route; if(live!=null&&live.optLong("revision")==r.optLong("revision")) live.put("arrived",true);} } else if(left<=120) { JSONObject dest=r.optJSONObject("dest"); if(dest!=null){ Location ds=new Location("d"); ds.setLatitude(dest.getDouble("lat")); ds.setLongitude(dest.getDouble("lng")); if(l.distanceTo(ds)<=30){ hush(); speak(fixRoute+":arrived",new JSONArray().put("arrived"),null); synchronized(LOCK){ JSONObject live=route; if(live!=null&&live.optLong("revision")==r.optLong("revision")) live.put("arrived",true);} } } } } catch (Exception ignored) {}
    }
    /**
     * A progress phrase needs the same route and revision, a fix no older than 5 s (12 s once
     * committed), an on-route fix, less than 15 s since it began, and approval from ApproachPolicy
     * until committed. A step prompt is checked with canPlay before its first clip and canContinue
     * after it.
     */
    public boolean promptValid() { if (activeQuarter!=null) { long now=SystemClock.elapsedRealtime(); if (!quarterRoute.equals(fixRoute) || now-fixAt<0 || now-fixAt>(quarterCommitted?12_000:5_000) || !onRoute) return false; if(now-quarterStarted>15_000) return false; if (!quarterCommitted && !approach.canPlay(activeQuarter,quarterLeg,quarterRemaining,now,true,onRoute,false)) return false; } return activePrompt==null?true:pendingInstruction==null?PromptPolicy.canContinue(activePrompt,fixRoute,nextStep,progress,SystemClock.elapsedRealtime(),SystemClock.elapsedRealtime()-fixAt,fixAccuracy,onRoute):PromptPolicy.canPlay(activePrompt,fixRoute,nextStep,progress,SystemClock.elapsedRealtime(),SystemClock.elapsedRealtime()-fixAt,fixAccuracy,onRoute); }
    /**
     * Reads route without LOCK. Audio counts as busy while a clip plays or clips are still queued.
     */
    public void checkRerouteTone() { JSONObject r=route; RerouteTone.tick(this,r,visible,muted,audio!=null||!clips.isEmpty()); }
    /**
     * Queries the routing server off the main thread with 8 s timeouts. Segment lengths are
     * summed and then scaled so the last one matches the reported distance: a 980 m sum against
     * 1000 m scales every entry by about 1.0204. The first and last steps are skipped. Each step's
     * sd is the distance before it starts, and its id is its maneuver location. The result is
     * installed only if generation and revision are unchanged; on failure the old route stays.
     */
    private void reroute(Location l, JSONObject r) { hush(); synchronized(LOCK){ if(calculating) return; calculating=true; long generationAtStart=generation, revisionAtStart=revision; lastCalc=SystemClock.elapsedRealtime(); new Thread(()->{ JSONObject prepared=null; try { JSONObject d=r.getJSONObject("dest"); HttpURLConnection c=(HttpURLConnection)new URL(routingServer+"/route/v1/driving/"+l.getLongitude()+","+l.getLatitude()+";"+d.getDouble("lng")+","+d.getDouble("lat")+"?overview=full&geometries=geojson&steps=true").openConnection(); c.setConnectTimeout(8000); c.setReadTimeout(8000); StringBuilder b=new StringBuilder(); try(BufferedReader br=new BufferedReader(new InputStreamReader(c.getInputStream()))){String line;while((line=br.readLine())!=null)b.append(line);} finally { c.disconnect(); } JSONObject j=new JSONObject(b.toString()); if(!"Ok".equals(j.optString("code"))) throw new IOException("route unavailable"); JSONObject ro=j.getJSONArray("routes").getJSONObject(0); JSONArray cs=ro.getJSONObject("geometry").getJSONArray("coordinates"), cd=new JSONArray().put(0); double ad=0; for(int i=1;i<cs.length();i++){JSONArray from=cs.getJSONArray(i-1),to=cs.getJSONArray(i);float[] out=new float[1]; Location.distanceBetween(from.getDouble(1),from.getDouble(0),to.getDouble(1),to.getDouble(0),out); ad+=out[0]; cd.put(ad);} double rs=ad>0?ro.getDouble("distance")/ad:1; for(int i=0;i<cd.length();i++) cd.put(i,cd.getDouble(i)*rs); JSONArray steps=ro.getJSONArray("legs").getJSONObject(0).getJSONArray("steps"), guidanceSteps=new JSONArray(); double sd=0; for(int i=0;i<steps.length();i++){JSONObject s=steps.getJSONObject(i); if(i>0 && i<steps.length()-1){JSONArray maneuverClips=maneuver(s.getJSONObject("maneuver")); if(maneuverClips.length()>0) guidanceSteps.put(new JSONObject().put("sd",sd).put("id",s.getJSONObject("maneuver").getJSONArray("location").toString()).put("now",maneuverClips).put("w200",prefix("d200",maneuverClips)).put("w500",prefix("d500",maneuverClips)));} sd+=s.optDouble("distance");} prepared=new JSONObject().put("C",cs).put("CD",cd).put("tot",ro.getDouble("distance")).put("dur",ro.getDouble("duration")).put("rawSteps",steps).put("steps",guidanceSteps).put("legID",r.optString("legID","")).put("dest",d).put("muted",muted).put("fb",false); } catch(Exception e){ prepared=null; } finally { synchronized(LOCK){ if(generationAtStart==generation&&revisionAtStart==revision) { calculating=false; if(prepared!=null) { RerouteTone.mark(route,prepared); route=prepared; revision++; generation++; main.post(this::hush); try { route.put("revision",revision); } catch(Exception ignored){} } } } } },"rider-route-validation").start(); } }
    /**
     * Puts the distance clip before the maneuver clips: ("d200", ["turn_left"]) gives ["d200",
     * "turn_left"].
     */
    private static JSONArray prefix(String only,JSONArray maneuver){JSONArray a=new JSONArray().put(only);for(int i=0;i<maneuver.length();i++)a.put(maneuver.optString(i));return a;}
    /**
     * Maps a maneuver to clip keys. The side comes from the modifier containing left or right, and
     * an arrive yields no clips, so no step is made. A roundabout with exit 3 gives ["rb_base",
     * "ord_3"]; exits outside 1..10 give rb_enter. U-turns, merges and ramps say straight. An end
     * of road says sharp_ or eor_. A turn with modifier "slight right" gives slight_right.
     */
    private static JSONArray maneuver(JSONObject m){String t=m.optString("type"),mod=m.optString("modifier"),y=mod.contains("left")?"left":mod.contains("right")?"right":"straight",s;if(t.equals("arrive"))return new JSONArray();if(t.equals("roundabout")||t.equals("rotary")){int e=m.optInt("exit");s=e>0&&e<=10?"ord_"+m.optInt("exit"):"rb_enter";}else if(t.equals("exit roundabout")||t.equals("exit rotary"))s="rb_exit";else if(mod.equals("uturn"))s="straight";else if(t.equals("merge"))s="straight";else if(t.equals("on ramp"))s="straight";else if(t.equals("off ramp"))s="straight";else if(t.equals("fork"))s="fork_"+y;else if(t.equals("end of road"))s=mod.startsWith("sharp")?"sharp_"+y:"eor_"+(mod.startsWith("slight")?"slight_":"")+y;else if(y.equals("straight"))s="straight";else s=(mod.startsWith("slight")?"slight_":mod.startsWith("sharp")?"sharp_":"turn_")+y;JSONArray out=new JSONArray();if(s.startsWith("ord_"))out.put("rb_base");return out.put(s);}
}
