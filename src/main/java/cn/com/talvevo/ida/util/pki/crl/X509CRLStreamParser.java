/*
 * Parses a DER-encoded X.509 CRL file by streaming through it instead of loading it whole.
 * parseCRLInfo opens the file and reads the outer header. It marks the start of tbsCertList, skips
 * over it to read the signature algorithm and signature value, then seeks back. It then parses
 * tbsCertList a second time through a 1 MiB buffer, feeding every consumed byte to a CRLVerify so
 * that verify() can finish the signature check later. parseRevokeds reopens the file and parses
 * the same header fields without verification. It returns a CRLInputStream positioned at the
 * revoked-certificate sequence, or an EmptyCRLInputStream when there is none; every read goes
 * through the shared inputStream field.
 */
package cn.com.talvevo.ida.util.pki.crl;

import cn.com.talvevo.ida.util.pki.PKIConstant;
import cn.com.talvevo.ida.util.pki.PKIException;
import cn.com.talvevo.ida.util.pki.Parser;
import cn.com.talvevo.ida.util.pki.asn1.DERObject;
import cn.com.talvevo.ida.util.pki.asn1.DERSequence;
import cn.com.talvevo.ida.util.pki.asn1.x509.AlgorithmIdentifier;
import cn.com.talvevo.ida.util.pki.asn1.x509.Time;
import cn.com.talvevo.ida.util.pki.asn1.x509.X509Name;
import cn.com.talvevo.ida.util.pki.cipher.JHandle;
import cn.com.talvevo.ida.util.pki.cipher.JKey;
import cn.com.talvevo.ida.util.pki.cipher.Mechanism;
import cn.com.talvevo.ida.util.pki.cipher.Session;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.math.BigInteger;
import java.util.Date;

/**
 * 用于流操作方式解析证书吊销列表，一次解析对应一次对象的使用
 */
public class X509CRLStreamParser {
	
	/** CRLfile的输入流 */
	private InputStream inputStream;
	/** 待解析的CRL */
	private File crlFile;
	/** 验证签名用公钥 */
	private JKey publicKey;
	/** 验证签名所使用的会话 */
	private Session session;
	
	/* For CRLInfo */
	private String issuer;
	/**
	 * Set by either parse method from the thisUpdate Time field of tbsCertList.
	 */
	private Date thisUpdate;
	/**
	 * Stays null when the CRL has no nextUpdate; it is only assigned when a UTCTime (23) or
	 * GeneralizedTime (24) follows thisUpdate.
	 */
	private Date nextUpdate;
	/** 签名值 */
	private byte[] signData;
	/** 签名算法 */
	private AlgorithmIdentifier signAlgID;
	/** 保存解析后的crlInfo */
	private X509CRLInfo crlInfo;
	/** 验证签名用 */
	private CRLVerify crlVerify;
	/** parseCRLInfo 的验证器，parseRevokeds 换掉 crlVerify 后仍用于 verify() */
	private CRLVerify infoVerify;
	/** 签名数据长度 */
	private int signDataLen;
	/** 值为CRL文件除证书签名块以外的内容长度 */
	private int tbsCertDataLen;
	
    /**
     * With no key, parseCRLInfo installs an EmptyCRLVerify, so verify() then returns false.
     */
    public X509CRLStreamParser(File file) {
    	this(file, null, null);
    }
    
    /**
     * @param crlFile 指定待解析的CRL文件
     * @param publicKey 用于验证CRL签名
     * @param session 用于验证CRL签名
     */
	public X509CRLStreamParser(File crlFile, JKey publicKey, Session session) {
		// Only stores the arguments; each parse call opens the file itself, and readLength also
		// uses crlFile's size to bound decoded lengths.
		this.crlFile = crlFile;
    	this.publicKey = publicKey;
    	this.session = session;
    }		

    /**
     * These getters return values set by a prior parse call; issuer and thisUpdate are set by both
     * parse paths.
     */
    String getIssuer(){
    	return issuer;
    }

    Date getThisUpdate(){
    	return thisUpdate;
    }

