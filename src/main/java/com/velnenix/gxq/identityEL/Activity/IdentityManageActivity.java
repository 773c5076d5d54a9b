/*
 * Manages the license binding. The buttons switch on the "openIdentity" flag in the "admin"
 * preferences: with "00" the screen offers viewing and unbinding, otherwise only binding. The flag
 * is read once in onCreate, before initView and initData, so both use the value from when the
 * screen opened. Unbinding removes the flag, so later visits take the bind path again.
 */
package com.velnenix.gxq.identityEL.Activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velnenix.gxq.MainActivity;
import com.velnenix.gxq.R;
import com.velnenix.gxq.base.BaseActivity;
import com.velnenix.gxq.base.CommonDialog;

public class IdentityManageActivity extends BaseActivity {

    private SharedPreferences spf;
    /**
     * Holds the flag as read in onCreate; it is not refreshed when the user returns to this
     * screen.
     */
    private String openIdentity;
    private TextView unBind;
    private Button seeOrBind;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        spf = getSharedPreferences("admin",Activity.MODE_PRIVATE);
        openIdentity = spf.getString("openIdentity", "");
        initView();
        initData();
    }

    void initView() {
        unBind = findViewById(R.id.unBind);
        final IdentityManageActivity activity = this;
        unBind.setOnClickListener((View v) -> {
            activity.showDialog("取消绑定后将无法查看证照信息，是否继续操作？");
        });
        seeOrBind = findViewById(R.id.seeOrBind);
        seeOrBind.setOnClickListener(v -> {
            // "00" is written by FaceBindIdentityActivity after the license data is stored.
            if ("00".equals(openIdentity)) {
                activity.startActivity(new Intent(activity, ShowIdentityActivity.class));
            } else {
                activity.startActivity(new Intent(activity, BindIdentityActivity.class));
            }
        });
        TextView titleText = findViewById(R.id.title_text);
        titleText.setText("证照详情");
        LinearLayout returnLeft = findViewById(R.id.prat_level);
        returnLeft.setOnClickListener(view -> activity.finish());
    }

    void initData() {
        if ("00".equals(openIdentity)) {
            unBind.setVisibility(View.VISIBLE);
            seeOrBind.setText("查看证照");
        } else {
            unBind.setVisibility(View.GONE);
            seeOrBind.setText("绑定证照");
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_license_manage;
    }

    @Override
    public void showDialog(String content) {
        CommonDialog dialog = new CommonDialog(this);
        final Activity activity = this;
        // The listener receives whether the user confirmed or cancelled.
        dialog.setContent(content).setOnClickListener((Dialog d, boolean confirm) -> {
            d.dismiss();
            // Cancelling only closes the dialog; confirming removes the flag and restarts at the
            // main screen.
            if (confirm) {
                spf.edit().remove("openIdentity").apply();
                activity.startActivity(new Intent(activity, MainActivity.class));
                activity.finish();
            }
        });
        dialog.show();
    }
}
