/*
 * Asks the device to generate an RSA key pair in a given application and container, and to return
 * the public key. start() builds the command from a fixed prefix plus getParam(). It sends the
 * command through mSender on a new thread and posts the hex-encoded outcome to the listener
 * through mHandler. startTask() instead runs the inherited handleTask on the caller's thread.
 * handleResult() splits a response into modulus and exponent and stores them in the caller's blob,
 * so it relies on the constructor that takes pBlob.
 */
package cn.com.valrevia.SKFService.task;

import cn.com.valrevia.SKFService.Sender.DataSender;
import cn.com.valrevia.SKFService.api.SKFCore;
import cn.com.valrevia.SKFService.api.SKFInterface;
import cn.com.valrevia.SKFService.util.BytesUtil;
import cn.com.valrevia.SKFService.util.NLog;
import cn.com.valrevia.SKFService.util.StringUtil;

/**
 * @brief	生成RSA签名密钥对
 */
public class GenRSAKeyPairTask extends BasicTask {
    private int appId;
    private int containerId;
    private int moduleLen;
    private SKFInterface.RSAPUBLICKEYBOLB pBlob;
    private int rsaLen;
    private SKFCore.OperationCallback listener;

    public GenRSAKeyPairTask(DataSender sender,int appId,int containerId,long moduleLength,int rsaLen,SKFCore.OperationCallback listener){
        super(sender);
        this.appId = appId;
        this.containerId = containerId;
        // moduleLength is narrowed to int and treated as a bit count, which getParam sends as is
        // and handleResult divides by 8.
        this.moduleLen = (int)moduleLength;
        this.rsaLen = rsaLen;
        this.listener = listener;
    }
    @Override
    public String getHeader() {
        return "8054";
    }

    @Override
    public String getParam() {
        //8054000006 enp=0000(App) containter:0000 moduleLen:0400
        String str=String.format("%04x", appId)+String.format("%04x", containerId)+String.format("%04x", moduleLen);
        return str;
    }

    @Override
    public void handleResult(byte[] result) {
        if(result==null||result.length==0){
            return;
        }
        // The response starts with moduleLen/8 modulus bytes, then four exponent bytes: for 1024
        // bits that is 128 bytes at offset 0 and the exponent at offset 128, so the result must
        // hold at least 132 bytes or arraycopy throws.
        byte[] module=new byte[moduleLen/8];
        System.arraycopy(result,0,module,0,moduleLen/8);
        pBlob.setModulus(module);
        byte[] publicExp=new byte[4];
        System.arraycopy(result,moduleLen/8,publicExp,0,4);
        pBlob.setPublicExponent(publicExp);
    }
    @Override
    public void start(){
        new Thread(new Runnable() {
            @Override
            public void run() {
                String param=getParam();
                StringBuilder sb=new StringBuilder();
                sb.append("8054000006");
                sb.append(param);
                NLog.e("Pwd","apdu： "+sb.toString());
                final byte[] result=mSender.sendData(StringUtil.hex2byte(sb.toString()));
                NLog.e("Pwd","返回： "+StringUtil.ByteHexToStringHex(result));
                //90 00 成功
                if(BytesUtil.isEndOf9000(result)){
                    // On success the listener gets the payload that delEndOf9000 returns, as a hex
                    // string; on failure it gets only the status bytes, always with error number
                    // -1. Both callbacks go through mHandler rather than running on this worker
                    // thread.
                    final byte[]status= BytesUtil.delEndOf9000(result);
                    if(listener!=null){
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onSuccess(StringUtil.ByteHexToStringHex(status));
                            }
                        });
                    }
                }else{
                    final byte[]status= BytesUtil.getStatusCode(result);
                    if(listener!=null){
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
        // Runs on the caller's thread and returns whatever the inherited handleTask yields.
        return handleTask();
    }

    /**
     * This form sets pBlob for handleResult but leaves listener null and rsaLen 0, so start()
     * would post no callbacks.
     */
    public GenRSAKeyPairTask(DataSender sender,int appId,int containerId,long moduleLength,
                             SKFInterface.RSAPUBLICKEYBOLB pBlob) {
        super(sender);
        this.appId = appId;
        this.containerId = containerId;
        this.moduleLen = (int)moduleLength;
        this.pBlob = pBlob;
    }
}
