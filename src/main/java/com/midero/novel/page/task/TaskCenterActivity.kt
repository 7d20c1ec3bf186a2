/*
 * Shows the task center: a task list with newbie and daily tabs, a check-in button and four reward
 * boxes. configViews routes every button to onClick and sets up the RecyclerView, initDatas asks
 * for the check-in state and the box list, and onStart loads the task list for currentTask.
 * boxList holds the server's boxes in screen order: loadBoxes replaces it, openBox changes one
 * entry in place, and updateBoxViews redraws all four boxes from it. A successful check-in or box
 * opening updates the views locally and posts an account-change event through EventPoster.
 */
package com.midero.novel.page.task

import android.app.Activity
import android.content.Intent
import android.support.v4.content.res.ResourcesCompat
import android.support.v7.widget.LinearLayoutManager
import android.text.TextUtils
import android.view.View
import com.midero.novel.BaseActivity
import com.midero.novel.R
import com.midero.novel.bean.CheckResp
import com.midero.novel.bean.GetBoxListResp
import com.midero.novel.bean.GetBoxListResp.Box
import com.midero.novel.bean.GetCheckStateResp
import com.midero.novel.bean.OpenBoxResp
import com.midero.novel.bean.TaskListResp
import com.midero.novel.api.NovelApi
import com.midero.novel.cache.AppConfig
import com.midero.novel.cache.EventPoster
import com.midero.novel.callback.EmptyResultSubscriber
import com.midero.novel.commonViews.TitleView
import com.midero.novel.utils.ToastUtils
import kotlinx.android.synthetic.main.activity_task_center.*

class TaskCenterActivity : BaseActivity(), View.OnClickListener {

    // Null until configViews assigns it; callers use ?. so a reply that arrives while it is null
    // changes nothing.
    private var taskAdapter : TaskAdapter? = null

    // These two values are passed straight to getTaskList as the list type and compared with
    // currentTask when a reply comes back.
    private val taskDaily = 0
    private val taskNewbie = 1
    // Starts on the newbie tab, so the first onStart loads the newbie list.
    private var currentTask = taskNewbie

    // Index i drives mBox(i+1)Btn. The list stays empty until the first successful loadBoxes, and
    // box taps do nothing until then.
    private val boxList = mutableListOf<Box>()

    // Every button shares this activity as its listener, so onClick tells them apart by comparing
    // view references.
    override fun configViews() {
        mTitleTv.setOnClickLeftListener(object : TitleView.OnClickLeftListener {
            override fun onClickLeft() {
                finish()
            }
        })

        mNewbieTaskBtn.setOnClickListener(this)
        mDailyTaskBtn.setOnClickListener(this)
        mCheckBtn.setOnClickListener(this)
        mBox1Btn.setOnClickListener(this)
        mBox2Btn.setOnClickListener(this)
        mBox3Btn.setOnClickListener(this)
        mBox4Btn.setOnClickListener(this)

        mTaskListRv.layoutManager = LinearLayoutManager(this@TaskCenterActivity, LinearLayoutManager.VERTICAL, false)
        mTaskListRv.addItemDecoration(TaskItemDecoration())
        taskAdapter = TaskAdapter(this@TaskCenterActivity)
        mTaskListRv.adapter = taskAdapter
    }


    // The task list is not requested here because onStart loads it.
    override fun initDatas() {
        getCheckState()
        loadBoxes()
    }

    // onStart runs each time the screen becomes visible again, so returning from another screen
    // refreshes the current tab's list.
    override fun onStart() {
        super.onStart()
        loadTaskList(currentTask)
    }

    private fun loadTaskList(type : Int) {
        // Only a code-200 response for the tab still selected replaces the adapter data, so a
        // late reply for a tab the user has left does not fill the list.
        NovelApi.getInstance().getTaskList(type).subscribe(object : EmptyResultSubscriber<TaskListResp>(){
            override fun onSuccess(resp: TaskListResp?) {
                if (resp != null && resp.code == 200 && type == currentTask) {
                    taskAdapter?.setData(resp.rows)
                }
            }
        })
    }

