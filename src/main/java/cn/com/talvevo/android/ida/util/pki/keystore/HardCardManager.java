/*
 * Wraps one session with a hardware cryptographic card. Through it the class generates key pairs
 * and PKCS#10 requests, imports certificates, PFX contents and double-certificate bundles, deletes
 * objects and manages PINs. The constructor initializes the software and hardware libraries of the
 * JCrypto singleton and opens the hardware session that the card operations go through; Finalize
 * shuts the hardware library down. A key pair, its certificate and its public key object are tied
 * together by a CKID string, passed to the card as bytes. Double-certificate imports pack several
 * items into one certificate object: a count field, then items that each follow a fixed five-byte
 * ASCII length field. The three static methods open their own JExtCardLib instead of using the
 * instance session.
 */
package cn.com.talvevo.android.ida.util.pki.keystore;

import android.text.TextUtils;

import cn.com.talvevo.android.ida.util.ini.PKIConstant;
import cn.com.talvevo.android.ida.util.pki.cipher.JKey_Android;
import cn.com.talvevo.android.ida.util.pki.cipher.lib.JExtCardLib;
import cn.com.talvevo.android.ida.util.pki.cipher.param.GenKeyAttribute_Android;
import cn.com.talvevo.android.ida.util.pki.cipher.param.SafeModelVo;
import cn.com.talvevo.android.ida.util.pki.pkcs.PKCS12;
import cn.com.talvevo.android.ida.util.pki.util.UUIDUtil;
import cn.com.talvevo.ida.util.pki.PKIException;
import cn.com.talvevo.ida.util.pki.Parser;
import cn.com.talvevo.ida.util.pki.asn1.ASN1Sequence;
import cn.com.talvevo.ida.util.pki.asn1.DERBitString;
import cn.com.talvevo.ida.util.pki.asn1.DERInteger;
import cn.com.talvevo.ida.util.pki.asn1.DERSequence;
import cn.com.talvevo.ida.util.pki.asn1.DERSet;
import cn.com.talvevo.ida.util.pki.asn1.pkcs.PKCSObjectIdentifiers;
import cn.com.talvevo.ida.util.pki.asn1.pkcs.pkcs7.RecipientInfo;
import cn.com.talvevo.ida.util.pki.asn1.pkcs.pkcs7.SignedAndEnvelopedData;
import cn.com.talvevo.ida.util.pki.asn1.x509.AlgorithmIdentifier;
import cn.com.talvevo.ida.util.pki.cert.X509Cert;
import cn.com.talvevo.ida.util.pki.cipher.JCrypto;
import cn.com.talvevo.ida.util.pki.cipher.JKey;
import cn.com.talvevo.ida.util.pki.cipher.JKeyPair;
import cn.com.talvevo.ida.util.pki.cipher.Mechanism;
import cn.com.talvevo.ida.util.pki.cipher.Session;
import cn.com.talvevo.ida.util.pki.cipher.softsm.Util;
import cn.com.talvevo.ida.util.pki.encoders.Hex;
import cn.com.talvevo.ida.util.pki.keystore.KeyEntry;
import cn.com.talvevo.ida.util.pki.pkcs.PKCS10;
import cn.com.talvevo.mctk.log.config.MLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.UUID;

public class HardCardManager extends StorageManager {
    // 算法的属性文件名
    private String cfg = "PKITOOL";
    /**
     * Shared JCrypto singleton; its software library also supplies the sessions that ImportPFXCert
     * and getPrivateKeyByPubKey open for signature checks.
     */
    private JCrypto jcrypto = JCrypto.getInstance();
    // 创建Session
    JExtCardLib session = null;

    /**
     * Both libraries are initialized before the session is opened: the software one for signature
     * checks made later, the hardware one with the cfg name. A null session aborts construction
     * with a PKIException, so a constructed instance starts with a non-null session.
     */
    public HardCardManager() throws PKIException {
        MLog.i("HardCardManager", " begin");
        jcrypto.initialize("JSOFT_LIB", null);
        jcrypto.initialize("JHARD_ANDROID", cfg);
        session = (JExtCardLib) jcrypto.openSession("JHARD_ANDROID",
                this.cfg);

        if (session == null) {
            MLog.e("HardCardManager",
                    " HardCardManager构造函数......异常.  jcrypto.openSession(JCrypto.JHARD_ANDROID, cfg) == null");
            throw new PKIException("HardCardManager create session error!");
        }
        this.cfg = this.cfg;
        MLog.i("HardCardManager", " HardCardManager构造函数......end");

    }

    /**
     * algorithm：RSA 或 SM2
     *
     * @throws PKIException
     */
    public P10RequestData genP10Request(String label, String algorithm, int keyLength) throws PKIException {
        // Each pass draws a fresh UUID as CKID and calls the four-argument private overload. A
        // KEY89 error, meaning an SM2 public key shorter than 91 bytes, makes it destroy that pair
        // and try again with a new UUID. Any other PKIException or exception is logged and
        // rethrown. The loop ends only by returning or throwing; an algorithm other than RSA or
        // SM2 makes the overload return null, and that null is returned as is.
        MLog.i("P10RequestData", "start");
        while (true) {
            String uuid = null;
            try {
                uuid = UUIDUtil.uuid();
                MLog.e("genP10Request", "==================== CKID:" + uuid);
                // With four arguments this call resolves to the private overload, not back to this
                // method.
                return genP10Request(uuid, label, algorithm, keyLength);
            } catch (PKIException pki) {
                MLog.e("genP10Request", "CKID:" + uuid, pki);
                if (!TextUtils.equals(pki.getErrCode(), "KEY89")) // 公钥长度不足时删除密钥对后重新生成
                {
                    throw pki;
                } else {
                    // A failure to destroy the pair is only logged, and the loop carries on with a
                    // new CKID.
                    try {
                        DestroyKeyPair(uuid);
                    } catch (Throwable e) {
                        MLog.e("genP10Request", "DestroyKeyPair", e);
                    }
                }
            } catch (Exception t) {
                MLog.e("genP10Request", "Throwable", t);
                throw t;
            }
        }
    }

