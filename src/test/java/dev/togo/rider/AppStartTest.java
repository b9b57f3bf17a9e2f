/*
 * Checks that the launcher intent opens MainActivity and that its bridge answers plugin calls with
 * both resolutions and rejections. It then checks that starting guidance asks for location
 * permission and, only once that is granted, starts and later stops the foreground navigation
 * service. Each test builds its own App, which runs the main looper and answers permission prompts
 * as permissionAnswer says.
 */
package dev.togo.rider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test public void launcherRegistersTheSixPluginsAndACallComesBack() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("dev.togo.rider");
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        App app = new App();
        // The names are compared as an ordered list, so the test expects the order of the
        // registerPlugin calls in MainActivity.onCreate; adding or reordering a plugin changes
        // this line.
        assertEquals(Arrays.asList("NavService", "OutageEvidence", "AdminBreak", "WakeAlarm", "WakePush", "AmountShare"), new ArrayList<>(app.activity.getBridge().getPluginNames()));
        assertTrue(app.ok("OutageEvidence", "clock", "{}").getJSONObject("value").has("wall"));
        assertEquals("route-required", app.rejected("NavService", "setSteps", "{}"));
        // A method name the plugin does not have still comes back as a rejection, with the code
        // UNIMPLEMENTED.
        assertEquals("UNIMPLEMENTED", app.rejected("NavService", "fly", "{}"));
    }

    @Test public void guidanceStartAsksForLocationAndRunsOnlyWhenAllowed() throws Exception {
        App app = new App();
        // With the answer false the prompt is denied, and start rejects instead of starting the
        // service.
        app.permissionAnswer = false;
        assertEquals("location-permission-required", app.rejected("NavService", "start", "{}"));
        app.permissionAnswer = true;
        app.ok("NavService", "start", "{}");
        Intent started = shadowOf(app.activity.getApplication()).getNextStartedService();
        assertEquals(NavForegroundService.class.getName(), started.getComponent().getClassName());
        // Robolectric only records the start intent, so the service is created and given its start
        // command by hand; the test then expects notification id 4217 for its foreground
        // notification.
        ServiceController<NavForegroundService> service = Robolectric.buildService(NavForegroundService.class, started).create().startCommand(0, 1);
        assertEquals(4217, shadowOf(service.get()).getLastForegroundNotificationId());
        app.ok("NavService", "stop", "{}");
        assertEquals(NavForegroundService.class.getName(), shadowOf(app.activity.getApplication()).getNextStoppedService().getComponent().getClassName());
        service.destroy();
    }
}
