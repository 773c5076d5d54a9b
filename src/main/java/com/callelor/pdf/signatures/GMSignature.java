/*
 * Fixes the digest to SM3 and the encryption to SM2, leaving the signing to subclasses.
 */
package com.callelor.pdf.signatures;

public abstract class GMSignature extends BCSignature {
    public GMSignature() {
        super( "SM3", "SM2" );
    }

    @Override
    public abstract byte[] sign(byte[] message );
}
