/*
 * Runs the recharge screen's payment flow. It builds the fixed list of coin packages and asks the
 * backend to create a WeChat or Alipay order for the chosen package. It hands that order to the
 * matching payment SDK and, on the Alipay path, polls the backend until the order settles. Each
 * state change goes through onPayStateChange, which stores the code in payState and pushes it to
 * the RechargeView, while showProgress and hideProgress bracket each network step. The order
 * request writes transactionId and selectedItem, and the later poll and analytics event read them;
 * handler and queryCount carry the poll's retry loop.
 */
package com.midero.novel.page.myaccount.recharge

import android.annotation.SuppressLint
import android.app.Activity
import android.os.Handler
import android.os.Message
import android.text.TextUtils
import android.widget.Toast

import com.alipay.sdk.app.PayTask
import com.midero.novel.api.NovelApi
import com.midero.novel.bean.IsFirstPayResp
import com.midero.novel.bean.PayWechatResp
import com.midero.novel.bean.RechargeItem
import com.midero.novel.bean.RechargeStateResp
import com.midero.novel.bean.TransIpayInfoResp
import com.midero.novel.cache.EventPoster
import com.midero.novel.callback.EmptyResultSubscriber
import com.midero.novel.utils.NetworkUtils
import com.midero.novel.utils.ToastUtils
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.umeng.analytics.MobclickAgent

import java.util.ArrayList

import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

internal class RechargePayPresenter(mContext: Activity, bookid: Int, iRechargeView: RechargeView) {
    var bookId: Int = bookid
    private val rechargeItems: MutableList<RechargeItem> = ArrayList()
    var activity: Activity = mContext
    internal var rechargeView: RechargeView = iRechargeView
    /**
     * Last code passed to onPayStateChange; starts as idle.
     */
    var payState = PayStates.PayStateCodes.idle()
    /**
     * Order id from the most recent order response. If rows is null, the safe call yields null and
     * toString turns it into the text "null".
     */
    var transactionId = ""
    /**
     * Created with the no-argument Handler constructor in init, so it is bound to the constructing
     * thread's Looper; it schedules poll retries.
     */
    var handler: Handler
    /**
     * Count of pending poll answers. Only an order_st of 1 resets it, so its value carries into
     * later polls.
     */
    var queryCount: Int = 0
    /**
     * Item id string of the latest order request, reused as the analytics label once the recharge
     * succeeds.
     */
    var selectedItem = ""
    /**
     * Tag for the Message that carries the Alipay result from the worker thread to resultHandler.
     */
    val payFlag = 1

