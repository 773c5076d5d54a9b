package cn.com.valrevia.SKFService.task;

import android.util.Log;

import cn.com.valrevia.SKFService.Sender.DataSender;
import cn.com.valrevia.SKFService.api.SKFCore;
import cn.com.valrevia.SKFService.api.SKFInterface;
import cn.com.valrevia.SKFService.util.BytesUtil;
import cn.com.valrevia.SKFService.util.StringUtil;

/**
 * Verifies an ECC signature (8076, P1 and P2 are 00 00). start() uses the raw byte arrays and
 * listener from the first constructor. getParam() and startTask() use the blobs from the second
 * constructor.
 */
public class ECCVerifyTask extends BasicTask {

    private byte[] signedData;
    private byte[] pubKey;
    private byte[] unsignedData;
    private int keyBitLen;
    private SKFCore.OperationCallback listener;
    private SKFInterface.PECCSIGNATUREBLOB signedBlob;
    private SKFInterface.ECCPUBLICKEYBLOB pubKeyBlob;

    public ECCVerifyTask(DataSender sender, byte[] signedData, byte[] pubKey, byte[] unsignedData, int keyBitLen,
                         SKFCore.OperationCallback listener)
    {
        super(sender);
        this.signedData = signedData;
        this.pubKey = pubKey;
        this.unsignedData = unsignedData;
        this.keyBitLen = keyBitLen;
        this.listener = listener;
    }

    public ECCVerifyTask(DataSender sender, SKFInterface.PECCSIGNATUREBLOB signedBlob, SKFInterface.ECCPUBLICKEYBLOB pubKeyBlob,
            byte[] unsignedData, int keyBitLen)
    {
        super(sender);
        this.signedBlob = signedBlob;
        this.pubKeyBlob = pubKeyBlob;
        this.unsignedData = unsignedData;
        this.keyBitLen = keyBitLen;
    }

    public void start() {

            new Thread(new Runnable() {
                @Override
                public void run() {
                    String ds1 = "";

                    // The body is keyBitLen (4 bytes), public key, data length (4 bytes), data,
                    // then signature. The data length is taken from the array itself.
                    ds1 = String.format("%08x", keyBitLen) + StringUtil.ByteHexToStringHex(pubKey) + String.format("%08x", unsignedData.length)
                            + StringUtil.ByteHexToStringHex(unsignedData) + StringUtil.ByteHexToStringHex(signedData);

                    final byte[] result = sendChained(ds1);
                    Log.e("Pwd", "返回： "+ StringUtil.ByteHexToStringHex(result));
                    if (BytesUtil.isEndOf9000(result)) {
                        if (listener != null) {
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // The success text includes the 9000 status word; there is no
                                    // other output.
                                    listener.onSuccess(StringUtil.ByteHexToStringHex(result));
                                }
                            });
                        }
                    } else {
                        final byte[] status = BytesUtil.getStatusCode(result);
                        if (listener != null) {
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

    @Override
    public String getParam() {
        // Uses the same layout as start(), with the key written as X then Y and the signature as R
        // then S.
        return String.format("%08x", keyBitLen) + StringUtil.ByteHexToStringHex(pubKeyBlob.getXCoordinate()) +StringUtil.ByteHexToStringHex(pubKeyBlob.getYCoordinate()) + String.format("%08x", unsignedData.length)
                + StringUtil.ByteHexToStringHex(unsignedData) + StringUtil.ByteHexToStringHex(signedBlob.getR()) + StringUtil.ByteHexToStringHex(signedBlob.getS());

    }

    @Override
    public void handleResult(byte[] result) {

    }

    @Override
    public Integer startTask() {
        return handleTask();
    }

    @Override
    public String getHeader() {
        return "8076";
    }

}
