/*
 * Base for card commands: a subclass supplies a command header, hex data and a result handler, and
 * handleTask turns them into APDUs sent through the DataSender. handleTask splits the data into
 * 255-byte chained packets and follows 61xx replies with GET RESPONSE. It then passes the last
 * packet's reply data to handleResult and returns that reply's status word as an int. Subclasses
 * implement start for asynchronous use and startTask for synchronous use, and mHandler lets them
 * post results to the main thread.
 */
package cn.com.valrevia.SKFService.task;

import android.os.Handler;
import android.os.Looper;

import cn.com.valrevia.SKFService.Sender.DataSender;
import cn.com.valrevia.SKFService.util.NLog;
import cn.com.valrevia.SKFService.util.StringUtil;

public abstract class BasicTask {

    /**
     * Bound to the main looper, so Runnables posted from worker threads run on the UI thread.
     */
    protected Handler mHandler = new Handler(Looper.getMainLooper());
    protected DataSender mSender;

    /**
     * Fills the P2 slot, in a single-packet command (P1 00) as in chained packets (P1 = chain
     * position).
     */
    protected String P2 = "00";

    public BasicTask(DataSender mSender) {
        this.mSender = mSender;
    }

    public void setP2(String data) {
        P2 = data;
    }

    /**
     * 异步执行
     */
    public abstract void start();

    /**
     * 同步执行
     */
    public abstract Integer startTask();

    /**
     * Only the reply to the last packet is kept, because ret is reassigned for each packet.
     */
    public Integer handleTask() {
        String params = getParam();
        String headerCmd = getHeader();
        // The packet count is the byte count divided by 255, rounded up: 600 bytes gives 2 + 1 = 3
        // packets, 510 bytes gives exactly 2, and empty data still sends one packet with Lc 00.
        int cycleNumber = params.length() / 2 / 255 + (params.length() / 2 % 255 > 0 ? 1 : 0);
        if (cycleNumber == 0)
            cycleNumber = 1;
        String ret = null;
        for (int i = 0; i < cycleNumber; i++) {
            StringBuilder cmd = new StringBuilder();
            if (cycleNumber==1){
                cmd.append("");
                cmd.append(headerCmd);   //head
                cmd.append("00");  //p1
                cmd.append(P2);//p2
                cmd.append(String.format("%02x",params.length() / 2 - i * 255));
                cmd.append(params.substring(i * 510));
            }else {
                // The final packet carries what remains: for 600 bytes, i = 2 sends 600 - 510 = 90
                // bytes with Lc 5a.
                if (i == cycleNumber - 1) {   //最后一包
                    cmd.append("");
                    cmd.append(headerCmd);   //head
                    cmd.append("00");  //p1
                    cmd.append(P2);//p2
                    cmd.append(String.format("%02x",params.length() / 2 - i * 255));
                    cmd.append(params.substring(i * 510));
                } else if (i == 0) {
                    String s = params.substring(i * 510, (i + 1) * 510);
                    cmd.append("");
                    cmd.append(headerCmd);//head
                    cmd.append("01");//数据包为第一包
                    cmd.append(P2);//p2
                    cmd.append(String.format("%02x", 255));
                    cmd.append(s);
                } else {
                    String s = params.substring(i * 510, (i + 1) * 510);
                    cmd.append("");
                    cmd.append(headerCmd);//head
                    cmd.append("02");//数据包为中间包
                    cmd.append(P2);//p2
                    cmd.append(String.format("%02x", 255));
                    cmd.append(s);
                }
            }
            // Logs only the first five bytes (CLA, INS, P1, P2, Lc), which keeps the data out of
            // the log.
            NLog.e("Pwd", "apdu： " + cmd.substring(0, 10));
            String response = StringUtil.ByteHexToStringHex(mSender.sendData(StringUtil.hex2byte(cmd.toString())));
            NLog.e("Pwd", "返回： " + response.length() / 2 + " bytes");
            ret = response;
            // SW1 61 means more reply bytes are waiting; 00C00000 followed by SW2 as Le fetches
            // them. Each round strips the previous status word before appending, so ret ends as
            // all the data followed by one status word. Every reply must hold at least its two
            // status bytes for these substrings.
            while (response.substring(response.length() - 4, response.length() - 2).equals("61")) { //61处理
                String s = ret.substring(0, ret.length() - 4);
                response = StringUtil.ByteHexToStringHex(mSender.sendData(StringUtil.hex2byte("00C00000" + response.substring(response.length() - 2))));
                ret = s + response;
            }
        }
        handleResult(StringUtil.hex2byte(ret.substring(0, ret.length() - 4)));

        // Returns the status word as an int, e.g. 9000 gives 36864.
        return Integer.parseInt(ret.substring(ret.length()-4), 16);
    }

    /**
     * Sends params after getHeader() for start(), chained as handleTask does: 255-byte blocks, P1 01
     * first, 02 middle and 00 last, P2 00. Returns the card's reply to the last block.
     */
    protected byte[] sendChained(String params) {
        // Rounds up like handleTask: 300 bytes gives (300 + 254) / 255 = 2 blocks, the second 45
        // bytes long with Lc 2d.
        int count = Math.max(1, (params.length() / 2 + 254) / 255);
        byte[] reply = null;
        for (int i = 0; i < count; i++) {
            String block = params.substring(i * 510, Math.min((i + 1) * 510, params.length()));
            String apdu = getHeader() + (i == count - 1 ? "00" : (i == 0 ? "01" : "02")) + "00"
                    + String.format("%02x", block.length() / 2) + block;
            NLog.e("Pwd", "apdu： " + apdu.substring(0, 10));
            // Earlier replies are overwritten and no 61xx follow-up is made, so the caller gets
            // the raw last reply, status word included.
            reply = mSender.sendData(StringUtil.hex2byte(apdu));
        }
        return reply;
    }

    /**
     * Expected to be CLA and INS as four hex characters; P1, P2 and Lc are appended after it.
     */
    public abstract String getHeader();

    /**
     * Hex data with two characters per byte, so its length must be even for the 510-character
     * slicing to line up.
     */
    public abstract String getParam();

    /**
     * Receives the reply data without the status word, after any 61xx continuation has been
     * collected.
     */
    public abstract void handleResult(byte[] result);
}
