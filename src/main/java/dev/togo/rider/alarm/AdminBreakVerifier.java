/*
 * Verifies a signed end command and returns it, or null on any failure. The envelope and signature
 * handling matches the ticket verifier. der turns a raw 64-byte r||s signature into the ASN.1 DER
 * form that SHA256withECDSA verification expects. The command must have exactly ten fields with
 * checked types and lengths, and its issue and expiry times must fit a short window around the
 * caller's now.
 */
package dev.togo.rider.alarm;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

import org.json.JSONObject;

public final class AdminBreakVerifier {
  private final PublicKey key;
  private final String keyVersion;

  public AdminBreakVerifier(byte[] publicKey) throws Exception {
    // With this constructor, commands must carry this exact key_version.
    this(publicKey, "qa-only-v1");
  }

  public AdminBreakVerifier(byte[] publicKey, String keyVersion) throws Exception {
    if (keyVersion == null || keyVersion.isEmpty()) throw new IllegalArgumentException("KEY_VERSION");
    this.keyVersion = keyVersion;
    key = KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(publicKey));
  }

  private static byte[] decode(String value) {
    if (value == null || !value.matches("[A-Za-z0-9_-]+")) throw new IllegalArgumentException("ENCODING");
    return Base64.decode(value, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
  }
  static byte[] der(byte[] raw) {
    // Expects r and s as two fixed 32-byte big-endian halves.
    if (raw.length != 64) throw new IllegalArgumentException("SIGNATURE");
    byte[][] parts = new byte[2][];
    for (int part = 0; part < 2; part++) {
      int start = part * 32, end = start + 32, cursor = start;
      while (cursor < end - 1 && raw[cursor] == 0) cursor++;
      // A 0x00 byte is prepended when the high bit is set so the INTEGER stays positive; for
      // example, 8F followed by 31 bytes becomes 33 bytes starting 00 8F.
      boolean pad = (raw[cursor] & 0x80) != 0;
      parts[part] = new byte[(pad ? 1 : 0) + end - cursor];
      System.arraycopy(raw, cursor, parts[part], pad ? 1 : 0, end - cursor);
    }
    // Each part is at most 33 bytes, so the content length is at most 4 + 66 = 70 and fits a
    // single short-form length byte.
    byte[] out = new byte[4 + parts[0].length + parts[1].length + 2];
    out[0] = 0x30;
    out[1] = (byte) (out.length - 2);
    int cursor = 2;
    for (byte[] part : parts) {
      out[cursor++] = 0x02;
      out[cursor++] = (byte) part.length;
      System.arraycopy(part, 0, out, cursor, part.length);
      cursor += part.length;
    }
    return out;
  }

  public JSONObject verify(JSONObject envelope, long now) {
    try {
      if (envelope.length() != 2 || !envelope.has("payload") || !envelope.has("signature")) return null;
      String payloadText = envelope.getString("payload");
      String signatureText = envelope.getString("signature");
      if (payloadText.length() > 8192 || signatureText.length() > 128) return null;
      byte[] payload = decode(payloadText);
      Signature signature = Signature.getInstance("SHA256withECDSA");
      signature.initVerify(key); signature.update(payload);
      if (!signature.verify(der(decode(signatureText)))) return null;
      JSONObject command = new JSONObject(new String(payload, StandardCharsets.UTF_8));
      String[] required = {
        "kind", "key_version", "command_id", "issued_at", "expires_at", "subject",
        "backend", "installation_id", "account_generation", "break_id"
      };
      // An exact count of ten plus the presence check forbids extra fields.
      if (command.length() != required.length) return null;
      for (String name : required) if (!command.has(name)) return null;
      // Timestamps must be whole numbers: for 1.5, doubleValue gives 1.5 but getLong gives 1, so
      // the comparison fails.
      if (!keyVersion.equals(command.getString("key_version"))
          || !"admin_break_end_v2".equals(command.getString("kind"))
          || !(command.get("command_id") instanceof String)
          || !(command.get("subject") instanceof String)
          || !(command.get("backend") instanceof String)
          || !(command.get("installation_id") instanceof String)
          || !(command.get("break_id") instanceof String)
          || command.getString("command_id").isEmpty()
          || command.getString("command_id").length() > 256
          || command.getString("subject").isEmpty()
          || command.getString("subject").length() > 256
          || command.getString("backend").isEmpty()
          || command.getString("backend").length() > 256
          || command.getString("installation_id").isEmpty()
          || command.getString("installation_id").length() > 256
          || command.getString("break_id").isEmpty()
          || command.getString("break_id").length() > 256
          || !(command.get("account_generation") instanceof Integer)
          || command.getInt("account_generation") < 0
          || !(command.get("issued_at") instanceof Number)
          || !(command.get("expires_at") instanceof Number)
          || ((Number) command.get("issued_at")).doubleValue()
            != (double) command.getLong("issued_at")
          || ((Number) command.get("expires_at")).doubleValue()
            != (double) command.getLong("expires_at"))
        return null;
      long issued = command.getLong("issued_at"), expires = command.getLong("expires_at");
      // Example with now 1_000_000: issued 1_003_000 is within 5_000 ahead, and expires 1_100_000
      // is accepted (lifetime 97_000), while expires 1_130_000 is rejected (lifetime 127_000, over
      // 120_000).
      if (now <= 0 || issued <= 0 || issued > now + 5_000 || expires <= now
          || expires <= issued || expires - issued > 120_000) return null;
      return command;
    } catch (Exception e) { return null; }
  }
}
