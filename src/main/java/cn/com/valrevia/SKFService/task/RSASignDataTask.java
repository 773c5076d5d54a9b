/*
 * Has the card RSA-sign data with a container's key. start() sends a single APDU with inputType
 * and algId as P1 and P2, and posts the returned signature hex to the listener. startTask() splits
 * appId, containerId and data into blocks of up to 255 bytes and sends them in order. It then
 * collects the reply, copies the signature into pbSignature and returns the status word.
 * getParam() and getHeader() return null.
 */
package cn.com.valrevia.SKFService.task;

import cn.com.valrevia.SKFService.Sender.DataSender;
import cn.com.valrevia.SKFService.api.SKFCore;
import cn.com.valrevia.SKFService.api.SKFInterface;
import cn.com.valrevia.SKFService.util.BytesUtil;
import cn.com.valrevia.SKFService.util.NLog;
import cn.com.valrevia.SKFService.util.StringUtil;

public class RSASignDataTask extends BasicTask {

    /**
     * Set only by the first constructor; start() reports nothing when it is null.
     */
    private SKFCore.OperationCallback listener;

    private int appId;

    private int containerId;

    private int inputType;

    private int algId;

    private byte[] data;

    /**
     * Output buffer for the second constructor; it is filled only when it is large enough for the
     * signature.
     */
    private byte[] pbSignature;

    private SKFInterface.WrapedInteger pulSignLen;

    public RSASignDataTask(DataSender sender, int appId, int containerId, int inputType, int algId, byte[] data, SKFCore.OperationCallback listener) {
        super(sender);
        this.appId = appId;
        this.containerId = containerId;
        this.inputType = inputType;
        this.algId = algId;
        this.data = data;
        this.listener = listener;
    }

    @Override
    public void start() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final StringBuilder apduBuilder = new StringBuilder();
                apduBuilder.append("8058");
                apduBuilder.append(String.format("%02x", inputType));
                apduBuilder.append(String.format("%02x", algId));
                // The 4 extra bytes are the 2-byte appId and the 2-byte containerId sent before
                // the data.
                apduBuilder.append(String.format("%02x", data.length + 4));
                apduBuilder.append(String.format("%04x%04x", appId, containerId));
                apduBuilder.append(StringUtil.ByteHexToStringHex(data));

                NLog.e("Pwd", "apdu： " + apduBuilder.toString());

                byte[] retBytes = mSender.sendData(StringUtil.hex2byte(apduBuilder.toString()));

                NLog.e("Pwd", "返回： " + StringUtil.ByteHexToStringHex(retBytes));

                if (BytesUtil.isEndOf9000(retBytes)) {
                    if (listener != null) {
                        // Holds the reply without its trailing 9000, which goes to onSuccess as
                        // hex.
                        final byte[] states = BytesUtil.delEndOf9000(retBytes);
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onSuccess(StringUtil.ByteHexToStringHex(states));
                            }
                        });

                    }
                } else {
                    // Any reply without a 9000 ending goes to onFailed with code -1 and the status
                    // bytes as hex.
                    final byte[] states = BytesUtil.getStatusCode(retBytes);
                    if (listener != null) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onFailed(-1, StringUtil.ByteHexToStringHex(states));
                            }
                        });

                    }
                }
            }
        }).start();
    }

    public RSASignDataTask(DataSender sender, int appId, int containerId, int inputType, int algId,
                           byte[] data, byte[] pbSignature, SKFInterface.WrapedInteger pulSignLen) {
        super(sender);
        this.appId = appId;
        this.containerId = containerId;
        this.inputType = inputType;
        this.algId = algId;
        this.data = data;
        this.pbSignature = pbSignature;
        this.pulSignLen = pulSignLen;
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

        StringBuilder paramBuilder = new StringBuilder();
        paramBuilder.append(String.format("%04x%04x", appId, containerId));
        paramBuilder.append(StringUtil.ByteHexToStringHex(data));

        // data is sent in blocks of at most 255 bytes
        int dataLen = paramBuilder.toString().length();
        // The block count is the byte length divided by 255, rounded up: 600 data bytes plus 4
        // header bytes make 604, which is 2 full blocks and 94 left over, 3 blocks in all.
        int circleNum = dataLen / 2 / 255 + (dataLen / 2 % 255 > 0 ? 1 : 0);
        if (circleNum == 0) {
            circleNum = 1;
        }

        String s = null;

        for (int i = 0; i < circleNum; i++) {

            StringBuilder part = new StringBuilder();
            // The last-block branch is tested first, so a lone block goes out as a last block with
            // P1 00. With several blocks, the first uses P1 01 and the middle ones use 02.
            if (i == circleNum - 1) {
                part.append("80580002");
                // With 604 bytes and i = 2, Lc is 604 - 510 = 94, written as "5e", and the string
                // is sent from hex offset 1020 to its end.
                part.append(String.format("%02x", dataLen / 2 - i * 255));
                part.append(paramBuilder.toString().substring(i * 255 * 2));
            } else if (i == 0) {
                part.append("80580102");
                part.append(String.format("%02x", 255));
                part.append(paramBuilder.toString().substring(i * 255 * 2, (i + 1) * 255 * 2));
            } else {
                part.append("80580202");
                part.append(String.format("%02x", 255));
                part.append(paramBuilder.toString().substring(i * 255 * 2, (i + 1) * 255 * 2));
            }
            NLog.e("Pwd", "apdu： " + part.toString());


            byte[] retBytes = mSender.sendData(StringUtil.hex2byte(part.toString()));
            String hexData = StringUtil.ByteHexToStringHex(retBytes);
            NLog.e("Pwd", "返回： " + hexData);
            // s is reset for each block, so after the loop it holds only the last block's reply
            // and its continuations.
            s = hexData;

            // fetch remaining response data while the card reports more is available
            while (hexData.endsWith("6c00")) {

                // Each round drops the 4 status hex characters from s, sends 00C0000000 and
                // appends what comes back. It stops once a reply ends with anything other than
                // 6c00.
                String ss = s.substring(0, s.length() - 4);
                retBytes = mSender.sendData(StringUtil.hex2byte("00C0000000"));
                hexData = StringUtil.ByteHexToStringHex(retBytes);

                s = ss + hexData;
            }
        }


        byte[] signByte = StringUtil.hex2byte(s);

        if(BytesUtil.isEndOf9000(signByte)){

            // The length excludes the 2 status bytes; for example a 258-byte reply gives 256.
            pulSignLen.setValue(signByte.length - 2);
            // pulSignLen is set even when pbSignature is null or too small, so the caller still
            // learns the signature size.
            if (pbSignature != null && pbSignature.length >= signByte.length - 2) {
                System.arraycopy(signByte, 0, pbSignature, 0, signByte.length - 2);
            }
        }

        // Returns the final status word as an int; for example 90 00 gives 0x9000 = 36864.
        return Integer.parseInt(StringUtil.ByteHexToStringHex(BytesUtil.getStatusCode(signByte)), 16);
    }

    @Override
    public String getHeader() {
        return null;
    }
}
