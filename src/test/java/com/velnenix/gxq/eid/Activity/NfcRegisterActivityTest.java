/*
 * Registers a new account from an NFC ID card and a face. The card goes to NfcRegisterActivity's
 * handler, which starts FaceRegisterActivity with the card number. The face screen's liveness
 * callback registers the account and goes home. A password stored in the "admin" preferences
 * beforehand is the one the final login succeeds with.
 */
package com.velnenix.gxq.eid.Activity;

import static com.velnenix.gxq.eid.Activity.Accounts.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.baidu.idl.face.platform.FaceStatusEnum;
import com.velnenix.gxq.MainActivity;
import com.velnenix.gxq.ca.util.Base64BitmapUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;

import yishu.bluetooth.YSBluetoothCardReader.IdentityCard;

/**
 * Register with the NFC ID card and face: the card reader hands over the card, app/hasRegister finds no account,
 * FaceRegisterActivity gets the card's name and number and (from the face SDK's completion) registers by face.
 */
@RunWith(RobolectricTestRunner.class)
public class NfcRegisterActivityTest {

    @Test
    public void newCardRegistersByFaceThenLogsInWithPassword() throws Exception {
        // Starts the backend with no account for this card, so the card counts as new.
        backend();
        NfcRegisterActivity nfc = Robolectric.buildActivity(NfcRegisterActivity.class).setup().get();
        IdentityCard card = new IdentityCard();
        card.name = "周五";
        card.cardNo = "110101198805120311";
        // Posts the card as the message object to the activity's handler.
        nfc.handler.obtainMessage(30000003, card).sendToTarget();

        Intent next = awaitStarted(nfc);
        assertNotNull(next);
        assertEquals(FaceRegisterActivity.class.getName(), next.getComponent().getClassName());
        // The card number travels in the "idCard" extra.
        assertEquals("110101198805120311", next.getStringExtra("idCard"));

        // Written before the face screen is opened; the login at the end succeeds with this
        // password.
        nfc.getSharedPreferences("admin", Context.MODE_PRIVATE).edit().putString("password", "abc12345").commit();
        FaceRegisterActivity face = open(next);
        Bitmap bitmap = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(200, 150, 120));
        HashMap<String, String> images = new HashMap<>();
        images.put("bestImage0", Base64BitmapUtil.bitmapToBase64(bitmap));
        // The image goes to the completion callback under "bestImage0" with status OK.
        face.onLivenessCompletion(FaceStatusEnum.OK, "ok", images);

        Intent home = awaitStarted(face);
        assertNotNull(home);
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        assertEquals("注册成功", awaitToast(() -> true));
        assertTrue(face.isFinishing());
        // The card number serves as the login name and returns the card's name.
        assertEquals("周五", logIn("110101198805120311", "abc12345").getString("name"));
    }
}
