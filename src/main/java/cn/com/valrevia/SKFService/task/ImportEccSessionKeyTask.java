/*
 * Builds the payload for importing an ECC-wrapped session key under header 80A0 and sends it
 * through BasicTask.handleTask from startTask. start does nothing, so no callback is posted from
 * this class. handleResult stores the key handle from the reply into phKey when the constructor
 * that takes one was used.
 */
package cn.com.valrevia.SKFService.task;

import cn.com.valrevia.SKFService.Sender.DataSender;
import cn.com.valrevia.SKFService.api.SKFCore;
import cn.com.valrevia.SKFService.api.SKFInterface;
import cn.com.valrevia.SKFService.util.StringUtil;

import java.nio.ByteBuffer;

public class ImportEccSessionKeyTask extends BasicTask {

    private int appId;
    private int containerId;
    private long ulAlgID;
    private long ulC1Bits;
    private byte[] c1XCoordinate;
    private byte[] c1YCoordinate;
    private byte[] hash;
    private long cipherLen;
    private byte[] cipher;
    private long ulWrapedLen;
    private SKFCore.OperationCallback listener;
    /**
     * Set only by the second constructor. handleResult writes the returned handle into it.
     */
    private SKFInterface.HANDLE phKey;

    public ImportEccSessionKeyTask(DataSender sender, int appId, int containerId,
            long ulAlgID, long ulC1Bits, byte[] c1XCoordinate, byte[] c1YCoordinate, byte[] hash,
            long cipherLen, byte[] cipher, long ulWrapedLen,
            SKFCore.OperationCallback listener) {
        super(sender);
        this.appId = appId;
        this.containerId = containerId;
        this.ulAlgID = ulAlgID;
        this.ulC1Bits = ulC1Bits;
        this.c1XCoordinate = c1XCoordinate;
        this.c1YCoordinate = c1YCoordinate;
        this.hash = hash;
        this.cipherLen = cipherLen;
        this.cipher = cipher;
        this.ulWrapedLen = ulWrapedLen;
        this.listener = listener;
    }

    public ImportEccSessionKeyTask(DataSender sender, int appId, int containerId,
            long ulAlgID, long ulC1Bits, byte[] c1XCoordinate, byte[] c1YCoordinate, byte[] hash,
            long cipherLen, byte[] cipher, long ulWrapedLen,
            SKFInterface.HANDLE hKeySsn) {
        super(sender);
        this.appId = appId;
        this.containerId = containerId;
        this.ulAlgID = ulAlgID;
        this.ulC1Bits = ulC1Bits;
        this.c1XCoordinate = c1XCoordinate;
        this.c1YCoordinate = c1YCoordinate;
        this.hash = hash;
        this.cipherLen = cipherLen;
        this.cipher = cipher;
        this.ulWrapedLen = ulWrapedLen;
        this.phKey = hKeySsn;
    }

    @Override
    public void start() {
    }

    @Override
    public String getParam() {
        StringBuilder sb = new StringBuilder();
        sb.append(String.format("%04x", appId));
        sb.append(String.format("%04x", containerId));
        sb.append(String.format("%08x", ulAlgID));
        sb.append(String.format("%08x", ulWrapedLen));
        sb.append(String.format("%08x", ulC1Bits));
        sb.append(StringUtil.ByteHexToStringHex(c1XCoordinate));
        sb.append(StringUtil.ByteHexToStringHex(c1YCoordinate));
        sb.append(StringUtil.ByteHexToStringHex(hash));
        sb.append(String.format("%08x", cipherLen));
        sb.append(StringUtil.ByteHexToStringHex(cipher));
        return sb.toString();
    }

    @Override
    public void handleResult(byte[] bytes) {
        // A null or empty reply, or a missing handle object, leaves phKey unchanged.
        if (null != phKey && null != bytes && 0 != bytes.length) {
            ByteBuffer bbf = ByteBuffer.wrap(bytes);
            // Reads the first two bytes as a big-endian short, ByteBuffer's default order. For
            // example, bytes 00 05 set the handle to 5. A one-byte reply throws
            // BufferUnderflowException.
            phKey.setHandle(bbf.getShort());
        }
    }

    @Override
    public Integer startTask() {
        return handleTask();
    }

    @Override
    public String getHeader() {
        // The same header as the RSA session-key import.
        return "80A0";
    }

}