    Date getNextUpdate(){
    	return nextUpdate;
    }

    /**
     * Holds the signature bits without the BIT STRING's leading unused-bits byte; only
     * parseCRLInfo fills it.
     */
    byte[] getSignature(){
    	return signData;
    }

    /**
     * Requires a prior parseCRLInfo, the only path that sets signAlgID.
     */
    String getSignatureAlgOID(){
    	return signAlgID.getObjectId().getId();
    }
    
    String getSignatureAlgName() {
    	// Falls back to the dotted OID when PKIConstant maps the algorithm to no Mechanism.
    	Mechanism mechanism = PKIConstant.getMechanismByDERObjectIdentifier(signAlgID);
    	if(mechanism == null){
    		return getSignatureAlgOID();
    	}
    	return mechanism.getMechanismType();
    }
    
    /** 验证CRL签名 */
    boolean verify() throws PKIException {
    	// infoVerify is assigned at the end of parseCRLInfo, after all tbsCertList bytes have been
    	// fed to it, so that call must come first; an EmptyCRLVerify answers false here.
    	return infoVerify.verifyFinal(signData);
    }
    
    /** 初始化验证CRL签名用Mechanism */
    private Mechanism getMechanism() throws PKIException{
        // Unlike getSignatureAlgName, an unknown algorithm is an error here (code 8150), because
        // DefaultCRLVerify needs a real Mechanism to start verification.
        Mechanism mechanism = PKIConstant.getMechanismByDERObjectIdentifier(signAlgID);
    	if(mechanism == null){
    		throw new PKIException("8150", "Unsupported signature algorithm:" + signAlgID.getObjectId().getId());
    	}

    	return mechanism;
    }
	
	public X509CRLInfo parseCRLInfo() throws PKIException {	
		// Both parse methods lock this object because they replace and read the single inputStream
		// field, and readLength and the verifier state are shared.
		synchronized(this) {
	        //已经有crlInfo返回，避免重复读取 
	        if (crlInfo != null) {
	            return crlInfo;
	        }
	        try {
	            // Each call opens a fresh file stream; the outer CertificateList tag and length
	            // are read only to reach tbsCertList.
	            this.inputStream = new RandomAccessFileInputStream(this.crlFile);

	        	readTag();
	            readLength();
	            
	            /* inputStream 标记，以便后面第二次解析用 */
	            this.inputStream.mark(0);
	            
	            /* 略过第一次 tbsCertiList */
	            skipTbsCertList();
	            
	            /* 读取sign部分数据 */
	            readSignatureAlgorithm();
	            readSignatureValue();
	            
	            /* 重置inputStream到开始状态*/
	            this.inputStream.reset();
	            
	            /* 初始化crl验证器 */
	            if(this.publicKey != null) {
		            // DefaultCRLVerify calls Session.VerifyInit in its constructor, so key or
		            // mechanism failures surface here and are rethrown as code 8168.
		            crlVerify = new DefaultCRLVerify(this.session, this.publicKey, getMechanism());
	            } else {
	            	crlVerify = new EmptyCRLVerify();
	            }
	            
	            /* 第二次解析 */
	            this.inputStream = new BufferedInputStream(this.inputStream, 1024 * 1024);
	            readTbsCertList();
	            // Kept separately because a later parseRevokeds replaces crlVerify.
	            infoVerify = crlVerify;
	            
	            // Cached, so later calls return it without reopening the file.
	            crlInfo = new X509CRLInfo(this);
	            return crlInfo;
	        } catch (Exception exception) {
	            throw new PKIException("8168", "Failed to get CRL encoding", exception);
	        } finally {
	        	// Closing the current stream also closes the wrapped file stream, on success and
	        	// on failure.
	        	closeInputStream();
	        }
		}
	}
	
