package com.midero.novel.page.vip;

import static com.midero.novel.StubServerHolder.await;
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
import com.midero.novel.cache.AppPrefs;
import com.midero.novel.manager.UserManager;
import com.midero.novel.page.vip.vipbookstore.VipBookStoreActivity;
import com.midero.novel.stub.StubServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The VIP page with its books, opening VIP through the payment stand-ins, and the VIP book store's filters. */
@RunWith(RobolectricTestRunner.class)
public class VipTest {
    private StubServer server;

    @Before
    public void setUp() {
        server = StubServerHolder.get();
        UserManager.INSTANCE.logout();
    }

    /** Lays the list out tall enough for all its rows; the texts of the views with this id, in order. */
    private static List<String> texts(RecyclerView list, int id) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 20000);
        List<String> out = new ArrayList<>();
        collect(list, id, out);
        return out;
    }

    private static void collect(View view, int id, List<String> out) {
        if (view.getId() == id && view instanceof TextView) out.add(((TextView) view).getText().toString());
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            collect(((ViewGroup) view).getChildAt(i), id, out);
        }
    }

    private static View withText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = withText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    private static VipActivity openVip() throws Exception {
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        VipActivity.S.invoke(caller);
        VipActivity vip = Robolectric.buildActivity(VipActivity.class, shadowOf(caller).getNextStartedActivity()).setup().get();
        RecyclerView list = vip.findViewById(R.id.mVipRc);
        idleUntil(() -> list.getAdapter().getItemCount() > 1);
        return vip;
    }

    @Test
    public void theVipPageListsTheVipBooksAndLeadsToTheStore() throws Exception {
        login("13900001631");
        VipActivity vip = openVip();
        RecyclerView list = vip.findViewById(R.id.mVipRc);
        assertEquals(new HashSet<>(Arrays.asList("青山夜雨", "雪落无声", "旧港往事", "月下书生", "迷雾古镇", "海岸来信")),
                new HashSet<>(texts(list, R.id.tv_short_book_name)));
        assertEquals(Arrays.asList("开通"), texts(list, R.id.mOpenVipTv));
        list.findViewById(R.id.mVipBookLl).performClick();
        Intent store = shadowOf(vip).getNextStartedActivity();
        assertEquals(VipBookStoreActivity.class.getName(), store.getComponent().getClassName());
        assertEquals(1, store.getIntExtra("type", 0));
    }

    @Test
    public void openingVipThroughAlipaysDefaultAnswerLeavesItUnpaid() throws Exception {
        String mobile = "13900001632";
        login(mobile);
        RecyclerView list = openVip().findViewById(R.id.mVipRc);
        texts(list, R.id.mOpenVipTv);
        list.findViewById(R.id.mOpenVipTv).performClick();
        OpenVipDialog dialog = (OpenVipDialog) ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.mPayTypeIPayCon).performClick();
        dialog.findViewById(R.id.mStartPayTv).performClick();
        idleUntil(() -> "支付取消".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("立即支付", ((TextView) dialog.findViewById(R.id.mStartPayTv)).getText().toString());
        assertEquals(0, await(NovelApi.getInstance().getRechargeStateWx(server.lastOrder(mobile))).rows.order_st);
        assertEquals(0, await(NovelApi.getInstance().getVipSt()).rows.vip_st);
    }

    @Test
    public void theVipStoreFiltersByCategoryAndStatus() throws Exception {
        AppPrefs.setCateSex(-1);
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        VipBookStoreActivity.S.invoke(caller, 1);
        VipBookStoreActivity store = Robolectric.buildActivity(VipBookStoreActivity.class, shadowOf(caller).getNextStartedActivity()).setup().get();
        RecyclerView books = store.findViewById(R.id.rvBook);
        idleUntil(() -> texts(books, R.id.tv_book_title).size() == 6);
        // 展开 lists the categories the server sent (the header may have been drawn only after they came)
        idleUntil(() -> {
            books.findViewById(R.id.mClose).performClick();
            return texts(books, R.id.mTypeNameTv).contains("悬疑");
        });
        withText(books.findViewById(R.id.rc_Type), "悬疑").performClick();
        idleUntil(() -> texts(books, R.id.tv_book_title).equals(Arrays.asList("雪落无声", "月下书生", "海岸来信")));
        books.findViewById(R.id.endTypeTv).performClick();
        idleUntil(() -> texts(books, R.id.tv_book_title).equals(Arrays.asList("海岸来信")));
        assertEquals("悬疑 完结 ", ((TextView) store.findViewById(R.id.seletedType)).getText().toString());
    }
}
