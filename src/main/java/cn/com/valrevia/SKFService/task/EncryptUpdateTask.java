/*
 * Feeds one more chunk of data into an encryption operation using header 80A8. Apart from that
 * header, the command layout and reply handling match the single-shot encrypt task. The data field
 * is the three 2-byte handles plus the chunk, and it is sent with sendChained on a new thread. A
 * reply ending in 9000 is stripped and posted as hex to the OperationCallback, and any other reply
 * posts its status word instead. The buffer-and-length constructor supports the synchronous
 * startTask() route through handleResult.
 */
package cn.com.valrevia.SKFService.task;

import cn.com.valrevia.SKFService.Sender.DataSender;
import cn.com.valrevia.SKFService.api.SKFCore;
import cn.com.valrevia.SKFService.api.SKFInterface;
import cn.com.valrevia.SKFService.util.BytesUtil;
import cn.com.valrevia.SKFService.util.NLog;
import cn.com.valrevia.SKFService.util.StringUtil;

public class EncryptUpdateTask extends BasicTask {
	private int appId;
	private int containerId;
	private int keyId;
	private byte[] data;
	private byte[] pbEncryptedData;
	private SKFInterface.WrapedInteger pulEncryptedLen;

	private SKFCore.OperationCallback listener;

	public EncryptUpdateTask(DataSender sender, int appId, int containerId,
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
				NLog.e("Pwd", "返回： len " + (result == null ? 0 : result.length));
				if (BytesUtil.isEndOf9000(result)) {
				    if (listener != null) {
				    	// The status bytes are stripped only when a listener exists, because
				    	// nothing else uses the payload on this path.
				    	final byte[] data = BytesUtil.delEndOf9000(result);
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								listener.onSuccess(StringUtil.ByteHexToStringHex(data));
							}
						});
					}
				} else {
					// Any reply without a trailing 9000, including a missing one, goes here, and
					// the callback receives -1 together with the status bytes in hex.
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

	public EncryptUpdateTask(DataSender sender, int appId, int containerId,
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
		return "80A8";
	}

	@Override
	public String getParam() {
		return String.format("%04x", appId) + String.format("%04x", containerId)
				+ String.format("%04x", keyId) + StringUtil.ByteHexToStringHex(data);
	}

	@Override
	public void handleResult(byte[] result) {
		// An empty reply writes nothing, so a chunk that returns no output leaves the previous
		// length in pulEncryptedLen.
		if (result == null || result.length == 0)
			return;
		// The output length is recorded even when pbEncryptedData is null. When a buffer is given,
		// it must be at least as long as the reply.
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
