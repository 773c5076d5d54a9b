package cn.com.talvevo.ida.util.pki.pkcs;

import cn.com.talvevo.ida.util.pki.PKIConstant;
import cn.com.talvevo.ida.util.pki.PKIException;
import cn.com.talvevo.ida.util.pki.Parser;
import cn.com.talvevo.ida.util.pki.asn1.ASN1Sequence;
import cn.com.talvevo.ida.util.pki.asn1.ASN1Set;
import cn.com.talvevo.ida.util.pki.asn1.DERBitString;
import cn.com.talvevo.ida.util.pki.asn1.DERObject;
import cn.com.talvevo.ida.util.pki.asn1.DERObjectIdentifier;
import cn.com.talvevo.ida.util.pki.asn1.DERPrintableString;
import cn.com.talvevo.ida.util.pki.asn1.DERSequence;
import cn.com.talvevo.ida.util.pki.asn1.DERSet;
import cn.com.talvevo.ida.util.pki.asn1.DERUTF8String;
import cn.com.talvevo.ida.util.pki.asn1.cfca.CFCACertificationRequestInfo;
import cn.com.talvevo.ida.util.pki.asn1.cfca.CFCATempPublicKeyInfo;
import cn.com.talvevo.ida.util.pki.asn1.cfca.util.CFCAUtil;
import cn.com.talvevo.ida.util.pki.asn1.pkcs.PKCSObjectIdentifiers;
import cn.com.talvevo.ida.util.pki.asn1.pkcs.pkcs10.CertificationRequest;
import cn.com.talvevo.ida.util.pki.asn1.pkcs.pkcs10.CertificationRequestInfo;
import cn.com.talvevo.ida.util.pki.asn1.x509.AlgorithmIdentifier;
import cn.com.talvevo.ida.util.pki.asn1.x509.SubjectPublicKeyInfo;
import cn.com.talvevo.ida.util.pki.asn1.x509.X509Extensions;
import cn.com.talvevo.ida.util.pki.asn1.x509.X509Name;
import cn.com.talvevo.ida.util.pki.cipher.JCrypto;
import cn.com.talvevo.ida.util.pki.cipher.JKey;
import cn.com.talvevo.ida.util.pki.cipher.Mechanism;
import cn.com.talvevo.ida.util.pki.cipher.Session;
import cn.com.talvevo.ida.util.pki.encoders.Base64;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

public class PKCS10
{
	public static final String MD2_RSA = "MD2withRSAEncryption";

	public static final String MD5_RSA = "MD5withRSAEncryption";

	public static final String SHA1_RSA = "SHA1withRSAEncryption";

	public static final String SHA256_RSA = "SHA256withRSAEncryption";

	public static final String SHA384_RSA = "SHA384withRSAEncryption";

	public static final String SHA512_RSA = "SHA512withRSAEncryption";

	public static final String SHA1_DSA = "SHA1withDSA";

	public static final String SHA1_EC_DSA = "SHA1withECDSA";

	public static final String SHA224_EC_DSA = "SHA224withECDSA";

	public static final String SHA256_EC_DSA = "SHA256withECDSA";

	public static final String ED25519="ED25519";

	public static final String ED448="ED448";



	/**
	 * certificate request certificate subject
	 */
	private String subject = null;

	private X509Name x509Name = null;

	/**
	 * Requested public key
	 */
	private JKey pubKey = null;

	/**
	 * certificate request certificate package of attributes
	 */
	private ASN1Set attributes = null;

	/**
	 * Cipher cipher operation session
	 */
	private Session session = null;

	private boolean needVerify = false;

	private X509Name xSub=null;

	public static boolean LoadedConfigFile = false;

	public PKCS10(Session session)
	{
		if (session == null)
		{

			try {
				this.session = JCrypto.getInstance().openSession("JSOFT_LIB");
			} catch (Exception e) {
				// the default provider is required when no session is given
				throw new IllegalStateException("Failed to open the default session", e);
			}
		}
		else
		{
			this.session = session;
		}
	}

