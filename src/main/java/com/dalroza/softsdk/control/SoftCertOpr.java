/*
 * Wraps a PKI client library for an Android app's certificate store. It opens a key store,
 * requests and imports certificates, checks and changes PINs, makes and verifies PKCS#7 and PKCS#1
 * signatures with SM3 digests, does SM2 encryption and decryption, and builds authentication
 * credentials. The static initPinKeyStore must run first, because it builds the shared static
 * certSupport that the certificate operations and getCertAlias use. Each init* instance method
 * builds one helper (authentication, crypto, PKCS#7 signer, PKCS#1 signer) that later calls use
 * directly. Results come back as strings, booleans or maps whose "code" key is "0" on success;
 * checked library exceptions are caught and turned into these values, not rethrown.
 */
package com.dalroza.softsdk.control;

import android.content.Context;
import android.util.Log;

import cn.com.talvevo.android.ida.util.ini.PKIConstant;
import cn.com.talvevo.ida.util.pki.cert.X509Cert;
import cn.com.talvevo.ida.util.pki.encoders.Base64;
import cn.com.talvevo.mctk.auth.PNXAuthContext;
import cn.com.talvevo.mctk.auth.exception.PNXAuthClientException;
import cn.com.talvevo.mctk.auth.manager.AuthenticationSupport;
import cn.com.talvevo.mctk.cert.PNXCertContext;
import cn.com.talvevo.mctk.cert.exception.PNXCertException;
import cn.com.talvevo.mctk.cert.pojo.CertEntry;
import cn.com.talvevo.mctk.cert.pojo.P10Enum;
import cn.com.talvevo.mctk.cert.support.CertSupport;
import cn.com.talvevo.mctk.common.exception.PNXClientException;
import cn.com.talvevo.mctk.common.init.PNXClientContext;
import cn.com.talvevo.mctk.crypto.PNXCryptoContext;
import cn.com.talvevo.mctk.crypto.exception.PNXCryptoException;
import cn.com.talvevo.mctk.crypto.support.PKCS1Signer;
import cn.com.talvevo.mctk.crypto.support.PKCS7Signer;
import cn.com.talvevo.mctk.crypto.support.SysCrypto;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 证书 操作  封装工具类
 */
public class SoftCertOpr {
    /**
     * Log tag used by most of the logging in this class.
     */
    private static String tag = "SoftCertOpr";
    /**
     * Shared client context; initPinKeyStore and each init* method overwrite it with
     * PNXClientContext.getInstance(context, "").
     */
    private static PNXClientContext pnxclient;
    private SoftCertOpr() {
    }

    /**
     * Holder for the single instance; the instance fields below only exist on this object, so the
     * init* calls and the operations must go through the same getInstance() result.
     */
    private static SoftCertOpr softCertOpr= null;

    /**
     * Creates the instance on the first call and returns that same object afterwards.
     */
    public static SoftCertOpr getInstance(){
        if(softCertOpr == null){
            softCertOpr = new SoftCertOpr();
        }
        return softCertOpr;
    }

    /**
     * Set only by initPinKeyStore and null until it succeeds; getCertAlias and getCertList check
     * for null, but the other certificate methods call it directly.
     */
    private static CertSupport certSupport;
    private static PNXCertContext pnxCertContext;
    /**
     * Static handle set by initAuthenticationSupport and used only by createAuthCredential.
     */
    private static AuthenticationSupport authenticationSupport;
    /**
     * One shared PKCS#7 signer whose sign type, digest and password are changed by each signing
     * call, so settings carry over from one call to the next.
     */
    private PKCS7Signer pkcs7Signer;
    private PKCS1Signer pkcs1Signer;
    /**
     * Set by initCrypto; encryptData and decryptData use it without a null check.
     */
    SysCrypto sysCrypto;
    /**
     * 初始化秘钥
     */
    public static boolean initPinKeyStore(Context contest,String adminPin){
        // Stays false unless every step below finishes without a PNXClientException; only that
        // exception is caught.
        boolean initFlag = false;
        pnxclient = PNXClientContext.getInstance(contest,"");
        try {
            // The admin password is set globally before the key store is opened; unLockUserPin
            // sets it the same way before unlocking.
            PKIConstant.setJAdminPassword(adminPin);
            pnxclient.initKeyStore("SDKEY","JITMODEL");
            // The certificate context is built from the client after initKeyStore, so the store is
            // open before certSupport is created.
            pnxCertContext  = PNXCertContext.getInstance(pnxclient);
            certSupport = pnxCertContext.createCertSupport();
            initFlag = true;
        } catch (PNXClientException e) {
            Log.i(tag,"==initPinKeyStore失败:"+e);
        }
        return  initFlag;
    }

