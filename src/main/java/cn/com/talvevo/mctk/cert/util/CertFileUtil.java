/*
 * Helpers that find, check, read, parse and delete certificate and key files kept under the cache
 * directory named by PNXConfigConstant.CACHEDIR. SM2 key material can be stored as three split
 * parts named <alias>_1, _2 and _3 with a suffix, which is ".jit" by default and ".doublejit" for
 * the second set. The check methods build those paths with buildFilePathByChdir, and
 * loadSM2SplitFile reads all three parts, joins them through SmSplitFile and parses the result.
 * Each SM2 loader calls SMFileTool.parseSMFile first and only then reads the certificate and
 * private key through SMFileTool's static getters. Certificates alone are read from .cer or
 * .doublecer files into KeyEntry objects, and PKCS#12 data is loaded through PKCS12.
 */
package cn.com.talvevo.mctk.cert.util;

import android.content.Context;
import android.util.Log;

import cn.com.talvevo.android.ida.util.pki.util.SmSplitFile;
import cn.com.talvevo.ida.util.pki.PKIException;
import cn.com.talvevo.ida.util.pki.cert.X509Cert;
import cn.com.talvevo.ida.util.pki.keystore.KeyEntry;
import cn.com.talvevo.ida.util.pki.pkcs.PKCS12;
import cn.com.talvevo.ida.util.pki.util.SMFileTool;
import cn.com.talvevo.mctk.cert.constant.CertConfigConstant;
import cn.com.talvevo.mctk.cert.exception.PNXCertException;
import cn.com.talvevo.mctk.cert.pojo.PubFileVo;
import cn.com.talvevo.mctk.common.constant.PNXConfigConstant;
import cn.com.talvevo.mctk.common.exception.PNXClientException;
import cn.com.talvevo.mctk.common.util.CommonUtil;
import cn.com.talvevo.mctk.common.util.file.FileUtil;
import cn.com.talvevo.mctk.log.config.MLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

/**
 * 证书文件操作相关类
 */
public class CertFileUtil {
    /**
     * 通过文件路径判断文件是否存在
     * 
     * @param filePath
     * @return
     */
    public static boolean isFileExist(String filePath) {
        // True for any existing path, directory or file, since File.exists does not tell them
        // apart.
        return new File(filePath).exists();
    }

    /**
     * 检查SM2证书的3个文件是否存在
     * 
     * @param certName
     * @return
     * @throws PNXCertException 
     */
    public static boolean isSm2SplitFileVerify(String certName)
            throws PNXCertException {
        // Checks only the .jit set; a missing part is reported as an exception, not as false.
        return isSm2SplitFileVerify(certName, ".jit");
    }
    
    public static boolean isSm2SplitFileVerify(String certName, String fileSuffix)
    throws PNXCertException {
        MLog.i("FileUtil isSm2SplitFileExists", "alias:" + certName);
        // Parts are checked in order _1, _2, _3, and the first missing one makes
        // verifySm2SplitFile throw PNXCertException. A true return therefore means all three paths
        // exist, and false is never returned.
        verifySm2SplitFile(buildFilePathByChdir(certName + "_1",
                        fileSuffix));
        verifySm2SplitFile(buildFilePathByChdir(certName + "_2",
                        fileSuffix));
        verifySm2SplitFile(buildFilePathByChdir(certName + "_3",
                        fileSuffix));
        return true;
    }
    
