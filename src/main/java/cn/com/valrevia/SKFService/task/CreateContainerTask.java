/*
 * Creates a container inside an application on the device. It sends the 8040 command with the
 * application handle, the container name and a fixed type byte, then reads a two-byte container
 * handle from the reply. startTask does this synchronously, fills the caller's HCONTAINER and
 * returns the status word as an int. start does the same exchange on a new thread and hands the
 * handle to the listener in a ContainerWrap via mHandler. getHeader and getParam return null, and
 * neither path calls them.
 */
package cn.com.valrevia.SKFService.task;

import android.util.Log;

import cn.com.valrevia.SKFService.Sender.DataSender;
import cn.com.valrevia.SKFService.api.SKFCore;
import cn.com.valrevia.SKFService.api.SKFInterface;
import cn.com.valrevia.SKFService.bean.ContainerWrap;
import cn.com.valrevia.SKFService.util.BytesUtil;
import cn.com.valrevia.SKFService.util.StringUtil;

import java.nio.ByteBuffer;

public class CreateContainerTask extends BasicTask {

    private int appId;
    private String containerName;

    /**
     * This output slot for startTask receives the handle and application id on success. Only the
     * constructor that takes it sets it.
     */
    private SKFInterface.HCONTAINER phContainer;

    /**
     * Used only by start, and null when the HCONTAINER constructor is used.
     */
    private SKFCore.ReceiveCallback listener;

    public CreateContainerTask(DataSender sender, int appId, String containerName , SKFCore.ReceiveCallback listener) {
        super(sender);
        this.appId = appId;
        this.containerName = containerName;
        this.listener = listener;
    }

    public CreateContainerTask(DataSender sender, int appId, String containerName, SKFInterface.HCONTAINER phContainer) {
        super(sender);
        this.appId = appId;
        this.containerName = containerName;
        this.phContainer =  phContainer;
    }

    @Override
    public Integer startTask() {

        // The width passed is the name's own character count rather than a fixed size. A null
        // containerName throws NullPointerException here.
        String containerNameHex = StringUtil.stringToAscii(containerName, containerName.length());


        StringBuilder builder = new StringBuilder();
        builder.append("80400000");//--------------------------------------------No parameters
        builder.append(String.format("%02x",containerNameHex.length() / 2 + 2)); //-----------------------------Lc: container name length + 2
        builder.append(String.format("%04x", appId));//--------------------------------------------------------Application ID take up long: 2
        builder.append(containerNameHex); //--------------------------------------------------------------------container name
        builder.append("02"); // ----------------------------------------------------------------------------------container type
        byte[] result = mSender.sendData(StringUtil.hex2byte(builder.toString()));


        Log.e("Pwd", "返回： " + StringUtil.ByteHexToStringHex(result));

        if (BytesUtil.isEndOf9000(result)) {
            // This is the response with its 90 00 ending removed, and its first two bytes are the
            // handle. A reply with fewer than two bytes before the status makes arraycopy throw.
            byte[] res = BytesUtil.delEndOf9000(result);
            byte[] handle = new byte[2];
            System.arraycopy(res, 0, handle, 0, 2);
            // ByteBuffer reads big-endian, so bytes 00 05 give 5. A first byte of 80 or higher
            // yields a negative short.
            short shortHandle = ByteBuffer.wrap(handle).getShort();
            phContainer.setHandle(shortHandle);
            phContainer.setAppId(appId);
        }


       // The status bytes are returned as a number on every outcome. For example, 90 00 becomes
       // 0x9000, which is 36864, so callers compare against that value.
       return Integer.parseInt(StringUtil.ByteHexToStringHex(BytesUtil.getStatusCode(result)), 16);
    }

    @Override
    public String getHeader() {
        // Returns null because both paths build the frame themselves.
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
    public void start() {
        new Thread(new Runnable() {
            @Override
            public void run() {

                String containerNameHex = StringUtil.stringToAscii(containerName, containerName.length());


                StringBuilder builder = new StringBuilder();
                builder.append("80400000");//--------------------------------------------No parameters
                builder.append(String.format("%02x",containerNameHex.length() / 2 + 2)); //-----------------------------Lc: container name length + 2
                builder.append(String.format("%04x", appId));//--------------------------------------------------------Application ID take up long: 2
                builder.append(containerNameHex); //--------------------------------------------------------------------container name
                builder.append("02"); // ----------------------------------------------------------------------------------container type

                Log.e("Pwd","发送："+builder.toString());

                byte[] result = mSender.sendData(StringUtil.hex2byte(builder.toString()));

                Log.e("Pwd","返回： " + StringUtil.ByteHexToStringHex(result));

                // The handle is decoded only when a listener exists; without one, the reply is
                // discarded.
                if (BytesUtil.isEndOf9000(result)) {
                    if (listener != null) {
                        byte[] res = BytesUtil.delEndOf9000(result);
                        byte[] handle = new byte[2];
                        System.arraycopy(res, 0, handle, 0, 2);
                        short shortHandle = ByteBuffer.wrap(handle).getShort();

                        // Only the container id is set on the wrapper, so the application id is
                        // not carried here, unlike in startTask.
                        final ContainerWrap obj = new ContainerWrap();

                        obj.setContainerId(shortHandle);

                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onSuccess(obj);
                            }
                        });
                    }
                } else {
                    // On failure only the status bytes are reported, with -1 as the error code.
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
