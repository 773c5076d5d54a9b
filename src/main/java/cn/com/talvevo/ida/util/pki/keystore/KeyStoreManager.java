/*
 * Manages Java KeyStore files holding private keys and certificates, working with a cryptographic
 * library reached through JCrypto sessions. Key pairs come from either the software library or a
 * hardware device, and a Base64 PKCS#10 request is returned. A software private key is stored
 * under an alias made from the Base64 of the MD5 digest of its public key bytes, paired with a
 * fixed embedded certificate until setKeyCertWithSoftLib replaces it with the issued one under the
 * same alias. Most reads go through openKeyStore, which creates missing directories and files, and
 * every write goes through store, which rewrites the whole file. The store type comes from sType,
 * JKS unless setStoreType is called first.
 */
package cn.com.talvevo.ida.util.pki.keystore;

import cn.com.talvevo.ida.util.pki.PKIException;
import cn.com.talvevo.ida.util.pki.Parser;
import cn.com.talvevo.ida.util.pki.asn1.ASN1Sequence;
import cn.com.talvevo.ida.util.pki.asn1.pkcs.PKCSObjectIdentifiers;
import cn.com.talvevo.ida.util.pki.asn1.x509.AlgorithmIdentifier;
import cn.com.talvevo.ida.util.pki.cert.X509Cert;
import cn.com.talvevo.ida.util.pki.cipher.JCrypto;
import cn.com.talvevo.ida.util.pki.cipher.JKey;
import cn.com.talvevo.ida.util.pki.cipher.JKeyPair;
import cn.com.talvevo.ida.util.pki.cipher.Mechanism;
import cn.com.talvevo.ida.util.pki.cipher.Session;
import cn.com.talvevo.ida.util.pki.cipher.param.GenKeyAttribute;
import cn.com.talvevo.ida.util.pki.encoders.Base64;
import cn.com.talvevo.ida.util.pki.pkcs.P7B;
import cn.com.talvevo.ida.util.pki.pkcs.PKCS10;
import cn.com.talvevo.ida.util.pki.pkcs.PKCS12;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.Arrays;
import java.util.Enumeration;

public class KeyStoreManager {
    public static final String TRUST_CERT_ID = "trustcertid";
    /**
     * 设置keystore类型
     *
     * @param sType
     */
    public void setStoreType(final String sType) {
        // Each later KeyStore.getInstance call reads this field, so the new type applies only to
        // stores opened after this call, and a file written in another format will fail to load.
        this.sType = sType;
    }

    /**
     * 修改证书存储口令
     *
     * @param filename    证书存储文件
     * @param oldPassword 证书存储口令
     * @param newPassword 证书存储口令
     */
    public void changePassword(final String filename, final String oldPassword,
                               final String newPassword) throws IOException, KeyStoreException,
            NoSuchAlgorithmException, UnrecoverableKeyException,
            CertificateException {

        // The instance is created before the file check, so an unknown store type throws even when
        // the file is missing.
        final KeyStore ksOld = KeyStore.getInstance(sType);
        final File filetest = new File(filename);
        // Unlike openKeyStore, a missing file is not created; the method returns and nothing is
        // written.
        if (!filetest.exists()) {
            return;
        }
        final FileInputStream fis = new FileInputStream(filename);
        try {
            // A wrong old password makes load throw, before anything is written back.
            ksOld.load(fis, oldPassword.toCharArray());
        } finally {
            fis.close();
        }

        // A fresh empty store is filled instead of the old one being edited, so every key entry is
        // re-protected with the new password; load(null, null) is needed before entries can be
        // set.
        final KeyStore ksNew = KeyStore.getInstance(sType);
        ksNew.load(null, null);

        final Enumeration<String> e = ksOld.aliases();

        while (e.hasMoreElements()) {
            final String alias = e.nextElement().toString();
            if (ksOld.isKeyEntry(alias)) {
                // Keys are recovered with the store's old password, so each key's own password
                // must equal the store password, as it does for every key entry this class writes.
                final Key key = ksOld.getKey(alias, oldPassword.toCharArray());
                final Certificate[] chain = ksOld.getCertificateChain(alias);
                ksNew.setKeyEntry(alias, key, newPassword.toCharArray(), chain);
            } else if (ksOld.isCertificateEntry(alias)) {
                ksNew.setCertificateEntry(alias, ksOld.getCertificate(alias));
            }
        }

        // The FileOutputStream truncates the original file as it is created, before the new store
        // is written into it.
        store(ksNew, new FileOutputStream(filename), newPassword);
    }

    /**
     * 生成Keystore标识
     *
     * @param cert 证书
     * @return String 公钥MD5摘要的Base64编码
     * @throws PKIException
     */
    public String getAlias(final X509Cert cert) throws PKIException {
        // Uses the certificate's public key, so a certificate and the key pair it was issued for
        // map to the same alias.
        return getAlias(cert.getPublicKey());
    }

    /**
     * 生成Keystore标识
     *
     * @param key 公钥
     * @return String 公钥MD5摘要的Base64编码
     * @throws PKIException
     */
    public String getAlias(final JKey key) throws PKIException {

        // The digest always runs in the software library, whichever library generated the key.
        final Session session = openSession("JSOFT_LIB");
        final Mechanism mech = new Mechanism("MD5");

        final byte[] pubKey = key.getKey();
        // MD5 yields 16 bytes; Base64 turns them into 24 characters, the last group holding one
        // byte and so ending in two '=' padding characters.
        final byte[] alias = session.digest(mech, pubKey);
        // Base64 output is ASCII, so the default charset turns it into the same characters.
        final String keyStoreAlias = new String(Base64.encode(alias));

        return keyStoreAlias;
    }

