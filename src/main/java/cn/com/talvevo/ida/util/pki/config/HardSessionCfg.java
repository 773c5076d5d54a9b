/*
 * Holds hardware-session settings as plain fields, each with a getter and a setter, and has no
 * logic beyond storing and returning values. Three settings are booleans with preset values. Every
 * other setting, counts and slot numbers included, is a String that stays null until set and is
 * kept exactly as given, with no parsing, trimming or validation. Setters may be called in any
 * order and any number of times; the last value stored wins.
 */
package cn.com.talvevo.ida.util.pki.config;

/**
 * Settings of a hardware session given in code instead of pkitool.ini (PKIToolConfig.LoadOpt(HardSessionCfg)):
 * the P11 slot and library, the master key, SSF33 and the key slots of non-exportable keys.
 * The flags start as in pkitool.ini's defaults: secp curves replace ECDSA, streams supported, P10 not verified.
 */
public class HardSessionCfg {

    /**
     * A freshly built object already carries these preset values, so only settings that differ
     * need a setter call.
     */
    private boolean secpReplaceECDSA = true;
    private boolean supportStream = true;
    private boolean verifyP10Signature = false;
    /**
     * p11_slot is a String, so a slot number must be given as text.
     */
    private String p11_slot;
    private String p11File;
    private String p11Password;
    /**
     * supportKeySize is free text; nothing here restricts its format.
     */
    private String supportKeySize;
    /**
     * The three master-key strings are independent here: setting the value neither sets nor checks
     * the type.
     */
    private String masterKeyEnc;
    private String masterKeyType;
    private String masterKeyValue;
    /**
     * SSF33Key starts with a capital letter, so its accessors are getSSF33Key and setSSF33Key, and
     * the same holds for the other two SSF33 fields.
     */
    private String SSF33Key;
    private String SSF33KeyGenerate;
    private String SSF33ECB;
    /**
     * Non-exportable key settings are grouped by algorithm. Only RSA has a key count, and a single
     * noExportRSAKeyValue alongside its public and private values.
     */
    private String noExportRSAKeyCount;
    private String noExportRSAKeyType;
    private String noExportRSAKeyValue;
    private String noExportRSAPubKeyValue;
    private String noExportRSAPriKeyValue;
    /**
     * ECDSA and SM2 each have a type, a public and a private value, and a second public and
     * private pair whose names carry Enc; each of the five is set separately.
     */
    private String noExportECDSAKeyType;
    private String noExportECDSAPubKeyValue;
    private String noExportECDSAPriKeyValue;
    private String noExportECDSAEncPubKeyValue;
    private String noExportECDSAEncPriKeyValue;
    private String noExportSM2KeyType;
    private String noExportSM2PubKeyValue;
    private String noExportSM2PriKeyValue;
    private String noExportSM2EncPubKeyValue;
    private String noExportSM2EncPriKeyValue;
    /**
     * DSA has a type and one public and private pair, with no Enc pair.
     */
    private String noExportDSAKeyType;
    private String noExportDSAPubKeyValue;
    private String noExportDSAPriKeyValue;
    /**
     * Further PKCS#11 strings, kept apart from p11File and p11_slot, so setting one group does not
     * fill in the other.
     */
    private String p11ProviderName;
    private String p11Library;
    private String p11Description;
    private String p11SlotListIndex;

    public boolean isSecpReplaceECDSA() {
        return secpReplaceECDSA;
    }

    public void setSecpReplaceECDSA(boolean secpReplaceECDSA) {
        this.secpReplaceECDSA = secpReplaceECDSA;
    }

    public boolean isSupportStream() {
        return supportStream;
    }

    public void setSupportStream(boolean supportStream) {
        this.supportStream = supportStream;
    }

    public boolean isVerifyP10Signature() {
        return verifyP10Signature;
    }

    public void setVerifyP10Signature(boolean verifyP10Signature) {
        this.verifyP10Signature = verifyP10Signature;
    }