    /**
     * Generate a certificate signing request
     * <p>
     * @param sign_algor
     * @param subject
     * @param pk
     * @param attributes
     * @param signkey
     * @return
     * @throws PKIException
     */
    public CertificationRequest generateCertificationRequest(String sign_algor, String subject,
            JKey pk, ASN1Set attributes, JKey signkey) throws PKIException {

        Mechanism mechanism = new Mechanism(sign_algor);
        if(mechanism.isSignabled() == false) {
			throw new PKIException("8150", "Unsupported signature algorithm: "
					+ sign_algor);
        }

        this.subject = subject;
        this.pubKey = pk;
        this.attributes = attributes;


        AlgorithmIdentifier algoid = PKIConstant.getSignAlgorithmIdentifier(sign_algor);
        if(algoid == null){
			throw new PKIException("8173",
					"Failed to generate P10 application Unsupported signature algorithm " + sign_algor);
        }
        if(subject == null){
			throw new PKIException("8173",
					"Failed to generate P10 application Subject information must not be empty");
        }
        if(pk == null) {
			throw new PKIException("8173",
					"Failed to generate P10 application Public key must not be empty");
        }
        if(signkey == null) {
			throw new PKIException("8173",
					"Failed to generate P10 application The signature private key must not be empty");
        }

        X509Name x_subject = new X509Name(subject);
        SubjectPublicKeyInfo spki = Parser.key2SPKI(pk);
        CertificationRequestInfo csri = new CertificationRequestInfo(x_subject, spki, attributes);

        byte[] sourcedata = Parser.writeDERObj2Bytes(csri.getDERObject());

        byte[] signv = session.sign(mechanism, signkey, sourcedata);

        DERBitString signature = new DERBitString(signv);

        CertificationRequest csr = new CertificationRequest(csri, algoid, signature);

        return csr;
    }

    /**
     * Generate a certificate signing request byte array data
     * @param sign_algor
     * @param subject
     * @param pk
     * @param attributes
     * @param signkey
     * @return
     * @throws PKIException
     */
	public byte[] generateCertificationRequestData_DER(String sign_algor,String subject, JKey pk, ASN1Set attributes, JKey signkey)
			throws PKIException
	{
		CertificationRequest csr = generateCertificationRequest(sign_algor,subject,pk,attributes,signkey);

		DERObject obj = csr.getDERObject();

		return Parser.writeDERObj2Bytes(obj);
	}

    /**
     * Generate a certificate signing request byte array data
     * @param sign_algor
     * @param subject
     * @param pk
     * @param attributes
     * @param signkey
     * @return
     * @throws PKIException
     */
	public byte[] generateCertificationRequestData_B64(String sign_algor,String subject, JKey pk, ASN1Set attributes, JKey signkey)
			throws PKIException
	{
		CertificationRequest csr = generateCertificationRequest(sign_algor,subject,pk,attributes,signkey);

		DERObject obj = csr.getDERObject();
		return Base64.encode(Parser.writeDERObj2Bytes(obj));
	}

    /**
     * Load the certificate request
     * If the signature check failed, then throw PKIException
     * @param csr
     * @throws PKIException
     */
	public void load(CertificationRequest csr) throws PKIException{
        load(csr, "auto");
	}