    // Each box branch checks that its index exists before reading boxList. Example: with two boxes
    // loaded, tapping mBox3Btn fails size > 2 and nothing happens. A status other than 0, 1 or 2
    // also does nothing.
    override fun onClick(view: View?) {
        if (view == mNewbieTaskBtn) {
            switchTaskList(taskNewbie)
        } else if (view == mDailyTaskBtn) {
            switchTaskList(taskDaily)
        } else if (view == mCheckBtn) {
            check()
        } else if (view == mBox1Btn) {
            if (boxList.size > 0) {
                when(boxList[0].status) {
                    0 -> {
                        ToastUtils.show("签到时间不足不能领取")
                    }
                    1 -> openBox(boxList[0])
                    2 -> ToastUtils.show("您已经领取过啦")
                }
            }
        } else if (view == mBox2Btn) {
            if (boxList.size > 1) {
                when(boxList[1].status) {
                    0 -> {
                        ToastUtils.show("签到时间不足不能领取")
                    }
                    1 -> openBox(boxList[1])
                    2 -> ToastUtils.show("您已经领取过啦")
                }
            }
        } else if (view == mBox3Btn) {
            if (boxList.size > 2) {
                when(boxList[2].status) {
                    0 -> {
                        ToastUtils.show("签到时间不足不能领取")
                    }
                    1 -> openBox(boxList[2])
                    2 -> ToastUtils.show("您已经领取过啦")
                }
            }
        } else if (view == mBox4Btn) {
            if (boxList.size > 3) {
                when(boxList[3].status) {
                    0 -> {
                        ToastUtils.show("签到时间不足不能领取")
                    }
                    1 -> openBox(boxList[3])
                    2 -> ToastUtils.show("您已经领取过啦")
                }
            }
        }
    }

    // currentTask is set before loadTaskList so that the reply passes the tab check in its
    // callback. Tapping the tab that is already selected still reloads its list. Any other type
    // value is ignored.
    private fun switchTaskList(type : Int) {
        if (type == taskNewbie) {
            currentTask = taskNewbie
            loadTaskList(currentTask)
            mNewbieTaskBtn.setTextColor(ResourcesCompat.getColor(resources, R.color.linkBlue, theme))
            mDailyTaskBtn.setTextColor(ResourcesCompat.getColor(resources, R.color.common_h2, theme))
            mNewbieTaskFlag.visibility = View.VISIBLE
            mDailyTaskFlag.visibility = View.GONE
        } else if (type == taskDaily) {
            currentTask = taskDaily
            loadTaskList(currentTask)
            mNewbieTaskBtn.setTextColor(ResourcesCompat.getColor(resources, R.color.common_h2, theme))
            mDailyTaskBtn.setTextColor(ResourcesCompat.getColor(resources, R.color.linkBlue, theme))
            mNewbieTaskFlag.visibility = View.GONE
            mDailyTaskFlag.visibility = View.VISIBLE
        }
    }

