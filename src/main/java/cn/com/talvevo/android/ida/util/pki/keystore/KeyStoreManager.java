/*
 * Manages a Java KeyStore file and SM2 key files for certificate enrollment. It generates key
 * pairs and Base64 PKCS#10 requests through JCrypto sessions on the software library (JSOFT_LIB)
 * or the hardware library (JSJY05B_LIB), then installs issued certificates, PKCS#12 contents,
 * trust chains and envelope-protected encryption keys. Keystore operations share one cycle:
 * openKeyStore loads or creates the store, entries are changed, and store() writes it to the
 * injected output stream or to a new stream on the path. Aliases default to the Base64 SHA-1
 * digest of a public key, so a certificate finds its key by recomputing that digest. Shared state
 * includes the injected file and streams, the entry-password switch and password, and an in-memory
 * map of RC4-encrypted SM2 private keys; genP10Request fills that map and the SM2 setters read it,
 * so both steps must run on the same instance with the same password.
 */
package cn.com.talvevo.android.ida.util.pki.keystore;

import cn.com.talvevo.android.ida.util.pki.pkcs.PKCS12;
import cn.com.talvevo.android.ida.util.pki.util.SmSplitFile;
import cn.com.talvevo.ida.util.pki.PKIException;
import cn.com.talvevo.ida.util.pki.Parser;
import cn.com.talvevo.ida.util.pki.asn1.ASN1EncodableVector;
import cn.com.talvevo.ida.util.pki.asn1.ASN1Sequence;
import cn.com.talvevo.ida.util.pki.asn1.DERBitString;
import cn.com.talvevo.ida.util.pki.asn1.DERInteger;
import cn.com.talvevo.ida.util.pki.asn1.DERNull;
import cn.com.talvevo.ida.util.pki.asn1.DEROctetString;
import cn.com.talvevo.ida.util.pki.asn1.DERSequence;
import cn.com.talvevo.ida.util.pki.asn1.DERSet;
import cn.com.talvevo.ida.util.pki.asn1.pkcs.PKCSObjectIdentifiers;
import cn.com.talvevo.ida.util.pki.asn1.pkcs.pkcs7.RecipientInfo;
import cn.com.talvevo.ida.util.pki.asn1.pkcs.pkcs7.SignedAndEnvelopedData;
import cn.com.talvevo.ida.util.pki.asn1.x509.AlgorithmIdentifier;
import cn.com.talvevo.ida.util.pki.cert.X509Cert;
import cn.com.talvevo.ida.util.pki.cipher.JCrypto;
import cn.com.talvevo.ida.util.pki.cipher.JKey;
import cn.com.talvevo.ida.util.pki.cipher.JKeyPair;
import cn.com.talvevo.ida.util.pki.cipher.Mechanism;
import cn.com.talvevo.ida.util.pki.cipher.Session;
import cn.com.talvevo.ida.util.pki.cipher.param.GenKeyAttribute;
import cn.com.talvevo.ida.util.pki.cipher.softsm.Util;
import cn.com.talvevo.ida.util.pki.encoders.Base64;
import cn.com.talvevo.ida.util.pki.keystore.KeyEntry;
import cn.com.talvevo.ida.util.pki.pkcs.P7B;
import cn.com.talvevo.ida.util.pki.pkcs.PKCS10;
import cn.com.talvevo.ida.util.pki.util.SMFileTool;
import cn.com.talvevo.mctk.log.config.MLog;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 密钥管理类.
 *
 */
public class KeyStoreManager extends StorageManager {
    /**
     * 信任证书ID.
     */
	
    public static final String TRUST_CERT_ID = "trustcertid";
    /**
     * Base64 DER X.509 certificate that is decoded with CertificateFactory and used as a
     * placeholder chain. setKeyEntry needs a certificate chain to store a private key. New key
     * entries therefore carry this certificate until setKeyCertWithSoftLib or
     * setDoubleKeyCertWithSoftLib replaces it with the issued one.
     */
    public static final String tmpCertStr = "MIIC5DCCAk2gAwIBAgIQa6gl/TivVSqXP8dPnZucXDANBgkqhkiG9w0BAQUFADBFMQswCQYDVQQGEwJDTjEMMAoGA1UEChMDSklUMRcwFQYDVQQLEw53d3cuaml0LmNvbS5jbjEPMA0GA1UEAxMGSklUIENBMB4XDTA1MDgxOTA4MTgxOFoXDTI1MDgxNDA4MTgxOFowRTELMAkGA1UEBhMCQ04xDDAKBgNVBAoTA0pJVDEXMBUGA1UECxMOd3d3LmppdC5jb20uY24xDzANBgNVBAMTBkpJVCBDQTCBnzANBgkqhkiG9w0BAQEFAAOBjQAwgYkCgYEApoZCiaMfa8RFFVKZrUP+9QWHNk8c/clRiJIKl2WrUYYnUrL4KVYt7rA8NJdUAA63OM6w4Bd6uVuudGz949p3AkjiY0tOQNMsdsQfZoCdCykvsOazzboY2zTSAzwFZUt33+4nCCsxrxLbqvVSVwuN2x9+VKa327u8+hbYXOq+/JkCAwEAAaOB1DCB0TAfBgNVHSMEGDAWgBTPVrW0/9er9lukYtIum4uhHyzQBzAMBgNVHRMEBTADAQH/MHQGA1UdHwRtMGswQKA+oDykOjA4MQswCQYDVQQGEwJDTjEMMAoGA1UEChMDSklUMQwwCgYDVQQLEwNDUkwxDTALBgNVBAMTBENSTDEwJ6AloCOGIWh0dHA6Ly9qaXRjcmwuaml0LmNvbS5jbi9jcmwxLmNybDALBgNVHQ8EBAMCAf4wHQYDVR0OBBYEFM9WtbT/16v2W6Ri0i6bi6EfLNAHMA0GCSqGSIb3DQEBBQUAA4GBAH3FBD56Hebdyp1dh85vOmbxF/AVckS5aXUSkGlKzXJDOIGtr3mPb0r4m6NSJowDwrYpT+RcezFDacg9o+uLuU/q/9LaI4qmFVP1xISx+LG0liUDNoiySMa4TbV45RpkNOxUasLmhlx6oWXRMxTKuiv357yf0M6zGCuiseqNv6P3";
    
    /**
     * KeyStore type passed to KeyStore.getInstance on every open. It defaults to JKS and can be
     * changed only through setStoreType, which must be called before the first load or store that
     * should use the new type.
     */
    private String sType = "JKS";
    
    /**
     * When true, key entries are protected and read with privateKeyPassWord instead of the
     * keystore password. UserPrivateKeyPassWord is the only method in this class that changes it,
     * and no method sets it back to false.
     */
    private boolean isUserPriKeyPW = false;
    /**
     * Entry password used when isUserPriKeyPW is set. It is also the RC4 key for the in-memory SM2
     * private keys and the password given to generateSmFile. Its default is an empty string.
     */
    private String privateKeyPassWord = "";
    
    /**
     * Optional output stream used for every store() call instead of opening the keystore path.
     * Each writer flushes and closes it after one store, so a second write on the same instance
     * needs a fresh stream set first.
     */
    private FileOutputStream privateFfous = null;
	/**
	 * Optional input stream that openKeyStore reads instead of opening keyStoreFile. It is rewound
	 * to position 0 before each load and is never closed here, so the caller owns it.
	 */
	private FileInputStream privateFin = null;
	/**
	 * Optional file that takes the place of the keyStoreFile argument in existence checks,
	 * directory creation and new-file creation.
	 */
	private File privateFile = null;
    
	/**
	 * Maps a public-key alias to the Base64 of its RC4-encrypted SM2 private key. genP10Request
	 * fills it in its SM2 branch. setSM2KeyCertWithSoftLib, when given no key, and
	 * setDoubleSM2KeyCertWithSoftLib read it back. Entries are never removed, so they last as long
	 * as this instance.
	 */
	private Map<String,String> softSM2Prikey = new HashMap<String, String>();
	
	public void setPrivateFileOutputStream(FileOutputStream fos){
		this.privateFfous = fos;
	}
	public void setPrivateFileInputStream(FileInputStream fin){
		this.privateFin = fin;
	}
	public void setPrivateFile(File privateFile){
		this.privateFile = privateFile;
	}
    
    /**
	 * 设置用户的私钥保护密码.
	 */
	public void setPrivateKeyPassWord(String pw){
		// Set this before generating an SM2 request. The same value must still be in place when
		// the key is later decrypted from softSM2Prikey, because it is used as the RC4 key both
		// ways.
		this.privateKeyPassWord = pw;
	}
	/**
	 * 清除用户的私钥保护密码.
	 */
	public void ClearPrivateKeyPassWord(){
		// After clearing, the RC4 key becomes the bytes of an empty string. SM2 keys cached
		// earlier under another password can then no longer be decrypted correctly.
		this.privateKeyPassWord = "";
	}
    
    /**
	 * 使用私钥保护密码作为密钥条目的密码.
	 */
	public void UserPrivateKeyPassWord(){
		// This is a one-way switch. From here on, every setKeyEntry and getKey that honours the
		// flag uses privateKeyPassWord, and getKeyEntry/getKeyEntryList stop reading private keys.
		this.isUserPriKeyPW = true;
	}

    /**
     * 生成密钥对及P10请求并保存密钥到KEYSTORE文件.
     *
     * @param keyLib       密码库
     * @param keyNum       密钥索引
     * @param keyStoreFile keyStore文件
     * @param keyStorePwd  keystore密码
     * @param subject      P10请求主体
     * @param keyType      密钥类型参数
     * @param keySize      密钥长度
     * @return Base64编码的P10请求
     * @throws PKIException
     * @throws IOException
     * @throws KeyStoreException
     * @throws NoSuchAlgorithmException
     * @throws CertificateException
     */
    private String genP10Request(String keyLib, int keyNum, String keyStoreFile,
                                 String keyStorePwd,
                                 String subject, String keyType, int keySize)
            throws PKIException, IOException, KeyStoreException,
            NoSuchAlgorithmException, CertificateException {
        // The steps are: open a session on keyLib, pick the key-pair and signature mechanisms,
        // generate the pair, and build the request. Then either write a brand-new keystore
        // (non-SM2) or cache the RC4-encrypted SM2 private key in memory. The Base64 request bytes
        // are returned as a String.
        Session session = openSession(keyLib);
        Mechanism keyPairGenMech = null;
        String sigAlg = null;
        // keyType is matched case-insensitively. RSA, DSA and SM2 get their own mechanism and
        // SHA1/SM3 signature algorithm. Any other value, including a misspelling, falls through to
        // ECDSA with SHA1withECDSA.
        if (keyType.equalsIgnoreCase("RSA")) {
            keyPairGenMech = new Mechanism("RSA");
            sigAlg = "SHA1withRSAEncryption";
        } else if (keyType.equalsIgnoreCase("DSA")) {
            keyPairGenMech = new Mechanism("DSA");
            sigAlg = "SHA1withDSA";
        } else if (keyType.equalsIgnoreCase("SM2")) {
            keyPairGenMech = new Mechanism("SM2");
            sigAlg = "SM3withSM2Encryption";
        } else {
            keyPairGenMech = new Mechanism("ECDSA");
            sigAlg = "SHA1withECDSA";
        }
        JCrypto.getInstance().initialize("JSOFT_LIB", null);

        // For the hardware library, the key is bound to device slot keyNum and marked as not
        // exportable. The software library gets no extra parameters.
        if (keyLib.equalsIgnoreCase("JSJY05B_LIB")) {
            GenKeyAttribute param = new GenKeyAttribute();
            param.setKeyNum(keyNum);
            param.setIsExport(false);
            keyPairGenMech.setParam(param);
        }
        JKeyPair keyPair = session.generateKeyPair(keyPairGenMech, keySize);

        JKey pub = keyPair.getPublicKey();
        JKey pri = keyPair.getPrivateKey();
        PKCS10 pkcs10 = new PKCS10(session);
        // The PKCS#10 request is signed with the new private key over the new public key and
        // subject, with no extra attributes (null). The library returns it already Base64-encoded.
        byte[] req = pkcs10.generateCertificationRequestData_B64(sigAlg,
                subject, pub, null, pri);

        // Only non-SM2 keys are persisted to a JKS-style keystore here. SM2 keys skip the file
        // entirely and are kept encrypted in softSM2Prikey.
        if (!keyType.equalsIgnoreCase("SM2")) {
            File keyStore;
            // privateFile, when set, wins over the keyStoreFile path for the file that gets
            // created.
            if (privateFile != null) {
                keyStore = privateFile;
            } else {
                keyStore = new File(keyStoreFile);
            }
        	// Parent directories are created only when the file is missing. createNewFile is then
        	// a no-op if the file already exists.
        	if (!keyStore.exists() && !keyStore.getAbsoluteFile().getParentFile().exists()) {
        		keyStore.getAbsoluteFile().getParentFile().mkdirs();
				}
        	keyStore.createNewFile();

        	// The store is loaded empty instead of from disk. Storing it below therefore replaces
        	// any earlier contents of the keystore file with just the one new entry.
        	KeyStore ks = KeyStore.getInstance(this.sType);
        	ks.load(null, null);
        	CertificateFactory cf = CertificateFactory.getInstance("X.509");
        	// Decodes the placeholder certificate so the private key can be stored with a
        	// one-element chain.
        	byte[] cert = Base64.decode(tmpCertStr.getBytes());
        	ByteArrayInputStream bais = new ByteArrayInputStream(cert);
        	Certificate c = cf.generateCertificate(bais);

        	// Only the software library yields a private key that can be exported into the
        	// keystore, under the public-key alias. For the hardware library the key stays in the
        	// device, and only the placeholder certificate is stored, under the subject in lower
        	// case.
        	if (keyLib.equalsIgnoreCase("JSOFT_LIB")) {
				PrivateKey pk = Parser.convertPrivateKey((JKey) pri);
				ks.setKeyEntry(getAlias(pub), pk, this.isUserPriKeyPW ? this.privateKeyPassWord.toCharArray() : keyStorePwd.toCharArray(),
						new Certificate[] { c });
			}else{
				ks.setCertificateEntry(subject.toLowerCase(), c);
			}
        	
			FileOutputStream ksFos = null;
			// The injected stream, if any, receives the keystore bytes. Otherwise a new stream
			// truncates and rewrites the chosen file.
			if(this.privateFfous == null){
				ksFos = new FileOutputStream(keyStore);
			}else{
				ksFos = this.privateFfous;
			}
        
        	// The store-level integrity password is always keyStorePwd, even when the entry itself
        	// is protected with privateKeyPassWord.
        	ks.store(ksFos, keyStorePwd.toCharArray());
        	ksFos.flush();
        	ksFos.close();
        } else {
            // SM2私钥以RC4加密后暂存在内存中
            String keyAlias = getAlias(pub);
            // The raw SM2 private key bytes are RC4-encrypted with privateKeyPassWord as the key,
            // Base64-encoded, and cached under the public-key digest alias.
            // setSM2KeyCertWithSoftLib or setDoubleSM2KeyCertWithSoftLib later recomputes that
            // alias from the issued certificate to find the key.
            JKey rc4Key = new JKey("RC4",
                    this.privateKeyPassWord.getBytes());
            byte[] encPriKey = session.encrypt(new Mechanism("RC4"), rc4Key, pri.getKey());
        	String b64PriKey = new String(Base64.encode(encPriKey));
            softSM2Prikey.put(keyAlias, b64PriKey);
        }
        return new String(req);
    }

