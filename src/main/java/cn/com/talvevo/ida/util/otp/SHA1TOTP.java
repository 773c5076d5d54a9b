/*
 * Selects the HmacSHA1 MAC for the time-based codes computed by SHATOTP.
 */
package cn.com.talvevo.ida.util.otp;

public class SHA1TOTP extends SHATOTP{
    public SHA1TOTP(byte[] key){
	super(key);
    }

    @Override
    String getHMac() {
	return "HMACSHA1";
    }

}
