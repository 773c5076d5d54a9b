/*
 * Reads a card number from a storage manager supplied beforehand through setKeyStoreManger.
 */
package cn.com.talvevo.mctk.common.handler;

import cn.com.talvevo.android.ida.util.pki.keystore.StorageManager;
import cn.com.talvevo.ida.util.pki.PKIException;

public interface IKeyHandler{
    void setKeyStoreManger(StorageManager keyStoreManger);
    String getCardNo() throws PKIException;
}
