/*
 * Requests random bytes from the device. start() sends the command on a worker thread and reports
 * the bytes as hex to a listener through mHandler. startTask() sends it on the caller's thread,
 * copies the bytes into the caller's pbRandom and returns the status word as an int. Each
 * constructor fills only the fields its own path reads.
 */
package cn.com.valrevia.SKFService.task;

import cn.com.valrevia.SKFService.Sender.DataSender;
import cn.com.valrevia.SKFService.api.SKFCore;
import cn.com.valrevia.SKFService.util.BytesUtil;
import cn.com.valrevia.SKFService.util.StringUtil;

/**
 * @brief	生成随机数
 */
public class GenRandomTask extends BasicTask {
    private byte[] pbRandom;
    private Integer ulRandomLen;
    private long randomLen;
    private SKFCore.OperationCallback listener;

    public GenRandomTask(DataSender sender,long randomLen,SKFCore.OperationCallback listener){
        super(sender);
        this.randomLen = randomLen;
        this.listener = listener;
    }
    @Override
    public void start(){
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The length is appended as two hex digits, so randomLen 16 gives "8050000010"; it
                // must stay within 0–255 to remain a single byte.
                String commond="80500000"+String.format("%02x",randomLen);
                final byte[] bytes = mSender.sendData(StringUtil.hex2byte(commond));
                if(BytesUtil.isEndOf9000(bytes)){
                    final byte[]status= BytesUtil.delEndOf9000(bytes);
                    if(listener!=null){
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onSuccess(StringUtil.ByteHexToStringHex(status));
                            }
                        });
                    }
                }else{
                    // On failure only the status bytes are reported, always with error number -1.
                    final byte[]status= BytesUtil.getStatusCode(bytes);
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
        // Copies in place into the caller's array, so pbRandom must be at least result.length
        // long.
        System.arraycopy(result,0,pbRandom,0,result.length);
    }

    @Override
    public Integer startTask() {
        int res;
        String commond="80500000"+String.format("%02x",ulRandomLen);
        byte[] bytes = mSender.sendData(StringUtil.hex2byte(commond));
        if(BytesUtil.isEndOf9000(bytes)){
            byte[] res1 = BytesUtil.delEndOf9000(bytes);
            // pbRandom is filled in place, which is how the bytes reach the caller; it must be at
            // least as long as the payload, and ulRandomLen is subject to the same 0–255 rule as
            // randomLen.
            System.arraycopy(res1,0,pbRandom,0,res1.length);
        }
        // The status word is returned whether or not it was 9000; bytes 90 00 become "9000" and
        // parse to 36864.
        res= Integer.parseInt(StringUtil.ByteHexToStringHex(BytesUtil.getStatusCode(bytes)), 16);
        return res;
    }

    @Override
    public String getHeader() {
        return "8050";
    }

    @Override
    public String getParam() {
        return "";
    }
    public GenRandomTask(DataSender sender,byte[] pbRandom,Integer ulRandomLen){
        super(sender);
        this.pbRandom = pbRandom;
        this.ulRandomLen = ulRandomLen;
    }
}
