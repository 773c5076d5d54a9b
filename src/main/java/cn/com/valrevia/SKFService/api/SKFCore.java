/*
 * Exposes smart-card operations (PIN handling, applications, containers, files, key generation and
 * import, symmetric and asymmetric crypto, hashing and random numbers) as static methods, each of
 * which checks the DataSender, builds one new task object from the task package and runs it. Most
 * operations come in two overloads: a blocking one that returns the Integer from the task's
 * startTask() and hands caller-made holders such as WrapedInteger, HCONTAINER or HANDLE to the
 * task, and a callback one that calls start(), returns nothing and reports through
 * OperationCallback or ReceiveCallback. The class keeps no state between calls. Handles from
 * earlier calls, and the order of Init, Update and Final steps, are supplied and sequenced by the
 * caller.
 */
package cn.com.valrevia.SKFService.api;

import android.text.TextUtils;

import cn.com.valrevia.SKFService.Sender.DataSender;
import cn.com.valrevia.SKFService.api.SKFInterface.ECCCIPHERBLOB;
import cn.com.valrevia.SKFService.api.SKFInterface.ECCPUBLICKEYBLOB;
import cn.com.valrevia.SKFService.api.SKFInterface.FILEATTRIBUTE;
import cn.com.valrevia.SKFService.api.SKFInterface.HANDLE;
import cn.com.valrevia.SKFService.api.SKFInterface.HAPPLICATION;
import cn.com.valrevia.SKFService.api.SKFInterface.HCONTAINER;
import cn.com.valrevia.SKFService.api.SKFInterface.PECCSIGNATUREBLOB;
import cn.com.valrevia.SKFService.api.SKFInterface.PUBLICKEYBOLB;
import cn.com.valrevia.SKFService.api.SKFInterface.RSAPRIVATEKEYBLOB;
import cn.com.valrevia.SKFService.api.SKFInterface.RSAPUBLICKEYBOLB;
import cn.com.valrevia.SKFService.api.SKFInterface.WrapedBool;
import cn.com.valrevia.SKFService.api.SKFInterface.WrapedInteger;
import cn.com.valrevia.SKFService.bean.BasicReceive;
import cn.com.valrevia.SKFService.bean.EnumCardAppList;
import cn.com.valrevia.SKFService.bean.EnumContainerList;
import cn.com.valrevia.SKFService.bean.EnumFilesList;
import cn.com.valrevia.SKFService.task.ChangeDevAuthKeyTask;
import cn.com.valrevia.SKFService.task.ChangePinTask;
import cn.com.valrevia.SKFService.task.CloseApplicationTask;
import cn.com.valrevia.SKFService.task.CloseContainerTask;
import cn.com.valrevia.SKFService.task.CreateApplicationTask;
import cn.com.valrevia.SKFService.task.CreateContainerTask;
import cn.com.valrevia.SKFService.task.CreateFileTask;
import cn.com.valrevia.SKFService.task.DecryptFinalTask;
import cn.com.valrevia.SKFService.task.DecryptInitTask;
import cn.com.valrevia.SKFService.task.DecryptTask;
import cn.com.valrevia.SKFService.task.DecryptUpdateTask;
import cn.com.valrevia.SKFService.task.DeleteApplicationTask;
import cn.com.valrevia.SKFService.task.DeleteContainerTask;
import cn.com.valrevia.SKFService.task.DeleteFileTask;
import cn.com.valrevia.SKFService.task.DevAuthTask;
import cn.com.valrevia.SKFService.task.DigestFinalTask;
import cn.com.valrevia.SKFService.task.DigestInitTask;
import cn.com.valrevia.SKFService.task.DigestTask;
import cn.com.valrevia.SKFService.task.DigestUpdateTask;
import cn.com.valrevia.SKFService.task.ECCSignDataTask;
import cn.com.valrevia.SKFService.task.ECCVerifyTask;
import cn.com.valrevia.SKFService.task.EncryptFinalTask;
import cn.com.valrevia.SKFService.task.EncryptInitTask;
import cn.com.valrevia.SKFService.task.EncryptTask;
import cn.com.valrevia.SKFService.task.EncryptUpdateTask;
import cn.com.valrevia.SKFService.task.EnumApplicationTask;
import cn.com.valrevia.SKFService.task.EnumContainerTask;
import cn.com.valrevia.SKFService.task.EnumFilesTask;
import cn.com.valrevia.SKFService.task.ExportCertificateTask;
import cn.com.valrevia.SKFService.task.ExportPublicKeyTask;
import cn.com.valrevia.SKFService.task.ExtECCEncryptTask;
import cn.com.valrevia.SKFService.task.GenECCKeyPairTask;
import cn.com.valrevia.SKFService.task.GenExtRSAKeyTask;
import cn.com.valrevia.SKFService.task.GenRSAKeyPairTask;
import cn.com.valrevia.SKFService.task.GenRandomTask;
import cn.com.valrevia.SKFService.task.GetContainerInfoTask;
import cn.com.valrevia.SKFService.task.GetFileInfoTask;
import cn.com.valrevia.SKFService.task.GetPinInfoTask;
import cn.com.valrevia.SKFService.task.ImportCertificateTask;
import cn.com.valrevia.SKFService.task.ImportECCKeyPairTask;
import cn.com.valrevia.SKFService.task.ImportEccSessionKeyTask;
import cn.com.valrevia.SKFService.task.ImportRSAKeyPairTask;
import cn.com.valrevia.SKFService.task.ImportRsaSessionKeyTask;
import cn.com.valrevia.SKFService.task.ImportSessionKeyTask;
import cn.com.valrevia.SKFService.task.ImportSymmKeyTask;
import cn.com.valrevia.SKFService.task.InnerEccDecryptTask;
import cn.com.valrevia.SKFService.task.OpenApplicationTask;
import cn.com.valrevia.SKFService.task.OpenContainerTask;
import cn.com.valrevia.SKFService.task.RSASignDataTask;
import cn.com.valrevia.SKFService.task.RSAVerifyTask;
import cn.com.valrevia.SKFService.task.ReadFileTask;
import cn.com.valrevia.SKFService.task.UnblockPinTask;
import cn.com.valrevia.SKFService.task.VerifyPinTask;
import cn.com.valrevia.SKFService.task.WriteFileTask;

