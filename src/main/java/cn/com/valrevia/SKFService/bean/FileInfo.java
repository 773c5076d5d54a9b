/*
 * Holds one file's size and its read and write rights as longs, stored exactly as the setters
 * receive them. Nothing here interprets the rights bits, and toString prints all three values on
 * one line.
 */
package cn.com.valrevia.SKFService.bean;

public class FileInfo extends BasicReceive {
    private long fileSize;     //文件大小
    private long readRights;     //读权限
    private long writeRights;     //写权限

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public long getFileSize() {
        return fileSize;
    }

    public void setReadRights(long readRights) {
        this.readRights = readRights;
    }

    public long getReadRights() {
        return readRights;
    }

    public void setWriteRights(long writeRights) {
        this.writeRights = writeRights;
    }

    public long getWriteRights() {
        return writeRights;
    }

    @Override
    public String toString() {
        return "fileSize: " + fileSize + ",readRights" + readRights + ",writeRights" + writeRights;
    }

}
