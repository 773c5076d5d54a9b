/*
 * Stand-in for the signing side of the app's backend (gxq-core api/sign/..., sign/..., cert/..., ca/biz/...)
 * and for the app vendor's update check (www.app-vendor.example/check/<package>/<package>).
 * PDF documents wait for their signer in memory: a test or the start command puts one in with
 * BackendServer.addWaitSign(...). The app lists, downloads and signs them and uploads the signed file, which
 * moves the document to the signed list once PDFBox finds one signature per sign position, each by a
 * certificate this CA issued and still holds valid; a "YQ" document is signed here with the CA's own key.
 * QR sign requests (newSignRequest) and callback sign requests (newCallbackSign) are answered with an SM2
 * signature that is checked against the certificate sent, which must be one this CA issued.
 */
package example.backend;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.util.encoders.Hex;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import example.backend.BackendServer.Request;
import example.backend.BackendServer.User;
import example.backend.CertAuthority.Issued;

import static example.backend.BackendServer.checkId;
import static example.backend.BackendServer.fail;
import static example.backend.BackendServer.ok;

class SignRoutes {

    /** Where the app's screens download a document (the preview's pdfPath). */
    static final String PDF_URL = "http://sign.example:9538/gxq-core/api/sign/downloadPdfFile?recId=";

    /** A document to sign: the PDF, its sign positions (x, y, page), the signer's choices and, once signed, the result. */
    static class Doc {
        final String id, userId, clientCode, clientName, bizId, fileName, createdTime;
        final byte[] pdf;
        final List<float[]> positions;
        volatile String signType, signerIdNum, signImage, pushTime;
        volatile byte[] signed;

        Doc(String id, String userId, byte[] pdf, String fileName, String clientCode, String clientName, String bizId,
            List<float[]> positions) {
            this.id = id;
            this.userId = userId;
            this.pdf = pdf;
            this.fileName = fileName;
            this.clientCode = clientCode;
            this.clientName = clientName;
            this.bizId = bizId;
            this.positions = positions;
            this.createdTime = String.valueOf(System.currentTimeMillis());
        }
    }

    /** A QR or callback sign request: the data to sign and, once answered, the signer's certificate serial. */
    static class SignRequest {
        final String id, bizCode, bizType, data;
        volatile String signerSerial;

        SignRequest(String id, String bizCode, String bizType, String data) {
            this.id = id;
            this.bizCode = bizCode;
            this.bizType = bizType;
            this.data = data;
        }
    }

    private final BackendServer server;
    private final CaRoutes ca;
    final Map<String, Doc> docs = new ConcurrentHashMap<>();
    final Map<String, SignRequest> requests = new ConcurrentHashMap<>();
    private int nextDoc = 1;

    SignRoutes(BackendServer server, CaRoutes ca) {
        this.server = server;
        this.ca = ca;
        Map<String, java.util.function.Function<Request, Object>> routes = server.routes;
        routes.put("api/sign/querySignBizNum", this::signBizNum);
        routes.put("api/sign/queryWaitSignList", r -> list(r, false));
        routes.put("api/sign/querySignedList", r -> list(r, true));
        routes.put("api/sign/queryWaitSignInfo", this::waitSignInfo);
        routes.put("api/sign/downloadPdfFile", this::download);
        routes.put("api/sign/queryPdfSignElement", this::signElements);
        routes.put("api/sign/sendSignResult", this::sendSignResult);
        routes.put("sign/saveSignImage", this::saveSignImage);
        routes.put("cert/signerCertBind", this::signerCertBind);
        routes.put("api/sign/p1Sign", this::p1Sign);
        routes.put("ca/biz/insertSignData", this::insertSignData);
        routes.put("ca/biz/getWaitSignData", this::getWaitSignData);
        routes.put("ca/biz/sendSignResult", this::callbackSignResult);
        routes.put("check/", this::checkUpdate);
    }

    synchronized String addWaitSign(String userId, byte[] pdf, String fileName, String clientCode, String clientName,
                                    String bizId, float[]... positions) {
        String id = String.valueOf(nextDoc++);
        List<float[]> list = new ArrayList<>();
        for (float[] p : positions) {
            list.add(p.clone());
        }
        docs.put(id, new Doc(id, userId, pdf, fileName, clientCode, clientName, bizId, list));
        return id;
    }

    private Doc byBiz(String clientCode, String bizId) {
        for (Doc doc : docs.values()) {
            if (doc.bizId.equals(bizId) && doc.clientCode.equals(clientCode)) {
                return doc;
            }
        }
        return null;
    }

