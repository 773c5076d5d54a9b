/*
 * Tests SKFServices calls directly against a card prepared in setUp. The card has application
 * "caCert", a container of the same name holding an SM2 key, and PINs with five tries each. Each
 * test makes its own SKFServices, connects and opens the application where the call needs it, and
 * expects status 0x9000 on success. Covered are an SM4-CBC round trip with a session key checked
 * against BouncyCastle, retry counts after wrong PINs, a local RC4 round trip, and changing the
 * device auth key.
 */
package cn.com.valrevia.SKFService.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageManager;

import cn.com.valrevia.kpikey.manager.SimCaManager;
import cn.com.valrevia.kpikey.manager.SimCaMngInterface.PackedInteger;

import com.valrevia.sim.card.SimCard;

import org.bouncycastle.crypto.BufferedBlockCipher;
import org.bouncycastle.crypto.engines.SM4Engine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.PKCS7Padding;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;
import org.bouncycastle.util.encoders.Hex;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * SKF calls the SimCaManager does not make, over the OMA stand-in and the stand-in card.
 */
@RunWith(RobolectricTestRunner.class)
public class SKFServicesTest {
    private Context context;

    @Before
    public void setUp() {
        // The auth key the app connects with, set before the card is reset and formatted.
        System.setProperty("valrevia.sim.authKey", "00112233445566778899AABBCCDDEEFF");
        SimCard.reset();
        context = RuntimeEnvironment.getApplication();
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        // an application "caCert" with a container "caCert", as the app makes them
        SimCaManager manager = new SimCaManager(context);
        manager.simFormat("AABBCCDDEEFF", "", "caCert", "88888888", 5, "123456", 5);
        manager.simConnectDevice("AABBCCDDEEFF", "");
        manager.simVerifyPin("123456");
        manager.simCreateP10("caCert", 256, "CN=Test", new StringBuilder(), new PackedInteger());
        // The manager's session is closed, and each test connects again through SKFServices.
        manager.simDisConnect();
    }

    @After
    public void tearDown() {
        System.clearProperty("valrevia.sim.authKey");
        SimCard.reset();
    }

    @Test
    public void sm4CbcWithASessionKeyRoundTrips() throws Exception {
        SKFServices services = new SKFServices(context);
        assertEquals(0x9000, (int) services.SKF_ConnectDev("", services.getDevHandle()));
        SKFInterface.HAPPLICATION app = new SKFInterface.HAPPLICATION();
        assertEquals(0x9000, (int) services.SKF_OpenApplication(services.getDevHandle(), "caCert", app));
        assertEquals(0x9000, (int) services.SKF_OpenContainer(app, "caCert", new SKFInterface.HCONTAINER()));
        byte[] key = Hex.decode("0123456789abcdeffedcba9876543210");
        byte[] iv = Hex.decode("000102030405060708090a0b0c0d0e0f");
        SKFInterface.HANDLE hKey = new SKFInterface.HANDLE();
        // The same algorithm id 0x402 goes to SetSymmKey and EncryptInit, and the session key's
        // handle comes back in hKey.
        assertEquals(0x9000, (int) services.SKF_SetSymmKey(services.getDevHandle(), key, 0x402, hKey));

        // 21 bytes is not a multiple of the 16-byte block, so padding adds 11 bytes. The
        // ciphertext is then 32 bytes, which fits the 64-byte out buffer.
        byte[] plain = "twenty-one characters".getBytes(StandardCharsets.US_ASCII);
        assertEquals(0x9000, (int) services.SKF_EncryptInit(hKey, new SKFInterface.PBlOCKCIPHERPARAM(0x402, iv, 16, 1, 0)));
        byte[] out = new byte[64];
        SKFInterface.WrapedInteger len = new SKFInterface.WrapedInteger();
        assertEquals(0x9000, (int) services.SKF_Encrypt(hKey, plain, plain.length, out, len));
        byte[] cipher = Arrays.copyOf(out, len.getValue());

        // The expected ciphertext comes from BouncyCastle SM4 in CBC mode with PKCS#7 padding
        // under the same key and IV, so the card side must pad the same way to match.
        BufferedBlockCipher sm4 = new PaddedBufferedBlockCipher(CBCBlockCipher.newInstance(new SM4Engine()), new PKCS7Padding());
        sm4.init(true, new ParametersWithIV(new KeyParameter(key), iv));
        byte[] expected = new byte[sm4.getOutputSize(plain.length)];
        int n = sm4.processBytes(plain, 0, plain.length, expected, 0);
        n += sm4.doFinal(expected, n);
        assertArrayEquals(Arrays.copyOf(expected, n), cipher);

        // out and len are reused: the decrypted bytes overwrite the ciphertext, and len becomes
        // 21.
        assertEquals(0x9000, (int) services.SKF_DecryptInit(hKey, new SKFInterface.PBlOCKCIPHERPARAM(iv, 16, 1, 0)));
        assertEquals(0x9000, (int) services.SKF_Decrypt(hKey, cipher, cipher.length, out, len));
        assertArrayEquals(plain, Arrays.copyOf(out, len.getValue()));
    }

