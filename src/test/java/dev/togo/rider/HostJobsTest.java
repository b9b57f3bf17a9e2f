/*
 * Exercises the NavService, OutageEvidence and AmountShare plugins through the bridge, each test
 * on a fresh App and its application context. Robolectric shadows play the system's part: the
 * power manager's exemption flag, the package manager's install permission and archive info, the
 * global settings' boot count and the queue of started activities. Each test changes what Android
 * reports and then checks what the plugin did. The update test writes two identical files to the
 * cache directory and registers package info for each, so the accepted and rejected calls differ
 * only in path, hash, version code and signer.
 */
package dev.togo.rider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.net.Uri;
import android.os.PowerManager;
import android.provider.Settings;

import com.getcapacitor.JSObject;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Base64;

import javax.imageio.ImageIO;

/** Jobs 6-10 and 23: battery, update install, outage evidence, amount share. */
@RunWith(RobolectricTestRunner.class)
public class HostJobsTest {
    private App app;
    private Context context;

    /**
     * A new App per test gives each test its own activity, bridge and shadowed system services.
     */
    @Before public void setUp() {
        app = new App();
        context = app.activity.getApplication();
    }

    @Test public void batteryExemptionIsAskedForOnlyWhenMissing() throws Exception {
        // With no exemption recorded, batteryStatus reports false and requestBatteryExemption
        // opens the system prompt, which appears as the next started activity.
        assertFalse(app.ok("NavService", "batteryStatus", "{}").getBoolean("exempt"));
        assertTrue(app.ok("NavService", "requestBatteryExemption", "{}").getBoolean("prompted"));
        Intent asked = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, asked.getAction());
        assertEquals("package:dev.togo.rider", asked.getDataString());
        // Setting the shadow power manager's flag for this package plays the user's acceptance;
        // after it the same two calls report exempt and start nothing.
        shadowOf(context.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations("dev.togo.rider", true);
        assertTrue(app.ok("NavService", "batteryStatus", "{}").getBoolean("exempt"));
        assertFalse(app.ok("NavService", "requestBatteryExemption", "{}").getBoolean("prompted"));
        assertEquals(null, shadowOf(app.activity).getNextStartedActivity());
    }

