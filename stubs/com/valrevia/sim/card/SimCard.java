/*
 * Stand-in for the phone's SIM card (a device, not rebuilt): a small card in this process that the
 * stand-in Open Mobile API (org.simalliance.openmobileapi) talks to. It keeps logical channels,
 * selects applets by AID (by the Session or by a SELECT APDU on a channel) and hands every other
 * APDU to the applet selected on that channel. Applets:
 *  - A001020304050607080011: the CA applet, an SKF card (SkfApplet);
 *  - D1560001010001600000000100000000: the operator applet, GET DATA 9F7F gives the card's CPLC;
 *  - D1963000772100100000000100000003: the issuer security domain, GET DATA 0045 gives the SEID.
 * State lives in memory for this process; reset() gives a new blank card.
 */
package com.valrevia.sim.card;

import java.security.SecureRandom;
import java.util.LinkedHashMap;
import java.util.Map;

public class SimCard {

    /** One applet on the card. */
    public interface Applet {
        /** Called when the applet is selected; returns the select response data (FCI). */
        byte[] select();

        /** Processes one APDU (not SELECT); returns response data followed by the status word. */
        byte[] process(byte[] apdu);
    }

    private static SimCard sCard;

    private final Map<String, Applet> applets = new LinkedHashMap<>();
    private final Applet[] channels = new Applet[4];
    private final boolean[] open = new boolean[4];

    public static synchronized SimCard getInstance() {
        if (sCard == null) {
            sCard = new SimCard();
        }
        return sCard;
    }

    /** Throws the card away; the next getInstance gives a blank one. */
    public static synchronized void reset() {
        sCard = null;
    }

    private SimCard() {
        SecureRandom random = new SecureRandom();
        byte[] serial = new byte[4];
        random.nextBytes(serial);
        applets.put("A001020304050607080011", new SkfApplet());
        applets.put("D1560001010001600000000100000000", new GetDataApplet(0x9F7F, cplc(serial)));
        byte[] seid = new byte[8];
        System.arraycopy(serial, 0, seid, 4, 4);
        seid[0] = (byte) 0x86;
        seid[1] = 0x01;
        applets.put("D1963000772100100000000100000003", new SecurityDomain(applets, channels, new GetDataApplet(0x0045, seid)));
        open[0] = true;
    }

    /** Card production life cycle data (GlobalPlatform CPLC, 42 bytes) around this card's serial. */
    private static byte[] cplc(byte[] serial) {
        byte[] c = new byte[42];
        c[0] = 0x47; // IC fabricator
        c[1] = (byte) 0x90;
        c[2] = 0x50; // IC type
        c[3] = 0x40;
        System.arraycopy(serial, 0, c, 15, 4); // IC serial number
        return c;
    }

    public synchronized int openLogicalChannel() {
        for (int i = 1; i < open.length; i++) {
            if (!open[i]) {
                open[i] = true;
                channels[i] = null;
                return i;
            }
        }
        return -1;
    }

    public synchronized void closeLogicalChannel(int channel) {
        if (channel > 0 && channel < open.length) {
            open[channel] = false;
            channels[channel] = null;
        }
    }

    /** Selects the applet aid on the channel; null when the card has no such applet. */
    public synchronized byte[] select(int channel, byte[] aid) {
        Applet applet = aid == null ? null : applets.get(hex(aid, 0, aid.length));
        if (applet == null || channel < 0 || channel >= open.length || !open[channel]) {
            return null;
        }
        channels[channel] = applet;
        byte[] fci = applet.select();
        byte[] response = new byte[fci.length + 2];
        System.arraycopy(fci, 0, response, 0, fci.length);
        response[fci.length] = (byte) 0x90;
        return response;
    }

    public synchronized byte[] transmit(int channel, byte[] apdu) {
        if (channel < 0 || channel >= open.length || !open[channel]) {
            return sw(0x6881);
        }
        if (apdu.length >= 5 && (apdu[0] & 0xFC) == 0 && (apdu[1] & 0xff) == 0xA4 && apdu[2] == 0x04) {
            int lc = apdu[4] & 0xff;
            if (apdu.length < 5 + lc) {
                return sw(0x6700);
            }
            byte[] aid = new byte[lc];
            System.arraycopy(apdu, 5, aid, 0, lc);
            byte[] response = select(channel, aid);
            return response == null ? sw(0x6A82) : response;
        }
        Applet applet = channels[channel];
        if (applet == null) {
            return sw(0x6985);
        }
        return applet.process(apdu);
    }

    static byte[] sw(int sw) {
        return new byte[]{(byte) (sw >> 8), (byte) sw};
    }

    static String hex(byte[] b, int off, int len) {
        StringBuilder sb = new StringBuilder();
        for (int i = off; i < off + len; i++) {
            sb.append(String.format("%02X", b[i]));
        }
        return sb.toString();
    }

    /** An applet that only answers GET DATA (80 CA) for one tag. */
    private static class GetDataApplet implements Applet {
        private final int tag;
        private final byte[] value;

        GetDataApplet(int tag, byte[] value) {
            this.tag = tag;
            this.value = value;
        }

        @Override
        public byte[] select() {
            return new byte[0];
        }

        @Override
        public byte[] process(byte[] apdu) {
            if ((apdu[1] & 0xff) != 0xCA) {
                return sw(0x6D00);
            }
            if ((((apdu[2] & 0xff) << 8) | (apdu[3] & 0xff)) != tag) {
                return sw(0x6A88);
            }
            int head = tag > 0xFF ? 2 : 1;
            byte[] r = new byte[head + 1 + value.length + 2];
            if (head == 2) {
                r[0] = (byte) (tag >> 8);
            }
            r[head - 1] = (byte) tag;
            r[head] = (byte) value.length;
            System.arraycopy(value, 0, r, head + 1, value.length);
            r[r.length - 2] = (byte) 0x90;
            return r;
        }
    }
}
