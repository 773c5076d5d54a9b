package cn.com.valrevia.SKFService.task;

import cn.com.valrevia.SKFService.Sender.DataSender;
import cn.com.valrevia.SKFService.api.SKFCore;
import cn.com.valrevia.SKFService.api.SKFInterface;
import cn.com.valrevia.SKFService.util.BytesUtil;
import cn.com.valrevia.SKFService.util.NLog;
import cn.com.valrevia.SKFService.util.StringUtil;

import java.nio.ByteBuffer;

/**
 * Signs data with the key of a given app and container (8074, P2 = inputType). startTask() writes
 * r and s into pSignature, so it needs the first constructor. start() reports through the listener
 * set by the second constructor.
 */
public class ECCSignDataTask extends BasicTask {

    private int inputType;
    private int appId;
    private int containerId;
    private byte[] userId;
    private byte[] data;
    private SKFInterface.PECCSIGNATUREBLOB pSignature;
    private SKFCore.OperationCallback listener;

    public ECCSignDataTask(DataSender sender, int inputType, int appId,
            int containerId, byte[] userId, byte[] data, SKFInterface.PECCSIGNATUREBLOB pSignature) {
        super(sender);
        this.inputType = inputType;
        this.appId = appId;
        this.containerId = containerId;
        this.userId = userId;
        this.data = data;
        this.pSignature = pSignature;
    }

    public ECCSignDataTask(DataSender sender, int inputType, int appId,
            int containerId, byte[] userId, byte[] data, SKFCore.OperationCallback listener)
    {
        super(sender);
        this.inputType = inputType;
        this.appId = appId;
        this.containerId = containerId;
        this.userId = userId;
        this.data = data;
        this.listener = listener;
    }

    public void start() {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    String ds1 = "";
                    // Type 1 sends appId and containerId (2 bytes each), the userId length (4
                    // bytes), userId, then data; userId must be non-null here. Type 2 omits the
                    // user id part. Any other value sends an empty body with Lc 00.
                    if(inputType == 1) {
                        ds1 = String.format("%04x", appId) + String.format("%04x", containerId) + String.format("%08x", userId.length)
                                + StringUtil.ByteHexToStringHex(userId) + StringUtil.ByteHexToStringHex(data);
                    } else if(inputType == 2) {
                        ds1 = String.format("%04x", appId) + String.format("%04x", containerId) + StringUtil.ByteHexToStringHex(data);
                    }

                    StringBuilder ds=new StringBuilder();
                    ds.append(String.format("807400%02x", inputType));
                    // For example, type 2 with appId 1, containerId 2 and 32 data bytes gives 72
                    // hex chars, so Lc is 24.
                    ds.append(String.format("%02x", ds1.length()/2));
                    ds.append(ds1);

                    NLog.e("Pwd", "apdu： "+ds.toString());
                    final byte[] result = mSender.sendData(StringUtil.hex2byte(ds.toString()));
                    NLog.e("Pwd", "返回： "+ StringUtil.ByteHexToStringHex(result));
                    if (BytesUtil.isEndOf9000(result)) {
                        if (listener != null) {
                            final byte[] status = BytesUtil.delEndOf9000(result);
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onSuccess(StringUtil.ByteHexToStringHex(status));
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
    public Integer startTask() {
        String ds1 = "";
        if(inputType == 1) {
            ds1 = String.format("%04x", appId) + String.format("%04x", containerId) + String.format("%08x", userId.length)
                    + StringUtil.ByteHexToStringHex(userId) + StringUtil.ByteHexToStringHex(data);
        } else if(inputType == 2) {
            ds1 = String.format("%04x", appId) + String.format("%04x", containerId) + StringUtil.ByteHexToStringHex(data);
        }



        StringBuilder ds=new StringBuilder();
        // getHeader() gives 8074, so this matches the header start() writes by hand.
        ds.append(String.format(getHeader() + "00%02x", inputType));
        ds.append(String.format("%02x", ds1.length()/2));
        ds.append(ds1);

        NLog.e("Pwd", "apdu： "+ds.toString());
        byte[] result = mSender.sendData(StringUtil.hex2byte(ds.toString()));
        NLog.e("Pwd", "result: " + StringUtil.ByteHexToStringHex(result));
        if(BytesUtil.isEndOf9000(result))
        {
            // response: 4-byte key bit length, then r and s of that length each
            byte[] rlen = new byte[4];
            int len = 0;
            System.arraycopy(result, 0 ,rlen, 0,4);

            // ByteBuffer reads big-endian. A bit length of 256 gives len 32, so r is bytes 4 to 35
            // and s is bytes 36 to 67, with the status word after them.
            len = ByteBuffer.wrap(rlen).getInt() / 8;
            rlen = new byte[len];
            System.arraycopy(result, 4, rlen, 0, len);
            pSignature.setR(rlen);
            rlen = new byte[len];
            System.arraycopy(result, 0 + len + 4, rlen, 0, len);
            pSignature.setS(rlen);
        }

        // The status is returned whether or not signing succeeded; on failure, pSignature is left
        // untouched.
        String r = StringUtil.ByteHexToStringHex(BytesUtil.getStatusCode(result));
        return Integer.parseInt(r,16);
    }

    @Override
    public String getParam() {
        return null;
    }

    @Override
    public void handleResult(byte[] result) {

    }

    @Override
    public String getHeader() {
        return "8074";
    }
}