    /**
     * 检查SM2证书是否存在
     * 
     * @param certName
     * @param fileSuffix
     *            后缀
     * @return
     * @throws PNXCertException 
     */
    public static boolean isSm2SplitFileExists(String certName, String fileSuffix)
            throws PNXCertException {
        // Any one part present is enough to enter this branch. The call below then demands all
        // three, so a partial set (say _1 and _2 but no _3) ends in PNXCertException rather than
        // false, while a set with no parts at all returns false.
        if (isFileExist(buildFilePathByChdir(certName + "_1", fileSuffix))
                || isFileExist(buildFilePathByChdir(certName + "_2", fileSuffix))
                || isFileExist(buildFilePathByChdir(certName + "_3", fileSuffix))) {
            MLog.i("FileUtil isSm2SplitFileExists", "alias:" + certName + ",fileSuffix:" + fileSuffix + ", one of exist");
            isSm2SplitFileVerify(certName, fileSuffix);
            return true;
        } else {
            MLog.i("FileUtil isSm2SplitFileExists", "alias:" + certName + ",fileSuffix:" + fileSuffix + ", not exist");
            return false;
        }
    }

    /**
     * 检查SM2证书的3个文件是否存在
     * 
     * @param certName
     * @return
     * @throws PNXCertException 
     */
    public static boolean isSm2SplitFileExists(String certName)
            throws PNXCertException {
        // Checks only the .jit set; isSm2AllSplitFileExists also checks the .doublejit set.
        return isSm2SplitFileExists(certName, ".jit");
    }

    public static void verifySm2SplitFile(String filePath)
            throws PNXCertException {
        // Returns quietly when the path exists. Otherwise it logs the path and throws
        // PNXCertException with code C0100122, which is how the verify methods above report a
        // missing part.
        if (isFileExist(filePath)) {
            return;
        } else {
            MLog.e("FileUtil", "path:" + filePath + "is not exist");
            throw new PNXCertException("C0100122");
        }

    }

    /**
     * 拼接缓存目录下的文件路径
     * 
     * @param fileName
     * @param fileSuffix
     * @return
     */
    public static String buildFilePathByChdir(String fileName, String fileSuffix) {
        // Result is CACHEDIR + separator + fileName + fileSuffix; e.g. fileName "abc_2" with
        // suffix ".jit" gives CACHEDIR/abc_2.jit where the separator is '/'. Nothing is inserted
        // before the suffix, so the suffix must carry its own dot.
        StringBuffer sb = new StringBuffer();
        sb.append(PNXConfigConstant.CACHEDIR);
        sb.append(File.separator);
        sb.append(fileName);
        sb.append(fileSuffix);
        return sb.toString();
    }

    /**
     * 解析SM2证书文件得到KeyEntry
     * 
     * @param pwd
     * @param filePath
     * @return
     */
    public static KeyEntry loadSM2KeyEntry(String pwd, String filePath) {
        // Argument order is swapped here: loadSM2File takes the path first and the password
        // second.
        return loadSM2File(filePath, pwd);
    }

    /**
     * 创建KeyEntry
     * 
     * @param plainPwd
     * @param sm2FilePath
     * @return
     * @throws PNXCertException
     * @throws PNXClientException
     */
    public static KeyEntry loadSM2KeyEntry(String plainPwd, String sm2FilePath,
            Context context, String flag) throws PNXCertException,
            PNXClientException {
        // flag chooses which password form is tried first; see loadSM2File.
        return loadSM2File(sm2FilePath, plainPwd, context, flag);
    }

    public static KeyEntry loadSM2File(String file, String pwd) {
        KeyEntry keyentry = new KeyEntry();
        try {
            // pwd.toString() throws NullPointerException on a null password before any parsing
            // starts.
            SMFileTool.parseSMFile(file, pwd.toString());
            keyentry.setCert(SMFileTool.getCert());
            keyentry.setKey(SMFileTool.getPrvKey());
        } catch (PKIException e) {
            MLog.e("loadSM2File", "May be a wrong password", e);
            // PNXCertException is checked, but this method declares no throws clause. sneakyThrow
            // lets it pass the compiler unchanged, so callers still receive a PNXCertException at
            // run time.
            throw sneakyThrow(new PNXCertException("C0100110", e));
        }
        return keyentry;
    }

