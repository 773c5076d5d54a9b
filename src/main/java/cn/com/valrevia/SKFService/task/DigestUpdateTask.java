package cn.com.valrevia.SKFService.task;

import cn.com.valrevia.SKFService.Sender.DataSender;
import cn.com.valrevia.SKFService.api.SKFCore;
import cn.com.valrevia.SKFService.util.BytesUtil;
import cn.com.valrevia.SKFService.util.NLog;
import cn.com.valrevia.SKFService.util.StringUtil;

/**
 * Feeds one more chunk of message to the digest (80B8, P1 and P2 are 00 00); no output is kept.
 */
public class DigestUpdateTask extends BasicTask {

    private long msgLen;
    private byte[] msg;
    private SKFCore.OperationCallback listener;

    public DigestUpdateTask(DataSender sender, long msgLen, byte[] msg, SKFCore.OperationCallback listener) {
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
                    ds.append("80B80000");
                    // Lc is msgLen as given, so it must equal msg.length and stay at most 255.
                    ds.append(String.format("%02x", msgLen));
                    ds.append(StringUtil.ByteHexToStringHex(msg));
                    NLog.e("Pwd", "apdu： "+ds.toString());
                    final byte[] result = mSender.sendData(StringUtil.hex2byte(ds.toString()));
                    NLog.e("Pwd", "返回： "+ StringUtil.ByteHexToStringHex(result));
                    if (BytesUtil.isEndOf9000(result)) {
                        if (listener != null) {
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // Unlike DigestTask, the success text here includes the
                                    // trailing status word.
                                    listener.onSuccess(StringUtil.ByteHexToStringHex(result));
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

    public DigestUpdateTask(DataSender sender, long msgLen, byte[] msg) {
        super(sender);
        this.msgLen = msgLen;
        this.msg = msg;
    }

    @Override
    public String getParam() {
        return StringUtil.ByteHexToStringHex(msg);
    }

    /**
     * Any response body is dropped; the outcome is carried only by the status.
     */
    @Override
    public void handleResult(byte[] result) {
    }

    @Override
    public Integer startTask() {
        return handleTask();
    }

    @Override
    public String getHeader() {
        return "80B8";
    }
}
