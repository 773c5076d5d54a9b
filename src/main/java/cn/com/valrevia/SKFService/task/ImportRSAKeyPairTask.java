/*
 * Imports an RSA key pair into a container with a chain of APDUs headed 8056. getParam encodes the
 * ids, the symmetric algorithm id, the wrapped key, the bit size and the encrypted data as one hex
 * payload. start sends it on a background thread in chunks of at most 255 bytes. It logs each APDU
 * and the final reply, then posts success or failure to the listener through mHandler. startTask
 * delegates to BasicTask.handleTask.
 */
package cn.com.valrevia.SKFService.task;

import cn.com.valrevia.SKFService.Sender.DataSender;
import cn.com.valrevia.SKFService.api.SKFCore;
import cn.com.valrevia.SKFService.util.BytesUtil;
import cn.com.valrevia.SKFService.util.NLog;
import cn.com.valrevia.SKFService.util.StringUtil;

public class ImportRSAKeyPairTask extends BasicTask {
    private int appId;
    private int containerId;
    private long symAlgId;
    /**
     * Written as given; it is not checked against wrappedKey.length.
     */
    private long wrappedKeyLen;
    private byte[] wrappedKey;
    private int bits;
    private long encryptedDataLen;
    private byte[] encryptedData;
    private SKFCore.OperationCallback listener;

    public ImportRSAKeyPairTask(DataSender sender, int appId, int containerId, long symAlgId,
            long wrappedKeyLen, byte[] wrappedKey, int bits, long encryptedDataLen,
            byte[] encryptedData, SKFCore.OperationCallback listener) {
        super(sender);
        this.appId = appId;
        this.containerId = containerId;
        this.symAlgId = symAlgId;
        this.wrappedKeyLen = wrappedKeyLen;
        this.wrappedKey = wrappedKey;
        this.bits = bits;
        this.encryptedDataLen = encryptedDataLen;
        this.encryptedData = encryptedData;
        this.listener = listener;
    }

    @Override
    public void start() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String param = getParam();
                // The ceiling of payload bytes over 255. For example, a 520-byte payload gives 2
                // full chunks and a 10-byte tail, so 3.
                int count = (param.length() / 2 / 255) + ((param.length() / 2 % 255) > 0 ? 1 : 0);
                // Logs the chunk count and the hex length, which is twice the byte count.
                NLog.e("Pwd", "count： " + count + " length: " + param.length());
                byte[] result = null;
                for (int i = 0; i < count; i++) {
                    StringBuilder sb = new StringBuilder();
                    // The last chunk is checked first so a short payload is a single APDU with P1
                    // 00. Its Lc here is 520 - 255 * 2 = 10, written as 0a.
                    if (i == (count - 1)) {
                        sb.append("80560000");
                        sb.append(String.format("%02x", param.length() / 2 - 255 * i));
                        sb.append(param.substring(510 * i));
                    } else {
                        // Full 255-byte slice (510 hex chars) for every chunk before the last.
                        String temp = param.substring(i * 510, (i + 1) * 510);
                        if (i == 0) {
                            // P1 01 starts the chain.
                            sb.append("80560100");
                            sb.append(String.format("%02x", 255));
                            sb.append(temp);
                        } else {
                            // P1 02 continues it.
                            sb.append("80560200");
                            sb.append(String.format("%02x", 255));
                            sb.append(temp);
                        }
                    }
                    NLog.e("Pwd", "apdu： " + sb.toString());
                    // Only the reply to the last chunk survives the loop.
                    result = mSender.sendData(StringUtil.hex2byte(sb.toString()));
                }
                NLog.e("Pwd", "返回： " + StringUtil.ByteHexToStringHex(result));
                // Success means BytesUtil.isEndOf9000 accepts the final reply. The listener then
                // receives that whole reply as hex.
                if (BytesUtil.isEndOf9000(result)) {
                    if (listener != null) {
                        final byte[] finalResult = result;
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onSuccess(StringUtil.ByteHexToStringHex(finalResult));
                            }
                        });
                    }
                } else {
                    // On failure, the listener gets -1 and only the status code, not the full
                    // reply.
                    final byte[] statusCode = BytesUtil.getStatusCode(result);
                    if (listener != null) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onFailed(-1, StringUtil.ByteHexToStringHex(statusCode));
                            }
                        });
                    }
                }
            }
        }).start();
    }

    /**
     * With no listener, start sends and logs but posts no callback.
     */
    public ImportRSAKeyPairTask(DataSender sender, int appId, int containerId, long symAlgId,
            long wrappedKeyLen, byte[] bytes, int bits, long encryptedDataLen, byte[] encryptedData) {
        super(sender);
        this.appId = appId;
        this.containerId = containerId;
        this.symAlgId = symAlgId;
        this.wrappedKeyLen = wrappedKeyLen;
        this.wrappedKey = bytes;
        this.bits = bits;
        this.encryptedDataLen = encryptedDataLen;
        this.encryptedData = encryptedData;
    }

    @Override
    public String getParam() {
        StringBuilder sb = new StringBuilder();
        // Layout: 2-byte appId, 2-byte containerId, 4-byte symAlgId, 4-byte wrappedKeyLen, the
        // wrapped key, 4-byte bits, 4-byte encryptedDataLen, then the encrypted data.
        sb.append(String.format("%04x", appId));
        sb.append(String.format("%04x", containerId));
        sb.append(String.format("%08x", symAlgId));
        sb.append(String.format("%08x", wrappedKeyLen));
        sb.append(StringUtil.ByteHexToStringHex(wrappedKey));
        sb.append(String.format("%08x", bits));
        sb.append(String.format("%08x", encryptedDataLen));
        sb.append(StringUtil.ByteHexToStringHex(encryptedData));
        return sb.toString();
    }

    @Override
    public void handleResult(byte[] bytes) {

    }

    @Override
    public Integer startTask() {
        return handleTask();
    }

    @Override
    public String getHeader() {
        // Same prefix as the APDUs built in start.
        return "8056";
    }

}
