/*
 * Sends a symmetric key to the card for a given application and container, and reports the key
 * handle the card returns. The two constructors pick the path. The callback constructor serves
 * start(), which sends one APDU on a new thread and posts the result to the listener. The handle
 * constructor serves startTask(), whose reply goes through handleResult() into phKey. Both paths
 * build the command body from getParam(), and getHeader() gives the same 80A2 command bytes that
 * start() puts in front.
 */
package cn.com.valrevia.SKFService.task;

import cn.com.valrevia.SKFService.Sender.DataSender;
import cn.com.valrevia.SKFService.api.SKFCore;
import cn.com.valrevia.SKFService.api.SKFInterface;
import cn.com.valrevia.SKFService.util.BytesUtil;
import cn.com.valrevia.SKFService.util.NLog;
import cn.com.valrevia.SKFService.util.StringUtil;

import java.nio.ByteBuffer;

public class ImportSymmKeyTask extends BasicTask {

    /**
     * Set only by the first constructor; on the handle path it stays null, so start() sends the
     * command but calls no callback.
     */
    private SKFCore.OperationCallback listener;

    /**
     * Set only by the second constructor; it receives the handle parsed in handleResult().
     */
    private SKFInterface.HANDLE phKey;

    private int appId;

    private int containerId;

    private long algId;

    /**
     * Sent as given in the length field; it is not derived from symKey.length.
     */
    private int symKeyLen;

    private byte[] symKey;

    public ImportSymmKeyTask(DataSender sender, int appId, int containerId, long algId, int symKeyLen, byte[] symKey, SKFCore.OperationCallback listener) {
        super(sender);
        this.appId = appId;
        this.containerId = containerId;
        this.algId = algId;
        this.symKeyLen = symKeyLen;
        this.symKey = symKey;
        this.listener = listener;
    }

    @Override
    public void start() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String param = getParam();
                StringBuilder apduBuilder = new StringBuilder();
                apduBuilder.append("80A20000");
                // Lc is the body's byte count: a 16-byte key gives 2+2+4+2+16 = 26 bytes, written
                // as "1a".
                apduBuilder.append(String.format("%02x", param.length() / 2));
                apduBuilder.append(param);

                NLog.e("Pwd", "返回： " + apduBuilder.substring(0, 10));
                byte[] retBytes = mSender.sendData(StringUtil.hex2byte(apduBuilder.toString()));
                NLog.e("Pwd", "返回： " + StringUtil.ByteHexToStringHex(retBytes));

                if (BytesUtil.isEndOf9000(retBytes)) {
                    if (listener != null) {
                        byte [] ret_value = BytesUtil.delEndOf9000(retBytes);
                        // Posted through mHandler so the listener runs on the handler's thread
                        // rather than on this worker thread.
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onSuccess(StringUtil.ByteHexToStringHex(ret_value));
                            }
                        });

                    }
                } else {
                    // Any reply without a 9000 ending goes to onFailed with code -1 and the status
                    // bytes as hex.
                    byte [] states = BytesUtil.getStatusCode(retBytes);
                    if (listener != null) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onFailed(-1,StringUtil.ByteHexToStringHex(states));
                            }
                        });

                    }
                }
            }
        }).start();
    }

    public ImportSymmKeyTask(DataSender sender, int appId, int containerId, long algId, int symKeyLen, byte[] symKey, SKFInterface.HANDLE phKey) {
        super(sender);
        this.appId = appId;
        this.containerId = containerId;
        this.algId = algId;
        this.symKeyLen = symKeyLen;
        this.symKey = symKey;
        this.phKey = phKey;
    }

    @Override
    public String getParam() {
        // Body layout in big-endian hex: appId 2 bytes, containerId 2, algId 4, symKeyLen 2, then
        // the key bytes.
        StringBuilder paramBuilder = new StringBuilder();
        paramBuilder.append(String.format("%04x", appId));
        paramBuilder.append(String.format("%04x", containerId));
        paramBuilder.append(String.format("%08x", algId));
        paramBuilder.append(String.format("%04x", symKeyLen));
        paramBuilder.append(StringUtil.ByteHexToStringHex(symKey));
        return paramBuilder.toString();
    }

    @Override
    public void handleResult(byte[] data) {
        if (data != null && data.length != 0) {
            ByteBuffer byteBuffer = ByteBuffer.wrap(data);
            // The first two reply bytes, read big-endian, become the key handle; for example 00 05
            // gives 5. Null or empty data leaves phKey untouched.
            phKey.setHandle(byteBuffer.getShort());
        }
    }

    @Override
    public Integer startTask() {
        return handleTask();
    }

    @Override
    public String getHeader() {
        return "80A2";
    }
}