    /**
     * Load the certificate request
     * <p>
     * @param csr
     * @param withV : true - need verify, false - no verify, otherwise the rule is read from the session configuration (verify if none is set)
     * @throws PKIException
     */
    public void load(CertificationRequest csr, String withV) throws PKIException {

        // First check that the signature algorithm is supported
        AlgorithmIdentifier algoid = csr.getSignatureAlgorithm();
        Mechanism mechanism = PKIConstant.getMechanismByDERObjectIdentifier(algoid);
        if(mechanism == null) {
			throw new PKIException("8173",
					"Failed to generate P10 application Unsupported signature algorithm "
							+ algoid.getObjectId().toString());
        }

        byte[] signature = csr.getSignature().getBytes();
        CertificationRequestInfo certri = csr.getCertificationRequestInfo();

        byte[] data = Parser.writeDERObj2Bytes(certri.getVerifyDERObject());

        SubjectPublicKeyInfo spki = certri.getSubjectPublicKeyInfo();

        pubKey = Parser.SPKI2Key(spki);

        needVerify = false;
        if ("false".equalsIgnoreCase(withV)) {
            needVerify = false;
        }else if("true".equalsIgnoreCase(withV)){
            needVerify = true;
        }else{
            if(session.getCfgTag()!=null){
                needVerify = session.getCfgTag().isVerifyP10Signature();
            }else{
			needVerify = true;
            }
        }

        if(needVerify) {

            boolean ves = session.verifySign(mechanism, pubKey, data, signature);
            if (false == ves) {
                throw new PKIException("8174", "parsing P10 application failed signature verification failed");
            }
        }

        xSub = certri.getSubject();

        x509Name =  certri.getSubject();

        Map rules = new HashMap();
        x509Name.setRules(rules);
        subject = certri.getSubject().toString();


        attributes = certri.getAttributes();
    }

    /**
     * Load the certificate request
     * If the signature check failed, then throw PKIException
     * @param csrdata
     * @throws PKIException
     */
	public void load(byte[] csrdata) throws PKIException
	{
        load(csrdata, "auto");
	}

    /**
     * Load the certificate request
     * <p>
     * @param csrdata
     * @param withV : true - need verify, false - no verify, otherwise the rule is read from the session configuration (verify if none is set)
     * @throws PKIException
     */
	public void load(byte[] csrdata, String withV) throws PKIException
	{
		byte[] p10data = Parser.decodePem(csrdata);
		if (Parser.isBase64Encode(p10data))
		{
			p10data = Base64.decode(p10data);
		}

		CertificationRequest csr = null;
		try
		{
			if (p10data[0] == 0x30)
			{
				DERObject object = Parser.writeBytes2DERObj(p10data);
				ASN1Sequence seq = (ASN1Sequence) object;
				csr = new CertificationRequest(seq);
			}
			else
			{
				throw new Exception();
			}
		}
		catch (Exception e)
		{
			throw new PKIException("8174", "parsing P10 application failed",
					new Exception("The PKCS10 CertificationRequest content error."));
		}

		load(csr, withV);
	}

	/**Generate request CA signing certificate
	 *
	 * @param sign_algor : Signature algorithm
	 * @param subject: subject information
	 * @param pk: Public
	 * @param attributes: attributes of request, can be set to null
	 * @param signkey: Private signature
	 * @return
	 * @throws PKIException
	 */
	public CertificationRequest generateCFCACertificationRequest(String sign_algor,String subject, JKey pk,ASN1Set attributes,JKey signkey)
			throws PKIException
	{
		Mechanism mechanism = new Mechanism(sign_algor);
		if(mechanism.isSignabled() == false) {
			throw new PKIException("8150", "Unsupported signature algorithm: "
					+ sign_algor);
		}

		this.subject = subject;
		this.pubKey = pk;
		this.attributes = attributes;


		AlgorithmIdentifier algoid = PKIConstant.getSignAlgorithmIdentifier(sign_algor);
		if(algoid == null){
			throw new PKIException("8173",
					"Failed to generate P10 application Unsupported signature algorithm " + sign_algor);
		}
		if(subject == null){
			throw new PKIException("8173",
					"Failed to generate P10 application Subject information must not be empty");
		}
		if(pk == null) {
			throw new PKIException("8173",
					"Failed to generate P10 application Public key must not be empty");
		}
		if(signkey == null) {
			throw new PKIException("8173",
					"Failed to generate P10 application The signature private key must not be empty");
		}

		X509Name x_subject = new X509Name(subject);
		SubjectPublicKeyInfo spki = Parser.key2SPKI(pk);
		CFCATempPublicKeyInfo tempPublicKey = CFCAUtil.paserSubjectPublicKeyInfo2CFCATempPublicKeyInfo(spki);

		CFCACertificationRequestInfo csri = new CFCACertificationRequestInfo(x_subject, spki,"111111",tempPublicKey, attributes);

		byte[] sourcedata = Parser.writeDERObj2Bytes(csri.getDERObject());

		byte[] signv = session.sign(mechanism, signkey, sourcedata);

		DERBitString signature = new DERBitString(signv);

		CertificationRequest csr = new CertificationRequest(csri, algoid, signature);

		return csr;
	}

