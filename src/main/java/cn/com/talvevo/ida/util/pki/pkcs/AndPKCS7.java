/*
 * Adds counter-signatures to an existing PKCS#7 signed-data message, and verifies messages that
 * carry them. genP7_SignObj loads the stored bytes with PKCS7 and digests the first SignerInfo's
 * signature value for each P7Param. It signs authenticated attributes that include that digest,
 * then appends the new SignerInfos as one counterSignature attribute in the first signer's
 * unauthenticated attributes. It then rebuilds SignedData around the changed signer. verifyP7Sign
 * checks the main signature through PKCS7, then checks each counter-signature against the same
 * digest binding. p7data and session must be set first, through the constructor, the setters or
 * the overloads that take them.
 */
package cn.com.talvevo.ida.util.pki.pkcs;

import cn.com.talvevo.ida.util.pki.PKIException;
import cn.com.talvevo.ida.util.pki.Parser;
import cn.com.talvevo.ida.util.pki.asn1.ASN1EncodableVector;
import cn.com.talvevo.ida.util.pki.asn1.ASN1Set;
import cn.com.talvevo.ida.util.pki.asn1.DERGeneralizedTime;
import cn.com.talvevo.ida.util.pki.asn1.DERObject;
import cn.com.talvevo.ida.util.pki.asn1.DERObjectIdentifier;
import cn.com.talvevo.ida.util.pki.asn1.DEROctetString;
import cn.com.talvevo.ida.util.pki.asn1.DERSequence;
import cn.com.talvevo.ida.util.pki.asn1.DERSet;
import cn.com.talvevo.ida.util.pki.asn1.DERUTCTime;
import cn.com.talvevo.ida.util.pki.asn1.cms.Attribute;
import cn.com.talvevo.ida.util.pki.asn1.cms.CMSAttributes;
import cn.com.talvevo.ida.util.pki.asn1.pkcs.PKCSObjectIdentifiers;
import cn.com.talvevo.ida.util.pki.asn1.pkcs.pkcs7.ContentInfo;
import cn.com.talvevo.ida.util.pki.asn1.pkcs.pkcs7.SignedData;
import cn.com.talvevo.ida.util.pki.asn1.pkcs.pkcs7.SignerInfo;
import cn.com.talvevo.ida.util.pki.asn1.x509.AlgorithmIdentifier;
import cn.com.talvevo.ida.util.pki.cert.X509Cert;
import cn.com.talvevo.ida.util.pki.cipher.Mechanism;
import cn.com.talvevo.ida.util.pki.cipher.Session;
import cn.com.talvevo.ida.util.pki.cipher.param.P7Param;
import cn.com.talvevo.ida.util.pki.cipher.param.p7signInfo;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.SimpleTimeZone;

public class AndPKCS7{
    
    /**
     * Optional pattern used by getSignTime and getUTCSignTime in place of their defaults. Both
     * methods set its time zone to UTC on every call, so a formatter passed in here is modified.
     */
    SimpleDateFormat dateF;
	private Session session = null;
	private byte[]  p7data =null;
	
	/**
	 * Parser for the most recent load; replaced on each genP7_SignObj or verifyP7Sign call.
	 */
	PKCS7 p7 =null;
	/**
	 * Content of the message last loaded by genP7_SignObj.
	 */
	ContentInfo cntInfo = null;
	
	public AndPKCS7(){
		
	}
		
	public AndPKCS7(byte[] pdata,Session aSession){
		
		 session=aSession;
		p7data=pdata;
	}

	public void setSession(Session aSession){
		
		session=aSession;
		
	}
	public void setData(byte[] data){
		
		p7data=data;
		
	}
	
	/*return p7 byte array
	 * @param pdata :p7 data
	 * @param aSession :session
	 * @param signParam   signer info 
	 */
	public byte[] genP7_Sign(byte[] pdata,Session aSession,P7Param[] signParam) throws PKIException{
		
		DERObject obj=this.genP7_SignObj(pdata, aSession, signParam);
		
		return Parser.writeDERObj2Bytes(obj);
	}	
	
