/*
 * Produces fixed-width decimal one-time codes from a secret key and a challenge built from up to
 * three optional parts: an 8-byte big-endian time-step counter, a 4-byte big-endian event count
 * and caller extension bytes, zero-filled to at least 16 bytes. Subclasses supply the engine
 * through process. Its 16- or 32-byte output is folded into a 32-bit value by summing 4-byte
 * words. Step and digits set on an instance apply to every later call.
 */
package cn.com.talvevo.ida.util.otp;

import cn.com.talvevo.ida.exception.PKI30ExceptionMessage;
import cn.com.talvevo.ida.util.pki.PKIException;

import java.util.Date;

public abstract class GMTOTP {

    /**
     * Step in milliseconds divides the instant, so setting it to zero makes any call with a
     * non-null instant throw ArithmeticException.
     */
    private long step = 60 * 1000L;
    private int digits = 8;
    private byte[] secretKey;
    
    protected GMTOTP(byte[] key) throws PKIException {
	// Keys under 16 bytes are rejected. The array is kept by reference, so later changes to it
	// alter the codes.
	if(key.length < 16){
	    throw new PKIException(PKI30ExceptionMessage.PK30E0200);
	}
	this.secretKey = key;
    }
    
    /**
     * 生成随机数认证码
     */
    protected String generateGMTOTP(Date instant, int count, byte[] extension, int offset) throws PKIException{
	// Null means no extension, but an empty or 1–3 byte array is rejected.
	if(extension != null && extension.length < 4){
	    throw new PKIException(PKI30ExceptionMessage.PK30E0204);
	}
	
	// A count of zero leaves the count field out of the challenge.
	if(count < 0){
	    throw new PKIException(PKI30ExceptionMessage.PK30E0205);
	}
	
	int len = 0;
	int pointer = 0;
	if(instant != null){
	    len = 8;
	    pointer = 8; 
	}
	if(count > 0){
	    len += 4;
	}
	if(extension != null){
	    len += extension.length;
	}
	
	// Example: time alone gives len 8 and a 16-byte challenge with bytes 8–15 zero, while time,
	// count and an 8-byte extension give 20.
	byte[] challenge = new byte[len < 16 ? 16 : len];
	
	if(instant != null){
	    // Example: step 60000, instant 125000 ms and offset 1 give 2 + 1 = 3.
	    System.arraycopy(convertT((instant.getTime() / step) + offset), 0, challenge, 0, 8);
	}else{
	    pointer = 0;
	}
	if(count > 0){
	    System.arraycopy(convertC(count), 0, challenge, pointer, 4);
	    pointer += 4;
	}
	if(extension != null){
	    System.arraycopy(extension, 0, challenge, pointer, extension.length);
	}
	
	String otpStr = String.valueOf(truncate(process(secretKey, challenge)));
	
	while (otpStr.length() < digits) otpStr = "0" + otpStr;
	// Example: with 8 digits, 123 becomes 00000123 and 4294967295 becomes 94967295.
	return otpStr.substring(otpStr.length() - digits);
    }

    /**
     * 加密引擎
     */
    protected abstract byte[] process(byte[] key, byte[] desc) throws PKIException;
    
    //java uint 2 byte[]
    private byte[] convertT(long msgLong){
        byte[] msgBArray = new byte[8];
        for (int i = 0; i < msgBArray.length; i++) {
            msgBArray[msgBArray.length - 1 - i] = (byte)(msgLong>>(i*8)&0xFF); 
        }
        return msgBArray;
    }
    
    //int 2 big-endianess
    private byte[] convertC(int counter){
	byte[] cBArray = new byte[4];
	for (int i = 0; i < cBArray.length; i++) {
	    cBArray[cBArray.length - 1 - i] = (byte)(counter >> (i * 8) & 0xFF); 
        }
	return cBArray;
    }
    
    private long truncate(byte[] data) throws PKIException{
	if(data == null){
	    throw new PKIException(PKI30ExceptionMessage.PK30E0201);
	}
	
	if(data.length != 16 && data.length != 32){
	    throw new PKIException(PKI30ExceptionMessage.PK30E0202);
	}
	
	/**
	 * 按4字节大端分组累加，取低32位
	 */
	long value = 0;
	// Carries past 32 bits are masked off below, so words FFFFFFFF and 00000002 sum to 1.
	for(int i=0; i<data.length / 4; i++){
	    int j = i * 4;
	    value += (long)(data[j] & 0xff) << 24;
	    value += (long)(data[j+1] & 0xff) << 16;
	    value += (long)(data[j+2] & 0xff) << 8;
	    value += (long)(data[j+3] & 0xff);
	}
	value &= 0xFFFFFFFFL;
	return value;
    }
    
    
    public void setStep(long step){
	this.step = step;
    }
    
    public void setDigits(int digits){
	this.digits = digits;
    }
    
}