    /**
     * Replaces the key pair and certificate stored under an existing CKID with a newly generated
     * pair under the same CKID, and returns its request. The steps run in order: algorithm check,
     * key pair deletion, certificate deletion. A null from the algorithm check leaves the card
     * untouched. A null from the certificate step comes after the key pair has already been
     * deleted.
     */
    public P10RequestData genP10Request4Update(String ckid, String label, String algorithm, int keyLength)
            throws PKIException {
        MLog.i("genP10Request4Update", "start");

        // An algorithm genP10Request cannot make leaves the old key pair and certificate in place.
        if (!algorithm.equalsIgnoreCase("RSA") && !algorithm.equalsIgnoreCase("SM2")) {
            return null;
        }

        // delete old key pair
        if (!DestroyKeyPair(ckid)) {
            MLog.e(
                    "genP10Request4Update",
                    "根据CKID 删除密钥对失败，CKID号：{"
                            + ckid + "}");
            return null;
        }

        // delete old cert
        if (!DestroyCert(ckid)) {
            MLog.e(
                    "genP10Request4Update",
                    "根据CKID 删除证书失败，CKID号：{"
                            + ckid + "}");
            return null;
        }

        // The new key reuses the old CKID. As in the public genP10Request, a short SM2 public key
        // (KEY89) is destroyed and made again.
        P10RequestData p10Req;
        while (true) {
            try {
                p10Req = genP10Request(ckid, label, algorithm, keyLength);
                break;
            } catch (PKIException pki) {
                if (!TextUtils.equals(pki.getErrCode(), "KEY89")) {
                    throw pki;
                }
                // Unlike the loop in the public genP10Request, an exception from this destroy call
                // propagates, and its boolean result is not checked.
                DestroyKeyPair(ckid);
            }
        }
        MLog.i("genP10Request4Update", "end");
        return p10Req;
    }

    /**
     * Stores only the certificate object under the caller's CKID, labelled with the bytes of the
     * subject string. Unlike the one-argument overload, it creates no public key object. Returns
     * false when the session refuses the object.
     */
    public boolean ImportCert(String strCkid, X509Cert cert)
            throws PKIException {
        MLog.i("ImportCert", "函数开始");

        MLog.i("ImportCert", "CKID:{" + strCkid + "} ,cert subject:{"
                + cert.getSubject() + "}");
        // get the cert lable to import to card
        byte[] label = cert.getSubject().getBytes();

        // import cert
        if (!this.session.createCertObject(label, cert.getEncoded(),
                strCkid.getBytes())) {
            MLog.e("ImportCert", "函数结束，失败");
            return false;
        }

        MLog.i("ImportCert", "函数结束，成功");
        return true;
    }

    /**
     * Creates a certificate object and a matching public key object under a new random UUID, both
     * labelled with the subject. The generated CKID is only logged, not returned. The public key
     * step runs only after the certificate step succeeded, and either failure returns false.
     */
    public boolean ImportCert(X509Cert cert) throws PKIException {
        String strCkid = UUID.randomUUID().toString();
        byte[] ckid = strCkid.getBytes();
        // get the cert lable to import to card
        byte[] label = cert.getSubject().getBytes();

        MLog.i("ImportCert", "CKID:{ " + new String(ckid) + "} ,lable:{"
                + cert.getSubject() + "}");
        // import cert
        if (!this.session.createCertObject(label, cert.getEncoded(), ckid)) {
            MLog.e("ImportCert", "函数结束，创建证书对象失败");
            return false;
        }

        if (!this.session.createPublicKeyObject(ckid, label,
                cert.getPublicKey())) {
            MLog.e("ImportCert", "函数结束，创建证书公钥对象失败");
            return false;
        }

        return true;
    }

    /**
     * Packs the signing and encryption certificates into one blob and stores it as a certificate
     * object labelled sm2DoubleCert under the given CKID. The layout is a 2-byte count field, then
     * for each certificate a 5-byte field holding the ASCII decimal length of its hex text,
     * zero-padded on the right, then that hex text. For example, a 610-byte DER certificate
     * becomes 1220 hex characters, so its length field is the bytes '1','2','2','0',0.
     */
    public boolean UpdateDoubleCert(String strCkid, X509Cert signCert,
                                    X509Cert encCert) throws PKIException, IOException {
        MLog.i("UpdateDoubleCert", "CKID:{" + strCkid + "} ,cert subject:{"
                + signCert.getSubject() + "}");

        // to import signature certificate's lable
        byte[] label = "sm2DoubleCert".getBytes();
        // cert list
        ByteArrayOutputStream certData = new ByteArrayOutputStream();
        // 证书个数
        byte[] certCount = new byte[2];
        // Only the first byte gets the ASCII digit; the second stays 0. Every count and length
        // field in this class is built with the same copy-into-fixed-array pattern.
        System.arraycopy("2".getBytes(), 0, certCount, 0, "2".getBytes().length);
        certData.write(certCount);
        // 长度：长度的长度 和证书的长度
        byte[] signCertData = signCert.getEncoded();
        byte[] hexSignCertData = Hex.encode(signCertData);
        byte[] signCertLength = String.valueOf(hexSignCertData.length)
                .getBytes();
        // A length of more than five digits, that is hex text of 100000 characters or more, makes
        // System.arraycopy throw an IndexOutOfBoundsException, so each item must stay below that
        // size.
        byte[] tempSignCertLength = new byte[5];
        System.arraycopy(signCertLength, 0, tempSignCertLength, 0,
                signCertLength.length);
        certData.write(tempSignCertLength);
        certData.write(hexSignCertData);

        byte[] encCertData = encCert.getEncoded();
        byte[] hexEncCertData = Hex.encode(encCertData);
        byte[] encCertLength = String.valueOf(hexEncCertData.length).getBytes();
        byte[] tempEncCertLength = new byte[5];
        System.arraycopy(encCertLength, 0, tempEncCertLength, 0,
                encCertLength.length);
        certData.write(tempEncCertLength);
        certData.write(hexEncCertData);

        // The item order is fixed: signing certificate first, then encryption certificate.
        byte[] certList = certData.toByteArray();
        // import cert
        if (!this.session.createCertObject(label, certList, strCkid.getBytes())) {
            MLog.e("UpdateDoubleCert", "函数结束，失败");
            return false;
        }
        return true;
    }

