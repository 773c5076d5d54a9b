/*
 * Sends the 80B2 command, which carries three handles and a final block of encrypted data, and
 * passes on the data the device returns. start sends through the inherited sendChained on a worker
 * thread. It gives the listener the reply without its 90 00 status via mHandler. startTask uses
 * the inherited handleTask, and handleResult copies a result into the caller's buffer and records
 * its length.
 */
package cn.com.valrevia.SKFService.task;

import android.util.Log;

import cn.com.valrevia.SKFService.Sender.DataSender;
import cn.com.valrevia.SKFService.api.SKFCore;
import cn.com.valrevia.SKFService.api.SKFInterface;
import cn.com.valrevia.SKFService.util.BytesUtil;
import cn.com.valrevia.SKFService.util.StringUtil;

public class DecryptFinalTask extends BasicTask {

    private int appId;
    private int containerId;
    private int keyId;
    private byte[] lastData;

    private SKFCore.OperationCallback listener;

    /**
     * This caller-owned output buffer comes from the second constructor. It must hold at least as
     * many bytes as the result, or arraycopy throws.
     */
    private byte[] pbData;

    /**
     * Receives the result length. Only the second constructor sets it, and handleResult
     * dereferences it for any non-empty result.
     */
    private SKFInterface.WrapedInteger pulDataLen;

    public DecryptFinalTask(DataSender sender, int appId, int containerId, int keyId, byte[] lastData, SKFCore.OperationCallback listener) {
        super(sender);
        this.appId = appId;
        this.containerId = containerId;
        this.keyId = keyId;
        this.lastData = lastData;

        this.listener = listener;
    }

    public DecryptFinalTask(DataSender sender, int applicationID, int hContainer, int hKey, byte[] pbEncrypedData, byte[] pbData, SKFInterface.WrapedInteger pulDataLen) {
        super(sender);
        this.appId = applicationID;
        this.containerId = hContainer;
        this.keyId = hKey;
        this.lastData = pbEncrypedData;

        this.pbData = pbData;
        this.pulDataLen = pulDataLen;
    }

    @Override
    public String getHeader() {
        return "80B2";
    }

    @Override
    public String getParam() {
        StringBuilder builder = new StringBuilder();
        // The data is three handles as four hex digits each, then lastData's bytes in hex. For
        // example, handles 1, 2 and 3 start the data with 000100020003.
        builder.append(String.format("%04x", appId));
        builder.append(String.format("%04x", containerId));
        builder.append(String.format("%04x", keyId));

        builder.append(StringUtil.ByteHexToStringHex(lastData));
        return builder.toString();
    }


    @Override
    public void handleResult(byte[] result) {
        // A null or empty result leaves both pulDataLen and pbData untouched.
        if (result == null || result.length == 0) return;

        // The length is stored before any copy, and it is stored even when pbData is null.
        pulDataLen.setValue(result.length);

        if (pbData != null) {
            System.arraycopy(result, 0, pbData, 0, result.length);
        }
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
                // This goes through sendChained rather than the single sendData call the other
                // tasks use.
                byte[] result = sendChained(param);

                // Only the reply length is logged, not its content.
                Log.e("Pwd", "返回： " + (result == null ? 0 : result.length) + " bytes");

                if (BytesUtil.isEndOf9000(result)) {
                    if (listener != null) {
                        // The listener gets the returned data with the 90 00 status removed,
                        // unlike the tasks that pass the whole response.
                        final byte[] res = BytesUtil.delEndOf9000(result);

                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onSuccess(StringUtil.ByteHexToStringHex(res));
                            }
                        });
                    }
                } else {
                    // On failure only the status bytes are reported, with -1 as the error code.
                    final byte[] code = BytesUtil.getStatusCode(result);
                    if (listener != null) {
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
