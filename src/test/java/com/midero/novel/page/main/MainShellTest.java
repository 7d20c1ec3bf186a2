/*
 * Drives MainActivity and the screens around it under Robolectric against a stub server. It checks
 * tab switching, push payload routing, the drawer and the back key, text-file import, pop-ups and
 * the gift dialogs. setUp gets the stub server, runs the returningUser setup and logs out, so each
 * test starts with no account. Every activity built through main() has its controller recorded, so
 * tearDown can destroy them all. Time moves only when a test idles the main looper through
 * idleFor, frames or idleUntil, and started screens are read off the shadow activity's queue of
 * started intents.
 */
package com.midero.novel.page.main;

import static com.midero.novel.Screens.destroy;
import static com.midero.novel.Screens.readView;
import static com.midero.novel.Screens.returningUser;
import static com.midero.novel.Screens.withText;
import static com.midero.novel.StubServerHolder.await;
import static com.midero.novel.StubServerHolder.idleUntil;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.midero.novel.R;
import com.midero.novel.StubServerHolder;
import com.midero.novel.XsApp;
import com.midero.novel.api.NovelApi;
import com.midero.novel.bean.Books;
import com.midero.novel.bean.LoginResp;
import com.midero.novel.bean.support.ChangeTabEvent;
import com.midero.novel.bean.support.OpenDrawerEvent;
import com.midero.novel.cache.AppPrefs;
import com.midero.novel.db.BookDao;
import com.midero.novel.manager.UserManager;
import com.midero.novel.page.detail.BookDetailActivity;
import com.midero.novel.page.login.LoginActivity;
import com.midero.novel.page.main.drawer.MainDrawerView;
import com.midero.novel.page.main.paihang.PaihangView;
import com.midero.novel.page.main.quanzi.QuanziView;
import com.midero.novel.page.main.shucheng.newimpl.SCView;
import com.midero.novel.page.main.shujia.ShujiaView;
import com.midero.novel.page.main.shujia.anim.BookAnimView;
import com.midero.novel.page.main.view.TabView;
import com.midero.novel.page.myaccount.RedPaperDialog;
import com.midero.novel.page.personalinfo.PersonalInfoActivity;
import com.midero.novel.page.pushprompt.PushPromptActivity;
import com.midero.novel.page.splash.SplashActivity;
import com.midero.novel.page.userPrefs.UserPrefsActivity;
import com.midero.novel.page.vip.VipActivityDialog;
import com.midero.novel.utils.PrefsProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;
import com.midero.novel.cache.BookDownloadStore;
import com.midero.novel.page.read.ReadActivity;
import android.support.v7.widget.RecyclerView;

/** The main shell: the splash, the tabs, push messages, the drawer, the back key and the gift dialogs. */
@RunWith(RobolectricTestRunner.class)
public class MainShellTest {
    /**
     * Holds every controller built through main() or added by hand, so tearDown can destroy them
     * all, even when an assertion failed partway through a test.
     */
    private final List<ActivityController<?>> controllers = new ArrayList<>();
    /**
     * Tab events received while this object is registered on the default EventBus; only the gift
     * test registers, so in every other test this list stays empty.
     */
    private final List<ChangeTabEvent> tabEvents = new ArrayList<>();

    /**
     * EventBus calls this for each posted ChangeTabEvent, but only after register(this) has run;
     * without that call nothing reaches it.
     */
    @Subscribe
    public void onTab(ChangeTabEvent event) {
        tabEvents.add(event);
    }

    @Before
    public void setUp() {
        // Obtained first, so the stub server is in place before any screen or API call in the test
        // sends a request.
        StubServerHolder.get();
        returningUser();
        // Logging out drops any account left by an earlier test, so screens open in their guest
        // state unless a test logs in itself.
        UserManager.INSTANCE.logout();
    }

    @After
    public void tearDown() {
        destroy(controllers);
        // Guarded by isRegistered because only the gift test registers this object on the bus.
        if (EventBus.getDefault().isRegistered(this)) EventBus.getDefault().unregister(this);
    }