    /**
     * 返回最开始的KeyEntry对象
     * 
     * @param file
     * @param pwd
     * @param context
     * @return
     * @throws PNXClientException
     * @throws PNXCertException
     */
    public static KeyEntry loadSM2File(String file, String pwd , Context context, String flag)
            throws PNXClientException, PNXCertException {
        boolean p = false;
        String enfaP = "";
        // With flag "1", the value derived by CommonUtil.genPassWord is tried first and the
        // caller's pwd is kept for the retry. With any other flag, including null, the caller's
        // pwd is tried first and pwd is replaced by the derived value for the retry.
        if("1".equals(flag)){
        	enfaP = CommonUtil.genPassWord(context, pwd);
        }else{
        	 enfaP = pwd;
        	 pwd = CommonUtil.genPassWord(context, pwd);
        }
       
        try {
            SMFileTool.parseSMFile(file, enfaP);
        } catch (Exception pkie) {
            MLog.i("Parse P12 Cert exception",
                    "May be a wrong password or bind is not match,continue find next p12",
                    pkie);
            p = true;
            // 首次解析失败时换另一个密码重试
            try {
                if (p) {
                	MLog.i("againP", "op againP:");
                    SMFileTool.parseSMFile(file, pwd);
                }
            } catch (PKIException e) {
                MLog.e("loadSM2File", "May be a wrong password", e);
                // Only a PKIException from the retry becomes C0100110; an unchecked exception from
                // the retry propagates as it is.
                throw new PNXCertException("C0100110", e);
            }
        }
        // Reached once either attempt has succeeded. Any failure while reading the certificate or
        // key from SMFileTool is also reported as PNXCertException C0100110.
        try {
            KeyEntry keyentry = new KeyEntry();
            keyentry.setCert(SMFileTool.getCert());
            keyentry.setKey(SMFileTool.getPrvKey());
            return keyentry;
        } catch (Exception e) {
            MLog.e("loadSM2File", "May be a wrong password", e);
            throw new PNXCertException("C0100110", e);
        }
    }

    /**
     * 加载SM2证书分割文件
     * 
     * @param certName
     * @param pwd
     * @throws PNXCertException
     * @throws PNXClientException
     */
    public static KeyEntry loadSM2SplitFile(String certName, String pwd ,
    		Context context, String flag) throws PNXCertException ,PNXClientException {
    	//默认为单个证书
      return loadSM2SplitFile(certName, pwd, context, flag, ".jit");
    }

    public static KeyEntry loadSM2SplitFile(String certName, String pwd ,
            Context context, String flag, String fileSuffix) throws PNXCertException ,PNXClientException {
        MLog.i("FileUtil loadSM2SplitFile", "alias:" + certName);
        boolean p = false;
        String enfaP = "";
        // Same password order as in loadSM2File: flag "1" tries the genPassWord value first, and
        // anything else tries pwd first.
        if("1".equals(flag)){
        	enfaP = CommonUtil.genPassWord(context, pwd);
        }else{
        	 enfaP = pwd;
        	 pwd = CommonUtil.genPassWord(context, pwd);
        }
        
        byte[] jitFile1 = null;
        byte[] jitFile2 = null;
        byte[] jitFile3 = null;
        // All three parts must be readable. A missing or unreadable part, for example no _3 file,
        // becomes PNXClientException C0100123 before any parsing happens.
        try {
            // 读取三个分割文件
            jitFile1 = readfile(buildFilePathByChdir(certName + "_1",
                    fileSuffix));
            jitFile2 = readfile(buildFilePathByChdir(certName + "_2",
                    fileSuffix));
            jitFile3 = readfile(buildFilePathByChdir(certName + "_3",
                    fileSuffix));
        } catch (Exception e) {
            throw new PNXClientException("C0100123", e);
        }
        // The byte arrays are passed in _1, _2, _3 order, and the joined bytes are parsed in
        // memory rather than from a path.
        byte[] p12 = SmSplitFile.parseSm2SplitFile(jitFile1, jitFile2,
                jitFile3);
        try {
            SMFileTool.parseSMFile(p12, enfaP);
        } catch (Exception pkie) {
            MLog.e("Parse P12 Cert exception",
                    "May be a wrong password or bind is not match,continue find next p12",
                    pkie);
            p = true;
            // 首次解析失败时换另一个密码重试
            try {
                if (p) {
                	MLog.i("againP", "op againP:");
                    // pwd here holds whichever password form was not used in the first attempt.
                    SMFileTool.parseSMFile(p12, pwd);
                }
            } catch (PKIException e) {
                MLog.e("Parse P12 Cert exception[C0100110]",
                        "May be a wrong password",
                        e);
                throw new PNXCertException("C0100110", e);
            }
        }
        try{
        	 KeyEntry keyentry = new KeyEntry();
             keyentry.setCert(SMFileTool.getCert());
             keyentry.setKey(SMFileTool.getPrvKey());
             return keyentry;
        }catch(Exception e){
        	MLog.e("loadSM2SplitFile", "May be a wrong password", e);
        	// Unlike loadSM2File, a failure to read the certificate or key here is reported as
        	// PNXClientException, while a failed retry above is PNXCertException.
        	throw new PNXClientException("C0100110", e);
        }
       
    }

