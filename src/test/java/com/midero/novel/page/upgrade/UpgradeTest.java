package com.midero.novel.page.upgrade;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;

import com.midero.novel.R;
import com.midero.novel.StubServerHolder;
import com.midero.novel.stub.StubServer;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The upgrade check against the stub server, the prompt, and the download that ends in the installer. */
@RunWith(RobolectricTestRunner.class)
public class UpgradeTest {
    private StubServer server;

    @Before
    public void setUp() {
        server = StubServerHolder.get();
    }

    @After
    public void tearDown() {
        server.setLatestVersion(0, null);
    }

    private static void idleUntil(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!done.call()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }

    @Test
    public void anUpToDateAppSaysSoOnlyWhenAsked() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AppUpgrader.checkAppUpgrade(activity, true);
        idleUntil(() -> "已经是最新版本".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void aNewerVersionIsOfferedOnceDownloadedAndInstalled() throws Exception {
        server.setLatestVersion(999, null);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // the main screen checks twice as it starts; one prompt shows
        AppUpgrader.checkAppUpgrade(activity, false);
        AppUpgrader.checkAppUpgrade(activity, false);
        idleUntil(() -> ShadowDialog.getLatestDialog() instanceof PromptDialog);
        assertEquals(1, ShadowDialog.getShownDialogs().size());

        Dialog prompt = ShadowDialog.getLatestDialog();
        prompt.findViewById(R.id.view_confirm).performClick();
        assertFalse(prompt.isShowing());
        assertTrue(ShadowDialog.getLatestDialog() instanceof DownloadDialog);
        Dialog download = ShadowDialog.getLatestDialog();

        idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertFalse(download.isShowing());
        assertEquals(64 * 1024, DownloadDialog.apkFile(activity).length());
    }

    @Test
    public void theOfferCanBeClosed() throws Exception {
        server.setLatestVersion(999, null);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AppUpgrader.checkAppUpgrade(activity, false);
        idleUntil(() -> ShadowDialog.getLatestDialog() instanceof PromptDialog);
        Dialog prompt = ShadowDialog.getLatestDialog();
        prompt.findViewById(R.id.ivDismiss).performClick();
        assertFalse(prompt.isShowing());
    }
}
