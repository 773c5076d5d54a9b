/*
 * Carries the working state of one multi-part operation across its init, update and final calls. A
 * caller stores the mechanism, key and engine objects through the setters and reads them back on
 * the next step. No field is checked, so each getter returns null until its setter has run.
 */
package cn.com.talvevo.ida.util.pki.cipher;

import cn.com.talvevo.ida.util.pki.cipher.softsm.SM3Digest;
import cn.com.talvevo.ida.util.pki.cipher.softsm.SM4;
import cn.com.talvevo.ida.util.pki.cipher.softsm.Sm4_Context;

import java.security.MessageDigest;
import java.security.Signature;

/**
 * State of a multi-part operation (…Init / …Update / …Final): the mechanism and key, and whichever
 * engine the library runs it on (a JCA Cipher, Signature or MessageDigest, the soft SM3/SM4, or a
 * device handle).
 */
public class JHandle {

    private long hardLibHandle;
    private javax.crypto.Cipher softLibHandle;
    private Mechanism mech;
    private JKey key;
    private SM4 sm4;
    private Sm4_Context ctx;
    private SM3Digest sm3;
    private Signature signature;
    private MessageDigest dig;

    public JHandle() {
    }

    /**
     * Only this constructor sets the device handle and the Cipher, and neither has a setter; the
     * no-argument constructor leaves them at 0 and null.
     */
    public JHandle(long hardLibHandle, javax.crypto.Cipher softLibHandle) {
        this.hardLibHandle = hardLibHandle;
        this.softLibHandle = softLibHandle;
    }

    public long getHardLibHandle() {
        return hardLibHandle;
    }

    public javax.crypto.Cipher getSoftLibHandle() {
        return softLibHandle;
    }

    public Mechanism getMech() {
        return mech;
    }

    public void setMech(Mechanism mech) {
        this.mech = mech;
    }

    public JKey getKey() {
        return key;
    }

    public void setKey(JKey key) {
        this.key = key;
    }

    public SM4 getSm4() {
        return sm4;
    }

    public void setSm4(SM4 sm4) {
        this.sm4 = sm4;
    }

    public Sm4_Context getCtx() {
        return ctx;
    }

    public void setCtx(Sm4_Context ctx) {
        this.ctx = ctx;
    }

    public SM3Digest getSm3() {
        return sm3;
    }

    public void setSm3(SM3Digest sm3) {
        this.sm3 = sm3;
    }

    public Signature getSignature() {
        return signature;
    }

    public void setSignature(Signature signature) {
        this.signature = signature;
    }

    public MessageDigest getDig() {
        return dig;
    }

    public void setDig(MessageDigest dig) {
        this.dig = dig;
    }
}
