/*
 * A bottom-sheet dialog lets the user pick a membership plan and a payment channel, then starts
 * and follows a payment. Plan and channel clicks update `selected` and `payType`. The pay button
 * hands them to `OpenVipPresenter`, which calls back through the `IOpenVipView` methods to move
 * `payState` and show or hide a loading dialog. A payment result arrives on the main thread as an
 * EventBus `PayStateEvent`; a success result leads to a status query by `oderId`. `dismiss` clears
 * the presenter and unregisters from EventBus, so events and presenter calls after closing have no
 * effect here.
 */
package com.midero.novel.page.vip

import android.app.Activity
import android.app.Dialog
import android.graphics.Paint
import android.os.Bundle
import android.support.constraint.ConstraintLayout
import android.view.Gravity
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import com.midero.novel.R
import com.midero.novel.Constant
import com.midero.novel.bean.ConfigResp
import com.midero.novel.bean.support.PayStateEvent
import com.midero.novel.cache.AppPrefs
import com.midero.novel.commonViews.loading.CustomDialog
import com.midero.novel.page.dialog.CustomerServiceDialog
import com.midero.novel.page.myaccount.recharge.PayStates
import com.midero.novel.page.website.WebsiteActivity
import com.midero.novel.utils.ToastUtils
import com.umeng.analytics.MobclickAgent
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Bottom-sheet dialog for buying a membership. fromtype 1 opens with the super-membership plan
 * preselected (its activity plan while the half-price activity runs); any other value starts on
 * the one-month plan.
 */
class OpenVipDialog(var context: Activity,var fromtype:Int=0) : Dialog(context), View.OnClickListener,IOpenVipView {

    /**
     * Plan codes are passed as they are to the presenter's order requests. 4 and 5 both mean the
     * super tile; 5 is the variant used while `pay_switch_st` is 1.
     */
    val SELECTEDONE = 1
    val SELECTEDTWO = 2
    val SELECTEDTHREE = 3
    val SELECTEDSUPER = 4
    val SELECTEDSUPERACTIVITY = 5

