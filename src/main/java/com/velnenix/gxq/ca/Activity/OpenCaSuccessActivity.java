/*
 * Shows the certificate application success page. The back control only closes this page, while
 * the success button opens MainActivity.
 */
package com.velnenix.gxq.ca.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velnenix.gxq.R;
import com.velnenix.gxq.base.BaseActivity;

public class OpenCaSuccessActivity extends BaseActivity implements View.OnClickListener{

    @Override
    protected int getLayoutId() {
        return R.layout.activity_ca_success;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initView();
    }

    void initView(){
        TextView titleText=findViewById(R.id.title_text);
        titleText.setText("证书申请");
        LinearLayout pratLevel=findViewById(R.id.prat_level);
        pratLevel.setOnClickListener(this);

        Button open_success=findViewById(R.id.ca_apply_success);
        open_success.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()){
            case R.id.prat_level://返回
                finish();
                break;
            case R.id.ca_apply_success://返回首页
                // Starts MainActivity with a plain intent and does not finish this page.
                Intent intent=new Intent(this, com.velnenix.gxq.MainActivity.class);
                startActivity(intent);
                break;
        }
    }
}
