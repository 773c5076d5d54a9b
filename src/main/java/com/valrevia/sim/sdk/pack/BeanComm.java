package com.valrevia.sim.sdk.pack;

/**
 * A decoded packet head: type (0 data, 2 MTU negotiation, 3 auth negotiation), whether it is the
 * last packet of the message, and its index.
 */
public class BeanComm {
    private int type;
    private boolean flag;
    private int num;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public boolean getFlag() {
        return flag;
    }

    public void setFlag(boolean flag) {
        this.flag = flag;
    }

    public int getNum() {
        return num;
    }

    public void setNum(int num) {
        this.num = num;
    }
}
