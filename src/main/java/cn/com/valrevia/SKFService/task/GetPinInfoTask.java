/*
 * Reads retry information for one PIN type of an application. start() does the exchange on a
 * worker thread and posts a PinInfoReceive to the listener through mHandler. startTask() does it
 * on the caller's thread, writes the maximum retries, remaining retries and default-PIN flag into
 * the caller's wrappers, and returns the status word. Both paths send the same command and read
 * the first three bytes of the response.
 */
package cn.com.valrevia.SKFService.task;

import android.util.Log;

import cn.com.valrevia.SKFService.Sender.DataSender;
import cn.com.valrevia.SKFService.api.SKFCore;
import cn.com.valrevia.SKFService.api.SKFInterface;
import cn.com.valrevia.SKFService.bean.PinInfoReceive;
import cn.com.valrevia.SKFService.util.BytesUtil;
import cn.com.valrevia.SKFService.util.NLog;
import cn.com.valrevia.SKFService.util.StringUtil;

import java.nio.ByteBuffer;

/**
 * The first constructor serves start() through listener, and the second serves startTask() through
 * the three wrappers; each leaves the other path's fields null.
 */
public class GetPinInfoTask extends BasicTask {
    private int appId;
    private SKFInterface.WrapedInteger pulMaxRetryCount;
    private SKFInterface.WrapedInteger pulRemmainRetryCount;
    private SKFInterface.WrapedBool pbDefaultPin;
    private long type;
    private SKFCore.ReceiveCallback listener;
    public GetPinInfoTask(DataSender sender,long type,int ulAppId, SKFCore.ReceiveCallback listener){
        super(sender);
        this.type = type;
        this.appId = ulAppId;
        this.listener = listener;
    }
    @Override
    public void start(){
        new Thread(new Runnable() {
            @Override
            public void run() {
                StringBuilder sb=new StringBuilder();
                sb.append("801400");
                // type is written as two hex digits and appId as four, so type 1 with appId 1
                // gives "80140001020001"; type must stay within 0–255 to remain one byte.
                sb.append(String.format("%02x", type));
                sb.append("02");
                sb.append(String.format("%04x", appId));

                NLog.e("Pwd","apdu： "+sb.toString());
                final byte[] result=mSender.sendData(StringUtil.hex2byte(sb.toString()));
                NLog.e("Pwd","返回： "+StringUtil.ByteHexToStringHex(result));
                //90 00 成功
                if(BytesUtil.isEndOf9000(result)){
                    //返回最大重试次数
                    byte[] retryMax=new byte[1];
                    // Byte 0 is the maximum retry count, byte 1 the remaining count and byte 2 the
                    // default-PIN flag; a response shorter than three bytes makes arraycopy throw.
                    System.arraycopy(result,0,retryMax,0, 1);
                    byte retryMaxCount=ByteBuffer.wrap(retryMax).get();
                    // 剩余重试次数
                    byte[] remain=new byte[1];
                    System.arraycopy(result,1,remain,0,1);
                    byte remainRetry=ByteBuffer.wrap(remain).get();
                    byte[] defaultPin=new byte[1];
                    System.arraycopy(result,2,defaultPin,0,1);
                    //1 表示口令是一张卡初始化时的口令
                    //其他值 表示口令不是一张新卡的默认口令
                    String is=(StringUtil.ByteHexToStringHex(defaultPin));
                    final PinInfoReceive pinInfoReceive=new PinInfoReceive();
                    pinInfoReceive.setMaxRetry(retryMaxCount);
                    pinInfoReceive.setLeftRetry(remainRetry);
                    // The PIN counts as default only when the byte's hex is exactly "01"; any
                    // other value gives false.
                    if(is.equals("01")){
                        pinInfoReceive.setDefaultPin(true);
                    }else{
                        pinInfoReceive.setDefaultPin(false);
                    }
                    if(listener!=null){
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onSuccess(pinInfoReceive);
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
    /**
     * All three wrappers must be non-null, because startTask writes each of them on success.
     */
    public GetPinInfoTask(DataSender sender,long type, int ulAppId,
                          SKFInterface.WrapedInteger pulMaxRetryCount,
                          SKFInterface.WrapedInteger pulRemmainRetryCount, SKFInterface.WrapedBool pbDefaultPin) {
        super(sender);
        this.type = type;
        this.appId = ulAppId;
        this.pulMaxRetryCount = pulMaxRetryCount;
        this.pulRemmainRetryCount = pulRemmainRetryCount;
        this.pbDefaultPin = pbDefaultPin;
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
    public void handleResult(byte[] result) {

    }

    @Override
    public Integer startTask() {
        int res;
        StringBuilder sb=new StringBuilder();
        sb.append("801400");
        sb.append(String.format("%02x", type));
        sb.append("02");
        sb.append(String.format("%04x", appId));

        Log.e("Pwd","返回： "+sb.toString());
        byte[] bytes = mSender.sendData(StringUtil.hex2byte(sb.toString()));
        Log.e("Pwd","返回： "+StringUtil.ByteHexToStringHex(bytes));
        if(BytesUtil.isEndOf9000(bytes)){
            //返回最大重试次数
            byte[] retryMax=new byte[1];
            System.arraycopy(bytes,0,retryMax,0, 1);
            byte retryMaxCount=ByteBuffer.wrap(retryMax).get();
            // 剩余重试次数
            byte[] remain=new byte[1];
            System.arraycopy(bytes,1,remain,0,1);
            byte remainRetry=ByteBuffer.wrap(remain).get();
            byte[] defaultPinp=new byte[1];
            System.arraycopy(bytes,2,defaultPinp,0,1);
            //1 表示口令是一张卡初始化时的口令
            //其他值 表示口令不是一张新卡的默认口令
            String is=(StringUtil.ByteHexToStringHex(defaultPinp));
            // The cast sign-extends each byte, so a count of 0x80 or more would be stored as a
            // negative int.
            pulMaxRetryCount.setValue((int)retryMaxCount);
            pulRemmainRetryCount.setValue((int)remainRetry);
            if(is.equals("01")){
                pbDefaultPin.setValue(true);
            }else{
                pbDefaultPin.setValue(false);
            }
        }
         // The status word is returned in every case; bytes 90 00 become "9000" and parse to
         // 36864.
         res= Integer.parseInt(StringUtil.ByteHexToStringHex(BytesUtil.getStatusCode(bytes)), 16);
        return res;
    }
}
