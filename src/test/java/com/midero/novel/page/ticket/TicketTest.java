/*
 * Two Robolectric tests of TicketActivity. The first earns two tickets through NovelApi, a sign-in
 * and a claimed task, then checks the list, the empty expired tab and the link to the task center.
 * The second checks that a late reply for the tab the user left does not fill the tab now shown.
 * The first test waits with its own loops: idle the main looper, sleep 5 ms, stop after 10 s, then
 * assert, so a timeout still reports the count it ended with.
 */
package com.midero.novel.page.ticket;

import static com.midero.novel.StubServerHolder.await;
import static com.midero.novel.StubServerHolder.idleFor;
import static com.midero.novel.StubServerHolder.idleUntil;
import static com.midero.novel.StubServerHolder.login;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.midero.novel.R;
import com.midero.novel.StubServerHolder;
import com.midero.novel.api.NovelApi;
import com.midero.novel.page.task.TaskCenterActivity;
import com.midero.novel.stub.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** My tickets, opened as the account screen opens it, after a sign-in and a claimed task. */
@RunWith(RobolectricTestRunner.class)
public class TicketTest {

    @Test
    public void theTicketListShowsWhatWasEarned() throws Exception {
        StubServer server = StubServerHolder.get();
        String mobile = "13600000001";
        login(mobile);
        // Each call answers 200: the sign-in earns 10 tickets and claiming task 8 earns 20.
        assertEquals(200, await(NovelApi.getInstance().check()).code);
        assertEquals(200, await(NovelApi.getInstance().saveTask(8)).code);

        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        // The count is passed in by the caller and shown as given; 30 is 10 + 20, the two tickets
        // just earned.
        TicketActivity.Companion.invoke(caller, "30");
        TicketActivity tickets = Robolectric.buildActivity(TicketActivity.class, shadowOf(caller).getNextStartedActivity()).setup().get();
        assertEquals("30", ((TextView) tickets.findViewById(R.id.mTicketsCountTv)).getText().toString());
        RecyclerView list = tickets.findViewById(R.id.mTicketsRv);
        long end = System.currentTimeMillis() + 10000;
        while (list.getAdapter().getItemCount() < 2 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        assertEquals(2, list.getAdapter().getItemCount());
        // Exact 1080 by 1920 specs make the list lay out its rows, so view holders exist for
        // positions 0 and 1.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        View newest = list.findViewHolderForAdapterPosition(0).itemView;
        // The newest ticket, at position 0, is the 20 from the claimed task; the sign-in ticket
        // follows at position 1.
        assertEquals("20", ((TextView) newest.findViewById(R.id.mTicketValueTv)).getText().toString());
        assertEquals("绑定手机号", ((TextView) newest.findViewById(R.id.mObtainWayTv)).getText().toString());
        assertEquals("每日签到", ((TextView) list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.mObtainWayTv)).getText().toString());

        // nothing has expired
        tickets.findViewById(R.id.mInvalidTicketsBtn).performClick();
        end = System.currentTimeMillis() + 10000;
        // Waits for the list to drop to no rows once the expired tab's reply has been shown.
        while (list.getAdapter().getItemCount() > 0 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        assertEquals(0, list.getAdapter().getItemCount());

        // the way to earn more
        tickets.findViewById(R.id.mMoreTicketsBtn).performClick();
        assertEquals(TaskCenterActivity.class.getName(), shadowOf(tickets).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aLateReplyForTheTabLeftDoesNotFillTheTabShown() throws Exception {
        StubServer server = StubServerHolder.get();
        login("13600000002");
        await(NovelApi.getInstance().check());
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        TicketActivity.Companion.invoke(caller, "10");
        TicketActivity tickets = Robolectric.buildActivity(TicketActivity.class, shadowOf(caller).getNextStartedActivity()).setup().get();
        RecyclerView list = tickets.findViewById(R.id.mTicketsRv);
        // The one row is the sign-in ticket; "10" is the count passed in to match it.
        idleUntil(() -> list.getAdapter().getItemCount() == 1);
        // the unused tab's reload is slow; the user moves to the expired tab meanwhile
        server.holdNext("/app/ticket/ticketlist");
        tickets.findViewById(R.id.mUnusedTicketsBtn).performClick();
        idleUntil(server::holding);
        tickets.findViewById(R.id.mInvalidTicketsBtn).performClick();
        idleUntil(() -> list.getAdapter().getItemCount() == 0);
        server.release();
        // Gives the released reply a second to arrive; the expired tab must still show no rows
        // after it.
        idleFor(1000);
        assertEquals(0, list.getAdapter().getItemCount());
    }
}
