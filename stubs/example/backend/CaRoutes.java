/*
 * Stand-in for the certificate side of the app's backend (gxq-core app/... and ca/...): apply codes with the
 * OCR of the pictures sent, the identity and face checks of an application, admin PINs, issuing, renewing and
 * revoking SIM, legal-person and soft certificates through CertAuthority, the real-name (server-held)
 * certificate, and the record of the applets opened on a card with their encrypted PIN halves.
 *
 * How a picture carries its text (the stand-in's OCR): the picture shows a QR code whose text is one line
 * "key=value;key=value" (ID card front: name, idNum; back: startTime, endTime as yyyyMMdd or 长期; business
 * licence: orgName, orgCode). A QR code survives the app's decode and JPEG re-encoding of the photo (under
 * Robolectric keep the picture below the 512 KB above which the app scales it: the shadow scaling drops the
 * pixels). An uploaded file that holds such a line in its bytes is read as well.
 */
package example.backend;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

import example.backend.BackendServer.Request;
import example.backend.BackendServer.User;
import example.backend.CertAuthority.CertRequest;
import example.backend.CertAuthority.Issued;

import static example.backend.BackendServer.checkId;
import static example.backend.BackendServer.fail;
import static example.backend.BackendServer.ok;

class CaRoutes {

    /** One application, from its apply code (存证标识) to the certificate it was used for. */
    static class Apply {
        final String code;
        String bizCode, name, idNum, startTime, endTime, orgName, orgCode;
        boolean verified, faceChecked, used;

        Apply(String code) {
            this.code = code;
        }
    }

    /** An applet opened on a card (appletId 2 SIM CA, 4 legal-person CA) or the soft certificate (3). */
    static class Applet {
        String userId, idNum, appletId, cplc = "", seid = "", phone = "", encPin, cert;
    }

    private final BackendServer server;
    final CertAuthority ca = new CertAuthority();
    private final SecureRandom random = new SecureRandom();
    final Map<String, Apply> applies = new ConcurrentHashMap<>();
    /** Admin PIN per kind and ID number: the one a card or key store was formatted with stays the same. */
    final Map<String, String> adminPins = new ConcurrentHashMap<>();
    /** Opened applets by ID number and appletId. */
    final Map<String, Applet> applets = new ConcurrentHashMap<>();

    CaRoutes(BackendServer server) {
        this.server = server;
        Map<String, java.util.function.Function<Request, Object>> routes = server.routes;
        routes.put("app/getApplyCode", r -> newApplyCode());
        routes.put("app/recognizeIdCardFront", r -> recognize(r, "name", "idNum", "nameText", "numberText"));
        routes.put("app/recognizeIdCardBack", r -> recognize(r, "startTime", "endTime", "startTime", "endTime"));
        routes.put("app/recognizeBusinessLicense", r -> recognize(r, "orgName", "orgCode", "orgName", "orgCode"));
        routes.put("app/checkComplexInfo", r -> checkInfo(r, false));
        routes.put("app/legalIdentityVerify", r -> checkInfo(r, true));
        routes.put("app/faceCheck", this::faceCheck);
        routes.put("api/cert/realNameCertApply", this::realNameCertApply);
        for (String[] kind : new String[][]{{"ca/", "sim"}, {"ca/legal/", "legal"}, {"ca/soft/", "soft"}}) {
            routes.put(kind[0] + "loadAdminPin", r -> loadAdminPin(r, kind[1]));
            routes.put(kind[0] + "certApplyOrUpdate", r -> certApply(r, kind[1]));
            routes.put(kind[0] + "certExtend", r -> certExtend(r, kind[1]));
            routes.put(kind[0] + "certRevoke", r -> certRevoke(r, kind[1]));
        }
        routes.put("app/openCa", r -> openApplet(r, r.get("encPin")));
        routes.put("app/openSoftCa", r -> openApplet(r, r.get("pin0Enc")));
        routes.put("app/hasOpen", this::hasOpen);
        routes.put("app/revokeApplet", this::revokeApplet);
        routes.put("app/updateUserEncPin", this::updateEncPin);
        routes.put("app/queryPinByFace", this::queryPinByFace);
    }

