/*
 * Wraps symmetric and asymmetric encryption behind one manager. It picks key types and cipher
 * mechanisms from a SysAlgEnum or a public key, then hands the work to a Session. The symmetric
 * byte, Base64 and stream calls take their session from the injected ICryptoHandler. The byte and
 * Base64 paths also swap an external-card session for a software-library one. The public-key
 * encrypt methods and key generation open a software-library session themselves, while private-key
 * decryption goes through the handler's external-card session and can re-encrypt the result for
 * another certificate. A handler must be set before any method that reads it, and failures surface
 * as PNXCryptoException codes.
 */
package cn.com.talvevo.mctk.crypto.manager;

import android.text.TextUtils;

import cn.com.talvevo.android.ida.util.pki.cipher.lib.JExtCardLib;
import cn.com.talvevo.ida.util.pki.PKIException;
import cn.com.talvevo.ida.util.pki.cert.X509Cert;
import cn.com.talvevo.ida.util.pki.cipher.JCrypto;
import cn.com.talvevo.ida.util.pki.cipher.JKey;
import cn.com.talvevo.ida.util.pki.cipher.Mechanism;
import cn.com.talvevo.ida.util.pki.cipher.Session;
import cn.com.talvevo.ida.util.pki.cipher.lib.JSoftLib;
import cn.com.talvevo.ida.util.pki.cipher.param.CBCParam;
import cn.com.talvevo.ida.util.pki.encoders.Base64;
import cn.com.talvevo.ida.util.pki.keystore.KeyEntry;
import cn.com.talvevo.mctk.common.manager.BaseManager;
import cn.com.talvevo.mctk.crypto.exception.PNXCryptoException;
import cn.com.talvevo.mctk.crypto.handler.ICryptoHandler;
import cn.com.talvevo.mctk.crypto.pojo.Mechanism2Key;
import cn.com.talvevo.mctk.crypto.util.SysAlgEnum;
import cn.com.talvevo.mctk.log.config.MLog;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.SecureRandom;

/**
 * <p>
 * 提供系统支持的加解密算法API
 *
 */
public class SysCryptoManager extends BaseManager {

	/**
	 * Log tag taken from the runtime class, so a subclass logs under its own simple name.
	 */
	private String TAG = this.getClass().getSimpleName();

	// 加解密处理handler
	ICryptoHandler cryptoHandler = null;

	/**
	 * 设置证书处理handler
	 * 
	 * @param cryptoHandler
	 */
	public void setCertHandler(ICryptoHandler cryptoHandler) {
		// Both setters write the same field, so whichever of the two is called last decides the
		// handler used by every later call.
		this.cryptoHandler = cryptoHandler;
	}

	/**
	 * 设置handler
	 * 
	 * @param cryptoHandler
	 */
	public void setHandler(ICryptoHandler cryptoHandler) {
		this.cryptoHandler = cryptoHandler;
	}


	/**
	 * 对称加密（明文 base64实现）
	 *
	 * @param plain
	 *            明文
	 * @param key
	 *            key
	 * @param sae
	 *            SysAlgEnum 算法
	 * @param iv
	 *            当算法为 CBC 模式时必填
	 * @return 密文
	 * @throws PKIException
	 *             PKIException
	 * @throws PNXCryptoException
	 *             PNXCryptoException C0200034、C0200027、C0200028
	 */
	public byte[] encrypt(String plain, byte[] key, SysAlgEnum sae, byte[] iv)
			throws PKIException, PNXCryptoException {
		// The Base64 text is decoded to raw bytes first; the byte overload then does all algorithm
		// and IV checks, so both entry points throw the same codes.
		byte[] bytePlain = Base64.decode(plain);
		return this.encrypt(bytePlain, key, sae, iv);
	}

