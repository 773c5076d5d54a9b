package cn.com.talvevo.ida.util.pki.cipher.softsm;

public class SM3HMAC {
	private static final int	DEFAULT_LENGTH	= 64;
	private static final byte	IPAD			= 0x36;
	private static final byte	OPAD			= 0x5C;
	
	private SM3Digest	sm3		= new SM3Digest();
	private int			digestSize;
	private int			blockLength;
	private byte[]		inputPad;
	private byte[]		outputPad;
	
	public SM3HMAC() {
		digestSize = sm3.getDigestSize();
		blockLength = DEFAULT_LENGTH;
		
		// initial the pad
		inputPad = new byte[blockLength];
		outputPad = new byte[blockLength];
	}
	
	public SM3HMAC(int bl) {
		digestSize = sm3.getDigestSize();
		blockLength = bl;
		
		inputPad = new byte[blockLength];
		outputPad = new byte[blockLength];
	}
	
	/**
	 * Throws on a null key. Keys longer than blockLength are replaced by their 32-byte SM3 hash.
	 * Shorter keys are zero-padded to blockLength.
	 */
	public void init(byte[] key) {
		sm3.reset();//每次重置
		
		byte[] k = (byte[]) key.clone();
		if (k.length > blockLength) {
			// If key is longer than the block length, hash it down.
			sm3.BlockUpdate(k, 0, k.length);
			sm3.doFinal(inputPad, 0);
			
			for (int i = digestSize; i < inputPad.length; i++)
				inputPad[i] = 0;
		}
		else {
			System.arraycopy(k, 0, inputPad, 0, k.length);
			for (int i = k.length; i < inputPad.length; i++)
				inputPad[i] = 0;
		}
		
		// Create the string for inner pad and outer pad
		outputPad = new byte[inputPad.length];
		System.arraycopy(inputPad, 0, outputPad, 0, inputPad.length);
		
		for (int i = 0; i < inputPad.length; i++)
			inputPad[i] ^= IPAD;
		
		for (int i = 0; i < outputPad.length; i++)
			outputPad[i] ^= OPAD;
		
		// Now that the inner padding has been created, let's initialize it.
		// This is because we repeatedly use the same inner padding over and over.
		sm3.BlockUpdate(inputPad, 0, inputPad.length);
	}
	
	public int getMacSize() {
		return digestSize;
	}
	
	public void update(byte in) {
		sm3.update(in);
	}
	
	public void update(byte[] input, int inOff, int len) {
		sm3.BlockUpdate(input, inOff, len);
	}
	
	public void update(byte[] input) {
		sm3.BlockUpdate(input, 0, input.length);
	}
	
	public int doFinal(byte[] out, int outOff) {
		// Finish the hash
		byte[] tmp = new byte[digestSize];
		// This doFinal also resets sm3, so the outer hash over outputPad || tmp starts from a
		// fresh state.
		sm3.doFinal(tmp, 0);
		
		// add output pad
		sm3.BlockUpdate(outputPad, 0, outputPad.length);
		
		// Update the Hash with tmp
		sm3.BlockUpdate(tmp, 0, tmp.length);
		
		int rv = sm3.doFinal(out, outOff);
		
		// Reset the digest
		reset();
		
		return rv;
	}
	
	public void reset() {
		sm3.reset();
		
		// add inner pad
		sm3.BlockUpdate(inputPad, 0, inputPad.length);
	}
	
	public String getAlgorithmName() {
		return "SM3/HMAC";
	}
	
}