    /**
     * 初始化认证询问句柄
     */
    public void initAuthenticationSupport(Context contest){
        try {
            // On failure the error is only logged and authenticationSupport keeps its earlier
            // value, which is null before the first success.
            pnxclient = PNXClientContext.getInstance(contest,"");
            PNXAuthContext pnxAuthContext = PNXAuthContext.getInstance(pnxclient);
            authenticationSupport = pnxAuthContext.createAuthenticationSupport();
        } catch (PNXClientException e) {
            Log.i(tag,"==initAuthAskSupport失败:"+e);
        }
    }

    /**
     * 初始化加解密
     */
    public void initCrypto(Context context){
        try {
            pnxclient = PNXClientContext.getInstance(context,"");
            PNXCryptoContext  pnxCryptoContext= PNXCryptoContext.getInstance(pnxclient);
            // If creation fails, sysCrypto keeps its earlier value and the failure is only logged.
            sysCrypto = pnxCryptoContext.createSysCrypto();
        } catch (PNXClientException e) {
            Log.i(tag,"==initCrypto:"+e);
        }
    }

    /**
     * 初始化签名对象
     */
    public void initPKCS7Signer(Context context){
        try {
            pnxclient = PNXClientContext.getInstance(context,"");
            PNXCryptoContext  pnxCryptoContext= PNXCryptoContext.getInstance(pnxclient);
            // The signer is stored on this instance, so initPKCS7Signer must be called on the
            // singleton before the attach and detach methods.
            pkcs7Signer = pnxCryptoContext.createPKCS7Signer();
        } catch (PNXClientException e) {
            Log.i(tag,"==initPKCS7Signer失败:"+e);
        }
    }

    /**
     * 初始化签名对象
     */
    public void initPKCS1Signer(Context context){
        try {
            pnxclient = PNXClientContext.getInstance(context,"");
            PNXCryptoContext  pnxCryptoContext= PNXCryptoContext.getInstance(pnxclient);
            // Used later by p1Sign and p1Verify; the failure path only logs.
            pkcs1Signer = pnxCryptoContext.createPKCS1Signer();
        } catch (PNXClientException e) {
            Log.i(tag,"==initPKCS1Signer失败:"+e);
        }
    }

    /**
     * 生成p10
     */
    public String genP10(String name,String pwd){
        // Returns null when the library throws PNXCertException; the key size 2048 and "SM2" are
        // fixed here, not supplied by the caller.
        String p10 = null;
        try {
            p10 = certSupport.requestP10WitchCredential(name,pwd,2048,"SM2");
        } catch (PNXCertException e) {
            Log.i(tag,"==生成p10失败:"+e);
        }
        return  p10;
    }


    /**
     * 获取p10
     */
    public Map<String,String> getP10(String name, String pwd, P10Enum p10Enum){
        // On success the map holds code "0" and "p10". On failure "1" is written first and then
        // replaced: if the cause is a PNXClientException, its message and error code are used,
        // otherwise the exception's own description and code. Example: a cert exception with code
        // E and no cause gives code E and its description.
        Map<String,String> result =  new HashMap<String,String>();
        try {
            String p10 = certSupport.getP10ByAlias(p10Enum,name,pwd);
            result.put("code","0");
            result.put("p10",p10);
        } catch (PNXCertException e) {
            Log.i(tag,"==获取p10失败:"+e);
            result.put("code","1");
            if(e.getCause() != null){
                if(e.getCause() instanceof PNXClientException){
                    result.put("message",e.getCause().getMessage());
                    result.put("code",((PNXClientException)e.getCause()).getErrorCode());
                }else {
                    result.put("message",e.getErrorDesc());
                    result.put("code",e.getErrorCode());
                }
            }else {
                result.put("message",e.getErrorDesc());
                result.put("code",e.getErrorCode());
            }
        }
        return result;
    }

