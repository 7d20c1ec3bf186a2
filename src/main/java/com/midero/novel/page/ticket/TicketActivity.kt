/*
 * Shows the user's book tickets in three tabs (unused, used, invalid) and loads them page by page
 * from NovelApi. configViews wires the tab buttons, the back action, the link to the task center,
 * and pull-to-refresh and load-more to getTicketList. initDatas shows the ticket count passed in
 * and loads page 1 of the unused tab. A tab click sets mCurrentTicketType before requesting page
 * 1, and getTicketList applies only replies whose type still matches it. The companion invoke
 * opens the screen with a slide-in animation, which finish reverses.
 */
package com.midero.novel.page.ticket

import android.app.Activity
import android.content.Intent
import android.support.v4.content.res.ResourcesCompat
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.View
import android.widget.TextView
import com.midero.novel.BaseActivity
import com.midero.novel.R
import com.midero.novel.api.NovelApi
import com.midero.novel.bean.GetTicketList
import com.midero.novel.callback.EmptyResultSubscriber
import com.midero.novel.commonViews.RefreshLoadLayout
import com.midero.novel.commonViews.TitleView
import com.midero.novel.page.task.TaskCenterActivity
import com.midero.novel.utils.ToastUtils
import kotlinx.android.synthetic.main.activity_ticket.*

/**
 * 我的书券
 */
class TicketActivity : BaseActivity() , View.OnClickListener {

    // These codes are the type argument of getTicketList, which passes them to the API and the
    // adapter; showType handles only these three.
    val TYPE_UNUSED = 0
    val TYPE_USED = 1
    val TYPE_INVALID = 2
    private var mCurrentTicketType = TYPE_UNUSED
    // The last page applied for the current tab. Load-more asks for mCurrentPage + 1, and the
    // value goes back to 1 only when a page-1 reply is applied.
    private var mCurrentPage = 1
    private var mTicketAdapter:TicketAdapter ?= null

    override fun getLayoutId(): Int {
        return R.layout.activity_ticket
    }

