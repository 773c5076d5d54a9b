/*
 * Stand-in for the native safe module libJITSafeModel.so ("JITMODEL") that JExtCardLib drives:
 * a software key container in the app's files. It keeps certificate, public-key and private-key
 * objects under a CKID and label, holds the user PIN and the admin PIN with retry counts, and
 * computes with BouncyCastle (RSA, SM2/SM3). Private keys never leave it; they are stored
 * encrypted under a module key kept beside them.
 */
package cn.com.talvevo.android.ida.util.pki.cipher.lib;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ParametersWithID;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.crypto.signers.SM2Signer;
import org.bouncycastle.jcajce.provider.asymmetric.ec.BCECPrivateKey;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.jce.spec.ECParameterSpec;
import org.bouncycastle.jce.spec.ECPrivateKeySpec;

public final class JITSafeModel {
	/** status codes, SKF style */
	public static final int SAR_OK = 0;
	public static final int SAR_FAIL = 0x0A000001;
	public static final int SAR_KEYNOTFOUND = 0x0A00001B;
	public static final int SAR_PIN_INCORRECT = 0x0A000024;
	public static final int SAR_PIN_LOCKED = 0x0A000025;
	public static final int SAR_PIN_INVALID = 0x0A000026;
	public static final int SAR_USER_NOT_LOGGED_IN = 0x0A00002D;

	public static final int MAX_RETRY = 6;

	private static final String STATE = "module.properties";
	private static final BouncyCastleProvider BC = new BouncyCastleProvider();
	private static final X9ECParameters SM2P = GMNamedCurves.getByName("sm2p256v1");
	private static final Map<String, JITSafeModel> OPEN = new HashMap<String, JITSafeModel>();

	/** an error of the module, with its status code and, for PIN errors, the tries left */
	public static class SafeModelException extends Exception {
		private static final long serialVersionUID = 1L;
		private final int code;
		private final int retry;

		public SafeModelException(int code, String msg, int retry) {
			super(msg);
			this.code = code;
			this.retry = retry;
		}

		public int getCode() {
			return code;
		}

		public int getRetry() {
			return retry;
		}
	}

	private final File dir;
	private final File objects;
	private final Properties state = new Properties();
	private boolean loggedIn;

	private JITSafeModel(File dir) throws IOException {
		this.dir = dir;
		this.objects = dir;
		if (!objects.exists() && !objects.mkdirs()) {
			throw new IOException("cannot create " + objects);
		}
		File f = new File(dir, STATE);
		if (f.exists()) {
			try (InputStream in = new FileInputStream(f)) {
				state.load(in);
			}
		}
	}

	/**
	 * Opens the module kept under appPath (made on first use, with serial number from devId and
	 * a new module key). adminPin becomes the admin PIN when none is set yet.
	 */
	public static synchronized JITSafeModel open(String appPath, String devId, String adminPin) throws IOException {
		File dir = new File(appPath).getCanonicalFile();
		JITSafeModel m = OPEN.get(dir.getPath());
		if (m == null) {
			m = new JITSafeModel(dir);
			OPEN.put(dir.getPath(), m);
		}
		synchronized (m) {
			boolean dirty = false;
			if (m.state.getProperty("sn") == null) {
				m.state.setProperty("sn", "JIT" + hex(sha256((devId + System.nanoTime()).getBytes(StandardCharsets.UTF_8))).substring(0, 16).toUpperCase());
				byte[] mk = new byte[32];
				new SecureRandom().nextBytes(mk);
				m.state.setProperty("moduleKey", Base64.getEncoder().encodeToString(mk));
				m.state.setProperty("userRetry", String.valueOf(MAX_RETRY));
				m.state.setProperty("adminRetry", String.valueOf(MAX_RETRY));
				dirty = true;
			}
			if (m.state.getProperty("adminPin") == null && adminPin != null && !adminPin.isEmpty()) {
				m.setPin("adminPin", adminPin.getBytes(StandardCharsets.UTF_8));
				dirty = true;
			}
			if (dirty) {
				m.save();
			}
		}
		return m;
	}

	// ---------------------------------------------------------------- PINs

