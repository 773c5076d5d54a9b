/*
 * Wraps one decrypt command for a card reached through a DataSender, and offers two ways to run
 * it. The listener constructor pairs with start(), which builds the parameter string, sends it on
 * a new thread through sendChained, and reports the outcome to the callback as hex. The buffer
 * constructor pairs with startTask(), which returns whatever the base class handleTask yields.
 * handleResult copies a reply into the caller's buffer and length holder.
 */
package cn.com.valrevia.SKFService.task;

import cn.com.valrevia.SKFService.Sender.DataSender;
import cn.com.valrevia.SKFService.api.SKFCore;
import cn.com.valrevia.SKFService.api.SKFInterface;
import cn.com.valrevia.SKFService.util.BytesUtil;
import cn.com.valrevia.SKFService.util.NLog;
import cn.com.valrevia.SKFService.util.StringUtil;

public class DecryptTask extends BasicTask {
    private int appId;
    private int containerId;
    private int keyId;
    private byte data[];
    private byte pbData[];
    /**
     * Receives the reply length in handleResult. It is set only by the second constructor,
     * together with pbData.
     */
    private SKFInterface.WrapedInteger pulDataLen;
    private SKFCore.OperationCallback listener;
    public DecryptTask(DataSender sender ,int appId, int containerId, int keyId, byte[] data, SKFCore.OperationCallback listener) {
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
                // Three ids, each as four hex digits, then the data as hex. For example, appId 1,
                // containerId 2 and keyId 3 give "000100020003" followed by the data.
                String param = getParam();
                byte[] res = sendChained(param);
                // A null reply is logged as 0 bytes rather than dereferenced.
                NLog.e("Pwd", "返回： " + (res == null ? 0 : res.length) + " bytes");

                if (BytesUtil.isEndOf9000(res)) {
                    // The reply minus its trailing status, kept final so the anonymous Runnable
                    // can capture it.
                    final byte[] result = BytesUtil.delEndOf9000(res);
                    if (listener != null) {
                        // The callback is posted to mHandler, so the listener does not run on this
                        // worker thread.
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
                                // The numeric code is always -1. The card's status bytes, as hex,
                                // carry the detail.
                                listener.onFailed(-1, StringUtil.ByteHexToStringHex(status));
                            }
                        });
                    }
                }
            }
        }).start();
    }

    public DecryptTask(DataSender sender ,int appId, int containerId, int keyId, byte[] data, byte[] pbData, SKFInterface.WrapedInteger pulDataLen) {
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
        return "80AE";
    }

    @Override
    public String getParam() {
        // Ids above 0xFFFF print more than four digits, and negative ids print eight, which shifts
        // every later field.
        return String.format("%04x", appId) + String.format("%04x", containerId)
                + String.format("%04x", keyId)+ StringUtil.ByteHexToStringHex(data);
    }

    @Override
    public void handleResult(byte[] res) {
        // A null or empty reply leaves both pulDataLen and pbData untouched.
        if (res == null || res.length == 0){
        }else {
            pulDataLen.setValue(res.length);
            if (pbData != null){
                // pbData must hold at least res.length bytes or arraycopy throws. A null pbData
                // still reports the length.
                System.arraycopy(res, 0, pbData, 0, res.length);
            }
        }
    }
}
