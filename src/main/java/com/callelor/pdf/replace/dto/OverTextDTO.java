package com.callelor.pdf.replace.dto;

import com.itextpdf.kernel.font.PdfFont;

import java.util.Map;

/**
 * What PCPDFReplaceUtils.doOverText needs: the source PDF, the file to write, the values for the
 * ${key} placeholders (key without "${" and "}") and the font the values are written in.
 */
public class OverTextDTO {
    private String sourceFilePath;
    private String finishFilePath;
    private Map<String, String> replaceMap;
    private PdfFont font;

    public String getSourceFilePath() {
        return sourceFilePath;
    }

    public void setSourceFilePath(String sourceFilePath) {
        this.sourceFilePath = sourceFilePath;
    }

    public String getFinishFilePath() {
        return finishFilePath;
    }

    public void setFinishFilePath(String finishFilePath) {
        this.finishFilePath = finishFilePath;
    }

    public Map<String, String> getReplaceMap() {
        return replaceMap;
    }

    public void setReplaceMap(Map<String, String> replaceMap) {
        this.replaceMap = replaceMap;
    }

    public PdfFont getFont() {
        return font;
    }

    public void setFont(PdfFont font) {
        this.font = font;
    }
}
