/*
 * Builds a detached CMS signature for a PDF by hashing the signed byte ranges, wrapping that hash
 * in signed attributes and having an IExternalSignature sign those attributes. The digest and
 * encryption names both come from that external signature, and the certificate chain and optional
 * timestamp client are embedded in the result.
 */
package com.callelor.pdf.signatures;

import com.itextpdf.kernel.pdf.PdfDictionary;
import com.itextpdf.kernel.pdf.PdfName;
import com.itextpdf.signatures.PdfSigner;
import com.itextpdf.signatures.BouncyCastleDigest;
import com.itextpdf.signatures.DigestAlgorithms;
import com.itextpdf.signatures.IExternalSignature;
import com.itextpdf.signatures.IExternalSignatureContainer;
import com.itextpdf.signatures.ITSAClient;
import com.itextpdf.signatures.PdfPKCS7;

import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.SignatureException;
import java.security.cert.Certificate;

public class PCAdobeDetachedExternalSignatureContainer implements IExternalSignatureContainer {
    protected IExternalSignature externalSignature;
    protected Certificate[] chain;
    protected ITSAClient tsaClient;

    public PCAdobeDetachedExternalSignatureContainer(IExternalSignature externalSignature, Certificate[] chain, ITSAClient tsaClient) {
        this.externalSignature = externalSignature;
        this.chain = chain;
        this.tsaClient = tsaClient;
    }

    @Override
    public byte[] sign(InputStream data) throws InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException, SignatureException {
        try {
            String digestAlgorithm = this.externalSignature.getHashAlgorithm();
            BouncyCastleDigest digestHelper = new BouncyCastleDigest();
            // No private key is given because the external signature does the signing; the final
            // false leaves out RSA data.
            PdfPKCS7 sgn = new PdfPKCS7((PrivateKey)null, this.chain, digestAlgorithm, null, digestHelper, false);
            byte[] hash = DigestAlgorithms.digest(data, digestHelper.getMessageDigest(digestAlgorithm));
            // The external signature signs these DER-encoded attributes, not the bare hash.
            byte[] sh = sgn.getAuthenticatedAttributeBytes(hash, PdfSigner.CryptoStandard.CMS, null, null);
            byte[] extSignature = this.externalSignature.sign(sh);
            sgn.setExternalDigest(extSignature, null, this.externalSignature.getEncryptionAlgorithm());
            // A null tsaClient gives a signature without a timestamp.
            return sgn.getEncodedPKCS7(hash, PdfSigner.CryptoStandard.CMS, this.tsaClient, null, null);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void modifySigningDictionary(PdfDictionary signDic) {
        // These entries declare the signature as adbe.pkcs7.detached, matching the container built
        // by sign.
        signDic.put(PdfName.Filter, PdfName.Adobe_PPKLite);
        signDic.put(PdfName.SubFilter, PdfName.Adbe_pkcs7_detached);
    }
}
