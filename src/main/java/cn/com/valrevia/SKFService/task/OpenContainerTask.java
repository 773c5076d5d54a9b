/*
 * Opens a named container inside an application on the card and obtains its two-byte container ID.
 * start() runs on a new thread and posts a ContainerWrap carrying the ID to the listener.
 * startTask() sends the same APDU synchronously, fills phContainer with the ID, appId and name,
 * and returns the status word. getParam() and getHeader() return null, and handleResult() does
 * nothing.
 */
package cn.com.valrevia.SKFService.task;

import cn.com.valrevia.SKFService.Sender.DataSender;
import cn.com.valrevia.SKFService.api.SKFCore;
import cn.com.valrevia.SKFService.api.SKFInterface;
import cn.com.valrevia.SKFService.bean.ContainerWrap;
import cn.com.valrevia.SKFService.util.BytesUtil;
import cn.com.valrevia.SKFService.util.NLog;
import cn.com.valrevia.SKFService.util.StringUtil;

import java.nio.ByteBuffer;

public class OpenContainerTask extends BasicTask {

    /**
     * Set only by the first constructor and filled by startTask() on success.
     */
    private SKFInterface.HCONTAINER phContainer;

    private int appId;

    private String containerName;

    /**
     * Set only by the second constructor; start() reports nothing when it is null.
     */
    private SKFCore.ReceiveCallback listener;


    public OpenContainerTask(DataSender sender, int appId, String containerName, SKFInterface.HCONTAINER phContainer) {
        super(sender);
        this.appId = appId;
        this.containerName = containerName;
        this.phContainer = phContainer;
    }

    public OpenContainerTask(DataSender sender, int appId, String containerName, SKFCore.ReceiveCallback listener) {
        super(sender);
        this.appId = appId;
        this.containerName = containerName;
        this.listener = listener;
    }

    @Override
    public void start() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String container = StringUtil.stringToAscii(containerName, containerName.length());

                StringBuilder apduBuider = new StringBuilder();
                apduBuider.append("80420000");
                // Lc counts the 2-byte appId plus the name bytes; for example "C1" gives 2 + 2 =
                // 4, written as "04".
                apduBuider.append(String.format("%02x", container.length() / 2 + 2));
                apduBuider.append(String.format("%04x", appId));
                apduBuider.append(container);
                // This byte follows the Lc data, so it sits in the Le position and asks for two
                // reply bytes, the size of the container ID read below.
                apduBuider.append("02");
                NLog.e("Pwd", "发送：" + apduBuider.toString());

                byte[] retBytes = mSender.sendData(StringUtil.hex2byte(apduBuider.toString()));

                NLog.e("Pwd", "返回： " + StringUtil.ByteHexToStringHex(retBytes));

                if (BytesUtil.isEndOf9000(retBytes)) {
                    byte[] rdata = BytesUtil.delEndOf9000(retBytes);
                    byte[] containerId = new byte[2];
                    // The first two reply bytes, read big-endian, are the container ID; for
                    // example 00 03 gives 3.
                    System.arraycopy(rdata, 0, containerId, 0, 2);
                    final short containerIdValue = ByteBuffer.wrap(containerId).getShort();
                    final ContainerWrap containerWrap = new ContainerWrap();
                    containerWrap.setContainerId(containerIdValue);
                    if (listener != null) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onSuccess(containerWrap);
                            }
                        });
                    }
                } else {

                    // Any reply not ending in 9000 goes to onFailed with code -1 and the status
                    // bytes as hex.
                    final byte[] states = BytesUtil.getStatusCode(retBytes);

                    if (listener != null) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onFailed(-1, StringUtil.ByteHexToStringHex(states));
                            }
                        });

                    }
                }


            }
        }).start();
    }


    @Override
    public String getParam() {
        return null;
    }

    @Override
    public void handleResult(byte[] data) {

    }

    @Override
    public Integer startTask() {
        String container = StringUtil.stringToAscii(containerName, containerName.length());

        StringBuilder apduBuider = new StringBuilder();
        apduBuider.append("80420000");
        apduBuider.append(String.format("%02x", container.length() / 2 + 2));
        apduBuider.append(String.format("%04x", appId));
        apduBuider.append(container);
        apduBuider.append("02");
        NLog.e("Pwd", "发送：" + apduBuider.toString());

        byte[] retBytes = mSender.sendData(StringUtil.hex2byte(apduBuider.toString()));

        NLog.e("Pwd", "返回： " + StringUtil.ByteHexToStringHex(retBytes));

        // On failure phContainer keeps its previous values, and only the returned status word
        // tells the caller what happened.
        if (BytesUtil.isEndOf9000(retBytes)) {
            byte[] rdata = BytesUtil.delEndOf9000(retBytes);
            byte[] containerId = new byte[2];
            System.arraycopy(rdata, 0, containerId, 0, 2);
            final short containerIdValue = ByteBuffer.wrap(containerId).getShort();
            phContainer.setHandle(containerIdValue);
            phContainer.setAppId(appId);
            phContainer.setContainerName(containerName);
        }

        // The status bytes are parsed as hex; for example 6A 82 becomes 0x6A82 = 27266.
        return Integer.parseInt(StringUtil.ByteHexToStringHex(BytesUtil.getStatusCode(retBytes)), 16);
    }

    @Override
    public String getHeader() {
        return null;
    }
}