	/**
	 * 对称加密
	 *
	 * @param plain
	 *            明文
	 * @param key
	 *            key
	 * @param sae
	 *            SysAlgEnum 算法
	 * @param iv
	 *            当算法为 CBC 模式时必填
	 * @return 密文
	 * @throws PKIException
	 *             PKIException
	 * @throws PNXCryptoException
	 *             PNXCryptoException C0200034、C0200027、C0200028
	 */
	public byte[] encrypt(byte[] plain, byte[] key, SysAlgEnum sae, byte[] iv)
			throws PKIException, PNXCryptoException {

		// The handler is read on every call, so replacing it takes effect on the next encryption.
		Session session = this.cryptoHandler.getSession();

		// 外部卡会话改用软算法会话
		if(session instanceof JExtCardLib){
			// An external-card session is replaced by a newly opened software-library session for
			// the symmetric work; sysKeyType below is handed this replacement, not the handler's
			// session.
			session = JCrypto.getInstance().openSession("JSOFT_LIB", null);
		}

		// 加密密钥
		JKey jkey = null;
		// 加密算法
		Mechanism mech = null;

		// Enum values are compared by identity; SM4 always uses the SM4 key type whatever the
		// session class.
		if (sae == SysAlgEnum.SM4_ECB) {

			jkey = new JKey("SM4", key);
			mech = new Mechanism("SM4_ECB");

		} else if (sae == SysAlgEnum.SM4_CBC) {

			// CBC needs a caller IV. Null gives C0200027, and any length other than 16 bytes gives
			// C0200028; for example, a 12-byte IV fails at the length check.
			if (iv == null) {
				throw new PNXCryptoException("C0200027");
			}

			if (iv.length != 16) {
				throw new PNXCryptoException("C0200028");
			}

			jkey = new JKey("SM4", key);
			mech = this.getMech("SM4_CBC", iv);

		} else if (sae == SysAlgEnum.AES128ECB || sae == SysAlgEnum.AES192ECB
				|| sae == SysAlgEnum.AES256ECB) {
			// The three AES sizes share one branch and one mechanism, so the enum's size goes no
			// further. The length of key is what reaches the session; for example, a 32-byte key
			// for AES256ECB.
			jkey = new JKey(this.sysKeyType(session, sae), key);
			mech = new Mechanism("AES/ECB/PKCS7Padding");

		} else if (sae == SysAlgEnum.AES128CBC || sae == SysAlgEnum.AES192CBC
				|| sae == SysAlgEnum.AES256CBC) {

			if (iv == null) {
				throw new PNXCryptoException("C0200027");
			}

			if (iv.length != 16) {
				throw new PNXCryptoException("C0200028");
			}

			jkey = new JKey(this.sysKeyType(session, sae), key);
			mech = this.getMech("AES/CBC/PKCS7Padding", iv);

		} else if (sae == SysAlgEnum.DES3_ECB || sae == SysAlgEnum.DES3_CBC) {

			// Triple DES checks the IV only for CBC, and requires 8 bytes instead of the 16 used
			// for SM4 and AES.
			if (sae == SysAlgEnum.DES3_CBC) {
				if (iv == null) {
					throw new PNXCryptoException("C0200027");
				}

				if (iv.length != 8) {
					throw new PNXCryptoException("C0200028");
				}

				jkey = new JKey(this.sysKeyType(session, sae), key);
				mech = this.getMech("DESede/CBC/PKCS7Padding", iv);

			} else {
				jkey = new JKey(this.sysKeyType(session, sae), key);
				mech = new Mechanism("DESede/ECB/PKCS7Padding");
			}

		}

		byte[] cyphe = session.encrypt(mech, jkey, plain);
		return cyphe;

	}

	/**
	 * 对称解密（密文base64实现）
	 *
	 *
	 * @param cypher
	 *            密文
	 * @param key
	 *            key
	 * @param sae
	 *            SysAlgEnum 算法
	 * @param iv
	 *            当算法为 CBC 模式时必填
	 * @return 明文
	 * @throws PKIException
	 *             PKIException
	 * @throws PNXCryptoException
	 *             PNXCryptoException C0200034、C0200027、C0200028
	 */
	public byte[] decrypt(String cypher, byte[] key, SysAlgEnum sae, byte[] iv)
			throws PKIException, PNXCryptoException {
		// Mirror of the Base64 encrypt overload: the ciphertext string is decoded, then decrypted
		// as bytes.
		byte[] byteCypher = Base64.decode(cypher);
		return this.decrypt(byteCypher, key, sae, iv);
	}