    public String getP11_slot() {
        return p11_slot;
    }

    public void setP11_slot(String p11_slot) {
        this.p11_slot = p11_slot;
    }

    public String getP11File() {
        return p11File;
    }

    public void setP11File(String p11File) {
        this.p11File = p11File;
    }

    /**
     * Returns the same String object that was set; the getter neither copies nor alters it.
     */
    public String getP11Password() {
        return p11Password;
    }

    public void setP11Password(String p11Password) {
        this.p11Password = p11Password;
    }

    public String getSupportKeySize() {
        return supportKeySize;
    }

    public void setSupportKeySize(String supportKeySize) {
        this.supportKeySize = supportKeySize;
    }

    public String getMasterKeyEnc() {
        return masterKeyEnc;
    }

    public void setMasterKeyEnc(String masterKeyEnc) {
        this.masterKeyEnc = masterKeyEnc;
    }

    public String getMasterKeyType() {
        return masterKeyType;
    }

    public void setMasterKeyType(String masterKeyType) {
        this.masterKeyType = masterKeyType;
    }

    public String getMasterKeyValue() {
        return masterKeyValue;
    }

    public void setMasterKeyValue(String masterKeyValue) {
        this.masterKeyValue = masterKeyValue;
    }

    public String getSSF33Key() {
        return SSF33Key;
    }

    /**
     * The value is stored as given, so an empty string and null stay distinct.
     */
    public void setSSF33Key(String SSF33Key) {
        this.SSF33Key = SSF33Key;
    }

    public String getSSF33KeyGenerate() {
        return SSF33KeyGenerate;
    }

    public void setSSF33KeyGenerate(String SSF33KeyGenerate) {
        this.SSF33KeyGenerate = SSF33KeyGenerate;
    }

    public String getSSF33ECB() {
        return SSF33ECB;
    }

    public void setSSF33ECB(String SSF33ECB) {
        this.SSF33ECB = SSF33ECB;
    }

    /**
     * The count comes back as text, so turning it into a number is left to the caller, who gets
     * null when it was never set.
     */
    public String getNoExportRSAKeyCount() {
        return noExportRSAKeyCount;
    }

    public void setNoExportRSAKeyCount(String noExportRSAKeyCount) {
        this.noExportRSAKeyCount = noExportRSAKeyCount;
    }

    public String getNoExportRSAKeyType() {
        return noExportRSAKeyType;
    }

    public void setNoExportRSAKeyType(String noExportRSAKeyType) {
        this.noExportRSAKeyType = noExportRSAKeyType;
    }

    public String getNoExportRSAKeyValue() {
        return noExportRSAKeyValue;
    }

    public void setNoExportRSAKeyValue(String noExportRSAKeyValue) {
        this.noExportRSAKeyValue = noExportRSAKeyValue;
    }

    public String getNoExportRSAPubKeyValue() {
        return noExportRSAPubKeyValue;
    }

    public void setNoExportRSAPubKeyValue(String noExportRSAPubKeyValue) {
        this.noExportRSAPubKeyValue = noExportRSAPubKeyValue;
    }

    public String getNoExportRSAPriKeyValue() {
        return noExportRSAPriKeyValue;
    }

    public void setNoExportRSAPriKeyValue(String noExportRSAPriKeyValue) {
        this.noExportRSAPriKeyValue = noExportRSAPriKeyValue;
    }

    public String getNoExportECDSAKeyType() {
        return noExportECDSAKeyType;
    }

    public void setNoExportECDSAKeyType(String noExportECDSAKeyType) {
        this.noExportECDSAKeyType = noExportECDSAKeyType;
    }

    public String getNoExportECDSAPubKeyValue() {
        return noExportECDSAPubKeyValue;
    }

    public void setNoExportECDSAPubKeyValue(String noExportECDSAPubKeyValue) {
        this.noExportECDSAPubKeyValue = noExportECDSAPubKeyValue;
    }

