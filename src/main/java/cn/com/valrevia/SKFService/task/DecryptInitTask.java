/*
 * Sends the 80AC command for a given application, container and key, passing an IV, a padding type
 * and a feedback bit length. getParam lays these out as fixed-size hex fields. start frames them
 * with P1 P2 of 0000 and a one-byte length on a worker thread, and reports the outcome to the
 * listener through mHandler. startTask returns the inherited handleTask result. handleResult keeps
 * nothing from the reply.
 */
package cn.com.valrevia.SKFService.task;

import cn.com.valrevia.SKFService.Sender.DataSender;
import cn.com.valrevia.SKFService.api.SKFCore;
import cn.com.valrevia.SKFService.util.BytesUtil;
import cn.com.valrevia.SKFService.util.NLog;
import cn.com.valrevia.SKFService.util.StringUtil;

/**
 * 80AC
 */
public class DecryptInitTask extends BasicTask {
    private int appId;
    private int containerId;
    private int keyId;
    /**
     * ivLen is sent as given and never derived from iv.length, so callers keep the two consistent.
     */
    private int ivLen;
    private byte[] iv;
    private int paddingType;
    private int feedBitLen;

    /**
     * Null when the listener-free constructor is used, so start then reports nothing.
     */
    private SKFCore.OperationCallback listener;

    public DecryptInitTask(DataSender sender, int appId, int containerId, int keyId, int ivLen, byte[] iv, int paddingType, int feedBitLen, SKFCore.OperationCallback listener) {
        super(sender);
        this.appId = appId;
        this.containerId = containerId;
        this.keyId = keyId;
        this.ivLen = ivLen;
        this.iv = iv;
        this.paddingType = paddingType;
        this.feedBitLen = feedBitLen;

        this.listener = listener;
    }

    public DecryptInitTask(DataSender sender, int appId, int containerId, int keyId, int ivLen, byte[] iv, int paddingType, int feedBitLen) {
        super(sender);
        this.appId = appId;
        this.containerId = containerId;
        this.keyId = keyId;
        this.ivLen = ivLen;
        this.iv = iv;
        this.paddingType = paddingType;
        this.feedBitLen = feedBitLen;
    }

    @Override
    public String getHeader() {
        return "80AC";
    }

    @Override
    public String getParam() {
        StringBuilder builder = new StringBuilder();
        builder.append(String.format("%04x",appId));
        builder.append(String.format("%04x",containerId));
        builder.append(String.format("%04x",keyId));
        // The IV length takes two bytes ahead of the IV bytes themselves. The padding type and
        // feedback length that follow take four bytes each.
        builder.append(String.format("%04x",ivLen));
        builder.append(StringUtil.ByteHexToStringHex(iv));
        builder.append(String.format("%08x",paddingType));
        builder.append(String.format("%08x" , feedBitLen));

        return builder.toString();
    }

    @Override
    public void handleResult(byte[] result) {

    }

    @Override
    public Integer startTask() {
        return handleTask();
    }

    @Override
    public void start() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String param = getParam();
                StringBuilder builder = new StringBuilder();
                builder.append("80AC0000");
                // Lc is in bytes. With a 16-byte IV the data is 2+2+2+2+16+4+4 = 32 bytes, which
                // prints as 20.
                builder.append(String.format("%02x", param.length() / 2));
                builder.append(param);

                NLog.e("Pwd", "apdu： " + builder.toString());

                byte[] result = mSender.sendData(StringUtil.hex2byte(builder.toString()));

                NLog.e("Pwd", "返回： " + StringUtil.ByteHexToStringHex(result));

                // Success is judged by the trailing 90 00, and the listener then gets the whole
                // response as hex.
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
                    // On failure only the status bytes are reported, with -1 as the error code.
                    final byte[] code = BytesUtil.getStatusCode(result);
                    if(listener != null) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onFailed(-1, StringUtil.ByteHexToStringHex(code));
                            }
                        });
                    }

                }
            }
        }).start();
    }
}
