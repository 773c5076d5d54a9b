package cn.com.talvevo.ida.util.pki.cipher.param;

/**
 * Key generation on a device: the key slot number and whether the key may leave the device.
 */
public class GenKeyAttribute {

    private int keyNum;
    private boolean isExport = true;

    public int getKeyNum() {
        return keyNum;
    }

    public void setKeyNum(int keyNum) {
        this.keyNum = keyNum;
    }

    public boolean getIsExport() {
        return isExport;
    }

    public void setIsExport(boolean isExport) {
        this.isExport = isExport;
    }
}
