/*
 * Holds the container list as a raw ArrayList; it is null until setContainerList runs, and the
 * getter returns that same list object.
 */
package cn.com.valrevia.SKFService.bean;

import java.util.ArrayList;

public class EnumContainerList extends BasicReceive {
    private ArrayList containerList;

    public void setContainerList(ArrayList containerList) {
        this.containerList = containerList;
    }

    public ArrayList getContainerList() {
        return containerList;
    }


}
