// Stand-in for the simeid SDK's SdkBuilder (com.dalroza.simeidlib.admin), which is not served: the
// builder of the PIN keyboard (SaveKeyboadFragment).
package com.dalroza.simeidlib.admin;

import android.app.Activity;

import com.dalroza.simeidlib.presenter.SaveKeyboadFragment;

/**
 * Collects the PIN-keyboard options through chained setters. Build hands text, encode, encodeMode,
 * localSave, secretKey and listener to SaveKeyboadFragment.newInstance.
 */
public class SdkBuilder {

    public interface OnResultListener {
        void onResult(String result);
    }

    public static class SaveKeyboardbuilder {
        final Activity activity;
        int changeMode;
        int action;
        String actionText;
        boolean encode;
        String text = "请输入密码";
        int encodeMode = 1;
        boolean localSave;
        String secretKey;
        OnResultListener listener;

        public SaveKeyboardbuilder(Activity activity) {
            this.activity = activity;
        }

        public SaveKeyboardbuilder SetChangeMode(int mode) { changeMode = mode; return this; }
        public SaveKeyboardbuilder SetAction(int action, String text) { this.action = action; actionText = text; return this; }
        public SaveKeyboardbuilder SetEncode(boolean encode) { this.encode = encode; return this; }
        public SaveKeyboardbuilder setText(String text) { this.text = text; return this; }
        public SaveKeyboardbuilder SetEncodeMode(int mode) { encodeMode = mode; return this; }
        public SaveKeyboardbuilder SetLocalSave(boolean save) { localSave = save; return this; }
        public SaveKeyboardbuilder setSecretKey(String key) { secretKey = key; return this; }
        public SaveKeyboardbuilder OnResult(OnResultListener l) { listener = l; return this; }

        public SaveKeyboadFragment Build() {
            return SaveKeyboadFragment.newInstance(text, encode, encodeMode, localSave, secretKey, listener);
        }
    }
}