    /**
     * @return 返回CRLInputStream
     */
    public CRLInputStream parseRevokeds() throws PKIException {
		synchronized(this) {
	        try {
	        	// Not cached: each call opens the file again. On success, the stream stays open in
	        	// inputStream, positioned at the revoked entries, until closeInputStream releases
	        	// it; crlVerify becomes an EmptyCRLVerify, so the SetTbscertData calls below hash
	        	// nothing.
	        	this.inputStream = new RandomAccessFileInputStream(this.crlFile);
	        	
	            /* 初始化crl验证器 */
	           crlVerify = new EmptyCRLVerify();
	           
            	readTag();
	            readLength();
	            
	            this.inputStream = new BufferedInputStream(this.inputStream, 1024 * 1024);
	            return buildCRLInputStream();	            
	        } catch (Exception exception) {
	            // On failure no caller receives the stream, so it is closed here.
	            closeInputStream();
	            throw new PKIException("8168", "Failed to get CRL encoding", exception);
	        }
		}
    }
    
    
    /**
     * @return 返回CRLInputStream
     */
	private CRLInputStream buildCRLInputStream() throws PKIException, IOException{

		// Walks the tbsCertList fields in the same order as readTbsCertList, but only to reach the
		// revoked list. dataLength counts bytes consumed, including tbsCertList's own header, and
		// is compared against the content length to detect where optional fields end.
		Length length;
		
		/* tbsCertList的tag和length */
        readTag();
        // Example: a header 30 82 01 00 gives value 256 and byteSize 3, so tbsCertDataLen = 3 + 1
        // + 256 = 260 and dataLength starts at 1 + 3 = 4.
        Length le = readLength();
        
        /*tbsCert读取length和tag的长度同加入tbsCertDataLen的总长度*/
        this.tbsCertDataLen = le.getByteSize() + 1 + le.getValue();
        
        /*tag,le的byteSize+1 */
        int dataLength = 1 + le.getDataReaded().length;

        /* 可选的版本 */
        int tag1 = readTag();
        length = readLength();
        // Tag 2 (INTEGER) is the optional version; otherwise the element just read is already the
        // signature AlgorithmIdentifier.
        if(2 == tag1) {
        	dataLength = SetTbscertData(tag1, length, dataLength);
        	tag1 = readTag();
        	length = readLength();
        }
        
        /* 写入读取的签名算法 */
        dataLength = SetTbscertData(tag1, length, dataLength);
        
        /* 签名者名字 */
        DERSequence issuerObj = (DERSequence) readDerData(readTag(), readLength());
        issuer = new X509Name(issuerObj).toString();
        // The issuer is counted by the length of its re-encoding, not by the bytes read.
        dataLength += Parser.writeDERObj2Bytes(issuerObj).length;
        
        /*最新更新时间*/
        int timeTag = readTag();
        Length timeLen = readLength();
        Time timeDerObj = new Time(readDerData(timeTag, timeLen));
        thisUpdate = timeDerObj.getDate();
        
        dataLength += Parser.writeDERObj2Bytes(timeDerObj).length;
       
        /** 读取可选的nextUpdate  **/
        /* 除去tag和length剩余数据的长度*/
        int remainDataLen = le.getValue()  - (dataLength - 1 - le.getDataReaded().length); 
        // The parenthesis is the content consumed after tbsCertList's header. Example: value 256,
        // header 4 bytes, dataLength 200 gives 256 - 196 = 60. Zero means thisUpdate was the last
        // field.
        if(remainDataLen == 0){//返回空count
        	return new EmptyCRLInputStream(this,timeLen);
        }
        
        int tag = this.readTag() ;
        Length len = this.readLength();
        
        // 23 and 24 are the UTCTime and GeneralizedTime forms of nextUpdate; any other tag means
        // nextUpdate is absent, and the tag and length just read belong to the following field.
        if(23 == tag){
            Time nextUpdateObj = new Time(readDerData(tag, len));
            nextUpdate = nextUpdateObj.getDate();
            dataLength += Parser.writeDERObj2Bytes(nextUpdateObj).length;
            
            if(dataLength < this.tbsCertDataLen){
        		/*剩余的数据*/
        		remainDataLen = le.getValue()  - (dataLength - 1 - le.getDataReaded().length); 
                if(remainDataLen == 0){//返回空count
                	return new EmptyCRLInputStream(this,len);
                }
            } else {
            	// should not run here
            	return new EmptyCRLInputStream(this,len);
            }
            
            tag = this.readTag();
            len = this.readLength();
            
        } else if (24 == tag) {
            Time nextUpdateObj = new Time(readDerData(tag, len));
            nextUpdate = nextUpdateObj.getDate();
            dataLength += Parser.writeDERObj2Bytes(nextUpdateObj).length;
            
            if(dataLength < this.tbsCertDataLen){
        		/*剩余的数据*/
        		remainDataLen = le.getValue()  - (dataLength - 1 - le.getDataReaded().length); 
                if(remainDataLen == 0){//返回空count
                	return new EmptyCRLInputStream(this,len);
                }
            } else {
            	// should not run here
            	return new EmptyCRLInputStream(this,len);
            }
            
            tag = this.readTag();
            len = this.readLength();
        }
        
        
       final int seqTotalDataLen = len.byteSize;
        
        // 48 is SEQUENCE, the revokedCertificates list; any other tag here, such as the context
        // tag of crlExtensions, means no entries.
        if(48 != tag) {
        	/*没有吊销证书序列时返回空的流*/
        	return  new EmptyCRLInputStream(this,len);
        }
        
		// The stream is left just after the sequence header, at the first entry's tag, and len
		// carries that sequence's length.
		return  new CRLInputStream(this,len);
	}
    