    /**
     * 导入双证
     */
    public String importCertbyAlias(String name, String cert, String pwd, String signoid,String encoid,String sessionkey,String vector){
        // "00" means success; on failure the result is the error code and description joined by a
        // colon, e.g. code E and description D give "E:D".
        String ret = "00";
        try {
            certSupport.importCertbyAlias(name,cert,pwd,signoid,encoid,sessionkey,vector);
        } catch (PNXCertException e) {
            ret = e.getErrorCode()+":"+e.getErrorDesc();
        }
        return  ret;
    }

    /**
     * 导入证书
     */
    public boolean importCertWithP7b(String cer,String pwd,String signoid,String encoid,String sessionkey,String vector){
        // Returns whatever the library reports; false also covers a PNXCertException, which is
        // only logged.
        boolean r = false;
        try {
            r = certSupport.importCertWithP7b(cer,"SM2",pwd,signoid,encoid,sessionkey,vector);
        } catch (PNXCertException e) {
            Log.i(tag,"==导入证书失败:"+e);
        }
        return  r;
    }

    /**
     * 删除证书
     */
    public Map<String,String> deleteCert(String name,String pwd){
        // A false return from deleteCert with no exception leaves the map empty, with no "code"
        // key.
        Map<String,String> result =  new HashMap<String,String>();
        try {
            boolean r = certSupport.deleteCert(name,pwd);
            if(r){
                result.put("code","0");
                result.put("message","删除成功");
            }
        } catch (PNXCertException e) {
            Log.i(tag,"==删除证书失败:"+e);
            if(e.getCause() != null){
                if(e.getCause() instanceof PNXClientException){
                    result.put("message",e.getCause().getMessage());
                    result.put("code",((PNXClientException)e.getCause()).getErrorCode());
                }else {
                    result.put("message",e.getErrorDesc());
                    result.put("code",e.getErrorCode());
                }
            }else {
                result.put("message",e.getErrorDesc());
                result.put("code",e.getErrorCode());
            }
        }
        return result;
    }

    /**
     * 证书验证密码
     */
    public Map<String,String> verifyCertPwd(String name,String pwd){
        // When the password checks out the map is returned empty, so success shows as a missing
        // "code"; only a mismatch or an exception fills it.
        Map<String,String> result =  new HashMap<String,String>();
        try {
            if(!certSupport.verifyPwd(name,pwd)){
                result.put("code","1");
                result.put("message","密码校验失败");
            }
        } catch (PNXCertException e) {
            Log.i(tag,"==校验证书密码失败:"+e);
            if(e.getCause() != null){
                if(e.getCause() instanceof PNXClientException){
                    result.put("message",e.getCause().getMessage());
                    result.put("code",((PNXClientException)e.getCause()).getErrorCode());
                }else {
                    result.put("message",e.getErrorDesc());
                    result.put("code",e.getErrorCode());
                }
            }else {
                result.put("message",e.getErrorDesc());
                result.put("code",e.getErrorCode());
            }
        }
        return result;
    }
    /**
     * 修改证书密码
     */
    public boolean updateCertPwd(String oldpwd,String newpwd){
        // Returns the library's result, or false on exception; the error details are written only
        // to this local map and the log.
        Map<String,String> result =  new HashMap<String,String>();
        boolean r = false;
        try {
            r = certSupport.changeJHardPin(oldpwd,newpwd);
        } catch (PNXCertException e) {
            Log.i(tag,"==更新证书密码失败:"+e);
            if(e.getCause() != null){
                if(e.getCause() instanceof PNXClientException){
                    result.put("message",e.getCause().getMessage());
                    result.put("code",((PNXClientException)e.getCause()).getErrorCode());
                }else {
                    result.put("message",e.getErrorDesc());
                    result.put("code",e.getErrorCode());
                }
            }else {
                result.put("message",e.getErrorDesc());
                result.put("code",e.getErrorCode());
            }
        }
        return r;
    }

