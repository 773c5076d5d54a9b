/*
 * Unblocks the user PIN of one application using the admin PIN. The full command hex comes from
 * StringUtil.getUnlockEncrytMac, built from random, appId and both PINs, and is sent unchanged.
 * start() sends it on a new thread and posts, through mHandler, either onSuccess with the reply
 * hex or onFailed with -1 and the status word. startTask() sends it on the calling thread, returns
 * the status word and records a retry count when the card reports one.
 */
package cn.com.valrevia.SKFService.task;

import cn.com.valrevia.SKFService.Sender.DataSender;
import cn.com.valrevia.SKFService.api.SKFCore;
import cn.com.valrevia.SKFService.api.SKFInterface;
import cn.com.valrevia.SKFService.util.BytesUtil;
import cn.com.valrevia.SKFService.util.NLog;
import cn.com.valrevia.SKFService.util.StringUtil;

public class UnblockPinTask extends BasicTask {
    private int appId;
    private String userPin;
    private String adminPin;
    private String random;

    /**
     * Only the second constructor sets this, and startTask() writes the retry count into it.
     */
    private SKFInterface.WrapedInteger pulRetryCount;
    private SKFCore.OperationCallback listener;

    public UnblockPinTask(DataSender sender,
                          int appId,
                          String random,
                          String userPin,
                          String adminPin,
                          SKFCore.OperationCallback listener) {
        super(sender);
        this.appId = appId;
        this.random = random;
        this.userPin = userPin;
        this.adminPin = adminPin;
        this.listener = listener;
    }

    @Override
    public void start() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The helper takes adminPin before userPin, the reverse of the constructor's
                // order.
                String unlockEncrytMac = StringUtil.getUnlockEncrytMac(random, appId, adminPin, userPin);
                NLog.e("Pwd", "apdu： " + unlockEncrytMac);
                final byte[] result = mSender.sendData(StringUtil.hex2byte(unlockEncrytMac));
                NLog.e("Pwd", "返回： " + StringUtil.ByteHexToStringHex(result));
                if (BytesUtil.isEndOf9000(result)) {
                    if (listener != null) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onSuccess(StringUtil.ByteHexToStringHex(result));
                            }
                        });
                    }
                } else {
                    // Only the two status bytes reach onFailed, always with code -1.
                    final byte[] re = BytesUtil.getStatusCode(result);
                    if (listener != null) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onFailed(-1, StringUtil.ByteHexToStringHex(re));
                            }
                        });
                    }
                }
            }
        }).start();
    }

    /**
     * Stores a retry holder instead of a listener, so start() on this instance reports nothing.
     */
    public UnblockPinTask(DataSender sender,
                          int appId,
                          String random,
                          String userPin,
                          String adminPin,
                          SKFInterface.WrapedInteger pulRetryCount) {
        super(sender);
        this.appId = appId;
        this.random = random;
        this.userPin = userPin;
        this.adminPin = adminPin;
        this.pulRetryCount = pulRetryCount;
    }

    @Override
    public Integer startTask() {
        String unlockEncrytMac = StringUtil.getUnlockEncrytMac(random, appId, adminPin, userPin);
        byte[] result = mSender.sendData(StringUtil.hex2byte(unlockEncrytMac));
        // Returns the status word as an int, for example "9000" becomes 36864. Unlike start(),
        // success and failure are not told apart here. A wrong admin PIN (63Cx) leaves x tries.
        int sw = Integer.parseInt(StringUtil.ByteHexToStringHex(BytesUtil.getStatusCode(result)), 16);
        // For example, 0x63C2 masks to 0x63C0 and stores 2. Any other status leaves the holder
        // untouched.
        if ((sw & 0xFFF0) == 0x63C0) pulRetryCount.setValue(sw & 0x0F);
        return sw;
    }

    @Override
    public String getHeader() {
        // Null, because the whole command comes from getUnlockEncrytMac.
        return null;
    }

    @Override
    public String getParam() {
        return null;
    }

    /**
     * Does nothing, because startTask() reads the status word directly.
     */
    @Override
    public void handleResult(byte[] result) {
    }
}
