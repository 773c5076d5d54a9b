/*
 * Converts elliptic-curve keys and signatures between raw byte forms and DER structures, and into
 * a text-based hard-key layout. Raw public points and private scalars are wrapped into
 * SubjectPublicKeyInfo or PrivateKeyInfo with an id_ecPublicKey algorithm identifier whose
 * parameter is a curve OID, defaulting to sm2OID. Parsed DER keys are flattened into one byte
 * array: a '1' or '2' marker at offset 0, a decimal length at offset 2, hex key text from offset
 * 7, and, in the '2' form, a second length and hex block after the first. The curve OID fields are
 * filled once in the static initializer and read by every curve-selecting method.
 */
package cn.com.talvevo.ida.util.pki;

import cn.com.talvevo.ida.util.pki.asn1Ext.ASN1EncodableVector;
import cn.com.talvevo.ida.util.pki.asn1Ext.ASN1InputStream;
import cn.com.talvevo.ida.util.pki.asn1Ext.ASN1Sequence;
import cn.com.talvevo.ida.util.pki.asn1Ext.DERBitString;
import cn.com.talvevo.ida.util.pki.asn1Ext.DERInteger;
import cn.com.talvevo.ida.util.pki.asn1Ext.DERObject;
import cn.com.talvevo.ida.util.pki.asn1Ext.DERObjectIdentifier;
import cn.com.talvevo.ida.util.pki.asn1Ext.DEROctetString;
import cn.com.talvevo.ida.util.pki.asn1Ext.DERSequence;
import cn.com.talvevo.ida.util.pki.asn1Ext.pkcs.PrivateKeyInfo;
import cn.com.talvevo.ida.util.pki.asn1Ext.sec.ECPrivateKeyStructure;
import cn.com.talvevo.ida.util.pki.asn1Ext.sec.SECNamedCurves;
import cn.com.talvevo.ida.util.pki.asn1Ext.sec.SECObjectIdentifiers;
import cn.com.talvevo.ida.util.pki.asn1Ext.teletrust.TeleTrusTObjectIdentifiers;
import cn.com.talvevo.ida.util.pki.asn1Ext.x509.AlgorithmIdentifier;
import cn.com.talvevo.ida.util.pki.asn1Ext.x509.SubjectPublicKeyInfo;
import cn.com.talvevo.ida.util.pki.asn1Ext.x9.X9ObjectIdentifiers;
import cn.com.talvevo.ida.util.pki.cipher.JKey;
import cn.com.talvevo.ida.util.pki.cipher.softsm.Util;
import cn.com.talvevo.ida.util.pki.encoders.Hex;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;

public class ECDSAParser {
   private static DERObjectIdentifier sm2OID = new DERObjectIdentifier("1.2.156.10197.1.301");
   private static DERObjectIdentifier secp256r1OID;
   private static DERObjectIdentifier secp256k1OID;
   private static DERObjectIdentifier secp384r1OID;
   private static DERObjectIdentifier secp521r1OID;
   private static DERObjectIdentifier brainpoolP256r1OID;
   private static DERObjectIdentifier brainpoolP384r1OID;