	/**
	 * Close errors are ignored; nothing happens when no stream was opened.
	 */
	void closeInputStream() {
		if(this.inputStream != null) {
			try {
				this.inputStream.close();
			} catch (IOException e) {
				//do nothing
			}
		}
	}
	

	/**
	 * Skips tbsCertList's content without parsing, so the first pass reaches the signature fields
	 * quickly.
	 */
	private void skipTbsCertList() throws IOException {
		this.readTag();
		Length length = this.readLength();
		this.inputStream.skip(length.getValue());
	}

	/**
	 * Parses the same fields as buildCRLInputStream, but feeds each consumed byte to crlVerify in
	 * file order. The verifier must receive exactly the bytes of tbsCertList from its tag to its
	 * last content byte, so every read below is paired with a verifyUpdate in the same order.
	 */
	private void readTbsCertList() 
	throws PKIException, IOException {
		Length length;
		
        int  tag0 = this.readTag();
        Length le = this.readLength();
        
        /*tbsCert读取length和tag的长度同加入tbsCertDataLen的总长度*/
        tbsCertDataLen = le.getByteSize() + 1 + le.getValue();
     

        // The header goes in as the tag byte plus all length octets (dataReaded), as stored in the
        // file.
        crlVerify.verifyUpdate((byte)tag0);
		crlVerify.verifyUpdate(le.getDataReaded());
		
        /*tag,le的byteSize+1 */
        int dataLength = 1 + le.getDataReaded().length;

        /* 可选的版本 */
        int tag1 = this.readTag();
        length = this.readLength();
        if(2 == tag1) {
        	dataLength = SetTbscertData(tag1, length, dataLength);
        	tag1 = this.readTag();
        	length = this.readLength();
        }
        
        /* 写入读取的签名算法 */
        dataLength = SetTbscertData(tag1, length, dataLength);
        
        /* 签名者名字 */
        DERSequence issuerObj = (DERSequence) readDerData(this.readTag(), this.readLength());
        issuer = new X509Name(issuerObj).toString();
        
        // The verifier gets the re-encoding of the parsed issuer, so the signature only checks out
        // when that encoding reproduces the file's bytes; the same holds for both Time fields.
        byte[] issuerBytes = Parser.writeDERObj2Bytes(issuerObj);
        crlVerify.verifyUpdate(issuerBytes);
        dataLength += issuerBytes.length;
        
        /*最新更新时间*/
        int timeTag = this.readTag();
        Length timeLen = this.readLength();
        Time timeDerObj = new Time(readDerData(timeTag, timeLen));
        thisUpdate = timeDerObj.getDate();
        
        byte[] bytes = Parser.writeDERObj2Bytes(timeDerObj);
        crlVerify.verifyUpdate(bytes);
        dataLength += bytes.length;
        
        /** 读取可选的nextUpdate  **/
        /* 除去tag和length剩余数据的长度*/
        int remainDataLen = le.getValue()  - (dataLength - 1 - le.getDataReaded().length); 
        if(remainDataLen == 0){
        	return;
        }
        
        int tag = this.readTag() ;
        Length len = this.readLength();
        
        if(23 == tag){
            Time nextUpdateObj = new Time(readDerData(tag, len));
            nextUpdate = nextUpdateObj.getDate();
            
            byte[] nextUpdate1 = Parser.writeDERObj2Bytes(nextUpdateObj);
        	crlVerify.verifyUpdate(nextUpdate1);
        	
            dataLength += nextUpdate1.length;
            
            if(dataLength < this.tbsCertDataLen){
        		/*剩余的数据*/
        		remainDataLen = le.getValue()  - (dataLength - 1 - le.getDataReaded().length); 
                if(remainDataLen == 0){
                	return;
                }
            } else {
            	// should not run here
            	return ;
            }
            
            tag = this.readTag()  ;
            len = this.readLength();
            
        } else if (24 == tag) {
            Time nextUpdateObj = new Time(readDerData(tag, len));
            nextUpdate = nextUpdateObj.getDate();
            
            byte[] nextUpdate1 = Parser.writeDERObj2Bytes(nextUpdateObj);
            crlVerify.verifyUpdate(nextUpdate1);
            dataLength += nextUpdate1.length;
            
            if(dataLength < this.tbsCertDataLen){
        		/*剩余的数据*/
        		remainDataLen = le.getValue()  - (dataLength - 1 - le.getDataReaded().length); 
                if(remainDataLen == 0){
                	return;
                }
            } else {
            	// should not run here
            	return ;
            }
            
            tag = this.readTag();
            len = this.readLength();
        }
        
        // The header of whatever follows (revoked sequence or extensions) is hashed before the
        // branch, so both cases stay complete.
        crlVerify.verifyUpdate((byte)tag);	
		crlVerify.verifyUpdate(len.getDataReaded());
     	
        dataLength += len.byteSize + 1;

        if(48 == tag){
			int total = 0 ; 
			
			// total sums whole entries (tag, length octets, content) until it reaches the
			// sequence's content length.
			while(total < len.getValue()){
                int rtag = this.readTag();
                Length entryLen = this.readLength();
                
                crlVerify.verifyUpdate((byte)rtag);	
           
                dataLength++;
				
				crlVerify.verifyUpdate(entryLen.getDataReaded());
				
				dataLength += entryLen.getDataReaded().length;
				
                int curTagTag =  this.readTag()  ;
                
                // A non-INTEGER first element ends the walk: a block is read and hashed, and the
                // method returns without the final extension step.
                if(2 != curTagTag){
                	//error version syntax!
                	crlVerify.verifyUpdate((byte)curTagTag);
                	byte[] entryLeft ;

                	entryLeft = new byte[len.getValue() - 1 - 1 - entryLen.getLenData().length];

					this.readFully(entryLeft);
					
					crlVerify.verifyUpdate(entryLeft);
                	
                	return;
                } 
                
                // Only the serial number is split out; the rest of the entry is hashed as raw
                // bytes below.
                Length serialLen = this.readLength();//serial number
                
                byte[] serialNumber = new byte[serialLen.getValue()];
                
                this.readFully(serialNumber);
                
                crlVerify.verifyUpdate((byte)curTagTag);//Integer类型的tag
				
				crlVerify.verifyUpdate(serialLen.getDataReaded());
				
				dataLength = dataLength + 1 + serialLen.getDataReaded().length;
                
				crlVerify.verifyUpdate(serialNumber);
				
				dataLength += serialNumber.length;

            	
                /*abandoned entry*/
                int abandonedLen = serialLen.getByteSize() + 1 +  serialLen.getValue();

                // Example: entry 30 14 (20 bytes) with serial 02 03 plus 3 bytes uses 1 + 1 + 3 =
                // 5, leaving 15 bytes, such as a 13-byte UTCTime with its 2-byte header.
                abandonedLen = entryLen.getValue() - abandonedLen;

                if(abandonedLen > 0){
                    byte[] abandoned = new byte[abandonedLen];
                    this.readFully(abandoned);
                    
                    crlVerify.verifyUpdate(abandoned);
                    
                    dataLength+=abandoned.length; 
                }                    

                // For that entry, total grows by 1 + 1 + 20 = 22.
                total += entryLen.getByteSize() + 1 + entryLen.getValue();
            }
		}
		
		/*处理未解析的证书扩展数据*/
		/*tbsCertDataLen：tbsCert数据总长度
		  dataLength： 除签名块的数据的已读总长度 
		  remainDataLen: 减去tag,length的已读长度，剩余未读数据
		*/
		
		remainDataLen = le.getValue()  - (dataLength - 1 - le.getDataReaded().length); 
		
		// Whatever tbsCertList content is left, normally crlExtensions, is read unparsed and
		// hashed, so the verifier ends exactly at the end of tbsCertList.
		if(remainDataLen > 0){
			byte[] tbsCertExt = new byte[remainDataLen];
			
			this.readFully(tbsCertExt);
			
			crlVerify.verifyUpdate(tbsCertExt);
			
			dataLength += tbsCertExt.length;
		}
	}
	