	/**
	 * 对称解密
	 * 
	 * @param cypher
	 *            密文
	 * @param key
	 *            key
	 * @param sae
	 *            SysAlgEnum 算法
	 * @param iv
	 *            当算法为 CBC 模式时必填
	 * @return 明文
	 * @throws PKIException
	 *             PKIException
	 * @throws PNXCryptoException
	 *             PNXCryptoException C0200034、C0200027、C0200028
	 */
	public byte[] decrypt(byte[] cypher, byte[] key, SysAlgEnum sae, byte[] iv)
			throws PKIException, PNXCryptoException {
		// Same session swap, key types and IV rules as encrypt, so data encrypted there with the
		// same key, enum and IV is decrypted here by the same mechanism.
		Session session = this.cryptoHandler.getSession();

		// 外部卡会话改用软算法会话
		if(session instanceof JExtCardLib){
			session = JCrypto.getInstance().openSession("JSOFT_LIB", null);
		}

		// 解密密钥
		JKey jkey = null;
		// 解密算法
		Mechanism mech = null;

		if (sae == SysAlgEnum.SM4_ECB) {

			jkey = new JKey("SM4", key);
			mech = new Mechanism("SM4_ECB");

		} else if (sae == SysAlgEnum.SM4_CBC) {

			if (iv == null) {
				throw new PNXCryptoException("C0200027");
			}

			if (iv.length != 16) {
				throw new PNXCryptoException("C0200028");
			}

			jkey = new JKey("SM4", key);
			mech = this.getMech("SM4_CBC", iv);

		} else if (sae == SysAlgEnum.AES128ECB || sae == SysAlgEnum.AES192ECB
				|| sae == SysAlgEnum.AES256ECB) {

			jkey = new JKey(this.sysKeyType(session, sae), key);
			mech = new Mechanism("AES/ECB/PKCS7Padding");

		} else if (sae == SysAlgEnum.AES128CBC || sae == SysAlgEnum.AES192CBC
				|| sae == SysAlgEnum.AES256CBC) {

			if (iv == null) {
				throw new PNXCryptoException("C0200027");
			}

			if (iv.length != 16) {
				throw new PNXCryptoException("C0200028");
			}

			jkey = new JKey(this.sysKeyType(session, sae), key);
			mech = this.getMech("AES/CBC/PKCS7Padding", iv);

		} else if (sae == SysAlgEnum.DES3_ECB || sae == SysAlgEnum.DES3_CBC) {

			if (sae == SysAlgEnum.DES3_CBC) {
				if (iv == null) {
					throw new PNXCryptoException("C0200027");
				}

				if (iv.length != 8) {
					throw new PNXCryptoException("C0200028");
				}

				jkey = new JKey(this.sysKeyType(session, sae), key);
				mech = this.getMech("DESede/CBC/PKCS7Padding", iv);

			} else {
				jkey = new JKey(this.sysKeyType(session, sae), key);
				mech = new Mechanism("DESede/ECB/PKCS7Padding");
			}

		}

		byte[] plain = session.decrypt(mech, jkey, cypher);
		return plain;
	}

