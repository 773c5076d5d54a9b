/*
 * Reads a certificate from a container on the device. It sends one command built from the
 * certificate type, the application id and the container id, then splits the reply into a 4-byte
 * big-endian length and the certificate bytes. start() is the asynchronous path: it runs on a new
 * thread and posts either a CertificateData or the failing status to the ReceiveCallback through
 * mHandler. startTask() is the synchronous path used with the second constructor: it gathers
 * continuation replies, writes the length into pulCertLen and the bytes into the caller's pbCert,
 * and returns the final status word as an integer.
 */
package cn.com.valrevia.SKFService.task;

import cn.com.valrevia.SKFService.Sender.DataSender;
import cn.com.valrevia.SKFService.api.SKFCore;
import cn.com.valrevia.SKFService.api.SKFInterface;
import cn.com.valrevia.SKFService.bean.CertificateData;
import cn.com.valrevia.SKFService.util.BytesUtil;
import cn.com.valrevia.SKFService.util.NLog;
import cn.com.valrevia.SKFService.util.StringUtil;

import java.nio.ByteBuffer;

public class ExportCertificateTask extends BasicTask {


    private int appId;
    private int containerId;
    private int certType;
    private SKFCore.ReceiveCallback listener;
    /**
     * Caller-supplied output buffer that startTask() fills. Only the second constructor sets it,
     * so it stays null for tasks built with a listener.
     */
    private byte[] pbCert;
    private SKFInterface.WrapedInteger pulCertLen;

    /**
     * Constructor for start(). It leaves pbCert and pulCertLen null, so startTask() cannot write
     * its length result on an instance built this way.
     */
    public ExportCertificateTask(DataSender sender, int appId, int containerId, int certType, SKFCore.ReceiveCallback listener) {
        super(sender);
        this.appId = appId;
        this.containerId = containerId;
        this.certType = certType;
        this.listener = listener;
    }

    @Override
    public void start() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Builds the command as hex. For example, certType 1, appId 2 and containerId 3
                // give 804E0001 04 0002 0003, where 04 is the byte count of the two 2-byte ids
                // that follow.
                StringBuilder sbApdu = new StringBuilder();
                sbApdu.append("804E00");
                sbApdu.append(String.format("%02x", certType));
                sbApdu.append("04");
                sbApdu.append(String.format("%04x",appId));
                sbApdu.append(String.format("%04x",containerId));
                NLog.e("Pwd","发送："+sbApdu.toString());
                byte[] res = mSender.sendData(StringUtil.hex2byte(sbApdu.toString()));
                NLog.e("Pwd","返回： "+StringUtil.ByteHexToStringHex(res));
                if (BytesUtil.isEndOf9000(res)){
                    CertificateData  status = new CertificateData();
                    // After the status is removed, the data is 4 bytes of length followed by the
                    // certificate; a reply starting 00 00 02 10 reports 528.
                    byte[] data = BytesUtil.delEndOf9000(res);

                    byte[] byLen = new byte[4];
                    System.arraycopy(data,0,byLen,0,4);
                    ByteBuffer buffer = ByteBuffer.wrap(byLen);
                    status.setUlCertLen(buffer.getInt());

                    byte[] byCert = new byte[data.length-4];
                    System.arraycopy(data,4,byCert,0,data.length-4);
                    status.setPbCert(byCert);

                    if (listener != null){
                        // The callback is delivered through mHandler instead of being called
                        // directly on this worker thread.
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onSuccess(status);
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

    /**
     * Constructor for startTask(). pbCert may be null, in which case only the length is reported;
     * pulCertLen has to be non-null because a successful startTask() writes to it.
     */
    public ExportCertificateTask(DataSender mSender, int appId, int containerId, int certType, byte[] pbCert, SKFInterface.WrapedInteger pulCertLen) {
        super(mSender);
        this.appId = appId;
        this.containerId = containerId;
        this.certType = certType;
        this.pbCert = pbCert;
        this.pulCertLen = pulCertLen;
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
    public Integer startTask() {
        // Sends the same command as start(), but synchronously, and turns the reply into a hex
        // string so its trailing status can be matched as text.
        String  res = StringUtil.ByteHexToStringHex(mSender.sendData(StringUtil.hex2byte("804E00"+ String.format("%02x",certType) +"04" + String.format("%04x",appId)+String.format("%04x",containerId))));
        String result = res;
        // While the reply ends in 6c00, the loop drops those four hex characters, sends 00C0000000
        // and appends the next reply. The joined string therefore ends with the status of the last
        // reply.
        while (result.endsWith("6c00")){
            result = result.substring(0,result.length()-4);
            res = StringUtil.ByteHexToStringHex(mSender.sendData(StringUtil.hex2byte("00C0000000")));
            result += res;
        }
        byte[] blocks = StringUtil.hex2byte(result);
        if (BytesUtil.isEndOf9000(blocks)){
            byte[] data = BytesUtil.delEndOf9000(blocks);
            //证书长度
            byte[] byLen = new byte[4];
            System.arraycopy(data,0,byLen,0,4);
            ByteBuffer buffer = ByteBuffer.wrap(byLen);
            long certLen = buffer.getInt();
            pulCertLen.setValue((int)certLen);
            //证书
            if (pbCert != null){
                // Copies every byte after the length prefix, so the caller's buffer must hold at
                // least data.length-4 bytes or arraycopy throws.
                System.arraycopy(data,4,pbCert,0,data.length-4);
            }
        }
        // Returns the last two bytes as a number for success and failure alike; for example,
        // status 9000 becomes 36864.
        return Integer.parseInt(StringUtil.ByteHexToStringHex(BytesUtil.getStatusCode(blocks)),16);
    }

    @Override
    public void handleResult(byte[] res) {

    }

}
