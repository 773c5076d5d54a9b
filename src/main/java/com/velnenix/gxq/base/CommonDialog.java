/*
 * A dialog whose settings are chained through setters returning this and applied only in onCreate.
 * Because Dialog runs onCreate on the first show, every setter must come before show(). Both
 * buttons go through click, which hands the choice to the listener or else just dismisses.
 */
package com.velnenix.gxq.base;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.velnenix.gxq.R;

/**
 * 通用提示框：内容、取消/确定两个按钮（isConfirmed(true) 时只有确定），点击结果交给 OnClickListener。
 */
public class CommonDialog extends Dialog {

    /**
     * Called for both buttons. Once set, the listener is the one that must dismiss the dialog.
     */
    public interface OnClickListener {
        /** confirm：点的是确定按钮 */
        void onClick(Dialog dialog, boolean confirm);
    }

    private String content;
    private boolean confirmed;
    /**
     * Default button texts, which can be replaced through setNegativeButton and setPositiveButton
     * before show().
     */
    private String negativeText = "取消";
    private String positiveText = "确定";
    private OnClickListener listener;

    public CommonDialog(Context context) {
        super(context);
    }

    public CommonDialog setContent(String content) {
        this.content = content;
        return this;
    }

    /** true：只显示确定按钮 */
    public CommonDialog isConfirmed(boolean confirmed) {
        this.confirmed = confirmed;
        return this;
    }

    public CommonDialog setNegativeButton(String text) {
        this.negativeText = text;
        return this;
    }

    public CommonDialog setPositiveButton(String text) {
        this.positiveText = text;
        return this;
    }

    public CommonDialog setOnClickListener(OnClickListener listener) {
        this.listener = listener;
        return this;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_common);
        // Touches outside are ignored, but the back key can still cancel, since setCancelable is
        // left alone.
        setCanceledOnTouchOutside(false);
        ((TextView) findViewById(R.id.dialog_content)).setText(content);
        TextView negative = findViewById(R.id.dialog_negative);
        TextView positive = findViewById(R.id.dialog_positive);
        negative.setText(negativeText);
        positive.setText(positiveText);
        // In confirm-only mode the divider is hidden together with the cancel button, leaving one
        // full-width button.
        if (confirmed) {
            negative.setVisibility(View.GONE);
            findViewById(R.id.dialog_divider).setVisibility(View.GONE);
        }
        negative.setOnClickListener(v -> click(false));
        positive.setOnClickListener(v -> click(true));
    }

    /**
     * With no listener, either button only dismisses.
     */
    private void click(boolean confirm) {
        if (listener != null) {
            listener.onClick(this, confirm);
        } else {
            dismiss();
        }
    }
}
