/*
 * Transport contract for sending raw byte commands to a device and opening or closing its
 * connection.
 */
package cn.com.valrevia.SKFService.Sender;

public interface DataSender {

    public byte[] setAid(String aid);

    public byte[] sendData(byte[] data);

    public void connectDev(String addr,String nf); // 主动连接设备

    public void disConnectDev();// 主动断开设备
}
