package com.velnenix.gxq.ca.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.velnenix.gxq.ca.bean.LoginBean;
import com.velnenix.gxq.ca.dom4j.Dom4jXml;

import example.tsm.TsmServer;

import org.apache.http.entity.StringEntity;
import org.bouncycastle.util.encoders.Hex;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/**
 * The TSM login event (CommandID 100001) as TSM.LoginOrRegister sends it: Generate writes the XML and posts
 * it to the TSM URL setting (the stand-in on this machine), Dom4jXml reads the status and session.
 */
@RunWith(RobolectricTestRunner.class)
public class GenerateTest {

    @Test
    public void loginEventIsAcceptedByTheTsm() throws Exception {
        TsmServer.start();
        LoginBean loginBean = new LoginBean();
        loginBean.setCommandID(100001);
        loginBean.setUEPROF("robolectric-robolectric-zh-15-000000000000000");
        loginBean.setSEID("479050400000");
        loginBean.setIMSI("13800138000");
        loginBean.setChallengeNo("654321");
        byte[] md5 = MessageDigest.getInstance("MD5").digest("47905040000013800138000654321".getBytes(StandardCharsets.UTF_8));
        loginBean.setToken(Hex.toHexString(md5));
        loginBean.setMSISDN("13800138000");
        Generate generate = new Generate();
        StringBuilder body = generate.GenerateXml(loginBean, "loginOrRegister", "simota", null);
        String answer = generate.SendRequest(System.getProperty("tsm.url"), new StringEntity(String.valueOf(body), "utf-8"));

        Dom4jXml dom4jXml = new Dom4jXml();
        dom4jXml.setInfo(answer);
        assertEquals("000000", dom4jXml.getName("StatusCode"));
        assertNotNull(dom4jXml.getSessionID());
    }
}