    /**
     * 生成密钥对及P10请求并将密钥/证书放至KEYSTORE文件中(软件实现).
     *
     * @param keyStoreFile keyStore文件
     * @param keyStorePwd  keyStore密码
     * @param subject      P10请求主体
     * @param keyType      密钥类型
     * @param keySize      密钥长度
     * @return Base64编码的P10请求
     * @throws PKIException
     * @throws IOException
     * @throws KeyStoreException
     * @throws NoSuchAlgorithmException
     * @throws CertificateException
     */
    public String genP10RequestWithSoftLib(String keyStoreFile, String keyStorePwd, 
                                           String subject, String keyType, int keySize) 
                                           throws PKIException, IOException, 
    									   KeyStoreException, NoSuchAlgorithmException, CertificateException{
    	// Software variant: key slot 0 is passed but ignored, because only the hardware library
    	// uses keyNum.
    	return genP10Request("JSOFT_LIB", 0, keyStoreFile, keyStorePwd, subject, keyType, keySize);
    }

    /**
     * 生成密钥对及P10请求并将密钥/证书放至KEYSTORE文件中(硬件实现).
     *
     * @param keyNum       密钥索引
     * @param keyStoreFile keyStore文件
     * @param keyStorePwd  keyStore密码
     * @param subject      P10请求主体
     * @param keyType      密钥类型
     * @param keySize      密钥长度
     * @return Base64编码的P10请求
     * @throws PKIException
     * @throws IOException
     * @throws KeyStoreException
     * @throws NoSuchAlgorithmException
     * @throws CertificateException
     */
    public String genP10RequestWithHardLib(int keyNum, String keyStoreFile, String keyStorePwd,
                                           String subject, String keyType, int keySize)
            throws PKIException, IOException, KeyStoreException,
            NoSuchAlgorithmException, CertificateException {
    	// Hardware variant: the key pair is generated in slot keyNum and cannot be exported. Only
    	// a placeholder certificate entry is written to the keystore.
    	return genP10Request("JSJY05B_LIB", keyNum, keyStoreFile, keyStorePwd, subject, keyType, keySize);
    }  
    
    public String genP10Request4UpdateWithHardLib(int keyNum, String keyStoreFile, String keyStorePwd,
            String subject, String keyType, int keySize)
            throws Exception {
    	// Renewal request on the hardware library. The argument order changes here because
    	// genP10Request4Update takes subject last.
    	return genP10Request4Update("JSJY05B_LIB", keyNum, keyStoreFile, keyStorePwd, 
        		 keyType, keySize, subject);
    }
    
    public String genP10Request4UpdateWithSoftLib( String keyStoreFile, String keyStorePwd,
                                           String subject, String keyType, int keySize)
            throws Exception {
    	// Renewal request on the software library. The new key is added to the existing keystore
    	// instead of replacing the file.
    	return genP10Request4Update("JSOFT_LIB", 0, keyStoreFile, keyStorePwd, 
        		 keyType, keySize, subject);
    }
    
    
    /**
     * 删除指定的别名及相应密钥
     * @param keyStoreFile
     * @param keyStorePwd
     * @param alias
     * @param encCetAlias 加密证书别名后缀
     * @return
     * @throws Exception
     */
    public boolean delAlias(String keyStoreFile, String keyStorePwd, 
    		String alias,String encCetAlias) throws Exception{
    	// Removes the entry named alias and, if present, its companion entry alias+encCetAlias.
    	// The latter is the naming used for encryption-key entries by the double-certificate
    	// setters. The store is then written back.
    	File keyStore;
    	if (this.privateFile != null) {
    		keyStore = this.privateFile;
    	} else {
    		keyStore = new File(keyStoreFile);
    	}
    	// Only the parent directory is checked here. openKeyStore creates the file itself when it
    	// is missing, which would leave an empty store to delete from.
    	if (!keyStore.getAbsoluteFile().getParentFile().exists()) {
            throw new Exception("keyStore file [" + keyStoreFile +
                    "] doesn't exists. please select a correct keyStore file to execute update.");
        }
        KeyStore ks = openKeyStore(keyStoreFile, keyStorePwd);
        
        ks.deleteEntry(alias);
        
        MLog.i("delAlias", "alias:"+alias+" ,del success");
        
        // The encryption-certificate entry is found by appending the suffix to the signing alias.
        // For example, alias "Ab=" with suffix "_enc" gives "Ab=_enc". It is deleted only if it
        // exists.
        String encCertAlias = alias + encCetAlias;
        if(ks.containsAlias(encCertAlias)){
        	ks.deleteEntry(encCertAlias);
        	MLog.i("delAlias", "encCertAlias:"+encCertAlias+",del success");
        }
        
        // Same output choice as elsewhere: the injected stream is closed after this single store.
        FileOutputStream ksFos = null;
		if(this.privateFfous == null){
			ksFos = new FileOutputStream(keyStore);
		}else{
			ksFos = this.privateFfous;
		}
    
    	ks.store(ksFos, keyStorePwd.toCharArray());
    	ksFos.flush();
    	ksFos.close();
    	
    	return true;
    }
    /**
     * 生成用于更新的P10请求并写入KeyStore
     * @param keyLib
     * @param keyNum
     * @param keyStoreFile
     * @param keyStorePwd
     * @param keyType
     * @param keySize
     * @param subject
     * @return
     * @throws Exception
     */
    private String genP10Request4Update(String keyLib, int keyNum, String keyStoreFile,
            String keyStorePwd, String keyType, int keySize, String subject)
            	throws Exception {
    
    	// Works like genP10Request, but it requires the keystore directory to exist and loads the
    	// existing store instead of creating an empty one. So earlier entries survive and the new
    	// key is added next to them.
    	Session session = openSession(keyLib);
    	Mechanism keyPairGenMech = null;
    	String sigAlg = null;
    	if(keyType.equalsIgnoreCase("RSA")) {
    		keyPairGenMech = new Mechanism("RSA");
    		sigAlg = "SHA1withRSAEncryption";
    	} else if(keyType.equalsIgnoreCase("DSA")) {
    		keyPairGenMech = new Mechanism("DSA");
   	     	sigAlg = "SHA1withDSA";
    	} else if (keyType.equalsIgnoreCase("SM2")) {
			keyPairGenMech = new Mechanism("SM2");
			sigAlg = "SM3withSM2Encryption";
		} else {
    		keyPairGenMech = new Mechanism("ECDSA");
   	     	sigAlg = "SHA1withECDSA";
    	}
    	// Hardware keys are bound to slot keyNum and marked non-exportable, as in the initial
    	// request.
    	if (keyLib.equalsIgnoreCase("JSJY05B_LIB")) {
    		GenKeyAttribute param = new GenKeyAttribute();
    		param.setKeyNum(keyNum);
    		param.setIsExport(false);
    		keyPairGenMech.setParam(param);
    	}
    	JKeyPair keyPair = session.generateKeyPair(keyPairGenMech, keySize);
    
    	JKey pub = keyPair.getPublicKey();
    	JKey pri = keyPair.getPrivateKey();
    	PKCS10 pkcs10 = new PKCS10(session);
    	byte[] req = pkcs10.generateCertificationRequestData_B64(sigAlg,
    		subject, pub, null, pri);
    	
    	//写入KeyStore
    	File keyStore;
		if (this.privateFile != null) {
			keyStore = this.privateFile;
		} else {
			keyStore = new File(keyStoreFile);
		}
		// The parent directory must already exist, which signals an enrolled installation.
		// Otherwise an exception is thrown before anything is written.
		if (!keyStore.getAbsoluteFile().getParentFile().exists()) {
			throw new Exception("keyStore file [" + keyStoreFile
					+ "] doesn't exists. please select a correct keyStore file to execute update.");
		}
    	// The existing entries are loaded so they are kept when the store is written back below.
    	KeyStore ks = openKeyStore(keyStoreFile, keyStorePwd);
    
    	//软件库时保存私钥
    	if (keyLib.equalsIgnoreCase("JSOFT_LIB")) {
    		// Only the software library produces an exportable private key. For the hardware
    		// library the store is rewritten unchanged, and the request alone is the result.
    		PrivateKey pk = Parser.convertPrivateKey((JKey) pri);
    		CertificateFactory cf = CertificateFactory.getInstance("X.509");
    		byte[] cert = Base64.decode(tmpCertStr.getBytes());
    		ByteArrayInputStream bais = new ByteArrayInputStream(cert);
    		Certificate c = cf.generateCertificate(bais);
    		X509Cert x509cert = new X509Cert(cert);
    
    		String alias = getAlias(pub);
    
    		//删除重复alias
    		Enumeration<String> aliass = ks.aliases();
    		// Any existing key entry with the same digest alias is removed first, so a key that
    		// was generated again replaces the old one. Certificate entries with that alias are
    		// left to setKeyEntry.
    		while (aliass.hasMoreElements()) {
    			String forAlias = aliass.nextElement();
    			if (ks.isKeyEntry(forAlias) && forAlias.equals(alias)) {
    				ks.deleteEntry(alias);
				}
			}
			// The new key is stored with the placeholder chain until the renewed certificate is
			// installed.
			ks.setKeyEntry(alias, pk,
					this.isUserPriKeyPW ? this.privateKeyPassWord.toCharArray() : keyStorePwd.toCharArray(),
					new Certificate[] { c });
    	}
    	// Writing happens for both libraries, so a hardware renewal still rewrites the loaded
    	// store.
    	FileOutputStream ksFos = null;
		if(this.privateFfous == null){
			ksFos = new FileOutputStream(keyStore);
		}else{
			ksFos = this.privateFfous;
		}
    
    	ks.store(ksFos, keyStorePwd.toCharArray());
    	ksFos.flush();
    	ksFos.close();
    
    	// Returns the Base64 PKCS#10 request, not the key.
    	return new String(req);
    }

