/*
 * Changes a PIN of the given application using one APDU that StringUtil.getChangeEncrytMac builds
 * from the card random, appId, old and new PIN and pinType. start sends it on a new thread and
 * reports through the listener on the main thread. startTask sends it synchronously and returns
 * the status word; for a 63Cx reply it also stores the remaining tries in pulRetryCount. The APDU
 * is sent directly, not through handleTask.
 */
package cn.com.valrevia.SKFService.task;

import cn.com.valrevia.SKFService.Sender.DataSender;
import cn.com.valrevia.SKFService.api.SKFCore;
import cn.com.valrevia.SKFService.api.SKFInterface;
import cn.com.valrevia.SKFService.util.BytesUtil;
import cn.com.valrevia.SKFService.util.NLog;
import cn.com.valrevia.SKFService.util.StringUtil;

public class ChangePinTask extends BasicTask {
    private String random;
    private long pinType;
    private int appId;
    private String oldPin;
    private String newPin;
    private SKFCore.OperationCallback listener;
    /**
     * Set only by the synchronous constructor; the listener constructor leaves it null.
     */
    private SKFInterface.WrapedInteger pulRetryCount;

    public ChangePinTask(DataSender mSender, long pinType, String random, int appId, String oldPin, String newPin, SKFCore.OperationCallback listener) {
        super(mSender);
        this.random = random;
        this.pinType = pinType;
        this.appId = appId;
        this.oldPin = oldPin;
        this.newPin = newPin;
        this.listener = listener;
    }

    @Override
    public void start() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String apdu = StringUtil.getChangeEncrytMac(random, appId, oldPin, newPin, pinType);
                NLog.e("Pwd", "apdu： " + apdu);
                // Sent off the calling thread; temp is final so that the posted Runnables can read
                // it.
                final byte[] temp = mSender.sendData(StringUtil.hex2byte(apdu));
                NLog.e("Pwd", "返回： " + StringUtil.ByteHexToStringHex(temp));
                // Only a reply ending in 9000 counts as success; onSuccess receives the full reply
                // in hex.
                if (BytesUtil.isEndOf9000(temp)) {
                    if (listener != null) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onSuccess(StringUtil.ByteHexToStringHex(temp));
                            }
                        });
                    }
                } else {
                    final byte[] statusCodeError = BytesUtil.getStatusCode(temp);
                    if (listener != null) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Every failure reports code -1 with the status word as hex text,
                                // so a 63Cx retry count reaches the listener only inside that
                                // text.
                                listener.onFailed(-1, StringUtil.ByteHexToStringHex(statusCodeError));
                            }
                        });
                    }
                }
            }
        }).start();
    }

    @Override
    public String getHeader() {
        // Null because this task sends a complete APDU itself; handleTask would throw here at
        // params.length().
        return null;
    }

    @Override
    public String getParam() {
        return null;
    }

    @Override
    public void handleResult(byte[] result) {

    }

    /**
     * Constructor for startTask. listener stays null, so start() would report nothing. startTask
     * writes pulRetryCount when a wrong old PIN leaves tries.
     */
    public ChangePinTask(DataSender mSender, long pinType, String random, int appId, String oldPin, String newPin, SKFInterface.WrapedInteger pulRetryCount) {
        super(mSender);
        this.random = random;
        this.pinType = pinType;
        this.appId = appId;
        this.oldPin = oldPin;
        this.newPin = newPin;
        this.pulRetryCount = pulRetryCount;
    }

    @Override
    public Integer startTask() {
        String apdu = StringUtil.getChangeEncrytMac(random, appId, oldPin, newPin, pinType);
        byte[] temp = mSender.sendData(StringUtil.hex2byte(apdu));
        // Returns the status word as an int, e.g. 63C2 gives 25538; pulRetryCount then holds 2.
        int sw = Integer.parseInt(StringUtil.ByteHexToStringHex(BytesUtil.getStatusCode(temp)), 16);
        // Only 63C0 through 63CF match; any other status, 9000 included, leaves pulRetryCount
        // unchanged.
        if ((sw & 0xFFF0) == 0x63C0) pulRetryCount.setValue(sw & 0x0F);
        return sw;

    }
}
