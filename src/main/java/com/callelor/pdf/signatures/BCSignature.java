/*
 * Base for external signers that registers the Bouncy Castle provider and stores a normalized
 * digest name and an encryption name, leaving the raw signing to subclasses.
 */
package com.callelor.pdf.signatures;

import com.itextpdf.signatures.DigestAlgorithms;
import com.itextpdf.signatures.IExternalSignature;

import java.security.Security;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public abstract class BCSignature implements IExternalSignature {
    private final BouncyCastleProvider PROVIDER = new BouncyCastleProvider();
    private final String hashAlgorithm;
    private final String encryptionAlgorithm;

    public BCSignature(String hashAlgorithm, String encryptionAlgorithm) {
        // Runs on every construction; Security.addProvider does nothing and returns -1 when a
        // provider with the same name is already installed.
        Security.addProvider(PROVIDER);
        this.hashAlgorithm = DigestAlgorithms.getDigest(DigestAlgorithms.getAllowedDigest(hashAlgorithm));
        this.encryptionAlgorithm = encryptionAlgorithm;
    }

    @Override
    public final String getHashAlgorithm() {
        return this.hashAlgorithm;
    }

    @Override
    public final String getEncryptionAlgorithm() {
        return this.encryptionAlgorithm;
    }

    @Override
    public abstract byte[] sign( byte[] bytes );
}