    public static KeyEntry loadP12File(InputStream p12,
            char[] password) throws PNXClientException {
        PKCS12 pkcs12 = new PKCS12();
        KeyEntry keyentry = new KeyEntry();
        try {
            // load must come before decrypt, and the certificate and private key are read only
            // after decryption. Any PKIException along the way becomes PNXClientException
            // C0100110.
            pkcs12.load(p12);
            pkcs12.decrypt(password);
            keyentry.setCert(pkcs12.getCertificate());
            keyentry.setKey(pkcs12.getPrivateKey());

        } catch (PKIException e) {
            MLog.e("loadP12File", "InputStream May be a wrong password", e);
            throw new PNXClientException("C0100110", e);
        }
        return keyentry;
    }

    public static KeyEntry loadP12File(byte[] sm2EncCert,
            char[] password) throws PNXClientException {
        PKCS12 pkcs12 = new PKCS12();
        KeyEntry keyentry = new KeyEntry();
        try {
            // Same steps as the stream form, with the PKCS#12 data given as a byte array.
            pkcs12.load(sm2EncCert);
            pkcs12.decrypt(password);
            keyentry.setCert(pkcs12.getCertificate());
            keyentry.setKey(pkcs12.getPrivateKey());
        } catch (PKIException e) {
            MLog.e("loadP12File", "May be a wrong password", e);
            throw new PNXClientException("C0100110", e);
        }
        return keyentry;
    }

    /**
     * 同时检查jit，doublejit分割文件是否存在
     * 
     * @return
     * @throws PNXCertException 
     */
    public static boolean isSm2AllSplitFileExists(String alias)
            throws PNXCertException {
        // Both the .jit and .doublejit sets must exist. Because && stops early, the .doublejit set
        // is not checked when no .jit part exists, and false is returned. A partial set in either
        // one throws PNXCertException instead.
        boolean sm2SignleEncFileExists = (isSm2SplitFileExists(alias,
                ".jit"))
                && (isSm2SplitFileExists(alias,
                        ".doublejit"));
        return sm2SignleEncFileExists;
    }

    /**
     * 读取文件
     * 
     * @param path
     * @return
     * @throws IOException
     */
    public static byte[] readfile(String path) throws IOException {

        byte[] buffer = null;
        RandomAccessFile raf;
        raf = new RandomAccessFile(path, "r");
        // The whole file is read into one array sized from the file length, so an empty file gives
        // an empty array.
        buffer = new byte[(int) raf.length()];
        raf.read(buffer);
        raf.close();
        return buffer;
    }

