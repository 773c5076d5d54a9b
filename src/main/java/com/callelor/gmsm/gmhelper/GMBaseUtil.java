/*
 * Registers the BouncyCastle provider when a subclass such as SM2Util is first initialized.
 */
package com.callelor.gmsm.gmhelper;

import java.security.Security;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * 国密工具基类：注册 BouncyCastle 提供者（"BC"）
 */
public class GMBaseUtil {
    static {
        Security.addProvider(new BouncyCastleProvider());
    }
}
