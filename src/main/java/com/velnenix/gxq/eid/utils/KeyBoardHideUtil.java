/*
 * Hides the soft keyboard for each given view and then for the focused view. Null activity, input
 * manager, list or entries are skipped.
 */
package com.velnenix.gxq.eid.utils;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.util.List;

/**
 * 收起软键盘。
 */
public class KeyBoardHideUtil {

    public static void hideSoftKeyboard(Activity activity, List<View> viewList) {
        if (activity == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm == null) {
            return;
        }
        if (viewList != null) {
            for (View v : viewList) {
                if (v != null) {
                    // HIDE_NOT_ALWAYS leaves a keyboard the user opened explicitly on screen.
                    imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                }
            }
        }
        // The focused view may not be in the list, so it is handled too.
        View focus = activity.getCurrentFocus();
        if (focus != null) {
            imm.hideSoftInputFromWindow(focus.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }
}
