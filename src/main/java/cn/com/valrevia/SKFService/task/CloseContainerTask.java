/*
 * Sends the 8044 command, which carries an application handle and a container handle, to the
 * device and reports the result. start builds the frame itself on a new thread and posts the
 * listener callback through mHandler. startTask instead returns the inherited handleTask result,
 * and this class supplies the header and the two-handle parameter for it.
 */
package cn.com.valrevia.SKFService.task;

import cn.com.valrevia.SKFService.Sender.DataSender;
import cn.com.valrevia.SKFService.api.SKFCore;
import cn.com.valrevia.SKFService.util.BytesUtil;
import cn.com.valrevia.SKFService.util.NLog;
import cn.com.valrevia.SKFService.util.StringUtil;

public class CloseContainerTask extends BasicTask {

    private int appId;
    private int containerId;

    /**
     * Null when the three-argument constructor is used, so start then sends the command but
     * reports nothing.
     */
    private SKFCore.OperationCallback listener;

    public CloseContainerTask(DataSender sender,int appId, int containerId , SKFCore.OperationCallback listener) {
        super(sender);
        this.appId = appId;
        this.containerId = containerId;
        this.listener = listener;
    }

    public CloseContainerTask(DataSender sender,int appId, int containerId) {
        super(sender);
        this.appId = appId;
        this.containerId = containerId;
    }

    @Override
    public String getHeader() {
        return "8044";
    }

    @Override
    public String getParam() {
        // Each handle becomes four hex digits, which is two bytes. For example, appId 1 and
        // containerId 2 give 00010002. Values above 0xFFFF would print more digits and lengthen
        // the data.
        return String.format("%04x",appId) + String.format("%04x",containerId);
    }

    @Override
    public void handleResult(byte[] result) {

    }

    @Override
    public Integer startTask() {
       // This synchronous path runs on the caller's thread, unlike start, which spawns its own
       // thread.
       return handleTask();
    }

    @Override
    public void start() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                StringBuilder builder = new StringBuilder();
//                80 44 00 00 04 [ApplicationHandle (2 Byte)][ContainerHandle (2 Byte)]
//                90 00
                builder.append("8044000004");
                // The length byte in the fixed prefix is 04 because the data is exactly these two
                // 2-byte handles.
                builder.append(String.format("%04x",appId));
                builder.append(String.format("%04x",containerId));

                NLog.e("Pwd","发送："+builder.toString());

                // sendData returns the response bytes directly, so the exchange blocks here on the
                // worker thread rather than on the caller's.
                byte[] result = mSender.sendData(StringUtil.hex2byte(builder.toString()));

                NLog.e("Pwd","返回： " + StringUtil.ByteHexToStringHex(result));

                // Success means the response ends with status 90 00. The listener then gets the
                // whole response as hex, status word included.
                if (BytesUtil.isEndOf9000(result)) {
                    if (listener != null) {
                        // The callback goes through mHandler, so the listener runs on that
                        // handler's thread, not on this worker.
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onSuccess(StringUtil.ByteHexToStringHex(result));
                            }
                        });

                    }
                } else {
                    // On any other ending, only the status bytes reach the listener, together with
                    // the fixed error code -1.
                    final byte[] code = BytesUtil.getStatusCode(result);
                    if(listener != null) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onFailed(-1, StringUtil.ByteHexToStringHex(code));
                            }
                        });
                    }
                }
            }
        }).start();

    }
}
