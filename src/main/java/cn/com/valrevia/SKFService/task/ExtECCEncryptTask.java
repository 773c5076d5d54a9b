/*
 * Encrypts data with an ECC public key supplied from outside. Under header 807A it sends the bit
 * size, the key bytes, a 4-byte data length and the data. start() builds this from the raw key
 * bytes given to the listener constructor, sends it through sendChained on a new thread, and posts
 * either the hex reply or the failing status to the callback. The blob constructor instead builds
 * the same parameter from the blob's X and Y coordinates in getParam(), and handleResult() splits
 * the reply into the cipher blob's coordinates, hash and ciphertext.
 */
package cn.com.valrevia.SKFService.task;

import cn.com.valrevia.SKFService.Sender.DataSender;
import cn.com.valrevia.SKFService.api.SKFCore;
import cn.com.valrevia.SKFService.api.SKFInterface;
import cn.com.valrevia.SKFService.util.BytesUtil;
import cn.com.valrevia.SKFService.util.NLog;
import cn.com.valrevia.SKFService.util.StringUtil;

import java.nio.ByteBuffer;

public class ExtECCEncryptTask extends BasicTask {

    /**
     * Taken from the constructors' length argument and cast from long to int. It is written as the
     * first 4 bytes of the parameter and also sets the coordinate size in handleResult().
     */
    private int ulBits;
    private byte[] data;
    private SKFInterface.ECCPUBLICKEYBLOB pECCPubKeyBlob;
    private SKFInterface.ECCCIPHERBLOB pCipherText;
    private SKFCore.OperationCallback listener;
    private byte[] extPubKey;

    public ExtECCEncryptTask(DataSender sender, byte[] pbData, long pulDataLen, byte[] extPubKey, SKFCore.OperationCallback listener) {
        super(sender);
        this.data = pbData;
        this.ulBits = (int) pulDataLen;
        this.extPubKey = extPubKey;
        this.listener = listener;
    }

    @Override
    public void start() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Parameter order: 4-byte ulBits, raw public key bytes, 4-byte data length, data.
                String allParam = String.format("%08x",ulBits) + StringUtil.ByteHexToStringHex(extPubKey)+String.format("%08x",data.length) + StringUtil.ByteHexToStringHex(data);
                // sendChained receives the whole hex parameter. For example, ulBits 256 with 3
                // data bytes gives 00000100, then the key hex, then 00000003, then the 6 data hex
                // characters.
                final byte[] res = sendChained(allParam);
                NLog.e("Pwd","返回： "+StringUtil.ByteHexToStringHex(res));
                if (BytesUtil.isEndOf9000(res)){
                    if (listener != null){
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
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

    public ExtECCEncryptTask(DataSender mSender, byte[] pbData, long pulDataLen, SKFInterface.ECCPUBLICKEYBLOB pECCPubKeyBlob, SKFInterface.ECCCIPHERBLOB pCipherText) {
        super(mSender);
        this.data = pbData;
        this.ulBits = (int) pulDataLen;
        this.pECCPubKeyBlob = pECCPubKeyBlob;
        this.pCipherText = pCipherText;
    }



    @Override
    public String getParam() {
        // Uses the same layout as start(), but the key is X followed by Y from the blob.
        // pECCPubKeyBlob must therefore be set, and only the second constructor sets it.
        return String.format("%08x",ulBits) + StringUtil.ByteHexToStringHex(pECCPubKeyBlob.getXCoordinate())+ StringUtil.ByteHexToStringHex(pECCPubKeyBlob.getYCoordinate())+ String.format("%08x",data.length) + StringUtil.ByteHexToStringHex(data);
    }

    @Override
    public void handleResult(byte[] res) {
        if (res == null || res.length == 0){
            return;
        }
        //跳过开头4字节长度，读取 X Y
        byte[] byXcoordinate = new byte[ulBits/8];
        System.arraycopy(res,4,byXcoordinate,0,ulBits/8);
        pCipherText.setXCoordinate(byXcoordinate);

        byte[] byYcoordinate = new byte[ulBits/8];
        System.arraycopy(res,4+ulBits/8,byYcoordinate,0,ulBits/8);
        pCipherText.setYCoordinate(byYcoordinate);

        byte[] byHash = new byte[32];
        System.arraycopy(res,4+ulBits/8+ulBits/8,byHash,0,32);
        pCipherText.setHASH(byHash);
        //长度
        byte[] byLen = new byte[4];
        System.arraycopy(res,4+ulBits/8+ulBits/8+32,byLen,0,4);
        ByteBuffer buffer = ByteBuffer.wrap(byLen);
        // The cipher length is read from the reply itself, so for 256 bits the reply must hold at
        // least 104+cipherLen bytes or arraycopy throws.
        int cipherLen = buffer.getInt();
        pCipherText.setCipherLen(cipherLen);
        //cipher
        byte[] byCipher = new byte[cipherLen];
        System.arraycopy(res,4+ulBits/8+ulBits/8+32+4,byCipher,0,cipherLen);
        pCipherText.setCipher(byCipher);

    }

    @Override
    public Integer startTask() {
        return handleTask();
    }

    @Override
    public String getHeader() {
        return "807A";
    }
}
