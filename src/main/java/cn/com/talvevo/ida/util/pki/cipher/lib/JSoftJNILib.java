/*
 * Runs digest, signature, verification and encryption requests through a toolkit obtained from
 * PKIToolkits.getInstance() for selected mechanism types, and hands the other types to the
 * inherited JSoftLib code. The instance methods first choose a path from the mechanism type
 * string. They then use the static helpers to turn that type into the toolkit's algorithm name and
 * the JKey into the key bytes the toolkit takes. Each toolkit call fills a fresh HandleResult,
 * which is read back afterwards. A failed result becomes a PKIException carrying the hex error
 * code, except in verifySign, which returns false instead. The only instance state is the toolkit
 * reference, set once in the constructor and then shared by every operation.
 */
package cn.com.talvevo.ida.util.pki.cipher.lib;

import cn.com.talvevo.ida.util.pki.ECDSAParser;
import cn.com.talvevo.ida.util.pki.PKIException;
import cn.com.talvevo.ida.util.pki.Parser;
import cn.com.talvevo.ida.util.pki.asn1.ASN1Sequence;
import cn.com.talvevo.ida.util.pki.asn1.DERBitString;
import cn.com.talvevo.ida.util.pki.cipher.JKey;
import cn.com.talvevo.ida.util.pki.cipher.Mechanism;
import cn.com.talvevo.ida.util.pki.cipher.Mechanisms;
import cn.com.talvevo.ida.util.pki.cipher.param.CBCParam;
import cn.com.talvevo.ida.util.pki.cipher.param.OAEPParam;
import cn.com.talvevo.ida.util.pki.cipher.softsm.Util;
import cn.com.talvevo.ida.util.pki.util.FidoUtil;
import cn.com.talvevo.platform.pki.Flag;
import cn.com.talvevo.platform.pki.HandleResult;
import cn.com.talvevo.platform.pki.PKIToolkits;
import lombok.SneakyThrows;

public class JSoftJNILib extends JSoftLib {

    /**
     * Assigned only in the constructor. Every operation reads it through getJniKits(), so a
     * subclass that overrides that getter changes which toolkit all operations use.
     */
    private PKIToolkits jniKits;

    @SneakyThrows
    public JSoftJNILib() {
        try {
            // Assigns the inherited tag field, set before the toolkit is fetched.
            this.tag = "JSOFTJNI_LIB";
            this.jniKits = PKIToolkits.getInstance();
        } catch (Exception e) {
            throw new PKIException("8100", e);
        }
    }

    public PKIToolkits getJniKits() {
        return this.jniKits;
    }

    /**
     * Returns a constant false, whatever the toolkit or key.
     */
    public boolean isSDF() {
        return false;
    }

    @Override
    @SneakyThrows
    public byte[] digest(Mechanism mech, byte[] plainText) {
        String mechType = mech.getMechanismType();
        HandleResult jniResult;
        if (mechType.equals("SM3_RAW")) {
            byte[] res = super.digest(mech, plainText);
            return res;
        } else {
            if (!mech.isDigestabled()) {
                throw new PKIException("8122", "Digest operation failed This operation does not support this type of mechanism " + mechType + "(in JSoftLib).");
            }

            jniResult = new HandleResult();

            try {
                // An exception thrown by the call becomes 8122 with the cause attached. A call
                // that completes but reports failure is handled below with the toolkit's hex error
                // code instead.
                this.getJniKits().digest(getJniDigestAlgo(mech), plainText, jniResult);
            } catch (Exception e) {
                throw new PKIException("8122", e);
            }

            if (!jniResult.isSuccess()) {
                throw new PKIException("8122", "Digest operation failed" + "jni error:" + jniResult.hexErrorCode() + "(in JSoftJNILib).");
            } else {
                return jniResult.getResultData();
            }
        }
    }

