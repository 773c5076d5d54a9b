/*
 * Computes SM3 digests by packing input into 32-bit big-endian words in the 16-word block W0 and
 * compressing each full block into the chaining value V. ProcessWord fills W0 and triggers
 * ProcessBlock at 16 words, ProcessLength writes the 64-bit bit count into words 14 and 15, and
 * doFinal calls Finish, emits V as 32 bytes and resets. The state is W0, xOff and V.
 */
package cn.com.talvevo.ida.util.pki.cipher.softsm;

import org.bouncycastle.util.encoders.Hex;

public  class SM3Digest extends GeneralDigest {

	private int DIGEST_LENGTH = 32; // bytes
	private static final int[] IV = { 0x7380166f, 0x4914b2b9, 0x172442d7,
									  0xda8a0600, 0xa96f30bc, 0x163138aa, 0xe38dee4d, 0xb0fb0e4e };
	// zero words used to clear the message block
	private static final int[] emptyWords = new int[16];
	/**
	 * V holds the chaining value, starts as IV and is XORed with the round output after each
	 * block; v_ is the scratch register set for the rounds.
	 */
	private int[] V = new int[8];
	private int[] v_ = new int[8];
	/**
	 * Words 0 to 15 hold the message block and words 16 to 67 hold its expansion.
	 */
	private int[] W0 = new int[68];
	private int T_00_15 = 0x79CC4519;
	private int T_16_63 = 0x7A879D8A;
	private int xOff;
	
	public SM3Digest() {
		this.reset();
	}

  	/**
  	 * v_ is not copied because ProcessBlock refills it from V before any round uses it.
  	 */
  	public SM3Digest(SM3Digest t) {
		super(t);

		System.arraycopy(t.W0, 0, this.W0, 0, t.W0.length);
		this.xOff = t.xOff;
		System.arraycopy(t.V, 0, this.V, 0, t.V.length);
	}
	
	public int getDigestSize() {
		return this.DIGEST_LENGTH;
	}
	
	public String getAlgorithmName() {
		return "SM3";
	}
	
	public void reset() {
		super.reset();
		System.arraycopy(IV, 0, this.V, 0, IV.length);
		xOff = 0;
		System.arraycopy(emptyWords, 0, W0, 0, emptyWords.length );
	}
	
	public void ProcessBlock(){
		int j;
		// Each expanded word depends on words 16, 13, 9, 6 and 3 places back, so the loop must run
		// in increasing order.
		for ( j = 16; j < 68; j++){
			W0[j] = permute1(W0[j-16] ^ W0[j-9] ^ ROTATE(W0[j-3], 15))
					^ ROTATE(W0[j-13], 7) ^ W0[j-6];
		}
		
		// Each W1 word is W0[j] XOR W0[j+4], which is why W0 is expanded to 68 words for 64
		// rounds.
		int[] W1 = new int[64];
		for ( j = 0; j < 64; j++){
			W1[j] = W0[j] ^ W0[j+4];
		}

		int[] a = this.V;
		int[] b = this.v_;
		// Rounds work on the copy so V keeps the previous chaining value for the feed-forward
		// below.
		System.arraycopy(a, 0, b, 0, IV.length);

		int j2 =0;

		for ( j = 0; j < 16; j++){
			int a12 = ROTATE(b[0],12);
			int ss1 = ROTATE(a12 + b[4] + ROTATE(this.T_00_15, j) ,7);
			int ss2 = a12 ^ ss1;
			int tt1 = boolFF_00_15(b[0],b[1], b[2]) + b[3] + ss2 + W1[j];
			int tt2 = boolGG_00_15(b[4],b[5], b[6]) + b[7] + ss1 + W0[j];

			b[3] = b[2];
			b[2] = ROTATE(b[1],9); 
			b[1] = b[0];
			b[0] = tt1;
			b[7] = b[6];
			b[6] = ROTATE(b[5],19);
			b[5] = b[4];
			b[4] = permute0(tt2);
			j2 = j;
		}
		
		// j2 ends at 15, so this loop covers rounds 16 to 63 with the other constant and boolean
		// functions.
		for ( j = j2 +1; j < 64; j++){
			int a12 = ROTATE(b[0],12);
			int ss1 = ROTATE(a12 + b[4] +
					ROTATE(this.T_16_63,j) ,7);
			int ss2 = a12 ^ ss1;
			int tt1 = boolFF_16_63(b[0],b[1], b[2]) + b[3] + ss2 + W1[j];
			int tt2 = boolGG_16_63(b[4],b[5], b[6]) + b[7] + ss1 + W0[j];

			b[3] = b[2];
			b[2] = ROTATE(b[1],9); 
			b[1] = b[0];
			b[0] = tt1;
			b[7] = b[6];
			b[6] = ROTATE(b[5],19);
			b[5] = b[4];
			b[4] = permute0(tt2);
		}

		for (j = 0; j < 8; j++){
			V[j] ^= b[j]; 
		}
		
		// Clearing the first 16 words and xOff lets the next block start from zero words.
		xOff = 0;
		System.arraycopy(emptyWords, 0, W0, 0, emptyWords.length );
	}
	