    /**
     * 获取指定路径下公钥文件和认证请求文件内容
     * 
     * @return
     */
    public static List<PubFileVo> getPubFileContent(String filePath,
            String fileType) {
        List<PubFileVo> pubFileVos = new ArrayList<PubFileVo>();

        // Files are picked by FileUtil.loadFilesByEXT. A file that fails to read is logged and
        // skipped, so the list holds only the files read without error and may be empty.
        List<File> pubFiles = FileUtil.loadFilesByEXT(filePath, fileType);
        for (File pubFile : pubFiles) {
            try {
                PubFileVo pubFileVo = getPubFileAttbute(pubFile);
                pubFileVos.add(pubFileVo);
            } catch (Exception e) {
                MLog.e("getPubFileContent",
                        "getPubFileContent",
                        e);
            }
        }
        return pubFileVos;
    }

    /**
     * 获取认证请求内容及其属性，第一行为P10，其后为加密P10
     * 
     * @param file
     * @return
     * @throws IOException
     */
    private static PubFileVo getPubFileAttbute(File file) throws IOException {
        PubFileVo pubFileVo = new PubFileVo();

        String fileName = file.getName();
        pubFileVo.setFileName(fileName);
        String filePath = file.getAbsolutePath();
        pubFileVo.setPath(filePath);

        // The reader is closed in the finally block even when readLine throws.
        BufferedReader bf = new BufferedReader(new FileReader(file));
        try {
        String line;
        int i=0;
        while (true) {
            line = bf.readLine();
            if (line == null) {
                break;
            }
            // Line one becomes P10, and each later line overwrites EncP10. With three lines the
            // third one is kept, and an empty file calls neither setter.
            if(i==0){
                pubFileVo.setP10(line);
            }else{
                pubFileVo.setEncP10(line);
            }
            i=i+1;
        }
        } finally {
            bf.close();
        }
        return pubFileVo;
    }

    /**
     * 检查是否存在一个双证书
     */
    public static boolean isSm2DoubleCert(String alias) {
        // Uses FileUtil's path and existence helpers, not the ones in this class; the result is
        // true only when both <alias>.doublep12 and <alias>.p12 exist.
        String doublep12Path = FileUtil.buildFilePathByChdir(alias,
                ".doublep12");
        String p12Path = FileUtil.buildFilePathByChdir(alias,
                ".p12");
        return FileUtil.isFileExist(doublep12Path)
                && FileUtil.isFileExist(p12Path);
    }

    /*
     * 记录下证书的alias
     */
    public static void recordCertAlias(String alias, String certType) {
        // Writes the shared static CertConfigConstant.CERT_ALIAS, so the last call wins for every
        // reader. SM2 aliases are first passed through FileUtil.convertBase64Biagonal; other
        // types, including a null type, store the alias as given.
        if ("SM2".equals(certType)) {
        	CertConfigConstant.CERT_ALIAS = FileUtil.convertBase64Biagonal(alias);
        } else {
        	CertConfigConstant.CERT_ALIAS = alias;
        }
    }
    
    public static void deleteSignleSplitFile(String certName){
        // Deletes whichever of the three .jit parts exist and skips the absent ones. A failed
        // delete goes unreported because deleteFile drops File.delete's result.
        String splitSignlePath = buildFilePathByChdir(
                certName + "_1",
                ".jit");
        if (isFileExist(splitSignlePath)) {
            CertFileUtil.deleteFile(splitSignlePath);
        }
        String splitSignlePath2 = buildFilePathByChdir(
                certName + "_2",
                ".jit");
        if (isFileExist(splitSignlePath2)) {
            CertFileUtil.deleteFile(splitSignlePath2);
        }
        String splitSignlePath3 = buildFilePathByChdir(
                certName + "_3",
                ".jit");
        if (isFileExist(splitSignlePath3)) {
            CertFileUtil.deleteFile(splitSignlePath3);
        }
    }
    