    /**
     * Builds a six-item blob: signing certificate, encryption certificate, symmetric algorithm
     * name, encrypted symmetric key, public key and encrypted content. All items are written as
     * hex text behind five-byte length fields, and the blob is stored labelled sm2DoubleCert. The
     * envelope arrives in one of two DER shapes, told apart by the type of the first element of
     * the outer sequence.
     */
    public boolean ImportDoubleCert(String strCkid, X509Cert signCert,
                                    X509Cert sm2EncCert, byte[] sm2EnvelopDataData) throws PKIException,
            IOException {
        MLog.i("ImportDoubleCert", "CKID:{" + strCkid + "} ,cert subject:{"
                + signCert.getSubject() + "}");

        // to import signature certificate's lable
        byte[] label = "sm2DoubleCert".getBytes();
        // Parsed here as a plain sequence only to inspect element 0; the SignedAndEnvelopedData
        // branch parses the same bytes again.
        ASN1Sequence seq = DERSequence.getInstance(Parser.writeBytes2DERObj(sm2EnvelopDataData));
        String cryptoType = null;
        byte[] symmetricKey = null;
        byte[] localPubKey = null;
        byte[] pinSignData = null;
        // new ca

        if (seq.getObjectAt(0) instanceof DERInteger) {
            // An INTEGER first element marks a PKCS#7 signed-and-enveloped structure, which opens
            // with its version field.
            MLog.i("ImportDoubleCert", "GO TO NEW CA");
            SignedAndEnvelopedData sm2EnvelopData = SignedAndEnvelopedData
                    .getInstance(Parser.writeBytes2DERObj(sm2EnvelopDataData));
            String encryptType = sm2EnvelopData.getEncryptedContentInfo()
                    .getContentEncryptionAlgorithm().getObjectId().getId();

            // The content-encryption OID picks the name sent to the card: SM4 or SM1 by OID, and
            // SF33 for any other OID. SM1 is refused with C0000903 when the configured hard type
            // is JITMODEL, before any card call.
            if (encryptType.equals(PKCSObjectIdentifiers.gm_SM4.getId())) {
                cryptoType = "SM4";
            } else if (encryptType.equals(PKCSObjectIdentifiers.gm_SM1.getId())) {
                String strHardType = PKIConstant.getJHardType();
                if ("JITMODEL".equals(strHardType)) {
                    System.out.println("... " + strHardType
                            + ",no support Mechanism sm1");
                    throw new PKIException("C0000903", "密码模块 "
                            + "不支持sm1算法!");
                }
                cryptoType = "SM1";
            } else {
                cryptoType = "SF33";
            }

            // Only the first recipient is read; its encrypted key octets become the hex
            // symmetricKey item.
            RecipientInfo recipientInfo = RecipientInfo
                    .getInstance(((DERSet) sm2EnvelopData.getRecipientInfos())
                            .getObjectAt(0));
            byte[] encryptSymmetricKey = recipientInfo.getEncryptedKey()
                    .getOctets();
            symmetricKey = Hex.encode(encryptSymmetricKey);

            // 加密证书公钥
            byte[] PublicKeyWithOutHash = Util
                    .hardKey2SoftPubKey(sm2EncCert.getPublicKey());

            // In this branch the public key item comes from the encryption certificate, converted
            // by Util.hardKey2SoftPubKey, not from the envelope.
            localPubKey = Hex.encode(PublicKeyWithOutHash);

            byte[] pinEncryptSignData = sm2EnvelopData.getEncryptedContentInfo()
                    .getEncryptedContent().getOctets();
            // 数字信封加密数据
            pinSignData = Hex.encode(pinEncryptSignData);

        } else {
            // Otherwise the sequence is read by position: 0 is the algorithm identifier, 1 the
            // encrypted symmetric key, 2 the public key and 3 the encrypted content. The casts at
            // elements 2 and 3 throw ClassCastException when those elements are not BIT STRINGs.
            MLog.i("ImportDoubleCert", "GO TO OLD CA");
            String encryptType = AlgorithmIdentifier.getInstance(
                    seq.getObjectAt(0)).getObjectId().getId();
            if (encryptType.equals(PKCSObjectIdentifiers.gm_SM4.getId())) {
                cryptoType = "SM4";
            } else if (encryptType.equals(PKCSObjectIdentifiers.gm_SM1.getId())) {
                String strHardType = PKIConstant.getJHardType();
                if ("JITMODEL".equals(strHardType)) {
                    System.out.println("... " + strHardType
                            + ",no support Mechanism sm1");
                    throw new PKIException("C0000903", "密码模块 "
                            + "不支持sm1算法!");
                }
                cryptoType = "SM1";
            } else {
                cryptoType = "SF33";
            }

            // Element 1 goes through Parser.writeDERObj2Bytes as a whole object, rather than
            // having its octets taken as in the other branch.
            byte[] symmetricKeyData = Parser.writeDERObj2Bytes(seq
                    .getObjectAt(1));
            symmetricKey = Hex.encode(symmetricKeyData);

            // 公钥
            byte[] PublicKey = ((DERBitString) seq.getObjectAt(2)).getBytes();
            localPubKey = Hex.encode(PublicKey);
            byte[] pinEncryptSignData = ((DERBitString) seq.getObjectAt(3))
                    .getBytes();

            // 数字信封加密数据
            pinSignData = Hex.encode(pinEncryptSignData);
        }
        ByteArrayOutputStream certData = new ByteArrayOutputStream();
        // 数据项个数
        byte[] certCount = new byte[2];
        // The count field holds ASCII 6 followed by a zero byte; each of the six items uses the
        // same length-plus-hex layout as UpdateDoubleCert.
        System.arraycopy("6".getBytes(), 0, certCount, 0, "6".getBytes().length);
        certData.write(certCount);
        // 长度：长度的长度 和证书的长度
        byte[] signCertData = signCert.getEncoded();
        byte[] hexSignCertData = Hex.encode(signCertData);
        byte[] signCertLength = String.valueOf(hexSignCertData.length)
                .getBytes();
        byte[] tempSignCertLength = new byte[5];
        System.arraycopy(signCertLength, 0, tempSignCertLength, 0,
                signCertLength.length);
        certData.write(tempSignCertLength);
        certData.write(hexSignCertData);

        byte[] encCertData = sm2EncCert.getEncoded();
        byte[] hexEncCertData = Hex.encode(encCertData);
        byte[] encCertLength = String.valueOf(hexEncCertData.length).getBytes();
        byte[] tempEncCertLength = new byte[5];
        System.arraycopy(encCertLength, 0, tempEncCertLength, 0,
                encCertLength.length);
        certData.write(tempEncCertLength);
        certData.write(hexEncCertData);
        // cryptoType
        byte[] hexCryptoType = Hex.encode(cryptoType.getBytes());
        byte[] cryptoTypeLength = String.valueOf(hexCryptoType.length)
                .getBytes();
        byte[] tempCryptoTypeLength = new byte[5];
        System.arraycopy(cryptoTypeLength, 0, tempCryptoTypeLength, 0,
                cryptoTypeLength.length);
        certData.write(tempCryptoTypeLength);
        certData.write(hexCryptoType);
        // symmetricKey
        byte[] symmetricKeyLength = String.valueOf(symmetricKey.length)
                .getBytes();
        byte[] tempSymmetricKeyLength = new byte[5];
        System.arraycopy(symmetricKeyLength, 0, tempSymmetricKeyLength, 0,
                symmetricKeyLength.length);
        certData.write(tempSymmetricKeyLength);
        certData.write(symmetricKey);
        // localPubKey
        byte[] localPubKeyLength = String.valueOf(localPubKey.length)
                .getBytes();
        byte[] tempLocalPubKeyLength = new byte[5];
        System.arraycopy(localPubKeyLength, 0, tempLocalPubKeyLength, 0,
                localPubKeyLength.length);
        certData.write(tempLocalPubKeyLength);
        certData.write(localPubKey);
        // pinSignData
        byte[] pinSignDataLength = String.valueOf(pinSignData.length)
                .getBytes();
        byte[] tempPinSignDataLength = new byte[5];
        System.arraycopy(pinSignDataLength, 0, tempPinSignDataLength, 0,
                pinSignDataLength.length);
        certData.write(tempPinSignDataLength);
        certData.write(pinSignData);
        byte[] certList = certData.toByteArray();
        // import cert
        if (!this.session.createCertObject(label, certList, strCkid.getBytes())) {
            MLog.e("ImportDoubleCert", "函数结束，失败");
            return false;
        }
        return true;
    }

