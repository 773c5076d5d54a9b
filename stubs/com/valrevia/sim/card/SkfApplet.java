/*
 * Stand-in for the CA applet of the SIM card (AID A001020304050607080011), an SKF (GM/T 0016)
 * card: the device behind cn.com.valrevia.SKFService, not rebuilt. It answers the APDUs the SKF
 * tasks send, with BouncyCastle's SM2 / SM3 / SM4:
 *  80 50 random, 80 10 device auth, 84 12 change auth key,
 *  80 20 / 26 / 28 / 22 / 24 create / open / close / enum / delete application,
 *  80 14 PIN info, 80 18 verify PIN, 84 16 change PIN, 84 1A unblock PIN (retry counts, 63Cx, 6983),
 *  80 40 / 42 / 44 / 46 / 48 / 4A container create / open / close / enum / delete / info,
 *  80 4C / 4E import / export certificate, 80 30 / 32 / 34 / 36 / 38 / 3A files,
 *  80 70 SM2 key pair, 80 72 import of the encryption key pair from an envelope, 80 88 export of a
 *  public key (P2 0 sign, 1 encryption), 80 74 sign (type 1: SM3 with Z(ID) over the data; type 2: the data is the digest),
 *  80 76 verify, 80 7A external encrypt, 80 7D decrypt with the container's encryption key,
 *  80 A0 / A2 session keys, 80 A4..B2 SM4 encrypt / decrypt, 80 B4..BA digest, 00 C0 GET RESPONSE.
 * Data-carrying commands may come chained (P1 01 first, 02 middle, 00 last). Responses over 256
 * bytes are given out with 61xx (6C00 for 80 4E) and GET RESPONSE.
 * The device auth key is the System property valrevia.sim.authKey (32 hex digits), the same
 * setting SimCaManager reads; the app's placeholder is the default, which is no key, so device
 * auth fails without the setting. RSA commands are not supported (6D00).
 */
package com.valrevia.sim.card;