	public byte[] generateCFCACertificationRequestData_DER(String sign_algor,String subject, JKey pk, ASN1Set attributes, JKey signkey)
			throws PKIException
	{
		CertificationRequest csr = generateCFCACertificationRequest(sign_algor,subject,pk,attributes,signkey);

		DERObject obj = csr.getDERObject();

		return Parser.writeDERObj2Bytes(obj);
	}

	public byte[] generateCFCACertificationRequestData_B64(String sign_algor,String subject, JKey pk, ASN1Set attributes, JKey signkey)
			throws PKIException
	{
		CertificationRequest csr = generateCFCACertificationRequest(sign_algor,subject,pk,attributes,signkey);

		DERObject obj = csr.getDERObject();
		return Base64.encode(Parser.writeDERObj2Bytes(obj));
	}

	/**
	 * Return to P10 package of attributes
	 * 
	 * @return ASN1Set P10 package of attributes 
	 */
	public ASN1Set getAttributes()
	{
		return attributes;
	}

	/**
	 * Get the extended information request a certificate
	 * <p>
	 * @return
	 */
	public X509Extensions getX509Extensions()
	{

		if (attributes == null)
			return null;

		Enumeration attlist = attributes.getObjects();
		X509Extensions extensions = null;

		while (attlist.hasMoreElements())
		{
			Object listobj = attlist.nextElement();
			if (!(listobj instanceof DERSequence))
			{
				continue;
			}
			DERSequence derSeq = (DERSequence) listobj;
			if (derSeq.size() >= 2)
			{
				DERObjectIdentifier derOid = (DERObjectIdentifier) derSeq.getObjectAt(0);
				if (PKCSObjectIdentifiers.pkcs_9_at_extensionRequest.equals(derOid))
				{
					extensions = X509Extensions.getInstance(((DERSet) derSeq.getObjectAt(1)).getObjects()
							.nextElement());
					break;
				}
			}
		}
		return extensions;
	}

	public X509Name getX509NameSubject(){
		if(x509Name==null){
			return new X509Name(subject);
		}

		return x509Name;
	}

	/**
	 * Get the certificate request public key
	 * <p>
	 * @return
	 */
	public JKey getPubKey()
	{
		return pubKey;
	}

	/**
	 * Get the certificate request subject
	 * <p>
	 * @return
	 */
	public String getSubject()
	{
		return subject;
	}

	/**
	 * Check subject rules
	 * @return true if the C attribute is a PrintableString and all other attributes are UTF8Strings, else false
	 */
	public boolean checkSubRules(){
		Enumeration e = ((ASN1Sequence)xSub.getDERObject()).getObjects();
		while(e.hasMoreElements()){
			ASN1Set sets = (ASN1Set)e.nextElement();
			for(int i=0;i<sets.size();i++){
				ASN1Sequence seq = (ASN1Sequence)sets.getObjectAt(i);
				if(X509Name.C.equals(seq.getObjectAt(0))){
					if(!(seq.getObjectAt(1) instanceof DERPrintableString)){
						return false;
					}
				}else{
					if(!(seq.getObjectAt(1) instanceof DERUTF8String)){
						return false;
					}
				}

			}
		}
		return true;
	}
}
