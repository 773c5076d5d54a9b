// Stand-in for iText 7's signatures.IExternalSignatureContainer:
// sign() gets the signed byte ranges of the PDF and returns the whole /Contents value (a CMS
// container); modifySigningDictionary sets the signature dictionary's entries (Filter, SubFilter).
package com.itextpdf.signatures;

import com.itextpdf.kernel.pdf.PdfDictionary;

import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;

public interface IExternalSignatureContainer {
    byte[] sign(InputStream data) throws InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException, SignatureException;

    void modifySigningDictionary(PdfDictionary signDic);
}
