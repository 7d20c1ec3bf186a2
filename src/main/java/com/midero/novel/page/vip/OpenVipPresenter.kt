/*
 * Runs the VIP purchase flow for an IOpenVipView screen. It asks NovelApi for an order, hands the
 * returned fields to the WeChat or Alipay SDK, and polls the server for the order's outcome. Every
 * step reports through onPayStateChange, which stores the code in num and forwards it to the view,
 * and the view's loading dialog is shown or dismissed along the way. The order id is kept in
 * oderId so getRechargeStatewx can query it later. Alipay results come back as a Message to
 * ResultHandler, while mHandler carries the delayed polls that onclearMessage cancels.
 */
package com.midero.novel.page.vip

import android.annotation.SuppressLint
import android.app.Activity
import android.os.Handler
import android.os.Message
import android.text.TextUtils
import android.widget.Toast
import com.alipay.sdk.app.PayTask
import com.midero.novel.api.NovelApi
import com.midero.novel.bean.PayWechatResp
import com.midero.novel.bean.RechargeStateResp
import com.midero.novel.bean.TransIpayInfoResp
import com.midero.novel.cache.AppPrefs
import com.midero.novel.cache.EventPoster
import com.midero.novel.callback.EmptyResultSubscriber
import com.midero.novel.page.myaccount.recharge.PayResult
import com.midero.novel.page.myaccount.recharge.PayStates
import com.midero.novel.utils.NetworkUtils
import com.midero.novel.utils.ToastUtils
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.umeng.analytics.MobclickAgent

class OpenVipPresenter(var mContext: Activity, internal var iRechargeView: IOpenVipView) {

    /**
     * Counts consecutive replies with order_st 0 in getRechargeStatewx, and reaching 8 stops
     * polling; only a successful order resets it to 0.
     */
    var PayState = 0
    /**
     * Holds the last pay-state code passed to onPayStateChange and starts at idle.
     */
    var num = PayStates.PayStateCodes.idle()
    fun onPayStateChange(state: Int) {
        this.num = state
        iRechargeView.onPayStateChange(num)
    }
    /**
     * Holds the order id from the latest order request of either payment path and stays empty
     * until one returns code 200.
     */
    var oderId = ""

    /**
     * 轮询充值结果用的Handler
     */
    var mHandler = Handler()

    /**
     * 清除所有待执行的回调和消息
     */
    fun onclearMessage() {
        // A null token removes every pending poll at once, so no queued query fires after this is
        // called.
        mHandler.removeCallbacksAndMessages(null)
    }

    /**
     * Records the plan passed to getTransInfo; getRechargeStatewx checks it for 5 and uses it to
     * label the analytics event.
     */
    var tansType = 1

    /**
     * 获取支付交易Id(微信)
     */
    fun getTransInfo(selected: Int) {
        tansType = selected
        // Connectivity is checked before any state change, so an offline attempt leaves the state
        // and dialog untouched.
        if (!NetworkUtils.isNetworkAvailable(mContext)) {
            ToastUtils.show("网络不给力")
            return
        }
        onPayStateChange(PayStates.PayStateCodes.loading())
        iRechargeView.onShowLoadingDialog()
        NovelApi.getInstance().getVipWxTransId(selected)
            .subscribe(object : EmptyResultSubscriber<PayWechatResp>() {
                override fun onSuccess(payWechatTransId: PayWechatResp?) {
                    // A null body changes no pay state here.
                    if(payWechatTransId != null){
                        if (payWechatTransId.code == 200) {
                            // Calling toString on a null id yields the text "null", so oderId
                            // never becomes null.
                            oderId = payWechatTransId.rows?.order_id.toString()
                            val api = WXAPIFactory.createWXAPI(mContext, null)
                            api.registerApp("YOUR_WECHAT_APP_ID")
                            // 将该app注册到微信
                            val req = PayReq()
                            req.appId = payWechatTransId.rows?.appid
                            req.partnerId = payWechatTransId.rows?.partnerid
                            req.prepayId = payWechatTransId.rows?.prepayid
                            req.nonceStr = payWechatTransId.rows?.noncestr
                            req.timeStamp = payWechatTransId.rows?.timestamp
                            req.packageValue = "Sign=WXPay"
                            req.sign = payWechatTransId.rows?.sign
                            api?.sendReq(req)
                        } else {
                            onPayStateChange(PayStates.PayStateCodes.idle())
                            ToastUtils.show("订单生成失败")
                        }
                    }
                }

                override fun onFailure(error: String?) {
                    onPayStateChange(PayStates.PayStateCodes.idle())
                    ToastUtils.show("订单生成失败")
                }

                override fun onFinish(success: Boolean, t: PayWechatResp?, errMsg: Throwable?) {
                    iRechargeView.onDisLoadingDialog()
                }
            })
    }