    /**
     * 密钥证书链方式保存.
     * 1.用私钥签名并验签，找出与密钥匹配的证书.
     * 2.其余证书作为信任证书保存.
     *
     * @param keyStoreFile keyStore文件
     * @param keyStorePwd  keyStore密码
     * @param key          导入的密钥
     * @param certs        导入的证书链
     * @return 保存的密钥条目
     * @throws PKIException
     * @throws IOException
     * @throws KeyStoreException
     * @throws NoSuchAlgorithmException
     * @throws CertificateException
     */
    public KeyEntry addKeyCertWithPfx(String keyStoreFile,
                                     String keyStorePwd,
                                     JKey key,
                                     X509Cert certs[])
            throws PKIException, IOException, KeyStoreException,
            NoSuchAlgorithmException, CertificateException{
    	
    	// Imports a PKCS#12 private key and its chain into the existing keystore. It finds the
    	// leaf certificate by signing a test string with the key, stores the key under the leaf's
    	// public-key digest alias, adds the other certificates as trusted entries, and returns a
    	// KeyEntry describing the stored key.
    	X509Cert leafCert = null;
        X509Cert[] rootCerts = null;

        // A null array leaves leafCert null and ends in the CertificateException below.
        if (certs != null) {
            if (certs.length >= 2) {
                rootCerts = new X509Cert[certs.length - 1];
                Session session = openSession("JSOFT_LIB");
                int index = 0;
                // With two or more certificates, each one is tested. For example, with [root,
                // intermediate, user], only user verifies, so leafCert=user and rootCerts=[root,
                // intermediate]. If several verify, the last one wins. If none verify, rootCerts
                // holds the first n-1 certificates and the last one is dropped.
                for (int i = 0; i < certs.length; i++) {
                    JKey nk = certs[i].getPublicKey();
                    Mechanism mechanism;
                    if (nk.getKeyType().equals(
                            "RSA_Public")) {
                        mechanism = new Mechanism("SHA1withRSAEncryption");
                    } else {
                        mechanism = new Mechanism("SHA1withECDSA");
                    }
                    // The key is proven to match a certificate by signing the fixed text "DEMO"
                    // with the private key and verifying the signature with the certificate's
                    // public key. RSA certificates use SHA1withRSAEncryption, and every other key
                    // type uses SHA1withECDSA.
                    byte[] plainText = "DEMO".getBytes();
                    byte[] sd = session.sign(mechanism, key, plainText);
                    boolean b = session.verifySign(mechanism, nk, plainText, sd);
                    if (b) {
                        leafCert = certs[i];
                    } else if (index < rootCerts.length) {
                        rootCerts[index] = certs[i];
                        index++;
                    }
                }
            } else {
                // A single certificate is taken as the leaf without the signature check.
                leafCert = certs[0];
            }
        }else{
        	leafCert = null;
        }

        if (leafCert == null) {
        	throw new CertificateException("no certificate matches the private key");
        }
        // The existing store is loaded, so other entries stay unless their alias collides.
        KeyStore ks = openKeyStore(keyStoreFile, keyStorePwd);
        leafCert.getSubject().toLowerCase();
        PrivateKey pk = Parser.convertPrivateKey((JKey) key);
        Certificate c = convert2JavaCert(leafCert);
        // The alias is the Base64 SHA-1 digest of the leaf public key, which is the same alias
        // genP10Request used for this key.
        String alias = getAlias(leafCert.getPublicKey());
        Enumeration aliass = ks.aliases();
        // A key entry already under this alias is deleted before the new one is set. A certificate
        // entry with the same alias is left for setKeyEntry to overwrite.
        while (aliass.hasMoreElements()) {
			String forAlias = (String) aliass.nextElement();
			if (ks.isKeyEntry(forAlias) && forAlias.equals(alias)) {
				ks.deleteEntry(alias);
			}
		}
        ks.setKeyEntry(alias, pk, this.isUserPriKeyPW ? this.privateKeyPassWord.toCharArray() : keyStorePwd.toCharArray(), new Certificate[] {c});
        // Trusted certificates are written into the same loaded store so that a single store()
        // call saves everything.
        if(rootCerts != null){
        	// 信任证书随密钥条目一并保存
        	putTrustCerts(ks, rootCerts);
        }
        // This writes to the keyStoreFile path, not privateFile, unless an output stream was
        // injected.
        FileOutputStream ksFos = null;
		if(this.privateFfous == null){
			ksFos = new FileOutputStream(keyStoreFile);
		}else{
			ksFos = this.privateFfous;
		}
        ks.store(ksFos, keyStorePwd.toCharArray());
        ksFos.flush();
        ksFos.close();
        
        // The returned entry holds the original JKey and the X509Cert leaf, not the converted Java
        // types.
        KeyEntry entry = new KeyEntry();
        entry.setAilas(alias);
        entry.setKey(key);
        entry.setCert(leafCert);
        
        return entry;
    }
    
    
    /**
     * 密钥证书链方式保存(指定别名).
     * 1.用私钥签名并验签，找出与密钥匹配的证书.
     * 2.其余证书作为信任证书保存.
     *
     * @param keyStoreFile keyStore文件
     * @param keyStorePwd  keyStore密码
     * @param key          导入的密钥
     * @param certs        导入的证书链
     * @param alias        保存使用的别名
     * @return 保存的密钥条目
     * @throws PKIException
     * @throws IOException
     * @throws KeyStoreException
     * @throws NoSuchAlgorithmException
     * @throws CertificateException
     */
    public KeyEntry addKeyCertWithPfxWithalias(String keyStoreFile,
                                     String keyStorePwd,
                                     JKey key,
                                     X509Cert certs[], String alias)
            throws PKIException, IOException, KeyStoreException,
            NoSuchAlgorithmException, CertificateException{
    	
    	// Same leaf search and trust-chain handling as addKeyCertWithPfx, but the key entry is
    	// stored under the caller's alias instead of the public-key digest.
    	X509Cert leafCert = null;
        X509Cert[] rootCerts = null;

        if (certs != null) {
            if (certs.length >= 2) {
                rootCerts = new X509Cert[certs.length - 1];
                Session session = openSession("JSOFT_LIB");
                int index = 0;
                for (int i = 0; i < certs.length; i++) {
                    JKey nk = certs[i].getPublicKey();
                    Mechanism mechanism;
                    if (nk.getKeyType().equals(
                            "RSA_Public")) {
                        mechanism = new Mechanism("SHA1withRSAEncryption");
                    } else {
                        mechanism = new Mechanism("SHA1withECDSA");
                    }
                    byte[] plainText = "DEMO".getBytes();
                    byte[] sd = session.sign(mechanism, key, plainText);
                    boolean b = session.verifySign(mechanism, nk, plainText, sd);
                    if (b) {
                        leafCert = certs[i];
                    } else if (index < rootCerts.length) {
                        rootCerts[index] = certs[i];
                        index++;
                    }
                }
            } else {
                leafCert = certs[0];
            }
        }else{
        	leafCert = null;
        }

        if (leafCert == null) {
        	throw new CertificateException("no certificate matches the private key");
        }
        KeyStore ks = openKeyStore(keyStoreFile, keyStorePwd);
        leafCert.getSubject().toLowerCase();
        PrivateKey pk = Parser.convertPrivateKey((JKey) key);
        Certificate c = convert2JavaCert(leafCert);

        	// A key entry already present under the given alias is replaced. Other entries are
        	// left untouched.
        	Enumeration aliass = ks.aliases();
    		while (aliass.hasMoreElements()) {
    			String forAlias = (String) aliass.nextElement();
    			if (ks.isKeyEntry(forAlias) && forAlias.equals(alias)) {
    				ks.deleteEntry(alias);
    			}
			}
			ks.setKeyEntry(alias, pk, this.isUserPriKeyPW ? this.privateKeyPassWord.toCharArray() : keyStorePwd.toCharArray(), new Certificate[] {c});
			
        if(rootCerts != null){
        	// 信任证书随密钥条目一并保存
        	putTrustCerts(ks, rootCerts);
        }
        FileOutputStream ksFos = null;
		if(this.privateFfous == null){
			ksFos = new FileOutputStream(keyStoreFile);
		}else{
			ksFos = this.privateFfous;
		}
        ks.store(ksFos, keyStorePwd.toCharArray());
        ksFos.flush();
        ksFos.close();
        
        KeyEntry entry = new KeyEntry();
        entry.setAilas(alias);
        entry.setKey(key);
        entry.setCert(leafCert);
        
        return entry;
    }
    

    /**
     * 密钥证书链方式保存, 先清空KeyStore中已有的条目.
     * 1.用私钥签名并验签，找出与密钥匹配的证书.
     * 2.其余证书作为信任证书保存.
     *
     * @param keyStoreFile keyStore文件
     * @param keyStorePwd  keyStore密码
     * @param key          导入的密钥
     * @param certs        导入的证书链
     * @throws PKIException
     * @throws IOException
     * @throws KeyStoreException
     * @throws NoSuchAlgorithmException
     * @throws CertificateException
     */
    private void setKeyCertWithPfx(String keyStoreFile,
                                       String keyStorePwd,
                                       JKey key,
                                       X509Cert certs[])
            throws PKIException, IOException, KeyStoreException,
            NoSuchAlgorithmException, CertificateException{
    	
    	// Same leaf search as addKeyCertWithPfx, but every existing entry is deleted first. The
    	// keystore then holds only this key and its chain's trusted certificates.
    	X509Cert leafCert = null;
        X509Cert[] rootCerts = null;

        if (certs != null) {
            if (certs.length >= 2) {
                rootCerts = new X509Cert[certs.length - 1];
                Session session = openSession("JSOFT_LIB");
                int index = 0;
                for (int i = 0; i < certs.length; i++) {
                    JKey nk = certs[i].getPublicKey();
                    Mechanism mechanism;
                    if (nk.getKeyType().equals(
                            "RSA_Public")) {
                        mechanism = new Mechanism("SHA1withRSAEncryption");
                    } else {
                        mechanism = new Mechanism("SHA1withECDSA");
                    }
                    byte[] plainText = "DEMO".getBytes();
                    byte[] sd = session.sign(mechanism, key, plainText);
                    boolean b = session.verifySign(mechanism, nk, plainText, sd);
                    if (b) {
                        leafCert = certs[i];
                    } else if (index < rootCerts.length) {
                        rootCerts[index] = certs[i];
                        index++;
                    }
                }
            } else {
                leafCert = certs[0];
            }
        }else{
        	leafCert = null;
        }

        if (leafCert == null) {
        	throw new CertificateException("no certificate matches the private key");
        }
        KeyStore ks = openKeyStore(keyStoreFile, keyStorePwd);
        // Clears every entry, key and certificate alike, before the imported key is added.
        Enumeration as = ks.aliases();
        while (as.hasMoreElements()) {
        	String alias_del = (String) as.nextElement();
            ks.deleteEntry(alias_del);
        }
        leafCert.getSubject().toLowerCase();
        PrivateKey pk = Parser.convertPrivateKey((JKey) key);
        // The key is stored under getAlias(leafCert), which is the digest of the leaf's public
        // key.
        Certificate c = convert2JavaCert(leafCert);
        //以公钥摘要作为别名保存密钥和证书
        ks.setKeyEntry(getAlias(leafCert), pk, this.isUserPriKeyPW ? this.privateKeyPassWord.toCharArray() : keyStorePwd.toCharArray(), new Certificate[] {c});
        if(rootCerts != null){
        	// 信任证书随密钥条目一并保存
        	putTrustCerts(ks, rootCerts);
        }
        FileOutputStream ksFos = null;
		if(this.privateFfous == null){
			ksFos = new FileOutputStream(keyStoreFile);
		}else{
			ksFos = this.privateFfous;
		}
        ks.store(ksFos, keyStorePwd.toCharArray());
        ksFos.flush();
        ksFos.close();
    }

    /**
     * 使用软件加解密,将P12文件解密后写入KeyStore文件.
     *
     * @param keyStoreFile keyStore文件
     * @param keyStorePwd  keyStore密码
     * @param pfxFile      p12私钥文件
     * @param p12Pwd       p12密码
     * @throws PKIException
     * @throws IOException
     * @throws KeyStoreException
     * @throws NoSuchAlgorithmException
     * @throws CertificateException
     */
    public void genKeyStoreWithPfx(String keyStoreFile,
                                      String keyStorePwd,
                                      String pfxFile,
                                      char[] p12Pwd)
            throws PKIException, IOException, KeyStoreException,
            NoSuchAlgorithmException, CertificateException {

        // Opening the software session initializes JCrypto before the PKCS#12 data is loaded and
        // decrypted. The decrypted key and certificates then replace the whole keystore content.
        openSession("JSOFT_LIB");
        PKCS12 p12 = new PKCS12();
        p12.load(pfxFile);
        p12.decrypt(p12Pwd);
        setKeyCertWithPfx(keyStoreFile, keyStorePwd, p12.getPrivateKey(),
                p12.getCerts());
    }
    
    /**
     * PKCS#12 file import that keeps existing entries and returns the stored KeyEntry, through
     * addKeyCertWithPfx.
     */
    public KeyEntry addKeyStoreWithPfx(String keyStoreFile,
            String keyStorePwd,
            String pfxFile,
            char[] p12Pwd)
			throws PKIException, IOException, KeyStoreException,
			NoSuchAlgorithmException, CertificateException {

    	openSession("JSOFT_LIB");
    	PKCS12 p12 = new PKCS12();
    	p12.load(pfxFile);
    	p12.decrypt(p12Pwd);
    	return addKeyCertWithPfx(keyStoreFile, keyStorePwd, p12.getPrivateKey(),
    			p12.getCerts());
    }

    /**
     * 使用软件加解密,解密P12数据后写入KeyStore文件.
     *
     * @param keyStoreFile keyStore文件
     * @param keyStorePwd  keyStore密码
     * @param pfxData      p12私钥字节
     * @param p12Pwd       p12密码
     * @throws PKIException
     * @throws IOException
     * @throws KeyStoreException
     * @throws NoSuchAlgorithmException
     * @throws CertificateException
     */
    public void genKeyStoreWithPfx(String keyStoreFile,
                                      String keyStorePwd,
                                      byte[] pfxData,
                                      char[] p12Pwd)
            throws PKIException, IOException, KeyStoreException,
            NoSuchAlgorithmException, CertificateException {

        // Byte-array overload. It works the same as the path version and replaces all keystore
        // entries.
        openSession("JSOFT_LIB");
        PKCS12 p12 = new PKCS12();
        p12.load(pfxData);
        p12.decrypt(p12Pwd);
        setKeyCertWithPfx(keyStoreFile, keyStorePwd, p12.getPrivateKey(),
                p12.getCerts());
    }
    
    /**
     * 使用软件加解密,解密P12数据流后写入KeyStore文件.
     *
     * @param keyStoreFile keyStore文件
     * @param keyStorePwd  keyStore密码
     * @param pfxStream    p12数据流
     * @param p12Pwd       p12密码
     * @throws PKIException
     * @throws IOException
     * @throws KeyStoreException
     * @throws NoSuchAlgorithmException
     * @throws CertificateException
     */
    public void genKeyStoreWithPfx(String keyStoreFile,
                                      String keyStorePwd,
                                      InputStream pfxStream,
                                      char[] p12Pwd)
            throws PKIException, IOException, KeyStoreException,
            NoSuchAlgorithmException, CertificateException {

        // Stream overload. It works the same as the path version and replaces all keystore
        // entries.
        openSession("JSOFT_LIB");
        PKCS12 p12 = new PKCS12();
        p12.load(pfxStream);
        p12.decrypt(p12Pwd);
        setKeyCertWithPfx(keyStoreFile, keyStorePwd, p12.getPrivateKey(),p12.getCerts());
    }

    /**
     * 设置证书到KeyStore文件中（软件加密）.
     *
     * @param keyStoreFile keyStore文件
     * @param keyStorePwd  keyStore密码
     * @param cert         证书
     * @throws Exception
     */
    public void setKeyCertWithSoftLib(String keyStoreFile,
                                        String keyStorePwd,
                                        X509Cert cert)
            throws Exception {
    	
        // Installs an issued certificate over the placeholder chain of an existing software key.
        // The key is found by the certificate's public-key digest and proven to match by a
        // sign/verify test. Its entry is then rewritten with the real certificate.
        KeyStore ks = openKeyStore(keyStoreFile, keyStorePwd);
        String alias = getAlias(cert.getPublicKey());
        MLog.i("setKeyCertWithSoftLib", "alias:"+alias);
        // getKey returns null when no entry has this alias. A wrong password causes an exception
        // instead.
        Key key = ks.getKey(alias, this.isUserPriKeyPW ? this.privateKeyPassWord.toCharArray() : keyStorePwd.toCharArray());
        if(key == null){
        	throw new Exception("KeyStore doesn't contain key enry named ["+ alias+ "]");
        }
        // The private-key type is derived from the public-key type by removing "_SECP" and
        // swapping "_Public" for "_Private". For example, "RSA_Public" becomes "RSA_Private". The
        // raw bytes are the key's standard encoding.
        JKey jKey = new JKey(cert.getPublicKey().getKeyType().replace("_SECP", "").replace("_Public", "_Private"),key.getEncoded());
        
        JKey nk = cert.getPublicKey();
        Mechanism mechanism;
        if(nk.getKeyType().equals("RSA_Public")){
        	mechanism = new Mechanism("SHA1withRSAEncryption");
        }else{
        	mechanism = new Mechanism("SHA1withECDSA");
        }
        byte[] plainText = "DEMO".getBytes();
        Session session = openSession("JSOFT_LIB");
        // A signature over "DEMO" made with the stored key must verify with the certificate's key.
        // Otherwise the certificate does not belong to this key, and nothing is written.
        byte[] sd = session.sign(mechanism, jKey, plainText);
        boolean b = session.verifySign(mechanism, nk, plainText,sd);
        if(!b){
        	throw new Exception("verify certificate public key failure.");
        }
        // The old entry with its placeholder chain is removed. The same key is then stored again
        // with the issued certificate as its chain.
        ks.deleteEntry(alias);
        Certificate statCert = convert2JavaCert(cert);
        ks.setKeyEntry(alias, key, this.isUserPriKeyPW ? this.privateKeyPassWord.toCharArray() : keyStorePwd.toCharArray(), new Certificate[] {statCert});
        
        FileOutputStream ksFos = null;
		if(this.privateFfous == null){
			ksFos = new FileOutputStream(keyStoreFile);
		}else{
			ksFos = this.privateFfous;
		}
        ks.store(ksFos, keyStorePwd.toCharArray());
        ksFos.flush();
        ksFos.close();

    }
    
