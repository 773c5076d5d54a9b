/*
 * Implements the Session interface in software. Each public method reads the algorithm name from a
 * Mechanism and sends the work to one of three back ends: the SM2/SM3/SM4 classes of the softsm
 * package, Bouncy Castle lightweight classes (ECDSASigner, RSAEngine), or JCA objects built by the
 * Jit* factories with the "BC" provider. The byte-array methods do the real work. The InputStream
 * variants either read the whole stream and pass it to them, or feed a JCA object in 1024-byte
 * pieces. Multi-part operations run in the order Init, then Update calls, then Final, and keep
 * their state in the returned JHandle. WrapKeyEnc and WrapPriKey build key envelopes,
 * decryptPrvEnv takes an SM2/SM4 private-key envelope apart, and failures surface as PKIException
 * with a numeric code string and the cause.
 */
package cn.com.talvevo.ida.util.pki.cipher.lib;

import cn.com.talvevo.ida.exception.PKI30ExceptionMessage;
import cn.com.talvevo.ida.util.pki.ECDSAParser;
import cn.com.talvevo.ida.util.pki.PKIException;
import cn.com.talvevo.ida.util.pki.PKIToolConfig;
import cn.com.talvevo.ida.util.pki.Parser;
import cn.com.talvevo.ida.util.pki.asn1.ASN1EncodableVector;
import cn.com.talvevo.ida.util.pki.asn1.ASN1InputStream;
import cn.com.talvevo.ida.util.pki.asn1.ASN1Sequence;
import cn.com.talvevo.ida.util.pki.asn1.BERSequence;
import cn.com.talvevo.ida.util.pki.asn1.DERBitString;
import cn.com.talvevo.ida.util.pki.asn1.DERNull;
import cn.com.talvevo.ida.util.pki.asn1.DERObjectIdentifier;
import cn.com.talvevo.ida.util.pki.asn1.DEROctetString;
import cn.com.talvevo.ida.util.pki.asn1.DEROutputStream;
import cn.com.talvevo.ida.util.pki.asn1.DERSequence;
import cn.com.talvevo.ida.util.pki.asn1.pkcs.PKCSObjectIdentifiers;
import cn.com.talvevo.ida.util.pki.asn1.x509.AlgorithmIdentifier;
import cn.com.talvevo.ida.util.pki.asn1.x509.DigestInfo;
import cn.com.talvevo.ida.util.pki.asn1Ext.sec.SECNamedCurves;
import cn.com.talvevo.ida.util.pki.asn1Ext.x9.X9ECParameters;
import cn.com.talvevo.ida.util.pki.cipher.JHandle;
import cn.com.talvevo.ida.util.pki.cipher.JKey;
import cn.com.talvevo.ida.util.pki.cipher.JKeyPair;
import cn.com.talvevo.ida.util.pki.cipher.Mechanism;
import cn.com.talvevo.ida.util.pki.cipher.Mechanisms;
import cn.com.talvevo.ida.util.pki.cipher.Session;
import cn.com.talvevo.ida.util.pki.cipher.param.CBCParam;
import cn.com.talvevo.ida.util.pki.cipher.param.CCMParam;
import cn.com.talvevo.ida.util.pki.cipher.param.EnvkeyParam;
import cn.com.talvevo.ida.util.pki.cipher.param.OAEPParam;
import cn.com.talvevo.ida.util.pki.cipher.param.PBEParam;
import cn.com.talvevo.ida.util.pki.cipher.softsm.Cipher;
import cn.com.talvevo.ida.util.pki.cipher.softsm.SM2;
import cn.com.talvevo.ida.util.pki.cipher.softsm.SM2Result;
import cn.com.talvevo.ida.util.pki.cipher.softsm.SM3Digest;
import cn.com.talvevo.ida.util.pki.cipher.softsm.SM3HMAC;
import cn.com.talvevo.ida.util.pki.cipher.softsm.SM4;
import cn.com.talvevo.ida.util.pki.cipher.softsm.Sm4_Context;
import cn.com.talvevo.ida.util.pki.cipher.softsm.Util;
import cn.com.talvevo.ida.util.pki.encoders.Base64;
import cn.com.talvevo.ida.util.pki.jce.JitCipher;
import cn.com.talvevo.ida.util.pki.jce.JitKeyGenerator;
import cn.com.talvevo.ida.util.pki.jce.JitKeyPairGenerator;
import cn.com.talvevo.ida.util.pki.jce.JitMac;
import cn.com.talvevo.ida.util.pki.jce.JitMessageDigest;
import cn.com.talvevo.ida.util.pki.jce.JitSignature;
import cn.com.talvevo.ida.util.pki.util.ArraysUtil;
import cn.com.talvevo.ida.util.pki.util.FidoUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.SequenceInputStream;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.interfaces.RSAPrivateKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PSSParameterSpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PBEParameterSpec;
import javax.crypto.spec.PSource;

import org.bouncycastle.crypto.AsymmetricBlockCipher;
import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.engines.RSAEngine;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.RSAKeyParameters;
import org.bouncycastle.crypto.params.RSAPrivateCrtKeyParameters;
import org.bouncycastle.crypto.signers.ECDSASigner;
import org.bouncycastle.jcajce.provider.asymmetric.rsa.BCRSAPrivateCrtKey;
import org.bouncycastle.jcajce.provider.asymmetric.rsa.BCRSAPublicKey;
import org.bouncycastle.jcajce.spec.AEADParameterSpec;
import org.bouncycastle.math.ec.ECPoint;

/**
 * The instance fields hold only the configuration object and the tag name. Every operation builds
 * its own cipher, digest or signer, and multi-part operations keep their state in the JHandle they
 * return, not in this object.
 */
