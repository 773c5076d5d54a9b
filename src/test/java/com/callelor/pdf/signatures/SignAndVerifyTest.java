/*
 * Signs a generated contract in one call to SignAndVerify.sign with an RSA key and SHA-256, then
 * checks the result through PCPDFVerifySignatureUtil, down to the raw signature value and signed
 * bytes. Two altered copies follow. One has a byte changed inside the signed range: it must still
 * cover the whole file but fail verification. The other has bytes appended: it must verify but no
 * longer cover the file.
 */
package com.callelor.pdf.signatures;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.itextpdf.signatures.PdfSigner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Collections;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SignAndVerifyTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void signsWithRsaSha256AndVerifies() throws Exception {
        File source = TestPdfs.contract(folder.newFile("contract.pdf"));
        // sign takes the picture as a path, so the generated PNG is written to a file first.
        File picture = folder.newFile("sig.png");
        Files.write(picture.toPath(), TestPdfs.signaturePicture());
        KeyPair keys = TestPdfs.rsaKeys();
        X509Certificate cert = TestPdfs.selfSigned(keys, "Rsa Signer", "SHA256withRSA");
        File signed = new File(folder.getRoot(), "signed.pdf");

        assertEquals(signed.getPath(), SignAndVerify.sign(source.getPath(), signed.getPath(), new Certificate[] {cert},
                keys.getPrivate(), "SHA-256", "BC", PdfSigner.CryptoStandard.CMS, "text", "approval", "Beijing", picture.getPath()));

        PCPDFVerifySignatureUtil verify = PCPDFVerifySignatureUtil.getInstance(signed);
        // The field name "sig" is chosen by sign itself; no name is passed in.
        assertEquals(Collections.singletonList("sig"), verify.getSignatureNames());
        assertTrue(verify.signatureCoversWholeDocument("sig"));
        assertEquals(2, verify.getTotalRevisions());
        assertEquals(2, verify.getRevision("sig"));
        assertTrue(verify.verifySignatureIntegrityAndAuthenticity("sig"));
        assertEquals(cert, verify.getSigningCertificate("sig"));
        assertEquals("SHA-256", verify.readSignatureData("sig").getHashAlgorithm());
        assertEquals("RSA", verify.readSignatureData("sig").getEncryptionAlgorithm());
        assertEquals("approval", verify.readSignatureData("sig").getReason());
        assertEquals("Beijing", verify.readSignatureData("sig").getLocation());
        // The signature value read at fixed ASN.1 positions is the RSA signature (256 bytes)
        assertEquals(512, verify.getSignValue(verify.getSignData("sig")).length());
        // The signed bytes are the file without the /Contents hole
        assertEquals(signed.length() - verify.getSignData("sig").length * 2 - 2, verify.getOriginData("sig").length);
        // No result is checked here; the test only needs the call to finish without an exception.
        SignAndVerify.verifySignatures(signed.getPath());

        // A byte changed inside the signed range: the digest no longer matches
        byte[] bytes = Files.readAllBytes(signed.toPath());
        // ISO-8859-1 maps each byte to exactly one char, so a string index is also the byte offset
        // in the file.
        String text = new String(bytes, StandardCharsets.ISO_8859_1);
        // The text can be found only because TestPdfs writes the content stream uncompressed.
        int at = text.indexOf("(Contract text)");
        assertTrue(at > 0);
        // at + 1 is the 'C' after '('. One byte is replaced, not inserted, so the file length and
        // the signature's byte range stay the same, which is why it still covers the whole
        // document below.
        bytes[at + 1] = 'K';
        File tampered = new File(folder.getRoot(), "tampered.pdf");
        Files.write(tampered.toPath(), bytes);
        PCPDFVerifySignatureUtil tamperedVerify = PCPDFVerifySignatureUtil.getInstance(tampered);
        assertTrue(tamperedVerify.signatureCoversWholeDocument("sig"));
        assertFalse(tamperedVerify.verifySignatureIntegrityAndAuthenticity("sig"));

        // Bytes appended after signing: still intact, but no longer the whole document
        File appended = new File(folder.getRoot(), "appended.pdf");
        Files.write(appended.toPath(), Files.readAllBytes(signed.toPath()));
        // APPEND adds the comment line after the copied bytes, past the end of the signed range.
        Files.write(appended.toPath(), "\n% more\n".getBytes(StandardCharsets.ISO_8859_1), java.nio.file.StandardOpenOption.APPEND);
        PCPDFVerifySignatureUtil appendedVerify = PCPDFVerifySignatureUtil.getInstance(appended);
        assertFalse(appendedVerify.signatureCoversWholeDocument("sig"));
        assertTrue(appendedVerify.verifySignatureIntegrityAndAuthenticity("sig"));
        // The signed bytes come out identical, since the byte range points at the same offsets in
        // both files.
        assertArrayEquals(verify.getOriginData("sig"), appendedVerify.getOriginData("sig"));
    }
}
