package cn.com.talvevo.ida.util.pki.pkcs;

import cn.com.talvevo.ida.util.pki.PKIException;
import cn.com.talvevo.ida.util.pki.Parser;
import cn.com.talvevo.ida.util.pki.asn1.ASN1InputStream;
import cn.com.talvevo.ida.util.pki.asn1.ASN1OctetString;
import cn.com.talvevo.ida.util.pki.asn1.ASN1Sequence;
import cn.com.talvevo.ida.util.pki.asn1.DERObjectIdentifier;
import cn.com.talvevo.ida.util.pki.asn1.pkcs.PKCSObjectIdentifiers;
import cn.com.talvevo.ida.util.pki.asn1.pkcs.pkcs7.ContentInfo;
import cn.com.talvevo.ida.util.pki.asn1.pkcs.pkcs7.IssuerAndSerialNumber;
import cn.com.talvevo.ida.util.pki.asn1.pkcs.pkcs7.SignedData;
import cn.com.talvevo.ida.util.pki.asn1.pkcs.pkcs7.SignerInfo;
import cn.com.talvevo.ida.util.pki.asn1.x509.X509Name;
import cn.com.talvevo.ida.util.pki.cert.X509Cert;
import cn.com.talvevo.ida.util.pki.cipher.JKey;
import cn.com.talvevo.ida.util.pki.cipher.Mechanism;
import cn.com.talvevo.ida.util.pki.cipher.Session;
import cn.com.talvevo.ida.util.pki.encoders.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.math.BigInteger;

/**
 * Parsing and verification of PKCS7 signed data packets
 */
public class PKCS7SignedData
{
	/**
	 * Cipher cipher operation session
	 */
	private Session session = null;

	/**
	 * Signature package
	 */
	private SignedData signedData = null;

	/**
	 * For signing packet processing, a signature package for the parsing.
	 * <p>
	 * load(byte[] pkcs7_data) <br>
	 * load(String filename) <br>
	 */
	public PKCS7SignedData(Session session)
	{
		this.session = session;
	}

	/**
	 * Signature package data to be parsed
	 * 
	 * Carry out parsing of the signature packet, If the parse fails, it will
	 * throw PKIException
	 *
	 * @param pkcs7_data
	 *            Signature packet data
	 * @throws PKIException
	 */
	public void load(byte[] pkcs7_data) throws PKIException
	{
		byte[] p7data = Parser.decodePem(pkcs7_data);
		if (Parser.isBase64Encode(p7data))
		{
			p7data = Base64.decode(p7data);
		}

		InputStream is = new ByteArrayInputStream(p7data);
		load(is);
	}

	/**
	 * Signature package data to be parsed
	 *
	 * @param pkcs7_SignedData
	 *            signed packet
	 */
	public void load(SignedData pkcs7_SignedData)
	{
		this.signedData = pkcs7_SignedData;
	}

	/**
	 * Signature package data to be parsed
	 * 
	 * @param filename
	 *            signed packet file path and name
	 * @throws PKIException
	 */
	public void load(String filename) throws PKIException
	{
		byte[] p7data = null;
		try
		{
			FileInputStream fis = new FileInputStream(filename);
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			byte[] tmpBuf = new byte[4096];
			int len;
			while ((len = fis.read(tmpBuf)) != -1)
			{
				bout.write(tmpBuf, 0, len);
			}
			p7data = bout.toByteArray();
			fis.close();
		}
		catch (Exception e)
		{
			throw new PKIException("8175", "parsing PKCS7 signature packet failed", e);
		}

		load(p7data);
	}

	/**
	 * Signature package data to be parsed
	 *
	 * @param inStream
	 *            signed packet input flow
	 * @throws PKIException
	 */
	public void load(InputStream inStream) throws PKIException
	{
		SignedData signedData;
		ASN1InputStream disASN = new ASN1InputStream(inStream);
		try
		{
			signedData = SignedData.getInstance(ContentInfo.getInstance((ASN1Sequence) disASN.readObject()).getContent());
			inStream.close();
			disASN.close();
		}
		catch (Exception e)
		{
			throw new PKIException("8175", "parsing PKCS7 signature packet failed", e);
		}
		catch (Throwable e)
		{
			throw new PKIException("8175", "parsing PKCS7 signature packet failed", new Exception(e));
		}
		this.signedData = signedData;
	}