import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.BufferedBlockCipher;
import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.DefaultBufferedBlockCipher;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.crypto.engines.SM4Engine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.PKCS7Padding;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.math.ec.FixedPointCombMultiplier;
import org.bouncycastle.util.BigIntegers;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class SkfApplet implements SimCard.Applet {
    public static final String AUTH_KEY_PROPERTY = "valrevia.sim.authKey";
    static final String AUTH_KEY_DEFAULT = "YOUR_DEVICE_AUTH_KEY_HEX";

    static final X9ECParameters SM2 = GMNamedCurves.getByName("sm2p256v1");
    static final ECDomainParameters DOMAIN = new ECDomainParameters(SM2.getCurve(), SM2.getG(), SM2.getN());

    private static final int SGD_SM3 = 1, SGD_SHA1 = 2, SGD_SHA256 = 3;
    private static final int SGD_SM4_ECB = 0x401, SGD_SM4_CBC = 0x402;
    private static final int RIGHT_ADMIN = 0x01, RIGHT_USER = 0x10, RIGHT_ANYONE = 0xFF;

    /** Thrown by a command handler to answer with a status word. */
    private static class CardException extends Exception {
        final int sw;

        CardException(int sw) {
            super(String.format("%04X", sw));
            this.sw = sw;
        }
    }

    private static class Pin {
        String value;
        final int max;
        int remain;
        boolean changed;

        Pin(String value, int max) {
            this.value = value;
            this.max = max;
            this.remain = max;
        }
    }

    private static class KeyPair {
        final BigInteger d;
        final ECPoint q;

        KeyPair(BigInteger d, ECPoint q) {
            this.d = d;
            this.q = q.normalize();
        }
    }

    private static class Container {
        final int id;
        final String name;
        KeyPair sign;
        KeyPair enc;
        byte[] signCert;
        byte[] encCert;

        Container(int id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    private static class CardFile {
        byte[] data;
        final int readRights;
        final int writeRights;

        CardFile(int size, int readRights, int writeRights) {
            this.data = new byte[size];
            this.readRights = readRights;
            this.writeRights = writeRights;
        }
    }

    private static class App {
        final int id;
        final String name;
        final Pin admin;
        final Pin user;
        final int fileRights;
        final int maxContainers;
        final int maxCerts;
        final int maxFiles;
        final Map<String, Container> containers = new LinkedHashMap<>();
        final Map<String, CardFile> files = new LinkedHashMap<>();
        int nextContainerId = 1;
        boolean open;
        boolean adminOk;
        boolean userOk;

        App(int id, String name, Pin admin, Pin user, int fileRights, int maxContainers, int maxCerts, int maxFiles) {
            this.id = id;
            this.name = name;
            this.admin = admin;
            this.user = user;
            this.fileRights = fileRights;
            this.maxContainers = maxContainers;
            this.maxCerts = maxCerts;
            this.maxFiles = maxFiles;
        }

        boolean allows(int rights) {
            return rights == RIGHT_ANYONE || ((rights & RIGHT_USER) != 0 && userOk)
                    || ((rights & RIGHT_ADMIN) != 0 && adminOk);
        }
    }

    /** A session key and the SM4 operation started on it. */
    private static class SessionKey {
        final int alg;
        final byte[] key;
        BufferedBlockCipher cipher;

        SessionKey(int alg, byte[] key) {
            this.alg = alg;
            this.key = key;
        }
    }

    private final SecureRandom random = new SecureRandom();
    private final Map<String, App> apps = new LinkedHashMap<>();
    private final Map<Integer, SessionKey> sessionKeys = new HashMap<>();
    private int nextAppId = 1;
    private int nextKeyId = 1;
    private byte[] authKey;
    private boolean authKeyChanged;
    private boolean devAuthed;
    private byte[] challenge;
    private Digest digest;
    private int chainIns = -1;
    private ByteArrayOutputStream chain;
    private byte[] pending;
    private boolean pending6C;

    @Override
    public byte[] select() {
        // a new selection starts a new session: nothing is authenticated or open any more
        devAuthed = false;
        challenge = null;
        digest = null;
        chain = null;
        pending = null;
        sessionKeys.clear();
        for (App app : apps.values()) {
            app.open = false;
            app.adminOk = false;
            app.userOk = false;
        }
        byte[] aid = hex("A001020304050607080011");
        byte[] fci = new byte[aid.length + 4];
        fci[0] = 0x6F;
        fci[1] = (byte) (aid.length + 2);
        fci[2] = (byte) 0x84;
        fci[3] = (byte) aid.length;
        System.arraycopy(aid, 0, fci, 4, aid.length);
        return fci;
    }

    @Override
    public byte[] process(byte[] apdu) {
        if (apdu.length < 4) {
            return SimCard.sw(0x6700);
        }
        int cla = apdu[0] & 0xff;
        int ins = apdu[1] & 0xff;
        int p1 = apdu[2] & 0xff;
        int p2 = apdu[3] & 0xff;
        byte[] data = new byte[0];
        int le = -1;
        if (apdu.length == 5) {
            le = apdu[4] & 0xff;
        } else if (apdu.length > 5) {
            int lc = apdu[4] & 0xff;
            if (apdu.length != 5 + lc && apdu.length != 6 + lc) {
                return SimCard.sw(0x6700);
            }
            data = Arrays.copyOfRange(apdu, 5, 5 + lc);
            if (apdu.length == 6 + lc) {
                le = apdu[5 + lc] & 0xff;
            }
        }
        if (cla == 0x00 && ins == 0xC0) {
            return getResponse(le);
        }
        pending = null;
        if (cla != 0x80 && cla != 0x84) {
            return SimCard.sw(0x6E00);
        }
        try {
            if (isChained(ins)) {
                if (p1 == 0x01 || p1 == 0x02) {
                    if (p1 == 0x01 || chain == null || chainIns != ins) {
                        chain = new ByteArrayOutputStream();
                        chainIns = ins;
                    }
                    chain.write(data, 0, data.length);
                    return SimCard.sw(0x9000);
                }
                if (chain != null && chainIns == ins) {
                    chain.write(data, 0, data.length);
                    data = chain.toByteArray();
                }
                chain = null;
            }
            return respond(dispatch(cla, ins, p1, p2, data, le), ins == 0x4E);
        } catch (CardException e) {
            return SimCard.sw(e.sw);
        } catch (RuntimeException e) {
            return SimCard.sw(0x6F00);
        }
    }

    /** Commands whose data may exceed one APDU (sent through BasicTask.handleTask). */
    private static boolean isChained(int ins) {
        switch (ins) {
            case 0x3A: case 0x4C: case 0x72: case 0x76: case 0x7A:
            case 0xA6: case 0xA8: case 0xAA: case 0xAE: case 0xB0: case 0xB2: case 0xB6: case 0xB8:
                return true;
            default:
                return false;
        }
    }

    private byte[] dispatch(int cla, int ins, int p1, int p2, byte[] data, int le) throws CardException {
        if (cla == 0x84) {
            switch (ins) {
                case 0x12: return changeAuthKey(p1, p2, data);
                case 0x16: changePin(p2, data); return null;
                case 0x1A: unblockPin(data); return null;
                default: throw new CardException(0x6D00);
            }
        }
        switch (ins) {
            case 0x50: return genRandom(le);
            case 0x10: return devAuth(data);
            case 0x20: return createApplication(data);
            case 0x26: return openApplication(data);
            case 0x28: closeApplication(data); return null;
            case 0x22: return multiString(apps.keySet());
            case 0x24: deleteApplication(data); return null;
            case 0x14: return pinInfo(p2, data);
            case 0x18: verifyPin(p2, data); return null;
            case 0x40: return createContainer(data);
            case 0x42: return u16(container(data).id);
            case 0x44: closeContainer(data); return null;
            case 0x46: return multiString(app(data, 0).containers.keySet());
            case 0x48: deleteContainer(data); return null;
            case 0x4A: return containerInfo(data);
            case 0x4C: importCertificate(data); return null;
            case 0x4E: return exportCertificate(p2, data);
            case 0x30: createFile((p1 << 8) | p2, data); return null;
            case 0x32: deleteFile((p1 << 8) | p2, data); return null;
            case 0x34: return multiString(appById((p1 << 8) | p2).files.keySet());
            case 0x36: return fileInfo((p1 << 8) | p2, data);
            case 0x38: return readFile(data);
            case 0x3A: writeFile(data); return null;
            case 0x70: return genEccKeyPair(data);
            case 0x72: importEccKeyPair(data); return null;
            case 0x88: return exportPublicKey(p2, data);
            case 0x74: return eccSign(p2, data);
            case 0x76: eccVerify(data); return null;
            case 0x7A: return extEccEncrypt(data);
            case 0x7D: return innerEccDecrypt(data);
            case 0xA0: return importEccSessionKey(data);
            case 0xA2: return importSymmKey(data);
            case 0xA4: cipherInit(true, data); return null;
            case 0xAC: cipherInit(false, data); return null;
            case 0xA6: case 0xAE: return cipher(data, true);
            case 0xA8: case 0xB0: return cipher(data, false);
            case 0xAA: case 0xB2: return cipherFinal(data);
            case 0xB4: digestInit(p2, data); return null;
            case 0xB6: return digestOnce(data);
            case 0xB8: digestUpdate(data); return null;
            case 0xBA: return digestFinal();
            default: throw new CardException(0x6D00);
        }
    }

    // ---- responses -------------------------------------------------------------------------

    private byte[] respond(byte[] out, boolean conv6C) {
        if (out == null) {
            out = new byte[0];
        }
        if (out.length <= 256) {
            return withSw(out, 0, out.length, 0x9000);
        }
        pending = Arrays.copyOfRange(out, 256, out.length);
        pending6C = conv6C;
        return withSw(out, 0, 256, moreSw());
    }

    private int moreSw() {
        return pending6C ? 0x6C00 : 0x6100 | (Math.min(pending.length, 256) & 0xff);
    }

    private byte[] getResponse(int le) {
        if (pending == null) {
            return SimCard.sw(0x6985);
        }
        int n = Math.min(le <= 0 ? 256 : le, pending.length);
        byte[] rest = Arrays.copyOfRange(pending, n, pending.length);
        byte[] part = pending;
        pending = rest.length == 0 ? null : rest;
        return withSw(part, 0, n, pending == null ? 0x9000 : moreSw());
    }

    private static byte[] withSw(byte[] data, int off, int len, int sw) {
        byte[] r = new byte[len + 2];
        System.arraycopy(data, off, r, 0, len);
        r[len] = (byte) (sw >> 8);
        r[len + 1] = (byte) sw;
        return r;
    }

    /** Names each followed by NUL, then one more NUL ("a\0b\0\0"; no names: "\0\0"). */
    private static byte[] multiString(Iterable<String> names) {
        StringBuilder sb = new StringBuilder();
        for (String name : names) {
            sb.append(name).append('\0');
        }
        if (sb.length() == 0) {
            sb.append('\0');
        }
        sb.append('\0');
        return sb.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    // ---- device ----------------------------------------------------------------------------

    private byte[] genRandom(int le) throws CardException {
        int n = le <= 0 ? 8 : le;
        challenge = new byte[n];
        random.nextBytes(challenge);
        return challenge.clone();
    }

    private byte[] takeChallenge() throws CardException {
        if (challenge == null) {
            throw new CardException(0x6984);
        }
        byte[] c = challenge;
        challenge = null;
        return c;
    }

    private byte[] authKey() {
        if (!authKeyChanged) {
            String hexKey = System.getProperty(AUTH_KEY_PROPERTY, AUTH_KEY_DEFAULT);
            authKey = hexKey != null && hexKey.matches("[0-9a-fA-F]{32}") ? hex(hexKey) : null;
        }
        return authKey;
    }

    private byte[] devAuth(byte[] data) throws CardException {
        byte[] c = takeChallenge();
        byte[] key = authKey();
        if (data.length != 16 || key == null
                || !MessageDigest.isEqual(data, sm4(true, key, pad16(c, false)))) {
            devAuthed = false;
            throw new CardException(0x6300);
        }
        devAuthed = true;
        return null;
    }

    private byte[] changeAuthKey(int p1, int p2, byte[] data) throws CardException {
        byte[] c = takeChallenge();
        byte[] key = authKey();
        if (key == null || data.length < 20) {
            throw new CardException(0x6300);
        }
        byte[] enc = Arrays.copyOf(data, data.length - 4);
        byte[] head = {(byte) 0x84, 0x12, (byte) p1, (byte) p2, (byte) data.length};
        checkMac(key, c, head, enc, Arrays.copyOfRange(data, data.length - 4, data.length), null);
        byte[] newKey = unwrapSecret(key, enc);
        if (newKey.length != 16) {
            throw new CardException(0x6A80);
        }
        authKey = newKey;
        authKeyChanged = true;
        return null;
    }

    // ---- applications and PINs -------------------------------------------------------------

    private App appById(int id) throws CardException {
        for (App app : apps.values()) {
            if (app.id == id) {
                if (!app.open) {
                    throw new CardException(0x6985);
                }
                return app;
            }
        }
        throw new CardException(0x6A82);
    }

    private App app(byte[] data, int off) throws CardException {
        if (data.length < off + 2) {
            throw new CardException(0x6700);
        }
        return appById(u16(data, off));
    }

    private byte[] createApplication(byte[] data) throws CardException {
        if (!devAuthed) {
            throw new CardException(0x6982);
        }
        if (data.length < 80) {
            throw new CardException(0x6700);
        }
        String name = cString(data, 0, 32);
        if (name.isEmpty()) {
            throw new CardException(0x6A80);
        }
        if (apps.containsKey(name)) {
            throw new CardException(0x6A89);
        }
        Pin admin = new Pin(cString(data, 32, 16), u32(data, 48));
        Pin user = new Pin(cString(data, 52, 16), u32(data, 68));
        if (admin.max <= 0 || admin.max > 15 || user.max <= 0 || user.max > 15) {
            throw new CardException(0x6A80);
        }
        App app = new App(nextAppId++, name, admin, user, u32(data, 72), data[76] & 0xff, data[77] & 0xff, u16(data, 78));
        app.open = true;
        apps.put(name, app);
        return u16(app.id);
    }

    private App appByName(byte[] data) throws CardException {
        App app = apps.get(new String(data, StandardCharsets.ISO_8859_1));
        if (app == null) {
            throw new CardException(0x6A82);
        }
        return app;
    }

    private byte[] openApplication(byte[] data) throws CardException {
        App app = appByName(data);
        app.open = true;
        app.adminOk = false;
        app.userOk = false;
        ByteBuffer b = ByteBuffer.allocate(10);
        b.putInt(app.fileRights).put((byte) app.maxContainers).put((byte) app.maxCerts)
                .putShort((short) app.maxFiles).putShort((short) app.id);
        return b.array();
    }

    private void closeApplication(byte[] data) throws CardException {
        App app = app(data, 0);
        app.open = false;
        app.adminOk = false;
        app.userOk = false;
    }

    private void deleteApplication(byte[] data) throws CardException {
        if (!devAuthed) {
            throw new CardException(0x6982);
        }
        apps.remove(appByName(data).name);
    }

    private static Pin pin(App app, int type) throws CardException {
        if (type == 0) {
            return app.admin;
        }
        if (type == 1) {
            return app.user;
        }
        throw new CardException(0x6A86);
    }

    private byte[] pinInfo(int type, byte[] data) throws CardException {
        Pin pin = pin(app(data, 0), type);
        return new byte[]{(byte) pin.max, (byte) pin.remain, (byte) (pin.changed ? 0 : 1)};
    }

    /** SHA-1 of the PIN's ASCII zero-padded to whole 16-byte blocks, first 16 bytes. */
    private static byte[] pinKey(String pin, boolean truncate) {
        byte[] ascii = pin.getBytes(StandardCharsets.ISO_8859_1);
        int len = truncate ? 16 : Math.max(16, (ascii.length + 15) / 16 * 16);
        byte[] padded = Arrays.copyOf(ascii, len);
        SHA1Digest sha1 = new SHA1Digest();
        sha1.update(padded, 0, padded.length);
        byte[] out = new byte[20];
        sha1.doFinal(out, 0);
        return Arrays.copyOf(out, 16);
    }

    private static void failPin(Pin pin) throws CardException {
        if (pin.remain > 0) {
            pin.remain--;
        }
        throw new CardException(0x63C0 | pin.remain);
    }

    private void verifyPin(int type, byte[] data) throws CardException {
        byte[] c = takeChallenge();
        App app = app(data, 0);
        Pin pin = pin(app, type);
        if (pin.remain == 0) {
            throw new CardException(0x6983);
        }
        if (data.length != 18) {
            throw new CardException(0x6700);
        }
        // 00 08 | challenge | 80 00.. under SM4 with the PIN's key
        ByteArrayOutputStream plain = new ByteArrayOutputStream();
        plain.write(0);
        plain.write(c.length);
        plain.write(c, 0, c.length);
        byte[] expected = sm4(true, pinKey(pin.value, false), pad16(plain.toByteArray(), true));
        if (!MessageDigest.isEqual(expected, Arrays.copyOfRange(data, 2, 18))) {
            if (type == 0) {
                app.adminOk = false;
            } else {
                app.userOk = false;
            }
            failPin(pin);
        }
        pin.remain = pin.max;
        if (type == 0) {
            app.adminOk = true;
        } else {
            app.userOk = true;
        }
    }

    private void changePin(int type, byte[] data) throws CardException {
        byte[] c = takeChallenge();
        App app = app(data, 0);
        Pin pin = pin(app, type);
        if (pin.remain == 0) {
            throw new CardException(0x6983);
        }
        if (data.length != 22) {
            throw new CardException(0x6700);
        }
        byte[] key = pinKey(pin.value, true);
        byte[] head = {(byte) 0x84, 0x16, 0x00, (byte) type, 0x16};
        byte[] enc = Arrays.copyOfRange(data, 2, 18);
        checkMac(key, c, head, concat(Arrays.copyOf(data, 2), enc), Arrays.copyOfRange(data, 18, 22), pin);
        pin.value = new String(unwrapSecret(key, enc), StandardCharsets.ISO_8859_1);
        pin.remain = pin.max;
        pin.changed = true;
    }

    private void unblockPin(byte[] data) throws CardException {
        byte[] c = takeChallenge();
        App app = app(data, 0);
        if (app.admin.remain == 0) {
            throw new CardException(0x6983);
        }
        if (data.length != 22) {
            throw new CardException(0x6700);
        }
        byte[] key = pinKey(app.admin.value, true);
        byte[] head = {(byte) 0x84, 0x1A, 0x00, 0x00, 0x16};
        byte[] enc = Arrays.copyOfRange(data, 2, 18);
        checkMac(key, c, head, concat(Arrays.copyOf(data, 2), enc), Arrays.copyOfRange(data, 18, 22), app.admin);
        app.admin.remain = app.admin.max;
        app.user.value = new String(unwrapSecret(key, enc), StandardCharsets.ISO_8859_1);
        app.user.remain = app.user.max;
        app.user.changed = true;
    }

    /**
     * MAC of secure messaging: the first 4 bytes of the last block of SM4-CBC (IV: the challenge,
     * zero-padded) over header | body | 80 00... A wrong MAC counts against the PIN when given.
     */
    private static void checkMac(byte[] key, byte[] challenge, byte[] head, byte[] body, byte[] mac, Pin pin)
            throws CardException {
        byte[] iv = pad16(challenge, false);
        byte[] in = pad16(concat(head, body), true);
        byte[] out;
        try {
            CBCBlockCipher cbc = (CBCBlockCipher) CBCBlockCipher.newInstance(new SM4Engine());
            cbc.init(true, new ParametersWithIV(new KeyParameter(key), iv));
            out = new byte[in.length];
            for (int off = 0; off < in.length; off += 16) {
                cbc.processBlock(in, off, out, off);
            }
        } catch (RuntimeException e) {
            throw new CardException(0x6A80);
        }
        if (!MessageDigest.isEqual(Arrays.copyOfRange(out, out.length - 16, out.length - 12), mac)) {
            if (pin != null) {
                failPin(pin);
            }
            throw new CardException(0x6988);
        }
    }

    /** SM4-ECB decryption of len(2) | secret | 80 00..; gives the secret. */
    private static byte[] unwrapSecret(byte[] key, byte[] enc) throws CardException {
        if (enc.length == 0 || enc.length % 16 != 0) {
            throw new CardException(0x6700);
        }
        byte[] plain = sm4(false, key, enc);
        int len = u16(plain, 0);
        if (len > plain.length - 2) {
            throw new CardException(0x6A80);
        }
        return Arrays.copyOfRange(plain, 2, 2 + len);
    }

    // ---- containers --------------------------------------------------------------------------

    private Container container(byte[] data) throws CardException {
        App app = app(data, 0);
        Container c = app.containers.get(new String(data, 2, data.length - 2, StandardCharsets.ISO_8859_1));
        if (c == null) {
            throw new CardException(0x6A82);
        }
        return c;
    }

    private Container containerById(byte[] data, int off) throws CardException {
        App app = app(data, off);
        if (data.length < off + 4) {
            throw new CardException(0x6700);
        }
        int id = u16(data, off + 2);
        for (Container c : app.containers.values()) {
            if (c.id == id) {
                return c;
            }
        }
        throw new CardException(0x6A82);
    }

    private static void needUser(App app) throws CardException {
        if (!app.userOk) {
            throw new CardException(0x6982);
        }
    }

    private App appOf(Container c) {
        for (App app : apps.values()) {
            if (app.containers.get(c.name) == c) {
                return app;
            }
        }
        return null;
    }

    private byte[] createContainer(byte[] data) throws CardException {
        App app = app(data, 0);
        needUser(app);
        String name = new String(data, 2, data.length - 2, StandardCharsets.ISO_8859_1);
        if (name.isEmpty() || name.length() > 64) {
            throw new CardException(0x6A80);
        }
        if (app.containers.containsKey(name)) {
            throw new CardException(0x6A89);
        }
        if (app.containers.size() >= app.maxContainers) {
            throw new CardException(0x6A84);
        }
        Container c = new Container(app.nextContainerId++, name);
        app.containers.put(name, c);
        return u16(c.id);
    }

    private void closeContainer(byte[] data) throws CardException {
        containerById(data, 0);
    }

    private void deleteContainer(byte[] data) throws CardException {
        Container c = container(data);
        App app = appOf(c);
        needUser(app);
        app.containers.remove(c.name);
    }

    private byte[] containerInfo(byte[] data) throws CardException {
        Container c = container(data);
        ByteBuffer b = ByteBuffer.allocate(11);
        b.put((byte) (c.sign == null && c.enc == null ? 0 : 2));
        b.putInt(c.sign == null ? 0 : 256).putInt(c.enc == null ? 0 : 256);
        b.put((byte) (c.signCert == null ? 0 : 1)).put((byte) (c.encCert == null ? 0 : 1));
        return b.array();
    }

    private void importCertificate(byte[] data) throws CardException {
        Container c = containerById(data, 0);
        needUser(appOf(c));
        if (data.length < 9 || u32(data, 5) != data.length - 9) {
            throw new CardException(0x6700);
        }
        byte[] cert = Arrays.copyOfRange(data, 9, data.length);
        if (data[4] != 0) {
            c.signCert = cert;
        } else {
            c.encCert = cert;
        }
    }

    private byte[] exportCertificate(int type, byte[] data) throws CardException {
        Container c = containerById(data, 0);
        byte[] cert = type != 0 ? c.signCert : c.encCert;
        if (cert == null) {
            throw new CardException(0x6A88);
        }
        return concat(u32(cert.length), cert);
    }

    // ---- files -------------------------------------------------------------------------------

    private CardFile file(App app, String name) throws CardException {
        CardFile f = app.files.get(name);
        if (f == null) {
            throw new CardException(0x6A82);
        }
        return f;
    }

    private void createFile(int appId, byte[] data) throws CardException {
        App app = appById(appId);
        if (data.length != 44) {
            throw new CardException(0x6700);
        }
        if (!app.allows(app.fileRights)) {
            throw new CardException(0x6982);
        }
        String name = cString(data, 0, 32);
        int size = u32(data, 32);
        if (name.isEmpty() || size < 0 || size > 0x8000) {
            throw new CardException(0x6A80);
        }
        if (app.files.containsKey(name)) {
            throw new CardException(0x6A89);
        }
        if (app.files.size() >= app.maxFiles) {
            throw new CardException(0x6A84);
        }
        app.files.put(name, new CardFile(size, u32(data, 36), u32(data, 40)));
    }

    private void deleteFile(int appId, byte[] data) throws CardException {
        App app = appById(appId);
        String name = new String(data, StandardCharsets.ISO_8859_1);
        if (!app.allows(file(app, name).writeRights)) {
            throw new CardException(0x6982);
        }
        app.files.remove(name);
    }

    private byte[] fileInfo(int appId, byte[] data) throws CardException {
        App app = appById(appId);
        CardFile f = file(app, new String(data, StandardCharsets.ISO_8859_1));
        return ByteBuffer.allocate(12).putInt(f.data.length).putInt(f.readRights).putInt(f.writeRights).array();
    }

    private byte[] readFile(byte[] data) throws CardException {
        App app = app(data, 0);
        if (data.length < 8 || data.length != 8 + u16(data, 6)) {
            throw new CardException(0x6700);
        }
        CardFile f = file(app, new String(data, 8, u16(data, 6), StandardCharsets.ISO_8859_1));
        if (!app.allows(f.readRights)) {
            throw new CardException(0x6982);
        }
        int offset = u16(data, 2);
        int size = u16(data, 4);
        if (offset > f.data.length) {
            throw new CardException(0x6B00);
        }
        int end = size == 0 ? f.data.length : Math.min(f.data.length, offset + size);
        return Arrays.copyOfRange(f.data, offset, end);
    }

    private void writeFile(byte[] data) throws CardException {
        App app = app(data, 0);
        int nameLen = data.length < 6 ? -1 : u16(data, 4);
        if (nameLen < 0 || data.length < 8 + nameLen || data.length != 8 + nameLen + u16(data, 6 + nameLen)) {
            throw new CardException(0x6700);
        }
        CardFile f = file(app, new String(data, 6, nameLen, StandardCharsets.ISO_8859_1));
        if (!app.allows(f.writeRights)) {
            throw new CardException(0x6982);
        }
        int offset = u16(data, 2);
        int len = u16(data, 6 + nameLen);
        if (offset + len > f.data.length) {
            throw new CardException(0x6A84);
        }
        System.arraycopy(data, 8 + nameLen, f.data, offset, len);
    }

    // ---- SM2 ---------------------------------------------------------------------------------

    private KeyPair newKeyPair() {
        BigInteger n = DOMAIN.getN();
        BigInteger d = BigIntegers.createRandomInRange(BigInteger.ONE, n.subtract(BigInteger.valueOf(2)), random);
        return new KeyPair(d, new FixedPointCombMultiplier().multiply(DOMAIN.getG(), d));
    }

    private static byte[] pointXY(ECPoint q) {
        return concat(BigIntegers.asUnsignedByteArray(32, q.getAffineXCoord().toBigInteger()),
                BigIntegers.asUnsignedByteArray(32, q.getAffineYCoord().toBigInteger()));
    }

    private static ECPoint point(byte[] data, int off) throws CardException {
        try {
            ECPoint p = DOMAIN.getCurve().createPoint(new BigInteger(1, Arrays.copyOfRange(data, off, off + 32)),
                    new BigInteger(1, Arrays.copyOfRange(data, off + 32, off + 64)));
            if (!p.isValid()) {
                throw new CardException(0x6A80);
            }
            return p;
        } catch (IllegalArgumentException e) {
            throw new CardException(0x6A80);
        }
    }

    private byte[] genEccKeyPair(byte[] data) throws CardException {
        Container c = containerById(data, 0);
        needUser(appOf(c));
        if (data.length != 8 || u32(data, 4) != 256) {
            throw new CardException(0x6A80);
        }
        c.sign = newKeyPair();
        return pointXY(c.sign.q);
    }

    private byte[] exportPublicKey(int keyType, byte[] data) throws CardException {
        Container c = containerById(data, 0);
        KeyPair kp = keyType == 0 ? c.sign : c.enc;
        if (kp == null) {
            throw new CardException(0x6A88);
        }
        return concat(u32(256), pointXY(kp.q));
    }

    /** Z = SM3(ENTL | ID | a | b | xG | yG | xA | yA) of GM/T 0003. */
    static byte[] z(byte[] id, ECPoint q) {
        SM3Digest sm3 = new SM3Digest();
        int bits = id.length * 8;
        sm3.update((byte) (bits >> 8));
        sm3.update((byte) bits);
        sm3.update(id, 0, id.length);
        byte[][] parts = {
                BigIntegers.asUnsignedByteArray(32, SM2.getCurve().getA().toBigInteger()),
                BigIntegers.asUnsignedByteArray(32, SM2.getCurve().getB().toBigInteger()),
                pointXY(SM2.getG().normalize()), pointXY(q)};
        for (byte[] p : parts) {
            sm3.update(p, 0, p.length);
        }
        byte[] out = new byte[32];
        sm3.doFinal(out, 0);
        return out;
    }

    private byte[] eccSign(int inputType, byte[] data) throws CardException {
        Container c = containerById(data, 0);
        needUser(appOf(c));
        if (c.sign == null) {
            throw new CardException(0x6A88);
        }
        byte[] e;
        if (inputType == 1) {
            if (data.length < 8 || data.length < 8 + u32(data, 4)) {
                throw new CardException(0x6700);
            }
            int idLen = u32(data, 4);
            SM3Digest sm3 = new SM3Digest();
            byte[] z = z(Arrays.copyOfRange(data, 8, 8 + idLen), c.sign.q);
            sm3.update(z, 0, z.length);
            sm3.update(data, 8 + idLen, data.length - 8 - idLen);
            e = new byte[32];
            sm3.doFinal(e, 0);
        } else if (inputType == 2) {
            e = Arrays.copyOfRange(data, 4, data.length);
            if (e.length != 32) {
                throw new CardException(0x6700);
            }
        } else {
            throw new CardException(0x6A86);
        }
        BigInteger[] rs = sign(c.sign.d, new BigInteger(1, e));
        return concat(u32(256), concat(BigIntegers.asUnsignedByteArray(32, rs[0]), BigIntegers.asUnsignedByteArray(32, rs[1])));
    }

    /** SM2 signature of the digest e (GM/T 0003.2). */
    private BigInteger[] sign(BigInteger d, BigInteger e) {
        BigInteger n = DOMAIN.getN();
        FixedPointCombMultiplier mult = new FixedPointCombMultiplier();
        while (true) {
            BigInteger k = BigIntegers.createRandomInRange(BigInteger.ONE, n.subtract(BigInteger.ONE), random);
            BigInteger x1 = mult.multiply(DOMAIN.getG(), k).normalize().getAffineXCoord().toBigInteger();
            BigInteger r = e.add(x1).mod(n);
            if (r.signum() == 0 || r.add(k).equals(n)) {
                continue;
            }
            BigInteger s = d.add(BigInteger.ONE).modInverse(n).multiply(k.subtract(r.multiply(d))).mod(n);
            if (s.signum() != 0) {
                return new BigInteger[]{r, s};
            }
        }
    }

    static boolean verify(ECPoint q, BigInteger e, BigInteger r, BigInteger s) {
        BigInteger n = DOMAIN.getN();
        if (r.signum() <= 0 || r.compareTo(n) >= 0 || s.signum() <= 0 || s.compareTo(n) >= 0) {
            return false;
        }
        BigInteger t = r.add(s).mod(n);
        if (t.signum() == 0) {
            return false;
        }
        ECPoint p = DOMAIN.getG().multiply(s).add(q.multiply(t)).normalize();
        if (p.isInfinity()) {
            return false;
        }
        return e.add(p.getAffineXCoord().toBigInteger()).mod(n).equals(r);
    }

    /** bits(4) X Y len(4) digest r s: the digest is the value that was signed. */
    private void eccVerify(byte[] data) throws CardException {
        if (data.length < 72 || u32(data, 0) != 256) {
            throw new CardException(0x6A80);
        }
        ECPoint q = point(data, 4);
        int len = u32(data, 68);
        if (len < 0 || data.length != 72 + len + 64) {
            throw new CardException(0x6700);
        }
        BigInteger e = new BigInteger(1, Arrays.copyOfRange(data, 72, 72 + len));
        BigInteger r = new BigInteger(1, Arrays.copyOfRange(data, 72 + len, 104 + len));
        BigInteger s = new BigInteger(1, Arrays.copyOfRange(data, 104 + len, 136 + len));
        if (!verify(q, e, r, s)) {
            throw new CardException(0x6A80);
        }
    }

    /** C1 (X Y) | C3 | C2 back into one SM2 ciphertext and decrypted with d. */
    private static byte[] sm2Decrypt(KeyPair kp, byte[] x, byte[] y, byte[] hash, byte[] c2) throws CardException {
        try {
            SM2Engine engine = new SM2Engine(SM2Engine.Mode.C1C3C2);
            engine.init(false, new ECPrivateKeyParameters(kp.d, DOMAIN));
            byte[] in = concat(new byte[]{0x04}, concat(x, concat(y, concat(hash, c2))));
            return engine.processBlock(in, 0, in.length);
        } catch (Exception e) {
            throw new CardException(0x6A80);
        }
    }

    private byte[] extEccEncrypt(byte[] data) throws CardException {
        if (data.length < 72 || u32(data, 0) != 256) {
            throw new CardException(0x6A80);
        }
        ECPoint q = point(data, 4);
        int len = u32(data, 68);
        if (len <= 0 || data.length != 72 + len) {
            throw new CardException(0x6700);
        }
        try {
            SM2Engine engine = new SM2Engine(SM2Engine.Mode.C1C3C2);
            engine.init(true, new ParametersWithRandom(new ECPublicKeyParameters(q, DOMAIN), random));
            byte[] c = engine.processBlock(data, 72, len);
            // 04 | X | Y | C3 | C2  ->  bits | X | Y | C3 | len | C2
            return concat(u32(256), concat(Arrays.copyOfRange(c, 1, 97), concat(u32(len), Arrays.copyOfRange(c, 97, c.length))));
        } catch (Exception e) {
            throw new CardException(0x6A80);
        }
    }

    /** appId contId bits(4) X Y HASH cLen(4) C, with the container's encryption key. */
    private byte[] innerEccDecrypt(byte[] data) throws CardException {
        Container c = containerById(data, 0);
        needUser(appOf(c));
        if (c.enc == null) {
            throw new CardException(0x6A88);
        }
        if (data.length < 108 || u32(data, 4) != 256 || data.length != 108 + u32(data, 104)) {
            throw new CardException(0x6700);
        }
        byte[] plain = sm2Decrypt(c.enc, Arrays.copyOfRange(data, 8, 40), Arrays.copyOfRange(data, 40, 72),
                Arrays.copyOfRange(data, 72, 104), Arrays.copyOfRange(data, 108, data.length));
        return concat(u32(plain.length), plain);
    }

    /**
     * appId contId ver(4) symAlg(4) bits(4) C1X C1Y HASH cLen(4) C bits(4) X Y len(4) encPri: the
     * envelope's SM4 key is SM2-encrypted to the sign key; it decrypts the new encryption private key.
     */
    private void importEccKeyPair(byte[] data) throws CardException {
        Container c = containerById(data, 0);
        needUser(appOf(c));
        if (c.sign == null) {
            throw new CardException(0x6A88);
        }
        ByteBuffer b = ByteBuffer.wrap(data);
        try {
            b.position(4);
            b.getInt();
            int symAlg = b.getInt();
            int c1Bits = b.getInt();
            byte[] c1x = take(b, c1Bits / 8);
            byte[] c1y = take(b, c1Bits / 8);
            byte[] hash = take(b, 32);
            byte[] c2 = take(b, b.getInt());
            int bits = b.getInt();
            byte[] pub = take(b, bits / 4);
            byte[] encPri = take(b, b.getInt());
            byte[] symKey = sm2Decrypt(c.sign, c1x, c1y, hash, c2);
            if (symAlg != SGD_SM4_ECB || symKey.length != 16 || encPri.length == 0 || encPri.length % 16 != 0) {
                throw new CardException(0x6A80);
            }
            byte[] pri = sm4(false, symKey, encPri);
            BigInteger d = new BigInteger(1, Arrays.copyOfRange(pri, Math.max(0, pri.length - 32), pri.length));
            ECPoint q = point(pub, 0);
            if (d.signum() == 0 || !new FixedPointCombMultiplier().multiply(DOMAIN.getG(), d).equals(q)) {
                throw new CardException(0x6A80);
            }
            c.enc = new KeyPair(d, q);
        } catch (java.nio.BufferUnderflowException | IllegalArgumentException e) {
            throw new CardException(0x6700);
        }
    }

    private static byte[] take(ByteBuffer b, int n) {
        if (n < 0) {
            throw new IllegalArgumentException("length");
        }
        byte[] out = new byte[n];
        b.get(out);
        return out;
    }

    // ---- session keys and SM4 ----------------------------------------------------------------

    private byte[] newSessionKey(int alg, byte[] key) throws CardException {
        if ((alg != SGD_SM4_ECB && alg != SGD_SM4_CBC) || key.length != 16) {
            throw new CardException(0x6A80);
        }
        int id = nextKeyId++;
        sessionKeys.put(id, new SessionKey(alg, key));
        return u16(id);
    }

    /** appId contId alg(4) keyLen(2) key. */
    private byte[] importSymmKey(byte[] data) throws CardException {
        containerById(data, 0);
        if (data.length < 10 || data.length != 10 + u16(data, 8)) {
            throw new CardException(0x6700);
        }
        return newSessionKey(u32(data, 4), Arrays.copyOfRange(data, 10, data.length));
    }

    /** appId contId alg(4) wrapLen(4) bits(4) X Y HASH cLen(4) C, unwrapped with the enc key. */
    private byte[] importEccSessionKey(byte[] data) throws CardException {
        Container c = containerById(data, 0);
        needUser(appOf(c));
        if (c.enc == null) {
            throw new CardException(0x6A88);
        }
        if (data.length < 116 || data.length != 116 + u32(data, 112)) {
            throw new CardException(0x6700);
        }
        byte[] key = sm2Decrypt(c.enc, Arrays.copyOfRange(data, 16, 48), Arrays.copyOfRange(data, 48, 80),
                Arrays.copyOfRange(data, 80, 112), Arrays.copyOfRange(data, 116, data.length));
        return newSessionKey(u32(data, 4), key);
    }

    private SessionKey sessionKey(byte[] data) throws CardException {
        containerById(data, 0);
        SessionKey k = data.length < 6 ? null : sessionKeys.get(u16(data, 4));
        if (k == null) {
            throw new CardException(0x6A88);
        }
        return k;
    }

    /** Encrypt: appId contId keyId alg(4) ivLen(2) iv pad(4) feed(4); decrypt has no alg. */
    private void cipherInit(boolean encrypt, byte[] data) throws CardException {
        SessionKey k = sessionKey(data);
        int off = encrypt ? 10 : 6;
        if (encrypt && (data.length < 10 || u32(data, 6) != k.alg)) {
            throw new CardException(0x6A80);
        }
        if (data.length < off + 2 || data.length != off + 2 + u16(data, off) + 8) {
            throw new CardException(0x6700);
        }
        byte[] iv = Arrays.copyOfRange(data, off + 2, off + 2 + u16(data, off));
        int padding = u32(data, data.length - 8);
        org.bouncycastle.crypto.BlockCipher engine = new SM4Engine();
        if (k.alg == SGD_SM4_CBC) {
            if (iv.length != 16) {
                throw new CardException(0x6A80);
            }
            engine = CBCBlockCipher.newInstance(engine);
        }
        BufferedBlockCipher cipher = padding == 1 ? new PaddedBufferedBlockCipher(engine, new PKCS7Padding())
                : new DefaultBufferedBlockCipher(engine);
        cipher.init(encrypt, k.alg == SGD_SM4_CBC ? new ParametersWithIV(new KeyParameter(k.key), iv) : new KeyParameter(k.key));
        k.cipher = cipher;
    }

    private byte[] cipher(byte[] data, boolean last) throws CardException {
        SessionKey k = sessionKey(data);
        if (k.cipher == null) {
            throw new CardException(0x6985);
        }
        byte[] out = new byte[k.cipher.getOutputSize(data.length - 6)];
        try {
            int n = k.cipher.processBytes(data, 6, data.length - 6, out, 0);
            if (last) {
                n += k.cipher.doFinal(out, n);
                k.cipher = null;
            }
            return Arrays.copyOf(out, n);
        } catch (Exception e) {
            k.cipher = null;
            throw new CardException(0x6A80);
        }
    }

    private byte[] cipherFinal(byte[] data) throws CardException {
        return cipher(data, true);
    }

    // ---- digest ------------------------------------------------------------------------------

    /** P2 = algorithm; with SM3 a public key and ID put Z in front of the data. */
    private void digestInit(int alg, byte[] data) throws CardException {
        Digest d;
        switch (alg) {
            case SGD_SM3: d = new SM3Digest(); break;
            case SGD_SHA1: d = new SHA1Digest(); break;
            case SGD_SHA256: d = new SHA256Digest(); break;
            default: throw new CardException(0x6A86);
        }
        if (data.length > 0) {
            if (alg != SGD_SM3 || data.length < 72 || u32(data, 0) != 256 || data.length != 72 + u32(data, 68)) {
                throw new CardException(0x6A80);
            }
            byte[] z = z(Arrays.copyOfRange(data, 72, data.length), point(data, 4));
            d.update(z, 0, z.length);
        }
        digest = d;
    }

    private void digestUpdate(byte[] data) throws CardException {
        if (digest == null) {
            throw new CardException(0x6985);
        }
        digest.update(data, 0, data.length);
    }

    private byte[] digestFinal() throws CardException {
        if (digest == null) {
            throw new CardException(0x6985);
        }
        byte[] out = new byte[digest.getDigestSize()];
        digest.doFinal(out, 0);
        digest = null;
        return out;
    }

    private byte[] digestOnce(byte[] data) throws CardException {
        digestUpdate(data);
        return digestFinal();
    }

    // ---- helpers -----------------------------------------------------------------------------

    private static byte[] sm4(boolean encrypt, byte[] key, byte[] in) {
        SM4Engine engine = new SM4Engine();
        engine.init(encrypt, new KeyParameter(key));
        byte[] out = new byte[in.length];
        for (int off = 0; off + 16 <= in.length; off += 16) {
            engine.processBlock(in, off, out, off);
        }
        return out;
    }

    /** Zero-pads to whole 16-byte blocks, after an 80 byte when asked. */
    private static byte[] pad16(byte[] in, boolean with80) {
        int len = in.length + (with80 ? 1 : 0);
        byte[] out = new byte[Math.max(16, (len + 15) / 16 * 16)];
        System.arraycopy(in, 0, out, 0, in.length);
        if (with80) {
            out[in.length] = (byte) 0x80;
        }
        return out;
    }

    private static String cString(byte[] b, int off, int max) {
        int end = off;
        while (end < off + max && b[end] != 0) {
            end++;
        }
        return new String(b, off, end - off, StandardCharsets.ISO_8859_1);
    }

    private static int u16(byte[] b, int off) {
        return ((b[off] & 0xff) << 8) | (b[off + 1] & 0xff);
    }

    private static int u32(byte[] b, int off) {
        return ByteBuffer.wrap(b, off, 4).getInt();
    }

    private static byte[] u16(int v) {
        return new byte[]{(byte) (v >> 8), (byte) v};
    }

    private static byte[] u32(int v) {
        return ByteBuffer.allocate(4).putInt(v).array();
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] r = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    private static byte[] hex(String s) {
        byte[] r = new byte[s.length() / 2];
        for (int i = 0; i < r.length; i++) {
            r[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return r;
    }
}