    @Override
    @SneakyThrows
    public byte[] sign(Mechanism mech, JKey jkey, byte[] data) {
        String mechType = mech.getMechanismType();
        if (!mech.isSignabled()) {
            throw new PKIException("8125", "signature operation failed This operation does not support this type of mechanism " + mech.getMechanismType());
        } else if (!"ECDSA_secp384r1_raw".equals(mechType) && !"ECDSA_secp384r1_der".equals(mechType) && !"ECDSA_secp256r1_raw".equals(mechType) && !"ECDSA_secp256r1_der".equals(mechType) && !"ECDSA_secp256k1_raw".equals(mechType) && !"ECDSA_secp256k1_der".equals(mechType) && !"SHA256withRSA/PSS_raw".equals(mechType) && !"SHA256withRSA/PSS_der".equals(mechType) && !"SHA256withRSAEncryption_raw".equals(mechType) && !"SHA256withRSAEncryption_der".equals(mechType) && !"SM3withSM2Encryption_RAW".equals(mechType) && !"SHA1withECDSA".equals(mechType) && !"SHA224withECDSA".equals(mechType) && !"SHA256withECDSA".equals(mechType) && !"SHA384withECDSA".equals(mechType) && !"SHA512withECDSA".equals(mechType)) {
            Flag flag = new Flag(false);
            // On the toolkit path isSM2 is true only for SM3withSM2Encryption and
            // SM3HashWithSM2Encryption, because the _RAW variant was already sent to the
            // superclass.
            flag.setSM2(isSM2(mech));
            HandleResult signResult = new HandleResult();
            String jniDigestAlgo = getJniDigestAlgo(mech);
            if (jniDigestAlgo == null) {
                throw new PKIException("8125", "signature operation failed This operation does not support this type of mechanism " + mechType + "(in JSoftJNILib).");
            } else {
                try {
                    // Key types ending in _PrivateID stay inside the toolkit and are addressed by
                    // getKeyID(). All others are turned into key bytes, and JKey2JniKey rejects
                    // any type it does not handle.
                    if (!jkey.getKeyType().equals("RSA_PrivateID") && !jkey.getKeyType().equals("SM2_PrivateID")) {
                        byte[] jniKey = JKey2JniKey(jkey);
                        // SM3_SM2_HASH treats data as a digest already computed, so it goes to
                        // p1DigestSign unchanged.
                        if (mech.equals(Mechanisms.SM3_SM2_HASH)) {
                            this.getJniKits().p1DigestSign(jniKey, jniDigestAlgo, flag.toFlag(), data, signResult);
                        } else if (mech.equals(Mechanisms.SM3_SM2) && !mech.isSmSignWithZ()) {
                            // SM3_SM2 without the Z value is hashed here with plain SM3. Because
                            // the type is not SM3_RAW, this.digest sends it through the toolkit.
                            // Only the resulting hash is then signed.
                            byte[] hashValue = this.digest(Mechanisms.SM3, data);
                            this.getJniKits().p1DigestSign(jniKey, jniDigestAlgo, flag.toFlag(), hashValue, signResult);
                        } else {
                            this.getJniKits().p1Sign(jniKey, jniDigestAlgo, flag.toFlag(), data, signResult);
                        }
                    } else {
                        this.getJniKits().p1InternalKeySign((int)jkey.getKeyID(), jniDigestAlgo, flag.toFlag(), data, signResult);
                    }
                } catch (Exception exception) {
                    throw new PKIException("8125", exception);
                }

                // Any toolkit failure becomes 8125 with the hex error code, and on success the
                // signature bytes are returned as the toolkit produced them.
                if (!signResult.isSuccess()) {
                    throw new PKIException("8125", "signature operation failed " + "JNI ERROR CODE: " + signResult.hexErrorCode() + "(in JSoftJNILib).");
                } else {
                    return signResult.getResultData();
                }
            }
        } else {
            return super.sign(mech, jkey, data);
        }
    }