   /**
    * Picks the curve OID from keyType and checks the raw length where one is enforced: 64 bytes
    * (x||y) for the 256-bit curves, 96 for secp384r1, and 35 for ED25519, which is handed to
    * EDDSAParser.createED25519PubKey instead. Any other keyType, including null, falls through to
    * the sm2OID branch, which also requires 64 bytes.
    */
   public static byte[] customData2SoftPublicKeybyKeyType(byte[] rawData, String keyType) throws PKIException {
      if("secp256r1".equals(keyType)) {
         if(rawData.length != 64) {
            throw new PKIException("8137", "Key type is not right");
         } else {
            return customData2SoftPublicKey(rawData, secp256r1OID);
         }
      } else if("secp256k1".equals(keyType)) {
         if(rawData.length != 64) {
            throw new PKIException("8137", "Key type is not right");
         } else {
            return customData2SoftPublicKey(rawData, secp256k1OID);
         }
      } else if("secp384r1".equals(keyType)) {
         if(rawData.length != 96) {
            throw new PKIException("8137", "Key type is not right");
         } else {
            return customData2SoftPublicKey(rawData, secp384r1OID);
         }
      } else if("secp521r1".equals(keyType)) {
         return customData2SoftPublicKey(rawData, secp521r1OID);
      } else if("brainpoolP256r1".equals(keyType)) {
         return customData2SoftPublicKey(rawData, brainpoolP256r1OID);
      } else if("brainpoolP384r1".equals(keyType)) {
         return customData2SoftPublicKey(rawData, brainpoolP384r1OID);
      } else if("ED25519".equals(keyType)) {
         if(rawData.length != 35) {
            throw new PKIException("8137", "Key type is not right");
         } else {
            return EDDSAParser.createED25519PubKey(rawData);
         }
      } else if(rawData.length != 64) {
         throw new PKIException("8137", "Key type is not right");
      } else {
         return customData2SoftPublicKey(rawData, sm2OID);
      }
   }

   /**
    * Splits a raw r||s signature into equal halves and re-encodes it as a DER SEQUENCE of two
    * INTEGERs; for 64 bytes, r is bytes 0..31 and s bytes 32..63. With an odd length the last byte
    * falls outside both halves.
    */
   public static byte[] customData2SoftSignData(byte[] sign) {
      byte[] r = new byte[sign.length / 2];
      byte[] s = new byte[sign.length / 2];
      System.arraycopy(sign, 0, r, 0, r.length);
      System.arraycopy(sign, r.length, s, 0, s.length);
      // Signum 1 reads the bytes as unsigned, so a leading byte of 0x80 or more gives a positive
      // INTEGER rather than a negative one.
      BigInteger rBigInteger = new BigInteger(1, r);
      BigInteger sBigInteger = new BigInteger(1, s);
      DERInteger derR = new DERInteger(rBigInteger);
      DERInteger derS = new DERInteger(sBigInteger);
      ASN1EncodableVector v = new ASN1EncodableVector();
      v.add(derR);
      v.add(derS);
      DERSequence derSequence = new DERSequence(v);
      return derSequence.getDEREncoded();
   }

   public static byte[] customData2SoftPublicKey(byte[] publickey, DERObjectIdentifier oid) {
      // Prefixes 0x04, the uncompressed-point marker, so 64 bytes of x||y become a 65-byte point
      // inside the BIT STRING.
      byte[] temppublickey = new byte[publickey.length + 1];
      temppublickey[0] = 4;
      System.arraycopy(publickey, 0, temppublickey, 1, publickey.length);
      DERObjectIdentifier OID;
      if(oid == null) {
         OID = sm2OID;
      } else {
         OID = oid;
      }

      AlgorithmIdentifier publicKeyAlgId = new AlgorithmIdentifier(X9ObjectIdentifiers.id_ecPublicKey, OID);
      SubjectPublicKeyInfo pubKey = new SubjectPublicKeyInfo(publicKeyAlgId, temppublickey);
      return pubKey.getDEREncoded();
   }

   public static byte[] customData2SoftSECPPrivateKeybyKeyType(BigInteger privatekeyP, String keyType) {
      // Only the three secp names are mapped; every other keyType, including null, is encoded
      // under sm2OID.
      return "secp256r1".equals(keyType)?customData2SoftSECPPrivateKey(privatekeyP, secp256r1OID):("secp256k1".equals(keyType)?customData2SoftSECPPrivateKey(privatekeyP, secp256k1OID):("secp384r1".equals(keyType)?customData2SoftSECPPrivateKey(privatekeyP, secp384r1OID):customData2SoftSECPPrivateKey(privatekeyP, sm2OID)));
   }

   public static byte[] customData2SoftSECPPrivateKey(BigInteger privatekeyP, DERObjectIdentifier oid) {
      AlgorithmIdentifier algId = new AlgorithmIdentifier(X9ObjectIdentifiers.id_ecPublicKey, oid);
      // The scalar is first wrapped in an ECPrivateKeyStructure, and that structure becomes the
      // private-key field of PrivateKeyInfo.
      PrivateKeyInfo privateKeyInfo = new PrivateKeyInfo(algId, (new ECPrivateKeyStructure(privatekeyP)).getDERObject());
      return privateKeyInfo.getDEREncoded();
   }

