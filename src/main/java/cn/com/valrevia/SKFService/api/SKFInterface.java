/*
 * Declares an SKF-style device API: integer constants for access rights, algorithm and hash ids,
 * device states and status codes, plus one method per device operation, each returning an Integer
 * status. Outputs come back through mutable objects the caller creates and passes in: handle
 * holders, key and cipher blobs, and WrapedInteger or WrapedBool boxes. The signatures chain
 * handles: a DEVHANDLE feeds application calls, the HAPPLICATION feeds container, PIN and file
 * calls, and an HCONTAINER feeds key and certificate calls. Each cipher or hash family shares one
 * plain HANDLE across its init, update, final and one-shot calls.
 */
package cn.com.valrevia.SKFService.api;

import cn.com.valrevia.SKFService.bean.ApplicationInfo;
import cn.com.valrevia.SKFService.bean.ContainerInfoReceive;
import cn.com.valrevia.SKFService.bean.EnumCardAppList;
import cn.com.valrevia.SKFService.bean.EnumContainerList;
import cn.com.valrevia.SKFService.bean.EnumFilesList;

public interface SKFInterface {

    /**
     * Fields of an interface are implicitly public static final, so these are compile-time
     * constants. ANYONE (0xFF) contains both the ADM bit 0x01 and the USER bit 0x10, so a bitwise
     * test for either account succeeds on it (0xFF & 0x10 = 0x10), while NEVER (0) matches none.
     */
    static final int       SECURE_NEVER_ACCOUNT                   =    0x00000000;
    static final int       SECURE_ADM_ACCOUNT                     =    0x00000001;
    static final int       SECURE_USER_ACCOUNT                    =    0x00000010;
    static final int       SECURE_ANYONE_ACCOUNT                  =    0x000000FF;

    /**
     * Plain selector values 0 to 2, unlike the bit-coded SGD_* ids that follow; DEV_AUTH_SM1 is 0,
     * the same value as SECURE_NEVER_ACCOUNT and DEV_ABSENT_STATE.
     */
    static final int DEV_AUTH_SM1             = 0;
    static final int DEV_AUTH_SSF33             = 1;
    static final int DEV_AUTH_SMS4              = 2;

    /**
     * Block cipher ids are bit-coded: the second byte names the cipher (SM1 0x01, SSF33 0x02, SM4
     * 0x04) and the low byte the mode (ECB 0x01, CBC 0x02, CFB 0x04, OFB 0x08, MAC 0x10). Example:
     * SM4 in CBC is 0x0400 | 0x02 = 0x00000402, and id & 0xFF gives back the mode 0x02.
     */
    static final int SGD_SM1_ECB   = 0x00000101;
    static final int SGD_SM1_CBC   = 0x00000102;
    static final int SGD_SM1_CFB   = 0x00000104; 
    static final int SGD_SM1_OFB   = 0x00000108;
    static final int SGD_SM1_MAC   = 0x00000110;

    static final int SGD_SM4_ECB   = 0x00000401;
    static final int SGD_SM4_CBC   = 0x00000402;
    static final int SGD_SM4_CFB   = 0x00000404; 
    static final int SGD_SM4_OFB   = 0x00000408;
    static final int SGD_SM4_MAC   = 0x00000410; 

    static final int SGD_SSF33_ECB  = 0x00000201;
    static final int SGD_SSF33_CBC  = 0x00000202;
    static final int SGD_SSF33_CFB  = 0x00000204;
    static final int SGD_SSF33_OFB  = 0x00000208;
    static final int SGD_SSF33_MAC  = 0x00000210; 

    /**
     * ZUC takes the next cipher byte, 0x08; its low bytes 0x01 and 0x02 coincide with the ECB and
     * CBC mode bits, so masking a ZUC id with 0xFF yields values that also occur for block modes.
     */
    static final int SGD_ZUC_EEA3   = 0x00000801;
    static final int SGD_ZUC_EIA3   = 0x00000802;

