/*
 * Sends APDUs to the SIM's secure element through the Open Mobile API. connectDev starts the
 * asynchronous SEService connection, and its callback opens a session on the first reader whose
 * name contains UICC or SIM, then a logical channel selected by the current AID; sendData then
 * transmits over that channel. setAid reopens the channel for another AID, after which the stored
 * AID falls back to a fixed value. The static initState tracks progress: -1 while waiting, 0 on
 * failure, and 1 once a channel has opened or the service or session already existed.
 */
package cn.com.valrevia.SKFService.oma;

import android.content.Context;

import cn.com.valrevia.SKFService.Sender.DataSender;
import cn.com.valrevia.SKFService.util.NLog;
import cn.com.valrevia.SKFService.util.StringUtil;

import org.simalliance.openmobileapi.Channel;
import org.simalliance.openmobileapi.Reader;
import org.simalliance.openmobileapi.SEService;
import org.simalliance.openmobileapi.Session;

public class SimOMAManager implements DataSender {
    private Context mContext;
    private SEService mSEService;
    private Session mSession;
    private byte[] mAid;
    private Channel mChannel;
    /**
     * Static, so every instance shares one state; volatile, so a thread reading getInitState sees
     * writes made on other threads, such as the one running the service callback.
     */
    private static volatile int initState = -1; //-1:未初始化,0:初始化失败,1:初始化完成

    public static int getInitState() {
        return initState;
    }

    /**
     * Runs once the service binding completes, so session and channel setup happen here rather
     * than in initService.
     */
    private SEService.CallBack callBack = new SEService.CallBack() {
        @Override
        public void serviceConnected(SEService seService) {
            mSEService = seService;
            initSession();
        }
    };

    /**
     * The given AID is used for the first channel opened after connectDev, unless setAid replaces
     * it first.
     */
    public SimOMAManager(Context mContext, byte[] mAid) {
        this.mContext = mContext;
        this.mAid = mAid;
    }

    /**
     * Converts the hex AID and reopens the channel with it, returning the card's select response
     * or null. openChannel resets mAid after any attempt made with a session, so this AID applies
     * only to this one opening.
     */
    @Override
    public byte[] setAid(String aid) {
        mAid = StringUtil.hex2byte(aid);
        return openChannel();
    }

    /**
     * Resets initState to -1, then returns at once with 1 if a service already exists. Otherwise,
     * constructing SEService starts the binding, and the state stays -1 until the callback
     * finishes; it becomes 0 if the constructor throws.
     */
    private void initService() {
        initState = -1;
        if (mSEService != null) {
            initState = 1;
            return;
        }
        try {
            new SEService(mContext, callBack);
        } catch (Exception e) {
            e.printStackTrace();
            NLog.e("OMA", "initService: " + e.toString());
            initState = 0;
        }
    }

    /**
     * If a session already exists, this only sets the state to 1 and opens no channel. Otherwise
     * it takes the first matching reader; if none matches or the lookup throws, mSession stays
     * null and openChannel below sets the state to 0.
     */
    private void initSession() {
        if (mSession != null) {
            initState = 1;
            return;
        }
        try {
            Reader[] readers = mSEService.getReaders();
            for (Reader reader : readers) {
                // Upper-casing makes the match case-insensitive, e.g. a reader named uicc0 or Sim1
                // qualifies.
                String readerName = reader.getName().toUpperCase();
                NLog.e("OMA", "reader: " + readerName);
                if (readerName.contains("UICC") || readerName.contains("SIM")) {
                    mSession = reader.openSession();
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            NLog.e("OMA", "initSession: " + e.toString());
            initState = 0;
        }
        openChannel();
    }

    /**
     * Closes any previous channel before opening a new one, so at most one logical channel is
     * held. Returns the select response on success, or null when there is no session or opening
     * fails.
     */
    private byte[] openChannel() {
        if (mSession == null) {
            initState = 0;
            return null;
        }
        try {
            if (mChannel != null) {
                mChannel.close();
            }
            mChannel = mSession.openLogicalChannel(mAid);
            initState = 1;
            //打开通道后恢复为默认AID
            mAid = StringUtil.hex2byte("A001020304050607080011");
            return mChannel.getSelectResponse();
        } catch (Exception e) {
            e.printStackTrace();
            NLog.e("OMA", "error: " + e.toString());
            initState = 0;
            mAid = StringUtil.hex2byte("A001020304050607080011");
            return null;
        }

    }

    /**
     * Synchronized so that concurrent senders on this instance transmit one APDU at a time.
     * Returns null when no channel is open or transmit throws, so callers must handle a null
     * reply.
     */
    private synchronized byte[] writeDataSync(byte[] data) {
        if (mChannel == null) {
            NLog.e("OMA", "error: channel not open");
            return null;
        }
        byte[] response = null;
        try {
            response = mChannel.transmit(data);
        } catch (Exception e) {
            e.printStackTrace();
            NLog.e("OMA", "error: " + e.toString());
        }
        NLog.e("OMA", "receive: " + (response == null ? 0 : response.length) + " bytes");
        return response;
    }

    /**
     * Closes the channel, session and service in that order and drops the session and service
     * references, so a later connectDev creates a fresh SEService.
     */
    private void close() {
        if (mChannel != null) {
            mChannel.close();
        }
        if (mSession != null && !mSession.isClosed())
            mSession.close();
        mSession = null;
        if (mSEService != null)
            mSEService.shutdown();
        mSEService = null;
    }

    @Override
    protected void finalize() {
        try {
            super.finalize();
            close();
        } catch (Throwable throwable) {

        }
    }


    @Override
    public byte[] sendData(byte[] apduHex) {
        return writeDataSync(apduHex);
    }

    @Override
    public void connectDev(String context, String appId) {
        initService();
    }

    @Override
    public void disConnectDev() {
        close();
    }
}