    /** A failure the screens read as "apply code invalid" (code 2). */
    private static JSONObject invalidApply() {
        JSONObject reply = fail("存证标识无效或已使用");
        reply.put("code", 2);
        return reply;
    }

    private JSONObject newApplyCode() {
        String code = String.format("AC%016X", random.nextLong());
        applies.put(code, new Apply(code));
        return ok("获取成功", code);
    }

    private Apply apply(Request r) {
        Apply apply = r.get("applyCode") == null ? null : applies.get(r.get("applyCode"));
        return apply == null || apply.used ? null : apply;
    }

    // ---- OCR ----

    private synchronized JSONObject recognize(Request r, String key1, String key2, String out1, String out2) {
        Apply apply = apply(r);
        if (apply == null) {
            return invalidApply();
        }
        byte[] file = r.files.isEmpty() ? null : r.files.containsKey("file") ? r.files.get("file") : r.files.values().iterator().next();
        Map<String, String> text = readPicture(file);
        String v1 = text.get(key1), v2 = text.get(key2);
        if (v1 == null || v2 == null) {
            return fail("未能识别证件信息");
        }
        apply.bizCode = r.get("bizCode");
        switch (key1) {
            case "name": apply.name = v1; apply.idNum = v2; break;
            case "startTime": apply.startTime = v1; apply.endTime = v2; break;
            default: apply.orgName = v1; apply.orgCode = v2; break;
        }
        apply.verified = false;
        JSONObject data = new JSONObject(true);
        data.put(out1, v1);
        data.put(out2, v2);
        return ok("识别成功", data);
    }

