/*
 * Here CASignActivity signs on its own, with no result passed back. The request comes from the
 * BackendServer returned by standIns(), and the PIN is typed straight into the activity. Success
 * is checked both by the toast and by the server recording a signer for the request's uuid.
 */
package com.velnenix.gxq.service;

import static com.velnenix.gxq.ca.CaKit.account;
import static com.velnenix.gxq.ca.CaKit.await;
import static com.velnenix.gxq.ca.CaKit.awaitToast;
import static com.velnenix.gxq.ca.CaKit.face;
import static com.velnenix.gxq.ca.CaKit.id;
import static com.velnenix.gxq.ca.CaKit.simCert;
import static com.velnenix.gxq.ca.CaKit.standIns;
import static com.velnenix.gxq.ca.CaKit.typePin;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Color;

import com.alibaba.fastjson.JSON;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import example.backend.BackendServer;

/** A scanned QR "sign" request (J15): the data signed on the SIM card and handed to the server's biz/insertSignData. */
@RunWith(RobolectricTestRunner.class)
public class CASignActivityTest {

    @Test
    public void qrSignRequestIsAnsweredWithTheSimCertificate() throws Exception {
        BackendServer backend = standIns();
        String face = face(Color.rgb(150, 120, 90));
        account("周九", id("11010119900307114"), "13912345631", face);
        simCert(face);
        // newSignRequest returns the QR JSON itself; the activity reads it from the data extra,
        // and the uuid checked below is taken from it.
        String qr = backend.newSignRequest("BIZ-QR-1", "合同编号 2026-001 确认");
        CASignActivity a = Robolectric.buildActivity(CASignActivity.class, new Intent().putExtra("data", qr)).setup().get();

        typePin(a, "123456");
        assertNotNull(awaitToast("CA签名成功"));
        String uuid = JSON.parseObject(qr).getString("uuid");
        // The server may record the signer after the toast shows, so this waits for it.
        assertNotNull(await(() -> backend.signRequestSigner(uuid)));
        // This is checked only after the server has the signer, by which time the activity must be
        // finishing.
        assertTrue(a.isFinishing());
    }
}
