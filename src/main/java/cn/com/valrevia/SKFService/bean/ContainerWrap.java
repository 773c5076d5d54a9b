/*
 * Wraps one int container ID, which stays 0 until setContainerId is called.
 */
package cn.com.valrevia.SKFService.bean;

public class ContainerWrap extends BasicReceive {
    private int containerId;

    public void setContainerId(int containerId) {
        this.containerId = containerId;
    }

    public int getContainerId() {
        return containerId;
    }
}