	/**
	 * 流对称加密，流方式
	 *
	 * @param is
	 *            需要加密的数据输入流对象
	 * @param key
	 *            密钥
	 * @param sae
	 *            SysAlgEnum 算法
	 * @param iv
	 *            当算法为 CBC 模式时必填
	 * @param os
	 *            加密之后的数据输出流对象
	 * @return long 加密后数据成流返回
	 * @throws PKIException
	 *             PKIException
	 * @throws PNXCryptoException
	 *             PNXCryptoException C0200027、C0200028
	 */
	public long flowEncrypt(InputStream is, byte[] key, SysAlgEnum sae,
			byte[] iv, OutputStream os) throws PKIException, PNXCryptoException {
		// Unlike the byte methods, the handler's session is used as is, even an external-card one.
		// AES keys are always typed SYMMETRY instead of going through sysKeyType.
		Session session = this.cryptoHandler.getSession();
		JKey jkey = null;
		Mechanism mech = null;

		if (sae == SysAlgEnum.SM4_ECB) {

			jkey = new JKey("SM4", key);
			mech = new Mechanism("SM4_ECB");

		} else if (sae == SysAlgEnum.SM4_CBC) {
			if (iv == null) {
				throw new PNXCryptoException("C0200027");
			}

			if (iv.length != 16) {
				throw new PNXCryptoException("C0200028");
			}

			jkey = new JKey("SM4", key);
			mech = this.getMech("SM4_CBC", iv);

		} else if (sae == SysAlgEnum.AES128ECB || sae == SysAlgEnum.AES192ECB
				|| sae == SysAlgEnum.AES256ECB) {

			jkey = new JKey("SYMMETRY", key);
			mech = new Mechanism("AES/ECB/PKCS7Padding");

		} else if (sae == SysAlgEnum.AES128CBC || sae == SysAlgEnum.AES192CBC
				|| sae == SysAlgEnum.AES256CBC) {

			if (iv == null) {
				throw new PNXCryptoException("C0200027");
			}

			if (iv.length != 16) {
				throw new PNXCryptoException("C0200028");
			}

			jkey = new JKey("SYMMETRY", key);
			mech = this.getMech("AES/CBC/PKCS7Padding", iv);

		} else {
			// Only SM4 and AES are accepted for streams; the triple-DES values and anything else
			// end here with C0200034.
			throw new PNXCryptoException("C0200034");
		}

		// The session reads from is and writes to os; the returned long is whatever the session
		// reports for the stream.
		return session.encrypt(mech, jkey, is, os);

	}

	/**
	 * 流加密（指定算法与密钥），流方式
	 *
	 * @param is
	 *            需要加密的数据输入流对象
	 * @param mech
	 *            算法
	 * @param jkey
	 *            密钥
	 * @param os
	 *            加密之后的数据输出流对象
	 * @return long 加密后数据成流返回
	 * @throws PKIException
	 */
	public long flowEncrypt(InputStream is, Mechanism mech, JKey jkey,
			OutputStream os) throws PKIException {

		Session session = this.cryptoHandler.getSession();

		// No checks are made here: the caller-built mechanism and key go straight to the handler's
		// session.
		return session.encrypt(mech, jkey, is, os);

	}

	/**
	 * 流对称解密，流方式
	 *
	 * @param is
	 *            需要解密的数据输入流对象
	 * @param key
	 *            密钥
	 * @param sae
	 *            SysAlgEnum 算法
	 * @param iv
	 *            当算法为 CBC 模式时必填
	 * @param os
	 *            解密之后的数据输出流对象
	 * @return long 解密后数据成流返回
	 * @throws PKIException
	 *             PKIException
	 * @throws PNXCryptoException
	 *             PNXCryptoException C0200027、C0200028
	 */
	public long flowDecrypt(InputStream is, byte[] key, SysAlgEnum sae,
			byte[] iv, OutputStream os) throws PKIException, PNXCryptoException {

		// Uses the same branch table as the stream encrypt, so a stream encrypted there decrypts
		// here with matching arguments.
		Session session = this.cryptoHandler.getSession();
		JKey jkey = null;
		Mechanism mech = null;

		if (sae == SysAlgEnum.SM4_ECB) {

			jkey = new JKey("SM4", key);
			mech = new Mechanism("SM4_ECB");

		} else if (sae == SysAlgEnum.SM4_CBC) {

			if (iv == null) {
				throw new PNXCryptoException("C0200027");
			}

			if (iv.length != 16) {
				throw new PNXCryptoException("C0200028");
			}

			jkey = new JKey("SM4", key);
			mech = this.getMech("SM4_CBC", iv);

		} else if (sae == SysAlgEnum.AES128ECB || sae == SysAlgEnum.AES192ECB
				|| sae == SysAlgEnum.AES256ECB) {

			jkey = new JKey("SYMMETRY", key);
			mech = new Mechanism("AES/ECB/PKCS7Padding");

		} else if (sae == SysAlgEnum.AES128CBC || sae == SysAlgEnum.AES192CBC
				|| sae == SysAlgEnum.AES256CBC) {

			if (iv == null) {
				throw new PNXCryptoException("C0200027");
			}

			if (iv.length != 16) {
				throw new PNXCryptoException("C0200028");
			}

			jkey = new JKey("SYMMETRY", key);
			mech = this.getMech("AES/CBC/PKCS7Padding", iv);

		} else {
			throw new PNXCryptoException("C0200034");
		}

		return session.decrypt(mech, jkey, is, os);
	}

