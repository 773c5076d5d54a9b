/*
 * Walks the face-based password reset across four screens, opening each one from the intent the
 * previous screen started. The account's reference face is posted to app/verifyFace first, and the
 * liveness callback later hands over an image with the same pixels. The test ends by logging in
 * with the new password.
 */
package com.velnenix.gxq.eid.Activity;

import static com.velnenix.gxq.eid.Activity.Accounts.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.alibaba.fastjson.JSONObject;
import com.baidu.idl.face.platform.FaceStatusEnum;
import com.velnenix.gxq.Config;
import com.velnenix.gxq.MainActivity;
import com.velnenix.gxq.R;
import com.velnenix.gxq.ca.Activity.IdentityInputActivity;
import com.velnenix.gxq.ca.util.Base64BitmapUtil;
import com.velnenix.gxq.eid.common.HttpRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;

/**
 * Reset password by face: ForgetPwdStart, name + ID number (IdentityInputActivity), the face compared with the
 * account's face (FaceForgetActivity, from the face SDK's completion), then the new password (Findpsw).
 */
@RunWith(RobolectricTestRunner.class)
public class ForgetPwdStartTest {

    private static String face() {
        // One solid colour on 64×64 pixels, so every call gives the same pixels for the reference
        // and the liveness image.
        Bitmap bitmap = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(200, 150, 120));
        return Base64BitmapUtil.bitmapToBase64(bitmap);
    }

    @Test
    public void faceResetsThePassword() throws Exception {
        register("13955500161", "吴六", "110101198805120354", "abc12345");
        JSONObject reference = new JSONObject();
        reference.put("name", "吴六");
        reference.put("idNum", "110101198805120354");
        reference.put("image", face());
        // Registers the reference face for this name and ID number before the flow starts; the
        // reply is not checked.
        HttpRequest.sendPost(Config.REQ_URL + "app/verifyFace", reference.toJSONString());

        ForgetPwdStart start = Robolectric.buildActivity(ForgetPwdStart.class).setup().get();
        start.findViewById(R.id.check_info).performClick();
        // Waits for the intent that check_info started and builds it as IdentityInputActivity.
        IdentityInputActivity input = open(awaitStarted(start));
        type(input, R.id.name, "吴六");
        type(input, R.id.idCard, "110101198805120354");
        input.findViewById(R.id.next_step).performClick();

        Intent faceStep = awaitStarted(input);
        // A name and ID number matching the registered account lead to the face step.
        assertEquals(FaceForgetActivity.class.getName(), faceStep.getComponent().getClassName());
        FaceForgetActivity faceScreen = open(faceStep);
        HashMap<String, String> images = new HashMap<>();
        images.put("bestImage0", face());
        // Calls the face SDK's completion directly with status OK and the image under the key
        // "bestImage0".
        faceScreen.onLivenessCompletion(FaceStatusEnum.OK, "ok", images);

        Intent pwdStep = awaitStarted(faceScreen);
        assertNotNull(pwdStep);
        assertEquals(Findpsw.class.getName(), pwdStep.getComponent().getClassName());
        Findpsw findpsw = open(pwdStep);
        type(findpsw, R.id.psw_et, "xyz98765");
        type(findpsw, R.id.confirm_psw_et, "xyz98765");
        findpsw.findViewById(R.id.find_psw_sure).performClick();

        // With an always-true matcher, awaitToast returns the first toast to appear.
        assertEquals("密码已重置", awaitToast(() -> true));
        assertEquals(MainActivity.class.getName(), awaitStarted(findpsw).getComponent().getClassName());
        // The new password logs in and returns the registered name.
        assertEquals("吴六", logIn("13955500161", "xyz98765").getString("name"));
    }
}
