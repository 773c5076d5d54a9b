/*
 * Opens a named application on the card and decodes the 10-byte application record the card sends
 * back. The callback constructor serves start(), which sends the APDU on a new thread and posts an
 * ApplicationInfo to the listener. The handle constructor serves startTask(), whose reply goes
 * through handleResult() into happlication. getParam() supplies the name as ASCII hex, and
 * getHeader() returns the same 8026 command bytes that start() uses.
 */
package cn.com.valrevia.SKFService.task;

import cn.com.valrevia.SKFService.Sender.DataSender;
import cn.com.valrevia.SKFService.api.SKFCore;
import cn.com.valrevia.SKFService.api.SKFInterface;
import cn.com.valrevia.SKFService.bean.ApplicationInfo;
import cn.com.valrevia.SKFService.util.BytesUtil;
import cn.com.valrevia.SKFService.util.StringUtil;

import java.nio.ByteBuffer;

public class OpenApplicationTask extends BasicTask {

    /**
     * Set only by the first constructor; handleResult() fills it with the decoded info and uses
     * the application ID as its handle.
     */
    private SKFInterface.HAPPLICATION happlication;

    /**
     * Set only by the second constructor; when it is null, start() sends the command but reports
     * nothing.
     */
    private SKFCore.ReceiveCallback listener;

    private String appName;

    public OpenApplicationTask(DataSender sender, String appName, SKFInterface.HAPPLICATION happlication) {
        super(sender);
        this.appName = appName;
        this.happlication = happlication;
    }

    public OpenApplicationTask(DataSender sender, String appName, SKFCore.ReceiveCallback receiveCallback) {
        super(sender);
        this.appName = appName;
        this.listener = receiveCallback;
    }


    @Override
    public void start() {
        new Thread(new Runnable() {
            @Override
            public void run() {

                // Lc is the name's character count, which equals its byte count when each
                // character becomes one ASCII byte; for example "APP1" gives Lc 04.
                byte[] retByte = mSender.sendData(StringUtil.hex2byte("80260000" + String.format("%02x", appName.length()) + StringUtil.stringToAscii(appName, appName.length())));
                if (BytesUtil.isEndOf9000(retByte)) {
                    byte[] ret_value = BytesUtil.delEndOf9000(retByte);
                    final ApplicationInfo retObj = new ApplicationInfo();
                    byte[] createFileRight = new byte[4];
                    // Reply layout, big-endian: create-file rights 4 bytes, max containers 1, max
                    // certificates 1, max files 2, application ID 2.
                    System.arraycopy(ret_value, 0, createFileRight, 0, 4);
                    retObj.setDwCreateFileRights(ByteBuffer.wrap(createFileRight).getInt());
                    byte[] containerNum = new byte[1];
                    System.arraycopy(ret_value, 4, containerNum, 0, 1);
                    // ByteBuffer.get() returns a signed byte, so a count of 0x80 or more is passed
                    // on as a negative value.
                    retObj.setByMaxContainerNum(ByteBuffer.wrap(containerNum).get());
                    byte[] certNum = new byte[1];
                    System.arraycopy(ret_value, 5, certNum, 0, 1);
                    retObj.setByMaxCertNum(ByteBuffer.wrap(certNum).get());
                    byte[] maxFileNum = new byte[2];
                    System.arraycopy(ret_value, 6, maxFileNum, 0, 2);
                    retObj.setwMaxFileNum(ByteBuffer.wrap(maxFileNum).getShort());
                    byte[] applicationId = new byte[2];
                    System.arraycopy(ret_value, 8, applicationId, 0, 2);
                    retObj.setwAppID(ByteBuffer.wrap(applicationId).getShort());
                    if (listener != null) {
                        // Posted through mHandler so the listener runs on the handler's thread
                        // rather than on this worker thread.
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onSuccess(retObj);
                            }
                        });
                    }

                } else {
                    // Any reply without a 9000 ending is reported through onFailed with code -1
                    // and the status bytes as hex.
                    final byte[] states = BytesUtil.getStatusCode(retByte);
                    if (listener != null) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onFailed(-1, StringUtil.ByteHexToStringHex(states));
                            }
                        });
                    }
                }
            }
        }).start();

    }

    @Override
    public String getParam() {
        return StringUtil.stringToAscii(appName, appName.length());
    }

    @Override
    public void handleResult(byte[] data) {
        // Only non-empty data is decoded, and it is read with the same 10-byte layout as in
        // start().
        if (data != null && data.length != 0) {
            ApplicationInfo applicationInfo = new ApplicationInfo();
            byte[] createFileRight = new byte[4];
            System.arraycopy(data, 0, createFileRight, 0, 4);
            applicationInfo.setDwCreateFileRights(ByteBuffer.wrap(createFileRight).getInt());
            byte[] containerNum = new byte[1];
            System.arraycopy(data, 4, containerNum, 0, 1);
            applicationInfo.setByMaxContainerNum(ByteBuffer.wrap(containerNum).get());
            byte[] certNum = new byte[1];
            System.arraycopy(data, 5, certNum, 0, 1);
            applicationInfo.setByMaxCertNum(ByteBuffer.wrap(certNum).get());
            byte[] maxFileNum = new byte[2];
            System.arraycopy(data, 6, maxFileNum, 0, 2);
            applicationInfo.setwMaxFileNum(ByteBuffer.wrap(maxFileNum).getShort());
            byte[] applicationId = new byte[2];
            System.arraycopy(data, 8, applicationId, 0, 2);
            applicationInfo.setwAppID(ByteBuffer.wrap(applicationId).getShort());
            happlication.setApplicationInfo(applicationInfo);
            // The application ID doubles as the handle; for example bytes 00 01 at offsets 8 and 9
            // give handle 1.
            happlication.setHandle(applicationInfo.getwAppID());
        }
    }

    @Override
    public Integer startTask() {
        return handleTask();
    }

    @Override
    public String getHeader() {
        return "8026";
    }
}
