/*
 * Runs evidence-store operations for the web layer on one background thread and resolves each call
 * with the operation's result under value. The store is built lazily from the application context
 * and kept in a static field shared by plugin instances. Both a failed job and a full queue reject
 * with the EVIDENCE_HOLD code.
 */
package dev.togo.rider;

import android.os.SystemClock;
import android.provider.Settings;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

@CapacitorPlugin(name = "OutageEvidence")
public final class OutageEvidencePlugin extends Plugin {
    /**
     * A single thread runs jobs in submission order. With one job running and 32 waiting, the next
     * submission is refused.
     */
    private static final ThreadPoolExecutor worker = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, new ArrayBlockingQueue<>(32));
    private static OutageEvidenceStore store;

    private interface Job { Object run() throws Exception; }
    /**
     * Called inside jobs, so the first store is built on the worker thread.
     */
    private synchronized OutageEvidenceStore db() {
        if (store == null) store = new OutageEvidenceStore(getContext().getApplicationContext());
        return store;
    }
    private void run(PluginCall call, Job job) {
        try { worker.execute(() -> { try { call.resolve(new JSObject().put("value", job.run())); } catch (Exception e) { call.reject("Local evidence was not confirmed", "EVIDENCE_HOLD"); } }); }
        catch (RejectedExecutionException e) { call.reject("Local evidence store busy", "EVIDENCE_HOLD"); }
    }
    @PluginMethod public void capture(PluginCall call) { run(call, () -> db().capture(call.getString("actor"), call.getString("backend"), call.getString("data_url"), call.getString("id"), call.getString("exact"))); }
    @PluginMethod public void list(PluginCall call) { run(call, () -> db().list(call.getString("actor"), call.getString("backend"), call.getString("data_url"))); }
    /**
     * Reports wall-clock time, time since boot and the boot count (-1 when the setting is
     * unavailable), with the attestation flag fixed to false.
     */
    @PluginMethod public void clock(PluginCall call) { run(call, () -> new JSObject()
            .put("wall", System.currentTimeMillis()).put("elapsed", SystemClock.elapsedRealtime())
            .put("boot", Settings.Global.getInt(db().appContext().getContentResolver(), Settings.Global.BOOT_COUNT, -1))
            .put("trusted_time_attestation", false)); }
}
