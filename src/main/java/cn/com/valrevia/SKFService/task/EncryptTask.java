/*
 * Encrypts a block of data in a single command with header 80A6. The data field is the three
 * 2-byte handles followed by the input bytes. start() sends it through sendChained on a worker
 * thread, then posts either the reply stripped of its 9000 status or the bare status word to the
 * OperationCallback via mHandler. The second constructor instead takes an output buffer and a
 * length holder, which handleResult fills for the synchronous startTask() path.
 */
package cn.com.valrevia.SKFService.task;

import cn.com.valrevia.SKFService.Sender.DataSender;
import cn.com.valrevia.SKFService.api.SKFCore;
import cn.com.valrevia.SKFService.api.SKFInterface;
import cn.com.valrevia.SKFService.util.BytesUtil;
import cn.com.valrevia.SKFService.util.NLog;
import cn.com.valrevia.SKFService.util.StringUtil;

public class EncryptTask extends BasicTask {
	private int appId;
	private int containerId;
	private int keyId;
	private byte[] data;
	private byte[] pbEncryptedData;
	private SKFInterface.WrapedInteger pulEncryptedLen;

	private SKFCore.OperationCallback listener;

	public EncryptTask(DataSender sender, int appId, int containerId,
			int keyId, byte[] data, SKFCore.OperationCallback listener) {
		super(sender);
		this.appId = appId;
		this.containerId = containerId;
		this.keyId = keyId;
		this.data = data;
		this.listener = listener;
	}

	@Override
	public void start() {
		new Thread(new Runnable() {

			@Override
			public void run() {
				String param = getParam();
				byte[] result = sendChained(param);
				NLog.e("Pwd", "返回 length： " + (result == null ? 0 : result.length));
				if (BytesUtil.isEndOf9000(result)) {
					// The payload is the reply minus its two status bytes, so a 34-byte reply
					// reaches the callback as 32 bytes, or 64 hex characters.
					final byte[] data = BytesUtil.delEndOf9000(result);
					if (listener != null) {
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								listener.onSuccess(StringUtil.ByteHexToStringHex(data));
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

	public EncryptTask(DataSender sender, int appId, int containerId,
			int keyId, byte[] data, byte[] pbEncryptedData,
			SKFInterface.WrapedInteger pulEncryptedLen) {
		super(sender);
		this.appId = appId;
		this.containerId = containerId;
		this.keyId = keyId;
		this.data = data;
		this.pbEncryptedData = pbEncryptedData;
		this.pulEncryptedLen = pulEncryptedLen;
	}

	@Override
	public String getHeader() {
		return "80A6";
	}

	@Override
	public String getParam() {
		// The handles take four hex digits each, so the data field is 6 bytes of header fields
		// plus data.length bytes of input.
		return String.format("%04x", appId) + String.format("%04x", containerId)
				+ String.format("%04x", keyId) + StringUtil.ByteHexToStringHex(data);
	}

	@Override
	public void handleResult(byte[] result) {
		// A null or empty reply leaves both outputs untouched, so the length holder keeps whatever
		// value it had before.
		if (result == null || result.length == 0)
			return;
		// The length is set before any copy, so a caller passing a null buffer still learns the
		// size. A non-null buffer must hold at least result.length bytes or arraycopy throws.
		pulEncryptedLen.setValue(result.length);
		if (pbEncryptedData != null) {
			System.arraycopy(result, 0, pbEncryptedData, 0, result.length);
		}
	}

	@Override
	public Integer startTask() {
		return handleTask();
	}
}
