/*
 * Holds a container's state: a type code, whether the signing and encryption certificates have
 * been imported, and a length for each side. All five values are stored exactly as set, and
 * toString prints them on one line.
 */
package cn.com.valrevia.SKFService.bean;

public class ContainerInfoReceive extends BasicReceive {
    private int containerType;     // 容器类型，0表示未定义，1表示RSA(待定)，2表示ECC
    private boolean signFlag;     //签名容器是否已导入签名证书
    private boolean encryptFlag;     //加密容器是否已导入加密证书及密钥对的保护密钥
    /**
     * Stored as given; nothing here ties signLength to signFlag or encryptLength to encryptFlag.
     */
    private int signLength;
    private int encryptLength;

    public void setContainerType(int containerType) {
        this.containerType = containerType;
    }

    public int getContainerType() {
        return containerType;
    }

    public void setSignFlag(boolean signFlag) {
        this.signFlag = signFlag;
    }

    public boolean getSignFlag() {
        return signFlag;
    }

    public void setSignLength(int signLength) {
        this.signLength = signLength;
    }

    public int getSignLength() {
        return signLength;
    }

    public void setEncryptLength(int encryptLength) {
        this.encryptLength = encryptLength;
    }

    public int getEncryptLength() {
        return encryptLength;
    }

    public void setEncryptFlag(boolean encryptFlag) {
        this.encryptFlag = encryptFlag;
    }

    public boolean getEncryptFlag() {
        return encryptFlag;
    }

    @Override
    public String toString() {
        // Example output: ContainerType: 2, signLength: 256, encryptLength: 256,signFlag: true,
        // encryptFlag: false.
        return "ContainerType: " + containerType + ", signLength: " + signLength + ", encryptLength: " + encryptLength
                + ",signFlag: " + signFlag + ", encryptFlag: " + encryptFlag;
    }
}
