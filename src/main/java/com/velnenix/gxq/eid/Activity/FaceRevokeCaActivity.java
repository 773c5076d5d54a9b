/*
 * Runs a face liveness check and returns the captured face to the calling activity rather than
 * sending it to a server. On success the first image is resized, re-encoded to Base64 and returned
 * as the "image" extra with result code 23. A timeout shows a dialog that closes the screen when
 * confirmed.
 */
package com.velnenix.gxq.eid.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.baidu.idl.face.platform.FaceStatusEnum;
import com.baidu.idl.face.platform.ui.FaceLivenessActivity;
import com.velnenix.gxq.base.CommonDialog;
import com.velnenix.gxq.ca.util.Base64BitmapUtil;
import com.velnenix.gxq.eid.utils.ImageUtil;

import java.util.HashMap;

public class FaceRevokeCaActivity extends FaceLivenessActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Override
    public void onLivenessCompletion(FaceStatusEnum status, String message,
                                     HashMap<String, String> base64ImageMap) {
        super.onLivenessCompletion(status, message, base64ImageMap);
        if (status == FaceStatusEnum.OK && mIsCompletion){
            Log.e("CA_CERT", "活体检测成功");
            String base64 = base64ImageMap.values().iterator().next();
            // The image is decoded, resized with ImageUtil.imageZoom and encoded again, the same
            // way registration prepares its image.
            String image = Base64BitmapUtil.bitmapToBase64(ImageUtil.getInstance().imageZoom(
                    Base64BitmapUtil.base64ToBitmap(base64)));
            Log.e("CA_CERT", "image: " + image.length() + ":" +image.substring(0, 32));
            // The caller gets result code 23 and the "image" extra in its activity result once
            // finish runs on the next line.
            setResult(23, new Intent().putExtra("image", image));
            finish();
        }else if ( status == FaceStatusEnum.Error_DetectTimeout ||
                status == FaceStatusEnum.Error_LivenessTimeout ||
                status == FaceStatusEnum.Error_Timeout){
            showDialog("活体检测超时");
        }
    }

    void showDialog(String message) {
        CommonDialog commonDialog = new CommonDialog(FaceRevokeCaActivity.this);
        commonDialog.setContent(message)
                .isConfirmed(true)
                .setOnClickListener((dialog, confirm) -> {
                    dialog.dismiss();
                    FaceRevokeCaActivity.this.finish();
                });
        commonDialog.show();
    }
}
