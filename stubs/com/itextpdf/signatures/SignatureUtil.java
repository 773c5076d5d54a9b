// Stand-in for iText 7's signatures.SignatureUtil, over PDFBox: the document's signed signature
// fields (ordered by how much of the file they cover), the file's revisions (one per %%EOF
// marker), the revision each signature covers, whole-document coverage, and the CMS container
// of each signature read through PdfPKCS7.
package com.itextpdf.signatures;

import com.itextpdf.kernel.pdf.PdfArray;
import com.itextpdf.kernel.pdf.PdfDictionary;
import com.itextpdf.kernel.pdf.PdfDocument;
import com.itextpdf.kernel.pdf.PdfName;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSNumber;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDField;
import org.apache.pdfbox.pdmodel.interactive.form.PDSignatureField;

public class SignatureUtil {
    private static final byte[] EOF_MARKER = "%%EOF".getBytes(StandardCharsets.ISO_8859_1);

    private final byte[] file;
    private final Map<String, PDSignature> signatures = new LinkedHashMap<>();
    private final List<Long> revisionEnds = new ArrayList<>();

    public SignatureUtil(PdfDocument document) {
        this.file = document.getReader().getBytes();
        PDAcroForm form = document.getPDDocument().getDocumentCatalog().getAcroForm(null);
        List<PDSignatureField> fields = new ArrayList<>();
        if (form != null) {
            for (PDField field : form.getFieldTree()) {
                if (field instanceof PDSignatureField && ((PDSignatureField) field).getSignature() != null
                        && ((PDSignatureField) field).getSignature().getCOSObject().getCOSArray(COSName.BYTERANGE) != null) {
                    fields.add((PDSignatureField) field);
                }
            }
        }
        fields.sort(Comparator.comparingLong(field -> coveredLength(field.getSignature())));
        for (PDSignatureField field : fields) {
            signatures.put(field.getFullyQualifiedName(), field.getSignature());
        }
        for (int n = indexOf(EOF_MARKER, 0); n >= 0; n = indexOf(EOF_MARKER, n + EOF_MARKER.length)) {
            revisionEnds.add((long) n + EOF_MARKER.length);
        }
    }

    private int indexOf(byte[] needle, int from) {
        outer:
        for (int n = from; n <= file.length - needle.length; n++) {
            for (int m = 0; m < needle.length; m++) {
                if (file[n + m] != needle[m]) {
                    continue outer;
                }
            }
            return n;
        }
        return -1;
    }

    private static long coveredLength(PDSignature signature) {
        long[] range = asLongArray(new PdfArray(signature.getCOSObject().getCOSArray(COSName.BYTERANGE)));
        return range.length >= 4 ? range[2] + range[3] : 0;
    }

    /** The names of the signed signature fields, the one covering the least first. */
    public List<String> getSignatureNames() {
        return new ArrayList<>(signatures.keySet());
    }

    /** The file's revisions: the original and each incremental update. */
    public int getTotalRevisions() {
        return revisionEnds.size();
    }

    /** The revision (from 1) that ends where the signature's coverage ends; 0 for an unknown name. */
    public int getRevision(String name) {
        PDSignature signature = signatures.get(name);
        if (signature == null) {
            return 0;
        }
        long covered = coveredLength(signature);
        int revision = 0;
        for (long end : revisionEnds) {
            if (end <= covered) {
                revision++;
            }
        }
        return revision;
    }

    /** True when the signature's byte ranges reach the end of the file. */
    public boolean signatureCoversWholeDocument(String name) {
        PDSignature signature = signatures.get(name);
        return signature != null && coveredLength(signature) == file.length;
    }

    public PdfPKCS7 readSignatureData(String name) {
        return readSignatureData(name, null);
    }

    /** The signature's CMS container, ready to verify against the bytes it covers; null for an unknown name. */
    public PdfPKCS7 readSignatureData(String name, String provider) {
        PDSignature signature = signatures.get(name);
        if (signature == null) {
            return null;
        }
        COSName subFilter = signature.getCOSObject().getCOSName(COSName.SUB_FILTER);
        PdfPKCS7 pkcs7 = new PdfPKCS7(signature.getContents(), subFilter == null ? null : new PdfName(subFilter));
        try {
            pkcs7.setSignedContent(signature.getSignedContent(file), signature.getSignDate(), signature.getName(),
                    signature.getReason(), signature.getLocation());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return pkcs7;
    }

    /** The signature dictionary (/V), or null. */
    public PdfDictionary getSignatureDictionary(String name) {
        PDSignature signature = signatures.get(name);
        return signature == null ? null : new PdfDictionary(signature.getCOSObject());
    }

    public PdfSignature getSignature(String name) {
        PDSignature signature = signatures.get(name);
        return signature == null ? null : new PdfSignature(signature.getCOSObject());
    }

    public static long[] asLongArray(PdfArray array) {
        long[] values = new long[array.size()];
        for (int n = 0; n < values.length; n++) {
            values[n] = ((COSNumber) array.getCOSArray().getObject(n)).longValue();
        }
        return values;
    }

}
