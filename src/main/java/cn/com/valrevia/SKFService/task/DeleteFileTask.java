/*
 * Deletes a named file from an application on the card. start() and startTask() both assemble the
 * command by hand and send it with mSender.sendData. start() does this on a worker thread and
 * posts the result to the listener through mHandler, while startTask() returns the status word
 * parsed as an integer. getHeader and getParam return null because neither path uses them.
 */
package cn.com.valrevia.SKFService.task;

import cn.com.valrevia.SKFService.Sender.DataSender;
import cn.com.valrevia.SKFService.api.SKFCore;
import cn.com.valrevia.SKFService.util.BytesUtil;
import cn.com.valrevia.SKFService.util.NLog;
import cn.com.valrevia.SKFService.util.StringUtil;

public class DeleteFileTask extends BasicTask {
    private int appId;
    private String fileName;
    private SKFCore.OperationCallback listener;
    public DeleteFileTask(DataSender sender, int appId, String fileName, SKFCore.OperationCallback listener) {
        super(sender);
        this.fileName = fileName;
        this.appId = appId;
        this.listener = listener;
    }

    @Override
    public void start() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                StringBuilder apdu = new StringBuilder();
                // The appId that follows takes the two bytes after 8032. For example, appId 1
                // gives "80320001".
                apdu.append("8032");
                apdu.append(String.format("%04x", appId));
                // The length byte equals the character count of fileName, and fileName must stay
                // under 256 characters to fit two hex digits. For example, "F1" gives "02".
                apdu.append(String.format("%02x", fileName.length()));
                apdu.append(StringUtil.stringToAscii(fileName, fileName.length()));
                // The reply is final so the posted Runnables below can read it.
                final byte[] result  = mSender.sendData(StringUtil.hex2byte(apdu.toString()));

                NLog.e("Pwd", "返回： " + StringUtil.ByteHexToStringHex(result));

                if (BytesUtil.isEndOf9000(result)) {
                    if (listener != null) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // The unmodified reply, including status, is reported as the
                                // success value.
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
                                // Failure always uses code -1 plus the status bytes as hex.
                                listener.onFailed(-1, StringUtil.ByteHexToStringHex(status));
                            }
                        });
                    }
                }
            }
        }).start();

    }

    public DeleteFileTask(DataSender sender, int appId, String fileName) {
        super(sender);
        this.fileName = fileName;
        this.appId = appId;
    }

    @Override
    public Integer startTask() {
        // Mirrors start() but runs synchronously and ignores the listener.
        StringBuilder apdu = new StringBuilder();
        apdu.append("8032");
        apdu.append(String.format("%04x", appId));
        apdu.append(String.format("%02x", fileName.length()));
        apdu.append(StringUtil.stringToAscii(fileName, fileName.length()));
        byte[] result = mSender.sendData(StringUtil.hex2byte(apdu.toString()));

        // Parses the status hex as base 16. For example, "6A82" becomes 27266.
        return Integer.parseInt(StringUtil.ByteHexToStringHex(BytesUtil.getStatusCode(result)),16);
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
    public void handleResult(byte[] res) {

    }
}
