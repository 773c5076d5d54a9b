package cn.com.talvevo.mctk.common.handler;

import cn.com.talvevo.ida.util.pki.PKIException;
import cn.com.talvevo.ida.util.pki.keystore.KeyEntry;
import cn.com.talvevo.mctk.cert.exception.PNXCertException;
import cn.com.talvevo.mctk.common.exception.PNXClientException;

import java.io.IOException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.List;

/**
 * This is the back end of the key-entry methods in AbstractCardHandler. Every call is forwarded
 * unchanged, so the exceptions declared here reach that class's callers as they are. The two
 * public-entry lookups take an alias only and no password.
 */
public interface ICommonExtHandler {

    /**
     * 获取所有密钥项列表
     * @return 密钥项列表
     * @throws PKIException 获取失败
     * @throws IOException 加载密钥文件失败
     * @throws KeyStoreException  加载密钥文件失败
     * @throws NoSuchAlgorithmException  加载密钥文件失败
     * @throws UnrecoverableKeyException  加载密钥文件失败
     * @throws CertificateException   加载密钥文件失败
     */
    List<KeyEntry> getKeyEntryList() throws PKIException, IOException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, CertificateException;

    /**
     * 根据别名和私钥口令获取密钥项
     * @param alias 别名
     * @param password  私钥口令
     * @return 密钥项
     * @throws PKIException 获取失败
     * @throws PNXClientException  错误
     */
    KeyEntry getKeyEntry(String alias, String password) throws PKIException, PNXClientException;

    /**
     * 设置私钥口令
     * @param password 私钥口令
     * @throws PNXClientException  错误
     */
    void setPrivateKeyPassWord(String password) throws PNXClientException;

    /**
     * 获取公钥密钥项
     * @param alias 别名
     * @return 公钥密钥项
     * @throws PKIException 获取失败
     * @throws PNXClientException  错误
     */
    KeyEntry getPublicKeyEntry(String alias) throws PKIException, PNXClientException;


    /**
     * 获取公钥加密密钥项目
     * @param alias 别名
     * @return 公钥加密密钥项目
     * @throws PKIException 获取失败
     * @throws PNXClientException  错误
     */
    KeyEntry getPublicEncKeyEntry(String alias) throws PKIException, PNXClientException;


    /**
     * 根据别名和口令查询密钥项
     * @param alias 别名
     * @param password 口令
     * @return 密钥项
     * @throws PKIException 获取失败
     * @throws PNXCertException  错误
     * @throws PNXClientException  错误
     */
    KeyEntry queryKeyEntry(String alias, String password) throws PKIException, PNXCertException, PNXClientException;
}
