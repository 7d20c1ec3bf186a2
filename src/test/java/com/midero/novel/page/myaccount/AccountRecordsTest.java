/*
 * Checks the account screen and its record screens against the stub server. Each test logs in with
 * its own number, so purchases made in one test do not show up in another. openAccount launches
 * AccountActivity through its Companion from a plain caller and builds it from the intent that was
 * started. openEntry taps an account entry, checks which activity it starts and builds that one.
 * Chapters are bought directly through the API before the screens are opened, so what the screens
 * show is the server's record.
 */
package com.midero.novel.page.myaccount;

import static com.midero.novel.Screens.row;
import static com.midero.novel.Screens.text;
import static com.midero.novel.StubServerHolder.await;
import static com.midero.novel.StubServerHolder.idleUntil;
import static com.midero.novel.StubServerHolder.login;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.midero.novel.R;
import com.midero.novel.StubServerHolder;
import com.midero.novel.api.NovelApi;
import com.midero.novel.cache.BookDownloadStore;
import com.midero.novel.manager.UserManager;
import com.midero.novel.page.myaccount.paysrecrd.PayRecordActivity;
import com.midero.novel.page.myaccount.purchaserecord.PurchaseHistroyActivity;
import com.midero.novel.page.myaccount.recharge.RechargeActivity;
import com.midero.novel.page.myaccount.rechargerecord.RechargeHistroyActivity;
import com.midero.novel.stub.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The account screen and its records, reached as the drawer opens it, against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class AccountRecordsTest {
    private StubServer server;

    @Before
    public void setUp() {
        server = StubServerHolder.get();
        // Clears any login left by an earlier test before each test logs in with its own number.
        UserManager.INSTANCE.logout();
    }

    /** Buys a VIP chapter as the reader does. */
    private static void buyChapter(int bookId, int index) {
        // Fetching the chapter with last argument 1 is what spends coins: one purchase takes the
        // balance from 100 to 80.
        assertEquals(2, await(NovelApi.getInstance().getChapter(bookId, index, 1)).rows.isvip);
    }

    private static AccountActivity openAccount() {
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        AccountActivity.Companion.invoke(caller);
        // Built from the caller's started intent, so the activity receives whatever extras its
        // Companion put there.
        return Robolectric.buildActivity(AccountActivity.class, shadowOf(caller).getNextStartedActivity()).setup().get();
    }

    /** Clicks an entry of the account screen and opens the screen it starts. */
    private static <T extends Activity> T openEntry(AccountActivity account, int entry, Class<T> type) {
        account.findViewById(entry).performClick();
        Intent intent = shadowOf(account).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    @Test
    public void theAccountShowsTheServersBalanceLessWhatWasBought() throws Exception {
        login("13900001601");
        buyChapter(2, 5);
        AccountActivity account = openAccount();
        // A new account's 100 coins less the 20 paid for chapter 5 of book 2 leaves 80.
        idleUntil(() -> "80".equals(text(account.getWindow().getDecorView(), R.id.mCionNumTv)));
        // Buying with coins leaves the ticket balance untouched.
        assertEquals("0", text(account.getWindow().getDecorView(), R.id.mBookTokenNumTv));
    }

    @Test
    public void theAccountShowsTheRedPacketsTickets() throws Exception {
        login("13900001605");
        // Claiming the registration reward is what produces the 2000 tickets shown.
        await(NovelApi.getInstance().getRegReward());
        AccountActivity account = openAccount();
        idleUntil(() -> "2000".equals(text(account.getWindow().getDecorView(), R.id.mBookTokenNumTv)));
    }

    @Test
    public void theConsumptionRecordsListEachChapterBoughtAndAddTheBookToTheShelf() throws Exception {
        login("13900001602");
        buyChapter(2, 5);
        PurchaseHistroyActivity history = openEntry(openAccount(), R.id.mReduceRecordTv, PurchaseHistroyActivity.class);
        RecyclerView list = history.findViewById(R.id.mHistoryRv);
        idleUntil(() -> list.getAdapter().getItemCount() == 1);
        View item = row(list, 0);
        assertEquals("青山夜雨", text(item, R.id.mBookNameTv));
        // Compared exactly, including the trailing spaces the row's text carries.
        assertEquals("-20书币   ", text(item, R.id.mCionNumTv));
        assertEquals("加书架", text(item, R.id.tv_add_shujia));
        item.findViewById(R.id.tv_add_shujia).performClick();
        // The book is on the shelf as soon as the tap returns. The label only changes after the
        // looper runs.
        assertTrue(BookDownloadStore.INSTANCE.contains(2));
        idleUntil(() -> "已加入".equals(text(row(list, 0), R.id.tv_add_shujia)));
    }

    @Test
    public void thePurchaseRecordsListTheBooksBoughtNewestFirst() throws Exception {
        login("13900001603");
        buyChapter(2, 5);
        buyChapter(4, 5);
        PayRecordActivity records = openEntry(openAccount(), R.id.mPayRecordTv, PayRecordActivity.class);
        RecyclerView list = records.findViewById(R.id.mPayRecordRv);
        idleUntil(() -> list.getAdapter().getItemCount() == 2);
        // Book 4 was bought after book 2, so newest first puts it in row 0.
        assertEquals("雪落无声", text(row(list, 0), R.id.mBookNameTv));
        assertEquals("青山夜雨", text(row(list, 1), R.id.mBookNameTv));
        assertEquals("20书币", text(row(list, 1), R.id.mCionNumTv));
    }

    @Test
    public void aPurchaseRecordsAnswerWithNoRowsSaysNothingWasBought() throws Exception {
        login("13900001606");
        AccountActivity account = openAccount();
        // Queued after the account screen has opened and before the records screen is started, so
        // the empty answer is meant for the records request.
        server.emptyNext("/app/user/traderecord");
        PayRecordActivity records = openEntry(account, R.id.mPayRecordTv, PayRecordActivity.class);
        idleUntil(() -> records.findViewById(R.id.mNoNetContainer).getVisibility() == View.VISIBLE);
        assertEquals("您尚未购买书籍", text(records.getWindow().getDecorView(), R.id.tvTips));
    }

    @Test
    public void withoutRechargesTheRechargeRecordsLeadToRecharging() throws Exception {
        login("13900001604");
        RechargeHistroyActivity records = openEntry(openAccount(), R.id.mCionRecordTv, RechargeHistroyActivity.class);
        // An account with no recharges gets the empty-state container. Its button must lead to
        // RechargeActivity.
        idleUntil(() -> records.findViewById(R.id.mNoNetContainer).getVisibility() == View.VISIBLE);
        assertEquals("您还没有充值过书币", text(records.getWindow().getDecorView(), R.id.tvTips));
        records.findViewById(R.id.tvbutton).performClick();
        assertEquals(RechargeActivity.class.getName(), shadowOf(records).getNextStartedActivity().getComponent().getClassName());
    }
}