	/**
	 * 流解密（指定算法），流方式
	 *
	 * @param is
	 *            需要解密的数据输入流对象
	 * @param key
	 *            密钥
	 * @param mech
	 *            算法
	 * @param os
	 *            解密之后的数据输出流对象
	 * @return long 解密后数据成流返回
	 * @throws PKIException
	 *             PKIException
	 */
	public long flowDecrypt(InputStream is, byte[] key, Mechanism mech,
			OutputStream os) throws PKIException {

		Session session = this.cryptoHandler.getSession();
		JKey jkey = null;

		// The key type is derived from the mechanism's name by exact string match: both SM4 names
		// give SM4 keys, and both AES PKCS7 names give SYMMETRY keys. Any IV travels inside mech
		// itself.
		if (TextUtils.equals("SM4_ECB", mech.getMechanismType())) {

			jkey = new JKey("SM4", key);

		} else if (TextUtils.equals("SM4_CBC", mech.getMechanismType())) {

			jkey = new JKey("SM4", key);

		} else if (TextUtils.equals("AES/ECB/PKCS7Padding", mech.getMechanismType())) {

			jkey = new JKey("SYMMETRY", key);

		} else if (TextUtils.equals("AES/CBC/PKCS7Padding", mech.getMechanismType())) {

			jkey = new JKey("SYMMETRY", key);

		}
		return session.decrypt(mech, jkey, is, os);

	}

	/**
	 * 非对称加密，接受的是base64Cert
	 *
	 * @return 用证书中的公钥加密后的密文
	 * @throws PNXCryptoException
	 *             PNXCryptoException C0200029
	 */
	public byte[] asyEncrypt(byte[] plain, String base64Cert) throws PNXCryptoException {
		JCrypto jkey = JCrypto.getInstance();
		try {
			// The certificate is decoded from Base64, and its public key's type picks RSA or SM2
			// through getAsyMechanism.
			byte[] certBytes = Base64.decode(base64Cert);
			X509Cert x = new X509Cert(certBytes);
			JKey jKey = x.getPublicKey();
			Mechanism mechanism = this.getAsyMechanism(jKey);

			// The software library is initialized before its session is opened, on every call.
			jkey.initialize("JSOFT_LIB", null);
			Session session = jkey.openSession("JSOFT_LIB");

			byte[] bytes = session.encrypt(mechanism, jKey, plain);

			return bytes;

		} catch (PKIException e) {

			MLog.e(TAG, "asyEncrypt", e);
			// Any PKIException from decoding, parsing or encryption is logged and rethrown as
			// C0200029 carrying the original message.
			throw new PNXCryptoException("C0200029", e.getMessage());
		}
	}

	/**
	 * SM2非对称加密，接受的是SM2公钥数据
	 * 
	 * @return 密文
	 * @throws PNXCryptoException
	 *             PNXCryptoException C0200013、C0200035、C0200029
	 */
	public byte[] asySMEncrypt(byte[] plain, byte[] pub)
			throws PNXCryptoException {

		// Null checks run before any crypto work: a missing plaintext gives C0200013 and a missing
		// key gives C0200035.
		if (plain == null) {
			throw new PNXCryptoException("C0200013");
		}

		if (pub == null) {
			throw new PNXCryptoException("C0200035");
		}

		try {
			JCrypto jkey = JCrypto.getInstance();

			// 用公钥生成
			JKey pubkey = new JKey();
			// The raw bytes are wrapped as an SM2 public key and used with SM2_RAW, so the caller
			// supplies key material rather than a certificate.
			pubkey.setKeyType("SM2_Public");
			pubkey.setKey(pub);

			Mechanism mechanism = new Mechanism("SM2_RAW");

			jkey.initialize("JSOFT_LIB", null);

			Session session = jkey
					.openSession("JSOFT_LIB");

			byte[] bytes = session.encrypt(mechanism, pubkey, plain);
			return bytes;

		} catch (PKIException e) {
			MLog.e(TAG, "asySMEncrypt", e);
			throw new PNXCryptoException("C0200029", e.getMessage());
		}
	}