    /**
     * 使用软算产生密钥对，并生成P10请求
     *
     * @param filename      证书请求密钥存储文件
     * @param password      证书请求密钥存储密码
     * @param subjectname   证书请求主题DN
     * @param signalgorithm 算法标识
     * @param keysize       密钥长度
     * @return String P10请求
     * @throws PKIException
     * @throws IOException
     * @throws KeyStoreException
     * @throws CertificateException
     * @throws NoSuchProviderException
     * @throws NoSuchAlgorithmException
     */
    public String genP10RequestWithSoftLib(final String filename,
                                           final String password, final String subjectname,
                                           final String signalgorithm, final int keysize)
            throws PKIException, IOException, KeyStoreException,
            NoSuchAlgorithmException, NoSuchProviderException,
            CertificateException {

        // Software path: the pair index 0 is never used, because only the hardware library branch
        // attaches a GenKeyAttribute.
        return genP10Request("JSOFT_LIB", 0, filename, password, subjectname,
                signalgorithm, keysize);
    }

    /**
     * 使用软算产生密钥对，并生成更新证书P10请求
     *
     * @param filename      更新证书密钥存储文件
     * @param password      更新证书密钥存储密钥
     * @param subjectname   更新P10请求主题
     * @param signalgorithm 签名算法标识
     * @param keysize       密钥长度
     * @return String P10更新证书请求
	 */
    public String genP10Request4UpdateWithSoftLib(final String filename,
                                                  final String password, final String subjectname,
                                                  final String signalgorithm, final int keysize)
            throws Exception {
        // The private method takes subjectname last, so the arguments are reordered here.
        return genP10Request4Update("JSOFT_LIB", 0, filename, password,
                signalgorithm, keysize, subjectname);
    }

    /**
     * 使用硬件产生密钥对，并生成P10请求
     *
     * @param iPairNum      硬件黑匣子密钥对索引
     * @param filename      证书请求密钥存储文件
     * @param password      证书请求密钥存储密码
     * @param subjectname   证书请求主题DN
     * @param signalgorithm 算法标识
     * @param keysize       密钥长度
     * @return String P10请求
     * @throws PKIException
     * @throws IOException
     * @throws KeyStoreException
     * @throws CertificateException
     * @throws NoSuchProviderException
     * @throws NoSuchAlgorithmException
     */
    public String genP10RequestWithHardLib(final int iPairNum,
                                           final String filename, final String password,
                                           final String subjectname, final String signalgorithm,
                                           final int keysize) throws PKIException, IOException,
            KeyStoreException, NoSuchAlgorithmException,
            NoSuchProviderException, CertificateException {

        // Hardware path: iPairNum picks the device slot in which the key pair is generated.
        return genP10Request("JSJY05B_LIB", iPairNum, filename, password,
                subjectname, signalgorithm, keysize);
    }

    /**
     * 使用硬算产生密钥对，并生成更新证书P10请求
     *
     * @param iPairNum      硬件黑匣子密钥对索引
     * @param filename      更新证书密钥存储文件
     * @param password      更新证书密钥存储密钥
     * @param subjectname   更新P10请求主题
     * @param signalgorithm 签名算法标识
     * @param keysize       密钥长度
     * @return String P10更新证书请求
	 */
    public String genP10Request4UpdateWithHardLib(final int iPairNum,
                                                  final String filename, final String password,
                                                  final String subjectname, final String signalgorithm,
                                                  final int keysize) throws Exception {
        // Same reordering as the software variant, with iPairNum passed through as the device
        // slot.
        return genP10Request4Update("JSJY05B_LIB", iPairNum, filename,
                password, signalgorithm, keysize, subjectname);
    }

