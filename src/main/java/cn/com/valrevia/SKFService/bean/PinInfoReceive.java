/*
 * Holds a PIN's retry state: the maximum and remaining tries, and whether the PIN is still the
 * default. Values are stored as set, with no check that leftRetry stays within 0..maxRetry, and
 * toString prints all three.
 */
package cn.com.valrevia.SKFService.bean;

public class PinInfoReceive extends BasicReceive {
    private int maxRetry;     //最大重试次数
    private int leftRetry;     //当前剩余重试次数
    private boolean defaultPin;     //是否是默认PIN码

    public void setMaxRetry(int maxRetry) {
        this.maxRetry = maxRetry;
    }

    public int getMaxRetry() {
        return maxRetry;
    }

    public void setLeftRetry(int leftRetry) {
        this.leftRetry = leftRetry;
    }

    public int getLeftRetry() {
        return leftRetry;
    }

    public void setDefaultPin(boolean defaultPin) {
        this.defaultPin = defaultPin;
    }

    public boolean getDefaultPin() {
        return defaultPin;
    }

    @Override
    public String toString() {
        return "maxRetry: " + maxRetry + ",leftRetry: " + leftRetry + ",defaultPin: " + defaultPin;
    }

}
