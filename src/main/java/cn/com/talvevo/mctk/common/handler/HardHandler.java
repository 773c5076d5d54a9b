/*
 * Key store initializer for the hardware card: initialize finalizes any earlier HardCardManager
 * and builds a new one, which getStorageManager hands out (null before the first initialize). A
 * failure to build it is reported as PNXClientException C0000000.
 */
package cn.com.talvevo.mctk.common.handler;

import android.content.Context;

import cn.com.talvevo.android.ida.util.pki.keystore.HardCardManager;
import cn.com.talvevo.android.ida.util.pki.keystore.StorageManager;
import cn.com.talvevo.ida.util.pki.PKIException;
import cn.com.talvevo.mctk.common.exception.PNXClientException;
import cn.com.talvevo.mctk.log.config.MLog;

public class HardHandler extends InitHandler implements IInitHandler {
    private String TAG = getClass().getSimpleName();
    private Context context;
    private HardCardManager hardCardManager;

    public HardHandler() {
        setHandlerType(HandlerTypeEnum.HADR);
    }

    @Override
    public void initialize() throws PNXClientException {
        try {
            // Releases the manager from any earlier initialize(). The old reference is cleared
            // until the new one replaces it.
            finalizes();
            hardCardManager = null;
            hardCardManager = new HardCardManager();
        } catch (PKIException e) {
            // Creation failed, so no manager is kept when the error is wrapped as
            // C0000000.
            finalizes();
            throw new PNXClientException("C0000000", e);
        }
    }

    @Override
    public void setStorageManager(StorageManager storageManager) {

    }

    @Override
    public StorageManager getStorageManager() {
        // Returned as StorageManager, which KeyHardHandler narrows back to HardCardManager.
        return hardCardManager;
    }

    @Override
    public void finalizes() {
        // Exceptions from Finalize are logged and swallowed, so initialize can call this before
        // and after building a manager; the field keeps its reference afterwards.
        try {
            if (hardCardManager != null) {
                MLog.i(TAG, "finalize...");
                hardCardManager.Finalize();
            }

        } catch (Exception e) {
            e.printStackTrace();
            MLog.e("finalizes", "Finalize hard card exception.", e);
        }
    }

    @Override
    public void setContext(Context context) {
        this.context = context;
    }
}