    /**
     * Same two-item layout and count as UpdateDoubleCert, but the blob is labelled rsaDoubleCert.
     */
    public boolean UpdateRSADoubleCert(String strCkid, X509Cert signCert,
                                       X509Cert encCert) throws PKIException, IOException {
        MLog.i("UpdateRSADoubleCert", "CKID:{" + strCkid + "} ,cert subject:{"
                + signCert.getSubject() + "}");

        // to import signature certificate's lable
        byte[] label = "rsaDoubleCert".getBytes();
        // cert list
        ByteArrayOutputStream certData = new ByteArrayOutputStream();
        // 证书个数
        byte[] certCount = new byte[2];
        System.arraycopy("2".getBytes(), 0, certCount, 0, "2".getBytes().length);
        certData.write(certCount);
        // 长度：长度的长度 和证书的长度
        byte[] signCertData = signCert.getEncoded();
        byte[] hexSignCertData = Hex.encode(signCertData);
        byte[] signCertLength = String.valueOf(hexSignCertData.length)
                .getBytes();
        byte[] tempSignCertLength = new byte[5];
        System.arraycopy(signCertLength, 0, tempSignCertLength, 0,
                signCertLength.length);
        certData.write(tempSignCertLength);
        certData.write(hexSignCertData);

        byte[] encCertData = encCert.getEncoded();
        byte[] hexEncCertData = Hex.encode(encCertData);
        byte[] encCertLength = String.valueOf(hexEncCertData.length).getBytes();
        byte[] tempEncCertLength = new byte[5];
        System.arraycopy(encCertLength, 0, tempEncCertLength, 0,
                encCertLength.length);
        certData.write(tempEncCertLength);
        certData.write(hexEncCertData);

        byte[] certList = certData.toByteArray();
        // import cert
        if (!this.session.createCertObject(label, certList, strCkid.getBytes())) {
            MLog.e("UpdateRSADoubleCert", "函数结束，失败");
            return false;
        }
        return true;
    }

