package com.valrevia.sim.sdk.pack;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.List;

/**
 * The BLE framing: a message cut into packets by EncodeComm comes back whole out of DecodeComm.
 */
public class EncodeCommTest {

    @Test
    public void packetsJoinBackIntoTheMessage() {
        byte[] msg = new byte[50];
        for (int i = 0; i < msg.length; i++) {
            msg[i] = (byte) (i * 13);
        }
        List<byte[]> packets = new EncodeComm().getMsgPackage(msg, 0);
        // 50 bytes and a 2-byte sum check in 19-byte bodies
        assertEquals(3, packets.size());
        assertArrayEquals(msg, decode(packets));
    }

    @Test
    public void aMessageWhoseByteSumPassesSixteenBitsKeepsItsSumCheck() {
        // a certificate-sized reply: its byte sum is over 0xFFFF, the sum check holds its low 16 bits
        byte[] msg = new byte[600];
        for (int i = 0; i < msg.length; i++) {
            msg[i] = (byte) (i * 13);
        }
        assertArrayEquals(msg, decode(new EncodeComm().getMsgPackage(msg, 0)));
    }

    private static byte[] decode(List<byte[]> packets) {
        final byte[][] got = new byte[1][];
        DecodeComm decode = new DecodeComm(new UnpackCallback() {
            @Override
            public void onMsgRcv(byte[] m, int state) {
            }

            @Override
            public void onMsgMtu(byte[] m) {
            }

            @Override
            public void onMsgAuthentication(byte[] m) {
            }

            @Override
            public void onMsgComplete(byte[] m) {
                got[0] = m;
            }
        });
        boolean complete = false;
        for (byte[] packet : packets) {
            complete = decode.DecodeMsg(packet);
        }
        assertTrue(complete);
        return got[0];
    }
}
