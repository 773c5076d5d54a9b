/*
 * Reads part of a named file in a card application and returns the bytes read. getParam() encodes
 * appId, offset and size as two bytes each, then the name length and the name as ASCII hex.
 * start() wraps that as command 80 38 00 00 with an Lc and an Le of 00, and sends it on a new
 * thread. It then posts either the data, without the status word, or the status word to the
 * ReceiveCallback through mHandler. The second constructor instead stores a caller buffer and a
 * length holder that handleResult() fills, and startTask() delegates to the inherited
 * handleTask().
 */
package cn.com.valrevia.SKFService.task;

import cn.com.valrevia.SKFService.Sender.DataSender;
import cn.com.valrevia.SKFService.api.SKFCore;
import cn.com.valrevia.SKFService.api.SKFInterface;
import cn.com.valrevia.SKFService.bean.ReadFileDataWrap;
import cn.com.valrevia.SKFService.util.BytesUtil;
import cn.com.valrevia.SKFService.util.NLog;
import cn.com.valrevia.SKFService.util.StringUtil;

public class ReadFileTask extends BasicTask {
    private int appId;
    private long offset;
    private long size;
    private String fileName;

    private SKFCore.ReceiveCallback listener;

    /**
     * Filled by handleResult() with the reply length; only the second constructor sets it.
     */
    private SKFInterface.WrapedInteger putlOutLen;
    private byte[] pbOutData;

    public ReadFileTask(DataSender sender,
                        int appId,
                        long offset,
                        long size,
                        String fileName,
                        SKFCore.ReceiveCallback listener) {
        super(sender);
        this.appId = appId;
        this.offset = offset;
        this.size = size;
        this.fileName = fileName;
        this.listener = listener;
    }

    @Override
    public void start() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String p = getParam();
                StringBuilder stringBuilder = new StringBuilder();
                stringBuilder.append("80380000");
                // Lc is the parameter hex length halved, so 24 hex digits give 0c. The trailing 00
                // is Le.
                stringBuilder.append(String.format("%02x", p.length() / 2));
                stringBuilder.append(p);
                stringBuilder.append("00");

                NLog.e("Pwd", "发送：" + stringBuilder.toString());
                final byte[] result = mSender.sendData(StringUtil.hex2byte(stringBuilder.toString()));
                NLog.e("Pwd", "返回： " + StringUtil.ByteHexToStringHex(result));

                if (BytesUtil.isEndOf9000(result)) {
                    // The data given to onSuccess has the status bytes removed, and outLen is that
                    // shortened length.
                    byte[] data = BytesUtil.delEndOf9000(result);
                    final ReadFileDataWrap wrap = new ReadFileDataWrap();
                    wrap.setOutData(data);
                    wrap.setOutLen(data.length);
                    if (listener != null) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onSuccess(wrap);
                            }
                        });
                    }
                } else {
                    final byte[] re = BytesUtil.getStatusCode(result);
                    if (listener != null) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onFailed(-1, StringUtil.ByteHexToStringHex(re));
                            }
                        });
                    }
                }
            }
        }).start();
    }

    /**
     * Integer offset and size are unboxed into the long fields, and listener stays null.
     */
    public ReadFileTask(DataSender sender,
                        int appId,
                        Integer offset,
                        Integer size,
                        String fileName,
                        byte[] pbOutData,
                        SKFInterface.WrapedInteger putlOutLen) {

        super(sender);
        this.appId = appId;
        this.offset = offset;
        this.size = size;
        this.fileName = fileName;
        this.pbOutData = pbOutData;
        this.putlOutLen = putlOutLen;
    }

    @Override
    public String getParam() {

        // Each numeric field is two bytes for values up to 0xFFFF. The name length is the Java
        // character count.
        return String.format("%04x", appId) +
                String.format("%04x", offset) +
                String.format("%04x", size) +
                String.format("%04x", fileName.length()) +
                StringUtil.stringToAscii(fileName, fileName.length());

    }

    @Override
    public void handleResult(byte[] result) {
        // A missing or empty reply leaves putlOutLen and pbOutData unchanged.
        if (result == null || result.length == 0) {
            return;
        }
        putlOutLen.setValue(result.length);
        // The length is recorded even when no buffer was given. The copy starts at index 0 of both
        // arrays and takes the whole reply.
        if (pbOutData != null) {
            System.arraycopy(result, 0, pbOutData, 0, result.length);
        }
    }

    @Override
    public Integer startTask() {
        return handleTask();
    }

    @Override
    public String getHeader() {
        return "8038";
    }
}