    private String genP10Request4Update(final String libname, final int iPairNum,
                                        final String filename, final String password,
                                        final String signalgorithm, final int keysize,
                                        final String subjectname) throws Exception {

        // Builds a new key pair and request for renewing a certificate in an existing store;
        // unlike genP10Request it keeps certificate entries, removes only key entries and signs
        // with SHA1-based names.
        String strP10 = null;
        final Session session = openSession(libname);
        Mechanism mech;
        String signalg;
        // Only RSA, DSA and SM2 are matched by name (case-insensitive); any other value, such as
        // SHA256withRSAEncryption, takes the last branch and yields an ECDSA key signed with
        // SHA1withECDSA.
        if (signalgorithm.equalsIgnoreCase("RSA")) {
            mech = new Mechanism("RSA");
            signalg = "SHA1withRSAEncryption";
        } else if (signalgorithm.equalsIgnoreCase("DSA")) {
            mech = new Mechanism("DSA");
            signalg = "SHA1withDSA";
        } else if (signalgorithm.equalsIgnoreCase("SM2")) {
            mech = new Mechanism("SM2");
            signalg = "SM3withSM2Encryption";
        } else {
            mech = new Mechanism("ECDSA");
            signalg = "SHA1withECDSA";
        }

        // For the hardware library the slot number and the non-exportable flag ride on the
        // mechanism, so the device generates the pair in that slot.
        if (libname.equalsIgnoreCase("JSJY05B_LIB")) {
            final GenKeyAttribute genKeyAttr = new GenKeyAttribute();
            genKeyAttr.setKeyNum(iPairNum);
            genKeyAttr.setIsExport(false);
            mech.setParam(genKeyAttr);
        }

        // keysize is passed through unchanged for every algorithm.
        final JKeyPair jKeyPair = session.generateKeyPair(mech, keysize);
        final JKey pubKey = jKeyPair.getPublicKey();
        final JKey priKey = jKeyPair.getPrivateKey();

        final PKCS10 p10 = new PKCS10(session);
        // The request is signed with the new private key over the subject and new public key; the
        // fourth argument is passed as null.
        final byte[] p10Bytes = p10.generateCertificationRequestData_B64(
                signalg, subjectname, pubKey, null, priKey);
        strP10 = new String(p10Bytes);

        // The request and key pair already exist at this point, so this exception is thrown only
        // after key generation.
        final File file = new File(filename);
        // Only the parent directory is checked; a missing file inside it is created empty by
        // openKeyStore and the update then writes a store with no old entries.
        if (!file.getAbsoluteFile().getParentFile().exists()) {
            throw new Exception("keyStore file [" + filename
                    + "] doesn't exists. "
                    + "please select a correct keyStore file to execute update.");
        }

        final KeyStore ks = openKeyStore(filename, password);
        // Every key entry is removed while certificate entries stay, so trusted certificates
        // survive the renewal.
        final Enumeration enums = ks.aliases();
        while (enums.hasMoreElements()) {
            final String alias = enums.nextElement().toString();
            if (ks.isKeyEntry(alias)) {
                ks.deleteEntry(alias);
            }
        }

        // Only software keys are written; for the hardware library the private key stays in the
        // device and the store is rewritten with its key entries removed.
        if (libname.equalsIgnoreCase("JSOFT_LIB")) {
            // Converts the library key into a java.security.PrivateKey that KeyStore.setKeyEntry
            // accepts.
            final PrivateKey jprikey = Parser.convertPrivateKey(priKey);
            // Uses the default provider, while genP10Request asks for the BC provider.
            final CertificateFactory cf = CertificateFactory.getInstance("X.509");
            final String certB64 = "MIIC5DCCAk2gAwIBAgIQa6gl/TivVSqXP8dPnZucXDANBgkqhkiG9w0BAQUFADBFMQswCQYDVQQGEwJDTjEMMAoGA1UEChMDSklUMRcwFQYDVQQLEw53d3cuaml0LmNvbS5jbjEPMA0GA1UEAxMGSklUIENBMB4XDTA1MDgxOTA4MTgxOFoXDTI1MDgxNDA4MTgxOFowRTELMAkGA1UEBhMCQ04xDDAKBgNVBAoTA0pJVDEXMBUGA1UECxMOd3d3LmppdC5jb20uY24xDzANBgNVBAMTBkpJVCBDQTCBnzANBgkqhkiG9w0BAQEFAAOBjQAwgYkCgYEApoZCiaMfa8RFFVKZrUP+9QWHNk8c/clRiJIKl2WrUYYnUrL4KVYt7rA8NJdUAA63OM6w4Bd6uVuudGz949p3AkjiY0tOQNMsdsQfZoCdCykvsOazzboY2zTSAzwFZUt33+4nCCsxrxLbqvVSVwuN2x9+VKa327u8+hbYXOq+/JkCAwEAAaOB1DCB0TAfBgNVHSMEGDAWgBTPVrW0/9er9lukYtIum4uhHyzQBzAMBgNVHRMEBTADAQH/MHQGA1UdHwRtMGswQKA+oDykOjA4MQswCQYDVQQGEwJDTjEMMAoGA1UEChMDSklUMQwwCgYDVQQLEwNDUkwxDTALBgNVBAMTBENSTDEwJ6AloCOGIWh0dHA6Ly9qaXRjcmwuaml0LmNvbS5jbi9jcmwxLmNybDALBgNVHQ8EBAMCAf4wHQYDVR0OBBYEFM9WtbT/16v2W6Ri0i6bi6EfLNAHMA0GCSqGSIb3DQEBBQUAA4GBAH3FBD56Hebdyp1dh85vOmbxF/AVckS5aXUSkGlKzXJDOIGtr3mPb0r4m6NSJowDwrYpT+RcezFDacg9o+uLuU/q/9LaI4qmFVP1xISx+LG0liUDNoiySMa4TbV45RpkNOxUasLmhlx6oWXRMxTKuiv357yf0M6zGCuiseqNv6P3";
            final byte[] certBytes = Base64.decode(certB64.getBytes());
            final Certificate cer = cf.generateCertificate(new ByteArrayInputStream(certBytes));
            // The private key is stored with the fixed certificate from the embedded Base64 text
            // as its one-element chain, because a private key entry needs a certificate chain. The
            // alias is derived from the new public key, so the issued certificate finds this
            // entry.
            ks.setKeyEntry(
                    this.getAlias(pubKey),
                    jprikey, password.toCharArray(), new Certificate[]{cer});

        }

        // Written with the store password, which also protects the new key entry.
        store(ks, new FileOutputStream(file), password);

        // The returned request is the Base64 text produced above, decoded with the default
        // charset.
        return strP10;
    }

