/*
 * Splash screen that waits two seconds, then opens the next screen. It opens MainActivity when the
 * "num" value in the "coumte" preferences equals 2. In every other case it opens Yinreceive,
 * including when the value is absent and reads as 0. Pressing back cancels the pending timer so
 * neither screen opens.
 */
package com.velnenix.gxq.eid.Activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;

import com.velnenix.gxq.MainActivity;
import com.velnenix.gxq.R;
import com.velnenix.gxq.base.BaseActivity;

import java.util.Timer;
import java.util.TimerTask;

public class Mainguide extends BaseActivity {

    /**
     * Its task runs on the Timer's own background thread. cancel in onKeyDown drops the task if it
     * has not run yet.
     */
    Timer timer = new Timer();
    SharedPreferences preferences ;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preferences = getSharedPreferences("coumte",MODE_PRIVATE);
        if (preferences.getInt("num",0) == 2){
            TimerTask task = new TimerTask() {
                @Override
                public void run() {
                    Intent intent = new Intent();
                    intent.setClass(Mainguide.this,MainActivity.class);
                    startActivity(intent);
                    Mainguide.this.finish();
                }
            };
            // Runs after 2000 milliseconds. The task finishes this activity after starting the
            // next one, so back from there does not return to the splash.
            timer.schedule(task,2000);
        }else {

            TimerTask task = new TimerTask() {
                @Override
                public void run() {
                    Intent intent = new Intent();
                    intent.setClass(Mainguide.this,Yinreceive.class);
                    startActivity(intent);
                    Mainguide.this.finish();
                }
            };
            timer.schedule(task,2000);
        }


    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The timer is cancelled before finishing; without that, the task would still open the
        // next screen two seconds in. The key is then passed on to super.
        if(keyCode == KeyEvent.KEYCODE_BACK ){
            timer.cancel();
            this.finish();
        }
        return super.onKeyDown(keyCode,event);
    }

    private void hideStatusBarNavigationBar() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) { // lower api
            Window window = this.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
    }
    @Override
    protected int getLayoutId() {
        return R.layout.activity_mainguide;
    }

    @Override
    protected void initImmersionBar() {
        // 重写父类方法,不调用父类的方法.
    }
}
