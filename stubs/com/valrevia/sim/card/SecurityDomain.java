/*
 * Stand-in for the security domain D1963000772100100000000100000003 of the phone's SIM card (a device,
 * not rebuilt): the applet life cycle of the stand-in card (SimCard). The TSM installs and deletes
 * applets through it with GlobalPlatform-style commands:
 *  80 E6 P1 00 INSTALL, P1 04 for install, 08 for make selectable, 0C both; data: length-prefixed
 *     load file AID, module AID, application AID, privileges, install parameters and token.
 *     6A88 when the load file or module is not on the card (or, for 08 alone, the application), 6A80
 *     when the application AID is taken;
 *  80 E4 00 00 DELETE, data 4F len AID: 6A88 when there is no such application, 6985 while it is
 *     selected on a channel;
 *  80 F2 40 02 GET STATUS of applications, data 4F len AID (4F 00: all): E3 {4F AID, 9F70 life cycle
 *     (03 installed, 07 selectable), C5 privileges} per application, 6A88 when none matches;
 *  80 CA 00 45 GET DATA, the card's SEID (handed to the GET DATA applet it was).
 * INSTALL and DELETE answer 00 and 9000. The card holds the CA applet's load file A00102030405060708
 * with its module A001020304050607080011 (SkfApplet). An application is found by SELECT only once it
 * is selectable; DELETE throws its data away, so a new install gives a blank SKF card.
 * The System property valrevia.sim.caApplet=absent gives the card as issued, before the TSM's install:
 * the load file only, no CA applet. By default the CA applet is installed and selectable.
 */
package com.valrevia.sim.card;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

class SecurityDomain implements SimCard.Applet {
    static final String CA_APPLET_PROPERTY = "valrevia.sim.caApplet";
    static final String CA_AID = "A001020304050607080011";
    static final String CA_LOAD_FILE = "A00102030405060708";
    private static final int INSTALLED = 0x03, SELECTABLE = 0x07;

    /** An application instance on the card. */
    private static class Instance {
        final SimCard.Applet applet;
        final byte[] privileges;
        int state;

        Instance(SimCard.Applet applet, byte[] privileges, int state) {
            this.applet = applet;
            this.privileges = privileges;
            this.state = state;
        }
    }

    /** The card's selectable applets by AID (SimCard's own map). */
    private final Map<String, SimCard.Applet> selectable;
    private final SimCard.Applet[] channels;
    private final SimCard.Applet getData;
    /** Modules of the load files on the card, by "loadFileAID/moduleAID". */
    private final Map<String, Supplier<SimCard.Applet>> modules = new HashMap<>();
    private final Map<String, Instance> instances = new LinkedHashMap<>();

    SecurityDomain(Map<String, SimCard.Applet> selectable, SimCard.Applet[] channels, SimCard.Applet getData) {
        this.selectable = selectable;
        this.channels = channels;
        this.getData = getData;
        modules.put(CA_LOAD_FILE + "/" + CA_AID, SkfApplet::new);
        SimCard.Applet ca = selectable.get(CA_AID);
        if ("absent".equals(System.getProperty(CA_APPLET_PROPERTY))) {
            selectable.remove(CA_AID);
        } else if (ca != null) {
            instances.put(CA_AID, new Instance(ca, new byte[]{0}, SELECTABLE));
        }
    }

    @Override
    public byte[] select() {
        return getData.select();
    }

    @Override
    public byte[] process(byte[] apdu) {
        int ins = apdu[1] & 0xff;
        if (ins == 0xCA) {
            return getData.process(apdu);
        }
        if (ins != 0xE6 && ins != 0xE4 && ins != 0xF2) {
            return SimCard.sw(0x6D00);
        }
        if ((apdu[0] & 0x80) == 0) {
            return SimCard.sw(0x6E00);
        }
        int lc = apdu.length > 4 ? apdu[4] & 0xff : 0;
        if (apdu.length < 5 + lc) {
            return SimCard.sw(0x6700);
        }
        byte[] data = Arrays.copyOfRange(apdu, 5, 5 + lc);
        try {
            if (ins == 0xE6) {
                return install(apdu[2] & 0xff, data);
            } else if (ins == 0xE4) {
                return delete(data);
            }
            return getStatus(apdu[2] & 0xff, apdu[3] & 0xff, data);
        } catch (ArrayIndexOutOfBoundsException e) {
            return SimCard.sw(0x6A80);
        }
    }

