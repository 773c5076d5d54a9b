/*
 * Loads the toolkit's PKI settings from an INI file and from a PKCS#11 properties file that the
 * INI points to, or copies device settings from a HardSessionCfg instead. The INI is the one named
 * by the PKIToolConfig system property, or ./pkitool.ini when that property is unset.
 * LoadOpt(String) reads the INI in order: a product section, then the PUBLIC section, then
 * DNRULES, then a device section whose name is the JNIUse value, and finally the P11Config file.
 * Several settings live in static fields, so a load through any instance changes what every
 * instance and the static getters report. Most device getters throw PKIException 8599 when the
 * last file load found no INI or no P11 config file, so a LoadOpt call should come before them.
 */
package cn.com.talvevo.ida.util.pki;

import cn.com.talvevo.ida.util.ini.ProFile;
import cn.com.talvevo.ida.util.pki.asn1.DERObjectIdentifier;
import cn.com.talvevo.ida.util.pki.asn1.x509.X509Name;
import cn.com.talvevo.ida.util.pki.config.HardSessionCfg;
import cn.com.talvevo.ida.util.pki.encoders.Hex;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class PKIToolConfig {
	/**
	 * Static flag read through isSortPKCS7AuthData; the file loader can only turn it off, so once
	 * false it stays false until setSortPKCS7AuthData is called.
	 */
	private static boolean SortPKCS7AuthData = true;
	/**
	 * Default set of characters treated as special in X.509 names; a configured value replaces the
	 * whole set rather than adding to it.
	 */
	private static String X509NameSpecialCharacters = ",\"\\=#+<>;\n";
	private static String dnConvertClass;
	/**
	 * Maps attribute OIDs from X509Name.DefaultLookUp to DNRULES values; null when the loaded INI
	 * has no DNRULES section, and left as it was when no INI is found.
	 */
	private static HashMap dnrules;

	/**
	 * Overwritten with the HardUse entry whenever an INI is loaded, with no default applied, so
	 * "P11" holds only until the first load that finds the file.
	 */
	private static String hardUse = "P11";
	/**
	 * Public static flag; file loads can only set it true, from either the product or the PUBLIC
	 * section, never back to false.
	 */
	public static boolean isSoftUseJni = false;

	/**
	 * Static; file loads can only clear it, when ReverseDN is "false" in the product or PUBLIC
	 * section.
	 */
	private static boolean reverseDN = true;

	/**
	 * Static Teletex setting; a non-empty TeletexString entry replaces it, and the PUBLIC section
	 * is read last, so its entry wins.
	 */
	private static String teletexstr = "default";

	/**
	 * Held only for getPoolConfig and setPoolConfig; nothing else in this class reads it.
	 */
	private String poolConfig;

	/**
	 * 产品标识，初值为PKITOOL
	 */
	private String PKITOOL = "PKITOOL";
	/**
	 * 签发申请时验证P10
	 */
	private final String VERIFY_P10 = "VerifyP10Signature";
	/**
	 * 生成的证书DN逆序
	 */
	private final String REVERSE_DN = "ReverseDN";
	/**
	 * JNIUse = JNI1 JNI2
	 */
	private final String JNIUSE = "JNIUse";
	/**
	 * HARDUSE = P11 SDF
	 */
	private final String HardUse = "HardUse";
	/**
	 * sdf参数
	 */
	private final String SDFConfigFile = "SDFConfigFile";
	/**
	 * Like every device key down to NoExportDSAPriKeyValue, looked up in the INI section named by
	 * the jniUse value, not in the product section.
	 */
	private final String SDFLibraryPath = "SDFLibraryPath";
	/**
	 * P11参数
	 */
	private final String P11_FILE = "P11File";
	private final String P11_CONFIG = "P11Config";
	private final String P11_PASSWORD = "P11Password";
	private final String SUPPORT_KEY_SIZE = "SupportKeySize";
	private final String MASTERKEY_ENC = "MasterKeyEnc";
	private final String MASTERKEY_TYPE = "MasterKeyType";
	private final String MASTERKEY_VALUE = "MasterKeyValue";
	private final String SSF33_KEY = "SSF33Key";
	private final String SSF33_KEYGEN = "SSF33KeyGenerate";
	private final String SSF33_ECB = "SSF33ECB";
	private final String NOEXPORT_RSA_KEYCOUNT = "NoExportRSAKeyCount";
	private final String NOEXPORT_RSA_KEYTYPE = "NoExportRSAKeyType";
	private final String NOEXPORT_RSA_KEYVALUE = "NoExportRSAKeyValue";
	private final String NOEXPORT_RSA_PUBKEYVALUE = "NoExportRSAPubKeyValue";
	private final String NOEXPORT_RSA_PRVKEYVALUE = "NoExportRSAPriKeyValue";
	private final String NOEXPORT_ECDSA_KEYTYPE = "NoExportECDSAKeyType";
	private final String NOEXPORT_ECDSA_PUBKEYVALUE = "NoExportECDSAPubKeyValue";
	private final String NOEXPORT_ECDSA_PRVKEYVALUE = "NoExportECDSAPriKeyValue";

	private final String NOEXPORT_ECDSA_ENCKEYTYPE = "NoExportECDSAEncKeyType";
	private final String NOEXPORT_ECDSA_ENCPUBKEYVALUE = "NoExportECDSAEncPubKeyValue";
	private final String NOEXPORT_ECDSA_ENCPRVKEYVALUE = "NoExportECDSAEncPriKeyValue";

	/**
	 * When any of these SM2 entries is absent, LoadOpt(String) reads the ECDSA entry with the same
	 * role instead.
	 */
	private final String NOEXPORT_SM2_KEYTYPE = "NoExportSM2KeyType";
	private final String NOEXPORT_SM2_PUBKEYVALUE = "NoExportSM2PubKeyValue";
	private final String NOEXPORT_SM2_PRVKEYVALUE = "NoExportSM2PriKeyValue";

	private final String NOEXPORT_SM2_ENCPUBKEYVALUE = "NoExportSM2EncPubKeyValue";
	private final String NOEXPORT_SM2_ENCPRVKEYVALUE = "NoExportSM2EncPriKeyValue";

	private final String NOEXPORT_DSA_KEYTYPE = "NoExportDSAKeyType";
	private final String NOEXPORT_DSA_PUBKEYVALUE = "NoExportDSAPubKeyValue";
	private final String NOEXPORT_DSA_PRVKEYVALUE = "NoExportDSAPriKeyValue";
	/**
	 * P11配置文件中的key
	 */
	private final String P11_CFG_LIBRARY = "library";
	private final String P11_CFG_NAME = "name";
	private final String P11_CFG_DESCRIPTION = "description";
	private final String P11_CFG_SLOTLISTINDEX = "slotListIndex";
	/**
	 * TeletexString编码 默认值为"default"
	 */
	private final String TELETEX_STRING = "TeletexString";

	/**
	 * Only an explicit "true" (any case) in the product section enables it; the PUBLIC section is
	 * not consulted for this flag.
	 */
	private boolean verifyP10Signature = false;
	/**
	 * "JNI1" survives only while no INI has been found; a loaded INI without JNIUse gives "JNI2".
	 * The value also names the INI section that device settings come from.
	 */
	private String jniUse = "JNI1";
	private String sdfConfigFile = null;
	private String sdfLibraryPath = null;
	private String p11File = null;
	private String p11Config = null;
	private String p11Password = null;
	private String supportKeySize = null;
	private String masterKeyEnc = null;
	private String masterKeyType = null;
	private String masterKeyValue = null;
	private String SSF33Key = null;
	private String SSF33KeyGenerate = null;
	private String SSF33ECB = null;
	private String noExportRSAKeyCount = null;
	private String noExportRSAKeyType = null;
	private String noExportRSAKeyValue = null;
	private String noExportRSAPubKeyValue = null;
	private String noExportRSAPriKeyValue = null;
	private String noExportECDSAKeyType = null;
	private String noExportECDSAPubKeyValue = null;
	private String noExportECDSAPriKeyValue = null;

	private String noExportECDSAEncKeyType = null;
	private String noExportECDSAEncPubKeyValue = null;
	private String noExportECDSAEncPriKeyValue = null;

	private String noExportSM2KeyType = null;
	private String noExportSM2PubKeyValue = null;
	private String noExportSM2PriKeyValue = null;

	private String noExportSM2EncPubKeyValue = null;
	private String noExportSM2EncPriKeyValue = null;

	private String NoExportDSAKeyType = null;
	private String noExportDSAPubKeyValue = null;
	private String noExportDSAPriKeyValue = null;

	private String p11ProviderName = null;
	private String p11Description = null;
	private String p11SlotListIndex = null;
	/**
	 * Starts empty rather than null; after a load it holds the library property of the P11 config
	 * file, which Properties returns as null when absent.
	 */
	private String p11Library = "";
	// 判断pkitool.ini文件是否存在
	private boolean exists1 = true;
	// 判断pkcs11配置文件是否存在
	private boolean exists2 = true;
	/**
	 * 初值为PUBLIC
	 */
	private String SEC_PUBLIC = "PUBLIC";
	private String P11_SLOT = "P11Slot";
	private String p11_slot = null;

	private String DN_RULES = "DNRULES";

	/**
	 * 软同使用JNI接口实现，默认为false
	 */
	private String SOFT_USE_JNI = "SoftUseJNI";
	/**
	 * 是否用Secp替换ECDSA,默认为true
	 */
	private String SECP_REPLACE_ECDSA = "SecpReplaceEcdsa";
	/**
	 * Instance field, unlike the static flags; the file loader can only clear it and
	 * supportStream, while LoadOpt(HardSessionCfg) and the setters assign either value.
	 */
	private boolean secpReplaceECDSA = true;

	/**
	 * 是否支持流方式解析,默认为true
	 */
	private String SUPPORT_STREAM = "supportStream";
	private boolean supportStream = true;

	/**
	 * X509Name特殊字符集(十六进制编码)配置项
	 */
	private String X509Name_Special_Characters = "X509NameSpecialCharacters";

	private String Sort_PKCS7_AuthData = "SortPKCS7AuthData";

	/**
	 * Builds an instance that holds only field defaults; nothing is read until one of the LoadOpt
	 * methods runs.
	 */
	public PKIToolConfig() {
	}

	public String getPoolConfig() {
		return poolConfig;
	}

	public void setPoolConfig(String poolConfig) {
		this.poolConfig = poolConfig;
	}

	/**
	 * A non-null argument renames the product section before anything is read, while null keeps
	 * the current name (initially PKITOOL). Both existence flags are reset to true first, so the
	 * outcome of an earlier load does not stick. When the INI is missing, fields keep whatever
	 * values they already held, not necessarily their initial defaults.
	 */
	public void LoadOpt(String _PKITOOL) {
		// Becomes 1 only when the system property names an existing file, which is then loaded
		// instead of ./pkitool.ini.
		int flag = 0;
		exists1 = true;
		exists2 = true;

		if (_PKITOOL != null) {
			PKITOOL = _PKITOOL;
		}

		// 读取配置文件
		String configpath = System.getProperty("PKIToolConfig");

		// 判断系统属性中的pkitool.ini是否存在
		if (configpath == null) {
			// Relative path, resolved against the working directory that is printed before the
			// warning.
			if ((new File("./pkitool.ini")).exists() == false) {
				exists1 = false;
				System.out.println(System.getProperty("user.dir"));
				System.out
						.println("Couldn't find config file named 'pkitool.ini'. All the pkitool parameters will be set to default value.");
			}
		} else {
			File file = new File(configpath);
			if (file.exists() == false) {
				exists1 = false;
				System.out
						.println("Couldn't find config file named 'pkitool.ini'. All the pkitool parameters will be set to default value.");
			} else {
				flag = 1;
			}
		}

		if (exists1) {
			ProFile profile = new ProFile();
			if (flag != 0) {

				profile.load(configpath);
			} else {
				profile.load("./pkitool.ini");
			}

			// Hex-decoded into bytes and turned into a String with the platform default charset;
			// for example "2c3d" yields ",=", which becomes the entire special set.
			String xx = profile.getValue(PKITOOL, X509Name_Special_Characters);
			if (xx != null) {
				X509NameSpecialCharacters = new String(Hex.decode(xx));
			}

			// Only the literal "false" (any case) changes these flags; a missing entry or any
			// other value leaves them as they were.
			if ("false".equalsIgnoreCase(profile.getValue(PKITOOL, Sort_PKCS7_AuthData))) {
				SortPKCS7AuthData = false;
			}

			if ("false".equalsIgnoreCase(profile.getValue(PKITOOL, SECP_REPLACE_ECDSA))) {
				secpReplaceECDSA = false;
			}

			if ("false".equalsIgnoreCase(profile.getValue(PKITOOL, SUPPORT_STREAM))) {
				setSupportStream(false);
			}

			String vp10 = profile.getValue(PKITOOL, VERIFY_P10);
			if ("true".equalsIgnoreCase(vp10)) {
				verifyP10Signature = true;
			}

			String reverse = profile.getValue(PKITOOL, REVERSE_DN);
			if (reverse != null) {
				if ("false".equalsIgnoreCase(reverse)) {
					reverseDN = false;
				}
			}
			String SoftUseJni = profile.getValue(PKITOOL, SOFT_USE_JNI);
			if (SoftUseJni != null) {
				if ("true".equalsIgnoreCase(SoftUseJni)) {
					isSoftUseJni = true;
				}
			}

			// Read without a default first; a missing entry is then replaced by JNI2, and that
			// value decides the section used for all device settings further down.
			this.jniUse = profile.getValue(PKITOOL, JNIUSE);
			if (jniUse == null) {
				System.out
						.println("did not get JNIUSE from pkitool.ini, now set jniUse JNI2...");
				jniUse = "JNI2";
			}

			// No fallback here: whatever getValue returns for this entry is stored, replacing the
			// previous setting.
			hardUse = profile.getValue(PKITOOL, HardUse);

			// Teletex编码
			String _teletexstr = profile.getValue(PKITOOL, TELETEX_STRING);
			// An empty entry is treated like a missing one and keeps the previous Teletex value.
			if (_teletexstr != null && !"".equalsIgnoreCase(_teletexstr)) {
				teletexstr = _teletexstr;
			}

			// 读取公共配置段
			if (_PKITOOL == null || _PKITOOL.equals(this.PKITOOL)) {

				// This block runs on every call, because a non-null argument was copied into
				// PKITOOL above and the equality test then holds. PUBLIC entries are read after
				// the product section, so a special-character set or Teletex value here replaces
				// the one just read. Its boolean entries can only push the same flags in the one
				// direction the product section could.
				xx = profile.getValue(SEC_PUBLIC, X509Name_Special_Characters);
				if (xx != null) {
					X509NameSpecialCharacters = new String(Hex.decode(xx));
				}

				if ("false".equalsIgnoreCase(profile.getValue(SEC_PUBLIC, Sort_PKCS7_AuthData))) {
					SortPKCS7AuthData = false;
				}

				if ("false".equalsIgnoreCase(profile.getValue(SEC_PUBLIC, SECP_REPLACE_ECDSA))) {
					secpReplaceECDSA = false;
				}

				if ("false".equalsIgnoreCase(profile.getValue(SEC_PUBLIC, SUPPORT_STREAM))) {
					setSupportStream(false);
				}

				String _reverse = profile.getValue(SEC_PUBLIC, REVERSE_DN);
				if (_reverse != null) {
					if ("false".equalsIgnoreCase(_reverse)) {
						reverseDN = false;
					}
				}
				// Teletex编码
				_teletexstr = profile.getValue(SEC_PUBLIC, TELETEX_STRING);
				if (_teletexstr != null && !"".equalsIgnoreCase(_teletexstr)) {
					teletexstr = _teletexstr;
				}
				String _SoftUseJni = profile.getValue(SEC_PUBLIC, SOFT_USE_JNI);
				if (_SoftUseJni != null) {
					if ("true".equalsIgnoreCase(_SoftUseJni)) {
						isSoftUseJni = true;
					}
				}
			}

			// Each DNRULES key is either CLASS, which names a converter class, or an attribute
			// name that is lowercased and mapped to its OID through X509Name.DefaultLookUp. A
			// fresh map is built on each load, so rules from an earlier load do not carry over,
			// but dnConvertClass changes only when CLASS is present.
			String[] key = profile.getKeys(DN_RULES);
			if (key != null) {
				dnrules = new HashMap();
				for (int i = 0; i < key.length; i++) {
					String value = profile.getValue(DN_RULES, key[i]);
					if ("CLASS".equalsIgnoreCase(key[i])) {
						dnConvertClass = value;
					} else {
						DERObjectIdentifier keyobj = (DERObjectIdentifier) X509Name.DefaultLookUp
								.get(key[i].toLowerCase());
						dnrules.put(keyobj, value);
					}

				}
			} else {
				dnrules = null;
			}

			// From here on every entry comes from the section named by jniUse, so changing JNIUse
			// in the product section switches the whole device profile.
			sdfConfigFile = profile.getValue(jniUse, SDFConfigFile);
			sdfLibraryPath = profile.getValue(jniUse, SDFLibraryPath);
			p11_slot = profile.getValue(jniUse, P11_SLOT);
			p11File = profile.getValue(jniUse, P11_FILE);
			if (p11File != null) {
				// Collapses each run of backslashes into one forward slash, e.g.
				// C:\\pkcs11\\lib.dll becomes C:/pkcs11/lib.dll, so it can be compared with the
				// equally normalized p11Library in isReLoaded.
				p11File = p11File.replaceAll("\\\\+", "/");
			}
			p11Config = profile.getValue(jniUse, P11_CONFIG);
			p11Password = profile.getValue(jniUse, P11_PASSWORD);
			supportKeySize = profile.getValue(jniUse, SUPPORT_KEY_SIZE);
			masterKeyEnc = profile.getValue(jniUse, MASTERKEY_ENC);
			masterKeyType = profile.getValue(jniUse, MASTERKEY_TYPE);
			masterKeyValue = profile.getValue(jniUse, MASTERKEY_VALUE);
			SSF33Key = profile.getValue(jniUse, SSF33_KEY);
			SSF33KeyGenerate = profile.getValue(jniUse, SSF33_KEYGEN);
			SSF33ECB = profile.getValue(jniUse, SSF33_ECB);
			noExportRSAKeyCount = profile.getValue(jniUse, NOEXPORT_RSA_KEYCOUNT);
			noExportRSAKeyType = profile.getValue(jniUse, NOEXPORT_RSA_KEYTYPE);
			noExportRSAKeyValue = profile.getValue(jniUse, NOEXPORT_RSA_KEYVALUE);
			noExportRSAPubKeyValue = profile.getValue(jniUse, NOEXPORT_RSA_PUBKEYVALUE);
			noExportRSAPriKeyValue = profile.getValue(jniUse, NOEXPORT_RSA_PRVKEYVALUE);
			noExportECDSAKeyType = profile.getValue(jniUse, NOEXPORT_ECDSA_KEYTYPE);
			noExportECDSAPubKeyValue = profile.getValue(jniUse, NOEXPORT_ECDSA_PUBKEYVALUE);
			noExportECDSAPriKeyValue = profile.getValue(jniUse, NOEXPORT_ECDSA_PRVKEYVALUE);

			NoExportDSAKeyType = profile.getValue(jniUse, NOEXPORT_DSA_KEYTYPE);
			noExportDSAPubKeyValue = profile.getValue(jniUse, NOEXPORT_DSA_PUBKEYVALUE);
			noExportDSAPriKeyValue = profile.getValue(jniUse, NOEXPORT_DSA_PRVKEYVALUE);

			noExportECDSAEncKeyType = profile.getValue(jniUse, NOEXPORT_ECDSA_ENCKEYTYPE);
			noExportECDSAEncPubKeyValue = profile.getValue(jniUse, NOEXPORT_ECDSA_ENCPUBKEYVALUE);
			noExportECDSAEncPriKeyValue = profile.getValue(jniUse, NOEXPORT_ECDSA_ENCPRVKEYVALUE);

			noExportSM2KeyType = profile.getValue(jniUse, NOEXPORT_SM2_KEYTYPE);
			if (noExportSM2KeyType == null) { // 未配置SM2字段时沿用ECDSA配置字段
				noExportSM2KeyType = profile.getValue(jniUse, NOEXPORT_ECDSA_KEYTYPE);
			}
			noExportSM2PubKeyValue = profile.getValue(jniUse, NOEXPORT_SM2_PUBKEYVALUE);
			if (noExportSM2PubKeyValue == null) {
				noExportSM2PubKeyValue = profile.getValue(jniUse, NOEXPORT_ECDSA_PUBKEYVALUE);
			}
			noExportSM2PriKeyValue = profile.getValue(jniUse, NOEXPORT_SM2_PRVKEYVALUE);
			if (noExportSM2PriKeyValue == null) {
				noExportSM2PriKeyValue = profile.getValue(jniUse, NOEXPORT_ECDSA_PRVKEYVALUE);
			}

			noExportSM2EncPubKeyValue = profile.getValue(jniUse, NOEXPORT_SM2_ENCPUBKEYVALUE);
			if (noExportSM2EncPubKeyValue == null) {
				noExportSM2EncPubKeyValue = profile.getValue(jniUse, NOEXPORT_ECDSA_ENCPUBKEYVALUE);
			}
			noExportSM2EncPriKeyValue = profile.getValue(jniUse, NOEXPORT_SM2_ENCPRVKEYVALUE);
			if (noExportSM2EncPriKeyValue == null) {
				noExportSM2EncPriKeyValue = profile.getValue(jniUse, NOEXPORT_ECDSA_ENCPRVKEYVALUE);
			}

			// 判断P11配置文件是否存在
			if (p11Config == null) {
				// A missing P11Config entry counts the same as a missing file: the P11 getters and
				// isReLoaded will then throw.
				exists2 = false;
			} else {
				File file = new File(p11Config);
				if (file.exists() == false) {
					exists2 = false;
				}
			}

			if (exists2) {
				Properties props = new Properties();
				try {
					// The stream is closed in the finally block even when parsing fails; an
					// IOException is caught and ignored, leaving the four P11 fields at their
					// previous values and exists2 true.
					FileInputStream in = new FileInputStream(p11Config);
					try {
						props.load(in);
					} finally {
						in.close();
					}
					p11ProviderName = props.getProperty(P11_CFG_NAME);
					p11Library = props.getProperty(P11_CFG_LIBRARY);
					p11Description = props.getProperty(P11_CFG_DESCRIPTION);
					p11SlotListIndex = props.getProperty(P11_CFG_SLOTLISTINDEX);
					if (p11Library != null) {
						// Normalized the same way as p11File, so the two paths compare equal
						// whatever separator style each file used.
						p11Library = p11Library.replaceAll("\\\\+", "/");
					}
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * Copies device settings from a prepared configuration instead of reading files, with no
	 * SM2-to-ECDSA fallback. It leaves the existence flags, jniUse, hardUse, the SDF paths,
	 * p11Config, noExportECDSAEncKeyType and every static field untouched. Because the flags start
	 * true, the gated getters work after this path unless an earlier file load cleared them.
	 */
	public void LoadOpt(HardSessionCfg hardCfg) {

		secpReplaceECDSA = hardCfg.isSecpReplaceECDSA();

		supportStream = hardCfg.isSupportStream();

		verifyP10Signature = hardCfg.isVerifyP10Signature();
		p11_slot = hardCfg.getP11_slot();

		p11File = hardCfg.getP11File();
		p11Password = hardCfg.getP11Password();
		supportKeySize = hardCfg.getSupportKeySize();
		masterKeyEnc = hardCfg.getMasterKeyEnc();
		masterKeyType = hardCfg.getMasterKeyType();
		masterKeyValue = hardCfg.getMasterKeyValue();
		SSF33Key = hardCfg.getSSF33Key();
		SSF33KeyGenerate = hardCfg.getSSF33KeyGenerate();
		SSF33ECB = hardCfg.getSSF33ECB();
		noExportRSAKeyCount = hardCfg.getNoExportRSAKeyCount();
		noExportRSAKeyType = hardCfg.getNoExportRSAKeyType();
		noExportRSAKeyValue = hardCfg.getNoExportRSAKeyValue();
		noExportRSAPubKeyValue = hardCfg.getNoExportRSAPubKeyValue();
		noExportRSAPriKeyValue = hardCfg.getNoExportRSAPriKeyValue();
		noExportECDSAKeyType = hardCfg.getNoExportECDSAKeyType();
		noExportECDSAPubKeyValue = hardCfg.getNoExportECDSAPubKeyValue();
		noExportECDSAPriKeyValue = hardCfg.getNoExportECDSAPriKeyValue();

		noExportECDSAEncPubKeyValue = hardCfg.getNoExportECDSAEncPubKeyValue();
		noExportECDSAEncPriKeyValue = hardCfg.getNoExportECDSAEncPriKeyValue();

		noExportSM2KeyType = hardCfg.getNoExportSM2KeyType();
		noExportSM2PubKeyValue = hardCfg.getNoExportSM2PubKeyValue();
		noExportSM2PriKeyValue = hardCfg.getNoExportSM2PriKeyValue();

		noExportSM2EncPubKeyValue = hardCfg.getNoExportSM2EncPubKeyValue();
		noExportSM2EncPriKeyValue = hardCfg.getNoExportSM2EncPriKeyValue();

		NoExportDSAKeyType = hardCfg.getNoExportDSAKeyType();
		noExportDSAPubKeyValue = hardCfg.getNoExportDSAPubKeyValue();
		noExportDSAPriKeyValue = hardCfg.getNoExportDSAPriKeyValue();

		p11ProviderName = hardCfg.getP11ProviderName();
		p11Library = hardCfg.getP11Library();
		p11Description = hardCfg.getP11Description();
		p11SlotListIndex = hardCfg.getP11SlotListIndex();
	}

	/**
	 * Throws unless both files were found, then returns true only when the P11 config library
	 * equals the P11File entry, both after backslash normalization; C:/p11/a.dll against
	 * C:/p11/a.dll gives true, against C:/p11/b.dll false.
	 */
	public boolean isReLoaded() throws PKIException {
		if (exists1 == false) {
			throw new PKIException(
					"8599",
					"couldn't find 'pkitool.ini' file");
		}
		if (exists2 == false) {
			throw new PKIException(
					"8599",
					"couldn't find '" + p11Config
							+ "' file");
		}

		return p11Library.equals(p11File);
	}

	/**
	 * Static, so it reflects the most recent file load through any instance.
	 */
	public static boolean isReverseDN() {
		return reverseDN;
	}

	public boolean isVerifyP10Signature() {
		return verifyP10Signature;
	}

	/**
	 * Not gated by exists1: after a load that found no INI it returns the value from before that
	 * load, initially P11.
	 */
	public String getHardUse() {
		return hardUse;
	}

	public String getJniUse() {
		return jniUse;
	}

	/**
	 * Throws when the last file load found no INI; LoadOpt(HardSessionCfg) never sets this value,
	 * so it comes only from the jniUse section.
	 */
	public String getSdfConfigFile() throws PKIException {
		if (exists1 == false) {
			throw new PKIException(
					"8599",
					"couldn't find 'pkitool.ini' file");
		}
		return sdfConfigFile;
	}

	public String getSdfLibraryPath() throws PKIException {
		if (exists1 == false) {
			throw new PKIException(
					"8599",
					"couldn't find 'pkitool.ini' file");
		}
		return sdfLibraryPath;
	}

	public String getMasterKeyEnc() throws PKIException {
		if (exists1 == false) {
			throw new PKIException(
					"8599",
					"couldn't find 'pkitool.ini' file");
		}
		return masterKeyEnc;
	}

	/**
	 * Returns -1 when the entry is null or not a decimal integer: "3" gives 3, while "three" or a
	 * missing entry gives -1, with the parse error caught rather than reported.
	 */
	public int getNoExportRSAKeyCount() throws PKIException {
		if (exists1 == false) {
			throw new PKIException(
					"8599",
					"couldn't find 'pkitool.ini' file");
		}
		int count = -1;

		try {
			count = Integer.parseInt(noExportRSAKeyCount);
		} catch (Exception e) {
		}
		return count;
	}

	public String getNoExportRSAKeyType() throws PKIException {
		if (exists1 == false) {
			throw new PKIException(
					"8599",
					"couldn't find 'pkitool.ini' file");
		}
		return noExportRSAKeyType;
	}

	/**
	 * Returns the ECDSA key type; the SM2 type has its own getter, whose ECDSA fallback was
	 * applied at load time.
	 */
	public String getNoExportECCKeyType() throws PKIException {
		if (exists1 == false) {
			throw new PKIException(
					"8599",
					"couldn't find 'pkitool.ini' file");
		}
		return noExportECDSAKeyType;
	}

	public String getNoExportECDSAPubKeyValue() throws PKIException {
		if (exists1 == false) {
			throw new PKIException(
					"8599",
					"couldn't find 'pkitool.ini' file");
		}
		return noExportECDSAPubKeyValue;
	}

	public String getNoExportECDSAPriKeyValue() throws PKIException {
		if (exists1 == false) {
			throw new PKIException(
					"8599",
					"couldn't find 'pkitool.ini' file");
		}
		return noExportECDSAPriKeyValue;
	}

	// DSA
	public String getNoExportDSAKeyType() throws PKIException {
		if (exists1 == false) {
			throw new PKIException(
					"8599",
					"couldn't find 'pkitool.ini' file");
		}
		return NoExportDSAKeyType;
	}

	public String getNoExportDSAPubKeyValue() throws PKIException {
		if (exists1 == false) {
			throw new PKIException(
					"8599",
					"couldn't find 'pkitool.ini' file");
		}
		return noExportDSAPubKeyValue;
	}

	public String getNoExportDSAPriKeyValue() throws PKIException {
		if (exists1 == false) {
			throw new PKIException(
					"8599",
					"couldn't find 'pkitool.ini' file");
		}
		return noExportDSAPriKeyValue;
	}

	// RSA
	public String getNoExportRSAKeyValue() throws PKIException {
		if (exists1 == false) {
			throw new PKIException(
					"8599",
					"couldn't find 'pkitool.ini' file");
		}
		return noExportRSAKeyValue;
	}

	public String getNoExportRSAPriKeyValue() throws PKIException {
		if (exists1 == false) {
			throw new PKIException(
					"8599",
					"couldn't find 'pkitool.ini' file");
		}
		return noExportRSAPriKeyValue;
	}

	public String getNoExportRSAPubKeyValue() throws PKIException {
		if (exists1 == false) {
			throw new PKIException(
					"8599",
					"couldn't find 'pkitool.ini' file");
		}
		return noExportRSAPubKeyValue;
	}

	public String getP11Config() throws PKIException {
		if (exists1 == false) {
			throw new PKIException(
					"8599",
					"couldn't find 'pkitool.ini' file");
		}
		return p11Config;
	}

	public String getP11File() throws PKIException {
		if (exists1 == false) {
			throw new PKIException(
					"8599",
					"couldn't find 'pkitool.ini' file");
		}
		return p11File;
	}

	public String getP11Password() throws PKIException {
		if (exists1 == false) {
			throw new PKIException(
					"8599",
					"couldn't find 'pkitool.ini' file");
		}
		return p11Password;
	}

	public String getSupportKeySize() throws PKIException {
		if (exists1 == false) {
			throw new PKIException(
					"8599",
					"couldn't find 'pkitool.ini' file");
		}
		return supportKeySize;
	}

	public String getSSF33ECB() throws PKIException {
		if (exists1 == false) {
			throw new PKIException(
					"8599",
					"couldn't find 'pkitool.ini' file");
		}
		return SSF33ECB;
	}

	public String getSSF33Key() throws PKIException {
		if (exists1 == false) {
			throw new PKIException(
					"8599",
					"couldn't find 'pkitool.ini' file");
		}
		return SSF33Key;
	}

	public String getSSF33KeyGenerate() throws PKIException {
		if (exists1 == false) {
			throw new PKIException(
					"8599",
					"couldn't find 'pkitool.ini' file");
		}
		return SSF33KeyGenerate;
	}

	/**
	 * Prefixes the name property the way the SunPKCS11 provider names its instances, e.g. name=HSM
	 * gives SunPKCS11-HSM; an absent name property yields SunPKCS11-null through string
	 * concatenation.
	 */
	public String getP11ProviderName() throws PKIException {
		if (exists2 == false) {
			throw new PKIException(
					"8599",
					"couldn't find '" + p11Config
							+ "' file");
		}
		return "SunPKCS11-" + p11ProviderName;
	}

	/**
	 * Appends the id to the configured base string, e.g. base RSAKey and id 2 give RSAKey2; the id
	 * is not checked against getNoExportRSAKeyCount.
	 */
	public String getNoExportRSAKey(int keyId) throws PKIException {
		if (exists1 == false) {
			throw new PKIException(
					"8599",
					"couldn't find 'pkitool.ini' file");
		}
		return noExportRSAKeyValue + keyId;
	}

	public String getMasterKeyType() throws PKIException {
		if (exists1 == false) {
			throw new PKIException(
					"8599",
					"couldn't find 'pkitool.ini' file");
		}
		return masterKeyType;
	}

	public String getMasterKeyValue() throws PKIException {
		if (exists1 == false) {
			throw new PKIException(
					"8599",
					"couldn't find 'pkitool.ini' file");
		}
		return masterKeyValue;
	}

	/**
	 * Gated by exists2, the P11 config file check, rather than by exists1.
	 */
	public String getP11Description() throws PKIException {
		if (exists2 == false) {
			throw new PKIException(
					"8599",
					"couldn't find '" + p11Config
							+ "' file");
		}
		return p11Description;
	}

	public String getP11Library() throws PKIException {
		if (exists2 == false) {
			throw new PKIException(
					"8599",
					"couldn't find '" + p11Config
							+ "' file");
		}
		return p11Library;
	}

	public String getP11SlotListIndex() throws PKIException {
		if (exists2 == false) {
			throw new PKIException(
					"8599",
					"couldn't find '" + p11Config
							+ "' file");
		}
		return p11SlotListIndex;
	}

	/**
	 * Static, shared by every instance and set by whichever load ran last with a non-empty
	 * TeletexString.
	 */
	public static String getTeletexstr() {
		return teletexstr;
	}

	/**
	 * Returns the ECDSA encryption key type, which only LoadOpt(String) sets.
	 */
	public String getNoExportECCEncKeyType() throws PKIException {
		if (exists1 == false) {
			throw new PKIException(
					"8599",
					"couldn't find 'pkitool.ini' file");
		}
		return noExportECDSAEncKeyType;
	}

	public String getNoExportECDSAEncPubKeyValue() throws PKIException {
		if (exists1 == false) {
			throw new PKIException(
					"8599",
					"couldn't find 'pkitool.ini' file");
		}
		return noExportECDSAEncPubKeyValue;
	}

	public String getNoExportECDSAEncPriKeyValue() throws PKIException {
		if (exists1 == false) {
			throw new PKIException(
					"8599",
					"couldn't find 'pkitool.ini' file");
		}
		return noExportECDSAEncPriKeyValue;
	}

	/**
	 * Returns the P11Slot entry as read, without parsing it as a number.
	 */
	public String getSlot() throws PKIException {
		if (exists1 == false) {
			throw new PKIException(
					"8599",
					"couldn't find 'pkitool.ini' file");
		}
		return p11_slot;
	}

	public String getNoExportSM2KeyType() throws PKIException {
		if (exists1 == false) {
			throw new PKIException(
					"8599",
					"couldn't find 'pkitool.ini' file");
		}
		return noExportSM2KeyType;
	}

	public String getNoExportSM2PubKeyValue() throws PKIException {
		if (exists1 == false) {
			throw new PKIException(
					"8599",
					"couldn't find 'pkitool.ini' file");
		}
		return noExportSM2PubKeyValue;
	}

	public String getNoExportSM2PriKeyValue() throws PKIException {
		if (exists1 == false) {
			throw new PKIException(
					"8599",
					"couldn't find 'pkitool.ini' file");
		}
		return noExportSM2PriKeyValue;
	}

	public String getNoExportSM2EncPubKeyValue() throws PKIException {
		if (exists1 == false) {
			throw new PKIException(
					"8599",
					"couldn't find 'pkitool.ini' file");
		}
		return noExportSM2EncPubKeyValue;
	}

	public String getNoExportSM2EncPriKeyValue() throws PKIException {
		if (exists1 == false) {
			throw new PKIException(
					"8599",
					"couldn't find 'pkitool.ini' file");
		}
		return noExportSM2EncPriKeyValue;
	}

	/**
	 * Returns the static map itself, keyed by OID; null when the last INI loaded had no DNRULES
	 * section.
	 */
	public static Map getDnRules() {
		return dnrules;
	}

	public String getTagName() {
		return this.PKITOOL;
	}

	/**
	 * Reads the static flag through the instance, so every instance reports the same value.
	 */
	public boolean getIsSoftUseJni() {
		return this.isSoftUseJni;
	}

	public boolean isSecpReplaceECDSA() {
		return secpReplaceECDSA;
	}

	/**
	 * Overrides whatever the last load set, for this instance only.
	 */
	public void setSecpReplaceECDSA(boolean secpReplaceECDSA) {
		this.secpReplaceECDSA = secpReplaceECDSA;
	}

	public boolean isSupportStream() {
		return supportStream;
	}

	public void setSupportStream(boolean supportStream) {
		this.supportStream = supportStream;
	}

	/**
	 * Static; holds the hex-decoded configured set or the built-in default.
	 */
	public static String getX509NameSpecialCharacters() {
		return X509NameSpecialCharacters;
	}

	public static boolean isSortPKCS7AuthData() {
		return SortPKCS7AuthData;
	}

	public static void setSortPKCS7AuthData(boolean sortPKCS7AuthData) {
		SortPKCS7AuthData = sortPKCS7AuthData;
	}

	/**
	 * Set only by a CLASS key in DNRULES, so a value from an earlier load stays when a later INI
	 * lacks it.
	 */
	public static String getDnConvertClass() {
		return dnConvertClass;
	}

}