/**
 * Stateless facade with no fields and only static methods, so it is used without an instance. Each
 * call builds its own task object and keeps no reference to it after returning. Every method here
 * rejects a null sender with an IllegalArgumentException that has no message, before any task is
 * created. Other arguments are mostly forwarded unchecked, so range and length checks happen, if
 * at all, inside the tasks.
 */
public class SKFCore {

    /**
     * 获取PIN码信息
     * */
    public static Integer getPinInfo(DataSender sender, long hAppHandle, int pinType, WrapedInteger maxRetryCount, WrapedInteger remainRetryCount, WrapedBool defaultPin){

        // Only the sender is validated; hAppHandle, pinType and the three holders reach the task
        // as given, so null holders are not caught at this level.
        if(sender==null) throw  new IllegalArgumentException();

        // This overload returns only the Integer from startTask(), so any PIN data must come back
        // through the holder objects handed to the task. Callers create them before the call and
        // read them afterwards.
        return new GetPinInfoTask(sender,hAppHandle,pinType,maxRetryCount,remainRetryCount,defaultPin).startTask();
    }


    /**
     * Callback form of the same query. It uses ReceiveCallback, whose onSuccess carries a
     * BasicReceive object rather than a String, as the operations here that return structured data
     * generally do.
     */
    public static void getPinInfo(DataSender sender, long hAppHandle, int pinType, ReceiveCallback callback){
        if(sender==null) throw new IllegalArgumentException();

        // start() is called here instead of startTask(), and its result is not returned, so the
        // callback is the only way the outcome reaches the caller.
        new GetPinInfoTask(sender,hAppHandle,pinType,callback).start();
    }


    /**
     * 获取容器信息
     * */
    public static Integer getContainerInfo(DataSender sender, HCONTAINER hContainer, WrapedInteger containerType){
        if(sender==null) throw  new IllegalArgumentException();

        return new GetContainerInfoTask(sender,hContainer,containerType).startTask();
    }


    /**
     * Unlike the blocking overload, this one names the container by application handle plus name.
     * TextUtils.isEmpty treats both null and a zero-length name as empty, so either throws
     * IllegalArgumentException here rather than reaching the task.
     */
    public static void getContainerInfo(DataSender sender, int hAppHandle, String containerName, ReceiveCallback callback){
        if(sender==null || TextUtils.isEmpty(containerName)) throw  new IllegalArgumentException();

        new GetContainerInfoTask(sender,hAppHandle,containerName,callback).start();
    }


    /**
     * 生成RSA签名密钥对
     * */
    public static Integer genRSAKeyPair(DataSender sender, int hAppHandle, int hContainer,long dwKeyUsage, RSAPUBLICKEYBOLB pubKeyBlob){
        if(sender==null) throw  new IllegalArgumentException();

        return new GenRSAKeyPairTask(sender,hAppHandle,hContainer,dwKeyUsage,pubKeyBlob).startTask();
    }


    /**
     * Takes dwAlg in addition to the blocking form's arguments and drops the public-key blob,
     * leaving the callback to carry the outcome.
     */
    public static void genRSAKeyPair(DataSender sender,int hAppHandle,int hContainer,long dwKeyUsage,int dwAlg,OperationCallback callback){
        if(sender==null) throw  new IllegalArgumentException();

        new GenRSAKeyPairTask(sender,hAppHandle,hContainer,dwKeyUsage,dwAlg,callback).start();
    }


    /**
     * 导入RSA签名密钥对
     * */
    public static Integer importRSAKeyPair(DataSender sender, int hAppHandle,int hContainer,long iDAlg, long ulSymAlgId, byte[] wrappedData, int wrappedLength,long blockLength,byte[] encryptedData){

        if(sender==null) throw  new IllegalArgumentException();

        return new ImportRSAKeyPairTask(sender,hAppHandle,hContainer,iDAlg,ulSymAlgId,wrappedData,wrappedLength,blockLength,encryptedData).startTask();
    }


    /**
     * Same argument list as the blocking form plus the callback, forwarded in the same order, so a
     * change to ImportRSAKeyPairTask's constructor has to be mirrored in both overloads.
     */
    public static void importRSAKeyPair(DataSender sender,int hAppHandle,int hContainer,long iDAlg, long ulSymAlgId, byte[] wrappedData, int wrappedLength,long blockLength,byte[] encryptedData,OperationCallback callback){

        if(sender==null) throw  new IllegalArgumentException();

        new ImportRSAKeyPairTask(sender,hAppHandle,hContainer,iDAlg,ulSymAlgId,wrappedData,wrappedLength,blockLength,encryptedData,callback).start();
    }



    /**
     * 外部生成RSA密钥
     * */
    public static Integer genExtRSAKey(DataSender sender,long  hContainer,RSAPRIVATEKEYBLOB privateKeyBlob){
        if(sender==null) throw  new IllegalArgumentException();

        return new GenExtRSAKeyTask(sender,hContainer,privateKeyBlob).startTask();
    }


    /**
     * In place of the private-key blob, this form takes nBit, an int key size argument, and
     * returns nothing; results arrive through the callback.
     */
    public static void genExtRSAKey(DataSender sender,long  hContainer,int nBit,OperationCallback callback){
        if(sender==null) throw  new IllegalArgumentException();

        new GenExtRSAKeyTask(sender,hContainer,nBit,callback).start();
    }


    /**
     * 导出公钥
     * */
    public static Integer exportPublicKey(DataSender sender, int hContainer,int bSignFlag, int dwSymAlgId, PUBLICKEYBOLB blob, WrapedInteger len){

        if(sender==null) throw  new IllegalArgumentException();

        return new ExportPublicKeyTask(sender,hContainer,bSignFlag,dwSymAlgId,blob,len).startTask();
    }


    /**
     * Drops the blob and length holder of the blocking form; bSignFlag and dwSymAlgId are
     * forwarded unchanged.
     */
    public static void exportPublicKey(DataSender sender,int hContainer,int bSignFlag, int dwSymAlgId, OperationCallback callback){
        if(sender==null) throw  new IllegalArgumentException();

        new ExportPublicKeyTask(sender,hContainer,bSignFlag,dwSymAlgId,callback).start();
    }


