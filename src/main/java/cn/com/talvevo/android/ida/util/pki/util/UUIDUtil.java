package cn.com.talvevo.android.ida.util.pki.util;

import java.util.UUID;

/**
 * CKIDs for new key pairs.
 */
public class UUIDUtil {
	/** a random UUID without its dashes */
	public static String uuid() {
		return UUID.randomUUID().toString().replace("-", "");
	}
}
