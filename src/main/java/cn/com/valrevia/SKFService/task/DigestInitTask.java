package cn.com.valrevia.SKFService.task;

import android.util.Log;

import cn.com.valrevia.SKFService.Sender.DataSender;
import cn.com.valrevia.SKFService.api.SKFCore;
import cn.com.valrevia.SKFService.api.SKFInterface;
import cn.com.valrevia.SKFService.util.BytesUtil;
import cn.com.valrevia.SKFService.util.StringUtil;

/**
 * Sends the digest-init command (header 80B4, P2 = shaId). start() reads keyData, bitLen and
 * listener, which only the first constructor sets. startTask() reads pPubKey, which only the
 * second constructor sets.
 */
public class DigestInitTask extends BasicTask {

    private long shaId;
    private int bitLen;
    private byte[] keyData;
    private SKFInterface.HANDLE phHash;
    private SKFCore.OperationCallback listener;
    private byte[] signId;
    private long signLen;
    SKFInterface.ECCPUBLICKEYBLOB pPubKey;

    public DigestInitTask(DataSender sender, long shaId, int bitLen, byte[] keyData, long signLen,
            byte[] signId, SKFCore.OperationCallback listener)
    {
        super(sender);
        this.shaId = shaId;
        this.bitLen = bitLen;
        this.keyData = keyData;
        this.signLen = signLen;
        this.signId = signId;
        this.listener = listener;
    }

    /**
     * Runs the exchange on a new thread. Results reach the listener only through mHandler, and
     * nothing is posted when listener is null.
     */
    public void start() {

            new Thread(new Runnable() {
                @Override
                public void run() {
                    StringBuilder ds=new StringBuilder();
                    String ds1="";

                    // With key data, the body is bitLen (4 bytes), keyData, signLen (4 bytes),
                    // then signId. Without key data, Lc is 00 and no body follows.
                    if(null!=keyData){
                        ds1=String.format("%08x", bitLen) + StringUtil.ByteHexToStringHex(keyData)+String.format("%08x", signLen)+ StringUtil.ByteHexToStringHex(signId);
                        ds.append("80B400");
                        ds.append(String.format("%02x", shaId));
                        // Lc is the hex length halved. For example, bitLen 256, 64 key bytes,
                        // signLen and 16 id bytes make 176 hex chars, written as 58. It stays one
                        // byte only while the body is at most 255 bytes.
                        ds.append(String.format("%02x", ds1.length()/2));
                        ds.append(ds1);
                    }else{
                        ds.append("80B400");
                        ds.append(String.format("%02x", shaId));
                        ds.append("00");
                    }


                    Log.e("Pwd","apdu： "+ds.toString());
                    final byte[] result = mSender.sendData(StringUtil.hex2byte(ds.toString()));
                    Log.e("Pwd", "返回： "+ StringUtil.ByteHexToStringHex(result));
                    if (BytesUtil.isEndOf9000(result)) {
                        if (listener != null) {
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // The success text still carries the trailing 9000.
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

    public DigestInitTask(DataSender sender, long shaId, SKFInterface.ECCPUBLICKEYBLOB pPubKey, long signLen,
            byte[] signId, SKFInterface.HANDLE phHash) {
        super(sender);
        this.shaId = shaId;
        this.signLen = signLen;
        this.signId = signId;
        this.pPubKey = pPubKey;
        this.phHash = phHash;
    }

    @Override
    public String getParam() {
        return null;
    }

    @Override
    public void handleResult(byte[] result) {

    }

    /**
     * Uses the same layout as start(), with the key written as X then Y from pPubKey. Returns the
     * status word as a number; for example, 9000 becomes 36864.
     */
    @Override
    public Integer startTask() {
        StringBuilder ds=new StringBuilder();
        String ds1="";

        if(null!=pPubKey){
            ds1=String.format("%08x", pPubKey.getBitLen()) + StringUtil.ByteHexToStringHex(pPubKey.getXCoordinate())+StringUtil.ByteHexToStringHex(pPubKey.getYCoordinate())+String.format("%08x", signLen)+ StringUtil.ByteHexToStringHex(signId);
            ds.append("80B400");
            ds.append(String.format("%02x", shaId));
            ds.append(String.format("%02x", ds1.length()/2));
            ds.append(ds1);
        }else{
            ds.append("80B400");
            ds.append(String.format("%02x", shaId));
            ds.append("00");
        }


        byte[] result = mSender.sendData(StringUtil.hex2byte(ds.toString()));
        Log.e("Pwd", "返回： "+ StringUtil.ByteHexToStringHex(result));
        String r = StringUtil.ByteHexToStringHex(BytesUtil.getStatusCode(result));
        return Integer.parseInt(r,16);
    }

    @Override
    public String getHeader() {
        return "80B4";
    }


}
