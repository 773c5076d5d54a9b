/*
 * Packs messages like EncodeComm but with fixed 20-byte packets holding 19 body bytes. A two-byte
 * sum checksum is added and split with the message. Each packet's head holds the type, the end
 * flag and a 5-bit index. The static mPackageList is cleared and refilled on every call and is
 * shared with all instances. getMsgAuth returns one packet with a fixed authentication head.
 */
package com.valrevia.sim.sdk.pack;

import com.valrevia.sim.util.Logz;

import java.util.ArrayList;
import java.util.List;

public class EncodeComm2 implements Encode {
    private static final int PACKAGE_BODY = 0;
    private static final int PACKAGE_END = 1;

    private static final List<byte[]> mPackageList = new ArrayList<>();

    /**
     * The same layout as the head in EncodeComm: 2 type bits, 1 end bit, 5 index bits.
     */
    private byte PackageHead(int type, int ifEnd, int index) {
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
        // The round trip through hex gives the same value as parsing the bit string directly.
        return (byte) Long.parseLong(Long.toHexString(Long.parseLong(head.toString(), 2)), 16);
    }

    @Override
    public List<byte[]> getMsgPackage(byte[] msg, int type) {
        // Shared static list, so the caller must use it before the next call.
        mPackageList.clear();
        byte[] total = new byte[msg.length + 2];// totalb[] 是加校验的+2字节
        byte[] by = SumCheck(msg);//生成校验位2字节

        System.arraycopy(msg, 0, total, 0, msg.length);
        System.arraycopy(by, 0, total, msg.length, 2);

        Logz.e("getMsgPackage", "pacLen:20");

        // A 40-byte message becomes 42 bytes, giving len 2 and mod 4. That makes packets of 20, 20
        // and 5 bytes, the last with index 2 and the end flag.
        int len = total.length / 19;
        int mod = total.length % 19;
        for (int i = 0; i < len; i++) {
            byte[] v = new byte[20];
            // A 36-byte message becomes 38 = 2×19, so the second full packet carries the end flag.
            if (mod == 0 && i == len - 1) {
                v[0] = PackageHead(type, PACKAGE_END, i);
            } else {
                v[0] = PackageHead(type, PACKAGE_BODY, i);
            }
            System.arraycopy(total, i * 19, v, PACKAGE_HEAD_LEN, 19);
            mPackageList.add(v);
        }
        /* 构建最后一包的消息包 */
        if (mod != 0) {
            byte[] v = new byte[mod + 1];//第一个字节是包头
            v[0] = PackageHead(type, PACKAGE_END, len);
            System.arraycopy(total, len * 19, v, PACKAGE_HEAD_LEN, mod);
            mPackageList.add(v);
        }
        return mPackageList;
    }

    private byte[] MsgReSend(byte[] b) {
        // ANDed with 0x7F this is still 0x3F, clearing the type bits and keeping the end flag and
        // index.
        byte te = 0x3F;// 00111111
        byte byteFlag = (byte) 0x7F;
        b[0] = (byte) (b[0] & te & byteFlag);
        return b;
    }

    // 蓝牙数据校验,生成2字节校验
    private byte[] SumCheck(byte[] data) {
        // An unsigned byte sum whose low 16 bits are stored high byte first. 300 gives 0x01, 0x2C.
        int sum, j;
        byte[] checkb = new byte[2];
        sum = 0;
        for (j = 0; j < data.length; j++) {
            int i;
            i = (data[j]) < 0 ? 256 + data[j] : data[j];
            sum = sum + i;
        }
        byte BYTE_HIGH_16 = (byte) 0xff;// 11111111
        checkb[1] = (byte) (sum & BYTE_HIGH_16); //低字节
        checkb[0] = (byte) (sum >> 8 & BYTE_HIGH_16);
        return checkb;
    }

    private static final int PACKAGE_HEAD_LEN = 1;

    @Override
    public byte[] getMsgAuth(byte[] msg) {
        byte[] sendb_total = new byte[msg.length + 1];
        // 0xE0 marks type 3 with the end flag at index 0, so it is one unsplit packet with no
        // checksum.
        sendb_total[0] = -32;
        System.arraycopy(msg, 0, sendb_total, PACKAGE_HEAD_LEN, msg.length);
        return sendb_total;
    }
}
