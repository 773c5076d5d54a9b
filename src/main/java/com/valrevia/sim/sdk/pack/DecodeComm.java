/*
 * Rebuilds messages from packets that each hold a one-byte head and a body. The head holds a 2-bit
 * type, a 1-bit end flag and a 5-bit index. Bodies pile up in mMsgList until an end-flagged packet
 * whose index plus one equals the list size. DecodeMsg then joins the bodies and hands the result
 * to the UnpackCallback according to its type. mTransBean and mMsgList keep state between calls,
 * and RCV_RE is static, so it is shared by every instance.
 */
package com.valrevia.sim.sdk.pack;

import com.valrevia.sim.des.IDesDALComm;
import com.valrevia.sim.des.impl.DesDALComm;
import com.valrevia.sim.util.BleUtil;
import com.valrevia.sim.util.ToolUtil;

import java.util.ArrayList;
import java.util.List;

public class DecodeComm {
    public IDesDALComm mDesBLLComm;
    private static final int RCV_NORMAL = 0;
    private static int RCV_RE = 1;
    private static int SEND_RE = 4;

    private BeanComm mTransBean = new BeanComm();
    private List<byte[]> mMsgList = new ArrayList<>();

    private boolean mRcvFlag = false;

    private UnpackCallback mTransNotify;
    public byte[] mTotalBytes;

    public DecodeComm(UnpackCallback unpackCallback) {
        mTransNotify = unpackCallback;
        mDesBLLComm = new DesDALComm();

    }

    /* 解析消息包的头 */
    public BeanComm DecodeHead(byte packHead) {
        // Masking with 0xFF stops sign extension, and the loop pads to 8 digits. For example 0xBA
        // gives "10111010": type 2, flag true, num 26.
        String data = Integer.toBinaryString(packHead & 0xFF);

        int size = data.length();
        for (int i = 0; i < 8 - size; i++) {
            data = "0" + data;
        }

        mTransBean.setType(Integer.valueOf(data.substring(0, 2), 2));//10111010->10
        mTransBean.setFlag(Integer.parseInt(data.substring(2, 3)) == 1 ? true : false);
        mTransBean.setNum(Integer.valueOf(data.substring(3, 8), 2));
        return mTransBean;
    }

    public boolean DecodeMsg(byte[] msg) {
        byte[] body = new byte[msg.length - 1];

        // Every raw packet is reported with RCV_NORMAL before it is decoded.
        mTransNotify.onMsgRcv(msg, RCV_NORMAL);
        //判断起始状态
        if (mMsgList.isEmpty()) {
            // An empty list means a new message is starting, so the flag returned is false until
            // it completes.
            mRcvFlag = false;
        }

        System.arraycopy(msg, 1, body, 0, body.length);//截取数据包体
        DecodeHead(msg[0]);

        //完成一个完整的消息数据的传输包含mtu协商
        mMsgList.add(mMsgList.size(), body);
        // Complete when the end flag is set and the count matches its index. For example, packets
        // with index 0, 1 and 2, the last flagged, give size 3 == 2+1.
        if (mTransBean.getFlag() && mMsgList.size() == (mTransBean.getNum() + 1)) {

            try {
                // Assumes every body before the last is exactly PACK_LEN_BODY_1 bytes. With body
                // size B, num 2 and a 5-byte last body, the length is 2B+5.
                mTotalBytes = new byte[BleUtil.PACK_LEN_BODY_1 * mTransBean.getNum() + mMsgList.get(mTransBean.getNum()).length];

                for (int i = 0; i < mMsgList.size(); i++) {
                    System.arraycopy(mMsgList.get(i), 0, mTotalBytes, BleUtil.PACK_LEN_BODY_1 * i, mMsgList.get(i).length);
                }
                mMsgList.clear();

                // Type 2 goes out as SEND_RE, and then the final raw packet goes to onMsgMtu.
                if (mTransBean.getType() == 2) {
                    mTransNotify.onMsgRcv(mTotalBytes, SEND_RE);
                    mTransNotify.onMsgMtu(msg);
                } else if (mTransBean.getType() == 3) {//处理鉴权协商
                    //协商参数不用记mtu
                    byte[] _mTotalBytes = new byte[mTotalBytes.length];
                    // The callback gets its own copy, so the next message cannot overwrite it
                    // through mTotalBytes.
                    System.arraycopy(mTotalBytes, 0, _mTotalBytes, 0, _mTotalBytes.length);
                    mTransNotify.onMsgAuthentication(_mTotalBytes);
                    mMsgList.clear();
                } else if (DecodesCheck(mTotalBytes)) {
                    //收到的是正确的数据校验正确才是正确的

                    byte[] _mTotalBytes = new byte[mTotalBytes.length - 2];
                    // Removes the two trailing checksum bytes once they match.
                    System.arraycopy(mTotalBytes, 0, _mTotalBytes, 0, _mTotalBytes.length);

                    mTransNotify.onMsgComplete(_mTotalBytes);

                } else {//无法校验，交给上层处理
                    mTransNotify.onMsgComplete(mTotalBytes);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Runs even after an exception, so RCV_RE resets to 1 and the call returns true.
                RCV_RE = 1;
                mRcvFlag = true;
                mMsgList.clear();
            }
        } else if (mTransBean.getFlag()) {
            // An end-flagged packet whose index does not match the count drops the partial
            // message. The packet is reported with RCV_RE, which cycles 1, 2, 1, 2.
            mRcvFlag = false;
            mMsgList.clear();
            mTransNotify.onMsgRcv(msg, RCV_RE);
            RCV_RE++;
            if (RCV_RE > 2) RCV_RE = 1;
        }
        return mRcvFlag;
    }


    private boolean DecodesCheck(byte[] b) {
        // Adds the unsigned values of all bytes but the last two. The low 16 bits are compared
        // with ToolUtil.Byte2ToInt of the trailing pair, which EncodeComm writes high byte first.
        int sum = 0;
        byte[] check = new byte[2];
        for (int i = 0; i < b.length - 2; i++) {
            int temp;
            // Turns a signed byte into 0–255, so -1 becomes 255.
            temp = b[i] < 0 ? 256 + b[i] : b[i];
            sum += temp;
        }
        // 最后两个字节为校验和
        check[0] = b[b.length - 2];
        check[1] = b[b.length - 1];

        return ToolUtil.Byte2ToInt(check) == (sum & 0xFFFF);
    }

    private int getMtu(byte[] f) {
        // Reads the fourth byte as an unsigned value.
        return (f[3]) & 0XFF;
    }


}
