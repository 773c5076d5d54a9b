/*
 * Shows one non-cancelable loading dialog over an activity through a short fluent chain: with
 * picks the activity, the setters change the hint text and whether the inner box keeps its
 * background, and build creates and shows the dialog. The shown dialog lives in a static field, so
 * build first dismisses any dialog a previous chain left open. The static dismiss and isShowing
 * act on that one dialog, whichever instance created it.
 */
package com.velnenix.gxq.eid.utils;

import android.app.Activity;
import android.app.Dialog;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.velnenix.gxq.R;

/**
 * 全屏等待框：with(页面).setHintText(提示).build() 显示，dismiss 关闭；同一时间只有一个。
 */
public class LoadingViewManager {
    /**
     * Holds the dialog build last showed. dismiss clears it before closing the dialog, so a close
     * that throws still leaves no reference behind.
     */
    private static Dialog sDialog;

    private final Activity activity;
    private String hintText = "加载中...";
    private boolean showInnerRectangle = true;

    private LoadingViewManager(Activity activity) {
        this.activity = activity;
    }

    public static LoadingViewManager with(Activity activity) {
        return new LoadingViewManager(activity);
    }

    public static LoadingViewManager with(Fragment fragment) {
        // For a fragment with no activity this passes null, and build then returns without showing
        // anything.
        return new LoadingViewManager(fragment.getActivity());
    }

    public LoadingViewManager setHintText(String hintText) {
        this.hintText = hintText;
        return this;
    }

    /** 提示文字和进度圈是否放在白色方框里 */
    public LoadingViewManager setShowInnerRectangle(boolean show) {
        this.showInnerRectangle = show;
        return this;
    }

    public void build() {
        // A null or finishing activity shows nothing and also leaves any dialog that is already
        // shown in place, because the return comes before dismiss.
        if (activity == null || activity.isFinishing()) {
            return;
        }
        dismiss(false);
        Dialog dialog = new Dialog(activity);
        dialog.setContentView(R.layout.loading_view);
        dialog.setCancelable(false);
        ((TextView) dialog.findViewById(R.id.loading_hint)).setText(hintText);
        View box = dialog.findViewById(R.id.loading_box);
        if (!showInnerRectangle) {
            box.setBackgroundResource(android.R.color.transparent);
        }
        dialog.show();
        sDialog = dialog;
    }

    /** 关闭等待框；animation 为 true 时淡出 */
    public static void dismiss(boolean animation) {
        Dialog dialog = sDialog;
        sDialog = null;
        if (dialog == null || !dialog.isShowing()) {
            return;
        }
        try {
            if (animation && dialog.getWindow() != null) {
                dialog.getWindow().setWindowAnimations(android.R.style.Animation_Toast);
            }
            dialog.dismiss();
        } catch (IllegalArgumentException e) {
            // 页面已经关闭
        }
    }

    public static boolean isShowing() {
        return sDialog != null && sDialog.isShowing();
    }
}
