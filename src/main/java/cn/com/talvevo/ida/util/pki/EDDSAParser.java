/*
 * Identifies and converts Edwards and Montgomery curve keys (Ed25519, Ed448, X25519, X448).
 * convertEdKey classifies DER by element count and algorithm OID, and checkEdKey compares that
 * result with a key's declared type. The other methods either flatten an Ed25519 DER private key
 * or a raw public key into the same marker/length/hex layout that ECDSAParser uses, or build DER
 * bytes by concatenating fixed prefixes with raw key bytes. ECDSAParser calls createED25519PubKey
 * for its ED25519 key type.
 */
package cn.com.talvevo.ida.util.pki;

import cn.com.talvevo.ida.exception.PKI30ExceptionMessage;
import cn.com.talvevo.ida.util.pki.asn1.DERObject;
import cn.com.talvevo.ida.util.pki.asn1.DERSequence;
import cn.com.talvevo.ida.util.pki.asn1.ed.EDObjectIdentifiers;
import cn.com.talvevo.ida.util.pki.asn1.x509.AlgorithmIdentifier;
import cn.com.talvevo.ida.util.pki.asn1Ext.ASN1InputStream;
import cn.com.talvevo.ida.util.pki.asn1Ext.ASN1OctetString;
import cn.com.talvevo.ida.util.pki.asn1Ext.ASN1Sequence;
import cn.com.talvevo.ida.util.pki.asn1Ext.ASN1TaggedObject;
import cn.com.talvevo.ida.util.pki.asn1Ext.DERBitString;
import cn.com.talvevo.ida.util.pki.asn1Ext.DERObjectIdentifier;
import cn.com.talvevo.ida.util.pki.asn1Ext.DEROctetString;
import cn.com.talvevo.ida.util.pki.asn1Ext.DERTaggedObject;
import cn.com.talvevo.ida.util.pki.asn1Ext.x509.SubjectPublicKeyInfo;
import cn.com.talvevo.ida.util.pki.cipher.JKey;
import cn.com.talvevo.ida.util.pki.encoders.Hex;
import cn.com.talvevo.ida.util.pki.util.ArraysUtil;

import java.io.IOException;
import java.util.Enumeration;

public class EDDSAParser {
   /**
    * Prefix placed before the 32-byte point in ed_softKey2HardCustomKey; its three bytes match the
    * three bytes createED25519PriKey and createED25519PubKey strip from 35-byte public keys.
    */
   private static byte[] pad = new byte[]{(byte)4, (byte)65, (byte)4};

   public static JKey convertEdKey(byte[] keyData) throws PKIException {
      DERObject derObj = Parser.writeBytes2DERObj(keyData);
      // A two-element sequence is treated as a public key with the algorithm at index 0, and a
      // four-element sequence as a private key with the version first and the algorithm at index
      // 1. Any other size or a non-sequence is rejected with a separate error code.
      if(derObj instanceof DERSequence) {
         DERSequence seq = (DERSequence)derObj;
         if(seq.size() == 2) {
            AlgorithmIdentifier algorithmIdentifier = AlgorithmIdentifier.getInstance(seq.getObjectAt(0));
            if(algorithmIdentifier.getObjectId().equals(EDObjectIdentifiers.id_Ed25519)) {
               return new JKey("ED25519_Public", keyData);
            } else if(algorithmIdentifier.getObjectId().equals(EDObjectIdentifiers.id_Ed448)) {
               return new JKey("ED448_Public", keyData);
            } else if(algorithmIdentifier.getObjectId().equals(EDObjectIdentifiers.id_X25519)) {
               return new JKey("X25519_Public", keyData);
            } else if(algorithmIdentifier.getObjectId().equals(EDObjectIdentifiers.id_X448)) {
               return new JKey("X448_Public", keyData);
            } else {
               throw new PKIException(PKI30ExceptionMessage.PK30E0003, algorithmIdentifier.getObjectId().getId());
            }
         } else if(seq.size() == 4) {
            AlgorithmIdentifier algorithmIdentifier = AlgorithmIdentifier.getInstance(seq.getObjectAt(1));
            if(algorithmIdentifier.getObjectId().equals(EDObjectIdentifiers.id_Ed25519)) {
               return new JKey("ED25519_Private", keyData);
            } else if(algorithmIdentifier.getObjectId().equals(EDObjectIdentifiers.id_Ed448)) {
               return new JKey("ED448_Private", keyData);
            } else if(algorithmIdentifier.getObjectId().equals(EDObjectIdentifiers.id_X25519)) {
               return new JKey("X25519_Private", keyData);
            } else if(algorithmIdentifier.getObjectId().equals(EDObjectIdentifiers.id_X448)) {
               return new JKey("X448_Private", keyData);
            } else {
               throw new PKIException(PKI30ExceptionMessage.PK30E0003, algorithmIdentifier.getObjectId().getId());
            }
         } else {
            throw new PKIException(PKI30ExceptionMessage.PK30E0002);
         }
      } else {
         throw new PKIException(PKI30ExceptionMessage.PK30E0001);
      }
   }

