/*
 * Shows a fixed web page in a WebView under a guide header, wired like AdaptorActivity. onCreate
 * sets the layout and title, and init looks up the WebView and back control and registers this
 * activity as their listener. mShowWeb then loads the address. onClick finishes the activity for
 * the back control and ignores every other tap, including taps on the WebView.
 */
package com.velnenix.gxq.guide;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velnenix.gxq.R;
import com.velnenix.gxq.base.BaseActivity;

public class ProgressActivity extends BaseActivity implements View.OnClickListener {

    private WebView mWvProgress;

    private LinearLayout mIvBack;

    private TextView mTvTitle;

    // h5界面的链接地址
    private String url = "https://guide.example/hdwalletguide/progress.html";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 布局文件要返回给系统
        setContentView(R.layout.activity_progress);
        mTvTitle = findViewById(R.id.title_text);
        mTvTitle.setText("新手指南");
        init();
        // Must follow init, which assigns mWvProgress; called any earlier, it would receive null.
        mShowWeb(mWvProgress);
    }
    private void init() {
        mWvProgress = findViewById(R.id.wv_progress);
        mIvBack = findViewById(R.id.prat_level);
        mWvProgress.setOnClickListener(this);
        mIvBack.setOnClickListener(this);
    }
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.prat_level:
                finish();
                break;

            default:
                break;
        }
    }

    /**
     * Starts loading the address, keeps clicked links in the same view, enables JavaScript, and
     * applies single-column layout with zoom and wide viewport off.
     */
    public void mShowWeb(WebView wv_progress) {
        wv_progress.loadUrl(url);
        wv_progress.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true after the load marks the link as handled here.
                view.loadUrl(url);
                return true;
            }
        });
        // 设置js可用
        wv_progress.getSettings().setJavaScriptEnabled(true);

        //设置webview的样式
        wv_progress.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        wv_progress.getSettings().setLoadWithOverviewMode(true);
        wv_progress.getSettings().setSupportZoom(false);  //支持缩放，默认为true。是下面那个的前提。
        wv_progress.getSettings().setUseWideViewPort(false); //将图片调整到适合webView的大小
        //设置缩放的控件
        wv_progress.getSettings().setBuiltInZoomControls(false);
    }

    /**
     * @return 布局文件
     */
    @Override
    protected int getLayoutId() {
        return R.layout.activity_progress;
    }
}
