/*
 * Entry screen of the CA application flow. It opens the "admin" preferences, sets the title and
 * wires two controls. Tapping set-info reads the certType extra and launches
 * NaturalOCRCollectActivity with a pair of int arguments chosen from that value; tapping the
 * title-bar control closes the screen.
 */
package com.velnenix.gxq.ca.Activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.velnenix.gxq.R;
import com.velnenix.gxq.base.BaseActivity;

public class ApplyCABegin extends BaseActivity implements View.OnClickListener{
    private final static String TAG = ApplyCABegin.class.getSimpleName();
    private String cplc;
    /**
     * 用于持久化保存一些数据
     */
    private SharedPreferences spf;
    private SharedPreferences.Editor editor;
    @Override
    protected int getLayoutId() {
        return R.layout.activity_ca_start;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Uses the same "admin" preferences file that CAApplyInfoActivity and
        // IdentityInputActivity open, so values written in one screen are visible in the others.
        spf = getSharedPreferences("admin", Context.MODE_PRIVATE);
        editor = spf.edit();
        cplc = spf.getString("cplc", "");
        findViewById(R.id.set_info).setOnClickListener(this);
        ((TextView)findViewById(R.id.title_text)).setText("申领CA");
        findViewById(R.id.prat_level).setOnClickListener(this);

    }
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.set_info:
                // Mapping: "VELNENIX" starts with (0, 0) and keeps this screen on the back stack.
                // "MCTK" starts with (1, 0) and "REALNAME" with (1, 1), and both finish this
                // screen so Back skips it. Any other value does nothing.
                String type = getIntent().getStringExtra("certType");
                if (type.equals("VELNENIX"))
                    NaturalOCRCollectActivity.start(ApplyCABegin.this, 0 , 0);
                else if(type.equals("MCTK")) {
                    NaturalOCRCollectActivity.start(ApplyCABegin.this, 1 , 0);
                    finish();
                }
                else if (type.equals("REALNAME")) {
                    NaturalOCRCollectActivity.start(ApplyCABegin.this, 1 , 1);
                    finish();
                }
                break;
            // Finishing returns to whatever started this screen.
            case R.id.prat_level:
                finish();
                break;        }
    }

    private void showSelectDialog(String[] strings, DialogInterface.OnClickListener listener) {
        new AlertDialog.Builder(this).setItems(strings, listener).create().show();
    }

}