    /**
     * 导入SessionKey
     * */
    public static  void importSessionKey(DataSender sender,int dwAlgID, int hContainer ,int pbWrappedKey,int dwWrappedKeyLen,byte[]pbRandom,OperationCallback callback){

        if(sender==null) throw  new IllegalArgumentException();

        new ImportSessionKeyTask(sender,dwAlgID,hContainer,pbWrappedKey,dwWrappedKeyLen,pbRandom,callback).start();
    }


    /**
     * 导入对称密钥
     * */
    public static Integer importSymmKey(DataSender sender, int hContainer ,int pbWrappedData ,long dwAlgo,int dwWrappedLen,byte[] pbEncryptedData, HANDLE hKey){

        if(sender==null) throw  new IllegalArgumentException();

        return new ImportSymmKeyTask(sender,hContainer,pbWrappedData,dwAlgo,dwWrappedLen,pbEncryptedData,hKey).startTask();
    }


    /**
     * Identical to the blocking form except that the HANDLE holder is replaced by the callback.
     */
    public static  void importSymmKey(DataSender sender, int hContainer ,int pbWrappedData ,long dwAlgo,int dwWrappedLen,byte[] pbEncryptedData,OperationCallback callback){

        if(sender==null) throw  new IllegalArgumentException();

        new ImportSymmKeyTask(sender,hContainer,pbWrappedData,dwAlgo,dwWrappedLen,pbEncryptedData,callback).start();
    }


    /**
     * 对称加密初始化 */
    public static Integer encryptInit(DataSender sender,int dwAlgId, int hContainer,int dwAlg,long dwPaddingType,int bEncrypt,byte[] pbInitData,int dwADMode,int dwBlockLen){

        if(sender==null) throw  new IllegalArgumentException();

        return new EncryptInitTask(sender,dwAlgId,hContainer,dwAlg,dwPaddingType,bEncrypt,pbInitData,dwADMode,dwBlockLen).startTask();
    }

    /**
     * Callback version; the task is started with start() and no value is returned.
     */
    public static  void encryptInit(DataSender sender,int dwAlgId, int hContainer,int dwAlg,long dwPaddingType,int bEncrypt,byte[] pbInitData,int dwADMode,int dwBlockLen,OperationCallback callback){

        if(sender==null) throw  new IllegalArgumentException();

        new EncryptInitTask(sender,dwAlgId,hContainer,dwAlg,dwPaddingType,bEncrypt,pbInitData,dwADMode,dwBlockLen,callback).start();
    }



    /**
     * 单块数据方式加密
     * */
    public static Integer encrypt(DataSender sender, int dwHandID, int hContainer,int dwAlg,byte[] pbData,byte[] pbEncryptedData, WrapedInteger dwEncryptedLen){

        if(sender==null) throw  new IllegalArgumentException();

        return new EncryptTask(sender,dwHandID,hContainer,dwAlg,pbData,pbEncryptedData,dwEncryptedLen).startTask();
    }


    /**
     * Only the plaintext and handles are sent; any ciphertext is delivered through the callback.
     */
    public static void encrypt(DataSender sender, int dwHandID, int hContainer,int dwAlg,byte[] pbData,OperationCallback callback){

        if(sender==null) throw  new IllegalArgumentException();

        new EncryptTask(sender,dwHandID,hContainer,dwAlg,pbData,callback).start();
    }



    /**
     * 多块数据方式加密
     * */
    public static Integer encryptUpdate(DataSender sender, int dwHandID, int hContainer,int dwAlg ,byte[] pbData, byte[] pbEncryptedData, WrapedInteger dwEncryptedLen){

        if(sender==null) throw  new IllegalArgumentException();

        return new EncryptUpdateTask(sender,dwHandID,hContainer,dwAlg,pbData,pbEncryptedData,dwEncryptedLen).startTask();
    }


    /**
     * Callback counterpart of encryptUpdate with the output array and length holder removed.
     */
    public static void encryptUpdate(DataSender sender, int dwHandID, int hContainer,int dwAlg ,byte[] pbData,OperationCallback callback){

        if(sender==null) throw  new IllegalArgumentException();

        new EncryptUpdateTask(sender,dwHandID,hContainer,dwAlg,pbData,callback).start();
    }


    /**
     * 多块数据加密结束
     * */
    public static Integer encryptFinal(DataSender sender,int dwHandID,int hContainer,int dwAlg,byte[] pbData,byte[]pbEncryptedData,WrapedInteger dwEncryptedLen){
        if(sender==null) throw  new IllegalArgumentException();

        return new EncryptFinalTask(sender,dwHandID,hContainer,dwAlg,pbData,pbEncryptedData,dwEncryptedLen).startTask();
    }


    /**
     * Callback version of encryptFinal.
     */
    public static void encryptFinal(DataSender sender,int dwHandID,int hContainer,int dwAlg,byte[] pbData,OperationCallback callback){
        if(sender==null) throw  new IllegalArgumentException();

        new EncryptFinalTask(sender,dwHandID,hContainer,dwAlg,pbData,callback).start();
    }


    /**
     * 解密初始化
     * */
    public static Integer decryptInit(DataSender sender,int dwAlgID,int hContainer,int dwAlloID,int bEncrypt,byte[] pbInitData,int ulInitDataLen,int dwFeedBits){
        if(sender==null) throw  new IllegalArgumentException();

        return new DecryptInitTask(sender,dwAlgID,hContainer,dwAlloID,bEncrypt,pbInitData,ulInitDataLen,dwFeedBits).startTask();
    }


    /**
     * Same arguments as the blocking form plus the callback, forwarded in the same order.
     */
    public static void decryptInit(DataSender sender,int dwAlgID,int hContainer,int dwAlloID,int bEncrypt,byte[] pbInitData,int ulInitDataLen,int dwFeedBits,OperationCallback callback){
        if(sender==null) throw  new IllegalArgumentException();

        new DecryptInitTask(sender,dwAlgID,hContainer,dwAlloID,bEncrypt,pbInitData,ulInitDataLen,dwFeedBits,callback).start();
    }


