// Stand-in for Capacitor's Plugin base class (the host's Android runtime cannot be built here):
// the context, the activity and the permission aliases that a plugin asks for.
package com.getcapacitor;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.lang.reflect.Method;

public class Plugin {
    Bridge bridge;
    private PluginCall savedCall;
    private String savedCallback;

    public Context getContext() { return bridge.getContext(); }
    public Activity getActivity() { return bridge.getActivity(); }

    private String[] permissions(String alias) {
        for (Permission permission : getClass().getAnnotation(CapacitorPlugin.class).permissions())
            if (permission.alias().equals(alias)) return permission.strings();
        return new String[0];
    }

    /** Granted when Android has granted every permission of the alias. */
    public PermissionState getPermissionState(String alias) {
        for (String permission : permissions(alias))
            if (getContext().checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) return PermissionState.DENIED;
        return PermissionState.GRANTED;
    }

    /** Asks Android for the alias; its answer goes to the @PermissionCallback method named callbackName. */
    protected void requestPermissionForAlias(String alias, PluginCall call, String callbackName) {
        savedCall = call;
        savedCallback = callbackName;
        bridge.requestPermissions(this, permissions(alias));
    }

    void permissionResult() throws ReflectiveOperationException {
        PluginCall call = savedCall;
        savedCall = null;
        if (call == null) return;
        for (Method method : getClass().getDeclaredMethods())
            if (method.getName().equals(savedCallback) && method.isAnnotationPresent(PermissionCallback.class)) {
                method.setAccessible(true);
                method.invoke(this, call);
            }
    }
}