    /**
     * Builds MainActivity with or without a launch intent and records the controller for tearDown.
     * It then runs setup, which takes the activity through create, start and resume, before
     * returning it.
     */
    private MainActivity main(Intent intent) {
        ActivityController<MainActivity> c = intent == null
                ? Robolectric.buildActivity(MainActivity.class) : Robolectric.buildActivity(MainActivity.class, intent);
        controllers.add(c);
        return c.setup().get();
    }

    private static void idleFor(long millis) {
        // Advances the paused main looper's clock by the given time and runs every task and
        // delayed message that falls due within it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Lets a second of frames pass, drawing each, as the drawer's slide moves on draw. */
    private static void frames(Activity activity) {
        View decor = activity.getWindow().getDecorView();
        // Each side is at least 1 because a decor view that is not yet laid out reports a width or
        // height of 0, and Bitmap.createBitmap rejects zero sizes.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // 60 steps of 16 ms make 960 ms, close to one second at 60 frames a second. Drawing after
        // each step lets an animation that advances on draw move forward.
        for (int i = 0; i < 60; i++) {
            idleFor(16);
            decor.draw(canvas);
        }
    }

    private static View page(MainActivity activity) {
        // Returns the single page in the content container; the count check fails the test if an
        // old page is still attached beside the new one.
        ViewGroup container = activity.findViewById(R.id.mContentContainerView);
        assertEquals(1, container.getChildCount());
        return container.getChildAt(0);
    }

    private static TabView tab(MainActivity activity, int id) {
        return activity.findViewById(id);
    }

    private static Intent nextStarted(Activity activity) {
        // Removes the next started intent from the queue, so a later call sees the one after it,
        // or null when none is left.
        return shadowOf(activity).getNextStartedActivity();
    }

    private static String startedClass(Intent intent) {
        // Gives the target class name, or null for a missing intent or one without a component, so
        // a test can compare the result without first checking for null.
        return intent == null || intent.getComponent() == null ? null : intent.getComponent().getClassName();
    }

    @Test
    public void theSplashHandsPushExtrasToTheMainScreen() {
        // A plain Activity serves only as the context that starts the splash.
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        SplashActivity.start(caller, "{\"type\":5}");
        Intent toSplash = nextStarted(caller);
        assertEquals(SplashActivity.class.getName(), startedClass(toSplash));

        // Only create runs here, so the splash must forward the intent and finish during onCreate
        // itself.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, toSplash).create().get();
        assertTrue(splash.isFinishing());
        Intent toMain = nextStarted(splash);
        assertEquals(MainActivity.class.getName(), startedClass(toMain));
        // The push payload must reach MainActivity unchanged under the PUSH_EXTRAS key.
        assertEquals("{\"type\":5}", toMain.getStringExtra("PUSH_EXTRAS"));
    }

    @Test
    public void theShelfOpensFirstAndEachTabShowsItsOwnPage() {
        MainActivity activity = main(null);
        // Without an intent, the shelf tab is the one selected at start.
        assertTrue(tab(activity, R.id.mShujiaTabView).isSelected());
        View shelf = page(activity);
        assertTrue(shelf instanceof ShujiaView);

        tab(activity, R.id.mShuchengTabView).performClick();
        assertTrue(page(activity) instanceof SCView);
        assertFalse(tab(activity, R.id.mShujiaTabView).isSelected());
        assertTrue(tab(activity, R.id.mShuchengTabView).isSelected());
        // Switching tabs detaches the previous page from its parent instead of keeping it hidden
        // in the container.
        assertNull(shelf.getParent());

        tab(activity, R.id.mFenleiTabView).performClick();
        assertTrue(page(activity) instanceof QuanziView);
        tab(activity, R.id.mPaihangTabView).performClick();
        assertTrue(page(activity) instanceof PaihangView);

        // a page is made once and shown again when its tab comes back
        tab(activity, R.id.mShujiaTabView).performClick();
        // assertSame, not a type check, proves the first shelf instance is reused. Clicking the
        // already selected tab again also keeps that same instance.
        assertSame(shelf, page(activity));
        tab(activity, R.id.mShujiaTabView).performClick();
        assertSame(shelf, page(activity));
        // The activity reports the visible page's name as its own.
        assertEquals(((ShujiaView) shelf).getPageName(), activity.getPageName());
    }

    @Test
    public void aTabEventSwitchesTheTab() {
        MainActivity activity = main(null);
        // No idling follows the post, so the delivery and the tab switch have both run by the time
        // the next line checks the tab.
        EventBus.getDefault().post(new ChangeTabEvent(ChangeTabEvent.TAB_SHUCHENG));
        assertTrue(tab(activity, R.id.mShuchengTabView).isSelected());
        assertTrue(page(activity) instanceof SCView);
        EventBus.getDefault().post(new ChangeTabEvent(ChangeTabEvent.TAB_PAIHANG));
        assertTrue(page(activity) instanceof PaihangView);
    }

    @Test
    public void pushExtrasOpenTheBookOrTheTab() {
        Context app = XsApp.getInstance();
        // Starts MainActivity from the application context. Because that context has no activity
        // task to join, the intent must carry FLAG_ACTIVITY_NEW_TASK, which the next lines check.
        MainActivity.Companion.invoke(app, "{\"type\":2,\"book_id\":7}");
        Intent intent = shadowOf(XsApp.getInstance()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), startedClass(intent));
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        MainActivity activity = main(intent);
        // A type 2 payload with a book id opens the book detail screen while the activity is being
        // created.
        assertEquals(BookDetailActivity.class.getName(), startedClass(nextStarted(activity)));

        // the running screen gets later pushes through onNewIntent
        Intent toStore = new Intent(activity, MainActivity.class).putExtra("PUSH_EXTRAS", "{\"type\":5}");
        // newIntent on the first recorded controller delivers the push to the activity that is
        // already running, without building a new one.
        controllers.get(0).newIntent(toStore);
        assertTrue(tab(activity, R.id.mShuchengTabView).isSelected());
        // a book id of 0 opens nothing, and a broken payload is ignored
        controllers.get(0).newIntent(new Intent(activity, MainActivity.class).putExtra("PUSH_EXTRAS", "{\"type\":2,\"book_id\":0}"));
        controllers.get(0).newIntent(new Intent(activity, MainActivity.class).putExtra("PUSH_EXTRAS", "not json"));
        // The detail screen was already taken off the queue, so null here means neither the zero
        // id nor the malformed payload started anything.
        assertNull(nextStarted(activity));
    }

