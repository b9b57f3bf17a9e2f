/*
 * Handles a push data map and returns true only when it durably ended a break. Maps whose kind is
 * not "admin_break_end_v2" are ignored. The pinned key and key version are read from string
 * resources, the payload and signature are wrapped into an envelope, and the envelope is handed to
 * AdminBreakReceiver. Every exception becomes false.
 */
package dev.togo.rider.alarm;

import android.content.Context;
import android.util.Base64;

import java.util.Map;

import org.json.JSONObject;

public final class AdminBreakPushHook {
  private AdminBreakPushHook() {}

  /** Returns true only when the exact signed command durably ended a current break. */
  public static boolean receive(Context context, Map<String, String> data, long now) {
    // The kind is checked before any resource lookup, so unrelated pushes return at once.
    if (data == null || !"admin_break_end_v2".equals(data.get("kind"))) return false;
    try {
      int keyResource = context.getResources().getIdentifier(
          "admin_break_public_der_b64", "string", context.getPackageName());
      int versionResource = context.getResources().getIdentifier(
          "admin_break_key_version", "string", context.getPackageName());
      if (keyResource == 0 || versionResource == 0) return false;
      String key = context.getString(keyResource);
      String version = context.getString(versionResource);
      // Empty resource strings count as unconfigured rather than as a key.
      if (key.isEmpty() || version.isEmpty()) return false;
      return receivePinned(context, data, now, key, version);
    } catch (Exception e) {
      return false;
    }
  }

  /**
   * Takes the key and version directly, so it can run without resources; it repeats the kind check
   * because it is reachable on its own.
   */
  static boolean receivePinned(Context context, Map<String, String> data, long now,
                               String pinnedKey, String pinnedVersion) {
    try {
      if (data == null || !"admin_break_end_v2".equals(data.get("kind"))) return false;
      // org.json drops a key put with a null value, so a missing payload or signature yields a
      // one-entry envelope that the verifier rejects.
      JSONObject envelope = new JSONObject()
          .put("payload", data.get("payload"))
          .put("signature", data.get("signature"));
      AdminBreakReceiver receiver = new AdminBreakReceiver(context,
          Base64.decode(pinnedKey, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING),
          pinnedVersion);
      return receiver.receive(envelope, now);
    } catch (Exception e) {
      return false;
    }
  }
}
