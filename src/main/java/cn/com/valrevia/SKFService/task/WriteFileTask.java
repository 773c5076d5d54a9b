/*
 * Writes bytes at an offset into a named file of a card application. getParam() encodes appId,
 * offset, the name length, the name as ASCII hex, the data length and the data. start() passes
 * that hex to the inherited sendChained() on a new thread, then posts onSuccess with the reply or
 * onFailed with the status word through mHandler. startTask() delegates to the inherited
 * handleTask(), and getHeader() supplies 803A.
 */
package cn.com.valrevia.SKFService.task;

import cn.com.valrevia.SKFService.Sender.DataSender;
import cn.com.valrevia.SKFService.api.SKFCore;
import cn.com.valrevia.SKFService.util.BytesUtil;
import cn.com.valrevia.SKFService.util.NLog;
import cn.com.valrevia.SKFService.util.StringUtil;

public class WriteFileTask extends BasicTask {
    private int appId;
    private long offset;
    private String fileName;
    /**
     * Its length is sent as two bytes, so the field covers lengths up to 0xFFFF.
     */
    private byte[] wData;

    private SKFCore.OperationCallback listener;

    public WriteFileTask(DataSender sender,
                         int appId,
                         long offset,
                         String fileName,
                         byte[] wData,
                         SKFCore.OperationCallback listener) {
        super(sender);
        this.appId = appId;
        this.offset = offset;
        this.fileName = fileName;
        this.wData = wData;
        this.listener = listener;
    }

    @Override
    public void start() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String p = getParam();
                // Unlike ReadFileTask, no command header is assembled here; sendChained() receives
                // only the parameter hex.
                final byte[] result = sendChained(p);
                NLog.e("Pwd", "返回： " + StringUtil.ByteHexToStringHex(result));
                if (BytesUtil.isEndOf9000(result)) {
                    if (listener != null) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onSuccess(StringUtil.ByteHexToStringHex(result));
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
     * No listener is set, so start() on this instance reports nothing.
     */
    public WriteFileTask(DataSender sender,
                         int appId,
                         long offset,
                         String fileName,
                         byte[] wData) {
        super(sender);
        this.appId = appId;
        this.offset = offset;
        this.fileName = fileName;
        this.wData = wData;
    }


    @Override
    public String getParam() {
        // Unlike ReadFileTask, there is no size field, and the data length and data follow the
        // name. With appId 1, offset 16, a three-character name and four data bytes, the hex
        // begins 0001 0010 0003, then the name, then 0004.
        return String.format("%04x", appId) +
                String.format("%04x", offset) +
                String.format("%04x", fileName.length()) +
                StringUtil.stringToAscii(fileName, fileName.length()) +
                String.format("%04x", wData.length) +
                StringUtil.ByteHexToStringHex(wData);
    }

    /**
     * Keeps nothing from the reply, since a write returns only a status word.
     */
    @Override
    public void handleResult(byte[] result) {

    }

    @Override
    public Integer startTask() {
        return handleTask();
    }

    @Override
    public String getHeader() {
        return "803A";
    }
}