	/**
	 * 读取一个完整的DER对象
	 */
	private DERObject readDerData(int tag, Length length) 
	throws PKIException, IOException {
		// Rebuilds the full TLV from the tag, the length octets and the content. Example: header
		// 30 81 90 gives 1 + 2 + 144 = 147 bytes, which Parser then decodes.
		byte[] data = new byte[1 + length.getByteSize() + length.getValue()];
		byte[] dataWithOutTagLen = new byte[length.getValue()];
		
		this.inputStream.read(dataWithOutTagLen);
		
		/* 拼凑成一个完整的byte数组 */
		data[0] = (byte)tag;
		System.arraycopy(length.dataReaded, 0, data, 1, length.dataReaded.length);
		System.arraycopy(dataWithOutTagLen, 0, data, 1 + length.getByteSize(), dataWithOutTagLen.length);
		
		return Parser.writeBytes2DERObj(data);
	}
	
	/**
	 * 读取签名算法
	 */
	private void readSignatureAlgorithm() throws PKIException, IOException {
		// Reads the AlgorithmIdentifier that follows tbsCertList; it chooses the verification
		// Mechanism.
		signAlgID = AlgorithmIdentifier.getInstance(readDerData(this.readTag(), this.readLength()));
	}
	
	/**
	 * 读取签名对应的字节串
	 */
	private void readSignatureValue() throws PKIException, IOException {
        // Example: 03 81 81 00 followed by 128 bytes gives length 129; the leading 00 is dropped,
        // leaving 128 signature bytes and signDataLen 128.
        int tag = readTag();
        	
        Length len = readLength();
            
        signDataLen = len.getValue();

        byte[] signdata;
            
        /* 不是BIT STRING时跳过该项，读取下一项 */
        if(3 != tag) {
            
        	// A non-BIT STRING element here has its content consumed and discarded, and the next
        	// element's header is read in its place.
        	signdata = new byte[signDataLen];
	        
	        this.inputStream.read(signdata);
	            
	        this.readTag();
	        	
	        len = readLength();
	        	
	        signDataLen = len.getValue();
	    }
        	
        // At least the unused-bits byte must be present, or signData could not be sized.
        if(signDataLen < 1){
        	throw new PKIException("8168", "Failed to get CRL encoding:get crl signData");
        }
        	
        //去除第一字节(0x00)，(BitString)
        signdata = new byte[signDataLen];
        signData = new byte[signDataLen - 1];
            
        this.inputStream.read(signdata);
            
        System.arraycopy(signdata, 1, signData, 0, signDataLen - 1);
            
        signDataLen--;
	}
	
