/*
 * Exercises the bookshelf of a logged-in user: merging the books held on this device with the
 * server's copy, batch deletion, the shelf menu and the daily sign-in. setUp saves the server's
 * config and logs in a new numbered user for each test, so server shelves and sign-ins never carry
 * over between tests. Books reach the local shelf through BookDownloadStore, while another
 * device's shelf is written straight to the server with submitShelf. tearDown runs every recorded
 * activity down and logs out.
 */
package com.midero.novel.page.main;

import static com.midero.novel.Screens.returningUser;
import static com.midero.novel.Screens.withText;
import static com.midero.novel.StubServerHolder.await;
import static com.midero.novel.StubServerHolder.idleUntil;
import static com.midero.novel.StubServerHolder.login;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.midero.novel.R;
import com.midero.novel.StubServerHolder;
import com.midero.novel.api.NovelApi;
import com.midero.novel.bean.Books;
import com.midero.novel.bean.ShelfBookInfo;
import com.midero.novel.cache.AppPrefs;
import com.midero.novel.cache.BookDownloadStore;
import com.midero.novel.db.BookDao;
import com.midero.novel.manager.UserManager;
import com.midero.novel.page.localbook.LocalBookActivity;
import com.midero.novel.page.main.shujia.BookshelfAdapter;
import com.midero.novel.page.main.shujia.signrecommend.SignRecommendDialog;
import com.midero.novel.stub.StubServer;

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
import org.robolectric.shadows.ShadowToast;

/** The bookshelf tab of a logged-in user: their books here and on the server, editing, the menu, the daily sign-in. */
@RunWith(RobolectricTestRunner.class)
public class ShelfTest {
    /**
     * Static, so the count carries across all the tests in the class and each login gets a new
     * mobile number.
     */
    private static int users;
    private final List<ActivityController<?>> controllers = new ArrayList<>();
    /**
     * Kept so tests can read the stub's stored shelf for userId.
     */
    private StubServer server;
    /**
     * The id of the user logged in by setUp, used to look up that user's shelf on the stub.
     */
    private long userId;

    @Before
    public void setUp() {
        server = StubServerHolder.get();
        returningUser();
        // the start's shelf recommendations are not part of these tests
        AppPrefs.saveConfig(await(NovelApi.getInstance().getConfig()).rows);
        // With users at 1, this gives "1350000" plus "0001", which is 13500000001. The format pads
        // to four digits, so the number keeps its length for up to 9999 logins.
        String mobile = "1350000" + String.format("%04d", ++users);
        userId = login(mobile).user_id;
    }

    @After
    public void tearDown() {
        // Pauses, stops and destroys each recorded activity.
        for (ActivityController<?> c : controllers) c.pause().stop().destroy();
        UserManager.INSTANCE.logout();
    }

