/*
 * Parses an X.509 CRL from an in-memory copy of its bytes, collecting the issuer name, the update
 * times, the revoked serial numbers, the signature algorithm and the signature value, and can
 * check the signature through a Session. Each constructor turns the input into decoded bytes,
 * wraps them in a ByteArrayInputStream and calls parseCRL. All readers share and consume
 * inputStream, so the outer header, TBSCertList, algorithm and signature value must be read in
 * that order. While walking the TBSCertList, the parser copies every tag, length and content byte
 * it reads into tbsCertData, and verify later hands those bytes to Session.verifySign.
 */
package cn.com.talvevo.ida.util.pki.crl;

import cn.com.talvevo.ida.util.pki.PKIConstant;
import cn.com.talvevo.ida.util.pki.PKIException;
import cn.com.talvevo.ida.util.pki.Parser;
import cn.com.talvevo.ida.util.pki.asn1.DERObject;
import cn.com.talvevo.ida.util.pki.asn1.DERSequence;
import cn.com.talvevo.ida.util.pki.asn1.DERUTCTime;
import cn.com.talvevo.ida.util.pki.asn1.x509.AlgorithmIdentifier;
import cn.com.talvevo.ida.util.pki.asn1.x509.Time;
import cn.com.talvevo.ida.util.pki.asn1.x509.X509Name;
import cn.com.talvevo.ida.util.pki.cert.X509Cert;
import cn.com.talvevo.ida.util.pki.cipher.JCrypto;
import cn.com.talvevo.ida.util.pki.cipher.JKey;
import cn.com.talvevo.ida.util.pki.cipher.Mechanism;
import cn.com.talvevo.ida.util.pki.cipher.Session;
import cn.com.talvevo.ida.util.pki.encoders.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * 本类具备以下能力：
 * 1.解析X509的CRL；
 * 2.获取CRL中的信息；
 * 3.验证CRL
 *
 */
public class X509CRLParser {
	/** 被注销证书的序列号 */
	private Set revokedCerts = new HashSet();// 注销的证书序列号
	/** CRL序列化数据流 */
	private InputStream inputStream;
	/** CRL颁发者主题 */
	private String issuer;
	/** 本次更新时间 */
	private Date thisUpdate;
	/** 下次更新时间 */
	private Date nextUpdate;
	/** 签名算法AlgorithmIdentifier */
	private AlgorithmIdentifier signAlgID;
	/** 签名值 */
	private byte[] signData;
	/** 签名值长度 */
	private int signDataLen;
	/** 需要被校验签名值的二进制（TBSCERTLIST） */
	private byte[] tbsCertData;
	/** 需要被校验签名值的二进制的长度（TBSCERTLIST） */
	private int tbsCertDataLen;

	/**
	 * 构造函数
	 * @param crl pem或der编码的crl
	 * @throws PKIException
	 */
	public X509CRLParser(byte[] crl) throws PKIException {
		// The input goes through Parser.decodePem and is Base64-decoded only when
		// Parser.isBase64Encode says so, so parseCRL receives binary bytes.
		byte[] data = Parser.decodePem(crl);
		if (Parser.isBase64Encode(data))
			data = Base64.decode(data);
		inputStream = new ByteArrayInputStream(data);
		parseCRL();
	}

	/**
	 * 使用crl流进行CRL对象构造
	 * @param in crl流
	 * @throws PKIException
	 */
	public X509CRLParser(InputStream in) throws PKIException {
		// The whole stream is buffered in 4096-byte chunks and closed on success, so parsing runs
		// from the in-memory copy; an IOException is reported as 8167.
		byte[] data = new byte[0];
		try {
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			byte[] temp = new byte[4096];
			int t;
			while ((t = in.read(temp)) != -1) {
				bout.write(temp, 0, t);
			}
			data = bout.toByteArray();
			in.close();
		} catch (IOException e) {
			throw new PKIException("8167",
					"Initialization of CRL failed when parsing CRL", e);
		}
		data = Parser.decodePem(data);
		if (Parser.isBase64Encode(data))
			data = Base64.decode(data);
		inputStream = new ByteArrayInputStream(data);
		parseCRL();
	}