	/**
	 * RSA非对称加密，接受的是RSA公钥数据
	 * 
	 * @return 密文
	 * @throws PNXCryptoException
	 *             PNXCryptoException C0200013、C0200035、C0200029
	 */
	public byte[] asyRSAEncrypt(byte[] plain, byte[] pub)
			throws PNXCryptoException {

		if (plain == null) {
			throw new PNXCryptoException("C0200013");
		}

		if (pub == null) {
			throw new PNXCryptoException("C0200035");
		}

		try {
			JCrypto jkey = JCrypto.getInstance();

			// 用公钥生成
			JKey pubkey = new JKey();
			// Same flow as the SM2 variant, but the bytes are typed as an RSA public key and
			// encrypted with PKCS#1 padding.
			pubkey.setKeyType("RSA_Public");
			pubkey.setKey(pub);

			Mechanism mechanism = new Mechanism("RSA/ECB/PKCS1PADDING");

			jkey.initialize("JSOFT_LIB", null);

			Session session = jkey
					.openSession("JSOFT_LIB");

			byte[] bytes = session.encrypt(mechanism, pubkey, plain);
			return bytes;

		} catch (PKIException e) {
			MLog.e(TAG, "asyRSAEncrypt", e);
			throw new PNXCryptoException("C0200029", e.getMessage());
		}
	}

	/**
	 * 非对称解密
	 *
	 * @param cypher
	 *            密文
	 * @param keyId
	 *            证书别名
	 * @param keyPwd
	 *            私钥口令
	 * @param base64Cert
	 *            受方证书
	 * @return 如果传进来的证书参数不为空，就先用私钥解密，再用该证书中的公钥加密后返回 否则返回普通明文
	 * @throws PNXCryptoException
	 *             PNXCryptoException C0200030
	 */
	public byte[] asyDecrypt(String cypher, String keyId, String keyPwd,
			String base64Cert) throws PNXCryptoException {
		try {
			MLog.i("asyDecrypt", "cert:" + base64Cert);
			// The password is stored on the handler before the key entry is fetched with that same
			// password.
			this.cryptoHandler.setPrivateKeyPassWord(keyPwd);
			KeyEntry keyEntry = this.cryptoHandler
					.getKeyEntry(keyId, keyPwd);

			// 证书公钥
			JKey pub = keyEntry.getCert().getPublicKey();

			// 算法
			Mechanism mechanism = this.getAsyMechanism(pub);

			// 这里是对称算法。
			Mechanism secMech = new Mechanism("SM4_ECB");
			// This path expects the handler's session to be an external-card session. If the cast
			// fails, the ClassCastException falls into the catch below and becomes C0200030.
			JExtCardLib sesion = (JExtCardLib) this.cryptoHandler.getSession();
			// The certificate's public-key type picks RSA or SM2. SM4_ECB is passed as the
			// symmetric mechanism, together with the private key and the Base64-decoded
			// ciphertext.
			byte[] plain = sesion
					.asyDecrypt(mechanism, keyEntry.getKey(), Base64.decode(cypher), secMech);

			// With a non-empty recipient certificate the plaintext is re-encrypted for it, so the
			// caller gets ciphertext. A null or empty certificate returns the plaintext.
			if (!TextUtils.isEmpty(base64Cert)) {
				plain = this.asyEncrypt(plain, base64Cert);
			}

			return plain;
		} catch (Exception e) {
			MLog.e(TAG, "asyDecrypt", e);
			// The broad catch also wraps a C0200029 thrown by asyEncrypt, so every failure in this
			// method reaches the caller as C0200030.
			throw new PNXCryptoException("C0200030", e.getMessage());
		}
	}

