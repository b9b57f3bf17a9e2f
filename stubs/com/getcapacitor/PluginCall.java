// Stand-in for Capacitor's PluginCall (the host's Android runtime cannot be built here):
// one web UI call, its arguments and the way its answer goes back.
package com.getcapacitor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PluginCall {
    /** Takes the answer: resolved with its data, or rejected with {message, code}. */
    public interface Result { void send(boolean resolved, JSObject value); }

    private final JSObject data;
    private final Result result;

    public PluginCall(JSObject data, Result result) { this.data = data; this.result = result; }

    public String getString(String name) { return getString(name, null); }
    public String getString(String name, String defaultValue) {
        Object value = data.opt(name);
        return value instanceof String ? (String) value : defaultValue;
    }
    public Integer getInt(String name) { return getInt(name, null); }
    public Integer getInt(String name, Integer defaultValue) {
        Object value = data.opt(name);
        return value instanceof Integer ? (Integer) value : defaultValue;
    }
    public Boolean getBoolean(String name, Boolean defaultValue) {
        Object value = data.opt(name);
        return value instanceof Boolean ? (Boolean) value : defaultValue;
    }
    public JSObject getObject(String name) {
        Object value = data.opt(name);
        try { return value instanceof JSONObject ? new JSObject(value.toString()) : null; }
        catch (JSONException e) { return null; }
    }
    public JSArray getArray(String name) {
        Object value = data.opt(name);
        try { return value instanceof JSONArray ? new JSArray(value.toString()) : null; }
        catch (JSONException e) { return null; }
    }

    public void resolve() { resolve(new JSObject()); }
    public void resolve(JSObject value) { result.send(true, value); }
    public void reject(String message) { reject(message, null, null); }
    public void reject(String message, Exception exception) { reject(message, null, exception); }
    public void reject(String message, String code) { reject(message, code, null); }
    /**
     * The exception argument is dropped, while Capacitor's PluginCall also logs it; only the
     * message and, when given, the code reach the Result.
     */
    public void reject(String message, String code, Exception exception) {
        JSObject error = new JSObject().put("message", message);
        if (code != null) error.put("code", code);
        result.send(false, error);
    }
}
