/*
 * Tests the AdminBreak plugin's pause state. setUp initializes it unpaused, reads the installation
 * id and binds subject, backend and generation 2; the helpers sign tickets and end commands with a
 * test EC key from the test resources, as the backend does. Tickets go through prepare and pause,
 * end commands arrive as pushes to WakePushService, and status shows the outcome. Other tests
 * delete or corrupt the state file in no-backup storage, and one checks AdminBreakVerifier.der on
 * a crafted raw signature.
 */
package dev.togo.rider.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.getcapacitor.JSObject;

import dev.togo.rider.App;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;

/** Jobs 11-14: the break state, signed tickets, the end by a signed push, the manual end. */
@RunWith(RobolectricTestRunner.class)
public class AdminBreakTest {
    private App app;
    /**
     * The id that the plugin reports for this install; tickets and end commands must name it.
     */
    private String installation;

    @Before public void setUp() throws Exception {
        app = new App();
        // legacyPaused false starts unpaused, whereas with no state file and no flag initialize
        // answers paused.
        assertFalse(app.ok("AdminBreak", "initialize", "{\"legacyPaused\":false}").getBoolean("paused"));
        installation = app.ok("AdminBreak", "status", "{}").getString("installation");
        // bind echoes the generation, and every ticket and end command carries account_generation
        // 2 to match it.
        assertEquals(2, app.ok("AdminBreak", "bind", "{\"subject\":\"rider-7\",\"backend\":\"https://backend.test\",\"generation\":2}").getInt("generation"));
    }

    /** Signs claims with the test key, as the backend does: raw r||s, base64url. */
    static String signed(JSONObject claims, String keyFile) throws Exception {
        byte[] payload = claims.toString().getBytes(StandardCharsets.UTF_8);
        // The key file holds base64 text of a PKCS#8 private key; trim drops any trailing newline
        // before decoding.
        byte[] key = Base64.getDecoder().decode(new String(AdminBreakTest.class.getResourceAsStream("/" + keyFile).readAllBytes(), StandardCharsets.US_ASCII).trim());
        // This JDK algorithm yields the raw r||s form instead of DER; AdminBreakVerifier.der turns
        // such a raw pair into DER.
        Signature signature = Signature.getInstance("SHA256withECDSAinP1363Format");
        signature.initSign(KeyFactory.getInstance("EC").generatePrivate(new PKCS8EncodedKeySpec(key)));
        signature.update(payload);
        Base64.Encoder url = Base64.getUrlEncoder().withoutPadding();
        // The envelope carries the exact payload bytes and the signature, both base64url without
        // padding.
        return new JSONObject().put("payload", url.encodeToString(payload)).put("signature", url.encodeToString(signature.sign())).toString();
    }

    private String ticket(String breakId, String sequence, String version, String installationId) throws Exception {
        return "{\"envelope\":" + signed(new JSONObject().put("kind", "admin_break_ticket_v1").put("key_version", version).put("backend", "https://backend.test")
            .put("subject", "rider-7").put("installation_id", installationId).put("account_generation", 2).put("break_id", breakId).put("ticket_sequence", sequence), "admin_break_test_key.pkcs8.b64") + "}";
    }

    /**
     * Two break ids that differ only in their first character.
     */
    private static final String A = "0f8e7a52-1c3d-4e5f-8a9b-0c1d2e3f4a5b", B = "1f8e7a52-1c3d-4e5f-8a9b-0c1d2e3f4a5b";

    /**
     * Returns an end command as key, value pairs for App.push, so the payload sits at index 3 and
     * the signature at index 5.
     */
    private String[] end(String commandId, long issued, long expires) throws Exception {
        JSONObject envelope = new JSONObject(signed(new JSONObject().put("kind", "admin_break_end_v2").put("key_version", "qa-only-v1").put("command_id", commandId)
            .put("issued_at", issued).put("expires_at", expires).put("subject", "rider-7").put("backend", "https://backend.test")
            .put("installation_id", installation).put("account_generation", 2).put("break_id", A), "admin_break_test_key.pkcs8.b64"));
        return new String[] {"kind", "admin_break_end_v2", "payload", envelope.getString("payload"), "signature", envelope.getString("signature")};
    }

    @Test public void stateStartsPausedByDefaultAndBindNeedsAGeneration() throws Exception {
        App fresh = new App();
        // Deleting the state file after the fresh App is built leaves initialize with nothing
        // stored, and it answers paused.
        new File(RuntimeEnvironment.getApplication().getNoBackupFilesDir(), "admin-break-v1.json").delete();
        assertTrue(fresh.ok("AdminBreak", "initialize", "{}").getBoolean("paused"));
        // bind with no generation is refused.
        assertEquals("BINDING_UNCONFIRMED", app.rejected("AdminBreak", "bind", "{\"subject\":\"rider-7\",\"backend\":\"https://backend.test\"}"));
    }

