/*
 * Shows the account login page. start opens it from any activity, and onCreate wires the back
 * control and title, then puts a LoginFragment into the container.
 */
package com.velnenix.gxq.eid.Activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.velnenix.gxq.R;
import com.velnenix.gxq.base.BaseActivity;
import com.velnenix.gxq.eid.Fragement.LoginFragment;

/**
 * 账号密码登录：页面里放 LoginFragment。
 */
public class LoginActivity extends BaseActivity {

    public static void start(Activity activity) {
        activity.startActivity(new Intent(activity, LoginActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // prat_level is the layout's back control. Tapping it just closes the page.
        findViewById(R.id.prat_level).setOnClickListener(v -> finish());
        ((android.widget.TextView) findViewById(R.id.title_text)).setText("账号登录");
        // After recreation the fragment manager restores LoginFragment by itself. Adding it again
        // would stack a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.login_container, LoginFragment.newInstance())
                    .commit();
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_login;
    }
}
