// Stand-in for iText 7's forms.PdfAcroForm over PDFBox's PDAcroForm: finding a field by name.
package com.itextpdf.forms;

import com.itextpdf.kernel.pdf.PdfDocument;

import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDField;

public class PdfAcroForm {
    private final PDAcroForm form;

    private PdfAcroForm(PDAcroForm form) {
        this.form = form;
    }

    /** Null when the document has no AcroForm and createIfNotExist is false. */
    public static PdfAcroForm getAcroForm(PdfDocument document, boolean createIfNotExist) {
        PDAcroForm form = document.getPDDocument().getDocumentCatalog().getAcroForm(null);
        if (form == null && createIfNotExist) {
            form = new PDAcroForm(document.getPDDocument());
            document.getPDDocument().getDocumentCatalog().setAcroForm(form);
        }
        return form == null ? null : new PdfAcroForm(form);
    }

    /** The field with this fully qualified name, or null. */
    public PdfFormField getField(String name) {
        PDField field = form.getField(name);
        return field == null ? null : new PdfFormField(field);
    }
}
