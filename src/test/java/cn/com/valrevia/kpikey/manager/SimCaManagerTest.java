/*
 * Runs the SIM card operations through SimCaManager as the app does, each test on a blank card
 * reset in setUp with the device auth key set as a system property. Most tests first format the
 * card with application "caCert" and admin and user PINs of five tries. They then connect, verify
 * the user PIN and create a P10, which leaves container "caCert" holding an SM2 key. Card results
 * are checked against BouncyCastle: P10 signatures, SM2 signatures, an SM2 key installed from an
 * envelope, SM3 hashes, certificate storage and a raw APDU. Status 0 means success, and other
 * codes report PIN counts, locks and connect failures.
 */
package cn.com.valrevia.kpikey.manager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Base64;

import cn.com.valrevia.SKFService.api.SKFInterface;
import cn.com.valrevia.kpikey.manager.SimCaMngInterface.PackedInteger;
import cn.com.valrevia.kpikey.manager.SimCaMngInterface.SIMHASH;

import com.valrevia.sim.card.SimCard;

import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.crypto.engines.SM4Engine;
import org.bouncycastle.crypto.generators.ECKeyPairGenerator;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECKeyGenerationParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithID;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.crypto.signers.PlainDSAEncoding;
import org.bouncycastle.crypto.signers.SM2Signer;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.util.BigIntegers;
import org.bouncycastle.util.encoders.Hex;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;

/**
 * The SIM card jobs as the app runs them: SimCaManager over SKFServices, the OMA transport and
 * the stand-in card (a new blank card for each test).
 */
@RunWith(RobolectricTestRunner.class)
public class SimCaManagerTest {
    /**
     * Written to the "valrevia.sim.authKey" property before each test, and read when the manager
     * connects.
     */
    private static final String AUTH_KEY = "00112233445566778899AABBCCDDEEFF";
    private static final String ADMIN_PIN = "88888888";
    private static final String USER_PIN = "123456";
    /** A subject as MainActivity makes it for an organisation: name-ID number, organisation code. */
    private static final String SUBJECT = "CN=\u5f20\u4e09-110101199001011234,OU=91360100MA35XXXX1X,OU=GXQ,O=ExampleCA,ST=JiangXi,C=CN";
    /**
     * The 16-byte SM2 user id used to check the card's signatures; the same text goes to
     * simHashInit.
     */
    private static final byte[] DEFAULT_ID = "1234567812345678".getBytes(StandardCharsets.US_ASCII);

    private Context context;
    private SimCaManager manager;

    @Before
    public void setUp() {
        System.setProperty("valrevia.sim.authKey", AUTH_KEY);
        // Reset after the property is set so each test starts on a blank card.
        SimCard.reset();
        context = RuntimeEnvironment.getApplication();
        // NFC present selects the OMA path; the BLE test turns it off.
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        manager = new SimCaManager(context);
    }

    @After
    public void tearDown() {
        System.clearProperty("valrevia.sim.authKey");
        SimCard.reset();
    }

    /** Format as MainActivity does, then connect with device auth and open the application. */
    private void formatAndConnect() {
        // Device name, an empty second argument, application "caCert", the admin PIN with 5 tries
        // and the user PIN with 5 tries.
        assertEquals(0, (int) manager.simFormat("AABBCCDDEEFF", "", "caCert", ADMIN_PIN, 5, USER_PIN, 5));
        assertEquals(0, (int) manager.simConnectDevice("AABBCCDDEEFF", ""));
    }

    /** Format, connect, verify the PIN and create the request: a container with an SM2 key. */
    private String p10() {
        formatAndConnect();
        assertEquals(0, (int) manager.simVerifyPin(USER_PIN));
        StringBuilder p10 = new StringBuilder();
        // A 256-bit key and the subject below, with the Base64 request appended to p10.
        assertEquals(0, (int) manager.simCreateP10("caCert", 256, SUBJECT, p10, new PackedInteger()));
        return p10.toString();
    }

    private String exportSignPubKey() {
        StringBuilder pub = new StringBuilder();
        // true asks for the sign key; the envelope test passes false to get the encryption key.
        assertEquals(0, (int) manager.simExportPubKey("caCert", true, new PackedInteger(), pub, new PackedInteger()));
        return pub.toString();
    }

