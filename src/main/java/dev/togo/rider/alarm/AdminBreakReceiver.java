/*
 * Verifies a signed end command and applies it to the store, returning true only when both steps
 * succeed.
 */
package dev.togo.rider.alarm;

import android.content.Context;

import org.json.JSONObject;

public final class AdminBreakReceiver {
  private final AdminBreakStore store;
  private final AdminBreakVerifier verifier;

  public AdminBreakReceiver(Context context, byte[] publicKey, String keyVersion) throws Exception {
    store = new AdminBreakStore(context);
    verifier = new AdminBreakVerifier(publicKey, keyVersion);
  }

  public boolean receive(JSONObject envelope, long now) throws Exception {
    JSONObject command = verifier.verify(envelope, now);
    // The short-circuit means state is never read for a command that failed verification.
    return command != null && store.endSigned(command);
  }
}