    private String genP10Request(final String libname, final int iPairNum,
                                 final String filename, final String password, final String subjectname,
                                 String signalgorithm, final int keysize) throws PKIException,
            IOException, KeyStoreException, NoSuchAlgorithmException,
            NoSuchProviderException, CertificateException {

        // Builds a key pair, returns a Base64 PKCS#10 request and writes a new store file that
        // replaces any existing content.
        String strP10 = null;
        final Session session = openSession(libname);
        Mechanism mech;
        // Short names map to a mechanism and a SHA256 (or SM3 for SM2) signature name; for example
        // "rsa" yields an RSA key and SHA256withRSAEncryption.
        if (signalgorithm.equalsIgnoreCase("RSA")) {
            mech = new Mechanism("RSA");
            signalgorithm = "SHA256withRSAEncryption";
        } else if (signalgorithm.equalsIgnoreCase("DSA")) {
            mech = new Mechanism("DSA");
            signalgorithm = "SHA256withDSA";
        } else if (signalgorithm.equalsIgnoreCase("SM2")) {
            mech = new Mechanism("SM2");
            signalgorithm = "SM3withSM2Encryption";
        } else if (signalgorithm.equalsIgnoreCase("ECDSA")) {
            mech = new Mechanism("ECDSA");
            signalgorithm = "SHA256withECDSA";

        } else {
            // A full signature name is kept as given and only picks the key mechanism; for example
            // "sha384withrsaencryption" matches case-insensitively, gives an RSA key and is passed
            // on in that lowercase spelling.
            if (signalgorithm.equalsIgnoreCase("SHA1withRSAEncryption")
                    || signalgorithm
                    .equalsIgnoreCase("SHA224withRSAEncryption")
                    || signalgorithm
                    .equalsIgnoreCase("SHA256withRSAEncryption")
                    || signalgorithm
                    .equalsIgnoreCase("SHA384withRSAEncryption")
                    || signalgorithm
                    .equalsIgnoreCase("SHA512withRSAEncryption")) {
                mech = new Mechanism("RSA");
            } else if (signalgorithm
                    .equalsIgnoreCase("SHA1withDSA")
                    || signalgorithm
                    .equalsIgnoreCase("SHA224withDSA")
                    || signalgorithm
                    .equalsIgnoreCase("SHA256withDSA")) {
                mech = new Mechanism("DSA");
            } else if (signalgorithm
                    .equalsIgnoreCase("SHA1withECDSA")
                    || signalgorithm
                    .equalsIgnoreCase("SHA224withECDSA")
                    || signalgorithm
                    .equalsIgnoreCase("SHA256withECDSA")) {
                mech = new Mechanism("ECDSA");
            } else if (signalgorithm
                    .equalsIgnoreCase("SM3withSM2Encryption")) {
                mech = new Mechanism("SM2");
            } else {
                // Any unlisted name, such as SHA384withDSA, falls through to an RSA key and
                // SHA256withRSAEncryption, so the request may differ from what was asked.
                mech = new Mechanism("RSA");
                signalgorithm = "SHA256withRSAEncryption";
            }
        }

        // The software library is initialized here even when libname names the hardware library.
        JCrypto.getInstance().initialize("JSOFT_LIB", null);

        // Same slot and non-exportable attribute as in genP10Request4Update, attached only for the
        // hardware library.
        if (libname.equalsIgnoreCase("JSJY05B_LIB")) {
            final GenKeyAttribute genKeyAttr = new GenKeyAttribute();
            genKeyAttr.setKeyNum(iPairNum);
            genKeyAttr.setIsExport(false);
            mech.setParam(genKeyAttr);
        }

        final JKeyPair jKeyPair = session.generateKeyPair(mech, keysize);
        final JKey pubKey = jKeyPair.getPublicKey();
        final JKey priKey = jKeyPair.getPrivateKey();

        // The request is built through the same session that generated the pair.
        final PKCS10 p10 = new PKCS10(session);
        final byte[] p10Bytes = p10.generateCertificationRequestData_B64(
                signalgorithm, subjectname, pubKey, null, priKey);
        strP10 = new String(p10Bytes);

        final File file = new File(filename);
        // Missing parent directories are created, so a new path works without preparation.
        if (!file.exists()) {
            if (!file.getAbsoluteFile().getParentFile().exists()) {
                file.getAbsoluteFile().getParentFile().mkdirs();
            }
        }

        // createNewFile leaves an existing file untouched; its content is replaced only when store
        // writes below.
        file.createNewFile();

        // A new empty store is used instead of loading the file, so earlier entries in the file
        // are lost.
        final KeyStore ks = KeyStore.getInstance(sType);
        ks.load(null, null);

        // Needs the BC provider registered; otherwise getInstance throws NoSuchProviderException.
        final CertificateFactory cf = CertificateFactory.getInstance("X.509", "BC");
        final String certB64 = "MIIC5DCCAk2gAwIBAgIQa6gl/TivVSqXP8dPnZucXDANBgkqhkiG9w0BAQUFADBFMQswCQYDVQQGEwJDTjEMMAoGA1UEChMDSklUMRcwFQYDVQQLEw53d3cuaml0LmNvbS5jbjEPMA0GA1UEAxMGSklUIENBMB4XDTA1MDgxOTA4MTgxOFoXDTI1MDgxNDA4MTgxOFowRTELMAkGA1UEBhMCQ04xDDAKBgNVBAoTA0pJVDEXMBUGA1UECxMOd3d3LmppdC5jb20uY24xDzANBgNVBAMTBkpJVCBDQTCBnzANBgkqhkiG9w0BAQEFAAOBjQAwgYkCgYEApoZCiaMfa8RFFVKZrUP+9QWHNk8c/clRiJIKl2WrUYYnUrL4KVYt7rA8NJdUAA63OM6w4Bd6uVuudGz949p3AkjiY0tOQNMsdsQfZoCdCykvsOazzboY2zTSAzwFZUt33+4nCCsxrxLbqvVSVwuN2x9+VKa327u8+hbYXOq+/JkCAwEAAaOB1DCB0TAfBgNVHSMEGDAWgBTPVrW0/9er9lukYtIum4uhHyzQBzAMBgNVHRMEBTADAQH/MHQGA1UdHwRtMGswQKA+oDykOjA4MQswCQYDVQQGEwJDTjEMMAoGA1UEChMDSklUMQwwCgYDVQQLEwNDUkwxDTALBgNVBAMTBENSTDEwJ6AloCOGIWh0dHA6Ly9qaXRjcmwuaml0LmNvbS5jbi9jcmwxLmNybDALBgNVHQ8EBAMCAf4wHQYDVR0OBBYEFM9WtbT/16v2W6Ri0i6bi6EfLNAHMA0GCSqGSIb3DQEBBQUAA4GBAH3FBD56Hebdyp1dh85vOmbxF/AVckS5aXUSkGlKzXJDOIGtr3mPb0r4m6NSJowDwrYpT+RcezFDacg9o+uLuU/q/9LaI4qmFVP1xISx+LG0liUDNoiySMa4TbV45RpkNOxUasLmhlx6oWXRMxTKuiv357yf0M6zGCuiseqNv6P3";
        final byte[] certBytes = Base64.decode(certB64.getBytes());
        final Certificate cer = cf.generateCertificate(new ByteArrayInputStream(certBytes));

        // Software keys become a key entry under the public-key alias with the fixed certificate
        // as chain; for the hardware library only the fixed certificate is stored, under the
        // lowercased subject, e.g. "CN=Test,O=Org" becomes "cn=test,o=org".
        if (libname.equalsIgnoreCase("JSOFT_LIB")) {
            final PrivateKey jprikey = Parser.convertPrivateKey(priKey);
            ks.setKeyEntry(this.getAlias(pubKey), jprikey,
                    password.toCharArray(), new Certificate[]{cer});
        } else {
            ks.setCertificateEntry(subjectname.toLowerCase(), cer);
        }

        // Opening the FileOutputStream truncates the file before the store is written.
        store(ks, new FileOutputStream(file), password);

        return strP10;
    }