    @Override
    @SneakyThrows
    public boolean verifySign(Mechanism mech, JKey jkey, byte[] plainText, byte[] signature) {
        String mechType = mech.getMechanismType();
        if (mech.isSignabled() || mechType.equals("SM3withSM2Encryption")) {
            if ("SHA1withECDSA".equals(mechType) || "SHA224withECDSA".equals(mechType) || "SHA256withECDSA".equals(mechType) || "SHA384withECDSA".equals(mechType) || "SHA512withECDSA".equals(mechType)) {
                // For a SHAxwithECDSA mechanism the curve comes from the public key. For example,
                // if ECDSAParser yields "ECDSA_secp256r1_der", the steps below set Fido type 3 and
                // convert the DER key to raw form. getJniDigestAlgo(mech) still returns "SHA256"
                // for SHA256withECDSA.
                mechType = ECDSAParser.getECDSAPubKeyType(jkey);
            }

            Flag flag = new Flag(false);
            flag.setBase64(false);
            flag.setSM2(isSM2(mech));

            // Fido type mapping: RSA-PSS gives 2, secp256r1 gives 3, secp256k1 gives 4 and
            // secp384r1 gives 5. Any other type leaves the value Flag(false) set up.
            if (!"SHA256withRSA/PSS_raw".equals(mechType) && !"SHA256withRSA/PSS_der".equals(mechType)) {
                if (!"ECDSA_secp256r1_raw".equals(mechType) && !"ECDSA_secp256r1_der".equals(mechType)) {
                    if (!"ECDSA_secp256k1_raw".equals(mechType) && !"ECDSA_secp256k1_der".equals(mechType)) {
                        if ("ECDSA_secp384r1_raw".equals(mechType) || "ECDSA_secp384r1_der".equals(mechType)) {
                            flag.setFidoType(5);
                        }
                    } else {
                        flag.setFidoType(4);
                    }
                } else {
                    flag.setFidoType(3);
                }
            } else {
                flag.setFidoType(2);
            }

            HandleResult jniResult = new HandleResult();
            String jniDigestAlgo = getJniDigestAlgo(mech);
            if (jniDigestAlgo == null) {
                // This path reports code 8125, the signing code, not the 8126 used elsewhere in
                // verification.
                throw new PKIException("8125", "signature operation failed This operation does not support this type of mechanism " + mechType + "(in JSoftLib).");
            } else {
                byte[] jniKey;
                // Key form by type. The ECDSA *_der types are converted to raw keys. Raw ECDSA,
                // PSS_der, SHA256withRSAEncryption_der and SM3withSM2Encryption_RAW pass the
                // stored bytes unchanged. PSS_raw and SHA256withRSAEncryption_raw are wrapped into
                // a simple DER key using the mechanism's key length. Anything else goes through
                // JKey2JniKey.
                if (!"ECDSA_secp384r1_der".equals(mechType) && !"ECDSA_secp256r1_der".equals(mechType) && !"ECDSA_secp256k1_der".equals(mechType)) {
                    if (!"ECDSA_secp384r1_raw".equals(mechType) && !"ECDSA_secp256r1_raw".equals(mechType) && !"ECDSA_secp256k1_raw".equals(mechType) && !"SHA256withRSA/PSS_der".equals(mechType) && !"SHA256withRSAEncryption_der".equals(mechType) && !"SM3withSM2Encryption_RAW".equals(mechType)) {
                        if (!"SHA256withRSA/PSS_raw".equals(mechType) && !"SHA256withRSAEncryption_raw".equals(mechType)) {
                            jniKey = JKey2JniKey(jkey);
                        } else {
                            jniKey = FidoUtil.rawKey2SimpleDerKey(jkey, mech, mech.getKeyLength()).getKey();
                        }
                    } else {
                        jniKey = jkey.getKey();
                    }
                } else {
                    jniKey = FidoUtil.derKey2RawKey(jkey).getKey();
                }

                // The signature is reshaped for the toolkit by FidoUtil, keyed on the original
                // mech, before any of the three verify calls.
                byte[] jniSignature = FidoUtil.deConvert2JNI(signature, mech);

                try {
                    // The same three-way split as in sign: a pre-hashed input, an SM3 hash taken
                    // here when Z is not used, or plain data.
                    if (mech.equals(Mechanisms.SM3_SM2_HASH)) {
                        this.getJniKits().p1DigestVerify(jniSignature, jniDigestAlgo, jniKey, flag.toFlag(), plainText, jniResult);
                    } else if (mech.equals(Mechanisms.SM3_SM2) && !mech.isSmSignWithZ()) {
                        byte[] hashValue = this.digest(Mechanisms.SM3, plainText);
                        this.getJniKits().p1DigestVerify(jniSignature, jniDigestAlgo, jniKey, flag.toFlag(), hashValue, jniResult);
                    } else {
                        this.getJniKits().p1Verify(jniSignature, jniDigestAlgo, jniKey, flag.toFlag(), plainText, jniResult);
                    }
                } catch (Exception ex) {
                    throw new PKIException("8126", ex);
                }

                if (!jniResult.isSuccess()) {
                    return false;
                } else {
                    return true;
                }
            }
        } else {
            throw new PKIException("8126", "Verify signature failed operation This operation does not support this type of mechanism " + mechType);
        }
    }