    @Test public void aTicketSignedForThisInstallationIsPreparedThenPaused() throws Exception {
        app.ok("AdminBreak", "prepare", ticket(A, "1", "qa-only-v1", installation));
        // With A prepared, B is refused with sequence 1, with key version qa-only-v2, for another
        // installation, and with the first ten characters of its signature overwritten.
        assertEquals("TICKET_UNCONFIRMED", app.rejected("AdminBreak", "prepare", ticket(B, "1", "qa-only-v1", installation)));
        assertEquals("TICKET_UNCONFIRMED", app.rejected("AdminBreak", "prepare", ticket(B, "2", "qa-only-v2", installation)));
        assertEquals("TICKET_UNCONFIRMED", app.rejected("AdminBreak", "prepare", ticket(B, "2", "qa-only-v1", "another-installation")));
        String forged = ticket(B, "2", "qa-only-v1", installation).replaceAll("\"signature\":\"[A-Za-z0-9_-]{10}", "\"signature\":\"AAAAAAAAAA");
        assertEquals("TICKET_UNCONFIRMED", app.rejected("AdminBreak", "prepare", forged));
        assertTrue(app.ok("AdminBreak", "pause", "{}").getBoolean("paused"));
        JSObject status = app.ok("AdminBreak", "status", "{}");
        assertTrue(status.getBoolean("paused"));
        assertEquals(A, status.getString("ticket"));
    }

    @Test public void aSignedPushEndsTheBreakAndQueuesItsRetirement() throws Exception {
        app.ok("AdminBreak", "prepare", ticket(A, "1", "qa-only-v1", installation));
        app.ok("AdminBreak", "pause", "{}");
        long now = System.currentTimeMillis();
        // c1 expired a millisecond ago, and c2's signature is altered by dropping its first
        // character and appending A, so after both pushes the break is still paused.
        app.push(end("c1", now - 200_000, now - 1));
        String[] unsigned = end("c2", now, now + 60_000);
        unsigned[5] = unsigned[5].substring(1) + "A";
        app.push(unsigned);
        assertTrue(app.ok("AdminBreak", "status", "{}").getBoolean("paused"));
        // c3 is valid for the next minute and ends the pause, leaving a pending retirement for
        // break A.
        app.push(end("c3", now, now + 60_000));
        JSObject status = app.ok("AdminBreak", "status", "{}");
        assertFalse(status.getBoolean("paused"));
        JSONObject retire = status.getJSONObject("pending_retire");
        assertEquals(A, retire.getString("break_id"));
        String confirm = "{\"request_key\":\"" + retire.getString("request_key") + "\",\"break_id\":\"" + A + "\",\"subject\":\"rider-7\",\"backend\":\"https://backend.test\",\"installation_id\":\"" + installation + "\",\"generation\":";
        // confirmRetired must repeat the request key and the binding; generation 3 is refused,
        // while 2 clears the pending retirement.
        assertEquals("RETIREMENT_UNCONFIRMED", app.rejected("AdminBreak", "confirmRetired", confirm + "3}"));
        app.ok("AdminBreak", "confirmRetired", confirm + "2}");
        assertFalse(app.ok("AdminBreak", "status", "{}").has("pending_retire"));
    }

    @Test public void manualEndLiftsThePauseAndRetiresTheTicket() throws Exception {
        app.ok("AdminBreak", "prepare", ticket(A, "1", "qa-only-v1", installation));
        app.ok("AdminBreak", "pause", "{}");
        JSObject reply = app.ok("AdminBreak", "manualEnd", "{}");
        assertFalse(reply.getBoolean("paused"));
        // manualEnd lifts the pause but reports work_permission false.
        assertFalse(reply.getBoolean("work_permission"));
        assertFalse(app.ok("AdminBreak", "status", "{}").getBoolean("paused"));
        // After a manual end the same ticket, A with sequence 1, cannot be prepared again.
        assertEquals("TICKET_UNCONFIRMED", app.rejected("AdminBreak", "prepare", ticket(A, "1", "qa-only-v1", installation)));
    }

    @Test public void aCorruptStateFileReadsPausedAndManualEndRecoversIt() throws Exception {
        // Unparseable state is read as paused and flagged corrupt rather than failing, and
        // manualEnd leaves it unpaused.
        Files.write(new File(RuntimeEnvironment.getApplication().getNoBackupFilesDir(), "admin-break-v1.json").toPath(), "{broken".getBytes(StandardCharsets.UTF_8));
        JSObject status = app.ok("AdminBreak", "status", "{}");
        assertTrue(status.getBoolean("paused"));
        assertTrue(status.getBoolean("corrupt"));
        app.ok("AdminBreak", "manualEnd", "{}");
        assertFalse(app.ok("AdminBreak", "status", "{}").getBoolean("paused"));
    }

    @Test public void aSignatureHalfWithItsTopBitSetBecomesAPositiveInteger() {
        // raw is r then s, 32 bytes each: r starts with 0x80 and s is 1. DER integers are signed,
        // so r gains a leading 0 byte: sequence tag 0x30, its length, the integer tag, length 33,
        // then 0 and r's bytes. s ends the encoding, and der[1] counts every byte after the
        // two-byte header.
        byte[] raw = new byte[64];
        raw[0] = (byte) 0x80;
        raw[63] = 1;
        byte[] der = AdminBreakVerifier.der(raw);
        assertEquals(0x30, der[0]);
        assertEquals(33, der[3]);
        assertEquals(0, der[4]);
        assertEquals(1, der[der.length - 1]);
        assertEquals(der.length - 2, der[1]);
    }
}
