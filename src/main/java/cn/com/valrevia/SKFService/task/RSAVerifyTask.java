/*
 * Sends an RSA signature verification command for one application and container to the card, and
 * reports the card's status word. The payload is built as hex: appId and containerId (two bytes
 * each), the data length (four bytes), the data, the signature length (four bytes) and the
 * signature. start() runs on a new thread and posts onSuccess or onFailed through the inherited
 * mHandler. startTask() runs on the calling thread, splits payloads over 255 bytes into blocks and
 * returns the final status word as an int. The constructor with a callback sets listener; the
 * other leaves it null.
 */
package cn.com.valrevia.SKFService.task;

import cn.com.valrevia.SKFService.Sender.DataSender;
import cn.com.valrevia.SKFService.api.SKFCore;
import cn.com.valrevia.SKFService.util.BytesUtil;
import cn.com.valrevia.SKFService.util.NLog;
import cn.com.valrevia.SKFService.util.StringUtil;

public class RSAVerifyTask extends BasicTask {
    /**
     * Sent as P2, the fourth header byte, which is one byte only for ids up to 0xFF.
     */
    private long ulAlgId;
    private int appId;
    private int containerId;
    /**
     * Both length fields are sent as given, in eight hex digits, and the code never compares them
     * with the array lengths.
     */
    private long verifyDataLen;
    private byte[] verifyData;
    private long signatureLen;
    private byte[] signature;

    private SKFCore.OperationCallback listener;

    public RSAVerifyTask(DataSender sender,
                         long ulAlgId,
                         int appId,
                         int containerId,
                         long verifyDataLen,
                         byte[] verifyData,
                         long signatureLen,
                         byte[] signature,
                         SKFCore.OperationCallback listener) {
        super(sender);
        this.ulAlgId = ulAlgId;
        this.appId = appId;
        this.containerId = containerId;
        this.verifyDataLen = verifyDataLen;
        this.verifyData = verifyData;
        this.signatureLen = signatureLen;
        this.signature = signature;
        this.listener = listener;
    }

    @Override
    public void start() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The payload is the same as in startTask(), and its size in bytes is p.length() /
                // 2. For example, 32 bytes of data and a 256-byte signature give 12 + 32 + 256 =
                // 300 bytes.
                final String p = String.format("%04x", appId) +
                        String.format("%04x", containerId) +
                        String.format("%08x", verifyDataLen) +
                        StringUtil.ByteHexToStringHex(verifyData) +
                        String.format("%08x", signatureLen) +
                        StringUtil.ByteHexToStringHex(signature);
                StringBuilder stringBuilder = new StringBuilder();
                // Class 80, instruction 59 and P1 00 mark a single or last block, followed by P2
                // (the algorithm id) and a one-byte Lc.
                stringBuilder.append("805900");
                stringBuilder.append(String.format("%02x", ulAlgId));
                // Lc fits only payloads up to 255 bytes; for larger ones this string is logged but
                // not sent.
                stringBuilder.append(String.format("%02x", p.length() / 2));
                stringBuilder.append(p);
                NLog.e("Pwd", "apdu： " + stringBuilder.toString());
                // A payload over 255 bytes is sent in blocks by startTask(), and its status word
                // stands in for the reply.
                final byte[] result = p.length() / 2 > 255
                        ? StringUtil.hex2byte(String.format("%04x", startTask()))
                        : mSender.sendData(StringUtil.hex2byte(stringBuilder.toString()));
                NLog.e("Pwd", "返回： " + StringUtil.ByteHexToStringHex(result));

