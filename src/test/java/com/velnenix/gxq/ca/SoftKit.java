package com.velnenix.gxq.ca;

import static com.velnenix.gxq.ca.CaKit.admin;
import static com.velnenix.gxq.ca.CaKit.app;

import android.content.Context;

import cn.com.talvevo.android.ida.util.ini.PKIConstant;
import cn.com.talvevo.mctk.cert.support.CertSupport;
import cn.com.talvevo.mctk.common.constant.PNXConfigConstant;
import cn.com.talvevo.mctk.common.handler.HandlerTypeEnum;
import cn.com.talvevo.mctk.common.init.PNXClientContext;
import cn.com.talvevo.mctk.crypto.support.PKCS1Signer;

import com.dalroza.softsdk.control.ResponseResult;
import com.dalroza.softsdk.control.SoftCertControlPro;
import com.dalroza.softsdk.control.SoftCertOpr;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

/**
 * A soft certificate for the logged-in account, from just behind the client toolkit's licence check (which
 * stays and refuses): SoftCertOpr's key store and signer are set up as initPinKeyStore does after a passed
 * check (as SoftCertControlProTest does), then the apply goes as SoftApplyCAActivity's (admin PIN, user PIN, apply).
 */
public final class SoftKit {
    private static final String CA = "http://ca-server.example:9538/gxq-core/";

    private SoftKit() {
    }

    private static void set(Object owner, String name, Object value) throws Exception {
        Field f = SoftCertOpr.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(owner, value);
    }

    /** The key store under the admin PIN, in the external files directory as PNXClientContext assigns it. */
    private static void openKeyStore(String adminPin) throws Exception {
        Context ctx = app();
        PNXClientContext pnx = PNXClientContext.getInstance(ctx, "");
        PNXConfigConstant.CACHEDIR = ctx.getExternalFilesDir(null).getPath();
        PKIConstant.setJAdminPassword(adminPin);
        cn.com.talvevo.mctk.common.handler.HardHandler keyStore = new cn.com.talvevo.mctk.common.handler.HardHandler();
        keyStore.setContext(ctx);
        PKIConstant.setAndroidContext(ctx);
        PKIConstant.setJHardType("JITMODEL");
        keyStore.initialize();
        cn.com.talvevo.mctk.cert.handler.HardHandler certHandler = new cn.com.talvevo.mctk.cert.handler.HardHandler(pnx);
        certHandler.setHandlerType(HandlerTypeEnum.HADR);
        certHandler.setBind("");
        certHandler.setContext(ctx);
        certHandler.setStorageManager(keyStore.getStorageManager());
        CertSupport certSupport = new CertSupport();
        certSupport.setbind(ctx, "");
        certSupport.setCertHandler(certHandler);
        set(null, "certSupport", certSupport);
        cn.com.talvevo.mctk.crypto.handler.HardHandler cryptoHandler = new cn.com.talvevo.mctk.crypto.handler.HardHandler(pnx);
        cryptoHandler.setHandlerType(HandlerTypeEnum.HADR);
        cryptoHandler.setBind("");
        cryptoHandler.setContext(ctx);
        cryptoHandler.setStorageManager(keyStore.getStorageManager());
        PKCS1Signer signer = new PKCS1Signer();
        signer.setbind(ctx, "");
        signer.setHandler(cryptoHandler);
        set(SoftCertOpr.getInstance(), "pkcs1Signer", signer);
    }

    /** Applies for the soft certificate with the PIN; prefs caType "1" (soft) as the apply screen leaves them. */
    public static void softCert(String face, String pin) throws Exception {
        String name = admin().getString("name", ""), idNum = admin().getString("idNum", ""), phone = admin().getString("phone", "");
        String applyCode = CaKit.checkedApply(face);
        String dn = "CN=" + name + "-" + idNum + "-" + phone + ",OU=Personal,OU=GXQ,O=ExampleCA,ST=JiangXi,C=CN";
        Map<String, String> map = new HashMap<>();
        map.put("name", name);
        map.put("useridcardnum", idNum);
        map.put("base64Image", face);
        map.put("subject", dn);
        SoftCertControlPro soft = SoftCertControlPro.getInstance();
        String adminPin = soft.loadAdminPin(CA + "ca/soft/loadAdminPin", map).get("adminPin");
        openKeyStore(adminPin);
        if (!soft.resetUserPin(pin, app(), adminPin)) {
            throw new AssertionError("user PIN");
        }
        Map<String, String> apply = new HashMap<>();
        apply.put("applyCode", applyCode);
        apply.put("bizCode", "0");
        apply.put("username", name);
        apply.put("useridcardnum", idNum);
        apply.put("phone", phone);
        apply.put("subject", dn);
        apply.put("photoImage", face);
        ResponseResult result = soft.applyCert(apply, CA + "ca/soft/certApplyOrUpdate", pin);
        if (!"00".equals(result.getCode())) {
            throw new AssertionError("soft certificate: " + result.getCode() + " " + result.getData());
        }
        admin().edit().putString("caType", "1").commit();
    }
}