    /**
     * 私钥保护方式为软件
     *
     * @param filename    证书私钥存储文件名
     * @param password    证书私钥存储密码
     * @param certificate 证书私钥对应证书
     */
    public void setKeyCertWithSoftLib(final String filename,
                                      final String password, final X509Cert certificate)
            throws Exception {

        // Opens the store the request was saved in; a missing file is created empty, so getKey
        // below returns null and the method throws.
        final KeyStore ks = openKeyStore(filename, password);
        final String alias = getAlias(certificate);
        // The key is looked up under the alias of the certificate's public key, which matches the
        // alias written with the request.
        final Key key = ks.getKey(alias, password.toCharArray());

        if (key == null) {
            throw new Exception("KeyStore doesn't contain key enry named ["
                    + alias + "]");
        } else {
            // The key type label and the mechanism below are both chosen from the certificate's
            // public key type.
            final JKey pubKey = certificate.getPublicKey();
            // For example "RSA_Public" becomes "RSA_Private"; "_SECP" is removed wherever it
            // appears before the suffix is swapped.
            final JKey jKey = new JKey(pubKey.getKeyType().replace("_SECP", "").replace("_Public", "_Private"), key.getEncoded());

            Mechanism mech;
            if (pubKey.getKeyType().equals("RSA_Public")) {
                mech = new Mechanism("SHA1withRSAEncryption");
            } else if (pubKey.getKeyType().equals("SM2_Public")) {
                mech = new Mechanism("SM3withSM2Encryption");
            } else {
                // Any key type besides RSA_Public and SM2_Public is treated as ECDSA.
                mech = new Mechanism("SHA1withECDSA");
            }
            // Signing a fixed short message with the stored key and verifying with the
            // certificate's key proves they belong together; a mismatch throws before the store is
            // touched.
            final byte[] rand = "JIT".getBytes();

            final Session session = openSession("JSOFT_LIB");
            final byte[] sign = session.sign(mech, jKey, rand);
            if (!session.verifySign(mech, pubKey, rand, sign)) {
                throw new Exception("verify certificate public key failure.");
            }

            // Deleting then setting replaces the fixed placeholder chain with the issued
            // certificate while keeping the same alias and key.
            ks.deleteEntry(alias);
            final Certificate cert = convert2JavaCert(certificate);
            ks.setKeyEntry(alias, key, password.toCharArray(),
                    new Certificate[]{cert});
            // The whole store is rewritten with the same password.
            store(ks, new FileOutputStream(filename), password);
        }
    }

    /**
     * 使用软算将Pfx格式证书存储至私钥存储容器
     *
     * @param filename    证书私钥存储文件名
     * @param password    证书私钥存储密码
     * @param pfxbytes    Pfx证书数据
     * @param pfxpassword pfx证书密码
     */
    public void genKeyStoreWithPfx(final String filename, final String password,
                                   final InputStream pfxbytes, final char[] pfxpassword)
            throws PKIException, IOException, KeyStoreException,
            NoSuchAlgorithmException, NoSuchProviderException,
            CertificateException {

        // Called to initialize the software library before PKCS12 parsing; the returned session is
        // not kept.
        openSession("JSOFT_LIB");
        final PKCS12 pkcs12 = new PKCS12();
        pkcs12.load(pfxbytes);
        // The PFX password decrypts the container and is independent of the store password.
        pkcs12.decrypt(pfxpassword);
        // Passes the decrypted private key and all contained certificates to the shared helper.
        setKeyCertWithPfx(filename, password, pkcs12.getPrivateKey(),
                pkcs12.getCerts());
    }

    /**
     * 使用软算将Pfx格式证书存储至私钥存储容器
     *
     * @param filename    证书私钥存储文件名
     * @param password    证书私钥存储密码
     * @param pfxbytes    Pfx证书数据
     * @param pfxpassword pfx证书密码
     */
    public void genKeyStoreWithPfx(final String filename, final String password,
                                   final byte[] pfxbytes, final char[] pfxpassword)
            throws PKIException, IOException, KeyStoreException,
            NoSuchAlgorithmException, NoSuchProviderException,
            CertificateException {

        // Same flow as the stream variant, reading the PFX from a byte array.
        openSession("JSOFT_LIB");
        final PKCS12 pkcs12 = new PKCS12();
        pkcs12.load(pfxbytes);
        pkcs12.decrypt(pfxpassword);
        setKeyCertWithPfx(filename, password, pkcs12.getPrivateKey(),
                pkcs12.getCerts());
    }

    /**
     * 使用软算将Pfx格式证书存储至私钥存储容器
     *
     * @param filename    证书私钥存储文件名
     * @param password    证书私钥存储密码
     * @param pfxfilename Pfx证书私钥密钥文件名
     * @param pfxpassword pfx证书密码
     */

    public void genKeyStoreWithPfx(final String filename, final String password,
                                   final String pfxfilename, final char[] pfxpassword)
            throws PKIException, IOException, KeyStoreException,
            NoSuchAlgorithmException, NoSuchProviderException,
            CertificateException {

        // Same flow as the other variants, loading the PFX from a file path.
        openSession("JSOFT_LIB");
        final PKCS12 pkcs12 = new PKCS12();
        pkcs12.load(pfxfilename);
        pkcs12.decrypt(pfxpassword);
        setKeyCertWithPfx(filename, password, pkcs12.getPrivateKey(),
                pkcs12.getCerts());
    }

