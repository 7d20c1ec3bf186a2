/*
 * Robolectric tests that drive SettingsActivity the way a caller starts it, clicking each settings
 * row and checking what results: the stored AppPrefs value, the row's description text, a dialog,
 * a toast, or a started activity. Each test gets the shared StubServer, starts logged out, and
 * uses a fresh plain Activity as its caller. openSettings captures the intent that
 * SettingsActivity.start fires from that caller, builds the page from it and idles the main
 * looper. Push tests broadcast JPush-style intents through the caller and then read what AppPrefs
 * kept. Checks that depend on a server reply or background work wait with idleUntil instead of a
 * single idle.
 */
package com.midero.novel.page.settings;

import static com.midero.novel.StubServerHolder.idleUntil;
import static com.midero.novel.StubServerHolder.login;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.RecyclerView;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.cache.common.SimpleCacheKey;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.midero.novel.Constant;
import com.midero.novel.R;
import com.midero.novel.StubServerHolder;
import com.midero.novel.XsApp;
import com.midero.novel.cache.AppPrefs;
import com.midero.novel.manager.UserManager;
import com.midero.novel.page.dialog.CustomerServiceDialog;
import com.midero.novel.page.feedback.FeedBackListActivity;
import com.midero.novel.page.splash.SplashActivity;
import com.midero.novel.page.upgrade.PromptDialog;
import com.midero.novel.page.website.WebsiteActivity;
import com.midero.novel.utils.FileUtils;
import com.midero.novel.stub.StubServer;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The settings page opened as the drawer opens it, each row clicked as a user would. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * The shared stub server, used to change the latest version it reports and as the expected
     * prefix of page urls.
     */
    private StubServer server;
    /**
     * A bare activity whose shadow records the intents started from it, so each page can be built
     * from the intent the app itself built.
     */
    private Activity caller;

    @Before
    public void setUp() {
        server = StubServerHolder.get();
        // Tests start as a guest; logoutEndsTheSession logs in on its own before opening the page.
        UserManager.INSTANCE.logout();
        caller = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        // Puts the server's latest version back to 0, so the 999 set in
        // aNewerVersionOnTheServerIsOffered does not make a later check in this JVM find an
        // upgrade.
        server.setLatestVersion(0, null);
    }

    private SettingsActivity openSettings() {
        // Going through start() means the test also covers the intent and extras that start()
        // builds, not just the activity class.
        SettingsActivity.start(caller);
        Intent intent = shadowOf(caller).getNextStartedActivity();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        // Runs the work the page posts while opening, so row descriptions are filled before a test
        // reads them.
        shadowOf(Looper.getMainLooper()).idle();
        return settings;
    }

    /**
     * row is the id of a whole settings row; tv_desc is looked up inside that row, so rows can
     * share the inner id, and a row without one fails with a NullPointerException.
     */
    private static String desc(Activity activity, int row) {
        return ((TextView) activity.findViewById(row).findViewById(R.id.tv_desc)).getText().toString();
    }

    @Test
    public void theSortTypeChosenIsKeptAndShown() {
        SettingsActivity settings = openSettings();
        settings.findViewById(R.id.sv_sort).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof SortTypeDialog);
        // Picking the update-time entry dismisses the dialog, stores sort type 2 and shows 更新时间 as
        // the row's description.
        dialog.findViewById(R.id.tv_update_recent).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(2, AppPrefs.getBookSortType());
        assertEquals("更新时间", desc(settings, R.id.sv_sort));
    }

    @Test
    public void nightModeAppliesAndPersists() {
        // Assumes night mode starts off; the one click both stores the flag and switches
        // AppCompatDelegate's default mode, so no restart is needed to see it.
        openSettings().findViewById(R.id.sv_night).performClick();
        assertTrue(AppPrefs.isNightMode());
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        // reopened, the page switches it back off
        openSettings().findViewById(R.id.sv_night).performClick();
        assertFalse(AppPrefs.isNightMode());
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode());
    }

    @Test
    public void clearingTheCacheEmptiesItAndShowsTheNewSize() throws Exception {
        // Writes a 200 KiB entry under the key "cover" into Fresco's main disk cache, so the size
        // shown before clearing is more than zero.
        Fresco.getImagePipelineFactory().getMainFileCache().insert(new SimpleCacheKey("cover"),
                os -> os.write(new byte[200 * 1024]));
        SettingsActivity settings = openSettings();
        // The cache size is filled in after the page opens, so the test waits for the text instead
        // of reading it at once.
        idleUntil(() -> desc(settings, R.id.sv_clean).length() > 0);
        String before = desc(settings, R.id.sv_clean);
        settings.findViewById(R.id.sv_clean).performClick();
        idleUntil(() -> "网络缓存已经清理".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(Fresco.getImagePipelineFactory().getMainFileCache().hasKey(new SimpleCacheKey("cover")));
        // After clearing, the row must show exactly what formatFileSize(0) prints; with 200 KiB
        // present before, the earlier text must differ.
        idleUntil(() -> FileUtils.formatFileSize(0).equals(desc(settings, R.id.sv_clean)));
        assertNotEquals(before, desc(settings, R.id.sv_clean));
    }

    @Test
    public void aNewerVersionOnTheServerIsOffered() throws Exception {
        // 999 is above the app's own version code, so a check finds an upgrade.
        server.setLatestVersion(999, null);
        SettingsActivity settings = openSettings();
        // The row shows the installed app's version name, not the one the server offers.
        assertEquals("1.0.0", desc(settings, R.id.sv_upgrade));
        settings.findViewById(R.id.sv_upgrade).performClick();
        idleUntil(() -> ShadowDialog.getLatestDialog() instanceof PromptDialog);
    }

    @Test
    public void pushMessagesCanBeTurnedOff() {
        openSettings().findViewById(R.id.sv_message).performClick();
        assertFalse(AppPrefs.isPostMessage());
        // Clears the stored message first, so an empty value at the end shows the broadcast was
        // ignored, not left over.
        AppPrefs.setJpushMsg("");
        caller.sendBroadcast(new Intent("cn.jpush.android.intent.MESSAGE_RECEIVED")
                .putExtra("cn.jpush.android.MESSAGE", "{\"type\":4,\"desc\":\"新书上架\"}"));
        shadowOf(Looper.getMainLooper()).idle();
        // With push messages off, the received type-4 message is not stored.
        assertEquals("", AppPrefs.getJpushMsg());
    }

    @Test
    public void aPushMessageIsKeptForTheMainScreen() {
        AppPrefs.setPostMessage(true);
        AppPrefs.setJpushMsg("");
        String msg = "{\"type\":4,\"desc\":\"新书上架\"}";
        caller.sendBroadcast(new Intent("cn.jpush.android.intent.MESSAGE_RECEIVED").putExtra("cn.jpush.android.MESSAGE", msg));
        shadowOf(Looper.getMainLooper()).idle();
        // With push messages on, the raw JSON is kept unchanged for the main screen to read.
        assertEquals(msg, AppPrefs.getJpushMsg());
    }

    @Test
    public void aPushWithABookIdOpensTheAppOnThatBook() {
        String extras = "{\"type\":2,\"book_id\":1}";
        caller.sendBroadcast(new Intent("cn.jpush.android.intent.NOTIFICATION_OPENED").putExtra("cn.jpush.android.EXTRA", extras));
        shadowOf(Looper.getMainLooper()).idle();
        // SplashActivity hands the extras to MainActivity, which opens the book (MainShellTest)
        Intent started = shadowOf(XsApp.getInstance()).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(extras, started.getStringExtra("PUSH_EXTRAS"));
    }

    @Test
    public void autoPayIsSwitched() {
        // Reads the current value instead of assuming a default, so the check holds whichever way
        // the preference starts.
        boolean was = AppPrefs.isAutoBuy();
        openSettings().findViewById(R.id.mPayAutoSv).performClick();
        assertEquals(!was, AppPrefs.isAutoBuy());
    }

    @Test
    public void theAgreementPageLoadsItsUrl() {
        SettingsActivity settings = openSettings();
        settings.findViewById(R.id.sv_agreement).performClick();
        Intent intent = shadowOf(settings).getNextStartedActivity();
        WebsiteActivity page = Robolectric.buildActivity(WebsiteActivity.class, intent).setup().get();
        WebView web = page.findViewById(R.id.ww_website);
        assertEquals(Constant.AGREEMENTURL, shadowOf(web).getLastLoadedUrl());
        // The agreement url has to begin with the stub server's url, so the page loads from the
        // server these tests run against.
        assertTrue(Constant.AGREEMENTURL.startsWith(server.url()));
    }

    @Test
    public void feedbackSentShowsInTheFeedbackList() throws Exception {
        SettingsActivity settings = openSettings();
        settings.findViewById(R.id.sv_feedback).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof CustomerServiceDialog);
        ((EditText) dialog.findViewById(R.id.mServiceContentEt)).setText("书架打不开");
        // Submitting sends the typed text to the server; the success toast marks the reply as
        // arrived.
        dialog.findViewById(R.id.mServiceSubmitTv).performClick();
        idleUntil(() -> "提交成功，客服会尽快处理".equals(ShadowToast.getTextOfLatestToast()));

        FeedBackListActivity.FeedBackListLauncher.launch(settings);
        Intent intent = shadowOf(settings).getNextStartedActivity();
        FeedBackListActivity list = Robolectric.buildActivity(FeedBackListActivity.class, intent).setup().get();
        RecyclerView rows = list.findViewById(R.id.mFeedlistRv);
        idleUntil(() -> rows.getAdapter().getItemCount() == 1);
        // A RecyclerView creates no child views until it is measured and laid out; afterwards
        // child 0 is the only row.
        rows.measure(0, 0);
        rows.layout(0, 0, 1080, 1920);
        assertEquals("书架打不开", ((TextView) rows.getChildAt(0).findViewById(R.id.mFeedContentTv)).getText().toString());
    }

    @Test
    public void noFeedbackYetShowsTheEmptyList() throws Exception {
        // Logs in with a number that has no feedback on the server, so the list falls back to its
        // empty tip.
        login("13900000341");
        FeedBackListActivity.FeedBackListLauncher.launch(caller);
        FeedBackListActivity list = Robolectric.buildActivity(FeedBackListActivity.class, shadowOf(caller).getNextStartedActivity()).setup().get();
        TextView tips = list.findViewById(R.id.tvTips);
        idleUntil(() -> "您还没有给我们意见哦".equals(tips.getText().toString()));
    }

    @Test
    public void logoutEndsTheSession() throws Exception {
        String mobile = "13900000021";
        login(mobile);
        SettingsActivity settings = openSettings();
        settings.findViewById(R.id.mLogoutBtn).performClick();
        // One click ends the session in UserManager and finishes the settings page.
        assertFalse(UserManager.INSTANCE.isLogin());
        assertTrue(settings.isFinishing());
    }
}
