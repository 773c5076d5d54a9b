/*
 * Round-trips a secp256r1 key from the soft library through ECDSAParser. The encoded point without
 * its first byte must turn back into the same SubjectPublicKeyInfo, and raw 64-byte signatures
 * converted to DER must verify with a JCA verifier.
 */
package cn.com.talvevo.ida.util.pki;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.com.talvevo.ida.util.pki.cipher.JCrypto;
import cn.com.talvevo.ida.util.pki.cipher.JKey;
import cn.com.talvevo.ida.util.pki.cipher.JKeyPair;
import cn.com.talvevo.ida.util.pki.cipher.Mechanism;
import cn.com.talvevo.ida.util.pki.cipher.Session;

import java.nio.charset.StandardCharsets;
import java.security.Signature;
import java.util.Arrays;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.Test;

/** Raw EC data ⇄ DER: x || y public keys to SubjectPublicKeyInfo and back, r || s signatures to DER. */
public class ECDSAParserTest {

    @Test
    public void rawPublicKeyAndRawSignatureToDer() throws Exception {
        JCrypto.getInstance().initialize("JSOFT_LIB", null);
        Session session = JCrypto.getInstance().openSession("JSOFT_LIB");
        JKeyPair pair = session.generateKeyPair(new Mechanism("secp256r1"), 256);

        byte[] point = ECDSAParser.convertECDSAPubKey2Bytes(pair.getPublicKey());
        // 65 bytes are one format byte followed by 32-byte X and 32-byte Y, and copyOfRange keeps
        // the 64-byte x || y part.
        assertEquals(65, point.length);
        byte[] xy = Arrays.copyOfRange(point, 1, 65);
        byte[] spki = ECDSAParser.customData2SoftPublicKeybyKeyType(xy, "secp256r1");
        assertArrayEquals(pair.getPublicKey().getKey(), spki);
        assertEquals("ECDSA_secp256r1_der", ECDSAParser.getECDSAPubKeyType(new JKey("ECDSA_Public", spki)));

        // raw r || s signatures, including ones whose r or s has the top bit set, verify as DER
        byte[] data = "raw to der".getBytes(StandardCharsets.US_ASCII);
        Signature verifier = Signature.getInstance("SHA256withECDSA", new BouncyCastleProvider());
        verifier.initVerify(Parser.convertPublicKey(pair.getPublicKey()));
        boolean highBitSeen = false;
        // Runs at least 16 times and keeps going until some r or s has had its top bit set,
        // because DER must then add a leading zero byte to keep the integer positive.
        for (int i = 0; i < 16 || !highBitSeen; i++) {
            byte[] raw = session.sign(new Mechanism("ECDSA_secp256r1_raw"), pair.getPrivateKey(), data);
            assertEquals(64, raw.length);
            // raw[0] is the top byte of r and raw[32] the top byte of s, and a negative Java byte
            // means its top bit is set.
            highBitSeen |= raw[0] < 0 || raw[32] < 0;
            verifier.update(data);
            assertTrue(verifier.verify(ECDSAParser.customData2SoftSignData(raw)));
        }
    }
}
