// Stand-in for the Baidu face SDK's liveness screen (com.baidu.idl.face.platform.ui.FaceLivenessActivity),
// which is not served. There is no camera or face model here: the screen shows the liveness state, and
// the pictures reach onLivenessCompletion from whoever drives it. While the SDK's licence is refused
// (always, see FaceSDKManager) the screen shows the refusal and collects nothing.
package com.baidu.idl.face.platform.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

import com.baidu.idl.face.platform.FaceSDKManager;
import com.baidu.idl.face.platform.FaceStatusEnum;

import java.util.HashMap;

public class FaceLivenessActivity extends Activity {
    public static final String TAG = FaceLivenessActivity.class.getSimpleName();

    protected boolean mIsCompletion = false;
    protected TextView mTipsTopView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mTipsTopView = new TextView(this);
        mTipsTopView.setGravity(Gravity.CENTER);
        mTipsTopView.setTextSize(18);
        setContentView(mTipsTopView);
        FaceSDKManager sdk = FaceSDKManager.getInstance();
        mTipsTopView.setText(sdk.isLicensed() ? "请眨眨眼" : sdk.getLicenseError());
    }

    /** Called with the liveness result; on OK the map holds the best pictures (Base64 JPEG), "bestImage0" first. */
    public void onLivenessCompletion(FaceStatusEnum status, String message, HashMap<String, String> base64ImageMap) {
        if (mIsCompletion) {
            return;
        }
        if (mTipsTopView != null && message != null) {
            mTipsTopView.setText(message);
        }
        if (status == FaceStatusEnum.OK && base64ImageMap != null && !base64ImageMap.isEmpty()) {
            mIsCompletion = true;
        }
    }
}