	/*return p7 object
	 * @param pdata :p7 data
	 * @param aSession :session
	 * @param signParam   signer info 
	 */
	public DERObject genP7_SignObj(byte[] pdata,Session aSession,P7Param[] signParam) throws PKIException{
		
		// Stores the arguments in the fields, so later calls such as verifyP7Sign or GetP7Cnt work
		// on the same data and session.
		session=aSession;
	     p7data=pdata;
	     return this.genP7_SignObj(signParam);
	}	
	
	/*resign p7
	 * signParam   signer info 
	 */
	public byte[] genP7_Sign(P7Param[] signParam) throws PKIException{
		DERObject obj=this.genP7_SignObj(signParam);
		
		return Parser.writeDERObj2Bytes(obj);
	}
	
	/*resign p7
	 * signParam   signer info 
	 */
	@SuppressWarnings("unchecked")
	public DERObject genP7_SignObj(P7Param[] signParam) throws PKIException{
		if(p7data==null||session==null){
			throw new PKIException("8216","The parameter is incomplete, need session or p7 data.");
		
		}
		p7 = new PKCS7(session);
		p7.load(p7data);
		
		cntInfo = p7.getCntInfo();
		if(cntInfo==null){
			throw new PKIException("8216","The parameter is incomplete, load p7 data error.");
		
		}
		// Type code 2 is the one treated as signed data here; the same code is passed to
		// GetTypeOid when the result is written.
		if(p7.GetType()!=2){
			throw new PKIException("8216","The parameter is incomplete, p7 is not signData.");
			
		}
      SignedData sData = SignedData.getInstance(cntInfo.getContent().getDERObject());  
      
      // Collects the existing certificates followed by each counter-signer's certificates.
      // Duplicates are not removed, and when there are none the certificates field is written as
      // null.
      ASN1EncodableVector v = new ASN1EncodableVector();
		//old certs
		ASN1Set certs=sData.getCertificates();
		for (int i=0;certs!=null&&i<certs.size();i++){
			v.add(certs.getObjectAt(i));
		}
		
		for (int i=0;i<signParam.length;i++){
			X509Cert[] xcerts=signParam[i].GetSignCerts();
			for(int j=0;xcerts!=null&&j<xcerts.length;j++){
				v.add(xcerts[j].getCertStructure());
			}
			
		}
		DERSet certSet=null;
		if(v.size()!=0){
			certSet= new DERSet(v);
		}
        
		ASN1Set sInfo_s=sData.getSignerInfos();
		// Only the first SignerInfo is counter-signed; any others are copied unchanged after it.
		SignerInfo sInfo=SignerInfo.getInstance(sInfo_s.getObjectAt(0));
		/*要添加的SI属性*/
		if(sInfo==null){
			throw new PKIException("8216","The parameter is incomplete, SignerInfo error.");
			
		}
		///////////////////////////////////////////////////
		//生成 verify p7
		//////////////////////////////////////////////////
		ASN1EncodableVector newUnauths = new ASN1EncodableVector();
		ASN1EncodableVector tempvt = new ASN1EncodableVector();
		
		/******用时间生成signTime 属性***************/
		Attribute time_attr = this.getSignTimeAttr(this.getUTCSignTime(null)); 
		for (int i = 0; i < signParam.length; i++) {
			
			if(signParam[i].GetPrvKey()==null||signParam[i].GetSignMech() == null){
				throw new PKIException("8216","The parameter is incomplete");
			}
			
			
			Mechanism digestMech =Mechanism.signMech2DigMech(signParam[i].GetSignMech());
			// The counter-signature covers the first signer's signature value. That value is
			// digested with the digest part of each counter-signer's mechanism and stored as the
			// messageDigest attribute, which verifyP7Sign later recomputes to bind the two
			// signatures.
			byte[] md =session.digest(digestMech, sInfo.getEncryptedDigest().getOctets());
			//设置messageDigest属性
			Attribute md_attr=new Attribute(CMSAttributes.messageDigest,new DERSet(new DEROctetString(md)));
			
			// Attribute order is contentType, signingTime, messageDigest. The same array is put on
			// the P7Param through setAuthData before GetSignerInfo builds the SignerInfo from it,
			// and its DER encoding is the input that gets signed.
			DERObject[] auth=new DERObject[3];
			auth[0]=this.getCntTypeAttr(signParam[i].GetSignMech()).getDERObject();
			auth[1]=time_attr.getDERObject();
			auth[2]=md_attr.getDERObject();
			
			signParam[i].setAuthData(auth);
			//计算摘要值
			DERObjectIdentifier digestoid = p7.Sign2DigOid(signParam[i].GetSignMech());
			 AlgorithmIdentifier aId =	new AlgorithmIdentifier(digestoid);
			 byte[] sign_input = p7.AuthData2bytes(auth);
			
			//生成签名
			byte[] signout=session.sign(signParam[i].GetSignMech(),signParam[i].GetPrvKey(),sign_input);
			// A null signature from the session aborts the whole call with error 8213; nothing is
			// partially written.
			if(signout==null){
				
				throw new PKIException("8213","Generated P7 structure failed");
			}
			SignerInfo si_temp= p7.GetSignerInfo(signParam[i],signout);
			tempvt.add(si_temp);
		    
		}

		DERSet verfySigner=new DERSet(tempvt);
		
		// The counterSignature attribute is a sequence of its OID and a set of the new
		// SignerInfos; getConterSignInfos reads element 1 of this shape.
		ASN1EncodableVector vt1 = new ASN1EncodableVector();
		vt1.add(PKCSObjectIdentifiers.pkcs9_at_counterSignature);
		vt1.add(verfySigner);
		//原有UNAuth
		ASN1Set oldUnauths = ASN1Set.getInstance(sInfo.getUnauthenticatedAttributes());

		// Earlier unauthenticated attributes, including counter-signatures from previous runs, are
		// kept and the new attribute is appended after them. Each call therefore adds one more
		// counterSignature attribute.
		if(oldUnauths!=null)
		for (int i = 0; i < oldUnauths.size(); i++) {
			newUnauths.add(oldUnauths.getObjectAt(i));
		}
		//添加验证者信息
		DERSequence nuSigners = new DERSequence(vt1);
		newUnauths.add(nuSigners);
		DERSet nUnauths =new DERSet(newUnauths);
		
		// Every field of the first signer is copied except the unauthenticated attributes, which
		// are not covered by its signature, so that signature stays valid.
		SignerInfo sInfo_p=new SignerInfo(sInfo.getVersion(),sInfo.getIssuerAndSerialNumber(),
								                   sInfo.getDigestAlgorithm(),sInfo.getAuthenticatedAttributes(),
			                                        sInfo.getDigestEncryptionAlgorithm(),sInfo.getEncryptedDigest(),
			                                            nUnauths);
		ASN1EncodableVector vsis= new ASN1EncodableVector();
		vsis.add(sInfo_p);
		
		//添加以前的签名者信息
		for(int i=1;i<sInfo_s.size();i++){
			vsis.add(sInfo_s.getObjectAt(i));
		}
		DERSet nsigners = new DERSet(vsis);

		// Version, digest algorithms, content and CRLs are copied; only certificates and signer
		// infos change.
		SignedData signData = new SignedData(sData.getVersion(),
		                                       sData.getDigestAlgorithms(),
		                                            sData.getContentInfo(),certSet,
		                                          sData.getCRLs(),nsigners);
		   
		   
	      ContentInfo ainfo = new ContentInfo(p7.GetTypeOid(2),signData);
	      return ainfo.getDERObject();

	}
	
