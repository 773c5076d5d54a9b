/*
 * Drives SoftCertControlPro's soft certificate calls against the locally started BackendServer
 * and, in one test, a LicenceServer. setUp clears SoftCertOpr's static certSupport and the
 * singleton's pkcs1Signer by reflection, so handles set by one test are not seen by the next;
 * openKeyStore then builds the toolkit key store and puts both handles back. The helpers follow
 * the app's order: fetch the admin PIN, open the key store under it, set the user PIN, then apply
 * with an apply code that has passed the ID card and face steps. Later calls read, sign with,
 * extend, unblock and revoke that stored certificate.
 */
package com.dalroza.softsdk.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import cn.com.talvevo.android.ida.util.ini.PKIConstant;
import cn.com.talvevo.mctk.cert.support.CertSupport;
import cn.com.talvevo.mctk.common.constant.PNXConfigConstant;
import cn.com.talvevo.mctk.common.handler.HandlerTypeEnum;
import cn.com.talvevo.mctk.common.init.PNXClientContext;
import cn.com.talvevo.mctk.crypto.support.PKCS1Signer;

import com.alibaba.fastjson.JSONObject;

import java.lang.reflect.Field;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.PublicKey;
import java.security.Security;
import java.security.Signature;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import example.backend.BackendServer;
import example.licence.LicenceServer;

/**
 * The app's soft certificate jobs through SoftCertControlPro, against the backend stand-in's
 * soft CA, just behind the client toolkit's licence check: the key store and signer that
 * SoftCertOpr takes from the toolkit once initKeyStore("SDKEY", "JITMODEL") has passed the check
 * are set up as that code does it. The check itself stays: every SoftCertControlPro call still runs
 * initKeyStore, which refuses (here at once, on the main thread), and SoftCertOpr goes on with the
 * handles it holds, as it does after any refused initPinKeyStore.
 */
@RunWith(RobolectricTestRunner.class)
public class SoftCertControlProTest {
    /**
     * CA serves the admin PIN and the certificate application; CERT_SERVER serves the extend,
     * unblock and revoke calls.
     */
    private static final String CA = "http://ca-server.example:9538/gxq-core/";
    private static final String CERT_SERVER = "http://certserver.example:9538/gxq-core/";
    private static final String NAME = "张三";
    private static final String ID = "360102199003070014";
    /**
     * The CN is name, ID number and phone joined by '-'; readsTheCertificateInfo cuts the name
     * back out from index 3, just past "CN=", to the first '-'.
     */
    private static final String DN = "CN=" + NAME + "-" + ID + "-13800138000,OU=Personal,OU=GXQ,O=ExampleCA,ST=JiangXi,C=CN";
    private static final String FACE = "face of " + NAME;
    private static final String PIN = "135790";

    /**
     * One shared instance for every test; the handles it uses are held in SoftCertOpr, which setUp
     * clears.
     */
    private final SoftCertControlPro soft = SoftCertControlPro.getInstance();
    private final OkHttpClient http = new OkHttpClient();
    private BackendServer backend;
    private Context ctx;

    @Before
    public void setUp() throws Exception {
        // Added only when absent, since setUp runs before every test in the same JVM.
        if (Security.getProvider("BC") == null) {
            Security.addProvider(new BouncyCastleProvider());
        }
        backend = BackendServer.start();
        ctx = RuntimeEnvironment.getApplication();
        // A null owner sets the static certSupport field; pkcs1Signer is an instance field of the
        // SoftCertOpr singleton.
        setField(null, "certSupport", null);
        setField(SoftCertOpr.getInstance(), "pkcs1Signer", null);
    }

    private static void setField(Object owner, String name, Object value) throws Exception {
        // Only SoftCertOpr's own declared fields are found; a renamed field makes every test fail
        // in setUp with NoSuchFieldException.
        Field f = SoftCertOpr.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(owner, value);
    }