    /**
     * 透明签名
     */
    public Map<String,String> attachSign(byte[] content,String pwd,String certalias){
        Map<String,String> result =  new HashMap<String,String>();
        try {
            // Sign type and digest are set on every call because deAttachSign switches the shared
            // signer to DETACH; the Base64 signature goes under "signResult".
            pkcs7Signer.setSignType("ATTACH");
            pkcs7Signer.setDigestAlg("SM3");
                pkcs7Signer.setCertPwd(pwd);
                byte[] signBs = pkcs7Signer.sign(content, certalias);
                String r = new String(Base64.encode(signBs));
                result.put("code","0");
                result.put("signResult",r);
        } catch (PNXCryptoException e) {
            // Failure message comes from a PNXClientException cause if there is one, otherwise
            // from the crypto exception's description; code is always "1".
            if(e.getCause() != null){
                if(e.getCause() instanceof PNXClientException){
                    result.put("message",e.getCause().getMessage());
                }else {
                    result.put("message",e.getErrorDesc());
                }
            }else {
                result.put("message",e.getErrorDesc());
            }
            result.put("code","1");
        }
        return result;
    }


    /**
     * 透明验签
     */
    public String attachverify(String sign){
        // Returns a CRLF-separated text of the plain data and certificate details on success,
        // "验证失败" when verification returns false, and "签名失败" plus the exception text on error.
        String  r = "";
        try {
            pkcs7Signer.setDigestAlg("SM3");
            byte[] signBs = Base64.decode(sign.getBytes());
            // No content is passed because an attached signature carries its own data, which
            // getPlainDta then returns.
            boolean v = pkcs7Signer.verify(signBs, null);
            if(v){
                CertEntry c = pkcs7Signer.getCertEntry();
                StringBuffer st = new StringBuffer();
                st.append("原文：" + new String(pkcs7Signer.getPlainDta()))
                        .append("\r\n").append("颁发者主题："+c.getSubject())
                        .append("\r\n").append("证书序列号："+c.getStringSerialNumber())
                        .append("\r\n").append("证书颁发者："+c.getIssuer())
                        .append("\r\n");
                // A fresh formatter per call, using the device's default time zone for the
                // validity dates.
                SimpleDateFormat  format =  new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                st.append("证书生效时间："+format.format(c.getNotBefore()))
                        .append("\r\n").append("证书过期时间："+format.format(c.getNotAfter()));
                r = st.toString();
            }else{
                r ="验证失败";
            }
        } catch (PNXCryptoException e) {
            Log.i(tag,"==签名失败:"+e);
            r = "签名失败"+e;
        }
        return r;
    }

    /**
     * 分离签名
     */
    public String deAttachSign(String content,String pwd){
        // Signs the content's bytes in the platform default charset with the first certificate in
        // the store; returns the Base64 signature, or null on a crypto exception.
        String r = null;
        try {
            pkcs7Signer.setDigestAlg("SM3");
            pkcs7Signer.setSignType("DETACH");
            pkcs7Signer.setCertPwd(pwd);
            // Null when the store is empty, certSupport is not initialised or the list lookup
            // fails.
            String certalias = getCertAlias();
            byte[] signBs = pkcs7Signer.sign(content.getBytes(), certalias);
            r = new String(Base64.encode(signBs));
            Log.i(tag,"==签名结果:"+r);
        } catch (PNXCryptoException e) {
            Log.i(tag,"==签名失败:"+e);
        }
        return r;
    }

    /**
     * 分离验签
     */
    public String deAttachVerify(String sign,String content){
        // Returns the details text on success, "验签失败" when verification returns false, and null on
        // exception; content must encode to the same bytes that were signed.
        String r = "";
        try {
            pkcs7Signer.setDigestAlg("SM3");
            // Detached verification needs the original content as the second argument, unlike
            // attachverify.
            boolean v = pkcs7Signer.verify(Base64.decode(sign.getBytes()), content.getBytes());
            if(v){
                CertEntry c = pkcs7Signer.getCertEntry();
                StringBuffer st = new StringBuffer();
                st.append("原文：" + new String(pkcs7Signer.getPlainDta()))
                        .append("\r\n").append("颁发者主题："+c.getSubject())
                        .append("\r\n").append("证书序列号："+c.getStringSerialNumber())
                        .append("\r\n").append("证书颁发者："+c.getIssuer())
                        .append("\r\n");
                SimpleDateFormat  format =  new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                st.append("证书生效时间："+format.format(c.getNotBefore()))
                        .append("\r\n").append("证书过期时间："+format.format(c.getNotAfter()));
                r = st.toString();
            }else{
                r ="验签失败";
            }
        } catch (PNXCryptoException e) {
            Log.i(tag,"==验签失败:"+e);
            r = null;
        }
        return r;
    }

