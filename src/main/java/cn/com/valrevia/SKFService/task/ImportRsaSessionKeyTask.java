/*
 * Builds the payload for importing an RSA-wrapped session key under header 80A0 and runs it
 * through BasicTask.handleTask from startTask. start is empty. If a handle object was passed in,
 * handleResult copies the two-byte key handle from the reply into it.
 */
package cn.com.valrevia.SKFService.task;

import cn.com.valrevia.SKFService.Sender.DataSender;
import cn.com.valrevia.SKFService.api.SKFCore;
import cn.com.valrevia.SKFService.api.SKFInterface;
import cn.com.valrevia.SKFService.util.StringUtil;

import java.nio.ByteBuffer;

public class ImportRsaSessionKeyTask extends BasicTask {
    private int appId;
    private int containerId;
    private long ulAlgID;
    private byte[] pbWrappedData;
    private long ulWrapedLen;
    private SKFCore.OperationCallback listener;
    /**
     * Set only by the second constructor, then filled in by handleResult.
     */
    private SKFInterface.HANDLE phKey;

    public ImportRsaSessionKeyTask(DataSender sender, int appId, int containerId,
            long ulAlgID, byte[] pbWrappedData, long ulWrapedLen, SKFCore.OperationCallback listener) {
        super(sender);
        this.appId = appId;
        this.containerId = containerId;
        this.ulAlgID = ulAlgID;
        this.pbWrappedData = pbWrappedData;
        this.ulWrapedLen = ulWrapedLen;
        this.listener = listener;
    }

    public ImportRsaSessionKeyTask(DataSender sender, int appId, int containerId,
            long ulAlgID, byte[] pbWrappedData, long ulWrapedLen, SKFInterface.HANDLE phKeySsn) {
        super(sender);
        this.appId = appId;
        this.containerId = containerId;
        this.ulAlgID = ulAlgID;
        this.pbWrappedData = pbWrappedData;
        this.ulWrapedLen = ulWrapedLen;
        this.phKey = phKeySsn;
    }

    @Override
    public void start() {
    }

    @Override
    public String getParam() {
        // Layout: 2-byte appId, 2-byte containerId, 4-byte ulAlgID, 4-byte ulWrapedLen, then the
        // wrapped bytes. The length field is written as given, not taken from
        // pbWrappedData.length.
        StringBuilder sb = new StringBuilder();
        sb.append(String.format("%04x", appId));
        sb.append(String.format("%04x", containerId));
        sb.append(String.format("%08x", ulAlgID));
        sb.append(String.format("%08x", ulWrapedLen));
        sb.append(StringUtil.ByteHexToStringHex(pbWrappedData));
        return sb.toString();
    }

    @Override
    public void handleResult(byte[] bytes) {
        // The handle is left unset when phKey or the reply is null, or the reply is empty.
        if (null != phKey && null != bytes && 0 != bytes.length) {
            ByteBuffer bbf = ByteBuffer.wrap(bytes);
            // Big-endian read of the first two bytes. For example, 01 02 becomes 0x0102. Fewer
            // than two bytes throws BufferUnderflowException.
            phKey.setHandle(bbf.getShort());
        }
    }

    @Override
    public Integer startTask() {
        return handleTask();
    }

    @Override
    public String getHeader() {
        // Shares header 80A0 with the ECC session-key import.
        return "80A0";
    }
}