	/**
	 * 构造函数，同时验证CRL合法性
	 * @param pemCrl pem编码的crl
	 * @param signKey 签名公钥信息
	 * @param session 与硬件连接的设备对象
	 * @throws PKIException
	 */
	public X509CRLParser(byte[] pemCrl, JKey signKey, Session session)
			throws PKIException {
		// The signature is checked right after parsing; verify clears tbsCertData, so an instance
		// built this way cannot be verified a second time.
		this(pemCrl);
		if (!verify(signKey, session))
			throw new PKIException("6", "verify crl failed...");
	}

	/**
	 * crl流来构造CRL对象，同时验证CRL合法性
	 * @param in 安装编码crl流
	 * @param signKey 签名公钥信息
	 * @param session 与硬件连接的设备对象
	 * @throws PKIException
	 */
	public X509CRLParser(InputStream in, JKey signKey, Session session)
			throws PKIException {
		// Same as the byte-array variant: parse first, then verify once, and throw code 6 when the
		// signature does not match.
		this(in);
		if (!verify(signKey, session))
			throw new PKIException("6", "verify crl failed...");
	}

	/**
	 * 获取吊销证书序列编号集合
	 * @return crl中的吊销证书序列编号集合
	 */
	public Set getRevokedCerts() {
		// This returns the set itself, not a copy, so changes made by a caller also change the
		// results of isRevoke.
		return this.revokedCerts;
	}

	/**
	 * 获取CRL颁发者主题字符串
	 * @return crl颁发者主题字符串
	 */
	public String getIssuer() {
		return this.issuer;
	}

	/**
	 * 获取本次更新时间
	 * @return crl本次更新时间
	 */
	public Date getThisUpdate() {
		return this.thisUpdate;
	}

	/**
	 * 获取下次更新时间
	 * @return crl下次更新时间
	 */
	public Date getNextUpdate() {
		return this.nextUpdate;
	}

	/**
	 * 获取crl签名值
	 * @return crl签名值
	 */
	public byte[] getSignature() {
		return signData;
	}

	/**
	 * 获取crl签名算法OID字符串
	 * @return crl签名算法OID字符串
	 */
	public String getSignatureAlgOID() {
		return this.signAlgID.getObjectId().getId();
	}

	/**
	 * 获取crl签名算法助记符
	 * @return crl签名算法助记符
	 */
	public String getSignatureAlgName() {
		// When PKIConstant knows no Mechanism for the algorithm, the dotted OID string is returned
		// instead of a name.
		Mechanism mec = PKIConstant.getMechanismByDERObjectIdentifier(signAlgID);
		if (mec == null) {
			return this.getSignatureAlgOID();
		} else {
			return mec.getMechanismType();
		}
	}

	/**
	 * 判断指定序列号的证书是否被吊销
	 * @param snInHex 十六进制的证书序列号
	 * @return <code>true</code>证书被吊销；<code>false</code>证书未被吊销
	 */
	public boolean isRevoke(String snInHex) {
		// The string is read as base 16, so "ff" gives 255; text that is not hex throws
		// NumberFormatException.
		return isRevoke(new BigInteger(snInHex, 16));
	}

	/**
	 * 判断指定序列号的证书是否被吊销
	 * @param sn 证书序列号
	 * @return <code>true</code>证书被吊销；<code>false</code>证书未被吊销
	 */
	public boolean isRevoke(BigInteger sn) {
		if (revokedCerts == null) {
			return false;
		}
		// Lookup uses BigInteger equality, so sign and value must both match the serial parsed
		// from the CRL.
		if (revokedCerts.contains(sn))
			return true;
		else
			return false;
	}

	/**
	 * 判断指定序列号的证书是否被吊销
	 * @param cert 证书对象
	 * @return <code>true</code>指定证书被吊销；<code>false</code>指定证书未被吊销
	 */
	public boolean isRevoke(X509Cert cert) {
		return isRevoke(cert.getSerialNumber());
	}