    /**
     * Hash ids are plain ordinals, SM3 = 1 and the SHA family 2 to 5, with no bit coding; they
     * overlap SECURE_ADM_ACCOUNT and the device state values, so meaning comes only from the
     * parameter that receives them.
     */
    static final int SGD_SHA1    = 0x00000002;
    static final int SGD_SHA256  = 0x00000003;
    static final int SGD_SHA384  = 0x00000004;
    static final int SGD_SHA512  = 0x00000005;
    static final int SGD_SM3     = 0x00000001;

    static final int  DEV_PRESENT_STATE   =   0x00000001;  //设备存在
    static final int  DEV_UNKNOW_STATE   =    0x00000002;  //设备状态未知
    static final int  DEV_ABSENT_STATE   =    0x00000000;  //设备不存在

//错误码

    static final int SAR_OK                         =   0X00009000;
    /**
     * Status values for the Integer results below, SAR_OK included. Results are boxed Integer and
     * each of these exceeds 127, so compare with equals or intValue(); == between two Integer
     * objects compares references and can fail for equal values.
     */
    static final int ERR_LC                                 =   0x00006700;
    static final int ERR_P                                  =   0x00006a86 ;
    static final int ERR_CONNECT             =   0x00009997 ;
    static final int ERR_OTHER                   =  0x00009999 ;
    /**
     * handle is a caller-made DEVHANDLE that the call can fill through its setters, since Java
     * passes the object reference rather than a copy of the object.
     */
    public Integer SKF_ConnectDev(String addr,DEVHANDLE handle);//连接设备
    public Integer SKF_DisConnectDev();//断开设备
    /**
     * As throughout this interface, the length travels separately from the array, so the caller
     * keeps ulLen consistent with pbAuthData.length; nothing in the signature ties the two.
     */
    public Integer  SKF_DevAuth(DEVHANDLE phDev,byte[] pbAuthData,Integer ulLen);
    /**
     * The new application's handle comes back through phApplication. dwCreateFileRights is a bare
     * Integer; the SECURE_* constants above are the rights values this interface defines.
     */
    public Integer  SKF_CreateApplication(DEVHANDLE phDev,String szAppName,String szAdminPin,Integer dwAdminPinRetryCount,String szUserPin,Integer dwUserPinRetryCount,Integer dwCreateFileRights,HAPPLICATION phApplication);
    public Integer  SKF_CreateContainer(HAPPLICATION  phApp,String  szContername,HCONTAINER  phContainer);
    public Integer  SKF_DeleteContainer(HAPPLICATION  phApp,String  szContainName);
    /**
     * pulSize is an immutable Integer, so it can only carry a value in; names come back only
     * through the mutable EnumContainerList.
     */
    public Integer  SKF_EnumContainer(HAPPLICATION  phApp,EnumContainerList  szContainerName,Integer  pulSize);
    public Integer  SKF_OpenContainer(HAPPLICATION  phApp,String  szContername,HCONTAINER  phContainer);
    public Integer  SKF_GetContainerType(HCONTAINER phContainer, WrapedInteger   pulContainerType);
//RSA导入与导出
    public Integer  SKF_ExportPublicKey(HCONTAINER      phContainer, boolean bSignFlag, PUBLICKEYBOLB pbBlob, WrapedInteger pulBlobLen);
    public Integer  SKF_ImportRSAKeyPair(HCONTAINER hContainer, Integer ulSymAlgId,byte[] pbWrappedKey, Integer ulWrappedKeyLen,byte[] pbEncryptedData, Integer ulEncryptedDataLen);
    /**
     * pbCert is filled in place and Java arrays cannot grow, so the caller must allocate it large
     * enough beforehand; pulCertLen is the holder for the length.
     */
    public Integer  SKF_ExportCertificate(HCONTAINER phContainer, boolean bSignFlag, byte[] pbCert, WrapedInteger pulCertLen);
    /**
     * pbCertLen is a long, not an Integer like most lengths here; bSignFlag has the same boolean
     * form as in SKF_ExportCertificate.
     */
    public Integer  SKF_ImportCertificate(HCONTAINER phContainer, boolean bSignFlag, byte[] pbCert, long pbCertLen);
    /**
     * The public part comes back through the caller's RSAPUBLICKEYBOLB, whose setters store the
     * arrays they are given.
     */
    public Integer SKF_GenRSAKeyPair(HCONTAINER phContainer,Integer  ulBitsLen,RSAPUBLICKEYBOLB pbBlob);
//RSA与ECC签名运算
    public Integer SKF_RSASignData(HCONTAINER phContainer,byte[] pbData, Integer ulDataLen,byte[] pbSignature,WrapedInteger pulSigLen);
    /**
     * Verifies against a public key blob supplied by the caller, so it needs only a DEVHANDLE and
     * no container; pulSigLen is a plain long and so carries a value in only.
     */
    public Integer SKF_RSAVerify(DEVHANDLE phDev, RSAPUBLICKEYBOLB pRSAPubKeyBlob,
                          byte[] pbData, Integer ulDataLen, byte[] pbSignature, long pulSigLen);
    public Integer SKF_ECCVerify(DEVHANDLE phDev, ECCPUBLICKEYBLOB pECCPubKeyBlob,byte[] pbData, Integer ulDataLen,PECCSIGNATUREBLOB pbSignature);
//会话密钥算法与哈希
    public Integer SKF_SetSymmKey(DEVHANDLE phDev, byte[] pbKey, Integer ulAlgID, HANDLE phKey);
//对称密码算法
    public Integer SKF_EncryptInit(HANDLE phKey, PBlOCKCIPHERPARAM encryptParam);
    /**
     * One-shot member of the encrypt family; like EncryptUpdate and EncryptFinal it takes the
     * phKey HANDLE that SKF_SetSymmKey or SKF_ImportSessionKey receive as their output holder, and
     * the output length comes back in ulEncryptedLen.
     */
    public Integer SKF_Encrypt(HANDLE phKey, byte[] pbData, Integer ulDataLen,byte[] encryptData, WrapedInteger ulEncryptedLen);
    /**
     * Streaming form: each call passes one chunk and its length, with encryptData allocated by the
     * caller to hold that chunk's output.
     */
    public Integer SKF_EncryptUpdate(HANDLE phKey,byte[] pbData,Integer ulDataLen,byte[] encryptData,WrapedInteger encryptedLen);
    public Integer SKF_EncryptFinal( HANDLE phKey,byte[] lastEncData,WrapedInteger encryptedLen);
    /**
     * The decrypt family mirrors the encrypt family: same phKey, same PBlOCKCIPHERPARAM shape,
     * then either one-shot or update and final.
     */
    public Integer SKF_DecryptInit(HANDLE phKey,PBlOCKCIPHERPARAM blockCipherParam);
    public Integer SKF_Decrypt(HANDLE phKey, byte[] pbEncryptedData,Integer ulEncryptedLen, byte[] pbData,WrapedInteger pulDataLen);
    public Integer SKF_DecryptUpdate(HANDLE phKey, byte[] pbEncryptedData,Integer ulEncryptedLen, byte[] pbPlainText, WrapedInteger pulPlainLen);
    public Integer SKF_DecryptFinal(HANDLE phKey, byte[] pbPlainText,WrapedInteger pulPlainLen);
//ECC加解密
    public Integer SKF_ExtECCEncrypt(DEVHANDLE phDev,ECCPUBLICKEYBLOB pbPublicKey,byte[] pbPlainText,Integer ulPlainTextLen,ECCCIPHERBLOB pbCipherText);
//ECC密钥对管理
    public Integer SKF_GenECCKeyPair(HCONTAINER hContainer,Integer ulAlog,ECCPUBLICKEYBLOB pbBlob);
    /**
     * The envelope fields travel in one PENVELOPEDKEYBLOB, built by the caller through its
     * six-argument constructor, the only one that class has.
     */
    public Integer SKF_ImportECCKeyPair(HCONTAINER hContainer,PENVELOPEDKEYBLOB pbEnvelopedKey);
    /**
     * Key and data arrive as Strings, so how characters become bytes is left to the
     * implementation; the result is written into encryptData, with its length in pulEncryptedLen.
     */
    public Integer SKF_RC4Encrypt(String key,String data,byte[]encryptData,WrapedInteger pulEncryptedLen);
    /**
     * The decrypted text comes back through the caller's StringBuilder, which is mutable, unlike
     * the String inputs used elsewhere.
     */
    public Integer SKF_RC4Decrypt(byte[]encryptedData,String key,StringBuilder date );
    /**
     * dwPinType is an Integer selector; pulRetryCount is the holder through which a retry count
     * can return.
     */
    public Integer SKF_ChangePIN(HAPPLICATION  phApp,Integer  dwPinType, String szOldPin,String szNewPin,WrapedInteger pulRetryCount);
    /**
     * Three outputs in one call: two Integer holders and a WrapedBool, whose value stays false
     * until set.
     */
    public Integer SKF_GetPINInfo(HAPPLICATION  phApp, Integer  dwPinType,WrapedInteger pulMaxRetryCount,WrapedInteger pulRemainRetryCount,WrapedBool bDefaultPin );
    public Integer SKF_VerifyPIN( HAPPLICATION hApplication,Integer dwPinType,String PIN);
    public Integer SKF_UnblockPIN(HAPPLICATION hApplication,String PIN,String NewPin,WrapedInteger pulRetryCount);
    public Integer SKF_DeleteApplication(DEVHANDLE hDev,String szAppName);
    public Integer SKF_EnumApplication(DEVHANDLE hDev,EnumCardAppList enumCardAppList,Integer pulSize);
 // 关闭容器
    public Integer SKF_CloseContainer(HCONTAINER container);

