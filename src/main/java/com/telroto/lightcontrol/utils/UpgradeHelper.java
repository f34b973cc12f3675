/*
 * Checks a server for a newer release of this app, downloads the package, confirms it is signed
 * with the same certificates as the installed app, and installs it through SuperUserRunner before
 * scheduling a relaunch and a reboot. checkAndUpgrade chains the steps: checkForUpgrade fetches a
 * package name, NetworkHelper downloads the file at getPackageUrl, and processApkUpdate installs
 * it. The static fields upgraded, savedVersion and afterUpgrade are shared by every call in the
 * process. downloadAndUpgrade is a separate path that hands the file to the system installer
 * screen instead.
 */
package com.telroto.lightcontrol.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.telroto.lightcontrol.function.Consumer;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashSet;

public class UpgradeHelper {
    public static final String UPGRADE_CHECK_URL = "http://upgrade-server.example/check/%s/%s";
    public static final String DEBUG_UPGRADE_CHECK_URL = "http://upgrade-server.example/check/%s/%s";
    /**
     * Set to true only after SuperUserRunner.install succeeds; processApkUpdate logs it but still
     * continues.
     */
    private static boolean upgraded;
    /**
     * Version being installed or already installed; while non-null, processApkUpdate returns
     * early, and it is reset to null when the install fails so a later attempt can retry.
     */
    private static String savedVersion;
    /**
     * Read by checkAndUpgrade when the download callback runs, not when checkAndUpgrade is called,
     * so it is run after a successful root install.
     */
    private static Runnable afterUpgrade;

    public static void setAfterUpgrade(Runnable afterUpgrade) {
        UpgradeHelper.afterUpgrade = afterUpgrade;
    }

    /**
     * Reads the public static PRODUCT_NAME field of the app's generated BuildConfig by reflection;
     * any failure, such as a missing class or field or a non-String value, falls back to the
     * package name.
     */
    public static String getProductName(Context context) {
        String packageName = context.getApplicationContext().getPackageName();
        String productName;
        try {
            Class<?> buildConfig = Class.forName(packageName + ".BuildConfig");
            Field field = buildConfig.getField("PRODUCT_NAME");
            productName = (String) field.get(null);
        } catch (Exception e) {
            productName = packageName;
        }
        return productName;
    }

    /**
     * Returns "unknown" when the package lookup fails.
     */
    public static String getVersionName(Context context) {
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return "unknown";
    }

    /**
     * Fills the product name and "release" into the check URL; the trimmed response text is passed
     * on as the package name, a null content becomes a NullPointerException, and download errors
     * go to callback.otherwise.
     */
    public static void checkForUpgrade(Context context, Consumer<String> callback) {
        NetworkHelper.downloadText(context, String.format(UPGRADE_CHECK_URL, getProductName(context), "release"), ((Consumer<FileHelper.TextContent>) content -> {
            if (content != null) {
                String packageName = content.getContent().trim();
                Log.i("UpgradeHelper", "Found package: " + packageName);
                callback.accept(packageName);
            } else {
                callback.otherwise(new NullPointerException("TextContent is null"));
            }
        }).otherwise(callback::otherwise));
    }

    public static String getPackageUrl(String version) {
        return String.format("http://upgrade-server.example/apk/%s", version);
    }