	/**
	 * 使用验证证书的签名公钥校验本CRL
	 * @param signKey 签名公钥信息
	 * @param session 与硬件连接的设备对象
	 * @return <code>true</code>CRL签名有效；<code>false</code>CRL签名无效
	 * @throws PKIException
	 */
	private boolean verify(JKey signKey, Session session) throws PKIException {
		// A null tbsCertData means verify has already run, because it clears the buffer after one
		// check.
		if (tbsCertData == null) {
			throw new PKIException("TBS CRL to byte [] array failed",
					"crl has already verfied, tbsCertData is null.");
		}
		Mechanism mec = PKIConstant.getMechanismByDERObjectIdentifier(signAlgID);
		if(mec == null) {
			throw new PKIException("8150",
					"Unsupported signature algorithm:"+signAlgID.getObjectId().getId());
		} else {
			// The signature is checked over the rebuilt TBSCertList bytes, with the mechanism
			// mapped from the CRL's own algorithm identifier.
			boolean result = session.verifySign(mec, signKey, tbsCertData, signData);
			// The buffer is released once the check is done, which makes verify usable only once
			// per instance.
			tbsCertData = null;
			return result;
		}
	}

	/**
	 * 解析封装CRL流的解析实现
	 * @throws PKIException
	 */
	private void parseCRL() throws PKIException {
		// The outer header must be consumed before the TBSCertList reader starts; any exception
		// from the three readers is reported as 8168.
		init();
		try {
			readTbsCertList();
			readSignatureAlgorithm();
			readSignatureValue();
		} catch (Exception e) {
			throw new PKIException("8168",
					"Failed to get CRL encoding", e);
		}
	}

	/**
	 * 用于吃掉crl流的起始位
	 * @throws PKIException
	 */
	private void init() throws PKIException {
		try {
			// The outer CertificateList tag and length are read and discarded; the outer length is
			// not checked against the data.
			int tag = readTag();
			int byteSize = readLength().byteSize;
		} catch (Exception e) {
			throw new PKIException("8167",
					"Initialization of CRL failed when parsing CRL", e);
		}
	}