    public Integer SKF_OpenApplication(DEVHANDLE phDev,String szAppName,HAPPLICATION phApplication);

    public Integer SKF_CloseApplication(HAPPLICATION phApp);      //应用程序关闭调用

    public Integer  SKF_CreateFile(HAPPLICATION phApp,String szFileName,Integer ulFileSize,Integer ulReadRights,Integer ulWriteRights);//创建文件
    /**
     * ulOffset and ulSize are passed with pbData and there is no length holder, so only the
     * returned status reports the outcome.
     */
    public Integer SKF_WriteFile(HAPPLICATION phApp,String szFileName,Integer ulOffset,byte[]pbData,Integer ulSize);
    /**
     * pbData must already hold up to ulSize bytes, since Java arrays cannot grow; pulDataLen is
     * the holder for the count.
     */
    public Integer SKF_ReadFile(HAPPLICATION phApp,String szFileName,Integer ulOffset,Integer ulSize,byte[]pbData,WrapedInteger pulDataLen);
    public Integer SKF_DeleteFile(HAPPLICATION phApp,String szFileName);
    public Integer SKF_GetFileInfo(HAPPLICATION phApp,String szFileName,FILEATTRIBUTE fileinfo);
    public Integer SKF_EnumFiles(HAPPLICATION phApp,EnumFilesList list,Integer pulSize);

