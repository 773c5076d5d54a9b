/*
 * Sends a device authentication command carrying algId and the authentication data. The listener
 * constructor pairs with start(), which sends on a new thread and reports through mHandler. The
 * other constructor pairs with startTask(), which sends the same command on the caller's thread
 * and returns the status word as an integer. Both paths build the command inline rather than from
 * getHeader and getParam.
 */
package cn.com.valrevia.SKFService.task;

import cn.com.valrevia.SKFService.Sender.DataSender;
import cn.com.valrevia.SKFService.api.SKFCore;
import cn.com.valrevia.SKFService.util.BytesUtil;
import cn.com.valrevia.SKFService.util.StringUtil;

public class DevAuthTask extends BasicTask {
    private byte authData[];

    private int algId;
    private Integer ulLen;
    private SKFCore.OperationCallback listener;
    public DevAuthTask(DataSender sender, int algId, byte[] authData, SKFCore.OperationCallback listener) {
        super(sender);
        this.algId = algId;
        this.authData = authData;
        this.listener = listener;
    }

    @Override
    public void start() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The command is 801000, then algId as the last header byte, then the data length
                // as one byte, then the data as hex. For example, algId 2 with 16 bytes of data
                // gives "8010000210" followed by the data. algId must be 0 to 255, and the data
                // must be under 256 bytes, to keep each field one byte.
                final byte[] result = mSender.sendData(StringUtil.hex2byte("801000" +
                                String.format("%02x", algId) + String.format("%02x", authData.length) +
                                StringUtil.ByteHexToStringHex(authData)));
                if (BytesUtil.isEndOf9000(result)) {
                    if (listener != null) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // The whole reply, status included, is passed on unchanged.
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
                                // The code is always -1, and the status hex identifies the
                                // failure.
                                listener.onFailed(-1, StringUtil.ByteHexToStringHex(status));
                            }
                        });
                    }
                }
            }
        }).start();

    }

    public DevAuthTask(DataSender sender, long algId, byte[] authData, Integer ulLen) {
        super(sender);
        // Narrowing from long keeps only the low 32 bits, and the format above then needs the
        // value to fit in one byte.
        this.algId = (int)algId;
        this.authData = authData;
        this.ulLen = ulLen;
    }

    @Override
    public Integer startTask() {
        byte[] result = mSender.sendData(StringUtil.hex2byte("801000" +
                String.format("%02x", algId) + String.format("%02x", authData.length) +
                StringUtil.ByteHexToStringHex(authData)));
        // Parses the status bytes as base-16 text. For example, "9000" gives 36864.
        return Integer.parseInt(StringUtil.ByteHexToStringHex(BytesUtil.getStatusCode(result)),16);
    }

    @Override
    public String getHeader() {
        return "8010";
    }

    @Override
    public String getParam() {
        return StringUtil.ByteHexToStringHex(authData);
    }

    @Override
    public void handleResult(byte[] res) {

    }
}
