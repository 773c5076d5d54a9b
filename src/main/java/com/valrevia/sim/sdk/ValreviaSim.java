/*
 * Three threads meet here: Android's Bluetooth callbacks, the single worker thread mWorker and the
 * caller of writeSync. A connect runs scan, connectGatt on the worker, service discovery, the
 * notification descriptor write and the negotiation write. It ends in onMsgAuthentication, or in a
 * failure path that closes the GATT and reports 27. writeSync waits on mLock, while
 * onCharacteristicWrite, onMsgComplete and the disconnect callback set shared fields under it and
 * call notifyAll. Connection state is static, like the single instance initialize creates.
 */
package com.valrevia.sim.sdk;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import com.valrevia.sim.sdk.pack.DecodeComm;
import com.valrevia.sim.sdk.pack.Encode;
import com.valrevia.sim.sdk.pack.EncodeComm;
import com.valrevia.sim.sdk.pack.UnpackCallback;
import com.valrevia.sim.util.Logz;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * Front of the BLE SIM reader SDK over Android's Bluetooth LE API. connect finds the reader by its
 * 12-character name (or its address without colons), opens GATT, turns on notifications of the
 * reader's notify characteristic and sends the auth negotiation packet with nf; the reader's answer
 * makes the link ready. writeSync sends one APDU in sdk.pack packets and waits for the whole reply.
 * Connection states go to the ValreviaSimCallback: 16 connected, 18 disconnected, 27 failed;
 * getConnectionState gives 0 / 1 / 2 (disconnected / connecting / connected) for NzBleReceiver.
 */
public class ValreviaSim {
    private static final String TAG = "ValreviaSim";
    public static final int STATUS_CONNECTED = 16;
    public static final int STATUS_DISCONNECTED = 18;
    public static final int STATUS_CONNECT_FAILED = 27;

    private static final int STATE_DISCONNECTED = 0;
    private static final int STATE_CONNECTING = 1;
    private static final int STATE_CONNECTED = 2;

    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * Limit for each await call, counted separately per packet write and for the reply, so three
     * packets plus the reply can block writeSync up to 40 seconds.
     */
    private static final long WRITE_TIMEOUT_MS = 10000;

    private static ValreviaSim sValreviaSim;
    /**
     * Read only when connect schedules its timeout, so a change applies from the next connect on.
     */
    private static int sConnectTimeout = 10;
    private static int sConnectionState = STATE_DISCONNECTED;

    private final Context mContext;
    private final ValreviaSimCallback mCallback;
    private final ScheduledExecutorService mWorker;
    private ScheduledFuture<?> mTimeout;
    private final Encode mEncode = new EncodeComm();
    private final DecodeComm mDecode;
    private final Object mLock = new Object();

    private BluetoothAdapter mAdapter;
    private BluetoothGatt mGatt;
    private BluetoothGattCharacteristic mWriteChar;
    private String mName;
    private String mNf;
    private boolean mWritten;
    private boolean mWriteOk;
    /**
     * writeSync clears this before sending, so a reply to an earlier message is not taken for this
     * one.
     */
    private byte[] mReply;