	/**
	 * 用于解析 tbsCertList部分
	 * @throws PKIException
	 * @throws IOException
	 */
	private void readTbsCertList() throws PKIException, IOException {

		// The TBSCertList header is kept, because its bytes start the buffer that verify checks.
		int tag = readTag();

		Length tbsCertLength = readLength();
		int tbsCertContentLen = tbsCertLength.getValue();

		// 用于组装tbsCertList 数据
		tbsCertDataLen = 1 + tbsCertLength.getByteSize() + tbsCertContentLen;
		// The buffer holds the full TBSCertList TLV: header 30 82 01 2C gives byteSize 3 and
		// content 300, so 1 + 3 + 300 = 304 bytes.
		tbsCertData = new byte[tbsCertDataLen];
		int flag = 0;

		// flag is the write offset into tbsCertData; each step below advances it by the bytes it
		// copies.
		tbsCertData[flag] = (byte) tag;
		flag++;
		System.arraycopy(tbsCertLength.getDataReaded(), 0, tbsCertData, flag, tbsCertLength.getDataReaded().length);
		flag += tbsCertLength.getDataReaded().length;

		int tag1 = 0;
		Length tbsCertVersionLength = null;
		tag1 = readTag();
		tbsCertVersionLength = readLength();

		// Version is an optional INTEGER (tag 2); when it is absent, the first child read is
		// already the signature AlgorithmIdentifier.
		if (2 == tag1) {
			//1.version
			flag = SetTbscertData(tag1, tbsCertVersionLength, flag);

			tag1 = readTag();			
			tbsCertVersionLength = readLength();
		}

		//2.signature
		flag = SetTbscertData(tag1, tbsCertVersionLength, flag);

		DERSequence derSub;// 用于读取颁发者主题数据
		// The issuer is parsed into a DER object so X509Name can render it, then re-encoded and
		// copied into the buffer.
		derSub = (DERSequence) readDerData(readTag(), readLength());
		issuer = new X509Name(derSub).toString();//获取IssuerRDN
		// 3.组装issuer数据，补上跳过去的标识符和长度数据；
		byte[] issuerBytes = Parser.writeDERObj2Bytes(derSub);
		System.arraycopy(issuerBytes, 0, tbsCertData, flag, issuerBytes.length);
		flag +=  issuerBytes.length;

		//4.read thisUpdate
		byte[] thisUpdateBytes;
		int tagThisUpdate = readTag();
		Length thisUpdateLength = readLength();
		// thisUpdate is required, so it is read without checking its tag; Time supplies the Date.
		Time dertemp = new Time(readDerData(tagThisUpdate,thisUpdateLength));
		thisUpdate = dertemp.getDate();
		thisUpdateBytes = Parser.writeDERObj2Bytes(dertemp);
		System.arraycopy(thisUpdateBytes, 0, tbsCertData, flag, thisUpdateBytes.length);
		flag +=  thisUpdateBytes.length;

		//5.compare tbsCertContentLen,判断tbsCertList是否已读完
		if(tbsCertContentLen - (flag-1-tbsCertLength.getDataReaded().length) == 0){
			return;
		}
		//6.Read nextUpdate
		tagThisUpdate = readTag();
		thisUpdateLength = readLength();
		// Tag 23 is UTCTime and 24 is GeneralizedTime; any other tag means nextUpdate is absent
		// and the element already read is handled below.
		if (23 == tagThisUpdate) {
			dertemp = new Time(readDerData(tagThisUpdate,thisUpdateLength));
			nextUpdate = dertemp.getDate();
			thisUpdateBytes = Parser.writeDERObj2Bytes(dertemp);
			System.arraycopy(thisUpdateBytes, 0, tbsCertData, flag, thisUpdateBytes.length);
			flag +=  thisUpdateBytes.length;
			// Parsing stops when the buffer is full or all TBSCertList content has been written
			// after nextUpdate.
			if(flag >= tbsCertData.length)
				return;
			if(tbsCertContentLen - (flag-1-tbsCertLength.getDataReaded().length) == 0)
				return;
			tagThisUpdate = readTag();
			thisUpdateLength = readLength();
		}else if (24 == tagThisUpdate){
			dertemp = new Time(readDerData(tagThisUpdate,thisUpdateLength));
			nextUpdate = dertemp.getDate();
			thisUpdateBytes = Parser.writeDERObj2Bytes(dertemp);
			System.arraycopy(thisUpdateBytes, 0, tbsCertData, flag, thisUpdateBytes.length);
			flag +=  thisUpdateBytes.length;
			if(flag >= tbsCertData.length)
				return;
			if(tbsCertContentLen - (flag-1-tbsCertLength.getDataReaded().length) == 0)
				return;
			tagThisUpdate = readTag();
			thisUpdateLength = readLength();
		}

		//7.revokedCertificates
		tbsCertData[flag] = (byte) tagThisUpdate;
		flag++;
		// Copies the header of the element after the times; byteSize equals the dataReaded length
		// in both length forms, so flag stays aligned.
		System.arraycopy(thisUpdateLength.dataReaded, 0, tbsCertData, flag, thisUpdateLength.dataReaded.length);
		flag += thisUpdateLength.byteSize;
		
		// Tag 48 is a SEQUENCE, taken here as revokedCertificates; the loop runs until the summed
		// entry sizes reach the sequence content length.
		if (48 == tagThisUpdate) {
			int remainingLen = thisUpdateLength.getValue();
			int revokeCertContentLen = 0;
			int tag2 = 0;
			Length revokeCertLength = null;
			while (remainingLen > revokeCertContentLen) {

				tag2 = readTag();
				revokeCertLength = readLength();		
				//8.RevokeCertChildren
				tbsCertData[flag] = (byte) tag2;
				flag++;
				System.arraycopy(revokeCertLength.getDataReaded(), 0, tbsCertData, flag, revokeCertLength.getDataReaded().length);
				flag += revokeCertLength.getDataReaded().length;
				//9.serialNumber
				tag2 = readTag();				
				// When the entry's first child is not an INTEGER, the code copies its tag, reads a
				// raw block sized from the outer sequence length, and returns without the trailing
				// fill below.
				if(2 != tag2){//CrlEntryExtensions
					tbsCertData[flag] = (byte) tag2;
					flag++;
					byte[] tempData = new byte[thisUpdateLength.getValue()-1-1-revokeCertLength.getLenData().length];
					readFully(tempData);
					System.arraycopy(tempData, 0, tbsCertData, flag, tempData.length);
					return;
				}
				Length snLength = readLength();
				byte[] data = new byte[snLength.getValue()];
				readFully(data);
				tbsCertData[flag] = (byte) tag2;
				flag++;
				System.arraycopy(snLength.getDataReaded(), 0, tbsCertData, flag, snLength.getDataReaded().length);
				flag += snLength.getDataReaded().length;
				System.arraycopy(data, 0, tbsCertData, flag, data.length);
				flag += data.length;
				int snTotalLen = 1 + snLength.getByteSize() + snLength.getValue();
				// BigInteger reads the content as two's complement, so bytes 00 8F give 143, while
				// a lone 8F gives -113.
				BigInteger sn = new BigInteger(data);
				revokedCerts.add(sn);
				
				//copy the rest of the entry after the serial number
				int unknowByteLen = revokeCertLength.getValue() - snTotalLen;
				// The rest of the entry is copied without parsing: content length 25 minus a
				// serial TLV of 1 + 1 + 8 = 10 leaves 15 bytes, such as a UTCTime of 2 + 13.
				if(unknowByteLen>0){
					byte[] tempData = new byte[unknowByteLen];
					readFully(tempData);
					System.arraycopy(tempData, 0, tbsCertData, flag, tempData.length);
					flag += tempData.length;
				}
				// Each entry adds its full TLV size, not just its content, to match the sequence's
				// content length.
				revokeCertContentLen += 1 + revokeCertLength.getByteSize() + revokeCertLength.getValue();
			}
		}		
		// Any TBSCertList content left after the listed fields, such as trailing extensions, is
		// copied raw so that tbsCertData is filled to its computed size.
		int unknowByteLen = tbsCertContentLen - (flag-1-tbsCertLength.getDataReaded().length);
		if(unknowByteLen>0){
			byte[] tempData = new byte[unknowByteLen];
			readFully(tempData);
			System.arraycopy(tempData, 0, tbsCertData, flag, tempData.length);
			flag += tempData.length;
		}
	}