    /** The "key=value;..." line a picture carries: in a QR code it shows, or as a line of the file's bytes. */
    static Map<String, String> readPicture(byte[] file) {
        if (file == null || file.length == 0) {
            return Collections.emptyMap();
        }
        for (String line : new String(file, StandardCharsets.UTF_8).split("[\\r\\n\\x00]")) {
            Map<String, String> fields = parseLine(line);
            if (!fields.isEmpty()) {
                return fields;
            }
        }
        try {
            BufferedImage img = ImageIO.read(new ByteArrayInputStream(file));
            if (img == null) {
                return Collections.emptyMap();
            }
            int[] pixels = img.getRGB(0, 0, img.getWidth(), img.getHeight(), null, 0, img.getWidth());
            BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(img.getWidth(), img.getHeight(), pixels)));
            Map<DecodeHintType, Object> hints = new HashMap<>();
            hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
            hints.put(DecodeHintType.CHARACTER_SET, "UTF-8");
            return parseLine(new QRCodeReader().decode(bitmap, hints).getText());
        } catch (IOException | com.google.zxing.ReaderException | RuntimeException e) {
            return Collections.emptyMap();
        }
    }

    private static Map<String, String> parseLine(String line) {
        Map<String, String> fields = new HashMap<>();
        for (String pair : line.trim().split(";")) {
            int eq = pair.indexOf('=');
            if (eq <= 0 || !pair.substring(0, eq).matches("name|idNum|startTime|endTime|orgName|orgCode")) {
                return Collections.emptyMap();
            }
            fields.put(pair.substring(0, eq), pair.substring(eq + 1).trim());
        }
        return fields;
    }

    // ---- identity and face checks of an application ----

    private synchronized JSONObject checkInfo(Request r, boolean legal) {
        Apply apply = apply(r);
        if (apply == null) {
            return invalidApply();
        }
        if (apply.name == null || apply.startTime == null || (legal && apply.orgCode == null)) {
            return fail("请先上传证件照片");
        }
        if (!apply.name.equals(r.get("nameText")) || !apply.idNum.equals(r.get("numberText"))
                || !apply.startTime.equals(r.get("startTime")) || !apply.endTime.equals(r.get("endTime"))) {
            return fail("证件信息与识别结果不一致");
        }
        JSONObject check = checkId(apply.name, apply.idNum);
        if (check.getIntValue("code") != 0) {
            return check;
        }
        String end = apply.endTime.replaceAll("\\D", "");
        if (!apply.endTime.contains("长期") && (end.length() != 8
                || end.compareTo(new SimpleDateFormat("yyyyMMdd").format(new Date())) < 0)) {
            return fail("证件已过有效期");
        }
        if (legal && (!apply.orgCode.equals(r.get("orgCode")) || !apply.orgName.equals(r.get("orgName")))) {
            return fail("营业执照信息与识别结果不一致");
        }
        apply.verified = true;
        return ok("核验通过", null);
    }

    private synchronized JSONObject faceCheck(Request r) {
        Apply apply = apply(r);
        if (apply == null) {
            return invalidApply();
        }
        if (!apply.verified || !apply.idNum.equals(r.get("numberText")) || !apply.name.equals(r.get("nameText"))) {
            return fail("请先完成证件核验");
        }
        if (!server.sameFace(apply.idNum, r.get("idPhoto"))) {
            return fail("人脸比对失败");
        }
        apply.faceChecked = true;
        return ok("实人认证通过", null);
    }

    /** The application a certificate request belongs to, checked against the identity it carries. */
    private Apply readyApply(Request r, String name, String idNum) {
        Apply apply = apply(r);
        if (apply == null || !apply.verified || !apply.faceChecked) {
            return null;
        }
        return apply.name.equals(name) && apply.idNum.equals(idNum) ? apply : null;
    }

    private static boolean subjectNames(X500Name subject, String name, String idNum) {
        if (subject.getRDNs(BCStyle.CN).length == 0) {
            return false;
        }
        String cn = IETFUtils.valueToString(subject.getRDNs(BCStyle.CN)[0].getFirst().getValue());
        return cn.equals(name + "-" + idNum) || cn.startsWith(name + "-" + idNum + "-");
    }

    private synchronized JSONObject realNameCertApply(Request r) {
        Apply apply = readyApply(r, r.get("username"), r.get("useridcardnum"));
        if (apply == null) {
            return invalidApply();
        }
        X500Name subject;
        try {
            subject = new X500Name(r.get("subject"));
        } catch (RuntimeException e) {
            return fail("证书主题格式错误");
        }
        if (!subjectNames(subject, apply.name, apply.idNum)) {
            return fail("证书主题与申请人不符");
        }
        AsymmetricCipherKeyPair pair = ca.newKeyPair();
        Issued cert = ca.issueSign(new CertRequest(subject, ((ECPublicKeyParameters) pair.getPublic()).getQ()),
                apply.idNum, apply.name, "realName", CertAuthority.yearFrom(new Date()));
        apply.used = true;
        JSONObject data = new JSONObject(true);
        data.put("certSN", cert.cert.getSerialNumber().toString(16));
        data.put("cert", base64(cert.cert));
        return ok("实名证书申请成功", data);
    }

    // ---- admin PIN, issue, renew, revoke ----

    private JSONObject loadAdminPin(Request r, String kind) {
        String name = r.get("name"), idNum = r.get("useridcardnum");
        JSONObject check = checkId(name, idNum);
        if (check.getIntValue("code") != 0) {
            return check;
        }
        if (!server.sameFace(idNum, r.get("base64Image"))) {
            return fail("人脸比对失败");
        }
        String key = ("soft".equals(kind) ? "soft/" : "card/") + idNum;
        String pin = adminPins.computeIfAbsent(key, k -> String.format("%08d", random.nextInt(100_000_000)));
        JSONObject reply = ok("获取成功", null);
        reply.put("adminPin", pin);
        return reply;
    }

    private synchronized JSONObject certApply(Request r, String kind) {
        boolean legal = "legal".equals(kind);
        String name = legal ? r.get("nameText") : r.get("username");
        String idNum = legal ? r.get("numberText") : r.get("useridcardnum");
        Apply apply = readyApply(r, name, idNum);
        if (apply == null) {
            return invalidApply();
        }
        if (legal && (!apply.verified || apply.orgCode == null || !apply.orgCode.equals(r.get("orgCode")))) {
            return fail("法人信息与申请不符");
        }
        JSONObject reply = issue(r, kind, name, idNum, CertAuthority.yearFrom(new Date()));
        if (reply.getIntValue("code") == 0) {
            apply.used = true;
        }
        return reply;
    }

    /** Issues the signing certificate of the request's p10 and, for a doubleP10, the encryption pair and certificate. */
    private JSONObject issue(Request r, String kind, String name, String idNum, Date notAfter) {
        CertRequest req;
        try {
            req = CertAuthority.readP10(r.get("p10"));
        } catch (IllegalArgumentException e) {
            return fail(e.getMessage());
        }
        if (!subjectNames(req.subject, name, idNum)) {
            return fail("证书主题与申请人不符");
        }
        Issued sign = ca.issueSign(req, idNum, name, kind, notAfter);
        JSONObject reply = ok("证书签发成功", null);
        reply.put("certSN", sign.cert.getSerialNumber().toString(16));
        reply.put("p7b", CertAuthority.p7b(sign.cert));
        if (r.get("doubleP10") != null && !r.get("doubleP10").isEmpty()) {
            AsymmetricCipherKeyPair pair = ca.newKeyPair();
            sign.encCert = ca.issueEncryption(req.subject, pair, notAfter);
            byte[] envelope = ca.envelope(pair, req.key);
            reply.put("doubleP7b", CertAuthority.p7b(sign.encCert));
            reply.put("doubleEncryptedPrivateKey", Base64.getEncoder().encodeToString(envelope));
            reply.put("sessionKeyAlg", "SM4");
            try {
                reply.put("sessionKeyData", Base64.getEncoder().encodeToString(
                        ASN1Sequence.getInstance(envelope).getObjectAt(1).toASN1Primitive().getEncoded()));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return reply;
    }

    private static boolean sameFamily(String issuedKind, String kind) {
        return "soft".equals(kind) ? "soft".equals(issuedKind) : "sim".equals(issuedKind) || "legal".equals(issuedKind);
    }

    private synchronized JSONObject certExtend(Request r, String kind) {
        Issued old = ca.find(r.get("certSN"));
        if (old == null || !old.valid() || !sameFamily(old.kind, kind)) {
            return fail("证书不存在或已失效");
        }
        if (!old.idNum.equals(r.get("useridcardnum"))) {
            return fail("证书持有人不符");
        }
        JSONObject reply = issue(r, old.kind, old.name, old.idNum, CertAuthority.yearFrom(old.cert.getNotAfter()));
        if (reply.getIntValue("code") == 0) {
            old.renewedBy = ca.find(reply.getString("certSN")).cert.getSerialNumber();
        }
        return reply;
    }

    private synchronized JSONObject certRevoke(Request r, String kind) {
        Issued cert = ca.find(r.get("certsn"));
        if (cert == null || cert.revoked || !sameFamily(cert.kind, kind)) {
            return fail("证书不存在或已注销");
        }
        if (!cert.idNum.equals(r.get("useridcardnum"))) {
            return fail("证书持有人不符");
        }
        if (!server.sameFace(cert.idNum, r.get("photoImage"))) {
            return fail("人脸比对失败");
        }
        cert.revoked = true;
        return ok("注销成功", null);
    }

    static String base64(org.bouncycastle.cert.X509CertificateHolder cert) {
        try {
            return Base64.getEncoder().encodeToString(cert.getEncoded());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- applets and their PINs ----

    private static String kindOf(String appletId) {
        return "3".equals(appletId) ? "soft" : "4".equals(appletId) ? "legal" : "sim";
    }

    private boolean holdsCert(String idNum, String kind) {
        for (Issued cert : ca.issued.values()) {
            if (cert.idNum.equals(idNum) && cert.kind.equals(kind) && cert.valid()) {
                return true;
            }
        }
        return false;
    }

    private synchronized JSONObject openApplet(Request r, String encPin) {
        User user = server.users.get(String.valueOf(r.get("userId")));
        String appletId = r.get("appletId");
        if (user == null || user.idNum.isEmpty() || appletId == null) {
            return fail("用户不存在");
        }
        if (!holdsCert(user.idNum, kindOf(appletId))) {
            return fail("该用户没有有效证书");
        }
        if (encPin == null || encPin.isEmpty()) {
            return fail("PIN数据为空");
        }
        Applet applet = new Applet();
        applet.userId = user.userId;
        applet.idNum = user.idNum;
        applet.appletId = appletId;
        applet.encPin = encPin;
        if (!"3".equals(appletId)) {
            applet.cplc = r.get("cplc") == null ? "" : r.get("cplc");
            applet.seid = r.get("seid") == null ? "" : r.get("seid");
            applet.phone = r.get("phoneNum") == null ? "" : r.get("phoneNum");
            user.cplc = applet.cplc;
            user.seid = applet.seid;
            if ("4".equals(appletId)) {
                user.legalCa = "1";
            } else {
                user.ca = "1";
            }
        }
        applets.put(user.idNum + "/" + appletId, applet);
        return ok("开通成功", null);
    }

    private Applet byCard(String cplc, String appletId) {
        for (Applet applet : applets.values()) {
            if (cplc != null && !cplc.isEmpty() && cplc.equals(applet.cplc) && applet.appletId.equals(appletId)) {
                return applet;
            }
        }
        return null;
    }

    private synchronized JSONObject hasOpen(Request r) {
        Applet applet = byCard(r.get("cplc"), r.get("appletId"));
        if (applet == null) {
            return fail("该卡未开通此应用");
        }
        String expansion = r.get("expansion");
        if (expansion != null && expansion.trim().startsWith("{")) {
            applet.cert = JSON.parseObject(expansion).getString("cert");
        }
        return ok("已开通", null);
    }

    private synchronized JSONObject revokeApplet(Request r) {
        Applet applet = byCard(r.get("cplc"), r.get("appletId"));
        if (applet == null) {
            return fail("该卡未开通此应用");
        }
        applets.remove(applet.idNum + "/" + applet.appletId);
        User user = server.users.get(applet.userId);
        if (user != null) {
            if ("4".equals(applet.appletId)) {
                user.legalCa = "";
            } else {
                user.ca = "";
            }
        }
        return ok("应用已注销", null);
    }

    private synchronized JSONObject updateEncPin(Request r) {
        Applet applet = applets.get(r.get("idNum") + "/" + r.get("appletId"));
        if (applet == null || r.get("encPin") == null || r.get("encPin").isEmpty()) {
            return fail("未开通此应用");
        }
        applet.encPin = r.get("encPin");
        return ok("更新成功", null);
    }

    private JSONObject queryPinByFace(Request r) {
        JSONObject check = checkId(r.get("name"), r.get("idNum"));
        if (check.getIntValue("code") != 0) {
            return check;
        }
        Applet applet = applets.get(r.get("idNum") + "/" + r.get("appletId"));
        if (applet == null) {
            return fail("未开通此应用");
        }
        if (!server.sameFace(r.get("idNum"), r.get("image"))) {
            return fail("人脸比对失败");
        }
        return ok("查询成功", applet.encPin);
    }
}
