package cn.com.talvevo.android.ida.util.pki.pkcs;

/**
 * PKCS#12 (PFX) reading for the Android key stores; the work is the PKI toolkit's PKCS12.
 */
public class PKCS12 extends cn.com.talvevo.ida.util.pki.pkcs.PKCS12 {
}
