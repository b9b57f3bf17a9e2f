/*
 * Capacitor plugin that takes a PNG image as a base64 data URL together with a phone number,
 * writes the image to a cache file, and opens the system share chooser with a content URI for it.
 * The input is checked in stages: phone format, data-URL prefix and size, then the image's
 * dimensions and type read from its header. Each failure rejects the call with a fixed code.
 * Success only means the chooser was launched.
 */
package dev.togo.rider.share;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Base64;

import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

@CapacitorPlugin(name = "AmountShare")
public class AmountSharePlugin extends Plugin {
    @PluginMethod
    public void share(PluginCall call) {
        try {
            String value = call.getString("png"), phone = call.getString("phone");
            // Accepts 8 to 15 digits with no leading zero and no plus sign.
            if (phone == null || !phone.matches("[1-9][0-9]{7,14}")) {
                call.reject("INVALID_PHONE");
                return;
            }
            // The length cap bounds the string before decoding; 4,000,000 base64 characters decode
            // to about 3 MB.
            if (value == null || !value.startsWith("data:image/png;base64,") ||
                    value.length() > 4000000) {
                call.reject("INVALID_IMAGE");
                return;
            }
            // 22 is the length of the "data:image/png;base64," prefix. Invalid base64 throws here
            // and ends in SHARE_FAILED.
            byte[] bytes = Base64.decode(value.substring(22), Base64.DEFAULT);
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Only the header is parsed, so no full bitmap is allocated. Undecodable bytes leave
            // the width unset, which fails the check below.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
            if (options.outWidth < 1 || options.outWidth > 2000 ||
                    options.outHeight < 1 || options.outHeight > 2500 ||
                    !"image/png".equals(options.outMimeType)) {
                call.reject("INVALID_IMAGE");
                return;
            }
            File dir = new File(getContext().getCacheDir(), "amount-share");
            if (!dir.exists() && !dir.mkdirs()) throw new IOException("cache");
            // Remove cached shares older than a day
            File[] stale = dir.listFiles();
            if (stale != null) for (File f : stale)
                if (f.isFile() && f.lastModified() < System.currentTimeMillis() - 86400000L)
                    f.delete();
            // createTempFile gives each share a unique file name, so earlier shares are not
            // overwritten before the stale cleanup removes them.
            File file = File.createTempFile("amount-", ".png", dir);
            try (FileOutputStream output = new FileOutputStream(file)) {
                output.write(bytes);
            }
            // The authority must match a FileProvider declared in the manifest under the package
            // name plus ".fileprovider", or getUriForFile throws.
            Uri uri = FileProvider.getUriForFile(getContext(), getContext().getPackageName() +
                    ".fileprovider", file);
            Intent send = new Intent(Intent.ACTION_SEND).setType("image/png")
                    .putExtra(Intent.EXTRA_STREAM, uri).putExtra("jid", phone + "@s.whatsapp.net");
            // The URI is also set as ClipData on both the share intent and the chooser, so the
            // read-permission grant reaches the app the user picks.
            send.setClipData(ClipData.newRawUri("amount", uri));
            send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            Intent chooser = Intent.createChooser(send, "مشاركة").addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            chooser.setClipData(send.getClipData());
            getContext().startActivity(chooser);
            // recipientVerified is always false, because the code never learns which app or
            // contact received the image.
            call.resolve(new JSObject().put("launched", true).put("recipientVerified", false));
        }
        catch (ActivityNotFoundException error) { call.reject("SHARE_UNAVAILABLE"); }
        catch (Exception error) { call.reject("SHARE_FAILED"); }
    }
}
