/*
 * Closes an application on the card by sending command 8028 with the application ID as two bytes
 * of data. start builds the APDU by hand, sends it on a new thread and posts onSuccess or onFailed
 * to the main thread. startTask goes through handleTask using getHeader and getParam, which yields
 * the same APDU as long as P2 is 00.
 */
package cn.com.valrevia.SKFService.task;

import cn.com.valrevia.SKFService.Sender.DataSender;
import cn.com.valrevia.SKFService.api.SKFCore;
import cn.com.valrevia.SKFService.util.BytesUtil;
import cn.com.valrevia.SKFService.util.NLog;
import cn.com.valrevia.SKFService.util.StringUtil;

public class CloseApplicationTask extends BasicTask {
    private int appId;
    private SKFCore.OperationCallback listener;

    public CloseApplicationTask(DataSender mSender, int appId, SKFCore.OperationCallback listener) {
        super(mSender);
        this.appId = appId;
        this.listener = listener;
    }

    @Override
    public void start() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The fields are CLA 80, INS 28, P1 00, P2 00 and Lc 02, followed by appId as four
                // hex digits; e.g. appId 1 gives 80280000020001.
                String apdu = "8028" + "0000" + "02" +
                        String.format("%04x", appId);
                final byte[] temp = mSender.sendData(StringUtil.hex2byte(apdu));
                NLog.e("Pwd", "返回： " + StringUtil.ByteHexToStringHex(temp));
                if (BytesUtil.isEndOf9000(temp)) {
                    if (listener != null) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onSuccess(StringUtil.ByteHexToStringHex(temp));
                            }
                        });
                    }
                } else {
                    final byte[] statusCodeError = BytesUtil.getStatusCode(temp);
                    if (listener != null) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Failures always carry code -1, with the status word as hex text.
                                listener.onFailed(-1, StringUtil.ByteHexToStringHex(statusCodeError));
                            }
                        });
                    }
                }
            }
        }).start();
    }

    @Override
    public String getHeader() {
        return "8028";
    }

    @Override
    public String getParam() {
        // Two bytes of data, so handleTask sends a single packet with Lc 02.
        return String.format("%04x", appId);
    }

    @Override
    public void handleResult(byte[] result) {
        //do nothing
    }

    /**
     * Constructor for startTask; listener stays null, so start() would post nothing.
     */
    public CloseApplicationTask(DataSender mSender, int appId) {
        super(mSender);
        this.appId = appId;
    }

    @Override
    public Integer startTask() {
        return handleTask();
    }

}