    private JSONObject signBizNum(Request r) {
        int wait = 0, signed = 0;
        for (Doc doc : docs.values()) {
            if (doc.userId.equals(r.get("userId"))) {
                if (doc.signed == null) {
                    wait++;
                } else {
                    signed++;
                }
            }
        }
        JSONObject data = new JSONObject(true);
        data.put("waitSignCount", wait);
        data.put("alreadySignCount", signed);
        return ok("查询成功", data);
    }

    private JSONObject list(Request r, boolean signed) {
        JSONArray data = new JSONArray();
        docs.values().stream().filter(d -> d.userId.equals(r.get("userId")) && (d.signed != null) == signed)
                .sorted((a, b) -> Integer.parseInt(a.id) - Integer.parseInt(b.id))
                .forEach(d -> data.add(describe(d)));
        return ok("查询成功", data);
    }

    /** The fields of WaitSignPdf (waiting) or PdfSignedInfo (signed). */
    private static JSONObject describe(Doc d) {
        JSONObject item = new JSONObject(true);
        if (d.signed == null) {
            item.put("id", d.id);
        }
        item.put("clientCode", d.clientCode);
        item.put("clientName", d.clientName);
        item.put("bizId", d.bizId);
        item.put("pdfPath", PDF_URL + d.id);
        item.put("pdfFileName", d.fileName);
        item.put("signType", d.signType);
        item.put("createdTime", d.createdTime);
        if (d.signed != null) {
            item.put("dealStatus", "1");
            item.put("pushTime", d.pushTime);
        }
        return item;
    }

    private JSONObject waitSignInfo(Request r) {
        Doc doc = byBiz(r.get("clientCode"), r.get("bizId"));
        if (doc == null || doc.signed != null) {
            return fail("没有待签文件");
        }
        return ok("查询成功", describe(doc));
    }

    private Object download(Request r) {
        Doc doc = docs.get(String.valueOf(r.get("recId")));
        if (doc == null) {
            return fail("文件不存在");
        }
        return doc.signed != null ? doc.signed : doc.pdf;
    }

    private JSONObject signElements(Request r) {
        Doc doc = docs.get(String.valueOf(r.get("recId")));
        if (doc == null || !doc.userId.equals(r.get("userId"))) {
            return fail("文件不存在");
        }
        JSONArray data = new JSONArray();
        for (int i = 0; i < doc.positions.size(); i++) {
            float[] p = doc.positions.get(i);
            JSONObject element = new JSONObject(true);
            element.put("id", doc.id + "-" + i);
            element.put("recId", doc.id);
            element.put("posX", p[0]);
            element.put("posY", p[1]);
            element.put("posPage", String.valueOf((int) p[2]));
            element.put("signImage", doc.signImage);
            data.add(element);
        }
        return ok("查询成功", data);
    }

    /** The owner of a document, who must be the person an ID number names. */
    private boolean ownedBy(Doc doc, String idNum) {
        User user = server.users.get(doc.userId);
        return user != null && idNum != null && idNum.equals(user.idNum);
    }

    private synchronized JSONObject saveSignImage(Request r) {
        Doc doc = byBiz(r.get("clientCode"), r.get("bizId"));
        if (doc == null || doc.signed != null || !ownedBy(doc, r.get("idNum"))) {
            return fail("没有待签文件");
        }
        String image = r.get("signImage");
        try {
            if (image == null || javax.imageio.ImageIO.read(new java.io.ByteArrayInputStream(Base64.getMimeDecoder().decode(image))) == null) {
                return fail("签名图片无效");
            }
        } catch (IOException | IllegalArgumentException e) {
            return fail("签名图片无效");
        }
        doc.signImage = image;
        return ok("保存成功", null);
    }

    private synchronized JSONObject signerCertBind(Request r) {
        Doc doc = byBiz(r.get("clientCode"), r.get("bizId"));
        if (doc == null || doc.signed != null) {
            return fail("没有待签文件");
        }
        JSONObject check = checkId(r.get("name"), r.get("idNum"));
        if (check.getIntValue("code") != 0) {
            return check;
        }
        if (!ownedBy(doc, r.get("idNum"))) {
            return fail("签署人与文件不符");
        }
        String type = r.get("signType");
        String kind = "0".equals(type) ? "card" : "1".equals(type) ? "soft" : "2".equals(type) ? "YQ" : null;
        if (kind == null) {
            return fail("签署类型错误");
        }
        if (!"YQ".equals(kind) && validCert(r.get("idNum"), kind) == null) {
            return fail("没有可用的签名证书");
        }
        doc.signType = type;
        doc.signerIdNum = r.get("idNum");
        return ok("绑定成功", null);
    }