   public static byte[] softKey2HardCustomKey(byte[] bs) throws PKIException {
      DERObject asymmkeyDERobj = null;
      ByteArrayInputStream temp = new ByteArrayInputStream(bs);
      ASN1InputStream derInputStream = new ASN1InputStream(temp);

      try {
         asymmkeyDERobj = derInputStream.readObject();
      } catch (Exception e) {
         throw new PKIException("8137", "Constructing a DER object with a byte failed", e);
      } finally {
         try {
            derInputStream.close();
         } catch (IOException e) {
            ;
         }

      }

      SubjectPublicKeyInfo keyInfo = new SubjectPublicKeyInfo((ASN1Sequence)asymmkeyDERobj);
      DERBitString asymmkeyDER2encobj = keyInfo.getPublicKeyData();
      byte[] xy_key_temp = asymmkeyDER2encobj.getBytes();
      byte[] xy_key = new byte[xy_key_temp.length - 1];
      System.arraycopy(xy_key_temp, 1, xy_key, 0, xy_key.length);
      Hex.encode(xy_key);
      return null;
   }

   public static byte[] customData2SoftECPrivKey(byte[] xy, byte[] d) {
      // Builds SEQUENCE { INTEGER 1, [OCTET STRING d], BIT STRING xy }, leaving d out when it is
      // null, so the result has three elements with d and two without. sm2_softKey2HardCustomKey
      // tells the two shapes apart by that count.
      DERBitString ecpublickey = new DERBitString(xy);
      DERInteger version = new DERInteger(1);
      ASN1EncodableVector v = new ASN1EncodableVector();
      v.add(version);
      if(d != null) {
         v.add(new DEROctetString(d));
      }

      v.add(ecpublickey);
      DERSequence derSequence = new DERSequence(v);
      return derSequence.getDEREncoded();
   }

   public static byte[] sm2_softKey2HardCustomKey(byte[] bs) throws PKIException {
      DERObject asymmkeyDERobj = null;
      ByteArrayInputStream temp = new ByteArrayInputStream(bs);
      ASN1InputStream derInputStream = new ASN1InputStream(temp);

      try {
         asymmkeyDERobj = derInputStream.readObject();
      } catch (Exception e) {
         throw new PKIException("8137", "Constructing a DER object with a byte failed", e);
      } finally {
         try {
            derInputStream.close();
         } catch (IOException e) {
            ;
         }

      }

      ASN1Sequence sequence = DERSequence.getInstance(asymmkeyDERobj);
      int sequenceCount = sequence.size();
      byte[] d_temp = null;
      byte[] xy_temp = null;
      // A two-element sequence has no private scalar, so only the public bytes are read from index
      // 1; otherwise d is at index 1 and the public bytes at index 2.
      if(2 == sequenceCount) {
         DERBitString xy_key_temp = (DERBitString)sequence.getObjectAt(1);
         xy_temp = xy_key_temp.getBytes();
      } else {
         DEROctetString d_key_temp = (DEROctetString)sequence.getObjectAt(1);
         d_temp = d_key_temp.getOctets();
         DERBitString xy_key_temp = (DERBitString)sequence.getObjectAt(2);
         xy_temp = xy_key_temp.getBytes();
      }

      byte[] d_xy = Hex.encode(xy_temp);
      byte[] d;
      if(d_temp != null) {
         d = Hex.encode(d_temp);
      } else {
         d = null;
      }

      byte[] key;
      if(d != null) {
         // Layout with d: '2' at 0, decimal length of hex d at 2, hex d from 7, decimal length of
         // hex xy at 7+d.length, hex xy from 12+d.length. Each length field gets a 5-byte slot and
         // unused bytes stay zero, so lengths need at most five digits.
         key = new byte[12 + d.length + d_xy.length];
         System.arraycopy("2".getBytes(), 0, key, 0, "2".getBytes().length);
         byte[] len_d_temp = Integer.toString(d.length).getBytes();
         byte[] len_d_xy = Integer.toString(d_xy.length).getBytes();
         System.arraycopy(len_d_temp, 0, key, 2, len_d_temp.length);
         System.arraycopy(d, 0, key, 7, d.length);
         System.arraycopy(len_d_xy, 0, key, 7 + d.length, len_d_xy.length);
         System.arraycopy(d_xy, 0, key, 12 + d.length, d_xy.length);
      } else {
         // Public-only form: '1' at 0, decimal hex length at 2, hex text at 7. The array is still
         // 12 bytes longer than the text, so the last five bytes remain zero.
         key = new byte[12 + d_xy.length];
         System.arraycopy("1".getBytes(), 0, key, 0, "1".getBytes().length);
         byte[] len_d_xy = Integer.toString(d_xy.length).getBytes();
         System.arraycopy(len_d_xy, 0, key, 2, len_d_xy.length);
         System.arraycopy(d_xy, 0, key, 7, d_xy.length);
      }

      return key;
   }