   public static void checkEdKey(JKey infile) throws PKIException {
      // Re-derives the type from the key bytes, so a JKey labelled ED25519_Public but holding an
      // Ed448 or private structure is rejected.
      JKey realKey = convertEdKey(infile.getKey());
      if(!infile.getKeyType().equals(realKey.getKeyType())) {
         throw new PKIException(PKI30ExceptionMessage.PK30E0001, "key type is " + infile.getKeyType() + ", but real type in keyData is " + realKey.getKeyType());
      }
   }

   public static byte[] convertEDPriKey2HardKey(byte[] keyBytes) throws PKIException {
      ASN1InputStream bIn = new ASN1InputStream(keyBytes);

      cn.com.talvevo.ida.util.pki.asn1Ext.DERObject asymmkeyDERobj;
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

      DERBitString pubkey_temp = null;
      ASN1OctetString d_temp;

      try {
         if(!(asymmkeyDERobj instanceof ASN1Sequence)) {
            throw new PKIException("8137", "ed25519 private key format error");
         }

         ASN1Sequence seq = (ASN1Sequence)asymmkeyDERobj;
         Enumeration objs = seq.getObjects();
         // skip version
         objs.nextElement();
         cn.com.talvevo.ida.util.pki.asn1Ext.x509.AlgorithmIdentifier algorithmIdentifier = cn.com.talvevo.ida.util.pki.asn1Ext.x509.AlgorithmIdentifier.getInstance(objs.nextElement());
         if(!algorithmIdentifier.getObjectId().getId().equals(EDObjectIdentifiers.id_Ed25519.getId())) {
            throw new PKIException("8137", "ed25519 oid is error, this oid is " + algorithmIdentifier.getObjectId().getId());
         }

         // the private key octets are wrapped in a nested OCTET STRING
         d_temp = DEROctetString.getInstance(DEROctetString.fromByteArray(DEROctetString.getInstance(objs.nextElement()).getOctets()));

         while(objs.hasMoreElements()) {
            ASN1TaggedObject obj = DERTaggedObject.getInstance(objs.nextElement());
            // Tag 0 is skipped, tag 1 is read as an implicitly tagged BIT STRING public key, and
            // any other tag throws IllegalArgumentException, which is not converted to
            // PKIException.
            switch(obj.getTagNo()) {
            case 0:
               break;
            case 1:
               pubkey_temp = DERBitString.getInstance(obj, false);
               break;
            default:
               throw new IllegalArgumentException("unknown optional field in private key info");
            }
         }
      } catch (IOException e) {
         throw new PKIException("8137", "ed25519 private key format error");
      }

      // The '2' layout needs both halves, so a private key without a tag-1 public key is rejected.
      if(pubkey_temp == null) {
         throw new PKIException("8137", "ed25519 private key format error");
      }
      // Only d is hex-encoded; the public key bytes are copied raw. For a 32-byte d and a 32-byte
      // public key the result is 108 bytes: "64" at 2, hex d at 7..70, "32" at 71, raw key at
      // 76..107.
      byte[] d_xy = Hex.encode(d_temp.getOctets());
      byte[] xy = pubkey_temp.getBytes();
      byte[] key1 = new byte[12 + d_xy.length + xy.length];
      System.arraycopy("2".getBytes(), 0, key1, 0, "2".getBytes().length);
      byte[] len_d_temp = Integer.toString(d_xy.length).getBytes();
      byte[] len_d_xy = Integer.toString(xy.length).getBytes();
      System.arraycopy(len_d_temp, 0, key1, 2, len_d_temp.length);
      System.arraycopy(d_xy, 0, key1, 7, d_xy.length);
      System.arraycopy(len_d_xy, 0, key1, 7 + d_xy.length, len_d_xy.length);
      System.arraycopy(xy, 0, key1, 12 + d_xy.length, xy.length);
      return key1;
   }