    /**
     * A single byte is taken as the whole tag; end of stream becomes an EOFException, so callers
     * never see -1 as a tag.
     */
    int readTag() throws IOException {
        int tag = inputStream.read();
        if(tag == -1) {
        	throw new EOFException();
        }
        return tag;
    }

    /** 获取inputStream中将要读取的length部分长度 */
    Length readLength() throws IOException {
        // Short form: one octet below 128 is the length. Long form: the low 7 bits count the
        // following big-endian octets. Example: 82 01 2C gives 300, byteSize 3, lenData 01 2C,
        // dataReaded 82 01 2C.
        int length = inputStream.read();
        
        if (length < 0)
            throw new IOException("EOF found when length expected");

        // The indefinite form returns value -1 with neither lenData nor dataReaded set.
        if (length == 0x80){
            return new Length(-1, 1);      // indefinite-length encoding
        }
        Length len;
        if (length > 127)
        {
            int size = length & 0x7f;
            int firstByte = length;

            byte[] lenData = new byte[size];
            
            length = 0;
            int byteSize = 1;
            
            for (int i = 0; i < size; i++)
            {
                int next = inputStream.read();
                lenData[i] = (byte)next;
                
                byteSize++;
                
                if (next < 0){
                    throw new IOException("EOF found reading length");
                }
                // Checking before the shift keeps length << 8 plus one octet within int range.
                if (length > (Integer.MAX_VALUE >> 8)) {
                    throw new IOException("DER length too large");
                }
                length = (length << 8) + next;
            }
            
            // A length larger than the whole file cannot be valid, and it would otherwise size a
            // huge array.
            if (length > crlFile.length()) {
                throw new IOException("DER length exceeds file size");
            }
            
            len = new Length(length, byteSize);
            
            len.setLenData(lenData);
            
            byte[] data = new byte[byteSize];
            
            data[0] = (byte)firstByte;
            System.arraycopy(lenData, 0, data, 1, lenData.length);

            len.setDataReaded(data);
            
            return len;
        }

        // For short form, lenData and dataReaded are the same single octet.
        len = new Length(length, 1);
        
        byte[] lenData = new byte[1];
        lenData[0] = (byte)length;
        
        len.setDataReaded(lenData);
        len.setLenData(lenData);
 
        return len;
    }
    