    @Test
    public void aStoredPromptPushIsShownOnceInItsOwnScreen() {
        // A stored type 4 message is read when MainActivity starts, handed to PushPromptActivity
        // and then cleared to an empty string, which is why it is shown only once.
        AppPrefs.setJpushMsg("{\"type\":4,\"desc\":\"新书《星河远航》已上架\"}");
        MainActivity activity = main(null);
        Intent intent = nextStarted(activity);
        assertEquals(PushPromptActivity.class.getName(), startedClass(intent));
        assertEquals("", AppPrefs.getJpushMsg());

        ActivityController<PushPromptActivity> c = Robolectric.buildActivity(PushPromptActivity.class, intent);
        controllers.add(c);
        PushPromptActivity prompt = c.setup().get();
        // The prompt shows the desc field of the stored message.
        assertEquals("新书《星河远航》已上架", ((TextView) prompt.findViewById(R.id.mPromptContentTv)).getText().toString());
        prompt.findViewById(R.id.mPromptConfirmBtn).performClick();
        assertTrue(prompt.isFinishing());
    }

    @Test
    public void theFirstLaunchAsksForTheReadingSexOnce() {
        // Clearing the secondary preferences makes the app treat this as its first launch.
        PrefsProvider.secondaryPrefs.getPrefs().edit().clear().commit();
        MainActivity activity = main(null);
        Intent intent = nextStarted(activity);
        assertEquals(UserPrefsActivity.class.getName(), startedClass(intent));
        assertTrue(intent.getBooleanExtra("ONLY_SET_SEX", false));
        // The first-open flag is cleared as soon as the prompt starts, so the second MainActivity
        // below starts no UserPrefsActivity.
        assertFalse(AppPrefs.isOpenFirstTime());

        MainActivity again = main(null);
        assertNotEquals(UserPrefsActivity.class.getName(), startedClass(nextStarted(again)));
    }