    /**
     * 单块数据方式解密
     * */
    public static Integer decrypt(DataSender sender,int hAlgoId,int hContainer,int dwAlgoType,byte[] pbEncryptedData,byte[] pbEncryptedLen,WrapedInteger ulDecryptedLen){

        if(sender==null) throw  new IllegalArgumentException();

        return new DecryptTask(sender,hAlgoId,hContainer,dwAlgoType,pbEncryptedData,pbEncryptedLen,ulDecryptedLen).startTask();
    }

    /**
     * Callback form that takes only the ciphertext and handles.
     */
    public static void decrypt(DataSender sender,int hAlgoId,int hContainer,int dwAlgoType,byte[] pbEncryptedData,OperationCallback callback){

        if(sender==null) throw  new IllegalArgumentException();

        new DecryptTask(sender,hAlgoId,hContainer,dwAlgoType,pbEncryptedData,callback).start();
    }



    /**
     * 多块数据方式解密
     * */
    public static Integer decryptUpdate( DataSender sender,int hAlgoID,int hContainer,int dwAlgID ,byte[] pbEncryptedData, byte[] pbData,WrapedInteger pulDataLen){

        if(sender==null) throw  new IllegalArgumentException();

        return new DecryptUpdateTask(sender,hAlgoID,hContainer,dwAlgID,pbEncryptedData,pbData,pulDataLen).startTask();
    }

    /**
     * Callback form of decryptUpdate, without the output array and length holder.
     */
    public static void decryptUpdate( DataSender sender,int hAlgoID,int hContainer,int dwAlgID ,byte[] pbEncryptedData,OperationCallback callback){

        if(sender==null) throw  new IllegalArgumentException();

        new DecryptUpdateTask(sender,hAlgoID,hContainer,dwAlgID,pbEncryptedData,callback).start();
    }



    /**
     * 多块数据解密结束
     * */
    public static Integer decryptFinal(DataSender sender,int hAlgoID,int hContainer,int dwAlgoID,byte[] pbEncryptedData,byte[] pbRandom,WrapedInteger ulDecryptedLen){
        if(sender==null) throw  new IllegalArgumentException();

        return new DecryptFinalTask(sender,hAlgoID,hContainer,dwAlgoID,pbEncryptedData,pbRandom,ulDecryptedLen).startTask();
    }

    /**
     * Callback form of decryptFinal.
     */
    public static void decryptFinal(DataSender sender,int hAlgoID,int hContainer,int dwAlgoID,byte[] pbEncryptedData,OperationCallback callback){
        if(sender==null) throw  new IllegalArgumentException();

        new DecryptFinalTask(sender,hAlgoID,hContainer,dwAlgoID,pbEncryptedData,callback).start();
    }



    /**
     * 产生随机数
     * */
    public static Integer genRandom(DataSender sender,byte[] random,Integer random_len){
        if(sender==null) throw  new IllegalArgumentException();

        return new GenRandomTask(sender,random,random_len).startTask();
    }

    /**
     * Only a length is supplied; the generated bytes arrive through the callback.
     */
    public static void genRandom(DataSender sender,long random_len,OperationCallback callback){
        if(sender==null) throw  new IllegalArgumentException();

        new GenRandomTask(sender,random_len,callback).start();
    }


    /**
     * 外部输入ECC公钥加密
     * */
    public static Integer ExtECCEncrypt(DataSender sender,byte[] pbBlobData,long blobLen,ECCPUBLICKEYBLOB bpkeyBlob,ECCCIPHERBLOB ecipherBlob){
        if(sender==null) throw  new IllegalArgumentException();

        return new ExtECCEncryptTask(sender,pbBlobData,blobLen,bpkeyBlob,ecipherBlob).startTask();
    }

    /**
     * The callback form takes the public key as a raw byte array rather than an ECCPUBLICKEYBLOB
     * object.
     */
    public static void ExtECCEncrypt(DataSender sender,byte[] pbBlobData,long blobLen,byte[] pubKeyBlob,OperationCallback callback){
        if(sender==null) throw  new IllegalArgumentException();

        new ExtECCEncryptTask(sender,pbBlobData,blobLen,pubKeyBlob,callback).start();
    }


    /**
     * 生成容器文件
     */

    public static Integer createContainer(DataSender sender,int hApplication,String containerName,HCONTAINER handle){

        if(sender==null)throw  new IllegalArgumentException();

        return new CreateContainerTask(sender,hApplication,containerName,handle).startTask();
    }

    /**
     * Uses ReceiveCallback, so success delivers a BasicReceive rather than a message string.
     */
    public static void createContainer(DataSender sender,int hApplication,String containerName,ReceiveCallback callback){
        if(sender==null) throw  new IllegalArgumentException();

        new CreateContainerTask(sender,hApplication,containerName,callback).start();
    }


    /**
     * 生成应用文件
     */

    public static Integer createApplication(DataSender sender, String appName, String adminPin, Integer adminPinRetry, String userPin
            , Integer userPinRetryCount, Integer creatFileRight, HAPPLICATION handle){

        if(sender==null) throw new IllegalArgumentException();

        return new CreateApplicationTask(sender,appName,adminPin,adminPinRetry,userPin,userPinRetryCount,creatFileRight,handle).startTask();
    }

    /**
     * PINs are plain Strings forwarded unchanged; none of the PIN or name arguments are validated
     * in this class.
     */
    public static void createApplication(DataSender sender, String appName, String adminPin, long adminPinRetry, String userPin, long userPinRetryCount, long ulCreateFileRights,OperationCallback callback){
        if(sender==null) throw  new IllegalArgumentException();

        new CreateApplicationTask(sender,appName,adminPin,adminPinRetry,userPin,userPinRetryCount,ulCreateFileRights,callback).start();
    }


    /**
     * 打开应用
     */

    public static Integer openApplication(DataSender sender,String  appName,HAPPLICATION handle){
        if(sender==null) throw  new IllegalArgumentException();

        return new OpenApplicationTask(sender,appName,handle).startTask();
    }
    /**
     * Callback form; success delivers a BasicReceive through ReceiveCallback.
     */
    public static void openApplication(DataSender sender,String  appName,ReceiveCallback callback){
        if(sender==null) throw  new IllegalArgumentException();

        new OpenApplicationTask(sender,appName,callback).start();
    }


