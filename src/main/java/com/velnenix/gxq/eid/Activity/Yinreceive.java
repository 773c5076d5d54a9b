/*
 * Entry screen with a one-page ViewPager and a consent popup over it. onCreate posts
 * showPopupWindow to run 100 ms later. It builds the single page, whose mybutton011 opens
 * MainActivity and finishes, and adds one indicator dot per page that the page listener keeps in
 * step with the selection. The popup makes two spans of its text open agreement pages in
 * WebActivity; agreeing requires cb_agree to be ticked, and refusing closes the activity.
 * onDestroy dismisses the popup if it is still showing.
 */
package com.velnenix.gxq.eid.Activity;

import android.app.ActionBar;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.velnenix.gxq.MainActivity;
import com.velnenix.gxq.R;
import com.velnenix.gxq.base.BaseActivity;
import com.velnenix.gxq.guide.WebActivity;
import com.kongzue.dialog.v2.DialogSettings;

import java.util.ArrayList;

public class Yinreceive extends BaseActivity {
	private ViewPager viwepaer;
	private ArrayList<View> mydatas;
	private ArrayList<ImageView> mydians;
	private LinearLayout myline;

	private Myadapter Myadapter;
	private PopupWindow mPopWindow;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DialogSettings.style = 1;
		DialogSettings.dialog_theme = 0;
		//延时显示弹窗
		Handler handler =new Handler();
		Runnable runnable =new Runnable() {
			@Override
			public void run() {
				//弹窗
				showPopupWindow();
			}
		};
		// The delay lets the layout attach first, since showAtLocation needs myline to have a
		// window token, which it lacks during onCreate.
		handler.postDelayed(runnable, 100);
		viwepaer = findViewById(R.id.myviewpager);
		
		mydatas = new ArrayList<View>();
		
		View view1 = LayoutInflater.from(this).inflate(R.layout.item,null);
		TextView mybtn = view1.findViewById(R.id.mybutton011);
		mybtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				Intent intent = new Intent();
				intent.setClass(Yinreceive.this,MainActivity.class);
				startActivity(intent);
				finish();

			}
		});
		
		mydatas = new ArrayList<View>();
		mydatas.add(view1);
		
		Myadapter = new Myadapter();
		viwepaer.setAdapter(Myadapter);
		
		//初始化小圆点
		myline = (LinearLayout)findViewById(R.id.myline);
		mydians = new ArrayList<ImageView>();
		
		for (int i = 0; i < mydatas.size(); i++) {
			ImageView imageView = new ImageView(this);
			// Sizes are in pixels; the 30-pixel right margin is set before the dot is added to
			// myline, so it is in place when the dot is laid out.
			ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(30,30);
			imageView.setLayoutParams(layoutParams);
			layoutParams.rightMargin = 30;
			imageView.setBackgroundResource(R.mipmap.icon_jw_face_index_nor);
			// The first dot starts highlighted because the pager opens on page 0.
			if(i == 0){
				imageView.setBackgroundResource(R.mipmap.icon_jw_face_index_prs);
			}
			mydians.add(imageView);
			myline.addView(imageView);
		}
		
		//设置滑动监听
		viwepaer.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int i, float v, int i1) {

			}

			@Override
			public void onPageSelected(int i) {
				// Resets every dot to the normal image and highlights only the one matching the
				// selected index; with one page this is always dot 0.
				for(int j = 0;j<mydatas.size();j++){
					mydians.get(j).setBackgroundResource(R.mipmap.icon_jw_face_index_nor);
					if (j == i) {
						mydians.get(i).setBackgroundResource(R.mipmap.icon_jw_face_index_prs);
					}
				}
			}

			@Override
			public void onPageScrollStateChanged(int i) {

			}
		});

	}

	/**
	 * Serves the prebuilt views in mydatas. Each page view is its own key object, which
	 * isViewFromObject checks by identity, and destroyItem removes the view at the same position
	 * from the container.
	 */
	class Myadapter extends PagerAdapter{

		@Override
		public int getCount() {
			return mydatas.size();
		}

		@Override
		public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
			return view == object;
		}

		@Override
		public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
			container.removeView(mydatas.get(position));
		}

		@NonNull
		@Override
		public Object instantiateItem(@NonNull ViewGroup container, int position) {
			container.addView(mydatas.get(position));
			return mydatas.get(position);
		}
	}
	//layout
	@Override
	protected int getLayoutId() {
		return R.layout.yinreceive;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Dismissing here keeps the popup window from outliving the activity's window.
		if (mPopWindow != null && mPopWindow.isShowing()) {
			mPopWindow.dismiss();
		}
	}

	/**
	 * 显示PopWindow
	 */
	private void showPopupWindow() {

		//设置contentView
		View contentView = LayoutInflater.from(this).inflate(R.layout.popup_agreement_policy, null);
		//创建PopupWindow对象
		mPopWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT,
				false);
		// The window created just above covers the whole screen and, through its false argument,
		// does not take focus.
		mPopWindow.setContentView(contentView);

		CheckBox checkBox = (CheckBox) contentView.findViewById(R.id.cb_agree);
		TextView contentTV = (TextView) contentView.findViewById(R.id.tv_content);
		//1，创建要转换的字符串
		SpannableStringBuilder builder = new SpannableStringBuilder();
		//2，填入原文本
		builder.append(contentTV.getText());
		//3.添加点击事件（切切记这里要定义几个点击方法就调用几次setSpan()，不然会点击没反应的）
		builder.setSpan(new ClickableSpan() {

			@Override
			public void onClick(View view) {
				WebActivity.start(Yinreceive.this, "用户协议","https://portal.example/privacy/yhxy.html");
			}

		}, 13, 17, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		contentTV.setText(builder);


		// Span offsets count characters of the tv_content text with the end excluded, so 13 to 17
		// covers indexes 13 to 16; the blue colour marks the same range as the clickable span.
		builder.setSpan(new ForegroundColorSpan(
				Color.parseColor("#0000FF")), 13, 17,
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); // 设置跨度颜色


		// The second link covers indexes 20 to 23 and opens the privacy terms page under its own
		// title.
		builder.setSpan(new ClickableSpan() {

			@Override
			public void onClick(View view) {
				WebActivity.start(Yinreceive.this, "隐私条款","https://portal.example/privacy/ystk.html");
			}

		}, 20, 24, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		contentTV.setText(builder);

		builder.setSpan(new ForegroundColorSpan(
				Color.parseColor("#0000FF")), 20, 24,
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); // 设置跨度颜色

		//4,必须设置，不然textview点击无效。
		contentTV.setMovementMethod(LinkMovementMethod.getInstance());

		//5.设置结点后显示
		contentTV.setText(builder);
		// Agree closes the popup only while cb_agree is ticked; otherwise a toast asks for the
		// tick and the popup stays.
		contentView.findViewById(R.id.btn_agree).setOnClickListener(v -> {
			if (checkBox.isChecked()) {
				mPopWindow.dismiss();
			} else {
				showToast("请阅读并勾选同意此协议!");
			}
		});
		// Refusing closes both the popup and the activity, so the user leaves this screen without
		// consenting.
		contentView.findViewById(R.id.btn_refuse).setOnClickListener(v -> {
			mPopWindow.dismiss();
			finish();
		});
		//显示PopupWindow
		mPopWindow.showAtLocation(myline, Gravity.CENTER, 0, 0);

	}
}
