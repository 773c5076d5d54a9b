/*
 * Shows a fixed web page in a WebView under a guide header with a back control, in the same flow
 * as AttentionActivity. onCreate looks up the views and wires back to finish, then mShowWeb loads
 * the address and sets up the view. The only difference is that this screen turns zoom, wide
 * viewport and the built-in zoom controls on.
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

public class CommonProblemActivity extends BaseActivity {
    private WebView mWvCommonProblem;
    private LinearLayout mIvBack;
    private TextView mTvTitle;
    // h5界面的链接地址
    private String url = "https://guide.example/hdwalletguide/operator.html";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 布局文件要返回给系统
        setContentView(R.layout.activity_common_problem);
        mTvTitle = findViewById(R.id.title_text);
        mTvTitle.setText("新手指南");
        mWvCommonProblem = findViewById(R.id.wv_problem);
        mIvBack = findViewById(R.id.prat_level);
        mIvBack.setOnClickListener(v -> {
            // 返回，并销毁当前页面
            finish();
        });
        // Called last so that the WebView field is already assigned.
        mShowWeb(mWvCommonProblem);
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
        wv_attention.getSettings().setLoadWithOverviewMode(true);
        // Zoom, wide viewport and the zoom controls are enabled together here, while the sibling
        // guide screens set all three to false.
        wv_attention.getSettings().setSupportZoom(true);  //支持缩放，默认为true。是下面那个的前提。
        wv_attention.getSettings().setUseWideViewPort(true); //将图片调整到适合webView的大小
        wv_attention.getSettings().setBuiltInZoomControls(true); //显示缩放的控件
    }

    /**
     * @return 布局文件
     */
    @Override
    protected int getLayoutId() {
        return R.layout.activity_common_problem;
    }
}
