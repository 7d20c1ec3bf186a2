/*
 * Lets the user bind a phone number, or change the existing one, using an SMS code. start opens
 * the page for a result with the type as request code, and configViews reads the same type to
 * choose the title. The code button calls getCode, which requests a code and, once it is sent,
 * runs a 60-second countdown on that button. The bind button calls bindMobile, which sends the
 * number and code. On success it writes the new number into the stored user info and returns the
 * type to the caller as the result code.
 */
package com.midero.novel.page.settings

import android.app.Activity
import android.content.Intent
import android.text.TextUtils
import android.view.View
import com.midero.novel.BaseActivity
import com.midero.novel.R
import com.midero.novel.api.NovelApi
import com.midero.novel.bean.Base
import com.midero.novel.callback.EmptyResultSubscriber
import com.midero.novel.commonViews.TitleView
import com.midero.novel.page.login.SmsCodeTimer
import com.midero.novel.utils.NetworkUtils
import com.midero.novel.utils.ToastUtils
import com.midero.novel.manager.UserManager
import kotlinx.android.synthetic.main.activity_bind_mob.*
import okhttp3.ResponseBody

class BindMobActivity : BaseActivity(),View.OnClickListener {
    companion object Starter {
        fun start(activity: Activity?,type:Int) {
            activity?:run {
                return
            }
            val intent = Intent(activity,BindMobActivity::class.java)
            intent.putExtra("type",type)

            // The type doubles as the request code, and bindMobile later returns the same value
            // via setResult, so the caller can tell which flow finished.
            activity.startActivityForResult(intent,type)
            activity.overridePendingTransition(R.anim.in_from_right,R.anim.stay_300)
        }
    }
    /**
     * Created on the first successful code send and reused for later sends; cancelled in
     * onDestroy.
     */
    private var timer: SmsCodeTimer? = null
    var type: Int = 0
    override fun configViews() {
        type = intent.getIntExtra("type",0)
        // 33: bind a new number, otherwise change the existing one
        if (type == 33){
            viewTitleTop.setTitle("绑定手机")
        }else {
            viewTitleTop.setTitle("更换手机")
        }
        viewTitleTop.setOnClickLeftListener(object : TitleView.OnClickLeftListener {
            override fun onClickLeft() {
                finish()
            }
        })
        getBindCodeBt.setOnClickListener(this)
        mBindBtn.setOnClickListener(this)
    }

    override fun initDatas() {
    }

    override fun onClick(v: View?) {
        if (v == getBindCodeBt) {
            getCode()
        }else if(v == mBindBtn){
            bindMobile()
        }
    }
    private fun bindMobile(){
        // Checks run in order: network, then number, then code. The first failure shows a toast
        // and returns before showLoading, so no loading state is left open.
        if(NetworkUtils.isNetworkAvailable(this) == false){
            ToastUtils.show("网络不给力")
            return
        }
        val tel = mTelEt.text.toString()
        val code = mCodeEt.text.toString()
        if(TextUtils.isEmpty(tel)){
            ToastUtils.show("手机号为空")
            return
        }
        if (TextUtils.isEmpty(code)){
            ToastUtils.show("验证码为空")
            return
        }
        showLoading()
        NovelApi.getInstance().bindMob(tel,code).subscribe(object :EmptyResultSubscriber<Base>(){
            override fun onSuccess(base: Base?) {
                // 200 is success. 203, 215 and 201 map to messages for a wrong code, a number
                // already in use and a badly formatted number. Any other code, or a null body,
                // shows nothing and keeps the page open.
                if(base != null && base.code == 200){
                        ToastUtils.show("绑定成功")
                    // The new number is saved into the stored user info before finishing, so later
                    // reads through UserManager return it.
                    val info = UserManager.getUserInfo()
                    info.mobile = tel
                    UserManager.saveUserInfo(info)
                    setResult(type,Intent())

                    finish()
                }else if(base != null && base.code == 203){
                    ToastUtils.show("验证码错误")
                }else if(base != null && base.code == 215){
                    ToastUtils.show("手机号已存在")
                }else if(base != null && base.code == 201){
                    ToastUtils.show("手机号格式错误")
                }
            }
            override fun onFailure(msg: String?) {
                ToastUtils.show("绑定失败")
            }

            // Hides the loading shown before the request here, instead of in each outcome branch.
            override fun onFinish(isSuccess: Boolean, base: Base?, error: Throwable?) {
                super.onFinish(isSuccess, base, error)
                hideLoading()
            }
        })
    }
    private fun getCode() {
        if(NetworkUtils.isNetworkAvailable(this) == false) {
            ToastUtils.show("网络不给力")

            return
        }
        val phone = mTelEt.text.toString()
        if (TextUtils.isEmpty(phone)){
            ToastUtils.show("手机号为空")
            return
        }
        // Focus moves to the code field before the request is sent, whether or not the send
        // succeeds.
        mTelEt.clearFocus()
        mCodeEt.requestFocus()
        NovelApi.getInstance().getValidateCode(phone).subscribe(object : EmptyResultSubscriber<ResponseBody>(){
            override fun onSuccess(response: ResponseBody?) {
                // runOnUiThread keeps the toast and the countdown, which updates the button, on
                // the main thread, whatever thread delivers the callback.
                runOnUiThread {
                    ToastUtils.show("验证码发送成功")
                    // 60000 ms in total with a tick every 1000 ms. The timer is built only once
                    // and bound to the code button.
                    if (timer == null) timer = SmsCodeTimer(60000, 1000, getBindCodeBt)
                    timer?.start()

                }
            }

            override fun onFailure(msg: String?) {
                super.onFailure(msg)
            }

            override fun onFinish(isSuccess: Boolean, result: ResponseBody, error: Throwable?) {
                super.onFinish(isSuccess, result, error)
            }
        })
    }

    override fun onDestroy() {
        // Cancelling the countdown as the page is destroyed stops it from working on this page's
        // button afterwards.
        timer?.cancel()
        super.onDestroy()
    }

    override fun finish() {
        super.finish()
        overridePendingTransition(R.anim.stay_300,R.anim.out_to_right)
    }
    override fun getLayoutId(): Int {

        return R.layout.activity_bind_mob
    }

    override fun getPageName(): String {
 return "绑定手机号页面"
    }
}