    /**
     * 关闭Application
     */

    public static Integer closeApplication(DataSender sender, int handle){
        if(sender==null) throw  new IllegalArgumentException();

        return new CloseApplicationTask(sender,handle).startTask();
    }

    /**
     * Callback form of closeApplication.
     */
    public static void closeApplication(DataSender sender, int handle,OperationCallback callback){
        if(sender==null) throw  new IllegalArgumentException();

        new CloseApplicationTask(sender,handle,callback).start();
    }


    /**
     * 删除应用
     */

    public static Integer deleteApplication(DataSender sender, String name){
        if(sender==null) throw  new IllegalArgumentException();

        return new DeleteApplicationTask(sender,name).startTask();
    }

    /**
     * Callback form of deleteApplication.
     */
    public static void deleteApplication(DataSender sender, String name,OperationCallback callback){
        if(sender==null) throw  new IllegalArgumentException();

        new DeleteApplicationTask(sender,name,callback).start();
    }

    /**
     * 枚举应用
     */
    public static Integer enumApplication(DataSender sender, EnumCardAppList appList){
        if(sender==null) throw  new IllegalArgumentException();

        return new EnumApplicationTask(sender,appList).handleTask();
    }

    /**
     * Callback form; the list reaches the caller as a BasicReceive.
     */
    public static void enumApplication(DataSender sender,ReceiveCallback callback){
        if(sender==null) throw  new IllegalArgumentException();

        new EnumApplicationTask(sender,callback).start();
    }

    /**
     * 创建文件
     */
    public static Integer createFile(DataSender sender, int handle, String fileName, long fileSize, long readRights, long writeRights){

        if(sender==null)throw  new IllegalArgumentException();

        return new CreateFileTask(sender,handle,fileName,fileSize,readRights,writeRights).startTask();
    }

    /**
     * Same arguments plus the callback, in the same order.
     */
    public static void createFile(DataSender sender, int handle, String fileName, long fileSize, long readRights, long writeRights,OperationCallback callback){
        if(sender==null) throw  new IllegalArgumentException();

        new CreateFileTask(sender,handle,fileName,fileSize,readRights,writeRights,callback).start();
    }


    /**
     * 删除文件
     */
    public static Integer deleteFile(DataSender sender, int handle, String fileName){

        if(sender==null) throw  new IllegalArgumentException();

        return new DeleteFileTask(sender,handle,fileName).startTask();
    }

    /**
     * Callback form of deleteFile.
     */
    public static void deleteFile(DataSender sender, int handle, String fileName,OperationCallback callback){
        if(sender==null) throw  new IllegalArgumentException();

        new DeleteFileTask(sender,handle,fileName,callback).start();
    }


    /**
     * 枚举文件
     */
    public static Integer enumFiles(DataSender sender,int handle,EnumFilesList enumFilesList){

        if(sender==null) throw  new IllegalArgumentException();

        return new EnumFilesTask(sender,handle,enumFilesList).startTask();
    }

    /**
     * Callback form; the file list arrives as a BasicReceive.
     */
    public static void enumFiles(DataSender sender,int handle,ReceiveCallback callback){
        if(sender==null) throw  new IllegalArgumentException();

        new EnumFilesTask(sender,handle,callback).start();
    }


    /**
     * 获取文件属性
     */
    public static Integer getFileInfo(DataSender sender,int handle,String fileName,FILEATTRIBUTE fileInfo){
        if(sender==null) throw  new IllegalArgumentException();

        return new GetFileInfoTask(sender,handle,fileName,fileInfo).startTask();
    }

    /**
     * Callback form of getFileInfo.
     */
    public static void getFileInfo(DataSender sender,int handle,String fileName,ReceiveCallback callback){
        if(sender==null) throw  new IllegalArgumentException();

        new GetFileInfoTask(sender,handle,fileName,callback).start();
    }

    /**
     * 读文件
     */
    public static Integer readFile(DataSender sender, int hApplication, Integer dwOffset, Integer dwSize, String szFileName, byte[] pbOutData, WrapedInteger pulOutLen){
        if(sender==null) throw  new IllegalArgumentException();

        return new ReadFileTask(sender,hApplication,dwOffset,dwSize,szFileName,pbOutData,pulOutLen).startTask();
    }

    /**
     * Callback form; the data read arrives as a BasicReceive.
     */
    public static void readFile(DataSender sender, int hApplication, long dwOffset, long dwSize, String szFileName,ReceiveCallback callback){
        if(sender==null) throw  new IllegalArgumentException();

        new ReadFileTask(sender,hApplication,dwOffset,dwSize,szFileName,callback).start();
    }


    /**
     * 写文件
     */
    public static Integer writeFile(DataSender sender,int hApplication,long dwOffset,String szFileName,byte[] pbData){
        if(sender==null) throw  new IllegalArgumentException();

        return  new WriteFileTask(sender,hApplication,dwOffset,szFileName,pbData).startTask();
    }

    /**
     * Callback form of writeFile with the same arguments.
     */
    public static void writeFile(DataSender sender,int hApplication,long dwOffset,String szFileName,byte[] pbData,OperationCallback callback){
        if(sender==null) throw  new IllegalArgumentException();

        new WriteFileTask(sender,hApplication,dwOffset,szFileName,pbData,callback).start();
    }


    /**
     * 打开容器
     */
    public static Integer openContainer(DataSender sender,int handle,String sendName,HCONTAINER hcontainer){
        if(sender==null) throw  new IllegalArgumentException();

        return new OpenContainerTask(sender,handle,sendName,hcontainer).startTask();
    }

    /**
     * Callback form; success delivers a BasicReceive.
     */
    public static void openContainer(DataSender sender,int handle,String sendName,ReceiveCallback callback){
        if(sender==null) throw  new IllegalArgumentException();

        new OpenContainerTask(sender,handle,sendName,callback).start();
    }


    /**
     * 关闭容器
     */
    public static Integer closeContainer(DataSender sender, int handle, int containerHandle){

        if(sender==null) throw  new IllegalArgumentException();

        return new CloseContainerTask(sender,handle,containerHandle).startTask();
    }

