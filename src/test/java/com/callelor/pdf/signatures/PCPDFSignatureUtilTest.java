/*
 * Checks that PCPDFSignatureUtil adds SM2 signatures as incremental revisions and that
 * PCPDFVerifySignatureUtil reads them back. The first test signs a generated contract twice, once
 * through signDetached and once through signExternalContainer. It then checks names, revisions,
 * byte coverage, certificate and algorithms, and uses PDFBox as a separate reader to check the
 * drawn widget. The second test signs once and expects a later signing to fail, whether it reuses
 * the signed field or overlaps it.
 */
package com.callelor.pdf.signatures;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.itextpdf.signatures.PdfSigner;
import com.itextpdf.signatures.BouncyCastleDigest;

import java.io.File;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.graphics.form.PDFormXObject;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import org.apache.pdfbox.pdmodel.interactive.form.PDField;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PCPDFSignatureUtilTest {
    /**
     * A fresh directory is created before each test and deleted after it, so the fixed names 0.pdf
     * and 1.pdf never clash between tests.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** Signs like the SIM card does: SM2 over SM3(Z || message) with the default user ID. */
    private static GMSignature sm2(PrivateKey key) {
        return new GMSignature() {
            @Override
            public byte[] sign(byte[] message) {
                try {
                    // A new Signature is built on every call, so the returned signer keeps no
                    // state between signings. The "BC" provider is registered by TestPdfs' static
                    // block, which has run before either test reaches this.
                    Signature signature = Signature.getInstance("SM3withSM2", "BC");
                    signature.initSign(key);
                    signature.update(message);
                    return signature.sign();
                } catch (Exception e) {
                    // Any failure, such as a missing provider or a key of the wrong type, comes
                    // back as null instead of an exception.
                    return null;
                }
            }
        };
    }

    @Test
    public void signsTwiceWithSm2AndVerifiesBothRevisions() throws Exception {
        File source = TestPdfs.contract(folder.newFile("contract.pdf"));
        KeyPair keys = TestPdfs.sm2Keys();
        X509Certificate cert = TestPdfs.selfSigned(keys, "Sm2 Signer", "SM3withSM2");
        Certificate[] chain = {cert};
        byte[] picture = TestPdfs.signaturePicture();

        File once = new File(folder.getRoot(), "0.pdf");
        PCPDFSignatureUtil first = PCPDFSignatureUtil.getInstance(source, once);
        // The third argument is the width: the PDFBox checks below find this field on
        // doc.getPage(0), so page numbers here start at 1, with lower-left x 50 and width 100.
        first.setPageRect(50, 50, 100, 50, 1, "sig0");
        first.setRenderingMode(com.itextpdf.signatures.PdfSignatureAppearance.RenderingMode.GRAPHIC);
        first.setCertificate(cert);
        first.setSignatureGraphic(picture);
        first.signDetached(new BouncyCastleDigest(), sm2(keys.getPrivate()), chain, null, null, null, 409600, PdfSigner.CryptoStandard.CMS);

        File twice = new File(folder.getRoot(), "1.pdf");
        PCPDFSignatureUtil second = PCPDFSignatureUtil.getInstance(once.getPath(), twice.getPath());
        second.setPageRect(200, 50, 100, 50, 1, "sig1").setCertificate(cert).setSignatureGraphic(picture).setRemark("agree", "Shanghai", "me");
        // Goes through the external-container path with the same SM2 signer, so both signing paths
        // are verified below.
        second.signExternalContainer(new PCAdobeDetachedExternalSignatureContainer(sm2(keys.getPrivate()), chain, null), 8192);

        PCPDFVerifySignatureUtil verify = PCPDFVerifySignatureUtil.getInstance(twice);
        assertEquals(Arrays.asList("sig0", "sig1"), verify.getSignatureNames());
        // There are three revisions: the saved contract, then one appended per signature, which
        // puts sig0 at 2 and sig1 at 3.
        assertEquals(3, verify.getTotalRevisions());
        assertEquals(2, verify.getRevision("sig0"));
        assertEquals(3, verify.getRevision("sig1"));
        // sig0 covers only the bytes up to the end of revision 2; revision 3 follows it, so only
        // sig1 covers the whole file.
        assertFalse(verify.signatureCoversWholeDocument("sig0"));
        assertTrue(verify.signatureCoversWholeDocument("sig1"));
        for (String name : verify.getSignatureNames()) {
            assertTrue(name, verify.verifySignatureIntegrityAndAuthenticity(name));
            assertEquals(cert, verify.getSigningCertificate(name));
            assertEquals("SM3", verify.readSignatureData(name).getHashAlgorithm());
            assertEquals("SM2", verify.readSignatureData(name).getEncryptionAlgorithm());
            assertNotNull(verify.getSignDate(name));
        }
        assertEquals("agree", verify.readSignatureData("sig1").getReason());
        assertEquals("Sm2 Signer", verify.readSignatureData("sig1").getSignName());

        // Each field shows the picture in its rectangle
        try (PDDocument doc = Loader.loadPDF(twice)) {
            PDField field = doc.getDocumentCatalog().getAcroForm().getField("sig0");
            PDAnnotationWidget widget = field.getWidgets().get(0);
            assertEquals(50, widget.getRectangle().getLowerLeftX(), 0.01);
            assertEquals(100, widget.getRectangle().getWidth(), 0.01);
            assertEquals(2, doc.getPage(0).getAnnotations().size());
            PDFormXObject appearance = widget.getAppearance().getNormalAppearance().getAppearanceStream();
            // Only the first XObject name is checked, so this relies on the image being the first
            // entry in the appearance resources.
            COSName imageName = appearance.getResources().getXObjectNames().iterator().next();
            assertTrue(appearance.getResources().getXObject(imageName) instanceof PDImageXObject);
        }
    }

    @Test
    public void overlappingAnEarlierSignatureGivesTheTextTheAppLooksFor() throws Exception {
        File source = TestPdfs.contract(folder.newFile("contract.pdf"));
        KeyPair keys = TestPdfs.sm2Keys();
        Certificate[] chain = {TestPdfs.selfSigned(keys, "Sm2 Signer", "SM3withSM2")};
        File once = new File(folder.getRoot(), "0.pdf");
        PCPDFSignatureUtil.getInstance(source, once).setPageRect(50, 50, 100, 50, 1, "sig0")
                .signDetached(new BouncyCastleDigest(), sm2(keys.getPrivate()), chain, null, null, null, 8192, PdfSigner.CryptoStandard.CMS);

        // sig0 is the already signed field; sig1 is new, but its rectangle from x 100 to 200
        // overlaps sig0's from x 50 to 150.
        for (String field : new String[] {"sig0", "sig1"}) {
            try {
                // sig0 again, and a new field whose area overlaps sig0's
                PCPDFSignatureUtil.getInstance(once, new File(folder.getRoot(), field + ".pdf")).setPageRect(100, 80, 100, 50, 1, field)
                        .signDetached(new BouncyCastleDigest(), sm2(keys.getPrivate()), chain, null, null, null, 8192, PdfSigner.CryptoStandard.CMS);
                // fail throws AssertionError, which is not an Exception, so a signing that wrongly
                // succeeds is not swallowed by the catch below; the message names the field.
                fail(field);
            } catch (Exception e) {
                // e.toString() holds both the class name and the message, and only the word
                // "signed" must appear somewhere in it.
                assertTrue(e.toString(), e.toString().contains("signed"));
            }
        }
    }

}