public class JSoftLib
  implements Session
{
  /**
   * Provider name for JCA lookups; the methods below pass the literal "BC" directly rather than
   * this constant.
   */
  public static final String PROVIDER = "BC";
  /**
   * Fixed byte prefix for the hash-sign path. It is placed in front of a bare 20-byte hash before
   * PKCS#1 signing, and compared against after public-key decryption, when the mechanism is
   * SHA1_RSA. The four fields below play the same role for the 28-, 32-, 48- and 64-byte hashes of
   * SHA224_RSA to SHA512_RSA.
   */
  private static byte[] sha1Head = Base64.decode("MCEwCQYFKw4DAhoFAAQU");

  private static byte[] sha224Head = Base64.decode("MC0wDQYJYIZIAWUDBAIEBQAEHA==");

  private static byte[] sha256Head = Base64.decode("MDEwDQYJYIZIAWUDBAIBBQAEIA==");

  private static byte[] sha384Head = Base64.decode("MEEwDQYJYIZIAWUDBAICBQAEMA==");

  private static byte[] sha512Head = Base64.decode("MFEwDQYJYIZIAWUDBAIDBQAEQA==");

  /**
   * Configuration stored by setCfgTag and returned by getCfgTag; no operation in this class reads
   * it.
   */
  private PKIToolConfig CfgTag = null;

  protected String tag = "JSOFT_LIB";

  public byte[] digest(Mechanism mech, byte[] data)
    throws PKIException
  {
    // SM3 and SM3_RAW are accepted even when isDigestabled is false; every other type must pass
    // that check.
    String type = mech.getMechanismType();
    if (((!(mech.isDigestabled())) && (!(type.equals("SM3")))) && (!(type.equals("SM3_RAW"))))
    {
      throw new PKIException("8122", "Digest operation failed This operation does not support this type of mechanism " + type);
    }

    if ((type.equals("SM3")) || (type.equals("SM3_RAW")))
    {
      SM3Digest digest = new SM3Digest();
      byte[] ret = new byte[32];

      // The SM2 Z value goes into SM3 before the data only when Z signing is requested and the
      // parameter is a JKey. The result is then SM3(Z || data), otherwise plain SM3(data), and
      // both are 32 bytes.
      if ((mech.isSmSignWithZ()) && (mech.getParam() != null) && (mech.getParam() instanceof JKey))
      {
        JKey key = (JKey)mech.getParam();
        SM2 sm2 = SM2.Instance();
        try
        {
        	byte[] pubKey = null;
        	// For SM3_RAW the key bytes are already an encoded curve point and are decoded as they
        	// are; for SM3 they first pass through Util.hardKey2SoftPubKey.
        	if (type.equals("SM3_RAW")) {
        		pubKey = key.getKey();
        	}else {
        		pubKey = Util.hardKey2SoftPubKey(key);
        	}
          ECPoint point = sm2.ecc_curve.decodePoint(pubKey);
          // Z comes from the mechanism's user id and the public point. verifySign builds a digest
          // mechanism carrying the key, user id and Z flag, so this branch reproduces the Z that
          // sign mixed in.
          byte[] z = sm2.Sm2GetZ(mech.getUserId(), point);
          digest.BlockUpdate(z, 0, z.length);
        }
        catch (Exception e)
        {
          throw new PKIException("8122", "Digest operation failed", e);
        }
      }
      digest.BlockUpdate(data, 0, data.length);
      digest.doFinal(ret, 0);
      return ret;
    }

    try
    {
      // Any other digest name goes to a JCA MessageDigest from the BC provider; an unknown name
      // ends up as PKIException 8122 with the lookup error as cause.
      MessageDigest md = JitMessageDigest.getInstance(type, "BC");
      md.update(data);
      return md.digest();
    }
    catch (Exception e) {
      throw new PKIException("8122", "Digest operation failed", e);
    }
  }

  public byte[] mac(Mechanism mech, JKey key, byte[] data) throws PKIException
  {
    if (!(mech.isMac())) {
      throw new PKIException("8123", "MAC operation failed This operation does not support this type of mechanism " + mech.getMechanismType());
    }

    // HMac-SM3 uses the softsm SM3HMAC with the raw key bytes; the output length is whatever
    // getMacSize reports.
    if ("HMac-SM3".equals(mech.getMechanismType())) {
      SM3HMAC hmac = new SM3HMAC();
      hmac.init(key.getKey());
      hmac.update(data);
      byte[] mac = new byte[hmac.getMacSize()];
      hmac.doFinal(mac, 0);

      return mac;
    }

    try
    {
      Mac mac = JitMac.getInstance(mech.getMechanismType(), "BC");
      // A CBCParam on the mechanism supplies an IV for the MAC; without one the MAC is initialised
      // with the key alone.
      if ((mech.getParam() != null) && (mech.getParam() instanceof CBCParam)) {
        CBCParam param = (CBCParam)mech.getParam();
        IvParameterSpec ivp = new IvParameterSpec(param.getIv());
        mac.init(Parser.convertSecretKey(key), ivp);
      } else {
        mac.init(Parser.convertSecretKey(key));
      }
      mac.update(data);

      return mac.doFinal();
    } catch (Exception e) {
      throw new PKIException("8123", "MAC operation failed", e);
    }
  }

  public boolean verifyMac(Mechanism mech, JKey key, byte[] data, byte[] mac)
    throws PKIException
  {
    try
    {
      // Verification recomputes the MAC with mac() and compares it with Parser.isEqualArray. Any
      // failure while computing, including an unsupported mechanism, surfaces as 8124 instead of a
      // false result.
      return Parser.isEqualArray(mac(mech, key, data), mac);
    }
    catch (Exception e) {
      throw new PKIException("8124", "Verify MAC operation failed", e);
    }
  }

  public byte[] sign(Mechanism mech, JKey key, byte[] data)
    throws PKIException
  {
    if (!(mech.isSignabled())) {
      throw new PKIException("8125", "signature operation failed This operation does not support this type of mechanism " + mech.getMechanismType());
    }

    // From here on the back ends get this copy, never the caller's array.
    byte[] sign_data = new byte[data.length];
    System.arraycopy(data, 0, sign_data, 0, data.length);

    String type = mech.getMechanismType();

    // Plain RSA/ECB/PKCS1PADDING signs by running the JCA cipher in encrypt mode with the given
    // key over the data exactly as supplied; no digest is taken here.
    if (type.equals("RSA/ECB/PKCS1PADDING")) {
      try {
        return doCipher(mech, key, true, sign_data);
      } catch (Exception e) {
        throw new PKIException("8125", "signature operation failed", e);
      }
    }if ((type.equals("SM3withSM2Encryption")) || (type.equals("SM3withSM2Encryption_RAW"))) {
      SM2 sm2 = SM2.Instance();
      try {
        // The public point G·d is rebuilt from the private scalar because both SM2 signing and the
        // Z value need it.
        BigInteger d = Util.hardKey2SoftPrivKey(key);

        ECPoint generatePubKey_p = sm2.ecc_point_g.multiply(d);

        // With isVerifyHash the caller supplies the SM3 hash itself, so anything other than 32
        // bytes is refused. Otherwise getDigforSign hashes the data, putting Z in front when
        // isSmSignWithZ is set.
        if (mech.isVerifyHash()) {
          if (sign_data.length != 32)
            throw new PKIException(PKI30ExceptionMessage.PK30E0300);
        }
        else {
          sign_data = getDigforSign(sign_data, generatePubKey_p, mech.getUserId(), mech.isSmSignWithZ());
        }
        SM2Result sign = new SM2Result();
        sm2.Sm2Sign(sign_data, d, generatePubKey_p, sign);

        byte[] rtn = null;
        // The _RAW type encodes r and s with FidoUtil.convertSECP for this mechanism. The other
        // type uses Util.soft2HardSignData, which verifySign decodes with
        // Util.JitHard2softSignData.
        if (type.equals("SM3withSM2Encryption_RAW"))
          rtn = FidoUtil.convertSECP(sign.r, sign.s, mech);
        else {
          rtn = Util.soft2HardSignData(sign.r, sign.s);
        }

        return rtn;
      } catch (Exception e) {
        throw new PKIException("8125", "signature operation failed", e);
      }

    }

    // These six named ECDSA types use Bouncy Castle's ECDSASigner rather than JCA. The curve comes
    // from the native mechanism type, and the _raw/_der suffix decides how keys and signatures are
    // encoded.
    if (("ECDSA_secp384r1_raw".equals(type)) || ("ECDSA_secp384r1_der".equals(type)) || ("ECDSA_secp256r1_raw".equals(type)) || ("ECDSA_secp256r1_der".equals(type)) || ("ECDSA_secp256k1_raw".equals(type)) || ("ECDSA_secp256k1_der".equals(type)))
    {
      try
      {
        // getSignType names the digest to apply first. If that mechanism is not digestable, the
        // data is signed as given, so the caller must then pass an already hashed value.
        Mechanism digmech = new Mechanism(mech.getSignType());

        if (digmech.isDigestabled()) {
          sign_data = digest(digmech, sign_data);
        }

        // The domain parameters are rebuilt from the named curve, for example secp256r1, on every
        // call through SECNamedCurves.
        X9ECParameters ecp = SECNamedCurves.getByName(mech.getNativeMechanismType());
        ECDomainParameters ecParams = new ECDomainParameters(ecp.getCurve(), ecp.getG(), ecp.getN(), ecp.getH());

        ECDSASigner ecdsa = new ECDSASigner();

        // ECDSAParser reduces the private key to its scalar. generateSignature returns {r, s}, and
        // convertSECP encodes them as the mechanism requires.
        ecdsa.init(true, new ECPrivateKeyParameters(ECDSAParser.convertECDSAPriKey2BigInteger(key), ecParams));

        BigInteger[] rsArray = ecdsa.generateSignature(sign_data);
        byte[] rs = null;
        rs = FidoUtil.convertSECP(rsArray[0], rsArray[1], mech);

        return rs;
      } catch (Exception e) {
        throw new PKIException("8125", "signature operation failed", e);
      }

    }

    // Hash signing: the caller passes a digest. When its length matches the mechanism's hash (32
    // bytes for SHA256_RSA, say), the matching prefix goes in front; otherwise the bytes are used
    // unchanged. The result is then PKCS#1 encrypted with the key through encrypt().
    if (mech.isEnableHashSign())
    {
      byte[] sign_Hash_Data_New = sign_data;

      if ((mech.equals(Mechanisms.SHA1_RSA)) && (sign_data.length == 20)) {
        sign_Hash_Data_New = new byte[sign_data.length + sha1Head.length];
        System.arraycopy(sha1Head, 0, sign_Hash_Data_New, 0, sha1Head.length);
        System.arraycopy(sign_data, 0, sign_Hash_Data_New, sha1Head.length, sign_data.length);
      }
      else if ((mech.equals(Mechanisms.SHA224_RSA)) && (sign_data.length == 28)) {
        sign_Hash_Data_New = new byte[sign_data.length + sha224Head.length];
        System.arraycopy(sha224Head, 0, sign_Hash_Data_New, 0, sha224Head.length);
        System.arraycopy(sign_data, 0, sign_Hash_Data_New, sha224Head.length, sign_data.length);
      }
      else if ((mech.equals(Mechanisms.SHA256_RSA)) && (sign_data.length == 32)) {
        sign_Hash_Data_New = new byte[sign_data.length + sha256Head.length];
        System.arraycopy(sha256Head, 0, sign_Hash_Data_New, 0, sha256Head.length);
        System.arraycopy(sign_data, 0, sign_Hash_Data_New, sha256Head.length, sign_data.length);
      }
      else if ((mech.equals(Mechanisms.SHA384_RSA)) && (sign_data.length == 48)) {
        sign_Hash_Data_New = new byte[sign_data.length + sha384Head.length];
        System.arraycopy(sha384Head, 0, sign_Hash_Data_New, 0, sha384Head.length);
        System.arraycopy(sign_data, 0, sign_Hash_Data_New, sha384Head.length, sign_data.length);
      }
      else if ((mech.equals(Mechanisms.SHA512_RSA)) && (sign_data.length == 64)) {
        sign_Hash_Data_New = new byte[sign_data.length + sha512Head.length];
        System.arraycopy(sha512Head, 0, sign_Hash_Data_New, 0, sha512Head.length);
        System.arraycopy(sign_data, 0, sign_Hash_Data_New, sha512Head.length, sign_data.length);
      }
      // A new RSA/ECB/PKCS1PADDING mechanism sends encrypt() into doCipher with that cipher name,
      // whatever mechanism the caller passed.
      Mechanism signmech = new Mechanism("RSA/ECB/PKCS1PADDING");
      return encrypt(signmech, key, sign_Hash_Data_New);
    }

    try
    {
      // The remaining types use a JCA Signature chosen by the native mechanism name. The two PSS
      // types get SHA-256, MGF1 with SHA-256, a 32-byte salt and trailer field 1, set before
      // initSign.
      Signature signature = JitSignature.getInstance(mech.getNativeMechanismType(), "BC");

      if (("SHA256withRSA/PSS_raw".equals(type)) || ("SHA256withRSA/PSS_der".equals(type))) {
        PSSParameterSpec pss = new PSSParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, 32, 1);

        signature.setParameter(pss);
      }
      signature.initSign(Parser.convertPrivateKey(key));
      signature.update(sign_data);
      byte[] rs = signature.sign();

      // For these four SHA-256 RSA types the JCA signature bytes are re-encoded by
      // FidoUtil.convertRSA according to the mechanism; verifySign reverses this with
      // deConvertRSA.
      if (("SHA256withRSA/PSS_raw".equals(type)) || ("SHA256withRSA/PSS_der".equals(type)) || ("SHA256withRSAEncryption_raw".equals(type)) || ("SHA256withRSAEncryption_der".equals(type)))
      {
        rs = FidoUtil.convertRSA(rs, mech);
      }
      return rs;
    } catch (Exception e) {
      throw new PKIException("8125", "signature operation failed", e);
    }
  }

  public boolean verifySign(Mechanism mech, JKey key, byte[] data, byte[] signature)
    throws PKIException
  {
    if (!(mech.isSignabled())) {
      throw new PKIException("8126", "Verify signature failed operation This operation does not support this type of mechanism " + mech.getMechanismType());
    }

    byte[] signature_data = new byte[data.length];
    System.arraycopy(data, 0, signature_data, 0, data.length);

    String type = mech.getMechanismType();

    // RSA/ECB/PKCS1PADDING verification decrypts the signature with the key and requires the
    // recovered block to equal the data byte for byte; errors here are reported under code 8125.
    if (type.equals("RSA/ECB/PKCS1PADDING")) {
      try {
        return Arrays.equals(doCipher(mech, key, false, signature), signature_data);
      }
      catch (Exception e) {
        throw new PKIException("8125", "signature operation failed", e);
      }
    }
    if ((type.equals("SM3withSM2Encryption")) || (type.equals("SM3withSM2Encryption_RAW"))) {
      try {
        SM2 sm2 = SM2.Instance();
        byte[] pubkey = null;

        // _RAW keys carry the encoded point directly; the other type converts the key first,
        // matching what sign and digest do.
        if (type.equals("SM3withSM2Encryption_RAW"))
          pubkey = key.getKey();
        else {
          pubkey = Util.hardKey2SoftPubKey(key);
        }
        ECPoint pub = sm2.ecc_curve.decodePoint(pubkey);

        // Unless the caller passes the 32-byte hash, the data is hashed through digest() with a
        // mechanism carrying the key, user id and Z flag. For the matching public key this gives
        // the value sign computed with getDigforSign.
        if (mech.isVerifyHash()) {
          if (signature_data.length != 32)
            throw new PKIException(PKI30ExceptionMessage.PK30E0300);
        }
        else {
          Mechanism digod = new Mechanism("SM3");
          if (type.equals("SM3withSM2Encryption_RAW")) {
            digod = new Mechanism("SM3_RAW");
          }
          digod.setParam(key);
          digod.setUserId(mech.getUserId());
          digod.setSmSignWithZ(mech.isSmSignWithZ());
          signature_data = digest(digod, signature_data);
        }

        // The signature is decoded into r and s. Sm2Verify stores its computed value in R of the
        // same result object, and the signature holds exactly when r equals that R.
        SM2Result sm2sign = null;
        if (type.equals("SM3withSM2Encryption_RAW"))
          sm2sign = FidoUtil.deConvertSM2(signature);
        else {
          sm2sign = Util.JitHard2softSignData(signature);
        }
        sm2.Sm2Verify(signature_data, pub, sm2sign.r, sm2sign.s, sm2sign);

        return sm2sign.r.equals(sm2sign.R);
      }
      catch (Exception e)
      {
        throw new PKIException("8126", "Verify signature failed operation", e);
      }
    }

    if (("ECDSA_secp384r1_raw".equals(type)) || ("ECDSA_secp384r1_der".equals(type)) || ("ECDSA_secp256r1_raw".equals(type)) || ("ECDSA_secp256r1_der".equals(type)) || ("ECDSA_secp256k1_raw".equals(type)) || ("ECDSA_secp256k1_der".equals(type)))
    {
      try
      {
        Mechanism digmech = new Mechanism(mech.getSignType());
        if (digmech.isDigestabled()) {
          signature_data = digest(digmech, signature_data);
        }

        // For _der types FidoUtil.derKey2RawKey first reduces the public key to raw point bytes,
        // because decodePoint below needs the encoded point.
        JKey rawKey = null;
        if (("ECDSA_secp384r1_der".equals(type)) || ("ECDSA_secp256r1_der".equals(type)) || ("ECDSA_secp256k1_der".equals(type))) {
          rawKey = FidoUtil.derKey2RawKey(key);
        }
        else
        {
          rawKey = key;
        }

        ECDSASigner ecdsa = new ECDSASigner();

        X9ECParameters ecp = SECNamedCurves.getByName(mech.getNativeMechanismType());

        ECDomainParameters ecParams = new ECDomainParameters(ecp.getCurve(), ecp.getG(), ecp.getN(), ecp.getH());

        ecdsa.init(false, new ECPublicKeyParameters(ecParams.getCurve().decodePoint(rawKey.getKey()), ecParams));

        BigInteger bigR = null;
        BigInteger bigS = null;
        // deConvertSECP reverses the encoding sign wrote with convertSECP for the same mechanism
        // and yields {r, s}.
        BigInteger[] rsArray = FidoUtil.deConvertSECP(signature, mech);
        bigR = rsArray[0];
        bigS = rsArray[1];
        return ecdsa.verifySignature(signature_data, bigR, bigS);
      }
      catch (Exception e) {
        throw new PKIException("8126", "Verify signature failed operation", e);
      }

    }

    // Mirror of the hash-sign path. The signature is decrypted with the public key through
    // decrypt() and compared with the prefixed hash, or with the raw input when its length does
    // not match the mechanism's hash.
    if (mech.isEnableHashSign()) {
      byte[] oid = null;
      if ((mech.equals(Mechanisms.SHA1_RSA)) && (signature_data.length == 20)) {
        oid = new byte[signature_data.length + sha1Head.length];
        System.arraycopy(sha1Head, 0, oid, 0, sha1Head.length);
        System.arraycopy(signature_data, 0, oid, sha1Head.length, signature_data.length);
      }
      else if ((mech.equals(Mechanisms.SHA224_RSA)) && (signature_data.length == 28)) {
        oid = new byte[signature_data.length + sha224Head.length];
        System.arraycopy(sha224Head, 0, oid, 0, sha224Head.length);
        System.arraycopy(signature_data, 0, oid, sha224Head.length, signature_data.length);
      }
      else if ((mech.equals(Mechanisms.SHA256_RSA)) && (signature_data.length == 32)) {
        oid = new byte[signature_data.length + sha256Head.length];
        System.arraycopy(sha256Head, 0, oid, 0, sha256Head.length);
        System.arraycopy(signature_data, 0, oid, sha256Head.length, signature_data.length);
      }
      else if ((mech.equals(Mechanisms.SHA384_RSA)) && (signature_data.length == 48)) {
        oid = new byte[signature_data.length + sha384Head.length];
        System.arraycopy(sha384Head, 0, oid, 0, sha384Head.length);
        System.arraycopy(signature_data, 0, oid, sha384Head.length, signature_data.length);
      }
      else if ((mech.equals(Mechanisms.SHA512_RSA)) && (signature_data.length == 64)) {
        oid = new byte[signature_data.length + sha512Head.length];
        System.arraycopy(sha512Head, 0, oid, 0, sha512Head.length);
        System.arraycopy(signature_data, 0, oid, sha512Head.length, signature_data.length);
      }

      if (oid == null) {
        oid = signature_data;
      }

      Mechanism signmech = new Mechanism("RSA/ECB/PKCS1PADDING");
      byte[] d = null;
      d = decrypt(signmech, key, signature);
      return Arrays.equals(d, oid);
    }

    try
    {
      Signature signature_obj = JitSignature.getInstance(mech.getNativeMechanismType(), "BC");

      if (("SHA256withRSA/PSS_raw".equals(type)) || ("SHA256withRSA/PSS_der".equals(type)))
      {
        PSSParameterSpec pss = null;
        pss = new PSSParameterSpec("SHA-256", "MGF1", new MGF1ParameterSpec("SHA-256"), 32, 1);

        signature_obj.setParameter(pss);
      }
      // Public keys for the _raw types are rebuilt as DER using the mechanism's key length. The
      // _der types go through simpleDerKey2StandardDerKey4RSA, and any other type uses the key
      // unchanged before Parser.convertPublicKey.
      JKey rawKey = null;
      if (("SHA256withRSA/PSS_raw".equals(type)) || ("SHA256withRSAEncryption_raw".equals(type)))
      {
        rawKey = FidoUtil.rawKey2DerKey(key, mech, mech.getKeyLength());
      } else {
        if (("SHA256withRSA/PSS_der".equals(type)) || ("SHA256withRSAEncryption_der".equals(type)))
        {
          rawKey = FidoUtil.simpleDerKey2StandardDerKey4RSA(key, mech);
        }
        else
        {
          rawKey = key;
        }
      }

      signature_obj.initVerify(Parser.convertPublicKey(rawKey));
      signature_obj.update(signature_data);

      byte[] newSignatureData = null;

      // The signature is converted back with deConvertRSA for the same four types whose signatures
      // sign re-encoded with convertRSA.
      if (("SHA256withRSA/PSS_raw".equals(type)) || ("SHA256withRSA/PSS_der".equals(type)) || ("SHA256withRSAEncryption_raw".equals(type)) || ("SHA256withRSAEncryption_der".equals(type)))
      {
        newSignatureData = FidoUtil.deConvertRSA(signature, mech);
      }
      else
      {
        newSignatureData = signature;
      }
      return signature_obj.verify(newSignatureData);
    }
    catch (Exception e) {
      throw new PKIException("8126", "Verify signature failed operation", e);
    }
  }

  public byte[] encrypt(Mechanism mech, JKey key, byte[] data)
    throws PKIException
  {
    byte[] cipher = null;
    String type = mech.getMechanismType();

    // SM2_RAW needs a key of type SM2_Public; any other key type is rejected before any curve
    // work.
    if (type.equals("SM2_RAW")) {
      // Encrypt below overwrites this copy, so the caller's plaintext stays intact.
      byte[] encrypt_data = new byte[data.length];
      System.arraycopy(data, 0, encrypt_data, 0, data.length);

      if (!(key.getKeyType().equals("SM2_Public"))) {
        throw new PKIException("8120", "encryption failed");
      }
      try
      {
        // Order matters. Init_enc with the public point yields C1, Encrypt then turns encrypt_data
        // in place into C2, and Dofinal writes the 32-byte C3. encedDataEncode packs C1, C3 and C2
        // into the returned ciphertext.
        Cipher sm2_cipher = new Cipher();
        SM2 sm2 = SM2.Instance();

        byte[] pubkey = Util.hardKey2SoftPubKey(key);
        ECPoint pub_p = sm2.ecc_curve.decodePoint(pubkey);

        ECPoint sign_c1 = sm2_cipher.Init_enc(sm2, pub_p);
        sm2_cipher.Encrypt(encrypt_data);
        byte[] sign_c3 = new byte[32];
        sm2_cipher.Dofinal(sign_c3);

        cipher = Util.encedDataEncode(sign_c1, sign_c3, encrypt_data);
      } catch (Exception ex) {
        throw new PKIException("8120", "encryption failed", ex);
      }
    } else {
      // SM4 modes use the softsm implementation. Padding follows mech.isPad, and a CBC mechanism
      // without a CBCParam passes a null IV to sm4_crypt_cbc.
      if ((type.equals("SM4_ECB")) || (type.equals("SM4_CBC"))) {
        Sm4_Context ctx = new Sm4_Context();
        SM4 sm4 = new SM4();
        ctx.isPadding = mech.isPad();
        try {
          sm4.sm4_setkey_enc(ctx, key.getKey());
          if (type.equals("SM4_ECB")) {
            cipher = sm4.sm4_crypt_ecb(ctx, data);
          } else {
            CBCParam p = (CBCParam)mech.getParam();
            byte[] iv = null;
            if (p != null) {
              iv = p.getIv();
            }
            cipher = sm4.sm4_crypt_cbc(ctx, iv, data);
          }
        }
        catch (Exception e) {
          throw new PKIException("8120", "encryption failed", e);
        }
      } else {
        try {
          // Every other type goes to the JCA cipher in doCipher, in encrypt mode.
          cipher = doCipher(mech, key, true, data);
        } catch (Exception e) {
          throw new PKIException("8120", "encryption failed", e);
        }

      }

    }

    return cipher;
  }

  public byte[] decrypt(Mechanism mech, JKey key, byte[] cipher)
    throws PKIException
  {
    Object v = null;
    String type = mech.getMechanismType();

    // SM2_RAW decryption needs a key of type SM2_Private.
    if (type.equals("SM2_RAW")) {
      if (!(key.getKeyType().equals("SM2_Private"))) {
        throw new PKIException("8121", "decryption operation failed");
      }
      try
      {
        byte[] sign_c2 = new byte[cipher.length];
        System.arraycopy(cipher, 0, sign_c2, 0, cipher.length);

        Cipher sm2_cipher = new Cipher();
        SM2 sm2 = SM2.Instance();

        // The private scalar and the C1 point, rebuilt from the x and y that Util.getXY extracts,
        // set up the decryptor. C2 from Util.getEnc is decrypted in place and becomes the return
        // value.
        BigInteger pri_key = Util.getPrivKeyD(key);
        List xy = Util.getXY(sign_c2);
        sm2_cipher.Init_dec(pri_key, sm2.ecc_curve.createPoint((BigInteger)xy.get(0), (BigInteger)xy.get(1)));

        v = Util.getEnc(sign_c2);

        // decrypts in place
        sm2_cipher.Decrypt((byte[])v);

        // Dofinal yields a 32-byte value. Only when isVerifyHash is set must it equal Util.getHash
        // of the ciphertext, and a mismatch raises 8127 inside the try.
        byte[] u = new byte[32];
        sm2_cipher.Dofinal(u);

        if ((mech.isVerifyHash()) && 
          (!(Arrays.equals(u, Util.getHash(sign_c2)))))
        {
          throw new PKIException("8127", "decryption operation failed,hash value not equal");
        }

      }
      catch (Exception ex)
      {
        throw new PKIException("8121", "decryption operation failed", ex);
      }
    } else {
      // SM4 decryption mirrors encryption: the same padding flag and the same null IV when no
      // CBCParam is attached.
      if ((type.equals("SM4_ECB")) || (type.equals("SM4_CBC"))) {
        Sm4_Context ctx = new Sm4_Context();
        SM4 sm4 = new SM4();
        ctx.isPadding = mech.isPad();
        try
        {
          sm4.sm4_setkey_dec(ctx, key.getKey());
          if (type.equals("SM4_ECB")) {
            v = sm4.sm4_crypt_ecb(ctx, cipher);
          } else {
            CBCParam p = (CBCParam)mech.getParam();
            byte[] iv = null;
            if (p != null) {
              iv = p.getIv();
            }
            v = sm4.sm4_crypt_cbc(ctx, iv, cipher);
          }
        }
        catch (Exception e) {
          throw new PKIException("8121", "decryption operation failed", e);
        }
      }
      else
      {
        try {
          v = doCipher(mech, key, false, cipher);
        } catch (Exception e) {
          throw new PKIException("8121", "decryption operation failed", e);
        }

      }

    }

    return ((byte[])v);
  }

  public JKey generateKey(Mechanism mech, int keyLen)
    throws PKIException
  {
    Object v = null;
    String type = mech.getMechanismType();

    // Only these eight symmetric algorithm names are accepted. keyLen goes to the KeyGenerator in
    // bits.
    if ((!(type.equals("DES"))) && (!(type.equals("DESede"))) && (!(type.equals("RC2"))) && (!(type.equals("RC4"))) && (!(type.equals("CAST5"))) && (!(type.equals("IDEA"))) && (!(type.equals("SM4"))) && (!(type.equals("AES"))))
    {
      throw new PKIException("8110", "A symmetric key operation failed This operation does not support this type of mechanism " + type);
    }

    try
    {
      // An SM4 key is always 16 random bytes from generateRandom, whatever keyLen says.
      if (type.equals("SM4")) {
        Mechanism rangom = new Mechanism("Random");
        byte[] key = generateRandom(rangom, 16);
        v = new JKey("SM4", key);
      } else {
        KeyGenerator keyGen = JitKeyGenerator.getInstance(mech.getMechanismType(), "BC");
        keyGen.init(keyLen);
        SecretKey key = keyGen.generateKey();
        // The JKey takes the algorithm name the generator reports and the encoded key bytes.
        v = new JKey(key.getAlgorithm(), key.getEncoded());
      }
    } catch (Exception e) {
      throw new PKIException("8110", "A symmetric key operation failed", e);
    }

    return ((JKey)v);
  }

  public JKeyPair generateKeyPair(Mechanism mech, int keyLen)
    throws PKIException
  {
    JKey pri = null; JKey pub = null; Object v = null;
    String type = mech.getMechanismType();

    if (!(mech.isGenerateKeyPairabled())) {
      throw new PKIException("8111", "An asymmetric key pair failed This operation does not support this type of mechanism " + type);
    }

    try
    {
      // SM2 pairs come from the generator held by the SM2 singleton, and Util.getSM2Key turns them
      // into JKeys; keyLen is not used.
      if (type.equals("SM2")) {
        SM2 sm2 = SM2.Instance();
        AsymmetricCipherKeyPair ankp = sm2.ecc_key_pair_generator.generateKeyPair();
        ECPrivateKeyParameters ecpriv = (ECPrivateKeyParameters)ankp.getPrivate();
        ECPublicKeyParameters ecpub = (ECPublicKeyParameters)ankp.getPublic();

        return Util.getSM2Key(ecpub, ecpriv);
      }

      KeyPairGenerator keyPairGen = null;

      // For ordinary algorithms the type is the JCA algorithm name. The 25519 and 448 families are
      // generated without initialize because their size is fixed. Other algorithms such as RSA get
      // keyLen bits and a fresh SecureRandom.
      if (!(mech.isSpecialEC()))
      {
        if ((type.equals("ED25519")) || (type.equals("X25519")) || (type.equals("ED448")) || (type.equals("X448")))
        {
          keyPairGen = JitKeyPairGenerator.getInstance(type, "BC");
        }
        else {
          keyPairGen = JitKeyPairGenerator.getInstance(type, "BC");

          keyPairGen.initialize(keyLen, new SecureRandom());
        }

      }
      else
      {
        // A special EC mechanism passes its type as the named-curve parameter to a BC ECDSA
        // generator.
        keyPairGen = JitKeyPairGenerator.getInstance("ECDSA", "BC");

        keyPairGen.initialize(new ECGenParameterSpec(type), new SecureRandom());
      }

      KeyPair keyPair = keyPairGen.generateKeyPair();
      PublicKey publicKey = keyPair.getPublic();
      PrivateKey privateKey = keyPair.getPrivate();
      // Keys are stored in their JCA encodings, X.509 SubjectPublicKeyInfo for the public key and
      // PKCS#8 for the private key, labelled below with a type string per algorithm.
      byte[] pb = publicKey.getEncoded();
      byte[] pr = privateKey.getEncoded();

      // Special EC pairs get the labels ECDSA_Public and ECDSA_Private, the same as a plain ECDSA
      // pair.
      if (mech.getMechanismType().equals("RSA")) {
        pub = new JKey("RSA_Public", pb);
        pri = new JKey("RSA_Private", pr);
      } else if (mech.getMechanismType().equals("DSA")) {
        pub = new JKey("DSA_Public", pb);
        pri = new JKey("DSA_Private", pr);
      } else if ((mech.isSpecialEC()) || (mech.getMechanismType().equals("ECDSA")))
      {
        pub = new JKey("ECDSA_Public", pb);
        pri = new JKey("ECDSA_Private", pr);
      } else if (mech.getMechanismType().equals("ECIES")) {
        pub = new JKey("ECIES_Public", pb);
        pri = new JKey("ECIES_Private", pr);
      }
      else if (mech.getMechanismType().equals("X25519")) {
        pub = new JKey("X25519_Public", pb);
        pri = new JKey("X25519_Private", pr);
      }
      else if (mech.getMechanismType().equals("ED25519")) {
        pub = new JKey("ED25519_Public", pb);
        pri = new JKey("ED25519_Private", pr);
      }
      else if (mech.getMechanismType().equals("X448")) {
        pub = new JKey("X448_Public", pb);
        pri = new JKey("X448_Private", pr);
      }
      else if (mech.getMechanismType().equals("ED448")) {
        pub = new JKey("ED448_Public", pb);
        pri = new JKey("ED448_Private", pr);
      }

      v = new JKeyPair(pub, pri);
    } catch (Exception e) {
      throw new PKIException("8111", "An asymmetric key pair failed", e);
    }

    return ((JKeyPair)v);
  }

  public boolean DestroyKeyPair(Mechanism mech) {
    throw new UnsupportedOperationException("Method DestroyKeyPair() not yet implemented in JSOFT_LIB.");
  }

  public JKey generatePBEKey(Mechanism mech, char[] passwd)
    throws PKIException
  {
    Object v = null;
    String type = mech.getMechanismType();

    // "PBE/PKCS5", in any letter case, is an alias for PBEWithMD5AndDES; any name outside the
    // three supported ones fails with 8112.
    if ((!(type.equals("PBEWithMD5AndDES"))) && (!(type.equals("PBEWITHSHAAND2-KEYTRIPLEDES-CBC"))) && (!(type.equals("PBEWITHSHAAND3-KEYTRIPLEDES-CBC"))))
    {
      if (type.equalsIgnoreCase("PBE/PKCS5")) {
        type = "PBEWithMD5AndDES";
      } else {
        throw new PKIException("8112", "Failed to generate PBE key This operation does not support this type of mechanism " + type);
      }
    }

    try
    {
      // No key derivation happens here. The key material is the password itself, encoded with the
      // platform default charset, and doCipher later applies salt and iteration count from a
      // PBEParam.
      byte[] pwd = new String(passwd).getBytes();
      if (type.equals("PBEWithMD5AndDES"))
        v = new JKey("PBEWithMD5AndDES", pwd);
      else if (type.equals("PBEWITHSHAAND2-KEYTRIPLEDES-CBC"))
        v = new JKey("PBEWITHSHAAND2-KEYTRIPLEDES-CBC", pwd);
      else
        v = new JKey("PBEWITHSHAAND3-KEYTRIPLEDES-CBC", pwd);
    }
    catch (Exception e)
    {
      throw new PKIException("8112", "Failed to generate PBE key", e);
    }

    return ((JKey)v);
  }

  public byte[] generateRandom(Mechanism randommech, int len)
    throws PKIException
  {
    byte[] v;
    String type = randommech.getMechanismType();

    // Only the "Random" mechanism is accepted.
    if (!(randommech.getMechanismType().equals("Random"))) {
      throw new PKIException("8113", "Failed to generate random number This operation does not support this type of mechanism " + type);
    }

    // A new SecureRandom fills len bytes. len 0 gives an empty array, and a negative len throws
    // NegativeArraySizeException, which is not wrapped.
    SecureRandom sRand = new SecureRandom();
    v = new byte[len];
    sRand.nextBytes(v);

    return v;
  }

  private byte[] doCipher(Mechanism mech, JKey key, boolean mode, byte[] data)
    throws PKIException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException
  {
    byte[] result = null;

    String type = mech.getMechanismType();

    // The JCA cipher is looked up by the native mechanism name, while the branches below test the
    // mechanism type string.
    javax.crypto.Cipher cipher = JitCipher.getInstance(mech.getNativeMechanismType(), "BC");

    // op 1 and 2 are the values of javax.crypto.Cipher.ENCRYPT_MODE and DECRYPT_MODE.
    int op = 1;
    if (!(mode)) {
      op = 2;
    }

    // PBE is tested first because PBE names such as PBEWITHSHAAND3-KEYTRIPLEDES-CBC also contain
    // "CBC" and would otherwise get an IV instead of salt and iterations.
    if (type.indexOf("PBE") != -1) {
      PBEParam pbep = (PBEParam)mech.getParam();
      if (pbep == null) {
        throw new PKIException("PBE parameter is empty");
      }
      PBEParameterSpec pbe = new PBEParameterSpec(pbep.getSalt(), pbep.getIterations());

      cipher.init(op, Parser.convertKey(key), pbe);
    } else if ((type.indexOf("CCM") != -1) || (type.indexOf("GCM") != -1))
    {
      CCMParam ccmp = (CCMParam)mech.getParam();
      if (ccmp == null) {
        throw new PKIException("CCM parameter is empty");
      }
      // AEADParameterSpec takes the tag length in bits, so a CCMParam mac size of 16 bytes becomes
      // 128. The nonce and associated data come from the same parameter.
      AEADParameterSpec ccm = new AEADParameterSpec(ccmp.getNonce(), ccmp.getMacSize() * 8, ccmp.getAData());

      cipher.init(op, Parser.convertKey(key), ccm);
    }
    else if ((type.indexOf("CBC") != -1) || (type.indexOf("CTR") != -1)) {
      CBCParam cbcp = (CBCParam)mech.getParam();
      if (cbcp == null) {
        throw new PKIException("CBC parameter is empty");
      }
      IvParameterSpec cbc = new IvParameterSpec(cbcp.getIv());

      cipher.init(op, Parser.convertKey(key), cbc);
    } else if ("RSA/ECB/OAEPWithSHA-256AndMGF1Padding".equals(type)) {
      // OAEP uses SHA-256 with MGF1-SHA-256 and the default empty label, unless an OAEPParam
      // supplies P.
      PSource.PSpecified pSrc = PSource.PSpecified.DEFAULT;
      Object p = mech.getParam();
      if ((p != null) & (p instanceof OAEPParam)) {
        pSrc = new PSource.PSpecified(((OAEPParam)p).getP());
      }
      cipher.init(op, Parser.convertKey(key), new OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, pSrc));
    }
    else
    {
      cipher.init(op, Parser.convertKey(key));
    }

    // The PBOC AES types pad by hand: addPaddingData before encryption and delPaddingData after
    // decryption, never the other way round.
    if (("AES/CBC/PBOC".equals(type)) || ("AES/ECB/PBOC".equals(type)))
    {
      if (mode) {
        data = addPaddingData(data);
      }

    }

    result = cipher.doFinal(data);

    if (("AES/CBC/PBOC".equals(type)) || ("AES/ECB/PBOC".equals(type)))
    {
      if (!(mode)) {
        result = delPaddingData(result);
      }
    }

    return result;
  }

  // Appends 0x80 followed by zero bytes up to the next 16-byte boundary.
  private byte[] addPaddingData(byte[] data)
  {
    // Example: 20 bytes give left 4 and add 12, so the result is 32 bytes with 0x80 at index 20. A
    // length already a multiple of 16, including 0, still gets a whole extra block, so 16 bytes
    // become 32.
    int left = data.length % 16;
    int add = 16 - left;
    byte[] newData = new byte[data.length + add];
    // -128 is the byte 0x80. It is set before the copy, which fills only indices below
    // data.length, so it survives.
    newData[data.length] = -128;
    System.arraycopy(data, 0, newData, 0, data.length);
    return newData;
  }

  // Cuts the data at the last 0x80 byte; returns an empty array if there is none.
  private byte[] delPaddingData(byte[] data)
  {
    // Scans backwards from the end. For a 32-byte block with 0x80 at index 20 the first 20 bytes
    // come back. The bytes after the marker are not checked to be zero.
    int index = data.length - 1;
    for (; index >= 0; --index) {
      if (data[index] != -128)
        continue;
      return ArraysUtil.copyOfRange(data, 0, index);
    }

    return ArraysUtil.copyOfRange(data, 0, 0);
  }

  private byte[] doCipher_RSA_ext(Mechanism mech, JKey key, boolean mode, byte[] data)
    throws PKIException, InvalidCipherTextException
  {
    // A bare RSAEngine adds no padding, so data must already be a complete block whose value is
    // below the modulus; signHash builds exactly such a block.
    AsymmetricBlockCipher cipher = new RSAEngine();
    RSAKeyParameters rsakey = null;

    // Only the RSA_Public key type is treated as public. Any other key is converted as a private
    // key and must be a BC CRT key, or the cast throws.
    if (key.getKeyType().equals("RSA_Public")) {
      BCRSAPublicKey pub = (BCRSAPublicKey)Parser.convertPublicKey(key);
      rsakey = new RSAKeyParameters(false, pub.getModulus(), pub.getPublicExponent());
    }
    else {
      BCRSAPrivateCrtKey pri = (BCRSAPrivateCrtKey)Parser.convertPrivateKey(key);
      rsakey = new RSAPrivateCrtKeyParameters(pri.getModulus(), pri.getPublicExponent(), pri.getPrivateExponent(), pri.getPrimeP(), pri.getPrimeQ(), pri.getPrimeExponentP(), pri.getPrimeExponentQ(), pri.getCrtCoefficient());
    }

    // mode is passed as Bouncy Castle's forEncryption flag; true applies the key's encryption
    // operation.
    cipher.init(mode, rsakey);

    return cipher.processBlock(data, 0, data.length);
  }

  public byte[] digest(Mechanism mech, InputStream in)
    throws PKIException
  {
    // Unlike the array version, SM3 here must pass isDigestabled and SM3_RAW has no branch. Z is
    // added whenever the mechanism parameter is set, which must then be a JKey, and it uses the
    // mechanism's user id.
    String type = mech.getMechanismType();
    if (!(mech.isDigestabled())) {
      throw new PKIException("8122", "Digest operation failed This operation does not support this type of mechanism " + type);
    }

    if (type.equals("SM3")) {
      try {
        SM3Digest digest = new SM3Digest();
        byte[] ret = new byte[32];
        byte[] buf = new byte[1024];
        JKey key = (JKey)mech.getParam();
        if (key != null) {
          SM2 sm2 = SM2.Instance();
          byte[] pubkey = Util.hardKey2SoftPubKey(key);
          ECPoint point = sm2.ecc_curve.decodePoint(pubkey);
          byte[] z = sm2.Sm2GetZ(mech.getUserId(), point);
          digest.BlockUpdate(z, 0, z.length);
        }
        int readSize;
        // Reading stops at the first read that returns 0 or -1; the stream is not closed here.
        while ((readSize = in.read(buf)) > 0) {
          digest.BlockUpdate(buf, 0, readSize);
        }
        digest.doFinal(ret, 0);
        return ret;
      }
      catch (Exception e)
      {
        throw new PKIException("8122", "Digest operation failed", e);
      }
    }

    try
    {
      MessageDigest md = JitMessageDigest.getInstance(type, "BC");
      byte[] buf = new byte[1024];
      int readSize;
      while ((readSize = in.read(buf)) > 0) {
        md.update(buf, 0, readSize);
      }
      return md.digest();
    } catch (Exception e) {
      throw new PKIException("8122", "Digest operation failed", e);
    }
  }

  public byte[] mac(Mechanism mech, JKey key, InputStream in)
    throws PKIException
  {
    String type = mech.getMechanismType();

    // Only HMac-MD2, HMac-MD5 and HMac-SHA1 can be computed over a stream, and no IV parameter is
    // applied.
    if ((!(type.equals("HMac-MD2"))) && (!(type.equals("HMac-MD5"))) && (!(type.equals("HMac-SHA1"))))
    {
      throw new PKIException("8123", "MAC operation failed This operation does not support this type of mechanism " + type);
    }

    try
    {
      Mac mac = JitMac.getInstance(mech.getMechanismType(), "BC");
      mac.init(Parser.convertSecretKey(key));
      int readSize;
      byte[] buf = new byte[1024];
      while ((readSize = in.read(buf)) > 0) {
        mac.update(buf, 0, readSize);
      }
      return mac.doFinal();
    } catch (Exception e) {
      throw new PKIException("8123", "MAC operation failed", e);
    }
  }

  public boolean verifyMac(Mechanism mech, JKey key, InputStream in, byte[] mac)
    throws PKIException
  {
    String type = mech.getMechanismType();

    // The same three-type check as mac(stream) runs first, so an unsupported type fails with 8124
    // before any reading.
    if ((!(type.equals("HMac-MD2"))) && (!(type.equals("HMac-MD5"))) && (!(type.equals("HMac-SHA1"))))
    {
      throw new PKIException("8124", "Verify MAC operation failed This operation does not support this type of mechanism " + type);
    }

    try
    {
      return Parser.isEqualArray(mac(mech, key, in), mac);
    }
    catch (Exception e) {
      throw new PKIException("8124", "Verify MAC operation failed", e);
    }
  }

  public byte[] sign(Mechanism mech, JKey key, InputStream in)
    throws PKIException
  {
    if (!(mech.isSignabled())) {
      throw new PKIException("8125", "signature operation failed This operation does not support this type of mechanism " + mech.getMechanismType());
    }

    String type = mech.getMechanismType();

    // The SM2 stream path always puts in front a Z computed from the mechanism's user id and G·d.
    // It has no isVerifyHash or isSmSignWithZ handling and reads the stream straight into SM3 in
    // 1024-byte pieces.
    if ((type.equals("SM3withSM2Encryption")) || (type.equals("SM3withSM2Encryption_RAW"))) {
      SM2 sm2 = SM2.Instance();
      try {
        BigInteger d = Util.hardKey2SoftPrivKey(key);
        ECPoint point = sm2.ecc_point_g.multiply(d);

        SM3Digest digest = new SM3Digest();
        byte[] z = sm2.Sm2GetZ(mech.getUserId(), point);
        digest.BlockUpdate(z, 0, z.length);
        byte[] buf = new byte[1024];
        int readSize;
        while ((readSize = in.read(buf)) > 0) {
          digest.BlockUpdate(buf, 0, readSize);
        }
        byte[] sign_data = new byte[32];
        digest.doFinal(sign_data, 0);
        SM2Result sign = new SM2Result();
        sm2.Sm2Sign(sign_data, d, point, sign);

        byte[] rtn = null;
        if (type.equals("SM3withSM2Encryption_RAW"))
          rtn = FidoUtil.convertSECP(sign.r, sign.s, mech);
        else {
          rtn = Util.soft2HardSignData(sign.r, sign.s);
        }
        return rtn;
      } catch (Exception e) {
        throw new PKIException("8125", "signature operation failed", e);
      }
    }
    if (("ECDSA_secp384r1_raw".equals(type)) || ("ECDSA_secp384r1_der".equals(type)) || ("ECDSA_secp256r1_raw".equals(type)) || ("ECDSA_secp256r1_der".equals(type)) || ("ECDSA_secp256k1_raw".equals(type)) || ("ECDSA_secp256k1_der".equals(type)))
    {
      try
      {
        // ECDSA holds the whole message in memory: readAll buffers the stream before the same
        // hash-then-sign steps as the array version.
        byte[] data = readAll(in);

        Mechanism digmech = new Mechanism(mech.getSignType());

        if (digmech.isDigestabled()) {
          data = digest(digmech, data);
        }

        X9ECParameters ecp = SECNamedCurves.getByName(mech.getNativeMechanismType());
        ECDomainParameters ecParams = new ECDomainParameters(ecp.getCurve(), ecp.getG(), ecp.getN(), ecp.getH());

        ECDSASigner ecdsa = new ECDSASigner();

        ecdsa.init(true, new ECPrivateKeyParameters(ECDSAParser.convertECDSAPriKey2BigInteger(key), ecParams));

        BigInteger[] rsArray = ecdsa.generateSignature(data);
        byte[] rs = null;
        rs = FidoUtil.convertSECP(rsArray[0], rsArray[1], mech);

        return rs;
      } catch (Exception e) {
        throw new PKIException("8125", "signature operation failed", e);
      }
    }

    // Other types, including RSA/ECB/PKCS1PADDING and hash-sign mechanisms that the array version
    // treats specially, go straight to a JCA Signature fed in 1024-byte pieces.
    try
    {
      Signature signature = JitSignature.getInstance(mech.getNativeMechanismType(), "BC");

      if (("SHA256withRSA/PSS_raw".equals(type)) || ("SHA256withRSA/PSS_der".equals(type)))
      {
        PSSParameterSpec pss = new PSSParameterSpec("SHA-256", "MGF1", new MGF1ParameterSpec("SHA-256"), 32, 1);

        signature.setParameter(pss);
      }
      signature.initSign(Parser.convertPrivateKey(key));
      byte[] buf = new byte[1024];
      int readSize;
      while ((readSize = in.read(buf)) > 0) {
        signature.update(buf, 0, readSize);
      }
      byte[] rs = signature.sign();

      if (("SHA256withRSA/PSS_raw".equals(type)) || ("SHA256withRSA/PSS_der".equals(type)) || ("SHA256withRSAEncryption_raw".equals(type)) || ("SHA256withRSAEncryption_der".equals(type)))
      {
        rs = FidoUtil.convertRSA(rs, mech);
      }
      return rs;
    } catch (Exception e) {
      throw new PKIException("8125", "signature operation failed", e);
    }
  }

  public boolean verifySign(Mechanism mech, JKey key, InputStream in, byte[] signature)
    throws PKIException
  {
    if (!(mech.isSignabled())) {
      throw new PKIException("8126", "Verify signature failed operation This operation does not support this type of mechanism " + mech.getMechanismType());
    }

    String type = mech.getMechanismType();

    if ((type.equals("SM3withSM2Encryption")) || (type.equals("SM3withSM2Encryption_RAW"))) {
      try
      {
        SM2 sm2 = SM2.Instance();
        byte[] pubkey = null;
        if (type.equals("SM3withSM2Encryption_RAW"))
          pubkey = key.getKey();
        else {
          pubkey = Util.hardKey2SoftPubKey(key);
        }
        ECPoint pub = sm2.ecc_curve.decodePoint(pubkey);
        // For _RAW the key bytes are a raw point, which digest(stream) cannot convert, so Z is
        // computed here and put in front of the stream as a ByteArrayInputStream. For the other
        // type the key goes in as the parameter and digest() adds Z itself. Either way the hash is
        // SM3(Z || data).
        Mechanism digod = new Mechanism("SM3");
        if (type.equals("SM3withSM2Encryption_RAW")) {
          in = new SequenceInputStream(new ByteArrayInputStream(sm2.Sm2GetZ(mech.getUserId(), pub)), in);
        } else {
          digod.setParam(key);
        }
        digod.setUserId(mech.getUserId());
        byte[] signature_data = digest(digod, in);

        SM2Result sm2sign = null;
        if (type.equals("SM3withSM2Encryption_RAW"))
          sm2sign = FidoUtil.deConvertSM2(signature);
        else {
          // The non-raw signature is decoded here with Util.Hard2softSignData, while the array
          // version uses Util.JitHard2softSignData.
          sm2sign = Util.Hard2softSignData(signature);
        }

        sm2.Sm2Verify(signature_data, pub, sm2sign.r, sm2sign.s, sm2sign);

        return sm2sign.r.equals(sm2sign.R);
      }
      catch (Exception e) {
        throw new PKIException("8126", "Verify signature failed operation", e);
      }
    }
    if (("ECDSA_secp384r1_raw".equals(type)) || ("ECDSA_secp384r1_der".equals(type)) || ("ECDSA_secp256r1_raw".equals(type)) || ("ECDSA_secp256r1_der".equals(type)) || ("ECDSA_secp256k1_raw".equals(type)) || ("ECDSA_secp256k1_der".equals(type)))
    {
      try
      {
        // As in sign(stream), ECDSA verification buffers the whole stream before hashing.
        byte[] data = readAll(in);

        Mechanism digmech = new Mechanism(mech.getSignType());
        if (digmech.isDigestabled()) {
          data = digest(digmech, data);
        }

        JKey rawKey = null;
        if (("ECDSA_secp384r1_der".equals(type)) || ("ECDSA_secp256r1_der".equals(type)) || ("ECDSA_secp256k1_der".equals(type)))
        {
          rawKey = FidoUtil.derKey2RawKey(key);
        }
        else {
          rawKey = key;
        }

        ECDSASigner ecdsa = new ECDSASigner();

        X9ECParameters ecp = SECNamedCurves.getByName(mech.getNativeMechanismType());

        ECDomainParameters ecParams = new ECDomainParameters(ecp.getCurve(), ecp.getG(), ecp.getN(), ecp.getH());

        ecdsa.init(false, new ECPublicKeyParameters(ecParams.getCurve().decodePoint(rawKey.getKey()), ecParams));

        BigInteger bigR = null;
        BigInteger bigS = null;
        BigInteger[] rsArray = FidoUtil.deConvertSECP(signature, mech);
        bigR = rsArray[0];
        bigS = rsArray[1];
        return ecdsa.verifySignature(data, bigR, bigS);
      }
      catch (Exception e) {
        throw new PKIException("8126", "Verify signature failed operation", e);
      }
    }

    try
    {
      Signature sig = JitSignature.getInstance(mech.getNativeMechanismType(), "BC");

      if (("SHA256withRSA/PSS_raw".equals(type)) || ("SHA256withRSA/PSS_der".equals(type)))
      {
        PSSParameterSpec pss = new PSSParameterSpec("SHA-256", "MGF1", new MGF1ParameterSpec("SHA-256"), 32, 1);

        sig.setParameter(pss);
      }
      // Key and signature conversions follow the array version, but the data reaches the Signature
      // in 1024-byte pieces.
      JKey rawKey = null;
      if (("SHA256withRSA/PSS_raw".equals(type)) || ("SHA256withRSAEncryption_raw".equals(type)))
      {
        rawKey = FidoUtil.rawKey2DerKey(key, mech, mech.getKeyLength());
      } else {
        if (("SHA256withRSA/PSS_der".equals(type)) || ("SHA256withRSAEncryption_der".equals(type)))
        {
          rawKey = FidoUtil.simpleDerKey2StandardDerKey4RSA(key, mech);
        }
        else
        {
          rawKey = key;
        }

      }

      sig.initVerify(Parser.convertPublicKey(rawKey));
      byte[] buf = new byte[1024];
      int readSize;
      while ((readSize = in.read(buf)) > 0) {
        sig.update(buf, 0, readSize);
      }
      byte[] newSignatureData = null;

      if (("SHA256withRSA/PSS_raw".equals(type)) || ("SHA256withRSA/PSS_der".equals(type)) || ("SHA256withRSAEncryption_raw".equals(type)) || ("SHA256withRSAEncryption_der".equals(type)))
      {
        newSignatureData = FidoUtil.deConvertRSA(signature, mech);
      }
      else
      {
        newSignatureData = signature;
      }

      return sig.verify(newSignatureData);
    } catch (Exception e) {
      throw new PKIException("8126", "Verify signature failed operation", e);
    }
  }

  public byte[] encrypt(Mechanism mech, JKey key, InputStream in)
    throws PKIException
  {
    byte[] cipher = null;
    String type = mech.getMechanismType();

    // SM2 and SM4 need the whole input at once, so the stream is read fully and handed to the
    // array method; other types are streamed through the JCA cipher.
    if ((type.equals("SM2_RAW")) || (type.equals("SM4_ECB")) || (type.equals("SM4_CBC")))
    {
      try
      {
        byte[] data = readAll(in);
        return encrypt(mech, key, data); } catch (Exception e) {
        throw new PKIException("8120", "encryption failed", e);
      }
    }
    try
    {
      cipher = doCipher(mech, key, true, in);
    } catch (Exception e) {
      throw new PKIException("8120", "encryption failed", e);
    }

    return cipher;
  }

  public byte[] decrypt(Mechanism mech, JKey key, InputStream in)
    throws PKIException
  {
    byte[] cipher = null;
    String type = mech.getMechanismType();

    // Same split as encrypt(stream): SM2 and SM4 are buffered in full, the rest streamed.
    if ((type.equals("SM2_RAW")) || (type.equals("SM4_ECB")) || (type.equals("SM4_CBC")))
    {
      try
      {
        byte[] data = readAll(in);
        return decrypt(mech, key, data); } catch (Exception e) {
        throw new PKIException("8121", "decryption operation failed", e);
      }
    }
    try
    {
      cipher = doCipher(mech, key, false, in);
    } catch (Exception e) {
      throw new PKIException("8121", "decryption operation failed", e);
    }

    return cipher;
  }

  public long encrypt(Mechanism mech, JKey key, InputStream in, OutputStream out)
    throws PKIException
  {
    long oLength = 0L;
    String type = mech.getMechanismType();

    // Each 1024-byte read is encrypted as a separate message through encrypt(byte[]), and the
    // ciphertexts are written back to back. decrypt(stream, out) must split at the same
    // boundaries, which nextCipherChunk does. The return value counts the bytes written.
    if ((type.equals("SM2_RAW")) || (type.equals("SM4_ECB")) || (type.equals("SM4_CBC")))
    {
      try
      {
        byte[] buf = new byte[1024];

        int readSize = 0;
        while ((readSize = in.read(buf)) > 0) {
          byte[] temp = new byte[readSize];
          System.arraycopy(buf, 0, temp, 0, readSize);
          byte[] tempout = encrypt(mech, key, temp);
          out.write(tempout);
          oLength += tempout.length;
        }
        return oLength; } catch (Exception e) {
        throw new PKIException("8120", "encryption failed", e);
      }
    }
    try
    {
      oLength = doCipher(mech, key, true, in, out);
    } catch (Exception e) {
      throw new PKIException("8120", "encryption failed", e);
    }

    return oLength;
  }

  public long decrypt(Mechanism mech, JKey key, InputStream in, OutputStream out)
    throws PKIException
  {
    long oLength = 0L;
    String type = mech.getMechanismType();

    if ((type.equals("SM2_RAW")) || (type.equals("SM4_ECB")) || (type.equals("SM4_CBC")))
    {
      try
      {
        // 1040 is 1024 plus one 16-byte block, room for one padded chunk written by the encrypting
        // side; unpadded SM4 chunks stay at 1024 bytes.
        byte[] buf = new byte[type.startsWith("SM4") && mech.isPad() ? 1040 : 1024];
        // SM2 ciphertexts vary in length, so they are read as whole ASN.1 objects instead of
        // fixed-size buffers.
        ASN1InputStream sm2In = type.equals("SM2_RAW") ? new ASN1InputStream(in) : null;
        byte[] temp;
        while ((temp = nextCipherChunk(sm2In, in, buf)) != null) {
          byte[] tempout = decrypt(mech, key, temp);
          out.write(tempout);
          oLength += tempout.length;
        }
        return oLength; } catch (Exception e) {
        throw new PKIException("8120", "encryption failed", e);
      }
    }
    try
    {
      oLength = doCipher(mech, key, false, in, out);
    } catch (Exception e) {
      throw new PKIException("8121", "decryption operation failed", e);
    }

    return oLength;
  }

  /**
   * The next chunk encrypt(stream) wrote: for SM2 one whole DER sequence, whose length varies with
   * its coordinates; else as many bytes as buf holds. Null at the end.
   */
  private static byte[] nextCipherChunk(ASN1InputStream sm2In, InputStream in, byte[] buf) throws IOException, PKIException
  {
    // Parser.writeDERObj2Bytes re-encodes the parsed object so decrypt() gets the bytes of exactly
    // one ciphertext.
    if (sm2In != null) {
      cn.com.talvevo.ida.util.pki.asn1.DERObject chunk = sm2In.readObject();
      return chunk == null ? null : Parser.writeDERObj2Bytes(chunk);
    }
    // Arrays.copyOf trims to the bytes actually read, so a final read of 300 bytes yields a
    // 300-byte chunk.
    int readSize = in.read(buf);
    return readSize > 0 ? Arrays.copyOf(buf, readSize) : null;
  }

  private byte[] readAll(InputStream in) throws IOException
  {
    ByteArrayOutputStream bao = new ByteArrayOutputStream();
    byte[] buf = new byte[1024];
    int readSize;
    // Reads until -1, so here a zero-length read does not end the loop, unlike the other read
    // loops in this class.
    while ((readSize = in.read(buf)) != -1) {
      bao.write(buf, 0, readSize);
    }
    return bao.toByteArray();
  }

  private byte[] doCipher(Mechanism mech, JKey key, boolean mode, InputStream in)
    throws PKIException, IOException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException
  {
    Object v = null;
    String type = mech.getMechanismType();

    // Looks the cipher up by the mechanism type itself, not the native name. It prepares only CBC
    // IVs and PBE salt and iterations; every other type is initialised with the key alone.
    javax.crypto.Cipher cipher = JitCipher.getInstance(type, "BC");

    int op = 1;
    if (!(mode)) {
      op = 2;
    }

    // The CBC test excludes PBE names so that PBE ciphers whose names contain CBC get their
    // PBEParam instead.
    if ((type.indexOf("CBC") != -1) && (type.indexOf("PBE") == -1)) {
      CBCParam cbcp = (CBCParam)mech.getParam();
      if (cbcp == null) {
        throw new PKIException("CBC parameter is empty");
      }
      IvParameterSpec cbc = new IvParameterSpec(cbcp.getIv());
      cipher.init(op, Parser.convertKey(key), cbc);
    } else if (type.indexOf("PBE") != -1) {
      PBEParam pbep = (PBEParam)mech.getParam();
      if (pbep == null) {
        throw new PKIException("PBE parameter is empty");
      }
      PBEParameterSpec pbe = new PBEParameterSpec(pbep.getSalt(), pbep.getIterations());

      cipher.init(op, Parser.convertKey(key), pbe);
    } else {
      cipher.init(op, Parser.convertKey(key));
    }

    ByteArrayOutputStream bao = new ByteArrayOutputStream();
    byte[] buf = new byte[1024];
    int readSize = 0;
    // Each update result is collected, and doFinal adds the tail, including any padding, so the
    // whole result is held in memory.
    while ((readSize = in.read(buf)) > 0) {
      bao.write(cipher.update(buf, 0, readSize));
    }

    bao.write(cipher.doFinal());

    v = bao.toByteArray();

    return ((byte[])v);
  }

  private int doCipher(Mechanism mech, JKey key, boolean mode, InputStream in, OutputStream out)
    throws PKIException, IOException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException
  {
    // Same set-up as the buffering overload, but each update is written to out as it is produced.
    // The result is the total number of bytes written, as an int.
    int v = 0;
    String type = mech.getMechanismType();

    javax.crypto.Cipher cipher = JitCipher.getInstance(type, "BC");

    int op = 1;
    if (!(mode)) {
      op = 2;
    }

    if ((type.indexOf("CBC") != -1) && (type.indexOf("PBE") == -1)) {
      CBCParam cbcp = (CBCParam)mech.getParam();
      if (cbcp == null) {
        throw new PKIException("CBC parameter is empty");
      }
      IvParameterSpec cbc = new IvParameterSpec(cbcp.getIv());
      cipher.init(op, Parser.convertKey(key), cbc);
    } else if (type.indexOf("PBE") != -1) {
      PBEParam pbep = (PBEParam)mech.getParam();
      if (pbep == null) {
        throw new PKIException("PBE parameter is empty");
      }
      PBEParameterSpec pbe = new PBEParameterSpec(pbep.getSalt(), pbep.getIterations());

      cipher.init(op, Parser.convertKey(key), pbe);
    } else {
      cipher.init(op, Parser.convertKey(key));
    }

    byte[] buf = new byte[1024];
    int readSize = 0;
    while ((readSize = in.read(buf)) > 0) {
      byte[] temp = cipher.update(buf, 0, readSize);
      out.write(temp);
      v += temp.length;
    }

    byte[] temp = cipher.doFinal();
    out.write(temp);
    v += temp.length;

    return v;
  }

  public byte[] decryptFinal(JHandle hd, Mechanism mech, byte[] in)
    throws PKIException
  {
    Object v = null;
    String type = mech.getMechanismType();

    // The SM4 context from the handle decrypts the last piece with its own padding flag, so
    // padding is removed only here; the input must be whole 16-byte blocks.
    if ((type.equals("SM4_ECB")) || (type.equals("SM4_CBC"))) {
      try
      {
        SM4 sm4 = hd.getSm4();
        Sm4_Context ctx = hd.getCtx();
        if (in.length % 16 != 0) {
          throw new PKIException("8120", "encryption failedsourceData lens error.");
        }

        if (type.equals("SM4_ECB")) {
          v = sm4.sm4_crypt_ecb(ctx, in);
        } else {
          // The IV comes from the mechanism passed on this call, not from the handle, so the same
          // CBCParam must be supplied every time.
          CBCParam p = (CBCParam)mech.getParam();

          if (p == null) {
            throw new PKIException("CBC parameter is empty");
          }
          v = sm4.sm4_crypt_cbc(ctx, p.getIv(), in);
        }
      }
      catch (Exception e)
      {
        throw new PKIException("8120", "encryption failed", e);
      }
    } else { if (type.equals("SM2_RAW")) {
        throw new PKIException("8120", "encryption failedunsupport sm2 init");
      }
      try
      {
        return hd.getSoftLibHandle().doFinal(in);
      } catch (Exception e) {
        throw new PKIException("8121", "decryption operation failed", e);
      }
    }
    return ((byte[])v);
  }

  public JHandle decryptInit(Mechanism mech, JKey key)
    throws PKIException
  {
    Object v = null;
    try {
      String type = mech.getMechanismType();

      // For SM4 the handle keeps the SM4 object, the context holding the decryption key schedule
      // and padding flag, and the mechanism; decryptUpdate and decryptFinal use them.
      if ((type.equals("SM4_ECB")) || (type.equals("SM4_CBC"))) {
        Sm4_Context ctx = new Sm4_Context();
        SM4 sm4 = new SM4();
        ctx.isPadding = mech.isPad();
        try {
          sm4.sm4_setkey_dec(ctx, key.getKey());
          v = new JHandle();
          ((JHandle)v).setSm4(sm4);
          ((JHandle)v).setMech(mech);
          ((JHandle)v).setCtx(ctx);
        } catch (Exception e) {
          throw new PKIException("8120", "encryption failed", e);
        }
      } else { if (type.equals("SM2_RAW")) {
          throw new PKIException("8120", "encryption failedunsupport sm2 init");
        }
        javax.crypto.Cipher cipher = JitCipher.getInstance(type, "BC");

        // PBE is tested before CBC for the same naming reason as in doCipher; the cipher is opened
        // in mode 2, decrypt.
        if (type.indexOf("PBE") != -1) {
          PBEParam pbep = (PBEParam)mech.getParam();
          if (pbep == null) {
            throw new PKIException("PBE parameter is empty");
          }
          PBEParameterSpec pbe = new PBEParameterSpec(pbep.getSalt(), pbep.getIterations());

          cipher.init(2, Parser.convertKey(key), pbe);
        } else if (type.indexOf("CBC") != -1) {
          CBCParam cbcp = (CBCParam)mech.getParam();
          if (cbcp == null) {
            throw new PKIException("CBC parameter is empty");
          }
          IvParameterSpec cbc = new IvParameterSpec(cbcp.getIv());
          cipher.init(2, Parser.convertKey(key), cbc);
        } else {
          cipher.init(2, Parser.convertKey(key));
        }
        v = new JHandle(0L, cipher);
      } } catch (Exception e) {
      throw new PKIException("8120", "decryption operation failed", e);
    }
    return ((JHandle)v);
  }

  public byte[] decryptUpdate(JHandle hd, Mechanism mech, byte[] in)
    throws PKIException
  {
    Object v = null;
    String type = mech.getMechanismType();

    if ((type.equals("SM4_ECB")) || (type.equals("SM4_CBC"))) {
      try {
        // Middle pieces must be whole 16-byte blocks. Padding is switched off while they are
        // processed and switched back afterwards, so only decryptFinal strips it.
        if (in.length % 16 != 0) {
          throw new PKIException("8120", "encryption failedsourceData lens error.");
        }
        SM4 sm4 = hd.getSm4();
        Sm4_Context ctx = hd.getCtx();
        boolean isPadding = ctx.isPadding;
        ctx.isPadding = false;
        if (type.equals("SM4_ECB")) {
          v = sm4.sm4_crypt_ecb(ctx, in);
        } else {
          CBCParam p = (CBCParam)mech.getParam();
          if (p == null) {
            throw new PKIException("CBC parameter is empty");
          }

          v = sm4.sm4_crypt_cbc(ctx, p.getIv(), in);
        }
        ctx.isPadding = isPadding;
        return ((byte[])(byte[])v);
      } catch (Exception e) {
        throw new PKIException("8120", "encryption failed", e);
      }
    }
    if (type.equals("SM2_RAW")) {
      throw new PKIException("8120", "encryption failedunsupport sm2 init");
    }
    try
    {
      // The JCA path returns whatever the cipher releases, which can be shorter than the input
      // when the cipher holds back data for the final call.
      return hd.getSoftLibHandle().update(in);
    } catch (Exception e) {
      throw new PKIException("8121", "decryption operation failed", e);
    }
  }

  public byte[] encryptFinal(JHandle hd, Mechanism mech, byte[] in)
    throws PKIException
  {
    Object v = null;
    String type = mech.getMechanismType();

    if ((type.equals("SM4_ECB")) || (type.equals("SM4_CBC"))) {
      try
      {
        SM4 sm4 = hd.getSm4();
        Sm4_Context ctx = hd.getCtx();
        // With padding on, the last piece may be any length and padding brings it to a block
        // boundary; with padding off it must be whole blocks.
        if ((in.length % 16 != 0) && (!(ctx.isPadding))) {
          throw new PKIException("8120", "encryption failedsourceData lens error.");
        }

        if (type.equals("SM4_ECB")) {
          v = sm4.sm4_crypt_ecb(ctx, in);
        } else {
          CBCParam p = (CBCParam)mech.getParam();
          if (p == null) {
            throw new PKIException("CBC parameter is empty");
          }
          v = sm4.sm4_crypt_cbc(ctx, p.getIv(), in);
        }
      }
      catch (Exception e) {
        throw new PKIException("8120", "encryption failed", e);
      }
    } else { if (type.equals("SM2_RAW")) {
        throw new PKIException("8120", "encryption failedunsupport sm2 init");
      }
      try
      {
        return hd.getSoftLibHandle().doFinal(in);
      } catch (Exception e) {
        throw new PKIException("8121", "decryption operation failed", e);
      }
    }
    return ((byte[])(byte[])v);
  }

  public JHandle encryptInit(Mechanism mech, JKey key)
    throws PKIException
  {
    // Callers follow this with encryptUpdate calls and one encryptFinal, passing the same
    // mechanism each time. The SM4 branches read the type and IV from that argument rather than
    // from the handle.
    Object v = null;
    try {
      String type = mech.getMechanismType();

      // Mirrors decryptInit, with the encryption key schedule and mode 1; the JCA handle also
      // records the mechanism.
      if ((type.equals("SM4_ECB")) || (type.equals("SM4_CBC"))) {
        Sm4_Context ctx = new Sm4_Context();
        SM4 sm4 = new SM4();
        ctx.isPadding = mech.isPad();
        try {
          sm4.sm4_setkey_enc(ctx, key.getKey());
          v = new JHandle();
          ((JHandle)v).setSm4(sm4);
          ((JHandle)v).setMech(mech);
          ((JHandle)v).setCtx(ctx);
        } catch (Exception e) {
          throw new PKIException("8120", "encryption failed", e);
        }
      } else { if (type.equals("SM2_RAW")) {
          throw new PKIException("8120", "encryption failedunsupport sm2 init");
        }
        javax.crypto.Cipher cipher = JitCipher.getInstance(type, "BC");

        if (type.indexOf("PBE") != -1) {
          PBEParam pbep = (PBEParam)mech.getParam();
          if (pbep == null) {
            throw new PKIException("PBE parameter is empty");
          }
          PBEParameterSpec pbe = new PBEParameterSpec(pbep.getSalt(), pbep.getIterations());

          cipher.init(1, Parser.convertKey(key), pbe);
        } else if (type.indexOf("CBC") != -1) {
          CBCParam cbcp = (CBCParam)mech.getParam();
          if (cbcp == null) {
            throw new PKIException("CBC parameter is empty");
          }
          IvParameterSpec cbc = new IvParameterSpec(cbcp.getIv());
          cipher.init(1, Parser.convertKey(key), cbc);
        } else {
          cipher.init(1, Parser.convertKey(key));
        }
        v = new JHandle(0L, cipher);
        ((JHandle)v).setMech(mech);
      } } catch (Exception e) {
      throw new PKIException("8120", "decryption operation failed", e);
    }
    return ((JHandle)v);
  }

  public byte[] encryptUpdate(JHandle hd, Mechanism mech, byte[] in)
    throws PKIException
  {
    Object v = null;
    String type = mech.getMechanismType();

    if ((type.equals("SM4_ECB")) || (type.equals("SM4_CBC"))) {
      try {
        // Same block rule and temporary padding switch as decryptUpdate, so padding is added only
        // once, by encryptFinal.
        if (in.length % 16 != 0) {
          throw new PKIException("8120", "encryption failedsourceData lens error.");
        }
        SM4 sm4 = hd.getSm4();
        Sm4_Context ctx = hd.getCtx();
        boolean isPadding = ctx.isPadding;
        ctx.isPadding = false;
        if (type.equals("SM4_ECB")) {
          v = sm4.sm4_crypt_ecb(ctx, in);
        } else {
          CBCParam p = (CBCParam)mech.getParam();
          if (p == null) {
            throw new PKIException("CBC parameter is empty");
          }

          v = sm4.sm4_crypt_cbc(ctx, p.getIv(), in);
        }
        ctx.isPadding = isPadding;
        return ((byte[])(byte[])v);
      } catch (Exception e) {
        throw new PKIException("8120", "encryption failed", e);
      }
    }
    if (type.equals("SM2_RAW")) {
      throw new PKIException("8120", "encryption failedunsupport sm2 init");
    }
    try
    {
      return hd.getSoftLibHandle().update(in);
    } catch (Exception e) {
      throw new PKIException("8121", "decryption operation failed", e);
    }
  }

  public boolean updateKeyPair(Mechanism mech, JKey masterKey, JKey newKey, int alg)
    throws PKIException
  {
    throw new PKIException("8128195", "PKIERRORNO updateKeyPair() JSoftLib didn't support Stream-Operation yet. ");
  }

  public String getCfgTagName()
  {
    return this.tag;
  }

  public void setCfgTag(PKIToolConfig config) {
    this.CfgTag = config;
  }

  public PKIToolConfig getCfgTag() {
    return this.CfgTag;
  }

  public List<byte[]> WrapKeyEnc(JKey encKey, JKey key, Mechanism encMech, Mechanism keyType, byte[] data)
    throws PKIException
  {
    String encType = encMech.getMechanismType();
    String dataType = keyType.getMechanismType();
    // keyType names the cipher for the data and must be one of these PKCS7-padded DES, DESede or
    // AES modes, or SM4. encMech, which wraps the session key, must be RSA PKCS#1 or SM2_RAW.
    if ((!(dataType.equals("DES/CBC/PKCS7Padding"))) && (!(dataType.equals("DES/ECB/PKCS7Padding"))) && (!(dataType.equals("DESede/ECB/PKCS7Padding"))) && (!(dataType.equals("DESede/CBC/PKCS7Padding"))) && (!(dataType.equals("AES/ECB/PKCS7Padding"))) && (!(dataType.equals("AES/CBC/PKCS7Padding"))) && (!(dataType.equals("SM4_CBC"))) && (!(dataType.equals("SM4_ECB"))))
    {
      throw new PKIException("8190", "encryption failed This operation does not support this type of mechanism " + dataType);
    }

    if ((!(encType.equals("RSA/ECB/PKCS1PADDING"))) && (!(encType.equals("SM2_RAW")))) {
      throw new PKIException("8190", "encryption failed This operation does not support this type of mechanism " + encType);
    }

    byte[] encryptData = null;
    byte[] encryptSysKey = null;

    // With no key from the caller, a session key is generated. AES/CBC/PKCS7Padding maps to an AES
    // generator with 128 bits, DESede modes to 192 bits, and SM4 modes to 16 random bytes.
    if (key == null) {
      Mechanism sysGenMech = encMech2genMech(keyType);
      int sysKeyLen = getSysKeyLen(keyType);
      key = generateKey(sysGenMech, sysKeyLen);
    }

    // The data is encrypted with the session key under keyType, so a CBC type needs its CBCParam
    // there. The raw session key bytes are then encrypted under encKey, and the list holds the
    // encrypted data first and the encrypted key second.
    encryptData = encrypt(keyType, key, data);

    encryptSysKey = encrypt(encMech, encKey, key.getKey());

    List<byte[]> outList = new ArrayList<byte[]>();
    outList.add(encryptData);
    outList.add(encryptSysKey);

    return outList;
  }

  private byte[] getDigforSign(byte[] sign_data, ECPoint generatePubKey_p, byte[] id, boolean usez)
  {
    // Returns SM3(Z || data) when usez is set, otherwise SM3(data), always 32 bytes; Z is computed
    // from the given id and public point.
    SM3Digest sm3 = new SM3Digest();
    if (usez) {
      SM2 sm2 = SM2.Instance();
      byte[] z = sm2.Sm2GetZ(id, generatePubKey_p);

      sm3.BlockUpdate(z, 0, z.length);
    }
    sm3.BlockUpdate(sign_data, 0, sign_data.length);
    byte[] M_hash = new byte[32];
    sm3.doFinal(M_hash, 0);
    return M_hash;
  }

  public Mechanism encMech2genMech(Mechanism encMech)
  {
    // Maps a cipher mechanism to the key-generation mechanism for its algorithm; a null input or
    // an unlisted type gives null.
    if (encMech == null) {
      return null;
    }

    String encType = encMech.getMechanismType();
    if ((encType.equals("SF33_ECB")) || (encType.equals("SF33_CBC"))) {
      return new Mechanism("SF33");
    }

    if ((encType.equals("DES/ECB/PKCS7Padding")) || (encType.equals("DES/CBC/PKCS7Padding"))) {
      return new Mechanism("DES");
    }

    if ((encType.equals("DESede/ECB/PKCS7Padding")) || (encType.equals("DESede/CBC/PKCS7Padding"))) {
      return new Mechanism("DESede");
    }

    if ((encType.equals("AES/ECB/PKCS7Padding")) || (encType.equals("AES/CBC/PKCS7Padding"))) {
      return new Mechanism("AES");
    }

    if ((encType.equals("SCB2_ECB")) || (encType.equals("SCB2_CBC"))) {
      return new Mechanism("SCB2");
    }

    if ((encType.equals("SM4_ECB")) || (encType.equals("SM4_CBC"))) {
      return new Mechanism("SM4");
    }

    if (encType.equals("RSA/ECB/PKCS1PADDING")) {
      return new Mechanism("RSA");
    }
    if (encType.equals("SM2_RAW")) {
      return new Mechanism("SM2");
    }

    return null;
  }

  private int getSysKeyLen(Mechanism encMech)
  {
    // Session key length in bits for the cipher mechanism; null or unlisted types give 0.
    if (encMech == null) {
      return 0;
    }
    String encType = encMech.getMechanismType();
    if ((encType.equals("SF33_ECB")) || (encType.equals("SF33_CBC"))) {
      return 128;
    }
    if ((encType.equals("DES/ECB/PKCS7Padding")) || (encType.equals("DES/CBC/PKCS7Padding"))) {
      return 64;
    }
    if ((encType.equals("DESede/ECB/PKCS7Padding")) || (encType.equals("DESede/CBC/PKCS7Padding"))) {
      return 192;
    }
    if ((encType.equals("AES/ECB/PKCS7Padding")) || (encType.equals("AES/CBC/PKCS7Padding"))) {
      return 128;
    }
    if ((encType.equals("SCB2_ECB")) || (encType.equals("SCB2_CBC"))) {
      return 128;
    }
    if ((encType.equals("SM4_ECB")) || (encType.equals("SM4_CBC"))) {
      return 128;
    }

    return 0;
  }

  private byte[] getSM2EnvedKey(Mechanism encMech, byte[] encryptSysKey, byte[] c1, byte[] encVal)
    throws PKIException
  {
    String encType = encMech.getMechanismType();

    // Only SM4_ECB produces an envelope; any other data mechanism yields null, which the
    // WrapPriKey methods return as it is.
    if (encType.equals("SM4_ECB")) {
      DERObjectIdentifier aid = PKCSObjectIdentifiers.gm_SM4;
      AlgorithmIdentifier sm4AlgId = new AlgorithmIdentifier(aid, new DERNull());

      ByteArrayInputStream bis = new ByteArrayInputStream(encryptSysKey);
      ASN1InputStream aIn = new ASN1InputStream(bis);
      try {
        // encryptSysKey must decode as an ASN.1 sequence, as an SM2_RAW ciphertext from encrypt
        // does. It is embedded as it is, while c1 and the encrypted private key become BIT
        // STRINGs.
        ASN1Sequence c = (ASN1Sequence)aIn.readObject();
        DERBitString c2 = new DERBitString(encVal);
        DERBitString c1Data = new DERBitString(c1);

        ASN1EncodableVector vec = new ASN1EncodableVector();
        vec.add(sm4AlgId);
        vec.add(c);
        vec.add(c1Data);
        vec.add(c2);

        // Element order is algorithm identifier, encrypted session key, c1, then encrypted private
        // key, written as a BER sequence.
        return Parser.writeDERObj2Bytes(new BERSequence(vec));
      }
      catch (IOException e) {
        throw new PKIException("8120", "encryption failed", e);
      }
    }
    return null;
  }

  public byte[] WrapPriKey(JKey encKey, JKey key, Mechanism encMech, Mechanism keyType, JKey wrapKey)
    throws PKIException
  {
    BigInteger d;
    try
    {
      Util.hardKey2SoftPubKey(encKey);

      d = Util.hardKey2SoftPrivKey(wrapKey);
    } catch (Exception ex) {
      throw new PKIException("8120", ex.getMessage());
    }

    // The private scalar is written as 32 bytes and placed after 32 zero bytes. The 64-byte result
    // is a multiple of the 16-byte SM4 block, so it can be encrypted with padding off.
    byte[] d_byte = Util.byteconvert32(d);
    // 32 zero bytes followed by the 32-byte private scalar
    byte[] order = new byte[32 + d_byte.length];
    for (int i = 0; i < 32; ++i) {
      order[i] = 0;
    }

    System.arraycopy(d_byte, 0, order, 32, 32);

    // This turns padding off on the caller's keyType object itself, which stays changed after the
    // call.
    keyType.setPad(false);

    List<byte[]> outList = WrapKeyEnc(encKey, key, encMech, keyType, order);
    byte[] encryptData = outList.get(0);
    byte[] encryptSysKey = outList.get(1);

    SM2 sm2 = SM2.Instance();
    // c1 here is the uncompressed encoding of the public point G·d of the key being wrapped.
    ECPoint generatePubKey_p = sm2.ecc_point_g.multiply(d);

    byte[] c1 = generatePubKey_p.getEncoded(false);

    return getSM2EnvedKey(keyType, encryptSysKey, c1, encryptData);
  }

  public byte[] WrapPriKey(JKey encKey, JKey key, Mechanism encMech, Mechanism keyType, JKey wrapKey, JKey saltKEK)
    throws PKIException
  {
    BigInteger d;
    try
    {
      d = Util.hardKey2SoftPrivKey(wrapKey);
    } catch (Exception ex) {
      throw new PKIException("8120", ex.getMessage());
    }

    byte[] d_byte = Util.byteconvert32(d);
    // 32 zero bytes followed by the 32-byte private scalar
    byte[] order = new byte[32 + d_byte.length];
    for (int i = 0; i < 32; ++i) {
      order[i] = 0;
    }

    System.arraycopy(d_byte, 0, order, 32, 32);

    keyType.setPad(false);

    List<byte[]> outList = WrapKeyEnc(encKey, key, encMech, keyType, order);
    byte[] encryptData = outList.get(0);
    byte[] encryptSysKey = outList.get(1);

    // This overload takes c1 from the converted public key of saltKEK instead of deriving it from
    // the wrapped key.
    byte[] c1 = Util.hardKey2SoftPubKey(saltKEK);

    return getSM2EnvedKey(keyType, encryptSysKey, c1, encryptData);
  }

  public JHandle SignInit(Mechanism mech, JKey prvKey) throws PKIException
  {
    // A null mechanism or key fails at once with 8125.
    if ((null == mech) || (null == prvKey)) {
      throw new PKIException("8125", "null == mechanism || null == prvKey");
    }

    Object v = null;
    String type = mech.getMechanismType();

    if (!(mech.isSignabled())) {
      throw new PKIException("8125", "signature operation failed This operation does not support this type of mechanism " + type);
    }

    // The handle stores the key and mechanism first, because SignFinal converts the key again and
    // branches on the mechanism.
    v = new JHandle();
    ((JHandle)v).setKey(prvKey);
    ((JHandle)v).setMech(mech);

    // Only SM3withSM2Encryption takes the SM3 path; its _RAW form falls to the JCA branch. Z uses
    // the fixed id literal below, not the mechanism's user id, and the SM3 state primed with Z
    // waits in the handle for SignUpdate.
    if (type.equals("SM3withSM2Encryption")) {
      SM2 sm2 = SM2.Instance();
      try {
        BigInteger d = Util.hardKey2SoftPrivKey(prvKey);

        ECPoint generatePubKey_p = sm2.ecc_point_g.multiply(d);

        byte[] id = "1234567812345678".getBytes();

        SM3Digest sm3 = new SM3Digest();
        byte[] z = sm2.Sm2GetZ(id, generatePubKey_p);

        sm3.BlockUpdate(z, 0, z.length);

        ((JHandle)v).setSm3(sm3);
      } catch (Exception e) {
        throw new PKIException("8125", "signature operation failed", e);
      }
    } else {
      try {
        // Other types use a JCA Signature looked up by mechanism type and already initialised for
        // signing. SignUpdate feeds it and SignFinal calls sign().
        Signature signature = JitSignature.getInstance(type, "BC");
        signature.initSign(Parser.convertPrivateKey(prvKey));
        ((JHandle)v).setSignature(signature);
      } catch (Exception e) {
        throw new PKIException("8125", "signature operation failed", e);
      }
    }
    return ((JHandle)v);
  }

  public void SignUpdate(JHandle hd, byte[] data) throws PKIException
  {
    Mechanism mech = hd.getMech();
    if (null == mech) {
      throw new PKIException("8125", "null == mechanism");
    }

    // Data goes to whichever state SignInit stored; a handle without that state fails with 8125.
    if (mech.getMechanismType().equals("SM3withSM2Encryption")) {
      SM3Digest sm3 = hd.getSm3();
      if (null == sm3) {
        throw new PKIException("8125", "null == sm3");
      }
      sm3.BlockUpdate(data, 0, data.length);
    } else {
      try {
        hd.getSignature().update(data, 0, data.length);
      } catch (Exception ex) {
        throw new PKIException("8125", "signature operation failed", ex);
      }
    }
  }

  public byte[] SignFinal(JHandle hd) throws PKIException
  {
    // 0 lies outside 70..72, so this overload never tries to hit a target length.
    return SignFinal(hd, 0);
  }

  public byte[] SignFinal(JHandle hd, int p7SignatureLength) throws PKIException
  {
    byte[] rtn = null;

    Mechanism mech = hd.getMech();
    if (null == mech) {
      throw new PKIException("8125", "null == mechanism");
    }

    if (mech.getMechanismType().equals("SM3withSM2Encryption")) {
      SM3Digest sm3 = hd.getSm3();
      JKey prvKey = hd.getKey();
      if ((null == sm3) || (null == prvKey)) {
        throw new PKIException("8125", "null == sm3 || null == prvKey");
      }

      try
      {
        byte[] sign_data = new byte[32];
        // The hash is SM3(Z || every SignUpdate input). The private scalar and public point are
        // rebuilt here because the handle stores only the JKey.
        sm3.doFinal(sign_data, 0);

        BigInteger d = Util.hardKey2SoftPrivKey(prvKey);
        SM2 sm2 = SM2.Instance();
        ECPoint generatePubKey_p = sm2.ecc_point_g.multiply(d);

        SM2Result sign = new SM2Result();
        sm2.Sm2Sign(sign_data, d, generatePubKey_p, sign);

        rtn = Util.soft2HardSignData(sign.r, sign.s);

        // re-sign until the DER encoding has the requested length (70..72 bytes)
        if ((p7SignatureLength <= 72) && 
          (p7SignatureLength >= 70) && 
          (p7SignatureLength != rtn.length))
        {
          // Each pass signs the same hash again into a new result object; the loop ends only once
          // the encoding has the requested length.
          while (p7SignatureLength != rtn.length) {
            sign = new SM2Result();
            sm2.Sm2Sign(sign_data, d, generatePubKey_p, sign);

            rtn = Util.soft2HardSignData(sign.r, sign.s);
          }

        }

        return rtn;
      }
      catch (Exception e)
      {
        throw new PKIException("8125", "signature operation failed", e);
      }
    }

    try
    {
      // The JCA path finishes the Signature that SignInit stored; a handle without one fails with
      // 8125.
      Signature signature = hd.getSignature();
      if (null == signature) {
        throw new PKIException("8125", "null == signature");
      }
      return signature.sign();
    } catch (Exception ex) {
      throw new PKIException("8125", "signature operation failed", ex); }
  }

  public JHandle VerifyInit(Mechanism mech, JKey pubKey)
    throws PKIException
  {
    if ((null == mech) || (null == pubKey)) {
      throw new PKIException("8126", "null == mechanism || null == prvKey");
    }

    Object v = null;
    String type = mech.getMechanismType();

    if (!(mech.isSignabled())) {
      throw new PKIException("8126", "signature operation failed This operation does not support this type of mechanism " + type);
    }

    v = new JHandle();
    ((JHandle)v).setKey(pubKey);
    ((JHandle)v).setMech(mech);

    // Uses the same fixed id as SignInit, so this handle checks signatures made through SignInit
    // with the matching private key.
    if (type.equals("SM3withSM2Encryption")) {
      try {
        SM2 sm2 = SM2.Instance();
        byte[] pubkey = Util.hardKey2SoftPubKey(pubKey);
        ECPoint pub = sm2.ecc_curve.decodePoint(pubkey);

        byte[] id = "1234567812345678".getBytes();
        SM3Digest sm3 = new SM3Digest();
        byte[] z = sm2.Sm2GetZ(id, pub);
        sm3.BlockUpdate(z, 0, z.length);

        ((JHandle)v).setSm3(sm3);
      } catch (Exception e) {
        throw new PKIException("8126", "signature operation failed", e);
      }
    } else {
      try {
        // Other types use a JCA Signature initialised for verification and kept in the handle.
        Signature signature = JitSignature.getInstance(mech.getMechanismType(), "BC");
        signature.initVerify(Parser.convertPublicKey(pubKey));
        ((JHandle)v).setSignature(signature);
      }
      catch (Exception e) {
        throw new PKIException("8126", "signature operation failed", e);
      }

    }

    return ((JHandle)v);
  }

  public void VerifyUpdate(JHandle hd, byte[] data) throws PKIException
  {
    Mechanism mech = hd.getMech();
    if (null == mech) {
      throw new PKIException("8126", "null == mechanism");
    }

    if (mech.getMechanismType().equals("SM3withSM2Encryption")) {
      SM3Digest sm3 = hd.getSm3();
      if (null == sm3) {
        throw new PKIException("8126", "null == sm3");
      }
      sm3.BlockUpdate(data, 0, data.length);
    } else {
      try {
        hd.getSignature().update(data, 0, data.length);
      } catch (Exception ex) {
        throw new PKIException("8126", "signature operation failed", ex);
      }
    }
  }

  public boolean VerifyFinal(JHandle hd, byte[] data) throws PKIException
  {
    if ((null == hd) || (null == data)) {
      throw new PKIException("8126", "null == handle || null == signData");
    }

    Mechanism mech = hd.getMech();
    if (null == mech) {
      throw new PKIException("8126", "null == mechanism");
    }

    if (mech.getMechanismType().equals("SM3withSM2Encryption")) {
      SM3Digest sm3 = hd.getSm3();
      JKey pubKey = hd.getKey();
      if ((null == sm3) || (null == pubKey)) {
        throw new PKIException("8126", "null == sm3 || null == pubKey");
      }
      try
      {
        SM2 sm2 = SM2.Instance();
        byte[] pubkey = Util.hardKey2SoftPubKey(pubKey);
        ECPoint pub = sm2.ecc_curve.decodePoint(pubkey);

        new Mechanism("SM3");

        // The signature is decoded with Util.Hard2softSignData to pair with the soft2HardSignData
        // encoding from SignFinal. It verifies when r equals the R that Sm2Verify computes.
        SM2Result sm2sign = Util.Hard2softSignData(data);

        byte[] signature_data = new byte[32];
        sm3.doFinal(signature_data, 0);
        sm2.Sm2Verify(signature_data, pub, sm2sign.r, sm2sign.s, sm2sign);

        return sm2sign.r.equals(sm2sign.R);
      }
      catch (Exception e)
      {
        throw new PKIException("8126", "signature operation failed", e);
      }

    }

    try
    {
      Signature signature = hd.getSignature();
      if (null == signature) {
        throw new PKIException("8126", "null == signature");
      }
      return signature.verify(data);
    } catch (Exception ex) {
      throw new PKIException("8126", "signature operation failed", ex);
    }
  }

  public JHandle DigestInit(Mechanism mech) throws PKIException
  {
    String type = mech.getMechanismType();

    if (!(mech.isDigestabled())) {
      throw new PKIException("8122", "Digest operation failed This operation does not support this type of mechanism " + type);
    }

    JHandle v = new JHandle();
    v.setMech(mech);
    // With a JKey parameter the SM3 state starts with Z computed over the fixed id, as in
    // SignInit; other digests use a JCA MessageDigest kept in the handle.
    if (type.equals("SM3")) {
      try {
        SM3Digest sm3 = new SM3Digest();
        JKey key = (JKey)mech.getParam();

        if (key != null) {
          SM2 sm2 = SM2.Instance();
          byte[] pubkey = Util.hardKey2SoftPubKey(key);
          ECPoint point = sm2.ecc_curve.decodePoint(pubkey);
          byte[] id = "1234567812345678".getBytes();
          byte[] z = sm2.Sm2GetZ(id, point);
          sm3.BlockUpdate(z, 0, z.length);
        }
        v.setSm3(sm3);
      } catch (Exception e) {
        throw new PKIException("8122", "Digest operation failed", e);
      }
    } else {
      try {
        MessageDigest md = JitMessageDigest.getInstance(type, "BC");
        v.setDig(md);
      } catch (Exception e) {
        throw new PKIException("8122", "Digest operation failed", e);
      }
    }
    return v;
  }

  public void DigestUpdate(JHandle hd, byte[] in) throws PKIException
  {
    Mechanism mech = hd.getMech();
    if (null == mech) {
      throw new PKIException("8126", "null == mechanism");
    }
    // Update goes to the SM3 state or the MessageDigest that DigestInit stored; errors here reuse
    // code 8126.
    if (mech.getMechanismType().equals("SM3")) {
      SM3Digest sm3 = hd.getSm3();
      if (null == sm3) {
        throw new PKIException("8126", "null == sm3");
      }
      sm3.BlockUpdate(in, 0, in.length);
    } else {
      try
      {
        MessageDigest m = hd.getDig();
        if (null == m) {
          throw new PKIException("8126", "null == m");
        }
        m.update(in, 0, in.length);
      }
      catch (Exception e)
      {
        throw new PKIException("8126", "signature operation failed", e);
      }
    }
  }

  public byte[] DigestFinal(JHandle hd) throws PKIException
  {
    byte[] retV;
    Mechanism mech = hd.getMech();
    if (null == mech) {
      throw new PKIException("8126", "null == mechanism");
    }

    // SM3 output is always 32 bytes; a JCA digest returns its own length.
    if (mech.getMechanismType().equals("SM3")) {
      SM3Digest sm3 = hd.getSm3();
      if (null == sm3) {
        throw new PKIException("8126", "null == sm3");
      }
      retV = new byte[32];
      sm3.doFinal(retV, 0);
    } else {
      try {
        MessageDigest m = hd.getDig();
        if (null == m) {
          throw new PKIException("8126", "null == m");
        }
        retV = m.digest();
      } catch (Exception e) {
        throw new PKIException("8126", "signature operation failed", e);
      }
    }

    return retV;
  }

  public void addPacs1Padding(byte[] source, byte[] padding, int type) throws PKIException {
    // Requires at least 11 bytes of overhead, which also guarantees padLen is at least 8.
    if (padding.length < source.length + 11) {
      throw new PKIException("input padding data length too small.");
    }
    // Example: a 64-byte padding buffer and a 20-byte source give padLen 41. Byte 0 is 0, byte 1
    // the type, bytes 2..42 are 0xFF, byte 43 is 0, and the source fills bytes 44..63.
    int padLen = padding.length - 3 - source.length;
    if (((1 == type) || (2 == type)) && 
      (padLen < 8)) {
      throw new PKIException("input padding data length invalid.");
    }

    padding[0] = 0;
    padding[1] = (byte)type;
    int index = 2;
    // Only type 1, filled with 0xFF, is built. Type 2 and any other value throw after the two
    // header bytes are already written into padding.
    switch (type) {
    case 1:
      for (int i = 2; i < padLen + 2; ++i) {
        padding[i] = -1;
      }

      padding[(index + padLen)] = 0;
      index += padLen + 1;
      System.arraycopy(source, 0, padding, index, source.length);
      break;
    case 2:
      throw new PKIException("padding type invalid.");
    default:
      throw new PKIException("padding type invalid.");
    }
  }

  private byte[] Digest2DerEncode(byte[] hash, AlgorithmIdentifier algId) throws IOException
  {
    // Encodes DigestInfo(algId, hash) in DER, the structure a PKCS#1 v1.5 signature block carries.
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    DEROutputStream dout = new DEROutputStream(bos);
    dout.writeObject(new DigestInfo(algId, hash));
    return bos.toByteArray();
  }

  public byte[] signHash(Mechanism mech, JKey key, byte[] hashData)
    throws PKIException
  {
    String type = mech.getMechanismType();

    if (!(mech.isSignabled())) {
      throw new PKIException("8125", "signature operation failed This operation does not support this type of mechanism " + type);
    }

    // SM2 is refused because this path builds an RSA PKCS#1 block; any non-RSA key fails at the
    // RSAPrivateKey cast.
    if (type.equals("SM3withSM2Encryption")) {
      throw new PKIException("8125", "signature operation failed This operation does not support this type of mechanism " + type);
    }

    try
    {
      // Mechanism.Sign2DigOid supplies the digest OID; hashData is not checked against that
      // digest's length.
      DERObjectIdentifier oid = Mechanism.Sign2DigOid(mech);
      if (oid == null) {
        throw new PKIException("8125", "signature operation failed,Sign2DigOid error.");
      }

      AlgorithmIdentifier algId = new AlgorithmIdentifier(oid, DERNull.instance);
      byte[] digInfo = Digest2DerEncode(hashData, algId);

      RSAPrivateKey pri = (RSAPrivateKey)Parser.convertPrivateKey(key);

      // PKCS#1 v1.5 block type 1 without the leading zero byte
      int blockLen = (pri.getModulus().bitLength() + 7) / 8 - 1;
      // Example with a 2048-bit modulus: blockLen is 256 - 1 = 255. With a 51-byte DigestInfo,
      // index 0 holds 1, indices 1..202 hold 0xFF, index 203 holds 0, and the DigestInfo fills
      // 204..254. Dropping the leading zero leaves the numeric value unchanged, so RSAEngine sees
      // the same integer.
      byte[] padData = new byte[blockLen];
      padData[0] = 1;
      int index = 1;
      while (index != padData.length - digInfo.length - 1) {
        padData[index] = -1;
        ++index;
      }
      padData[(padData.length - digInfo.length - 1)] = 0;
      System.arraycopy(digInfo, 0, padData, padData.length - digInfo.length, digInfo.length);

      Mechanism pkcs1 = new Mechanism("RSA/ECB/PKCS1PADDING");
      // doCipher_RSA_ext applies the private key with no further padding, and the output is the
      // signature.
      return doCipher_RSA_ext(pkcs1, key, true, padData);
    }
    catch (Exception e)
    {
      throw new PKIException("8125", "signature operation failed", e);
    }
  }

  public boolean verifySignHash(Mechanism mech, JKey key, byte[] hashData, byte[] signature)
    throws PKIException
  {
    String type = mech.getMechanismType();
    if (!(mech.isSignabled())) {
      throw new PKIException("8126", "Verify signature failed operation This operation does not support this type of mechanism " + type);
    }

    if (type.equals("SM3withSM2Encryption")) {
      throw new PKIException("8126", "Verify signature failed operation This operation does not support this type of mechanism " + type);
    }

    try
    {
      DERObjectIdentifier oid = Mechanism.Sign2DigOid(mech);
      if (oid == null) {
        throw new PKIException("8126", "Verify signature failed operation,Sign2DigOid error.");
      }

      AlgorithmIdentifier algId = new AlgorithmIdentifier(oid, DERNull.instance);
      byte[] digInfo = Digest2DerEncode(hashData, algId);

      // The signature is opened with the key through the JCA PKCS#1 cipher in decrypt mode, which
      // strips the padding, and the rest must equal the DigestInfo exactly. Failures are wrapped
      // under 8125.
      byte[] derEncode = doCipher(new Mechanism("RSA/ECB/PKCS1PADDING"), key, false, signature);
      return Arrays.equals(derEncode, digInfo);
    }
    catch (Exception e) {
      throw new PKIException("8125", "signature operation failed", e);
    }
  }

  public JKey decryptPrvEnv(JKey wrapKey, byte[] prvEnv) throws PKIException
  {
    if ((wrapKey == null) || (prvEnv == null)) {
      throw new PKIException("8191", "decryption operation failedinvalid param");
    }

    // The envelope must be a two-element sequence. Element 0 is an OCTET STRING; element 1 is
    // re-encoded and SM2-decrypted with wrapKey to get the SM4 key.
    ASN1Sequence sm2Enved = DERSequence.getInstance(Parser.writeBytes2DERObj(prvEnv));
    if (2 != sm2Enved.size()) {
      throw new PKIException("8191", "decryption operation failedinvalid param");
    }

    DEROctetString sysKeyEnvBit = (DEROctetString)DEROctetString.getInstance(sm2Enved.getObjectAt(0));
    new DERSequence(sm2Enved.getObjectAt(1));
    if (sysKeyEnvBit == null) {
      throw new PKIException("8191", "decryption operation failedinvalid param");
    }
    byte[] prvKeyEnvAlg = Parser.writeDERObj2Bytes(sm2Enved.getObjectAt(1));
    byte[] sysKeyEnv = sysKeyEnvBit.getOctets();

    byte[] sysKey = decrypt(new Mechanism("SM2_RAW"), wrapKey, prvKeyEnvAlg);

    if (sysKey == null) {
      throw new PKIException("8191", "decryption operation faileddecrypt syskey error.");
    }

    Mechanism sm4Mech = new Mechanism("SM4_ECB");
    JKey sm4Key = new JKey("SM4", sysKey);

    // strips a 3-byte header when the enveloped key is not exactly 48 bytes
    byte[] tmpEnved = new byte[48];
    // Example: a 51-byte value has its first 3 bytes skipped, leaving the 48 bytes from index 3
    // on; a value of exactly 48 bytes is used as it is.
    if (48 != sysKeyEnv.length) {
      System.arraycopy(sysKeyEnv, 3, tmpEnved, 0, sysKeyEnv.length - 3);
      sysKeyEnv = tmpEnved;
    }

    // The SM4 key decrypts in ECB mode, with the padding setting that a newly built Mechanism has.
    byte[] prvKeyBytes = decrypt(sm4Mech, sm4Key, sysKeyEnv);

    byte[] prvBytes = new byte[32];
    // The first 4 bytes of the result are dropped and the rest, at most 32 bytes, becomes the
    // private key; 36 decrypted bytes, for example, give bytes 4..35.
    System.arraycopy(prvKeyBytes, 4, prvBytes, 0, prvKeyBytes.length - 4);
    try {
      return Util.getPrvKey(prvBytes);
    } catch (Exception ex) {
      throw new PKIException("8191", "decryption operation failedconvert key data to JKey error", ex);
    }
  }

  private void writeFile(String file, String head, boolean isbase64, byte[] data)
  {
    try
    {
      FileOutputStream out = new FileOutputStream(file);
      if (head != null) {
        out.write(head.getBytes());
      }
      if (isbase64) {
        out.write(Base64.encode(data));
      }
      else {
        out.write(data);
      }
      out.flush();
      out.close();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public boolean createCertObject(byte[] nCertType, byte[] sCertAttr, byte[] sCertAttrName)
  {
    return false;
  }

  public boolean destroyCertObject(byte[] cn, byte[] destroyInfo)
  {
    return false;
  }

  public EnvkeyParam generateKeyPair_ex(JKey cert, Mechanism encAlg, int keyLen, String userId, String persistLabel)
  {
    return null;
  }

  public byte[] getCertObject(byte[] cn)
  {
    return null;
  }
}