    /**
     * Loops because read may return fewer bytes than asked; each call fills from offset buf.length
     * - len onward.
     */
    void readFully(byte[] buf) throws IOException {
        
    	int len = buf.length ; 
    	
        if (len == 0){
            return;
        }
        
        while (len > 0) {
        	int tmp = inputStream.read(buf, buf.length - len, len);
            if (tmp < 0) {
                throw new EOFException("unexpected end of stream");
            }
            
            len = len - tmp;
        }
    }

    /** 将tag、length及其内容加入签名验证，返回累计的已读长度 */
    private int SetTbscertData(int tag, Length length, int dataLength) throws PKIException, IOException {
    	// Hashes the tag, lenData and content, and returns dataLength + 1 + lenData length + bytes
    	// actually read.
    	crlVerify.verifyUpdate((byte)tag);
    	byte[] data = new byte[length.getValue()];
    	crlVerify.verifyUpdate(length.getLenData());
    	int total = dataLength + 1 + length.getLenData().length;
    	int read = inputStream.read(data);
    	crlVerify.verifyUpdate(data);
    	return total + read;
    }

    /**
     * Adapts RandomAccessFile to InputStream so that mark and reset become a saved file pointer
     * and a seek, giving the two-pass read in parseCRLInfo.
     */
    private static final class RandomAccessFileInputStream extends InputStream {
    	RandomAccessFile raFile;
    	long markpos = 0;
    	
        RandomAccessFileInputStream(File f) throws FileNotFoundException {
        	raFile = new RandomAccessFile(f, "r");
        }
        
    	public void close() throws IOException {
       		raFile.close();
        }
    	 
        public int read() throws IOException {
            return raFile.read();
        }
        
        public int read(byte[] b, int off, int len) throws IOException {
        	return raFile.read(b, off, len);
        }
        
        public int read(byte[] b) throws IOException {
        	return raFile.read(b);
        }