    private Issued validCert(String idNum, String kind) {
        for (Issued cert : ca.ca.issued.values()) {
            boolean family = "soft".equals(kind) ? "soft".equals(cert.kind) : "sim".equals(cert.kind) || "legal".equals(cert.kind);
            if (cert.idNum.equals(idNum) && family && cert.valid()) {
                return cert;
            }
        }
        return null;
    }

    /** Takes the signed PDF: one signature per sign position, each by a valid certificate this CA issued to the signer. */
    private synchronized JSONObject sendSignResult(Request r) {
        Doc doc = docs.get(String.valueOf(r.get("recId")));
        if (doc == null || doc.signed != null || !doc.userId.equals(r.get("userId"))) {
            return fail("没有待签文件");
        }
        byte[] pdf = r.files.get("file");
        if (pdf == null) {
            return fail("没有签名文件");
        }
        User user = server.users.get(doc.userId);
        try (PDDocument signed = Loader.loadPDF(pdf)) {
            List<PDSignature> signatures = signed.getSignatureDictionaries();
            if (signatures.size() < doc.positions.size()) {
                return fail("签名数量不足");
            }
            for (PDSignature signature : signatures) {
                Issued cert = signerOf(signature.getContents(pdf));
                if (cert == null || !cert.valid() || user == null || !cert.idNum.equals(user.idNum)) {
                    return fail("签名证书无效");
                }
            }
        } catch (IOException | RuntimeException e) {
            return fail("签名文件无效");
        }
        doc.signType = r.get("signType");
        doc.signed = pdf;
        doc.pushTime = String.valueOf(System.currentTimeMillis());
        return ok("签署成功", null);
    }

    /** The issued certificate that signed a CMS signature, if this CA issued it. */
    private Issued signerOf(byte[] cms) {
        try {
            CMSSignedData data = new CMSSignedData(cms);
            for (SignerInformation signer : data.getSignerInfos().getSigners()) {
                @SuppressWarnings("unchecked")
                Collection<X509CertificateHolder> certs = data.getCertificates().getMatches(signer.getSID());
                for (X509CertificateHolder cert : certs) {
                    Issued issued = ca.ca.find(cert.getEncoded());
                    if (issued != null) {
                        return issued;
                    }
                }
            }
        } catch (Exception e) {
            return null;
        }
        return null;
    }

    /** The cloud ("YQ") signature: the server signs the document with its CA key and moves it to the signed list. */
    private synchronized JSONObject p1Sign(Request r) {
        Doc doc = byBiz(r.get("clientCode"), r.get("bizId"));
        if (doc == null || doc.signed != null) {
            return fail("没有待签文件");
        }
        if (!"2".equals(doc.signType) || doc.signerIdNum == null || !doc.signerIdNum.equals(r.get("idNum"))) {
            return fail("签署人未绑定云签名");
        }
        try (PDDocument pdf = Loader.loadPDF(doc.pdf)) {
            PDSignature signature = new PDSignature();
            signature.setFilter(PDSignature.FILTER_ADOBE_PPKLITE);
            signature.setSubFilter(PDSignature.SUBFILTER_ADBE_PKCS7_DETACHED);
            signature.setName(ca.ca.root().getSubject().toString());
            signature.setReason("YQ");
            signature.setSignDate(Calendar.getInstance());
            pdf.addSignature(signature, content -> ca.ca.signDetached(content.readAllBytes()));
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            pdf.saveIncremental(out);
            doc.signed = out.toByteArray();
        } catch (IOException e) {
            return fail("签署失败");
        }
        doc.signType = r.get("signType");
        doc.pushTime = String.valueOf(System.currentTimeMillis());
        return ok("签署成功", null);
    }

    // ---- QR and callback sign requests ----

    /** A QR "sign" request: returns the QR text {bizType, bizCode, uuid, waitSignData}. */
    String newSignRequest(String bizCode, String waitSignData) {
        SignRequest req = new SignRequest(UUID.randomUUID().toString(), bizCode, "sign", waitSignData);
        requests.put(req.id, req);
        JSONObject qr = new JSONObject(true);
        qr.put("bizType", req.bizType);
        qr.put("bizCode", bizCode);
        qr.put("uuid", req.id);
        qr.put("waitSignData", waitSignData);
        return qr.toJSONString();
    }