    /**
     * Example: "app-1.2.34-release.apk" gives version "1.2.34" and code 34, so the result is true
     * only if 34 exceeds the installed versionCode; a non-numeric last part or a failed lookup
     * gives false.
     */
    public static boolean checkPackage(Context context, String packageName) {
        if (packageName == null) return false;
        // The version sits between the first two dashes; its last dotted part is the version code
        int p = packageName.indexOf('-');
        if (p < 0) return false;
        int p2 = packageName.indexOf('-', p + 1);
        if (p2 < 0) return false;
        String version = packageName.substring(p + 1, p2);
        int v = version.lastIndexOf('.');
        if (v < 0) return false;
        try {
            int versionCode = Integer.parseInt(version.substring(v + 1));
            try {
                return versionCode > context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (NumberFormatException e) {
        }
        return false;
    }

    public static void downloadPackage(Context context, String packageName, Consumer<File> callback) {
        // A null input ends the download without calling callback.
        NetworkHelper.downloadFile(context, getPackageUrl(packageName), input -> {
            if (input != null) {
                FileHelper.processNamedInputStream(context, input, callback);
            }
        });
    }

    /**
     * Signatures are compared as sets, so order and duplicates do not matter; a missing or empty
     * array on either side, or any exception, gives false.
     */
    private static boolean isSignedLikeThisApp(Context context, File file) {
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo archive = pm.getPackageArchiveInfo(file.getPath(), PackageManager.GET_SIGNATURES);
            PackageInfo installed = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            if (archive == null || archive.signatures == null || archive.signatures.length == 0
                    || installed.signatures == null || installed.signatures.length == 0) return false;
            return new HashSet<Signature>(Arrays.asList(archive.signatures))
                    .equals(new HashSet<Signature>(Arrays.asList(installed.signatures)));
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public static void restartAppAfter(Context context, int afterSeconds) {
        AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        // ELAPSED_REALTIME counts from boot and does not wake the device; for example,
        // afterSeconds 11 fires 11000 ms after now.
        mgr.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + afterSeconds * 1000, pendingIntent);
    }

    /**
     * The name must contain two dashes, and the text between them is the version name; the update
     * is skipped when that equals the installed versionName or savedVersion is already set.
     */
    public static void processApkUpdate(Context context, FileHelper.NamedInput input, Runnable afterUpgrade){
        if (input == null) {
            Log.e("Upgrade", "Failed to download package");
        } else {
            if (upgraded) Log.i("Upgrade", "Already upgraded");
            String fileName = input.getName();
            int k1 = fileName.indexOf('-');
            int k2 = fileName.indexOf('-', k1 + 1);
            if (k1 < 0 || k2 < 0) {
                Log.e("Upgrade", "Unexpected package name " + fileName);
                return;
            }
            String version = fileName.substring(k1 + 1, k2);
            if (savedVersion != null || version.equals(getVersionName(context))) return;
            Log.i("USB", "Upgrading " + fileName);
            FileHelper.processNamedInputStream(context, input, file -> {
                if (file == null) {
                    Log.e("Upgrade", "Failed to download package");
                } else if (!isSignedLikeThisApp(context, file)) {
                    Log.e("Upgrade", "Package signature does not match " + fileName);
                } else {
                    // Set before installing so callbacks that arrive meanwhile return early at the
                    // savedVersion check.
                    savedVersion = version;
                    if (SuperUserRunner.install(file.getPath())) {
                        // The relaunch alarm at 11 seconds is set before the reboot posted at 10
                        // seconds, so it is registered before the reboot happens.
                        restartAppAfter(context, 11);
                        CustomExceptionHandler.getInstance().rebooting();
                        upgraded = true;
                        CustomExceptionHandler.uploadLog("Upgraded");
                        new Handler(Looper.getMainLooper()).postDelayed(SuperUserRunner::reboot, 10 * 1000);
                        if (afterUpgrade != null) afterUpgrade.run();
                    } else {
                        savedVersion = null;
                    }
                }
            });
        }
    }

    public static void checkAndUpgrade(Context context) {
        // Downloads the package named by the server and hands the input to processApkUpdate with
        // the current afterUpgrade.
        checkForUpgrade(context, packageName -> NetworkHelper.downloadFile(context, getPackageUrl(packageName), input -> processApkUpdate(context, input, afterUpgrade)));
    }

    /**
     * Opens the system installer through a content URI from the FileProvider with authority
     * package name plus ".fileprovider"; the read grant lets the installer open the file, and
     * NEW_TASK allows starting from a non-Activity context.
     */
    public static void upgradeApk(Context context, File file) {
        Intent install = new Intent(Intent.ACTION_VIEW);
        install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        install.setDataAndType(FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file), "application/vnd.android.package-archive");

        context.startActivity(install);
    }

    public static void downloadAndUpgrade(Context context, String packageName) {
        downloadPackage(context, packageName, file -> upgradeApk(context, file));
    }
}
