/*
 * Lists the containers inside one application. start() sends the application handle on a worker
 * thread, then converts the reply without its 9000 status to ASCII. It splits that text on NUL
 * characters into an EnumContainerList and posts it to the ReceiveCallback through mHandler. A
 * failed reply posts -1 with the status word instead. The second constructor and handleResult fill
 * a caller-supplied EnumContainerList for the synchronous startTask() path.
 */
package cn.com.valrevia.SKFService.task;

import android.annotation.SuppressLint;

import cn.com.valrevia.SKFService.Sender.DataSender;
import cn.com.valrevia.SKFService.api.SKFCore;
import cn.com.valrevia.SKFService.bean.EnumContainerList;
import cn.com.valrevia.SKFService.util.BytesUtil;
import cn.com.valrevia.SKFService.util.NLog;
import cn.com.valrevia.SKFService.util.StringUtil;

import java.util.ArrayList;
import java.util.Arrays;

public class EnumContainerTask extends BasicTask {
	private int appId;
	private EnumContainerList szContainerList;

	private SKFCore.ReceiveCallback listener;

	public EnumContainerTask(DataSender sender, int appId,
							 SKFCore.ReceiveCallback listener) {
		super(sender);
		this.appId = appId;
		this.listener = listener;
	}

	@SuppressLint("NewApi")
	@Override
	public void start() {
		new Thread(new Runnable() {

			@Override
			public void run() {
				StringBuilder sb = new StringBuilder();
				// The header is 8046 with P1/P2 0000 and Lc 02, which announces the two-byte
				// handle appended next. appId therefore has to stay within 0..FFFF for Lc to match
				// the data.
				sb.append("8046000002");
				sb.append(String.format("%04x", appId));

                NLog.e("Pwd", "发送：" + sb.toString());
                byte[] result = mSender.sendData(StringUtil.hex2byte(sb.toString()));
                NLog.e("Pwd", "返回： " + StringUtil.ByteHexToStringHex(result));
                if (BytesUtil.isEndOf9000(result)) {
                	String str = BytesUtil.bytesToAscii(BytesUtil.delEndOf9000(result));
        			
        			// Text of two or more characters loses its last two characters before the NUL
        			// split, and shorter text gives an empty list. Java's split also discards
        			// trailing empty strings, so repeated terminators add no blank names.
        			String[] s = str.length() >= 2
        					? str.substring(0, str.length()-2).split(BytesUtil.bytesToAscii(new byte[]{0}))
        					: new String[0];
        			ArrayList<String> list = new ArrayList<String>(Arrays.asList(s));
        			
        			// The callback receives a new EnumContainerList, and the szContainerList field
        			// is not used on this path.
        			final EnumContainerList obj = new EnumContainerList();
        			obj.setContainerList(list);
					if (listener != null) {
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								listener.onSuccess(obj);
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

	public EnumContainerTask(DataSender sender, int appId,
			EnumContainerList szContainerList) {
		super(sender);
		this.appId = appId;
		this.szContainerList = szContainerList;
	}

	@Override
	public String getHeader() {
		return "8046";
	}

	@Override
	public String getParam() {
		return String.format("%04x", appId);
	}

	@SuppressLint("NewApi")
	@Override
	public void handleResult(byte[] result) {
		// Replies shorter than two bytes leave szContainerList as it was. Otherwise the parsing
		// matches start(), except that no status word is removed here.
		if (result == null || result.length < 2)
			return;

		String str = BytesUtil.bytesToAscii(result);

		String[] s = str.substring(0, str.length()-2).split(BytesUtil.bytesToAscii(new byte[]{0}));
		ArrayList<String> list = new ArrayList<String>(Arrays.asList(s));

		szContainerList.setContainerList(list);
	}

	@Override
	public Integer startTask() {
		return handleTask();
	}
}
