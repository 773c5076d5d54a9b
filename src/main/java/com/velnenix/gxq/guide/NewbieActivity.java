/*
 * Acts as the guide menu: a header, four text entries and a back control. init looks up each view
 * and registers this activity as its click listener. onClick switches on the view id to either
 * finish or start one of the four web-page guide screens. Each screen is started with a plain
 * Intent on top of this one, so finishing it returns here.
 */
package com.velnenix.gxq.guide;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velnenix.gxq.R;
import com.velnenix.gxq.base.BaseActivity;

public class NewbieActivity extends BaseActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 布局文件要返回给系统
        setContentView(R.layout.activity_newbie);
        TextView tvTitle = findViewById(R.id.title_text);
        tvTitle.setText("新手指南");
        init();
    }

    private void init() {
        // The views are held in locals rather than fields because nothing reads them after their
        // listeners are set.
        TextView tvCare = findViewById(R.id.tv_care);
        TextView tvProgress = findViewById(R.id.tv_progress);
        TextView tvProblem = findViewById(R.id.tv_problem);
        LinearLayout ivBack = findViewById(R.id.prat_level);
        TextView tvAdaptPhoneList = findViewById(R.id.tv_adaptPhoneList);
        tvCare.setOnClickListener(this);
        tvProgress.setOnClickListener(this);
        tvProblem.setOnClickListener(this);
        ivBack.setOnClickListener(this);
        tvAdaptPhoneList.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Each case matches one id registered in init. An id added to the layout without a
        // matching case here falls to default and does nothing.
        switch (v.getId()) {
            case R.id.prat_level:
                finish();
                break;
            case R.id.tv_care:
                // 启动Activity
                Intent intentCare = new Intent(NewbieActivity.this, AttentionActivity.class);
                startActivity(intentCare);
                break;
            case R.id.tv_progress:
                // 启动Activity
                Intent intentProgress = new Intent(NewbieActivity.this, ProgressActivity.class);
                startActivity(intentProgress);
                break;
            case R.id.tv_problem:
                // 启动Activity
                Intent intentProblem = new Intent(NewbieActivity.this, CommonProblemActivity.class);
                startActivity(intentProblem);
                break;
            case R.id.tv_adaptPhoneList:
                // 启动Activity
                Intent intentAdaptor = new Intent(NewbieActivity.this, AdaptorActivity.class);
                startActivity(intentAdaptor);
                break;
            default:
                break;
        }
    }

    /**
     * @return 布局文件
     */
    @Override
    protected int getLayoutId() {
        return R.layout.activity_newbie;
    }
}