    /**
     * P1 加密签名
     */
    public  Map<String,String> p1Sign(byte[] content,String pwd){
        // On success the map holds "signResult" with the Base64 PKCS#1 signature and code "0"; on
        // failure code "1" and a message chosen like in attachSign.
        Map<String,String> result =  new HashMap<String,String>();
        try {
            pkcs1Signer.setDigestAlg("SM3");
            pkcs1Signer.setCertPwd(pwd);
            byte[] signBs = pkcs1Signer.sign(content, getCertAlias());
            String v = new String(Base64.encode(signBs));
            result.put("signResult",v);
            result.put("code","0");
        } catch (PNXCryptoException e) {
            result.put("code","1");
            if(e.getCause() != null){
                if(e.getCause() instanceof PNXClientException){
                    result.put("message",e.getCause().getMessage());
                }else {
                    result.put("message",e.getErrorDesc());
                }
            }else {
                result.put("message",e.getErrorDesc());
            }
            Log.i(tag,"==签名失败:"+e);
        }
       return result;
    }

    /**
     * P1加密验签
     */
    public  String p1Verify(String pwd,String sign,String content){
        // Returns certificate details only when verification succeeds; a false result and an
        // exception both give null, so callers cannot tell them apart.
        try {
            pkcs1Signer.setDigestAlg("SM3");
            pkcs1Signer.setCertPwd(pwd);
            byte[] signbt = Base64.decode(sign.getBytes());
            // The PKCS#1 verify takes content first, then the signature, then the alias of the
            // first stored certificate.
            boolean c = pkcs1Signer.verify(content.getBytes(), signbt, getCertAlias());
            if(c){
                System.out.println("验证成功");
                CertEntry cert = pkcs1Signer.getCertEntry();
                StringBuffer st = new StringBuffer();
                st.append("颁发者主题："+cert.getSubject())
                        .append("\r\n").append("证书序列号："+cert.getStringSerialNumber())
                        .append("\r\n").append("证书颁发者："+cert.getIssuer())
                        .append("\r\n");
                SimpleDateFormat  format =  new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                st.append("证书生效时间："+format.format(cert.getNotBefore()))
                        .append("\r\n").append("证书过期时间："+format.format(cert.getNotAfter()));
                return st.toString();
            }
        } catch (PNXCryptoException e) {
            return null;
        }
        return null;
    }


    /**
     * 获取证书别名
     */
    public String getCertAlias(){
        // Takes the alias of the first entry in the store's list; null if certSupport is not set,
        // the list is null or empty, or the lookup throws.
        String certalias = null;
        try {
            if(certSupport != null){
                List<CertEntry> certs= certSupport.getCertList();
                if(certs != null && !certs.isEmpty()){
                    // getAilas is the accessor name as the library defines it.
                    String data = certs.get(0).getAilas();
                    certalias = data;
                }
            }
        } catch (PNXCertException e) {
            Log.i(tag,"==获取证书别名失败:"+e);
        }
        return certalias;
    }

    /**
     * 获取证书集合
     */
    public List<CertEntry> getCertList() {
        // Null when certSupport is not initialised or the lookup throws; an empty list is returned
        // as is.
        List<CertEntry> certList =null;
        try {
            if (certSupport != null) {
                certList= certSupport.getCertList();
            }
        } catch (PNXCertException e) {
            Log.i(tag,"==获取证书别名失败:"+e);
        }
        return certList;
    }

    /**
     * 获取加密证书公钥
     */
    public byte[] getEncryPubKey(){
        // Parses the first certificate's Base64 encryption certificate and returns the raw public
        // key bytes. Because any Exception is caught, an empty list or an uninitialised
        // certSupport also ends in null.
        try {
            CertEntry certEntry = certSupport.getCertList().get(0);
            Log.i(tag,"==获取公钥开始");
            Log.i(tag,"加密证书:"+certEntry.getBase64EncCert());
            X509Cert cs1 = new X509Cert(certEntry.getBase64EncCert().getBytes());
            return cs1.getPublicKey().getKey();
        } catch (Exception e) {
            Log.i(tag,"==获取公钥失败:"+e);
        }
        return null;
    }

