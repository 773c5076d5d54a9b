/*
 * Finishes a digest on the card with command 80BA. The listener constructor pairs with start(),
 * which sends the final message block on a background thread and posts the result, without its
 * status, or the status bytes to the callback. The buffer constructor pairs with startTask(),
 * which returns the base class handleTask result. handleResult copies a non-empty reply into
 * pHashData and records its length in pulHashLen.
 */
package cn.com.valrevia.SKFService.task;

import cn.com.valrevia.SKFService.Sender.DataSender;
import cn.com.valrevia.SKFService.api.SKFCore;
import cn.com.valrevia.SKFService.api.SKFInterface;
import cn.com.valrevia.SKFService.util.BytesUtil;
import cn.com.valrevia.SKFService.util.NLog;
import cn.com.valrevia.SKFService.util.StringUtil;

public class DigestFinalTask extends BasicTask {
    /**
     * Caller-supplied buffer and length holder, set only by the buffer constructor.
     */
    private byte pHashData[];
    private SKFInterface.WrapedInteger pulHashLen;

    /**
     * Written as the length byte, independent of msg.length, so the caller must keep the two
     * equal.
     */
    private long msgLen;
    private byte msg[];

    private SKFCore.OperationCallback listener;
    public DigestFinalTask(DataSender sender, long msgLen, byte[] msg, SKFCore.OperationCallback listener) {
        super(sender);
        this.msgLen = msgLen;
        this.msg = msg;
        this.listener = listener;
    }

    @Override
    public void start() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                StringBuilder apdu = new StringBuilder();
                apdu.append("80BA0000");
                // A long formats with %02x as well, but values above 0xFF produce more than two
                // digits. For example, msgLen 32 gives "20".
                apdu.append(String.format("%02x", msgLen));
                apdu.append(StringUtil.ByteHexToStringHex(msg));

                NLog.e("Pwd", "apdu： " + apdu.toString());
                byte[] res = mSender.sendData(StringUtil.hex2byte(apdu.toString()));
                NLog.e("Pwd", "返回： " + StringUtil.ByteHexToStringHex(res));
                if (BytesUtil.isEndOf9000(res)) {
                    if (listener != null) {
                        // The status is stripped only when a listener exists, because otherwise
                        // nothing uses the result.
                        final byte result[] = BytesUtil.delEndOf9000(res);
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
                                // Failure always reports -1 along with the status hex.
                                listener.onFailed(-1, StringUtil.ByteHexToStringHex(status));
                            }
                        });
                    }
                }
            }
        }).start();
    }

    public DigestFinalTask(DataSender sender, byte[] pHashData, SKFInterface.WrapedInteger pulHashLen) {
        super(sender);
        this.pHashData = pHashData;
        this.pulHashLen = pulHashLen;
    }

    @Override
    public Integer startTask() {
        // The result comes from the base class handleTask, with header 80BA and an empty
        // parameter.
        return handleTask();
    }

    @Override
    public void handleResult(byte[] res) {
        // A null or empty reply leaves pHashData and pulHashLen unchanged.
        if (res == null || res.length == 0){
        }else {
            pulHashLen.setValue(res.length);
            if (pHashData != null) {
                // pHashData must have room for res.length bytes, or arraycopy throws. A null
                // pHashData reports only the length.
                System.arraycopy(res, 0, pHashData, 0, res.length);
            }
        }
    }

    @Override
    public String getHeader() {
        return "80BA";
    }

    @Override
    public String getParam() {
        // Empty, so the final digest step carries no data on this path.
        return "";
    }
}
