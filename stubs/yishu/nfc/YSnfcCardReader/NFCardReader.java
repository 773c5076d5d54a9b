// Stand-in for the yishu NFC ID-card reader (yishu.nfc.YSnfcCardReader.NFCardReader), which is not served.
// A device SDK, so a plain one: the phone's NFC (foreground dispatch) finds the card, and the card's
// APDUs are relayed to the decode server set with setTheServer, one hex line each way; the server ends
// with "OK name|cardNo" or "ERR text". Results go to the Handler: 10000001 reading, 30000003 read
// (obj = IdentityCard), 90000009 failed (obj = text).
package yishu.nfc.YSnfcCardReader;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.os.Handler;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import yishu.bluetooth.YSBluetoothCardReader.IdentityCard;

public class NFCardReader {
    public static final int READ_CARD_START = 10000001;
    public static final int READ_CARD_FAILED = 90000009;
    public static final int READ_CARD_SUCCESS = 30000003;

    private final Handler handler;
    private final Activity activity;
    private String host;
    private int port;

    public NFCardReader(Handler handler, Activity activity) {
        this.handler = handler;
        this.activity = activity;
    }

    public void setTheServer(String host, int port) {
        this.host = host;
        this.port = port;
    }

    public boolean EnableSystemNFCMessage() {
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(activity);
        if (adapter == null || !adapter.isEnabled()) {
            return false;
        }
        Intent intent = new Intent(activity, activity.getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pending = PendingIntent.getActivity(activity, 0, intent, PendingIntent.FLAG_MUTABLE);
        adapter.enableForegroundDispatch(activity, pending, null, null);
        return true;
    }

    public boolean isNFC(Intent intent) {
        if (intent == null) {
            return false;
        }
        String action = intent.getAction();
        return NfcAdapter.ACTION_TECH_DISCOVERED.equals(action) || NfcAdapter.ACTION_TAG_DISCOVERED.equals(action)
                || NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action);
    }

    public void NFCreadCardFast(Intent intent) {
        Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        handler.sendEmptyMessage(READ_CARD_START);
        new Thread(() -> {
            try {
                IdentityCard card = read(tag);
                handler.sendMessage(handler.obtainMessage(READ_CARD_SUCCESS, card));
            } catch (Exception e) {
                handler.sendMessage(handler.obtainMessage(READ_CARD_FAILED, e.getMessage()));
            }
        }).start();
    }

    private IdentityCard read(Tag tag) throws Exception {
        IsoDep isoDep = tag == null ? null : IsoDep.get(tag);
        if (isoDep == null) {
            throw new Exception("不是身份证");
        }
        if (host == null) {
            throw new Exception("未设置解码服务器");
        }
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(host, port), 5000);
            socket.setSoTimeout(10000);
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
            isoDep.connect();
            out.println("UID " + hex(tag.getId()));
            String line;
            while ((line = in.readLine()) != null) {
                if (line.startsWith("OK ")) {
                    String[] f = line.substring(3).split("\\|", -1);
                    IdentityCard card = new IdentityCard();
                    card.name = f[0];
                    card.cardNo = f.length > 1 ? f[1] : "";
                    return card;
                } else if (line.startsWith("ERR ")) {
                    throw new Exception(line.substring(4));
                }
                out.println(hex(isoDep.transceive(unhex(line.trim()))));
            }
            throw new Exception("解码服务器断开");
        } finally {
            try {
                isoDep.close();
            } catch (Exception ignored) {
            }
        }
    }

    private static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02X", x));
        }
        return sb.toString();
    }

    private static byte[] unhex(String s) {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }
}
