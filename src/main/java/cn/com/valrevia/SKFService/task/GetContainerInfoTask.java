/*
 * Reads a container's attributes from the device, addressed by application id and container name.
 * start() and startTask() build the same command and decode the same 11-byte layout: a type byte,
 * the signing key length, the encryption key length and two flags. start() runs on a worker thread
 * and hands a ContainerInfoReceive to the listener through mHandler. startTask() runs on the
 * caller's thread, stores the same data in the caller's HCONTAINER and the type in
 * pulContainerType, then returns the status word.
 */
package cn.com.valrevia.SKFService.task;

import cn.com.valrevia.SKFService.Sender.DataSender;
import cn.com.valrevia.SKFService.api.SKFCore;
import cn.com.valrevia.SKFService.api.SKFInterface;
import cn.com.valrevia.SKFService.bean.ContainerInfoReceive;
import cn.com.valrevia.SKFService.util.BytesUtil;
import cn.com.valrevia.SKFService.util.NLog;
import cn.com.valrevia.SKFService.util.StringUtil;

import java.nio.ByteBuffer;

/**
 * @brief		获得容器的属性
 */
public class GetContainerInfoTask extends BasicTask {
    private int appId;
    private SKFInterface.HCONTAINER hcontainer;
    private SKFInterface.WrapedInteger pulContainerType;
    private String containerName;
    private SKFCore.ReceiveCallback listener;

    public GetContainerInfoTask(DataSender sender, int appId,String containerName,SKFCore.ReceiveCallback listener) {
        super(sender);
        this.containerName = containerName;
        this.appId  = appId;
        this.listener = listener;
    }

    @Override
    public String getHeader() {
        return null;
    }

    @Override
    public String getParam() {
        return null;
    }