    /**
     * Builds a six-item rsaDoubleCert blob in this order: signing certificate, encryption
     * certificate, algorithm name, pfxData, the encryption certificate's public key and
     * rsaSymmetricKeyData. Each item is hex text behind a five-byte length field. Only 3DES, SM1
     * and SM4 are accepted as algorithm names; any other name throws before any card call.
     */
    public boolean ImportRSADoubleCert(String strCkid, X509Cert signCert,
                                       X509Cert encCert, byte[] pfxData, String strAlgorithm,
                                       byte[] rsaSymmetricKeyData, JKeyPair jKeyPair) throws Exception {

        MLog.i("RSADoubleCert", "encType：" + strAlgorithm);

        // The empty then-branch lets the accepted names pass. The match is case-sensitive, so sm4
        // is rejected.
        if ("3DES".equals(strAlgorithm) || "SM1".equals(strAlgorithm)
                || "SM4".equals(strAlgorithm)) {
        } else {
            throw new Exception("..temporary no support Mechanism ");
        }

        MLog.i("ImportRSADoubleCert", "CKID:{" + strCkid + "} ,cert subject:{"
                + signCert.getSubject() + "}");

        // to import signature certificate's lable
        byte[] label = "rsaDoubleCert".getBytes();
        // RSA公钥
        byte[] softPublicKey = Util.hardKey2SoftPubKey(encCert.getPublicKey());
        // Unlike the SM2 import, the public key item always comes from the encryption certificate,
        // converted by Util.hardKey2SoftPubKey.
        byte[] localPubKey = Hex.encode(softPublicKey);

        // cert list
        ByteArrayOutputStream certData = new ByteArrayOutputStream();
        // 数据项个数
        byte[] certCount = new byte[2];
        System.arraycopy("6".getBytes(), 0, certCount, 0, "6".getBytes().length);
        certData.write(certCount);
        // 长度：长度的长度 和证书的长度
        byte[] signCertData = signCert.getEncoded();
        byte[] hexSignCertData = Hex.encode(signCertData);
        byte[] signCertLength = String.valueOf(hexSignCertData.length)
                .getBytes();
        byte[] tempSignCertLength = new byte[5];
        System.arraycopy(signCertLength, 0, tempSignCertLength, 0,
                signCertLength.length);
        certData.write(tempSignCertLength);
        certData.write(hexSignCertData);

        byte[] encCertData = encCert.getEncoded();
        byte[] hexEncCertData = Hex.encode(encCertData);
        byte[] encCertLength = String.valueOf(hexEncCertData.length).getBytes();
        byte[] tempEncCertLength = new byte[5];
        System.arraycopy(encCertLength, 0, tempEncCertLength, 0,
                encCertLength.length);
        certData.write(tempEncCertLength);
        certData.write(hexEncCertData);
        // pin加密算法
        byte[] hexPinEncryptMechanism = Hex.encode(strAlgorithm.getBytes());
        byte[] pinEncryptMechanismLength = String.valueOf(
                hexPinEncryptMechanism.length).getBytes();
        byte[] tempPinEncryptMechanismLength = new byte[5];
        System.arraycopy(pinEncryptMechanismLength, 0,
                tempPinEncryptMechanismLength, 0,
                pinEncryptMechanismLength.length);
        certData.write(tempPinEncryptMechanismLength);
        certData.write(hexPinEncryptMechanism);
        // 加密数据
        byte[] hexPinSignData = Hex.encode(pfxData);
        byte[] pinSignDataLength = String.valueOf(hexPinSignData.length)
                .getBytes();
        byte[] tempPinSignDataLength = new byte[5];
        System.arraycopy(pinSignDataLength, 0, tempPinSignDataLength, 0,
                pinSignDataLength.length);
        certData.write(tempPinSignDataLength);
        certData.write(hexPinSignData);
        // 公钥
        byte[] pubkeyLength = String.valueOf(localPubKey.length).getBytes();
        byte[] temppubkeyLength = new byte[5];
        System.arraycopy(pubkeyLength, 0, temppubkeyLength, 0,
                pubkeyLength.length);
        certData.write(temppubkeyLength);
        certData.write(localPubKey);
        // 对称密钥
        byte[] rsaSymmetricKeyData16 = Hex.encode(rsaSymmetricKeyData);
        byte[] rsaSymmetricKeyDataLength = String.valueOf(
                rsaSymmetricKeyData16.length).getBytes();
        byte[] tempLength = new byte[5];
        System.arraycopy(rsaSymmetricKeyDataLength, 0, tempLength, 0,
                rsaSymmetricKeyDataLength.length);
        certData.write(tempLength);
        certData.write(rsaSymmetricKeyData16);

        byte[] certList = certData.toByteArray();
        // import cert
        if (!this.session.createCertObject(label, certList, strCkid.getBytes())) {
            MLog.i("ImportRSADoubleCert", "函数结束，失败");
            return false;
        }
        return true;
    }

