/*
 * Prepares CaKit's account and SIM certificate for one face, asks the server for a callback sign
 * request, and launches CACallbackSignActivity with that request's JSON as extra "data". After the
 * PIN is typed, the test polls until the server reports a signer for the request's id and until
 * the screen finishes.
 */
package com.velnenix.gxq.service;

import static com.velnenix.gxq.ca.CaKit.account;
import static com.velnenix.gxq.ca.CaKit.await;
import static com.velnenix.gxq.ca.CaKit.face;
import static com.velnenix.gxq.ca.CaKit.id;
import static com.velnenix.gxq.ca.CaKit.simCert;
import static com.velnenix.gxq.ca.CaKit.standIns;
import static com.velnenix.gxq.ca.CaKit.typePin;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import example.backend.BackendServer;

/**
 * The callback sign (J26): another app hands CACallbackSignActivity its data; after the PIN the card signs the
 * hash ca/biz/getWaitSignData gives, and ca/biz/sendSignResult accepts the signature with the SIM certificate.
 */
@RunWith(RobolectricTestRunner.class)
public class CACallbackSignActivityTest {

    @Test
    public void callbackDataIsSignedWithTheSimCertificate() throws Exception {
        BackendServer backend = standIns();
        String face = face(Color.rgb(150, 100, 120));
        // The account and the SIM certificate are made from the same face picture.
        account("冯二", id("11010119900307413"), "13912345659", face);
        simCert(face);
        // The returned JSON carries the id used later to look the request up on the server.
        String data = backend.newCallbackSign("DEMO", "sign", "callback-data-5521");
        String id = com.alibaba.fastjson.JSON.parseObject(data).getString("id");

        CACallbackSignActivity sign = Robolectric.buildActivity(CACallbackSignActivity.class,
                new Intent().putExtra("data", data)).setup().get();
        typePin(sign, "123456");

        // signRequestSigner(id) must turn non-null within the polling, which the test takes as the
        // server having accepted the signature.
        assertNotNull(await(() -> backend.signRequestSigner(id)));
        assertNotNull(await(() -> sign.isFinishing() ? sign : null));
    }
}