    // Box status: 0 = not reachable yet, 1 = ready to open, 2 = already opened
    private fun updateBoxViews() {
        // All four boxes are redrawn only when exactly four are loaded. With three or five boxes
        // the views keep whatever they showed before.
        if (boxList.size == 4) {
            when(boxList[0].status) {
                0 -> {
                    mBox1Btn.setImageResource(R.drawable.not_avaliable_box1)
                    mOpenPrompt1View.visibility = View.GONE
                    mBox1DescTv.visibility = View.VISIBLE
                    // A status-0 box shows its cumulative check-in threshold: 7 days for box 1,
                    // rising by 7 for each box up to 28 for box 4.
                    mBox1DescTv.text = "累计签到7天"
                    mBubble1View.visibility = View.VISIBLE
                }
                1 -> {
                    mBox1Btn.setImageResource(R.drawable.not_open_box1)
                    mOpenPrompt1View.visibility = View.VISIBLE
                    mBox1DescTv.visibility = View.GONE
                    mBubble1View.visibility = View.GONE
                }
                2 -> {
                    mBox1Btn.setImageResource(R.drawable.opened_box1)
                    mBubble1View.visibility = View.GONE
                    mBox1DescTv.visibility = View.VISIBLE
                    mBox1DescTv.text = "已领取"
                    mOpenPrompt1View.visibility = View.GONE
                }
            }

            when(boxList[1].status) {
                0 -> {
                    mBox2Btn.setImageResource(R.drawable.not_avaliable_box2)
                    mOpenPrompt2View.visibility = View.GONE
                    mBox2DescTv.visibility = View.VISIBLE
                    mBox2DescTv.text = "累计签到14天"
                    mBubble2View.visibility = View.VISIBLE
                }
                1 -> {
                    mBox2Btn.setImageResource(R.drawable.not_open_box2)
                    mOpenPrompt2View.visibility = View.VISIBLE
                    mBox2DescTv.visibility = View.GONE
                    mBubble2View.visibility = View.GONE
                }
                2 -> {
                    mBox2Btn.setImageResource(R.drawable.opened_box2)
                    mBubble2View.visibility = View.GONE
                    mBox2DescTv.visibility = View.VISIBLE
                    mBox2DescTv.text = "已领取"
                    mOpenPrompt2View.visibility = View.GONE
                }
            }

            when(boxList[2].status) {
                0 -> {
                    mBox3Btn.setImageResource(R.drawable.not_avaliable_box3)
                    mOpenPrompt3View.visibility = View.GONE
                    mBox3DescTv.visibility = View.VISIBLE
                    mBox3DescTv.text = "累计签到21天"
                    mBubble3View.visibility = View.VISIBLE
                }
                1 -> {
                    mBox3Btn.setImageResource(R.drawable.not_open_box3)
                    mOpenPrompt3View.visibility = View.VISIBLE
                    mBox3DescTv.visibility = View.GONE
                    mBubble3View.visibility = View.GONE
                }
                2 -> {
                    mBox3Btn.setImageResource(R.drawable.opened_box3)
                    mBubble3View.visibility = View.GONE
                    mBox3DescTv.visibility = View.VISIBLE
                    mBox3DescTv.text = "已领取"
                    mOpenPrompt3View.visibility = View.GONE
                }
            }

            when(boxList[3].status) {
                0 -> {
                    mBox4Btn.setImageResource(R.drawable.not_avaliable_box4)
                    mOpenPrompt4View.visibility = View.GONE
                    mBox4DescTv.visibility = View.VISIBLE
                    mBox4DescTv.text = "累计签到28天"
                    mBubble4View.visibility = View.VISIBLE
                }
                1 -> {
                    mBox4Btn.setImageResource(R.drawable.not_open_box4)
                    mOpenPrompt4View.visibility = View.VISIBLE
                    mBox4DescTv.visibility = View.GONE
                    mBubble4View.visibility = View.GONE
                }
                2 -> {
                    mBox4Btn.setImageResource(R.drawable.opened_box4)
                    mBubble4View.visibility = View.GONE
                    mBox4DescTv.visibility = View.VISIBLE
                    mBox4DescTv.text = "已领取"
                    mOpenPrompt4View.visibility = View.GONE
                }
            }
        }
    }

    // Only code 200 with non-null rows and status 1 counts as checked in. A null reply, another
    // code or another status all fall to the unchecked look, so a failed request shows the button
    // as still available.
    private fun getCheckState() {
        NovelApi.getInstance().checkState.subscribe(object : EmptyResultSubscriber<GetCheckStateResp>(){
            override fun onSuccess(resp: GetCheckStateResp?) {
                super.onSuccess(resp)
                if (resp != null && resp.code == 200 && resp.rows != null && resp.rows.status == 1) {

                    mCheckBtn.setImageResource(R.drawable.checked_btn)
                    mCheckStateTv.text = "已签到"
                    // rows is already known non-null here, and ?: 0 covers a missing signnum.
                    // Example: signnum 5 gives "累计签到5天".
                    mCheckTimeTv.text = "累计签到${resp.rows?.signnum?:0}天"

                } else {
                    mCheckStateTv.text = "签到"
                    mCheckBtn.setImageResource(R.drawable.unchecked_btn)
                    mCheckTimeTv.text = "领取10书券"
                }
            }
        })
    }