    /**
     * 设置pem/d2i格式证书到KeyStore文件中(软件加密).
     * @param keyStoreFile (keyStore文件路径)
     * @param keyStorePwd keyStore密码
     * @param sign p7b证书对应的私钥文件路径
     * @param cert 证书对象
     * @param sign_pwd p7b证书对应的私钥文件密码
     * @throws Exception
     */
    public void  setKeyCertWithP7b(String keyStoreFile,
    		String keyStorePwd,
    		String sign,
    		X509Cert cert,String sign_pwd)throws Exception {

    	// Installs a certificate whose private key comes from a 3DES-encrypted key file
    	// (parsePriKey) instead of from the keystore. After a sign/verify match check, the key is
    	// stored under the certificate's digest alias.
    	KeyStore ks = openKeyStore(keyStoreFile, keyStorePwd);
    	String alias = getAlias(cert.getPublicKey());
    	MLog.e("setKeyCertWithP7b", "alias:" + alias);
    	Session session = openSession("JSOFT_LIB");

		// 解析签名私钥文件
		Key key = parsePriKey(sign, sign_pwd);
        // The private-key type is built from the certificate's public-key type in the same way as
        // in setKeyCertWithSoftLib.
        JKey jKey = new JKey(cert.getPublicKey().getKeyType().replace("_SECP", "").replace("_Public", "_Private"),key.getEncoded());
		
		JKey nk = cert.getPublicKey();
		Mechanism mechanism;
		if(nk.getKeyType().equals("RSA_Public")){
			mechanism = new Mechanism("SHA1withRSAEncryption");
		}else{
			mechanism = new Mechanism("SHA1withECDSA");
		}
        byte[] plainText = "DEMO".getBytes();
		byte[] sd = session.sign(mechanism, jKey, plainText);
		boolean result = session.verifySign(mechanism, nk, plainText, sd);
		if(!result){
			throw new Exception("verify certificate public key failure.");
		}

		Certificate statCert = convert2JavaCert(cert);
		// The entry password here is sign_pwd, which is also the key-file password, not
		// keyStorePwd or privateKeyPassWord. Reading this entry back needs that same password.
		ks.setKeyEntry(alias, key, sign_pwd.toCharArray(),
				new Certificate[] { statCert });
		FileOutputStream ksFos = null;
		if(this.privateFfous == null){
			ksFos = new FileOutputStream(keyStoreFile);
		}else{
			ksFos = this.privateFfous;
		}
		ks.store(ksFos, keyStorePwd.toCharArray());
		ksFos.flush();
		ksFos.close();
    }
    
    public void setDoubleKeyCertWithP7b(String keyStoreFile, String friendSuffix, String keyStorePwd,
			X509Cert signCert, X509Cert encCert, String encPkgStr,
			String mechName, String encPriKey, String sign_pwd, String sign_pri_pwd)
			throws Exception {

		// Double-certificate install where the signing key comes from a key file. The steps are:
		// verify the signing key, store it, decrypt the symmetric key with it, decrypt the
		// encryption private key, prove that key against the encryption certificate, and store it
		// under the signing alias plus friendSuffix.
		Mechanism sigMech;// 非对称加密/解密处理
		String encMechName;// 对称密钥类型
		String symMechName;// 对称解密算法
		
		// mechName picks the symmetric cipher protecting the encryption key. RC4 is used as is.
		// 3DES maps to a DESede key with DESede/ECB/PKCS7Padding. Any other name throws before the
		// keystore is opened.
		if ("RC4".equals(mechName)) {
			symMechName = "RC4";
			encMechName = "RC4";
		} else if ("3DES".equals(mechName)) {
			encMechName = "DESede";
			symMechName = "DESede/ECB/PKCS7Padding";
		} else {
			throw new Exception("..temporary no support Mechanism ");
		}

		KeyStore ks = openKeyStore(keyStoreFile, keyStorePwd);
		String forAlias = getAlias(signCert.getPublicKey());
		// The file path passed to parsePriKey is the sign_pri_pwd argument, and the file is
		// decrypted with sign_pwd.
		Session session = openSession("JSOFT_LIB");
		// 解析签名私钥文件
		Key key = parsePriKey(sign_pri_pwd, sign_pwd);
		JKey jKey = new JKey(signCert.getPublicKey().getKeyType().replace("_SECP", "").replace("_Public", "_Private"),
				key.getEncoded());

		JKey nk = signCert.getPublicKey();
		Mechanism mechanism;
		if (nk.getKeyType().equals("RSA_Public")) {
			mechanism = new Mechanism("SHA1withRSAEncryption");
		} else {
			mechanism = new Mechanism("SHA1withECDSA");
		}
		byte[] plainText = "DEMO".getBytes();
		byte[] sd = session.sign(mechanism, jKey, plainText);
		boolean result = session.verifySign(mechanism, nk, plainText, sd);
		if (!result) {
			MLog.e("setDoubleKeyCertWithP7b", "=======verify certificate public key failure.");
			throw new Exception("verify sign certificate public key failure.");
		}

		Certificate statCert = convert2JavaCert(signCert);

		// The signing key is stored under the digest alias with sign_pwd as the entry password.
		ks.setKeyEntry(forAlias, key, sign_pwd.toCharArray(),
				new Certificate[] { statCert });

		// The asymmetric mechanism for unwrapping depends on the signing key type: RSA with PKCS#1
		// padding for RSA keys, and ECDSA otherwise.
		if (nk.getKeyType().equals("RSA_Public")) {
			sigMech = new Mechanism("RSA/ECB/PKCS1PADDING");
			sigMech.setPad(false);
		} else {
			sigMech = new Mechanism("ECDSA");
		}

		Certificate encCertStat = convert2JavaCert(encCert);

		// 解密用户对称密钥
		byte[] encFirSymByte = Base64.decode(encPkgStr);
		// encPkgStr is the Base64 of the symmetric key encrypted to the signing certificate. It is
		// decrypted with the signing private key.
		byte[] FirSymByte = session.decrypt(sigMech, jKey, encFirSymByte);

		JKey symKey = new JKey(encMechName, FirSymByte);
		// 私钥pkcs8
		byte[] encSecPriKeyByte = Base64.decode(encPriKey);
		// encPriKey is the Base64 of the encryption private key encrypted with that symmetric key.
		// The result is the raw key, which getRsaPrvJkey then wraps as PKCS#8.
		byte[] SecPriKeyByte = session.decrypt(new Mechanism(symMechName), symKey,
				encSecPriKeyByte);
		byte[] pribKeyPkcs8 = getRsaPrvJkey(SecPriKeyByte);

		// The unwrapped key is always typed RSA_Private. Its match is then checked by encrypting
		// "DEMO" with the encryption certificate's public key and decrypting it with this key.
		JKey priJKey = new JKey("RSA_Private", pribKeyPkcs8);
		// 验证解密后的私钥
		byte[] encBytes = session.encrypt(sigMech, encCert.getPublicKey(),
				plainText);
		byte[] signValueOut = session.decrypt(sigMech, priJKey,
				encBytes);

		// The round trip must give back "DEMO". Otherwise the decrypted key does not belong to
		// encCert, and nothing has been written to disk yet.
		if (!"DEMO".equals(new String(signValueOut))) {
			MLog.e("setDoubleKeyCertWithP7b", "=======verify enc certificate public key failure.");
			throw new Exception("verify enc certificate public key failure.");
		}

		Certificate encCerStat = convert2JavaCert(encCert);

		// The encryption entry's alias is the signing alias plus friendSuffix, which is the same
		// naming delAlias removes.
		String encCertAlias = forAlias + friendSuffix;
		

		// The encryption key is converted to a Java PrivateKey and stored with sign_pwd as its
		// password.
		ks.setKeyEntry(encCertAlias, Parser.convertPrivateKey((JKey) priJKey),
				sign_pwd.toCharArray(), new Certificate[] { encCerStat });

		FileOutputStream ksFos = null;
		if (this.privateFfous == null) {
			ksFos = new FileOutputStream(keyStoreFile);
		} else {
			ksFos = this.privateFfous;
		}

		ks.store(ksFos, keyStorePwd.toCharArray());
		ksFos.flush();
		ksFos.close();
		MLog.i("setDoubleKeyCertWithP7b","alias:[" + forAlias + "] is create file is success");
	}
    /**
     * 设置证书到KeyStore文件中(硬件加密).
     *
     * @param keyNum       密钥索引
     * @param keyStoreFile keyStore文件
     * @param keyStorePwd  keyStore密码
     * @param cert         证书
     * @throws Exception
     */
    public void setKeyCertWithHardLib(int keyNum, String keyStoreFile,
                                      String keyStorePwd, X509Cert cert)
            throws Exception {

        // Binds an issued certificate to hardware slot keyNum. The slot's public key must equal
        // the certificate's. If it does, the certificate object in the device is replaced, and the
        // certificate is also saved in the keystore as a trusted entry.
        Session session = openSession("JSJY05B_LIB");
        
        // The same non-exportable slot parameters as request generation, so the call below
        // addresses slot keyNum.
        GenKeyAttribute param = new GenKeyAttribute();
        
        param.setKeyNum(keyNum);
        param.setIsExport(false);

        JKey nk = cert.getPublicKey();
        Mechanism mechanism;
        if(nk.getKeyType().equals("RSA_Public")){
        	mechanism = new Mechanism("RSA");
        }else{
        	mechanism = new Mechanism("ECDSA");
        }
        mechanism.setParam(param);
        // The key size is fixed at 1024, whatever the certificate's key size.
        JKeyPair keyPair = session.generateKeyPair(mechanism, 1024);
        JKey k = keyPair.getPublicKey();
        byte[] kb = k.getKey();
        // The byte-for-byte public key comparison ensures the certificate belongs to the key in
        // this slot.
        if(!Arrays.equals(kb, nk.getKey())){
        	throw new Exception("verify certificate public key failure.");
        }
        // The existing certificate object under the slot's configured label is destroyed before
        // the new one is created under the same label, with the subject as its label bytes and the
        // DER certificate as its value.
        session.destroyCertObject(null, session.getCfgTag().getNoExportRSAKey(keyNum).getBytes());
        session.createCertObject(cert.getSubject().getBytes(), cert.getEncoded(), session.getCfgTag().getNoExportRSAKey(keyNum).getBytes());            

        // The certificate is also written to the keystore file as a certificate entry under its
        // public-key digest alias.
        setTrustCert(keyStoreFile, keyStorePwd, cert);
    }
    
    /**
     * 设置证书到KeyStore文件中(硬件加密).
     *
     * @param keyNum       密钥索引
     * @param keyStoreFile keyStore文件
     * @param keyStorePwd  keyStore密码
     * @param cert         证书
     * @param hardPassword         硬件密码
     * @throws Exception
     */
    public void setKeyCertWithHardLib(int keyNum, String keyStoreFile,
                                      String keyStorePwd, X509Cert cert, String hardPassword)
            throws Exception {
    	// Same as the other overload, except that the session is opened with hardPassword. JCrypto
    	// is not initialized here, so it must already be initialized for JSJY05B_LIB.
    	JCrypto crypto = JCrypto.getInstance();
        Session session = crypto.openSession("JSJY05B_LIB", hardPassword);
        
        GenKeyAttribute param = new GenKeyAttribute();
        
        param.setKeyNum(keyNum);
        param.setIsExport(false);

        JKey nk = cert.getPublicKey();
        Mechanism mechanism;
        if(nk.getKeyType().equals("RSA_Public")){
        	mechanism = new Mechanism("RSA");
        }else{
        	mechanism = new Mechanism("ECDSA");
        }
        mechanism.setParam(param);
        JKeyPair keyPair = session.generateKeyPair(mechanism, 1024);
        JKey k = keyPair.getPublicKey();
        byte[] kb = k.getKey();
        if(!Arrays.equals(kb, nk.getKey())){
        	throw new Exception("verify certificate public key failure.");
        }
        session.destroyCertObject(null, session.getCfgTag().getNoExportRSAKey(keyNum).getBytes());
        session.createCertObject(cert.getSubject().getBytes(), cert.getEncoded(), session.getCfgTag().getNoExportRSAKey(keyNum).getBytes());            

        setTrustCert(keyStoreFile, keyStorePwd, cert);
    }

    /**
     * 设置信任证书到KeyStore文件中.
     * @param keyStoreFile keyStore文件
     * @param keyStorePwd keyStore密码
     * @param p7b p7b数据
     * @throws PKIException
     * @throws IOException
     * @throws KeyStoreException
     * @throws NoSuchAlgorithmException
     * @throws CertificateException
     */
    public void setTrustCertWithP7B(String keyStoreFile, String keyStorePwd, String p7b)
			throws PKIException, IOException, KeyStoreException,
			NoSuchAlgorithmException, CertificateException {
    	// Parses a P7B certificate bundle and adds every certificate as a trusted entry in one
    	// load/store cycle.
    	this.setTrustCerts(keyStoreFile, keyStorePwd, (new P7B()).parseP7b(p7b));
    }

    /**
     * 设置信任证书到KeyStore文件中.
     * @param keyStoreFile keyStore文件
     * @param keyStorePwd keyStore密码
     * @param p7b p7b字节数据
     * @throws PKIException
     * @throws IOException
     * @throws KeyStoreException
     * @throws NoSuchAlgorithmException
     * @throws CertificateException
     */
    public void setTrustCertWithP7B(String keyStoreFile, String keyStorePwd, byte[] p7b)
			throws PKIException, IOException, KeyStoreException,
			NoSuchAlgorithmException, CertificateException {
    	// Byte-array form of the P7B import.
    	this.setTrustCerts(keyStoreFile, keyStorePwd, (new P7B()).parseP7b(p7b));
    }

