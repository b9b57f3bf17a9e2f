/*
 * Verifies a signed break ticket and returns its claims, or null on any failure; verify never
 * throws. The payload bytes are checked with SHA256withECDSA against the pinned EC key. The
 * 64-byte raw signature is first converted to DER by AdminBreakVerifier.der. The decoded JSON must
 * then hold exactly the eight expected claims with the right types and the configured key version.
 */
package dev.togo.rider.alarm;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

import org.json.JSONObject;

public final class AdminBreakTicketVerifier {
  private final PublicKey key;
  private final String keyVersion;
  public AdminBreakTicketVerifier(byte[] publicKey, String keyVersion) throws Exception {
    this.keyVersion = keyVersion;
    key = KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(publicKey));
  }

  private static byte[] dec(String value) {
    // The pattern rejects padding, the '+' and '/' characters, whitespace and empty input before
    // decoding.
    if (value == null || !value.matches("[A-Za-z0-9_-]+")) throw new IllegalArgumentException();
    return Base64.decode(value, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
  }
  public JSONObject verify(JSONObject envelope) {
    try {
      // The envelope needs exactly two keys, and getString throws, giving null, unless those are
      // payload and signature.
      if (envelope.length() != 2) return null;
      String payloadText = envelope.getString("payload");
      String signatureText = envelope.getString("signature");
      // Lengths are capped before decoding or verifying anything.
      if (payloadText.length() > 8192 || signatureText.length() > 128) return null;
      byte[] payload = dec(payloadText);
      Signature signature = Signature.getInstance("SHA256withECDSA");
      signature.initVerify(key); signature.update(payload);
      if (!signature.verify(AdminBreakVerifier.der(dec(signatureText)))) return null;
      JSONObject claims = new JSONObject(new String(payload, StandardCharsets.UTF_8));
      String[] names = {
        "kind", "key_version", "backend", "subject", "installation_id",
        "account_generation", "break_id", "ticket_sequence"
      };
      // An exact count plus the presence of all eight names means no extra claims are allowed.
      if (claims.length() != names.length) return null;
      for (String name : names) if (!claims.has(name)) return null;
      for (String name : new String[] {
        "kind", "key_version", "backend", "subject", "installation_id",
        "break_id", "ticket_sequence"
      }) if (!(claims.get(name) instanceof String) || claims.getString(name).isEmpty()
          || claims.getString(name).length() > 256) return null;
      if (!"admin_break_ticket_v1".equals(claims.getString("kind"))
          || !keyVersion.equals(claims.getString("key_version"))
          || !(claims.get("account_generation") instanceof Integer)
          || claims.getInt("account_generation") < 0
          || !claims.getString("ticket_sequence").matches("[1-9][0-9]{0,18}")
          || Long.parseLong(claims.getString("ticket_sequence")) < 1) return null;
      return claims;
    } catch (Exception e) { return null; }
  }
}