	/* get original p7data
	 * @return P7Param
	 */
	public P7Param GetP7Cnt() throws PKIException{
		if(p7data==null||session==null){
			throw new PKIException("8216","The parameter is incomplete, need session or p7 data.");
		
		}
		// Parses with a fresh PKCS7, leaving the p7 field untouched.
		PKCS7 pkcs = new PKCS7(session);
		pkcs.load(p7data);
		
		if(pkcs.GetType()!=2){
			throw new PKIException("8216","The parameter is incomplete, p7 is not signData.");
			
		}
		return pkcs.GetP7Cnt();
	}
	
	/* verity p7
	 * @param org_p7data :original data
	 * @param signCert: sign Certs
	 * @return boolean
	 */
	public boolean verifyP7Sign(byte[] org_p7data,X509Cert[] signCert) throws PKIException{
		
		if(p7data==null||session==null){
			throw new PKIException("8216","The parameter is incomplete, need session or p7 data.");
		
		}
		p7 = new PKCS7(session);
		p7.load(p7data);
		
		
		if(p7.GetType()!=2){
			throw new PKIException("8216","The parameter is incomplete, p7 is not signData.");
			
		}
		// The main signature is checked first; a false result ends verification before any
		// counter-signature is examined.
		boolean f=p7.verifyP7Sign(org_p7data,signCert);
        if(f==false)
        	return f;
		
       P7Param p7p= p7.GetP7Cnt();
       p7signInfo[] psi= p7p.GetSignInfos();
       DERObject[]  unauths = psi[0].getUnauths();
		// When getUnauths yields null, an exception is raised rather than false, so a message
		// without counter-signatures cannot pass this method.
		if(unauths==null){
			throw new PKIException("8216","The parameter is incomplete, parse unauth data.");
			
		}	
		X509Cert[] verCert_p = signCert;
	 	// Every unauthenticated attribute is treated as a counterSignature sequence; one that does
	 	// not parse as a sequence raises an exception.
	 	for(int i=0;i<unauths.length;i++){
	 		DERSequence dsq = (DERSequence) DERSequence.getInstance(unauths[i]);
	 		if(dsq==null){
				throw new PKIException("8216","The parameter is incomplete, parse unauth data.");
				
			}
	 		p7signInfo[] vps=this.getConterSignInfos(dsq);
	 		//签名属性
	 		DERObject[] data =vps[0].getAuths();
	 		
	 		//sign value
	 		byte[] signvalue =vps[0].getSignature();
	 	
	 		if(p7p.GetSignCerts()==null&&verCert_p==null){
	 			throw new PKIException("8216","The parameter is incomplete, no certs to verify");
	     	}
	 		
	 		// Certificates embedded in the message take precedence over signCert for every
	 		// counter-signer.
	 		if(p7p.GetSignCerts()!=null)
	 		verCert_p = p7p.GetSignCerts();
	 		

	 		for(int j=0;j<vps.length;j++){
			    Mechanism mech = new Mechanism(vps[j].getSignMech());
			    String vSN =vps[j].getSn();
			    // Finds the certificate whose serial number, rendered by toString(16), equals the
			    // counter-signer's sn text. If there is no match, an exception is raised instead
			    // of returning false.
			    int k=0;
			    for (;k<verCert_p.length;k++){
			    	if(vSN.equals(verCert_p[k].getSerialNumber().toString(16))){
			    		break;
			    	}
			    }
			    
			    if(k>=verCert_p.length)
			    	throw new PKIException("8216","The parameter is incomplete,no cert to verify.");
	    		
	 			byte[] vd_pdf =  p7.AuthData2bytes(vps[j].getAuths());
	 			// Rebuilds the messageDigest attribute from the first signer's signature and
	 			// requires a byte-for-byte equal attribute among the counter-signer's
	 			// authenticated attributes. Without one, the counter-signature is not tied to this
	 			// message and false is returned.
	 			byte[] md_enc = Parser.writeDERObj2Bytes(new Attribute(CMSAttributes.messageDigest,
	 					new DERSet(new DEROctetString(session.digest(Mechanism.signMech2DigMech(mech), psi[0].getSignature())))).getDERObject());
	 			boolean bound=false;
	 			for(int a=0;a<vps[j].getAuths().length;a++){
	 				if(Arrays.equals(md_enc, Parser.writeDERObj2Bytes(vps[j].getAuths()[a])))
	 					bound=true;
	 			}
	 			if(!bound)
	 				return false;
			    
	 			
	 		   // The signature is checked over the DER encoding of the authenticated attributes,
	 		   // matching what genP7_SignObj signs.
	 		   f=session.verifySign(mech, verCert_p[k].getPublicKey(), vd_pdf, vps[j].getSignature()); 
	 		   
	 		   if(f==false)
	 			   return false;
	 		}
	 	}

		// Reaching here means the main signature and every counter-signature in every attribute
		// passed.
		return f;
		
		
	}