    /**
     * Opens a hash handle in phHash for DigestUpdate, DigestFinal and Digest; pubKey, pbID and
     * ulIDLen are passed along with the algorithm id, which matches the SGD_* hash constants in
     * type only.
     */
    public Integer SKF_DigestInit(DEVHANDLE phDev,Integer ulAlgID,ECCPUBLICKEYBLOB pubKey,byte[] pbID,Integer ulIDLen,HANDLE phHash);
    public Integer SKF_DigestUpdate(HANDLE phHash, byte[]pbData,Integer ulDataLen);
    public Integer SKF_DigestFinal(HANDLE phHash, byte[]pbHashData,WrapedInteger pulHashLen);


    public Integer  SKF_Digest(HANDLE phHash,byte[]pbData,Integer ulDataLen,byte[]pbHashData,WrapedInteger pulHashLen);

    public Integer  SKF_GenRandom(DEVHANDLE phDev,byte[]pbRandom,Integer ulRandomLen);

    public Integer SKF_ECCSignData(HCONTAINER phContainer,byte[]pbData,Integer ulDataLen,PECCSIGNATUREBLOB pSignature);

    /**
     * pbWrapedData is typed as the empty CIPHERBLOB base, so either an ECCCIPHERBLOB or an
     * RSACIPHERBLOB is accepted and the implementation must tell them apart at run time.
     */
    public Integer  SKF_ImportSessionKey(HCONTAINER phContainer,Integer ulAlgID, CIPHERBLOB pbWrapedData,Integer  ulWrapedLen,HANDLE phKey);

