/*
 * Runs the recharge screen: it loads a grid of recharge amounts from RechargePayPresenter, lets
 * the user pick WeChat or Alipay, and starts a payment for the selected amount. The presenter
 * reports back through the RechargeView callbacks, which update the payState, firstPay and
 * progress views. Wallet results arrive as PayStateEvent on the EventBus main thread and move
 * payState. payState controls both the pay button's label and what a tap does: a new order,
 * nothing, or the customer-service dialog.
 */
package com.midero.novel.page.myaccount.recharge

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.support.constraint.ConstraintLayout
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.widget.TextView
import com.midero.novel.BaseActivity
import com.midero.novel.R
import com.midero.novel.bean.RechargeItem
import com.midero.novel.bean.support.PayStateEvent
import com.midero.novel.callback.EmptyResultSubscriber
import com.midero.novel.commonViews.TitleView
import com.midero.novel.page.dialog.CustomerServiceDialog
import com.midero.novel.utils.ToastUtils
import com.umeng.analytics.MobclickAgent
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class RechargeActivity : BaseActivity(), RechargeView {
    /**
     * A state of 1 marks a first recharge and adds the bonus suffix to the caption. The span
     * offsets are hard-coded to the text: 0–7 covers the six-character label plus its space, 7–16
     * covers "1元=100书币" plus a space (9 chars), and 16 to the end covers the suffix. Editing the
     * text means recomputing these offsets.
     */
    override fun showFirstPayState(state: Int) {
        firstPay = state
        if (state == 1){
            adapter?.setIsFirst(1)
            val string = SpannableString("选择充值金额 1元=100书币 首冲双倍！")
            val highlightSpan = ForegroundColorSpan(Color.parseColor("#ff5848"))
            val rateSpan = ForegroundColorSpan(Color.parseColor("#252525"))
            val labelSpan = ForegroundColorSpan(Color.parseColor("#666666"))
            string.setSpan(highlightSpan, 16, string.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
            string.setSpan(rateSpan, 7, 16, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
            string.setSpan(labelSpan, 0, 7, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
            val span0_9 = RelativeSizeSpan(0.9f)
            val span1_0 = RelativeSizeSpan(1f)
            val span1_15 = RelativeSizeSpan(1.15f)
            string.setSpan(span1_15, 0, 7, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
            string.setSpan(span0_9, 7, 16, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
            string.setSpan(span1_0, 16, string.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
            findViewById<TextView>(R.id.mtopTip).text = string
        }else{
            // Without the suffix there are only two ranges, and the rate span runs from 7 to the
            // end of the string.
            val string = SpannableString("选择充值金额 1元=100书币")
            val rateSpan = ForegroundColorSpan(Color.parseColor("#ff7800"))
            val labelSpan = ForegroundColorSpan(Color.parseColor("#666666"))
            string.setSpan(rateSpan, 7, string.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
            string.setSpan(labelSpan, 0, 7, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
            val span0_9 = RelativeSizeSpan(0.9f)
            val span1_15 = RelativeSizeSpan(1.15f)
            string.setSpan(span1_15, 0, 7, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
            string.setSpan(span0_9, 7, string.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
            findViewById<TextView>(R.id.mtopTip).text = string
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_recharge
    }

    override fun getPageName(): String {
        return "充值页面"
    }

    /**
     * Changed only through showPayState. It decides the button label and whether a tap may start a
     * new order.
     */
    private var payState = 0
    /**
     * Set to 1 when the screen was opened with a nonzero bookid, so that a successful payment
     * closes the screen.
     */
    private var fromReader = 0
    /**
     * Holds the last first-pay state reported by the presenter. It is cleared after a successful
     * payment so the adapter is switched back to 0.
     */
    private var firstPay = 0
    private var presenter: RechargePayPresenter? = null
    private var adapter: RechargeAdapter? = null

    /**
     * Defaults to WeChat. updatePayTypeViews must be called after every change so that the
     * highlighted panel matches this value.
     */
    private var payType = PayStates.PayStateCodes.payTypeWechat()

    override fun showProgress() {
        showLoading()
    }

    override fun hideProgress() {
        hideLoading()
    }
    override fun showPayState(state: Int) {
        // finish() does not return early, so the state update below still runs. finish also
        // cancels the presenter's pending callbacks.
        if (state ==PayStates.PayStateCodes.stateSuccess() && fromReader == 1) {
            finish()
        }
        if (state ==PayStates.PayStateCodes.stateSuccess() && firstPay == 1){
            firstPay = 0
            adapter?.setIsFirst(0)
        }
        this.payState = state
        refreshRechargeButton()
    }

    override fun configViews() {
        // The adapter receives the amount TextView so it can show the selected amount.
        adapter = RechargeAdapter(this, findViewById(R.id.mRMBNumbTv))

        findViewById<RecyclerView>(R.id.rechargeItemRc).let {
            it.layoutManager = GridLayoutManager(this, 2)
            it.adapter = adapter
        }
        // Tapping an item runs the same logic as the pay button below, and the two must be kept in
        // step. An order starts only in the idle or success state. Taps during loading, paying or
        // verifying do nothing. A failed state opens the customer-service dialog instead.
        adapter?.setItemOnclickListener(object : RechargeAdapter.ItemOnclickListener {
            override fun onClick() {
                if (payState ==PayStates.PayStateCodes.idle() || payState ==PayStates.PayStateCodes.stateSuccess()){
                    if (payType == PayStates.PayStateCodes.payTypeWechat()){
                        presenter?.requestWechatPay(adapter?.selectedRMB.toString())
                    } else if (payType == PayStates.PayStateCodes.payTypeAlipay()) {
                        presenter?.requestAlipayPay(adapter?.selectedRMB.toString())
                    }
                } else if (payState == PayStates.PayStateCodes.stateFailed()){
                    CustomerServiceDialog(this@RechargeActivity,0,0).show()
                }
            }
        })
        findViewById<TitleView>(R.id.viewTitleTop).setOnClickLeftListener {
            finish()
        }
        findViewById<TextView>(R.id.mToRechargeTv).setOnClickListener {
            if (payState ==PayStates.PayStateCodes.idle() || payState ==PayStates.PayStateCodes.stateSuccess()){
                if (payType == PayStates.PayStateCodes.payTypeWechat()){
                    presenter?.requestWechatPay(adapter?.selectedRMB.toString())
                } else if (payType == PayStates.PayStateCodes.payTypeAlipay()) {
                    presenter?.requestAlipayPay(adapter?.selectedRMB.toString())
                }
            } else if (payState == PayStates.PayStateCodes.stateFailed()){
                CustomerServiceDialog(this@RechargeActivity,0,0).show()
            }
        }
        // Each panel click sets the pay type and then repaints both panels.
        findViewById<ConstraintLayout>(R.id.mPayTypeWeactCon).setOnClickListener {
            payType = PayStates.PayStateCodes.payTypeWechat()
            updatePayTypeViews()
        }
        findViewById<ConstraintLayout>(R.id.mPayTypeIPayCon).setOnClickListener {
            payType = PayStates.PayStateCodes.payTypeAlipay()
            updatePayTypeViews()
        }
    }

    override fun initDatas() {
        // A missing extra reads as 0, which is treated as not opened from the reader.
        val readBook = intent.getIntExtra("bookid", 0)
        if (readBook != 0) {
            fromReader = 1
            MobclickAgent.onEvent(this, "6", "阅读页")
        }
        updatePayTypeViews()
        // The presenter receives the book id, so orders placed from the reader carry that book.
        presenter = RechargePayPresenter(this, readBook, this)
        // Loading is posted 10 ms later on the RecyclerView's message queue. The loaded list is
        // handed to the adapter. All calls are null-safe, so a missing presenter or adapter just
        // skips the load.
        findViewById<RecyclerView>(R.id.rechargeItemRc).postDelayed({ presenter?.loadRechargeItems()?.subscribe(object : EmptyResultSubscriber<List<RechargeItem>>(){
            override fun onSuccess(mList: List<RechargeItem>) {
                adapter?.setData(mList)
            }
        }) },10)

        // The answer arrives later through showFirstPayState.
        presenter?.queryFirstPayStatus()
    }

    /**
     * Highlights the selected payment-type panel and un-highlights the other one.
     */
    fun updatePayTypeViews() {
        // A payType matching neither code leaves both backgrounds unchanged.
        if (payType == PayStates.PayStateCodes.payTypeWechat()){
            findViewById<ConstraintLayout>(R.id.mPayTypeWeactCon).setBackgroundResource(R.drawable.bg_recharge_item_seleted)
            findViewById<ConstraintLayout>(R.id.mPayTypeIPayCon).setBackgroundResource(R.drawable.bg_recharge_item_un)
        }else if (payType == PayStates.PayStateCodes.payTypeAlipay()){
            findViewById<ConstraintLayout>(R.id.mPayTypeWeactCon).setBackgroundResource(R.drawable.bg_recharge_item_un)
            findViewById<ConstraintLayout>(R.id.mPayTypeIPayCon).setBackgroundResource(R.drawable.bg_recharge_item_seleted)
        }

    }

    fun refreshRechargeButton(){
        // Loading, paying, verifying and failed each get their own label. Any other state leaves
        // the current label in place.
        if (payState ==PayStates.PayStateCodes.idle() || payState ==PayStates.PayStateCodes.stateSuccess()){
            findViewById<TextView>(R.id.mToRechargeTv).text = "立即支付"
        }else if (payState ==PayStates.PayStateCodes.loading()){
            findViewById<TextView>(R.id.mToRechargeTv).text = "生成订单"
        }
        else if (payState ==PayStates.PayStateCodes.paying()){
            findViewById<TextView>(R.id.mToRechargeTv).text = "支付中"
        }
        else if (payState ==PayStates.PayStateCodes.stateVerifying()){
            findViewById<TextView>(R.id.mToRechargeTv).text = "验证中"
        }
        else if (payState ==PayStates.PayStateCodes.stateFailed()){
            findViewById<TextView>(R.id.mToRechargeTv).text = "联系客服"
        }
    }
    /**
     * Cancelling the presenter's callbacks keeps late results from reaching a finished screen. The
     * exit slide matches the entry animation used by the launchers.
     */
    override fun finish() {
        super.finish()
        presenter?.cancelPendingCallbacks()
        overridePendingTransition(R.anim.stay_300, R.anim.out_to_right)
    }

    /**
     * Maps the wallet result code: -2 means cancelled and returns to idle, -1 means failed, and 0
     * means success. Any other value is ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun changePage(event: PayStateEvent) {
        when(event.result){
            -2 ->{ presenter?.onPayStateChange(PayStates.PayStateCodes.idle())
                ToastUtils.show("取消支付")}
            -1 ->{presenter?.onPayStateChange(PayStates.PayStateCodes.stateFailed())
                ToastUtils.show("支付结果查询异常，请联系客服")}
            0 ->{
                // client reports success; confirm the order with the server
                showPayState(PayStates.PayStateCodes.stateVerifying())
                showLoading()
                // The query uses the transaction id held by the presenter for the current order.
                presenter?.queryPayResult(presenter?.transactionId)
            }
        }
    }
    /**
     * Both launchers do nothing when activity is null. They slide the screen in from the right.
     */
    companion object ActivityLauncher {
        fun start(activity: Activity?) {
            activity?.let {
                activity.startActivity(
                    Intent(
                        activity,
                        RechargeActivity::class.java
                    )
                )
                activity.overridePendingTransition(R.anim.in_from_right, R.anim.stay_300)
            }
        }

        /**
         * A null bookId adds no extra, so initDatas reads 0 and treats the launch as not from the
         * reader.
         */
        fun startWithBook(activity: Activity?, bookId: Int?) {
            activity?.let {
                val intent = Intent(activity, RechargeActivity::class.java)
                if (bookId != null) {
                    intent.putExtra("bookid", bookId)
                }
                activity.startActivity(intent)
                activity.overridePendingTransition(R.anim.in_from_right, R.anim.stay_300)
            }
        }
    }
}
