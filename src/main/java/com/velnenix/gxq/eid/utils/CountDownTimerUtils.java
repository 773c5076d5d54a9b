/*
 * Counts down on a verification-code button: it stays disabled while showing the seconds left,
 * then is re-enabled with a retry text.
 */
package com.velnenix.gxq.eid.utils;

import android.os.CountDownTimer;
import android.widget.Button;

/**
 * 获取验证码按钮的倒计时：计时中不可点，显示剩余秒数，结束后恢复。
 */
public class CountDownTimerUtils extends CountDownTimer {
    private final Button mButton;

    public CountDownTimerUtils(Button button, long millisInFuture, long countDownInterval) {
        super(millisInFuture, countDownInterval);
        this.mButton = button;
    }

    @Override
    public void onTick(long millisUntilFinished) {
        mButton.setEnabled(false);
        // Adding 999 rounds up, so 59,400 ms shows 60 and the text never reads 0 before onFinish.
        mButton.setText((millisUntilFinished + 999) / 1000 + "秒后重新获取");
    }

    @Override
    public void onFinish() {
        mButton.setText("重新获取验证码");
        mButton.setEnabled(true);
    }
}
