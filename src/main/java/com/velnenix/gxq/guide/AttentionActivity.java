/*
 * Shows a fixed web page in a WebView under a guide header, with a back control. onCreate looks up
 * and wires the views itself. It then calls mShowWeb, which starts loading the address and sets up
 * link handling and display settings.
 */
package com.velnenix.gxq.guide;

import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velnenix.gxq.R;
import com.velnenix.gxq.base.BaseActivity;

public class AttentionActivity extends BaseActivity {
    private WebView mWvAttention;
    private LinearLayout mIvBack;
    private TextView mTvTitle;
    // h5界面的链接地址
    private String url = "https://guide.example/hdwalletguide/attention.html";

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // 布局文件要返回给系统
        setContentView(R.layout.activity_attention);

        mIvBack = findViewById(R.id.prat_level);
        mTvTitle = findViewById(R.id.title_text);
        mTvTitle.setText("新手指南");
        mWvAttention = findViewById(R.id.wv_attention);
        mIvBack.setOnClickListener(v -> {
            // 返回，并销毁当前页面
            finish();
        });
        // Runs after the view lookup above, since mShowWeb dereferences the WebView it is given.
        mShowWeb(mWvAttention);

    }

    /**
     * WebView加载url
     * @param wv_attention 控件
     */
    public void mShowWeb(WebView wv_attention) {

        wv_attention.loadUrl(url);
        wv_attention.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }
        });
        // 设置js可用
        wv_attention.getSettings().setJavaScriptEnabled(true);

        //设置webview的样式
        wv_attention.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        // Zoom and wide viewport stay off here, unlike CommonProblemActivity, which turns both on.
        wv_attention.getSettings().setLoadWithOverviewMode(true);
        wv_attention.getSettings().setSupportZoom(false);  //支持缩放，默认为true。是下面那个的前提。
        wv_attention.getSettings().setUseWideViewPort(false); //将图片调整到适合webView的大小
        //设置缩放的控件
        wv_attention.getSettings().setBuiltInZoomControls(false);
    }
    /**
     * @return 布局文件
     */
    @Override
    protected int getLayoutId() {
        return R.layout.activity_attention;
    }
}