    private static ECPublicKeyParameters sm2Key(String pubKeyBlob) {
        // The blob holds a 4-byte bit length, then X and Y as 32 bytes each, at 4..36 and 36..68.
        byte[] blob = Base64.decode(pubKeyBlob, Base64.DEFAULT);
        X9ECParameters x9 = GMNamedCurves.getByName("sm2p256v1");
        return new ECPublicKeyParameters(x9.getCurve().createPoint(new BigInteger(1, Arrays.copyOfRange(blob, 4, 36)),
                new BigInteger(1, Arrays.copyOfRange(blob, 36, 68))), new ECDomainParameters(x9.getCurve(), x9.getG(), x9.getN()));
    }

    @Test
    public void connectAuthenticatesTheDeviceAndOpensTheApplication() {
        formatAndConnect();
        // the application is open: its PIN can be checked
        assertEquals(0, (int) manager.simVerifyPin(USER_PIN));
        assertEquals(0, (int) manager.simDisConnect());
    }

    @Test
    public void formattingAFormattedCardOpensItsApplication() {
        formatAndConnect();
        manager.simDisConnect();
        // a second apply on the same card: the application "caCert" is there already
        manager = new SimCaManager(context);
        assertEquals(0, (int) manager.simFormat("AABBCCDDEEFF", "", "caCert", ADMIN_PIN, 5, USER_PIN, 5));
        // No connect comes between format and verify: formatting a card that already has the
        // application leaves that application open for the PIN check.
        assertEquals(0, (int) manager.simVerifyPin(USER_PIN));
    }

    @Test
    public void connectFailsWithoutApplicationOrWithAnotherAuthKey() {
        // On a blank card, before any format, connect fails with 0x9996.
        assertEquals(0x9996, (int) manager.simConnectDevice("AABBCCDDEEFF", ""));
        // the card holds another key than the app
        System.setProperty("valrevia.sim.authKey", "FFEEDDCCBBAA99887766554433221100");
        // The same manager now reads another auth key, and the card answers 0x6300.
        assertEquals(0x6300, (int) manager.simConnectDevice("AABBCCDDEEFF", ""));
        // without the setting the app has only its placeholder
        System.clearProperty("valrevia.sim.authKey");
        assertEquals(0x9999, (int) new SimCaManager(context).simConnectDevice("AABBCCDDEEFF", ""));
    }

