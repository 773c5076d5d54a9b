/*
 * Changes the device authentication key using one APDU that StringUtil.getChangeAuthKeyEncryt
 * builds from the card random and the old and new keys. start sends it on a new thread and posts
 * the listener's onSuccess or onFailed to the main thread. startTask sends it on the caller's
 * thread and returns the status word. Neither path goes through handleTask, which is why getHeader
 * and getParam return null.
 */
package cn.com.valrevia.SKFService.task;

import cn.com.valrevia.SKFService.Sender.DataSender;
import cn.com.valrevia.SKFService.api.SKFCore;
import cn.com.valrevia.SKFService.util.BytesUtil;
import cn.com.valrevia.SKFService.util.NLog;
import cn.com.valrevia.SKFService.util.StringUtil;

/**
 * 修改设备认证密钥
 */
public class ChangeDevAuthKeyTask extends BasicTask {
    private String random;
    private int algId;
    private String oldAuthKey;
    private String newAuthKey;
    /**
     * Null when the object is built with the constructor that takes no listener; start then sends
     * the APDU but reports nothing.
     */
    private SKFCore.OperationCallback listener;

    public ChangeDevAuthKeyTask(DataSender mSender, String random, int algId, String oldAuthKey, String newAuthKey, SKFCore.OperationCallback listener) {
        super(mSender);
        this.random = random;
        this.algId = algId;
        this.oldAuthKey = oldAuthKey;
        this.newAuthKey = newAuthKey;
        this.listener = listener;
    }

    @Override
    public void start() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String apdu = StringUtil.getChangeAuthKeyEncryt(random, oldAuthKey, newAuthKey);
                NLog.e("Pwd", "apdu： " + apdu);
                // Runs on the worker thread; temp is final so that the posted Runnables can read
                // it.
                final byte[] temp = mSender.sendData(StringUtil.hex2byte(apdu));
                NLog.e("Pwd", "返回： " + StringUtil.printBytesToStringHex(temp));
                // Success means the reply ends in 9000; onSuccess gets the whole reply as hex,
                // status word included.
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
                                // The error code is always -1; the card's two status bytes go in
                                // the message as four hex characters.
                                listener.onFailed(-1, StringUtil.ByteHexToStringHex(statusCodeError));
                            }
                        });
                    }
                }
            }
        }).start();

    }

    /**
     * Null because this task builds its whole APDU itself; handleTask would throw here at
     * params.length().
     */
    @Override
    public String getHeader() {
        return null;
    }

    @Override
    public String getParam() {
        return null;
    }

    @Override
    public void handleResult(byte[] result) {

    }


    public ChangeDevAuthKeyTask(DataSender mSender, String random, int algId, String oldAuthKey, String newAuthKey) {
        super(mSender);
        this.random = random;
        this.algId = algId;
        this.oldAuthKey = oldAuthKey;
        this.newAuthKey = newAuthKey;
    }

    @Override
    public Integer startTask() {
        NLog.e("Pwd", "参数： " + random);
        String apdu = StringUtil.getChangeAuthKeyEncryt(random, oldAuthKey, newAuthKey);
        NLog.e("Pwd", "apdu： " + apdu);
        byte[] temp = mSender.sendData(StringUtil.hex2byte(apdu));
        NLog.e("Pwd", "返回：" + StringUtil.ByteHexToStringHex(temp));
        // Returns the status word as an int, e.g. 9000 gives 36864.
        return Integer.parseInt(StringUtil.ByteHexToStringHex(BytesUtil.getStatusCode(temp)), 16);

    }
}
