/*
 * Holds the app's identity for the service in one process-wide instance. create reads the version
 * name and code from the package manager and replaces the instance. instance() then returns it and
 * throws until create has run. All fields are final, so a later create swaps in a whole new object
 * rather than changing the old one.
 */
package ru.pelraro.mrgservice;

import android.content.Context;
import android.content.pm.PackageInfo;

import androidx.annotation.NonNull;

/** The game as the server knows it: app id and secret, version name and code. */
public final class MRGSApplication {

    /**
     * Volatile, so an instance made by create on one thread is seen by instance() on another.
     */
    private static volatile MRGSApplication instance;

    private final String appId;
    private final String appSecret;
    private final String applicationVersion;
    private final String applicationBuild;

    private MRGSApplication(String appId, String appSecret, String applicationVersion, String applicationBuild) {
        this.appId = appId;
        this.appSecret = appSecret;
        this.applicationVersion = applicationVersion;
        this.applicationBuild = applicationBuild;
    }

    /** Made by MRGService's start; the version comes from the app's package. */
    @SuppressWarnings("deprecation")
    static MRGSApplication create(@NonNull Context context, @NonNull String appId, @NonNull String appSecret) {
        String version = "";
        String build = "";
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // A missing version name becomes the empty string. If the package lookup fails,
            // version and build both stay empty while appId and appSecret are still kept.
            version = info.versionName != null ? info.versionName : "";
            // versionCode is the deprecated int code, so build holds its decimal text, for example
            // "42".
            build = String.valueOf(info.versionCode);
        } catch (Exception e) {
            MRGSLog.error("MRGSApplication can not read the package info", e);
        }
        instance = new MRGSApplication(appId, appSecret, version, build);
        return instance;
    }

    /** The started app; throws before MRGService is started. */
    @NonNull
    public static MRGSApplication instance() {
        // Read once into a local, so the null check and the return use the same value.
        MRGSApplication result = instance;
        if (result == null) {
            throw new IllegalStateException("MRGService is not started");
        }
        return result;
    }

    public String getAppId() {
        return appId;
    }

    public String getAppSecret() {
        return appSecret;
    }

    public String getApplicationVersion() {
        return applicationVersion;
    }

    public String getApplicationBuild() {
        return applicationBuild;
    }
}
