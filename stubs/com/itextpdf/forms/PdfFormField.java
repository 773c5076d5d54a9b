// Stand-in for iText 7's form field type (what PdfAcroForm.getField returns), over PDFBox's PDField.
package com.itextpdf.forms;

import com.itextpdf.kernel.pdf.annot.PdfWidgetAnnotation;

import java.util.ArrayList;
import java.util.List;

import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import org.apache.pdfbox.pdmodel.interactive.form.PDField;

public class PdfFormField {
    private final PDField field;

    PdfFormField(PDField field) {
        this.field = field;
    }

    public List<PdfWidgetAnnotation> getWidgets() {
        List<PdfWidgetAnnotation> widgets = new ArrayList<>();
        for (PDAnnotationWidget widget : field.getWidgets()) {
            widgets.add(new PdfWidgetAnnotation(widget));
        }
        return widgets;
    }
}
