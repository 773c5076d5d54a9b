package cn.com.talvevo.android.ida.util.ini;

import android.content.res.Resources;

import cn.com.talvevo.ida.util.pki.PKIException;
import cn.com.talvevo.ida.util.pki.cipher.JCrypto;
import cn.com.talvevo.ida.util.pki.cipher.JKey;
import cn.com.talvevo.ida.util.pki.cipher.Mechanism;
import cn.com.talvevo.ida.util.pki.cipher.Session;
import cn.com.talvevo.mctk.log.config.MLog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

public class IniReaderUtil {
	private static final String TAG = "iniRead";
	private static final boolean IS_ENC_CONFIG_FILE = false;
	private static final JKey SYS_KEY = new JKey("DESede",
			new String("12345678").getBytes());

	/**
	 * 默认读取配置文件
	 * 
	 * @throws PKIException
	 * @throws IOException
	 */
	public static InputStream getPkiToolIni(Resources reses, String iniPath) throws PKIException,
			IOException {
		// Always takes the plain path: the asset is returned as stored, not decrypted. The caller
		// must close the returned stream.
		return new Content().getPkitoolIni(reses, iniPath);
	}

	interface IContent {
		InputStream getPkitoolIni(Resources reses,String iniPath) throws PKIException, IOException;
	}

	/**
	 * Reads the whole asset into memory, decrypts it with SYS_KEY and serves the result as a new
	 * stream.
	 */
	static class DecContent implements IContent {
		@Override
		public InputStream getPkitoolIni(Resources reses, String iniPath) throws PKIException,
				IOException {
			InputStream in = null;
			try {
				in = reses.getAssets().open(iniPath);
				return byte2Input(decrypt(toByteArray(in)));
			} finally {
				if (null != in) {
					in.close();
				}
			}
		}

		/**
		 * 流直接转字节数组的方法
		 * 
		 * @param in
		 * @throws IOException
		 */
		private byte[] toByteArray(InputStream in) throws IOException {

			ByteArrayOutputStream out = null;
			byte[] readByte = null;

			try {
				out = new ByteArrayOutputStream();

				// Copies in 1024-byte chunks until read returns -1. An empty asset yields a
				// zero-length array.
				byte[] temp = new byte[1024];
				int size = 0;
				while ((size = in.read(temp)) != -1) {
					out.write(temp, 0, size);
				}
				readByte = out.toByteArray();
			} finally {
				if (null != out) {
					out.close();
				}
			}

			return readByte;
		}

		/**
		 * byte数组转输入流
		 * 
		 * @param common
		 */
		private InputStream byte2Input(byte[] common) {
			try {
				MLog.i(TAG, "byte2Input:\n" + new String(common, "UTF-8"));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			return new ByteArrayInputStream(common);
		}

		public byte[] decrypt(byte[] in) throws PKIException {
			// Opens a new session on every call.
			Session session = openSession();

			return session.decrypt(new Mechanism("DES/ECB/PKCS7Padding"),
					SYS_KEY, in);
		}
	}

	static class Content implements IContent {
		@Override
		public InputStream getPkitoolIni(Resources reses, String iniPath) throws IOException {
			return reses.getAssets().open(iniPath);
		}
	}

	/**
	 * Initializes the "JSOFT_LIB" provider, then opens a session under the same name. Any
	 * Throwable, errors included, is wrapped in a PKIException.
	 */
	private static Session openSession() throws PKIException {
		Session session = null;
		JCrypto jcrypto = null;
		try {
			jcrypto = JCrypto.getInstance();
			jcrypto.initialize("JSOFT_LIB", null);

			session = jcrypto.openSession("JSOFT_LIB");

		} catch (Throwable e) {
			e.printStackTrace();
			throw new PKIException(e.getMessage(), e);
		}
		return session;
	}

}