	/**
	 * 将UTC时间解析为Date
	 * @param date UTC时间
	 * @return 解析后的日期
	 */
	private Date getDate(DERUTCTime date) {
		// The pattern is applied to the adjusted time string; parse with a ParsePosition returns
		// null rather than throwing when the text does not match.
		SimpleDateFormat sd = new SimpleDateFormat("yyyyMMddHHmmssz");
		return sd.parse(date.getAdjustedTime(), new ParsePosition(0));
	}

	/**
	 * 读取ASN.1数据标签规定的结构内的内容
	 * @param tag ASN.1数据标识值
	 * @param lengthLen 已读取的长度信息
	 * @return DERObject ASN.1结构
	 * @throws PKIException
	 * @throws IOException
	 */
	private DERObject readDerData(int tag, Length lengthLen) throws PKIException, IOException {

		// Parser.writeBytes2DERObj needs a complete TLV, so the tag and length bytes already
		// consumed are put back in front of the content.
		byte[] derData = new byte[1 + lengthLen.getByteSize() + lengthLen.getValue()];
		byte[] content = new byte[lengthLen.getValue()];
		// A single read call fills the content, so the element is assumed to be wholly present in
		// the stream.
		inputStream.read(content);

		//补上跳过去的标识符和长度数据；
		derData[0] = (byte) tag;
		System.arraycopy(lengthLen.dataReaded, 0, derData,1, lengthLen.dataReaded.length);
		System.arraycopy(content, 0, derData, 1 + lengthLen.getByteSize(), content.length);
		return Parser.writeBytes2DERObj(derData);

	}

	/**
	 * 读取 签名算法身份标识（AlgorithmIdentifier）数据
	 * @throws PKIException
	 * @throws IOException
	 */
	private void readSignatureAlgorithm() throws PKIException, IOException {
		int tag = readTag();
		Length len = readLength();
		// The rebuilt SEQUENCE is turned into an AlgorithmIdentifier, which getSignatureAlgName
		// and verify later map to a Mechanism.
		signAlgID = AlgorithmIdentifier.getInstance(readDerData(tag,len));
	}

