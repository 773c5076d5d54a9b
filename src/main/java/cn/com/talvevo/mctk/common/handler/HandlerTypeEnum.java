package cn.com.talvevo.mctk.common.handler;

/**
 * Kind of key store behind a handler: SOFT (BKS / files) or HADR (hardware card or safe module).
 */
public enum HandlerTypeEnum {
	SOFT, HADR
}