    /**
     * 设置信任证书到KeyStore文件中
     * @param keyStoreFile keyStore文件
     * @param keyStorePwd keyStore密码
     * @param cert 信任证书
     * @throws PKIException 
     * @throws IOException
     * @throws KeyStoreException
     * @throws NoSuchAlgorithmException
     * @throws CertificateException
     */
    public void setTrustCert(String keyStoreFile, String keyStorePwd, X509Cert cert)
		throws PKIException, IOException, KeyStoreException,
		NoSuchAlgorithmException, CertificateException{
    	
    	// Adds or replaces one certificate entry, keyed by the digest of its public key.
    	KeyStore ks = openKeyStore(keyStoreFile, keyStorePwd);
    	String alias = getAlias(cert);
    	
    	// Any existing entry under the same alias is removed first, key entries included. A
    	// trusted certificate carrying the public key of a stored key would therefore replace that
    	// key entry.
    	if(ks.containsAlias(alias)){
    		ks.deleteEntry(alias);
    	}
    	Certificate statCert = convert2JavaCert(cert);
    	ks.setCertificateEntry(alias, statCert);
        FileOutputStream ksFos = null;
		if(this.privateFfous == null){
			ksFos = new FileOutputStream(keyStoreFile);
		}else{
			ksFos = this.privateFfous;
		}
		ks.store(ksFos, keyStorePwd.toCharArray());
        ksFos.flush();
        ksFos.close();
    }
    
    /**
     * 设置信任证书到KeyStore文件中
     * @param keyStoreFile
     * @param keyStorePwd
     * @param cert
     * @throws PKIException 
     * @throws IOException
     * @throws KeyStoreException
     * @throws NoSuchAlgorithmException
     * @throws CertificateException
     */
    public void setTrustCerts(String keyStoreFile, String keyStorePwd, X509Cert[] cert)
		throws PKIException, IOException, KeyStoreException,
		NoSuchAlgorithmException, CertificateException{
    	
    	// Adds all the certificates to the loaded store and writes it back once.
    	KeyStore ks = openKeyStore(keyStoreFile, keyStorePwd);
    	putTrustCerts(ks, cert);
        FileOutputStream ksFos = null;
		if(this.privateFfous == null){
			ksFos = new FileOutputStream(keyStoreFile);
		}else{
			ksFos = this.privateFfous;
		}
		ks.store(ksFos, keyStorePwd.toCharArray());
        ksFos.flush();
        ksFos.close();
    }

    private void putTrustCerts(KeyStore ks, X509Cert[] cert)
		throws PKIException, KeyStoreException, CertificateException{
    	// Each certificate gets the alias of its public-key digest, and an existing entry under
    	// that alias, of either kind, is deleted first. Duplicate certificates in the array end up
    	// as a single entry.
    	for(int i = 0; i < cert.length; i ++){
    		String alias = getAlias(cert[i]);
    		if(ks.containsAlias(alias)){
    			ks.deleteEntry(alias);
    		}
    		Certificate statCert = convert2JavaCert(cert[i]);
    		ks.setCertificateEntry(alias, statCert);
    	}
    }

    /**
     * 获取KeyStore文件中所有的alias.
     *
     * @param keyStoreFile keyStore文件
     * @param keyStorePwd  keyStore密码
     * @return allias列表
     * @throws IOException
     * @throws KeyStoreException
     * @throws NoSuchAlgorithmException
     * @throws CertificateException
     */
    public Enumeration alias(String keyStoreFile, String keyStorePwd)
            throws IOException, KeyStoreException,
            NoSuchAlgorithmException, CertificateException {

        // Loads the store, creating an empty file if needed, and returns its alias enumeration.
        KeyStore ks = openKeyStore(keyStoreFile, keyStorePwd);
        return ks.aliases();
    }

    /**
     * 获取指定别名的证书对象.
     *
     * @param keyStoreFile keyStore文件
     * @param keyStorePwd  keyStore密码
     * @param alias        别名
     * @return 证书(X509Cert), 不存在时为null
     * @throws PKIException
     * @throws IOException
     * @throws KeyStoreException
     * @throws NoSuchAlgorithmException
     * @throws CertificateException
     */
    public X509Cert getCertEntry(String keyStoreFile,
                                     String keyStorePwd,
                                     String alias)
            throws PKIException, IOException,
            KeyStoreException, NoSuchAlgorithmException,
            CertificateException {

        // For a key entry, getCertificate gives the first certificate of its chain. A missing
        // alias gives null.
        KeyStore ks = openKeyStore(keyStoreFile, keyStorePwd);
        Certificate c = ks.getCertificate(alias);
        return (c != null) ? new X509Cert(c.getEncoded()) : null;
    }

    /**
     * 获取密钥对象（含证书）, 有多个时返回最后一个.
     *
     * @param keyStoreFile keyStore文件
     * @param keyStorePwd  keyStore密码
     * @return 密钥
     * @throws PKIException
     * @throws IOException
     * @throws KeyStoreException
     * @throws NoSuchAlgorithmException
     * @throws UnrecoverableKeyException
     * @throws CertificateException
     */
    public KeyEntry getKeyEntry(String keyStoreFile,
                                      String keyStorePwd)
            throws PKIException, IOException, KeyStoreException,
            NoSuchAlgorithmException, UnrecoverableKeyException,
            CertificateException {

    	// Walks every alias and fills the single result with each key entry in turn, so the last
    	// key entry in enumeration order wins. With no key entries, the KeyEntry is returned with
    	// nothing set.
    	KeyEntry keyEntry = new KeyEntry();
    	
        KeyStore ks = openKeyStore(keyStoreFile, keyStorePwd);

        // 如果有密钥
        Enumeration en = ks.aliases();
        while (en.hasMoreElements()) {
            String alias = (String) en.nextElement();
            Key k = null;
            // Only key entries count. Certificate entries are skipped.
            if (ks.isKeyEntry(alias)) {
            	JKey jkey = null;
            	// The private key is read only with the keystore password. With isUserPriKeyPW
            	// set, the key stays null and only the alias and certificate are returned.
            	if(!this.isUserPriKeyPW){
	                k = ks.getKey(alias, keyStorePwd.toCharArray());
	                ASN1Sequence sequence = (ASN1Sequence) Parser
	                        .writeBytes2DERObj(k.getEncoded());
	                // The encoded key is PKCS#8 PrivateKeyInfo (version, algorithm, key), so
	                // element 1 is the AlgorithmIdentifier. The rsaEncryption OID gives
	                // RSA_Private, and any other OID is labelled ECDSA_Private.
	                AlgorithmIdentifier algId = AlgorithmIdentifier.getInstance(sequence.getObjectAt(1));
	                if (algId.getObjectId().equals(
	                        PKCSObjectIdentifiers.rsaEncryption)) {
	                	jkey = new JKey("RSA_Private",k.getEncoded());
	                } else {
	                	jkey = new JKey("ECDSA_Private",k.getEncoded());
	                }
	            }
        		// The certificate comes from the entry's chain. This may be the placeholder if no
        		// issued certificate has been installed yet.
        		Certificate c = ks.getCertificate(alias);
        		X509Cert cert = new X509Cert(c.getEncoded());
        		keyEntry.setAilas(alias);
        		keyEntry.setCert(cert);
        		keyEntry.setKey(jkey);
            }
        }
        return keyEntry;
    }
    /***
     * 得到私钥
     * @param keyStoreFile
     * @param keyStorePwd
     * @param alias
     * @return
     * @throws PKIException
     * @throws IOException
     * @throws KeyStoreException
     * @throws NoSuchAlgorithmException
     * @throws UnrecoverableKeyException
     * @throws CertificateException
     */
    public JKey getJKey(String keyStoreFile,
            String keyStorePwd, String alias)
    		throws PKIException, IOException, KeyStoreException,
    		NoSuchAlgorithmException, UnrecoverableKeyException,
    		CertificateException {



		KeyStore ks = openKeyStore(keyStoreFile, keyStorePwd);

		// Reads the key with the password chosen by the isUserPriKeyPW switch, then labels it from
		// its PKCS#8 algorithm OID as in getKeyEntry. A missing alias makes getKey return null,
		// and the next line then fails.
		Key k = ks.getKey(alias, this.isUserPriKeyPW ? this.privateKeyPassWord.toCharArray() : keyStorePwd.toCharArray());
		ASN1Sequence sequence = (ASN1Sequence) Parser
				.writeBytes2DERObj(k.getEncoded());
		AlgorithmIdentifier algId = AlgorithmIdentifier.getInstance(sequence
				.getObjectAt(1));
		if (algId.getObjectId().equals(PKCSObjectIdentifiers.rsaEncryption)) {
			return new JKey("RSA_Private",
					k.getEncoded());
		} else {
			return new JKey("ECDSA_Private",
					k.getEncoded());
		}
    }
    /**
     * 获取所有可信任的证书列表.
     *
     * @param keyStoreFile keyStore文件
     * @param keyStorePwd  keyStore密码
     * @return 可信任的证书列表
     * @throws PKIException
     * @throws IOException
     * @throws KeyStoreException
     * @throws NoSuchAlgorithmException
     * @throws CertificateException
     */
    public List<KeyEntry> getTrustCertList(String keyStoreFile,
                                      String keyStorePwd)
            throws PKIException, IOException, KeyStoreException,
            NoSuchAlgorithmException, CertificateException {

    	// Collects only certificate entries, each with its alias, its certificate and a null key.
    	List<KeyEntry> entryList = new ArrayList<KeyEntry>();
        KeyStore ks = openKeyStore(keyStoreFile, keyStorePwd);

        Enumeration en = ks.aliases();
        while (en.hasMoreElements()) {
            String aliasKey = (String) en.nextElement();
            
            // Key entries are skipped even though they carry certificates.
            if (ks.isCertificateEntry(aliasKey)) {

        		Certificate c = ks.getCertificate(aliasKey);
        		X509Cert cert = new X509Cert(c.getEncoded());
        		KeyEntry entry = new KeyEntry();
        		entry.setAilas(aliasKey);
        		entry.setCert(cert);
        		entry.setKey(null);
        		entryList.add(entry);
            }
        }
        return entryList;
    }
    
    /***
     * 获得所有的密钥对
     * @param keyStoreFile
     * @param keyStorePwd
     * @return
     * @throws PKIException
     * @throws IOException
     * @throws KeyStoreException
     * @throws NoSuchAlgorithmException
     * @throws UnrecoverableKeyException
     * @throws CertificateException
     */
    public List<KeyEntry> getKeyEntryList(String keyStoreFile,
            String keyStorePwd)
    		throws PKIException, IOException, KeyStoreException,
    		NoSuchAlgorithmException, UnrecoverableKeyException,
    		CertificateException {

		// Like getKeyEntry, but it returns one KeyEntry per key entry instead of keeping only the
		// last.
		List<KeyEntry> keyEntrys = new ArrayList<KeyEntry>();
		KeyStore ks = openKeyStore(keyStoreFile, keyStorePwd);
		
		// 如果有密钥
		Enumeration en = ks.aliases();
		// 将keyStore所有的alias遍历
		while (en.hasMoreElements()) {
			// 得到alias
			String alias = (String) en.nextElement();
			Key k = null;

			// 如果是key entry
			if (ks.isKeyEntry(alias)) {
				JKey jkey = null;
				// The key is read with the keystore password only when the switch is off.
				// Otherwise the entry's key stays null.
				if (!this.isUserPriKeyPW) {
					k = ks.getKey(alias, keyStorePwd.toCharArray());
					ASN1Sequence sequence = (ASN1Sequence) Parser
							.writeBytes2DERObj(k.getEncoded());
					AlgorithmIdentifier algId = AlgorithmIdentifier
							.getInstance(sequence.getObjectAt(1));
					if (algId.getObjectId().equals(
							PKCSObjectIdentifiers.rsaEncryption)) {
						jkey = new JKey("RSA_Private",
								k.getEncoded());
					} else {
						jkey = new JKey("ECDSA_Private",
								k.getEncoded());
					}
				}

				Certificate c = ks.getCertificate(alias);
				X509Cert cert = new X509Cert(c.getEncoded());
				KeyEntry keyEntry = new KeyEntry();
				keyEntry.setAilas(alias);
				keyEntry.setCert(cert);
				keyEntry.setKey(jkey);
				keyEntrys.add(keyEntry);
			}
		}
		return keyEntrys;
    }

    /**
     * 将证书(d2i)转换为公钥证书(java.security.cert.X509Certificate).
     *
     * @param c 证书
     * @return java.security.cert.X509Certificate
     * @throws PKIException
     * @throws CertificateException
     */
    private Certificate convert2JavaCert(X509Cert c) throws PKIException, CertificateException{
    	
    	Certificate statCert;
    
    	// Converts by sending the DER encoding through the standard X.509 CertificateFactory.
    	ByteArrayInputStream bais = new ByteArrayInputStream(c.getEncoded());
    	CertificateFactory cf = CertificateFactory.getInstance("X.509");
    	statCert = cf.generateCertificate(bais);
    
    	return statCert;
    }

    /**
     * 打开硬件或者软件加密容器.
     *
     * @param libName JSOFT_LIB/JSJY05B_LIB
     * @return Session
     * @throws PKIException
     */
    private Session openSession(String libName) throws PKIException {

        // Initializes JCrypto for the named library on every call before opening a session.
        // Callers therefore get a usable session even if nothing was initialized before.
        JCrypto crypto = JCrypto.getInstance();
        crypto.initialize(libName, null);

        Session session = crypto.openSession(libName);
        return session;
    }
    