    /**
     * What SoftCertOpr.initPinKeyStore does past the licence check: the admin PIN, the body of
     * initKeyStore("SDKEY", "JITMODEL") (the key store over the safe module), and the CertSupport
     * PNXCertContext.createCertSupport hands over with the certificate handler on that store.
     */
    private void openKeyStore(String adminPin) throws Exception {
        PNXClientContext pnx = PNXClientContext.getInstance(ctx, "");
        // The toolkit's cache directory is pointed at the app's files directory before the key
        // store starts.
        PNXConfigConstant.CACHEDIR = ctx.getFilesDir().getPath();
        PKIConstant.setJAdminPassword(adminPin);
        // Three toolkit classes named HardHandler, from the common, cert and crypto packages, are
        // all used here, hence the fully qualified names.
        cn.com.talvevo.mctk.common.handler.HardHandler keyStore = new cn.com.talvevo.mctk.common.handler.HardHandler();
        keyStore.setContext(ctx);
        PKIConstant.setAndroidContext(ctx);
        PKIConstant.setJHardType("JITMODEL");
        // initialize runs only after the context and the JITMODEL hard type have been set.
        keyStore.initialize();

        cn.com.talvevo.mctk.cert.handler.HardHandler certHandler = new cn.com.talvevo.mctk.cert.handler.HardHandler(pnx);
        certHandler.setHandlerType(HandlerTypeEnum.HADR);
        certHandler.setBind("");
        certHandler.setContext(ctx);
        // The cert handler and the crypto handler below share this key store's storage manager, so
        // both work on the same store.
        certHandler.setStorageManager(keyStore.getStorageManager());
        CertSupport certSupport = new CertSupport();
        certSupport.setbind(ctx, "");
        certSupport.setCertHandler(certHandler);
        setField(null, "certSupport", certSupport);

        // what PNXCryptoContext.createPKCS1Signer hands to initPKCS1Signer
        cn.com.talvevo.mctk.crypto.handler.HardHandler cryptoHandler = new cn.com.talvevo.mctk.crypto.handler.HardHandler(pnx);
        cryptoHandler.setHandlerType(HandlerTypeEnum.HADR);
        cryptoHandler.setBind("");
        cryptoHandler.setContext(ctx);
        cryptoHandler.setStorageManager(keyStore.getStorageManager());
        PKCS1Signer pkcs1Signer = new PKCS1Signer();
        pkcs1Signer.setbind(ctx, "");
        pkcs1Signer.setHandler(cryptoHandler);
        // Set on the singleton instance, unlike certSupport, which is static.
        setField(SoftCertOpr.getInstance(), "pkcs1Signer", pkcs1Signer);
    }

    /** the identity SoftApplyCA and SoftShowCa send for the admin PIN, with the user's face */
    private static Map<String, String> identity() {
        Map<String, String> map = new HashMap<>();
        map.put("name", NAME);
        map.put("useridcardnum", ID);
        map.put("base64Image", FACE);
        map.put("subject", DN);
        return map;
    }

    private String adminPin() {
        // Code "0" means the CA handed out a PIN; otherwise the returned message becomes the
        // assertion text.
        Map<String, String> result = soft.loadAdminPin(CA + "ca/soft/loadAdminPin", identity());
        assertEquals(result.get("message"), "0", result.get("code"));
        return result.get("adminPin");
    }

    private JSONObject post(String path, RequestBody body) throws Exception {
        // try-with-resources closes the response, and the body is parsed as JSON whatever the HTTP
        // status was.
        try (Response response = http.newCall(new Request.Builder().url(CA + path).post(body).build()).execute()) {
            return JSONObject.parseObject(response.body().string());
        }
    }

    private JSONObject upload(String path, String applyCode, String text) throws Exception {
        // The uploaded "card.jpg" holds UTF-8 text rather than image bytes, and bizCode is fixed
        // to SOFT.
        return post(path, new MultipartBody.Builder().setType(MultipartBody.FORM).addFormDataPart("applyCode", applyCode)
                .addFormDataPart("bizCode", "SOFT").addFormDataPart("file", "card.jpg",
                        RequestBody.create(MediaType.parse("image/jpeg"), text.getBytes(StandardCharsets.UTF_8))).build());
    }

    /** an apply code the server has seen the ID card and the face for (the screens before SoftApplyCA's apply) */
    private String readyApplyCode() throws Exception {
        // The new apply code comes back in the "data" field; each following step must answer code
        // 0 before the next one runs.
        String code = post("app/getApplyCode", new FormBody.Builder().build()).getString("data");
        // The front side sends the name and ID number as text, and the back side sends the
        // validity period, which checkComplexInfo then repeats.
        assertEquals(0, upload("app/recognizeIdCardFront", code, "name=" + NAME + ";idNum=" + ID).getIntValue("code"));
        assertEquals(0, upload("app/recognizeIdCardBack", code, "startTime=20200101;endTime=长期").getIntValue("code"));
        assertEquals(0, post("app/checkComplexInfo", new FormBody.Builder().add("applyCode", code).add("nameText", NAME)
                .add("numberText", ID).add("startTime", "20200101").add("endTime", "长期").build()).getIntValue("code"));
        assertEquals(0, post("app/faceCheck", new FormBody.Builder().add("applyCode", code).add("nameText", NAME)
                .add("numberText", ID).add("idPhoto", FACE).build()).getIntValue("code"));
        return code;
    }

