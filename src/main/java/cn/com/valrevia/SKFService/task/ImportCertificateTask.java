/*
 * Imports a certificate into a container by sending its fields to the device as a chain of APDUs
 * with header 804C. getParam builds the whole payload as one hex string. start cuts that string
 * into chunks of at most 255 bytes on a background thread and sends them in order through mSender.
 * It then posts the outcome of the last response to the listener on mHandler. startTask instead
 * hands the task to BasicTask.handleTask.
 */
package cn.com.valrevia.SKFService.task;

import cn.com.valrevia.SKFService.Sender.DataSender;
import cn.com.valrevia.SKFService.api.SKFCore;
import cn.com.valrevia.SKFService.util.BytesUtil;
import cn.com.valrevia.SKFService.util.NLog;
import cn.com.valrevia.SKFService.util.StringUtil;

public class ImportCertificateTask extends BasicTask {
    private int appId;
    private int containerId;
    private int certType;
    /**
     * Sent as its own 4-byte field exactly as given; it is never checked against certData.length.
     */
    private long certLen;
    private byte[] certData;
    private SKFCore.OperationCallback listener;

    public ImportCertificateTask(DataSender sender, int appId, int containerId,
                                 int certType, long certLen, byte[] certData, SKFCore.OperationCallback listener) {
        super(sender);
        this.appId = appId;
        this.containerId = containerId;
        this.certType = certType;
        this.certLen = certLen;
        this.certData = certData;
        this.listener = listener;
    }

    @Override
    public void start() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        String param = getParam();
                        // This is the ceiling of payload bytes divided by 255. For example, 600
                        // bytes (1200 hex chars) gives 2 full chunks plus 90 leftover bytes, so 3
                        // chunks.
                        int count = (param.length() / 2 / 255) + ((param.length() / 2 % 255) > 0 ? 1 : 0);
                        byte[] result = null;
                        for (int i = 0; i < count; i++) {
                            StringBuilder sb = new StringBuilder();
                            // The last chunk is tested first, so a payload that fits in one chunk
                            // is sent with P1 00, not 01. Its Lc is the leftover byte count: with
                            // 600 bytes and i = 2 that is 90, written as 5a. Offsets are 510 * i
                            // because each byte takes two hex chars.
                            if (i == (count - 1)) {
                                sb.append("804C0000");
                                sb.append(String.format("%02x", param.length() / 2 - 255 * i));
                                sb.append(param.substring(510 * i));
                            } else if (i == 0) {
                                sb.append("804C0100");
                                sb.append(String.format("%02x", 255));
                                sb.append(param.substring(0, 510));
                            } else {
                                sb.append("804C0200");
                                sb.append(String.format("%02x", 255));
                                sb.append(param.substring(510 * i, 510 * (i + 1)));
                            }
                            // result is overwritten on each pass, so only the final chunk's
                            // response decides success; earlier responses are not examined.
                            result = mSender.sendData(StringUtil.hex2byte(sb.toString()));
                        }
                        NLog.e("Pwd", "返回： " + StringUtil.ByteHexToStringHex(result));
                        if (BytesUtil.isEndOf9000(result)) {
                            if (listener != null) {
                                // The Runnable needs an effectively final copy of result.
                                final byte[] finalResult = result;
                                mHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        listener.onSuccess(StringUtil.ByteHexToStringHex(finalResult));
                                    }
                                });
                            }
                        } else {
                            // On failure, only the extracted status code reaches the listener,
                            // always with error code -1.
                            final byte[] statusCode = BytesUtil.getStatusCode(result);
                            if (listener != null) {
                                mHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        listener.onFailed(-1,
                                                StringUtil.ByteHexToStringHex(statusCode));
                                    }
                                });
                            }
                        }
                    }
                }).start();
            }

        }).start();
    }

    @Override
    public String getParam() {
        // Layout: 2-byte appId, 2-byte containerId, 1-byte certType, 4-byte certLen, then the raw
        // certificate bytes. For example, appId 1, containerId 2, certType 1 and certLen 0x300
        // give 0001 0002 01 00000300 and then the data. A value too large for its width prints
        // extra digits and shifts every field after it.
        StringBuilder sb = new StringBuilder();
        sb.append(String.format("%04x", appId));
        sb.append(String.format("%04x", containerId));
        sb.append(String.format("%02x", certType));
        sb.append(String.format("%08x", certLen));
        sb.append(StringUtil.ByteHexToStringHex(certData));
        return sb.toString();
    }

    @Override
    public void handleResult(byte[] bytes) {

    }

    /**
     * Runs through BasicTask.handleTask, which is separate from the threaded chunking in start.
     */
    @Override
    public Integer startTask() {
        return handleTask();
    }

    @Override
    public String getHeader() {
        // Matches the CLA/INS prefix hard-coded in start.
        return "804C";
    }

    public void packageSend() {

    }

    /**
     * Leaves listener null, so start sends the chunks but posts no callback.
     */
    public ImportCertificateTask(DataSender sender, int appId, int containerId,
                                 int certType, long certLen,
                                 byte[] certData) {
        super(sender);
        this.appId = appId;
        this.containerId = containerId;
        this.certType = certType;
        this.certLen = certLen;
        this.certData = certData;
    }

}
