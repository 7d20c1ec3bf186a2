/*
 * Tests recharging against the stub server's orders. The test chooses in advance what the WeChat
 * and Alipay SDK classes answer. openRecharge starts RechargeActivity through its launcher and
 * waits for the six amount items, so an amount is chosen before any tap. A WeChat answer arrives
 * as a started WXPayEntryActivity, which wechatAnswers builds the way the system would. The
 * outcome is read back from the server: each order's state comes from getRechargeStateWx and the
 * balance from getAccount.
 */
package com.midero.novel.page.myaccount.recharge;

import static com.midero.novel.StubServerHolder.await;
import static com.midero.novel.StubServerHolder.idleUntil;
import static com.midero.novel.StubServerHolder.login;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.midero.novel.R;
import com.midero.novel.StubServerHolder;
import com.midero.novel.api.NovelApi;
import com.midero.novel.stub.StubServer;
import com.midero.novel.wxapi.WXPayEntryActivity;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Recharging through the WeChat and Alipay stand-ins against the server's orders. */
@RunWith(RobolectricTestRunner.class)
public class RechargeTest {
    private StubServer server;

    @Before
    public void setUp() {
        server = StubServerHolder.get();
    }

    private static RechargeActivity openRecharge() throws Exception {
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        RechargeActivity.ActivityLauncher.start(caller);
        RechargeActivity recharge = Robolectric.buildActivity(RechargeActivity.class, shadowOf(caller).getNextStartedActivity()).setup().get();
        RecyclerView items = recharge.findViewById(R.id.rechargeItemRc);
        // Waits for all six amounts, so the first one is already chosen when the pay button is
        // tapped.
        idleUntil(() -> items.getAdapter().getItemCount() == 6);
        return recharge;
    }

    /** Starts the entry activity WeChat's answer went to, as the system would. */
    private static void wechatAnswers(RechargeActivity recharge) throws Exception {
        // The answer intent is started later, not during the click, so this waits for it before
        // taking it.
        idleUntil(() -> shadowOf(recharge).peekNextStartedActivity() != null);
        Intent answer = shadowOf(recharge).getNextStartedActivity();
        assertEquals(WXPayEntryActivity.class.getName(), answer.getComponent().getClassName());
        // Building the entry activity from that intent is what carries the result back to the
        // recharge screen.
        Robolectric.buildActivity(WXPayEntryActivity.class, answer).setup();
    }

    private static String button(RechargeActivity recharge) {
        return ((TextView) recharge.findViewById(R.id.mToRechargeTv)).getText().toString();
    }

    @Test
    public void unpaidRechargesLeaveTheOrdersUnpaidAndTheBalanceAsItWas() throws Exception {
        String mobile = "13900001621";
        login(mobile);
        // WeChat, the default: the stand-in answers cancelled
        RechargeActivity wechat = openRecharge();
        wechat.findViewById(R.id.mToRechargeTv).performClick();
        // The button shows the paying label until an answer comes back, and then its normal label
        // again.
        assertEquals("支付中", button(wechat));
        wechatAnswers(wechat);
        assertEquals("取消支付", ShadowToast.getTextOfLatestToast());
        assertEquals("立即支付", button(wechat));
        String wechatOrder = server.lastOrder(mobile);
        // Alipay: the stand-in answers cancelled
        RechargeActivity alipay = openRecharge();
        alipay.findViewById(R.id.mPayTypeIPayCon).performClick();
        alipay.findViewById(R.id.mToRechargeTv).performClick();
        idleUntil(() -> "支付取消".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("立即支付", button(alipay));
        // A second payment creates a new order rather than reusing the first one.
        assertNotEquals(wechatOrder, server.lastOrder(mobile));
        assertEquals(0, await(NovelApi.getInstance().getRechargeStateWx(wechatOrder)).rows.order_st);
        assertEquals(0, await(NovelApi.getInstance().getRechargeStateWx(server.lastOrder(mobile))).rows.order_st);
        // Neither cancelled order changed the balance, which stays at a new account's 100.
        assertEquals("100", await(NovelApi.getInstance().getAccount()).rows.bookcoins);
    }

    @Test
    public void aPaymentTheTestItselfMakesPaidRaisesTheBalance() throws Exception {
        String mobile = "13900001622";
        login(mobile);
        RechargeActivity recharge = openRecharge();
        // Queued before the pay tap, so that Alipay call returns this code.
        PayTask.answerNext("9000");
        recharge.findViewById(R.id.mPayTypeIPayCon).performClick();
        recharge.findViewById(R.id.mToRechargeTv).performClick();
        idleUntil(() -> server.lastOrder(mobile) != null);
        // Marks the order paid on the server. The success toast only appears once the screen has
        // checked the order.
        server.paid(server.lastOrder(mobile));
        idleUntil(() -> "充值成功".equals(ShadowToast.getTextOfLatestToast()));
        // 100 yuan, the amount chosen at first, is 10000 coins
        assertEquals("10100", await(NovelApi.getInstance().getAccount()).rows.bookcoins);
        // WeChat: answered 0, the order is confirmed with the server once paid
        WXAPIFactory.answerNext(0);
        // Clears the first success toast, so the wait below cannot be satisfied by the earlier
        // payment.
        ShadowToast.reset();
        recharge.findViewById(R.id.mPayTypeWeactCon).performClick();
        recharge.findViewById(R.id.mToRechargeTv).performClick();
        idleUntil(() -> shadowOf(recharge).peekNextStartedActivity() != null);
        // The order is marked paid before the WeChat answer is delivered, so the check that
        // follows the answer finds it paid.
        server.paid(server.lastOrder(mobile));
        wechatAnswers(recharge);
        idleUntil(() -> "充值成功".equals(ShadowToast.getTextOfLatestToast()));
        // A second 100-yuan payment adds another 10000 coins: 10100 + 10000 = 20100.
        assertEquals("20100", await(NovelApi.getInstance().getAccount()).rows.bookcoins);
    }
}