	/**
	 * Obtaining a signed packet (DER encoded) raw data
	 * Signature package of the signature is included in the content.
	 * If the signature check failed, then throw PKIException
	 * @param x509Cert
	 * @return
	 * @throws PKIException
	 */
	public byte[] getContent(X509Cert x509Cert) throws PKIException
	{
		byte[] sourceData;

		// Data
		ContentInfo dataInfo = this.signedData.getContentInfo();

		// Signature package of the signature mode
		if ((!dataInfo.getContentType().equals(PKCSObjectIdentifiers.data))
				&& !dataInfo.getContentType().equals(PKCSObjectIdentifiers.id_ct_TSTInfo))
		{
			sourceData = Parser.writeDERObj2Bytes(dataInfo.getContent().getDERObject());
		}
		else
		{
			if (dataInfo.getContent() == null)
			{
				throw new PKIException("8175", "parsing PKCS7 signature packet failed parsing PKCS7 signature packet failed",
						new Exception("no sourceData to be verify."));
			}
			sourceData = ((ASN1OctetString) dataInfo.getContent()).getOctets();
		}

		// Only the first signer is verified
		SignerInfo signerInfo = SignerInfo.getInstance(this.signedData.getSignerInfos().getObjectAt(0));
		if (!verifySignerInfo(sourceData, signerInfo, x509Cert))
		{
			throw new PKIException("8175", "parsing PKCS7 signature packet failed Verification PKCS7 signature failed");
		}

		return sourceData;
	}

	/**
	 * Check signature
	 * @param sourceData
	 * @param signerInfo
	 * @param x509Cert
	 * @return true:ok,false:failed
	 */
	public boolean verifySignerInfo(byte[] sourceData, SignerInfo signerInfo, X509Cert x509Cert)
	{
		String issuer;
		BigInteger certSN;

		try
		{
			issuer = x509Cert.getIssuer();
			certSN = x509Cert.getSerialNumber();

			X509Name x509Name = new X509Name(issuer);
			IssuerAndSerialNumber issuerAndSerialNumber = new IssuerAndSerialNumber(x509Name, certSN);

			if (!issuerAndSerialNumber.equals(signerInfo.getIssuerAndSerialNumber()))
				return false;

			DERObjectIdentifier digEncAlgId = signerInfo.getDigestEncryptionAlgorithm().getObjectId();

			if (!(digEncAlgId.equals(PKCSObjectIdentifiers.rsaEncryption)||digEncAlgId.equals(PKCSObjectIdentifiers.SM2))){
				return false;
			}
			signerInfo.getDigestEncryptionAlgorithm().getObjectId();
			// Digest algorithm
			DERObjectIdentifier digestAlgId = signerInfo.getDigestAlgorithm().getObjectId();

			Mechanism mechanism;

			if (digestAlgId.equals(PKCSObjectIdentifiers.md2))
			{
				// MD2
				return false;
			}
			else if (digestAlgId.equals(PKCSObjectIdentifiers.md5))
			{
				// MD5
				return false;
			}
			else if (digestAlgId.equals(PKCSObjectIdentifiers.sha1))
			{
				// SHA1
				mechanism = new Mechanism(PKCS10.SHA1_RSA);
			}

			else if (digestAlgId.equals(PKCSObjectIdentifiers.SM3)||digestAlgId.equals(PKCSObjectIdentifiers.SM2)||digestAlgId.equals(PKCSObjectIdentifiers.SM2_SIGN) ||digestAlgId.equals(PKCSObjectIdentifiers.SM2_CHANGE) )
			{
				// SM3
				mechanism = new Mechanism("SM3withSM2Encryption");
			}

			else if (digestAlgId.equals(PKCSObjectIdentifiers.sha224))
			{
				// SHA224
				mechanism = new Mechanism("SHA224withRSAEncryption");
			}
			else if (digestAlgId.equals(PKCSObjectIdentifiers.sha256))
			{
				// SHA256
				mechanism = new Mechanism(PKCS10.SHA256_RSA);
			}
			else if (digestAlgId.equals(PKCSObjectIdentifiers.sha384))
			{
				// SHA384
				mechanism = new Mechanism(PKCS10.SHA384_RSA);
			}
			else if (digestAlgId.equals(PKCSObjectIdentifiers.sha512))
			{
				// SHA512
				mechanism = new Mechanism(PKCS10.SHA512_RSA);
			}
			else
			{
				return false;
			}

			byte[] signature = signerInfo.getEncryptedDigest().getOctets();

			// Use high-level signature
			JKey publicKey = x509Cert.getPublicKey();
			boolean valRet = this.session.verifySign(mechanism, publicKey, sourceData, signature);

			return valRet;
		}
		catch (Exception e)
		{
			return false;
		}
	}

