/*
 * Imports a wrapped session key with a single extended-length APDU that start builds and sends on
 * a background thread. The reply is logged and then posted to the listener through mHandler, as
 * success when BytesUtil.isEndOf9000 accepts it and as failure otherwise.
 */
package cn.com.valrevia.SKFService.task;

import cn.com.valrevia.SKFService.Sender.DataSender;
import cn.com.valrevia.SKFService.api.SKFCore;
import cn.com.valrevia.SKFService.util.BytesUtil;
import cn.com.valrevia.SKFService.util.NLog;
import cn.com.valrevia.SKFService.util.StringUtil;

public class ImportSessionKeyTask extends BasicTask {
    private int containerId;       //设置容器id
    private int appId;     //设置applet id
    private int algId;
    /**
     * An int, so the 4-byte length field can hold at most Integer.MAX_VALUE.
     */
    private int wrapedLen;
    private byte[] wrapedData;
    private SKFCore.OperationCallback listener;

    public ImportSessionKeyTask(DataSender sender, int appId, int containerId, int algId, int wrapedLen
            , byte[] wrapedData, SKFCore.OperationCallback listener) {
        super(sender);
        this.containerId = containerId;
        this.appId = appId;
        this.algId = algId;
        this.wrapedLen = wrapedLen;
        this.wrapedData = wrapedData;
        this.listener = listener;
    }

    @Override
    public void start() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Payload: 2-byte appId, 2-byte containerId, 4-byte algId, 4-byte wrapedLen, then
                // the wrapped bytes. This uses printBytesToStringHex rather than
                // ByteHexToStringHex.
                String param = String.format("%04x", appId) + String.format("%04x", containerId) +
                        String.format("%08x", algId) + String.format("%08x", wrapedLen) + StringUtil.printBytesToStringHex(wrapedData);
                // The APDU is 80A00000, then a 00 byte and a 2-byte Lc, then the payload and the
                // fixed trailer 000002. For example, 16 wrapped bytes make a 28-byte payload, so
                // the length field reads 001c. Lc counts only the payload.
                final byte[] result = mSender.sendData(StringUtil.hex2byte("80A0000000"+String.format("%04x", param.length() / 2) + param + "000002"));
                NLog.e("Pwd", "返回： " + StringUtil.printBytesToStringHex(result));
                if (BytesUtil.isEndOf9000(result)) {
                    if (listener != null) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onSuccess(StringUtil.printBytesToStringHex(result));
                            }
                        });
                    }
                } else {
                    if (listener != null) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Unlike the other import tasks, the failure callback receives the
                                // whole reply in hex, not just the status code.
                                listener.onFailed(-1, StringUtil.printBytesToStringHex(result));
                            }
                        });
                    }
                }
            }
        }).start();
    }

    @Override
    public Integer startTask() {
        return 0;
    }

    @Override
    public String getHeader() {
        return null;
    }

    @Override
    public String getParam() {
        return null;
    }

    @Override
    public void handleResult(byte[] bytes) {
    }
}
