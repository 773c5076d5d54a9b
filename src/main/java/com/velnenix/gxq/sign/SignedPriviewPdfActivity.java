/*
 * Shows a signed PDF read-only. It enables JavaScript and file access in a WebView and loads the
 * pdf.js page bundled in the assets, passing the path from the intent extra as the page's pdfurl
 * query parameter.
 */
package com.velnenix.gxq.sign;

import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.velnenix.gxq.R;
import com.velnenix.gxq.base.BaseActivity;

/**
 * 已签文件预览（只看，不签）：pdf.js 打开 extra "pdfPath"。
 */
public class SignedPriviewPdfActivity extends BaseActivity {

    @Override
    protected int getLayoutId() {
        return R.layout.activity_signed_pdf_preview;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolBar("已签文件", true);
        WebView webView = findViewById(R.id.webView);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);
        webSettings.setAllowFileAccessFromFileURLs(true);
        webSettings.setAllowUniversalAccessFromFileURLs(true);
        // Uri.encode escapes slashes and other reserved characters, so the whole path stays one
        // query value.
        webView.loadUrl("file:///android_asset/pdfjs/" + "pdfpreview.html?pdfurl=" + Uri.encode(getIntent().getStringExtra("pdfPath")));
    }
}