	/**
	 * @return the dateF
	 */
	public SimpleDateFormat getDateF() {
		return this.dateF;
	}

	/**
	 * @param dateF the dateF to set
	 */
	public void setDateF(SimpleDateFormat dateF) {
		this.dateF = dateF;
	}
	
	/*time format 中没有毫秒
	 * @param date: = null(get current time)
	 * @return dateTime
	 */
    public DERGeneralizedTime getSignTime(Date date){
        // Without dateF the default pattern gives a four-digit-year GeneralizedTime string with no
        // fractional seconds. Forcing the formatter to UTC makes the literal Z accurate.
        SimpleDateFormat lDateFormat = this.dateF;
        if(lDateFormat==null)
            lDateFormat = new SimpleDateFormat("yyyyMMddHHmmss'Z'");
        SimpleTimeZone s = new SimpleTimeZone(0,"Z");
        lDateFormat.setTimeZone(s);
        
        String signTime_fdr=null;
        if(date!=null)
        	 signTime_fdr = lDateFormat.format(date);

        else
        	 signTime_fdr = lDateFormat.format(new Date());
        
        DERGeneralizedTime dateTime=null;
        if(signTime_fdr!=null)
        	 dateTime = new DERGeneralizedTime(signTime_fdr);
        
        return dateTime;
    }

