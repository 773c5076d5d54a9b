/*
 * Sends one decrypt-update step to the card with header 80B0, taking the same fields and following
 * the same two paths as a single-shot decrypt. With a listener, start() sends on a background
 * thread through sendChained and posts either the stripped hex reply or the hex status to
 * mHandler. Without one, startTask() returns the result of the base class handleTask. handleResult
 * writes any non-empty reply into the caller's pbData and pulDataLen.
 */
package cn.com.valrevia.SKFService.task;

import cn.com.valrevia.SKFService.Sender.DataSender;
import cn.com.valrevia.SKFService.api.SKFCore;
import cn.com.valrevia.SKFService.api.SKFInterface;
import cn.com.valrevia.SKFService.util.BytesUtil;
import cn.com.valrevia.SKFService.util.NLog;
import cn.com.valrevia.SKFService.util.StringUtil;

public class DecryptUpdateTask extends BasicTask {
    private int appId;
    private int containerId;
    private int keyId;
    private byte data[];
    private byte pbData[];
    /**
     * Out-parameter that handleResult fills with the reply length. Only the buffer constructor
     * assigns it.
     */
    private SKFInterface.WrapedInteger pulDataLen;
    private SKFCore.OperationCallback listener;
    public DecryptUpdateTask(DataSender sender ,int appId, int containerId, int keyId, byte[] data, SKFCore.OperationCallback listener) {
        super(sender);
        this.appId = appId;
        this.containerId = containerId;
        this.keyId = keyId;
        this.data = data;
        this.listener = listener;
    }

    @Override
    public void start() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The parameter packs appId, containerId and keyId as four hex digits each, then
                // the input as hex. For example, 5, 1 and 0 give "000500010000" plus the data.
                String param = getParam();
                byte[] res = sendChained(param);
                // Logs the count only and guards against a null reply.
                NLog.e("Pwd", "返回： " + (res == null ? 0 : res.length));

                if (BytesUtil.isEndOf9000(res)) {
                    // Only the payload before the status is handed to onSuccess. It is final
                    // because the Runnable below captures it.
                    final byte[] result = BytesUtil.delEndOf9000(res);
                    if (listener != null) {
                        // Posting through mHandler moves the listener call off the worker thread.
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onSuccess(StringUtil.ByteHexToStringHex(result));
                            }
                        });
                    }
                } else {
                    final byte[] status = BytesUtil.getStatusCode(res);
                    if (listener != null) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Every failure reports code -1, so callers must read the status
                                // hex to tell failures apart.
                                listener.onFailed(-1, StringUtil.ByteHexToStringHex(status));
                            }
                        });
                    }
                }
            }
        }).start();
    }

    public DecryptUpdateTask(DataSender sender ,int appId, int containerId, int keyId, byte[] data, byte[] pbData, SKFInterface.WrapedInteger pulDataLen) {
        super(sender);
        this.appId = appId;
        this.containerId = containerId;
        this.keyId = keyId;
        this.data = data;
        this.pbData = pbData;
        this.pulDataLen = pulDataLen;
    }

    @Override
    public Integer startTask() {
        return handleTask();
    }

    @Override
    public String getHeader() {
        // Differs from the single-shot decrypt only in this header.
        return "80B0";
    }

    @Override
    public String getParam() {
        return String.format("%04x", appId) + String.format("%04x", containerId)
                + String.format("%04x", keyId)+ StringUtil.ByteHexToStringHex(data);
    }

    @Override
    public void handleResult(byte[] res) {
        // An empty or null reply changes nothing, so pulDataLen keeps whatever value the caller
        // gave it.
        if (res == null || res.length == 0){
        }else {
            pulDataLen.setValue(res.length);
            // The copy needs pbData.length >= res.length. A caller can pass null to learn only the
            // length.
            if (pbData != null) {
                System.arraycopy(res, 0, pbData, 0, res.length);
            }
        }
    }
}