    private byte[] install(int p1, byte[] data) {
        if (p1 != 0x04 && p1 != 0x08 && p1 != 0x0C) {
            return SimCard.sw(0x6A86);
        }
        int[] pos = {0};
        String loadFile = lv(data, pos);
        String module = lv(data, pos);
        String aid = lv(data, pos);
        byte[] privileges = hexBytes(lv(data, pos));
        Instance instance = instances.get(aid);
        if ((p1 & 0x04) != 0) {
            Supplier<SimCard.Applet> code = modules.get(loadFile + "/" + module);
            if (code == null) {
                return SimCard.sw(0x6A88);
            }
            if (aid.isEmpty() || instance != null || selectable.containsKey(aid)) {
                return SimCard.sw(0x6A80);
            }
            instance = new Instance(code.get(), privileges, INSTALLED);
            instances.put(aid, instance);
        } else if (instance == null) {
            return SimCard.sw(0x6A88);
        }
        if ((p1 & 0x08) != 0) {
            instance.state = SELECTABLE;
            selectable.put(aid, instance.applet);
        }
        return new byte[]{0, (byte) 0x90, 0};
    }

    private byte[] delete(byte[] data) {
        if (data.length < 2 || data[0] != 0x4F) {
            return SimCard.sw(0x6A80);
        }
        String aid = lv(data, new int[]{1});
        Instance instance = instances.get(aid);
        if (instance == null) {
            return SimCard.sw(0x6A88);
        }
        for (SimCard.Applet applet : channels) {
            if (applet == instance.applet) {
                return SimCard.sw(0x6985);
            }
        }
        instances.remove(aid);
        selectable.remove(aid);
        return new byte[]{0, (byte) 0x90, 0};
    }

    private byte[] getStatus(int p1, int p2, byte[] data) {
        if (p1 != 0x40 || p2 != 0x02) {
            return SimCard.sw(0x6A86);
        }
        if (data.length < 2 || data[0] != 0x4F) {
            return SimCard.sw(0x6A80);
        }
        String wanted = lv(data, new int[]{1});
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Map.Entry<String, Instance> entry : instances.entrySet()) {
            if (!wanted.isEmpty() && !wanted.equals(entry.getKey())) {
                continue;
            }
            byte[] aid = hexBytes(entry.getKey());
            Instance instance = entry.getValue();
            ByteArrayOutputStream e3 = new ByteArrayOutputStream();
            e3.write(0x4F);
            e3.write(aid.length);
            e3.write(aid, 0, aid.length);
            e3.write(0x9F);
            e3.write(0x70);
            e3.write(1);
            e3.write(instance.state);
            e3.write(0xC5);
            e3.write(instance.privileges.length);
            e3.write(instance.privileges, 0, instance.privileges.length);
            out.write(0xE3);
            out.write(e3.size());
            out.write(e3.toByteArray(), 0, e3.size());
        }
        if (out.size() == 0) {
            return SimCard.sw(0x6A88);
        }
        out.write(0x90);
        out.write(0);
        return out.toByteArray();
    }

    /** Reads one length-prefixed field at pos[0] as hex and moves past it. */
    private static String lv(byte[] data, int[] pos) {
        int len = data[pos[0]] & 0xff;
        if (pos[0] + 1 + len > data.length) {
            throw new ArrayIndexOutOfBoundsException(pos[0] + 1 + len);
        }
        String value = SimCard.hex(data, pos[0] + 1, len);
        pos[0] += 1 + len;
        return value;
    }

    private static byte[] hexBytes(String hex) {
        byte[] b = new byte[hex.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }
}