    /**
     * Every RSAPRIVATEKEYBLOB part, from modulus to coefficient, can come back through that blob's
     * setters.
     */
    public Integer SKF_GenExtRSAKey(DEVHANDLE phDev,Integer ulBitsLen,RSAPRIVATEKEYBLOB pBlob);
    /**
     * Empty base shared by the RSA and ECC public key blobs, so SKF_ExportPublicKey can accept
     * either; readers cast to the concrete type to reach any field.
     */
    static class PUBLICKEYBOLB{

    }
    /**
     * Both fields are package-private with no accessors, so only code in this package can read or
     * set them.
     */
    static class ECCPRIVATEKEYBLOB{
        long BitLen;
        byte []PrivateKey;

    }
    /**
     * AlgID has no accessor, so only code in this package can set it. The setters keep the
     * caller's array reference rather than copying it, so later edits to that array change the
     * blob.
     */
    static class RSAPUBLICKEYBOLB extends PUBLICKEYBOLB{
        long        AlgID;
        long        BitLen;
        byte[]           Modulus;
        byte[]          PublicExponent;

        public void setModulus(byte[] modulus){
            Modulus=modulus;
        }
        public byte[]  getModulus(){
            return Modulus;
        }
        public void setPublicExponent(byte[] publicExponent){
            PublicExponent=publicExponent;
        }
        public byte[] getPublicExponent(){
            return PublicExponent;
        }
        public void setBitLen(long bitLen){
            BitLen=bitLen;
        }
        public long getBitLen(){
            return BitLen;
        }
    }

    /**
     * Each setter stores the given reference, so the blob and the caller share the same array.
     * AlgID and BitLen have no accessors and stay 0 unless code in this package sets them.
     */
    static class RSAPRIVATEKEYBLOB{
        long         AlgID;
        long        BitLen;
        byte []          Modulus;
        byte []          PublicExponent;
        byte []          PrivateExponent;
        byte []          Prime1;
        byte []          Prime2;
        byte []          Prime1Exponent;
        byte []          Prime2Exponent;
        byte []          Coefficient;

        public void setModulus(byte[] modulus){
            Modulus=modulus;
        }
        public byte[]  getModulus(){
            return Modulus;
        }
        public void setPublicExponent(byte[] publicExponent){
            PublicExponent=publicExponent;
        }

        public byte[] getPublicExponent(){
            return PublicExponent;
        }

