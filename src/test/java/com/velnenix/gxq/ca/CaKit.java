package com.velnenix.gxq.ca;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.dalroza.simeidlib.presenter.SaveKeyboadFragment;
import com.valrevia.sim.card.SimCard;
import com.velnenix.gxq.ca.service.CALifeCycleChangeProvider;
import com.velnenix.gxq.ca.service.CASimCardProvider;
import com.velnenix.gxq.ca.util.Base64BitmapUtil;
import com.velnenix.gxq.ca.util.PinUtil;
import com.velnenix.gxq.eid.common.HttpRequest;
import com.velnenix.gxq.eid.interfac.UserImpl;
import com.velnenix.gxq.service.SIMManagerProvider;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import cn.com.valrevia.kpikey.manager.SimCaManager;
import example.backend.BackendServer;

/** What the certificate and signing tests share: the stand-ins, an account, a face, a PIN typed, a SIM certificate. */
public final class CaKit {
    public static final String CORE = "http://ca-service.example:9538/gxq-core/";
    public static final String PIN = "123456";

    private CaKit() {
    }

    /** The backend, a blank SIM card behind the OMA stand-in (NFC on), the device auth key both share. */
    public static BackendServer standIns() {
        System.setProperty("valrevia.sim.authKey", "00112233445566778899AABBCCDDEEFF");
        SimCard.reset();
        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        SIMManagerProvider.getInstance(app()).closeSimManager();
        try {
            return BackendServer.start();
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    public static android.app.Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static SharedPreferences admin() {
        return app().getSharedPreferences("admin", Context.MODE_PRIVATE);
    }

    public static <T> T await(Supplier<T> what) throws InterruptedException {
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            T t = what.get();
            if (t != null) {
                return t;
            }
            Thread.sleep(50);
        }
        return null;
    }

    public static String awaitToast(String expected) throws InterruptedException {
        return await(() -> {
            String t = ShadowToast.getTextOfLatestToast();
            return t != null && t.contains(expected) ? t : null;
        });
    }

    /** A face picture of one colour (the backend compares faces by colour), Base64 as the face screens give it. */
    public static String face(int colour) {
        Bitmap bitmap = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(colour);
        return Base64BitmapUtil.bitmapToBase64(bitmap);
    }

    /** The face screen an activity started answers with this face. */
    public static void answerFace(Activity activity, String face) throws InterruptedException {
        Intent asked = await(() -> shadowOf(activity).getNextStartedActivity());
        shadowOf(activity).receiveResult(asked, Activity.RESULT_OK, new Intent().putExtra("faceImg", face));
    }

    /** Types a PIN on the keyboard the activity shows. */
    public static void typePin(FragmentActivity activity, String pin) throws InterruptedException {
        SaveKeyboadFragment keyboard = await(() ->
                (SaveKeyboadFragment) activity.getSupportFragmentManager().findFragmentByTag("keyBoard"));
        for (char c : pin.toCharArray()) {
            keyboard.press(String.valueOf(c));
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** An ID card number: the 17 digits given and their check digit. */
    public static String id(String digits17) {
        int[] weights = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
        int sum = 0;
        for (int i = 0; i < 17; i++) {
            sum += (digits17.charAt(i) - '0') * weights[i];
        }
        return digits17 + "10X98765432".charAt(sum % 11);
    }

    /** An account registered by face and logged in, kept in prefs "admin" as the login screens keep it. */
    public static String account(String name, String idNum, String phone, String face) {
        JSONObject reg = new JSONObject();
        reg.put("name", name);
        reg.put("idNum", idNum);
        reg.put("image", face);
        reg.put("password", "abc12345");
        HttpRequest.sendPost(CORE + "app/registerByFace", reg.toJSONString());
        Map<String, String> login = new HashMap<>();
        login.put("base", idNum);
        login.put("password", "abc12345");
        JSONObject data = JSON.parseObject(HttpRequest.sendPost(CORE + "app/login", login).more).getJSONObject("data");
        admin().edit().putString("userId", data.getString("userId")).putString("token", data.getString("token"))
                .putString("name", name).putString("idNum", idNum).putString("phone", phone).commit();
        return data.getString("userId");
    }

    /** A one-page PDF to sign. */
    public static byte[] pdf() throws IOException {
        try (org.apache.pdfbox.pdmodel.PDDocument doc = new org.apache.pdfbox.pdmodel.PDDocument()) {
            doc.addPage(new org.apache.pdfbox.pdmodel.PDPage());
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            doc.save(out);
            return out.toByteArray();
        }
    }

    /** A picture showing a QR code of the text, as the backend's OCR reads a photo. */
    public static File qrPicture(String text) throws Exception {
        Map<com.google.zxing.EncodeHintType, Object> hints = new HashMap<>();
        hints.put(com.google.zxing.EncodeHintType.CHARACTER_SET, "UTF-8");
        com.google.zxing.common.BitMatrix m = new com.google.zxing.qrcode.QRCodeWriter()
                .encode(text, com.google.zxing.BarcodeFormat.QR_CODE, 240, 240, hints);
        Bitmap bitmap = Bitmap.createBitmap(m.getWidth(), m.getHeight(), Bitmap.Config.ARGB_8888);
        for (int y = 0; y < m.getHeight(); y++) {
            for (int x = 0; x < m.getWidth(); x++) {
                bitmap.setPixel(x, y, m.get(x, y) ? 0xFF000000 : 0xFFFFFFFF);
            }
        }
        File file = File.createTempFile("card", ".png", app().getCacheDir());
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** The system picker an activity opened answers with this picture. */
    public static void pick(Activity activity, File picture) throws InterruptedException {
        Intent asked = await(() -> {
            org.robolectric.shadows.ShadowActivity.IntentForResult r = shadowOf(activity).getNextStartedActivityForResult();
            return r == null ? null : r.intent;
        });
        shadowOf(activity).receiveResult(asked, Activity.RESULT_OK, new Intent().setData(android.net.Uri.fromFile(picture)));
    }

    /** A file whose bytes carry the line the backend's OCR reads. */
    public static File picture(String line) throws IOException {
        File file = File.createTempFile("ocr", ".jpg", app().getCacheDir());
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(line.getBytes(StandardCharsets.UTF_8));
        }
        return file;
    }

    /** An application checked through OCR and face (J2, J5) for the logged-in account; its apply code. */
    public static String checkedApply(String face) throws IOException {
        String name = admin().getString("name", ""), idNum = admin().getString("idNum", "");
        String code = JSON.parseObject(HttpRequest.sendGet(CORE + "app/getApplyCode").more).getString("data");
        Map<String, String> form = new HashMap<>();
        form.put("applyCode", code);
        form.put("bizCode", "0");
        HttpRequest.sendSignResult(CORE + "app/recognizeIdCardFront", form, picture("name=" + name + ";idNum=" + idNum));
        HttpRequest.sendSignResult(CORE + "app/recognizeIdCardBack", form, picture("startTime=20200101;endTime=长期"));
        JSONObject check = new JSONObject();
        check.put("applyCode", code);
        check.put("bizCode", "0");
        check.put("nameText", name);
        check.put("numberText", idNum);
        check.put("startTime", "20200101");
        check.put("endTime", "长期");
        HttpRequest.sendPost(CORE + "app/checkComplexInfo", check.toJSONString());
        check.put("idPhoto", face);
        HttpRequest.sendPost(CORE + "app/faceCheck", check.toJSONString());
        return code;
    }

    /** The card's SEID and CPLC kept in prefs "admin", as the home screen (MyFragment) reads them; the CPLC. */
    public static String cardPrefs() {
        SIMManagerProvider provider = SIMManagerProvider.getInstance(app());
        provider.getSimCAManager().simConnect("", "");
        String seid = provider.getSeid().getData();
        String cplc = provider.getCarrierCode().getData();
        admin().edit().putString("cplc", cplc).putString("seid", seid).commit();
        return cplc;
    }

    /**
     * A SIM certificate as the apply job (J6) leaves it, past the TSM: the card formatted with the CA's admin
     * PIN and the user's PIN, the certificate issued from the card's P10 and installed, the applet opened
     * with the PIN halves kept, prefs openCa "00", cplc and seid as the home screen reads them.
     */
    public static void simCert(String face) throws IOException {
        SharedPreferences sp = admin();
        String name = sp.getString("name", ""), idNum = sp.getString("idNum", "");
        String applyCode = checkedApply(face);
        SIMManagerProvider provider = SIMManagerProvider.getInstance(app());
        String cplc = cardPrefs();
        SimCaManager manager = provider.getSimCAManager();
        String subject = "CN=" + name + "-" + idNum + ",OU=Personal,OU=GXQ,O=ExampleCA,ST=JiangXi,C=CN";
        Map<String, String> admin = new HashMap<>();
        admin.put("name", name);
        admin.put("useridcardnum", idNum);
        admin.put("subject", subject);
        admin.put("base64Image", face);
        String adminPin = CALifeCycleChangeProvider.loadAdminPin(admin, CORE + "ca", 0).getString("adminPin");
        if (manager.simFormat("", "", "caCert", adminPin, 5, PIN, 5) != 0 || manager.simConnectDevice("", "") != 0) {
            throw new AssertionError("card format");
        }
        Map<String, String> apply = new HashMap<>();
        apply.put("applyCode", applyCode);
        apply.put("bizCode", "0");
        apply.put("username", name);
        apply.put("useridcardnum", idNum);
        apply.put("phone", sp.getString("phone", ""));
        apply.put("subject", subject);
        apply.put("photoImage", face);
        new CASimCardProvider().verifyPin(manager, PIN);
        String code = new CASimCardProvider().applyOrUpdateCert(manager, apply, CORE + "ca", 0).getCode();
        manager.simDisConnect();
        if (!"00".equals(code)) {
            throw new AssertionError("certificate install: " + code);
        }
        JSONObject pinEnc = new PinUtil().pinEnc(PIN);
        app().getSharedPreferences("simeid_SM4", Context.MODE_PRIVATE).edit()
                .putString("pinKey", pinEnc.getString("pinKey")).putString("pin1Enc", pinEnc.getString("pin1Enc")).commit();
        if (!new UserImpl(app()).openSimCa(sp.getString("userId", ""), cplc, "2", sp.getString("phone", ""),
                sp.getString("seid", ""), pinEnc.getString("pin0Enc"))) {
            throw new AssertionError("openCa");
        }
        sp.edit().putString("openCa", "00").putString("caType", "0").putString("faceImage", face).commit();
    }
}
