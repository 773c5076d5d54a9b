/*
 * Key store initializer: initialize builds the storage manager that getStorageManager then
 * returns.
 */
package cn.com.talvevo.mctk.common.handler;

import cn.com.talvevo.android.ida.util.pki.keystore.StorageManager;
import cn.com.talvevo.mctk.common.exception.PNXClientException;

public interface IInitHandler extends IBaseHandler,ILoadEnv {
    StorageManager getStorageManager();
    void initialize() throws PNXClientException;
}
