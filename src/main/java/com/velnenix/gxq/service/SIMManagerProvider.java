/*
 * Keeps one SimCaManager, created on the first getInstance call, and queries the SIM through it.
 * Later calls to getInstance ignore their argument until closeSimManager clears the static
 * instance and the manager. Each query method returns a ResponseResult that starts with code "-1"
 * and a message, and switches to "0" with hex data only after its commands pass the isEndOf9000
 * check. Every query sends a different command string depending on MobileUtil.isSupportOMA, with
 * the boolean flag set to true only in the OMA branch. In that mode, each failure path disconnects
 * before returning.
 */
package com.velnenix.gxq.service;

import android.app.Application;
import android.content.Context;

import cn.com.valrevia.SKFService.util.BytesUtil;
import cn.com.valrevia.SKFService.util.MobileUtil;
import cn.com.valrevia.kpikey.manager.SimCaManager;
import cn.hutool.core.convert.Convert;

import com.dalroza.simeidlib.eID.ResponseResult;

public class SIMManagerProvider {
    private Context sContext;
    private static  SIMManagerProvider simManagerProvider=null;
    private SimCaManager simCaManager;//sim 管理类

    private SIMManagerProvider(Context sContext) {
        simCaManager = new SimCaManager(sContext);
        this.sContext = sContext;
    }

    /**
     * Lazily creates the single instance on the first call; later calls return it without using
     * the new application.
     */
    public static SIMManagerProvider getInstance(Application application){
        if (simManagerProvider == null){
            simManagerProvider = new SIMManagerProvider(application);
        }
        return simManagerProvider;
    }

    public SimCaManager getSimCAManager(){
        return simCaManager;
    }

    /**
     * After this, a reference to the old instance has a null simCaManager, so its queries return
     * the init failure message, and the next getInstance call builds a fresh manager.
     */
    public void closeSimManager(){
        if (simManagerProvider != null){
            simManagerProvider = null;
            simCaManager = null;
        }
    }

    //获取运营商标识
    public ResponseResult getCarrierCode(){
        ResponseResult responseResult = new ResponseResult();
        responseResult.setCode("-1");
        if (simCaManager == null) {
            responseResult.setData("应用初始化失败");
            return responseResult;
        }
        byte[] selectDataRes;
        if(MobileUtil.isSupportOMA(sContext)){
            selectDataRes = simCaManager.simSendApdu("D1560001010001600000000100000000", true);
        }else{
            selectDataRes = simCaManager.simSendApdu("00a4040010D1560001010001600000000100000000", false);
        }
        // A failed select returns at once; the query command is not sent.
        if (!BytesUtil.isEndOf9000(selectDataRes)){
            if(MobileUtil.isSupportOMA(sContext)) {
                simCaManager.simDisConnect();
            }
            responseResult.setData("未识别到SIM卡");
            return responseResult;
        }
        // Sent only after the select above succeeds, with the flag false on both paths.
        byte[] queryCaRes = simCaManager.simSendApdu("80ca9f7f00", false);
        if (!BytesUtil.isEndOf9000(queryCaRes)){
            if(MobileUtil.isSupportOMA(sContext)) {
                simCaManager.simDisConnect();
            }
            responseResult.setData("未读取到SIM卡");
            return responseResult;
        }
        if(MobileUtil.isSupportOMA(sContext)) {
            simCaManager.simDisConnect();
        }
        // Hex text with two characters per byte. It drops the first 6 characters (3 bytes) and the
        // last 4 (2 bytes): a 20 character response yields characters 6 to 15.
        String resStr = Convert.toHex(queryCaRes);
        responseResult.setCode("0");
        responseResult.setData(resStr.substring(6, resStr.length()-4));
        return responseResult;
    }

    //获取SEID
    public ResponseResult getSeid(){
        ResponseResult responseResult = new ResponseResult();
        responseResult.setCode("-1");
        if (simCaManager == null) {
            responseResult.setData("应用初始化失败");
            return responseResult;
        }
        byte[] selectSdRes;
        if(MobileUtil.isSupportOMA(sContext)){
            selectSdRes = simCaManager.simSendApdu("D1963000772100100000000100000003", true);
        }else{
            selectSdRes = simCaManager.simSendApdu("00A4040010D1963000772100100000000100000003", false);
        }
        if (!BytesUtil.isEndOf9000(selectSdRes)){
            if(MobileUtil.isSupportOMA(sContext)) {
                simCaManager.simDisConnect();
            }
            responseResult.setData("未识别到SIM卡");
            return responseResult;
        }
        byte[] queryCaRes = simCaManager.simSendApdu("80CA004500", false);
        if (!BytesUtil.isEndOf9000(queryCaRes)){
            if(MobileUtil.isSupportOMA(sContext)) {
                simCaManager.simDisConnect();
            }
            responseResult.setData("未读取到SIM卡");
            return responseResult;
        }
        // Drops the first 4 and last 4 hex characters, that is 2 bytes at each end; a 20 character
        // response yields 12 characters.
        String resStr = Convert.toHex(queryCaRes);
        responseResult.setCode("0");
        responseResult.setData(resStr.substring(4, resStr.length()-4));
        return responseResult;
    }

    //选择CA
    public ResponseResult selectCA(){
        ResponseResult responseResult = new ResponseResult();
        responseResult.setCode("-1");
        if (simCaManager == null) {
            responseResult.setData("应用初始化失败");
            return responseResult;
        }
        byte[] selectCARes ;
        if(MobileUtil.isSupportOMA(sContext)){
            selectCARes = simCaManager.simSendApdu("A001020304050607080011", true);
        }else{
            selectCARes = simCaManager.simSendApdu("00A404000BA001020304050607080011", false);
        }

        if (!BytesUtil.isEndOf9000(selectCARes)){
           if(MobileUtil.isSupportOMA(sContext)) {
               simCaManager.simDisConnect();
           }
            responseResult.setData("未读取到SIM卡");
            return responseResult;
        }
        responseResult.setCode("0");
        responseResult.setData(Convert.toHex(selectCARes));
        return responseResult;
    }




}
