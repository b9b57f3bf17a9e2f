/*
 * Checks the rules under spoken guidance without running the service: PromptPolicy's distance
 * levels and its refusals, ApproachPolicy's once-per-leg quarters, RouteProjection's along-route
 * and off-route distances, and ProgressVoice's phrase keys. The last two tests open every clip key
 * these rules can name from the app's assets under v/, so a phrase or maneuver with no .ogg fails
 * here.
 */
package dev.togo.rider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.util.Arrays;

/** The rules that spoken guidance rests on, and the clips they name. */
@RunWith(RobolectricTestRunner.class)
public class NavRulesTest {
    @Test public void promptLevelsHaveInclusiveBounds() {
        // lead3 is a static field, set here so that the level-3 bound is 45 metres.
        PromptPolicy.lead3 = 45;
        // Bounds are inclusive: 45 is still level 3 and 520 still level 1, while 46 falls to 2,
        // and 521 or any negative distance falls to 0.
        assertEquals(0, PromptPolicy.level(-1));
        assertEquals(3, PromptPolicy.level(45));
        assertEquals(2, PromptPolicy.level(46));
        assertEquals(2, PromptPolicy.level(220));
        assertEquals(1, PromptPolicy.level(520));
        assertEquals(0, PromptPolicy.level(521));
        // Changing only the sixth argument to 6000, or only the seventh to 51, yields no offer.
        assertNull(PromptPolicy.offer("r", "s", 100, 0, 0, 6000, 10, true));
        assertNull(PromptPolicy.offer("r", "s", 100, 0, 0, 0, 51, true));
    }

    @Test public void eachQuarterIsSpokenOncePerLeg() {
        ApproachPolicy policy = new ApproachPolicy();
        policy.startLeg("L", 1000);
        // On a 1000 m leg, 800 m left is not yet a quarter; 750 m left is the first quarter.
        assertNull(policy.offer("L", 800, 0, true, true, false));
        ApproachPolicy.Offer first = policy.offer("L", 750, 0, true, true, false);
        assertEquals(1, first.quarter);
        // The same offer is refused at 5001 and accepted at 5000 in the fourth argument, so that
        // bound is inclusive.
        assertFalse(policy.commit(first, "L", 750, 5001, true, true, false));
        assertTrue(policy.commit(first, "L", 750, 5000, true, true, false));
        // After quarter 1 is committed, 700 m offers nothing and 400 m offers quarter 2.
        assertNull(policy.offer("L", 700, 6000, true, true, false));
        assertEquals(2, policy.offer("L", 400, 6000, true, true, false).quarter);
        // Starting the same leg id again, even with a new length, keeps the spoken quarter at 1.
        policy.startLeg("L", 5000);
        assertEquals(1, policy.spokenQuarter());
    }

    @Test public void projectionMeasuresAlongAndOffTheRoute() {
        double[][] line = {{30.0, 31.0}, {30.01, 31.0}};
        // Points are latitude then longitude; 0.001 degrees of longitude at latitude 30 is about
        // 111 km × cos 30° × 0.001 ≈ 96.4 m off the line. A distance array shorter than the line
        // gives null.
        RouteProjection.Fix fix = RouteProjection.project(30.005, 31.001, line, new double[] {0, 1112});
        assertEquals(556, fix.routeMeters, 1);
        assertEquals(96.4, fix.offMeters, 0.5);
        assertNull(RouteProjection.project(30.005, 31.0, line, new double[] {0}));
    }

    @Test public void progressPhrasesSayUnitsBeforeTensAndHaveTheirClips() throws Exception {
        // 35 m gets no phrase. 474 m is said as 400 and 70, so it is rounded to tens; 23 km puts 3
        // before 20; 1549 m says 1 km and 500 m; 2020 m becomes the single key progress_km2.
        assertNull(ProgressVoice.format(35));
        assertEquals(Arrays.asList("progress_prefix", "progress_n400", "progress_and", "progress_n70", "progress_m"), ProgressVoice.format(474).keys);
        assertEquals(Arrays.asList("progress_prefix", "progress_n3", "progress_and", "progress_n20", "progress_km"), ProgressVoice.format(23_000).keys);
        assertEquals(Arrays.asList("progress_prefix", "progress_n1", "progress_km", "progress_and", "progress_n500", "progress_m"), ProgressVoice.format(1549).keys);
        assertEquals(Arrays.asList("progress_prefix", "progress_km2"), ProgressVoice.format(2020).keys);
        // Walks from 36 m to 999.9 km in steps of 10 m below 1 km, 100 m below 20 km and 900 m
        // beyond, opening every key's clip.
        for (double metres = 36; metres <= 999_900; metres += metres < 1000 ? 10 : metres < 20_000 ? 100 : 900)
            for (String key : ProgressVoice.format(metres).keys) clip(key);
    }

    @Test public void everyManeuverOfAReroutedRouteHasItsClips() throws Exception {
        // maneuver is private and static, so it is reached by reflection and invoked with a null
        // receiver.
        Method maneuver = NavForegroundService.class.getDeclaredMethod("maneuver", JSONObject.class);
        maneuver.setAccessible(true);
        clip("d200");
        clip("d500");
        clip("arrived");
        String[] types = {"turn", "new name", "continue", "fork", "end of road", "merge", "on ramp", "off ramp", "roundabout", "rotary", "exit roundabout", "exit rotary"};
        String[] modifiers = {"uturn", "sharp right", "right", "slight right", "straight", "slight left", "left", "sharp left"};
        // Each type, modifier and exit from 0 to 11 is turned into keys, and every key's clip is
        // opened.
        for (String type : types) for (String modifier : modifiers) for (int exit = 0; exit <= 11; exit++) {
            JSONArray keys = (JSONArray) maneuver.invoke(null, new JSONObject().put("type", type).put("modifier", modifier).put("exit", exit));
            for (int i = 0; i < keys.length(); i++) clip(keys.getString(i));
        }
    }

    /**
     * openFd throws when the asset cannot be opened, and that fails the test.
     */
    private static void clip(String key) throws Exception {
        RuntimeEnvironment.getApplication().getAssets().openFd("v/" + key + ".ogg").close();
    }
}
