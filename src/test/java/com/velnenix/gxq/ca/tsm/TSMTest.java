/*
 * Drives the TSM client's applet install and delete end to end against a local TsmServer and a
 * SimCard reached through SimCaManager. Each test logs in with an MD5 token, then repeats round()
 * until a round yields 0 or -1. In each round the reply's APDU batch goes to the card, and the
 * last response returns on the same request bean as a CardPOR together with the session ID. Card
 * state is checked before and after by selecting the CA applet through the security domain and by
 * simConnectDevice. setUp and tearDown reset SimCard and the system properties, so each test
 * starts from a fresh card.
 */
package com.velnenix.gxq.ca.tsm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageManager;

import cn.com.valrevia.kpikey.manager.SimCaManager;

import com.valrevia.sim.card.SimCard;
import com.velnenix.gxq.ca.bean.ExecAPDUsRequestBean;
import com.velnenix.gxq.ca.bean.LoginBean;
import com.velnenix.gxq.ca.dom4j.Dom4jXml;
import com.velnenix.gxq.ca.nodebean.CardPOR;
import com.velnenix.gxq.ca.nodebean.Command;
import com.velnenix.gxq.ca.nodebean.CommandList;

import example.tsm.TsmServer;

import org.bouncycastle.util.encoders.Hex;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

/**
 * The TSM's applet install (J6, ca MainActivity.downloadApplet) and delete (J10, ShowCaActivity.deleteApplet)
 * through TSM, Generate, NodeGenerate and Dom4jXml, with the card reached over the OMA stand-in by
 * SimCaManager as those screens' loops do (the screens wait for the app's base classes).
 */
@RunWith(RobolectricTestRunner.class)
public class TSMTest {
    private static final String CA_AID = "A001020304050607080011";
    /**
     * The length byte 0B is 11, the byte count of the 22-hex-digit CA_AID, so the command is the
     * 5-byte header followed by the AID.
     */
    private static final String SELECT_CA = "00A404000B" + CA_AID;
    private static final String SD_AID = "D1963000772100100000000100000003";
    private static final String SEID = "479050400000";
    private static final String PHONE = "13800138000";

    private SimCaManager manager;
    private final TSM tsm = new TSM();

    @Before
    public void setUp() throws Exception {
        System.setProperty("valrevia.sim.authKey", "00112233445566778899AABBCCDDEEFF");
        SimCard.reset();
        TsmServer.start();
        Context context = RuntimeEnvironment.getApplication();
        // Enabled on Robolectric's package manager before the SimCaManager below is constructed.
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        manager = new SimCaManager(context);
    }

    @After
    public void tearDown() {
        // Disconnects first, then clears both properties and resets the card, so neither the
        // absent-applet setting nor an installed or deleted applet carries into the next test.
        manager.simDisConnect();
        System.clearProperty("valrevia.sim.authKey");
        System.clearProperty("valrevia.sim.caApplet");
        SimCard.reset();
    }

    @Test
    public void downloadAppletInstallsTheCaAppletThenItSelectsAndFormats() throws Exception {
        // With caApplet set to "absent" the card starts without the CA applet; reset runs again
        // because setUp's reset came before this property was set.
        System.setProperty("valrevia.sim.caApplet", "absent");
        SimCard.reset();
        // Before install the select fails with 6A82, and simConnectDevice returns non-zero once
        // the select's connection is closed.
        assertEquals("6A82", selectCaFromSecurityDomain());
        manager.simDisConnect();
        assertNotEquals(0, (int) manager.simConnectDevice("AABBCCDDEEFF", ""));

        manager.simConnect("", "");
        assertTrue(login());
        // MainActivity.downloadApplet: the first request has no CommandList, later ones have it
        ExecAPDUsRequestBean request = request(100101);
        int result;
        // Only the first round goes out without a CommandList, and each later round carries one;
        // round() has already stored the session ID and CardPOR on the request. A positive batch
        // size means another round, while 0 or -1 ends the loop.
        do {
            // true makes every SELECT in a batch disconnect and reconnect before opening its
            // channel.
            result = round(request, true);
            request.setList(commandList(100101));
        } while (result != 0 && result != -1);
        assertEquals(0, result);

        // After install the same select returns 9000, and simFormat succeeds with 0 once that
        // connection is closed.
        assertEquals("9000", selectCaFromSecurityDomain());
        manager.simDisConnect();
        assertEquals(0, (int) manager.simFormat("AABBCCDDEEFF", "", "caCert", "88888888", 5, "123456", 5));
    }

    @Test
    public void deleteAppletRemovesTheCaApplet() throws Exception {
        // Formatting first confirms that the default card already holds a working CA applet.
        assertEquals(0, (int) manager.simFormat("AABBCCDDEEFF", "", "caCert", "88888888", 5, "123456", 5));
        // ShowCaActivity.DetachCACallBack: connected to the CA applet, then the TSM delete
        assertEquals(0, (int) manager.simConnectDevice("AABBCCDDEEFF", ""));
        assertTrue(login());
        ExecAPDUsRequestBean request = request(100102);
        // Unlike the install, the delete carries the CommandList from its first round and never
        // reconnects between SELECTs.
        request.setList(commandList(100102));
        int result;
        do {
            result = round(request, false);
        } while (result != 0 && result != -1);
        assertEquals(0, result);

        // After the delete the select fails again and connecting to the device is refused, the
        // reverse of the install test.
        assertEquals("6A82", selectCaFromSecurityDomain());
        manager.simDisConnect();
        assertNotEquals(0, (int) manager.simConnectDevice("AABBCCDDEEFF", ""));
    }

