/*
 * Exercises the book detail screen and what it leads to: catalog order, shelf, comments and
 * replies, reading, download, the new-user red packet and sharing. Users are guests unless a test
 * logs in. Screens are built through open(), which keeps each controller so that tearDown destroys
 * them after every test. detail() launches the page from a plain activity, as the lists do, and
 * waits until the server's book name shows. The started helper reads the next intent an activity
 * asked to start; fromTop and scrolledTo from Screens find a row by its text.
 */
package com.midero.novel.page.detail;

import static com.midero.novel.Screens.destroy;
import static com.midero.novel.Screens.fromTop;
import static com.midero.novel.Screens.scrolledTo;
import static com.midero.novel.Screens.text;
import static com.midero.novel.StubServerHolder.await;
import static com.midero.novel.StubServerHolder.idleUntil;
import static com.midero.novel.StubServerHolder.login;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.midero.novel.Constant;
import com.midero.novel.R;
import com.midero.novel.StubServerHolder;
import com.midero.novel.api.NovelApi;
import com.midero.novel.bean.Books;
import com.midero.novel.bean.Comment;
import com.midero.novel.cache.AppPrefs;
import com.midero.novel.cache.ReadSettings;
import com.midero.novel.manager.UserManager;
import com.midero.novel.page.buy.BuyChaptersDialog;
import com.midero.novel.page.detail.moreComment.MoreCommentActivity;
import com.midero.novel.page.login.LoginActivity;
import com.midero.novel.page.main.MainActivity;
import com.midero.novel.page.myaccount.RedPaperDialog;
import com.midero.novel.page.read.ReadActivity;
import com.midero.novel.page.share.UmShareDialog;
import com.midero.novel.utils.PrefsProvider;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** The book detail page and its comments, as a user reaches them, against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class BookDetailTest {
    /**
     * Every activity built by open(), kept so tearDown can destroy them. Without this, screens
     * from one test would stay alive into the next.
     */
    private final List<ActivityController<?>> controllers = new ArrayList<>();

    @Before
    public void setUp() {
        StubServerHolder.get();
        // Each test starts as a guest, so the login checks on comment and download see no user.
        UserManager.INSTANCE.logout();
    }

    @After
    public void tearDown() {
        destroy(controllers);
    }

    private <T extends Activity> T open(Class<T> type, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(type, intent);
        controllers.add(c);
        // setup() takes the activity through create, start, resume and visible before it is
        // returned.
        return c.setup().get();
    }

    /** The detail page of a book, opened as the lists open it, once the server's book shows. */
    private BookDetailActivity detail(int bookId, String name) throws Exception {
        Activity caller = open(Activity.class, null);
        BookDetailActivity.start(caller, bookId);
        BookDetailActivity a = open(BookDetailActivity.class, shadowOf(caller).getNextStartedActivity());
        idleUntil(() -> name.equals(text(a, R.id.tv_book_name)));
        return a;
    }

    private static String started(Activity a) {
        Intent intent = shadowOf(a).getNextStartedActivity();
        // Returns null when nothing was started. Each call consumes one recorded intent, so a
        // second call sees the next one.
        return intent == null ? null : intent.getComponent().getClassName();
    }

    /** The catalog's chapter names from the top of the drawer down. */
    private static List<String> shownChapters(RecyclerView catalog) {
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < catalog.getChildCount(); i++) rows.add(catalog.getChildAt(i));
        // Child order need not match screen order after the catalog is reversed, so the rows are
        // sorted by their top edge.
        rows.sort((x, y) -> x.getTop() - y.getTop());
        List<String> names = new ArrayList<>();
        for (View r : rows) names.add(((TextView) r.findViewById(R.id.tv_catalog_name)).getText().toString());
        return names;
    }

    @Test
    public void theDetailShowsTheServersBookCatalogCommentsAndSimilarBooks() throws Exception {
        BookDetailActivity a = detail(3, "长街灯火");
        assertEquals("周行", text(a, R.id.tv_book_author));
        assertEquals("完结 | 言情 | 24071万", text(a, R.id.tv_book_desc));
        assertEquals("完结 本书共5章", text(a, R.id.tv_drawer_status));
        RecyclerView catalog = a.findViewById(R.id.rv_catalog);
        // The catalog drawer fills from a separate answer, so its five chapters are awaited on
        // their own.
        idleUntil(() -> catalog.getAdapter().getItemCount() == 5);
        RecyclerView rv = a.findViewById(R.id.rv_detail);
        // the most liked comment, and a book of the same category
        idleUntil(() -> fromTop(rv, "街景写得真好，像在眼前。") != null);
        assertNotNull(scrolledTo(rv, "风起南山"));
    }

    @Test
    public void reversingTheCatalogOrderReversesIt() throws Exception {
        BookDetailActivity a = detail(1, "星河远航");
        RecyclerView catalog = a.findViewById(R.id.rv_catalog);
        idleUntil(() -> catalog.getChildCount() == 5);
        assertEquals("第1章", shownChapters(catalog).get(0));
        a.findViewById(R.id.tv_catalog_sort).performClick();
        // 100 ms on the looper clock lets the reversed catalog lay out again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // After reversing, the button offers to return to ascending order, 正序.
        assertEquals("正序", text(a, R.id.tv_catalog_sort));
        List<String> reversed = shownChapters(catalog);
        // Reversing the shown names and comparing them with the ascending list proves that the
        // screen shows 第5章 down to 第1章.
        Collections.reverse(reversed);
        assertEquals(java.util.Arrays.asList("第1章", "第2章", "第3章", "第4章", "第5章"), reversed);
    }

    @Test
    public void addingToTheShelfPutsItOnTheShelfPage() throws Exception {
        BookDetailActivity a = detail(11, "归途列车");
        TextView collect = a.findViewById(R.id.tv_collect);
        assertEquals("加入书架", collect.getText().toString());
        collect.performClick();
        assertEquals("移出书架", collect.getText().toString());
        // Clears the secondary preferences and sets the first-run, category, reading-book, message
        // and SVIP values, so MainActivity opens in a fixed state with its shelf.
        PrefsProvider.secondaryPrefs.getPrefs().edit().clear().commit();
        AppPrefs.markOpenFirstTimeDone();
        AppPrefs.setCateSex(1);
        AppPrefs.setDuringReadBook(null);
        AppPrefs.setJpushMsg("");
        AppPrefs.setCanOpenSvip(false);
        MainActivity main = open(MainActivity.class, null);
        RecyclerView shelf = main.findViewById(R.id.rv_shujia);
        idleUntil(() -> scrolledTo(shelf, "归途列车") != null);
        collect.performClick();
        assertEquals("加入书架", collect.getText().toString());
        // Removing the book on the detail page is reflected on the shelf of the already open main
        // screen.
        idleUntil(() -> scrolledTo(shelf, "归途列车") == null);
    }

    @Test
    public void aPostedCommentShowsAndALikeCountsOnce() throws Exception {
        BookDetailActivity a = detail(2, "青山夜雨");
        RecyclerView rv = a.findViewById(R.id.rv_detail);
        idleUntil(() -> scrolledTo(rv, "最新书评") != null);
        // a guest is asked to log in first
        scrolledTo(rv, "最新书评").findViewById(R.id.mWriteCommentStubView).performClick();
        assertEquals(LoginActivity.class.getName(), started(a));
        login("13900001101");
        scrolledTo(rv, "最新书评").findViewById(R.id.mWriteCommentStubView).performClick();
        Dialog write = ShadowDialog.getLatestDialog();
        ((EditText) write.findViewById(R.id.et_comment_content)).setText("期待下一章");
        write.findViewById(R.id.tv_comment_send).performClick();
        // Both the closed dialog and the toast are awaited, so the post's answer has been handled
        // before the list is searched.
        idleUntil(() -> !write.isShowing() && "发表成功".equals(ShadowToast.getTextOfLatestToast()));
        idleUntil(() -> fromTop(rv, "期待下一章") != null);
        View up = scrolledTo(rv, "期待下一章").findViewById(R.id.mCommentUpIv);
        up.performClick();
        idleUntil(() -> "1".equals(((TextView) scrolledTo(rv, "期待下一章").findViewById(R.id.mCommentUpCountTv)).getText().toString()));
        // A second like on the same comment must leave the server's count at 1.
        scrolledTo(rv, "期待下一章").findViewById(R.id.mCommentUpIv).performClick();
        // The newest comments come first, so the posted one is entry 0.
        Comment posted = await(NovelApi.getInstance().getNewComments(2)).rows.get(0);
        assertEquals("期待下一章", posted.content);
        assertEquals(1, (int) posted.agree_num);
        assertEquals("1", ((TextView) scrolledTo(rv, "期待下一章").findViewById(R.id.mCommentUpCountTv)).getText().toString());
    }

    @Test
    public void allCommentsPageOnAndAReplyShowsUnderItsComment() throws Exception {
        login("13900001102");
        BookDetailActivity a = detail(3, "长街灯火");
        RecyclerView rv = a.findViewById(R.id.rv_detail);
        idleUntil(() -> fromTop(rv, "查看全部书评") != null);
        scrolledTo(rv, "查看全部书评").performClick();
        // The full comment list opens from the detail page's recorded intent.
        MoreCommentActivity more = open(MoreCommentActivity.class, shadowOf(a).getNextStartedActivity());
        RecyclerView list = more.findViewById(R.id.mMoreCommentRv);
        idleUntil(() -> scrolledTo(list, "二刷了。") != null);
        // Clicking a comment opens the reply dialog for it.
        scrolledTo(list, "二刷了。").performClick();
        Dialog reply = ShadowDialog.getLatestDialog();
        ((EditText) reply.findViewById(R.id.et_comment_content)).setText("同感");
        reply.findViewById(R.id.tv_comment_send).performClick();
        idleUntil(() -> !reply.isShowing() && "回复成功".equals(ShadowToast.getTextOfLatestToast()));
        // The reply appears in the list prefixed with the replier's name as the server gives it.
        idleUntil(() -> fromTop(list, "读者1102：同感") != null);
        // the newest five of the seven comments come first, the two oldest at the end of the list
        idleUntil(() -> fromTop(list, "开头就很吸引人。") != null);
    }

    @Test
    public void readingStartsAtTheBookOrTheChosenChapter() throws Exception {
        BookDetailActivity a = detail(5, "云端之城");
        a.findViewById(R.id.tv_read).performClick();
        Intent intent = shadowOf(a).getNextStartedActivity();
        assertEquals(ReadActivity.class.getName(), intent.getComponent().getClassName());
        // The read button passes the book itself, with id 5, in the EXTRA_BOOK extra.
        assertEquals(5, (int) ((Books.Book) intent.getSerializableExtra(ReadActivity.EXTRA_BOOK)).book_id);
        RecyclerView catalog = a.findViewById(R.id.rv_catalog);
        idleUntil(() -> catalog.getChildCount() == 5);
        scrolledTo(catalog, "第3章").performClick();
        assertEquals(ReadActivity.class.getName(), started(a));
        // Choosing 第3章 stores chapter 3 as book 5's read position before the reader starts.
        assertEquals(3, ReadSettings.getInstance().getReadPosition(5)[0]);
    }

    @Test
    public void downloadingAsksALoginThenOffersTheCatalogsChapters() throws Exception {
        BookDetailActivity a = detail(2, "青山夜雨");
        a.findViewById(R.id.tv_download).performClick();
        // A guest's download tap only starts the login screen.
        assertEquals(LoginActivity.class.getName(), started(a));
        login("13900001103");
        // After the API login, the catalog must be loaded before the second tap, so the dialog
        // counts its chapters.
        idleUntil(() -> ((RecyclerView) a.findViewById(R.id.rv_catalog)).getAdapter().getItemCount() == 5);
        a.findViewById(R.id.tv_download).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof BuyChaptersDialog);
        assertEquals("下载", ((TextView) dialog.findViewById(R.id.mBuyChaptersTitle)).getText().toString());
        // ten chapters from the first: only the fifth is paid, 20 coins
        idleUntil(() -> "付费章节：1章".equals(((TextView) dialog.findViewById(R.id.mNeedBuyCount)).getText().toString()));
        assertEquals("应付总额：20书币", ((TextView) dialog.findViewById(R.id.mNeedCions)).getText().toString());
    }

    @Test
    public void aNewUserLoggingInFromTheDetailGetsTheRedPacket() throws Exception {
        BookDetailActivity a = detail(1, "星河远航");
        // The running task list is faked with the detail page on top, so code that checks the top
        // activity sees the detail page after login.
        ActivityManager.RunningTaskInfo top = new ActivityManager.RunningTaskInfo();
        top.topActivity = new ComponentName(a, BookDetailActivity.class);
        shadowOf((ActivityManager) a.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(top));
        a.findViewById(R.id.tv_download).performClick();
        LoginActivity login = open(LoginActivity.class, shadowOf(a).getNextStartedActivity());
        ((EditText) login.findViewById(R.id.mTelEt)).setText("13900001104");
        login.findViewById(R.id.getCodeBt).performClick();
        // The code button's request is asynchronous; the wait ends once the stub server has issued
        // a code for this number.
        idleUntil(() -> StubServerHolder.get().issuedCode("13900001104") != null);
        ((EditText) login.findViewById(R.id.mCodeEt)).setText(StubServerHolder.get().issuedCode("13900001104"));
        login.findViewById(R.id.mLoginBtn).performClick();
        idleUntil(login::isFinishing);
        // 700 ms on the looper clock lets the screen's delayed step after login run before the
        // dialog is looked for.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        idleUntil(() -> ShadowDialog.getLatestDialog() instanceof RedPaperDialog);
        // The red packet shows 2000 for a first login.
        assertEquals("2000", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.mRedPaketAmountTv)).getText().toString());
        // once a user
        assertEquals("0", await(NovelApi.getInstance().getRegReward()).rows.tickets);
    }

    @Test
    public void shareHandsTheBookLinkToThePickedTarget() throws Exception {
        BookDetailActivity a = detail(1, "星河远航");
        a.findViewById(R.id.iv_title_right).performClick();
        Dialog share = ShadowDialog.getLatestDialog();
        assertTrue(share instanceof UmShareDialog);
        RecyclerView targets = share.findViewById(R.id.mShareItem);
        // 100 ms on the looper clock lets the share targets bind before one is picked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        scrolledTo(targets, "微信").performClick();
        // Picking a target closes the dialog right away.
        assertFalse(share.isShowing());
        // The newest UMShare log entry is the share just made.
        String logged = ShadowLog.getLogsForTag("UMShare").get(ShadowLog.getLogsForTag("UMShare").size() - 1).msg;
        // The message names the target and the screen, then the book name, then SHAREBOOKURL
        // followed by the book id 1.
        assertTrue(logged, logged.startsWith("share to WEIXIN from BookDetailActivity: 星河远航 " + Constant.SHAREBOOKURL + "1 "));
    }
}
