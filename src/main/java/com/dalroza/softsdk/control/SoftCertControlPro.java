/*
 * A single shared facade drives a software certificate's lifecycle on Android: it reads the stored
 * certificate, applies for, extends, updates and revokes it over the network, manages PINs, signs,
 * encrypts and decrypts. Most methods first open the key store with an empty password through the
 * SoftCertOpr singleton. They then work on the first entry that getCertList returns, or on the
 * alias SoftCertOpr reports. Network calls go through SoftCertReqService, and its JSON replies are
 * judged by their "code" field, where "0" means the server accepted. Results reach callers as
 * ResponseResult codes, plain strings, booleans or maps, depending on the method.
 */
package com.dalroza.softsdk.control;

import android.content.Context;
import android.util.Log;

import cn.com.talvevo.ida.util.pki.encoders.Hex;
import cn.com.talvevo.mctk.cert.pojo.CertEntry;
import cn.com.talvevo.mctk.cert.pojo.P10Enum;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SoftCertControlPro {
    /**
     * Log tag used by revoke, delayCert and updateCert; the other methods log under their own
     * literal tags.
     */
    private static final String TAG = "CA_CERT";

    private SoftCertControlPro() {
    }

    private static SoftCertControlPro softCertControlPro;

    /**
     * Creates the instance on the first call and returns that same object afterwards; the class
     * keeps no per-instance state, so all real state lives behind SoftCertOpr.getInstance().
     */
    public static SoftCertControlPro getInstance() {
        if (softCertControlPro == null) {
            softCertControlPro = new SoftCertControlPro();
        }
        return softCertControlPro;
    }

    /**
     * 读证书信息
     *
     * @param context
     * @return
     */
    public CertInfo readCertInfo(Context context) {
        // Returns null when the store holds no certificate; otherwise only the first entry of
        // getCertList is copied, so any later entries are ignored by every method here that relies
        // on this one.
        SoftCertOpr softCertOpr = SoftCertOpr.getInstance();
        //初始化KeyStore密码为空都可以读证书
        initKeyStore(context);
        List<CertEntry> certInfos = softCertOpr.getCertList();
        CertInfo certInfo = null;
        // A null list and an empty list are treated alike and both yield null.
        if (certInfos != null && certInfos.size() > 0) {
            certInfo = new CertInfo();
            CertEntry certEntry = certInfos.get(0);
            certInfo.setIssuer(certEntry.getIssuer());
            certInfo.setSubject(certEntry.getSubject());
            certInfo.setBeforeDate(certEntry.getNotBefore());
            certInfo.setAfterDate(certEntry.getNotAfter());
            certInfo.setCertAlias(certEntry.getAilas());
            certInfo.setCertSn(certEntry.getStringSerialNumber());
            certInfo.setBase64Cert(certEntry.getBase64Cert());
        }
        return certInfo;
    }


    /**
     * 申请证书
     */
    public ResponseResult applyCert(Map<String, String> paramMap, String url, String userPin) {
        // Unlike the other lifecycle methods, this one lists certificates without first calling
        // initKeyStore.
        ResponseResult responseResult = new ResponseResult();
        //读证书
        SoftCertOpr softCertOpr = SoftCertOpr.getInstance();
        List<CertEntry> certInfos = softCertOpr.getCertList();
        // These entries are written into the caller's own map, so it is changed even when the
        // method returns early; operData is copied from the caller's "subject" entry.
        paramMap.put("operType", "certApply");
        paramMap.put("operData", paramMap.get("subject"));
        // An existing certificate returns "00" without contacting the server, which is the same
        // code as a fresh successful application, so only the data text tells the two apart.
        if (certInfos != null && certInfos.size() > 0) {
            //已申请证书，直接返回
            responseResult.setCode("00");
            responseResult.setData("已申请证书");
            return responseResult;
        }
        // A null or empty P10 request gives "01", the same code used later when the import fails.
        String p10 = softCertOpr.genP10(paramMap.get("subject"),userPin);
        if (p10 == null || "".equals(p10)) {
            //生成P10错误
            responseResult.setCode("01");
            responseResult.setData("生成p10错误");
            return responseResult;
        }
        Log.e("SoftCertControlPro", "p10:" + p10);
        paramMap.put("p10", p10);
        // The same request is sent under both p10 and doubleP10.
        paramMap.put("doubleP10", p10);
        String code = "";
        JSONObject jsonObject = null;
        try {
            //联网申请证书
            jsonObject = SoftCertReqService.applyOrUpdateCACert(paramMap, url);
        } catch (IOException e) {
            //联网申请证书失败
            responseResult.setCode("04");
            responseResult.setData("申请证书失败" + e.getMessage());
            return responseResult;
        }
        // Server code "0" goes on to import, "2" becomes "12", and any other code is passed
        // through with a generic failure text.
        code = jsonObject.getString("code");
        if ("0".equals(code)) {
            String p7b = jsonObject.getString("p7b");
            String doubleP7b = jsonObject.getString("doubleP7b");
            String doubleEncryptedPrivateKey = jsonObject.getString("doubleEncryptedPrivateKey");
            String sessionKeyAlg = jsonObject.getString("sessionKeyAlg");
            String sessionKeyData = jsonObject.getString("sessionKeyData");
            // If the server says "0" but sends no p7b, the result carries code "0" rather than
            // "00", together with the server's message. For example, a reply of {code:"0",
            // message:"x"} yields code "0" and data "x".
            if (p7b == null || "".equals(p7b)) {
                //申请证书失败
                responseResult.setCode(code);
                responseResult.setData(jsonObject.getString("message"));
                return responseResult;
            }
            Log.e("SoftCertControlPro", "p7b:" + p7b);
            //导入ca证书，验证证书与p10是否一致
            boolean isSuccessCert = softCertOpr.importCertWithP7b(userPin, p7b, doubleP7b, doubleEncryptedPrivateKey, sessionKeyAlg, sessionKeyData);
            if (isSuccessCert) {
                responseResult.setCode("00");
                responseResult.setData("申请证书成功");
            } else {
                responseResult.setCode("01");
                responseResult.setData("导入证书失败:p10与证书不匹配");
            }
            return responseResult;
        } else if ("2".equals(code)) {
            responseResult.setCode("12");
            responseResult.setData("存证标识失效");
        } else {
            responseResult.setCode(code);
            responseResult.setData("申请证书失败");
        }
        return responseResult;
    }

    /**
     * 证书注销
     *
     * @param pin
     * @param url
     * @param context
     * @param photoImage 本人照片
     * @return
     */
    public boolean revoke(String pin, String url, Context context, String photoImage) {
        // Returns true only when the server answers "0" and the local deleteCert also reports "0";
        // a missing certificate, a server refusal or an IOException all give false.
        SoftCertOpr softCertOpr = SoftCertOpr.getInstance();
        //初始化KeyStore密码为空都可以读证书
        initKeyStore(context);
        // readCertInfo calls initKeyStore again, so the store is initialized twice on this path.
        CertInfo certInfo = readCertInfo(context);
        if (certInfo != null) {
            //证书序列号
            String certSn = certInfo.getCertSn();
            String subject = certInfo.getSubject();
            Map<String, String> paramMap = new HashMap<>();
            paramMap.put("certsn", certSn);
            //过滤身份证
            paramMap.put("useridcardnum", subject.substring(subject.indexOf("-") + 1, subject.lastIndexOf("-")));
            //过滤姓名
            paramMap.put("username", subject.substring(3, subject.indexOf("-")));
            paramMap.put("photoImage", photoImage);
            try {
                JSONObject jsonObject = SoftCertReqService.revokeCACert(paramMap, url);
                String code = jsonObject.getString("code");
                if ("0".equals(code)) {
                    //删除证书并返回结果
                    Map<String, String> result = softCertOpr.deleteCert(certInfo.getCertAlias(), pin);
                    // The map value is compared as an Object; "0".equals succeeds only when the
                    // stored value is the String "0".
                    Object newCode = result.get("code");
                    return "0".equals(newCode);
                } else {
                    return false;
                }
            } catch (IOException e) {
                Log.e(TAG, "IO异常" + e.toString());
            }
        }
        return false;
    }

    /**
     * 证书延期
     *
     * @param userPin
     * @param url
     * @param context
     * @return
     */
    public String delayCert(String userPin, String url, Context context) {
        // Returns the importCertbyAlias result on the network path, getP10's message when the
        // request cannot be built, "延期失败" on IOException, and "" when no certificate exists.
        SoftCertOpr softCertOpr = SoftCertOpr.getInstance();
        //初始化KeyStore密码为空都可以读证书
        initKeyStore(context);
        CertInfo certInfo = readCertInfo(context);
        if (certInfo != null) {
            //证书序列号
            String certSn = certInfo.getCertSn();
            Map<String, String> paramMap = new HashMap<>();
            paramMap.put("operType", "certExtend");
            paramMap.put("operData", certInfo.getSubject());
            paramMap.put("certSN", certSn);
            Log.e(TAG, "certsn:" + certSn);
            String subject = certInfo.getSubject();
            //过滤身份证
            paramMap.put("subject", subject);
            // Same dash-based parsing as in revoke, with the same three-character prefix
            // assumption.
            paramMap.put("useridcardnum", subject.substring(subject.indexOf("-") + 1, subject.lastIndexOf("-")));
            //过滤姓名
            paramMap.put("username", subject.substring(3, subject.indexOf("-")));
            // The renewal request is built from the existing key under the certificate's alias,
            // using P10Enum.DELAY.
            Map<String, String> getResult = softCertOpr.getP10(certInfo.getCertAlias(), userPin, P10Enum.DELAY);
            Log.e(TAG, "p10:" + getResult.get("p10"));
            String code = getResult.get("code");
            if ("0".equals(code)) {
                paramMap.put("p10", getResult.get("p10"));
                // As in applyCert, the one request fills both p10 and doubleP10.
                paramMap.put("doubleP10", getResult.get("p10"));
                try {
                    JSONObject jsonObject = SoftCertReqService.delayCACert(paramMap, url);
                    // The reply's code field is not read here; the extracted fields go straight to
                    // importCertbyAlias, whose return value becomes this method's result.
                    String p7b = jsonObject.getString("p7b");
                    String doubleP7b = jsonObject.getString("doubleP7b");
                    String doubleEncryptedPrivateKey = jsonObject.getString("doubleEncryptedPrivateKey");
                    String sessionKeyAlg = jsonObject.getString("sessionKeyAlg");
                    String sessionKeyData = jsonObject.getString("sessionKeyData");
                    code = softCertOpr.importCertbyAlias(certInfo.getCertAlias(), userPin, p7b, doubleP7b, doubleEncryptedPrivateKey, sessionKeyAlg, sessionKeyData);
                    return code;
                } catch (IOException e) {
                    Log.e(TAG, "IO异常" + e.toString());
                    return "延期失败";
                }
            } else {
                return getResult.get("message");
            }
        }
        return "";
    }

    /**
     * 证书更新
     *
     * @param userPin
     * @param url
     * @param context
     * @return
     */
    public String updateCert(String userPin, String url, Context context) {
        // Follows delayCert with operType certUpdate and P10Enum.UPDATE, but sends no username
        // entry.
        SoftCertOpr softCertOpr = SoftCertOpr.getInstance();
        //初始化KeyStore密码为空都可以读证书
        initKeyStore(context);
        CertInfo certInfo = readCertInfo(context);
        if (certInfo != null) {
            //证书序列号
            String certSn = certInfo.getCertSn();
            Map<String, String> paramMap = new HashMap<>();
            paramMap.put("operType", "certUpdate");
            paramMap.put("operData", certInfo.getSubject());
            paramMap.put("certSN", certSn);
            Log.e(TAG, "certsn:" + certSn);
            paramMap.put("subject", certInfo.getSubject());
            String subject = certInfo.getSubject();
            //过滤身份证
            paramMap.put("useridcardnum", subject.substring(subject.indexOf("-") + 1, subject.lastIndexOf("-")));
            Map<String, String> getResult = softCertOpr.getP10(certInfo.getCertAlias(), userPin, P10Enum.UPDATE);
            Log.e(TAG, "p10:" + getResult.get("p10"));
            String code = getResult.get("code");
            if ("0".equals(code)) {
                paramMap.put("p10", getResult.get("p10"));
                paramMap.put("doubleP10", getResult.get("p10"));
                try {
                    JSONObject jsonObject = SoftCertReqService.updateCACert(paramMap, url);
                    // A null reply falls through to the "" return after the try block, the same
                    // value used when there is no certificate.
                    if (jsonObject != null) {
                        String p7b = jsonObject.getString("p7b");
                        String doubleP7b = jsonObject.getString("doubleP7b");
                        String doubleEncryptedPrivateKey = jsonObject.getString("doubleEncryptedPrivateKey");
                        String sessionKeyAlg = jsonObject.getString("sessionKeyAlg");
                        String sessionKeyData = jsonObject.getString("sessionKeyData");
                        code = softCertOpr.importCertbyAlias(certInfo.getCertAlias(), userPin, p7b, doubleP7b, doubleEncryptedPrivateKey, sessionKeyAlg, sessionKeyData);
                        return code;
                    }
                } catch (IOException e) {
                    Log.e(TAG, "IO异常" + e.toString());
                    return "更新失败";
                }
                return "";
            } else {
                return getResult.get("message");
            }
        }
        return "";
    }

    /**
     * (QM) 用户PIN的验证
     *
     * @param context
     * @param userPin
     * @return
     */
    public Map verifyPin(Context context, String userPin) {
        // Returns verifyPwd's raw map unchanged, after opening the store with the empty password.
        SoftCertOpr softCertOpr = SoftCertOpr.getInstance();
        //初始化KeyStore密码为空都可以读证书
        initKeyStore(context);
        return softCertOpr.verifyPwd(userPin);
    }

    /**
     * (QM) 用户pin初始化KeyStore
     *
     * @param userPin
     * @param context
     * @return
     */
    public boolean initPinKeyStore(String userPin, Context context) {
        // Opens the store with the user's PIN, whereas initKeyStore opens it with an empty string.
        return SoftCertOpr.getInstance().initPinKeyStore(context, userPin);
    }


    /**
     * p7数字签名
     *
     * @param userPin
     * @param data
     * @param context
     * @return
     */
    public Map<String, String> p7Sign(String userPin, byte[] data, Context context) {
        // Order matters here: open the store, set up the PKCS#7 signer, then sign with whatever
        // alias SoftCertOpr currently reports.
        SoftCertOpr softCertOpr = SoftCertOpr.getInstance();
        //初始化KeyStore密码为空都可以读证书
        initKeyStore(context);
        softCertOpr.initPKCS7Signer(context);
        return softCertOpr.attachSign(data, userPin, softCertOpr.getCertAlias());
    }

    /**
     * p1数字签名
     *
     * @param userPin
     * @param data
     * @param context
     * @return
     */
    public Map<String, String> p1Sign(String userPin, byte[] data, Context context) {
        // Same sequence as p7Sign, except that the PKCS#1 signer receives no alias.
        SoftCertOpr softCertOpr = SoftCertOpr.getInstance();
        //初始化KeyStore密码为空都可以读证书
        initKeyStore(context);
        //初始化签名密码机P1
        softCertOpr.initPKCS1Signer(context);
        return softCertOpr.p1Sign(data, userPin);
    }

    /**
     * 初始化KeyStore
     *
     * @param context
     * @return
     */
    public boolean initKeyStore(Context context) {
        // The empty password is what lets methods read certificates without a PIN; the boolean
        // result is ignored by every caller in this class.
        return SoftCertOpr.getInstance().initPinKeyStore(context, "");
    }

    /**
     * 使用证书公钥加密
     *
     * @param data
     * @param context
     * @return
     */
    public String encryData(String data, Context context) {
        SoftCertOpr softCertOpr = SoftCertOpr.getInstance();
        //初始化KeyStore密码为空都可以读证书
        initKeyStore(context);
        // Encryption needs no PIN, because it uses only the certificate's public encryption key;
        // the key is hex-logged before use.
        byte[] publickey = softCertOpr.getEncryPubKey();
        Log.e("encryData", "publickey:" + Hex.encodeToString(publickey));
        // The store is opened a second time between reading the key and calling initCrypto, and
        // the encrypted result comes back as the Base64 string from encryptData.
        initKeyStore(context);
        softCertOpr.initCrypto(context);
        String resultBase64 = softCertOpr.encryptData(publickey, data);
        Log.e("encryData", "resultBase64:" + resultBase64);
        return resultBase64;
    }

    /**
     * 使用证书私钥解密
     *
     * @param data     加密后base64格式字符串
     * @param userPin
     * @param context
     * @return
     */
    public Map<String, String> decryptData(String data, String userPin, Context context) {
        SoftCertOpr softCertOpr = SoftCertOpr.getInstance();
        //初始化KeyStore密码为空都可以读证书
        initKeyStore(context);
        softCertOpr.initCrypto(context);
        // Decryption uses the current alias from SoftCertOpr and the user PIN, and the result map
        // is returned as-is.
        Log.e("decryptData", "certAlias:" + softCertOpr.getCertAlias());
        Map<String, String> result = softCertOpr.decryptData(softCertOpr.getCertAlias(), data, userPin);

        return result;
    }

    /**
     * QM用户pin没有Base64编码(修改)
     *
     * @param oldPin
     * @param newPin
     */
    public boolean updatePin(String oldPin, String newPin, Context context) {
        // Catching Throwable turns any failure, including Errors, into false after printing the
        // stack trace.
        try {
            SoftCertOpr softCertOpr = SoftCertOpr.getInstance();
            //初始化KeyStore密码为空都可以读证书
            initKeyStore(context);
            return softCertOpr.updateCertPwd(oldPin, newPin);
        } catch (Throwable e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 创建认证凭证
     *
     * @param appId
     * @param userPin
     * @param data
     * @return
     */
    public Map<String, String> createAuthCredential(String appId, String userPin, String data, Context context) {
        SoftCertOpr softCertOpr = SoftCertOpr.getInstance();
        //初始化KeyStore密码为空都可以读证书
        initKeyStore(context);
        // The authentication support must be set up before the credential is created with the
        // current alias, the PIN, the appId and the data.
        softCertOpr.initAuthenticationSupport(context);

        return softCertOpr.createAuthCredential(softCertOpr.getCertAlias(), userPin, appId, data);
    }

    /**
     * 获取认证元数据
     *
     * @param appId
     * @param url
     * @return
     */
    public String getAuthResource(String appId, String url) {
        String result = "";
        try {
            // On IOException the method returns a message string instead of throwing, so callers
            // receive a string either way and must tell failure apart by its content.
            result = SoftCertReqService.getAuthResource(appId, url);
        } catch (IOException e) {
            result = "获取元数据失败:" + e;
        }
        return result;
    }

    /**
     * 认证
     *
     * @param url
     * @param token
     */
    public String loginAuth(String url, String token) {
        String code = "";
        try {
            // As in getAuthResource, an IOException becomes an "认证失败:"-prefixed string rather than
            // an exception.
            code = SoftCertReqService.loginAuth(url, token);
        } catch (IOException e) {
            code = "认证失败:" + e;
        }
        return code;
    }

    /**
     * 重置pin  忘记pin  首先要获取管理员pin
     *
     * @param url
     * @param params
     * @return
     */
    public Map<String, String> loadAdminPin(String url, Map<String, String> params) {
        // Reduces the reply to code "0" with adminPin, or code "1" with a message; every non-"0"
        // server code and every IOException collapse to "1".
        Map<String, String> resultMap = new HashMap<>();
        try {
            JSONObject jsonObject = SoftCertReqService.loadAdminPin(params, url);
            String code = jsonObject.getString("code");
            if ("0".equals(code)) {
                resultMap.put("adminPin", jsonObject.getString("adminPin"));
                resultMap.put("code", "0");
            } else {
                resultMap.put("message", jsonObject.getString("message"));
                resultMap.put("code", "1");
            }
        } catch (IOException e) {
            resultMap.put("message", e.getMessage());
            resultMap.put("code", "1");
        }
        return resultMap;
    }

    /**
     * 重置pin
     *
     * @param context
     * @param userPin
     * @param adminPin
     * @return
     */
    public boolean resetUserPin(String userPin, Context context, String adminPin) {
        SoftCertOpr softCertOpr = SoftCertOpr.getInstance();
        //初始化KeyStore密码为空都可以读证书
        initKeyStore(context);
        // The admin PIN comes from the caller, for example from loadAdminPin's "adminPin" entry.
        return softCertOpr.unLockUserPin(adminPin, userPin);
    }

    /**
     * 解锁pin
     *
     * @param userPin
     * @param context
     * @param url
     * @param params
     * @return
     */
    public boolean unblockPin(String userPin, Context context, String url, Map<String, String> params) {
        // Combines loadAdminPin's request and resetUserPin in one call, so the admin PIN is used
        // internally and is never returned; any server refusal or IOException gives false.
        SoftCertOpr softCertOpr = SoftCertOpr.getInstance();
        //初始化KeyStore密码为空都可以读证书
        initKeyStore(context);
        try {
            JSONObject jsonObject = SoftCertReqService.loadAdminPin(params, url);
            String code = jsonObject.getString("code");
            if ("0".equals(code)) {
                return softCertOpr.unLockUserPin(jsonObject.getString("adminPin"), userPin);
            } else {
                return false;
            }
        } catch (IOException e) {
            return false;
        }
    }

}