    override fun configViews() {
        mUnusedTicketsBtn.setOnClickListener(this)
        mUsedTicketsBtn.setOnClickListener(this)
        mInvalidTicketsBtn.setOnClickListener(this)
        mTitleTv.setOnClickLeftListener( object : TitleView.OnClickLeftListener{
            override fun onClickLeft() {
                finish()
            }
        })
        mMoreTicketsBtn.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                TaskCenterActivity.invoke(this@TicketActivity)
            }
        })
        mTicketAdapter = TicketAdapter(this)
        mTicketsRv.layoutManager = LinearLayoutManager(this,RecyclerView.VERTICAL,false)
        mTicketsRv.adapter = mTicketAdapter

        // Refresh reloads page 1 of the current tab, and load-more asks for the page after the
        // last one applied.
        mTicketsRl.setRefreshLoadListener(object : RefreshLoadLayout.SimpleRefreshLoadListener(){
            override fun onLoadMore() {
                getTicketList(mCurrentTicketType,mCurrentPage + 1)
                // The loading indicator closes on a fixed 600 ms timer, not when the reply
                // arrives, so it may close before or after the new rows appear.
                window.decorView.postDelayed({findViewById<RefreshLoadLayout>(R.id.mTicketsRl).finishRefreshLoad()},600)
            }

            override fun onRefresh() {
                getTicketList(mCurrentTicketType,1)
                window.decorView.postDelayed({findViewById<RefreshLoadLayout>(R.id.mTicketsRl).finishRefreshLoad()},600)
            }
        })
    }

    override fun getPageName(): String {
        return "书券页面"
    }
    override fun initDatas() {
        // The count comes from the TICKET extra set by invoke; a null or empty extra shows as 0.
        val ticket = intent.getStringExtra(TICKET)
        mTicketsCountTv.text = if(TextUtils.isEmpty(ticket)) "0" else ticket
        getTicketList(mCurrentTicketType,mCurrentPage)
    }
    // Colours the chosen tab's label and shows its selection marker, while dimming and hiding
    // those of the other two; any other type value changes nothing.
    private fun showType(type: Int){
        when(type){
            TYPE_UNUSED -> {
                mUnusedTicketsBtn.setTextColor(ResourcesCompat.getColor(resources,R.color.linkBlue,theme))
                mUsedTicketsBtn.setTextColor(ResourcesCompat.getColor(resources,R.color.common_h2,theme))
                mInvalidTicketsBtn.setTextColor(ResourcesCompat.getColor(resources,R.color.common_h2,theme))
                mUnusedSelectFlag.visibility = View.VISIBLE
                mUsedSelectFlag.visibility = View.GONE
                mInvalidSelectFlag.visibility = View.GONE
            }
            TYPE_USED -> {
                mUnusedTicketsBtn.setTextColor(ResourcesCompat.getColor(resources,R.color.common_h2,theme))
                mUsedTicketsBtn.setTextColor(ResourcesCompat.getColor(resources,R.color.linkBlue,theme))
                mInvalidTicketsBtn.setTextColor(ResourcesCompat.getColor(resources,R.color.common_h2,theme))
                mUnusedSelectFlag.visibility = View.GONE
                mUsedSelectFlag.visibility = View.VISIBLE
                mInvalidSelectFlag.visibility = View.GONE
            }
            TYPE_INVALID -> {
                mUnusedTicketsBtn.setTextColor(ResourcesCompat.getColor(resources,R.color.common_h2,theme))
                mUsedTicketsBtn.setTextColor(ResourcesCompat.getColor(resources,R.color.common_h2,theme))
                mInvalidTicketsBtn.setTextColor(ResourcesCompat.getColor(resources,R.color.linkBlue,theme))
                mUnusedSelectFlag.visibility = View.GONE
                mUsedSelectFlag.visibility = View.GONE
                mInvalidSelectFlag.visibility = View.VISIBLE
            }
        }
    }
    // Requests one page of one ticket type: page 1 replaces the list and later pages are appended.
    // Example: on the used tab with mCurrentPage 2, load-more requests page 3. If page 3 returns
    // rows, mCurrentPage becomes 3. If it returns an empty or null list, an end-of-list toast is
    // shown and mCurrentPage stays 2, so the next load-more asks for page 3 again.
    private fun getTicketList(type:Int,page:Int){
        NovelApi.getInstance().getTicketList(type,page).subscribe(object : EmptyResultSubscriber<GetTicketList>(){
            override fun onSuccess(response: GetTicketList?) {
                super.onSuccess(response)
                if(null != response){
                    // A late reply for a tab the user has left is dropped, so it neither fills
                    // nor pages the tab now shown.
                    if (response.code == 200 && type == mCurrentTicketType){
                        // A page-1 reply resets paging as well as replacing the rows, so a refresh
                        // after scrolling starts counting again from 1.
                        if(page == 1){
                            mTicketAdapter?.setData(response.rows,type)
                            mCurrentPage = 1
                        }else{
                            // The rows go to the adapter before their count is checked, so an
                            // empty or null list is passed to addData as well.
                            mTicketAdapter?.addData(response.rows, type)
                            response.rows?.run {
                                if (size > 0){
                                    mCurrentPage = page
                                }else{
                                    ToastUtils.show("已经到底啦!")
                                }
                            } ?: also {
                                ToastUtils.show("已经到底啦!")
                            }
                        }
                    }
                }
            }

            override fun onFailure(error: String?) {
                super.onFailure(error)
            }

            override fun onFinish(isSuccess: Boolean, response: GetTicketList?, exception: Throwable?) {
                super.onFinish(isSuccess, response, exception)
            }
        })
    }

    // Each tab sets mCurrentTicketType before it requests data, so the type check in getTicketList
    // accepts only replies for the tab now shown. It then restyles the tabs and reloads page 1.
    override fun onClick(v: View?) {
        if (v == mUnusedTicketsBtn){
            mCurrentTicketType = TYPE_UNUSED
            showType(TYPE_UNUSED)
            getTicketList(TYPE_UNUSED,1)
        } else if (v == mUsedTicketsBtn){
            mCurrentTicketType = TYPE_USED
            showType(TYPE_USED)
            getTicketList(TYPE_USED,1)
        } else if (v == mInvalidTicketsBtn){
            mCurrentTicketType = TYPE_INVALID
            showType(TYPE_INVALID)
            getTicketList(TYPE_INVALID,1)
        }
    }
    override fun finish() {
        super.finish()
        // Mirrors the animation in invoke: this screen slides out to the right while the previous
        // one stays in place.
        overridePendingTransition(R.anim.stay_300,R.anim.out_to_right)
    }
    companion object{
        val TICKET = "TICKET"

        /**
         * Puts the given count into the TICKET extra even when it is null; initDatas then shows 0
         * for it.
         */
        operator fun invoke(context:Activity, ticket : String?){
            context.startActivity(Intent(context, TicketActivity::class.java).apply {
                putExtra(TICKET,ticket)
            })
            context.overridePendingTransition(R.anim.in_from_right, R.anim.stay_300)
        }
    }
}
