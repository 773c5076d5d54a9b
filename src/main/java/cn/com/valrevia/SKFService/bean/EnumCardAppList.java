/*
 * Holds application names in a raw ArrayList; the list is null until it is set and is returned as
 * the same object.
 */
package cn.com.valrevia.SKFService.bean;

import java.util.ArrayList;

public class EnumCardAppList extends BasicReceive {
    //应用名列表
    private ArrayList appList;

    public void setAppList(ArrayList appList) {
        this.appList = appList;
    }

    public ArrayList getAppList() {
        return appList;
    }
}
