/*
 * Lists the files inside one application. The command is 8034 with the application handle as P1/P2
 * and a 00 length byte. start() sends it on a worker thread and posts an EnumFilesList, split from
 * the NUL-separated ASCII reply, to the ReceiveCallback via mHandler. Otherwise it posts the
 * status word. startTask() repeats the exchange synchronously, fills the caller's EnumFilesList,
 * and returns the status word as an integer. It builds its own command, so the header, param and
 * result hooks stay unused.
 */
package cn.com.valrevia.SKFService.task;

import android.annotation.SuppressLint;

import cn.com.valrevia.SKFService.Sender.DataSender;
import cn.com.valrevia.SKFService.api.SKFCore;
import cn.com.valrevia.SKFService.bean.EnumFilesList;
import cn.com.valrevia.SKFService.util.BytesUtil;
import cn.com.valrevia.SKFService.util.NLog;
import cn.com.valrevia.SKFService.util.StringUtil;

import java.util.ArrayList;
import java.util.Arrays;

public class EnumFilesTask extends BasicTask {
	private int appId;
	private EnumFilesList szFileList;

	private SKFCore.ReceiveCallback listener;

	public EnumFilesTask(DataSender sender, int appId,	SKFCore.ReceiveCallback listener) {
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
				// appId fills the P1/P2 bytes directly and there is no data field. For example,
				// appId 1 gives 8034000100.
				String rapdu = "8034"+String.format("%04x", appId)+"00";
				byte[] result = mSender.sendData(StringUtil.hex2byte(rapdu));
				NLog.e("Pwd", "返回： " + StringUtil.ByteHexToStringHex(result));
				if (BytesUtil.isEndOf9000(result)) {
					String str = BytesUtil.bytesToAscii(BytesUtil.delEndOf9000(result));
					
					// Text of two or more characters has its last two characters removed before
					// the NUL split, while shorter text produces an empty list.
					String[] s = str.length() >= 2
							? str.substring(0, str.length()-2).split(BytesUtil.bytesToAscii(new byte[]{0}))
							: new String[0];
					ArrayList<String> list = new ArrayList<String>(Arrays.asList(s));
					
					final EnumFilesList filesEnum = new EnumFilesList();
					filesEnum.setFilesList(list);
					if (listener != null) {
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								listener.onSuccess(filesEnum);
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

	public EnumFilesTask(DataSender sender, int appId,
					   EnumFilesList szFileList) {
		super(sender);
		this.appId = appId;
		this.szFileList = szFileList;
	}

	@SuppressLint("NewApi")
	@Override
	public Integer startTask() {
		String rapdu = "8034"+String.format("%04x", appId)+"00";
		byte[] result = mSender.sendData(StringUtil.hex2byte(rapdu));
		// More than three bytes means at least two bytes precede the 9000 status. Shorter or
		// failed replies leave szFileList untouched.
		if (BytesUtil.isEndOf9000(result) && result.length > 3) {

			String str = BytesUtil.bytesToAscii(BytesUtil.delEndOf9000(result));			
			
			String[] s = str.substring(0, str.length()-2).split(BytesUtil.bytesToAscii(new byte[]{0}));
			ArrayList<String> list = new ArrayList<String>(Arrays.asList(s));
			
			// Whether or not the list was filled, the method returns the status word parsed as
			// hex, so success yields 0x9000 = 36864 rather than 0.
			szFileList.setFilesList(list);
		}
		// the status word is returned as the result code
		return Integer.parseInt(StringUtil.ByteHexToStringHex(BytesUtil.getStatusCode(result)), 16);
	}

	@Override
	public String getHeader() {
		// startTask() sends its own command and never calls getHeader, getParam or handleResult,
		// so these return null or do nothing.
		return null;
	}

	@Override
	public String getParam() {
		return null;
	}

	@Override
	public void handleResult(byte[] result) {

	}
}