    @Override
    @SneakyThrows
    public byte[] encrypt(Mechanism mech, JKey jkey, byte[] plainText) {
        String mechType = mech.getMechanismType();
        byte[] cipherText;
        HandleResult encResult;
        HandleResult jniEncResult;
        if ("RSA/ECB/OAEPWithSHA-256AndMGF1Padding".equals(mechType)) {
            encResult = new HandleResult();
            // Despite its name, cipherText here holds the OAEP P parameter passed to the toolkit.
            // It stays an empty array when the mechanism has no OAEPParam.
            cipherText = new byte[0];
            Object param = mech.getParam();
            if (param != null && param instanceof OAEPParam) {
                cipherText = ((OAEPParam)param).getP();
            }

            try {
                // The RSA public key is converted with Util.hardKey2SoftPubKey, not with
                // JKey2JniKey, so this path does not depend on the key type strings that
                // JKey2JniKey checks.
                this.getJniKits().asymmetricEncryptionParam(Util.hardKey2SoftPubKey(jkey), 0, plainText, getJniEncAlgo(mech), cipherText, encResult);
            } catch (Exception e) {
                throw new PKIException("8120", e);
            }

            if (!encResult.isSuccess()) {
                throw new PKIException("8120", "encryption failed " + "JNI ERROR CODE: " + encResult.hexErrorCode() + "(in JSoftJNILib).");
            } else {
                // The result is read from the resultData field directly, where digest and sign
                // read it through getResultData().
                return encResult.resultData;
            }
        } else if (!"AES/GCM/PKCS7Padding".equals(mechType) && !"AES/GCM/NoPadding".equals(mechType)) {
            cipherText = super.encrypt(mech, jkey, plainText);
            return cipherText;
        } else {
            Object param = mech.getParam();
            // A GCM mechanism with no CBCParam fails here before any toolkit call, whatever the
            // key.
            if (param != null && param instanceof CBCParam) {
                byte[] iv = ((CBCParam)param).getIv();
                jniEncResult = new HandleResult();

                try {
                    // The key bytes are passed unconverted. Their length must therefore suit the
                    // cipher name, which for GCM is always aes-256-gcm.
                    this.getJniKits().symmetricalEncryption(getJniEncAlgo(mech), jkey.getKey(), iv, 0, plainText, jniEncResult);
                } catch (Exception e) {
                    throw new PKIException("8120", e);
                }

                if (!jniEncResult.isSuccess()) {
                    throw new PKIException("8120", "encryption failed " + "JNI ERROR CODE: " + jniEncResult.hexErrorCode() + "(in JSoftJNILib).");
                } else {
                    return jniEncResult.resultData;
                }
            } else {
                throw new PKIException("CBC参数为空");
            }
        }
    }

