/*
 * Holds an application's file names in a raw ArrayList; the list is null until it is set and is
 * returned as the same object.
 */
package cn.com.valrevia.SKFService.bean;

import java.util.ArrayList;

public class EnumFilesList extends BasicReceive {
    //应用文件名列表
    private ArrayList filesList;

    public void setFilesList(ArrayList filesList) {
        this.filesList = filesList;
    }

    public ArrayList getFilesList() {
        return filesList;
    }
}