        public void setPrivateExponent(byte[] privateExponent){
            PrivateExponent=privateExponent;
        }
        public byte[] getPrivateExponent(){
            return PrivateExponent;
        }
        public void setPrime1(byte[] prime1){
            Prime1=prime1;
        }
        public byte[] getPrime1(){
            return Prime1;
        }
        public void setPrime2(byte[] prime2){
            Prime2=prime2;
        }
        public byte[] getPrime2(){
            return Prime2;
        }
        public void setPrime1Exponent(byte[] prime1Exponent){
            Prime1Exponent=prime1Exponent;
        }
        public byte[] getPrime1Exponent(){
            return Prime1Exponent;
        }
        public void setPrime2Exponent(byte[] prime2Exponent){
            Prime2Exponent=prime2Exponent;
        }
        public byte[] getPrime2Exponent(){
            return Prime2Exponent;
        }
        public void setCoefficient(byte[] coefficient){
            Coefficient=coefficient;
        }
        public byte[] getCoefficient(){
            return Coefficient;
        }
    }
    /**
     * The no-argument constructor leaves BitLen at 0 and both coordinates null, so callers fill it
     * through the setters.
     */
    static class ECCPUBLICKEYBLOB extends PUBLICKEYBOLB{
        long BitLen;
        byte []XCoordinate;
        byte []YCoordinate;

        public ECCPUBLICKEYBLOB(){
        }
        public ECCPUBLICKEYBLOB(long bitLen,byte[] xCoordinate,byte[] yCoordinate){
            this.BitLen=bitLen;
            this.XCoordinate=xCoordinate;
            this.YCoordinate=yCoordinate;
        }
        public void setXCoordinate(byte[] xCoordinate){
            XCoordinate=xCoordinate;
        }
        public byte[] getXCoordinate(){
            return XCoordinate;
        }
        public void setYCoordinate(byte[] yCoordinate){
            YCoordinate=yCoordinate;
        }
        public byte[] getYCoordinate(){
            return YCoordinate;
        }
        public void setBitLen(long bitLen){
            BitLen=bitLen;
        }
        public long getBitLen(){
            return BitLen;
        }

    }
    /**
     * CipherLen is stored separately from Cipher, and the constructor does not compare them; for
     * example, passing cipherLen 16 with a 32-byte array keeps both values as given.
     */
    static class ECCCIPHERBLOB extends CIPHERBLOB{
        byte[]  XCoordinate;
        byte[]  YCoordinate;
        byte[]  HASH;
        long          CipherLen;
        byte[]  Cipher;

        public ECCCIPHERBLOB(){

        }
        public ECCCIPHERBLOB(byte[] xCoordinate,byte[] yCoordinate,
                             byte[] hash,long cipherLen,byte[] cipher){
            XCoordinate=xCoordinate;
            YCoordinate=yCoordinate;
            HASH=hash;
            CipherLen=cipherLen;
            Cipher=cipher;
        }
        public void setXCoordinate(byte[] xCoordinate){
            XCoordinate=xCoordinate;
        }
        public byte[] getXCoordinate(){
            return XCoordinate;
        }
        public void setYCoordinate(byte[] yCoordinate){
            YCoordinate=yCoordinate;
        }
        public byte[] getYCoordinate(){
            return YCoordinate;
        }
        public void setHASH(byte[] hash){
            HASH=hash;
        }
        public byte[] getHASH(){
            return HASH;
        }
        public void setCipherLen(long cipherLen){
            CipherLen=cipherLen;
        }
        public long getCipherLen(){
            return CipherLen;
        }
        public void setCipher(byte[] cipher){
            Cipher=cipher;
        }
        public byte[] getCipher(){
            return Cipher;
        }
    }

    /**
     * 分组对称加密参数
     */
    static class PBlOCKCIPHERPARAM {
        /**
         * The four-argument constructor leaves algId at 0, which matches no SGD_* id above, so
         * call setAlgId after using that constructor.
         */
        long  algId;
        byte [] IV;
        long  IVLen;
        long  PaddingType;
        long  FeedBitLen;

        public PBlOCKCIPHERPARAM(long algid,byte [] iv,long  iVLen,long paddingType,long feedBitLen){
            this.algId=algid;
            this.IV=iv;
            this.IVLen=iVLen;
            this.PaddingType=paddingType;
            this.FeedBitLen=feedBitLen;
        }

