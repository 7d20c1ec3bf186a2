package com.midero.novel;

import com.facebook.soloader.SoLoader;

/** Robolectric's Application (see robolectric.properties): no native .so loading on the JVM. */
public class TestApp extends XsApp {
    @Override public void onCreate() {
        // Must run before super.onCreate() so any SoLoader use there runs in test mode.
        SoLoader.setInTestMode();
        super.onCreate();
    }
}