    /**
     * Writes two objects under one CKID and label: a public key object from signSoftKey and a
     * private key object from encSoftKey. The private key step runs only if the public key step
     * succeeded, and either failure returns false.
     */
    public boolean ImportCertKey(String strCkid, String strLabel,
                                 JKey signSoftKey, JKey encSoftKey) throws PKIException {
        if (!this.session.createPublicKeyObject(strCkid.getBytes(),
                strLabel.getBytes(), signSoftKey)) {
            MLog.e(
                    "ImportCertKey",
                    String.format(
                            "函数结束，创建证书公钥对象失败。CKID:{%s} ,lable:{%s}",
                            strCkid, strLabel));
            return false;
        }
        // save enc private key
        if (!this.session.createPrivateKeyObject(strCkid.getBytes(),
                strLabel.getBytes(), encSoftKey)) {
            MLog.e(
                    "ImportCertKey",
                    String.format(
                            "函数结束，创建证书私钥对象失败。CKID:{%s} ,lable:{%s}",
                            strCkid, strLabel));
            return false;
        }

        return true;
    }

    /**
     * Loads and decrypts a PKCS#12 file, then finds which of its certificates belongs to the
     * private key. It signs a fixed text on the card and verifies the signature in software
     * against each certificate. Every certificate is imported with its own new CKID and public key
     * object. The private key is also imported under the CKID of each certificate whose key
     * verifies. Returns true when at least one certificate matched.
     */
    public boolean ImportPFXCert(byte[] pfxData, String pfxPwd)
            throws PKIException {
        Session sessionSoft = this.jcrypto.openSession("JSOFT_LIB");
        MLog.i("ImportPFXCert", "打开软库成功");
        // string for pfx key sign
        byte[] signSource = "示例签名原文0327".getBytes();

        PKCS12 pkcs12 = new PKCS12();
        pkcs12.load(pfxData);
        pkcs12.decrypt(pfxPwd.toCharArray());
        JKey pfxPrivKey = pkcs12.getPrivateKey();
        X509Cert[] certs = pkcs12.getCerts();
        // 判断私钥是否存在
        if (pfxPrivKey.getKey() == null) {
            MLog.e("ImportPFXCert", "函数结束，在pfx中获取私钥失败");
            return false;
        }

        MLog.i("ImportPFXCert", "在pfx中获取证书和私钥成功");
        // 生成临时ckid并导入pfx私钥
        byte[] ckid = UUID.randomUUID().toString().getBytes();

        if (!this.session.createPrivateKeyObject(ckid, "".getBytes(),
                pfxPrivKey)) {
            MLog.e("ImportPFXCert", "函数结束，导入私钥失败");
            return false;
        }
        // The key handle carries the temporary CKID as its key bytes. Signing uses
        // SHA1withRSAEncryption, so the PFX key is treated as RSA.
        JKey jkey = new JKey("RSA_Private_CKID", ckid);
        Mechanism mechanism = new Mechanism("SHA1withRSAEncryption");
        byte[] keySign = this.session.sign(mechanism, jkey, signSource);
        // 根据签名结果确定私钥属于哪张证书
        boolean bRet = false;
        // If certs is empty, nothing is imported and the method returns false after removing the
        // temporary key.
        for (int i = 0; i < certs.length; i++) {
            byte[] tempckid = UUID.randomUUID().toString().getBytes();
            byte[] lable = certs[i].getSubject().getBytes();
            MLog.e("ImportPFXCert",
                    String.format("产生CKID : {%s} , lable : {%s}",
                            new String(tempckid), certs[i].getSubject()));
            // save key
            if (!this.session.createCertObject(lable, certs[i].getEncoded(),
                    tempckid)) {
                MLog.e("ImportPFXCert", "函数结束，导入证书失败");
                return false;
            }
            if (!session.createPublicKeyObject(tempckid, lable,
                    certs[i].getPublicKey())) {
                MLog.e("ImportPFXCert", "函数结束，导入公钥失败");
                return false;
            }
            // 验证签名
            if (sessionSoft.verifySign(mechanism, certs[i].getPublicKey(),
                    signSource, keySign)) {
                if (!this.session.createPrivateKeyObject(tempckid, lable,
                        pfxPrivKey)) {
                    MLog.e("ImportPFXCert", "函数结束，导入私钥失败");
                    return false;
                }
                bRet = true;
            }

        }
        // 将第一次导入的私钥删除
        DestroyKeyPair(new String(ckid));
        return bRet;
    }

    /**
     * Deletes the key pair for the given CKID by passing the session a mechanism that carries it
     * as a user-set CKID. The mechanism name is RSA even when genP10Request uses this to remove
     * SM2 pairs. Returns the session's result after logging success or failure.
     */
    public boolean DestroyKeyPair(String strCkid) throws PKIException {
        GenKeyAttribute_Android genKeyAttribute = new GenKeyAttribute_Android();
        genKeyAttribute.setUserCKID(true);
        genKeyAttribute.setCkID(strCkid);
        Mechanism mechanism = new Mechanism("RSA", genKeyAttribute);
        boolean bFlag = this.session.DestroyKeyPair(mechanism);
        MLog.i("DestroyKeyPair",
                String.format("函数结束，{%s}", bFlag ? "成功" : "失败"));
        return bFlag;

    }

    /**
     * Deletes the certificate object by CKID alone; the label argument is null.
     */
    public boolean DestroyCert(String strCkid) throws PKIException {
        byte[] ckid = strCkid.getBytes();
        boolean bFlag = this.session.destroyCertObject(null, ckid);
        MLog.i("DestroyCert",
                String.format("函数结束，{%s}", bFlag ? "成功" : "失败"));
        return bFlag;
    }

    /**
     * 从密码模块中获取所有的证书列表
     *
     * @return List<KeyEntry> 证书model列表
     * @throws PKIException
     */
    public List<KeyEntry> getCerts() throws PKIException {
        return this.session.getCerts();
    }