    private ValreviaSim(Context context, ValreviaSimCallback callback) {
        mContext = context;
        mCallback = callback;
        // Daemon thread, so pending timeouts and delayed reports do not keep the process alive;
        // being one thread, scheduled tasks run one after another.
        mWorker = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, TAG);
                t.setDaemon(true);
                return t;
            }
        });
        mDecode = new DecodeComm(new UnpackCallback() {
            @Override
            public void onMsgRcv(byte[] msg, int state) {
            }

            @Override
            public void onMsgMtu(byte[] msg) {
            }

            @Override
            public void onMsgAuthentication(byte[] msg) {
                // the reader answered the negotiation: the link is ready for APDUs
                cancelTimeout();
                sConnectionState = STATE_CONNECTED;
                report(STATUS_CONNECTED);
            }

            @Override
            public void onMsgComplete(byte[] msg) {
                // Setting mReply and notifying wakes a writeSync blocked in await(false); the
                // client callback runs after the lock is released.
                synchronized (mLock) {
                    mReply = msg;
                    mLock.notifyAll();
                }
                if (mCallback != null) {
                    mCallback.onMsgBack(msg);
                }
            }
        });
    }

    /**
     * The first call wins: later calls return the same instance and their callback is ignored. The
     * application context is kept when there is one, so the singleton does not hold an Activity.
     */
    public static synchronized ValreviaSim initialize(Context context, ValreviaSimCallback callback) {
        if (sValreviaSim == null) {
            Context app = context.getApplicationContext();
            sValreviaSim = new ValreviaSim(app == null ? context : app, callback);
        }
        return sValreviaSim;
    }

    public static int getConnectionState() {
        return sConnectionState;
    }

    /** Seconds that connect may take, scan and negotiation included. */
    public static void setConnectTimeout(int seconds) {
        sConnectTimeout = seconds;
    }

    private void report(int status) {
        if (mCallback != null) {
            mCallback.onConnectionStateChange(status);
        }
    }

    /**
     * Fires if neither negotiation nor a failure path has cancelled it, so it bounds scan, GATT
     * setup and negotiation together.
     */
    private final Runnable mConnectTimeout = new Runnable() {
        @Override
        public void run() {
            Logz.e(TAG, "connect timeout");
            stopScan();
            failConnect();
        }
    };

    private void cancelTimeout() {
        if (mTimeout != null) {
            mTimeout.cancel(false);
            mTimeout = null;
        }
    }

    /** Runs r on the SDK's thread after ms milliseconds. */
    private void later(Runnable r, long ms) {
        mWorker.schedule(r, ms, TimeUnit.MILLISECONDS);
    }

    /**
     * Shared failure path: closes the GATT at once instead of waiting for a disconnect callback,
     * then reports 27.
     */
    private void failConnect() {
        sConnectionState = STATE_DISCONNECTED;
        if (mGatt != null) {
            mGatt.close();
            mGatt = null;
        }
        report(STATUS_CONNECT_FAILED);
    }

    @SuppressWarnings("deprecation")
    private final BluetoothAdapter.LeScanCallback mScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
            // An address such as AA:BB:CC:DD:EE:FF becomes AABBCCDDEEFF and matches mName
            // aabbccddeeff, since case is ignored; a device name must match exactly.
            String address = device.getAddress() == null ? "" : device.getAddress().replace(":", "");
            if (mName.equalsIgnoreCase(address) || mName.equals(device.getName())) {
                stopScan();
                later(new Runnable() {
                    @Override
                    public void run() {
                        // Scan results queued before stopScan may still arrive; this check keeps a
                        // later match from opening a second GATT.
                        if (mGatt == null) {
                            mGatt = device.connectGatt(mContext, false, mGattCallback);
                        }
                    }
                }, 0);
            }
        }
    };

    @SuppressWarnings("deprecation")
    private void stopScan() {
        if (mAdapter != null) {
            mAdapter.stopLeScan(mScanCallback);
        }
    }

    /**
     * Connects to the reader called addr (12 characters); nf goes to the reader in the auth
     * negotiation. The result comes later through onConnectionStateChange (16 or 27).
     */
    @SuppressWarnings("deprecation")
    public void connect(String addr, String nf) {
        mName = addr;
        mNf = nf;
        sConnectionState = STATE_CONNECTING;
        try {
            // asks other apps whether one of them holds the reader (they answer with state 28)
            SdkCommunicateManager.getInstance(mContext, mCallback).ask();
        } catch (RuntimeException e) {
            // Android 14 refuses a receiver registered without an export flag
            Logz.e(TAG, "connect status not asked: " + e);
        }
        BluetoothManager manager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        mAdapter = manager == null ? null : manager.getAdapter();
        // The caller clears its state right after connect returns, so even an at-once failure is
        // reported a moment later.
        if (mAdapter == null || !mAdapter.isEnabled() || !mAdapter.startLeScan(mScanCallback)) {
            later(new Runnable() {
                @Override
                public void run() {
                    failConnect();
                }
            }, 200);
            return;
        }
        // Kept in mTimeout so onMsgAuthentication, closeBle, a failed discovery or a disconnect
        // can cancel it.
        mTimeout = mWorker.schedule(mConnectTimeout, sConnectTimeout, TimeUnit.SECONDS);
    }

    public void closeBle() {
        stopScan();
        cancelTimeout();
        // disconnect only starts teardown; the GATT callback then closes the GATT and reports 18,
        // or 27 if negotiation had not finished.
        if (mGatt != null) {
            // onConnectionStateChange reports 18 when the link is down
            mGatt.disconnect();
        } else {
            // Without a GATT no callback will come, so state and the 18 report are set here,
            // delayed like connect's failures.
            sConnectionState = STATE_DISCONNECTED;
            later(new Runnable() {
                @Override
                public void run() {
                    report(STATUS_DISCONNECTED);
                }
            }, 200);
        }
    }

    /**
     * Sends one message (an APDU) and returns the reader's whole reply (response data and SW), or
     * null when not connected, a write fails or no reply comes in time.
     */
    @SuppressWarnings("deprecation")
    public byte[] writeSync(byte[] data) {
        if (sConnectionState != STATE_CONNECTED || mGatt == null || mWriteChar == null || data == null) {
            return null;
        }
        // Holding mLock for the whole exchange keeps one message in flight; wait inside await
        // releases the lock, so the callbacks can set mWritten and mReply.
        synchronized (mLock) {
            mReply = null;
            List<byte[]> packets = mEncode.getMsgPackage(data, 0);
            // Each packet is written only after the previous write is confirmed, since Android's
            // GATT client accepts one pending operation at a time.
            for (byte[] packet : packets) {
                mWritten = false;
                mWriteChar.setValue(packet);
                // Fails if the stack refuses the write, if no confirmation comes within the limit,
                // or if the confirmation's status is not success.
                if (!mGatt.writeCharacteristic(mWriteChar) || !await(true) || !mWriteOk) {
                    Logz.e(TAG, "write failed");
                    return null;
                }
            }
            // The reply may span many notifications; this wait ends only when onMsgComplete sets
            // mReply.
            if (!await(false)) {
                Logz.e(TAG, "no reply");
                return null;
            }
            return mReply;
        }
    }

    /** Waits (holding mLock) for the packet write to finish or for the reply. */
    private boolean await(boolean write) {
        // One deadline for the whole wait, so wakeups meant for the other condition do not restart
        // the limit.
        long end = System.currentTimeMillis() + WRITE_TIMEOUT_MS;
        try {
            while (write ? !mWritten : mReply == null) {
                // The disconnect callback notifies mLock, so a dropped link ends the wait at once
                // instead of at the deadline.
                if (sConnectionState != STATE_CONNECTED) {
                    return false;
                }
                long left = end - System.currentTimeMillis();
                // Needed before wait, because wait(0) would wait with no limit.
                if (left <= 0) {
                    return false;
                }
                mLock.wait(left);
            }
        } catch (InterruptedException e) {
            return false;
        }
        return true;
    }

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                // Only the link is up here; the state becomes connected after negotiation.
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                boolean wasConnected = sConnectionState == STATE_CONNECTED;
                sConnectionState = STATE_DISCONNECTED;
                mWriteChar = null;
                gatt.close();
                // Clears mGatt only for this GATT, so a callback from an older, replaced GATT
                // leaves the current one alone.
                if (gatt == mGatt) {
                    mGatt = null;
                }
                cancelTimeout();
                // Reports 18 if the link had been negotiated or connect was never called; a drop
                // during a connect is reported as 27.
                report(wasConnected || mName == null ? STATUS_DISCONNECTED : STATUS_CONNECT_FAILED);
                synchronized (mLock) {
                    // Wakes a writeSync in await so it sees the new state and returns null.
                    mLock.notifyAll();
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            BluetoothGattCharacteristic notify = null;
            mWriteChar = null;
            for (BluetoothGattService service : gatt.getServices()) {
                for (BluetoothGattCharacteristic c : service.getCharacteristics()) {
                    int p = c.getProperties();
                    // The first characteristic allowing either write kind becomes the write
                    // target, and the first notifying one the reply channel, in the order the
                    // stack lists services.
                    if (mWriteChar == null && (p & (BluetoothGattCharacteristic.PROPERTY_WRITE
                            | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)) != 0) {
                        mWriteChar = c;
                    }
                    if (notify == null && (p & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                        notify = c;
                    }
                }
            }
            BluetoothGattDescriptor config = notify == null ? null : notify.getDescriptor(CLIENT_CONFIG);
            if (mWriteChar == null || config == null) {
                cancelTimeout();
                gatt.disconnect();
                failConnect();
                return;
            }
            // setCharacteristicNotification only enables delivery on the phone; writing the
            // descriptor tells the reader to send, and its completion arrives in
            // onDescriptorWrite.
            gatt.setCharacteristicNotification(notify, true);
            config.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            gatt.writeDescriptor(config);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // notifications are on: negotiate with the reader; its answer ends the connect
            byte[] nf = mNf == null ? new byte[0] : mNf.getBytes();
            // nf is encoded with the platform default charset, and a null nf sends an empty
            // payload; the write's completion also passes through onCharacteristicWrite.
            mWriteChar.setValue(mEncode.getMsgAuth(nf));
            gatt.writeCharacteristic(mWriteChar);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (mCallback != null) {
                mCallback.onMsgWrite(status);
            }
            synchronized (mLock) {
                mWritten = true;
                // Only GATT_SUCCESS counts; writeSync treats any other status as a failed message.
                mWriteOk = status == BluetoothGatt.GATT_SUCCESS;
                mLock.notifyAll();
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // The decoder gets every notified chunk; replies reach this class only through the
            // UnpackCallback made in the constructor.
            mDecode.DecodeMsg(characteristic.getValue());
        }
    };
}
