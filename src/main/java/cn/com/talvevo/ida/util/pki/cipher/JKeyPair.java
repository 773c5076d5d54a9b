/*
 * Holds two JKey references fixed at construction. Neither is checked, so either may be null, and
 * the JKey objects are kept as given, not copied.
 */
package cn.com.talvevo.ida.util.pki.cipher;

/**
 * A public key and its private key.
 */
public class JKeyPair {

    private final JKey publicKey;
    private final JKey privateKey;

    public JKeyPair(JKey publicKey, JKey privateKey) {
        this.publicKey = publicKey;
        this.privateKey = privateKey;
    }

    public JKey getPublicKey() {
        return publicKey;
    }

    public JKey getPrivateKey() {
        return privateKey;
    }
}
