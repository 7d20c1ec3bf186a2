/*
 * Robolectric tests of VipActivity and VipBookStoreActivity against the stub server. They cover
 * the VIP books and open button, paying through OpenVipDialog with the server's default answer,
 * the plan preselected when pay_switch_st is 0, and the store's category and status filters, an
 * empty filter, a held page request and the finished-books list. texts lays a list out 20000
 * pixels tall and gathers the texts with one id in tree order, while withText finds the first view
 * showing a given text. openStore clears the sex so books of all sexes are listed. Store tests
 * that keep the controller destroy it at the end.
 */
package com.midero.novel.page.vip;

import static com.midero.novel.StubServerHolder.await;
import static com.midero.novel.StubServerHolder.idleFor;
import static com.midero.novel.StubServerHolder.idleUntil;
import static com.midero.novel.StubServerHolder.login;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.midero.novel.R;
import com.midero.novel.StubServerHolder;
import com.midero.novel.api.NovelApi;
import com.midero.novel.bean.ConfigResp;
import com.midero.novel.cache.AppPrefs;
import com.midero.novel.manager.UserManager;
import com.midero.novel.page.vip.vipbookstore.VipBookStoreActivity;
import com.midero.novel.stub.StubServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The VIP page with its books, opening VIP through the payment stand-ins, and the VIP book store's filters. */
@RunWith(RobolectricTestRunner.class)
public class VipTest {
    private StubServer server;

    @Before
    public void setUp() {
        server = StubServerHolder.get();
        // Tests needing a user log in themselves; the store tests run as a guest.
        UserManager.INSTANCE.logout();
    }

    /** Lays the list out tall enough for all its rows; the texts of the views with this id, in order. */
    private static List<String> texts(RecyclerView list, int id) {
        // A RecyclerView only binds the rows that fit, so a 20000-pixel height lets every row of
        // these short lists be bound before collecting.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 20000);
        List<String> out = new ArrayList<>();
        collect(list, id, out);
        return out;
    }

