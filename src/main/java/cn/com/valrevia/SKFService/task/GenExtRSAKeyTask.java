/*
 * Requests a newly generated RSA key pair from the device, using header 8052 and a 2-byte modulus
 * length in bits. start() sends the request on a new thread. If the reply ends in 6c00, it fetches
 * one continuation with 00C0000000 and joins both parts without their status bytes before posting
 * the hex to the callback; failures post the status instead. With the blob constructor,
 * startTask() delegates to handleTask(), and handleResult() cuts the reply into the modulus, the
 * public exponent and the CRT private components of the RSAPRIVATEKEYBLOB.
 */
package cn.com.valrevia.SKFService.task;

import android.util.Log;

import cn.com.valrevia.SKFService.Sender.DataSender;
import cn.com.valrevia.SKFService.api.SKFCore;
import cn.com.valrevia.SKFService.api.SKFInterface;
import cn.com.valrevia.SKFService.util.BytesUtil;
import cn.com.valrevia.SKFService.util.StringUtil;

public class GenExtRSAKeyTask extends BasicTask {


    /**
     * Modulus size in bits, cast from the long constructor argument; every field size in
     * handleResult() is derived from it.
     */
    private int moduleLen;
    private SKFInterface.RSAPRIVATEKEYBLOB pBlob;
    private int rsaLen;
    private SKFCore.OperationCallback listener;

    public GenExtRSAKeyTask(DataSender sender, long bitLen, int rsaLen, SKFCore.OperationCallback listener) {
        super(sender);
        this.moduleLen = (int) bitLen;
        this.rsaLen = rsaLen;
        this.listener = listener;
    }

    @Override
    public void start() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                StringBuilder sbApdu = new StringBuilder();
                sbApdu.append(getHeader());
                sbApdu.append("0000");
                sbApdu.append("02");
                // For example, moduleLen 2048 gives 8052 0000 02 0800, where 02 counts the two
                // bytes of the length.
                sbApdu.append(String.format("%04x", moduleLen));
                Log.e("Pwd","apdu： "+sbApdu.toString());
                byte[] res = mSender.sendData(StringUtil.hex2byte(sbApdu.toString()));//8052000002
                // the response carries private key material, so only its length is logged
                Log.e("Pwd","返回： "+(res == null ? 0 : res.length)+" bytes");
                String cce = StringUtil.ByteHexToStringHex(res);
                // A reply that ends in 9000 straight away is passed on whole, status included.
                if (cce.endsWith("9000")){
                    if (listener != null){
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onSuccess(StringUtil.ByteHexToStringHex(res));
                            }
                        });
                    }
                }else if(cce.endsWith("6c00")){
                    byte[] res2 = mSender.sendData(StringUtil.hex2byte("00C0000000"));
                    Log.e("Pwd","第二次返回： "+(res2 == null ? 0 : res2.length)+" bytes");
                    String res2Str = StringUtil.ByteHexToStringHex(res2);
                    if (BytesUtil.isEndOf9000(res2)){
                        // Each part loses its last four hex characters, so the combined result
                        // holds only data and no status.
                        String result = cce.substring(0,cce.length()-4)+res2Str.substring(0,res2Str.length()-4);
                        if (listener != null){
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onSuccess(result);
                                }
                            });
                        }
                    }else{
                        final byte[] status2 = BytesUtil.getStatusCode(res2);
                        if (listener != null){
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onFailed(-1, StringUtil.ByteHexToStringHex(status2));
                                }
                            });
                        }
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

    public GenExtRSAKeyTask(DataSender mSender, long bitLen, SKFInterface.RSAPRIVATEKEYBLOB pBlob) {
        super(mSender);
        this.moduleLen = (int) bitLen;
        this.pBlob = pBlob;
    }

    @Override
    public String getParam() {
       return String.format("%04x", moduleLen);
    }

    @Override
    public void handleResult(byte[] res) {
        Log.e("Pwd","外部RSA密钥对： "+(res == null ? 0 : res.length)+" bytes");
        // A null or empty reply leaves the blob untouched.
        if (res == null || res.length == 0){
            return;
        }
        //模数
        byte[] byModulus = new byte[moduleLen/8];
        System.arraycopy(res,0,byModulus,0,byModulus.length);
        pBlob.setModulus(byModulus);
        //公钥指数
        byte[] byExponent = new byte[4];
        System.arraycopy(res,moduleLen/8,byExponent,0,4);
        pBlob.setPublicExponent(byExponent);
        //素数p
        byte[] byPrimeP = new byte[moduleLen/16];
        // Each of the five components after the exponent is half the modulus length, which is
        // moduleLen/16 bytes.
        System.arraycopy(res,moduleLen/8+4,byPrimeP,0,moduleLen/16);
        pBlob.setPrime1(byPrimeP);
        //素数q
        byte[] byPrimeQ = new byte[moduleLen/16];
        System.arraycopy(res,moduleLen/8+4+moduleLen/16,byPrimeQ,0,moduleLen/16);
        pBlob.setPrime2(byPrimeQ);
        //PrimeExponentP
        byte[] byExpoP = new byte[moduleLen/16];
        System.arraycopy(res,moduleLen/8+4+moduleLen/16+moduleLen/16,byExpoP,0,moduleLen/16);
        pBlob.setPrime1Exponent(byExpoP);
        //PrimeExponentQ
        byte[] byExpoQ = new byte[moduleLen/16];
        System.arraycopy(res,moduleLen/8+4+moduleLen/16+moduleLen/16+moduleLen/16,byExpoQ,0,moduleLen/16);
        pBlob.setPrime2Exponent(byExpoQ);
        //CRTCoefficient
        byte[] byCRT = new byte[moduleLen/16];
        System.arraycopy(res,moduleLen/8+4+moduleLen/16+moduleLen/16+moduleLen/16+moduleLen/16,byCRT,0,moduleLen/16);
        pBlob.setCoefficient(byCRT);
    }

    @Override
    public Integer startTask() {
        return handleTask();
    }

    @Override
    public String getHeader() {
        return "8052";

    }

}