	public void ProcessWord(byte[] M, int p){
		// For example, the bytes 0x61 0x62 0x63 0x80 become 0x61626380; the sign bits of the first
		// byte are shifted out by the 24-bit shift.
		int w0 = (M[p++] << 24) | ((M[p++] & 0xff) << 16) | ((M[p++] & 0xff) << 8) | (M[p++]) & 0xff;
		W0[xOff++] = w0;
		if ( xOff == 16) {
			ProcessBlock();
		}
	}

	public void ProcessLength(long bitLength){
		// With xOff at 15 only one word is free, not the two the length needs, so the current
		// block is compressed first.
		if (xOff >14) {
			ProcessBlock();
		}
		// For a 3-byte input the bit length 24 gives W0[14] = 0 and W0[15] = 24.
		W0[14] = (int) (SupportClass.URShift(bitLength, 32));
		W0[15] = (int) (bitLength & 0xffffffffL);
	}


	public static void IntToBigEndian(int l, byte[] a, int p){
        a[p++] = (byte)(SupportClass.URShift(l,24));
        a[p++] = (byte)(SupportClass.URShift(l,16));
        a[p++] = (byte)(SupportClass.URShift(l,8));
        a[p++] = (byte)(l);
	}
  

	public int doFinal(byte[] out, int outOff) {
		
		Finish();
		for (int i = 0; i < 8; i++) {
			IntToBigEndian(V[i], out, outOff + i * 4);
		}

		// Reset
		reset();

		return DIGEST_LENGTH;
	}

	private int ROTATE(int x, int n) {
		return x << n | SupportClass.URShift(x, 32 - n);
	}

	private int permute0(int x) {
		return x ^ ROTATE(x, 9) ^ ROTATE(x, 17);
	}

	private int permute1(int x) {
		return x ^ ROTATE(x, 15) ^ ROTATE(x, 23);
	}
	
	/**
	 * Test 3 clones the state after one update and adds 15 more, so it hashes the same 64 bytes as
	 * test 2 and should print the same digest.
	 */
	static public void main(String args[])
	{
		// test1
		byte[] a = "abc".getBytes();
		byte[] b = "abcd".getBytes();
		byte[] c = new byte[32];
		SM3Digest sm3 = new SM3Digest();
		sm3.BlockUpdate(a, 0, a.length);
		sm3.doFinal(c, 0);

		String cmph = new String(Hex.encode(c));
		System.out.println(cmph);

		// test2
		sm3 = new SM3Digest();
		c = new byte[32];
		for (int i = 0; i < 16; i++) {
			sm3.BlockUpdate(b, 0, b.length);
		}

		sm3.doFinal(c, 0);
		
		cmph = new String(Hex.encode(c));
		System.out.println(cmph);
		
		// test3
		sm3 = new SM3Digest();
		sm3.BlockUpdate(b, 0, b.length);
		
		SM3Digest sm3y = new SM3Digest(sm3);
		sm3 = sm3y;
		
		c = new byte[32];
		for (int i = 0; i < 15; i++) {
			sm3.BlockUpdate(b, 0, b.length);
		}
		sm3.doFinal(c, 0);
		
		cmph = new String(Hex.encode(c));
		System.out.println(cmph);
	}

	public void update(byte[] in, int inOff, int len){
		this.BlockUpdate(in,inOff, len);
	}
	
	/**
	 * FF and GG are plain XOR in rounds 0 to 15; afterwards FF is majority and GG selects Y or Z
	 * by X.
	 */
	private int boolFF_00_15(int X, int Y, int Z){
		return (X ^ Y ^ Z);
	}
	private int boolFF_16_63(int X, int Y, int Z){
		return ( ( X & Y) | ( X & Z ) | ( Y & Z ) );
	}
	private int boolGG_00_15(int X, int Y, int Z){
		return (X ^ Y ^ Z);
	}
	private int boolGG_16_63(int X, int Y, int Z){
		return ( ( X & Y ) | ((~ X) & Z ) );
	}
}