    /** SoftApplyCA's order: admin PIN, key store under it, the user PIN set with it, the certificate */
    private ResponseResult apply(String applyCode) throws Exception {
        String adminPin = adminPin();
        openKeyStore(adminPin);
        // The user PIN set here under the admin PIN is the same one applyCert uses next.
        assertTrue(soft.resetUserPin(PIN, ctx, adminPin));
        Map<String, String> map = new HashMap<>();
        map.put("applyCode", applyCode);
        map.put("bizCode", "SOFT");
        map.put("username", NAME);
        map.put("useridcardnum", ID);
        map.put("phone", "13800138000");
        map.put("subject", DN);
        map.put("photoImage", FACE);
        return soft.applyCert(map, CA + "ca/soft/certApplyOrUpdate", PIN);
    }

    private static X509CertificateHolder cert(CertInfo info) throws Exception {
        // The MIME decoder skips line breaks, so a wrapped Base64 certificate still decodes.
        return new X509CertificateHolder(Base64.getMimeDecoder().decode(info.getBase64Cert()));
    }

    @Test
    public void theLicenceCheckRefusesToOpenTheKeyStore() throws Exception {
        // Its port is handed to the toolkit through the mctk.lic.host and mctk.lic.port system
        // properties.
        LicenceServer licence = new LicenceServer(0);
        System.setProperty("mctk.lic.host", "localhost");
        System.setProperty("mctk.lic.port", String.valueOf(licence.getPort()));
        String adminPin = adminPin();
        // SoftApplyCA opens the key store on a worker thread; the licence is never fetched on the main thread
        ExecutorService worker = Executors.newSingleThreadExecutor();
        try {
            // Both calls run on the same single worker thread, one after the other.
            assertFalse(worker.submit(() -> soft.initPinKeyStore(adminPin, ctx)).get());
            assertNull(worker.submit(() -> soft.readCertInfo(ctx)).get());
            assertEquals(2, licence.getRequests().size()); // each asked the licence server and was refused
        } finally {
            worker.shutdown();
            licence.stop();
            // The properties are cleared even when an assertion fails, so later tests do not reach
            // a stopped licence server.
            System.clearProperty("mctk.lic.host");
            System.clearProperty("mctk.lic.port");
        }
    }

    @Test
    public void theKeyStoreTakesTheAdminPinTheCaHandsOut() throws Exception {
        String adminPin = adminPin();
        // Only the key store is opened here; no certificate is applied for, so readCertInfo below
        // finds none.
        openKeyStore(adminPin);

        assertTrue(soft.resetUserPin(PIN, ctx, adminPin));
        // A PIN other than the one the CA handed out is refused.
        assertFalse(soft.resetUserPin(PIN, ctx, "not-the-admin-pin"));
        assertNull(soft.readCertInfo(ctx));
    }

    @Test
    public void appliesForACertificateTheCaIssues() throws Exception {
        ResponseResult result = apply(readyApplyCode());

        // Code "00" marks success; the data text serves as the assertion message and is checked
        // exactly below.
        assertEquals(result.getData(), "00", result.getCode());
        assertEquals("申请证书成功", result.getData());
        X509CertificateHolder cert = cert(soft.readCertInfo(ctx));
        X509CertificateHolder root = new X509CertificateHolder(backend.caCertificate());
        // The stored certificate must carry a valid signature from the backend's CA certificate.
        assertTrue(cert.isSignatureValid(new JcaContentVerifierProviderBuilder().setProvider("BC").build(root)));
    }

    @Test
    public void anApplyCodeTheServerDoesNotKnowGives12() throws Exception {
        // This apply code never went through readyApplyCode, so the server answers 12 and nothing
        // is stored.
        ResponseResult result = apply("AC-unknown");

        assertEquals("12", result.getCode());
        assertNull(soft.readCertInfo(ctx));
    }

    @Test
    public void aFailedRequestToTheCaGives04() throws Exception {
        String adminPin = adminPin();
        openKeyStore(adminPin);
        assertTrue(soft.resetUserPin(PIN, ctx, adminPin));
        Map<String, String> map = new HashMap<>();
        // Only the subject is sent, and the request goes to an endpoint that does not exist on the
        // CA host.
        map.put("subject", DN);

        assertEquals("04", soft.applyCert(map, "http://ca-server.example:9538/gxq-core/no/such/endpoint", PIN).getCode());
    }

    @Test
    public void aStrangersFaceGetsNoAdminPinAndUnblocksNothing() throws Exception {
        apply(readyApplyCode());
        Map<String, String> stranger = identity();
        // Same name and ID number, but a different face image.
        stranger.put("base64Image", "face of someone else");

        Map<String, String> result = soft.loadAdminPin(CA + "ca/soft/loadAdminPin", stranger);
        assertEquals("1", result.get("code"));
        assertNull(result.get("adminPin"));
        // The unblock attempt fails, and the user PIN still verifies afterwards, so the refused
        // unblock left it unchanged.
        assertFalse(soft.unblockPin("246810", ctx, CERT_SERVER + "ca/soft/loadAdminPin", stranger));
        assertEquals("0", soft.verifyPin(ctx, PIN).get("code"));
    }