    @Override
    public void start(){
        new Thread(new Runnable() {
            @Override
            public void run() {
                // hp is the hex form of the name; hex2byte later turns every two hex digits into
                // one byte.
                String hp= StringUtil.stringToAscii(containerName,
                        containerName.length());
                StringBuilder send=new StringBuilder();
                send.append("804A0000");
                // The length byte counts the name bytes plus two for the appId field; if hp is six
                // hex digits, that is 3+2=5, written "05".
                send.append(String.format("%02x",(hp.length()/2+2)));
                send.append(String.format("%04x",appId));
                send.append(hp);
                // The trailing byte comes after the data and is not counted in the length byte.
                send.append("0B");
                NLog.e("Pwd","发送："+send.toString());
                final byte[] result=mSender.sendData(StringUtil.hex2byte(send.toString()));
                NLog.e("Pwd","返回： "+StringUtil.ByteHexToStringHex(result));
                //90 00 成功
                if(BytesUtil.isEndOf9000(result)){
                    //容器类型
                    byte[] containerType=new byte[1];
                    // Offsets are read from the start of the raw response, so it needs at least 11
                    // bytes or arraycopy throws.
                    System.arraycopy(result,0,containerType,0, 1);
                    byte container=ByteBuffer.wrap(containerType).get();
                    // 4签名证书的密钥长度
                    byte[] signCertKeyLen=new byte[4];
                    System.arraycopy(result,1,signCertKeyLen,0,4);
                    // ByteBuffer reads big-endian by default, so bytes 00 00 04 00 give 1024.
                    int signLen= ByteBuffer.wrap(signCertKeyLen).getInt();
                    // 4 字节 加密证书的密钥长度
                    byte[] enCertKeyLen=new byte[4];
                    System.arraycopy(result,5,enCertKeyLen,0,4);
                    int enLen=ByteBuffer.wrap(enCertKeyLen).getInt();
                    byte[] signFlag=new byte[1];
                    System.arraycopy(result,9,signFlag,0,1);
                    byte isSignFlag=ByteBuffer.wrap(signFlag).get();
                    byte[] enFlag=new byte[1];
                    System.arraycopy(result,10,enFlag,0,1);
                    byte isEnFlag=ByteBuffer.wrap(enFlag).get();
                    final ContainerInfoReceive containerInfoReceive=new ContainerInfoReceive();
                    containerInfoReceive.setContainerType(container);
                    containerInfoReceive.setSignLength(signLen);
                    containerInfoReceive.setEncryptLength(enLen);
                    // A flag counts as set only when its byte is exactly 0x01; any other value,
                    // including 0x02, gives false.
                    containerInfoReceive.setSignFlag(isSignFlag==0x01);
                    containerInfoReceive.setEncryptFlag(isEnFlag==0x01);
                    if(listener!=null){
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onSuccess(containerInfoReceive);
                            }
                        });
                    }
                }else{
                    // Failures report only the status bytes as hex, always with error number -1.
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
    public void handleResult(byte[] result) {

    }

    @Override
    public Integer startTask() {
        int res;
        String hp = StringUtil.stringToAscii(containerName, containerName.length());
        StringBuilder send = new StringBuilder();
        send.append("804A0000");
        send.append(String.format("%02x", (hp.length() / 2 + 2)));
        send.append(String.format("%04x", appId));
        send.append(hp);
        send.append("0B");
        NLog.e("Pwd", "发送：" + send.toString());
        byte[] bytes = mSender.sendData(StringUtil.hex2byte(send.toString()));
        NLog.e("Pwd", "返回： " + StringUtil.ByteHexToStringHex(bytes));
        if (BytesUtil.isEndOf9000(bytes)) {
            //容器类型
            byte[] containerType = new byte[1];
            System.arraycopy(bytes, 0, containerType, 0, 1);
            byte container = ByteBuffer.wrap(containerType).get();
            // 4签名证书的密钥长度
            byte[] signCertKeyLen = new byte[4];
            System.arraycopy(bytes, 1, signCertKeyLen, 0, 4);
            int signLen = ByteBuffer.wrap(signCertKeyLen).getInt();
            // 4 字节 加密证书的密钥长度
            byte[] enCertKeyLen = new byte[4];
            System.arraycopy(bytes, 5, enCertKeyLen, 0, 4);
            int enLen = ByteBuffer.wrap(enCertKeyLen).getInt();
            byte[] signFlag = new byte[1];
            System.arraycopy(bytes, 9, signFlag, 0, 1);
            byte isSignFlag = ByteBuffer.wrap(signFlag).get();
            byte[] enFlag = new byte[1];
            System.arraycopy(bytes, 10, enFlag, 0, 1);
            byte isEnFlag = ByteBuffer.wrap(enFlag).get();
            ContainerInfoReceive containerInfoReceive = new ContainerInfoReceive();
            containerInfoReceive.setContainerType(container);
            containerInfoReceive.setSignLength(signLen);
            containerInfoReceive.setEncryptLength(enLen);
            containerInfoReceive.setSignFlag(isSignFlag == 0x01);
            containerInfoReceive.setEncryptFlag(isEnFlag == 0x01);
            // The results go into the caller's objects, which is how the synchronous path returns
            // data besides the status code.
            hcontainer.setContainerInfo(containerInfoReceive);
            // The cast sign-extends the type byte, so 0x81 would be stored as -127.
            pulContainerType.setValue((int) container);
        }
        // The status word is returned in every case; 90 00 parses to 36864.
        res= Integer.parseInt(StringUtil.ByteHexToStringHex(BytesUtil.getStatusCode(bytes)), 16);
        return res;
    }
    /**
     * The application id and container name are taken from hcontainer, so it must not be null.
     * listener stays null, so start() would post no callbacks.
     */
    public GetContainerInfoTask(DataSender sender, SKFInterface.HCONTAINER hcontainer, SKFInterface.WrapedInteger pulContainerType) {
        super(sender);
        this.appId = hcontainer.getAppId();
        this.containerName = hcontainer.getContainerName();
        this.hcontainer = hcontainer;
        this.pulContainerType = pulContainerType;
    }
}
