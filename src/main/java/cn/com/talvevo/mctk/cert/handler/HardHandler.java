/*
 * Handles certificates on a hardware card by forwarding key generation, certificate import,
 * deletion and PIN management to a HardCardManager. Key-entry lookup and PIN verification are
 * delegated to a HardExtCertHandler. init must create that ext handler before setStorageManager
 * runs, because setStorageManager casts the given manager to HardCardManager and hands it to both
 * objects. For P7b imports, genP10RequestWithSubject writes each P10 request to a cache file with
 * the hard-public suffix. getPubCertFileWithP7b later matches a returned certificate to one of
 * those files by a SHA1 digest of its public key.
 */
package cn.com.talvevo.mctk.cert.handler;

import cn.com.talvevo.android.ida.util.ini.PKIConstant;
import cn.com.talvevo.android.ida.util.pki.keystore.HardCardManager;
import cn.com.talvevo.android.ida.util.pki.keystore.P10RequestData;
import cn.com.talvevo.android.ida.util.pki.keystore.StorageManager;
import cn.com.talvevo.android.ida.util.pki.util.SmSplitFile;
import cn.com.talvevo.ida.util.pki.PKIException;
import cn.com.talvevo.ida.util.pki.cert.X509Cert;
import cn.com.talvevo.ida.util.pki.cipher.JCrypto;
import cn.com.talvevo.ida.util.pki.cipher.JKeyPair;
import cn.com.talvevo.ida.util.pki.cipher.Mechanism;
import cn.com.talvevo.ida.util.pki.cipher.Session;
import cn.com.talvevo.ida.util.pki.encoders.Base64;
import cn.com.talvevo.ida.util.pki.keystore.KeyEntry;
import cn.com.talvevo.mctk.cert.constant.CertConfigConstant;
import cn.com.talvevo.mctk.cert.exception.PNXCertException;
import cn.com.talvevo.mctk.cert.pojo.CertResponse;
import cn.com.talvevo.mctk.cert.pojo.PubFileVo;
import cn.com.talvevo.mctk.cert.util.CertFileUtil;
import cn.com.talvevo.mctk.common.constant.PNXConfigConstant;
import cn.com.talvevo.mctk.common.exception.PNXClientException;
import cn.com.talvevo.mctk.common.handler.AbstractCardHandler;
import cn.com.talvevo.mctk.common.init.PNXClientContext;
import cn.com.talvevo.mctk.log.config.MLog;

import java.io.IOException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

public class HardHandler extends AbstractCardHandler implements ICertHandler {
    /**
     * This field is null until setStorageManager runs and becomes null again after destory.
     */
    private HardCardManager hardCardManager;
    private String TAG=getClass().getSimpleName();
    private static List<KeyEntry> keyEntryList;

    public HardHandler(PNXClientContext context) {
        super(context);
    }

    public void init() {
        // The ext handler is created without a card manager; setStorageManager supplies one later.
        this.extHandler = new HardExtCertHandler();
    }

    public void destory() {
        this.hardCardManager = null;
    }

    public P10RequestData genP10Request(String keyName, String dn, int keyStrength) throws PKIException {
        try {
            return this.hardCardManager.genP10Request(keyName, dn, keyStrength);
        } catch (PKIException e) {
            MLog.e("genP10Request", "PKIException", e);
            throw e;
        }
    }

    public boolean delKeyEntry(String keyName) throws PKIException {
        // The certificate deletion result is only logged. The return value reflects the key-pair
        // deletion alone, so a failed certificate delete followed by a successful key-pair delete
        // still returns true.
        if (this.hardCardManager.DestroyCert(keyName)) {
            MLog.i("delKeyEntry", "del cert ok");
        } else {
            MLog.i("delKeyEntry", "del cert error");
        }
        boolean result = this.hardCardManager.DestroyKeyPair(keyName);
        if (result) {
            MLog.i("delKeyEntry", "del key ok");
        } else {
            MLog.i("delKeyEntry", "del key error");
        }
        return result;
    }