	/**
	 * 生成对称算法及其密钥
	 *
	 * @param sae
	 *            SysAlgEnum 枚举系统对称算法
	 * @return 算法与密钥
	 *         <p>
	 *         1、SM4_ECB、SM4_CBC（算法:SM4_ECB）
	 *         2、AES ECB/CBC 各长度（密钥由AES算法生成）
	 *         </p>
	 * @throws PNXCryptoException
	 *             PNXCryptoException C0200031
	 */
	public Mechanism2Key createMechanism2Key(SysAlgEnum sae)
			throws PNXCryptoException {
		Mechanism mech = null;
		JKey jkey = null;
		// The enum's algorithm name drives the branches: SM4 names are matched case-sensitively
		// and AES names ignoring case.
		String alg = sae.getAlg();

		try {
			JCrypto instance = JCrypto.getInstance();
			// 使用软算法会话
			Session session = instance.openSession("JSOFT_LIB",
					null);

			// SM4_ECB, SM4_CBC
			if (alg.equals("SM4_ECB") || alg.equals("SM4_CBC")) {
				// SM4_ECB and SM4_CBC both yield a generated key with an SM4_ECB mechanism, so
				// requesting SM4_CBC produces no IV.
				jkey = session.generateKey(new Mechanism("SM4"), 16);
				mech = new Mechanism("SM4_ECB");

			} else if (alg.equalsIgnoreCase("AES-128-ECB")) {

				// AES sizes are passed as 128, 192 or 256 to match the name, while the SM4 branch
				// above passes 16.
				jkey = session.generateKey(new Mechanism("AES"), 128);
				mech = new Mechanism("AES/ECB/PKCS7Padding");
				MLog.i(TAG, "AES-128-ECB keytype:" + jkey.getKeyType());

			} else if (alg.equalsIgnoreCase("AES-192-ECB")) {

				jkey = session.generateKey(new Mechanism("AES"), 192);
				mech = new Mechanism("AES/ECB/PKCS7Padding");
				MLog.i(TAG, "AES-192-ECB keytype:" + jkey.getKeyType());

			} else if (alg.equalsIgnoreCase("AES-256-ECB")) {

				jkey = session.generateKey(new Mechanism("AES"), 256);
				mech = new Mechanism("AES/ECB/PKCS7Padding");
				MLog.i(TAG, "AES-256-ECB keytype:" + jkey.getKeyType());

			} else if (alg.equalsIgnoreCase("AES-128-CBC")) {

				jkey = session.generateKey(new Mechanism("AES"), 128);
				// CBC variants get a mechanism carrying a fresh random IV from
				// handleSymmetricsAlgorithm. That IV exists only inside the returned mechanism, so
				// the caller must keep it to decrypt.
				mech = this.handleSymmetricsAlgorithm(alg,
						"AES/CBC/PKCS7Padding");
				MLog.i(TAG, "AES-128-CBC keytype:" + jkey.getKeyType());

			} else if (alg.equalsIgnoreCase("AES-192-CBC")) {

				jkey = session.generateKey(new Mechanism("AES"), 192);
				mech = this.handleSymmetricsAlgorithm(alg,
						"AES/CBC/PKCS7Padding");
				MLog.i(TAG, "AES-192-CBC keytype:" + jkey.getKeyType());

			} else if (alg.equalsIgnoreCase("AES-256-CBC")) {

				jkey = session.generateKey(new Mechanism("AES"), 256);
				mech = this.handleSymmetricsAlgorithm(alg,
						"AES/CBC/PKCS7Padding");
				MLog.i(TAG, "AES-256-CBC keytype:" + jkey.getKeyType());

			} else {
				// Thrown inside the try, so it is caught below and reaches the caller as C0200031,
				// not C0200034.
				throw new PNXCryptoException("C0200034");
			}

			Mechanism2Key mechanism2key = new Mechanism2Key();
			mechanism2key.setjKey(jkey);
			mechanism2key.setMech(mech);

			return mechanism2key;
		} catch (Throwable e) {
			MLog.e(TAG, "createMechanism2Key", e);
			throw new PNXCryptoException("C0200031", e.getMessage(), e);
		}
	}

