/*
 * Holds one signature placement as plain data: a page, X and Y coordinates as floats, and the
 * signature image as a Base64 string. The getters and setters do no checking.
 */
package com.velnenix.gxq.sign;

/**
 * 签章位置：页码、坐标和手写签名图片（Base64）
 */
public class PdfSignElement {
    private String id;
    private String recId;
    private float posX;
    private float posY;
    /**
     * The page is stored as text, and nothing in this class parses or validates it.
     */
    private String posPage;
    private String signImage;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getRecId() {
        return recId;
    }

    public void setRecId(String recId) {
        this.recId = recId;
    }

    public float getPosX() {
        return posX;
    }

    public void setPosX(float posX) {
        this.posX = posX;
    }

    public float getPosY() {
        return posY;
    }

    public void setPosY(float posY) {
        this.posY = posY;
    }

    public String getPosPage() {
        return posPage;
    }

    public void setPosPage(String posPage) {
        this.posPage = posPage;
    }

    public String getSignImage() {
        return signImage;
    }

    public void setSignImage(String signImage) {
        this.signImage = signImage;
    }
}