    /** SELECT of the CA applet on a channel opened to the security domain; the status word. */
    private String selectCaFromSecurityDomain() {
        // Leaves the connection open; every caller calls simDisConnect before its next manager
        // step.
        manager.simConnect("", "");
        // The true form takes a bare AID and opens the channel; the full SELECT below is then sent
        // on it with false.
        manager.simSendApdu(SD_AID, true);
        String response = Hex.toHexString(manager.simSendApdu(SELECT_CA, false)).toUpperCase();
        // The last 4 hex digits are the 2-byte status word, e.g. a response ending in ...9000
        // gives "9000".
        return response.substring(response.length() - 4);
    }

    /** The screens' login(seid). */
    private boolean login() throws Exception {
        LoginBean loginBean = new LoginBean();
        loginBean.setCommandID(100001);
        loginBean.setUEPROF("robolectric-robolectric-zh-15-000000000000000");
        loginBean.setSEID(SEID);
        loginBean.setIMSI(PHONE);
        loginBean.setChallengeNo("123456");
        // The token is the lowercase hex MD5, 32 digits, of SEID, phone and "123456" concatenated
        // in that order, the same value set as the challenge number.
        byte[] md5 = MessageDigest.getInstance("MD5").digest((SEID + PHONE + "123456").getBytes(StandardCharsets.UTF_8));
        loginBean.setToken(Hex.toHexString(md5));
        loginBean.setMSISDN(PHONE);
        Dom4jXml dom4jXml = new Dom4jXml();
        dom4jXml.setInfo(tsm.LoginOrRegister(loginBean));
        // Success is a StatusCode of exactly "000000"; any other code, or none, gives false.
        return "000000".equals(dom4jXml.getName("StatusCode"));
    }

    private ExecAPDUsRequestBean request(int commandId) {
        ExecAPDUsRequestBean request = new ExecAPDUsRequestBean();
        request.setCommandID(commandId);
        request.setSEID(SEID);
        request.setCurrentAppAid(CA_AID);
        request.setUEPROF("robolectric-robolectric-zh-15-000000000000000");
        // Milliseconds as decimal text; round() refreshes it before each follow-up.
        request.setTimeStamp(System.currentTimeMillis() + "");
        return request;
    }

    private static List<CommandList> commandList(int commandId) {
        Command command = new Command();
        command.setAppAID(CA_AID);
        command.setCommandID(commandId);
        CommandList list = new CommandList();
        list.setCommand(command);
        List<CommandList> lists = new ArrayList<>();
        lists.add(list);
        return lists;
    }

    /** The screens' parseAndSendApdu: one TSM round; the batch size, 0 when done, -1 on failure. */
    private int round(ExecAPDUsRequestBean request, boolean reconnect) throws Exception {
        Dom4jXml dom = new Dom4jXml();
        tsm.RequestExecAPDUs(request);
        dom.setInfo(tsm.getApduCmd());
        // Any status other than "000000" returns -1 before the card is touched.
        if (!"000000".equals(dom.getName("StatusCode"))) {
            return -1;
        }
        dom.getApduAll();
        // An empty batch returns 0, which ends the caller's loop as success.
        if (dom.getApduSize() < 1) {
            return 0;
        }
        String[] apdus = dom.getApduSUM();
        byte[] last = null;
        for (String cmd : apdus) {
            // A SELECT by AID is not sent as is: its first 10 hex digits (the 5-byte header) are
            // dropped and only the AID goes through the channel-opening call, e.g. SELECT_CA
            // becomes CA_AID. Other commands go with false.
            if (cmd.startsWith("00A404")) {
                if (reconnect) {
                    manager.simDisConnect();
                    manager.simConnect("", "");
                }
                last = manager.simSendApdu(cmd.substring(10), true);
            } else {
                last = manager.simSendApdu(cmd, false);
            }
            String hex = last == null ? null : Hex.toHexString(last).toUpperCase();
            // Stops at the first null response or status other than 9000 or 6A88, so last holds
            // that response and the rest of the batch is not sent.
            if (hex == null || !(hex.endsWith("9000") || hex.endsWith("6A88"))) {
                break;
            }
        }
        // A null response ends the round with -1 and no report.
        if (last == null) {
            return -1;
        }
        String data = Hex.toHexString(last).toUpperCase();
        String sw = data.substring(data.length() - 4);
        request.setTimeStamp(System.currentTimeMillis() + "");
        // A fresh timestamp and this reply's session ID are stored on the shared request, so the
        // next call continues the same session.
        request.setSessionID(dom.getSessionID());
        CardPOR cardPOR = new CardPOR();
        // APDUSum is the batch size as text, e.g. "3" for three commands; LastData is the whole
        // last response in upper-case hex and LastApduSW its last 4 digits.
        cardPOR.setAPDUSum(String.valueOf(apdus.length));
        cardPOR.setLastApduSW(sw);
        cardPOR.setLastData(data);
        cardPOR.setLastApdu(apdus[apdus.length - 1]);
        request.setCardPOR(cardPOR);
        // A last response ending in 9000 or 6A88 returns the batch size, at least 1, so the
        // caller's loop goes on; any other status returns -1.
        return "9000".equals(sw) || "6A88".equals(sw) ? apdus.length : -1;
    }
}
