/*
 * Logs the user in with a phone number and an SMS code. getCode asks the server to send a code,
 * then starts SmsCodeTimer with the get-code button. login sends the number and the code; on a
 * reply with code 200 it stores the user, posts an event and closes the screen. Both actions check
 * the network and the fields before any request, and the timer is cancelled in onDestroy.
 */
package com.midero.novel.page.login

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.text.TextUtils
import android.view.View
import com.midero.novel.BaseActivity
import com.midero.novel.R
import com.midero.novel.api.NovelApi
import com.midero.novel.bean.LoginResp
import com.midero.novel.cache.EventPoster
import com.midero.novel.callback.EmptyResultSubscriber
import com.midero.novel.commonViews.TitleView
import com.midero.novel.manager.UserManager
import com.midero.novel.utils.NetworkUtils
import com.midero.novel.utils.ToastUtils
import kotlinx.android.synthetic.main.activity_login.*
import okhttp3.ResponseBody

/**
 * 手机号 + 验证码登录；成功后保存用户（UserManager 发出登录事件）并关闭，回到发起登录的页面。
 */
class LoginActivity : BaseActivity(), View.OnClickListener {
    companion object {
        fun start(context: Context?) {
            // A null context does nothing. A context that is not an Activity starts the page
            // without the slide animation.
            context ?: return
            context.startActivity(Intent(context, LoginActivity::class.java))
            (context as? Activity)?.overridePendingTransition(R.anim.in_from_right, R.anim.stay_300)
        }
    }

    private var timer: SmsCodeTimer? = null

    override fun getLayoutId() = R.layout.activity_login

    override fun configViews() {
        mTitleView.setOnClickLeftListener(object : TitleView.OnClickLeftListener {
            override fun onClickLeft() {
                finish()
            }
        })
        getCodeBt.setOnClickListener(this)
        mLoginBtn.setOnClickListener(this)
    }

    override fun initDatas() {
    }

    override fun onClick(v: View?) {
        // One listener serves both buttons, and the clicked view tells them apart.
        if (v == getCodeBt) getCode() else if (v == mLoginBtn) login()
    }

    private fun getCode() {
        if (!NetworkUtils.isNetworkAvailable(this)) {
            ToastUtils.show("网络不给力")
            return
        }
        val phone = mTelEt.text.toString()
        if (TextUtils.isEmpty(phone)) {
            ToastUtils.show("手机号为空")
            return
        }
        // Focus moves to the code field at once, before the request returns.
        mCodeEt.requestFocus()
        NovelApi.getInstance().getValidateCode(phone).subscribe(object : EmptyResultSubscriber<ResponseBody>() {
            override fun onSuccess(response: ResponseBody?) {
                ToastUtils.show("验证码发送成功")
                // The timer is created once, for 60000 ms in 1000 ms ticks, and is started again
                // on later sends.
                if (timer == null) timer = SmsCodeTimer(60000, 1000, getCodeBt)
                timer?.start()
            }

            override fun onFailure(msg: String?) {
                ToastUtils.show("验证码发送失败")
            }
        })
    }

    private fun login() {
        if (!NetworkUtils.isNetworkAvailable(this)) {
            ToastUtils.show("网络不给力")
            return
        }
        val tel = mTelEt.text.toString()
        val code = mCodeEt.text.toString()
        if (TextUtils.isEmpty(tel)) {
            ToastUtils.show("手机号为空")
            return
        }
        if (TextUtils.isEmpty(code)) {
            ToastUtils.show("验证码为空")
            return
        }
        showLoading()
        NovelApi.getInstance().login(tel, code).subscribe(object : EmptyResultSubscriber<LoginResp>() {
            override fun onSuccess(res: LoginResp?) {
                // A reply whose code is not 200 is treated as a failure even though the request
                // itself worked. Its msg is shown when there is one.
                if (res != null && res.code == 200) {
                    ToastUtils.show("登录成功")
                    UserManager.userLogin(res.rows)
                    // the screen below asks for the new user's red packet once it is in front again
                    EventPoster.postRedPager()
                    finish()
                } else {
                    ToastUtils.show(res?.msg ?: "登录失败")
                }
            }

            override fun onFailure(msg: String?) {
                ToastUtils.show("登录失败")
            }

            override fun onFinish(isSuccess: Boolean, res: LoginResp?, error: Throwable?) {
                // Loading is hidden in the finish callback, which receives the outcome as
                // isSuccess.
                hideLoading()
            }
        })
    }

    override fun onDestroy() {
        // Stops the timer so it does not keep running after the screen is gone.
        timer?.cancel()
        super.onDestroy()
    }

    override fun finish() {
        super.finish()
        // The exit animation is set after finish so it replaces the default transition.
        overridePendingTransition(R.anim.stay_300, R.anim.out_to_right)
    }

    override fun getPageName() = "登录页面"
}