    @Test public void installPermissionSettingsAndCacheDirectory() throws Exception {
        // canInstall follows the package manager's flag, which stays false until the shadow is
        // told that the app may request installs.
        assertFalse(app.ok("NavService", "canInstall", "{}").getBoolean("can"));
        shadowOf(context.getPackageManager()).setCanRequestPackageInstalls(true);
        assertTrue(app.ok("NavService", "canInstall", "{}").getBoolean("can"));
        app.ok("NavService", "openInstallSettings", "{}");
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(app.activity).getNextStartedActivity().getAction());
        // The path must be the context's own cache directory, the same one the update test writes
        // its files to.
        assertEquals(context.getCacheDir().getAbsolutePath(), app.ok("NavService", "cacheDirectory", "{}").getString("path"));
    }

    /**
     * Lower-case hex of the SHA-256 digest; b & 255 turns a negative byte such as -1 into 255, so
     * %02x prints ff rather than a sign-extended value.
     */
    private static String sha256(byte[] bytes) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes)) hex.append(String.format("%02x", b & 255));
        return hex.toString();
    }

    /**
     * Returns a SigningInfo holding one signature built from the given certificate string, so the
     * installed package and each archive can be given matching or differing signers.
     */
    private static SigningInfo signer(String certificate) {
        SigningInfo info = new SigningInfo();
        shadowOf(info).setSignatures(new Signature[] {new Signature(certificate)});
        return info;
    }

    /** Robolectric cannot read an archive's signer, so it is told what the archive holds. */
    private void archive(File file, int versionCode, String certificate) {
        PackageInfo info = new PackageInfo();
        info.packageName = "dev.togo.rider";
        info.versionName = "1.1";
        // The package name and versionName 1.1 match the call built in the update test, so the
        // version code and the signer are the fields the test varies.
        info.setLongVersionCode(versionCode);
        info.signingInfo = signer(certificate);
        shadowOf(context.getPackageManager()).setPackageArchiveInfo(file.getPath(), info);
    }

    @Test public void anUpdateIsVerifiedOnlyWhenEveryCheckMatches() throws Exception {
        // The installed package is registered again with a known signer, so that each archive's
        // signer can be compared with it.
        PackageInfo installed = context.getPackageManager().getPackageInfo("dev.togo.rider", 0);
        installed.signingInfo = signer("c0ffee");
        shadowOf(context.getPackageManager()).installPackage(installed);
        byte[] bytes = "update".getBytes();
        // Both files hold the same bytes and receive the same archive info, so a rejection of
        // other.apk can come only from its path.
        File update = new File(context.getCacheDir(), "togo-rider-update.apk"), other = new File(context.getCacheDir(), "other.apk");
        Files.write(update.toPath(), bytes);
        Files.write(other.toPath(), bytes);
        archive(update, 2, "c0ffee");
        archive(other, 2, "c0ffee");
        // call is the JSON up to the opening of the path value; each case appends a path and a
        // sha256 and then closes the object.
        String hash = sha256(bytes), call = "{\"version\":\"1.1\",\"versionCode\":2,\"path\":\"";
        assertTrue(app.ok("NavService", "verifyUpdate", call + "file://" + update + "\",\"sha256\":\"" + hash + "\"}").getBoolean("verified"));
        // Each wrong call differs in one checked value: the hash of other bytes, the other file,
        // the hash in upper case, or a versionCode of 1 against the archive's 2.
        for (String wrong : new String[] {
            call + update + "\",\"sha256\":\"" + sha256("other".getBytes()) + "\"}",
            call + other + "\",\"sha256\":\"" + hash + "\"}",
            call + update + "\",\"sha256\":\"" + hash.toUpperCase() + "\"}",
            call.replace("2,", "1,") + update + "\",\"sha256\":\"" + hash + "\"}"})
            assertEquals("update-verification-failed", app.rejected("NavService", "verifyUpdate", wrong));
        // Even when the call and the archive agree on version code 1, verification fails.
        archive(update, 1, "c0ffee");
        assertEquals("update-verification-failed", app.rejected("NavService", "verifyUpdate", call.replace("2,", "1,") + update + "\",\"sha256\":\"" + hash + "\"}"));
        // A signer that differs from the installed package's signer fails, even with the right
        // hash and version.
        archive(update, 2, "beef");
        assertEquals("update-verification-failed", app.rejected("NavService", "verifyUpdate", call + update + "\",\"sha256\":\"" + hash + "\"}"));
    }

    /**
     * The binding that both capture and list carry; list shows rows only for the scope they were
     * captured under.
     */
    private static final String SCOPE = "\"actor\":\"rider-7\",\"backend\":\"test\",\"data_url\":\"https://data.test/x\"";

    /**
     * Builds a capture call from the scope, an id equal to the event id, and exact, which is the
     * payload serialized and then quoted so it travels as one JSON string. Inside that string the
     * quote after test is escaped, so a later replace of "test" changes only the outer backend,
     * and the call's scope and its payload's binding then disagree.
     */
    private static String evidence(String event, String order, String kind) throws Exception {
        JSONObject payload = new JSONObject().put("schema", 1).put("event_id", event).put("order_id", order).put("kind", kind)
            .put("binding", new JSONObject("{" + SCOPE + "}")).put("gps", new JSONObject().put("lat", 30.0).put("lng", 31.0).put("accuracy", 8).put("fix_at", 1))
            .put("terms_source", "saved_unverified").put("actual_cash_minor", "12500").put("physical_confirmed", true).put("cash_confirmed", true)
            .put("original_row", 1).put("original_cache", 1).put("captured_at", 1).put("shift_id", "s1").put("order_version", 3);
        return "{" + SCOPE + ",\"id\":\"" + event + "\",\"exact\":" + JSONObject.quote(payload.toString()) + "}";
    }

    @Test public void evidenceIsCapturedOnceAndListedInOrder() throws Exception {
        JSONObject first = app.ok("OutageEvidence", "capture", evidence("e1", "o1", "delivery")).getJSONObject("value");
        assertEquals("local_evidence_only", first.getString("state"));
        assertFalse(first.getBoolean("server_recorded"));
        Thread.sleep(5);
        // A second capture of the same event, 5 ms later, returns the first record's saved_at, so
        // a repeat is answered from what was stored.
        assertEquals(first.getLong("saved_at"), app.ok("OutageEvidence", "capture", evidence("e1", "o1", "delivery")).getJSONObject("value").getLong("saved_at"));
        // Once o1 has evidence, another event for o1, the same event with another kind, an unknown
        // kind and a mismatched backend are all refused with EVIDENCE_HOLD.
        assertEquals("EVIDENCE_HOLD", app.rejected("OutageEvidence", "capture", evidence("e2", "o1", "delivery")));
        assertEquals("EVIDENCE_HOLD", app.rejected("OutageEvidence", "capture", evidence("e1", "o1", "pickup")));
        assertEquals("EVIDENCE_HOLD", app.rejected("OutageEvidence", "capture", evidence("e3", "o3", "lunch")));
        assertEquals("EVIDENCE_HOLD", app.rejected("OutageEvidence", "capture", evidence("e3", "o3", "pickup").replace("\"test\"", "\"prod\"")));
        // e0 sorts before e1 by id yet is listed second, so the list is not in id order.
        app.ok("OutageEvidence", "capture", evidence("e0", "o2", "pickup"));
        JSONArray rows = app.ok("OutageEvidence", "list", "{" + SCOPE + "}").getJSONArray("value");
        assertEquals(2, rows.length());
        assertEquals("e1", rows.getJSONObject(0).getString("id"));
        assertEquals("o2", rows.getJSONObject(1).getString("order_id"));
        // Another scope receives no rows, only the single marker PRESERVED_EVIDENCE_PENDING.
        assertEquals("[\"PRESERVED_EVIDENCE_PENDING\"]", app.ok("OutageEvidence", "list", "{\"actor\":\"rider-7\",\"backend\":\"new-20261110\",\"data_url\":\"https://rider-backend.example\"}").getJSONArray("value").toString());
        // The boot count stored in global settings is what clock reports as boot, with elapsed
        // given beside it.
        Settings.Global.putInt(context.getContentResolver(), Settings.Global.BOOT_COUNT, 7);
        JSONObject clock = app.ok("OutageEvidence", "clock", "{}").getJSONObject("value");
        assertEquals(7, clock.getInt("boot"));
        assertTrue(clock.has("elapsed"));
    }

    /**
     * Returns a blank ARGB PNG of the given size as a base64 data URL, the form that the share
     * call takes.
     */
    private static String png(int width, int height) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB), "png", out);
        return "data:image/png;base64," + Base64.getEncoder().encodeToString(out.toByteArray());
    }

    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the legacy bitmap shadow reads no MIME type
    @Test public void aCheckedPngIsSharedThroughTheFileProvider() throws Exception {
        assertTrue(app.ok("AmountShare", "share", "{\"png\":\"" + png(40, 20) + "\",\"phone\":\"201001234567\"}").getBoolean("launched"));
        Intent chooser = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The read grant sits on the chooser and its clip data carries the same URI, so the app
        // chosen there can open the file.
        assertTrue((chooser.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        // The URI comes from the app's file provider under amount_share, with a generated name
        // between amount- and .png.
        assertTrue(stream.toString().matches("content://dev\\.togo\\.rider\\.fileprovider/amount_share/amount-.*\\.png"));
        ClipData clip = chooser.getClipData();
        assertEquals(stream, clip.getItemAt(0).getUri());
        // The same digits without the leading 2 are refused with INVALID_PHONE.
        assertEquals("INVALID_PHONE", app.rejected("AmountShare", "share", "{\"png\":\"" + png(40, 20) + "\",\"phone\":\"01001234567\"}"));
        // Relabelling the data URL as jpeg while the bytes stay PNG is refused, and so is an image
        // 2001 pixels wide, although 40 by 20 passes.
        assertEquals("INVALID_IMAGE", app.rejected("AmountShare", "share", "{\"png\":\"" + png(40, 20).replace("png;", "jpeg;") + "\",\"phone\":\"201001234567\"}"));
        assertEquals("INVALID_IMAGE", app.rejected("AmountShare", "share", "{\"png\":\"" + png(2001, 20) + "\",\"phone\":\"201001234567\"}"));
    }
}
