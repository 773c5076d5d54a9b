/*
 * Tests Parser's key conversions on keys from one soft-library session opened before all tests. An
 * RSA pair converts to JCA keys and back with identical encodings. SM2 and ECDSA public keys
 * survive a SubjectPublicKeyInfo round trip with their key types, and an AES key becomes a
 * SecretKey with the same bytes.
 */
package cn.com.talvevo.ida.util.pki;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cn.com.talvevo.ida.util.pki.asn1.x509.SubjectPublicKeyInfo;
import cn.com.talvevo.ida.util.pki.cipher.JCrypto;
import cn.com.talvevo.ida.util.pki.cipher.JKey;
import cn.com.talvevo.ida.util.pki.cipher.JKeyPair;
import cn.com.talvevo.ida.util.pki.cipher.Mechanism;
import cn.com.talvevo.ida.util.pki.cipher.Session;

import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;

import javax.crypto.SecretKey;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.BeforeClass;
import org.junit.Test;

/** Key format conversion: JKey ⇄ JCA keys and JKey ⇄ SubjectPublicKeyInfo. */
public class ParserTest {

    /**
     * Shared by every test and opened once in open, so each test generates keys in the same
     * initialized library.
     */
    private static Session session;

    @BeforeClass
    public static void open() throws Exception {
        JCrypto.getInstance().initialize("JSOFT_LIB", null);
        session = JCrypto.getInstance().openSession("JSOFT_LIB");
    }

    @Test
    public void rsaJKeyToJcaAndBack() throws Exception {
        JKeyPair pair = session.generateKeyPair(new Mechanism("RSA"), 1024);
        PrivateKey pri = Parser.convertPrivateKey(pair.getPrivateKey());
        PublicKey pub = Parser.convertPublicKey(pair.getPublicKey());
        // The JCA private key's encoding matches the JKey's bytes exactly, and the public key
        // comes back unchanged through convertJITPublicKey.
        assertArrayEquals(pair.getPrivateKey().getKey(), pri.getEncoded());
        assertArrayEquals(pair.getPublicKey().getKey(), Parser.convertJITPublicKey(pub).getKey());
        assertEquals(1024, Parser.getKeyLength(pair.getPublicKey()));

        // a signature made with the converted JCA key verifies in the engine
        byte[] data = "data".getBytes(StandardCharsets.US_ASCII);
        Signature s = Signature.getInstance("SHA256withRSA", new BouncyCastleProvider());
        s.initSign(pri);
        s.update(data);
        // Signing with BouncyCastle and verifying in the engine checks the converted key in use,
        // not only its bytes.
        assertTrue(session.verifySign(new Mechanism("SHA256withRSAEncryption"), pair.getPublicKey(), data, s.sign()));

        try {
            // Passing a public key where a private key is expected throws PKIException with error
            // code 8132.
            Parser.convertPrivateKey(pair.getPublicKey());
            fail();
        } catch (PKIException expected) {
            assertEquals("8132", expected.getErrCode());
        }
    }

    @Test
    public void spkiOfSm2AndEcdsaKeys() throws Exception {
        JKey sm2 = session.generateKeyPair(new Mechanism("SM2"), 256).getPublicKey();
        SubjectPublicKeyInfo spki = Parser.key2SPKI(sm2);
        JKey back = Parser.SPKI2Key(spki);
        assertEquals("SM2_Public", back.getKeyType());
        assertArrayEquals(sm2.getKey(), back.getKey());

        JKey ec = session.generateKeyPair(new Mechanism("secp256r1"), 256).getPublicKey();
        // A secp256r1 pair is typed ECDSA_Public, while the SM2 pair above is SM2_Public. SPKI2Key
        // must return both types unchanged.
        assertEquals("ECDSA_Public", ec.getKeyType());
        back = Parser.SPKI2Key(Parser.key2SPKI(ec));
        assertEquals("ECDSA_Public", back.getKeyType());
        assertArrayEquals(ec.getKey(), back.getKey());
        Key jca = Parser.convertKey(back);
        assertEquals("ECDSA", jca.getAlgorithm());
    }

    @Test
    public void secretKey() throws Exception {
        JKey aes = session.generateKey(new Mechanism("AES"), 128);
        Key k = Parser.convertKey(aes);
        assertTrue(k instanceof SecretKey);
        assertArrayEquals(aes.getKey(), k.getEncoded());
    }
}
