// Stand-in for Capacitor's Bridge (the host's Android runtime, which runs the web UI in a
// WebView, cannot be built here): it creates the registered plugins and delivers each web UI
// call to the @PluginMethod of that name.
package com.getcapacitor;

import android.app.Activity;
import android.content.Context;

import com.getcapacitor.annotation.CapacitorPlugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Bridge {
    private final Activity activity;
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();

    Bridge(Activity activity, List<Class<? extends Plugin>> classes) {
        this.activity = activity;
        for (Class<? extends Plugin> type : classes) {
            try {
                Plugin plugin = type.getDeclaredConstructor().newInstance();
                plugin.bridge = this;
                plugins.put(type.getAnnotation(CapacitorPlugin.class).name(), plugin);
            } catch (ReflectiveOperationException e) { throw new IllegalStateException("plugin " + type.getName(), e); }
        }
    }

    public Context getContext() { return activity; }
    public Activity getActivity() { return activity; }
    public Set<String> getPluginNames() { return plugins.keySet(); }

    public void callPluginMethod(String pluginId, String methodName, PluginCall call) {
        Plugin plugin = plugins.get(pluginId);
        Method target = null;
        if (plugin != null) for (Method method : plugin.getClass().getMethods())
            if (method.getName().equals(methodName) && method.isAnnotationPresent(PluginMethod.class)) target = method;
        if (target == null) { call.reject("\"" + pluginId + "." + methodName + "()\" is not implemented on android", "UNIMPLEMENTED"); return; }
        // Runs the method at once on the caller's thread, whereas Capacitor's Bridge queues plugin
        // calls onto its own background handler thread.
        try { target.invoke(plugin, call); }
        catch (ReflectiveOperationException e) { call.reject(String.valueOf(e instanceof InvocationTargetException ? e.getCause() : e)); }
    }

    void requestPermissions(Plugin plugin, String[] permissions) {
        activity.requestPermissions(permissions, new ArrayList<>(plugins.values()).indexOf(plugin));
    }

    void onRequestPermissionsResult(int requestCode) {
        List<Plugin> list = new ArrayList<>(plugins.values());
        if (requestCode < 0 || requestCode >= list.size()) return;
        try { list.get(requestCode).permissionResult(); }
        catch (ReflectiveOperationException e) { throw new IllegalStateException(e); }
    }
}
