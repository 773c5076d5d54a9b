/*
 * Lists the application names stored on the device. start() sends a fixed command on a worker
 * thread, then turns the reply without its 9000 into ASCII. It splits that text on NUL into an
 * EnumCardAppList and posts the list, or the status word, to the ReceiveCallback through mHandler.
 * The constructor that takes an EnumCardAppList lets handleResult fill a caller-owned list with
 * the same parsing for the startTask() path.
 */
package cn.com.valrevia.SKFService.task;

import android.annotation.SuppressLint;

import cn.com.valrevia.SKFService.Sender.DataSender;
import cn.com.valrevia.SKFService.api.SKFCore;
import cn.com.valrevia.SKFService.bean.EnumCardAppList;
import cn.com.valrevia.SKFService.util.BytesUtil;
import cn.com.valrevia.SKFService.util.NLog;
import cn.com.valrevia.SKFService.util.StringUtil;

import java.util.ArrayList;
import java.util.Arrays;

public class EnumApplicationTask extends BasicTask {
	private EnumCardAppList appList;
	private SKFCore.ReceiveCallback listener;
	
	public EnumApplicationTask(DataSender sender, SKFCore.ReceiveCallback listener) {
		super(sender);
		this.listener = listener;
	}
	
	@SuppressLint("NewApi")
	@Override
	public void start() {
		new Thread(new Runnable() {

			@Override
			public void run() {
				// The command is fixed: header 8022, P1/P2 0000 and a final 00 length byte, which
				// is why getParam() returns an empty string.
				byte[] result = mSender.sendData(StringUtil.hex2byte("8022000000"));
				NLog.e("Pwd", "返回： " + StringUtil.ByteHexToStringHex(result));
				if (BytesUtil.isEndOf9000(result)) {
					String str = BytesUtil.bytesToAscii(BytesUtil.delEndOf9000(result));
					final EnumCardAppList appList = new EnumCardAppList();
					// Text of two characters or fewer means no names. Otherwise the last two
					// characters are dropped before splitting, so "APP1\0APP2\0\0" (11 characters)
					// becomes "APP1\0APP2" and yields two names.
					if(str.length() > 2){
						// names are separated by NUL characters
						String[] s = str.substring(0, str.length()-2).split(BytesUtil.bytesToAscii(new byte[]{0}));
						appList.setAppList(new ArrayList<String>(Arrays.asList(s)));
					}else{
						appList.setAppList(new ArrayList<String>());
					}
					if (listener != null) {
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								// The list is built before posting, so the callback receives a
								// fresh object rather than the appList field.
								listener.onSuccess(appList);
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

	public EnumApplicationTask(DataSender sender, EnumCardAppList appList) {
		super(sender);
		this.appList = appList;
	}

	@SuppressLint("NewApi")
	@Override
	public void handleResult(byte[] result) {		
		// The bytes are parsed as given and no status word is removed here. The result replaces
		// the list inside the caller's EnumCardAppList.
		if (result == null || result.length == 0)
			return;			
		
		String str = BytesUtil.bytesToAscii(result);
		if(str.length() > 2){
			String[] s = str.substring(0, str.length()-2).split(BytesUtil.bytesToAscii(new byte[]{0}));
			ArrayList<String> list = new ArrayList<String>(Arrays.asList(s));			
			appList.setAppList(list);
		}else{
			appList.setAppList(new ArrayList<String>());
		}
	}

	@Override
	public String getHeader() {
		return "8022";
	}

	@Override
	public String getParam() {
		return "";
	}

	@Override
	public Integer startTask() {
		return handleTask();
	}
}
