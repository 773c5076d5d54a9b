/*
 * Static factories shared by the PDF signature tests. Loading the class registers the BouncyCastle
 * provider, which sm2Keys, selfSigned and the SM3withSM2 signer in PCPDFSignatureUtilTest rely on.
 * The methods share no state and can be called in any order.
 */
package com.callelor.pdf.signatures;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.security.spec.ECGenParameterSpec;
import java.util.Date;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/** Test data for the signature tests: a small PDF, a signature picture, keys with self-signed certificates. */
final class TestPdfs {
    static {
        // Security.addProvider does nothing and returns -1 when a provider of that name is already
        // installed, so registering it again from other test classes adds no duplicate.
        Security.addProvider(new BouncyCastleProvider());
    }

    private TestPdfs() {
    }

    /** One A4 page with "Contract text" in an uncompressed content stream. */
    static File contract(File file) throws IOException {
        try (PDDocument doc = new PDDocument()) {
            PDPage page = new PDPage(PDRectangle.A4);
            doc.addPage(page);
            // OVERWRITE replaces any page content, and the final false turns compression off so
            // the shown text stays as plain bytes that SignAndVerifyTest can search for.
            try (PDPageContentStream cs = new PDPageContentStream(doc, page, PDPageContentStream.AppendMode.OVERWRITE, false)) {
                cs.beginText();
                cs.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA), 12);
                // The text starts 72 points from the left edge and 700 points up from the bottom
                // of the A4 page.
                cs.newLineAtOffset(72, 700);
                cs.showText("Contract text");
                cs.endText();
            }
            doc.save(file);
        }
        return file;
    }

    static byte[] signaturePicture() throws IOException {
        // 80 by 40 pixels: a white background with one blue diagonal line, encoded as PNG bytes.
        BufferedImage image = new BufferedImage(80, 40, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 80, 40);
        g.setColor(Color.BLUE);
        g.drawLine(5, 30, 75, 10);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    static KeyPair rsaKeys() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        // A 2048-bit modulus gives 256-byte signatures, the length SignAndVerifyTest checks.
        generator.initialize(2048);
        return generator.generateKeyPair();
    }

    static KeyPair sm2Keys() throws Exception {
        // The BC provider is named here because the sm2p256v1 curve passed below is looked up in
        // it.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC", BouncyCastleProvider.PROVIDER_NAME);
        generator.initialize(new ECGenParameterSpec("sm2p256v1"));
        return generator.generateKeyPair();
    }

    static X509Certificate selfSigned(KeyPair keys, String cn, String signatureAlgorithm) throws Exception {
        X500Name name = new X500Name("CN=" + cn + ",O=Test");
        Date now = new Date();
        // Issuer and subject are the same name, and the serial is the current time in
        // milliseconds. Validity runs from one minute before now to 86,400,000 ms, one day, after
        // it.
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(now.getTime()),
                new Date(now.getTime() - 60_000), new Date(now.getTime() + 86_400_000L), name, keys.getPublic());
        return new JcaX509CertificateConverter().setProvider(BouncyCastleProvider.PROVIDER_NAME).getCertificate(
                builder.build(new JcaContentSignerBuilder(signatureAlgorithm).setProvider(BouncyCastleProvider.PROVIDER_NAME)
                        .build(keys.getPrivate())));
    }
}
