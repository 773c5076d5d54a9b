// Stand-in for iText 7's signatures.PdfSignatureAppearance: the visible signature's settings
// (rectangle, page, rendering mode, texts, images) and, over PDFBox, the appearance it draws.
// The only rendering mode is GRAPHIC: the signature graphic fitted into the rectangle keeping its
// aspect ratio, over an optional background image. The layer-2 text, font, size and colour are
// kept but, as in GRAPHIC mode, not drawn.
package com.itextpdf.signatures;

import com.itextpdf.io.image.ImageData;
import com.itextpdf.kernel.colors.Color;
import com.itextpdf.kernel.font.PdfFont;
import com.itextpdf.kernel.geom.Rectangle;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.cert.Certificate;

import org.apache.pdfbox.pdfwriter.compress.CompressParameters;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.form.PDFormXObject;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceDictionary;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceStream;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDSignatureField;

/**
 * Holds the visible signature's settings for PdfSigner and draws them as a one-page PDFBox
 * template. The rendering modes that carry a description, which iText offers, do not exist here.
 * The reuse flag is stored but never read, whereas iText uses it to keep an existing field's
 * appearance.
 */
public class PdfSignatureAppearance {
    public enum RenderingMode { GRAPHIC }

    private Rectangle pageRect;
    private int pageNumber = 1;
    private RenderingMode renderingMode = RenderingMode.GRAPHIC;
    private boolean reuseAppearance;
    private Certificate certificate;
    private String reason;
    private String location;
    private String contact;
    private String layer2Text;
    private PdfFont layer2Font;
    private float layer2FontSize;
    private Color layer2FontColor;
    private ImageData image;
    private float imageScale;
    private ImageData signatureGraphic;

    public PdfSignatureAppearance setPageRect(Rectangle pageRect) { this.pageRect = pageRect; return this; }
    public PdfSignatureAppearance setPageNumber(int pageNumber) { this.pageNumber = pageNumber; return this; }
    public PdfSignatureAppearance setRenderingMode(RenderingMode renderingMode) { this.renderingMode = renderingMode; return this; }
    public PdfSignatureAppearance setReuseAppearance(boolean reuseAppearance) { this.reuseAppearance = reuseAppearance; return this; }
    public PdfSignatureAppearance setCertificate(Certificate certificate) { this.certificate = certificate; return this; }
    public PdfSignatureAppearance setReason(String reason) { this.reason = reason; return this; }
    public PdfSignatureAppearance setLocation(String location) { this.location = location; return this; }
    public PdfSignatureAppearance setContact(String contact) { this.contact = contact; return this; }
    public PdfSignatureAppearance setLayer2Text(String layer2Text) { this.layer2Text = layer2Text; return this; }
    public PdfSignatureAppearance setLayer2Font(PdfFont font) { this.layer2Font = font; return this; }
    public PdfSignatureAppearance setLayer2FontSize(float fontSize) { this.layer2FontSize = fontSize; return this; }
    public PdfSignatureAppearance setLayer2FontColor(Color color) { this.layer2FontColor = color; return this; }
    /** Background image. */
    public PdfSignatureAppearance setImage(ImageData image) { this.image = image; return this; }
    /** Background image scale: above 0 its natural size times the scale, else fitted. */
    public PdfSignatureAppearance setImageScale(float imageScale) { this.imageScale = imageScale; return this; }
    public PdfSignatureAppearance setSignatureGraphic(ImageData signatureGraphic) { this.signatureGraphic = signatureGraphic; return this; }

    public Rectangle getPageRect() { return pageRect; }
    public int getPageNumber() { return pageNumber; }
    public Certificate getCertificate() { return certificate; }
    public String getReason() { return reason; }
    public String getLocation() { return location; }
    public String getContact() { return contact; }

    public boolean isInvisible() {
        return pageRect == null || pageRect.getWidth() <= 0 || pageRect.getHeight() <= 0;
    }

    /**
     * A one-page PDF holding a signature field whose widget has the rectangle and the appearance:
     * the form PDFBox's PDDocument.addSignature takes a visible signature in.
     */
    public InputStream template(PDPage targetPage) throws IOException {
        try (PDDocument doc = new PDDocument()) {
            PDPage page = new PDPage(targetPage.getMediaBox());
            doc.addPage(page);
            PDAcroForm acroForm = new PDAcroForm(doc);
            doc.getDocumentCatalog().setAcroForm(acroForm);
            PDSignatureField field = new PDSignatureField(acroForm);
            PDAnnotationWidget widget = field.getWidgets().get(0);
            acroForm.getFields().add(field);
            acroForm.setSignaturesExist(true);
            acroForm.setAppendOnly(true);
            acroForm.getCOSObject().setDirect(true);
            widget.setRectangle(new PDRectangle(pageRect.getX(), pageRect.getY(), pageRect.getWidth(), pageRect.getHeight()));
            widget.setPage(page);
            page.getAnnotations().add(widget);

            PDFormXObject form = new PDFormXObject(doc);
            form.setResources(new PDResources());
            form.setFormType(1);
            form.setBBox(new PDRectangle(pageRect.getWidth(), pageRect.getHeight()));
            PDAppearanceDictionary appearance = new PDAppearanceDictionary();
            appearance.getCOSObject().setDirect(true);
            PDAppearanceStream stream = new PDAppearanceStream(form.getCOSObject());
            appearance.setNormalAppearance(stream);
            widget.setAppearance(appearance);
            try (PDPageContentStream cs = new PDPageContentStream(doc, stream)) {
                if (image != null) {
                    draw(cs, image.toXObject(doc), imageScale);
                }
                if (signatureGraphic != null) {
                    draw(cs, signatureGraphic.toXObject(doc), 0);
                }
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            doc.save(out, CompressParameters.NO_COMPRESSION);
            return new ByteArrayInputStream(out.toByteArray());
        }
    }

    /** Centred in the rectangle; scale above 0 multiplies the natural size, else fits keeping the ratio. */
    private void draw(PDPageContentStream cs, PDImageXObject xObject, float scale) throws IOException {
        float boxWidth = pageRect.getWidth(), boxHeight = pageRect.getHeight();
        // A scale of 0, the default, fits the image and keeps its ratio here. iText instead
        // stretches a background image to fill the whole rectangle at 0, and keeps the ratio only
        // for a negative scale.
        float factor = scale > 0 ? scale : Math.min(boxWidth / xObject.getWidth(), boxHeight / xObject.getHeight());
        float width = xObject.getWidth() * factor, height = xObject.getHeight() * factor;
        cs.drawImage(xObject, (boxWidth - width) / 2, (boxHeight - height) / 2, width, height);
    }
}
