/*
 * Deletes a container inside an application on the card. Both start() and startTask() build the
 * same command by hand and send it directly through mSender.sendData. start() runs on a new thread
 * and reports to the listener via mHandler, while startTask() blocks and returns the status word
 * as an integer. Because the command is assembled directly, getHeader and getParam return null and
 * handleResult does nothing.
 */
package cn.com.valrevia.SKFService.task;

import android.util.Log;

import cn.com.valrevia.SKFService.Sender.DataSender;
import cn.com.valrevia.SKFService.api.SKFCore;
import cn.com.valrevia.SKFService.util.BytesUtil;
import cn.com.valrevia.SKFService.util.StringUtil;

public class DeleteContainerTask extends BasicTask {

    private int appId;
    private SKFCore.OperationCallback listener;
    private String containerName;

    public DeleteContainerTask(DataSender sender, int appId, String containerName, SKFCore.OperationCallback listener) {
        super(sender);
        this.appId = appId;
        this.containerName = containerName;
        this.listener = listener;
    }

    @Override
    public void start() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // stringToAscii yields a hex string, two characters per byte, as the division by
                // two below assumes.
                String name = StringUtil.stringToAscii(containerName, containerName.length());
                StringBuilder apdu = new StringBuilder();
                apdu.append("80480000");
                // The length byte counts the name bytes plus two for the appId. For example, a
                // three-character name gives 6 / 2 + 2 = 5, written as "05".
                apdu.append(String.format("%02x", (name.length() / 2) + 2));
                // The appId is written after the length byte, as part of the data, not in the
                // header.
                apdu.append(String.format("%04x", appId));
                apdu.append(name);
                Log.e("Pwd", "发送：" + apdu.toString());

                final byte[] result = mSender.sendData(StringUtil.hex2byte(apdu.toString()));
                Log.e("Pwd", "返回： " + StringUtil.ByteHexToStringHex(result));
                if (BytesUtil.isEndOf9000(result)) {
                    if (listener != null) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // The full reply, including its status, goes to onSuccess.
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
                                // The numeric code is always -1, and the status hex carries the
                                // detail.
                                listener.onFailed(-1, StringUtil.ByteHexToStringHex(status));
                            }
                        });
                    }
                }
            }
        }).start();
    }

    public DeleteContainerTask(DataSender sender, int appId, String containerName) {
        super(sender);
        this.appId = appId;
        this.containerName = containerName;
    }

    @Override
    public Integer startTask() {
        // The same construction as in start(), but it runs on the caller's thread and does not use
        // the listener.
        String name = StringUtil.stringToAscii(containerName, containerName.length());
        StringBuilder apdu = new StringBuilder();
        apdu.append("80480000");
        apdu.append(String.format("%02x", (name.length() / 2) + 2));
        apdu.append(String.format("%04x", appId));
        apdu.append(name);

        byte[] res = mSender.sendData(StringUtil.hex2byte(apdu.toString()));
        // Converts the status bytes from hex to an int. For example, "9000" becomes 36864.
        return Integer.parseInt(StringUtil.ByteHexToStringHex(BytesUtil.getStatusCode(res)), 16);
    }

    @Override
    public String getHeader() {
        // Null, because this task never builds its command from the header and parameter.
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
