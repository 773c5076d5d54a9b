/*
 * Shows the about screen: a fixed header title, a back control that closes the screen, and two
 * handlers that open agreement pages in WebActivity.
 */
package com.velnenix.gxq.guide;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.velnenix.gxq.R;
import com.velnenix.gxq.base.BaseActivity;

public class AboutActivity extends BaseActivity {

    private TextView mTvTitle;

    /**
     * Static entry point so callers need not build an Intent of their own; it carries no extras.
     */
    public static void start(Context context) {
        Intent intent = new Intent(context, AboutActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 布局文件要返回给系统
        setContentView(getLayoutId());

        mTvTitle = findViewById(R.id.title_text);
        mTvTitle.setText("关于我们");
        // The header's prat_level view is the back control on each of these guide screens; tapping
        // it finishes this activity.
        findViewById(R.id.prat_level).setOnClickListener(v -> finish());

    }

    /**
     * 用户协议
     * @param v
     */
    public void onYhxy(View v) {
        // Passes a page title and address to WebActivity, which shows the title in its header and
        // loads the address.
        WebActivity.start(this, "用户协议", "https://portal.example/privacy/yhxy.html");
    }

    /**
     * 隐私条款
     * @param v
     */
    public void onYstk(View v) {
        WebActivity.start(this, "隐私条款", "https://portal.example/privacy/ystk.html");
    }

    /**
     * @return 布局文件
     */
    @Override
    protected int getLayoutId() {
        return R.layout.activity_about;
    }

}
