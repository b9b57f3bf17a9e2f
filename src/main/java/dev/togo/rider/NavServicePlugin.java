/*
 * Exposes guidance controls to the Capacitor web layer. It starts and stops the foreground service
 * once location permission is granted, and passes route data and visibility to static methods of
 * NavForegroundService. It also reports and requests battery-optimization exemption, and supports
 * app updates. For an update, the web code can check whether installs are allowed, open the
 * matching settings screen, get the cache path to download into, and run verifyUpdate on the file.
 * Each method resolves or rejects the call with a short error code.
 */
package dev.togo.rider;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.PowerManager;
import android.provider.Settings;

import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.io.File;
import java.io.FileInputStream;
import java.security.MessageDigest;

@CapacitorPlugin(name="NavService",permissions=@Permission(alias="location",strings={Manifest.permission.ACCESS_FINE_LOCATION,Manifest.permission.ACCESS_COARSE_LOCATION})) public class NavServicePlugin extends Plugin{
    // Without the location grant the call is held and resumed in locationResult after the system
    // prompt, so the service is launched only once permission exists.
    @PluginMethod public void start(PluginCall call){ if(getPermissionState("location")!=PermissionState.GRANTED) requestPermissionForAlias("location",call,"locationResult"); else launch(call); }
    @PermissionCallback private void locationResult(PluginCall call){ if(getPermissionState("location")==PermissionState.GRANTED) launch(call); else call.reject("location-permission-required"); }
    // Android O and later use startForegroundService, earlier versions plain startService. Any
    // exception while starting is turned into a guidance-start-failed rejection.
    private void launch(PluginCall call){ try{ Intent in=new Intent(getContext(),NavForegroundService.class); if(android.os.Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.O) getContext().startForegroundService(in); else getContext().startService(in); call.resolve(); }catch(Exception e){ call.reject("guidance-start-failed",e); } }
    @PluginMethod public void stop(PluginCall call){ getContext().stopService(new Intent(getContext(),NavForegroundService.class)); call.resolve(); }
    // Resolves with accepted set to whatever NavForegroundService.update returns for the route
    // object.
    @PluginMethod public void setSteps(PluginCall call){ com.getcapacitor.JSObject route=call.getObject("route"); if(route==null) call.reject("route-required"); else call.resolve(new com.getcapacitor.JSObject().put("accepted",NavForegroundService.update(route))); }
    @PluginMethod public void clearRoute(PluginCall call){ NavForegroundService.clearRoute(); call.resolve(); }
    // The snapshot is rebuilt as a JSObject from its JSON text, and a null snapshot resolves as an
    // empty object.
    @PluginMethod public void getRouteSnapshot(PluginCall call){ org.json.JSONObject current=NavForegroundService.snapshot(); try{ call.resolve(current==null?new com.getcapacitor.JSObject():new com.getcapacitor.JSObject(current.toString())); }catch(Exception e){ call.reject("snapshot-unavailable",e); } }
    // The v flag defaults to true when absent.
    @PluginMethod public void setVisible(PluginCall call){ NavForegroundService.setVisible(call.getBoolean("v",true)); call.resolve(); }
    @PluginMethod public void batteryStatus(PluginCall call){ PowerManager power=(PowerManager)getContext().getSystemService(Context.POWER_SERVICE); call.resolve(new com.getcapacitor.JSObject().put("exempt",power.isIgnoringBatteryOptimizations(getContext().getPackageName()))); }

    @PluginMethod public void requestBatteryExemption(PluginCall call){
        try{
            PowerManager power=(PowerManager)getContext().getSystemService(Context.POWER_SERVICE);
            boolean already=power.isIgnoringBatteryOptimizations(getContext().getPackageName());
            // Prompts only when not already exempt. The result reports the earlier exemption state
            // and whether a prompt was shown, not the user's final choice.
            if(!already){
                // Ask the user to exempt this app from battery optimizations.
                Intent in=new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,Uri.parse("package:"+getContext().getPackageName()));
                // NEW_TASK is required because the activity is started from a context that is not
                // an activity.
                in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); getContext().startActivity(in);
            }
            call.resolve(new com.getcapacitor.JSObject().put("exempt",already).put("prompted",!already));
        }catch(Exception e){ call.reject("battery-exemption-unavailable",e); }
    }

    @PluginMethod public void canInstall(PluginCall call){
        // Below Android O the per-app install check is skipped and the result is true.
        call.resolve(new com.getcapacitor.JSObject().put("can",android.os.Build.VERSION.SDK_INT<android.os.Build.VERSION_CODES.O||getContext().getPackageManager().canRequestPackageInstalls()));
    }
    @PluginMethod public void openInstallSettings(PluginCall call){
        try{ Intent in=new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,Uri.parse("package:"+getContext().getPackageName())); in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); getContext().startActivity(in); call.resolve(); }catch(Exception e){ call.reject("install-settings-unavailable",e); }
    }
    @PluginMethod public void cacheDirectory(PluginCall call){
        call.resolve(new com.getcapacitor.JSObject().put("path", getContext().getCacheDir().getAbsolutePath()));
    }

    @PluginMethod public void verifyUpdate(PluginCall call){
        // Any failed check throws, and the catch rejects with one generic code, so the caller
        // never learns which check failed.
        try{
            String path=call.getString("path"), sha256=call.getString("sha256"), version=call.getString("version"); Integer requested=call.getInt("versionCode");
            // The hash must be exactly 64 lowercase hex characters, the same format built from the
            // digest below.
            if(path==null||sha256==null||!sha256.matches("[a-f0-9]{64}")||requested==null) throw new Exception("invalid-metadata");
            // A file: URI is reduced to its path. Both paths are canonicalized, resolving symlinks
            // and .. segments, so only the fixed update file in the cache directory passes.
            if(path.startsWith("file:")) path=Uri.parse(path).getPath(); File file=new File(path).getCanonicalFile(); File expected=new File(getContext().getCacheDir(),"togo-rider-update.apk").getCanonicalFile();
            if(!file.equals(expected)) throw new Exception("invalid-path");
            // The file is hashed in 32 KiB chunks rather than read whole into memory.
            MessageDigest digest=MessageDigest.getInstance("SHA-256"); try(FileInputStream in=new FileInputStream(file)){ byte[] buffer=new byte[32768]; int read; while((read=in.read(buffer))!=-1) digest.update(buffer,0,read); }
            // Each byte becomes two lowercase hex digits, e.g. 0x0a gives "0a"; b&255 stops
            // negative bytes from sign-extending.
            StringBuilder actual=new StringBuilder(); for(byte b:digest.digest()) actual.append(String.format("%02x",b&255));
            if(!sha256.equals(actual.toString())) throw new Exception("checksum-mismatch");
            // Android P and later use signing certificates, earlier versions signatures. The same
            // flag is used for installed and archive info so their signer lists can be compared.
            PackageManager pm=getContext().getPackageManager(); int flags=android.os.Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.P?PackageManager.GET_SIGNING_CERTIFICATES:PackageManager.GET_SIGNATURES;
            PackageInfo installed=pm.getPackageInfo(getContext().getPackageName(),flags), archive=pm.getPackageArchiveInfo(file.getPath(),flags);
            // The archive must be this app's package, carry the requested version name and code,
            // and have a code strictly above the installed one, so downgrades and same-version
            // reinstalls fail.
            if(archive==null||!getContext().getPackageName().equals(archive.packageName)||!version.equals(archive.versionName)||archive.versionCode!=requested||archive.versionCode<=installed.versionCode) throw new Exception("wrong-package-or-version");
            Signature[] installedSigners=android.os.Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.P?installed.signingInfo.getApkContentsSigners():installed.signatures;
            Signature[] archiveSigners=android.os.Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.P?archive.signingInfo.getApkContentsSigners():archive.signatures;
            // Installed app and archive must each have exactly one signer, and the two must be
            // equal.
            if(installedSigners==null||archiveSigners==null||installedSigners.length!=1||archiveSigners.length!=1||!installedSigners[0].equals(archiveSigners[0])) throw new Exception("wrong-signer");
            call.resolve(new com.getcapacitor.JSObject().put("verified",true));
        }catch(Exception e){ call.reject("update-verification-failed"); }
    }
}