    @Override
    public boolean delKeyEntry(String keyName, String password) throws PKIException, PNXClientException {
        // getKeyEntry verifies the PIN through the ext handler first, so a wrong password throws
        // instead of returning false. False means only that no entry has this alias.
        if (getKeyEntry(keyName, password) == null) {
            return false;
        }
        return delKeyEntry(keyName);
    }

    public boolean changePassword(String keyName, String oldPassword, String newPassword) throws PNXCertException, PNXClientException {
        // The new PIN must be non-null and at least 4 characters long. For example, "123" throws
        // C0100702 without the card being touched. The card's PIN change takes no key name.
        if (newPassword != null && newPassword.length() >= 4) {
            try {
                boolean flag = this.hardCardManager.ChangePin(oldPassword, newPassword);
                return flag;
            } catch (Exception e) {
                MLog.e("changePassword", "changePassword exception", e);
                // A non-PKI exception becomes C0100402 with the cause attached; a PKIException
                // keeps its own code and description.
                if (!(e instanceof PKIException)) {
                    throw new PNXClientException("C0100402", e);
                }
                PKIException pkiException = (PKIException) e;
                throw new PNXClientException(pkiException.getErrCode(), pkiException.getErrDesc());
            }
        }
        throw new PNXCertException("C0100702");
    }

    @Override
    public Session getSession() throws PKIException {
        return JCrypto.getInstance().openSession("JHARD_ANDROID");
    }

    public void saveCert(String keyName, X509Cert cert) throws PKIException {
        this.hardCardManager.ImportCert(keyName, cert);
    }

    public void saveKeyCert(KeyEntry key) throws PKIException {
        // The pair is imported under a fresh random UUID name, not an alias taken from the entry,
        // with the subject DN read from the certificate.
        String keyName = UUID.randomUUID().toString();
        X509Cert cert = key.getCert();
        String dn = cert.getSubject();
        this.hardCardManager.ImportCertKey(keyName, dn, cert.getPublicKey(), key.getKey());
    }

    @Override
    public KeyEntry getKeyEntry(String keyName, String password) throws PKIException, PNXClientException {
        KeyEntry keyEntry = extHandler.getKeyEntry(keyName, password);
        return keyEntry;
    }

    public P10RequestData genUpdatedP10Request(String keyName, String dn, KeyEntry key) throws PKIException {
        return this.hardCardManager.getOldP10Request(keyName, dn, key);
    }

    public void saveDoubleCert(String keyName, X509Cert certSign, X509Cert certEncrypt, String sessionKey, String algorithm, String encPrivKey, boolean isKeyExist, JKeyPair keyPair) throws Exception {
        // When isKeyExist is true, both certificates are imported together with the Base64-decoded
        // encrypted session key and private key. When it is false, only the two certificates are
        // updated under the existing key name.
        if (isKeyExist) {
            HardCardManager hardCardManager = this.hardCardManager;
            //  KeyName,CertSign,CertEccrypt,EncSessionKey,Algorithm,EncPrivateKey,JKeyPair
            hardCardManager.ImportRSADoubleCert(keyName, certSign, certEncrypt, Base64.decode(sessionKey.getBytes()), algorithm, Base64.decode(encPrivKey.getBytes()), keyPair);
            return;
        }
        this.hardCardManager.UpdateRSADoubleCert(keyName, certSign, certEncrypt);
    }



    @Override
    public KeyEntry getSm2KeyEntry(String keyAlias, String subject) throws PKIException, PNXClientException, IOException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, CertificateException {
        // The subject argument is passed on as the card PIN. Under SKF a cached list is used when
        // one is set; otherwise the list is fetched, and the first exact alias match is returned,
        // or null if none matches.
        setPrivateKeyPassWord(subject);
        Iterator<KeyEntry> iterator = null;
        List<KeyEntry> certlist = null;
        String keyInterface = PKIConstant.getJKeyInterface();
        if (CertConfigConstant.KEYINTERFACE_SKF.equals(keyInterface)) {
            if (keyEntryList == null) {
                certlist = getKeyEntryList();
            } else {
                certlist = keyEntryList;
            }
        } else {
            certlist = getKeyEntryList();
        }
        iterator = certlist.iterator();
        while (iterator.hasNext()) {
            KeyEntry entry = (KeyEntry) iterator.next();
            if (entry.getAilas().equals(keyAlias)) {
                return entry;
            }
        }
        return null;
    }