    /**
     * 打开KeyStore文件, 文件不存在时创建空的KeyStore.
     *
     * @param keyStoreFile keyStore文件
     * @param keyStorePwd  keyStore密码
     * @return KeyStore
     * @throws IOException
     * @throws KeyStoreException
     * @throws NoSuchAlgorithmException
     * @throws CertificateException
     */
    private KeyStore openKeyStore(String keyStoreFile, String keyStorePwd)
            throws IOException, KeyStoreException, NoSuchAlgorithmException,
            CertificateException {

        // Picks privateFile over the path, creates the parent directories, and loads either an
        // empty store (when the file is missing) or the existing file.
        KeyStore ks = KeyStore.getInstance(this.sType);
        File keyStore;
        if(this.privateFile != null){
        	keyStore = this.privateFile;
		}else{
			keyStore = new File(keyStoreFile);
		}
        if (!keyStore.getAbsoluteFile().getParentFile().exists()) {
        	keyStore.getAbsoluteFile().getParentFile().mkdirs();
		}
        // A missing file is created empty on disk and the store is initialized empty. So any read
        // or write call on a new path yields an empty store instead of an error.
        if (!keyStore.exists()) {
        	keyStore.createNewFile();
        	ks.load(null, null);
        } else {
        	FileInputStream ksFis = null;
    		// The injected stream is rewound to 0, so repeated opens reread from the start.
    		// Otherwise a new stream is opened on the keyStoreFile path, not on privateFile.
    		if(this.privateFin != null){
    			ksFis = this.privateFin;
    			ksFis.getChannel().position(0);
    		}else{
    			ksFis = new FileInputStream(keyStoreFile);
    		}
            // A wrong keyStorePwd makes load throw. The finally block still closes a stream opened
            // here, but never the injected one, which the caller owns.
            try {
                ks.load(ksFis, keyStorePwd.toCharArray());
            } finally {
                if (this.privateFin == null) {
                    ksFis.close();
                }
            }
        }
        return ks;
    }

    /**
     * 根据证书公钥获取证书别名.
     *
     * @param cert 公钥证书
     * @return 通过公钥Hash算法获得的证书标识
     * @throws PKIException
     */
    public String getAlias(X509Cert cert) throws PKIException {
    	//密钥的alias
    	return getAlias(cert.getPublicKey());
    }
    
    /**
     * 根据公钥获取别名.
     *
     * @param pkey 公钥
     * @return 公钥SHA1摘要的Base64编码
     * @throws PKIException
     */
    public String getAlias(JKey pkey) throws PKIException {
    	// The alias is the SHA-1 digest of the raw public-key bytes, Base64-encoded. The 20 digest
    	// bytes give a 28-character string ending in one '='. It may contain '/' and '+'.
    	Session sess = openSession("JSOFT_LIB");
    	
    	byte[] kd = sess.digest(new Mechanism("SHA1"), pkey.getKey());
        return new String(Base64.encode(kd));
    }
    
    /**
     * 文件储存类型设置
     * @param sType
     */
    public void setStoreType(String sType){
    	// Takes effect on the next openKeyStore or new-keystore creation.
    	this.sType = sType;
    }
    
    public String genUpdatedP10Request(String subject, String keyType, 
    		KeyEntry entry, String keyStoreFile, String keyStorePwd) throws Exception{
    	// Software-library form of the renewal request.
    	return genUpdatedP10Request(subject, keyType, entry, 
    			keyStoreFile, keyStorePwd, "JSOFT_LIB");
    }
    
    /**
     * 使用已有密钥生成更新证书的P10请求
     * @param subject
     * @param keyType
     * @param entry
     * @param keyStoreFile
     * @param keyStorePwd
     * @param flag 密码库
     * @return
     * @throws Exception
     */
    private String genUpdatedP10Request(String subject, String keyType, 
    		KeyEntry entry, String keyStoreFile, String keyStorePwd, String flag) throws Exception{
    	
    	// Builds a renewal request that reuses the entry's existing key pair. No key is generated
    	// and the keystore is not written. The only keystore check is that the parent directory
    	// exists.
    	File keyStore;
    	if (this.privateFile != null) {
    		keyStore = this.privateFile;
    	} else {
    		keyStore = new File(keyStoreFile);
    	}
    	if (!keyStore.getAbsoluteFile().getParentFile().exists()) {
            throw new Exception("keyStore file [" + keyStoreFile +
                    "] doesn't exists. please select a correct keyStore file to execute update.");
        }
        Session session = openSession(flag);
        Mechanism keyPairGenMech = null;
        String sigAlg = null;
        if(keyType.equalsIgnoreCase("RSA")) {
                keyPairGenMech = new Mechanism("RSA");
                sigAlg = "SHA1withRSAEncryption";
	    } else if (keyType.equalsIgnoreCase("SM2")) {
			keyPairGenMech = new Mechanism("SM2");
			sigAlg = "SM3withSM2Encryption";
		} else {
                keyPairGenMech = new Mechanism("ECDSA");
                sigAlg = "SHA1withECDSA";
        }
        // The request is signed with entry.getKey() over the entry certificate's public key. The
        // entry must therefore hold a private key, which getKeyEntry leaves null when
        // isUserPriKeyPW is set.
        PKCS10 pkcs10 = new PKCS10(session);
        byte[] req = pkcs10.generateCertificationRequestData_B64(sigAlg,
                subject, entry.getCert().getPublicKey(), null, entry.getKey());
        return new String(req);
    }
    
    /**
	 * 保存签名证书并解密、保存加密证书对应的私钥.
	 *
	 * @param keyStoreFile keyStore文件
	 * @param friendSuffix 加密证书别名后缀
	 * @param keyStorePwd  keyStore密码
	 * @param signCert     签名证书
	 * @param encCert	      加密证书
	 * @param encPkgStr    加密的对称密钥(Base64)
	 * @param mechName	      对称算法(RC4/3DES)
	 * @param encPriKey    加密的私钥(Base64)
	 * @param sigKey       证书对应密钥
	 * @throws Exception
	 */

	public void setDoubleKeyCertWithSoftLib(String keyStoreFile,
			String friendSuffix, String keyStorePwd, X509Cert signCert,X509Cert encCert,
			String encPkgStr, String mechName, String encPriKey,
			JKeyPair sigKey) throws Exception {
		
		// Installs an issued signing certificate over the existing software key, then unwraps the
		// encryption key pair delivered with it and stores it as a second entry. Both entries use
		// the password chosen by the isUserPriKeyPW switch.
		Mechanism sigMech;//非对称加密/解密处理
		String encMechName;//对称密钥类型
		String symMechName;//对称解密算法

		// RC4 is used as is. 3DES becomes a DESede key decrypted with DESede/ECB/PKCS7Padding.
		// Other names throw before any keystore access.
		if ("RC4".equals(mechName)) {
			symMechName = "RC4";
			encMechName = "RC4";
		} else if ("3DES".equals(mechName)) {
			encMechName = "DESede";
			symMechName = "DESede/ECB/PKCS7Padding";
		} else {
			throw new Exception("..temporary no support Mechanism ");
		}
		
		KeyStore ks = openKeyStore(keyStoreFile, keyStorePwd);
		String forAlias = getAlias(signCert.getPublicKey());

		// The signing key must already exist under the certificate's digest alias, as left by
		// genP10Request. Otherwise an exception is raised.
		Key key = ks.getKey(forAlias, this.isUserPriKeyPW ? this.privateKeyPassWord
				.toCharArray() : keyStorePwd.toCharArray());
		if (key == null) {
			throw new Exception("KeyStore doesn't contain key enry named ["
					+ forAlias + "]");
		}
		// The private-key type comes from the public-key type, for example "RSA_Public" to
		// "RSA_Private".
		JKey jKey = new JKey(signCert.getPublicKey().getKeyType().replace("_SECP", "").replace("_Public", "_Private"),
				key.getEncoded());

		JKey nk = signCert.getPublicKey();
		Mechanism mechanism;
		if (nk.getKeyType().equals("RSA_Public")) {
			mechanism = new Mechanism("SHA1withRSAEncryption");
		} else {
			mechanism = new Mechanism("SHA1withECDSA");
		}
        byte[] plainText = "DEMO".getBytes();
		Session session = openSession("JSOFT_LIB");
		// Sign/verify over "DEMO" proves that the stored key matches signCert before anything is
		// changed.
		byte[] sd = session.sign(mechanism, jKey, plainText);
		boolean result = session.verifySign(mechanism, nk, plainText, sd);
		if (!result) {
			MLog.e("KeyStoreManager","=======verify certificate public key failure.");
			throw new Exception("verify sign certificate public key failure.");
		}

		// The placeholder chain is swapped for the issued signing certificate. The key itself
		// stays the same.
		ks.deleteEntry(forAlias);
		Certificate sigCertStat = convert2JavaCert(signCert);

		ks.setKeyEntry(forAlias, key, this.isUserPriKeyPW ? this.privateKeyPassWord
				.toCharArray() : keyStorePwd.toCharArray(),
				new Certificate[] { sigCertStat });
		
		// The wrapped symmetric key is decrypted with RSA PKCS#1 for RSA signing keys and with
		// ECDSA otherwise.
		if (nk.getKeyType().equals("RSA_Public")) {
			sigMech = new Mechanism("RSA/ECB/PKCS1PADDING");
			sigMech.setPad(false);
		} else {
			sigMech = new Mechanism("ECDSA");
		}

		Certificate encCertStat = convert2JavaCert(encCert);

		//解密用户对称密钥
		byte[] encFirSymByte = Base64.decode(encPkgStr);
		// The symmetric key is recovered with the signing private key from encPkgStr (Base64).
		byte[] FirSymByte = session.decrypt(sigMech, jKey, encFirSymByte);
		
		JKey symKey = new JKey(encMechName, FirSymByte);
		//私钥pkcs8
		byte[] encSecPriKeyByte = Base64.decode(encPriKey);
		// encPriKey (Base64) is decrypted with the recovered symmetric key, giving the raw
		// encryption private key.
		byte[] SecPriKeyByte = session.decrypt(new Mechanism(symMechName), symKey, encSecPriKeyByte);
		// The raw key is wrapped into PKCS#8 so Parser.convertPrivateKey can build a Java
		// PrivateKey from it.
		byte[] pribKeyPkcs8 = getRsaPrvJkey(SecPriKeyByte);
		
		JKey priJKey = new JKey("RSA_Private",
				pribKeyPkcs8);
		//验证解密后的私钥
		byte[] encBytes = session.encrypt(sigMech, encCert.getPublicKey(), plainText);
		// Encrypting "DEMO" with the encryption certificate's key and decrypting it with the
		// unwrapped key must give "DEMO" back. This proves the pair matches.
		byte[] signValueOut = session.decrypt(sigMech, priJKey, encBytes);
		
		// On mismatch the method throws before store(). The signing-entry update made above lives
		// only in memory and is lost.
		if (!"DEMO".equals(new String(signValueOut))) {
			MLog.e("KeyStoreManager","=======verify enc certificate public key failure.");
			throw new Exception("verify enc certificate public key failure.");
		}

		Certificate encCerStat = convert2JavaCert(encCert);
		
		// The encryption entry is stored under the signing alias plus friendSuffix, the pairing
		// delAlias relies on.
		String encCertAlias = forAlias + friendSuffix;

		ks.setKeyEntry(encCertAlias, Parser.convertPrivateKey((JKey) priJKey),
				this.isUserPriKeyPW ? this.privateKeyPassWord.toCharArray():keyStorePwd.toCharArray(),
        		new Certificate[] {encCerStat});

		FileOutputStream ksFos = null;
		if(this.privateFfous == null){
			ksFos = new FileOutputStream(keyStoreFile);
		}else{
			ksFos = this.privateFfous;
		}
        ks.store(ksFos, keyStorePwd.toCharArray());
        ksFos.flush();
        ksFos.close();
        MLog.i("KeyStoreManager","alias:[" + forAlias + "] is create file is success");
	}

	/**
	 * 将RSA私钥封装为PKCS#8结构.
	 */
	private byte[] getRsaPrvJkey(byte[] jKeyByte) throws PKIException {
		// Builds a PKCS#8 PrivateKeyInfo: SEQUENCE { INTEGER 0, SEQUENCE { rsaEncryption OID, NULL
		// }, OCTET STRING key }. The input must already be the RSA private key structure. Only the
		// wrapper is added.
		ASN1EncodableVector v1 = new ASN1EncodableVector();
		v1.add(PKCSObjectIdentifiers.rsaEncryption);
		v1.add(new DERNull());
		DERSequence algorithmIdentifier = new DERSequence(v1);
		DEROctetString encodedPrivateKey = new DEROctetString(jKeyByte);
		
    	ASN1EncodableVector v = new ASN1EncodableVector();
        // Version 0 is the only PrivateKeyInfo version written here.
        v.add(new DERInteger(0));
    	// privateKeyAlgorithm
        v.add(algorithmIdentifier);
    	// privateKey
        v.add(encodedPrivateKey);
    	
    	DERSequence seq = new DERSequence(v);
    	
    	byte[] pkcs8En = Parser.writeDERObj2Bytes(seq);
    	
		return pkcs8En;
	}
    
	
	public void setDoubleKeyCertWithSoftLibByDelay(String keyStoreFile,
			String friendSuffix, String keyStorePwd, X509Cert signCert, X509Cert encCert) throws Exception {

		// Puts issued signing and encryption certificates on two key entries that must already
		// exist: the signing alias and the signing alias plus friendSuffix. Both are rewritten in
		// memory, and the store is saved once.
		KeyStore ks = openKeyStore(keyStoreFile, keyStorePwd);
		String forAlias = getAlias(signCert.getPublicKey());

		// 保存签名证书
		saveCertToKeyStore(ks, keyStorePwd, signCert, forAlias);
		
		// The encryption entry is found through the signing certificate's alias plus friendSuffix,
		// not through the encryption certificate's own digest.
		String encCertAlias = forAlias + friendSuffix;
		// 保存加密证书
		saveCertToKeyStore(ks, keyStorePwd, encCert, encCertAlias);
		
		FileOutputStream ksFos = null;
		if(this.privateFfous == null){
			ksFos = new FileOutputStream(keyStoreFile);
		}else{
			ksFos = this.privateFfous;
		}
        ks.store(ksFos, keyStorePwd.toCharArray());
        ksFos.flush();
        ksFos.close();
        MLog.e("KeyStoreManager","alias:[" + forAlias + "],delay is success");
	}
	