    private MainActivity main() {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class);
        controllers.add(c);
        return c.setup().get();
    }

    private static void addToShelf(int id, String name) {
        // Builds a book with only an id and a name and puts it on this device's shelf through the
        // download store.
        Books.Book book = new Books.Book();
        book.book_id = id;
        book.book_name = name;
        BookDownloadStore.INSTANCE.add(book);
    }

    /** The user's other device syncs a shelf holding the book. */
    private static void onOtherDevice(int id) {
        ShelfBookInfo other = new ShelfBookInfo();
        // Uses a device id other than this device's own.
        other.data.dev_id = "other-device";
        other.data.book = Collections.singletonList(new ShelfBookInfo.Book.BookInfo());
        other.data.book.get(0).book_id = id;
        // Waiting for the submit makes sure the server's shelf holds the book before this device
        // syncs.
        await(NovelApi.getInstance().submitShelf(other));
    }

    @Test
    public void theShelfShowsTheBooksHereAndOnTheServerAndDeletesTheSelectedFromBoth() throws Exception {
        // the user's other device put 青山夜雨 on their shelf; this one holds 星河远航; both were recommended; half an hour read this week
        AppPrefs.saveShuJiaRecommend(await(NovelApi.getInstance().recommendBook(1)).rows.subList(0, 2));
        onOtherDevice(2);
        addToShelf(1, "星河远航");
        // 1800 seconds of reading; the shelf is expected to show 30, that is 1800 / 60.
        await(NovelApi.getInstance().saveReadTimeLen(1800));

        MainActivity main = main();
        RecyclerView shelf = main.findViewById(R.id.rv_shujia);
        idleUntil(() -> withText(shelf, "星河远航") != null && withText(shelf, "青山夜雨") != null && withText(shelf, "30") != null);

        // A long press starts select mode with the pressed book selected and hides the title bar.
        withText(shelf, "青山夜雨").performLongClick();
        assertEquals(View.GONE, main.findViewById(R.id.view_title).getVisibility());
        TextView select = main.findViewById(R.id.tv_sel);
        TextView delete = main.findViewById(R.id.tv_del);
        assertEquals("删除(1)", delete.getText().toString());
        select.performClick();
        // all the shelf holds, here and from the server, with what the guest left at login
        assertEquals("删除(" + BookDao.INSTANCE.getAll(false).size() + ")", delete.getText().toString());
        // While everything is selected, the select button reads as cancel, and pressing it clears
        // the whole selection.
        assertEquals("取消", select.getText().toString());
        select.performClick();
        assertEquals("删除(0)", delete.getText().toString());
        idleUntil(() -> withText(shelf, "青山夜雨") != null);
        withText(shelf, "青山夜雨").performClick();
        assertEquals("删除(1)", delete.getText().toString());

        delete.performClick();
        // Deleting removes the book from the list, the server's shelf, the local database and the
        // saved recommendations, while 星河远航 stays on the shelf.
        idleUntil(() -> withText(shelf, "青山夜雨") == null && !server.shelf(userId).contains(2));
        assertNotNull(withText(shelf, "星河远航"));
        assertTrue(server.shelf(userId).contains(1));
        assertFalse(BookDao.INSTANCE.exists(2));
        assertEquals(1, AppPrefs.getShuJiaRecommend().size());
        assertEquals(View.VISIBLE, main.findViewById(R.id.view_title).getVisibility());
    }

    @Test
    public void aBookRemovedWhileTheShelfSyncsStaysRemoved() throws Exception {
        // the user's other device holds 青山夜雨; this one sends 归途列车 and removes it before the answer comes
        onOtherDevice(2);
        addToShelf(11, "归途列车");
        // refresh sends this device's shelf, and remove follows at once, before the sync answers.
        // The merge must still bring in book 2 without bringing back book 11.
        BookDownloadStore.INSTANCE.refresh();
        BookDownloadStore.INSTANCE.remove(11);
        idleUntil(() -> BookDao.INSTANCE.exists(2));
        assertFalse(BookDao.INSTANCE.exists(11));
    }

    @Test
    public void theMenuSwitchesToTheListEditsAndImports() throws Exception {
        addToShelf(1, "星河远航");
        MainActivity main = main();
        RecyclerView shelf = main.findViewById(R.id.rv_shujia);
        idleUntil(() -> withText(shelf, "星河远航") != null);

        // The mode item switches to the list layout, whose rows have a latest-chapter view, and
        // stores the mode as list.
        menuItem(main, R.id.ll_shelfmode).performClick();
        idleUntil(() -> withText(shelf, "星河远航") != null && withText(shelf, "星河远航").findViewById(R.id.tv_book_newcharpter) != null);
        assertEquals("list", AppPrefs.getShelfMode());

        menuItem(main, R.id.ll_shelfmanage).performClick();
        // Manage mode shows the completion bar, and its button ends the edit.
        assertEquals(View.VISIBLE, main.findViewById(R.id.fl_op_complete).getVisibility());
        main.findViewById(R.id.tv_op_complete).performClick();
        // leaving the tab while editing and coming back ends the selecting too
        menuItem(main, R.id.ll_shelfmanage).performClick();
        main.findViewById(R.id.mShuchengTabView).performClick();
        main.findViewById(R.id.mShujiaTabView).performClick();
        // Leaving the tab and coming back clears selectMode on the adapter and shows the title
        // again.
        assertFalse(((BookshelfAdapter) shelf.getAdapter()).selectMode);
        assertEquals(View.VISIBLE, main.findViewById(R.id.view_title).getVisibility());

        menuItem(main, R.id.ll_localbook).performClick();
        assertEquals(LocalBookActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void signingInFromTheShelfMarksTheDayOnce() throws Exception {
        MainActivity main = main();
        View sign = main.findViewById(R.id.mSigniv);
        // The sign icon is visible because this new user has not signed in today.
        assertEquals(View.VISIBLE, sign.getVisibility());
        sign.performClick();
        idleUntil(() -> ShadowDialog.getLatestDialog() instanceof SignRecommendDialog);
        RecyclerView books = ShadowDialog.getLatestDialog().findViewById(R.id.mRecommendRc);
        // The sign-in dialog shows three recommended books, and the icon hides.
        assertEquals(3, books.getAdapter().getItemCount());
        assertEquals(View.GONE, sign.getVisibility());
        // Status 1 from the server confirms it recorded the sign-in.
        assertEquals(1, await(NovelApi.getInstance().getCheckState()).rows.status);

        // the server takes one sign-in a day
        sign.performClick();
        // A second click gets the toast for a day already signed in.
        idleUntil(() -> "今天已经签到过啦".equals(ShadowToast.getTextOfLatestToast()));
        // A newly built MainActivity reads the sign-in state and hides the icon as well.
        View signAgain = main().findViewById(R.id.mSigniv);
        idleUntil(() -> signAgain.getVisibility() == View.GONE);
    }

    private static View menuItem(MainActivity main, int id) {
        main.findViewById(R.id.iv_title_shujia_type).performClick();
        // The title icon opens the shelf menu as a PopupWindow, which the application's shadow
        // returns as its latest one.
        PopupWindow menu = shadowOf(main.getApplication()).getLatestPopupWindow();
        return menu.getContentView().findViewById(id);
    }

}