    @Override
    public void saveSM2DoubleCert(String keyAlias, X509Cert eRCert, X509Cert sMCert, byte[] encKey, String randomKey, String algorithm, boolean isSignCert) throws PKIException, IOException {
        // A non-sign request only updates the two certificates. A sign request also imports the
        // encrypted key bytes.
        if (!isSignCert) {
            this.hardCardManager.UpdateDoubleCert(keyAlias, eRCert, sMCert);
        } else {
            this.hardCardManager.ImportDoubleCert(keyAlias, eRCert, sMCert, encKey);
        }
    }

    @Override
    public void saveSM2Cert(String keyAlias, X509Cert eRCert, String randomKey, String algorithm, boolean isSignCert) throws PKIException, PNXCertException, PNXClientException, IOException {
        this.hardCardManager.ImportCert(keyAlias, eRCert);
    }

    @Override
    public P10RequestData genSM2P10Request(String keyAlias, String subject, int keyLength) {
        return null;
    }

    @Override
    public P10RequestData genP10RequestWithSubject(String keyAlias, String subject, int keyLength, String type) throws PKIException, PNXClientException, IOException {
        try {
            // The type argument is used as the card PIN and is verified before the request is
            // generated.
            setPrivateKeyPassWord(type);
            P10RequestData p10RequestData = this.hardCardManager.genP10Request(keyAlias, subject, keyLength);
            // The cache file path is built from the request's CKID and the .hardpub suffix.
            // getPubCertFileWithP7b later finds the request through this file.
            String filePath = CertFileUtil.buildFilePathByChdir(p10RequestData.getCKID(), CertConfigConstant.TMP_PUB_HARD_KEY);
            SmSplitFile.createsm2File(p10RequestData.getP10Request().getBytes(), filePath);
            return p10RequestData;
        }catch (PKIException e) {
            MLog.e("genP10RequestWithSubject", "PKIException", e);
            throw e;
        }
    }

    @Override
    public void saveRsaSignleWithP7b(String keyAlias, X509Cert eRCert, String dn) throws PKIException {
        this.hardCardManager.ImportCert(keyAlias, eRCert);
    }

    @Override
    public void saveSm2SignleWithP7b(String keyAlias, String subject, X509Cert eRCert, String algorithm) throws PKIException {
        this.hardCardManager.ImportCert(keyAlias, eRCert);
    }

    @Override
    public void saveRsaDoubleWithP7b(X509Cert eRCert, X509Cert sMCert, CertResponse response, String dn, String keyName) throws Exception {
        // No key pair is passed here; the session key and the encrypted private key come
        // Base64-decoded from the server response.
        this.hardCardManager.ImportRSADoubleCert(keyName, eRCert, sMCert, Base64.decode(response.getDoubleEncryptedSessionKey().getBytes()), response.getSessionKeyAlg(), Base64.decode(response.getDoubleEncryptedPrivateKey().getBytes()), null);

    }

    @Override
    public void saveSm2DoubleWithP7b(String keyAlias, String subject, X509Cert eRCert, X509Cert sMCert, CertResponse response, String type) throws PKIException, IOException {
        this.hardCardManager.ImportDoubleCert(keyAlias,eRCert,sMCert, Base64.decode(response.getDoubleEncryptedPrivateKey()));
    }

