/*
 * Declares the contract for a key and certificate store: connecting, PIN checks, formatting,
 * containers, key and certificate install and export, hashing and signing. Every method but
 * simCloseHash returns an Integer, and the constants give named codes such as RET_OK for 0.
 * Results beyond that Integer are written into caller-supplied StringBuilder and PackedInteger
 * objects, and a SIMHASH object is passed to the hash update, final and close calls.
 */
package cn.com.valrevia.kpikey.manager;

import java.util.ArrayList;

public interface SimCaMngInterface {


    public static final int RET_OK = 0;
    public static final int RET_ERR_LC = 0x6700;
    public static final int RET_ERR_P = 0x6A86;

    public static final int RET_ERR_NO_FORAMT = 0x9996;
    public static final int RET_ERR_NO_PUBKEY = 0x9995;
    public static final int RET_ERR_NO_CONTAINER = 0x9997;
    public static final int RET_ERR_INITIAL = 0x9998;
    public static final int RET_ERR_OTHER = 0x9999;
    public static final int SM2_TYPE = 1;
    public static final int RSA_TYPE = 2;

    /**
     * Mutable holder for a hash id; the field is package-private, so code outside this package
     * goes through the setter and getter.
     */
    class SIMHASH {
        int hashId;

        public void setHashId(int hashId) {
            this.hashId = hashId;
        }

        public int getHashId() {
            return this.hashId;
        }

    }

    /**
     * Out-parameter box: Java passes the reference by value, so an implementation hands back a
     * number by calling setValue on the caller's instance; value stays null until set.
     */
    class PackedInteger {
        Integer value;

        public void setValue(Integer Value) {
            value = Value;
        }

        public Integer getValue() {
            return value;
        }
    }

    Integer simConnectDevice(String szDeviceName, String szDevicePath);

    Integer simDisConnect();

    Integer simVerifyPin(String pin);

    Integer simCreateP10(String container, int type, String privKey, StringBuilder P10, PackedInteger len);

    Integer simInstallCert(boolean bSignFlag, String pubCert);

    Integer simInstallRSAEncryptKey(String containerName, String strModules, String publicExp, String privateExp);

    Integer simInstallCertInfo(boolean flag, int flag1, String cert, String signData);

    Integer simEnumContainerList(ArrayList containers, PackedInteger len);

    Integer simFormat(String admin, String NewUserPin, String label, String appName, int maxContainers, String local, int publicKeyLength);

    Integer simInstallSM2Key(String pubKey, String priKey, String pwd);

    Integer simDeleteContainer(String container);

    Integer simExportPubKey(String container, boolean bSignFlag, PackedInteger len, StringBuilder enCer, PackedInteger publicFlag);

    Integer simHashInit(String szUserPin, String szContainerName, Integer l, String oid, SIMHASH simhash);

    Integer simHashUpdate(SIMHASH h, String data, Integer len);

    Integer simHashFinal(SIMHASH h, StringBuilder hashValue, PackedInteger len);

    Integer simReadCertInfo(String p, boolean flag, StringBuilder cert, PackedInteger certlen);

    Integer simSignData(String pin, String data, Integer p, StringBuilder signData, PackedInteger len);

    void simCloseHash(SIMHASH hashId);
}