	private void saveCertToKeyStore(KeyStore ks, String keyStorePwd, X509Cert cert, String alias) throws Exception{
		
		// Reads the existing key with the password from the switch. A missing alias throws before
		// anything changes, and so does a missing encryption entry in the caller.
		Key key = ks.getKey(alias, this.isUserPriKeyPW ? this.privateKeyPassWord
				.toCharArray() : keyStorePwd.toCharArray());
		if (key == null) {
			throw new Exception("KeyStore doesn't contain key enry named ["
					+ alias + "]");
		}

		// Delete-then-set keeps the key but replaces its chain with the single supplied
		// certificate.
		ks.deleteEntry(alias);
		Certificate statCert = convert2JavaCert(cert);
		ks.setKeyEntry(alias, key, this.isUserPriKeyPW ? this.privateKeyPassWord
				.toCharArray() : keyStorePwd.toCharArray(),
				new Certificate[] { statCert });
		
	}
 

	public void saveEnvCertToKeyStore(String keyStoreFile,
	String keyStorePwd, KeyEntry keyEntry, String alias) throws 
			PKIException, IOException, KeyStoreException,
			NoSuchAlgorithmException, CertificateException {

		// Stores the entry's private key and certificate under the caller's alias. Any existing
		// entry there, of either kind, is replaced.
		KeyStore ks = openKeyStore(keyStoreFile, keyStorePwd);
		PrivateKey pk = Parser.convertPrivateKey((JKey) keyEntry.getKey());
		
		// The old entry is deleted first so that a certificate entry under the same alias does not
		// block setting a key entry.
		if (ks.containsAlias(alias)) {
			ks.deleteEntry(alias);
			 MLog.i("KeyStoreManager","alias:["+alias+"],del success");
		}
		
		Certificate certi = convert2JavaCert(keyEntry.getCert());
		ks.setKeyEntry(alias, pk, this.isUserPriKeyPW ? this.privateKeyPassWord
				.toCharArray() : keyStorePwd.toCharArray(),
				new Certificate[] { certi });
		FileOutputStream ksFos = null;
		if (this.privateFfous == null) {
			ksFos = new FileOutputStream(keyStoreFile);
		} else {
			ksFos = this.privateFfous;
		}
		ks.store(ksFos, keyStorePwd.toCharArray());
		// 保存
		ksFos.flush();
		ksFos.close();
	}
	
	/**
	 * 生成国密SM2密钥对及P10请求（软件实现）, 私钥加密后暂存在内存中.
	 *
	 * @param keyStorePwd
	 *            keyStore密码
	 * @param subject
	 *            P10请求主体
	 * @param keyType
	 *            密钥类型
	 * @param keySize
	 *            密钥长度
	 * @return Base64编码的P10请求
	 * @throws KeyStoreException
	 * @throws IOException
	 * @throws CertificateException
	 * @throws NoSuchAlgorithmException
	 * @throws PKIException
	 */
	public String genSM2P10RequestWithSoftLib(String keyStorePwd, 
            String subject, String keyType, int keySize) 
            throws PKIException, IOException, 
    		KeyStoreException, NoSuchAlgorithmException, 
    		CertificateException{
		// The empty keystore path is never used when keyType is SM2, because that branch keeps the
		// key in memory. Other key types would take the file branch with this path.
		return genP10Request("JSOFT_LIB", 0, "", keyStorePwd, 
				subject, keyType, keySize);
		
	}
	
	/**
	 * 保存国密密钥及证书到文件（软件加密）.
	 *
	 * @param keyStoreFile
	 *            密钥文件
	 * @param certFile
	 *            证书文件
	 * @param keyStorePwd
	 *            keyStore密码
	 * @param cert
	 *            证书
	 * @param jKey
	 *            私钥, 为null时使用内存中暂存的私钥
	 * @param envAlias
	 *            私钥别名
	 * @throws IOException
	 * @throws PKIException
	 */
	public void setSM2KeyCertWithSoftLib(String keyStoreFile, String certFile,
			String keyStorePwd, X509Cert cert, JKey jKey,String envAlias) throws PKIException, IOException {

		// An explicit non-empty envAlias is used as the lookup key. Otherwise the alias is the
		// certificate's public-key digest.
		String alias = envAlias;
		if(envAlias == null || envAlias.isEmpty()){
			 alias = getAlias(cert.getPublicKey());
		}
		
		JKey pkey = null;
		
		// With no key supplied, the cached RC4-encrypted key is taken from softSM2Prikey and
		// decrypted with privateKeyPassWord. The alias must be present there, and the password
		// must equal the one in effect at generation.
		if(jKey == null){
			Session session = openSession("JSOFT_LIB");
			// softSM2Prikey holds entries only for SM2 requests generated on this instance.
			byte[] encPriKey = Base64.decode(softSM2Prikey.get(alias));
			byte[] priKeyValue = session.decrypt(new Mechanism("RC4"), 
					new JKey("RC4", this.privateKeyPassWord.getBytes()),
					encPriKey);
			pkey = new JKey("SM2_Private",priKeyValue);
		}else{
			pkey = jKey;
		}
		
		// The SM2 key file is protected with privateKeyPassWord, not keyStorePwd. The DER
		// certificate is then written to certFile.
		generateSmFile(pkey, cert, this.privateKeyPassWord, keyStoreFile);
		generateCertFile(certFile, cert.getEncoded());
	}
	
	public void setSM2KeyCertWithP7b(String keyStoreFile, String certFile,
			String keyStorePwd, X509Cert cert, String sign) throws Exception{
		// Decrypts the key file at path sign with keyStorePwd as the 3DES password. The SM2 file
		// is then also protected with keyStorePwd.
		byte[] priKey = parsePriFileKey(sign, keyStorePwd);
		JKey pkey = new JKey("SM2_Private",priKey);
		generateSmFile(pkey, cert, keyStorePwd, keyStoreFile);
		generateCertFile(certFile, cert.getEncoded());
	}
	
	public void setDoubleSM2KeyCertWithSoftLibByDelay(String keyStoreFile,
			   String certFile, String keyStoreFile2, String certFile2,
			   String keyStorePwd, X509Cert signCert, X509Cert encCert) 
			   throws PKIException, IOException {
		   
		   // The alias is used only for logging and as the envAlias given to
		   // setSM2KeyCertWithSoftLib. Because a key is passed in, the cache lookup is skipped.
		   String alias = getAlias(signCert.getPublicKey());
		   
		   // parseSMFile must run before SMFileTool.getPrvKey, which returns the key from the most
		   // recently parsed file. It decrypts with privateKeyPassWord.
		   SMFileTool.parseSMFile(keyStoreFile, this.privateKeyPassWord);
		   // A path containing ".p12" is rewritten to ".jit" so generateSmFile takes its
		   // split-file branch. For example, "a/sign.p12" becomes "a/sign.jit".
		   if(keyStoreFile.lastIndexOf(".p12") != -1){
			   //转换为.jit文件路径
			   keyStoreFile = keyStoreFile.replace(".p12",".jit");
		   }
		   setSM2KeyCertWithSoftLib(keyStoreFile, certFile, keyStorePwd,
					signCert, SMFileTool.getPrvKey(),alias);
		   
		   // The second file is parsed only after the first has been written, because getPrvKey
		   // now returns this file's key.
		   SMFileTool.parseSMFile(keyStoreFile2, this.privateKeyPassWord);
		   if(keyStoreFile2.lastIndexOf(".p12") != -1){
			   //转换为.doublejit文件路径
			   keyStoreFile2 = keyStoreFile2.replace(".p12",".doublejit");
		   }
		   
		   setSM2KeyCertWithSoftLib(keyStoreFile2, certFile2, keyStorePwd,
					encCert, SMFileTool.getPrvKey(),alias);
		   
		   MLog.i("setDoubleSM2KeyCertWithSoftLibByDelay","alias:["+alias+"],delay is success");
	}
	
	  public void setSplitDoubleSM2KeyCertWithDelay(JKey signKey,JKey encKey, String keyStoreFile,
			   String certFile, String keyStoreFile2, String certFile2,
			   String keyStorePwd, X509Cert signCert, X509Cert encCert) 
			   throws PKIException, IOException {
		   
		   // Writes both SM2 key files and certificate files directly from the given keys, with no
		   // parsing and no cached key.
		   String alias = getAlias(signCert.getPublicKey());
		   setSM2KeyCertWithSoftLib(keyStoreFile, certFile, keyStorePwd,
					signCert, signKey,alias);
		   setSM2KeyCertWithSoftLib(keyStoreFile2, certFile2, keyStorePwd,
					encCert, encKey,alias);
		   
		   MLog.i("setSplitDoubleSM2KeyCertWithDelay","alias:["+alias+"],delay is success");
	}
	
	public void setSM2KeyCertWithSoftLibByDelay(String keyStoreFile,
			String certFile, String keyStorePwd, X509Cert signCert) 
					throws PKIException, IOException {
		
		String alias = getAlias(signCert.getPublicKey());
		
		// Parse first so that SMFileTool.getPrvKey below returns this file's key. A ".p12" path is
		// then redirected to ".jit".
		SMFileTool.parseSMFile(keyStoreFile, this.privateKeyPassWord);
		if(keyStoreFile.lastIndexOf(".p12") != -1){
			//转换为.jit文件路径
			keyStoreFile = keyStoreFile.replace(".p12",".jit");
		}

		setSM2KeyCertWithSoftLib(keyStoreFile, certFile, keyStorePwd,
				signCert, SMFileTool.getPrvKey(),alias);
		MLog.i("setSM2KeyCertWithSoftLibByDelay","alias:["+alias+"],delay is success");
	}
	
	public void setSplitSM2KeyCertByDelay(String keyStoreFile,JKey signKey, 
			String certFile, String keyStorePwd, X509Cert signCert) 
					throws PKIException, IOException {
		
		// The signing key is supplied directly, so no cache lookup or file parse is needed.
		String alias = getAlias(signCert.getPublicKey());
		
		setSM2KeyCertWithSoftLib(keyStoreFile, certFile, keyStorePwd,
				signCert, signKey,alias);
		
		MLog.i("setSplitSM2KeyCertByDelay","alias:["+alias+"],delay is success");
	}
	
	public void setDoubleSM2KeyCertWithSoftLib(String keyStoreFile,
			String certFile, String keyStoreFile2, String certFile2,
			String keyStorePwd, X509Cert signCert, X509Cert encCert,
			byte[] encPkgStr) throws Exception {

		// Decrypts an SM2 digital envelope that carries the encryption private key. The signing
		// key comes from the in-memory cache. It then writes the signing key file, the encryption
		// key file, and both certificate files.
		String alias = getAlias(signCert.getPublicKey());

		Mechanism envMech;
		String envMechType;
		String symMechType;
		byte[] digitalEnvp;
		byte[] encKeyValue;

		// The envelope is DER. Its first element decides the layout: an INTEGER means a PKCS#7
		// SignedAndEnvelopedData, which starts with its version. Anything else is read as a bare
		// sequence whose first element is an AlgorithmIdentifier.
		ASN1Sequence seq = DERSequence
				.getInstance(Parser.writeBytes2DERObj(encPkgStr));

		if (seq.getObjectAt(0) instanceof DERInteger) {
			MLog.i("KeyStoreManager","....go NEW CA ENV....");
			SignedAndEnvelopedData signedAndEnvelopedData = SignedAndEnvelopedData
					.getInstance(Parser.writeBytes2DERObj(encPkgStr));
			String contentEncOid = signedAndEnvelopedData
					.getEncryptedContentInfo()
					.getContentEncryptionAlgorithm().getObjectId().getId();
			// The symmetric cipher comes from the content-encryption OID: SM4 maps to SM4/SM4_ECB,
			// SM1 is refused, and any other OID is treated as SF33.
			if (contentEncOid.equals(
					PKCSObjectIdentifiers.gm_SM4.getId())) { // SM4加密密钥
				envMechType = "SM4";
				symMechType = "SM4_ECB";

			} else if (contentEncOid.equals(
					PKCSObjectIdentifiers.gm_SM1.getId())) { // SM1加密密钥
				throw new Exception("...not support Mechanism.");
			} else { // SF33加密密钥
				envMechType = "SF33";
				symMechType = "SF33_ECB";
			}

			// Only the first RecipientInfo is used. Its encrypted key is the SM2-wrapped symmetric
			// key, and the encrypted content is the encryption private key.
			RecipientInfo info = RecipientInfo.getInstance(((DERSet) signedAndEnvelopedData
					.getRecipientInfos()).getObjectAt(0));
			digitalEnvp = info.getEncryptedKey().getOctets();
			
			Util.hardKey2SoftPubKey(encCert.getPublicKey());
			
			encKeyValue = signedAndEnvelopedData
					.getEncryptedContentInfo().getEncryptedContent().getOctets();
		} else {
			MLog.i("KeyStoreManager","....go OLD CA ENV....");
			// In the bare layout, element 0 is the algorithm, element 1 is the wrapped symmetric
			// key (re-encoded as DER), and element 3 is a bit string holding the encrypted private
			// key.
			String aid = AlgorithmIdentifier.getInstance(
					seq.getObjectAt((0))).getObjectId().getId();
			if (aid.equals(PKCSObjectIdentifiers.gm_SM4.getId())) { // SM4加密密钥
				envMechType = "SM4";
				symMechType = "SM4_ECB";
			} else if (aid.equals(PKCSObjectIdentifiers.gm_SM1.getId())) { // SM1加密密钥
				throw new Exception("...not support Mechanism.");
			} else { // SF33加密密钥
				envMechType = "SF33";
				symMechType = "SF33_ECB";
			}

			// Element 1 is re-encoded as a whole, so SM2_RAW decryption receives its full DER
			// form.
			digitalEnvp = Parser.writeDERObj2Bytes(seq.getObjectAt(1));
			DERBitString iv = (DERBitString) seq.getObjectAt(2);
			iv.getBytes();
			DERBitString s = (DERBitString) seq.getObjectAt(3);
			encKeyValue = s.getBytes();
		}
		
		MLog.i("KeyStoreManager","encType : " + envMechType);

		Session session = openSession("JSOFT_LIB");
		
		// The signing private key comes from the RC4-encrypted cache under the signing
		// certificate's digest alias. The request must therefore have been generated on this
		// instance with the current privateKeyPassWord.
		byte[] encPriKey = Base64.decode(softSM2Prikey.get(alias));
		byte[] priKeyValue = session.decrypt(new Mechanism("RC4"), 
				new JKey("RC4", this.privateKeyPassWord.getBytes()),
				encPriKey);
		JKey pkey = new JKey("SM2_Private",priKeyValue);
		
		// SM2_RAW decrypts the wrapped symmetric key with the signing private key. The symmetric
		// cipher then runs without padding to recover the encryption key bytes.
		envMech = new Mechanism("SM2_RAW");
		byte[] symPriKey = session.decrypt(envMech, pkey, digitalEnvp);
		Mechanism symMech = new Mechanism(symMechType);
		symMech.setPad(false);
		// Util.getPrvKey turns these recovered bytes into the SM2 private key that is written to
		// the second file.
		byte[] symPriKeyByte = session.decrypt(
				symMech, new JKey(
						envMechType, symPriKey), encKeyValue);

		// The signing key goes to keyStoreFile and certFile, and the encryption key to
		// keyStoreFile2 and certFile2. Both calls pass the signing alias and explicit keys, so the
		// cache is not read again.
		setSM2KeyCertWithSoftLib(keyStoreFile, certFile, keyStorePwd,
				signCert, pkey,alias);
		setSM2KeyCertWithSoftLib(keyStoreFile2, certFile2, keyStorePwd,
				encCert, Util.getPrvKey(symPriKeyByte),alias);
		
		MLog.i("KeyStoreManager","alias:["+alias+"],is sm2 success");

	}
	
