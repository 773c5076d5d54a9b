// Stand-in for the simeid SDK's PIN keyboard (com.dalroza.simeidlib.presenter.SaveKeyboadFragment), which
// is not served. A dialog with a digit pad for a 6-digit PIN. Plain mode hands the PIN to OnResult. With
// SetEncode(true) and encode mode 1 the PIN digits, read as hex, are SM4-ECB encrypted (hutool) with the
// given key (or a random one) and the hex cipher text goes to OnResult; with SetLocalSave(true) the key
// and the cipher text are kept in prefs "simeid_SM4" (SM4secretKey, SM4encryptData). Cancel gives "".
package com.dalroza.simeidlib.presenter;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalroza.simeidlib.admin.SdkBuilder;

import cn.hutool.core.util.HexUtil;
import cn.hutool.crypto.SmUtil;

public class SaveKeyboadFragment extends DialogFragment {
    public static final int PIN_LENGTH = 6;

    private String text;
    private boolean encode;
    private int encodeMode;
    private boolean localSave;
    private String secretKey;
    private SdkBuilder.OnResultListener listener;
    private final StringBuilder pin = new StringBuilder();
    private TextView pinView;
    private boolean delivered;

    public static SaveKeyboadFragment newInstance(String text, boolean encode, int encodeMode, boolean localSave,
                                                  String secretKey, SdkBuilder.OnResultListener listener) {
        SaveKeyboadFragment f = new SaveKeyboadFragment();
        f.text = text;
        f.encode = encode;
        f.encodeMode = encodeMode;
        f.localSave = localSave;
        f.secretKey = secretKey;
        f.listener = listener;
        return f;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Context ctx = getActivity();
        LinearLayout root = new LinearLayout(ctx);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(24, 24, 24, 24);
        TextView title = new TextView(ctx);
        title.setText(text);
        title.setTextColor(Color.BLACK);
        pinView = new TextView(ctx);
        pinView.setGravity(Gravity.CENTER);
        pinView.setTextSize(24);
        pinView.setTextColor(Color.BLACK);
        GridLayout pad = new GridLayout(ctx);
        pad.setColumnCount(3);
        String[] keys = {"1", "2", "3", "4", "5", "6", "7", "8", "9", "取消", "0", "删除"};
        for (String k : keys) {
            Button b = new Button(ctx);
            b.setText(k);
            b.setOnClickListener(v -> press(k));
            pad.addView(b);
        }
        root.addView(title);
        root.addView(pinView);
        root.addView(pad);
        Dialog dialog = new Dialog(ctx);
        dialog.setContentView(root);
        return dialog;
    }

    /** One key of the pad: a digit, "删除" or "取消". */
    public void press(String key) {
        if ("取消".equals(key)) {
            deliver("");
            dismissAllowingStateLoss();
            return;
        }
        if ("删除".equals(key)) {
            if (pin.length() > 0) {
                pin.deleteCharAt(pin.length() - 1);
            }
        } else if (pin.length() < PIN_LENGTH) {
            pin.append(key);
        }
        if (pinView != null) {
            pinView.setText(new String(new char[pin.length()]).replace('\0', '●'));
        }
        if (pin.length() == PIN_LENGTH) {
            deliver(encode ? encrypt(pin.toString()) : pin.toString());
            dismissAllowingStateLoss();
        }
    }

    private String encrypt(String plainPin) {
        String key = secretKey != null && !secretKey.isEmpty() ? secretKey : KeyUtils.RandomEncodeKey();
        byte[] data = encodeMode == 1 ? HexUtil.decodeHex(plainPin) : plainPin.getBytes();
        String cipher = SmUtil.sm4(HexUtil.decodeHex(key)).encryptHex(data);
        if (localSave) {
            getActivity().getSharedPreferences("simeid_SM4", Context.MODE_PRIVATE).edit()
                    .putString("SM4secretKey", key)
                    .putString("SM4encryptData", cipher)
                    .commit();
        }
        return cipher;
    }

    private void deliver(String result) {
        if (delivered) {
            return;
        }
        delivered = true;
        if (listener != null) {
            listener.onResult(result);
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        deliver("");
    }
}
