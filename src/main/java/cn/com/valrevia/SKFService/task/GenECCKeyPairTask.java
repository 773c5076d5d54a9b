/*
 * Asks the device to generate an ECC key pair in a container, using header 8070 and an 8-byte
 * parameter made of the application id, the container id and the bit length. start() sends it on a
 * new thread and posts the reply to the callback as hex with its status removed, or posts the
 * failing status on error. With the blob constructor, startTask() delegates to handleTask(), and
 * handleResult() fills the public-key blob with X, Y and the bit length.
 */
package cn.com.valrevia.SKFService.task;

import cn.com.valrevia.SKFService.Sender.DataSender;
import cn.com.valrevia.SKFService.api.SKFCore;
import cn.com.valrevia.SKFService.api.SKFInterface;
import cn.com.valrevia.SKFService.util.BytesUtil;
import cn.com.valrevia.SKFService.util.NLog;
import cn.com.valrevia.SKFService.util.StringUtil;

public class GenECCKeyPairTask extends BasicTask {


    private SKFInterface.ECCPUBLICKEYBLOB pBlob;
    private int appId;
    private int containerId;
    private int bitLen;
    private SKFCore.OperationCallback listener;

    public GenECCKeyPairTask(DataSender sender, int appId, int containerId, int bitLen, SKFCore.OperationCallback listener) {
        super(sender);
        this.appId = appId;
        this.containerId = containerId;
        this.bitLen = bitLen;
        this.listener = listener;
    }

    @Override
    public void start() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String param = getParam();
                StringBuilder sbApdu = new StringBuilder();
                sbApdu.append(getHeader());
                sbApdu.append("0000");
                // 08 is the byte length of getParam(), which is 4 + 4 + 8 hex characters.
                sbApdu.append("08");
                sbApdu.append(param);
                NLog.e("Pwd","apdu： "+sbApdu.toString());
                byte[] res = mSender.sendData(StringUtil.hex2byte(sbApdu.toString()));
                NLog.e("Pwd","返回： "+StringUtil.ByteHexToStringHex(res));
                if (BytesUtil.isEndOf9000(res)){
                    if (listener != null){
                        // The success value here leaves out the trailing status bytes, whereas the
                        // export tasks pass the full reply.
                        final byte[] status = BytesUtil.delEndOf9000(res);
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onSuccess(StringUtil.ByteHexToStringHex(status));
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


    public GenECCKeyPairTask(DataSender sender, int appId, int containerId, int bitLen, SKFInterface.ECCPUBLICKEYBLOB pBlob) {
        super(sender);
        this.appId = appId;
        this.containerId = containerId;
        this.bitLen = bitLen;
        this.pBlob = pBlob;
    }

    @Override
    public String getParam() {
        String app1 = String.format("%04x",appId);
        String app2 = String.format("%04x",containerId);
        // For example, appId 1, containerId 2 and bitLen 256 give 0001 0002 00000100.
        String app3 = String.format("%08x",bitLen);
        return app1+app2+app3;
    }

    @Override
    public void handleResult(byte[] res) {
        if (res == null || res.length == 0){
            return;
        }
        // The reply has no length prefix. X is the first bitLen/8 bytes and Y the next bitLen/8,
        // for example 0..31 and 32..63 for 256 bits.
        byte[] byXCoordinate = new byte[bitLen/8];
        System.arraycopy(res,0,byXCoordinate,0,bitLen/8);
        pBlob.setXCoordinate(byXCoordinate);

        byte[] byYCoordinate = new byte[bitLen/8];
        System.arraycopy(res,bitLen/8,byYCoordinate,0,bitLen/8);
        pBlob.setYCoordinate(byYCoordinate);

        // The bit length comes from the request, not from the reply.
        pBlob.setBitLen(bitLen);

    }

    @Override
    public Integer startTask() {
        return handleTask();
    }

    @Override
    public String getHeader() {
        return "8070";
    }
}