	/**
	 * Logs the user in. The first PIN ever presented becomes the user PIN.
	 */
	public synchronized void verifyPin(byte[] pin) throws SafeModelException {
		if (state.getProperty("userPin") == null) {
			checkPinFormat(pin);
			setPin("userPin", pin);
			state.setProperty("userRetry", String.valueOf(MAX_RETRY));
			save();
			loggedIn = true;
			return;
		}
		checkPin("userPin", "userRetry", pin);
		loggedIn = true;
	}

	public synchronized void changePin(byte[] oldPin, byte[] newPin) throws SafeModelException {
		checkPinFormat(newPin);
		if (state.getProperty("userPin") == null) {
			throw new SafeModelException(SAR_PIN_INVALID, "user PIN not set", getUserRetry());
		}
		checkPin("userPin", "userRetry", oldPin);
		setPin("userPin", newPin);
		save();
	}

	/** sets a new user PIN with the admin PIN and clears the user PIN's lock */
	public synchronized void unblockPin(byte[] adminPin, byte[] newPin) throws SafeModelException {
		if (state.getProperty("adminPin") == null) {
			throw new SafeModelException(SAR_PIN_INVALID, "admin PIN not set", getAdminRetry());
		}
		checkPinFormat(newPin);
		checkPin("adminPin", "adminRetry", adminPin);
		setPin("userPin", newPin);
		state.setProperty("userRetry", String.valueOf(MAX_RETRY));
		loggedIn = false;
		save();
	}

	public synchronized int getUserRetry() {
		return Integer.parseInt(state.getProperty("userRetry", String.valueOf(MAX_RETRY)));
	}

	public synchronized int getAdminRetry() {
		return Integer.parseInt(state.getProperty("adminRetry", String.valueOf(MAX_RETRY)));
	}

	public synchronized void logout() {
		loggedIn = false;
	}

