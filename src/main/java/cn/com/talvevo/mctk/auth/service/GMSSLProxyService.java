/*
 * Opens local proxy servers through a GMSSLSocket and closes them later by the key each one
 * returns. Each open gets its own native handle, and the map ties that handle to its key.
 */
package cn.com.talvevo.mctk.auth.service;

import android.text.TextUtils;

import cn.com.talvevo.mctk.auth.pojo.ProxyServerRequest;
import cn.com.talvevo.pnxclient.net.GMSSLSocket;

import java.util.HashMap;
import java.util.Map;

public class GMSSLProxyService {


    private GMSSLSocket securitySocket ;
    private long handle;
    /**
     * Maps each key from createLocalServer to its handle, so closeProxyServer releases the handle
     * that server was created on.
     */
    private Map<String,Long> map = new HashMap<String, Long>();

    GMSSLProxyService(){
        securitySocket = new GMSSLSocket();
    }

    public String createProxyServer(ProxyServerRequest request){

        handle=securitySocket.doInit();
        // A zero handle means initialisation failed, so no server is created and no entry is
        // stored.
        if(handle==0){
            return null;
        }
        securitySocket.setAppInfo(handle,request.getToken(),"321",0,1);
        String key = securitySocket.createLocalServer(handle,request.getGwAddress(),request.getGwProxyPort(),request.getGwAddress(),request.getGwProxyPort());
        map.put(key, handle);
        return key;
    }

    /**
     * Reads the error for the handle from the latest createProxyServer call, whatever key the
     * caller has in mind.
     */
    public String errorMsg(){
        return securitySocket.getErrorMsg(handle);
    }

    public int closeProxyServer(String key){
        if(TextUtils.isEmpty(key)){
            return -1;
        }
        // The entry is removed before closing, so a second close of the same key returns -1.
        Long handle=map.remove(key);
        if(handle==null){
            return -1;
        }
        int result = securitySocket.closeLocalServer(handle, key);
        securitySocket.disInit(handle);
        return result;
    }
}