	/**
	 * 读取 签名值数据
	 * @throws PKIException
	 * @throws IOException
	 */
	private void readSignatureValue() throws PKIException, IOException {
		
		int tag = this.readTag();
		signDataLen = this.readLength().getValue();
		// Tag 3 is BIT STRING; any other element here is skipped once and the next element is
		// taken as the signature.
		if (3 != tag){
			// 不是BIT STRING时跳过该数据块，再读取下一个
			byte[] temp = new byte[signDataLen];
			inputStream.read(temp);
			tag = this.readTag();
			signDataLen = this.readLength().getValue();
		}

		// At least one byte is needed, since the first content byte is the BIT STRING unused-bits
		// count.
		if (signDataLen < 1) {
			throw new PKIException("8168",
					"Failed to get CRL encoding:get crl signData");
		}

		// The unused-bits octet is dropped: length 0x41 = 65 leaves 64 signature bytes in
		// signData.
		byte[] temp = new byte[signDataLen];
		signData = new byte[signDataLen -1];
		inputStream.read(temp);
		System.arraycopy(temp, 1, signData, 0, signDataLen - 1);
		signDataLen = signDataLen - 1;
		// The signature value is the last element read, so the stream is closed here.
		inputStream.close();
	}

	/**
	 * 读ASN.1流中每个数据的标识值
	 * @return int标识值
	 * @throws IOException 
	 */
	private int readTag() throws IOException {
		// Only single-byte tags are supported; end of stream throws EOFException.
		int i = inputStream.read();
		if (i == -1) {
			throw new EOFException();
		}
		return i;
	}

	/**
	 * 从流中读满指定的缓冲区
	 * @param buf 存放读取数据的缓冲区
	 * @throws IOException 
	 */
	private void readFully(byte[] buf) throws IOException {
		int toRead = buf.length;

		if (toRead == 0) {
			return;
		}
		// read may return fewer bytes than asked, so the loop continues until the buffer is full
		// or the stream ends.
		while (toRead > 0) {
			int numRead = this.inputStream.read(buf, (buf.length - toRead),
					toRead);
			if (numRead < 0) {
				throw new EOFException("unexpected end of stream");
			}
			toRead -= numRead;
		}
	}

	/**
	 * 读ASN.1流中每数据域所占的字节数
	 * @return Length字节数对象，保存长度和需要跳过的字节数
	 * @throws IOException 
	 */
	private Length readLength() throws IOException {
		int length = 0;
		int byteSize = 0;

		// The first length octet decides the form: below 128 it is the length itself, and above
		// 128 its low 7 bits count the length bytes that follow.
		int size = inputStream.read();
		if (size < 0)
			throw new IOException("EOF found when length expected");
		
		// 0x80 marks an indefinite length, returned as value -1; callers size arrays from the
		// value, so this ends in an exception that parseCRL wraps.
		if (size == 0x80)//不定长编码的特殊处理
			return new Length(-1, 1);

		if (size > 127) {
			int count = size & 0x7f;
			if (count > 4)
				throw new IOException("invalid length encoding");
			// byteSize counts the first octet plus each following length byte, giving the header
			// size after the tag.
			byteSize = 1;
			byte[] lenData= new byte[count];
			for (int i = 0; i < count; i++) {
				int next = inputStream.read();
				lenData[i]=(byte)next;
				byteSize++;

				if (next < 0)
					throw new IOException("EOF found reading length");

				// Length bytes are big-endian: 82 01 2C gives (1 << 8) + 44 = 300, with byteSize
				// 3.
				length = (length << 8) + next;
			}

			// A value that goes negative after four bytes, or that is larger than the unread
			// bytes, is rejected before any buffer is allocated.
			if (length < 0 || length > inputStream.available())
				throw new IOException("length exceeds remaining data");

			Length lengthObj = new Length(length,byteSize);
			lengthObj.setLenData(lenData);
			
			// dataReaded keeps every length octet (82 01 2C), while lenData holds only the bytes
			// after the first (01 2C).
			byte[] dataOfByteSize =new byte[byteSize];
			dataOfByteSize[0]=(byte)size;
			System.arraycopy(lenData, 0, dataOfByteSize, 1, lenData.length);
			lengthObj.setDataReaded(dataOfByteSize);
			return lengthObj;
		} else {
			// In short form, value and byteSize come from the one octet, and lenData and
			// dataReaded hold the same single byte.
			Length lengthObj = new Length(size,1);
			byte[] dataOfByteSize =new byte[1];
			dataOfByteSize[0]=(byte)size;
			lengthObj.setLenData(dataOfByteSize);
			lengthObj.setDataReaded(dataOfByteSize);
			return lengthObj;
		}
	}

	/**
	 * 用于跳过指定字节数量
	 * @param byteSize 要跳过的字节数量
	 * @throws IOException 
	 */
	private void skip(int byteSize) throws IOException {
		inputStream.skip(byteSize);
	}


