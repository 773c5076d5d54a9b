package cn.com.valrevia.SKFService.task;

import cn.com.valrevia.SKFService.Sender.DataSender;
import cn.com.valrevia.SKFService.api.SKFCore;
import cn.com.valrevia.SKFService.api.SKFInterface;
import cn.com.valrevia.SKFService.util.BytesUtil;
import cn.com.valrevia.SKFService.util.NLog;
import cn.com.valrevia.SKFService.util.StringUtil;

/**
 * Sends one message to be hashed (80B6, P1 and P2 are 00 00) and hands back the result.
 */
public class DigestTask extends BasicTask {

    private long msgLen;
    private byte[] msg;
    private byte[] pbHashData;
    private SKFInterface.WrapedInteger pulHashLen;
    private SKFCore.OperationCallback listener;

    public DigestTask(DataSender sender, long msgLen, byte[] msg, SKFCore.OperationCallback listener) {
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
                    final StringBuilder ds=new StringBuilder();
                    ds.append("80B60000");
                    // Lc comes from msgLen, not msg.length, so the caller must pass the real byte
                    // count, at most 255.
                    ds.append(String.format("%02x", msgLen));
                    ds.append(StringUtil.ByteHexToStringHex(msg));
                    NLog.e("Pwd", "apdu： "+ds.toString());
                    byte[] result = mSender.sendData(StringUtil.hex2byte(ds.toString()));
                    NLog.e("Pwd", "返回： "+ StringUtil.ByteHexToStringHex(result));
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

    public DigestTask(DataSender sender, long msgLen,
            byte[] msg, byte[] pbHashData, SKFInterface.WrapedInteger pulHashLen) {
        super(sender);
        this.msgLen = msgLen;
        this.msg = msg;
        this.pbHashData = pbHashData;
        this.pulHashLen = pulHashLen;
    }

    @Override
    public String getParam() {
        return StringUtil.ByteHexToStringHex(msg);
    }

    /**
     * The length is set even when pbHashData is null, so a null buffer still reports the size. A
     * non-null buffer must hold at least result.length bytes, or arraycopy throws. A null or empty
     * result leaves both outputs unchanged.
     */
    @Override
    public void handleResult(byte[] result) {
        if (result != null && result.length != 0) {
            pulHashLen.setValue(result.length);
            if (pbHashData != null) {
                System.arraycopy(result, 0, pbHashData, 0, result.length);
            }
        }
    }

    @Override
    public Integer startTask() {
        return handleTask();
    }

    @Override
    public String getHeader() {
        return "80B6";
    }
}
