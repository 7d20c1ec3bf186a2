/*
 * Runs ReadActivity at a fixed phone size with native graphics, so pages are laid out with real
 * text measurement. setUp and tearDown both clear the login, preferences, reading state, shelf
 * entries and bookmarks, since these stores outlive a test's application. open and started build
 * activities from the intents actually started and record every controller so tearDown can destroy
 * them. Tests wait on the read view's pageReady flag and compare getReadPos arrays, whose first
 * element follows the chapter number. Text checks compare a page's headline with the start of the
 * chapter the server returns.
 */
package com.midero.novel.page.read;

import static com.midero.novel.Screens.destroy;
import static com.midero.novel.StubServerHolder.await;
import static com.midero.novel.StubServerHolder.idleFor;
import static com.midero.novel.StubServerHolder.idleUntil;
import static com.midero.novel.StubServerHolder.login;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.midero.novel.R;
import com.midero.novel.StubServerHolder;
import com.midero.novel.api.NovelApi;
import com.midero.novel.bean.Books;
import com.midero.novel.bean.support.DownloadMessage;
import com.midero.novel.cache.AppPrefs;
import com.midero.novel.cache.BookDownloadStore;
import com.midero.novel.cache.BookMarkManager;
import com.midero.novel.cache.ReadSettings;
import com.midero.novel.manager.UserManager;
import com.midero.novel.page.detail.BookDetailActivity;
import com.midero.novel.page.dialog.CustomerServiceDialog;
import com.midero.novel.page.login.LoginActivity;
import com.midero.novel.page.myaccount.recharge.RechargeActivity;
import com.midero.novel.page.read.catalog.CatalogDialog;
import com.midero.novel.page.read.readmore.ReadMoreActivity;
import com.midero.novel.page.read.view.readview.BaseReadView;
import com.midero.novel.page.read.view.readview.FlowReadView;
import com.midero.novel.page.readflipmodeselect.FlipModeActivity;
import com.midero.novel.page.readsettings.ReadSettingsActivity;
import com.midero.novel.service.DownloadBookService;
import com.midero.novel.stub.StubServer;
import com.midero.novel.utils.PrefsProvider;
import com.midero.novel.utils.ScreenUtils;
import com.midero.novel.utils.speech.SpeechManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The reader as the shelf and the detail page open it, at a phone's size, against the stub server. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ReadActivityTest {
    /**
     * Every activity built by open and started, so tearDown can destroy them all even when a test
     * fails partway through.
     */
    private final List<ActivityController<?>> controllers = new ArrayList<>();
    private StubServer server;

    @Before
    public void setUp() {
        server = StubServerHolder.get();
        // Resets before the test as well as after, so leftovers from another test class cannot
        // affect the first test here.
        reset();
        // paper slide, and a font that gives the chapters of book 1 two pages
        AppPrefs.setFlipStyle(1);
        ReadSettings.getInstance().setFontSize(ScreenUtils.dpToPx(26));
    }

    @After
    public void tearDown() {
        destroy(controllers);
        reset();
    }

    /** Reading settings, positions, bookmarks and the shelf outlive a test's application. */
    private static void reset() {
        UserManager.INSTANCE.logout();
        // Uses commit rather than apply, so the preferences are already empty when the next step
        // reads them.
        PrefsProvider.prefs.getPrefs().edit().clear().commit();
        // The books these tests open. Book 1 is the only one given a bookmark, so only its
        // bookmarks are removed below.
        for (int id : new int[]{1, 2, 101}) {
            ReadSettings.getInstance().deleteBook(id);
            BookDownloadStore.INSTANCE.remove(id);
        }
        BookMarkManager.INSTANCE.remove(1);
    }

    /** Opens the book as the detail page does, at a chapter (or, with -1, where it was left). */
    private ActivityController<ReadActivity> open(int bookId, int chapter) throws Exception {
        // An id and a name are all the book needs for ReadActivity.start here.
        Books.Book book = new Books.Book();
        book.book_id = bookId;
        book.book_name = "书" + bookId;
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        ReadActivity.start(caller, book, chapter);
        ActivityController<ReadActivity> c = Robolectric.buildActivity(ReadActivity.class, shadowOf(caller).getNextStartedActivity()).setup();
        controllers.add(c);
        // The read view is the first child of flReadWidget, and it may be replaced. This waits
        // until it exists and has paginated its page.
        idleUntil(() -> readView(c.get()) != null && readView(c.get()).pageReady);
        return c;
    }

    /**
     * Consumes the next intent started from the given activity, checks its target, and builds and
     * records that activity for teardown.
     */
    private <T extends Activity> T started(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
        controllers.add(c);
        return c.get();
    }

    private static BaseReadView readView(ReadActivity reader) {
        return (BaseReadView) ((ViewGroup) reader.findViewById(R.id.flReadWidget)).getChildAt(0);
    }

    private static void next(BaseReadView view) throws Exception {
        // Arrays are compared by content, so the wait ends once any element of the position has
        // changed.
        int[] before = view.getReadPos();
        view.nextPage();
        idleUntil(() -> !Arrays.equals(before, view.getReadPos()));
    }

    /** A chapter's text as the server gives it, without the paragraph indents. */
    private static String text(int bookId, int chapter) {
        // The last argument 0 reads the chapter without buying it. Ideographic-space indents are
        // removed and the text trimmed, so it can be compared with a page's headline.
        return NovelApi.getInstance().getChapterSync(bookId, chapter, 0).rows.content.replace("\u3000", "").trim();
    }

    private static View row(RecyclerView list, int position) {
        shadowOf(Looper.getMainLooper()).idle();
        // 720 × 1280 pixels is the 360 × 640 dp screen at xhdpi (2×). Measuring and laying out at
        // that size binds the holders that findViewHolderForAdapterPosition looks up.
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 1280);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    // ---- the reader ----

    @Test
    public void readingPastTheLastPageShowsTheNextChapterAndTheCatalogMarksIt() throws Exception {
        ReadActivity reader = open(1, 1).get();
        BaseReadView view = readView(reader);
        assertTrue(text(1, 1).startsWith(view.getHeadLine()));
        next(view);
        // The 26 dp font gives chapter 1 two pages, so after one turn the reader is still in
        // chapter 1.
        assertEquals(1, view.getReadPos()[0]);
        while (view.getReadPos()[0] == 1) next(view);
        assertTrue(text(1, 2).startsWith(view.getHeadLine()));
        reader.findViewById(R.id.llBookReadToc).performClick();
        // Catalog positions start at zero, so chapter 2 is position 1.
        assertEquals(1, ((CatalogDialog) ShadowDialog.getLatestDialog()).getAdapter().getCurrentPosition());
    }

    @Test
    public void theCatalogJumpsToTheChosenChapter() throws Exception {
        ReadActivity reader = open(1, 1).get();
        reader.findViewById(R.id.llBookReadToc).performClick();
        CatalogDialog catalog = (CatalogDialog) ShadowDialog.getLatestDialog();
        // Position 2 in the catalog is chapter 3.
        row((RecyclerView) catalog.findViewById(R.id.rv_catalog), 2).performClick();
        BaseReadView view = readView(reader);
        idleUntil(() -> view.pageReady && view.getReadPos()[0] == 3);
        assertTrue(text(1, 3).startsWith(view.getHeadLine()));
        assertFalse(catalog.isShowing());
        assertEquals(2, catalog.getAdapter().getCurrentPosition());
    }

    @Test
    public void aBookmarkIsListedReopensItsPageAndIsCleared() throws Exception {
        ReadActivity reader = open(1, 1).get();
        BaseReadView view = readView(reader);
        next(view);
        // Saved after turning a page, so the bookmark points to the second page and not the
        // chapter start.
        int[] marked = view.getReadPos();
        String line = view.getHeadLine();
        reader.findViewById(R.id.tvBookMark).performClick();
        reader.findViewById(R.id.tvAddMark).performClick();
        RecyclerView marks = reader.findViewById(R.id.lvMark);
        assertEquals(line, ((TextView) row(marks, 0).findViewById(R.id.tv_mark_desc)).getText().toString());

        view.prevPage();
        // Going back to the page at offset 0 makes the jump back to the bookmark a visible change
        // of position.
        idleUntil(() -> view.getReadPos()[1] == 0);
        row(marks, 0).performClick();
        idleUntil(() -> view.pageReady && Arrays.equals(marked, view.getReadPos()));

        reader.findViewById(R.id.tvBookMark).performClick();
        reader.findViewById(R.id.tvClear).performClick();
        assertEquals(0, marks.getAdapter().getItemCount());
    }

    @Test
    public void leavingPutsTheBookOnTheShelfAndReopeningReturnsToTheSamePage() throws Exception {
        ReadActivity reader = open(1, 2).get();
        next(readView(reader));
        int[] left = readView(reader).getReadPos();
        reader.findViewById(R.id.ivBack).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(reader.isFinishing());
        assertTrue(BookDownloadStore.INSTANCE.contains(1));
        assertNull(AppPrefs.getDuringReadBook());

        // Chapter -1 reopens where the book was left, which must be exactly the position saved
        // before leaving.
        ReadActivity again = open(1, -1).get();
        assertArrayEquals(left, readView(again).getReadPos());
    }

    @Test
    public void aVipChapterNotBoughtShowsNoTextAndItsBuyButtonAsksAGuestToLogIn() throws Exception {
        ReadActivity reader = open(2, 5).get();
        BaseReadView view = readView(reader);
        // An unbought VIP chapter has no headline, and its page ends at offset 0.
        assertEquals("", view.getHeadLine());
        assertEquals(0, view.getReadPos()[2]);
        // the buy button is drawn under the price; a tap elsewhere in the middle only toggles the menu
        for (int y = ScreenUtils.getScreenHeight() / 5; y < ScreenUtils.getScreenHeight()
                && shadowOf(reader).peekNextStartedActivity() == null; y += 20) {
            view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, ScreenUtils.getScreenWidth() / 2f, y, 0));
            view.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, ScreenUtils.getScreenWidth() / 2f, y, 0));
        }
        assertEquals(LoginActivity.class.getName(), shadowOf(reader).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void nightModeTurnsTheOpenPageDark() throws Exception {
        ReadActivity reader = open(1, 1).get();
        reader.findViewById(R.id.tvBookReadMode).performClick();
        assertTrue(AppPrefs.isNightMode());
        assertEquals(ContextCompat.getColor(reader, R.color.read_theme_night),
                ((ColorDrawable) reader.findViewById(R.id.rlBookReadRoot).getBackground()).getColor());
        reader.findViewById(R.id.tvBookReadMode).performClick();
        assertFalse(AppPrefs.isNightMode());
    }

    // ---- the reader's extras ----

    @Test
    public void aLargerFontChosenInTheSettingsRepaginatesTheOpenChapter() throws Exception {
        // Starts from 20 dp, so six taps on the plus button enlarge the font. Fewer characters
        // then fit on the page and its end offset must fall.
        ReadSettings.getInstance().setFontSize(ScreenUtils.dpToPx(20));
        ActivityController<ReadActivity> reader = open(1, 1);
        int end = readView(reader.get()).getReadPos()[2];
        reader.get().findViewById(R.id.tv_more_settings).performClick();
        ReadSettingsActivity settings = started(reader.get(), ReadSettingsActivity.class);
        for (int i = 0; i < 6; i++) settings.findViewById(R.id.tv_font_plus).performClick();
        settings.finish();
        // The reader may replace its view, so each poll looks the view up again instead of reusing
        // the old one.
        idleUntil(() -> readView(reader.get()) != null && readView(reader.get()).pageReady
                && readView(reader.get()).getReadPos()[2] < end);
    }

    @Test
    public void aFlipModeChosenFromTheSettingsBecomesTheReadersView() throws Exception {
        ActivityController<ReadActivity> reader = open(1, 1);
        reader.get().findViewById(R.id.tv_more_settings).performClick();
        ReadSettingsActivity settings = started(reader.get(), ReadSettingsActivity.class);
        settings.findViewById(R.id.tv_flip_mode).performClick();
        FlipModeActivity modes = started(settings, FlipModeActivity.class);
        // Row 2 of the flip modes is the one that makes the reader's view a FlowReadView.
        row((RecyclerView) modes.findViewById(R.id.rv_flip), 2).performClick();
        idleUntil(() -> readView(reader.get()) instanceof FlowReadView && readView(reader.get()).pageReady);
    }

    @Test
    public void aWrongChapterReportReachesTheServer() throws Exception {
        ReadActivity reader = open(1, 2).get();
        reader.findViewById(R.id.iv_more_menu).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.ll_wrong_chapter).performClick();
        Dialog report = ShadowDialog.getLatestDialog();
        assertTrue(report instanceof CustomerServiceDialog);
        // Submitting without typing anything must store this report as book 1's latest feedback,
        // as read back from the server below.
        report.findViewById(R.id.mServiceSubmitTv).performClick();
        idleUntil(() -> "提交成功，客服会尽快处理".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("章节报错", await(NovelApi.getInstance().getFeedBackList(1)).rows.get(0).content);
    }

    @Test
    public void readAloudSpeaksThePageAndTurnsOnWhenItHasBeenRead() throws Exception {
        ReadActivity reader = open(1, 1).get();
        BaseReadView view = readView(reader);
        String first = view.getHeadLine();
        // the platform engine reports that it started
        TextToSpeech tts = ReflectionHelpers.getStaticField(SpeechManager.class, "tts");
        if (!SpeechManager.isReady()) shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        int spoken = shadowOf(tts).getSpokenTextList().size();
        reader.findViewById(R.id.tvBookSpeakRead).performClick();
        // One tap speaks exactly one utterance: the text of the current page.
        assertEquals(spoken + 1, shadowOf(tts).getSpokenTextList().size());
        assertTrue(shadowOf(tts).getLastSpokenText().replace("\u3000", "").trim().startsWith(first));

        // Runs one main-looper task at a time, sleeping 5 ms whenever the looper is idle, until a
        // second utterance appears. That happens once the page has been read and the reader has
        // turned to the next one.
        while (shadowOf(tts).getSpokenTextList().size() == spoken + 1) {
            if (shadowOf(Looper.getMainLooper()).isIdle()) Thread.sleep(5);
            else shadowOf(Looper.getMainLooper()).runOneTask();
        }
        assertNotEquals(first, view.getHeadLine());
        assertTrue(shadowOf(tts).getLastSpokenText().replace("\u3000", "").trim().startsWith(view.getHeadLine()));
    }

    @Test
    public void aFinishedDownloadRebuildsOnlyItsOwnBooksViewAndEndsTheOldViewsSpeakTimer() throws Exception {
        ReadActivity reader = open(1, 1).get();
        BaseReadView view = readView(reader);
        // A five-unit timer on the old view. Rebuilding the view has to end it, which leaves the
        // old view's remaining time at -1.
        view.setSpeakTimer(5);
        EventBus.getDefault().post(new DownloadMessage(1, "缓存完成", true));
        idleUntil(() -> readView(reader) != view && readView(reader).pageReady);
        assertEquals(-1, view.getLeftSpeakingTime());

        BaseReadView rebuilt = readView(reader);
        // A finished download of another book must leave the current view in place, even after 1.5
        // seconds.
        EventBus.getDefault().post(new DownloadMessage(2, "缓存完成", true));
        idleFor(1500);
        assertSame(rebuilt, readView(reader));
    }

    @Test
    public void pastTheBooksEndReadMoreShowsSimilarBooksThatOpenTheirDetail() throws Exception {
        ReadActivity reader = open(1, 5).get();
        BaseReadView view = readView(reader);
        // Turns pages whenever one is ready, until going past the end of the book starts another
        // activity.
        idleUntil(() -> {
            if (view.pageReady) view.nextPage();
            return shadowOf(reader).peekNextStartedActivity() != null;
        });
        ReadMoreActivity more = started(reader, ReadMoreActivity.class);
        RecyclerView list = more.findViewById(R.id.rvReadMore);
        // More than five rows ensures that row 3 exists.
        idleUntil(() -> list.getAdapter().getItemCount() > 5);
        View similar = row(list, 3);
        assertEquals("云端之城", ((TextView) similar.findViewById(R.id.tv_short_book_name)).getText().toString());
        similar.performClick();
        assertEquals(BookDetailActivity.class.getName(), shadowOf(more).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void chaptersAreBoughtFromTheBalanceOnlyWhenItIsEnough() throws Exception {
        login("13900001201");
        // With auto-buy off, opening a VIP chapter leaves it unbought and empty.
        AppPrefs.setAutoBuy(false);
        ReadActivity reader = open(101, 2).get();
        assertEquals("", readView(reader).getHeadLine());

        // all eleven VIP chapters cost 110, more than the 100 a new user has
        reader.findViewById(R.id.tvBookReadDownload).performClick();
        Dialog buy = ShadowDialog.getLatestDialog();
        idleUntil(() -> "应付总额：100书币".equals(((TextView) buy.findViewById(R.id.mNeedCions)).getText().toString()));
        buy.findViewById(R.id.mBuyAllChapters).performClick();
        buy.findViewById(R.id.mBuyChaptersBtn).performClick();
        // Too few coins sends the reader to recharge and charges nothing.
        assertEquals(RechargeActivity.class.getName(), shadowOf(reader).getNextStartedActivity().getComponent().getClassName());
        assertEquals("100", await(NovelApi.getInstance().getAccount()).rows.bookcoins);

        // the next ten cost 100: bought, downloaded and shown
        reader.findViewById(R.id.tvBookReadDownload).performClick();
        Dialog buyTen = ShadowDialog.getLatestDialog();
        idleUntil(() -> "应付总额：100书币".equals(((TextView) buyTen.findViewById(R.id.mNeedCions)).getText().toString()));
        // Clears the services started so far, so the service awaited below is the one this
        // purchase starts.
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        buyTen.findViewById(R.id.mBuyChaptersBtn).performClick();
        idleUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null);
        // Robolectric does not run a started service by itself, so the download service is built
        // from its intent and given its start command here.
        Robolectric.buildService(DownloadBookService.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService())
                .create().startCommand(0, 1);
        idleUntil(() -> readView(reader).pageReady && !readView(reader).getHeadLine().isEmpty());
        assertTrue(text(101, 2).startsWith(readView(reader).getHeadLine()));
        // Ten chapters at 100 coins take the starting 100 down to 0.
        assertEquals("0", await(NovelApi.getInstance().getAccount()).rows.bookcoins);
        assertEquals(Integer.valueOf(1), await(NovelApi.getInstance().getCatalog(101)).rows.get(11).isvip);
    }
}
