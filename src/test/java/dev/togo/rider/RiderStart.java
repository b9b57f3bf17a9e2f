package dev.togo.rider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;

import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The app's start (not a test; the README's start command runs it): launches MainActivity,
 * prints the plugins it registered, then sends each line "Plugin.method {json}" of the file
 * named by -Dcalls through the bridge and prints the answer. Permission requests are allowed,
 * and so are exact alarms (as the user does in the screen that WakeAlarm.settings opens).
 * Native graphics, so that decoded images carry their MIME type (AmountShare checks it).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RiderStart {
    @Test public void start() throws Exception {
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        App app = new App();
        app.permissionAnswer = true;
        System.out.println("MainActivity started, plugins: " + String.join(", ", app.activity.getBridge().getPluginNames()));
        String calls = System.getProperty("calls");
        if (calls == null) return;
        for (String line : Files.readAllLines(Paths.get(calls))) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            String target = line.split("\\s+", 2)[0], json = line.contains(" ") ? line.substring(line.indexOf(' ') + 1) : "{}";
            int dot = target.indexOf('.');
            System.out.println("> " + line + "\n  " + app.send(target.substring(0, dot), target.substring(dot + 1), json));
        }
    }
}
