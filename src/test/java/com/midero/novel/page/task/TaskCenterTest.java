/*
 * Robolectric tests of TaskCenterActivity against the stub server: the daily sign-in, claiming a
 * finished task, the boxes that open at a count of signed-in days, and the dialog that leads an
 * unfinished task to its screen. setUp logs in with a new mobile for every test, so sign-ins and
 * claims kept by the server for one test never show in another. open starts the page the way
 * callers do and waits until both the sign-in state and the task list are filled. Results are
 * checked on screen and again by calling NovelApi directly and waiting on the reply with await.
 */
package com.midero.novel.page.task;

import static com.midero.novel.Screens.row;
import static com.midero.novel.Screens.text;
import static com.midero.novel.StubServerHolder.await;
import static com.midero.novel.StubServerHolder.idleUntil;
import static com.midero.novel.StubServerHolder.login;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.midero.novel.R;
import com.midero.novel.StubServerHolder;
import com.midero.novel.api.NovelApi;
import com.midero.novel.page.main.MainActivity;
import com.midero.novel.stub.StubServer;

import java.time.LocalDate;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The task center as the ticket screen opens it: sign-in, claiming a task, the boxes. */
@RunWith(RobolectricTestRunner.class)
public class TaskCenterTest {
    /**
     * Static, so it keeps counting across the new instance JUnit creates for each test.
     */
    private static int users;
    private StubServer server;
    private String mobile;

    @Before
    public void setUp() {
        server = StubServerHolder.get();
        // %04d pads the count to four digits, so the first test uses 13700000001 and the second
        // 13700000002.
        mobile = "1370000" + String.format("%04d", ++users);
        login(mobile);
    }

    private TaskCenterActivity open() throws Exception {
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        TaskCenterActivity.Starter.invoke(caller);
        TaskCenterActivity tasks = Robolectric.buildActivity(TaskCenterActivity.class, shadowOf(caller).getNextStartedActivity()).setup().get();
        TextView state = tasks.findViewById(R.id.mCheckStateTv);
        RecyclerView list = tasks.findViewById(R.id.mTaskListRv);
        // Waits for both, since the sign-in state and the task list can fill in either order.
        idleUntil(() -> state.getText().length() > 0 && list.getAdapter().getItemCount() > 0);
        return tasks;
    }

    @Test
    public void signingInMarksTheDayAndAddsTicketsOnce() throws Exception {
        TaskCenterActivity tasks = open();
        assertEquals("签到", text(tasks, R.id.mCheckStateTv));
        tasks.findViewById(R.id.mCheckBtn).performClick();
        idleUntil(() -> "已签到".equals(text(tasks, R.id.mCheckStateTv)));
        assertEquals("累计签到1天", text(tasks, R.id.mCheckTimeTv));
        // The newest ticket row holds the 10 tickets one sign-in earns.
        assertEquals(10, await(NovelApi.getInstance().getTicketList(0, 1)).rows.get(0).book_ticket);

        tasks.findViewById(R.id.mCheckBtn).performClick();
        idleUntil(() -> "今天已经签到过啦".equals(ShadowToast.getTextOfLatestToast()));
        // A second click only shows the already-signed toast; the ticket list still has one row,
        // so a day's sign-in pays once.
        assertEquals(1, await(NovelApi.getInstance().getTicketList(0, 1)).rows.size());
    }

    @Test
    public void aFinishedTaskIsClaimedOnce() throws Exception {
        TaskCenterActivity tasks = open();
        RecyclerView list = tasks.findViewById(R.id.mTaskListRv);
        // the mobile logged in with is bound: the fourth newbie task
        View row = row(list, 3);
        assertEquals("绑定手机号", text(row, R.id.mTaskTitleTv));
        TextView claim = row.findViewById(R.id.mTaskStateTv);
        assertEquals("领取", claim.getText().toString());
        claim.performClick();
        idleUntil(() -> "成功领取20书券".equals(ShadowToast.getTextOfLatestToast()));
        // The row is looked up again because the list may have rebound its views after the claim.
        assertEquals("已领取", text(row(list, 3), R.id.mTaskStateTv));
        // Claiming task 8 again through the API now answers 201, so the click's claim reached the
        // server.
        assertEquals(201, await(NovelApi.getInstance().saveTask(8)).code);
    }

    @Test
    public void aCommentPostedTodayMakesTheCommentTaskClaimable() throws Exception {
        // The comment is posted before the page opens, so the daily list already counts it.
        assertEquals(200, await(NovelApi.getInstance().postComment(3, null, "好看")).code);
        TaskCenterActivity tasks = open();
        RecyclerView list = tasks.findViewById(R.id.mTaskListRv);
        tasks.findViewById(R.id.mDailyTaskBtn).performClick();
        idleUntil(() -> "评论任务".equals(text(row(list, 3), R.id.mTaskTitleTv)));
        assertEquals("领取", text(row(list, 3), R.id.mTaskStateTv));
    }

    @Test
    public void aBoxOpensOnlyAtItsDayCount() throws Exception {
        TaskCenterActivity tasks = open();
        tasks.findViewById(R.id.mBox1Btn).performClick();
        assertEquals("签到时间不足不能领取", ShadowToast.getTextOfLatestToast());
        // Until enough days are signed, opening box 7 through the API answers 202, and the button
        // only shows a toast.
        assertEquals(202, await(NovelApi.getInstance().openBox(7)).code);

        // Records sign-ins on the six days before today; with today's click the count reaches 7,
        // the count box 7 needs.
        for (int i = 1; i <= 6; i++) server.signedOn(mobile, LocalDate.now().minusDays(i));
        tasks.findViewById(R.id.mCheckBtn).performClick();
        idleUntil(() -> tasks.findViewById(R.id.mOpenPrompt1View).getVisibility() == View.VISIBLE);
        // Besides the first box's open prompt, the second box's bubble also shows after the
        // seventh day.
        assertEquals(View.VISIBLE, tasks.findViewById(R.id.mBubble2View).getVisibility());
        tasks.findViewById(R.id.mBox1Btn).performClick();
        idleUntil(() -> "成功领取20书券".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("已领取", text(tasks, R.id.mBox1DescTv));
        // Once opened, box 7 answers 201 to a second try.
        assertEquals(201, await(NovelApi.getInstance().openBox(7)).code);
    }

    @Test
    public void aTaskNotDoneLeadsThroughItsDialogToItsScreen() throws Exception {
        TaskCenterActivity tasks = open();
        RecyclerView list = tasks.findViewById(R.id.mTaskListRv);
        tasks.findViewById(R.id.mDailyTaskBtn).performClick();
        // the daily list replaces the newbie one
        idleUntil(() -> "阅读十五分钟".equals(text(row(list, 0), R.id.mTaskTitleTv)));
        View row = row(list, 0);
        // The daily reading task is not done, so its button opens TaskSkipDialog instead of
        // claiming.
        row.findViewById(R.id.mTaskStateTv).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof TaskSkipDialog);
        assertEquals("去书架", ((TextView) dialog.findViewById(R.id.mGoTv)).getText().toString());
        dialog.findViewById(R.id.mGoTv).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(tasks).getNextStartedActivity().getComponent().getClassName());
    }
}
