/*
 * Creates a file within an application on the device using the 8030 command. The application
 * handle occupies the two parameter bytes, and the data holds the file name, size, read rights and
 * write rights. startTask sends it synchronously and returns the status word as an int. start
 * repeats the same framing on a new thread and reports success, or the status bytes, to the
 * listener through mHandler. Neither path calls getHeader, getParam or handleResult.
 */
package cn.com.valrevia.SKFService.task;

import cn.com.valrevia.SKFService.Sender.DataSender;
import cn.com.valrevia.SKFService.api.SKFCore;
import cn.com.valrevia.SKFService.util.BytesUtil;
import cn.com.valrevia.SKFService.util.NLog;
import cn.com.valrevia.SKFService.util.StringUtil;

public class CreateFileTask extends BasicTask {

    private int appId;
    private String fileName;
    private long fileSize;
    private long readRights;
    private long writeRights;

    /**
     * Null when the six-argument constructor is used, so start then sends the command without
     * reporting.
     */
    private SKFCore.OperationCallback listener;

    public CreateFileTask(DataSender sender, int appId, String fileName, long fileSize, long readRights, long writeRights, SKFCore.OperationCallback listener) {
        super(sender);
        this.appId = appId;
        this.fileName = fileName;
        this.fileSize = fileSize;
        this.readRights = readRights;
        this.writeRights = writeRights;

        this.listener = listener;
    }

    public CreateFileTask(DataSender sender, int appId, String fileName, long fileSize, long readRights, long writeRights) {
        super(sender);
        this.appId = appId;
        this.fileName = fileName;
        this.fileSize = fileSize;
        this.readRights = readRights;
        this.writeRights = writeRights;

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
        StringBuilder builder = new StringBuilder();
        // file name L: 32byte. T:string
        String fileNameHex = StringUtil.stringToAscii(fileName,32);
        // The size and both rights values take eight hex digits each, which is four bytes. For
        // example, fileSize 1024 gives 00000400. Values beyond 0xFFFFFFFF, or negative ones, print
        // more digits and shift later fields.
        String fileSizeHex = String.format("%08x",fileSize);
        String readRightsHex = String.format("%08x",readRights);
        String writeRightsHex = String.format("%08x",writeRights);
        builder.append(fileNameHex);
        builder.append(fileSizeHex);
        builder.append(readRightsHex);
        builder.append(writeRightsHex);


        StringBuilder sBuilder = new StringBuilder();
        sBuilder.append("8030");
        // The application handle fills P1 and P2 as four hex digits, so appId 1 gives 0001
        // directly after 8030.
        sBuilder.append(String.format("%04x" , appId));
        // Lc counts data bytes, half the hex length. If the name field fills its 32 bytes, the
        // data is 44 bytes and Lc is 2c.
        sBuilder.append(String.format("%02x",builder.toString().length()/2));
        sBuilder.append(builder.toString());

        // Returns the status word as a number, so 90 00 gives 36864. Any response body is dropped.
        return Integer.parseInt(StringUtil.ByteHexToStringHex(BytesUtil.getStatusCode(mSender.sendData(StringUtil.hex2byte(sBuilder.toString())))),16);
    }

    @Override
    public void start() {

        new Thread(new Runnable() {
            @Override
            public void run() {
                // This repeats the framing in startTask, so a change to the layout has to be made
                // in both places.
                StringBuilder builder = new StringBuilder();
                // file name L: 32byte. T:string
                String fileNameHex = StringUtil.stringToAscii(fileName,32);
                String fileSizeHex = String.format("%08x",fileSize);
                String readRightsHex = String.format("%08x",readRights);
                String writeRightsHex = String.format("%08x",writeRights);
                builder.append(fileNameHex);
                builder.append(fileSizeHex);
                builder.append(readRightsHex);
                builder.append(writeRightsHex);



                StringBuilder sBuilder = new StringBuilder();
                sBuilder.append("8030");
                sBuilder.append(String.format("%04x" , appId));
                sBuilder.append(String.format("%02x",builder.toString().length()/2));
                sBuilder.append(builder.toString());
                byte[] result = mSender.sendData(StringUtil.hex2byte(sBuilder.toString()));

                NLog.e("Pwd","返回： " + StringUtil.ByteHexToStringHex(result));

                // Success is judged only by the trailing 90 00, and the listener gets the full
                // response as hex.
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