    public static void deleteDoubleSplitFile(String certName){
        // Same as deleteSignleSplitFile but for the .doublejit set; the .jit parts are left in
        // place.
        String splitDoublePath = buildFilePathByChdir(
                certName + "_1",
                ".doublejit");
        if (isFileExist(splitDoublePath)) {
            CertFileUtil.deleteFile(splitDoublePath);
        }
        String splitDoublePath2 = buildFilePathByChdir(
                certName + "_2",
                ".doublejit");
        if (isFileExist(splitDoublePath2)) {
            CertFileUtil.deleteFile(splitDoublePath2);
        }
        String splitDoublePath3 = buildFilePathByChdir(
                certName + "_3",
                ".doublejit");
        if (isFileExist(splitDoublePath3)) {
            CertFileUtil.deleteFile(splitDoublePath3);
        }
    }
    
    public static void deleteFile(String filePath){
        // File.delete returns false on failure, and that result is discarded here.
        new File(filePath).delete();
    }
    	
    public static KeyEntry [] getDoubleSm2CertEntrys(String[] identifyeds) throws PKIException, FileNotFoundException {
        // Builds one KeyEntry per identifier, in the same order; only the certificate is set,
        // never a key. An empty input gives an empty array.
        KeyEntry []  keyEntrys = new KeyEntry[identifyeds.length];
    		for(int i = 0;i<identifyeds.length;i++){
    		    keyEntrys[i] = new KeyEntry();
    		    // 优先读取.doublecer，不存在时读取.cer
    		    String dcert = FileUtil.buildFilePathByChdir(identifyeds[i],".doublecer");
    		    // Falls back to <id>.cer when <id>.doublecer is absent. If that file is missing
    		    // too, readCert throws FileNotFoundException and the whole call fails, with no
    		    // partial array returned.
    		    if (FileUtil.isFileExist(dcert)
	                    ) {
		             Log.i("getDoubleSm2CertEntrys", ".doublecer, exist");
		             keyEntrys[i].setCert(readCert(dcert));
		      }else{
		          Log.i("getDoubleSm2CertEntrys", ".cer,exist");
		          String dcert1 = FileUtil.buildFilePathByChdir(identifyeds[i],".cer");
		          keyEntrys[i].setCert(readCert(dcert1));
		      }
    		}
    		return keyEntrys;
	}
    
    public static KeyEntry [] getSm2CertEntrys(String[] identifyeds) throws PKIException, FileNotFoundException {
        // Like getDoubleSm2CertEntrys but reads only <id>.cer, with no fallback.
        KeyEntry []  keyEntrys = new KeyEntry[identifyeds.length];
            for(int i = 0;i<identifyeds.length;i++){
                keyEntrys[i] = new KeyEntry();
                String dcert = FileUtil.buildFilePathByChdir(identifyeds[i],".cer");
                keyEntrys[i].setCert(readCert(dcert));
            }
            return keyEntrys;
    }
    
    public static KeyEntry getSm2CertEntry(String identifyed) throws PKIException, FileNotFoundException {
            KeyEntry keyEntry = new KeyEntry();
            // Single-entry form of getSm2CertEntrys; a missing <id>.cer throws
            // FileNotFoundException.
            String dcert = FileUtil.buildFilePathByChdir(identifyed,".cer");
            keyEntry.setCert(readCert(dcert));

            return keyEntry;
    }

    private static X509Cert readCert(String path) throws PKIException, FileNotFoundException {
        // The stream is closed in finally whether or not X509Cert parsing succeeds. A close
        // failure is only logged, so it never replaces the parse result or its exception.
        FileInputStream in = new FileInputStream(path);
        try {
            return new X509Cert(in);
        } finally {
            try {
                in.close();
            } catch (IOException e) {
                MLog.e("readCert", "close failed", e);
            }
        }
    }

    // 抛出受检异常而不需在方法签名中声明
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at run time and checks nothing, so the original Throwable is
        // thrown as it is. The RuntimeException return type only lets callers write throw
        // sneakyThrow(...) so that the compiler sees that path end.
        throw (T) thrown;
    }
}