                // Success means a trailing 9000. Otherwise only the two status bytes go to
                // onFailed, with code -1.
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
                    final byte[] re = BytesUtil.getStatusCode(result);
                    if (listener != null) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onFailed(-1, StringUtil.ByteHexToStringHex(re));
                            }
                        });
                    }
                }
            }
        }).start();
    }

    /**
     * Leaves listener null, so start() on this instance sends the command but reports nothing; the
     * result comes from startTask()'s return value.
     */
    public RSAVerifyTask(DataSender sender,
                         long ulAlgId,
                         int appId,
                         int containerId,
                         long verifyDataLen,
                         byte[] verifyData,
                         long signatureLen,
                         byte[] signature) {
        super(sender);
        this.ulAlgId = ulAlgId;
        this.appId = appId;
        this.containerId = containerId;
        this.verifyDataLen = verifyDataLen;
        this.verifyData = verifyData;
        this.signatureLen = signatureLen;
        this.signature = signature;
    }

    @Override
    public Integer startTask() {
        final String p = String.format("%04x", appId) +
                String.format("%04x", containerId) +
                String.format("%08x", verifyDataLen) +
                StringUtil.ByteHexToStringHex(verifyData) +
                String.format("%08x", signatureLen) +
                StringUtil.ByteHexToStringHex(signature);
        // The block count is the payload size in 255-byte blocks, rounded up. For 300 bytes, n =
        // 1, n1 = 45 and count = 2; for exactly 510 bytes, n = 2, n1 = 0 and count = 2.
        int n = p.length() / 2 / 255;
        int n1 = p.length() / 2 % 255;
        int count = n;
        if (n1 > 0)
            count++;
        // Only an empty payload gives 0, and forcing 1 still sends one final command.
        if (count == 0) count = 1;
        String response = null;
        for (int i = 0; i < count; i++) {
            StringBuilder stringBuilder = new StringBuilder();
            // The last block uses P1 00 and an Lc equal to the bytes left. For 300 bytes, i = 1
            // gives 300 - 255 = 45 (0x2d) and the hex from index 510 on. Hex offsets step by 510
            // characters per 255-byte block.
            if (i == count - 1) {
                stringBuilder.append("805900");
                stringBuilder.append(String.format("%02x", ulAlgId));
                stringBuilder.append(String.format("%02x", p.length() / 2 - i * 255));
                stringBuilder.append(p.substring(i * 510));
            } else {
                String substring = p.substring(i * 510, (i + 1) * 510);
                // The first of several blocks uses P1 01 and middle blocks use P1 02. Each carries
                // Lc ff and exactly 510 hex characters.
                if (i == 0) {
                    stringBuilder.append("805901");
                    stringBuilder.append(String.format("%02x", ulAlgId));
                    stringBuilder.append(String.format("%02x", 255));
                    stringBuilder.append(substring);
                } else {
                    stringBuilder.append("805902");
                    stringBuilder.append(String.format("%02x", ulAlgId));
                    stringBuilder.append(String.format("%02x", 255));
                    stringBuilder.append(substring);
                }
            }
            NLog.e("Pwd", "apdu： " + stringBuilder.toString());
            String chunk = StringUtil.ByteHexToStringHex(mSender.sendData(StringUtil.hex2byte(stringBuilder.toString())));
            NLog.e("Pwd", "返回： " + chunk);
            // The response is replaced for each block, so only the reply to the last block, plus
            // any data fetched after it, is kept.
            response = chunk;
            while (chunk.endsWith("6c00")) { // more response data pending: fetch it and append
                // The four hex characters of the 6C00 status are dropped before the next reply is
                // appended. Data D ending in 6C00, then a reply E ending in 9000, gives D, E and
                // 9000.
                String sub = response.substring(0, response.length() - 4);
                chunk = StringUtil.ByteHexToStringHex(mSender.sendData(StringUtil.hex2byte("00C0000000")));
                response = sub + chunk;
            }
        }
        byte[] result = StringUtil.hex2byte(response);
        NLog.e("Pwd", "返回： " + StringUtil.ByteHexToStringHex(result));
        // The final status word is returned as an int; for example, 6A80 becomes 27264.
        return Integer.parseInt(StringUtil.ByteHexToStringHex(BytesUtil.getStatusCode(result)), 16);
    }

    @Override
    public String getHeader() {
        // Null, because the command is built inside start() and startTask() rather than from a
        // header and a parameter.
        return null;
    }

    @Override
    public String getParam() {
        return null;
    }

    /**
     * Does nothing, because startTask() reads the status word itself.
     */
    @Override
    public void handleResult(byte[] result) {
    }
}
