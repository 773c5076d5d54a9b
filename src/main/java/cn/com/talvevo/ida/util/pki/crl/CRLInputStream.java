package cn.com.talvevo.ida.util.pki.crl;

import java.io.Closeable;
import java.io.IOException;
import java.math.BigInteger;

/**
 * @desc CRL文件流
 */
public class CRLInputStream implements Closeable {

	/**
	 * 已读取的吊销证书
	 */
	private int revokedCertReaded = 0;

	private X509CRLStreamParser parser;

	private X509CRLStreamParser.Length length;

	/**
	 * 创建文件流
	 *
	 * @param parser 流解析器
	 * @param length 吊销证书序列长度
	 */
	CRLInputStream(X509CRLStreamParser parser, X509CRLStreamParser.Length length) {
		this.parser = parser;
		this.length = length;
	}

	/**
	 * Read int.
	 *
	 * @param revokedCerts the revoked certs
	 * @return the int
	 * @throws IOException the io exception
	 */
	public int read(BigInteger[] revokedCerts) throws IOException {
		int i = 0;
		X509CRLStreamParser.Length len = null;
		int tag = 0;
		// Stops when the declared length of the revoked-certificate sequence is used up or the
		// caller's array is full. revokedCertReaded persists, so the next call carries on where
		// this one stopped.
		while (revokedCertReaded < length.getValue() && i < revokedCerts.length) {
			// 获取吊销证书的结构序列Tag
			tag = parser.readTag();
			// 获取吊销证书的结构序列长度
			len = parser.readLength();
			// An entry longer than what remains of the sequence is rejected before any of its
			// content is read.
			if (len.getValue() < 0 || len.getValue() > length.getValue() - revokedCertReaded) {
				throw new IOException("Invalid revoked certificate entry length: " + len.getValue());
			}
			// 获取吊销证书的序列号Tag
			tag = parser.readTag();
			if (2 == tag) { // 证书序列号
				X509CRLStreamParser.Length serialLen = parser.readLength();
				if (serialLen.getValue() < 0 || serialLen.getValue() > len.getValue()) {
					throw new IOException("Invalid serial number length: " + serialLen.getValue());
				}
				byte[] serialArray = new byte[serialLen.getValue()];
				parser.readFully(serialArray);
				// Bytes the serial INTEGER takes in the entry: one tag byte, its length bytes,
				// then its value. Example: entry length 30 and a 16-byte serial with a one-byte
				// length give 18, so 12 bytes of date and extensions are skipped.
				int lenOffset = 1 + serialLen.getByteSize() + serialLen.getValue();
				int extOffset = len.getValue() - lenOffset;
				// 对象序列长度偏移位，跳过CRL Extension
				if (extOffset > 0) {
					byte[] extBuffer = new byte[extOffset];
					parser.readFully(extBuffer);// 跳过
				}
				BigInteger serialNumber = new BigInteger(serialArray);
				revokedCerts[i++] = serialNumber;
				// Advances by the whole entry: tag byte, length bytes and content.
				revokedCertReaded = revokedCertReaded + 1 + len.getByteSize() + len.getValue();
			} else {
				// A tag other than INTEGER (2) ends the read, after skipping what remains of the
				// sequence.
				int lenOffset = 1 + len.getByteSize() + 1;
				int extOffset = this.length.getValue() - revokedCertReaded - lenOffset;
				if (extOffset < 0) {
					throw new IOException("Invalid revoked certificates length: " + this.length.getValue());
				}
				byte[] extBuffer = new byte[extOffset];
				parser.readFully(extBuffer);// 跳过
				revokedCertReaded = this.length.getValue();
				break;
			}
		}
		return i;
	}

	@Override
	public void close() {
		parser.closeInputStream();
	}
}