    /**
     * Callback form of closeContainer.
     */
    public static void closeContainer(DataSender sender, int handle, int containerHandle, OperationCallback callback){
        if(sender==null) throw  new IllegalArgumentException();

        new CloseContainerTask(sender,handle,containerHandle,callback).start();
    }


    /**
     * 枚举容器
     */
    public static Integer enumContainer(DataSender sender, int handle, EnumContainerList enumContainerList){
        if(sender==null) throw  new IllegalArgumentException();

        return new EnumContainerTask(sender,handle,enumContainerList).startTask();
    }

    /**
     * Callback form; the container list arrives as a BasicReceive.
     */
    public static void enumContainer(DataSender sender, int handle, ReceiveCallback callback){
        if(sender==null) throw  new IllegalArgumentException();

        new EnumContainerTask(sender,handle,callback).start();
    }


    /**
     * 删除容器
     */
    public static Integer deleteContainer(DataSender sender, int handle, String containerName){

        if(sender==null) throw  new IllegalArgumentException();

        return new DeleteContainerTask(sender,handle,containerName).startTask();
    }

    /**
     * Callback form of deleteContainer.
     */
    public static void deleteContainer(DataSender sender, int handle, String containerName, OperationCallback callback){
        if(sender==null) throw  new IllegalArgumentException();

        new DeleteContainerTask(sender,handle,containerName,callback).start();
    }


    /**
     * 导入证书
     */
    public static Integer importCertificate(DataSender sender, int handle, int containerHandle, int signFlag, long certLen, byte[] certData){
        if(sender==null) throw  new IllegalArgumentException();

        return new ImportCertificateTask(sender,handle,containerHandle,signFlag,certLen,certData).startTask();
    }

    /**
     * Same arguments plus the callback, forwarded in the same order.
     */
    public static void importCertificate(DataSender sender, int handle, int containerHandle, int signFlag, long certLen, byte[] certData,OperationCallback callback){
        if(sender==null) throw  new IllegalArgumentException();

        new ImportCertificateTask(sender,handle,containerHandle,signFlag,certLen,certData,callback).start();
    }


    /**
     * 导出证书
     */
    public static Integer exportCertificate(DataSender sender,int hApplication,int hContainer,int signFlag,byte[]certData,WrapedInteger certLen){
        if(sender==null) throw  new IllegalArgumentException();

        return new ExportCertificateTask(sender,hApplication,hContainer,signFlag,certData,certLen).startTask();
    }

    /**
     * Callback form; the certificate arrives through ReceiveCallback as a BasicReceive.
     */
    public static void exportCertificate(DataSender sender,int hApplication,int hContainer,int signFlag,ReceiveCallback callback){
        if(sender==null) throw  new IllegalArgumentException();

        new ExportCertificateTask(sender,hApplication,hContainer,signFlag,callback).start();
    }


    /**
     * 使用开发商密钥验证
     */

    public static Integer devAuth(DataSender sender, long handle, byte[] authData,Integer authLength){

        if(sender==null) throw  new IllegalArgumentException();

        return new DevAuthTask(sender,handle,authData,authLength).startTask();
    }

    /**
     * Callback form of devAuth without an explicit length argument.
     */
    public static void devAuth(DataSender sender, int handle, byte[] authData,OperationCallback callback){

        if(sender==null) throw  new IllegalArgumentException();

        new DevAuthTask(sender,handle,authData,callback).start();
    }


    /**
     * 开发商密钥修改
     */
    public static Integer changeDevAuthKey(DataSender sender, String appName, int keyType, String strOldKey, String strNewKey) {

        if(sender==null) throw  new IllegalArgumentException();

        return new ChangeDevAuthKeyTask(sender,appName,keyType,strOldKey,strNewKey).startTask();
    }

    /**
     * Callback form of changeDevAuthKey.
     */
    public static void changeDevAuthKey(DataSender sender, String appName, int keyType, String strOldKey, String strNewKey,OperationCallback callback) {

        if(sender==null) throw  new IllegalArgumentException();

        new ChangeDevAuthKeyTask(sender,appName,keyType,strOldKey,strNewKey,callback).start();
    }

    /**
     * 修改Pin码
     */
    public static Integer changePin(DataSender sender, String appName, long hApplication, int pinType, String oldPin, String newPin, WrapedInteger retryCount){

        if(sender==null) throw  new IllegalArgumentException();

        return new ChangePinTask(sender,hApplication,appName,pinType,oldPin,newPin,retryCount).startTask();
    }

    /**
     * Callback form; same reordering of hApplication and appName when building the task.
     */
    public static void changePin(DataSender sender, String appName, long hApplication, int pinType, String oldPin, String newPin,OperationCallback callback){

        if(sender==null) throw  new IllegalArgumentException();

        new ChangePinTask(sender,hApplication,appName,pinType,oldPin,newPin,callback).start();
    }

    /**
     * Generates an ECC key pair in the given container through GenECCKeyPairTask, passing signFlag
     * and an ECCPUBLICKEYBLOB object to the task, and returns the Integer from startTask().
     */
    public static Integer genECCKeyPair(DataSender sender, int hAppHandle,int hContainer,int signFlag, ECCPUBLICKEYBLOB blog){

        if(sender==null) throw  new IllegalArgumentException();

        return new GenECCKeyPairTask(sender,hAppHandle,hContainer,signFlag,blog).startTask();
    }

    /**
     * Callback form of genECCKeyPair without the public-key blob.
     */
    public static void genECCKeyPair(DataSender sender, int hAppHandle,int hContainer,int signFlag,OperationCallback callback){

        if(sender==null) throw  new IllegalArgumentException();

        new GenECCKeyPairTask(sender,hAppHandle,hContainer,signFlag,callback).start();
    }


    /**
     * 导入ECC密钥对
     */
    public static void importECCKeyPair(DataSender sender,int hApp,int hCon,long version,long symmAlgId,long bits,byte[] encryptedPriKey
            ,byte[] pubKeyX,byte[] pubKeyY,long cipherXLen,byte[] cipherX,long cipherYLen,byte[] cipherY,byte[] cipherHash,long cipherLen,byte[] cipher,OperationCallback callback){
        if(sender==null) throw  new IllegalArgumentException();

        new ImportECCKeyPairTask(sender,hApp,hCon,version,symmAlgId,bits,encryptedPriKey,pubKeyX,pubKeyY,cipherXLen,cipherX,cipherYLen,cipherY,cipherHash,cipherLen,cipher,callback).start();
    }