	/**
	 * 使用私钥文件解密数字信封, 保存国密双证书及密钥到文件（软件加密）.
	 *
	 * @param keyStoreFile
	 *            签名密钥文件
	 * @param certFile
	 *            签名证书文件
	 * @param keyStoreFile2
	 *            加密密钥文件
	 * @param certFile2
	 *            加密证书文件
	 * @param keyStorePwd
	 *            私钥文件密码
	 * @param signCert
	 *            签名证书
	 * @param encCert
	 *            加密证书
	 * @param encPkgStr
	 *            数字信封
	 * @param sign
	 *            签名私钥文件路径
	 * @throws Exception
	 */
	public void setDoubleSM2KeyCertWithP7b(String keyStoreFile,
			String certFile, String keyStoreFile2, String certFile2,
			String keyStorePwd, X509Cert signCert, X509Cert encCert,
			byte[] encPkgStr, String sign) throws Exception {

		// Same envelope handling as setDoubleSM2KeyCertWithSoftLib, but the signing SM2 private
		// key is read from the 3DES-encrypted key file at path sign instead of from the in-memory
		// cache.
		String alias = getAlias(signCert.getPublicKey());

		Mechanism envMech;
		String envMechType;
		String symMechType;
		byte[] digitalEnvp;
		byte[] encKeyValue;

		ASN1Sequence seq = DERSequence
				.getInstance(Parser.writeBytes2DERObj(encPkgStr));

		if (seq.getObjectAt(0) instanceof DERInteger) {

			MLog.i("setDoubleSM2KeyCertWithP7b","....go NEW CA ENV....");
			SignedAndEnvelopedData signedAndEnvelopedData = SignedAndEnvelopedData
					.getInstance(Parser.writeBytes2DERObj(encPkgStr));
			String contentEncOid = signedAndEnvelopedData
					.getEncryptedContentInfo()
					.getContentEncryptionAlgorithm().getObjectId().getId();
			if (contentEncOid.equals(
					PKCSObjectIdentifiers.gm_SM4.getId())) { // SM4加密密钥
				envMechType = "SM4";
				symMechType = "SM4_ECB";

			} else if (contentEncOid.equals(
					PKCSObjectIdentifiers.gm_SM1.getId())) { // SM1加密密钥
				throw new Exception("...not support Mechanism.");
			} else { // SF33加密密钥
				envMechType = "SF33";
				symMechType = "SF33_ECB";
			}

			RecipientInfo info = RecipientInfo.getInstance(((DERSet) signedAndEnvelopedData
					.getRecipientInfos()).getObjectAt(0));
			digitalEnvp = info.getEncryptedKey().getOctets();

			Util.hardKey2SoftPubKey(encCert.getPublicKey());

			encKeyValue = signedAndEnvelopedData
					.getEncryptedContentInfo().getEncryptedContent().getOctets();
		} else {
			MLog.i("setDoubleSM2KeyCertWithP7b","....go OLD CA ENV....");
			String aid = AlgorithmIdentifier.getInstance(
					seq.getObjectAt((0))).getObjectId().getId();
			if (aid.equals(PKCSObjectIdentifiers.gm_SM4.getId())) { // SM4加密密钥
				envMechType = "SM4";
				symMechType = "SM4_ECB";
			} else if (aid.equals(PKCSObjectIdentifiers.gm_SM1.getId())) { // SM1加密密钥
				throw new Exception("...not support Mechanism.");
			} else { // SF33加密密钥
				envMechType = "SF33";
				symMechType = "SF33_ECB";
			}

			digitalEnvp = Parser.writeDERObj2Bytes(seq.getObjectAt(1));
			DERBitString iv = (DERBitString) seq.getObjectAt(2);
			iv.getBytes();
			DERBitString s = (DERBitString) seq.getObjectAt(3);
			encKeyValue = s.getBytes();
		}

		MLog.i("setDoubleSM2KeyCertWithP7b","encType : " + envMechType);

		Session session = openSession("JSOFT_LIB");

		// The key file at sign is decrypted with keyStorePwd as the password.
		byte[] priKeyValue = parsePriFileKey(sign, keyStorePwd);
		JKey pkey = new JKey("SM2_Private",priKeyValue);
		
		envMech = new Mechanism("SM2_RAW");
		byte[] symPriKey = session.decrypt(envMech, pkey, digitalEnvp);
		Mechanism symMech = new Mechanism(symMechType);
		symMech.setPad(false);
		byte[] symPriKeyByte = session.decrypt(
				symMech, new JKey(
						envMechType, symPriKey), encKeyValue);

		// setSM2KeyCertWithSoftLib protects the SM2 files with privateKeyPassWord, so it is set to
		// keyStorePwd first. The new value stays on this instance after the call.
		this.privateKeyPassWord = keyStorePwd;
		setSM2KeyCertWithSoftLib(keyStoreFile, certFile, keyStorePwd,
				signCert, pkey,alias);
		setSM2KeyCertWithSoftLib(keyStoreFile2, certFile2, keyStorePwd,
				encCert, Util.getPrvKey(symPriKeyByte),alias);

		MLog.i("setDoubleSM2KeyCertWithP7b","alias:["+alias+"],is sm2 success");

	}
	
	private void generateSmFile(JKey jPriKey,X509Cert signCert,String password,
			String keyStoreFile)throws PKIException, IOException{
		// Builds the SM2 container bytes from the key and certificate, protected with password.
		byte[] smP12 = SMFileTool
				.genSM2FileFromJIT(password, signCert,
				jPriKey);

		// Paths containing ".jit" or ".doublejit" go to genAllSm2File. Every other path is written
		// with createsm2File.
		if (keyStoreFile.lastIndexOf(".jit") != -1) {
			SmSplitFile.genAllSm2File(smP12, keyStoreFile);
		} else if(keyStoreFile.lastIndexOf(".doublejit") != -1){
			SmSplitFile.genAllSm2File(smP12, keyStoreFile);
		}else {
			SmSplitFile.createsm2File(smP12, keyStoreFile);
		}
	}

	private void generateCertFile(String certFile, byte[] encoded) throws IOException{
				FileOutputStream ksFos = null;
				// The DER certificate is written as is, replacing any existing certFile content.
				ksFos = new FileOutputStream(certFile);
				ksFos.write(encoded);
				ksFos.close();
	}
	
	public String genP10RequestWithSubject(String p10FilePath,String keyStoreFile, String keyStorePwd,
			String subject, String keyType, int keySize) throws PKIException,
			IOException{
		// Generates a key pair and request, then writes the 3DES-encrypted private key and a
		// request file. Both paths are renamed after the public-key digest. The plain Base64
		// request is also returned.
		Session session = openSession("JSOFT_LIB");
		
		Mechanism keyPairGenMech = null;
		String sigAlg = null;

		// Only RSA and SM2 select a mechanism and signature algorithm. Other keyType values leave
		// both null.
		if(keyType.equalsIgnoreCase("RSA")) {
			keyPairGenMech = new Mechanism("RSA");
			sigAlg = "SHA1withRSAEncryption";
		} 
		if (keyType.equalsIgnoreCase("SM2")) {
			keyPairGenMech = new Mechanism("SM2");
			sigAlg = "SM3withSM2Encryption";
		}

		JCrypto.getInstance().initialize("JSOFT_LIB", null);
		JKeyPair keyPair = session.generateKeyPair(keyPairGenMech, keySize);

		JKey pub = keyPair.getPublicKey();
		JKey pri = keyPair.getPrivateKey();
		PKCS10 pkcs10 = new PKCS10(session);
		byte[] req = pkcs10.generateCertificationRequestData_B64(sigAlg,
				subject, pub, null, pri);
		
		// '/' characters in the Base64 alias are replaced with '-' so the alias can serve as a
		// file name.
		String pubAlias = getAlias(pub).replaceAll("/","-");
		//请求文件路径
		String p10FilePathNew = replacePath(p10FilePath, pubAlias);
		
		//密钥文件路径
		String keyStoreFileNew = replacePath(keyStoreFile, pubAlias);
	
		// The 3DES key is derived from keyStorePwd through create3DesByte. The same password later
		// lets parsePriKey/parsePriFileKey decrypt the key file.
		byte[] desKeyBytes = create3DesByte(keyStorePwd);
		JKey desKey = new JKey("DESede", desKeyBytes);
		
		// The raw private key is encrypted with DESede/ECB/PKCS7Padding and written via
		// createsm2File to the renamed key path.
		byte[] encPriKey = session.encrypt(new Mechanism("DESede/ECB/PKCS7Padding"), desKey, pri.getKey());
		
		SmSplitFile.createsm2File(encPriKey, keyStoreFileNew);
		
		// The request is also 3DES-encrypted and Base64-encoded, giving a second copy that only
		// the password holder can read.
		byte[] encP10 = Base64.encode(session.encrypt(new Mechanism("DESede/ECB/PKCS7Padding"), desKey, req));
		
		// File layout: the Base64 request, a newline, then the Base64 of the encrypted request.
		List<byte[]> list = new ArrayList<byte[]>(); 
		list.add(req);
		list.add("\n".getBytes());
		list.add(encP10);
		
		createFileByByte(list, p10FilePathNew);
		
		return new String(req);
	}
	
	/**
	 * 对称密钥生成
	 * @param pwd
	 * @return
	 */
	private byte[] create3DesByte(String pwd){
		
		// The key is 24 bytes: the password bytes (default charset) truncated at 24, padded with
		// the value 10. For example, "abc" gives bytes 0–2 = 'a','b','c' and bytes 3–23 = 10. A
		// password of 24 bytes or more gets no padding.
		byte[] pwdBtyes = pwd.getBytes();
		byte[] desOpensKetByte = new byte[24];
		
		System.arraycopy(pwdBtyes, 0, desOpensKetByte, 0, Math.min(pwdBtyes.length, desOpensKetByte.length));
		
		for(int i = pwdBtyes.length; i < desOpensKetByte.length; i++){
			desOpensKetByte[i] = 10;
		}
		
		return desOpensKetByte;
	}
	
	public void createFileByByte(List<byte[]> byteList, String p10FilePathNew) throws IOException{

		// Writes the byte arrays in list order, overwriting the file. An exception from write
		// leaves the stream unclosed.
		File ksFos = new File(p10FilePathNew);
		FileOutputStream fos = new FileOutputStream(ksFos);
		
		for(byte[] byteValue : byteList){
			fos.write(byteValue);
		}
		
		fos.close();
	}

	private String replacePath(String src, String alias) {
		
		// Takes the name between the last '/' and the last '.' and replaces it with alias. For
		// example, "/data/keys/req.p10" with alias "Ab-c": begin=10, end=14, name "req", result
		// "/data/keys/Ab-c.p10". The path needs a '.' after the last '/'.
		int begin = src.lastIndexOf("/");
		int end  = src.lastIndexOf(".");
		
		String value = src.substring(begin + 1, end);
		
		// String.replace changes every occurrence of the name in the whole path, including any
		// matching directory segments.
		return src.replace(value, alias);
	}
	/**
	 * 解密私钥文件
	 * @param p7bFile
	 * @param lsPwd
	 * @return
	 * @throws Exception
	 */
	private Key parsePriKey(String p7bFile, String lsPwd)
			throws Exception {

		// Reads the whole key file into memory with a single read call, sized by the file length.
		RandomAccessFile raf = new RandomAccessFile(p7bFile, "r");
		byte[] randSrc = new byte[(int) raf.length()];
		raf.read(randSrc);
		raf.close();
		// 解密加密的密钥私钥
		JKey in = new JKey();
		byte[] desOpensKetByte = create3DesByte(lsPwd);
		in.setKey(desOpensKetByte);
		in.setKeyType("DESede");
		Session session = openSession("JSOFT_LIB");
		// Decrypts with the password-derived 3DES key, using the same scheme
		// genP10RequestWithSubject uses to write key files. A null result raises an exception.
		byte[] dataFinal =

		session.decrypt(new Mechanism("DESede/ECB/PKCS7Padding"), in,
				randSrc);

		if (dataFinal == null) {
			throw new Exception("私钥解析错误");
		}


		// The decrypted bytes are always treated as an RSA private key before conversion to a Java
		// key.
		JKey jKey = new JKey("RSA_Private",
				dataFinal);

		Key lsSignKey = Parser
				.convertPrivateKey(jKey);
		return lsSignKey;
	}
	
	private byte[] parsePriFileKey(String p7bFile, String lsPwd)
			throws Exception {

		// Same read and 3DES decryption as parsePriKey, but the raw decrypted bytes are returned.
		// The SM2 callers wrap them as SM2_Private themselves.
		RandomAccessFile raf = new RandomAccessFile(p7bFile, "r");
		byte[] randSrc = new byte[(int) raf.length()];
		raf.read(randSrc);
		raf.close();
		// 解密加密的密钥私钥
		JKey in = new JKey();
		byte[] desOpensKetByte = create3DesByte(lsPwd);
		in.setKey(desOpensKetByte);
		in.setKeyType("DESede");
		Session session = openSession("JSOFT_LIB");
		byte[] dataFinal =

		session.decrypt(new Mechanism("DESede/ECB/PKCS7Padding"), in,
				randSrc);

		if (dataFinal == null) {
			throw new Exception("私钥解析错误");
		}
		// The bytes are returned exactly as decrypted, with no type or length check.
		return dataFinal;
	}
	
}