    @Override
    @SneakyThrows
    public byte[] decrypt(Mechanism mech, JKey jkey, byte[] cipherText) {
        String mechType = mech.getMechanismType();
        byte[] plainText;
        HandleResult decResult;
        HandleResult jniDecResult;
        if ("RSA/ECB/OAEPWithSHA-256AndMGF1Padding".equals(mechType)) {
            decResult = new HandleResult();
            // As in encrypt, this variable first carries the OAEP P parameter, defaulting to an
            // empty array. The real plaintext is what the toolkit returns.
            plainText = new byte[0];
            Object param = mech.getParam();
            if (param != null && param instanceof OAEPParam) {
                plainText = ((OAEPParam)param).getP();
            }

            try {
                // The private key is converted with the RSA-specific Util.hardKey2SoftPrivKey_RSA.
                this.getJniKits().asymmetricDecryptionParam(Util.hardKey2SoftPrivKey_RSA(jkey), 0, cipherText, getJniEncAlgo(mech), plainText, decResult);
            } catch (Exception e) {
                throw new PKIException("8121", e);
            }

            if (!decResult.isSuccess()) {
                throw new PKIException("8121", "decryption operation failed " + "JNI ERROR CODE: " + decResult.hexErrorCode() + "(in JSoftJNILib).");
            } else {
                return decResult.resultData;
            }
        } else if (!"AES/GCM/PKCS7Padding".equals(mechType) && !"AES/GCM/NoPadding".equals(mechType)) {
            plainText = super.decrypt(mech, jkey, cipherText);
            return plainText;
        } else {
            Object param = mech.getParam();
            if (param != null && param instanceof CBCParam) {
                byte[] iv = ((CBCParam)param).getIv();
                jniDecResult = new HandleResult();

                try {
                    // The argument order differs from symmetricalEncryption: the ciphertext comes
                    // first, and the key and IV come after the mode argument.
                    this.getJniKits().symmetricalDecryption(cipherText, getJniEncAlgo(mech), 0, jkey.getKey(), iv, jniDecResult);
                } catch (Exception e) {
                    throw new PKIException("8121", e);
                }

                if (!jniDecResult.isSuccess()) {
                    throw new PKIException("8121", "decryption operation failed " + "JNI ERROR CODE: " + jniDecResult.hexErrorCode() + "(in JSoftJNILib).");
                } else {
                    return jniDecResult.resultData;
                }
            } else {
                throw new PKIException("CBC参数为空");
            }
        }
    }

    /**
     * Maps a mechanism type to the toolkit's digest name, for example "SHA384withRSAEncryption" to
     * "SHA384" and "SM3HashWithSM2Encryption" to "SM3". The result is never null: every type
     * listed returns a literal or the result of the recursive call, and any other type throws.
     */
    public static String getJniDigestAlgo(Mechanism mech) throws PKIException {
        String jniDigestMech;
        if (mech == null) {
            // A null mech and a null type string fail with the same code but different detail
            // text, so the message tells them apart.
            throw new PKIException("812method passed in parameter is empty", "invalid mech(in JSoftLib).");
        } else {
            String mechType = mech.getMechanismType();
            if (mechType == null) {
                throw new PKIException("812method passed in parameter is empty", "change mech error(in JSoftLib).");
            } else {
                if (!mechType.equals("SHA1") && !mechType.equals("SHA1withRSAEncryption") && !mechType.equals("SHA1withECDSA")) {
                    if (!mechType.equals("MD5") && !mechType.equals("MD5withRSAEncryption")) {
                        if (!mechType.equals("SM3") && !mechType.equals("SM3withSM2Encryption") && !mechType.equals("SM3withSM2Encryption_RAW") && !mechType.equals("SM3HashWithSM2Encryption")) {
                            if (!mechType.equals("SHA256") && !mechType.equals("SHA256withRSAEncryption") && !mechType.equals("SHA256withECDSA")) {
                                if (!mechType.equals("SHA224") && !mechType.equals("SHA224withRSAEncryption") && !mechType.equals("SHA224withECDSA")) {
                                    if (!mechType.equals("SHA384") && !mechType.equals("SHA384withRSAEncryption") && !mechType.equals("SHA384withECDSA")) {
                                        if (!mechType.equals("SHA512") && !mechType.equals("SHA512withRSAEncryption") && !mechType.equals("SHA512withECDSA")) {
                                            // The bare ECDSA curve types carry no digest
                                            // themselves, so the name comes from the mechanism's
                                            // sign type, resolved by a recursive call.
                                            if (!"ECDSA_secp384r1_raw".equals(mechType) && !"ECDSA_secp384r1_der".equals(mechType) && !"ECDSA_secp256r1_raw".equals(mechType) && !"ECDSA_secp256r1_der".equals(mechType) && !"ECDSA_secp256k1_raw".equals(mechType) && !"ECDSA_secp256k1_der".equals(mechType)) {
                                                // RSA-PSS and the SHA256withRSAEncryption raw/der
                                                // types always map to SHA256.
                                                if (!"SHA256withRSA/PSS_raw".equals(mechType) && !"SHA256withRSA/PSS_der".equals(mechType) && !"SHA256withRSAEncryption_raw".equals(mechType) && !"SHA256withRSAEncryption_der".equals(mechType)) {
                                                    throw new PKIException("812method passed in parameter is empty", "unkown mech " + mech.getMechanismType() + "(in JSoftLib).");
                                                } else {
                                                    jniDigestMech = "SHA256";
                                                    return jniDigestMech;
                                                }
                                            } else {
                                                jniDigestMech = getJniDigestAlgo(new Mechanism(mech.getSignType()));
                                                return jniDigestMech;
                                            }
                                        } else {
                                            jniDigestMech = "SHA512";
                                            return jniDigestMech;
                                        }
                                    } else {
                                        jniDigestMech = "SHA384";
                                        return jniDigestMech;
                                    }
                                } else {
                                    jniDigestMech = "SHA224";
                                    return jniDigestMech;
                                }
                            } else {
                                jniDigestMech = "SHA256";
                                return jniDigestMech;
                            }
                        } else {
                            jniDigestMech = "SM3";
                            return jniDigestMech;
                        }
                    } else {
                        jniDigestMech = "MD5";
                        return jniDigestMech;
                    }
                } else {
                    jniDigestMech = "SHA1";
                    return jniDigestMech;
                }
            }
        }
    }

