/*
 * Builds and sends the 8020 command that creates an application on the device. Its inputs are a
 * name, two PINs with their retry counts and a file-creation rights value. getParam lays these out
 * in one hex string in a set order, followed by three constant fields. start wraps that data in a
 * header and length byte on a worker thread and reports the status to the listener through
 * mHandler. startTask leaves framing to the inherited handleTask, and handleResult turns a
 * response into the application handle.
 */
package cn.com.valrevia.SKFService.task;

import cn.com.valrevia.SKFService.Sender.DataSender;
import cn.com.valrevia.SKFService.api.SKFCore;
import cn.com.valrevia.SKFService.api.SKFInterface;
import cn.com.valrevia.SKFService.util.BytesUtil;
import cn.com.valrevia.SKFService.util.NLog;
import cn.com.valrevia.SKFService.util.StringUtil;

/**
 * 8020
 */
public class CreateApplicationTask extends BasicTask {

    private String appName;
    private String adminPin;
    private long   adminRetry;
    private String userPin;
    private long userRetry;
    private long fileRight;

    /**
     * Only the Integer-based constructor sets this, and handleResult writes the parsed handle into
     * it.
     */
    private SKFInterface.HAPPLICATION happlication;

    /**
     * Only the first constructor sets this. With the second one, start still sends the command but
     * no one is told the outcome.
     */
    SKFCore.OperationCallback listener;

    public CreateApplicationTask(DataSender sender,String appName, String adminPin, long adminRetry
            , String userPin, long userRetry, long fileRight, SKFCore.OperationCallback listener) {
        super(sender);
        this.appName = appName;
        this.adminPin = adminPin;
        this.adminRetry = adminRetry;
        this.userPin = userPin;
        this.userRetry = userRetry;
        this.fileRight = fileRight;

        this.listener = listener;
    }


    public CreateApplicationTask(DataSender sender, String appName, String adminPin, Integer dwAdminRetry,
                                 String userPin, Integer dwUserRetry,
                                 Integer dwCreateFileRights, SKFInterface.HAPPLICATION phApplication) {
        super(sender);
        this.appName = appName;
        this.adminPin = adminPin;
        // The boxed arguments are unboxed here, so a null Integer throws NullPointerException
        // during construction.
        this.adminRetry = dwAdminRetry.intValue();
        this.userPin = userPin;
        this.userRetry = dwUserRetry.intValue();
        this.fileRight = dwCreateFileRights.intValue();
        this.happlication = phApplication;
    }

    @Override
    public String getHeader() {
        return "8020";
    }

    @Override
    public String getParam() {
        StringBuilder builder = new StringBuilder();
        // app name L: 32byte. T:string
        String appNameHex = StringUtil.stringToAscii(appName,32);

        // 管理员PIN码 len 16. T: String
        String adminPinHex = StringUtil.stringToAscii(adminPin,16);

        // Each retry count and the rights value are written as eight hex digits, which is four
        // bytes. For example, a retry count of 6 becomes 00000006. Values beyond 0xFFFFFFFF, or
        // negative ones, print more digits.
        String adminRetryHex = String.format("%08x",adminRetry);

        // 用户PIN码 len 16. T: String
        String userPinHex = StringUtil.stringToAscii(userPin,16);

        String userRetryHex = String.format("%08x",userRetry);

        String fileRightHex = String.format("%08x",fileRight);

        // These three trailing fields are fixed values, not constructor inputs. 10 prints as 0a, 4
        // prints as 04, and 80 prints as the two-byte 0050.
        String admin = String.format("%02x", 10);
        String user = String.format("%02x", 4);

        String filsys = String.format("%04x", 80);

        // The order of these appends fixes the byte order of the data, so moving one shifts every
        // later field.
        builder.append(appNameHex);
        builder.append(adminPinHex);
        builder.append(adminRetryHex);
        builder.append(userPinHex);
        builder.append(userRetryHex);
        builder.append(fileRightHex);
        builder.append(admin);
        builder.append(user);
        builder.append(filsys);
        return builder.toString();
    }

    @Override
    public void handleResult(byte[] result) {

        // The response bytes are read as one hex number. For example, bytes 00 01 give 0001, which
        // is a handle of 1. Integer.parseInt throws on empty text and on values that do not fit an
        // int.
        String hande = StringUtil.ByteHexToStringHex(result);

        happlication.setHandle(Integer.parseInt(hande,16));

    }

    @Override
    public Integer startTask() {
        return handleTask();
    }

    @Override
    public void start() {

        new Thread(new Runnable() {
            @Override
            public void run() {
                String param = getParam();
                StringBuilder builder = new StringBuilder();
                builder.append("80200000");
                // Lc is the data length in bytes, half the hex length. If the name and PINs fill
                // their 32- and 16-byte widths, the data is 80 bytes and Lc is 50. Data over 255
                // bytes would print more than two digits.
                builder.append(String.format("%02x", param.length() / 2));
                builder.append(param);

                // only header and length are logged, the data carries the PINs
                NLog.e("Pwd", "APDU: " + builder.substring(0, 10));

                // The raw response comes back with its status word included.
                byte[] result = mSender.sendData(StringUtil.hex2byte(builder.toString()));

                // On success the listener gets the whole response as hex. The handle is not parsed
                // on this path, unlike in handleResult.
                if (BytesUtil.isEndOf9000(result)) {
                    if (listener != null) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onSuccess(StringUtil.ByteHexToStringHex(result));
                            }
                        });

                    }
                } else {
                    // On failure only the status bytes are reported, with -1 as the error code.
                    final byte[] code = BytesUtil.getStatusCode(result);
                    if(listener != null) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onFailed(-1, StringUtil.ByteHexToStringHex(code));
                            }
                        });
                    }
                }


            }
        }).start();

    }
}
