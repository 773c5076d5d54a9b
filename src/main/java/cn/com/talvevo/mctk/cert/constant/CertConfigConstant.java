/*
 * Holds shared constants for the certificate client: server request paths, service-type names,
 * key-interface and algorithm tags, file-name suffixes that mark what a cached file holds, and
 * keystore settings. Most fields are final. CERT_ALIAS, CACHEDIR and CERT_DELAY are plain mutable
 * statics that any caller can reassign at runtime. KEYSTOREFILEPATH reads CACHEDIR each time it is
 * called.
 */
package cn.com.talvevo.mctk.cert.constant;

import cn.com.talvevo.mctk.common.constant.PNXConfigConstant;
import cn.com.talvevo.mctk.common.util.CommonUtil;

/**
 * 安全客户端常量类
 *
 */

public class CertConfigConstant {

    /*访问服务器协议头*/
    public static final String UIAS_DAPPLYANDDOWNLOAD = "mbl/applyAndDownload.do";
    public static final String UIAS_PERSON_NUNBER_APPLY = "mbl/toApply.do";
    public static final String APPLYUSERCERT="APPLYUSERCERT";


    public static final String CA_SERVICE_TYPE = "CERTMAKEBYIDENTIFIER";
    public static final String MCS_SERVICE_TYPE = "CERTDOWNLOADBYIDENTIFIER";
    public static final String MCS_CERTUPDATE = "CERTUPDATE";
    public static final String MCS_GETRANDOM_TYPE = "GETRANDOM";
    public static final String MCS_MCTKEXTEND = "MCTKEXTEND";
    public static final String MCS_UNBIND_TYPE = "UNBINDINGBYIDENTIFIER";
    public static final String AC_HIEVEIDENTIFIER = "ACHIEVEIDENTIFIER";
    public static final String AC_UPDATE_CERTSTATUS = "UpdateCertStatus";

    /**
     * The hard-card handlers compare these tags with PKIConstant.getJKeyInterface(). Only the SKF
     * value lets them reuse a certificate list they already fetched; any other value makes them
     * read the card again.
     */
    public static final String KEYINTERFACE_SKF = "SKF";
    public static final String KEYINTERFACE_P11 = "P11";

    public final static String RSA = "RSA";
    public final static String SM2 = "SM2";

    public final static String P12_POSTFIX = ".p12";
    public final static String PFX_POSTFIX = ".pfx";
    public final static String PFX_DOUBLE_POSTFIX = ".doublepfx";
    public final static String PFX_SIGNLE_SM2 = ".sm2";
    public final static String PFX_DOUBLE_SM2 = ".doublesm2";

    /**
     * HardHandler writes each P10 request to a cache file ending in the hard-public suffix. Later
     * it scans the cache directory for that suffix and strips it from the file name to recover the
     * alias.
     */
    public final static String TMP_PUB_HARD_KEY = ".hardpub";
    public final static String TMP_PRI_HARD_KEY = ".hardpri";
    public final static String TMP_PUB_SOFT_KEY = ".softpub";
    public final static String TMP_PRI_SOFT_KEY = ".softpri";

    public static final String ApplyUserCertRequest = "ApplyUserCertRequest";

    public static final String SM_POSTFIX = ".sm";

    // 密钥库文件名
    public static String KEYSTOREFILEPATH() {
        // CACHEDIR is read on every call rather than captured once, so reassigning it after class
        // loading changes the keystore path returned here.
        return CommonUtil.buildString(CACHEDIR, "/client.bks");
    }

    public static String CERT_ALIAS = "";

    /**
     * Only the .p12 and .pfx suffixes are in this filter; the double, jit and sm variants declared
     * nearby are not included.
     */
    public final static String[] FILTERFILENAMEEXT = {P12_POSTFIX, PFX_POSTFIX};

    public final static String CER_POSTFIX = ".cer";
    public final static String CER_DOUBLE_POSTFIX = ".doublecer";

    public final static String P12_JIT = ".jit";
    public final static String P12_DOUBLE_POSTFIX = ".doublep12";
    public final static String P12_DOUBLE_JIT = ".doublejit";

    public final static String CONTENT_TYPE = "application/json";
    public final static String DEFAULT_ENCODING = "UTF-8";
    public final static String DOUBLECERT_PADDING_PATH = "_dle";
    public final static String TMP_FILE_NAME = "tmp";

    public final static String CERT_APPLY = "cert_apply";
    public final static String CERT_APPLY_AND_DOWN = "cert_apply_and_down";
    public final static String CERT_UPDATE_APPLY_AND_DOWN = "cert_update_apply_and_down";

    public final static String CERT_MAKE_BY_IDENTIFIER = "cert_make_by_identifier";
    public final static String GET_RANDOM = "get_random";
    public static final String CERT_STATUS_UPDATE = "cert_status_update";

    public static final String ANDROID_DEVICE_ID = "deviceID";
    public static final String ANDROID_DEVICE_TYPE = "deviceType";

	/*静态变量*/
    public static String CACHEDIR = PNXConfigConstant.CACHEDIR;
    public static String CERT_DELAY = "delay";
    public final static String DEFAULT_STORETYPE = "BKS";
    public final static int CERT_EXPIRE = 30;

}
