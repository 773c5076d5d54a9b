/*
 * Splits an outgoing message into BLE packets. It appends a two-byte sum checksum, then cuts the
 * result into packets of one head byte plus PACK_LEN_BODY_1 body bytes. The last packet may be
 * shorter and carries the end flag. The head layout matches what DecodeComm.DecodeHead reads.
 * mPackageList is static and is cleared on each call, so callers must use the returned list before
 * packing the next message. getMsgAuth instead sends one unsplit packet with a fixed head and no
 * checksum.
 */
package com.valrevia.sim.sdk.pack;

import com.valrevia.sim.util.BleUtil;
import com.valrevia.sim.util.Logz;

import java.util.ArrayList;
import java.util.List;

public class EncodeComm implements Encode {
    private static final int PACKAGE_BODY = 0;
    private static final int PACKAGE_END = 1;

    private static final List<byte[]> mPackageList = new ArrayList<>();

    private byte PackageHead(int type, int ifEnd, int index) {
        // Builds the bits as text: two type digits, the end digit, then a 5-digit index. For
        // example type 2, end, index 3 gives "10100011" = 0xA3. An index of 32 or more adds a
        // digit, and the cast keeps only the low 8 bits.
        StringBuilder head = new StringBuilder();

        String binatyType = Integer.toBinaryString(type);
        if (binatyType.length() < 2) {
            head.append("0");
        }
        head.append(binatyType);
        String binatyIfEnd = Integer.toBinaryString(ifEnd);
        head.append(binatyIfEnd);

        String binatyIndex = Integer.toBinaryString(index);
        for (int i = 0; i < 5 - binatyIndex.length(); i++) {
            head.append("0");
        }
        head.append(binatyIndex);
        //转换为包头字节
        return (byte) Long.parseLong(Long.toHexString(Long.parseLong(head.toString(), 2)), 16);
    }

    @Override
    public List<byte[]> getMsgPackage(byte[] msg, int type) {
        // The list is shared by all instances, so a new call replaces what the last call returned.
        mPackageList.clear();
        byte[] total = new byte[msg.length + 2];// totalb[] 是加校验的+2字节
        byte[] by = SumCheck(msg);//生成校验位2字节

        System.arraycopy(msg, 0, total, 0, msg.length);
        System.arraycopy(by, 0, total, msg.length, 2);

        Logz.e("getMsgPackage", "pacLen:" + BleUtil.PACK_LEN_1);

        // A total of T bytes gives T/B full packets plus T%B leftover bytes, where B is
        // PACK_LEN_BODY_1.
        int len = total.length / BleUtil.PACK_LEN_BODY_1;// 有效包数量
        int mod = total.length % BleUtil.PACK_LEN_BODY_1;// 最后一包有效字节数
        for (int i = 0; i < len; i++) {//有效包数量
            byte[] v = new byte[BleUtil.PACK_LEN_1];
            // When T divides evenly, the last full packet carries the end flag and no short packet
            // follows.
            if (mod == 0 && i == len - 1) {
                v[0] = PackageHead(type, PACKAGE_END, i);
            } else {
                v[0] = PackageHead(type, PACKAGE_BODY, i);
            }
            System.arraycopy(total, i * BleUtil.PACK_LEN_BODY_1, v, PACKAGE_HEAD_LEN, BleUtil.PACK_LEN_BODY_1);
            mPackageList.add(v);
        }
        /* 构建最后一包的消息包 */
        if (mod != 0) {
            byte[] v = new byte[mod + 1];//把剩下的字节单开一个包发送
            v[0] = PackageHead(type, PACKAGE_END, len);
            System.arraycopy(total, len * BleUtil.PACK_LEN_BODY_1, v, PACKAGE_HEAD_LEN, mod);
            mPackageList.add(v);
        }
        return mPackageList;
    }

    private byte[] MsgReSend(byte[] b) {
        // te & byteFlag is 0x3F, which clears the two type bits and keeps the end flag and index.
        // For example 0xA3 becomes 0x23.
        byte te = 0x3F;// 00111111 和该字节做&运算得到head的低6位
        byte byteFlag = (byte) 0x7F;
        b[0] = (byte) (b[0] & te & byteFlag);
        return b;
    }

    // 蓝牙数据校验,生成2字节校验
    private byte[] SumCheck(byte[] data) {
        // Adds the unsigned byte values and stores the low 16 bits high byte first. A sum of 300
        // gives 0x01, 0x2C.
        int sum, j;
        byte[] check = new byte[2];
        sum = 0;
        for (j = 0; j < data.length; j++) {
            int temp;
            temp = (data[j]) < 0 ? 256 + data[j] : data[j];
            sum = sum + temp;
        }
        byte byteRight = (byte) 0xff;// 11111111
        check[1] = (byte) (sum & byteRight); //低字节
        check[0] = (byte) (sum >> 8 & byteRight);//高字节  置顶

        return check;
    }

    private static final int PACKAGE_HEAD_LEN = 1;

    @Override
    public byte[] getMsgAuth(byte[] msg) {
        byte[] sendb_total = new byte[msg.length + 1];
        // -32 is 0xE0: type 3, end flag, index 0. DecodeComm routes that type to
        // onMsgAuthentication.
        sendb_total[0] = -32;
        System.arraycopy(msg, 0, sendb_total, PACKAGE_HEAD_LEN, msg.length);
        return sendb_total;
    }
}