    /**
     * Maps each of the five CMAC mechanism types to its toolkit MAC name, and throws for any other
     * type, including null.
     */
    public static String getJniMacAlgo(Mechanism mech) throws PKIException {
        String jniMacMech;
        if (mech == null) {
            throw new PKIException("812method passed in parameter is empty", "invalid mech(in JSoftLib).");
        } else {
            String mechType = mech.getMechanismType();
            if (mechType == null) {
                throw new PKIException("812method passed in parameter is empty", "change mech error(in JSoftLib).");
            } else if (mechType.equals("AESCMAC")) {
                jniMacMech = "AES-MAC";
                return jniMacMech;
            } else if (mechType.equals("DESEDEMAC")) {
                jniMacMech = "DES3-MAC";
                return jniMacMech;
            } else if (mechType.equals("SSF33CMAC")) {
                jniMacMech = "SSF33-MAC";
                return jniMacMech;
            } else if (mechType.equals("SM1CMAC")) {
                jniMacMech = "SM1-MAC";
                return jniMacMech;
            } else if (mechType.equals("SM4CMAC")) {
                jniMacMech = "SM4-MAC";
                return jniMacMech;
            } else {
                throw new PKIException("812method passed in parameter is empty", "unkown mech " + mech.getMechanismType() + "(in JSoftLib).");
            }
        }
    }