    /**
     * Blocking form with the same sixteen key fields in the same order.
     */
    public static Integer importECCKeyPair(DataSender sender,int hApp,int hCon,long version,long symmAlgId,long bits,byte[] encryptedPriKey
            ,byte[] pubKeyX,byte[] pubKeyY,long cipherXLen,byte[] cipherX,long cipherYLen,byte[] cipherY,byte[] cipherHash,long cipherLen,byte[] cipher){
        if(sender==null) throw  new IllegalArgumentException();

        return new ImportECCKeyPairTask(sender,hApp,hCon,version,symmAlgId,bits,encryptedPriKey,pubKeyX,pubKeyY,cipherXLen,cipherX,cipherYLen,cipherY,cipherHash,cipherLen,cipher).startTask();
    }


    /**
     * 验证PIN码
     */

    public static Integer verifyPin(DataSender sender, String appName, long handle, int pinType, String pin){

        if(sender==null) throw  new IllegalArgumentException();

        return new VerifyPinTask(sender, appName, handle, pinType, pin).startTask();
    }

    /**
     * Callback form of verifyPin.
     */
    public static void verifyPin(DataSender sender, String appName, long handle, int pinType, String pin,OperationCallback callback){

        if(sender==null) throw  new IllegalArgumentException();

        new VerifyPinTask(sender, appName, handle, pinType, pin,callback).start();
    }



    /**
     * 解锁PIN码
     */
    public static Integer unblockPin(DataSender sender, int to, String appName, String adminPin, String newPin, WrapedInteger longretryCount){

        if(sender==null) throw  new IllegalArgumentException();

        return new UnblockPinTask(sender,to,appName,newPin,adminPin,longretryCount).startTask();
    }


    /**
     * Callback form; arguments are forwarded in the same order as the blocking form, so a change
     * to UnblockPinTask's constructor must be mirrored in both.
     */
    public static void unblockPin(DataSender sender, int to, String appName, String adminPin, String newPin,OperationCallback callback){

        if(sender==null) throw  new IllegalArgumentException();

        new UnblockPinTask(sender,to,appName,newPin,adminPin,callback).start();
    }


    /** ECC算法签名
     *
     */

    public static Integer ECCSignData(DataSender sender, int cbHandle,int contHandle,int pbDettem,byte[] pbData,byte[] uiDataLen,PECCSIGNATUREBLOB pSignaturre){

        if(sender==null) throw  new IllegalArgumentException();

        return new ECCSignDataTask(sender,cbHandle,contHandle,pbDettem,pbData,uiDataLen,pSignaturre).startTask();
    }

    /**
     * Callback form of ECCSignData with the signature blob removed.
     */
    public static void ECCSignData(DataSender sender, int cbHandle, int contHandle, int pbDettem, byte[] pbData, byte[] uiDataLen,OperationCallback callback){

        if(sender==null) throw  new IllegalArgumentException();

        new ECCSignDataTask(sender,cbHandle,contHandle,pbDettem,pbData,uiDataLen,callback).start();
    }


    /** ECC算法验签
     *
     */

    public static Integer ECCVerify(DataSender sender,PECCSIGNATUREBLOB pECCSignatureBlob,ECCPUBLICKEYBLOB pbKeyBloBlob,byte[] pbData){

        if(sender==null) throw  new IllegalArgumentException();

        return new ECCVerifyTask(sender,pECCSignatureBlob,pbKeyBloBlob,pbData,256).startTask();
    }

    /**
     * Takes the signature and public key as raw byte arrays instead of blob objects; the same
     * fixed 256 is passed.
     */
    public static void ECCVerify(DataSender sender,byte[] signature,byte[] ECCPublicKeyBlob,byte[] pbData,OperationCallback callback){

        if(sender==null) throw  new IllegalArgumentException();

        new ECCVerifyTask(sender,signature,ECCPublicKeyBlob,pbData,256,callback).start();
    }


    /** 导入会话密钥
     *
     */

    public static Integer importEccSessionKey(DataSender sender,int hApp,int hCon, long algID,long bit,byte[] pubKeyX
                        ,byte[]pubKX,byte[]priKey,long encryKeyBlobLen,byte[]encryKeyBlob,long pubKL,HANDLE hHandle){
        if(sender==null) throw  new IllegalArgumentException();

        return new ImportEccSessionKeyTask(sender,hApp,hCon,algID,bit,pubKeyX,pubKX,priKey,encryKeyBlobLen,encryKeyBlob,pubKL,hHandle).startTask();
    }

    /**
     * Callback form with the HANDLE holder replaced by the callback; arguments keep the blocking
     * form's order.
     */
    public static void importEccSessionKey(DataSender sender,int hApp,int hCon, long algID,long bit,byte[] pubKeyX
            ,byte[]pubKX,byte[]priKey,long encryKeyBlobLen,byte[]encryKeyBlob,long pubKL,OperationCallback callback){
        if(sender==null) throw  new IllegalArgumentException();

        new ImportEccSessionKeyTask(sender,hApp,hCon,algID,bit,pubKeyX,pubKX,priKey,encryKeyBlobLen,encryKeyBlob,pubKL,callback).startTask();
    }



    /** 导入RSA会话密钥
     *
     */

    public static void importRsaSessionKey(DataSender sender,int hApp,int hCon,long algID,byte[] wrappedKey
                        ,long wrappedKeyLen,OperationCallback callback){
        if(sender==null)throw  new IllegalArgumentException();

        new ImportRsaSessionKeyTask(sender,hApp,hCon,algID,wrappedKey,wrappedKeyLen,callback).startTask();

    }

    /**
     * Blocking form; the HANDLE object goes to the task for the imported key.
     */
    public static Integer importRsaSessionKey(DataSender sender,int hApp,int hCon,long algID,byte[] wrappedKey
                        ,long wrappedKeyLen,HANDLE handle){
        if(sender==null)throw  new IllegalArgumentException();

        return new ImportRsaSessionKeyTask(sender,hApp,hCon,algID,wrappedKey,wrappedKeyLen,handle).startTask();

    }