    private void setKeyCertWithPfx(final String filename, final String password,
                                   final JKey prikey, X509Cert[] certs) throws PKIException,
            IOException, KeyStoreException, NoSuchAlgorithmException,
            NoSuchProviderException, CertificateException {

        // Picks which PFX certificate belongs to the private key, stores the key with it, then
        // adds the remaining certificates as trusted entries.
        X509Cert cert = null;
        X509Cert[] certChain = null;
        if (certs != null) {
            // With two or more certificates each one is tested against the key; a single
            // certificate is taken as the entry certificate without a check.
            if (certs.length >= 2) {
                // The chain is sized for all but one certificate; for example 3 certificates with
                // 1 matching leave 2 for the chain.
                certChain = new X509Cert[certs.length - 1];
                final Session session = openSession("JSOFT_LIB");
                int iCertIndex = 0;
                // the certificate matching the private key is the entry certificate, the rest go to the chain
                for (int i = 0; i < certs.length; i++) {
                    final JKey pubKey = certs[i].getPublicKey();
                    Mechanism mech;
                    // Only RSA_Public is told apart here; every other key type is tested with
                    // SHA1withECDSA.
                    if (pubKey.getKeyType().equals("RSA_Public")) {
                        mech = new Mechanism("SHA1withRSAEncryption");
                    } else {
                        mech = new Mechanism("SHA1withECDSA");
                    }
                    final byte[] rand = "JIT".getBytes();

                    // The fixed message is signed with the private key and checked against each
                    // certificate's public key; the certificate that verifies is the key's own.
                    final byte[] sign = session.sign(mech, prikey, rand);
                    if (session.verifySign(mech, pubKey, rand, sign)) {
                        cert = certs[i];
                    } else {
                        certChain[iCertIndex] = certs[i];
                        iCertIndex++;
                    }
                }
            } else {
                cert = certs[0];
            }
        }


        final KeyStore ks = openKeyStore(filename, password);

        // Every entry, key or certificate, is removed, so the store holds only what this call
        // writes.
        final Enumeration enums = ks.aliases();
        while (enums.hasMoreElements()) {
            final String alias = enums.nextElement().toString();
            ks.deleteEntry(alias);
        }

        final String alias = cert.getSubject().toLowerCase();

        final PrivateKey jprikey = Parser.convertPrivateKey(prikey);
        final Certificate[] cer = new Certificate[1];
        cer[0] = convert2JavaCert(cert);
        // The alias comes from the certificate's public key, matching the aliases written by the
        // request methods.
        ks.setKeyEntry(this.getAlias(cert), jprikey, password.toCharArray(),
                cer);

        // The key entry is saved before the chain is added; setTrustCerts reopens and rewrites the
        // file.
        store(ks, new FileOutputStream(filename), password);

        // The remaining certificates become certificate entries, each under its own public-key
        // alias.
        if (certChain != null) {
            setTrustCerts(filename, password, certChain);
        }
    }

    /**
     * 在硬件黑匣子生成的密钥对上加载Keystore中的证书
     *
     * @param iPairNum    将证书保持在黑匣子密钥对编号
     * @param filename    证书存储目录
     * @param password    证书存储口令
     * @param certificate 证书
     */
    public void setKeyCertWithHardLib(final int iPairNum,
                                      final String filename, final String password,
                                      final X509Cert certificate) throws Exception {

        // Binds an issued certificate to a key pair held in a hardware slot and also records the
        // certificate in the store file.
        final Session session = openSession("JSJY05B_LIB");
        final GenKeyAttribute genKeyAttr = new GenKeyAttribute();
        genKeyAttr.setKeyNum(iPairNum);
        genKeyAttr.setIsExport(false);
        final JKey pubKey = certificate.getPublicKey();

        Mechanism mech;
        // Only RSA_Public is told apart; every other key type uses the ECDSA mechanism.
        if (pubKey.getKeyType().equals("RSA_Public")) {
            mech = new Mechanism("RSA");
        } else {
            mech = new Mechanism("ECDSA");
        }

        mech.setParam(genKeyAttr);
        // The public key returned for the slot (with a fixed size of 1024) is compared to the
        // certificate's; a mismatch throws before any certificate object is changed.
        final JKeyPair keyPair = session.generateKeyPair(mech, 1024);
        final JKey pub = keyPair.getPublicKey();
        if (!Arrays.equals(pub.getKey(), pubKey.getKey())) {
            throw new Exception("verify certificate public key failure.");
        }
        // The certificate object bound to the slot's label from getCfgTag is destroyed first, with
        // null as the first argument.
        session.destroyCertObject(null, session.getCfgTag()
                .getNoExportRSAKey(iPairNum).getBytes());

        // A new object is created under the same slot label, holding the certificate's subject
        // bytes and its encoding.
        session.createCertObject(certificate.getSubject().getBytes(),
                certificate.getEncoded(), session.getCfgTag()
                        .getNoExportRSAKey(iPairNum).getBytes());

        // The certificate is also written to the store file as a certificate entry under its
        // public-key alias.
        setTrustCert(filename, password, certificate);
    }

