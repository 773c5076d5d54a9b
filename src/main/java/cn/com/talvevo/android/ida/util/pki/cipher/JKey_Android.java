package cn.com.talvevo.android.ida.util.pki.cipher;

import cn.com.talvevo.ida.util.pki.cipher.JKey;

/**
 * A key of the Android card: for "*_Private_CKID" types the key bytes are the CKID naming the
 * private key inside the card.
 */
public class JKey_Android extends JKey {
	public JKey_Android(String keyType, byte[] key) {
		super(keyType, key);
	}
}
