/*
 * Runs the GMTOTP scheme with an engine that encrypts the challenge with SM4 in CBC mode under a
 * 16-byte key and a zero IV. The final 16-byte ciphertext block becomes the value to truncate. Any
 * failure is reported as PK30E0203.
 */
package cn.com.talvevo.ida.util.otp;

import cn.com.talvevo.ida.exception.PKI30ExceptionMessage;
import cn.com.talvevo.ida.util.pki.PKIException;
import cn.com.talvevo.ida.util.pki.cipher.softsm.SM4;
import cn.com.talvevo.ida.util.pki.cipher.softsm.Sm4_Context;
import cn.com.talvevo.ida.util.pki.util.ArraysUtil;

import java.util.Date;

public class SM4TOTP extends GMTOTP {
    
    public SM4TOTP(byte[] key) throws PKIException{
	super(key);
    }

    @Override
    protected byte[] process(byte[] key, byte[] desc) throws PKIException {
	try{
	    Sm4_Context spec = new Sm4_Context();
	    
	    SM4 sm = new SM4();
	    
	    spec.isPadding = false;
	
	    byte[] dataKey;
	    // The constructor guarantees at least 16 bytes; longer keys go through ArraysUtil.copyOf
	    // with length 16.
	    if(key.length == 16){
		dataKey = key.clone();
	    } else {
		dataKey = ArraysUtil.copyOf(key, 16);
	    } //end-of-if
	    
	    byte[] challenge;
	    if(desc.length%16 == 0){
		challenge = desc;
	    } else {
		// Example: a 20-byte challenge rounds up to 32 bytes, with bytes 20–31 zero, since padding
		// is switched off in the context.
		challenge = new byte[(desc.length+15) / 16 * 16];
	        System.arraycopy(desc, 0, challenge, 0, desc.length);
	    } //end-of-if
	    
	    sm.sm4_setkey_enc(spec, dataKey);
	    
	    // A fixed IV means the output depends only on the key and challenge.
	    byte[] iv = new byte[16];
	
	    byte[] encedData = sm.sm4_crypt_cbc(spec, iv, challenge);
	    
	    // In CBC the last block depends on every input block, and its 16 bytes pass truncate's
	    // length check.
	    byte[] result = ArraysUtil.copyOfRange(encedData, encedData.length-16, encedData.length);
	    
	    return result;
	}catch(Exception e){
	    throw new PKIException(PKI30ExceptionMessage.PK30E0203, e);
	}
    }
    
    public String generateSM4TOTP( final Date instant ) throws PKIException{
	return generateGMTOTP(instant, 0, null, 0);
    }
    
    public String generateSM4TOTP( final Date instant, final int seed ) throws PKIException{
	return generateGMTOTP(instant, 0, null, seed);
    }
    
    public String generateSM4TOTP( final Date instant, final int count, final byte[] src, final int step ) throws PKIException{
	return generateGMTOTP(instant, count, src, step);
    }
    
}
