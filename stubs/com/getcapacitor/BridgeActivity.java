// Stand-in for Capacitor's BridgeActivity (the host's Android runtime cannot be built here):
// the activity that registers the plugins and hands Android's permission answers to them.
package com.getcapacitor;

import android.app.Activity;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public class BridgeActivity extends Activity {
    protected Bridge bridge;
    private final List<Class<? extends Plugin>> initialPlugins = new ArrayList<>();

    public void registerPlugin(Class<? extends Plugin> plugin) { initialPlugins.add(plugin); }
    public Bridge getBridge() { return bridge; }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bridge = new Bridge(this, initialPlugins);
    }

    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        bridge.onRequestPermissionsResult(requestCode);
    }
}
