/*
 * Drives the JSOFT_LIB engine through its Mechanism names: digests against fixed vectors, SM2
 * sign, verify, encrypt and decrypt, ECDSA on secp256r1, SM4, AES and 3DES in ECB and CBC, in
 * byte-array and stream form, HMAC compared with BouncyCastle and the JCE, RSA signatures, random
 * bytes, and the error codes for a mechanism used in the wrong operation. A single session, opened
 * once in the @BeforeClass method, is shared by all tests, so no test may close or reconfigure it.
 */
package cn.com.talvevo.ida.util.pki.cipher.lib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cn.com.talvevo.ida.util.pki.PKIException;
import cn.com.talvevo.ida.util.pki.cipher.JCrypto;
import cn.com.talvevo.ida.util.pki.cipher.JKey;
import cn.com.talvevo.ida.util.pki.cipher.JKeyPair;
import cn.com.talvevo.ida.util.pki.cipher.Mechanism;
import cn.com.talvevo.ida.util.pki.cipher.Session;
import cn.com.talvevo.ida.util.pki.cipher.param.CBCParam;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.bouncycastle.util.encoders.Hex;
import org.junit.BeforeClass;
import org.junit.Test;

/** The soft engine as callers open it: JCrypto.initialize("JSOFT_LIB", null) / openSession("JSOFT_LIB"). */
public class JSoftLibTest {

    /**
     * US-ASCII fixes the bytes whatever the platform charset is.
     */
    private static final byte[] ABC = "abc".getBytes(StandardCharsets.US_ASCII);
    private static Session session;

    @BeforeClass
    public static void open() throws Exception {
        JCrypto.getInstance().initialize("JSOFT_LIB", null);
        session = JCrypto.getInstance().openSession("JSOFT_LIB");
    }

