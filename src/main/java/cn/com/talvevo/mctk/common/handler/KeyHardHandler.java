/*
 * Reads the hardware card's device serial number as the card number, using a HardCardManager
 * passed in through setKeyStoreManger.
 */
package cn.com.talvevo.mctk.common.handler;

import cn.com.talvevo.android.ida.util.pki.keystore.HardCardManager;
import cn.com.talvevo.android.ida.util.pki.keystore.StorageManager;
import cn.com.talvevo.ida.util.pki.PKIException;
import cn.com.talvevo.mctk.log.config.MLog;

public class KeyHardHandler  implements IKeyHandler {
    private HardCardManager hardCardManager;

    @Override
    public void setKeyStoreManger(StorageManager keyStoreManger) {
        // Other managers are only logged; the previously held manager, possibly null, stays in
        // place and getCardNo then uses it.
        if(keyStoreManger instanceof HardCardManager){
            this.hardCardManager = (HardCardManager) keyStoreManger;
        }else{
            MLog.i("setKeyStoreManger",String.format("Class[%s] no support soft",this.getClass().getSimpleName()));
        }
    }

    @Override
    public String getCardNo() throws PKIException {
        return hardCardManager.getDeviceSN();
    }

}
