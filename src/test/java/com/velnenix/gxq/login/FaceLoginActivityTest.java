/*
 * Checks face login from pre-filled "admin" prefs to the screen the login ends on. screen writes
 * name and idNum before building the activity so the screen starts with them in place. collect
 * taps next step, confirms CollectFaceActivity was started and feeds back RESULT_OK with the
 * picture under faceImg. A matching face must lead to MainActivity with a token and masked
 * nickname saved. A different face must lead back to LoginSelectActivity with no token, and an
 * invalid ID number must stop before any screen starts.
 */
package com.velnenix.gxq.login;

import static com.velnenix.gxq.eid.Activity.Accounts.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.alibaba.fastjson.JSONObject;
import com.velnenix.gxq.Config;
import com.velnenix.gxq.MainActivity;
import com.velnenix.gxq.R;
import com.velnenix.gxq.base.CollectFaceActivity;
import com.velnenix.gxq.ca.util.Base64BitmapUtil;
import com.velnenix.gxq.eid.common.HttpRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Face login: name and ID number (kept from the last login), then the face that CollectFaceActivity hands back
 * (its liveness SDK sits behind the refused face licence, so the test gives the screen its result: extra faceImg).
 */
@RunWith(RobolectricTestRunner.class)
public class FaceLoginActivityTest {

    /**
     * A 64×64 single-colour picture, Base64-encoded; two colours give two different pictures, one
     * colour always the same one.
     */
    private static String face(int colour) {
        Bitmap bitmap = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(colour);
        return Base64BitmapUtil.bitmapToBase64(bitmap);
    }

    /** The face login screen for a user whose name and ID number are still in prefs (as after log-out). */
    private static FaceLoginActivity screen(String name, String idNum) {
        // commit writes synchronously, so both values are in place before buildActivity runs the
        // screen's setup.
        RuntimeEnvironment.getApplication().getSharedPreferences("admin", Context.MODE_PRIVATE).edit()
                .putString("name", name).putString("idNum", idNum).commit();
        return Robolectric.buildActivity(FaceLoginActivity.class).setup().get();
    }

    /** Next step, then the face collector's result. */
    private static void collect(FaceLoginActivity a, String faceImg) {
        a.findViewById(R.id.next_step).performClick();
        Intent collect = shadowOf(a).getNextStartedActivity();
        assertEquals(CollectFaceActivity.class.getName(), collect.getComponent().getClassName());
        // receiveResult answers the very intent that was started, so the result reaches the screen
        // under the request it made.
        shadowOf(a).receiveResult(collect, Activity.RESULT_OK, new Intent().putExtra("faceImg", faceImg));
    }

    @Test
    public void registeredFaceLogsInAndGoesHome() throws Exception {
        register("13955500041", "钱一", "110101199101011234", "abc12345");
        FaceLoginActivity a = screen("钱一", "110101199101011234");
        collect(a, face(Color.rgb(200, 150, 120)));

        // awaitStarted waits for the login request that follows the face to end by starting the
        // next screen.
        Intent home = awaitStarted(a);
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        String token = a.getSharedPreferences("admin", Context.MODE_PRIVATE).getString("token", "");
        // Length above 18 only shows that something token-like was stored; the empty default fails
        // it.
        assertTrue(token, token.length() > 18);
        // For this two-character name the stored nick is "*" followed by the last character.
        assertEquals("*一", a.getSharedPreferences("admin", Context.MODE_PRIVATE).getString("nick", ""));
    }

    @Test
    public void anotherFaceIsRefused() throws Exception {
        register("13955500042", "孙二", "110105198602034566", "abc12345");
        JSONObject reference = new JSONObject();
        reference.put("name", "孙二");
        reference.put("idNum", "110105198602034566");
        reference.put("image", face(Color.rgb(200, 150, 120)));
        // The reference face uses one colour and the login face another, so the comparison is
        // meant to fail.
        HttpRequest.sendPost(Config.REQ_URL + "app/verifyFace", reference.toJSONString());
        FaceLoginActivity a = screen("孙二", "110105198602034566");
        collect(a, face(Color.rgb(20, 40, 220)));

        Intent back = awaitStarted(a);
        assertEquals(LoginSelectActivity.class.getName(), back.getComponent().getClassName());
        assertEquals("登录失败", ShadowToast.getTextOfLatestToast());
        // After the refusal no token is kept, so the read returns its empty default.
        assertEquals("", a.getSharedPreferences("admin", Context.MODE_PRIVATE).getString("token", ""));
    }

    @Test
    public void invalidIdNumberIsCaughtBeforeTheFace() throws Exception {
        // The screen's own format check refuses this number; the toast appears at once and no
        // intent is started, so CollectFaceActivity never opens.
        FaceLoginActivity a = screen("李三", "110101199101011235");
        a.findViewById(R.id.next_step).performClick();
        assertEquals("身份证号格式错误", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(a).getNextStartedActivity());
    }
}
