/*
 * Asks the card to decrypt an ECC ciphertext with a key held in a container, and copies the
 * plaintext into a caller buffer. Only startTask() does work. It builds and sends one APDU, writes
 * the reported length into bufferLen and the data into buffer, and returns the card's status word
 * as an int. start(), getParam(), handleResult() and getHeader() are empty or return null.
 */
package cn.com.valrevia.SKFService.task;

import cn.com.valrevia.SKFService.Sender.DataSender;
import cn.com.valrevia.SKFService.api.SKFInterface;
import cn.com.valrevia.SKFService.util.BytesUtil;
import cn.com.valrevia.SKFService.util.NLog;
import cn.com.valrevia.SKFService.util.StringUtil;

import java.nio.ByteBuffer;

public class InnerEccDecryptTask extends BasicTask {

    private int appId;

    private int containerId;

    private long bitLen;

    private byte[] xCoord;

    private byte[] yCoord;

    private byte[] hash;

    private long cipherLen;

    private byte[] cipher;

    private byte[] buffer;

    /**
     * Output: receives the plaintext length reported by the card.
     */
    private SKFInterface.WrapedInteger bufferLen;

    public InnerEccDecryptTask(DataSender sender, int appId, int containerId, long bitLen, byte[] xCoord, byte[] yCoord, byte[] hash, long cipherLen, byte[] cipher, byte[] buffer, SKFInterface.WrapedInteger bufferLen) {
        super(sender);
        this.appId = appId;
        this.containerId = containerId;
        this.bitLen = bitLen;
        this.xCoord = xCoord;
        this.yCoord = yCoord;
        this.hash = hash;
        this.cipherLen = cipherLen;
        this.cipher = cipher;
        this.buffer = buffer;
        this.bufferLen = bufferLen;
    }

    @Override
    public void start() {

    }

    @Override
    public String getParam() {
        return null;
    }

    @Override
    public void handleResult(byte[] data) {

    }

    @Override
    public Integer startTask() {
        // Body layout: appId 2 bytes, containerId 2 and bitLen 4, then x, y and hash as given,
        // then cipherLen 4, then the cipher bytes.
        StringBuilder paramBuilder = new StringBuilder();
        paramBuilder.append(String.format("%04x", appId));
        paramBuilder.append(String.format("%04x", containerId));
        paramBuilder.append(String.format("%08x", bitLen));
        paramBuilder.append(StringUtil.ByteHexToStringHex(xCoord));
        paramBuilder.append(StringUtil.ByteHexToStringHex(yCoord));
        paramBuilder.append(StringUtil.ByteHexToStringHex(hash));
        paramBuilder.append(String.format("%08x", cipherLen));
        paramBuilder.append(StringUtil.ByteHexToStringHex(cipher));

        String apdu = "807D0000" + String.format("%02x", paramBuilder.toString().length() / 2) + paramBuilder.toString();
        byte[] retBytes = mSender.sendData(StringUtil.hex2byte(apdu));

        NLog.e("Pwd", "返回： " + (retBytes == null ? 0 : retBytes.length) + " bytes");

        // Null when no reply came back, e.g. an Lc over 255 makes odd-length hex that is never sent.
        if(retBytes == null) return SKFInterface.ERR_LC;
        // A success reply is a 4-byte length, the plaintext and the 2-byte status, so more than 6
        // bytes means at least one byte of plaintext.
        if(retBytes.length > 6){
            if(BytesUtil.isEndOf9000(retBytes)){
                // first 4 bytes hold the length of the decrypted data
                byte[] outDataLen = new byte[4];
                System.arraycopy(retBytes, 0, outDataLen, 0, 4);
                int value = ByteBuffer.wrap(outDataLen).getInt();
                // the length must fit between the length field and the status word
                if(value >= 0 && value <= retBytes.length - 6){
                    // Set even when buffer is null or too small, so the caller still learns how
                    // many bytes are needed.
                    bufferLen.setValue(value);
                    if(buffer != null && value <= buffer.length){
                        System.arraycopy(retBytes, 4, buffer, 0, value);
                    }
                }

            }
        }
        // The last two reply bytes become the result; for example 90 00 gives 0x9000 = 36864.
        return Integer.parseInt(StringUtil.ByteHexToStringHex(BytesUtil.getStatusCode(retBytes)), 16);
    }

    @Override
    public String getHeader() {
        return null;
    }
}