    /**
     * 修改PIN码
     */
    public boolean ChangePin(String strOldPin, String strNewPin)
            throws PKIException {
        // The PIN strings go to the card as bytes in the platform default charset; the result is
        // logged and returned.
        boolean bTmp = this.session.ChangePin(strOldPin.getBytes(),
                strNewPin.getBytes());
        MLog.i("ChangePin",
                String.format("函数结束，{%s}", bTmp ? "成功" : "失败"));
        return bTmp;
    }

    public boolean unblockpincode(String adminPin, String NewPin)
            throws PKIException {
        // An empty admin PIN is passed as a zero-length array. A null adminPin or NewPin throws
        // NullPointerException.
        byte[] oldpassword = (adminPin.equals("")) ? "".getBytes() : adminPin
                .getBytes();
        boolean result = this.session.unblockpincode(oldpassword,
                NewPin.getBytes());

        return result;
    }

    /**
     * 通过验签的方式获取本机对应的{PrivateKey}
     *
     * @param jKey 公钥
     * @return
     */

    private JKey getPrivateKeyByPubKey(JKey jKey) {

        // Tries each CKID listed on the card. It signs a fixed text with the private key under
        // that CKID and verifies the signature in software with the given public key, returning
        // the first key that verifies. A PKIException ends the search and is logged.
        JKey_Android jPriKey = null;
        try {
            Session sessionSoft = this.jcrypto.openSession("JSOFT_LIB");
            byte[] signSource = "test0123456789".getBytes();
            Mechanism mechanism = new Mechanism("SHA1withRSAEncryption");

            if (this.session instanceof JExtCardLib) {
                JExtCardLib android_session = (JExtCardLib) session;
                List<byte[]> CKIDList = android_session.getCKIDList();
                for (byte[] ckid : CKIDList) {
                    String szckid = new String(ckid);

                    jPriKey = new JKey_Android("RSA_Private_CKID", ckid);
                    byte[] signData = android_session.sign(mechanism, jPriKey,
                            signSource);
                    boolean result = sessionSoft.verifySign(mechanism, jKey,
                            signSource, signData);
                    if (result) {// 如果该签名结果匹配就返回该值
                        return jPriKey;
                    }
                }
            }

        } catch (PKIException e) {
            MLog.e("getPrivateKeyByPubKey", "PKIException", e);
        }

        return jPriKey;
    }

    /**
     * 生成请求信息
     */
    private P10RequestData genP10Request(String strCkid, String label,
                                         String algorithm, int keyLength) throws PKIException {

        // Generates a key pair on the card under strCkid and label, then builds a Base64 PKCS#10
        // request signed by that pair. RSA requests use SHA1withRSAEncryption and SM2 requests use
        // SM3withSM2Encryption. Any other algorithm returns null before anything is generated.
        JKeyPair jkeyPair = null;
        String signAlg = null;
        Mechanism genPub = null;
        if (algorithm.equalsIgnoreCase("RSA")) {
            GenKeyAttribute_Android genKeyAttribute = new GenKeyAttribute_Android();
            genKeyAttribute.setUserCKID(true);
            genKeyAttribute.setCkID(strCkid);
            genKeyAttribute.setCkLable(label);
            genPub = new Mechanism("RSA", genKeyAttribute);
            signAlg = "SHA1withRSAEncryption";
            MLog.i("genP10Request", "构建RSA算法 属性 成功");
        } else if (algorithm.equalsIgnoreCase("SM2")) {
            GenKeyAttribute_Android genKeyAttribute = new GenKeyAttribute_Android();
            genKeyAttribute.setUserCKID(true);
            genKeyAttribute.setCkID(strCkid);
            genKeyAttribute.setCkLable(label);
            genPub = new Mechanism("SM2", genKeyAttribute);
            signAlg = "SM3withSM2Encryption";
            MLog.i("genP10Request", "构建SM2算法 属性 成功");
        } else {
            MLog.e("genP10Request", "函数结束，失败。不是RSA密钥");
            return null;
        }
        // keyLength goes straight to the card. The pair exists on the card from this point, which
        // is why the KEY89 callers destroy it by CKID before retrying.
        jkeyPair = this.session.generateKeyPair(genPub, keyLength);

        // 公钥
        JKey publicKey = jkeyPair.getPublicKey();

        if (algorithm.equalsIgnoreCase("SM2")) {
            int pubLen = publicKey.getKey().length;

            MLog.e("genP10Request", "sm2 CKID=>" + strCkid + ",pubLen=>"
                    + pubLen);

            // An SM2 public key shorter than 91 bytes is rejected with error code KEY89. Both
            // public callers catch that code, destroy this pair and generate again. RSA keys skip
            // this check.
            if (pubLen < 91) {
                MLog.e("genP10RequesteErr", "CKID=>" + strCkid + ",公钥长度 < 91");
                throw new PKIException("KEY89", "公钥长度 < 91");
            }

        }

        // 私钥
        JKey privateKey = jkeyPair.getPrivateKey();

        // The PKCS10 builder gets the hardware session so the request is signed with the private
        // key held on the card.
        PKCS10 pkcs10 = new PKCS10(session);
        byte[] P10Request = pkcs10.generateCertificationRequestData_B64(
                signAlg, label, publicKey, null, privateKey);

        P10RequestData data = new P10RequestData();
        // The Base64 bytes become a String in the default charset, which leaves ASCII Base64 text
        // unchanged.
        data.setP10Request(new String(P10Request));
        data.setCKID(strCkid);
        MLog.e("genP10Request", "CKID=>" + strCkid + ",p10 finish");
        return data;
    }

