/*
 * Imports an ECC key pair into a container with a chain of APDUs headed 8072. getParam lays out
 * the fields as one hex payload: app and container ids, a version, a symmetric algorithm id, an
 * ECC cipher block (C1 coordinates, hash, cipher), the public coordinates and the encrypted
 * private key. start splits the payload into chunks of at most 255 bytes on a background thread
 * and sends them through mSender in order. It then reports the last response to the listener
 * through mHandler. startTask delegates to BasicTask.handleTask.
 */
package cn.com.valrevia.SKFService.task;

import cn.com.valrevia.SKFService.Sender.DataSender;
import cn.com.valrevia.SKFService.api.SKFCore;
import cn.com.valrevia.SKFService.util.BytesUtil;
import cn.com.valrevia.SKFService.util.StringUtil;

public class ImportECCKeyPairTask extends BasicTask {
    private int appId;
    private int containerId;
    private long version;
    private long ulSymmAlgID;
    private long ulC1Bits;
    private byte[] c1XCoordinate;
    private byte[] c1YCoordinate;
    private byte[] hash;
    private long cipherLen;
    private byte[] cipher;
    private long ulBits;
    private byte[] importedXCoordinate;
    private byte[] importedYCoordinate;
    private long ulEncryptedPriKeyLen;
    private byte[] cbEncryptedPriKey;
    private SKFCore.OperationCallback listener;

    public ImportECCKeyPairTask(DataSender sender, int appId, int containerId, long version,
            long ulSymmAlgID, long ulC1Bits, byte[] c1XCoordinate, byte[] c1YCoordinate, byte[] hash,
            long cipherLen, byte[] cipher, long ulBits, byte[] importedXCoordinate, byte[] importedYCoordinate,
            long ulEncryptedPriKeyLen, byte[] cbEncryptedPriKey, SKFCore.OperationCallback listener) {
        super(sender);
        this.appId = appId;
        this.containerId = containerId;
        this.version = version;
        this.ulSymmAlgID = ulSymmAlgID;
        this.ulC1Bits = ulC1Bits;
        this.c1XCoordinate = c1XCoordinate;
        this.c1YCoordinate = c1YCoordinate;
        this.hash = hash;
        this.cipherLen = cipherLen;
        this.cipher = cipher;
        this.ulBits = ulBits;
        this.importedXCoordinate = importedXCoordinate;
        this.importedYCoordinate = importedYCoordinate;
        this.ulEncryptedPriKeyLen = ulEncryptedPriKeyLen;
        this.cbEncryptedPriKey = cbEncryptedPriKey;
        this.listener = listener;
    }

    @Override
    public void start() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String param = getParam();
                // Number of chunks is the ceiling of payload bytes over 255. For example, 300
                // bytes gives 1 + 1 = 2.
                int count = (param.length() / 2 / 255) + ((param.length() / 2 % 255) > 0 ? 1 : 0);
                byte[] result = null;
                for (int i = 0; i < count; i++) {
                    StringBuilder sb = new StringBuilder();
                    // Checked before i == 0, so a payload of 255 bytes or fewer goes out as a
                    // single APDU with P1 00. Lc is the remaining byte count: with 300 bytes and i
                    // = 1, that is 300 - 255 = 45, written as 2d.
                    if (i == (count - 1)) {
                        sb.append("80720000");
                        sb.append(String.format("%02x", param.length() / 2 - 255 * i));
                        sb.append(param.substring(510 * i));
                    } else {
                        // Every chunk except the last is exactly 255 bytes, which is 510 hex chars
                        // starting at 510 * i.
                        String temp = param.substring(i * 510, (i + 1) * 510);
                        if (i == 0) {
                            // P1 01 marks the first chunk of a chain.
                            sb.append("80720100");
                            sb.append(String.format("%02x", 255));
                            sb.append(temp);
                        } else {
                            // P1 02 marks a continuation chunk before the last.
                            sb.append("80720200");
                            sb.append(String.format("%02x", 255));
                            sb.append(temp);
                        }
                    }
                    // Each response replaces the previous one, so only the last chunk's reply is
                    // checked below.
                    result = mSender.sendData(StringUtil.hex2byte(sb.toString()));
                }
                // Success is decided by BytesUtil.isEndOf9000 on the final response alone.
                if (BytesUtil.isEndOf9000(result)) {
                    if (listener != null) {
                        // An effectively final copy for use inside the posted Runnable.
                        final byte[] finalResult = result;
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onSuccess(StringUtil.ByteHexToStringHex(finalResult));
                            }
                        });
                    }
                } else {
                    // The failure callback gets error code -1 and the status code taken from the
                    // final response.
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
     * Without a listener, start still sends the data but reports nothing.
     */
    public ImportECCKeyPairTask(DataSender sender, int appId, int containerId, long version, long ulSymmAlgID,
            long ulC1Bits, byte[] c1XCoordinate, byte[] c1YCoordinate, byte[] hash,
            long cipherLen, byte[] cipher, long ulBits, byte[] importedXCoordinate, byte[] importedYCoordinate,
            long ulEncryptedPriKeyLen, byte[] cbEncryptedPriKey) {
        super(sender);
        this.appId = appId;
        this.containerId = containerId;
        this.version = version;
        this.ulSymmAlgID = ulSymmAlgID;
        this.ulC1Bits = ulC1Bits;
        this.c1XCoordinate = c1XCoordinate;
        this.c1YCoordinate = c1YCoordinate;
        this.hash = hash;
        this.cipherLen = cipherLen;
        this.cipher = cipher;
        this.ulBits = ulBits;
        this.importedXCoordinate = importedXCoordinate;
        this.importedYCoordinate = importedYCoordinate;
        this.ulEncryptedPriKeyLen = ulEncryptedPriKeyLen;
        this.cbEncryptedPriKey = cbEncryptedPriKey;
    }

    @Override
    public String getParam() {
        StringBuilder sb = new StringBuilder();
        // The ids take 2 bytes each, and the version, algorithm id and C1 bit length take 4 bytes
        // each.
        sb.append(String.format("%04x", appId));
        sb.append(String.format("%04x", containerId));
        sb.append(String.format("%08x", version));
        sb.append(String.format("%08x", ulSymmAlgID));
        sb.append(String.format("%08x", ulC1Bits));
        // The C1 coordinates and hash get no length prefix; their bytes are appended as given, so
        // their sizes fix the offsets of every later field.
        sb.append(StringUtil.ByteHexToStringHex(c1XCoordinate));
        sb.append(StringUtil.ByteHexToStringHex(c1YCoordinate));
        sb.append(StringUtil.ByteHexToStringHex(hash));
        // cipherLen is written as given and is not derived from cipher.length.
        sb.append(String.format("%08x", cipherLen));
        sb.append(StringUtil.ByteHexToStringHex(cipher));
        // ulBits, then the two imported coordinates, again with no length prefixes.
        sb.append(String.format("%08x", ulBits));
        sb.append(StringUtil.ByteHexToStringHex(importedXCoordinate));
        sb.append(StringUtil.ByteHexToStringHex(importedYCoordinate));
        // The private-key length is a 4-byte field followed by the encrypted key bytes.
        sb.append(String.format("%08x", ulEncryptedPriKeyLen));
        sb.append(StringUtil.ByteHexToStringHex(cbEncryptedPriKey));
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
        // Same CLA/INS pair that start places at the head of each chunk.
        return "8072";
    }

}
