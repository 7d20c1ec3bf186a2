/*
 * Shows one month of sign-in days in a seven-column grid and lets the user sign in for today or
 * make up a past day. initDatas creates the presenter, and after a short delay the adapter, then
 * asks the presenter for the month; onSetData fills the grid and the counters. Taps reach the
 * presenter through onSign or the label click, and the result comes back through onSignIn.
 * mSignPos carries the grid position across that round trip so the right cell is marked.
 */
package com.midero.novel.page.calendarsign

import android.app.Activity
import android.content.Intent
import android.support.v7.widget.GridLayoutManager
import com.midero.novel.BaseActivity
import com.midero.novel.R
import com.midero.novel.bean.SignItem
import com.midero.novel.bean.SignListResp
import com.midero.novel.cache.AppConfig
import com.midero.novel.cache.EventPoster
import com.midero.novel.commonViews.TitleView
import kotlinx.android.synthetic.main.activity_calendar_sign.*

class CalendarSignActivity() : BaseActivity(), CalendarWeekAdapter.OnSignClickListener,
    ICalendarSignView {

    private var mCalendarWeekAdapter: CalendarWeekAdapter? = null
    var mCalendarSignPresenter: CalendarSignPresenter? = null
    // Grid cells: the leading placeholders first, then the month's days. Code here only appends to
    // this list and never clears it.
    var mSignLists: MutableList<SignItem>? = ArrayList()
    // Grid index of the cell to mark once the server confirms a sign-in. It is set before each
    // request is sent.
    var mSignPos = 0
    var mSignmum: Int = 0
    var mTickets: Int = 0
    var mouthSignInfo: SignListResp.MouthSignInfo? = null

    companion object {
        /**
         * The operator form lets callers write CalendarSignActivity(activity); a null activity
         * starts nothing.
         */
        operator fun invoke(context: Activity?) {
            context?.apply {
                startActivity(Intent(this, CalendarSignActivity::class.java))
                overridePendingTransition(R.anim.in_from_right, R.anim.stay_300)
            }
        }
    }

    // Taps with a null day are ignored. Today goes to the plain sign-in request and any other day
    // goes to the make-up request with that day.
    override fun onSign(days: Int?, pos: Int, isCurrentdays: Boolean) {
        days?.let {
            mSignPos = pos

            if (isCurrentdays) {
                mCalendarSignPresenter?.signIn()
            } else {
                mCalendarSignPresenter?.signInBu(it)
            }
        }
    }

    override fun onSetData(mMouthSignInfo: SignListResp.MouthSignInfo?) {
        mMouthSignInfo?.let {
            mouthSignInfo = mMouthSignInfo
            mMouthDateTv.text = it.dates
            mSignmum = it.signmum
            mTickets = it.tickets
            mSignNumTv.text = it.signmum.toString()
            mBookTokenNumTv.text = it.tickets.toString()
            // The same instance is added once for every leading cell.
            var emptySign = SignItem().apply {
                this.isnull = 1
            }
            // Placeholder cells ahead of the month's first day
            it.weeks?.toInt()?.let { weeks ->
                if (weeks > 0) {
                    for (i in 1..weeks) {
                        mSignLists?.add(emptySign)
                    }
                }
                // Shifts the stored position by the placeholder count, e.g. 0 becomes 3 when the
                // month starts after three empty cells.
                mSignPos += weeks
            }
            it.data?.let { data ->
                if (data[it.currentdays!!.toInt() - 1].status == 1) {
                    mSignTv.text = "\u5df2\u7b7e\u5230"
                }
                mSignLists?.addAll(data)
            }

            mCalendarWeekAdapter?.setData(mSignLists, it.currentdays?.toInt())
            mCalendarWeekAdapter?.setOnSignClickListener(this)
        }
    }

    override fun onSignIn(state: Int, isCurrentdays: Boolean) {
        when (state) {
            1 -> {
                // Only state 1 changes anything, and state 2 is ignored. Counts are updated
                // locally, adding 10 tickets per success, rather than by reloading the month.
                mCalendarWeekAdapter?.upItemSigned(mSignPos)
                mSignmum++
                mTickets += 10
                mSignNumTv.text = mSignmum.toString()
                mBookTokenNumTv.text = mTickets.toString()
                // Tells other screens the account changed and fetches the sign-in state again so
                // the shelf's sign-in icon matches.
                EventPoster.postAccChange()
                AppConfig.initTip()
                if (isCurrentdays) {
                    mSignTv.text = "\u5df2\u7b7e\u5230"
                }
            }
        }
    }

    override fun onShowLoadingDialog() {
        showLoading()
    }

    override fun onDisLoadingDialog() {
        hideLoading()
    }

    override fun configViews() {
        mSignTv.setOnClickListener {
            mouthSignInfo?.let { monthInfo ->

                monthInfo.currentdays?.let {
                    // Works out the grid index for today, e.g. currentdays 5 with 3 leading
                    // placeholders gives 5 + 6 + 3 = 14. weeks must be non-null whenever
                    // currentdays is set.
                    mSignPos = it.toInt() + 6 + (this.mouthSignInfo?.weeks!!.toInt())
                }
            }
            mCalendarSignPresenter?.signIn()
        }
        viewTitleTop.setOnClickLeftListener(object : TitleView.OnClickLeftListener {
            override fun onClickLeft() {
                finish()
            }
        })
    }

    override fun initDatas() {
        // The adapter and the first load run 50 ms later from the view's queue. By then the
        // presenter assigned below exists, so the null-safe initMouthData call is not skipped.
        mSignListRc.postDelayed(
            {
                mCalendarWeekAdapter = CalendarWeekAdapter(this@CalendarSignActivity)
                mSignListRc.layoutManager =
                    GridLayoutManager(this@CalendarSignActivity, 7)
                mSignListRc.adapter = mCalendarWeekAdapter
                mCalendarSignPresenter?.initMouthData()
            }, 50
        )

        mCalendarSignPresenter = CalendarSignPresenter(this, this)
    }

    override fun finish() {
        super.finish()
        // Plays the reverse of the entry animation used in invoke.
        overridePendingTransition(R.anim.stay_300, R.anim.out_to_right)
    }

    override fun getLayoutId(): Int = R.layout.activity_calendar_sign
    override fun getPageName(): String = "\u65e5\u5386\u7b7e\u5230\u9875\u9762"

}
