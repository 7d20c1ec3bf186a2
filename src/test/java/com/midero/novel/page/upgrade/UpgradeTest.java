/*
 * Robolectric tests of PromptDialog.UpgradeChecker against the stub server. Without a newer
 * version, a check called with true only shows the up-to-date toast. With version 999 it shows
 * PromptDialog, confirming swaps it for DownloadDialog and starts UpgradeService. The test runs
 * that service itself, and it ends by closing the dialog and starting the installer for the
 * downloaded apk. tearDown sets the server's latest version back to 0 after each test.
 */
package com.midero.novel.page.upgrade;

import static com.midero.novel.StubServerHolder.idleUntil;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.widget.TextView;

import com.midero.novel.Constant;
import com.midero.novel.R;
import com.midero.novel.StubServerHolder;
import com.midero.novel.service.UpgradeService;
import com.midero.novel.utils.FileUtils;
import com.midero.novel.stub.StubServer;

import java.io.File;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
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

    @Test
    public void anUpToDateAppSaysSoOnlyWhenAsked() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The second argument is true here, the case where the toast is expected; the offer tests
        // call it with false.
        PromptDialog.UpgradeChecker.check(activity, true);
        idleUntil(() -> "已经是最新版本".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void aNewerVersionIsOfferedOnceDownloadedAndInstalled() throws Exception {
        server.setLatestVersion(999, null);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PromptDialog.UpgradeChecker.check(activity, false);
        idleUntil(() -> ShadowDialog.getLatestDialog() instanceof PromptDialog);

        Dialog prompt = ShadowDialog.getLatestDialog();
        // the app's start (InitializeService) is not what this test runs
        shadowOf(activity.getApplication()).clearStartedServices();
        prompt.findViewById(R.id.view_confirm).performClick();
        assertFalse(prompt.isShowing());
        assertTrue(ShadowDialog.getLatestDialog() instanceof DownloadDialog);
        Dialog download = ShadowDialog.getLatestDialog();

        // the download is UpgradeService's, its progress shown until the end closes the dialog
        Intent service = shadowOf(activity.getApplication()).getNextStartedService();
        assertEquals(UpgradeService.class.getName(), service.getComponent().getClassName());
        // Constant's paths stay those of the first test in this JVM, while FileProvider reads this
        // test's storage: point the storage where the apk goes, as on a device where it never moves
        String now = activity.getExternalFilesDir(null).getPath();
        String kept = new File(Constant.PATH_BASE).getParent();
        // appPart is how far this test's files dir reaches past the public storage root: if the
        // dir is root R plus suffix S, appPart is the length of S.
        int appPart = now.length() - Environment.getExternalStoragePublicDirectory(null).getPath().length();
        // Cutting that many characters off the parent of PATH_BASE gives the root its paths were
        // built under, which becomes the public storage dir, so FileProvider resolves the apk
        // where Constant put it.
        ShadowEnvironment.setExternalStoragePublicDirectory(Paths.get(kept.substring(0, kept.length() - appPart)));
        Robolectric.buildService(UpgradeService.class, service).create().startCommand(0, 1);
        // Waits until the download has closed its dialog and started an activity, the installer.
        idleUntil(() -> !download.isShowing() && shadowOf(activity.getApplication()).peekNextStartedActivity() != null);
        Intent install = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("100%", ((TextView) download.findViewById(R.id.tv_upgrade_progress)).getText().toString());
        File apk = FileUtils.getApkFile();
        // The apk on disk is 64 KiB, and the install intent's uri ends with its file name.
        assertEquals(64 * 1024, apk.length());
        assertTrue(install.getData().getPath().endsWith(apk.getName()));
    }

    @Test
    public void theOfferCanBeClosed() throws Exception {
        server.setLatestVersion(999, null);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PromptDialog.UpgradeChecker.check(activity, false);
        idleUntil(() -> ShadowDialog.getLatestDialog() instanceof PromptDialog);
        Dialog prompt = ShadowDialog.getLatestDialog();
        // The close icon dismisses the offer without starting a download.
        prompt.findViewById(R.id.ivDismiss).performClick();
        assertFalse(prompt.isShowing());
    }
}