    public String getNoExportECDSAPriKeyValue() {
        return noExportECDSAPriKeyValue;
    }

    public void setNoExportECDSAPriKeyValue(String noExportECDSAPriKeyValue) {
        this.noExportECDSAPriKeyValue = noExportECDSAPriKeyValue;
    }

    public String getNoExportECDSAEncPubKeyValue() {
        return noExportECDSAEncPubKeyValue;
    }

    public void setNoExportECDSAEncPubKeyValue(String noExportECDSAEncPubKeyValue) {
        this.noExportECDSAEncPubKeyValue = noExportECDSAEncPubKeyValue;
    }

    public String getNoExportECDSAEncPriKeyValue() {
        return noExportECDSAEncPriKeyValue;
    }

    public void setNoExportECDSAEncPriKeyValue(String noExportECDSAEncPriKeyValue) {
        this.noExportECDSAEncPriKeyValue = noExportECDSAEncPriKeyValue;
    }

    public String getNoExportSM2KeyType() {
        return noExportSM2KeyType;
    }

    public void setNoExportSM2KeyType(String noExportSM2KeyType) {
        this.noExportSM2KeyType = noExportSM2KeyType;
    }

    public String getNoExportSM2PubKeyValue() {
        return noExportSM2PubKeyValue;
    }

    public void setNoExportSM2PubKeyValue(String noExportSM2PubKeyValue) {
        this.noExportSM2PubKeyValue = noExportSM2PubKeyValue;
    }

    public String getNoExportSM2PriKeyValue() {
        return noExportSM2PriKeyValue;
    }

    public void setNoExportSM2PriKeyValue(String noExportSM2PriKeyValue) {
        this.noExportSM2PriKeyValue = noExportSM2PriKeyValue;
    }

    public String getNoExportSM2EncPubKeyValue() {
        return noExportSM2EncPubKeyValue;
    }

    public void setNoExportSM2EncPubKeyValue(String noExportSM2EncPubKeyValue) {
        this.noExportSM2EncPubKeyValue = noExportSM2EncPubKeyValue;
    }

    public String getNoExportSM2EncPriKeyValue() {
        return noExportSM2EncPriKeyValue;
    }

    public void setNoExportSM2EncPriKeyValue(String noExportSM2EncPriKeyValue) {
        this.noExportSM2EncPriKeyValue = noExportSM2EncPriKeyValue;
    }

    public String getNoExportDSAKeyType() {
        return noExportDSAKeyType;
    }

    public void setNoExportDSAKeyType(String noExportDSAKeyType) {
        this.noExportDSAKeyType = noExportDSAKeyType;
    }

    public String getNoExportDSAPubKeyValue() {
        return noExportDSAPubKeyValue;
    }

    public void setNoExportDSAPubKeyValue(String noExportDSAPubKeyValue) {
        this.noExportDSAPubKeyValue = noExportDSAPubKeyValue;
    }

    public String getNoExportDSAPriKeyValue() {
        return noExportDSAPriKeyValue;
    }

    public void setNoExportDSAPriKeyValue(String noExportDSAPriKeyValue) {
        this.noExportDSAPriKeyValue = noExportDSAPriKeyValue;
    }

    public String getP11ProviderName() {
        return p11ProviderName;
    }

    public void setP11ProviderName(String p11ProviderName) {
        this.p11ProviderName = p11ProviderName;
    }

    public String getP11Library() {
        return p11Library;
    }

    public void setP11Library(String p11Library) {
        this.p11Library = p11Library;
    }

    public String getP11Description() {
        return p11Description;
    }

    public void setP11Description(String p11Description) {
        this.p11Description = p11Description;
    }

    public String getP11SlotListIndex() {
        return p11SlotListIndex;
    }

    /**
     * The index is stored as a String like the other numeric settings, and it is not checked
     * against p11_slot.
     */
    public void setP11SlotListIndex(String p11SlotListIndex) {
        this.p11SlotListIndex = p11SlotListIndex;
    }
}