    /*time format 中获得UTCTime
	 * @param date: = null(get current time)
	 * @return dateTime
	 */
	public DERUTCTime getUTCSignTime(Date date) {
        // Same steps as getSignTime but with a two-digit year, as UTCTime requires. A dateF set by
        // the caller replaces this pattern too, so it must produce UTCTime text.
        SimpleDateFormat lDateFormat = this.dateF;
        if(lDateFormat==null)
            lDateFormat = new SimpleDateFormat("yyMMddHHmmss'Z'");
        SimpleTimeZone s = new SimpleTimeZone(0,"Z");
        lDateFormat.setTimeZone(s);
        
        String signTime_fdr=null;
        if(date!=null)
        	 signTime_fdr = lDateFormat.format(date);

        else
        	 signTime_fdr = lDateFormat.format(new Date());
        
        DERUTCTime dateTime=null;
        if(signTime_fdr!=null)
        	 dateTime = new DERUTCTime(signTime_fdr);
        
        return dateTime;
	}
	
	/*get signTime Attribute DERObject
	 * @param DERUTCTime:signtime
	 * @return Attribute
	 */
	public Attribute getSignTimeAttr(DERUTCTime ASN1time ){
		
		// The signingTime attribute value is a one-element set holding the given time.
		ASN1EncodableVector vt = new ASN1EncodableVector();
		vt.add(ASN1time);
		DERSet value = new DERSet(vt);
		
		Attribute attr = new Attribute(PKCSObjectIdentifiers.pkcs9_at_signingTime,value);
		return attr;
	}
	
	/*get ContentType Attribute DERObject
	 * @param Mechanism:signer mechanism
	 * @return Attribute
	 */
	  public  Attribute getCntTypeAttr(Mechanism m) {
		   DERObjectIdentifier oid;
		        // gm_PKCS7_data is chosen only for the exact mechanism type string
		        // SM3withSM2Encryption; any other mechanism gets the plain data OID.
		        if ("SM3withSM2Encryption".equals(m.getMechanismType()))
		            oid = PKCSObjectIdentifiers.gm_PKCS7_data;
		        else
		            oid = PKCSObjectIdentifiers.data;
		        ASN1EncodableVector v = new ASN1EncodableVector();
		        v.add(oid);
		        DERSet value = new DERSet(v);

		        return new Attribute(PKCSObjectIdentifiers.pkcs9_at_contentType, value);
		    }
            /**
     * @param DERSequence:counter signature attribute
     * @return counter signer infos
     */
   public p7signInfo[] getConterSignInfos(DERSequence vPkcs7) throws PKIException{
	   // Element 0 of the sequence is the counterSignature OID and element 1 the set of
	   // SignerInfos. A PKCS7 built without a session is enough here because it only parses.
	   DERSet cnters = (DERSet) DERSet.getInstance(vPkcs7.getObjectAt(1));
	   PKCS7 tmp_p7 = new PKCS7();
	   return tmp_p7.parserSignInfos(cnters);
     }
	
	
}
