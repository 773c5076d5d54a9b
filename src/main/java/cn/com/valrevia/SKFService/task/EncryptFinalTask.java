package cn.com.valrevia.SKFService.task;

import cn.com.valrevia.SKFService.Sender.DataSender;
import cn.com.valrevia.SKFService.api.SKFCore;
import cn.com.valrevia.SKFService.api.SKFInterface;
import cn.com.valrevia.SKFService.util.BytesUtil;
import cn.com.valrevia.SKFService.util.NLog;
import cn.com.valrevia.SKFService.util.StringUtil;

/**
 * Encrypts the last block with the given key (80AA, P1 and P2 are 00 00) and returns the final
 * output.
 */
public class EncryptFinalTask extends BasicTask {

    private int appId;
    private int containerId;
    private int keyId;
    private byte[] lastData;
    private byte[] pbEncryptedData;
    private SKFInterface.WrapedInteger pulEncryptedLen;
    private SKFCore.OperationCallback listener;

    public EncryptFinalTask(DataSender sender, int appId, int containerId,
                          int keyId, byte[] lastData, byte[] pbEncryptedData, SKFInterface.WrapedInteger pulEncryptedLen) {
        super(sender);
        this.appId = appId;
        this.containerId = containerId;
        this.keyId = keyId;
        this.lastData = lastData;
        this.pbEncryptedData = pbEncryptedData;
        this.pulEncryptedLen = pulEncryptedLen;
    }

    public EncryptFinalTask(DataSender sender, int appId, int containerId,
            int keyId, byte[] lastData, SKFCore.OperationCallback listener)
    {
        super(sender);
        this.appId = appId;
        this.containerId = containerId;
        this.keyId = keyId;
        this.lastData = lastData;
        this.listener = listener;
    }

    public void start() {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // start() reuses getParam() for its body instead of building its own.
                    String ds2 = getParam();
                    byte[] result = sendChained(ds2);
                    NLog.e("Pwd", "返回 length： " + (result == null ? 0 : result.length));
                    if (BytesUtil.isEndOf9000(result)) {
                        if (listener != null) {
                            // The 9000 status word is stripped, so the listener gets only the
                            // response data.
                            final byte[] status = BytesUtil.delEndOf9000(result);
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onSuccess(StringUtil.ByteHexToStringHex(status));
                                }
                            });
                        }
                    } else {
                        final byte[] status = BytesUtil.getStatusCode(result);
                        if (listener != null) {
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onFailed(-1, StringUtil.ByteHexToStringHex(status));
                                }
                            });
                        }
                    }
                }
            }).start();
    }

    @Override
    public String getParam() {
        // appId, containerId and keyId take two bytes each and must fit in 16 bits. Otherwise %04x
        // writes more digits and shifts every later field.
        return String.format("%04x", appId) + String.format("%04x", containerId)
                + String.format("%04x", keyId) + StringUtil.ByteHexToStringHex(lastData);
    }

    /**
     * The length is set even when pbEncryptedData is null, so a null buffer still reports the
     * size. A non-null buffer must hold at least result.length bytes, or arraycopy throws. A null
     * or empty result changes nothing.
     */
    @Override
    public void handleResult(byte[] result) {
        if (result != null && result.length != 0) {
            pulEncryptedLen.setValue(result.length);
            if(pbEncryptedData != null)
                System.arraycopy(result, 0, pbEncryptedData, 0, result.length);

        }
    }

    @Override
    public Integer startTask() {
        return handleTask();
    }

    @Override
    public String getHeader() {
        return "80AA";
    }
}
