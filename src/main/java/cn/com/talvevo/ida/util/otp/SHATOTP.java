/*
 * Computes time-based decimal codes with the JCA HMAC that a subclass names. The time-step counter
 * is encoded as 8 big-endian bytes and MACed with the key. A 31-bit value is taken at an offset
 * chosen by the MAC's last byte, then zero-padded or cut to the configured digit count.
 */
package cn.com.talvevo.ida.util.otp;

import cn.com.talvevo.ida.exception.PKI30ExceptionMessage;
import cn.com.talvevo.ida.util.pki.PKIException;

import java.lang.reflect.UndeclaredThrowableException;
import java.security.GeneralSecurityException;
import java.util.Date;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public abstract class SHATOTP {

    private long step = 60 * 1000L;
    private int digits = 8;
    private byte[] secretKey;
    
    /**
     * No length check is made here; an empty or null key fails only when SecretKeySpec is built
     * during generation.
     */
    public SHATOTP ( byte[] key ){
	this.secretKey = key;
    }
    
    private byte[] process(byte[] key, byte[] desc){
	try {
	    Mac mac = Mac.getInstance(getHMac());
	    SecretKeySpec macKey = new SecretKeySpec(key, "RAW");
	    mac.init(macKey);
	    return mac.doFinal(desc);
		
	} catch (GeneralSecurityException e){
	    // An unknown algorithm name or a rejected key surfaces as this unchecked exception.
	    throw new UndeclaredThrowableException(e);
	}
	
    }
    
    private long truncate(byte[] data) throws PKIException{
	if(data == null){
	    throw new PKIException(PKI30ExceptionMessage.PK30E0201);
	}
	/**
	 * 以最后一个字节的低4位为偏移，截取4个字节转为无符号整数
	 */
	int offset = data[data.length-1] & 0xf;
	// Masking the first byte with 0x7f keeps the result below 2^31.
	long value = (0L | (data[offset] & 0x7f)) << 24
		| (data[offset + 1] & 0xff) << 16
		| (data[offset + 2] & 0xff) << 8
		| (data[offset + 3] & 0xff);
        value &= 0xFFFFFFFFL;
	return value;
    }
    
    private byte[] convertT(long msgLong){
        byte[] msgBArray = new byte[8];
        for (int i = 0; i < msgBArray.length; i++) {
            msgBArray[msgBArray.length - 1 - i] = (byte)(msgLong>>(i*8)&0xFF); 
        }
        return msgBArray;
    }  
    
    public String generateTOTP(Date instant, int seed) throws PKIException{
	if(instant == null){
	    instant = new Date();
	}
	// Example: 90000 ms with step 60000 and seed 0 gives counter 1, and a seed shifts by whole
	// steps.
	long timeValue = instant.getTime() / step + seed;
	String otpStr = String.valueOf(truncate(process(secretKey, convertT(timeValue))));
	while (otpStr.length() < digits) otpStr = "0" + otpStr;
	return otpStr.substring(otpStr.length() - digits);
    }
    
    abstract String getHMac();
    
    public void setStep(long step){
	this.step = step;
    }
    
    public void setDigits(int digits){
	this.digits = digits;
    }
}