    /**
     * SM2 加密
     * @param pubKeyBs 公钥
     * @param plainData  待加密数据
     */
    public String encryptData(byte[] pubKeyBs, String plainData){
        // Encrypts the platform-default-charset bytes of plainData with the given public key and
        // returns the Base64 ciphertext; any Throwable leads to null.
        try {
            byte[] raw = plainData.getBytes();
            byte[] spData = sysCrypto.asySMEncrpt(raw,pubKeyBs);
            // The ciphertext is logged before it is returned.
            Log.e("","encryptresult SM2=>"+new String(Base64.encode(spData)));
            return Base64.encodeToString(spData);
        } catch (Throwable e) {
            Log.e( "","decrypt",e);
        }
        return null;
    }

    /**
     * SM2 解密
     * @param alias 证书别名
     * @param data  待解密数据
     */
    public Map<String,String> decryptData(String alias,String data,String certPassword){
        // The data string goes to asyDecrypt unchanged, and the output bytes are turned into text
        // with the platform default charset under "data".
        Map<String,String> result = new HashMap<String,String>();
        try {
            Log.e("","alias:"+alias);
            byte[] output = sysCrypto.asyDecrypt(data,alias,certPassword);
            result.put("code","0");
            result.put("data",new String(output));
        } catch (PNXCryptoException e) {
            Log.e( "","decrypt",e);
            result.put("code","1");
            if(e.getCause() != null){
                if(e.getCause() instanceof PNXClientException){
                    // Here the message comes from the cause's getErrorDesc, not getMessage as in
                    // the other handlers.
                    result.put("message",((PNXClientException)e.getCause()).getErrorDesc());
                }else {
                    result.put("message",e.getErrorDesc());
                }
            }else {
                result.put("message",e.getErrorDesc());
            }
        }
        return result;
    }


    /**
     * 生成身份认证凭证
     */
    public Map<String,String> createAuthCredential(String securityType,String pin,String signmethod,String encmehtod){
        // The library call takes signmethod before pin, so the order differs from this method's
        // parameters; the credential goes under "data".
        Map<String,String> result = new HashMap<String,String>();
        try {
            String credential = authenticationSupport.createAuthCredential(securityType,signmethod,pin,encmehtod);
            result.put("data",credential);
            result.put("code","0");
        } catch (PNXAuthClientException e) {
            Log.i(tag,"==身份认证失败:"+e);
            if(e.getCause() != null){
                if(e.getCause() instanceof PNXClientException){
                    result.put("message",e.getCause().getMessage());
                }else {
                    result.put("message",e.getErrorDesc());
                }
            }else {
                result.put("message",e.getErrorDesc());
            }
            result.put("code","1");
        }
        return  result;
    }

    /**
     * 解锁 用户pin
     */
    public boolean unLockUserPin(String adminPin, String userPin){
        // False when the library reports failure or throws any Exception, which is only logged.
        boolean res  = false;
        // Set outside the try, so the admin password stays changed even if the unlock fails.
        PKIConstant.setJAdminPassword(adminPin);
        try {
            res = certSupport.unLockUserPin(userPin);
        }catch (Exception e){
            Log.e("TAG_UNLOCK",e.getMessage());
        }
        return res;
    }

    /**
     * 验证密码
     */
    public Map<String,String> verifyPwd(String pwd){
        // Checks the password against the first certificate's alias. A true result gives code "0"
        // with a success message, a false result leaves the map empty, and an exception gives code
        // "1".
        Map<String,String> result = new HashMap<String,String>();
        try {
            boolean res = certSupport.verifyPwd(getCertAlias(),pwd);
            if(res){
                result.put("code","0");
                result.put("message","密码校验成功");
            }
        } catch (PNXCertException e) {
            if(e.getCause() != null){
                if(e.getCause() instanceof PNXClientException){
                    result.put("message",e.getCause().getMessage());
                }else {
                    result.put("message",e.getErrorDesc());
                }
            }else {
                result.put("message",e.getErrorDesc());
            }
            result.put("code","1");
        }
        return result;
    }

}
