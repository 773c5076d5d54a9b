/*
 * First screen of the password reset flow: it sets the title, finishes when the back area is
 * tapped, and opens IdentityInputActivity from the check_info button without finishing itself.
 */
package com.velnenix.gxq.eid.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velnenix.gxq.R;
import com.velnenix.gxq.base.BaseActivity;
import com.velnenix.gxq.ca.Activity.IdentityInputActivity;

public class ForgetPwdStart extends BaseActivity implements View.OnClickListener{

    @Override
    protected int getLayoutId() {
        return R.layout.activity_findpsw_begin;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        findViewById(R.id.check_info).setOnClickListener(this);

        TextView textView = findViewById(R.id.title_text);
        textView.setText("重置密码");

        LinearLayout prat_level = findViewById(R.id.prat_level);
        prat_level.setOnClickListener(this);
    }



    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.prat_level:
                finish();
                break;
            case R.id.check_info:
                // This screen stays on the back stack, so pressing back from IdentityInputActivity
                // returns here.
                Intent intent = new Intent(this, IdentityInputActivity.class);
                startActivity(intent);
                break;
        }
    }
}
