/*
 * Exports a public key from a container. The command uses header 8088, puts the key type in the
 * fourth byte and sends the 2-byte application id and container id as data. start() sends it on a
 * new thread and hands the whole reply, status included, as hex to the OperationCallback through
 * mHandler. For the synchronous route, the second constructor supplies a public-key blob,
 * startTask() sets the key type and calls handleTask(), and handleResult() decodes the reply into
 * that blob as either RSA (length, modulus, exponent) or ECC (length, X, Y).
 */
package cn.com.valrevia.SKFService.task;

import cn.com.valrevia.SKFService.Sender.DataSender;
import cn.com.valrevia.SKFService.api.SKFCore;
import cn.com.valrevia.SKFService.api.SKFInterface;
import cn.com.valrevia.SKFService.util.BytesUtil;
import cn.com.valrevia.SKFService.util.NLog;
import cn.com.valrevia.SKFService.util.StringUtil;

import java.nio.ByteBuffer;

public class ExportPublicKeyTask extends BasicTask {

    private int appId;
    private int containerId;
    private int keyType;
    private SKFCore.OperationCallback listener;
    /**
     * Output blob for the synchronous route; its runtime type decides how handleResult() parses
     * the reply.
     */
    private SKFInterface.PUBLICKEYBOLB pbBlob;
    private SKFInterface.WrapedInteger pulBlobLen;


    public ExportPublicKeyTask(DataSender sender, int appId, int containerId, int keyType, SKFCore.OperationCallback listener) {
        super(sender);
        this.appId = appId;
        this.containerId = containerId;
        this.keyType = keyType;
        this.listener = listener;
    }

    @Override
    public void start() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String app1 = String.format("%04x",appId);
                String app2 = String.format("%04x",containerId);
                String param = app1+app2;
                // For example, keyType 1, appId 1 and containerId 2 give 8088 00 01 04 00010002.
                // The length byte is param.length()/2 because two hex characters make one byte.
                StringBuilder sbApdu = new StringBuilder();
                sbApdu.append(getHeader());
                sbApdu.append("00");
                sbApdu.append(String.format("%02x",keyType));
                sbApdu.append(String.format("%02x",param.length()/2));
                sbApdu.append(param);
                NLog.e("Pwd","apdu: " +sbApdu.toString());
                byte[] res = mSender.sendData(StringUtil.hex2byte(sbApdu.toString()));
                NLog.e("Pwd","返回： "+StringUtil.ByteHexToStringHex(res));
                if (BytesUtil.isEndOf9000(res)){
                    if (listener != null){
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // On success the hex string still carries the trailing status
                                // bytes, whereas the failure branch passes only the status.
                                listener.onSuccess(StringUtil.ByteHexToStringHex(res));
                            }
                        });
                    }
                }else{
                    final byte[] status = BytesUtil.getStatusCode(res);
                    if (listener != null){
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onFailed(-1, StringUtil.ByteHexToStringHex(status));
                            }
                        });
                    }
                }
            }
        }).start();

    }

    public ExportPublicKeyTask(DataSender mSender, int appId, int containerId, int keyType, SKFInterface.PUBLICKEYBOLB pbBlob, SKFInterface.WrapedInteger pulBlobLen) {
        super(mSender);
        this.appId = appId;
        this.containerId = containerId;
        this.keyType = keyType;
        this.pbBlob = pbBlob;
        this.pulBlobLen = pulBlobLen;
    }


    @Override
    public String getParam() {
        String app1 = String.format("%04x",appId);
        String app2 = String.format("%04x",containerId);
        return app1+app2;
    }

    @Override
    public void handleResult(byte[] res) {
        // A null or empty reply leaves the blob untouched.
        if (res == null || res.length == 0){
            return;
        }
        if (pbBlob instanceof SKFInterface.RSAPUBLICKEYBOLB){
            SKFInterface.RSAPUBLICKEYBOLB blob = (SKFInterface.RSAPUBLICKEYBOLB) pbBlob;
            //长度
            byte[] byLen = new byte[4];
            System.arraycopy(res,0,byLen,0,4);
            ByteBuffer buffer = ByteBuffer.wrap(byLen);
            int bitLen = buffer.getInt();
            blob.setBitLen(bitLen);
            //modulus
            byte[] byModulus = new byte[bitLen/8];
            System.arraycopy(res,4,byModulus,0,byModulus.length);
            blob.setModulus(byModulus);
            //publicExponent
            byte[] byExponent = new byte[4];
            System.arraycopy(res,4+byModulus.length,byExponent,0,4);
            blob.setPublicExponent(byExponent);
        }else{
            // Any blob that is not the RSA type is cast to the ECC type here, so a different
            // subtype would throw ClassCastException.
            SKFInterface.ECCPUBLICKEYBLOB blob = (SKFInterface.ECCPUBLICKEYBLOB) this.pbBlob;
            //长度
            byte[] byLen = new byte[4];
            System.arraycopy(res,0,byLen,0,4);
            ByteBuffer buffer = ByteBuffer.wrap(byLen);
            int bitLen = buffer.getInt();
            blob.setBitLen(bitLen);
            //X coordinate
            byte[] byXCoordinate = new byte[bitLen/8];
            System.arraycopy(res,4,byXCoordinate,0,byXCoordinate.length);
            blob.setXCoordinate(byXCoordinate);
            //Y coordinate
            byte[] byYCoordinate = new byte[bitLen/8];
            System.arraycopy(res,4+byYCoordinate.length,byYCoordinate,0,byYCoordinate.length);
            blob.setYCoordinate(byYCoordinate);
        }

    }

    @Override
    public Integer startTask() {
        // Passes keyType as two hex digits through setP2; this is the same byte that start()
        // places right after 8088 00.
        setP2(String.format("%02x",keyType));
        return handleTask();
    }

    @Override
    public String getHeader() {
        return "8088";
    }
}