   public static byte[] convertECDSAPriKey2HardKey(byte[] keyBytes) throws PKIException {
      ASN1InputStream bIn = new ASN1InputStream(keyBytes);
      Object asymmkeyDERobj = null;

      try {
         asymmkeyDERobj = bIn.readObject();
      } catch (Exception e) {
         throw new PKIException("8137", "Constructing a DER object with a byte failed", e);
      } finally {
         try {
            bIn.close();
         } catch (IOException e) {
            ;
         }

      }

      PrivateKeyInfo info = new PrivateKeyInfo((ASN1Sequence)asymmkeyDERobj);
      ECPrivateKeyStructure e = new ECPrivateKeyStructure((ASN1Sequence)info.getPrivateKey());
      BigInteger d_temp = e.getKey();
      byte[] d = null;
      // The curve is read from the AlgorithmIdentifier parameters, which must be a
      // DERObjectIdentifier or the cast fails. Only secp256r1, secp256k1 and secp384r1 are
      // accepted.
      DERObjectIdentifier curveOid = (DERObjectIdentifier)info.getAlgorithmId().getParameters();
      String xy_key_number;
      if(SECObjectIdentifiers.secp256r1.getId().equals(curveOid.getId())) {
         // d is converted with byteconvert32 for the two 256-bit curves and byteconvert48 for
         // secp384r1 before hex encoding.
         d = Util.byteconvert32(d_temp);
         xy_key_number = "secp256r1";
      } else if(SECObjectIdentifiers.secp256k1.getId().equals(curveOid.getId())) {
         d = Util.byteconvert32(d_temp);
         xy_key_number = "secp256k1";
      } else {
         if(!SECObjectIdentifiers.secp384r1.getId().equals(curveOid.getId())) {
            throw new PKIException("8137", "Key type is not legal");
         }

         d = Util.byteconvert48(d_temp);
         xy_key_number = "secp384r1";
      }

      // public point = G * d, uncompressed encoding
      byte[] xy_key_temp = SECNamedCurves.getByName(xy_key_number).getG().multiply(d_temp).getEncoded(false);
      // Starts at offset 1 to drop the leading 0x04 of the uncompressed point, so a secp256r1
      // point of 65 bytes gives 64 bytes and 128 hex characters.
      byte[] xy_key = Hex.encode(xy_key_temp, 1, xy_key_temp.length - 1);
      d = Hex.encode(d);
      // Same '2' layout as in sm2_softKey2HardCustomKey. For secp256r1, 64 hex chars of d and 128
      // of xy give 204 bytes: "64" at 2, d at 7..70, "128" at 71, xy at 76..203.
      byte[] key = new byte[12 + d.length + xy_key.length];
      System.arraycopy("2".getBytes(), 0, key, 0, "2".getBytes().length);
      byte[] len_d_temp = Integer.toString(d.length).getBytes();
      byte[] len_d_xy = Integer.toString(xy_key.length).getBytes();
      System.arraycopy(len_d_temp, 0, key, 2, len_d_temp.length);
      System.arraycopy(d, 0, key, 7, d.length);
      System.arraycopy(len_d_xy, 0, key, 7 + d.length, len_d_xy.length);
      System.arraycopy(xy_key, 0, key, 12 + d.length, xy_key.length);
      return key;
   }