        public PBlOCKCIPHERPARAM(byte [] iv,long  iVLen,long paddingType,long feedBitLen){
            this.IV=iv;
            this.IVLen=iVLen;
            this.PaddingType=paddingType;
            this.FeedBitLen=feedBitLen;
        }
        public void setIV(byte [] IV) {
            this.IV = IV;
        }
        public byte [] getIV() {
            return this.IV;
        }
        public void setIVLen(long IVLen) {
            this.IVLen = IVLen;
        }
        public long getIVLen() {
            return this.IVLen;
        }
        public void setPaddingType(long paddingType) {
            this.PaddingType = paddingType;
        }
        public long getPaddingType() {
            return this.PaddingType;
        }
        public void setFeedBitLen(long feedBitLen) {
            this.FeedBitLen = feedBitLen;
        }
        public long getFeedBitLen() {
            return this.FeedBitLen;
        }
        public void setAlgId(long algId){
            this.algId=algId;
        }
        public long getAlgId(){
            return this.algId;
        }

    }

    static class  FILEATTRIBUTE{
        char []  FileName;
        long     FileSize;
        long     ReadRights;
        long     WriteRights;

        public void setFileSize(long size){
            FileSize=size;
        }
        public long getFileSize(){
            return FileSize;
        }
        public void setReadRights(long readRights){
            ReadRights=readRights;
        }
        public long getReadRights(){
            return ReadRights;
        }
        public void setWriteRights(long writeRights){
            WriteRights=writeRights;
        }
        public long getWriteRights(){
            return WriteRights;
        }
        public void setFileName(char[] fileName){
            FileName=fileName;
        }
        public  char[] getFileName(){
            return FileName;
        }

        /**
         * Omits FileName and puts no separator after the last two labels: size 10, read 1, write 0
         * gives fileSize: 10,readRights1,writeRights0.
         */
        @Override
        public String toString(){
            return "fileSize: "+FileSize+",readRights"+ReadRights+",writeRights"+WriteRights;
        }
    }
    /**
     * Declared without static, yet a class nested in an interface is implicitly static and public,
     * so it is created without any outer instance, just like its siblings.
     */
    class PENVELOPEDKEYBLOB{
        long  Version;
        long  ulSymmAlgID;
        long  uBits;
        byte[]  cbEncryptedPriKey;
        ECCPUBLICKEYBLOB     PubKey;
        ECCCIPHERBLOB        ECCCipherBlob;
        public PENVELOPEDKEYBLOB(long version,long ulSymmAlgID, long uBits, byte[] cbEncryptedPriKey,
                                 ECCPUBLICKEYBLOB PubKey, ECCCIPHERBLOB ECCCipherBlob){
            this.Version=version;
            this.ulSymmAlgID=ulSymmAlgID;
            this.uBits=uBits;
            this.cbEncryptedPriKey=cbEncryptedPriKey;
            this.PubKey=PubKey;
            this.ECCCipherBlob=ECCCipherBlob;
        }

    }
    /**
     * Base of every handle type; the int starts at 0 until setHandle runs, so a new handle cannot
     * be told apart from one set to 0.
     */
    static class HANDLE{
        int handle;
        public void setHandle(int handle){
            this.handle=handle;
        }
        public int getHandle(){
            return handle;
        }
    }
    /**
     * The no-argument form leaves every field null or 0; the four-argument form sets only the
     * three capability fields and DevAuthAlgId.
     */
    static class DEVHANDLE extends HANDLE{
        VERSION   Version;                //设备版本
        VERSION   FirmwareVerion;      //厂商提供的固件版本
        VERSION   HWVersion;            //设备硬件版本
        char []     Manufacturer;                 //设备厂商信息
        char []     Label;                               //设备标签，ANSI字符串
        char []     Issuer;                                //设备发行商信息，ANSI字符串
        char []     SerialNumber;                 //设备序列号，ANSI字符串
        long    FreeSpace;                                //设备可用空间，单位为字节
        long    MaxECCBufferSize;        //ECC最大传输数据长度
        long    MaxBufferSize;                                //分组密码算法下，加解密、签名、验签单次分组的最大数据长度
        long     AlgSymCap;                                //算法类型扩展：1.分组密码、2.非对称算法、3哈希算法
        long     AlgAsymCap;
        long     AlgHashCap;
        long         DevAuthAlgId; 
        byte []   Reserved ; // 保留扩展
        long      TotalSpace;                                 //设备总空间，单位为字节
        public DEVHANDLE(){

        }
        public DEVHANDLE(long algSymCap, long algAsymCap,
                         long algHashCap,long DevAuthAlgId){
            this.AlgSymCap=algSymCap;
            this.AlgAsymCap=algAsymCap;
            this.AlgHashCap=algHashCap;
            this.DevAuthAlgId=DevAuthAlgId;
        }

    }

