/*
 * Checks that starting the application queues a start of InitializeService, then runs that service
 * with the queued intent and waits until it has applied the night mode kept in AppPrefs and stored
 * a user alias.
 */
package com.midero.novel.service;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.app.AppCompatDelegate;

import com.midero.novel.cache.AppPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The start-up work XsApp hands to InitializeService, run as Android runs a started service. */
@RunWith(RobolectricTestRunner.class)
public class InitializeServiceTest {

    @Test
    public void theStartMakesTheDeviceIdAndAppliesTheKeptNightMode() throws Exception {
        AppPrefs.setNightMode(true);
        // The default is forced to "no" first, so a switch to "yes" can only come from the service
        // reading the kept preference.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        // Robolectric records a started service's intent instead of running it, so the test takes
        // that intent and runs the service itself.
        Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(InitializeService.class.getName(), start.getComponent().getClassName());
        Robolectric.buildService(InitializeService.class, start).create().startCommand(0, 1);
        // an IntentService works on its own thread
        long end = System.currentTimeMillis() + 10000;
        while (AppCompatDelegate.getDefaultNightMode() != AppCompatDelegate.MODE_NIGHT_YES && System.currentTimeMillis() < end) Thread.sleep(5);
        // The polling loop gives up after ten seconds; this assertion then fails if the mode never
        // changed.
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        assertTrue(AppPrefs.getUserAlias().startsWith("a_"));
    }
}
