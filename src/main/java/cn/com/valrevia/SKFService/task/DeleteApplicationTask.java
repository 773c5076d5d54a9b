/*
 * Removes a named application from the card. With a listener, start() builds the full command on a
 * background thread, sends it through mSender.sendData, and posts success or the status bytes to
 * the callback via mHandler. The listener-free constructor instead goes through startTask and the
 * base class handleTask, supplying the header and name parameter from getHeader and getParam.
 */
package cn.com.valrevia.SKFService.task;

import cn.com.valrevia.SKFService.Sender.DataSender;
import cn.com.valrevia.SKFService.api.SKFCore;
import cn.com.valrevia.SKFService.util.BytesUtil;
import cn.com.valrevia.SKFService.util.NLog;
import cn.com.valrevia.SKFService.util.StringUtil;

public class DeleteApplicationTask extends BasicTask {
    private String appName;
    private SKFCore.OperationCallback listener;
    public DeleteApplicationTask(DataSender sender, String appName, SKFCore.OperationCallback listener) {
        super(sender);
        this.appName = appName;
        this.listener = listener;
    }

    @Override
    public void start() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The command is 80240000, then one length byte equal to appName.length(), then
                // the name from stringToAscii. For "APP" the length byte is "03". Names of 256
                // characters or more print three hex digits and break the single-byte length.
                final byte[] result = mSender.sendData(StringUtil.hex2byte("80240000" +
                        String.format("%02x", appName.length()) + StringUtil.stringToAscii(appName, appName.length())));

                NLog.e("Pwd", "返回： " + StringUtil.ByteHexToStringHex(result));

                if (BytesUtil.isEndOf9000(result)) {
                    if (listener != null) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // The whole reply, status included, is passed on, since nothing is
                                // stripped here.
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
                                // Failures always report code -1, with the status bytes as hex.
                                listener.onFailed(-1, StringUtil.ByteHexToStringHex(status));
                            }
                        });
                    }
                }
            }
        }).start();
    }

    public DeleteApplicationTask(DataSender sender, String appName) {
        super(sender);
        this.appName = appName;
    }

    @Override
    public String getParam() {
        // Only the encoded name is returned. No length byte is included here.
        return StringUtil.stringToAscii(appName, appName.length());
    }

    @Override
    public Integer startTask() {
        return handleTask();
    }

    @Override
    public String getHeader() {
        return "8024";
    }

    /**
     * The delete returns no data, so there is nothing to store.
     */
    @Override
    public void handleResult(byte[] res) {

    }
}