    /**
     * 注销硬件密码库。
     */
    public boolean Finalize() throws PKIException {

        // Finalizes only the hardware library, using the cfg name from construction; this method
        // touches neither the software library nor the session field.
        boolean bFlag = jcrypto.finalize("JHARD_ANDROID", cfg);
        MLog.i("Finalize",
                String.format("函数结束，{%s}", bFlag ? "成功" : "失败"));
        return bFlag;
    }

    /**
     * 离线生成重发请求
     *
     * @param label
     * @param algorithm
     * @param keyEntry
     * @return
     */
    public P10RequestData getOldP10Request(String label, String algorithm,
                                           KeyEntry keyEntry) throws PKIException {

        // The CKID string is taken from the bytes of the entry's key object.
        return getOldP10Request(new String(keyEntry.getKey().getKey()), label,
                algorithm, keyEntry);
    }

    /**
     * 离线生成重发请求
     *
     * @param strCkid
     * @param label
     * @param algorithm
     * @param keyEntry
     * @return
     */
    private P10RequestData getOldP10Request(String strCkid, String label,
                                            String algorithm, KeyEntry keyEntry) throws PKIException {

        // No new key is generated; the request is signed with the entry's existing RSA or SM2 key and
        // carries its certificate's public key.
        String signAlg = "SHA1withRSAEncryption";
        if (algorithm.equalsIgnoreCase("RSA")) {
            MLog.i("getOldP10Request", "构建RSA算法 属性 成功");
        } else if (algorithm.equalsIgnoreCase("SM2")) {
            // The algorithm defaults to SHA1withRSAEncryption; only SM2 switches to
            // SM3withSM2Encryption, and any other name returns null.
            signAlg = "SM3withSM2Encryption";
        } else {
            MLog.i("getOldP10Request", "函数结束，失败。不是RSA密钥");
            return null;
        }
        // p10
        PKCS10 pkcs10 = new PKCS10(session);

        // The request carries the certificate's public key and is signed with the entry's key
        // through the hardware session, so signing happens on the card.
        byte[] P10Request = pkcs10.generateCertificationRequestData_B64(
                signAlg, label, keyEntry.getCert()
                        .getPublicKey(), null, keyEntry.getKey());

        P10RequestData data = new P10RequestData();
        data.setP10Request(new String(P10Request));
        data.setCKID(strCkid);

        return data;
    }

    /**
     * 获取加密证书
     *
     * @param ckidSignCert
     * @return
     */
    public KeyEntry getEnvCert(String ckidSignCert) throws PKIException {
        // The signing certificate's CKID goes to the session as bytes.
        KeyEntry Encert = this.session.getEnvCert(ckidSignCert.getBytes());
        return Encert;
    }

    /**
     * 获取实际密码设备的序列号
     *
     * @return
     * @throws PKIException
     */
    public String getDeviceSN() throws PKIException {
        return this.session.getCardDeviceSN();
    }

    public boolean verifyPin(String strPin) throws PKIException {
        byte[] pin = strPin.getBytes();
        // The result is logged and returned; getPinErrNum reads the session's error count.
        boolean bFlag = this.session.verifyPin(pin);
        MLog.i("verifyPin",
                String.format("verifyPin函数结束，{%s}", bFlag ? "成功" : "失败"));
        return bFlag;
    }

    /**
     * 通过安全模式导入密钥对
     *
     * @param safeModelVo
     * @throws Exception
     */
    public static void importKeyPairBysafemodel(SafeModelVo safeModelVo)
            throws Exception {
        // Uses a new JExtCardLib rather than the instance session, so it runs without constructing
        // this class. Any non-zero status throws a plain Exception.
        int isImport = new JExtCardLib().importKeyPairBysafemodel(safeModelVo);
        MLog.e("safemodelImportKeyPair", "-------isImport :---------"
                + isImport);
        if (0 != isImport) {
            MLog.e("safemodelImportKeyPair", "-------import error---------");
            throw new Exception("导入密钥对失败");
        }
    }

    protected static void GetResetCode(String resetCKID) throws Exception {
        // An empty or null CKID is refused before the library is called. A non-zero status from
        // GetResetCode throws.
        if (TextUtils.isEmpty(resetCKID)) {
            throw new Exception("参数为空");
        }
        byte[] ckid = resetCKID.getBytes();
        int isSend = new JExtCardLib().GetResetCode(ckid);
        MLog.e("GetResetCode", "-------isSend :---------" + isSend);
        if (0 != isSend) {
            MLog.e("GetResetCode", "-------GetResetCode error---------"
                    + isSend);
            throw new Exception("获取验证码失败");
        }

    }

    protected static void ResetPinWithCode(String Code, String NewPass)
            throws Exception {
        // Both the code and the new password must be non-empty. They go to a new JExtCardLib as
        // default-charset bytes, and a non-zero status throws.
        if (TextUtils.isEmpty(Code)) {
            throw new Exception("验证码为空");
        }
        if (TextUtils.isEmpty(NewPass)) {
            throw new Exception("新密码为空");
        }
        byte[] code = Code.getBytes();
        byte[] newpass = NewPass.getBytes();
        int isReset = new JExtCardLib().ResetPinWithCode(code, newpass);
        MLog.e("ResetPinWithCode", "-------isReset :---------" + isReset);
        if (0 != isReset) {
            MLog.e("ResetPinWithCode", "-------ResetPinWithCode error---------"
                    + isReset);
            throw new Exception("重置密码失败");
        }

    }

    /**
     * Delegates to the session; the counts come from the card library, not from state in this
     * class.
     */
    public int getPinErrNum() {
        return session.getErrNum();
    }

    public int getAdminErrNum() {
        return session.getErrNumAdmin();
    }
}