    /** rsa算法验签
     *
     */
    public static void RSAVerify(DataSender sender,long keyHandle,int hApplication,int hContainer,long algID,byte[] data
                ,long signLen,byte[] dataLen,OperationCallback callback){
        if(sender==null)throw  new IllegalArgumentException();

        new RSAVerifyTask(sender,keyHandle, hApplication,hContainer,algID,data,signLen,dataLen,callback).start();

    }

    /**
     * Blocking form of RSAVerify with the same arguments.
     */
    public static Integer RSAVerify(DataSender sender,long keyHandle,int hApplication,int hContainer,long algID,byte[] data
            ,long signLen,byte[] dataLen){
        if(sender==null)throw  new IllegalArgumentException();

        return new RSAVerifyTask(sender,keyHandle, hApplication,hContainer,algID,data,signLen,dataLen).startTask();

    }


    /** rsa算法签名
     *
     */
    public static Integer rsaSignData(DataSender sender, int cbHandle,int contHandle,int pbDettem,int dwHashAlg,byte[] pbData,byte[] uiDataLen,WrapedInteger uiSignedLen){

        if(sender==null) throw  new IllegalArgumentException();

        return new RSASignDataTask(sender,cbHandle,contHandle,pbDettem,dwHashAlg,pbData,uiDataLen,uiSignedLen).startTask();
    }

    /**
     * Callback form of rsaSignData without the length arguments.
     */
    public static void rsaSignData(DataSender sender, int cbHandle,int contHandle,int pbDettem,int dwHashAlg,byte[] pbData,OperationCallback callback){

        if(sender==null) throw  new IllegalArgumentException();

        new RSASignDataTask(sender,cbHandle,contHandle,pbDettem,dwHashAlg,pbData,callback).start();
    }


    /** 内部ECC私钥解密
     *
     */

    public static Integer innerEccDecrypt(DataSender sender,int hApp,int hCon,long dAlgID,byte[] pubx,byte[] puby,byte[] prikey,long blobLen
                    ,byte[] cipherText,byte[] c,WrapedInteger outLen){
        if(sender==null)throw new IllegalArgumentException();

        return new InnerEccDecryptTask(sender,hApp,hCon,dAlgID,pubx,puby,prikey,blobLen,cipherText,c,outLen).startTask();
    }

    /**
     * The callback form takes algID and the pededid array with idLen and id, while the blocking
     * form takes an ECCPUBLICKEYBLOB and a HANDLE holder instead.
     */
    public static void digestInit(DataSender sender,long keyHandle,int algID,byte[] pededid,long idLen,byte[]id,OperationCallback callback){
        if(sender==null)throw new IllegalArgumentException();

        new DigestInitTask(sender,keyHandle,algID,pededid,idLen,id,callback).start();
    }


    /**
     * Blocking form; the HANDLE object is handed to the task for the digest handle that later
     * digest, digestUpdate and digestFinal calls take as keyHandle.
     */
    public static Integer digestInit(DataSender sender,long keyHandle,ECCPUBLICKEYBLOB pubkeyBlob,long ideNum
            ,byte[]id,HANDLE hHandle){
        if(sender==null) throw new IllegalArgumentException();

        return new DigestInitTask(sender,keyHandle,pubkeyBlob,ideNum,id,hHandle).startTask();
    }

    /**
     * Hashes one whole message in a single step; the result is delivered through the callback.
     */
    public static void digest(DataSender sender,long keyHandle,byte[] message,OperationCallback callback){
        if(sender==null) throw new IllegalArgumentException();

        new DigestTask(sender,keyHandle,message,callback).start();
    }

    /**
     * digstAll and the digstAllLen holder are handed to the task; the caller supplies the array.
     */
    public static Integer digest(DataSender sender,long keyHandle,byte[] message,byte[] digstAll, WrapedInteger digstAllLen){
        if(sender==null) throw new IllegalArgumentException();

        return new DigestTask(sender,keyHandle,message,digstAll,digstAllLen).startTask();
    }

    /**
     * Feeds one chunk of the message. This class does not check that digestInit was called first.
     */
    public static void digestUpdate(DataSender sender,long keyHandle,byte[] message,OperationCallback callback){
        if(sender==null) throw new IllegalArgumentException();

        new DigestUpdateTask(sender,keyHandle,message,callback).start();
    }

    /**
     * Unlike the other blocking methods, this one has no output holder; only the Integer from
     * startTask() comes back.
     */
    public static Integer digestUpdate(DataSender sender,long keyHandle,byte[] message){
        if(sender==null) throw new IllegalArgumentException();

        return new DigestUpdateTask(sender,keyHandle,message).startTask();
    }

    /**
     * The callback form takes a key handle named keyHamdle, used as it stands.
     */
    public static void digestFinal(DataSender sender,long keyHamdle,byte[] buffer,OperationCallback callback){
        if(sender==null) throw new IllegalArgumentException();

        new DigestFinalTask(sender,keyHamdle,buffer,callback).start();
    }

    /**
     * This blocking form takes no key handle, unlike the callback form; buffer and the pulLen
     * holder are handed to the task.
     */
    public static Integer digestFinal(DataSender sender,byte[] buffer,WrapedInteger pulLen){
        if(sender==null) throw new IllegalArgumentException();

        return new DigestFinalTask(sender,buffer,pulLen).startTask();
    }

    /**
     * Callback for operations whose result is reported as a message String rather than a
     * structured object.
     */
    public interface OperationCallback{

        /**
         * Receives the success message produced by the task.
         */
        void onSuccess(String msg);

        /**
         * Receives a status code and a message when the task fails.
         */
        void onFailed(int status_code, String msg);
    }

    /**
     * Callback for operations that return structured data, such as enumerations, opened handles,
     * file contents or certificates.
     */
    public interface ReceiveCallback{

        /**
         * Receives the result as a BasicReceive object.
         */
        void onSuccess(BasicReceive receive);

        /**
         * Same failure shape as OperationCallback: a status code plus a message.
         */
        void onFailed(int status_code, String msg);
    }
}