    /**
     * Resolves a cipher name in two steps: first the base toolkit name from an exact,
     * case-sensitive match on the type, then a padding suffix. For example, "AES/CBC/NoPadding"
     * gives "AES-128-CBC/NO_PADDING". "AES/CBC/PKCS7Padding" gives "AES-128-CBC" when isPad() is
     * true and "AES-128-CBC/NO_PADDING" when it is false.
     */
    public static String getJniEncAlgo(Mechanism mech) throws PKIException {
        String jniEncMech;
        if (mech == null) {
            throw new PKIException("812method passed in parameter is empty", "invalid mech(in JSoftLib).");
        } else {
            String mechType = mech.getMechanismType();
            if (mechType == null) {
                throw new PKIException("812method passed in parameter is empty", "change mech error(in JSoftLib).");
            } else {
                if (mechType.equals("RC4")) {
                    jniEncMech = "RC4";
                } else if (mechType.equals("DESede/ECB/PKCS7Padding")) {
                    jniEncMech = "DES-EDE3";
                } else if (mechType.equals("DESede/CBC/PKCS7Padding")) {
                    jniEncMech = "DES-EDE3-CBC";
                } else if (mechType.equals("DESede/ECB/NoPadding")) {
                    jniEncMech = "DES-EDE3";
                } else if (mechType.equals("DESede/CBC/NoPadding")) {
                    jniEncMech = "DES-EDE3-CBC";
                } else if (mechType.equals("DES/ECB/PKCS7Padding")) {
                    jniEncMech = "DES-ECB";
                } else if (mechType.equals("DES/ECB/NOPADDING")) {
                    jniEncMech = "DES-ECB";
                } else if (mechType.equals("DES/CBC/PKCS7Padding")) {
                    jniEncMech = "DES-CBC";
                } else if (mechType.equals("AES/ECB/PKCS7Padding")) {
                    jniEncMech = "AES-128-ECB";
                } else if (mechType.equals("AES/CBC/PKCS7Padding")) {
                    jniEncMech = "AES-128-CBC";
                } else if (mechType.equals("AES/ECB/NoPadding")) {
                    jniEncMech = "AES-128-ECB";
                } else if (mechType.equals("AES/CBC/NoPadding")) {
                    jniEncMech = "AES-128-CBC";
                } else if (mechType.equals("SM4_ECB")) {
                    jniEncMech = "SM4-ECB";
                } else if (mechType.equals("SM4_CBC")) {
                    jniEncMech = "SM4-CBC";
                } else if (mechType.equals("RC2/CBC/PKCS7Padding")) {
                    jniEncMech = "RC2-CBC";
                } else if (mechType.equals("RSA/ECB/OAEPWithSHA-256AndMGF1Padding")) {
                    jniEncMech = "OAEPWithSHA256AndMGF1Padding";
                } else if (mechType.equals("AES/GCM/PKCS7Padding")) {
                    jniEncMech = "aes-256-gcm";
                } else if (mechType.equals("AES/GCM/NoPadding")) {
                    jniEncMech = "aes-256-gcm";
                } else if (mechType.equals("AES/XTS/PKCS7Padding")) {
                    jniEncMech = "AES-XTS";
                } else if (mechType.equals("AES/CTR/PKCS7Padding")) {
                    jniEncMech = "AES-CTR";
                } else if (mechType.equals("SM4_XTS")) {
                    jniEncMech = "SM4-XTS";
                } else if (mechType.equals("SM4_CTR")) {
                    jniEncMech = "SM4-CTR";
                } else if (mechType.equals("SCB2_ECB")) {
                    jniEncMech = "SM1-ECB";
                } else if (mechType.equals("SCB2_CBC")) {
                    jniEncMech = "SM1-CBC";
                } else if (mechType.equals("SF33_ECB")) {
                    jniEncMech = "SSF33-ECB";
                } else {
                    if (!mechType.equals("SF33_CBC")) {
                        throw new PKIException("812method passed in parameter is empty", "unkown mech " + mech.getMechanismType() + "(in JSoftLib).");
                    }

                    jniEncMech = "SSF33-CBC";
                }

                // The bare name is kept only when the mechanism wants padding and its type does
                // not end in NOPADDING, in any case. Types such as "SM4_CBC" or "RC4" have no
                // padding word, so isPad() alone decides.
                if (mech.isPad() && !mechType.toUpperCase().endsWith("NOPADDING")) {
                    return jniEncMech;
                } else {
                    jniEncMech = jniEncMech + "/NO_PADDING";
                    return jniEncMech;
                }
            }
        }
    }

