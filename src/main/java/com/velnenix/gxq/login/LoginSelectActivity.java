/*
 * Offers three login methods as clickable views that all go through onClick. Account login opens
 * LoginActivity through its static start helper, face login opens FaceLoginActivity, and
 * certificate login only shows a toast.
 */
package com.velnenix.gxq.login;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.velnenix.gxq.R;
import com.velnenix.gxq.base.BaseActivity;
import com.velnenix.gxq.eid.Activity.LoginActivity;

public class LoginSelectActivity extends BaseActivity implements View.OnClickListener {

    private Button bt_face_login;
    private LinearLayout bt_account_login;
    private LinearLayout bt_dig_cert_login;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_login_select;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        bt_face_login = findViewById(R.id.bt_face_login);
        bt_face_login.setOnClickListener(this);

        bt_account_login = findViewById(R.id.bt_account_login);
        bt_account_login.setOnClickListener(this);

        bt_dig_cert_login = findViewById(R.id.bt_dig_cert_login);
        bt_dig_cert_login.setOnClickListener(this);
    }

    /**
     * Dispatches on the view id. This screen is not finished, so pressing back on either login
     * screen returns here.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.bt_account_login:
                LoginActivity.start(this);
                break;

            case R.id.bt_face_login:
                startActivity(new Intent(LoginSelectActivity.this, FaceLoginActivity.class));
                break;

            case R.id.bt_dig_cert_login:
                // Certificate login opens nothing; the toast is its only response.
                showToast("敬请期待");
                break;

            default:
                break;
        }
    }

}