    @Test
    public void backAsksOnceBeforeLeavingAndClosesTheDrawerFirst() {
        MainActivity activity = main(null);
        DrawerLayout drawer = activity.findViewById(R.id.mDrawerLayout);

        // The drawer opens through an event, and its slide only advances while frames are drawn,
        // so frames runs before each drawer check.
        EventBus.getDefault().post(new OpenDrawerEvent());
        frames(activity);
        assertTrue(drawer.isDrawerOpen(Gravity.LEFT));
        // While the drawer is open, the first back press closes it instead of counting toward
        // leaving.
        pressBack(activity);
        frames(activity);
        assertFalse(drawer.isDrawerOpen(Gravity.LEFT));
        assertFalse(activity.isFinishing());

        // With the drawer closed, one press only shows a toast and leaves the activity running; a
        // second press straight after finishes it.
        pressBack(activity);
        assertEquals("再按一次退出", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        pressBack(activity);
        assertTrue(activity.isFinishing());
    }

    private static void pressBack(Activity activity) {
        // Sends both the down and the up event, since Activity handles the back key as a full
        // press, with onBackPressed run on key up.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void theDrawerShowsTheAccountLoggedInOrNot() throws Exception {
        MainActivity activity = main(null);
        MainDrawerView drawer = activity.findViewById(R.id.mDrawerView);
        TextView name = drawer.findViewById(R.id.mDrawerNameTv);
        // As a guest, the header shows the login prompt, hides the balance row and opens
        // LoginActivity when clicked.
        assertEquals("点击登录", name.getText().toString());
        assertEquals(View.GONE, drawer.findViewById(R.id.mDrawerBalanceLayout).getVisibility());
        drawer.findViewById(R.id.mDrawerHeader).performClick();
        assertEquals(LoginActivity.class.getName(), startedClass(nextStarted(activity)));

        String mobile = "13900000101";
        // Requesting a code first lets issuedCode return the one just sent to this number, so the
        // login succeeds.
        await(NovelApi.getInstance().getValidateCode(mobile));
        LoginResp login = await(NovelApi.getInstance().login(mobile, StubServerHolder.get().issuedCode(mobile)));
        // The nickname is set on the response before userLogin, so the drawer has a known name to
        // show.
        login.rows.nickname = "书虫";
        UserManager.INSTANCE.userLogin(login.rows);
        // A pause and resume makes the drawer read the account again; the name view only changes
        // after that.
        controllers.get(0).pause().resume();
        assertEquals("书虫", name.getText().toString());
        assertEquals("ID：" + login.rows.user_id, ((TextView) drawer.findViewById(R.id.mDrawerDescTv)).getText().toString());
        assertEquals(View.VISIBLE, drawer.findViewById(R.id.mDrawerBalanceLayout).getVisibility());
        drawer.findViewById(R.id.mDrawerHeader).performClick();
        assertEquals(PersonalInfoActivity.class.getName(), startedClass(nextStarted(activity)));

        UserManager.INSTANCE.logout();
        // After logout, another resume returns the header to the login prompt.
        controllers.get(0).pause().resume();
        assertEquals("点击登录", name.getText().toString());
    }

    @Test
    public void aTextFileOpenedWithTheAppGoesOnTheShelf() throws Exception {
        // The file name without its .txt suffix becomes the book's name on the shelf.
        File file = new File(XsApp.getInstance().getCacheDir(), "夜航船.txt");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The text holds two chapter headings, and the assertion below expects last_index 2
            // for it.
            out.write("第一章 启程\n船开了。\n第二章 夜雨\n雨下了一夜。\n".getBytes(StandardCharsets.UTF_8));
        }
        // Opens MainActivity the way the system does when a text file is opened with the app:
        // ACTION_VIEW with a file URI and a text/plain type.
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file), "text/plain");
        MainActivity activity = main(view);
        // The import completes after creation, so the test waits for the success toast before
        // reading the database.
        idleUntil(() -> "已成功添加到书架".equals(ShadowToast.getTextOfLatestToast()));
        Books.Book book = null;
        for (Books.Book b : BookDao.INSTANCE.getAll(false)) {
            if ("夜航船".equals(b.book_name)) book = b;
        }
        assertNotNull(book);
        // Imported local books get a negative id.
        assertTrue(book.book_id < 0);
        assertEquals(2, book.last_index);
        assertTrue(tab(activity, R.id.mShujiaTabView).isSelected());
    }

    @Test
    public void aPopUpSlidesOverTheTabBarAndAway() {
        MainActivity activity = main(null);
        ViewGroup stub = activity.findViewById(R.id.mPopStub);
        // Inflates the layout into the pop stub and animates the stub over 300 ms; the test idles
        // 1000 ms so the animation has finished.
        View shown = activity.showPopUpView(R.layout.dialog_transfering, 300);
        assertSame(stub, shown.getParent());
        idleFor(1000);
        // Once the animation ends, the stub has moved up by its own height, within half a pixel.
        assertEquals(-stub.getHeight(), stub.getTranslationY(), 0.5f);
        activity.disMissPopUpView(300);
        idleFor(1000);
        // Dismissing removes the content and brings the stub back to a translation of 0.
        assertEquals(0, stub.getChildCount());
        assertEquals(0f, stub.getTranslationY(), 0.5f);
    }

    @Test
    public void theNewUserGiftShowsTheTicketsAndLeadsToTheStore() {
        // Registering here lets onTab collect the tab event the dialog posts.
        EventBus.getDefault().register(this);
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        RedPaperDialog dialog = new RedPaperDialog(caller, "2000");
        dialog.show();
        assertEquals("2000", ((TextView) dialog.findViewById(R.id.mRedPaketAmountTv)).getText().toString());
        dialog.findViewById(R.id.mGoShuchengTv).performClick();
        assertFalse(dialog.isShowing());
        // The store button dismisses the dialog, posts exactly one event for the store tab and
        // starts MainActivity from the caller.
        assertEquals(1, tabEvents.size());
        assertEquals(ChangeTabEvent.TAB_SHUCHENG, tabEvents.get(0).tab);
        assertEquals(MainActivity.class.getName(), startedClass(nextStarted(caller)));
    }

    @Test
    public void theMemberOfferAsksAGuestToLogIn() {
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        VipActivityDialog dialog = new VipActivityDialog(caller);
        dialog.show();
        dialog.findViewById(R.id.mGoShuchengTv).performClick();
        // With no one logged in, the button starts LoginActivity and leaves the dialog showing;
        // only the dismiss icon closes it.
        assertEquals(LoginActivity.class.getName(), startedClass(nextStarted(caller)));
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.ivDismiss).performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aBookOnTheShelfOpensInTheReaderOnItsFirstPage() throws Exception {
        Books.Book book = new Books.Book();
        book.book_id = 1;
        book.book_name = "星河远航";
        // Going through the download store puts the book on the shelf before MainActivity loads
        // it.
        BookDownloadStore.INSTANCE.add(book);
        MainActivity activity = main(null);
        RecyclerView shelf = activity.findViewById(R.id.rv_shujia);
        idleUntil(() -> withText(shelf, "星河远航") != null);
        withText(shelf, "星河远航").performClick();
        // the reader starts when the open animation ends
        idleUntil(() -> {
            idleFor(100);
            return shadowOf(activity).peekNextStartedActivity() != null;
        });
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ReadActivity.class.getName(), intent.getComponent().getClassName());
        ReadActivity reader = Robolectric.buildActivity(ReadActivity.class, intent).setup().get();
        // Waits until the reader has a read view whose headline is set and not empty.
        idleUntil(() -> readView(reader.getWindow().getDecorView()) != null && readView(reader.getWindow().getDecorView()).getHeadLine() != null
                && !readView(reader.getWindow().getDecorView()).getHeadLine().isEmpty());
        // Fetches the chapter directly and strips ideographic spaces and outer whitespace, so the
        // first page's headline must be the start of that text.
        String text = NovelApi.getInstance().getChapterSync(1, 1, 0).rows.content.replace("\u3000", "").trim();
        assertTrue(text.startsWith(readView(reader.getWindow().getDecorView()).getHeadLine()));

        // back on the shelf the book closes; tapped again while that runs (animations here end at
        // their first frame, so before it), it opens over the shelf
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        // The animated cover is the last child added to the shelf activity's decor view.
        BookAnimView cover = (BookAnimView) decor.getChildAt(decor.getChildCount() - 1);
        cover.closeBook(withText(shelf, "星河远航"));
        withText(shelf, "星河远航").performClick();
        // Tapping while the close runs leaves the cover attached to the decor, opening again
        // instead of being removed.
        assertSame(decor, cover.getParent());
    }

}
