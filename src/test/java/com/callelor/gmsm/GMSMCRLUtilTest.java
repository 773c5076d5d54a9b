/*
 * Signs a CRL with SM3withSM2 through BouncyCastle, then reads it back through GMSMCRLUtil. The
 * revoked serial must be found and a neighbouring serial must not. The CRL's signature must verify
 * with GMSM2Util over its TBS bytes. The list form must return exactly one CRL.
 */
package com.callelor.gmsm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.cert.X509CRL;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.util.encoders.Hex;
import org.junit.Test;

public class GMSMCRLUtilTest {

    @Test
    public void readsAnSm2SignedCrl() throws Exception {
        AsymmetricCipherKeyPair kp = GMSM2Util.generateKeyPairParameter();
        // JcaContentSignerBuilder takes a java.security private key, so the parameter pair is
        // converted to JCA form first.
        KeyPair jca = GMSM2Util.convertParametersToKeyPair(kp);
        Date now = new Date();
        X509v2CRLBuilder builder = new X509v2CRLBuilder(new X500Name("CN=Test SM2 CA,C=CN"), now);
        // 86400000 ms = 24 × 60 × 60 × 1000, so the next update falls one day after thisUpdate.
        builder.setNextUpdate(new Date(now.getTime() + 86400000L));
        builder.addCRLEntry(BigInteger.valueOf(0x1234), now, CRLReason.keyCompromise);
        // Naming provider "BC" means the BouncyCastle provider must already be registered when
        // build runs.
        byte[] der = builder.build(new JcaContentSignerBuilder("SM3withSM2").setProvider("BC")
                .build(jca.getPrivate())).getEncoded();

        X509CRL crl = GMSMCRLUtil.getX509CRL(der);
        assertEquals("1.2.156.10197.1.501", crl.getSigAlgOID());
        assertNotNull(crl.getRevokedCertificate(BigInteger.valueOf(0x1234)));
        // Serial lookup is exact: 0x1235, one above the revoked serial, has no entry.
        assertNull(crl.getRevokedCertificate(BigInteger.valueOf(0x1235)));
        // the CRL's signature checks out with the issuer's key through GMSM2Util (default user ID)
        byte[] pub = Hex.decode(GMSM2Util.encodePublicKeyHex((ECPublicKeyParameters) kp.getPublic()));
        // getTBSCertList returns the signed bytes and getSignature the DER r,s pair, so this
        // checks that GMSM2Util's hashing matches the signer's.
        assertTrue(GMSM2Util.verifySign(pub, crl.getTBSCertList(), crl.getSignature()));
        // The DER holds a single CRL, so the list form yields one element.
        assertEquals(1, GMSMCRLUtil.getX509CLRs(der).size());
    }
}