    @Test
    public void digestSm3AndSha256() throws Exception {
        // GB/T 32905 example 1 and FIPS 180-2 "abc"
        assertEquals("66c7f0f462eeedd9d1f2d46bdc10e4e24167c4875cf2f7a2297da02b8f4ba8e0",
                Hex.toHexString(session.digest(new Mechanism("SM3"), ABC)));
        // SHA-256 of the same three bytes.
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad",
                Hex.toHexString(session.digest(new Mechanism("SHA256"), ABC)));
    }

    @Test
    public void sm2SignVerifyAndTamperedSignatureFails() throws Exception {
        // The second argument is the key size in bits; the public half reports type "SM2_Public".
        JKeyPair pair = session.generateKeyPair(new Mechanism("SM2"), 256);
        assertEquals("SM2_Public", pair.getPublicKey().getKeyType());
        Mechanism mech = new Mechanism("SM3withSM2Encryption");
        byte[] data = "message digest".getBytes(StandardCharsets.US_ASCII);
        byte[] sig = session.sign(mech, pair.getPrivateKey(), data);
        assertTrue(session.verifySign(mech, pair.getPublicKey(), data, sig));

        byte[] tampered = sig.clone();
        // Flipping the lowest bit of the last byte must make verify return false rather than
        // throw.
        tampered[tampered.length - 1] ^= 0x01;
        assertFalse(session.verifySign(mech, pair.getPublicKey(), data, tampered));
        assertFalse(session.verifySign(mech, pair.getPublicKey(), "other".getBytes(StandardCharsets.US_ASCII), sig));
    }

    @Test
    public void sm2EncryptDecrypt() throws Exception {
        JKeyPair pair = session.generateKeyPair(new Mechanism("SM2"), 256);
        // The text is longer than 32 bytes, so the SM2 key stream spans more than one block.
        byte[] plain = "a message longer than one 32-byte SM3 key-stream block".getBytes(StandardCharsets.US_ASCII);
        byte[] enc = session.encrypt(new Mechanism("SM2_RAW"), pair.getPublicKey(), plain);
        Mechanism dec = new Mechanism("SM2_RAW");
        // Decryption runs with setVerifyHash on, so the round trip also goes through that path.
        dec.setVerifyHash(true);
        assertArrayEquals(plain, session.decrypt(dec, pair.getPrivateKey(), enc));
    }

    @Test
    public void ecdsaSecp256r1DerSignVerify() throws Exception {
        // The curve name serves as the mechanism, with 256 as the key size.
        JKeyPair pair = session.generateKeyPair(new Mechanism("secp256r1"), 256);
        Mechanism mech = new Mechanism("ECDSA_secp256r1_der");
        byte[] sig = session.sign(mech, pair.getPrivateKey(), ABC);
        assertTrue(session.verifySign(mech, pair.getPublicKey(), ABC, sig));
        assertFalse(session.verifySign(mech, pair.getPublicKey(), "abd".getBytes(StandardCharsets.US_ASCII), sig));
    }

    @Test
    public void sm4EcbStandardVectorAndCbcRoundTrip() throws Exception {
        // GB/T 32907 example: one block, no padding
        byte[] k = Hex.decode("0123456789abcdeffedcba9876543210");
        Mechanism ecb = new Mechanism("SM4_ECB");
        // Padding is off so one 16-byte block encrypts to exactly 16 bytes and can match the
        // vector; the key also serves as the plaintext.
        ecb.setPad(false);
        assertEquals("681edf34d206965e86b3e94f536e4246", Hex.toHexString(session.encrypt(ecb, new JKey("SM4", k), k)));

        JKey key = session.generateKey(new Mechanism("SM4"), 16);
        byte[] plain = "SM4 in CBC mode with PKCS#7 padding".getBytes(StandardCharsets.US_ASCII);
        // SM4_ECB pads by default, so the 35-byte text round-trips.
        byte[] c1 = session.encrypt(new Mechanism("SM4_ECB"), key, plain);
        assertArrayEquals(plain, session.decrypt(new Mechanism("SM4_ECB"), key, c1));

        // A random 16-byte IV, the SM4 block size.
        CBCParam iv = new CBCParam();
        iv.setIv(session.generateRandom(new Mechanism("Random"), 16));
        Mechanism cbc = new Mechanism("SM4_CBC", iv);
        byte[] c2 = session.encrypt(cbc, key, plain);
        // 35 bytes padded up to the next multiple of 16 give 48, so the output holds only the
        // ciphertext and not the IV.
        assertEquals(48, c2.length);
        assertArrayEquals(plain, session.decrypt(cbc, key, c2));
    }

    @Test
    public void sm4CbcStreamRoundTripOverSeveralChunks() throws Exception {
        JKey key = session.generateKey(new Mechanism("SM4"), 16);
        CBCParam iv = new CBCParam();
        // A fixed IV is enough here, since encryption and decryption use the same Mechanism.
        iv.setIv(new byte[16]);
        Mechanism cbc = new Mechanism("SM4_CBC", iv);
        // 3000 is not a multiple of 16 (187 blocks and 8 bytes), so the stream path must handle a
        // final partial block.
        byte[] plain = new byte[3000];
        for (int i = 0; i < plain.length; i++) {
            plain[i] = (byte) i;
        }
        java.io.ByteArrayOutputStream enc = new java.io.ByteArrayOutputStream();
        // The stream overloads write their result to the output stream instead of returning it.
        session.encrypt(cbc, key, new java.io.ByteArrayInputStream(plain), enc);
        java.io.ByteArrayOutputStream dec = new java.io.ByteArrayOutputStream();
        session.decrypt(cbc, key, new java.io.ByteArrayInputStream(enc.toByteArray()), dec);
        assertArrayEquals(plain, dec.toByteArray());
    }

    @Test
    public void sm2StreamRoundTripOverSeveralChunks() throws Exception {
        JKeyPair pair = session.generateKeyPair(new Mechanism("SM2"), 256);
        byte[] plain = new byte[3000];
        Arrays.fill(plain, (byte) 0x5a);
        java.io.ByteArrayOutputStream enc = new java.io.ByteArrayOutputStream();
        // The same idea with SM2: 3000 bytes in, and decrypting the encrypted stream must give
        // them back unchanged.
        session.encrypt(new Mechanism("SM2_RAW"), pair.getPublicKey(), new java.io.ByteArrayInputStream(plain), enc);
        java.io.ByteArrayOutputStream dec = new java.io.ByteArrayOutputStream();
        session.decrypt(new Mechanism("SM2_RAW"), pair.getPrivateKey(), new java.io.ByteArrayInputStream(enc.toByteArray()), dec);
        assertArrayEquals(plain, dec.toByteArray());
    }

    @Test
    public void hmacSm3AndSha256() throws Exception {
        byte[] k = "key".getBytes(StandardCharsets.US_ASCII);
        // BouncyCastle's HMac over SM3 computes the expected 32-byte tag.
        org.bouncycastle.crypto.macs.HMac ref = new org.bouncycastle.crypto.macs.HMac(new org.bouncycastle.crypto.digests.SM3Digest());
        ref.init(new org.bouncycastle.crypto.params.KeyParameter(k));
        ref.update(ABC, 0, ABC.length);
        byte[] expected = new byte[32];
        ref.doFinal(expected, 0);
        // The JKey is typed "SM4", but its bytes act as the HMAC key, so the tag matches the
        // reference.
        assertArrayEquals(expected, session.mac(new Mechanism("HMac-SM3"), new JKey("SM4", k), ABC));

        // as the unlock code calls it: an HMAC-SHA256 key carried in a JKey typed "DES"
        javax.crypto.Mac jdk = javax.crypto.Mac.getInstance("HmacSHA256");
        jdk.init(new javax.crypto.spec.SecretKeySpec(k, "HmacSHA256"));
        // The JCE's HmacSHA256 computes the expected tag.
        assertArrayEquals(jdk.doFinal(ABC), session.mac(new Mechanism("HMac-SHA256"), new JKey("DES", k), ABC));
    }

    @Test
    public void aesCbcAnd3desEcbRoundTrip() throws Exception {
        byte[] plain = "JCA ciphers through the soft engine".getBytes(StandardCharsets.US_ASCII);
        // A 256-bit AES key; the IV is 16 bytes, the AES block size.
        JKey aes = session.generateKey(new Mechanism("AES"), 256);
        CBCParam iv = new CBCParam();
        iv.setIv(session.generateRandom(new Mechanism("Random"), 16));
        Mechanism cbc = new Mechanism("AES/CBC/PKCS7Padding", iv);
        assertArrayEquals(plain, session.decrypt(cbc, aes, session.encrypt(cbc, aes, plain)));

        // 192 bits is a three-key DESede key.
        JKey des3 = session.generateKey(new Mechanism("DESede"), 192);
        Mechanism ecb = new Mechanism("DESede/ECB/PKCS7Padding");
        assertArrayEquals(plain, session.decrypt(ecb, des3, session.encrypt(ecb, des3, plain)));
    }

    @Test
    public void rsaSha256SignVerify() throws Exception {
        JKeyPair pair = session.generateKeyPair(new Mechanism("RSA"), 2048);
        Mechanism mech = new Mechanism("SHA256withRSAEncryption");
        byte[] sig = session.sign(mech, pair.getPrivateKey(), ABC);
        // A 2048-bit RSA signature is 2048 / 8 = 256 bytes.
        assertEquals(256, sig.length);
        assertTrue(session.verifySign(mech, pair.getPublicKey(), ABC, sig));
        // XOR with 0x40 flips a single bit of byte 10.
        sig[10] ^= 0x40;
        assertFalse(session.verifySign(mech, pair.getPublicKey(), ABC, sig));
    }

    @Test
    public void randomAndUnknownMechanism() throws Exception {
        byte[] a = session.generateRandom(new Mechanism("Random"), 32);
        byte[] b = session.generateRandom(new Mechanism("Random"), 32);
        assertEquals(32, a.length);
        // Two equal 32-byte draws would be practically impossible, so inequality shows each call
        // gives fresh bytes.
        assertFalse(Arrays.equals(a, b));
        try {
            // SM3 is not accepted as a random source, so generateRandom refuses it with "8113".
            session.generateRandom(new Mechanism("SM3"), 32);
            fail();
        } catch (PKIException expected) {
            assertEquals("8113", expected.getErrCode());
        }
        try {
            // A signature mechanism passed to digest is refused with "8122".
            session.digest(new Mechanism("SM3withSM2Encryption"), ABC);
            fail();
        } catch (PKIException expected) {
            assertEquals("8122", expected.getErrCode());
        }
    }
}