	/**
	 * Length holds a decoded length and its raw bytes, so callers can both size reads and copy the
	 * original header into tbsCertData.
	 */
	class Length{
		private byte[] dataReaded;
		private int value;//数值
		private int byteSize;//字节数
		private byte[] lenData;

		public byte[] getDataReaded() {
			return dataReaded;
		}


		public void setDataReaded(byte[] dataReaded) {
			this.dataReaded = dataReaded;
		}


		public Length(int value, int byteSize) {
			this.value = value;
			this.byteSize = byteSize;
		}

		public int getValue() {
			return value;
		}

		public void setValue(int value) {
			this.value = value;
		}

		public int getByteSize() {
			return byteSize;
		}

		public void setByteSize(int byteSize) {
			this.byteSize = byteSize;
		}

		public void setLenData(byte[] lenData) {
			this.lenData = lenData;
		}

		public byte[] getLenData() {
			return lenData;
		}
	}

	/**
	 * 用于组装tbsCertList 数据
	 * @param tag 数据块标识ID
	 * @param length 数据长度
	 * @param flag 数据指定在数组中的位置
	 * @return  本次组装结束时数组位置
	 * @throws IOException 
	 */
	private int SetTbscertData(int tag,Length length,int flag) throws IOException{
		byte[] temp;
		// The tag, the lenData bytes and then the content are written at flag; in short form
		// lenData is the single length octet.
		tbsCertData[flag] = (byte) tag;
		flag++;
		temp = new byte[length.getValue()];
		System.arraycopy(length.getLenData(), 0, tbsCertData, flag, length.getLenData().length);
		flag += length.getLenData().length;
		// Content is filled by one read call, and flag advances by the count that call returns.
		int t = inputStream.read(temp);
		System.arraycopy(temp, 0, tbsCertData, flag, t);
		flag += t;
		return flag;
	}
	
	/**
	 * 测试使用
	 * @param args
	 */
	public static void main(String[] args) {

		// Test harness: parses a CRL file, prints its serials, issuer, algorithm and update times,
		// checks one serial and verifies the signature with a certificate's public key.
		try {
			FileInputStream fis = new FileInputStream("D:\\work\\workspaces\\jit-pkitool-2.3.0.49-beta1-2016-12-23 15-28-40\\crl\\混合类型注销列表.crl");
			X509CRLParser crl = new X509CRLParser(fis);
			System.out.println("read crl success...");
			JCrypto pt = JCrypto.getInstance();
			pt.initialize("JSOFT_LIB", null);
			Session session = pt.openSession("JSOFT_LIB","PKITOOL");
			Iterator it = crl.getRevokedCerts().iterator();
			Date nextTime = crl.getNextUpdate();
			int j = 0;
			while (it.hasNext()) {
				BigInteger tmp = (BigInteger) it.next();
				System.out.println("crl sn " + j + ":" + tmp.toString(16));
				j++;
			}
			System.out.println("crl Issuer:" + crl.getIssuer());
			System.out.println("crl SignatureAlgName:" + crl.getSignatureAlgName());
			System.out.println("crl SignatureAlgOID:" + crl.getSignatureAlgOID());
			if (crl.getNextUpdate()!=null) {
				System.out.println("crl NextUpdate:" + crl.getNextUpdate().toGMTString());
			}
			System.out.println("crl ThisUpdate:" + crl.getThisUpdate().toGMTString());
			if (crl.isRevoke("236ebed8ebb7d2ce")) {
				System.out.println("sn 236ebed8ebb7d2ceis revoked...");
			} else {
				System.out.println("sn 236ebed8ebb7d2ceis not revoked...");
			}
			X509Cert cert = new X509Cert(new FileInputStream("D:\\work\\workspaces\\jit-pkitool-2.3.0.49-beta1-2016-12-23 15-28-40\\crl\\crlroot.cer"));
			// verify is private but reachable here from within the class; the instance was built
			// without verifying, so tbsCertData is still set.
			if (crl.verify(cert.getPublicKey(), session)) {
				System.out.println("to verify crl success...");
			} else {
				System.out.println("to verify crl failed...");
			}
			
			System.out.println("X509CRLParser test is over...");
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println("to test error..." + e.getMessage());
		}
	}

}