    @Test
    public void readsTheCertificateInfo() throws Exception {
        apply(readyApplyCode());

        CertInfo info = soft.readCertInfo(ctx);
        X509CertificateHolder cert = cert(info);
        // SoftShowCa shows the name cut from the subject at 3 .. the first "-"
        assertEquals(NAME, info.getSubject().substring(3, info.getSubject().indexOf("-")));
        // The serial is stored as a hexadecimal string.
        assertEquals(cert.getSerialNumber(), new BigInteger(info.getCertSn(), 16));
        assertEquals(cert.getNotAfter(), info.getAfterDate());
        assertEquals(cert.getNotBefore(), info.getBeforeDate());
        assertNotNull(info.getCertAlias());
    }

    @Test
    public void verifiesThePinAndRefusesAWrongOne() throws Exception {
        apply(readyApplyCode());

        assertEquals("0", soft.verifyPin(ctx, PIN).get("code"));
        // This is a raw Map, so get returns Object; assertEquals compares it with the String by
        // equals.
        Map wrong = soft.verifyPin(ctx, "999999");
        assertEquals("1", wrong.get("code"));
        assertNotNull(wrong.get("message"));
    }

    @Test
    public void p1SignatureVerifiesWithTheCertificatesKey() throws Exception {
        apply(readyApplyCode());
        byte[] data = "合同 42".getBytes(StandardCharsets.UTF_8);

        Map<String, String> result = soft.p1Sign(PIN, data, ctx);

        assertEquals(result.get("message"), "0", result.get("code"));
        // The public key comes from the stored certificate, so the check below ties the signature
        // to that certificate's key pair.
        PublicKey key = new JcaX509CertificateConverter().setProvider("BC").getCertificate(cert(soft.readCertInfo(ctx))).getPublicKey();
        Signature sm2 = Signature.getInstance("SM3withSM2", "BC");
        sm2.initVerify(key);
        sm2.update(data);
        // signResult holds the Base64 SM3withSM2 signature over the same UTF-8 bytes.
        assertTrue(sm2.verify(Base64.getMimeDecoder().decode(result.get("signResult"))));
    }

    @Test
    public void extendsTheCertificate() throws Exception {
        apply(readyApplyCode());
        CertInfo before = soft.readCertInfo(ctx);

        assertEquals("00", soft.delayCert(PIN, CERT_SERVER + "ca/soft/certExtend", ctx));

        CertInfo after = soft.readCertInfo(ctx);
        // Extension yields a new certificate, with a new serial and a later end date.
        assertNotEquals(before.getCertSn(), after.getCertSn());
        assertTrue(after.getAfterDate().after(before.getAfterDate()));
    }

    @Test
    public void resetsAndUnblocksTheUserPin() throws Exception {
        apply(readyApplyCode());

        // A fresh admin PIN is fetched from the CA to set the new user PIN.
        assertTrue(soft.resetUserPin("246810", ctx, adminPin()));
        assertEquals("0", soft.verifyPin(ctx, "246810").get("code"));
        // Six wrong PINs in a row; their results are ignored.
        for (int i = 0; i < 6; i++) {
            soft.verifyPin(ctx, "999999");
        }
        // After them, even the right PIN is refused with code 1.
        assertEquals("1", soft.verifyPin(ctx, "246810").get("code"));
        // Unblocking with the user's own identity sets the PIN back to PIN, which then verifies.
        assertTrue(soft.unblockPin(PIN, ctx, CERT_SERVER + "ca/soft/loadAdminPin", identity()));
        assertEquals("0", soft.verifyPin(ctx, PIN).get("code"));
    }

    @Test
    public void revokesTheCertificateAtTheCaAndRemovesIt() throws Exception {
        apply(readyApplyCode());
        String certSn = soft.readCertInfo(ctx).getCertSn();

        // Revocation sends the user PIN and the face, and afterwards no certificate is left on the
        // device.
        assertTrue(soft.revoke(PIN, CERT_SERVER + "ca/soft/certRevoke", ctx, FACE));

        assertNull(soft.readCertInfo(ctx));
        Map<String, String> again = new HashMap<>();
        again.put("certsn", certSn);
        again.put("useridcardnum", ID);
        again.put("photoImage", FACE);
        // A second revocation of the same serial, sent straight through SoftCertReqService, is
        // refused with code 1.
        assertEquals("1", SoftCertReqService.revokeCACert(again, CERT_SERVER + "ca/soft/certRevoke").getString("code"));
    }
}