    // The views are updated straight from the check-in reply without calling getCheckState again.
    // showLoading here is paired with hideLoading in onFinish.
    private fun check() {
        showLoading()
        NovelApi.getInstance().check().subscribe(object : EmptyResultSubscriber<CheckResp>(){
            override fun onSuccess(resp: CheckResp?) {
                super.onSuccess(resp)
                if (resp != null && resp.code == 200) {

                    mCheckStateTv.text = "已签到"
                    mCheckBtn.setImageResource(R.drawable.checked_btn)
                    mCheckTimeTv.text = "累计签到${resp.rows?.signnum?:0}天"

                    // The boxes are reloaded because a new check-in can raise a box from status 0
                    // to 1.
                    loadBoxes()

                    // Both calls run only after a code-200 check-in, never on a failed one.
                    AppConfig.initTip()
                    EventPoster.postAccChange()

                } else {
                    // A null reply or an empty msg shows the generic failure text; otherwise the
                    // server's msg is shown.
                    ToastUtils.show(if(TextUtils.isEmpty(resp?.msg)) "签到失败" else resp?.msg)
                }
            }

            // A request failure gets the same generic toast as a non-200 reply with no message.
            override fun onFailure(msg: String?) {
                super.onFailure(msg)
                ToastUtils.show("签到失败")
            }

            // Loading is hidden here, once the request ends, rather than in onSuccess or
            // onFailure.
            override fun onFinish(isSuccess: Boolean, response: CheckResp?, throwable: Throwable?) {
                super.onFinish(isSuccess, response, throwable)
                hideLoading()
            }
        })
    }

    // No loading indicator is shown. A failure, a non-200 code or null rows leaves both boxList
    // and the box views unchanged.
    private fun loadBoxes() {
        NovelApi.getInstance().boxList.subscribe(object : EmptyResultSubscriber<GetBoxListResp>(){
            override fun onSuccess(resp: GetBoxListResp?) {
                super.onSuccess(resp)
                if (resp != null && resp.code == 200 && resp.rows != null) {
                    // Clearing before addAll replaces the list, so repeated loads never duplicate
                    // boxes.
                    boxList.clear()
                    boxList.addAll(resp.rows)
                    updateBoxViews()
                }
            }

            // This override adds nothing beyond the superclass call, so a failed load is silent on
            // this screen.
            override fun onFailure(msg: String?) {
                super.onFailure(msg)
            }
        })
    }

    // box.days is the only value sent to identify the box. The box passed in is the element stored
    // in boxList, which the success path depends on.
    private fun openBox(box : Box) {
        showLoading()
        NovelApi.getInstance().openBox(box.days).subscribe(object : EmptyResultSubscriber<OpenBoxResp>(){
            override fun onSuccess(resp: OpenBoxResp?) {
                super.onSuccess(resp)
                if (resp != null && resp.code == 200) {

                    // Changing the shared Box object updates its boxList entry, so the redraw
                    // needs no refetch and a second tap hits the already-claimed branch. The next
                    // loadBoxes replaces this with server data.
                    box.status = 2
                    updateBoxViews()

                    // When rows or ticket is null, the string template prints the word "null" in
                    // the toast.
                    ToastUtils.show("成功领取${resp.rows?.ticket}书券")

                    EventPoster.postAccChange()

                } else {
                    // As in check, an empty or missing msg falls back to the generic failure text.
                    ToastUtils.show(if(TextUtils.isEmpty(resp?.msg)) "开箱失败,请检查下网络" else resp?.msg)
                }
            }

            override fun onFailure(msg: String?) {
                super.onFailure(msg)
                ToastUtils.show("开箱失败,请检查下网络")
            }

            // hideLoading here pairs with the showLoading at the start of openBox.
            override fun onFinish(isSuccess: Boolean, response: OpenBoxResp?, throwable: Throwable?) {
                super.onFinish(isSuccess, response, throwable)
                hideLoading()
            }
        })
    }

    // The exit animation mirrors the one Starter uses on entry: the new screen slides out to the
    // right while the one below stays.
    override fun finish() {
        super.finish()
        overridePendingTransition(R.anim.stay_300, R.anim.out_to_right)
    }

    override fun getLayoutId(): Int = R.layout.activity_task_center

    // The page name is the fixed text returned here.
    override fun getPageName(): String = "任务中心页面"

    // The invoke operator lets callers write TaskCenterActivity(activity). It needs an Activity
    // rather than a Context because overridePendingTransition is called on it.
    companion object Starter {
        operator fun invoke(context : Activity) {
            val intent = Intent(context, TaskCenterActivity::class.java)
            context.startActivity(intent)
            // This runs right after startActivity so the new screen slides in from the right while
            // the caller stays in place.
            context.overridePendingTransition(R.anim.in_from_right, R.anim.stay_300)
        }
    }
}
