/*
 * Runs the identity licence flow in the order the app opens its screens, building each activity
 * from the intent the previous one started. The account is added through addUsers with a CPLC. A
 * reference face is posted to app/verifyFace before binding, and the face later handed to the face
 * screen uses the same colour. After binding, a new IdentityManageActivity must offer to view
 * rather than bind, and unbinding must remove openIdentity from the "admin" prefs. A second test
 * uses an account without an ID number and expects the bind to fail with a dialog.
 */
package com.velnenix.gxq.identityEL.Activity;

import static com.velnenix.gxq.eid.Activity.Accounts.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.widget.Button;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.baidu.idl.face.platform.FaceStatusEnum;
import com.velnenix.gxq.Config;
import com.velnenix.gxq.MainActivity;
import com.velnenix.gxq.R;
import com.velnenix.gxq.ca.util.Base64BitmapUtil;
import com.velnenix.gxq.eid.common.HttpRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;

/**
 * Identity licence (证照): bind (queryInfo decrypted with the card's CPLC, then the holder's face, then the
 * licence data), show, unbind. The face screen's SDK sits behind the refused face licence: the test hands it
 * the picture at onLivenessCompletion.
 */
@RunWith(RobolectricTestRunner.class)
public class IdentityManageActivityTest {

    /**
     * Added as the last colon-separated field of the addUsers entry, after phone, password, name
     * and ID number.
     */
    private static final String CPLC = "4790A0B1C2D3E4F5061728394A5B6C7D8E9F0011AABB";

    /**
     * Builds a 64×64 picture filled with one colour and Base64-encodes it; the same colour gives
     * the same picture, so the reference and the later face match.
     */
    private static String face(int colour) {
        Bitmap bitmap = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(colour);
        return Base64BitmapUtil.bitmapToBase64(bitmap);
    }

    @Test
    public void bindThenShowThenUnbind() throws Exception {
        backend().addUsers("13955500091:abc12345:杨十一:110101199406079870:" + CPLC);
        logIn("13955500091", "abc12345");
        JSONObject reference = new JSONObject();
        reference.put("name", "杨十一");
        reference.put("idNum", "110101199406079870");
        reference.put("image", face(Color.rgb(200, 150, 120)));
        // Sends the server this person's reference picture before the app ever asks it to compare
        // a face.
        HttpRequest.sendPost(Config.REQ_URL + "app/verifyFace", reference.toJSONString());

        Activity manage = Robolectric.buildActivity(IdentityManageActivity.class).setup().get();
        Button seeOrBind = manage.findViewById(R.id.seeOrBind);
        assertEquals("绑定证照", seeOrBind.getText().toString());
        seeOrBind.performClick();
        Activity bind = open(shadowOf(manage).getNextStartedActivity());
        bind.findViewById(R.id.agree).performClick();
        // awaitStarted waits until the agree click's work has started the face screen; by then the
        // ID number must already be in the "admin" prefs.
        Intent toFace = awaitStarted(bind);
        assertEquals(FaceBindIdentityActivity.class.getName(), toFace.getComponent().getClassName());
        assertEquals("110101199406079870", bind.getSharedPreferences("admin", Context.MODE_PRIVATE).getString("idCard", ""));

        FaceBindIdentityActivity faceScreen = open(toFace);
        HashMap<String, String> images = new HashMap<>();
        images.put("bestImage0", face(Color.rgb(200, 150, 120)));
        // Delivers the liveness result by calling the callback directly, with status OK and the
        // matching picture under key bestImage0.
        faceScreen.onLivenessCompletion(FaceStatusEnum.OK, "ok", images);
        assertNotNull(awaitToast(() -> "绑定成功".equals(ShadowToast.getTextOfLatestToast())));
        assertEquals(MainActivity.class.getName(), shadowOf(faceScreen).getNextStartedActivity().getComponent().getClassName());

        // A new instance is built so the button label reflects the state left by the bind, not the
        // first screen's.
        manage = Robolectric.buildActivity(IdentityManageActivity.class).setup().get();
        seeOrBind = manage.findViewById(R.id.seeOrBind);
        assertEquals("查看证照", seeOrBind.getText().toString());
        seeOrBind.performClick();
        Activity show = open(shadowOf(manage).getNextStartedActivity());
        assertEquals("杨十一", ((TextView) show.findViewById(R.id.name)).getText().toString());
        assertEquals("110101199406079870", ((TextView) show.findViewById(R.id.idnum)).getText().toString());
        // 1994 is characters 7 to 10 of the ID number 110101199406079870.
        assertEquals("1994", ((TextView) show.findViewById(R.id.year)).getText().toString());

        manage.findViewById(R.id.unBind).performClick();
        // Confirms the unbind dialog; the prefs are read straight after without waiting, so
        // removal is expected to be done by the time the click returns.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_positive).performClick();
        assertFalse(manage.getSharedPreferences("admin", Context.MODE_PRIVATE).contains("openIdentity"));
    }

    @Test
    public void cardWithoutAnIdentityIsReported() throws Exception {
        // Registering with a null ID number leaves the account with no identity for the bind step
        // to pull.
        register("13955500092", "朱十二", null, "abc12345");
        logIn("13955500092", "abc12345");
        Activity bind = Robolectric.buildActivity(BindIdentityActivity.class).setup().get();
        bind.findViewById(R.id.agree).performClick();
        // Returns the content view once any dialog exists; null after polling means no dialog
        // appeared.
        TextView content = await(() -> ShadowDialog.getLatestDialog() == null ? null
                : (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_content));
        assertNotNull(content);
        assertTrue(content.getText().toString(), content.getText().toString().startsWith("拉取信息失败"));
        // A failed pull leaves idCard unset, so the read falls back to its empty default.
        assertEquals("", bind.getSharedPreferences("admin", Context.MODE_PRIVATE).getString("idCard", ""));
    }
}
