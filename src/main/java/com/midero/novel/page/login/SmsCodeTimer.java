package com.midero.novel.page.login;

import android.graphics.Color;
import android.os.CountDownTimer;
import android.widget.Button;

/**
 * Locks the given button during the countdown and restores it on finish. The two-argument
 * constructor leaves the button null, so the countdown then runs without showing anywhere.
 */
public class SmsCodeTimer extends CountDownTimer {
    private Button button;

    public SmsCodeTimer(long millisInFuture, long countDownInterval, Button button) {
        super(millisInFuture, countDownInterval);
        this.button = button;
    }

    public SmsCodeTimer(long millisInFuture, long countDownInterval) {
        super(millisInFuture, countDownInterval);
    }

    @Override
    public void onFinish() {
        if (button == null) return;
        button.setClickable(true);
        button.setText("获取验证码");
        button.setTextColor(Color.parseColor("#252525"));
    }

    @Override
    public void onTick(long millisUntilFinished) {
        if (button == null) return;
        button.setClickable(false);
        // Integer division truncates, e.g. 59500 ms left shows "59s".
        button.setText("重新发送" + millisUntilFinished / 1000 + "s");
        button.setTextColor(Color.parseColor("#888887"));
    }
}