   public static BigInteger convertECDSAPriKey2BigInteger(JKey privateKey) throws PKIException {
      ASN1InputStream bIn = new ASN1InputStream(privateKey.getKey());
      Object asymmkeyDERobj = null;

      try {
         asymmkeyDERobj = bIn.readObject();
      } catch (Exception e) {
         throw new PKIException("8137", "Constructing a DER object with a byte failed", e);
      } finally {
         try {
            bIn.close();
         } catch (IOException e) {
            ;
         }

      }

      // Parses the key the same way as convertECDSAPriKey2HardKey but returns the scalar without
      // checking which curve it belongs to.
      PrivateKeyInfo info = new PrivateKeyInfo((ASN1Sequence)asymmkeyDERobj);
      ECPrivateKeyStructure e = new ECPrivateKeyStructure((ASN1Sequence)info.getPrivateKey());
      BigInteger d_temp = e.getKey();
      return d_temp;
   }

   public static String getECDSAPriKeyType(JKey privateKey) throws PKIException {
      String oid_temp;
      // An encoded key takes precedence; the stored ecdsa type is used only when getKey() is null.
      if(privateKey.getKey() != null) {
         oid_temp = Parser.getPrivateType(privateKey.getKey());
      } else {
         oid_temp = privateKey.getEcdsaType();
      }

      if("secp256r1".equals(oid_temp)) {
         return "ECDSA_secp256r1_der";
      } else if("secp256k1".equals(oid_temp)) {
         return "ECDSA_secp256k1_der";
      } else if("secp384r1".equals(oid_temp)) {
         return "ECDSA_secp384r1_der";
      } else {
         throw new PKIException("8137", "Key type is not legal");
      }
   }

   public static String getECDSAPubKeyType(JKey publicKey) throws PKIException {
      String oid_temp = Parser.getPublicKeyType(publicKey.getKey());
      if("secp256r1".equals(oid_temp)) {
         return "ECDSA_secp256r1_der";
      } else if("secp256k1".equals(oid_temp)) {
         return "ECDSA_secp256k1_der";
      } else if("secp384r1".equals(oid_temp)) {
         return "ECDSA_secp384r1_der";
      } else {
         throw new PKIException("8137", "Key type is not legal");
      }
   }

   public static byte[] convertECDSAPubKey2Bytes(JKey publicKey) throws PKIException {
      ASN1InputStream bIn = new ASN1InputStream(publicKey.getKey());
      Object asymmkeyDERobj = null;

      try {
         asymmkeyDERobj = bIn.readObject();
      } catch (Exception e) {
         throw new PKIException("8137", "Constructing a DER object with a byte failed", e);
      } finally {
         try {
            bIn.close();
         } catch (IOException e) {
            ;
         }

      }

      SubjectPublicKeyInfo keyInfo = new SubjectPublicKeyInfo((ASN1Sequence)asymmkeyDERobj);
      DERBitString asymmkeyDER2encobj = keyInfo.getPublicKeyData();
      // Returns the BIT STRING content as it is, so the point keeps whatever prefix byte it was
      // encoded with, such as 0x04.
      byte[] xy_key_temp = asymmkeyDER2encobj.getBytes();
      return xy_key_temp;
   }

   static {
      // The static block runs after the sm2OID initializer, and every curve-selecting method
      // depends on these fields being set here.
      secp256r1OID = SECObjectIdentifiers.secp256r1;
      secp256k1OID = SECObjectIdentifiers.secp256k1;
      secp384r1OID = SECObjectIdentifiers.secp384r1;
      secp521r1OID = SECObjectIdentifiers.secp521r1;
      brainpoolP256r1OID = TeleTrusTObjectIdentifiers.brainpoolP256r1;
      brainpoolP384r1OID = TeleTrusTObjectIdentifiers.brainpoolP384r1;
   }
}
