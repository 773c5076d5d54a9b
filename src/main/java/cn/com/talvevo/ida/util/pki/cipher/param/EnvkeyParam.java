package cn.com.talvevo.ida.util.pki.cipher.param;

/**
 * Result of Session.generateKeyPair_ex (a key pair generated with its private key enveloped).
 * No library here supports that operation; they return null.
 */
public class EnvkeyParam {
}
