/*
 * Shows the reader's reading time as an arc with its value, plus a list of weekly task rows. The
 * seconds value comes in as the "readtime" extra that start puts on the intent. initDatas turns it
 * into the arc's sweep angle and requests the task list. The rows from that request go to the
 * adapter that configViews attaches to the list.
 */
package com.midero.novel.page.readtimeweek

import android.app.Activity
import android.content.Intent
import android.support.v7.widget.LinearLayoutManager
import com.midero.novel.BaseActivity
import com.midero.novel.R
import com.midero.novel.api.NovelApi
import com.midero.novel.bean.TaskListResp
import com.midero.novel.callback.EmptyResultSubscriber
import com.midero.novel.commonViews.TitleView
import com.umeng.analytics.MobclickAgent
import kotlinx.android.synthetic.main.activity_read_time.*

class ReadTimeActivity : BaseActivity() {
    companion object Starter {
        fun start(context: Activity?,seconds:Int){
            // A null context returns at once, so nothing is launched and no animation is applied.
            context?:run {
                return
            }
            val intent = Intent(context,ReadTimeActivity::class.java)
            intent.putExtra("readtime",seconds)
            context.startActivity(intent)
            context.overridePendingTransition(R.anim.in_from_right,R.anim.stay_300)
        }
    }
    private var adapter: ReadTimeWeekAdapter? = null
    override fun configViews() {
        mReadWeekRc.layoutManager = LinearLayoutManager(this,LinearLayoutManager.VERTICAL,false)
        adapter = ReadTimeWeekAdapter(this)
        mReadWeekRc.adapter = adapter
        viewTitleTop.setOnClickLeftListener(object :TitleView.OnClickLeftListener{
            override fun onClickLeft() {
                finish()
            }
        })
    }

    override fun initDatas() {
        getReadWeekList()
        MobclickAgent.onEvent(this, "29","阅读时长")
        val seconds = intent.getIntExtra("readtime",0)
        // 270 degrees is the full arc, drawn for 600 seconds or more. Below that the arc scales
        // linearly: 300 seconds gives 270 * 300 / 600 = 135 degrees, and a missing extra (0) gives
        // an empty arc.
        var sweepAngle = 270f
        if (seconds < 600){
            //小于十分钟
            sweepAngle = 270f * seconds / 600f
        }
        rtView.setSweepAngle(sweepAngle)
        rtView.setText(seconds)
    }

    // Plays the exit animation that mirrors the enter animation set in start; the title's back
    // arrow also ends up here.
    override fun finish() {
        super.finish()
        overridePendingTransition(R.anim.stay_300,R.anim.out_to_right)
    }
    override fun getLayoutId(): Int {

        return R.layout.activity_read_time
    }
    override fun getPageName(): String {
        return "阅读时长兑书券页面"
    }

    private fun getReadWeekList(){
        NovelApi.getInstance().taskWeekList.subscribe(object :EmptyResultSubscriber<TaskListResp>(){
            override fun onSuccess(resp: TaskListResp?) {
                // Only a non-null response with code 200 fills the list. Any other result leaves
                // the adapter's current contents unchanged.
                if(resp != null && resp.code == 200){
                    adapter?.setData(resp.rows)
                }
            }
        })
    }
}