	/**
	 * Check signature
	 * @param sourceData
	 * @param signerInfo
	 * @param x509Cert
	 * @return true:ok,false:failed
	 */
	public boolean verifySignerInfo(InputStream sourceData, SignerInfo signerInfo, X509Cert x509Cert)
	{
		byte[] signature = null;

		String issuer;
		BigInteger certSN;

		try
		{
			issuer = x509Cert.getIssuer();
			certSN = x509Cert.getSerialNumber();

			X509Name x509Name = new X509Name(issuer);
			IssuerAndSerialNumber issuerAndSerialNumber = new IssuerAndSerialNumber(x509Name, certSN);

			if (!issuerAndSerialNumber.equals(signerInfo.getIssuerAndSerialNumber()))
				return false;

			// Digital signature algorithm
			DERObjectIdentifier digEncAlgId = signerInfo.getDigestEncryptionAlgorithm().getObjectId();
			if (!(digEncAlgId.equals(PKCSObjectIdentifiers.rsaEncryption)||digEncAlgId.equals(PKCSObjectIdentifiers.SM2)))
			{
				return false;
			}

			DERObjectIdentifier digestAlgId = signerInfo.getDigestAlgorithm().getObjectId();

			Mechanism mechanism;

			if (digestAlgId.equals(PKCSObjectIdentifiers.md2))
			{
				// MD2
				return false;
			}
			else if (digestAlgId.equals(PKCSObjectIdentifiers.md5))
			{
				// MD5
				return false;
			}
			else if (digestAlgId.equals(PKCSObjectIdentifiers.sha1))
			{
				// SHA1
				mechanism = new Mechanism(PKCS10.SHA1_RSA);
			}
			else if (digestAlgId.equals(PKCSObjectIdentifiers.SM3)||digestAlgId.equals(PKCSObjectIdentifiers.SM2)||digestAlgId.equals(PKCSObjectIdentifiers.SM2_SIGN) ||digestAlgId.equals(PKCSObjectIdentifiers.SM2_CHANGE) )
			{
				// SM3sm2
				mechanism = new Mechanism("SM3withSM2Encryption");
			}
			else if (digestAlgId.equals(PKCSObjectIdentifiers.sha224))
			{
				// SHA224
				mechanism = new Mechanism("SHA224withRSAEncryption");
			}
			else if (digestAlgId.equals(PKCSObjectIdentifiers.sha256))
			{
				// SHA256
				mechanism = new Mechanism(PKCS10.SHA256_RSA);
			}
			else if (digestAlgId.equals(PKCSObjectIdentifiers.sha384))
			{
				// SHA384
				mechanism = new Mechanism(PKCS10.SHA384_RSA);
			}
			else if (digestAlgId.equals(PKCSObjectIdentifiers.sha512))
			{
				// SHA512
				mechanism = new Mechanism(PKCS10.SHA512_RSA);
			}
			else
			{
				return false;
			}

			signature = signerInfo.getEncryptedDigest().getOctets();

			// Use high-level signature
			JKey publicKey = x509Cert.getPublicKey();
			boolean valRet = this.session.verifySign(mechanism, publicKey, sourceData, signature);

			return valRet;
		}
		catch (Exception e)
		{
			return false;
		}
	}

	/**
	 * verify PKCS7 SignedData
	 * @param x509Cert
	 * @return boolean
	 * @throws PKIException
	 */
	public boolean verifyP7SignedData(X509Cert x509Cert) throws PKIException
	{
		byte[] sourceData;

		// Data
		ContentInfo dataInfo = this.signedData.getContentInfo();
		// Signature package of the signature mode
		if ((!dataInfo.getContentType().equals(PKCSObjectIdentifiers.data))
				&& !dataInfo.getContentType().equals(PKCSObjectIdentifiers.id_ct_TSTInfo))
		{
			sourceData = Parser.writeDERObj2Bytes(dataInfo.getContent().getDERObject());
		}
		else
		{
			if (dataInfo.getContent() == null)
			{
				throw new PKIException("8175", "parsing PKCS7 signature packet failed parsing PKCS7 signature packet failed",
						new Exception("no sourceData to be verify."));
			}
			sourceData = ((ASN1OctetString) dataInfo.getContent()).getOctets();
		}

		SignerInfo signerInfo = SignerInfo.getInstance(this.signedData.getSignerInfos().getObjectAt(0));

		return verifySignerInfo(sourceData, signerInfo, x509Cert);
	}
	
	/**
	 * verify PKCS7 SignedData against detached source data
	 * @param sourceData
	 * @param x509Cert
	 * @return boolean
	 */
	public boolean verifyP7SignedData(byte[] sourceData, X509Cert x509Cert)
	{
		this.signedData.getContentInfo();

		SignerInfo signerInfo = SignerInfo.getInstance(this.signedData.getSignerInfos().getObjectAt(0));

		return verifySignerInfo(sourceData, signerInfo, x509Cert);
	}

	public boolean verifyP7SignedData(InputStream sourceData, X509Cert x509Cert)
	{
		this.signedData.getContentInfo();

		SignerInfo signerInfo = SignerInfo.getInstance(this.signedData.getSignerInfos().getObjectAt(0));

		return verifySignerInfo(sourceData, signerInfo, x509Cert);
	}
}
