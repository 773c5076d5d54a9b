/*
 * Settings screen whose only actions are going back and logging out. Logging out, once confirmed
 * in a CommonDialog, wipes the "admin" and "simeid_SM4" preference stores. It then writes back the
 * name and idNum read in onCreate, opens MainActivity and closes this screen.
 */
package com.velnenix.gxq.eid.Activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velnenix.gxq.MainActivity;
import com.velnenix.gxq.R;
import com.velnenix.gxq.base.BaseActivity;
import com.velnenix.gxq.base.CommonDialog;

public class Setinstall extends BaseActivity implements View.OnClickListener{
	private String nameText, numberText;
	private SharedPreferences.Editor editor;
	private SharedPreferences.Editor sm4Editor;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SharedPreferences pref = getSharedPreferences("admin", MODE_PRIVATE);
		editor = pref.edit();
		SharedPreferences sm4Pref = getSharedPreferences("simeid_SM4", MODE_PRIVATE);
		sm4Editor = sm4Pref.edit();
		TextView textView = findViewById(R.id.title_text);
		LinearLayout linearLayout = findViewById(R.id.prat_level);
		TextView exit = findViewById(R.id.log_out);

		textView.setText("设置");
		linearLayout.setOnClickListener(this);
		exit.setOnClickListener(this);
		// Cached here so they survive the wipe at logout; a value changed after this screen opened
		// is not the one restored.
		nameText = pref.getString("name", "");
		numberText= pref.getString("idNum", "");
	}

	@SuppressLint("WrongConstant")
	@Override
	public void onClick(View v) {
		switch (v.getId()){
			case R.id.prat_level:
				finish();
				break;
			case R.id.log_out:
				showDialog();

				break;

			default:
				break;
		}

	}

	private void showDialog(){
		CommonDialog dialog = new CommonDialog(this);
		dialog.setContent("确认退出登录吗")
				.setOnClickListener((dialog1, confirm) -> {
					dialog1.dismiss();
					if (confirm) {
						// commit writes the clears synchronously before the two kept values are
						// put back, so the later apply leaves only name and idNum in "admin".
						editor.clear().commit();
						sm4Editor.clear().commit();
						editor.putString("name",nameText);
						editor.putString("idNum",numberText);
						editor.apply();
						startActivity(new Intent(Setinstall.this,MainActivity.class));
						finish();
					}
				});
		dialog.show();
	}
	@Override
	protected int getLayoutId() {
		return R.layout.activity_setinstall;
	}
}
