/*
 * Selects the HmacSHA512 MAC for the time-based codes computed by SHATOTP.
 */
package cn.com.talvevo.ida.util.otp;

public class SHA512TOTP extends SHATOTP {
    public SHA512TOTP(byte[] key){
	super(key);
    }

    @Override
    String getHMac() {
	return "HMACSHA512";
    }
}