	/** writes a one-time reset code for the user PIN into the module's folder (the delivery channel) */
	public synchronized void requestResetCode(byte[] ckid) throws SafeModelException {
		if (!hasObject("pri", ckid)) {
			throw new SafeModelException(SAR_KEYNOTFOUND, "no key " + new String(ckid, StandardCharsets.UTF_8), 0);
		}
		String code = String.format("%06d", new SecureRandom().nextInt(1000000));
		setPin("resetCode", code.getBytes(StandardCharsets.UTF_8));
		save();
		try (OutputStream os = new FileOutputStream(new File(dir, "resetcode.txt"))) {
			os.write(code.getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			throw new SafeModelException(SAR_FAIL, e.toString(), 0);
		}
	}

	public synchronized void resetPinWithCode(byte[] code, byte[] newPin) throws SafeModelException {
		String stored = state.getProperty("resetCode");
		if (stored == null || !stored.equals(pinHash(state.getProperty("resetCodeSalt"), code))) {
			throw new SafeModelException(SAR_PIN_INCORRECT, "reset code incorrect", 0);
		}
		checkPinFormat(newPin);
		state.remove("resetCode");
		state.remove("resetCodeSalt");
		setPin("userPin", newPin);
		state.setProperty("userRetry", String.valueOf(MAX_RETRY));
		save();
		new File(dir, "resetcode.txt").delete();
	}

	private void checkPinFormat(byte[] pin) throws SafeModelException {
		if (pin == null || pin.length < 4 || pin.length > 16) {
			throw new SafeModelException(SAR_PIN_INVALID, "PIN must have 4 to 16 characters", getUserRetry());
		}
	}

	private void checkPin(String name, String retryName, byte[] pin) throws SafeModelException {
		int retry = Integer.parseInt(state.getProperty(retryName, String.valueOf(MAX_RETRY)));
		if (retry <= 0) {
			throw new SafeModelException(SAR_PIN_LOCKED, "PIN locked", 0);
		}
		if (pin == null || !state.getProperty(name).equals(pinHash(state.getProperty(name + "Salt"), pin))) {
			retry--;
			state.setProperty(retryName, String.valueOf(retry));
			save();
			if (retry == 0) {
				throw new SafeModelException(SAR_PIN_LOCKED, "PIN incorrect, now locked", 0);
			}
			throw new SafeModelException(SAR_PIN_INCORRECT, "PIN incorrect, " + retry + " tries left", retry);
		}
		state.setProperty(retryName, String.valueOf(MAX_RETRY));
		save();
	}

	private void setPin(String name, byte[] pin) {
		byte[] salt = new byte[16];
		new SecureRandom().nextBytes(salt);
		String s = Base64.getEncoder().encodeToString(salt);
		state.setProperty(name + "Salt", s);
		state.setProperty(name, pinHash(s, pin));
	}

	private static String pinHash(String salt, byte[] pin) {
		if (salt == null || pin == null) {
			return "";
		}
		byte[] s = Base64.getDecoder().decode(salt);
		byte[] all = new byte[s.length + pin.length];
		System.arraycopy(s, 0, all, 0, s.length);
		System.arraycopy(pin, 0, all, s.length, pin.length);
		return hex(sha256(all));
	}

	// ---------------------------------------------------------------- objects

	public synchronized String getSerialNumber() {
		return state.getProperty("sn");
	}

	/**
	 * Makes a key pair inside the module under ckid. alg "RSA" (bits 1024/2048/4096) or "SM2".
	 * @return the public key, DER SubjectPublicKeyInfo
	 */
	public synchronized byte[] generateKeyPair(String alg, int bits, byte[] ckid, byte[] label) throws SafeModelException {
		requireLogin();
		try {
			KeyPairGenerator g;
			if ("SM2".equalsIgnoreCase(alg)) {
				g = KeyPairGenerator.getInstance("EC", BC);
				g.initialize(new ECGenParameterSpec("sm2p256v1"), new SecureRandom());
				alg = "SM2";
			} else if ("RSA".equalsIgnoreCase(alg)) {
				g = KeyPairGenerator.getInstance("RSA", BC);
				g.initialize(bits, new SecureRandom());
				alg = "RSA";
			} else {
				throw new SafeModelException(SAR_FAIL, "unsupported key algorithm " + alg, 0);
			}
			KeyPair kp = g.generateKeyPair();
			byte[] pub = kp.getPublic().getEncoded();
			putObject("pub", ckid, label, alg, pub);
			putObject("pri", ckid, label, alg, seal(kp.getPrivate().getEncoded()));
			return pub;
		} catch (SafeModelException e) {
			throw e;
		} catch (Exception e) {
			throw new SafeModelException(SAR_FAIL, "key generation failed: " + e, 0);
		}
	}

	/** imports a private key: RSA as PKCS#8, SM2 as the 32-byte private value */
	public synchronized void importPrivateKey(byte[] ckid, byte[] label, String alg, byte[] key) throws SafeModelException {
		requireLogin();
		try {
			byte[] pkcs8;
			if ("SM2".equalsIgnoreCase(alg)) {
				ECParameterSpec spec = new ECParameterSpec(SM2P.getCurve(), SM2P.getG(), SM2P.getN(), SM2P.getH());
				pkcs8 = KeyFactory.getInstance("EC", BC).generatePrivate(new ECPrivateKeySpec(new BigInteger(1, key), spec)).getEncoded();
				alg = "SM2";
			} else {
				pkcs8 = KeyFactory.getInstance("RSA", BC).generatePrivate(new PKCS8EncodedKeySpec(key)).getEncoded();
				alg = "RSA";
			}
			putObject("pri", ckid, label, alg, seal(pkcs8));
		} catch (Exception e) {
			throw new SafeModelException(SAR_FAIL, "private key import failed: " + e, 0);
		}
	}

	/** imports a public key (DER SubjectPublicKeyInfo) */
	public synchronized void importPublicKey(byte[] ckid, byte[] label, String alg, byte[] spki) throws SafeModelException {
		putObject("pub", ckid, label, alg, spki);
	}

	public synchronized void createCert(byte[] label, byte[] data, byte[] ckid) throws SafeModelException {
		putObject("cert", ckid, label, "", data);
	}

	/** removes the certificate objects of ckid (only the one with label when label is given) */
	public synchronized boolean destroyCert(byte[] label, byte[] ckid) {
		boolean any = false;
		for (File f : files("cert", ckid)) {
			if (label == null || Arrays.equals(label, read(f).label)) {
				any |= f.delete();
			}
		}
		return any;
	}

	public synchronized boolean destroyKeyPair(byte[] ckid) {
		boolean any = false;
		for (File f : files("pri", ckid)) {
			any |= f.delete();
		}
		for (File f : files("pub", ckid)) {
			any |= f.delete();
		}
		return any;
	}

	/** every certificate object as {ckid, label, data} */
	public synchronized List<byte[][]> listCerts() {
		List<byte[][]> out = new ArrayList<byte[][]>();
		for (File f : files("cert", null)) {
			Obj o = read(f);
			out.add(new byte[][] { o.ckid, o.label, o.data });
		}
		return out;
	}

	/** the CKIDs that have a private key */
	public synchronized List<byte[]> listKeyIds() {
		List<byte[]> out = new ArrayList<byte[]>();
		for (File f : files("pri", null)) {
			out.add(read(f).ckid);
		}
		return out;
	}

	/** "RSA", "SM2", or null when ckid has no private key */
	public synchronized String keyAlgorithm(byte[] ckid) {
		List<File> fs = files("pri", ckid);
		return fs.isEmpty() ? null : read(fs.get(0)).alg;
	}

	public synchronized byte[] getPublicKey(byte[] ckid) {
		List<File> fs = files("pub", ckid);
		return fs.isEmpty() ? null : read(fs.get(0)).data;
	}

	private boolean hasObject(String type, byte[] ckid) {
		return !files(type, ckid).isEmpty();
	}

	// ---------------------------------------------------------------- computing

	/**
	 * Signs data with the private key of ckid. alg: "SM3withSM2" (userId null = the default id),
	 * or a JCA RSA signature ("SHA1withRSA", "SHA256withRSA", "MD5withRSA", "SM3withRSA").
	 * @return the signature (SM2: DER SEQUENCE r, s)
	 */
	public synchronized byte[] sign(byte[] ckid, String alg, byte[] userId, byte[] data) throws SafeModelException {
		requireLogin();
		PrivateKey key = privateKey(ckid);
		try {
			if ("SM3withSM2".equals(alg)) {
				BCECPrivateKey k = (BCECPrivateKey) key;
				ECPrivateKeyParameters p = new ECPrivateKeyParameters(k.getD(), domain());
				SM2Signer signer = new SM2Signer();
				if (userId != null) {
					signer.init(true, new ParametersWithID(new ParametersWithRandom(p, new SecureRandom()), userId));
				} else {
					signer.init(true, new ParametersWithRandom(p, new SecureRandom()));
				}
				signer.update(data, 0, data.length);
				return signer.generateSignature();
			}
			Signature s = Signature.getInstance(alg, BC);
			s.initSign(key);
			s.update(data);
			return s.sign();
		} catch (Exception e) {
			throw new SafeModelException(SAR_FAIL, "sign failed: " + e, 0);
		}
	}

	/**
	 * Decrypts with the private key of ckid: RSA PKCS#1 v1.5, or SM2 with the cipher as
	 * C1 (04||x||y) || C3 || C2.
	 */
	public synchronized byte[] decrypt(byte[] ckid, byte[] cipher) throws SafeModelException {
		requireLogin();
		PrivateKey key = privateKey(ckid);
		try {
			if (key instanceof BCECPrivateKey) {
				SM2Engine engine = new SM2Engine(SM2Engine.Mode.C1C3C2);
				engine.init(false, new ECPrivateKeyParameters(((BCECPrivateKey) key).getD(), domain()));
				return engine.processBlock(cipher, 0, cipher.length);
			}
			Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding", BC);
			c.init(Cipher.DECRYPT_MODE, key);
			return c.doFinal(cipher);
		} catch (Exception e) {
			throw new SafeModelException(SAR_FAIL, "decrypt failed: " + e, 0);
		}
	}

	private static ECDomainParameters domain() {
		return new ECDomainParameters(SM2P.getCurve(), SM2P.getG(), SM2P.getN(), SM2P.getH());
	}

	private void requireLogin() throws SafeModelException {
		if (!loggedIn) {
			throw new SafeModelException(SAR_USER_NOT_LOGGED_IN, "user not logged in", getUserRetry());
		}
	}

	private PrivateKey privateKey(byte[] ckid) throws SafeModelException {
		List<File> fs = files("pri", ckid);
		if (fs.isEmpty()) {
			throw new SafeModelException(SAR_KEYNOTFOUND, "no private key " + new String(ckid, StandardCharsets.UTF_8), 0);
		}
		Obj o = read(fs.get(0));
		try {
			return KeyFactory.getInstance("SM2".equals(o.alg) ? "EC" : "RSA", BC).generatePrivate(new PKCS8EncodedKeySpec(unseal(o.data)));
		} catch (Exception e) {
			throw new SafeModelException(SAR_FAIL, "private key unreadable: " + e, 0);
		}
	}

	private byte[] seal(byte[] plain) throws Exception {
		byte[] iv = new byte[12];
		new SecureRandom().nextBytes(iv);
		Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
		c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Base64.getDecoder().decode(state.getProperty("moduleKey")), "AES"), new GCMParameterSpec(128, iv));
		byte[] ct = c.doFinal(plain);
		byte[] out = new byte[12 + ct.length];
		System.arraycopy(iv, 0, out, 0, 12);
		System.arraycopy(ct, 0, out, 12, ct.length);
		return out;
	}

	private byte[] unseal(byte[] sealed) throws Exception {
		Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
		c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(Base64.getDecoder().decode(state.getProperty("moduleKey")), "AES"), new GCMParameterSpec(128, sealed, 0, 12));
		return c.doFinal(sealed, 12, sealed.length - 12);
	}

	// ---------------------------------------------------------------- storage

	private static final class Obj {
		byte[] ckid;
		byte[] label;
		String alg;
		byte[] data;
	}

	/** one file per object: <type>_<hex ckid>_<hex sha256(label)>.obj, a certificate's ending in _cert.dat */
	private void putObject(String type, byte[] ckid, byte[] label, String alg, byte[] data) throws SafeModelException {
		if (ckid == null || data == null) {
			throw new SafeModelException(SAR_FAIL, "ckid and data are required", 0);
		}
		byte[] l = label == null ? new byte[0] : label;
		Properties p = new Properties();
		p.setProperty("ckid", Base64.getEncoder().encodeToString(ckid));
		p.setProperty("label", Base64.getEncoder().encodeToString(l));
		p.setProperty("alg", alg == null ? "" : alg);
		p.setProperty("data", Base64.getEncoder().encodeToString(data));
		File f = new File(objects, type + "_" + hex(ckid) + "_" + hex(sha256(l)).substring(0, 16) + suffix(type));
		try (OutputStream os = new FileOutputStream(f)) {
			p.store(os, type);
		} catch (IOException e) {
			throw new SafeModelException(SAR_FAIL, "cannot write object: " + e, 0);
		}
	}

	/** the app finds the soft certificate by a file whose name contains "cert.dat" */
	private static String suffix(String type) {
		return "cert".equals(type) ? "_cert.dat" : ".obj";
	}

	private List<File> files(String type, byte[] ckid) {
		String prefix = type + "_" + (ckid == null ? "" : hex(ckid) + "_");
		List<File> out = new ArrayList<File>();
		File[] all = objects.listFiles();
		if (all != null) {
			Arrays.sort(all);
			for (File f : all) {
				if (f.getName().startsWith(prefix) && f.getName().endsWith(suffix(type))) {
					out.add(f);
				}
			}
		}
		return out;
	}

	private static Obj read(File f) {
		Properties p = new Properties();
		try (InputStream in = new FileInputStream(f)) {
			p.load(in);
		} catch (IOException e) {
			throw new IllegalStateException("object unreadable: " + f, e);
		}
		Obj o = new Obj();
		o.ckid = Base64.getDecoder().decode(p.getProperty("ckid"));
		o.label = Base64.getDecoder().decode(p.getProperty("label"));
		o.alg = p.getProperty("alg");
		o.data = Base64.getDecoder().decode(p.getProperty("data"));
		return o;
	}

	private void save() {
		try (OutputStream os = new FileOutputStream(new File(dir, STATE))) {
			state.store(os, "JITSafeModel");
		} catch (IOException e) {
			throw new IllegalStateException("cannot save module state", e);
		}
	}

	private static byte[] sha256(byte[] in) {
		try {
			return MessageDigest.getInstance("SHA-256").digest(in);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static String hex(byte[] b) {
		StringBuilder sb = new StringBuilder();
		for (byte x : b) {
			sb.append(String.format("%02x", x));
		}
		return sb.toString();
	}
}