    /**
     * 支付宝支付结果Handler
     */
    @SuppressLint("HandlerLeak")
    private val resultHandler = object : Handler() {
        // Runs on the Looper of the thread that built the presenter, so the view calls below
        // happen on that thread and not on the payment thread.
        override fun handleMessage(msg: Message) {
            if (msg.what == payFlag) {
                @Suppress("UNCHECKED_CAST")
                val payResult = PayResult(msg.obj as Map<String, String>)
                /**
                 * 对于支付结果，请商户依赖服务端的异步通知结果。同步通知结果，仅作为支付结束的通知。
                 */
                payResult.parseResult()
                val resultStatus = payResult.resultStatus
                // 判断resultStatus 为9000则代表支付成功
                if (TextUtils.equals(resultStatus, "9000")) {
                    // On 9000 the state moves to verifying and the server poll starts; the success
                    // toast shows before the server has confirmed anything.
                    onPayStateChange(PayStates.PayStateCodes.stateVerifying())
                    rechargeView.showProgress()
                    queryPayResult(transactionId)
                    ToastUtils.show("支付成功")
                } else if (TextUtils.equals(resultStatus, "6001")) {
                    // 6001 is handled as a user cancel: back to idle with no server poll.
                    onPayStateChange(PayStates.PayStateCodes.idle())
                    ToastUtils.show("支付取消")
                } else {
                    // Any other status also resets to idle, without polling.
                    onPayStateChange(PayStates.PayStateCodes.idle())
                    Toast.makeText(activity, "支付结果查询异常，请联系客服", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    init {
        this.handler = Handler()
    }

    /**
     * Cold Observable: nothing runs until it is subscribed. The map runs on the io scheduler and
     * the list arrives on the main thread. Each package pairs a price with a coin amount and an
     * optional bonus, e.g. 30 buys 3000 coins plus 150 bonus.
     */
    fun loadRechargeItems(): Observable<List<RechargeItem>> {
        return Observable.just("")
                .observeOn(Schedulers.io())
                .map<List<RechargeItem>> {
                    rechargeItems.add(RechargeItem().apply {
                        bookcoins = 1000
                        rmbcoins = 10
                    })
                    rechargeItems.add(RechargeItem().apply {
                        bookcoins = 3000
                        rmbcoins = 30
                        givebookcoins = 150
                    })
                    rechargeItems.add(RechargeItem().apply {
                        bookcoins = 5000
                        rmbcoins = 50
                        givebookcoins = 500
                    })
                    rechargeItems.add(RechargeItem().apply {
                        bookcoins = 10000
                        rmbcoins = 100
                        givebookcoins = 1500
                    })
                    rechargeItems.add(RechargeItem().apply {
                        bookcoins = 20000
                        rmbcoins = 200
                    })
                    rechargeItems.add(RechargeItem().apply {
                        bookcoins = 50000
                        rmbcoins = 500
                    })
                    // Returns the presenter's own rechargeItems list, not a copy.
                    return@map rechargeItems
                }
                .observeOn(AndroidSchedulers.mainThread())
    }

    /**
     * Drops every queued poll retry on handler so none fires later; resultHandler is not affected.
     */
    fun cancelPendingCallbacks() {
        handler.removeCallbacksAndMessages(null)
    }

    /**
     * Without network it only shows a toast and leaves payState unchanged. Otherwise it sets
     * paying, requests an order and hands the signed fields to the WeChat app. No poll is started
     * on this path, and payState stays at paying after sendReq.
     */
    fun requestWechatPay(selecteditem: String) {
        selectedItem = selecteditem
        if (!NetworkUtils.isNetworkAvailable(activity)) {
            ToastUtils.show("网络不给力")
            return
        }
        onPayStateChange(PayStates.PayStateCodes.paying())
        rechargeView.showProgress()
        NovelApi.getInstance()
                .payWechat(selecteditem, bookId)
                .subscribe(object : EmptyResultSubscriber<PayWechatResp>() {
                    override fun onSuccess(resp: PayWechatResp?) {
                        // A null response changes nothing here.
                        if (resp != null) {
                            if (resp.code == 200) {
                                transactionId = resp.rows?.order_id.toString()
                                //微信支付
                                val iwxapi = WXAPIFactory.createWXAPI(activity, null)
                                iwxapi.registerApp("YOUR_WECHAT_APP_ID")
                                val req: PayReq = PayReq()
                                req.appId = resp.rows?.appid
                                req.partnerId = resp.rows?.partnerid
                                req.prepayId = resp.rows?.prepayid
                                req.nonceStr = resp.rows?.noncestr
                                req.timeStamp = resp.rows?.timestamp
                                // The package value is fixed; every other field is copied from the
                                // server's order.
                                req.packageValue = "Sign=WXPay"
                                req.sign = resp.rows?.sign
                                iwxapi?.sendReq(req)
                            } else {
                                onPayStateChange(PayStates.PayStateCodes.idle())
                                ToastUtils.show("订单生成失败")
                            }
                        }

                    }

                    override fun onFailure(msg: String?) {
                        onPayStateChange(PayStates.PayStateCodes.idle())
                        ToastUtils.show("订单生成失败")
                    }

                    override fun onFinish(isBusiness: Boolean, resp: PayWechatResp?, error: Throwable?) {
                        // Hides the progress shown before the order request, whatever the outcome.
                        rechargeView.hideProgress()
                    }
                })
    }

    /**
     * 查询支付结果
     *
     * @param transactionId
     */
    fun queryPayResult(transactionId: String?) {
        // Polls the order state. With order_st 0 the count rises and the same id is queried again
        // 400 ms later, until the count reaches 8. If every answer is pending, calls 1 to 7 each
        // schedule a retry and the eighth sets the failed state, so there are 8 requests over
        // about 2.8 s of delay.
        NovelApi.getInstance()
                .getRechargeStateWx(transactionId)
                .subscribe(object : EmptyResultSubscriber<RechargeStateResp>() {
                    override fun onSuccess(resp: RechargeStateResp?) {
                        //待支付时每400毫秒重新查询，计数达到8次后停止

                        if (resp != null) {
                            if (resp.rows?.order_st == 0) {
                                queryCount++
                                if (queryCount < 8) {
                                    // The return stops this callback from reaching the failure
                                    // branch; the retry reuses the same transactionId.
                                    handler.postDelayed(Runnable
                                    { queryPayResult(transactionId) }, 400)
                                    return
                                } else {
                                    // 查询次数用尽，提示异常
                                    onPayStateChange(PayStates.PayStateCodes.stateFailed())
                                    ToastUtils.show("支付结果查询异常，请联系客服")
                                    rechargeView.hideProgress()

                                }
                            } else if (resp.rows?.order_st == 1) {
                                //支付成功清零查询计数器
                                queryCount = 0
                                rechargeView.hideProgress()
                                ToastUtils.show("充值成功")
                                EventPoster.postAccChange()
                                // Records an analytics event with the selected item as its value
                                // before the state switches to success.
                                MobclickAgent.onEvent(activity, "8", selectedItem)
                                onPayStateChange(PayStates.PayStateCodes.stateSuccess())
                            } else {
                                // 非成功与待支付状态进行后续处理
                                onPayStateChange(PayStates.PayStateCodes.stateFailed())
                                ToastUtils.show("支付结果查询异常，请联系客服")
                            }
                        }


                    }

                    // A request error hides progress but leaves payState where it was, e.g.
                    // verifying.
                    override fun onFailure(errorMsg: String?) {
                        rechargeView.hideProgress()
                        ToastUtils.show("支付结果查询异常，请联系客服")
                    }

                    override fun onFinish(isBusiness: Boolean, resp: RechargeStateResp?, error: Throwable?) {
                        // Calls the base onFinish before hiding progress, unlike the other
                        // subscribers here.
                        super.onFinish(isBusiness, resp, error)
                        rechargeView.hideProgress()
                    }

                })
    }

    /**
     * Same network precondition and paying state as the WeChat path. The order response is handled
     * by AlipayOrderSubscriber, which leads on to resultHandler and the poll.
     */
    fun requestAlipayPay(selecteditem: String) {
        selectedItem = selecteditem
        if (!NetworkUtils.isNetworkAvailable(activity)) {
            ToastUtils.show("网络不给力")
            return
        }
        onPayStateChange(PayStates.PayStateCodes.paying())
        rechargeView.showProgress()
        NovelApi.getInstance()
                .payAlipay(selecteditem, bookId)
                .subscribe(AlipayOrderSubscriber())
    }

    /**
     * Declared inner so it can write the presenter's transactionId and reach activity and
     * resultHandler.
     */
    private inner class AlipayOrderSubscriber : EmptyResultSubscriber<TransIpayInfoResp>() {
        override fun onSuccess(resp: TransIpayInfoResp?) {
            if (resp != null) {
                if (resp.code == 200) {
                    transactionId = resp.rows?.order_id.toString()
                    //支付宝支付
                    val rawInfo = resp.rows?.data
                    // payV2 blocks until the user leaves the Alipay screen, so it runs on a new
                    // thread. Its result map goes back through a Message tagged with payFlag.
                    val runnable = Runnable {
                        val alipay = PayTask(activity)
                        //调用支付接口获取支付结果
                        val result = alipay.payV2(rawInfo, true)
                        val msg = Message()
                        msg.what = payFlag
                        msg.obj = result
                        resultHandler.sendMessage(msg)
                    }
                    // 在子线程中调用支付接口
                    val thread = Thread(runnable)
                    thread.start()
                } else {
                    // A non-200 code means no order was created, so the state returns to idle.
                    onPayStateChange(PayStates.PayStateCodes.idle())
                    ToastUtils.show("订单生成失败")
                }
            }
        }

        override fun onFailure(msg: String?) {
            onPayStateChange(PayStates.PayStateCodes.idle())
            ToastUtils.show("订单生成失败")
        }

        override fun onFinish(isBusiness: Boolean, resp: TransIpayInfoResp?, error: Throwable?) {
            // Runs once the order has been answered, before the SDK result; the 9000 branch of
            // resultHandler shows progress again for the poll.
            rechargeView.hideProgress()
        }


    }

    /**
     * 查询是否首次充值
     */
    fun queryFirstPayStatus() {
        // Without network it returns before showing progress, so the view gets no first-pay state.
        if (!NetworkUtils.isNetworkAvailable(activity)) {
            ToastUtils.show("网络不给力")
            return
        }
        rechargeView.showProgress()
        NovelApi.getInstance()
                .firstPayStatus
                .subscribe(object : EmptyResultSubscriber<IsFirstPayResp>() {
                    override fun onSuccess(resp: IsFirstPayResp?) {
                        if (resp != null) {
                            // Only a present rows with firstpayst 1 gives state 1; any other value
                            // or a missing rows gives 2, and a null response shows nothing.
                            if (resp.rows != null && resp.rows?.firstpayst == 1) {
                                rechargeView.showFirstPayState(1)
                            } else {
                                rechargeView.showFirstPayState(2)
                            }
                        }
                    }

                    // Failures are silent; onFinish still hides the progress.
                    override fun onFailure(msg: String?) {}

                    override fun onFinish(isBusiness: Boolean, resp: IsFirstPayResp?, error: Throwable?) {
                        rechargeView.hideProgress()
                    }

                })

    }

    /**
     * onPayStateChange
     *
     * @param payState
     */
    fun onPayStateChange(payState: Int) {
        // The field is stored before the view is notified, so the view and payState always hold
        // the same code.
        this.payState = payState
        rechargeView.showPayState(this.payState)
    }

}
