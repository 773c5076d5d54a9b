/*
 * Extends the liveness screen. When capture succeeds, it takes one Base64 image, shrinks it with
 * ImageUtil's default limit, and returns it with RESULT_OK. When any of the three timeout statuses
 * arrives, it shows a dialog and closes once that is confirmed.
 */
package com.velnenix.gxq.base;

import android.content.Intent;
import android.os.Bundle;

import com.baidu.idl.face.platform.FaceStatusEnum;
import com.baidu.idl.face.platform.ui.FaceLivenessActivity;
import com.velnenix.gxq.ca.util.Base64BitmapUtil;
import com.velnenix.gxq.eid.utils.ImageUtil;

import java.util.HashMap;

/**
 * 活体采集人脸：成功时以 RESULT_OK 返回压缩后的人脸图片（Base64 JPEG，extra "faceImg"），超时提示后关闭。
 */
public class CollectFaceActivity extends FaceLivenessActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onLivenessCompletion(FaceStatusEnum status, String message, HashMap<String, String> base64ImageMap) {
        // The parent's handling runs first, and it is what sets mIsCompletion, which is checked
        // next.
        super.onLivenessCompletion(status, message, base64ImageMap);
        if (status == FaceStatusEnum.OK && mIsCompletion) {
            // The "bestImage0" entry is preferred. If it is missing, the first value of the map is
            // taken.
            String base64 = base64ImageMap.get("bestImage0");
            if (base64 == null) {
                base64 = base64ImageMap.values().iterator().next();
            }
            // The image is decoded to a Bitmap, scaled down until its JPEG is about 100 KB, and
            // re-encoded to Base64.
            String image = Base64BitmapUtil.bitmapToBase64(ImageUtil.getInstance().imageZoom(
                    Base64BitmapUtil.base64ToBitmap(base64)));
            setResult(RESULT_OK, new Intent().putExtra("faceImg", image));
            finish();
        } else if (status == FaceStatusEnum.Error_DetectTimeout
                || status == FaceStatusEnum.Error_LivenessTimeout
                || status == FaceStatusEnum.Error_Timeout) {
            // Statuses other than success and these timeouts are not handled here.
            new CommonDialog(this).setContent("采集超时").isConfirmed(true)
                    .setOnClickListener((dialog, confirm) -> {
                        dialog.dismiss();
                        finish();
                    }).show();
        }
    }
}