    @Test
    public void withoutOmaTheBleReaderIsAskedAndNoneAnswers() {
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, false);
        // With NFC off, the manager takes the BLE reader path.
        SimCaManager ble = new SimCaManager(context);
        // the reader's name must be 12 characters
        assertEquals(0x9998, (int) ble.simConnect("SHORT", ""));
        // no reader comes: the SDK reports 27 and the connect fails
        assertEquals(0x9998, (int) ble.simConnect("AABBCCDDEEFF", "1234"));
    }

    @Test
    public void wrongPinCountsDownAndLocks() {
        formatAndConnect();
        // Each wrong PIN lowers the count in the low nibble: 5 tries become 0x63C4, then 0x63C3.
        assertEquals(0x63C4, (int) manager.simVerifyPin("000000"));
        assertEquals(0x63C3, (int) manager.simVerifyPin("000000"));
        // a right PIN restores the count
        assertEquals(0, (int) manager.simVerifyPin(USER_PIN));
        // Five wrong tries from a restored count of 5 give 0x63C4 down to 0x63C0, so left equals
        // the tries still remaining.
        for (int left = 4; left >= 0; left--) {
            assertEquals(0x63C0 | left, (int) manager.simVerifyPin("000000"));
        }
        // With no tries left, even the right PIN is refused with 0x6983.
        assertEquals(0x6983, (int) manager.simVerifyPin(USER_PIN));
    }

    @Test
    public void unlockSetsANewUserPin() {
        formatAndConnect();
        // Five wrong PINs use up every try and lock the user PIN.
        for (int i = 0; i < 5; i++) {
            manager.simVerifyPin("000000");
        }
        assertEquals(0, (int) manager.simDisConnect());
        // The admin PIN unlock sets 654321 as the user PIN; the test disconnects before it and
        // connects again afterwards.
        assertEquals(0, (int) manager.simUnlockPin("AABBCCDDEEFF", "", "caCert", "654321", ADMIN_PIN,
                new SKFInterface.WrapedInteger()));
        assertEquals(0, (int) manager.simConnectDevice("AABBCCDDEEFF", ""));
        // The old PIN now fails with four tries left, which shows the unlock also restored the
        // count to 5.
        assertEquals(0x63C4, (int) manager.simVerifyPin(USER_PIN));
        assertEquals(0, (int) manager.simVerifyPin("654321"));
    }

    @Test
    public void changePinTakesTheOldPin() {
        formatAndConnect();
        SKFInterface.WrapedInteger retry = new SKFInterface.WrapedInteger();
        // Type 1 changes the PIN that simVerifyPin checks: afterwards the old PIN fails and 246810
        // succeeds.
        assertEquals(0, (int) manager.simChangePin("AABBCCDDEEFF", "", "caCert", 1, USER_PIN, "246810", retry));
        assertEquals(0, (int) manager.simConnectDevice("AABBCCDDEEFF", ""));
        assertEquals(0x63C4, (int) manager.simVerifyPin(USER_PIN));
        assertEquals(0, (int) manager.simVerifyPin("246810"));
    }

    @Test
    public void createP10MakesAContainerWithAnSm2KeyAndSignsTheRequest() throws Exception {
        String p10 = p10();
        PKCS10CertificationRequest request = new PKCS10CertificationRequest(Base64.decode(p10, Base64.DEFAULT));
        assertEquals(new X500Name(SUBJECT), request.getSubject());
        // the request carries the key the card exports for the container
        byte[] pub = Base64.decode(exportSignPubKey(), Base64.DEFAULT);
        byte[] point = request.getSubjectPublicKeyInfo().getPublicKeyData().getBytes();
        // Bytes 4..68 of the exported blob are X|Y, and bytes 1..65 of the request's key skip the
        // leading point-format byte, so the two 64-byte ranges must match.
        assertArrayEquals(Arrays.copyOfRange(pub, 4, 68), Arrays.copyOfRange(point, 1, 65));
        // The request's signature verifies under its own key, so the card signed it with the
        // container's key.
        assertTrue(request.isSignatureValid(new JcaContentVerifierProviderBuilder()
                .setProvider(new BouncyCastleProvider()).build(request.getSubjectPublicKeyInfo())));
    }

    @Test
    public void updateP10SignsARequestForTheSameKey() throws Exception {
        p10();
        StringBuilder p10 = new StringBuilder();
        // No new key is made, so the updated request carries the same exported public key along
        // with a valid signature.
        assertEquals(0, (int) manager.simUpdateP10("caCert", 256, SUBJECT, p10, new PackedInteger()));
        PKCS10CertificationRequest request = new PKCS10CertificationRequest(Base64.decode(p10.toString(), Base64.DEFAULT));
        byte[] pub = Base64.decode(exportSignPubKey(), Base64.DEFAULT);
        assertArrayEquals(Arrays.copyOfRange(pub, 4, 68),
                Arrays.copyOfRange(request.getSubjectPublicKeyInfo().getPublicKeyData().getBytes(), 1, 65));
        assertTrue(request.isSignatureValid(new JcaContentVerifierProviderBuilder()
                .setProvider(new BouncyCastleProvider()).build(request.getSubjectPublicKeyInfo())));
    }

    @Test
    public void signDataVerifiesWithTheExportedKey() {
        p10();
        String pubKey = exportSignPubKey();
        // the card hashes SM3(Z(ID, key) | message), then signs that digest
        SIMHASH hash = new SIMHASH();
        // The 16-byte user id and the public key let the card compute Z before hashing the
        // message.
        assertEquals(0, (int) manager.simHashInit("HASH_SM3", "1234567812345678", 16, pubKey, hash));
        assertEquals(0, (int) manager.simHashUpdate(hash, "sign me", 7));
        StringBuilder digest = new StringBuilder();
        PackedInteger size = new PackedInteger();
        // 32 is the SM3 digest size in bytes.
        size.setValue(32);
        assertEquals(0, (int) manager.simHashFinal(hash, digest, size));
        // The digest comes back as hex, while simSignData takes it as Base64 of the 32 raw bytes.
        String e = Base64.encodeToString(Hex.decode(digest.toString()), Base64.DEFAULT);
        StringBuilder signature = new StringBuilder();
        assertEquals(0, (int) manager.simSignData("caCert", e, 32, signature, new PackedInteger()));

        // BouncyCastle computes Z itself from DEFAULT_ID and the key, so it verifies over the
        // message rather than over the card's digest. PlainDSAEncoding reads the signature as raw
        // r|s.
        SM2Signer verifier = new SM2Signer(PlainDSAEncoding.INSTANCE, new SM3Digest());
        verifier.init(false, new ParametersWithID(sm2Key(pubKey), DEFAULT_ID));
        byte[] message = "sign me".getBytes(StandardCharsets.UTF_8);
        verifier.update(message, 0, message.length);
        assertTrue(verifier.verifySignature(Base64.decode(signature.toString(), Base64.DEFAULT)));
        // and the card's own check of it
        assertEquals(0, (int) manager.simVerifySignData(e, 32, "HASH_SM3", signature.toString(), 1, pubKey));
    }

    @Test
    public void installedSm2KeyFromTheEnvelopeDecrypts() throws Exception {
        p10();
        String signPub = exportSignPubKey();
        // the CA's envelope: a new encryption key pair whose private key is under an SM4 key,
        // and that SM4 key SM2-encrypted to the container's sign key
        X9ECParameters x9 = GMNamedCurves.getByName("sm2p256v1");
        ECKeyPairGenerator generator = new ECKeyPairGenerator();
        generator.init(new ECKeyGenerationParameters(new ECDomainParameters(x9.getCurve(), x9.getG(), x9.getN()), new SecureRandom()));
        AsymmetricCipherKeyPair enc = generator.generateKeyPair();
        // The private scalar is left-padded with zeros to 64 bytes so it splits into four SM4
        // blocks.
        byte[] d = BigIntegers.asUnsignedByteArray(64, ((ECPrivateKeyParameters) enc.getPrivate()).getD());
        ECPoint q = ((ECPublicKeyParameters) enc.getPublic()).getQ().normalize();
        byte[] symKey = new byte[16];
        new SecureRandom().nextBytes(symKey);
        SM4Engine sm4 = new SM4Engine();
        sm4.init(true, new KeyParameter(symKey));
        byte[] encPri = new byte[64];
        // Four 16-byte blocks, each encrypted on its own with the SM4 key, with no chaining
        // between blocks.
        for (int off = 0; off < 64; off += 16) {
            sm4.processBlock(d, off, encPri, off);
        }
        SM2Engine sm2 = new SM2Engine(SM2Engine.Mode.C1C3C2);
        sm2.init(true, new ParametersWithRandom(sm2Key(signPub), new SecureRandom()));
        // C1C3C2 output for a 16-byte key is 1 + 64 + 32 + 16 = 113 bytes: a prefix byte, C1 as
        // X|Y, the 32-byte C3 and the 16-byte C2.
        byte[] c = sm2.processBlock(symKey, 0, 16);
        // 12 + 4 + 64 + 4 + 64 + 96 + 4 + 16 = 264 bytes. These are three header ints, then 64
        // with the SM4-encrypted key, then 256 with the public X|Y. C1|C3 follows without its
        // prefix byte (c[1..97)), then 16 with C2 (c[97..113)).
        ByteBuffer blob = ByteBuffer.allocate(12 + 4 + 64 + 4 + 64 + 96 + 4 + 16);
        blob.putInt(1).putInt(0x401).putInt(256).putInt(64).put(encPri).putInt(256)
                .put(q.getAffineXCoord().getEncoded()).put(q.getAffineYCoord().getEncoded())
                .put(c, 1, 96).putInt(16).put(c, 97, 16);
        assertEquals(0, (int) manager.simInstallSM2Key(signPub, "101", Base64.encodeToString(blob.array(), Base64.DEFAULT)));

        StringBuilder encPub = new StringBuilder();
        assertEquals(0, (int) manager.simExportPubKey("caCert", false, new PackedInteger(), encPub, new PackedInteger()));
        // The encryption key exported with false matches the installed public point, compared as
        // X|Y without the prefix byte.
        assertArrayEquals(Arrays.copyOfRange(q.getEncoded(false), 1, 65),
                Arrays.copyOfRange(Base64.decode(encPub.toString(), Base64.DEFAULT), 4, 68));
        // encrypted to that key, decrypted by the card
        StringBuilder cipher = new StringBuilder();
        assertEquals(0, (int) manager.simExtEccEncrypt(encPub.toString(), "secret".getBytes(StandardCharsets.UTF_8), cipher, new PackedInteger()));
        // A 4-byte big-endian 256 goes in front of the ciphertext before simSM2prikeyDecrypt gets
        // it.
        byte[] blockLen = {0, 0, 1, 0};
        byte[] in = org.bouncycastle.util.Arrays.concatenate(blockLen, Base64.decode(cipher.toString(), Base64.DEFAULT));
        StringBuilder plain = new StringBuilder();
        assertEquals(0, (int) manager.simSM2prikeyDecrypt("caCert", Base64.encodeToString(in, Base64.DEFAULT), plain, new PackedInteger()));
        assertEquals("secret", new String(Base64.decode(plain.toString(), Base64.DEFAULT), StandardCharsets.UTF_8));
    }

    @Test
    public void installedCertificateReadsBack() {
        p10();
        String pubKey = exportSignPubKey();
        // 300 bytes following i × 7 truncated to a byte, so any shift or cut in the read-back
        // shows up.
        byte[] cert = new byte[300];
        for (int i = 0; i < cert.length; i++) {
            cert[i] = (byte) (i * 7);
        }
        assertEquals(0, (int) manager.simInstallCertInfo(true, 0, pubKey, Base64.encodeToString(cert, Base64.DEFAULT)));
        StringBuilder read = new StringBuilder();
        PackedInteger size = new PackedInteger();
        assertEquals(0, (int) manager.simReadCertInfo("caCert", true, read, size));
        assertArrayEquals(cert, Base64.decode(read.toString(), Base64.DEFAULT));
    }

    @Test
    public void certificateInstalledAfterTheRequestGoesIntoItsContainer() {
        p10();
        byte[] cert = new byte[100];
        // 100 bytes of 0x5A, which must reappear at bytes 4..104 of the export after its 4-byte
        // length.
        Arrays.fill(cert, (byte) 0x5A);
        assertEquals(0, (int) manager.simInstallCert(true, Base64.encodeToString(cert, Base64.DEFAULT)));
        // 80 4E export certificate, P2 1 sign: application 1, container 1 → length, certificate, 9000
        byte[] exported = manager.simSendApdu("804E0001040001" + "0001", false);
        assertArrayEquals(cert, Arrays.copyOfRange(exported, 4, 104));
    }

    @Test
    public void hashOnTheCardIsSm3() {
        formatAndConnect();
        SIMHASH hash = new SIMHASH();
        // With no user id and no public key, the card hashes the message alone, without Z.
        assertEquals(0, (int) manager.simHashInit("HASH_SM3", null, 0, null, hash));
        assertEquals(0, (int) manager.simHashUpdate(hash, "abc", 3));
        StringBuilder out = new StringBuilder();
        PackedInteger size = new PackedInteger();
        size.setValue(32);
        assertEquals(0, (int) manager.simHashFinal(hash, out, size));
        // The expected value is the SM3 digest of "abc".
        assertEquals("66c7f0f462eeedd9d1f2d46bdc10e4e24167c4875cf2f7a2297da02b8f4ba8e0", out.toString());
    }

    @Test
    public void rawApduGoesToTheCard() {
        formatAndConnect();
        // Le 0x10 asks for 16 bytes, so the reply is those 16 bytes plus the 2-byte status word
        // 9000, 18 in all.
        byte[] random = manager.simSendApdu("8050000010", false);
        assertEquals(18, random.length);
        assertArrayEquals(Hex.decode("9000"), Arrays.copyOfRange(random, 16, 18));
    }
}
