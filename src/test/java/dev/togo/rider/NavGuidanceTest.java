/*
 * Drives spoken guidance end to end. setUp clears the route, starts guidance with permission
 * granted and runs NavForegroundService by hand; each test then installs ROUTE through setSteps
 * and feeds locations to the shadow location manager. What was spoken is read back from
 * getRouteSnapshot and from the MediaPlayers recorded by a create listener. A player counts as
 * playing when it is STARTED with a given audio usage. The reroute test points the service at a
 * local routing server and waits for the route revision to change.
 */
package dev.togo.rider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.SystemClock;

import com.getcapacitor.JSObject;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Jobs 2-5: the route, spoken guidance from GPS fixes through the running service, the reroute. */
@RunWith(RobolectricTestRunner.class)
public class NavGuidanceTest {
    // A 1112 m leg due north from 30.0,31.0, with one step (s1) halfway.
    static final String ROUTE = "{\"legID\":\"L1\",\"dest\":{\"lat\":30.01,\"lng\":31.0},\"tot\":1112,\"fb\":false,"
        + "\"C\":[[31.0,30.0],[31.0,30.005],[31.0,30.01]],\"CD\":[0,556,1112],"
        + "\"steps\":[{\"id\":\"s1\",\"sd\":556,\"now\":[\"turn_left\"],\"w200\":[\"d200\",\"turn_left\"],\"w500\":[\"d500\",\"turn_left\"]}]";
    /**
     * Prefix of the spoken keys that the snapshot lists for ROUTE, made of its leg id and
     * destination.
     */
    static final String LEG = "L1:30.01,31.0:";
    /**
     * Every MediaPlayer created during a test, filled by the listener set in setUp.
     */
    private final List<MediaPlayer> players = new ArrayList<>();
    private App app;
    private ServiceController<NavForegroundService> service;
    private HttpServer router;

    @Before public void setUp() throws Exception {
        // Every media source reads as a 300 ms clip with no preparation delay, so the service's
        // players can be prepared and started under Robolectric.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        app = new App();
        app.permissionAnswer = true;
        // Clearing first means each test starts with no route installed.
        app.ok("NavService", "clearRoute", "{}");
        app.ok("NavService", "start", "{}");
        // The start intent is only recorded, so the service is built and started here, and
        // tearDown destroys it.
        service = Robolectric.buildService(NavForegroundService.class, shadowOf(app.activity.getApplication()).getNextStartedService()).create().startCommand(0, 1);
    }

    @After public void tearDown() {
        service.destroy();
        // router is set only by the reroute test.
        if (router != null) router.stop(0);
    }

