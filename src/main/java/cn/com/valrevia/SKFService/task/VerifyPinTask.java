/*
 * Verifies a PIN of a given type for one application. The PIN is encrypted by
 * StringUtil.getEncrytData with random, and the command is 80 18 00, then P2 = pinType, Lc 12,
 * appId and the encrypted bytes. start() sends it on a new thread and posts, through mHandler,
 * either onSuccess with the reply hex or onFailed with -1 and the status word. startTask() sends
 * the same command bytes on the calling thread and returns the status word as an int, without
 * checking for success.
 */
package cn.com.valrevia.SKFService.task;

import cn.com.valrevia.SKFService.Sender.DataSender;
import cn.com.valrevia.SKFService.api.SKFCore;
import cn.com.valrevia.SKFService.util.BytesUtil;
import cn.com.valrevia.SKFService.util.NLog;
import cn.com.valrevia.SKFService.util.StringUtil;

public class VerifyPinTask extends BasicTask {
    /**
     * Sent as P2, which is one byte for values up to 0xFF.
     */
    private long pinType;
    private int appId;
    private String pinStr;
    private String random;

    private SKFCore.OperationCallback listener;

    public VerifyPinTask(DataSender sender,
                         String random,
                         long pinType,
                         int appId,
                         String pinStr,
                         SKFCore.OperationCallback listener) {
        super(sender);
        this.pinType = pinType;
        this.appId = appId;
        this.pinStr = pinStr;
        this.random = random;
        this.listener = listener;
    }

    @Override
    public void start() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] encrytData = StringUtil.getEncrytData(random, pinStr);
                NLog.e("Pwd", "加密：" + StringUtil.ByteHexToStringHex(encrytData));
                StringBuilder stringBuilder = new StringBuilder();
                stringBuilder.append("801800");
                stringBuilder.append(String.format("%02x", pinType));
                // Lc is fixed at 0x12, or 18 bytes: two for appId and sixteen for the encrypted
                // PIN. getEncrytData must therefore return 16 bytes for the length to match.
                stringBuilder.append("12");
                stringBuilder.append(String.format("%04x", appId));
                stringBuilder.append(StringUtil.ByteHexToStringHex(encrytData));
                NLog.e("Pwd", "发送：" + stringBuilder.toString());
                final byte[] result = mSender.sendData(StringUtil.hex2byte(stringBuilder.toString()));
                NLog.e("Pwd", "返回： " + StringUtil.ByteHexToStringHex(result));
                // Any status other than a trailing 9000 goes to onFailed with code -1.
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
     * No listener is set, so start() on this instance sends the command but reports nothing.
     */
    public VerifyPinTask(DataSender sender,
                         String random,
                         long pinType,
                         int appId,
                         String pinStr) {
        super(sender);
        this.pinType = pinType;
        this.appId = appId;
        this.pinStr = pinStr;
        this.random = random;
    }

    @Override
    public Integer startTask() {
        byte[] encrytData = StringUtil.getEncrytData(random, pinStr);
        NLog.e("Pwd", "加密：" + StringUtil.ByteHexToStringHex(encrytData));
        String cmd = "801800" +
                String.format("%02x", pinType) +
                "12" +
                String.format("%04x", appId) +
                StringUtil.ByteHexToStringHex(encrytData);
        byte[] result = mSender.sendData(StringUtil.hex2byte(cmd));
        // Unlike UnblockPinTask, no retry count is taken out; a reply of 63C1, for example, is
        // simply returned as 25537.
        return Integer.parseInt(StringUtil.ByteHexToStringHex(BytesUtil.getStatusCode(result)), 16);
    }

    @Override
    public String getHeader() {
        // Null, because the command is built inside start() and startTask().
        return null;
    }

    @Override
    public String getParam() {
        return null;
    }

    @Override
    public void handleResult(byte[] result) {
    }
}
