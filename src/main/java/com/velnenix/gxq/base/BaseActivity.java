/*
 * Base for the app's pages. onCreate sets the layout from getLayoutId and colours the status bar.
 * Helpers set up the Toolbar, show toasts, a single reused progress dialog and a confirm-only
 * CommonDialog. onActivityResult passes the activity's own results to its fragments, and onDestroy
 * hides the progress dialog.
 */
package com.velnenix.gxq.base;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.widget.Toast;

import com.velnenix.gxq.R;

/**
 * 所有页面的基类：设置布局、沉浸式状态栏、标题栏、提示、等待框和对话框。
 */
public abstract class BaseActivity extends AppCompatActivity {
    private ProgressDialog mProgressDlg;
    private Toolbar mToolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is set here, so subclasses that call super.onCreate first can use
        // findViewById right after it.
        setContentView(getLayoutId());
        initImmersionBar();
    }

    /** 页面布局 */
    protected abstract int getLayoutId();

    /** 状态栏与标题栏同色 */
    protected void initImmersionBar() {
        // setStatusBarColor exists only from API 21. Older devices keep the theme's status bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.colorPrimaryDark));
        }
    }

    /** 布局中的 Toolbar 作为标题栏：标题，以及是否带返回按钮 */
    public void setToolBar(String title, boolean back) {
        mToolbar = findViewById(R.id.toolbar);
        // Layouts without a toolbar view skip all of this, and getToolbar then returns null.
        if (mToolbar == null) {
            return;
        }
        mToolbar.setTitle(title);
        setSupportActionBar(mToolbar);
        if (back && getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            // The back arrow closes the page instead of going up to a parent activity.
            mToolbar.setNavigationOnClickListener(v -> finish());
        }
    }

    public Toolbar getToolbar() {
        return mToolbar;
    }

    public void showToast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    public void showProgressDlg(String msg) {
        // Showing a dialog on a finishing activity risks a window-token error, so the call is
        // dropped.
        if (isFinishing()) {
            return;
        }
        // The dialog is built once and reused. It cannot be cancelled, so only hideProgressDlg
        // closes it.
        if (mProgressDlg == null) {
            mProgressDlg = new ProgressDialog(this);
            mProgressDlg.setCancelable(false);
            mProgressDlg.setCanceledOnTouchOutside(false);
        }
        mProgressDlg.setMessage(msg);
        // Calling again while it is shown only changes the message.
        if (!mProgressDlg.isShowing()) {
            mProgressDlg.show();
        }
    }

    public void hideProgressDlg() {
        if (mProgressDlg != null && mProgressDlg.isShowing()) {
            mProgressDlg.dismiss();
        }
    }

    /** 只有确定按钮的提示框 */
    public void showDialog(String msg) {
        new CommonDialog(this).setContent(msg).isConfirmed(true)
                .setOnClickListener((dialog, confirm) -> dialog.dismiss())
                .show();
    }

    /** 页面自己发起的请求结果也交给其中的 Fragment（Fragment 发起的由 FragmentActivity 转交） */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // FragmentActivity puts a fragment's index in the upper 16 bits of the request codes that
        // fragment starts, and super already delivered those. For example, 0x00010005 stops here,
        // while 5 goes to every added fragment.
        if ((requestCode & 0xffff0000) != 0) {
            return;
        }
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (fragment != null && fragment.isAdded()) {
                fragment.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    @Override
    protected void onDestroy() {
        // The dialog is dismissed before the window goes away, so it is not leaked.
        hideProgressDlg();
        super.onDestroy();
    }
}