	/**
	 * 生成对称加密使用的密钥数据
	 *
	 * @param length
	 *            获取密钥数据长度
	 * @return 随机密钥数据
	 */
	public byte[] genSysKey(int length) throws PNXCryptoException {
		try {
			// The library is initialized, then a new session's generateRandom receives length
			// unchanged. Any failure, including an Error, becomes C0200029.
			JCrypto.getInstance().initialize("JSOFT_LIB", null);
			return JCrypto.getInstance().openSession("JSOFT_LIB")
					.generateRandom(new Mechanism("Random"), length);

		} catch (Throwable e) {
			MLog.e("genSysKey", "genSysKey", e);
			throw new PNXCryptoException("C0200029", e.getMessage());
		}
	}

	/**
	 * 处理对称算法初始向量
	 *
	 * @param param
	 *            算法名称
	 * @param alg
	 *            算法机制
	 * @return 带随机初始向量的算法
	 */
	private Mechanism handleSymmetricsAlgorithm(String param, String alg) {
		Mechanism mech = new Mechanism(alg);
		byte[] iv = null;
		// AES CBC names get 16 random bytes from SecureRandom wrapped in a CBCParam. A name
		// matched by neither branch returns the mechanism without a parameter.
		if (param.equalsIgnoreCase("AES-128-CBC")
				|| param.equalsIgnoreCase("AES-192-CBC")
				|| param.equalsIgnoreCase("AES-256-CBC")) {
			iv = new byte[16];
			SecureRandom srd = new SecureRandom();
			srd.nextBytes(iv);

			CBCParam cbcParam = new CBCParam();
			cbcParam.setIv(iv);
			mech.setParam(cbcParam);
		} else if (param.equalsIgnoreCase("DES3-CBC")) {
			iv = new byte[24];
			SecureRandom srd = new SecureRandom();
			srd.nextBytes(iv);

			CBCParam cbcParam = new CBCParam();
			cbcParam.setIv(iv);
			mech.setParam(cbcParam);
		}

		return mech;
	}

	/**
	 * 生成带初始向量的算法
	 *
	 * @param alg
	 *            算法机制
	 * @param iv
	 *            初始向量
	 * @return 算法
	 */
	private Mechanism getMech(String alg, byte[] iv) {
		// Unlike handleSymmetricsAlgorithm, the IV comes from the caller and is not checked here;
		// the public methods validate its length before calling.
		Mechanism mech = new Mechanism(alg);
		CBCParam cbcParam = new CBCParam();
		cbcParam.setIv(iv);
		mech.setParam(cbcParam);
		return mech;
	}

	/**
	 * 根据公钥类型选择非对称算法
	 *
	 * @param jKey
	 *            公钥
	 * @return 算法，未知类型返回 null
	 */
	private Mechanism getAsyMechanism(JKey jKey) {
		Mechanism temp = null;
		// Two independent checks on the key type; a type other than RSA_Public or SM2_Public
		// leaves null.
		if (jKey.getKeyType().equals("RSA_Public")) {
			temp = new Mechanism("RSA/ECB/PKCS1PADDING");
		}

		if (jKey.getKeyType().equals("SM2_Public")) {
			temp = new Mechanism("SM2_RAW");
		}

		return temp;
	}

	/**
	 * Picks the key-type string for AES and triple DES from the session class: a JSoftLib session
	 * gets AES or DESede, and any other session gets SYMMETRY whatever the algorithm. On a
	 * JSoftLib session, any other enum value throws C0200034.
	 */
	private String sysKeyType(Session session,SysAlgEnum sae ) throws PNXCryptoException {
		String keyType = null;

		if(session instanceof JSoftLib){
			if (sae == SysAlgEnum.AES128ECB || sae == SysAlgEnum.AES192ECB
					|| sae == SysAlgEnum.AES256ECB || sae == SysAlgEnum.AES128CBC
					|| sae == SysAlgEnum.AES192CBC || sae == SysAlgEnum.AES256CBC) {
				keyType = "AES";
			} else if (sae == SysAlgEnum.DES3_ECB || sae == SysAlgEnum.DES3_CBC) {
				keyType = "DESede";
			} else {
				throw new PNXCryptoException("C0200034");
			}
		}else {
			keyType = "SYMMETRY";
		}

		return keyType;
	}

}
