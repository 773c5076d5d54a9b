/*
 * Shows a QR code built from the string that UserInterface.getDigital returns for the "cplc" value
 * in the "admin" preferences, and rebuilds it every five minutes. onCreate sends message 4, which
 * posts runnable at once. runnable fetches the string on a new thread and returns it as message 3,
 * where the main-thread handler draws the image and schedules the next run. The destroyed flag and
 * onDestroy's removal of queued callbacks stop the cycle.
 */
package com.velnenix.gxq.eid.Activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.ImageView;

import com.velnenix.gxq.R;
import com.velnenix.gxq.base.BaseActivity;
import com.velnenix.gxq.eid.interfac.UserImpl;
import com.velnenix.gxq.eid.interfac.UserInterface;
import com.velnenix.gxq.eid.utils.ZXutil;

public class Qrcode extends BaseActivity {
	private ImageView qrCode;
	private SharedPreferences sp;
	private UserInterface userInterface;
	private boolean destroyed;
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolBar("我的eID", true);
		sp = getSharedPreferences("admin", MODE_PRIVATE);
		userInterface = new UserImpl(this);

		qrCode = findViewById(R.id.qrcode);
		handler.sendEmptyMessage(4);
	}
	Runnable runnable = new Runnable() {
		@Override
		public void run() {
			/**
			 * 获取二维码
			 */
			final String[] code = {""};
			new Thread(){
				@Override
				public void run() {
					// Runs off the main thread; the result goes back through the handler because
					// only the main thread may touch qrCode.
					code[0] = userInterface.getDigital(sp.getString("cplc", ""));
					Message msg = handler.obtainMessage(3, code[0]);
					handler.sendMessage(msg);
				}
			}.start();

		}
	};
	//生成二维码
	@SuppressLint("HandlerLeak")
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 3: {
					String code = (String) msg.obj;
					Log.e("result", "code:" + code);
					// A result of "false" leaves the previous image in place but still schedules
					// the next refresh.
					if (!code.equals("false")) {
						Bitmap image = ZXutil.createQRImage(code.trim(),
								dp2px(Qrcode.this, qrCode.getWidth()), dp2px(Qrcode.this, qrCode.getHeight()));
						qrCode.setImageBitmap(image);
					}
					if (!destroyed) {
						// 300000 ms is five minutes; the check stops a reply that arrives after
						// onDestroy from starting a new cycle.
						handler.postDelayed(runnable, 300000);
					}
				}
				break;
				case 4: {
					handler.postDelayed(runnable, 0);
				}
				break;
			}
		}
	};
	int dp2px(Context context, float dipValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		// Adds 0.5 before truncating so the value rounds: 200 at density 2.0 gives 400.5, stored
		// as 400.
		return (int) (dipValue * scale + 0.5f);
	}
	@Override
	protected void onDestroy() {
		destroyed = true;
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	@Override
	protected int getLayoutId() {
		return R.layout.activity_qrcode;
	}
}