    /** A callback sign request another app hands on: returns its data {bizCode, bizType, id}. */
    String newCallbackSign(String bizCode, String bizType, String sourceData) {
        SignRequest req = new SignRequest(UUID.randomUUID().toString(), bizCode, bizType, sourceData);
        requests.put(req.id, req);
        JSONObject data = new JSONObject(true);
        data.put("bizCode", bizCode);
        data.put("bizType", bizType);
        data.put("id", req.id);
        return data.toJSONString();
    }

    /** Checks an answer's certificate and SM2 signature of the request's data, and records the signer. */
    private JSONObject answer(SignRequest req, JSONObject result, String data) {
        if (result == null || result.getString("base64Cert") == null || result.getString("signData") == null) {
            return fail("签名结果为空");
        }
        Issued cert;
        byte[] signature;
        try {
            cert = ca.ca.find(Base64.getMimeDecoder().decode(result.getString("base64Cert")));
            signature = Base64.getMimeDecoder().decode(result.getString("signData"));
        } catch (IllegalArgumentException e) {
            return fail("签名结果格式错误");
        }
        if (cert == null || !cert.valid()) {
            return fail("签名证书无效");
        }
        if (!req.data.equals(data)) {
            return fail("签名原文不符");
        }
        if (!CertAuthority.verifyMessage(CertAuthority.key(cert.cert), data.getBytes(StandardCharsets.UTF_8), signature)) {
            return fail("验签失败");
        }
        req.signerSerial = cert.cert.getSerialNumber().toString(16);
        return ok("签名已接收", null);
    }

    private synchronized JSONObject insertSignData(Request r) {
        SignRequest req = requests.get(String.valueOf(r.get("uuid")));
        if (req == null || req.signerSerial != null || !req.bizCode.equals(r.get("bizCode"))) {
            return fail("签名请求不存在或已完成");
        }
        JSONObject result = r.json.getJSONObject("signResult");
        String data = result == null || result.getString("waitSignData") == null ? null
                : new String(Base64.getMimeDecoder().decode(result.getString("waitSignData")), StandardCharsets.UTF_8);
        return answer(req, result, data);
    }

    private synchronized JSONObject getWaitSignData(Request r) {
        SignRequest req = requests.get(String.valueOf(r.get("id")));
        if (req == null || req.signerSerial != null || !req.bizCode.equals(r.get("bizCode"))) {
            return fail("签名请求不存在或已完成");
        }
        String pub = r.get("pubKey");
        ECPoint q;
        try {
            q = CertAuthority.SM2.getCurve().decodePoint(Hex.decode(pub.length() == 128 ? "04" + pub : pub)).normalize();
        } catch (RuntimeException e) {
            return fail("公钥格式错误");
        }
        JSONObject reply = ok("获取成功", null);
        reply.put("signHash", Hex.toHexString(CertAuthority.digest(q, req.data.getBytes(StandardCharsets.UTF_8))));
        reply.put("sourceData", req.data);
        reply.put("bizCode", req.bizCode);
        reply.put("bizType", req.bizType);
        reply.put("id", req.id);
        return reply;
    }

    private synchronized JSONObject callbackSignResult(Request r) {
        SignRequest req = requests.get(String.valueOf(r.get("id")));
        if (req == null || req.signerSerial != null || !req.bizCode.equals(r.get("bizCode"))) {
            return fail("签名请求不存在或已完成");
        }
        JSONObject result = r.json.getJSONObject("signResult");
        return answer(req, result, result == null ? null : result.getString("sourceData"));
    }

    // ---- update check ----

    /** The version published for a package: the manifest's versionCode unless a setting names a newer one. */
    private Object checkUpdate(Request r) {
        String[] parts = r.path.split("/");
        if (parts.length < 2 || !parts[1].matches("[A-Za-z][\\w.]*")) {
            return null;
        }
        int versionCode = Integer.getInteger("backend.publishedVersionCode", 1);
        JSONObject info = new JSONObject(true);
        info.put("url", "http://www.app-vendor.example/download/" + parts[1] + "-" + versionCode + ".apk");
        info.put("versionCode", versionCode);
        info.put("appVersion", "1." + (versionCode - 1));
        info.put("updateInfo", versionCode > 1 ? "新版本 1." + (versionCode - 1) : "已是最新版本");
        info.put("appSize", "0");
        return info;
    }
}
