/*
 * Sends the calendar screen's sign-in requests and reports their results back through the view
 * interface. Each of the three requests first checks the network; if it is down, it shows a toast
 * and returns without touching the loading dialog. Otherwise it shows the dialog, subscribes, and
 * closes the dialog in onFinish. Results reach the view as onSignIn states, 1 for success and 2
 * otherwise, or as onSetData with the month's rows.
 */
package com.midero.novel.page.calendarsign

import android.app.Activity
import com.midero.novel.api.NovelApi
import com.midero.novel.bean.CheckResp
import com.midero.novel.bean.SignListResp
import com.midero.novel.callback.EmptyResultSubscriber
import com.midero.novel.utils.NetworkUtils
import com.midero.novel.utils.ToastUtils

class CalendarSignPresenter(var mContext: Activity, internal var iICalendarSignView: ICalendarSignView) {

    /**
     * Make-up sign-in for a past day of the month. Every result it reports passes isCurrentdays
     * false, so the view leaves today's label unchanged.
     */
    fun signInBu(days: Int) {
        if (!NetworkUtils.isNetworkAvailable(mContext)) {
            ToastUtils.show("\u7f51\u7edc\u4e0d\u7ed9\u529b")
            return
        }
        iICalendarSignView.onShowLoadingDialog()
        NovelApi.getInstance().repairSign(days)
            .subscribe(object : EmptyResultSubscriber<CheckResp>() {
                override fun onSuccess(resp: CheckResp?) {
                    // A null response reports nothing to the view and shows no toast.
                    if (resp != null) {
                        if (resp.code == 200) {
                            iICalendarSignView.onSignIn(1, false)
                            ToastUtils.show("\u8865\u7b7e\u6210\u529f")
                        } else if (resp.code == 216) {
                            iICalendarSignView.onSignIn(2, false)
                            ToastUtils.show("\u4f59\u989d\u4e0d\u8db3")
                        } else {
                            iICalendarSignView.onSignIn(2, false)
                            ToastUtils.show("\u8865\u7b7e\u5931\u8d25")
                        }
                    }
                }

                override fun onFailure(message: String?) {
                    iICalendarSignView.onSignIn(2, false)
                    ToastUtils.show("\u8865\u7b7e\u5931\u8d25")
                }

                override fun onFinish(success: Boolean, resp: CheckResp?, error: Throwable?) {
                    iICalendarSignView.onDisLoadingDialog()
                }
            })
    }

    fun signIn() {
        if (!NetworkUtils.isNetworkAvailable(mContext)) {
            ToastUtils.show("\u7f51\u7edc\u4e0d\u7ed9\u529b")
            return
        }
        iICalendarSignView.onShowLoadingDialog()
        NovelApi.getInstance().check().subscribe(object : EmptyResultSubscriber<CheckResp>() {
            // Unlike signInBu, a non-200 code shows no toast, and a failed request neither shows a
            // toast nor reports a state.
            override fun onSuccess(resp: CheckResp?) {
                if (resp != null) {
                    if (resp.code == 200) {
                        iICalendarSignView.onSignIn(1, true)
                        ToastUtils.show("\u7b7e\u5230\u6210\u529f")
                    } else {
                        iICalendarSignView.onSignIn(2, true)
                    }
                }
            }

            override fun onFailure(message: String?) {
            }

            override fun onFinish(success: Boolean, resp: CheckResp?, error: Throwable?) {
                iICalendarSignView.onDisLoadingDialog()
            }
        })

    }

    fun initMouthData() {
        if (!NetworkUtils.isNetworkAvailable(mContext)) {
            ToastUtils.show("\u7f51\u7edc\u4e0d\u7ed9\u529b")
            return
        }
        iICalendarSignView.onShowLoadingDialog()

        NovelApi.getInstance().getSignList()
            .subscribe(object : EmptyResultSubscriber<SignListResp>() {
                override fun onSuccess(resp: SignListResp?) {
                    // Only a 200 response with a non-null body reaches the view; anything else
                    // leaves the grid empty and shows no message.
                    if (resp != null && resp.code == 200) {
                        iICalendarSignView.onSetData(resp.rows)

                    }
                }

                override fun onFailure(message: String?) {
                }

                override fun onFinish(success: Boolean, resp: SignListResp?, error: Throwable?) {
                    iICalendarSignView.onDisLoadingDialog()
                }
            })
    }
}
