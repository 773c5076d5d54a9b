/*
 * Runs the GMTOTP scheme with an engine that hashes the key followed by the challenge into a
 * 32-byte SM3 digest. The overloads differ only in which challenge parts they pass. The last
 * overload's step argument is the whole-step offset, not the step length.
 */
package cn.com.talvevo.ida.util.otp;

import cn.com.talvevo.ida.util.pki.PKIException;
import cn.com.talvevo.ida.util.pki.cipher.softsm.SM3Digest;

import java.util.Date;

public class SM3TOTP extends GMTOTP {
    
    public SM3TOTP(byte[] key) throws PKIException{
	super(key);
    }

    /**
     * 加密引擎
     */
    @Override
    protected byte[] process(byte[] key, byte[] desc) {
	// Feeding the key before the challenge is part of the result, so reordering changes every
	// code.
	SM3Digest digest = new SM3Digest();
	// A 32-byte output meets truncate's 16-or-32 length check.
	byte retBytes[] = new byte[32];
	digest.BlockUpdate(key,0,key.length);
	digest.BlockUpdate(desc,0,desc.length);
	digest.doFinal(retBytes, 0);
	return retBytes;
    }
    
    public String generateSM3TOTP( final Date instant ) throws PKIException{
	return generateGMTOTP(instant, 0, null, 0);
    }
    
    public String generateSM3TOTP( final Date instant, final int seed ) throws PKIException{
	return generateGMTOTP(instant, 0, null, seed);
    }
    
    public String generateSM3TOTP( final Date instant, final int count, final byte[] src, final int step ) throws PKIException{
	return generateGMTOTP(instant, count, src, step);
    }




}
