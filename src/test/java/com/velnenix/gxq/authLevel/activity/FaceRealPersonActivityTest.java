/*
 * Registers and logs in an account over HTTP and stores its token in the admin shared preferences.
 * It then opens FaceRealPersonActivity and calls onLivenessCompletion directly with a one-colour
 * picture. With a name and an ID number, the check must succeed, finish the screen with RESULT_OK
 * and add D01 to the account's levels. With only hasRealName, the activity must show a failure
 * dialog and keep RESULT_CANCELED.
 */
package com.velnenix.gxq.authLevel.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.baidu.idl.face.platform.FaceStatusEnum;
import com.velnenix.gxq.Config;
import com.velnenix.gxq.R;
import com.velnenix.gxq.ca.util.Base64BitmapUtil;
import com.velnenix.gxq.eid.common.HttpRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import example.backend.BackendServer;

/**
 * Auth level D01 (FaceRealPersonActivity) against the backend stand-in. The face SDK's licence is refused,
 * so the try begins where the SDK hands over the picture: onLivenessCompletion.
 */
@RunWith(RobolectricTestRunner.class)
public class FaceRealPersonActivityTest {

    /**
     * Up to 100 rounds of main-looper idle, check and 50 ms sleep, about five seconds in all; null
     * if the supplier never yields a value.
     */
    private static <T> T await(Supplier<T> what) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            T t = what.get();
            if (t != null) {
                return t;
            }
            Thread.sleep(50);
        }
        return null;
    }

    /** A registered account (phone + password), logged in: its token. */
    private static String loggedInToken(String phone) {
        // The SMS is sent first so that the backend records a code for the phone, which register
        // needs. register is posted as a JSON body, while sendSms and login are posted as form
        // maps. A nonzero code in the register reply fails the test, and the token is read from
        // data.token of the login reply.
        BackendServer backend = startBackend();
        Map<String, String> sms = new HashMap<>();
        sms.put("phone", phone);
        HttpRequest.sendPost(Config.REQ_URL + "app/sendSms", sms);
        JSONObject reg = new JSONObject();
        reg.put("phone", phone);
        reg.put("code", backend.lastCode(phone));
        reg.put("password", "abc12345");
        assertEquals(0, JSON.parseObject(HttpRequest.sendPost(Config.REQ_URL + "app/register", reg.toJSONString()).more).getIntValue("code"));
        Map<String, String> login = new HashMap<>();
        login.put("base", phone);
        login.put("password", "abc12345");
        return JSON.parseObject(HttpRequest.sendPost(Config.REQ_URL + "app/login", login).more).getJSONObject("data").getString("token");
    }

    private static BackendServer startBackend() {
        // BackendServer.start throws IOException; it is rethrown as an AssertionError so that
        // loggedInToken needs no throws clause.
        try {
            return BackendServer.start();
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    private static HashMap<String, String> face(int colour) {
        // A flat 64×64 ARGB picture, Base64-encoded under the key bestImage0, the map shape
        // onLivenessCompletion is handed.
        Bitmap bitmap = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(colour);
        HashMap<String, String> images = new HashMap<>();
        images.put("bestImage0", Base64BitmapUtil.bitmapToBase64(bitmap));
        return images;
    }

    private static FaceRealPersonActivity open(String token, Intent intent) {
        // commit writes synchronously, so the token is already stored when the activity is set up.
        RuntimeEnvironment.getApplication().getSharedPreferences("admin", Context.MODE_PRIVATE)
                .edit().putString("token", token).commit();
        return Robolectric.buildActivity(FaceRealPersonActivity.class, intent).setup().get();
    }

    @Test
    public void faceWithNameAndIdGivesLevelD01() throws Exception {
        String token = loggedInToken("13912345611");
        FaceRealPersonActivity a = open(token, new Intent().putExtra("name", "李四").putExtra("idCard", "110105199003071239"));

        a.onLivenessCompletion(FaceStatusEnum.OK, "ok", face(Color.rgb(200, 150, 120)));
        assertNotNull(await(() -> "人脸认证成功".equals(ShadowToast.getTextOfLatestToast()) ? a : null));
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        // The levels are read straight from level/getLevel with the same token, not through any
        // screen.
        String levels = HttpRequest.sendGet(Config.REQ_URL + "level/getLevel?token=" + token).more;
        assertTrue(levels, levels.contains("D01"));
    }

    @Test
    public void faceCheckWithoutAReferenceFaceIsRefused() throws Exception {
        String token = loggedInToken("13912345612");
        FaceRealPersonActivity a = open(token, new Intent().putExtra("hasRealName", true));

        a.onLivenessCompletion(FaceStatusEnum.OK, "ok", face(Color.rgb(200, 150, 120)));
        // The wait ends only on a dialog that has dialog_content, so a dialog without that view,
        // shown earlier, doesn't satisfy it.
        Dialog dialog = await(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d != null && d.findViewById(R.id.dialog_content) != null ? d : null;
        });
        assertNotNull(dialog);
        assertEquals("人脸比对失败", ((TextView) dialog.findViewById(R.id.dialog_content)).getText().toString());
        // A refused face check must leave the result at RESULT_CANCELED.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
    }
}