    /**
     * 在硬件黑匣子生成的密钥对上加载Keystore中的证书
     *
     * @param iPairNum    将证书保持在黑匣子密钥对编号
     * @param filename    证书存储目录
     * @param password    证书存储口令
     * @param certificate 证书
     * @param pin         KEY码
     */
    public void setKeyCertWithHardLib(final int iPairNum,
                                      final String filename, final String password,
                                      final X509Cert certificate, final String pin) throws Exception {

        // Opens the session with a PIN directly through JCrypto, without the initialize call that
        // openSession makes.
        final Session session = JCrypto.getInstance().openSession(
                "JSJY05B_LIB", pin);
        final GenKeyAttribute genKeyAttr = new GenKeyAttribute();
        genKeyAttr.setKeyNum(iPairNum);
        genKeyAttr.setIsExport(false);
        final JKey pubKey = certificate.getPublicKey();

        Mechanism mech;
        if (pubKey.getKeyType().equals("RSA_Public")) {
            mech = new Mechanism("RSA");
        } else {
            mech = new Mechanism("ECDSA");
        }

        // The rest repeats the PIN-less overload: check the slot's public key, replace the slot's
        // certificate object, record the certificate in the store.
        mech.setParam(genKeyAttr);
        final JKeyPair keyPair = session.generateKeyPair(mech, 1024);
        final JKey pub = keyPair.getPublicKey();
        if (!Arrays.equals(pub.getKey(), pubKey.getKey())) {
            throw new Exception("verify certificate public key failure.");
        }

        session.destroyCertObject(null, session.getCfgTag()
                .getNoExportRSAKey(iPairNum).getBytes());

        session.createCertObject(certificate.getSubject().getBytes(),
                certificate.getEncoded(), session.getCfgTag()
                        .getNoExportRSAKey(iPairNum).getBytes());

        setTrustCert(filename, password, certificate);
    }

    /**
     * 读取证书
     *
     * @param filename 证书存储文件
     * @param password 证书存储密码
     * @param alias    证书别名
     */
    public X509Cert getCertEntry(final String filename, final String password,
                                 final String alias) throws PKIException, IOException,
            KeyStoreException, NoSuchAlgorithmException, CertificateException {

        // A missing file is created empty by openKeyStore, so this then returns null.
        final KeyStore ks = openKeyStore(filename, password);
        // Lowercasing matches aliases written from a lowercased subject name.
        final Certificate cert = ks.getCertificate(alias.toLowerCase());
        // An absent alias gives null rather than an exception.
        return cert == null ? null : new X509Cert(cert.getEncoded());
    }

    /**
     * 读取私钥条目
     *
     * @param filename 证书私钥存储文件名
     * @param password 证书私钥存储密码
     */
    public KeyEntry getKeyEntry(final String filename, final String password)
            throws PKIException, IOException, KeyStoreException,
            NoSuchAlgorithmException, UnrecoverableKeyException,
            CertificateException {

        // Every key entry overwrites the same KeyEntry, so the one returned is the last in
        // enumeration order; with none, it is returned with nothing set.
        final KeyEntry keyEntry = new KeyEntry();
        final KeyStore ks = openKeyStore(filename, password);
        final Enumeration enums = ks.aliases();
        while (enums.hasMoreElements()) {
            final String alias = enums.nextElement().toString();
            if (ks.isKeyEntry(alias)) {
                final Key key = ks.getKey(alias, password.toCharArray());
                final byte[] priKey = key.getEncoded();
                JKey jPriKey;
                // The key's encoding is parsed as a sequence whose second element is the
                // AlgorithmIdentifier.
                final ASN1Sequence seq = (ASN1Sequence) Parser.writeBytes2DERObj(priKey);
                final AlgorithmIdentifier algId = AlgorithmIdentifier
                        .getInstance(seq.getObjectAt(1));
                // Only the RSA OID is told apart; every other algorithm is labelled ECDSA_Private.
                if (algId.getObjectId().equals(PKCSObjectIdentifiers.rsaEncryption)) {
                    jPriKey = new JKey("RSA_Private", priKey);
                } else {
                    jPriKey = new JKey("ECDSA_Private", priKey);
                }

                // For a key entry getCertificate returns the first certificate of its chain.
                final Certificate cert = ks.getCertificate(alias);
                final X509Cert x509cert = new X509Cert(cert.getEncoded());
                keyEntry.setAilas(alias);
                keyEntry.setCert(x509cert);
                keyEntry.setKey(jPriKey);
            }
        }
        return keyEntry;
    }

    /**
     * 获取当前所有证书别名
     *
     * @param filename 证书存储文件
     * @param password 证书存储口令
     */
    public Enumeration alias(final String filename, final String password)
            throws IOException, KeyStoreException, NoSuchAlgorithmException,
            CertificateException {

        // Opening creates the file if missing, so a new path gives an empty enumeration.
        final KeyStore ks = this.openKeyStore(filename, password);
        return ks.aliases();
    }

    /**
     * 将证书存入Keystore
     *
     * @param filename    keystore
     * @param password    keystore password
     * @param certificate X509Cert
     */
    public void setTrustCert(final String filename, final String password,
                             final X509Cert certificate) throws PKIException, IOException,
            KeyStoreException, NoSuchAlgorithmException,
            NoSuchProviderException, CertificateException {

        final KeyStore ks = openKeyStore(filename, password);
        // Since the alias comes from the public key, a key entry for the same key pair is also
        // deleted and replaced by this certificate entry.
        final String alias = getAlias(certificate);
        if (ks.containsAlias(alias)) {
            ks.deleteEntry(alias);
        }
        ks.setCertificateEntry(alias, convert2JavaCert(certificate));
        store(ks, new FileOutputStream(filename), password);
    }

    /**
     * 将证书存入Keystore
     *
     * @param filename keystore
     * @param password keystore password
     * @param certs    X509Cert
     */
    public void setTrustCerts(final String filename, final String password,
                              final X509Cert[] certs) throws PKIException, IOException,
            KeyStoreException, NoSuchAlgorithmException,
            NoSuchProviderException, CertificateException {

        final KeyStore ks = openKeyStore(filename, password);

        // Certificates sharing a public key get the same alias, so the later one wins; an empty
        // array rewrites the store unchanged.
        for (int i = 0; i < certs.length; i++) {
            final String alias = getAlias(certs[i]);
            if (ks.containsAlias(alias)) {
                ks.deleteEntry(alias);
            }
            ks.setCertificateEntry(alias, convert2JavaCert(certs[i]));
        }

        store(ks, new FileOutputStream(filename), password);
    }