        /**
         * The count is cast to int for skipBytes, which may skip fewer bytes than requested.
         */
        public long skip(long n) throws IOException {
        	return raFile.skipBytes((int)n);
        }
        
    	public synchronized void reset() throws IOException {
    		raFile.seek(markpos);
    	}
        
        public synchronized void mark(int readlimit) {
        	try {
				markpos = raFile.getFilePointer();
			} catch (IOException e) {
				markpos = 0;
			}
        }
        
    	/**
    	 * Always reports -1, not a byte count.
    	 */
    	public int available() {
    		return -1;
    	}
        
    	public boolean markSupported() {
    		return true;
    	}
    }
    
        

    /**
     * Receives tbsCertList bytes in order through verifyUpdate, then checks the signature in
     * verifyFinal.
     */
    private interface CRLVerify {
    	void verifyUpdate(byte onebyte) throws PKIException;
    	void verifyUpdate(byte[] data) throws PKIException;
    	boolean verifyFinal(byte[] data) throws PKIException;
    }
    
    /** 默认的验证器 */
    private static class DefaultCRLVerify implements CRLVerify {
    	private Session session;
    	private JKey publicKey;
    	private Mechanism mechanism;
    	private JHandle handle;
    	/**
    	 * Single-byte updates reuse this one-element array instead of allocating one per byte.
    	 */
    	private byte[] oneBytes = new byte[1];
    	
    	private DefaultCRLVerify(Session session, JKey publicKey, Mechanism mechanism) throws PKIException {
    		this.session = session;
    		this.publicKey = publicKey;
    		this.mechanism = mechanism;
    		init();
    	}
    	
    	/** 初始化验证器 */
    	private void init() throws PKIException {
    		// The handle from VerifyInit ties every later VerifyUpdate and VerifyFinal call to
    		// this verification.
    		handle = session.VerifyInit(this.mechanism, this.publicKey);
    	}
    	
    	/** 验证签名最终步骤 */
    	public boolean verifyFinal(byte[] data) throws PKIException {
    		return session.VerifyFinal(handle, data);
    	}
    	
    	public void verifyUpdate(byte onebyte) throws PKIException {
    		oneBytes[0] = onebyte;
    		verifyUpdate(oneBytes);
    	}
    	
    	public void verifyUpdate(byte[] data) throws PKIException {
    		session.VerifyUpdate(handle, data);
    	}
    }
        
    
    /** 空CRL验证器，无验证功能 */
    private static class EmptyCRLVerify implements CRLVerify {
    	/**
    	 * Discards all updates and always reports failure, so parsing without a key never claims a
    	 * valid signature.
    	 */
    	public boolean verifyFinal(byte[] data) {
    	    return false;
    	}
    	
    	public void verifyUpdate(byte onebyte){
    	}
    	
    	public void verifyUpdate(byte[] data)  {
    	}
    }
    
    
    /**
     * One decoded length: value is the content length, byteSize counts all length octets, lenData
     * holds the octets after a long-form first octet, and dataReaded holds every length octet
     * read.
     */
    class Length{
    	private int value;
        private int byteSize;
        private byte[] lenData;
    	private byte[] dataReaded;
    	
    	public Length(int value,int byteSize) {
    		this.value = value;
    		this.byteSize = byteSize;
    	}
    	
    	public byte[] getDataReaded() {
			return dataReaded;
		}

		public void setDataReaded(byte[] readdata) {
			this.dataReaded = readdata;
		}

		public int getValue() {
			return value;
		}

		public int getByteSize() {
			return byteSize;
		}

		public void setLenData(byte[] lenData) {
			this.lenData = lenData;
		}

		public byte[] getLenData() {
			return lenData;
		}
    	
    }
    
    
    
    /**
     * Stands for a CRL without revoked entries: read reports 0 and leaves the array untouched.
     */
    public static class EmptyCRLInputStream extends CRLInputStream {

    	EmptyCRLInputStream(X509CRLStreamParser parser, Length length) {
    		super(parser, length);    		
    	}
    	
    	public int read(BigInteger[] revokeds) {
    		return 0;
    	}

    }
    
}