    /**
     * 获取充值结果
     *
     */
    fun getRechargeStatewx(s: String?) {
        NovelApi.getInstance().getRechargeStateWx(s)
            .subscribe(object : EmptyResultSubscriber<RechargeStateResp>() {
                override fun onSuccess(res: RechargeStateResp?) {
                    if(res != null){
                        // Each reply with order_st 0 increments PayState and reschedules after 400
                        // ms while it is below 8; for example, the eighth such reply, after seven
                        // 400 ms waits (2.8 s plus network time), ends in stateFailed with no
                        // further query.
                        if (res.rows?.order_st == 0) {
                            PayState++
                            if (PayState < 8) {
                                mHandler.postDelayed({ getRechargeStatewx(s) }, 400)
                            } else {
                                onPayStateChange(PayStates.PayStateCodes.stateFailed())
                                ToastUtils.show("支付结果查询异常，请联系客服")
                                iRechargeView.onDisLoadingDialog()
                            }
                        } else if (res.rows?.order_st == 1) {
                            // Resetting the counter on success gives the next purchase its full
                            // eight checks.
                            PayState = 0
                            // For plan 5, AppPrefs is told that SVIP can no longer be opened.
                            if (tansType == 5) AppPrefs.setCanOpenSvip(false)
                            iRechargeView.onDisLoadingDialog()
                            ToastUtils.show("充值成功")
                            MobclickAgent.onEvent(mContext, "12", "会员" + tansType)
                            EventPoster.postLoginout()
                            onPayStateChange(PayStates.PayStateCodes.stateSuccess())
                        } else {
                            onPayStateChange(PayStates.PayStateCodes.stateFailed())
                            ToastUtils.show("支付结果查询异常，请联系客服")
                        }
                    }
                }

                override fun onFailure(error: String?) {
                    iRechargeView.onDisLoadingDialog()
                    ToastUtils.show("支付结果查询异常，请联系客服")
                }

                override fun onFinish(success: Boolean, t: RechargeStateResp?, errMsg: Throwable?) {
                    super.onFinish(success, t, errMsg)
                    // This runs for every finished query, including one that has just scheduled a
                    // retry.
                    iRechargeView.onDisLoadingDialog()
                }
            })
    }

    /**
     * 获取支付交易号(支付宝)
     */
    fun getTransIpayInfo(payType: Int) {
        // Unlike getTransInfo, payType is not stored in tansType here.
        if (!NetworkUtils.isNetworkAvailable(mContext)) {
            ToastUtils.show("网络不给力")
            return
        }
        onPayStateChange(PayStates.PayStateCodes.loading())
        iRechargeView.onShowLoadingDialog()
        //生成支付宝支付订单
        NovelApi.getInstance().getVipAlipayTransId(payType).subscribe(TransIpayInfoSubscriber(this))
    }

    /**
     * Holds the presenter explicitly rather than being an inner class. On a 200 reply it stores
     * the order id and calls PayTask.payV2 with the order string on a new Thread. The result map
     * is then sent to mResultHandler so it is handled on the presenter's thread.
     */
    class TransIpayInfoSubscriber(private val presenter: OpenVipPresenter) : EmptyResultSubscriber<TransIpayInfoResp>() {
        override fun onSuccess(transIpayInfo: TransIpayInfoResp?) {
            if(transIpayInfo != null){
                if (transIpayInfo.code == 200) {
                    presenter.oderId = transIpayInfo.rows?.order_id.toString()
                    val payInfo = transIpayInfo.rows?.data
                    val payRunnable = Runnable {
                        val task = PayTask(presenter.mContext)
                        val result = task.payV2(payInfo, true)
                        val msg = Message()
                        msg.what = presenter.SDK_PAY_FLAG
                        msg.obj = result
                        presenter.mResultHandler.sendMessage(msg)
                    }
                    val thread = Thread(payRunnable)
                    thread.start()
                } else {
                    presenter.onPayStateChange(PayStates.PayStateCodes.idle())
                    ToastUtils.show("订单生成失败")
                }
            }
        }

        override fun onFailure(error: String?) {
            presenter.onPayStateChange(PayStates.PayStateCodes.idle())
            ToastUtils.show("订单生成失败")
        }

        override fun onFinish(success: Boolean, t: TransIpayInfoResp?, errMsg: Throwable?) {
            presenter.iRechargeView.onDisLoadingDialog()
        }
    }

    /**
     * 支付宝支付返回
     */
    private val mResultHandler: Handler = ResultHandler()

    @SuppressLint("HandlerLeak")
    inner class ResultHandler : Handler() {
        override fun handleMessage(msg: Message) {
            when (msg.what) {
                SDK_PAY_FLAG -> {
                    @Suppress("UNCHECKED_CAST")
                    val payResult = PayResult(msg.obj as Map<String, String>)
                    payResult.parseResult()
                    val resultStatus = payResult.resultStatus
                    // "9000" moves the state to verifying, reopens the loading dialog and starts
                    // polling with oderId. "6001" returns to idle with a cancel toast. Any other
                    // status returns to idle with an error toast.
                    if (TextUtils.equals(resultStatus, "9000")) {
                        // 支付成功
                        onPayStateChange(PayStates.PayStateCodes.stateVerifying())
                        iRechargeView.onShowLoadingDialog()
                        getRechargeStatewx(oderId)
                        ToastUtils.show("支付成功")
                    } else {
                        if (TextUtils.equals(resultStatus, "6001")) {
                            onPayStateChange(PayStates.PayStateCodes.idle())
                            ToastUtils.show("支付取消")
                        } else {
                            // 支付失败
                            onPayStateChange(PayStates.PayStateCodes.idle())
                            Toast.makeText(mContext, "支付结果查询异常，请联系客服", Toast.LENGTH_SHORT).show()
                        }
                    }
                }
                else -> {
                }
            }
        }
    }

    /**
     * 支付宝支付结果消息标识
     */
    val SDK_PAY_FLAG = 1
}