    /**
     * Compares whole Mechanism objects against the constants rather than type strings, so the
     * result depends on Mechanism.equals. SM4 keys are matched with Mechanisms.SM4 itself, not a
     * separate key constant.
     */
    public static String getJniGenKeyAlgo(Mechanism mech) throws PKIException {
        String jniGenKeyMech;
        if (mech == null) {
            throw new PKIException("812method passed in parameter is empty", "invalid mech(in JSoftLib).");
        } else if (Mechanisms.AES_KEY.equals(mech)) {
            jniGenKeyMech = "AES-128-ECB";
            return jniGenKeyMech;
        } else if (Mechanisms.DES3_KEY.equals(mech)) {
            jniGenKeyMech = "DES-EDE3";
            return jniGenKeyMech;
        } else if (Mechanisms.SM1_KEY.equals(mech)) {
            jniGenKeyMech = "SM1-ECB";
            return jniGenKeyMech;
        } else if (Mechanisms.SM4.equals(mech)) {
            jniGenKeyMech = "SM4-ECB";
            return jniGenKeyMech;
        } else if (Mechanisms.SF33_KEY.equals(mech)) {
            jniGenKeyMech = "SSF33-ECB";
            return jniGenKeyMech;
        } else {
            throw new PKIException("812method passed in parameter is empty", "unkown mech " + mech.getMechanismType() + "(in JSoftLib).");
        }
    }

    public static boolean isSM2(Mechanism mech) throws PKIException {
        if (mech == null) {
            throw new PKIException("812method passed in parameter is empty", "invalid mech(in JSoftLib).");
        } else {
            String mechType = mech.getMechanismType();
            if (mechType == null) {
                throw new PKIException("812method passed in parameter is empty", "change mech error(in JSoftLib).");
            } else {
                // True for exactly three type strings. sign and verifySign use it to set the SM2
                // bit in the toolkit flag.
                return mechType.equals("SM3withSM2Encryption") || mechType.equals("SM3withSM2Encryption_RAW") || mechType.equals("SM3HashWithSM2Encryption");
            }
        }
    }

    /**
     * Converts a JKey to the key bytes the toolkit takes, chosen by key type: SM2 public keys
     * through Util, and SM2 and RSA private keys as stored. RSA public keys are unwrapped when
     * needed, and any other type, including the _PrivateID types, throws. The SM2 public
     * conversion replaces any exception with a new PKIException and does not attach the original
     * cause.
     */
    public static byte[] JKey2JniKey(JKey jkey) throws PKIException {
        if (jkey == null) {
            throw new PKIException("812method passed in parameter is empty", "invalid mech(in JSoftLib).");
        } else if (jkey.getKeyType().equals("SM2_Public")) {
            try {
                return Util.hardKey2SoftPubKey(jkey);
            } catch (Exception e) {
                throw new PKIException("812method passed in parameter is empty", "invalid mech(in JSoftLib).");
            }
        } else if (jkey.getKeyType().equals("SM2_Private")) {
            return jkey.getKey();
        } else if (jkey.getKeyType().equals("RSA_Private")) {
            return jkey.getKey();
        } else if (jkey.getKeyType().equals("RSA_Public")) {
            // In an X.509 SubjectPublicKeyInfo the second element is a BIT STRING holding the
            // inner RSA key, so only its bytes are returned. A bare RSAPublicKey sequence of two
            // INTEGERs fails the instanceof test and is returned whole.
            ASN1Sequence seq = ASN1Sequence.getInstance(Parser.writeBytes2DERObj(jkey.getKey()));
            if (seq == null) {
                throw new PKIException("812method passed in parameter is empty", "invalid key(in JSoftLib).");
            } else if (seq.size() < 2) {
                throw new PKIException("812method passed in parameter is empty", "invalid key(in JSoftLib).");
            } else {
                if (seq.getObjectAt(1) instanceof DERBitString) {
                    DERBitString bitString = DERBitString.getInstance(seq.getObjectAt(1));
                    if (bitString == null) {
                        throw new PKIException("812method passed in parameter is empty", "invalid key(in JSoftLib).");
                    }

                    return bitString.getBytes();
                }

                return jkey.getKey();
            }
        } else {
            throw new PKIException("812method passed in parameter is empty", "unsupport JKey type(in JSoftLib).");
        }
    }
}