    @Override
    public PubFileVo getPubCertFileWithP7b(X509Cert[] certArray, String type) throws PNXCertException {
        try {
            // A PIN verification failure is rethrown as PNXCertException with the same code and
            // description.
            extHandler.setPrivateKeyPassWord(type);
        } catch (PNXClientException ex) {
            MLog.e(TAG,"getPubCertFileWithP7b",ex);
            throw new PNXCertException(ex.getErrorCode(), ex.getErrorDesc());
        }
        // All cached files with the .hardpub suffix are candidates, one for each P10 request made
        // with genP10RequestWithSubject.
        List<PubFileVo> pubFileList = CertFileUtil.getPubFileContent(PNXConfigConstant.CACHEDIR, CertConfigConstant.TMP_PUB_HARD_KEY);
        PubFileVo pubFileVo = null;
        
        boolean isMatch=false;
        // Certificates are tried in array order, and the first match ends both loops. If computing
        // the digest throws for a pair, that pair is logged and skipped.
        for (X509Cert cert : certArray) {
        	for (PubFileVo pubFile2 : pubFileList) {
        	    try {
				    if ((pubFile2.getP10Alias().equals(getAlias(cert.getPublicKey().getKey())))) {
					   System.out.println("pubFileAlias:"+pubFile2.getP10Alias()+"isMatch");
					   pubFileVo=pubFile2;
					   pubFile2.setCert(cert);
					   // The file name without the suffix becomes both alias fields; for example,
					   // "abc.hardpub" yields "abc".
					   pubFile2.setRepacleAlias(pubFile2.getFileName().replaceAll(CertConfigConstant.TMP_PUB_HARD_KEY, ""));
					   pubFile2.setAlias(pubFile2.getFileName().replaceAll(CertConfigConstant.TMP_PUB_HARD_KEY, ""));
					   isMatch=true;
					   break;
				    }
			      }catch (Exception e) {
			    	  MLog.e("getPubCertFileWithP7b","Exception" , e);
			    	  continue;
			      }
        	}
        	if (isMatch) {
				break;
			}
		}
        // If no certificate matched any pending P10 file, the import fails with C0100111.
        if (pubFileVo == null) {
            throw new PNXCertException("C0100111","\u5bfc\u5165\u8bc1\u4e66\u5931\u8d25,\u5bfc\u5165\u8bc1\u4e66\u4e0ep10\u4e0d\u5339\u914d");
        }
        return pubFileVo;
    }

    private String getAlias(byte[] pubkey) throws PNXCertException {
        try {
            // The software provider is initialized on every call before its session is opened. The
            // alias is the Base64 of a SHA1 digest over the public key bytes, and it must equal
            // the P10 alias stored in the cache file for a match.
            JCrypto.getInstance().initialize("JSOFT_LIB", null);
            Session session = JCrypto.getInstance().
                    openSession("JSOFT_LIB");
            byte[] digest = session.digest((new Mechanism("SHA1")), pubkey);
            return new String(Base64.encode(digest));
        } catch (PKIException e) {
            MLog.e("getAlias", "generate Cert pubkey digest error",e);
            throw new PNXCertException("C0100109", e);
        }
    }

    public void setStorageManager(StorageManager hardCardManager) {
        // This cast fails unless a HardCardManager is passed. init must have run first, because
        // the ext handler is cast and configured here too.
        this.hardCardManager = (HardCardManager) hardCardManager;
        ((HardExtCertHandler) this.extHandler).setHardCardManager((HardCardManager) this.hardCardManager);
    }

    public boolean unblockpincode(String newPin,String puk) throws PKIException {
        // The manager takes the PUK first and the new PIN second, the reverse of this method's
        // parameter order.
        return this.hardCardManager.unblockpincode(puk,newPin);
    }

    public int getPinErrNum() {
        return this.hardCardManager.getPinErrNum();
    }

    public int getAdminErrNum() {
        return this.hardCardManager.getAdminErrNum();
    }


    // 暂不实现
    @Override
    public boolean updateSM2Pwd(KeyEntry keyEntry, String subject, String newSubject) throws PKIException, IOException {
        return false;
    }

    @Override
	public X509Certificate getCert() {
		return null;
	}

	@Override
	public void saveKeyCertWithAlias(KeyEntry key, String alias) {
		
	}
}