    @Test
    public void aWrongPinLeavesItsTriesInTheRetryCount() {
        SKFServices services = new SKFServices(context);
        assertEquals(0x9000, (int) services.SKF_ConnectDev("", services.getDevHandle()));
        SKFInterface.HAPPLICATION app = new SKFInterface.HAPPLICATION();
        assertEquals(0x9000, (int) services.SKF_OpenApplication(services.getDevHandle(), "caCert", app));
        SKFInterface.WrapedInteger retry = new SKFInterface.WrapedInteger();
        // With the wrong admin PIN "00000000", the five tries set at format drop to four. The
        // count is returned both as 0x63C4 (low nibble 4) and in retry.
        assertEquals(0x63C4, (int) services.SKF_UnblockPIN(app, "00000000", "654321", retry));
        assertEquals(4, (int) retry.getValue());
        SKFInterface.WrapedInteger userRetry = new SKFInterface.WrapedInteger();
        // Type 1 with a wrong PIN likewise turns five tries into four.
        assertEquals(0x63C4, (int) services.SKF_ChangePIN(app, 1, "000000", "654321", userRetry));
        assertEquals(4, (int) userRetry.getValue());
    }

    @Test
    public void rc4EncryptsAndDecryptsLocally() {
        // No SKF_ConnectDev precedes the RC4 calls, so they run without a card session.
        SKFServices services = new SKFServices(context);
        // Nine bytes, the length of "Plaintext", since RC4 output is as long as its input.
        byte[] out = new byte[9];
        SKFInterface.WrapedInteger len = new SKFInterface.WrapedInteger();
        assertEquals(0x9000, (int) services.SKF_RC4Encrypt("Key", "Plaintext", out, len));
        assertArrayEquals(Hex.decode("bbf316e8d940af0ad3"), out);
        StringBuilder plain = new StringBuilder();
        assertEquals(0x9000, (int) services.SKF_RC4Decrypt(out, "Key", plain));
        assertEquals("Plaintext", plain.toString());
    }

    @Test
    public void changedAuthKeyAuthenticatesTheDevice() {
        SKFServices services = new SKFServices(context);
        assertEquals(0x9000, (int) services.SKF_ConnectDev("", services.getDevHandle()));
        String newKey = "A0A1A2A3A4A5A6A7A8A9AAABACADAEAF";
        // 32 bytes: the new key followed by the key the card holds now, with 16 passed as the
        // length.
        byte[] keys = Hex.decode(newKey + "00112233445566778899AABBCCDDEEFF");
        assertEquals(0x9000, (int) services.SKF_ChangeAuthKey(services.getDevHandle(), keys, 16));
        // the old key no longer authenticates, the new one does
        assertEquals(0x6300, (int) new SimCaManager(context).simConnectDevice("AABBCCDDEEFF", ""));
        // Only once the property carries the new key does a fresh manager connect with status 0.
        System.setProperty("valrevia.sim.authKey", newKey);
        assertEquals(0, (int) new SimCaManager(context).simConnectDevice("AABBCCDDEEFF", ""));
    }
}
