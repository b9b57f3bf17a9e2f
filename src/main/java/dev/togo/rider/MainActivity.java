package dev.togo.rider;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

import dev.togo.rider.alarm.AdminBreakPlugin;
import dev.togo.rider.alarm.WakeAlarmPlugin;
import dev.togo.rider.alarm.WakePushPlugin;
import dev.togo.rider.share.AmountSharePlugin;

/**
 * The launcher activity: the Capacitor host of the web UI, with the app's six native plugins.
 */
public class MainActivity extends BridgeActivity {
    @Override public void onCreate(Bundle savedInstanceState) {
        registerPlugin(NavServicePlugin.class);
        registerPlugin(OutageEvidencePlugin.class);
        registerPlugin(AdminBreakPlugin.class);
        registerPlugin(WakeAlarmPlugin.class);
        registerPlugin(WakePushPlugin.class);
        registerPlugin(AmountSharePlugin.class);
        super.onCreate(savedInstanceState);
    }
}