    /**
     * Fields are private, unlike those of the other handle types, so all access goes through the
     * accessors; appId, containerInfo and containerName travel with the numeric handle.
     */
    static class HCONTAINER  extends HANDLE{
        private   int   appId;
        private   ContainerInfoReceive  containerInfo;            //容器
        private   String containerName;                           //容器名称
        public  void setAppId(int appId){
            this.appId=appId;
        }
        public int getAppId(){
            return this.appId;
        }
        public void setContainerInfo(ContainerInfoReceive containerInfo){
            this.containerInfo=containerInfo;
        }
        public ContainerInfoReceive getContainerInfo(){
            return this.containerInfo;
        }

        public void setContainerName(String containerName){
            this.containerName=containerName;
        }

        public String getContainerName(){
            return this.containerName;
        }
    }
    static class CIPHERBLOB{

    }
    static class PECCSIGNATUREBLOB{
        byte [] r;
        byte [] s;
        public void setR(byte[] r){
            this.r=r;
        }
        public byte[] getR(){
            return r;
        }
        public void setS(byte[] s){
            this.s=s;
        }
        public byte[] getS(){
            return s;
        }
    }
    static class VERSION{
        byte []         major;
        byte []        minor;
    }
    static class HAPPLICATION extends HANDLE{
        ApplicationInfo applicationInfo;     //应用程序

        public void setApplicationInfo(ApplicationInfo applicationInfo){
            this.applicationInfo=applicationInfo;
        }
        public ApplicationInfo getApplicationInfo(){
            return this.applicationInfo;
        }

    }   // 应用句柄

    /**
     * 修改应用密钥
     * @param phDev  [IN] 设备句柄
     * @param pbKeyValue [IN]  密钥数据
     * @param ulKeyLen  [IN] 密钥数据长度
     * @return
     */
    public Integer  SKF_ChangeAuthKey(DEVHANDLE phDev,byte[] pbKeyValue,Integer ulKeyLen);

    /**
     * 封装长度为1的数组 返回值
     */
    static class  WrapedInteger{
        /**
         * Boxed and null until setValue runs, so unboxing getValue() into an int before a call has
         * set it throws NullPointerException.
         */
        Integer value;
        public void setValue(Integer value){
            this.value=value;

        }
        public Integer getValue(){
            return value;
        }
    }
    static class RSACIPHERBLOB extends CIPHERBLOB{
        private byte []rsaEncrypted;
        public void setRsaEncrypted(byte []rsaEncrypted){
            this.rsaEncrypted=rsaEncrypted;
        }

        public byte []getRsaEncrypted(){
            return rsaEncrypted;
        }
    }

    /**
     * 封装长度为1的数组 返回值
     */
    static class  WrapedBool{
        /**
         * Primitive, so it reads false until setValue runs; a false result cannot be told apart
         * from no result.
         */
        boolean value;
        public void setValue(boolean value){
            this.value=value;

        }
        public boolean getValue(){
            return value;
        }
    }
}
