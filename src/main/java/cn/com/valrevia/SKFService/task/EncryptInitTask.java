/*
 * Sends one command that sets up an encryption operation, built from application, container and
 * key handles, an algorithm id, an IV, a padding type and a feedback bit length. start() runs on a
 * new thread. It takes the data field from getParam(), puts the 80A4 header, P1/P2 and Lc in front
 * of it, and sends the bytes through mSender. It then judges the reply by its trailing 9000 status
 * word. The outcome is posted through mHandler to the OperationCallback, while the constructor
 * without a callback serves the synchronous startTask() path.
 */
package cn.com.valrevia.SKFService.task;

import android.util.Log;

import cn.com.valrevia.SKFService.Sender.DataSender;
import cn.com.valrevia.SKFService.api.SKFCore;
import cn.com.valrevia.SKFService.util.BytesUtil;
import cn.com.valrevia.SKFService.util.StringUtil;

public class EncryptInitTask extends BasicTask {
	private int appId;
	private int containerId;
	private int keyId;
	private long algId;
	private int ivLen;
	private byte[] iv;
	private int paddingType;
	private int feedBitLen;

	private SKFCore.OperationCallback listener;

	public EncryptInitTask(DataSender sender, int appId, int containerId,
						   int keyId, long algId, int ivLen, byte[] iv, int paddingType,
						   int feedBitLen, SKFCore.OperationCallback listener) {
		super(sender);
		this.appId = appId;
		this.containerId = containerId;
		this.keyId = keyId;
		this.algId = algId;
		this.ivLen = ivLen;
		this.iv = iv;
		this.paddingType = paddingType;
		this.feedBitLen = feedBitLen;
		this.listener = listener;
	}

	@Override
	public void start() {
		new Thread(new Runnable() {

			@Override
			public void run() {
				String param = getParam();
				StringBuilder sb = new StringBuilder();
				sb.append("80A40000");
				// Lc is the data length in bytes, which is half the hex length. With a 16-byte IV
				// the param is 40 + 32 = 72 hex characters, so Lc is written as 24 (hex).
				sb.append(String.format("%02x", param.length() / 2));
				sb.append(param);
				Log.e("Pwd", "apdu： " + sb.toString());
				final byte[] result = mSender.sendData(StringUtil.hex2byte(sb.toString()));
				Log.e("Pwd", "返回： " + StringUtil.ByteHexToStringHex(result));
				if (BytesUtil.isEndOf9000(result)) {
				    if (listener != null) {
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								// Success reports the whole reply in hex with the status word
								// still attached, unlike the encrypt and update tasks, which strip
								// 9000 first.
								listener.onSuccess(StringUtil.ByteHexToStringHex(result));
							}
						});
					}
				} else {
					final byte[] status = BytesUtil.getStatusCode(result);
					if (listener != null) {
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								listener.onFailed(
										-1,
										StringUtil.ByteHexToStringHex(status));
							}
						});
					}
				}
			}
		}).start();
	}

	public EncryptInitTask(DataSender sender, int appId, int containerId,
			int keyId, long algId, int ivLen, byte[] iv, int paddingType,
			int feedBitLen) {
		super(sender);
		this.appId = appId;
		this.containerId = containerId;
		this.keyId = keyId;
		this.algId = algId;
		this.ivLen = ivLen;
		this.iv = iv;
		this.paddingType = paddingType;
		this.feedBitLen = feedBitLen;
	}

	@Override
	public String getHeader() {
		return "80A4";
	}

	@Override
	public String getParam() {
		// Fields are fixed-width big-endian hex: three 2-byte handles, a 4-byte algId, a 2-byte
		// ivLen, the raw IV bytes, then a 4-byte padding type and a 4-byte feedback bit length.
		// ivLen is sent as given and is not derived from iv.length.
		return String.format("%04x", appId)
				+ String.format("%04x", containerId)
				+ String.format("%04x", keyId) 
				+ String.format("%08x", algId)
				+ String.format("%04x", ivLen)
				+ StringUtil.ByteHexToStringHex(iv)
				+ String.format("%08x", paddingType)
				+ String.format("%08x", feedBitLen);
	}

	@Override
	public void handleResult(byte[] result) {

	}

	@Override
	public Integer startTask() {
		return handleTask();
	}

}