    private var openVipPresenter: OpenVipPresenter? = null
    /**
     * This state is changed only in `onPayStateChange`. It decides what a tap on the pay button
     * does and which label the button shows.
     */
    private var payState = 0
    /**
     * The loading dialog is created lazily. It is set back to null when it is hidden, so the next
     * show builds a new one.
     */
    private var dialog: CustomDialog? = null
    var selected = SELECTEDONE
    var payType = PayStates.PayStateCodes.payTypeWechat()
    /**
     * The config is read once in `onCreate`. Its `pay_switch_st` value of 1 switches on activity
     * pricing for the super plan, both in the labels and in the plan code sent.
     */
    var oldConfig: ConfigResp.ConfigWrapper? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // `requestWindowFeature` must run before any content is set, so it comes ahead of
        // `super.onCreate` and `setContentView`.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window.setBackgroundDrawableResource(android.R.color.transparent)
        setCanceledOnTouchOutside(true)
        window.setGravity(Gravity.BOTTOM)
        window.setWindowAnimations(R.style.bottom_menu_animation)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_openvip)
        // The dim amount, the dim flag and the full-width size are set on the window after the
        // content view is in place.
        val lp = window.attributes
        lp.dimAmount = 0.4f
        window.attributes = lp
        window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
        // EventBus throws if an already registered subscriber is registered again, so registration
        // is guarded.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
        // The presenter receives this dialog as its view and reports back through
        // `onPayStateChange` and the loading hooks.
        openVipPresenter = OpenVipPresenter(context,this)
        oldConfig = AppPrefs.getConfig()
        // In activity mode the super tile shows the reduced price text, the half-price badge and
        // the activity title.
        if (oldConfig?.getPay_switch_st() == 1){
            findViewById<TextView>(R.id.tvSvipPrice).text = "94.0元"
            findViewById<ImageView>(R.id.ivBanJiaPrice).visibility = View.VISIBLE
            findViewById<TextView>(R.id.mSuperViptitleTv).text = "星河超级会员(活动期间半价优惠)"
        }
        if(fromtype==1){
            selected=if (oldConfig?.getPay_switch_st() == 1) SELECTEDSUPERACTIVITY else SELECTEDSUPER
        }
        // Listeners are attached before the first highlight, and the highlight uses `selected` as
        // adjusted by `fromtype` above.
        initListener()
        initSeletedItem()
        initItem()
        MobclickAgent.onEvent(context,"10","开通会员界面展示")
        // OR-ing the flag adds strike-through to the sale text and keeps the paint flags it
        // already has.
        findViewById<TextView>(R.id.mSaleTv).getPaint().let { it.setFlags(it.getFlags() or Paint.STRIKE_THRU_TEXT_FLAG) }
    }

    private fun initItem() {
    }

    /**
     * Exactly one of the four tiles gets the selected background. Codes 4 and 5 share the super
     * tile, and any value outside 1 to 5 leaves all backgrounds as they are.
     */
    private fun initSeletedItem() {
        if (selected == SELECTEDONE) {
            findViewById<ConstraintLayout>(R.id.mSelted1VipCl).setBackgroundResource(R.drawable.seletedvip_bg)
            findViewById<ConstraintLayout>(R.id.mSelted2VipCl).setBackgroundResource(R.drawable.seletevip_bg)
            findViewById<ConstraintLayout>(R.id.mSelted3VipCl).setBackgroundResource(R.drawable.seletevip_bg)
            findViewById<ConstraintLayout>(R.id.mSeltedSuperVipCl).setBackgroundResource(R.drawable.seletevip_bg)
        } else if (selected == SELECTEDTWO) {
            findViewById<ConstraintLayout>(R.id.mSelted1VipCl).setBackgroundResource(R.drawable.seletevip_bg)
            findViewById<ConstraintLayout>(R.id.mSelted2VipCl).setBackgroundResource(R.drawable.seletedvip_bg)
            findViewById<ConstraintLayout>(R.id.mSelted3VipCl).setBackgroundResource(R.drawable.seletevip_bg)
            findViewById<ConstraintLayout>(R.id.mSeltedSuperVipCl).setBackgroundResource(R.drawable.seletevip_bg)
        } else if (selected == SELECTEDTHREE) {
            findViewById<ConstraintLayout>(R.id.mSelted1VipCl).setBackgroundResource(R.drawable.seletevip_bg)
            findViewById<ConstraintLayout>(R.id.mSelted2VipCl).setBackgroundResource(R.drawable.seletevip_bg)
            findViewById<ConstraintLayout>(R.id.mSelted3VipCl).setBackgroundResource(R.drawable.seletedvip_bg)
            findViewById<ConstraintLayout>(R.id.mSeltedSuperVipCl).setBackgroundResource(R.drawable.seletevip_bg)
        } else if (selected == SELECTEDSUPER||selected == SELECTEDSUPERACTIVITY) {
            findViewById<ConstraintLayout>(R.id.mSelted1VipCl).setBackgroundResource(R.drawable.seletevip_bg)
            findViewById<ConstraintLayout>(R.id.mSelted2VipCl).setBackgroundResource(R.drawable.seletevip_bg)
            findViewById<ConstraintLayout>(R.id.mSelted3VipCl).setBackgroundResource(R.drawable.seletevip_bg)
            findViewById<ConstraintLayout>(R.id.mSeltedSuperVipCl).setBackgroundResource(R.drawable.seletedvip_bg)
        }

    }

    /**
     * Shows the check mark of the chosen channel and hides the other one. A `payType` that is
     * neither WeChat nor Alipay changes nothing.
     */
    fun initPayType(){
        if(payType==PayStates.PayStateCodes.payTypeWechat()){
            findViewById<View>(R.id.mSeletedWX).visibility = View.VISIBLE
            findViewById<View>(R.id.mSeletedIPay).visibility = View.GONE
        }else if (payType==PayStates.PayStateCodes.payTypeAlipay()){
            findViewById<View>(R.id.mSeletedWX).visibility = View.GONE
            findViewById<View>(R.id.mSeletedIPay).visibility = View.VISIBLE
        }
    }

    private fun initListener() {
        findViewById<TextView>(R.id.mDismissTv).setOnClickListener(this)
        findViewById<TextView>(R.id.mVipTeTv).setOnClickListener(this)
        findViewById<ConstraintLayout>(R.id.mSelted1VipCl).setOnClickListener(this)
        findViewById<ConstraintLayout>(R.id.mSelted2VipCl).setOnClickListener(this)
        findViewById<ConstraintLayout>(R.id.mSelted3VipCl).setOnClickListener(this)
        findViewById<ConstraintLayout>(R.id.mSeltedSuperVipCl).setOnClickListener(this)
        findViewById<ConstraintLayout>(R.id.mPayTypeWeactCon).setOnClickListener(this)
        findViewById<ConstraintLayout>(R.id.mPayTypeIPayCon).setOnClickListener(this)
        findViewById<TextView>(R.id.mStartPayTv).setOnClickListener(this)
    }

    /**
     * The clicked view is matched against each registered view in turn, so at most one branch runs
     * per click.
     */
    override fun onClick(view: View?) {
        if (view == findViewById<TextView>(R.id.mDismissTv)) {
            dismiss()
        } else if (view == findViewById<TextView>(R.id.mVipTeTv)) {
            WebsiteActivity.start(context, Constant.VIPPRIV,"会员特权")
        } else if (view == findViewById<ConstraintLayout>(R.id.mSelted1VipCl)) {
            selected = SELECTEDONE
            MobclickAgent.onEvent(context,"11","会员1月")
            initSeletedItem()
        } else if (view == findViewById<ConstraintLayout>(R.id.mSelted2VipCl)) {
            selected = SELECTEDTWO
            MobclickAgent.onEvent(context,"11","会员3月")
            initSeletedItem()
        } else if (view == findViewById<ConstraintLayout>(R.id.mSelted3VipCl)) {
            selected = SELECTEDTHREE
            MobclickAgent.onEvent(context,"11","会员12月")
            initSeletedItem()
        } else if (view == findViewById<ConstraintLayout>(R.id.mSeltedSuperVipCl)) {
            // With `pay_switch_st` equal to 1, a tap stores 5 and orders the activity plan;
            // otherwise it stores 4.
            if (oldConfig?.getPay_switch_st()==1){
                selected=SELECTEDSUPERACTIVITY
            }else{
                selected=SELECTEDSUPER
            }
        MobclickAgent.onEvent(context,"11","超级会员1月")
            initSeletedItem()
        } else if (view == findViewById<ConstraintLayout>(R.id.mPayTypeWeactCon)) {
            payType = PayStates.PayStateCodes.payTypeWechat()
            initPayType()
        } else if (view == findViewById<ConstraintLayout>(R.id.mPayTypeIPayCon)) {
            payType = PayStates.PayStateCodes.payTypeAlipay()
            initPayType()
        } else if (view == findViewById<TextView>(R.id.mStartPayTv)) {
            // A new order can start only from idle or success. Taps while loading, paying or
            // verifying do nothing, and after a failure the tap opens the customer service dialog
            // instead.
            if (payState == PayStates.PayStateCodes.idle() || payState == PayStates.PayStateCodes.stateSuccess()) {
                if(payType==PayStates.PayStateCodes.payTypeWechat()){
                    openVipPresenter?.getTransInfo(selected)
                }else if (payType==PayStates.PayStateCodes.payTypeAlipay()){
                    openVipPresenter?.getTransIpayInfo(selected)
                }
            } else if (payState == PayStates.PayStateCodes.stateFailed()) {
                CustomerServiceDialog(context, 0, 0).show()
            }
        }
    }

    /**
     * Maps `payState` to the button label. A state outside the listed codes keeps the previous
     * label.
     */
    fun initButState() {
        if (payState == PayStates.PayStateCodes.idle() || payState == PayStates.PayStateCodes.stateSuccess()) {
            findViewById<TextView>(R.id.mStartPayTv).setText("立即支付")
        } else if (payState == PayStates.PayStateCodes.loading()) {
            findViewById<TextView>(R.id.mStartPayTv).setText("生成订单")
        } else if (payState == PayStates.PayStateCodes.paying()) {
            findViewById<TextView>(R.id.mStartPayTv).setText("支付中")
        } else if (payState == PayStates.PayStateCodes.stateVerifying()) {    //验证中
            findViewById<TextView>(R.id.mStartPayTv).setText("验证中")
        } else if (payState == PayStates.PayStateCodes.stateFailed()) {   //失败 联系客服
            findViewById<TextView>(R.id.mStartPayTv).setText("联系客服")
        }
    }

    /**
     * Any exception from creating or showing the loading dialog is caught and ignored.
     */
    fun showLoadingDialog() {
        try {
            if (dialog == null) {
                dialog = CustomDialog.create(context)
                dialog?.setCanceledOnTouchOutside(true)
            }
            if (!dialog!!.isShowing) {
                dialog?.show()
            }
        } catch (e: Exception) {

        }
    }

    /**
     * The reference is cleared only when the dialog was showing; a created but hidden dialog is
     * kept for reuse.
     */
    fun dismissLoadingDialog() {
        try {
            if (dialog != null) {
                if (dialog!!.isShowing) {
                    dialog!!.dismiss()
                    dialog = null
                }
            }
        } catch (e: Exception) {

        }
    }

    /**
     * 支付结果回调
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun payWxResult(event: PayStateEvent) {
        // Only results -1, -2 and 0 are handled, and any other value is ignored. The failure and
        // cancel branches report the new state through the presenter, while the success branch
        // sets it on this dialog directly.
        when (event.result) {
            -1 -> {       //-1:错误
                openVipPresenter?.onPayStateChange(PayStates.PayStateCodes.stateFailed())
                ToastUtils.show("支付结果查询异常，请联系客服")
            }
            -2 -> {       //-2:用户取消
                openVipPresenter?.onPayStateChange(PayStates.PayStateCodes.idle())
                ToastUtils.show("取消支付")
            }
            0 -> {    //0:成功
                // A successful client result is not yet trusted as paid. The button switches to
                // verifying and the order is queried by oderId.
                onPayStateChange(PayStates.PayStateCodes.stateVerifying())
                showLoadingDialog()
                openVipPresenter?.getRechargeStatewx(openVipPresenter?.oderId)
            }
        }
    }

    /**
     * Clearing oderId and dropping the presenter means callbacks arriving after dismissal become
     * no-ops through the safe calls. Unregistering stops further pay events reaching this dialog.
     */
    override fun dismiss() {
        // The window is closed first. After that, clearing `oderId` and the presenter makes later
        // pay callbacks do nothing.
        super.dismiss()
        openVipPresenter?.oderId = ""
        openVipPresenter = null
        EventBus.getDefault().unregister(this)
    }

    /**
     * On success the dialog closes before the state is stored. For example, when the state is
     * success, `dismiss` runs and unregisters, then `payState` becomes success and the button
     * label is set to the pay-now text.
     */
    override fun onPayStateChange(state: Int) {
        if (state == PayStates.PayStateCodes.stateSuccess()) {
            dismiss()
        }
        payState = state
        initButState()
    }

    /**
     * Presenter hook that shows the same lazily created loading dialog used after a successful pay
     * result.
     */
    override fun onShowLoadingDialog() {
       showLoadingDialog()
    }

    /**
     * Presenter hook that hides the loading dialog and releases it so the next show creates a new
     * one.
     */
    override fun onDisLoadingDialog() {
        dismissLoadingDialog()
    }
}
