package com.midero.novel;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.support.v7.app.AppCompatDelegate;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.midero.novel.cache.AppPrefs;
import com.midero.novel.service.InitializeService;

/**
 * The Application: Fresco for the covers, then the start-up work that InitializeService runs.
 */
public class XsApp extends Application {

    private static XsApp instance;

    public static XsApp getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first, so getInstance() works for the code run below; it returns null before
        // onCreate.
        instance = this;
        // Fresco must be initialized before any drawee view is inflated.
        Fresco.initialize(this);
        InitializeService.start(this);
    }

    /**
     * Switches every activity between the day and the night resources, and keeps the choice.
     */
    public static void applyNightModel(boolean night) {
        AppPrefs.setNightMode(night);
        AppCompatDelegate.setDefaultNightMode(night ? AppCompatDelegate.MODE_NIGHT_YES : AppCompatDelegate.MODE_NIGHT_NO);
    }

    public int getVersionCode() {
        PackageInfo info = getPackageInfo();
        // Returns 0 when package info can't be read; getVersionName returns "" then.
        return info == null ? 0 : info.versionCode;
    }

    public String getVersionName() {
        PackageInfo info = getPackageInfo();
        return info == null ? "" : info.versionName;
    }

    /**
     * The channel the build was made for, from the UMENG_CHANNEL meta-data of the manifest.
     */
    public String getChannelName() {
        try {
            ApplicationInfo info = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            // A missing meta-data bundle or key gives "", the same as a lookup failure.
            if (info.metaData != null && info.metaData.get("UMENG_CHANNEL") != null) {
                return String.valueOf(info.metaData.get("UMENG_CHANNEL"));
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return "";
    }

    private PackageInfo getPackageInfo() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }
}
