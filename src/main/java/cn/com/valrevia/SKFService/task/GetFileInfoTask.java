/*
 * Queries a file's size and its read and write rights on the device, by application id and file
 * name. start() runs the exchange on a worker thread and posts a FileInfo to the listener through
 * mHandler. startTask() does it on the caller's thread, fills the caller's FILEATTRIBUTE and
 * returns the status word. Both build the same command and read the same 12-byte payload of three
 * big-endian ints, with the status stripped first.
 */
package cn.com.valrevia.SKFService.task;

import cn.com.valrevia.SKFService.Sender.DataSender;
import cn.com.valrevia.SKFService.api.SKFCore;
import cn.com.valrevia.SKFService.api.SKFInterface;
import cn.com.valrevia.SKFService.bean.FileInfo;
import cn.com.valrevia.SKFService.util.BytesUtil;
import cn.com.valrevia.SKFService.util.NLog;
import cn.com.valrevia.SKFService.util.StringUtil;

import java.nio.ByteBuffer;

/**
 * 获取文件信息
 */
public class GetFileInfoTask extends BasicTask {
    private int appId;
    private String fileName;
    private SKFInterface.FILEATTRIBUTE pFileInfo;
    private SKFCore.ReceiveCallback listener;

    public GetFileInfoTask(DataSender sender, int appId, String fileName, SKFCore.ReceiveCallback listener) {
        super(sender);
        this.appId = appId;
        this.fileName = fileName;
        this.listener = listener;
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
    public void start(){
        new Thread(new Runnable() {
            @Override
            public void run() {
                StringBuilder sb=new StringBuilder();
                sb.append("8036");//命令头
                sb.append(String.format("%04x", appId));
                // The length byte is fileName's character count as two hex digits, so appId 1 and
                // a two-character name start the command "8036000102".
                sb.append(String.format("%02x", fileName.length()));
                sb.append(StringUtil.stringToAscii(fileName,fileName.length()));
                // A fixed 00 byte closes the command after the name bytes.
                sb.append("00");
                final byte[] result=mSender.sendData(StringUtil.hex2byte(sb.toString()));
                NLog.e("Pwd","返回： "+StringUtil.ByteHexToStringHex(result));
                if(BytesUtil.isEndOf9000(result)){
                    // The payload holds the size at offset 0, read rights at offset 4 and write
                    // rights at offset 8; fewer than 12 bytes makes arraycopy throw.
                    byte[] req= BytesUtil.delEndOf9000(result);
                    final FileInfo fileInfo = new FileInfo();
                    byte[] fileSize =new byte[4];
                    System.arraycopy(req,0,fileSize,0,4);
                    int readSize= ByteBuffer.wrap(fileSize).getInt();
                    fileInfo.setFileSize(readSize);
                    byte[] readRight=new byte[4];
                    System.arraycopy(req,4,readRight,0,4);
                    int readPer= ByteBuffer.wrap(readRight).getInt();
                    fileInfo.setReadRights(readPer);
                    byte[] writeRight=new byte[4];
                    System.arraycopy(req,8,writeRight,0,4);
                    int writePer= ByteBuffer.wrap(writeRight).getInt();
                    fileInfo.setWriteRights(writePer);
                    if(listener!=null){
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onSuccess(fileInfo);
                            }
                        });
                    }
                }else{
                    // Failures report only the status bytes as hex, always with error number -1.
                    final byte[]status= BytesUtil.getStatusCode(result);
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

    }
    @Override
    public Integer startTask() {
        int res;
        StringBuilder sb=new StringBuilder();
        sb.append("8036");//命令头
        sb.append(String.format("%04x", appId));
        sb.append(String.format("%02x", fileName.length()));
        sb.append(StringUtil.stringToAscii(fileName,fileName.length()));
        sb.append("00");
        byte[] bytes = mSender.sendData(StringUtil.hex2byte(sb.toString()));
        NLog.e("Pwd","返回： "+StringUtil.ByteHexToStringHex(bytes));
        if(BytesUtil.isEndOf9000(bytes)){
            byte[] req= BytesUtil.delEndOf9000(bytes);
            byte[] fileSize =new byte[4];
            System.arraycopy(req,0,fileSize,0,4);
            // getInt is signed, so widening to long sign-extends: FF FF FF FF becomes -1, not
            // 4294967295; the same holds for both rights fields below.
            long readSize= ByteBuffer.wrap(fileSize).getInt();
            pFileInfo.setFileSize(readSize);
            byte[] readRight=new byte[4];
            System.arraycopy(req,4,readRight,0,4);
            long readPer= ByteBuffer.wrap(readRight).getInt();
            pFileInfo.setReadRights(readPer);
            byte[] writeRight=new byte[4];
            System.arraycopy(req,8,writeRight,0,4);
            long writePer= ByteBuffer.wrap(writeRight).getInt();
            pFileInfo.setWriteRights(writePer);
            // The stored name is the original fileName characters, as a char array.
            pFileInfo.setFileName(fileName.toCharArray());
        }
        // The status word is returned whether or not the call succeeded; 90 00 parses to 36864.
        res= Integer.parseInt(StringUtil.ByteHexToStringHex(BytesUtil.getStatusCode(bytes)), 16);
        return res;
    }
    /**
     * pFileInfo must not be null, since startTask writes into it on success. listener stays null,
     * so start() would post no callbacks.
     */
    public GetFileInfoTask(DataSender sender, int appId, String fileName, SKFInterface.FILEATTRIBUTE pFileInfo) {
        super(sender);
        this.appId = appId;
        this.fileName = fileName;
        this.pFileInfo = pFileInfo;
    }
}
