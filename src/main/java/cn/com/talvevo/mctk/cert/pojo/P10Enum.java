package cn.com.talvevo.mctk.cert.pojo;

/**
 * Why a P10 is made again for an existing key: DELAY (renew the certificate) or UPDATE (new
 * certificate).
 */
public enum P10Enum {
	DELAY, UPDATE
}