   public static byte[] customData2SoftPublicKey(byte[] publickey) {
      // The algorithm identifier carries only the Ed25519 OID with no parameters, and the bytes go
      // into the BIT STRING without any prefix.
      cn.com.talvevo.ida.util.pki.asn1Ext.x509.AlgorithmIdentifier algId = new cn.com.talvevo.ida.util.pki.asn1Ext.x509.AlgorithmIdentifier(new DERObjectIdentifier(EDObjectIdentifiers.id_Ed25519.getId()));
      SubjectPublicKeyInfo pubKey = new SubjectPublicKeyInfo(algId, publickey);
      return pubKey.getDEREncoded();
   }

   public static byte[] ed_softKey2HardCustomKey(byte[] bs) {
      // Only the last 32 bytes are used as the point, whatever precedes them. With pad they form
      // 35 bytes, which hex-encode to 70 characters in an 82-byte '1' layout.
      byte[] point = ArraysUtil.copyOfRange(bs, bs.length - 32, bs.length);
      byte[] xy_key_temp = ArraysUtil.concat(pad, point);
      byte[] xy_key = Hex.encode(xy_key_temp);
      byte[] key = new byte[12 + xy_key.length];
      System.arraycopy("1".getBytes(), 0, key, 0, "1".getBytes().length);
      byte[] len_d_xy = Integer.toString(xy_key.length).getBytes();
      System.arraycopy(len_d_xy, 0, key, 2, len_d_xy.length);
      System.arraycopy(xy_key, 0, key, 7, xy_key.length);
      return key;
   }

   public static byte[] createED25519PriKey(byte[] priKeyBytes, byte[] pubKeyBytes) {
      byte[] header = Hex.decode("3051020101300506032B657004220420");
      byte[] midHeader = Hex.decode("812100");
      // A 35-byte public key is taken to carry the same 3-byte prefix that
      // ed_softKey2HardCustomKey adds, and this is removed. Other lengths are appended as they
      // are, after the header, the private bytes and the middle prefix.
      if(pubKeyBytes.length == 35) {
         byte[] tempPubKeyBytes = ArraysUtil.copyOfRange(pubKeyBytes, 3, pubKeyBytes.length);
         return ArraysUtil.concat(ArraysUtil.concat(header, priKeyBytes), ArraysUtil.concat(midHeader, tempPubKeyBytes));
      } else {
         return ArraysUtil.concat(ArraysUtil.concat(header, priKeyBytes), ArraysUtil.concat(midHeader, pubKeyBytes));
      }
   }

   public static byte[] createED25519PubKey(byte[] pubKeyBytes) {
      byte[] header = Hex.decode("302A300506032B6570032100");
      // As in createED25519PriKey, a 35-byte input loses its first three bytes; any other length
      // is appended to the header unchanged.
      if(pubKeyBytes.length == 35) {
         byte[] tempPubKeyBytes = ArraysUtil.copyOfRange(pubKeyBytes, 3, pubKeyBytes.length);
         return ArraysUtil.concat(header, tempPubKeyBytes);
      } else {
         return ArraysUtil.concat(header, pubKeyBytes);
      }
   }
}
