/*
 * Shows the user's book coins and book tickets, loads them from NovelApi in initDatas and reloads
 * them whenever an AccChangeEvent arrives. configViews connects the back button, the recharge
 * button and the three record rows to their pages. It also builds a tappable validity link whose
 * span opens the ticket page with the last loaded ticket count, held in mTickets. invoke and
 * finish pair their transitions: opening slides the page in from the right, and closing slides it
 * out to the right.
 */
package com.midero.novel.page.myaccount

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.text.SpannableString
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.TextView
import com.midero.novel.BaseActivity
import com.midero.novel.R
import com.midero.novel.api.NovelApi
import com.midero.novel.bean.AccountResp
import com.midero.novel.bean.support.AccChangeEvent
import com.midero.novel.callback.EmptyResultSubscriber
import com.midero.novel.commonViews.TitleView
import com.midero.novel.page.myaccount.paysrecrd.PayRecordActivity
import com.midero.novel.page.myaccount.purchaserecord.PurchaseHistroyActivity
import com.midero.novel.page.myaccount.recharge.RechargeActivity
import com.midero.novel.page.myaccount.rechargerecord.RechargeHistroyActivity
import com.midero.novel.page.ticket.TicketActivity
import com.midero.novel.utils.NumberUtils
import com.umeng.analytics.MobclickAgent
import kotlinx.android.synthetic.main.activity_account.*
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 *我的书币
 */
class AccountActivity : BaseActivity() {
    /**
     * Ticket count handed to the ticket page; it stays "0" until a load succeeds with non-null
     * rows.
     */
    var mTickets: String? = "0"
    /**
     * Delivered on the main thread, so the reload and the view updates it triggers run there no
     * matter which thread posted the event.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun doAccChange(event: AccChangeEvent) {
        initDatas()
    }

    override fun configViews() {
        viewTitleTop.setOnClickLeftListener(object : TitleView.OnClickLeftListener {
            override fun onClickLeft() {
                finish()
            }
        })

        mRechargeTv.setOnClickListener {
            MobclickAgent.onEvent(this,"6","我的帐户")
            RechargeActivity.ActivityLauncher.start(this)
        }
        mCionRecordTv.setOnClickListener {
            RechargeHistroyActivity.invoke(this)
        }
        mReduceRecordTv.setOnClickListener {
            PurchaseHistroyActivity.invoke(this)
        }
        mPayRecordTv.setOnClickListener {
            PayRecordActivity.invoke(this)
        }

        var string = "书券|有效期>"
        var ss = SpannableString(string)
        val validitySpan = MyClickableSpan("")
        // Index 3 falls just after the bar, so the blue colour and the click span cover the last
        // four characters of the string.
        ss.setSpan(ForegroundColorSpan(Color.parseColor("#5397f7")), 3, ss.length, SpannableString.SPAN_INCLUSIVE_EXCLUSIVE)
        ss.setSpan(validitySpan, 3, ss.length, SpannableString.SPAN_INCLUSIVE_EXCLUSIVE)
        // Without LinkMovementMethod the TextView does not route taps to the span's onClick.
        mTicketsValidityTv.setMovementMethod(LinkMovementMethod.getInstance())
        mTicketsValidityTv.setHighlightColor(Color.parseColor("#36969696"))
        mTicketsValidityTv.setText(ss)
    }

    override fun initDatas() {
        NovelApi.getInstance().account.subscribe(object : EmptyResultSubscriber<AccountResp>() {
            override fun onSuccess(resp: AccountResp?) {
                // A null response or null rows leaves both counts and mTickets at their previous
                // values.
                val data = resp?.rows
                if (data != null) {
                    findViewById<TextView>(R.id.mCionNumTv).text = NumberUtils.numberToString(data.bookcoins)
                    findViewById<TextView>(R.id.mBookTokenNumTv).text = NumberUtils.numberToString(data.booktickets)
                    mTickets = NumberUtils.numberToString(data.booktickets)
                }


            }

            // Failures are ignored, so the screen keeps whatever it showed before.
            override fun onFailure(message: String?) {

            }

            override fun onFinish(success: Boolean, result: AccountResp?, e: Throwable?) {

            }
        })
    }

    override fun getPageName(): String {
        return "账户页面"
    }

    override fun finish() {
        super.finish()
        // Mirrors the enter transition set in invoke and runs on every finish, including the
        // title's back button.
        overridePendingTransition(R.anim.stay_300, R.anim.out_to_right)
    }

    override fun getLayoutId(): Int = R.layout.activity_account


    companion object {
        operator fun invoke(context: Activity?) {
            // With a null activity nothing is started.
            if (context == null) return
            context?.apply {
                startActivity(Intent(context, AccountActivity::class.java))
                overridePendingTransition(R.anim.in_from_right, R.anim.stay_300)
            }
        }
    }

    inner class MyClickableSpan(private val url: String) : ClickableSpan() {


        /**
         * Not calling super stops ClickableSpan from applying the link colour and underline, so
         * the blue ForegroundColorSpan stays visible and no underline is drawn.
         */
        override fun updateDrawState(ds: TextPaint) {
            ds.isUnderlineText = false
        }

        override fun onClick(widget: View) {
            // Passes the count from the last successful load, or "0" if none has succeeded yet.
            TicketActivity(this@AccountActivity, mTickets)
        }
    }
}
