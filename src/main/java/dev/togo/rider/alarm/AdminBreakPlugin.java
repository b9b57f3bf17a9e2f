/*
 * Exposes the store's break lifecycle to the web layer as a Capacitor plugin named "AdminBreak".
 * Each method builds a fresh AdminBreakStore over the app context and delegates to it. It resolves
 * with the store's JSON state, or with fixed values, and turns any exception into a rejection with
 * one fixed code per method. The store only accepts a ticket after bind has recorded a matching
 * subject, backend and generation, and only while not paused. Ending needs a paused state, so
 * calls run as bind, prepare, pause, then an end, then confirmRetired.
 */
package dev.togo.rider.alarm;

import android.os.SystemClock;
import android.util.Base64;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "AdminBreak")
public final class AdminBreakPlugin extends Plugin {
  /**
   * The store keeps no cached state and locks on its class, so creating one per call still
   * serializes every access to the same file.
   */
  private AdminBreakStore store() {
    return new AdminBreakStore(getContext());
  }

  @PluginMethod public void initialize(PluginCall call) {
    try {
      // When the caller omits legacyPaused it defaults to true, so the first initialize on state
      // with no last_ticket or last_command starts paused.
      call.resolve(new JSObject(store().initialize(call.getBoolean("legacyPaused", true)).toString()));
    } catch (Exception e) {
      call.reject("STATE_UNAVAILABLE");
    }
  }

  @PluginMethod public void status(PluginCall call) {
    try {
      call.resolve(new JSObject(store().snapshot().toString()));
    } catch (Exception e) {
      call.reject("STATE_UNAVAILABLE");
    }
  }

  @PluginMethod public void bind(PluginCall call) {
    try {
      // A missing generation becomes -1, which bind rejects, so the call rejects with
      // BINDING_UNCONFIRMED.
      call.resolve(new JSObject(store().bind(
          call.getString("subject"), call.getString("backend"), call.getInt("generation", -1)).toString()));
    } catch (Exception e) {
      call.reject("BINDING_UNCONFIRMED");
    }
  }

  @PluginMethod public void prepare(PluginCall call) {
    try {
      // getIdentifier returns 0 for an absent resource, and the check below turns either missing
      // resource into a rejection.
      int keyResource = getContext().getResources().getIdentifier(
          "admin_break_public_der_b64", "string", getContext().getPackageName());
      int versionResource = getContext().getResources().getIdentifier(
          "admin_break_key_version", "string", getContext().getPackageName());
      if (keyResource == 0 || versionResource == 0) throw new IllegalArgumentException();
      // The pinned key is unpadded URL-safe Base64 of DER public-key bytes; a bad signature,
      // installation or binding all surface as TICKET_UNCONFIRMED.
      store().prepareAttested(call.getObject("envelope"),
          Base64.decode(getContext().getString(keyResource), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING),
          getContext().getString(versionResource));
      call.resolve();
    } catch (Exception e) {
      call.reject("TICKET_UNCONFIRMED");
    }
  }

  @PluginMethod public void pause(PluginCall call) {
    try {
      // Wall-clock and monotonic times are both recorded; if already paused the store keeps the
      // first times and this still resolves paused true.
      store().pause(System.currentTimeMillis(), SystemClock.elapsedRealtime());
      call.resolve(new JSObject().put("paused", true));
    } catch (Exception e) {
      call.reject("PAUSE_NOT_DURABLE");
    }
  }

  @PluginMethod public void confirmRetired(PluginCall call) {
    try {
      // All six fields must match one queued retirement exactly, and a missing generation (-1) can
      // never match a stored one.
      store().confirmRetired(call.getString("request_key"), call.getString("break_id"),
          call.getString("subject"), call.getString("backend"),
          call.getString("installation_id"), call.getInt("generation", -1));
      call.resolve();
    } catch (Exception e) {
      call.reject("RETIREMENT_UNCONFIRMED");
    }
  }

  @PluginMethod public void manualEnd(PluginCall call) {
    try {
      store().manualEnd();
      call.resolve(new JSObject().put("paused", false).put("work_permission", false));
    } catch (Exception e) {
      call.reject("LOCAL_END_UNCONFIRMED");
    }
  }
}