    private static void collect(View view, int id, List<String> out) {
        // Pre-order, depth first, so texts come in the order the views sit in the tree.
        if (view.getId() == id && view instanceof TextView) out.add(((TextView) view).getText().toString());
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            collect(((ViewGroup) view).getChildAt(i), id, out);
        }
    }

    private static View withText(View view, String text) {
        // contentEquals compares the characters whatever CharSequence the view holds; the search
        // returns the first match in pre-order, or null if none.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = withText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    private static VipActivity openVip() throws Exception {
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        VipActivity.Companion.invoke(caller);
        VipActivity vip = Robolectric.buildActivity(VipActivity.class, shadowOf(caller).getNextStartedActivity()).setup().get();
        RecyclerView list = vip.findViewById(R.id.mVipRc);
        // Waits for more than one item, so the list has filled beyond a single entry.
        idleUntil(() -> list.getAdapter().getItemCount() > 1);
        return vip;
    }

    @Test
    public void theVipPageListsTheVipBooksAndLeadsToTheStore() throws Exception {
        login("13900001631");
        VipActivity vip = openVip();
        RecyclerView list = vip.findViewById(R.id.mVipRc);
        // Compared as sets, since only which books are listed is checked, not their order.
        assertEquals(new HashSet<>(Arrays.asList("青山夜雨", "雪落无声", "旧港往事", "月下书生", "迷雾古镇", "海岸来信")),
                new HashSet<>(texts(list, R.id.tv_short_book_name)));
        assertEquals(Arrays.asList("开通"), texts(list, R.id.mOpenVipTv));
        list.findViewById(R.id.mVipBookLl).performClick();
        Intent store = shadowOf(vip).getNextStartedActivity();
        assertEquals(VipBookStoreActivity.class.getName(), store.getComponent().getClassName());
        // Type 1 is the VIP store, the same value openStore(1) passes.
        assertEquals(1, store.getIntExtra("type", 0));
    }

    @Test
    public void openingVipThroughAlipaysDefaultAnswerLeavesItUnpaid() throws Exception {
        String mobile = "13900001632";
        login(mobile);
        RecyclerView list = openVip().findViewById(R.id.mVipRc);
        // Called only to lay the list out, so the open button's view exists before it is looked
        // up.
        texts(list, R.id.mOpenVipTv);
        list.findViewById(R.id.mOpenVipTv).performClick();
        OpenVipDialog dialog = (OpenVipDialog) ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.mPayTypeIPayCon).performClick();
        dialog.findViewById(R.id.mStartPayTv).performClick();
        idleUntil(() -> "支付取消".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("立即支付", ((TextView) dialog.findViewById(R.id.mStartPayTv)).getText().toString());
        // The order of the last attempt stays unpaid (0), and the user is still not VIP.
        assertEquals(0, await(NovelApi.getInstance().getRechargeStateWx(server.lastOrder(mobile))).rows.order_st);
        assertEquals(0, await(NovelApi.getInstance().getVipSt()).rows.vip_st);
    }

    @Test
    public void theMemberOfferOutsideTheHalfPriceActivityPreselectsTheFullPricePlan() throws Exception {
        login("13900001633");
        ConfigResp.ConfigWrapper config = new ConfigResp.ConfigWrapper();
        // pay_switch_st 0 puts the app outside the half-price activity, so the dialog preselects
        // the full-price plan.
        config.pay_switch_st = 0;
        AppPrefs.saveConfig(config);
        new VipActivityDialog(Robolectric.buildActivity(Activity.class).setup().get()).show();
        ShadowDialog.getLatestDialog().findViewById(R.id.mGoShuchengTv).performClick();
        OpenVipDialog dialog = (OpenVipDialog) ShadowDialog.getLatestDialog();
        assertEquals(dialog.getSELECTEDSUPER(), dialog.getSelected());
    }

    /** The VIP book store (type 1) or the finished books (-1) as their pages open it, for all sexes. */
    private static ActivityController<VipBookStoreActivity> openStore(int type) {
        // -1 clears the chosen sex before the store opens.
        AppPrefs.setCateSex(-1);
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        VipBookStoreActivity.Companion.invoke(caller, type);
        return Robolectric.buildActivity(VipBookStoreActivity.class, shadowOf(caller).getNextStartedActivity()).setup();
    }

    private static void pickCategory(RecyclerView books, String name) throws Exception {
        // 展开 lists the categories the server sent (the header may have been drawn only after they came)
        idleUntil(() -> {
            // Clicks 展开 on every poll, since the header may be drawn only after the categories
            // arrive, and stops once the name is listed.
            books.findViewById(R.id.mClose).performClick();
            return texts(books, R.id.mTypeNameTv).contains(name);
        });
        // Safe only after the wait above; if the name is not under rc_Type, withText returns null
        // and the click throws.
        withText(books.findViewById(R.id.rc_Type), name).performClick();
    }

    @Test
    public void theVipStoreFiltersByCategoryAndStatus() throws Exception {
        ActivityController<VipBookStoreActivity> controller = openStore(1);
        VipBookStoreActivity store = controller.get();
        RecyclerView books = store.findViewById(R.id.rvBook);
        // Unfiltered, the store lists 6 books; the category leaves 3, and the finished filter then
        // leaves 1.
        idleUntil(() -> texts(books, R.id.tv_book_title).size() == 6);
        pickCategory(books, "悬疑");
        idleUntil(() -> texts(books, R.id.tv_book_title).equals(Arrays.asList("雪落无声", "月下书生", "海岸来信")));
        books.findViewById(R.id.endTypeTv).performClick();
        idleUntil(() -> texts(books, R.id.tv_book_title).equals(Arrays.asList("海岸来信")));
        // The label lists each chosen filter followed by a space.
        assertEquals("悬疑 完结 ", ((TextView) store.findViewById(R.id.seletedType)).getText().toString());
        // closed, so it does not answer the next test's filter events with requests of its own
        controller.pause().stop().destroy();
    }

    @Test
    public void aVipStoreFilterWithoutBooksEmptiesTheListAndClosingTheStoreFreesItsHeader() throws Exception {
        ActivityController<VipBookStoreActivity> store = openStore(1);
        RecyclerView books = store.get().findViewById(R.id.rvBook);
        idleUntil(() -> texts(books, R.id.tv_book_title).size() == 6);
        // The next category request is answered with no books, so 都市 empties the list even though
        // it has books.
        server.emptyNext("/v13/category/bookcate");
        pickCategory(books, "都市");
        idleUntil(() -> texts(books, R.id.tv_book_title).isEmpty());
        pickCategory(books, "悬疑");
        // A later filter refills the list, so an empty reply does not leave it stuck empty.
        idleUntil(() -> texts(books, R.id.tv_book_title).size() == 3);
        pickCategory(books, "玄幻");
        idleUntil(() -> texts(books, R.id.tv_book_title).isEmpty());
        assertNotNull(withText(books, "该标签暂无数据"));
        // Emptying and refilling the list logs nothing under the WrapContentLLM tag.
        assertTrue(ShadowLog.getLogsForTag("WrapContentLLM").isEmpty());
        RecyclerView.ViewHolder header = books.findViewHolderForAdapterPosition(0);
        store.pause().stop().destroy();
        // The header is registered with EventBus while the store is open; destroying the store
        // must unregister it.
        assertFalse(EventBus.getDefault().isRegistered(header));
    }

    @Test
    public void aSlowVipStorePageIsAskedForOnce() throws Exception {
        RecyclerView books = openStore(1).get().findViewById(R.id.rvBook);
        idleUntil(() -> texts(books, R.id.tv_book_title).size() == 6);
        // Only 600 pixels tall, so the six books overflow and scrolling to the end asks for the
        // next page.
        books.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        books.layout(0, 0, 1080, 600);
        server.holdNext("/v13/category/bookcate");
        books.scrollBy(0, 20000);
        idleUntil(server::holding);
        idleFor(1000);
        // Scrolling away and back to the end while the first request is still held must not lead
        // to a second request's end toast.
        books.scrollBy(0, -100);
        books.scrollBy(0, 20000);
        idleFor(1000);
        assertNull(ShadowToast.getLatestToast());
        server.release();
        // Once released, the held request ends the list with the end-of-list toast.
        idleUntil(() -> "已经到底啦!".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void theFinishedBooksListOnlyFinishedBooksFromTheFirstPage() throws Exception {
        RecyclerView books = openStore(-1).get().findViewById(R.id.rvBook);
        idleUntil(() -> !texts(books, R.id.tv_book_title).isEmpty());
        // Type -1 lists the finished books; the exact list shows only finished ones, in server
        // order, from the first page.
        assertEquals(Arrays.asList("长街灯火", "旧港往事", "铁骨丹心", "海岸来信"), texts(books, R.id.tv_book_title));
    }
}