    /**
     * 将P7B文件中的ca证书存入Keystore
     *
     * @param filename Keystore
     * @param password Keystore password
     * @param p7bbytes p7b file
     */
    public void setTrustCertWithP7B(final String filename,
                                    final String password, final byte[] p7bbytes) throws PKIException,
            IOException, KeyStoreException, NoSuchAlgorithmException,
            NoSuchProviderException, CertificateException {

        final P7B p7b = new P7B();
        // The P7B bytes are parsed into certificates, which are then stored as certificate
        // entries.
        final X509Cert[] cers = p7b.parseP7b(p7bbytes);
        this.setTrustCerts(filename, password, cers);
    }

    /**
     * 将P7B文件中的ca证书存入Keystore
     *
     * @param filename Keystore
     * @param password Keystore password
     * @param p7bfile  p7b file
     */
    public void setTrustCertWithP7B(final String filename,
                                    final String password, final String p7bfile) throws PKIException,
            IOException, KeyStoreException, NoSuchAlgorithmException,
            NoSuchProviderException, CertificateException {

        final P7B p7b = new P7B();
        // Same as the byte variant, parsing the P7B from a file path.
        final X509Cert[] cers = p7b.parseP7b(p7bfile);
        this.setTrustCerts(filename, password, cers);
    }

    /**
     * 获得证书存放对象
     *
     * @param filename Keystore
     * @param password Keystore password
     * @return KeyStore
     */
    private KeyStore openKeyStore(final String filename, final String password)
            throws IOException, KeyStoreException, NoSuchAlgorithmException,
            CertificateException {
        // Returns a loaded store for the path, creating missing parents and an empty file first.
        final KeyStore ks = KeyStore.getInstance(sType);
        final File file = new File(filename);
        // The parent is taken from the absolute path, so a bare file name uses the working
        // directory. Missing parent directories and the file are created here.
        if (!file.getAbsoluteFile().getParentFile().exists()) {
            file.getAbsoluteFile().getParentFile().mkdirs();
        }
        if (!file.exists() || file.length() == 0) {
            // A newly created or zero-length file is loaded as an empty store; the file stays
            // zero-length until a caller stores into it. Any other file is read with the given password.
            file.createNewFile();
            ks.load(null, null);
        } else {
            final FileInputStream in = new FileInputStream(filename);
            try {
                // A wrong password makes load throw for a non-empty file.
                ks.load(in, password.toCharArray());
            } finally {
                in.close();
            }
        }

        return ks;
    }

    private Certificate convert2JavaCert(final X509Cert x509cer)
            throws PKIException, NoSuchProviderException, CertificateException {
        Certificate javaCert;
        // Re-parses the library certificate's DER encoding with the BC provider to get a
        // java.security.cert.Certificate.
        final ByteArrayInputStream bais = new ByteArrayInputStream(x509cer.getEncoded());
        javaCert = CertificateFactory.getInstance("X.509", "BC").generateCertificate(bais);
        return javaCert;
    }

    /**
     * 打开会话
     *
     * @param libname 密码库名称
     * @throws PKIException
     */
    private Session openSession(final String libname) throws PKIException {
        // The library is initialized on every call before a session is opened on it.
        final JCrypto jcrypto = JCrypto.getInstance();
        jcrypto.initialize(libname, null);
        return jcrypto.openSession(libname);
    }

    /**
     * Default store type; setStoreType replaces it for later calls.
     */
    private String sType = "JKS";
    public static final String tmpCertStr = "MIIC5DCCAk2gAwIBAgIQa6gl/TivVSqXP8dPnZucXDANBgkqhkiG9w0BAQUFADBFMQswCQYDVQQGEwJDTjEMMAoGA1UEChMDSklUMRcwFQYDVQQLEw53d3cuaml0LmNvbS5jbjEPMA0GA1UEAxMGSklUIENBMB4XDTA1MDgxOTA4MTgxOFoXDTI1MDgxNDA4MTgxOFowRTELMAkGA1UEBhMCQ04xDDAKBgNVBAoTA0pJVDEXMBUGA1UECxMOd3d3LmppdC5jb20uY24xDzANBgNVBAMTBkpJVCBDQTCBnzANBgkqhkiG9w0BAQEFAAOBjQAwgYkCgYEApoZCiaMfa8RFFVKZrUP+9QWHNk8c/clRiJIKl2WrUYYnUrL4KVYt7rA8NJdUAA63OM6w4Bd6uVuudGz949p3AkjiY0tOQNMsdsQfZoCdCykvsOazzboY2zTSAzwFZUt33+4nCCsxrxLbqvVSVwuN2x9+VKa327u8+hbYXOq+/JkCAwEAAaOB1DCB0TAfBgNVHSMEGDAWgBTPVrW0/9er9lukYtIum4uhHyzQBzAMBgNVHRMEBTADAQH/MHQGA1UdHwRtMGswQKA+oDykOjA4MQswCQYDVQQGEwJDTjEMMAoGA1UEChMDSklUMQwwCgYDVQQLEwNDUkwxDTALBgNVBAMTBENSTDEwJ6AloCOGIWh0dHA6Ly9qaXRjcmwuaml0LmNvbS5jbi9jcmwxLmNybDALBgNVHQ8EBAMCAf4wHQYDVR0OBBYEFM9WtbT/16v2W6Ri0i6bi6EfLNAHMA0GCSqGSIb3DQEBBQUAA4GBAH3FBD56Hebdyp1dh85vOmbxF/AVckS5aXUSkGlKzXJDOIGtr3mPb0r4m6NSJowDwrYpT+RcezFDacg9o+uLuU/q/9LaI4qmFVP1xISx+LG0liUDNoiySMa4TbV45RpkNOxUasLmhlx6oWXRMxTKuiv357yf0M6zGCuiseqNv6P3";

    /** Stores ks into fos with password and closes fos, also when the store fails. */
    private static void store(KeyStore ks, FileOutputStream fos, String password) throws KeyStoreException,
            IOException, NoSuchAlgorithmException, CertificateException {
        try {
            ks.store(fos, password.toCharArray());
            fos.flush();
        } finally {
            fos.close();
        }
    }
}
