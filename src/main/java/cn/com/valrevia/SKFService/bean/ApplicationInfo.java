/*
 * Holds an application's properties from the card: a rights bitmask for creating files, limits on
 * containers, certificates and other files, and an application ID. The setters store values
 * exactly as given, with no range checks, and toString prints them all on one line.
 */
package cn.com.valrevia.SKFService.bean;

public class ApplicationInfo extends BasicReceive {
    private long dwCreateFileRights;    //文件创建权限,用户访问时，需要处于下列安全状态之一。 index为创建文件权限返回的长整型值的位索引，低位位于前，高位位于后。
    private int byMaxContainerNum;    //最大容器数量
    private int byMaxCertNum;    //最大证书数量
    private int wMaxFileNum;    //除容器与文件类型外，应用下最大文件数量
    private int wAppID;

    public void setDwCreateFileRights(long dwCreateFileRights) {
        this.dwCreateFileRights = dwCreateFileRights;
    }

    public long getDwCreateFileRights() {
        return dwCreateFileRights;
    }

    public void setByMaxContainerNum(int byMaxContainerNum) {
        this.byMaxContainerNum = byMaxContainerNum;
    }

    public int getByMaxContainerNum() {
        return byMaxContainerNum;
    }

    public void setByMaxCertNum(int byMaxCertNum) {
        this.byMaxCertNum = byMaxCertNum;
    }

    public int getByMaxCertNum() {
        return byMaxCertNum;
    }

    public void setwMaxFileNum(int wMaxFileNum) {
        this.wMaxFileNum = wMaxFileNum;
    }

    public int getwMaxFileNum() {
        return wMaxFileNum;
    }

    public void setwAppID(int wAppID) {
        this.wAppID = wAppID;
    }

    public int getwAppID() {
        return wAppID;
    }

    @Override
    public String toString() {
        // Labels drop the type prefixes and items are joined by commas without spaces, e.g.
        // FileRights: 1,MaxContainerNum: 8,MaxCertNum: 4,MaxFileNum: 16,AppID: 2.
        return "FileRights: " + dwCreateFileRights + ",MaxContainerNum: " + byMaxContainerNum + ",MaxCertNum: " + byMaxCertNum
                + ",MaxFileNum: " + wMaxFileNum + ",AppID: " + wAppID;
    }
}