    /** A fix a second after the last one, as GPS delivers them. */
    private void fix(double lat, double lng, float accuracy, long ageMs) {
        // Advancing the looper a second first spaces locations as GPS does; the elapsed realtime
        // is set back by ageMs, so that a reading can be made stale, as with 6000 ms.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat); l.setLongitude(lng); l.setAccuracy(accuracy); l.setSpeed(10); l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos() - ageMs * 1_000_000L);
        shadowOf((LocationManager) app.activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
        ShadowLooper.idleMainLooper();
    }

    /** An accurate, fresh fix this many metres along the route. */
    private void along(double metres) { fix(30.0 + 0.01 * metres / 1112, 31.0, 10, 0); }

    private JSObject snapshot() throws Exception { return app.ok("NavService", "getRouteSnapshot", "{}"); }

    /**
     * A player with no audio attributes counts as usage -1, which is how the reroute tone is
     * found.
     */
    private boolean playing(int usage) {
        for (MediaPlayer player : players) {
            AudioAttributes attributes = shadowOf(player).getAudioAttributes();
            if (shadowOf(player).getState() == ShadowMediaPlayer.State.STARTED && (attributes == null ? -1 : attributes.getUsage()) == usage) return true;
        }
        return false;
    }

    @Test public void routeRevisionsSnapshotAndClear() throws Exception {
        // ROUTE leaves its object open, so revision and later rerouteToneEnabled become fields of
        // the route itself, and the two braces close the route and then the call.
        assertTrue(app.ok("NavService", "setSteps", "{\"route\":" + ROUTE + ",\"revision\":3}}").getBoolean("accepted"));
        JSObject snapshot = snapshot();
        assertEquals(3, snapshot.getLong("revision"));
        assertEquals(1112, snapshot.getDouble("legInitialMeters"), 0);
        assertEquals(0, snapshot.getInt("quarterSpoken"));
        assertEquals(0, snapshot.getJSONArray("spoken").length());
        // An older revision is refused, and a route with no revision is accepted as the next one,
        // 4 after 3.
        assertFalse(app.ok("NavService", "setSteps", "{\"route\":" + ROUTE + ",\"revision\":2}}").getBoolean("accepted"));
        assertTrue(app.ok("NavService", "setSteps", "{\"route\":" + ROUTE + "}}").getBoolean("accepted"));
        assertEquals(4, snapshot().getLong("revision"));
        assertEquals("route-required", app.rejected("NavService", "setSteps", "{\"route\":[]}"));
        app.ok("NavService", "clearRoute", "{}");
        // After clearRoute the snapshot is an empty object.
        assertEquals(0, snapshot().length());
    }

    @Test public void fixesSpeakTheStepAProgressPhraseAndTheArrival() throws Exception {
        app.ok("NavService", "setSteps", "{\"route\":" + ROUTE + ",\"revision\":1}}");
        // The UI is hidden before any location is sent, because nothing is spoken while it is
        // visible.
        app.ok("NavService", "setVisible", "{\"v\":false}");
        // At 520 m along, 36 m are left to s1 at 556 m, and the recorded key for s1 ends in 3.
        along(520);
        assertTrue(playing(AudioAttributes.USAGE_ASSISTANCE_NAVIGATION_GUIDANCE));
        assertEquals(LEG + "1:s1:3", snapshot().getJSONArray("spoken").getString(0));
        ShadowLooper.idleMainLooper(16, TimeUnit.SECONDS);
        along(600);
        // At 600 m, 512 of 1112 m remain, which is under half, and quarterSpoken reads 2.
        assertEquals(2, snapshot().getInt("quarterSpoken"));
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        // At 1090 m only 22 m are left, and the snapshot marks the leg arrived and lists an
        // arrived key.
        along(1090);
        JSObject snapshot = snapshot();
        assertTrue(snapshot.getBoolean("arrived"));
        assertTrue(snapshot.getJSONArray("spoken").toString().contains(LEG + "1:arrived"));
    }

    @Test public void nothingIsSpokenWhileVisibleOrFromABadFix() throws Exception {
        app.ok("NavService", "setSteps", "{\"route\":" + ROUTE + ",\"revision\":1}}");
        // This reading arrives while the UI is still visible, so nothing is spoken for it.
        along(520);
        app.ok("NavService", "setVisible", "{\"v\":false}");
        // With the UI hidden, a reading 6 s old and one with 60 m accuracy are both ignored; only
        // the fresh, accurate reading after them is spoken.
        fix(30.0 + 0.01 * 520 / 1112, 31.0, 10, 6_000);
        fix(30.0 + 0.01 * 520 / 1112, 31.0, 60, 0);
        assertTrue(players.isEmpty());
        assertEquals(0, snapshot().getJSONArray("spoken").length());
        along(520);
        assertEquals(1, snapshot().getJSONArray("spoken").length());
    }

    @Test public void threeOffRouteFixesInstallTheRoutingServersRouteAndPlayTheTone() throws Exception {
        // The routing server takes a free port, and the service's static routingServer is pointed
        // at it before the route is set.
        router = osrm.RoutingServer.start(0);
        NavForegroundService.routingServer = "http://127.0.0.1:" + router.getAddress().getPort();
        app.ok("NavService", "setSteps", "{\"route\":" + ROUTE + ",\"revision\":1,\"rerouteToneEnabled\":true}}");
        app.ok("NavService", "setVisible", "{\"v\":false}");
        ShadowLooper.idleMainLooper(16, TimeUnit.SECONDS);
        for (int i = 0; i < 3; i++) fix(30.0027, 31.00207, 10, 0); // 200 m east of the route
        // The reroute arrives asynchronously, so the snapshot is polled for up to 10 s of real
        // time until the revision leaves 1.
        for (long end = System.currentTimeMillis() + 10_000; snapshot().getLong("revision") == 1 && System.currentTimeMillis() < end; ) Thread.sleep(5);
        JSObject snapshot = snapshot();
        assertEquals(2, snapshot.getLong("revision"));
        JSONArray step = snapshot.getJSONArray("steps");
        // The installed steps are the routing server's, which turn right where ROUTE turns left.
        assertEquals("[\"turn_right\"]", step.getJSONObject(0).getJSONArray("now").toString());
        assertEquals("[\"d200\",\"turn_right\"]", step.getJSONObject(0).getJSONArray("w200").toString());
        // 250 ms of looper time lets the tone's player start; it has no audio attributes, so it is
        // matched as usage -1.
        ShadowLooper.idleMainLooper(250, TimeUnit.MILLISECONDS);
        assertTrue(playing(-1));
        // Turning the tone off stops it and gives its audio focus back. The give-back recorded
        // earlier (by hush) is first overwritten with null, so only this one can pass.
        AudioManager audio = (AudioManager) app.activity.getSystemService(Context.AUDIO_SERVICE);
        audio.abandonAudioFocus(null);
        // Sending the route again without rerouteToneEnabled turns the tone off.
        app.ok("NavService", "setSteps", "{\"route\":" + ROUTE + ",\"revision\":2}}");
        assertFalse(playing(-1));
        assertNotNull(shadowOf(audio).getLastAbandonedAudioFocusListener());
    }
}
